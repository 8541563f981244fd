/*
 * Connects a client's stream to the application's stream map. publish creates a live receiver once
 * and registers the name. play creates or resets a live play, names it, and registers the stream
 * as a player. play(out) then pulls output from that player through three chunk-stream objects
 * derived from the stream id, and close undoes both roles. Listener events go to a copy of the
 * listener list, and status messages are built as onStatus or onPlayStatus and written on the data
 * chunk stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stream of a client. It publishes a name (its live receiver takes the publisher's packets)
 * or plays one (its live play sends the published packets to the client as RTMP).
 */
public class MediaStream implements IMediaStream
{
	// user control events that mark the start and end of a burst of packets
	private static final int BURST_START = 32;
	private static final int BURST_END = 33;

	private MediaStreamMap streams = null;
	private Client client = null;
	/**
	 * The stream's id on the client connection. It is also the message stream id of every status
	 * message and the value carried in burst events.
	 */
	private int src = 0;
	/**
	 * Starts empty and is set by publish, play or setJustName. close uses it as the key when
	 * removing the publish entry.
	 */
	private String name = "";
	/**
	 * Filled from the application instance's properties at construction, so the stream's settings
	 * start from the application's values.
	 */
	private WMSProperties properties = new WMSProperties();
	private ILiveReceiver liveReceiver = null;
	/**
	 * Created on the first play and reused by later plays; it stays null for a stream that only
	 * publishes.
	 */
	private IMediaStreamPlay player = null;
	/**
	 * Set by play and cleared by close when a player exists; publishing never changes it.
	 */
	private boolean open = false;
	private AMFObj audioObj = null;
	private AMFObj videoObj = null;
	private AMFObj dataObj = null;
	/**
	 * The same eight-slot array is passed to the player on every play(out) call and returned as is
	 * by getPlayStats.
	 */
	private long[] playStats = new long[8];
	private int bufferTime = 0;
	private boolean receiveAudio = true;
	private boolean receiveVideo = true;
	private int receiveVideoFPS = -1;
	private boolean sendPlayStopLogEvent = false;
	/**
	 * Guarded by this object's monitor. The notify methods loop over a copy made under the lock,
	 * so listeners run without holding it.
	 */
	private List<IMediaStreamActionNotify> actionNotifies = new ArrayList<IMediaStreamActionNotify>();
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();

	public MediaStream(MediaStreamMap streams, Client client, int src)
	{
		this.streams = streams;
		this.client = client;
		this.src = src;
		// The copy is made before any setting is read, so getStreamType and isMergeOnMetadata
		// return the application's values unless this stream's properties change them.
		this.properties.putAll(streams.getAppInstance().getProperties());
		// chunk streams of its own: the streams of a client share its connection (5, 6, 7 for the first)
		this.dataObj = new AMFObj(3 * src + 2);
		this.audioObj = new AMFObj(3 * src + 3);
		this.videoObj = new AMFObj(3 * src + 4);
	}

	/** Publishes the stream under name; the first call makes its live receiver. */
	public void publish(String name)
	{
		// Republishing reuses the existing receiver and does not call init again.
		if (liveReceiver == null)
		{
			liveReceiver = new LiveReceiver();
			liveReceiver.init(this);
		}
		this.name = name;
		// An empty name sets up the receiver without registering it, so the stream can't be looked
		// up by name.
		if (name.length() > 0)
			streams.putPublishStream(name, this);
	}

	/** Plays the published stream name; a play of a stream that already plays restarts it. */
	public void play(String name, double start, double len)
	{
		// The previous name is passed to setName as oldStreamName.
		String oldName = this.name;
		this.name = name;
		if (player == null)
			player = new MediaStreamLivePlay(this);
		else
			player.reset();
		player.setName(name, oldName, getStreamType(), null, start, len, 0);
		open = true;
		// addPlayStream ignores a stream already in its list, so repeated plays never add it
		// twice.
		streams.addPlayStream(this);
	}

	/** Plays what is new of the stream into out; returns the bytes written. */
	public int play(OutputStream out)
	{
		// Returns 0 if this stream has never played.
		return player == null ? 0 : player.play(out, audioObj, videoObj, dataObj, playStats);
	}

	public void close()
	{
		// A stream that both played and published leaves both roles here: the player is closed
		// first, then the receiver.
		if (player != null)
		{
			player.close();
			streams.removePlayStream(this);
			open = false;
		}
		if (liveReceiver != null)
		{
			liveReceiver.close();
			// The entry is removed only if the name still maps to this stream, so a newer
			// publisher of the same name stays registered.
			streams.removePublishStream(name, this);
		}
	}

