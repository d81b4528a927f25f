/*
 * Holds one match's data (clubs, goals, tips, kickoff time, odds and link URLs), renders it into a
 * matchday row view, and then acts as the click listener for that row. inflateView must run before
 * any click is handled, because it stores the Activity that onClick needs and registers this
 * object as the listener; until then onClick does nothing. Link buttons carry their URL as the
 * view tag, which onClick reads back, while odds clicks read url1 to url4 directly. mergeFrom lets
 * Matchday combine two parsed copies of the same match by filling fields that are still at their
 * defaults.
 */
package app.matches;

import app.ui.DateFormats;

import app.bookmaker.ClubImages;
import app.bookmaker.TrackedLinkStarter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.pelnevan.comuniodroid.ActivityMatchReport;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MatchItem implements View.OnClickListener {
   public String chatUrl = "";
   public int gameday = 0;
   /**
    * Negative goals and tips are shown as "-" by inflateView; the parser leaves missing goals at 0
    * and sets missing tips to -1.
    */
   public int guestGoals = 0;
   public int guestId = 0;
   public String guestName = "";
   public int guestTip = 0;
   public boolean highlighted = false;
   public int homeGoals = 0;
   public int homeId = 0;
   public String homeName = "";
   public int homeTip = 0;
   public ArrayList jokerList = null;
   public boolean kickedOff = false;
   public int matchId = 0;
   /**
    * Filled by Matchday.assignViewIds with the following match's viewId and predictionViewId; the
    * last match in a matchday keeps 0.
    */
   public int nextPredictionViewId = 0;
   public int nextViewId = 0;
   /**
    * "-" is the text shown when no odd is known; the parser also turns an empty odd string into
    * "-".
    */
   public String odd1 = "-";
   public String odd2 = "-";
   public String oddX = "-";
   /**
    * A non-null value switches on the odds row in inflateView (when data is enabled) and makes
    * hasOdds true.
    */
   public String oddsUrl = null;
   public int points = 0;
   public int predictionViewId = 0;
   public String previewUrl = "";
   /**
    * While false, inflateView hides the goals and shows the kickoff time instead, the report
    * button is hidden, and the vote button can be active.
    */
   public boolean resultsVisible = false;
   public String summaryUrl = "";
   public String tipUrl = "";
   public ArrayList tipHistory = null;
   public long timestamp = 0L;
   /**
    * url1, url2 and url3 are opened for clicks on the 1, X and 2 odds, and url4 for the 1X2 label;
    * a null URL makes that click do nothing.
    */
   public String url1 = null;
   public String url2 = null;
   public String url3 = null;
   public String url4 = null;
   public String url5 = null;
   /**
    * homeId + 1000, the same id inflateView gives the row's root view.
    */
   public int viewId = 0;
   public String votingUrl = "";
   /**
    * Set only by inflateView; while null, onClick ignores every click.
    */
   private Activity activity = null;
   /**
    * Raw kickoff string; isPast and inflateView both pass it to DateFormats.parseDate and skip
    * their date work when that returns null.
    */
   public String dateTime = "";
   private final DateFormats dateParser;

   public MatchItem(DateFormats dateFormats) {
      this.dateParser = dateFormats;
   }

   /**
    * Returns true only once the day after kickoff lies wholly before today's local midnight.
    * Example: a match on Saturday at 20:30 gives Sunday 20:30, which is not before Sunday 00:00
    * but is before Monday 00:00, so chat stays available through Sunday.
    */
   private boolean isPast() {
      Calendar today = Calendar.getInstance();
      // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so today is cut
      // back to local midnight.
      today.set(11, 0);
      today.set(12, 0);
      today.set(13, 0);
      today.set(14, 0);
      Date matchDate = this.dateParser.parseDate(this.dateTime);
      // A date that does not parse counts as not past, so it never disables the chat button on its
      // own.
      if (matchDate == null) {
         return false;
      }
      Calendar dayAfterMatch = Calendar.getInstance();
      dayAfterMatch.setTime(matchDate);
      // Field 6 is DAY_OF_YEAR; add rolls into the next month or year, so Dec 31 becomes Jan 1.
      dayAfterMatch.add(6, 1);
      return dayAfterMatch.before(today);
   }

   /**
    * Button binding for the non-German layout. Disabled buttons are removed from the layout with
    * GONE, where bindButtons uses INVISIBLE and keeps their space.
    */
   private void bindLegacyButtons(ViewGroup group) {
      ImageButton previewButton = (ImageButton)group.findViewById(R.id.gameDetailsSportalPreviewButton);
      // By operator precedence, the preview is disabled when neither online mode nor a Spanish
      // host applies, or when there is no preview URL; either condition alone enables a non-empty
      // URL.
      if (!AppSession.isOnlineMode() && !AppSession.isSpanishHost() || this.previewUrl.length() == 0) {
         previewButton.setClickable(false);
         previewButton.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_header_preview_disabled));
         previewButton.setBackgroundResource(0);
      } else {
         previewButton.setOnClickListener(this);
         // The tag carries the URL that onClick reads back for this button.
         previewButton.setTag(this.previewUrl);
      }

      ImageButton chatButton = (ImageButton)group.findViewById(R.id.gameDetailsChatButton);
      if (chatButton != null) {
         if (this.chatUrl.length() != 0 && !this.isPast()) {
            chatButton.setOnClickListener(this);
            chatButton.setTag(this.chatUrl);
            chatButton.setVisibility(View.VISIBLE);
         } else {
            chatButton.setClickable(false);
            chatButton.setVisibility(View.GONE);
         }

         // the chat button ends up hidden in every case
         chatButton.setVisibility(View.GONE);
      }

      // The report button is bound only while results are visible; onClick then opens the match
      // report screen.
      ImageButton reportButton = (ImageButton)group.findViewById(R.id.gameDetailsReportButton);
      if (reportButton != null) {
         if (this.resultsVisible) {
            reportButton.setVisibility(View.VISIBLE);
            reportButton.setOnClickListener(this);
         } else {
            reportButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Button binding for the German layout, where a disabled button keeps its place but loses its
    * background and shows a deactivated icon.
    */
   private void bindButtons(ViewGroup group) {
      View previewButton = group.findViewById(R.id.gameDetailsSportalPreviewButton);
      if (!AppSession.isOnlineMode() && !AppSession.isSpanishHost() || this.previewUrl.length() == 0) {
         previewButton.setClickable(false);
         previewButton.setBackground(null);
         ImageView previewLabel = (ImageView)previewButton.findViewById(R.id.ivMatchDataPreviewLabel);
         previewLabel.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.ic_header_preview_deactivated));
         previewLabel.setBackgroundResource(0);
      } else {
         previewButton.setOnClickListener(this);
         previewButton.setTag(this.previewUrl);
      }

      View chatButton = group.findViewById(R.id.gameDetailsChatButton);
      if (chatButton != null) {
         if (this.chatUrl.length() != 0 && !this.isPast()) {
            chatButton.setOnClickListener(this);
            chatButton.setTag(this.chatUrl);
            chatButton.setVisibility(View.VISIBLE);
         } else {
            chatButton.setClickable(false);
            chatButton.setBackground(null);
            ((ImageView)chatButton.findViewById(R.id.ivMatchDataChatLabel)).setImageResource(R.drawable.ic_header_chat_deactivated);
         }

         // the chat button ends up hidden in every case
         chatButton.setVisibility(View.INVISIBLE);
      }

      ImageButton reportButton = (ImageButton)group.findViewById(R.id.gameDetailsReportButton);
      if (reportButton != null) {
         if (this.resultsVisible) {
            reportButton.setVisibility(View.VISIBLE);
            reportButton.setOnClickListener(this);
         } else {
            reportButton.setVisibility(View.INVISIBLE);
         }
      }

      // Voting is offered only while results are hidden and a voting URL exists; otherwise the
      // button stays in place with the deactivated star icon.
      View voteButton = group.findViewById(R.id.gameDetailsVoteButton);
      if (AppSession.isGermanDefault()) {
         if (this.votingUrl.length() != 0 && !this.resultsVisible) {
            voteButton.setOnClickListener(this);
            voteButton.setTag(this.votingUrl);
            voteButton.setVisibility(View.VISIBLE);
         } else {
            voteButton.setClickable(false);
            voteButton.setBackground(null);
            ((ImageView)voteButton.findViewById(R.id.GameDetailsSportalVoteButton)).setImageResource(R.drawable.ic_header_starrating_deactivated);
         }
      } else {
         voteButton.setClickable(false);
         voteButton.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Builds a detached row view for this match and wires its clicks to this object. bookmaker
    * chooses the name shown in the odds row, and showTips controls whether the tip section is
    * filled. The returned group is inflated with attachToRoot false, so the caller must add it to
    * a parent itself.
    */
   public ViewGroup inflateView(Activity activity, boolean showTips, int bookmaker, ViewGroup parent) {
      this.activity = activity;
      ViewGroup group;
      // The same locale check later picks bindButtons or bindLegacyButtons, so the button ids that
      // are looked up always belong to the inflated layout.
      if (AppSession.isGermanDefault()) {
         group = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.view_matchday_item_de, parent, false);
      } else {
         group = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.view_matchday_item, parent, false);
      }

      if (!showTips) {
         group.findViewById(R.id.TipLayout).setVisibility(View.GONE);
      }

      // homeId + 1000 equals the viewId from Matchday.assignViewIds, so the nextViewId chain
      // resolves to these rows; two matches with the same home club in one list get the same id.
      group.setId(this.homeId + 1000);
      // Without an active session the kickoff time block is hidden.
      if (!AppSession.hasActiveSession()) {
         ViewGroup matchTime = (ViewGroup)group.findViewById(R.id.matchTime);
         if (matchTime != null) {
            matchTime.setVisibility(View.GONE);
         }
      }

      TextView homeNameView = (TextView)group.findViewById(R.id.matchThis);
      if (homeNameView != null) {
         homeNameView.setText(this.homeName);
      }

      TextView guestNameView = (TextView)group.findViewById(R.id.guestThis);
      if (guestNameView != null) {
         guestNameView.setText(this.guestName);
      }

      TextView homeGoalsView = (TextView)group.findViewById(R.id.matchThisGoal);
      // homeGoals 2 shows "2", while -1 shows "-".
      if (this.homeGoals >= 0) {
         homeGoalsView.setText(String.valueOf(this.homeGoals));
      } else {
         homeGoalsView.setText("-");
      }

      TextView guestGoalsView = (TextView)group.findViewById(R.id.guestThisGoal);
      if (this.guestGoals >= 0) {
         guestGoalsView.setText(String.valueOf(this.guestGoals));
      } else {
         guestGoalsView.setText("-");
      }

      // Before results are visible, both goal views are hidden and the time view shows the kickoff
      // as HH:mm in normal weight at 14sp (unit 2 is COMPLEX_UNIT_SP). If the date does not parse,
      // the time view keeps its layout text.
      if (!this.resultsVisible) {
         homeGoalsView.setVisibility(View.GONE);
         guestGoalsView.setVisibility(View.GONE);
         TextView timeView = (TextView)group.findViewById(R.id.matchTimeValue);
         timeView.setTypeface(null, 0);
         timeView.setTextSize(2, 14.0F);
         Date kickoffDate = this.dateParser.parseDate(this.dateTime);
         if (kickoffDate != null) {
            Calendar kickoff = Calendar.getInstance();
            kickoff.setTime(kickoffDate);
            timeView.setText(String.format(Locale.getDefault(), "%02d:%02d", kickoff.get(Calendar.HOUR_OF_DAY), kickoff.get(Calendar.MINUTE)));
         }
      }

      ImageView homeLogo = (ImageView)group.findViewById(R.id.logoHome);
      ClubImages.loadClubImage(this.homeId, homeLogo);
      ImageView guestLogo = (ImageView)group.findViewById(R.id.logoGuest);
      ClubImages.loadClubImage(this.guestId, guestLogo);
      if (AppSession.isGermanDefault()) {
         this.bindButtons(group);
      } else {
         this.bindLegacyButtons(group);
      }

      if (showTips) {
         TextView homeTipView = (TextView)group.findViewById(R.id.TipHomeGoal);
         if (this.homeTip >= 0) {
            homeTipView.setText(String.valueOf(this.homeTip));
         } else {
            homeTipView.setText("-");
         }

         TextView guestTipView = (TextView)group.findViewById(R.id.TipGuestGoal);
         if (this.guestTip >= 0) {
            guestTipView.setText(String.valueOf(this.guestTip));
         } else {
            guestTipView.setText("-");
         }

         ViewGroup tipLayout = (ViewGroup)group.findViewById(R.id.TipLayout);
         // After this the tip layout has id homeId + 2000, matching predictionViewId, and
         // R.id.TipLayout no longer finds it.
         tipLayout.setId(this.homeId + 2000);
         // Points are computed only after kickoff; before that the tip layout is made focusable,
         // including in touch mode.
         if (this.kickedOff) {
            TextView tipPointsView = (TextView)group.findViewById(R.id.tipResultPoints);
            // 3 for the exact result, 2 for the right goal difference, 1 for the right tendency or draw
            int tipPoints = 0;
            // A tip of -1 on either side scores 0.
            if (this.homeTip >= 0 && this.guestTip >= 0) {
               if (this.homeGoals == this.homeTip && this.guestGoals == this.guestTip) {
                  tipPoints = 3;
               } else if (this.homeGoals - this.guestGoals == this.homeTip - this.guestTip) {
                  if (this.homeGoals == this.guestGoals) {
                     tipPoints = 1;
                  } else {
                     tipPoints = 2;
                  }
               } else if ((this.homeGoals <= this.guestGoals || this.homeTip <= this.guestTip) && (this.homeGoals >= this.guestGoals || this.homeTip >= this.guestTip)) {
                  tipPoints = 0;
               } else {
                  tipPoints = 1;
               }
            }

            tipPointsView.setText(String.valueOf(tipPoints));
         } else {
            tipLayout.setFocusable(true);
            tipLayout.setFocusableInTouchMode(true);
         }
      }

      // The odds row needs both an oddsUrl and enabled data; the three odds and the 1X2 label are
      // routed to onClick.
      if (this.oddsUrl != null && AppSession.isDataEnabled()) {
         View oddsLayout = group.findViewById(R.id.PartnerOddsLayout);
         TextView oddView = (TextView)oddsLayout.findViewById(R.id.partnerOdd1);
         oddView.setText(this.odd1);
         oddView.setOnClickListener(this);
         oddView = (TextView)oddsLayout.findViewById(R.id.partnerOddX);
         oddView.setText(this.oddX);
         oddView.setOnClickListener(this);
         oddView = (TextView)oddsLayout.findViewById(R.id.partnerOdd2);
         oddView.setText(this.odd2);
         oddView.setOnClickListener(this);
         ((TextView)oddsLayout.findViewById(R.id.partnerOdds1X2)).setOnClickListener(this);
         TextView bookmakerName = (TextView)oddsLayout.findViewById(R.id.partnerOddsBookmakerName);
         if (bookmakerName != null) {
            // Bookmaker values 1 to 4 each insert a fixed name into the partner_odds_opener
            // string; any other value inserts "---".
            if (bookmaker == 1) {
               bookmakerName.setText(activity.getString(R.string.partner_odds_opener, "betway.com"));
            } else if (bookmaker == 2) {
               bookmakerName.setText(activity.getString(R.string.partner_odds_opener, "unibet.de"));
            } else if (bookmaker == 3) {
               bookmakerName.setText(activity.getString(R.string.partner_odds_opener, "betano.de"));
            } else if (bookmaker == 4) {
               bookmakerName.setText(activity.getString(R.string.partner_odds_opener, "mybet.de"));
            } else {
               bookmakerName.setText(activity.getString(R.string.partner_odds_opener, "---"));
            }
         }
      } else {
         group.findViewById(R.id.PartnerOddsLayout).setVisibility(View.GONE);
      }

      return group;
   }

   /**
    * Fills fields of this match that are still at their default (0, false or empty) from other,
    * and leaves set fields alone. With overwrite, timestamp, dateTime and the five link URLs are
    * always replaced. Only 0 counts as missing, so a real 0:0 result can take other's goals, and a
    * tip of -1 is kept. Odds, oddsUrl and url1 to url5 are never merged.
    */
   public void mergeFrom(MatchItem other, boolean overwrite) {
      if (this.homeId == 0) {
         this.homeId = other.homeId;
      }

      if (this.guestId == 0) {
         this.guestId = other.guestId;
      }

      if (this.homeGoals == 0) {
         this.homeGoals = other.homeGoals;
      }

      if (this.guestGoals == 0) {
         this.guestGoals = other.guestGoals;
      }

      if (this.points == 0) {
         this.points = other.points;
      }

      if (this.matchId == 0) {
         this.matchId = other.matchId;
      }

      if (this.gameday == 0) {
         this.gameday = other.gameday;
      }

      if (this.homeTip == 0) {
         this.homeTip = other.homeTip;
      }

      if (this.guestTip == 0) {
         this.guestTip = other.guestTip;
      }

      // kickedOff can only change from false to true here.
      if (!this.kickedOff) {
         this.kickedOff = other.kickedOff;
      }

      if (overwrite || this.timestamp == 0L) {
         this.timestamp = other.timestamp;
      }

      if (this.guestName.length() == 0) {
         this.guestName = other.guestName;
      }

      if (this.homeName.length() == 0) {
         this.homeName = other.homeName;
      }

      if (overwrite || this.dateTime.length() == 0) {
         this.dateTime = other.dateTime;
      }

      if (overwrite || this.previewUrl.length() == 0) {
         this.previewUrl = other.previewUrl;
      }

      if (overwrite || this.summaryUrl.length() == 0) {
         this.summaryUrl = other.summaryUrl;
      }

      if (overwrite || this.tipUrl.length() == 0) {
         this.tipUrl = other.tipUrl;
      }

      if (overwrite || this.chatUrl.length() == 0) {
         this.chatUrl = other.chatUrl;
      }

      if (overwrite || this.votingUrl.length() == 0) {
         this.votingUrl = other.votingUrl;
      }

   }

   /**
    * Checks only oddsUrl, unlike inflateView, which also requires data to be enabled.
    */
   public boolean hasOdds() {
      return this.oddsUrl != null;
   }

   @Override
   public void onClick(View view) {
      // inflateView has not run yet, so there is no Activity to start links from.
      if (this.activity == null) {
         return;
      }

      int id = view.getId();
      String oddsLink;
      // An odds view with a null URL falls through to the id checks below, none of which match the
      // odds ids, so that click does nothing.
      if (id == R.id.partnerOdd1) {
         oddsLink = this.url1;
      } else if (id == R.id.partnerOddX) {
         oddsLink = this.url2;
      } else if (id == R.id.partnerOdd2) {
         oddsLink = this.url3;
      } else {
         oddsLink = null;
      }

      if (oddsLink != null) {
         (new TrackedLinkStarter(this.activity, oddsLink, 6)).start();
         return;
      }

      if (id == R.id.gameDetailsSportalPreviewButton) {
         Logging.Write("Match", "sportal preview clicked");
         // The tag was set in bindButtons or bindLegacyButtons only when the preview was enabled.
         String previewLink = (String)view.getTag();
         if (previewLink.length() > 0) {
            // A Spanish host passes a different numeric argument to TrackedLinkStarter than other
            // hosts.
            if (AppSession.isSpanishHost()) {
               (new TrackedLinkStarter(this.activity, previewLink, 4, true)).start();
            } else {
               (new TrackedLinkStarter(this.activity, previewLink, 3, true)).start();
            }
         }
      } else if (id == R.id.partnerOdds1X2) {
         // The 1X2 label opens url4, and does nothing when url4 is null.
         String overviewLink = this.url4;
         if (overviewLink != null) {
            (new TrackedLinkStarter(this.activity, overviewLink, 6)).start();
         }
      } else if (id == R.id.gameDetailsChatButton) {
         Logging.Write("Match", "chatunio link clicked");
         String chatLink = (String)view.getTag();
         // for a logged-in user, the user id and community id are appended as u= and t=, joined
         // with & if the link already has a query, so "x?a=1" becomes "x?a=1&u=..."
         if (AppSession.currentUser != null) {
            if (chatLink.contains("?")) {
               chatLink = chatLink + "&";
            } else {
               chatLink = chatLink + "?";
            }

            // Example: "x" becomes "x?u=<user id>&t=<extras id>" for a logged-in user; without a
            // user the link is opened unchanged.
            chatLink = chatLink + "u=" + AppSession.currentUser.getUserId() + "&t=" + AppSession.currentUser.getExtras().id;
         }

         if (chatLink.length() > 0) {
            (new TrackedLinkStarter(this.activity, chatLink, 0, false)).start();
         }
      } else if (id == R.id.gameDetailsVoteButton) {
         Logging.Write("Match", "sportal voting link clicked");
         String votingLink = (String)view.getTag();
         if (votingLink.length() > 0) {
            (new TrackedLinkStarter(this.activity, votingLink, 0, false)).start();
         }
      } else if (id == R.id.gameDetailsReportButton) {
         // Opens the match report screen with the extras "matchid" and "gameday" taken from this
         // match.
         Intent intent = new Intent(this.activity, ActivityMatchReport.class);
         intent.putExtra("matchid", this.matchId);
         intent.putExtra("gameday", this.gameday);
         this.activity.startActivity(intent);
      }
   }
}
