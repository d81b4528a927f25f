/*
 * Shows the news feed screen. onCreateView inflates the blog roll layout. On each resume, the
 * ExtraDataWrapper container in the activity gets an optional ad view and then a FeedComunioBlog
 * that loads its content into that container.
 */
package de.pelnevan.comuniodroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.data.FeedComunioBlog;

public class ComunioBlogFragment extends FragmentBase {

    public ComunioBlogFragment()
    {
        fragment_tag = R.id.NavNews;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.comunioblogroll,container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null)
            return;

        ViewGroup adContainer = getActivity().findViewById(R.id.ExtraDataWrapper);
        // Once the container holds more than two children, it is taken as already filled, so a
        // later resume adds no second ad or feed.
        if (adContainer.getChildCount() > 2)
            return;

        if (adEnabled)
            ((ActivityBase)getActivity()).CreateAdView(adContainer);

        FeedComunioBlog feed = new FeedComunioBlog((ActivityBase)getActivity());
        feed.get(adContainer);
    }

}
