/*
 * Keeps a project's Git link in a single file, projects/<projectKey>/.dss-meta/git-info.json, read
 * and written through the TransactionContext transaction. setup reconciles a requested GitInfo
 * with that file. It creates the file, removes it, or updates only its branch, depending on
 * whether the file exists and whether an origin project is given.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.dao.GitInfoDAO;
import com.daltetra.dip.git.GitInfo;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedGitInfoDAO implements GitInfoDAO {

    private RelFile getGitInfoRelFile(String projectKey) {
        // No message is given, so a blank key raises an IllegalArgumentException without text.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        return new RelFile("projects", projectKey, ".dss-meta", "git-info.json");
    }

    @Override
    public GitInfo getOrNull(String projectKey, boolean unsafe) throws IOException {
        GitInfo gitInfo;
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile gitInfoRelFile = getGitInfoRelFile(projectKey);
        if(!t.isFile(gitInfoRelFile)) {
            return null;
        }

        gitInfo = unsafe ? t.readObjectUnsafe(gitInfoRelFile, GitInfo.class) : t.readObject(gitInfoRelFile, GitInfo.class);

        // projectKey is taken from the argument, not from the file.
        gitInfo.projectKey = projectKey;
        return gitInfo;
    }

    @Override
    public void setup(GitInfo gitInfo) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile gitInfoRelFile = getGitInfoRelFile(gitInfo.projectKey);

        // With no file and no origin project, nothing is written; a file is created only when
        // originProjectKey is set.
        if (!t.exists(gitInfoRelFile)){
            // Only create if originProjectKey != null
            if (gitInfo.originProjectKey != null){
                t.writeObject(gitInfoRelFile, gitInfo);
            }
        } else {
            // A null origin on an existing file means unlink, so the file is deleted.
            if (gitInfo.originProjectKey == null){
                // Means unlink
                remove(t, gitInfoRelFile);
            } else {
                // Updating needs a non-blank branch. Only that field is copied onto the stored
                // object, and the file is rewritten only when the branch differs; every other
                // stored field stays as it was.
                Preconditions.checkArgument(StringUtils.isNotBlank(gitInfo.branch));
                GitInfo currentGitInfo = t.readObject(gitInfoRelFile, GitInfo.class);
                if (!gitInfo.branch.equals(currentGitInfo.branch)){
                    currentGitInfo.branch = gitInfo.branch;
                    t.writeObject(gitInfoRelFile, currentGitInfo);
                }
            }
        }
    }

    private void remove(RWTransactionRef t, RelFile gitInfoRelFile) throws IOException {
        boolean success = t.deleteFile(gitInfoRelFile);

        // A false result from deleteFile becomes an IOException naming the file.
        if(!success) {
            throw new IOException("Failed to delete " + gitInfoRelFile);
        }
    }

    @Override
    public void remove(String projectKey) throws IOException {
        remove(TransactionContext.retrieveWrite(), getGitInfoRelFile(projectKey));
    }
}
