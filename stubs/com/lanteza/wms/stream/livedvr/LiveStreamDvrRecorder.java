/*
 * getRecording returns the held list itself, not a copy.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DVR recorder and its store, which are not rebuilt here: it records the
 * packets it is handed in memory and starts a new recording when the timecodes are reset.
 */
public class LiveStreamDvrRecorder implements ILiveStreamDvrRecorder
{
	private List<AMFPacket> recording = new ArrayList<AMFPacket>();

	public synchronized void handlePacket(AMFPacket packet)
	{
		recording.add(packet);
	}

	public synchronized void resetTimecodes()
	{
		recording = new ArrayList<AMFPacket>();
	}

	public synchronized List<AMFPacket> getRecording()
	{
		return recording;
	}
}
