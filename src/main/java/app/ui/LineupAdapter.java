/*
 * Shows a lineup of players in a RecyclerView, backed by an OfferList of display positions.
 * getItemViewType packs row options into a bit mask, and onCreateViewHolder reads the same bits
 * back to inflate a layout plus at most one extra view. LineupViewHolder.bind then fills the row
 * for the player at that display position. setData sets the checkbox and loading flags before
 * handing over the list, since both the view type and the binding read them.
 */
package app.ui;

import account.StepperClickListener;
import app.fragments.LineupFragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.ActivityManageOffer;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.R;

import java.lang.ref.WeakReference;

public class LineupAdapter extends BaseItemAdapter {

	boolean showCheckboxes = false;

	public LineupAdapter(BaseFragment parent) {
		super(parent);
	}

	@Override
	public int getItemViewType(int position) {
		// Bit 1 marks checkboxes; while loading, bit 4 marks a player who has played and bit 2 any
		// other player, so 2 and 4 never occur together. Example: checkboxes on, loading and
		// hasPlayed gives 1 + 4 = 5; when not loading only 0 or 1 is possible.
		int type = 0;

		if (showCheckboxes) {
			type += 1;
		}

		if (loading) {
			if (items.getOffer(position).hasPlayed) {
				type += 4;
			} else {
				type += 2;
			}
		}
		return type;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		final BaseFragment fragment = (BaseFragment) hostRef.get();

		LayoutInflater layoutInflater = LayoutInflater.from(fragment.getContext());

		final boolean showCheckbox = (viewType & 1) == 1;
		final boolean showButtons = (viewType & 2) == 2;
		final boolean showPlayed = (viewType & 4) == 4;

		int resId = showCheckbox ? R.layout.listview_lineup_team : R.layout.listview_lineup;

		View v = layoutInflater.inflate(resId, parent, false);

		// Hoechstens eine Zusatz-View wird angehaengt, die played-View hat Vorrang
		View extra = null;

		if (showButtons) {
			extra = layoutInflater.inflate(R.layout.listview_player_steppers, parent, false);
		}

		if (showPlayed) {
			extra = layoutInflater.inflate(R.layout.listview_lineup_played, parent, false);
		}

		// The inflated root is cast to ViewGroup, so both row layouts need a ViewGroup root for
		// the extra view to be appended.
		if (extra != null) {
			((ViewGroup) v).addView(extra);
		}

		return new LineupViewHolder(fragment, v);
	}


	public class LineupViewHolder extends BaseViewHolder {

		public LineupViewHolder(BaseFragment fragment, View v) {
			super(fragment, v);
		}

