/*
 * Loads one match report and renders it: header, a two-column lineup table, event views and
 * statistics bars. onCreate reads the "matchid" and "gameday" extras and wires the refresh button.
 * onResume starts ReportLoadTask while no report is held, otherwise it redraws the held one. The
 * task fetches in the background and hands the result to showReport, which caches it in
 * AppSession.cacheMap under its season id and rebuilds every panel from scratch. Player names open
 * ActivityManageOffer, and the refresh button disables itself for ten seconds while reloadReport
 * starts a new load.
 */
package de.pelnevan.comuniodroid;

import account.LicenseClickListener;

import app.bookmaker.ClubImages;
import app.bookmaker.MatchReport;

import app.ui.ActivityFragmentTask;
import app.ui.BaseAdActivity;
import app.ui.DateFormats;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ActivityMatchReport extends BaseAdActivity {
	
	/**
	 * statsMatchId is read when the click happens, so it is -1 only if no report has been loaded
	 * by then.
	 */
	public static View.OnClickListener createOfferClickListener(final ActivityMatchReport activity, final int position)
	{
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, ActivityManageOffer.class);
				i.putExtra("arrayid", position);
				i.putExtra("fromNews", true);
				i.putExtra("statsMatchId", activity.report != null ? activity.report.getSeasonId() : -1);
				activity.startActivity(i);
			}
		};
	}
	
	public static View.OnClickListener createRefreshClickListener(final ActivityMatchReport loader)
	{
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The runnable re-enables actionbar_loading, the same view this listener is
				// attached to in onCreate.
				v.setEnabled(false);
				// re-enable the refresh button after a delay
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						// Nothing is re-enabled once the activity is finishing.
						if(loader == null || loader.isFinishing())
							return;
						View v = loader.findViewById(R.id.actionbar_loading);
						if(v != null)
							v.setEnabled(true);
					}
				};
				// new Handler() binds to the calling thread's looper, the UI thread here since
				// onClick runs there; 10000 ms is the ten-second lockout.
				new Handler().postDelayed(r, 10000L);
				if(loader != null)
					loader.reloadReport();
			}
		};
	}
	
	/**
	 * Null means no report is loaded yet; onResume and the offer listener both check this.
	 */
	MatchReport report = null;

	private static class ReportLoadTask extends ActivityFragmentTask {

		/**
		 * Written in doInBackground and read in onPostExecute on the UI thread.
		 */
		MatchReport report = null;
		int matchId;
		int gameday;

		public ReportLoadTask(ActivityMatchReport activity, int matchId, int gameday) {
			super(activity);
			this.matchId = matchId;
			this.gameday = gameday;
		}

		@Override
		protected Void doInBackground(Void... params) {
			report = ComdroidApi.fetchMatchReport(matchId, gameday);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ActivityMatchReport a = (ActivityMatchReport) getActivity();
			if (a == null)
				return;
			a.showReport(report);
		}

	}
	
	/**
	 * Zoom 1 with 18sp text; createStatRowScaled differs only by taking the zoom.
	 */
	private View createStatRowSimple(ViewGroup root, int titleResId, int home,
			int guest) {
		return createStatRow(root, titleResId, home, guest, 1, 18.0f);
	}
	
	private View createStatRowScaled(ViewGroup root, int titleResId, int home,
			int guest, int zoom) {
		return createStatRow(root, titleResId, home, guest, zoom, 18.0f);
	}
	
	private View createStatRow(ViewGroup root, int titleResId, int home,
			int guest, int zoom, float textSize) {
		LinearLayout stats = (LinearLayout) getLayoutInflater().inflate(
				R.layout.match_stat_row, root, false);
		
		TextView h = (TextView) stats.findViewById(R.id.matchstats_home_int);
		TextView g = (TextView) stats.findViewById(R.id.matchstats_guest_int);
		ProgressBar hp = (ProgressBar) stats.findViewById(R.id.matchstats_home_prog);
		ProgressBar gp = (ProgressBar) stats.findViewById(R.id.matchstats_guest_prog);
		
		// Bar fill is value times zoom plus 10, capped at 100: 4 fouls at zoom 4 gives 26, 12
		// shots at zoom 10 gives 100, and 0 gives 10.
		hp.setProgress(Math.min(home * zoom + 10, 100));
		gp.setProgress(Math.min(guest * zoom + 10, 100));
		TextView txt = (TextView) stats.findViewById(R.id.matchstat_name);
		txt.setText(titleResId);
		
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		h.setText(String.format("%d", home));
		g.setText(String.format("%d", guest));

		return stats;
	}
	
	/**
	 * Always returns three views per side (image, name, grade box), or three empty TextViews for a
	 * null player, so each row has six cells.
	 */
	ArrayList<View> buildPlayerCells(Player player, TableRow row) {
		ArrayList<View> results = new ArrayList<View>();

		if (player != null) {
			ImageView v = (ImageView) getLayoutInflater().inflate(
					R.layout.imgbox_player, row, false);
			ClubImages.loadPlayerImage(player.playerId, v, 0);
			results.add(v);

			final TextView tw = new TextView(this);
			tw.setGravity(Gravity.CENTER_VERTICAL);
			tw.setText(player.displayName);
			// A name can take at most a third of the screen width.
			tw.setMaxWidth(this.getResources().getDisplayMetrics().widthPixels / 3);
			
			// The player's id is sent as "arrayid".
			tw.setOnClickListener(createOfferClickListener(this, player.playerId));
			
			results.add(tw);

			final TextView twp = new TextView(this);
			twp.setGravity(Gravity.CENTER_VERTICAL);

			ViewGroup vg = (ViewGroup) getLayoutInflater().inflate(
					R.layout.text_report_grade, row, false);
			
			TextView tt = (TextView) vg.findViewById(R.id.infobox_grade);
			if(!hasReport && !isFinal)
				tt.setText("?");
			else if(player.gamePoints == -10000)
				tt.setText("-");
			else
				tt.setText(String.format("%d", player.gamePoints));
			if(player.matchInfo.highlighted)
				tt.setBackgroundResource(R.drawable.table_reportbox_position_eligible);
			else
				tt.setBackgroundResource(R.drawable.report_infobox);
			results.add(vg);
		} else {
			for (int i = 0; i < 3; i++) {
				results.add(new TextView(this));
			}
		}

		return results;
	}
	
	/**
	 * Both flags are set in showReport before any row is built.
	 */
	boolean hasReport = false;
	boolean isFinal = false;
	
	void reloadReport()
	{
		// Clearing the report first means a resume before the task finishes starts another load
		// instead of redrawing the old report.
		report = null;
		
		new ReportLoadTask(this, matchId, gameday).execute();
	}

	void showReport(MatchReport report) {
		this.report = report;
		// report must be non-null here; it is dereferenced before anything else.
		AppSession.cacheMap.put(this.report.getSeasonId(), this.report);
		hasReport = true;
		isFinal = this.report.isFinished();
		
		TextView tw = (TextView) findViewById(R.id.report_time);
		tw.setText(this.report.getStatusText(this));
		tw = (TextView) findViewById(R.id.report_challenge);
		tw.setText(this.report.getTitle());

		ImageView iv = (ImageView) findViewById(R.id.report_hometeam_image);
		ClubImages.loadClubImage(this.report.getIntByPath("info.eventInfo.homeTeamId"), iv);
		iv = (ImageView) findViewById(R.id.report_guestteam_image);
		ClubImages.loadClubImage(this.report.getIntByPath("info.eventInfo.guestTeamId"), iv);

		tw = (TextView) findViewById(R.id.report_hometeam_name);
		tw.setText(this
				.report.getStringByPath("info.eventInfo.homeTeamName"));
		tw = (TextView) findViewById(R.id.report_guestteam_name);
		tw.setText(this
				.report.getStringByPath("info.eventInfo.guestTeamName"));

		tw = (TextView) findViewById(R.id.report_home_goals);
		tw.setText(this
				.report.getStringByPath("info.eventInfo.homeScore"));
		tw = (TextView) findViewById(R.id.report_guest_goals);
		tw.setText(this
				.report.getStringByPath("info.eventInfo.guestScore"));

		TableLayout panel = (TableLayout) findViewById(R.id.panelLineups);
		panel.removeAllViews();
		
		TableRow tr = new TableRow(this);
		tw = new TextView(this);
		tw.setText(getString(R.string.report_line_ups_title));
		tr.addView(tw);
		// tr.addView gave tw TableRow.LayoutParams, which is why this cast holds; span 4 stretches
		// the title over four columns.
		TableRow.LayoutParams params = (TableRow.LayoutParams) tw
				.getLayoutParams();
		params.span = 4;
		tw.setLayoutParams(params);
		panel.addView(tr);
		
		// Defines the order in which position groups appear in the table.
		Player.Position[] positionOrder = { Player.Position.inv, Player.Position.goal,
				Player.Position.def, Player.Position.mid, Player.Position.str,
				Player.Position.sub };
		
		ArrayList<Player> hlist = this.report
				.getHomeGrades();
		ArrayList<Player> glist = this.report
				.getGuestGrades();
		// The shared static sortMode is saved and restored, so only these two sorts use mode 1.
		int st = Player.sortMode;
		Player.sortMode = 1;
		Collections.sort(hlist);
		Collections.sort(glist);
		Player.sortMode = st;

		int c = 0;
		// lastPosition starts equal to posIndex, so no label is drawn for the first group (inv); a
		// label is added each time posIndex moves on.
		int lastPosition = 0;
		int i = 0;
		int posIndex = 0;
		int a = 0;
		// c walks the home list and a walks the guest list; the loop ends once every group is
		// passed or both lists are used up.
		while ((posIndex != positionOrder.length)
				&& (c < hlist.size() || a < glist.size())) {
			if (posIndex != lastPosition) {
				TextView twp = new TextView(this);
				twp.setBackgroundColor(getResources().getColor(
						R.color.horizontal_spacer));
				twp.setTextColor(getResources().getColor(
						R.color.temporal_half_hightlight));

				Player.setPositionLabel(positionOrder[posIndex], twp);

				panel.addView(twp);

				lastPosition = posIndex;
			}

			Player p;
			Player n;
			if (c < hlist.size())
				p = hlist.get(c);
			else
				p = null;
			if (a < glist.size())
				n = glist.get(a);
			else
				n = null;

			// With both players present: same position but not the current group advances the
			// group; different positions keep only the one matching the current group (for example
			// home goal with guest def at group goal gives a home-only row); neither matching
			// advances the group.
			if (p != null && n != null) {
				if (p.position == n.position) {
					if (positionOrder[posIndex] != p.position) {
						posIndex++;
						continue;
					}
				} else if (p.position == positionOrder[posIndex]) {
					n = null;
				} else if (n.position == positionOrder[posIndex]) {
					p = null;
				} else {
					posIndex++;
					continue;
				}
			}

			// With only one side left, that player must belong to the current group, or the group
			// advances.
			if (p == null || p.position == positionOrder[posIndex])
				if (n == null || n.position == positionOrder[posIndex]) {
					if (p == null && n == null) {
						break;
					}
					tr = new TableRow(this);

					// i counts drawn rows, so light and dark alternate across groups.
					tr.setBackgroundResource(i++ % 2 == 0 ? R.drawable.background_gradient_light
							: R.drawable.background_gradient_dark);

					panel.addView(tr);

					ArrayList<View> cells = buildPlayerCells(p, tr);
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					};
					for (View view : cells) {
						tr.addView(view);
					}
					cells = buildPlayerCells(n, tr);
					for (View view : cells) {
						tr.addView(view);
					}

					// Only the sides actually shown advance their index, so the other player is
					// retried on the next pass.
					if (p != null)
						c++;
					if (n != null)
						a++;

				} else {
					posIndex++;
				}
			else {
				posIndex++;
			}
		}

		ViewGroup events = (ViewGroup) findViewById(R.id.panelEvents);
		// Events are cleared first so a redraw does not add them twice.
		events.removeAllViews();
		
		if(hasReport)
		{
			ArrayList<View> res = this.report.createEventViews(this, events);
			for (View view : res) {
				events.addView(view);
			}
			findViewById(R.id.infoEvents).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.infoEvents).setVisibility(View.VISIBLE);
			findViewById(R.id.infoEvents).setOnClickListener(new LicenseClickListener(this));
		}

		ViewGroup statsPanel = (ViewGroup) findViewById(R.id.report_stats_info);
		
		if(hasReport) {
			statsPanel.removeAllViews();
			
			// Shot rows use zoom 10 and 14sp text: 5 shots on target fills 60.
			View v = this.createStatRow(statsPanel, R.string.matchstat_shots_on_target, 
					this.report.getIntByPath("info.homeStatistics.shotsOnTarget"), 
					this.report.getIntByPath("info.guestStatistics.shotsOnTarget"), 10, 14);
			statsPanel.addView(v);
			v = this.createStatRow(statsPanel, R.string.matchstat_shots_off_target, 
					this.report.getIntByPath("info.homeStatistics.shotsOffTarget"), 
					this.report.getIntByPath("info.guestStatistics.shotsOffTarget"), 10, 14);
			statsPanel.addView(v);
			v = this.createStatRow(statsPanel, R.string.matchstat_shots_blocked, 
					this.report.getIntByPath("info.homeStatistics.shotsBlocked"), 
					this.report.getIntByPath("info.guestStatistics.shotsBlocked"), 10, 14);
			statsPanel.addView(v);
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_saves, 
					this.report.getIntByPath("info.homeStatistics.saves"), 
					this.report.getIntByPath("info.guestStatistics.saves"), 10);
			statsPanel.addView(v);
			// Possession uses zoom 1, since it is already a percentage: 55 fills 65.
			statsPanel.addView(this.createStatRowSimple(statsPanel, R.string.matchstat_possession, 
					this.report.getIntByPath("info.homeStatistics.ballPossession"), 
					this.report.getIntByPath("info.guestStatistics.ballPossession")));
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_corners, 
					this.report.getIntByPath("info.homeStatistics.cornerKicks"), 
					this.report.getIntByPath("info.guestStatistics.cornerKicks"), 10);
			statsPanel.addView(v);
			// Fouls and free kicks use zoom 4: 15 fouls fills 70.
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_fouls, 
					this.report.getIntByPath("info.homeStatistics.fouls"), 
					this.report.getIntByPath("info.guestStatistics.fouls"), 4);
			statsPanel.addView(v);
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_freekicks, 
					this.report.getIntByPath("info.homeStatistics.freeKicks"), 
					this.report.getIntByPath("info.guestStatistics.freeKicks"), 4);
			statsPanel.addView(v);
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_offsides, 
					this.report.getIntByPath("info.homeStatistics.offsides"), 
					this.report.getIntByPath("info.guestStatistics.offsides"), 8);
			statsPanel.addView(v);
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_yellowcards, 
					this.report.getIntByPath("info.homeStatistics.yellowCards"), 
					this.report.getIntByPath("info.guestStatistics.yellowCards"), 10);
			statsPanel.addView(v);
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_redcards, 
					this.report.getIntByPath("info.homeStatistics.redCards"), 
					this.report.getIntByPath("info.guestStatistics.redCards"), 10);
			statsPanel.addView(v);
			v = this.createStatRowScaled(statsPanel, R.string.matchstat_subs, 
					this.report.getIntByPath("info.homeStatistics.substitutions"), 
					this.report.getIntByPath("info.guestStatistics.substitutions"), 10);
			statsPanel.addView(v);
		}
		else
		{
			findViewById(R.id.infoStats).setVisibility(View.INVISIBLE);
		}
		
		
		tw = (TextView) findViewById(R.id.report_generation_time);
		// The generation date is shown using DateFormats' dateFormat.
		Date date = this.report.getDate("info.generatedAt.scalar");
		DateFormats fmt = new DateFormats();
		tw.setText(this.getString(R.string.report_generated_at, fmt.formatDate(date, fmt.dateFormat)));
	}
	
	int matchId = 0;
	int gameday = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		adsEnabled = false;
		super.onCreate(savedInstanceState);
		
		// -1 when no match id is given; gameday falls back to 20.
		this.matchId = getIntent().getIntExtra("matchid", -1);
		this.gameday = getIntent().getIntExtra("gameday", 20);
		
		setContentView(R.layout.activity_match_report);

		// The refresh listener goes on actionbar_loading, which it also disables and re-enables.
		findViewById(R.id.actionbar_loading).setOnClickListener(createRefreshClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!ComdroidApi.online) {
			finish();
		}
		
		// A held report survives pause and resume, so it is redrawn without a new fetch.
		if(this.report == null)
		{
			new ReportLoadTask(this, this.matchId, this.gameday).execute();
		}
		else
			this.showReport(report);
	}

	@Override
	public void onStart() {
		super.onStart();
		services.onStart();
	}

	@Override
	public void onStop() {
		services.onStop();
		super.onStop();
	}

}
