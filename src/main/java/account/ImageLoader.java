/*
 * Loads bitmaps for ImageRequests from a shared memory cache, a local file or the network, and
 * hands each result back through the request's applyBitmap. load checks the caches first and, on a
 * miss, queues the request in a static bounded queue and starts a background AsyncTask if none is
 * running. The task drains the queue on a worker thread, downloading either to the request's file
 * or straight into a bitmap, then repeats the cache lookup for each request; its post-execute step
 * applies all bitmaps on the UI thread and starts another task if requests arrived meanwhile.
 * Memory cache keys are the url followed by the sample size.
 */
package account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.LruCache;

import app.ui.LimitedQueue;
import de.pelnevan.comuniodroid.Logging;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;

public abstract class ImageLoader {

	/**
	 * Shared between load, which offers requests with a limit of 1000, and the task, which polls
	 * them.
	 */
	private static final LimitedQueue requestQueue = new LimitedQueue();
	/**
	 * Replaced only when null or idle, so at most one task drains the queue at a time.
	 */
	private static ImageDownloadTask downloadTask = null;
	/**
	 * Created lazily on the first load call; its limit and entry sizes are in kilobytes.
	 */
	private static LruCache<String, Bitmap> memoryCache = null;

	private static class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

		ImageRequest currentRequest = null;
		/**
		 * Set true only in onPostExecute when the queue is empty, so while a task is still running
		 * or finishing, load does not start another.
		 */
		public boolean idle = false;
		/**
		 * Requests handled in this run, kept so onPostExecute can apply their bitmaps on the UI
		 * thread.
		 */
		private final LinkedList<ImageRequest> processedRequests = new LinkedList<>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Loops until pollAndTrack returns null, that is until the queue is drained.
			do {
				currentRequest = ImageLoader.requestQueue.pollAndTrack();
				if (currentRequest != null) {

					processedRequests.offer(currentRequest);

					// Duplicates marked by load have needsDownload false and skip the network,
					// relying on the cache lookup that follows.
					if (currentRequest.needsDownload) {
						URL url;

						try {
							url = new URL(currentRequest.url);
						} catch (MalformedURLException e) {
							Logging.Write("LoadImageScheduler", "malformed url "+currentRequest.url);
							// Returning ends this run early; requests already processed are still
							// applied in onPostExecute, and any left in the queue make it start a
							// new task.
							return null;
						}

						HttpURLConnection urlConnection;
						try {
							urlConnection = (HttpURLConnection) url.openConnection();
						} catch (IOException e) {
							Logging.Write("LoadImageScheduler", "url not found "+currentRequest.url);
							return null;
						}

						try {
							BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
							int sampleSize = currentRequest.sampleSize;

							/**
							 * process case when file should be saved to disk
							 */
							if (currentRequest.file != null) {
								Logging.Write("LoadImageScheduler", "downloading to " + currentRequest.file);
								try (FileOutputStream fos = new FileOutputStream(currentRequest.file)) {
									int pos;
									byte[] buffer = new byte[1024];
									while ((pos = in.read(buffer)) != -1) {
										fos.write(buffer, 0, pos);
									}
								} catch (IOException e) {
								}
								// Clearing the flag lets the loadFromDiskCache call after this
								// block decode the saved file.
								currentRequest.needsDownload = false;
							} else {
								/**
								 * get bitmap directly in memory
								 */
								Bitmap bitmap = null;

								/**
								 * with an order index the sample size is computed from the image bounds,
								 * so the image is downloaded again for decoding
								 */
								if (currentRequest.orderIndex > 0) {
									try {
										// Reading the bounds consumes the stream, so the
										// connection is reopened before the pixels are decoded.
										sampleSize = computeSampleSize(in, currentRequest.orderIndex);
										urlConnection.disconnect();
										urlConnection = (HttpURLConnection) url.openConnection();
										in = new BufferedInputStream(urlConnection.getInputStream());
									} catch (IllegalStateException e) {
										in = null;
									}
								}
								if (in != null) {
									bitmap = decodeBitmap(in, sampleSize);
								}

								if (bitmap != null) {
									// The key is the url with the request's sample size appended,
									// for example "a.png" with 2 gives "a.png2". loadFromDiskCache
									// builds the same key.
									ImageLoader.putInMemoryCache(currentRequest.url + currentRequest.sampleSize, bitmap);
									currentRequest.bitmap = bitmap;
								} else {
									Logging.Write("LoadImageScheduler", "is null " + currentRequest.url);
								}
							}

						} catch (IOException e) {
							Logging.Write("LoadImageScheduler", "can not download " + currentRequest.url + " " + e.getMessage());
						} finally {
							urlConnection.disconnect();
						}
					}
					// Fills request.bitmap from memory or from the saved file; a request that
					// already holds a bitmap returns at once.
					ImageLoader.loadFromDiskCache(currentRequest);
				}
			} while (currentRequest != null);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Bitmaps are applied here on the UI thread rather than in doInBackground.
			for (ImageRequest requestEntry : processedRequests) {
				requestEntry.applyBitmap();
			}

