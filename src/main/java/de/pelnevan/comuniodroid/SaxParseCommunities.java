package de.pelnevan.comuniodroid;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads community entries from name/value pairs: a name element names the field, and the following
 * string or int element holds its value.
 */
public class SaxParseCommunities extends DefaultHandler {
	static final String TAG = "comsaxparsecommunities"; 
	
	// Tag names - we need to analyze only those
	private static enum tagNames {
		none, status, id, name, type, players, error
	}
	
	/**
	 * This map is shared by all instances and filled only once, on the first startDocument.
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
	// communities we read out of document
	private ArrayList<CommunityInfo> communities = new ArrayList<CommunityInfo>();
	// community entry currently being read
	private CommunityInfo curEntry = new CommunityInfo();
	// text of the current id or players value, collected across characters calls
	private String valueText = "";
	
	// error that occurred
	private boolean error = false;
	public boolean getError() { return error; }
	
	// if an error had occurred, return it as String
	private String errorString = "";
	public String getErrorString() { return errorString; }
	
	
	public ArrayList<CommunityInfo> getCommunities() {
		return communities;
	}
	
	// token function for start of document
	public void startDocument() throws SAXException {
		// initialize the tagMap with all the important tags
		if(tagMap == null) {
			tagMap = new HashMap<String, tagNames>();
			tagMap.put("status", tagNames.status);
			tagMap.put("id", tagNames.id);
			tagMap.put("name", tagNames.name);
			tagMap.put("type", tagNames.type);
			tagMap.put("players", tagNames.players);
			tagMap.put("none", tagNames.none);
			tagMap.put("error", tagNames.error);
		}
	}

	/**
	 * This always adds one entry, so even a document with no communities yields a default
	 * CommunityInfo.
	 */
	public void endDocument() throws SAXException {
		// store last entry (no new start of entry occured, so we have to store it here)
		communities.add(curEntry);
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		throws SAXException  {
		valueText = "";
		// init currently read tag name
		if(localName.equalsIgnoreCase("name"))
			nameTag = true;
		
		// init currently read tag value
		if(localName.equalsIgnoreCase("string"))
			valueTag = true;
		if(localName.equalsIgnoreCase("int"))
			valueTag = true;
	}
	
	public void endElement(String namespaceURI, String localName, String qName) 
		throws SAXException {
		if(localName.equalsIgnoreCase("name"))
			nameTag = false;
		if(localName.equalsIgnoreCase("string"))
			valueTag = false;
		if(localName.equalsIgnoreCase("int"))
			valueTag = false;
		if(valueText.length() != 0) {
			if(curTag == tagNames.id)
				curEntry.id = Integer.parseInt(valueText);
			else if(curTag == tagNames.players)
				curEntry.numPlayers = Integer.parseInt(valueText);
			valueText = "";
		}
		
	}
	
	/**
	 * Name, id and players values are collected across calls; other values treat each call as the
	 * whole text of the current element.
	 */
	public void characters(char[] ch, int start, int length){
		if(nameTag) {
			String name = new String(ch, start, length);
			
			Logging.Write(TAG, "name: " + name);
			//get current tag type
			if(tagMap.containsKey(name)) {
				curTag = (tagNames)tagMap.get(name);
				
				// we read a new id, so store last entry and create a new one
				Logging.Write(TAG, "name:  " +name);
				// A new entry starts on an id only once the current one has a name, so the first
				// id fills the initial entry. Each community's id must come before its name.
				if(curTag == tagNames.id && curEntry.name.length() != 0) {
					communities.add(curEntry);
					curEntry = new CommunityInfo();
				}
			}
			else {
				//get unknown tags
				Logging.Write(TAG, "not in tagmap: " +name);
				curTag = tagNames.none;
			}
		}
		if(valueTag) {
			String value = new String(ch, start, length);
			Logging.Write(TAG, "value: " + value);
			// Unknown names map to none and have no case, so their values are ignored.
			switch(curTag) {
			case status:
				// check if the status is ok - if not, there may be an
				// invalid login or other communication error
				if(value.equalsIgnoreCase("nok")) {
					// Parsing continues after a nok status; callers must check getError.
					error = true;
					errorString = "communication error";
					Logging.Write(TAG, "NOK result");
				}
				break;
			case id:
				// The text is parsed in endElement; Integer.parseInt throws NumberFormatException
				// on non-numeric text, which ends the parse.
				valueText += value;
				break;
			case name:
				curEntry.name = curEntry.name + value;
				break;
			case type:
				// Any type other than "open" (case-insensitive) is stored as not open.
				if(value.compareToIgnoreCase("open") == 0)
					curEntry.open = true;
				else
					curEntry.open = false;
				break;
			case players:
				valueText += value;
				break;
			case error:
				error = true;
				errorString = value;
				break;
			}
		
		}
		
		return;
	}
	
	
	// may be helpful for dumping the object during debug process
	public String toString() {
		String ret = "Communities:\n";
		
		for(int i = 0; i < communities.size(); i++)
			ret += communities.get(i).toString() + "\n";
		
		return ret;
	}
}
