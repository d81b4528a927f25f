/*
 * Loads bitmaps for PendingRequest objects from an in-memory LRU cache, a local image file or an
 * HTTP download, and reports back to each request by calling InvalidateIVs. AddImageRequest first
 * tries the cache and the file synchronously. On a miss it puts the request in the shared static
 * requestQueue and starts an ImageLoadTask if none is running. The task drains the queue on a
 * background thread, downloading either to the request's image file or straight into a bitmap,
 * then reuses tryLoadLocally to fill request.bd. On the UI thread it then calls InvalidateIVs on
 * every request it polled, and starts a fresh task if requests are still queued.
 */
package de.pelnevan.comuniodroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import de.pelnevan.comuniodroid.compat.SynchronizedRequestList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

public class LoadImageScheduler
{
    /**
     * Shared by AddImageRequest, which offers requests, and the running task, which polls them;
     * OfferRequest is given 1000 as its limit.
     */
    private static final SynchronizedRequestList requestQueue = new SynchronizedRequestList();
    /**
     * The one task that drains the queue; AddImageRequest replaces it once its finished flag is
     * set, and onPostExecute replaces it when requests are still waiting.
     */
    private static ImageLoadTask currentTask = null;

    /**
     * Created lazily on the first request and keyed by url followed by the requested downsampling
     * factor.
     */
    private static LruCache<String, Bitmap> memoryCache = null;

