/*
 * Runs a single-input single-output row processor over a whole MemTable. Every row goes through
 * the processor, and whatever it emits is gathered in a MemoryAggregationOutput. After
 * postProcess, the table's rows are replaced by the gathered ones. init prepares optional
 * processor capabilities and runs before process, and the row counts are read after process.
 */
package com.daltetra.dip.datalayer.memimpl;

import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.security.DSSAuthCtx;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemTableSISOWrapper implements MemTableProcessor {

	private SingleInputSingleOutputRowProcessor siso;
	
	private int processedIn;
	
	MemoryAggregationOutput out;

	public MemTableSISOWrapper(SingleInputSingleOutputRowProcessor siso) {
		this.siso = siso;
	}

	/**
	 * Sink that keeps emitted rows in a list and adds up their memory. It throws the shared
	 * size-limit exception, tagged with stepName, when a positive limit is reached.
	 */
	public static class MemoryAggregationOutput extends SinkProcessorOutput {
		public List<Row> rows = new ArrayList<>();

		private long maxMemoryUsed = -1;
		private long memoryUsed = 0;
		
		private final String stepName;
		
		public MemoryAggregationOutput() {
			stepName = null;
		}

		public MemoryAggregationOutput(String stepName) {
			this.stepName = stepName;
		}

		@Override
		public void emitRow(Row row) throws MemTableAppendingOutput.MemTableSizeLimitReachedException {
			rows.add(row);
			memoryUsed += ((MemRow) row).getMemoryUsed();
			
			if (maxMemoryUsed > 0 && memoryUsed >= maxMemoryUsed) {
				throw new MemTableAppendingOutput.MemTableSizeLimitReachedException(rows.size(), memoryUsed, stepName);
			}
		}
		
		@Override
		public void setMaxMemoryUsed(long size) {
			maxMemoryUsed = size;
		}
	}

	@Override
	public void init() throws Exception {
		// Each optional capability is handled in turn: resource files are gathered, then
		// parameters are resolved, then a subprocess is spawned.
		if (siso instanceof ProcessorWithResourceFiles) {
			ProcessorWithResourceFiles rproc = (ProcessorWithResourceFiles)siso;
			rproc.setRequiredFiles(rproc.gatherRequirements());
		}
		if (siso instanceof ProcessorWithResolvedParams) {
			ProcessorWithResolvedParams rproc = (ProcessorWithResolvedParams) siso;
			rproc.resolve(DSSAuthCtx.newNone(), "__DKU_ANY_PROJECT__");
		}
		if (siso instanceof ProcessorWithSubProcess) {
			ProcessorWithSubProcess rproc = (ProcessorWithSubProcess) siso;
			rproc.spawn(DSSAuthCtx.newNone(), "__DKU_ANY_PROJECT__", false, null);
		}
	}	

	@Override
	public void process(MemTable table)  throws Exception {
		// A fresh output is made on each call, with no step name and no limit set here, so its
		// limit stays at -1 unless the processor sets one.
		out = new MemoryAggregationOutput();
		siso.setProcessorOutput(out);
		siso.setFactories(table, table);
		
		try {
			siso.init();
			for (MemRow r: table.rows) {
				siso.processRow(r);
				// processedIn is never reset, so it adds up across calls to process.
				processedIn++;
			}

			siso.postProcess();
			
			// The table is emptied and refilled only after postProcess succeeds. If anything
			// earlier throws, the table keeps its input rows, the processor is cancelled and the
			// exception is rethrown.
			table.rows.clear();
			for (Row r: out.rows) {
				table.rows.add((MemRow)r);
			}

		} catch (Exception e) {
			Logger.getLogger("dku.siso.wrapper").error("Failed during processing of rows, cleanup resources", e);
			siso.cancel();
			throw e;
		}
	}
	
	@Override
	public int processedInputRows() {
		return processedIn;
	}
	
	@Override
	public int generatedOutputRows() {
		int o = 0;
		// Counts gathered rows that are not marked deleted. out is null until process has run, so
		// call this only afterwards.
		for (int i = 0; i < out.rows.size(); i++) {
			if (!((MemRow) out.rows.get(i)).isDeleted()) {
				o++;
			}
		}
		return o;
	}
}
