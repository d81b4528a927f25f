package de.pelnevan.comuniodroid.compat;

import de.pelnevan.comuniodroid.PendingRequest;

import java.util.LinkedList;

/**
 * A request queue that also remembers polled requests, with each method below synchronized.
 */
public class SynchronizedRequestList extends LinkedList<PendingRequest> {
	private static final long serialVersionUID = -7661989595980547288L;

	// requests which were already polled from the queue
	private final LinkedList<PendingRequest> sentRequests = new LinkedList<PendingRequest>();

	public synchronized boolean OfferRequest(PendingRequest req, int maxlength) {
		// The check allows one more than maxlength. For example, with maxlength 10 up to 11
		// requests fit.
		if (this.size() > maxlength)
			return false;

		offer(req);
		return true;
	}

	public synchronized PendingRequest PollNextRequest() {
		PendingRequest req = poll();
		if (req != null) {
			// Kept after polling so that isAlreadyQueued still sees requests that were already
			// sent.
			sentRequests.offer(req);
		}
		return req;
	}

	public synchronized boolean isAlreadyQueued(PendingRequest req) {
		// A request counts as queued when it is waiting or already sent.
		return req.isContainedIn(this) || req.isContainedIn(sentRequests);
	}

}
