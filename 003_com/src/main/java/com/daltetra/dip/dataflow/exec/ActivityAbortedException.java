package com.daltetra.dip.dataflow.exec;

/**
 * Exception raised when the activity has been aborted 
 */
public class ActivityAbortedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Always carries the same fixed message, with no cause attached.
	 */
	public ActivityAbortedException() {
		super("Activity aborted by user !");
	}
}
