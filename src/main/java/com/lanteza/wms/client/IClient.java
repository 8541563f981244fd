/*
 * The client settings and write listener that other code reads; Client implements it.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.application.WMSProperties;

public interface IClient
{
	public int getSendChunkSize();

	public ClientWriteListener getWriteListener();

	public String getFlashVer();

	public WMSProperties getProperties();

	public int testFlashVersion(int[] version);

	public int getLiveRepeaterCapabilities();

	public String getReferrer();
}
