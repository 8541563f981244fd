/*
 * A small working replacement, written for this project, for the buffered MPEG audio header reader of the
 * javazoom library (no served package has this buffered package): reads the 32-bit MPEG audio frame header.
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	private static final int[] FREQUENCIES = {44100, 48000, 32000};

	// the header as an int when it is a valid frame header, else 0
	public static int syncHeader(byte syncMode, byte[] frame, MP3HeaderData header)
	{
		int value = (frame[0] & 0xff) << 24 | (frame[1] & 0xff) << 16 | (frame[2] & 0xff) << 8 | (frame[3] & 0xff);
		if ((value >>> 21) != 0x7ff || ((value >>> 19) & 3) == 1 || ((value >>> 17) & 3) == 0 || ((value >>> 12) & 15) == 15 || ((value >>> 10) & 3) == 3)
			return 0;
		return value;
	}

	// h_version: 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5; h_sample_frequency: the sampling rate index
	public static void decodeHeader(int header, int unused, MP3HeaderData data)
	{
		data.h_version = (header >>> 19) & 3;
		data.h_layer = 4 - ((header >>> 17) & 3);
		data.h_sample_frequency = (header >>> 10) & 3;
		data.h_mode = (header >>> 6) & 3;
	}

	public static int samples_per_frame(MP3HeaderData data)
	{
		if (data.h_layer == 1)
			return 384;
		return data.h_layer == 3 && data.h_version != 3 ? 576 : 1152;
	}

	public static int frequency(MP3HeaderData data)
	{
		return FREQUENCIES[data.h_sample_frequency] >> (data.h_version == 3 ? 0 : data.h_version == 2 ? 1 : 2);
	}
}
