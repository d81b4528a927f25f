/*
 * Supplies the playing-field background bitmap, either the bundled default or a sponsored image
 * cached on disk for one day. The constructor uses the cache file when it is younger than a day.
 * Otherwise it installs the default and loads an ad view, whose success callback downloads the ad
 * image into the cache file on a background task and then decodes it. The bitmap, its drawable and
 * IsSponsoredPlayfield are static, so every instance and reader shares the most recent result.
 */
package de.pelnevan.comuniodroid.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;

import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;
import de.guj.ems.mobile.sdk.controllers.adserver.IAdResponse;
import de.guj.ems.mobile.sdk.views.GuJEMSAdView;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.R;
import de.pelnevan.comuniodroid.State;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class GuJPlayingField implements IOnAdSuccessListener {
	private static final String TAG = "GuJPlayingField";
	private static final long serialVersionUID = 1L;
	
	private static Bitmap fieldBitMap = null;
	private static BitmapDrawable fieldBitMapDrawable = null;
	
	public static boolean IsSponsoredPlayfield = false; 
	private GuJEMSAdView adView;

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000).
	 */
	private static final long day = 86400000;
	
	private Context ctx = null;

	private File imfile = null;
	
	public GuJPlayingField(Context ctx) {
		this.ctx = ctx;

		this.imfile = new File(State.cacheDir + "playfield.dat");
	
		boolean download = false;
        if (imfile.exists()) {
			long timestamp = imfile.lastModified();
			// A file modified 25 hours ago is expired and triggers an ad request. One modified 23
			// hours ago is read from disk with no request.
			if (timestamp + day < Calendar.getInstance().getTimeInMillis()) {
				Logging.Write(TAG, "is expired");
				download = true;
			} else Logging.Write(TAG, "not expired");
        } else download = true;
		
        if (download) {
        	// Set the field standard first
    		fieldBitMap = BitmapFactory.decodeResource(this.ctx.getResources(), R.drawable.lineup_soccer);
    	    fieldBitMapDrawable = new BitmapDrawable(this.ctx.getResources(), fieldBitMap);
    	    // Stays false until a downloaded image decodes successfully in LoadFromFile.
    	    IsSponsoredPlayfield = false;
    	    
			adView = new GuJEMSAdView(ctx, null, null, null,
					R.layout.adbargujplayingfield,
					false);
			// Dieses Objekt als Listener zuweisen
			adView.setOnAdSuccessListener(this);
			// Das AdView manuell veranlassen, einen HTTP -Request abzusenden.
			adView.load();
        } else {
        	LoadFromFile();
        }
	}
	
	@Override
	public void onAdSuccess() {
		// Runs after load() has fetched an ad; adView is assigned only on the download path, which
		// is also the only path that registers this listener.
		IAdResponse adresponse = adView.GetLastResponse();
		String imageUrl = adresponse.getParser().getImageUrl();
		new ImageGet(imageUrl).execute(new Void[0]);
		Logging.Write(TAG, "test");
	}

	/**
	 * Returns the shared static drawable, which is null until some instance has set it.
	 */
	public synchronized BitmapDrawable getDrawable() {
		return fieldBitMapDrawable;
	}
	
	private class ImageGet extends AsyncTask<Void, Void, Void> {

		String surl = null;
		
		ImageGet(String url) {
			this.surl = url;
		}
		
		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(Void params) {
			LoadFromFile();
		}
		
		@Override
        protected Void doInBackground(Void... params) {
			
			URL url = null;
			try {
				url = new URL(surl);
			} catch (MalformedURLException e) {
				Logging.Write(TAG, "malformed url " + surl);
				return null;
			}

            HttpURLConnection urlConnection = null;
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
			} catch (IOException e) {
				Logging.Write(TAG, "url not found " + surl);
				return null;
			}
            
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                Logging.Write(TAG, "downloading to " + imfile.getName());
                
                FileOutputStream fos = new FileOutputStream(imfile);
                
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = in.read(buf)) != -1) {
                	fos.write(buf, 0, i);
                }
                fos.close();
            } catch (IOException e) {
            } finally {
                urlConnection.disconnect();
            }
            	            
            return null;
        }
	}

	/**
	 * Decodes the cache file into the shared bitmap and drawable and returns true on success. A
	 * file that does not decode is deleted, so the next construction downloads again; a missing
	 * file changes nothing and returns false.
	 */
	private synchronized boolean LoadFromFile() {
		boolean ret = false;
		if (this.imfile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(this.imfile);
				GuJPlayingField.fieldBitMap = BitmapFactory.decodeStream(fis);
				fis.close();

				if (fieldBitMap == null) {
					Logging.Write(TAG, "image load error");
					this.imfile.delete();
				} else {
					fieldBitMapDrawable = new BitmapDrawable(this.ctx.getResources(), fieldBitMap);
				
					Logging.Write(TAG, "found img " + this.imfile, Log.VERBOSE);
					ret = true;
					IsSponsoredPlayfield = true;
				}
			} catch (Exception e) {
				Logging.Write(TAG, "can not find file: " + e.getMessage());
				IsSponsoredPlayfield = false;			
			}
		}
		return ret;
	}
}
