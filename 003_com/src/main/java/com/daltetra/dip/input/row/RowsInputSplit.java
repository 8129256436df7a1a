/*
 * Base for input splits that deliver rows: push writes rows into the processor output through the
 * given column and row factories, receives an optional extraction limit, and reports progress and
 * warnings through the listener and context.
 */
package com.daltetra.dip.input.row;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.warnings.WarningsContext;

import org.jspecify.annotations.Nullable;

public abstract class RowsInputSplit implements InputSplit {

    /**
     * Returns the number of pushed rows.
     */
    public abstract long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception;
}
