/*
 * Every call the app makes to its remote game server passes through here: login, market and squad
 * data, offers and transfers, news, cups, predictions and leaderboards. Requests are JSON objects
 * carrying the id from AccountDatabase under uid and the account's getAccountType value under cid.
 * postRequest and httpPost gzip-post them over HTTPS to one of three rotating hosts, and the
 * replies are parsed into the shared AppSession lists. All state is static: online, requestOk,
 * timedOut and lastMessage describe the latest call and are read by callers afterwards. Fetch
 * methods skip work while their AppSession cache is non-null, and write actions null those caches
 * so the next fetch reloads; login must succeed first.
 */
package de.pelnevan.comuniodroid;

import account.AccountDatabase;
import account.AccountInfo;
import account.DomainSettings;
import account.TradeResult;

import app.ui.HttpFetcher;

import app.bookmaker.CommunityRegistration;
import app.bookmaker.MatchReport;
import app.bookmaker.NotificationSettings;
import app.bookmaker.OfferRequest;
import app.bookmaker.PollWidget;
import app.bookmaker.ScheduleList;
import app.bookmaker.SeasonEvent;

import app.fragments.LineupFragment;

import app.matches.MatchItem;
import app.matches.Matchday;
import app.matches.MatchdayParser;
import app.matches.StandingsParser;

import app.misc.Startup;

import app.parse.CommunitySearchParser;
import app.parse.CupInfo;
import app.parse.CurrentGamesParser;
import app.parse.LeaderboardParser;
import app.parse.LoginParser;
import app.parse.MatchGradesParser;
import app.parse.NewsParser;
import app.parse.PlayerInfoParser;
import app.parse.PlayerJsonParser;
import app.parse.TransferHistoryParser;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.TextView;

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

public abstract class ComdroidApi {
  /**
   * Base URL that postRequest puts in front of every endpoint name; selectServer and
   * selectNextServer overwrite it.
   */
  private static String serverUrl = "https://api4.example/";
  /**
   * Image base URL, switched together with serverUrl so that images come from a host matching the
   * chosen server.
   */
  public static String imageUrl = "https://media.example/img";
  /**
   * Lets login retry itself once on the next host. It is cleared after that retry or when the
   * server reports limited logins, and resetServer sets it again.
   */
  private static boolean retryLogin = true;
  /**
   * Index 0..2 of the current host. The value -1 means no host has been chosen yet, which makes
   * login call selectServer instead of advancing with selectNextServer.
   */
  private static int serverIndex = -1;
  /**
   * Id read by loadUserData and sent as uid in almost every request; it stays null until
   * initSession or loadUserData has run.
   */
  private static String userId;
  /**
   * Sent in the User-Agent header of each request and filled in by loadAppVersion; it keeps
   * "unknown" if the package lookup fails.
   */
  private static String appVersion = "unknown";
  /**
   * Shared connection flag. Most fetch methods return early while it is false, and transport or
   * parse failures clear it. Only login, and saveCommunitySettings after a failed save, set it
   * back to true.
   */
  public static boolean online = false;
  /**
   * Outcome of the latest callServer action. Write methods return this value right after their
   * callAction, so it is only meaningful until the next request.
   */
  public static boolean requestOk = true;
  /**
   * Set by httpPost when an IOException ends a request, and cleared at the start of login and
   * loginAll; login counts a set flag as a failed attempt.
   */
  public static boolean timedOut = false;
  /**
   * Connect timeout in seconds used by httpPost. It is lowered to 10 for the first login on a
   * freshly drawn host and set back to 45 for later logins and after success.
   */
  public static int timeoutSeconds = 45;
  /**
   * Shared generator used both for host choice and for the random flag in updateRandomFlag.
   */
  private final static Random random = new Random();

  /**
   * Domain settings, created once by initSession and kept across later calls.
   */
  public static DomainSettings session = null;
  /**
   * Text of the last server error or status for callers to show. Many actions store callAction's
   * result here, where an empty string means success.
   */
  public static String lastMessage = "";

  /**
   * Posts a lineup request to alineup4.php for the current account and hands the reply to
   * parseLineup. The flag is sent as "own" and also passed on as lineupOnly, so true re-parses the
   * owned players as well. With false, as refreshLineup uses after a save, only squad data is
   * refreshed. Winter hosts add a winter key, and match days add matchdaysubs with getExtras().id
   * as teamid. Any exception clears online.
   */
  private static void sendLineup(boolean setRandomFlag) {
    if (online) {
      try {
        JSONObject input = new JSONObject();
        input.put("uid", userId);
        input.put("cid", AppSession.currentUser.getAccountType());
        if (setRandomFlag)
          input.put("own", "true");
        if (AppSession.isWinterHost())
          input.put("winter", "true");
        if (AppSession.isMatchDay()) {
          input.put("matchdaysubs", "true");
          input.put("teamid", AppSession.currentUser.getExtras().id);
        }
        String response = postRequest(input.toString(), "alineup4.php");
        parseLineup(response, setRandomFlag);
      } catch (Exception e) {
        Logging.Write("comparser", e.getMessage());
        online = false;
      }
    }
  }

  private static void selectServer() {
    // Only the third draw decides the index. nextInt() % 3 lies in -2..2, so the sign is dropped
    // below: for example -2 becomes 2, leaving 0, 1 or 2.
    serverIndex = random.nextInt() % 3;
    serverIndex = random.nextInt() % 3;
    serverIndex = random.nextInt() % 3;
    if (serverIndex < 0)
      serverIndex = -serverIndex;
    // Index 0, 1 and 2 map to hosts A, B and C in the same order selectNextServer uses, so later
    // rotation continues from the drawn host.
    if (serverIndex == 0) {
      serverUrl = "https://api3.example/";
      imageUrl = "https://media.example/img";
      Logging.Write("comparser", "using server A");
    } else if (serverIndex == 1) {
      serverUrl = "https://api4.example/";
      imageUrl = "https://media.example/img";
      Logging.Write("comparser", "using server B");
    } else {
      serverUrl = "https://api2.example/";
      imageUrl = "https://media.example/img";
      Logging.Write("comparser", "using server C");
    }
    // On API level 24 and below the drawn host is overridden: all requests and images go to one
    // fixed host. serverIndex keeps the drawn value, so rotation still advances the index without
    // changing the host.
    if (Build.VERSION.SDK_INT <= 24) {
      serverUrl = "https://api4.example/";
      imageUrl = "https://api4.example/img";
    }
  }

  /**
   * Parses a lineup reply into AppSession through separate PlayerJsonParser instances. It reads
   * ownPlayers and marketTrends (only when lineupOnly is true), then ownSquad, then liveSquad
   * while the session data is locked. A failed section clears online and stops, leaving the later
   * sections unapplied. When lineupOnly is false, ownedPlayers must already hold the players,
   * because squad and live data are merged into that list. It ends by saving a LineupFragment
   * snapshot.
   */
  private static void parseLineup(final String response, boolean lineupOnly) {
    // Because of this early return, a failed step inside login would skip the lineup section,
    // which is why login sets online back to true before calling here.
    if (!online)
      return;
    try {
      PlayerJsonParser parser = new PlayerJsonParser();
      if (lineupOnly) {
        parser.parseResponse("ownPlayers", response, true);
        if (parser.hasFailed()) {
          online = false;
          Logging.Write("fail getLineup");
          return;
        }
        parser.parseTrends("marketTrends", response, false);
        // The global Player sort settings are switched to mode 0 and descending around
        // addNewPlayers; sortDescending is left false afterwards.
        Player.sortMode = 0;
        Player.sortDescending = true;
        AppSession.ownedPlayers = parser.getPlayers();
        AppSession.addNewPlayers(AppSession.ownedPlayers, AppSession.currentUser.getAccountType(), true);
        Player.sortDescending = false;
      }
      Logging.Write("comparser", "GetLineup");
      PlayerJsonParser squadParser = new PlayerJsonParser();
      squadParser.parseResponse("ownSquad", response, true);
      if (squadParser.hasFailed()) {
        online = false;
        Logging.Write("fail getLineup");
        return;
      }
      Logging.Write("comparser", "GetLineup finish");
      // ownSquad entries update the owned player objects first, and then the formation held by the
      // same parser is applied.
      AppSession.updateLocalPlayers(AppSession.ownedPlayers, squadParser.getPlayers());
      squadParser.applyFormation();
      // Live squad data is read only while the session is locked. Its transfers are merged into
      // ownedPlayers and its tactic slots are swapped.
      if (AppSession.sessionData.isLocked) {
        PlayerJsonParser liveParser = new PlayerJsonParser();
        liveParser.parseResponse("liveSquad", response, true);
        if (liveParser.hasFailed()) {
          online = false;
          Logging.Write("fail getLineup");
          return;
        }
        Logging.Write("comparser", "GetLineup merge live squad");
        AppSession.mergeTransfers(AppSession.ownedPlayers, liveParser.getPlayers());
        liveParser.swapTacticSlots();
      }
      LineupFragment.saveSnapshot();
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
  }

  /**
   * Sends the new settings through callAction and stores the server message in result, and clears
   * the news cache. If the call left the client offline, online is forced back to true and no
   * refresh follows. Otherwise settingsLoaded is cleared first, so that refreshCommunitySettings
   * really reloads the settings. Returns requestOk from the action.
   */
  public static boolean saveCommunitySettings(JSONObject jsonObject, TradeResult result) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject action = new JSONObject();
    putJson(action, "communityid", AppSession.currentUser.getExtras().id);
    putJson(action, "settings", jsonObject);
    putJson(action, "userName", AppSession.currentUser.getUsername());
    result.message = callAction("setCommunitySettings", action);
    AppSession.pendingMessages = null;
    // Setting online back to true keeps one failed save from blocking every later call that checks
    // the flag.
    if (!online){
      online = true;
      Logging.Write("comparser", "setcommunitysettings http problem");
    } else {
      AppSession.currentUser.getExtras().settingsLoaded = false;
      refreshCommunitySettings();
    }
    return requestOk;
  }

  /**
   * Overload that stores the loaded lineup in AppSession.lineupList instead of a caller list.
   */
  public static void fetchManagerLineup(int managerId) {
    fetchManagerLineup(managerId, null);
  }

