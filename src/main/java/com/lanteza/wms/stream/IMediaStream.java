/*
 * Describes a client's stream as the rest of the server uses it. It covers identity (name, client,
 * stream id), settings read from the stream's properties, and the live data it exposes to players.
 * It also covers listener notification and sending status messages to the client. MediaStream is
 * the implementation shown. Its send methods write to the given OutputStream and return the number
 * of bytes written.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.OutputStream;
import java.util.List;

public interface IMediaStream
{
	public String getName();

	public String getContextStr();

	public IClient getClient();

	public int getClientId();

	/**
	 * The stream's id on its client connection. MediaStream derives its three chunk-stream ids
	 * from it and uses it as the message stream id of status messages.
	 */
	public int getSrc();

	public MediaStreamMap getStreams();

	public WMSProperties getProperties();

	public String getStreamType();

	/**
	 * The RTMP message type used for the stream's data messages; MediaStream returns 18.
	 */
	public int getDataType();

	public String getExt();

	public boolean getIsWebRTC();

	public boolean isTranscodeResult();

	public boolean isMergeOnMetadata();

	/**
	 * In MediaStream this is true from play until close; publishing alone never sets it.
	 */
	public boolean isOpen();

	public IMediaStreamPlay getPlayer();

	public int getBufferTime();

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public int getReceiveVideoFPS();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public String getLiveStreamPacketizerList();

	public String getLiveStreamTranscoderList();

	public String getDvrRecorderList();

	/**
	 * MediaStream keeps recorders by name, and a later put under the same name replaces the
	 * earlier one.
	 */
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder);

	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder);

	public void addActionNotify(IMediaStreamActionNotify actionNotify);

	public void notifyActionPlay(String streamName, double playStart, double playLen, int playTransition);

	public void notifyActionStop();

	public void notifyActionOnMetaData(AMFPacket metaDataPacket);

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public void notifyLivePacket(AMFPacket packet);

	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages);

	/**
	 * MediaStream answers from whether any action listener is registered at all, not only
	 * listeners that handle SEI messages.
	 */
	public boolean isVideoH264SEIListenerEmpty();

	/**
	 * Only meaningful on a stream that has published: MediaStream reads this and the following
	 * packet getters from its live receiver, which is created on the first publish.
	 */
	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public AMFObj getRespAMFDataObj();

	/**
	 * Returns a fully encoded user control message that marks the start (true) or end of a burst
	 * for this stream's id, ready to be written to the connection.
	 */
	public byte[] getBurstStartStop(boolean isStart);

	/**
	 * MediaStream ignores firstTimecode here and always sends both the Reset and the Start status.
	 */
	public int sendLivePlayStart(OutputStream out, String streamName, long timecode, long firstTimecode);

	/**
	 * sendReset and sendStart choose which onStatus messages go out, with Reset first. When
	 * details is not null, it replaces the stream name in both messages.
	 */
	public int sendPlayStart(OutputStream out, String streamName, boolean sendReset, boolean sendStart, long timecode, String details);

	public int sendPlayStop(OutputStream out, long timecode, String streamName);

	/**
	 * A status of 1 reports a completed transition; any other value reports that play is complete.
	 */
	public int sendPlayStatus(OutputStream out, long timecode, int status, double duration, double bytes);

	public int sendLivePlaySwitch(OutputStream out, String streamName, long timecode);

	public int sendLivePlaySeek(OutputStream out, String streamName, long timecode);

	/**
	 * Writes directly to the client's own output stream with timecode 0, not to a stream supplied
	 * by the caller.
	 */
	public void sendStreamNotFound(String streamName);
}
