package com.lanteza.wms.media.aac;

public class AACFrame
{
	int profileObjectType = 0;
	int extendedObjectType = 0;
	int sampleCount = 1024;
	int channels = 0;
	int sampleRate = 0;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public int getExtendedObjectType()
	{
		return extendedObjectType;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}
}
