package de.pelnevan.comuniodroid;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts the text of the element named tagName, or the value of the latest non-status
 * name/string pair. The value after a "status" name is kept as errorString.
 */
public class SaxParseOneArgument extends DefaultHandler {
	static final String TAG = "comsaxoneargumentparser"; 
	
	// are we inside the tag whose value is requested?
	private boolean idTag = false;
	private boolean nameTag = false;
	private boolean valueTag = false;
	// true when the last tag name was "status"
	private boolean statusTag = false;
	
	// result we get after parsing is done
	private String result = "";
	public String getResult() { return result; }
	
	private String errorString = "";
	/**
	 * Any status other than OK counts as an error. With no status at all, errorString stays empty
	 * and this returns true.
	 */
	public boolean getError() { return !errorString.equalsIgnoreCase("OK"); }
	public String getErrorString() { return errorString; }


	// The name of the tag whose value has to be retrieved
	private String tagName;
	
	SaxParseOneArgument(String tagName)
	{
		this.tagName = tagName;
	}
	
	public void startDocument() throws SAXException {
		
	}

	public void endDocument() throws SAXException {
	
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) 
		throws SAXException  {
		// The requested tag is matched case-insensitively.
		if(localName.equalsIgnoreCase(this.tagName))
			idTag = true;
		if(localName.equalsIgnoreCase("name"))
			nameTag = true;
		if(localName.equalsIgnoreCase("string"))
			valueTag= true;
	}
	
	public void endElement(String namespaceURI, String localName, String qName) 
		throws SAXException {
		if(localName.equalsIgnoreCase(this.tagName))
			idTag = false;
		if(localName.equalsIgnoreCase("name"))
			nameTag = false;

		if(localName.equalsIgnoreCase("value"))
			valueTag= false;

	}
	
	public void characters(char[] ch, int start, int length){
		// get id value
		if(this.idTag) {
			// Each text chunk overwrites result, so the last chunk or value read wins.
			result = new String(ch, start, length);
		}
		if(this.nameTag) {
			String name = new String(ch, start, length);
			// if the name is status, the following value holds the status;
			// anything other than OK means an error
			if(name.equalsIgnoreCase("status"))
				this.statusTag = true;	
			else this.statusTag = false; 
		}
		if(this.valueTag)	{
			// statusTag keeps the state from the latest name until another name is read.
			if(this.statusTag) {
				errorString = new String(ch, start, length);
			}
			else
				result = new String(ch, start, length);
		}
	}
	
	public String toString() {
		String ret = "tagname: " + this.tagName + " -  Value: " +
				result + "\n";
				
		ret += "error: " + errorString + "\n";
		
		return ret;
	}
}
