/*
 * Gathers what a project bundle export needs: exporter settings and a config summary read inside a
 * read transaction, then a changelog built from the project's Git history. run() first looks for
 * the most recent annotated tag that identifies a bundle of this project. If there is none, it
 * falls back to the oldest commit that touches the project's params.json. With a base commit
 * found, prepareChangelog builds a size-limited log and diff from that base up to HEAD. The base
 * commit, its tree and the bundle id are kept in instance fields between these steps, so each
 * instance serves one run.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.git.JGitLogBuilder;
import com.daltetra.dip.git.ProjectAwareDiffBuilder;
import com.daltetra.dip.projects.importexport.model.BundleChangelog;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.projects.ProjectSummaryService;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.springframework.beans.factory.annotation.Autowired;

public class BundlePreparator {
    /**
     * This holder's fields are public. changelog stays null when no base commit is found, and
     * exportUserInfo is always a fresh, non-null object.
     */
    public static class BundlePreparationResult {
        public BundleExporterSettings exporterSettings;
        public ExportedProject.ExportUserInfo exportUserInfo = new ExportedProject.ExportUserInfo();
        public BundleChangelog changelog;
        public ProjectSummaryService.ProjectConfigContent configContent;
    }

    private String projectKey;

    /**
     * These are set only by findPreviousBundle. previousBundleTime is in milliseconds, and both
     * stay at their defaults when the fallback commit is used.
     */
    private String previousBundleId;
    private long previousBundleTime;

    /**
     * These two fields are the base of the changelog, and prevTree is the tree of prevCommit. They
     * are set either by findPreviousBundle or by the fallback in run.
     */
    private ObjectId prevTree;
    private ObjectId prevCommit;

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private ProjectSummaryService projectSummaryService;

    /**
     * The instance is built with new rather than by Spring, so the injected services stay null
     * until autowire runs here.
     */
    public BundlePreparator(String projectKey) {
        this.projectKey = projectKey;
        SpringUtils.getInstance().autowire(this);
    }

    public BundlePreparationResult run() throws Exception {
        BundlePreparationResult ret = new BundlePreparationResult();
        // The read transaction closes before any Git work starts, so only the settings and the
        // config content are read under it.
        try (Transaction t = transactionService.beginRead()) {
            ret.exporterSettings = projectsService.getMandatory(projectKey).bundleExporterSettings;
            ret.configContent = projectSummaryService.computeConfigContent(projectKey);
        }

        // A project with no stored exporter settings gets a default BundleExporterSettings, so
        // callers never see null here.
        if (ret.exporterSettings == null) {
            ret.exporterSettings = new BundleExporterSettings();
        }

        logger.infoV("Starting to prepare for bundling of %s", projectKey);

        // Phase 1. Iterate over the repository to find the previous bundle
        findPreviousBundle();
        logger.infoV("Done iterating repository, previous bundle id %s commit %s ", previousBundleId, prevCommit);

        // Phase 2. Without a previous bundle, fall back to the first commit of the project
        if (prevCommit == null) {
            // The cast assumes the configured Git manager is a JGitManager; any other type fails
            // with a ClassCastException.
            final JGitManager gitManager = (JGitManager) transactionService.getGitManager();

            final JGitManager.SubGit projectGit = gitManager.getSubGit(projectKey);
            final Git git = projectGit.git;

            // first commit touching the project's params.json
            logger.info("Finding the first commit of the project with prefix: '" + projectGit.pathPrefix + "'");
            // For example, a pathPrefix of "p/KEY" gives "p/KEY/params.json", and a blank prefix
            // gives "params.json" at the repository root.
            final String prefix = StringUtils.isBlank(projectGit.pathPrefix) ? "params.json" : projectGit.pathPrefix + "/params.json";


            try {
            // The log starts from HEAD and keeps only commits that touch that path. Its default
            // order puts newer commits first, so after the loop prevCommit holds the last one
            // returned, the oldest.
            LogCommand lc = git.log().add(git.getRepository().resolve("HEAD")).addPath(prefix);
            int i = 0;
            for (RevCommit commit : lc.call()) {
                // The test reads i before the increment, so the first pass logs "Processed 1
                // commits" and later lines appear at 101, 201 and so on.
                if ((i++) % 100 == 0) {
                    logger.infoV("Processed %d commits", i);
                }
                this.prevCommit = commit;
            }
            } catch (Exception e) {
                logger.errorV("Git repository history may be corrupted or incomplete. Please run 'git fsck --full' from the project %s folder to diagnose the issue", projectKey);
                throw new IOException("Could not read the project Git history. This likely indicates a corrupted Git repository. Please contact your administrator.");
            }

            if (this.prevCommit == null) {
                logger.info("Did not find first commit for the project!");
            }

            if (prevCommit != null) {
                // The "^{tree}" revision suffix peels the commit to its root tree, which the diff
                // needs.
                prevTree = git.getRepository().resolve(prevCommit.getName() + "^{tree}");
            }
        }

        // A changelog is built only when a base commit exists; otherwise the result's changelog
        // stays null.
        if (prevCommit != null) {
            logger.infoV("prevTree=  " + prevTree);

            // Prepare changelog
            ret.changelog = prepareChangelog();
        }

        return ret;
    }

    /**
     * This method depends on prevCommit and prevTree having been set by run. The asserts check
     * that only when assertions are enabled.
     */
    BundleChangelog prepareChangelog() throws IOException, GitAPIException {
        final JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        final JGitManager.SubGit projectGit = gitManager.getSubGit(projectKey);
        final GitLocalCommands localCommands = new GitLocalCommands(projectGit.git);

        assert prevCommit != null;
        assert prevTree != null;

        ObjectId headCommit = projectGit.git.getRepository().resolve("HEAD");
        ObjectId headTree = projectGit.git.getRepository().resolve("HEAD^{tree}");

        logger.debug("HEAD COMMIT "+headCommit + " tree "+headTree);
        logger.debug("PREV COMMIT "+prevCommit + " tree "+prevTree);

        BundleChangelog changelog = new BundleChangelog();
        changelog.previousBundleId = previousBundleId;
        changelog.previousBundleTime = previousBundleTime;

        // Tags are indexed by commit id so that the log builder can attach them to the entries it
        // builds.
        JGitLogBuilder logBuilder = new JGitLogBuilder(projectGit.git, localCommands.getTagsByCommitId());

        // We want everything until prevCommit
        long logLimit = ApplicationConfigurator.getParams().getIntParam("dku.bundle.changelog.log.limit.bytes", 50 * 1024 * 1024);

        logger.info("Getting log entries within " + logLimit + " bytes");

        // The log covers the commits from prevCommit up to HEAD, restricted to the project's path
        // prefix and capped by logLimit.
        GitModel.LimitedDKULogEntryList limitedLog = logBuilder.buildLimited(prevCommit, headCommit, logLimit, projectGit.pathPrefix);

        changelog.logEntries = Lists.newArrayList(limitedLog);
        // The count comes from the limited list itself and is stored separately from the copied
        // entries.
        changelog.logEntriesCount = limitedLog.getTrueCount();

        long diffLimit = ApplicationConfigurator.getParams().getIntParam("dku.bundle.changelog.diff.limit.bytes", 50 * 1024 * 1024);

        logger.info("Getting diff entries within " + diffLimit + " bytes");

        ProjectAwareDiffBuilder diffBuilder = new ProjectAwareDiffBuilder(projectGit.git);
        // The diff compares the base tree with the HEAD tree for this project under the current
        // Git mode, capped by diffLimit.
        GitModel.LimitedDKUDiffEntryList limitedDiff = diffBuilder.diffProjectLimited(ApplicationConfigurator.getGitMode(), projectKey, prevTree, headTree, diffLimit);

        changelog.diffEntries = Lists.newArrayList(limitedDiff);
        changelog.diffEntriesCount = limitedDiff.getTrueCount();

        return changelog;
    }

    /**
     * Only annotated tags are considered, and the chosen tag is the one whose target commit has
     * the greatest commit time. With a strict comparison against a start of 0, a tie keeps the
     * first tag seen, and a commit time of 0 or less is never chosen.
     */
    private void findPreviousBundle() throws GitAPIException, IOException {
        JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        final Git git = gitManager.getSubGit(projectKey).git;
        List<Ref> tags = git.tagList().call();
        try (RevWalk walk = new RevWalk(git.getRepository())) {
            int mostRecent = 0;
            for (Ref tagRef : tags) {
                logger.debug("tagRef: " + tagRef);
                ObjectId objId = tagRef.getObjectId();
                // parseAny returns a RevTag for an annotated tag and a RevCommit for a lightweight
                // tag, which points directly at a commit.
                RevObject object = walk.parseAny(objId);
                if (object instanceof RevTag) {
                    RevTag rt = (RevTag) object;
                    logger.debug("tag  " + rt + "  on " + rt.getObject());

                    String bundleId = new GitModel.GitTag(rt).getTagBundleId(projectKey);

                    // A non-null id means the tag marks a bundle of this project; any other tag is
                    // skipped.
                    if (bundleId != null) {
                        // this is a bundle
                        int commitTime = walk.parseCommit(rt.getObject()).getCommitTime(); // unix epoch time, secs
                        if (commitTime > mostRecent) {
                            mostRecent = commitTime;
                            previousBundleId = bundleId;
                            prevCommit = rt.getObject();
                            // Seconds are converted to milliseconds, for example 1,500 s becomes
                            // 1,500,000 ms. The 1000L keeps the multiplication in long.
                            previousBundleTime = 1000L * walk.parseCommit(prevCommit).getCommitTime();
                        }
                    }
                } else if (object instanceof RevCommit) {
                    // Lightweight tags are only logged and can never become the previous bundle.
                    RevCommit rc = (RevCommit) object;
                    logger.debug("Lightweight tag "+rc);
                }
            }
        } catch (Exception e) {
            // Any failure during the tag walk replaces the original exception with a generic
            // IOException.
            logger.errorV("Git repository history may be corrupted or incomplete. Please run 'git fsck --full' from the project %s folder to diagnose the issue", projectKey);
            throw new IOException("Could not properly read the project Git history. This likely indicates a corrupted Git repository. Please contact your administrator.");
        }

        // The tree is resolved only when a bundle tag was found. The fallback path in run resolves
        // its own tree.
        if (prevCommit != null) {
            logger.debug("prevCommit "+prevCommit);
            prevTree = git.getRepository().resolve(prevCommit.getName() + "^{tree}");
            logger.debug("prevTree "+prevTree);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.bundles.prepare");
}
