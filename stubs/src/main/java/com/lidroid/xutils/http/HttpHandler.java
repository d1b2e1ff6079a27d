/*
 * Stand-in for the xUtils class com.lidroid.xutils.http.HttpHandler: the handle of a request that
 * yields a T; cancel() marks it cancelled.
 */
package com.lidroid.xutils.http;

public class HttpHandler<T> {
	private volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
