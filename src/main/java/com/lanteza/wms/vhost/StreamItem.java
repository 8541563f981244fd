package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

/**
 * The definition of a stream type: its settings.
 */
public class StreamItem
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
