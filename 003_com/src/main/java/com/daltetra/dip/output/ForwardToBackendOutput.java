/*
 * Provides an output whose writer is a ForwardToBackendOutputWriter, built from the dataset and
 * schema given to the constructor.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;

public class ForwardToBackendOutput  extends RowNumberAwareOutput {

    private Schema schema;
    private Dataset dataset;

    public ForwardToBackendOutput(Dataset dataset, Schema schema) {

        this.dataset = dataset;
        this.schema = schema;
    }

    @Override
    public RowNumberAwareOutputWriter getWriter(WriteMode wm) {
        // A new writer is built on every call.
        return new ForwardToBackendOutputWriter(dataset, schema, wm);
    }
}
