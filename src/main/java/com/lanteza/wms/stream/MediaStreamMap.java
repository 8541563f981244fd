/*
 * Registry for one application instance, guarded by its own monitor. MediaStream adds itself under
 * a name when it publishes and to the play list when it plays, and removes itself on close.
 * Publishing a name resets every player of that name. Packetizers and DVR recorders are created
 * lazily for each pair of stream and definition name, but only when the virtual host defines them,
 * and are then kept for reuse. addLicense asks the instance's licence counter to accept or reject
 * a stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.HTTPLiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The streams of one application instance: the published streams by name, the playing
 * streams, and the packetizers and DVR recorders of each published name.
 */
public class MediaStreamMap
{
	private IApplicationInstance appInstance = null;
	private Map<String, IMediaStream> publishStreams = new HashMap<String, IMediaStream>();
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	/**
	 * Returns null when no stream is published under that name.
	 */
	public synchronized IMediaStream getStream(String name)
	{
		return publishStreams.get(name);
	}

	/** Publishes stream under name; the players of that name start again with it, as on a new play. */
	public void putPublishStream(String name, IMediaStream stream)
	{
		// The map is updated under the lock, but the players are reset afterwards from a snapshot,
		// so the lock isn't held while player code runs.
		synchronized (this)
		{
			// A second publisher of the same name replaces the first one in the map.
			publishStreams.put(name, stream);
		}
		for (IMediaStream playStream : getPlayStreams(name))
			playStream.getPlayer().reset();
	}

	public synchronized void removePublishStream(String name, IMediaStream stream)
	{
		// The two-argument remove does nothing if the name now maps to a different stream.
		publishStreams.remove(name, stream);
	}

	public synchronized void addPlayStream(IMediaStream stream)
	{
		// Membership uses equals and a linear scan; adding the same stream again does nothing.
		if (!playStreams.contains(stream))
			playStreams.add(stream);
	}

	public synchronized void removePlayStream(IMediaStream stream)
	{
		playStreams.remove(stream);
	}

	/**
	 * Returns a new list, so callers can iterate over it while streams are added and removed. Name
	 * matching is exact and case-sensitive.
	 */
	public synchronized List<IMediaStream> getPlayStreams(String name)
	{
		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		for (IMediaStream stream : playStreams)
		{
			if (stream.getName().equals(name))
				streams.add(stream);
		}
		return streams;
	}

	public synchronized ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		// The key joins both names with a slash; for example, stream cam1 and packetizer p give
		// cam1/p.
		String key = streamName + "/" + packetizerName;
		ILiveStreamPacketizer packetizer = liveStreamPacketizers.get(key);
		// An existing packetizer is returned whatever create says. Otherwise the result is null
		// when create is false or the virtual host has no definition of that name.
		if (packetizer == null && create && getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName) != null)
		{
			// Every defined name gets an HTTPLiveStreamPacketizer; the definition is only checked
			// for existence.
			packetizer = new HTTPLiveStreamPacketizer();
			liveStreamPacketizers.put(key, packetizer);
		}
		return packetizer;
	}

	public synchronized ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		String key = streamName + "/" + recorderName;
		ILiveStreamDvrRecorder dvrRecorder = dvrRecorders.get(key);
		// Same rule as for packetizers: an existing recorder is returned, and a new one is made
		// only when create is true and the virtual host defines recorderName.
		if (dvrRecorder == null && create && getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName) != null)
		{
			dvrRecorder = new LiveStreamDvrRecorder();
			dvrRecorders.put(key, dvrRecorder);
		}
		return dvrRecorder;
	}

	/** Asks the application's licence counter for a place for the stream: the holder is valid if it was accepted. */
	public LicenseHolder addLicense(IMediaStream stream, int counterId)
	{
		LicenseHolder holder = new LicenseHolder();
		// The cast requires the concrete ApplicationInstance; any other IApplicationInstance
		// implementation fails here with a ClassCastException.
		LicenseCounter counter = ((ApplicationInstance) appInstance).getLicenseCounter(counterId);
		// Validation, acceptance and rejection all use the shared licence data in
		// ModuleConnect.lc. The holder is returned in both cases, so callers have to check it.
		if (counter.validateNewConnection(holder, ModuleConnect.lc))
			counter.acceptConnection(holder, ModuleConnect.lc);
		else
			counter.rejectConnection(holder, 0, ModuleConnect.lc);
		return holder;
	}
}
