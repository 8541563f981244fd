package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.vhost.StreamItem;

/**
 * The definition of a packetizer: its settings and whether it repeats another server's packets.
 */
public class LiveStreamPacketizerItem extends StreamItem
{
	private boolean repeater = false;

	public LiveStreamPacketizerItem(boolean repeater)
	{
		this.repeater = repeater;
	}

	public boolean isRepeater()
	{
		return repeater;
	}
}
