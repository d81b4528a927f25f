/*
 * Shows a news feed screen. onCreateView inflates the blogroll layout, and every onResume looks up
 * the activity's ExtraDataWrapper container. While that container has at most two children,
 * onResume adds an ad view when ads are enabled and then asks ElDesmarque to load the feed into
 * it. Once entries have been added, later resumes leave the container alone instead of loading the
 * feed again.
 */
package de.pelnevan.comuniodroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.compat.ActivityBase;
import de.pelnevan.comuniodroid.compat.FragmentBase;
import de.pelnevan.comuniodroid.data.ElDesmarque;

public class ElDesmarqueFragment extends FragmentBase {
    public ElDesmarqueFragment() {
        fragment_tag = R.id.NavNews;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        ViewGroup vg = activity != null
                ? activity.findViewById(R.id.ExtraDataWrapper) : null;
        if (vg != null && vg.getChildCount() <= 2) {
            if (adEnabled) {
                ((ActivityBase) getActivity()).CreateAdView(vg);
            }
            new ElDesmarque((ActivityBase) getActivity()).getNewsFeed(vg);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.eldesmarqueblogroll, container, false);
    }
}
