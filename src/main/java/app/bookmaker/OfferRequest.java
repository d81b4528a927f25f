/*
 * Holds a price and a numeric trade type and turns them, together with a Player, into the JSON
 * body for one market action. The predicate methods group the same codes that buildRequest
 * switches on, and join is a separate string helper.
 */
package app.bookmaker;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import de.pelnevan.comuniodroid.Player;

/**
 * Represents an offer request that is serialized to JSON.
 */
public class OfferRequest
{
    /**
     * Only copied into the request for codes 0, 2 and 3; the other codes ignore it.
     */
    public int price = 0;
    // 0 direct sale, 1 bid, 2 new offer, 3 changed offer, 4 deleted offer, 5 nothing to send
    public int tradeType = 5;

    public OfferRequest()
    {
    }

    public boolean isDirectSale()
    {
        return tradeType == 0;
    }

    /**
     * Codes 2, 3 and 4 (new, changed and deleted offer) count as offer types.
     */
    public boolean isOfferType()
    {
        if (tradeType == 2 ||
              tradeType == 3 ||
              tradeType == 4)
        {
            return true;
        }

        return false;
    }

    public boolean isBid()
    {
        return tradeType == 1;
    }

    /**
     * Code 0 gives tradableId and price; codes 2 and 3 give offerid, tradableid, type NEW or
     * CHANGE and price; code 4 gives the same without price and type DELETE. Code 1 and unknown
     * codes give an empty object, while code 5 and any JSONException give null.
     */
    public JSONObject buildRequest(Player playerData)
    {
        JSONObject req = new JSONObject();
        try
        {
            switch (tradeType)
            {
                case 1:
                    break;

                case 0:
                    req.put("tradableId", playerData.playerId);
                    req.put("price", price);
                    break;

                case 4:
                    // The offer id is taken from the Player's marketValue field, as in cases 2 and
                    // 3.
                    req.put("offerid", playerData.marketValue);
                    req.put("tradableid", playerData.playerId);
                    req.put("type", "DELETE");
                    break;

                case 2:
                    req.put("offerid", playerData.marketValue);
                    req.put("tradableid", playerData.playerId);
                    req.put("type", "NEW");
                    req.put("price", price);
                    break;

                case 3:
                    req.put("offerid", playerData.marketValue);
                    req.put("tradableid", playerData.playerId);
                    req.put("type", "CHANGE");
                    req.put("price", price);
                    break;

                case 5:
                    return null;

                default:
                    break;
            }

            return req;
        }
        catch (JSONException je)
        {
            return null;
        }
    }

    /**
     * Example: join(", ", [a, b, c]) gives "a, b, c"; an empty list gives "" and a single element
     * comes back unchanged.
     */
    public static String join(String delimiter, ArrayList<String> strings)
    {
        StringBuilder sb = new StringBuilder();
        if (strings.size() == 0)
            return "";

        if (strings.size() == 1)
            return strings.get(0);

        // The delimiter follows every element but the last, which is appended alone after the
        // loop.
        for (int i = 0; i < strings.size()-1; i += 1)
        {
            String s = strings.get(i);
            sb.append(s);
            sb.append(delimiter);
        }

        sb.append(strings.get(strings.size()-1));

        return sb.toString();
    }

}
