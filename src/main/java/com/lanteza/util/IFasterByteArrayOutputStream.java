/*
 * Lets an output stream report its client's protocol and a session that can wrap writes. The
 * static helpers read these from any OutputStream.
 */
package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implemented by an output stream to tell which protocol its client speaks.
 */
public interface IFasterByteArrayOutputStream
{
	int PROTOCOL_RTMP = 1;

	interface Session
	{
		void wrapWrite(OutputStream out, byte[] b, int off, int len) throws IOException;
	}

	int getProtocol();

	Session getSession();

	static int getProtocol(OutputStream out)
	{
		// A stream that does not implement the interface counts as RTMP.
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream) out).getProtocol() : PROTOCOL_RTMP;
	}

	static Session getWOWZSession(OutputStream out)
	{
		// Unlike getProtocol, this casts without a check, so out must implement the interface or a
		// ClassCastException follows.
		return ((IFasterByteArrayOutputStream) out).getSession();
	}
}
