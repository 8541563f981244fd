package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;

public interface IVHost
{
	public String getName();

	public ThreadPool getThreadPool();

	public ThreadPool getHandlerThreadPool();

	public StreamList getStreamTypes();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public DvrRecorderList getDvrRecorderList();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();
}
