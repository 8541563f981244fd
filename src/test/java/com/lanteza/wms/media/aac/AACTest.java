package com.lanteza.wms.media.aac;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.Bits;
import org.junit.Test;

public class AACTest
{
	private static void check(Bits config, int type, int extended, int rate, int channels, int samples)
	{
		AACFrame frame = AACUtils.decodeAACCodecConfig(Bits.cat(Bits.hex("af01"), config.bytes()), 2);
		assertEquals(type, frame.getProfileObjectType());
		assertEquals(extended, frame.getExtendedObjectType());
		assertEquals(rate, frame.getSampleRate());
		assertEquals(channels, frame.getChannels());
		assertEquals(samples, frame.getSampleCount());
	}

	@Test
	public void decodesExplicitRateAnd960()
	{
		check(new Bits().u(2, 5).u(15, 4).u(44100, 24).u(2, 4).u(1, 1).u(0, 2), 2, 0, 44100, 2, 960);
	}

	@Test
	public void decodesExplicitSBRAndPS()
	{
		check(new Bits().u(29, 5).u(6, 4).u(1, 4).u(3, 4).u(2, 5).u(0, 3), 2, 29, 24000, 1, 1024);
	}
}
