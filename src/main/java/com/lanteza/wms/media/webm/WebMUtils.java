package com.lanteza.wms.media.webm;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.Arrays;

/**
 * Reads a Matroska TrackEntry (EBML element 0xAE, or its children directly).
 */
public class WebMUtils
{
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(int codecId, byte[] data, int offset, int len)
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		info.setCodecId(codecId);
		info.setAudioChannels(1);
		info.setAudioSampleFrequency(8000);
		readElements(data, offset, offset + len, info, null);
		return info;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(int codecId, byte[] data, int offset, int len)
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(codecId);
		readElements(data, offset, offset + len, null, info);
		if (info.getDisplayWidth() == 0)
			info.setDisplayWidth(info.getVideoWidth());
		if (info.getDisplayHeight() == 0)
			info.setDisplayHeight(info.getVideoHeight());
		return info;
	}

	private static void readElements(byte[] data, int p, int end, MediaCodecInfoAudio audio, MediaCodecInfoVideo video)
	{
		while (p < end)
		{
			// element ID keeps its length marker, the size drops it
			int idLen = Integer.numberOfLeadingZeros(data[p] & 0xff) - 23;
			int id = BufferUtils.byteArrayToInt(data, p, idLen);
			p += idLen;
			int sizeLen = Integer.numberOfLeadingZeros(data[p] & 0xff) - 23;
			int size = (int) (BufferUtils.byteArrayToLong(data, p, sizeLen) & ((1L << (7 * sizeLen)) - 1));
			p += sizeLen;
			long value = size <= 8 ? BufferUtils.byteArrayToLong(data, p, size) : 0;
			if (id == 0xae || id == 0xe0 || id == 0xe1)
				readElements(data, p, p + size, audio, video);
			else if (id == 0x63a2 && audio != null)
				audio.setCodecConfig(Arrays.copyOfRange(data, p, p + size));
			else if (id == 0x63a2)
				video.setCodecConfig(Arrays.copyOfRange(data, p, p + size));
			else if (id == 0xb5 && audio != null)
				audio.setAudioSampleFrequency((int) (size == 4 ? Float.intBitsToFloat((int) value) : Double.longBitsToDouble(value)));
			else if (id == 0x9f && audio != null)
				audio.setAudioChannels((int) value);
			else if (video != null && id == 0xb0)
				video.setVideoWidth((int) value);
			else if (video != null && id == 0xba)
				video.setVideoHeight((int) value);
			else if (video != null && id == 0x54b0)
				video.setDisplayWidth((int) value);
			else if (video != null && id == 0x54ba)
				video.setDisplayHeight((int) value);
			else if (video != null && id == 0x23e383)
				video.setFrameRate(1000000000.0 / value);
			p += size;
		}
	}
}
