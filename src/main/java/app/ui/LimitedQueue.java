/*
 * Queue of image requests. A producer fills it with offerWithLimit and a consumer drains it with
 * pollAndTrack, while containsRequest lets callers skip a request whose URL is already waiting or
 * was sent before. All three methods lock on the queue instance, so the waiting list and the sent
 * list change together.
 */
package app.ui;

import account.ImageRequest;

import java.util.LinkedList;

/**
 * A request queue that also remembers polled requests, with each method below synchronized.
 */
public class LimitedQueue extends LinkedList<ImageRequest> {
	private static final long serialVersionUID = -7661989595980547288L;

	// requests which were already polled from the queue
	private final LinkedList<ImageRequest> sentRequests = new LinkedList<ImageRequest>();

	public synchronized boolean offerWithLimit(ImageRequest req, int maxlength) {
		// The check allows one more than maxlength. For example, with maxlength 10 up to 11
		// requests fit.
		if (this.size() > maxlength)
			return false;

		offer(req);
		return true;
	}

	public synchronized ImageRequest pollAndTrack() {
		ImageRequest req = poll();
		if (req != null) {
			// Kept after polling so that containsRequest still sees requests that were already
			// sent.
			sentRequests.offer(req);
		}
		return req;
	}

	public synchronized boolean containsRequest(ImageRequest req) {
		// A request counts as queued when it is waiting or already sent.
		return req.containsUrl(this) || req.containsUrl(sentRequests);
	}

}
