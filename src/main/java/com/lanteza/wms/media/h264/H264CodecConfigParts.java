package com.lanteza.wms.media.h264;

import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
