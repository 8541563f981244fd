/*
 * Parses a byte array of RTMP chunks into whole messages for tests to inspect. read keeps one
 * Message per chunk stream id as header state, so fmt 1 to 3 chunks inherit length, type, stream
 * id and delta from earlier chunks on that id. Bodies gather in partial until length bytes have
 * arrived; then a fresh Message with a copy of the state is added to the result.
 */
package com.lanteza.wms.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a server's RTMP output back into messages, per chunk stream.
 */
public class RTMPReader
{
	public static class Message
	{
		public int chunkStreamId;
		public int type;
		public long timecode;
		public int streamId;
		public byte[] body;
		/**
		 * These fields are parse state, used only on the per-chunk-stream entries read keeps.
		 */
		long delta;
		int length;
		boolean extended;
		ByteArrayOutputStream partial;

		public AMFDataList amf()
		{
			return new AMFDataList(body);
		}
	}

	public static List<Message> read(byte[] bytes, int chunkSize)
	{
		List<Message> messages = new ArrayList<Message>();
		Map<Integer, Message> states = new HashMap<Integer, Message>();
		int pos = 0;
		while (pos < bytes.length)
		{
			int fmt = (bytes[pos] & 0xff) >> 6;
			int csid = bytes[pos++] & 0x3f;
			if (csid < 2)
			{
				// Id 0 adds one byte (64 to 319), id 1 adds two, low byte first; e.g. 1, 0x50,
				// 0x01 gives 64 + 80 + 256 = 400.
				csid = 64 + (bytes[pos++] & 0xff) + (csid == 1 ? (bytes[pos++] & 0xff) << 8 : 0);
			}
			Message s = states.get(csid);
			if (s == null)
			{
				s = new Message();
				s.chunkStreamId = csid;
				states.put(csid, s);
			}
			boolean first = s.partial == null;
			if (fmt < 3)
			{
				long stamp = BufferUtils.byteArrayToLong(bytes, pos, 3);
				pos += 3;
				if (fmt < 2)
				{
					s.length = BufferUtils.byteArrayToInt(bytes, pos, 3);
					s.type = bytes[pos + 3] & 0xff;
					pos += 4;
				}
				if (fmt == 0)
				{
					s.streamId = 0;
					// The message stream id is little-endian, unlike the other header fields.
					for (int i = 0; i < 4; i++)
						s.streamId |= (bytes[pos++] & 0xff) << (8 * i);
				}
				// The flag is kept because later fmt 3 chunks on this id repeat the 4 extended
				// bytes.
				s.extended = stamp == 0xFFFFFF;
				if (s.extended)
				{
					stamp = BufferUtils.byteArrayToLong(bytes, pos, 4);
					pos += 4;
				}
				s.delta = stamp;
				s.timecode = fmt == 0 ? stamp : s.timecode + stamp;
			}
			else
			{
				if (s.extended)
					pos += 4;
				// A fmt 3 chunk that starts a message reuses the last delta, e.g. 1060 + 20 =
				// 1080; one that continues a body leaves the timecode alone.
				if (first)
					s.timecode += s.delta;
			}
			if (first)
				s.partial = new ByteArrayOutputStream();
			// The same chunkSize applies to every chunk: 300 bytes at 128 arrive as 128, 128 and
			// 44.
			int size = Math.min(chunkSize, s.length - s.partial.size());
			s.partial.write(bytes, pos, size);
			pos += size;
			if (s.partial.size() == s.length)
			{
				Message m = new Message();
				m.chunkStreamId = csid;
				m.type = s.type;
				m.timecode = s.timecode;
				m.streamId = s.streamId;
				m.body = s.partial.toByteArray();
				messages.add(m);
				// A null partial marks that no message is in progress on this id.
				s.partial = null;
			}
		}
		return messages;
	}
}
