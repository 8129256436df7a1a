/*
 * Checked exception that carries a step's index and type together with the Throwable that caused
 * it.
 */
package com.daltetra.dip.shaker.server;

public class StepInitException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public int stepIdx;
	public String stepType;
	public StepInitException(int stepIdx, String stepType, Throwable cause) {
		// The message is fixed text, so handlers should read stepIdx, stepType and getCause() for
		// details.
		super("Message is not important", cause);
		this.stepIdx = stepIdx;
		this.stepType = stepType;
	}
}
