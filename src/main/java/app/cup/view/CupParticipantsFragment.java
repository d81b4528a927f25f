/*
 * Lists the tournament's teams in a RecyclerView where each row's button flips that team's
 * selected flag, and writes edits of the name and place fields back into the same Tournament. The
 * adapter reads teams by position straight from the activity's Tournament, so selection lives
 * there and not in the views. A row click flips the flag first; the fragment then redraws that
 * row, recounts selected teams and reports through onSettingsChanged. The all and none buttons do
 * the same for every team, and refresh must run after onCreateView, which inflates the content and
 * clears the marker that makes refresh do its one-time setup.
 */
package app.cup.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountInfo;

import app.bookmaker.Tournament;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

public class CupParticipantsFragment extends BaseCupFragment implements View.OnClickListener {

	/**
	 * Built anew on every bind and holds the row position from that bind; it flips the team before
	 * calling the fragment, so the redraw and recount already see the new state.
	 */
	private static class ToggleClickListener implements View.OnClickListener {
		
		Tournament.Team participant;
		int position;
		CupParticipantsFragment fragment;
		
		public ToggleClickListener(CupParticipantsFragment fragment, Tournament.Team participant, int position) {
			this.participant = participant;
			this.position = position;
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			participant.setSelected(!participant.isSelected());
			fragment.toggleParticipant(position);
		}
		
	}
	
	/**
	 * Caches no child views, so bind looks up the row, name and button on each call.
	 */
	private static class ParticipantViewHolder extends RecyclerView.ViewHolder {

		public ParticipantViewHolder(View itemView) {
			super(itemView);			
		}
		
		public void bind(CupParticipantsFragment fragment, Tournament.Team participant, int position) {
			if (participant == null || fragment == null) { return; }
			
			View rowView = itemView.findViewById(R.id.list_cup_participant);
			// Deselected teams get the out background, while selected ones alternate by position
			// parity, e.g. position 4 uses normal1 and position 5 uses highlighted1.
			if (!participant.isSelected()) {
				rowView.setBackgroundResource(R.drawable.cup_row_out);
			}
			else {
				rowView.setBackgroundResource(position % 2 == 0 ? R.drawable.cup_row_normal1 : R.drawable.cup_row_highlighted1);
			}
			TextView text = (TextView) itemView.findViewById(R.id.list_cup_participant_name);
			String name = participant.name;
			if (participant.isUnranked()) {
				name = "[" + "basic" + "] "  + name;
			}
			text.setText(name);
			
			Button toggle = (Button) itemView.findViewById(R.id.list_cup_participant_button);
			toggle.setText(participant.isSelected() ? "+" : "-");
			AccountInfo user = AppSession.currentUser;
			// The button is disabled only for an unranked team while a current user exists whose
			// hasInjuryStatus is false; with no user it stays enabled. The listener is cleared
			// here because holders are recycled and may still carry one bound to an earlier row.
			if (participant.isUnranked() && user != null &&
				!user.hasInjuryStatus) {
				toggle.setOnClickListener(null);
				toggle.setEnabled(false);
			}
			else {
				toggle.setEnabled(true);
				toggle.setOnClickListener(new ToggleClickListener(fragment, participant,position));
			}
			
		}
		
	}
	/**
	 * Keeps no copy of the teams: count and items come from the Tournament on every call, so it
	 * must be notified after any change to selection.
	 */
	private static class ParticipantAdapter extends RecyclerView.Adapter {

		CupParticipantsFragment fragment;
		Tournament settings;
		
		public ParticipantAdapter(CupParticipantsFragment matchdays, Tournament settings) {
			this.fragment = matchdays;
			this.settings = settings;
		}
		
