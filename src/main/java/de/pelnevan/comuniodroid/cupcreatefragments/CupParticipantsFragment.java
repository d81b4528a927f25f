package de.pelnevan.comuniodroid.cupcreatefragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.data.CupCreateConfig;

/**
 * Participant selection and the cup name and description. Toggles write directly into the
 * participants held by CupCreateConfig.
 */
public class CupParticipantsFragment extends CupFragmentBase
{
  private RecyclerView.LayoutManager layoutManager=null;
  private RecyclerView.Adapter participantAdapter;

  /**
   * Position is captured at bind time. Each rebind of a recycled holder installs a fresh listener
   * with the current position.
   */
  private static class ActiveToggleListener implements View.OnClickListener
  {
    CupCreateConfig.Participant participant;
    int position;
    CupParticipantsFragment fragment;
    public ActiveToggleListener(CupParticipantsFragment fragment,CupCreateConfig.Participant participant,int position)
    {
      this.participant=participant;
      this.position=position;
      this.fragment=fragment;
    }

    @Override
    public void onClick(View view)
    {
      participant.setActive(!participant.isActive());
      fragment.notifyParticipantChanged(position);

    }
  }

  // this holder initializes a participant item for the participants recyclerview
  private static class ParticipantViewHolder extends RecyclerView.ViewHolder
  {

    public ParticipantViewHolder(@NonNull View itemView)
    {
      super(itemView);
    }

    /**
     * Null participant or fragment leaves the row as it was last bound.
     */
    public void bind(CupParticipantsFragment fragment,CupCreateConfig.Participant participant,int position)
    {
      if ((participant==null)||(fragment==null))
        return;

      // change row color according to selection
      View rout=itemView.findViewById(R.id.ColorSwitch);
      // Inactive rows are red regardless of position. Active rows alternate light and dark by even
      // and odd position.
      if (!participant.isActive())
      {
        rout.setBackgroundResource(R.drawable.tablelightred);
      }
      else
      {
        rout.setBackgroundResource((position%2==0)?R.drawable.tablelight:R.drawable.tabledark);
      }

      // set participant name
      TextView txtName=itemView.findViewById(R.id.PlayerName);
      String name=participant.name;
      if (participant.isBasic())
      {
        name="[basic] "+name;
      }
      txtName.setText(name);

      // set button text
      Button button=itemView.findViewById(R.id.ButtonAddRemove);
      String buttonText=participant.isActive()?"+":"-";
      button.setText(buttonText);

      // disable basic participants if the account does not allow cup basics,
      // else activate the button
      if (participant.isBasic()&&(State.accountInfo!=null)&&!State.accountInfo.cup_basics_enable)
      {
        // The listener is cleared as well as the button disabled. Recycled holders get it back in
        // the other branch.
        button.setOnClickListener(null);
        button.setEnabled(false);
      }
      else
      {
        // set button action
        button.setEnabled(true);
        button.setOnClickListener(new ActiveToggleListener(fragment,participant,position));
      }
    }
  }

  // this adapter binds participants to the recycler view
  private static class ParticipantAdapter extends RecyclerView.Adapter
  {
    CupParticipantsFragment fragment;
    CupCreateConfig cupConfig;

    public ParticipantAdapter(CupParticipantsFragment fragment,CupCreateConfig config)
    {
      this.fragment=fragment;
      cupConfig=config;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,int position)
    {
      // Define actions done when viewholder is displayed on screen again
      ((ParticipantViewHolder)holder).bind(fragment,cupConfig.getParticipantByNum(position),position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,int viewType)
    {
      // Get and inflate ViewHolder
      Context context=parent.getContext();
      LayoutInflater inflater=LayoutInflater.from(context);

      // Define the layout for one item and inflate it.
      View view=inflater.inflate(R.layout.cc_participantitem,parent,false);

      // HIDE HEADER TOP
      view.findViewById(R.id.PlayerHeader).setVisibility(View.GONE);

      // Return a new holder instance
      return new ParticipantViewHolder(view);
    }

    @Override
    public int getItemCount()
    {
      return cupConfig.getNumParticipants();
    }

  }

  /**
   * Writes the edited field into the config on every change. viewId selects which field, and any
   * other id is ignored. Text set through setText in Refresh also passes through here.
   */
  private class CupTextWatcher implements TextWatcher
  {
    int viewId;
    CupCreateConfig cupConfig;

