package com.lanteza.wms.media.aac;

import com.lanteza.wms.media.BitReader;

public class AACUtils
{
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0};

	// AudioSpecificConfig (ISO/IEC 14496-3 1.6.2.1): core object type and rate, SBR/PS explicit signalling as the extended type
	public static AACFrame decodeAACCodecConfig(byte[] data, int offset)
	{
		BitReader r = new BitReader(data, offset);
		AACFrame frame = new AACFrame();
		frame.profileObjectType = readObjectType(r);
		frame.sampleRate = readSampleRate(r);
		int channels = r.read(4);
		frame.channels = channels == 7 ? 8 : channels;
		if (frame.profileObjectType == 5 || frame.profileObjectType == 29)
		{
			frame.extendedObjectType = frame.profileObjectType;
			readSampleRate(r);
			frame.profileObjectType = readObjectType(r);
			if (frame.profileObjectType == 22)
				r.skip(4);
		}
		if (r.read(1) == 1)
			frame.sampleCount = 960;
		return frame;
	}

	private static int readObjectType(BitReader r)
	{
		int type = r.read(5);
		return type == 31 ? 32 + r.read(6) : type;
	}

	private static int readSampleRate(BitReader r)
	{
		int index = r.read(4);
		return index == 15 ? r.read(24) : SAMPLE_RATES[index];
	}
}
