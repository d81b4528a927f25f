/*
 * Supplies drawables for text built with Html. getDrawable returns an empty placeholder at once
 * and starts an ImageLoadTask to fetch the image. When the fetch ends, applyResult sizes the
 * placeholder, hands it the loaded drawable and invalidates the view so the text is redrawn. The
 * task holds the getter only weakly, so a load that finishes after the getter is collected is
 * dropped. The static activeLoads counter caps how many loads are started.
 */
package de.pelnevan.comuniodroid;

import app.ui.HttpFetcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

import java.io.InputStream;
import java.lang.ref.WeakReference;

class HtmlImageGetter implements Html.ImageGetter {

    private final Context context;
    private final View view;
    /**
     * Shared by all instances. It is raised on every getDrawable call and lowered when a load
     * ends.
     */
    private static int activeLoads = 0;

    public HtmlImageGetter(View view, Context context) {
        this.context = context;
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String source) {
        PlaceholderDrawable placeholder = new PlaceholderDrawable(source);

        // Loads are started only while fewer than 100 are counted; past that, the placeholder
        // stays empty and draws nothing.
        if (++activeLoads < 100) {
            new ImageLoadTask(this, placeholder).execute(source);
        }

        return placeholder;
    }

    /**
     * Draws nothing until applyResult sets drawable, then delegates drawing to it.
     */
    public class PlaceholderDrawable extends BitmapDrawable {

        Drawable drawable = null;

        public PlaceholderDrawable(String source) {
            // The BitmapDrawable constructor treats source as a file path, but draw is overridden,
            // so that bitmap is never what appears.
            super(context.getResources(), source);
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    private static class ImageLoadTask extends AsyncTask<String, Void, Drawable> {

        /**
         * Weak, so a pending task does not keep the getter and its view alive.
         */
        WeakReference imageGetterRef;
        final PlaceholderDrawable placeholder;

        public ImageLoadTask(HtmlImageGetter imageGetter, PlaceholderDrawable placeholder) {
            this.imageGetterRef = new WeakReference<>(imageGetter);
            this.placeholder = placeholder;
        }

        @Override
        protected Drawable doInBackground(String... params) {
            return loadDrawable(params);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            applyResult(drawable);
        }

        protected Drawable loadDrawable(String... params) {
            return fetchDrawable(params[0]);
        }

        public Drawable fetchDrawable(String url) {
            try {
                String slash = "";
                if (!url.startsWith("/"))    {
                    slash = "/";
                }

                InputStream is;
                // Anything not starting with http is taken as relative to the current user's
                // domain, which needs AppSession.currentUser to be set.
                if(!url.startsWith("http"))   {
                    url = "https://" + AppSession.currentUser.getDomain() + slash + url;
                }

                HttpFetcher fetcher = new HttpFetcher(url);
                is = fetcher.openStream();

                Drawable d = null;
                if (is != null) {
                    // A stream that cannot be decoded makes createFromStream return null;
                    // setBounds then throws, and the catch returns null.
                    d = Drawable.createFromStream(is, "src");
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                }

                fetcher.disconnect();

                return d;

            } catch (Exception e) {
                // Any failure, including a network error, yields null, which applyResult treats as
                // nothing to apply.
                return null;
            }
        }

        protected void applyResult(Drawable drawable) {

            // Lowered before the checks below, so failed and dropped loads also give back their
            // slot.
            activeLoads--;
            HtmlImageGetter getter = (HtmlImageGetter) imageGetterRef.get();
            // If the load failed, or the getter is gone, nothing is applied.
            if (drawable == null || getter == null) {
                Logging.Write("image getter", "this is null");
                return;
            }

            // The placeholder takes the loaded image's intrinsic size before it starts drawing it.
            placeholder.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            placeholder.drawable = drawable;

            // Redraws the view so the placeholder now draws the image.
            getter.view.invalidate();
        }
    }
}
