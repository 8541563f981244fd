/*
 * Drives a published live stream "s" through a LiveFixture and checks what a playing client is
 * sent when it falls behind, turns audio or video off, switches to another stream, plays two
 * streams at once, or gets burst marks. Each test feeds packets with LiveFixture.stream or send,
 * calls the client's doIdle to let the player write, and reads back the sent messages as lines
 * from a start index. The helper next adds one stretch just after the receiver's last packet and
 * returns only the lines that stretch produced, so each step can be counted on its own.
 */
package com.lanteza.wms.stream.live;

import static com.lanteza.wms.stream.live.Sent.lines;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTMPReader.Message;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * What changes a live play on its way: a slow client, the client's receive settings, a switch
 * to another stream, and the marks a capable client gets.
 */
public class LivePlayControlTest
{
	private LiveFixture f = new LiveFixture();
	/**
	 * Built in the field initializer, so every test starts with stream "s" already published and
	 * its receiver ready for packets.
	 */
	private ILiveReceiver receiver = f.publish("s").getLiveReceiver();

	/**
	 * Starts 20 ms past the last packet's timecode so the new stretch follows without gap or
	 * overlap, e.g. a last packet at 1980 gives a start of 2000. The sent count taken first makes
	 * the returned lines hold only what this call's doIdle wrote.
	 */
	private List<String> next(int seconds)
	{
		int count = f.sent().size();
		long start = ((LiveReceiver) receiver).getLastPacketTC() + 20;
		LiveFixture.stream(receiver, start, seconds);
		f.client.doIdle();
		List<Message> sent = f.sent();
		return lines(sent, count, sent.size());
	}

	@Test
	public void slowClientDrops()
	{
		LiveFixture.stream(receiver, 0, 4);
		f.play("s", -1);
		f.client.doIdle();
		// the client has received none of a write that spans 3980 ms: audio and all video dropped
		ClientResponseTracker last = f.client.getWriteListener().getLastTracker();
		// Marking the last write as wholly unsent makes the full 3980 ms count as backlog at the
		// next doIdle.
		last.setSent(0);
		assertEquals(0, next(1).size());
		// half of it, 1990 ms behind: key frames only
		last.setSent(last.getSize() / 2);
		List<String> sent = next(1);
		assertEquals(Arrays.asList("9 5000 1701", "8 5020 af01", "8 5060 af01"), sent.subList(0, 3));
		assertEquals(26, sent.size());
		// none of that write, 980 ms behind: disposable frames dropped
		f.client.getWriteListener().getLastTracker().setSent(0);
		int count = f.sent().size();
		// Three video frames from avcFrame 1, 3 and 2; only the first and last come through, so
		// the middle one is the disposable frame dropped. The flush that follows hands them on now
		// instead of at the next interval.
		LiveFixture.send(receiver, 9, LiveFixture.avcFrame(1), 6000);
		LiveFixture.send(receiver, 9, LiveFixture.avcFrame(3), 6040);
		LiveFixture.send(receiver, 9, LiveFixture.avcFrame(2), 6080);
		((LiveReceiver) receiver).flush();
		f.client.doIdle();
		assertEquals(Arrays.asList("9 6000 1701", "9 6080 2701"), lines(f.sent(), count, f.sent().size()));
	}

	@Test
	public void receiveSettings()
	{
		LiveFixture.stream(receiver, 0, 1);
		MediaStream play = f.play("s", -1);
		f.client.doIdle();
		// With both off, the next stretch still carries an empty audio message and header-only
		// video, and its last message has a 5-byte body.
		play.setReceiveAudio(false);
		play.setReceiveVideo(false);
		List<String> sent = next(1);
		// video goes on as its headers alone
		assertEquals(Arrays.asList("8 1000 ", "9 1000 1701", "9 1040 2701"), sent.subList(0, 3));
		assertEquals(26, sent.size());
		assertEquals(5, f.sent().get(f.sent().size() - 1).body.length);
		play.setReceiveAudio(true);
		play.setReceiveVideo(true);
		// Turning both back on together with a negative frame rate makes the next stretch open
		// with a Seek.Notify status and grow from 26 messages to 28.
		play.setReceiveVideoFPS(-3);
		sent = next(1);
		assertEquals(Arrays.asList("20 2000 NetStream.Seek.Notify", "8 2000 ", "9 2000 1701", "8 2020 af01", "8 2060 af01"), sent.subList(0, 5));
		assertEquals(28, sent.size());
	}

