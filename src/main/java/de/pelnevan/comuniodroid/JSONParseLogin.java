/*
 * Fills an AccountInfo from login JSON, given either as one object or as an array of objects.
 * Every key is read as a string and matched without regard to case, and known keys set fields of
 * the AccountInfo passed in. An "error" key or any parse failure is left in errorString for the
 * caller to check.
 */
package de.pelnevan.comuniodroid;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseLogin 
{
	private String errorString = "";
	private AccountInfo ai = null;
	
	public JSONParseLogin()
	{
	}	
	
	public String getErrorString()
	{
		return errorString;
	}
	
	private void parseObject(JSONObject jsonObject) throws JSONException
	{
		for(Iterator<?> i=jsonObject.keys(); i.hasNext();)
		{
			String name = (String) i.next();
			String value = jsonObject.getString(name);
			Logging.Write("JSONAdditional", name+" - "+value);
			if (name.equalsIgnoreCase("comid") || name.equalsIgnoreCase("userid"))
			{
				// Both comid and userid write the same field, so whichever comes later in
				// iteration wins.
				ai.comid = Integer.parseInt(value);
			}
			if (name.equalsIgnoreCase("error"))
			{
				errorString = value;
			}
			if (name.equalsIgnoreCase("playertype"))
			{
				// Any value other than PLUS or PRO maps to 0. Case is ignored, so "plus" gives 1.
				// proPlayer is true only for 2.
				ai.playerType = 0;
				if (value.equalsIgnoreCase("PLUS"))
				{
					ai.playerType = 1;
				}
				else if (value.equalsIgnoreCase("PRO"))
				{
					ai.playerType = 2;
				}
				if (ai.playerType == 2)
				{
					ai.proPlayer = true;
				}
				else
				{
					ai.proPlayer = false;
				}
				
			}
			if (name.equalsIgnoreCase("teamid"))
			{
				ai.communityid = Integer.parseInt(value);
			}
			if (name.equalsIgnoreCase("teamname"))
			{
				ai.communityname = value;
			}		
			if (name.equalsIgnoreCase("leader"))
			{
				// Only the value 1 marks a leader. A non-numeric value throws, and the public
				// methods catch it.
				ai.isAdmin = Integer.parseInt(value) == 1;
			}
			if (name.equalsIgnoreCase("budget"))
			{
				ai.balance = Integer.parseInt(value);
			}
			if (name.equalsIgnoreCase("userfullname"))
			{
				ai.fullname = value;
			}
	
		}
	}
	
	public void parse(AccountInfo ai, String json)
	{
		this.ai = ai;
		try
		{
			Logging.Write("test", json);
			JSONObject jsonObject = new JSONObject(json);
			parseObject(jsonObject);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure sets errorString to "error", but fields set before the failure stay in
			// the AccountInfo.
			errorString = "error";
		}
	}
	
	public void parseArray(AccountInfo ai, String json)
	{
		this.ai = ai;
		try
		{
			JSONArray  jsonArray = new JSONArray(json);
			// Objects are parsed in order into the same AccountInfo, so a later object's keys
			// overwrite earlier ones.
			for (int i=0; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				parseObject(jsonObject);
			}
		}
		catch(Exception e)
		{
			errorString = "error";
		}

	}
}
