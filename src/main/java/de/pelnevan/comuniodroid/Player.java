/*
 * Models one player or trade proposal and renders it into inflated Android layouts. The create
 * methods inflate a layout and hand it to bindCard, which fills name, status icon, notices, offer
 * labels, points cell and stats table. bindDetailCard, bindBenchView and bindPointsView add
 * countdowns and the transfer bar that updateTransferButton maintains. Static parsers turn server
 * strings into positions, injury states and LastPoints values, and compareByKey orders players
 * using the static sortMode and sortDescending. Much of the output depends on shared AppSession
 * state such as the current user, online mode and view mode. loadInto and createLoadingView start
 * a PlayerInfoTask that fills this object on a background thread, then binds news, chart, links
 * and stats if the activity still exists and is not finishing.
 */
package de.pelnevan.comuniodroid;

import account.AccountInfo;
import account.LicenseClickListener;
import account.SectionToggleListener;
import account.StatsRow;

import app.bookmaker.ChartView;
import app.bookmaker.ClubImages;
import app.bookmaker.ExchangeOffer;
import app.bookmaker.FeedViews;
import app.bookmaker.LeagueEntry;
import app.bookmaker.NewsFeed;
import app.bookmaker.OfferRequest;
import app.bookmaker.PlayerStats;
import app.bookmaker.TrackedLinkStarter;

import app.parse.BaseParser;
import app.parse.PlayerInfoParser;

import app.ui.CountryNames;
import app.ui.DateFormats;
import app.ui.HttpFetcher;
import app.ui.TextViewFactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// ─── Spieler-Datenmodell ───────────────────────────────────────────────────────────────────────────
/**
 * Einzelner Spieler bzw. Transferangebot: Stammdaten, Marktinformationen, Punkte,
 * Profil-Daten und Angebotsstatus sowie die Views, die ihn darstellen.
 *
 * <p>Implementiert {@link Comparable}; die Sortierung wird über die statischen Felder
 * {@link #sortMode} und {@link #sortDescending} gesteuert.</p>
 */
