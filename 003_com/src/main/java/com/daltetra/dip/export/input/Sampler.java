/*
 * Sits between a streamed export and its downstream output, filtering rows by the selection's
 * sampling method. The constructor rejects a selection that cannot be streamed. Rows are passed
 * on, dropped or randomly kept according to that method. The end-of-stream signal is forwarded
 * only once, whether a head limit or the real end of input triggers it.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.SamplingParam;

import java.util.Random;

public class Sampler extends FilteringProcessorOutput {
	
    private DatasetSelection selection;
	private long emittedRecords;
	private Random rnd = new Random();
	private boolean emittedLastRow;
    
	public Sampler(DatasetSelection selection, ProcessorOutput downstream) {
		super(downstream);
		Sampler.supportsSelection(selection);
        this.selection = selection;
        this.emittedRecords = 0;
	}

	/**
	 * Throws for any sampling method other than the three listed, and for SELECTED or LATEST_N
	 * partition selection.
	 */
	public static void supportsSelection(DatasetSelection selection) {
		switch (selection.samplingMethod) {
		case RANDOM_FIXED_RATIO:
		case HEAD_SEQUENTIAL:
        case FULL:
        	switch (selection.partitionSelectionMethod) {
            case SELECTED:
            case LATEST_N:
                throw new RuntimeException("Unsupported partition selection for streamed input");
            default:
            }
        	break;
        default:
        	throw new RuntimeException("Unsupported sampling method for streamed input");

        }
	}
	
	private void emitLast() throws Exception {
		// Guards so downstream sees lastRowEmitted only once, since both emitRow and
		// lastRowEmitted can reach here.
		if (!emittedLastRow) {
			emittedLastRow = true;
			super.lastRowEmitted();
		}
	}
	

    public boolean sampleIsComplete() {
		return emittedLastRow;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		// With maxRecords 3, rows one to three pass and each later row is dropped, the first of
		// them ending the sample.
		if (selection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL && this.emittedRecords >= selection.maxRecords) {
			emitLast();
		} else if (selection.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO) {
        	double v = this.rnd.nextDouble();
        	// With targetRatio 0.1 about one row in ten is kept; emittedRecords counts only kept
        	// rows.
        	if (v < selection.targetRatio) {
    			downstream.emitRow(row);
    			this.emittedRecords++;
        	}
		} else {
			downstream.emitRow(row);
			this.emittedRecords++;				
		}
	}

	@Override
	public void lastRowEmitted() throws Exception {
		emitLast();
	}
}
