/*
 * Fills the cup main tab's news container on resume. When the activity has that container and it
 * holds at most two children, it adds a default banner if a reload is flagged, then loads a news
 * feed into it.
 */
package app.fragments;

import app.bookmaker.NewsFeed;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.pelnevan.comuniodroid.R;

public class CupActionsFragment extends BaseFragment {

	public CupActionsFragment()
	{
		pageIndex = R.id.tab_cup_main;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Activity activity = getActivity();
		ViewGroup linear = (activity != null) ? (ViewGroup)activity.findViewById(R.id.newsContainer) : null;

		// The child-count limit leaves a container that already holds more than two children
		// untouched on later resumes.
		if (linear != null && linear.getChildCount() <= 2) {
			if (reloadRequired) {
				((BaseAdActivity) getActivity()).addDefaultBanner(linear);
			}

			NewsFeed feed = new NewsFeed((BaseAdActivity)getActivity());
			feed.loadNews(linear);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_cupmain, container, false);
		return rootView;
	}
}
