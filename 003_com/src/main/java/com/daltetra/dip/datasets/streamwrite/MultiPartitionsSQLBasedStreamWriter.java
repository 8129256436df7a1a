/*
 * Routes each appended row to a SQL-table partition chosen by a TargetPartitionComputer. The
 * writer keeps one open partition per identifier until a checkpoint closes and publishes them or a
 * cancel discards them. Unlike the file-system variant, its constructor performs no recovery step.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.security.AuthCtx;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MultiPartitionsSQLBasedStreamWriter extends SQLBasedStreamWriter {

    /**
     * Keyed by partition identifier; entries are created on first use and cleared together.
     */
    private Map<String, SQLBasedOpenOutputPartition> openPartitions = new HashMap<String, SQLBasedOpenOutputPartition>();
    private final TargetPartitionComputer targetPartitionComputer;

    public MultiPartitionsSQLBasedStreamWriter(AuthCtx authCtx, AbstractSQLTableDatasetHandler outputDH, String sourceId, int splitId, TargetPartitionComputer targetPartitionComputer)
            throws Exception {
        super(authCtx, outputDH, sourceId, splitId);
        this.targetPartitionComputer = targetPartitionComputer;
    }

    /**
     * Opens a partition only on its first row, so each identifier has at most one writer at a
     * time.
     */
    private SQLBasedOpenOutputPartition getOrOpenPartition(String partitionId) throws Exception {
        SQLBasedOpenOutputPartition oop = openPartitions.get(partitionId);
        if (oop != null) {
            return oop;
        }

        oop = new SQLBasedOpenOutputPartition();
        oop.setupNewOpenOutputPartition(partitionId);
        openPartitions.put(partitionId, oop);

        return oop;
    }

    @Override
    public void append(Row row) throws Exception {
        // The computer may throw on rows it cannot map, in which case no partition is opened.
        final String partitionId = targetPartitionComputer.compute(row);
        if (logger.isTraceEnabled()) {
            logger.trace("Will write row to " + partitionId);
        }
        SQLBasedOpenOutputPartition oop = getOrOpenPartition(partitionId);
        oop.writer.emitRow(row);
    }

    /**
     * After publishing, the map is cleared, so the next append reopens partitions from scratch.
     */
    protected void closeOpenPartitions() throws Exception {
        for (SQLBasedOpenOutputPartition oop : openPartitions.values()) {
            oop.lastRowEmitted(); // we close the writer and we publish the partition
        }
        openPartitions.clear();
    }

    /**
     * Discards unpublished writes and then forgets them, leaving no open partitions.
     */
    @Override
    protected void cancelOpenPartitions() throws Exception {
        for (SQLBasedOpenOutputPartition oop : openPartitions.values()) {
            oop.cancel(); // we close the writer and not publish the partition
        }
        openPartitions.clear();
    }


    private static Logger logger = Logger.getLogger("dip.stream.multipartition.sql.writer");
}
