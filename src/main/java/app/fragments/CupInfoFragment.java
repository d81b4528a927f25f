/*
 * On resume, fills two containers in the activity with feeds: one goes into the RSS container and
 * another into the content layout. Each is added only while its container holds at most one child,
 * so repeated resumes do not stack feeds.
 */
package app.fragments;

import app.bookmaker.FussballFeed;
import app.bookmaker.KickweltFeed;

import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.pelnevan.comuniodroid.R;

public class CupInfoFragment extends BaseFragment {

	public CupInfoFragment()
	{
		pageIndex = R.id.tab_cup_main;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Returns early when detached, since both containers are looked up through the activity.
		if (getActivity() == null) {
			return;
		}

		ViewGroup linear = ((ViewGroup)getActivity().findViewById(R.id.rssContainer));
		if (linear == null) {
			return;
		}

		KickweltFeed rssFeed = new KickweltFeed((BaseAdActivity)getActivity(), 6);
		if (linear.getChildCount() <= 1) {
			rssFeed.attachTo(linear);
		}

		linear = ((ViewGroup)getActivity().findViewById(R.id.contentLayout));
		if (linear.getChildCount() <= 1) {
			// append more news
			FussballFeed fussballlFeed = new FussballFeed((BaseAdActivity)getActivity(), 10);
			fussballlFeed.showIn(linear);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_cupinfo, container, false);
		return rootView;
	}
}
