/*
 * Models a player exchange offer: a list of demanded players, a list of offered players, a money
 * amount, and the names of both sides. It can be built from two raw JSON arrays or from one JSON
 * object. getAsNewsHTML renders it as two bold-headed HTML sections and puts the money on the side
 * that the sign of price selects.
 */
package de.pelnevan.comuniodroid.data;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.jsonparsers.JSONParsePlayerList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeOffer {

	public int price = 0;
	public ArrayList<Player> demanded=new ArrayList<Player>();
	public ArrayList<Player> offered=new ArrayList<Player>();
	
	private String toName="";
	private String fromName="";
	
	/**
	 * Each list is copied with State.clonePlayerList right after its own parse, before the shared
	 * parser is used again. A null array leaves that list empty, and toName and fromName stay
	 * empty in this form.
	 */
	public ExchangeOffer(JSONArray _wanted, JSONArray _offer, int _price) {
		
		JSONParsePlayerList parser = new JSONParsePlayerList();
		
		if (_wanted!=null) {
			parser.parse(_wanted,false);
			
			demanded= State.clonePlayerList(parser.getPlayers());
		}

		if (_offer!=null) {
			parser.parse(_offer,false);

			offered= State.clonePlayerList(parser.getPlayers());
		}
		
		price=_price;
	
	}

	public String getAsNewsHTML() {
		
		StringBuilder demDes=new StringBuilder();
		StringBuilder demOff=new StringBuilder();
		
		// The sign of price picks the side. With -500, "500 + " goes before the demanded names;
		// with 500, it goes before the offered names; with 0, nothing is added.
		if (price!=0) {
			if (price<0) {
				demDes.append(-price);
				demDes.append(" + ");
			} else {
				demOff.append(price);
				demOff.append(" + ");				
			}
		}
		
		for (int i=0;i<offered.size();i++) {
			demOff.append(offered.get(i).name);
			if (i!=offered.size()-1) {
				demOff.append(", ");
			}
		}

		for (int i=0;i<demanded.size();i++) {
			demDes.append(demanded.get(i).name);
			if (i!=demanded.size()-1) {
				demDes.append(", ");
			}
		}
		
		
		final String rc =
				"<b>"+ fromName+"</b>:<br/>" +
				demOff.toString() +
				"<br/>" +
				"<b>"+toName+"</b>:<br/>" +
				demDes.toString();
		
		return (rc);
	}
	
	/**
	 * A JSONException stops parsing where it occurs. Fields read before it keep their new values
	 * and later ones keep their defaults; for example, a missing "to" leaves fromName empty.
	 */
	public ExchangeOffer(JSONObject data) {
		
		try {
			
			JSONParsePlayerList parser = new JSONParsePlayerList();

			// get demanded..
			if (data.has("demandedTradables")) {
				parser.parse(data.getJSONArray("demandedTradables"),false);
				
				demanded= State.clonePlayerList(parser.getPlayers());
			}
			
			// get offered..
			if (data.has("offeredTradables")) {
				parser.parse(data.getJSONArray("offeredTradables"),false);
				
				offered= State.clonePlayerList(parser.getPlayers());
			}
			
			// get the money...
			price=data.getInt("price");
			toName=data.getString("to");
			fromName=data.getString("from");
			
		} catch (JSONException e) {
			
			Logging.Write("exchange offer parse exception.");
		}
		
	}
}
