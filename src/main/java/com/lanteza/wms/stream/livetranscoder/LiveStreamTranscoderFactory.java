package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderDef, int sourceType)
	{
		return new LiveStreamTranscoder(stream, transcoderDef);
	}
}
