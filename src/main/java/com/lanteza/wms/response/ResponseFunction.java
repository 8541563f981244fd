/*
 * Builds one outgoing message and writes it through a chunk-stream object. The message holds a
 * name, then two command fields when the type is 20, then every added body, all serialized
 * together as one AMF list. Callers set the name, source, type and timecode and add bodies, then
 * call write. The setters only store values, so the order in which they are called doesn't matter.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A command (type 20) or data (type 18) message sent to a client.
 */
public class ResponseFunction
{
	private IClient client = null;
	private AMFObj amfObj = null;
	private String name = null;
	private int src = 0;
	private int type = 20;
	private long timecode = 0;
	private List<AMFData> bodies = new ArrayList<AMFData>();

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public void createSeekMessage(String name)
	{
		this.name = name;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void addBody(AMFData body)
	{
		bodies.add(body);
	}

	/**
	 * Returns the byte count reported by amfObj.write. When that call throws an IOException, the
	 * exception is logged and 0 is returned instead of being rethrown.
	 */
	public int write(OutputStream out, boolean newHeader, int chunkSize)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(name));
		// Type 18 data messages skip the 0.0 and empty command fields. For example, onPlayStatus
		// goes out as its name followed directly by the status object.
		if (type == 20)
		{
			list.add(new AMFDataItem(0.0));
			list.add(new AMFDataItem());
		}
		for (int i = 0; i < bodies.size(); i++)
			list.add(bodies.get(i));
		byte[] data = list.serialize();
		// setNew is called only when newHeader is true, so passing false leaves whatever state the
		// chunk-stream object already had.
		if (newHeader)
			amfObj.setNew(true);
		try
		{
			return amfObj.write(out, src, type, timecode, data, 0, data.length, chunkSize, null);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("write", e);
			return 0;
		}
	}
}
