/*
 * Terminal output: end, cancel and memory-limit calls are no-ops, so only emitRow is left to
 * subclasses.
 */
package com.daltetra.dip.datalayer;

public abstract class SinkProcessorOutput implements ProcessorOutput {

	@Override
	public void lastRowEmitted() throws Exception {
	}

	@Override
	public void cancel() throws Exception {
	}

	@Override
	public void setMaxMemoryUsed(long max) {
	}

}
