/*
 * Listener callbacks that a stream fires when play starts or stops, when metadata or codec info
 * arrives, and when live or H.264 packets pass. Every method has an empty default, so a listener
 * implements only the events it needs. MediaStream calls them on a copy of its listener list, on
 * the caller's thread.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Listens to what happens on a stream; a listener overrides what it wants to hear.
 */
public interface IMediaStreamActionNotify
{
	public default void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playTransition)
	{
	}

	public default void onStop(IMediaStream stream)
	{
	}

	public default void onMetaData(IMediaStream stream, AMFPacket metaDataPacket)
	{
	}

	public default void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio)
	{
	}

	public default void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo)
	{
	}

	public default void onLivePacket(IMediaStream stream, AMFPacket packet)
	{
	}

	public default void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages)
	{
	}
}
