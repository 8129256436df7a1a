/*
 * Stores stream checkpoints as small JSON files in the dataset's file system, keyed by source id
 * and split id. A checkpoint first writes a backup holding the previous state and the paths of
 * open writes. It then closes the open partitions, writes the new state, and deletes the backup.
 * On restart, detectFailureAndRecover uses any leftover backup to restore the old state and delete
 * the listed files; with no backup, it clears temporary files through the subclass hook.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.output.OptionallyExtensible;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.TransactionalizableOutputWriter;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class FSBasedStreamWriter extends StreamWriter {

    protected final AbstractFSDatasetHandler outputFSDH;

    /**
     * Serialized as a JSON object with a single state field; state stays null when no state file
     * has been read.
     */
    public static class StreamSourceRecordedState {
        String state;
    }

    public static class CheckpointBackup extends StreamSourceRecordedState {
        public JsonElement writesInProgress; // JSON List[String] of paths of writes in progress
    }

    /**
     * Rejects a non-zero splitId unless the handler is parallel writable. It then opens an APPEND
     * writer for the partition and turns on transactional and extensible modes when the writer
     * supports them.
     */
    protected class FSBasedOpenOutputPartition extends OpenOutputPartition {
        @Override
        public void setupNewOpenOutputPartition(String partitionId) throws Exception {
            if (!outputDH.isParallelWritable() && splitId != 0){
                throw new IllegalArgumentException("Cannot use splitId != 0");
            }

            partition = PartitionFactory.fromIdentifier(outputDH.getDataset().getPartitioningSchema(), partitionId);
            output = outputDH.buildOutput(partition, splitId, 1, new WarningsContext());
            writer = output.getWriter(Output.WriteMode.APPEND);
            if (writer instanceof TransactionalizableOutputWriter) {
                ((TransactionalizableOutputWriter)writer).withTransactionalMode();
            }
            if (writer instanceof OptionallyExtensible) {
                ((OptionallyExtensible)writer).withExtensible();
            }
            writer.init(cf);
        }
    }

    public FSBasedStreamWriter(AuthCtx authCtx, AbstractFSDatasetHandler outputDH, String sourceId, int splitId) {
        super(authCtx, outputDH, sourceId, splitId);
        outputFSDH = outputDH;
    }

    @Override
    public void checkpoint(String newState) throws Exception {
        // Example: sourceId "s1" and splitId 0 give "_backup-streamstate-s1-0.json" and
        // "_streamstate-s1-0.json".
        String backupPath = "_backup-streamstate-" + sourceId + "-" + splitId + ".json";
        String streamStateFile = "_streamstate-" + sourceId + "-" + splitId + ".json";

        // Retrieve current state
        StreamSourceRecordedState oldState = new StreamSourceRecordedState();
        // With no state file, as on a first checkpoint, oldState.state remains null and that null
        // is what gets backed up.
        if (outputFSDH.getProvider().exists(streamStateFile)) {
            try (InputStream is = outputFSDH.getProvider().read(streamStateFile).rawStream()) {
                oldState = JSON.parse(is, StreamSourceRecordedState.class);
            }
        }

        // Backup old state and writes in progress
        CheckpointBackup backup = new CheckpointBackup();
        // Gathered before closeOpenPartitions runs, while the writers are still open and can
        // report their files.
        backup.writesInProgress = gatherWritesInProgress();
        backup.state = oldState.state;
        try (OutputStream os = outputFSDH.getProvider().write(backupPath)) {
            os.write(JSON.json(backup).getBytes(StandardCharsets.UTF_8));
        }

        // The backup is already on disk here, so a crash between this point and the backup
        // deletion leaves a backup for detectFailureAndRecover to find.
        closeOpenPartitions();

        StreamSourceRecordedState ssrs = new StreamSourceRecordedState();
        ssrs.state = newState;
        try (OutputStream os = outputFSDH.getProvider().write(streamStateFile)) {
            os.write(JSON.json(ssrs).getBytes(StandardCharsets.UTF_8));
        }

        // Deleting the backup marks the checkpoint as complete; an exception in any earlier step
        // leaves the backup in place.
        outputFSDH.getProvider().deleteRecursive(backupPath);
    }

    /** Gather all files that are being written at the time the checkpoint backup is written (i.e. open writes) */
    protected abstract JsonElement gatherWritesInProgress() throws IOException, InterruptedException;

    @Override
    public String getRecordedState() throws Exception {
        // Get [sourceId] tracking file
        final String streamStateFile = "_streamstate-" + sourceId + "-" + splitId + ".json";
        // Null means no checkpoint has been recorded for this source and split.
        if (!outputFSDH.getProvider().exists(streamStateFile)) return null;

        try (InputStream is = outputFSDH.getProvider().read(streamStateFile).decompressedStream()) {
            StreamSourceRecordedState ssrs = JSON.parse(is, StreamSourceRecordedState.class);
            return ssrs.state;
        }
    }

    protected void detectFailureAndRecover (String sourceId) throws Exception {
        String backupPath = "_backup-streamstate-" + sourceId + "-" + splitId + ".json";
        String streamStateFile = "_streamstate-" + sourceId + "-" + splitId + ".json";

        FSProvider provider = outputFSDH.getProvider();
        // With no backup present, no checkpoint was interrupted, so only the subclass's leftover
        // temporary files are removed.
        if (!provider.exists(backupPath)) {
            // No checkpoint was in progress, delete lingering temporary files
            clearTempWriteFiles();
            return;
        }

        CheckpointBackup backup = null;

        // If parsing fails, backup stays null: the state file is left untouched, temporary files
        // are cleared, and the backup is still deleted below.
        try (InputStream is = provider.read(backupPath).rawStream()) {
            backup = JSON.parse(is, CheckpointBackup.class);
        } catch (Exception e) {
            // In case of doubt, assume checkpoint was in progress.
            logger.warn("Invalid checkpoint backup, assuming checkpoint was in progress");
            clearTempWriteFiles();
        }

        if (backup != null) {
            // A checkpoint was in-progress and must be recovered
            StreamSourceRecordedState ssrs = new StreamSourceRecordedState();
            // Rewrites the state file with the state from before the interrupted checkpoint,
            // replacing any new state that may have been partly written.
            ssrs.state = backup.state;
            try (OutputStream os = provider.write(streamStateFile)) {
                os.write(JSON.json(ssrs).getBytes(StandardCharsets.UTF_8));
            }
            clearTempWriteFiles(JSON.parse(backup.writesInProgress, new TypeToken<List<String>>(){}));
        }

        // Reached in both the parsed and unparseable cases, so the same backup is not processed
        // again on the next start.
        provider.deleteRecursive(backupPath);
    }

    /** Delete write in-progress */
    protected abstract void clearTempWriteFiles() throws Exception;

    /**
     * Deletes only the paths that currently exist, so stale entries are skipped and an empty list
     * deletes nothing.
     */
    protected void clearTempWriteFiles (List<String> paths) throws IOException, CodedException, DKUSecurityException {
        logger.info("Found paths to clear : " + JSON.log(paths));
        FSProvider provider = outputFSDH.getProvider();
        for (String path : paths) {
            if (provider.exists(path)) {
                provider.deleteRecursive(path);
            }
        }
    }

    private static Logger logger = Logger.getLogger("dip.stream.writer.fs");
}
