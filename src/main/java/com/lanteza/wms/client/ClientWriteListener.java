/*
 * Keeps two trackers, one collecting notes for the next write and one for the last write made.
 */
package com.lanteza.wms.client;

/**
 * Follows a client's writes: the pending tracker collects what the next write carries; once
 * written it becomes the last tracker.
 */
public class ClientWriteListener
{
	private ClientResponseTracker lastTracker = null;
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	synchronized void written(long size)
	{
		// Marks the write fully sent and swaps in a fresh pending tracker, so notes put before
		// this call stay with the write they describe.
		pendingTracker.size = size;
		pendingTracker.setSent(size);
		lastTracker = pendingTracker;
		pendingTracker = new ClientResponseTracker();
	}
}
