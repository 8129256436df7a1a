/*
 * Writes a dataset split as several chunk files on a blob-like filesystem, reusing the
 * resplittable chunked writer and delegating existence checks to the provider. The base writer
 * reports each chunk's set-up through onChunkInitDone, which keeps chunk 0's path; lastRowEmitted
 * later waits on that path.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.ResplittableExtensibleFileOutputWriter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.io.IOException;

public class BlobLikeResplitOutputWriter extends ResplittableExtensibleFileOutputWriter<BlobLikeFSProvider> {
    /**
     * Null until chunk 0 has been initialized; only the first chunk's path is recorded.
     */
    private String firstChunkPath;

    public BlobLikeResplitOutputWriter(AuthCtx authCtx, String projectKey, BlobLikeFSProvider provider, String basePath, int splitId, int nbChunks, String formatType, FormatParams formatParams, Schema schema, WarningsContext warningsContext, Output.WriteMode writeMode, String compress, SerializedDataset.ReadWriteOptions readWriteOptions) {
        super(authCtx, projectKey, provider, basePath, splitId, nbChunks, formatType, formatParams, schema, warningsContext, writeMode, compress, readWriteOptions);
    }

    @Override
    protected boolean fileExists(String path) throws IOException, CodedException, DKUSecurityException {
        return provider.fileExists(path);
    }

    /**
     * Called by the base writer after a chunk file is set up; later chunks do not overwrite the
     * stored path.
     */
    @Override
    protected void onChunkInitDone(int chunkId, String filePath) {
        if (chunkId == 0) {
            firstChunkPath = filePath;
        }
    }

    @Override
    public void lastRowEmitted() throws Exception {
        // The base class's end-of-rows handling runs before the wait below.
        super.lastRowEmitted();

        // With no chunks there is nothing to wait for; otherwise only the first chunk is waited
        // on, not each chunk.
        if (!chunks.isEmpty()) {
            provider.waitUntilReadable(firstChunkPath);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.output.file");
}
