/*
 * Writes streamed rows for one source and split into a single unpartitioned file-system output.
 * The first append opens the partition under the "NP" id and caches it in a field. Closing
 * finishes it and cancelling discards it; both clear the field, so a later append opens a fresh
 * one. Paths being written come from the open partition's output, while leftover paths are
 * recovered through a newly built unpartitioned output.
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
import java.util.List;

import org.apache.log4j.Logger;

public class UnpartitionedFSBasedStreamWriter extends FSBasedStreamWriter {

    // One only partition / file
    private FSBasedOpenOutputPartition openPartition = null;

    public UnpartitionedFSBasedStreamWriter(AuthCtx authCtx, AbstractFSDatasetHandler outputDH, String sourceId, int splitId) throws Exception {
        super(authCtx, outputDH, sourceId, splitId);
        // Runs only after the superclass constructor has stored the handler, source and split.
        detectFailureAndRecover(sourceId);
    }

    /**
     * Returns the cached partition, or creates and caches one on first use.
     */
    private FSBasedOpenOutputPartition getOrOpenPartition() throws Exception {
        FSBasedOpenOutputPartition oop = openPartition;
        if (oop != null) {
            return oop;
        }
        oop = new FSBasedOpenOutputPartition();
        oop.setupNewOpenOutputPartition("NP");
        openPartition = oop;
        return oop;
    }

    @Override
    public void append(Row row) throws Exception {
        FSBasedOpenOutputPartition oop = getOrOpenPartition();
        oop.writer.emitRow(row);
    }

    @Override
    protected void closeOpenPartitions() throws Exception {
        // The null check makes closing with no rows written, or closing twice, do nothing.
        if (openPartition != null) {
            openPartition.lastRowEmitted();
            openPartition = null;
        }
    }

    @Override
    protected void cancelOpenPartitions() throws Exception {
        if (openPartition != null) {
            openPartition.cancel();
            openPartition = null;
        }
    }

    @Override
    protected JsonElement gatherWritesInProgress() throws IOException, InterruptedException {
        final List<String> paths = Lists.newArrayList();
        // Reading the field once means the check and the listing see the same partition.
        final FSBasedOpenOutputPartition oop = openPartition;
        // With no open partition, or an output that cannot list files, the result is an empty JSON
        // list.
        if (oop != null && oop.output instanceof CanListFilesWrittenTo) {
            paths.addAll(((CanListFilesWrittenTo)oop.output).list(oop.writer));
        }

        return JSON.toJsonElement(paths);
    }

    @Override
    protected void clearTempWriteFiles() throws Exception {
        final List<String> paths = Lists.newArrayList();
        if (outputDH instanceof AbstractFSDatasetHandler) {
            // Builds a new unpartitioned output for this split only to ask it which files it can
            // recover.
            Output output= outputDH.buildOutput(Partition.newNP(), splitId, 1, new WarningsContext());
            if (output instanceof CanListFilesWrittenTo) {
                paths.addAll(((CanListFilesWrittenTo) output).recoverList());
            }
        }
        // Passes the collected paths to the overload, even when the list is empty.
        clearTempWriteFiles(paths);
    }

    private static Logger logger = Logger.getLogger("dip.stream.unpartitioned.fs.writer");

}
