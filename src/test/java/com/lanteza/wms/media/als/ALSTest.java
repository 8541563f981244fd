package com.lanteza.wms.media.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.media.Bits;
import org.junit.Test;

public class ALSTest
{
	@Test
	public void decodesALSSpecificConfig()
	{
		// object type 31+4+1, 48 kHz index, 2 channels, fill bits, then 'ALS\0', 48000, samples, channels-1, wave, 16-bit, frame_length-1
		Bits b = new Bits().u(0xaf00, 16).u(31, 5).u(4, 6).u(3, 4).u(2, 4).u(0, 5).u(0x414c5300, 32).u(48000, 32).u(100000, 32);
		b.u(1, 16).u(1, 3).u(1, 3).u(0, 2).u(2047, 16).u(0, 16);
		ALSFrame frame = ALSUtils.decodeALSCodecConfig(b.bytes(), 2);
		assertEquals(48000, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1, frame.getFileType());
		assertEquals(2048, frame.getFrameLength());
		assertNull(ALSUtils.decodeALSCodecConfig(new byte[] {0x12, 0x10}, 0));
	}
}
