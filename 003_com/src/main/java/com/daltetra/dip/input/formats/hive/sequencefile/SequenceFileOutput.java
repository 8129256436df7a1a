/*
 * Builds writers that store one split of a dataset partition on HDFS as Hive sequence files. The
 * outer object keeps the provider, dataset, partition, split, format config and warnings context.
 * Each writer it hands out passes these to HiveFileOutputWriter and adds only the "seq" file
 * extension and HiveSequenceFileOutputFormat.
 */
package com.daltetra.dip.input.formats.hive.sequencefile;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.hive.HiveFileOutputWriter;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.hadoop.hive.ql.io.HiveOutputFormat;
import org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat;
import org.apache.hadoop.io.Writable;

public class SequenceFileOutput implements Output {
	
	private final Partition targetPartition;
	private final int targetSplit;
	private final SequenceFileFormatConfig config;
	private final WarningsContext warningsContext;
	private final Dataset dataset;
	private final HDFSProvider provider;
	
	public SequenceFileOutput(HDFSProvider provider, Dataset dataset, Partition targetPartition, int targetSplit, SequenceFileFormatConfig config, WarningsContext warningsContext) {
		this.provider = provider;
		this.dataset = dataset;
		this.targetPartition = targetPartition;
		this.targetSplit = targetSplit;
        // A null config fails here with a NullPointerException, before any writer can be built.
        this.config = Preconditions.checkNotNull(config);
        // A null warnings context is replaced with a fresh one, so writers never receive null.
        this.warningsContext = warningsContext != null ? warningsContext : new WarningsContext();
	}
	
	/**
	 * Non-static, so its constructor can read the enclosing output's fields.
	 */
	public class SequenceFileOutputWriter extends HiveFileOutputWriter {

		public SequenceFileOutputWriter() throws DKUSecurityException, IOException {
			super(provider, dataset, targetPartition, targetSplit, warningsContext, config);
		}

		@Override
		protected String getFileExtension() {
			return "seq";
		}

		@Override
		protected HiveOutputFormat<? extends Writable, ? extends Writable> getFileOutputFormat() {
			return new HiveSequenceFileOutputFormat();
		}

	}

	@Override
	public OutputWriter getWriter(WriteMode mode) throws IOException, DKUSecurityException {
		// Checked only when the JVM runs with assertions enabled; otherwise any mode gets the same
		// writer.
		assert(mode == WriteMode.APPEND);
		return new SequenceFileOutputWriter();
	}
}
