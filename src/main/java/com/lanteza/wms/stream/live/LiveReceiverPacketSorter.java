package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a publisher's packets for a while after they arrive and releases them in timecode order.
 */
public class LiveReceiverPacketSorter
{
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private List<Long> arrivalTimes = new ArrayList<Long>();

	public void addAudio(AMFPacket packet, long now)
	{
		add(packet, now);
	}

	public void addVideo(AMFPacket packet, long now)
	{
		add(packet, now);
	}

	public void addData(AMFPacket packet, long now)
	{
		add(packet, now);
	}

	private synchronized void add(AMFPacket packet, long now)
	{
		// after the last packet with a timecode not above this one's: equal timecodes keep their arrival order
		int index = packets.size();
		while (index > 0 && packets.get(index - 1).getAbsTimecode() > packet.getAbsTimecode())
			index--;
		packets.add(index, packet);
		arrivalTimes.add(index, now);
	}

	/** The packets, in timecode order, from the first until one that has been held less than sortBufferSize ms. */
	public synchronized List<AMFPacket> getPackets(long now, int sortBufferSize)
	{
		List<AMFPacket> released = new ArrayList<AMFPacket>();
		while (packets.size() > 0 && now - arrivalTimes.get(0) >= sortBufferSize)
		{
			released.add(packets.remove(0));
			arrivalTimes.remove(0);
		}
		return released;
	}
}
