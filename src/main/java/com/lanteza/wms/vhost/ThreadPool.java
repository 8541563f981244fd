package com.lanteza.wms.vhost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A fixed pool of daemon threads that runs the vhost's tasks.
 */
public class ThreadPool
{
	private ExecutorService executor = null;

	public ThreadPool(int threads)
	{
		this.executor = Executors.newFixedThreadPool(threads, new ThreadFactory()
		{
			public Thread newThread(Runnable runnable)
			{
				Thread thread = new Thread(runnable);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void execute(Runnable runnable)
	{
		executor.execute(runnable);
	}
}
