/*
 * Buffers the rows extracted from documents in a temporary filesystem dataset and copies them into
 * the real output dataset only when `close` runs. The constructor defines the temporary dataset
 * and opens an APPEND streamer on it. `writeAppend` pushes the rows that the subclass builds for
 * each chunk into that streamer. `handleOutdatedChunksUuids` reads the current output back into
 * the same streamer, skipping deleted chunk ids. `close` then finishes the temporary data, opens a
 * streamer on the output partition and streams every temporary row into it. `cancel` only discards
 * the temporary writer.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.chunks.SingleExtractedChunk;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractDocExtractionDatasetWriter extends ExtractedDataWriter {

    /**
     * Both factories are shared by every streamer and pusher in this writer. `chunkIDColumn` is
     * the column whose value is checked against the delete set when existing rows are copied.
     */
    protected final StreamColumnFactory cf = new StreamColumnFactory();
    protected final StreamRowFactory rf = new StreamRowFactory();
    protected final Column chunkIDColumn = cf.column(EXTRACTION_UNIT_ID_COLUMN);

    protected final Dataset outputDataset;
    protected final AuthCtx authCtx;
    protected final JobActivity activity;
    protected final Partition partition;
    /**
     * The temporary processor is the single sink for both newly extracted rows and kept rows from
     * the existing output. The output processor stays null until `close` creates it.
     */
    protected Dataset temporaryDataset;
    protected ProcessorOutput temporaryDatasetProcessor;
    private ProcessorOutput outputDatasetProcessor;

    /**
     * This is taken from the recipe output at construction and replaced in `close` by the mode
     * returned from the cleanup step.
     */
    protected Output.WriteMode writeMode;


    protected final Schema outputSchema;


    /**
     * Name of the row column that holds the chunk id. `handleOutdatedChunksUuids` uses it to match
     * rows against the ids to delete.
     */
    protected static final String EXTRACTION_UNIT_ID_COLUMN = "dku_content_id";

    protected AbstractDocExtractionDatasetWriter(SerializedRecipe.RecipeOutput datasetRO,
                                              Dataset outputDataset,
                                              AutoDelete outputTmpDir,
                                              AuthCtx authCtx,
                                              RecipeRunnableSubgraph subgraph,
                                              JobActivity activity,
                                              String projectKey,
                                              Schema outputSchema) throws Exception {

        this.outputDataset = outputDataset;
        this.authCtx = authCtx;
        this.activity = activity;
        this.writeMode = datasetRO.getWriteMode();
        // The partition of the single "main" target dataset limits which existing rows are copied,
        // and it is the partition that `close` writes to.
        FlowDataset flowDataset = subgraph.getSingleTargetDatasetForRole("main");
        this.partition = subgraph.getTargetPartition(flowDataset);
        this.outputSchema = outputSchema;
        temporaryDataset = createTmpDataset(projectKey, outputTmpDir, outputSchema);
        // The temporary dataset is written unpartitioned in APPEND mode, so rows from repeated
        // `writeAppend` calls and from the copy of kept rows accumulate in one place.
        ToDatasetStreamer dsStreamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, temporaryDataset, new Partition(null), cf, activity.warnContext, Output.WriteMode.APPEND);
        temporaryDatasetProcessor = dsStreamer.getAsOutput();
    }

    /**
     * Synchronized because every document shares the one temporary processor. The same counter,
     * starting at 0, is passed for each chunk of a document, so the subclass can number rows
     * across the whole document instead of per chunk.
     */
    @Override
    protected synchronized void writeAppend(InputRefs.ManagedFolderDocumentRefWithMetadata document, ExtractedData extractedData) {
        logger.info(buildMessageLogForDocument(document.documentRef, "Creating rows from " + extractedData.chunks.size() + " document chunks"));
        AtomicInteger perDocumentRowIndex = new AtomicInteger(0);
        for (SingleExtractedChunk chunk : extractedData.chunks) {
            List<Row> rows = writeChunkAndUpdateRowIndex(document, chunk, extractedData.extractorEngine, perDocumentRowIndex);

            logger.info(buildMessageLogForDocument(document.documentRef, "Writing " + rows.size() + " rows to dataset"));
            for (Row row : rows) {
                try {
                    // If any emit fails, the exception is rethrown as unchecked and the document's
                    // remaining rows are not written.
                    temporaryDatasetProcessor.emitRow(row);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to write newly processed rows in temporary dataset: ", e);
                }
            }
        }
    }

    @Override
    public void handleOutdatedChunksUuids(Set<String> chunksIdsToDelete) throws Exception {
        logger.info("Starting to copy the rows to keep in temporary dataset (" + chunksIdsToDelete.size() + " chunks to delete)");
        // This sink receives every row read from the existing output and forwards only the rows to
        // keep. For example, with delete set {c1}, a row whose chunk id is c1 is dropped and a row
        // with c2 is copied into the temporary dataset.
        ProcessorOutput copyToTmpDataset = new ProcessorOutput() {
            @Override
            public void setMaxMemoryUsed(long size) {}

            @Override
            public void lastRowEmitted() throws Exception {
                logger.info("Done writing the rows to keep in temporary dataset");
            }

            @Override
            public void cancel() throws Exception {}

            @Override
            public void emitRow(Row row) throws Exception {
                if (chunksIdsToDelete == null || chunksIdsToDelete.contains(row.get(chunkIDColumn))) return;
                temporaryDatasetProcessor.emitRow(row);
            }
        };

        UniversalSingleThreadPusher threadPush = new UniversalSingleThreadPusher(authCtx, outputDataset, copyToTmpDataset, cf, rf, true);
        // For a partitioned output only the target partition is read, so rows of other partitions
        // are not pulled into the temporary data.
        if (this.outputDataset.getPartitioningSchema().isPartitioned()) {
            threadPush.setDatasetSelection(StreamableDatasetSelection.full().withSelectedPartitions(List.of(this.partition)));
        }
        threadPush.push();
    }

    /**
     * Call this only after all `writeAppend` and `handleOutdatedChunksUuids` calls, because it
     * reads the temporary dataset back in full.
     */
    public void close() throws Exception {
        //Flush extracted data
        temporaryDatasetProcessor.lastRowEmitted();
        // The write mode used for the final write may differ from the recipe's configured mode
        // once the dataset cleanup has been applied.
        writeMode = DatasetWriter.getWriteModeAfterDatasetCleanup(outputDataset, partition, writeMode, authCtx);
        ToDatasetStreamer dsStreamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, outputDataset, partition, cf, activity.warnContext, writeMode);
        outputDatasetProcessor = dsStreamer.getAsOutput();

        ProcessorOutput copyToFinalDatasetProcessor = new ProcessorOutput() {
            @Override
            public void setMaxMemoryUsed(long size) {}

            @Override
            public void lastRowEmitted() throws Exception {
                logger.info("Done copying all temporary rows to final output dataset");
            }

            @Override
            public void cancel() throws Exception {}

            @Override
            public void emitRow(Row row) throws Exception {
                outputDatasetProcessor.emitRow(row);
            }
        };

        // Reads the temporary dataset back and streams each of its rows into the output processor
        // through the forwarding sink.
        UniversalSingleThreadPusher threadPush = new UniversalSingleThreadPusher(authCtx, temporaryDataset, copyToFinalDatasetProcessor, cf, rf, true);
        threadPush.push();
        // Finishes the output streamer once every temporary row has been pushed.
        outputDatasetProcessor.lastRowEmitted();
    }

    /**
     * Releases the temporary writer and drops its rows. The output dataset is left untouched.
     */
    public void cancel() throws Exception {
        temporaryDatasetProcessor.cancel();
    }

    /**
     * Builds the temporary dataset definition: full name projectKey + "." + suffix, filesystem
     * type rooted at outputTmpDir/folderName, tab-separated CSV compressed with gzip, and the
     * output schema. Rows therefore need no conversion when copied between the two datasets.
     */
    private Dataset createTmpDataset(String projectKey, AutoDelete outputTmpDir, Schema outputSchema) {
        Dataset temporaryDatasetToCreate = new Dataset();
        temporaryDatasetToCreate.setFullName(projectKey + "." + getTemporaryDatasetNameSuffix());
        temporaryDatasetToCreate.setType(BuiltinFSDatasets.FS_META.getType());
        temporaryDatasetToCreate.setParams(new FilesystemDatasetConfig(null, new File(outputTmpDir, getTemporaryRowsFolderName()).getAbsolutePath()));
        temporaryDatasetToCreate.setFormatType(CSVFormatExtractor.META.getType());
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        // The header row is not parsed; the columns come from `outputSchema` instead.
        config.parseHeaderRow = false;
        config.compress = "gz";

        temporaryDatasetToCreate.setFormatParams(config);
        temporaryDatasetToCreate.setSchema(outputSchema);
        return temporaryDatasetToCreate;
    }


    /**
     * Subclasses supply the temporary dataset's name suffix, its folder under the temporary
     * directory, and the rows for one chunk.
     */
    protected abstract String getTemporaryDatasetNameSuffix();
    protected abstract String getTemporaryRowsFolderName();
    protected abstract List<Row> writeChunkAndUpdateRowIndex(InputRefs.ManagedFolderDocumentRefWithMetadata document, SingleExtractedChunk chunk, ExtractedData.ExtractorEngine extractorEngine, AtomicInteger perDocumentRowIndex);
}
