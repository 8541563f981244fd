/*
 * Two calls: one for each packet in stream order, and one to restart timecode tracking.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

/**
 * What the live stream runners hand every packet of a published stream to, in order.
 */
public interface ILiveStreamPacketHandler
{
	public void handlePacket(AMFPacket packet);

	public void resetTimecodes();
}
