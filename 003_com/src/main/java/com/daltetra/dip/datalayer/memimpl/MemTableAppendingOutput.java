/*
 * Collects rows into a MemTable's row list and adds up the memory each row reports. Once a
 * positive limit is reached, it aborts with a size-limit IOException. setMaxMemoryUsed can be
 * called at any time, and the limit is checked after each append.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class MemTableAppendingOutput extends SinkProcessorOutput {

	private MemTable table;
	
	private long maxMemoryUsed = -1;
	private long memoryUsed = 0;

	public MemTableAppendingOutput(MemTable table) {
		this.table = table;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		// The row is appended before the limit check, so the row that reaches the limit stays in
		// the table. A limit of 0, or the default of -1, never throws.
		table.rows.add((MemRow) row);
		memoryUsed += ((MemRow) row).getMemoryUsed();
		
		if (maxMemoryUsed > 0 && memoryUsed >= maxMemoryUsed) {
			throw new MemTableSizeLimitReachedException(table.rows.size(), memoryUsed);
		}
	}
	
	@Override
	public void setMaxMemoryUsed(long size) {
		maxMemoryUsed = size;
	}
	
	public static class MemTableSizeLimitReachedException extends IOException {
		
	    private static final long serialVersionUID = 1L;

	    public MemTableSizeLimitReachedException(int nbRows, long memoryUsed) {
	    	this(nbRows, memoryUsed, null);
	    }

	    public MemTableSizeLimitReachedException(int nbRows, long memoryUsed, String processorName) {
	    	super(buildMessage(nbRows, memoryUsed, processorName));
	    }
	    
	    /**
	     * A blank or null processorName gives the shorter message without a processor name.
	     */
	    private static String buildMessage(int nbRows, long memoryUsed, String processorName) {
	    	if (StringUtils.isNotBlank(processorName)) {
	    		// Integer division rounds down to whole megabytes, so 3,500,000 bytes reads as 3
	    		// MB.
	    		return "When processing '" + processorName + "', the first " + nbRows + " rows already used " + memoryUsed / (1024 * 1024) + " MB";
	    	} else {
	    		return "The first " + nbRows + " rows already used " + memoryUsed / (1024 * 1024) + " MB";
	    	}
	    }
	}

}
