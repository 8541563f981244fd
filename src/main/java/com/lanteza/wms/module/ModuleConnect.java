/*
 * Keeps the installed licence data in one shared static array and returns hidden messages by their
 * index in a string table.
 */
package com.lanteza.wms.module;

import com.google.protobuf.CodedInputStream$1;

public class ModuleConnect
{
	/** The installed licence's data: none is installed. */
	public static byte[] lc = new byte[0];

	/** Hidden message n, from the table of hidden strings. */
	public static String getN(int n)
	{
		return CodedInputStream$1.split(n, "");
	}
}
