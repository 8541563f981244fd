/*
 * Supplies metadata when play starts; MediaStream hands out its live receiver cast to this type.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	/** Adds the metadata packets a player is sent when it starts playing at timecode. */
	public void onStreamStart(List list, long timecode);
}
