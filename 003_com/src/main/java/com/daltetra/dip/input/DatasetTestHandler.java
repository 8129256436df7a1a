/*
 * Contract for a closeable tester of a dataset that checks a managed dataset name against named
 * connection parameters and tests schema consistency.
 */
package com.daltetra.dip.input;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.datasets.SchemaDetection;

import java.io.IOException;

public interface DatasetTestHandler extends AutoCloseable {
    public static class SchemaConsistencyResult {
        public boolean empty;
        public SchemaDetection.SchemaDetectionResult result;
    }
    
    /**
     * Narrows AutoCloseable's close so that it throws only IOException.
     */
    @Override
    public void close() throws IOException;
    
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String connParamsName) throws Exception;
    
    public SchemaConsistencyResult testSchemaConsistency() throws Exception ;
}
