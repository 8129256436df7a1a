/*
 * Describes a file-based output on an HDFS provider and builds the writer that puts files under a
 * dataset base folder. getWriter picks the target folder, adding the partition's relative folder
 * path when a partition is set. It reads the compression setting from compressible format params
 * and passes everything to a ResplittableExtensibleFileOutputWriter. list asks that same writer
 * for its in-progress writes, so it must get a writer returned by getWriter here. recoverList
 * instead asks the provider for paths written under this split id and never committed.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.CompressibleFormatParams;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.List;

public class HDFSOutput implements Output, CanListFilesWrittenTo {

    private final HDFSProvider provider;
    private final String datasetBase;
    private final Partition partition;
    private final int splitId;
    private final int resplitFactor;
    private final String outputFormatType;
    private final FormatParams outputFormatParams;
    private final Schema outputSchema;
    private final WarningsContext warningsContext;
    private final SerializedDataset.ReadWriteOptions readWriteOptions;
    private final PartitioningScheme scheme;
    private final String projectKey;
    private final AuthCtx authCtx;

    public HDFSOutput(AuthCtx authCtx, String projectKey, HDFSProvider provider, String datasetBase, Partition targetPartition, PartitioningScheme scheme, int splitId, int resplitFactor,
                      String outputFormatType, FormatParams outputFormatParams, Schema outputSchema,
                      WarningsContext warningsContext, SerializedDataset.ReadWriteOptions readWriteOptions) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.provider = provider;
        this.datasetBase = datasetBase;
        this.partition = targetPartition;
        this.scheme = scheme;
        this.splitId = splitId;
        // A factor of 0 becomes 1; any other value, such as 4, is kept as it is.
        this.resplitFactor = resplitFactor == 0? 1 : resplitFactor;
        this.outputFormatType = outputFormatType;
        this.outputFormatParams = outputFormatParams;
        this.outputSchema = outputSchema;
        this.warningsContext = warningsContext;
        this.readWriteOptions = readWriteOptions;
    }

    @Override
    public OutputWriter getWriter(WriteMode writeMode) throws IOException {
        String outputDir;
        // Without a partition, files go directly into datasetBase; with one, the folder path
        // computed from the partition and scheme is added to it.
        if (partition != null) {
            String partitionPath = FilePartitioner.computePartitionRelPathAsFolder(partition, scheme);
            outputDir = PathUtils.concatLNT(datasetBase, partitionPath);
        } else {
            outputDir = datasetBase;
        }
        // Stays null for formats whose params are not compressible.
        String compress = null;
        if(outputFormatParams instanceof CompressibleFormatParams) {
            compress = ((CompressibleFormatParams) outputFormatParams).compress;
        }
        return new ResplittableExtensibleFileOutputWriter<>(authCtx, projectKey, provider, outputDir, splitId, resplitFactor, outputFormatType, outputFormatParams, outputSchema, warningsContext, writeMode, compress, readWriteOptions);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> list(OutputWriter writer) {
        // The cast throws ClassCastException if the writer came from a different output type.
        return ((ResplittableExtensibleFileOutputWriter)writer).gatherWritesInProgress();
    }

    @Override
    public List<String> recoverList() throws IOException, CodedException, DKUSecurityException {
        // Needs no writer: it works only from the provider and the split id.
        return ResplittableExtensibleFileOutputWriter.gatherPathsWrittenToAndNotCommitted(provider, splitId);
    }
}
