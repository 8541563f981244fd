package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.BitReader;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SEI messages (ITU-T H.264 7.3.2.3) of one FLV AVC video packet.
 */
public class H264SEIMessages
{
	public static class Message
	{
		private int payloadType = 0;
		private byte[] payload = null;

		public Message(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}

		public int getPayloadType()
		{
			return payloadType;
		}

		public byte[] getPayload()
		{
			return payload;
		}
	}

	private List<Message> messages = new ArrayList<Message>();
	private boolean modified = false;

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		H264SEIMessages sei = null;
		for (int p = 5; p + nalLen < data.length; p += nalLen + BufferUtils.byteArrayToInt(data, p, nalLen))
		{
			if ((data[p + nalLen] & 0x1f) != 6)
				continue;
			if (sei == null)
				sei = new H264SEIMessages();
			byte[] rbsp = BitReader.unescape(data, p + nalLen + 1, BufferUtils.byteArrayToInt(data, p, nalLen) - 1);
			int q = 0;
			// the last byte holds rbsp_trailing_bits
			while (q < rbsp.length - 1)
			{
				int type = 0;
				while (rbsp[q] == (byte) 0xff)
					type += rbsp[q++] & 0xff;
				type += rbsp[q++] & 0xff;
				int size = 0;
				while (rbsp[q] == (byte) 0xff)
					size += rbsp[q++] & 0xff;
				size += rbsp[q++] & 0xff;
				sei.messages.add(new Message(type, Arrays.copyOfRange(rbsp, q, q + size)));
				q += size;
			}
		}
		return sei;
	}

	public List<Message> getMessages()
	{
		return messages;
	}

	public void addMessage(int payloadType, byte[] payload)
	{
		messages.add(new Message(payloadType, payload));
		modified = true;
	}

	public void removeMessage(int index)
	{
		messages.remove(index);
		modified = true;
	}

	public boolean isModified()
	{
		return modified;
	}

	// replaces the packet's SEI NAL units by one holding the current messages, where the first one was (none when no message is left)
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (Message message : messages)
		{
			writeValue(rbsp, message.payloadType);
			writeValue(rbsp, message.payload.length);
			rbsp.write(message.payload, 0, message.payload.length);
		}
		rbsp.write(0x80);
		ByteArrayOutputStream nal = new ByteArrayOutputStream();
		int zeros = 0;
		for (byte b : rbsp.toByteArray())
		{
			if (zeros >= 2 && (b & 0xff) <= 3)
			{
				nal.write(3);
				zeros = 0;
			}
			nal.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}

		byte[] data = packet.getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + nal.size());
		out.write(data, 0, 5);
		boolean done = false;
		for (int p = 5; p + nalLen < data.length; )
		{
			int size = BufferUtils.byteArrayToInt(data, p, nalLen);
			if ((data[p + nalLen] & 0x1f) != 6)
				out.write(data, p, nalLen + size);
			else if (!done && !messages.isEmpty())
			{
				byte[] prefix = new byte[nalLen + 1];
				BufferUtils.intToByteArray(nal.size() + 1, prefix, 0, nalLen);
				prefix[nalLen] = data[p + nalLen];
				out.write(prefix, 0, prefix.length);
				out.write(nal.toByteArray(), 0, nal.size());
			}
			done |= (data[p + nalLen] & 0x1f) == 6;
			p += nalLen + size;
		}
		packet.setDataBuffer(out.toByteArray());
	}

	private static void writeValue(ByteArrayOutputStream out, int value)
	{
		for (; value >= 255; value -= 255)
			out.write(0xff);
		out.write(value);
	}
}
