package com.lanteza.wms.media.model;

public class MediaCodecInfoAudio
{
	private int codecId = 0;
	private int audioObjectType = 0;
	private int audioExtendedObjectType = 0;
	private int audioSamplesPerFrame = 0;
	private int audioChannels = 0;
	private int audioSampleFrequency = 0;
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getAudioExtendedObjectType()
	{
		return audioExtendedObjectType;
	}

	public void setAudioExtendedObjectType(int audioExtendedObjectType)
	{
		this.audioExtendedObjectType = audioExtendedObjectType;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
}
