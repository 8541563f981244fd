/*
 * Holds one shared static map of licence values; the map is empty until something fills it.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	/** The installed licence's values: none is installed. */
	public static Map<Object, Object> sinfo = new HashMap<Object, Object>();
}
