/*
 * doIdle and getIdleCount share the object's lock.
 */
package com.lanteza.wms.rtp.model;

/**
 * Stand-in for an RTSP/RTP session, which is not rebuilt here: it holds its stream and counts
 * the times it was asked to send what is new; there is no RTP transport to send on.
 */
public class RTPSession
{
	private RTPStream rtspStream = null;
	private int idleCount = 0;

	public RTPSession(RTPStream rtspStream)
	{
		this.rtspStream = rtspStream;
	}

	public RTPStream getRTSPStream()
	{
		return rtspStream;
	}

	public synchronized void doIdle()
	{
		idleCount++;
	}

	public synchronized int getIdleCount()
	{
		return idleCount;
	}
}
