package com.lanteza.wms.stream.live;

import static com.lanteza.wms.media.Bits.cat;
import static com.lanteza.wms.media.Bits.hex;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.Bits;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTMPReader;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * One vhost and application instance, publishing and playing streams as the server joins them,
 * and builders of the messages a publisher sends.
 */
public class LiveFixture
{
	public VHost vhost = new VHost("vh");
	public ApplicationInstance app = new ApplicationInstance(vhost, "live", "inst");
	public ByteArrayOutputStream out = new ByteArrayOutputStream();
	public Client client = new Client(app, out);

	// SPS of a 320x240 baseline stream (profile 66, level 30) and its PPS
	public static final byte[] SPS = Bits.nal("67", new Bits().u(66, 8).u(0xc0, 8).u(30, 8).ue(0).ue(0).ue(2).ue(1).u(0, 1).ue(19).ue(14).u(1, 1).u(1, 1).u(0, 1).u(0, 1).u(1, 1).bytes());
	public static final byte[] PPS = hex("68ce3880");
	public static final byte[] AVC_CONFIG = cat(hex("1700000000 0142c01e ffe1"), hex(String.format("%04x", SPS.length)), SPS, hex("010004"), PPS);
	public static final byte[] AAC_CONFIG = hex("af00 1210");

	/** A publishing stream; its receiver begins behind the licence check. */
	public MediaStream publish(String name)
	{
		MediaStream stream = new Client(app, new ByteArrayOutputStream()).createStream();
		stream.publish(name);
		licensed(stream.getLiveReceiver());
		return stream;
	}

	/**
	 * No licence key is installed, so a new receiver's first packet is refused. Tests begin behind
	 * that check: this takes the receiver's first packet as already licensed.
	 */
	public static void licensed(ILiveReceiver receiver)
	{
		try
		{
			Field firstFrame = LiveReceiver.class.getDeclaredField("firstFrame");
			firstFrame.setAccessible(true);
			firstFrame.set(receiver, false);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** A stream of the fixture's client playing name. */
	public MediaStream play(String name, double len)
	{
		MediaStream stream = client.createStream();
		stream.play(name, -2, len);
		return stream;
	}

	/** What the client has been sent, as RTMP messages. */
	public List<RTMPReader.Message> sent()
	{
		return RTMPReader.read(out.toByteArray(), client.getSendChunkSize());
	}

	/** Hands a message to the receiver as a publisher does: in two chunks. */
	public static void send(ILiveReceiver receiver, int type, byte[] body, long timecode)
	{
		int half = body.length / 2;
		if (type == 8)
		{
			receiver.startAudioPacket();
			receiver.addAudioData(body, 0, half, body.length, timecode);
			receiver.addAudioData(body, half, body.length - half, body.length, timecode);
		}
		else if (type == 9)
		{
			receiver.startVideoPacket();
			receiver.addVideoData(body, 0, half, body.length, timecode);
			receiver.addVideoData(body, half, body.length - half, body.length, timecode);
		}
		else
		{
			receiver.startDataPacket();
			receiver.addDataData(body, 0, half, body.length, timecode);
			receiver.addDataData(body, half, body.length - half, body.length, timecode);
		}
	}

	public static byte[] aacFrame()
	{
		return hex("af01 21100503a0");
	}

	/** An AVC frame of frame type 1 (key), 2 (inter) or 3 (disposable), one slice. */
	public static byte[] avcFrame(int frameType)
	{
		String nal = frameType == 1 ? "65888400" : frameType == 2 ? "419a2040" : "019e4040";
		return hex(String.format("%02x", frameType << 4 | 7) + "01000000 00000004" + nal);
	}

	/** An AMF0 data message. */
	public static byte[] data(AMFData... items)
	{
		AMFDataList list = new AMFDataList();
		for (AMFData item : items)
			list.add(item);
		return list.serialize();
	}

	/** Metadata as the receiver takes it: wrapped under the hidden name. */
	public static byte[] metadata(String key, double value)
	{
		AMFDataObj values = new AMFDataObj();
		values.put(key, new AMFDataItem(value));
		return data(new AMFDataItem(""), new AMFDataItem(""), values);
	}

	/** Publishes configs and seconds of 25 fps video (a key frame each second) and AAC audio, flushed. */
	public static void stream(ILiveReceiver receiver, long start, int seconds)
	{
		if (start == 0)
		{
			send(receiver, 9, AVC_CONFIG, 0);
			send(receiver, 8, AAC_CONFIG, 0);
		}
		for (long tc = start; tc < start + seconds * 1000; tc += 40)
		{
			send(receiver, 9, avcFrame(tc % 1000 == 0 ? 1 : 2), tc);
			send(receiver, 8, aacFrame(), tc + 20);
		}
		((LiveReceiver) receiver).flush();
	}
}