  /**
   * The enabled ids from the settings go out under notificationsids. The server message is logged
   * and kept in lastMessage, and requestOk is returned.
   */
  public static boolean saveNotifications(NotificationSettings settings) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject action = new JSONObject();
    putJson(action, "userid", AppSession.currentUser.getAccountType());
    putJson(action, "notificationsids", settings.getEnabledIds());
    lastMessage = callAction("setMobileNotification", action);
    Logging.Write("comparser", lastMessage);
    return requestOk;
  }

  /**
   * The userId parameter shadows the static field. The request's uid still comes from the static
   * field through buildBaseRequest, while the parameter is sent as oid and passed to each
   * PlayerJsonParser. fetchMarket runs first, so market data is loaded before the lineup.
   * ownPlayers fills targetList, or lineupList when it is null. ownSquad, stats from
   * AppSession.bookings and liveSquad are then merged into that same list. Only a missing reply or
   * a failed ownPlayers parse clears online.
   */
  public static void fetchManagerLineup(int userId, ArrayList targetList) {
    if (!online)
      return;

    fetchMarket();
    Logging.Write("comparser", "GetLineupOfManager");
    PlayerJsonParser parser = new PlayerJsonParser(userId);
    JSONObject input = buildBaseRequest();
    if (input == null)
      return;
    putJson(input, "oid", userId);
    if (AppSession.isWinterHost())
      putJson(input, "winter", "true");
    // Same endpoint as sendLineup; the oid key selects which manager's lineup is returned.
    String response = postRequest(input.toString(), "alineup4.php");
    if (response == null) {
      online = false;
      Logging.Write("fail getLineup");
      return;
    }
    parser.parseResponse("ownPlayers", response, true);
    if (parser.hasFailed()) {
      online = false;
      Logging.Write("fail getLineup");
      return;
    }
    // A caller list is cleared and refilled in place, so anything holding a reference to it sees
    // the new players.
    if (targetList == null) {
      AppSession.lineupList = parser.getPlayers();
      targetList = AppSession.lineupList;
    } else {
      targetList.clear();
      targetList.addAll(parser.getPlayers());
    }
    PlayerJsonParser squadParser = new PlayerJsonParser(userId);
    squadParser.parseResponse("ownSquad", response, true);
    AppSession.addNewPlayers(targetList, userId, false);
    AppSession.updateLocalPlayers(targetList, squadParser.getPlayers());
    AppSession.copyPlayerStats(targetList, AppSession.bookings);
    PlayerJsonParser liveParser = new PlayerJsonParser(userId);
    liveParser.parseResponse("liveSquad", response, true);
    AppSession.mergeTransfers(targetList, liveParser.getPlayers());
  }

  /**
   * The userId parameter is the recipient (userid_to) and the current account is the sender. The
   * server message goes to result, the news cache is cleared, and requestOk is returned.
   */
  public static boolean sendPenalty(int userId, int amount, String reason, TradeResult result) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject action = new JSONObject();
    putJson(action, "userid_to", userId);
    putJson(action, "userid_from", AppSession.currentUser.getAccountType());
    putJson(action, "amount", amount);
    putJson(action, "teamid", AppSession.currentUser.getExtras().id);
    putJson(action, "reason", reason);
    result.message = callAction("setPenalty", action);
    AppSession.pendingMessages = null;
    return requestOk;
  }

  /**
   * Loads one manager's squad for a single event through getSquadByEventId, with the parser set to
   * use matchday points. Only a reply whose status is OK is parsed; any other status leaves the
   * target list unchanged and online untouched. The userId parameter shadows the static field: it
   * goes out as userid, with the caller's account as callingUserId. currentUser must be set, since
   * it is read before buildActionRequest checks it.
   */
  public static void fetchEventLineup(int userId, int eventId, ArrayList targetList) {
    if (!online)
      return;

    fetchMarket();
    Logging.Write("comparser", "GetLineupOfManagerForEvent");
    PlayerJsonParser parser = new PlayerJsonParser(userId);
    parser.setUseMatchdayPoints(true);
    JSONObject action = new JSONObject();
    putJson(action, "userid", userId);
    putJson(action, "callingUserId", AppSession.currentUser.getAccountType());
    putJson(action, "eventId", eventId);
    JSONObject input = buildActionRequest("getSquadByEventId", action);
    if (input == null)
      return;
    String response = postRequest(input.toString(), "ajson3.php");
    if (response == null) {
      Logging.Write("no response from server");
      online = false;
      return;
    }
    try {
      JSONObject root = new JSONObject(response);
      // A malformed reply or a missing players array raises JSONException, and the catch below
      // clears online.
      if (root.has("status") && root.getString("status").equalsIgnoreCase("OK")) {
        parser.parsePlayers(root.getJSONArray("players"), true);
        if (parser.hasFailed()) {
          online = false;
          Logging.Write("fail getLineup");
          return;
        }
        // Same target rule as fetchManagerLineup: a given list is refilled in place, otherwise
        // lineupList is replaced.
        if (targetList != null) {
          targetList.clear();
          targetList.addAll(parser.getPlayers());
        } else
          AppSession.lineupList = parser.getPlayers();
      }
    } catch (JSONException e) {
      Logging.Write("comparser", "fail: GetLineupOfManagerForEvent");
      online = false;
    }
  }

  /**
   * The action is a positional array: the account id first, then an array of candidate ids.
   * callServer runs with searchResults and acceptBool both true, so any reply, or even no reply,
   * counts as success. requestOk is false only when the client is offline or has no current user.
   * The news cache is cleared afterwards.
   */
  public static boolean saveNextSeasonCandidates(Vector<Integer> candidates, TradeResult result) {
    if (!online)
      return false;
    if (AppSession.currentUser == null) {
      return false;
    }
    JSONArray action = new JSONArray();
    action.put(AppSession.currentUser.getAccountType());
    JSONArray candidateArray = new JSONArray();
    for (Integer candidateId : candidates)
      candidateArray.put(candidateId);
    action.put(candidateArray);
    result.message = callServer("setNextSeasonCandidates", action, true, "ajson3.php", true);
    AppSession.pendingMessages = null;
    return requestOk;
  }

  /**
   * Loads the transfer market at most once. While AppSession.players is non-null it returns null
   * without a request, which is why trade actions null that list to force a reload. Locking on the
   * class stops two threads from loading the market at the same time. Returns the raw reply after
   * parseMarket has applied it. On any exception, including a missing current user, it clears
   * online, reindexes the lists and returns null.
   */
  public static String fetchMarket() {
    synchronized (ComdroidApi.class) {
      if (AppSession.players != null)
        return null;
      String response = null;
      try {
        JSONObject r = new JSONObject();
        try {
          r.put("uid", userId);
          r.put("cid", AppSession.currentUser.getAccountType());
        } catch (JSONException e) {
          Logging.Write("comparser", "exception");
        }
        response = postRequest(r.toString(), "amarket3.php");
        parseMarket(response);
      } catch (Exception e) {
        Logging.Write("comparser", "GetMarket: " + e.getMessage());
        online = false;
        AppSession.reindexLists();
        return null;
      }
      return response;
    }
  }

  public static boolean savePrediction(int predictionId, int homeScore, int guestScore, TradeResult result) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject action = new JSONObject();
    putJson(action, "userid", AppSession.currentUser.getAccountType());
    putJson(action, "predictionhome", homeScore);
    putJson(action, "predictionguest", guestScore);
    putJson(action, "predictionid", predictionId);
    result.message = callAction("setPrediction", action);
    return requestOk;
  }

  /**
   * Applies a market reply. transferPlayers together with marketTrends becomes AppSession.players,
   * marked as new, and currentOffers are merged in. historicOffers and historicOffers2 are split
   * into currentRoundPlayers when a player's teamMatchday equals the current account id, and into
   * otherRoundPlayers otherwise. Both round lists are rebuilt from empty on every call. A failed
   * transferPlayers parse is only logged, so the later sections still run. The budget is read from
   * the same reply.
   */
  private static void parseMarket(String response) {
    PlayerJsonParser parser = new PlayerJsonParser();
    parser.parseResponse("transferPlayers", response, true);
    if (parser.hasFailed())
      Logging.Write("comparser", "fail: getTransferPlayers");
    parser.parseTrends("marketTrends", response, false);
    AppSession.markPlayersNew(AppSession.players = parser.getPlayers());
    Logging.Write("comparser", "got players on market");
    // Fresh lists are created before the split below, so entries from an earlier market load never
    // mix with this one.
    AppSession.otherRoundPlayers = new ArrayList<Player>();
    AppSession.currentRoundPlayers = new ArrayList<Player>();

    PlayerJsonParser offersParser = new PlayerJsonParser();
    offersParser.parseResponse("currentOffers", response, false);
    AppSession.mergeServerPlayers(offersParser.getPlayers());
    Logging.Write("comparser", "got offers from user");
    AppSession.refreshLists();
    PlayerJsonParser historicParser = new PlayerJsonParser();
    historicParser.parseResponse("historicOffers", response, false);
    // Without a current user nothing can match teamMatchday, so every historic entry goes to
    // otherRoundPlayers.
    if (AppSession.currentUser != null) {
      for (Player f : (ArrayList<Player>) historicParser.getPlayers()) {
        if (f.teamMatchday == AppSession.currentUser.getAccountType())
          AppSession.currentRoundPlayers.add(f);
        else
          AppSession.otherRoundPlayers.add(f);
      }
    } else
      AppSession.otherRoundPlayers.addAll(historicParser.getPlayers());

    historicParser = new PlayerJsonParser();
    historicParser.parseResponse("historicOffers2", response, false);
    if (AppSession.currentUser != null) {
      for (Player f : (ArrayList<Player>) historicParser.getPlayers()) {
        if (f.teamMatchday == AppSession.currentUser.getAccountType())
          AppSession.currentRoundPlayers.add(f);
        else
          AppSession.otherRoundPlayers.add(f);
      }
    } else
      AppSession.otherRoundPlayers.addAll(historicParser.getPlayers());

    AppSession.currentUser.applyBudgetJson(response);
    Logging.Write("comparser", "Offers to user: " + AppSession.otherRoundPlayers.size());
    // Reindexing comes last, after players, offers and both round lists have all been replaced.
    AppSession.reindexLists();
  }

  /**
   * Shortcut for callServer on ajson3.php with both lenient flags off, so only a JSON reply with
   * status ok counts as success.
   */
  private static String callAction(String methodType, Object actionData) {
    return callServer(methodType, actionData, false, "ajson3.php", false);
  }

  /**
   * Asks for grades of the first highlighted match only: the loop stops after adding one id, so
   * later matches are never sent. If no match is highlighted the list goes out empty.
   * MatchGradesParser writes the grades into day, and a missing reply or any exception clears
   * online.
   */
  public static void fetchMatchGrades(Matchday day) {
    if (!online)
      return;
    try {
      JSONArray matchList = new JSONArray();
      for (MatchItem match : (ArrayList<MatchItem>) day.matches) {
        if (!match.highlighted)
          continue;
        matchList.put(match.matchId);
        break;
      }
      JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("matches", matchList);
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }
      String response = postRequest(r.toString(), "amatchgrades2.php");
      if (response == null) {
        Logging.Write("comparser", "no response from server");
        online = false;
        return;
      }
      JSONObject jsonObject = new JSONObject(response);
      MatchGradesParser parser = new MatchGradesParser();
      parser.parseMatchGrades(jsonObject, day);
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
  }

  /**
   * Central action call. It sets requestOk and returns a message: empty on success, the server's
   * error or faultString text, or a generic re-login text. A missing reply counts as success when
   * either lenient flag is set. "true" and empty replies count only when acceptBool is set, while
   * a literal "null" reply counts regardless. searchResults accepts any reply. Otherwise the reply
   * must be JSON with status ok. Any other status, or a reply with neither error nor faultString,
   * falls through to the generic text, and exceptions clear online.
   */
  private static String callServer(String methodType, Object actionData, boolean searchResults, String url, boolean acceptBool) {
    if (!online || AppSession.currentUser == null) {
      requestOk = false;
      return "internal error. please try to log back in.";
    }
    // Clearing requestOk before the request means an exception or an unexpected reply leaves it
    // false.
    requestOk = false;
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("uid", userId);
      jsonObject.put("cid", AppSession.currentUser.getAccountType());
      jsonObject.put("action", actionData);
      jsonObject.put("method", methodType);
      String response = postRequest(jsonObject.toString(), url);
      if (response == null && (acceptBool || searchResults)) {
        requestOk = true;
        return "";
      }
      if (response == null) {
        requestOk = false;
        return "internal error. please try to log back in.";
      }
      if (acceptBool && response.equalsIgnoreCase("true")) {
        requestOk = true;
        return "";
      }
      // && binds tighter than ||, so this reads (acceptBool and empty) or "null". For example,
      // acceptBool false with the reply "null" still returns success.
      if (acceptBool && response.isEmpty() || response.equalsIgnoreCase("null")) {
        requestOk = true;
        return "";
      }
      if (searchResults) {
        requestOk = true;
        return "";
      }
      // Reached only with a non-empty reply; text that is not JSON throws here and ends in the
      // catch block.
      JSONObject json1 = new JSONObject(response);
      if (!json1.has("status")) {
        if (json1.has("error")) {
          String error = json1.getString("error");
          requestOk = false;
          return error;
        }
        if (json1.has("faultString")) {
          String error = json1.getString("faultString");
          requestOk = false;
          return error;
        }
      } else if (json1.getString("status").equalsIgnoreCase("ok")) {
        requestOk = true;
        return "";
      }
    } catch (Exception e) {
      Logging.Write("comparser", "exception: " + e.getMessage());
      online = false;
    }
    requestOk = false;
    return "internal error. please try to log back in.";
  }

  /**
   * Makes no online check. The MatchReport is built from the raw reply even when postRequest
   * returned null, and the reply is logged either way.
   */
  public static MatchReport fetchMatchReport(int matchId, int matchdayId) {
    if (AppSession.currentUser == null)
      return null;
    JSONObject r = new JSONObject();
    putJson(r, "matchid", matchId);
    putJson(r, "uid", userId);
    putJson(r, "cid", AppSession.currentUser.getAccountType());
    String response = postRequest(r.toString(), "amatchreport.php");
    final MatchReport report = new MatchReport(matchId, matchdayId, response);
    Logging.Write("comparser", response);
    return report;
  }

  /**
   * Prepares the process-wide state: it creates the domain settings once, sets up the cache
   * directory and loads the stored id and accounts. registerUser calls this when no id has been
   * loaded yet.
   */
  public static void initSession(Context context) {
    if (session == null)
      session = new DomainSettings();
    AppSession.initCacheDirectory(context);
    loadUserData(context);
    AppSession.detectLanguage();
    if (userId != null)
      Logging.Write("comparser", "we are being restarted.");
    lastMessage = "";
  }

  public static void fetchNewsDefault() {
    fetchNews(0, 40);
  }

  /**
   * readLine strips line breaks, so a multi-line reply comes back joined without separators; JSON
   * parsing does not depend on them. A read error is logged and whatever was read so far is
   * returned.
   */
  private static String readStream(InputStreamReader is) {
    if (is == null) {
      Logging.Write("comparser", "stream is null for StreamString");
      return "";
    }
    StringBuilder sb = new StringBuilder();
    BufferedReader reader = new BufferedReader(is);
    String line;
    try {
      while ((line = reader.readLine()) != null)
        sb.append(line);

      reader.close();
    } catch (IOException ex) {
      Logging.Write("comparser", "error parsing stream");
    }
    return sb.toString();
  }

  /**
   * Skips the request while pendingMessages already holds news; actions that change news set it to
   * null to force a reload. start and end go out as start and limit, so fetchNewsDefault asks for
   * 40 items from position 0. Failing to build the request clears online.
   */
  public static void fetchNews(int start, int end) {
    if (!online || AppSession.pendingMessages != null || AppSession.currentUser == null)
      return;
    JSONObject r = buildBaseRequest();
    if (r == null) {
      online = false;
      return;
    }

    putJson(r, "start", start);
    putJson(r, "limit", end);

    parseNews(postRequest(r.toString(), "anews3.php"));
  }

  /**
   * The action is a positional array: account id, getExtras().id, player id, true, then the flag.
   * On a non-OK status the whole server object is placed under output's result key for the caller
   * to show. A missing or unparseable reply just returns false. currentUser must be set, since it
   * is read before buildActionRequest checks it.
   */
  public static boolean addDesiredPlayer(Player player, boolean setRandomFlag, JSONObject output) {
    JSONArray action = new JSONArray();
    action.put(AppSession.currentUser.getAccountType());
    action.put(AppSession.currentUser.getExtras().id);
    action.put(player.playerId);
    action.put(true);
    action.put(setRandomFlag);
    JSONObject json = buildActionRequest("addDesiredPlayerToMarket", action);
    if (json == null)
      return false;
    String response = postRequest(json.toString(), "ajson3.php");
    if (response == null)
      return false;
    try {
      JSONObject json1 = new JSONObject(response);
      if (!json1.has("status") || !json1.getString("status").equalsIgnoreCase("OK")) {
        output.put("result", json1);
        return false;
      }
      return true;
    } catch (JSONException e) {
      return false;
    }
  }

  /**
   * A parser error clears online and sets a fixed lastMessage. On success the items go to
   * pendingMessages, which also stops fetchNews from reloading, and the budget is read from the
   * same reply.
   */
  private static void parseNews(String response) {
    NewsParser parser = new NewsParser();
    parser.parse(response);
    if (parser.hasError()) {
      online = false;
      lastMessage = "unknown error while fetching news";
      return;
    }
    AppSession.pendingMessages = parser.getItems();
    final AccountInfo info = AppSession.currentUser;
    if (info != null)
      info.applyBudgetJson(response);
  }

  /**
   * The watchlist cache is cleared before anything else, even if the request fails, so the next
   * fetchWatchlist reloads it. Ids are sent with met set to put or del. A missing reply fills
   * result with a message and success false. A non-ok status copies the error into result only
   * when one is present. Returns true only for status ok.
   */
  public static boolean updateWatchlist(boolean add, ArrayList items, TradeResult result) {
    if (!online)
      return false;
    AppSession.watchlistItems = null;

    JSONObject r = new JSONObject();
    try {
      r.put("uid", userId);
      r.put("cid", AppSession.currentUser.getAccountType());
      if (add)
        r.put("met", "put");
      else
        r.put("met", "del");
      ArrayList<Integer> pids = new ArrayList<Integer>();
      for (Player p : (ArrayList<Player>) items)
        pids.add(p.playerId);
      r.put("ids", new JSONArray(pids));

      final String response = postRequest(r.toString(), "awatchlist3.php");
      if (response == null) {
        result.message = "no response from server";
        result.success = false;
        return false;
      }
      final JSONObject obj = new JSONObject(response);
      if (!obj.has("status") || !obj.getString("status").equalsIgnoreCase("ok")) {
        if (obj.has("error")) {
          result.message = obj.getString("error");
          result.success = false;
        }
        Logging.Write("comparser", "addToWatchlist Error fail");
        return false;
      } else
        Logging.Write("comparser", "addToWatchlist ok", 2);
    } catch (Exception e) {
      Logging.Write("comparser", "exception: " + e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * currentUser must be set, since it is read before buildActionRequest checks it. A missing reply
   * is passed unchanged to NotificationSettings.parseJson.
   */
  public static NotificationSettings fetchNotifications() {
    JSONObject action = new JSONObject();
    putJson(action, "userid", AppSession.currentUser.getAccountType());
    JSONObject input = buildActionRequest("getMobileNotification", action);
    if (input == null)
      return null;
    return NotificationSettings.parseJson(postRequest(input.toString(), "ajson3.php"));
  }

  /**
   * nextInt(101) is uniform over 0..100, so the flag is true for extraCount + 1 of 101 values. For
   * example, extraCount 30 gives 31 of 101, about 31%. An extraCount of 0 returns early and leaves
   * the previous flag unchanged.
   */
  private static void updateRandomFlag() {
    if (AppSession.currentUser == null)
      return;
    if (AppSession.currentUser.extraCount == 0)
      return;
    int rand = random.nextInt(101);
    AppSession.currentUser.randomFlag = rand <= AppSession.currentUser.extraCount;
  }

  /**
   * Synchronized so two refreshes do not interleave. Current games load only while sessionData is
   * empty, the market reloads only when its cache is null, and the lineup with owned players
   * follows when ownedPlayers is null, then mergeUpdatedPlayers. Later steps that check online
   * return early once an earlier step has cleared it.
   */
  public static synchronized void refreshData() {
    if (!online)
      return;
    if (AppSession.sessionData.isEmpty()) {
      Matchday matchday = fetchCurrentGames();
      AppSession.sessionData.insertEntry(matchday, true);
    }
    fetchMarket();
    if (AppSession.ownedPlayers == null) {
      sendLineup(true);
      AppSession.mergeUpdatedPlayers();
    }
  }

  /**
   * Returns null without a current user or on a JSON error; callers take null as a reason to stop
   * without a request.
   */
  private static JSONObject buildBaseRequest() {
    if (AppSession.currentUser == null)
      return null;
    try {
      JSONObject r = new JSONObject();
      r.put("uid", userId);
      r.put("cid", AppSession.currentUser.getAccountType());
      return r;
    } catch (JSONException e) {
    }
    return null;
  }

  /**
   * Loads info, stats and detail for a player from aplayerinfo.php in one reply and feeds each
   * section whose status is ok to the same PlayerInfoParser, which fills the player. A player
   * whose first id is 0 is skipped. A parser error in info stops before stats and detail, while
   * errors in those two are only logged. Unlike most fetches, failures here never clear online.
   */
  public static void fetchPlayerInfo(Player player) {
    if (!online)
      return;
    PlayerInfoParser parser = new PlayerInfoParser(player, AppSession.isGermanHost());
    final int playerId = player.getFirstPlayerId();
    if (playerId == 0 || AppSession.currentUser == null)
      return;
    JSONObject r = new JSONObject();
    try {
      r.put("uid", userId);
      r.put("cid", AppSession.currentUser.getAccountType());
      r.put("playerid", playerId);
      r.put("teamid", AppSession.currentUser.getExtras().id);
      if (AppSession.isWinterHost())
        r.put("winter", true);

    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
    }
    String response = postRequest(r.toString(), "aplayerinfo.php");
    if (response == null) {
      Logging.Write("comparser", "fail: GetPlayerInfo");
      return;
    }
    try {
      JSONObject rootObj = new JSONObject(response);
      if (rootObj.has("info") &&
              rootObj.getJSONObject("info").has("status")) {
        JSONObject infoObj = rootObj.getJSONObject("info");
        if (infoObj.getString("status").equalsIgnoreCase("ok") &&
                infoObj.has("playerinfo")) {
          parser.parseJSON(infoObj.getJSONObject("playerinfo"));
          if (parser.hasError()) {
            Logging.Write("comparser", "fail: GetPlayerInfo");
            return;
          }
        }
      }
      if (rootObj.has("stats")) {
        JSONObject statsObj = rootObj.getJSONObject("stats");
        if (statsObj.has("status") && statsObj.getString("status").equalsIgnoreCase("ok")) {
          // The status key is removed before parsing, so only data fields reach the parser.
          statsObj.remove("status");
          parser.parseJSON(statsObj);
          if (parser.hasError()) {
            Logging.Write("comparser", "fail: getPlayerStats");
          }
        }
      }
      if (rootObj.has("detail")) {
        JSONObject detailObj = rootObj.getJSONObject("detail");
        if (detailObj.has("status") && detailObj.getString("status").equalsIgnoreCase("ok")) {
          detailObj.remove("status");
          parser.parseJSON(detailObj);
          if (parser.hasError()) {
            Logging.Write("comparser", "fail: getDetailedPlayerInfo");
          }
        }
      }

    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
    }

  }

  /**
   * Returns null without a current user; otherwise it wraps the action in the standard envelope
   * with the account id as cid.
   */
  private static JSONObject buildActionRequest(String methodType, Object actionData) {
    if (AppSession.currentUser == null)
      return null;
    return buildRequest(methodType, actionData, AppSession.currentUser.getAccountType());
  }

  /**
   * Requests up to 365 quote entries for the player's first id; an id of 0 skips the request. A
   * missing reply, a parser error or malformed JSON clears online, while a non-OK status just
   * returns.
   */
  public static void fetchPlayerQuotes(Player player) {
    if (!online)
      return;
    final int playerId = player.getFirstPlayerId();
    if (playerId == 0)
      return;
    JSONObject action = new JSONObject();
    putJson(action, "tradableId", playerId);
    putJson(action, "limit", 365);
    JSONObject r = buildActionRequest("getTradableQuoteHistory", action);
    if (r == null)
      return;
    String response = postRequest(r.toString(), "ajson3.php");
    if (response == null)

    {
      Logging.Write("comparser", "fail: GetPlayerQuotes");
      online = false;
      return;
    }

    PlayerInfoParser parser = new PlayerInfoParser(player, AppSession.isGermanHost());
    try {
      JSONObject rootObj = new JSONObject(response);
      if (!rootObj.has("status") || !rootObj.getString("status").equalsIgnoreCase("OK")) {
        return;
      }
      if (rootObj.has("quoteHistory")) {
        JSONArray quoteJson = rootObj.getJSONArray("quoteHistory");
        parser.parseQuotes(quoteJson);
        if (parser.hasError()) {
          Logging.Write("comparser", "fail: GetPlayerQuotes");
          online = false;
        }
      }
    } catch (JSONException e) {
      Logging.Write("comparser", "fail: GetPlayerQuotes");
      online = false;
    }
  }

  /**
   * Builds the standard envelope of uid, cid, action and method. Registration and invitation
   * checks pass 0 as accountType because they run without a logged-in account.
   */
  private static JSONObject buildRequest(String mthd, Object actionData, int accountType) {
    try {
      JSONObject r = new JSONObject();
      r.put("uid", userId);
      r.put("cid", accountType);
      r.put("action", actionData);
      r.put("method", mthd);
      return r;
    } catch (JSONException e) {
    }
    return null;
  }

  /**
   * Runs at most once per session: sessionData.hasPrev, which parsePredictionGame sets for any
   * non-null reply, blocks later calls. It asks for as many upcoming days as DomainSettings gives
   * teams for the domain, or 34 when that count is 0 or less. When a game was found, the matchday
   * at getFrontCount is checked for an event id. A positive id loads that event's games, marks
   * them complete and adds them to sessionData.
   */
  public static boolean fetchPredictionGame() {
    if (AppSession.currentUser == null)
      return false;
    if (!online || AppSession.sessionData.hasPrev)
      return false;
    final JSONObject r = buildBaseRequest();
    if (r == null)
      return false;
    int matchCount = DomainSettings.getTeamCount(AppSession.currentUser.getDomain());
    if (matchCount <= 0)
      matchCount = 34;
    putJson(r, "nextdays", matchCount);
    final boolean gameFound = parsePredictionGame(postRequest(r.toString(), "apredictiongame2.php"));
    if (gameFound) {
      int index = AppSession.sessionData.getFrontCount();
      // The index is range-checked because getFrontCount may point past the merged list.
      if (index >= 0 && index < AppSession.sessionData.size()) {
        Matchday matchday = (Matchday) AppSession.sessionData.get(index);
        if (matchday != null) {
          int eventId = matchday.eventId;
          if (eventId > 0) {
            Matchday eventMatchday = fetchGamesByEventId(eventId);
            if (eventMatchday != null) {
              eventMatchday.complete = true;
              AppSession.sessionData.addEntry(eventMatchday);
            }
          }
        }
      }
    }
    return gameFound;
  }

  /**
   * Shared by accept, decline, change and delete of an existing offer. price is sent only when
   * non-zero, so accept, decline and delete send none, and neither does a changeOffer amount that
   * fails to parse. Both player caches are nulled so the next fetchMarket and refreshData reload
   * the market and the lineup.
   */
  private static boolean sendOfferAction(String action, long offerId, int newPrice, TradeResult loadResult) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject json = new JSONObject();
    putJson(json, "userid", AppSession.currentUser.getAccountType());
    putJson(json, "offerid", offerId);
    if (newPrice != 0)
      putJson(json, "price", newPrice);
    loadResult.message = callAction(action, json);
    AppSession.players = null;
    AppSession.ownedPlayers = null;
    return requestOk;
  }

  /**
   * A null reply returns false without touching hasPrev. Otherwise hasPrev is set before parsing,
   * so a failed parse is not retried. Each matchday is marked finished, the list is sorted,
   * consecutive duplicates are removed, neighbour links are rebuilt and the result is merged into
   * sessionData. Returns whether any matchday was parsed.
   */
  private static boolean parsePredictionGame(String response) {
    if (response == null)
      return false;

    AppSession.sessionData.hasPrev = true;
    MatchdayParser parser = new MatchdayParser();
    parser.parse(response);
    if (parser.isFailed())
      return false;
    ScheduleList newData = parser.getMatchdays();
    for (Object matchday : newData)
      ((Matchday) matchday).finished = true;
    Collections.sort(newData);
    newData.removeConsecutiveDuplicate();
    newData.relinkNeighbors();
    AppSession.sessionData.mergeFrom(newData);
    return !newData.isEmpty();
  }

  /**
   * Turns server text into a Spanned. Order matters: the escaped bold, break and quote markers are
   * replaced before the generic &lt; and &gt; rules, and &amp; is decoded late. So "&amp;lt;"
   * becomes "&lt;", which Html.fromHtml shows as a literal "<" instead of opening a tag. Newlines
   * become <br /> because Html.fromHtml collapses raw whitespace. &nbsp; and paragraph tags are
   * removed. Images load through HtmlImageGetter only when both a TextView and a context are
   * given.
   */
  public static Spanned formatHtml(Context context, TextView tv, String s) {
    if (s == null)
      return null;
    s = s.replace("&lt;b&gt;", "<b>");
    s = s.replace("&lt;/b&gt;", "</b>");
    s = s.replace("&lt;br /&gt;", "<br />");
    s = s.replace("&quot;", "\"");
    s = s.replace("&nbsp;", "");
    s = s.replace("&lt;! BBCode Quote Start &gt;", "<i>");
    s = s.replace("&lt;! BBCode Quote End &gt;", "</i><br />");
    s = s.replace("&lt;", "<");
    s = s.replace("&gt;", ">");
    s = s.replace("\n", "<br />");
    s = s.replace("&amp;", "&");
    s = s.replace("<p>", "");
    s = s.replace("</p>", "");
    if (tv != null && context != null)
      return Html.fromHtml(s, new HtmlImageGetter(tv, context), null);
    return Html.fromHtml(s, null, null);
  }

  /**
   * Needs no login: it posts the domain and returns the raw reply, or null when the request fails.
   */
  public static String getStatusMessage(String domain) {
    final JSONObject json = new JSONObject();
    putJson(json, "domain", domain);
    return postRequest(json.toString(), "astatusmessage.php");
  }

  /**
   * Same replacement chain as formatHtml, but returns the markup string instead of a Spanned. For
   * example, "x&lt;b&gt;y" becomes "x<b>y" at the first rule.
   */
  public static String unescapeHtml(String s) {
    if (s == null)
      return null;
    s = s.replace("&lt;b&gt;", "<b>");
    s = s.replace("&lt;/b&gt;", "</b>");
    s = s.replace("&lt;br /&gt;", "<br />");
    s = s.replace("&quot;", "\"");
    s = s.replace("&nbsp;", "");
    s = s.replace("&lt;! BBCode Quote Start &gt;", "<i>");
    s = s.replace("&lt;! BBCode Quote End &gt;", "</i><br />");
    s = s.replace("&lt;", "<");
    s = s.replace("&gt;", ">");
    s = s.replace("\n", "<br />");
    s = s.replace("&amp;", "&");
    s = s.replace("<p>", "");
    s = s.replace("</p>", "");
    return s;
  }

  /**
   * Loads the community member list once; later calls return while teamNames is non-null. A
   * missing reply leaves the cache empty, so the next call tries again.
   */
  public static void fetchTeamMembers() {
    if (!online || AppSession.teamNames != null)
      return;
    String response = requestTeamMembers();
    if (response == null)
      return;
    LeaderboardParser parser = new LeaderboardParser();
    parser.parseSection("", "community", response, false);
    AppSession.teamNames = parser.getPlayers();
  }

  /**
   * Swallows JSONException, so a value the JSON library rejects is silently left out of the
   * request.
   */
  private static void putJson(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
    }
  }

  /**
   * Returns the raw getTeamMembers reply for getExtras().id, or null when offline. Exceptions,
   * including a missing current user, clear online.
   */
  public static String requestTeamMembers() {
    if (!online)
      return null;
    String response = null;
    try {
      JSONObject actionParams = new JSONObject();
      actionParams.put("teamid", AppSession.currentUser.getExtras().id);
      JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("action", actionParams);
        r.put("method", "getTeamMembers");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }
      response = postRequest(r.toString(), "ajson3.php");
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
    return response;
  }

  /**
   * Like sendOfferAction but keyed by player id, and price is always sent, as 0 when the amount
   * did not parse. Both player caches are nulled afterwards.
   */
  private static boolean sendPlayerOffer(String action, int playerId, int newPrice, TradeResult loadResult) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject json = new JSONObject();
    putJson(json, "userid", AppSession.currentUser.getAccountType());
    putJson(json, "playerid", playerId);
    putJson(json, "price", newPrice);
    loadResult.message = callAction(action, json);
    AppSession.players = null;
    AppSession.ownedPlayers = null;
    return requestOk;
  }

  /**
   * The given id is sent under teamid. A parser error sets pointsList to null; otherwise the
   * parsed transfers replace it. cancelTransfer later marks items of this list.
   */
  public static void fetchTransferHistory(int playerId) {
    if (!online || playerId <= 0)
      return;
    String response = null;
    JSONObject r = new JSONObject();
    JSONObject actionParams = new JSONObject();
    try {
      r.put("uid", userId);
      r.put("cid", AppSession.currentUser.getAccountType());
      actionParams.put("teamid", playerId);
      r.put("action", actionParams);
      r.put("method", "getHistoryTransfers");
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
    }
    response = postRequest(r.toString(), "ajson3.php");
    TransferHistoryParser pointsParser = new TransferHistoryParser();
    pointsParser.parse(response, false);
    if (pointsParser.hasError()) {
      Logging.Write("comparser", "fail: GetTransferHistory");
      AppSession.pointsList = null;
    } else
      AppSession.pointsList = pointsParser.getTransfers();
  }

  /**
   * Any text Integer.parseInt rejects, such as "1.500", "" or null, becomes 0, which the offer
   * methods treat as no price.
   */
  private static int parseIntOrZero(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * On a failed package lookup the previous value is kept, initially "unknown", and is still
   * returned.
   */
  public static String loadAppVersion(Context context) {
    try {
      appVersion = context.getPackageManager().getPackageInfo(
              context.getPackageName(), 0).versionName;
    } catch (final PackageManager.NameNotFoundException e) {
      Logging.Write("comparser", "can not determine version");
    }
    return appVersion;
  }

  /**
   * Encodes to UTF-8 bytes and decodes them with the platform default charset, so the text is
   * unchanged when that default is UTF-8, as on Android.
   */
  public static String toUtf8(String string) {
    try {
      string = new String(string.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
    }
    return string;
  }

  /**
   * Loads the watchlist once; later calls return while watchlistItems is non-null. A non-ok status
   * or a missing players array returns with the cache still null, so the next call retries. A
   * missing reply, a parser failure or an exception clears online.
   */
  public static void fetchWatchlist() {
    if (!online)
      return;
    if (AppSession.watchlistItems != null)
      return;
    try {
      final JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("met", "get");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }

      String response = postRequest(r.toString(), "awatchlist3.php");
      if (response == null) {
        online = false;
        return;
      }
      Logging.Write("comparser", "GetWatchlist");
      final JSONObject json = new JSONObject(response);
      if (!json.has("status") || !json.getString("status").equalsIgnoreCase("ok") || !json.has("players"))
        return;
      PlayerJsonParser parser = new PlayerJsonParser();
      parser.parsePlayers(json.getJSONArray("players"), true);
      if (parser.hasFailed()) {
        online = false;
        Logging.Write("fail getWatchlist");
        return;
      }
      Logging.Write("comparser", "getWatchlist finish");
      AppSession.watchlistItems = parser.getPlayers();
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
  }

  /**
   * Uses the same positional array as addDesiredPlayer and adds a top-level balance flag. On a
   * non-OK status the server object goes under output's result key. A missing or unparseable reply
   * returns false.
   */
  public static boolean getNewComputerOffer(Player player, boolean setRandomFlag, JSONObject output) {
    JSONArray action = new JSONArray();
    action.put(AppSession.currentUser.getAccountType());
    action.put(AppSession.currentUser.getExtras().id);
    action.put(player.playerId);
    action.put(true);
    action.put(setRandomFlag);
    JSONObject json = buildActionRequest("getNewComputerOfferForPlayer", action);
    if (json == null)
      return false;
    try {
      json.put("balance", true);
    } catch (JSONException e) {
    }
    String response = postRequest(json.toString(), "ajson3.php");
    if (response == null)
      return false;
    try {
      JSONObject json1 = new JSONObject(response);
      if (!json1.has("status") || !json1.getString("status").equalsIgnoreCase("OK")) {
        output.put("result", json1);
        return false;
      }
      return true;
    } catch (JSONException e) {
      return false;
    }
  }

  /**
   * Logs in the current account and loads its starting data. Without a domain, username and
   * password it returns with requestOk false. After a successful parse it stores the server id
   * locally if missing, applies language and ads settings, and parses each bundled section of the
   * reply: news, leaderboards, market, community settings, current games, lineup and prediction
   * data.
   */
  public static void login(final Context context) {
    timedOut = false;
    lastMessage = "";
    requestOk = false;
    if (AppSession.currentUser == null)
      return;
    else if (AppSession.currentUser.getDomain() == null
            || AppSession.currentUser.getUsername() == null
            || AppSession.currentUser.getPassword() == null)
      return;
    // Images are cached in one directory per domain, and each login trims that cache with
    // trimImageCache(7).
    AppSession.imageCacheDir = new File(AppSession.cacheRoot + AppSession.currentUser.getDomain());
    if (!AppSession.imageCacheDir.exists())
      AppSession.imageCacheDir.mkdirs();
    AppSession.trimImageCache(7);
    // serverIndex is -1 only before the first login or after resetServer. The first attempt
    // therefore draws a random host with a 10 second timeout, and the retry from inside this
    // method always advances to the next host with 45 seconds.
    if (serverIndex == -1) {
      selectServer();
      timeoutSeconds = 10;
    } else {
      selectNextServer();
      timeoutSeconds = 45;
    }
    AppSession.viewMode = DomainSettings.getSpecialSiteType(AppSession.currentUser.getDomain());
    // viewMode 1 ends the login offline with a fixed message before any request is made.
    if (AppSession.viewMode == 1) {
      online = false;
      lastMessage = "ComunioGP no longer available.";
      return;
    }
    final JSONObject r = new JSONObject();
    try {
      r.put("uid", userId);
      r.put("dom", AppSession.currentUser.getDomain());
      r.put("met", "login");
      r.put("nic", AppSession.currentUser.getUsername());
      r.put("pas", AppSession.currentUser.getPassword());
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
    }
    loadAppVersion(context);
    try {
      LoginParser parser = new LoginParser();
      String response = postRequest(r.toString(), "alogin9.php");
      JSONObject parsedResponse = null;
      if (response != null) {
        try {
          parsedResponse = new JSONObject(response);
          parser.parse(AppSession.currentUser, parsedResponse);
          AppSession.detectLanguage();
        } catch (JSONException e) {
          // Unreadable JSON is recorded as account type 0, which the check below treats as a
          // failed login.
          AppSession.currentUser.setAccountType(0);
        }
      }
      // Failure means no account id, a timeout or no parsed reply. A "Login is currently limited"
      // message disables the retry. Otherwise one recursive retry runs on the next host, and only
      // when no retry is left is the parser's message put in lastMessage.
      if (AppSession.currentUser.getAccountType() == 0 || timedOut || parsedResponse == null) {
        online = false;
        Logging.Write("comparser", "login fails: " + parser.getErrorMessage());
        if (parser.getErrorMessage().startsWith("Login is currently limited"))
          retryLogin = false;
        // retry once with the next server
        if (retryLogin) {
          retryLogin = false;
          timedOut = false;
          login(context);
        } else
          lastMessage = parser.getErrorMessage();
        return;
      }
      // requestOk is set before the sections are parsed, so an exception in a later section leaves
      // it true while the catch block clears online.
      requestOk = true;

      // A user id of 0 means the local account record has no server id yet, so it is written to
      // AccountDatabase once.
      if (AppSession.currentUser.getUserId() == 0) {
        final AccountDatabase db = new AccountDatabase(context);
        db.setUserId(AppSession.currentUser.getId(), AppSession.currentUser.getAccountType());
        Logging.Write("comparser", "YAY " + AppSession.currentUser.getId() + " " + AppSession.currentUser.getAccountType());
        db.close();
      }

      // Language and ads settings are applied only when the login reply set infonlineLevel to
      // something other than -1.
      int lang = AppSession.currentUser.infonlineLevel;
      if (lang != -1) {
        AppSession.setLanguageIndex(lang);
        AppSession.setAdsEnabled(AppSession.currentUser.autoLogin);
      }
      AppSession.currentUser.adsEnabled = !AppSession.isOffline();
      updateRandomFlag();
      Startup.init(context);
      timeoutSeconds = 45;
      // online is set back to true before each section because the parsers clear it on failure and
      // several return early while it is false. This way one broken section does not stop the
      // following ones from loading.
      online = true;
      if (parsedResponse.has("news"))
        parseNews(parsedResponse.getString("news"));
      online = true;
      if (parsedResponse.has("leaderboards"))
        parseLeaderboards(parsedResponse.getString("leaderboards"));
      online = true;
      if (parsedResponse.has("market"))
        parseMarket(parsedResponse.getString("market"));
      online = true;
      if (parsedResponse.has("communitysettings"))
        parseCommunitySettings(parsedResponse.getString("communitysettings"));
      online = true;
      // Current games are marked complete. When parsing fails, insertEntry receives null.
      if (parsedResponse.has("currentgames")) {
        Matchday matchday = parseCurrentGames(parsedResponse.getString("currentgames"));
        if (matchday != null)
          matchday.complete = true;
        AppSession.sessionData.insertEntry(matchday, true);
      }
      online = true;
      // The lineup section is parsed with lineupOnly true, so the owned players are replaced as
      // well as the squad.
      if (parsedResponse.has("lineup"))
        parseLineup(parsedResponse.getString("lineup"), true);
      online = true;
      if (parsedResponse.has("predictiongame"))
        parsePredictionGame(parsedResponse.getString("predictiongame"));
      if (parsedResponse.has("predictiongamestandings"))
        parsePredictionStandings(parsedResponse.getString("predictiongamestandings"));
      online = true;
      Logging.Write("comparser", AppSession.currentUser.toString());
    } catch (Exception e) {
      // Exceptions from any section end the login offline, even after requestOk was set true
      // above.
      Logging.Write("comparser", "LOGIN: " + e.getMessage());
      online = false;
    }
  }

  /**
   * The account argument is only null-checked; the request uses currentUser: account id twice,
   * getExtras().id and an empty string. A status of boolean true or "ok" counts as success and
   * clears the news, leaderboard and market caches. Any other status returns its error text, or
   * the status itself when there is no error. result.success is set false before the request.
   */
  public static boolean deleteAccount(final AccountInfo account, TradeResult result) {
    if (account == null)
      return false;
    JSONArray action = new JSONArray();
    action.put(AppSession.currentUser.getAccountType());
    action.put(AppSession.currentUser.getAccountType());
    action.put(AppSession.currentUser.getExtras().id);
    action.put("");
    JSONObject json = buildActionRequest("deleteUser", action);
    if (json == null)
      return true;
    try {
      result.success = false;
      String response = postRequest(json.toString(), "ajson3.php");
      if (response == null) {
        result.message = "no response from server";
        return false;
      }
      JSONObject data = new JSONObject(response);
      if (!data.has("status")) {
        if (data.has("error")) {
          result.message = data.getString("error");
          return false;
        } else if (data.has("faultString")) {
          result.message = data.getString("faultString");
          return false;
        }
        return false;
      } else if (data.optBoolean("status", false) || data.getString("status").equalsIgnoreCase("ok")) {
        result.message = "";
        AppSession.pendingMessages = null;
        AppSession.transferList = null;
        AppSession.marketList = null;
      } else {
        result.message = data.optString("error", data.getString("status"));
        return false;
      }
    } catch (JSONException e) {
      return false;
    }

    return true;
  }

  /**
   * Resets the session. With resetId, the stored auto-login id is also cleared and lastSyncTime is
   * set to -1, and the client is left offline either way.
   */
  public static void logout(Activity activity, boolean resetId) {
    AppSession.resetSession(activity);
    if (resetId) {
      final AccountDatabase db = new AccountDatabase(activity);
      AppSession.lastSyncTime = -1;
      db.resetAutoLoginId();
      db.close();
    }
    online = false;
  }

  /**
   * The server message is discarded; only requestOk decides. On success the first TransferItem in
   * pointsList with this id is marked canceled, so the shown history updates without a reload.
   */
  public static boolean cancelTransfer(int transferId) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject json = new JSONObject();
    putJson(json, "userid", AppSession.currentUser.getAccountType());
    putJson(json, "transferid", transferId);
    callAction("cancelTransfer", json);
    if (requestOk && AppSession.pointsList != null) {
      for (int i = 0; i < AppSession.pointsList.size(); ++i) {
        final TransferItem info = (TransferItem) AppSession.pointsList.get(i);
        if (info.transferId == transferId) {
          info.canceled = true;
          break;
        }
      }
    }
    return requestOk;
  }

  /**
   * Three hint codes are known refusals: success is set false but requestOk is set true, so the
   * caller can tell that the request went through and show the hint. Those cases return false. The
   * player caches are nulled whatever the outcome.
   */
  public static boolean addTransferPlayer(int playerId, String price, TradeResult loadResult) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject json = new JSONObject();
    putJson(json, "userid", AppSession.currentUser.getAccountType());
    putJson(json, "playerid", playerId);
    putJson(json, "price", parseIntOrZero(price));
    loadResult.message = callAction("addTransferPlayer", json);
    AppSession.players = null;
    AppSession.ownedPlayers = null;
    if (loadResult.message.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
      loadResult.success = false;
      requestOk = true;
      return false;
    } else if (loadResult.message.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
      loadResult.success = false;
      requestOk = true;
      return false;
    } else if (loadResult.message.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
      loadResult.success = false;
      requestOk = true;
      return false;
    }
    return requestOk;
  }

  /**
   * Posts to acuparchive.php with acceptBool true, so "true", empty or "null" replies also count
   * as success.
   */
  public static boolean endCup(TradeResult loadResult) {
    if (AppSession.currentUser == null)
      return false;
    JSONArray action = new JSONArray();
    action.put(AppSession.currentUser.getAccountType());
    action.put(AppSession.currentUser.getExtras().id);
    loadResult.message = callServer("endAndSaveCup", action, false, "acuparchive.php", true);
    return requestOk;
  }

  public static boolean deleteTransferPlayer(int playerId, TradeResult loadResult) {
    if (AppSession.currentUser == null)
      return false;
    JSONObject json = new JSONObject();
    putJson(json, "userid", AppSession.currentUser.getAccountType());
    putJson(json, "playerid", playerId);
    loadResult.message = callAction("deleteTransferPlayer", json);
    AppSession.players = null;
    AppSession.ownedPlayers = null;
    return requestOk;
  }

  /**
   * Runs without an account (cid 0) and sends the domain inside the action. The parsed reply goes
   * under output's result key. The return value is requestOk as left by earlier calls, since this
   * method does not set it.
   */
  public static boolean checkInvitationCode(String domain, int communityId, String password, JSONObject output) {
    JSONObject action = new JSONObject();
    putJson(action, "communityid", communityId);
    putJson(action, "password", password);

    putJson(action, "domain", domain);
    JSONObject json = buildRequest("checkInvitationCode", action, 0);
    if (json == null)
      return false;
    final String response = postRequest(json.toString(), "aregister2.php");
    if (response != null)
      try {
        JSONObject data = new JSONObject(response);
        output.put("result", data);
        Logging.Write("comparser", response);
      } catch (JSONException e) {
      }
    return requestOk;
  }

  public static boolean acceptOffer(long offerId, TradeResult loadResult) {
    return sendOfferAction("acceptOffer", offerId, 0, loadResult);
  }

  /**
   * Treats any failure to ask, whether no request object or no reply, as still pending. Only the
   * reply "processed", bare or JSON-quoted and in any case, means done.
   */
  public static boolean transfersPending() {
    JSONObject json = buildActionRequest("getTransfersStatus", new JSONArray());
    final boolean notDone = true;
    if (json == null)
      return notDone;
    String response = postRequest(json.toString(), "ajson3.php");
    if (response == null)
      return notDone;
    return !response.equalsIgnoreCase("processed") && !response.equalsIgnoreCase("\"processed\"");
  }

  /**
   * Clears the watchlist cache. An amount that does not parse becomes 0, so no price is sent with
   * the change.
   */
  public static boolean changeOffer(long offerId, String offerAmount, TradeResult loadResult) {
    AppSession.watchlistItems = null;
    return sendOfferAction("changeOffer", offerId, parseIntOrZero(offerAmount), loadResult);
  }

  public static boolean deleteCup(TradeResult loadResult) {
    if (AppSession.currentUser == null)
      return false;
    JSONArray action = new JSONArray();
    action.put(AppSession.currentUser.getAccountType());
    action.put(AppSession.currentUser.getExtras().id);
    loadResult.message = callServer("deleteCup", action, false, "ajson3.php", true);
    return requestOk;
  }

  public static boolean declineOffer(long offerId, TradeResult loadResult) {
    return sendOfferAction("declineOffer", offerId, 0, loadResult);
  }

  /**
   * Sends one calculateOffers action and checks two levels: the reply's status, then the status of
   * the first element of its response array. An error there puts its message into loadResult. The
   * market and watchlist caches are nulled as soon as a reply parses. A reply with an empty
   * response array throws, which clears online.
   */
  public static boolean calculateOffers(JSONObject action, TradeResult loadResult) {
    if (!online || AppSession.currentUser == null)
      return false;
    try {
      JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("action", action);
        r.put("method", "calculateOffers");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }
      String response = postRequest(r.toString(), "ajson3.php");
      if (response == null) {
        loadResult.message = "no response from server";
        return false;
      }
      JSONObject body = new JSONObject(response);
      AppSession.players = null;
      AppSession.watchlistItems = null;
      if (!body.has("status") || !body.getString("status").equalsIgnoreCase("OK")) {
        loadResult.message = "unknown error processing exchange offer";
        return false;
      }
      JSONArray response2 = body.getJSONArray("response");
      JSONObject statusObj = response2.getJSONObject(0);
      if (statusObj.has("status") && statusObj.getString("status").equalsIgnoreCase("error")) {
        loadResult.message = statusObj.getString("message");
        return false;
      }
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
      return false;
    }
    return true;
  }

  public static boolean deleteOffer(long offerId, TradeResult loadResult) {
    AppSession.watchlistItems = null;
    return sendOfferAction("deleteOffer", offerId, 0, loadResult);
  }

  /**
   * Splits the players' transferInfo into three batches, each left null when empty. Direct sales
   * go under items, isBid ids form one joined playerid value, and offers go under offers. Names
   * are recorded by player id for error texts, and one player can land in several batches. The
   * batches are then sent in the order remove, calculate, add. Returns true only when
   * loadResult.message ends empty.
   */
  public static boolean submitOffers(ArrayList items, TradeResult loadResult) {
    if (items == null || !online || AppSession.currentUser == null)
      return false;
    final SparseArray playerNames = new SparseArray();
    JSONObject buySellList = new JSONObject();
    JSONObject offerList = new JSONObject();
    JSONObject saleList = new JSONObject();
    try {
      buySellList.put("userid", AppSession.currentUser.getAccountType());
      offerList.put("userid", AppSession.currentUser.getAccountType());
      saleList.put("userid", AppSession.currentUser.getAccountType());
      ArrayList idList = new ArrayList();
      JSONArray offerArray = new JSONArray();
      JSONArray saleArray = new JSONArray();
      for (int playerIndex = 0; playerIndex < items.size(); ++playerIndex) {
        final Player player = (Player) items.get(playerIndex);
        final OfferRequest request = player.transferInfo;
        if (request == null)
          continue;
        if (request.isDirectSale())
          saleArray.put(player.transferInfo.buildRequest(player));
        if (request.isBid())
          idList.add("" + player.playerId);
        if (request.isOfferType())
          offerArray.put(player.transferInfo.buildRequest(player));
        playerNames.put(player.playerId, player.displayName);
      }
      if (idList.size() > 0)
        buySellList.put("playerid", OfferRequest.join(",", idList));
      else
        buySellList = null;
      if (offerArray.length() > 0)
        offerList.put("offers", offerArray);
      else
        offerList = null;
      if (saleArray.length() > 0)
        saleList.put("items", saleArray);
      else
        saleList = null;
    } catch (JSONException e) {
      loadResult.message = "internal error while processing offers.";
      return false;
    }
    // Offers touch the market and watchlist. Sales and removals also touch the own squad, so
    // ownedPlayers is cleared too.
    if (offerList != null) {
      AppSession.players = null;
      AppSession.watchlistItems = null;
    }
    if (saleList != null || buySellList != null) {
      AppSession.ownedPlayers = null;
      AppSession.players = null;
      AppSession.watchlistItems = null;
    }
    // One TradeResult is reused for the three steps, and its message is appended to loadResult
    // only when a step returns false. A null batch returns true immediately, so unused steps add
    // nothing.
    final TradeResult tmpResult = new TradeResult();
    if (!deleteTransferPlayers(buySellList, playerNames, tmpResult))
      loadResult.message += tmpResult.message;
    if (!checkOffers(offerList, playerNames, tmpResult)) {
      if (!loadResult.message.isEmpty())
        loadResult.message += "\n";
      loadResult.message += tmpResult.message;
    }
    if (!addTransferPlayers(saleList, playerNames, tmpResult)) {
      if (!loadResult.message.isEmpty())
        loadResult.message += "\n";
      loadResult.message += tmpResult.message;
    }
    return loadResult.message.isEmpty();
  }

  /**
   * Any non-empty message from the action counts as failure and sets success false. The watchlist
   * cache is cleared only on success.
   */
  public static boolean newOffer(int playerId, String offerAmount, TradeResult loadResult) {
    sendPlayerOffer("newOffer", playerId, parseIntOrZero(offerAmount), loadResult);
    if (loadResult.message.length() > 0) {
      loadResult.success = false;
      return false;
    }
    AppSession.watchlistItems = null;
    return requestOk;
  }

  /**
   * On an OK status, notPlaced lists refused items. Each one with status error adds a line, "name:
   * message" when its tradable id parses and a name is known, otherwise just the message.
   * result.message is cleared when notPlaced exists and set only when an error line was written. A
   * non-OK status fails with the server error or a generic text.
   */
  private static boolean addTransferPlayers(JSONObject jsonObject, SparseArray playerNames, TradeResult result) {
    if (jsonObject == null)
      return true;
    JSONObject json = new JSONObject();
    try {
      json.put("uid", userId);
      json.put("cid", AppSession.currentUser.getAccountType());
      json.put("action", jsonObject);
      json.put("method", "addTransferPlayer");
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
      return false;
    }
    String response = postRequest(json.toString(), "ajson3.php");
    if (response == null) {
      result.message = "unknown error processing offers";
      return false;
    }
    boolean isOk = true;
    try {
      JSONObject data = new JSONObject(response);
      if (!data.has("status") || !data.getString("status").equalsIgnoreCase("OK")) {
        if (data.has("error"))
          result.message = data.getString("error");
        else
          result.message = "unknown error processing offers";
        return false;
      }
      JSONArray notPlaced = data.optJSONArray("notPlaced");
      if (notPlaced != null) {
        result.message = "";
        final StringBuilder message = new StringBuilder();
        int failCount = 0;
        for (int i = 0; i < notPlaced.length(); ++i) {
          final JSONObject errorItem = notPlaced.getJSONObject(i);
          if (errorItem.has("status") && errorItem.getString("status").equalsIgnoreCase("error")) {
            isOk = false;
            if (failCount > 0)
              message.append("\n");

            // A tradable id that is not a number becomes 0, which skips the name lookup below.
            String eid = errorItem.getString("tradableid");
            int playerId = 0;
            try {
              playerId = Integer.parseInt(eid);
            } catch (NumberFormatException nfe) {
              playerId = 0;
            }
            if (playerId > 0 && (playerNames.get(playerId)) != null) {
              message.append((String) playerNames.get(playerId));
              message.append(": ");
            }
            message.append(errorItem.getString("message"));
            ++failCount;
            // report at most seven failures
            if (failCount > 6) {
              isOk = false;
              message.append("...");
              break;
            }
          }
        }
        if (!isOk)
          result.message = message.toString();
      }

    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
      return true;
    }
    return isOk;
  }

  /**
   * Clears the watchlist cache. An unparseable amount is sent as price 0.
   */
  public static boolean directOffer(int playerId, String offerAmount, TradeResult loadResult) {
    AppSession.watchlistItems = null;
    return sendPlayerOffer("directOffer", playerId, parseIntOrZero(offerAmount), loadResult);
  }

  /**
   * Sends the offer batch as calculateOffers. Any non-OK status fails with the server error or a
   * generic text, and the three known hint codes additionally set success false. Unlike
   * calculateOffers, the per-item response array is not inspected.
   */
  private static boolean checkOffers(JSONObject jsonObject, SparseArray playerNames, TradeResult result) {
    if (jsonObject == null)
      return true;
    JSONObject json = new JSONObject();
    try {
      json.put("uid", userId);
      json.put("cid", AppSession.currentUser.getAccountType());
      json.put("action", jsonObject);
      json.put("method", "calculateOffers");
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
      return false;
    }
    final String response = postRequest(json.toString(), "ajson3.php");
    if (response == null) {
      result.message = "unknown error processing offers";
      return false;
    }
    boolean isOk = true;
    try {
      final JSONObject data = new JSONObject(response);
      if (!data.has("status") || !data.getString("status").equalsIgnoreCase("OK")) {
        if (data.has("error")) {
          result.message = data.getString("error");
          if (result.message.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
            result.success = false;
          }
          else if (result.message.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
            result.success = false;
          } else if (result.message.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
            result.success = false;
          }
        } else
          result.message = "unknown error processing offers";
        return false;
      }
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
      return false;
    }
    return isOk;
  }

  /**
   * Sends account id, getExtras().id, the player id and the player's matchday, with a balance flag
   * so the reply carries the budget. The budget is applied even when the payment failed. A status
   * of true or "ok" clears the news, leaderboard and market caches. A status that is neither
   * leaves isOk false with an empty message from the cleared result.
   */
  public static boolean payBuyoutClause(Player player, TradeResult result) {
    if (AppSession.currentUser == null)
      return false;
    JSONArray action = new JSONArray();
    action.put(AppSession.currentUser.getAccountType());
    action.put(AppSession.currentUser.getExtras().id);
    action.put(player.playerId);
    action.put(player.matchday);
    final JSONObject json = buildActionRequest("payBuyoutClause", action);
    if (json == null)
      return true;
    try {
      result.success = false;
      json.put("balance", true);
      String response = postRequest(json.toString(), "ajson3.php");
      if (response == null) {
        result.message = "no response from server";
        return false;
      }
      boolean isOk = false;
      JSONObject data = new JSONObject(response);
      if (!data.has("status")) {
        if (data.has("error")) {
          result.message = data.getString("error");
          isOk = false;
        } else if (data.has("faultString")) {
          result.message = data.getString("faultString");
          isOk = false;
        }
      } else if (data.optBoolean("status", false) || data.getString("status").equalsIgnoreCase("ok")) {
        isOk = true;
        result.message = "";
        AppSession.pendingMessages = null;
        AppSession.transferList = null;
        AppSession.marketList = null;
      }
      final AccountInfo currentUser = AppSession.currentUser;
      if (currentUser != null)
        currentUser.applyBudgetJson(response);
      return isOk;
    } catch (JSONException e) {
      return false;
    }
  }

  /**
   * Removes the batched player ids from the market with one deleteTransferPlayer call. Missing
   * replies, non-OK statuses and unreadable JSON all set a removal error text, preferring the
   * server's error when there is one.
   */
  private static boolean deleteTransferPlayers(JSONObject jsonObject, SparseArray playerNames, TradeResult result) {
    if (jsonObject == null)
      return true;
    JSONObject json = new JSONObject();
    try {
      json.put("uid", userId);
      json.put("cid", AppSession.currentUser.getAccountType());
      json.put("action", jsonObject);
      json.put("method", "deleteTransferPlayer");
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
      return false;
    }
    final String response = postRequest(json.toString(), "ajson3.php");
    if (response == null) {
      result.message = "error removing players from the market";
      return false;
    }
    try {
      final JSONObject data = new JSONObject(response);
      if (!data.has("status") || !data.getString("status").equalsIgnoreCase("OK")) {
        if (data.has("error")) {
          result.message = data.getString("error");
        } else
          result.message = "error removing players from the market";
        return false;
      }
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
      result.message = "error removing players from the market";
      return false;
    }
    return true;
  }

  /**
   * The news cache is cleared even when the client is offline or has no user. The action message
   * always goes to lastMessage and is copied to loadResult only on failure.
   */
  public static boolean vote(long offerId, int rating, TradeResult loadResult) {
    AppSession.pendingMessages = null;
    if (!online || AppSession.currentUser == null)
      return false;
    JSONArray json = new JSONArray();
    json.put(offerId);
    json.put(AppSession.currentUser.getAccountType());
    json.put(rating);
    lastMessage = callAction("vote", json);
    if (!requestOk)
      loadResult.message = lastMessage;
    return requestOk;
  }

  /**
   * Logs in every stored account without extra data (noextra) to refresh each account id.
   * Ampersands in name and password are escaped as &amp; here, unlike in login. Each account type
   * is reset to 0 first, so an account whose login fails keeps 0. A missing reply or a timeout
   * stops the loop and returns the list with the remaining accounts untouched. Returns null when
   * the database gives no list.
   */
  public static List loginAll(final Context context) {
    AccountDatabase db = new AccountDatabase(context);
    List List = db.getAllAccounts();
    db.close();
    if (List == null)
      return null;

    for (Object aList : List) {
      final AccountInfo current = (AccountInfo) aList;
      timedOut = false;
      lastMessage = "";
      final JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("dom", current.getDomain());
        r.put("met", "login");
        r.put("noextra", "yes");
        r.put("nic", current.getUsername().replace("&", "&amp;"));
        r.put("pas", current.getPassword().replace("&", "&amp;"));
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }
      try {
        appVersion = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0).versionName;
      } catch (final PackageManager.NameNotFoundException e) {
        Logging.Write("comparser", "can not determine version");
      }
      try {
        final LoginParser parser = new LoginParser();
        current.setAccountType(0);
        final String body = ComdroidApi.postRequest(r.toString(), "alogin9.php");
        if (body == null)
          return List;
        final JSONObject parsedResponse = new JSONObject(body);
        parser.parse(current, parsedResponse);
        if (timedOut)
          return List;
        Logging.Write("comparser", "login id: " + current.getAccountType());
      } catch (Exception e) {
        Logging.Write("comparser", "exception");
      }
    }

    return List;
  }

  /**
   * Title, message and poll texts pass through toUtf8. The poll gets endTime only when its end
   * date is non-empty. A JSONException while building the poll is swallowed, so a partly filled
   * poll object is still sent. Clears the news cache and returns requestOk.
   */
  public static boolean setNews(String subject, String message, Object poll) {
    if (!online || AppSession.currentUser == null
            || AppSession.currentUser.getAccountType() == 0)
      return false;
    final JSONObject r = new JSONObject();
    putJson(r, "userid", AppSession.currentUser.getAccountType());
    putJson(r, "title", toUtf8(subject));
    putJson(r, "message", toUtf8(message));
    if (poll != null) {
      PollWidget widget = (PollWidget) poll;
      final JSONObject pollObj = new JSONObject();
      try {
        pollObj.put("description", toUtf8(widget.getTitle()));
        pollObj.put("locked", false);
        if (widget.getEndDate().length() > 0)
          pollObj.put("endTime", widget.getEndDate());
        final JSONArray arr = new JSONArray();
        for (int i = 0; i < widget.getOptionCount(); ++i) {
          final JSONObject obj = new JSONObject();
          obj.put("description", toUtf8(widget.getOption(i).label));
          arr.put(obj);
        }
        pollObj.put("options", arr);
      } catch (JSONException e) {
      }
      putJson(r, "poll", pollObj);
    }

    lastMessage = callAction("setNews", r);
    AppSession.pendingMessages = null;

    return requestOk;
  }

  /**
   * Without a user or extras the client is marked offline. Settings load only while settingsLoaded
   * is false, which parseCommunitySettings sets afterwards, so saveCommunitySettings clears it to
   * force a reload.
   */
  public static void refreshCommunitySettings() {
    if (AppSession.currentUser == null || AppSession.currentUser.getExtras() == null) {
      online = false;
      return;
    }
    if (AppSession.currentUser.getExtras().settingsLoaded)
      return;

    if (!online)
      return;

    final JSONObject json = new JSONObject();
    putJson(json, "userid", AppSession.currentUser.getAccountType());
    putJson(json, "communityid", AppSession.currentUser.getExtras().id);
    putJson(json, "requestingTeamId", AppSession.currentUser.getExtras().id);
    final JSONObject json2 = buildActionRequest("getCommunitySettings", json);
    if (json2 == null) {
      online = false;
      return;
    }
    String response = ComdroidApi.postRequest(json2.toString(), "ajson3.php");
    ComdroidApi.parseCommunitySettings(response);
  }

  /**
   * Appends the account id to the caller's array, so the passed array is changed. Status OK
   * returns true. Otherwise lastMessage gets the server error, or an empty string when there is
   * none. The news cache is cleared once a reply parses, and exceptions clear online.
   */
  public static boolean createComment(JSONArray param) {
    if (!online || AppSession.currentUser == null
            || AppSession.currentUser.getAccountType() == 0)
      return false;

    try {
      param.put(AppSession.currentUser.getAccountType());
      JSONObject r = new JSONObject();

      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("action", param);
        r.put("method", "createComment");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }
      String response = postRequest(r.toString(), "ajson3.php");
      if (response == null) {
        lastMessage = "no response from server";
        return false;
      }
      JSONObject data = new JSONObject(response);
      AppSession.pendingMessages = null;
      if (data.has("status")
              && data.getString("status").equalsIgnoreCase("OK")) {
        return true;
      } else if (data.has("error")) {
        lastMessage = data.getString("error");
      } else
        lastMessage = "";
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
    return false;
  }

  /**
   * settingsLoaded is set whenever a user exists, whatever parseRaw made of the reply, so no
   * reload happens until something clears it.
   */
  private static void parseCommunitySettings(String response) {
    final LoginParser parser = new LoginParser();
    parser.parseRaw(AppSession.currentUser, response);
    if (AppSession.currentUser != null)
      AppSession.currentUser.getExtras().settingsLoaded = true;
  }

  /**
   * recipientId is sent through toString, so any object whose string form is the recipient id
   * works. Returns requestOk and clears the news cache.
   */
  public static boolean setPrivateNews(String subject, String message, Object recipientId) {
    if (!online)
      return false;
    if (AppSession.currentUser == null || AppSession.currentUser.getAccountType() == 0)
      return false;
    JSONObject r = new JSONObject();
    putJson(r, "userid_from", AppSession.currentUser.getAccountType());
    putJson(r, "userid_to", recipientId.toString());
    putJson(r, "title", toUtf8(subject));
    putJson(r, "message", toUtf8(message));
    lastMessage = callAction("setPrivateNews", r);
    AppSession.pendingMessages = null;
    return requestOk;
  }

  /**
   * Returns at once while pendingRequests is above 0 from an earlier load. Otherwise it draws a
   * random host and makes up to four attempts. After each non-200 result it rotates to the next
   * host and raises the timeout by 30, giving 10, 40, 70 and 100. A 200 reply sets pendingRequests
   * from time and debugMode from activeEvent. Malformed JSON returns false without further
   * retries.
   */
  public static synchronized boolean loadServerConfig() {
    if (AppSession.pendingRequests > 0)
      return true;
    selectServer();
    HttpFetcher fetcher = new HttpFetcher(serverUrl + "/xconfig.php");
    int timeout = 10;
    for (int retry = 0; retry < 4; ++retry) {
      fetcher.setTimeout(timeout);
      int result = fetcher.fetch();
      if (result == 200) {
        final String config = fetcher.getResponse();
        try {
          JSONObject json = new JSONObject(config);
          if (json.has("time"))
            AppSession.pendingRequests = json.getInt("time");
          if (json.has("activeEvent"))
            AppSession.debugMode = json.getBoolean("activeEvent");
        } catch (JSONException e) {
          return false;
        }
        return true;
      }
      selectNextServer();
      timeout += 30;
      fetcher = new HttpFetcher(serverUrl + "/xconfig.php");
    }
    return false;
  }

  private static String postRequest(String input, String url) {

    String countrycode = "";
    if (AppSession.isGermanHost())
      countrycode = "de_";
    else if (AppSession.isSpanishHost())
      countrycode = "es_";
    else if (AppSession.isTurkeyHost())
      countrycode = "";
    Logging.Write("comparser", "request: " + countrycode + url);
    return httpPost(input, (serverUrl + countrycode + url).replaceFirst("http://", "https://"));
  }

  /**
   * The cid parameter is sent as cid in place of the account id, and the action is [cid, uid].
   * CupInfo parses the reply even when it is null. A JSON error returns null.
   */
  public static CupInfo fetchCup(int cid, int uid) {
    if (!online)
      return null;
    Logging.Write("comparser", "GetCup");
    JSONObject r;
    String response;
    try {
      JSONArray data = new JSONArray();
      data.put(cid);
      data.put(uid);
      r = new JSONObject();
      r.put("uid", userId);
      r.put("cid", cid);
      r.put("action", data);
      r.put("method", "readCup");
      response = ComdroidApi.postRequest(r.toString(), "ajson3.php");
      CupInfo result = new CupInfo();
      result.parseCup(response, true);
      return result;
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
    }
    return null;
  }

  /**
   * Sends input gzip-compressed as a POST body with Content-Type text/xml and returns the UTF-8
   * body on HTTP 200, otherwise null. The connect timeout comes from timeoutSeconds and the read
   * timeout is 30 seconds. The TLS context is initialised with the default key and trust managers.
   * An IOException, timeouts included, sets timedOut and clears online. Other failures return null
   * with timedOut false.
   */
  private static String httpPost(String input, String url) {
    int responseCode;
    try {
      final URL urllink = new URL(url);
      final HttpsURLConnection connection = (HttpsURLConnection) urllink.openConnection();
      connection.setRequestProperty("User-Agent", "comdroid (Android) Version " + appVersion);
      connection.setConnectTimeout(timeoutSeconds*1000);
      connection.setReadTimeout(30000);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "text/xml");
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, null, new SecureRandom());
      connection.setSSLSocketFactory(context.getSocketFactory());
      OutputStream out = new BufferedOutputStream(new GZIPOutputStream(connection
              .getOutputStream()), 8192);
      out.write(input.getBytes());
      // Closing the buffered stream flushes it and writes the gzip trailer; without it the server
      // would receive an incomplete gzip body.
      out.close();
      connection.getOutputStream().close();
      responseCode = connection.getResponseCode();// blocks until response
      // received

      if (responseCode != HttpsURLConnection.HTTP_OK) {
        Logging.Write("comparser", "Response code: " + responseCode);
        return null;
      }
      final InputStreamReader inputstr = new InputStreamReader(connection.getInputStream(), "UTF-8");
      String response = ComdroidApi.readStream(inputstr);
      connection.getInputStream().close();
      return response;
    } catch (MalformedURLException e) {
      Logging.Write("comparser", "exception");
    } catch (IOException e) {
      timedOut = true;
      online = false;
      Logging.Write("comparser", "TIMEOUT");
      return null;
    } catch (NoSuchAlgorithmException e) {
      Logging.Write("comparser", "exception");
    } catch (KeyManagementException e) {
      Logging.Write("comparser", "exception");
    }
    timedOut = false;
    return null;
  }

  /**
   * Same request shape as fetchCup, with readCupArchives; the reply goes to parseCupArchives.
   */
  public static CupInfo fetchCupArchives(int cid, int uid) {
    if (!online)
      return null;
    Logging.Write("comparser", "GetCupArchives");
    JSONObject r;
    String response;
    try {
      JSONArray data = new JSONArray();
      data.put(cid);
      data.put(uid);
      r = new JSONObject();

      r.put("uid", userId);
      r.put("cid", cid);
      r.put("action", data);
      r.put("method", "readCupArchives");
      response = ComdroidApi.postRequest(r.toString(), "ajson3.php");
      CupInfo result = new CupInfo();
      result.parseCupArchives(response, true);
      return result;
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
    }
    return null;
  }

  /**
   * Loads or creates the stored id used as uid, makes sure the current account has a database
   * record, and refreshes the account list and the notify setting. The database is closed before
   * returning.
   */
  public static void loadUserData(Context context) {
    AccountDatabase db = new AccountDatabase(context);
    userId = db.getOrCreateUserId();

    if (AppSession.currentUser != null)
      db.getOrCreateAccount(AppSession.currentUser);

    AppSession.activeList = db.getAllAccounts();

    AppSession.lastSyncTime = db.getNotifySetting();
    db.close();
  }

  /**
   * Requests the current games for getExtras().id with links. Returns null when the status is not
   * OK, and clears online on exceptions, including a missing current user.
   */
  public static Matchday fetchCurrentGames() {
    if (!online)
      return null;
    Matchday results = null;
    try {
      JSONObject actionParams = new JSONObject();
      actionParams.put("teamid", AppSession.currentUser.getExtras().id);
      actionParams.put("withlinks", 1);
      JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("action", actionParams);
        r.put("method", "getCurrentGames");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }

      String response = postRequest(r.toString(), "ajson3.php");
      results = parseCurrentGames(response);
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
    return results;
  }

  /**
   * Resets the session and runs initSession if no id has been loaded yet, so the request carries
   * one. It draws a fresh host and installs an empty AccountInfo as current user. The registration
   * is sent with account id 0 and the account name as domain. The returned name and password are
   * written into the request. Returns "ok", the server's error text, or a fixed message.
   */
  public static String registerUser(Activity activity, CommunityRegistration request) {
    AppSession.resetSession(activity);
    if (userId == null)
      initSession(activity);
    selectServer();
    JSONObject action = request.toJson();
    if (action == null)
      return "unknown error";
    AppSession.currentUser = new AccountInfo();
    JSONObject json = buildRequest("registrationDelegator", action, 0);
    if (json == null)
      return "unknown error";

    putJson(json, "domain", request.getAccountName());
    new LoginParser();
    final String response = postRequest(json.toString(), "aregister2.php");
    if (response == null)
      return "no response from server";
    try {
      JSONObject data = new JSONObject(response);
      if (data.has("error"))
        return data.getString("error");
      if (data.has("name"))
        request.setUsername(data.getString("name"));
      if (data.has("password"))
        request.setPassword(data.getString("password"));
    } catch (JSONException e) {
      return "unknown error";
    }

    return "ok";
  }

  /**
   * Returns the parsed matchday only for a status OK reply, clearing lastMessage. Any other status
   * returns null without touching online, while malformed JSON clears online.
   */
  private static Matchday parseCurrentGames(String response) {
    try {
      JSONObject j = new JSONObject(response);
      if (j.has("status") && j.getString("status").equalsIgnoreCase("OK")) {
        CurrentGamesParser parser = new CurrentGamesParser();
        parser.parse(j, false);
        lastMessage = "";
        return parser.getCurrentGames();
      }
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
    return null;
  }

  /**
   * Makes the next login draw a random host again and allows one automatic retry.
   */
  public static void resetServer() {
    serverIndex = -1;
    retryLogin = true;
  }

  /**
   * Runs at most once: it skips when hasNext is set or the standings list already exists. The
   * request adds getExtras().id as teamid.
   */
  public static boolean fetchPredictionStandings() {
    if (!online || AppSession.sessionData.hasNext || AppSession.watchlist != null)
      return false;
    final JSONObject r = buildBaseRequest();
    if (r == null)
      return false;
    putJson(r, "teamid", AppSession.currentUser.getExtras().id);
    return parsePredictionStandings(postRequest(r.toString(), "apredictiongame2.php"));
  }

  /**
   * A missing, empty or "null" reply counts as success. Status OK succeeds and a server error
   * fails with its text. A reply with neither falls through to the final lines, which also handle
   * the offline case.
   */
  public static boolean saveCupSettings(Context context, JSONArray param) {
    if (online) {
      param.toString();
      JSONObject json = buildActionRequest("saveCupSettings", param);
      if (json == null) {
        lastMessage = "data invalid";
        return false;
      }
      String response = postRequest(json.toString(), "ajson3.php");
      Logging.Write("comparser", "savecup " + response);
      if (response == null || response.isEmpty() || response.equalsIgnoreCase("null")) {
        lastMessage = "";
        return true;
      }
      try {
        JSONObject data = new JSONObject(response);
        if (data.has("status")
                && data.getString("status").equalsIgnoreCase("OK")) {
          lastMessage = "";
          return true;
        } else if (data.has("error")) {
          lastMessage = data.getString("error");
          return false;
        }
      } catch (JSONException e) {
        Logging.Write("comparser", "fail: saveCupSettings");
        lastMessage = "server reply not readable";
        return false;
      }
    }
    lastMessage = "not logged in";
    return false;
  }

  /**
   * hasNext is set before parsing, so a failed parse is not retried. The standings go to watchlist
   * and the live entries to bidList.
   */
  private static boolean parsePredictionStandings(String response) {
    if (!online || AppSession.sessionData.hasNext || AppSession.watchlist != null)
      return false;
    AppSession.sessionData.hasNext = true;
    StandingsParser parser = new StandingsParser();
    parser.parse(response);
    if (parser.isFailed())
      return false;
    AppSession.watchlist = parser.getPlayers();
    AppSession.bidList = parser.getLivePlayers();
    return true;
  }

  /**
   * Each lineup pair goes out as strings keyed by its SparseIntArray key. Substitutes are sent
   * only for positions present in subs. The tactic name becomes its index through
   * indexOfFormation, and ownership adds premiumFeaturePaid. On success refreshLineup re-reads the
   * squad. When offline, it returns whatever requestOk last held.
   */
  public static boolean saveLineup(SparseIntArray lineup, HashMap subs, String tactic, boolean ownership) {
    if (online) {
      try {
        JSONObject action = new JSONObject();
        JSONObject jsonLineup = new JSONObject();
        for (int i = 0; i < lineup.size(); ++i) {
          jsonLineup.put(Integer.toString(lineup.keyAt(i)), Integer.toString(lineup.valueAt(i)));
        }
        JSONObject jsonSubs = new JSONObject();
        if (subs.containsKey(Player.Position.str))
          jsonSubs.put("striker", Integer.toString((Integer) subs.get(Player.Position.str)));
        if (subs.containsKey(Player.Position.mid))
          jsonSubs.put("midfielder", Integer.toString((Integer) subs.get(Player.Position.mid)));
        if (subs.containsKey(Player.Position.def))
          jsonSubs.put("defender", Integer.toString((Integer) subs.get(Player.Position.def)));
        if (subs.containsKey(Player.Position.goal))
          jsonSubs.put("keeper", Integer.toString((Integer) subs.get(Player.Position.goal)));
        int formation = ActivityChooseFromList.indexOfFormation(tactic);
        action.put("userId", Integer.toString(AppSession.currentUser.getAccountType()));
        action.put("lineup", jsonLineup);
        action.put("substitutes", jsonSubs);
        action.put("tactic", formation);
        if (ownership)
          action.put("premiumFeaturePaid", "formations");

        JSONObject r = new JSONObject();
        try {
          r.put("uid", userId);
          r.put("cid", AppSession.currentUser.getAccountType());
          r.put("action", action);
          r.put("method", "saveLineup");
        } catch (JSONException e) {
          Logging.Write("comparser", "exception");
          lastMessage = "session expired, please try again";
          requestOk = false;
          return false;
        }
        final String response = postRequest(r.toString(), "ajson3.php");
        if (response == null) {
          lastMessage = "no response from server";
          requestOk = false;
          return false;
        }
        JSONObject data = new JSONObject(response);
        if (!data.has("status")
                || !data.getString("status").equalsIgnoreCase("OK")) {
          if (data.has("error")) {
            lastMessage = data.getString("error");
          } else
            lastMessage = "unknown error while saving lineup, please try again!";
          requestOk = false;
          return false;
        }
        refreshLineup();
        return true;
      } catch (Exception e) {
        requestOk = false;
        lastMessage = "an unhandled exception occured while setting lineup.";
        Logging.Write("comparser", e.getMessage());
        online = false;
      }
    }
    return requestOk;
  }

  /**
   * Makes no online check and needs a current user. squadList is replaced by the parser's result
   * even when there was no reply.
   */
  public static void fetchFormerEventScore(String eventId) {
    JSONObject r = new JSONObject();
    try {
      JSONObject actionParams = new JSONObject();
      actionParams.put("communityId", AppSession.currentUser.getExtras().id);
      actionParams.put("matchdayId", eventId);
      r.put("uid", userId);
      r.put("cid", AppSession.currentUser.getAccountType());
      r.put("action", actionParams);
      r.put("method", "getScoreByMatchdayId");
    } catch (JSONException e) {
      Logging.Write("comparser", "exception");
    }
    String response = postRequest(r.toString(), "ajson3.php");
    LeaderboardParser parser = new LeaderboardParser();
    if (response == null) {
      Logging.Write("comparser", "GetFormerEventScore no reply from server");
    } else {
      parser.parseSection("", "scoreitems", response, false);
      Logging.Write("comparser", response);
    }
    AppSession.squadList = parser.getPlayers();
  }

  /**
   * Sends a positional array: account id, lineup, substitutes, ownership. Slots 1 to 11 are first
   * filled with empty strings, so any slot absent from lineup is sent empty. Substitutes are sent
   * only for proPlayer accounts, with all four positions defaulting to empty; other accounts send
   * an empty object. Failures prefer the error text, then faultString, then a generic message.
   */
  public static boolean saveLiveLineup(SparseIntArray lineup, final HashMap subs, boolean ownership) {
    if (!online)
      return false;
    if (AppSession.currentUser == null)
      return false;
    try {
      JSONArray params = new JSONArray();
      JSONObject jsonLineup = new JSONObject();
      for (int i = 1; i <= 11; ++i)
        jsonLineup.put(Integer.toString(i), "");
      for (int i = 0; i < lineup.size(); ++i) {
        jsonLineup.put(Integer.toString(lineup.keyAt(i)), Integer.toString(lineup.valueAt(i)));
      }
      JSONObject jsonSubs = new JSONObject();
      if (AppSession.currentUser.proPlayer) {
        jsonSubs.put("striker", "");
        jsonSubs.put("midfielder", "");
        jsonSubs.put("defender", "");
        jsonSubs.put("keeper", "");

        if (subs.containsKey(Player.Position.str))
          jsonSubs.put("striker", Integer.toString((Integer) subs.get(Player.Position.str)));
        if (subs.containsKey(Player.Position.mid))
          jsonSubs.put("midfielder", Integer.toString((Integer) subs.get(Player.Position.mid)));
        if (subs.containsKey(Player.Position.def))
          jsonSubs.put("defender", Integer.toString((Integer) subs.get(Player.Position.def)));
        if (subs.containsKey(Player.Position.goal))
          jsonSubs.put("keeper", Integer.toString((Integer) subs.get(Player.Position.goal)));
      }
      params.put(AppSession.currentUser.getAccountType());
      params.put(jsonLineup);
      params.put(jsonSubs);
      params.put(ownership);

      JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("action", params);
        r.put("method", "saveLiveLineup");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
        lastMessage = "session expired, please try again";
        requestOk = false;
        return false;
      }
      String response = postRequest(r.toString(), "ajson3.php");
      if (response == null) {
        lastMessage = "no response from server";
        requestOk = false;
        return false;
      }

      JSONObject data = new JSONObject(response);
      if (!data.has("status") || !data.getString("status").equalsIgnoreCase("OK")) {
        if (data.has("error")) {
          lastMessage = data.getString("error");
        } else if (data.has("faultString"))
          lastMessage = data.getString("faultString");
        else
          lastMessage = "unknown error while saving lineup, please try again!";
        requestOk = false;
        return false;
      }
      refreshLineup();
      return true;
    } catch (Exception e) {
      requestOk = false;
      lastMessage = "an unhandled exception occured while setting lineup.";
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
    return requestOk;
  }

  /**
   * Returns the event's games with eventId stored on the result, or null for a missing reply or
   * non-OK status. A missing reply and exceptions both clear online.
   */
  public static Matchday fetchGamesByEventId(int eventId) {
    if (!online)
      return null;
    try {
      final JSONObject actionParams = new JSONObject();
      actionParams.put("eventid", eventId);
      actionParams.put("withlinks", 1);
      final JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("action", actionParams);
        r.put("method", "getGamesByEventId");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }

      final String response = postRequest(r.toString(), "ajson3.php");
      if (response == null) {
        Logging.Write("comparser", "no response from server");
        online = false;
      } else {
        final JSONObject obj = new JSONObject(response);
        if (obj.has("status") && obj.getString("status").equalsIgnoreCase("OK")) {
          final CurrentGamesParser parser = new CurrentGamesParser();
          parser.parse(obj, false);
          lastMessage = "";
          final Matchday result = parser.getCurrentGames();
          result.eventId = eventId;
          return result;
        }
      }
    } catch (Exception e) {
      Logging.Write("comparser", e.getMessage());
      online = false;
    }
    return null;
  }

  /**
   * Posts the raw params to a fixed purchase endpoint regardless of the selected host, logs the
   * reply and always returns true.
   */
  public static boolean sendPurchase(String params) {
    final String res = httpPost(params, "https://api3.example/apurchase.php");
    Logging.Write("PURCHASE", res);
    return true;
  }

  /**
   * Loads leaderboards once; later calls return while transferList is non-null. live is requested
   * only when canAccessFeatures allows it.
   */
  public static void fetchLeaderboards() {
    if (!online)
      return;
    if (AppSession.transferList != null)
      return;
    try {
      JSONObject r = new JSONObject();
      try {
        r.put("uid", userId);
        r.put("cid", AppSession.currentUser.getAccountType());
        r.put("tid", AppSession.currentUser.getExtras().id);
        if (AppSession.canAccessFeatures())
          r.put("live", "on");
      } catch (JSONException e) {
        Logging.Write("comparser", "exception");
      }

      parseLeaderboards(postRequest(r.toString(), "aleaderboard2.php"));
    } catch (Exception e) {
      Logging.Write("comparser", "GetLeaderboards: " + e.getMessage());
      online = false;
    }
  }

  /**
   * Can run before login: without a current user an AccountInfo is created with the given domain,
   * which stays in AppSession afterwards. Results go to statusList, and it is set to null on any
   * error.
   */
  public static String searchCommunities(String domain, String searchTerm, int maxResults) {

    JSONObject json = new JSONObject();
    putJson(json, "searchterm", searchTerm);
    putJson(json, "maxresults", maxResults);
    if (AppSession.currentUser == null) {
      AppSession.currentUser = new AccountInfo();
      AppSession.currentUser.setDomain(domain);
    }
    json = buildActionRequest("searchCommunities", json);
    if (json == null) {
      AppSession.statusList = null;
      return "unknown error";
    }
    putJson(json, "domain", AppSession.currentUser.getDomain());
    String response = postRequest(json.toString(), "aregister2.php");
    CommunitySearchParser parser = new CommunitySearchParser();
    parser.parse(response);
    if (parser.hasError()) {
      Logging.Write("comparser", "error in SearchCommunities");
      AppSession.statusList = null;
      return parser.getErrorMessage();
    } else {
      AppSession.statusList = parser.getCommunities();
      return "ok";
    }
  }

  /**
   * The totalScore section becomes transferList, sorted by ranking. liveScore fills marketList and
   * bookings, which fetchManagerLineup later copies stats from. Season events come from the same
   * reply.
   */
  private static void parseLeaderboards(String response) {
    LeaderboardParser transfersParser = new LeaderboardParser();
    transfersParser.parseSection("totalScore", "scoreitems", response, true);
    if (transfersParser.hasFailed())
      Logging.Write("comparser", "fail: getTotalScore");
    AppSession.transferList = transfersParser.getPlayers();
    Logging.Write("comparser", "got total score");
    LeaderboardParser marketParser = new LeaderboardParser();
    marketParser.parseSection("liveScore", "playeritem", response, false);
    AppSession.marketList = marketParser.getPlayers();
    AppSession.bookings = marketParser.getEvents();
    Logging.Write("comparser", "got live score: " + AppSession.bookings.size());
    LeaderboardParser.sortRanking(AppSession.transferList);
    AppSession.offerList = SeasonEvent.parseEvents(response);
  }

  /**
   * Only positive numbers and non-empty strings are sent, so 0 or "" means no filter. The sort
   * defaults to name ASC. A pageSize of 0 becomes 40, and the limit is always [0, pageSize]. cid
   * carries the account id and the search array starts with account id and getExtras().id. Results
   * go to lineupPlayers, which is set to an empty list on every failure.
   */
  public static void searchPlayers(String playerName, int teamId, int minValue, int maxValue, int minPoints, int maxPoints, String position, int ownerId, String marketStatus, String sortDir, String sortField, int pageSize) {
    if (!online)
      return;
    try {
      if (AppSession.currentUser == null)
        return;
      final int cid = AppSession.currentUser.getExtras().id;
      final int uid = AppSession.currentUser.getAccountType();
      final JSONObject json = new JSONObject();
      try {
        final JSONArray ids = new JSONArray();
        ids.put(uid);
        ids.put(cid);
        final JSONObject data = new JSONObject();
        if (playerName.length() > 0)
          data.put("name", playerName);
        if (teamId > 0)
          data.put("clubId", teamId);
        if (minValue > 0)
          data.put("marketvalueMin", minValue);
        if (maxValue > 0)
          data.put("marketvalueMax", maxValue);
        if (minPoints > 0)
          data.put("pointsMin", minPoints);
        if (maxPoints > 0)
          data.put("pointsMax", maxPoints);
        if (position.length() > 0)
          data.put("position", position);
        if (ownerId > 0)
          data.put("ownerId", ownerId);
        if (marketStatus.length() > 0)
          data.put("status", marketStatus);
        JSONArray order = new JSONArray();
        if (sortField.length() > 0) {
          order.put(sortField);
          order.put(sortDir);
        } else {
          order.put("name");
          order.put("ASC");
        }
        data.put("order", order);
        if (pageSize == 0)
          pageSize = 40;
        JSONArray limits = new JSONArray();
        limits.put(0);
        limits.put(pageSize);
        data.put("limit", limits);
        ids.put(data);
        json.put("uid", userId);
        json.put("cid", uid);
        json.put("search", ids);
      } catch (JSONException e) {
        Logging.Write("comparser", "searchPlayers: " + e.getMessage());
      }

      String response = postRequest(json.toString(), "asearch.php");
      if (response == null) {
        AppSession.lineupPlayers = new ArrayList<Player>();
        return;
      }
      Logging.Write("comparser", "search team id " + cid);
      PlayerJsonParser parser = new PlayerJsonParser(1);
      // Asks the parser to treat the offer value as the price for these results.
      parser.offerAsPrice = true;
      final JSONObject j = new JSONObject(response);
      if (!j.has("status") || !j.getString("status").equalsIgnoreCase("ok") || !j.has("items")) {
        AppSession.lineupPlayers = new ArrayList<Player>();
        Logging.Write("comparser", "fail: searchPlayers, empty result?");
        return;
      }
      parser.parsePlayers(j.getJSONArray("items"), true);
      if (parser.hasFailed()) {
        AppSession.lineupPlayers = new ArrayList<Player>();
        Logging.Write("comparser", "fail: searchPlayers, empty result?");
        return;
      }
      AppSession.lineupPlayers = parser.getPlayers();
      // hasPlayed is copied from the market list onto matching search hits by player id. Each hit
      // scans the whole market, so 40 hits against 300 market players make 12000 comparisons.
      if (AppSession.players != null && !AppSession.players.isEmpty()) {
        for (int i = 0; i < AppSession.lineupPlayers.size(); ++i) {
          final Player srchPlayer = (Player) AppSession.lineupPlayers.get(i);
          for (int j2 = 0; j2 < AppSession.players.size(); ++j2) {
            final Player marketPlayer = (Player) AppSession.players.get(j2);
            if (srchPlayer.playerId == marketPlayer.playerId)
              srchPlayer.hasPlayed = marketPlayer.hasPlayed;
          }
        }
      }
    } catch (Exception e) {
      AppSession.lineupPlayers = new ArrayList<Player>();
      Logging.Write("comparser", "searchPlayers: " + e.getMessage());
      online = false;
    }

  }

  /**
   * Re-reads squad data after a lineup save without replacing the owned players list.
   */
  private static void refreshLineup() {
    sendLineup(false);
  }

  /**
   * Rotates 0 to 1, 1 to 2 and 2 to 0; from -1 it goes to 0. The same API level 24 override as in
   * selectServer applies afterwards.
   */
  private static void selectNextServer() {
    serverIndex = (serverIndex + 1) % 3;
    if (serverIndex == 0) {
      serverUrl = "https://api3.example/";
      imageUrl = "https://media.example/img";
      Logging.Write("comparser", "selectnext: server A");
    } else if (serverIndex == 1) {
      serverUrl = "https://api4.example/";
      imageUrl = "https://media.example/img";
      Logging.Write("comparser", "selectnext: server B");
    } else {
      serverUrl = "https://api2.example/";
      imageUrl = "https://media.example/img";
      Logging.Write("comparser", "selectnext: server C");
    }
    if (Build.VERSION.SDK_INT <= 24) {
      serverUrl = "https://api4.example/";
      imageUrl = "https://api4.example/img";
    }
  }
}
