package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;

/**
 * A virtual host: its thread pools and the stream types, packetizers, DVR recorders and
 * transcoders defined on it by name.
 */
public class VHost implements IVHost
{
	private String name = null;
	private ThreadPool threadPool = new ThreadPool(2);
	private ThreadPool handlerThreadPool = new ThreadPool(2);
	private StreamList streamTypes = new StreamList();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();

	public VHost(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public ThreadPool getThreadPool()
	{
		return threadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
}
