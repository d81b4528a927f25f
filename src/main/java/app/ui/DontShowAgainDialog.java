/*
 * Shows an alert dialog with a message and a checkbox, unless the boolean preference under prefKey
 * is already true. When OK is pressed, the checkbox state is stored under that key. A ticked box
 * therefore stops the dialog on later calls, while an unticked one keeps it showing.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.pelnevan.comuniodroid.R;

public abstract class DontShowAgainDialog {

    public static void showDialog(final Activity activity, final String prefKey, String title, String message) {
        if(!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(prefKey, false)) {
            View dialogContent = activity.getLayoutInflater().inflate(R.layout.dialog_dontshowagain, null);
            TextView dialogMessage = (TextView) dialogContent.findViewById(R.id.dontshow_title);
            dialogMessage.setText(message);
            final CheckBox cb = (CheckBox) dialogContent.findViewById(R.id.dont_show);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(dialogContent)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                    // Stores false as well as true, so confirming with the box
                                    // unticked resets the key.
                                    edit.putBoolean(prefKey, cb.isChecked());
                                    // apply saves the change without blocking the click handler;
                                    // closing the dialog without pressing OK saves nothing.
                                    edit.apply();
                                    dialog.dismiss();
                                }
                            });
            builder.show();
        }
    }

}
