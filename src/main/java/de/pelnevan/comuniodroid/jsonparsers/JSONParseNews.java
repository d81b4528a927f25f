/*
 * Turns a JSON news response into a list of ComNewsEntry objects plus an error flag. parse reads
 * the top-level object, sets the error flag from its status, and hands the "newsitems" array to
 * parseNewsItems. That method maps each key of each item through a static tag table to fill one
 * entry; nested "poll" objects go through parsePoll, and embedded "comments" arrays are parsed
 * recursively by a fresh parser. Entries accumulate in the instance's vector and are read
 * afterwards through getComNews and getError. The tag tables are static and filled lazily, so all
 * instances share them.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.ComNewsEntry;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.DateHelper;
import de.pelnevan.comuniodroid.data.ExchangeOffer;
import de.pelnevan.comuniodroid.data.NewsPoll;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseNews {
	/**
	 * Targets for JSON keys; several keys may share a tag (for example "name" and "from" both map
	 * to from), and keys mapped to ignored are known but skipped.
	 */
	private enum NewsTag {none, status, date, from, message, title, newsid, ownerid, poll, comments,
        placed, externalPartnerInfoTopScorer, type, ignored};
	/**
	 * Null until initTagMaps first runs, then shared by every instance.
	 */
	private static HashMap<String,NewsTag> newsTags = null;
	private enum PollTag {none, ownVote, locked, endTime, description, options};
	private static HashMap<String,PollTag> pollTags = null;
	
	/**
	 * One helper handed to every entry and poll this parser creates.
	 */
	private final DateHelper dateHelper = new DateHelper();
	/**
	 * Never cleared by parse, so parsing twice with the same instance appends the second result to
	 * the first.
	 */
	private final Vector<ComNewsEntry> newsEntries = new Vector<ComNewsEntry>();
	/**
	 * Set by the top-level status, by any item whose own status is "nok", or by any exception;
	 * items only ever set it to true.
	 */
	private boolean error = false;
	
	/**
	 * Each map is filled only while null, so repeated calls cost a null check; parseNewsItems
	 * calls this itself because the recursive comment parser reaches it without going through
	 * parse.
	 */
	private void initTagMaps() {
		/* fill map of Comunio news tags, if not already done */
		if (newsTags == null) {
			newsTags = new HashMap<String,NewsTag>();
			newsTags.put("status", NewsTag.status);
			newsTags.put("date", NewsTag.date);
			newsTags.put("from", NewsTag.from);
			newsTags.put("name", NewsTag.from);
			newsTags.put("message", NewsTag.message);
			newsTags.put("body", NewsTag.message);
			newsTags.put("title", NewsTag.title);
			newsTags.put("newsid", NewsTag.newsid);
			newsTags.put("ownerid", NewsTag.ownerid);
			newsTags.put("playerid", NewsTag.ownerid);
			newsTags.put("poll", NewsTag.poll);
			newsTags.put("comments", NewsTag.comments);
			newsTags.put("sticky", NewsTag.ignored);
			newsTags.put("recipientId", NewsTag.ignored);
			newsTags.put("recipientName", NewsTag.ignored);
			newsTags.put("lastEdit", NewsTag.ignored);
			newsTags.put("type", NewsTag.type);
			newsTags.put("contentType", NewsTag.ignored);
			newsTags.put("placed", NewsTag.placed);
			newsTags.put("externalPartnerInfoTopScorer", NewsTag.externalPartnerInfoTopScorer);
		}
		/* fill map of Comunio poll tags, if not already done */
		if (pollTags == null) {
			pollTags = new HashMap<String,PollTag>();
			pollTags.put("ownVote", PollTag.ownVote);
			pollTags.put("locked", PollTag.locked);
			pollTags.put("endTime", PollTag.endTime);
			pollTags.put("description", PollTag.description);
			pollTags.put("options", PollTag.options);
		}
	}
	
	/**
	 * Appends one entry per array element, in order; any uncaught exception ends the loop, keeps
	 * entries already added, drops the current one and sets error.
	 */
	private void parseNewsItems(JSONArray newsitems) {
	    initTagMaps();
	    try {
	        for (int i=0; i < newsitems.length(); i++) {
	            JSONObject newsitem = newsitems.getJSONObject(i);
	            Iterator<String> keys = newsitem.keys();
	            ComNewsEntry entry = new ComNewsEntry(dateHelper);
	            while(keys.hasNext()) {
	                String key = keys.next();
	                NewsTag tag = newsTags.get(key);
	                // Unknown keys are logged and skipped instead of failing the item.
	                if (tag == null) {
	                    Logging.Write("comjsonparsenews", "tag not known! " + key);
	                    continue;
	                }
	                // Handled before getString because the poll value is an object read field by
	                // field.
	                if (tag == NewsTag.poll) {
	                    entry.setPoll(parsePoll(newsitem.getJSONObject("poll")));
	                    continue;
	                }
	                String value = newsitem.getString(key);
	                switch(tag)
	                {
	                case status:
	                    // A per-item "nok" marks the whole parse as failed, yet the item is still
	                    // kept.
	                    if (value.equalsIgnoreCase("nok"))
	                        error = true;
	                    break;
	                case date:
	                    entry.setDate(value);
	                    break;
	                case from:
	                    entry.setPoster(value);
	                    break;
	                case message:
	                    /* JSON content arrives with HTML-escaped quotes: unescape them before parsing */
	                    if (newsitem.has("contentType") && newsitem.getString("contentType").equalsIgnoreCase("json")) {
	                        value = value.replace("&quot;", "\"");
	                        try {
	                            JSONObject jsMessage = new JSONObject(value);
	                            if (jsMessage.getString("type").equalsIgnoreCase("TRANSFER_EXCHANGE")) {
	                                entry.setText(new ExchangeOffer(jsMessage).getAsNewsHTML());
	                            }
	                        } catch (JSONException e) {
	                            /* we tried, we failed... */
	                            entry.setText(value);
	                        }
	                    } else {
	                        entry.setText(value);
	                    }
	                    break;
	                case title:
	                    entry.setHeadline(value);
	                    break;
	                case newsid:
	                    // A non-numeric id throws NumberFormatException, which the outer catch
	                    // turns into an error that ends the loop.
	                    entry.setNewsId(Long.valueOf(value));
	                    break;
	                case ownerid:
	                    entry.setOwnerId(Long.valueOf(value));
	                    break;
	                case comments:
	                    /* we have an embedded list of comments */
	                    JSONArray jsonComments = new JSONArray(value);
	                    JSONParseNews commentsJson = new JSONParseNews();
	                    commentsJson.parseNewsItems(jsonComments);
	                    entry.setComments(commentsJson.getComNews());
	                    break;
	                case placed:
	                    // The date comes from the "scalar" field; since date also calls setDate,
	                    // whichever of the two keys is iterated last wins.
	                    JSONObject jsPlaced = new JSONObject(value);
	                    entry.setDate(jsPlaced.getString("scalar"));
	                    break;
	                case externalPartnerInfoTopScorer:
	                    // Partner info is optional: missing fields default to empty, it is set
	                    // only when url and linkText are both non-empty, and a malformed object is
	                    // logged without failing the item.
	                    try {
	                        JSONObject jsExtPartner = new JSONObject(value);
	                        String name = "";
	                        String url = "";
	                        String linkText = "";
	                        if (jsExtPartner.has("name"))
	                            name = jsExtPartner.getString("name");
	                        if (jsExtPartner.has("url"))
	                            url = jsExtPartner.getString("url");
	                        if (jsExtPartner.has("linkText"))
	                            linkText = jsExtPartner.getString("linkText");
	                        if (url.length() > 0 && linkText.length() > 0) {
	                            entry.setExternalPartnerInfoTopScorer(url, linkText, name);
	                        }
	                    } catch (JSONException e) {
	                        Logging.Write("comjsonparsenews", "exception");
	                    }
	                    break;
	                case type:
	                    entry.setType(value);
	                    break;
	                case ignored:
	                default:
	                    break;
	                }
	            }
	            /* fixup for player images in best lineup news of Comunio event accounts */
	            if (State.accountIsEvent() && entry.type() == ComNewsEntry.NewsType.Type_BEST_LINEUP) {
	                String text = entry.text();
	                text = entry.text();
	                text = text.replaceAll("\\./tradablePhoto\\.phtml/s/([0-9]*)\\.gif\"", "https://www.comunio.com/api/players/$1/photo?size=b\" width=\"50%\"");
	                entry.setText(text);
	            }
	            newsEntries.addElement(entry);
	        }
	    } catch (Exception e) {
	        Logging.Write("comjsonparsenews", "exception");
	        error = true;
	    }
	    return;
	}

	/* ownvote,locked,endTime,description,options */
	private NewsPoll parsePoll (JSONObject newsPoll) {
		NewsPoll poll = new NewsPoll(dateHelper);
		Iterator<String> keys = newsPoll.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			PollTag tag = pollTags.get(key);
			if (tag == null) {
				Logging.Write("comjsonparsenews", "tag not known! " + key);
				continue;
			}
			try {
				if (tag == PollTag.options) {
					JSONArray jsonOptions = newsPoll.getJSONArray("options");
					for (int i=0; i < jsonOptions.length(); i++) {
						JSONObject option = jsonOptions.getJSONObject(i);
						int votes = option.getInt("votes");
						int index = option.getInt("index");
						String description = option.getString("description");
						poll.addOption(index, votes, description);
					}
				}
				else {
					String value = newsPoll.getString(key);
					switch(tag) {
					case ownVote:
						// A non-numeric vote becomes 0.
						poll.setOwnVote(parseIntOrZero(value));
						break;
					case locked:
						// Only the number 1 means locked: "1" gives true, while "0" or "true"
						// parse to something other than 1 and give false.
						int locked = parseIntOrZero(value);
						poll.setLocked((locked==1));
						break;
					case endTime:
						poll.setEndTime(value);
						break;
					case description:
						poll.setDescription(value);
						break;
					// Reached only for tags not named above; options never gets here because it is
					// handled before the switch.
					case none:
					default:
						Logging.Write("comjsonparsenews", "unknown poll tag " +key);
						break;
					}		
				}
			} catch (JSONException e) {
				; /* not a string, or not set: ignore */
			}
		}
		/* incomplete polls are accepted */
		return poll;
	}
	
	/**
	 * The top-level status is checked before the items: error starts true and is cleared only by
	 * "ok"; invalid JSON or a missing "newsitems" array is logged and leaves error true.
	 */
	public void parse(String rawJSON) {
		initTagMaps();
		try {
			JSONObject rawObject = new JSONObject(rawJSON);
			/* treat as error unless the status says ok */
			error = true;
			if (rawObject.has("status") && rawObject.getString("status").equalsIgnoreCase("ok"))
				error = false;
			JSONArray newsitems = rawObject.getJSONArray("newsitems");
            parseNewsItems(newsitems);
		} catch (Exception e) {
			Logging.Write("comjsonparsenews", "exception");
			error = true;
		}
		return;
	}
	
	/**
	 * One line per entry, in list order, after a "News:" header.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("News:\n");
		for (int i=0; i < newsEntries.size(); i++) {
			sb.append(newsEntries.elementAt(i).toString());
			sb.append("\n");
		}
		return  sb.toString();
	}
		
	/**
	 * Any parse failure, including a null value, yields 0: "3" gives 3, "" gives 0.
	 */
	private int parseIntOrZero(String value) {
		int ret = 0;
		try {
			ret = Integer.parseInt(value);
		} catch (Exception e) {;}
		return ret;
	}
	
	/**
	 * Returns the instance's own vector, so later parse calls on this instance also change what
	 * the caller holds.
	 */
	public Vector<ComNewsEntry> getComNews() {
		return newsEntries;
	}
	
	/**
	 * Meaningful only after parse, or after parseNewsItems for a comment parser; before that it is
	 * false.
	 */
	public boolean getError() {
		return error;
	}
}
