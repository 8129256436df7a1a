/*
 * Describes where one split of a multi-file blob-like dataset is written and, on each getWriter
 * call, creates a BlobLikeResplitOutputWriter with the stored settings. list asks a given writer
 * which writes are still in progress, casting it to ResplittableExtensibleFileOutputWriter.
 * recoverList needs no writer: it asks the provider for files written for this split but not yet
 * committed. A chunk size set with setMaxSplitChunkSize is copied into each writer when it is
 * created, so it must be set before getWriter; until then 0 is passed.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.CanListFilesWrittenTo;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.output.ResplittableExtensibleFileOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;
import java.util.List;

class BlobLikeResplitOutput implements Output, CanListFilesWrittenTo {
    private final AuthCtx authCtx;
    private final String projectKey;
    private final BlobLikeFSProvider provider;

    /**
     * The root "/" for unpartitioned writes, or the partition's folder path.
     */
    private final String basePath;
    private final int splitId;
    private final int resplitFactor;
    private final String formatType;
    private final FormatParams formatParams;
    private final Schema schema;
    private final WarningsContext warningsContext;
    private final String compress;
    private final SerializedDataset.ReadWriteOptions readWriteOptions;
    private long maxSplitChunkSize = 0;

    public BlobLikeResplitOutput(AuthCtx authCtx, String projectKey, BlobLikeFSProvider provider, String basePath,
                                 int splitId, int resplitFactor, String formatType, FormatParams formatParams,
                                 Schema schema, WarningsContext warningsContext, String compress, SerializedDataset.ReadWriteOptions readWriteOptions) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.provider = provider;
        this.basePath = basePath;
        this.splitId = splitId;
        // A resplit factor of 0 is stored as 1, so 0 becomes 1 while 4 stays 4; any other value,
        // negative ones included, is kept as given.
        this.resplitFactor = (resplitFactor == 0) ? 1 : resplitFactor;
        this.formatType = formatType;
        this.formatParams = formatParams;
        this.schema = schema;
        this.warningsContext = warningsContext;
        this.compress = compress;
        this.readWriteOptions = readWriteOptions;
    }

    /**
     * Only writers created after this call get the new value; writers already returned keep
     * theirs.
     */
    public void setMaxSplitChunkSize(long maxSplitChunkSize) {
        this.maxSplitChunkSize = maxSplitChunkSize;
    }

    @Override
    public OutputWriter getWriter(WriteMode mode) throws IOException, CodedException, DKUSecurityException {
        BlobLikeResplitOutputWriter writer = new BlobLikeResplitOutputWriter(authCtx, projectKey, provider, basePath, splitId, resplitFactor,
                formatType, formatParams, schema, warningsContext, mode, compress, readWriteOptions);
        writer.setMaxSplitChunkSize(maxSplitChunkSize);
        return writer;
    }

    @Override
    public List<String> list(OutputWriter writer) {
        // Throws ClassCastException if the writer is not a ResplittableExtensibleFileOutputWriter.
        return ((ResplittableExtensibleFileOutputWriter)writer).gatherWritesInProgress();
    }

    @Override
    public List<String> recoverList() throws IOException, CodedException, DKUSecurityException {
        // Recovery works only from the provider and the split id, so it can run after the writer
        // that made the files is gone.
        return ResplittableExtensibleFileOutputWriter.gatherPathsWrittenToAndNotCommitted(provider, splitId);
    }
}
