/*
 * Feeds a publisher's audio, video and data messages to a live receiver through LiveFixture.send
 * and stream, then checks the play list, the stored codec configs and key frame, the codec infos
 * heard by listeners, and the publish statistics. Messages go in with an RTMP type (8 audio, 9
 * video, 18 data) and a timecode; the receiver holds them until it flushes, on its interval or by
 * an explicit flush. Some settings are switched on through application or stream properties, and
 * timecodes and codecInfos are shared with the other receiver tests.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.media.Bits.cat;
import static com.lanteza.wms.media.Bits.hex;
import static com.lanteza.wms.stream.live.LiveFixture.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

/**
 * Receiving: a publisher's messages, handed in chunks, as the play list and the receiver show them.
 */
public class LiveReceiverTest
{
	private LiveFixture f = new LiveFixture();

	/**
	 * Absolute timecodes in list order, for array comparisons.
	 */
	static long[] timecodes(List<AMFPacket> packets)
	{
		long[] timecodes = new long[packets.size()];
		for (int i = 0; i < timecodes.length; i++)
			timecodes[i] = packets.get(i).getAbsTimecode();
		return timecodes;
	}

	/** Codec infos the stream's listener hears, as "codecId width x height" or "codecId rate / channels". */
	static List<String> codecInfos(MediaStream stream)
	{
		// The listener appends as the receiver reports, so the returned list keeps filling during
		// later sends.
		final List<String> infos = new ArrayList<String>();
		stream.addActionNotify(new IMediaStreamActionNotify()
		{
			public void onCodecInfoVideo(IMediaStream s, MediaCodecInfoVideo info)
			{
				infos.add(info.getCodecId() + " " + info.getVideoWidth() + "x" + info.getVideoHeight() + " " + info.getVideoProfile() + "/" + info.getVideoLevel());
			}

			public void onCodecInfoAudio(IMediaStream s, MediaCodecInfoAudio info)
			{
				infos.add(info.getCodecId() + " " + info.getAudioSampleFrequency() + "/" + info.getAudioChannels());
			}
		});
		return infos;
	}

