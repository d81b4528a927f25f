/*
 * Turns a JSON player-info response into field values on a mutable Player that is passed in, so
 * several responses can be merged into one Player across calls. The constructor first resets the
 * containers and counters that the gameday and season-history steps append to, unless the player
 * is already loaded or expanded. parse builds the JSON object and hands it to parseJSON. parseJSON
 * unwraps the "1" and "current" wrappers by recursion, walks the array and object sections, and
 * sends every other key through the shared attributeMap to a FieldTag switch. It then may derive a
 * bonus from the session's buyout-clause settings and marks the player loaded when gameday stats
 * were read. parseQuotes separately appends quote history in reverse order, and errors from any
 * step are reported through hasError.
 */
package app.parse;

import account.PointsRow;
import account.StatsRow;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;

import app.ui.DateFormats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfoParser
{
  // keys of the player info response
  private enum FieldTag
  {
    /**
     * none and error are never put into attributeMap, so parseJSON's lookup cannot yield them;
     * qdate and qvalue are reached through the JSON keys "date" and "quote".
     */
    none, id, verein, name, vorname, comname,
    kickerid, comunioid, compos, sportalid,
    sportalpic, sportal, spox, hotnews, hotnewsdate,
    hotnewsid, transfermarkt, weltfussball, comnameesc,
    kickerlink, comuniolink, imagelink, logolink, qdate, qvalue, avgGrade,
    avgPoints, status, status_info, last_points, is_own_player, owner_name,
    owner_id, player_on_exchangemarket, is_accepting_offer, locked_until, pos,
    purchase_price, price, club_id, offer_id, has_own_offer, points, recommendedprice, paidBuyoutClause, buyoutClauseBlockDays, buyoutClausePaidBy, buyoutClausePaidPrice,
    external_player_comparison_url, error
  }
  /**
   * Raw map from JSON key to FieldTag, static so it is built once by initAttributeMap and then
   * shared by every parser instance.
   */
  private static HashMap attributeMap;

  /**
   * Reformats the "dob" value with dateFormat and quote dates with dayMonthFormat.
   */
  private final DateFormats dateParser = new DateFormats();

  private Player player;
  /**
   * When true, an external link whose name equals "hot news" (ignoring case) is dropped in
   * parseExternalLink.
   */
  private boolean skipHotNews;

  /**
   * Set by a failed parse or parseQuotes, or by a "status" value of "error"; nothing in this class
   * ever sets it back to false.
   */
  private boolean hasError = false;

  /**
   * Records whether the current parseJSON invocation read a "playerstats" array; parseJSON turns
   * it into player.isLoaded at the end and then clears it.
   */
  private boolean statsParsed = false;

  public boolean hasError()
  {
    return hasError;
  }

  /**
   * Gameday parsing is skipped once the player is loaded and history parsing once it is expanded,
   * so containers and counters are reset only when those steps will refill them. penaltiesWon,
   * penaltiesMissed and penaltiesSaved are not reset here.
   */
  public PlayerInfoParser(Player player, boolean skipHotNews)
  {
    this.player = player;
    this.skipHotNews = skipHotNews;
    if (!this.player.isLoaded)
    {
      this.player.matchEvents = new HashMap<String, StatsRow>();

      this.player.assists = 0;
      this.player.yellowCards = 0;
      this.player.redCards = 0;
      this.player.ownGoals = 0;
      this.player.cleanSheets = 0;
      this.player.goalsScored = 0;
    }
    if (!this.player.isExpanded) this.player.statsRows = new ArrayList<PointsRow>();

    this.player.clearLists();
  }

  /**
   * Any JSONException from getInt, such as a missing key or a non-numeric value, yields 0, so
   * callers cannot tell a missing value from a real zero.
   */
  private int getIntOrZero(JSONObject o, String name)
  {
    int ival = 0;
    try
    {
      ival = o.getInt(name);
    }
    catch (JSONException e)
    {
    }

    return ival;
  }

  /**
   * Does nothing once the map exists. Several JSON keys differ from their tag names, for example
   * "isOwnPlayer" maps to is_own_player and "offerid" maps to offer_id.
   */
  private void initAttributeMap()
  {
    if (attributeMap == null)
    {
      attributeMap = new HashMap<String, FieldTag>();
      attributeMap.put("id", FieldTag.id);
      attributeMap.put("verein", FieldTag.verein);
      attributeMap.put("name", FieldTag.name);
      attributeMap.put("vorname", FieldTag.vorname);
      attributeMap.put("comname", FieldTag.comname);
      attributeMap.put("kickerid", FieldTag.kickerid);
      attributeMap.put("comunioid", FieldTag.comunioid);
      attributeMap.put("compos", FieldTag.compos);
      attributeMap.put("sportalid", FieldTag.sportalid);
      attributeMap.put("sportal", FieldTag.sportal);
      attributeMap.put("spox", FieldTag.spox);
      attributeMap.put("sportalpic", FieldTag.sportalpic);
      attributeMap.put("hotnews", FieldTag.hotnews);
      attributeMap.put("hotnewsdate", FieldTag.hotnewsdate);
      attributeMap.put("hotnewsid", FieldTag.hotnewsid);
      attributeMap.put("transfermarkt", FieldTag.transfermarkt);
      attributeMap.put("weltfussball", FieldTag.weltfussball);
      attributeMap.put("comnameesc", FieldTag.comnameesc);
      attributeMap.put("kickerlink", FieldTag.kickerlink);
      attributeMap.put("comuniolink", FieldTag.comuniolink);
      attributeMap.put("imagelink", FieldTag.imagelink);
      attributeMap.put("logolink", FieldTag.logolink);
      attributeMap.put("date", FieldTag.qdate);
      attributeMap.put("quote", FieldTag.qvalue);
      attributeMap.put("avgGrade", FieldTag.avgGrade);
      attributeMap.put("avgPoints", FieldTag.avgPoints);
      attributeMap.put("status", FieldTag.status);
      attributeMap.put("status_info", FieldTag.status_info);
      attributeMap.put("last_points", FieldTag.last_points);
      attributeMap.put("isOwnPlayer", FieldTag.is_own_player);
      attributeMap.put("ownerName", FieldTag.owner_name);
      attributeMap.put("ownerId", FieldTag.owner_id);
      attributeMap.put("playerOnExchangemarket", FieldTag.player_on_exchangemarket);
      attributeMap.put("isAcceptingOffer", FieldTag.is_accepting_offer);
      attributeMap.put("lockedUntil", FieldTag.locked_until);
      attributeMap.put("pos", FieldTag.pos);
      attributeMap.put("purchase_price", FieldTag.purchase_price);
      attributeMap.put("price", FieldTag.price);
      attributeMap.put("club_id", FieldTag.club_id);
      attributeMap.put("offerid", FieldTag.offer_id);
      attributeMap.put("hasOwnOffer", FieldTag.has_own_offer);
      attributeMap.put("points", FieldTag.points);
      attributeMap.put("recommendedprice", FieldTag.recommendedprice);
      attributeMap.put("paidBuyoutClause", FieldTag.paidBuyoutClause);
      attributeMap.put("buyoutClauseBlockDays", FieldTag.buyoutClauseBlockDays);
      attributeMap.put("buyoutClausePaidBy", FieldTag.buyoutClausePaidBy);
      attributeMap.put("buyoutClausePaidPrice", FieldTag.buyoutClausePaidPrice);
      attributeMap.put("external_player_comparison_url", FieldTag.external_player_comparison_url);
    }
  }

  private void parseExtendedInfo(JSONObject childObject)
  {
    try {
      // The fields are assigned in order, so if "nationality" is missing, noteLine is already set
      // while the later fields keep their old values. The numeric fields fall back to 0 through
      // getIntOrZero instead of failing.
      this.player.noteLine = dateParser.reformatDate(childObject.getString("dob"), dateParser.dateFormat);
      this.player.noteLineAlt = childObject.getString("nationality");
      this.player.bonusPoints = getIntOrZero(childObject, "height");
      this.player.deductions = getIntOrZero(childObject, "weight");
      this.player.ownerCount = getIntOrZero(childObject, "jerseyNumber");
   } catch (JSONException e) {
    Logging.Write("JSONParsePlayerInfo", "exception parsing season history");
  }
  }


  /**
   * Links named "comanalytics" (any case) are always dropped. A link named exactly
   * "external_player_comparison_url" (case-sensitive) goes to player.note. Every other link is
   * passed to addLink.
   */
  private void parseExternalLink(JSONObject childObject)
  {
    try {
      String name = childObject.getString("name");
      String link = childObject.getString("url");
      if (name.compareToIgnoreCase("comanalytics") == 0) return;
      if (this.skipHotNews && name.compareToIgnoreCase("hot news") == 0) return;
      if (name.compareTo("external_player_comparison_url") == 0) this.player.note = link;
      else   this.player.addLink(name, link);
    } catch (JSONException e) {
      Logging.Write("JSONParsePlayerInfo", "exception parsing season history");
    }
  }

  private void parseGameday(JSONObject childObject)
  {
    // Prevents a repeated parse of a loaded player from adding the same gamedays to matchEvents
    // and the totals a second time.
    if (this.player.isLoaded) return;

    try
    {
      StatsRow r = new StatsRow();
      r.played = getIntOrZero(childObject, "gameday");
      r.wins = getIntOrZero(childObject, "fieldgoals");
      r.draws = getIntOrZero(childObject, "penalties");
      r.losses = getIntOrZero(childObject, "points");
      r.suspensions = getIntOrZero(childObject, "yellow");
      r.rank = getIntOrZero(childObject, "owngoals");
      // getString throws when "grade", "home_name" or "guest_name" is missing. All three calls
      // come before any accumulation, so such a row is dropped whole and no total changes.
      r.label = childObject.getString("grade");
      r.goals = getIntOrZero(childObject, "sub_in");
      r.assists = getIntOrZero(childObject, "sub_out");
      r.yellowCards = getIntOrZero(childObject, "yellowred");
      r.redCards = getIntOrZero(childObject, "red");
      r.subtitle = childObject.getString("home_name");
      r.caption = childObject.getString("guest_name");
      r.homeTeamId = getIntOrZero(childObject, "home_id");
      r.awayTeamId = getIntOrZero(childObject, "guest_id");
      if (childObject.has("assists"))
      {
        // some responses carry a few values more
        r.highlighted = true;
        r.substitutes = getIntOrZero(childObject, "assists");
        r.benchCount = getIntOrZero(childObject, "penalties_saved");
        r.minutes = getIntOrZero(childObject, "clean_sheet");
        // accumulated history stats
        this.player.penaltiesWon += r.substitutes;
        this.player.penaltiesMissed += r.benchCount;
        this.player.penaltiesSaved += r.minutes;
      }

      // add to list, with a unique two-digit key per gameday
      String rankLabel = Integer.toString(r.played);
      // Pads to two digits, for example gameday 5 becomes "05", so string keys sort in gameday
      // order up to 99.
      if (rankLabel.length() < 2) rankLabel = "0" + rankLabel;

      String check = rankLabel;
      String rankLabelNew;
      int count = 1;
      // Duplicate gamedays get a counter suffix. With "05" taken, the next row goes to "051" and
      // the one after to "052"; a missing gameday becomes "00".
      while (this.player.matchEvents.containsKey(check))
      {
        rankLabelNew = rankLabel + count;
        check = rankLabelNew;
        count += 1;
      }
      this.player.matchEvents.put(check, r);
      // accumulate values
      this.player.assists = this.player.assists + r.wins;
      this.player.yellowCards = this.player.yellowCards + r.draws;
      this.player.redCards = this.player.redCards + r.suspensions;
      this.player.ownGoals = this.player.ownGoals + r.yellowCards;
      this.player.cleanSheets = this.player.cleanSheets + r.redCards;
      this.player.goalsScored++;
    } catch (JSONException e) {
      Logging.Write("JSONParsePlayerInfo", "exception parsing gameday");
    }
  }

  private void parseSeasonHistory(JSONObject childObject)
  {
    // Once history has been read, isExpanded is true and later "historic" arrays are ignored. A
    // row without "season" is logged and skipped.
    if (!player.isExpanded) {
      try
      {
        PointsRow r = new PointsRow();
        r.title = childObject.getString("season");
        r.value = getIntOrZero(childObject, "points");
        r.position = getIntOrZero(childObject, "eventId");

        this.player.statsRows.add(r);
      } catch (JSONException e) {
        Logging.Write("JSONParsePlayerInfo", "exception parsing season history");
      }
    }
  }


  private boolean parseBool(String bool)
  {
    // True for "true" in any case or a string that parses to exactly 1. "1.0", "yes" and "2" all
    // give false.
    return (bool.equalsIgnoreCase("true") || parseInt(bool) == 1);
  }

  private int parseInt(String number)
  {
    return parseIntOr(number, 0);
  }

  /**
   * Any exception gives the default, including an out-of-range value: "3000000000" exceeds int and
   * returns defvalue.
   */
  private int parseIntOr(String number, int defvalue)
  {
    int parsed = defvalue;
    try
    {
      parsed = Integer.parseInt(number);
    }
    catch (Exception ex)
    {
    }
    return parsed;
  }

  private long parseLongOr(String number, long defvalue)
  {
    long parsed = defvalue;
    try
    {
      parsed = Long.parseLong(number);
    }
    catch (Exception ex)
    {
    }
    return parsed;
  }


  /**
   * On any exception the player keeps the fields already assigned before the failure, and hasError
   * is set.
   */
  public void parse(String content)
  {
    initAttributeMap();
    try
    {
      parseJSON(new JSONObject(content));
    }
    catch (Exception ex)
    {
      Logging.Write("JSONParsePlayerInfo", "exception");
      hasError = true;
    }
  }

  /**
   * Public, so an already-built JSONObject can be passed in directly; it builds attributeMap
   * itself because the parse call may be bypassed.
   */
  public void parseJSON(JSONObject object) throws JSONException
  {
    // When a "1" wrapper is present, only that child is parsed and every other key at this level
    // is ignored.
    if (object.has("1")) {
      parseJSON(object.getJSONObject("1"));
    }
    else {
      initAttributeMap();

      Iterator<?> keys = object.keys();
      // walk the keys
      while (keys.hasNext())
      {
        String key = (String) keys.next();

        if (key.equalsIgnoreCase("current"))
        {
          // The nested call also runs the bonus step and the isLoaded step at its own end, before
          // this loop goes on.
          parseJSON(object.getJSONObject("current"));
        }
        else if (key.equalsIgnoreCase("playerstats"))
        {
          JSONArray gameDays = object.getJSONArray("playerstats");
          for (int i = 0; i < gameDays.length(); i++)
          {
            parseGameday(gameDays.getJSONObject(i));
          }
          // Set even for an empty array, so an empty "playerstats" still marks the player loaded.
          this.statsParsed = true;
        }
        else if (key.equalsIgnoreCase("historic"))
        {
          JSONArray history = object.getJSONArray("historic");
          for (int i = 0; i < history.length(); i++)
          {
            parseSeasonHistory(history.getJSONObject(i));
          }
          // Set even when every row failed, so history is never read again for this player.
          this.player.isExpanded = true;
        }
        else if (key.equalsIgnoreCase("externalLinks"))
        {
          // skipped when sent as an array instead of an object
          if (object.optJSONArray("externalLinks") != null) continue;

          JSONObject itemSet = object.getJSONObject("externalLinks");
          Iterator<?> foo = itemSet.keys();
          // walk the keys
          while (foo.hasNext()) {
            String k1 = (String) foo.next();
            JSONObject itm = itemSet.getJSONObject(k1);
            parseExternalLink(itm);
          }
        }
        else if (key.equalsIgnoreCase("extendedInfo"))
        {
          // skipped when sent as an array instead of an object
          if (object.optJSONArray("extendedInfo") !=null) continue;
          parseExtendedInfo(object.getJSONObject("extendedInfo"));
        }
        else {
          // handle normal kv pairs
          FieldTag tag = (FieldTag) attributeMap.get(key);
          if (tag == null)
          {
            Logging.Write("JSONParsePlayerInfo", "tag not known! " + key);
          }
          else
          {
            String value = object.getString(key);
            switch (tag) {
              case external_player_comparison_url:
                this.player.note = value;
                break;
              case name:
                this.player.country = value;
                break;
              case vorname:
                this.player.firstName = value;
                break;
              case last_points:
                // Suffix markers set pointsState and are stripped before parsing. For example "5*"
                // gives substitute with 5, "(7)" gives scoredbutnotinlineup with 7, and "-" gives
                // didnotscore with 0.
                if (value.contains("*"))
                {
                  this.player.pointsState = Player.PointsState.substitute;
                  value = value.replace("*", "");
                }
                else if (value.contains("("))
                {
                  this.player.pointsState = Player.PointsState.scoredbutnotinlineup;
                  value = value.replace("(", "");
                  value = value.replace(")", "");
                }
                else if (value.compareTo("-") == 0)       // remove "-"
                {
                  this.player.pointsState = Player.PointsState.didnotscore;
                  value = "0";
                }
                else
                {
                  this.player.pointsState = Player.PointsState.scored;
                }
                // If the cleaned value is not an integer, lastScore keeps its old value while
                // pointsState has already been changed.
                try
                {
                  this.player.lastScore = Integer.parseInt(value);
                }
                catch (NumberFormatException e)
                {
                  Logging.Write("JSONParsePlayerInfo", "lastpoints: " + value);
                }
                Logging.Write("JSONParsePlayerInfo", "lastpoints: " + value);
                break;
              case pos:
                this.player.position = Player.parsePosition(value);
                break;
              case spox:
                this.player.addLink("spox.com", value);
                break;
              case sportal:
                this.player.addLink("sportal.de", value);
                break;
              case transfermarkt:
                this.player.addLink("transfermarkt.de", value);
                break;
              case weltfussball:
                this.player.addLink("weltfussball.de", value);
                break;
              case hotnewsdate:
                this.player.hotNewsText = value;
                break;
              case hotnews:
                this.player.hotNews = value;
                break;
              case kickerlink:
                Logging.Write("JSONParsePlayerInfo", "ignoring kickerlink");
                break;
              case price:
                // The -10000 default marks an unparsable value; goals is read again by the bonus
                // step below.
                this.player.goals = parseIntOr(value, -10000);
                break;
              case recommendedprice:
                this.player.matchPoints = parseIntOr(value, -10000);

                break;
              case purchase_price:
                this.player.offerAmount = parseIntOr(value, -10000);
                break;
              case points:
                this.player.gamePoints = parseIntOr(value, -10000);
                break;

              case qvalue:
                // Each "quote" and "date" key adds one entry to the player's scores and quote
                // links respectively.
                this.player.addScore(parseInt(value));
                break;
              case qdate:
                this.player.addQuoteLink(dateParser.reformatDate(value, dateParser.dayMonthFormat));
                break;
              case avgPoints:
                this.player.teamNote = value;
                break;
              case avgGrade:
                this.player.teamSummary = value;

                break;
              case hotnewsid:
                this.player.forumTopicId = value;
                break;
              case club_id:
                this.player.teamId = parseInt(value);
                break;
              case offer_id:
                // Uses the current marketValue as the fallback, so an unparsable value leaves it
                // unchanged.
                this.player.marketValue = parseLongOr(value, this.player.marketValue);
                break;
              case has_own_offer:
                this.player.isHighlighted = parseBool(value);
                break;
              case status:
                // Parsing continues after "error"; only hasError records it, and injury is not
                // changed.
                if (value.equalsIgnoreCase("error"))
                {
                  hasError = true;
                }
                else
                {
                  this.player.injury = Player.parseInjuryStatus(value);
                }
                break;
              case status_info:
                this.player.warningText = value;
                break;

              // information not parsed:

              case is_own_player:
              case locked_until:
                break;

              case owner_name:
                this.player.statusDetail = value;
                break;
              case owner_id:
                this.player.matchday = parseInt(value);
                break;
              case player_on_exchangemarket:
                this.player.hasPlayed = parseBool(value);
                break;
              case is_accepting_offer:
                this.player.acceptingOffer = parseBool(value);
                break;
              case paidBuyoutClause:
                this.player.hasLink = parseBool(value);
                break;
              case buyoutClauseBlockDays:
                this.player.pointsAdjust = parseInt(value);
                break;
              case buyoutClausePaidBy:
                this.player.bidCount = parseInt(value);
                break;
              case buyoutClausePaidPrice:
                this.player.counterCount = parseInt(value);
                break;
              default:
                Logging.Write("JSONParsePlayerInfo", "ignore: " + key + " " + value);
                break;
            }
          }
        }
      }

      // fixup bonus for unpaid exit clause
      if (AppSession.currentUser != null) {
        if ((this.player.bonus < 0) && AppSession.currentUser.getExtras().hasBuyoutClause && AppSession.currentUser.getExtras().buyoutClause.isTrue() && !this.player.hasLink)
        {
          // calculate bonus
          float bonusFactor = AppSession.currentUser.getExtras().buyoutClauseFactor.getFloatValue();
          // The product is truncated toward zero, for example goals 1000000 with factor 1.5 gives
          // bonus 1500000.
          int bonusPoints = (int) (this.player.goals * bonusFactor);
          this.player.bonus = bonusPoints;
        }
      }


      // isLoaded becomes true only when this same invocation read "playerstats". It then stops
      // both the constructor reset and parseGameday for this player.
      if (this.statsParsed) this.player.isLoaded = true;
      this.statsParsed = false;
    }
  }

  /**
   * Reads the array from last to first: for length 3 the indices are 2, 1, 0. Each element adds an
   * injury status, a quote link and a score. A missing key stops the loop and sets hasError, and
   * the entries already added remain. A non-integer "quote" is added as 0.
   */
  public void parseQuotes(JSONArray values)
  {
    try
    {
      // add values in reverse order
      for (int i = 0; i < values.length(); i++)
      {
        JSONObject next = values.getJSONObject(values.length() - i - 1);

        // check injury state
        player.addInjuryStatus(Player.parseInjuryStatus(next.getString("status")));

        String rawDate = next.getString("tick");
        this.player.addQuoteLink(dateParser.reformatDate(rawDate,dateParser.dayMonthFormat));
        this.player.addScore(parseInt(next.getString("quote")));

      }
    } catch (Exception e)
    {
      Logging.Write("JSONParsePlayerInfo", "exception");
      hasError = true;
    }
  }

}
