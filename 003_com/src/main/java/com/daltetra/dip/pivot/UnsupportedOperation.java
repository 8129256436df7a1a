/*
 * Unchecked exception for operations the charting engine does not support, carrying either a fixed
 * default message or one the caller supplies.
 */
package com.daltetra.dip.pivot;

import org.apache.commons.lang.NotImplementedException;

public class UnsupportedOperation extends NotImplementedException {
	
	private static final long serialVersionUID = 1875300083006014190L;

	public UnsupportedOperation() {
		super("The charting engine doesn't support this operation");
	}
	
	public UnsupportedOperation(String msg) {
		super(msg);
	}
}
