package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

/**
 * Hands a published stream's packets, metadata, close and shutdown to its transcoders.
 */
public class LiveStreamTranscoderRunner extends LiveStreamRunner
{
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		handlers.putAll(transcoders);
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isWrapped)
	{
		queue(METADATA, packet, timecode, isWrapped);
	}

	public void close()
	{
		queue(CLOSE, null, 0, false);
	}

	public void shutdown()
	{
		queue(SHUTDOWN, null, 0, false);
	}

	protected void process(ILiveStreamPacketHandler handler, Action action)
	{
		ILiveStreamTranscoder transcoder = (ILiveStreamTranscoder) handler;
		if (action.type == METADATA)
			transcoder.handleOnMetadata(action.packet, action.timecode, action.flag);
		else if (action.type == CLOSE)
			transcoder.close();
		else if (action.type == SHUTDOWN)
			transcoder.shutdown(stream);
		else
			super.process(handler, action);
	}
}
