/*
 * A plain map of settings. Each typed getter accepts either a value of the right type or text to
 * parse, and falls back to the default only when the name is absent.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

/**
 * Settings by name; a value is put as it is, and a string value parses.
 */
public class WMSProperties extends HashMap<String, Object>
{
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		if (value instanceof Boolean)
			return (Boolean) value;
		// Any present text other than "true" in any letter case reads as false, never as the
		// default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		// Numbers are truncated by intValue, so 2.9 gives 2. Text that does not parse gives the
		// default.
		if (value instanceof Number)
			return ((Number) value).intValue();
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}
}
