package com.lanteza.wms.media;

import java.util.Arrays;

/**
 * Reads big-endian bit fields and exp-Golomb codes, shared by the codec config parsers.
 */
public class BitReader
{
	private static final int[] SAR_W = {1, 1, 12, 10, 16, 40, 24, 20, 32, 80, 18, 15, 64, 160, 4, 3, 2};
	private static final int[] SAR_H = {1, 1, 11, 11, 11, 33, 11, 11, 11, 33, 11, 11, 33, 99, 3, 2, 1};

	private byte[] data = null;
	private int pos = 0;

	public BitReader(byte[] data, int offset)
	{
		this.data = data;
		this.pos = offset * 8;
	}

	public long readLong(int bits)
	{
		long value = 0;
		for (int i = 0; i < bits; i++, pos++)
			value = (value << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
		return value;
	}

	public int read(int bits)
	{
		return (int) readLong(bits);
	}

	public void skip(int bits)
	{
		pos += bits;
	}

	public void align()
	{
		pos = (pos + 7) & ~7;
	}

	public int ue()
	{
		int zeros = 0;
		while (read(1) == 0)
			zeros++;
		return (1 << zeros) - 1 + read(zeros);
	}

	public int se()
	{
		int k = ue();
		return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
	}

	// the start of H.264/H.265 VUI, aspect ratio to chroma location: the sample aspect ratio (with Extended_SAR) as {sarWidth, sarHeight}
	public int[] readVUIHead()
	{
		int[] sar = {1, 1};
		if (read(1) == 1)
		{
			int idc = read(8);
			sar = idc == 255 ? new int[] {read(16), read(16)} : sar(idc);
		}
		if (read(1) == 1)
			skip(1);
		if (read(1) == 1)
		{
			skip(4);
			if (read(1) == 1)
				skip(24);
		}
		if (read(1) == 1)
		{
			ue();
			ue();
		}
		return sar;
	}

	// width and height scaled by the sample aspect ratio {sarWidth, sarHeight}, each only upward
	public static int[] displaySize(int width, int height, int[] sar)
	{
		return new int[] {sar[0] > sar[1] ? width * sar[0] / sar[1] : width, sar[1] > sar[0] ? height * sar[1] / sar[0] : height};
	}

	public static int[] sar(int idc)
	{
		return idc < SAR_W.length ? new int[] {SAR_W[idc], SAR_H[idc]} : new int[] {1, 1};
	}

	// NAL unit payload with the emulation prevention bytes (00 00 03) removed
	public static byte[] unescape(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		int n = 0;
		int zeros = 0;
		for (int i = offset; i < offset + len; i++)
		{
			if (zeros >= 2 && data[i] == 3)
			{
				zeros = 0;
				continue;
			}
			out[n++] = data[i];
			zeros = data[i] == 0 ? zeros + 1 : 0;
		}
		return Arrays.copyOf(out, n);
	}
}
