/*
 * Defines recipes that return a small preview of their output as a schema plus rows of string
 * cells.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.coremodel.Schema;
import com.google.common.collect.ImmutableList;

/**
 * A recipe that can process tiny samples
 */
public interface PreviewableOutputRecipe {

    SampleOutput processTinySample() throws Exception;

    public static class SampleOutput {
        /**
         * Starts as an empty Schema; rows defaults to null and fakeSample to false until an
         * implementation sets them.
         */
        public Schema schema = new Schema();
        public ImmutableList<ImmutableList<String>> rows;
        public boolean fakeSample;
    }

}
