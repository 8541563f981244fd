/*
 * A plain holder filled by FLVUtils.getOnMetadataData. A value left at 0 or null means the
 * property was absent or of another type.
 */
package com.lanteza.util;

/**
 * The basic values of a stream's onMetaData: data rates in kbit/s, frame rate, codec ids.
 */
public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
	public double framerate = 0;
	public String videocodecid = null;
	public String audiocodecid = null;
}
