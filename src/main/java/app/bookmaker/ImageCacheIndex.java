package app.bookmaker;

import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;

import app.ui.ActivityTask;
import app.ui.HttpFetcher;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;
import de.pelnevan.comuniodroid.Logging;
import account.DomainSettings;
import account.ImageRequest;

/**
 * States:
 * 1) index file exists, time check:
 *    2) index file younger than 48 hours, load it
 *    3) index file older than 48 hours, update
 * 4) index file does not exist, update
 * The update downloads the index, writes it to the cache file and fills the lookup table.
 */
public class ImageCacheIndex
{
    /**
     * Downloads the index off the main thread. A weak reference keeps the task from holding the
     * index alive.
     */
    private static class CacheDownloadTask extends ActivityTask
    {
        WeakReference<ImageCacheIndex> ownerRef;
        String teamSlug = null;

        CacheDownloadTask(ImageCacheIndex owner)
        {
            super(null);
            ownerRef = new WeakReference<ImageCacheIndex>(owner);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            ImageCacheIndex owner = ownerRef.get();
            // The index may already have been collected; nothing is written then.
            if (owner == null) return null;

            HttpFetcher cacheFile = new HttpFetcher(ComdroidApi.imageUrl+"/"+teamSlug+"/mtime.dat");
            Logging.Write("ImageUpdateCheck","cache url: "+ComdroidApi.imageUrl+"/"+teamSlug+"/mtime.dat");
            InputStream cacheStream = cacheFile.openStream();
            try (DataInputStream is = new DataInputStream(cacheStream))
            {
                // Writes the same layout loadCacheFile reads: repeated pairs of big-endian ints,
                // image index then time in seconds.
                // Written to a temporary file first and moved over the cache file only once the
                // whole index has been read.
                File tmpFile = new File(owner.cacheFile.getPath()+".tmp");
                DataOutputStream os = new DataOutputStream(new FileOutputStream(tmpFile));

                // 100,000 entries of 8 bytes each caps the cache file at 800,000 bytes.
                final int max_entries = 100000;
                int read_entries = 0;

                try
                {
                    while (read_entries < max_entries)
                    {
                        // End of stream is the normal exit, caught just below.
                        int index = is.readInt();
                        int time = is.readInt();
                        os.writeInt(index);
                        os.writeInt(time);
                        // Seconds to milliseconds in long: 1,600,000,000 s becomes
                        // 1,600,000,000,000 ms. Multiplying in int would overflow.
                        synchronized (owner.timestamps)
                        {
                            owner.timestamps.append(index, time*1000L);
                        }
                        read_entries += 1;
                    }
                }
                catch (EOFException e)
                {
                }
                finally
                {
                    os.close();
                }
                if (!tmpFile.renameTo(owner.cacheFile)) tmpFile.delete();
            }
            catch (EOFException ee)
            {
            }
            catch (FileNotFoundException fe)
            {
                Logging.Write("ImageUpdateCheck","FileNotFoundException error");
            }
            catch (IOException e)
            {
                Logging.Write("ImageUpdateCheck","IOException error");

            }
            catch (NullPointerException ne)
            {
                Logging.Write("ImageUpdateCheck","nullpointer exception");
            }

            // Reached after every caught error, so the connection is closed in those cases too.
            cacheFile.disconnect();

            return null;
        }

        /**
         * Runs on the calling thread before doInBackground. With no current user, teamSlug stays
         * null.
         */
        @Override
        protected void onPreExecute()
        {
            if (AppSession.currentUser == null) return;
            String domain = AppSession.currentUser.getDomain();
            DomainSettings ds = new DomainSettings();
            teamSlug = ds.getDomainSuffix(domain);
        }
    }

    // stores a list of timestamps for images
    private SparseArray<Long> timestamps;
    // this is the file we store the timestamp lookup table
    private File cacheFile = new File(AppSession.imageCacheDir,"cache.dat");

    /**
     * Chooses between a download and a file load at construction. 48 hours = 172,800,000 ms. The
     * download is asynchronous, so until it fills the table, hasNewerFile answers false.
     */
    public ImageCacheIndex()
    {
        // download a fresh index unless the cache file is recent, otherwise load the cache file
        boolean runCheck = true;
        if (cacheFile.exists())
        {
            Logging.Write("ImageUpdateCheck","cache exists, check time");
            Calendar cal = Calendar.getInstance();
            long fileAge = cacheFile.lastModified();

            // if file is older than two days, update, else load the index
            if (cal.getTimeInMillis()-fileAge > 1000L*60*60*48)
            {
                Logging.Write("ImageUpdateCheck","cache is old, update");
                runCheck = true;
            }
            else
            {
                runCheck = false;
            }
        }
        else
        {
            // -> no, update
            Logging.Write("ImageUpdateCheck","cache does not exist, update");
            runCheck = true;
        }

        // Created before the task starts, since the task appends to it.
        timestamps = new SparseArray<>();
        if (runCheck)
        {
            Logging.Write("ImageUpdateCheck","run update");
            new CacheDownloadTask(this).execute();
        }
        else
        {
            Logging.Write("ImageUpdateCheck","run load");
            loadCacheFile();
        }
    }

    /**
     * A missing file leaves the table empty. A trailing partial record ends the read with EOF,
     * keeping the entries before it.
     */
    private void loadCacheFile()
    {
        try (DataInputStream os = new DataInputStream(new FileInputStream(cacheFile)))
        {
            try
            {
                while (os.available() > 0)
                {
                    int index = os.readInt();
                    int timeSeconds = os.readInt();
                    // Same seconds-to-milliseconds conversion in long as the download.
                    timestamps.append(index, timeSeconds * 1000L);
                }
            }
            catch (EOFException e)
            {
                System.out.println("[EOF]");
            }
        }
        catch (FileNotFoundException e)
        {
            return;
        } catch (IOException e)
        {
            Logging.Write("ImageUpdateCheck","exception");
        }
    }

    /**
     * age is in milliseconds. Returns true only when the index time is strictly newer. Unknown
     * indexes, and a request index of 0, give false.
     */
    public boolean hasNewerFile(ImageRequest req, long age)
    {
        // index 0 is never looked up: no newer file
        if (req.index == 0) return false;
        if (timestamps == null) return false;

        Long ts;
        synchronized (timestamps)
        {
            ts = timestamps.get(req.index);
        }

        Logging.Write("ImageUpdateCheck","check if new file available",2);
        if (ts == null)
        {
            Logging.Write("ImageUpdateCheck","file not in hashmap "+req.index);
            return false;
        }
        else if (ts > age)
        {
            Logging.Write("ImageUpdateCheck","new file available "+req.index,2);
            return true;
        }
        else
        {
            Logging.Write("ImageUpdateCheck","file on disk is good "+req.index,2);
            return false;
        }
    }
}
