package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.live.ILiveStreamPacketHandler;

/**
 * A DVR recorder of one live stream.
 */
public interface ILiveStreamDvrRecorder extends ILiveStreamPacketHandler
{
}
