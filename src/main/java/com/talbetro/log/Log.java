/*
 * All static calls share one logger field, so setLogger changes where every later message from any
 * caller goes. Each method returns whatever the current logger returns.
 */
package com.talbetro.log;

import java.util.Locale;

/**
 * Static log facade of the SDK. Messages go to the current {@link BaseLogger}, the Android log
 * unless another one is set. The printf forms format the message before it is handed on.
 */
public final class Log
{
	private static BaseLogger logger = new AndroidLogger();

	private Log()
	{
	}

	/**
	 * Replaces the logger that receives every message.
	 *
	 * @param newLogger the logger to use from now on
	 */
	public static void setLogger(BaseLogger newLogger)
	{
		// After null is passed here, every later call throws NullPointerException until another
		// logger is set.
		logger = newLogger;
	}

	public static int d(String tag, String msg)
	{
		return logger.d(tag, msg);
	}

	public static int d(String tag, String format, Object... args)
	{
		return logger.d(tag, format(format, args));
	}

	public static int e(String tag, String msg)
	{
		return logger.e(tag, msg);
	}

	/**
	 * With a Throwable as third argument this overload is chosen over the varargs one, so the
	 * exception reaches the logger instead of being formatted into the message.
	 */
	public static int e(String tag, String msg, Throwable tr)
	{
		return logger.e(tag, msg, tr);
	}

	public static int e(String tag, String format, Object... args)
	{
		return logger.e(tag, format(format, args));
	}

	public static int i(String tag, String msg)
	{
		return logger.i(tag, msg);
	}

	public static int i(String tag, String format, Object... args)
	{
		return logger.i(tag, format(format, args));
	}

	public static int w(String tag, String msg)
	{
		return logger.w(tag, msg);
	}

	public static int w(String tag, String format, Object... args)
	{
		return logger.w(tag, format(format, args));
	}

	private static String format(String format, Object... args)
	{
		// Locale.US keeps formatting independent of the device language: %.2f of 1.5 gives 1.50,
		// not 1,50 as under German. A literal percent sign must be written as %%.
		return String.format(Locale.US, format, args);
	}
}
