/*
 * Decodes the leading bytes of FLV audio and video packet bodies: codec id, frame type,
 * codec-config marker and composition offset. AMFPacket supplies those bytes through getFirstByte
 * and getSecondByte, which return 0 when the body is too short. getOnMetadataData parses a data
 * packet's body with AMFDataList and reads a few properties from its second item into an
 * OnMetadataBasic.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;

/**
 * Reads FLV audio and video tag headers (the first bytes of a packet) and onMetaData.
 */
public class FLVUtils
{
	/**
	 * Indexed by frame type. Slot 0 is never returned, because frameTypeToString accepts only 1 to
	 * 5.
	 */
	private static final String[] FRAME_TYPES = { "", "keyframe", "inter frame", "disposable inter frame", "generated keyframe", "video info/command frame" };

	public static int getVideoCodec(int firstByte)
	{
		// Takes the low nibble, so a first byte of 0x17 gives codec 7.
		return firstByte & 0x0f;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return getVideoCodec(packet.getFirstByte());
	}

	/** 1 key frame, 2 inter frame, 3 disposable inter frame, 4 generated key frame, 5 video info/command frame. */
	public static int getFrameType(int firstByte)
	{
		// Takes the high nibble, so a first byte of 0x17 gives frame type 1.
		return (firstByte >> 4) & 0x0f;
	}

	public static String frameTypeToString(int frameType)
	{
		return frameType > 0 && frameType < FRAME_TYPES.length ? FRAME_TYPES[frameType] : "unknown(" + frameType + ")";
	}

	/** A key frame of the video, not its codec config. */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// The size check keeps an empty body, whose first byte reads as 0, from counting. A key
		// frame whose second byte is 0 for one of the listed codecs is excluded as a config
		// packet.
		return packet.getType() == 9 && packet.getSize() > 0 && getFrameType(packet.getFirstByte()) == 1 && !isVideoCodecConfig(packet);
	}

	/** The codec config of a video codec that has one (packet type 0 after the first byte). */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		int codecId = getVideoCodec(packet.getFirstByte());
		return packet.getType() == 9 && packet.getSize() >= 2 && (codecId == 7 || codecId == 8 || codecId == 10 || codecId == 11 || codecId == 12) && packet.getSecondByte() == 0;
	}

	/** The codec config of an audio codec that has one (packet type 0 after the first byte). */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// Audio keeps its codec id in the high nibble, unlike video, so a first byte of 0xAF gives
		// 10.
		int codecId = (packet.getFirstByte() >> 4) & 0x0f;
		return packet.getType() == 8 && packet.getSize() >= 2 && (codecId == 9 || codecId == 10 || codecId == 12 || codecId == 13) && packet.getSecondByte() == 0;
	}

	/** The signed 24-bit composition time offset of an AVC/HEVC video packet (bytes 2 to 4). */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		// Reads three bytes unsigned, then shifts left and arithmetically right by 8 to copy bit
		// 23 into the top byte. For example, FF FF FE gives -2. The data must hold at least 5
		// bytes.
		return (BufferUtils.byteArrayToInt(data, 2, 3) << 8) >> 8;
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		// Any parse failure, such as an unknown AMF0 marker or a short buffer, lands in the catch
		// and yields null instead of an exception.
		try
		{
			AMFDataList list = new AMFDataList(packet.getData());
			// Only the second item is read. An ECMA array also passes this check, since
			// AMFDataMixedArray extends AMFDataObj.
			if (list.size() < 2 || !(list.get(1) instanceof AMFDataObj))
				return null;
			AMFDataObj values = (AMFDataObj) list.get(1);
			OnMetadataBasic meta = new OnMetadataBasic();
			meta.audiodatarate = getNumber(values.get("audiodatarate"));
			meta.videodatarate = getNumber(values.get("videodatarate"));
			meta.framerate = getNumber(values.get("framerate"));
			meta.videocodecid = getText(values.get("videocodecid"));
			meta.audiocodecid = getText(values.get("audiocodecid"));
			return meta;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static double getNumber(AMFData value)
	{
		// Only an AMF0 number (marker 0) counts; a missing value or one of another type gives 0.
		return value != null && value.getType() == 0 ? (Double) ((AMFDataItem) value).getValue() : 0;
	}

	private static String getText(AMFData value)
	{
		if (value == null || !(value instanceof AMFDataItem))
			return null;
		// A numeric id becomes its integer text, so 7.0 gives "7". A string or boolean gives its
		// text, a null item gives "null", and an object gives null.
		return value.getType() == 0 ? String.valueOf((int) getNumber(value)) : value.toString();
	}

	/** A video codec id from onMetaData: a number, or the codec's four-character code. */
	public static int videoCodecStringToId(String codec)
	{
		// codec must not be null, and the four-character codes are matched case-sensitively.
		if (codec.equals("avc1") || codec.equals("avc3"))
			return 7;
		if (codec.equals("hvc1") || codec.equals("hev1"))
			return 12;
		return toId(codec);
	}

	/** An audio codec id from onMetaData: a number, or the codec's four-character code. */
	public static int audioCodecStringToId(String codec)
	{
		if (codec.equals("mp4a"))
			return 10;
		if (codec.equals(".mp3"))
			return 2;
		return toId(codec);
	}

	private static int toId(String codec)
	{
		try
		{
			// Other text is trimmed and parsed as a decimal id, so " 7 " gives 7; unparseable text
			// gives -1.
			return Integer.parseInt(codec.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
