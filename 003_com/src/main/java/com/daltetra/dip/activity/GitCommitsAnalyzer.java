/*
 * Builds per-commit statistics for a project's Git history and stores them in the usage-stats
 * database. updateProjectAnalysis reads the last analyzed hour from the database, walks the
 * commits reachable from HEAD that touch the project's path and are no older than that point, then
 * diffs each one to count added, removed and changed files and lines. The results are stored
 * together with a new high-water mark that is rounded down to the hour and set three hours in the
 * past.
 */
package com.daltetra.dip.activity;

import com.daltetra.dip.activity.IDSSUsageStatsInternalDB.CommitAnalysis;
import com.daltetra.dip.git.BaseDiffBuilder;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.GitModel.DKUDiffEntry;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.git.jgit.JGitManager.SubGit;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.errors.StopWalkException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.springframework.beans.factory.annotation.Autowired;

public class GitCommitsAnalyzer {
    @Autowired
    private DSSUsageStatsInternalDB dbService;
    
    @Autowired
    private TransactionService transactionService;

    /**
     * Not a Spring bean itself; the constructor asks Spring to inject its fields, so it can be
     * created with new.
     */
    public GitCommitsAnalyzer()  {
        SpringUtils.getInstance().autowire(this);
    }
    
    /**
     * Order matters: the new mark is computed before the walk, and the previous mark read from the
     * database decides where the walk stops.
     */
    public void updateProjectAnalysis(String projectKey) throws Exception {
        long newMax = System.currentTimeMillis();
        // Integer division truncates to the hour, then three hours are subtracted; for example
        // 14:37:12 becomes 14:00:00 and then 11:00:00 of the same day, in epoch milliseconds.
        newMax = (newMax / (3600L * 1000L)) * 3600L * 1000L;
        newMax -= 3 * 3600L * 1000L;
        long prevMax = dbService.getLastAnalyzedHour(projectKey);
        
        JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        SubGit pgit = gitManager.getSubGit(projectKey);
        
        logger.infoV("Updating commits analysis for " + projectKey + " since " + DKUDateUtils.isoFormatLocal(prevMax));
        List<CommitAnalysis> analyses = analyze(projectKey, pgit, prevMax);
        logger.infoV("Storing %d commit analysis", analyses.size());
        // The commit rows and the new mark are handed over in one call, which then serves as
        // prevMax on the next run.
        dbService.storeCommitsAnalysis(projectKey, analyses, newMax);
        
    }
    
    /**
     * Returns one CommitAnalysis for each commit reachable from HEAD whose commit time (in ms) is
     * at or after fromTime; commits are collected first, then diffed in a second pass.
     */
    private List<CommitAnalysis> analyze(String projectKey, SubGit pgit, final long fromTime) throws IOException, GitAPIException {
        logger.info("Analyzing stats for " + projectKey + " from " + DKUDateUtils.isoFormatLocal(fromTime) + " prefix=" + pgit.pathPrefix);
        List<RevCommit> used = new ArrayList<>();
        try (RevWalk walk = new RevWalk(pgit.git.getRepository())) {
            // Starts the walk from the commit HEAD resolves to, so only history reachable from the
            // current branch tip is analyzed.
            walk.markStart(walk.parseCommit(pgit.git.getRepository().resolve("HEAD")));
            // With no path prefix every commit that changes the tree counts; otherwise only
            // commits touching files under the prefix are kept.
            if (StringUtils.isBlank(pgit.pathPrefix)) {
                walk.setTreeFilter(TreeFilter.ANY_DIFF);
            } else {
                walk.setTreeFilter(AndTreeFilter.create(TreeFilter.ANY_DIFF, PathFilter.create(pgit.pathPrefix)));
            }
            // Throwing StopWalkException ends the whole walk at the first commit older than
            // fromTime, instead of skipping it, so the walk does not read further back in history.
            walk.setRevFilter(new RevFilter() {
                @Override
                public boolean include(RevWalk walker, RevCommit commit) throws IOException {
                    long commitTime = 1000L * commit.getCommitTime();
                    if (commitTime < fromTime) {
                        throw StopWalkException.INSTANCE;
                    }
                    return true;
                }
                
                // The filter holds no mutable state, so the same instance can be returned as its
                // own clone.
                @Override
                public RevFilter clone() {
                    return this;
                }
            });
            // The loop repeats the age check as a guard and stops at the first old commit it sees.
            for (RevCommit rc : walk) {
                logger.trace(() -> "Found commit " + rc.getId() + " ts= " + rc.getCommitTime());
                long commitTime = 1000L * rc.getCommitTime();
                if (commitTime < fromTime) {
                    logger.warn("FAIL !!");
                    break;
                }
                used.add(rc);
            }
            walk.dispose();
        }
        
        logger.info("Analyzing " + used.size() + " commits");

        List<CommitAnalysis> ret = new ArrayList<>();
        
        // The formatter only gathers line counts, not diff text, which is all the counters below
        // need.
        BaseDiffBuilder bdb = new BaseDiffBuilder(pgit.git);
        bdb.getDiffFormatter().statsOnly = true;
        int i = 0;
        for (RevCommit rc : used) {
            // Progress is logged before analyzing commits 0, 100, 200 and so on.
            if (i % 100 == 0) {
                logger.infoV("Analyzed %d commits", i);
            }
            i++;
            CommitAnalysis ca = new CommitAnalysis();
            ca.projectKey = projectKey;
            ca.commitId = rc.getId().getName();
            ca.author = rc.getAuthorIdent().getName();
            // Git commit times are in seconds; multiplying by 1000 gives epoch milliseconds like
            // the rest of the stats.
            ca.timestamp = rc.getCommitTime() * 1000L;
            // Each file entry of the commit's diff adds to one file counter and to the line
            // totals.
            for (DKUDiffEntry e : bdb.diffSingleCommit(null, rc)) {
                // Only ADD and DELETE have their own counters; any other change type, such as
                // modify or rename, counts as a changed file.
                if (e.changeType == ChangeType.ADD) {
                    ca.addedFiles++;
                } else if (e.changeType == ChangeType.DELETE) {
                    ca.removedFiles++;
                } else {
                    ca.changedFiles++;
                }
                ca.addedLines += e.fileChange.addedLines;
                ca.removedLines += e.fileChange.removedLines;
            }
            ret.add(ca);
        }

        return ret;
    }
    
    private final static DKULogger logger = DKULogger.getLogger("dku.projects.stats.git");
}
