/*
 * Stands in for an export input that is supplied later through bind. Before binding, describe
 * returns a placeholder saying it is waiting for data. initialize polls for the binding and then
 * delegates. getSchema, getInputSize and stream forward straight to the bound input and assume
 * initialize has already waited for it.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.futures.FuturePayload;

/**
 * Any export can be bound later to a BindableExportInput
 */
public class BindableExportInput implements ExportInput {
	
	private volatile ExportInput exportable;
	private volatile long msBindTimeout;
	private ExportInput.InputDescription description;
	
	public BindableExportInput(String name, long msBindTimeout) {
		this.msBindTimeout = msBindTimeout;
		this.description = new InputDescription();
		this.description.description = "";
		this.description.projectKey = "";
		this.description.name = name;
		this.description.status = "Waiting for data";
	}
	
	/**
	 * Synchronized so two concurrent binds cannot both see null; a second bind throws instead of
	 * replacing the first input.
	 */
	public synchronized void bind(ExportInput exportable) {
		if (this.exportable != null) {
			throw new RuntimeException("Export is already bound");
		}
		this.exportable = exportable;
	}
	
	private void waitUntilBound() throws InterruptedException {
		long start = System.currentTimeMillis();
		// Checks every 500 ms until msBindTimeout plus one extra second has passed; with a 5000 ms
		// timeout that is about a dozen checks.
		for (long current = start; current - start < msBindTimeout + 1000; current = System.currentTimeMillis()) {
			if (exportable != null) {
				return;
			}
			Thread.sleep(500);
		}
		// A last check after the loop catches a bind made during the final sleep.
		if (exportable == null) {
			throw new RuntimeException("No data has been received (timeout expired)");
		}
	}
	
	@Override
	public void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception {
		waitUntilBound();
		exportable.initialize(job, selection, cf);
	}

	@Override
	public Schema getSchema() throws Exception {
		return exportable.getSchema();
	}

	@Override
	public InputDescription describe() {
		if (exportable != null) {
			return exportable.describe();
		}
		return description;
	}

	@Override
	public long getInputSize() {
		return exportable.getInputSize();
	}

	@Override
	public void close() {
		if (exportable != null) {
			exportable.close();
		}
	}

	@Override
	public void stream(ProcessorOutput output) throws Exception {
		exportable.stream(output);
	}

    /**
     * Returns the same fixed target whether or not anything is bound.
     */
    @Override
    public FuturePayload.FuturePayloadTarget getSource() {
        return new FuturePayload.FuturePayloadTarget("Delayed data", "DATA");
    }

}
