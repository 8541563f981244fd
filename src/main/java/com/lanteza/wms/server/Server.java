/*
 * Holds one process-wide server object with licence counters keyed by id and a list of registered
 * live transcoders. Counter lookups go through LicenseCounter.getCounter on that map. Registration
 * appends to the list while holding the list's own lock.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server: its licence counters and the transcoders registered with it.
 */
public class Server
{
	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final Server instance = new Server();

	private Map<Integer, LicenseCounter> licenseCounters = new HashMap<Integer, LicenseCounter>();
	private List<ILiveStreamTranscoder> liveStreamTranscoders = new ArrayList<ILiveStreamTranscoder>();

	public static Server getInstance()
	{
		return instance;
	}

	public LicenseCounter getLicenseCounter(int counterId)
	{
		return LicenseCounter.getCounter(licenseCounters, counterId);
	}

	/**
	 * Duplicates are not filtered, so registering the same transcoder twice lists it twice.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] licenseKey)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}
}
