/*
 * Steps run on a MemTable: init, then process, then the row counts.
 */
package com.daltetra.dip.datalayer.memimpl;

public interface MemTableProcessor {
	public void init()  throws Exception;
	
	public void process(MemTable table)  throws Exception;
	
	public int processedInputRows();

	public int generatedOutputRows();
}
