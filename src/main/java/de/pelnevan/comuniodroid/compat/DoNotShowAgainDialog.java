/*
 * Shows an OK dialog with a message and a checkbox, unless the boolean preference under key is
 * already true. Pressing OK stores the checkbox state under that key, so checking it suppresses
 * later calls made with the same key.
 */
package de.pelnevan.comuniodroid.compat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.pelnevan.comuniodroid.R;

public class DoNotShowAgainDialog {
	public static void show(final Activity _ctx, final String key, String title, String message) {
        if (PreferenceManager.getDefaultSharedPreferences(_ctx).getBoolean(key, false)) return;
        // custom dialog
        final View agreeView = _ctx.getLayoutInflater().inflate(R.layout.do_not_show_again_dialog, null);
        TextView tv = agreeView.findViewById(R.id.textView1);
        tv.setText(message);
        final CheckBox cb = agreeView.findViewById(R.id.check_box1);
        new AlertDialog.Builder(_ctx)
                .setTitle(title)
                .setView(agreeView)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
                        SharedPreferences.Editor edit = prefs.edit();
                        // Unchecked stores false, and closing the dialog without pressing OK
                        // leaves the stored value untouched, so the dialog appears again next
                        // time.
                        edit.putBoolean(key, cb.isChecked());
                        edit.apply();
                        dialog.dismiss();
                    }
                }).show();
    }
}
