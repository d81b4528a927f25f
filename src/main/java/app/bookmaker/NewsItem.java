/*
 * Holds one news row's data and also serves as its click listener: onClick copies url6 into the
 * inherited url and calls start.
 */
package app.bookmaker;

import android.view.View;

import app.ui.BaseAdActivity;

public class NewsItem extends TrackedLinkStarter {

    public String title;
    public String photoUrl;
    public int newsId;
    public String date;
    public String url6 = "";

    NewsItem(BaseAdActivity context) {
        super(context, "", 2, true);
    }

    @Override
    public void onClick(View v) {
        url = url6;
        start();
    }
}
