package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;

public class MediaStreamMediaCasterUtils
{
	/** The stream name a media caster pulls for a client's name; no media casters exist here, so a name maps to itself. */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		return streamName;
	}
}
