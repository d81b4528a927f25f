/*
 * Supplies the playing-field background drawable, preferring a downloaded image cached on disk for
 * one day and otherwise using the bundled lineup_soccer resource. The constructor checks the cache
 * file's age. If the file is missing or expired, it installs the bundled bitmap and starts a
 * background download; otherwise it decodes the cache at once. The downloader writes the response
 * into the cache file and afterwards calls loadFromCache. loadFromCache replaces the static bitmap
 * and drawable that all instances share, and getDrawable returns whichever of these is current.
 */
package app.bookmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import app.ui.ActivityTask;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class SponsoredPlayingField
{
	/**
	 * Static, so a newer instance replaces the drawable that every instance returns from
	 * getDrawable.
	 */
	static private BitmapDrawable fieldDrawable;
	static private Bitmap fieldBitmap;
	
	final private String clickUrl;
	private final Context context;
	
	/**
	 * Set true only after the cache file decodes successfully; reset to false when a new download
	 * starts or when reading the cache throws.
	 */
	private static boolean imageLoaded;
	private final File cacheFile;

	public SponsoredPlayingField(Context context, final String imageUrl, String clickUrl)
	{
		this.clickUrl = clickUrl;
		this.context = context;
		
		// The file name is fixed, so every instance shares one cache file whatever imageUrl it was
		// given.
		cacheFile = new File(AppSession.cacheRoot + "playfield.dat");
		boolean download = !cacheFile.exists();
		if(!download)
		{
			// 86400 * 1000 ms is 24 hours; a file last modified 25 hours ago counts as expired and
			// is downloaded again.
			if(cacheFile.lastModified() + 86400L*1000L < Calendar.getInstance().getTimeInMillis())
				download = true;
			if(download)
				Logging.Write("SponsoredPlayingField", "is expired");
			else
				Logging.Write("SponsoredPlayingField", "not expired");
		}
		
		if(download)
		{
			// The old shared bitmap is dropped with its drawable, not recycled: a view may still
			// draw it.
			if(fieldBitmap != null)
			{
				fieldBitmap = null;
				fieldDrawable = null;
			}
			// The bundled field is shown until the download finishes and loadFromCache swaps in
			// the new image.
			fieldBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lineup_soccer);
			fieldDrawable = new BitmapDrawable(context.getResources(), fieldBitmap);
			
			imageLoaded = false;
			new FieldImageDownloader(this, imageUrl).execute();
		}
		else
			loadFromCache();
	}
	
	private static class FieldImageDownloader extends ActivityTask
	{
		/**
		 * Weak, so a pending download does not keep the field alive; if it has been collected,
		 * both the download and the reload are skipped.
		 */
		WeakReference<SponsoredPlayingField> fieldRef;
		String url;
		FieldImageDownloader(SponsoredPlayingField field, String imageUrl)
		{
			super(null);
			fieldRef = new WeakReference<>(field);
			url = imageUrl;
		}
		
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			SponsoredPlayingField field = fieldRef.get();
			if (field == null)
				return null;

			URL u;
			try
			{
				u = new URL(url);
			}
			catch(MalformedURLException e)
			{
				Logging.Write("SponsoredPlayingField", "malformed url " + url);
				return null;
			}
			
			HttpURLConnection urlConnection;
			try
			{
				urlConnection = (HttpURLConnection)u.openConnection();
			}
			catch(IOException e)
			{
				Logging.Write("SponsoredPlayingField", "url not found " + url);
				return null;
			}
			
			try {
				// The response is streamed straight over the existing cache file in 1 KB chunks. A
				// read or write IOException is swallowed, and loadFromCache later decodes whatever
				// bytes the file holds.
				try (FileOutputStream fos = new FileOutputStream(field.cacheFile)) {
					InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					Logging.Write("SponsoredPlayingField", "downloading to " + field.cacheFile.getName());
					byte[] buf = new byte[1024];
					while (true) {
						int len = in.read(buf);
						if (len == -1)
							break;
						fos.write(buf, 0, len);
					}
				}
			} catch (IOException e) {
				// NOOP
			} finally
			{
				// Runs in finally so the connection is released on both success and failure.
				urlConnection.disconnect();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			SponsoredPlayingField field = fieldRef.get();
			if (field == null)
				return;
			// Runs after the background step, so the freshly written file replaces the bundled
			// bitmap.
			field.loadFromCache();
		}
	}
	
	private synchronized void loadFromCache()
	{
		if(cacheFile.exists())
		{
			try
			{
				try(FileInputStream fis = new FileInputStream(cacheFile))
				{
					if(fieldBitmap != null)
					{
						fieldBitmap = null;
						fieldDrawable = null;
					}
					fieldBitmap = BitmapFactory.decodeStream(fis);
					// decodeStream gives null for data it cannot decode. Deleting the file makes
					// the next constructor download again, because the constructor checks only
					// existence and age.
					if(fieldBitmap == null)
					{
						Logging.Write("SponsoredPlayingField", "image load error");
						if (!cacheFile.delete())
							Logging.Write("SponsoredPlayingField", "image delete error");
						return;
					}
					fieldDrawable = new BitmapDrawable(context.getResources(), fieldBitmap);
					Logging.Write("SponsoredPlayingField", "found img " + cacheFile, 2);
					imageLoaded = true;
				}
			}
			catch (Exception e)
			{
				Logging.Write("SponsoredPlayingField", "can not find file: " + e.getMessage());
				imageLoaded = false;
			}
		}
	}
	
	synchronized public String getClickUrl()
	{
		return clickUrl;
	}

	synchronized public BitmapDrawable getDrawable()
	{
		return fieldDrawable;
	}
}
