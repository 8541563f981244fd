/*
 * Checks the receiver's inner rules directly on a LiveReceiver for stream "x": choosing a codec
 * config for a timecode, trimming a play list by latency and by packet rate, pruning old codec
 * configs, and holding packets in the sorter. packet and packets build bare audio packets that
 * carry only an absolute timecode, so each rule gets exact numbers. The last test goes end to end
 * through a published stream with sorting on.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.stream.live.LiveFixture.*;
import static com.lanteza.wms.stream.live.LiveReceiverTest.timecodes;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * The rules the receiving jobs rest on: codec config lookup, trimming the play list, sorting packets.
 */
public class LiveReceiverRulesTest
{
	private LiveFixture f = new LiveFixture();
	private LiveReceiver r = (LiveReceiver) f.publish("x").getLiveReceiver();

	private static AMFPacket packet(long timecode)
	{
		// Type 8 with no body; only the absolute timecode, the second argument to setTimecodes,
		// matters to these rules.
		AMFPacket packet = new AMFPacket(8, 0, 0);
		packet.setTimecodes(0, timecode);
		return packet;
	}

	private static List<AMFPacket> packets(long... timecodes)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for (long timecode : timecodes)
			packets.add(packet(timecode));
		return packets;
	}

	@Test
	public void findsCodecConfigExactEarlierOrEarliest()
	{
		for (long tc = 100; tc <= 200; tc += 100)
		{
			r.addAudioCodecConfigPacket(tc, packet(tc));
			r.addVideoCodecConfigPacket(tc, packet(tc));
		}
		// Exact match 200; 150 gets the earlier 100; 250 gets the latest earlier 200; 50 has none
		// earlier and gets the earliest, 100.
		long[] asked = {200, 150, 250, 50};
		long[] found = {200, 100, 200, 100};
		for (int i = 0; i < asked.length; i++)
		{
			assertEquals(found[i], r.getAudioCodecConfigPacket(asked[i]).getAbsTimecode());
			assertEquals(found[i], r.getVideoCodecConfigPacket(asked[i]).getAbsTimecode());
		}
	}

	@Test
	public void trimsStaleListOnThirdFlushWithoutLatencyTrim()
	{
		// Latency 1000 ms and no packet-rate limit, so only the stale rule can trim.
		r.setMaximumLiveLatency(1000);
		r.setMaximumPacketsPerSecond(0);
		// 100 came late: older than the latency, behind packets that are not
		List<AMFPacket> list = packets(2000, 100, 2100, 2200);
		int[] sizes = new int[6];
		// The first trim after the insert drops the new 0 as too old and restarts the count; the
		// third flush after that drops the late 100 and the 2000 ahead of it, leaving 2100 and
		// 2200.
		for (int i = 0; i < sizes.length; i++)
		{
			if (i == 2)
				list.add(0, packet(0)); // a latency trim starts the count again
			r.trim(list);
			sizes[i] = list.size();
		}
		assertArrayEquals(new int[] {4, 4, 4, 4, 4, 2}, sizes);
		assertArrayEquals(new long[] {2100, 2200}, timecodes(list));
		// at most packets per second x latency packets, on the third flush
		r.setMaximumPacketsPerSecond(1);
		r.trim(list);
		r.trim(list);
		assertEquals(2, list.size());
		r.trim(list);
		assertArrayEquals(new long[] {2200}, timecodes(list));
	}

	@Test
	public void prunesCodecConfigsOverTen()
	{
		// Each round adds one config of each kind and trims a list whose first packet is at 650.
		for (long tc = 0; tc <= 1000; tc += 100)
		{
			r.addAudioCodecConfigPacket(tc, packet(tc));
			r.addVideoCodecConfigPacket(tc, packet(tc));
			r.trim(packets(650));
			// ten kept; then two before the list's first packet and those after it
			long earliest = tc < 1000 ? 0 : 500;
			assertEquals(earliest, r.getAudioCodecConfigPacket(0).getAbsTimecode());
			assertEquals(earliest, r.getVideoCodecConfigPacket(0).getAbsTimecode());
		}
	}

	@Test
	public void sorterHoldsPacketsForBufferSizeByArrival()
	{
		// getPackets(now, 250) releases in timecode order and stops at the first packet held under
		// 250 ms: at 259 audio 0 (arrived 10) blocks all, at 260 it goes, and video 40 waits
		// behind data 20 until 350.
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(40), 0);
		sorter.addAudio(packet(0), 10);
		sorter.addData(packet(20), 100);
		assertEquals(0, sorter.getPackets(259, 250).size());
		assertArrayEquals(new long[] {0}, timecodes(sorter.getPackets(260, 250)));
		assertArrayEquals(new long[] {20, 40}, timecodes(sorter.getPackets(350, 250)));
	}

	@Test
	public void sortsPacketsInTimecodeOrder() throws Exception
	{
		MediaStream stream = new Client(f.app, new ByteArrayOutputStream()).createStream();
		stream.getProperties().put("", "true"); // every boolean setting: sortPackets (held 250 ms)
		stream.publish("s");
		ILiveReceiver s = stream.getLiveReceiver();
		licensed(s);
		// Sent as 40, 0, 20; the sleep outlasts the 250 ms hold, so the send at 100 releases the
		// three sorted while 100 itself stays held.
		send(s, 8, aacFrame(), 40);
		send(s, 8, aacFrame(), 0);
		send(s, 8, aacFrame(), 20);
		Thread.sleep(300);
		send(s, 8, aacFrame(), 100);
		List<AMFPacket> list = s.getPlayPackets();
		assertArrayEquals(new long[] {0, 20, 40}, timecodes(list));
		// Sequence numbers are assigned after sorting, 1 to 3 in timecode order.
		for (int i = 0; i < list.size(); i++)
			assertEquals(i + 1, list.get(i).getSeq());
	}
}
