/*
 * Holds one transfer record and renders it as a list item with a cancel button. GetTagMap lazily
 * builds one shared map from tag name strings to tagNames values, for code that fills the public
 * fields. GetAsLayout inflates the item layout, formats the date through the injected DateHelper
 * and attaches a CancelTransferListener. Before showing the cancel dialog, that listener checks
 * State.transferHistory for an admin cancellation.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.pelnevan.comuniodroid.compat.DateHelper;

import java.util.HashMap;

public class Transfer {

	/**
	 * Built on the first GetTagMap call and then shared by every caller.
	 */
	private static HashMap<String, tagNames> tagMap = null;
	
	public enum tagNames{
		/**
		 * none is the only value without a string key in the map.
		 */
		none,
		transferId,
		fromUserId,
		fromUsername,
		toUserId,
		toUsername,
		date,
		playerId,
		playerName,
		status,
		error
	}

	/**
	 * Read by CancelTransferListener to block a second cancel of the same transfer.
	 */
	public boolean adminCanceled = false;
	public int transferId = 0;
	public int fromUserId = 0;
	public String fromUsername = "";
	public int toUserId = 0;
	public String toUsername = "";
	public String date = "";
	public int playerId = 0;
	public String playerName = "";
	public Player.OfferTransferStatus status = Player.OfferTransferStatus.none;
	// internal use
	private final DateHelper dateHelper;

	public Transfer(DateHelper dateHelper) {
		this.dateHelper = dateHelper;
	}

	public static HashMap<String, tagNames> GetTagMap()
	{
		if(tagMap == null)
		{
			tagMap = new HashMap<String, tagNames>(); 
			tagMap.put("transferId", tagNames.transferId); 
			tagMap.put("fromUserId", tagNames.fromUserId); 
			tagMap.put("fromUsername", tagNames.fromUsername); 
			tagMap.put("toUserId", tagNames.toUserId); 
			tagMap.put("toUsername", tagNames.toUsername); 
			tagMap.put("date", tagNames.date); 
			tagMap.put("playerId", tagNames.playerId); 
			tagMap.put("playerName", tagNames.playerName); 
			tagMap.put("status", tagNames.status); 
			tagMap.put("error", tagNames.error); 
		}
		return tagMap;
	}
	
	/**
	 * Inner class, so each instance also holds its enclosing Transfer; id and label are copied at
	 * construction.
	 */
	class CancelTransferListener implements View.OnClickListener {
		private final int transferId;
		private final String label;
		private final Context context;

		public CancelTransferListener(Context context, int transferId, String label)
		{
			this.transferId = transferId;
			this.label = label;
			this.context = context;
		}

		@Override
		public void onClick(View v)
		{
			// check whether the admin has already canceled this transfer
			if(State.transferHistory != null)
			{
				// Scans the whole history by transfer id; a match marked adminCanceled shows an
				// "already canceled" dialog instead of the cancel dialog. A null history skips the
				// check.
				for(int i=0;i<State.transferHistory.size(); ++i)
				{
					Transfer t = State.transferHistory.get(i);
					if(t.transferId == this.transferId && t.adminCanceled == true)
					{
						// context must be a FragmentActivity or the cast throws.
						DialogAlert.defaultDialog((FragmentActivity)context, "Admin", "already canceled", false).show();
						return;
					}
				}
			}
			DialogAlert.showTransferCancel((FragmentActivity) context, label, transferId);
		}
	}

	public View GetAsLayout(Context context)
	{
		View transferItem = View.inflate(context, R.layout.transferitem, null);
		TextView dateView = (TextView)transferItem.findViewById(R.id.Date);
		if(dateView != null) {
			dateView.setText(dateHelper.formatAnyDate(date, dateHelper.dateFormatWithYear));
		}
		TextView playerView = (TextView)transferItem.findViewById(R.id.PlayerName);
		if(playerView != null) {
			playerView.setText(playerName);
		}
		TextView statusView = (TextView)transferItem.findViewById(R.id.TransferStatus);
		if(statusView != null) {
			String statusstring = "";
			// Status none, or any status not listed, makes the whole method return null, so
			// callers must handle a missing view.
			switch(status) {
				case accepted:
					// Each status text starts with a newline, placing it on its own line in the
					// view.
					statusstring = "\n" + context.getResources().getString(R.string.TransferAccepted);
					break;
				case canceled:
					statusstring = "\n" + context.getResources().getString(R.string.TransferCanceled);
					break;
				case declined:
					statusstring = "\n" + context.getResources().getString(R.string.TransferDeclined);
					break;
				case nullified:
					statusstring = "\n" + context.getResources().getString(R.string.TransferNullified);
					break;
				case pending:
					statusstring = "\n" + context.getResources().getString(R.string.TransferPending);
					break;
				case processed:
					statusstring = "\n" + context.getResources().getString(R.string.TransferProcessed);
					break;
				default:
					return null;
			}
			statusView.setText(statusstring);
		}
		TextView transferView = (TextView)transferItem.findViewById(R.id.TransferFrom);
		if(transferView != null) {
			transferView.setText(toUsername);
		}
		transferView = (TextView)transferItem.findViewById(R.id.TransferTo);
		if(transferView != null) {
			transferView.setText(fromUsername);
		}

		ImageButton cancelView = (ImageButton)transferItem.findViewById(R.id.ButtonCancelTransfer);
		// cancelView has no null check, so the layout must contain ButtonCancelTransfer; the
		// dialog label reads "playerName: toUsername -> fromUsername".
		cancelView.setOnClickListener(new CancelTransferListener(context, transferId, playerName + ": " + toUsername + " -> " + fromUsername));
		return transferItem;
	}
}
