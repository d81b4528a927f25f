/*
 * Shows a fantasy squad in one of two modes chosen by viewType: R.string.lineup draws the
 * formation pitch and bench, and R.string.live builds a side panel with a quick-sell switch, an
 * offer list and next-season picks. Both read and change the Player objects in
 * AppSession.ownedPlayers and the formation counts kept in AppSession fields. The regular lineup
 * uses retryCount, errorCount, pendingCount and totalCount, and the live lineup uses sortMode,
 * lastIndex, selectedIndex and filterMode. A slot click opens ActivityChooseLineupItem,
 * onActivityResult rewrites the player flags, and distributePlayers rebuilds the slot lists.
 * Saving goes through SaveClickListener, which may first launch the paid product, and then
 * SaveLineupTask.
 */
package app.fragments;

import de.pelnevan.comuniodroid.R;

import account.AccountInfo;
import account.AnalyticsWrapper;
import account.DomainSettings;
import account.StepperClickListener;
import account.TradeResult;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import app.ui.BaseItemAdapter;
import app.ui.DateFormats;
import app.ui.DontShowAgainDialog;
import app.ui.LineupAdapter;
import app.ui.OfferFilter;
import app.ui.OfferList;
import app.ui.TextViewFactory;
import app.ui.UrlFetchTask;
import app.ui.ActivityFragmentTask;

import app.billing.BillingListener;
import app.billing.BillingManager;

import app.bookmaker.ConsentManager;
import app.bookmaker.OfferRequest;
import app.bookmaker.SponsoredPlayingField;
import app.bookmaker.TrackedLinkStarter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.pelnevan.comuniodroid.ActivityChooseFromList;
import de.pelnevan.comuniodroid.ActivityChooseLineupItem;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.ComunioDialogFragment;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.MatchTab;
import de.pelnevan.comuniodroid.Player;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

/**
 * One class serves both view types; onCreateView picks the layout from viewType, and each path
 * only acts when viewType matches. It listens to clicks, to the quick-sell switch, to the
 * next-season toggle and keep checkboxes, and to billing callbacks.
 */
public class LineupFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BillingListener {
	private final String logTag = "LineupFragment";
	private final String lineupOnceKey = "comunio_pro_lineup_once";
	private View rootView;
	private View liveView;
	private View proView;
	private boolean liveSub;
	/**
	 * Passed to new Player(...) in assignSlots to build the empty placeholder players that fill
	 * unused slot numbers; those placeholders have playerId 0.
	 */
	private final DateFormats playerTemplate;
	private BaseItemAdapter adapter;
	/**
	 * Static, so the surplus-players warning in bindLineup appears at most once per process,
	 * whichever instance finds the surplus.
	 */
	private static boolean infoShown;
	private int viewType;

	/**
	 * Starts true; onRetry clears it after sending the banner view request, so each fragment
	 * instance sends that request once.
	 */
	private boolean bannerTracked;
	private boolean nextSeason;
	/**
	 * Static quick-sell mode shared by all instances; it sets the switch state and the visibility
	 * of the quick-sell buttons in refreshSidePanel.
	 */
	private static boolean selectionMode;
	/**
	 * Ids of players ticked to keep for next season, as Integer values. onCheckedChanged caps it
	 * at five, and refreshSidePanel rebuilds it from isInjured.
	 */
	private final Vector selectedIds;

	/**
	 * Set by submitLineup when the fragment has no activity; onAttach then runs the save with the
	 * new context and clears the flag.
	 */
	private boolean pendingReload;

	/**
	 * Built in bindLineup when AppSession.pendingSave is set and the user has a non-empty short
	 * name; when present it replaces the pitch background and owns the sponsor click.
	 */
	private SponsoredPlayingField banner;

	/**
	 * Shares the list object with AppSession.ownedPlayers; bindLineup reassigns it.
	 */
	private static ArrayList allPlayers = AppSession.ownedPlayers;
	/**
	 * Filled by saveSnapshot. While it is null, formationChanged, playersChanged and
	 * positionChanged all report a change, and revertChanges has nothing to restore.
	 */
	private static ArrayList originalPlayers = null;
	/**
	 * Holds both the regular and the live formation counts, so one snapshot can restore or compare
	 * either mode.
	 */
	private static LineupSnapshot originalFormation = null;
	/**
	 * Static list of the seven pitch row layouts, in the order str1, str2, mid1, mid2, def1, def2,
	 * goal. The list index is the line index stored in PlayerSlotListener and sent back as "lid",
	 * so onActivityResult can find the slot view again. bindLineup clears and refills it.
	 */
	private static final ArrayList lineLayouts = new ArrayList();
	/**
	 * Static, so the joker players dialog is offered at most once per process.
	 */
	private static boolean jokerDialogShown = false;
	/**
	 * Null until updateButtons needs payment data; it then fetches the manager from the
	 * application and registers this fragment as a listener, and onDetach unregisters and clears
	 * it.
	 */
	private BillingManager billing;
	public String pendingText;
	/**
	 * Refreshed from billing in updateStatusViews and reset to false after SaveLineupTask consumes
	 * the purchase.
	 */
	private boolean ownsLineupOnce;
	private Button lineupButton;
	/**
	 * The four line lists are filled by distributePlayers and then padded by assignSlots, so each
	 * holds exactly the line's slot count, with placeholders (playerId 0) in empty slots. fillLine
	 * draws them and SaveLineupTask reads them.
	 */
	private final ArrayList strikerSlots;
	private final ArrayList midSlots;
	private final ArrayList defSlots;
	private final ArrayList goalSlots;
	/**
	 * Bench players collected by distributePlayers; fillPositionRows draws them and playersChanged
	 * compares them with the snapshot.
	 */
	private final ArrayList benched;
	/**
	 * Formation text shown on the formation button and sent with saveLineup. In viewMode 2 it has
	 * four counts, strikers-midfielders-defenders-goalkeepers; otherwise it has three,
	 * defenders-midfielders-strikers, e.g. "4-4-2".
	 */
	private String lineupKey;
	/**
	 * Null until billing supplies a price; getButtonText and getStatusText only use the price
	 * strings when it is set.
	 */
	private String price;
	private boolean proLineup;
	/**
	 * Number of players placed on their second position, kept by updateBoostCount. Any value above
	 * zero makes needsPayment true.
	 */
	private int jokerCount;

	/**
	 * The fragment starts as the live side-panel type. newInstance arguments or setLiveMode change
	 * viewType before the view is built.
	 */
	public LineupFragment() {
		this.billing = null;
		this.pendingText = "";
		this.liveSub = false;
		this.ownsLineupOnce = false;
		this.playerTemplate = new DateFormats();
		this.bannerTracked = true;
		this.nextSeason = false;
		this.selectedIds = new Vector();
		this.lineupButton = null;
		this.strikerSlots = new ArrayList();
		this.midSlots = new ArrayList();
		this.defSlots = new ArrayList();
		this.goalSlots = new ArrayList();
		this.benched = new ArrayList();
		this.banner = null;
		this.lineupKey = "";
		this.price = null;
		this.proLineup = false;
		this.jokerCount = 0;
		this.rootView = null;
		this.liveView = null;
		this.proView = null;
		this.pendingReload = false;
		this.pageIndex = R.id.menu_lineup;
		this.viewType = R.string.live;
	}

	/**
	 * Records the squad and both formations so revertChanges can restore them and the change
	 * checks can compare against them. It is static, so one snapshot serves every instance, and it
	 * must run before the user edits the lineup.
	 */
	public static void saveSnapshot() {
		// A fresh list is created even when ownedPlayers is null, so the snapshot is then empty
		// but not null.
		originalPlayers = new ArrayList();

		if (AppSession.ownedPlayers != null) {
			for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
				// Each entry is a new Player built from the current one, so later edits to
				// ownedPlayers do not go through the same objects in this list.
				originalPlayers.add(new Player((Player) AppSession.ownedPlayers.get(i)));
			}
		}

