/*
 * Passes a message through unchanged: fN returns its argument exactly as given.
 */
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	/** Reads a hidden message as it is: the text stays hidden. */
	public static String fN(String message)
	{
		return message;
	}
}
