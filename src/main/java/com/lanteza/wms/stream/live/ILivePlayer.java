/*
 * Lifecycle of a live player. init binds it to a stream and that stream's map, and setName or
 * switchName chooses what to play. play(out) writes output using the given chunk-stream objects
 * and stats array. switchPlay carries out a pending switch, and reset, resetNoLookup and close
 * restart or end the player.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream mediaStream, MediaStreamMap streams);

	public boolean play();

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public void setName(String streamName, String oldStreamName, String streamType, String queryStr, double playStart, double playLen, int playTransition);

	public void switchName(String streamName, String oldStreamName, String streamType, String queryStr, double start, double len, int transition);

	public void switchPlay();

	public void reset(boolean resetAll);

	public void resetNoLookup();

	public void close();
}
