/*
 * Handles the settings, prediction game, admin and social media screens, each of which shows one
 * fragment with no tabs. Each method branches on viewsetup_tag. Only the prediction game loads
 * data: it fills the playing schedule, then fetches predictions for eligible accounts. Every other
 * screen loads nothing and needs no data.
 */
package de.pelnevan.comuniodroid;

import androidx.fragment.app.Fragment;

import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.compat.IOLEventType;
import de.pelnevan.comuniodroid.data.PlayingSchedule;
import de.pelnevan.comuniodroid.fragments.AdminFragment;
import de.pelnevan.comuniodroid.fragments.PredictionGameFragment;
import de.pelnevan.comuniodroid.fragments.SettingsFragment;
import de.pelnevan.comuniodroid.fragments.SocialMediaFragment;
import de.pelnevan.comuniodroid.predictiongame.Matchday;

/**
 * for views which don't have tabs
 *
 */
public class ViewSetupNoTabs extends ViewSetup {


	public ViewSetupNoTabs(int id)
	{
		viewsetup_tag = id;
	}

	@Override
	protected boolean LoadInBackground() {
		if (viewsetup_tag == R.id.NavSettings) {
			// Settings never loads anything.
			return false;
		} else if (viewsetup_tag == R.id.NavPredictionGame) {
			if (State.playingSchedule == null) {
				// The schedule is created here if missing, so the calls below can use it.
				State.playingSchedule = new PlayingSchedule();
			}
			if (State.playingSchedule.isEmpty()) {
				Matchday result = ComunioParser.GetCurrentGames();
				if (!ComunioParser.isLoggedIn)
					return false;
				if (result!= null) {
					// Marked before the merge, so the merged matchday carries the flag.
					result.gotAsEvent = true;
					State.playingSchedule.Merge(result, true);
				}
			}
			// Predictions are requested for plus, event or basic accounts with the prediction
			// game, and only until gotPredictions is set.
			if (State.accountInfo!=null && (State.accountIsPlus() || State.accountIsEvent() || State.accountBasicHasPredictionGame()) &&
					!State.playingSchedule.gotPredictions) {
				ComunioParser.GetPredictionGame();
				Logging.Write("ViewSetupNoTabs", "get prediction game");
			}
			return ComunioParser.isLoggedIn;
		}
		return false;
	}

	@Override
	public boolean NeedData() {
		if (viewsetup_tag == R.id.NavSettings)
			return false;
		if (viewsetup_tag == R.id.NavPredictionGame) {
			if (State.playingSchedule == null) return true;
			// Eligible accounts need data until predictions arrive; other accounts need it only
			// while the schedule is empty.
			if (State.accountIsEvent() || State.accountBasicHasPredictionGame() || State.accountIsPlus() )
				return !State.playingSchedule.gotPredictions;
			else
				return State.playingSchedule.isEmpty();
		}
		return false;
	}

	@Override
	public void Reload(ActivityBase act) {
		if (viewsetup_tag == R.id.NavSettings) {
		} else if (viewsetup_tag == R.id.NavPredictionGame)	{
			// A fresh, empty schedule makes NeedData true again before LoadIfNeeded runs.
			State.playingSchedule = new PlayingSchedule();
			AnalyticsWrapper.logViewRefreshed(act, "PredictionGame");
		}
		LoadIfNeeded(act);
	}

	@Override
	public Fragment getFragment(int id) {
		// The fragment is cached under the view tag, so the id argument is ignored.
		FragmentBase fragment = fragments.get(viewsetup_tag);
		if (fragment != null) return fragment;
		
		if (viewsetup_tag == R.id.NavSettings) {
			fragment = new SettingsFragment();
		} else if (viewsetup_tag == R.id.NavPredictionGame) {
			fragment = new PredictionGameFragment();
		} else if (viewsetup_tag == R.id.NavAdmin) {
			fragment = new AdminFragment();		
		} else if (viewsetup_tag == R.id.NavSocialMedia) {
			fragment = new SocialMediaFragment();		
		}
		
		if (fragment != null) {
			fragment.setViewSetup(this);
			fragments.put(viewsetup_tag, fragment);
		}
		
		return fragment;
	}
	
	@Override
	public boolean isReloadable() {
		if (viewsetup_tag == R.id.NavSettings)
			return false;
		if (viewsetup_tag == R.id.NavPredictionGame)
			return true;
		return false;
	}

	@Override
	public void logAnalytics(AnalyticsWrapper analytics) {
		// The prediction game and social media screens log no appearance event here.
		if (viewsetup_tag == R.id.NavSettings) {
			analytics.logEvent(IOLEventType.ViewAppeared, "Settings");
		} else if (viewsetup_tag == R.id.NavPredictionGame) {
		} else if (viewsetup_tag == R.id.NavAdmin) {
			analytics.logEvent(IOLEventType.ViewAppeared, "Admin");
		}
	}

}
