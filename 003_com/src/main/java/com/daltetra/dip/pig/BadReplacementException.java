/*
 * Checked exception that carries a message, an optional cause and an int line number, which
 * getErrorLine returns unchanged.
 */
package com.daltetra.dip.pig;

public class BadReplacementException extends Exception {
	private static final long serialVersionUID = -4450758254190522476L;
	private int line;

	public BadReplacementException(String msg, int line) {
		super(msg);
		this.line = line;
	}
	
	public BadReplacementException(String msg, Throwable t, int line) {
		super(msg, t);
		this.line = line;
	}
	
	public int getErrorLine() {
		return line;
	}
}
