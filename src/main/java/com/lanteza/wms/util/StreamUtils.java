package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.io.OutputStream;

public class StreamUtils
{
	/**
	 * Writes the packet as one RTMP message on the chunk stream of amfObj; returns the bytes written.
	 */
	public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] buffer, int chunkSize, boolean referenceWrite)
	{
		try
		{
			return amfObj.write(out, stream.getSrc(), packet.getType(), timecode, packet.getData(), 0, packet.getSize(), chunkSize, referenceWrite ? null : buffer);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error("packetOutput", e);
			return 0;
		}
	}
}
