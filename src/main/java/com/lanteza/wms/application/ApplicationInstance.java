/*
 * Ties an application name and an instance name to a vhost. It owns that instance's stream map,
 * RTP session list, properties and licence counters. It also serves as its own transcoder,
 * packetizer and DVR control, and each of these answers yes for every name and stream, so no
 * stream is filtered out.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance of an application on a vhost: its settings, its streams and its licence counters.
 * Its controls let every stream be packetized, transcoded and recorded.
 */
public class ApplicationInstance
		implements IApplicationInstance, ILiveStreamTranscoderControl, ILiveStreamPacketizerControl, ILiveStreamDvrRecorderControl
{
	private IVHost vhost = null;
	private String applicationName = null;
	private String name = null;
	private WMSProperties properties = new WMSProperties();
	private MediaStreamMap streams = null;
	/**
	 * Returned as it is, so callers change this list directly.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<Integer, LicenseCounter> licenseCounters = new HashMap<Integer, LicenseCounter>();

	public ApplicationInstance(IVHost vhost, String applicationName, String name)
	{
		this.vhost = vhost;
		this.applicationName = applicationName;
		this.name = name;
		// Created once in the constructor, the stream map lasts for the instance's life and is
		// what getStreams always returns.
		this.streams = new MediaStreamMap(this);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public List<IMediaStream> getPlayStreamsByName(String name)
	{
		// Delegates the lookup by name to the stream map.
		return streams.getPlayStreams(name);
	}

	public List<RTPSession> getRTPSessions()
	{
		return rtpSessions;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this;
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this;
	}

	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream)
	{
		// Always true, whatever the transcoder name or stream.
		return true;
	}

	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream)
	{
		return true;
	}

	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		return true;
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		// Only logs the stream's context at info level and does nothing else to the transcoder.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).info("transcoder destroyed: " + stream.getContextStr());
	}

	public String getContextStr()
	{
		// For a vhost named _defaultVHost_, application live and instance _definst_, this gives
		// _defaultVHost_/live/_definst_.
		return vhost.getName() + "/" + applicationName + "/" + name;
	}

	public LicenseCounter getLicenseCounter(int counterId)
	{
		// Counters are created on first request and then kept per id. The map lock is taken inside
		// LicenseCounter.getCounter.
		return LicenseCounter.getCounter(licenseCounters, counterId);
	}
}
