package com.lanteza.wms.media.h265;

import static com.lanteza.wms.media.Bits.cat;
import static com.lanteza.wms.media.Bits.hex;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.Bits;
import org.junit.Test;

public class H265Test
{
	@Test
	public void decodesSPS()
	{
		// Main 3.1, two sub-layers, 1280x736 cropped by 8 (x2) at the bottom, a scaling list, three short-term RPS (two predicted), SAR 4:3
		Bits b = new Bits().u(0, 4).u(1, 3).u(1, 1).u(1, 8).u(0x60000000, 32).u(9, 4).u(0, 44).u(93, 8).u(1, 2).u(0, 14).u(90, 8);
		b.ue(0).ue(1).ue(1280).ue(736).u(1, 1).ue(0).ue(0).ue(0).ue(8).ue(0).ue(0).ue(4).u(1, 1).ue(4).ue(0).ue(0).ue(4).ue(0).ue(0);
		b.ue(0).ue(2).ue(0).ue(3).ue(1).ue(1).u(1, 1).u(1, 1);
		for (int i = 0; i < 20; i++)
		{
			// sizeId 2, matrixId 0 sends its DC (se 3) and 64 coefficients, the others predict
			b.u(i == 12 ? 1 : 0, 1).ue(i == 12 ? 5 : 0);
			for (int k = 0; i == 12 && k < 64; k++)
				b.se(0);
		}
		b.u(6, 3).ue(3).ue(2).ue(0).ue(0).u(1, 1).ue(1).u(1, 1);
		b.u(1, 1).u(0, 1).ue(0).u(1, 1).u(0, 1).u(1, 1).u(0, 2);
		b.u(1, 1).u(1, 1).ue(1).u(1, 1).u(1, 1).u(0, 2);
		b.u(1, 1).ue(1).u(5, 8).u(1, 1).u(1, 1).u(1, 1).u(1, 1);
		b.u(1, 1).u(14, 8).u(0, 1).u(1, 1).u(5, 3).u(0, 1).u(1, 1).u(0x010101, 24).u(0, 4).u(1, 1).ue(2).ue(2).ue(4).ue(4);
		b.u(1, 1).u(1001, 32).u(60000, 32).u(0, 4).u(1, 1);
		byte[] sps = Bits.nal("4201", b.bytes());
		byte[] flv = cat(hex("1c00000000 0101 60000000 900000000000 5d f000 fc fd f8 f8 0000 0f 02 a0 0001 0004 40010c01 a1 0001"), new Bits().u(sps.length, 16).bytes(), sps);
		H265CodecConfigInfo info = H265Utils.decodeHVCC(flv, 5);
		assertEquals(1, info.getProfile());
		assertEquals(93, info.getLevel());
		assertEquals(1280, info.getFrameWidth());
		assertEquals(720, info.getFrameHeight());
		assertEquals(1706, info.getDisplayWidth());
		assertEquals(720, info.getDisplayHeight());
		assertEquals(60000 / 1001.0, info.getFrameRate(), 1e-9);
		assertEquals(4, info.getNALUnitLen());
	}
}
