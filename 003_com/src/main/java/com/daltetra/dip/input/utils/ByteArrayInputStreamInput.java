/*
 * Exposes a byte array as an unpartitioned, unmanaged dataset that can only be read.
 * getSingleSplit hands out a new Split whose nextStream yields one ByteArrayEnrichedStream over
 * the array and then null. reset lets that split yield it again, which works because each such
 * stream reopens the array. The remaining dataset operations do nothing or return fixed null, zero
 * or false results, and createManaged throws an IllegalArgumentException.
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
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ByteArrayInputStreamInput extends UnsplittedStreamDatasetHandler {

	/**
	 * Passed by reference to every stream produced, so changes to the array after construction
	 * show up in later reads.
	 */
	byte[] data;

	public ByteArrayInputStreamInput(byte[] data) {
		this.data = data;
	}

	@Override
	public void createManaged() throws Exception {
		throw new IllegalArgumentException("");
	}

	class Split extends UnpartitionedInputSplit{
		/**
		 * Each split from getSingleSplit starts with its own flag, so two splits each yield the
		 * data once.
		 */
		private boolean called;

		@Override
		public EnrichedInputStream nextStream() throws IOException {
			if (called) return null;
			called = true;
			return new ByteArrayEnrichedStream(data);
		}

		@Override
		public void reset() {
			this.called = false;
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
		// The handler is always ready; the argument passed to ready is null.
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
	public void checkConfiguration() throws IOException {
	}

	@Override
	public String suggestName() {
		return null;
	}

	@Override
	public long getRecords() throws Exception {
		// Reports 0 records for the whole dataset and for any partition, whatever the array holds,
		// and no partition ever exists.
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
	public boolean executeSlowPostCreateOperations_NT() {
		return false;
	}

	@Override
	public void executePreRenameOperations() {
	}

	@Override
	public boolean isParallelWritable() throws Exception {
		return false;
	}

    @Override
    public boolean outputHandlesClear() {
        return false;
    }
}