	@Test
	public void refusesUnlicensedPublisher()
	{
		final List<String> warnings = new ArrayList<String>();
		// Keeps only WARNING records from the LiveReceiver logger, to catch the refusal message.
		Handler handler = new Handler()
		{
			public void publish(LogRecord record)
			{
				if (record.getLevel() == Level.WARNING)
					warnings.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		};
		Logger logger = Logger.getLogger(LiveReceiver.class.getName());
		logger.addHandler(handler);
		MediaStream stream = new Client(f.app, new ByteArrayOutputStream()).createStream();
		stream.publish("r1");
		// Removed in finally so a failing send does not leave the handler on the shared logger for
		// later tests.
		try
		{
			stream(stream.getLiveReceiver(), 0, 1);
		}
		finally
		{
			logger.removeHandler(handler);
		}
		// Exactly one warning, naming the application context and stream r1, and no packets kept.
		assertEquals(Arrays.asList(f.app.getContextStr() + "" + "r1"), warnings);
		assertTrue(stream.getPlayPackets().isEmpty());
	}

	@Test
	public void receivesAudio()
	{
		f.app.getProperties().put("", "1000"); // every int setting: audio offset and flush interval 1000
		MediaStream stream = f.publish("a");
		List<String> infos = codecInfos(stream);
		ILiveReceiver r = stream.getLiveReceiver();
		send(r, 8, AAC_CONFIG, 0);
		for (long tc = 0; tc <= 1000; tc += 500)
			send(r, 8, aacFrame(), tc);
		List<AMFPacket> list = r.getPlayPackets();
		// The offset moves every audio timecode by 1000: the config and the frame at 0 land at
		// 1000, then 1500 and 2000.
		assertArrayEquals(new long[] {1000, 1000, 1500, 2000}, timecodes(list));
		assertArrayEquals(aacFrame(), list.get(3).getData());
		// The config lookup returns the very packet in the play list.
		assertSame(list.get(0), r.getAudioCodecConfigPacket(2000));
		assertEquals(Arrays.asList("10 44100/2"), infos);
	}

	@Test
	public void receivesVideo()
	{
		MediaStream stream = f.publish("v");
		List<String> infos = codecInfos(stream);
		LiveReceiver r = (LiveReceiver) stream.getLiveReceiver();
		// Before any config the NAL unit length size is 4.
		assertEquals(4, r.getNALUnitSizeLength(0, 7));
		send(r, 9, AVC_CONFIG, 0);
		// one length-prefixed unit holding two start-code units
		send(r, 9, hex("1701000000 0000000e 00000001 0910 00000001 65888400"), 40);
		send(r, 9, hex("5700"), 80); // enhanced seek reset: video held back
		send(r, 9, avcFrame(2), 120);
		send(r, 9, hex("5701"), 160); // mid-stream: video flows again after it
		send(r, 9, avcFrame(2), 200);
		r.flush();
		List<AMFPacket> list = r.getPlayPackets();
		// The frame at 120, between the seek reset and the mid-stream mark, is held back, and
		// neither mark enters the list, leaving 0, 40 and 200.
		assertArrayEquals(new long[] {0, 40, 200}, timecodes(list));
		// The kept frame is rewritten so each inner unit carries its own length prefix.
		assertArrayEquals(hex("1701000000 00000002 0910 00000004 65888400"), list.get(1).getData());
		assertSame(list.get(1), r.getLastKeyFrame());
		assertSame(list.get(0), r.getVideoCodecConfigPacket(200));
		assertEquals(4, r.getNALUnitSizeLength(200, 7));
		assertEquals(Arrays.asList("7 320x240 66/30"), infos);
	}

	@Test
	public void insertsSPSPPSIntoRepairedFrame() throws Exception
	{
		// A bare Client stream so its properties can turn the repairs on before publishing;
		// licensed lets it through.
		MediaStream stream = new Client(f.app, new ByteArrayOutputStream()).createStream();
		stream.getProperties().put("", "true"); // every boolean setting: the repairs, AUD/SPS/PPS insertion (and sorting, held 250 ms)
		stream.publish("i");
		ILiveReceiver r = stream.getLiveReceiver();
		licensed(r);
		send(r, 9, AVC_CONFIG, 0);
		send(r, 9, hex("1701000000 0000000e 00000001 0910 00000001 65888400"), 40);
		// The sleep outlasts the sorter's hold, so the frame at 80 releases the first two.
		Thread.sleep(300);
		send(r, 9, avcFrame(2), 80);
		List<AMFPacket> list = r.getPlayPackets();
		assertArrayEquals(new long[] {0, 40}, timecodes(list));
		// The SPS with a 4-byte length prefix, the form in which it is inserted into the repaired
		// frame after its first unit.
		byte[] sps = cat(hex(String.format("%08x", SPS.length)), SPS);
		assertArrayEquals(cat(hex("1701000000 00000002 0910"), sps, hex("00000004 68ce3880 00000004 65888400")), list.get(1).getData());
	}

	@Test
	public void receivesDataAndMetadata()
	{
		MediaStream stream = f.publish("d");
		ILiveReceiver r = stream.getLiveReceiver();
		// Metadata goes to the stream's metadata provider rather than the play list, so the list
		// ends up holding only the cue point.
		send(r, 18, metadata("width", 320), 0);
		send(r, 18, metadata("videocodecid", 7), 0);
		send(r, 18, data(new AMFDataItem("onCuePoint"), new AMFDataItem(1)), 40);
		List<AMFPacket> list = r.getPlayPackets();
		assertEquals(1, list.size());
		assertEquals("onCuePoint", new AMFDataList(list.get(0).getData()).getString(0));
		List<AMFPacket> served = new ArrayList<AMFPacket>();
		// The provider serves the merged metadata as one packet whose second AMF item holds both
		// keys in arrival order.
		stream.getMetaDataProvider().onStreamStart(served, 0);
		AMFDataObj values = (AMFDataObj) new AMFDataList(served.get(0).getData()).get(1);
		assertEquals(Arrays.asList("width", "videocodecid"), values.getKeys());
		// The videocodecid value is also taken up as the receiver's video codec id.
		assertEquals(7, ((LiveReceiver) r).getVideoCodecId());
	}

	@Test
	public void flushesEveryIntervalAndKeepsLatency()
	{
		f.app.getProperties().put("", "1000"); // every int setting: flush interval 1000 (also the offsets)
		ILiveReceiver r = f.publish("f").getLiveReceiver();
		// With a 1000 ms interval, packets at 0 and 999 stay unflushed; the one at 1000 flushes
		// all three.
		send(r, 8, aacFrame(), 0);
		send(r, 8, aacFrame(), 999);
		assertEquals(0, r.getPlayPackets().size());
		send(r, 8, aacFrame(), 1000);
		assertEquals(3, r.getPlayPackets().size());
		// After ten more seconds the list spans exactly 8000 ms from its first to its last packet.
		stream(r, 1040, 10);
		long[] timecodes = timecodes(r.getPlayPackets());
		assertEquals(timecodes[timecodes.length - 1] - 8000, timecodes[0]);
	}

	@Test
	public void readinessAndStatistics()
	{
		LiveReceiver r = (LiveReceiver) f.publish("s").getLiveReceiver();
		// Not ready before any audio or video has come.
		assertFalse(r.isPublishStreamReady(true, true));
		stream(r, 0, 2);
		assertTrue(r.isPublishStreamReady(true, true));
		long[] counts = new long[4];
		// Two seconds give 51 audio and 51 video frames, 102 in all, and two key frames; the
		// fourth count stays 0.
		assertEquals(102, r.getPublishFrameCounts(counts));
		assertArrayEquals(new long[] {51, 51, 2, 0}, counts);
		// 7-byte AAC frames and 13-byte video frames every 40 ms
		assertEquals(1400, r.getPublishBitrateAudio());
		assertEquals(2600, r.getPublishBitrateVideo());
		// 40 ms spacing gives 25 frames a second, and key frames come 1000 ms apart.
		assertEquals(25.0, r.getPublishFramerateVideo(), 1e-9);
		assertArrayEquals(new int[] {1000}, r.getPublishKeyFrameIntervalsVideo());
		// Rates given in metadata replace the measured ones, times 1024: 64 becomes 65536 and 500
		// becomes 512000.
		send(r, 18, metadata("audiodatarate", 64), 2000);
		send(r, 18, metadata("videodatarate", 500), 2000);
		send(r, 18, metadata("framerate", 30), 2000);
		assertEquals(64 * 1024, r.getPublishBitrateAudio());
		assertEquals(500 * 1024, r.getPublishBitrateVideo());
		assertEquals(30.0, r.getPublishFramerateVideo(), 1e-9);
	}
}
