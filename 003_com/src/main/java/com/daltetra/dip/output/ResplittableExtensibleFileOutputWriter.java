/*
 * Supplies the file-system operations that PathBasedExtensibleOutputWriter needs by delegating
 * existence checks, writes and moves to an FSProvider. In transactional mode, switched on through
 * withTransactionalMode, each finished chunk is moved from its temporary path to its final path;
 * otherwise chunkFinishedHook does nothing. Two helpers list paths for cleanup:
 * gatherWritesInProgress over this writer's own chunks, and the static
 * gatherPathsWrittenToAndNotCommitted over the uncommitted temporary files of a split found
 * through a provider.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ResplittableExtensibleFileOutputWriter<T extends FSProvider> extends PathBasedExtensibleOutputWriter implements TransactionalizableOutputWriter<ResplittableExtensibleFileOutputWriter<? extends FSProvider>> {

    /**
     * False unless withTransactionalMode is called; the superclass reads it through
     * isTransactionalMode.
     */
    private boolean transactionalMode;
    
    protected T provider;
    
    public ResplittableExtensibleFileOutputWriter(AuthCtx authCtx, String projectKey, T provider, String basePath, int splitId, int nbChunks,
            String formatType, FormatParams formatParams, Schema schema, WarningsContext warningsContext, Output.WriteMode writeMode, 
            String compress, SerializedDataset.ReadWriteOptions readWriteOptions) {
        super(authCtx, projectKey, basePath, splitId, nbChunks, formatType, formatParams, schema, warningsContext, writeMode, compress, readWriteOptions);
        this.provider = provider;
    }

    @Override
    public ResplittableExtensibleFileOutputWriter<T> withTransactionalMode() {
        transactionalMode = true;
        return this;
    }

    /**
     * Each chunk gives its temporary path and its final path when the two differ, so a chunk whose
     * paths are equal appears once; blank paths are skipped.
     */
    public List<String> gatherWritesInProgress() {
        List<String> ret = Lists.newArrayList(); 
        for (ExtensibleOutputWriter.SplitChunk chunk: chunks) {
            if (StringUtils.isNotBlank(chunk.tmpFilePath)) {
                ret.add(chunk.tmpFilePath);
            }
            if (StringUtils.isNotBlank(chunk.finalFilePath) && !StringUtils.equals(chunk.tmpFilePath ,chunk.finalFilePath)) {
                ret.add(chunk.finalFilePath);
            }
        }
        return ret;
    }

    /**
     * Lists the temporary files of the given split that were not committed (<code>_tmp.out-s[splitId]...</code>).
     * The <code>[.-]</code> after the split id keeps split 1 from matching split 10.
     */
    public static List<String> gatherPathsWrittenToAndNotCommitted(FSProvider provider, int splitId) throws IOException, CodedException, DKUSecurityException {
        FSEnumerationSettings enumetationSettings = FSEnumerationSettings.filesPrefixedBy("_tmp\\.out\\-s" + splitId + "[.-].*").withHiddenFiles();
        FSEnumerationResult enumeration = provider.enumerateRecursive("/", enumetationSettings);
        List<String> paths = Lists.newArrayList();
        // A failed enumeration or a null path list yields an empty list instead of an error.
        if (enumeration.isSuccessful() && enumeration.getPaths() != null) {
            for (FSPath path : enumeration.getPaths()) {
                paths.add(path.path());
            }
        }
        return paths;
    }

    @Override
    protected boolean fileExists(String path) throws CodedException, IOException, DKUSecurityException {
        return provider.exists(path);
    }

    @Override
    protected boolean isTransactionalMode() {
        return transactionalMode;
    }

    @Override
    protected OutputStream writeToStream(String path) throws IOException, CodedException, DKUSecurityException {
        return provider.write(path);
    }
    
    @Override
    protected void chunkFinishedHook(ExtensibleOutputWriter.SplitChunk chunk) throws Exception {
        if (transactionalMode) {
            logger.infoV("Committing chunk : %s -> %s", chunk.tmpFilePath, chunk.finalFilePath);
            // Commit is a move done per chunk as it finishes, so earlier chunks already sit at
            // their final paths if a later one fails.
            provider.moveFile(chunk.tmpFilePath, chunk.finalFilePath);
        }
    }

    @Override
    protected void chunkCancelledHook(ExtensibleOutputWriter.SplitChunk chunk) {
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.output.file");

}
