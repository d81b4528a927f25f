/*
 * Holds the app-wide mutable state that every activity reads and writes through static members.
 * This state covers the logged-in account, the lists loaded from the server, the license flags,
 * the ad settings and the cache folders. The Merge methods match players between lists by id
 * through ContainsId and copy fields onto the objects already in the target list, so the same
 * Player instances are shared by several lists. License and feature checks combine fields of
 * accountInfo with the private license flags. Most checks treat a null accountInfo as "no
 * feature". DeleteAll and DeleteLists clear this state on logout, and initCacheDir or setImageDir
 * must run before the cache trimming methods have anything to work on.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.data.FormerEvent;
import de.pelnevan.comuniodroid.data.PlayingSchedule;
import de.pelnevan.comuniodroid.data.SearchParams;
import de.pelnevan.comuniodroid.data.SpitchIntegration;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/** Global state for comuniodroid.
 * Diese Klasse kapselt üblicherweise benötigte Funktionen und Daten, die im
 * komljeter Anwendung von allen Aktivitäten verwendet werden.
 *
 */
public class State {

    /// Server URL.
    public static final String SERVER_URL = "https://server.example";

    /// @brief Servers Account Information.
    public static AccountInfo accountInfo;
    /// @brief list of accounts.
    public static List<AccountInfo> accountList = new ArrayList<AccountInfo>();

    /**
     * Like the other list fields below, starts as null and is set back to null by DeleteLists.
     */
    public static Vector<ComNewsEntry> comNews = null;

    /**
     * Cleared together with comSearchPlayers in DeleteLists.
     */
    public static SearchParams searchParams = null;

    /// @brief Array aller Spieler des Marktes.
    public static ArrayList<Player> comMarketPlayers = null;

    /// @brief Array aller Angebote des Nutzers.
    public static ArrayList<Player> comCurrentOffers = null;
    /// @brief Array aller Angebote an den Nutzer.
    public static ArrayList<Player> comOffersToUser = null;

    /// @brief Liste nach der Suche.
    public static ArrayList<Player> comSearchPlayers = null;

    /// @brief leaderboard players mode total.
    public static ArrayList<Manager> leaderboardTotal = null;
    /**
     * Reset to null by DeleteLists together with the other leaderboard lists.
     */
    public static ArrayList<Manager> leaderboardLive = null;

    /**
     * Reset to null by DeleteLists.
     */
    public static ArrayList<Manager> leaderboardPrediction = null;

    /**
     * GetManagerName searches this list by userid; while it is null, names fall back to the
     * numeric id.
     */
    public static ArrayList<Manager> managers = null;

    /**
     * Reset to null by DeleteLists with leaderboardFormer.
     */
    public static ArrayList<FormerEvent> leaderboardFormerEvents = null;

    /// @brief leaderboard players mode former.
    public static ArrayList<Manager> leaderboardFormer = null;

    /// @brief Liste der Spieler im eigenen Team.
    public static ArrayList<Player> ownTeam = null;
    /// @brief Liste der Spieler im fremden Team.
    public static ArrayList<Player> otherTeam = null;

    /**
     * DeleteLists does not reset this list, unlike the other player lists.
     */
    public static ArrayList<Player> livePoints = null;

    /// @brief Array der gewatchen Spieler
    public static ArrayList<Player> watchList = null;

    /**
     * SearchResultCommunityStrings turns these entries into display strings.
     */
    public static ArrayList<CommunityInfo> comSearchResults = null;

    /**
     * Starts as an instance, and DeleteLists replaces it with a new instance instead of null.
     */
    public static PlayingSchedule playingSchedule = new PlayingSchedule();

    /**
     * Reset to null by DeleteLists.
     */
    public static ArrayList<Transfer> transferHistory = null;

    public static int currentSeason;

    /**
     * Set by initCacheDir to a path that ends in a separator, so setImageDir can append a
     * subfolder name directly.
     */
    public static String cacheDir;
    /**
     * trimImageCache removes old files from this folder; it stays null until setImageDir runs.
     */
    public static File imageDir;

    /**
     * These counters start at zero, and neither DeleteAll nor DeleteLists resets them.
     */
    public static int numDef = 0;
    public static int numMid = 0;
    public static int numStr = 0;
    public static int numGoa = 0;

    /**
     * Live counterparts of the four counters above, also left untouched by the reset methods.
     */
    public static int numDefLive = 0;
    public static int numMidLive = 0;
    public static int numStrLive = 0;
    public static int numGoaLive = 0;

    //gameKind
    public static final int typeSoccer = 0;
    /**
     * Values a gameType can take; gameType starts at 0, the same value as typeSoccer.
     */
    public static final int typeRacing = 1;
    public static final int typeWinter = 2;
    public static int gameType = 0;

    /** current view id used for refresh*/
    public static int currentViewId = -1;



    /** code for a failed activity. */
    public static final int ACTIVITY_FAIL = 1234;

    /**
     * Not reset by DeleteAll or DeleteLists.
     */
    public static boolean activeEvent;

    /**
     * DetermineLocale fills this from the device only while it is null or empty, so it is computed
     * once per process.
     */
    public static String locale = "";

    public static String gcmToken;

    // für Sortieren/ Anzeige
    public static final int playerBasic = 0;
    /**
     * Compared with accountInfo.getPlayerType(); any type other than playerBasic counts as plus in
     * accountIsPlus and in the license checks.
     */
    public static final int playerPlus = 1;
    public static final int playerPro = 2;

