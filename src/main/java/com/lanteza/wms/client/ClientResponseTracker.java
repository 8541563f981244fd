/*
 * Records one write to a client: notes keyed by name, the write's size and the bytes delivered.
 * ClientWriteListener sets the size and sent values when the write completes.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * One write to a client: what its writers noted on it, its size, and how much of it has been
 * delivered.
 */
public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	/**
	 * Package-visible so ClientWriteListener can set it directly. It has no setter, and its getter
	 * is not synchronized.
	 */
	long size = 0;
	private long sent = 0;

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		return sent;
	}

	public synchronized void setSent(long sent)
	{
		this.sent = sent;
	}
}
