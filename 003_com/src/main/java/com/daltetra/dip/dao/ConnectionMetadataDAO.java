/*
 * Declares storage for per-connection scan and index statistics: callers save one record or a
 * whole batch, and read every stored record back as a map.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.coremodel.InfoMessage;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface ConnectionMetadataDAO {

    class ConnectionMetadata {
        public String dssConnectionName;
        /**
         * Timestamps, durations and counts all start at 0 until a scan or index run fills them in.
         */
        public long lastIndexDate = 0;
        public long lastScanDate = 0;
        public long lastIndexDuration = 0;
        public long lastScanDuration = 0;
        public int tableCount = 0;
        public int columnsCount = 0;
        public int foreignKeysCount = 0;
        public int indicesCount = 0;
        public InfoMessage.InfoMessages messages;
    }

    enum ConnectionProcessingStep {SCAN, INDEX};

    /**
     * Adds the processing step under way and the id of the job running it to the plain statistics.
     */
    class ConnectionMetadataWithState extends ConnectionMetadata {
        public ConnectionProcessingStep processingStep;
        public String currentJobId;
    }

    void save(ConnectionMetadata cm) throws IOException;
    void save(Collection<ConnectionMetadata> cm) throws IOException;

    Map<String,ConnectionMetadata> getAll() throws IOException;

}
