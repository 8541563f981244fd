package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;

/**
 * The transcoders defined on a vhost, by name.
 */
public class LiveStreamTranscoderList extends HashMap<String, LiveStreamTranscoderItem>
{
	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return get(name);
	}
}
