/*
 * Follows one live play of stream "s" from request to close through a LiveFixture: a missing
 * stream, the start sequence and its counters, waiting on a buffer, key-frame-only and
 * length-limited plays, a restart, and a publisher that leaves and returns. Packets are fed to the
 * receiver, the client's doIdle makes the player write, and the written bytes are read back as
 * messages and compared as lines. Two tests add a second Client on the fixture's application with
 * its own output buffer, read with RTMPReader at chunk size 128, to show behaviour that depends on
 * the playing client rather than the stream.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.stream.live.Sent.lines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTMPReader;
import com.lanteza.wms.util.RTMPReader.Message;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A live play from its start to its end: not found, start, buffering, key-frame-only play,
 * play length, reset and close.
 */
public class LivePlayTest
{
	private LiveFixture f = new LiveFixture();
	private ILiveReceiver receiver = f.publish("s").getLiveReceiver();

	@Test
	public void streamNotFoundOnce()
	{
		// Two doIdle calls and a close after a failed play must still give exactly one status
		// message.
		MediaStream play = f.play("none", -1);
		f.client.doIdle();
		f.client.doIdle();
		play.close();
		f.client.doIdle();
		List<Message> sent = f.sent();
		assertEquals(Arrays.asList("20 0 NetStream.Play.StreamNotFound"), lines(sent, 0, sent.size()));
		// Item 3 of the status command's AMF list is its info object, whose level must be error.
		assertEquals("error", ((AMFDataObj) sent.get(0).amf().get(3)).get("level").toString());
	}

	@Test
	public void liveStart()
	{
		// A 16-byte send chunk size splits the first status message across chunks, which the raw
		// byte check at the end of this part relies on.
		f.client.setSendChunkSize(16);
		LiveFixture.send(receiver, 18, LiveFixture.metadata("width", 320), 10000);
		Sent.publishAt(receiver, 10000, 2);
		// Sent after the two published seconds, so it is the last message the player writes.
		LiveFixture.send(receiver, 18, LiveFixture.data(new AMFDataItem("x")), 11990);
		MediaStream play = f.play("s", -1);
		f.client.doIdle();
		List<Message> sent = f.sent();
		assertEquals(Arrays.asList("20 0 NetStream.Play.Reset", "20 0 NetStream.Play.Start", "18 0 {=}", "18 0 {width=320.0}", "9 0 1700", "9 0 1701",
				"8 0 ", "8 0 af00", "8 0 af00", "9 0 1701", "8 20 af01", "9 40 2701"), lines(sent, 0, 12));
		// The play rebases timecodes to 0: the data message at 11990 goes out at 1990, the config
		// and frames at 10000 at 0.
		assertEquals(Arrays.asList("9 1960 2701", "8 1980 af01", "18 1990 x"), lines(sent, sent.size() - 3, sent.size()));
		// counted: the list's packets sent (its audio config too), the start key frame, the empty audio message; not the player's config copies
		assertArrayEquals(new long[] { 50 * 7 + 4, 52, 51 * 13, 51, 4, 1 }, Arrays.copyOf(play.getPlayStats(), 6));
		// chunked at 16: the first status has its 12-byte header and 16 bytes, then a type-3 chunk header
		assertEquals((byte) 0xC5, f.out.toByteArray()[12 + 16]);

		// A second client, set up as a live repeater, plays the same stream into its own buffer.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Client repeater = new Client(f.app, out);
		repeater.setLiveRepeaterCapabilities(1);
		repeater.createStream().play("s", -2, -1);
		repeater.doIdle();
		sent = RTMPReader.read(out.toByteArray(), 128);
		// From message 5 on, the repeater gets the stream's own timecodes from 10000 instead of
		// the rebased 0 the ordinary client got.
		assertEquals(Arrays.asList("9 10000 1701", "8 10000 ", "8 10000 af00", "8 10000 af00", "9 10000 1701", "8 10020 af01"), lines(sent, 5, 11));
	}

	@Test
	public void bufferFillAndInstantOn()
	{
		LiveFixture.stream(receiver, 0, 1);
		// A 2000 ms buffer holds back every write until enough is stored: after two published
		// seconds nothing has gone out.
		f.play("s", -1).setBufferTime(2000);
		f.client.doIdle();
		LiveFixture.stream(receiver, 1000, 1);
		f.client.doIdle();
		assertEquals(0, f.out.size());
		LiveFixture.stream(receiver, 2000, 1);
		f.client.doIdle();
		List<Message> sent = f.sent();
		assertEquals(Arrays.asList("20 0 NetStream.Play.Reset", "20 0 NetStream.Play.Start"), lines(sent, 0, 2));
		// Once released, the whole backlog goes out in one doIdle, ending with the audio frame at
		// 2980.
		assertEquals("8 2980 af01", Sent.line(sent.get(sent.size() - 1)));

		// the hidden property name turns instant-on on, and original timecodes with it
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Client client = new Client(f.app, out);
		MediaStream instant = client.createStream();
		instant.getProperties().put("", "true");
		instant.setBufferTime(1000);
		instant.play("s", -2, -1);
		client.doIdle();
		// With a 1000 ms buffer this play starts at 1980, about one second back from the newest
		// packet, and keeps that timecode rather than starting at 0.
		assertEquals(Arrays.asList("20 1980 NetStream.Play.Reset", "20 1980 NetStream.Play.Start", "9 1980 1700", "9 1980 1701", "8 1980 ", "8 1980 af00",
				"8 1980 af01", "9 2000 1701"), lines(RTMPReader.read(out.toByteArray(), 128), 0, 8));
	}

