package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

/**
 * Hands a published stream's packets to its packetizers.
 */
public class LiveStreamPacketizerRunner extends LiveStreamRunner
{
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	/** The packetizers by name; each is got (made if need be) from the stream's map. */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		for (String name : packetizers.keySet())
		{
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
			if (packetizer != null)
				handlers.put(name, packetizer);
		}
	}
}
