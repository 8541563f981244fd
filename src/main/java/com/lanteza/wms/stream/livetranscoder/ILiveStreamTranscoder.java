package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.ILiveStreamPacketHandler;

/**
 * A transcoder of one live stream.
 */
public interface ILiveStreamTranscoder extends ILiveStreamPacketHandler
{
	public LicenseHolder getLicenseHolder();

	public boolean isTemplateLoaded();

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isWrapped);

	public void close();

	public void shutdown(IMediaStream stream);
}
