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
     * Copies the text currently shown in the given view; nothing is copied if the clipboard
     * service is unavailable.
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
        // Any click on this screen first sets the flag that asks for a rating.
        ComdroidApplication application = getComdroidApplication();
        if(application != null) {
            application.setShowAskForRating(true);
        }

        // Sharing needs the user and extras. Without them, no later check matches this id, so the
        // click does nothing more.
        if(v.getId() == 2131362032 && AppSession.currentUser != null && AppSession.currentUser.getExtras() != null) {


            String text = getString(2131951949, AppSession.currentUser.getDomain(), AppSession.currentUser.getExtras().id, AppSession.currentUser.getExtras().invitationCode);

            ShareCompat.IntentBuilder builder = new ShareCompat.IntentBuilder(this);
            builder.setType("text/plain").setChooserTitle(2131951945).setText(text).startChooser();

            return;
        }

        // Without extras this click falls through and does nothing, since no later check matches
        // this id.
        if(v.getId() == 2131362030 && AppSession.currentUser != null) {
            if(AppSession.currentUser.getExtras() != null) {
                copyTextToClipboard(2131362034);
                return;
            }
        }

        if(v.getId() == 2131362031) {
            copyTextToClipboard(2131362037);
        }
        else if(v.getId() == 2131362029) {
            copyTextToClipboard(2131362033);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the base activity reads it as disabled.
        this.adsEnabled = false;
        super.onCreate(savedInstanceState);
        this.setContentView(2131558477);
        this.services.onStart();

        ViewGroup container = (ViewGroup)findViewById(2131362237);
        this.getLayoutInflater().inflate(2131558441, container);

        ((Button)this.findViewById(2131362032)).setOnClickListener(this);
        ((Button)this.findViewById(2131362030)).setOnClickListener(this);
        ((Button)this.findViewById(2131362031)).setOnClickListener(this);
        ((Button)this.findViewById(2131362029)).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the screen closes whenever the app goes offline or the user
        // is gone.
        if(!ComdroidApi.online || AppSession.currentUser == null) {
            this.finish();
            return;
        }

        ((TextView)this.findViewById(2131362037)).setText(this.getString(2131951948, new Object[]{AppSession.currentUser.getDomain(), Integer.valueOf(AppSession.currentUser.getExtras().id)}));
        ((TextView)this.findViewById(2131362034)).setText(this.getString(2131951950, new Object[]{AppSession.currentUser.getDomain(), Integer.valueOf(AppSession.currentUser.getExtras().id), AppSession.currentUser.getExtras().invitationCode}));
        ((TextView)this.findViewById(2131362033)).setText(AppSession.currentUser.getExtras().invitationCode);

        if(AppSession.isSpanishHost() || AppSession.isSegundaHost()) {
            // Visibility 4 is View.INVISIBLE, which hides these views but keeps their layout
            // space; 0 is View.VISIBLE.
            this.findViewById(2131361815).setVisibility(4);
            this.findViewById(2131361814).setVisibility(4);
        }
        else {
            this.findViewById(2131361815).setVisibility(0);
            this.findViewById(2131361814).setVisibility(0);
        }
    }

    @Override
    public void onStop() {
        this.services.onStop();
        super.onStop();
    }

}
