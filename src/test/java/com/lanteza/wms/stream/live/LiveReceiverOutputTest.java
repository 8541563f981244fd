/*
 * Checks what a live receiver passes on beyond its own play list: codec details to action
 * listeners, packets to an HTTP packetizer and a DVR recorder, none to a transcoder, and timely
 * notice to players and RTP sessions. handOn registers one packetizer, DVR recorder and transcoder
 * on the virtual host and names them in the application's properties, so publishing a stream
 * starts them. Packetizer and DVR work runs on other threads, so the tests poll with 10 ms sleeps,
 * up to about two seconds, before comparing their packets with the receiver's play list.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.media.Bits.cat;
import static com.lanteza.wms.media.Bits.hex;
import static com.lanteza.wms.stream.live.LiveFixture.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.Bits;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.HTTPLiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.util.RTMPReader;
import com.lanteza.wms.vhost.StreamItem;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/**
 * Receiving: what the receiver hands on to listeners, packetizers, DVR recorders, transcoders and players.
 */
public class LiveReceiverOutputTest
{
	private LiveFixture f = new LiveFixture();

	/** Names the packetizer "h", the DVR recorder "d" and the transcoder "t" for the application's streams. */
	private void handOn()
	{
		f.vhost.getLiveStreamPacketizerList().put("h", new LiveStreamPacketizerItem(false));
		f.vhost.getDvrRecorderList().put("d", new StreamItem());
		f.vhost.getLiveStreamTranscoderList().put("t", new LiveStreamTranscoderItem());
		// The application's properties list the entry names, which is how a published stream finds
		// the host's items.
		f.app.getProperties().put("liveStreamPacketizers", "h");
		f.app.getProperties().put("dvrRecorders", "d");
		f.app.getProperties().put("liveStreamTranscoders", "t");
	}

	@Test
	public void codecInfoOfEachCodec()
	{
		// The listener collects one entry per config message as the receiver parses it, in send
		// order: five video entries first, then three audio.
		MediaStream stream = f.publish("c");
		List<String> infos = LiveReceiverTest.codecInfos(stream);
		// H.265 SPS of 640x360: no sub-layers, 4:2:0, no cropping, no scaling lists or reference sets, no VUI
		byte[] sps = Bits.nal("4201", new Bits().u(1, 8).u(0, 96).ue(0).ue(1).ue(640).ue(360).u(0, 1).ue(0).ue(0).ue(4).u(1, 1).ue(0).ue(0).ue(0).ue(0).ue(0).ue(0).ue(0).ue(0).ue(0).u(0, 4).ue(0).u(0, 4).bytes());
		byte[][] video = {cat(hex("1c00000000 0101600000009000000000005df000fcfdf8f800000f01 a10001"), new Bits().u(sps.length, 16).bytes(), sps), // hvcC: profile 1, level 93, the SPS
				hex("1b00000000 000001b3 16012013 00"), // MPEG-2 sequence header 352x288
				cat(hex("1a00000000 000001b0f5 00000120"), new Bits().u(0, 10).u(1, 4).u(0, 3).u(1, 1).u(25, 16).u(1, 1).u(1, 1).u(1, 5).u(1, 1).u(352, 13).u(1, 1).u(288, 13).u(1, 1).bytes()), // MPEG-4 VOL 352x288
				hex("1800000000 b0820160 ba820120"), // WebM video TrackEntry children
				hex("2200")}; // another codec: its id alone
		byte[][] audio = {hex("2f fffb9064 00"), // MP3 header
				new Bits().u(0xdf00, 16).u(31, 5).u(4, 6).u(3, 4).u(2, 4).u(0, 5).u(0x414c5300, 32).u(48000, 32).u(0, 32).u(1, 16).u(0, 24).bytes(), // ALS 48 kHz, 2 channels
				hex("9f00 b584473b8000 9f8102")}; // WebM audio: 48000 Hz float, 2 channels
		// All at timecode 0; entries appear as each message arrives, without a flush.
		for (byte[] message : video)
			send(stream.getLiveReceiver(), 9, message, 0);
		for (byte[] message : audio)
			send(stream.getLiveReceiver(), 8, message, 0);
		// The codec given by its id alone still produces an entry, with zero size, profile and
		// level.
		assertEquals(Arrays.asList("12 640x360 1/93", "11 352x288 0/0", "10 352x288 15/5", "8 352x288 0/0", "2 0x0 0/0", "2 44100/2", "13 48000/2", "9 48000/2"), infos);
	}