    public static void AddImageRequest(final PendingRequest request)
    {
        if(memoryCache == null)
        {
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            // Heap limit in kilobytes divided by eight, e.g. a 256 MB limit gives 262144 KB and a
            // 32768 KB cache, in the same kilobyte units that sizeOf returns.
            int cacheSize = (int) (memClass / 8L);
            memoryCache = new LruCache<String, Bitmap>(cacheSize)
            {
                @Override
                protected int sizeOf(@NonNull String key, @NonNull Bitmap bitmap)
                {
                    // The cache size will be measured in kilobytes rather than number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };

            Logging.Write("LoadImageScheduler", "memcache: " + memoryCache.size());
        }

        // A hit from an existing bitmap, the cache or the file completes the request at once, so
        // it is never queued.
        if(tryLoadLocally(request))
        {
            request.InvalidateIVs();
            return;
        }

        // A copy of a request that is already queued skips the download, and when polled it is
        // only loaded from the cache or the image file.
        if(requestQueue.isAlreadyQueued(request))
        {
            Logging.Write("LoadImageScheduler", "i already queued this, add but do not download");
            request.download = false;
        }

        // When OfferRequest returns false the request is dropped without InvalidateIVs being
        // called.
        if(!requestQueue.OfferRequest(request, 1000))
        {
            Logging.Write("LoadImageScheduler", "Skipping image because queue > 1000 items.");
            return;
        }

        // At most one task runs at a time; a finished flag means the last task saw an empty queue,
        // so a new one must be started.
        if(currentTask == null || currentTask.finished)
        {
            currentTask = new ImageLoadTask();
            currentTask.execute();
            Logging.Write("LoadImageScheduler", "EXEC " + requestQueue.size(), Logging.LevelVerbose);
        }
    }

    /**
     * Fills request.bd and returns true from, in order, an existing bitmap, the memory cache or
     * the request's image file. Returns false when a download is still pending (download set, or
     * no file on disk) or when the file can't be read or decoded.
     */
    private static boolean tryLoadLocally(final PendingRequest request)
    {
        if(request.bd != null)
            return true;

        // get from memory cache
        String cacheIdentityKey = request.url + request.downsamplingfactor;
        // The key uses the requested downsamplingfactor, not the factor computed from maxWidth, so
        // lookups and stores for one request always use the same entry; e.g. url "a.png" with
        // factor 2 gives "a.png2".
        final Bitmap cachedim = getFromCache(cacheIdentityKey);
        if(cachedim != null)
        {
            request.bd = cachedim;
            Logging.Write("LoadImageScheduler", "got from cache " + request.url, Logging.LevelVerbose);
            return true;
        }

        if(request.imfile == null || !request.imfile.exists() || request.download)
        {
            return false;
        }

        FileInputStream fi;
        try
        {
            fi = new FileInputStream(request.imfile);
            int downsample = request.downsamplingfactor;

            // adjust downsampling factor to screen size
            if(request.maxWidth > 0)
            {
                // The bounds pass consumes the stream, so the file is reopened before the real
                // decode.
                downsample = calculateSampleSize(fi, request.maxWidth);
                fi.close();
                fi = new FileInputStream(request.imfile);
            }

            final Bitmap bitmap = decodeBitmap(fi, downsample);
            Logging.Write("LoadImageScheduler", "add to cache lof " + request.url, Logging.LevelVerbose);
            fi.close();

            // The unreadable file is deleted, so the next tryLoadLocally for this request finds no
            // file and returns false instead of decoding the same bytes again.
            if(bitmap == null)
            {
                Logging.Write("LoadImageScheduler", "image load error");
                if(!request.imfile.delete())
                {
                    Logging.Write("LoadImageScheduler", "image file delete failed");
                }
                return false;
            }

            // put in cache
            cacheIdentityKey = request.url + request.downsamplingfactor;
            putInCache(cacheIdentityKey, bitmap);
            request.bd = bitmap;
            Logging.Write("LoadImageScheduler", "found img " + request.imfile, Logging.LevelVerbose);
            return true;
        }
        catch (Exception e)
        {
            Logging.Write("LoadImageScheduler", "can not find file: " + e.getMessage());
            return false;
        }
    }

    private static void putInCache(final String cacheIdentityKey, Bitmap bitmap)
    {
        // The first bitmap stored under a key is kept; a later bitmap for the same key is not
        // stored.
        if(getFromCache(cacheIdentityKey) == null)
        {
            memoryCache.put(cacheIdentityKey, bitmap);
            Logging.Write("LoadImageScheduler", "memcache: " + memoryCache.size());
        }
    }

    /**
     * Returns null when BitmapFactory can't decode the stream or runs out of memory; a factor of 1
     * leaves inSampleSize at its default.
     */
    private static Bitmap decodeBitmap(InputStream is, int factor)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if(factor != 1)
            options.inSampleSize = factor;

        Bitmap img = null;
        try
        {
            img = BitmapFactory.decodeStream(is, null, options);
        }
        catch (OutOfMemoryError err)
        {
            Logging.Write("LoadImageScheduler", "out of memory");
        }
        return img;
    }

    /**
     * Reads only the bounds, consuming the stream, and doubles the factor while one more halving
     * still leaves the width at least maxWidth; the loop ends once the factor passes 1000, so the
     * largest result is 1024. E.g. width 1600 and maxWidth 400: the factor goes 1 to 2 (800 ≥
     * 400), then to 4 (400 ≥ 400), then stops (200 < 400), so the result is 4 and the decoded
     * width is 400.
     */
    private static int calculateSampleSize(InputStream is, int maxWidth)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(is, null, options);

        // Raw width of image
        final int width = options.outWidth;

        int downsample = 1;
        while (width / (downsample*2) >= maxWidth && downsample < 1000)
        {
            downsample = downsample * 2;
        }

        return downsample;
    }

    private static Bitmap getFromCache(String cacheIdentityKey)
    {
        return memoryCache.get(cacheIdentityKey);
    }

