/*
 * Wires the offer-price controls of a player list row and sends queued market actions.
 * setupFastSelect installs a thousand-separator watcher once per offer field and replaces any
 * earlier intent-clearing watcher. When the row has the fast-select block, it also fills a default
 * price and attaches PriceFastSelect listeners to the price buttons. Each listener writes its
 * fixed price, or a value taken from the clicked view's Integer tag, into the offer field.
 * SubmitFromMarket toggles a player's queued market intent and refreshes the submit button of
 * whichever fragment still exists. ExecuteMarketIntends sends the queued players in the background
 * and hands a localized error text back to the fragment.
 */
package de.pelnevan.comuniodroid;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.data.IntegerThousandSeparator;
import de.pelnevan.comuniodroid.fragments.LineupFragment;
import de.pelnevan.comuniodroid.fragments.MarketFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PriceFastSelect implements View.OnClickListener {

	/**
	 * Can be called again on a reused row view: tags on the offer view store the watchers, so the
	 * separator is added only once and the previous update watcher is removed before a new one
	 * bound to this player is added.
	 */
	public static void setupFastSelect(final View view, final Player player)
	{
		if(view == null)
			return;

		// The presence of the FastSelect container decides whether price buttons are wired; rows
		// without it only get the watchers.
		boolean forAdmin = view.findViewById(R.id.FastSelect) != null;
		TextView offerView = (TextView)view.findViewById(R.id.OfferMoney);
		if(offerView != null)
		{
			// The tag both marks and holds the separator watcher, so a second call finds it and
			// does not stack another one.
			if(offerView.getTag(R.id.QuickbuyTextwatcherSeparator) == null)
			{
				offerView.setTag(R.id.QuickbuyTextwatcherSeparator, new IntegerThousandSeparator());
				offerView.addTextChangedListener((TextWatcher)offerView.getTag(R.id.QuickbuyTextwatcherSeparator));
			}
			// Removing the watcher from an earlier call matters, otherwise edits would also clear
			// the intent of the player this row showed before.
			if(offerView.getTag(R.id.QuickbuyTextwatcherUpdateText) != null)
				offerView.removeTextChangedListener((TextWatcher)offerView.getTag(R.id.QuickbuyTextwatcherUpdateText));
		}
		// The three buttons are used without null checks, so a layout containing FastSelect must
		// contain all of them.
		if(forAdmin && offerView != null)
		{
			// The offer field is prefilled next: the player's own pending offer when offerById
			// equals the own id, otherwise the larger of value and price when ownerId is 1, else
			// value.
			View buttonPrice = view.findViewById(R.id.ButtonMarketValue);
			View buttonPriceInc = view.findViewById(R.id.ButtonMarketValuePlus10Perc);
			View buttonRecommendedPrice = view.findViewById(R.id.ButtonRecommendedPrice);
			
			// defaultvalue
			if(player.offerById == State.getOwnIdSafe())
				offerView.setText("" + player.offer);
			else if(player.ownerId == 1)
				offerView.setText("" + Math.max(player.value, player.price));
			else
				offerView.setText("" + player.value);
			
			// Rows with ownerId 1 use the larger of value and price and get no demand view; other
			// rows use value and pass the MoneyRequested view, so a negative-tag click can write
			// into it.
			if(player.ownerId == 1)
			{
				buttonPrice.setOnClickListener(new PriceFastSelect(offerView, null, Math.max(player.value, player.price), false));
				buttonPriceInc.setOnClickListener(new PriceFastSelect(offerView, null, Math.max(player.value, player.price), true));
			}
			else
			{
				TextView marketdemandView = (TextView)view.findViewById(R.id.MoneyRequested);
				buttonPrice.setOnClickListener(new PriceFastSelect(offerView, marketdemandView, player.value, false));
				buttonPriceInc.setOnClickListener(new PriceFastSelect(offerView, marketdemandView, player.value, true));
			}
			// The recommended-price button is shown only when price is at least 160000, and then
			// writes price unchanged.
			if(player.price >= 160000)
			{
				buttonRecommendedPrice.setVisibility(View.VISIBLE);
				buttonRecommendedPrice.setOnClickListener(new PriceFastSelect(offerView, null, player.price, false));
			}
			else
				buttonRecommendedPrice.setVisibility(View.GONE);
		}
		if(offerView != null)
		{
			final Player fplayer = player;
			final View fview = view;
			// This watcher is added after the default text is set, so only later edits (typing or
			// fast-select clicks) drop the player's queued intent and switch the row to the yellow
			// border.
			offerView.setTag(R.id.QuickbuyTextwatcherUpdateText, new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Logging.Write("COUNT", "" + count);
					if(fplayer.marketIntend != null)
					{
						fplayer.marketIntend = null;
						fview.setBackgroundResource(R.drawable.listborderbottomyellow);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			offerView.addTextChangedListener((TextWatcher)offerView.getTag(R.id.QuickbuyTextwatcherUpdateText));
		}
	}

	/**
	 * With increase10, a tenth is added by integer division: 1,234,567 becomes 1,234,567 + 123,456
	 * = 1,358,023.
	 */
	private PriceFastSelect(TextView offerView, TextView demannView, int price, boolean increase10)
	{
		this.offerView = offerView;
		this.demandView = demannView;
		this.price = price;
		if(increase10)
			this.price += price / 10;
	}
	
	private final TextView offerView;
	private final TextView demandView;
	/**
	 * Not final because the constructor may raise it after the first assignment.
	 */
	private int price;

	@Override
	public void onClick(View v) {
		// A tag on the clicked view must be an Integer or the cast throws. No tag or 0 writes the
		// stored price. A negative tag goes to the demand field and empties the offer; a positive
		// tag becomes the offer and empties the demand.
		int tag = 0;
		if(v.getTag() != null)
			tag = ((Integer)v.getTag()).intValue();
		if(tag == 0)
			offerView.setText("" + price);
		else if(tag < 0)
		{
			if(demandView != null)
				demandView.setText("" + tag);
			offerView.setText("");
		}
		else	// explicit offer price
		{
			offerView.setText("" + tag);
			if(demandView != null)
				demandView.setText("");
		}
	}

	/**
	 * Keeps only weak references to the row and its fragment, so a listener outliving its screen
	 * does not keep them alive; the constructor used decides which of the two fragment references
	 * stays null.
	 */
	public static class SubmitFromMarket implements View.OnClickListener
	{
		private WeakReference<View> viewRef;
		private Player player;
		private WeakReference<LineupFragment> lineupRef = null;
		private WeakReference<MarketFragment> marketRef = null;
		
		public SubmitFromMarket(MarketFragment marketFragment, View listview, Player player)
		{
			this.viewRef = new WeakReference<View>(listview);
			this.player = player;
			this.marketRef = new WeakReference<MarketFragment>(marketFragment);
		}
		
		public SubmitFromMarket(LineupFragment lineupFragment, View listview, Player player)
		{
			this.viewRef = new WeakReference<View>(listview);
			this.player = player;
			this.lineupRef = new WeakReference<LineupFragment>(lineupFragment);
		}
		
		public void onClick(View v) {
			if(State.accountInfo == null)
				return;
			
			LineupFragment lineupFragment = null;
			if(lineupRef != null)
				lineupFragment = lineupRef.get();
			MarketFragment marketFragment = null;
			if(marketRef != null)
				marketFragment = marketRef.get();
			
			// If the row view has been collected, the click does nothing, not even a button
			// refresh.
			View listView = viewRef.get();
			if(listView == null)
				return;
			// Works as a toggle: a queued intent is cleared and the row reset to the plain border
			// with OfferState hidden; otherwise Player.UpdateQuickbuy records one using the
			// clicked button's id.
			if(player.marketIntend != null)
			{
				player.marketIntend = null;
				listView.setBackgroundResource(R.drawable.listborderbottom);
				listView.findViewById(R.id.OfferState).setVisibility(View.GONE);
			}
			else
				player.UpdateQuickbuy(listView, v.getId());
			// update Execute-button
			if(marketFragment != null)
				marketFragment.updateSubmitButton();
			if(lineupFragment != null)
				lineupFragment.updateSubmitButton();
			return;
		}
	}
	
	/**
	 * succeeded starts true and is overwritten by the parser's result; the parser also fills
	 * message with error text.
	 */
	public static class ExecuteMarketIntends extends AsyncTaskBase {
		Message message;
		ArrayList<Player> intends;
		boolean succeeded = true;
		
		public ExecuteMarketIntends(ActivityBase activity, FragmentBase fragment, ArrayList<Player> intends)
		{
			super(activity, fragment);
			this.intends = intends;
			message = new Message();
		}

		protected void onPostExecute(Void unused)
		{
			super.onPostExecute(unused);
			ActivityBase activity = getActivity();
			FragmentBase fragment = (FragmentBase)getFragment();
			if(activity == null || fragment == null)
				return;
			// UpdateAfterUserTask runs on success and failure alike, before any error text reaches
			// the fragment.
			activity.UpdateAfterUserTask(0);
			if(!succeeded)
			{
				// Three known error keys are replaced by localized strings and any other text
				// passes through unchanged; message.text must be non-null here or compareTo
				// throws.
				if(message.text.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0)
					message.text = activity.getResources().getString(R.string.tradable_banned_from_market_hint);
				else if(message.text.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0)
					message.text = activity.getResources().getString(R.string.tradable_has_accepted_offer_hint);
				else if(message.text.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0)
					message.text = activity.getResources().getString(R.string.tradable_not_put_on_market_further_allowed_hint);
			}
			// Only MarketFragment and LineupFragment receive the error, through their
			// quickbuyerror field.
			if(!succeeded && fragment instanceof MarketFragment)
				((MarketFragment)fragment).quickbuyerror = message.text;
			if(!succeeded && fragment instanceof LineupFragment)
				((LineupFragment)fragment).quickbuyerror = message.text;
		}
		
		protected void onPreExecute ()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the result is read in onPostExecute.
			succeeded = ComunioParser.ExecuteMarketIntends(intends, message);
			return null;
		}
		
	}
};
