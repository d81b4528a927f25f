/*
 * Admin screen for sending a penalty to a league member and listing recent transfers. onCreateView
 * places the admin layout inside the generic scrolling shell and attaches the send listener.
 * Refresh fills the receiver spinner from State.leaderboardTotal and the transfer list from
 * State.transferHistory. The send listener validates the amount, reason and receiver, then submits
 * action 17 through AsyncUserAction; the static doCancelTransfer submits action 16 for a single
 * transfer id. The listener maps the selected spinner position back to a user id by index, so
 * spinner positions and leaderboard indices must line up.
 */
package de.pelnevan.comuniodroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import de.pelnevan.comuniodroid.AsyncUserAction;
import de.pelnevan.comuniodroid.DialogMessage;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;

import java.util.ArrayList;

public class AdminFragment extends FragmentBase
{

	private int defaultIndex = 0;

	public AdminFragment()
	{
		fragment_tag = R.id.NavAdmin;
	}

	@Override
	public void Refresh()
	{
		AppCompatActivity activity = (ActivityBase)this.getActivity();
		if( activity == null )
			return;
		
		// Views are looked up through the activity, so this works only once the fragment's layout
		// is attached to it.
		Spinner penaltyreceiver = activity.findViewById(R.id.AdminPenaltyReceiver);

		ArrayList<String> titleList = new ArrayList<>();
		// Names are added in leaderboard order, so spinner position i corresponds to leaderboard
		// entry i.
		if( State.leaderboardTotal != null )
			for( int i=0; i < State.leaderboardTotal.size(); i++ )
				titleList.add(State.leaderboardTotal.get(i).name);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.admin_spinner_item, titleList);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		penaltyreceiver.setAdapter(spinnerArrayAdapter);

		ViewGroup transferlistWrapper = activity.findViewById(R.id.TransferlistWrapper);
		// Cleared first so that repeated refreshes replace the list instead of appending to it.
		transferlistWrapper.removeAllViews();

		if( State.transferHistory != null )
		{
			int num = State.transferHistory.size();

			// At most the first 25 history entries are shown, and entries whose layout comes back
			// null are skipped.
			if( num > 25 )
				num = 25;

			for( int i=0; i < num; i++ )
			{
				View layout = State.transferHistory.get(i).GetAsLayout(activity);

				if( layout != null )
					transferlistWrapper.addView(layout);
			}
		}
	}

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.defaultview, container, false);
		ViewGroup wrapper = rootView.findViewById(R.id.ScrollContentWrapper);

		// Passing wrapper as the root attaches the admin layout directly inside the scroll
		// wrapper.
		inflater.inflate(R.layout.admin, wrapper);

		ActivityBase activity = (ActivityBase)this.getActivity();
		if(activity == null)
			return rootView;
		
		Button stopTransfer = rootView.findViewById(R.id.AdminPenaltySend);
		stopTransfer.setOnClickListener(new PenaltySendListener());

		return rootView;
	}

	/**
	 * Does nothing without an activity; otherwise it logs the id and submits the cancel request
	 * with the same SetFinishParent setting as the penalty send.
	 */
	static public void doCancelTransfer(ActivityBase activityBase, int transferId)
	{
		if( activityBase == null )
			return;

		Logging.Write("AdminFragment",  "cancel transfer: " + transferId );

		// action 16: cancel transfer
		AsyncUserAction auth = new AsyncUserAction( activityBase, 16, transferId );

		auth.SetFinishParent(false);
		auth.execute();
	}


	/**
	 * Inner class so it can reach the fragment's resources for error messages; each failed check
	 * shows one dialog and stops the send.
	 */
	class PenaltySendListener implements View.OnClickListener
	{

		@Override
		public void onClick(View view)
		{
			AppCompatActivity activity = (ActivityBase)getActivity();
			if( activity == null )
				return;

			int ammount;

			EditText ammount_ed = activity.findViewById(R.id.AdminPenaltyAmmount);
			// Empty or non-numeric input such as "12a" throws here and gets the same dialog as
			// zero; negative amounts pass this check.
			try {
				ammount = Integer.parseInt(ammount_ed.getText().toString());
			} catch (NumberFormatException e) {
				// invalid value, ignore penalty
				DialogMessage.showDialog(activity, AdminFragment.this.getResources().getString(R.string.AmountNotZero));
				return;
			}

			if (0 == ammount) {
				DialogMessage.showDialog(activity, AdminFragment.this.getResources().getString(R.string.AmountNotZero));
				return;
			}

			String reason;

			EditText reason_ed = activity.findViewById(R.id.AdminPenaltyReason);
			reason = reason_ed.getText().toString();

			if (reason.length() == 0) {
				DialogMessage.showDialog(activity, AdminFragment.this.getResources().getString(R.string.NeedReason));
				return;
			}

			// Zero means no valid receiver. It stays 0 when the spinner has no selection (position
			// -1), when the position lies beyond the leaderboard, or when the chosen entry's
			// userid is 0.
			int receiver_id = 0;

			Spinner receiver_ed = activity.findViewById(R.id.AdminPenaltyReceiver);
			int receiver_idx;
			receiver_idx = receiver_ed.getSelectedItemPosition();
			if( State.leaderboardTotal != null && receiver_idx >= 0 && receiver_idx < State.leaderboardTotal.size() )
				receiver_id = State.leaderboardTotal.get(receiver_idx).userid;

			if (0 == receiver_id) {
				// invalid id, thats bad...
				DialogMessage.showDialog(activity, AdminFragment.this.getResources().getString(R.string.ServerError));
				return;
			}

			// action 17: send penalty
			AsyncUserAction auth = new AsyncUserAction(activity,
					17, receiver_id, ammount, reason);

			auth.SetFinishParent(false);
			auth.execute();
		}
	}
}
