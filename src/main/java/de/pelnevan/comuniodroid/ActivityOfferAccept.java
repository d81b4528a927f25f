/*
 * Asks the user to confirm or cancel one entry of AppSession.otherRoundPlayers. onCreate picks
 * that entry by the "index" extra and re-locates it through the "offerid" extra when the two
 * disagree. It shows the entry with accept or abort wording, then lists other pending entries for
 * the same player. Either button finishes the activity with a result carrying the index, the
 * accept flag and whether OK was pressed.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Activity class which asks user to confirm or decline an offer.
 */
public class ActivityOfferAccept extends Activity implements View.OnClickListener {
	
	private final String TAG = "ActivityOfferAccept";
	
	/**
	 * Copied from the "accept" extra and sent back unchanged in the result.
	 */
	private boolean accepted = false;
	
	/**
	 * May be corrected in onCreate; the result reports the corrected value.
	 */
	private int index = 0;

	public ActivityOfferAccept() {
	}

	@Override
	public void onClick(View paramView) {
		Intent localIntent = new Intent();
		localIntent.putExtra("index", this.index);
		localIntent.putExtra("accept", accepted);
		// Only buttonOK sets exec to true; buttonAbort, the other bound view, sets it to false.
		if (paramView.getId() == R.id.buttonOK) {
			localIntent.putExtra("exec", true);
		} else {
			localIntent.putExtra("exec", false);
		}
		// -1 is Activity.RESULT_OK, so the caller gets the extras for both buttons.
		setResult(-1, localIntent);
		finish();
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		getWindow().getDecorView();
		super.onCreate(paramBundle);
		index = getIntent().getIntExtra("index", -1);
		long id = getIntent().getLongExtra("offerid", -1);
		ArrayList<Player> list = AppSession.otherRoundPlayers;
		// On a null list or an index out of range, onCreate returns before setContentView, so no
		// layout or button listeners are set.
		if(list == null)
		{
			Logging.Write(TAG, "this shouldnt happen");
			return;
		}
		if(index >= list.size() || index < 0)
		{
			Logging.Write(TAG, "this shouldnt happen 2");
			return;
		}
		Player offer = AppSession.otherRoundPlayers.get(index);
		// offerid is matched against marketValue: if index 2 holds value 5 but offerid is 7 and
		// index 4 holds 7, index becomes 4; with no match the original entry stays.
		if(offer.marketValue > 0 && id > 0 && offer.marketValue != id)
		{
			for(int i = 0; i < AppSession.otherRoundPlayers.size(); ++i)
			{
				if(AppSession.otherRoundPlayers.get(i).marketValue == id)
				{
					index = i;
					offer = AppSession.otherRoundPlayers.get(index);
					break;
				}
			}
		}
		accepted = getIntent().getBooleanExtra("accept", false);
		// Entries without a lineup use the plain offer layout; both views must contain buttonOK,
		// buttonAbort, textButtonText and otherOffersContainer.
		if (offer.lineup == null) {
			setContentView(offer.createPlainView(this, R.layout.item_student_offer));
		} else {
			setContentView(offer.createSquadView(this));
		}
		findViewById(R.id.buttonOK).setOnClickListener(this);
		findViewById(R.id.buttonAbort).setOnClickListener(this);
		Button padding = (Button) findViewById(R.id.buttonOK);
		TextView buttonText = (TextView) findViewById(R.id.textButtonText);

		if (accepted) {
			padding.setText(R.string.button_accept_offer);
			buttonText.setText(R.string.info_accept_offer);
		} else {
			padding.setText(R.string.button_abort_offer);
			buttonText.setText(R.string.info_abort_offer);		
		}
		
		boolean offerView = false;
		// The chosen entry is skipped; only pending entries for the same playerId are listed.
		for(int i = 0; i < AppSession.otherRoundPlayers.size(); ++i)
		{
			if(i == this.index)
				continue;
			Player other = AppSession.otherRoundPlayers.get(i);
			if(other.playerId == offer.playerId)
			{
				if(other.offerStatus == Player.OfferStatus.pending)
				{
					ViewGroup group = (ViewGroup) other.createPlainView(this, R.layout.item_student_offer_plain);
					
					((ViewGroup)findViewById(R.id.otherOffersContainer)).addView(group);
					offerView = true;
				}
			}
		}
		
		// A text placeholder is shown when no other pending offer was found.
		if(!offerView)
		{
			TextView child = new TextView(this);
			child.setText(getString(R.string.info_no_other_offers));
			((ViewGroup)findViewById(R.id.otherOffersContainer)).addView(child);
		}
	}
}
