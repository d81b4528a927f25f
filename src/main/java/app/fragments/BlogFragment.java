package app.fragments;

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

		this.pageIndex = 2131362089;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( 2131558467, container, false );
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if( getActivity() == null ) {
			return;
		}
		ViewGroup adParent = getActivity().findViewById( 2131362019 );

		if( adParent == null ) {
			return;
		}
		// More than two children means the ad area is already filled, so it is not filled again.
		if( adParent.getChildCount() > 2 ) {
			return;
		}

		// The default banner is added first, so it comes before the feed.
		if( reloadRequired ) {
			BaseAdActivity baseActivity = (BaseAdActivity) getActivity();
			baseActivity.addDefaultBanner( adParent );
			Logging.Write( "ComunioBlogFragment", "LOADING AD?" );
		}

		BlogFeed feed = new BlogFeed( (BaseAdActivity) getActivity() );
		feed.showIn( adParent );
	}

}
