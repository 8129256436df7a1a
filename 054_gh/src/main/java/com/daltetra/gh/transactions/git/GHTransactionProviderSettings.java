/*
 * Supplies transaction provider settings for a Git-backed setup: file contents stay uncompressed,
 * commits go through global queues over one repository at the transactions root, and each commit
 * uses the GH commit behavior.
 */
package com.daltetra.gh.transactions.git;

import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.gh.transactions.git.jgit.GHSingleRepositoryGitManager;

import java.io.File;
import java.io.IOException;

public class GHTransactionProviderSettings extends TransactionProvider.TransactionProviderSettings {

	public GHTransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean versionizeNewFiles) {
		// Fixes compression to the no-op compressor and passes null for the last setting, so
		// callers choose only the three flags.
		super(useMainExclusiveLock, forceCacheV1, versionizeNewFiles, FileContentCompressor.NOOP_COMPRESSOR, null);
	}

	@Override
	public CommitQueuesManager buildCommitQueuesManager(File transactionsRoot) throws IOException {
		// One repository manager rooted at transactionsRoot backs every queue of the global
		// behavior.
		IGitManager gitManager = new GHSingleRepositoryGitManager(transactionsRoot);
		return new CommitQueuesManager(new CommitQueuesManager.GlobalCommitQueuesBehavior(gitManager));
	}

	@Override
	public ICommitBehavior buildCommitBehavior() {
		// Each call returns a new behavior instance.
		return new GHCommitBehavior();
	}

}
