package de.pelnevan.comuniodroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the manager leaderboard and, inside an events section, live-score players with their
 * points and goals.
 */
public class SaxParseLeaderboard  extends DefaultHandler {
	static final String TAG = "comsaxparseleaderboard"; 
	
	// Tag names - we need to analyze only those
	private static enum tagNames {
		none, status, listnum, name, points, teamvalue, userid, livepoints, eventplayerid,
		eventname, type, badges, error
	}
	
	/**
	 * Shared and filled once. "username" maps to name, "teamscore" maps to teamvalue, and both
	 * "id" and "userid" map to userid.
	 */
	private static HashMap<String, tagNames> tagMap = null;
	
	// when there is a name start we need to store name of tag (so we know whats the info is about) and
	// read it out of the coming characters
	private boolean nameTag = false;
	// when there is an int/string start we need to store value of tag and
	// read it out of the coming characters
	private boolean valueTag = false;
	// in this event tag, point tags belong to live points from this event!
	private boolean inEventTag = false;
	// current tag that we analyse
	private tagNames curTag	= tagNames.none;
	
	// current tag name and current tag value collected from characters
	private String curName	= "";
	private String curValue	= "";
	// managers we read out of document
	private ArrayList<Manager> managers = new ArrayList<Manager>();
	// current list of livescore Players
	private ArrayList<Player> players = new ArrayList<Player>();
	// manager entry currently being read
	private Manager curEntry = new Manager();
	// livescore player currently being read
	private Player curPlayer = new Player();
	
	// error that occurred
	private boolean error = false;
	public boolean getError() { return error; }
	
	
	
	public ArrayList<Manager> getManagers() {
		return managers;
	}

	public ArrayList<Player> getLivescorePlayers() {
		return players;
	}

	// token function for start of document
	public void startDocument() throws SAXException {
		// initialize the tagMap with all the important tags
		if(tagMap == null) {
			tagMap = new HashMap<String, tagNames>();
			tagMap.put("status", tagNames.status);
			
			//stuff for leaderboard
			tagMap.put("username", tagNames.name);
			tagMap.put("points", tagNames.points);
			tagMap.put("teamscore", tagNames.teamvalue);
			tagMap.put("type", tagNames.type);
			tagMap.put("badges", tagNames.badges);
			tagMap.put("num", tagNames.listnum);
			tagMap.put("userid", tagNames.userid);
			
			// stuff for a live match
			tagMap.put("id", tagNames.userid);
			tagMap.put("livepoints", tagNames.livepoints);
			tagMap.put("eventplayerid", tagNames.eventplayerid);
			tagMap.put("eventname", tagNames.eventname);
			
			tagMap.put("none", tagNames.none);
			tagMap.put("error", tagNames.error);
		}
	}

	/**
	 * The last manager is always added, even from an empty document. The list is then sorted with
	 * a Manager instance as the comparator.
	 */
	public void endDocument() throws SAXException {
		// store last entry (no new start of entry occured, so we have to store it here)
		managers.add(curEntry);
		Collections.sort(managers, new Manager());
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		throws SAXException  {
		// init currently read tag name
		if(localName.equalsIgnoreCase("name")) {
			nameTag = true;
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
		// These checks use the latest name on every element end. After a name "events", points
		// belong to live players until a name "id" appears.
		if(curName.equalsIgnoreCase("events"))
			inEventTag = true;
		if(curName.equalsIgnoreCase("id"))
			inEventTag = false;
		
		if(localName.equalsIgnoreCase("name")) {
			nameTag = false;
			
			if(tagMap.containsKey(curName)) {
				//analyze the tag
				tagNames newTag = (tagNames)tagMap.get(curName);
				curTag = newTag;

				// a new list number starts a new manager, so store the last one
				if(curTag == tagNames.listnum && curEntry.userid != 0) {
					managers.add(curEntry);
					curEntry = new Manager();
				}

			}
			else
				curTag = tagNames.none;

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
			case listnum:
					try {
					// A non-numeric list number is stored as 0 instead of aborting the parse.
					int num = Integer.parseInt(curValue);
					curEntry.listnum = num;
					}
					catch (NumberFormatException ex)
					{
						Logging.Write(TAG, "error parsing list number");
						curEntry.listnum = 0;
					}
					// The list number text also goes into name until a later username overwrites
					// it.
					curEntry.name = curValue;
					
					break;
				case name:
					curEntry.name = curValue;
				break;
				// strip the brackets around the points value
				case points:
					// Brackets become spaces and are then trimmed, so "(12)" becomes "12".
					curValue = curValue.replace('(',' ');
					curValue = curValue.replace(')',' ');
					curValue = curValue.trim();

					// Inside events, points complete a player: it is stored and a fresh one
					// begins. Its eventplayerid and goal events must come before its points.
					if(inEventTag) {
						curPlayer.last_points = Integer.parseInt(curValue);
						players.add(curPlayer);
						curPlayer = new Player();
					} else
						curEntry.points = Integer.parseInt(curValue);
				break;
				case livepoints:
					curEntry.livepoints = Integer.parseInt(curValue);
					break;
					
				case teamvalue:
					curEntry.teamvalue = Integer.parseInt(curValue);
				break;
				case userid:
					curEntry.userid = Integer.parseInt(curValue);
				break;
				case eventplayerid:
					curPlayer.id = Integer.parseInt(curValue);
					break;
				case type:
					// PRO maps to 2, PLUS to 1, and anything else to 0, all case-insensitive.
					if(curValue.compareToIgnoreCase("PRO") == 0)
					curEntry.type = 2; 
					else if(curValue.compareToIgnoreCase("PLUS") == 0)
						curEntry.type = 1; 
					else
						curEntry.type = 0; 					
				break;
				case badges:
					curEntry.badges = curValue;
					Logging.Write(TAG, "BADGES: " + curValue);
				break;
				case eventname:
					if(curValue.length() > 0) {
						if(curValue.equalsIgnoreCase("goal")) {
							// last_goals starts at Player.invalid. The first goal sets it to 1,
							// and each later goal adds one.
							if(curPlayer.last_goals == Player.invalid)
								curPlayer.last_goals = 1;
							else
								curPlayer.last_goals++;
						}			
						Logging.Write(TAG, "EVENT: " + curValue);
					}
				break;
				default:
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
		
		for(int i = 0; i < managers.size(); i++)
			ret += managers.get(i).toString() + "\n";
		
		return ret;
	}
}
