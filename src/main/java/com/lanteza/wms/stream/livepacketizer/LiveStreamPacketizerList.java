package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;

/**
 * The packetizers defined on a vhost, by name.
 */
public class LiveStreamPacketizerList extends HashMap<String, LiveStreamPacketizerItem>
{
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return get(name);
	}
}
