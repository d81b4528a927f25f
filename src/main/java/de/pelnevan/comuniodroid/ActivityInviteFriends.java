/*
 * Shows the current user's invitation link, full invite text and invitation code, built from the
 * user's domain, extras id and invitation code on every resume. The user can copy any of them to
 * the clipboard or share the full text through a chooser. Any button press also sets the
 * application's ask-for-rating flag.
 */
package de.pelnevan.comuniodroid;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ShareCompat;

import app.ui.BaseAdActivity;

public class ActivityInviteFriends extends BaseAdActivity implements View.OnClickListener {
    /**
     * Copies whatever text the view shows right now, so it depends on onResume having filled the
     * views; if no clipboard service is returned, nothing is copied.
     */
    private void copyTextToClipboard(int viewId) {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        TextView view = (TextView)findViewById(viewId);

        ClipData clip = ClipData.newPlainText("comunio", view.getText());
        if(clipboard != null && clip != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    @Override
    public void onClick(View v) {
        ComdroidApplication application = getComdroidApplication();
        if(application != null) {
            application.setShowAskForRating(true);
        }

        // Share builds its text afresh from the user data instead of reading a view, so it needs
        // the user's extras as well as the user.
        if(v.getId() == R.id.InviteButtonShare && AppSession.currentUser != null && AppSession.currentUser.getExtras() != null) {


            String text = getString(R.string.InviteShareFormat, AppSession.currentUser.getDomain(), AppSession.currentUser.getExtras().id, AppSession.currentUser.getExtras().invitationCode);

            ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);
            builder.setType("text/plain").setChooserTitle(R.string.InviteChooserTitle).setText(text).startChooser();

            return;
        }

        // Without extras, a press on this button falls through to the checks below, none of which
        // match it.
        if(v.getId() == R.id.InviteButtonFull && AppSession.currentUser != null) {
            if(AppSession.currentUser.getExtras() != null) {
                copyTextToClipboard(R.id.InviteFull);
                return;
            }
        }

        if(v.getId() == R.id.InviteButtonLink) {
            copyTextToClipboard(R.id.InviteLink);
        }
        else if(v.getId() == R.id.InviteButtonCode) {
            copyTextToClipboard(R.id.InviteCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.adsEnabled = false;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_scroll_container);

        // The invite layout is inflated into the scroll container's adContainer.
        ViewGroup container = (ViewGroup)findViewById(R.id.adContainer);
        this.getLayoutInflater().inflate(R.layout.admin_invite_friends, container);

        ((Button)this.findViewById(R.id.InviteButtonShare)).setOnClickListener(this);
        ((Button)this.findViewById(R.id.InviteButtonFull)).setOnClickListener(this);
        ((Button)this.findViewById(R.id.InviteButtonLink)).setOnClickListener(this);
        ((Button)this.findViewById(R.id.InviteButtonCode)).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the texts below always come from the current user; when
        // offline or logged out, the screen closes.
        if(!ComdroidApi.online || AppSession.currentUser == null) {
            this.finish();
            return;
        }

        ((TextView)this.findViewById(R.id.InviteLink)).setText(this.getString(R.string.InviteLinkFormat, new Object[]{AppSession.currentUser.getDomain(), Integer.valueOf(AppSession.currentUser.getExtras().id)}));
        ((TextView)this.findViewById(R.id.InviteFull)).setText(this.getString(R.string.InviteTextFormat, new Object[]{AppSession.currentUser.getDomain(), Integer.valueOf(AppSession.currentUser.getExtras().id), AppSession.currentUser.getExtras().invitationCode}));
        ((TextView)this.findViewById(R.id.InviteCode)).setText(AppSession.currentUser.getExtras().invitationCode);

        // Both branches set the visibility, so the link title and row always match the current
        // host after each resume.
        if(AppSession.isSpanishHost() || AppSession.isSegundaHost()) {
            this.findViewById(R.id.AdminInviteLinkTitle).setVisibility(4);
            this.findViewById(R.id.AdminInviteLinkRow).setVisibility(4);
        }
        else {
            this.findViewById(R.id.AdminInviteLinkTitle).setVisibility(0);
            this.findViewById(R.id.AdminInviteLinkRow).setVisibility(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Services start after the base onStart and stop before the base onStop, so they run only
        // between the two.
        this.services.onStart();
    }

    @Override
    public void onStop() {
        this.services.onStop();
        super.onStop();
    }

}
