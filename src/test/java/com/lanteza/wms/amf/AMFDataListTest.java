package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class AMFDataListTest
{
	@Test
	public void roundTrip()
	{
		AMFDataMixedArray array = new AMFDataMixedArray();
		array.put("w", new AMFDataItem(640.0));
		array.put("c", new AMFDataItem("avc"));
		AMFDataObj obj = new AMFDataObj();
		obj.put("z", new AMFDataItem(false));
		obj.put("a", array);
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(2.5));
		list.add(new AMFDataItem(true));
		list.add(new AMFDataItem());
		list.add(obj);
		list.add(0, new AMFDataItem("name"));

		AMFDataList read = new AMFDataList(list.serialize());
		assertEquals(5, read.size());
		int[] types = { 2, 0, 1, 5, 3 };
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], read.get(i).getType());
		assertEquals("name", read.getString(0));
		assertEquals(2.5, ((AMFDataItem) read.get(1)).getValue());
		assertEquals(Boolean.TRUE, ((AMFDataItem) read.get(2)).getValue());
		assertEquals(null, ((AMFDataItem) read.get(3)).getValue());
		AMFDataObj readObj = (AMFDataObj) read.get(4);
		assertEquals(Arrays.asList("z", "a"), readObj.getKeys());
		assertEquals(Boolean.FALSE, ((AMFDataItem) readObj.get("z")).getValue());
		AMFDataMixedArray readArray = (AMFDataMixedArray) readObj.get("a");
		assertEquals(8, readArray.getType());
		assertEquals(Arrays.asList("w", "c"), readArray.getKeys());
		assertEquals(640.0, ((AMFDataItem) readArray.get("w")).getValue());
		assertEquals("avc", readArray.get("c").toString());
	}

	@Test
	public void exactBytes()
	{
		AMFDataMixedArray array = new AMFDataMixedArray();
		array.put("x", new AMFDataItem(true));
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("ab"));
		list.add(new AMFDataItem(1.0));
		list.add(array);
		byte[] expected = { 2, 0, 2, 'a', 'b', 0, 0x3F, (byte) 0xF0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 1, 0, 1, 'x', 1, 1, 0, 0, 9 };
		assertArrayEquals(expected, list.serialize());

		byte[] longAndUndefined = { 9, 12, 0, 0, 0, 1, 'c', 6 };
		AMFDataList read = new AMFDataList(longAndUndefined, 1, 7);
		assertEquals(2, read.size());
		assertEquals("c", read.getString(0));
		assertEquals(5, read.get(1).getType());
	}
}
