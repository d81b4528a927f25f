/*
 * Admin screen for sending a transfer to a manager and listing recent transfer entries.
 * onCreateView inflates the transfer layout and attaches TransferClickListener to the confirm
 * button. onContentReady fills the manager spinner from AppSession.transferList and lists up to 25
 * entries from AppSession.pointsList. Confirming checks the value, comment and recipient, then
 * runs AsyncUserAction with code 17. cancelTransfer runs code 16 with a transfer id. Spinner
 * positions must match transferList indices, because the listener maps the selection back by
 * index.
 */
package app.fragments;

import account.AsyncUserAction;
import account.ManagerItem;
import account.MessageDialogFragment;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.TransferItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

public class AdminFragment extends BaseFragment {
	private int pageIndex2 = 0;


	public AdminFragment() {
		pageIndex = R.id.sl_menu_admin;
	}

	/**
	 * Static, so it can be called without a fragment instance. A null activity is ignored.
	 */
	public static void cancelTransfer(BaseAdActivity activity, int tid) {
		if (activity == null) return;
		Logging.Write("AdminFragment", "cancel transfer: "+tid);
		AsyncUserAction task = new AsyncUserAction(activity, 16, tid);
		task.setFinishOnSuccess(false);
		task.execute();
	}

	/**
	 * An inner class, so it can reach the fragment's getActivity and getResources.
	 */
	class TransferClickListener implements View.OnClickListener {
		TransferClickListener() {}

		@Override
		public void onClick(View v) {
			BaseAdActivity activity = (BaseAdActivity)getActivity();

			if (activity == null) {
				return;
			}

			int value = 0;
			// Empty or non-numeric input throws NumberFormatException, which shows the value
			// dialog instead.
			try {
				value = Integer.parseInt(((EditText)activity.findViewById(R.id.edit_transfer_val)).getText().toString());
			} catch (NumberFormatException e) {
				MessageDialogFragment.showDialog(activity, getResources().getString(R.string.dialog_transfer_value));
				return;
			}

			// Zero gets the same dialog as unparseable input.
			if (value == 0) {
				MessageDialogFragment.showDialog(activity, getResources().getString(R.string.dialog_transfer_value));
				return;
			}

			String summary = ((EditText)activity.findViewById(R.id.edit_transfer_comment)).getText().toString();
			// An empty comment is rejected with the info dialog.
			if (summary.length() == 0) {
				MessageDialogFragment.showDialog(activity, getResources().getString(R.string.dialog_info));
				return;
			}

			// The position is -1 when nothing is selected, and the range check below then leaves
			// recipientId at 0.
			int spinIndex = ((Spinner)activity.findViewById(R.id.spinner_transfer_mngr)).getSelectedItemPosition();
			int recipientId = 0;

			if (AppSession.transferList != null) {
				if (spinIndex >= 0 && spinIndex < AppSession.transferList.size()) {
					// The recipient id is read from the selected item's previousRank field.
					recipientId = ((ManagerItem)AppSession.transferList.get(spinIndex)).previousRank;
				}
			}

			// A 0 here covers a missing list, a selection out of range, or an item whose field is
			// 0.
			if (recipientId == 0) {
				MessageDialogFragment.showDialog(activity, getResources().getString(R.string.dialog_error_unknown));
				return;
			}

			AsyncUserAction task = new AsyncUserAction(activity, 17, recipientId, value, summary);
			task.setFinishOnSuccess(false);
			task.execute();
		}
	}



	@Override
	public void onContentReady() {
		BaseAdActivity activity = (BaseAdActivity)getActivity();

		if (activity == null) return;

		Spinner sp = (Spinner)activity.findViewById(R.id.spinner_transfer_mngr);
		ArrayList<String> items = new ArrayList<String>();
		// Names are added in list order, so spinner position i maps to transferList entry i in the
		// listener.
		if (AppSession.transferList != null) {
			for (int i=0;i<AppSession.transferList.size();i++) {
				items.add(((ManagerItem)AppSession.transferList.get(i)).managerName);
			}
		}

		ArrayAdapter<String> ad = new ArrayAdapter<String>(activity, R.layout.listview_item_no_image, items);
		ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(ad);

		int i;

		ViewGroup v = (ViewGroup)activity.findViewById(R.id.layout_transfer_list);

		// Cleared first, so repeated calls replace the rows rather than adding more.
		v.removeAllViews();
		int size = AppSession.pointsList == null ? 0 : AppSession.pointsList.size();

		// Caps the display at 25 rows; 40 entries show only the first 25.
		if (size > 25)
			size = 25;

		for (i = 0; i < size; i++)	{
			View vx = ((TransferItem)AppSession.pointsList.get(i)).createView(activity);
			// Entries whose createView returns null are skipped.
			if (vx != null)
				v.addView(vx);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_transfermarket, container, false);
		// Passing the pager nav container as the root attaches the inflated nav layout to it.
		inflater.inflate(R.layout.pager_nav_text_dark, (ViewGroup) rootView.findViewById(R.id.layout_pager_nav));
		BaseAdActivity activity = (BaseAdActivity)getActivity();

		// Without an activity, the confirm button gets no listener.
		if (activity == null) return rootView;

		Button btn = (Button)rootView.findViewById(R.id.button_transfer_confirm);

		btn.setOnClickListener(new TransferClickListener());
		return rootView;
	}
}
