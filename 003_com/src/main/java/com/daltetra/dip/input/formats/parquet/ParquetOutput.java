/*
 * Binds Parquet writes to one partition and split of a dataset; each getWriter call passes the
 * captured provider, dataset, partition, split, warnings and config to a new ParquetOutputWriter.
 * File listing defers to that writer, while recovery reports one fixed temporary path.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.CanListFilesWrittenTo;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class ParquetOutput implements Output, CanListFilesWrittenTo {

	private static Logger logger = Logger.getLogger(ParquetOutput.class);

	private final WarningsContext warningsContext;

	private final ParquetFormatConfig config;

	private Partition targetPartition;
	private int targetSplit;

	private final Dataset dataset;
	private final HDFSProvider provider;
	
	public ParquetOutput(HDFSProvider provider, Dataset dataset, Partition targetPartition, int targetSplit, WarningsContext ctx, ParquetFormatConfig config) {
		this.provider = provider;
		this.dataset = dataset;
		this.targetPartition = targetPartition;
		this.targetSplit = targetSplit;
		// A null context becomes a fresh WarningsContext, so writers never receive null.
		this.warningsContext = ctx == null ? new WarningsContext() : ctx;
		this.config = config;
	}

	@Override
	public OutputWriter getWriter(Output.WriteMode mode) throws IOException, DKUSecurityException {
		// Only append is expected, but this check runs only with assertions enabled; otherwise
		// every mode gets the same writer.
		assert mode == Output.WriteMode.APPEND;
		return new ParquetOutputWriter(provider, dataset, targetPartition, targetSplit, warningsContext, config);
	}

	@Override
	public List<String> list(OutputWriter writer) throws IOException, InterruptedException {
		// The writer must come from getWriter; any other OutputWriter type fails the cast with
		// ClassCastException.
		return ((ParquetOutputWriter)writer).gatherWritesInProgress();
	}
	
	@Override
	public List<String> recoverList() throws IOException, CodedException, DKUSecurityException {
		// The result ignores partition and split.
		return Lists.newArrayList("/_temporary");
	}
}
