/*
 * Named AMF0 properties kept in insertion order. parseProperties reads key-value pairs until the
 * empty-key end marker, and serialize writes them back followed by that marker.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF0 object: named values in insertion order.
 */
public class AMFDataObj extends AMFData
{
	private Map<String, AMFData> values = new LinkedHashMap<String, AMFData>();

	public int getType()
	{
		return 3;
	}

	public void put(String key, AMFData value)
	{
		values.put(key, value);
	}

	public AMFData get(String key)
	{
		return values.get(key);
	}

	public List getKeys()
	{
		return new ArrayList<String>(values.keySet());
	}

	AMFDataObj parseProperties(ByteBuffer buf)
	{
		while (true)
		{
			String key = readString(buf, buf.getShort() & 0xffff);
			// The end is an empty key followed by byte 9, peeked without moving the position. An
			// empty key before any other marker is read as an ordinary property.
			if (key.isEmpty() && buf.get(buf.position()) == 9)
			{
				buf.get();
				return this;
			}
			// A repeated key keeps its first position but takes the last value.
			values.put(key, parse(buf));
		}
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.write(getType());
		// Only the ECMA-array subclass writes a count, taken from the current number of entries.
		if (getType() == 8)
			out.writeInt(values.size());
		for (Map.Entry<String, AMFData> entry : values.entrySet())
		{
			writeString(out, entry.getKey());
			entry.getValue().serialize(out);
		}
		out.writeShort(0);
		out.write(9);
	}
}
