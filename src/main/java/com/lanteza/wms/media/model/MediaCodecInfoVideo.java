package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo
{
	private int codecId = 0;
	private int videoLevel = 0;
	private int videoConstraint = 0;
	private int videoProfile = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private double frameRate = 0;
	private byte[] codecConfig = null;

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getVideoConstraint()
	{
		return videoConstraint;
	}

	public void setVideoConstraint(int videoConstraint)
	{
		this.videoConstraint = videoConstraint;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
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
