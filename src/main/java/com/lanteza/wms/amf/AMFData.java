/*
 * Base of the AMF0 value model. parse reads one marker-prefixed value from a ByteBuffer, advancing
 * its position, and builds the matching subclass; serialize writes one value back. AMFDataObj's
 * property loop calls parse for each nested value, so objects and arrays are read recursively.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * One AMF0 value; getType() is its AMF0 marker.
 */
public abstract class AMFData
{
	public abstract int getType();

	abstract void serialize(DataOutputStream out) throws IOException;

	static AMFData parse(ByteBuffer buf)
	{
		// AMF0 markers handled here: 0 number, 1 boolean, 2 short string, 12 long string, 3 object
		// and 8 ECMA array. Markers 5 and 6 both become the null item, and any other marker
		// throws.
		int type = buf.get() & 0xff;
		switch (type)
		{
		case 0:
			return new AMFDataItem(buf.getDouble());
		case 1:
			return new AMFDataItem(buf.get() != 0);
		case 2:
			return new AMFDataItem(readString(buf, buf.getShort() & 0xffff));
		case 12:
			return new AMFDataItem(readString(buf, buf.getInt()));
		case 3:
			return new AMFDataObj().parseProperties(buf);
		case 8:
			// The ECMA array's 4-byte count is skipped, and its entries are read up to the end
			// marker just like an object's.
			buf.getInt();
			return new AMFDataMixedArray().parseProperties(buf);
		case 5:
		case 6:
			return new AMFDataItem();
		default:
			throw new IllegalArgumentException("AMF0 type " + type);
		}
	}

	static String readString(ByteBuffer buf, int len)
	{
		byte[] bytes = new byte[len];
		buf.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// Always writes the short form: a 16-bit byte length followed by the UTF-8 bytes.
		out.writeShort(bytes.length);
		out.write(bytes);
	}
}
