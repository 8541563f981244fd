/*
 * Remembers the header of the last message sent on one RTMP chunk stream, so each new message can
 * use the shortest header format that still describes it. write picks format 0 to 3 against that
 * state and splits the body into chunks of at most chunkSize bytes, then stores the new message as
 * the state. writeHeader encodes the basic header, the fields the format needs and any extended
 * timestamp into a reused array.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The sending state of one RTMP chunk stream: the header of its last message.
 */
public class AMFObj
{
	private int chunkStreamId = 0;
	private boolean isNew = true;
	private int lastStreamId = 0;
	private int lastType = 0;
	private int lastLength = 0;
	private long lastTimecode = 0;
	private long lastDelta = 0;
	/**
	 * 18 bytes covers the longest header: 3 basic, 11 message and 4 extended timestamp.
	 */
	private byte[] header = new byte[18];

	public AMFObj(int chunkStreamId)
	{
		this.chunkStreamId = chunkStreamId;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public int write(OutputStream out, int streamId, int type, long timecode, byte[] data, int offset, int len, int chunkSize, byte[] buffer) throws IOException
	{
		long delta = timecode - lastTimecode;
		int fmt = 3;
		// Format 0 (full header with absolute time) is used for the first message, a new stream id
		// or time going backwards. Format 1 is used when the length or type changed, format 2 when
		// only the delta changed, and format 3 repeats everything.
		if (isNew || streamId != lastStreamId || delta < 0)
			fmt = 0;
		else if (len != lastLength || type != lastType)
			fmt = 1;
		else if (delta != lastDelta)
			fmt = 2;
		// For example, if the last timecode was 1000 with delta 40, a message at 1040 with the
		// same length and type is format 3. One at 1050 is format 2 with stamp 50.
		long stamp = fmt == 0 ? timecode : delta;

		int count = 0;
		int pos = 0;
		do
		{
			// Continuation chunks always use format 3, and the do loop still sends one header for
			// an empty body.
			int headerLen = writeHeader(pos == 0 ? fmt : 3, stamp, len, type, streamId);
			out.write(header, 0, headerLen);
			int size = Math.min(chunkSize, len - pos);
			// When a scratch buffer is given, each chunk is copied into it first, so it must hold
			// at least min(chunkSize, len) bytes.
			if (buffer != null)
			{
				System.arraycopy(data, offset + pos, buffer, 0, size);
				out.write(buffer, 0, size);
			}
			else
				out.write(data, offset + pos, size);
			pos += size;
			count += headerLen + size;
		}
		while (pos < len);

		isNew = false;
		lastStreamId = streamId;
		lastType = type;
		lastLength = len;
		lastTimecode = timecode;
		// After a format 0 the stored delta is the absolute timecode, and the next message's delta
		// is compared with that value.
		lastDelta = stamp;
		return count;
	}

	private int writeHeader(int fmt, long stamp, int len, int type, int streamId)
	{
		int n = 0;
		// Chunk stream ids under 64 fit in the first byte, ids from 64 to 319 take one extra byte
		// holding id-64, and larger ids take two bytes, low byte first. For example, 400 gives 01,
		// 0x50, 0x01.
		if (chunkStreamId < 64)
			header[n++] = (byte) ((fmt << 6) | chunkStreamId);
		else
		{
			header[n++] = (byte) ((fmt << 6) | (chunkStreamId < 320 ? 0 : 1));
			header[n++] = (byte) (chunkStreamId - 64);
			if (chunkStreamId >= 320)
				header[n++] = (byte) ((chunkStreamId - 64) >> 8);
		}
		// A stamp of 0xFFFFFF or more is written as 0xFFFFFF with the real value appended as 4
		// bytes. Format 3 continuation chunks repeat those 4 bytes too.
		boolean extended = stamp >= 0xFFFFFF;
		if (fmt < 3)
		{
			BufferUtils.intToByteArray(extended ? 0xFFFFFF : (int) stamp, header, n, 3);
			n += 3;
		}
		if (fmt < 2)
		{
			BufferUtils.intToByteArray(len, header, n, 3);
			header[n + 3] = (byte) type;
			n += 4;
		}
		if (fmt == 0)
		{
			// The message stream id is the only little-endian field.
			for (int i = 0; i < 4; i++)
				header[n++] = (byte) (streamId >> (8 * i));
		}
		if (extended)
		{
			BufferUtils.intToByteArray((int) stamp, header, n, 4);
			n += 4;
		}
		return n;
	}
}
