/*
 * A Callable task that also reports a description, a timeout in milliseconds and a status, and
 * receives its own result or exception.
 */
package com.pridaria.interact.util;

import java.util.concurrent.Callable;

public interface InteractCallable<V> extends Callable<V> {
	public enum Status {
		NEW, SUCCESS, FAILURE
	}
	
	public String getDescription();
	public int getTimeoutInMillis();

	public Status getStatus();
	
	public void handleResult(V result);
	public void handleException(Exception e);
}