	@Test
	public void switchToStreamAhead()
	{
		// the second stream's timecodes run 8 s ahead of the first's
		ILiveReceiver ahead = f.publish("t").getLiveReceiver();
		LiveFixture.send(ahead, 18, LiveFixture.metadata("height", 240), 8000);
		Sent.publishAt(ahead, 8000, 2);
		LiveFixture.stream(receiver, 0, 2);
		MediaStream play = f.play("s", -1);
		f.client.doIdle();
		// The switch from "s" to "t" is only queued here; the lines checked below show it taking
		// effect at "s"'s 3000 ms mark.
		play.getPlayer().switchName("t", "s", "live", null, -2, -1, 0);
		int count = f.sent().size();
		// Two more seconds on both streams, each followed by doIdle, so "t" has a key frame at
		// 11000 for the switch to land on.
		for (int second = 2; second < 4; second++)
		{
			LiveFixture.stream(receiver, second * 1000, 1);
			LiveFixture.stream(ahead, 8000 + second * 1000, 1);
			f.client.doIdle();
		}
		// The window from count + 49 to count + 58 holds the last message sent from "s" and the
		// first eight from "t", which keeps its own timecodes from 11000.
		List<Message> sent = f.sent();
		// the switch at the first's 3000, where the second has its key frame at 11000
		assertEquals(Arrays.asList("8 2980 af01", "20 11000 NetStream.Play.Switch", "18 11000 {height=240.0}", "9 11000 1700", "9 11000 1701",
				"8 11020 ", "8 11020 af00", "8 11020 af01", "9 11040 2701"), lines(sent, count + 49, count + 58));
		assertEquals("t", play.getName());
	}

	@Test
	public void twoStreamsOfOneClient()
	{
		ILiveReceiver other = f.publish("t").getLiveReceiver();
		LiveFixture.stream(receiver, 0, 1);
		LiveFixture.stream(other, 0, 1);
		f.play("s", -1);
		f.play("t", -1);
		f.client.doIdle();
		int count = f.sent().size();
		LiveFixture.stream(receiver, 1000, 1);
		LiveFixture.stream(other, 1000, 1);
		f.client.doIdle();
		// each stream's chunk headers follow on from its own last ones
		List<Message> sent = f.sent();
		// 100 new messages, 50 per stream's second, with all of stream 1's written before any of
		// stream 2's.
		assertEquals(100, sent.size() - count);
		for (int i = 0; i < 100; i++)
			assertEquals(i < 50 ? 1 : 2, sent.get(count + i).streamId);
		// Stream 2's part opens with its key frame and audio just as a single continued stream
		// would.
		assertEquals(Arrays.asList("9 1000 1701", "8 1020 af01"), lines(sent, count + 50, count + 52));
	}

	@Test
	public void burstAndEnhancedSeekMarks()
	{
		// Setting a flash version on the client is what makes it receive the type 4 marks checked
		// below.
		f.client.setFlashVer("WIN 11,2,202,235");
		LiveFixture.stream(receiver, 0, 1);
		f.play("s", -1);
		f.client.doIdle();
		List<Message> sent = f.sent();
		// Skipping message 0, the start is bracketed by a type 4 message with 0020 before the
		// media and 0021 after it.
		assertEquals(Arrays.asList("20 0 NetStream.Play.Start", "4 0 0020", "9 0 1700", "9 0 5700", "9 0 1701", "9 0 5701", "8 0 "), lines(sent, 1, 8));
		// Index 2 is the first type 4 mark, which goes out on chunk stream 2.
		assertEquals(2, sent.get(2).chunkStreamId);
		assertEquals("4 0 0021", Sent.line(sent.get(sent.size() - 1)));
		List<String> next = next(1);
		// The next stretch is bracketed again, so every write the player makes gets its own 0020
		// and 0021 pair.
		assertEquals(Arrays.asList("4 0 0020", "9 1000 1701"), next.subList(0, 2));
		assertEquals("4 0 0021", next.get(next.size() - 1));
	}
}
