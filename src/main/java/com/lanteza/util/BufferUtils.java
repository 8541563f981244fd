/*
 * Converts between integers and big-endian byte runs of a given length, and renders a byte array
 * as two-digit hex.
 */
package com.lanteza.util;

public class BufferUtils
{
	public static void intToByteArray(int value, byte[] buffer, int offset, int len)
	{
		// Fills from the last byte backwards, so bits above 8*len are dropped. For example,
		// 0x01020304 with len 3 gives 02 03 04.
		for (int i = len - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte) (value & 0xff);
			value >>= 8;
		}
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int len)
	{
		return (int) byteArrayToLong(buffer, offset, len);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buffer[offset + i] & 0xff);
		return value;
	}

	public static String encodeHexString(byte[] buffer)
	{
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < buffer.length; i++)
			hex.append(StringUtils.intToHexStr(buffer[i] & 0xff, 2));
		return hex.toString();
	}
}
