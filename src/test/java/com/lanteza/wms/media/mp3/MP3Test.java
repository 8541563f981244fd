package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.Bits;
import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;
import org.junit.Test;

public class MP3Test
{
	private static MP3HeaderData decode(String header)
	{
		MP3HeaderData data = new MP3HeaderData();
		int value = MP3BufferedDecoder.syncHeader((byte) 0, Bits.hex(header), data);
		assertEquals((int) Long.parseLong(header, 16), value);
		MP3BufferedDecoder.decodeHeader(value, 0, data);
		return data;
	}

	@Test
	public void decodesMPEG1Layer3JointStereo()
	{
		MP3HeaderData data = decode("fffb9064");
		assertEquals(34, MP3Utils.layerToObjectType(data.h_layer));
		assertEquals(1, data.h_mode);
		assertEquals(1152, MP3BufferedDecoder.samples_per_frame(data));
		assertEquals(44100, MP3BufferedDecoder.frequency(data));
	}

	@Test
	public void decodesMPEG2Layer3Mono()
	{
		MP3HeaderData data = decode("fff384c0");
		assertEquals(3, data.h_mode);
		assertEquals(576, MP3BufferedDecoder.samples_per_frame(data));
		assertEquals(24000, MP3BufferedDecoder.frequency(data));
		assertEquals(0, MP3BufferedDecoder.syncHeader((byte) 0, Bits.hex("fffbf000"), data));
	}
}