	public ILiveReceiver getLiveReceiver()
	{
		return liveReceiver;
	}

	/**
	 * Changes only the name; the stream map and the player are left alone. close later removes the
	 * publish entry under this new name.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	/** The transcoder token of a stream a transcoder produced; no stream here is one. */
	public int getTss()
	{
		return -1;
	}

	public long[] getPlayStats()
	{
		return playStats;
	}

	public String getName()
	{
		return name;
	}

	public String getContextStr()
	{
		// For an instance context c and the name cam1, this gives c/cam1.
		return streams.getAppInstance().getContextStr() + "/" + name;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getClientId()
	{
		return client.getClientId();
	}

	public int getSrc()
	{
		return src;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		// Returns live when the property is not set.
		return properties.getPropertyStr("streamType", "live");
	}

	/** The message type of the stream's data: AMF0 data. */
	public int getDataType()
	{
		return 18;
	}

	public String getExt()
	{
		return "flv";
	}

	public boolean getIsWebRTC()
	{
		return false;
	}

	public boolean isTranscodeResult()
	{
		return false;
	}

	public boolean isMergeOnMetadata()
	{
		// Returns true when the property is not set.
		return properties.getPropertyBoolean("mergeOnMetadata", true);
	}

	public boolean isOpen()
	{
		return open;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	/**
	 * This getter and the two below return the raw property string, or null when the property is
	 * not set.
	 */
	public String getLiveStreamPacketizerList()
	{
		return properties.getPropertyStr("liveStreamPacketizers", null);
	}

	public String getLiveStreamTranscoderList()
	{
		return properties.getPropertyStr("liveStreamTranscoders", null);
	}

	public String getDvrRecorderList()
	{
		return properties.getPropertyStr("dvrRecorders", null);
	}

	public synchronized void putDvrRecorder(String name, ILiveStreamDvrRecorder dvrRecorder)
	{
		dvrRecorders.put(name, dvrRecorder);
	}

	public synchronized void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder)
	{
		liveStreamTranscoders.put(name, liveStreamTranscoder);
	}

	public synchronized void addActionNotify(IMediaStreamActionNotify actionNotify)
	{
		actionNotifies.add(actionNotify);
	}

	/**
	 * The copy is taken under the lock, so callbacks run outside it and may add listeners without
	 * disturbing a loop that is in progress.
	 */
	private synchronized List<IMediaStreamActionNotify> getActionNotifies()
	{
		return new ArrayList<IMediaStreamActionNotify>(actionNotifies);
	}

	public void notifyActionPlay(String streamName, double playStart, double playLen, int playTransition)
	{
		// Listeners are called in the order they were added.
		for (IMediaStreamActionNotify actionNotify : getActionNotifies())
			actionNotify.onPlay(this, streamName, playStart, playLen, playTransition);
	}

	public void notifyActionStop()
	{
		for (IMediaStreamActionNotify actionNotify : getActionNotifies())
			actionNotify.onStop(this);
	}

	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		for (IMediaStreamActionNotify actionNotify : getActionNotifies())
			actionNotify.onMetaData(this, metaDataPacket);
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		for (IMediaStreamActionNotify actionNotify : getActionNotifies())
			actionNotify.onCodecInfoAudio(this, codecInfoAudio);
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		for (IMediaStreamActionNotify actionNotify : getActionNotifies())
			actionNotify.onCodecInfoVideo(this, codecInfoVideo);
	}