		originalFormation = new LineupSnapshot();
		originalFormation.strikers = AppSession.retryCount;
		originalFormation.midfielders = AppSession.errorCount;
		originalFormation.defenders = AppSession.pendingCount;
		originalFormation.goalkeepers = AppSession.totalCount;
		originalFormation.liveStrikers = AppSession.sortMode;
		originalFormation.liveMidfielders = AppSession.lastIndex;
		originalFormation.liveDefenders = AppSession.selectedIndex;
		originalFormation.liveGoalkeepers = AppSession.filterMode;
	}

	/**
	 * The price text is used only when a price is known, payment is needed, and the one-time
	 * product is not already owned; otherwise the plain save label is used.
	 */
	private String getButtonText() {
		return this.price != null && this.needsPayment() && !this.ownsLineupOnce ? this.getString(R.string.save_lineup_price, this.price) : this.getString(R.string.save_lineup);
	}

	/**
	 * Rebuilds one pitch line across two row layouts and returns how many rows it used, 1 or 2.
	 * Slots 0 to 2 go in the first row and slot 3 onwards in the second. Example: count 4 puts a
	 * leading spacer and slots 0–2 in the first row; at slot 3 a trailing spacer closes the first
	 * row, and no second-row spacer is added since 4 is not below 4; slot 3 then lands alone in
	 * the second row. It returns 2. The goalkeeper line passes 6 for both rows.
	 */
	private int fillLine(int position, int count, ArrayList players, int firstLine, int secondLine, int firstPosNr) {
		BaseAdActivity activity = (BaseAdActivity) this.getActivity();
		((LinearLayout) lineLayouts.get(firstLine)).removeAllViews();
		((LinearLayout) lineLayouts.get(secondLine)).removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(activity);
		// A line with a single slot gets no leading spacer.
		if (count > 1) {
			View spacer = inflater.inflate(R.layout.lineup_spacer, (ViewGroup) lineLayouts.get(firstLine), false);
			((LinearLayout) lineLayouts.get(firstLine)).addView(spacer);
		}

		int line = firstLine;
		int lineCount = 1;
		for (int slot = 0; slot < count; ++slot) {
			// from the fourth player on the line continues in the second row
			if (slot == 3) {
				View spacer = inflater.inflate(R.layout.lineup_spacer, (ViewGroup) lineLayouts.get(line), false);
				((LinearLayout) lineLayouts.get(line)).addView(spacer);
				if (slot + 1 < count) {
					View nextSpacer = inflater.inflate(R.layout.lineup_spacer, (ViewGroup) lineLayouts.get(secondLine), false);
					((LinearLayout) lineLayouts.get(secondLine)).addView(nextSpacer);
				}
				line = secondLine;
				lineCount = 2;
			}

			View slotView;
			PlayerSlotListener listener;
			// Placeholders from assignSlots have playerId 0, so they take the empty-card branch
			// below.
			if (slot < players.size() && ((Player) players.get(slot)).playerId != 0) {
				if (((Player) players.get(slot)).playerId != 0) {
					slotView = ((Player) players.get(slot)).createGroupView(activity, (ViewGroup) lineLayouts.get(line), this.liveSub);
				} else {
					slotView = inflater.inflate(R.layout.player_slot_card, (ViewGroup) lineLayouts.get(line), false);
					Player.resetCardViews(activity, slotView);
				}
				// The listener records the number field of the active mode: sortKeyFirst for live
				// substitutions, sortOrder otherwise.
				listener = new PlayerSlotListener(this, position, slot, line, ((Player) players.get(slot)).playerId, this.liveSub ? ((Player) players.get(slot)).sortKeyFirst : ((Player) players.get(slot)).sortOrder, this.liveSub);
			} else {
				slotView = inflater.inflate(R.layout.player_slot_card, (ViewGroup) lineLayouts.get(line), false);
				Player.resetCardViews(activity, slotView);
				// An empty slot still gets its position number, firstPosNr plus the slot index, so
				// a player chosen for it later takes that number.
				listener = new PlayerSlotListener(this, position, slot, line, 0, firstPosNr + slot, this.liveSub);
			}

			slotView.setTag(listener);
			// The view id is the slot index within the line; onActivityResult finds the view by
			// this id inside the row layout given by "lid".
			slotView.setId(slot);
			slotView.setOnClickListener(listener);
			((LinearLayout) lineLayouts.get(line)).addView(slotView);
		}

		// The trailing spacer is added only when the last row holds more than one view.
		if (((LinearLayout) lineLayouts.get(line)).getChildCount() > 1) {
			View spacer = inflater.inflate(R.layout.lineup_spacer, (ViewGroup) lineLayouts.get(line), false);
			((LinearLayout) lineLayouts.get(line)).addView(spacer);
		}

		((LinearLayout) lineLayouts.get(firstLine)).requestLayout();
		((LinearLayout) lineLayouts.get(secondLine)).requestLayout();
		return lineCount;
	}

	/**
	 * Builds the four bench rows for pro users, in the order striker, midfielder, defender,
	 * goalkeeper. Each row starts with an empty card whose listener has line index -1, which
	 * onActivityResult treats as a bench pick. A bench player then replaces the card of his row,
	 * and when several players share a position the last one in the list wins.
	 */
	private void fillPositionRows(ArrayList players) {
		BaseAdActivity activity = (BaseAdActivity) this.getActivity();
		ArrayList rowViews = new ArrayList();
		ArrayList rows = new ArrayList();
		rows.add((ViewGroup) this.rootView.findViewById(R.id.bench_row_str));
		rows.add((ViewGroup) this.rootView.findViewById(R.id.bench_row_mid));
		rows.add((ViewGroup) this.rootView.findViewById(R.id.bench_row_def));
		rows.add((ViewGroup) this.rootView.findViewById(R.id.bench_row_goal));

		PlayerSlotListener listener;
		// Row index doubles as the position code and the slot index of the listener, the same 0–3
		// codes PlayerSlotListener uses as request code.
		for (int row = 0; row < 4; ++row) {
			View emptyView = View.inflate(activity, R.layout.player_slot_card, (ViewGroup) null);
			Player.resetCardViews(activity, emptyView);
			listener = null;
			switch (row) {
				case 0:
					listener = new PlayerSlotListener(this, 0, row, -1, 0, 0, this.liveSub);
					break;
				case 1:
					listener = new PlayerSlotListener(this, 1, row, -1, 0, 0, this.liveSub);
					break;
				case 2:
					listener = new PlayerSlotListener(this, 2, row, -1, 0, 0, this.liveSub);
					break;
				case 3:
					listener = new PlayerSlotListener(this, 3, row, -1, 0, 0, this.liveSub);
			}

			emptyView.setTag(listener);
			// Bench views use ids 100 plus the row, and onActivityResult adds 100 to the returned
			// "bid" to find them.
			emptyView.setId(100 + row);
			emptyView.setOnClickListener(listener);
			rowViews.add(emptyView);
		}

		for (int i = 0; i < players.size(); ++i) {
			View playerView = ((Player) players.get(i)).createGroupView(activity, null, this.liveSub);
			// Only the exact positions str, mid, def and goal are placed in a row; a player with
			// any other position is given no row.
			switch (((Player) players.get(i)).position) {
				case str:
					listener = new PlayerSlotListener(this, 0, 0, -1, ((Player) players.get(i)).playerId, 0, this.liveSub);
					rowViews.set(0, playerView);
					break;
				case mid:
					listener = new PlayerSlotListener(this, 1, 1, -1, ((Player) players.get(i)).playerId, 0, this.liveSub);
					rowViews.set(1, playerView);
					break;
				case def:
					listener = new PlayerSlotListener(this, 2, 2, -1, ((Player) players.get(i)).playerId, 0, this.liveSub);
					rowViews.set(2, playerView);
					break;
				case goal:
					listener = new PlayerSlotListener(this, 3, 3, -1, ((Player) players.get(i)).playerId, 0, this.liveSub);
					rowViews.set(3, playerView);
					break;
				default:
					listener = null;
					playerView = ((Player) players.get(i)).createGroupView(activity, null, this.liveSub);
					Player.resetCardViews(activity, playerView);
			}

			playerView.setTag(listener);
			// When no listener was made, the player's list index is used for the id instead of a
			// slot index.
			playerView.setId(100 + (listener != null ? listener.slotIndex : i));
			playerView.setOnClickListener(listener);
		}

		for (int row = 0; row < 4; ++row) {
			((ViewGroup) rows.get(row)).removeAllViews();
			((ViewGroup) rows.get(row)).addView((View) rowViews.get(row));
		}

		this.rootView.findViewById(R.id.bench_layout).requestLayout();
	}

	/**
	 * Picks the status line from the mode, whether a price is known, and whether jokers are in
	 * use. In live mode on a match day, a negative team id or coin balance takes precedence over
	 * all the price texts.
	 */
	private String getStatusText() {
		if (this.liveSub) {
			return AppSession.isMatchDay() && (AppSession.getTeamId() < 0 || AppSession.getCoinBalance() < 0) ? this.getString(R.string.lineup_live_negative_balance) : (this.price != null ? (this.jokerCount > 0 ? this.getString(R.string.lineup_status_live_joker_price, this.price) : this.getString(R.string.lineup_status_live_price, this.price)) : (this.jokerCount > 0 ? this.getString(R.string.lineup_status_live_joker) : this.getString(R.string.lineup_status_live)));
		} else {
			return this.price != null ? (this.jokerCount > 0 ? this.getString(R.string.lineup_status_joker_price, this.price) : this.getString(R.string.lineup_status_pro_price, this.price)) : (this.jokerCount > 0 ? this.getString(R.string.lineup_status_joker) : this.getString(R.string.lineup_status_pro));
		}
	}

	/**
	 * Compares the active mode's current counts with the snapshot. It reports true when no
	 * snapshot exists, and for any single count that differs.
	 */
	private boolean formationChanged() {
		if (originalFormation == null) {
			return true;
		} else if (this.liveSub) {
			if (originalFormation.defenders != AppSession.selectedIndex) {
				return true;
			} else if (originalFormation.midfielders != AppSession.lastIndex) {
				return true;
			} else if (originalFormation.strikers != AppSession.sortMode) {
				return true;
			} else {
				return originalFormation.goalkeepers != AppSession.filterMode;
			}
		} else if (originalFormation.defenders != AppSession.pendingCount) {
			return true;
		} else if (originalFormation.midfielders != AppSession.errorCount) {
			return true;
		} else if (originalFormation.strikers != AppSession.retryCount) {
			return true;
		} else {
			return originalFormation.goalkeepers != AppSession.totalCount;
		}
	}

	/**
	 * Called on the UI thread after a purchase update. Only the one-time lineup product starts a
	 * save, built from the current slot lists; any other product id does nothing.
	 */
	private void onProductUpdated(String productId, BaseAdActivity activity, LineupFragment fragment) {
		SaveLineupTask task = null;
		if (productId.equalsIgnoreCase("comunio_pro_lineup_once")) {
			task = new SaveLineupTask(activity, fragment, fragment.goalSlots, fragment.defSlots, fragment.midSlots, fragment.strikerSlots, this.liveSub, fragment.needsPayment());
		}

		if (task != null) {
			task.execute();
		}
	}

	/**
	 * Reloads price and ownership from billing, then shows or hides the status line. In live mode
	 * it shows when jokers are used or when the user neither owns the product nor has full access.
	 * In regular mode it shows only when the product is not owned and jokers are used or a pro
	 * formation has changed.
	 */
	private void updateStatusViews(Activity activity) {
		this.price = this.billing.getPrice2("comunio_pro_lineup_once");
		this.ownsLineupOnce = this.billing.hasPurchase("comunio_pro_lineup_once");
		TextView statusView;
		Button saveButton;
		if (this.liveSub) {
			Logging.Write("LineupFragment", this.billing.hasPurchase("comunio_pro_lineup_once") ? "USER OWNS LIVESUB" : "USER DOES NOT OWN LIVESUB");
			statusView = (TextView) activity.findViewById(R.id.lineup_status_text);
			if (statusView != null) {
				if (this.jokerCount != 0 || !this.billing.hasPurchase("comunio_pro_lineup_once") && !AppSession.hasFullAccess()) {
					// 0 is View.VISIBLE and 8 is View.GONE, the values used for visibility
					// throughout this class.
					statusView.setVisibility(0);
					statusView.setText(this.getStatusText());
				} else {
					statusView.setVisibility(8);
				}

				saveButton = (Button) activity.findViewById(R.id.lineup_button_save);
				saveButton.setText(this.getButtonText());
			}
		} else {
			Logging.Write("LineupFragment", this.billing.hasPurchase("comunio_pro_lineup_once") ? "USER OWNS PRO" : "USER DOES NOT OWN PRO");
			statusView = (TextView) activity.findViewById(R.id.lineup_status_text);
			if (statusView != null) {
				if (!this.billing.hasPurchase("comunio_pro_lineup_once") && (this.jokerCount != 0 || this.proLineup && this.formationChanged())) {
					statusView.setVisibility(0);
					statusView.setText(this.getStatusText());
				} else {
					statusView.setVisibility(8);
				}

				saveButton = (Button) activity.findViewById(R.id.lineup_button_save);
				saveButton.setText(this.getButtonText());
			}
		}
	}

	/**
	 * Reports one analytics action that depends on mode, joker use and pro formation. It is called
	 * after a paid save consumes the product.
	 */
	private void trackPurchaseEvent(BaseAdActivity activity) {
		if (activity == null) {
			return;
		}
		if (this.liveSub) {
			if (this.jokerCount > 0) {
				AnalyticsWrapper.trackGameAction(activity, "PurchaseMatchdaysubWithJoker");
			} else {
				AnalyticsWrapper.trackGameAction(activity, "PurchaseMatchdaysub");
			}
		} else if (this.jokerCount > 0) {
			if (this.proLineup) {
				AnalyticsWrapper.trackGameAction(activity, "PurchaseProlineupWithJoker");
			} else {
				AnalyticsWrapper.trackGameAction(activity, "PurchaseLineupWithJoker");
			}
		} else {
			AnalyticsWrapper.trackGameAction(activity, "PurchaseProlineup");
		}
	}

	/**
	 * The view type is stored in the arguments because onCreateView reads "viewtype" from there
	 * and overrides the constructor default.
	 */
	public static LineupFragment newInstance(int viewType) {
		LineupFragment fragment = new LineupFragment();
		Bundle args = new Bundle();
		args.putInt("viewtype", viewType);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Live mode on a match day pays for any joker, or for changed players when the user lacks full
	 * access. Every other case pays for a changed pro formation or for any joker.
	 */
	private boolean needsPayment() {
		if (this.liveSub && AppSession.isMatchDay()) {
			if (this.jokerCount > 0) {
				return true;
			} else {
				return !AppSession.hasFullAccess() && this.playersChanged();
			}
		} else {
			return this.proLineup && this.formationChanged() || this.jokerCount > 0;
		}
	}

	/**
	 * Sorts one line, then drops players whose number falls outside the line. Their lineup flag is
	 * cleared too, and since these are the objects held in AppSession.ownedPlayers, they leave the
	 * stored lineup. Placeholders built from playerTemplate then fill the missing numbers.
	 */
	private void assignSlots(ArrayList players, int firstNumber, int count, Comparator comparator) {
		// The gap fill below walks players in the order left by this sort, matching each position
		// to the expected number.
		Collections.sort(players, comparator);

		int index = 0;
		while (index < players.size()) {
			int number = this.liveSub ? ((Player) players.get(index)).sortKeyFirst : ((Player) players.get(index)).sortOrder;
			if (number >= firstNumber && number < firstNumber + count) {
				++index;
				continue;
			}

			if (this.liveSub) {
				((Player) players.get(index)).flagA = false;
			} else {
				((Player) players.get(index)).isCaptain = false;
			}

			players.remove(index);
		}

		// fill the gaps with empty placeholder players
		for (int slot = 0; slot < count; ++slot) {
			int number = firstNumber + slot;
			if (players.size() <= slot || this.liveSub && ((Player) players.get(slot)).sortKeyFirst != number || !this.liveSub && ((Player) players.get(slot)).sortOrder != number) {
				Player placeholder = new Player(this.playerTemplate);
				if (this.liveSub) {
					placeholder.sortKeyFirst = number;
				} else {
					placeholder.sortOrder = number;
				}

				players.add(slot, placeholder);
			}
		}

	}

	/**
	 * Applies a formation picked in ActivityChooseFromList. A choice containing "PRO" sets
	 * proLineup and keeps only the text before the first space as the formation. Lineup players in
	 * lines that shrink lose their flag, the new counts are written to AppSession, and the
	 * remaining players are renumbered line by line.
	 */
	private void applyLineupChoice(String choice) {
		String formation = choice;
		Logging.Write("LineupFragment", "lineup change");
		if (choice.contains("PRO")) {
			this.proLineup = true;
			formation = choice.split(" ")[0];
		} else {
			this.proLineup = false;
		}

		// The buttons are refreshed before the same-formation check, so switching only the PRO
		// marker still updates the price and status text.
		this.updateButtons();
		if (this.lineupKey.equals(formation)) {
			return;
		}
		this.lineupKey = formation;
		int strikers = AppSession.retryCount;
		int midfielders = AppSession.errorCount;
		int defenders = AppSession.pendingCount;
		int goalkeepers = AppSession.totalCount;
		if (this.liveSub) {
			strikers = AppSession.sortMode;
			midfielders = AppSession.lastIndex;
			defenders = AppSession.selectedIndex;
			goalkeepers = AppSession.filterMode;
		}
		int newStrikers;
		int newMidfielders;
		int newDefenders;
		int newGoalkeepers;
		// viewMode 2 reads four counts in the order strikers-midfielders-defenders-goalkeepers.
		// Other modes read defenders-midfielders-strikers, so "4-4-2" gives 4 defenders, 4
		// midfielders and 2 strikers, and the goalkeeper count is fixed at 1.
		if (AppSession.viewMode == 2) {
			newStrikers = Integer.parseInt(formation.split("-")[0]);
			newMidfielders = Integer.parseInt(formation.split("-")[1]);
			newDefenders = Integer.parseInt(formation.split("-")[2]);
			newGoalkeepers = Integer.parseInt(formation.split("-")[3]);
			if (goalkeepers != newGoalkeepers || defenders != newDefenders || midfielders != newMidfielders || strikers != newStrikers) {
				if (this.dataSource != null) {
					// Any change of a line count raises the lineup-changed state in the data
					// source.
					this.dataSource.setSelectedTab(R.bool.dialog_lineup_changed);
				}
			}
		} else {
			newStrikers = Integer.parseInt(formation.split("-")[2]);
			newMidfielders = Integer.parseInt(formation.split("-")[1]);
			newDefenders = Integer.parseInt(formation.split("-")[0]);
			if (strikers != newStrikers || midfielders != newMidfielders || defenders != newDefenders) {
				if (this.dataSource != null) {
					this.dataSource.setSelectedTab(R.bool.dialog_lineup_changed);
				}
			}

			newGoalkeepers = 1;
		}

		ArrayList players = AppSession.ownedPlayers;

		// drop players from lines that got smaller
		for (int i = players.size() - 1; i >= 0; --i) {
			boolean inLineup;
			if (this.liveSub) {
				inLineup = ((Player) players.get(i)).flagA;
			} else {
				inLineup = !((Player) players.get(i)).flagH && ((Player) players.get(i)).isCaptain;
			}

			if (inLineup) {
				Player.Position position = ((Player) players.get(i)).position;
				// When showStatus is set the player is treated by his second position, matching
				// how distributePlayers groups him.
				if (((Player) players.get(i)).showStatus) {
					position = ((Player) players.get(i)).secondPosition;
				}

				if (strikers > newStrikers && (position == Player.Position.str || position == Player.Position.dri || position == Player.Position.nor)) {
					if (this.liveSub) {
						((Player) players.get(i)).flagA = false;
						((Player) players.get(i)).sortKeyFirst = 0;
					} else {
						((Player) players.get(i)).isCaptain = false;
						((Player) players.get(i)).sortOrder = 0;
					}

					this.updateBoostCount((Player) players.get(i), null, 0);
					--strikers;
				}

				if (midfielders > newMidfielders && (position == Player.Position.mid || position == Player.Position.eng || position == Player.Position.bia)) {
					if (this.liveSub) {
						((Player) players.get(i)).flagA = false;
						((Player) players.get(i)).sortKeyFirst = 0;
					} else {
						((Player) players.get(i)).isCaptain = false;
						((Player) players.get(i)).sortOrder = 0;
					}

					this.updateBoostCount((Player) players.get(i), null, 1);
					--midfielders;
				}

				if (defenders > newDefenders && (position == Player.Position.def || position == Player.Position.team || position == Player.Position.alp)) {
					if (this.liveSub) {
						((Player) players.get(i)).flagA = false;
						((Player) players.get(i)).sortKeyFirst = 0;
					} else {
						((Player) players.get(i)).isCaptain = false;
						((Player) players.get(i)).sortOrder = 0;
					}

					this.updateBoostCount((Player) players.get(i), null, 2);
					--defenders;
				}

				if (goalkeepers > newGoalkeepers && (position == Player.Position.goal || position == Player.Position.lead || position == Player.Position.ski)) {
					if (this.liveSub) {
						((Player) players.get(i)).flagA = false;
						((Player) players.get(i)).sortKeyFirst = 0;
					} else {
						((Player) players.get(i)).isCaptain = false;
						((Player) players.get(i)).sortOrder = 0;
					}

					this.updateBoostCount((Player) players.get(i), null, 3);
					--goalkeepers;
				}
			}
		}

		TextView button = this.lineupButton;
		if (button != null) {
			button.setText(formation);
		}

		if (this.liveSub) {
			AppSession.sortMode = newStrikers;
			AppSession.lastIndex = newMidfielders;
			AppSession.selectedIndex = newDefenders;
			AppSession.filterMode = newGoalkeepers;
		} else {
			AppSession.retryCount = newStrikers;
			AppSession.errorCount = newMidfielders;
			AppSession.pendingCount = newDefenders;
			AppSession.totalCount = newGoalkeepers;
		}

		// After the counts are stored, the lineup players are regrouped by Player.resolvePosition
		// of the four base positions and renumbered, so the numbers stay contiguous across lines.
		Player.PlayerComparator comparator = new Player.PlayerComparator(this.liveSub);
		ArrayList strikerList = new ArrayList();
		ArrayList midfielderList = new ArrayList();
		ArrayList defenderList = new ArrayList();
		ArrayList goalkeeperList = new ArrayList();

		for (int i = 0; i < players.size(); ++i) {
			Player player = (Player) players.get(i);
			Player.Position position = player.position;
			if (player.showStatus) {
				position = player.secondPosition;
			}

			boolean inLineup;
			if (this.liveSub) {
				inLineup = player.flagA;
			} else {
				inLineup = player.isCaptain && !player.flagH;
			}

			if (inLineup) {
				if (position == Player.resolvePosition(Player.Position.str)) {
					strikerList.add(player);
				}

				if (position == Player.resolvePosition(Player.Position.mid)) {
					midfielderList.add(player);
				}

				if (position == Player.resolvePosition(Player.Position.def)) {
					defenderList.add(player);
				}

				if (position == Player.resolvePosition(Player.Position.goal)) {
					goalkeeperList.add(player);
				}
			}
		}

		// Numbering runs strikers from 1, then midfielders, defenders and goalkeepers each
		// starting right after the previous line.
		this.assignIndices(strikerList, 1, newStrikers, comparator);
		int midStart = newStrikers + 1;
		this.assignIndices(midfielderList, midStart, newMidfielders, comparator);
		int defStart = midStart + newMidfielders;
		this.assignIndices(defenderList, defStart, newMidfielders, comparator);
		this.assignIndices(goalkeeperList, defStart + newDefenders, newGoalkeepers, comparator);
		// Other fragments of the match tab are refreshed so they show the new formation.
		if (this.dataSource instanceof MatchTab) {
			((MatchTab) this.dataSource).refreshFragments();
		}

	}

	/**
	 * Rebuilds the whole pitch view from AppSession for the lineup view type. It sets up the
	 * header bar, the formation key and button, the save button, the pitch background and sponsor
	 * area, the four lines, the spacers, the bench and, in live mode, the full squad list. The
	 * slot lists come from distributePlayers, called here before any line is drawn.
	 */
	private void bindLineup() {
		if (this.viewType != R.string.lineup) {
			return;
		}
		// The live bar replaces the normal button bar the first time only; a view that already has
		// a parent was inserted on an earlier call.
		if (this.liveSub && this.liveView.getParent() == null) {
			ViewGroup header = (ViewGroup) this.rootView.findViewById(R.id.lineup_header);
			header.removeView(header.findViewById(R.id.lineup_button_bar));
			header.addView(this.liveView, 0);
			this.liveView.findViewById(R.id.lineup_button_live_info).setOnClickListener(this);
		}

		// In regular mode the pro bar is swapped in when the session is locked and the user has
		// last points.
		if (!this.liveSub && AppSession.sessionData.isLocked && AppSession.currentUser.hasLastPoints && this.proView.getParent() == null) {
			ViewGroup header = (ViewGroup) this.rootView.findViewById(R.id.lineup_header);
			header.removeView(header.findViewById(R.id.lineup_button_bar));
			header.addView(this.proView, 0);
			this.proView.findViewById(R.id.lineup_button_live_info).setOnClickListener(this);
		}

		this.updateButtons();
		// The row list is cleared before the activity check, so a detached fragment leaves it
		// empty, and onActivityResult then reports a line index beyond its size.
		lineLayouts.clear();
		BaseAdActivity activity = (BaseAdActivity) this.getActivity();
		this.lineupButton = null;
		if (activity == null) {
			return;
		}
		if (AppSession.pendingSave) {
			AccountInfo user = AppSession.currentUser;
			if (user != null && user.getShortName().length() > 0) {
				this.banner = new SponsoredPlayingField(activity, AppSession.currentUser.getTitle(), AppSession.currentUser.getShortName());
			}
		}

		lineLayouts.add((LinearLayout) this.rootView.findViewById(R.id.lineup_row_str1));
		lineLayouts.add((LinearLayout) this.rootView.findViewById(R.id.lineup_row_str2));
		lineLayouts.add((LinearLayout) this.rootView.findViewById(R.id.lineup_row_mid1));
		lineLayouts.add((LinearLayout) this.rootView.findViewById(R.id.lineup_row_mid2));
		lineLayouts.add((LinearLayout) this.rootView.findViewById(R.id.lineup_row_def1));
		lineLayouts.add((LinearLayout) this.rootView.findViewById(R.id.lineup_row_def2));
		lineLayouts.add((LinearLayout) this.rootView.findViewById(R.id.lineup_row_goal));
		this.lineupButton = (Button) this.rootView.findViewById(R.id.lineup_button_formation);
		// The key is built from the active mode's counts. For example, regular mode with
		// pendingCount 4, errorCount 4 and retryCount 2 gives "4-4-2".
		if (!this.liveSub) {
			if (AppSession.viewMode == 2) {
				this.lineupKey = AppSession.retryCount + "-" + AppSession.errorCount + "-" + AppSession.pendingCount + "-" + AppSession.totalCount;
			} else {
				this.lineupKey = AppSession.pendingCount + "-" + AppSession.errorCount + "-" + AppSession.retryCount;
			}
		} else if (AppSession.viewMode == 2) {
			this.lineupKey = AppSession.sortMode + "-" + AppSession.lastIndex + "-" + AppSession.selectedIndex + "-" + AppSession.filterMode;
		} else {
			this.lineupKey = AppSession.selectedIndex + "-" + AppSession.lastIndex + "-" + AppSession.sortMode;
		}

		// A pro formation found while billing is not yet set up is passed through
		// applyLineupChoice with the normalized key.
		if (ActivityChooseFromList.isProFormation(this.lineupKey) && this.billing == null) {
			this.applyLineupChoice(ActivityChooseFromList.normalizeFormation(this.lineupKey));
		}

		if (this.lineupButton != null) {
			this.lineupButton.setText(this.lineupKey);
			if (!this.liveSub) {
				this.lineupButton.setOnClickListener(new LineupFragment.ChooseFormationListener(this));
				this.lineupButton.setEnabled(true);
			} else {
				// Live mode shows the formation but does not allow changing it.
				this.lineupButton.setEnabled(false);
			}
		}

		((Button) this.rootView.findViewById(R.id.lineup_button_save)).setOnClickListener(new LineupFragment.SaveClickListener(this));
		// Points the static list at the current session list again, since the session may hold a
		// new list object since the last bind.
		allPlayers = AppSession.ownedPlayers;
		if (allPlayers == null) {
			ComunioDialogFragment.createYesNoDialog(activity, ComdroidApi.lastMessage).show();
			Logging.Write("ERROR HERE");
			return;
		}

		// distributePlayers must run here because the fillLine calls below draw the slot lists it
		// fills. Players that did not fit their line come back as surplus and trigger the one-time
		// warning.
		if (this.distributePlayers().size() > 0 && !infoShown) {
			infoShown = true;
			ComunioDialogFragment.createTextDialog(activity, this.getString(R.string.warning), this.getString(R.string.lineup_surplus_info), false).show();
		}

		// viewMode 1 labels the four lines with its own position names, hides the formation button
		// and uses its own pitch background.
		if (AppSession.viewMode == 1) {
			Logging.Write("LineupFragment", "Type " + AppSession.viewMode);
			TextView strikerLabel = new TextView(activity);
			strikerLabel.setText(R.string.position_driver);
			((LinearLayout) lineLayouts.get(0)).addView(strikerLabel);
			TextView midfielderLabel = new TextView(activity);
			midfielderLabel.setText(R.string.position_engine);
			((LinearLayout) lineLayouts.get(2)).addView(midfielderLabel);
			TextView defenderLabel = new TextView(activity);
			defenderLabel.setText(R.string.position_team);
			((LinearLayout) lineLayouts.get(4)).addView(defenderLabel);
			TextView goalkeeperLabel = new TextView(activity);
			goalkeeperLabel.setText(R.string.position_team_leader);
			((LinearLayout) lineLayouts.get(6)).addView(goalkeeperLabel);
			if (this.lineupButton != null) {
				this.lineupButton.setVisibility(8);
			}

			this.rootView.findViewById(R.id.lineup_pitch).setBackgroundResource(R.drawable.pitch_grand_prix);
		}

		if (AppSession.viewMode == 2) {
			this.rootView.findViewById(R.id.lineup_pitch).setBackgroundResource(R.drawable.pitch_winter);
		}

		// Sponsor area choice: a sponsored banner wins; otherwise the signed-in user's flags pick
		// which promotion and link are shown; with no user a default link is set and the promo
		// text is hidden.
		if (this.rootView.findViewById(R.id.lineup_sponsor_container) != null) {
			if (this.banner != null) {
				String sponsorUrl = this.banner.getClickUrl();
				this.rootView.findViewById(R.id.lineup_pitch).setBackground(this.banner.getDrawable());
				this.rootView.findViewById(R.id.lineup_sponsor_container).setOnClickListener(new TrackedLinkStarter(activity, sponsorUrl, 0, false));
				((TextView) this.rootView.findViewById(R.id.promo)).setVisibility(8);
			} else if (AppSession.currentUser != null) {
				DomainSettings domainSettings = new DomainSettings();
				String shopUrl = domainSettings.getShopUrl(AppSession.currentUser.getDomain());
				int iconResId = domainSettings.getIconResId(AppSession.currentUser.getDomain());
				AccountInfo user = AppSession.currentUser;
				// These tracked links use different numeric arguments per branch; the shop link
				// branch passes true as the last argument.
				if (user.hasCached) {
					String clickUrl = "http://track.adform.net/C/?bn=" + Integer.toString(this.getResources().getInteger(R.integer.mybet_target_id));
					this.rootView.findViewById(R.id.lineup_sponsor_container).setOnClickListener(new TrackedLinkStarter(activity, clickUrl, 10, false));
					TextView sponsorText = (TextView) this.rootView.findViewById(R.id.promo);
					sponsorText.setText(activity.getString(R.string.bookmaker_promo, "mybet.de"));
					sponsorText.setVisibility(0);
					iconResId = R.drawable.logo_mybet_pitch;
				} else if (user.isActive()) {
					ImageView logo = (ImageView) this.rootView.findViewById(R.id.lineup_sponsor_image);
					Glide.with(this).load(R.drawable.logo_spitch).into(logo);
					this.rootView.findViewById(R.id.lineup_sponsor_container).setOnClickListener(
						new TrackedLinkStarter(activity, "https://api.spitch.live/libero/affiliate-partner/AFFILIATE_ID", 9, false));
					TextView sponsorText = (TextView) this.rootView.findViewById(R.id.promo);
					sponsorText.setText(activity.getString(R.string.bookmaker_promo, "spitch.live"));
					sponsorText.setVisibility(0);
					iconResId = 0;
				} else {
					this.rootView.findViewById(R.id.lineup_sponsor_container).setOnClickListener(new TrackedLinkStarter(activity, shopUrl, 0, true));
				}

				if (iconResId != 0) {
					((ImageView) this.rootView.findViewById(R.id.lineup_sponsor_image)).setImageResource(iconResId);
				}
			} else {
				this.rootView.findViewById(R.id.lineup_sponsor_container).setOnClickListener(new TrackedLinkStarter(activity, "https://www.comunio-cl.com", 0, true));
				((TextView) this.rootView.findViewById(R.id.promo)).setVisibility(8);
			}
		}

		// Counts come from the live or regular fields according to liveSub.
		int strikers = this.liveSub ? AppSession.sortMode : AppSession.retryCount;
		int midfielders = this.liveSub ? AppSession.lastIndex : AppSession.errorCount;
		int defenders = this.liveSub ? AppSession.selectedIndex : AppSession.pendingCount;
		int goalkeepers = this.liveSub ? AppSession.filterMode : AppSession.totalCount;

		// Position numbers run contiguously across the lines. For 4-4-2: strikers 1–2, midfielders
		// 3–6, defenders 7–10, goalkeeper 11. lines sums the rows each line used.
		int lines = this.fillLine(0, strikers, this.strikerSlots, 0, 1, 1);
		int midStart = strikers + 1;
		lines = lines + this.fillLine(1, midfielders, this.midSlots, 2, 3, midStart);
		int defStart = midStart + midfielders;
		lines = lines + this.fillLine(2, defenders, this.defSlots, 4, 5, defStart) + this.fillLine(3, goalkeepers, this.goalSlots, 6, 6, defStart + defenders);
		Logging.Write("LineupFragment", "num lines is " + lines);
		View topSpace = (ViewGroup) this.rootView.findViewById(R.id.lineup_spacer_top);
		View bottomSpace = (ViewGroup) this.rootView.findViewById(R.id.lineup_spacer_bottom);
		if (topSpace != null && bottomSpace != null) {
			// The pitch allows six rows, and every unused row adds half of 75 density-scaled
			// pixels above and below. For 3-4-3, strikers use 1 row, midfielders 2, defenders 1
			// and the goalkeeper 1, which is 5, so emptyLines is 1. At density 2.0 each spacer is
			// then (int) 75.0 = 75 pixels high. A 4-4-2 uses all six rows and both spacers are
			// hidden.
			int emptyLines = Math.max(0, 6 - lines);
			if (emptyLines == 0) {
				topSpace.setVisibility(8);
				bottomSpace.setVisibility(8);
			} else {
				topSpace.setVisibility(0);
				bottomSpace.setVisibility(0);
			}

			// half a line height for every missing line above and below the pitch
			int height = emptyLines * (int) (activity.getResources().getDisplayMetrics().density * 75.0F / 2.0F);
			ViewGroup.LayoutParams topParams = topSpace.getLayoutParams();
			topParams.height = height;
			topSpace.setLayoutParams(topParams);
			ViewGroup.LayoutParams bottomParams = bottomSpace.getLayoutParams();
			bottomParams.height = height;
			bottomSpace.setLayoutParams(bottomParams);
		}

		AccountInfo user = AppSession.currentUser;
		if (user != null) {
			// Only pro users get the bench rows; others have the bench layout hidden.
			if (user.proPlayer) {
				this.fillPositionRows(this.benched);
			} else {
				this.rootView.findViewById(R.id.bench_layout).setVisibility(8);
			}
		}

		LinearLayout promoLayout = (LinearLayout) this.rootView.findViewById(R.id.lineup_promo_wrapper);
		if (promoLayout != null) {
			// The promo banner is given a SaveClickListener, so its action saves the lineup like
			// the save button.
			if (AppSession.dialogFactory != null && AppSession.dialogFactory.isUsable()) {
				AppSession.dialogFactory.addBanner(activity, promoLayout, new LineupFragment.SaveClickListener(this));
			} else {
				promoLayout.setVisibility(8);
			}
		}

		if (this.liveSub) {
			ViewGroup squad = (LinearLayout) this.rootView.findViewById(R.id.lineup_live_squad);
			if (squad != null && AppSession.ownedPlayers != null) {
				squad.removeAllViews();
				int row = 0;

				for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
					// A header is added whenever the position differs from the previous player, so
					// the list reads as sections only if ownedPlayers is grouped by position.
					if (i == 0 || ((Player) AppSession.ownedPlayers.get(i)).position != ((Player) AppSession.ownedPlayers.get(i - 1)).position) {
						TextView positionHeader = TextViewFactory.createTextView(activity, 14.0F, 0, 1);
						((Player) AppSession.ownedPlayers.get(i)).setPositionText(positionHeader);
						positionHeader.setBackgroundResource(R.drawable.section_header_background);
						squad.addView(positionHeader);
					}

					View playerRow = (ViewGroup) ((Player) AppSession.ownedPlayers.get(i)).createStyledView(activity, false, true, false);
					// Rows alternate backgrounds, and live lineup players (flagA) get their own
					// even and odd backgrounds.
					if (((Player) AppSession.ownedPlayers.get(i)).flagA) {
						if (row % 2 == 0) {
							playerRow.findViewById(R.id.row_background).setBackgroundResource(R.drawable.winner_background);
						} else {
							playerRow.findViewById(R.id.row_background).setBackgroundResource(R.drawable.row_background_odd_lineup);
						}
					} else if (row % 2 == 0) {
						playerRow.findViewById(R.id.row_background).setBackgroundResource(R.drawable.row_background_even);
					} else {
						playerRow.findViewById(R.id.row_background).setBackgroundResource(R.drawable.row_background_odd);
					}

					++row;
					squad.addView(playerRow);
				}
			}
		}

	}

	/**
	 * Builds or refreshes the live view's side panel. The first call, with an empty panel, adds
	 * banners, the optional analytics link, the quick-sell switch, a RecyclerView with a
	 * LineupAdapter and, when next-season tradables are kept, the next-season controls. Later
	 * calls only sync the toggle and send button before the data refresh below.
	 */
	private void refreshSidePanel() {
		BaseAdActivity activity = (BaseAdActivity) this.getActivity();
		if (activity == null) {
			return;
		}
		if (this.viewType != R.string.live) {
			return;
		}
		boolean nextSeasonAvailable = false;
		AccountInfo user = AppSession.currentUser;
		if (user != null && user.getExtras().nextSeasonSetting.keepsTradables()) {
			nextSeasonAvailable = true;
		}

		// The panel is searched in the activity under the shared ad id first, and falls back to
		// this fragment's own adContainer.
		LinearLayout panel = (LinearLayout) activity.findViewById(BaseAdActivity.adSizeSmall);
		if (panel == null) {
			panel = (LinearLayout) this.rootView.findViewById(R.id.adContainer);
			if (panel == null) {
				return;
			}

			// The fallback view is given the shared id so later lookups through the activity find
			// it.
			panel.setId(BaseAdActivity.adSizeSmall);
		}

		// A panel with children was built on an earlier call, so only the next-season state is
		// synced.
		if (panel.getChildCount() == 0) {
			((BaseAdActivity) this.getActivity()).addDefaultBanner(panel);
			if (AppSession.isGermanHost()) {
				View analyticsView = View.inflate(activity, R.layout.lineup_analytics, null);
				analyticsView.findViewById(R.id.lineup_analytics_button)
					.setOnClickListener(
						new TrackedLinkStarter(activity, "https://www.com-analytics.de/my_team" + TrackedLinkStarter.getComAnalyticsQuery(), -1, false));
				panel.addView(analyticsView);
			}

			View switchView = View.inflate(activity, R.layout.lineup_quicksell, null);
			Switch selectionSwitch = (Switch) switchView.findViewById(R.id.lineup_quicksell_switch);
			// The switch reflects the static selectionMode, so it keeps the same state across
			// instances.
			selectionSwitch.setChecked(selectionMode);
			selectionSwitch.setOnCheckedChangeListener(this);
			panel.addView(switchView);
			RecyclerView recyclerView = new RecyclerView(this.getActivity());
			recyclerView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
			panel.addView(recyclerView);
			recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
			recyclerView.setHasFixedSize(false);
			recyclerView.setNestedScrollingEnabled(false);
			this.adapter = new LineupAdapter(this);
			recyclerView.setAdapter(this.adapter);
			if (nextSeasonAvailable) {
				TextView nextSeasonTitle = new TextView(activity);
				nextSeasonTitle.setText(R.string.next_season_title);
				nextSeasonTitle.setGravity(1);
				nextSeasonTitle.setTextSize(14.0F);
				nextSeasonTitle.setTextColor(ContextCompat.getColor(activity, R.color.standard_text));
				nextSeasonTitle.setBackgroundResource(R.drawable.section_header_background);
				panel.addView(nextSeasonTitle);
				View nextSeasonView = View.inflate(activity, R.layout.next_season_select, null);
				panel.addView(nextSeasonView);
				((ToggleButton) nextSeasonView.findViewById(R.id.next_season_toggle)).setChecked(this.nextSeason);
				((ToggleButton) nextSeasonView.findViewById(R.id.next_season_toggle)).setOnCheckedChangeListener(this);
				nextSeasonView.findViewById(R.id.next_season_send).setOnClickListener(this);
				nextSeasonView.findViewById(R.id.next_season_send).setEnabled(this.nextSeason);
			}

			((BaseAdActivity) this.getActivity()).addSecondaryBanner(panel);
		} else if (nextSeasonAvailable) {
			((ToggleButton) panel.findViewById(R.id.next_season_toggle)).setChecked(this.nextSeason);
			panel.findViewById(R.id.next_season_send).setEnabled(this.nextSeason);
		}

		// Looked up through the activity and used without a null check, so this method expects the
		// quick-sell panel to be in the activity layout.
		View selectionPanel = activity.findViewById(R.id.lineup_quicksell_panel);
		if (selectionMode) {
			selectionPanel.findViewById(R.id.card_action_offer).setOnClickListener(this);
			selectionPanel.findViewById(R.id.lineup_button_reset_offers).setOnClickListener(this);
			selectionPanel.findViewById(R.id.lineup_button_all_on_market).setOnClickListener(this);
			selectionPanel.findViewById(R.id.lineup_button_played_on_market).setOnClickListener(this);
			// A pending message replaces the hint once and is then cleared, so the next refresh
			// shows the default hint again.
			if (this.pendingText.length() > 0) {
				((TextView) selectionPanel.findViewById(R.id.lineup_quicksell_hint)).setText(this.pendingText);
				this.pendingText = "";
			} else {
				((TextView) selectionPanel.findViewById(R.id.lineup_quicksell_hint)).setText(R.string.quicksell_hint);
			}
		}

		int visibility;
		if (selectionMode) {
			visibility = 0;
		} else {
			visibility = 8;
		}

		selectionPanel.findViewById(R.id.card_action_offer).setVisibility(visibility);
		selectionPanel.findViewById(R.id.lineup_button_reset_offers).setVisibility(visibility);
		selectionPanel.findViewById(R.id.lineup_button_all_on_market).setVisibility(visibility);
		selectionPanel.findViewById(R.id.lineup_button_played_on_market).setVisibility(visibility);
		selectionPanel.findViewById(R.id.lineup_quicksell_hint).setVisibility(visibility);
		if (AppSession.ownedPlayers != null) {
			// selectedIds is rebuilt from isInjured on every refresh, so unsaved checkbox
			// picks are replaced by the stored state.
			this.selectedIds.clear();

			for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
				if (((Player) AppSession.ownedPlayers.get(i)).isInjured) {
					this.selectedIds.add(Integer.valueOf(((Player) AppSession.ownedPlayers.get(i)).playerId));
				}
			}

			// Live mode lists only flagG players, and regular mode only players without
			// flagH.
			OfferList offers = new OfferList(AppSession.ownedPlayers);
			if (this.liveSub) {
				offers.filter(new OfferFilter() {
					@Override
					public boolean accept(Player player) {
						return player.flagG;
					}
				});
			} else {
				offers.filter(new OfferFilter() {
					@Override
					public boolean accept(Player player) {
						return !player.flagH;
					}
				});
			}

			((LineupAdapter) this.adapter).setData(offers, this.nextSeason, selectionMode);
			this.updateSelectedCount();
		}

	}

	/**
	 * Reports whether the lineup or bench differs from the snapshot. Each line goes through
	 * positionChanged, and then the bench player of each position is compared by id. A missing
	 * snapshot or session list counts as changed, which lets SaveClickListener go on to save.
	 */
	private boolean playersChanged() {
		if (originalPlayers == null) {
			return true;
		} else if (originalFormation == null) {
			return true;
		} else if (AppSession.ownedPlayers == null) {
			return true;
		} else if (this.positionChanged(Player.resolvePosition(Player.Position.str), this.strikerSlots)) {
			return true;
		} else if (this.positionChanged(Player.resolvePosition(Player.Position.mid), this.midSlots)) {
			return true;
		} else if (this.positionChanged(Player.resolvePosition(Player.Position.def), this.defSlots)) {
			return true;
		} else if (this.positionChanged(Player.resolvePosition(Player.Position.goal), this.goalSlots)) {
			return true;
		} else {
			// bench player per position: index 0 goal, 1 def, 2 mid, 3 str
			ArrayList originalBench = new ArrayList();
			ArrayList currentBench = new ArrayList();
			originalBench.add(null);
			originalBench.add(null);
			originalBench.add(null);
			originalBench.add(null);
			currentBench.add(null);
			currentBench.add(null);
			currentBench.add(null);
			currentBench.add(null);

			// If several bench players share a position, the last one in list order is kept for
			// the comparison; the same holds for the current bench below.
			for (int i = 0; i < originalPlayers.size(); ++i) {
				if (this.liveSub && ((Player) originalPlayers.get(i)).flagB || !this.liveSub && ((Player) originalPlayers.get(i)).isSold && !((Player) originalPlayers
					.get(i)).flagH) {
					if (((Player) originalPlayers.get(i)).position == Player.resolvePosition(Player.Position.str)) {
						originalBench.set(3, (Player) originalPlayers.get(i));
					}

					if (((Player) originalPlayers.get(i)).position == Player.resolvePosition(Player.Position.mid)) {
						originalBench.set(2, (Player) originalPlayers.get(i));
					}

					if (((Player) originalPlayers.get(i)).position == Player.resolvePosition(Player.Position.def)) {
						originalBench.set(1, (Player) originalPlayers.get(i));
					}

					if (((Player) originalPlayers.get(i)).position == Player.resolvePosition(Player.Position.goal)) {
						originalBench.set(0, (Player) originalPlayers.get(i));
					}
				}
			}

			for (int i = 0; i < this.benched.size(); ++i) {
				if (this.liveSub && ((Player) this.benched.get(i)).flagB || !this.liveSub && ((Player) this.benched.get(i)).isSold && !((Player) this.benched
					.get(i)).flagH) {
					if (((Player) this.benched.get(i)).position == Player.resolvePosition(Player.Position.str)) {
						currentBench.set(3, (Player) this.benched.get(i));
					}

					if (((Player) this.benched.get(i)).position == Player.resolvePosition(Player.Position.mid)) {
						currentBench.set(2, (Player) this.benched.get(i));
					}

					if (((Player) this.benched.get(i)).position == Player.resolvePosition(Player.Position.def)) {
						currentBench.set(1, (Player) this.benched.get(i));
					}

					if (((Player) this.benched.get(i)).position == Player.resolvePosition(Player.Position.goal)) {
						currentBench.set(0, (Player) this.benched.get(i));
					}
				}
			}

			// An empty original slot matches an empty current slot or a placeholder with id 0. A
			// filled original slot must match the current player id exactly.
			for (int i = 0; i < originalBench.size(); ++i) {
				if (originalBench.get(i) == null) {
					if (currentBench.get(i) != null && ((Player) currentBench.get(i)).playerId != 0) {
						return true;
					}
				} else if (currentBench.get(i) == null || ((Player) originalBench.get(i)).playerId != ((Player) currentBench.get(i)).playerId) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Compares one line's current slots with the snapshot's lineup players of the same position.
	 * Placeholders (id 0) are left out, and the snapshot side matches the exact position only,
	 * without the second-position rule used by distributePlayers. A different count means a
	 * change; otherwise both lists are walked pairwise, and any difference in number or player id
	 * is a change.
	 */
	private boolean positionChanged(Player.Position position, ArrayList slots) {
		if (originalPlayers == null) {
			return true;
		} else if (slots == null) {
			return true;
		} else {
			ArrayList current = new ArrayList();
			ArrayList original = new ArrayList();

			for (int i = 0; i < slots.size(); ++i) {
				if (((Player) slots.get(i)).playerId != 0) {
					current.add((Player) slots.get(i));
				}
			}

			for (int i = 0; i < originalPlayers.size(); ++i) {
				boolean inLineup;
				if (this.liveSub) {
					inLineup = ((Player) originalPlayers.get(i)).flagA;
				} else {
					inLineup = ((Player) originalPlayers.get(i)).isCaptain && !((Player) originalPlayers.get(i)).flagH;
				}

				if (((Player) originalPlayers.get(i)).position == position && inLineup) {
					original.add((Player) originalPlayers.get(i));
				}
			}

			if (current.size() != original.size()) {
				return true;
			} else {
				// Only the snapshot side is sorted; the current side keeps slot order from
				// assignSlots.
				Collections.sort(original, new Player.PlayerComparator(this.liveSub));

				for (int i = 0; i < original.size(); ++i) {
					int originalNumber;
					if (this.liveSub) {
						originalNumber = ((Player) original.get(i)).sortKeyFirst;
					} else {
						originalNumber = ((Player) original.get(i)).sortOrder;
					}

					int currentNumber;
					if (this.liveSub) {
						currentNumber = ((Player) current.get(i)).sortKeyFirst;
					} else {
						currentNumber = ((Player) current.get(i)).sortOrder;
					}

					if (originalNumber != currentNumber) {
						return true;
					}

					if (((Player) original.get(i)).playerId != ((Player) current.get(i)).playerId) {
						return true;
					}
				}

				return false;
			}
		}
	}

	/**
	 * The pitch layout also inflates the live and pro header bars, which bindLineup inserts later.
	 * The status line starts hidden until updateButtons or updateStatusViews shows it.
	 */
	private View createPitchView(LayoutInflater inflater, ViewGroup container) {
		this.rootView = inflater.inflate(R.layout.lineup_pitch_view, container, false);
		this.liveView = inflater.inflate(R.layout.lineup_live_bar, container, false);
		this.proView = inflater.inflate(R.layout.lineup_pro_bar, container, false);
		this.rootView.findViewById(R.id.lineup_status_text).setVisibility(8);
		return this.rootView;
	}

	private View createLineupView(LayoutInflater inflater, ViewGroup container) {
		this.rootView = inflater.inflate(R.layout.fragment_scroll_container, container, false);
		// The container takes the shared ad id so refreshSidePanel can find it through the
		// activity.
		this.rootView.findViewById(R.id.adContainer).setId(BaseAdActivity.adSizeSmall);
		return this.rootView;
	}

	/**
	 * Clears and refills the four line lists and the bench from allPlayers in list order, using
	 * the active mode's flags and counts. A lineup player whose line is already full is returned
	 * as surplus and gets no slot. The lines are then trimmed and padded by assignSlots.
	 * bindLineup, revertChanges and onActivityResult depend on this refill.
	 */
	private ArrayList distributePlayers() {
		ArrayList surplus = new ArrayList();
		this.strikerSlots.clear();
		this.midSlots.clear();
		this.defSlots.clear();
		this.goalSlots.clear();
		this.benched.clear();
		int strikers = AppSession.retryCount;
		int midfielders = AppSession.errorCount;
		int defenders = AppSession.pendingCount;
		int goalkeepers = AppSession.totalCount;
		if (this.liveSub) {
			strikers = AppSession.sortMode;
			midfielders = AppSession.lastIndex;
			defenders = AppSession.selectedIndex;
			goalkeepers = AppSession.filterMode;
		}

		for (int i = 0; i < allPlayers.size(); ++i) {
			Player player = (Player) allPlayers.get(i);
			if (player.isCaptain && !this.liveSub && !player.flagH || player.flagA && this.liveSub) {
				Player.Position position = player.position;
				// A player with showStatus counts in his second position, which is how a joker
				// player lands in a different line.
				if (player.showStatus) {
					position = player.secondPosition;
				}

				// Each line accepts three position codes, so the grouping also works for the other
				// view modes' positions.
				if (position == Player.Position.str || position == Player.Position.dri || position == Player.Position.nor) {
					if (this.strikerSlots.size() < strikers) {
						this.strikerSlots.add(player);
					} else {
						surplus.add(player);
					}
				}

				if (position == Player.Position.mid || position == Player.Position.eng || position == Player.Position.bia) {
					if (this.midSlots.size() < midfielders) {
						this.midSlots.add(player);
					} else {
						surplus.add(player);
					}
				}

				if (position == Player.Position.def || position == Player.Position.team || position == Player.Position.alp) {
					if (this.defSlots.size() < defenders) {
						this.defSlots.add(player);
					} else {
						surplus.add(player);
					}
				}

				if (position == Player.Position.goal || position == Player.Position.lead || position == Player.Position.ski) {
					if (this.goalSlots.size() < goalkeepers) {
						this.goalSlots.add(player);
					} else {
						surplus.add(player);
					}
				}
			}

			// Bench membership is independent of the lineup. Players with isSold and without flagH form
			// the regular bench, and flagB players form the live one.
			if (player.isSold && !this.liveSub && !player.flagH || player.flagB && this.liveSub) {
				this.benched.add(player);
			}
		}

		Player.PlayerComparator comparator = new Player.PlayerComparator(this.liveSub);
		// Lines are numbered the same way as in bindLineup: strikers from 1, then midfielders,
		// defenders and goalkeepers in turn.
		this.assignSlots(this.strikerSlots, 1, strikers, comparator);
		int midStart = strikers + 1;
		this.assignSlots(this.midSlots, midStart, midfielders, comparator);
		int defStart = midStart + midfielders;
		this.assignSlots(this.defSlots, defStart, defenders, comparator);
		this.assignSlots(this.goalSlots, defStart + defenders, goalkeepers, comparator);
		return surplus;
	}

	private void updateBoostCount(Player removed, Player added, int line) {
		if (AppSession.viewMode != 0) {
			return;
		}
		Player.Position linePosition = Player.Position.inv;
		if (line == 0) {
			linePosition = Player.Position.str;
		} else if (line == 2) {
			linePosition = Player.Position.def;
		} else if (line == 1) {
			linePosition = Player.Position.mid;
		} else if (line == 3) {
			linePosition = Player.Position.goal;
		}

		// a player set on his second position uses up a joker
		int change;
		if (added != null && added.position != linePosition && added.secondPosition == linePosition) {
			// A locked player, or one already marked with showStatus, does not add another joker.
			if (!added.isLocked && !added.showStatus) {
				++this.jokerCount;
				change = 1;
			} else {
				change = 0;
			}

			added.showStatus = true;
		} else {
			change = 0;
		}

		if (removed != null && removed.position != linePosition && removed.secondPosition == linePosition) {
			// Only an unlocked player who was counted gives a joker back; showStatus is cleared
			// either way.
			if (!removed.isLocked && removed.showStatus) {
				--this.jokerCount;
				--change;
			}

			removed.showStatus = false;
		}

		if (change != 0) {
			this.updateButtons();
		}

	}

	/**
	 * Unlike assignSlots this keeps every player and adds no placeholders; it numbers the sorted
	 * players consecutively from firstNumber, so more players than count get numbers beyond the
	 * line.
	 */
	void assignIndices(ArrayList players, int firstNumber, int count, Comparator comparator) {
		Collections.sort(players, comparator);

		for (int i = 0; i < players.size(); ++i) {
			int number = firstNumber + i;
			if (this.liveSub) {
				((Player) players.get(i)).sortKeyFirst = number;
			} else {
				((Player) players.get(i)).sortOrder = number;
			}
		}

	}

	/**
	 * Each view type refreshes in its own way: the live type only redraws the adapter, and the
	 * lineup type rebuilds the pitch.
	 */
	public void reloadView() {
		if (this.viewType == R.string.live && this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}

		if (this.viewType == R.string.lineup) {
			this.bindLineup();
		}

	}

	/**
	 * Called when session data is ready. The live type rebuilds its panel and, during a transfer
	 * window, offers the joker players dialog once per process; the lineup type rebuilds the
	 * pitch.
	 */
	@Override
	public void onContentReady() {
		if (this.viewType == R.string.live) {
			this.refreshSidePanel();
			if (!jokerDialogShown && AppSession.isTransferWindow()) {
				jokerDialogShown = true;
				Context context = this.getActivity();
				if (context != null) {
					DontShowAgainDialog.showDialog(this.getActivity(), "dialogJokerPlayers", context.getString(R.string.joker_players_title), context.getString(R.string.joker_players_text));
				}
			}
		}

		if (this.viewType == R.string.lineup) {
			this.bindLineup();
		}

	}

	/**
	 * Switches this instance to the pitch type. onCreateView reads "viewtype" from the arguments
	 * when they exist, and that value replaces the one set here.
	 */
	public void setLiveMode(boolean liveSub) {
		this.liveSub = liveSub;
		this.viewType = R.string.lineup;
	}

	/**
	 * Sends the banner view request only for the pitch type, for a user with hasCached, and only
	 * after vendor consent is confirmed. bannerTracked limits it to one request per instance.
	 */
	@Override
	public void onRetry() {
		if (AppSession.currentUser != null && AppSession.currentUser.hasCached && this.viewType == R.string.lineup) {
			if (!ConsentManager.hasVendorConsent(this.getActivity(), this.getResources().getInteger(R.integer.adform_vendor_id))) {
				Logging.Write("LineupFragment", "gdpr: do not track banner view");
				return;
			}
			String trackingUrl = "https://track.adform.net/adfserve/?bn=" + Integer.toString(this.getResources().getInteger(R.integer.mybet_target_id)) + ";1x1inv=1;srctype=3;ord=";
			if (this.bannerTracked) {
				(new UrlFetchTask(trackingUrl, true)).execute();
				this.bannerTracked = false;
			}
		}

	}

	/**
	 * The offer button shows how many owned players currently carry a transferInfo.
	 */
	public void updateSelectedCount() {
		BaseAdActivity activity = (BaseAdActivity) this.getActivity();
		if (activity == null) {
			return;
		}
		View panel = activity.findViewById(R.id.lineup_quicksell_panel);
		if (panel != null) {
			TextView countButton = (Button) panel.findViewById(R.id.card_action_offer);
			if (countButton != null && AppSession.ownedPlayers != null) {
				int count = 0;

				for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
					if (((Player) AppSession.ownedPlayers.get(i)).transferInfo != null) {
						++count;
					}
				}

				countButton.setText(String.format(this.getResources().getString(R.string.submit_offers_count), Integer.valueOf(count)));
			}
		}
	}

	/**
	 * Restores the squad and both formations from the snapshot, resets joker use, then
	 * redistributes and redraws both the pitch and the side panel. When no snapshot exists only
	 * the reset and redraw take place.
	 */
	public void revertChanges() {
		if (originalPlayers != null && AppSession.ownedPlayers != null && originalFormation != null) {
			AppSession.ownedPlayers.clear();
			Logging.Write("LineupFragment", "reverting");

			for (int i = 0; i < originalPlayers.size(); ++i) {
				// New Player objects are built from the snapshot entries, so the snapshot stays
				// usable for a second revert.
				AppSession.ownedPlayers.add(new Player((Player) originalPlayers.get(i)));
			}

			AppSession.retryCount = originalFormation.strikers;
			AppSession.errorCount = originalFormation.midfielders;
			AppSession.pendingCount = originalFormation.defenders;
			AppSession.totalCount = originalFormation.goalkeepers;
			AppSession.sortMode = originalFormation.liveStrikers;
			AppSession.lastIndex = originalFormation.liveMidfielders;
			AppSession.selectedIndex = originalFormation.liveDefenders;
			AppSession.filterMode = originalFormation.liveGoalkeepers;
		}

		if (this.jokerCount > 0) {
			this.jokerCount = 0;
			this.updateButtons();
		}

		this.distributePlayers();
		lineLayouts.clear();
		this.bindLineup();
		this.refreshSidePanel();
		if (this.dataSource instanceof MatchTab) {
			((MatchTab) this.dataSource).refreshFragments();
		}

	}

	/**
	 * Starts a save without the click checks, and stops early when a needed product is not owned
	 * or the live lineup is off its match day. With no activity attached, the save is postponed
	 * until onAttach.
	 */
	public void submitLineup() {
		if (this.proLineup && this.formationChanged() || this.jokerCount > 0) {
			if (this.billing != null && !this.billing.hasPurchase("comunio_pro_lineup_once")) {
				return;
			}
		}

		if (this.liveSub && !AppSession.isMatchDay()) {
			return;
		}
		if (this.liveSub && !AppSession.hasFullAccess()) {
			if (this.billing != null && !this.billing.hasPurchase("comunio_pro_lineup_once")) {
				return;
			}
		}
		if (this.getActivity() == null) {
			this.pendingReload = true;
			return;
		}
		(new SaveLineupTask((BaseAdActivity) this.getActivity(), this, this.goalSlots, this.defSlots, this.midSlots, this.strikerSlots, this.liveSub,
			this.needsPayment())).execute();
	}

	/**
	 * Billing may call back off the main thread, so the status views are updated through
	 * runOnUiThread, and only while the activity is alive.
	 */
	@Override
	public void onPurchasesRestored(boolean success, String message) {
		final Activity activity = this.getActivity();
		if (activity == null) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		final LineupFragment fragment = this;

		activity.runOnUiThread(() -> fragment.updateStatusViews(activity));
	}

	/**
	 * Refreshes the status line and save button text. When jokers, match-day limits or a pro
	 * formation can require payment, it fetches the billing manager on first need, registers this
	 * fragment, and asks the application to refresh the product data. The price then arrives
	 * through the billing callbacks.
	 */
	void updateButtons() {
		Activity activity;
		if (this.liveSub) {
			if (this.jokerCount > 0 || AppSession.isMatchDay() && !AppSession.hasFullAccess()) {
				activity = this.getActivity();
				if (this.billing == null && activity != null) {
					ComdroidApplication application = (ComdroidApplication) activity.getApplication();
					this.billing = application.getDemandManager();
					this.billing.addListener(this);
					application.refreshDemand();
				}

				if (activity != null) {
					if (this.ownsLineupOnce || !this.needsPayment()) {
						((TextView) activity.findViewById(R.id.lineup_status_text)).setVisibility(8);
					} else {
						activity.findViewById(R.id.lineup_status_text).setVisibility(0);
						((TextView) activity.findViewById(R.id.lineup_status_text)).setText(this.getStatusText());
					}

					((Button) activity.findViewById(R.id.lineup_button_save)).setText(this.getButtonText());
				}
			} else {
				activity = this.getActivity();
				if (activity != null) {
					activity.findViewById(R.id.lineup_status_text).setVisibility(8);
					((Button) activity.findViewById(R.id.lineup_button_save)).setText(this.getButtonText());
				}
			}

			// In live mode a negative team id or coin balance on a match day shows the status line
			// for unverified users, after the branches above have set it.
			if (AppSession.isMatchDay() && (AppSession.getTeamId() < 0 || AppSession.getCoinBalance() < 0)) {
				activity = this.getActivity();
				if (activity != null && !AppSession.isVerified()) {
					activity.findViewById(R.id.lineup_status_text).setVisibility(0);
					((TextView) activity.findViewById(R.id.lineup_status_text)).setText(this.getStatusText());
				}
			}
		} else if (this.jokerCount <= 0 && (!this.proLineup || AppSession.isSubscribed())) {
			activity = this.getActivity();
			if (activity != null) {
				activity.findViewById(R.id.lineup_status_text).setVisibility(8);
				((Button) activity.findViewById(R.id.lineup_button_save)).setText(this.getButtonText());
			}
		} else {
			activity = this.getActivity();
			if (this.billing == null && activity != null) {
				ComdroidApplication application = (ComdroidApplication) activity.getApplication();
				this.billing = application.getDemandManager();
				this.billing.addListener(this);
				application.refreshDemand();
			}

			if (activity != null) {
				// The status stays hidden when the product is owned, or when there are no jokers
				// and no changed pro formation.
				if (this.ownsLineupOnce || this.jokerCount == 0 && (!this.proLineup || !this.formationChanged())) {
					((TextView) activity.findViewById(R.id.lineup_status_text)).setVisibility(8);
				} else {
					activity.findViewById(R.id.lineup_status_text).setVisibility(0);
					((TextView) activity.findViewById(R.id.lineup_status_text)).setText(this.getStatusText());
				}

				((Button) activity.findViewById(R.id.lineup_button_save)).setText(this.getButtonText());
			}
		}

	}

	/**
	 * Acts on success or response code 7 and hands the product id to onProductUpdated on the UI
	 * thread, where a save may start.
	 */
	@Override
	public void onPurchaseUpdated(boolean success, String productId, int responseCode) {
		if (success || responseCode == 7) {
			Logging.Write("LineupFragment", "pmanager: " + productId);
			final BaseAdActivity activity = (BaseAdActivity) this.getActivity();
			if (activity == null) {
				return;
			}
			final LineupFragment fragment = this;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					fragment.onProductUpdated(productId, activity, fragment);
				}
			});
		}

	}

	@Override
	public void onBillingConnected(boolean success, String message) {
	}

	/**
	 * Handles results from the pick screens; -1 is Activity.RESULT_OK. Request codes 0–3 come from
	 * PlayerSlotListener and are line codes, 4 is the formation choice and 5 reloads content.
	 * Result code 1234 reloads the whole activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == -1) {
			BaseAdActivity activity = (BaseAdActivity) this.getActivity();
			if (activity == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			if (requestCode != 0 && requestCode != 1 && requestCode != 2 && requestCode != 3) {
				if (requestCode != 4) {
					if (requestCode != 5) {
						super.onActivityResult(requestCode, resultCode, data);
					} else {
						this.onContentReady();
					}
				} else {
					this.applyLineupChoice(data.getStringExtra("choice"));
				}
			} else {
				int id = data.getIntExtra("id", 0);
				int oldId = data.getIntExtra("oldid", 0);
				int slotIndex = data.getIntExtra("bid", 0);
				int lineIndex = data.getIntExtra("lid", 0);
				int posNr = data.getIntExtra("posNr", 0);
				// A non-negative line index means a pitch slot; -1 marks a bench row built by
				// fillPositionRows.
				if (lineIndex >= 0) {
					if (lineIndex >= lineLayouts.size()) {
						Logging.Write("LineupFragment", "click error, lineup does not exist.");
						return;
					}

					View slotView = ((LinearLayout) lineLayouts.get(lineIndex)).findViewById(slotIndex);
					Logging.Write("LineupFragment", "numbers: " + id + " " + oldId + " " + slotIndex + " " + lineIndex);
					if (slotView != null) {
						if (this.dataSource != null) {
							this.dataSource.setSelectedTab(R.bool.dialog_lineup_changed);
						}

						Logging.Write("LineupFragment", "CHANGED");
						// Swap: the new player takes the old player's number and lineup flag, and
						// the old player is unflagged with number -1. The slot view and its
						// listener are updated in place, without a full redraw.
						if (oldId != 0 && oldId != id) {
							Player oldPlayer = AppSession.findPlayerById(oldId);
							Player newPlayer = AppSession.findPlayerById(id);
							if (oldPlayer != null && newPlayer != null) {
								if (this.liveSub) {
									oldPlayer.flagA = false;
									newPlayer.sortKeyFirst = oldPlayer.sortKeyFirst;
									newPlayer.flagA = true;
									oldPlayer.sortKeyFirst = -1;
								} else {
									oldPlayer.isCaptain = false;
									newPlayer.sortOrder = oldPlayer.sortOrder;
									newPlayer.isCaptain = true;
									oldPlayer.sortOrder = -1;
								}

								newPlayer.bindPointsCell(activity, slotView, this.liveSub, false);
								((PlayerSlotListener) slotView.getTag()).setPlayerId(id);
								this.updateBoostCount(oldPlayer, newPlayer, requestCode);
							}
						} else if (oldId != 0) {
							Player oldPlayer = AppSession.findPlayerById(oldId);
							if (oldPlayer != null) {
								if (this.liveSub) {
									oldPlayer.flagA = false;
									oldPlayer.sortKeyFirst = -1;
								} else {
									oldPlayer.isCaptain = false;
									oldPlayer.sortOrder = -1;
								}

								Player.resetCardViews(activity, slotView);
								((PlayerSlotListener) slotView.getTag()).setPlayerId(0);
								this.updateBoostCount(oldPlayer, null, requestCode);
							}
						} else if (oldId != id) {
							Player newPlayer = AppSession.findPlayerById(id);
							if (newPlayer != null) {
								if (this.liveSub) {
									newPlayer.flagA = true;
									newPlayer.sortKeyFirst = posNr;
								} else {
									newPlayer.isCaptain = true;
									newPlayer.sortOrder = posNr;
								}

								newPlayer.bindPointsCell(activity, slotView, this.liveSub, false);
								((PlayerSlotListener) slotView.getTag()).setPlayerId(id);
								this.updateBoostCount(null, newPlayer, requestCode);
							}
						}

						// The pitch fragment's slot lists are rebuilt from the changed flags, and
						// the list fragment is refreshed so both stay in step.
						if (this.dataSource != null) {
							LineupFragment pitchFragment = (LineupFragment) this.dataSource.getFragment(R.string.lineup);
							LineupFragment listFragment = (LineupFragment) this.dataSource.getFragment(R.string.live);
							if (pitchFragment != null) {
								pitchFragment.distributePlayers();
							}

							if (listFragment != null) {
								listFragment.refreshSidePanel();
							}
						}
					}
				} else {
					LineupFragment listFragment;
					if (this.dataSource != null) {
						listFragment = (LineupFragment) this.dataSource.getFragment(R.string.live);
					} else {
						listFragment = null;
					}

					Logging.Write("LineupFragment", "numbers: " + id + " " + oldId + " " + slotIndex + " " + lineIndex);
					View benchRows = activity.findViewById(R.id.bench_layout);
					// Bench views have ids 100 plus the row, as set in fillPositionRows.
					slotIndex += 100;
					View benchView = benchRows.findViewById(slotIndex);
					// Picking the same player again on the bench takes him off it and shows an
					// empty card.
					if (id == oldId) {
						if (oldId != 0) {
							Player oldPlayer = AppSession.findPlayerById(oldId);
							if (oldPlayer != null) {
								if (this.liveSub) {
									oldPlayer.flagB = false;
								} else {
									oldPlayer.isSold = false;
								}

								Player.resetCardViews(activity, benchView);
								((PlayerSlotListener) benchView.getTag()).setPlayerId(0);
							}

							if (this.dataSource != null) {
								this.dataSource.setSelectedTab(R.bool.dialog_lineup_changed);
							}

							if (listFragment != null) {
								listFragment.refreshSidePanel();
							}
						}
					} else {
						if (oldId != 0) {
							Player oldPlayer = AppSession.findPlayerById(oldId);
							if (oldPlayer != null) {
								if (this.liveSub) {
									oldPlayer.flagB = false;
								} else {
									oldPlayer.isSold = false;
								}
							}
						}

						Player newPlayer = AppSession.findPlayerById(id);
						if (newPlayer != null) {
							if (this.liveSub) {
								newPlayer.flagB = true;
							} else {
								newPlayer.isSold = true;
							}

							newPlayer.bindPointsCell(activity, benchView, this.liveSub, false);
							((PlayerSlotListener) benchView.getTag()).setPlayerId(id);
						}

						if (this.dataSource != null) {
							this.dataSource.setSelectedTab(R.bool.dialog_lineup_changed);
						}

						if (listFragment != null) {
							listFragment.refreshSidePanel();
						}
					}
				}
			}
		} else if (resultCode == 1234) {
			BaseAdActivity activity = (BaseAdActivity) this.getActivity();
			super.onActivityResult(requestCode, resultCode, data);
			if (activity != null) {
				activity.reloadContent();
			}
		}

	}

	/**
	 * The next-season toggle and the quick-sell switch each redraw the panel. Any other button is
	 * a keep checkbox tagged with its Player, and it updates selectedIds.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (button.getId() == R.id.next_season_toggle) {
			this.nextSeason = checked;
			this.refreshSidePanel();
			return;
		}
		if (button.getId() == R.id.lineup_quicksell_switch && checked != selectionMode) {
			selectionMode = checked;
			this.refreshSidePanel();
		}

		// The switch and toggle carry no Player tag, so they return here.
		Player player = (Player) button.getTag();
		if (player == null) {
			return;
		}

		// Unchecking removes the first entry with the player's id and stops.
		for (int i = 0; i < this.selectedIds.size(); ++i) {
			if (!checked && player.playerId == ((Integer) this.selectedIds.get(i)).intValue()) {
				this.selectedIds.remove(i);
				return;
			}
		}

		// at most five players can be kept
		if (checked) {
			// A sixth tick is refused by unchecking the box again; a player already in the list is
			// not added twice.
			if (this.selectedIds.size() >= 5) {
				button.setChecked(false);
			} else if (!this.selectedIds.contains(player.playerId)) {
				this.selectedIds.add(Integer.valueOf(player.playerId));
			}
		}
	}

	/**
	 * Routes the panel buttons. Next-season send marks isInjured from selectedIds and starts
	 * NextSeasonTask. The info button shows the help text for the current mode. The offer button
	 * loads trades. The reset and market buttons rewrite transferInfo on every owned player and
	 * redraw the panel.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.next_season_send) {
			Logging.Write("LineupFragment", "next season players:");

			// isInjured is cleared on every player first, so only the currently ticked ids end up
			// set.
			for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
				((Player) AppSession.ownedPlayers.get(i)).isInjured = false;

				for (int j = 0; j < this.selectedIds.size(); ++j) {
					if (((Player) AppSession.ownedPlayers.get(i)).playerId == ((Integer) this.selectedIds.get(j)).intValue()) {
						Logging.Write("LineupFragment", ((Player) AppSession.ownedPlayers.get(i)).displayName);
						((Player) AppSession.ownedPlayers.get(i)).isInjured = true;
					}
				}
			}

			new NextSeasonTask((BaseAdActivity) this.getActivity(), this, this.selectedIds).execute();
		} else if (view.getId() == R.id.lineup_button_live_info) {
			BaseAdActivity activity = (BaseAdActivity) this.getActivity();
			if (activity != null) {
				if (this.liveSub) {
					ComunioDialogFragment.createTextDialog(activity, activity.getResources().getString(R.string.lineup_info_title), activity.getResources().getString(R.string.lineup_info_live), false)
						.show();
				} else {
					ComunioDialogFragment.createTextDialog(activity, activity.getResources().getString(R.string.lineup_info_title), activity.getResources().getString(R.string.lineup_info_regular), false)
						.show();
				}
			}
		} else {
			if (view.getId() == R.id.card_action_offer) {
				BaseAdActivity activity = (BaseAdActivity) this.getActivity();
				if (activity != null) {
					(new StepperClickListener.LoadTradeTask(activity, this, AppSession.ownedPlayers)).execute();
				}

				return;
			}

			if (AppSession.ownedPlayers == null) {
				return;
			}

			if (view.getId() == R.id.lineup_button_reset_offers) {
				for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
					((Player) AppSession.ownedPlayers.get(i)).transferInfo = null;
				}
			}

			// Clears every offer, then gives each player who has not played, is not leader and
			// has no flagH a type 0 offer priced at his goals value.
			if (view.getId() == R.id.lineup_button_all_on_market) {
				for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
					((Player) AppSession.ownedPlayers.get(i)).transferInfo = null;
					if (!((Player) AppSession.ownedPlayers.get(i)).hasPlayed && !((Player) AppSession.ownedPlayers.get(i)).isLeader && !((Player) AppSession.ownedPlayers
						.get(i)).flagH) {
						((Player) AppSession.ownedPlayers.get(i)).transferInfo = new OfferRequest();
						((Player) AppSession.ownedPlayers.get(i)).transferInfo.tradeType = 0;
						((Player) AppSession.ownedPlayers.get(i)).transferInfo.price = ((Player) AppSession.ownedPlayers.get(i)).goals;
					}
				}
			}

			// Clears every offer, then gives each player who has played, is not leader and has no
			// flagH a type 1 offer with no price set.
			if (view.getId() == R.id.lineup_button_played_on_market) {
				for (int i = 0; i < AppSession.ownedPlayers.size(); ++i) {
					((Player) AppSession.ownedPlayers.get(i)).transferInfo = null;
					if (((Player) AppSession.ownedPlayers.get(i)).hasPlayed && !((Player) AppSession.ownedPlayers.get(i)).isLeader && !((Player) AppSession.ownedPlayers
						.get(i)).flagH) {
						((Player) AppSession.ownedPlayers.get(i)).transferInfo = new OfferRequest();
						((Player) AppSession.ownedPlayers.get(i)).transferInfo.tradeType = 1;
					}
				}
			}

			this.refreshSidePanel();
		}

	}

	/**
	 * Runs a save postponed by submitLineup once a BaseAdActivity is attached; the flag is cleared
	 * either way.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (this.pendingReload && context instanceof BaseAdActivity) {
			(new SaveLineupTask((BaseAdActivity) context, this, this.goalSlots, this.defSlots, this.midSlots, this.strikerSlots, this.liveSub, this.needsPayment())).execute();
		}

		this.pendingReload = false;
	}

	/**
	 * The arguments from newInstance decide the layout: the scroll container for the live type,
	 * and the pitch for every other type.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.getArguments() != null) {
			this.viewType = this.getArguments().getInt("viewtype");
		}

		return this.viewType == R.string.live ? this.createLineupView(inflater, container) : this.createPitchView(inflater, container);
	}

	/**
	 * Unregisters from billing so callbacks stop reaching a detached fragment, and clears the
	 * manager so updateButtons fetches it again after a new attach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (this.billing != null) {
			this.billing.removeListener(this);
			this.billing = null;
		}

	}


	/**
	 * The regular and live formation counts captured by saveSnapshot, in striker, midfielder,
	 * defender and goalkeeper order.
	 */
	private static class LineupSnapshot {
		int strikers;
		int midfielders;
		int defenders;
		int goalkeepers;
		int liveStrikers;
		int liveMidfielders;
		int liveDefenders;
		int liveGoalkeepers;
	}

	/**
	 * Opens the formation list with request code 4, which onActivityResult passes to
	 * applyLineupChoice. It holds the fragment weakly and does nothing once the fragment is gone.
	 * viewMode 2 asks for list 1, every other mode for list 0.
	 */
	private static class ChooseFormationListener implements View.OnClickListener {
		WeakReference fragmentRef;

		ChooseFormationListener(LineupFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onClick(View view) {
			Fragment fragment = (LineupFragment) this.fragmentRef.get();
			if (fragment == null) {
				return;
			}
			Intent intent = new Intent(fragment.getActivity(), ActivityChooseFromList.class);
			if (AppSession.viewMode == 2) {
				intent.putExtra("choices", 1);
			} else {
				intent.putExtra("choices", 0);
			}
			fragment.startActivityForResult(intent, 4);
		}
	}

	/**
	 * Save button handler. Without changes against the snapshot it shows a warning. On a live
	 * match day it blocks negative balances for unverified users, then either saves or launches
	 * the one-time purchase. Outside that case it launches the purchase when a paid change is
	 * unowned and the user is not logged in, and otherwise saves.
	 */
	private static class SaveClickListener implements View.OnClickListener {
		WeakReference fragmentRef = null;

		@Override
		public void onClick(View view) {
			LineupFragment fragment = (LineupFragment) this.fragmentRef.get();
			if (fragment == null) {
				return;
			}
			BaseAdActivity activity = (BaseAdActivity) fragment.getActivity();
			if (activity == null) {
				return;
			}
			if (!fragment.playersChanged()) {
				AppSession.showMessage(activity, R.string.warning, R.string.save_lineup_no_changes, false);
				return;
			}
			if (fragment.liveSub && AppSession.isMatchDay()) {
				if (!AppSession.isVerified() && AppSession.getCoinBalance() < 0) {
					AppSession.showMessage(activity, R.string.warning, R.string.lineup_live_negative_balance_matchday, false);
					return;
				}
				// The live save runs directly when there are no jokers and the user has full
				// access, when billing is not set up, or when the product is owned; otherwise the
				// purchase flow starts and onPurchaseUpdated saves afterwards.
				if (fragment.jokerCount <= 0 && AppSession.hasFullAccess() || fragment.billing == null
						|| fragment.billing.hasPurchase("comunio_pro_lineup_once")) {
					new SaveLineupTask(activity, fragment, fragment.goalSlots, fragment.defSlots, fragment.midSlots, fragment.strikerSlots, true, fragment.needsPayment()).execute();
				} else {
					fragment.billing.launchPurchase(activity, "comunio_pro_lineup_once");
				}
			} else if (!AppSession.isLoggedIn() && (fragment.proLineup && fragment.formationChanged() || fragment.jokerCount > 0)
					&& fragment.billing != null && !fragment.billing.hasPurchase("comunio_pro_lineup_once")) {
				fragment.billing.launchPurchase(activity, "comunio_pro_lineup_once");
			} else {
				new SaveLineupTask(activity, fragment, fragment.goalSlots, fragment.defSlots, fragment.midSlots, fragment.strikerSlots, false, fragment.needsPayment()).execute();
			}
		}

		private SaveClickListener(LineupFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}
	}

	/**
	 * Posts a lineup and bench to the server. The constructor reads all slot data on the calling
	 * thread, so the background step uses only these copies plus the fragment's lineupKey.
	 */
	private static class SaveLineupTask extends ActivityFragmentTask {
		private final SparseIntArray lineupIds = new SparseIntArray();
		private final HashMap benchIds = new HashMap();
		private boolean success = true;
		private boolean formationChanged;
		private boolean live;
		private boolean needsPayment;

		SaveLineupTask(BaseAdActivity activity, LineupFragment fragment, ArrayList goalkeepers, ArrayList defenders, ArrayList midfielders, ArrayList strikers, boolean live,
				boolean needsPayment) {
			super(activity, fragment);
			this.formationChanged = false;
			this.live = live;
			this.needsPayment = needsPayment;
			// The lists are joined in striker, midfielder, defender, goalkeeper order into one
			// list keyed by position number.
			ArrayList lineup = new ArrayList(strikers);
			lineup.addAll(midfielders);
			lineup.addAll(defenders);
			lineup.addAll(goalkeepers);
			this.formationChanged = fragment.formationChanged();
			for (int i = 0; i < lineup.size(); ++i) {
				Player player = (Player) lineup.get(i);
				int number = live ? player.sortKeyFirst : player.sortOrder;
				int playerId = player.playerId;
				// Real players are stored by their number. A placeholder (id 0) is stored only
				// when its number is zero or below; for example a placeholder numbered 7 is left
				// out.
				if (playerId != 0 || number <= 0) {
					this.lineupIds.put(live ? player.sortKeyFirst : player.sortOrder, playerId);
				}
			}
			AccountInfo user = AppSession.currentUser;
			// Bench ids are sent only for pro users, keyed by base position. When several bench
			// players share a position, the last one in the list wins.
			if (user != null && user.proPlayer) {
				ArrayList players = AppSession.ownedPlayers;
				for (int i = 0; i < players.size(); ++i) {
					Player player = (Player) players.get(i);
					if (live ? player.flagB : player.isSold) {
						int playerId = ((Player) players.get(i)).playerId;
						Player.Position position = ((Player) players.get(i)).position;
						Player.Position str = Player.Position.str;
						if (position == str || position == Player.Position.dri || position == Player.Position.nor) {
							this.benchIds.put(str, playerId);
						}
						Player.Position mid = Player.Position.mid;
						if (position == mid || position == Player.Position.eng || position == Player.Position.bia) {
							this.benchIds.put(mid, playerId);
						}
						Player.Position def = Player.Position.def;
						if (position == def || position == Player.Position.team || position == Player.Position.alp) {
							this.benchIds.put(def, playerId);
						}
						Player.Position goal = Player.Position.goal;
						if (position == goal || position == Player.Position.lead || position == Player.Position.ski) {
							this.benchIds.put(goal, playerId);
						}
					}
				}
			}
		}

		/**
		 * Live lineups go to saveLiveLineup; regular ones also send the formation key. Without a
		 * fragment nothing is sent and success stays true.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			LineupFragment fragment = (LineupFragment) this.getFragment();
			if (fragment != null) {
				if (this.live) {
					this.success = ComdroidApi.saveLiveLineup(this.lineupIds, this.benchIds, this.needsPayment);
				} else {
					this.success = ComdroidApi.saveLineup(this.lineupIds, this.benchIds, fragment.lineupKey, this.needsPayment);
				}
			}
			return null;
		}

		/**
		 * On success it resets the tab state, rebuilds the pitch and, when payment was needed and
		 * a formation change, live mode or jokers applied, consumes the one-time product and
		 * tracks the purchase. On failure it shows the last API message.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			BaseAdActivity activity = this.getActivity();
			LineupFragment fragment = (LineupFragment) this.getFragment();
			if (activity != null && fragment != null) {
				AnalyticsWrapper.trackGameAction(activity, "aSetLineup");
				if (this.success) {
					if (fragment.dataSource != null) {
						fragment.dataSource.setSelectedTab(0);
					}
					LineupFragment.lineLayouts.clear();
					AppSession.pendingMessages = null;
					fragment.bindLineup();
					// Consuming the purchase and clearing ownsLineupOnce means the next paid
					// change needs a new purchase.
					if (this.needsPayment && fragment.billing != null && (this.formationChanged || fragment.liveSub || fragment.jokerCount > 0)) {
						fragment.billing.consume("comunio_pro_lineup_once");
						fragment.ownsLineupOnce = false;
						fragment.trackPurchaseEvent(activity);
					}
					AppSession.showMessage(activity, R.string.warning, R.string.lineup_saved, false);
				} else {
					ComunioDialogFragment.createYesNoDialog(activity, ComdroidApi.lastMessage).show();
				}
			}
		}
	}

	/**
	 * Sends the kept player ids for next season; on success it closes the next-season selection
	 * and redraws the panel, and on failure it shows the last API message.
	 */
	private static class NextSeasonTask extends ActivityFragmentTask {
		private boolean success = true;
		private final Vector playerIds;
		private final TradeResult result;

		NextSeasonTask(BaseAdActivity activity, LineupFragment fragment, Vector playerIds) {
			super(activity, fragment);
			this.playerIds = playerIds;
			this.result = new TradeResult();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (this.success) {
				this.success = ComdroidApi.saveNextSeasonCandidates(this.playerIds, this.result);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			BaseAdActivity activity = this.getActivity();
			LineupFragment fragment = (LineupFragment) this.getFragment();
			if (activity != null && fragment != null) {
				if (this.success) {
					fragment.nextSeason = false;
					fragment.refreshSidePanel();
				}
				if (!this.success) {
					ComunioDialogFragment.createYesNoDialog(activity, ComdroidApi.lastMessage).show();
				}
			}
		}
	}

	/**
	 * Click handler attached to each pitch and bench slot view. It starts ActivityChooseLineupItem
	 * with the slot's data as extras and uses position (0 striker to 3 goalkeeper) as the request
	 * code. onActivityResult reads these extras back to locate the slot, and setPlayerId keeps
	 * playerId current after each pick.
	 */
	private static class PlayerSlotListener implements View.OnClickListener {
		public final int position;
		final int slotIndex;
		final int lineIndex;
		public int playerId;
		public boolean live;
		public int positionNumber;
		WeakReference fragmentRef;

		PlayerSlotListener(LineupFragment fragment, int position, int slotIndex, int lineIndex, int playerId, int positionNumber, boolean live) {
			this.position = position;
			this.slotIndex = slotIndex;
			this.lineIndex = lineIndex;
			this.playerId = playerId;
			this.live = live;
			this.positionNumber = positionNumber;
			this.fragmentRef = new WeakReference<>(fragment);
		}

		void setPlayerId(int playerId) {
			this.playerId = playerId;
		}

		@Override
		public void onClick(View view) {
			Fragment fragment = (LineupFragment) this.fragmentRef.get();
			if (fragment == null) {
				return;
			}
			Intent intent = new Intent(fragment.getActivity(), ActivityChooseLineupItem.class);
			intent.putExtra("pos", this.position);
			intent.putExtra("curid", this.playerId);
			intent.putExtra("bid", this.slotIndex);
			intent.putExtra("lid", this.lineIndex);
			intent.putExtra("posNr", this.positionNumber);
			intent.putExtra("live", this.live);
			fragment.startActivityForResult(intent, this.position);
		}
	}
}
