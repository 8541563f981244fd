/*
 * Holds the target name and transition of a pending switch, plus public progress fields that a
 * player reads and writes directly. switchMode, lastSeq and switchVideoKeyFrameSeq start at -1,
 * and the timecode fields start at 0.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream, and how far it has got.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeTarget = 0;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
