/*
 * Declares how a custom format reports the schema it detects in one input split.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.input.stream.StreamsInputSplit;

public interface CustomFormatSchemaProvider {

    Schema detectSchema(StreamsInputSplit split) throws Exception;

}
