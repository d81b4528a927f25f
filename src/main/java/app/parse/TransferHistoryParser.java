/*
 * Turns a JSON transfer-history response into a list of TransferItem objects. Each call to parse
 * clears the list and hasError, renames the key "tranfers" to "transfers", and reads the array
 * only when "status" is "ok". Each entry's keys are mapped through TransferItem's field map onto a
 * new item, and only items with a nonzero transferId are kept. The list is the same instance
 * across calls, so getTransfers returns a list that the next parse empties and refills.
 */
package app.parse;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.TransferItem;

import app.ui.DateFormats;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferHistoryParser
{
  private final DateFormats dateParser = new DateFormats();
  /**
   * Holds TransferItem objects and is never replaced, so any reference a caller kept from
   * getTransfers sees the next parse's contents.
   */
  private final ArrayList transfers = new ArrayList();

  private boolean hasError = false;

  public int selectedIndex = -1;

  public boolean hasError()
  {
    return hasError;
  }

  public ArrayList getTransfers() { return transfers; }

  /**
   * hasError is cleared first. With failOnError false, exceptions are only logged and it stays
   * false. The list keeps the items added before the failure.
   */
  public void parse(String feed, boolean failOnError) {
    transfers.clear();
    hasError = false;

    try
    {
      // Invalid JSON goes straight to the catch block, leaving the list empty.
      JSONObject root = new JSONObject(feed);
      //fix for spelling

      if (root.has("status"))
      {
        if (root.has("tranfers"))
        {
          // put replaces any existing "transfers" value, so when both keys are present the
          // misspelled one wins. The old key is then removed, so only "transfers" is read below.
          root.put("transfers", root.get("tranfers"));
          root.remove("tranfers");
        }

        String status =  root.getString("status");
        // A status other than "ok", or a response without "transfers", leaves the list empty with
        // hasError false. The same happens when "status" is missing.
        if (status.equalsIgnoreCase("ok") && root.has("transfers"))
        {
          JSONArray transfersResponse = root.getJSONArray("transfers");
          Logging.Write("JSONParseTransferHistory", "Transfers: " + transfersResponse.length());
          for(int i = 0; i < transfersResponse.length(); i++)
          {
            JSONObject object = transfersResponse.getJSONObject(i);
            Iterator<?> keys = object.keys();

            TransferItem item = new TransferItem(dateParser);
            while (keys.hasNext())
            {
              String key = (String) keys.next();
              // Unknown keys are logged and the rest of the object is still read.
              TransferItem.TransferField field = (TransferItem.TransferField) TransferItem.getFieldMap().get(key);
              if (field == null)
              {
                Logging.Write("JSONParseTransferHistory", "tag not known: " + key);
              }
              else
              {
                String value = object.getString(key);
                switch (field)
                {
                  case transferId:
                    // Integer.parseInt throws on a non-integer value, which leaves this loop for
                    // the outer catch. The current item and all later entries are lost, while
                    // earlier items stay in the list.
                    item.transferId = Integer.parseInt(value);
                    break;
                  case date:
                    try
                    {
                      // The JVM always supports UTF-8, so this catch only logs and cannot leave
                      // the field unset for that reason.
                      byte[] bytes = value.getBytes("UTF-8");
                      item.date = new String(bytes, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                      Logging.Write("JSONParseTransferHistory", "EXCEPTION");
                    }
                    break;
                  case playerName:
                    try
                    {
                      byte[] bytes = value.getBytes("UTF-8");
                      item.playerName = new String(bytes, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                      Logging.Write("JSONParseTransferHistory", "EXCEPTION");
                    }
                    break;
                  case playerId:
                    item.playerId = Integer.parseInt(value);
                    break;
                  case toUsername:
                    try
                    {
                      byte[] bytes = value.getBytes("UTF-8");
                      item.toUsername = new String(bytes, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                      Logging.Write("JSONParseTransferHistory", "EXCEPTION");
                    }
                    break;
                  case toUserId:
                    item.toUserId = Integer.parseInt(value);
                    break;
                  case fromUsername:
                    try
                    {
                      byte[] bytes = value.getBytes("UTF-8");
                      item.fromUsername = new String(bytes, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                      Logging.Write("JSONParseTransferHistory", "EXCEPTION");
                    }
                    break;
                  case fromUserId:
                    item.fromUserId = Integer.parseInt(value);
                    break;
                  case status:
                    // "error" marks the whole parse as failed, but the item is still added if it
                    // has a nonzero transferId. A value not listed here leaves item.status
                    // unchanged.
                    if (value.equalsIgnoreCase("error"))
                    {
                      hasError = true;
                    }
                    else if (value.equalsIgnoreCase("expired"))
                    {
                      item.status = Player.OfferStatus.timeout;
                    }
                    else if (value.equalsIgnoreCase("pending"))
                    {
                      item.status = Player.OfferStatus.pending;
                    }
                    else if (value.equalsIgnoreCase("accepted"))
                    {
                      item.status = Player.OfferStatus.accepted;
                    }
                    else if (value.equalsIgnoreCase("declined"))
                    {
                      item.status = Player.OfferStatus.declined;
                    }
                    else if (value.equalsIgnoreCase("cancelled"))
                    {
                      item.status = Player.OfferStatus.canceled;
                    }
                    else if (value.equalsIgnoreCase("processed"))
                    {
                      item.status = Player.OfferStatus.processed;
                    }
                    else if (value.equalsIgnoreCase("nullified"))
                    {
                      item.status = Player.OfferStatus.nullified;
                    }
                    break;
                  case error:
                    Logging.Write("JSONParseTransferHistory", "error: " + value);
                }
              }
            }
            // Entries without a usable transferId, such as one carrying only an "error" key, are
            // dropped.
            if (item.transferId != 0) this.transfers.add(item);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // The whole feed is logged on any failure, but hasError is set only when failOnError is
      // true.
      Logging.Write("JSONParseTransferHistory", "offending string:" + feed);
      if (failOnError)
      {
        Logging.Write("JSONParseTransferHistory", "exception");
        hasError = true;
      }
    }
  }
}
