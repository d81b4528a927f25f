package de.pelnevan.comuniodroid;

import de.pelnevan.comuniodroid.predictiongame.Match;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one matchday. Name and value text is collected across characters calls and acted on only
 * when the element ends.
 */
public class SaxParseCurrentGames extends DefaultHandler {
	static final String TAG = "comsaxparsecurrentgames"; 
	
	// Tag names - we need to analyze only those
	private static enum tagNames {
		none, status, home_id, home_name, home_goals, guest_id, guest_name,
		guest_goals, kickoff, prev_event, next_event, listnum, name, points, teamvalue, 
		userid, livepoints, eventplayerid, eventname, eventid, matchdaykey, started, 
		expected_lineup_link, expected_lineup_link2, error
	}
	
	/**
	 * Shared by all instances and filled once. The keys "event", "prev" and "next" map to
	 * differently named constants. Constants without a key, such as listnum or points, are never
	 * selected.
	 */
	private static HashMap<String, tagNames> tagMap = null;
	
	// when there is a name start we need to store name of tag (so we know whats the info is about) and
	// read it out of the coming characters
	private boolean nameTag = false;
	// when there is an int/string start we need to store value of tag and
	// read it out of the coming characters
	private boolean valueTag = false;
	// current tag that we analyse
	private tagNames curTag	= tagNames.none;
	
	// current tag name and current tag value collected from characters
	private String curName	= "";
	private String curValue	= "";
	// current list of matches (one matchday)
	private Matchday matches = new Matchday();
	// current entry of a match
	private Match curEntry = new Match();
	
	// store date of first entry
	private String firstDate = "";
	
	// error that occurred
	private boolean error = false;
	public boolean getError() { return error; }
	
	public Matchday getMatches() {
		return matches;
	}

	
	// token function for start of document
	public void startDocument() throws SAXException {
		// initialize the tagMap with all the important tags
		if(tagMap == null) {
			tagMap = new HashMap<String, tagNames>();
			tagMap.put("status", tagNames.status);
			tagMap.put("none", tagNames.none);
			tagMap.put("error", tagNames.error);
			tagMap.put("home_id", tagNames.home_id);
			tagMap.put("home_name", tagNames.home_name);
			tagMap.put("home_goals", tagNames.home_goals);
			tagMap.put("guest_id", tagNames.guest_id);
			tagMap.put("guest_name", tagNames.guest_name);
			tagMap.put("guest_goals", tagNames.guest_goals);
			tagMap.put("kickoff", tagNames.kickoff);
			tagMap.put("event", tagNames.eventname);
			tagMap.put("eventid", tagNames.eventid);
			tagMap.put("prev", tagNames.prev_event);
			tagMap.put("next", tagNames.next_event);
			tagMap.put("matchdaykey", tagNames.matchdaykey);
			tagMap.put("started", tagNames.started);
			tagMap.put("expected_lineup_link", tagNames.expected_lineup_link);
			tagMap.put("expected_lineup_link2", tagNames.expected_lineup_link2);
		}
	}

	/**
	 * Nothing is pending here, because matches are added only when a kickoff is read.
	 */
	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		throws SAXException  {
		// init currently read tag name
		if(localName.equalsIgnoreCase("name")) {
			nameTag = true;
			// Cleared so that the text of the previous name does not leak into this one.
			curName = "";
		}
		
		// init currently read tag value
		if(localName.equalsIgnoreCase("string") || 
		   localName.equalsIgnoreCase("int")) {
			valueTag = true;
			curValue = "";
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) 
		throws SAXException {
		if(localName.equalsIgnoreCase("name")) {
			nameTag = false;
			//analyze the tag
			if(tagMap.containsKey(curName)) {

				tagNames newTag = (tagNames)tagMap.get(curName);
				// curTag stays in force until the next name element, so every later value applies
				// to the latest name.
				curTag = newTag;
			}
			else {
				Logging.Write(TAG, "not in tagmap: " +curName);
				curTag = tagNames.none;
			}

		}
		if(localName.equalsIgnoreCase("string") || 
		   localName.equalsIgnoreCase("int")) {
			valueTag = false;
			
			switch(curTag) {
				case status:
				// check if the status is ok - if not, there may be an
				// invalid login or other communication error
				if(curValue.equalsIgnoreCase("nok")) {
					error = true;
					Logging.Write(TAG, "NOK result");
				}
				break;
				case kickoff:
				// the kickoff completes a match, add it to the list of matches
				curEntry.datetime = curValue;
				matches.matches.add(curEntry);
				curEntry = new Match();
				
				// Keeps the text before the first space and drops its last four characters, so a
				// value like "dd.mm.yyyy hh:mm" gives "dd.mm.". A date part shorter than four
				// characters throws StringIndexOutOfBoundsException.
				String date = curValue.split(" ")[0];
				date = date.substring(0, date.length()-4);
				// firstDate is set only by the first kickoff, so dates spans from the first to the
				// latest kickoff, e.g. "dd.mm. - dd.mm.".
				if(firstDate.length() == 0) {
					firstDate = date;
				}
				matches.dates = firstDate + " - " + date;
				
				break;
				case home_id:
				// Integer.parseInt throws NumberFormatException on non-numeric text, which ends
				// the parse.
				curEntry.home_id = Integer.parseInt(curValue);
				break;
				case home_name:
				curEntry.home = curValue;
				break;
				case guest_id:
					curEntry.guest_id = Integer.parseInt(curValue);
				break;
				case guest_name:
					curEntry.guest = curValue;
				break;
				case home_goals:
					curEntry.home_goals = Integer.parseInt(curValue);
				break;
				case guest_goals:
					curEntry.guest_goals = Integer.parseInt(curValue);
				break;
				case eventname:
					matches.title = curValue;
				break;
				case prev_event:
					matches.event_prev_id = Integer.parseInt(curValue);
					break;
				case next_event:
					matches.event_next_id = Integer.parseInt(curValue);
					break;
				case eventid:
					matches.event_id = Integer.parseInt(curValue);
					break;
				case matchdaykey:
					matches.gameday = Integer.parseInt(curValue);
					break;
				case started:
					// The value is not checked; any started entry marks the matchday as started.
					matches.started = true;
					break;
				case expected_lineup_link:
					curEntry.expected_lineup1 = curValue;
					Logging.Write(TAG, "link1: " + curValue);
					break;
				case expected_lineup_link2:
					curEntry.expected_lineup2 = curValue;
					Logging.Write(TAG, "link2: " + curValue);
					break;
				default:
					// do nothing
					break;
			}
		
		}
		
		return;
	}
	
	// collects the name or value
	public void characters(char[] ch, int start, int length){
		if(nameTag) {
			curName += new String(ch, start, length);
		}
		if(valueTag) {
			curValue += new String(ch, start, length);
		}
		
		return;
	}
	
	// may be helpful for dumping the object during debug process
	public String toString() {
		String ret = "Players:\n";
		
		return ret;
	}
}
