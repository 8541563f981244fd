package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.vhost.StreamItem;

import java.util.HashMap;

/**
 * The DVR recorders defined on a vhost, by name, each with its settings.
 */
public class DvrRecorderList extends HashMap<String, StreamItem>
{
	public StreamItem getDvrRecorderDef(String name)
	{
		return get(name);
	}
}
