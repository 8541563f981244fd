/*
 * getPackets returns a copy, so callers get a snapshot.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the HTTP streaming packetizers (segmenters for HTTP live streaming), which are
 * not rebuilt here: it takes the packets it is handed and keeps them, in order, until the
 * stream's timecodes are reset.
 */
public class HTTPLiveStreamPacketizer implements ILiveStreamPacketizer
{
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();

	public synchronized void handlePacket(AMFPacket packet)
	{
		packets.add(packet);
	}

	public synchronized void resetTimecodes()
	{
		packets.clear();
	}

	public synchronized List<AMFPacket> getPackets()
	{
		return new ArrayList<AMFPacket>(packets);
	}
}
