/*
 * Contract for inferring a fixed Schema from one input split; implementations may throw any
 * exception.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.input.stream.StreamsInputSplit;

public interface SplitBasedFixedSchemaDetector {
	Schema detectSchema(StreamsInputSplit split) throws Exception;

}
