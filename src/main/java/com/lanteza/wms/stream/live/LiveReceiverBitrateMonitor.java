/*
 * Receives every packet of a published stream through handlePacket. It keeps sliding windows of
 * (timecode, size) pairs for audio and video, skipping codec config packets, and a list of at most
 * ten key frame intervals. The getters compute their figures from these windows on demand. All
 * public methods share the object's lock, and init clears everything before the monitor is reused.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Measures a published stream over its last WINDOW ms of timecodes: audio and video bitrates,
 * the video frame rate, and the intervals between its recent video key frames.
 */
public class LiveReceiverBitrateMonitor
{
	private static final long WINDOW = 5000;
	private static final int KEY_FRAME_INTERVALS = 10;

	private List<long[]> audioPackets = new ArrayList<long[]>();
	private List<long[]> videoPackets = new ArrayList<long[]>();
	private List<Integer> keyFrameIntervals = new ArrayList<Integer>();
	private long lastKeyFrameTC = -1;

	public synchronized void init(IMediaStream stream)
	{
		audioPackets.clear();
		videoPackets.clear();
		keyFrameIntervals.clear();
		lastKeyFrameTC = -1;
	}

	public synchronized void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		// Types 8 and 9 are audio and video; data messages and all other types are ignored.
		if (packet.getType() == 8 && !FLVUtils.isAudioCodecConfig(packet))
			add(audioPackets, timecode, packet.getSize());
		else if (packet.getType() == 9 && !FLVUtils.isVideoCodecConfig(packet))
		{
			add(videoPackets, timecode, packet.getSize());
			if (FLVUtils.isVideoKeyFrame(packet))
			{
				// The first key frame only sets the reference point. A timecode that doesn't move
				// forward records no interval but still becomes the new reference.
				if (lastKeyFrameTC >= 0 && timecode > lastKeyFrameTC)
					keyFrameIntervals.add((int) (timecode - lastKeyFrameTC));
				// Keeps only the newest ten intervals: adding an eleventh drops the oldest.
				if (keyFrameIntervals.size() > KEY_FRAME_INTERVALS)
					keyFrameIntervals.remove(0);
				lastKeyFrameTC = timecode;
			}
		}
	}

	private void add(List<long[]> window, long timecode, int size)
	{
		// timecodes that go back (the publisher's were reset) start the window again
		if (window.size() > 0 && timecode < window.get(window.size() - 1)[0])
			window.clear();
		window.add(new long[] { timecode, size });
		// Drops entries from the front until the span is at most WINDOW. For example, entries at
		// 0, 3000 and 6000 keep 3000 and 6000, since 6000 - 0 > 5000. The new entry always stays.
		while (timecode - window.get(0)[0] > WINDOW)
			window.remove(0);
	}

	private long span(List<long[]> window)
	{
		// Fewer than two entries give 0, which the rate getters treat as having no data.
		return window.size() < 2 ? 0 : window.get(window.size() - 1)[0] - window.get(0)[0];
	}

	private long bitrate(List<long[]> window)
	{
		long span = span(window);
		if (span <= 0)
			return 0;
		long bytes = 0;
		// the last packet's bytes fall after the span
		for (int i = 0; i < window.size() - 1; i++)
			bytes += window.get(i)[1];
		// Example: video packets at 0, 1000 and 2000 ms of 10000 bytes each give a span of 2000
		// and 20000 counted bytes, so 20000 * 8 * 1000 / 2000 = 80000 bits per second.
		return bytes * 8 * 1000 / span;
	}

	public synchronized long getVideoBitrate()
	{
		return bitrate(videoPackets);
	}

	public synchronized long getAudioBitrate()
	{
		return bitrate(audioPackets);
	}

	public synchronized double getVideoFramerate()
	{
		long span = span(videoPackets);
		// Counts intervals rather than packets: 31 packets spread over 1000 ms give 30 frames per
		// second.
		return span <= 0 ? 0 : (videoPackets.size() - 1) * 1000.0 / span;
	}

	public synchronized int[] getVideoKeyFrameIntervals()
	{
		// Returns a copy, with the oldest interval first.
		int[] intervals = new int[keyFrameIntervals.size()];
		for (int i = 0; i < intervals.length; i++)
			intervals[i] = keyFrameIntervals.get(i);
		return intervals;
	}
}
