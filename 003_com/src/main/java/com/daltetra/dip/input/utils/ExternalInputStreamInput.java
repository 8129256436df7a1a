/*
 * Exposes one caller-supplied InputStream, with an optional filename and last-modified supplier,
 * as an unpartitioned, unmanaged dataset for reading. getSingleSplit returns a new Split whose
 * nextStream wraps that stream in an InputStreamEnrichedStream once and then returns null. Unlike
 * the byte-array variant, the wrapped stream is the same object on every call, so data already
 * read from it is not read again. The other dataset operations are no-ops or return null, zero or
 * false, and createManaged throws an IllegalArgumentException.
 */
package com.daltetra.dip.input.utils;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.input.stream.UnpartitionedInputSplit;
import com.daltetra.dip.input.stream.UnsplittedStreamDatasetHandler;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.function.LongSupplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This DatasetHandler takes an InputStream as input
 */
public class ExternalInputStreamInput extends UnsplittedStreamDatasetHandler {

    InputStream is;
    /**
     * Null when the one-argument constructor is used; the enriched stream derives its compression
     * from this name.
     */
    String filename;
    @NonNull LongSupplier lastModifiedSupplier ;

    /**
     * Leaves filename null and reports a last-modified time of 0.
     */
    public ExternalInputStreamInput(InputStream is) {
        this.is = is;
        this.lastModifiedSupplier = () -> 0;
    }

    public ExternalInputStreamInput(InputStream is, String filename, @NonNull LongSupplier lastModifiedSupplier) {
        this.is = is;
        this.filename = filename;
        this.lastModifiedSupplier = lastModifiedSupplier;
    }

    @Override
    public void createManaged() throws Exception {
        throw new IllegalArgumentException("");
    }

    class Split extends UnpartitionedInputSplit{
        boolean called;

        @Override
        public EnrichedInputStream nextStream() throws IOException {
            // The flag lives in each Split, so separate splits from getSingleSplit each hand out a
            // wrapper around the same underlying stream.
            if (called) return null;
            called = true;
            return new InputStreamEnrichedStream(is).withFilename(filename).withLastModifiedSupplier(lastModifiedSupplier);
        }

        @Override
        public void reset() {
            // Clears the flag so nextStream returns a new wrapper, but the InputStream is not
            // reopened: reading resumes where the previous reader stopped.
            called = false;
        }
    }

    @Override
    public long getLatestTimestamp() throws IOException {
        return 0;
    }

    @Override
    public StreamsInputSplit getSingleSplit() {
        return new Split();
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        // Always ready; the argument passed to ready is null.
        return DatasetReadiness.ready(null);
    }

    @Override
    public void clearPartitions(List<Partition> partitionIdentifiers) throws Exception {
    }

    @Override
    public Dataset getDataset() {
        return null;
    }

    @Override
    public boolean isManaged() {
        return false;
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return null;
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
    }

    @Override
    public String suggestName() {
        return null;
    }

    @Override
    public long getRecords() throws Exception {
        // Reports 0 records for the whole dataset and for any partition.
        return 0;
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        return 0;
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return false;
    }

    @Override
    public void clearAllData() throws Exception {
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return null;
    }

    /**
     * No Output is built; callers receive null.
     */
    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext)
            throws Exception {
        return null;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        // getMeta always returns null here, so this evaluates to false.
        DatasetHandler.DatasetMeta<?, ?> meta = getMeta();
        return meta != null && meta.isParallelWritable();
    }

    @Override
    public boolean outputHandlesClear() {
        return false;
    }
}
