/*
 * Contract for extractors that read the streams of a split and emit rows to an output within an
 * extraction limit; run reports whether it fully finished.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.stream.StreamsInputSplit;

public interface BasicFormatExtractor {
    /** Returns whether fully finished */
    boolean run(StreamsInputSplit in, ProcessorOutput out, ProcessorOutput err, ColumnFactory cf, RowFactory rf, ExtractionLimit limit) throws Exception;
}
