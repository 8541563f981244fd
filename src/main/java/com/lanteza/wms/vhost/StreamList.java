package com.lanteza.wms.vhost;

import java.util.HashMap;

/**
 * The stream types defined on a vhost, by name.
 */
public class StreamList extends HashMap<String, StreamItem>
{
	public StreamItem getStreamDef(String name)
	{
		return get(name);
	}
}