	@Test
	public void handsPacketsToPacketizerDvrAndTranscoder() throws Exception
	{
		handOn();
		// Published with an empty name, so the packets sent below have nowhere to go until the
		// stream is named.
		MediaStream stream = f.publish("");
		ILiveReceiver r = stream.getLiveReceiver();
		stream(r, 0, 1); // the stream has no name yet: the packets wait
		// Naming the stream releases the waiting second of packets together with the frame sent
		// after it.
		stream.publish("p");
		send(r, 8, aacFrame(), 1000);
		((LiveReceiver) r).flush();
		List<AMFPacket> packets = r.getPlayPackets();
		MediaStreamMap streams = f.app.getStreams();
		HTTPLiveStreamPacketizer packetizer = (HTTPLiveStreamPacketizer) streams.getLiveStreamPacketizer("p", "h", false);
		LiveStreamDvrRecorder dvr = (LiveStreamDvrRecorder) streams.getDvrRecorder("p", "d", false);
		// Polls until both consumers hold as many packets as the play list, or about two seconds
		// pass.
		for (int i = 0; i < 200 && dvr.getRecording().size() + packetizer.getPackets().size() < 2 * packets.size(); i++)
			Thread.sleep(10);
		assertEquals(2 + 50 + 1, packets.size()); // configs, a second of frames, the frame after the name
		assertEquals(packets, packetizer.getPackets());
		assertEquals(packets, dvr.getRecording());
		// The transcoder map is private to MediaStream and read by reflection; its entry exists
		// but was shut down without being handed any packet.
		Field transcoders = MediaStream.class.getDeclaredField("liveStreamTranscoders");
		transcoders.setAccessible(true);
		LiveStreamTranscoder transcoder = (LiveStreamTranscoder) ((Map) transcoders.get(stream)).get("t");
		assertTrue(transcoder.isShutdown());
		assertEquals(0, transcoder.getPacketCount());
	}

	@Test
	public void resetShutdownClose() throws Exception
	{
		handOn();
		MediaStream stream = f.publish("z");
		ILiveReceiver r = stream.getLiveReceiver();
		stream(r, 0, 1);
		// Resetting timecodes empties the play list and drops the stored key frame and both kinds
		// of codec config.
		r.resetTimecodes();
		assertEquals(0, r.getPlayPackets().size());
		assertNull(r.getLastKeyFrame());
		assertNull(r.getVideoCodecConfigPacket(0));
		assertNull(r.getAudioCodecConfigPacket(0));
		stream(r, 0, 1);
		List<AMFPacket> packets = r.getPlayPackets();
		LiveStreamDvrRecorder dvr = (LiveStreamDvrRecorder) f.app.getStreams().getDvrRecorder("z", "d", false);
		// Polls until the DVR recording equals the new play list, which holds only if the
		// recording started over rather than appended.
		for (int i = 0; i < 200 && !packets.equals(dvr.getRecording()); i++)
			Thread.sleep(10);
		assertEquals(packets, dvr.getRecording()); // a new recording
		assertEquals(2600, ((LiveReceiver) r).getPublishBitrateVideo()); // measured anew: 13-byte frames every 40 ms
		assertEquals(0, ((LiveReceiver) r).getPublishKeyFrameIntervalsVideo().length);
		// Shutdown then close leaves the receiver empty and removes the stream from the
		// application's map.
		r.shutdown();
		stream.close();
		assertEquals(0, r.getPlayPackets().size());
		assertNull(r.getLastKeyFrame());
		assertNull(f.app.getStreams().getStream("z"));
	}

	@Test
	public void notifiesPlayersOnFlush() throws Exception
	{
		// A stream from a bare Client rather than the fixture, so its properties can be set before
		// it publishes.
		MediaStream stream = new Client(f.app, new ByteArrayOutputStream()).createStream();
		stream.getProperties().put("", "true"); // every boolean setting: notifyEnabled (and sorting, which holds packets 250 ms)
		stream.publish("n");
		// Without this, a bare Client's publisher is refused, as refusesUnlicensedPublisher shows.
		licensed(stream.getLiveReceiver());
		f.play("n", -1);
		// An RTP session on the same name; a nonzero idle count shows it was notified too.
		RTPSession rtpSession = new RTPSession(new RTPStream("n", true));
		f.app.getRTPSessions().add(rtpSession);
		send(stream.getLiveReceiver(), 8, AAC_CONFIG, 0);
		for (long tc = 0; tc <= 1000; tc += 100)
		{
			// The 300 ms pause outlasts the sorter's 250 ms hold, so packets are released and
			// flushed while the loop is still sending.
			if (tc == 500)
				Thread.sleep(300);
			send(stream.getLiveReceiver(), 8, aacFrame(), tc);
		}
		int audios = 0;
		// Polls until any audio message reaches the player's output, or about two seconds pass.
		for (int i = 0; i < 200 && audios == 0; i++)
		{
			Thread.sleep(10);
			for (RTMPReader.Message message : f.sent())
				audios += message.type == 8 ? 1 : 0;
		}
		assertTrue(audios > 0);
		assertTrue(rtpSession.getIdleCount() > 0);
	}
}
