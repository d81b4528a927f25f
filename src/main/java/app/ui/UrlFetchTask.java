/*
 * Fetches a URL in the background through ActivityTask with no activity attached; the response
 * body and status code are not used afterwards.
 */
package app.ui;

import java.util.Calendar;

public class UrlFetchTask extends ActivityTask {

    private final HttpFetcher fetcher;

    public UrlFetchTask(String url) {
        super(null);
        fetcher = new HttpFetcher(url);
    }

    public UrlFetchTask(String url, boolean forceReload) {
        super(null);
        String dynamicUrl = url;       // On forceReload the current time in seconds is appended to the url

        if (forceReload) {
            Calendar cal = Calendar.getInstance();
            // Epoch seconds are concatenated with no separator, so the caller's url must already
            // end where the number belongs, for example after a query parameter's equals sign.
            dynamicUrl += Long.toString(cal.getTimeInMillis() / 1000);
        }

        fetcher = new HttpFetcher(dynamicUrl);
    }

    @Override
    protected Void doInBackground(Void... params) {
        fetcher.fetch();
        return null;
    }

}
