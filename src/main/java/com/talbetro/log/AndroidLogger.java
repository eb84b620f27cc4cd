/*
 * Logger whose every method forwards its arguments unchanged to the android.util.Log call of the
 * same name and returns that call's int result, adding no filtering or formatting of its own.
 */
package com.talbetro.log;

/**
 * Log utility that passes calls through to the Android Log utility.
 *
 */
@SuppressWarnings("unused")
public final class AndroidLogger extends BaseLogger
{
	/**
	 * The overloads with a Throwable pass it on, so android.util.Log appends its stack trace to
	 * the entry.
	 */
	@Override
	public int d(String tag, String msg)
	{
		return android.util.Log.d(tag, msg);
	}

	@Override
	public int d(String tag, String msg, Throwable tr)
	{
		return android.util.Log.d(tag, msg, tr);
	}

	@Override
	public int e(String tag, String msg)
	{
		return android.util.Log.e(tag, msg);
	}

	@Override
	public int e(String tag, String msg, Throwable tr)
	{
		return android.util.Log.e(tag, msg, tr);
	}

	@Override
	public int i(String tag, String msg)
	{
		return android.util.Log.i(tag, msg);
	}

	@Override
	public int i(String tag, String msg, Throwable tr)
	{
		return android.util.Log.i(tag, msg, tr);
	}

	@Override
	public int v(String tag, String msg)
	{
		return android.util.Log.v(tag, msg);
	}

	@Override
	public int v(String tag, String msg, Throwable tr)
	{
		return android.util.Log.v(tag, msg, tr);
	}

	@Override
	public int w(String tag, String msg)
	{
		return android.util.Log.w(tag, msg);
	}

	@Override
	public int w(String tag, String msg, Throwable tr)
	{
		return android.util.Log.w(tag, msg, tr);
	}

	/**
	 * Logs the throwable alone under the tag, with no message text.
	 */
	@Override
	public int w(String tag, Throwable tr)
	{
		return android.util.Log.w(tag, tr);
	}

	/**
	 * The wtf overloads forward to android.util.Log.wtf, whose handling of the entry is decided by
	 * the platform.
	 */
	@Override
	public int wtf(String tag, String msg)
	{
		return android.util.Log.wtf(tag, msg);
	}

	@Override
	public int wtf(String tag, String msg, Throwable tr)
	{
		return android.util.Log.wtf(tag, msg, tr);
	}

	@Override
	public int wtf(String tag, Throwable tr)
	{
		return android.util.Log.wtf(tag, tr);
	}
}
