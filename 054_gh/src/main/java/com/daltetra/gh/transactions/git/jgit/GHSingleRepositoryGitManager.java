package com.daltetra.gh.transactions.git.jgit;

import com.daltetra.dip.transactions.git.jgit.SingleRepositoryGitManager;

import java.io.File;
import java.io.IOException;

/**
 * The one git repository of a Govern data dir, rooted at its transactions root; a namespace is a
 * folder of it.
 */
public class GHSingleRepositoryGitManager extends SingleRepositoryGitManager {

    public GHSingleRepositoryGitManager(File repositoryRoot) throws IOException {
        super(repositoryRoot);
    }

    @Override
    protected String getPath(String namespace) {
        return namespace;
    }
}
