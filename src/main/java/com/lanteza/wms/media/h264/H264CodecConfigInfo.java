package com.lanteza.wms.media.h264;

public class H264CodecConfigInfo
{
	public int profileIDC = 0;
	public int constraint = 0;
	public int levelIDC = 0;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;
	int nalUnitLen = 4;

	public int getNALUnitLen()
	{
		return nalUnitLen;
	}
}
