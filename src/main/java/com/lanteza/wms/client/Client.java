/*
 * One connected client. Each createStream adds a MediaStream numbered from 1, and doIdle gathers
 * what those streams have to play into a single buffer and writes it to the client's output. After
 * a successful write the write listener records the size, closing the current response tracker.
 * Chunk size, Flash version, referrer and live repeater capabilities are kept here for other code
 * to read through IClient.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A client connected to an application instance: its streams, and the RTMP output they are
 * played into.
 */
public class Client implements IClient
{
	/**
	 * Shared by all clients so each one gets a distinct id, starting at 1.
	 */
	private static final AtomicInteger clientIds = new AtomicInteger();

	private int clientId = clientIds.incrementAndGet();
	private IApplicationInstance appInstance = null;
	private OutputStream out = null;
	private List<MediaStream> streams = new ArrayList<MediaStream>();
	/**
	 * Starts at 128; only setSendChunkSize changes it.
	 */
	private int sendChunkSize = 128;
	private ClientWriteListener writeListener = new ClientWriteListener();
	private WMSProperties properties = new WMSProperties();
	private String flashVer = null;
	private String referrer = null;
	private int liveRepeaterCapabilities = 0;

	public Client(IApplicationInstance appInstance, OutputStream out)
	{
		this.appInstance = appInstance;
		this.out = out;
	}

	/** A new stream of this client (the createStream command). */
	public synchronized MediaStream createStream()
	{
		// Stream numbers follow the list length, so the first stream is 1 and the second is 2.
		MediaStream stream = new MediaStream(appInstance.getStreams(), this, streams.size() + 1);
		streams.add(stream);
		return stream;
	}

	/** Plays what is new of each of the client's streams into its output, as one write. */
	public synchronized void doIdle()
	{
		// Collecting into a buffer first gives the output one write per pass, and no write at all
		// when no stream produced bytes.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (MediaStream stream : streams)
			stream.play(buffer);
		if (buffer.size() == 0)
			return;
		try
		{
			buffer.writeTo(out);
			// This is skipped when the write throws, so a failed write leaves the pending tracker
			// open for the next pass. The error is logged, not thrown.
			writeListener.written(buffer.size());
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(Client.class).error("write failed: client " + clientId, e);
		}
	}

	public int getClientId()
	{
		return clientId;
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	/** Compares the client's Flash version ("WIN 11,2,202,235") with version, number by number: -1 older, 0 same, 1 newer; -1 without a version. */
	public int testFlashVersion(int[] version)
	{
		if (flashVer == null)
			return -1;
		// Drops everything up to the first space, so "WIN 11,2,202,235" gives 11, 2, 202, 235. A
		// missing part counts as 0, so version [11,2] against "WIN 11" gives -1. A part that is
		// not a number throws NumberFormatException.
		String[] numbers = flashVer.substring(flashVer.indexOf(' ') + 1).split(",");
		for (int i = 0; i < version.length; i++)
		{
			int number = i < numbers.length ? Integer.parseInt(numbers[i].trim()) : 0;
			if (number != version[i])
				return number < version[i] ? -1 : 1;
		}
		return 0;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
}
