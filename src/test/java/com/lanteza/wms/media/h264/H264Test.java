package com.lanteza.wms.media.h264;

import static com.lanteza.wms.media.Bits.cat;
import static com.lanteza.wms.media.Bits.hex;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.Bits;
import org.junit.Test;

public class H264Test
{
	@Test
	public void decodesHighProfileSPS()
	{
		// High 4.0, 4:2:0, scaling list 0 ended by a zero scale, list 6 all 64 deltas, POC type 1, 1920x1088 cropped by 4 (x2) at the bottom, SAR 4:3, 50/(2*1)
		Bits b = new Bits().u(100, 8).u(0, 8).u(40, 8).ue(0).ue(1).ue(0).ue(0).u(0, 1).u(1, 1);
		b.u(1, 1).se(-8).u(0, 5).u(1, 1);
		for (int i = 0; i < 64; i++)
			b.se(0);
		b.u(0, 1);
		b.ue(0).ue(1).u(0, 1).se(1).se(-1).ue(1).se(2).ue(4).u(0, 1).ue(119).ue(67).u(1, 1).u(1, 1).u(1, 1).ue(0).ue(0).ue(0).ue(4);
		b.u(1, 1).u(1, 1).u(255, 8).u(4, 16).u(3, 16).u(0, 1).u(1, 1).u(5, 3).u(0, 1).u(1, 1).u(0x010101, 24).u(0, 1);
		b.u(1, 1).u(1, 32).u(50, 32).u(1, 1).u(0, 4).u(1, 1);
		byte[] sps = Bits.nal("67", b.bytes());
		byte[] pps = hex("68ee3c80");
		byte[] flv = cat(hex("1700000000 01640028ffe1"), new Bits().u(sps.length, 16).bytes(), sps, hex("010004"), pps);
		H264CodecConfigInfo info = H264Utils.decodeAVCC(flv, 5);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		assertEquals(2560, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(25.0, info.frameRate, 1e-9);
		assertEquals(4, info.getNALUnitLen());
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(flv, 5, flv.length - 5);
		assertArrayEquals(sps, parts.sps);
		assertArrayEquals(pps, parts.ppss.get(0));
	}

	@Test
	public void splitsStartCodesAndFindsFrameType()
	{
		byte[] mixed = hex("1701000000 0000000e 09f0 00000001 060580 000001 6588 00000002 419a");
		byte[] fixed = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 3);
		assertArrayEquals(hex("1701000000 00000002 09f0 00000003 060580 00000002 6588 00000002 419a"), fixed);
		byte[] longOnly = H264Utils.fixH264VideoNALLenStartcodeMix(mixed, 5, mixed.length - 5, 4);
		assertArrayEquals(hex("1701000000 00000002 09f0 00000008 060580 000001 6588 00000002 419a"), longOnly);
		assertEquals(1, H264Utils.extractFrameType(fixed, 5, fixed.length - 5, 4));
		assertEquals(2, H264Utils.extractFrameType(hex("00000002 09f0 00000002 419a"), 0, 12, 4));
		assertEquals(3, H264Utils.extractFrameType(hex("0002 0190"), 0, 4, 2));
		assertEquals(-1, H264Utils.extractFrameType(hex("00000002 09f0"), 0, 6, 4));
	}

	@Test
	public void rewritesSEIMessages()
	{
		AMFPacket packet = new AMFPacket(9, 0, 0);
		packet.setDataBuffer(hex("1701000000 00000002 09f0 00000008 06 050300000301 80 00000005 06 01017f 80 00000002 6588"));
		H264SEIMessages sei = H264SEIMessages.extractSEIMessages(packet, 4);
		assertEquals(2, sei.getMessages().size());
		assertEquals(5, sei.getMessages().get(0).getPayloadType());
		assertArrayEquals(hex("000001"), sei.getMessages().get(0).getPayload());
		assertArrayEquals(hex("7f"), sei.getMessages().get(1).getPayload());
		sei.removeMessage(1);
		sei.addMessage(300, new byte[3]);
		assertTrue(sei.isModified());
		sei.injectSEIMessages(packet, 4);
		assertArrayEquals(hex("1701000000 00000002 09f0 0000000f 06 0503000003 01 ff2d03 00000300 80 00000002 6588"), packet.getData());
		assertEquals(300, H264SEIMessages.extractSEIMessages(packet, 4).getMessages().get(1).getPayloadType());
	}
}
