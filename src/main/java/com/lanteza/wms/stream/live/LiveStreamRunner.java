package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands a published stream's packets and events, in order, to its handlers on a thread pool:
 * they are queued, and one task at a time works the queue until it is empty.
 */
abstract class LiveStreamRunner implements Runnable
{
	static final int PACKET = 1;
	static final int RESET = 2;
	static final int METADATA = 3;
	static final int CLOSE = 4;
	static final int SHUTDOWN = 5;

	class Action
	{
		int type = 0;
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;

		Action(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}

	protected IMediaStream stream = null;
	protected Map<String, ILiveStreamPacketHandler> handlers = new HashMap<String, ILiveStreamPacketHandler>();
	private ThreadPool threadPool = null;
	private List<Action> queue = new ArrayList<Action>();
	private boolean processingCompleted = true;

	LiveStreamRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	protected void queue(int type, AMFPacket packet, long timecode, boolean flag)
	{
		boolean execute = false;
		synchronized (queue)
		{
			queue.add(new Action(type, packet, timecode, flag));
			if (processingCompleted)
			{
				processingCompleted = false;
				execute = true;
			}
		}

		if (execute)
			threadPool.execute(this);
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(PACKET, packet, packet.getAbsTimecode(), false);
	}

	public void resetTimecodes()
	{
		queue(RESET, null, 0, false);
	}

	public void run()
	{
		while (true)
		{
			Action action = null;
			synchronized (queue)
			{
				if (queue.size() == 0)
				{
					processingCompleted = true;
					break;
				}
				action = queue.remove(0);
			}

			for (ILiveStreamPacketHandler handler : handlers.values())
			{
				try
				{
					process(handler, action);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamRunner.class).error("handler failed: " + stream.getContextStr(), e);
				}
			}
		}
	}

	protected void process(ILiveStreamPacketHandler handler, Action action)
	{
		if (action.type == PACKET)
			handler.handlePacket(action.packet);
		else if (action.type == RESET)
			handler.resetTimecodes();
	}
}
