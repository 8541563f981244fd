package com.lanteza.wms.media.als;

import com.lanteza.wms.media.BitReader;

public class ALSUtils
{
	// AudioSpecificConfig of object type 36 then, byte aligned, ALSSpecificConfig (ISO/IEC 14496-3 11.3.1)
	public static ALSFrame decodeALSCodecConfig(byte[] data, int offset)
	{
		BitReader r = new BitReader(data, offset);
		if (r.read(5) != 31 || r.read(6) != 4)
			return null;
		if (r.read(4) == 15)
			r.skip(24);
		r.skip(4);
		r.align();
		if (r.readLong(32) != 0x414C5300L)
			return null;
		ALSFrame frame = new ALSFrame();
		frame.sampleRate = r.readLong(32);
		r.skip(32);
		frame.channels = r.read(16) + 1;
		frame.fileType = r.read(3);
		r.skip(5);
		frame.frameLength = r.read(16) + 1;
		return frame;
	}
}
