/*
 * Holds one message body as it is assembled from chunks: the array is sized up front and addData
 * fills it until nothing is missing. It also carries the relative and absolute timecodes, a
 * sequence number and per-packet extra data. clone shares the body and the extra-data map unless
 * copyData asks for a copy of the body.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One RTMP message (audio 8, video 9, data 18/15): its body, filled in chunks, and its timecodes.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private byte[] data = null;
	private int filled = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.data = new byte[size];
	}

	public int addData(byte[] buffer, int offset, int len)
	{
		// Bytes beyond the body size are ignored. The return value is what is still missing, which
		// is 0 once the body is complete.
		int count = Math.min(len, getMissing());
		System.arraycopy(buffer, offset, data, filled, count);
		filled += count;
		return getMissing();
	}

	public int getMissing()
	{
		return data.length - filled;
	}

	public int getSize()
	{
		return data.length;
	}

	public int getType()
	{
		return type;
	}

	public int getFirstByte()
	{
		// An empty body gives 0 instead of throwing.
		return data.length > 0 ? data[0] & 0xff : 0;
	}

	public int getSecondByte()
	{
		return data.length > 1 ? data[1] & 0xff : 0;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		return ByteBuffer.wrap(data);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		// Replacing the body marks it complete, so getMissing becomes 0.
		this.filled = data.length;
	}

	public void truncatePacket(int size)
	{
		// Arrays.copyOf pads with zeros when size is larger, so 3 bytes grown to 5 gain two zero
		// bytes.
		setDataBuffer(Arrays.copyOf(data, size));
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (this.extraData == null)
			this.extraData = new HashMap<String, IAMFPacketExtraData>();
		// Entries are added to the map, not replacing it. A clone shares the same map, so later
		// puts on either packet show in both.
		this.extraData.putAll(extraData);
	}

	public AMFPacket clone()
	{
		return clone(false);
	}

	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket(type, src, 0);
		// Without copyData the clone's body is the same array. A clone is always complete, even
		// when taken from a partly filled packet.
		packet.setDataBuffer(copyData ? data.clone() : data);
		packet.setTimecodes(timecode, absTimecode);
		packet.seq = seq;
		packet.extraData = extraData;
		return packet;
	}
}
