package com.daltetra.gh.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;

import java.io.File;
import java.util.List;

/**
 * Govern keeps its configuration in one repository and has no projects or plugins with their own
 * commit modes: the changes of a transaction make one global commit, unless the transaction asks
 * for no commit.
 */
public class GHCommitBehavior implements ICommitBehavior {
    @Override
    public void executeStartCommitTask() {
    }

    @Override
    public List<? extends CommitDef> getCommitList(File root, AuthCtx user, String message, MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy, List<RelFile> changes) {
        if (gitCommitPolicy == MinimalRWTransaction.TransactionGitCommitPolicy.NO || changes.isEmpty()) {
            return List.of();
        }
        return List.of(new CommitDef(null, new GitModel.GitAuthor(user), message, changes));
    }

    @Override
    public void executeEndCommitTask(AuthCtx user, String message) {
    }
}
