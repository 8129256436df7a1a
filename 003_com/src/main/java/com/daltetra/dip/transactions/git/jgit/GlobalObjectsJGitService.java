/*
 * Spring service that answers log, diff and hash queries on the global Git repository. Each call
 * wraps the global Git from the transaction service's manager in a new GitLocalCommands. Log and
 * diff queries are restricted to the object's full relative path, and their results are copied
 * into DSSGitModel types tagged with the caller's object id.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The service we use to implement global objects Git operation
 */
@Service
public class GlobalObjectsJGitService {
    @Autowired
    private TransactionService transactionService;

    /**
     * Casts the transaction service's manager to JGitManager, so any other GitManager
     * implementation throws ClassCastException here.
     */
    private GitLocalCommands getGlobalGit() throws IOException {
        JGitManager gitManager = (JGitManager)transactionService.getGitManager();
        Git git = gitManager.getGlobalGit();
        return new GitLocalCommands(git);
    }

    /**
     * The single path is wrapped in a list and passed to getLog with since and count; logEntries
     * and nextCommit are copied into a ProjectFilesLog carrying objectId.
     */
    public DSSGitModel.ProjectFilesLog getLogFor(String objectId, RelFile root, String since, int count)
            throws IOException, GitAPIException {
        String path = root.getFullPath();
        GitModel.DKULog log = getGlobalGit().getLog(Lists.newArrayList(path), since, count);
        DSSGitModel.ProjectFilesLog ret = new DSSGitModel.ProjectFilesLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.objectId = objectId;
        return ret;
    }

    /**
     * Range variant that takes from and to commits instead of a count and passes the path as a
     * plain string.
     */
    public DSSGitModel.ProjectFilesLog getLogFor(String objectId, RelFile root, String from, String to)
            throws IOException, GitAPIException {
        String path = root.getFullPath();
        GitModel.DKULog log = getGlobalGit().getLog(path, from, to);
        DSSGitModel.ProjectFilesLog ret = new DSSGitModel.ProjectFilesLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.objectId = objectId;
        return ret;
    }

    public DSSGitModel.ProjectFilesDiff getDiffFor(String objectId, RelFile root, String from, String to)
            throws IOException, GitAPIException {
        String path = root.getFullPath();
        // PathFilter limits the diff to the object's path and anything beneath it.
        TreeFilter tf = PathFilter.create(path);
        GitModel.MultiCommitDiff diff = getGlobalGit().diff(from, to, tf, false);
        return new DSSGitModel.ProjectFilesDiff(diff, null, objectId, path);
    }

    /**
     * Not scoped to any object: this and getHashOf delegate straight to the global repository.
     */
    public GitModel.FileChange getStringDiff(String base, String target) throws IOException {
        return getGlobalGit().getStringDiff(base, target);
    }

    public String getHashOf(String commitId) throws IOException {
        return getGlobalGit().getHashOf(commitId);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.global.git");
}
