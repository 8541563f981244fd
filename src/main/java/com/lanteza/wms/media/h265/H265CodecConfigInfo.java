package com.lanteza.wms.media.h265;

public class H265CodecConfigInfo
{
	int profile = 0;
	int level = 0;
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	double frameRate = 0;
	int nalUnitLen = 4;

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}
}
