package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;

import java.io.File;
import java.util.List;

/**
 * What a write transaction does around its commit: which Git commits the changes give, and what
 * runs before and after.
 */
public interface ICommitBehavior {
    public void executeStartCommitTask();

    public List<? extends CommitDef> getCommitList(File root, AuthCtx user, String message,
            MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy, List<RelFile> changes)
            throws TransactionFailedException;

    public void executeEndCommitTask(AuthCtx user, String message);
}
