/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.daltetra.dip.exceptions;

public class EngineNotAvailableException extends Exception {
    private static final long serialVersionUID = 1L;
    
	public EngineNotAvailableException(String message) {
		super(message);
	}
}
