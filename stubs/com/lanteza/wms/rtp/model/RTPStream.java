/*
 * Both values are fixed at construction.
 */
package com.lanteza.wms.rtp.model;

/**
 * Stand-in for the RTSP/RTP server's stream, which is not rebuilt here: the name it plays or
 * publishes, and whether it plays.
 */
public class RTPStream
{
	private String streamName = null;
	private boolean modePlay = false;

	public RTPStream(String streamName, boolean modePlay)
	{
		this.streamName = streamName;
		this.modePlay = modePlay;
	}

	public boolean isModePlay()
	{
		return modePlay;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