    /** Switch Logging on and off. */
    public static final boolean logging = false;

    /** Enable/disable license check */
    public static final boolean licensecheck = true;

    /** Log level. */
    public static final int LogLevel = 1;

    public static boolean SpitchEnabled = false;

    /**
     * -1 is the default value.
     */
    public static long autoLoginId = -1;

    // Zeit der letzten Aktion
    public static long lastActionTime = 0;

    /**
     * Returns the index of the player with the given id in the list, or -1.
     */
    public static int ContainsId(int id, ArrayList<Player> list) {
        // Linear scan that returns the first matching index, so duplicate ids resolve to the
        // earliest entry. An empty list gives -1, and a null list throws. Example: id 7 in a list
        // of ids [3, 7, 7] returns 1. Every Merge method calls this inside a loop, so merging
        // costs the product of the two list sizes.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (id == list.get(i).id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Full reset on logout: drops the account, clears the license flags, empties the lists and
     * invalidates the team cache. The activity's Application must be a ComdroidApplication, or the
     * cast throws ClassCastException. livePointsForAllPlayersBasic and the ad fields are not reset
     * here.
     */
    public static void DeleteAll(Activity activity) {
        accountInfo = null;
        licensePlayerStatus = false;
        licensePlayerStatistics = false;
        licensePlayerLastPoints = false;
        licenseEventPackage = false;
        plusTemporaryEventExcluded = false;
        licenseBoughtPackage = false;
        licenseBoughtSomething = false;
        licenseSingleItemInsteadOfBundle = false;
        livePointsForOwnPlayersBasic = false;
        ViewSetupCup.Reset();
        DeleteLists();
        // Dropping the integration makes ShowSpitchDialog fall back to the default alert until a
        // new one is assigned.
        spitchIntegration = null;

        // invalidate cached teams
        ((ComdroidApplication) activity.getApplication()).getTeamHashMap().invalidateAll();
    }

    /**
     * Nulls every cached server list except livePoints, so the next reader finds no data.
     * playingSchedule gets a fresh object instead of null.
     */
    public static void DeleteLists() {

        comNews = null;

        comMarketPlayers = null;
        comCurrentOffers = null;
        comOffersToUser = null;

        leaderboardTotal = null;
        leaderboardLive = null;
        leaderboardPrediction = null;
        leaderboardFormer = null;
        leaderboardFormerEvents = null;
        managers = null;

        ownTeam = null;
        otherTeam = null;
        watchList = null;

        playingSchedule = new PlayingSchedule();

        transferHistory = null;

        comSearchPlayers = null;
        searchParams = null;

        comSearchResults = null;
    }

    /**
     * Does its work only while locale is empty; once locale is set, later calls do nothing, even
     * if accountInfo arrives afterwards. The language code picks the ad service. Example: with a
     * German default locale, the language is "de", so adservice is read from
     * accountInfo.adservice_de when an account is present and UnibetAllowed becomes true. This
     * method never sets UnibetAllowed back to false.
     */
    public static void DetermineLocale() {
        if (locale != null && !locale.isEmpty()) {
            // already set
        } else {
            Locale currentLocale = Locale.getDefault();
            locale = currentLocale.getLanguage();
            if (accountInfo == null) {
                //setup default ads, if no account info present
                if (locale.startsWith("de")) {
                    adservice = ADS_BY_SKALDEN;
                    UnibetAllowed = true;
                } else if (locale.startsWith("es")) {
                    adservice = ADS_BY_SKALDEN;
                } else {
                    adservice = ADS_BY_SKALDEN;
                }
            } else {
                if (locale.startsWith("de")) {
                    adservice = State.accountInfo.adservice_de;
                    UnibetAllowed = true;
                } else if (locale.startsWith("es")) {
                    adservice = State.accountInfo.adservice_es;
                } else {
                    adservice = State.accountInfo.adservice;
                }
            }
        }
    }

    /**
     * Returns the decimal string of the id when managers is null or has no match. Example: userId
     * 4711 with no entry gives "4711". On a match it returns the first manager's name.
     */
    public static String GetManagerName(int userId) {
        String name = Integer.toString(userId);
        if (managers != null) {
            for (int i = 0; i < managers.size(); i++) {
                if (userId == managers.get(i).userid) {
                    name = managers.get(i).name;
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Copies buyout data onto own-team players, taken from the offers to the user that were
     * accepted and paid through a buyout clause. buyoutClausePaidBy comes from the offer's
     * offerById and buyoutprice from the offer's price. Offers for players not found in ownTeam
     * are skipped. Nothing happens while either list is null.
     */
    public static void MergeBuyouts() {
        if (comOffersToUser != null && ownTeam != null) {
            for (int i = 0; i < comOffersToUser.size(); i++) {
                Player playerOffer = comOffersToUser.get(i);
                if (playerOffer.paidBuyoutClause && playerOffer.offerStatus == Player.tra.accepted) {
                    int iOwn = ContainsId(playerOffer.id, ownTeam);
                    if (iOwn != -1) {
                        Player newPlayer = ownTeam.get(iOwn);
                        newPlayer.paidBuyoutClause = playerOffer.paidBuyoutClause;
                        newPlayer.buyoutClauseBlockDays = playerOffer.buyoutClauseBlockDays;
                        newPlayer.buyoutClausePaidBy = playerOffer.offerById;
                        newPlayer.buyoutprice = playerOffer.price;
                    }
                }
            }
        }
    }

    /**
     * For each own player, copies the live list's last_* values into the own player's live_*
     * fields and sets hasLivepoints. Players missing from the live list get hasLivepoints false,
     * so stale live_* values stay in place but are flagged. Entries are changed in place; set()
     * stores the same object back.
     */
    public static void MergeLivePoints(ArrayList<Player> ownlist, ArrayList<Player> liveList) {
        if (ownlist != null && liveList != null) {
            for (int i = 0; i < ownlist.size(); i++) {
                Player ownPlayer = ownlist.get(i);
                int iLive = ContainsId(ownPlayer.id, liveList);
                if (iLive != -1) {
                    Player livePlayer = liveList.get(iLive);
                    ownPlayer.live_points = livePlayer.last_points;
                    ownPlayer.live_scoreType = livePlayer.scoreType;
                    ownPlayer.live_goals = livePlayer.last_goals;
                    ownPlayer.live_red = livePlayer.last_red;
                    ownPlayer.live_yellow = livePlayer.last_yellow;
                    ownPlayer.live_inlineup = livePlayer.inlineup;
                    ownPlayer.live_substitute = livePlayer.substitute;
                    ownPlayer.hasLivepoints = true;
                } else
                    ownPlayer.hasLivepoints = false;

                // set player back to list
                ownlist.set(i, ownPlayer);
            }
        }
    }

    /**
     * Works in two passes. The first pass copies live status onto matching own players and flags
     * the others as having no live points. The second pass appends live-squad players that are
     * missing from ownlist and marks them isLiveOnly. For those players the lineup values move
     * into live_* and inlineup, substitute and posInLineup are cleared, so they do not count in
     * the normal lineup. The appended objects are the same instances as in liveList, so liveList
     * sees these changes too.
     */
    public static void MergeLiveStatusFromLiveSquad(ArrayList<Player> ownlist, ArrayList<Player> liveList) {
        if (ownlist != null && liveList != null) {
            for (int i = 0; i < ownlist.size(); i++) {
                Player ownPlayer = ownlist.get(i);

                int iLive = ContainsId(ownPlayer.id, liveList);
                if (iLive != -1) {
                    Player livePlayer = liveList.get(iLive);
                    ownPlayer.matchdayPoints = livePlayer.matchdayPoints;

                    ownPlayer.live_match_status = livePlayer.live_match_status;

                    ownPlayer.live_inlineup = livePlayer.inlineup;
                    ownPlayer.live_substitute = livePlayer.substitute;
                    ownPlayer.live_exchangeable = livePlayer.live_exchangeable;
                    ownPlayer.live_pos = livePlayer.posInLineup;

                    ownPlayer.hasLivepoints = true;
                } else {
                    ownPlayer.hasLivepoints = false;
                }

                // set player back to list
                ownlist.set(i, ownPlayer);
            }
            // add players that are not in owlist but in live squad
            for (int i = 0; i < liveList.size(); i++) {
                Player livePlayer = liveList.get(i);
                if (ContainsId(livePlayer.id, ownlist) == -1) {
                    livePlayer.live_inlineup = livePlayer.inlineup;
                    livePlayer.live_substitute = livePlayer.substitute;
                    livePlayer.live_pos = livePlayer.posInLineup;
                    livePlayer.hasLivepoints = true;
                    livePlayer.isLiveOnly = true;
                    livePlayer.inlineup = false;
                    livePlayer.substitute = false;
                    livePlayer.posInLineup = 0;
                    ownlist.add(livePlayer);
                }
            }
        }
    }

    /**
     * Fills team, value, price and related fields of both offer lists from comMarketPlayers;
     * applyMarketInfo skips a list while it is null.
     */
    public static void MergeMarketInfoToOffers() {
        applyMarketInfo(comCurrentOffers);
        applyMarketInfo(comOffersToUser);
    }

    /**
     * Sorts each offer in liste into comCurrentOffers when offerById equals the own comid, and
     * otherwise into comOffersToUser. For a player that is on the market, an offer goes into a
     * list only when offerById is above 0. The market entry takes over the offer fields only if
     * the offer is not older and was made by the own account. A player missing from the market is
     * marked informationFromOffer and sorted without the offerById > 0 check. When liste has
     * entries, accountInfo, comCurrentOffers and comOffersToUser must not be null.
     */
    public static void MergeOffersToMarketPlayers(ArrayList<Player> liste) {
        if (comMarketPlayers != null) {
            if (liste != null) {
                for (int j = 0; j < liste.size(); j++) {
                    Player player = liste.get(j);
                    int i = ContainsId(player.id, comMarketPlayers);
                    if (i != -1) {
                        Player newPlayer = comMarketPlayers.get(i);
                        // set offer to appropriate list
                        if (player.offerById > 0) {
                            if (player.offerById == accountInfo.getComid()) {
                                comCurrentOffers.add(player);
                            } else {
                                comOffersToUser.add(player);
                            }
                        }
                        // update player in market with newest offer information
                        if (!player.offerIsOlderThan(newPlayer) &&
                                player.offerById == accountInfo.getComid()) {
                            newPlayer.dateOfOffer = player.dateOfOffer;
                            newPlayer.dateofOfferChange = player.dateofOfferChange;
                            newPlayer.offer = player.offer;
                            newPlayer.offerBy = player.offerBy;
                            newPlayer.offerById = player.offerById;
                            newPlayer.offerId = player.offerId;
                            newPlayer.offerStatus = player.offerStatus;
                            newPlayer.offerStatusString = player.offerStatusString;
                            if (player.exchangeOffer != null)
                                newPlayer.exchangeOffer = player.exchangeOffer;
                            comMarketPlayers.set(i, newPlayer);
                        }
                    } else {
                        player.informationFromOffer = true;
                        if (player.offerById == accountInfo.getComid()) {
                            comCurrentOffers.add(player);
                        } else {
                            comOffersToUser.add(player);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies lineup data onto matching own players. status is replaced only while the own status
     * is ok, so a non-ok status is kept. status_info is replaced only when the lineup text is
     * non-empty, and scoreType only when it is not none. posInLineup is filled only when the own
     * value is -1. Lineup players missing from ownplayers are ignored.
     */
    public static void MergeOwnPlayersAndLineup(ArrayList<Player> ownplayers, ArrayList<Player> lineup) {
        if (ownplayers != null && lineup != null) {
            for (int j = 0; j < lineup.size(); j++) {
                Player player = lineup.get(j);
                int i = ContainsId(player.id, ownplayers);
                if (i != -1) {
                    Player newPlayer = ownplayers.get(i);
                    newPlayer.inlineup = player.inlineup;
                    newPlayer.substitute = player.substitute;
                    newPlayer.last_points = player.last_points;
                    if (newPlayer.status == Player.sta.ok)
                        newPlayer.status = player.status;
                    if (player.status_info.length() > 0)
                        newPlayer.status_info = player.status_info;
                    if (player.scoreType != Player.scoretype.none)
                        newPlayer.scoreType = player.scoreType;
                    newPlayer.nextseason = player.nextseason;
                    newPlayer.hasAcceptedOffer = player.hasAcceptedOffer;

                    if (newPlayer.posInLineup == -1)
                        newPlayer.posInLineup = player.posInLineup;

                    ownplayers.set(i, newPlayer);
                }
            }
        }
    }

    /**
     * Merges market data into ownplayers. Players already owned get the market's offer fields. A
     * market player owned by comId is appended when it is on the market and did not come from an
     * offer. With showAllFromOwnComId set, a market player owned by comId is also appended when
     * its offer is not processed, and that market entry is marked onmarket. Appended players are
     * the market's own instances, and the list is sorted at the end by Player's natural order.
     */
    public static void MergeOwnPlayersFromMarket(ArrayList<Player> ownplayers, long comId, boolean showAllFromOwnComId) {
        if (ownplayers != null && comMarketPlayers != null) {
            for (int j = 0; j < comMarketPlayers.size(); j++) {
                Player player = comMarketPlayers.get(j);
                int i = ContainsId(player.id, ownplayers);
                if (i != -1) {
                    Player newPlayer = ownplayers.get(i);
                    newPlayer.dateOfOffer = player.dateOfOffer;
                    newPlayer.dateofOfferChange = player.dateofOfferChange;
                    newPlayer.offerStatus = player.offerStatus;
                    newPlayer.offerStatusString = player.offerStatusString;
                    newPlayer.offerId = player.offerId;
                    newPlayer.offerBy = player.offerBy;
                    newPlayer.offerById = player.offerById;
                    newPlayer.offer = player.offer;

                    ownplayers.set(i, newPlayer);
                } else if (player.ownerId == comId && player.onmarket && !player.informationFromOffer) {
                    ownplayers.add(player);
                } else if (showAllFromOwnComId && player.ownerId == comId && player.offerStatus != Player.tra.processed) {
                    player.onmarket = true;
                    ownplayers.add(player);
                }
            }
            // Sorting after the loop keeps ContainsId correct during the loop, because it scans
            // without relying on order.
            Collections.sort(ownplayers);
        }
    }

    /**
     * Marks each matching own-team player as a substitute and flags each entry of the given list
     * as isCurrent. Players missing from ownTeam are only logged. This method never sets
     * substitute back to false, so earlier flags stay.
     */
    public static void MergeSubstitutes(ArrayList<Player> substitutes) {
        if (ownTeam != null && substitutes != null) {
            for (int j = 0; j < substitutes.size(); j++) {
                Player player = substitutes.get(j);
                player.isCurrent = true;
                int i = ContainsId(player.id, ownTeam);
                if (i != -1) {
                    Player newPlayer = ownTeam.get(i);
                    newPlayer.substitute = true;
                    ownTeam.set(i, newPlayer);
                    Logging.Write("STATE", "substitute: " + newPlayer.toString());
                } else {
                    Logging.Write("STATE", "substitute not found: " + player.name);
                }
            }
        }
    }

    /**
     * Logs out, closes the navigation drawer if the layout has one, and restarts at SplashScreen.
     * The extras force the account view and then the news screen. Finishing the current activity
     * keeps it off the back stack.
     */
    public static void OnConnErrorLogout(Activity context) {
        ComunioParser.Logout(context, false);
        Intent intent = new Intent(context, SplashScreen.class);
        intent.putExtra("forceAccountView", true);
        // findViewById can return another view type or null, so the instanceof check guards the
        // cast.
        DrawerLayout mDrawerLayout = null;
        View view = context.findViewById(R.id.drawer_layout);
        if (view instanceof DrawerLayout) mDrawerLayout = (DrawerLayout) view;
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
        intent.putExtra("activity", R.id.NavNews);
        context.startActivity(intent);
        context.finish();
    }

    /**
     * Same restart as OnConnErrorLogout, but without forcing the account view. It returns to
     * currentViewId when one is recorded and otherwise to the news screen.
     */
    public static void OnConnErrorRetry(Activity context) {
        ComunioParser.Logout(context, false);
        Intent intent = new Intent(context, SplashScreen.class);
        intent.putExtra("forceAccountView", false);
        DrawerLayout mDrawerLayout = null;
        View view = context.findViewById(R.id.drawer_layout);
        if (view instanceof DrawerLayout) mDrawerLayout = (DrawerLayout) view;
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
        if (currentViewId != -1) {
            intent.putExtra("activity", currentViewId);
        } else {
            intent.putExtra("activity", R.id.NavNews);
        }
        // Starting and finishing are skipped when the activity is already finishing or destroyed.
        if (!context.isFinishing() && !context.isDestroyed()) {
            context.startActivity(intent);
            context.finish();
        }
    }

    /**
     * Writes each player's position in its own list into numInList, so numbering restarts at 0 for
     * the market, the own offers and the offers to the user. Example: the third market player gets
     * 2. Lists that are null are skipped.
     */
    public static void ReplaceNumbering() {
        if (comMarketPlayers != null) {
            for (int i = 0; i < comMarketPlayers.size(); i++) {
                Player temp = comMarketPlayers.get(i);
                temp.numInList = i;
            }
        }

        if (comCurrentOffers != null) {
            for (int i = 0; i < comCurrentOffers.size(); i++) {
                Player temp = comCurrentOffers.get(i);
                temp.numInList = i;
            }
        }

        if (comOffersToUser != null) {
            for (int i = 0; i < comOffersToUser.size(); i++) {
                Player temp = comOffersToUser.get(i);
                temp.numInList = i;
            }
        }
    }

    /**
     * Returns null while comSearchResults is null and an empty array for an empty list; each
     * element is the toString() of the result at the same index.
     */
    public static String[] SearchResultCommunityStrings() {
        String[] searchResult = null;

        if (comSearchResults != null) {
            searchResult = new String[comSearchResults.size()];

            for (int i = 0; i < comSearchResults.size(); i++) {
                searchResult[i] = comSearchResults.get(i).toString();
            }
        }
        return searchResult;
    }

    /**
     * Sets onmarket on every player of the list in place; a null list is ignored.
     */
    public static void SetOnMarket(ArrayList<Player> ownplayers) {
        if (ownplayers != null) {
            for (int i = 0; i < ownplayers.size(); i++) {
                Player p = ownplayers.get(i);
                p.onmarket = true;
            }
        }
    }

    // show Dialog without or with spitch:
    public static SpitchIntegration spitchIntegration;

    /**
     * Does nothing when activity is null. A present and valid integration builds the dialog from
     * spitchIntentResID alone. Otherwise, a default alert uses dialogTextResID as the title and
     * spitchIntentResID as the message. spitchEnabled is passed through to either dialog.
     */
    public static void ShowSpitchDialog(ActivityBase activity, int dialogTextResID, int spitchIntentResID, boolean spitchEnabled) {
        if (activity == null) return;
        if (spitchIntegration != null && spitchIntegration.valid()) {
            spitchIntegration.dialog(activity, spitchIntentResID, spitchEnabled).show();
        } else {
            final String title = activity.getString(dialogTextResID);
            final String message = activity.getString(spitchIntentResID);
            DialogAlert.defaultDialog(activity, title, message, spitchEnabled).show();
        }
    }

    /**
     * Fills position, points, team, value, price and owner of each entry of liste from the market
     * entry with the same id. exchangeOffer is copied only when the market has one, so an existing
     * value is not wiped. Entries without a market match keep their own values.
     */
    private static void applyMarketInfo(ArrayList<Player> liste) {
        if (comMarketPlayers != null) {
            if (liste != null) {
                for (int j = 0; j < liste.size(); j++) {
                    Player player = liste.get(j);
                    int i = ContainsId(player.id, comMarketPlayers);
                    if (i != -1) {
                        // to have correct team, value and price for offer
                        Player newPlayer = comMarketPlayers.get(i);
                        player.position = newPlayer.position;
                        player.points = newPlayer.points;
                        player.team = newPlayer.team;
                        player.value = newPlayer.value;
                        player.price = newPlayer.price;
                        player.owner = newPlayer.owner;
                        if (newPlayer.exchangeOffer != null) {
                            player.exchangeOffer = newPlayer.exchangeOffer;
                        }
                        liste.set(j, player);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // External Account Informations
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static int accountBalance() {
        // -1 signals that no account is loaded.
        return accountInfo == null ? -1 : accountInfo.getBalance();
    }

    public static int accountBalanceOnMatchday() {
        // Like accountBalance, returns -1 when no account is loaded.
        return accountInfo == null ? -1 : accountInfo.getBudgetOnMatchdayStart();
    }

    public static boolean accountBasicHasPredictionGame() {
        // Returns false when no account is loaded.
        return accountInfo == null ? false : accountInfo.isBasicHasPredictionGame();
    }

    ;

    public static boolean accountHasJokerPlayer() {
        // Returns false when no account is loaded.
        return accountInfo == null ? false : accountInfo.lineup_joker_player_enable;
    }

    ;

    public static boolean accountHasMarketSummonPlayer() {
        // Returns false when no account is loaded.
        return accountInfo == null ? false : accountInfo.market_summon_player_enable;
    }

    ;

    /**
     * True only if UnibetAllowed is set, the account domain check accountIsDE passes and the
     * account enables the feature.
     */
    public static boolean accountHasSportalMOTM() {
        // if not allowed: return false
        if (!UnibetAllowed) return false;
        if (!accountIsDE()) return false;
        return accountInfo == null ? false : accountInfo.sport_de_motm_enable;
    }

    ;

    /**
     * True only for an exact, case-sensitive match of the username against one fixed name; a null
     * account or username gives false.
     */
    public static boolean accountIsDebug() {
        return accountInfo == null ? false :
                (accountInfo.getUsername() == null ? false : accountInfo.getUsername().compareTo("debuguser7") == 0);
    }

    /**
     * An event account that counts as temporary plus wins first. Otherwise the account must be
     * temporary plus, nothing may have been bought and it must not be an event account.
     */
    public static boolean accountIsPlusTemporary() {
        if (accountIsPlusTemporaryEvent()) return true;
        if (accountInfo != null) {
            return accountInfo.isPlusTemporary() && !State.licenseBoughtSomething && !accountInfo.isEvent();
        }
        return false;
    }

    /**
     * Requires temporary plus on an event account, unless plusTemporaryEventExcluded is set;
     * DeleteAll clears that flag.
     */
    public static boolean accountIsPlusTemporaryEvent() {
        if (accountInfo != null) {
            return accountInfo.isPlusTemporary() && !plusTemporaryEventExcluded && accountIsEvent();
        }
        return false;
    }

    /**
     * On Android 6.0 (API 23) and later, the cache lives under the app's internal files folder;
     * older versions use a folder on external storage named after the package. A failed mkdirs is
     * not reported.
     */
    static void initCacheDir(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            cacheDir = context.getFilesDir().getAbsolutePath() + "/cache/";
        else
            cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getApplicationInfo().packageName + "/cache/";

        File d = new File(cacheDir);
        if (!d.exists())
            d.mkdirs();
    }

    ;

    /**
     * Event accounts check the event package flag and all other accounts check the normal package
     * flag, so a normal package does not count for an event account.
     */
    public static boolean boughtPackage() {
        if (accountIsEvent()) {
            return licenseEventPackage;
        } else {
            return licenseBoughtPackage;
        }
    }

    /**
     * Exact, case-sensitive comparison of the account domain; a null account or domain gives
     * false.
     */
    private static boolean isDomain(String domain) {
        return accountInfo == null ? false :
                (accountInfo.getDomain() == null ? false : accountInfo.getDomain().compareTo(domain) == 0);
    }

    /**
     * Calls the Player copy constructor for each entry, so the result holds new Player objects in
     * the same order; how deep each copy goes depends on that constructor. A null list throws.
     */
    public static ArrayList<Player> clonePlayerList(ArrayList<Player> players) {
        ArrayList<Player> copy = new ArrayList<Player>();
        for (Player player : players) {
            copy.add(new Player(player));
        }
        return copy;
    }

    /**
     * Delete a directory tree recursively.
     *
     * @param dir The directory to be deleted.
     * @return true if the directory tree was deleted
     */
    public static boolean deleteDir(File dir) {
        // Deletes depth-first and stops at the first child that fails, which can leave the tree
        // partly deleted. A plain file is deleted directly, and null gives false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        try {
            // The directory is now empty so delete it
            return dir != null && dir.delete();
        } catch (NullPointerException ex) {
            return false;
        }
    }

    /**
     * Returns 0 instead of throwing when no account is loaded.
     */
    public static int getOwnIdSafe() {
        if (accountInfo != null) {
            return accountInfo.getComid();
        }
        else {
            return 0;
        }
    }


    /**
     * Returns the instance stored in ownTeam, not a copy, so changes to it show in the list; null
     * means no match or no team loaded.
     */
    public static Player getPlayerFromOwnTeam(int playerID) {
        if (ownTeam != null) {
            for (int i = 0; i < ownTeam.size(); i++) {
                if (ownTeam.get(i).id == playerID) {
                    return ownTeam.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Checks in order: temporary plus, then any non-basic player type, then event accounts, which
     * need the event package, then the single license or the bought package. Example: a basic
     * account with no event and only licenseBoughtPackage set gets true.
     */
    public static boolean hasLicensePlayerStatus() {
        boolean result = false;
        if (State.accountInfo != null) {
            if (State.accountInfo.isPlusTemporary()) {
                result = true;
            } else if (State.accountInfo.getPlayerType() != playerBasic) {
                result = true;
            } else if (accountInfo.isEvent()) {
                result = licenseEventPackage;
            } else {
                result = licensePlayerStatus || licenseBoughtPackage;
            }
        }
        return result;
    }

    /**
     * Same order of checks as hasLicensePlayerStatus, with licensePlayerLastPoints as the single
     * license.
     */
    public static boolean haslicensePlayerLastPoints() {

        boolean result = false;
        if (State.accountInfo != null) {
            if (State.accountInfo.isPlusTemporary()) {
                result = true;
            } else if (State.accountInfo.getPlayerType() != playerBasic) {
                result = true;
            } else if (accountInfo.isEvent()) {
                result = licenseEventPackage;
            } else {
                result = licensePlayerLastPoints || licenseBoughtPackage;
            }
        }
        return result;
    }

    /**
     * Differs from the two checks above for temporary plus: only event accounts get statistics for
     * free, and others still need the statistics license or the bought package.
     */
    public static boolean haslicensePlayerStatistics() {
        boolean result = false;
        if (State.accountInfo != null) {
            if (State.accountInfo.isPlusTemporary()) {
                if (accountInfo.isEvent()) {
                    result = true;
                } else {
                    result = licensePlayerStatistics || licenseBoughtPackage;
                }
            } else if (State.accountInfo.getPlayerType() != playerBasic) {
                result = true;
            } else if (accountInfo.isEvent()) {
                result = licenseEventPackage;
            } else {
                result = licensePlayerStatistics || licenseBoughtPackage;
            }
        }
        return result;
    }

    /**
     * True when live points are on for all basic players, or on for own players and playerChanged
     * is the own comid. Example: with only the own-players flag set and own comid 12,
     * playerChanged 12 gives true and 13 gives false.
     */
    public static boolean isLivePointsForBasicEnabled(int playerChanged) {
        if (accountInfo == null) return false;
        return (livePointsForAllPlayersBasic || (livePointsForOwnPlayersBasic && playerChanged == accountInfo.getComid()));
    }

    /**
     * Event accounts always get live points; otherwise any license or the all-players basic flag
     * is enough.
     */
    public static boolean licenseLivePoints() {
        if (State.accountInfo != null && accountInfo.isEvent()) {
            return true;
        } else {
            return State.licenseAny() || livePointsForAllPlayersBasic;
        }
    }

    /**
     * Only the write is synchronized; readers access accountInfo directly.
     */
    public static synchronized void setAccountInfo(AccountInfo info) {
        accountInfo = info;
    }

    /**
     * Recomputes cacheDir on each call, then creates the subfolder root below it.
     */
    public static synchronized void setImageDir(Context c, String root) {
        initCacheDir(c);
        imageDir = new File(cacheDir + root);
        if (!imageDir.exists())
            imageDir.mkdirs();
    }

    /**
     * Deletes the whole cache tree and recreates the empty root folder. Any exception is
     * swallowed, and a null cacheDir makes it return early.
     */
    public static void trimCache() {
        try {
            if (cacheDir == null)
                return;
            File dir = new File(cacheDir);
            boolean check = false;
            if (dir != null && dir.isDirectory()) {
                if (dir.exists()) check = deleteDir(dir);
            }
            // recreate root dir:
            dir = new File(cacheDir);
            if (!dir.exists()) {
                check = dir.mkdirs();
                check = dir.isDirectory();
            }
            System.out.print(check);
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes files in imageDir whose names start with "s" and whose last change is more than
     * maxDaysOld days ago. The 24L factor makes the product long, so 30 days gives 2,592,000,000
     * ms, which would overflow an int. Example: maxDaysOld 7 gives a limit of 604,800,000 ms. A
     * failure such as listFiles returning null ends in the empty catch.
     */
    public static void trimImageCache(int maxDaysOld) {
        try {
            if (imageDir == null)
                return;
            Calendar now = Calendar.getInstance();
            long nowMillis = now.getTimeInMillis();
            for (File f : imageDir.listFiles()) {
                if (f.isFile() && f.getName().startsWith("s")) {
                    if (nowMillis - f.lastModified()  > maxDaysOld * 24L * 60 * 60 * 1000) {
                        if (!f.delete()) {
                            Logging.Write("State", "trim image cache can not delete " + f.getName());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // no cache, do not need to delete ..
        }
    }

    //// flags

    public static final boolean testad = false;
    /**
     * Compile-time switches; because they are final constants, branches that test them are fixed
     * at build time.
     */
    public static final boolean admob = true;
    public static final boolean activateInfonline = false;
    public static final boolean cookieWarning = true;

    /**
     * Possible values of adservice.
     */
    public static final int ADS_BY_ADMOB = 0;
    public static final int ADS_BY_GUJ = 1;
    public static final int ADS_BY_SKALDEN = 2;
    public static final int ADS_BY_OGURY = 3;
    public static final int ADS_BY_NOADS = 4;

    /**
     * DetermineLocale overwrites this default from the account or the locale.
     */
    public static int adservice = ADS_BY_SKALDEN;
    public static boolean notShownInterstitial = true;

    public static int lastAnnouncement;

    /**
     * True only when all three conditions hold: the playfield flag, the permission set by
     * DetermineLocale and the account domain check accountIsDE.
     */
    public static boolean UnibetEnabledAndAllowed() {
        return UnibetPlayfieldEnabled && UnibetAllowed && accountIsDE();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // monetization for comunio app
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean licensePlayerStatus = false;
    /**
     * These flags are written only through the synchronized setters below and are cleared by
     * DeleteAll; livePointsForAllPlayersBasic is not cleared there.
     */
    private static boolean licensePlayerStatistics = false;
    private static boolean licensePlayerLastPoints = false;
    private static boolean licenseEventPackage = false;
    private static boolean plusTemporaryEventExcluded = false;
    private static boolean licenseBoughtPackage = false;
    private static boolean licenseBoughtSomething = false;
    private static boolean licenseSingleItemInsteadOfBundle = false;
    private static boolean livePointsForOwnPlayersBasic = false;
    private static boolean livePointsForAllPlayersBasic = false;
    /**
     * Returns the flag set through setlicenseUserHasSingleItemInsteadOFBundle.
     */
    public static boolean hasItemsInsteadOfBundle() {
        // user bought one bundle item instead of all so can not buy the full bundle
        return licenseSingleItemInsteadOfBundle;
    }
    /**
     * True only if all three player licenses resolve to true.
     */
    public static boolean licenseAll() {
        return hasLicensePlayerStatus() && haslicensePlayerStatistics() && haslicensePlayerLastPoints();
    }
    /**
     * True if at least one of the three player licenses resolves to true.
     */
    public static boolean licenseAny() {
        return hasLicensePlayerStatus() || haslicensePlayerStatistics() || haslicensePlayerLastPoints();
    }
    /**
     * Each setter stores one flag; the license checks above combine them with the account state at
     * read time.
     */
    public static synchronized void setlicensePlayerStatus(boolean on) {
        licensePlayerStatus = on;
    }
    public static synchronized void setlicensePlayerStatistics(boolean on) {
        licensePlayerStatistics = on;
    }
    public static synchronized void setlicensePlayerLastPoints(boolean on) {
        licensePlayerLastPoints = on;
    }
    public static synchronized void setlicenseEventPackage(boolean on) {
        licenseEventPackage = on;
    }
    public static synchronized void setlicenseBoughtPackage(boolean on) {
        licenseBoughtPackage = on;
    }
    public static synchronized void setlicenseBoughtSomething(boolean on) {
        licenseBoughtSomething = on;
    }
    public static synchronized void setlicenseUserHasSingleItemInsteadOFBundle(boolean on) {
        licenseSingleItemInsteadOfBundle = on;
    }
    public static synchronized void setlivepointsForOwnPlayersBasic(boolean on) {
        livePointsForOwnPlayersBasic = on;
    }
    public static synchronized void setlivepointsForAllPlayersBasic(boolean on) {
        livePointsForAllPlayersBasic = on;
    }

    /**
     * True only for event accounts that own the event package or are plus.
     */
    public static boolean accountHasEventPackage() {
        // event: buy package for event user = full plus, plus user = full plus
        return accountIsEvent() &&
                (licenseEventPackage || accountIsPlus());
    }

    /**
     * Checks in order: the event package, then plus; otherwise only a bought package counts, and
     * only when the account includes matchday subs in the pack.
     */
    public static boolean accountHasFreeMatchdaySubs() {
        if (accountHasEventPackage()) return true;
        if (accountIsPlus()) return true;
        if (accountInfo == null) return false;
        if (accountInfo.matchday_subs_included_in_pack) {
            // premium
            if (licenseBoughtPackage) {
                return true;
            }
        }
        return false;
    }
    /**
     * True for event accounts with the event package, or for any pro account.
     */
    public static boolean accountHasFreeProlineups() {
        // pro event: buy package:
        // user has Pro
        return (accountIsEvent() && licenseEventPackage) || accountIsPro();
    }
    /**
     * Returns false when no account is loaded.
     */
    public static boolean accountHasInstantOffers() {
        return (accountInfo == null) ? false : accountInfo.instant_offers_enable;
    }
    /**
     * Returns false when no account is loaded.
     */
    public static boolean accountHasMatchdaySubs() {
        if (accountInfo == null) return false;
        return accountInfo.matchday_subs_enable;
    }
    /**
     * Each domain check below is an exact match through isDomain and is false without an account.
     */
    public static boolean accountIsCA() {
        return isDomain("america.comunio.com");
    }
    public static boolean accountIsDE() {
        return isDomain("www.comunio.de");
    }
    public static boolean accountIsDEV() {
        return isDomain("core02.dev.comunio.net");
    }
    public static boolean accountIsES() {
        return isDomain("www.comunio.es");
    }
    /**
     * Returns false when no account is loaded.
     */
    public static boolean accountIsEvent() {
        if (accountInfo == null) return false;
        return accountInfo.isEvent();
    }
    /**
     * Any player type other than playerBasic counts as plus.
     */
    public static boolean accountIsPlus() {
        if (accountInfo == null) return false;
        return accountInfo.getPlayerType() != playerBasic;
    }
    /**
     * Plus, excluding the temporary kind as decided by accountIsPlusTemporary.
     */
    public static boolean accountIsPlusAndNotTemporary() {
        if (accountIsPlus() && !accountIsPlusTemporary()) return true;
        return false;
    }
    /**
     * Returns false when no account is loaded.
     */
    public static boolean accountIsPro() {
        return (accountInfo == null) ? false : accountInfo.proPlayer;
    }
    public static boolean accountIsTR() {
        return isDomain("www.comunio.com.tr");
    }
    public static boolean accountIsWinter() {
        return isDomain("www.wintercomunio.com");
    }
    /**
     * Returns false when no account is loaded.
     */
    public static boolean accountPlayerDetailsExtended() {
        return (accountInfo == null) ? false : accountInfo.player_details_extended;
    }
    /**
     * Returns false when no account is loaded.
     */
    public static boolean domainHasCup() {
        return (accountInfo == null) ? false : accountInfo.cup_enable;
    }

    public static final String BetanoClickURL = "https://de.betano.com";
    // unibet:
    public static boolean UnibetPlayfieldEnabled = false;
    /**
     * DetermineLocale sets this to true for German-language devices; nothing in this class sets it
     * back to false.
     */
    public static boolean UnibetAllowed = false;
    public static boolean sponsoredplayingfieldEnabled = false;
    public static final int ADS_MODE_NORMALPAGE = 0;
    public static final int ADS_MODE_STARTPAGE = 1;
    public static final int ADS_MODE_BOTTOM = 2;
    public static final int ADS_MODE_FULLSCREEN = 4;

    public static final int tappx_perc = 100;
}
