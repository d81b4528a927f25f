/*
 * Turns a transfer-history response into a list of Transfer objects. parse clears the list and the
 * error flag, renames a misspelled "tranfers" key, and reads transfers only when "status" is "ok".
 * Each transfer's keys are mapped through Transfer's tag map to fields. Only transfers with a
 * non-zero transferId are kept, and getTransfers returns that same list.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.Transfer;
import de.pelnevan.comuniodroid.compat.DateHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParseTransferHistory {

	private final DateHelper dateHelper;
	private final ArrayList<Transfer> transfers;
	private boolean hasError;
	public int defaultOwner;

	public JSONParseTransferHistory() {
		dateHelper = new DateHelper();
		transfers = new ArrayList<>();
		hasError = false;
		defaultOwner = -1;
	}

	public void parse(String response, boolean pragmaExcpeption) {
		transfers.clear();
		hasError = false;
		try {
			JSONObject jObject = new JSONObject(response);
			// Without a "status" key, or with a status other than "ok", the list stays empty and
			// no error is set.
			if (jObject.has("status")) {
				if (jObject.has("tranfers")) { // misspelled key in some server responses
					jObject.put("transfers", jObject.get("tranfers"));
					jObject.remove("tranfers");
				}
				if (jObject.getString("status").equalsIgnoreCase("ok")) {
					if (jObject.has("transfers")) {
						JSONArray tArray = jObject.getJSONArray("transfers");
						Logging.Write("JSONParseTransferHistory", "Transfers: " + tArray.length());
						for (int i = 0; i < tArray.length(); i++) {
							JSONObject pObject = tArray.getJSONObject(i);

							Iterator<String> tkeys = pObject.keys();
							Transfer t = new Transfer(dateHelper);
							while (tkeys.hasNext()) {
								String tkey = tkeys.next();
								Transfer.tagNames tag = (Transfer.tagNames) Transfer.GetTagMap().get(tkey);

								// Unknown keys are logged and skipped, not treated as errors.
								if (tag == null) {
									Logging.Write("JSONParseTransferHistory", "tag not known: " + tkey);
									continue;
								}
								String tval = pObject.getString(tkey);
								switch (tag) {
								case fromUserId:
									// A non-numeric id throws NumberFormatException, which the
									// outer catch handles, ending the whole parse at this
									// transfer.
									t.fromUserId = Integer.parseInt(tval);
									break;
								case fromUsername:
									try {
										byte[] bytes = tval.getBytes("UTF-8");
										t.fromUsername = new String(bytes, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										Logging.Write("JSONParseTransferHistory", "EXCEPTION");
									}
									break;
								case toUserId:
									t.toUserId = Integer.parseInt(tval);
									break;
								case toUsername:
									try {
										byte[] bytes = tval.getBytes("UTF-8");
										t.toUsername = new String(bytes, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										Logging.Write("JSONParseTransferHistory", "EXCEPTION");
									}
									break;
								case playerId:
									t.playerId = Integer.parseInt(tval);
									break;
								case playerName:
									try {
										byte[] bytes = tval.getBytes("UTF-8");
										t.playerName = new String(bytes, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										Logging.Write("JSONParseTransferHistory", "EXCEPTION");
									}
									break;
								case date:
									try {
										byte[] bytes = tval.getBytes("UTF-8");
										t.date = new String(bytes, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										Logging.Write("JSONParseTransferHistory", "EXCEPTION");
									}
									break;
								// An "error" status sets hasError for the whole response, yet the
								// transfer is still kept if it has an id. An unrecognised status
								// leaves t.status at its default; note that "expired" maps to
								// timeout.
								case status:
									if (tval.equalsIgnoreCase("error"))
										hasError = true;
									else if (tval.equalsIgnoreCase("expired"))
										t.status = Player.tra.timeout;
									else if (tval.equalsIgnoreCase("pending"))
										t.status = Player.tra.pending;
									else if (tval.equalsIgnoreCase("accepted"))
										t.status = Player.tra.accepted;
									else if (tval.equalsIgnoreCase("declined"))
										t.status = Player.tra.declined;
									else if (tval.equalsIgnoreCase("cancelled"))
										t.status = Player.tra.canceled;
									else if (tval.equalsIgnoreCase("processed"))
										t.status = Player.tra.processed;
									else if (tval.equalsIgnoreCase("nullified"))
										t.status = Player.tra.nullified;
									break;
								case error:
									Logging.Write("JSONParseTransferHistory", "error: " + tval);
									break;
								case transferId:
									t.transferId = Integer.parseInt(tval);
									break;
								default:
									break;
								}
							}
							// Transfers without a transferId, or with 0, are dropped.
							if (t.transferId != 0)
								transfers.add(t);
						}
					}

				}
			}
		} catch (Exception e) {
			Logging.Write("JSONParseTransferHistory", "offending string:" + response);
			if (pragmaExcpeption) {
				Logging.Write("JSONParseTransferHistory", "exception");
				hasError = true;
			}
		}
	}

	public boolean getError() {
		return hasError;
	}

	/**
	 * Returns the internal list itself, which the next parse clears.
	 */
	public ArrayList<Transfer> getTransfers() {
		return transfers;
	}
}
