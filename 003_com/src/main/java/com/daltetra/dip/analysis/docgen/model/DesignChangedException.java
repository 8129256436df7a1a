/*
 * Checked exception signalling that the design has changed; the constructors forward an optional
 * message and cause to Exception.
 */
package com.daltetra.dip.analysis.docgen.model;

/**
 * Thrown when the design has changed.
 */
public class DesignChangedException extends Exception {
	public DesignChangedException() {
		super();
	}

	public DesignChangedException(String message) {
		super(message);
	}

	public DesignChangedException(String message, Throwable cause) {
		super(message, cause);
	}
}
