package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.security.AuthCtx;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 *  Abstraction to allow writing to multiple partitions in a generic way.
 *  Since here we don't know how to write to a partition (files, database, etc.)
 *  we use the generic Output interface. */
public class MultiPartitionsStreamWriter extends StreamWriter {
    
    /**
     * Keyed by partition id. An entry lives from the first row for that id until close or cancel.
     */
    private Map<String, OpenOutputPartition> openPartitions = new HashMap<String, OpenOutputPartition>();
    private final TargetPartitionComputer targetPartitionComputer;

    public MultiPartitionsStreamWriter(AuthCtx authCtx, DatasetHandler outputDH, String sourceId, int splitId, TargetPartitionComputer targetPartitionComputer) {
        super(authCtx, outputDH, sourceId, splitId);
        this.targetPartitionComputer = targetPartitionComputer;
    }
    
    /**
     * Opens the output only on the first row for an id. Later rows reuse the writer.
     */
    private OpenOutputPartition getOrOpenPartition(String partitionId) throws Exception {
        OpenOutputPartition oop = openPartitions.get(partitionId);
        if (oop != null) {
            return oop;
        }
        
        oop = new OpenOutputPartition();
        oop.setupNewOpenOutputPartition(partitionId);
        openPartitions.put(partitionId, oop);
        
        return oop;
    }

    @Override
    public void append(Row row) throws Exception {
        // Every row goes through the computer. A computer exception aborts the append before any
        // output is opened.
        final String partitionId = targetPartitionComputer.compute(row);
        if (logger.isTraceEnabled()) {
            logger.trace("Will write row to " + partitionId);
        }
        OpenOutputPartition oop = getOrOpenPartition(partitionId);
        oop.writer.emitRow(row);
    }

    /**
     * Publishes each open partition and empties the map. A row arriving afterwards reopens its
     * partition.
     */
    protected void closeOpenPartitions() throws Exception {
        for (OpenOutputPartition oop : openPartitions.values()) {
            oop.lastRowEmitted(); // we close the writer and we publish the partition
        }
        openPartitions.clear();
    }
    
    /**
     * Discards open writes without publishing, then empties the map.
     */
    @Override
    protected void cancelOpenPartitions() throws Exception {
        for (OpenOutputPartition oop : openPartitions.values()) {
            oop.cancel(); // we close the writer and not publish the partition
        }
        openPartitions.clear();
    }

    private static Logger logger = Logger.getLogger("dip.stream.multipartition.writer");
}
