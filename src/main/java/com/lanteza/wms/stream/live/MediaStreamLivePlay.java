package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;

/**
 * The play of a stream that plays live: it hands on to its live player.
 */
public class MediaStreamLivePlay implements IMediaStreamPlay
{
	private IMediaStream parent = null;
	private ILivePlayer livePlayer = null;

	public MediaStreamLivePlay(IMediaStream parent)
	{
		this.parent = parent;
		this.livePlayer = new LivePlayer(this);
		this.livePlayer.init(parent, parent.getStreams());
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setName(String streamName, String oldStreamName, String streamType, String queryStr, double start, double len, int transition)
	{
		livePlayer.setName(streamName, oldStreamName, streamType, queryStr, start, len, transition);
	}

	public void switchName(String streamName, String oldStreamName, String streamType, String queryStr, double start, double len, int transition)
	{
		livePlayer.switchName(streamName, oldStreamName, streamType, queryStr, start, len, transition);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		if (!parent.isOpen() || !livePlayer.play())
			return 0;
		return livePlayer.play(out, audioObj, videoObj, dataObj, stats);
	}

	public void switchPlay()
	{
		livePlayer.switchPlay();
	}

	public void reset()
	{
		livePlayer.reset(true);
	}

	public void close()
	{
		livePlayer.resetNoLookup();
		livePlayer.close();
	}
}
