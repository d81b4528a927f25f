/*
 * Turns player lists sent as JSON into Player objects and keeps them in a list that each new parse
 * replaces. Each JSON key is looked up in a tag map to get a CupKeys value, and a switch copies
 * the value into a Player field. The entry points parseResponse, parseJsonText and the offers
 * branch all end in parsePlayers. The parser also records a tactic number, which applyFormation
 * turns into formation counts in AppSession and which swapTacticSlots moves into other AppSession
 * fields. parseTrends only finds players that an earlier parse has already loaded, and hasError
 * holds the outcome of the most recent call.
 */
package app.parse;

import account.StatsRow;

import app.bookmaker.ExchangeOffer;
import app.bookmaker.PlayerStats;
import app.bookmaker.PromoDialog;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fill in tagMap with initializeTagMap before reading any key, and set the option flags before
 * calling parsePlayers, because they are read while entries are parsed.
 */
public class PlayerJsonParser
        extends BaseParser {

    /**
     * Holds the result of the latest parsePlayers call, which clears the list before it starts.
     * getPlayers hands this same list out, and parseTrends changes the Player objects in it.
     */
    private final ArrayList<Player> players = new ArrayList<Player>();
    /**
     * -1 means no tactic has been read, and applyFormation then returns without changes, except
     * when viewMode is 1. The value comes from a per-player "tactic" key or from the response's
     * tactic fields, and the last one read wins.
     */
    private int tactic = -1;
    /**
     * When true, a matchdayPoints value also replaces pointsState and lastScore, which are
     * otherwise set from last_points.
     */
    private boolean useMatchdayPoints = false;
    /**
     * When true, a "type" key is skipped, so only "position" and "pos" can set the position.
     */
    private boolean skipTypeTag = false;
    /**
     * Placed into player.matchday for any entry that still has -1 there after its keys are read.
     */
    private int defaultOwnerId = -1;
    /**
     * Chooses where the "price" key goes: goals when true, totalPoints when false.
     */
    public boolean offerAsPrice = false;

    /**
     * Uses the current user's account type as the owner fallback. With no user logged in, the
     * fallback stays -1.
     */
    public PlayerJsonParser() {
        if (AppSession.currentUser != null) {
            this.defaultOwnerId = AppSession.currentUser.getAccountType();
        }
    }

    /**
     * Sets the owner fallback from the caller instead of from the session.
     */
    public PlayerJsonParser(int ownerId) {
        this.defaultOwnerId = ownerId;
    }

    /**
     * Copies the per-matchday numbers into a new StatsRow, and visible is true only when
     * grade_status begins with "FINAL". Removing "club" afterwards means the later key loop never
     * sees that object, so the teamId and info read here are not overwritten by the plain club
     * mapping. This changes the caller's JSON object. If a JSONException occurs, any fields
     * already set are kept.
     */
    private void readTradeFields(Player player, JSONObject obj) {
        player.matchInfo = new StatsRow();
        player.matchInfo.played = readNumber(obj, "matchday");
        player.matchInfo.wins = readNumber(obj, "goals");
        player.matchInfo.draws = readNumber(obj, "penalties");
        player.matchInfo.suspensions = readNumber(obj, "yellow");
        player.matchInfo.yellowCards = readNumber(obj, "yellowred");
        player.matchInfo.redCards = readNumber(obj, "red");
        player.matchInfo.goals = readNumber(obj, "m_in");
        player.matchInfo.assists = readNumber(obj, "m_out");
        player.matchInfo.visible = readText(obj, "grade_status").startsWith("FINAL");
        player.matchInfo.label = readText(obj, "grade");
        try {
            if (obj.has("club")) {
                JSONObject sub = obj.getJSONObject("club");
                player.teamId = readNumber(sub, "id");
                player.info = readText(sub, "name");
                obj.remove("club");
            }
        } catch (JSONException e) {
            // keep old values
        }
    }

    /**
     * Reports the error state of the latest parse call. Several paths record a failure only when
     * shouldLog was true.
     */
    @Override
    public boolean hasFailed() {
        return hasError;
    }

    /**
     * Runs the same steps for every array element: first the match fields and stats, then every
     * key through the switch, then the fallbacks, and finally the filter that decides whether the
     * Player is added. Any exception stops the whole loop, but Players added before it stay in the
     * list, and hasError is set only if shouldLog is true.
     */
    public void parsePlayers(JSONArray jsonArray, boolean shouldLog) {
        initializeTagMap();
        players.clear();
        hasError = false;

        try {
            Logging.Write("JSONParsePlayer", "Player: " + jsonArray.length());

            for (int k = 0; k < jsonArray.length(); k++) {
                JSONObject newPlayer = jsonArray.getJSONObject(k);
                // Each Player gets this parser's dateFormats, and the purchasedays case below
                // formats with the same formats.
                Player player = new Player(this.dateFormats);

                //---- inject detailed match data -----
                if (newPlayer.has("matchday")) {
                    // Match fields are read before the key loop, and their keys are marked ignored
                    // in the tag map so they are not handled twice.
                    readTradeFields(player, newPlayer);
                }

                //--- load player stats ----
                if (newPlayer.has("stats")) {
                    player.statsTable = new PlayerStats();
                    player.statsTable.load(newPlayer.optJSONArray("stats"));
                }

                Iterator<String> it = newPlayer.keys();

                while (it.hasNext()) {
                    String tag = it.next();

                    // Keys missing from the tag map come back as null and are only logged. Keys
                    // marked ignored are skipped without a log entry.
                    CupKeys key = (CupKeys) tagMap.get(tag);

                    if (key == CupKeys.ignored) {
                        continue;
                    }

                    if (skipTypeTag && key == CupKeys.position && tag.equalsIgnoreCase("type")) {
                        continue;
                    }

                    // Every value is read as text and parsed as needed. A literal "null" becomes
                    // empty text, so the empty checks further down treat both cases the same.
                    String value = newPlayer.getString(tag);

                    if (value.equals("null")) {
                        value = "";
                    }

                    if (key == null) {
                        Logging.Write("JSONParsePlayer", "tag not known: " + tag + " value " + value);

                    } else {

                        switch (key) {
                            case onexchangemarket:
                                player.hasPlayed = parseNumber(value) != 0;
                                break;
                            // A known position code sets position and keeps the raw text in
                            // teamNameAlt. An unknown code under the key "pos" is read as a sort
                            // order instead: "pos":"3" gives sortOrder 3 if parsePosition returns
                            // inv for it. Non-numeric text changes nothing.
                            case position:
                                Player.Position pos = Player.parsePosition(value);
                                if (pos != Player.Position.inv) {
                                    player.position = pos;
                                    player.teamNameAlt = value;
                                } else if (value.length() > 0 && tag.equals("pos")) {
                                    try {
                                        int newSortOrder = Integer.parseInt(value);
                                        player.sortOrder = newSortOrder;
                                    } catch (Exception ex) {
                                    }

                                }
                                break;
                            case points:
                                // -10000 is passed as the fallback to parseNumberOr. The same
                                // fallback is used for matchPoints, offerAmount and the offer
                                // fields below.
                                player.gamePoints = parseNumberOr(value, -10000);
                                break;
                            case recommendedprice:
                                int score = parseNumberOr(value, -10000);
                                player.matchPoints = score;
                                break;
                            case clubid:
                                int number = parseNumber(value);
                                player.teamId = number;
                                break;
                            case playerid: {
                                int number2 = parseNumber(value);
                                player.playerId = number2;
                            }
                            break;
                            case playername:
                                // Converts to UTF-8 bytes and back, then turns the HTML apostrophe
                                // entity into a plain one. For example, "O&#039;Neil" becomes
                                // "O'Neil".
                                try {
                                    byte[] utf8 = value.getBytes("UTF-8");
                                    value = new String(utf8, "UTF-8");
                                    player.displayName = value.replace("&#039;", "'");
                                } catch (UnsupportedEncodingException e) {
                                    Logging.Write("JSONParsePlayer", "EXCEPTION");
                                }
                                break;
                            case club:
                                player.info = value;
                                break;
                            case status:
                                // The text "error", in any case, does not set an injury. It sets
                                // hasError to shouldLog, so with shouldLog false it clears any
                                // earlier error flag.
                                if ((!value.equalsIgnoreCase("error"))) {
                                    player.injury = Player.parseInjuryStatus(value);
                                } else {
                                    hasError = shouldLog;
                                }
                                break;
                            case purchaseprice:
                                player.offerAmount = parseNumberOr(value, -10000);
                                break;
                            case purchasedate:
                                player.offerLabel = value;
                                break;
                            // The day count goes into rating, and offerNote gets the date that
                            // many days from now. For example, 3 gives today's date plus 72 hours,
                            // formatted with dateFormat. The cast to long keeps the millisecond
                            // product from overflowing an int once the count is above 24 days.
                            case purchasedays:
                                int days = parseNumber(value);
                                player.rating = days;

                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(cal.getTimeInMillis() + (long) days * (24L * 3600 * 1000));
                                String text = dateFormats.dateFormat.format(cal.getTime());

                                player.offerNote = text;

                                break;
                            case inlineup:
                                // "substitute" in any case marks isSold and clears isCaptain. Any
                                // other text clears isSold and sets isCaptain through safeBoolean.
                                if (value.compareToIgnoreCase("substitute") == 0) {
                                    player.isCaptain = false;
                                    player.isSold = true;

                                } else {
                                    player.isSold = false;
                                    player.isCaptain = safeBoolean(value);
                                }
                                break;
                            case status_info:
                                player.warningText = value;
                                break;
                            case isonwatchlist:
                                player.isStarter = safeBoolean(value);
                                break;
                            case ownerid:

                                // The owner id is kept in player.matchday. When this key is
                                // missing, the value falls back to defaultOwnerId after the loop.
                                int ownerNumber = parseNumber(value);
                                player.matchday = ownerNumber;
                                break;
                            case owner:
                                player.statusDetail = value;
                                Logging.Write("JSONParsePlayer", "owner: " + value);
                                break;
                            case last_points:
                                // LastPoints splits the text into a status and a points value. If
                                // useMatchdayPoints is on, whichever of this key and
                                // matchdayPoints is read later wins, so the result depends on key
                                // order.
                                Player.LastPoints points = new Player.LastPoints(value);
                                player.pointsState = points.status;
                                player.lastScore = points.points;
                                Logging.Write("JSONParsePlayer", "lastpoints: " + value);
                            break;
                            case tactic:
                                // This sets the parser-wide tactic, not a Player field, so each
                                // entry with this key replaces the value from the entry before.
                                tactic = parseNumber(value);
                                break;
                            case date:
                                player.kickoffDate = value;
                                break;
                            case nextseason:
                                player.isInjured = safeBoolean(value);
                                break;
                            case quotedprice:
                                player.goals = parseNumber(value);
                                break;
                            case offerId:
                                // Empty text (including the text "null") or non-numeric text
                                // leaves the offer id unset, and the rest of the batch is read.
                                try {
                                    player.marketValue = Long.parseLong(value);
                                } catch (NumberFormatException e) {
                                    Logging.Write("JSONParsePlayer", "offerid: " + value);
                                }
                                break;
                            case offer:
                                // "price" is the only key mapped to offer. offerAsPrice picks
                                // which Player field receives the amount.
                                if (offerAsPrice) {
                                    player.goals = parseNumberOr(value, -10000);
                                } else {
                                    player.totalPoints = parseNumberOr(value, -10000);
                                }
                                break;
                            case offerById:
                                player.teamMatchday = parseNumberOr(value, -10000);
                                break;
                            case offerBy:
                                player.opponentName = value;
                                break;
                            case offerDate:
                                player.deadlineDate = value;
                                break;
                            case offerDateChange:
                                player.shortLabel = value;
                                break;
                            case offerDateLong:
                                player.infoText = value;
                                break;
                            case offerDateChangeLong:
                                player.statusText = value;
                                break;
                            case offerStatus:
                                // Matching ignores case, and "cancelled" maps to canceled. Any
                                // other text is kept in statusLabel and logged, and offerStatus is
                                // left unchanged.
                                if (value.equalsIgnoreCase("expired")) {
                                    player.offerStatus = Player.OfferStatus.timeout;
                                } else if (value.equalsIgnoreCase("pending")) {
                                    player.offerStatus = Player.OfferStatus.pending;
                                } else if (value.equalsIgnoreCase("accepted")) {
                                    player.offerStatus = Player.OfferStatus.accepted;
                                } else if (value.equalsIgnoreCase("declined")) {
                                    player.offerStatus = Player.OfferStatus.declined;
                                } else if (value.equalsIgnoreCase("cancelled")) {
                                    player.offerStatus = Player.OfferStatus.canceled;
                                } else if (value.equalsIgnoreCase("processed")) {
                                    player.offerStatus = Player.OfferStatus.processed;
                                } else if (value.equalsIgnoreCase("nullified")) {
                                    player.offerStatus = Player.OfferStatus.nullified;
                                } else {
                                    player.statusLabel = value;
                                    Logging.Write("JSONParsePlayer", value);
                                }
                                break;
                            case offerType:
                                player.offerType = value;
                                // "buyout" only sets hasLink. Any type other than "offer" builds
                                // an ExchangeOffer, but only when the demanded, offered and price
                                // keys are all present. If those keys are not arrays, getJSONArray
                                // throws, and that ends the whole batch.
                                if (value.equalsIgnoreCase("buyout")) {
                                    Logging.Write("JSONParsePlayer", "buyout");
                                    player.hasLink = true;
                                } else if (!(value.equalsIgnoreCase("offer"))
                                        && newPlayer.has("tradablesDemanded")
                                        && newPlayer.has("tradablesOffered")
                                        && newPlayer.has("price")) {

                                    player.lineup
                                            = new ExchangeOffer(
                                            newPlayer.getJSONArray("tradablesDemanded"),
                                            newPlayer.getJSONArray("tradablesOffered"),
                                            parseNumber(newPlayer.getString("price")));

                                    // Copies the first demanded tradable's identity onto this
                                    // entry. Keys read after this one, such as id or name, can
                                    // overwrite these values again, because the outcome depends on
                                    // the order of the keys.
                                    if (player.lineup.demandedTradables.size() > 0) {
                                        // use the first demanded tradable as the main player
                                        Player p = (Player) player.lineup.demandedTradables.get(0);
                                        player.info = p.info;
                                        player.displayName = p.displayName;
                                        player.playerId = p.playerId;
                                        player.teamId = p.teamId;
                                    }
                                }
                                break;

                            case avgPoints:
                                player.teamNote = value;
                                break;
                            case hasAcceptedOffer:
                                player.isLeader = safeBoolean(value);
                                break;
                            case error:
                                Logging.Write("JSONParsePlayer", "error: " + value);
                                break;
                            case matchdayPoints:
                                // draft is always filled in. pointsState and lastScore are
                                // replaced only when useMatchdayPoints is on.
                                player.draft = new Player.LastPoints(value);
                                Logging.Write("JSONParsePlayer", "matchdaypoints: " + value);
                                if (useMatchdayPoints) {
                                    player.pointsState = player.draft.status;
                                    player.lastScore = player.draft.points;
                                }
                                break;
                            case matchStarted:
                                // Any non-empty text marks the match as running. Empty text leaves
                                // liveState unchanged.
                                if (value.length() > 0) {
                                    player.liveState = Player.LiveMatchState.LIVE_MATCH_RUNNING;
                                }
                                break;
                            case matchStatus:
                                // The comparison is exact and case-sensitive. Values other than
                                // the three listed leave liveState as it was.
                                if (value.compareTo("pre") == 0) {
                                    player.liveState = Player.LiveMatchState.LIVE_MATCH_PRE;
                                } else if (value.compareTo("finished") == 0) {
                                    player.liveState = Player.LiveMatchState.LIVE_MATCH_FINISHED;
                                } else if (value.compareTo("running") == 0) {
                                    player.liveState = Player.LiveMatchState.LIVE_MATCH_RUNNING;
                                }
                                break;
                            case liveExchangeable:
                                player.flagC = safeBoolean(value);
                                break;
                            default:
                                break;
                        }

                    }
                } // for each tag

                // The check is against -1, so an ownerid of -1 in the data is also replaced by the
                // default.
                if (player.matchday == -1) {
                    player.matchday = this.defaultOwnerId;
                }


                // tradableid and tradablename are used only when id and name gave nothing.
                // tradableid has no tag map entry, so the loop logs it as unknown before it is
                // read here.
                if ((player.playerId == 0) && newPlayer.has("tradableid")) {
                    player.playerId = parseNumber(newPlayer.getString("tradableid"));
                }
                if ((player.displayName.length() == 0) && newPlayer.has("tradablename")) {
                    player.displayName = newPlayer.getString("tradablename");
                }

                // check for custom bonus factor
                if (player.bonus < 0 && AppSession.currentUser != null) {
                    if (AppSession.currentUser.getExtras().hasBuyoutClause
                            && AppSession.currentUser.getExtras().buyoutClause.isTrue()) {
                        float factor = AppSession.currentUser.getExtras().buyoutClauseFactor.getFloatValue();
                        player.bonus = (int) (player.goals * factor);
                    }
                }

                // entries without a player id are kept when they carry an exchange offer
                if (player.playerId != 0 || player.lineup != null) {
                    player.updateHoursSinceKickoff();
                    players.add(player);
                }
            }
        } catch (Exception e) {
            if (shouldLog) {
                Logging.Write("JSONParsePlayer", "exception");
                hasError = true;
            }
        }
    }

    /**
     * The call order matters: the four counters are saved, applyFormation writes new ones, those
     * are copied into sortMode, lastIndex, selectedIndex and filterMode, and then the saved values
     * are put back. If applyFormation returns without writing, the copies are just the current
     * counters.
     */
    public void swapTacticSlots() {
        int retries = AppSession.retryCount;
        int errors = AppSession.errorCount;
        int pending = AppSession.pendingCount;
        int total = AppSession.totalCount;

        applyFormation();

        // keep the computed formation
        AppSession.sortMode = AppSession.retryCount;
        AppSession.lastIndex = AppSession.errorCount;
        AppSession.selectedIndex = AppSession.pendingCount;
        AppSession.filterMode = AppSession.totalCount;

        // restore previous values
        AppSession.retryCount = retries;
        AppSession.errorCount = errors;
        AppSession.pendingCount = pending;
        AppSession.totalCount = total;
    }

    /**
     * Stores a formation as four AppSession counters. viewMode 1 always gives 2, 1, 1, 1 for
     * retry, error, pending and total. Other view modes use the tactic number, and any viewMode
     * other than 0, 1 or 2 leaves the counters unchanged.
     */
    public void applyFormation() {
        // copy formation number into global position counter
        if (AppSession.viewMode == 1) {
            // This branch runs before the tactic check, so it applies even when no tactic has been
            // read.
            AppSession.pendingCount = 1;
            AppSession.errorCount = 1;
            AppSession.retryCount = 2;
            AppSession.totalCount = 1;
            return;
        }

        if (tactic == -1) {
            return;
        }

        if (AppSession.viewMode == 0) {
            // In view mode 0, totalCount is always 1, and tactics 0 to 11 come from the table
            // below.
            AppSession.totalCount = 1;

            switch (tactic) {
                case 0:
                    AppSession.pendingCount = 4;
                    AppSession.errorCount = 4;
                    AppSession.retryCount = 2;
                    break;
                case 1:
                    AppSession.pendingCount = 3;
                    AppSession.errorCount = 4;
                    AppSession.retryCount = 3;
                    break;
                case 2:
                    AppSession.pendingCount = 3;
                    AppSession.errorCount = 5;
                    AppSession.retryCount = 2;
                    break;
                case 3:
                    AppSession.pendingCount = 4;
                    AppSession.errorCount = 3;
                    AppSession.retryCount = 3;
                    break;
                case 4:
                    AppSession.pendingCount = 4;
                    AppSession.errorCount = 5;
                    AppSession.retryCount = 1;
                    break;
                case 5:
                    AppSession.pendingCount = 3;
                    AppSession.errorCount = 6;
                    AppSession.retryCount = 1;
                    break;
                case 6:
                    AppSession.pendingCount = 4;
                    AppSession.errorCount = 2;
                    AppSession.retryCount = 4;
                    break;
                case 7:
                    AppSession.pendingCount = 5;
                    AppSession.errorCount = 3;
                    AppSession.retryCount = 2;
                    break;
                case 8:
                    AppSession.pendingCount = 5;
                    AppSession.errorCount = 4;
                    AppSession.retryCount = 1;
                    break;
                case 9:
                    AppSession.pendingCount = 3;
                    AppSession.errorCount = 3;
                    AppSession.retryCount = 4;
                    break;
                case 10:
                    AppSession.pendingCount = 4;
                    AppSession.errorCount = 6;
                    AppSession.retryCount = 0;
                    break;
                case 11:
                    AppSession.pendingCount = 5;
                    AppSession.errorCount = 2;
                    AppSession.retryCount = 3;
                    break;
                default:
                    // Any other tactic is read by its decimal digits. For example, 352 gives
                    // pendingCount 3 and, from the remainder 52, errorCount 5 and retryCount 2.
                    AppSession.pendingCount = tactic / 100;
                    int rest = tactic % 100;
                    AppSession.errorCount = rest / 10;
                    AppSession.retryCount = rest % 10;
            }
        }

        if (AppSession.viewMode == 2) {

            switch (tactic) {
                case 0:
                    AppSession.retryCount = 2;
                    AppSession.errorCount = 4;
                    AppSession.pendingCount = 4;
                    AppSession.totalCount = 2;
                    break;
                case 1:
                    AppSession.retryCount = 1;
                    AppSession.errorCount = 5;
                    AppSession.pendingCount = 5;
                    AppSession.totalCount = 1;
                    break;
                case 2:
                    AppSession.retryCount = 3;
                    AppSession.errorCount = 3;
                    AppSession.pendingCount = 3;
                    AppSession.totalCount = 3;
                    break;
                case 3:
                    AppSession.retryCount = 2;
                    AppSession.errorCount = 5;
                    AppSession.pendingCount = 4;
                    AppSession.totalCount = 1;
                    break;
                case 4:
                    AppSession.retryCount = 1;
                    AppSession.errorCount = 4;
                    AppSession.pendingCount = 5;
                    AppSession.totalCount = 2;
                    break;
                default:
                    // Any other tactic is read by its digits. For example, 2343 gives retryCount 2
                    // and, from 343, errorCount 3, then 43 mod 10 gives 3 for both pendingCount
                    // and totalCount.
                    AppSession.retryCount = tactic / 1000;
                    int rest = tactic % 1000;
                    AppSession.errorCount = rest / 100;
                    rest = rest % 100;
                    AppSession.totalCount = AppSession.pendingCount = rest % 10;
            }
        }
    }

    /**
     * Returns the internal list itself, so the caller sees the changes made by later parses on
     * this parser.
     */
    public ArrayList getPlayers() {
        return players;
    }

    /**
     * Builds the key-to-CupKeys table only once and reuses it after that. Several spellings of the
     * same key map to one case. Keys read elsewhere, such as the match fields, stats and the
     * tradable arrays, are marked ignored so the switch leaves them alone.
     */
    public void initializeTagMap() {
        if (tagMap == null) {
            tagMap = new HashMap();
            tagMap.put("status", CupKeys.status);
            tagMap.put("tradablestatus", CupKeys.status);
            tagMap.put("players", CupKeys.players);
            tagMap.put("id", CupKeys.playerid);
            tagMap.put("playerid", CupKeys.playerid);
            tagMap.put("playername", CupKeys.playername);
            tagMap.put("name", CupKeys.playername);
            tagMap.put("clubid", CupKeys.clubid);
            tagMap.put("club_id", CupKeys.clubid);
            tagMap.put("clubId", CupKeys.clubid);
            tagMap.put("club", CupKeys.club);
            tagMap.put("clubName", CupKeys.club);
            tagMap.put("recommendedprice", CupKeys.recommendedprice);
            tagMap.put("quotedprice", CupKeys.quotedprice);
            tagMap.put("points", CupKeys.points);
            tagMap.put("date", CupKeys.date);
            tagMap.put("ownerid", CupKeys.ownerid);
            tagMap.put("owner_id", CupKeys.ownerid);
            tagMap.put("ownerId", CupKeys.ownerid);
            tagMap.put("quote", CupKeys.quotedprice);
            tagMap.put("owner", CupKeys.owner);
            tagMap.put("ownername", CupKeys.owner);
            tagMap.put("ownerName", CupKeys.owner);
            tagMap.put("owner_name", CupKeys.owner);
            tagMap.put("position", CupKeys.position);
            tagMap.put("offerid", CupKeys.offerId);
            tagMap.put("price", CupKeys.offer);
            tagMap.put("fromuserid", CupKeys.offerById);
            tagMap.put("fromusername", CupKeys.offerBy);
            tagMap.put("datecreated", CupKeys.offerDate);
            tagMap.put("datechanged", CupKeys.offerDateChange);
            tagMap.put("datecreatedLong", CupKeys.offerDateLong);
            tagMap.put("tradable_placed", CupKeys.offerDateLong);
            tagMap.put("datechangedLong", CupKeys.offerDateChangeLong);
            tagMap.put("offerstate", CupKeys.offerStatus);
            tagMap.put("offerstatus", CupKeys.offerStatus);
            tagMap.put("offer_type", CupKeys.offerType);
            tagMap.put("touserid", CupKeys.ownerid);
            tagMap.put("tousername", CupKeys.owner);
            tagMap.put("purchaseprice", CupKeys.purchaseprice);
            tagMap.put("purchase_price", CupKeys.purchaseprice);
            tagMap.put("purchasedate", CupKeys.purchasedate);
            tagMap.put("purchase_date", CupKeys.purchasedate);
            tagMap.put("purchasedays", CupKeys.purchasedays);
            tagMap.put("inlineup", CupKeys.inlineup);
            tagMap.put("status_info", CupKeys.status_info);
            tagMap.put("statusinfo", CupKeys.status_info);
            tagMap.put("error", CupKeys.error);
            // "type" is treated as a position and can be switched off with setSkipTypeTag.
            tagMap.put("type", CupKeys.position);
            tagMap.put("last_points", CupKeys.last_points);
            tagMap.put("lastpoints", CupKeys.last_points);
            tagMap.put("isonwatchlist", CupKeys.isonwatchlist);
            tagMap.put("on_watchlist", CupKeys.isonwatchlist);
            tagMap.put("watched", CupKeys.isonwatchlist);
            tagMap.put("onexchangemarket", CupKeys.onexchangemarket);
            tagMap.put("on_market", CupKeys.onexchangemarket);
            tagMap.put("starter", CupKeys.inlineup);
            tagMap.put("nextseason", CupKeys.nextseason);
            tagMap.put("pos", CupKeys.position); // other position parameter
            tagMap.put("tactic", CupKeys.tactic);
            tagMap.put("averagePoints", CupKeys.avgPoints);
            tagMap.put("hasAcceptedOffer", CupKeys.hasAcceptedOffer);
            tagMap.put("bid", CupKeys.ignored);
            tagMap.put("datetime", CupKeys.ignored);

            tagMap.put("tradablesDemanded", CupKeys.ignored);
            tagMap.put("tradablesOffered", CupKeys.ignored);
            tagMap.put("next_match_id", CupKeys.ignored);
            tagMap.put("next_match_guest_id", CupKeys.ignored);
            tagMap.put("next_match_guest_name", CupKeys.ignored);
            tagMap.put("next_match_home_id", CupKeys.ignored);
            tagMap.put("next_match_home_name", CupKeys.ignored);
            tagMap.put("next_match_kickoff", CupKeys.ignored);
            tagMap.put("last_points_in_my_team", CupKeys.ignored);
            tagMap.put("played_games", CupKeys.ignored);
            tagMap.put("lockeduntil", CupKeys.ignored);
            tagMap.put("matchday", CupKeys.ignored);   // handled
            tagMap.put("yellow", CupKeys.ignored);
            tagMap.put("penalties", CupKeys.ignored);
            tagMap.put("m_in", CupKeys.ignored);
            tagMap.put("m_out", CupKeys.ignored);
            tagMap.put("goals", CupKeys.ignored);     // handled
            tagMap.put("red", CupKeys.ignored);
            tagMap.put("yellowred", CupKeys.ignored);  // handled
            tagMap.put("grade", CupKeys.ignored);
            tagMap.put("grade_status", CupKeys.ignored); // handled
            tagMap.put("last_updated", CupKeys.ignored);
            tagMap.put("matchdayPoints", CupKeys.matchdayPoints);
            tagMap.put("matchStarted", CupKeys.matchStarted);
            tagMap.put("matchStatus", CupKeys.matchStatus);
            tagMap.put("isLiveExchangeable", CupKeys.liveExchangeable);

            tagMap.put("stats", CupKeys.ignored);
        }
    }

    /**
     * Expects an object named after the method, with a "trends" object whose keys are player ids.
     * Each trend is stored as shirtNumber on the first loaded Player with that id, and ids with no
     * matching Player are skipped. A missing object is logged as a JSONException, but a
     * non-numeric id throws NumberFormatException, which this catch does not handle.
     */
    public void parseTrends(String method, String jsonString,
                            boolean shouldLog) {

        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            if (!jsonObj.has(method)) {
                return;
            }

            JSONObject response = jsonObj.getJSONObject(method);
            JSONObject json_array = response.getJSONObject("trends");
            //---- read trend values
            Iterator<String> it = json_array.keys();
            while (it.hasNext()) {
                String tradableId = it.next();
                int trend = json_array.getInt(tradableId);
                int number = Integer.parseInt(tradableId);
                for (int j = 0; j < this.players.size(); j++) {
                    if (this.players.get(j).playerId == number) {
                        this.players.get(j).shirtNumber = trend;
                        break;
                    }
                }
            }

        } catch (JSONException e) {
            Logging.Write("JSONParsePlayer", "offending string:"
                    + jsonString);
            if (shouldLog) {
                hasError = true; // ignored otherwise
            }
        }
    }

    /**
     * Unwraps the object named after the method. Without a status, the response is handled as a
     * fault, an offers list or an error text. A status other than "OK" is a failure. Otherwise the
     * players array is parsed and the tactic is taken from the response.
     */
    public void parseResponse(String method, String jsonString,
                              boolean shouldLog) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            if (!jsonObj.has(method)) {
                return;
            }

            JSONObject response = jsonObj.getJSONObject(method);

            // When status is missing, every branch that does not return earlier ends at the shared
            // hasError assignment below.
            if (!response.has("status")) {
                // in this case we have an error message
                if (response.has("faultString")) {
                    String errorString = response.getString("faultString");
                    Logging.Write("JSONParsePlayer", errorString);
                } else if (response.has("offers")) {
                    // array of offer elements. We handle them as players
                    JSONArray json_array = response.getJSONArray("offers");
                    // Offer entries go through the same player parsing, and parsePlayers sets
                    // hasError for this path.
                    parsePlayers(json_array, shouldLog);
                    return;
                } else if (response.has("error")) {
                    String errorString = response.getString("error");
                    // These two texts, in any case, mean an empty result, so the list is cleared
                    // and no error is recorded.
                    if (errorString.equalsIgnoreCase("there are no players.")
                            || errorString.equalsIgnoreCase("no players found")) {
                        // an empty player list is not an error
                        this.players.clear();
                        hasError = false;
                        return;
                    } else {
                        Logging.Write("JSONParsePlayer", errorString);
                    }
                }

                hasError = shouldLog;
                return;
            }

            String error_status = response.getString("status");
            if (error_status.compareTo("OK") != 0) {
                hasError = shouldLog;
                return;
            }
            // parsePlayers catches its own exceptions, so the catch below handles only the wrapper
            // reads, such as a missing players array.
            JSONArray json_array = response.getJSONArray("players");
            parsePlayers(json_array, shouldLog);
            // These are read after parsePlayers, so they override any tactic taken from player
            // entries. If both keys exist, tacticStr wins.
            if (response.has("tactic")) {
                tactic = response.getInt("tactic");
            }
            if (response.has("tacticStr")) {
                tactic = response.getInt("tacticStr");
            }

            if (response.has("promotion")) {
                // The promotion dialog is replaced only while stateFlag is set.
                if (AppSession.stateFlag) {
                    AppSession.dialogFactory = new PromoDialog();
                    AppSession.dialogFactory.loadFromJson(response.optJSONObject("promotion"));
                }
            }


        } catch (JSONException e) {
            Logging.Write("JSONParsePlayer", "exception");
            if (shouldLog) {
                hasError = true; // ignored otherwise
            }
        }
    }

    /**
     * Parses text that is a bare JSON array. The full text is logged afterwards whether or not the
     * parse succeeded.
     */
    public void parseJsonText(String jsonString, boolean shouldLog) {
        try {
            JSONArray json_array = new JSONArray(jsonString);
            parsePlayers(json_array, shouldLog);
        } catch (JSONException e) {
            Logging.Write("JSONParsePlayer", "offending string:"
                    + jsonString);
            if (shouldLog) {
                hasError = true; // ignored otherwise
            }
        }


        Logging.Write("JSONParsePlayer", "Player: " + jsonString);


    }

    /**
     * Takes effect for the next parsePlayers call, when "type" keys are checked.
     */
    public void setSkipTypeTag(boolean shouldSkip) {
        this.skipTypeTag = shouldSkip;
    }

    /**
     * Takes effect for the next parsePlayers call, when matchdayPoints values are read.
     */
    public void setUseMatchdayPoints(boolean isEnabled) {
        this.useMatchdayPoints = isEnabled;
    }
}
