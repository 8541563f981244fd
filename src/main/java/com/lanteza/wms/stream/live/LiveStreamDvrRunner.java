package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.Map;

/**
 * Hands a published stream's packets to its DVR recorders.
 */
public class LiveStreamDvrRunner extends LiveStreamRunner
{
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		handlers.putAll(dvrRecorders);
	}
}