		@Override
		public int getItemCount() {		
			return settings.getTeamCount();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder surface, int position) {
			ParticipantViewHolder tableSurface = (ParticipantViewHolder) surface;
			tableSurface.bind(fragment, settings.getTeam(position),position);
			
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.list_cup_participant,parent,false);
			// The detail panel is hidden for every row at inflation, and bind never shows it
			// again.
			View detailView = view.findViewById(R.id.list_cup_participant_detail);
			detailView.setVisibility(View.GONE);
			return new ParticipantViewHolder(view);
		}
	
	}
	
	/**
	 * Writes the field's text into the tournament after each edit; fieldId picks the setter and
	 * any other id is ignored.
	 */
	private static class TextFieldWatcher implements TextWatcher {
		
		Tournament settings;
		int fieldId;
		
		public TextFieldWatcher(Tournament settings,int fieldId) {
			this.fieldId = fieldId;
			this.settings = settings;
		}

		@Override
		public void afterTextChanged(Editable s) {
			switch (fieldId) {
			case R.id.create_cup_nametext:
				settings.setName(s.toString());
				break;
			case R.id.create_cup_place:
				settings.setCategory(s.toString());
				break;
			default:
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
		}
		
	}
	
	/**
	 * Created by the first refresh after onCreateView; setAllActive and toggleParticipant use it
	 * without a null check and so rely on that refresh having run.
	 */
	private RecyclerView.Adapter adapter;

	private RecyclerView.LayoutManager layoutManager = null;
	
	/**
	 * The adapter must already exist; refresh creates it.
	 */
	private void setAllActive(boolean active) {
		if (activity == null) { return; }
		Tournament settings = activity.getTournament();
		if (settings == null) { return; }

		settings.setAllTeamsSelected(active);
		adapter.notifyDataSetChanged();
		this.updateActiveCount();	
		activity.onSettingsChanged(this);
	}
	
	/**
	 * Assumes a non-null tournament and content; the count is read fresh from the tournament each
	 * time, not kept in the fragment.
	 */
	private void updateActiveCount() {

		if (activity == null) { return; }
		int activeCount = activity.getTournament().getSelectedTeamCount();
		Logging.Write("CupParticipantsFragment", "num active " + activeCount);
		TextView tv2 = (TextView) content.findViewById(R.id.create_cup_teamcount);
		String msg2 = String.format(getResources().getString(R.string.create_cup_activecount_format),activeCount);
		tv2.setText(msg2);
	}

	/**
	 * The listener has already changed the team, so only the row view, the count label and the
	 * activity need updating.
	 */
	private void toggleParticipant(int position) {
		adapter.notifyItemChanged(position);
		this.updateActiveCount();
		
		if (activity != null) {
			activity.onSettingsChanged(this);
		}
	}
	
	@Override
	public void refresh() {
		super.refresh();
		if (activity == null || content == null) { return; }
		
		// A null layoutManager marks the first refresh after onCreateView, which resets it. The
		// watchers and adapter are therefore attached once per new view, and later calls only
		// notify the adapter.
		if (layoutManager == null) {
			EditText nameField = (EditText) content.findViewById(R.id.create_cup_nametext);
			nameField.addTextChangedListener(new TextFieldWatcher(activity.getTournament(),R.id.create_cup_nametext));
			EditText siteField = (EditText) content.findViewById(R.id.create_cup_place);
			siteField.addTextChangedListener(new TextFieldWatcher(activity.getTournament(),R.id.create_cup_place));
			
			RecyclerView view = (RecyclerView) content.findViewById(R.id.recycler_cup_participants);
			layoutManager = new LinearLayoutManager(getActivity());
			view.setLayoutManager(layoutManager);
			view.setHasFixedSize(true);
			view.setNestedScrollingEnabled(false);
			adapter = new ParticipantAdapter(this,activity.getTournament());
			view.setAdapter(adapter);
		}
		else {
			adapter.notifyDataSetChanged();
		}
		
		this.updateActiveCount();

		// An empty name is replaced by the default string and stored back, so after refresh the
		// tournament never holds an empty name; setting the text also fires the name watcher added
		// during setup.
		EditText nameField = (EditText) content.findViewById(R.id.create_cup_nametext);
		String name = activity.getTournament().getName();
		if (name.length() == 0) {
			nameField.setText(R.string.create_cup_default_name);
			activity.getTournament().setName(nameField.getText().toString());
		}
		else {
			nameField.setText(name);
		}
		
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// Reset so the next refresh sets up the freshly inflated view.
		layoutManager = null;
		if (content != null) {
			inflater.inflate(R.layout.content_create_cup_participants, content, true);
			content.findViewById(R.id.create_cup_all_button).setOnClickListener(this);
			content.findViewById(R.id.create_cup_none_button).setOnClickListener(this);
			setupNavigation(R.string.create_cup_title_participants, false,true);
		}
		return v;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the two button ids registered in onCreateView are handled here.
		if (v.getId() == R.id.create_cup_all_button) {
			setAllActive(true);
		}
		else if (v.getId() == R.id.create_cup_none_button) {
			setAllActive(false);
		}
	}
	
	

}
