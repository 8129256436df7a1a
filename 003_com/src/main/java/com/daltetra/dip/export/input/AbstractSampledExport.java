/*
 * Wraps a subclass's export steps: initialize passes the selection to Sampler.supportsSelection,
 * keeps it, then calls initializeImpl, and stream hands streamImpl a Sampler built from that kept
 * selection and the output.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.export.ExportService;

public abstract class AbstractSampledExport implements ExportInput {

    private StreamableDatasetSelection selection;

    @Override
    public final void initialize(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception {
        Sampler.supportsSelection(selection);
        this.selection = selection;
        initializeImpl(job, selection, cf);
    }
    
    /**
     * Needs initialize to have run first, or the Sampler gets a null selection.
     */
    @Override
    public final void stream(ProcessorOutput output) throws Exception {
        Sampler sampler = new Sampler(selection, output);
        streamImpl(sampler);
    }
    
    protected abstract void initializeImpl(ExportService.LocalExportJob job, StreamableDatasetSelection selection, ColumnFactory cf) throws Exception;
    
    protected abstract void streamImpl(Sampler sampler) throws Exception;
}
