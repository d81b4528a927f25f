/*
 * Runs two screens of one Android fragment class, picked by viewType: the list of the user's own
 * players, with quick market actions and season-change picks, and the lineup editor drawn on a
 * playing field, in normal or live mode. The lineup itself lives in the shared State.ownTeam
 * players (inlineup/posInLineup or live_inlineup/live_pos) and in the State formation counts.
 * collectLineupPlayers splits those players into per-line lists, refreshLineupView turns the lists
 * into badge views, and a tap on a slot opens ActivityChooseLineupItem, whose result
 * onActivityResult writes back to the players. backupPlayers takes a snapshot of the team and
 * counts, which hasLineupChanges, lineupChanged and RevertTeam compare against or restore.
 * SaveLineupTask uploads the lineup in the background; when a joker, a pro formation or a live
 * change must be paid for, the billing purchase runs first and PurchaseFinished starts the save.
 */
package de.pelnevan.comuniodroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.pelnevan.comuniodroid.ActivityChooseFromList;
import de.pelnevan.comuniodroid.ActivityChooseLineupItem;
import de.pelnevan.comuniodroid.AnalyticsWrapper;
import de.pelnevan.comuniodroid.ComdroidApplication;
import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.DialogAlert;
import de.pelnevan.comuniodroid.DomainInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Message;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.PriceFastSelect;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.ViewSetupLineup;
import de.pelnevan.comuniodroid.billing.AndroidBilling;
import de.pelnevan.comuniodroid.billing.PurchaseManagerListener;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.AsyncHttpGet;
import de.pelnevan.comuniodroid.compat.AsyncTaskBase;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.compat.DoNotShowAgainDialog;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.OwnPlayerlistAdapter;
import de.pelnevan.comuniodroid.compat.SortedPlayerListFilter;
import de.pelnevan.comuniodroid.compat.SortedPlayerlist;
import de.pelnevan.comuniodroid.compat.SortedPlayerlistAdapter;
import de.pelnevan.comuniodroid.compat.ViewFactory;
import de.pelnevan.comuniodroid.data.AdmobIAB;
import de.pelnevan.comuniodroid.data.MarketIntend;
import de.pelnevan.comuniodroid.data.SponsoredPlayingField;
import de.pelnevan.comuniodroid.data.TrackedLinkStarter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class LineupFragment extends FragmentBase implements OnClickListener, OnCheckedChangeListener, PurchaseManagerListener 
{
	private static final String logTag = "LineupFragment";

	// Lineup positions are counted from one, the GET* request codes from zero.
	public static final int GETSTR = 0;
	public static final int GETMID = 1;
	public static final int GETDEF = 2;
	public static final int GETGOA = 3;
	
	/**
	 * One SKU covers every paid save: pro formations, joker use and live substitutions. After a
	 * paid save, onPostExecute consumes it so that it can be bought again for the next change.
	 */
	private static final String proLineupSku = "comunio_pro_lineup_once";
	/**
	 * Obtained lazily in updateProUi, and only when a payment may be due, so it stays null for
	 * free lineups. refreshLineupView treats a null billing as the signal to fall back from a pro
	 * formation. onDestroy unregisters the listener and clears the reference.
	 */
	private AndroidBilling billing = null;
	
	/**
	 * refreshPlayerView shows this text once in the quick-buy description and then resets it to
	 * empty, so the next refresh shows the default hint again.
	 */
	public String quickbuyerror = "";
	
	/**
	 * Chooses which player flags and which formation counts every method here reads and writes:
	 * live_inlineup/live_pos/live_substitute with State.num*Live when true, or
	 * inlineup/posInLineup/substitute with State.num* when false. Set through
	 * setIsShowingLiveLineup.
	 */
	private boolean showingLive = false;
	/**
	 * Copied from billing.hasPurchase in updatePurchaseUi. It is reset to false after the SKU is
	 * consumed, so the next paid change asks for a purchase again.
	 */
	private boolean proPurchased = false;

	/**
	 * Passed to the empty placeholder players that trimToSlots creates for unfilled slots.
	 */
	private final DateHelper dateHelper = new DateHelper();	
	
	// reference to players
	private static ArrayList<Player> ownTeamRef = State.ownTeam;

	// backup
	private static ArrayList<Player> backupTeam = null;
	
	/**
	 * The formation counts, normal and live, at the time of backupPlayers. lineupChanged treats
	 * null as changed, and RevertTeam restores only when it is present.
	 */
	private static LineupFragment.LineupBackup backupLineup = null;
	
	/**
	 * Makes onVisible send the visibility request at most once for each fragment instance.
	 */
	private boolean bannerPending = true;
	/**
	 * True while the season-change selection mode is on. It follows the toggle button in
	 * onCheckedChanged and is set back to false after SaveSeasonChangeTask succeeds.
	 */
	private boolean nextSeasonChecked = false;
	
	/**
	 * Ids of the players picked for the season change. refreshPlayerView rebuilds it from the
	 * Player.nextseason flags, and onCheckedChanged limits it to five entries.
	 */
	private final Vector<Integer> nextSeasonIds = new Vector<>();

	// state for quickbuy view
	private static boolean quickBuyEnabled = false;
	
	/**
	 * The button that shows the formation string. refreshLineupView clears it first and sets it
	 * again only when an activity is present, so applyLineupString updates the label only while a
	 * view exists.
	 */
	private Button systemButton = null;

	// playerlists
	private final ArrayList<Player> strikers = new ArrayList<>();
	/**
	 * collectLineupPlayers clears and refills the four line lists. After trimToSlots each one
	 * holds exactly the formation count for its line, with id-0 placeholders in the empty slots;
	 * SaveLineupTask, hasLineupChanges and fillLines read them in that form.
	 */
	private final ArrayList<Player> midfielders = new ArrayList<>();
	private final ArrayList<Player> defenders = new ArrayList<>();
	private final ArrayList<Player> goalkeepers = new ArrayList<>();
	/**
	 * Every player flagged as a substitute for the current mode. It is not trimmed and not padded,
	 * so it can hold more or fewer than four entries.
	 */
	private final ArrayList<Player> substitutes = new ArrayList<>();
	
	// variables and references for visualizing lineup
	private static final ArrayList<LinearLayout> lineupLayouts = new ArrayList<>();
	/**
	 * Created only when a sponsored field is enabled and a click URL exists. Once set it is kept,
	 * so later refreshes use it even if that condition changes.
	 */
	private SponsoredPlayingField playingField = null;
	
	/**
	 * Snapshot of the normal and the live formation counts, so that RevertTeam can restore both
	 * modes and lineupChanged can compare either one.
	 */
	private static class LineupBackup
	{
		int numStr;
		int numMid;
		int numDef;
		int numGoa;
		int numStrLive;
		int numMidLive;
		int numDefLive;
		int numGoaLive;
	}

	/**
	 * Appends the price only when a price is known, a payment is due and the SKU is not owned yet.
	 * In every other case the plain save label is returned.
	 */
	private String saveButtonText() {
		if ((priceText != null) && needsPayment() && !proPurchased) {
			return getString(R.string.SaveLineupPrice, priceText);
		}
		return getString(R.string.SaveLineup);
	}

	/** Placeholder object that passes some information about a Player Slot in a lineup into the click handler.
	 * Includes the id of the current player, 0 if empty. */
	@SuppressWarnings("CanBeFinal")
	private static class PlayerSlotClickListener implements OnClickListener
	{
		/**
		 * Id of the player shown in this slot, 0 when empty. It is changed through setCurrentId
		 * after each edit, so the badge keeps its listener and the next tap reports the right old
		 * id.
		 */
		public int currentId;
		/**
		 * One of the GET* codes. It is also the request code, so onActivityResult knows which line
		 * the result belongs to.
		 */
		public final int pos;
		public boolean live;
		/**
		 * The lineup position number the slot stands for, counted from one across all lines. Empty
		 * field slots get posNr + j from fillLines, and substitute slots get 0.
		 */
		public int posNr;

		/**
		 * The view id of the badge, j within its row for field slots. onActivityResult finds the
		 * badge again with findViewById on this id, after adding 100 for substitute slots.
		 */
		final int batchIndex;
		/**
		 * Index into lineupLayouts for field slots; -1 marks a substitute slot.
		 */
		final int lineIndex;
		/**
		 * The fragment is held only weakly, so onClick does nothing once the fragment has been
		 * collected.
		 */
		WeakReference<LineupFragment> fragmentRef = null;

		@Override
		public void onClick(View v) {
			LineupFragment f = fragmentRef.get();
			if (f == null)
				return;
			// onActivityResult later reads id, oldid, bid, lid and posNr from the result, so these
			// extras carry the slot's identity through the chooser.
			Intent i = new Intent(f.getActivity(), ActivityChooseLineupItem.class);
			i.putExtra("pos", pos);
			i.putExtra("curid", currentId);
			i.putExtra("bid", batchIndex);
			i.putExtra("lid", lineIndex);
			i.putExtra("posNr", posNr);
			i.putExtra("live", live);
			// The request code is pos (0 to 3), which falls into the GET* cases of
			// onActivityResult.
			f.startActivityForResult(i, pos);
		}

		PlayerSlotClickListener(LineupFragment fragment, int position, int bid, int lid, int currentPlayerId, int positionNr, boolean live) {
			pos = position;
			batchIndex = bid;
			lineIndex = lid;
			currentId = currentPlayerId;
			this.live = live;
			posNr = positionNr;
			fragmentRef = new WeakReference<>(fragment);
		}

		/** Sets the current id of the active slot. This way we can use the same OnClickListener for every slot and only
		 * have to update its id in case we add or remove a player.
		 * 
		 * @param id	ID of current player. */
		void setCurrentId(int id) {
			currentId = id;
		}
	}

	/**
	 * Opens the formation chooser with request code 4, which onActivityResult hands to
	 * applyLineupString. The choices extra is 1 for gameType 2 and 0 for every other game type.
	 */
	private static class ChooseLineupClickListener implements OnClickListener
	{
		WeakReference<LineupFragment> fragmentRef = null;

		@Override
		public void onClick(View v) {
			LineupFragment f = fragmentRef.get();
			if (f == null)
				return;
			Intent i = new Intent(f.getActivity(), ActivityChooseFromList.class);
			if (State.gameType == 2)
				i.putExtra("choices", 1);
			else
				i.putExtra("choices", 0);
			f.startActivityForResult(i, 4);
		}

		ChooseLineupClickListener(LineupFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}
	}

	/**
	 * Takes a snapshot of the lineup in the constructor on the calling thread, uploads it in
	 * doInBackground, then on success refreshes the view and consumes a paid purchase in
	 * onPostExecute.
	 */
	private static class SaveLineupTask extends AsyncTaskBase {
		/**
		 * Maps lineup position number to player id.
		 */
		private final  SparseIntArray playerIds = new SparseIntArray();
		/**
		 * One substitute id per base position. When several substitutes share a base position, the
		 * last one in team order overwrites the earlier ones.
		 */
		private final HashMap<Player.pos, Integer> substitutePositions = new HashMap<>();
		private boolean success = true;
		/**
		 * Taken in the constructor, so onPostExecute decides about consuming the purchase from the
		 * state as it was when the save began.
		 */
		private boolean lineupChanged = false;
		private boolean live;
		private boolean needsPayment;
		SaveLineupTask(ActivityBase activity, LineupFragment f,
					   final ArrayList<Player> goalkeepers, final ArrayList<Player> defenders,
					   final ArrayList<Player> midfielders, final ArrayList<Player> strikers, final boolean live, final boolean needsPayment) {
			super(activity, f);

			this.live = live;
			this.needsPayment = needsPayment;
			ArrayList<Player> players = new ArrayList<>(strikers);
			players.addAll(midfielders);
			players.addAll(defenders);
			players.addAll(goalkeepers);
			lineupChanged = f.lineupChanged();

			for (int p = 0; p < players.size(); p++)
			{
				Player player = players.get(p);
				// The position key comes from live_pos in live mode and from posInLineup
				// otherwise.
				int playerPos = live ? player.live_pos : player.posInLineup;
				int playerId = player.id;
				// Placeholders from trimToSlots have id 0 and a positive position, so they are
				// skipped; every real player is sent. For example, an empty slot with pos 5 and id
				// 0 is left out, while a player with id 42 at position 3 becomes put(3, 42).
				if ((playerId != 0) || (playerPos <= 0))
					playerIds.put(live ? player.live_pos : player.posInLineup, playerId);
			}

			// Substitutes are sent only for pro accounts; for all others the map stays empty.
			if ((State.accountInfo != null) && State.accountInfo.proPlayer) {
				// Save substitutes
				final ArrayList<Player> all = State.ownTeam;
				for (int p = 0; p < all.size(); p++)
				{
					Player player = all.get(p);
					if ((live) ? player.live_substitute : player.substitute)
					{
						int playerId = all.get(p).id;
						Player.pos position = all.get(p).position;
						// Each base line accepts three position values, the same groups that
						// applyLineupString and collectLineupPlayers use, so substitutes from any
						// game type land on the str/mid/def/goal key.
						if (position == Player.pos.str ||
								position == Player.pos.dri ||
								position == Player.pos.nor)
							substitutePositions.put(Player.pos.str, playerId);
						if (position == Player.pos.mid ||
								position == Player.pos.eng ||
								position == Player.pos.bia)
							substitutePositions.put(Player.pos.mid, playerId);
						if (position == Player.pos.def ||
								position == Player.pos.team ||
								position == Player.pos.alp)
							substitutePositions.put(Player.pos.def, playerId);
						if (position == Player.pos.goal ||
								position == Player.pos.lead ||
								position == Player.pos.ski)
							substitutePositions.put(Player.pos.goal, playerId);
					}
				}
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// If the fragment is gone by now, nothing is uploaded and success stays true.
			LineupFragment f = (LineupFragment) getFragment();
			if (f == null)
				return null;
			if (live) {
				success = ComunioParser.SaveLiveLineup(playerIds, substitutePositions, needsPayment);
			} else {
				// The formation string is sent only with normal saves; the live call takes none.
				success = ComunioParser.SaveLineup(playerIds, substitutePositions, f.lineupString, needsPayment);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			ActivityBase activity = getActivity();
			final LineupFragment f = (LineupFragment )getFragment();
			if (activity == null || f == null)
				return;

			// The event is logged before the success check, so failed saves are counted too.
			AnalyticsWrapper.logGameEvent(activity, "aSetLineup");

			if (!success) {
				DialogAlert.ConnectionErrorDialog(activity, ComunioParser.errorString).show();
				return;
			}

			// Clears the unsaved-changes warning that edits set.
			if (f.viewSetup != null)
				f.viewSetup.setWarningOnLeave(0);

			// Clearing the row list makes refreshLineupView collect the row layouts again before
			// it refills them.
			lineupLayouts.clear();
			State.comNews = null;

			f.refreshLineupView();

			// The SKU is consumed only if payment was needed, billing exists, and the formation
			// changed, live mode is on or a joker is in use. Resetting proPurchased makes the UI
			// ask for a purchase before the next paid save.
			if (needsPayment && (f.billing != null)) {
				if (lineupChanged || f.showingLive || (f.jokerCount > 0)) {
					f.billing.consume(proLineupSku);
					f.proPurchased = false;
					f.logPurchaseEvent(activity);
				}
			}

			State.ShowSpitchDialog(activity, R.string.Warning, R.string.LineupSaved, false);
		}
	}

	/**
	 * Uploads the picked player ids in the background. On success it leaves selection mode and
	 * redraws the list; on failure it shows the connection error.
	 */
	private static class SaveSeasonChangeTask extends AsyncTaskBase
	{
		private final Vector<Integer> playerIds;
		private boolean success = true;
		private final Message m;

		SaveSeasonChangeTask(ActivityBase activity, LineupFragment f, Vector<Integer> playerIds)
		{
			super(activity, f);
			this.playerIds = playerIds;
			m = new Message();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (success)
				success = ComunioParser.SetPlayersForSeasonChange(playerIds, m);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ActivityBase activity = getActivity();
			LineupFragment f = (LineupFragment) getFragment();
			if (activity == null || f == null)
				return;
			if (success) {
				// Leaving selection mode makes refreshPlayerView uncheck the toggle and disable
				// the send button.
				f.nextSeasonChecked = false;
				f.refreshPlayerView();
			}
			if (!success)
				DialogAlert.ConnectionErrorDialog(activity, ComunioParser.errorString).show();
		}
	}

	// assign consecutive lineup positions starting at offset
	void assignLinePositions(ArrayList<Player> players, int offset, int nplayers, Comparator<Player> comparator)
	{
		// Sorts with the given comparator, then numbers the players one after another from offset,
		// which closes gaps. For example, offset 4 with positions 5 and 7 gives 4 and 5. The field
		// it writes depends on showingLive.
		Collections.sort(players, comparator);

		// replace positions
		for (int i = 0; i < players.size(); i++)
		{
			int pos = offset + i;
			if (showingLive)
				players.get(i).live_pos = pos;
			else
				players.get(i).posInLineup = pos;
		}
	}
	
	public LineupFragment() 
	{
		// Defaults to the player list; onCreateView replaces viewType with the one from the
		// arguments.
		fragment_tag = R.id.NavLineup;
		viewType = R.string.ViewPlayers;
	}
	
	/**
	 * For gameType 2 it reads str-mid-def-goa; for every other type it reads def-mid-str. For
	 * example, "4-4-2" means 4 defenders, 4 midfielders and 2 strikers.
	 */
	private String lineupString = "";
	/**
	 * Null until billing reports a price; until then the hint and button texts use their variants
	 * without a price.
	 */
	private String priceText = null;
	/**
	 * Set when the chosen formation string contains "PRO". It makes a changed formation count as a
	 * paid change.
	 */
	private boolean proLineup = false;

	/**
	 * Factory method for this fragment
	 *
	 * @param viewType ID of the view to create: ViewPlayers, ViewLineup
	 * @return A new instance of LineupFragment.
	 */
	public static LineupFragment newInstance(int viewType) {
		// The view type goes into the arguments, so onCreateView can still read it after the
		// system creates the fragment again.
		LineupFragment fragment = new LineupFragment();
		Bundle args = new Bundle();
		args.putInt("viewtype", viewType);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Applies a formation chosen in the chooser. It strips the pro marker, returns if nothing
	 * changed, parses the counts for the game type, takes surplus players off the lines that
	 * shrink, stores the counts for the current mode, then renumbers the positions line by line.
	 */
	private void applyLineupString(String string) {
		Logging.Write(logTag, "lineup change");

		// For example, "3-4-3 PRO" sets proLineup and keeps "3-4-3". updateProUi runs before the
		// equality check, so switching only the pro flag still updates the hint and the price.
		if (string.contains("PRO")) {
			proLineup = true;
			String[] strArr = string.split(" ");
			string = strArr[0];
		} else {
			proLineup = false;
		}
		updateProUi();

		// Returns before the counts are parsed, so choosing the current formation again changes no
		// players.
		if (lineupString.equals(string)) 
			return;

		lineupString = string;

		// get base numbers
		int numSt, numM, numD, numG;
		// The counts before the change, from the normal or live set, which serve as the baseline
		// for removals and for the unsaved warning.
		int orignumSt = State.numStr;
		int orignumM = State.numMid;
		int orignumD = State.numDef;
		int orignumG = State.numGoa;

		if (showingLive) {
			orignumSt = State.numStrLive;
			orignumM = State.numMidLive;
			orignumD = State.numDefLive;
			orignumG = State.numGoaLive;
		}

		// Four fields: strikers, midfielders, defenders, goalkeepers. For example, "2-3-4-1" gives
		// str 2, mid 3, def 4 and goa 1.
		if (State.gameType == 2) {
			numSt = Integer.parseInt(string.split("-")[0]);
			numM = Integer.parseInt(string.split("-")[1]);
			numD = Integer.parseInt(string.split("-")[2]);
			numG = Integer.parseInt(string.split("-")[3]);

			if ((orignumG != numG) || (orignumD != numD) || (orignumM != numM) || (orignumSt != numSt)) {
				if (viewSetup !=null)
					viewSetup.setWarningOnLeave(R.attr.dialogLineupNotSaved);
			}

		} else {
			// Three fields in reverse order, with the goalkeeper count fixed at 1. For example,
			// "4-4-2" gives def 4, mid 4 and str 2.
			numSt = Integer.parseInt(string.split("-")[2]);
			numM = Integer.parseInt(string.split("-")[1]);
			numD = Integer.parseInt(string.split("-")[0]);
			numG = 1;

			if ((numSt != orignumSt) || (numM != orignumM) || (numD != orignumD)) {
				if (viewSetup != null)
					viewSetup.setWarningOnLeave(R.attr.dialogLineupNotSaved);
			}
		}

		// remove players from field
		final ArrayList<Player> all = State.ownTeam;
		// Walks the team backwards and removes players from each shrinking line until the old
		// count reaches the new one, so the last players in team order lose their places. For
		// example, going from 3 strikers to 2 takes one striker out, after which orignumSt equals
		// 2 and no more are removed.
		for (int p = all.size()-1; p >= 0; p--)
		{
			boolean inLineup = showingLive?all.get(p).live_inlineup : (!all.get(p).isLiveOnly && all.get(p).inlineup);
			if (!inLineup)
				continue;

			Player.pos position = all.get(p).position;
			// A prepared joker counts on the line of his second position.
			if (all.get(p).useAsJokerPrepare) {
				position = all.get(p).position2;
			}

			if (orignumSt > numSt) {
				if ((position == Player.pos.str) || (position == Player.pos.dri) || (position == Player.pos.nor)) {
					if (showingLive) {
						all.get(p).live_inlineup = false;
						all.get(p).live_pos = 0;
					} else {
						all.get(p).inlineup = false;
						all.get(p).posInLineup = 0;
					}
					// Passing the removed player to updateJoker lowers jokerCount if he was a
					// prepared joker.
					updateJoker(all.get(p), null, GETSTR);
					orignumSt--;
				}
			}

			if (orignumM > numM) {
				if ((position == Player.pos.mid) || (position == Player.pos.eng) || (position == Player.pos.bia)) {
					if (showingLive) {
						all.get(p).live_inlineup = false;
						all.get(p).live_pos = 0;
					} else {
						all.get(p).inlineup = false;
						all.get(p).posInLineup = 0;
					}
					updateJoker(all.get(p), null, GETMID);
					orignumM--;
				}
			}

			if (orignumD > numD) {
				if ((position == Player.pos.def) || (position == Player.pos.team) || (position == Player.pos.alp)) {
					if (showingLive) {
						all.get(p).live_inlineup = false;
						all.get(p).live_pos = 0;
					} else {
						all.get(p).inlineup = false;
						all.get(p).posInLineup = 0;
					}
					updateJoker(all.get(p), null, GETDEF);
					orignumD--;
				}
			}

			if (orignumG > numG) {
				if ((position == Player.pos.goal) || (position == Player.pos.lead) || (position == Player.pos.ski)) {
					if (showingLive) {
						all.get(p).live_inlineup = false;
						all.get(p).live_pos = 0;
					} else {
						all.get(p).inlineup = false;
						all.get(p).posInLineup = 0;
					}
					updateJoker(all.get(p), null, GETGOA);
					orignumG--;
				}
			}
		}

		// update button
		if (systemButton != null)
			systemButton.setText(string);

		// remember new counts
		if (showingLive) {
			// Stored in the count set of the current mode, so the normal and live formations stay
			// separate.
			State.numStrLive = numSt;
			State.numMidLive = numM;
			State.numDefLive = numD;
			State.numGoaLive = numG;
		} else {
			State.numStr = numSt;
			State.numMid = numM;
			State.numDef = numD;
			State.numGoa = numG;
		}

		// build new lists
		final Player.ComparatorLineupPos comparatorLineupPos = new Player.ComparatorLineupPos(showingLive);
		final ArrayList<Player> strikers = new ArrayList<>();
		final ArrayList<Player> midfielders = new ArrayList<>();
		final ArrayList<Player> defenders = new ArrayList<>();
		final ArrayList<Player> goalkeepers = new ArrayList<>();
		for (int p = 0; p < all.size(); p++)
		{
			Player pPerspective = all.get(p);
			Player.pos pos = pPerspective.position;
			if (pPerspective.useAsJokerPrepare) {
				pos = pPerspective.position2;
			}

			boolean inLineup = showingLive?pPerspective.live_inlineup : (pPerspective.inlineup && !pPerspective.isLiveOnly);
			if (!inLineup)
				continue;

			// Which line a player belongs to is decided by the game-specific position of each base
			// line.
			if (pos == Player.GamespecificPositionFromBasePosition(Player.pos.str)) {
				strikers.add(pPerspective);
			}

			if (pos == Player.GamespecificPositionFromBasePosition(Player.pos.mid)) {
				midfielders.add(pPerspective);
			}

			if (pos == Player.GamespecificPositionFromBasePosition(Player.pos.def)) {
				defenders.add(pPerspective);
			}

			if (pos == Player.GamespecificPositionFromBasePosition(Player.pos.goal)) {
				goalkeepers.add(pPerspective);
			}
		}
			
		// The position ranges follow one another: strikers start at 1 and each later line starts
		// after the previous ones. With def 4, mid 4, str 2, strikers get 1-2, midfielders 3-6,
		// defenders 7-10 and the goalkeeper 11.
		assignLinePositions(strikers, 1, numSt, comparatorLineupPos);
		assignLinePositions(midfielders, 1 + numSt, numM, comparatorLineupPos);
		assignLinePositions(defenders, 1 + numSt + numM, numD, comparatorLineupPos);
		assignLinePositions(goalkeepers, 1 + numSt + numM + numD, numG, comparatorLineupPos);

		// Tells the lineup setup that the players changed, so it can update what depends on them.
		if (viewSetup instanceof ViewSetupLineup)
			((ViewSetupLineup)viewSetup).informPlayerListChange();
	}

	/**
	 * Picks the event name from the mode, the joker count and, in normal mode, the pro flag.
	 */
	private void logPurchaseEvent(ActivityBase activity) {
		if (activity == null)
			return;
		if (showingLive) {
			if (jokerCount > 0)
				AnalyticsWrapper.logGameEvent(activity, "PurchaseMatchdaysubWithJoker");
			else {
				AnalyticsWrapper.logGameEvent(activity, "PurchaseMatchdaysub");
			}
		} else {
			if (jokerCount > 0) {
				if (proLineup)
					AnalyticsWrapper.logGameEvent(activity, "PurchaseProlineupWithJoker");
				else
					AnalyticsWrapper.logGameEvent(activity, "PurchaseLineupWithJoker");
			} else {
				AnalyticsWrapper.logGameEvent(activity, "PurchaseProlineup");
			}
		}
	}

	/**
	 * Picks the hint text. In live mode with matchday subs, a negative balance takes precedence.
	 * After that, the variant depends on whether a price is known and whether a joker is in use.
	 */
	private String proHintText() {
		if (showingLive) {
			if (State.accountHasMatchdaySubs()) {
				if ((State.accountBalance() < 0) || (State.accountBalanceOnMatchday() < 0)) {
					return getString(R.string.LineupLivesubNegativeBalance);
				}
			}
			if (priceText != null) {
				if (jokerCount > 0)
					return getString(R.string.LineupPremiumLivesubJokerWithPrice, priceText);
				else
					return getString(R.string.LineupPremiumLivesubWithPrice, priceText);
			} else {
				if (jokerCount > 0)
					return getString(R.string.LineupPremiumLivesubJoker);
				else
					return getString(R.string.LineupPremiumLivesub);
			}
		} else {
			if (priceText != null) {
				if (jokerCount > 0)
					return getString(R.string.LineupPremiumJokerWithPrice, priceText);
				else
					return getString(R.string.LineupPremiumWithPrice, priceText);
			} else {
				if (jokerCount > 0)
					return getString(R.string.LineupPremiumJoker);
				else
					return getString(R.string.LineupPremium);
			}
		}
	}

	/**
	 * Live mode with matchday subs: any joker needs payment, and otherwise a payment is due only
	 * when no free sub is left and the lineup changed. In all other cases a changed pro formation
	 * or any joker needs payment.
	 */
	private boolean needsPayment() {
		if (showingLive && State.accountHasMatchdaySubs()) {
			if (jokerCount > 0)
				return true;
			return !State.accountHasFreeMatchdaySubs() && hasLineupChanges();
		} else {
			return (proLineup && lineupChanged()) || (jokerCount > 0);
		}
	}

	/**
	 * Compares only the formation counts of the current mode, not the players. A missing backup
	 * counts as changed.
	 */
	private boolean lineupChanged() {
		if (backupLineup == null)
			return true;
		if (showingLive) {
			if (backupLineup.numDef != State.numDefLive)
				return true;
			if (backupLineup.numMid != State.numMidLive)
				return true;
			if (backupLineup.numStr != State.numStrLive)
				return true;
			if (backupLineup.numGoa != State.numGoaLive)
				return true;
		} else {
			if (backupLineup.numDef != State.numDef)
				return  true;
			if (backupLineup.numMid != State.numMid)
				return  true;
			if (backupLineup.numStr != State.numStr)
				return  true;
			if (backupLineup.numGoa != State.numGoa)
				return  true;
		}
		return false;
	}

	/**
	 * Only the lineup SKU starts a save; any other SKU is ignored.
	 */
	private void runPurchasedSave(String sku, ActivityBase activity, LineupFragment f) {
		AsyncTaskBase saveLineupTask = null;
		if (sku.equalsIgnoreCase(proLineupSku)) {
			saveLineupTask = new SaveLineupTask(activity, f, f.goalkeepers, f.defenders, f.midfielders, f.strikers, showingLive, f.needsPayment());
		}
		if (saveLineupTask != null) {
			saveLineupTask.execute();
		}
	}

	/**
	 * Reads the price and the ownership, then shows or hides the hint and relabels the save
	 * button. The caller runs it on the UI thread.
	 */
	private void updatePurchaseUi(Activity activity) {
		priceText = billing.GetPriceOfSKU(proLineupSku);
		proPurchased = billing.hasPurchase(proLineupSku);
		if (showingLive) {
			Logging.Write(logTag, (billing.hasPurchase(proLineupSku)) ? "USER OWNS LIVESUB" : "USER DOES NOT OWN LIVESUB");
			TextView textProLineup = (TextView) activity.findViewById(R.id.TextProLineup);
			if (textProLineup != null) {
				// In live mode the hint shows when a joker is in use, or when the SKU is not owned
				// and no free sub is left.
				if ((jokerCount != 0) || (!billing.hasPurchase(proLineupSku) && !State.accountHasFreeMatchdaySubs())) {
					textProLineup.setVisibility(View.VISIBLE);
					textProLineup.setText(proHintText());
				} else {
					textProLineup.setVisibility(View.GONE);
				}
				Button buttonLineupSav = (Button) activity.findViewById(R.id.ButtonLineupSave);
				buttonLineupSav.setText(saveButtonText());
			}
		} else {
			Logging.Write(logTag, (billing.hasPurchase(proLineupSku)) ? "USER OWNS PRO" : "USER DOES NOT OWN PRO");
			// update header
			TextView textProLineup = (TextView) activity.findViewById(R.id.TextProLineup);
			if (textProLineup != null) {
				// In normal mode the hint shows only when the SKU is not owned and there is a
				// joker or a changed pro formation.
				if (!billing.hasPurchase(proLineupSku) && ((jokerCount != 0) || (proLineup && lineupChanged()))) {
					textProLineup.setVisibility(View.VISIBLE);
					textProLineup.setText(proHintText());
				} else {
					textProLineup.setVisibility(View.GONE);
				}
				Button buttonLineupSave = (Button) activity.findViewById(R.id.ButtonLineupSave);
				buttonLineupSave.setText(saveButtonText());
			}
		}
	}

	@Override
	public void PurchaseManagerSetupFinished(boolean success, String sku) {
	}

	@Override
	public void PurchaseManagerQueryInventoryFinished(boolean success, final String sku) {
		// Skips the update when the fragment is detached or the activity is finishing.
		final Activity activity = getActivity();
		if (activity == null)
			return;
		if (activity.isFinishing())
			return;

		// Posted to the UI thread because updatePurchaseUi changes views.
		activity.runOnUiThread(() -> updatePurchaseUi(activity));
	}

	@Override
	public void PurchaseFinished(boolean success, final String sku, int responseCode) {
		// The paid save starts only here, after the purchase callback. Any other outcome leaves
		// the lineup unsaved until the user taps save again.
		if (success || (responseCode == 7)) {
			Logging.Write(logTag, "pmanager: " + sku);
			// now upload the players and lineup info
			final ActivityBase activity = (ActivityBase) getActivity();
			if (activity == null)
				return;
			final LineupFragment f = LineupFragment.this;
			activity.runOnUiThread(() -> f.runPurchasedSave(sku, activity, f));
		}
	}
	
	// Stores the current state to be able to check for changes
	public static void backupPlayers()
	{
		// Each player is copied, so edits to State.ownTeam leave the snapshot unchanged. If the
		// team is null, the snapshot is an empty list, but the counts are still recorded.
		backupTeam = new ArrayList<>();
		if (State.ownTeam != null)
		{
			for (int i = 0; i < State.ownTeam.size(); i++)
			{
				backupTeam.add(new Player(State.ownTeam.get(i)));
			}
		}

		backupLineup = new LineupBackup();
		backupLineup.numStr = State.numStr;
		backupLineup.numMid = State.numMid;
		backupLineup.numDef = State.numDef;
		backupLineup.numGoa = State.numGoa;
		backupLineup.numStrLive = State.numStrLive;
		backupLineup.numMidLive = State.numMidLive;
		backupLineup.numDefLive = State.numDefLive;
		backupLineup.numGoaLive = State.numGoaLive;
	}
	
	// Change lineup if joker is in there
	private int jokerCount = 0;
	/**
	 * Tracks jokers, which only exist for gameType 0. A player counts as a joker in a slot when
	 * his main position differs from the slot's line but his second position matches it. For
	 * example, a midfielder whose second position is str, put into a striker slot, raises
	 * jokerCount from 0 to 1 and is marked prepared; taking him out again lowers it back to 0.
	 */
	void updateJoker(Player remove, Player insert, int method)
	{
		if (State.gameType != 0)
			return;
		// inv stays in place for an unknown method, so no player matches and the count does not
		// change.
		Player.pos correctPosition = Player.pos.inv;
		if (method == GETSTR)
		{
			correctPosition = Player.pos.str;
		}
		else if (method == GETDEF)
		{
			correctPosition = Player.pos.def;
		}
		else if (method == GETMID)
		{
			correctPosition = Player.pos.mid;
		}
		else if (method == GETGOA)
		{
			correctPosition = Player.pos.goal;
		}
		
		// net change of the joker count
		int jokerChange = 0;

		if (insert != null)
		{
			if ((insert.position != correctPosition)
			&& (insert.position2 == correctPosition))
			{
				// A player already paid or already prepared is not counted twice.
				if (!(insert.useAsJokerPaid || insert.useAsJokerPrepare))
				{
					jokerChange = 1;
					jokerCount++;
				}
				insert.useAsJokerPrepare = true;				
			}
		}

		if (remove != null)
		{
			if ( (remove.position != correctPosition)
			&& (remove.position2 == correctPosition) )
			{
				// Jokers already paid for are not taken off the count when they are removed.
				if (remove.useAsJokerPaid == false)
				{
					if (remove.useAsJokerPrepare)
					{
						jokerChange--;
						jokerCount--;
					}
				}
				remove.useAsJokerPrepare = false;
								
			}
		}

		// The pro UI is redrawn only when the count actually changed.
		if (jokerChange != 0)
			updateProUi();
	}
	
	public void RevertTeam()
	{
		// Restores only when both the team snapshot and the count snapshot exist; the joker reset
		// and the redraw below always run.
		if ((backupTeam != null) && (State.ownTeam != null) && (backupLineup != null))
		{
			// Revert to backup
			State.ownTeam.clear();
			Logging.Write(logTag, "reverting");
			for (int i = 0; i < backupTeam.size(); i++)
			{
				// Copies again, so the snapshot survives and can be restored another time.
				State.ownTeam.add(new Player(backupTeam.get(i)));
			}
			State.numStr = backupLineup.numStr;
			State.numMid = backupLineup.numMid;
			State.numDef = backupLineup.numDef;
			State.numGoa = backupLineup.numGoa;
			State.numStrLive = backupLineup.numStrLive;
			State.numMidLive = backupLineup.numMidLive;
			State.numDefLive = backupLineup.numDefLive;
			State.numGoaLive = backupLineup.numGoaLive;
		}
		// Reverted players lose their unsaved joker state, so the count starts over at 0.
		if (jokerCount > 0) {
			jokerCount = 0;
			updateProUi();
		}

		// The line lists are rebuilt before the row layouts are cleared and redrawn, so the views
		// show the restored players.
		collectLineupPlayers();

		lineupLayouts.clear();

		refreshLineupView();
		refreshPlayerView();
		if (viewSetup instanceof ViewSetupLineup)
			((ViewSetupLineup)viewSetup).informPlayerListChange();
	}
	
	/**
	 * Public save entry point. It returns without a message when a payment is due and the SKU is
	 * not owned. With no activity attached it sets savePending, and onAttach starts the save.
	 */
	public void SaveCompleteLineup()
	{
		// do we need to pay to update the team?
		if (proLineup && lineupChanged() || (jokerCount > 0)) {
			// With no billing object this check does not block the save.
			if ((billing != null) && !billing.hasPurchase(proLineupSku))
				return; // not purchased yet
		}

		// Live saves need an account with matchday subs.
		if (showingLive && !State.accountHasMatchdaySubs())
			return;

		if (showingLive && !State.accountHasFreeMatchdaySubs()) {
			if ((billing != null) && !billing.hasPurchase(proLineupSku))
				return; // not purchased yet
		}

		if (getActivity() == null) {
			savePending = true;
			return;
		}

		new SaveLineupTask((ActivityBase)getActivity(), this, goalkeepers, defenders, midfielders, strikers, showingLive, needsPayment()).execute();
	}

	/**
	 * Checks the save tap in order: with no changes it shows a dialog; in live mode with matchday
	 * subs, a negative matchday balance blocks the save, a due payment starts a purchase (the save
	 * follows in PurchaseFinished), and otherwise it saves. In normal mode, accounts with the
	 * event package skip the purchase step.
	 */
	private static class SaveClickListener implements OnClickListener
	{
		WeakReference<LineupFragment> fragmentRef = null;

		@Override
		public void onClick(View v) {
			LineupFragment f = fragmentRef.get();
			if (f == null)
				return;

			final ActivityBase activity = (ActivityBase)f.getActivity();
			if (activity == null)
				return;

			// The check compares against the snapshot from backupPlayers.
			if (!f.hasLineupChanges()) {
				State.ShowSpitchDialog(activity, R.string.Warning, R.string.SaveLinupNoChanges, false);
				return;
			}

			if (f.showingLive && State.accountHasMatchdaySubs()) {
				if (State.accountBalanceOnMatchday() < 0) {
					State.ShowSpitchDialog(activity, R.string.Warning, R.string.LineupLivesubNegativeBalanceMatchday, false);
				} else if (((f.jokerCount > 0) || !State.accountHasFreeMatchdaySubs())
						&& (f.billing != null)
						&& !f.billing.hasPurchase(proLineupSku)) {
					f.billing.purchase(activity, proLineupSku);
				} else {
					new SaveLineupTask(activity, f, f.goalkeepers, f.defenders, f.midfielders, f.strikers, true, f.needsPayment()).execute();
				}
			} else {
				// Without billing, or when the SKU is already owned, the save runs directly.
				if (!State.accountHasEventPackage() && ((f.proLineup && f.lineupChanged()) || (f.jokerCount > 0))
						&& (f.billing != null) && !f.billing.hasPurchase(proLineupSku)) {
					f.billing.purchase(activity, proLineupSku);
				} else {
					new SaveLineupTask(activity, f, f.goalkeepers, f.defenders, f.midfielders, f.strikers, false, f.needsPayment()).execute();
				}
			}
		}

		private SaveClickListener(LineupFragment f) {
			fragmentRef = new WeakReference<>(f);
		}
	}
	
	/**
	 * In the player list it refreshes the adapter; in the lineup view it rebuilds everything.
	 */
	public void notifyPlayerListChange()
	{
		if (viewType == R.string.ViewPlayers) {
			if (playerListAdapter != null)
				playerListAdapter.notifyDataSetChanged();
		}
		if (viewType == R.string.ViewLineup)
		{
			refreshLineupView();
		}
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles three groups of request codes: 4 carries a formation, 5 triggers a full Refresh,
		// and 0 to 3 carry a slot choice whose line is given by the request code.
		if(resultCode == Activity.RESULT_OK)
		{
			final ActivityBase activity = (ActivityBase)getActivity();
			if (activity == null) {
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}

			// get the data and color the batch
			switch (requestCode)
			{
				case 4:
					applyLineupString(data.getStringExtra("choice"));
					break;
				case 5:
					Refresh();
					break;
				case GETSTR:
				case GETMID:
				case GETDEF:
				case GETGOA:
				{
					// A missing extra reads as 0, which the branches below treat as no player.
					int playerId = data.getIntExtra("id", 0);
					int oldId = data.getIntExtra("oldid", 0);
					int batchIndex = data.getIntExtra("bid", 0);
					int lineIndex = data.getIntExtra("lid", 0);
					int actPlayerPos = data.getIntExtra("posNr", 0);

					// A lineIndex of 0 or more means a field slot.
					if (lineIndex >= 0) {
						// The row list may have been cleared or rebuilt while the chooser was
						// open; a result that points past it is logged and ignored.
						if (lineIndex >= lineupLayouts.size()) {
							Logging.Write(logTag, "click error, lineup does not exist.");
							return;
						}

						// Finds the badge by the id fillLines gave it, which is j within its row.
						final View v = lineupLayouts.get(lineIndex).findViewById(batchIndex);

						Logging.Write(logTag, "numbers: " + playerId + " " + oldId + " " + batchIndex + " " + lineIndex);
						if (v != null) {
							if (viewSetup != null) {
								viewSetup.setWarningOnLeave(R.attr.dialogLineupNotSaved);
							}
							Logging.Write(logTag, "CHANGED");
							// There are three cases: a different player replaces the old one, the
							// same player chosen again is removed, or a player goes into an empty
							// slot. Each case updates the flags, the badge, the listener's id and
							// the joker count.
							if (oldId != 0 && oldId != playerId) {
								// A player was replaced by another
								Player po = State.getPlayerFromOwnTeam(oldId);
								Player pn = State.getPlayerFromOwnTeam(playerId);

								if (po != null && pn != null) {
									if (showingLive) {
										po.live_inlineup = false;
										// The new player takes over the old player's position
										// number, and -1 marks the old player as placed nowhere.
										pn.live_pos = po.live_pos;
										pn.live_inlineup = true;
										po.live_pos = -1;
									} else {
										po.inlineup = false;
										pn.posInLineup = po.posInLineup;
										pn.inlineup = true;
										po.posInLineup = -1;
									}
									pn.updateBatch(activity, v, showingLive, false);

									// fillLines stores the listener as the view tag, so it can be
									// updated to match the badge.
									PlayerSlotClickListener listener = (PlayerSlotClickListener) v.getTag();
									listener.setCurrentId(playerId);

									// The request code equals the slot's GET* code, which tells
									// updateJoker the line.
									updateJoker(po, pn, requestCode);
								}
							} else if (oldId != 0) {
								// The same player was chosen again: remove him
								Player p = State.getPlayerFromOwnTeam(oldId);
								if (p != null) {
									if (showingLive) {
										p.live_inlineup = false;
										p.live_pos = -1;
									}
									else
									{
									    p.inlineup = false;
									    p.posInLineup = -1;
									}
									Player.unsetBatch(activity, v);

									PlayerSlotClickListener listener = (PlayerSlotClickListener) v.getTag();
									listener.setCurrentId(0);
									updateJoker(p, null, requestCode);
								}
							} else if (oldId != playerId) {
								// Added a new player
								Player p = State.getPlayerFromOwnTeam(playerId);
								if (p != null) {
									if (showingLive) {
										p.live_inlineup = true;
										// The new player gets the slot's position number from the
										// posNr extra.
										p.live_pos = actPlayerPos;
									} else {
										p.inlineup = true;
										p.posInLineup = actPlayerPos;
									}
									p.updateBatch(activity, v, showingLive, false);

									PlayerSlotClickListener listener = (PlayerSlotClickListener) v.getTag();
									listener.setCurrentId(playerId);

									updateJoker(null, p, requestCode);
								}
							}

							// Refresh own team for now
							if (viewSetup != null) {
								// The lineup view and the player list are separate fragment
								// instances; the lineup one rebuilds its line lists and the
								// players one redraws its list.
								LineupFragment lineupFragment = (LineupFragment) viewSetup.getFragmentById(R.string.ViewLineup);
								LineupFragment playersFragment = (LineupFragment) viewSetup.getFragmentById(R.string.ViewPlayers);
								if (lineupFragment != null)
									lineupFragment.collectLineupPlayers();
								if (playersFragment != null)
									playersFragment.refreshPlayerView();
							}
						}
					} else {
						// a negative line index marks a substitute slot
						LineupFragment playersFragment = null;
						if (viewSetup != null) {
							playersFragment = (LineupFragment) viewSetup.getFragmentById(R.string.ViewPlayers);
						}
						Logging.Write(logTag, "numbers: " + playerId + " " + oldId + " " + batchIndex + " " + lineIndex);
						// Substitute badges carry ids from 100 upward, so the bid gets 100 added.
						// For example, bid 2 finds the view with id 102.
						View vi = activity.findViewById(R.id.substitutelayout);
						batchIndex += 100;
						final View v2 = vi.findViewById(batchIndex);
						// The same id coming back means the slot is cleared; a returned 0 for an
						// empty slot changes nothing.
						if (playerId == oldId)
						{
							if (oldId != 0) {
								final Player p = State.getPlayerFromOwnTeam(oldId);
								if (p != null) {
									if (showingLive) {
										p.live_substitute = false;
									} else {
										p.substitute = false;
									}
									Player.unsetBatch(activity, v2);
									PlayerSlotClickListener listener = (PlayerSlotClickListener) v2.getTag();
									listener.setCurrentId(0);
								}

								if (viewSetup != null) {
									viewSetup.setWarningOnLeave(R.attr.dialogLineupNotSaved);
								}

								if (playersFragment != null)
									playersFragment.refreshPlayerView();
							}
						} else {
							// remove the old player
							if (oldId != 0) {
								final Player oldPlayer = State.getPlayerFromOwnTeam(oldId);
								if (oldPlayer != null) {
									if (showingLive) {
										oldPlayer.live_substitute = false;
									} else {
										oldPlayer.substitute = false;
									}
								}
							}

							// add the new player
							final Player p = State.getPlayerFromOwnTeam(playerId);
							if (p != null) {
								if (showingLive) {
									p.live_substitute = true;
								} else {
									p.substitute = true;
								}
								p.updateBatch(activity, v2, showingLive, false);

								PlayerSlotClickListener listener = (PlayerSlotClickListener) v2.getTag();
								listener.setCurrentId(playerId);
							}

							if (viewSetup != null) {
								viewSetup.setWarningOnLeave(R.attr.dialogLineupNotSaved);
							}

							if (playersFragment != null)
								playersFragment.refreshPlayerView();
						}
					}
					break;
				}
				default:
					// Codes not handled here go to the base class.
					super.onActivityResult(requestCode, resultCode, data);
			}
		}
		else if (resultCode == 1234)
		{
			// Error return
			ActivityBase activity = (ActivityBase)getActivity();
			// An activity is read before the base call and OnError is called only when one exists.
			super.onActivityResult(requestCode, resultCode, data);
			if (activity != null)
				activity.OnError();
		}
	}

	/**
	 * Starts a save that SaveCompleteLineup had to defer while no activity was attached. The flag
	 * is cleared in every case.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if ((context instanceof ActivityBase) && savePending) {
			new SaveLineupTask((ActivityBase)context, this, goalkeepers, defenders, midfielders, strikers, showingLive, needsPayment()).execute();
		}
		savePending = false;
	}
	
	/**
	 * Handles three sources: the season toggle, the quick-buy switch, and per-player check buttons
	 * that carry their Player as the tag.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getId() == R.id.nextSeasonToggleButton)
		{
			nextSeasonChecked = isChecked;
			refreshPlayerView();
			return;
		}
		if (buttonView.getId() == R.id.quickbuyswitch)
		{
			// Redraws only when the state actually changes.
			if (isChecked != quickBuyEnabled) {
				quickBuyEnabled = isChecked;
				refreshPlayerView();
			}
		}
		
		// A view without a Player tag ends here.
		Player p = (Player) buttonView.getTag();
		if (p == null) {
			return;
		}

		// Unchecking removes the id and stops.
		for (int i = 0; i < nextSeasonIds.size(); i++) {
			if (!isChecked && (p.id == nextSeasonIds.get(i))) {
				nextSeasonIds.remove(i);
				return;
			}
		}
		
		if (isChecked) {
			// At most five players can be picked. A sixth check is undone with setChecked(false),
			// which calls this listener again with isChecked false; that id is not in the list, so
			// nothing is removed.
			if (nextSeasonIds.size() >= 5) {
				buttonView.setChecked(false);		
			} else if (!nextSeasonIds.contains(p.id)) {
				nextSeasonIds.add(p.id);
			}
		}
	}

	/**
	 * Set by SaveCompleteLineup when no activity is attached; read and cleared in onAttach.
	 */
	private boolean savePending = false;
	
	/**
	 * Handles the season send button, the live info button and the quick-buy buttons. The market
	 * buttons only change each player's marketIntend; ButtonSubmit then hands those intents to
	 * PriceFastSelect.ExecuteMarketIntends.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nextSeasonSendButton) {
			Logging.Write(logTag, "next season players:");
			// Marks each player's nextseason flag from the picked ids before the upload.
			for (int i = 0; i < State.ownTeam.size(); i++) {
				State.ownTeam.get(i).nextseason = false;
				for (int j = 0; j < nextSeasonIds.size(); j++) {
					if (State.ownTeam.get(i).id == nextSeasonIds.get(j)) {
						Logging.Write(logTag, State.ownTeam.get(i).name);
						State.ownTeam.get(i).nextseason = true;
					}
				}
			}
			AsyncTaskBase task = new SaveSeasonChangeTask((ActivityBase)getActivity(), this, nextSeasonIds);
			task.execute();
		} else if (v.getId() == R.id.ButtonLiveLineupInfo) {
			final ActivityBase activity = (ActivityBase)getActivity();
			if (activity != null) {
				if (showingLive) {
					// The long info text is shown in live mode and the hint text in normal mode.
					DialogAlert.defaultDialog(activity, activity.getResources().getString(R.string.LineupLiveInfoHeader), activity.getResources().getString(R.string.LineupLiveInfoLong), false).show();
				} else {
					DialogAlert.defaultDialog(activity, activity.getResources().getString(R.string.LineupLiveInfoHeader), activity.getResources().getString(R.string.LineupLiveInfoHint), false).show();
				}
			}
		} else if (v.getId() == R.id.ButtonSubmit) {
			final ActivityBase activity = (ActivityBase)getActivity();
			if (activity != null) {
				// Sends the pending market intents of the whole team.
				new PriceFastSelect.ExecuteMarketIntends(activity, this, State.ownTeam).execute();
			}
		} else {
			// no action if player list is not ready yet
			if (State.ownTeam == null)
				return;

			// Reset clears the intents of every player.
			if (v.getId() == R.id.ButtonReset) {
				for (int i = 0; i < State.ownTeam.size(); i++)
					State.ownTeam.get(i).marketIntend = null;
			}

			// Clears every intent, then puts each player who is not on the market, has no accepted
			// offer and is not live-only onto the market at his value with type 0.
			if (v.getId() == R.id.ButtonAddAllOnMarket) {
				for (int i = 0; i < State.ownTeam.size(); i++) {
					State.ownTeam.get(i).marketIntend = null;
					if (!State.ownTeam.get(i).onmarket && !State.ownTeam.get(i).hasAcceptedOffer && !State.ownTeam.get(i).isLiveOnly) {
						State.ownTeam.get(i).marketIntend = new MarketIntend();
						State.ownTeam.get(i).marketIntend.type = 0;
						State.ownTeam.get(i).marketIntend.price = State.ownTeam.get(i).value;
					}
				}
			}

			// Clears every intent, then marks each eligible player already on the market for
			// removal with type 1.
			if (v.getId() == R.id.ButtonRemoveAllFromMarket) {
				for (int i = 0; i < State.ownTeam.size(); i++) {
					State.ownTeam.get(i).marketIntend = null;
					if (State.ownTeam.get(i).onmarket && !State.ownTeam.get(i).hasAcceptedOffer && !State.ownTeam.get(i).isLiveOnly) {
						State.ownTeam.get(i).marketIntend = new MarketIntend();
						State.ownTeam.get(i).marketIntend.type = 1;
					}
				}
			}

			// The redraw also updates the submit button count through updateSubmitButton.
			refreshPlayerView();
		}
	}

	
	// The creation of the fragment
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The argument from newInstance overrides the default view type.
		if (getArguments() != null) {
			viewType = getArguments().getInt("viewtype");
		}
		if (viewType == R.string.ViewPlayers) {
			return createPlayerView(inflater, container);
		} else {
			return createLineupView(inflater, container);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billing != null)
		{
			// Unregisters the listener, so purchase callbacks no longer reach a destroyed
			// fragment.
			billing.removeListener(this);
			billing = null;
		}
	}

	/**
	 * lineupView is the root for both screens. The live header and the live hint are inflated
	 * ahead of time and inserted by refreshLineupView when needed.
	 */
	private View lineupView = null, liveLineupView = null, liveHintView = null;
	private SortedPlayerlistAdapter playerListAdapter;
	private int viewType = 0;

	/**
	 * The pro hint starts hidden; updateProUi shows it when a payment is due.
	 */
	private View createLineupView(LayoutInflater inflater, ViewGroup container) {
		lineupView = inflater.inflate(R.layout.lineup,container,false);
		liveLineupView = inflater.inflate(R.layout.lineup_with_live,container, false);
		liveHintView = inflater.inflate(R.layout.lineup_with_live_hint, container, false);
		((TextView) lineupView.findViewById(R.id.TextProLineup)).setVisibility(View.GONE);
		return lineupView;
	}

	private View createPlayerView(LayoutInflater inflater, ViewGroup container) {
		lineupView = inflater.inflate(R.layout.defaultview, container, false);
		// Giving the wrapper the shared id lets refreshPlayerView find it through the activity.
		lineupView.findViewById(R.id.ScrollContentWrapper).setId(ActivityBase.IdContentWrapper1);
		return lineupView;
	}

	/**
	 * Returns true if any snapshot or the team is missing, if any line differs according to
	 * positionChanged, or if any of the four substitute slots holds a different player than in the
	 * snapshot.
	 */
	private boolean hasLineupChanges() {
		if (backupTeam == null) {
			return true;
		}

		if (backupLineup == null) {
			return true;
		}

		if (State.ownTeam == null) {
			return true;
		}

		if (positionChanged(Player.GamespecificPositionFromBasePosition(Player.pos.str), strikers)
				|| positionChanged(Player.GamespecificPositionFromBasePosition(Player.pos.mid), midfielders)
				|| positionChanged(Player.GamespecificPositionFromBasePosition(Player.pos.def), defenders)
				|| positionChanged(Player.GamespecificPositionFromBasePosition(Player.pos.goal), goalkeepers)) {
			return true;
		}

		// now find substitutes and compare
		ArrayList<Player> backupSubstitute = new ArrayList<>();
		ArrayList<Player> currentSubstitute = new ArrayList<>();
		// Four slots indexed goal 0, def 1, mid 2, str 3; null means that slot has no substitute.
		backupSubstitute.add(null);
		backupSubstitute.add(null);
		backupSubstitute.add(null);
		backupSubstitute.add(null);
		currentSubstitute.add(null);
		currentSubstitute.add(null);
		currentSubstitute.add(null);
		currentSubstitute.add(null);

		// backup subs
		for (int i = 0; i < backupTeam.size(); i++) {
			// A substitute counts in normal mode only when he is not a live-only player.
			boolean inSubstitutes = showingLive? backupTeam.get(i).live_substitute : (backupTeam.get(i).substitute && !backupTeam.get(i).isLiveOnly);
			if (!inSubstitutes)
				continue;

			if (backupTeam.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.str)) {
				backupSubstitute.set(3, backupTeam.get(i));
			}
			if (backupTeam.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.mid)) {
				backupSubstitute.set(2, backupTeam.get(i));
			}
			if (backupTeam.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.def)) {
				backupSubstitute.set(1, backupTeam.get(i));
			}
			if (backupTeam.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.goal)) {
				backupSubstitute.set(0, backupTeam.get(i));
			}
		}

		// current subs
		for (int i = 0; i < substitutes.size(); i++) {
			boolean inSubstitutes = showingLive? substitutes.get(i).live_substitute : (substitutes.get(i).substitute && !substitutes.get(i).isLiveOnly);
			if (!inSubstitutes)
				continue;

			if (substitutes.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.str)) {
				currentSubstitute.set(3, substitutes.get(i));
			}
			if (substitutes.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.mid)) {
				currentSubstitute.set(2, substitutes.get(i));
			}
			if (substitutes.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.def)) {
				currentSubstitute.set(1, substitutes.get(i));
			}
			if (substitutes.get(i).position == Player.GamespecificPositionFromBasePosition(Player.pos.goal)) {
				currentSubstitute.set(0, substitutes.get(i));
			}
		}

		// compare subs
		for (int i = 0; i < backupSubstitute.size(); i++) {
			// A slot that is empty in the snapshot counts as changed only if it now holds a real
			// player (id other than 0).
			if (backupSubstitute.get(i) == null) {
				if ((currentSubstitute.get(i) != null) && (currentSubstitute.get(i).id != 0)) {
					return true;
				}
			} else {
				if (currentSubstitute.get(i) == null) {
					return true;
				}
				if (currentSubstitute.get(i).id != backupSubstitute.get(i).id)
					return true;
			}
		}

		return false;
	}

	/**
	 * Compares one line with the snapshot: first the number of real players, then position and id
	 * pair by pair. For example, the snapshot has strikers at positions 1 and 2 and the current
	 * list has the same ids but swapped, so the first pair differs in id and the method returns
	 * true.
	 */
	private boolean positionChanged(Player.pos position, final ArrayList<Player> players) {
		if (backupTeam == null) {
			return true;
		}

		if (players == null) {
			return true;
		}

		// sort current players in positions that are filled
		ArrayList<Player> currentPlayer = new ArrayList<>();
		// Placeholders (id 0) are left out, so empty slots do not count.
		for (int i = 0; i < players.size(); i++) {
			if (players.get(i).id != 0) {
				currentPlayer.add(players.get(i));
			}
		}

		// sort backup players in positions that are filled
		ArrayList<Player> backupPlayer = new ArrayList<>();
		for (int i = 0; i < backupTeam.size(); i++) {
			// The snapshot's line is selected by the player's main position and lineup flag for
			// the mode.
			boolean inLineup = showingLive ? backupTeam.get(i).live_inlineup : (backupTeam.get(i).inlineup && !backupTeam.get(i).isLiveOnly);
			if (backupTeam.get(i).position == position
			&& inLineup) {
				backupPlayer.add(backupTeam.get(i));
			}
		}

		// different length mean something changed
		if (currentPlayer.size() != backupPlayer.size()) {
			return true;
		}

		// Only the snapshot is sorted here; the current list arrives already sorted by
		// trimToSlots.
		Collections.sort(backupPlayer, new Player.ComparatorLineupPos(showingLive));
		// compare
		for (int i = 0; i < backupPlayer.size(); i++) {
			if ((showingLive ? backupPlayer.get(i).live_pos : backupPlayer.get(i).posInLineup)
					!= (showingLive ? currentPlayer.get(i).live_pos : currentPlayer.get(i).posInLineup)) {
				return true;
			} else if (backupPlayer.get(i).id != currentPlayer.get(i).id) {
				return true;
			}
		}

		return false;
	}

	// collect the players for the lineup view
	private ArrayList<Player> collectLineupPlayers()
	{
		// players that do not fit into the current formation
		final ArrayList<Player> leftPlayers = new ArrayList<>();

		// Every list is rebuilt from scratch on each call.
		strikers.clear();
		midfielders.clear();
		defenders.clear();
		goalkeepers.clear();
		substitutes.clear();

		// get base numbers
		int numSt = State.numStr;
		// The counts for the current mode limit how many players each line accepts.
		int numM = State.numMid;
		int numD = State.numDef;
		int numG = State.numGoa;

		if (showingLive) {
			numSt = State.numStrLive;
			numM = State.numMidLive;
			numD = State.numDefLive;
			numG = State.numGoaLive;
		}

		// Reads ownTeamRef, which refreshLineupView refreshes from State.ownTeam beforehand.
		final ArrayList<Player> all = ownTeamRef;
		for (int i = 0; i < all.size(); i++)
		{
			Player p = all.get(i);

			// fill up positions in lineup
			boolean inLineup = (p.inlineup && !showingLive && !p.isLiveOnly)
				|| (p.live_inlineup && showingLive);
			// In normal mode, live-only players are not placed on the lines.
			if (inLineup)
			{
				Player.pos position = p.position;
				// A prepared joker is placed on the line of his second position.
				if (p.useAsJokerPrepare)
				{
					position = p.position2;
				}

				if ((position == Player.pos.str) || (position == Player.pos.dri) || (position == Player.pos.nor)) {
					// Players beyond a line's count go to leftPlayers; refreshLineupView uses the
					// size of that list to show a one-time warning.
					if (strikers.size() < numSt) {
						strikers.add(p);
					} else {
						leftPlayers.add(p);
					}
				}
				if ((position == Player.pos.mid) || (position == Player.pos.eng) || (position == Player.pos.bia)) {
					if (midfielders.size() < numM) {
						midfielders.add(p);
					} else {
						leftPlayers.add(p);
					}
				}
				if ((position == Player.pos.def) || (position == Player.pos.team) || (position == Player.pos.alp)) {
					if (defenders.size() < numD) {
						defenders.add(p);
					} else {
						leftPlayers.add(p);
					}
				}
				if ((position == Player.pos.goal) || (position == Player.pos.lead) || (position == Player.pos.ski)) {
					if (goalkeepers.size() < numG) {
						goalkeepers.add(p);
					} else {
						leftPlayers.add(p);
					}
				}
			}

			// find players in substitute
			boolean inSubstitutes = (p.substitute && !showingLive && !p.isLiveOnly)
				|| (p.live_substitute && showingLive);
			// Substitutes are collected independently of whether the player is also in the lineup.
			if (inSubstitutes) {
				substitutes.add(p);
			}
		}
		final Player.ComparatorLineupPos comparatorLineupPos = new Player.ComparatorLineupPos(showingLive);
		// The offsets match those in applyLineupString, so each line owns a consecutive range of
		// positions.
		trimToSlots(strikers, 1, numSt, comparatorLineupPos);
		trimToSlots(midfielders, 1 + numSt, numM, comparatorLineupPos);
		trimToSlots(defenders, 1 + numSt + numM, numD, comparatorLineupPos);
		trimToSlots(goalkeepers, 1 + numSt + numM + numD, numG, comparatorLineupPos);

		return leftPlayers;
	}

	// removes players outside the line's positions and fills gaps with empty players
	private void trimToSlots(final ArrayList<Player> players, int offset, int n, Comparator<Player> comparator)
	{
		// sort by position, then remove every player that has an out of bounds position
		Collections.sort(players, comparator);

		// Drops players whose position lies outside the line's range and clears their lineup flag.
		// For example, offset 3 and n 4 accept positions 3 to 6; a player at 8 is removed.
		int index = 0;
		while (index < players.size())
		{
			int position = showingLive ? players.get(index).live_pos : players.get(index).posInLineup;
			if (position >= offset && position < offset + n)
			{
				index++;
				continue;
			}
			if (showingLive)
				players.get(index).live_inlineup = false;
			else
				players.get(index).inlineup = false;
			players.remove(index);
		}
		// Fills gaps: whenever index i does not hold position offset+i, a placeholder with that
		// position is inserted. For example, offset 3, n 3 with players at 3 and 5: index 1 gets a
		// placeholder at 4 and 5 moves to index 2. This works when the sort has left the remaining
		// players in ascending position order.
		for (int i = 0; i < n; i++) {
			int pos = offset + i;
			if (players.size() <= i //no player or
					|| (!(showingLive && players.get(i).live_pos == pos) //no player with the correct position
					&& !((!showingLive) && (players.get(i).posInLineup == pos)))) { //than add a new empty player
				// Placeholders keep id 0, which marks an empty slot in fillLines, SaveLineupTask
				// and positionChanged.
				Player p = new Player(dateHelper);
				if (showingLive) {
					p.live_pos = pos;
				} else {
					p.posInLineup = pos;
				}
				players.add(i, p);
			}
		}
	}

	/**
	 * First creates four empty badges, for str, mid, def and goal, each with a listener whose pos
	 * is the GET* code of its row. Then it puts the substitutes' badges in those places and puts
	 * one badge into each of the four containers.
	 */
	private void fillSubstitutes(final ArrayList<Player> substitutes)
	{
		final ActivityBase activity = (ActivityBase)getActivity();

		PlayerSlotClickListener listener;
		View v;

		final ArrayList<View> substitutelines = new ArrayList<>();
		final ArrayList<ViewGroup> substitutesG = new ArrayList<>();
		substitutesG.add((ViewGroup) lineupView.findViewById(R.id.substitutestr));
		substitutesG.add((ViewGroup) lineupView.findViewById(R.id.substitutemid));
		substitutesG.add((ViewGroup) lineupView.findViewById(R.id.substitutedef));
		substitutesG.add((ViewGroup) lineupView.findViewById(R.id.substitutegoal));

		for (int i = 0; i <= 3; i++)
		{
			v = View.inflate(activity, R.layout.playerbatch, null);
			Player.unsetBatch(activity, v);
			listener = null;
			switch (i)
			{
				case 0:
					listener = new PlayerSlotClickListener(this, 0, i, -1, 0,0, showingLive);
					break;
				case 1:
					listener = new PlayerSlotClickListener(this, 1, i, -1, 0,0, showingLive);
					break;
				case 2:
					listener = new PlayerSlotClickListener(this, 2, i, -1, 0,0, showingLive);
					break;
				case 3:
					listener = new PlayerSlotClickListener(this, 3, i, -1, 0,0, showingLive);
					break;
			}
			v.setTag(listener);
			// Empty badges get ids 100 to 103, which onActivityResult finds through bid + 100.
			v.setId(100 + i);
			v.setOnClickListener(listener);
			substitutelines.add(v);
		}

		// A substitute whose position is one of the four base values replaces the empty badge of
		// its slot. Any other position gets a cleared badge with a null listener, and no slot uses
		// that badge.
		for (int i = 0; i < substitutes.size(); i++) {
			// players with another position get no listener
			listener = null;
			v = substitutes.get(i).getAsBatchLayout(activity, null, showingLive);
			switch (substitutes.get(i).position) {
				case goal: {
					listener = new PlayerSlotClickListener(this, GETGOA, i, -1, substitutes.get(i).id, 0, showingLive);
					substitutelines.set(3, v);
					break;
				}
				case def: {
					listener = new PlayerSlotClickListener(this, GETDEF, i, -1, substitutes.get(i).id, 0, showingLive);
					substitutelines.set(2, v);
					break;
				}
				case mid: {
					listener = new PlayerSlotClickListener(this, GETMID, i, -1, substitutes.get(i).id, 0, showingLive);
					substitutelines.set(1, v);
					break;
				}
				case str: {
					listener = new PlayerSlotClickListener(this, GETSTR, i, -1, substitutes.get(i).id, 0, showingLive);
					substitutelines.set(0, v);
					break;
				}
				default:
					v = substitutes.get(i).getAsBatchLayout(activity, null, showingLive);
					Player.unsetBatch(activity, v);
					break;
			}
			v.setTag(listener);
			// Ids here are 100 plus the index in the substitutes list, not the slot index.
			v.setId(100 + i);
			v.setOnClickListener(listener);
		}

		// Each container is emptied first and gets exactly one badge.
		for (int i = 0; i < 4; i++) {
			substitutesG.get(i).removeAllViews();
			substitutesG.get(i).addView(substitutelines.get(i));
		}

		final View lineLaySub = lineupView.findViewById(R.id.substitutelayout);
		lineLaySub.requestLayout();
	}

	/**
	 * Builds one line over at most two rows and returns how many rows it used. Slots 0 to 2 go
	 * into line1 and slot 3 onward into line2, with spacers around them. For example, 5 players
	 * give row one spacer, 0, 1, 2, spacer and row two spacer, 3, 4, spacer, and the return value
	 * is 2. Goalkeepers pass 6 as both rows.
	 */
	private int fillLines(int pos, int numPlayers, ArrayList<Player> players, int line1, int line2, int posNr) {

		final ActivityBase activity = (ActivityBase) getActivity();
		int numLines = 0;
		int currentLine;
		// Both rows are emptied first, since the views are rebuilt on every refresh.
		lineupLayouts.get(line1).removeAllViews();
		lineupLayouts.get(line2).removeAllViews();
		// create inflater for lineup positions and player pictures
		final LayoutInflater inflater = LayoutInflater.from(activity);
		currentLine = line1;
		numLines++;

		// fill positions or players
		if (numPlayers > 1) {
			// leading spacer
			View v = inflater.inflate(R.layout.verticalspacer, lineupLayouts.get(currentLine), false);
			// The leading spacer is added only for lines with more than one slot.
			lineupLayouts.get(currentLine).addView(v);
		}
		for (int j = 0; j < numPlayers; j++) {
			View v;
			PlayerSlotClickListener listener;

			// After the third slot the row is closed with a spacer and filling moves on to line2;
			// line2 gets its own leading spacer only if at least two more slots follow.
			if ((j == 3)) {
				View w = inflater.inflate(R.layout.verticalspacer, lineupLayouts.get(currentLine), false);
				lineupLayouts.get(currentLine).addView(w);

				if (j + 1 < numPlayers) {
					View x = inflater.inflate(R.layout.verticalspacer, lineupLayouts.get(line2), false);
					lineupLayouts.get(line2).addView(x);
				}
				// Change lines
				currentLine = line2;
				numLines++;
			}
			// Missing entries and placeholders both become empty badges.
			if ((j < players.size()) && ((players.get(j).id != 0))) {
				// Add player
				Player player;
				player = players.get(j);
				int id = players.get(j).id;
				if (id != 0) {
					v = player.getAsBatchLayout(activity, lineupLayouts.get(currentLine), showingLive);
				} else {
					v = inflater.inflate(R.layout.playerbatch, lineupLayouts.get(currentLine), false);
					Player.unsetBatch(activity, v);
				}
				// A filled slot keeps the player's actual position number for the chooser.
				listener = new PlayerSlotClickListener(this, pos, j, currentLine,
					id, (showingLive)?players.get(j).live_pos:players.get(j).posInLineup
					, showingLive);

			} else {
				// Add empty
				v = inflater.inflate(R.layout.playerbatch, lineupLayouts.get(currentLine), false);
				Player.unsetBatch(activity, v);
				// An empty slot gets the line's first position number plus j, which becomes the
				// new player's position when one is chosen.
				listener = new PlayerSlotClickListener(this, pos, j, currentLine, 0, posNr + j, showingLive);

			}
			// Store listener for change
			v.setTag(listener);
			// The id j lets onActivityResult find this badge again from the bid extra.
			v.setId(j);
			v.setOnClickListener(listener);
			lineupLayouts.get(currentLine).addView(v);
		}
		// A trailing spacer only closes a row that holds more than one child.
		if (lineupLayouts.get(currentLine).getChildCount() > 1) {
			// trailing spacer
			View v = inflater.inflate(R.layout.verticalspacer, lineupLayouts.get(currentLine), false);
			lineupLayouts.get(currentLine).addView(v);
		}

		// force layout update
		lineupLayouts.get(line1).requestLayout();
		lineupLayouts.get(line2).requestLayout();
		return numLines;
	}

	/**
	 * Shows or hides the pro hint and relabels the save button for the current mode. When a
	 * payment may be due, it first obtains billing from the application, registers this fragment
	 * as the listener and starts billing initialization.
	 */
	private void updateProUi() {
		if (showingLive) {
			if ((jokerCount > 0) || (State.accountHasMatchdaySubs() && !State.accountHasFreeMatchdaySubs())) {
				Activity activity = getActivity();
				if ((billing == null) && (activity != null)) {
					ComdroidApplication app = (ComdroidApplication) activity.getApplication();
					billing = app.getBilling();
					billing.addListener(this);
					app.billingInitialize();
				}

				if (activity != null) {
					if (proPurchased || !needsPayment()) {
						((TextView) activity.findViewById(R.id.TextProLineup)).setVisibility(View.GONE);
						((Button) activity.findViewById(R.id.ButtonLineupSave)).setText(saveButtonText());
					} else {
						activity.findViewById(R.id.TextProLineup).setVisibility(View.VISIBLE);
						((TextView) activity.findViewById(R.id.TextProLineup)).setText(proHintText());
						((Button) activity.findViewById(R.id.ButtonLineupSave)).setText(saveButtonText());
					}
				}
			} else {
				Activity activity = getActivity();
				if (activity != null) {
					activity.findViewById(R.id.TextProLineup).setVisibility(View.GONE);
					((Button) activity.findViewById(R.id.ButtonLineupSave)).setText(saveButtonText());
				}
			}

			// A negative balance on an account with matchday subs shows the hint even if the block
			// above hid it.
			if (State.accountHasMatchdaySubs() && ((State.accountBalance() < 0) || (State.accountBalanceOnMatchday() < 0))) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.findViewById(R.id.TextProLineup).setVisibility(View.VISIBLE);
					((TextView) activity.findViewById(R.id.TextProLineup)).setText(proHintText());
				}
			}
		} else {
			// In normal mode, billing is needed for jokers and for pro formations without free pro
			// lineups.
			if ((jokerCount > 0) || (proLineup && !State.accountHasFreeProlineups())) {
				Activity activity = getActivity();
				if ((billing == null) && (activity != null)) {
					ComdroidApplication app = (ComdroidApplication) activity.getApplication();
					billing = app.getBilling();
					billing.addListener(this);
					app.billingInitialize();
				}

				if (activity != null) {
					// update header
					if (!proPurchased && ((jokerCount != 0) || (proLineup && lineupChanged()))) {
						activity.findViewById(R.id.TextProLineup).setVisibility(View.VISIBLE);
						((TextView) activity.findViewById(R.id.TextProLineup)).setText(proHintText());
						((Button) activity.findViewById(R.id.ButtonLineupSave)).setText(saveButtonText());
					} else {
						((TextView) activity.findViewById(R.id.TextProLineup)).setVisibility(View.GONE);
						((Button) activity.findViewById(R.id.ButtonLineupSave)).setText(saveButtonText());
					}
				}
			} else {
				Activity activity = getActivity();
				if (activity != null) {
					((TextView) activity.findViewById(R.id.TextProLineup)).setVisibility(View.GONE);
					((Button) activity.findViewById(R.id.ButtonLineupSave)).setText(saveButtonText());
				}
			}
		}
	}

	/**
	 * Rebuilds the whole lineup screen: the live headers, the pro UI, the row list, the formation
	 * button, the field background and ad area, the badges for every line, the spacers, the
	 * substitutes, the embedded area and, in live mode, the player list.
	 */
	private void refreshLineupView() {
		if (viewType != R.string.ViewLineup)
			return;

		// The live header replaces the button bar once; the parent check keeps it from being added
		// a second time.
		if (showingLive && liveLineupView.getParent() == null) {
			ViewGroup contentWrapper = ((ViewGroup) lineupView.findViewById(R.id.LineupContent));
			contentWrapper.removeView(contentWrapper.findViewById(R.id.LineupButtonBar));
			contentWrapper.addView(liveLineupView, 0);
			liveLineupView.findViewById(R.id.ButtonLiveLineupInfo).setOnClickListener(this);
		}

		// While a game day runs in normal mode and matchday subs are enabled, a hint header takes
		// the button bar's place.
		if (!showingLive && State.playingSchedule.gamedayIsRunning && (State.accountInfo != null) && State.accountInfo.matchday_subs_enable
				&& liveHintView.getParent() == null) {
			ViewGroup contentWrapper = ((ViewGroup) lineupView.findViewById(R.id.LineupContent));
			contentWrapper.removeView(contentWrapper.findViewById(R.id.LineupButtonBar));
			contentWrapper.addView(liveHintView, 0);
			liveHintView.findViewById(R.id.ButtonLiveLineupInfo).setOnClickListener(this);
		}

		updateProUi();

		// The row list is emptied before the early return, so results that arrive without an
		// activity find no rows and are ignored.
		lineupLayouts.clear();

		final ActivityBase activity = (ActivityBase)getActivity();
		systemButton = null;
		if (activity == null)
			return;

		if (State.sponsoredplayingfieldEnabled && (State.accountInfo != null) && (State.accountInfo.getPlayfieldClickUrl().length() > 0)) {
			this.playingField = new SponsoredPlayingField(activity, State.accountInfo.getPlayfieldImg(), State.accountInfo.getPlayfieldClickUrl());
		}

		// collect the line layouts
		lineupLayouts.add((LinearLayout) lineupView.findViewById(R.id.LineupStriker1));
		// The order of these adds defines row indices 0 to 6, which fillLines and onActivityResult
		// rely on.
		lineupLayouts.add((LinearLayout) lineupView.findViewById(R.id.LineupStriker2));
		lineupLayouts.add((LinearLayout) lineupView.findViewById(R.id.LineupMidfield1));
		lineupLayouts.add((LinearLayout) lineupView.findViewById(R.id.LineupMidfield2));
		lineupLayouts.add((LinearLayout) lineupView.findViewById(R.id.LineupDefender1));
		lineupLayouts.add((LinearLayout) lineupView.findViewById(R.id.LineupDefender2));
		lineupLayouts.add((LinearLayout) lineupView.findViewById(R.id.LineupGoalie1));
		systemButton = (Button) lineupView.findViewById(R.id.ButtonLineupSystem);

		// set the lineup string
		if (!showingLive)
			if (State.gameType == 2) {
				// The string is rebuilt from the stored counts each time, in the field order that
				// applyLineupString parses.
				lineupString = (State.numStr + "-" + State.numMid + "-" + State.numDef + "-" + State.numGoa);
			} else {
				lineupString = (State.numDef + "-" + State.numMid + "-" + State.numStr);
			}
		else {
			if (State.gameType == 2) {
				lineupString = (State.numStrLive + "-" + State.numMidLive + "-" + State.numDefLive + "-" + State.numGoaLive);

			} else {
				lineupString = (State.numDefLive + "-" + State.numMidLive + "-" + State.numStrLive);

			}
		}
		// Without billing, a pro formation falls back to its plain string.
		if (ActivityChooseFromList.IsProLineup(lineupString) && (billing == null))
		{
			// switch back to ordinary lineup
			applyLineupString(ActivityChooseFromList.GetLineupString(lineupString));
		}

		// update the lineup button
		if (systemButton != null)
		{
			systemButton.setText(lineupString);
			// The formation cannot be changed in live mode.
			if (showingLive) {
				systemButton.setEnabled(false);
			} else {
				systemButton.setOnClickListener(new ChooseLineupClickListener(this));
				systemButton.setEnabled(true);
			}
		}

		// save button
		Button saveLineupButton = (Button) lineupView.findViewById(R.id.ButtonLineupSave);
		// A new listener is attached on each refresh; the old one is replaced.
		saveLineupButton.setOnClickListener(new SaveClickListener(this));

		// Refresh
		ownTeamRef = State.ownTeam;

		// Without a team there is nothing to draw; an error dialog is shown instead.
		if (ownTeamRef == null) {
			DialogAlert.ConnectionErrorDialog(activity, ComunioParser.errorString).show();
            Logging.Write("ERROR HERE");
            return;
        }
        // leftPlayers holds the players that did not fit into the formation.
        int playerDoubleLn = collectLineupPlayers().size();
        // inform about double positions
        if ((playerDoubleLn > 0) && !warningShown) {
            // Static, so the warning appears once per process.
            warningShown = true;
            DialogAlert.defaultDialog(activity, getString(R.string.Warning), getString(R.string.InformPosChange), false).show();
        }

		// For gameType 1, text labels go into the first row of each line and the formation button
		// is hidden.
		if(State.gameType == 1)
		{
			Logging.Write(logTag, "Type " + State.gameType);
			
			TextView textTop = new TextView(activity);
			textTop.setText(R.string.Driver);
			lineupLayouts.get(0).addView(textTop);

			TextView textThird = new TextView(activity);
			textThird.setText(R.string.Engine);
			lineupLayouts.get(2).addView(textThird);

			TextView textFourth = new TextView(activity);
			textFourth.setText(R.string.Team);
			lineupLayouts.get(4).addView(textFourth);

			TextView textLeader = new TextView(activity);
			textLeader.setText(R.string.TeamLeader);
			lineupLayouts.get(6).addView(textLeader);

			if (systemButton != null)
				systemButton.setVisibility(View.GONE);
			lineupView.findViewById(R.id.ContentWrapper).setBackgroundResource(R.drawable.lineup_grand_prix);

		}
		if (State.gameType == 2)
		{
			lineupView.findViewById(R.id.ContentWrapper).setBackgroundResource(R.drawable.lineup_winter);
		}

		// set layout image depending on connected adbanners
		if ((lineupView.findViewById(R.id.AdContainer) != null)) {
			// A sponsored field takes precedence over the domain-based ad board.
			if (playingField != null) {
				final String striptClickUrl = this.playingField.getClickUrl();
				lineupView.findViewById(R.id.ContentWrapper).setBackground(this.playingField.getDrawable());
				lineupView.findViewById(R.id.AdContainer).setOnClickListener(new TrackedLinkStarter(activity, striptClickUrl, 0, false));
				((TextView) lineupView.findViewById(R.id.SponsoredByText)).setVisibility(View.GONE);
			} else {
				if (State.accountInfo != null) {
					DomainInfo domainInfo = new DomainInfo();
					String link = domainInfo.adBoardLink(State.accountInfo.getDomain());
					int img = domainInfo.adBoardImage(State.accountInfo.getDomain());
					if (State.accountInfo.mybet_playfield_enable) {
						img = R.drawable.mybet_playfield;
						String mybetUrl = "http://track.adform.net/C/?bn=" + Integer.toString(getResources().getInteger(R.integer.mybet_target_id));
						lineupView.findViewById(R.id.AdContainer).setOnClickListener(new TrackedLinkStarter(activity, mybetUrl, 10, false));
						TextView sponsoredBox = (TextView) lineupView.findViewById(R.id.SponsoredByText);
						sponsoredBox.setText(activity.getString(R.string.SponsoredByUnibet, "mybet.de"));
						sponsoredBox.setVisibility(View.VISIBLE);
					} else if (State.accountInfo.getSpitchPlayfield()) {
						img = 0;
						ImageView tmpImg = (ImageView) lineupView.findViewById(R.id.AdContainerImage);
						Glide.with(this).load(R.drawable.spitch).into(tmpImg);
						lineupView.findViewById(R.id.AdContainer).setOnClickListener(new TrackedLinkStarter(activity, "https://api.spitch.live/libero/affiliate-partner/PUQRn", 9, false));
						TextView sponsoredBox = (TextView) lineupView.findViewById(R.id.SponsoredByText);
						sponsoredBox.setText(activity.getString(R.string.SponsoredByUnibet, "spitch.live"));
						sponsoredBox.setVisibility(View.VISIBLE);
					} else {
						lineupView.findViewById(R.id.AdContainer).setOnClickListener(new TrackedLinkStarter(activity, link, 0, true));
					}
					// img 0 means no image resource is set here.
					if (img != 0) {
						ImageView tmpImg = (ImageView) lineupView.findViewById(R.id.AdContainerImage);
						tmpImg.setImageResource(img);
					}
				} else {
					lineupView.findViewById(R.id.AdContainer).setOnClickListener(new TrackedLinkStarter(activity, "https://www.comunio-cl.com", 0, true));
					((TextView) lineupView.findViewById(R.id.SponsoredByText)).setVisibility(View.GONE);
				}
			}
		}

		//Init lineup positions
		int strInit = showingLive ? State.numStrLive : State.numStr;
		// Each count comes from the current mode.
		int midInit = showingLive ? State.numMidLive : State.numMid;
		int defInit = showingLive ? State.numDefLive : State.numDef;
		int goaInit = showingLive ? State.numGoaLive : State.numGoa;

		// The last argument is the first position number of each line, matching the offsets used
		// by collectLineupPlayers.
		int numLines = fillLines(GETSTR, strInit, strikers, 0, 1, 1);
		numLines += fillLines(GETMID, midInit, midfielders, 2, 3, 1 + strInit);
		numLines += fillLines(GETDEF, defInit, defenders, 4, 5, 1 + strInit + midInit);
		// The goalkeeper line uses row 6 for both rows, so it always counts as one row.
		numLines += fillLines(GETGOA, goaInit, goalkeepers, 6, 6, 1 + strInit + midInit + defInit);

		Logging.Write(logTag, "num lines is " + numLines);

		//Add spacer depending on the height of the lineup
		final ViewGroup spacerTop = (ViewGroup)lineupView.findViewById(R.id.SpacerTop);
		final ViewGroup spacerBottom = (ViewGroup)lineupView.findViewById(R.id.SpacerBottom);

		if ((spacerTop != null) && (spacerBottom != null))
		{
			//height of a lineup row is: 75dp * display density, 2 for top and bottom spacer
			final float logicalDensity = activity.getResources().getDisplayMetrics().density;
			// With 6 rows as the full height, each missing row adds half a row's height to each
			// spacer. For example, density 2.0 and 4 rows give emptyLines 2, so each spacer is 2 *
			// (int)(75 * 2.0 / 2) = 150 px.
			final int emptyLines = Math.max(0, 6 - numLines);
			final int size = emptyLines * (int) (75 * logicalDensity / 2);

			if (emptyLines == 0) {
				spacerTop.setVisibility(View.GONE);
				spacerBottom.setVisibility(View.GONE);
			} else {
				spacerTop.setVisibility(View.VISIBLE);
				spacerBottom.setVisibility(View.VISIBLE);
			}

			ViewGroup.LayoutParams topParams = spacerTop.getLayoutParams();
			topParams.height = size;
			spacerTop.setLayoutParams(topParams);

			ViewGroup.LayoutParams bottomParams = spacerBottom.getLayoutParams();
			bottomParams.height = size;
			spacerBottom.setLayoutParams(bottomParams);
		}

		// The substitute area is filled for pro accounts, hidden for other accounts, and left as
		// is when no account info exists.
		if (State.accountInfo != null) {
			if (State.accountInfo.proPlayer) {
				fillSubstitutes(substitutes);
			} else {
				View vi = lineupView.findViewById(R.id.substitutelayout);
				vi.setVisibility(View.GONE);
			}
		}

		// Show spitch area if needed
		LinearLayout spitchWrapper = (LinearLayout) lineupView.findViewById(R.id.spitchwrapper);
		// The embedded area gets a save listener of its own.
		if (spitchWrapper != null && State.spitchIntegration != null && State.spitchIntegration.valid()) {
			State.spitchIntegration.view(activity, spitchWrapper, new SaveClickListener(this));
		} else if (spitchWrapper != null) {
			spitchWrapper.setVisibility(View.GONE);
		}

		if (showingLive) {
			ViewGroup livePlayerList =  (LinearLayout) lineupView.findViewById(R.id.PlayerListWrapper);
			if (livePlayerList != null && State.ownTeam != null) {
				livePlayerList.removeAllViews();
				int i = 0;
				int j = 0;
				for (; i < State.ownTeam.size(); i++) {
					// A position header goes in before the first player and before every player
					// whose position differs from the one before, so the team's order decides the
					// headers.
					if ((i == 0) || (State.ownTeam.get(i).position != State.ownTeam.get(i-1).position)) {
						TextView textViewPos = ViewFactory.createTextView(activity,14,0,Gravity.CENTER_HORIZONTAL);
						State.ownTeam.get(i).SetTextFromPosition(textViewPos);
						textViewPos.setBackgroundResource(R.drawable.listborder);
						livePlayerList.addView(textViewPos);
					}
					ViewGroup layout = (ViewGroup) State.ownTeam.get(i).getAsPlayerListLayoutThin(activity, false, true, false);
					// j alternates the shade, and players in the live lineup get the yellow
					// shades.
					if (State.ownTeam.get(i).live_inlineup) {
						if (j%2 == 0)
							layout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelightyellow);
						else
							layout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledarkyellow);
					} else {
						if (j%2 == 0)
							layout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tablelight);
						else
							layout.findViewById(R.id.ColorSwitch).setBackgroundResource(R.drawable.tabledark);
					}
					j++;
					livePlayerList.addView(layout);
				}
			}
		}
	}

	/**
	 * Counts the players with a pending market intent and shows that number on the submit button.
	 * It returns quietly if any of the views or the team is missing.
	 */
	public void updateSubmitButton() {
		ActivityBase a = (ActivityBase)getActivity();
		if (a == null)
			return;
		View ql = a.findViewById(R.id.quickbuylayout);
		if (ql == null)
			return;
		Button buttonSubmit = (Button)ql.findViewById(R.id.ButtonSubmit);
		if (buttonSubmit == null)
			return;
		if (State.ownTeam == null)
			return;
		int num = 0;
		for (int i = 0; i < State.ownTeam.size(); i++) {
			if (State.ownTeam.get(i).marketIntend != null) {
				num++;
			}
		}
		buttonSubmit.setText(String.format(getResources().getString(R.string.SubmitNumber), num));
	}

    /**
     * Redraws the player list screen. On the first call it builds the ad, the analytics button,
     * the quick-buy switch, the RecyclerView and the season-change controls. On every call it
     * updates the quick-buy row, rebuilds the season picks and gives the adapter a filtered list.
     */
    private void refreshPlayerView() {
        AppCompatActivity activity = (ActivityBase)getActivity();
        if (activity == null)
            return;

        if (viewType != R.string.ViewPlayers)
            return;

        // The season-change controls exist only when the account's keep-five setting is on.
        final boolean keepFiveActive = (State.accountInfo != null) && State.accountInfo.getComsettings().nextSeason.isKeepFive();

        // The wrapper is looked up through the activity first and falls back to the fragment's own
        // view, which then gets the shared id.
        LinearLayout wrapperLayout = (LinearLayout) activity.findViewById(ActivityBase.IdContentWrapper1);
        if (wrapperLayout == null) {
			wrapperLayout = (LinearLayout) lineupView.findViewById(R.id.ScrollContentWrapper);
			if (wrapperLayout == null)
				return;
            wrapperLayout.setId(ActivityBase.IdContentWrapper1);
        }

        // build the list views only once
        if (wrapperLayout.getChildCount() == 0) {
            // A wrapper with no children means the list views have not been built yet.
            final ActivityBase a = (ActivityBase)getActivity();
            a.CreateAdView(wrapperLayout);

            if (State.accountIsDE()) {
                View v = View.inflate(activity, R.layout.comanalyticsview, null);
                final String analyticsUrl = "https://www.com-analytics.de/my_team" + TrackedLinkStarter.getComAnalyticsQuery();
                v.findViewById(R.id.ComAnalyticsButton).setOnClickListener(new TrackedLinkStarter(activity, analyticsUrl, -1, false));
                wrapperLayout.addView(v);
            }

            View quickSwitchLayout = View.inflate(activity, R.layout.lineupquicksellswitch, null);
            Switch quickswitch = (Switch) quickSwitchLayout.findViewById(R.id.quickbuyswitch);
            quickswitch.setChecked(quickBuyEnabled);
            quickswitch.setOnCheckedChangeListener(this);
            wrapperLayout.addView(quickSwitchLayout);

			RecyclerView ownPlayersRecycler = new RecyclerView(this.getActivity());
			ownPlayersRecycler.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			wrapperLayout.addView(ownPlayersRecycler);
			LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getActivity());
			ownPlayersRecycler.setLayoutManager(linearLayoutManager);
			ownPlayersRecycler.setHasFixedSize(false);
			ownPlayersRecycler.setNestedScrollingEnabled(false);
			// The adapter is created once and kept; later calls only pass it new lists.
			playerListAdapter = new OwnPlayerlistAdapter(this);
			ownPlayersRecycler.setAdapter(playerListAdapter);

            if (keepFiveActive) {
                TextView seasonTitle = new TextView(activity);
                seasonTitle.setText(R.string.Seasonchange);
                seasonTitle.setGravity(Gravity.CENTER_HORIZONTAL);
                seasonTitle.setTextSize(14);
                seasonTitle.setTextColor(ContextCompat.getColor(activity, R.color.cstdtextcolor));
                seasonTitle.setBackgroundResource(R.drawable.listborder);
                wrapperLayout.addView(seasonTitle);

                View seasonChangeView = View.inflate(activity, R.layout.nextseasonselect, null);
                wrapperLayout.addView(seasonChangeView);

                ((ToggleButton) seasonChangeView.findViewById(R.id.nextSeasonToggleButton)).setChecked(nextSeasonChecked);
                ((ToggleButton) seasonChangeView.findViewById(R.id.nextSeasonToggleButton)).setOnCheckedChangeListener(this);
                ((View) seasonChangeView.findViewById(R.id.nextSeasonSendButton)).setOnClickListener(this);
                ((View) seasonChangeView.findViewById(R.id.nextSeasonSendButton)).setEnabled(nextSeasonChecked);
            }

            // The bottom ad goes last, below the season controls.
            a.CreateAdViewBottom(wrapperLayout);
        } else {
            // update season change button
            if (keepFiveActive) {
                ((ToggleButton) wrapperLayout.findViewById(R.id.nextSeasonToggleButton)).setChecked(nextSeasonChecked);
                (wrapperLayout.findViewById(R.id.nextSeasonSendButton)).setEnabled(nextSeasonChecked);
            }
        }


        // The quick-buy row belongs to the activity layout; its button listeners are set only
        // while quick buy is on.
        View qBuyRow = activity.findViewById(R.id.quickbuylayout);
        if (quickBuyEnabled) {
            qBuyRow.findViewById(R.id.ButtonSubmit).setOnClickListener(this);
            qBuyRow.findViewById(R.id.ButtonReset).setOnClickListener(this);
            qBuyRow.findViewById(R.id.ButtonAddAllOnMarket).setOnClickListener(this);
            qBuyRow.findViewById(R.id.ButtonRemoveAllFromMarket).setOnClickListener(this);
            if (quickbuyerror.length() > 0) {
                ((TextView) qBuyRow.findViewById(R.id.MarketQuickbuyDescription)).setText(quickbuyerror);
                quickbuyerror = "";
            } else {
                ((TextView) qBuyRow.findViewById(R.id.MarketQuickbuyDescription)).setText(R.string.MarketMakeChangesHitSubmit);
            }
        }

        // hide or show the quickbuy controls
        int visibility = (quickBuyEnabled) ? View.VISIBLE : View.GONE;
        // These controls are shown or hidden as a group.
        qBuyRow.findViewById(R.id.ButtonSubmit).setVisibility(visibility);
        qBuyRow.findViewById(R.id.ButtonReset).setVisibility(visibility);
        qBuyRow.findViewById(R.id.ButtonAddAllOnMarket).setVisibility(visibility);
        qBuyRow.findViewById(R.id.ButtonRemoveAllFromMarket).setVisibility(visibility);
        qBuyRow.findViewById(R.id.MarketQuickbuyDescription).setVisibility(visibility);

		if (State.ownTeam != null) {
			// The picks are rebuilt from the nextseason flags that were set on the last send.
			nextSeasonIds.clear();
			for (int i = 0; i < State.ownTeam.size(); i++) {
				if (State.ownTeam.get(i).nextseason) {
					nextSeasonIds.add(State.ownTeam.get(i).id);
				}
			}

			// filter the own team for the list
			final SortedPlayerlist SortedPlayerlist = new SortedPlayerlist(State.ownTeam);
			// The live list keeps players with live points; the normal list drops live-only
			// players.
			if (showingLive) {
				SortedPlayerlist.filter(new SortedPlayerListFilter() {
					@Override
					public boolean keep(Player player) {
						return player.hasLivepoints;
					}
				});
			} else {
				SortedPlayerlist.filter(new SortedPlayerListFilter() {
					@Override
					public boolean keep(Player player) {
						return !player.isLiveOnly;
					}
				});
			}
			((OwnPlayerlistAdapter)playerListAdapter).setNewPlayerList(SortedPlayerlist, nextSeasonChecked, quickBuyEnabled);
			// Runs after the adapter update so the count matches the shown list.
			updateSubmitButton();
		}
	}
		

	@Override
	public void Refresh() {
		// The player list refreshes and may show the joker help once; the lineup view rebuilds
		// completely.
		if (viewType == R.string.ViewPlayers) {
			refreshPlayerView();

			// jokerDialogShown is static, so the check runs at most once per process.
			if (!jokerDialogShown && State.accountHasJokerPlayer()) {
				jokerDialogShown = true;
				Context activity = getActivity();
				if (activity != null)
					DoNotShowAgainDialog.show(getActivity(), "dialogJokerPlayers", activity.getString(R.string.Joker), activity.getString(R.string.JokerHelp));
			}
		}
		if (viewType == R.string.ViewLineup) {
			refreshLineupView();
		}
	}

	@Override 
	public void onVisible()
	{
		// Sends the visibility request only for the lineup view of accounts with the sponsored
		// playfield flag.
		if ((State.accountInfo != null) && State.accountInfo.mybet_playfield_enable)
		{
			// is lineup view and first time here?
			if (viewType == R.string.ViewLineup)
			{
				// Nothing is sent unless the consent check allows that vendor.
				if (!AdmobIAB.isAllowedVendor(getActivity(), getResources().getInteger(R.integer.vendor_id_adform))) {
					Logging.Write(logTag, "gdpr: do not track banner view");
					return;
				}
				// add visible view ad
				String adUrl = "https://track.adform.net/adfserve/?bn=" + Integer.toString(getResources().getInteger(R.integer.mybet_target_id)) + ";1x1inv=1;srctype=3;ord=";
				if (bannerPending)
				{
					// bannerPending limits the request to once per fragment instance.
					new AsyncHttpGet(adUrl, true).execute();
					bannerPending = false;
				}
			}			
		}		
	}
	
	/**
	 * Both flags are static, so each dialog shows at most once per process.
	 */
	private static boolean warningShown = false;
	private static boolean jokerDialogShown = false;

	/**
	 * Switching live mode also forces the lineup view type, so Refresh rebuilds the lineup.
	 */
	public void setIsShowingLiveLineup(boolean b) {
		showingLive = b;
		viewType = R.string.ViewLineup;
	}
}
