package com.daltetra.dip.datalayer;

public interface ProcessorOutput {
	public void emitRow(Row row) throws Exception;
	public void lastRowEmitted() throws Exception;

	// called by the producer if it's cancelled, can be called by a coordinator too
	public void cancel() throws Exception;
	/**
	 * Forwarding outputs pass this value downstream unchanged; sinks ignore it.
	 */
	public void setMaxMemoryUsed(long max);
}