    /**
     * Drains the queue in doInBackground and records every polled request, which onPostExecute
     * reads after doInBackground returns.
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Void>
    {
        PendingRequest currentRequest = null;
        public boolean finished = false;
        /**
         * Holds every polled request, including ones whose download fails, so InvalidateIVs is
         * called on all of them afterwards.
         */
        private final LinkedList<PendingRequest> processedRequests = new LinkedList<>();

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Bitmap bitmap;
            // Loops until PollNextRequest returns null, so requests offered while the task runs
            // are handled in the same pass.
            while (true)
            {
                currentRequest = requestQueue.PollNextRequest();
                if(currentRequest == null)
                    break;
                processedRequests.offer(currentRequest);

                if (currentRequest.download)
                {
                    // downloading image
                    URL url;
                    try
                    {
                        url = new URL(currentRequest.url);
                    } catch (MalformedURLException e1)
                    {
                        Logging.Write("LoadImageScheduler", "malformed url " + currentRequest.url);
                        // Returning here ends the whole pass; onPostExecute still runs and starts
                        // a new task if requests remain queued.
                        return null;
                    }
                    HttpURLConnection urlConnection;
                    try
                    {
                        urlConnection = (HttpURLConnection) url
                                .openConnection();
                    } catch (IOException e1)
                    {
                        Logging.Write("LoadImageScheduler", "url not found " + currentRequest.url);
                        return null;
                    }
                    try
                    {
                        int downsample;
                        InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                        // download only to image file, we're just archiving/caching
                        if (currentRequest.imfile != null)
                        {
                            Logging.Write("LoadImageScheduler", "downloading to " + currentRequest.imfile);
                            try (FileOutputStream outputStream = new FileOutputStream(currentRequest.imfile))
                            {
                                byte[] bytesIn = new byte[1024];
                                int read;
                                while ((read = is.read(bytesIn)) != -1)
                                {
                                    outputStream.write(bytesIn, 0, read);
                                }
                            }
                            catch (IOException e)
                            {
                                // ignored, whatever is on disk is loaded below
                            }
                            // Clearing download lets the tryLoadLocally call after this branch
                            // decode the file just written; if the copy stopped part way and the
                            // file fails to decode, tryLoadLocally deletes it.
                            currentRequest.download = false;
                        }
                        else
                        {
                            // Without an image file the response is decoded straight into memory;
                            // with maxWidth set, the first connection serves only the bounds pass
                            // and a second request fetches the bytes to decode.
                            downsample = currentRequest.downsamplingfactor;

                            // adjust downsampling factor to screen size
                            if (currentRequest.maxWidth > 0)
                            {
                                try
                                {
                                    downsample = calculateSampleSize(is, currentRequest.maxWidth);
                                    urlConnection.disconnect();

                                    // now download to bitmap in memory
                                    urlConnection = (HttpURLConnection) url.openConnection();
                                    is = new BufferedInputStream(urlConnection.getInputStream());
                                }
                                catch (IllegalStateException e)
                                {
                                    is = null;
                                }
                            }

                            // If the decode fails, request.bd keeps whatever value it had, and the
                            // tryLoadLocally call afterwards can still find a bitmap in the cache.
                            bitmap = null;
                            if(is != null)
                                bitmap = decodeBitmap(is, downsample);

                            if (bitmap != null)
                            {
                                // put in cache
                                String cacheIdentityKey = currentRequest.url + currentRequest.downsamplingfactor;
                                putInCache(cacheIdentityKey, bitmap);
                                currentRequest.bd = bitmap;
                            }
                            Logging.Write("LoadImageScheduler", "is null " + currentRequest.url);
                        }
                    }
                    catch (IOException e)
                    {
                        Logging.Write("LoadImageScheduler", "can not download " + currentRequest.url + " " + e.getMessage());
                    }
                    finally
                    {
                        // This runs after both branches, including after the bounds connection was
                        // swapped for a new one, so it closes whichever connection is current.
                        urlConnection.disconnect();
                    }
                }

                // try to get image from memory cache or disk
                tryLoadLocally(currentRequest);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread, calling InvalidateIVs on every request of this pass whether
            // or not a bitmap was found.
            for(PendingRequest req: processedRequests)
            {
                req.InvalidateIVs();
            }

            // Requests offered after doInBackground's last poll are still queued here, so a new
            // task is started for them.
            if(requestQueue.isEmpty())
                finished = true;
            else
            {
                currentTask = new ImageLoadTask();
                currentTask.execute();
            }
        }
    }
}
