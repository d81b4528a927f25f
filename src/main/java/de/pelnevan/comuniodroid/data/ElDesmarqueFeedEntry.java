/*
 * Holds one parsed news item; a click copies its link into the inherited url and then calls
 * click() to open it.
 */
package de.pelnevan.comuniodroid.data;

import android.view.View;

import de.pelnevan.comuniodroid.compat.ActivityBase;

public class ElDesmarqueFeedEntry extends TrackedLinkStarter {

    public int        id;
    public String     link="";
    public String     title;
    public String     foto;
    public String     date;

    ElDesmarqueFeedEntry(ActivityBase reminder) {
        super(reminder,"",2,true);
    }

    @Override
    public void onClick(View v) {

        url=link;

        click();
    }
}
