/*
 * Exposes project-level git operations (history, diffs, commits, reverts, branches and remotes)
 * over the repositories held by the transaction service's JGit manager. Read methods map an object
 * or file to repository paths through a GitCommitSeparator built from the configured git mode,
 * then wrap the log or diff in model objects. Most mutating methods flush pending commits, run the
 * git command, then check that the project's params still load; if not, they reset or switch back
 * and return a fatal message, otherwise they invalidate caches and publish change events. Pull and
 * branch switch also take a snapshot beforehand so invariant project properties and API keys can
 * be restored afterwards.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.git.ProjectCommitModeService;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitCommitSeparator;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.GitModel.GitAuthor;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

// This is where all the logic related to Project-Level git services is

@Service
public class ProjectsJGitService {

    /**
     * Supplies the git manager, the pending-commit flush, direct commits and file-cache
     * invalidation that nearly every method here relies on.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Receives the change events published after reverts, resets, pulls, branch creation and
     * checkouts.
     */
    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private DataService dataService;

    @Autowired
    private ProjectCommitModeService projectCommitModeService;

    @Autowired
    private PivotTablesService pivotTablesService;

    @Autowired
    private ArticlesCacheService articlesCacheService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Only used to locate the project params file whose cache entry is dropped before the
     * post-operation validity check.
     */
    @Autowired
    private ProjectsDAO projectsDAO;

    /**
     * Compares the pre-operation snapshot with the project read back after a pull or switch; its
     * diff is published only when metadata changed.
     */
    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;

    /**
     * Read twice per pull or switch: once for the snapshot and once afterwards to detect API key
     * changes brought by git.
     */
    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    /**
     * Uses getLocalGit, which takes the Git the manager returns for the project key, rather than
     * the per-object choice between global and project repositories made by the object methods
     * below.
     */
    public GitModel.SingleCommitObjectDiff getSingleCommitDiff(String projectKey, String commitId) throws IOException {
        return getLocalGit(projectKey).singleCommitDiff(commitId);
    }

    /**
     * Lists commits touching one object's files. The separator maps the reference to the paths
     * that currently exist for it, and the log is read from the global repository for fake types
     * or from the project's own repository otherwise. since and count go unchanged to getLog;
     * nextCommit lets the caller request the following page.
     */
    public DSSGitModel.ObjectLog getObjectLog(TaggableObjectRef tor, String since, int count)
            throws IOException, GitAPIException {

        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        List<String> paths = sep.existingGitFilePathsForObject(tor);

        GitModel.DKULog log = getLocalGitForObject(tor).getLog(paths, since, count);

        DSSGitModel.ObjectLog ret = new DSSGitModel.ObjectLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.object = tor;
        return ret;
    }

    /**
     * Same path lookup as getObjectLog, but starting from reference; a null entry list from git
     * becomes an empty list so callers can iterate without a null check.
     */
    public DSSGitModel.ObjectLog getObjectLogSince(TaggableObjectRef tor, String reference, String since, int count) throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        List<String> paths = sep.existingGitFilePathsForObject(tor);

        GitModel.DKULog log = getLocalGitForObject(tor).getLogSince(paths, reference, since, count);

        DSSGitModel.ObjectLog ret = new DSSGitModel.ObjectLog();
        ret.logEntries =  log.logEntries != null ? log.logEntries : Collections.emptyList();
        ret.nextCommit = log.nextCommit;
        ret.object = tor;
        return ret;
    }

    /**
     * Returns countUntil instead of nextCommit, so callers get a count rather than a paging
     * cursor; a null entry list again becomes empty.
     */
    public DSSGitModel.ObjectLog getObjectLogUntil (TaggableObjectRef tor, String reference, String until, int count) throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        List<String> paths = sep.existingGitFilePathsForObject(tor);

        GitModel.DKULog logUntil = getLocalGitForObject(tor).getLogUntil(paths, reference, until, count);
        DSSGitModel.ObjectLog ret = new DSSGitModel.ObjectLog();
        ret.logEntries =  logUntil.logEntries != null ? logUntil.logEntries : Collections.emptyList();
        ret.countUntil = logUntil.countUntil;
        ret.object = tor;

        return ret;
    }

    /**
     * Log for a single file or folder of the project: root is mapped to one existing path, wrapped
     * in a one-element list, and always read from the project's own repository whatever the object
     * type; tor only supplies the project key and the reported object id.
     */
    public DSSGitModel.ProjectFilesLog getLogFor(TaggableObjectRef tor, RelFile root, String since, int count)  throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        String path = sep.existingGitFilePathFor(root);

        GitModel.DKULog log = getLocalGitForProject(tor.projectKey).getLog(Lists.newArrayList(path), since, count);

        DSSGitModel.ProjectFilesLog ret = new DSSGitModel.ProjectFilesLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.projectKey = tor.projectKey;
        ret.objectId = tor.id;
        return ret;
    }

    /**
     * Range variant of getLogFor: from and to bound the commits instead of a since/count page, and
     * only one path is passed.
     */
    public DSSGitModel.ProjectFilesLog getLogFor(TaggableObjectRef tor, RelFile root, String from, String to)  throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        String path = sep.existingGitFilePathFor(root);

        GitModel.DKULog log = getLocalGitForProject(tor.projectKey).getLog(path, from, to);
        DSSGitModel.ProjectFilesLog ret = new DSSGitModel.ProjectFilesLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.projectKey = tor.projectKey;
        ret.objectId = tor.id;
        return ret;
    }


    /**
     * Resolves a revision expression in the project's repository to its hash; pullRebase_NT uses
     * the same call on HEAD to remember where to reset.
     */
    public String getHashOf(String projectKey, String commitId) throws IOException {
        return getLocalGitForProject(projectKey).getHashOf(commitId);
    }

    /**
     * The tree filter built by the separator limits the diff between from and to to the object's
     * files, so changes to other objects in the same commits are left out.
     */
    public DSSGitModel.ObjectDiff getObjectDiff(TaggableObjectRef tor, String from, String to) throws IOException, GitAPIException {
        DSSGitModel.GitMode gitMode = ApplicationConfigurator.getGitMode();

        TreeFilter tf = new GitCommitSeparator(gitMode).objectTreeFilter(tor);
        GitModel.MultiCommitDiff diff = getLocalGitForObject(tor).diff(from, to, tf);

        return new DSSGitModel.ObjectDiff(diff, tor);
    }

    /**
     * PathFilter matches the path itself and everything beneath it, so a folder root yields the
     * diff of all files inside it.
     */
    public DSSGitModel.ProjectFilesDiff getDiffFor(TaggableObjectRef tor, RelFile root, String from, String to) throws IOException, GitAPIException {
        DSSGitModel.GitMode gitMode = ApplicationConfigurator.getGitMode();

        GitCommitSeparator sep = new GitCommitSeparator(gitMode);
        String path = sep.existingGitFilePathFor(root);
        TreeFilter tf = PathFilter.create(path);

        GitModel.MultiCommitDiff diff = getLocalGitForProject(tor.projectKey).diff(from, to, tf);

        return new DSSGitModel.ProjectFilesDiff(diff, tor.projectKey, tor.id, path);
    }

    /**
     * Diffs uncommitted working-copy changes for the object only, which is the content that
     * commitObject would record next.
     */
    public DSSGitModel.ObjectDiff prepareObjectCommit(TaggableObjectRef tor) throws IOException {
        DSSGitModel.GitMode gitMode = ApplicationConfigurator.getGitMode();
        TreeFilter tf = new GitCommitSeparator(gitMode).objectTreeFilter(tor);
        logger.infoV("Getting working-copy diff for %s", tor);
        GitModel.MultiCommitDiff diff = getLocalGitForObject(tor).workingCopyDiff(tf);
        return new DSSGitModel.ObjectDiff(diff, tor);
    }

    /**
     * The commit definition covers the object's files with the author taken from the auth context;
     * it goes to performDirectCommit rather than being queued with other pending commits.
     */
    public void commitObject(TaggableObjectRef tor, AuthCtx author, String message) {
        DSSGitModel.GitMode gitMode = ApplicationConfigurator.getGitMode();
        GitCommitSeparator sep = new GitCommitSeparator(gitMode);
        DSSCommitDef commitDef = sep.commitDefForObect(tor, new GitAuthor(author), message);
        transactionService.performDirectCommit(commitDef);
    }

    /**
     * Restores the object's files to their content at hash and records that as a new commit, so
     * existing history is kept. Only the paths existing now are checked out. Change events and
     * flow graph invalidation happen only for real types; fake types skip them. Articles and
     * project-level references also drop the project's article cache.
     */
    public void revertObjectToRevision(AuthCtx authCtx, TaggableObjectRef tor, String hash) throws IOException, GitAPIException {
        DSSGitModel.GitMode gitMode = ApplicationConfigurator.getGitMode();

        GitCommitSeparator sep = new GitCommitSeparator(gitMode);
        List<String> paths = sep.existingGitFilePathsForObject(tor);

        logger.info("Reverting " + tor + " to " + hash);
        logger.info("Paths: " + JSON.json(paths));

        // A path-limited checkout overwrites only these files in the working tree; the commit on
        // the next steps is what turns the restored content into history.
        getLocalGitForObject(tor).checkout(hash, paths);
        // Explicit commit
        logger.info("Revert: checkout done, committing it");
        commitObject(tor, authCtx, "Reverted " + tor + " to " + hash);

        ActionType actionType = ActionType.getEditAction(tor.type);
        logger.info("Dispatching changed event: " + actionType);

        if (!tor.type.isFakeType()) {
            logger.info("Dispatching changed event: " + actionType);
            pubSubService.publish(new TaggableObjectChangedEvent(tor.type, tor.projectKey, tor.id, authCtx, actionType));
            flowGraphService.invalidateCache();
        }

        if (tor.type == TaggableType.ARTICLE || tor.type == TaggableType.PROJECT) {
            articlesCacheService.invalidateCacheForProject(tor.projectKey);
        }
    }

    /**
     * Asks git to revert one commit; if that produced a fatal message it is returned unchanged and
     * nothing else runs. Otherwise the project params are re-read: an unreadable config triggers a
     * reset to HEAD and a new fatal message that replaces the git messages, while a valid one is
     * committed and followed by cache invalidation and a PROJECT_EDIT event.
     */
    public InfoMessages revertSingleCommit(AuthCtx authCtx, String projectKey, String hash) throws IOException, InterruptedException, CodedException {
        logger.info("Reverting single revision: " +  projectKey + ": " + hash);
        InfoMessages ret = getLocalGit(projectKey).revertSingleCommit(new GitAuthor(authCtx), hash);
        if (!ret.anyFatal()) {
            if(!hasValidProjectParams(projectKey)) {
                logger.error("Revert: invalid state after git operation. Rollback to previous state.");
                // Step 1 - back into previous state
                getLocalGitForProject(projectKey).hardResetTo("HEAD");
                // The file cache is dropped so later reads do not keep the invalid content that
                // the validity check just loaded.
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                // Step 2 - alerting frontend with a message saying ref is invalid
                ret = new InfoMessages().withFatal(GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS, "Reverting this commit would result in an invalid config and unusable project. Revert was aborted.");

            } else {
                // Explicit commit
                logger.info("Revert: revert done, committing it: ");
                // A project-type reference with a null id makes the separator build a commit
                // definition for the project as a whole.
                TaggableObjectRef projectRef = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
                commitObject(projectRef, authCtx, "Reverted commit " + hash + " from project " + projectKey);
                // Post global modification
                performPostGlobalModificationActions(authCtx, projectKey);
            } 
        }
        return ret;
    }


    /**
     * Rewinds the whole project to hash by a new commit. Refused with IllegalArgumentException in
     * GLOBAL git mode. Pending commits are flushed first so queued changes are part of history
     * before the revert is computed.
     */
    public InfoMessages revertProjectToRevision(AuthCtx authCtx, String projectKey, String hash) throws IOException, InterruptedException, CodedException {
        InfoMessages ret = new InfoMessages();
        logger.info("Reverting project " + projectKey + " to " + hash);

        if (ApplicationConfigurator.getGitMode() == DSSGitModel.GitMode.GLOBAL) {
            throw new IllegalArgumentException("Cannot revert a project: DSS Git is in global mode");
        }
        this.flushPendingCommits(projectKey);

        // Only lowercase hexadecimal characters are accepted, so a value such as "HEAD~1" or a
        // branch name throws SecurityException before git runs.
        this.checkHash(hash);

        getLocalGit(projectKey).revertToRevision(new GitAuthor(authCtx), hash);
        // Post revert validation
        if(!hasValidProjectParams(projectKey)) {
            logger.error("Revert: invalid state after git operation. Rollback to previous state.");
            // Step 1 - back into previous state
            getLocalGitForProject(projectKey).hardResetTo("HEAD");
            transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
            // Step 2 - alerting frontend with a message saying ref is invalid
            ret.withFatal(GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS, "Reverting to this revision would result in an invalid config and unusable project. Revert was aborted.");
        } else {
            logger.info("Revert: revert done, committing it: ");
            TaggableObjectRef projectRef = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
            commitObject(projectRef, authCtx, "Reverted project " + projectKey + " to " + hash);
            performPostGlobalModificationActions(authCtx, projectKey);
        }
        return ret;
    }

    /**
     * Upstream is set only when the current branch has no remote tracking branch, so the first
     * push links the branch and later pushes leave tracking as it is. The local branch is passed
     * in its shortened form, and pending commits are flushed first so they are included in the
     * push.
     */
    public String pushToRemote(AuthCtx authCtx, String projectKey, String remoteName) throws IOException, CodedException {
        if (ApplicationConfigurator.getGitMode() == DSSGitModel.GitMode.GLOBAL){
            throw new IllegalArgumentException("Cannot push to remote: DSS Git is in global mode");
        }
        flushPendingCommits(projectKey);
        boolean setUpstream = StringUtils.isEmpty(getLocalGit(projectKey).getRemoteTrackingBranch());
        String localBranchName = GitLocalCommands.shortenRefName(getLocalGit(projectKey).getCurrentBranch());
        return getRemoteGit(projectKey).push(authCtx, remoteName, localBranchName, setUpstream);
    }

    //NON-TRANSACTIONAL VERSIONS
    public GitRemoteCommands.GitCommandResult pullRebase_NT(String projectKey, String remoteName, String branchName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        // Flushes pending commits, snapshots the project and remembers HEAD, then pull-rebases. A
        // failure mentioning .gitignore gets one retry with the local file set aside. After a
        // successful pull, invalid params cause a hard reset to the remembered hash and a failed
        // result; valid ones lead to the snapshot-based restore of invariant properties and the
        // PROJECT_GIT_PULL event.
        logger.info("Git pull for project: " + projectKey);

        // Flush pending commits before pulling
        flushPendingCommits(projectKey);

        // Project snapshot in memory
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);

        // Save git hash
        String hashBeforePull = getLocalGitForProject(projectKey).getHashOf("HEAD");

        GitRemoteCommands.GitCommandResult result = getRemoteGit(projectKey).pullRebase(authCtx, remoteName, branchName, logTailBuilder);

        // Only a result explicitly marked false counts as failure here, and any log-tail line
        // containing ".gitignore" qualifies; the retry's result then replaces the first one.
        if (Boolean.FALSE.equals(result.commandSucceeded) && isAboutGitIgnore(logTailBuilder.get().lines)) {
            result = mergeUntrackedGitIgnoreFile(projectKey, remoteName, branchName, authCtx, logTailBuilder, result);
        }

        if (Boolean.TRUE.equals(result.commandSucceeded)) {
            if (!hasValidProjectParams(projectKey)) {
                logger.error("Pull: invalid state after git operation. Rollback to previous state.");
                // Step 1 - back into previous state
                getLocalGitForProject(projectKey).hardResetTo(hashBeforePull);
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                // The pull itself succeeded, but the result is turned into a failure and its
                // messages replaced, so callers see only the rollback explanation.
                result.commandSucceeded = false;
                // Step 2 - alerting frontend with a message saying pull is impossible
                result.messages = new InfoMessages().withFatal(
                    GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS,
                    "Pulling this branch would yield an invalid project config and an unusable project. Commit hash '" + hashBeforePull + "' was restored."
                );
            } else {
                performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_PULL, branchName);
            }
        }

        return result;
    }

    /**
     * Fetch only updates remote-tracking refs, so no flush, validation, cache invalidation or
     * event is done around it.
     */
    public GitRemoteCommands.GitCommandResult fetch_NT(String projectKey, String remoteName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        logger.info("Git fetch for project " + projectKey);
        return getRemoteGit(projectKey).fetch(authCtx, remoteName, logTailBuilder);
    }

    /**
     * A blank branch falls back to the current branch name as returned by getCurrentBranch, and a
     * blank remote to "origin"; upstream is set only when no tracking branch exists yet.
     */
    public GitRemoteCommands.GitCommandResult push_NT(AuthCtx authCtx, String projectKey, String remoteName, String branchName, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        logger.info("Git push for project: " + projectKey);
        flushPendingCommits(projectKey);
        GitLocalCommands localGit =  getLocalGit(projectKey);
        boolean setUpstream = StringUtils.isEmpty(localGit.getRemoteTrackingBranch());

        branchName = StringUtils.defaultIfBlank(branchName, localGit.getCurrentBranch());
        remoteName = StringUtils.defaultIfBlank(remoteName, "origin");

        return getRemoteGit(projectKey).pushWithLogTail(authCtx, remoteName, branchName, setUpstream, logTailBuilder);
    }

    /**
     * Fetches first so the remote-tracking ref is current, then hard-resets. With both names given
     * it resets to "remote/branch"; otherwise to "@{upstream}", the configured upstream of the
     * current branch. No params validation follows; caches are invalidated and a PROJECT_EDIT
     * event is published.
     */
    public void resetToUpstream_NT(AuthCtx authCtx, String projectKey, String remoteName, String branchName) throws IOException, CodedException {
        logger.info("Git reset to upstream: " + projectKey);
        branchName = GitLocalCommands.shortenRefName(branchName);
        getRemoteGit(projectKey).fetch(authCtx, remoteName, branchName);
        if(StringUtils.isNotBlank(remoteName) && StringUtils.isNotBlank(branchName)) {
            getLocalGit(projectKey).hardResetTo(remoteName + "/" + branchName);
        } else {
            getLocalGit(projectKey).hardResetTo("@{upstream}");
        }
        performPostGlobalModificationActions(authCtx, projectKey);
    }

    /**
     * A hard reset to HEAD drops all uncommitted working-tree and index changes of the project,
     * then caches are invalidated and PROJECT_EDIT is published.
     */
    public void resetToHead_NT(AuthCtx authCtx, String projectKey) throws IOException, CodedException {
        logger.info("Git reset to HEAD: " + projectKey);
        getLocalGit(projectKey).hardResetTo("HEAD");
        performPostGlobalModificationActions(authCtx, projectKey);
    }

    /**
     * Combines three separate queries on the same repository into one status object.
     */
    public GitModel.GitFullStatus getFullStatus_NT(String projectKey) throws IOException, GitAPIException {
        GitLocalCommands git = getLocalGit(projectKey);
        GitModel.GitFullStatus st = new GitModel.GitFullStatus();
        st.currentBranch = git.getCurrentBranch();
        st.remotes = git.listRemotes();
        st.trackingCount = git.getGitTrackingCount();
        return st;
    }

    public String getCurrentBranch_NT(String projectKey) throws IOException {
        return getLocalGit(projectKey).getCurrentBranch();
    }

    public GitModel.GitBranches listBranches_NT(String projectKey) throws GitAPIException, IOException {
        GitModel.GitBranches branches = new GitModel.GitBranches();
        logger.info("List branches for project: " + projectKey);
        GitLocalCommands git = getLocalGit(projectKey);
        branches.local = git.listLocalBranches();
        // The false flag here and true in the methods below are passed straight to
        // listRemoteBranches and give different name lists for the same remotes.
        branches.remote = git.listRemoteBranches(false);
        return branches;
    }

    /**
     * A set merges names present both locally and in the remote list into one entry, and "HEAD" is
     * removed so the symbolic ref is not offered as a branch to pick.
     */
    public Set<String> listAvailableBranches_NT(String projectKey) throws GitAPIException, IOException {
        logger.info("List available branches for project: " + projectKey);
        GitLocalCommands localGit = getLocalGit(projectKey);

        Set<String> branches = new HashSet<>(localGit.listLocalBranches());
        branches.addAll(localGit.listRemoteBranches(true));
        branches.remove("HEAD");
        return branches;
    }

    public void deleteLocalBranch_NT(String projectKey, String branchName, boolean forceDelete) throws IOException, GitAPIException {
        // Preconditions throw IllegalArgumentException on a null or blank project key or branch
        // name before any git call.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));

        logger.info(String.format("Delete local branch %s for project %s", branchName, projectKey));
        GitLocalCommands localGit = getLocalGit(projectKey);
        localGit.deleteLocalBranch(branchName, forceDelete);
    }

    /**
     * @return the output of the remote delete command, or null if the branch was not deleted remotely
     */
    public String deleteRemoteBranch_NT(AuthCtx authCtx, String projectKey, String branchName, boolean forceDelete, boolean deleteRemotely,
                                                String remoteName) throws IOException, CodedException, GitAPIException {
        // The local repository's deleteRemoteBranch always runs; the command against the remote
        // itself runs only when deleteRemotely is true, and only then is there output to return.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));

        logger.info(String.format("Delete remote branch %s for project %s", branchName, projectKey));
        getLocalGit(projectKey).deleteRemoteBranch(remoteName, branchName, forceDelete);
        if(deleteRemotely){
           return getRemoteGit(projectKey).deleteRemoteBranch(authCtx, remoteName, branchName);
        } else {
            return null;
        }
    }

    /**
     * Flushes pending commits so the new branch starts from a commit that includes them; a null
     * commitId is passed through to createAndCheckoutBranch. A PROJECT_GIT_CHECKOUT event carrying
     * the branch name is published, but no caches are invalidated and no params validation is
     * done.
     */
    public String createBranch_NT(AuthCtx authCtx, String projectKey, String branchName, @Nullable String commitId) throws IOException, CodedException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));

        logger.info(String.format("Create branch %s for project %s", branchName, projectKey));
        flushPendingCommits(projectKey);
        String result = getRemoteGit(projectKey).createAndCheckoutBranch(authCtx, branchName, commitId);
        TaggableObjectChangedEvent event = new TaggableObjectChangedEvent(
                ITaggingService.TaggableType.PROJECT,
                projectKey,
                projectKey,
                authCtx,
                TaggableObjectChangedEvent.ActionType.PROJECT_GIT_CHECKOUT);
        event.details.addProperty("branchName", branchName);
        pubSubService.publish(event);
        return result;
    }

    /**
     * Switches branch with the snapshot restore and change event, but without the params
     * validation and rollback of the log-tail overload below.
     */
    public void checkoutBranch_NT(AuthCtx authCtx, String projectKey, String branchName) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));

        logger.info(String.format("Switch project %s to branch %s", projectKey, branchName));
        this.flushPendingCommits(projectKey);
        // Project snapshot in memory
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        getRemoteGit(projectKey).checkoutBranch(authCtx, branchName);

        performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_CHECKOUT, branchName);
    }

    /**
     * @return the checkout result; if the checked out branch has an invalid project config, the previous branch is restored
     * and the result is marked as failed
     */
    public GitRemoteCommands.GitCommandResult checkoutBranch_NT(AuthCtx authCtx, String projectKey, String branchName, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));

        logger.info(String.format("Switch project %s to branch %s", projectKey, branchName));
        flushPendingCommits(projectKey);
        // Project snapshot in memory
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        // Read before the switch so a branch with an invalid config can be left by checking this
        // branch out again.
        String branchBeforeSwitch = getCurrentBranch_NT(projectKey);
        GitRemoteCommands.GitCommandResult result = getRemoteGit(projectKey).checkoutBranch(authCtx, branchName, logTailBuilder);
        if (Boolean.TRUE.equals(result.commandSucceeded)) {
            if(!hasValidProjectParams(projectKey)) {
                logger.error("Switch: invalid state after git operation. Rollback to previous state.");
                // Step 1 - back into previous state
                getRemoteGit(projectKey).checkoutBranch(authCtx, branchBeforeSwitch, logTailBuilder);
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                // Marked failed even though the checkout ran, and the messages are replaced so the
                // caller sees why the previous branch was restored.
                result.commandSucceeded = false;
                // Step 2 - alerting frontend with a message saying switching is impossible
                result.messages = new InfoMessages().withFatal(
                    GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS,
                    "Switching to a branch with an invalid project config file file would result in a unusable project. Branch '" + branchBeforeSwitch + "' was restored."
                );
            } else {
                performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_CHECKOUT, branchName);
            }
        }
        return result;
    }

    /**
     * When a remote with this name already exists only its URL is changed; otherwise the remote is
     * added. On ERR_GIT_ADD_REMOTE_FAILED the half-added remote is removed, so a later call takes
     * the add path again instead of finding the name and merely changing its URL. Cleanup errors
     * are only logged and the original exception is always rethrown.
     */
    public String addOrSetRepository_NT(String projectKey, String remoteName, String remoteUrl, AuthCtx authCtx) throws IOException, CodedException, GitAPIException, UnauthorizedException {
        GitRemoteCommands remoteGit = getRemoteGit(projectKey);
        for(GitModel.GitRemote remote : getLocalGit(projectKey).listRemotes()){
            if(remote.name.equals(remoteName)){
                logger.info("Git set remote url for project: " + projectKey);
                return remoteGit.changeRemoteURL(authCtx, remoteName, remoteUrl);
            }
        }
        logger.info("Git add remote for project: " + projectKey);

        try {
            return remoteGit.addRemoteRepository(authCtx, remoteName, remoteUrl, true);
        } catch (CodedException e) {
            if (e.code == GitCodes.ERR_GIT_ADD_REMOTE_FAILED) {
                //clean-up - allow to retry add - regardless of proper authx
                try {
                    remoteGit.removeRemoteRepository(authCtx, remoteName);
                } catch (Exception e2) {
                    logger.info("Unable to remove the just added remote", e2);
                }
            }
            throw e;
        }
    }

    public String removeRemoteRepository_NT(String projectKey, String remoteName, AuthCtx authCtx) throws IOException, CodedException {
        logger.info("Git remove remote for project: " + projectKey);
        return getRemoteGit(projectKey).removeRemoteRepository(authCtx, remoteName);
    }


    /**
     * Only local branches whose names also appear in the remote list get an upstream, so branches
     * never pushed are skipped. retainAll modifies the list returned by listLocalBranches, which
     * must therefore be mutable. A CodedException for one branch is logged and the loop continues
     * with the next.
     */
    public void setUpstreamForLocalBranches_NT(AuthCtx authCtx, String projectKey, String remoteName) throws IOException, GitAPIException {
        GitLocalCommands localGit = getLocalGit(projectKey);
        List<String> branches = localGit.listLocalBranches();
        branches.retainAll(localGit.listRemoteBranches(true));

        for(String branch : branches){
            try {
                getRemoteGit(projectKey).setUpstream(authCtx, remoteName, branch);
            } catch (CodedException ignored) {
                logger.warn("Could not set upstream for branch " + branch);
            }
        }
        logger.info("Git set branches upstream for project: " + projectKey);
    }

    // Utilities
    private GitLocalCommands getLocalGit(String projectKey) throws IOException {
        JGitManager gitManager = (JGitManager)transactionService.getGitManager();
        Git git = gitManager.getGit(projectKey);
        return new GitLocalCommands(git);
    }

    /**
     * Remote commands take a directory rather than a Git object: the parent of the repository
     * directory, which for a standard layout is the working tree root.
     */
    private GitRemoteCommands getRemoteGit(String projectKey) throws IOException {
        JGitManager gitManager = (JGitManager)transactionService.getGitManager();
        File repository = gitManager.getSubGit(projectKey).git.getRepository().getDirectory();
        File root = repository.getParentFile();
        return new GitRemoteCommands(root);
    }

    /**
     * Fake types live in the global repository and every other type in its project's
     * sub-repository, matching how the separator builds paths for them.
     */
    private GitLocalCommands getLocalGitForObject(TaggableObjectRef ref) throws IOException {
        JGitManager gitManager = (JGitManager)transactionService.getGitManager();
        Git git;
        if(ref.type.isFakeType()){
            git = gitManager.getGlobalGit();
        } else {
            git = gitManager.getSubGit(ref.projectKey).git;
        }
        return new GitLocalCommands(git);
    }

    private GitLocalCommands getLocalGitForProject(String projectKey) throws IOException {
        JGitManager gitManager = (JGitManager)transactionService.getGitManager();
        Git git = gitManager.getSubGit(projectKey).git;
        return new GitLocalCommands(git);
    }

    /**
     * Called before operations that read or move HEAD, so changes still queued by the transaction
     * service are committed first instead of being overwritten or left out.
     */
    private void flushPendingCommits(String projectKey) throws IOException {
        transactionService.flushPendingCommits(projectKey);
    }

    /**
     * Light post-operation step for resets and reverts: caches are invalidated and a PROJECT_EDIT
     * event is published, but no invariant properties are restored.
     */
    private void performPostGlobalModificationActions(AuthCtx authCtx, String projectKey) {
        invalidateProjectCaches(projectKey);
        TaggableObjectRef projectRef = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
        pubSubService.publish(new TaggableObjectChangedEvent(
                projectRef.type,
                projectKey,
                projectKey,
                authCtx,
                ActionType.PROJECT_EDIT
        ));
    }

    /**
     * Restores what git must not change after a pull or switch. In a write transaction as the user
     * it reloads the project and compares key, owner, name, status, permissions, short
     * description, duplicated-tag presence and API keys with the snapshot. Differences are copied
     * back and saved, API keys regenerated, and the transaction committed only if something
     * changed. Caches are then flushed, metadata changes published and one project change event
     * emitted.
     */
    private void performPostGlobalModificationActions(AuthCtx authCtx, ProjectSnapshot snapshot, TaggableObjectChangedEvent.ActionType actionType, String branchName) throws IOException, LimitsStatusComputer.LicenseLimitException, CodedException {
        boolean sameExposedObjects;
        SerializedProject updatedProject;

        //1) Re-open new state and compare with snapshot

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            //get updated snapshot
            updatedProject = projectsService.getMandatory(snapshot.project.projectKey);

            //Create trackers
            boolean sameProjectKey = Objects.equals(updatedProject.projectKey, snapshot.project.projectKey);
            // Objects.equals treats null on both sides as equal, so a field missing before and
            // after does not trigger a restore.
            boolean sameOwner = Objects.equals(updatedProject.owner, snapshot.project.owner);
            boolean sameProjectName = Objects.equals(updatedProject.name, snapshot.project.name);
            boolean sameProjectStatus = Objects.equals(updatedProject.projectStatus, snapshot.project.projectStatus);
            boolean samePermissions = ProjectsGitServiceHelper.samePermissions(updatedProject.permissions, snapshot.project.permissions);
            boolean sameShortDesc = Objects.equals(updatedProject.shortDesc, snapshot.project.shortDesc);
            // Only whether the duplicated tag is present is compared, not the whole tag list, so
            // other tag changes coming from git are kept.
            boolean sameDuplicatedTag = ProjectsGitServiceHelper.hasDuplicatedTag(updatedProject.tags) == ProjectsGitServiceHelper.hasDuplicatedTag(snapshot.project.tags);;

            // Read inside the write transaction, after the git operation, so it reflects the keys
            // now on disk.
            List<ProjectScopePublicAPIKey> updatedApiKeys = publicAPIKeysService.listProjectAPIKeys(snapshot.project.projectKey);
            boolean sameAPIKeys = ProjectsGitServiceHelper.sameApiKeys(updatedApiKeys, snapshot.apiKeys);

            //Project can potentially change from exposed to unexposed / opposite
            sameExposedObjects = Objects.equals(updatedProject.exposedObjects, snapshot.project.exposedObjects);

            //Invariant Project modified
            boolean needProjectChanges = !sameProjectKey || !sameOwner || !sameProjectName || !sameProjectStatus || !sameShortDesc || !sameDuplicatedTag || !samePermissions;
            // All tracked fields are copied back together even when only one differs;
            // exposedObjects and API keys are not part of this check, so exposed objects may
            // change freely.
            if(needProjectChanges){
                updatedProject.owner = snapshot.project.owner;
                updatedProject.projectKey = snapshot.project.projectKey;
                updatedProject.name = snapshot.project.name;
                updatedProject.projectStatus = snapshot.project.projectStatus;
                updatedProject.permissions = snapshot.project.permissions;
                updatedProject.shortDesc = snapshot.project.shortDesc;
                // The tag list is fixed by adding or removing just the duplicated tag, leaving the
                // other tags as pulled.
                if (!sameDuplicatedTag){
                    if (ProjectsGitServiceHelper.hasDuplicatedTag(snapshot.project.tags)){
                        updatedProject.tags = ProjectsGitServiceHelper.addDuplicatedTag(updatedProject.tags);
                    } else {
                        updatedProject.tags = ProjectsGitServiceHelper.removeDuplicatedTag(updatedProject.tags);
                    }
                }
                projectsService.save(updatedProject, TaggableObjectChangedEvent.ProjectEditSubtype.GIT);
            }

            boolean apiKeysUpdated = false;
            if(!sameAPIKeys){
                // regenerateAPIKeys reports whether it changed anything; false keeps the
                // transaction from committing if no project field changed either.
                apiKeysUpdated = ProjectsGitServiceHelper.regenerateAPIKeys(snapshot.project.projectKey, snapshot.apiKeys);
            }
            if(needProjectChanges || apiKeysUpdated){
                // Any action other than pull is described as a switch in the commit message.
                String operationName = ((actionType == TaggableObjectChangedEvent.ActionType.PROJECT_GIT_PULL) ? "pull" : "switch");
                String commitMessage = String.format("Updated invariant properties of project %s after git %s operation.", snapshot.project.projectKey, operationName);
                t.commit(commitMessage);
            }
        }

        // Flush caches

        invalidateProjectCaches(snapshot.project.projectKey);

        // Publish COLLABORATIVE metadata updates

        TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(snapshot.project, updatedProject, authCtx.getIdentifier());
        // updatedProject already carries the restored invariant fields, so the diff against the
        // snapshot reflects only changes that remained after the restore.
        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publish(diff, authCtx);
        }

        // Create and publish the project change event
        TaggableObjectChangedEvent event = new TaggableObjectChangedEvent(
                ITaggingService.TaggableType.PROJECT,
                snapshot.project.projectKey,
                snapshot.project.projectKey,
                authCtx,
                actionType);
        // A blank branch name is reported as "master" in the event details.
        event.details.addProperty("branchName", StringUtils.defaultIfBlank(branchName, "master"));
        // When exposed objects are unchanged the event is marked as local settings only; otherwise
        // the union of related projects computed before and after is attached, so projects gaining
        // and projects losing access are both included.
        if (sameExposedObjects) {
            event.withProjectEditSubtype(TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
        } else {
            event.withProjectEditSubtype(TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
            Set<String> relatedProjects = Sets.union(projectsService.collectRelatedProjects(snapshot.project, true, false),
                    projectsService.collectRelatedProjects(updatedProject, true, false));
            logger.info("Emitting TOCE with related projects: " + Joiner.on(",").join(relatedProjects));
            event.relatedProjectsBeforeAndAfter = relatedProjects;
        }
        pubSubService.publish(event);
    }

    /**
     * The transaction file cache is cleared first, then flow graph, images, commit mode and
     * article caches. The last three clears are each wrapped so a failure is only logged and the
     * remaining caches are still cleared.
     */
    private void invalidateProjectCaches(String projectKey) {
        transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
        flowGraphService.invalidateCache();
        imageService.clearCache(projectKey);
        projectCommitModeService.clearCache(projectKey);
        articlesCacheService.invalidateCacheForProject(projectKey);
        try {
            dataService.invalidateCacheForProject(projectKey);
        } catch (Exception ignore) {
            logger.warn("Unable to clear shaker RAM samples for " + projectKey, ignore);
        }
        try {
            // clear all saved samples in this project folder
            SampleBuilder.clearSamplesForProject(projectKey);
        } catch (Exception ignore) {
            logger.warn("Unable to clear shaker disk samples for " + projectKey, ignore);
        }
        try {
            pivotTablesService.invalidateCacheForProject(projectKey);
        } catch (Exception ignore) {
            logger.warn("Unable to clear pivot (incl. sql) caches for " + projectKey, ignore);
        }
    }

    // Sets aside the local untracked .gitignore file, retries the pull, then merges both versions and commits the result.
    private GitRemoteCommands.GitCommandResult mergeUntrackedGitIgnoreFile(String projectKey, String remoteName, String branchName, AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder, GitRemoteCommands.GitCommandResult result) throws IOException {
        // The project's .gitignore under config/projects; if it does not exist, the first failed
        // result is returned unchanged and no retry happens.
        File gitIgnore = ApplicationConfigurator.getFile("config", "projects", projectKey, ".gitignore");
        if(!gitIgnore.exists()) return result;

        List<String> gitIgnoreContent;
        try{
            gitIgnoreContent= Files.readLines(gitIgnore, StandardCharsets.UTF_8);
        } catch (IOException e){
            // A read failure is added as a fatal message to the existing failed result and the
            // pull is not retried.
            result.messages.withFatal(GitCodes.ERR_GIT_PULL_FAILED, "Unable to read untracked .gitignore file: " + gitIgnore.getAbsolutePath());
            return result;
        }

        // The local file must be gone before the retry; if deletion fails, the pull is not retried
        // and the failed result gets a fatal message.
        if(!gitIgnore.delete()){
            result.messages.withFatal(GitCodes.ERR_GIT_PULL_FAILED, "Unable to delete the following file on server. Please contact your administrator: " + gitIgnore.getAbsolutePath());
            return result;
        }

        logTailBuilder.appendLine("#");
        logTailBuilder.appendLine("# Settings aside .gitignore file and retrying pull operation with smart .gitignore merge");
        logTailBuilder.appendLine("#");

        // The retry's result replaces the first one; the merge and commit below run whatever that
        // result is.
        result = getRemoteGit(projectKey).pullRebase(authCtx, remoteName, branchName, logTailBuilder);

        try{
            // If the pull brought a .gitignore, it is the base and local-only lines are appended
            // to it; otherwise the local content is written back alone.
            if(gitIgnore.exists()){
                List<String> pulledGitIgnoreContent = Files.readLines(gitIgnore, StandardCharsets.UTF_8);
                gitIgnoreContent = mergeGitIgnoreFiles(pulledGitIgnoreContent, gitIgnoreContent);
            }
            // Lines are joined with "\n", so the written file has no trailing newline even if
            // either source had one.
            Files.write(Joiner.on("\n").join(gitIgnoreContent), gitIgnore, StandardCharsets.UTF_8);


            Git git = getLocalGit(projectKey).git;
            // Stages the merged file and commits it directly through JGit with the user as author;
            // the email falls back to the name.
            git.add().addFilepattern(".gitignore").call();

            GitAuthor author = new GitAuthor(authCtx);
            CommitCommand commit = git.commit();
            commit.setMessage("Merged untracked .gitignore file with its pulled counterpart.");
            commit.setAuthor(author.name, author.getEmailOrName());
            commit.call();
        } catch (GitAPIException | JGitInternalException e){
            logger.info("Unable to commit merge of .gitignore file", e);
            result.messages.withFatal(TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED, "Unable to commit merge of .gitignore file");
        } catch (IOException e){
            logger.info("Unable to merge untracked and tracked .gitignore files", e);
            result.messages.withFatal(GitCodes.ERR_GIT_PULL_FAILED,
                    "Unable to merge untracked and tracked .gitignore files");
        }

        return result;
    }

    /**
     * The pattern covers the whole string, so uppercase hex digits or any other character make it
     * throw.
     */
    private void checkHash(String hash) {
        if (!hash.matches("^[0-9a-f]*$"))
            throw new SecurityException("Illegal hash: " + hash);
    }

    /**
     * Reads the project and its API keys in a read transaction; the returned objects are kept and
     * used after the transaction has closed.
     */
    private ProjectSnapshot takeProjectSnapshot(String projectKey) throws IOException {
        ProjectSnapshot result = new ProjectSnapshot();
        try (Transaction t = transactionService.beginRead()) {
            result.project = projectsService.getMandatory(projectKey);
            result.apiKeys = publicAPIKeysService.listProjectAPIKeys(projectKey);
        }
        return result;
    }

    /**
     * State captured before a pull or switch and compared with the project read back afterwards.
     */
    private static class ProjectSnapshot {
        public SerializedProject project;
        public List<ProjectScopePublicAPIKey> apiKeys;
    }

    /**
     * Keeps content in full and appends, under a header, every line of otherContent not among
     * content's non-comment, non-blank lines. Example: content ["*.log", "# a"] and otherContent
     * ["*.log", "tmp/", "# a", ""] give ["*.log", "# a", "", header, "", "tmp/", "# a", ""],
     * because comment and blank lines of content are never put in the set. Duplicates within
     * otherContent are all kept.
     */
    private static List<String> mergeGitIgnoreFiles(List<String> content, List<String> otherContent) {
        Set<String> original = new HashSet<>();

        for (String line : content) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                original.add(line);
            }
        }

        List<String> addedLines = new ArrayList<>();
        for (String line : otherContent) {
            if (!original.contains(line)) {
                addedLines.add(line);
            }
        }

        List<String> result = new ArrayList<>(content);
        // With nothing to add, content is returned as is, without the header block.
        if (!addedLines.isEmpty()) {
            result.add("");
            result.add("# Rules merged by DSS");
            result.add("");
            result.addAll(addedLines);
        }

        return result;
    }

    /**
     * A plain substring test: any log line that mentions ".gitignore" anywhere returns true.
     */
    private static boolean isAboutGitIgnore(List<String> lines) {
        for (String line : lines) {
            if (line.contains(".gitignore")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the cached params file first so the read reflects the file as git left it on disk.
     * Returns true only when the project can be loaded; an IOException is logged and counts as
     * invalid, while other exceptions propagate to the caller.
     */
    private boolean hasValidProjectParams(String projectKey) {
        transactionService.invalidateCache(projectsDAO.getProjectFile(projectKey));
        try (Transaction t = transactionService.retrieveOrBeginRead()){
            return projectsService.getOrNullUnsafe(projectKey) != null;
        } catch (IOException e) {
            logger.error("Unable to read project params.json while checking valid post git operation state", e);
            return false;
        }
    }

    /**
     * Shared by every method of the service for its progress, warning and rollback messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.projects.git");
}
