/*
 * Runs a single-row processor over every row of a MemTable in place: rows stay in the table, and
 * the processor may mark them deleted. init sets up optional capabilities first. process binds the
 * table as the column factory, runs each row, and counts both input rows and rows left undeleted.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.security.DSSAuthCtx;

import org.apache.log4j.Logger;

public class MemTableSRPWrapper implements MemTableProcessor {

	public SingleRowProcessor srp;
	
	/**
	 * Both counters are public and never reset, so they add up across calls to process.
	 */
	public int processedRows;
	public int outputRows;
	
	public MemTableSRPWrapper(SingleRowProcessor srp) {
		this.srp = srp;
	}

	@Override
	public void init() throws Exception {
		if (srp instanceof ProcessorWithResourceFiles) {
			ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles)srp;
			rproc.setRequiredFiles(rproc.gatherRequirements());
		}
		if (srp instanceof ProcessorWithResolvedParams) {
			ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) srp;
			rproc.resolve(DSSAuthCtx.newNone(), "__DKU_ANY_PROJECT__");
		}
		if (srp instanceof ProcessorWithSubProcess) {
			ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) srp;
			rproc.spawn(DSSAuthCtx.newNone(), "__DKU_ANY_PROJECT__", false, null);
		}
	}
	
	@Override
	public void process(MemTable table) throws Exception {
		try {
			srp.setColumnFactory(table);
			srp.init();
	
			for (MemRow row : table.rows) {
				processedRows++;
				srp.processRow(row);
				// A row counts as output only if it is still undeleted right after its own
				// processRow call.
				if (!row.isDeleted()) {
					outputRows++;
				}
			}		
			srp.postProcess();
		} catch (Exception e) {
			// On any failure the processor is cancelled before the exception is rethrown, and the
			// counters keep the rows seen so far.
			Logger.getLogger("dku.srp.wrapper").error("Failed during processing of rows, cleanup resources", e);
			srp.cancel();
			throw e;
		}
	}
	
	@Override
	public int processedInputRows() {
		return processedRows;
	}
	
	@Override
	public int generatedOutputRows() {
		return outputRows;
	}
}
