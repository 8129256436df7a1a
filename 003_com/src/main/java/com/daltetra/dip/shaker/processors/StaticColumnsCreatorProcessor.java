package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.coremodel.SchemaColumn;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 
 * Implements a processor which produces several output columns based on the values of several input columns.
 * The list of these input and output columns is known statically.
 */
public interface StaticColumnsCreatorProcessor extends Serializable {
    /** Initializes the processor with its resource files */
    void init(Map<String, File> resources);

    /** Lists the required input columns. */
    public List<String> getRequiredInputs();

    /** List the outputs columns. These columns will be created after it, in the order declared. */
    public List<SchemaColumn> getProducedOutputs();

    /**
     * Values follow getRequiredInputs order; missing or empty cells are null.
     */
    public static class Input {
        public List<Object> values = new ArrayList<>();
    }

    /**
     * Values follow getProducedOutputs order; a null entry leaves that cell unwritten.
     */
    public static class Output {
        public List<Object> values = new ArrayList<>();
    }    

    /** Produces the output columns from the input columns */
    public Output produceRow(Input input) throws Exception;
}
