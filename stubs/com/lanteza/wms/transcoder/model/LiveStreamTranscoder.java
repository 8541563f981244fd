/*
 * The constructor ignores its stream, close does nothing, resetTimecodes zeroes the count even
 * after shutdown, and isTemplateLoaded holds only when a definition was given.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Stand-in for the transcoder engine, which is not rebuilt here: it takes the packets and
 * metadata it is handed, counts them, and stops taking them once it is shut down. Its licence
 * holder is checked by the licence counter like any other.
 */
public class LiveStreamTranscoder implements ILiveStreamTranscoder
{
	private LicenseHolder licenseHolder = new LicenseHolder();
	private LiveStreamTranscoderItem transcoderDef = null;
	private long packetCount = 0;
	private AMFPacket metadata = null;
	private boolean shutdown = false;

	public LiveStreamTranscoder(IMediaStream stream, LiveStreamTranscoderItem transcoderDef)
	{
		this.transcoderDef = transcoderDef;
	}

	public static boolean isTranscoderAvailable()
	{
		return true;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	public boolean isTemplateLoaded()
	{
		return transcoderDef != null;
	}

	public synchronized void handlePacket(AMFPacket packet)
	{
		if (!shutdown)
			packetCount++;
	}

	public synchronized void handleOnMetadata(AMFPacket packet, long timecode, boolean isWrapped)
	{
		if (!shutdown)
			metadata = packet;
	}

	public synchronized void resetTimecodes()
	{
		packetCount = 0;
	}

	public void close()
	{
	}

	public synchronized void shutdown(IMediaStream stream)
	{
		shutdown = true;
	}

	public synchronized boolean isShutdown()
	{
		return shutdown;
	}

	public synchronized long getPacketCount()
	{
		return packetCount;
	}
}
