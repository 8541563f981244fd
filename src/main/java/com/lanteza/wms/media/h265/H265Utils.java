package com.lanteza.wms.media.h265;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.BitReader;

public class H265Utils
{
	public static H265CodecConfigInfo decodeHVCC(byte[] data, int offset)
	{
		return decodeHVCC(data, offset, data.length - offset);
	}

	// HEVCDecoderConfigurationRecord (ISO/IEC 14496-15 8.3.3.1) and its SPS (ITU-T H.265 7.3.2.2 and E.2.1)
	public static H265CodecConfigInfo decodeHVCC(byte[] data, int offset, int len)
	{
		try
		{
			H265CodecConfigInfo info = new H265CodecConfigInfo();
			info.profile = data[offset + 1] & 0x1f;
			info.level = data[offset + 12] & 0xff;
			info.nalUnitLen = (data[offset + 21] & 0x03) + 1;
			int arrays = data[offset + 22] & 0xff;
			int p = offset + 23;
			for (int i = 0; i < arrays && p < offset + len; i++)
			{
				int type = data[p] & 0x3f;
				int count = BufferUtils.byteArrayToInt(data, p + 1, 2);
				p += 3;
				for (int j = 0; j < count; j++)
				{
					int size = BufferUtils.byteArrayToInt(data, p, 2);
					if (type == 33)
					{
						decodeSPS(info, new BitReader(BitReader.unescape(data, p + 4, size - 2), 0));
						return info;
					}
					p += 2 + size;
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private static void decodeSPS(H265CodecConfigInfo info, BitReader r)
	{
		r.skip(4);
		int maxSubLayers = r.read(3);
		r.skip(1 + 96);
		// sub-layer profile (88 bits) and level (8 bits) present flags, then reserved bits up to 8 sub-layers
		int skip = maxSubLayers > 0 ? 2 * (8 - maxSubLayers) : 0;
		for (int i = 0; i < maxSubLayers; i++)
			skip += r.read(1) * 88 + r.read(1) * 8;
		r.skip(skip);
		r.ue();
		int chroma = r.ue();
		if (chroma == 3)
			r.skip(1);
		int width = r.ue();
		int height = r.ue();
		if (r.read(1) == 1)
		{
			int subWidth = chroma == 1 || chroma == 2 ? 2 : 1;
			int subHeight = chroma == 1 ? 2 : 1;
			width -= subWidth * (r.ue() + r.ue());
			height -= subHeight * (r.ue() + r.ue());
		}
		r.ue();
		r.ue();
		int pocBits = r.ue() + 4;
		for (int i = r.read(1) == 1 ? 0 : maxSubLayers; i <= maxSubLayers; i++)
		{
			r.ue();
			r.ue();
			r.ue();
		}
		for (int i = 0; i < 6; i++)
			r.ue();
		if (r.read(1) == 1 && r.read(1) == 1)
		{
			for (int sizeId = 0; sizeId < 4; sizeId++)
			{
				for (int matrixId = 0; matrixId < 6; matrixId += sizeId == 3 ? 3 : 1)
				{
					if (r.read(1) == 0)
					{
						r.ue();
						continue;
					}
					if (sizeId > 1)
						r.se();
					for (int k = Math.min(64, 1 << (4 + (sizeId << 1))); k > 0; k--)
						r.se();
				}
			}
		}
		r.skip(2);
		if (r.read(1) == 1)
		{
			r.skip(8);
			r.ue();
			r.ue();
			r.skip(1);
		}
		// short-term reference picture sets: a predicted set reads flags for each delta POC of the set before it, plus one
		int sets = r.ue();
		int[] deltaPocs = new int[sets];
		for (int s = 0; s < sets; s++)
		{
			if (s != 0 && r.read(1) == 1)
			{
				r.skip(1);
				r.ue();
				for (int j = 0; j <= deltaPocs[s - 1]; j++)
				{
					if (r.read(1) == 1 || r.read(1) == 1)
						deltaPocs[s]++;
				}
			}
			else
			{
				deltaPocs[s] = r.ue() + r.ue();
				for (int j = 0; j < deltaPocs[s]; j++)
				{
					r.ue();
					r.skip(1);
				}
			}
		}
		if (r.read(1) == 1)
			r.skip(r.ue() * (pocBits + 1));
		r.skip(2);
		int[] sar = {1, 1};
		if (r.read(1) == 1)
		{
			sar = r.readVUIHead();
			r.skip(3);
			if (r.read(1) == 1)
			{
				r.ue();
				r.ue();
				r.ue();
				r.ue();
			}
			if (r.read(1) == 1)
			{
				long units = r.readLong(32);
				info.frameRate = (double) r.readLong(32) / units;
			}
		}
		info.frameWidth = width;
		info.frameHeight = height;
		int[] display = BitReader.displaySize(width, height, sar);
		info.displayWidth = display[0];
		info.displayHeight = display[1];
	}
}
