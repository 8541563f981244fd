package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.live.ILiveStreamPacketHandler;

/**
 * A packetizer of one live stream (HTTP streaming).
 */
public interface ILiveStreamPacketizer extends ILiveStreamPacketHandler
{
}
