/*
 * Keeps one shared counter per id and checks each new connection against the limit stored for that
 * id.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.stream.MediaStreamBase;

import java.util.Map;

/**
 * Counts the connections of one kind (counter id) against the limit of the installed licence.
 * The limit is the licence's value for the counter id; with no licence installed there is
 * none, and every connection is refused.
 */
public class LicenseCounter
{
	private int counterId = 0;
	private int connections = 0;

	public LicenseCounter(int counterId)
	{
		this.counterId = counterId;
	}

	public static LicenseCounter getCounter(Map<Integer, LicenseCounter> counters, int counterId)
	{
		// Locking the map makes find-or-create atomic, so two callers asking for one id get the
		// same counter.
		synchronized (counters)
		{
			LicenseCounter counter = counters.get(counterId);
			if (counter == null)
			{
				counter = new LicenseCounter(counterId);
				counters.put(counterId, counter);
			}
			return counter;
		}
	}

	public synchronized boolean validateNewConnection(LicenseHolder holder, byte[] licenseKey)
	{
		Object limit = MediaStreamBase.sinfo.get(counterId);
		// Passes only with a non-empty key and a numeric limit above the current count. With a
		// limit of 2, it passes while 0 or 1 connections have been accepted.
		return licenseKey != null && licenseKey.length > 0 && limit instanceof Number && connections < ((Number) limit).intValue();
	}

	public synchronized void acceptConnection(LicenseHolder holder, byte[] licenseKey)
	{
		// The count only grows, since nothing here lowers it. Accepting does not recheck the
		// limit; only validateNewConnection compares against it.
		connections++;
		holder.valid = true;
	}

	public synchronized void rejectConnection(LicenseHolder holder, int reason, byte[] licenseKey)
	{
		holder.valid = false;
	}
}
