/*
 * Base for outputs placed in front of another ProcessorOutput: end-of-stream, cancel and
 * memory-limit calls are passed to downstream when it is set and dropped when it is null, and
 * subclasses supply emitRow.
 */
package com.daltetra.dip.datalayer;

public abstract class FilteringProcessorOutput implements ProcessorOutput {
	
	protected ProcessorOutput downstream;
	
	/**
	 * Downstream may be attached later through setDownstream.
	 */
	public FilteringProcessorOutput() {
        this(null);
    }
	
	public FilteringProcessorOutput(ProcessorOutput downstream) {
		this.downstream = downstream;
	}
	
	public void setDownstream(ProcessorOutput downstream) {
		this.downstream = downstream;
	}

	@Override
	public void lastRowEmitted() throws Exception {
		if (downstream != null) {
			downstream.lastRowEmitted();
		}		
	}

	@Override
	public void cancel() throws Exception {
		if (downstream != null) {
			downstream.cancel();
		}		
	}
	
	@Override
	public void setMaxMemoryUsed(long size) {
		if (downstream != null) {
			downstream.setMaxMemoryUsed(size);
		}		
	}
}