	@Test
	public void keyFrameOnly()
	{
		LiveFixture.stream(receiver, 0, 2);
		// A length of 0 plays the configs and one key frame, then completes and stops, and the
		// second added later sends nothing more.
		f.play("s", 0);
		f.client.doIdle();
		LiveFixture.stream(receiver, 2000, 1);
		f.client.doIdle();
		List<Message> sent = f.sent();
		assertEquals(Arrays.asList("20 0 NetStream.Play.Reset", "20 0 NetStream.Play.Start", "9 0 1700", "9 0 1701", "8 0 ", "9 0 1702",
				"18 0 NetStream.Play.Complete", "20 0 NetStream.Play.Stop"), lines(sent, 0, sent.size()));
		// The Complete message goes as type 18 data with onPlayStatus as its first item, not as a
		// status command.
		assertEquals("onPlayStatus", sent.get(6).amf().getString(0));
	}

	@Test
	public void playLength()
	{
		LiveFixture.stream(receiver, 0, 1);
		// With a 1500 ms length, output ends at the last packets up to 1500 followed by Complete
		// and Stop, and the stretch from 3000 adds nothing after them.
		f.play("s", 1500);
		f.client.doIdle();
		LiveFixture.stream(receiver, 1000, 2);
		f.client.doIdle();
		LiveFixture.stream(receiver, 3000, 1);
		f.client.doIdle();
		List<Message> sent = f.sent();
		assertEquals(Arrays.asList("9 1480 2701", "8 1500 af01", "18 1500 NetStream.Play.Complete", "20 1500 NetStream.Play.Stop"),
				lines(sent, sent.size() - 4, sent.size()));
	}

	@Test
	public void resetAndClose()
	{
		LiveFixture.stream(receiver, 0, 2);
		MediaStream play = f.play("s", -1);
		// Records the notify callbacks to show that the replay and the close each produce a stop
		// after their play.
		final List<String> events = new ArrayList<String>();
		play.addActionNotify(new IMediaStreamActionNotify()
		{
			public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playTransition)
			{
				events.add("play " + streamName);
			}

			public void onStop(IMediaStream stream)
			{
				events.add("stop");
			}
		});
		f.client.doIdle();
		// Replaying the same name on the same stream sends nothing until new packets come, then
		// Stop, Reset and Start precede a fresh start at 0.
		play.play("s", -2, -1);
		int count = f.sent().size();
		f.client.doIdle();
		assertEquals(count, f.sent().size());
		LiveFixture.stream(receiver, 2000, 1);
		f.client.doIdle();
		assertEquals(Arrays.asList("20 0 NetStream.Play.Stop", "20 0 NetStream.Play.Reset", "20 0 NetStream.Play.Start", "9 0 1700", "9 0 1701",
				"9 0 1701", "8 20 ", "8 20 af00", "8 20 af01"), lines(f.sent(), count, count + 9));
		// After close, packets published later reach this player no more, and no further events
		// are recorded.
		play.close();
		count = f.sent().size();
		LiveFixture.stream(receiver, 3000, 1);
		f.client.doIdle();
		assertEquals(count, f.sent().size());
		assertEquals(Arrays.asList("play s", "stop", "play s", "stop"), events);
	}

	@Test
	public void publisherReturns()
	{
		LiveFixture.stream(receiver, 0, 2);
		f.play("s", -1);
		f.client.doIdle();
		((MediaStream) f.app.getStreams().getStream("s")).close();
		f.client.doIdle();
		int count = f.sent().size();
		// the encoder reconnects: its new receiver numbers its packets from 1 again
		LiveFixture.stream(f.publish("s").getLiveReceiver(), 0, 1);
		f.client.doIdle();
		List<Message> sent = f.sent();
		// The ten lines of the restart sequence plus 48 more messages from the new receiver's
		// first second.
		assertEquals(count + 10 + 48, sent.size());
		assertEquals(Arrays.asList("20 0 NetStream.Play.Stop", "20 0 NetStream.Play.Reset", "20 0 NetStream.Play.Start", "9 0 1700", "9 0 1701",
				"8 0 ", "8 0 af00", "8 0 af00", "9 0 1701", "8 20 af01"), lines(sent, count, count + 10));
	}
}
