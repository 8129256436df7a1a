/*
 * Checked exception signalling failure to retrieve a last-modified time, carrying a message and
 * optionally an underlying cause.
 */
package com.daltetra.dip.sql;

public class LastModifiedTimeRetrievalException extends Exception {

	private static final long serialVersionUID = 1104439959757429374L;
	
	public LastModifiedTimeRetrievalException(String message) {
		super(message);
	}
	
	public LastModifiedTimeRetrievalException(String message, Exception e) {
		super(message, e);
	}
	

}