    public CupTextWatcher(CupCreateConfig config,int viewId)
    {
      this.viewId=viewId;
      cupConfig=config;
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
      if (viewId==R.id.CupNameEdit)
      {
        cupConfig.setCupName(editable.toString());
      }
      else if (viewId==R.id.CupDescriptionEdit)
      {
        cupConfig.setCupDescription(editable.toString());
      }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence,int i,int i1,int i2)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence,int i,int i1,int i2)
    {

    }
  }

  /**
   * Requires Refresh to have created participantAdapter. It is only reachable from the add-all and
   * remove-all buttons.
   */
  private void setAllParticipantsActive(boolean activate)
  {
    if (cupActivity==null)
      return;
    CupCreateConfig config=cupActivity.getCupConfig();
    if (config == null) return;
    config.setAllParticipantsActive(activate);
    participantAdapter.notifyDataSetChanged();
    updateParticipantCount();
    // notify cup fragments that data has update
    cupActivity.notifyCupFragments(this);

  }

  /**
   * Requires contentWrapper to hold the inflated participants layout.
   */
  private void updateParticipantCount()
  {
    if (cupActivity==null)
      return;
    int num=cupActivity.getCupConfig().getNumActiveParticipants();
    Logging.Write("CupParticipantsFragment","num active "+num);
    ((TextView)contentWrapper.findViewById(R.id.TextNumParticipants)).setText(String.format(getResources().getString(R.string.CupXParticipantsSelected),num));

  }
  private void notifyParticipantChanged(int position)
  {
    // trigger an update for this element
    participantAdapter.notifyItemChanged(position);
    updateParticipantCount();
    if (cupActivity!=null)
      cupActivity.notifyCupFragments(this);
  }


  /**
   * A null layoutManager marks the first refresh after onCreateView. Only then are the watchers
   * and adapter attached, so a view never gets duplicate watchers.
   */
  @Override
  public void Refresh()
  {
    // base class refresh
    super.Refresh();
    // if needed, set up views

    if ((cupActivity!=null)&&(contentWrapper!=null))
    {
      // first time, add the change listeners
      if (layoutManager == null)
      {
        EditText editText=contentWrapper.findViewById(R.id.CupNameEdit);
        editText.addTextChangedListener(new CupTextWatcher(cupActivity.getCupConfig(),R.id.CupNameEdit));

        editText=contentWrapper.findViewById(R.id.CupDescriptionEdit);
        editText.addTextChangedListener(new CupTextWatcher(cupActivity.getCupConfig(),R.id.CupDescriptionEdit));

        // Reference the Recycler View
        RecyclerView recyclerView=contentWrapper.findViewById(R.id.participantList);

        // Set layout Manager
        layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);


        // Specify that changes done in the content don't change the layout size
        recyclerView.setHasFixedSize(true);

        // disable scrolling in the inner recyclerview, as the outer one
        // will scroll instead
        recyclerView.setNestedScrollingEnabled(false);
        // specify which adapter should be used
        participantAdapter=new ParticipantAdapter(this,cupActivity.getCupConfig());
        recyclerView.setAdapter(participantAdapter);
      }
      else
      {
        // just update items - new data was set for each entry
        participantAdapter.notifyDataSetChanged();
      }

      // update text about active participants
      updateParticipantCount();

      // update title
      EditText editText=contentWrapper.findViewById(R.id.CupNameEdit);
      String name=cupActivity.getCupConfig().getCupName();
      // An empty name is replaced by the localized default, which is also stored in the config.
      if (name.length()==0)
      {
        // set default title and store it in the config
        editText.setText(R.string.CupNameDefault);
        cupActivity.getCupConfig().setCupName(editText.getText().toString());
      }
      else
      {
        editText.setText(name);
      }
    }
  }

  @Override
  public void onClick(View view)
  {
    // Let base class do its click
    super.onClick(view);

    // Do your own click handling
    if (view.getId()==R.id.ButtonAddAll)
    {
      // add all participants to cup
      setAllParticipantsActive(true);
    }
    else if (view.getId()==R.id.ButtonRemoveAll)
    {
      // removes all participants from cup
      setAllParticipantsActive(false);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
  {
    // call base class which initializes basic stuff
    View retValue=super.onCreateView(inflater,container,savedInstanceState);

    if (contentWrapper!=null)
    {

      inflater.inflate(R.layout.cc_participants,contentWrapper,true);
      contentWrapper.findViewById(R.id.ButtonAddAll).setOnClickListener(this);
      contentWrapper.findViewById(R.id.ButtonRemoveAll).setOnClickListener(this);
      setupNavHeader(R.string.CupParticipantHeader,false,true);
    }

    // set linear layout manager to null, to be able to add the listeners in refresh
    layoutManager=null;
    return retValue;
  }

}