			// Requests queued after the loop ended, while idle was still false, got no new task
			// from load, so one is started for them here.
			if (ImageLoader.requestQueue.isEmpty()) {
				idle = true;
			} else {
				ImageLoader.downloadTask = new ImageDownloadTask();
				ImageLoader.downloadTask.execute();
			}
		}
	}

	public static void load(ImageRequest request) {

		if (memoryCache == null) {
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			// An eighth of the heap limit in kilobytes, for example a 256 MB limit gives 262144 KB
			// and a 32768 KB cache.
			int cacheSize = maxMemory / 8;
			memoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmapSize(  key, bitmap );
				}

				protected int bitmapSize( String key, Bitmap bitmap ) {
					// Sized in kilobytes to match the cache limit, for example 4000 row bytes
					// times 500 rows gives 1953.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
			Logging.Write("LoadImageScheduler", "memcache: "+memoryCache.size());
		}

		// A cache hit is applied at once on the caller's thread without queuing.
		if (loadFromDiskCache(request)) {
			request.applyBitmap();
		} else {

			/**
			 * a request that is already queued is added again, but is not downloaded a second time
			 */
			if (requestQueue.containsRequest(request)) {
				Logging.Write("LoadImageScheduler", "i already queued this, add but do not download");
				// The duplicate is still queued so its own applyBitmap runs after the task's cache
				// lookup.
				request.needsDownload = false;
			}

			/**
			 * when queue has too many pending requests, drop the new ones
			 */
			if (!requestQueue.offerWithLimit(request, 1000)) {
				Logging.Write("LoadImageScheduler", "Skipping image because queue > 1000 items.");
				return;
			}

			if (ImageLoader.downloadTask == null || ImageLoader.downloadTask.idle) {
				ImageLoader.downloadTask = new ImageDownloadTask();
				ImageLoader.downloadTask.execute();
				Logging.Write("LoadImageScheduler", "EXEC "+requestQueue.size(), Log.VERBOSE);
			}
		}
	}

	/**
	 * Checks in order a bitmap already on the request, the memory cache under url plus sample
	 * size, and the request's file when it exists and no download is pending; returns true once
	 * request.bitmap is set.
	 */
	private static boolean loadFromDiskCache(ImageRequest request) {
		/**
		 * cached in memory?
		 */
		if (request.bitmap != null) {
			return true;
		}

		Bitmap bitmap = ImageLoader.getFromMemoryCache(request.url+request.sampleSize);
		if (bitmap != null) {
			request.bitmap = bitmap;
			Logging.Write("LoadImageScheduler", "got from cache " +request.url , Log.VERBOSE);
			return true;
		}

		/**
		 * file on disk?
		 */
		if (request.file != null && request.file.exists() && !request.needsDownload) {
			try {
				FileInputStream stream = new FileInputStream(request.file);
				int sampleSize = request.sampleSize;
				if (request.orderIndex > 0) {
					// Bounds decoding consumes the stream, so the file is reopened before the real
					// decode.
					sampleSize = computeSampleSize(stream, request.orderIndex);
					stream.close();
					stream = new FileInputStream(request.file);
				}
				bitmap = decodeBitmap(stream, sampleSize);
				Logging.Write("LoadImageScheduler", "add to cache lof "+request.url, Log.VERBOSE);
				stream.close();

				if (bitmap == null) {
					Logging.Write("LoadImageScheduler", "image load error");
					// A file that does not decode is deleted, so a later load finds no file on
					// disk.
					boolean hasDeleted = request.file.delete();
					if (!hasDeleted) {
						Logging.Write("LoadImageScheduler", "image file delete failed");
					}
					return false;
				}
				ImageLoader.putInMemoryCache(request.url + request.sampleSize, bitmap);
				request.bitmap = bitmap;
				Logging.Write("LoadImageScheduler", "found img " + request.file, Log.VERBOSE);
				return true;
			} catch (Exception e) {
				/**
				 * file could not be opened
				 */
				Logging.Write("LoadImageScheduler", "can not find file: " + e.getMessage());
				return false;
			}
		}
		return false;
	}

	/**
	 * put the bitmap into the memory cache unless the key is already cached
	 */
	private static void putInMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored under a key is kept and later ones for the same key are dropped.
		Bitmap cached = getFromMemoryCache(key);
		if (cached == null) {
			memoryCache.put(key, bitmap);
			Logging.Write("LoadImageScheduler", "memcache: " + memoryCache.size());
		}
	}

	private static Bitmap decodeBitmap(InputStream in, int sampleSize) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 1 leaves the option at its default, which decodes at full size.
		if (sampleSize != 1) {
			options.inSampleSize = sampleSize;
		}
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} catch (java.lang.OutOfMemoryError e) {
			// Out of memory is logged and yields null, which callers treat as a failed decode.
			Logging.Write("LoadImageScheduler", "out of memory");
		}
		return bitmap;
	}

	/**
	 * @return the biggest power of two sample size that keeps the image width at least orderIndex
	 */
	private static int computeSampleSize(InputStream in, int orderIndex) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, o);

		int widthTmp = o.outWidth;
		int scale = 1;
		// For example width 1600 and orderIndex 300: 1600/2 = 800 and 1600/4 = 400 pass, 1600/8 =
		// 200 fails, giving 4; scale never exceeds 1024, and a width below twice orderIndex leaves
		// 1.
		while (scale < 1000 && widthTmp / (scale * 2) >= orderIndex) {
			scale = scale * 2;
		}

		return scale;
	}

	private static Bitmap getFromMemoryCache(String url) {
		return memoryCache.get(url);
	}
}
