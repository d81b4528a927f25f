/*
 * Represents one matchday (event) with its list of MatchItem objects. merge combines another
 * parsed copy of the same matchday: the complete and finished flags can only turn on, ids and
 * names are filled in when missing, and matches with the same matchId are merged. When this copy
 * first becomes complete, names and the matches' dates and URLs are replaced from the other copy.
 * assignViewIds chains each match's row ids to the next match, and compareTo orders matchdays by
 * the first match's timestamp or by eventId.
 */
package app.matches;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Matchday implements Comparable {
   public int eventId = 0;
   public int groupId = 0;
   public boolean locked = false;
   public final ArrayList matches = new ArrayList();
   public String eventName = "";
   public String shortName = "";
   public String longName = "";
   public int sequence = 0;
   public int order = 0;
   public boolean seasonEnd = false;
   public boolean complete = false;
   public boolean finished = false;

   public void merge(Matchday other) {
      // This must be computed before complete is updated below, or it could never be true.
      boolean becameComplete;
      if (!this.complete && other.complete) {
         becameComplete = true;
      } else {
         becameComplete = false;
      }

      if (other.complete) {
         this.complete = true;
      }

      if (other.finished) {
         this.finished = true;
      }

      if (this.eventId == 0) {
         this.eventId = other.eventId;
      }

      // Also writes this eventId back into other, so both copies end up with the same non-zero id
      // when either one has it.
      if (other.eventId == 0) {
         other.eventId = this.eventId;
      }

      if (this.groupId == 0) {
         this.groupId = other.groupId;
      }

      // Names are replaced when this copy first becomes complete, or filled when empty, but never
      // with an empty string.
      if (becameComplete || this.eventName.length() == 0) {
         if (other.eventName.length() > 0) {
            this.eventName = other.eventName;
         }
      }

      if (becameComplete || this.shortName.length() == 0) {
         if (other.shortName.length() > 0) {
            this.shortName = other.shortName;
         }
      }

      if (becameComplete || this.longName.length() == 0) {
         if (other.longName.length() > 0) {
            this.longName = other.longName;
         }
      }

      // Each match of other is merged into every own match with the same matchId; matches found
      // only in other are not added.
      Iterator otherMatches = other.matches.iterator();

      while(otherMatches.hasNext()) {
         MatchItem otherMatch = (MatchItem)otherMatches.next();
         Iterator ownMatches = this.matches.iterator();

         while(ownMatches.hasNext()) {
            MatchItem ownMatch = (MatchItem)ownMatches.next();
            if (ownMatch.matchId == otherMatch.matchId) {
               ownMatch.mergeFrom(otherMatch, becameComplete);
            }
         }
      }

   }

   /**
    * Uses the same homeId + 1000 and homeId + 2000 ids that MatchItem.inflateView gives the row
    * and tip layout. A list with zero or one match skips the linking loop, and the last match's
    * next ids are left as they were.
    */
   public void assignViewIds() {
      for(int index = 0; index < this.matches.size(); ++index) {
         ((MatchItem)this.matches.get(index)).viewId = ((MatchItem)this.matches.get(index)).homeId + 1000;
         ((MatchItem)this.matches.get(index)).predictionViewId = ((MatchItem)this.matches.get(index)).homeId + 2000;
      }

      for(int index = 0; index < this.matches.size() - 1; ++index) {
         ((MatchItem)this.matches.get(index)).nextViewId = ((MatchItem)this.matches.get(index + 1)).viewId;
         ((MatchItem)this.matches.get(index)).nextPredictionViewId = ((MatchItem)this.matches.get(index + 1)).predictionViewId;
      }

   }

   public int compareDates(Matchday other) {
      if (!this.matches.isEmpty() && !other.matches.isEmpty()) {
         try {
            // Each first match's dateTime is read as a JSON object with a "timestamp" key; if
            // either is not, the JSONException falls through to comparing eventId, so event 3
            // sorts before event 5.
            return Long.compare((new JSONObject(((MatchItem)this.matches.get(0)).dateTime)).getLong("timestamp"),
                  (new JSONObject(((MatchItem)other.matches.get(0)).dateTime)).getLong("timestamp"));
         } catch (JSONException e) {
            // fall back to ordering by event id
         }
      }

      int ownEventId = this.eventId;
      int otherEventId = other.eventId;
      if (ownEventId < otherEventId) {
         return -1;
      }

      if (ownEventId > otherEventId) {
         return 1;
      }

      return 0;
   }

   @Override
   public int compareTo(Object other) {
      return this.compareDates((Matchday)other);
   }
}
