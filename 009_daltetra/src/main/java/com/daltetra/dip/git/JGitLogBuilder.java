/*
 * Runs JGit log queries and turns each returned commit into a GitModel.DKULogEntry, in the order
 * the log yields them. The three build variants differ only in how the query is bounded: by a
 * commit range, by a start commit and count, or by paths alone.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class JGitLogBuilder {
    private Git git;

    public JGitLogBuilder(Git git) {
        this.git = git;
    }

    public List<GitModel.DKULogEntry> build(ObjectId since, ObjectId to, String basePath) throws GitAPIException, MissingObjectException, IncorrectObjectTypeException {
        LogCommand command = git.log();
        // Yields commits reachable from to but not from since, as in since..to.
        command.addRange(since, to);
        // A blank basePath leaves the log unfiltered by path.
        if (!StringUtils.isBlank(basePath)) {
            command.addPath(basePath);
        }
        Iterable<RevCommit> commits = command.call();
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc));
        }
        return ret;
    }

    public List<GitModel.DKULogEntry> build(ObjectId since, int count, List<String> paths) throws GitAPIException, MissingObjectException, IncorrectObjectTypeException {
        LogCommand command = git.log();
        // With no start commit added, the log begins at HEAD.
        if (since != null){
            command.add(since);
        }
       // A count of 0 means no limit on the number of commits.
       if (count != 0){
            command.setMaxCount(count);
       }
       // Several paths select commits that touch any one of them.
       if (paths != null){
            for(String path : paths){
                command.addPath(path);
            }
       }
        Iterable<RevCommit> commits = command.call();
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc));
        }
        return ret;
    }

    public List<GitModel.DKULogEntry> build(List<String> paths) throws GitAPIException {
        LogCommand command = git.log();

        // paths must be non-null; an empty list yields every commit reachable from HEAD.
        for(String path : paths){
            command.addPath(path);
        }
        Iterable<RevCommit> commits = command.call();
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc));
        }
        return ret;
    }
}
