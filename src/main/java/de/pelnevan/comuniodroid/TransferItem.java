/*
 * Holds one transfer between two users and turns it into a list row; its fields can be matched by
 * name through the map from getFieldMap. createView inflates the row layout and fills in the date,
 * player, status and user names. It then attaches a cancel handler that checks
 * AppSession.pointsList before offering the transfer dialog. A status without a label makes
 * createView return null instead of a row.
 */
package de.pelnevan.comuniodroid;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.DateFormats;

import java.util.HashMap;

public class TransferItem {

    public boolean canceled = false;
    public int transferId = 0;
    public int fromUserId = 0;
    public String fromUsername = "";
    public int toUserId = 0;
    public String toUsername = "";
    public String date = "";
    public int playerId = 0;
    public String playerName = "";
    /**
     * Defaults to none, which createView has no label for, so a row is produced only after status
     * is set.
     */
    public Player.OfferStatus status = Player.OfferStatus.none;

    /**
     * Built on the first getFieldMap call and shared by all items.
     */
    private static HashMap fieldMap;
    private final DateFormats formats;

    public TransferItem(DateFormats formats) {
        this.formats = formats;
    }

    public enum TransferField {
        none, transferId, fromUserId, fromUsername, toUserId, toUsername, date, playerId, playerName, status, error
    }

    /**
     * Maps field names to TransferField values; a name without an entry, such as none, gives null
     * from get.
     */
    public static HashMap getFieldMap()   {
        if(fieldMap == null)    {
            fieldMap = new HashMap();
            fieldMap.put("transferId", TransferField.transferId);
            fieldMap.put("fromUserId", TransferField.fromUserId);
            fieldMap.put("fromUsername", TransferField.fromUsername);
            fieldMap.put("toUserId", TransferField.toUserId);
            fieldMap.put("toUsername", TransferField.toUsername);
            fieldMap.put("date", TransferField.date);
            fieldMap.put("playerId", TransferField.playerId);
            fieldMap.put("playerName", TransferField.playerName);
            fieldMap.put("status", TransferField.status);
            fieldMap.put("error", TransferField.error);

        }

        return fieldMap;
    }

    public View createView(Context context) {
        View v = View.inflate(context, R.layout.transfer_rowlayout, null);
        TextView textView = v.findViewById(R.id.itemText);
        if (textView != null) {
            // The stored date string is reformatted with the shared date format before it is
            // shown.
            textView.setText(formats.reformatDate(date, formats.dateFormat));
        }

        TextView detailsView = v.findViewById(R.id.itemDetails);
        if (detailsView != null) {
            detailsView.setText(playerName);
        }

        TextView statusView = v.findViewById(R.id.itemStatus);
        if (statusView != null) {
            String statusText;
            // Each known status adds a line break and then its label; for pending, the view shows
            // a newline followed by the pending text.
            switch (status) {
                case canceled:
                    statusText = "\n" + context.getResources().getString(R.string.canceled);
                    break;
                case accepted:
                    statusText = "\n" + context.getResources().getString(R.string.accepted);
                    break;
                case declined:
                    statusText = "\n" + context.getResources().getString(R.string.declined);
                    break;
                case pending:
                    statusText = "\n" + context.getResources().getString(R.string.pending);
                    break;
                case nullified:
                    statusText = "\n" + context.getResources().getString(R.string.withdrawn);
                    break;
                case processed:
                    statusText = "\n" + context.getResources().getString(R.string.processed);
                    break;
                default:
                    // Any other status, none included, discards the inflated view and returns
                    // null, so callers must handle a missing row.
                    return null;
            }

            statusView.setText(statusText);
        }

        TextView toUsernameView = v.findViewById(R.id.itemFrom);
        if (toUsernameView != null)   {
            toUsernameView.setText(toUsername);
        }

        TextView fromUsernameView = v.findViewById(R.id.itemDate);
        if (fromUsernameView != null)   {
            fromUsernameView.setText(fromUsername);
        }

        // Captures the id and summary at creation, so later edits to this item don't change what
        // the dialog shows.
        class CancelClickListener implements View.OnClickListener    {
            private final int transferId;
            private final String summary;
            private final Context context;

            public CancelClickListener(Context context, int transferId, String summary)    {
                this.transferId = transferId;
                this.summary = summary;
                this.context = context;
            }

            @Override
            public void onClick(View view) {
                // A transfer already marked canceled in the list only gets a notice; otherwise the
                // cancel dialog opens. Every entry in pointsList must be a TransferItem for the
                // cast to hold.
                if(AppSession.pointsList != null) {
                    for(int i = 0; i < AppSession.pointsList.size(); i++)    {
                        TransferItem item = (TransferItem)AppSession.pointsList.get(i);
                        if(item.transferId == TransferItem.this.transferId && item.canceled)    {
                            // The context given to createView must be a FragmentActivity, or these
                            // casts fail on click.
                            ComunioDialogFragment.createTextDialog((androidx.fragment.app.FragmentActivity) context, "Admin", "already canceled", false).show();
                            return;
                        }
                    }

                }

                ComunioDialogFragment.showTransferDialog((androidx.fragment.app.FragmentActivity) context, summary, transferId);
            }
        }

        // The layout must contain cancelButton; unlike the text views, it is used without a null
        // check.
        ImageButton cancelButton = v.findViewById(R.id.cancelButton);
        // The dialog text is built as "playerName: toUsername -> fromUsername".
        cancelButton.setOnClickListener(new CancelClickListener(context, transferId, playerName + ": " + toUsername + " -> " + fromUsername));

        return v;
    }
}
