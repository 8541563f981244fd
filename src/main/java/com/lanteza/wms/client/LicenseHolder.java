package com.lanteza.wms.client;

/**
 * A stream's or transcoder's place under a licence counter: valid once the counter accepts it.
 */
public class LicenseHolder
{
	boolean valid = false;

	public boolean isValid()
	{
		return valid;
	}
}