public class Player 
  extends Object
  implements Comparable
{
  /**
   * Global sort settings that compareTo reads through compareWithSort. They apply to every Player
   * at once, so set both before sorting and leave them unchanged while the sort runs.
   * sortDescending does not reverse the order: compareByKey only uses it to skip the not-played
   * grouping and the hours tie-break.
   */
  public static int sortMode = 0;
  public static boolean sortDescending = false;

	// ── Spiellogik-Enums ────────────────────────────────────────────────────────
  public enum OfferStatus { none, pending, canceled, accepted, declined, timeout, processed, nullified }

  /**
   * LastPoints derives this from the server text, and bindPointsCell and showPlayerInfo pick
   * colours and backgrounds from it. didnotscore is displayed as "-" instead of the number.
   */
  public enum PointsState { none, didnotscore, scoredbutnotinlineup, substitute, scored }

  /**
   * parseInjuryStatus never returns nolicense; only setStatusIcon assigns it, when AppSession
   * reports no connection. ok hides the warning text, and every other value can show it.
   */
  public enum InjuryStatus { ok, injured, rehabilitation, weakened, yellow_banned,
    red_banned, yellow_red_banned, suspended, retired, away, gamebreak, miscellaneous, unknown, nolicense }

  /**
   * Declaration order matters: compareByKey compares positions by ordinal, so goal sorts before
   * def, mid and str. resolvePosition maps the first four to the other values by view mode, and
   * inv marks an unknown or unset position.
   */
  public enum Position { goal, def, mid, str, sub, dri, eng, team, lead, nor, bia, alp, ski,inv }

  /**
   * For detail cards, bindPointsCell chooses the circle drawable of the points cell from this
   * state.
   */
  public enum LiveMatchState {LIVE_MATCH_INVALID, LIVE_MATCH_RUNNING, LIVE_MATCH_PRE, LIVE_MATCH_FINISHED};

	// ── Spielerstammdaten ───────────────────────────────────────────────────────
  private final DateFormats formatter;
  /**
   * Trade proposal for this entry. When it is non-null, createSquadView lists both sides instead
   * of a single card, getFirstPlayerId falls back to its players, and bindDetailCard adds no
   * action bar.
   */
  public ExchangeOffer lineup = null;
  public int playerId = 0;
  public int rank = 0;
  public String displayName = "";
  public String firstName = "";
  public String country = "";
  public String info = "";
  public int teamId = 0;

  /**
   * -10000 marks an int field as not set, and the binding code tests for it before showing a
   * number. For example, gamePoints -10000 is shown as "-", and goals -10000 hides the goals view.
   */
  public int matchPoints = -10000;
  public int goals = -10000;
  public int offerAmount = -10000;
  public int bonus = -10000;
  public String offerLabel = "";
  public String offerNote = "";

  public int rating = 0;
  public int totalPoints = -10000;
  public int teamMatchday = -10000;
  public String opponentName = "";
  public String deadlineDate = "";

  public String shortLabel = "";
  public String infoText = "";

  public String statusText = "";
  public String offerType = "";
  /**
   * A non-zero value switches on bindCard's transfer block (team, deadline, price and status
   * texts); sortMode 5 sorts by it in ascending order.
   */
  public long marketValue = 0;
  public String statusLabel = "";

  public int gamePoints = -10000;
  public int lastScore = -10000;
  public PointsState pointsState = PointsState.none;
  public int draftValue = -10000;
  public int draftPoints = -10000;
  public int draftRank = -10000;
  public boolean flagG = false;
  public boolean flagH = false;

  public int cardPoints = -10000;
  public PointsState defaultState = PointsState.none;
  public int cardRank = -10000;
  public int cardRankAlt = -10000;
  public int cardValue = -10000;

  public boolean flagA = false;
  public boolean flagB = false;
  public boolean flagC = false;
  /**
   * Key that PlayerComparator uses when constructed with true; sortOrder is used when it is
   * constructed with false.
   */
  public int sortKeyFirst = -1;
  public String note = "";
  public String kickoffDate = null;
  /**
   * Holds the hours since the cut-off computed by updateHoursSinceKickoff. When a user is logged
   * in, it holds the hours left of the pending window instead, which bindDetailCard shows as a
   * countdown.
   */
  private int hoursSinceKickoff = 0;
  public String statusDetail = "";
  public int matchday = -1;
  public Position position = Position.inv;
  public Position secondPosition = Position.inv;
  public String teamNameAlt;
  public int sortOrder = -1;

  // ── Verletzungs- und Angebotsstatus ─────────────────────────────────────────
  public InjuryStatus injury = InjuryStatus.ok;
  public OfferStatus offerStatus = OfferStatus.none;

  public boolean isCaptain = false;
  public boolean hasPlayed = false;
  public boolean isStarter = false;
  public final boolean isLocked = false;
  public boolean isSold = false;
  public boolean isBought = false;
  public String warningText = "";
  public int sellCount = 0;
  public boolean isInjured = false;
  public boolean isOnBench = false;
  public boolean showStatus = false;
  public boolean hasOffer = false;
  public boolean hasLink = false;
  public boolean acceptingOffer = false;
  public int pointsAdjust = 0;
  public int bidCount = 0;
  public int counterCount = 0;
  public String hotNewsText = null;
  public String hotNews = null;
  public String forumTopicId = null;
  /**
   * When this is non-null, showPlayerInfo lists news items by these ids instead of using the team
   * feed.
   */
  public ArrayList hotNewsIds = null;
  /**
   * Filled by addQuoteLink. showPlayerInfo draws the value chart only when this is non-null, with
   * scores as the second series.
   */
  private ArrayList quoteLinks = null;
  private ArrayList scores = null;
  private ArrayList injuryStatuses = null;

  public boolean isPending = false;
  public boolean isVisible = true;
  public boolean isHighlighted = false;
  /**
   * -10000 hides the rotated image in bindCard; any other value sets its rotation angle.
   */
  public int shirtNumber = -10000;
  public OfferRequest transferInfo = null;
  private ArrayList links = null;  // Liga-/News-Links des Spielers
  public String teamSummary = "";
  public String teamNote = "";
  public boolean isLeader = false;
  public int goalsScored = 0;
  public int assists = 0;
  public int yellowCards = 0;
  public int redCards = 0;
  public int ownGoals = 0;
  public int cleanSheets = 0;
  public int penaltiesWon = 0;
  public int penaltiesMissed = 0;
  public int penaltiesSaved = 0;
  /**
   * Keyed by two-digit matchday strings from "01" to "44". showPlayerInfo scans these keys for the
   * chart range and shows the history toggle when the map has entries.
   */
  public Map matchEvents = null;
  public StatsRow matchInfo = null;
  public Map lineupEvents = null;
  /**
   * When non-null, bindCard renders it as a two-column label and value table, with optional header
   * rows.
   */
  public PlayerStats statsTable = null;
  public ArrayList statsRows = null;
  public boolean isLoaded = false;
  public boolean isExpanded = false;
  public String noteLine = "";
  public String noteLineAlt = "";

  /**
   * A non-zero bonusPoints or deductions value each adds one banner row in bindNotices.
   */
  public int bonusPoints = 0;
  public int deductions = 0;
  public int ownerCount = 0;
  public int marketRank = 0;
  /**
   * Fallback for detail cards: bindPointsCell uses its points and status when cardPoints is
   * -10000.
   */
  public LastPoints draft = null;

  /** Aktueller Live-Match-Zustand; beeinflusst die Punkteanzeige und Hintergrundfarbe. */
  public LiveMatchState liveState = LiveMatchState.LIVE_MATCH_INVALID;

  /**
   * Orders players by one precomputed int key and ignores the static sort settings that compareTo
   * uses. Integer.compare is used, so large or negative keys compare correctly without overflow.
   */
  public static class PlayerComparator
    implements Comparator
  {
    boolean useFirstKey = false;
    public PlayerComparator(boolean first) { useFirstKey = first; }

    public int compareFields(Player one, Player two) {
      if (useFirstKey) return Integer.compare(one.sortKeyFirst, two.sortKeyFirst);
      else return Integer.compare(one.sortOrder, two.sortOrder);
    }

    @Override
    public int compare(Object one, Object two) { return compareFields((Player) one, (Player) two); }
  }
	
  /**
   * Shallow copy: lists, maps, lineup, transferInfo, draft and statsTable are shared with the
   * source object. Once a list exists, addScore, addLink and similar calls on either object change
   * it for both. isLocked is final and not assigned here.
   */
  public Player(Player other) {
    super();
    // The formatter is shared rather than recreated, so the copy parses and formats dates with the
    // same DateFormats instance.
    formatter = other.formatter;
    lineup = other.lineup;
    playerId = other.playerId;
    rank = other.rank;
    displayName = other.displayName;
    firstName = other.firstName;
    country = other.country;
    info = other.info;
    teamId = other.teamId;
    matchPoints = other.matchPoints;
    goals = other.goals;
    offerAmount = other.offerAmount;
    bonus = other.bonus;
    offerLabel = other.offerLabel;
    offerNote = other.offerNote;

    rating = other.rating;
    totalPoints = other.totalPoints;
    teamMatchday = other.teamMatchday;
    opponentName = other.opponentName;
    deadlineDate = other.deadlineDate;

    shortLabel = other.shortLabel;
    infoText = other.infoText;

    statusText = other.statusText;
    offerType = other.offerType;
    marketValue = other.marketValue;
    statusLabel = other.statusLabel;

    gamePoints = other.gamePoints;
    lastScore = other.lastScore;
    pointsState = other.pointsState;
    draftValue = other.draftValue;
    draftPoints = other.draftPoints;
    draftRank = other.draftRank;
    flagG = other.flagG;
    flagH = other.flagH;
    cardPoints = other.cardPoints;
    defaultState = other.defaultState;
    cardRank = other.cardRank;
    cardRankAlt = other.cardRankAlt;
    cardValue = other.cardValue;

    flagA = other.flagA;
    flagB = other.flagB;
    flagC = other.flagC;
    sortKeyFirst = other.sortKeyFirst;
    note = other.note;
    kickoffDate = other.kickoffDate;
    hoursSinceKickoff = other.hoursSinceKickoff;
    statusDetail = other.statusDetail;
    matchday = other.matchday;
    position = other.position;
    secondPosition = other.secondPosition;
    teamNameAlt = other.teamNameAlt;
    sortOrder = other.sortOrder;

    injury = other.injury;
    offerStatus = other.offerStatus;
    isCaptain = other.isCaptain;
    hasPlayed = other.hasPlayed;
    isStarter = other.isStarter;
    isSold = other.isSold;
    isBought = other.isBought;
    warningText = other.warningText;
    sellCount = other.sellCount;
    isInjured = other.isInjured;
    isOnBench = other.isOnBench;
    showStatus = other.showStatus;
    hasOffer = other.hasOffer;
    hasLink = other.hasLink;
    acceptingOffer = other.acceptingOffer;
    pointsAdjust = other.pointsAdjust;
    bidCount = other.bidCount;
    counterCount = other.counterCount;
    hotNewsText = other.hotNewsText;
    hotNews = other.hotNews;
    forumTopicId = other.forumTopicId;
    hotNewsIds = other.hotNewsIds;
    quoteLinks = other.quoteLinks;
    scores = other.scores;
    injuryStatuses = other.injuryStatuses;

    isPending = other.isPending;
    isVisible = other.isVisible;
    isHighlighted = other.isHighlighted;
    shirtNumber = other.shirtNumber;
    transferInfo = other.transferInfo;
    links = other.links;
    teamSummary = other.teamSummary;
    teamNote = other.teamNote;
    isLeader = other.isLeader;
    goalsScored = other.goalsScored;
    assists = other.assists;
    yellowCards = other.yellowCards;
    redCards = other.redCards;
    ownGoals = other.ownGoals;
    cleanSheets = other.cleanSheets;
    penaltiesWon = other.penaltiesWon;
    penaltiesMissed = other.penaltiesMissed;
    penaltiesSaved = other.penaltiesSaved;
    matchEvents = other.matchEvents;
    lineupEvents = other.lineupEvents;
    matchInfo = other.matchInfo;
    statsTable = other.statsTable;
    statsRows = other.statsRows;
    isLoaded = other.isLoaded;
    isExpanded = other.isExpanded;
    noteLine = other.noteLine;
    noteLineAlt = other.noteLineAlt;
    bonusPoints = other.bonusPoints;
    deductions = other.deductions;
    ownerCount = other.ownerCount;
    marketRank = other.marketRank;
    draft = other.draft;
    liveState = other.liveState;
  }

  /**
   * The default constructor creates its own DateFormats; the other constructor lets many players
   * share one instance.
   */
  public Player() { super(); formatter = new DateFormats(); }

  public Player(DateFormats formats) { super(); formatter = formats; }

  /**
   * Parses one score cell of server text into a points number and a PointsState.
   */
  public static class LastPoints {
    public PointsState status = PointsState.none;
    public int points = 0;

    /**
     * Traced examples: "*5" gives substitute 5, "(3)" gives scoredbutnotinlineup 3, "-" gives
     * didnotscore 0, and "7" gives scored 7. The markers are checked in that order, so a text
     * containing both "*" and "(" counts as substitute and keeps its parentheses for parsing.
     * newPoints must not be null.
     */
    public LastPoints(String newPoints) {
      String p = newPoints;
      if (newPoints.contains("*")) {
				status = PointsState.substitute;
				p = newPoints.replace("*", "");
      }
      else if (newPoints.contains("(")) {
        status = PointsState.scoredbutnotinlineup;
        p = newPoints.replace("(", "");
        p = p.replace(")", "");
      }
      else if (newPoints.compareTo("-") == 0) {
				status = PointsState.didnotscore;
				p = "0";
      }
      else {
        status = PointsState.scored;
      }
			
			// If the number does not parse, the status chosen above stays set and points keeps its
			// initial 0; the failure is only logged.
			try {
        points = BaseParser.parseNumber(p);
			}
			catch(NumberFormatException e) {
				Logging.Write("complayer", "lastpoints: " + p);
			}
    }
  }

  /**
   * Joins the first name and display name without repeating the initial. displayName "A. Bcd"
   * splits into "A" and " Bcd", and because firstName "Anna" starts with "A" the result is "Anna
   * Bcd". Without a dot, or when the initial does not match, the result is firstName, a space and
   * the whole display name. An empty first name returns displayName unchanged.
   */
  private String getDisplayName() {
    if (firstName.length() == 0)
      return displayName;

    String[] ab = displayName.split("\\.");
    if (ab.length > 1) {
      if (firstName.startsWith(ab[0])) {
        ab[1] = ab[1].trim();  // Leerzeichen entfernen, bevor mit Vornamen verbunden wird
        return firstName + " " + ab[1];
      }
    }

    return firstName + " " + displayName;
  }

  /**
   * Compares the current user's account type with this player's matchday field; returns false when
   * there is no user.
   */
  private boolean isCurrentMatchday() {
    AccountInfo ai = AppSession.currentUser;
    if (ai == null)
      return false;

    return (ai.getAccountType() == this.matchday);
  }

  /**
   * Inflates one notice row with a string-resource title and a text. parent is not used: the row
   * is inflated without a parent, and the caller adds it.
   */
  private View createBanner(Activity ctx, ViewGroup parent, int titleRes, String txt) {
    View child = View.inflate(ctx, R.layout.listview_linedup, null);

    TextView tv = (TextView) child.findViewById(R.id.choice0);
    if (tv != null)
      tv.setText(titleRes);

    tv = (TextView) child.findViewById(R.id.choice1);
    if (tv != null)
      tv.setText(txt);

    return child;
  }

  /**
   * Rebuilds the notice area from scratch. Removing the old rows first stops repeated binds, by
   * bindCard and later by showPlayerInfo, from stacking duplicates. Each non-empty source adds one
   * row in a fixed order, and the container is hidden when no row was added.
   */
  private void bindNotices(Activity ctx, ViewGroup banner) {
    if (banner == null)
      return;

    banner.removeAllViews();
    boolean shown = false;

    if (this.noteLineAlt.length() != 0) {
      View child = createBanner(ctx, banner, R.string.proceed_transactions,
        CountryNames.translate(ctx, this.noteLineAlt));
      banner.addView(child);
      shown = true;
    }

    if (this.noteLine.length() != 0) {
      View child = createBanner(ctx, banner, R.string.notes, this.noteLine);
      banner.addView(child);
      shown = true;
    }

    if (this.bonusPoints != 0)  {
      View child = createBanner(ctx, banner, R.string.bonus, ctx.getString(R.string.place_bonus_detail, this.bonusPoints));
      banner.addView(child);
      shown = true;
    }

    if (this.deductions != 0) {
      View child = createBanner(ctx, banner, R.string.abzug, ctx.getString(R.string.number_deduction, this.deductions));
      banner.addView(child);
      shown = true;
    }

    banner.setVisibility(shown ? View.VISIBLE : View.GONE);
  }

  /**
   * Inflates against root so the layout params are correct, but with attachToRoot false so the
   * caller decides where the view goes. root may be null.
   */
  private View inflateCard(Activity ctx, int layoutRes, boolean isDetail, boolean isLive, ViewGroup root) {
    View child = LayoutInflater.from(ctx).inflate(layoutRes, root, false);
    bindCard(ctx, isDetail, isLive, child);
		return child;
  }

  /**
   * Fills whichever views the given layout contains. Each lookup is null-checked, so one method
   * serves the compact, note, squad, player and slot layouts. isDetail and isLive only reach the
   * points cell, through bindPointsCell.
   */
  private void bindCard(Activity ctx, boolean isDetail, boolean isLive, View child) {
    DecimalFormat fm = new DecimalFormat(",##0");
    TextView tv = (TextView) child.findViewById(R.id.tvActStatus);

    // Date precedence: kickoffDate as day and month, else shortLabel with time, else deadlineDate
    // with time. The label is hidden only when all three are null. Because shortLabel starts as ""
    // and not null, deadlineDate is used only if shortLabel was set to null.
    if (tv != null) {
      tv.setVisibility(View.VISIBLE);
      if (this.kickoffDate != null)
        tv.setText(this.formatter.reformatDate(this.kickoffDate, this.formatter.dayMonthFormat));
      else if (this.shortLabel != null)
        tv.setText(this.formatter.reformatDate(this.shortLabel, this.formatter.dayMonthTimeFormat));
      else if (this.deadlineDate != null)
        tv.setText(this.formatter.reformatDate(this.deadlineDate, this.formatter.dayMonthTimeFormat));
      else
        tv.setVisibility(View.GONE);
    }

    tv = (TextView) child.findViewById(R.id.listTitle1);
		if (tv != null) {
			String s = getDisplayName(); 
      tv.setText(s);
      Logging.Write("complayer", "vorname:" + s);
		}

    tv = (TextView) child.findViewById(R.id.listTitle2);
    ImageView img = (ImageView) child.findViewById(R.id.listImage1);
    TextView tv2 = (TextView) child.findViewById(R.id.listTitle3);
    View v2 = child.findViewById(R.id.separator);
    setStatusIcon(img, tv, tv2, v2);

    ViewGroup banner = (ViewGroup) child.findViewById(R.id.listTitleLayout);
    if (banner != null) 
      bindNotices(ctx, banner);

    // An empty statusDetail hides the details block and darkens the card instead of showing an
    // empty line.
    tv = (TextView) child.findViewById(R.id.listText1);
    if (tv != null) {
      if (this.statusDetail.length() == 0) {
        LinearLayout l = (LinearLayout) child.findViewById(R.id.listItemDetails);
        if (l != null)
          l.setVisibility(View.GONE);
        l = (LinearLayout) child.findViewById(R.id.cardDarkLayout);
        if (l != null)
          l.setBackgroundResource(R.drawable.background_card_dark);
      }
      else {
        tv.setText(this.statusDetail);
      }
    }

    tv = (TextView) child.findViewById(R.id.buttonAction);
    if (tv != null) {
      String s;
      
			// Maps the offer state to a button label. timeout falls through to the default and
			// yields an empty label, as processed does for a player who has played; an empty label
			// hides the view.
			switch (this.offerStatus) {
			case none:
          s = this.statusLabel;
				break;
			case pending:
          s = ctx.getResources().getString(R.string.offer_status_value_pending);
				break;
			case canceled:
          s = ctx.getResources().getString(R.string.offer_status_value_canceled);
				break;
			case accepted:
          if (this.offerType.equalsIgnoreCase("buyout"))
            s = ctx.getResources().getString(R.string.offer_status_value_buyout);
          else
            s = ctx.getResources().getString(R.string.offer_status_value_accepted);
				break;
			case declined:
          s = ctx.getResources().getString(R.string.offer_status_value_declined);
				break;
			case processed:
          if (!this.hasPlayed)
            s = ctx.getResources().getString(R.string.offer_status_value_processed);
          else
            s = "";
				break;
 			case nullified:
          s = ctx.getResources().getString(R.string.offer_status_value_nullified);
				break;
			default:
          s = "";
					break;
			}

      if (s.length() == 0)
        tv.setVisibility(View.GONE);
      else
				tv.setText(s);
    }

    tv = (TextView) child.findViewById(R.id.card_game_points);
    if (tv != null) {
			String s = "";
      // Short texts use 13sp and texts of three or more characters use 11sp. "-" and "42" stay
      // large, while "105" and "-12" shrink.
      if (this.gamePoints == -10000)
        s = "-";
			else
         s = String.format(Locale.getDefault(), "%d", this.gamePoints);

      if (s.length() > 2)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
      else
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

			tv.setText(s);
		}

    tv = (TextView) child.findViewById(R.id.buttonBuyOut);
    if (tv != null) { setPositionText(tv); }

    tv = (TextView) child.findViewById(R.id.listSubTitle1);
    if (tv != null) {
      // Shows matchPoints when it is set and non-zero. Otherwise totalPoints is shown under the
      // draft-points caption. When totalPoints is also 0 or unset, the points block becomes
      // INVISIBLE and keeps its space in the layout.
      if ((matchPoints != -10000) && (this.matchPoints != 0))
        tv.setText(fm.format(this.matchPoints));
      else {
        if ((totalPoints == 0) || (totalPoints == -10000)) {
          LinearLayout l = (LinearLayout) child.findViewById(R.id.card_points_block);
          if (l != null)
            l.setVisibility(View.INVISIBLE);
          tv.setVisibility(View.INVISIBLE);
        }
        else {
          tv.setText(fm.format(this.totalPoints));
          tv = (TextView) child.findViewById(R.id.listCaption1);
          if (tv != null)
            tv.setText(ctx.getResources().getString(R.string.draftpts));
        }
      }
    }

    tv = (TextView) child.findViewById(R.id.listSubTitle2);
    if (tv != null) {
      if (this.goals == -10000)
        tv.setVisibility(View.GONE);
      else
        tv.setText(fm.format(this.goals));
    }

    bindPointsCell(ctx, child, isDetail, isLive);

    tv = (TextView) child.findViewById(R.id.listText4);
    if (tv != null) {
      tv.setText(this.info);
    }

		// The transfer block is filled only for entries with a non-zero market value.
		if (marketValue != 0) {
			tv = (TextView) child.findViewById(R.id.slideTeamTextView);
			if (tv != null) {
				// When opponentName is set and the current user's account type equals
				// teamMatchday, statusDetail is shown; otherwise opponentName is shown. An empty
				// opponentName falls back to statusDetail.
				if (this.opponentName.length() != 0) {
					AccountInfo ai = AppSession.currentUser;
					if ((ai != null) && (teamMatchday == ai.getAccountType()))
						tv.setText(this.statusDetail);
					else
						tv.setText(this.opponentName);
				}
				else
					tv.setText(this.statusDetail);
			}

			tv = (TextView) child.findViewById(R.id.slideRatingTextView);
			if (tv != null)
				tv.setText(this.formatter.reformatDate(this.deadlineDate, this.formatter.dayMonthTimeFormat));

			tv = (TextView) child.findViewById(R.id.card_price);
			if (tv != null)
				tv.setText(fm.format(totalPoints));

			tv = (TextView) child.findViewById(R.id.card_transfer_status);
			setStatusText(ctx, tv, true);
		}

    tv = (TextView) child.findViewById(R.id.tvActualMarketVal);
    if (tv != null) {
      // Shows "date: amount" for a positive offer only when canShowPoints allows the value;
      // otherwise the view is removed from the layout.
      if ((offerAmount > 0) && canShowPoints()) {
        tv.setText(this.formatter.reformatDate(this.offerLabel, this.formatter.dayMonthFormat) + ": " + fm.format(this.offerAmount));
      }
      else
        tv.setVisibility(View.GONE);
    }
		
    img = (ImageView) child.findViewById(R.id.tickerListImage);
	if (img != null) {
      // The image is hidden when AppSession has ads disabled or the number is unset. The angle is
      // -22.5 degrees per unit: shirtNumber 4 rotates the image by -90 degrees.
      if (!AppSession.isAdsEnabled() || shirtNumber == -10000) {
				img.setVisibility(View.GONE);
			}
			else {
        float r = -1.0f * shirtNumber * 22.5f;
        img.setVisibility(View.VISIBLE);
        img.setRotation(r);
			}
		}

		// CompactBonusView
    View v = (child.findViewById(R.id.compactBonusRow));
    if (v != null) {
      AccountInfo ai = AppSession.currentUser;
      // The bonus row appears only when the user's extras enable the buyout clause, bonus is
      // positive and matchday is above 1. It is not hidden here otherwise, so in that case it
      // keeps the visibility the layout gives it.
      if ((ai != null) && ai.getExtras().buyoutClause.isTrue() && (this.bonus > 0) && (this.matchday > 1)) {
        v.setVisibility(View.VISIBLE);
        tv = (TextView) v.findViewById(R.id.textViewActualBonus);
        tv.setText(fm.format(this.bonus));

        tv = (TextView) child.findViewById(R.id.textBonus);
        if (tv != null)
          tv.setText(ctx.getString(R.string.bonus_summary, fm.format(this.bonus)));
      }
    }

    TableLayout tlz = (TableLayout) child.findViewById(R.id.listTable);
    if (tlz != null) {
      // Cleared first so that rebinding the same view does not append a second copy of the table.
      tlz.removeAllViews();
      if (this.statsTable == null) {
        tlz.setVisibility(View.GONE);
      }
      else {
        int i, j;
        TableRow tr;
        for (i = 0; i < this.statsTable.getCount(); i++) {
          // Before the first data row, up to three header rows are added, one for each non-null
          // title, subtitle and note, and each spans both columns.
          if (i == 0) {
            // Kopfzeilen der Tabelle, jeweils über beide Spalten
            ArrayList z = new ArrayList();
						z.add(this.statsTable.titleText);
						z.add(this.statsTable.subtitleText);
						z.add(this.statsTable.noteText);
						for (j = 0; j < z.size(); j++) {
              if (z.get(j) != null) {
                tr = new TableRow(ctx);
								tr.setBackgroundResource(R.drawable.background_bluesteel_light);

								TextView titem = new TextView(ctx);
								titem.setText((CharSequence) z.get(j));
								tr.addView(titem);
								// The cast works only because addView gave the TextView default
								// TableRow params. The params are therefore read after adding the
								// view, and the span is then set to 2.
								TableRow.LayoutParams tp = (TableRow.LayoutParams) titem.getLayoutParams();
								tp.span = 2;
								titem.setLayoutParams(tp);
								tlz.addView(tr);
							}
						}
					}

          // Data rows alternate backgrounds: even indexes are cool grey and odd indexes are dark.
          // Each row holds a "label:" cell and a value cell.
          tr = new TableRow(ctx);
          if ((i % 2) == 0)
            tr.setBackgroundResource(R.drawable.background_cool_grey);
          else
            tr.setBackgroundResource(R.drawable.background_card_dark);

          TextView titem = new TextView(ctx);
          titem.setText(this.statsTable.getLabel(ctx, i) + ":");
          tr.addView(titem);
          titem = new TextView(ctx);
          titem.setText(this.statsTable.getValue(i));
          tr.addView(titem);
          tlz.addView(tr);
				}
			}
		}
	}

  /**
   * Builds a squad card and starts PlayerInfoTask on it without a separate root, so the task fills
   * the panels inside this card. good hides the points block. The task holds this Player strongly
   * and changes its fields on the background thread.
   */
  private View createLoadingView(Activity ctx, boolean good) {
    View orig = this.createCardView(ctx, R.layout.listview_card_squad, false);
    View child;

    if (good) {
      child = orig.findViewById(R.id.card_points_block);
      if (child != null)
        child.setVisibility(View.GONE);
    }

    PlayerInfoTask task = new PlayerInfoTask(ctx, orig, this);
    task.execute(new Void[0]);
    return orig;
  }

  /**
   * The argument is cast to Player, so comparing with any other type throws ClassCastException.
   * The order depends on the static sortMode and sortDescending.
   */
  @Override
  public int compareTo(Object o) {
    return this.compareWithSort((Player) o);
  }

  /**
   * Keeps link names unique, ignoring case: adding "News" after "news" replaces the older entry.
   * Breaking right after the remove ends the loop before the iterator is used again, which avoids
   * a ConcurrentModificationException.
   */
  public void addLink(String name, String url) {
    if (links == null)
      links = new ArrayList();

    // einen vorhandenen Link gleichen Namens ersetzen
    for (LeagueEntry entry : (ArrayList<LeagueEntry>) links) {
      if (entry.name.compareToIgnoreCase(name) == 0) {
        links.remove(entry);
        break;
      }
    }

    links.add(new LeagueEntry(name, url));
    Logging.Write("complayer", "adding link: " + name);
  }

  public void addQuoteLink(String link) {
    if (quoteLinks == null)
      quoteLinks = new ArrayList();

    quoteLinks.add(link);
  }

  public void addInjuryStatus(InjuryStatus status) {
    if (injuryStatuses == null)
      injuryStatuses = new ArrayList();

    injuryStatuses.add(status);
  }

  /**
   * Each list is created on the first add and stays null until then; showPlayerInfo treats null as
   * no data.
   */
  public void addScore(int ket) {
    if (scores == null)
      scores = new ArrayList();
    
    scores.add(ket);
  }

  /**
   * Only nulls this object's references. A copy made with the copy constructor keeps pointing at
   * the old lists.
   */
  public void clearLists() {
    quoteLinks = null;
    scores = null;
    injuryStatuses = null;
  }

  /**
   * Computes a cut-off at 03:00 GMT+2 on the kickoff date and counts the hours since it. The
   * cut-off moves one day later when kickoff is before 03:00, and one more day when matchday is
   * not 1. When a user is logged in, the count becomes the hours left of the configured pending
   * window.
   */
  public void updateHoursSinceKickoff() {
    if (this.kickoffDate == null)
      return;

    Date kickoff = this.formatter.parseDate(this.kickoffDate);
    if (kickoff == null)
      return;

    TimeZone tz = TimeZone.getTimeZone("GMT+2");

    Calendar c = Calendar.getInstance();
    c.setTimeZone(tz);
    c.setTime(kickoff);
    if (c.get(Calendar.HOUR_OF_DAY) < 3)
      c.add(Calendar.DATE, 1);

    c.set(Calendar.HOUR_OF_DAY, 3);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);

    // For example, kickoff at 14:00 on matchday 2 gives a cut-off at 03:00 the next day. Kickoff
    // at 14:00 on matchday 1 keeps 03:00 of the same day, which is before kickoff.
    if (this.matchday != 1)
      c.add(Calendar.DATE, 1);

    long cleanTime = c.getTimeInMillis(); // Stichtag um 3:00 Uhr

    c = Calendar.getInstance();
    c.setTimeZone(tz);
    long currTime = c.getTimeInMillis();

    // vergangene Stunden, aufgerundet
    hoursSinceKickoff = (int) ((currTime - cleanTime + 3599999) / (3600000));

    AccountInfo ai = AppSession.currentUser;

		if (ai != null) {
      if (matchday == 1) {
        // On matchday 1, the remaining hours are the configured days times 24 minus the elapsed
        // hours. A result below -3 gets one more day: 1 day with 28 elapsed hours gives -4, which
        // becomes 20.
        hoursSinceKickoff = ai.getExtras().maxDaysOffersPending.getIntValue() * 24 - hoursSinceKickoff;
        if (hoursSinceKickoff < -3)
          hoursSinceKickoff += 24;
      }
      else
        hoursSinceKickoff = ai.getExtras().maxDaysOffersPendingUsers.getIntValue() * 24 - hoursSinceKickoff;
			
      // With a user, negative results are clamped to 0. For example, a 2-day window with 15
      // elapsed hours leaves 33, which bindDetailCard shows as "1d, 9h".
      if (hoursSinceKickoff < 0)
        hoursSinceKickoff = 0;
		}
	}

  /**
   * Translates a base position for view modes 0, 1 and 2. Mode 0 keeps the position; modes 1 and 2
   * map it to an alternative, for example mid becomes team in mode 1 and nor in mode 2. Any other
   * mode, and any non-base input, yields inv. In mode 2, goal and mid both become nor.
   */
  public static Position resolvePosition(Position p) {
    switch (p) {
      case goal:
        if (AppSession.viewMode == 0)
          return Position.goal;

        if (AppSession.viewMode == 1)
          return Position.dri;

        if (AppSession.viewMode == 2)
          return Position.nor;

        break;
      case def:
        if (AppSession.viewMode == 0)
          return Position.def;

        if (AppSession.viewMode == 1)
          return Position.eng;

        if (AppSession.viewMode == 2)
          return Position.bia;

        break;
      case mid:
        if (AppSession.viewMode == 0)
          return Position.mid;

        if (AppSession.viewMode == 1)
          return Position.team;

        if (AppSession.viewMode == 2)
          return Position.nor;

        break;
      case str:
        if (AppSession.viewMode == 0)
          return Position.str;

        if (AppSession.viewMode == 1)
          return Position.lead;

        if (AppSession.viewMode == 2)
          return Position.ski;

        break;
      default:
        return Position.inv;
    }

    return Position.inv;
	}

  /**
   * Matches whole strings ignoring case, so "Keeper" is accepted, but "keeper " with a trailing
   * space gives inv and a log line. A null argument throws NullPointerException.
   */
  public static Position parsePosition(String position) {
		Position p = Position.inv;

    if (position.equalsIgnoreCase("keeper"))
      p = Position.goal;
    else if (position.equalsIgnoreCase("defender"))
      p = Position.def;
    else if (position.equalsIgnoreCase("midfielder"))
      p = Position.mid;
    else if (position.equalsIgnoreCase("striker"))
      p = Position.str;
    else if (position.equalsIgnoreCase("substitute"))
      p = Position.sub;
    else if (position.equalsIgnoreCase("driver"))
      p = Position.dri;
    else if (position.equalsIgnoreCase("engine"))
      p = Position.eng;
    else if (position.equalsIgnoreCase("team"))
      p = Position.team;
    else if (position.equalsIgnoreCase("team leader"))
      p = Position.lead;
    else if (position.equalsIgnoreCase("alpine skiing"))
      p = Position.alp;
    else if (position.equalsIgnoreCase("nordic combined"))
      p = Position.nor;
    else if (position.equalsIgnoreCase("biathlon"))
      p = Position.bia;
    else if (position.equalsIgnoreCase("ski jumping"))
      p = Position.ski;
    else
			Logging.Write("complayer", "cant parse position : " + position);

		return p;
	}

  /**
   * "ACTIVE" and "OK" both map to ok. Anything unmatched becomes unknown, which setStatusIcon
   * shows with the ready text and the ok icon.
   */
  public static InjuryStatus parseInjuryStatus(String status) {

    if (status.equalsIgnoreCase("ACTIVE"))
      return InjuryStatus.ok;
    if (status.equalsIgnoreCase("OK"))
      return InjuryStatus.ok;
    if (status.equalsIgnoreCase("INJURED"))
      return InjuryStatus.injured;
    if (status.equalsIgnoreCase("REHABILITATION"))
      return InjuryStatus.rehabilitation;
    if (status.equalsIgnoreCase("WEAKENED"))
      return InjuryStatus.weakened;
    if (status.equalsIgnoreCase("YELLOW_BANNED"))
      return InjuryStatus.yellow_banned;
    if (status.equalsIgnoreCase("RED_BANNED"))
      return InjuryStatus.red_banned;
    if (status.equalsIgnoreCase("YELLOW_RED_BANNED"))
      return InjuryStatus.yellow_red_banned;
    if (status.equalsIgnoreCase("SUSPENDED"))
      return InjuryStatus.suspended;
    if (status.equalsIgnoreCase("RETIRED"))
      return InjuryStatus.retired;
    if (status.equalsIgnoreCase("AWAY"))
      return InjuryStatus.away;
    if (status.equalsIgnoreCase("GAME_BREAK"))
      return InjuryStatus.gamebreak;
    if (status.equalsIgnoreCase("MISCELLANEOUS"))
      return InjuryStatus.miscellaneous;

    Logging.Write("complayer", "cant parse status : " + status);
		return InjuryStatus.unknown;
	}

	/**
	 * Every position except inv has a label; inv falls to the default, which also hides the view.
	 */
	public static void setPositionLabel(Position pos, TextView tv) {
    switch (pos) {
    case goal: tv.setText(R.string.position_goal); break;
    case def: tv.setText(R.string.position_defence); break;
    case mid: tv.setText(R.string.position_midfield); break;
    case str: tv.setText(R.string.position_striker); break;
    case sub: tv.setText(R.string.position_substitutes); break;
    case dri: tv.setText(R.string.position_driver); break;
    case eng: tv.setText(R.string.position_engine); break;
    case team: tv.setText(R.string.position_team); break;
    case lead: tv.setText(R.string.position_team_leader); break;
    case nor: tv.setText(R.string.position_nordic_combined); break;
    case bia: tv.setText(R.string.position_biathlon); break;
    case alp: tv.setText(R.string.position_alpine_skiing); break;
    case ski: tv.setText(R.string.position_ski_jumping); break;
    default: tv.setText("INV"); tv.setVisibility(View.GONE); break;
    }
	}

  /**
   * Without a connection, the player's injury field itself is set to nolicense, not only the icon,
   * so later reads of injury return that value. tv receives the status text, img the icon, rv the
   * warning and separate the divider; each of them may be null.
   */
  private void setStatusIcon(ImageView img, TextView tv, TextView rv, View separate) {

    // ohne Lizenz wird kein echter Status angezeigt
    if (!AppSession.isConnected())
      injury = InjuryStatus.nolicense;

    switch (injury) {
			// ok hides the warning view and leaves the status text untouched.
			case ok: 
				if (rv != null)
					rv.setVisibility(View.GONE);
				if (img != null)
					img.setImageResource(R.drawable.status_ok);
				break;
    case injured: {
      if (tv != null) {
        tv.setText(R.string.status_injured);
      }
      if (img != null) {
        img.setImageResource(R.drawable.status_injured);
      }
    }
				break;
    case rehabilitation: {
      if (tv != null) {
        tv.setText(R.string.status_rehabilitation);
      }
      if (img != null) {
        img.setImageResource(R.drawable.status_rehabilitation);
      }
    }
				break;
			case weakened:
				if (tv != null)
					tv.setText(R.string.status_weakened);
				if (img != null)
					img.setImageResource(R.drawable.status_weakened);
				break;
			case yellow_banned:
				if (tv != null)
					tv.setText(R.string.status_banned_yellow);
				if (img != null)
					img.setImageResource(R.drawable.status_yellow);
				break;
			case red_banned:
				if (tv != null)
					tv.setText(R.string.status_banned_red);
				if (img != null)
					img.setImageResource(R.drawable.status_red);
				break;
			case yellow_red_banned:
				if (tv != null)
					tv.setText(R.string.status_banned_yr);
				if (img != null)
					img.setImageResource(R.drawable.status_yr);
				break;
			case suspended:
				if (tv != null)
					tv.setText(R.string.status_Suspension);
				if (img != null)
					img.setImageResource(R.drawable.status_suspended);
				break;
			case retired:
				if (tv != null)
					tv.setText(R.string.status_retired);
				if (img != null)
					img.setImageResource(R.drawable.status_retired);
				break;
			case away:
				if (tv != null)
					tv.setText(R.string.status_away);
				if (img != null)
          img.setImageResource(R.drawable.status_away);
				break;
    case gamebreak: {
      if (tv != null) {
        tv.setText(R.string.status_game_break);
      }
      if (img != null) {
        img.setImageResource(R.drawable.status_game_break);
      }
    }
				break;
			case miscellaneous:
				if (tv != null)
					tv.setText(R.string.status_miscellaneous);
				if (img != null)
					img.setImageResource(R.drawable.status_unknown);
				break;
			case unknown:
				if (tv != null)
					tv.setText(R.string.status_isReady);
				if (img != null)
					img.setImageResource(R.drawable.status_ok);
				break;
			case nolicense:
				if (tv != null)
					tv.setText(R.string.status_isReady);
				if (img != null)
					img.setImageResource(R.drawable.status_no_license);
				break;
			default:
				if (tv != null) {
          tv.setText("INV"); tv.setVisibility(View.GONE);
				}
				break;
		}

    // The warning is shown only for a non-ok state with non-empty text while connected. When the
    // warning view exists, the divider is shown for every non-ok state, even without warning text.
    if (rv != null) {
			if (injury != InjuryStatus.ok) {
        if ((warningText.length() > 0) && AppSession.isConnected()) {

					// For example, a warning longer than 50 characters with 10 words becomes words
					// 1 to 7, a line break, then words 8 to 10, each followed by a space. The view
					// text is set on every pass, so only the final string remains.
					if (warningText.length() > 50) 	{
						// lange Texte nach jeweils 7 Wörtern umbrechen
						String newtx = "";
						String neu = warningText;
						String[] a = neu.split(" ");
						int i, m;
						m = 0;
						for (i = 0; i < a.length; i++) {
							newtx += a[i];
							m++;
							if (m % 7 == 0) { newtx += "\n"; }
							else { newtx += " "; }

							rv.setText(newtx);
						}
					}
					else
						rv.setText(warningText);
					rv.setVisibility(View.VISIBLE);
				}
				else
					rv.setVisibility(View.GONE);

				if (separate != null)
					separate.setVisibility(View.VISIBLE);
			}
			else if (separate != null) {
        separate.setVisibility(View.GONE);
			}
		}
	}

  /**
   * Adds a button that opens link through TrackedLinkStarter, creating a full-width row when root
   * is null. With a null or empty link nothing is added and root is returned as it was, which is
   * null when no row existed yet.
   */
  private static LinearLayout addButtonRow(Context ctx, LinearLayout root, String label, String link) {
    if ((link == null) || (link.length() == 0))
      return root;

    LinearLayout newRoot = root;
    if (newRoot == null) {
      newRoot = new LinearLayout(ctx);
      newRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    Button bt = (Button) View.inflate(ctx, R.layout.onside_webview_button, null);
		bt.setText(label);
    bt.setOnClickListener(new TrackedLinkStarter(ctx, link, 0, true)); 
    bt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.33f));
    newRoot.addView(bt);

    return newRoot;
  }

  /**
   * Drops only the quote links before a reload. The named links are kept, because addLink replaces
   * entries by name.
   */
  private void clearLinks() {
    Logging.Write("complayer", "del links");
    quoteLinks = null;
  }

  /**
   * Builds the transfer status text from offerStatus. When newline is true, the text is prefixed
   * with a line break.
   */
  private void setStatusText(Activity ctx, TextView tv, boolean newline) {

		if (tv != null)	{
      DecimalFormat fm = new DecimalFormat(",##0");

			String status;
			switch (this.offerStatus) {
			case none:
					status = this.statusLabel;
				break;
			case pending:
					// A pending offer with a known amount shows its formatted date and amount
					// instead of the generic pending text.
					if (this.offerAmount != -10000) {
						status = this.formatter.reformatDate(this.offerLabel, this.formatter.dayMonthFormat) + ": " + fm.format(this.offerAmount);
					}
					else
						status = ctx.getResources().getString(R.string.offer_status_value_pending);
				break;
			case canceled:
					status = ctx.getResources().getString(R.string.offer_status_value_canceled);
				break;
			case accepted:
          if (this.offerType.equalsIgnoreCase("buyout"))
						status = ctx.getResources().getString(R.string.offer_status_value_buyout);
					else
						status = ctx.getResources().getString(R.string.offer_status_value_accepted);
				break;
			case declined:
					status = ctx.getResources().getString(R.string.offer_status_value_declined);
				break;
			case processed:
            // Counts as another manager's deal when opponentName is set and there is no user or
            // teamMatchday differs from the user's account type; otherwise it counts as the user's
            // own.
            if ((opponentName.length() != 0) && ((AppSession.currentUser == null)
                || (teamMatchday != AppSession.currentUser.getAccountType())))
						status = ctx.getResources().getString(R.string.offer_status_processed_other);
					else
						status = ctx.getResources().getString(R.string.offer_status_processed_own);
				break;
			case nullified:
					status = ctx.getResources().getString(R.string.offer_status_value_nullified);
				break;
			case timeout:
					status = ctx.getResources().getString(R.string.offer_status_value_timeout);
				break;
			default:
					status = "";
					break;
			}
			
			if (newline)
				tv.setText("\n" + status);
			else
				tv.setText(status);
		}
	}

  /**
   * Sets the colour and short label for the four base positions only. Any other position leaves
   * the view as it was, which is why resetCardViews sets a default badge first.
   */
  public static void setPositionBadge(TextView tv, Position position) {
		
		switch (position) {
			case goal:
				tv.setBackgroundResource(R.drawable.circle_green);
        tv.setText(R.string.av_onepos);
				break;
			case def:
				tv.setBackgroundResource(R.drawable.circle_purple);
        tv.setText(R.string.fav_onepos);
				break;
			case mid:
				tv.setBackgroundResource(R.drawable.background_circle_red);
        tv.setText(R.string.sild);
				break;
			case str:
				tv.setBackgroundResource(R.drawable.circle_blue);
        tv.setText(R.string.position_short_striker);
				break;
			default:
				break;
		}
	}

  /**
   * Returns a reused card to placeholder images and hidden badges. The logo and poster views are
   * used without null checks, so root must contain both.
   */
  public static void resetCardViews(Context ctx, View root) {
    TextView tv = (TextView) root.findViewById(R.id.loanClubText);
    if (tv != null)
      tv.setText("");

    ImageView img = (ImageView) root.findViewById(R.id.iv_team_logo);
		img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.status_no_license));
    img = (ImageView) root.findViewById(R.id.CardPoster);
    img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.playerbig_unknown));

    tv = (TextView) root.findViewById(R.id.card_position_badge);
    if (tv != null) {
      tv.setVisibility(View.VISIBLE);
      tv.setBackgroundResource(R.drawable.position_badge_default);
      tv.setText("");
    }

    tv = (TextView) root.findViewById(R.id.iv_pos_lab2);
    if (tv != null)
      tv.setVisibility(View.GONE);

    tv = (TextView) root.findViewById(R.id.iv_pos_lab3);
    if (tv != null)
      tv.setVisibility(View.GONE);

    View v = root.findViewById(R.id.iv_team_pos);
    if (v != null)
      v.setVisibility(View.GONE);
  }

  @Override
  public String toString() {
    return this.displayName;
  }

  /**
   * True on the current matchday. Otherwise true only when the community makes transaction values
   * public, and false without a user.
   */
  public boolean canShowPoints() {
    if (isCurrentMatchday())
      return true;

    AccountInfo ai = AppSession.currentUser;
		if (ai == null)
			return false;

    return (ai.getExtras().publicTransactionValues.isTrue());
  }

  /**
   * Fills the name, team, logo, player image, position badges and last-points circle; with no
   * logged-in user nothing is bound. The placeholder poster is set before
   * ClubImages.loadPlayerImage runs.
   */
  public void bindPointsCell(Context ctx, View cell, boolean isDetail, boolean isLive) {
    // Geht nur für angemeldete Benutzer
    AccountInfo ai = AppSession.currentUser;
    if (ai == null)
      return;

    TextView nametv = (TextView) cell.findViewById(R.id.loanClubText);
		if (nametv != null)
      nametv.setText(displayName);

    TextView teamTV = (TextView) cell.findViewById(R.id.card_team_name);
		if (teamTV != null)
			teamTV.setText(info);

    ImageView img = (ImageView) cell.findViewById(R.id.iv_team_logo);
    ClubImages.loadClubImage(teamId, img);

    img = (ImageView) cell.findViewById(R.id.CardPoster);
    if (img != null) {
      img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.playerbig_unknown));
    }
    ClubImages.loadPlayerImage(playerId, img, 0);

    img = (ImageView) cell.findViewById(R.id.iv_pos_base);
    if (img != null) {
      // The default badge is set first, and only the four base positions replace it with a
      // coloured circle.
      img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.position_badge_default));
      Position p = this.position;

      switch (p) {
        case goal:
          img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.circle_green));
          break;
        case def:
          img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.circle_purple));
          break;
        case mid:
          img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.background_circle_red));
          break;
        case str:
          img.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.circle_blue));
          break;
        default:
          break;
      }
    }

    // With one position, the single badge shows it. With a second position, the two small labels
    // show both positions and the single badge is hidden.
    if (this.secondPosition == Position.inv) {
      TextView tv = (TextView) cell.findViewById(R.id.card_position_badge);
      if (tv != null) {
        setPositionBadge(tv, this.position);
        tv.setVisibility(View.VISIBLE);
      }

      tv = (TextView) cell.findViewById(R.id.iv_pos_lab2);
      if (tv != null)
        tv.setVisibility(View.GONE);

      tv = (TextView) cell.findViewById(R.id.iv_pos_lab3);
      if (tv != null)
        tv.setVisibility(View.GONE);
    }
    else {
      TextView tv = (TextView) cell.findViewById(R.id.iv_pos_lab2);
      if (tv != null) {
        setPositionBadge(tv, this.position);
        tv.setVisibility(View.VISIBLE);
      }

      tv = (TextView) cell.findViewById(R.id.iv_pos_lab3);
      if (tv != null) {
        setPositionBadge(tv, this.secondPosition);
        tv.setVisibility(View.VISIBLE);
      }

      tv = (TextView) cell.findViewById(R.id.card_position_badge);
      if (tv != null)
        tv.setVisibility(View.GONE);
    }

    TextView tv = (TextView) cell.findViewById(R.id.card_last_points);
		if (tv != null) {
      // A background defined in the layout marks a circle-styled cell. Only then are drawables and
      // colours replaced; otherwise only the text changes.
      boolean hasBorder = (tv.getBackground() != null);

      int points;
      // Detail cards use cardPoints and fall back to draft.points when it is unset; other cards
      // use lastScore. For example, cardPoints -10000 with a draft parsed from "*5" shows 5 with
      // substitute styling.
      if (isDetail) {
        points = this.cardPoints;
        if (points == -10000) {
          if (this.draft != null)
            points = this.draft.points;
        }
      }
      else
        points = this.lastScore;

      // Points are shown only with an active session, on a detail card when the user is admin of
      // this matchday, or in live mode; in every other case "?" is shown.
      boolean isValid = AppSession.isSessionActive() || (isDetail && AppSession.isAdminOfDay(this.matchday)) || isLive;

			if ((points != -10000) && isValid) {
        PointsState state;
        // The state matches the chosen points: the draft status goes with draft points, and
        // otherwise detail cards use defaultState and other cards use pointsState.
        if (isDetail) {
          if (this.cardPoints == -10000) {
            if (this.draft != null)
              state = this.draft.status;
            else
              state = this.defaultState;
          }
          else
            state = this.defaultState;
        }
        else
          state = this.pointsState;

        String s = Integer.toString(points);
        String t = "-";
        if (state == PointsState.didnotscore)
          s = "-";

        tv.setTextColor(ctx.getResources().getColor(R.color.cardTextPoints));
				
				if (hasBorder) tv.setBackgroundResource(R.drawable.circle_grey);

        if (state == PointsState.didnotscore)
          s = "-";

        // For scored, substitute and didnotscore, the colour on detail cards follows liveState:
        // light green while running, dark green when finished, plain circle otherwise. Non-detail
        // cards stay grey.
        if (hasBorder) {
          switch (state) {
				case didnotscore:
				case substitute:
            case scored:
              tv.setTextColor(ctx.getResources().getColor(R.color.cardTextPoints));
              if (isDetail) {
                if (this.liveState == LiveMatchState.LIVE_MATCH_RUNNING)
                  tv.setBackgroundResource(R.drawable.circle_green_light);
                else if (this.liveState == LiveMatchState.LIVE_MATCH_FINISHED)
                  tv.setBackgroundResource(R.drawable.circle_dark_green);
                else
                  tv.setBackgroundResource(R.drawable.circle);
              }
              else
                tv.setBackgroundResource(R.drawable.circle_grey);
              t = s;
              break;
				case scoredbutnotinlineup:
              tv.setTextColor(ctx.getResources().getColor(R.color.cardTextOrange));
              if (isDetail) {
					// Not-in-lineup points are orange: light while running, dark when finished,
					// and the pre-match drawable for INVALID and PRE.
					if (this.liveState == LiveMatchState.LIVE_MATCH_RUNNING)
									tv.setBackgroundResource(R.drawable.circle_orange_light);
                else if (this.liveState == LiveMatchState.LIVE_MATCH_FINISHED)
									tv.setBackgroundResource(R.drawable.circle_dark_orange);
                else if ((this.liveState != LiveMatchState.LIVE_MATCH_INVALID) && (this.liveState != LiveMatchState.LIVE_MATCH_PRE))
									tv.setBackgroundResource(R.drawable.circle);
								else {
									tv.setBackgroundResource(R.drawable.points_circle_not_lineup_pre);
                  // vor dem Spiel bleibt ein Nullwert als "-" stehen
                  if (points == 0)
										break;
								}
					}
					else
							tv.setBackgroundResource(R.drawable.circle);
              t = s;
              break;
            default:
              t = s;
              break;
          }
				}
				else {
          t = s;
        }

        tv.setText(t);
			}
			else {
        // Points that are unset or not allowed show "?" on a light rounded background when the
        // cell is circle-styled.
        tv.setText("?");
        if (hasBorder) {
          tv.setBackgroundResource(R.drawable.rounded_card_light);
          tv.setTextColor(ctx.getResources().getColor(R.color.cardTextPoints2));
        }
      }
    }

    View v = cell.findViewById(R.id.iv_team_pos);
    if (v != null)
      v.setVisibility(showStatus ? View.VISIBLE : View.GONE);
  }

  /**
   * Binds the basic card, then adds the countdown, size adjustments and, optionally, an action
   * bar. root must be a ViewGroup, because the old bottom panel is removed from it and the new bar
   * is added to it.
   */
  public void bindDetailCard(final Activity ctx, boolean allowEnroll, View root) {
    bindCard(ctx, false, false, root);

    TextView tv = (TextView) root.findViewById(R.id.loanClubText);
    if (tv != null) {
      // Names longer than 10 characters are squeezed horizontally to 75%. Shorter names reset the
      // scale to 1, since a view may keep the scale from an earlier bind.
      if (tv.getText().length() > 10)
        tv.setTextScaleX(0.75f);
		  else
        tv.setTextScaleX(1.0f);
    }

    tv = (TextView) root.findViewById(R.id.tvActStatus);
		if (tv != null) {
			if (this.kickoffDate != null) {
        // For example, 33 hours give "1d, 9h" and 5 hours give "5h". Under 24 hours the text is
        // red, under 48 orange, and otherwise the normal colour.
        String hrs = this.hoursSinceKickoff % 24 + "h";
        if (this.hoursSinceKickoff >= 24)
          hrs = this.hoursSinceKickoff / 24 + "d, " + this.hoursSinceKickoff % 24 + "h";
				tv.setText(tv.getText() + String.format(ctx.getResources().getString(R.string.PriceStatusMessage), hrs));
        if (hoursSinceKickoff < 24)
          tv.setTextColor(ContextCompat.getColor(ctx, R.color.red));
        else if (hoursSinceKickoff < 48)
          tv.setTextColor(ContextCompat.getColor(ctx, R.color.orange));
				else
          tv.setTextColor(ContextCompat.getColor(ctx, R.color.forwardText));

				tv.setVisibility(View.VISIBLE);
			}
			else
				tv.setVisibility(View.GONE);
		}

    tv = (TextView) root.findViewById(R.id.card_game_points);
    if (tv != null) {
      // Values from -9 to 99 fit at 13dip; others, such as 100 or -10, use 11sp. The unset value
      // -10000 also gets the smaller size.
      if ((gamePoints <= 99) && (gamePoints >= -9))
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
			else
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
		}

    tv = (TextView) root.findViewById(R.id.card_last_points);
    if (tv != null) {
      // Last points below -9, such as -12, use the smaller size; the unset value -10000 does as
      // well.
      if (lastScore < -9)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
      else
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
		}

    // Any existing bottom panel is removed, so repeated binds do not stack a second action bar.
    View v = root.findViewById(R.id.bottomPanel);
		if (v != null) {
      ViewGroup c = (ViewGroup) root;
      c.removeView(v);
		}

    // The action bar appears only when enrolling is allowed, there is no trade proposal and the
    // offer is not accepted. The single-action layout is used when matchday equals the current
    // matchday index, and the multi-action layout otherwise.
    if ((allowEnroll) && (this.lineup == null)) {
      if (this.offerStatus != OfferStatus.accepted) {
        if (this.matchday == AppSession.getMatchdayIndex())
          v = View.inflate(ctx, R.layout.cardview_action, null);
        else
          v = View.inflate(ctx, R.layout.cardview_actions, null);
			
        // Without a transfer request, the status text is hidden. With one, updateTransferButton
        // with -1 redraws it and keeps transferInfo as it is.
        if (this.transferInfo == null) {
          v.findViewById(R.id.card_transfer_status).setVisibility(View.GONE);
          v.setBackgroundResource(R.drawable.background_bluesteel);
        }
        else {
          this.updateTransferButton(v, -1);
        }

        ViewGroup c = (ViewGroup) root;
        c.addView(v);
      }
    }
	}

  public View createPlainView(Activity ctx, int layout) {
    return inflateCard(ctx, layout, false, false, null);
  }

  public View createCardView(Activity ctx, int layout, boolean isDetail) {
    return inflateCard(ctx, layout, isDetail, false, null);
  }

  public void bindBasicCard(final Activity ctx, View root) {
    bindCard(ctx, false, false, root);
	}

  /**
   * Inflates against base for its layout params but does not attach; isDetail selects both the
   * layout and the points logic.
   */
  public View createGroupView(Activity ctx, ViewGroup base, boolean isDetail) {
    return inflateCard(ctx, isDetail ? R.layout.player_slot_card_detail : R.layout.player_slot_card, isDetail, false, base);
  }

	/**
	 * Liefert eine Spieleransicht, deren Detaildaten im Hintergrund nachgeladen werden.
   * @param ctx Aktivität der Ansicht
   * @param result bereits vorhandene Ansicht
   * @param good true blendet den Punktebereich der neuen Ansicht aus
   * @return view
   */
  public View loadInto(Activity ctx, View result, boolean good) {

    // When result has no player_info_anchor, a new loading card is returned. Otherwise a new squad
    // card is created and returned, and the task writes stats and links into result's panels and
    // everything else into the new card.
    if (result.findViewById(R.id.player_info_anchor) == null) {
      return createLoadingView(ctx, good);
		}
		else {
      View v = createCardView(ctx, R.layout.listview_card_squad, false);
      PlayerInfoTask task = new PlayerInfoTask(ctx, v, result, this);
      task.execute(new Void[0]);
      return v;
		}
	}

  /**
   * Without a proposal, falls back to the plain detail view. With one, it lists both sides with
   * alternating row backgrounds and shows the two sums.
   */
  public View createSquadView(Activity ctx) {
    if (lineup == null)
      return createDetailView(ctx, false);

		View result = View.inflate(ctx, R.layout.trade_proposal_detail, null);

		String myTeamName;
		ViewGroup myRoot;
		ViewGroup otherRoot;

		// For another manager's proposal (teamMatchday positive and different from the current
		// matchday index), the headline names opponentName and demanded players go under
		// offeredRoot. Otherwise statusDetail is named and demanded players go under demandedRoot.
		if ((teamMatchday > 0) && (AppSession.getMatchdayIndex() != teamMatchday)) {
			myTeamName = this.opponentName;
			otherRoot = (ViewGroup) result.findViewById(R.id.demandedRoot);
			myRoot = (ViewGroup) result.findViewById(R.id.offeredRoot);
		}
		else {
			myTeamName = statusDetail;
			myRoot = (ViewGroup) result.findViewById(R.id.demandedRoot);
			otherRoot = (ViewGroup) result.findViewById(R.id.offeredRoot);
		}

		int i;
    for (i = 0; i < lineup.demandedTradables.size(); i++) {
      Player z = (Player) this.lineup.demandedTradables.get(i);

			View tmp = z.createCompactView(ctx, false);

      View tmp2 = tmp.findViewById(R.id.listItemMainLayout);
			tmp2.setClickable(false);

			if (i % 2 == 0)
        tmp.findViewById(R.id.listItemMainLayout).setBackgroundResource(R.drawable.background_cool_grey);
			else
        tmp.findViewById(R.id.listItemMainLayout).setBackgroundResource(R.drawable.background_card_dark);

			myRoot.addView(tmp);
		}

    for (i = 0; i < lineup.offeredTradables.size(); i++) {
      Player z = (Player) lineup.offeredTradables.get(i);

			View tmp = z.createCompactView(ctx, false);
      View tmp2 = tmp.findViewById(R.id.listItemMainLayout);
			tmp2.setClickable(false);

			if (i % 2 == 0)
        tmp.findViewById(R.id.listItemMainLayout).setBackgroundResource(R.drawable.background_cool_grey);
			else
        tmp.findViewById(R.id.listItemMainLayout).setBackgroundResource(R.drawable.background_card_dark);

			otherRoot.addView(tmp);
		}

    TextView tv = (TextView) result.findViewById(R.id.offerHeadline);
    tv.setText(String.format(ctx.getResources().getString(R.string.offer_headline), myTeamName));

    TextView demandTv = (TextView) result.findViewById(R.id.offerDemandLabel);
    TextView offerTv = (TextView) result.findViewById(R.id.offerOfferLabel);

    // For example, price -5000 gives a demand of 0 and a receive of 5000 for another manager's
    // proposal. For the user's own proposal, the swap below turns this into a demand of 5000 and a
    // receive of 0. A positive price of 3000 starts as a demand of 3000.
    int demandSum = lineup.price;
    int offerSum;
    if (demandSum < 0) {
      offerSum = -demandSum;
      demandSum = 0;
    }
    else
      offerSum = 0;

    // bei eigenen Angeboten Summen tauschen
    if ((teamMatchday <= 0) || (AppSession.getMatchdayIndex() == teamMatchday)) {
      int tmp = offerSum;
      offerSum = demandSum;
      demandSum = tmp;
    }

    DecimalFormat fm = new DecimalFormat(",##0");
    demandTv.setText(String.format(ctx.getResources().getString(R.string.offer_sum), fm.format(demandSum)));
    offerTv.setText(String.format(ctx.getResources().getString(R.string.receive_sum), fm.format(offerSum)));
    return result;
  }

  public View createDefaultView(Activity ctx) {
    return createDetailView(ctx, false);
  }

  /**
   * createCardView already binds the card once, and bindDetailCard binds it again before adding
   * the detail parts.
   */
  public View createDetailView(final Activity ctx, boolean allowEnroll) {
    View v = createCardView(ctx, R.layout.listview_card_player, false);
    bindDetailCard(ctx, allowEnroll, v);
    return v;
	}

  /**
   * Shows the bottom panel only for lineup players and sets up its transfer text before binding
   * the rest of the card.
   */
  public void bindBenchView(Activity ctx, boolean inLineUp, View root) {
    View bottomRow = root.findViewById(R.id.bottomPanel);
    if (bottomRow != null) {
      if (inLineUp) {
        bottomRow.setVisibility(View.VISIBLE);

        if (this.transferInfo == null) {
          bottomRow.findViewById(R.id.card_transfer_status).setVisibility(View.GONE);
          bottomRow.setBackgroundResource(R.drawable.background_bluesteel);
        }
        else {
          this.updateTransferButton(bottomRow, -1);
        }
      }
      else
        bottomRow.setVisibility(View.GONE);
    }

    this.bindCard(ctx, false, false, root);
	}

  /**
   * Works like bindBenchView but passes isDetail to bindCard, so the points cell can use
   * cardPoints.
   */
  public void bindPointsView(Activity ctx, boolean inLineup, boolean isDetail, View root) {
    View v = root.findViewById(R.id.bottomPanel);
    if (v != null) {
      if (inLineup) {
        v.setVisibility(View.VISIBLE);

        if (this.transferInfo == null) {
          v.findViewById(R.id.card_transfer_status).setVisibility(View.GONE);
          v.setBackgroundResource(R.drawable.background_bluesteel);
        }
        else {
          this.updateTransferButton(v, -1);
        }
      }
      else
        v.setVisibility(View.GONE);
    }

    this.bindCard(ctx, isDetail, false, root);
	}

  public View createCompactView(Activity ctx, boolean inLineUp) {
    return createStyledView(ctx, inLineUp, false, false);
  }

  /**
   * isNote selects the note layout; otherwise the compact layout is used.
   */
  public View createStyledView(Activity ctx, boolean isNote, boolean isDetail, boolean isLive) {
    if (isNote)
      return inflateCard(ctx, R.layout.listview_card_note, isDetail, isLive, null);
    else
      return inflateCard(ctx, R.layout.listview_card_compact, isDetail, isLive, null);
  }

  public View createRowView(Activity ctx, boolean isList) {
    View v = this.createCardView(ctx, isList ? R.layout.listitem_list : R.layout.listitem_detail, false);
    this.bindDetailCard(ctx, false, v);
    return v;
  }

  /**
   * Returns playerId when it is set; otherwise the first demanded player's id, then the first
   * offered player's id, else 0. PlayerInfoTask skips the profile request when it gets 0.
   */
  public int getFirstPlayerId() {

    if (this.playerId != 0)
      return playerId;

    if (this.lineup != null) {
      if (this.lineup.demandedTradables.size() > 0)
        return ((Player) this.lineup.demandedTradables.get(0)).playerId;
      if (this.lineup.offeredTradables.size() > 0)
        return ((Player) this.lineup.offeredTradables.get(0)).playerId;
    }

    return 0;
	}

  /**
   * Returns true when b's deadline is later than this one. An empty deadline on b gives false, an
   * empty deadline here gives true, and an unparsable date also gives true.
   */
  public boolean isTransferNewer(Player b) {

		try {
      if (b.deadlineDate.length() == 0)
				return false;

      if (this.deadlineDate.length() == 0)
				return true;

      Date t = this.formatter.dateTimeSecFormat.parse(this.deadlineDate);
      Date p = this.formatter.dateTimeSecFormat.parse(b.deadlineDate);

			return p.after(t);
		}
		catch(ParseException e) {
			Logging.Write("complayer", "exception");
		}

		return true;
	}

  /**
   * Entries with the same playerId compare as equal. Without descendingFlag, entries that have not
   * played and are not pending sort after the rest. sortBy then picks a primary key: 1 position, 2
   * goals descending, 3 gamePoints descending, 4 matchday group and then statusDetail, 5
   * marketValue ascending. Ties fall through to more hours first (only without descendingFlag),
   * then position, gamePoints descending and goals descending.
   */
  public int compareByKey(Player b, int sortBy, boolean descendingFlag) {

    if (this.playerId == b.playerId)
			return 0;

    if (!descendingFlag) {
		  boolean newInjury1 = !this.hasPlayed && (this.offerStatus != OfferStatus.pending);
		  boolean newInjury2 = !b.hasPlayed && (b.offerStatus != OfferStatus.pending);
			
      // The group decides only when exactly one side belongs to it. For example, a non-pending
      // entry that has not played, compared with a pending one, returns +1.
      if (!((newInjury1 && newInjury2) || (!newInjury1 && !newInjury2)))
			{
				if (newInjury1)
					return +1;
				else
					return -1;
			}
		}

    if (((sortBy == 1)) && (this.position.compareTo(b.position) != 0))
      return this.position.compareTo(b.position);

    if ((sortBy == 3) && (this.gamePoints != b.gamePoints))
      return -Integer.compare(this.gamePoints, b.gamePoints);

    if ((sortBy == 2) && (this.goals != b.goals))
      return -Integer.compare(this.goals, b.goals);
		
    // With sortBy 4 and different matchdays, a matchday of 1 or less comes first; two larger
    // matchdays are ordered by the statusDetail text.
    if (sortBy == 4) {
      if (this.matchday != b.matchday) {
        if (this.matchday <= 1)
          return -1;
        else if (b.matchday <= 1)
          return +1;
        else
          return this.statusDetail.compareTo(b.statusDetail);
      }
    }

    if (sortBy == 5) {
      if (this.marketValue != b.marketValue) {
        if (this.marketValue < b.marketValue)
          return -1;
        else
          return +1;
      }
    }

    // A larger hoursSinceKickoff sorts first, so 30 comes before 5.
    if (!descendingFlag)
      if (this.hoursSinceKickoff != b.hoursSinceKickoff)
        return (this.hoursSinceKickoff < b.hoursSinceKickoff) ? +1 : -1;

    if (this.position.compareTo(b.position) != 0)
      return this.position.compareTo(b.position);
		
    if (this.gamePoints != b.gamePoints)
      return -Integer.compare(this.gamePoints, b.gamePoints);

    return -Integer.compare(this.goals, b.goals);
	}

  public int compareWithSort(Player b) {
    return this.compareByKey(b, Player.sortMode, Player.sortDescending);
	}

  /**
   * Refreshes a view made by createSquadView: clears and refills both lists, recomputes the sums
   * the same way, and sets the status without a leading line break. lineup must be non-null.
   */
  public void updateSquadView(Activity ctx, View result) {

		String myTeamName;
		ViewGroup myRoot;
		ViewGroup otherRoot;

		if ((teamMatchday > 0) && (AppSession.getMatchdayIndex() != teamMatchday)) {
			myTeamName = this.opponentName;
			otherRoot = (ViewGroup) result.findViewById(R.id.demandedRoot);
			myRoot = (ViewGroup) result.findViewById(R.id.offeredRoot);
		}
		else {
			myTeamName = statusDetail;
			myRoot = (ViewGroup) result.findViewById(R.id.demandedRoot);
			otherRoot = (ViewGroup) result.findViewById(R.id.offeredRoot);
		}

		otherRoot.removeAllViews();
		myRoot.removeAllViews();

		int i;
    for (i = 0; i < lineup.demandedTradables.size(); i++) {
      Player z = (Player) lineup.demandedTradables.get(i);
			View tmp = z.createCompactView(ctx, false);
			tmp.findViewById(R.id.listItemMainLayout).setClickable(false);
			myRoot.addView(tmp);
		}

    for (i = 0; i < lineup.offeredTradables.size(); i++) {
      Player z = (Player) lineup.offeredTradables.get(i);
			View tmp = z.createCompactView(ctx, false);
			tmp.findViewById(R.id.listItemMainLayout).setClickable(false);
			otherRoot.addView(tmp);
		}

    TextView tv = (TextView) result.findViewById(R.id.offerHeadline);
    tv.setText(String.format(ctx.getResources().getString(R.string.offer_headline), myTeamName));

    TextView demandTv = (TextView) result.findViewById(R.id.offerDemandLabel);
    TextView offerTv = (TextView) result.findViewById(R.id.offerOfferLabel);

    int demandSum = lineup.price;
    int offerSum;
    if (demandSum < 0) {
      offerSum = -demandSum;
      demandSum = 0;
    }
    else
      offerSum = 0;

    // bei eigenen Angeboten Summen tauschen
    if ((teamMatchday <= 0) || (AppSession.getMatchdayIndex() == teamMatchday)) {
      int tmp = offerSum;
      offerSum = demandSum;
      demandSum = tmp;
    }

		DecimalFormat cLPkW = new DecimalFormat(",##0");
    demandTv.setText(String.format(ctx.getResources().getString(R.string.offer_sum), cLPkW.format(demandSum)));
    offerTv.setText(String.format(ctx.getResources().getString(R.string.receive_sum), cLPkW.format(offerSum)));
    setStatusText(ctx, (TextView) result.findViewById(R.id.card_transfer_status), false);
	}

  public void setPositionText(TextView tv) {
    setPositionLabel(this.position, tv);
  }

  /**
   * Reapplies only the status icon, text, warning and divider; showPlayerInfo calls this after the
   * background load has updated the player.
   */
  public void bindStatus(View root) {
    TextView tv = (TextView) root.findViewById(R.id.listTitle2);
    setStatusIcon((ImageView) root.findViewById(R.id.listImage1), tv, (TextView) root.findViewById(R.id.listTitle3),
      root.findViewById(R.id.separator));
  }

  /**
   * Aktualisiert die Transferleiste. Mit actionId -1 wird eine vorhandene Anfrage angezeigt,
   * sonst wird aus der gedrückten Aktion eine neue Anfrage erzeugt.
   */
  public void updateTransferButton(View view, int actionId) {
    // view must contain the status text view. Its text is cleared first, so a branch that sets
    // nothing leaves it empty.
    TextView tv = (TextView) view.findViewById(R.id.card_transfer_status);
    tv.setText("");
    OfferRequest current = this.transferInfo;
    // With actionId -1 and an existing request, the request is only redrawn and transferInfo is
    // kept. Types 1 and 4 use one background; types 0, 2 and 3 use the other.
    if ((current != null) && (actionId == -1)) {
      if (current.tradeType == 0) {
        tv.setText(R.string.transfer_add_to_market);
        tv.setVisibility(View.VISIBLE);
        view.setBackgroundResource(R.drawable.transfer_bar_offer);
      }
      if (this.transferInfo.tradeType == 1) {
        tv.setText(R.string.transfer_remove_from_market);
        tv.setVisibility(View.VISIBLE);
        view.setBackgroundResource(R.drawable.transfer_bar_cancel);
      }
      if (this.transferInfo.tradeType == 4) {
        tv.setText(R.string.transfer_delete_offer);
        tv.setVisibility(View.VISIBLE);
        view.setBackgroundResource(R.drawable.transfer_bar_cancel);
      }
      if (this.transferInfo.tradeType == 3) {
        tv.setText(R.string.transfer_change_offer);
        tv.setVisibility(View.VISIBLE);
        view.setBackgroundResource(R.drawable.transfer_bar_offer);
      }
      if (this.transferInfo.tradeType == 2) {
        tv.setText(R.string.transfer_new_offer);
        tv.setVisibility(View.VISIBLE);
        view.setBackgroundResource(R.drawable.transfer_bar_offer);
      }
      return;
    }

    // The price comes from the card's price text with dots removed, so "1.250.000" becomes
    // 1250000. Unparsable text, or no price view at all, gives 0.
    OfferRequest request = new OfferRequest();
    TextView priceTv = (TextView) view.findViewById(R.id.card_price);
    int price;
    if (priceTv != null) {
      String s = priceTv.getText().toString().replace(".", "");
      try {
        price = Integer.parseInt(s);
      }
      catch (NumberFormatException e) {
        price = 0;
      }
    }
    else
      price = 0;

    // Cancel creates type 1 for an own player who has played, or type 4 when teamMatchday equals
    // the user's account type; otherwise there is no request. AppSession.currentUser is read
    // without a null check, so a user must be logged in.
    if (actionId == R.id.card_action_cancel) {
      if ((this.matchday == AppSession.currentUser.getAccountType()) && this.hasPlayed) {
        request.tradeType = 1;
        tv.setText(R.string.transfer_remove_from_market);
        view.setBackgroundResource(R.drawable.transfer_bar_cancel);
      }
      else if (this.teamMatchday == AppSession.currentUser.getAccountType()) {
        tv.setText(R.string.transfer_delete_offer);
        request.tradeType = 4;
        view.setBackgroundResource(R.drawable.transfer_bar_cancel);
      }
      else
        request = null;
    }
    else if (actionId == R.id.card_action_offer) {
      // Offer creates type 0 to list an own player who has not played, at the price. For another
      // manager's player it creates type 2 for a new offer. It creates type 3 when the user
      // already holds the offer (teamMatchday equals the account type) and the price differs from
      // totalPoints; an unchanged price gives no request.
      if ((this.matchday == AppSession.currentUser.getAccountType()) && !this.hasPlayed) {
        request.tradeType = 0;
        request.price = price;
        tv.setText(R.string.transfer_add_to_market);
      }
      else if ((this.matchday != AppSession.currentUser.getAccountType()) || !this.hasPlayed) {
        if (this.teamMatchday != AppSession.currentUser.getAccountType()) {
          request.tradeType = 2;
          request.price = price;
          tv.setText(R.string.transfer_new_offer);
        }
        else if (this.totalPoints != price) {
          request.tradeType = 3;
          tv.setText(R.string.transfer_change_offer);
          request.price = price;
        }
        else {
          view.setBackgroundResource(R.drawable.transfer_bar_plain);
          request = null;
        }
      }
      else
        request = null;

      // This offer background is replaced by the plain one below whenever no request resulted.
      view.setBackgroundResource(R.drawable.transfer_bar_offer);
    }

    if (request == null) {
      view.setBackgroundResource(R.drawable.transfer_bar_plain);
      tv.setVisibility(View.GONE);
    }
    else
      tv.setVisibility(View.VISIBLE);

    // The new request, or null, replaces transferInfo, so an action that yields no request clears
    // any earlier one.
    this.transferInfo = request;
  }

  /**
   * Loads profile data for one player off the UI thread, then fills the card panels. The activity
   * and views are held through weak references while the request runs; player is held strongly.
   */
  private static class PlayerInfoTask
    extends AsyncTask
  {
    String response;
    WeakReference activityRef;
    WeakReference viewRef;
    WeakReference rootRef;
    Player player;

    public PlayerInfoTask(Activity ctx, View root, Player me) {
      activityRef = new WeakReference<>(ctx);
      viewRef = new WeakReference<>(root);
      rootRef = null;
      player = me;
		}

    /**
     * The extra scrolled view supplies the stats and links panels that showPlayerInfo fills, in
     * place of the card's own panels.
     */
    public PlayerInfoTask(Activity ctx, View root, View scrolled, Player me) {
      activityRef = new WeakReference<>(ctx);
      viewRef = new WeakReference<>(root);
      rootRef = new WeakReference<>(scrolled);
      player = me;
		}

    /**
     * Returns if the activity is gone or finishing. Otherwise it hides the stats panel and places
     * a spinner in the articles panel, which showPlayerInfo clears later.
     */
    @Override
    protected void onPreExecute() {
      Activity ctx = (Activity) this.activityRef.get();
			if (ctx == null || ctx.isFinishing()) return;

      ProgressBar pb = new ProgressBar(ctx);
      View result = (View) this.viewRef.get();
      View ta = result.findViewById(R.id.player_stats_panel);
      if (ta != null)
        ta.setVisibility(View.GONE);

      ViewGroup group = (LinearLayout) result.findViewById(R.id.player_articles_panel);
			if (group != null) {
				group.removeAllViews();
				group.addView(pb);
			}
		}

    @Override
    protected Object doInBackground(Object[] params) {
      return loadPlayerInfo((Void[]) params);
    }

    /**
     * Runs in this order: online profile fetch, quote links cleared, then (only on German or dev
     * hosts) an external profile fetched by the first player id and parsed into player, then
     * quotes fetched. A missing user or a zero id returns early and skips the quote fetch. Any
     * exception is logged and ends the load, keeping what was already set.
     */
    protected Void loadPlayerInfo(Void... params) {

			try	{
        if (AppSession.isOnlineMode())
          ComdroidApi.fetchPlayerInfo(player);

        // Quote links are dropped before the quotes are fetched, so a reload does not append to
        // the earlier series.
        player.clearLinks();

        if (AppSession.currentUser == null)
          return null;

        if (AppSession.isOnlineMode() && (AppSession.isGermanHost() || AppSession.isDevHost())) {
          int i = player.getFirstPlayerId();
          if (i == 0)
            return null;

          player.addLink("ComAnalytics", "https://www.com-analytics.de/player/" + player.playerId + TrackedLinkStarter.getComAnalyticsQuery());

          HttpFetcher fetcher = new HttpFetcher("https://data.example/dynamic/teaminfo/xplayer.php?id=" + i);
          int code = fetcher.fetch();

					// Only HTTP 200 responses are parsed. Other codes are logged, and the player
					// keeps what the earlier fetch set.
					if (code != 200) {
            Logging.Write("complayer", "Response code: " + code);
					}
					else {
            response = fetcher.getResponse();
            try {response = new String(response.getBytes(), "UTF-8");} catch(UnsupportedEncodingException e) {}

            PlayerInfoParser parser = new PlayerInfoParser(player, AppSession.isGermanHost());
            parser.parse(response);
					}
				}

        if (AppSession.isOnlineMode()) {
          ComdroidApi.fetchPlayerQuotes(player);
          Logging.Write("complayer", "get quotes" + player.quoteLinks.size());
        }
			}
			catch (Exception e) {
				Logging.Write("complayer", "conn error");
			}
			return null;
		}

    @Override
    protected void onPostExecute(Object result) {
      showPlayerInfo((Void) result);
    }

    /**
     * Runs on the UI thread and returns at once if the activity is gone or finishing. Panels come
     * from the card, except stats and links, which come from the extra root view when loadInto
     * supplied one.
     */
    protected void showPlayerInfo(Void result) {
       final Activity ctx = (Activity) this.activityRef.get();
       if (ctx == null || ctx.isFinishing()) return;

       View overlay = (View) this.viewRef.get();
       ViewGroup notice = (ViewGroup) overlay.findViewById(R.id.listTitleLayout);
       if (notice != null)
         player.bindNotices(ctx, notice);

       TextView playername = (TextView) overlay.findViewById(R.id.listTitle1);
       ViewGroup profile = (ViewGroup) overlay.findViewById(R.id.player_profile_panel);

       View stats = (ViewGroup) overlay.findViewById(R.id.player_stats_panel);
       ViewGroup articles = (ViewGroup) overlay.findViewById(R.id.player_articles_panel);
       if (articles != null)
         articles.removeAllViews();

       ViewGroup feedback = (ViewGroup) overlay.findViewById(R.id.player_chart_panel);
       ViewGroup links = (ViewGroup) overlay.findViewById(R.id.player_links_panel);

       View root = (this.rootRef != null) ? (View) this.rootRef.get() : null;
      if (root != null) {
        stats = (ViewGroup) root.findViewById(R.id.player_stats_panel);
        links = (ViewGroup) root.findViewById(R.id.player_links_panel);
			}

      overlay.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      player.bindStatus(overlay);

      TextView tv = (TextView) overlay.findViewById(R.id.card_last_points);
			if (tv != null) {
        // Last points show "?" when unset or without an active session. Otherwise the colours
        // follow pointsState: scored values below 0 get the negative style, and didnotscore shows
        // "-".
        if ((player.lastScore == -10000) || !AppSession.isSessionActive())
					tv.setText("?");
				else {
          String tx = Integer.toString(player.lastScore);

          boolean hasBorder;
          if (tv.getBackground() != null)
						hasBorder = true;
					else
						hasBorder = false;

          tv.setTextColor(ctx.getResources().getColor(R.color.points_text_positive));

          switch (player.pointsState) {
				case didnotscore:
					if (hasBorder) {
                tv.setBackgroundResource(R.drawable.points_circle_none);
                tv.setTextColor(ctx.getResources().getColor(R.color.points_text_none));
					}
                tx = "-";
              break;
				case scoredbutnotinlineup:
					if (hasBorder) {
                tv.setBackgroundResource(R.drawable.points_circle_not_lineup);
                tv.setTextColor(ctx.getResources().getColor(R.color.points_text_not_lineup));
					}
              break;
				case substitute:
				case scored:
					if (hasBorder)
                if (player.lastScore >= 0) {
                  tv.setBackgroundResource(R.drawable.points_circle_positive);
                  tv.setTextColor(ctx.getResources().getColor(R.color.points_text_positive));
						}
						else {
                  tv.setBackgroundResource(R.drawable.points_circle_negative);
                  tv.setTextColor(ctx.getResources().getColor(R.color.points_text_negative));
						}
              break;
            default:
					if (hasBorder) {
                tv.setBackgroundResource(R.drawable.points_circle_none);
                tv.setTextColor(ctx.getResources().getColor(R.color.points_text_none));
					}
              break;
				}

          tv.setText(tx);
			}
		}

    // News items come from hotNewsIds when present. Otherwise, on German or dev hosts, only
    // players with teamId 6 get rows from FeedViews. Both calls pass a count of 3.
    if (articles != null) {
        if (player.hotNewsIds != null)
          NewsFeed.addNewsItems(player.hotNewsIds, articles, 3);
        else if (AppSession.isGermanHost() || AppSession.isDevHost())
        {
          if (player.teamId == 6)
            FeedViews.addRowsFrom(player, articles, 3);
			}

			if (player.hotNews != null) {
        // An empty hot-news text with no other articles collapses the panel to height 0. Otherwise
        // a hot-news block is added, even with an empty text when other articles exist.
        if ((player.hotNews.length() == 0) && (articles.getChildCount() == 0))
				{
          articles.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
				}
				else
				{
					String htmlHead = "<b>HotNews:</b><br/><i>" + player.hotNewsText + "</i>";

					// In the body, doubled and single CRLF-wrapped break tags are each reduced to
					// one "<br />" before HTML parsing. The longer pattern is replaced first, so
					// the shorter replacement cannot split it.
					View news = View.inflate(ctx, R.layout.player_hotnews, null);

          ((TextView) news.findViewById(R.id.hotnews_head)).setText(Html.fromHtml(ComdroidApi.unescapeHtml(htmlHead), null, null));
          ((TextView) news.findViewById(R.id.hotnews_body)).setText(Html.fromHtml(ComdroidApi.unescapeHtml(player.hotNews
            .replace("\r\n<br />\n\r\n<br />\n", "<br />").replace("\r\n<br />\n", "<br />")), null, null));

          // The forum button opens the topic given by forumTopicId through an ACTION_VIEW intent
          // started from the activity.
          Button bt = (Button) news.findViewById(R.id.hotnews_forum_button);
					bt.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
              Intent redirectView = new Intent(Intent.ACTION_VIEW);
              redirectView.setData(Uri.parse("https://classic.comunio.de/external/phpBB2/viewtopic.php?t="
                + PlayerInfoTask.this.player.forumTopicId + "&postdays=0&postorder=desc&start=0"));
              ctx.startActivity(redirectView);
            }
          });

          articles.addView(news);
				}
			}
		}

		feedback.removeAllViews();

    // In offline mode, a license hint and a purchase button replace the chart, and the stats
    // toggle is hidden.
    if (!AppSession.isOnlineMode()) {
			LinearLayout lift = new LinearLayout(ctx);
      lift.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ));

			lift.addView(TextViewFactory.createTextView(ctx, 14.0F, R.string.player_details_license_hint, 0));

      Button bt = new Button(ctx);
      bt.setText(R.string.buy_license_button);
			bt.setOnClickListener(new LicenseClickListener(ctx));
			lift.addView(bt);
			feedback.addView(lift);

			View optionBar = ctx.findViewById(R.id.toggle_player_stats);
			if (optionBar != null)
				optionBar.setVisibility(View.GONE);
		}
		else {
			feedback.addView(TextViewFactory.createTextView(ctx, 14.0F, R.string.market_value_history, 0));
      int i1 = -1;
      feedback.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      feedback.setVisibility(View.VISIBLE);

			if (player.quoteLinks != null) {
        ArrayList scores = player.scores;

        ArrayList arrayweek = new ArrayList();
        ArrayList arrayvalues = new ArrayList();
        int i2 = -1;
        // ersten und letzten Spieltag mit Daten suchen
        for (int i = 1; i < 45; i++) {
					String s = Integer.toString(i);
					if (s.length() < 2) s = "0" + s;

          if ((player.matchEvents != null) && player.matchEvents.containsKey(s)) {
						if (i1 < 0)
							i1 = i;

						i2 = i;
					}
				}

        // For example, events for "03" and "05" give arrayvalues [3, 4, 5] and arrayweek [losses
        // of 3, 0, losses of 5], since a matchday without a row keeps 0. i1 serves as the loop
        // counter, so it no longer holds the first matchday after the loop.
        if (i1 > 0) {
          for (; i1 <= i2; i1++) {
            arrayweek.add(Integer.valueOf(0));
            arrayvalues.add(Integer.valueOf(i1));
						
						String s = Integer.toString(i1);
						if (s.length() < 2) s = "0" + s;

            if (player.matchEvents.containsKey(s)) {
              StatsRow sr = (StatsRow) player.matchEvents.get(s);
              if (sr != null) {
                arrayweek.set(arrayweek.size() - 1, sr.losses);
							}
						}
					}
				}

        // offerAmount is passed to the chart only when canShowPoints allows it; otherwise the
        // chart gets 0.
        ChartView chart = new ChartView(ctx, scores, player.quoteLinks, arrayweek, arrayvalues,
          player.canShowPoints() ? player.offerAmount : 0,
          player.formatter.reformatDate(player.offerLabel, player.formatter.dayMonthFormat));
				feedback.addView(chart);
			}
			else {
        // Without quote links, the chart panel is hidden.
        feedback.setVisibility(View.GONE);
        Logging.Write("oh no");
			}

			links.removeAllViews();
			String s = player.note;

			// A non-empty note becomes a comparison button on its own row.
			if ((s != null) && (s.length() > 0)) {
				links.addView(addButtonRow(ctx, null, ctx.getString(R.string.player_comparison), player.note));
			}

			if (player.links != null) {
        // Sorted in place by LeagueEntry's natural order, which Collections.sort requires the
        // entries to provide.
        Collections.sort(player.links);

        LinearLayout draft1 = null;

				// Buttons zeilenweise gruppieren, bis die Beschriftungen zusammen 20 Zeichen überschreiten
				int stringlen = 0;
        // For example, names of 5, 9 and 13 characters sum to 5, 14 and 27, so the row is added
        // after the third button. A name with an empty link adds no button but still counts toward
        // the 20. A partly filled row is added after the loop.
        for (int i = 0; i < player.links.size(); i++) {
          draft1 = addButtonRow(ctx, draft1, ((LeagueEntry) player.links.get(i)).name, ((LeagueEntry) player.links.get(i)).title);
          stringlen += ((LeagueEntry) player.links.get(i)).name.length();
          if ((stringlen > 20) && (draft1 != null)) {
            links.addView(draft1);
            draft1 = null;
            stringlen = 0;
					}
				}
				
        if (draft1 != null)
          links.addView(draft1);
			}

      if (playername != null)
        playername.setText(player.getDisplayName());

      // The award rows are made visible only when AppSession reports awards as open. The count
      // fields are filled through the number_format string.
      if (stats != null) {
        if (AppSession.isAwardsOpen()) {
          View tc = stats.findViewById(R.id.stats_awards_row1);
					if (tc != null)
							tc.setVisibility(View.VISIBLE);

          tc = stats.findViewById(R.id.stats_awards_row2);
					if (tc != null)
							tc.setVisibility(View.VISIBLE);

          tc = stats.findViewById(R.id.stats_awards_row3);
					if (tc != null)
						tc.setVisibility(View.VISIBLE);
				}

        ((TextView) stats.findViewById(R.id.stats_total_goals)).setText(ctx.getString(R.string.number_format, Integer.valueOf(player.goalsScored)));
        ((TextView) stats.findViewById(R.id.stats_total_assists)).setText(ctx.getString(R.string.number_format, Integer.valueOf(player.assists)));
        ((TextView) stats.findViewById(R.id.stats_total_yellow)).setText(ctx.getString(R.string.number_format, Integer.valueOf(player.yellowCards)));
        tv = (TextView) stats.findViewById(R.id.stats_penalties_saved);
				if (tv != null)
          tv.setText(ctx.getString(R.string.number_format, Integer.valueOf(player.penaltiesSaved)));
        tv = (TextView) stats.findViewById(R.id.stats_penalties_won);
				if (tv != null)
          tv.setText(ctx.getString(R.string.number_format, Integer.valueOf(player.penaltiesWon)));
        tv = (TextView) stats.findViewById(R.id.stats_penalties_missed);
				if (tv != null)
          tv.setText(ctx.getString(R.string.number_format, Integer.valueOf(player.penaltiesMissed)));
        ((TextView) stats.findViewById(R.id.stats_total_clean_sheets)).setText(ctx.getString(R.string.number_format, Integer.valueOf(player.cleanSheets)));
        ((TextView) stats.findViewById(R.id.stats_total_red)).setText(ctx.getString(R.string.number_format, Integer.valueOf(player.redCards)));
        ((TextView) stats.findViewById(R.id.stats_total_own_goals)).setText(ctx.getString(R.string.number_format, Integer.valueOf(player.ownGoals)));

        ((TextView) stats.findViewById(R.id.stats_avg_grade)).setText(player.teamSummary);
        ((TextView) stats.findViewById(R.id.stats_avg_points)).setText(player.teamNote);

        stats.setVisibility(View.VISIBLE);
			}

      // The profile panel is hidden when match events or stats rows exist. The matching toggle is
      // then shown, and both toggles share one SectionToggleListener that gets the panel and both
      // toggles.
      if (profile != null) {
        ToggleButton tb = (ToggleButton) ctx.findViewById(R.id.toggle_player_stats);
        ToggleButton tb2 = (ToggleButton) ctx.findViewById(R.id.toggle_player_history);

        SectionToggleListener tl = new SectionToggleListener(ctx, player, profile, tb, tb2);

        if ((player.matchEvents != null) && (player.matchEvents.size() > 0)) {
          profile.setVisibility(View.GONE);
          if (tb != null) {
            tb.setVisibility(View.VISIBLE);
            tb.setOnCheckedChangeListener(tl);
					}
				}

        if ((player.statsRows != null) && (player.statsRows.size() > 0)) {
          profile.setVisibility(View.GONE);
          if (tb2 != null) {
            tb2.setVisibility(View.VISIBLE);
            tb2.setOnCheckedChangeListener(tl);
					}
				}
			}
		}

		// When the host is an ActivityManageOffer, it sets up its request section after the player
		// data has been bound.
		if (ctx instanceof ActivityManageOffer) {
      ((ActivityManageOffer) ctx).setupRequestSection();
		}
	}
  }
}
