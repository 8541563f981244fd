package com.lanteza.wms.media.mpeg4;

import static com.lanteza.wms.media.Bits.cat;
import static com.lanteza.wms.media.Bits.hex;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.Bits;
import org.junit.Test;

public class MPEG4Test
{
	@Test
	public void decodesVOL()
	{
		// profile/level 0xf5, VOL with layer id, extended PAR 64:45, VBV parameters, 30000/1001 fixed rate, 720x576
		Bits b = new Bits().u(0, 1).u(1, 8).u(1, 1).u(2, 4).u(1, 3).u(15, 4).u(64, 8).u(45, 8).u(1, 1).u(1, 2).u(0, 1).u(1, 1).u(0, 79);
		b.u(0, 2).u(1, 1).u(30000, 16).u(1, 1).u(1, 1).u(1001, 15).u(1, 1).u(720, 13).u(1, 1).u(576, 13).u(1, 1);
		byte[] data = cat(hex("0900000000 000001b0f5 000001b509 00000100 00000120"), b.bytes());
		MPEG4CodecConfigInfo info = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
		assertEquals(15, info.profile);
		assertEquals(5, info.level);
		assertEquals(720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(1024, info.displayWidth);
		assertEquals(576, info.displayHeight);
		assertEquals(30000 / 1001.0, info.frameRate, 1e-9);
	}
}
