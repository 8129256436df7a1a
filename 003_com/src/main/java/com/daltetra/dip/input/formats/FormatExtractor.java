/*
 * Contract for a reader of one input format: it is configured through setters for limit, schema,
 * progress listener and warnings context, and run reads a stream split into the given output using
 * the column and row factories.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.warnings.WarningsContext;

public interface FormatExtractor {	
	public void setLimit(ExtractionLimit limit);

	public void setSchema(Schema schema, boolean strict);
	
	public void setProgressListener(InputSplitProgressListener progressListener);
	
	public void setWarningsContext(WarningsContext callback);
	
	public boolean run(StreamsInputSplit split, ProcessorOutput out, ColumnFactory cf, RowFactory rf) throws Exception;

	/** Whether the extractor can read into a schema given beforehand, instead of the one it finds */
	public default boolean canSetSchemaForExtractor() {
		// False unless an implementation overrides it.
		return false;
	}
}
