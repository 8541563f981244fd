package com.lanteza.wms.media.mpeg2;

import static com.lanteza.wms.media.Bits.cat;
import static com.lanteza.wms.media.Bits.hex;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.Bits;
import org.junit.Test;

public class MPEG2Test
{
	@Test
	public void decodesSequenceHeaderAndExtension()
	{
		// 720x576, 16:9, 25 fps doubled by frame_rate_extension_n 1, Main profile at Main level
		byte[] header = new Bits().u(720, 12).u(576, 12).u(3, 4).u(3, 4).u(5000, 18).u(1, 1).u(112, 10).u(0, 3).bytes();
		byte[] extension = new Bits().u(1, 4).u(0x48, 8).u(0, 1).u(1, 2).u(0, 16).u(1, 1).u(0, 9).u(1, 2).u(0, 5).bytes();
		byte[] data = cat(hex("0900000000 000001b3"), header, hex("000001b5"), extension, hex("000001b8"));
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
		assertEquals(4, info.profile);
		assertEquals(8, info.level);
		assertEquals(720, info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(1024, info.displayWidth);
		assertEquals(576, info.displayHeight);
		assertEquals(50.0, info.frameRate, 1e-9);
	}
}
