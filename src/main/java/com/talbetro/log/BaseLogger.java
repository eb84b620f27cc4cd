/*
 * Abstract logger with one abstract method per Android log level (d, e, i, v, w and wtf), each in
 * a plain form and a form that adds a Throwable. w and wtf also take a Throwable with no message.
 */
package com.talbetro.log;

/**
 * Destination of the {@link Log} facade. Each method writes one message and returns the number of
 * bytes written, as android.util.Log does.
 */
public abstract class BaseLogger
{
	public abstract int d(String tag, String msg);

	public abstract int d(String tag, String msg, Throwable tr);

	public abstract int e(String tag, String msg);

	public abstract int e(String tag, String msg, Throwable tr);

	public abstract int i(String tag, String msg);

	public abstract int i(String tag, String msg, Throwable tr);

	public abstract int v(String tag, String msg);

	public abstract int v(String tag, String msg, Throwable tr);

	public abstract int w(String tag, String msg);

	public abstract int w(String tag, String msg, Throwable tr);

	public abstract int w(String tag, Throwable tr);

	public abstract int wtf(String tag, String msg);

	public abstract int wtf(String tag, String msg, Throwable tr);

	public abstract int wtf(String tag, Throwable tr);
}
