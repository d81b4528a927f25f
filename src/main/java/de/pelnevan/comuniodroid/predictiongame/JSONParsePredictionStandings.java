/*
 * Reads the prediction-game standings reply into a list of Manager objects, one for each entry of
 * the players array. Each entry carries overall and last-matchday prediction counts and its
 * badges. Callers run parse, then check checkError before using getResult, which hands out the
 * same list the parser fills.
 */
package de.pelnevan.comuniodroid.predictiongame;

import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Manager;
import de.pelnevan.comuniodroid.ManagerBadge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParsePredictionStandings {
	private final ArrayList<Manager> managers = new ArrayList<Manager>();

	private boolean hasError = false;

	public void parse(String json) {
		try {
			JSONObject json_obj = new JSONObject(json);
			
			// An error key alone fails the reply, whatever else it holds, and leaves the list
			// empty.
			if (json_obj.has("error")) {
				hasError = true;
				return;
			}

			// Without a players key the result is an empty list with no error.
			if (json_obj.has("players")) {
				JSONArray jsonarr = json_obj.getJSONArray("players");

				for (int i = 0; i < jsonarr.length(); i++) {
					JSONObject game_obj = jsonarr.getJSONObject(i);
					Manager manager = new Manager();
					// Every field is required; a missing or non-numeric one throws and ends the
					// whole parse.
					manager.userid = game_obj.getInt("playerid");
					manager.name = game_obj.getString("name");

					manager.ps_totalPoints = game_obj.getInt("totalPoints");
					manager.ps_exactlyRight = game_obj.getInt("exactlyRight");
					manager.ps_tendenceRight = game_obj.getInt("tendenceRight");;
					manager.ps_predictedCount = game_obj.getInt("predictedCount");
					manager.ps_unpredictedCount = game_obj.getInt("unpredictedCount");
					manager.ps_matchesCount = game_obj.getInt("matchesCount");

					manager.ps_totalPoints_lastMatchday = game_obj.getInt("totalPoints_lastMatchday");
					manager.ps_exactlyRight_lastMatchday = game_obj.getInt("exactlyRight_lastMatchday");
					manager.ps_tendenceRight_lastMatchday = game_obj.getInt("tendenceRight_lastMatchday");;
					manager.ps_predictedCount_lastMatchday = game_obj.getInt("predictedCount_lastMatchday");;
					manager.ps_unpredictedCount_lastMatchday = game_obj.getInt("unpredictedCount_lastMatchday");;
					manager.ps_matchesCount_lastMatchday = game_obj.getInt("matchesCount_lastMatchday");

					manager.ps_differenceRight = game_obj.getInt("differenceRight");
					manager.ps_differenceRight_lastMatchday = game_obj.getInt("differenceRight_lastMatchday");
	
					JSONArray badgesInfo_array = game_obj.getJSONArray("badgesInfo");
					for (int j = 0; j < badgesInfo_array.length(); j++) {
						JSONObject badgesInfo_obj = badgesInfo_array.getJSONObject(j);
						// The badge is appended and then filled through get(j), which points at it
						// only when the new manager's badge list was empty before this loop.
						manager.badges.add(new ManagerBadge());
						manager.badges.get(j).id = badgesInfo_obj.getInt("id");
						manager.badges.get(j).name = badgesInfo_obj.getString("name");
						manager.badges.get(j).amount = badgesInfo_obj.getInt("amount");
					}

					managers.add(manager);
				}
			}
		} catch (Exception e) {
			// Any exception lands here. The full input is logged, the error flag is set, and
			// managers added before the failing entry remain in the result.
			Logging.Write("JSONParsePredictionStandings", "offending string:"
					+ json);
			hasError = true;
		}
	}

	public boolean checkError() {
		return hasError;
	}

	public ArrayList<Manager> getResult() {
		return managers;
	}
}
