/*
 * Shows a blog feed inside the blog_container view each time the fragment resumes, with a default
 * banner added first when reloadRequired is set.
 */
package app.fragments;

import de.pelnevan.comuniodroid.R;

import app.bookmaker.BlogFeed;
import app.ui.BaseAdActivity;
import app.ui.BaseFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.pelnevan.comuniodroid.Logging;

public class BlogFragment extends BaseFragment {

	public BlogFragment() {
		super();

		this.pageIndex = R.id.menu_news;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_blog, container, false );
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if( getActivity() == null ) {
			return;
		}
		ViewGroup adParent = getActivity().findViewById( R.id.blog_container );

		if( adParent == null ) {
			return;
		}
		// More than two children means the container is already filled, so neither the banner nor
		// the feed is added again.
		if( adParent.getChildCount() > 2 ) {
			return;
		}

		if( reloadRequired ) {
			BaseAdActivity baseActivity = (BaseAdActivity) getActivity();
			baseActivity.addDefaultBanner( adParent );
			Logging.Write( "ComunioBlogFragment", "LOADING AD?" );
		}

		BlogFeed feed = new BlogFeed( (BaseAdActivity) getActivity() );
		feed.showIn( adParent );
	}

}
