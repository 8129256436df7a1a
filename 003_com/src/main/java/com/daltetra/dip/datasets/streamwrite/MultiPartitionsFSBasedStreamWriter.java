/*
 * Routes each appended row to a file-system partition chosen by a TargetPartitionComputer, and
 * keeps one open partition per identifier until a checkpoint closes them or a cancel drops them.
 * The writer supplies FSBasedStreamWriter with the paths of in-flight writes for its checkpoint
 * backup and with a way to list leftover temporary files. The constructor runs crash recovery
 * before any row can be appended.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.output.CanListFilesWrittenTo;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MultiPartitionsFSBasedStreamWriter extends FSBasedStreamWriter {

    /**
     * Keyed by partition identifier; entries are added lazily on first use and removed all at once
     * on close or cancel.
     */
    private Map<String, FSBasedOpenOutputPartition> openPartitions = new HashMap<String, FSBasedOpenOutputPartition>();
    private final TargetPartitionComputer targetPartitionComputer;

    public MultiPartitionsFSBasedStreamWriter(AuthCtx authCtx, AbstractFSDatasetHandler outputDH, String sourceId, int splitId) throws Exception{
        // Defaults to partitioning on the current time in the JVM's local zone.
        this(authCtx, outputDH, sourceId, splitId, new CurrentTimestampTargetPartitionComputer(outputDH.getDataset().getPartitioningSchema(), CurrentTimestampTargetPartitionComputer.ComputationTimezone.LOCAL));
    }


    public MultiPartitionsFSBasedStreamWriter(AuthCtx authCtx, AbstractFSDatasetHandler outputDH, String sourceId, int splitId, CurrentTimestampTargetPartitionComputer.ComputationTimezone computationTimezone, CurrentTimestampTargetPartitionComputer.NowProvider nowProvider) throws Exception{
        this(authCtx, outputDH, sourceId, splitId, new CurrentTimestampTargetPartitionComputer(outputDH.getDataset().getPartitioningSchema(), computationTimezone, nowProvider));
    }


    public MultiPartitionsFSBasedStreamWriter(AuthCtx authCtx, AbstractFSDatasetHandler outputDH, String sourceId, int splitId, TargetPartitionComputer targetPartitionComputer) throws Exception{
        super(authCtx, outputDH, sourceId, splitId);
        this.targetPartitionComputer = targetPartitionComputer;
        // Recovery runs during construction, so leftovers from an interrupted checkpoint are
        // resolved before new writes start.
        detectFailureAndRecover(sourceId);
    }

    /**
     * Opens a partition only on its first row; later rows with the same identifier reuse the same
     * writer.
     */
    private FSBasedOpenOutputPartition getOrOpenPartition(String partitionId) throws Exception {
        FSBasedOpenOutputPartition oop = openPartitions.get(partitionId);
        if (oop != null) {
            return oop;
        }

        oop = new FSBasedOpenOutputPartition();
        oop.setupNewOpenOutputPartition(partitionId);
        openPartitions.put(partitionId, oop);

        return oop;
    }

    @Override
    public void append(Row row) throws Exception {
        // Example: with a day-partitioned current-time computer, all rows appended within the same
        // local day share one identifier and therefore one writer.
        final String partitionId = targetPartitionComputer.compute(row);
        if (logger.isTraceEnabled()) {
            logger.trace("Will write row to " + partitionId);
        }
        FSBasedOpenOutputPartition oop = getOrOpenPartition(partitionId);
        oop.writer.emitRow(row);
    }

    /**
     * Called from checkpoint; emptying the map means the next append opens fresh partitions.
     */
    protected void closeOpenPartitions() throws Exception {
        for (FSBasedOpenOutputPartition oop : openPartitions.values()) {
            oop.lastRowEmitted(); // we close the writer and we publish the partition
        }
        openPartitions.clear();
    }

    @Override
    protected void cancelOpenPartitions() throws Exception {
        for (FSBasedOpenOutputPartition oop : openPartitions.values()) {
            oop.cancel(); // we close the writer and not publish the partition
        }
        openPartitions.clear();
    }

    /**
     * Only outputs that implement CanListFilesWrittenTo contribute paths; with none open, the
     * result is an empty JSON list.
     */
    protected JsonElement gatherWritesInProgress() throws IOException, InterruptedException {
        List<String> paths = Lists.newArrayList();
        for (FSBasedOpenOutputPartition oop : openPartitions.values()) {
            if (oop != null && oop.output instanceof CanListFilesWrittenTo) {
                paths.addAll(((CanListFilesWrittenTo)oop.output).list(oop.writer));
            }
        }
        return JSON.toJsonElement(paths);
    }

    @Override
    protected void clearTempWriteFiles() throws Exception {
        List<String> paths = Lists.newArrayList();
        if (outputDH instanceof AbstractFSDatasetHandler) {
            // Built with Partition.newNP() rather than a real partition, only to ask the output
            // for the recoverable temporary files of this split.
            Output output = outputDH.buildOutput(Partition.newNP(), splitId, 1, new WarningsContext());
            if (output instanceof CanListFilesWrittenTo) {
                paths.addAll(((CanListFilesWrittenTo) output).recoverList());
            }
        }
        clearTempWriteFiles(paths);
    }

    private static Logger logger = Logger.getLogger("dip.stream.multipartition.fs.writer");
}
