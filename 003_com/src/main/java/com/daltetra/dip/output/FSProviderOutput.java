/*
 * Holds everything needed to write one split of a dataset through a filesystem provider, and on
 * each getWriter call turns it into a resplittable file writer. The constructor only stores its
 * arguments. getWriter picks the target folder, normalizes the resplit factor and reads the
 * compression setting, then passes all of it on with the requested write mode.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;

public class FSProviderOutput implements Output {
	private FSProvider provider;
	private Partition partition;
	private int splitId;

	// resplit (split by chunk) related
	private int resplitFactor;
	private String outputFormatType;
	private FormatParams outputFormatParams;
	private Schema outputSchema;
	private WarningsContext warningsContext;
	private String basePath;
	private SerializedDataset.ReadWriteOptions readWriteOptions;

	private PartitioningScheme scheme;
	private String projectKey;
	
	private AuthCtx authCtx;


	public FSProviderOutput(AuthCtx authCtx, String projectKey, FSProvider provider, String basePath, Partition targetPartition, PartitioningScheme scheme, int splitId, int resplitFactor, String outputFormatType, FormatParams outputFormatParams, Schema outputSchema, WarningsContext warningsContext, SerializedDataset.ReadWriteOptions readWriteOptions) {
		this.authCtx = authCtx;
		this.projectKey = projectKey;
		this.provider = provider;
		this.basePath = basePath;
		this.partition = targetPartition;
		this.scheme = scheme;
		this.splitId = splitId;
		this.resplitFactor = resplitFactor;
		this.outputFormatType = outputFormatType;
		this.outputFormatParams = outputFormatParams;
		this.outputSchema = outputSchema;
		this.warningsContext = warningsContext;
		this.readWriteOptions = readWriteOptions;
	}

	@Override
	public OutputWriter getWriter(WriteMode writeMode) throws IOException {
		String outputDir = basePath;
		 // When a target partition is set, the folder is only the partition's relative path under
		 // the scheme and basePath is not used; otherwise basePath is the folder.
		 if (partition != null) {
	            outputDir = FilePartitioner.computePartitionRelPathAsFolder(partition, scheme);
	        }
		// A factor of 0 is treated as 1 and stored back in the field, so later calls also see 1.
		if (resplitFactor == 0) {
			resplitFactor = 1;
		}

		String compress = null;

		// Only compressible format params carry a compression setting; for any other params, or
		// null params, compress stays null.
		if (outputFormatParams instanceof CompressibleFormatParams) {
			compress = ((CompressibleFormatParams)outputFormatParams).compress;
		}

		// Each call builds a new writer from the current field values; nothing is cached here.
		return new ResplittableExtensibleFileOutputWriter(authCtx, projectKey, provider, outputDir, splitId, resplitFactor, outputFormatType, outputFormatParams, outputSchema, warningsContext, writeMode, compress, readWriteOptions);
	}

}
