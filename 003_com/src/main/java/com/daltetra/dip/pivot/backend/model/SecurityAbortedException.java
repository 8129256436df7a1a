/*
 * An unchecked IllegalArgumentException whose message is taken as given or built with
 * String.format.
 */
package com.daltetra.dip.pivot.backend.model;

public class SecurityAbortedException extends IllegalArgumentException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * A lone String binds here over the varargs overload, so it is never formatted.
	 */
	public SecurityAbortedException(String msg) {
		super(msg);
	}

	public SecurityAbortedException(String format, Object ... args) {
		super(String.format(format, args));
	}
}
