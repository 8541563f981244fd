package com.lanteza.wms.media.als;

public class ALSFrame
{
	long sampleRate = 0;
	int channels = 0;
	int fileType = 0;
	int frameLength = 0;

	public long getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getFileType()
	{
		return fileType;
	}

	public int getFrameLength()
	{
		return frameLength;
	}
}
