/*
 * An AMF0 ECMA array. It is parsed and stored like an object, but marker 8 makes serialize also
 * write its entry count.
 */
package com.lanteza.wms.amf;

/**
 * An AMF0 ECMA array: an object written with its count.
 */
public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return 8;
	}
}
