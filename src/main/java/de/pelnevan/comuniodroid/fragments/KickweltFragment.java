/*
 * Shows two news feeds on one screen. onCreateView inflates the layout. onResume fills the
 * Kickwelt container through FeedKickwelt (constructed with 6) and the Fussballdaten container
 * through FeedFussballdaten (constructed with 10). Each container is filled only while it holds at
 * most one child, so resuming again does not fetch a second copy.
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
import de.pelnevan.comuniodroid.data.FeedFussballdaten;
import de.pelnevan.comuniodroid.data.FeedKickwelt;

public class KickweltFragment extends FragmentBase {
    public KickweltFragment() {
        fragment_tag = R.id.NavNews;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup vg = getActivity().findViewById(R.id.KickweltDataWrapper);
        FeedKickwelt kw = new FeedKickwelt((ActivityBase) getActivity(), 6);
        // At most one child counts as not yet loaded; any more means an earlier resume already
        // filled this container.
        if (vg.getChildCount() <= 1) {
            kw.get(vg);
        }
        vg = getActivity().findViewById(R.id.FussballdatenDataWrapper);
        if (vg.getChildCount() <= 1) {
            new FeedFussballdaten((ActivityBase) getActivity(), 10).get(vg);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.kickweltroll, container, false);
    }
}
