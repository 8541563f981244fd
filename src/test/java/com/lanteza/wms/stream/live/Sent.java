/*
 * Renders messages that RTMPReader parsed from a client's output as short text lines for tests to
 * compare, and feeds a receiver the fixture stream. lines renders a slice of a message list
 * through line. publishAt sends both codec configs at start, before any stream data.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.util.RTMPReader.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * What a client was sent, a line a message: "type timecode" and its status code, its data
 * object or name, or the first two bytes of its body in hex.
 */
public class Sent
{
	public static String line(Message m)
	{
		String text = m.type + " " + m.timecode + " ";
		// Only types 18 and 20 are decoded as AMF; any other shows at most two body bytes, e.g.
		// type 9 at 40 with body 17 01 gives "9 40 1701".
		if (m.type != 18 && m.type != 20)
		{
			for (int i = 0; i < m.body.length && i < 2; i++)
				text += String.format("%02x", m.body[i]);
			return text;
		}
		AMFDataList list = m.amf();
		// The last AMF value picks the form: a non-object gives the list's first string, an object
		// its code or else all its pairs.
		AMFData last = list.get(list.size() - 1);
		if (!(last instanceof AMFDataObj))
			return text + list.getString(0);
		AMFDataObj obj = (AMFDataObj) last;
		if (obj.get("code") != null)
			return text + obj.get("code");
		String values = "";
		for (Object key : obj.getKeys())
			values += (values.isEmpty() ? "" : ",") + key + "=" + obj.get((String) key);
		return text + "{" + values + "}";
	}

	public static List<String> lines(List<Message> messages, int from, int to)
	{
		List<String> lines = new ArrayList<String>();
		// from is inclusive, to exclusive.
		for (int i = from; i < to; i++)
			lines.add(line(messages.get(i)));
		return lines;
	}

	/** Publishes codec configs at start and then seconds of the fixture's stream from there. */
	public static void publishAt(ILiveReceiver receiver, long start, int seconds)
	{
		LiveFixture.send(receiver, 9, LiveFixture.AVC_CONFIG, start);
		LiveFixture.send(receiver, 8, LiveFixture.AAC_CONFIG, start);
		LiveFixture.stream(receiver, start, seconds);
	}
}
