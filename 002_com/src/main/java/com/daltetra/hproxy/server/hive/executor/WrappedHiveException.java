/*
 * Unchecked exception carrying a message and a cause; the query execution task catches it to clean
 * up before rethrowing.
 */
package com.daltetra.hproxy.server.hive.executor;

public class WrappedHiveException extends RuntimeException {
	private static final long serialVersionUID = -4732120600496278098L;

	public WrappedHiveException(String msg, Throwable t) {
		super(msg, t);
	}
}
