/*
 * Runs JGit log queries and converts every commit they yield into a DKULogEntry through
 * fromCommit, passing the tag map given at construction, or null with the one-argument
 * constructor. Each public method builds its own LogCommand from a range, a start commit, a
 * maximum count or path filters, then walks the commits in the order the log yields them. The
 * variants differ in what they keep: every commit of a range, range commits until an estimated
 * memory budget is used up, the first commits from a start point, a page that begins at a given
 * commit, or the last commits seen before a stop commit.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class JGitLogBuilder {

    private Git git;
    private Map<String, Set<GitModel.GitTag>> tagsByCommitId;

    public JGitLogBuilder(Git git) {
        this.git = git;
    }

    /**
     * Each built entry also carries the tags of its commit, looked up by commit id.
     */
    public JGitLogBuilder(Git git, Map<String, Set<GitModel.GitTag>> tagsByCommitId) {
        this.git = git;
        this.tagsByCommitId = tagsByCommitId;
    }

    /**
     * Lists commits reachable from to but not from since, optionally limited to basePath.
     */
    public List<GitModel.DKULogEntry> build(ObjectId since, ObjectId to, String basePath) throws GitAPIException, MissingObjectException, IncorrectObjectTypeException {
        Iterable<RevCommit> commits = makeGitLogCall(since, to, basePath);
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId));
        }
        return ret;
    }

    public GitModel.LimitedDKULogEntryList buildLimited(ObjectId since, ObjectId to, long limit, String basePath)
            throws GitAPIException, MissingObjectException, IncorrectObjectTypeException {
        Iterable<RevCommit> commits = makeGitLogCall(since, to, basePath);

        GitModel.LimitedDKULogEntryList ret = new GitModel.LimitedDKULogEntryList();
        int count = 0;
        long estimatedFootprint = 0;
        // Every commit is walked and counted, but one is kept only while the running footprint
        // stays within limit. The sum keeps growing after a miss, so nothing later fits either.
        // Example: limit 100 and footprints 40, 50, 30, 5 keep two entries (sums 40 and 90); the
        // sums 120 and 125 are over, giving trueCount 4 and size 2.
        for (RevCommit rc : commits) {
            GitModel.DKULogEntry c = GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId);
            estimatedFootprint += c.estimatedFootprint();
            if (estimatedFootprint <= limit) {
                ret.add(c);
            }
            // Advise to spare memory
            rc.disposeBody();
            count++;
        }

        ret.setTrueCount(count);

        Logger.getLogger("dip.jgit").info("Found " + count + " commits, estimated footprint " + estimatedFootprint + " bytes (returned=" + ret.size() + ")");
        return ret;
    }

    private Iterable<RevCommit> makeGitLogCall(ObjectId since, ObjectId to, String basePath)
            throws MissingObjectException, IncorrectObjectTypeException, GitAPIException, NoHeadException {
        LogCommand command = git.log();
        command.addRange(since, to);
        if (!StringUtils.isBlank(basePath))
            command.addPath(basePath);
        Iterable<RevCommit> commits = command.call();
        return commits;
    }

    /**
     * Here since is a start point, not an exclusion. A count of 0 leaves the walk unlimited, and
     * null paths mean no filter. Without a start commit, JGit starts from HEAD.
     */
    public List<GitModel.DKULogEntry> build(ObjectId since, int count, List<String> paths) throws GitAPIException, MissingObjectException, IncorrectObjectTypeException {
        LogCommand command = git.log();
        if (since != null) {
            command.add(since);
        }
        if (count != 0) {
            command.setMaxCount(count);
        }
        if (paths != null) {
            for (String path : paths) {
                command.addPath(path);
            }
        }
        Iterable<RevCommit> commits = command.call();

        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId));
        }
        return ret;
    }

    /**
     * Returns up to count commits, starting at since itself. The max count is set only when since
     * is null, because otherwise the commits skipped before since would use up the limit. If since
     * never appears, or count is 0, the result is empty.
     */
    public List<GitModel.DKULogEntry> buildSince(ObjectId reference, ObjectId since, int count, List<String> paths) throws GitAPIException, MissingObjectException, IncorrectObjectTypeException {
        LogCommand command = git.log();
        if (reference != null) {
            command.add(reference);
        }
        if (count != 0 && since == null) {
            command.setMaxCount(count);
        }
        if (paths != null) {
            for (String path : paths) {
                command.addPath(path);
            }
        }
        Iterable<RevCommit> commits = command.call();

        List<GitModel.DKULogEntry> ret = new ArrayList<>();

        boolean found = (since == null);
        int currentCount = 0;
        for (RevCommit rc : commits) {
            if (!found && (rc.getId().equals(since))) {
                found = true;
            }
            if (!found) {
                continue;
            }
            if (currentCount >= count) {
                break;
            }
            currentCount++;
            ret.add(GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId));
        }
        return ret;
    }

    /**
     * Result of buildUntil: logEntries holds the kept commits, and countUntil is how many commits
     * before until were not kept.
     */
    public class LogsUntil {
        public int countUntil;
        public List<GitModel.DKULogEntry> logEntries;
    }

    public LogsUntil buildUntil(ObjectId reference, ObjectId until, int count, List<String> paths)
            throws GitAPIException, MissingObjectException, IncorrectObjectTypeException {
        LogCommand command = git.log();
        if (reference != null) {
            command.add(reference);
        }
        if (paths != null) {
            for (String path : paths) {
                command.addPath(path);
            }
        }
        Iterable<RevCommit> commits = command.call();

        List<RevCommit> retCommits = new LinkedList<>();
        LogsUntil logsUntil = new LogsUntil();

        // A sliding window keeps the last count commits met before until, dropping the head of the
        // linked list. Example: 10 commits before until with count 3 keep commits 8 to 10, and
        // countUntil becomes 10 - 3 = 7. If until is never met, the whole history is walked.
        for (RevCommit rc : commits) {
            if (rc.getId().equals(until)) {
                break;
            }
            logsUntil.countUntil++;
            retCommits.add(rc);
            if (retCommits.size() > count) {
                retCommits.remove(0);
            }
        }
        logsUntil.countUntil -= retCommits.size();

        logsUntil.logEntries = retCommits.stream().map(rc -> GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId)).collect(Collectors.toList());

        return logsUntil;
    }

    /**
     * paths must not be null; the log starts from HEAD with every path as a filter.
     */
    public List<GitModel.DKULogEntry> build(List<String> paths) throws GitAPIException {
        LogCommand command = git.log();
        for (String path : paths) {
            command.addPath(path);
        }
        Iterable<RevCommit> commits = command.call();

        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId));
        }
        return ret;
    }
}
