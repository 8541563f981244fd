/*
 * Holds one scalar AMF0 value together with the marker its constructor fixed. serialize writes the
 * marker, then the value in that marker's format.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An AMF0 number, boolean, string or null.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * Defaults to marker 5, so the no-argument constructor makes an AMF0 null whose value is null.
	 */
	private int type = 5;
	private Object value = null;

	public AMFDataItem()
	{
	}

	public AMFDataItem(String value)
	{
		this.type = 2;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		this.type = 0;
		this.value = value;
	}

	public AMFDataItem(boolean value)
	{
		this.type = 1;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	public String toString()
	{
		return String.valueOf(value);
	}

	void serialize(DataOutputStream out) throws IOException
	{
		// A null item writes its marker alone. A parsed long string (12) is stored under marker 2,
		// so it is written back in the short form.
		out.write(type);
		if (type == 0)
			out.writeDouble((Double) value);
		else if (type == 1)
			out.writeBoolean((Boolean) value);
		else if (type == 2)
			writeString(out, (String) value);
	}
}
