/*
 * Left-pads numbers to a minimum width: hex with zeros, decimal with spaces.
 */
package com.lanteza.util;

public class StringUtils
{
	public static String intToHexStr(int value, int width)
	{
		return pad(Integer.toHexString(value), width, '0');
	}

	public static String intToStr(int value, int width)
	{
		return pad(Integer.toString(value), width, ' ');
	}

	private static String pad(String str, int width, char padChar)
	{
		StringBuilder padded = new StringBuilder();
		// Never truncates: text already at or over the width comes back as it is, so
		// intToHexStr(0x1ab, 2) gives "1ab".
		for (int i = str.length(); i < width; i++)
			padded.append(padChar);
		return padded.append(str).toString();
	}
}
