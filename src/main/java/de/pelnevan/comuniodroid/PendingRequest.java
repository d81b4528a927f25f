package de.pelnevan.comuniodroid;

import android.graphics.Bitmap;
import android.widget.ImageView;

import de.pelnevan.comuniodroid.data.ImageUpdateCheck;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;

// klasse um zu speichern welche bilder noch geladen werden müssen
public class PendingRequest
{
	public PendingRequest(ImageView imageView, String url)
	{
		this.imageView = imageView;
		this.url = url;
		// soll nicht aus cache geladen werden
		this.download = true;
	}

	/**
	 * The URL is built from the image path, the given url as a folder and the player id, e.g. url
	 * "x" and id 42 give ".../x/42.jpg".
	 */
	public PendingRequest(ImageView imageView, String url, int playerid)
	{
		this.imageView = imageView;
		// soll nicht aus cache geladen werden
		this.download = true;
		this.playerid = playerid;
		this.url = ComunioParser.droidgetplayerimage + "/" + url + "/" + playerid + ".jpg";
	}

	// pruefen ob cachefile vorhanden ist
	public void SetCacheFile(String filename, long lastDownloaded)
	{
		// Starts at no download; each check below can switch it back on.
		imfile = new File(State.imageDir, filename);
		download = false;
		
		// keine datei gefunden?
		if(!imfile.exists())
		{
			download=true;
		}
		else // datei gefunden
		{
			// instanz erstellen
			if(imageUpdateCheck == null)
				imageUpdateCheck = new ImageUpdateCheck();
			
			//leere datei?
			if(imfile.length() == 0)
			{
				download=true;
			}
			
			// Prüfen ob ein neueres bild verfügbar ist
			long lastmod = imfile.lastModified();					
			
			// Checked even when the file is empty, so the shared check object exists.
			if(imageUpdateCheck.IsNewFileAvailable(this, lastmod) == true)
				download=true;
			
			if(lastDownloaded != 0) {
				if(Calendar.getInstance().getTimeInMillis() - lastDownloaded > lastmod) {
					download = true;
				}
			}
		}
	}

	// ist die url bereits in der liste enthalten?
	public boolean isContainedIn(LinkedList<PendingRequest> pendinglist)
	{
		for(PendingRequest p : pendinglist)
		{
			// Duplicates are found by exact URL only, not by ImageView.
			if(this.url.compareTo(p.url) == 0)
			{
				return true;
			}
		}
		return false;
	}

	// Bild im ImageView setzen
	public void InvalidateIVs()
	{
		if(imageView != null && bd!=null)
		{
			imageView.setImageBitmap(bd);
			imageView.invalidate();
		}
	}
	
	/**
	 * Shared by all requests, created when the first cached file is found.
	 */
	private static ImageUpdateCheck imageUpdateCheck;

	public Bitmap bd = null;
	private final ImageView imageView;
	public String url;
	public File imfile = null;
	public int playerid = 0;
	public boolean download = false;
	public int downsamplingfactor = 1;
	public int maxWidth = -1;
}
