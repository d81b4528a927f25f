package de.pelnevan.comuniodroid.cupcreatefragments;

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

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.data.CupCreateConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings page for the cup mode: group count, KO stage, which KO rounds are played and return
 * games. Controls mirror CupCreateConfig, and user changes are written back to it.
 */
public class CupModeFragment extends CupFragmentBase
  implements CompoundButton.OnCheckedChangeListener,
  AdapterView.OnItemSelectedListener
{
  /**
   * Rebuilds every control's state from the config. Listeners are detached first, so the
   * programmatic selections and checks below do not run back through the handlers and change the
   * config. They are re-attached at the end.
   */
  private void updateControls()
  {
    setListeners(null);
    CupCreateConfig cupConfig=cupActivity.getCupConfig();

    // disable all elements by default
    List<Integer> controlIds=Arrays.asList(
            R.id.CupSpinnerGroupWithReturn,
            R.id.CupSpinnerNumGroups,
            R.id.CupSpinnerWithKOStage,
            R.id.CupSpinnerWithReturn16,
            R.id.CupSpinnerWithReturnFinals,
            R.id.CupSpinnerWithReturnQuarters,
            R.id.CupSpinnerWithReturnSemis,
            R.id.CupSwitchFinals,
            R.id.CupSwitchQuarterfinals,
            R.id.CupSwitchRoundof16,
            R.id.CupSwitchSemifinals);

    for (int controlId : controlIds)
    {
      contentWrapper.findViewById(controlId).setEnabled(false);
    }

    Spinner spinWithNumGroups=contentWrapper.findViewById(R.id.CupSpinnerNumGroups);
    int num=spinWithNumGroups.getAdapter().getCount();
    int selPos=spinWithNumGroups.getSelectedItemPosition();
    // the amount of groups is restricted by the config, so limit the items in the spinner
    // to the maximum number of groups
    int numMaxGroups=cupConfig.getNumMaxGroups();
    // Requires contentWrapper to be non-null with cc_mode inflated, because every findViewById
    // result is used without a check.
    String[] options;

    String groupOptions[]=cupActivity.getResources().getStringArray(R.array.cup_nr_of_groups);
    ArrayList<String> array=new ArrayList<>(Arrays.asList(groupOptions));
    // Drops one trailing option for each threshold 8, 6, 4, 2 that exceeds the maximum. For
    // example, numMaxGroups=5 removes two items, leaving positions 0..2, which map to 1, 2 and 4
    // groups in onItemSelected.
    for (int i=8;i>=2;i-=2)
    {
      if (numMaxGroups<i)
      {
        // remove last item
        array.remove(array.size()-1);
      }
    }
    options = array.toArray(new String[0]);
    // A new adapter resets the selection. The old position is kept if it still exists, otherwise
    // the first entry is selected.
    if (num!=array.size())
    {
      // add array to adapter, only if the sizes differ
      ArrayAdapter<String> adapter=new ArrayAdapter<>(cupActivity,
              android.R.layout.simple_spinner_item,options);
      spinWithNumGroups.setAdapter(adapter);
      // set the old pos again, as we changed size
      if (selPos<array.size())
        setSpinnerPosition(spinWithNumGroups,selPos);
      else
        setSpinnerPosition(spinWithNumGroups,0);
    }

    boolean isFinalsMandatory=cupConfig.isRoundMandatory(CupCreateConfig.RoundType.finals);

    // check for basics
    boolean finalRoundShouldBeMandatory=(cupConfig.getNumBasicPlayers()>0);

    // only allow group settings if groups are possible at all
    if (numMaxGroups>0)
    {
      // allow selecting of number of groups
      spinWithNumGroups.setEnabled(true);
      // check for ko stage
      Spinner spinWithKo=contentWrapper.findViewById(R.id.CupSpinnerWithKOStage);
      // in case of groups=6, don't allow ko stage
      if (cupConfig.getNumGroups()==6)
      {
        // Six groups rule out a KO stage, and this is forced into the config as well as the UI.
        spinWithKo.setEnabled(false);
        cupConfig.setWithKo(false);
        setSpinnerChecked(spinWithKo,false);
      }
      else
      {
        // no restriction to activate ko stage, except for mandatory finals
        spinWithKo.setEnabled(!isFinalsMandatory);
        if (isFinalsMandatory)
        {
          // activate ko stage if finals are mandatory
          setSpinnerChecked(spinWithKo,true);
        }
      }
      contentWrapper.findViewById(R.id.CupSpinnerGroupWithReturn).setEnabled(true);
    }

    // Read after the six-group override above, so the round switches see the forced value.
    boolean enableSwitches=cupConfig.getWithKo();

    // update round switches and spinners
    for (CupCreateConfig.RoundType roundType : CupCreateConfig.RoundType.values())
    {
      Switch sw=findRoundSwitch(roundType);
      if (sw!=null)
      {
        // The finals switch is never user-enabled. It only follows the cascade in
        // onCheckedChanged.
        sw.setEnabled(cupConfig.isRoundAvailable(roundType)&&!cupConfig.isRoundMandatory(roundType)&&enableSwitches&&roundType!=CupCreateConfig.RoundType.finals);
        setSwitchChecked(sw,cupConfig.isRoundEnabled(roundType));
      }
      Spinner spinner=findRoundSpinner(roundType);
      if (spinner!=null)
      {
        if (finalRoundShouldBeMandatory)
          spinner.setEnabled(cupConfig.isRoundAvailable(roundType)&&(roundType==CupCreateConfig.RoundType.group));
        else
          spinner.setEnabled(cupConfig.isRoundAvailable(roundType)&&(enableSwitches||(roundType==CupCreateConfig.RoundType.group)));
        setSpinnerChecked(spinner,cupConfig.isRoundWithReturnGame(roundType));
      }
    }
    // set equal points spinner
    setSpinnerChecked((Spinner)contentWrapper.findViewById(R.id.CupSpinnerEqualPoints),cupConfig.getScoredBeforeDifference());

    // set divide by 10 switch
    setSwitchChecked((Switch)contentWrapper.findViewById(R.id.CupSwitchDivideBy10),cupConfig.getDividebyten());

    setListeners(this);
  }

  // control to round mapping
  private CupCreateConfig.RoundType roundTypeForId(int id)
  {
    // Maps both the round switches and the return-game spinners to their round. Any other id gives
    // invalid, so the handlers fall through to their non-round branch.
    switch(id)
    {
      case R.id.CupSwitchRoundof16:
        return CupCreateConfig.RoundType.roundof16;
      case R.id.CupSwitchQuarterfinals:
        return CupCreateConfig.RoundType.quarter;
      case R.id.CupSwitchSemifinals:
        return CupCreateConfig.RoundType.semi;
      case R.id.CupSpinnerWithReturnFinals:
      case R.id.CupSwitchFinals:
        return CupCreateConfig.RoundType.finals;
      case R.id.CupSpinnerWithReturnSemis:
        return CupCreateConfig.RoundType.semi;
      case R.id.CupSpinnerWithReturnQuarters:
        return CupCreateConfig.RoundType.quarter;
      case R.id.CupSpinnerWithReturn16:
        return CupCreateConfig.RoundType.roundof16;
      case R.id.CupSpinnerGroupWithReturn:
        return CupCreateConfig.RoundType.group;
      default:
        return CupCreateConfig.RoundType.invalid;
    }
  }

  /**
   * Returns null without a view, or for a round type that has no return-game spinner.
   */
  private Spinner findRoundSpinner(CupCreateConfig.RoundType roundType)
  {
    // can be null if no view exists
    if (contentWrapper==null)
      return null;
    switch (roundType)
    {
      case group:
        return (Spinner)contentWrapper.findViewById(R.id.CupSpinnerGroupWithReturn);

      case roundof16:
        return (Spinner)contentWrapper.findViewById(R.id.CupSpinnerWithReturn16);

      case quarter:
        return (Spinner)contentWrapper.findViewById(R.id.CupSpinnerWithReturnQuarters);

      case semi:
        return (Spinner)contentWrapper.findViewById(R.id.CupSpinnerWithReturnSemis);

      case finals:
        return (Spinner)contentWrapper.findViewById(R.id.CupSpinnerWithReturnFinals);
    }
    return null;
  }

  /**
   * Selects only on an actual change, to avoid needless selection events.
   */
  private void setSpinnerPosition(Spinner spinner,int pos)
  {
    if (spinner.getSelectedItemPosition()!=pos)
    {
      spinner.setSelection(pos);
    }
  }

  /**
   * Position 0 means without return game and 1 means with one. onItemSelected uses the same
   * convention.
   */
  private void setSpinnerChecked(Spinner spinner,boolean withReturn)
  {
    setSpinnerPosition(spinner,withReturn?1:0);
  }

  private void setSwitchChecked(Switch sw,boolean checked)
  {
    if (sw.isChecked()!=checked)
    {
      sw.setChecked(checked);
    }
  }

  /**
   * Pass null to detach and this to attach. Every listed id must exist in the inflated layout.
   */
  private void setListeners(CupModeFragment listener)
  {
    List<Integer> spinnerIds=Arrays.asList(
            R.id.CupSpinnerEqualPoints,
            R.id.CupSpinnerGroupWithReturn,
            R.id.CupSpinnerNumGroups,
            R.id.CupSpinnerWithKOStage,
            R.id.CupSpinnerWithReturn16,
            R.id.CupSpinnerWithReturnFinals,
            R.id.CupSpinnerWithReturnQuarters,
            R.id.CupSpinnerWithReturnSemis);
    List<Integer> switchIds=Arrays.asList(
            R.id.CupSwitchDivideBy10,
            R.id.CupSwitchFinals,
            R.id.CupSwitchQuarterfinals,
            R.id.CupSwitchRoundof16,
            R.id.CupSwitchSemifinals);

    for (int id : spinnerIds)
    {
      Spinner spinner=((Spinner)contentWrapper.findViewById(id));
      spinner.setOnItemSelectedListener(listener);
    }
    for (int id : switchIds)
    {
      ((Switch)contentWrapper.findViewById(id)).setOnCheckedChangeListener(listener);
    }
  }

  /**
   * Returns null without a view, or for rounds without a switch, such as group.
   */
  private Switch findRoundSwitch(CupCreateConfig.RoundType roundType)
  {
    // can be null if no view exists
    if (contentWrapper==null)
      return null;
    switch (roundType)
    {
      case roundof16:
        return (Switch)contentWrapper.findViewById(R.id.CupSwitchRoundof16);

      case quarter:
        return (Switch)contentWrapper.findViewById(R.id.CupSwitchQuarterfinals);

      case semi:
        return (Switch)contentWrapper.findViewById(R.id.CupSwitchSemifinals);

      case finals:
        return (Switch)contentWrapper.findViewById(R.id.CupSwitchFinals);
    }
    return null;

  }
  private void updateGamedayText()
  {
    if ((cupActivity!=null)&&(contentWrapper!=null))
    {
      CupCreateConfig cupConfig=cupActivity.getCupConfig();
      int numNeeded=cupConfig.numDaysNeeded();
      int numAvail=cupConfig.numDaysAvailable();

      TextView textNumGamedays=contentWrapper.findViewById(R.id.TextNumGamedays);
      // A need of zero gamedays is taken to mean no participants are selected yet.
      if (numNeeded==0)
      {
        textNumGamedays.setText(R.string.CupModeSelectParticipantsFirst);
      }
      else
      {
        textNumGamedays.setText(String.format(getResources().getString(R.string.CupDaysAvailableNeeded),numNeeded,numAvail));
      }
    }
  }

  @Override
  public void Refresh()
  {
    super.Refresh();
    if ((cupActivity!=null)&&(contentWrapper!=null))
    {
      CupCreateConfig cupConfig = cupActivity.getCupConfig();
      int num = cupConfig.getNumActiveParticipants();
      ((TextView) contentWrapper.findViewById(R.id.TextNumParticipants)).setText(getResources().getString(R.string.CupXParticipantsSelected, num));
      // update controls
      updateControls();
      // update gamedaytext
      updateGamedayText();
    }
  }

  /**
   * Listeners stay detached during the cascade, so the setChecked calls on other switches do not
   * re-enter this method.
   */
  @Override
  public void onCheckedChanged(CompoundButton compoundButton,boolean b)
  {
    if (cupActivity==null)
      return;
    setListeners(null);
    CupCreateConfig cupConfig=cupActivity.getCupConfig();
    boolean changed=false;

    // find out which button was changed.
    // trigger a update, if we established a round, as a change in the amount of gamedays needed
    // has to be propagated
    int id=compoundButton.getId();
    CupCreateConfig.RoundType rt=roundTypeForId(id);
    // `changed` reflects only the toggled round. The cascaded rounds are not compared.
    if (cupConfig.isValidRound(rt))
    {
      // trigger update if the value actually changed
      changed=b!=cupConfig.isRoundEnabled(rt);

      // set the round enabled according to the checked state
      cupConfig.setRoundEnabled(rt,b);
      // if the roundof16 was enabled, set quarter and semi AND finals
      if (b)
      {
        // rt is reassigned in each block, so the following ifs chain. Enabling the round of 16
        // also enables quarter, semi and finals, and enabling quarter enables semi and finals.
        if (rt==CupCreateConfig.RoundType.roundof16)
        {
          rt=CupCreateConfig.RoundType.quarter;
          cupConfig.setRoundEnabled(rt,true);
          Switch sw=findRoundSwitch(rt);
          if (sw!=null)
            sw.setChecked(true);
        }
        if (rt==CupCreateConfig.RoundType.quarter)
        {
          rt=CupCreateConfig.RoundType.semi;
          cupConfig.setRoundEnabled(rt,true);
          Switch sw=findRoundSwitch(rt);
          if (sw!=null)
            sw.setChecked(true);
        }
        if (rt==CupCreateConfig.RoundType.semi)
        {
          rt=CupCreateConfig.RoundType.finals;
          cupConfig.setRoundEnabled(rt,true);
          Switch sw=findRoundSwitch(rt);
          if (sw!=null)
            sw.setChecked(true);
        }
      }
      else
      {
        // if the semi was disabled, remove the quarter as well
        if (rt==CupCreateConfig.RoundType.semi)
        {
          rt=CupCreateConfig.RoundType.quarter;
          cupConfig.setRoundEnabled(rt,false);
          Switch sw=findRoundSwitch(rt);
          if (sw!=null)
            sw.setChecked(false);
        }
        // if the quarter was disabled, remove the roundof16 as well
        if (rt==CupCreateConfig.RoundType.quarter)
        {
          rt=CupCreateConfig.RoundType.roundof16;
          cupConfig.setRoundEnabled(rt,false);
          Switch sw=findRoundSwitch(rt);
          if (sw!=null)
            sw.setChecked(false);

        }
      }
    }
    else
    {
      // The divide-by-10 switch always counts as a change.
      if (id==R.id.CupSwitchDivideBy10)
      {
        cupConfig.setDividebyten(b);
        changed=true;
      }
    }


    if (changed)
    {
      // we changed a setting, update gamedays
      cupConfig.resetGamedays();
      // also update text
      updateGamedayText();
      // Other cup fragments are notified only when something changed.
      cupActivity.notifyCupFragments(this);
    }
    // activate listener again
    setListeners(this);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // call base class which initializes basic stuff
    View retValue=super.onCreateView(inflater,container,savedInstanceState);

    // The layout is added only if the base class created the content container.
    if (contentWrapper!=null)
    {
      inflater.inflate(R.layout.cc_mode,contentWrapper,true);
      setupNavHeader(R.string.CupMode,true,true);
    }
    return retValue;
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView,View view,int i,long l)
  {
    if (cupActivity==null)
      return;

    setListeners(null);
    boolean changed=false;
    CupCreateConfig cupConfig=cupActivity.getCupConfig();
    // check which value exactly changed
    int id=adapterView.getId();
    CupCreateConfig.RoundType rt=roundTypeForId(id);
    if (cupConfig.isValidRound(rt))
    {
      // position 1 means with return game
      boolean val=i==1;
      if (cupConfig.isRoundWithReturnGame(rt)!=val)
      {
        cupConfig.setRoundWithReturn(rt,val);
        // Set gameday text
        updateGamedayText();
        cupConfig.resetGamedays();
        changed=true;
      }
    }
    else
    {
      // or it is not a round, so maybe it is one of the others ...
      if (id==R.id.CupSpinnerEqualPoints)
      {
        boolean val=(i==1);
        if (cupConfig.getScoredBeforeDifference()!=val)
        {
          cupConfig.setScoredBeforeDifference(val);
          changed=true;
        }
      }
      else if (id==R.id.CupSpinnerWithKOStage)
      {
        boolean val=i==1;
        // if value changed, update controls and gamedays
        if (cupConfig.getWithKo()!=val)
        {
          cupConfig.setWithKo(val);
          // updateControls re-attaches the listeners itself before returning, and the final
          // setListeners(this) attaches them again.
          updateControls();
          updateGamedayText();
          changed=true;
        }
      }
      else if (id==R.id.CupSpinnerNumGroups)
      {
        // Position to group count: 0 gives 1 group, and any other position i gives 2*i. For
        // example, position 3 gives 6 groups, which disables the KO stage.
        int groups=i;
        // translate num of groups in position
        if (groups==0)
          groups=1;
        else
          groups*=2;
        // has value changed?
        if (groups!=cupConfig.getNumGroups())
        {
          // update config and update control
          cupConfig.setNumGroups(groups);
          updateControls();
          updateGamedayText();
          changed=true;
        }
      }
    }
    if (changed)
    {
      // notify the other fragments
      cupActivity.notifyCupFragments(this);
    }
    setListeners(this);
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView)
  {
    // nothing to do here
  }
}
