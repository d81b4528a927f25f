/*
 * Turns a JSON news response into a Vector of NewsEntry objects. parse checks the top-level status
 * and passes the "newsitems" array to parseNewsItems. That method maps each item's keys through a
 * static tag table to NewsEntry setters, builds polls with parsePoll, and parses nested comments
 * with a separate NewsParser whose items become the entry's children. Failures are not thrown:
 * they set hasError and end processing of the current array, keeping entries already collected.
 * The tag tables are built lazily and shared by all instances.
 */
package app.parse;

import account.NewsEntry;
import app.bookmaker.ExchangeOffer;
import app.bookmaker.PollWidget;
import app.ui.DateFormats;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.AppSession;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

    public class NewsParser {
        /**
         * Tags group JSON keys: several keys share one tag, and ignored marks keys that are
         * recognised but set nothing.
         */
        private enum NewsTag {none, status, date, from, message, title, newsid, ownerid, poll, comments, placed, externalPartnerInfoTopScorer, type, ignored}
        /**
         * Built once by initTagMaps and shared by every instance. The map uses raw types, so
         * lookups are cast back to NewsTag.
         */
        private static HashMap newsTagMap;

        private enum PollTag {none, ownVote, locked, endTime, description, options}
        private static HashMap pollTagMap;

        /**
         * A single DateFormats object is handed to every entry and poll this parser creates.
         */
        private final DateFormats registration = new DateFormats();
        private final Vector items = new Vector();
        /**
         * Outside parse it is only ever set to true; parse is the one place that can clear it.
         */
        private boolean hasError = false;

        public NewsParser() {
        }

        /**
         * Can be called repeatedly, since each table is filled only while its field is null.
         * parsePoll reads pollTagMap without calling this, so it depends on parseNewsItems having
         * run it first.
         */
        private void initTagMaps() {
            if (NewsParser.newsTagMap == null) {
                newsTagMap = new HashMap();
                newsTagMap.put("status", NewsTag.status);
                newsTagMap.put("date", NewsTag.date);
                newsTagMap.put("from", NewsTag.from);
                newsTagMap.put("name", NewsTag.from);
                newsTagMap.put("message", NewsTag.message);
                newsTagMap.put("body", NewsTag.message);
                newsTagMap.put("title", NewsTag.title);
                newsTagMap.put("newsid", NewsTag.newsid);
                newsTagMap.put("ownerid", NewsTag.ownerid);
                newsTagMap.put("playerid", NewsTag.ownerid);
                newsTagMap.put("poll", NewsTag.poll);
                newsTagMap.put("comments", NewsTag.comments);
                newsTagMap.put("sticky", NewsTag.ignored);
                newsTagMap.put("recipientId", NewsTag.ignored);
                newsTagMap.put("recipientName", NewsTag.ignored);
                newsTagMap.put("lastEdit", NewsTag.ignored);
                newsTagMap.put("type", NewsTag.type);
                newsTagMap.put("contentType", NewsTag.ignored);
                newsTagMap.put("placed", NewsTag.placed);
                newsTagMap.put("externalPartnerInfoTopScorer", NewsTag.externalPartnerInfoTopScorer);
            }
            if (NewsParser.pollTagMap == null) {
                pollTagMap = new HashMap();
                pollTagMap.put("ownVote", PollTag.ownVote);
                pollTagMap.put("locked", PollTag.locked);
                pollTagMap.put("endTime", PollTag.endTime);
                pollTagMap.put("description", PollTag.description);
                pollTagMap.put("options", PollTag.options);
            }
        }

        /**
         * Appends one NewsEntry per array element to items. An element is added only after all its
         * keys are applied. An exception anywhere, such as a non-numeric newsid, drops the element
         * being built and every later one, keeps earlier ones, and sets hasError.
         */
        private void parseNewsItems(JSONArray array) {
            NewsTag tag;
            NewsEntry newsItem;
            JSONObject jsonNewsItem;
            String strValue;
            JSONArray jsonChildArray;

            initTagMaps();

            try {
                for (int i = 0; i < array.length(); i++) {
                    jsonNewsItem = array.getJSONObject(i);

                    Iterator<String> iterator = jsonNewsItem.keys();
                    newsItem = new NewsEntry(registration);
                    while (iterator.hasNext()) {
                        String currKey = iterator.next();
                        tag = (NewsTag) newsTagMap.get(currKey);
                        if (tag == null) {
                            Logging.Write("comjsonparsenews", "tag not known! " + currKey);
                            continue;
                        }

                        // Poll is the only tag read as a nested object. Every other tag, ignored
                        // ones included, goes through getString before the switch.
                        if (tag == NewsTag.poll) {
                            newsItem.setThread(parsePoll(jsonNewsItem.getJSONObject("poll")));
                            continue;
                        }

                        strValue = jsonNewsItem.getString(currKey);
                        switch (tag) {
                            case status:
                                if (strValue.equalsIgnoreCase("nok")) {
                                    hasError = true;
                                }
                                break;
                            case date:
                                newsItem.setDate(strValue);
                                break;
                            case from:
                                newsItem.setPoster(strValue);
                                break;
                            case message:
                                // contentType is looked up on the item itself, so the result does
                                // not depend on key order. For JSON content, the HTML entity
                                // &quot; is turned back into a quote before parsing. A
                                // TRANSFER_EXCHANGE object is rendered by ExchangeOffer, and any
                                // other type leaves the text unset. Text that fails to parse, or
                                // has no type, is used as is after the replacement.
                                if (jsonNewsItem.has("contentType") && jsonNewsItem.getString("contentType").equalsIgnoreCase("json")) {
                                    strValue = strValue.replace("&quot;", "\"");
                                    try {
                                        JSONObject customNewsObj = new JSONObject(strValue);
                                        if (customNewsObj.getString("type").equalsIgnoreCase("TRANSFER_EXCHANGE")) {
                                            ExchangeOffer customNews = new ExchangeOffer(customNewsObj);
                                            newsItem.sanitizeText(customNews.toHtml());
                                        }
                                    } catch (JSONException ex) {
                                        newsItem.sanitizeText(strValue);
                                    }
                                } else {
                                    newsItem.sanitizeText(strValue);
                                }
                                break;
                            case title:
                                newsItem.setHeadline(strValue);
                                break;
                            case newsid:
                                // Long.valueOf throws NumberFormatException on non-numeric text,
                                // which reaches the outer catch and stops the array.
                                newsItem.setId(Long.valueOf(strValue));
                                break;
                            case ownerid:
                                newsItem.setTimestamp(Long.valueOf(strValue));
                                break;
                            case comments:
                                // Nested comments are parsed by a new parser, so its hasError is
                                // not carried into this one. Nesting recurses as deep as the data
                                // goes.
                                jsonChildArray = new JSONArray(strValue);
                                NewsParser parser = new NewsParser();
                                parser.parseNewsItems(jsonChildArray);
                                newsItem.setChildren(parser.getItems());
                                break;
                            case placed:
                                // The placed value is an object whose "scalar" field holds the
                                // date. Both this key and date call setDate, so the one iterated
                                // last wins.
                                strValue = (new JSONObject(strValue)).getString("scalar");
                                newsItem.setDate(strValue);
                                break;
                            case externalPartnerInfoTopScorer:
                                String name = "";
                                String link = "";
                                String description = "";
                                try {
                                    JSONObject payload = new JSONObject(strValue);
                                    if (payload.has("name")) {
                                        name = payload.getString("name");
                                    }
                                    if (payload.has("url")) {
                                        link = payload.getString("url");
                                    }
                                    if (payload.has("linkText")) {
                                        description = payload.getString("linkText");
                                    }
                                    // A link is attached only when url and linkText are both
                                    // non-empty; name is optional and defaults to empty. A
                                    // malformed payload is logged, and the entry still gets its
                                    // other fields.
                                    if ((link.length() > 0) && (description.length() > 0)) {
                                        newsItem.setLink(link, description, name);
                                    }
                                } catch (JSONException ex) {
                                    Logging.Write("comjsonparsenews", "exception");
                                }
                                break;
                            case type:
                                newsItem.setType(strValue);
                                break;
                        }
                    }
                    // Runs after all keys, so the text is final. With an active session, a
                    // best-lineup entry has each relative photo reference of the form
                    // ./tradablePhoto.phtml/s/<digits>.gif replaced by an absolute photo address
                    // for the same digits, plus a 50% width attribute.
                    if (AppSession.hasActiveSession() && (newsItem.getType() == NewsEntry.NewsType.Type_BEST_LINEUP)) {
                        String text = newsItem.getText2();
                        String out = text.replaceAll("\\./tradablePhoto\\.phtml/s/([0-9]*)\\.gif\"", "https://www.comunio.com/api/players/$1/photo?size=b\" width=\"50%\"");
                        newsItem.sanitizeText(out);
                    }
                    items.addElement(newsItem);
                }
            } catch (Exception e) {
                Logging.Write("comjsonparsenews", "exception");
                hasError = true;
            }
        }

        /**
         * Builds a PollWidget from the poll object's keys. JSONException is caught per key, so a
         * bad option list loses only the options not yet added, and the remaining keys still
         * apply.
         */
        private PollWidget parsePoll(JSONObject obj) {
            PollWidget widget = new PollWidget(registration);
            int votes;
            String description;
            JSONObject curr;
            JSONArray options;

            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String currKey = iterator.next();
                PollTag tag = (PollTag) pollTagMap.get(currKey);
                if (tag == null) {
                    Logging.Write("comjsonparsenews", "tag not known! " + currKey);
                    continue;
                }
                try {
                    if (tag == PollTag.options) {
                        options = obj.getJSONArray("options");
                        for (int i = 0; i < options.length(); i++) {
                            curr = options.getJSONObject(i);
                            votes = curr.getInt("votes");
                            widget.addOption(curr.getInt("index"), votes, curr.getString("description"));
                        }
                        continue;
                    }

                    description = obj.getString(currKey);
                    switch (tag) {
                        case ownVote:
                            // A non-numeric vote becomes index 0.
                            widget.setSelectedIndex(parseSafeInt(description));
                            break;
                        case endTime:
                            widget.setEndDate(description);
                            break;
                        case locked:
                            // Counts are hidden only when locked reads exactly 1; "0", "true" or
                            // any other text leaves them shown.
                            widget.setHideCounts(parseSafeInt(description) == 1);
                            break;
                        case description:
                            widget.setTitle(description);
                            break;
                        default:
                            Logging.Write("comjsonparsenews", "unknown poll tag " + currKey);
                            break;
                    }
                } catch (JSONException ex) {
                }
            }
            return widget;
        }

        /**
         * Returns 0 for any text Integer.parseInt rejects, without logging: "7" gives 7, "" gives
         * 0.
         */
        private int parseSafeInt(String value) {
            int ret = 0;
            try {
                ret = Integer.parseInt(value);
            } catch (Exception e) {
                // value stays 0
            }
            return ret;

        }

        /**
         * Returns the live vector, not a copy, and items is never cleared, so later parse calls on
         * this instance append to what the caller already holds.
         */
        public Vector getItems() {
            return items;
        }

        public boolean hasError() {
            return hasError;
        }

        /**
         * hasError starts as true and is cleared only by a status of "ok" in any case. A missing
         * or different status therefore marks an error, but the items are still parsed.
         * parseNewsItems can set it back to true and never clears it. Invalid JSON or a missing
         * newsitems array also sets it.
         */
        public void parse(String jsonStr) {
            initTagMaps();

            try {
                JSONObject parent = new JSONObject(jsonStr);
                hasError = true;
                if (parent.has("status")) {
                    String strValue = parent.getString("status");
                    if (strValue.equalsIgnoreCase("ok")) {
                        hasError = false;
                    }
                }
                parseNewsItems(parent.getJSONArray("newsitems"));
            } catch (Exception e) {
                Logging.Write("comjsonparsenews", "exception");
                hasError = true;
            }
        }

        @Override
        public String toString() {
            // Each entry's toString goes on its own line beneath the "News:" header.
            StringBuilder output = new StringBuilder("News:\n");
            for (int i = 0; i < items.size(); i++) {
                output.append(items.elementAt(i).toString());
                output.append("\n");
            }
            return output.toString();
        }
    }
