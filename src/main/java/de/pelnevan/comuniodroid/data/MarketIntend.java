/*
 * Describes one pending market action as a type constant plus a price, and turns it into the JSON
 * object sent for a given player; StringJoin is a small string helper kept alongside.
 */
package de.pelnevan.comuniodroid.data;

import de.pelnevan.comuniodroid.Player;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketIntend
{
	public static final int ADD_TO_MARKET = 0;
	public static final int REMOVE_FROM_MARKET = 1;
	public static final int NEW_OFFER = 2;
	public static final int CHANGE_OFFER = 3;
	public static final int DELETE_OFFER = 4;
	public static final int UNDEFINED = 5;
	
	public int price = 0;
	public int type = UNDEFINED;

	public MarketIntend()
	{
		
	}
	
	public boolean isAddPlayer()
	{
		return type == ADD_TO_MARKET;
	}
	
	public boolean isRemovePlayer()
	{
		return type == REMOVE_FROM_MARKET;
	}
	
	public boolean isOffer()
	{
		return type == NEW_OFFER || type == CHANGE_OFFER || type == DELETE_OFFER;
	}
	
	/**
	 * Keys depend on the type. Adding to the market sends tradableId and price. Offer types send
	 * offerid, tradableid and a type of NEW, CHANGE or DELETE, plus price except for DELETE.
	 * REMOVE_FROM_MARKET returns an empty object; UNDEFINED or a JSONException returns null.
	 */
	public JSONObject getAsJSON(Player player)
	{
		JSONObject jso = new JSONObject();
		
		try
		{
			switch(type)
			{
			case ADD_TO_MARKET:
				jso.put("tradableId", player.id);
				jso.put("price", price);
				break;
			case NEW_OFFER:
				jso.put("offerid", player.offerId);
				jso.put("tradableid", player.id);
				jso.put("type", "NEW");
				jso.put("price", price);
				break;
			case CHANGE_OFFER:
				jso.put("offerid", player.offerId);
				jso.put("tradableid", player.id);
				jso.put("type", "CHANGE");
				jso.put("price", price);
				break;
			case DELETE_OFFER:
				jso.put("offerid", player.offerId);
				jso.put("tradableid", player.id);
				jso.put("type", "DELETE");
				break;
			case REMOVE_FROM_MARKET:
				break;
			case UNDEFINED:
				return null;
			}
		} catch (JSONException e)
		{
			return null;
		}
		
		return jso;
	}
	
	/**
	 * Puts sep between items only: ["a","b","c"] with ", " gives "a, b, c". A single item is
	 * returned as is, and an empty list gives an empty string.
	 */
	public static String StringJoin(String sep, ArrayList<String> stringArray)
	{
		if(stringArray.size() == 0)
			return "";
		if(stringArray.size() == 1)
			return stringArray.get(0);

		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < stringArray.size() - 1; i++)
		{
			sb.append(stringArray.get(i));
			sb.append(sep);
		}

		sb.append(stringArray.get(stringArray.size() - 1));
		return sb.toString();
	}
}
