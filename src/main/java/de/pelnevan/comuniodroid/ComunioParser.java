/*
 * Talks to the game's backend over HTTPS POST and turns the JSON replies into shared static state.
 * Each request is a JSON object carrying the device id under "uid" and usually the account id
 * under "cid". postRequest sends it gzip-compressed to one of two servers, readStream reads the
 * reply into one string, and the JSONParse* parsers store their results in fields of State. Start
 * must run before Login so that uniqueId is loaded, and most getters return early until isLoggedIn
 * is true. Failures surface through the static flags isLoggedIn, httpTimedOut, lastCallOk and
 * errorString rather than as exceptions, so callers read these after each call. Many getters skip
 * the request while their State cache is non-null, and write actions set those caches back to null
 * so the next getter reloads them.
 */
package de.pelnevan.comuniodroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.compat.HttpGet;
import de.pelnevan.comuniodroid.data.FormerEvent;
import de.pelnevan.comuniodroid.data.MarketIntend;
import de.pelnevan.comuniodroid.data.MatchReport;
import de.pelnevan.comuniodroid.data.NewsPoll;
import de.pelnevan.comuniodroid.data.NotificationSettings;
import de.pelnevan.comuniodroid.data.PlayingSchedule;
import de.pelnevan.comuniodroid.data.RegistrationData;
import de.pelnevan.comuniodroid.fragments.LineupFragment;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseCommunities;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseCup;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseCurrentGames;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseLeaderboard;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseLogin;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseMatchGrades;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseNews;
import de.pelnevan.comuniodroid.jsonparsers.JSONParsePlayerInfo;
import de.pelnevan.comuniodroid.jsonparsers.JSONParsePlayerList;
import de.pelnevan.comuniodroid.jsonparsers.JSONParseTransferHistory;
import de.pelnevan.comuniodroid.notification.GCMRegistration;
import de.pelnevan.comuniodroid.predictiongame.JSONParsePredictionGame;
import de.pelnevan.comuniodroid.predictiongame.JSONParsePredictionStandings;
import de.pelnevan.comuniodroid.predictiongame.Match;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComunioParser {
    /**
     * Shared by the server coin flip in selectRandomServer and the percentage roll in
     * rollStickyBottom.
     */
    private static final Random random = new Random();
    /**
     * -1 means no server has been chosen yet; otherwise 0 or 1, picking between the two base URLs.
     * Login reads it to decide between a random pick and switching to the other server.
     */
    private static int serverIndex = -1;
    public static final String aboutservice = "https://api-a.example/xabout.php";

    /**
     * Connect timeout in seconds, multiplied by 1000 in postRequest. Login lowers it to 10 for a
     * first attempt and raises it back to 45 for a retry or after success.
     */
    public static int httpConnTimeout = 45;

    /**
     * Created lazily by Start, and only when it is still null.
     */
    public static DomainInfo domainInfo = null;

    /**
     * Sent in the User-Agent header of every request; GetVersion and GetAllAccountInfos refresh it
     * from the package manager.
     */
    private static String versionName = "unknown";

    /**
     * Per-device id loaded or created by PrepareFromDatabase and sent as "uid" in every request.
     * It is null until Start or PrepareFromDatabase has run.
     */
    static private String uniqueId;

    /**
     * Base URL that postRequest prefixes to every endpoint; selectNextServer and
     * selectRandomServer overwrite it together with the image URL.
     */
    private static String serverUrl = "https://api-a.example/";
    static public String droidgetplayerimage = "https://images.example/img";

    public static final String endpoint_config = "xconfig.php";

    /**
     * Outcome of the most recent action call. sendRequest and the lineup save methods set it, and
     * many public actions return it directly.
     */
    private static boolean lastCallOk = true;
    /**
     * Allows Login exactly one automatic retry; Login clears it before retrying, and
     * ResetServerInfo sets it again.
     */
    private static boolean canRetryLogin = true;

    /**
     * Gate checked by most getters; failed parses, exceptions and transport errors in postRequest
     * set it to false.
     */
    public static boolean isLoggedIn;
    /**
     * Set by postRequest when the connection throws an IOException; Login and GetAllAccountInfos
     * clear it before their requests and read it afterwards.
     */
    public static boolean httpTimedOut;

    /**
     * Last user-facing failure text; empty means no message.
     */
    public static String errorString = "";

    // --------------------------------------------------------------------------------------------------------
    public static void ResetServerInfo() {
        // With the index back at -1, the next Login picks a random server with the short 10-second
        // timeout. Setting canRetryLogin again gives that Login its single automatic retry.
        serverIndex = -1;
        canRetryLogin = true;
    }

    // --------------------------------------------------------------------------------------------------------
    public static synchronized boolean GetConfig() {
        // only get once
        if (State.currentSeason > 0) {
            // A positive season means a config has already been applied, so no request is made.
            // The method is synchronized so concurrent callers cannot fetch and write the season
            // at the same time.
            return true;
        }

        HttpGet httpGet;

        // The first try goes to a random server. On a non-200 status, selectNextServer switches to
        // the other one (0 becomes 1, 1 becomes 0) for a single retry, and a second failure
        // returns false.
        selectRandomServer();
        httpGet = new HttpGet(serverUrl + "/" + endpoint_config);

        if (httpGet.execute() != 200) {
            // retry once on the other server
            selectNextServer();
            httpGet = new HttpGet(serverUrl + "/" + endpoint_config);
            if (httpGet.execute() != 200) {
                return false;
            }
        }

        String content = httpGet.content();

        try {
            // Both keys are optional, and a missing key leaves its State value untouched. Text
            // that is not a JSON object returns false. If "time" is absent or not positive,
            // currentSeason stays at or below 0 and the next call fetches again.
            JSONObject json = new JSONObject(content);
            if (json.has("time")) {
                State.currentSeason = json.getInt("time");
            }
            if (json.has("activeEvent")) {
                State.activeEvent = json.getBoolean("activeEvent");
            }
        } catch(JSONException e) {
            return false;
        }

        return true;
    }

    /**
     * Loads the device id, makes sure the current account (if any) is stored, and then refreshes
     * the account list and auto-login id from AccountDatabase. The database is closed before
     * returning.
     */
    public static void PrepareFromDatabase(Context context) {
        AccountDatabase accountDb = new AccountDatabase(context);
        uniqueId = accountDb.getOrCreateUniqueID();

        if (State.accountInfo != null)
        {
            accountDb.findOrAddAccount(State.accountInfo);
        }

        State.accountList = accountDb.getAccounts();

        State.autoLoginId = accountDb.getAutoLoginId();

        accountDb.close();
    }


    /**
     * Prepares static state before any request: creates domainInfo once, initialises State, loads
     * the ids from the database, then determines the locale. The restart log line fires whenever
     * PrepareFromDatabase left a non-null uniqueId. errorString is cleared so no stale message
     * remains.
     */
    public static void Start(Context context) {
        if (domainInfo == null) {
            domainInfo = new DomainInfo();
        }

        State.Initialize(context);

        PrepareFromDatabase(context);

        State.DetermineLocale();

        if (uniqueId != null) {
            Logging.Write("comparser", "we are being restarted.");
        }

        errorString = "";
    }

    /**
     * Logs in State.accountInfo and, on success, applies each optional block found in the login
     * reply: news, leaderboards, market, community settings, current games, lineup and prediction
     * game. On failure isLoggedIn stays false. One automatic retry runs on the other server with
     * the 45-second timeout, unless the server says login is limited. The nested call starts with
     * canRetryLogin already false, so it cannot recurse again.
     */
    public static void Login(Context context) {
        // Cleared first so the checks after the request see only timeouts from this attempt.
        httpTimedOut = false;
        errorString = "";

        if (State.accountInfo == null) {
            return;
        }

        if (State.accountInfo.getDomain() == null || State.accountInfo.getUsername() == null || State.accountInfo.getPassword() == null) {
            return;
        }

        // Images are cached per domain below cacheDir. The directory is created on demand, and
        // trimImageCache is called with 7 on every login attempt that gets this far.
        State.imageDir = (new File(State.cacheDir + State.accountInfo.getDomain()));
        if (!State.imageDir.exists()) {
            State.imageDir.mkdirs();
        }
        State.trimImageCache(7);

        // by default on login we pick a random server
        if (serverIndex == -1) {
            selectRandomServer();
            httpConnTimeout = 10;  // make first request with 10 seconds timeout, if that fails we pick the alternate server which has a timeout of 45 seconds
        } else {
            // On any later call (the automatic retry, or a new login without ResetServerInfo) the
            // other server is used with the full 45-second timeout.
            selectNextServer();
            httpConnTimeout = 45;
        }

        // gameType 1 is refused before any request is sent, and its message goes to errorString.
        State.gameType = DomainInfo.gameTypeFromDomain(State.accountInfo.getDomain());
        if (State.gameType == 1) {
            isLoggedIn = false;
            errorString = "ComunioGP no longer available.";
            return;
        }

        AccountInfo account = State.accountInfo;
        // Method "login" with domain, user name and password; the credentials are sent exactly as
        // stored.
        JSONObject jsonBase = new JSONObject();
        try {
            jsonBase.put("uid", uniqueId);
            jsonBase.put("dom", account.getDomain());
            jsonBase.put("met", "login");
            jsonBase.put("nic", account.getUsername());
            jsonBase.put("pas", account.getPassword());
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
        }

        // Refreshes versionName before the request because postRequest puts it in the User-Agent
        // header.
        GetVersion(context);

        try {
            JSONParseLogin login = new JSONParseLogin();
            Logging.Write("comparser", "login request for " + account.getDomain());
            // A non-200 status or an IOException makes postRequest return null and readStream
            // return an empty string. Parsing that fails below, which zeroes the community id.
            String jsonStream = readStream(postRequest(jsonBase.toString(), "alogin8.php"));

            JSONObject json = null;
            try {
                json = new JSONObject(jsonStream);
                login.parse(account, json);
                State.DetermineLocale();
            } catch (JSONException e) {
                // this means login failed for example
                State.accountInfo.setComid(0);
            }

            // A zero community id and a timeout both count as failure, even when the reply parsed.
            if (State.accountInfo.getComid() == 0 || httpTimedOut) {
                isLoggedIn = false;
                Logging.Write("comparser", "login fails: " + login.getErrorString());

                // login is limited by the server, don't retry
                if (login.getErrorString().startsWith("Login is currently limited")) {
                    canRetryLogin = false;
                }

                // canRetryLogin is cleared before recursing so the nested attempt reports its
                // error instead of retrying again.
                if (canRetryLogin) {
                    canRetryLogin = false;

                    httpTimedOut = false;
                    Login(context); // retry once
                } else {
                    errorString = login.getErrorString();
                }

                return;
            }

            // populate notification id for a found account
            if (State.accountInfo.getNotifyid() == 0) {
                // A notify id of 0 means none is stored yet. The community id is saved as the
                // notify id against the account's database row.
                AccountDatabase accountDb = new AccountDatabase(context);
                accountDb.setNotifyId(State.accountInfo.getSqlid(), State.accountInfo.getComid());
                Logging.Write("comparser", "YAY " + State.accountInfo.getSqlid() + " " + State.accountInfo.getComid());
                accountDb.close();
            }

            // -1 means the reply carried no ad service, so the previous State value is kept.
            int adServiceId = State.accountInfo.adservice;
            if (adServiceId != -1) {
                State.adservice = adServiceId;
            }

            rollStickyBottom();

            GCMRegistration.UpdateBackendIfNecessary(context);

            // After a successful login the connect timeout goes back to 45 seconds, even when this
            // attempt used the short 10-second one.
            httpConnTimeout = 45;

            // isLoggedIn is set before each block because helpers such as parseNews and
            // parseCurrentGames clear it on error, and parseLineup returns at once while it is
            // false. Resetting it keeps one bad block from disabling the blocks after it.
            isLoggedIn = true;
            if (json.has("news")) {
                parseNews(json.getString("news"));
            }

            isLoggedIn = true;
            if (json.has("leaderboards")) {
                parseLeaderboards(json.getString("leaderboards"));
            }

            isLoggedIn = true;
            if (json.has("market")) {
                parseMarket(json.getString("market"));
            }

            isLoggedIn = true;
            if (json.has("communitysettings")) {
                applyCommunitySettings(json.getString("communitysettings"));
            }

            isLoggedIn = true;
            if (json.has("currentgames")) {
                // Games taken from the login reply are flagged gotAsEvent before they are merged
                // into the schedule.
                Matchday currentgames = parseCurrentGames(json.getString("currentgames"));
                if (currentgames != null) {
                    currentgames.gotAsEvent = true;
                }
                State.playingSchedule.Merge(currentgames, true);
            }

            // lineup of user
            isLoggedIn = true;
            if (json.has("lineup")) {
                // true makes parseLineup rebuild State.ownTeam from "ownPlayers" as well as
                // merging the squad.
                parseLineup(json.getString("lineup"), true);
            }

            // prediction game
            isLoggedIn = true;
            if (json.has("predictiongame")) {
                parsePredictionGame(json.getString("predictiongame"));
            }
            if (json.has("predictiongamestandings")) {
                parsePredictionStandings(json.getString("predictiongamestandings"));
            }

            // success, we're in
            isLoggedIn = true;
            Logging.Write("comparser", State.accountInfo.toString());
        } catch (Exception e) {
            Logging.Write("comparser", "LOGIN: " + e.getMessage());
            isLoggedIn = false;
        }
    }

    /**
     * Calls State.DeleteAll and, when asked, forgets the auto-login account both in memory (-1)
     * and in the database. isLoggedIn is cleared last.
     */
    public static void Logout(final Activity mainActivity, boolean deleteAutoloadId) {
        State.DeleteAll(mainActivity);

        if (deleteAutoloadId) {
            AccountDatabase accountDb = new AccountDatabase(mainActivity);
            State.autoLoginId = -1;  //delete autologin
            accountDb.deleteAutoLoginId();
            accountDb.close();
        }

        isLoggedIn = false;
    }

    /**
     * Loads community settings at most once per account: settingsLoaded short-circuits, and
     * applyCommunitySettings sets it after parsing. A missing account or settings object is
     * treated as logged out. The community id is sent both as "communityid" and as
     * "requestingTeamId".
     */
    public static void GetCommunitySettings() {
        if (State.accountInfo == null || State.accountInfo.getComsettings() == null) {
            isLoggedIn = false;
            return;
        }

        if (State.accountInfo.getComsettings().settingsLoaded) {
            return;
        }

        if (!isLoggedIn) {
            return;
        }

        JSONObject json = new JSONObject();
        putQuietly(json, "userid", State.accountInfo.getComid());
        putQuietly(json, "communityid", State.accountInfo.getComsettings().communityid);
        putQuietly(json, "requestingTeamId", State.accountInfo.getComsettings().communityid);

        // createActionRequest wraps the payload with uid, cid and method "getCommunitySettings";
        // null means no account or a JSON failure.
        json = createActionRequest("getCommunitySettings", json);
        if (json == null) {
            isLoggedIn = false;
            return;
        }

        String contentSettings = readStream(postRequest(json.toString(), "ajson3.php"));

        applyCommunitySettings(contentSettings);
    }

    /**
     * Fills State.managers from the community board. A non-null list acts as a cache, and a null
     * string from GetTeamMembersJSONString leaves it null so the next call tries again.
     */
    public static void GetTeamMembers() {
        if (!isLoggedIn) {
            return;
        }

        if (State.managers != null) {
            return;
        }

        String contentCommunity = GetTeamMembersJSONString();
        if (contentCommunity == null) {
            return;
        }

        JSONParseLeaderboard community = new JSONParseLeaderboard();
        community.parse("", "community", contentCommunity, false);

        State.managers = community.getBoard();
    }

    /**
     * Returns the raw reply of "getTeamMembers" for the current community. It returns null when
     * logged out or on an exception, and the exception also clears isLoggedIn. A failed HTTP call
     * yields an empty string rather than null.
     */
    public static String GetTeamMembersJSONString() {
        if (!isLoggedIn) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("teamid", State.accountInfo.getComsettings().communityid);

            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("action", json);
                jsonBase.put("method", "getTeamMembers");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            return readStream(postRequest(jsonBase.toString(), "ajson3.php"));
        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
            return null;
        }
    }

    /**
     * Reads the app's versionName from PackageManager into the static field used for the
     * User-Agent header. If the lookup fails, the previous value is returned, which starts as
     * "unknown".
     */
    public static String GetVersion(Context context) {
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logging.Write("comparser", "can not determine version");
        }
        return versionName;
    }

    /**
     * Fetches the transfer market only while State.comMarketPlayers is null. A non-null list
     * counts as a valid cache, and null is returned without a request. On success the raw reply is
     * returned after parseMarket has filled the market and offer lists. Actions that change the
     * market set comMarketPlayers to null so this reloads. The method is synchronized with the
     * other synchronized static loaders.
     */
    public static synchronized String GetMarket() {
        if (State.comMarketPlayers != null) {
            return null;
        }

        try {
            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            String jsonStream = readStream(postRequest(jsonBase.toString(), "amarket3.php"));
            parseMarket(jsonStream);
            return jsonStream;
        } catch (Exception e) {
            Logging.Write("comparser", "GetMarket: " + e.getMessage());
            isLoggedIn = false;
        }

        // Reached only after an exception; on success parseMarket already calls ReplaceNumbering.
        State.ReplaceNumbering();

        return null;
    }

    /**
     * Splits one market reply into State lists in a fixed order. First come the market players
     * with their trends, then SetOnMarket, then the current offers merged onto them, then
     * MergeMarketInfoToOffers. After that the two historic offer lists are sorted by who made each
     * offer, and finally the budget is read. Both offer lists are recreated here, so their
     * previous contents are dropped.
     */
    private static void parseMarket(String jsonStream) {
        JSONParsePlayerList parser = new JSONParsePlayerList();

        // A parse error is only logged; whatever players were read still become the market list.
        parser.parse("transferPlayers", jsonStream, true);

        if (parser.getError()) {
            Logging.Write("comparser", "fail: getTransferPlayers");
        }
        parser.mergeTrends("marketTrends", jsonStream, false);
        State.comMarketPlayers = parser.getPlayers();

        State.SetOnMarket(State.comMarketPlayers);

        Logging.Write("comparser", "got players on market");

        State.comOffersToUser = new ArrayList<Player>();
        State.comCurrentOffers = new ArrayList<Player>();
        parser = new JSONParsePlayerList();

        parser.parse("currentOffers", jsonStream, false);
        State.MergeOffersToMarketPlayers(parser.getPlayers());
        Logging.Write("comparser", "got offers from user");


        State.MergeMarketInfoToOffers();

        parser = new JSONParsePlayerList();
        parser.parse("historicOffers", jsonStream, false);
        if (State.accountInfo != null) {
            for (Player player : parser.getPlayers()) {
                // An offer whose offerById equals the logged-in account's id goes to
                // comCurrentOffers, and every other one to comOffersToUser. Without an account,
                // all of them go to comOffersToUser.
                if (player.offerById == State.accountInfo.getComid()) {
                    State.comCurrentOffers.add(player);
                } else {
                    State.comOffersToUser.add(player);
                }
            }
        } else {
            State.comOffersToUser.addAll(parser.getPlayers());
        }

        parser = new JSONParsePlayerList();
        // The second historic list is split by the same rule as the first.
        parser.parse("historicOffers2", jsonStream, false);
        if (State.accountInfo != null) {
            for (Player player : parser.getPlayers()) {
                if (player.offerById == State.accountInfo.getComid()) {
                    State.comCurrentOffers.add(player);
                } else {
                    State.comOffersToUser.add(player);
                }
            }
        } else {
            State.comOffersToUser.addAll(parser.getPlayers());
        }

        State.accountInfo.updateBudgetFromJson(jsonStream);

        Logging.Write("comparser", "Offers to user: " + State.comOffersToUser.size());

        State.ReplaceNumbering();
    }

    /**
     * Posts only the domain, without uid or cid, so it can run before login. It returns the raw
     * reply, or an empty string when the request fails.
     */
    public static String GetStatusMessage(String forDomain) {
        JSONObject json = new JSONObject();
        putQuietly(json, "domain", forDomain);

        return readStream(postRequest(json.toString(), "astatusmessage.php"));
    }


    /**
     * Returns false only when the reply is the word processed, bare or in JSON quotes and in any
     * case. A missing account, a failed request (empty reply) or any other text counts as trades
     * still running.
     */
    public static boolean CheckTradesRunning() {
        JSONObject construct = createActionRequest("getTransfersStatus", new JSONArray());
        if (construct == null) return true;

        String content = readStream(postRequest(construct.toString(), "ajson3.php"));

        if (content.equalsIgnoreCase("processed") || content.equalsIgnoreCase("\"processed\"")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requests grades and lets JSONParseMatchGrades write them into the given Matchday. The loop
     * breaks after the first match with has_grades, so at most one match id is sent. With no
     * graded match, the array is sent empty.
     */
    public static void GetMatchGrades(Matchday matchday) {
        if (!isLoggedIn) {
            return;
        }

        try {
            JSONArray matchIds = new JSONArray();

            for (Match match : matchday.matches) {
                if (match.has_grades) {
                    matchIds.put(match.match_id);
                    break;
                }
            }

            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("matches", matchIds);
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            String content = readStream(postRequest(jsonBase.toString(), "amatchgrades2.php"));

            // A failed request gives an empty string, which throws here and clears isLoggedIn.
            JSONObject jTeam = new JSONObject(content);
            JSONParseMatchGrades parser = new JSONParseMatchGrades();
            parser.parse(jTeam, matchday);

        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
        }
    }

    /**
     * Builds a MatchReport from the raw reply even when the request failed, in which case the
     * response string is empty. Only a missing account returns null.
     */
    public static MatchReport GetMatchReport(int matchId, int matchdayNr) {
        if (State.accountInfo == null) {
            return null;
        }
        int userId = State.accountInfo.getComid();

        JSONObject jsonBase = new JSONObject();
        putQuietly(jsonBase, "matchid", matchId);
        putQuietly(jsonBase, "uid", uniqueId);
        putQuietly(jsonBase, "cid", userId);

        String response = readStream(postRequest(jsonBase.toString(), "amatchreport.php"));

        MatchReport rep = new MatchReport(matchId, matchdayNr, response);

        Logging.Write("comparser", response);
        return rep;
    }

    /**
     * Fetches the current matchday for the community with "withlinks" set to 1. The reply goes
     * through parseCurrentGames, which returns null on a non-OK status.
     */
    public static Matchday GetCurrentGames() {
        if (!isLoggedIn) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("teamid", State.accountInfo.getComsettings().communityid);
            json.put("withlinks", 1);

            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("action", json);
                jsonBase.put("method", "getCurrentGames");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            String jsonStream = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

            return parseCurrentGames(jsonStream);
        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
            return null;
        }
    }

    /**
     * Runs once per schedule, because parsePredictionGame sets gotPredictions before parsing and
     * even a failed parse blocks later calls. After a successful parse, if the current matchday
     * has a positive event_id, that event's games are fetched with GetGamesByEventId, flagged
     * gotAsEvent and merged in.
     */
    public static boolean GetPredictionGame() {
        if (State.accountInfo == null || !isLoggedIn || State.playingSchedule.gotPredictions) {
            return false;
        }

        JSONObject json = createBaseRequest();
        if (json == null) {
            return false;
        }

        // 34 is the default number of days requested; a positive value from
        // DomainInfo.gameDaysForDomain replaces it.
        int maxGameDays = 34;
        int extraGamedays = DomainInfo.gameDaysForDomain(State.accountInfo.getDomain());
        if (extraGamedays > 0) {
            maxGameDays = extraGamedays;
        }

        putQuietly(json, "nextdays", maxGameDays);

        boolean result = parsePredictionGame(readStream(postRequest(json.toString(), "apredictiongame2.php")));

        if (result) {
            // fetch the games of the current gameday's event, if it has one
            int currGamedayIndex = State.playingSchedule.GetCurrentIndex();

            // GetCurrentIndex can fall outside the schedule, for example -1, so it is
            // bounds-checked before get.
            if (currGamedayIndex >= 0 && currGamedayIndex < State.playingSchedule.size()) {
                Matchday eventGameday = State.playingSchedule.get(currGamedayIndex);
                if (eventGameday != null) {
                    int eventId = eventGameday.event_id;
                    if (eventId > 0) {
                        eventGameday = GetGamesByEventId(eventId);

                        if (eventGameday != null) {
                            eventGameday.gotAsEvent = true;
                            State.playingSchedule.Merge(eventGameday);
                        }
                    }
                }
            }
        }

        return  result;
    }

    /**
     * Loads prediction standings for the community once; both the gotPredictionStandings flag and
     * a non-null leaderboardPrediction stop it. parsePredictionStandings repeats the same guard
     * and is the step that finally sets the flag.
     */
    public static boolean GetEnhancedPredictionStandings() {
        if (!isLoggedIn || State.playingSchedule.gotPredictionStandings || State.leaderboardPrediction != null) {
            return false;
        }

        JSONObject json = createBaseRequest();
        if (json == null) {
            return false;
        }

        int teamId = State.accountInfo.getComsettings().communityid;

        putQuietly(json, "teamid", teamId);

        return parsePredictionStandings(readStream(postRequest(json.toString(), "apredictiongame2.php")));
    }

    /**
     * Fetches the scores of one past matchday with method "getScoreByMatchdayId" and replaces
     * State.leaderboardFormer with the parsed board. State.accountInfo and its community settings
     * must be non-null, since both are read while building the request.
     */
    public static void GetFormerEventScore(String matchdayId) {
        JSONObject jsonBase = new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.put("communityId", State.accountInfo.getComsettings().communityid);
            json.put("matchdayId", matchdayId);

            jsonBase.put("uid", uniqueId);
            jsonBase.put("cid", State.accountInfo.getComid());
            jsonBase.put("action", json);
            jsonBase.put("method", "getScoreByMatchdayId");
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
        }

        String stream = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

        JSONParseLeaderboard parser = new JSONParseLeaderboard();

        parser.parse("", "scoreitems", stream, false);

        State.leaderboardFormer = parser.getBoard();

        Logging.Write("comparser", stream);
    }

    /**
     * Returns the games of one event with event_id set on the result. It returns null when logged
     * out, on a non-OK status, or on an exception, and the exception also clears isLoggedIn. The
     * parsing is the same as in parseCurrentGames.
     */
    public static Matchday GetGamesByEventId(int eventId) {
        if (!isLoggedIn) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("eventid", eventId);
            json.put("withlinks", 1);

            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("action", json);
                jsonBase.put("method", "getGamesByEventId");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            String jsonStream = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

            JSONObject jObj = new JSONObject(jsonStream);

            if (!jObj.has("status") || !jObj.getString("status").equalsIgnoreCase("OK")) {
                return null;
            }

            JSONParseCurrentGames parser = new JSONParseCurrentGames();
            parser.parseMatchDay(jObj, false);
            // A successful parse clears any earlier error message.
            errorString = "";

            Matchday toProcess = parser.getMatches();

            toProcess.event_id = eventId;

            return toProcess;

        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;

            return null;
        }
    }

    /**
     * Parses a reply whose top-level "status" is OK into a Matchday. A missing or different status
     * returns null without touching isLoggedIn, while unreadable JSON clears it.
     */
    private static Matchday parseCurrentGames(String jsonStream) {
        try {
            JSONObject jObj = new JSONObject(jsonStream);

            if (!jObj.has("status") || !jObj.getString("status").equalsIgnoreCase("OK")) {
                return null;
            }

            JSONParseCurrentGames parser = new JSONParseCurrentGames();
            parser.parseMatchDay(jObj, false);
            errorString = "";

            Matchday toProcess = parser.getMatches();

            return toProcess;
        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;

            return null;
        }
    }

    /**
     * Fills the given Player from up to three optional sections of one reply, in the order "info",
     * "stats" and "detail". Each section is applied only when its own status is ok. One parser
     * instance writes into the player for every section, so later sections can add to or overwrite
     * earlier values. A parse error in "info" stops before the other sections, while errors in the
     * later two are only logged.
     */
    public static void GetPlayerInfo(Player player) {
        if (!isLoggedIn) {
            return;
        }

        JSONParsePlayerInfo parser = new JSONParsePlayerInfo(player, State.accountIsDE());

        // A derived id of 0 means there is no player to ask for.
        int id = player.getDerivedId();
        if (id == 0 || State.accountInfo == null) {
            return;
        }

        JSONObject jsonBase = new JSONObject();
        try {
            jsonBase.put("uid", uniqueId);
            jsonBase.put("cid", State.accountInfo.getComid());
            jsonBase.put("playerid", id);
            jsonBase.put("teamid", State.accountInfo.getComsettings().communityid);
            // Only winter accounts add the "winter" flag to the request.
            if (State.accountIsWinter())
                jsonBase.put("winter", true);
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
        }

        String content = readStream(postRequest(jsonBase.toString(), "aplayerinfo.php"));

        try {
            JSONObject jObj = new JSONObject(content);

            JSONObject playerObject;

            if (jObj.has("info")) {
                playerObject = jObj.getJSONObject("info");
                if (playerObject.has("status") && playerObject.getString("status").equalsIgnoreCase("ok")) {
                    if (playerObject.has("playerinfo")) {
                        playerObject = playerObject.getJSONObject("playerinfo");

                        parser.parseObject(playerObject);
                        if (parser.getError()) {
                            Logging.Write("comparser", "fail: GetPlayerInfo");
                            return;
                        }
                    }
                }
            }

            if (jObj.has("stats")) {
                playerObject = jObj.getJSONObject("stats");

                if (playerObject.has("status") && playerObject.getString("status").equalsIgnoreCase("ok")) {
                    // The status key is removed so the parser receives only the section's data.
                    playerObject.remove("status");

                    parser.parseObject(playerObject);
                    if (parser.getError()) {
                        Logging.Write("comparser", "fail: getPlayerStats");
                    }
                }
            }

            if (jObj.has("detail")) {
                playerObject = jObj.getJSONObject("detail");
                if (playerObject.has("status") && playerObject.getString("status").equalsIgnoreCase("ok")) {
                    playerObject.remove("status");

                    parser.parseObject(playerObject);
                    if (parser.getError()) {
                        Logging.Write("comparser", "fail: getDetailedPlayerInfo");
                    }
                }
            }

        } catch (Exception e) {
            // Failures here are only logged; unlike most getters, this catch leaves isLoggedIn
            // unchanged.
            Logging.Write("comparser", e.getMessage());
        }


    }

    /**
     * Loads up to 365 quote history entries and lets JSONParsePlayerInfo write them into the
     * player. A non-OK status or a missing "quoteHistory" leaves the player untouched and keeps
     * the login. A parser error or unreadable JSON, including the empty reply of a failed request,
     * clears isLoggedIn.
     */
    public static void GetPlayerQuotes(Player player) {
        if (!isLoggedIn) {
            return;
        }
        int id = player.getDerivedId();
        if (id == 0) {
            return;
        }

        JSONObject search = new JSONObject();
        putQuietly(search, "tradableId", id);
        putQuietly(search, "limit", 365);
        JSONObject request = createActionRequest("getTradableQuoteHistory", search);
        if (request == null) {
            return;
        }

        String content = readStream(postRequest(request.toString(), "ajson3.php"));

        JSONParsePlayerInfo parser = new JSONParsePlayerInfo(player, State.accountIsDE());

        try {
            JSONObject jTeam = new JSONObject(content);
            if (jTeam.has("status") && jTeam.getString("status").equalsIgnoreCase("OK") && jTeam.has("quoteHistory")) {
                parser.parseQuoteHistoryArray(jTeam.getJSONArray("quoteHistory"));

                if (parser.getError()) {
                    Logging.Write("comparser", "fail: GetPlayerQuotes");
                    isLoggedIn = false;
                    return;
                }
            }
        } catch (JSONException e) {
            Logging.Write("comparser", "fail: GetPlayerQuotes");
            isLoggedIn = false;
            return;
        }

    }

    /**
     * Loads another manager's squad for one event into targetTeam, which is cleared and refilled.
     * When targetTeam is null the result goes to State.otherTeam instead. The parser is told to
     * use matchday points as each player's last points.
     */
    public static void GetLineupOfManagerForEvent(int userid, int eventId, ArrayList<Player> targetTeam) {
        if (!isLoggedIn) {
            return;
        }

        // make sure to have market in correct state
        GetMarket();

        Logging.Write("comparser", "GetLineupOfManagerForEvent");

        JSONParsePlayerList parser = new JSONParsePlayerList(userid);
        parser.setUseMatchdayPointsAsLastPoints(true);

        JSONObject json = new JSONObject();
        putQuietly(json, "userid", userid);
        putQuietly(json, "callingUserId", State.accountInfo.getComid());
        putQuietly(json, "eventId", eventId);

        JSONObject jsonBase = createActionRequest("getSquadByEventId", json);
        if (jsonBase == null) {
            return;
        }

        String content = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

        JSONObject jTeam;

        try {
            jTeam = new JSONObject(content);
            // A non-OK status leaves both possible targets unchanged and keeps the login.
            if (jTeam.has("status") && jTeam.getString("status").equalsIgnoreCase("OK")) {
                parser.parse(jTeam.getJSONArray("players"), true);

                if (parser.getError()) {
                    isLoggedIn = false;
                    Logging.Write("fail getLineup");
                    return;
                }

                if (targetTeam != null) {
                    targetTeam.clear();
                    targetTeam.addAll(parser.getPlayers());
                } else {
                    State.otherTeam = parser.getPlayers();
                }
            }
        } catch (JSONException e) {
            Logging.Write("comparser", "fail: GetLineupOfManagerForEvent");
            isLoggedIn = false;
        }
    }

    /**
     * Convenience form that stores the result in State.otherTeam.
     */
    public static void GetLineupOfManager(int userid) {
        GetLineupOfManager(userid, null);
    }

    /**
     * Loads another manager's players from the lineup endpoint with "oid" set to userid, then adds
     * more data to the same list in a fixed order. The order is market data, the squad from
     * "ownSquad", live points from State.livePoints, and finally the live status from "liveSquad".
     * Each step writes onto the Player objects already in the list.
     */
    public static void GetLineupOfManager(int userid, ArrayList<Player> targetTeam) {
        if (!isLoggedIn) {
            return;
        }

        // make sure to have market in correct state
        GetMarket();

        Logging.Write("comparser", "GetLineupOfManager");

        JSONParsePlayerList parser = new JSONParsePlayerList(userid);

        JSONObject json = createBaseRequest();
        if (json == null) {
            return;
        }

        putQuietly(json, "oid", userid);
        if (State.accountIsWinter()) {
            putQuietly(json, "winter", "true");
        }

        String content = readStream(postRequest(json.toString(), "alineup4.php"));

        parser.parse("ownPlayers", content, true);
        if (parser.getError()) {
            isLoggedIn = false;
            Logging.Write("fail getLineup");
            return;
        }

        // With no target, the new list becomes State.otherTeam, and the merges below work on that
        // same list object.
        if (targetTeam == null) {
            State.otherTeam = parser.getPlayers();
            targetTeam = State.otherTeam;
        } else {
            targetTeam.clear();
            targetTeam.addAll(parser.getPlayers());
        }

        JSONParsePlayerList squadParser = new JSONParsePlayerList(userid);
        squadParser.parse("ownSquad", content, true);

        State.MergeOwnPlayersFromMarket(targetTeam, userid, false);

        State.MergeOwnPlayersAndLineup(targetTeam, squadParser.getPlayers());

        State.MergeLivePoints(targetTeam, State.livePoints);
        JSONParsePlayerList liveSquadParser = new JSONParsePlayerList(userid);
        liveSquadParser.parse("liveSquad", content, true);
        State.MergeLiveStatusFromLiveSquad(targetTeam, liveSquadParser.getPlayers());
    }

    /**
     * Searches players and stores the result in State.comSearchPlayers, or an empty list on any
     * failure. The "search" array holds the user id, the community id and a filter object. Numeric
     * filters are sent only when positive and text filters only when non-empty, so 0 or "" means
     * no constraint. Results that are also in the market list get their onmarket value copied from
     * it.
     */
    public static void SearchTradables(
            String playerName,
            int clubId,
            int lowestValue,
            int highestValue,
            int lowestPoints,
            int highestPoints,
            String position,
            int ownerId,
            String statusField,
            String sortDirection,
            String sortField,
            int limit
    ) {
        if (!isLoggedIn) {
            return;
        }

        try {
            AccountInfo accountInfo = State.accountInfo;
            if (accountInfo == null) {
                return;
            }

            int teamid = accountInfo.getComsettings().communityid;
            int userid = accountInfo.getComid();

            JSONObject jsonBase = new JSONObject();
            JSONArray dataArray = new JSONArray();
            try {
                // start: set user ids
                dataArray.put(userid);
                dataArray.put(teamid);

                // start: add search term
                JSONObject json = new JSONObject();
                // playerName, position, statusField and sortField must be non-null, since length()
                // is called on each.
                if (playerName.length() > 0) {
                    json.put("name", playerName);
                }
                if (clubId > 0) {
                    json.put("clubId", clubId);
                }

                if (lowestValue > 0) {
                    json.put("marketvalueMin", lowestValue);
                }
                if (highestValue > 0) {
                    json.put("marketvalueMax", highestValue);
                }

                if (lowestPoints > 0) {
                    json.put("pointsMin", lowestPoints);
                }
                if (highestPoints > 0) {
                    json.put("pointsMax", highestPoints);
                }

                if (position.length() > 0) {
                    json.put("position", position);
                }

                if (ownerId > 0) {
                    json.put("ownerId", ownerId);
                }

                if (statusField.length() > 0) {
                    json.put("status", statusField);
                }

                JSONArray orderArray = new JSONArray();
                // Without a sort field the order defaults to name ascending, and sortDirection is
                // ignored.
                if (sortField.length() > 0) {
                    orderArray.put(sortField);
                    orderArray.put(sortDirection);
                } else {
                    orderArray.put("name");
                    orderArray.put("ASC");
                }
                json.put("order", orderArray);

                // The limit is sent as the pair [0, limit]; 0 becomes 40, so a limit of 0 sends
                // [0, 40].
                if (limit == 0) limit = 40;
                JSONArray limitsArray = new JSONArray();
                limitsArray.put(0);
                limitsArray.put(limit);
                json.put("limit", limitsArray);
                // end: add search term
                dataArray.put(json);
                // end: set user ids

                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", userid);
                jsonBase.put("search", dataArray);
            } catch (JSONException e) {
                Logging.Write("comparser", "searchPlayers: " + e.getMessage());
            }

            String jsonStream = readStream(postRequest(jsonBase.toString(), "asearch.php"));
            Logging.Write("comparser", "search team id " + teamid);

            JSONParsePlayerList parser = new JSONParsePlayerList(1);

            parser.fromSearch = true;

            JSONObject jObj = new JSONObject(jsonStream);
            if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase("ok") && jObj.has("items")) {
                parser.parse(jObj.getJSONArray("items"), true);
                if (!parser.getError()) {
                    State.comSearchPlayers = parser.getPlayers();
                    if (State.comMarketPlayers != null && !State.comMarketPlayers.isEmpty()) {
                        // Every search result is compared by id with every market player. With no
                        // market loaded, onmarket stays as the search returned it.
                        for (int i = 0; i < State.comSearchPlayers.size(); i++) {
                            Player searchPlayer = State.comSearchPlayers.get(i);
                            for (int j = 0; j < State.comMarketPlayers.size(); j++) {
                                Player marketPlayer = State.comMarketPlayers.get(j);
                                if (searchPlayer.id == marketPlayer.id) {
                                    searchPlayer.onmarket = marketPlayer.onmarket;
                                }
                            }

                        }
                    }
                    return;
                }
            }

            // Reached when the status is not ok, "items" is missing or the parser reports an
            // error; the login is kept.
            State.comSearchPlayers = new ArrayList<>();
            Logging.Write("comparser", "fail: searchPlayers, empty result?");
        } catch (Exception e) {
            State.comSearchPlayers = new ArrayList<>();
            Logging.Write("comparser", "searchPlayers: " + e.getMessage());
            isLoggedIn = false;
        }
    }

    /**
     * Loads the watchlist once. A non-null State.watchList acts as a cache that offer and
     * watchlist actions set back to null. A non-ok status returns quietly and leaves the cache
     * null; a parse error or an exception clears isLoggedIn.
     */
    public static void GetWatchlist() {
        if (!isLoggedIn) {
            return;
        }

        if (State.watchList != null) {
            return;
        }

        try {
            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("met", "get");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            String jsonStream = readStream(postRequest(jsonBase.toString(), "awatchlist3.php"));

            Logging.Write("comparser", "GetWatchlist");

            JSONObject jObj = new JSONObject(jsonStream);
            if (!jObj.has("status") || !jObj.getString("status").equalsIgnoreCase("ok") || !jObj.has("players")) {
                return;
            }

            JSONParsePlayerList parser = new JSONParsePlayerList();

            parser.parse(jObj.getJSONArray("players"), true);

            if (parser.getError()) {
                isLoggedIn = false;
                Logging.Write("fail getWatchlist");
                return;
            }

            Logging.Write("comparser", "getWatchlist finish");

            State.watchList = parser.getPlayers();
        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
        }
    }

    /**
     * Sends the full lineup with method "saveLineup" and returns true on an OK status, after
     * reloading the own team through refreshOwnTeam. lineup maps position keys to player ids, both
     * sent as strings, and reserve supplies one substitute per position group. On failure,
     * errorString gets the server's "error" or a generic text and lastCallOk becomes false.
     */
    public static boolean SaveLineup(SparseIntArray lineup, HashMap<Player.pos, Integer> reserve, String systemString, boolean keep) {
        if(!isLoggedIn) {
            // When logged out nothing is sent, and the previous call's result is returned.
            return lastCallOk;
        }

        try {
            JSONObject jsonLineup = new JSONObject();

            JSONObject jsonSubstitute = new JSONObject();
            JSONObject jsonAction = new JSONObject();

            // For example, keys 1 and 2 with ids 501 and 502 give {"1":"501","2":"502"}. Positions
            // missing from the array are left out.
            for (int i = 0; i < lineup.size(); i++) {
                int playerId = lineup.valueAt(i);
                int position = lineup.keyAt(i);

                jsonLineup.put(Integer.toString(position), Integer.toString(playerId));
            }

            // Each reserve group is optional; a missing group leaves its key out of "substitutes".
            Player.pos offense = Player.pos.str;
            if (reserve.containsKey(offense)) {
                jsonSubstitute.put("striker", Integer.toString(reserve.get(offense)));
            }
            Player.pos midfield = Player.pos.mid;
            if (reserve.containsKey(midfield)) {
                jsonSubstitute.put("midfielder", Integer.toString(reserve.get(midfield)));
            }
            Player.pos defense = Player.pos.def;
            if (reserve.containsKey(defense)) {
                jsonSubstitute.put("defender", Integer.toString(reserve.get(defense)));
            }
            Player.pos goalie = Player.pos.goal;
            if (reserve.containsKey(goalie)) {
                jsonSubstitute.put("keeper", Integer.toString(reserve.get(goalie)));
            }

            // The formation string is sent as its index in ActivityChooseFromList's system list,
            // under "tactic".
            int systemIndex = ActivityChooseFromList.GetIndexOfLineup(systemString);

            jsonAction.put("userId", Integer.toString(State.accountInfo.getComid()));
            jsonAction.put("lineup", jsonLineup);
            jsonAction.put("substitutes", jsonSubstitute);
            jsonAction.put("tactic", systemIndex);
            if (keep) {
                jsonAction.put("premiumFeaturePaid", "formations");
            }

            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("action", jsonAction);
                jsonBase.put("method", "saveLineup");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
                errorString = "session expired, please try again";
                lastCallOk = false;
                return lastCallOk;
            }

            String stream = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

            JSONObject jObj = new JSONObject(stream);
            if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase("OK")) {
                refreshOwnTeam();
                return true;
            } else {
                if (jObj.has("error")) {
                    errorString = jObj.getString("error");
                    lastCallOk = false;
                } else {
                    errorString = "unknown error while saving lineup, please try again!";
                    lastCallOk = false;
                }
                return lastCallOk;
            }
        } catch (Exception e) {
            lastCallOk = false;
            errorString = "an unhandled exception occured while setting lineup.";
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;

            return lastCallOk;
        }
    }

    /**
     * Sends the live lineup as the positional array [account id, lineup, substitutes, keep] with
     * method "saveLiveLineup". All eleven slots are first filled with empty strings, so positions
     * missing from lineup are sent as empty rather than left out. Substitutes are filled only for
     * proPlayer accounts, again starting from empty strings; for other accounts the object is sent
     * empty.
     */
    public static boolean SaveLiveLineup(SparseIntArray lineup, HashMap<Player.pos, Integer> reserve, boolean keep) {
        if (!isLoggedIn || State.accountInfo == null) {
            return lastCallOk;
        }

        try {
            JSONArray jsonAction = new JSONArray();

            JSONObject jsonLineup = new JSONObject();
            // Example: a lineup of {3 → 77} produces keys "1" to "11" all set to "", then "3" is
            // overwritten with "77".
            for (int i = 1; i <= 11; i++) {
                jsonLineup.put(Integer.toString(i), "");
            }
            for (int i = 0; i < lineup.size(); i++) {
                int playerId = lineup.valueAt(i);
                int position = lineup.keyAt(i);

                jsonLineup.put(Integer.toString(position), Integer.toString(playerId));
            }

            JSONObject jsonSubstitute = new JSONObject();
            if (State.accountInfo.proPlayer) {
                jsonSubstitute.put("striker", "");
                jsonSubstitute.put("midfielder", "");
                jsonSubstitute.put("defender", "");
                jsonSubstitute.put("keeper", "");

                Player.pos offense = Player.pos.str;
                if (reserve.containsKey(offense)) {
                    jsonSubstitute.put("striker", Integer.toString(reserve.get(offense)));
                }
                Player.pos midfield = Player.pos.mid;
                if (reserve.containsKey(midfield)) {
                    jsonSubstitute.put("midfielder", Integer.toString(reserve.get(midfield)));
                }
                Player.pos defense = Player.pos.def;
                if (reserve.containsKey(defense)) {
                    jsonSubstitute.put("defender", Integer.toString(reserve.get(defense)));
                }
                Player.pos goalie = Player.pos.goal;
                if (reserve.containsKey(goalie)) {
                    jsonSubstitute.put("keeper", Integer.toString(reserve.get(goalie)));
                }
            }

            jsonAction.put(State.accountInfo.getComid());
            jsonAction.put(jsonLineup);
            jsonAction.put(jsonSubstitute);
            jsonAction.put(keep);

            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("action", jsonAction);
                jsonBase.put("method", "saveLiveLineup");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
                errorString = "session expired, please try again";
                lastCallOk = false;
                return lastCallOk;
            }

            String stream = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

            JSONObject jObj = new JSONObject(stream);
            if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase("OK")) {
                refreshOwnTeam();
                return true;
            } else {
                // Besides "error", a "faultString" reply also becomes the message.
                if (jObj.has("error")) {
                    errorString = jObj.getString("error");
                } else if (jObj.has("faultString")) {
                    errorString = jObj.getString("faultString");
                } else {
                    errorString = "unknown error while saving lineup, please try again!";
                }
                lastCallOk = false;
                return lastCallOk;
            }
        } catch (Exception e) {
            lastCallOk = false;
            errorString = "an unhandled exception occured while setting lineup.";
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;

            return lastCallOk;
        }
    }

    /**
     * Reloads after a lineup save without the own-players pass, so only the squad and live data
     * are merged into the existing State.ownTeam.
     */
    private static void refreshOwnTeam() {
        loadOwnTeam(false);
    }

    /**
     * Makes sure the data the own team depends on is present, in order: the schedule (from
     * GetCurrentGames when empty), the market, and then the own team itself with buyouts merged.
     * Each step is skipped when its State field is already filled. The method is synchronized so
     * concurrent callers cannot load the team twice.
     */
    public static synchronized void GetOwnPlayers() {
        if (!isLoggedIn) {
            return;
        }

        if (State.playingSchedule.isEmpty()) {
            Matchday matches = GetCurrentGames();
            State.playingSchedule.Merge(matches, true);
        }

        // make sure to have market in correct state
        GetMarket();

        if (State.ownTeam == null) {
            loadOwnTeam(true);
            State.MergeBuyouts();
        }
    }

    /**
     * Requests the own lineup page. probeWindowsStyle adds "own" and is passed on as parseLineup's
     * own flag, so the own-players pass runs only then. Winter accounts and accounts with matchday
     * substitutions add their flags, and the latter also send the community id.
     */
    private static void loadOwnTeam(boolean probeWindowsStyle) {
        if (!isLoggedIn) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("uid", uniqueId);
            json.put("cid", State.accountInfo.getComid());

            if (probeWindowsStyle) {
                json.put("own", "true");
            }

            if (State.accountIsWinter()) {
                json.put("winter", "true");
            }
            if (State.accountHasMatchdaySubs()) {
                json.put("matchdaysubs", "true");
                json.put("teamid", State.accountInfo.getComsettings().communityid);
            }

            String content = readStream(postRequest(json.toString(), "alineup4.php"));
            parseLineup(content, probeWindowsStyle);
        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
        }
    }

    /**
     * Applies a lineup reply to State.ownTeam. With own set, the team list is first rebuilt from
     * "ownPlayers" with trends and market data. The squad from "ownSquad" is then merged in and
     * its system applied, and while a gameday is running the "liveSquad" status and live system
     * are merged as well. LineupFragment.backupPlayers runs last. Any parser error clears
     * isLoggedIn and skips the remaining steps.
     */
    private static void parseLineup(String content, boolean own) {
        if (!isLoggedIn) {
            return;
        }

        try {
            JSONParsePlayerList parser = new JSONParsePlayerList();
            JSONParsePlayerList squadLiveParser;
            JSONParsePlayerList squadParser;

            if (own) {
                parser.parse("ownPlayers", content, true);

                if (parser.getError()) {
                    isLoggedIn = false;
                    Logging.Write("fail getLineup");
                    return;
                }

                parser.mergeTrends("marketTrends", content, false);
                // sortMode 0 and sortFromLineup are set only while the list is stored and merged
                // with market data; sortFromLineup is reset right afterwards.
                Player.sortMode = 0;
                Player.sortFromLineup = true;
                State.ownTeam = parser.getPlayers();
                State.MergeOwnPlayersFromMarket(State.ownTeam, State.accountInfo.getComid(), true);
                Player.sortFromLineup = false;
            }

            Logging.Write("comparser", "GetLineup");
            squadParser = new JSONParsePlayerList();
            squadParser.parse("ownSquad", content, true);
            if (squadParser.getError()) {
                isLoggedIn = false;
                Logging.Write("fail getLineup");
                return;
            }

            Logging.Write("comparser", "GetLineup finish");
            // With own false, this merges into whatever ownTeam already holds.
            State.MergeOwnPlayersAndLineup(State.ownTeam, squadParser.getPlayers());
            squadParser.SetSystemIfValid();

            if (State.playingSchedule.gamedayIsRunning) {
                squadLiveParser = new JSONParsePlayerList();
                squadLiveParser.parse("liveSquad", content, true);
                if (squadLiveParser.getError()) {
                    isLoggedIn = false;
                    Logging.Write("fail getLineup");
                    return;
                }

                Logging.Write("comparser", "GetLineup merge live squad");
                State.MergeLiveStatusFromLiveSquad(State.ownTeam, squadLiveParser.getPlayers());

                squadLiveParser.SetLiveSystemIfValid();

            }

            LineupFragment.backupPlayers();


        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
        }
    }

    /**
     * Logs in every stored account with "noextra" to refresh each account's community id, and
     * returns the list, or null when the database returns none. The id is zeroed before each
     * request, so a failed login reads as 0. A timeout stops the loop and returns at once, leaving
     * the remaining accounts unrefreshed.
     */
    public static List<AccountInfo> GetAllAccountInfos(Context context) {
        AccountDatabase accountDb = new AccountDatabase(context);
        List<AccountInfo> accountList = accountDb.getAccounts();
        accountDb.close();
        if (accountList == null) {
            return null;
        }

        for (AccountInfo account : accountList) {
            httpTimedOut = false;
            errorString = "";

            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("dom", account.getDomain());
                jsonBase.put("met", "login");
                jsonBase.put("noextra", "yes");
                // "&" in the user name and password is sent as "&amp;" here, while Login sends the
                // credentials unchanged.
                jsonBase.put("nic", account.getUsername().replace("&", "&amp;"));
                jsonBase.put("pas", account.getPassword().replace("&", "&amp;"));
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            try {
                // Same lookup as GetVersion, repeated for every account.
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Logging.Write("comparser", "can not determine version");
            }

            try {
                String jsonStream;
                JSONObject json;
                JSONParseLogin parser = new JSONParseLogin();

                account.setComid(0);
                jsonStream = readStream(postRequest(jsonBase.toString(), "alogin8.php"));
                json = new JSONObject(jsonStream);
                parser.parse(account, json);

                if (httpTimedOut) {
                    return accountList;
                }

                Logging.Write("comparser", "login id: " + account.getComid());
            } catch (Exception e) {
                Logging.Write("comparser", "exception");
            }
        }

        return accountList;
    }

    /**
     * Cancels a transfer on the server. If that succeeded, the first matching entry in
     * State.transferHistory is marked adminCanceled, so the cached history shows it without a
     * reload.
     */
    public static boolean AdminCancelTransfer(int transferId) {
        AccountInfo accountInfo = State.accountInfo;

        if (accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid", State.accountInfo.getComid());
        putQuietly(dataObj, "transferid", transferId);

        sendAjsonAction("cancelTransfer", dataObj);

        // mark it as canceled
        if (lastCallOk && State.transferHistory != null) {
            for (int history_i = 0; history_i < State.transferHistory.size(); history_i++) {
                Transfer nextTransfer = State.transferHistory.get(history_i);
                if (nextTransfer.transferId == transferId) {
                    nextTransfer.adminCanceled = true;
                    break;
                }
            }
        }

        return lastCallOk;
    }

    /**
     * Loads the first 40 news items.
     */
    public static void GetNews() {
        GetNews(0, 40);
    }

    /**
     * Loads news once into State.comNews; posting, voting and similar actions set it back to null.
     * startParam and limitParam are sent as given.
     */
    public static void GetNews(int startParam, int limitParam) {
        if (!isLoggedIn) {
            return;
        }

        if (State.comNews != null) {
            return;
        }

        if (State.accountInfo == null) {
            return;
        }

        JSONObject json = createBaseRequest();
        if (json == null) {
            isLoggedIn = false;
            return;
        }

        putQuietly(json, "start", startParam);
        putQuietly(json, "limit", limitParam);

        String content = readStream(postRequest(json.toString(), "anews3.php"));
        parseNews(content);
    }

    /**
     * A parser error clears isLoggedIn, sets errorString and leaves comNews as it was. Otherwise
     * comNews is replaced, and the budget is read from the same reply when an account exists.
     */
    private static void parseNews(String stream) {
        JSONParseNews parser = new JSONParseNews();
        parser.parse(stream);

        if (parser.getError()) {
            isLoggedIn = false;
            errorString = "unknown error while fetching news";
            return;
        }

        State.comNews = parser.getComNews();

        if (State.accountInfo != null) {
            State.accountInfo.updateBudgetFromJson(stream);
        }

    }

    /**
     * Loads all leaderboards once, keyed on State.leaderboardTotal being null. Live data is
     * requested ("live": "on") only when live points are licensed.
     */
    public static void GetLeaderboards() {
        if (!isLoggedIn) {
            return;
        }

        if (State.leaderboardTotal != null) {
            return;
        }

        try {
            JSONObject json = new JSONObject();
            try {
                json.put("uid", uniqueId);
                json.put("cid", State.accountInfo.getComid());
                json.put("tid", State.accountInfo.getComsettings().communityid);

                if (State.licenseLivePoints()) {
                    json.put("live", "on");
                }
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            String content = readStream(postRequest(json.toString(), "aleaderboard2.php"));
            parseLeaderboards(content);

        } catch (Exception e) {
            Logging.Write("comparser", "GetLeaderboards: " + e.getMessage());
            isLoggedIn = false;
        }
    }

    /**
     * Fills the total board, the live board with its live points, and the former events list from
     * one reply. FillChanges runs on the total board only after the live board has been read. A
     * total-board parse error is only logged, and the live board is stored without an error check.
     */
    private static void parseLeaderboards(String content) {
        // overall
        JSONParseLeaderboard parser = new JSONParseLeaderboard();
        parser.parse("totalScore", "scoreitems", content, true);

        if (parser.getError()) {
            Logging.Write("comparser", "fail: getTotalScore");
        }

        State.leaderboardTotal = parser.getBoard();

        Logging.Write("comparser", "got total score");

        // live
        parser = new JSONParseLeaderboard();
        parser.parse("liveScore", "playeritem", content, false);

        State.leaderboardLive = parser.getBoard();

        State.livePoints = parser.getLivescorePlayers();

        // getLivescorePlayers must return a list here, since its size is read right away.
        Logging.Write("comparser", "got live score: " + State.livePoints.size());

        JSONParseLeaderboard.FillChanges(State.leaderboardTotal);

        // former events
        State.leaderboardFormerEvents = FormerEvent.createList(content);
    }

    /**
     * Returns the parsed settings, or null when the request cannot be built. State.accountInfo
     * must be non-null, because its id is read before createActionRequest does its own check.
     */
    public static NotificationSettings GetNotificationSettings() {
        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid", State.accountInfo.getComid());

        JSONObject jsonObj = createActionRequest("getMobileNotification", dataObj);
        if (jsonObj == null) {
            return null;
        }

        String content = readStream(postRequest(jsonObj.toString(), "ajson3.php"));
        return NotificationSettings.parse(content);
    }

    /**
     * Asks the server, with "addDesiredPlayerToMarket", to put the player on the market; the array
     * is [account id, community id, player id, true, unregister]. Returns true only on an OK
     * status. Otherwise the whole reply object is stored in jsonResult under "result" for the
     * caller. An unreadable reply returns false and leaves jsonResult unchanged.
     */
    public static boolean SummonPlayer(Player offer, boolean unregister, JSONObject jsonResult) {
        JSONArray dataArray = new JSONArray();
        dataArray.put(State.accountInfo.getComid());
        dataArray.put(State.accountInfo.getComsettings().communityid);

        dataArray.put(offer.id);
        dataArray.put(true);
        dataArray.put(unregister);

        JSONObject jsonObj = createActionRequest("addDesiredPlayerToMarket", dataArray);
        if (jsonObj == null) {
            return false;
        }
        String content = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

        boolean actuallyOk = false;

        try {
            JSONObject jsonReply = new JSONObject(content);
            if (jsonReply.has("status") && jsonReply.getString("status").equalsIgnoreCase("OK")) {
                actuallyOk = true;
            } else {
                jsonResult.put("result", jsonReply);
                actuallyOk = false;
            }

        } catch (JSONException e) {
        }

        return actuallyOk;
    }


    /**
     * Same shape as SummonPlayer, with method "getNewComputerOfferForPlayer" and force in the last
     * slot. "balance": true goes on the top-level request next to uid and cid, not inside the
     * action array.
     */
    public static boolean InstantComputerOffer(Player offer, boolean force, JSONObject jsonResult) {
        JSONArray dataArray = new JSONArray();
        dataArray.put(State.accountInfo.getComid());
        dataArray.put(State.accountInfo.getComsettings().communityid);

        dataArray.put(offer.id);
        dataArray.put(true);
        dataArray.put(force);

        JSONObject jsonObj = createActionRequest("getNewComputerOfferForPlayer", dataArray);
        if (jsonObj == null) {
            return false;
        }
        putQuietly(jsonObj, "balance", true);
        String content = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

        boolean actuallyOk = false;

        try {
            JSONObject jsonReply = new JSONObject(content);
            if (jsonReply.has("status") && jsonReply.getString("status").equalsIgnoreCase("OK")) {
                actuallyOk = true;
            } else {
                jsonResult.put("result", jsonReply);
                actuallyOk = false;
            }

        } catch (JSONException e) {
        }

        return actuallyOk;
    }

    /**
     * Built with account id 0 so it works without a logged-in account, and the parsed reply is
     * stored in result under "result". Returns false only when the request cannot be built;
     * otherwise it returns the current lastCallOk, which this method does not change. An
     * unreadable reply leaves result without the key.
     */
    public static boolean CheckInvitationCode(String domain, int communityId, String pass, @NonNull JSONObject result) {
        JSONObject jsonReq = new JSONObject();

        putQuietly(jsonReq, "communityid", communityId);
        putQuietly(jsonReq, "password", pass);
        putQuietly(jsonReq, "domain", domain);

        JSONObject jsonBase = buildActionRequest("checkInvitationCode", jsonReq, 0);
        if (jsonBase == null) {
            return false;
        }
        String jsonStream = readStream(postRequest(jsonBase.toString(), "aregister2.php"));
        try {
            result.put("result", new JSONObject(jsonStream));
        } catch (JSONException e) {}
        Logging.Write("comparser", jsonStream);
        return lastCallOk;
    }

    /**
     * Registers a new user. It clears State, runs Start if no device id is loaded yet, picks a
     * random server and sends the form with account id 0. Returns "ok" on success, the server's
     * "error" text, or "unknown error". The name and password returned by the server are written
     * back into data.
     */
    public static String RegisterDelegate(Activity origin, RegistrationData data) {
        State.DeleteAll(origin);

        if (uniqueId == null) {
            Start(origin);
        }

        selectRandomServer();

        JSONObject formData = data.toJson();
        if (formData == null) {
            return "unknown error";
        }

        // State.accountInfo is replaced by a new, empty AccountInfo before the request is sent.
        State.accountInfo = new AccountInfo();

        JSONObject jsonBase = buildActionRequest("registrationDelegator", formData, 0);
        if (jsonBase == null) {
            return "unknown error";
        }
        putQuietly(jsonBase, "domain", data.getDomain());

        new JSONParseLogin();

        String jsonStream = readStream(postRequest(jsonBase.toString(), "aregister2.php"));

        JSONObject jsonReply;
        try {
            jsonReply = new JSONObject(jsonStream);
            if (jsonReply.has("error")) {
                return jsonReply.getString("error");
            }

            if (jsonReply.has("name")) {
                data.setUserLoginName(jsonReply.getString("name"));
            }
            if (jsonReply.has("password")) {
                data.setUserPassword(jsonReply.getString("password"));
            }
            return "ok";
        } catch (JSONException e) {
            return "unknown error";
        }
    }

    /**
     * Searches communities by name prefix and stores them in State.comSearchResults, or null on
     * failure. With no account, a blank one with only the domain set is created, so this can run
     * before login. With an existing account, that account's domain is sent instead of forDomain.
     */
    public static String SearchCommunities(String forDomain, String prefix, int limit) {
        JSONObject jsonReq = new JSONObject();
        putQuietly(jsonReq, "searchterm", prefix);
        putQuietly(jsonReq, "maxresults", limit);

        if (State.accountInfo == null) {
            State.accountInfo = new AccountInfo();
            State.accountInfo.setDomain(forDomain);
        }

        jsonReq = createActionRequest("searchCommunities", jsonReq);
        if (jsonReq == null) {
            State.comSearchResults = null;
            return "unknown error";
        }
        putQuietly(jsonReq, "domain", State.accountInfo.getDomain());

        String jsonStream = readStream(postRequest(jsonReq.toString(), "aregister2.php"));

        JSONParseCommunities parser = new JSONParseCommunities();
        parser.parse(jsonStream);

        if (parser.getError()) {
            Logging.Write("comparser", "error in SearchCommunities");
            State.comSearchResults = null;
            return parser.getErrorString();
        }

        State.comSearchResults = parser.getCommunities();

        return "ok";
    }

    /**
     * Posts community news, optionally with a poll. poll must be a NewsPoll when non-null, since
     * it is cast. The poll is sent unlocked with its description and options, and with an end time
     * only when that string is non-empty. comNews is set to null afterwards whatever the result,
     * so the next GetNews reloads.
     */
    public static boolean PostComNews(String title, String message, Object poll) {
        if (!isLoggedIn || State.accountInfo == null || State.accountInfo.getComid() == 0) {
            return false;
        }
        JSONObject dataObj = new JSONObject();

        putQuietly(dataObj, "userid", State.accountInfo.getComid());

        // Title and message pass through toUtf8 before they are stored in the request.
        putQuietly(dataObj, "title", toUtf8(title));
        putQuietly(dataObj, "message", toUtf8(message));

        if (poll != null) {
            NewsPoll localPoll = (NewsPoll) poll;

            JSONObject pollObj = new JSONObject();
            try {
                pollObj.put("description", toUtf8(localPoll.getDescription()));
                pollObj.put("locked", false);
                if (localPoll.getEndTime().length() > 0) {
                    pollObj.put("endTime", localPoll.getEndTime());
                }

                // options
                JSONArray optionsArray = new JSONArray();
                for (int i = 0; i < localPoll.numOptions(); i++) {
                    JSONObject newObj = new JSONObject();
                    newObj.put("description", toUtf8(localPoll.getOption(i).description));

                    optionsArray.put(newObj);
                }
                pollObj.put("options", optionsArray);
            } catch (JSONException e) {
            }

            putQuietly(dataObj, "poll", pollObj);
        }

        sendAjsonAction("setNews", dataObj);

        State.comNews = null;


        return lastCallOk;
    }

    /**
     * Sends the vote as [poll id, account id, option id]. comNews is cleared first, even when
     * nothing is sent. On failure the server's text goes both to errorString and to theMessage.m.
     */
    public static boolean PollVote(long pollId, int optionId, Message theMessage) {
        State.comNews = null;

        if (!isLoggedIn || State.accountInfo == null) {
            return false;
        }

        JSONArray dataArray = new JSONArray();
        dataArray.put(pollId);
        dataArray.put(State.accountInfo.getComid());
        dataArray.put(optionId);

        errorString = sendAjsonAction("vote", dataArray);
        if (!lastCallOk) {
            theMessage.m = errorString;
        }
        return lastCallOk;
    }

    /**
     * target must be non-null; its toString() is sent as "userid_to". comNews is cleared after
     * sending.
     */
    public static boolean PostPrivateNews(String title, String message, Object target) {
        if (!isLoggedIn || State.accountInfo == null || State.accountInfo.getComid() == 0) {
            return false;
        }

        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid_from", State.accountInfo.getComid());
        putQuietly(dataObj, "userid_to", target.toString());
        putQuietly(dataObj, "title", toUtf8(title));
        putQuietly(dataObj, "message", toUtf8(message));

        sendAjsonAction("setPrivateNews", dataObj);

        State.comNews = null;

        return lastCallOk;
    }

    /**
     * Sends the ids from settings.StringActive() and returns lastCallOk. errorString holds the
     * returned text, which is empty on success.
     */
    public static boolean SetNotificationSettings(NotificationSettings settings) {
        AccountInfo accountInfo = State.accountInfo;

        if (accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();

        putQuietly(dataObj, "userid", State.accountInfo.getComid());
        putQuietly(dataObj, "notificationsids", settings.StringActive());

        errorString = sendAjsonAction("setMobileNotification", dataObj);
        Logging.Write("comparser", errorString);

        return lastCallOk;
    }

    /**
     * Sends a penalty with target, sender, amount, community and reason. The server's text, empty
     * on success, goes to theMessage.m, and news is cleared so it reloads.
     */
    public static boolean SetPenalty(int targetPlayerId, int amount, String reason, Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid_to", targetPlayerId);
        putQuietly(dataObj, "userid_from", State.accountInfo.getComid());
        putQuietly(dataObj, "amount", amount);
        putQuietly(dataObj, "teamid", State.accountInfo.getComsettings().communityid);
        putQuietly(dataObj, "reason", reason);

        theMessage.m = sendAjsonAction("setPenalty", dataObj);

        State.comNews = null;

        return lastCallOk;
    }

    /**
     * Uses canBeEmptyOrTrue, so an empty body or a literal true counts as success, which the plain
     * sendAjsonAction path would not accept.
     */
    public static boolean DeleteCup(Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONArray dataArray = new JSONArray();
        dataArray.put(State.accountInfo.getComid());
        dataArray.put(State.accountInfo.getComsettings().communityid);

        theMessage.m = sendRequest("deleteCup", dataArray, false, "ajson3.php", true);

        return lastCallOk;
    }

    /**
     * Same array as DeleteCup, sent to the cup archive endpoint with method "endAndSaveCup".
     */
    public static boolean ArchiveCup(Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONArray dataArray = new JSONArray();
        dataArray.put(State.accountInfo.getComid());
        dataArray.put(State.accountInfo.getComsettings().communityid);

        theMessage.m = sendRequest("endAndSaveCup", dataArray, false, "acuparchive.php", true);

        return lastCallOk;
    }

    /**
     * Saves cup settings and reports failure through errorString. An empty reply, the text null or
     * an OK status counts as success. A reply with neither an OK status nor "error" falls through
     * to the "not logged in" message.
     */
    public static boolean SaveCup(Context context, JSONArray data) {

        if (!isLoggedIn) {
            errorString = "not logged in";
            return false;
        }

        data.toString();

        JSONObject jsonBase = createActionRequest("saveCupSettings", data);
        if (jsonBase == null) {
            errorString = "data invalid";
            return false;
        }
        String jsonStream = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

        Logging.Write("comparser", "savecup " + jsonStream);
        if (jsonStream.length() == 0 || jsonStream.equalsIgnoreCase("null")) {
            errorString = "";
            return true;
        }

        try {
            JSONObject jObj = new JSONObject(jsonStream);
            if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase("OK")) {
                errorString = "";
                return true;
            } else {
                if (jObj.has("error")) {
                    errorString = jObj.getString("error");
                    return false;
                }
            }
        } catch (JSONException e) {
            Logging.Write("comparser", "fail: saveCupSettings");
            errorString = "server reply not readable";
            return false;
        }

        errorString = "not logged in";
        return false;
    }

    /**
     * Loads the transfer history of the given team id into State.transferHistory, replacing any
     * cached list, or sets it to null on a parse error. Ids of zero or below are ignored.
     */
    public static void GetTransferHistory(int userId) {
        if (!isLoggedIn) {
            return;
        }
        if (userId <= 0) {
            return;
        }

        JSONObject jsonBase = new JSONObject();
        JSONObject dataObj = new JSONObject();
        try {
            jsonBase.put("uid", uniqueId);
            jsonBase.put("cid", State.accountInfo.getComid());
            dataObj.put("teamid", userId);
            jsonBase.put("action", dataObj);
            jsonBase.put("method", "getHistoryTransfers");
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
        }

        String content = readStream(postRequest(jsonBase.toString(), "ajson3.php"));

        JSONParseTransferHistory parse = new JSONParseTransferHistory();
        parse.parse(content, false);
        if (parse.getError()) {
            Logging.Write("comparser", "fail: GetTransferHistory");
            State.transferHistory = null;
            return;
        }

        State.transferHistory = parse.getTransfers();
    }

    /**
     * Returns the parser itself, so the caller reads the archives from it. The given accountId is
     * sent both as "cid" and as the first action element, instead of the logged-in account's id.
     */
    public static JSONParseCup GetCupArchives(int accountId, int cupId) {
        if (!isLoggedIn) {
            return null;
        }

        Logging.Write("comparser", "GetCupArchives");

        try {
            JSONArray dataArray = new JSONArray();
            dataArray.put(accountId);
            dataArray.put(cupId);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uid", uniqueId);
            jsonObj.put("cid", accountId);
            jsonObj.put("action", dataArray);
            jsonObj.put("method", "readCupArchives");

            String jsonStream = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

            JSONParseCup parser = new JSONParseCup();

            parser.parseArchives(jsonStream, true);
            return parser;
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
            return null;
        }
    }

    /**
     * Same request shape as GetCupArchives, with method "readCup" and the parser's parse instead
     * of parseArchives.
     */
    public static JSONParseCup GetCup(int accountId, int cupId) {

        if (!isLoggedIn) {
            return null;
        }

        Logging.Write("comparser", "GetCup");

        try {
            JSONArray dataArray = new JSONArray();
            dataArray.put(accountId);
            dataArray.put(cupId);

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uid", uniqueId);
            jsonObj.put("cid", accountId);
            jsonObj.put("action", dataArray);
            jsonObj.put("method", "readCup");

            String jsonStream = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

            JSONParseCup parser = new JSONParseCup();

            parser.parse(jsonStream, true);
            return parser;
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
            return null;
        }
    }

    /**
     * Sends new settings together with the community id and user name. If the call left isLoggedIn
     * false after a transport or parse failure, it is set back to true and only logged, so one
     * failed save does not end the session. Otherwise the settings are marked unloaded and fetched
     * again at once.
     */
    public static boolean SetCommunitySettings(JSONObject settingsObj, Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();

        putQuietly(dataObj, "communityid", State.accountInfo.getComsettings().communityid);
        putQuietly(dataObj, "settings", settingsObj);

        putQuietly(dataObj, "userName", State.accountInfo.getUsername());

        theMessage.m = sendAjsonAction("setCommunitySettings", dataObj);

        State.comNews = null;

        if (!isLoggedIn) {
            isLoggedIn = true;
            Logging.Write("comparser", "setcommunitysettings http problem");
        } else {
            State.accountInfo.getComsettings().settingsLoaded = false;
            GetCommunitySettings();
        }

        return lastCallOk;
    }

    /**
     * dataArray is modified: the account id is appended as its last element before sending.
     * comNews is cleared once a reply has been parsed. A non-OK status puts the server's "error",
     * or an empty string, into errorString.
     */
    public static boolean PostNewsComment(JSONArray dataArray) {
        if (!isLoggedIn || State.accountInfo == null || State.accountInfo.getComid() == 0) {
            return false;
        }

        try {
            String jsonStream;
            JSONObject jObj;

            dataArray.put(State.accountInfo.getComid());

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("uid", uniqueId);
                jsonObj.put("cid", State.accountInfo.getComid());
                jsonObj.put("action", dataArray);
                jsonObj.put("method", "createComment");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            jsonStream = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

            jObj = new JSONObject(jsonStream);

            State.comNews = null;

            if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase("OK")) {
                return true;
            } else {
                errorString = jObj.has("error") ? jObj.getString("error") : "";
                return false;
            }

        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
            return false;
        }
    }

    /**
     * Sends one score prediction; the server's text goes to theMessage.m.
     */
    public static boolean SetPrediction(int predictionId, int homeGoals, int guestGoals, Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid", State.accountInfo.getComid());
        putQuietly(dataObj, "predictionhome", homeGoals);
        putQuietly(dataObj, "predictionguest", guestGoals);
        putQuietly(dataObj, "predictionid", predictionId);

        theMessage.m = sendAjsonAction("setPrediction", dataObj);

        return lastCallOk;
    }

    /**
     * Sends [account id, [player ids]] with quiet_on_success, so while logged in any reply, even
     * an empty one, sets lastCallOk to true without being parsed.
     */
    public static boolean SetPlayersForSeasonChange(Vector<Integer> playerIds, Message theMessage) {
        if (!isLoggedIn || State.accountInfo == null) {
            return false;
        }

        JSONArray dataArray = new JSONArray();
        dataArray.put(State.accountInfo.getComid());

        JSONArray candidates = new JSONArray();
        for (Integer playerId : playerIds) {
            candidates.put(playerId);
        }
        dataArray.put(candidates);

        theMessage.m = sendRequest("setNextSeasonCandidates", dataArray, true, "ajson3.php", true);

        State.comNews = null;

        return lastCallOk;
    }

    /**
     * Takes a player off the market and drops the cached market and own team so both are reloaded
     * next time.
     */
    public static boolean MarketRemove(int playerId, Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid", State.accountInfo.getComid());
        putQuietly(dataObj, "playerid", playerId);

        theMessage.m = sendAjsonAction("deleteTransferPlayer", dataObj);

        State.comMarketPlayers = null;
        State.ownTeam = null;

        return lastCallOk;
    }

    /**
     * Price 0 makes sendOfferAction leave the "price" key out.
     */
    public static boolean OfferDecline(long offerId, Message theMessage) {
        return sendOfferAction("declineOffer", offerId, 0, theMessage);
    }

    public static boolean OfferAccept(long offerId, Message theMessage) {
        return sendOfferAction("acceptOffer", offerId, 0, theMessage);
    }

    /**
     * The watchlist cache is dropped too, on top of the market and own team caches that
     * sendOfferAction clears.
     */
    public static boolean OfferDelete(long offerId, Message theMessage) {
        State.watchList = null;
        return sendOfferAction("deleteOffer", offerId, 0, theMessage);
    }

    /**
     * A price string that is not a number parses to 0, and then no "price" key is sent.
     */
    public static boolean OfferChange(long offerId, String priceString, Message theMessage) {
        State.watchList = null;
        return sendOfferAction("changeOffer", offerId, parsePrice(priceString), theMessage);
    }

    /**
     * Any non-empty message is treated as a non-critical failure and returns false. Only an empty
     * message drops the watchlist cache and returns lastCallOk.
     */
    public static boolean OfferPlace(int playerId, String priceString, Message theMessage) {
        sendPlayerPriceAction("newOffer", playerId, parsePrice(priceString), theMessage);
        if (theMessage.m.length() > 0) {
            theMessage.critical = false;
            return false;
        }

        State.watchList = null;
        return lastCallOk;
    }

    /**
     * Pays the player's buyout clause to its owner through "payBuyoutClause", with "balance": true
     * on the request. Success is a status of boolean true or the text ok, and it clears the news
     * and both leaderboard caches. Without a status, an "error" or "faultString" becomes the
     * message. The budget is updated from every reply that parses.
     */
    public static boolean PayBuyoutClause(Player player, Message theMessage) {
        AccountInfo accountInfo = State.accountInfo;
        if (accountInfo == null) {
            return false;
        }

        JSONArray dataArray = new JSONArray();
        dataArray.put(State.accountInfo.getComid());
        dataArray.put(State.accountInfo.getComsettings().communityid);

        dataArray.put(player.id);
        dataArray.put(player.ownerId);

        JSONObject jsonObj = createActionRequest("payBuyoutClause", dataArray);
        if (jsonObj == null) {
            return true;
        }

        boolean transpire = false;

        try {
            // Failures from this call are marked non-critical up front.
            theMessage.critical = false;

            jsonObj.put("balance", true);

            String content = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

            JSONObject jsonReply = new JSONObject(content);
            if (jsonReply.has("status")) {
                // status is either true or "ok" on success
                if (jsonReply.optBoolean("status", false) || jsonReply.getString("status").equalsIgnoreCase("ok")) {
                    transpire = true;
                    theMessage.m = "";

                    State.comNews = null;
                    State.leaderboardTotal = null;
                    State.leaderboardLive = null;
                }
            } else {
                if (jsonReply.has("error")) {
                    theMessage.m = jsonReply.has("error") ? jsonReply.getString("error") : "";
                    transpire = false;
                } else if (jsonReply.has("faultString")) {
                    theMessage.m = jsonReply.has("faultString") ? jsonReply.getString("faultString") : "";
                    transpire = false;
                }
            }

            AccountInfo accountInfo1 = State.accountInfo;
            if (accountInfo1 != null) {
                accountInfo1.updateBudgetFromJson(content);
            }

        } catch (JSONException e) {
            transpire = false;
        }

        return transpire;
    }

    /**
     * Places a direct offer. Unlike OfferPlace, the result is lastCallOk as set by the action,
     * with no check of the message.
     */
    public static boolean OfferPlaceDirect(int playerId, String priceString, Message theMessage) {
        State.watchList = null;

        return sendPlayerPriceAction("directOffer", playerId, parsePrice(priceString), theMessage);
    }

    /**
     * Sends a caller-built exchange offer through "calculateOffers". The market and watchlist
     * caches are dropped as soon as a reply parses, whatever it says. An OK top-level status can
     * still carry a failure: the first element of "response" is checked for status error, and its
     * "message" goes to theMessage.
     */
    public static boolean ExchangeOffer(JSONObject json, Message theMessage) {
        if (!isLoggedIn || State.accountInfo == null) {
            return false;
        }

        try {
            JSONObject jsonBase = new JSONObject();
            try {
                jsonBase.put("uid", uniqueId);
                jsonBase.put("cid", State.accountInfo.getComid());
                jsonBase.put("action", json);
                jsonBase.put("method", "calculateOffers");
            } catch (JSONException e) {
                Logging.Write("comparser", "exception");
            }

            String jsonStream = readStream(postRequest(jsonBase.toString(), "ajson3.php"));
            JSONObject jsonExchange = new JSONObject(jsonStream);

            State.comMarketPlayers = null;
            State.watchList = null;


            if (jsonExchange.has("status") && jsonExchange.getString("status").equalsIgnoreCase("OK")) {
                JSONObject jsonResponse = jsonExchange.getJSONArray("response").getJSONObject(0);
                if (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase("error")) {
                    theMessage.m = jsonResponse.getString("message");
                    return false;
                }
            } else {
                theMessage.m = "unknown error processing exchange offer";
                return false;
            }

            return true;
        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
            return false;
        }
    }

    /**
     * Turns each player's marketIntend into up to three batched requests: a comma-joined list of
     * ids to delete, a list of offers and a list of market additions. A player can be in more than
     * one list, and players without an intend are skipped. Returns true only when last_message.m
     * ends empty. It must be non-null on entry, and any text already in it makes the result false.
     */
    public static boolean ExecuteMarketIntends(ArrayList<Player> players, Message last_message) {
        if (players == null) {
            return false;
        }

        if (!isLoggedIn || State.accountInfo == null) {
            return false;
        }

        // player names by id, for error messages
        SparseArray<String> savedNames = new SparseArray<>();

        Message tempMsg;

        JSONObject delObj = new JSONObject();
        JSONObject offerObj = new JSONObject();
        JSONObject transferObj = new JSONObject();
        try {
            delObj.put("userid", State.accountInfo.getComid());
            offerObj.put("userid", State.accountInfo.getComid());
            transferObj.put("userid", State.accountInfo.getComid());

            ArrayList<String> deleteIds = new ArrayList<>();
            JSONArray offerArray = new JSONArray();
            JSONArray transferArray = new JSONArray();
            // collect deletions, offers and additions separately
            Player next;
            for (int i = 0; i < players.size(); i++) {
                next = players.get(i);
                if (next.marketIntend == null) {
                    continue;
                }

                if (next.marketIntend.isAddPlayer()) {
                    transferArray.put(next.marketIntend.getAsJSON(next));
                }

                if (next.marketIntend.isRemovePlayer()) {
                    deleteIds.add("" + next.id);
                }

                if (next.marketIntend.isOffer()) {
                    offerArray.put(next.marketIntend.getAsJSON(next));
                }

                // Names are kept for every player with an intend, so error lines can be prefixed
                // with them.
                savedNames.put(next.id, next.name);
            }

            // A section with nothing to send becomes null, which its helper treats as success
            // without sending a request.
            if (deleteIds.size() > 0) {
                delObj.put("playerid", MarketIntend.StringJoin(",", deleteIds));
            } else {
                delObj = null;
            }

            if (offerArray.length() > 0) {
                offerObj.put("offers", offerArray);
            } else {
                offerObj = null;
            }

            if (transferArray.length() > 0) {
                transferObj.put("items", transferArray);
            } else {
                transferObj = null;
            }
        } catch (JSONException e) {
            last_message.m = "internal error while processing offers.";
            return false;
        }

        // Caches are dropped before sending, so they reload even if a request fails.
        if (offerObj != null) {
            State.comMarketPlayers = null;
            State.watchList = null;
        }
        if (transferObj != null || delObj != null) {
            State.ownTeam = null;
            State.comMarketPlayers = null;
            State.watchList = null;
        }

        // deletions first, then offers, then additions
        tempMsg = new Message();
        // Each step runs even if an earlier one failed, and failure texts are joined with line
        // breaks.
        if (!deleteTransferPlayers(delObj, savedNames, tempMsg)) {
            last_message.m += tempMsg.m;
        }
        if (!calculateOffers(offerObj, savedNames, tempMsg)) {
            last_message.m += last_message.m.length() > 0 ? "\n" + tempMsg.m : tempMsg.m;
        }
        if (!addTransferPlayers(transferObj, savedNames, tempMsg)) {
            last_message.m += last_message.m.length() > 0 ? "\n" + tempMsg.m : tempMsg.m;
        }

        if (last_message.m.length() == 0)
            return true;
        else
            return false;
    }

    // private methods
    private static int parsePrice(String price) {
        // Non-numeric, empty, null or out-of-range text becomes 0. For example, "1500000" gives
        // 1500000 and "1.5M" gives 0.
        try {
            return Integer.parseInt(price);
        } catch (java.lang.NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shared body of the offer actions. It sends the account id, the offer id and, when non-zero,
     * the price, then drops the market and own team caches whatever the outcome. The server's text
     * goes to theMessage.m, and the result is lastCallOk.
     */
    private static boolean sendOfferAction(String action, long offerId, int priceInt, Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid", State.accountInfo.getComid());

        putQuietly(dataObj, "offerid", offerId);

        if (priceInt != 0) {
            putQuietly(dataObj, "price", priceInt);
        }

        theMessage.m = sendAjsonAction(action, dataObj);

        State.comMarketPlayers = null;
        State.ownTeam = null;

        return lastCallOk;
    }

    /**
     * Like sendOfferAction but keyed by player id, and the price is sent even when it is 0.
     */
    private static boolean sendPlayerPriceAction(String action, int playerId, int priceInt, Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();

        putQuietly(dataObj, "userid", State.accountInfo.getComid());
        putQuietly(dataObj, "playerid", playerId);
        putQuietly(dataObj, "price", priceInt);

        theMessage.m = sendAjsonAction(action, dataObj);

        State.comMarketPlayers = null;
        State.ownTeam = null;

        return lastCallOk;
    }

    /**
     * Sends the batched market additions. A non-OK top-level status fails with the server's error.
     * With OK, each "notPlaced" entry that has status error becomes one line, prefixed with the
     * saved player name when its "tradableid" parses to a known id. An exception clears isLoggedIn
     * but returns true.
     */
    private static boolean addTransferPlayers(JSONObject itemsObj, SparseArray<String> savedNames, Message lastMessage) {
        if (itemsObj == null) {
            return true;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("uid", uniqueId);
            jsonObj.put("cid", State.accountInfo.getComid());
            jsonObj.put("action", itemsObj);
            jsonObj.put("method", "addTransferPlayer");
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
            return false;
        }

        String jsonStream = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

        JSONObject jsonReply;
        try {
            jsonReply = new JSONObject(jsonStream);
            if (!jsonReply.has("status") || !jsonReply.getString("status").equalsIgnoreCase("OK")) {
                if (jsonReply.has("error")) {
                    lastMessage.m = jsonReply.getString("error");
                } else {
                    lastMessage.m = "unknown error processing offers";
                }
                return false;
            }

            // No "notPlaced" array means every player was placed.
            JSONArray failArray = jsonReply.optJSONArray("notPlaced");
            if (failArray == null) {
                return true;
            }

            JSONObject tempObj;
            int found = 0;

            boolean transpire = true;
            lastMessage.m = "";
            StringBuilder messageBuilder = new StringBuilder();

            for (int i = 0; i < failArray.length(); i++) {
                tempObj = failArray.getJSONObject(i);
                // Entries without an error status are skipped and do not count toward the limit.
                if (!tempObj.has("status") || !tempObj.getString("status").equalsIgnoreCase("error")) {
                    continue;
                }

                if (found > 0) messageBuilder.append("\n");

                String pIdStr = tempObj.getString("tradableid");
                int pId = 0;
                try {
                    pId = Integer.parseInt(pIdStr);
                } catch(NumberFormatException e) {}

                if (pId > 0) {
                    String name = savedNames.get(pId);
                    if (name != null) {
                        messageBuilder.append(name);
                        messageBuilder.append(": ");
                    }
                }

                messageBuilder.append(tempObj.getString("message"));

                // list at most 7 errors
                if (++found > 6) {
                    messageBuilder.append("...");
                    transpire = false;
                    break;
                }
                transpire = false;
            }

            if (!transpire) {
                lastMessage.m = messageBuilder.toString();
            }

            return transpire;

        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
            return true;
        }
    }

    /**
     * Sends the batched offers with method "calculateOffers". Any of three hint codes returned as
     * "error" marks the message non-critical, but still returns false. A non-OK reply without
     * "error" gets a generic message.
     */
    private static boolean calculateOffers(JSONObject offerObj, SparseArray<String> savedNames, Message theMessage) {
        if (offerObj == null) {
            return true;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("uid", uniqueId);
            jsonObj.put("cid", State.accountInfo.getComid());
            jsonObj.put("action", offerObj);
            jsonObj.put("method", "calculateOffers");
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
            return false;
        }

        String jsonStream = readStream(postRequest(jsonObj.toString(), "ajson3.php"));

        JSONObject jObj;

        try {
            boolean transpire = false;

            jObj = new JSONObject(jsonStream);

            if (jObj.has("status") && jObj.getString("status").equalsIgnoreCase("OK")) {
                transpire = true;
            }
            else {
                if (jObj.has("error")) {
                    theMessage.m = jObj.getString("error");
                } else {
                    theMessage.m = "unknown error processing offers";
                    return false;
                }
            }


            if (!transpire)	{

                if (theMessage.m.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
                    theMessage.critical = false;
                }
                else if (theMessage.m.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
                    theMessage.critical = false;
                }
                else if (theMessage.m.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
                    theMessage.critical = false;
                }
                return false;
            }

            return true;
        } catch (Exception e) {
            Logging.Write("comparser", e.getMessage());
            isLoggedIn = false;
            return false;
        }
    }

    /**
     * Removes the comma-joined player ids from the market. Returns true on an OK status. Otherwise
     * it stores the server's error or, for an unreadable or unexplained reply, a generic message.
     */
    private static boolean deleteTransferPlayers(JSONObject delObj, SparseArray<String> savedNames, Message lastMessage) {
        if (delObj == null) {
            return true;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("uid", uniqueId);
            jsonObj.put("cid", State.accountInfo.getComid());
            jsonObj.put("action", delObj);
            jsonObj.put("method", "deleteTransferPlayer");
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
            return false;
        }

        String jsonStream = readStream(postRequest(jsonObj.toString(), "ajson3.php"));
        JSONObject jsonReply;
        try {
            jsonReply = new JSONObject(jsonStream);

            if (jsonReply.has("status") && jsonReply.getString("status").equalsIgnoreCase("OK")) {	return true; }

            if (jsonReply.has("error")) {
                lastMessage.m = jsonReply.getString("error");
                return false;
            }
        } catch (JSONException e) {
            Logging.Write("comparser", "exception");
        }

        lastMessage.m = "error removing players from the market";
        return false;
    }

    /**
     * Adds one player to the market. Each of the three hint codes is a refusal for a known reason:
     * the message becomes non-critical, lastCallOk is forced to true and false is returned.
     * Callers can therefore tell such a refusal from a failed call.
     */
    public static boolean MarketAdd(int playerId, String priceString, Message theMessage) {
        if (State.accountInfo == null) {
            return false;
        }

        JSONObject dataObj = new JSONObject();
        putQuietly(dataObj, "userid", State.accountInfo.getComid());
        putQuietly(dataObj, "playerid", playerId);
        putQuietly(dataObj, "price", parsePrice(priceString));

        String test = sendAjsonAction("addTransferPlayer", dataObj);
        theMessage.m = test;
        State.comMarketPlayers = null;

        State.ownTeam = null;


        if (test.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
            theMessage.critical= false;
            lastCallOk = true;
            return false;
        }
        else if (test.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
            theMessage.critical = false;
            lastCallOk = true;
            return false;
        }
        else if (test.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
            theMessage.critical = false;
            lastCallOk = true;
            return false;
        }

        return lastCallOk;
    }

    /**
     * Adds or removes the given players with met "put" or "del" and their ids. The cached
     * watchlist is dropped before sending, so the next GetWatchlist reloads. A server error is
     * marked non-critical. This method's catch leaves isLoggedIn alone, though a transport failure
     * inside postRequest still clears it.
     */
    public static boolean WatchlistModify(boolean add, ArrayList<Player> input, Message theMessage) {
        if (!isLoggedIn) {
            return false;
        }

        State.watchList = null;

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("uid", uniqueId);
            jsonObj.put("cid", State.accountInfo.getComid());
            if (add) {
                jsonObj.put("met", "put");
            } else {    //del
                jsonObj.put("met", "del");
            }

            ArrayList<Integer> playerIds = new ArrayList<Integer>();
            for (Player player: input) {
                playerIds.add(player.id);
            }
            jsonObj.put("ids", playerIds);

            String jsonStream = readStream(postRequest(jsonObj.toString(), "awatchlist3.php"));

            JSONObject jObj = new JSONObject(jsonStream);
            if (!jObj.has("status") || !jObj.getString("status").equalsIgnoreCase("ok")) {
                if (jObj.has("error")) {
                    theMessage.m = jObj.getString("error");
                    theMessage.critical = false;
                }
                Logging.Write("comparser", "addToWatchlist Error fail");
                return false;
            }
        } catch (Exception e) {
            Logging.Write("comparser", "exception: " + e.getMessage());
            return false;
        }

        Logging.Write("comparser", "addToWatchlist ok", 2);
        return true;
    }

    /**
     * Encodes to UTF-8 bytes and decodes them with the platform default charset. The text comes
     * back unchanged for well-formed input when that default is UTF-8. in must be non-null.
     */
    public static String toUtf8(String in) {
        try {
            return new String(in.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return in;
        }
    }

    /**
     * Toggles between the two servers. From -1 the increment gives 0, so an unset index starts at
     * the first server. Both branches set the same image base URL.
     */
    private static void selectNextServer() {
        // alternate
        serverIndex = (++serverIndex) % 2;

        if (serverIndex == 0) {
            serverUrl = "https://api-a.example/";
            droidgetplayerimage = "https://images.example/img";

            Logging.Write("comparser", "selectnext: server A");
        } else {
            serverUrl = "https://api-b.example/";
            droidgetplayerimage = "https://images.example/img";

            Logging.Write("comparser", "selectnext: server B");
        }
    }

    /**
     * nextInt() % 2 yields -1, 0 or 1, and negating a negative value maps -1 to 1, so the index
     * ends as 0 or 1 with roughly equal odds. Only the last of the three draws is used.
     */
    private static void selectRandomServer() {
        // flip a coin
        serverIndex = random.nextInt() % 2;

        serverIndex = random.nextInt() % 2;
        serverIndex = random.nextInt() % 2;
        if (serverIndex < 0) serverIndex = -serverIndex;

        if (serverIndex == 0) {
            serverUrl = "https://api-a.example/";
            droidgetplayerimage = "https://images.example/img";

            Logging.Write("comparser", "using server A");
        } else {
            serverUrl = "https://api-b.example/";
            droidgetplayerimage = "https://images.example/img";

            Logging.Write("comparser", "using server B");
        }
    }

    /**
     * Default action call: the general endpoint, the reply parsed as JSON, and no empty-or-true
     * shortcut.
     */
    private static <T> String sendAjsonAction(String method, T data) {
        return sendRequest(method, data, false, "ajson3.php", false);
    }

    /**
     * Common send path for actions: wraps data with uid, cid, action and method, posts it and sets
     * lastCallOk. Returns "" on success, otherwise the server's "error" or "faultString". The
     * generic "log back in" text is returned when logged out, when the reply has none of the known
     * keys, or on an exception, which also clears isLoggedIn.
     */
    private static <T> String sendRequest(String method, T data, boolean quiet_on_success, String endpoint, boolean canBeEmptyOrTrue) {
        if (!(isLoggedIn && State.accountInfo != null)) {
            lastCallOk = false;
            return "internal error. please try to log back in.";
        }

        lastCallOk = false;

        try {
            JSONObject jsonBase = new JSONObject();
            jsonBase.put("uid", uniqueId);
            jsonBase.put("cid", State.accountInfo.getComid());
            jsonBase.put("action", data);
            jsonBase.put("method", method);

            String jsonStream = readStream(postRequest(jsonBase.toString(), endpoint));

            // for queries that return a bool
            if (canBeEmptyOrTrue && jsonStream.equalsIgnoreCase("true")) {
                lastCallOk = true;
                return "";
            } else if (canBeEmptyOrTrue && jsonStream.length() == 0 || jsonStream.equalsIgnoreCase("null")) {
                lastCallOk = true;
                return "";
            } else if (quiet_on_success) {
                lastCallOk = true;
                return "";
            }

            JSONObject jObj = new JSONObject(jsonStream);
            // "error" and "faultString" are read only when "status" is absent; a status other than
            // ok falls through to the generic message.
            if (jObj.has("status")) {
                if (jObj.getString("status").equalsIgnoreCase("ok")) {
                    lastCallOk = true;
                    return "";
                }
            } else if (jObj.has("error")) {
                lastCallOk = false;
                return jObj.getString("error");
            } else if (jObj.has("faultString")) {
                lastCallOk = false;
                return jObj.getString("faultString");
            }
        } catch (Exception e) {
            Logging.Write("comparser", "exception: " + e.getMessage());
            isLoggedIn = false;
        }

        lastCallOk = false;
        return "internal error. please try to log back in.";
    }

    /**
     * Parses community info into the current account and marks its settings loaded, which stops
     * GetCommunitySettings from requesting them again.
     */
    private static void applyCommunitySettings(String contentSettings) {
        JSONParseLogin loginParser = new JSONParseLogin();
        loginParser.parseCommunityInfo(State.accountInfo, contentSettings);

        if (State.accountInfo != null) {
            State.accountInfo.getComsettings().settingsLoaded = true;
        }
    }

    /**
     * gotPredictions is set before parsing, so a failed parse still keeps GetPredictionGame from
     * asking again. Results are flagged gotAsPrediction and sorted, then RemoveDoubles and
     * SetPrevAndNext run before the merge into State.playingSchedule. The return value tells
     * whether any matchday came back.
     */
    private static boolean parsePredictionGame(String content) {
        State.playingSchedule.gotPredictions = true;
        JSONParsePredictionGame parser = new JSONParsePredictionGame();
        parser.parse(content);
        if (parser.checkError()) {
            return false;
        }

        PlayingSchedule predictionGames = parser.getResult();

        for (Matchday prediction: predictionGames) prediction.gotAsPrediction = true;
        Collections.sort(predictionGames);
        predictionGames.RemoveDoubles();
        predictionGames.SetPrevAndNext();

        State.playingSchedule.Merge(predictionGames);

        return !predictionGames.isEmpty();
    }


    /**
     * Guarded like GetEnhancedPredictionStandings because Login calls it directly. The flag is set
     * before parsing, so standings are requested at most once per schedule even when parsing
     * fails.
     */
    private static boolean parsePredictionStandings(String content) {
        if (!isLoggedIn || State.playingSchedule.gotPredictionStandings || State.leaderboardPrediction != null) {
            return false;
        }

        State.playingSchedule.gotPredictionStandings = true;

        JSONParsePredictionStandings parser = new JSONParsePredictionStandings();
        parser.parse(content);

        if (!parser.checkError()) {
            State.leaderboardPrediction = parser.getResult();
            return true;
        }

        return false;
    }

    /**
     * Joins all lines of the reply into one string with the line breaks dropped, so "a\nb" becomes
     * "ab". A null reader from a failed request gives an empty string, which the callers' JSON
     * parsing then rejects. An IOException part-way through returns what was read so far.
     */
    private static String readStream(InputStreamReader stream) {
        if (stream == null) {
            Logging.Write("comparser", "stream is null for StreamString");
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader br = new BufferedReader(stream);

        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Logging.Write("comparser", "error parsing stream");
        }

        return sb.toString();
    }

    private static void rollStickyBottom() {
        if (State.accountInfo == null) {
            return;
        }
        if (State.accountInfo.sticky_bottom == 0) {
            return;
        }

        // roll against the account's sticky_bottom percentage
        int thisPercent = random.nextInt(100 + 1);
        State.accountInfo.sticky_bottom_active = thisPercent <= State.accountInfo.sticky_bottom;
    }

    /**
     * Returns only uid and cid, for endpoints that take flat parameters; callers add their own
     * keys. Null means there is no account.
     */
    private static JSONObject createBaseRequest() {
        if (State.accountInfo == null) {
            return null;
        }

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uid", uniqueId);
            jsonObj.put("cid", State.accountInfo.getComid());
            return jsonObj;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Action request for the logged-in account's id; null when there is no account.
     */
    private static <T> JSONObject createActionRequest(String method, T data) {
        if (State.accountInfo == null) return null;

        return buildActionRequest(method, data, State.accountInfo.getComid());
    }

    /**
     * Wraps data under "action" with the given account id as "cid"; data is a JSONObject or
     * JSONArray. The registration calls pass 0 because no account id exists yet.
     */
    private static <T> JSONObject buildActionRequest(String method, T data, int accId) {
        try {
            JSONObject jsonBase = new JSONObject();
            jsonBase.put("uid", uniqueId);
            jsonBase.put("cid", accId);
            jsonBase.put("action", data);
            jsonBase.put("method", method);

            return jsonBase;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Posts sdata to serverUrl plus a language prefix plus sub_url and returns a UTF-8 reader over
     * the body, or null. The body is gzip-compressed and labelled text/xml. The connect timeout
     * comes from httpConnTimeout in seconds, and the read timeout is fixed at 30 seconds. An
     * IOException, which covers timeouts and failed connections, sets httpTimedOut and clears
     * isLoggedIn, while a non-200 status only logs and returns null.
     */
    private static InputStreamReader postRequest(String sdata, String sub_url) {
        String langPrefix = "";
        // German and Spanish accounts get the "de_" or "es_" prefix, and every other account uses
        // the bare endpoint. For example, "ajson3.php" becomes "es_ajson3.php" for a Spanish
        // account.
        if (State.accountIsDE()) {
            langPrefix = "de_";
        } else if (State.accountIsES()) {
            langPrefix = "es_";
        } else if (State.accountIsTR()) {

        }

        Logging.Write("comparser", "request: " + langPrefix + sub_url);

        try {
            String fullUrl = serverUrl + langPrefix + sub_url;

            // Any http scheme is upgraded so that the cast to HttpsURLConnection below holds.
            fullUrl = fullUrl.replaceFirst("http://", "https://");

            URL url = new URL(fullUrl);
            HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            c.setRequestProperty("User-Agent", "comdroid (Android) Version " + versionName);

            c.setConnectTimeout(httpConnTimeout * 1000);
            c.setReadTimeout(30 * 1000);

            c.setDoInput(true);
            c.setDoOutput(true);

            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/xml");

            // A new TLS context with the default key and trust managers is installed on every
            // connection.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            c.setSSLSocketFactory(sc.getSocketFactory());

            // request body is sent gzip compressed
            OutputStream osw = new BufferedOutputStream(new GZIPOutputStream(c.getOutputStream()), 8192);

            // getBytes() uses the platform default charset. Closing osw writes the gzip trailer,
            // which must happen before the response is read.
            osw.write(sdata.getBytes());
            osw.close();

            c.getOutputStream().close();

            // getResponseCode sends the request and waits for the status line.
            int status = c.getResponseCode();

            if (status != 200) {
                Logging.Write("comparser", "Response code: " + status);
                Logging.Write("comparser", "data length: " + sdata.length());
                return null;
            }

            return new InputStreamReader(c.getInputStream(), "UTF-8");
        } catch (MalformedURLException e) {
            Logging.Write("comparser", "exception");
        } catch (IOException e) {
            httpTimedOut = true;
            isLoggedIn = false;
            Logging.Write("comparser", "TIMEOUT");
            return null;
        } catch (NoSuchAlgorithmException e) {
            Logging.Write("comparser", "exception");
        } catch (KeyManagementException e) {
            Logging.Write("comparser", "exception");
        }

        // Reached only after a malformed URL or a TLS setup error; these are not treated as
        // timeouts.
        httpTimedOut = false;

        return null;
    }

    /**
     * Replacement order matters. The escaped tags go first, then the generic &lt; and &gt;, and
     * &amp; goes last, so "&amp;lt;" ends up as "&lt;" and is shown as a literal "<". &nbsp; is
     * dropped rather than turned into a space. Images are only loaded when both view and context
     * are given.
     */
    public static Spanned htmlEntities(Context context, TextView view, String text) {
        if (text == null) {
            return null;
        }

        return Html.fromHtml(text.replace("&lt;b&gt;", "<b>").replace("&lt;/b&gt;", "</b>")
                        .replace("&lt;br /&gt;", "<br />").replace("&quot;", "\"").replace("&nbsp;", "")
                        .replace("&lt;! BBCode Quote Start &gt;", "<i>").replace("&lt;! BBCode Quote End &gt;", "</i><br />")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("\n", "<br />").replace("&amp;", "&")
                        .replace("<p>", "").replace("</p>", ""),
                view != null && context != null ? new URLImageParser(view, context) : null, null);
    }

    /**
     * Same replacement chain as htmlEntities, returning the HTML string without rendering it. When
     * one chain is changed, the other needs the same change to keep their output in step.
     */
    public static String htmlEntitiesRaw(String text) {
        if (text == null) {
            return null;
        }

        return text.replace("&lt;b&gt;", "<b>").replace("&lt;/b&gt;", "</b>").replace("&lt;br /&gt;", "<br />")
                .replace("&quot;", "\"").replace("&nbsp;", "").replace("&lt;! BBCode Quote Start &gt;", "<i>")
                .replace("&lt;! BBCode Quote End &gt;", "</i><br />").replace("&lt;", "<").replace("&gt;", ">")
                .replace("\n", "<br />").replace("&amp;", "&").replace("<p>", "").replace("</p>", "");
    }

    /**
     * Puts a value and ignores JSONException, which org.json raises for a null key or a non-finite
     * number. The request is then sent without that key.
     */
    private static <T> void putQuietly(JSONObject data, String key, T value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {}
    }
}