		@Override
		public void bind(Player item, int position) {

			BaseFragment fragment = (BaseFragment) hostRef.get();

			if (item == null || fragment == null) {
				return;
			}

			// Titles follow display order: getOffer(position - 1) is the row above after filtering
			// and sorting, so a title appears on the first row and wherever the playing position
			// changes.
			if (position == 0) {
				// Erster Eintrag in der Tabelle
				bindSectionHeader(item);
			} else if (item.position != items.getOffer(position - 1).position) {
				// Positionswechsel
				bindSectionHeader(item);
			} else {
				// Innerhalb derselben Spielposition: keine Ueberschrift
				if (itemView.findViewById(R.id.lineup_section_title) != null) {
					// Holders are reused, so a title added while binding an earlier item has to be
					// hidden here, or it would stay visible in a row in the middle of a section.
					itemView.findViewById(R.id.lineup_section_title).setVisibility(View.GONE);
				}
			}

			item.bindBenchView(fragment.getActivity(), loading, itemView);

			// Anzeige der Stepper-Buttons, wenn loading gesetzt ist und der Spieler kein Leader ist
			if (loading && item.isLeader == false) {

				View stepperParams = itemView.findViewById(R.id.player_buy_details);

				// Each button gets its own SelectionClickListener over the same stepper view and
				// item; the cast requires the host fragment to be a LineupFragment.
				StepperClickListener.bindStepper(stepperParams, item);

				stepperParams.findViewById(R.id.player_buy_bid_up)
					.setOnClickListener(new StepperClickListener.SelectionClickListener((LineupFragment) fragment, stepperParams, item));
				stepperParams.findViewById(R.id.player_buy_bid_down)
					.setOnClickListener(new StepperClickListener.SelectionClickListener((LineupFragment) fragment, stepperParams, item));
			}

			View layoutView = itemView.findViewById(R.id.lineup_content);

			// Hintergrund je nach Status des Spielers
			if (item.isCaptain) {
				layoutView.setBackgroundResource(getFirstRowBackground(position));
			} else if (item.isSold) {
				layoutView.setBackgroundResource(getSelectedBackground(position));
			} else {
				layoutView.setBackgroundResource(getPlainBackground(position));
			}

			// Hervorhebung, wenn hasPlayed, isLeader oder das Link-Flag gesetzt ist
			if (item.hasPlayed || item.isLeader || item.hasLink) {

				// Runs after the status choice above and replaces it: a captain who has played
				// ends with the highlight drawable, not the first-row one.
				layoutView.setBackgroundResource(getHighlightBackground(position));

				// Markierung, wenn der Spieler Leader ist
				if (item.isLeader) {
					TextView pos = layoutView.findViewById(R.id.lineup_goal_ty);
					if (pos != null) {
						pos.setText(R.string.coachIsGoalie);
						pos.setVisibility(View.VISIBLE);
					}
				}

				// Markierung, wenn das Link-Flag gesetzt ist
				if (item.hasLink) {
					// For a player who is both leader and linked, this text is written second and
					// replaces the leader label.
					TextView pos = layoutView.findViewById(R.id.lineup_goal_ty);
					if (pos != null) {
						pos.setText(fragment.getString(R.string.playerIsLink, AppSession.getTeamName(item.bidCount)));
						pos.setVisibility(View.VISIBLE);
					}
				}
			}
			// Hides a label left over from an earlier leader or linked player; a highlighted row
			// whose only flag is hasPlayed also reaches this branch.
			if (!item.isLeader && !item.hasLink) {
				View pos = layoutView.findViewById(R.id.lineup_goal_ty);
				if (pos != null) {
					pos.setVisibility(View.GONE);
				}
			}

			// Ausblenden der Tore, wenn keine vorhanden sind
			View goals = layoutView.findViewById(R.id.player_goals);
			// Only exactly zero hides the goals view; any other value, negative included, shows
			// it.
			if (item.goals == 0) {
				goals.setVisibility(View.GONE);
			} else {
				goals.setVisibility(View.VISIBLE);
			}

			// Klick auf den Spieler oeffnet ActivityManageOffer
			layoutView.setOnClickListener(new OpenOfferListener(fragment, position));

			// Anzeige der Checkbox, wenn showCheckboxes gesetzt ist
			if (showCheckboxes) {

				CheckBox check = itemView.findViewById(R.id.item_is_injured);

				if (check != null) {
					check.setChecked(item.isInjured);
					check.setOnCheckedChangeListener((LineupFragment) fragment);
					check.setTag(item);
				}
			}
		}

		private class OpenOfferListener implements View.OnClickListener {

			private int position;
			private WeakReference fragmentRef;

			public OpenOfferListener(BaseFragment fragment, int position) {
				this.position = position;
				this.fragmentRef = new WeakReference(fragment);
			}

			@Override
			public void onClick(View lineup_item) {

				// The weak reference does not keep the fragment reachable; a click that arrives
				// after the fragment is collected does nothing.
				BaseFragment fragment = (BaseFragment) fragmentRef.get();

				if (fragment == null) {
					return;
				}

				Intent intent = new Intent(fragment.getActivity(), ActivityManageOffer.class);
				intent.putExtra("arrayid", position);
				intent.putExtra("fromLineup", true);
				// The request is started on the activity, so the result for request code 5 is
				// delivered to the activity's onActivityResult.
				fragment.getActivity().startActivityForResult(intent, 5);
			}
		}

		private void bindSectionHeader(Player item) {

			BaseFragment fragment = (BaseFragment) hostRef.get();

			if (fragment == null) {
				return;
			}

			TextView positionHeader = itemView.findViewById(R.id.lineup_section_title);

			// The title is created only once per holder: it is inserted at index 0 of the row and
			// given the lineup_section_title id below, so later binds of this holder find and
			// reuse it instead of adding another.
			if (itemView.findViewById(R.id.lineup_section_title) == null) {
				positionHeader = TextViewFactory
					.createTextView(fragment.getActivity(), 14F, 0, 1);
				((ViewGroup) itemView).addView(positionHeader, 0);
			}

			item.setPositionText(positionHeader);
			positionHeader.setVisibility(View.VISIBLE);
			positionHeader.setId(R.id.lineup_section_title);
			positionHeader.setBackgroundResource(R.drawable.identity);
		}
	}

	public void setData(OfferList myLineup, boolean showCheckboxes, boolean loading) {

		// The flags are set before setItems so that the view types and bindings computed for the
		// new list already see them.
		this.showCheckboxes = showCheckboxes;
		this.loading = loading;

		setItems(myLineup);
	}
}
