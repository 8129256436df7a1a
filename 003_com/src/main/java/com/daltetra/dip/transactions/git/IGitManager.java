package com.daltetra.dip.transactions.git;

import java.io.IOException;

/**
 * Makes the Git commits that follow the transactions of a tree of files.
 */
public interface IGitManager extends java.io.Closeable {
    /**
     * @return the id of the new commit, or null when there was nothing to commit
     */
    public String commit(CommitDef def) throws IOException;

    /**
     * Called once the application is started, for what needs the other services.
     */
    public void postInit();

    public void close() throws IOException;
}
