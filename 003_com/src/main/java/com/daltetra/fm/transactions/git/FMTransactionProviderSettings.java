package com.daltetra.fm.transactions.git;

import com.daltetra.gh.transactions.git.GHTransactionProviderSettings;

/**
 * Transactions on the fleet manager's config folder. Like Govern, it keeps its configuration in one
 * git repository and has no projects or plugins with their own commit modes, so it commits as Govern does.
 */
public class FMTransactionProviderSettings extends GHTransactionProviderSettings {

    public FMTransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean versionizeNewFiles) {
        super(useMainExclusiveLock, forceCacheV1, versionizeNewFiles);
    }
}
