/*
 * Plays a stream to its client. MediaStream names it with setName and pulls output from it with
 * play. It restarts it with reset on a repeat play or when the name is republished, and ends it
 * with close.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * The play of a stream: what its stream asks of it.
 */
public interface IMediaStreamPlay
{
	public IMediaStream getParent();

	public void setName(String streamName, String oldStreamName, String streamType, String queryStr, double start, double len, int transition);

	public void switchName(String streamName, String oldStreamName, String streamType, String queryStr, double start, double len, int transition);

	/**
	 * stats is the stream's single eight-slot array, passed in on every call.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);

	public void switchPlay();

	public void reset();

	public void close();
}
