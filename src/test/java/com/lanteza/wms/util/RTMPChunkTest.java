/*
 * Checks that StreamUtils.packetOutput and ResponseFunction.write emit RTMP chunks that RTMPReader
 * parses back to the same type, timecode, stream id and body. Between them the tests cover all
 * four header forms, splitting at a chunk size of 128, the extended timestamp, and chunk stream
 * ids of one, two and three bytes.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTMPChunkTest
{
	/**
	 * Every method called on this stream answers 5, which the tests expect back as the message
	 * stream id.
	 */
	private static final IMediaStream STREAM = (IMediaStream) Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[] { IMediaStream.class }, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			return 5;
		}
	});

	private static AMFPacket packet(int size, int seed)
	{
		// Bodies count up from seed, so same-sized packets still differ and a misplaced chunk
		// shows.
		AMFPacket packet = new AMFPacket(9, 0, size);
		for (int i = 0; i < size; i++)
			packet.getData()[i] = (byte) (i + seed);
		return packet;
	}

	@Test
	public void headerTypesAndChunks()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMFObj amfObj = new AMFObj(4);
		// After the first packet, 1040 changes the length (fmt 1), 1060 keeps length and type with
		// a new delta of 20 (fmt 2), 1080 repeats that delta (fmt 3), and 1070 goes backwards and
		// gets a full header (fmt 0).
		int[] sizes = { 300, 50, 50, 50, 50 };
		long[] timecodes = { 1000, 1040, 1060, 1080, 1070 };
		int[] written = new int[5];
		AMFPacket[] packets = new AMFPacket[5];
		for (int i = 0; i < 5; i++)
		{
			packets[i] = packet(sizes[i], i);
			written[i] = StreamUtils.packetOutput(out, STREAM, packets[i], timecodes[i], amfObj, new byte[128], 128, i > 0);
		}
		// 300 bytes at chunk size 128 go out as 128, 128 and 44, so two one-byte continuation
		// headers add 2 to the 12-byte full header.
		assertArrayEquals(new int[] { 12 + 300 + 2, 8 + 50, 4 + 50, 1 + 50, 12 + 50 }, written);
		byte[] bytes = out.toByteArray();
		assertEquals((byte) 0xC4, bytes[12 + 128]);
		assertEquals((byte) 0xC4, bytes[12 + 128 + 1 + 128]);
		// Each message's first byte is fmt << 6 | 4; continuations inside the first message are
		// 0xC4 as well.
		int[] firstBytes = { 0x04, 0x44, 0x84, 0xC4, 0x04 };
		int offset = 0;
		List<RTMPReader.Message> messages = RTMPReader.read(bytes, 128);
		assertEquals(5, messages.size());
		for (int i = 0; i < 5; i++)
		{
			assertEquals(firstBytes[i], bytes[offset] & 0xff);
			offset += written[i];
			RTMPReader.Message m = messages.get(i);
			assertEquals(timecodes[i], m.timecode);
			assertEquals(9, m.type);
			assertEquals(5, m.streamId);
			assertArrayEquals(packets[i].getData(), m.body);
		}
	}

	@Test
	public void extendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 0x1000000 does not fit the 3-byte field, so it holds 0xFFFFFF and a 4-byte stamp
		// follows: 2 basic + 11 message + 4 = 17 bytes, then 128 body, a 6-byte continuation
		// carrying the stamp again, and the last 72 bytes.
		assertEquals(17 + 128 + 6 + 72, StreamUtils.packetOutput(out, STREAM, packet(200, 0), 0x1000000, new AMFObj(70), null, 128, true));
		byte[] bytes = out.toByteArray();
		byte[] header = { 0, 6, -1, -1, -1, 0, 0, (byte) 200, 9, 5, 0, 0, 0, 1, 0, 0, 0 };
		byte[] continuation = { (byte) 0xC0, 6, 1, 0, 0, 0 };
		assertArrayEquals(header, Arrays.copyOfRange(bytes, 0, 17));
		assertArrayEquals(continuation, Arrays.copyOfRange(bytes, 17 + 128, 17 + 128 + 6));
		RTMPReader.Message m = RTMPReader.read(bytes, 128).get(0);
		assertEquals(0x1000000, m.timecode);
		assertArrayEquals(packet(200, 0).getData(), m.body);
	}

	@Test
	public void responseFunction()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMFDataObj info = new AMFDataObj();
		info.put("k", new AMFDataItem("v"));
		ResponseFunction response = new ResponseFunction(null, new AMFObj(400));
		response.createSeekMessage("m");
		response.setSrc(1);
		response.setTimecode(30);
		response.addBody(info);
		int first = response.write(out, false, 128);
		response.setType(18);
		response.write(out, true, 128);
		byte[] bytes = out.toByteArray();
		// Chunk stream id 400 takes the three-byte form: 64 + 0x50 + 1 * 256.
		assertArrayEquals(new byte[] { 1, 0x50, 1 }, Arrays.copyOf(bytes, 3));
		// The second write also opens with fmt 0 and the three-byte id.
		assertEquals(1, bytes[first]);
		List<RTMPReader.Message> messages = RTMPReader.read(bytes, 128);
		AMFDataList command = messages.get(0).amf();
		assertEquals(20, messages.get(0).type);
		assertEquals(1, messages.get(0).streamId);
		assertEquals(30, messages.get(1).timecode);
		assertEquals(4, command.size());
		assertEquals("m", command.getString(0));
		// The command holds name, transaction id 0, a type 5 value and the info object; the data
		// message holds two values, the second of type 3, matching the AMF0 null and object
		// markers.
		assertEquals(0.0, ((AMFDataItem) command.get(1)).getValue());
		assertEquals(5, command.get(2).getType());
		assertEquals("v", ((AMFDataObj) command.get(3)).get("k").toString());
		AMFDataList data = messages.get(1).amf();
		assertEquals(18, messages.get(1).type);
		assertEquals(2, data.size());
		assertEquals(3, data.get(1).getType());
	}
}
