/*
 * Edits the tournament's structure: number of groups, whether a finals phase follows, which
 * knockout stages run, which stages are played twice, plus the locked and published flags. refresh
 * shows the selected team count, then refreshControls copies the Tournament state onto the
 * controls and enables only what that state allows, and updateSummary shows match and slot counts.
 * User changes arrive in onCheckedChanged and onItemSelected, which write to the Tournament,
 * rebuild slots when structure changed and call onSettingsChanged. Every programmatic change to a
 * control happens between setViewListeners(null) and setViewListeners(this), so setting a control
 * does not feed back into these handlers.
 */
package app.cup.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.bookmaker.Tournament;
import app.bookmaker.Tournament.Stage;

import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CupRoundsFragment extends BaseCupFragment implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (content != null) {
			inflater.inflate(R.layout.content_create_cup_rounds, content, true);
			setupNavigation(R.string.create_cup_title_rounds, true, true);
		}
		return v;
	}
	
	/**
	 * Spinner and switch ids both map to the same Stage, so the id alone gives the round while the
	 * callback type tells whether doubling or enabling is meant; any other id yields invalid and
	 * the handlers then test the id directly.
	 */
	private Tournament.Stage roundForId(int id) {
		switch (id) {
		case R.id.create_cup_doublestage_group: return Tournament.Stage.group;
		case R.id.create_cup_doublestage_finals: return Tournament.Stage.finals;
		case R.id.create_cup_doublestage_semi: return Tournament.Stage.semi;
		case R.id.create_cup_doublestage_quarter: return Tournament.Stage.quarter;
		case R.id.create_cup_doublestage_16: return Tournament.Stage.roundof16;
		case R.id.create_cup_stage_finals: return Tournament.Stage.finals;
		case R.id.create_cup_stage_semi: return Tournament.Stage.semi;
		case R.id.create_cup_stage_quarter: return Tournament.Stage.quarter;
		case R.id.create_cup_stage_16: return Tournament.Stage.roundof16;			
		default:
			return Tournament.Stage.invalid;
		}
	}
	
	/**
	 * Only group has a spinner but no switch; switchForRound returns null for it, so the loop in
	 * refreshControls skips the group switch.
	 */
	private Spinner spinnerForRound(Tournament.Stage round) {
		if (content == null) { return null; }
		switch (round) {
		case group: return (Spinner) content.findViewById(R.id.create_cup_doublestage_group);
		case finals: return (Spinner) content.findViewById(R.id.create_cup_doublestage_finals);
		case semi: return (Spinner) content.findViewById(R.id.create_cup_doublestage_semi);
		case quarter: return (Spinner) content.findViewById(R.id.create_cup_doublestage_quarter);
		case roundof16: return (Spinner) content.findViewById(R.id.create_cup_doublestage_16);
		default:
			return null;
		}
	}
	
	private Switch switchForRound(Tournament.Stage round) {
		if (content == null) { return null; }
		switch (round) {
		case finals: return (Switch) content.findViewById(R.id.create_cup_stage_finals);
		case semi: return (Switch) content.findViewById(R.id.create_cup_stage_semi);
		case quarter: return (Switch) content.findViewById(R.id.create_cup_stage_quarter);
		case roundof16: return (Switch) content.findViewById(R.id.create_cup_stage_16);
		default:
			return null;
		}
	}
	
    /**
     * Skips setSelection when the position already matches, so no selection event is raised for an
     * unchanged value.
     */
    private void setSpinnerSelection(Spinner spinner,int selection) {
    	if (spinner.getSelectedItemPosition() != selection) {
    		spinner.setSelection(selection);
    	}
    }
    
    /**
     * Yes/no spinners use position 1 for checked and 0 for unchecked, matching the position == 1
     * tests in onItemSelected.
     */
    private void setSpinnerChecked(Spinner spinner, boolean checked) {
    	setSpinnerSelection(spinner,checked ? 1 : 0);
    }
    
    private void setSwitchChecked(Switch switchView, boolean checked) {
    	if (switchView.isChecked() != checked) {
    		switchView.setChecked(checked);
    	}
    }
    
    // null detaches the listeners while the controls are changed programmatically
    private void setViewListeners(CupRoundsFragment listener) {
    	Spinner spinner;
    	for (Integer id:Arrays.asList(
    			R.id.create_cup_locked_button,
    			R.id.create_cup_doublestage_group,
    			R.id.create_cup_group_button,
    			R.id.create_cup_finals_button,
    			R.id.create_cup_doublestage_16,
    			R.id.create_cup_doublestage_finals,
    			R.id.create_cup_doublestage_quarter,
    			R.id.create_cup_doublestage_semi
    			)) {
    		spinner = (Spinner) content.findViewById(id.intValue());
    		spinner.setOnItemSelectedListener(listener);
    	}
    	Switch switchView;
    	for (Integer id:Arrays.asList(
    			R.id.create_cup_publish_button,
    			R.id.create_cup_stage_finals,
    			R.id.create_cup_stage_quarter,
    			R.id.create_cup_stage_16,
    			R.id.create_cup_stage_semi
    			)) {
    		switchView = (Switch) content.findViewById(id.intValue());
    		switchView.setOnCheckedChangeListener(listener);
    	}
    }
    
	private void refreshControls() {
		// Every stage control is disabled first and re-enabled below only where the tournament
		// allows it.
		setViewListeners(null);
		Tournament settings = activity.getTournament();
		      
		for (Integer id:Arrays.asList(R.id.create_cup_doublestage_group,
				R.id.create_cup_group_button,R.id.create_cup_finals_button,
				R.id.create_cup_doublestage_16, R.id.create_cup_doublestage_finals,
				R.id.create_cup_doublestage_quarter, R.id.create_cup_doublestage_semi,
				R.id.create_cup_stage_finals, R.id.create_cup_stage_quarter,
				R.id.create_cup_stage_16,R.id.create_cup_stage_semi
				)) {
			content.findViewById(id).setEnabled(false);
		}
		
		Spinner groupButton = (Spinner)content.findViewById(R.id.create_cup_group_button);
		// The old option count and selection are kept so the adapter is replaced only when the
		// number of options changes, and the choice survives when still valid.
		int priorSelCount = groupButton.getAdapter().getCount();
		int priorSelection = groupButton.getSelectedItemPosition();
		int maxGroups = settings.getMaxGroups();
		
		String[] labels = activity.getResources().getStringArray(R.array.create_cup_group_options);
		ArrayList<String> options = new ArrayList<String> (Arrays.asList(labels));

		// drop the group count options above the maximum number of groups
		int size = 8;
		// Removes the last label once for each of 8, 6, 4 and 2 that exceeds maxGroups, e.g.
		// maxGroups 5 removes two labels and leaves positions 0 to 2, which onItemSelected reads
		// as 1, 2 and 4 groups.
		while (size >= 2) {
			if (maxGroups < size) {
				options.remove(options.size()-1);
			}
			size -= 2;
		}
		// update the group selection menu
		String[] optionLabels = options.toArray(new String[0]);
		if (priorSelCount != options.size()) {	
			ArrayAdapter<String> aa = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, optionLabels);
			groupButton.setAdapter(aa);
			// If the old position no longer exists it falls back to position 0, one group.
			if (priorSelection < options.size()) {
				setSpinnerSelection(groupButton,priorSelection);
			}
			else {
				setSpinnerSelection(groupButton,0);
			}
		}
	
		final boolean canUseFinals = settings.canEnableStage(Stage.finals);

		// With six groups the finals spinner is forced to no and locked, and the tournament's
		// finals flag is cleared; otherwise, when canEnableStage(finals) is true, the spinner is
		// forced to yes and locked, and it stays editable only when that is false.
		if (maxGroups > 0) {
			groupButton.setEnabled(true);
			Spinner finalsButton = (Spinner)(content.findViewById(R.id.create_cup_finals_button));
			if (settings.getGroupCount() == 6) {
				finalsButton.setEnabled(false); 
				settings.setFinalsEnabled(false);
				setSpinnerChecked(finalsButton,false);
			}
			else {
				finalsButton.setEnabled(!canUseFinals);
				if (canUseFinals) {
					setSpinnerChecked(finalsButton,true);
				}
			}
			content.findViewById(R.id.create_cup_doublestage_group).setEnabled(true);
		}		
				
		boolean isFinalsEnabled = settings.isFinalsEnabled();
		boolean hasQualification = settings.getQualifiedTeamCount() > 0;
		
		for (Tournament.Stage round:Tournament.Stage.values()) {
			
			Switch switchView = switchForRound(round);
			if (switchView != null) {
				// A switch is editable only with enough teams, canEnableStage false, finals
				// enabled and a round other than finals, so the finals switch is never enabled
				// here; its checked state still mirrors isStageEnabled.
				switchView.setEnabled(settings.hasEnoughTeams(round) && !settings.canEnableStage(round)
						&& isFinalsEnabled && round != Tournament.Stage.finals);
				
				setSwitchChecked(switchView, settings.isStageEnabled(round));
			}
			
			Spinner spinner = spinnerForRound(round);
			if (spinner != null) {
				// When teams qualify only the group doubling spinner can be enabled; otherwise
				// knockout spinners also need the finals phase on.
				if (hasQualification) {
					spinner.setEnabled(settings.hasEnoughTeams(round) && round == Stage.group );
				}
				else {
					spinner.setEnabled(settings.hasEnoughTeams(round) && (isFinalsEnabled || round == Stage.group) );
				}
				setSpinnerChecked(spinner,settings.isStageDoubled(round));
			}
		}
		setSpinnerChecked((Spinner)(content.findViewById(R.id.create_cup_locked_button)),settings.isLocked());
		
		setSwitchChecked((Switch)(content.findViewById(R.id.create_cup_publish_button)),settings.isPublished());

		setViewListeners(this);
	}
	
	/**
	 * Zero matches shows an error text instead of the match and slot counts.
	 */
	private void updateSummary() {
		if (activity == null || content == null) { return; }
				
		String msg;
		Tournament settings = activity.getTournament();
		int matches = settings.countMatches();
		int slots = settings.getSlotCount();
	
		TextView summary = (TextView) content.findViewById(R.id.create_cup_matchcount);
		if (matches == 0) {
			summary.setText(R.string.create_cup_error_no_matches);
			return;
		}
		
		msg = String.format(getResources().getString(R.string.create_cup_matchcount_format),
				matches,slots);
		summary.setText(msg);
	}
	
	@Override
	public void refresh() {
		super.refresh();
		if (activity == null || content == null) { return; }
		
		int activeTeams =  activity.getTournament().getSelectedTeamCount();
		TextView tv2 = (TextView) content.findViewById(R.id.create_cup_teamcount);
		String msg2 = getResources().getString(R.string.create_cup_activecount_format,activeTeams);
		tv2.setText(msg2);

		
		refreshControls();
		updateSummary();
		
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (activity == null) { return; }
		
		setViewListeners(null);
		Tournament settings = activity.getTournament();
		int switchId = v.getId();
		Tournament.Stage round = roundForId(switchId);
		if (settings.isValidStage(round)) {
			boolean wasChecked = settings.isStageEnabled(round);
			boolean hasChanged = isChecked != wasChecked;
			settings.setStageEnabled(round,isChecked);
			// Enabling cascades toward the final, each block handing round to the next: round of
			// 16 on also turns on quarter, semi and finals. Disabling cascades the other way: semi
			// off also turns off quarter and round of 16, and finals off turns nothing else off.
			if (isChecked) {
				if (round == Tournament.Stage.roundof16) {
					round = Tournament.Stage.quarter;
					settings.setStageEnabled(round, true);
					Switch otherSwitch = switchForRound(round);
					if (otherSwitch != null) {
						otherSwitch.setChecked(true);
					}
				}
				if (round == Tournament.Stage.quarter) {
					round = Tournament.Stage.semi;
					settings.setStageEnabled(round, true);
					Switch otherSwitch = switchForRound(round);
					if (otherSwitch != null) {
						otherSwitch.setChecked(true);
					}
				}
				if (round == Tournament.Stage.semi) {
					round = Tournament.Stage.finals;
					settings.setStageEnabled(round, true);
					Switch otherSwitch = switchForRound(round);
					if (otherSwitch != null) {
						otherSwitch.setChecked(true);
					}
				}		
			}
			else {				
				if (round == Tournament.Stage.semi) {
					round = Tournament.Stage.quarter;
					settings.setStageEnabled(round, false);
					Switch otherSwitch = switchForRound(round);
					if (otherSwitch != null) {
						otherSwitch.setChecked(false);
					}
				}
				if (round == Tournament.Stage.quarter) {
					round = Tournament.Stage.roundof16;
					settings.setStageEnabled(round, false);
					Switch otherSwitch = switchForRound(round);
					if (otherSwitch != null) {
						otherSwitch.setChecked(false);
					}
				}				
			}
			// Rebuilds and reports only when the clicked stage's own state changed; the cascaded
			// stages alone do not trigger it.
			if (hasChanged) {
				settings.buildSlots();
				updateSummary();
				activity.onSettingsChanged(this);
			}
		}
		// non-stage switches:
		else if (switchId == R.id.create_cup_publish_button) {
			settings.setPublished(isChecked);
			settings.buildSlots();
			updateSummary();
			activity.onSettingsChanged(this);
		}
		setViewListeners(this);

	}
	
	@Override
	public void onItemSelected(AdapterView<?> v, View view,
			int position, long arg3) {
		if (activity == null) { return; }
		
		setViewListeners(null);
		
		Tournament settings = activity.getTournament();
		int viewId = v.getId();
		Tournament.Stage round = roundForId(viewId);
		
		if (settings.isValidStage(round)) {
			// Position 1 means the stage is played twice.
			boolean isChecked = position == 1;
			boolean isSelected = settings.isStageDoubled(round);
			if (isSelected != isChecked) {
				settings.setStageDoubled(round, isChecked);
				updateSummary();
				settings.buildSlots();
				activity.onSettingsChanged(this);
			}
		}
		else if (viewId == R.id.create_cup_locked_button) {
			boolean isLocked = position == 1;
			if (settings.isLocked() != isLocked) {
				settings.setLocked(isLocked);
				activity.onSettingsChanged(this);
			}
		}
		else if (viewId == R.id.create_cup_finals_button) {
			boolean isFinals = position == 1;
			if (settings.isFinalsEnabled() != isFinals) {
				settings.setFinalsEnabled(isFinals);
				settings.buildSlots();
				// Finals gate the stage switches and spinners, so the controls are recomputed
				// before the summary.
				refreshControls();
				updateSummary();
				activity.onSettingsChanged(this);
			}
		}
		else if (viewId == R.id.create_cup_group_button) {
			// Position maps to group count as 0 to 1, then position times two: 1 to 2, 2 to 4, 3
			// to 6, 4 to 8; controls are recomputed because six groups force finals off.
			int groupCount = position == 0 ? 1 : position * 2;
			if (groupCount != settings.getGroupCount()) {
				settings.setGroupCount(groupCount);
				refreshControls();
				updateSummary();
				activity.onSettingsChanged(this);
			}
		}
		
		setViewListeners(this);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {};
	
}
