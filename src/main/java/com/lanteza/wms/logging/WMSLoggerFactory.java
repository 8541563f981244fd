package com.lanteza.wms.logging;

import java.util.HashMap;
import java.util.Map;

public class WMSLoggerFactory
{
	private static final String SERVER_LOGGER = "com.lanteza.wms";
	private static final Map<String, Object> globalLogValues = new HashMap<String, Object>();

	public static WMSLogger getLogger(Class logClass)
	{
		return new WMSLogger(logClass == null ? SERVER_LOGGER : logClass.getName());
	}

	public static void putGlobalLogValue(String name, Object value)
	{
		synchronized (globalLogValues)
		{
			globalLogValues.put(name, value);
		}
	}

	public static boolean isGlobalLogValueSet(String name)
	{
		synchronized (globalLogValues)
		{
			return globalLogValues.containsKey(name);
		}
	}
}
