package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private Logger logger = null;

	WMSLogger(String name)
	{
		this.logger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		logger.log(Level.FINE, message);
	}

	public void info(String message)
	{
		logger.log(Level.INFO, message);
	}

	public void info(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		logger.log(Level.INFO, category + " " + event + " " + status + " " + (stream == null ? "" : stream.getContextStr()) + " " + context + (message == null ? "" : " " + message));
	}

	public void warn(String message)
	{
		logger.log(Level.WARNING, message);
	}

	public void warn(String message, Throwable t)
	{
		logger.log(Level.WARNING, message, t);
	}

	public void error(String message)
	{
		logger.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable t)
	{
		logger.log(Level.SEVERE, message, t);
	}
}
