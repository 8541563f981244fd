package com.lanteza.wms.media.webm;

import static com.lanteza.wms.media.Bits.hex;
import static org.junit.Assert.*;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import org.junit.Test;

public class WebMTest
{
	@Test
	public void readsAudioTrackEntry()
	{
		// TrackEntry { TrackNumber 1, CodecPrivate 010203, Audio { SamplingFrequency 48000.0 (double), Channels 2 } }
		byte[] data = hex("af00 ae98 d78101 63a283010203 e18d b58840e7700000000000 9f8102");
		MediaCodecInfoAudio info = WebMUtils.webmTrackToAudioCodecConfig(9, data, 2, data.length - 2);
		assertEquals(9, info.getCodecId());
		assertEquals(48000, info.getAudioSampleFrequency());
		assertEquals(2, info.getAudioChannels());
		assertArrayEquals(hex("010203"), info.getCodecConfig());
	}

	@Test
	public void readsVideoTrackChildren()
	{
		// DefaultDuration 40 ms, Video { PixelWidth 1280, PixelHeight 720, DisplayWidth 1920 }
		byte[] data = hex("1700000000 23e3838402625a00 e08d b0820500 ba8202d0 54b0820780");
		MediaCodecInfoVideo info = WebMUtils.webmTrackToVideoCodecConfig(8, data, 5, data.length - 5);
		assertEquals(1280, info.getVideoWidth());
		assertEquals(720, info.getVideoHeight());
		assertEquals(1920, info.getDisplayWidth());
		assertEquals(720, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 1e-9);
	}
}
