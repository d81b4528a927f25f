/*
 * Keeps a map from player id to the server's last-modified time for that player's image, so
 * callers can tell whether an image on disk is out of date. The constructor chooses one of two
 * sources. If the local cache file is missing or older than two days, it starts a background task
 * that downloads the server list, writes it to the cache file and fills the map while reading.
 * Otherwise it reads the cache file directly. Both sources use the same format: pairs of
 * big-endian ints (player id, time in seconds), stored in the map as milliseconds.
 */
package de.pelnevan.comuniodroid.data;

import android.util.SparseArray;

import de.pelnevan.comuniodroid.AccountInfo;
import de.pelnevan.comuniodroid.ComunioParser;
import de.pelnevan.comuniodroid.DomainInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.PendingRequest;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.AsyncBackgroundTask;
import de.pelnevan.comuniodroid.compat.HttpGet;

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

public class ImageUpdateCheck
{
	private SparseArray<Long> updateTimes;
	private File cacheFile;
	
	/**
	 * Holds only a weak reference to the check, so the download does not keep it alive; if the
	 * check is gone when the task runs, doInBackground does nothing.
	 */
	private static class CacheUpdateTask extends AsyncBackgroundTask 
	{
		WeakReference<ImageUpdateCheck> checkRef;
		String imageLocation = null;
		
		
		CacheUpdateTask(ImageUpdateCheck check)
		{
			super(null);
			checkRef = new WeakReference<ImageUpdateCheck>(check);
		} 
		
		@Override
		protected void onPreExecute() 
		{
			// Runs before the background work; when no account is known, imageLocation keeps its
			// null default.
			AccountInfo accountInfo = State.accountInfo;
			if(accountInfo==null)
				return;
			
			String domain = accountInfo.getDomain();
			imageLocation = new DomainInfo().imageLocation(domain);
		}
		
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			ImageUpdateCheck check = checkRef.get();
			if (check == null)
				return null;
			
			// download mtime file and store it serialized on disk
			HttpGet httpget = new HttpGet(ComunioParser.droidgetplayerimage + "/" + imageLocation + "/mtime.dat");
			Logging.Write("ImageUpdateCheck", "cache url: " + ComunioParser.droidgetplayerimage + "/" + imageLocation + "/mtime.dat");
			InputStream inputStream = httpget.openStream();
			try
			{
				// Written to a temporary file first and moved over the cache file only once the
				// whole download has been read.
				File tmpFile = new File(check.cacheFile.getPath() + ".tmp");
				try (DataInputStream din = new DataInputStream(inputStream))
			    {
					// open serialized object cache file
					FileOutputStream fos;
					fos = new FileOutputStream(tmpFile);
					DataOutputStream dos = new DataOutputStream(fos); // Save to file
			        
					try
					{
						// Reads at most 100000 pairs. A normal download ends sooner, when readInt
						// reaches the end of the stream and throws EOFException, which the empty
						// catch below treats as completion.
						for(int i = 0; i < 100000 ; i++)
						{
							// read playerID and mtime in milliseconds from inputstream, write same data to file
							int playerid = din.readInt();
							int mtime = din.readInt();
	
							dos.writeInt(playerid);
							dos.writeInt(mtime);
							
							// Locked because IsNewFileAvailable may read the map on another thread
							// while this task is still filling it.
							synchronized (check.updateTimes)
							{
								// The cast to long comes before the multiply so large second
								// counts cannot overflow int: 1,700,000,000 s times 1000 exceeds
								// the int range but fits a long as 1,700,000,000,000 ms.
								check.updateTimes.append(playerid, (long)mtime * 1000L);
							}
						}
					}
					finally
					{
						dos.close();
					}
				}
				catch(EOFException e)
				{
				}
				// Reached after a clean end or an EOFException; an IOException skips it. If
				// renaming onto the cache file fails, the temp file is deleted and the existing
				// cache file stays unchanged.
				if (!tmpFile.renameTo(check.cacheFile)) tmpFile.delete();
		    }
			catch (FileNotFoundException e)
		    {
				Logging.Write("ImageUpdateCheck", "FileNotFoundException error");
		    }
		    catch (IOException e)
		    {
		    	Logging.Write("ImageUpdateCheck", "IOException error");
		    }
		    catch (NullPointerException e)
		    {
		    	Logging.Write("ImageUpdateCheck", "nullpointer exception");	    	
		    }
			
			httpget.closeStream();
			
			return null;
		}
		
	}
	
	public ImageUpdateCheck()
	{
		cacheFile = new File(State.imageDir, "cache.dat");
		
		boolean runUpdate = false;
		
		if(cacheFile.exists())
		{
			Logging.Write("ImageUpdateCheck", "cache exists, check time");
			Calendar calendar = Calendar.getInstance();
			long time= calendar.getTimeInMillis();
			
			// cache file is older than 2 days, run update
			if(time - cacheFile.lastModified() > 172800000l)
			{
				Logging.Write("ImageUpdateCheck", "cache is old, update");
				runUpdate = true;
			}
		}
		else
		{
			Logging.Write("ImageUpdateCheck", "cache does not exist, update");
			runUpdate = true;
		}
		
		// Created before the task starts, because the task appends into this map from the
		// background.
		updateTimes = new SparseArray<Long>();
		
		if(runUpdate)
		{
			Logging.Write("ImageUpdateCheck", "run update");
			// update from server
			(new CacheUpdateTask(this)).execute();
		} else
		{
			Logging.Write("ImageUpdateCheck", "run load");
			// repopulate object cache
			loadCache();
		}

	}
	
	/**
	 * Reads id/time pairs while bytes remain; an EOFException on a trailing half record keeps the
	 * pairs already read. A missing file leaves the map empty, so every lookup returns false.
	 */
	private void loadCache()
	{
		try
		{
			InputStream is = new FileInputStream(cacheFile);
			DataInputStream dis = new DataInputStream(is);

			try
			{
				while(dis.available() > 0)
				{
					int playerid = dis.readInt();
					int mtime = dis.readInt();
					updateTimes.append(playerid, (long)mtime * 1000L);
				}
			}
		    catch(EOFException e)
		    {
		    	System.out.println("[EOF]");
		    }

		    dis.close();
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
			Logging.Write("ImageUpdateCheck", "exception");
		}
	}
	
	/**
	 * Returns true only when the stored server time is strictly later than fileDate, in
	 * milliseconds. Example: stored 1,700,000,000,000 against fileDate 1,699,999,999,000 gives
	 * true, and equal values give false. Id 0 and ids not in the map also give false.
	 */
	public boolean IsNewFileAvailable(PendingRequest file, long fileDate)
	{
		if(file.playerid == 0)
			return false;
		if(updateTimes == null)
			return false;
		
		Logging.Write("ImageUpdateCheck", "check if new file available", 2);
		
		Long value;
		synchronized (updateTimes)
		{
			value = updateTimes.get(file.playerid);
		}
		
		if(value == null)
		{
			Logging.Write("ImageUpdateCheck", "file not in hashmap " + file.playerid);
			return false;
		}
		
		if(value > fileDate)
		{
			Logging.Write("ImageUpdateCheck", "new file available " +file.playerid, 2);
			return true;
		}
		
		Logging.Write("ImageUpdateCheck", "file on disk is good " +file.playerid, 2);
		
		return false;
	}

}
