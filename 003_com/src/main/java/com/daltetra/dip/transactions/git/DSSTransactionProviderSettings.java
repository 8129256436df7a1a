/*
 * Configures the transaction provider: locking, cache and Git flags, a code studio flag, the
 * large-file temp folder and the content compressor. The write thread count and CRC32 checking are
 * read from application parameters. The class also builds the Git commit queue manager, choosing a
 * Git manager from the code studio flag and the configured Git mode, and it hands out a new commit
 * behavior on each call.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.DSSFileContentCompressors;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.git.jgit.DSSSingleRepositoryGitManager;
import com.daltetra.dip.transactions.git.jgit.DevZoneJGitManager;
import com.daltetra.dip.transactions.git.jgit.MultiRepositoryProjectsGitManager;

import java.io.File;
import java.io.IOException;

public class DSSTransactionProviderSettings extends TransactionProvider.TransactionProviderSettings {


    // For Code studio
    private final boolean devZone;

    public DSSTransactionProviderSettings(
            boolean useMainExclusiveLock,
            boolean forceCacheV1,
            boolean gitSupport,
            boolean devZone,
            File largeFileTempDir,
            FileContentCompressor compressor) {
        super(useMainExclusiveLock, forceCacheV1, gitSupport, compressor, largeFileTempDir);
        this.devZone = devZone;

        // These defaults apply when the parameters are unset: 8 write threads, with CRC32 checking
        // turned off.
        this.nbWriteThreads =
                DKUApp.getParams().getIntParam("dku.core.fs.nbWriteThreads", 8);
        this.enableCRC32Check =
                DKUApp.getParams().getBoolParam("dku.core.fs.enableCRC32Check", false);
    }

    public DSSTransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean gitSupport, boolean devZone) throws IOException {
        this(useMainExclusiveLock, forceCacheV1, gitSupport, devZone,
                DSSTempUtils.getTempFolderWithSpecificName("txn", "large-files"),
                getFileContentCompressor());
    }

    private static FileContentCompressor getFileContentCompressor() {
        // A compression name not found in COMPRESSORS falls back to LZ4; for example, "snappy"
        // selects Snappy, while any unlisted name gives LZ4.
        return DSSFileContentCompressors.COMPRESSORS.getOrDefault(DKUApp.getParams().getParam("dku.core.fs.cache.compression"), DSSFileContentCompressors.LZ4_COMPRESSOR);
    }

    @Override
    public CommitQueuesManager buildCommitQueuesManager(File root) throws IOException {
        IGitManager gitManager;
        String gitDefaultBaseBranch = null;
        // The code studio flag takes precedence, and the global Git mode is consulted only when
        // that flag is off.
        if (devZone) {
            gitManager = new DevZoneJGitManager(root);
        } else {
            DSSGitModel.GitMode mode = ApplicationConfigurator.getGitMode();

            switch (mode) {
                case PROJECT:
                    // PROJECT mode uses one repository per project, while GLOBAL uses a single
                    // shared repository.
                    gitManager = new MultiRepositoryProjectsGitManager(root);
                    break;
                case GLOBAL:
                    gitManager = new DSSSingleRepositoryGitManager(root);
                    break;
                default:
                    throw new Error("unreachable");
            }
        }
        return new CommitQueuesManager(new DSSCommitQueuesBehavior(gitManager));
    }

    @Override
    public ICommitBehavior buildCommitBehavior() {
        return new DSSCommitBehavior();
    }
}
