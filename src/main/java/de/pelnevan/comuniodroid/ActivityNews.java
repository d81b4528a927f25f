/*
 * Shows news in tabs: a blog feed tab only for German locales, the news list and a form for
 * posting news. LoadInBackground calls ComunioParser.GetNews, and NewsFragment redraws
 * State.comNews each time it resumes. The post form sends headline and text through
 * AsyncUserAction and sets the activity's update flag so the news is loaded again on resume.
 */
package de.pelnevan.comuniodroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.pelnevan.comuniodroid.compat.ActivityBaseTab;
import de.pelnevan.comuniodroid.data.FeedComunioBlog;
import de.infonline.lib.IOLEventType;

public class ActivityNews extends ActivityBaseTab {
	@SuppressWarnings("unused")
	private static final String TAG = "comactivitynews";

	public NewsFragment newsFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class sets up.
        showAdMode = 1;
		super.onCreate(savedInstanceState);
        INFOnlineWrapper.onActivityStart();
        INFOnlineWrapper.logEvent(IOLEventType.ViewAppeared, "News");
	}

    @Override
    public void onStop() {
        INFOnlineWrapper.onActivityStop();
        super.onStop();
    }

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public boolean FillTabs() {
        // extra for blog
        if(State.locale.startsWith("de"))
        {
            AddFragment(R.string.comunioblog, new ComunioBlogFragment());
        }

        newsFragment = new NewsFragment();
        AddFragment(R.string.News, newsFragment);

        AddFragment(R.string.AddNews, new AddNewsFragment());

        return true;
    }

    @Override
    public boolean LoadInBackground() {
        ComunioParser.GetNews();
        return ComunioParser.isLoggedIn;
    }

    @Override
    public boolean PostFillTabs() {
        return true;
    }

    @Override
	protected void HandleTabChanged(int pos) {

	}

    public static class ComunioBlogFragment extends Fragment {
		@Override
		public void onResume() {
			super.onResume();

            // The feed is fetched again on every resume and placed into ExtraDataWrapper, found
            // through the activity.
            new FeedComunioBlog(getActivity()).get((ViewGroup)getActivity().findViewById(R.id.ExtraDataWrapper));
		}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // create the layout 
            View rootView = inflater.inflate(
                    R.layout.comunioblogroll, container, false);

            return rootView;
        }
    }

	public static class NewsFragment extends Fragment {
        /**
         * Static and shared by all instances; UpdateView sets it again from getActivity before
         * each use.
         */
        private static ActivityNews parent = null;

        public NewsFragment() {
            parent = (ActivityNews)getActivity();
        }

        @Override
        public void onResume() {
            super.onResume();

            UpdateView();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // create the layout
            View v = inflater.inflate(R.layout.defaultview, container, false);

            return v;
        }

        private boolean UpdateView() {
            parent = (ActivityNews)getActivity();

            if(parent == null)
                return false;

            // Looked up through the activity rather than this fragment's own view.
            LinearLayout scroller = (LinearLayout)parent.findViewById(R.id.ScrollContentWrapper);

            if(scroller == null)
                return false;

            scroller.removeAllViews();

            if (State.comNews != null) {
                for (int i = 0; i < State.comNews.size(); i++) {
                    // i % 2 gives 0 or 1, so neighbouring entries alternate their style.
                    LinearLayout cur = State.comNews.elementAt(i).getAsLinearLayout(parent, (i % 2));

                    // add to the view
                    scroller.addView(cur);
                }
            }

            return true;
        }
    }

    public static class AddNewsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final ActivityNews parent = (ActivityNews)getActivity();

            // create the layout
            View rootView = inflater.inflate(R.layout.addnews, container, false);

            Button addnewsbutton = (Button) rootView.findViewById(R.id.ButtonSubmitNews);
            Button cancelbutton = (Button) rootView.findViewById(R.id.ButtonCancel);

            // One listener type serves both buttons: with add false it only clears the two fields.
            class MyOnclick implements View.OnClickListener {
                private TextView headline;
                private TextView content;
                private boolean add = true;

                private AsyncUserAction addAction;

                MyOnclick(TextView th, TextView tc, boolean add) {
                    headline = th;
                    content = tc;
                    this.add = add;
                }

                @Override
                public void onClick(View v) {
                    String sheadline = headline.getText().toString();
                    String scontent = content.getText().toString();

                    // Only submitting needs both fields; an empty headline or text shows a message
                    // and leaves the fields as typed.
                    if (add && (sheadline.length() == 0 || scontent.length() == 0)) {
                        DialogMessage.showDialog(AddNewsFragment.this.getActivity(),AddNewsFragment.this.getActivity().getString(R.string.NewsFieldMissing));
                    } else {
                        // Fields are cleared before the action starts, so the form is empty
                        // whatever the request's outcome.
                        headline.setText("");
                        content.setText("");

                        if (add) {
                            addAction = new AsyncUserAction(parent, 13,
                                    sheadline, scontent);
                            addAction.SetFinishParent(false);
                            // The activity stays open and is resumed after posting, and update is
                            // set so the news list is loaded again.
                            addAction.SetResumeParent(true);
                            ((ActivityNews)parent).update = true;
                            addAction.execute();
                        }
                    }
                }
            }

            addnewsbutton.setOnClickListener(new MyOnclick((TextView) rootView.findViewById(R.id.NewsHeadline), (TextView) rootView.findViewById(R.id.NewsText), true));
            cancelbutton.setOnClickListener(new MyOnclick((TextView) rootView.findViewById(R.id.NewsHeadline), (TextView) rootView.findViewById(R.id.NewsText), false));
            return rootView;
        }
    }
}