	public void notifyLivePacket(AMFPacket packet)
	{
		for (IMediaStreamActionNotify actionNotify : getActionNotifies())
			actionNotify.onLivePacket(this, packet);
	}

	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages)
	{
		for (IMediaStreamActionNotify actionNotify : getActionNotifies())
			actionNotify.onVideoH264Packet(this, packet, seiMessages);
	}

	/**
	 * Counts every listener, not only those that override onVideoH264Packet, so a single play
	 * listener makes this false.
	 */
	public synchronized boolean isVideoH264SEIListenerEmpty()
	{
		return actionNotifies.isEmpty();
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Precondition: the stream has published, because the live receiver is null before that.
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		// Before publish this returns null; after publish the cast requires the receiver to
		// implement IMediaStreamMetaDataProvider.
		return (IMediaStreamMetaDataProvider) liveReceiver;
	}

	public AMFObj getRespAMFDataObj()
	{
		return dataObj;
	}

	public byte[] getBurstStartStop(boolean isStart)
	{
		// Byte 0 stays 0, so bytes 0 and 1 read as event type 32 or 33. Bytes 2 to 5 carry src.
		byte[] event = new byte[6];
		event[1] = (byte) (isStart ? BURST_START : BURST_END);
		BufferUtils.intToByteArray(src, event, 2, 4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Written on chunk stream 2 as message type 4 with message stream id 0 and timecode 0.
			// A new AMFObj is used for each call, so no header state carries over between calls.
			new AMFObj(2).write(out, 0, 4, 0, event, 0, event.length, client.getSendChunkSize(), null);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error("burst mark: " + getContextStr(), e);
		}
		// If an IOException occurs, it is logged and whatever bytes were written, possibly none,
		// are returned.
		return out.toByteArray();
	}

	/**
	 * Shared builder for status messages. It puts level, code and the optional details into the
	 * given object. It then writes the object after the method name on the data chunk stream, with
	 * src as the message stream id.
	 */
	private int sendStatus(OutputStream out, String method, int type, long timecode, String level, String code, String details, AMFDataObj status)
	{
		ResponseFunction response = new ResponseFunction(client, dataObj);
		response.createSeekMessage(method);
		response.setSrc(src);
		response.setType(type);
		response.setTimecode(timecode);
		status.put("level", new AMFDataItem(level));
		status.put("code", new AMFDataItem(code));
		// When details is null, the field is left out entirely rather than sent empty.
		if (details != null)
			status.put("details", new AMFDataItem(details));
		response.addBody(status);
		// newHeader is true for every status message, so the data chunk stream is marked new each
		// time.
		return response.write(out, true, client.getSendChunkSize());
	}

	private int sendOnStatus(OutputStream out, long timecode, String level, String code, String details)
	{
		// Type 20 adds the command fields, so onStatus goes out as its name, 0.0, an empty item
		// and then the status object.
		return sendStatus(out, "onStatus", 20, timecode, level, code, details, new AMFDataObj());
	}

	public int sendLivePlayStart(OutputStream out, String streamName, long timecode, long firstTimecode)
	{
		return sendPlayStart(out, streamName, true, true, timecode, null);
	}

	public int sendPlayStart(OutputStream out, String streamName, boolean sendReset, boolean sendStart, long timecode, String details)
	{
		int bytes = 0;
		// Both messages carry the same text: details when given, otherwise the stream name. With
		// both flags true and details null, playing cam1 sends Reset and then Start, each naming
		// cam1, and returns the sum of their byte counts.
		if (sendReset)
			bytes += sendOnStatus(out, timecode, "status", "NetStream.Play.Reset", details == null ? streamName : details);
		if (sendStart)
			bytes += sendOnStatus(out, timecode, "status", "NetStream.Play.Start", details == null ? streamName : details);
		return bytes;
	}

	public int sendPlayStop(OutputStream out, long timecode, String streamName)
	{
		return sendOnStatus(out, timecode, "status", "NetStream.Play.Stop", streamName);
	}

	public int sendPlayStatus(OutputStream out, long timecode, int status, double duration, double bytes)
	{
		AMFDataObj playStatus = new AMFDataObj();
		playStatus.put("duration", new AMFDataItem(duration));
		playStatus.put("bytes", new AMFDataItem(bytes));
		// Sent as a type 18 data message, so it carries no command fields and no details entry,
		// only duration, bytes, level and code.
		return sendStatus(out, "onPlayStatus", 18, timecode, "status", status == 1 ? "NetStream.Play.TransitionComplete" : "NetStream.Play.Complete", null, playStatus);
	}

	public int sendLivePlaySwitch(OutputStream out, String streamName, long timecode)
	{
		return sendOnStatus(out, timecode, "status", "NetStream.Play.Switch", streamName);
	}

	public int sendLivePlaySeek(OutputStream out, String streamName, long timecode)
	{
		return sendOnStatus(out, timecode, "status", "NetStream.Seek.Notify", streamName);
	}

	public void sendStreamNotFound(String streamName)
	{
		// The byte count is discarded, and any write failure has already been logged inside
		// ResponseFunction.write.
		sendOnStatus(client.getOutputStream(), 0, "error", "NetStream.Play.StreamNotFound", streamName);
	}
}
