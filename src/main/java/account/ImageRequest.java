/*
 * Describes one image to fetch for an ImageView. A constructor builds the URL, and prepareFile
 * binds the request to a file in the session image cache directory and decides through
 * needsDownload whether to fetch it again. applyBitmap puts the bitmap on the view once it has
 * been set. All requests share one lazily created static cache index.
 */
package account;

import app.bookmaker.ImageCacheIndex;

import android.graphics.Bitmap;
import android.widget.ImageView;

import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.ComdroidApi;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;

public class ImageRequest {
	private final ImageView target;
	public File file = null;
	public boolean needsDownload;
	public int index = 0;
	public int sampleSize = 1;
	public int orderIndex = -1;
	public Bitmap bitmap = null;
	public String url;

	private static ImageCacheIndex cache;

	public ImageRequest(ImageView image, String relativePath, int imageIndex) {
		target = image;
		needsDownload = true;
		index = imageIndex;
		// For example, relativePath "clubs" and index 7 give imageUrl + "/clubs/7.jpg".
		url = ComdroidApi.imageUrl + "/" + relativePath + "/" + imageIndex + ".jpg";
	}

	public ImageRequest(ImageView image, String imageUrl) {
		target = image;
		url = imageUrl;
		needsDownload = true;
	}

	public void applyBitmap() {
		if (target == null || bitmap == null) {
			return;
		}

		target.setImageBitmap(bitmap);
		target.invalidate();
	}

	/** Points the request at its cache file and decides whether it must be downloaded again. */
	public void prepareFile(String fileName, long maxAgeMs) {
		file = new File(AppSession.imageCacheDir, fileName);
		// Starts false. Each of the following checks can only switch it to true: a missing file,
		// an empty file, a newer copy reported by the cache index, or exceeded age.
		needsDownload = false;
		if (!file.exists()) {
			needsDownload = true;
		} else {
			if (cache == null) {
				cache = new ImageCacheIndex();
			}
			if (file.length() == 0) {
				needsDownload = true;
			}
			long modified = file.lastModified();

			if (cache.hasNewerFile(this, modified)) {
				needsDownload = true;
			}

			// A max age of 0 turns the age check off. With 2592000000 ms, a file modified 31 days
			// ago is fetched again.
			if (maxAgeMs != 0 && (Calendar.getInstance().getTimeInMillis() - maxAgeMs) > modified) {
				needsDownload = true;
			}
		}
	}

	public boolean containsUrl(LinkedList<ImageRequest> list) {
		for (ImageRequest next : list) {
			// Matches on exact string equality of the URLs.
			if (url.compareTo(next.url) == 0) {
				return true;
			}
		}
		return false;
	};
}
