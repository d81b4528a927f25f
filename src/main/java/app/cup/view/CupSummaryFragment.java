/*
 * Shows a text summary of the configured tournament and the button that creates it. refresh asks
 * the Tournament for an error message id: a non-zero id shows that message and disables the
 * button, otherwise the summary is built from team, group, round, match, slot time, placement and
 * lock values and the button gets this fragment as listener. Clicking it calls createCup on the
 * activity.
 */
package app.cup.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.bookmaker.Tournament;
import app.bookmaker.Tournament.Placement;
import app.bookmaker.Tournament.Stage;

import de.pelnevan.comuniodroid.R;

public class CupSummaryFragment extends BaseCupFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (content != null) {
			inflater.inflate(R.layout.content_create_cup_summary, content, true);
			setupNavigation(R.string.create_cup_title_summary, true,false);
		}
		return v;
	}
	
	@Override
	public void refresh() {
		super.refresh();
		if (activity == null || content == null) { return; }
		Tournament settings = activity.getTournament();

		TextView summary = (TextView) content.findViewById(R.id.create_cup_summary);
		Button createButton = (Button)content.findViewById(R.id.create_cup_save_button);
		int messageId = settings.getErrorMessageId();
		// A non-zero value is a string resource shown as the summary; zero means the button is
		// enabled.
		if (messageId != 0) {
			createButton.setText(R.string.button_disabled);
			createButton.setEnabled(false);
			summary.setText(messageId);
		}
		else {
			createButton.setOnClickListener(this);
			createButton.setEnabled(true);
			int activeTeams =  settings.getSelectedTeamCount();
			int groupCount = settings.getGroupCount();
			String rounds = "";
			
			// Rounds are listed, one per line in Stage order, only when the finals stage is
			// enabled; otherwise the rounds argument is empty.
			if (settings.isStageEnabled(Stage.finals)) {
				StringBuilder roundsBuilder = new StringBuilder();
				roundsBuilder.append(getString(R.string.create_cup_summary_rounds));
				for (Stage round:Stage.values()) {
					if (settings.isStageEnabled(round)) {
						roundsBuilder.append(getString(getStageNameId(round)));
						roundsBuilder.append("\n");
					}
				}
				rounds = roundsBuilder.toString();
			}
						
			int totalMatches = settings.getMatchCount();
			// Slot times are shown counting from one, e.g. slot time 0 is shown as 1.
			int firstTime = settings.getFirstSlotTime()+1;
			int lastTime = settings.getLastSlotTime()+1; 
			String additionalText = getString(R.string.create_cup_summary_notranking);
			// Only placements with a non-zero count get a line; without qualified placements the
			// not-ranking text is used.
			if (settings.hasQualifiedPlacements()) {
				StringBuilder b = new StringBuilder();
				b.append(getString(R.string.create_cup_summary_ranking));
				for (Placement p:Placement.values()) {
					int count = settings.getPlacementCount(p);
					if (count != 0) {
						b.append(getString(getPlacementNameId(p)));
						b.append(": ");
						b.append(formatCount(settings.getPlacementCount(p)));
						b.append("\n");
					}
				}
				additionalText = b.toString();
			}
			
			
			// Index 1 when locked and 0 otherwise, the same positions as the locked spinner on the
			// rounds screen.
			String lockDetails = getResources().getStringArray(R.array.create_cup_lock_options)[settings.isLocked() ? 1 : 0 ];					
			String msg = getResources().getString(R.string.create_cup_summary_format,activeTeams,groupCount,rounds,totalMatches,firstTime,lastTime,additionalText,lockDetails);
			summary.setText(msg);			
		}
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (activity == null) { return; }
		
		// The listener is attached only when no error was found, so this runs only after such a
		// refresh.
		if (v.getId() == R.id.create_cup_save_button) {
			activity.createCup();
		}
		
	}
}
