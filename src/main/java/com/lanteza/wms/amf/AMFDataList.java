/*
 * Ordered list of AMF0 values that can be parsed from bytes or built up by hand, then serialized
 * back. It is the entry point for reading a whole message body, and it hands each value to
 * AMFData.parse until the bytes run out.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of AMF0 values, as in the body of a command or data message.
 */
public class AMFDataList
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataList()
	{
	}

	public AMFDataList(ByteBuffer data)
	{
		// Parses a duplicate, so the caller's buffer position stays where it was. Values are read
		// until no bytes remain, and a trailing partial value throws.
		ByteBuffer buf = data.duplicate();
		while (buf.hasRemaining())
			items.add(AMFData.parse(buf));
	}

	public AMFDataList(byte[] data)
	{
		this(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int offset, int len)
	{
		// Only bytes from offset to offset+len are parsed, because wrap sets both the position and
		// the limit.
		this(ByteBuffer.wrap(data, offset, len));
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public void add(int index, AMFData value)
	{
		items.add(index, value);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public String getString(int index)
	{
		// A number item gives Java's double text, for example "1.0".
		return items.get(index).toString();
	}

	public int size()
	{
		return items.size();
	}

	public void remove(int index)
	{
		items.remove(index);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for (int i = 0; i < items.size(); i++)
				items.get(i).serialize(out);
		}
		catch (IOException e)
		{
			// A ByteArrayOutputStream does not throw in practice; the wrap only satisfies the
			// checked signature.
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}
}
