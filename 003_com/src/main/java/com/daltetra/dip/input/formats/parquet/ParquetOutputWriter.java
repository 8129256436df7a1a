/*
 * Writes dataset rows into Parquet files under a partition directory, using Hadoop's output-format
 * and committer protocol, with every Hadoop call run as the provider's user through the
 * UserGroupInformation created at construction. Callers first construct the writer and may call
 * withExtensible or setFileNamingMode. They then call init, which validates the schema, picks a
 * file base name, and sets up the job, task and record writer. Next comes emitRow for each row,
 * then lastRowEmitted to close and commit, or cancel to close and abort. Rows that fail conversion
 * are counted and reported as warnings instead of stopping the write.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaValidator;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.output.FileNamingAbleOutputWriter;
import com.daltetra.dip.output.OptionallyExtensible;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.util.HadoopUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.parquet.hadoop.ParquetOutputFormat;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;

public class ParquetOutputWriter extends OutputWriter
    implements FileNamingAbleOutputWriter, OptionallyExtensible<ParquetOutputWriter> {

	private static DKULogger logger = DKULogger.getLogger(ParquetOutputWriter.class);

	private final ParquetFormatConfig config;
	private final WarningsContext warningsContext;

	/**
	 * One row object is cleared and refilled for every emitRow call, so the record writer receives
	 * the same instance each time.
	 */
	private final ReusableParquetRow parquetRow = new ReusableParquetRow();
	private final HDFSProvider provider;
	private final Dataset dataset;
	private Partition targetPartition;
	private int targetSplit;
	private RecordWriter<java.lang.Void, ReusableParquetRow> recordWriter;
	private DSSParquetOutputFormat outputFormat;
	private TaskAttemptContext tac;
	/**
	 * rowCount counts rows written and failedCount counts rows whose conversion failed; their sum
	 * is the index of the current row, used in warnings and progress logs.
	 */
	private int rowCount = 0;
	private int failedCount = 0;
	private ParquetRowBuilder parquetRowBuilder;
	private UserGroupInformation ugi;
	private FileNamingMode fileNamingMode = FileNamingMode.EXTENT;
	private String fileNaminFixedId;
	private boolean extensible = false;

	public ParquetOutputWriter(HDFSProvider provider, Dataset dataset, Partition targetPartition, int targetSplit, WarningsContext warningsContext, ParquetFormatConfig config)
	        throws DKUSecurityException, IOException {
		this.provider = provider;
		this.dataset = dataset;
		this.targetPartition = targetPartition;
		this.targetSplit = targetSplit;
		this.warningsContext = warningsContext;
		this.config = config;

		logger.info("Creating UGI");
		// Created once here; init, closeOnce, cancel and gatherWritesInProgress all run their
		// Hadoop work inside ugi.doAs.
		ugi = provider.makeUGI();
	}

	@Override
	public ParquetOutputWriter withExtensible() {
		this.extensible = true;
		return this;
	}

	@Override
	public void init(final ColumnFactory cf) throws Exception {
		final Schema outputSchema = dataset.getSchema();
		(new SchemaValidator()).validate(outputSchema);
		// A missing or column-less schema is rejected before any directory is created.
		if (outputSchema == null || outputSchema.getColumns().size() == 0) {
			throw new RuntimeException("The schema of the output dataset " + dataset.getFullName() + " has not been defined. Unable to write the Parquet file.");
		}

		final String relPath = FilePartitioner.getRelPath(targetPartition, dataset.getPartitioningSchema());
		final String basePath = provider.getPath(relPath);
		final Path outputPath = new Path(basePath);

		provider.mkdirs(relPath);

		// FIXED with a non-blank id uses that id, and FIXED with a blank id falls through to the
		// later branches. TIMESTAMP leaves the name unset. Extensible mode picks the first free
		// name among "part", "part0", "part1" and so on: if files prefixed "part" and "part0"
		// exist but none for "part1", baseName is "part1".
		final String baseName;
		if (fileNamingMode == FileNamingMode.FIXED && StringUtils.isNotBlank(fileNaminFixedId)) {
			baseName = fileNaminFixedId;
		} else if (fileNamingMode == FileNamingMode.TIMESTAMP) {
			baseName = null;
		} else if (extensible) {
			String chunkBaseName = "part";
			if (someFileExists(PathUtils.concatLNT(relPath, chunkBaseName))) {
				// The loop has no upper bound and stops at the first extentId whose prefix matches
				// no file.
				for (int extentId = 0;; ++extentId) {
					chunkBaseName = "part" + extentId;
					String extent = PathUtils.concatLNT(relPath, chunkBaseName);
					if (!someFileExists(extent)) {
						break;
					}
				}
			}
			baseName = chunkBaseName;
		} else {
			baseName = null;
		}

		ugi.doAs(new PrivilegedExceptionAction<Void>() {
			@Override
			public Void run() throws IOException, InterruptedException {
				final Configuration conf = provider.setupHadoopConf(false);
				// When baseName is null the property is not set, so the output format's default
				// base name applies.
				if (StringUtils.isNotBlank(baseName)) {
					conf.set("mapreduce.output.basename", baseName);
				}
				Job job = new Job(conf);

				FileOutputFormat.setOutputPath(job, outputPath);
				// Megabytes are converted to bytes, e.g. 128 gives 134217728.
				ParquetOutputFormat.setBlockSize(job, config.parquetBlockSizeMB * 1024 * 1024);
				// The codec is matched by enum constant name; valueOf throws
				// IllegalArgumentException if Parquet has no constant of that name.
				ParquetOutputFormat.setCompression(job, CompressionCodecName.valueOf(config.parquetCompressionMethod.name()));
				tac = HadoopUtils.createTaskattemptContext(job, targetSplit);

				boolean lowerCaseIdentifiers = config.parquetLowerCaseIdentifiers;
				ParquetFormatConfig.Flavor flavor = config.parquetFlavor;

				outputFormat = new DSSParquetOutputFormat(outputSchema, cf, warningsContext, lowerCaseIdentifiers, flavor);

				// Job and task setup must run before the record writer is opened, following the
				// committer protocol that closeOnce and cancel later complete.
				outputFormat.getOutputCommitter(tac).setupJob(tac);
				outputFormat.getOutputCommitter(tac).setupTask(tac);
				recordWriter = outputFormat.getRecordWriter(tac);
				parquetRowBuilder = new ParquetRowBuilder(outputSchema, cf, lowerCaseIdentifiers, flavor);
				return null;
			}
		});
	}

	private boolean someFileExists(String extent) {
		Pair<String, String> parentAndBaseName = PathUtils.splitBasename(extent);
		logger.info("Check if file exists with prefix " + parentAndBaseName.first + " / " + parentAndBaseName.second);
		// The pattern is the base name with '-' escaped, followed by '_' or '-' and anything. So
		// "part" matches "part-m-00000" but not "part0-m-00000", which keeps "part" and "part0"
		// distinct.
		FSEnumerationSettings enumerationSettings = FSEnumerationSettings.filesPrefixedBy(parentAndBaseName.second.replace("-","\\-") + "[_-].*");
		FSEnumerationResult enumeration = provider.enumerateRecursive(parentAndBaseName.first, enumerationSettings);
		// A null or unsuccessful enumeration is treated as no file existing.
		return enumeration != null && enumeration.isSuccessful() && enumeration.getPaths() != null && enumeration.getPaths().iterator().hasNext();
	}

	@Override
	public long writtenBytes() throws IOException {
		// Written bytes are not tracked, so -1 is returned.
		return -1;
	}

	@Override
	public void emitRow(Row row) throws Exception {
		// Clearing first ensures no value from the previous row survives into this one.
		parquetRow.clear();

		boolean ok = false;
		try {
			parquetRowBuilder.build(row, parquetRow);
			ok = true;
		} catch (Exception e) {
			warningsContext.addWarning(WarningsContext.WarningType.OUTPUT_DATA_BAD_TYPE,
			                           "Unable to write row " + (rowCount + failedCount) + " to Parquet: " + e.getMessage(), e, logger);
		}
		if (ok) {
			recordWriter.write(null, parquetRow);
			rowCount++;
		} else {
			failedCount++;
		}
		// Counts failed rows too, so 99990 written plus 10 failed logs at 100000.
		if ((rowCount + failedCount) % 100000 == 0) {
			logger.info("Processed " + rowCount + " rows (" + failedCount + " failed)");
		}
	}

	/**
	 * Nulling each field after use makes repeated calls no-ops. The writer is closed before the
	 * task is committed, and the task is committed before the job.
	 */
	private void closeOnce() throws IOException, InterruptedException {
		ugi.doAs(new PrivilegedExceptionAction<Void>() {
			public Void run() throws IOException, InterruptedException {
				if (recordWriter != null) {
					recordWriter.close(tac);
					recordWriter = null;
				}
				if (outputFormat != null) {
					outputFormat.getOutputCommitter(tac).commitTask(tac);
					outputFormat.getOutputCommitter(tac).commitJob(tac);
					outputFormat = null;
				}
				return null;
			}
		});
	}

	@Override
	public void lastRowEmitted() throws Exception {
		// Final totals are logged once the last row has been emitted.
		logger.info("Processed " + rowCount + " rows (" + failedCount + " failed)");
		closeOnce();
	}

	@Override
	public void cancel() throws Exception {
		// Cancelling closes the writer, then aborts the task and job so that partial output is discarded.
		ugi.doAs(new PrivilegedExceptionAction<Void>() {
			public Void run() throws IOException, InterruptedException {
				// These fields are the same ones closeOnce nulls, so a cancel after lastRowEmitted
				// does nothing.
				if (recordWriter != null) {
					recordWriter.close(tac);
					recordWriter = null;
				}
				if (outputFormat != null) {
					outputFormat.getOutputCommitter(tac).abortTask(tac);
					outputFormat.getOutputCommitter(tac).abortJob(tac, JobStatus.State.KILLED);
					outputFormat = null;
				}
				return null;
			}
		});
	}

	@Override
	public void setFileNamingMode(FileNamingMode mode, String fixedId) {
		// fixedId is only used when the mode is FIXED and the id is not blank.
		this.fileNamingMode = mode;
		this.fileNaminFixedId = fixedId;
	}

	// Trap files before, during and after the OutputCommit.commitTask() and commitJob() calls
	public List<String> gatherWritesInProgress() throws IOException, InterruptedException {
		return ugi.doAs(new PrivilegedExceptionAction<List<String>>() {
			@Override
			public List<String> run() throws IOException, InterruptedException {
				List<String> ret = Lists.newArrayList();
				// Once the writer is closed or cancelled, outputFormat is null and an empty list
				// is returned.
				if (outputFormat != null) {
					OutputCommitter committer = outputFormat.getOutputCommitter(tac);

					// Only a FileOutputCommitter exposes temporary paths. Each lookup is tried
					// separately so that one failure does not drop the others.
					if (committer instanceof FileOutputCommitter) {
						FileOutputCommitter fileCommitter = (FileOutputCommitter) committer;

						try {
							Path jobPath = fileCommitter.getJobAttemptPath(tac);
							ret.add(pathToRelPathInDataset(jobPath));
						} catch (Exception e) {
							logger.warn("Unable to get job temp path: " + e.getMessage());
						}
						try {
							Path taskPath = fileCommitter.getTaskAttemptPath(tac);
							ret.add(pathToRelPathInDataset(taskPath));
						} catch (Exception e) {
							logger.warn("Unable to get task temp path: " + e.getMessage());
						}
						try {
							Path jobPath = fileCommitter.getCommittedTaskPath(tac);
							ret.add(pathToRelPathInDataset(jobPath));
						} catch (Exception e) {
							logger.warn("Unable to get commited task temp path: " + e.getMessage());
						}
					}
				}
				return ret;
			}
		});
	}

	private String pathToRelPathInDataset(Path jobPath) {
		String jobPathWithinAuthority = PathUtils.makeLeadingNoTrailing(Path.getPathWithoutSchemeAndAuthority(jobPath).toUri().toString());
		// Removes as many leading characters as the provider root has, so a path under the root
		// becomes relative to it: root "/data/ds" turns "/data/ds/_temporary/0" into
		// "/_temporary/0".
		return jobPathWithinAuthority.substring(provider.getRoot().length());
	}
}
