/*
 * MediaStream creates one on its first publish and calls init with itself. Players then read play
 * packets, the last key frame, the last packet and the codec config packets from it. close is
 * called when the publishing stream closes. The start and add calls for audio, video and data each
 * take the message's bytes with a timecode.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * The receiver of a published stream: the publisher hands it the chunks of its audio, video
 * and data messages; its stream reads the play list from it.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	public void startAudioPacket();

	public void addAudioData(byte[] data, int offset, int len, int size, long timecode);

	public void startVideoPacket();

	public void addVideoData(byte[] data, int offset, int len, int size, long timecode);

	public void startDataPacket();

	public void addDataData(byte[] data, int offset, int len, int size, long timecode);

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void resetTimecodes();

	public void close();

	public void shutdown();
}
