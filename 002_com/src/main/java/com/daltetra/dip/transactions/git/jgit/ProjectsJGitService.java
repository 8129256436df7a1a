/*
 * Runs Git operations on the application's project repositories through JGit: history and diffs
 * per object or path, reverts, branches, remotes, tags, push, pull, fetch and resets. Repositories
 * come from the JGitManager held by the transaction service; objects of fake types use the global
 * repository and all others use their project's sub repository. Most operations that change a
 * project follow one order: flush pending commits, take a ProjectSnapshot, run the Git command,
 * then check that the project still loads and roll back if it does not. After that,
 * performPostGlobalModificationActions puts back invariant properties such as key, owner,
 * permissions, API keys and run-as users, and returns a change event that the caller fills in and
 * publishes. Ahead/behind counts against a duplicated project's origin are computed under a
 * per-project lock through a temporary remote and are cached for five minutes.
 */
package com.daltetra.dip.transactions.git.jgit;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.GlobalCodeZone;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelAndInlineVersion;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.impl.FilesBasedGitInfoDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.git.GitInfo;
import com.daltetra.dip.git.ProjectCommitModeService;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype;
import com.daltetra.dip.server.services.IProjectsService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ImageService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSCommitDef;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.DSSGitModel.GitMode;
import com.daltetra.dip.transactions.git.DSSGitModel.ObjectDiff;
import com.daltetra.dip.transactions.git.DSSGitModel.ObjectLog;
import com.daltetra.dip.transactions.git.DSSGitModel.ProjectFilesDiff;
import com.daltetra.dip.transactions.git.DSSGitModel.ProjectFilesLog;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitCommitSeparator;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.GitModel.DKUDiffEntry;
import com.daltetra.dip.transactions.git.GitModel.DKULog;
import com.daltetra.dip.transactions.git.GitModel.GitAuthor;
import com.daltetra.dip.transactions.git.GitModel.GitBranches;
import com.daltetra.dip.transactions.git.GitModel.GitFullStatus;
import com.daltetra.dip.transactions.git.GitModel.GitProjectInfo;
import com.daltetra.dip.transactions.git.GitModel.GitTag;
import com.daltetra.dip.transactions.git.GitModel.GitTrackingCount;
import com.daltetra.dip.transactions.git.GitModel.GitTrackingCountCacheEntry;
import com.daltetra.dip.transactions.git.GitModel.GitWorkingTreeStatus;
import com.daltetra.dip.transactions.git.GitModel.MultiCommitDiff;
import com.daltetra.dip.transactions.git.GitModel.SingleCommitObjectDiff;
import com.daltetra.dip.transactions.git.MergeRequest.BranchToMergeType;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.wikis.ArticlesCacheService;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectsJGitService {

    /**
     * Captures the rest of the line after "dss: " in a tag message. MULTILINE together with find()
     * lets the line sit anywhere in the message. The capture needs a newline after it, and both
     * tag formats built below supply one because another line always follows the "dss:" line.
     */
    private static final Pattern PROJECT_VERSION_PATTERN = Pattern.compile("dss: (.+)\n", Pattern.MULTILINE);
    /**
     * Suffix of the fallback label "before-<this value>" that getDSSVersionInfo returns when no
     * usable version tag is found.
     */
    private static final String DSS_VERSION_INTRODUCING_TAG_VERSION = "12.5.2";

    /**
     * Name of a boolean application parameter, read with a default of false. Only when it is true
     * and the action is a pull does performPostGlobalModificationActions skip reverting run-as
     * users.
     */
    private static final String GIT_PULL_ALLOW_RUN_AS_UPDATE_PROPERTY = "dku.security.git.pull.allowRunAsUpdate";

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private ProjectCommitModeService projectCommitModeService;

    @Autowired
    private ArticlesCacheService articlesCacheService;

    @Autowired
    private IProjectsService projectsService;

    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;

    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    @Autowired
    private FilesBasedGitInfoDAO gitInfoDAO;

    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private WebAppsDAO webAppsDAO;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ScenariosDAO scenariosDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    /**
     * Keys have the form "projectKey::maxCommits", so each cap is cached apart. Each value also
     * stores the origin project key, which invalidateTrackingCountCache uses to find dependent
     * entries. An entry lives at most five minutes after it is written, so a count can be that
     * stale unless it is invalidated explicitly. The cache holds at most 10,000 entries.
     */
    private final Cache<String, GitTrackingCountCacheEntry> trackingCountWithOriginProjectCache =
            CacheBuilder
                    .newBuilder()
                    .maximumSize(10_000)
                    .expireAfterWrite(5, TimeUnit.MINUTES)
                    .build();

    /**
     * One lock per consumer project key, created on first use and never removed. It serialises
     * adding and removing the temporary remote on that project's repository. Because the lock is
     * reentrant, getTrackingCountWithOriginProject_NT can hold it while
     * computeWithLockedOriginProjectRemote_NT takes it again on the same thread.
     */
    private final ConcurrentMap<String, ReentrantLock> originProjectComparisonLocks = new ConcurrentHashMap<>();

    /**
     * Name of the remote added only while a comparison runs, so the origin's branch is addressed
     * as "dku-parent-project/<branch>".
     */
    private static final String TMP_PARENT_REMOTE_NAME = "dku-parent-project";

    /**
     * Resolves the repository through getLocalGit, which uses gitManager.getGit, whereas the
     * getLocalGitFor* helpers use getSubGit or getGlobalGit.
     */
    public SingleCommitObjectDiff getSingleCommitDiff(String projectKey, String commitId) throws IOException, GitAPIException {
        return getLocalGit(projectKey).singleCommitDiff(commitId);
    }

    /**
     * Paths come from the commit separator for the current Git mode. When subPath is not blank, it
     * is first checked to stay within the root. It then becomes the only path if the object maps
     * to none, or it is appended to each of the object's paths, and each result is normalised with
     * makeNotLeadingNoTrailing.
     */
    public DSSGitModel.ObjectLog getObjectLog(TaggableObjectRef tor, String since, int count, @Nullable String subPath) throws IOException, GitAPIException, DKUSecurityException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        List<String> paths = sep.existingGitFilePathsForObject(tor);
        if (!StringUtils.isBlank(subPath)) {
            PathUtils.ensurePathStaysWithinRoot(subPath);
            if (paths.isEmpty()) {
                paths.add(PathUtils.makeNotLeadingNoTrailing(subPath));
            } else {
                paths = paths.stream()
                        .map(p -> PathUtils.makeNotLeadingNoTrailing(PathUtils.concatLNT(p, subPath)))
                        .collect(Collectors.toList());
            }
        }
        // since and count page through the history. nextCommit is passed back so the caller can
        // ask for the next page.
        DKULog log = getLocalGitForObject(tor).getLog(paths, since, count);

        ObjectLog ret = new ObjectLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.object = tor;
        return ret;
    }

    /**
     * Unlike getObjectLog, this takes no subPath, and it replaces null log entries with an empty
     * list so callers can iterate without a check.
     */
    public DSSGitModel.ObjectLog getObjectLogSince(TaggableObjectRef tor, String reference, String since, int count) throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        List<String> paths = sep.existingGitFilePathsForObject(tor);
        DKULog log = getLocalGitForObject(tor).getLogSince(paths, reference, since, count);

        ObjectLog ret = new ObjectLog();
        ret.logEntries = log.logEntries != null ? log.logEntries : Collections.emptyList();
        ret.nextCommit = log.nextCommit;
        ret.object = tor;
        return ret;
    }

    /**
     * Returns countUntil in place of nextCommit. Null entries become an empty list here as well.
     */
    public DSSGitModel.ObjectLog getObjectLogUntil(TaggableObjectRef tor, String reference, String until, int count) throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        List<String> paths = sep.existingGitFilePathsForObject(tor);
        DKULog logUntil = getLocalGitForObject(tor).getLogUntil(paths, reference, until, count);

        ObjectLog ret = new ObjectLog();
        ret.logEntries = logUntil.logEntries != null ? logUntil.logEntries : Collections.emptyList();
        ret.countUntil = logUntil.countUntil;
        ret.object = tor;
        return ret;
    }

    /**
     * Always reads the project sub repository, even for fake object types, and logs only the one
     * path mapped from root.
     */
    public DSSGitModel.ProjectFilesLog getLogFor(TaggableObjectRef tor, RelFile root, String since, int count) throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        String path = sep.existingGitFilePathFor(root);
        DKULog log = getLocalGitForProject(tor.projectKey).getLog(Lists.newArrayList(path), since, count);

        ProjectFilesLog ret = new ProjectFilesLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.projectKey = tor.projectKey;
        ret.objectId = tor.id;
        return ret;
    }

    /**
     * Same as the paged overload, but bounded by the revisions from and to instead of since and
     * count.
     */
    public DSSGitModel.ProjectFilesLog getLogFor(TaggableObjectRef tor, RelFile root, String from, String to) throws IOException, GitAPIException {
        GitCommitSeparator sep = new GitCommitSeparator(ApplicationConfigurator.getGitMode());
        String path = sep.existingGitFilePathFor(root);
        DKULog log = getLocalGitForProject(tor.projectKey).getLog(path, from, to);

        ProjectFilesLog ret = new ProjectFilesLog();
        ret.logEntries = log.logEntries;
        ret.nextCommit = log.nextCommit;
        ret.projectKey = tor.projectKey;
        ret.objectId = tor.id;
        return ret;
    }

    public String getHashOf(String projectKey, String commitId) throws IOException {
        return getLocalGitForProject(projectKey).getHashOf(commitId);
    }

    public String getCommitHashFromRef(String projectKey, String ref) throws IOException {
        return getLocalGitForProject(projectKey).getCommitHashFromRef(ref);
    }

    /**
     * The tree filter limits the diff to the files the separator maps to this object. The
     * repository is chosen by object type, as in getObjectLog.
     */
    public DSSGitModel.ObjectDiff getObjectDiff(TaggableObjectRef tor, String from, String to) throws IOException, GitAPIException {
        GitMode gitMode = ApplicationConfigurator.getGitMode();
        TreeFilter tf = new GitCommitSeparator(gitMode).objectTreeFilter(tor);
        MultiCommitDiff diff = getLocalGitForObject(tor).diff(from, to, tf, false);
        return new ObjectDiff(diff, tor);
    }

    /**
     * A single PathFilter on the path mapped from root restricts the diff to that file or
     * directory in the project repository.
     */
    public DSSGitModel.ProjectFilesDiff getDiffFor(TaggableObjectRef tor, RelFile root, String from, String to) throws IOException, GitAPIException {
        GitMode gitMode = ApplicationConfigurator.getGitMode();
        GitCommitSeparator sep = new GitCommitSeparator(gitMode);
        String path = sep.existingGitFilePathFor(root);
        TreeFilter tf = PathFilter.create(path);
        MultiCommitDiff diff = getLocalGitForProject(tor.projectKey).diff(from, to, tf, false);
        return new ProjectFilesDiff(diff, tor.projectKey, tor.id, path);
    }

    /**
     * Compares the working copy with the repository for the object's files, showing what a commit
     * would contain. Nothing is committed here.
     */
    public DSSGitModel.ObjectDiff prepareObjectCommit(TaggableObjectRef tor) throws IOException {
        GitMode gitMode = ApplicationConfigurator.getGitMode();
        TreeFilter tf = new GitCommitSeparator(gitMode).objectTreeFilter(tor);
        logger.infoV("Getting working-copy diff for %s", tor);
        MultiCommitDiff diff = getLocalGitForObject(tor).workingCopyDiff(tf);

        return new ObjectDiff(diff, tor);
    }

    /**
     * The commit definition wraps the object's paths, the author built from the auth context and
     * the message, and is handed to transactionService.performDirectCommit.
     */
    public void commitObject(TaggableObjectRef tor, AuthCtx author, String message) throws IOException {
        GitMode gitMode = ApplicationConfigurator.getGitMode();
        GitCommitSeparator sep = new GitCommitSeparator(gitMode);
        DSSCommitDef commitDef = sep.commitDefForObect(tor, new GitAuthor(author), message);

        transactionService.performDirectCommit(commitDef);
    }

    /**
     * The snapshot is taken before checkout so the post-modification step can compare the project
     * before and after. Checking out the paths at hash overwrites their working-copy files, and
     * the result is then committed as the caller.
     */
    private void revertPathsToRevision(AuthCtx authCtx, TaggableObjectRef tor, String hash, List<String> paths) throws IOException, GitAPIException, CodedException, LicenseLimitException {
        logger.info("Reverting "+tor+" to "+hash);
        logger.info("Paths: "+JSON.log(paths));
        ProjectSnapshot snapshot = takeProjectSnapshot(tor.projectKey);
        getLocalGitForObject(tor).checkout(hash, paths);
        logger.info("Revert: checkout done, committing it");
        // Lists at most three paths. For five paths a, b, c, d, e the text is "a, b, c and 2
        // more".
        String pathsMsg =
                paths.size() > 3 ?
                        StringUtils.join(paths, ", ", 0, 3) + " and " + (paths.size() - 3) + " more" :
                        StringUtils.join(paths, ", ");
        commitObject(tor, authCtx, "Reverted path" + (paths.size() > 1 ? "s " : " ") + pathsMsg + " of " + tor.toPrettyString() + " to " + hash);
        TaggableObjectChangedEvent.ActionType actionType = TaggableObjectChangedEvent.ActionType.getEditAction(tor.type);
        logger.info("Dispatching changed event: "+actionType);
        // Caches are cleared and restored-property checks and events run only for types that live
        // in a project repository. Objects of fake types only get the checkout and commit.
        if (!tor.type.isFakeType()) {
            logger.info("Dispatching changed event: "+actionType);
            String currentBranch = getLocalGitForProject(tor.projectKey).getCurrentBranch();
            TaggableObjectChangedEvent event = performPostGlobalModificationActions(authCtx, snapshot, actionType, currentBranch, tor.projectKey);
            event.details.addProperty("revision", hash);
            event.details.addProperty("type", "path_to_revision");
            pubSubService.publish(event);
            flowGraphService.invalidateCache();
        }
        // Articles are cached per project, so reverting an article or the whole project clears
        // that cache, whatever the type's fake flag.
        if (tor.type == TaggableType.ARTICLE || tor.type == TaggableType.PROJECT) {
            articlesCacheService.invalidateCacheForProject(tor.projectKey);
        }
    }

    /**
     * Extracts DSS version information from the supplied commit.
     * This method only supports commits starting at 12.5.2 as the commit needs to have a tag created back then to store the version.
     * It will still return a version in all cases, "before-12.5.2" when no matching version tag is found.
     * @param projectKey the project
     * @param hash the commit for which to extract the version
     * @return the version, never null
     */
    public DSSVersionInfo getDSSVersionInfo(@NonNull String projectKey, @NonNull String hash) throws IOException, GitAPIException {
        // Asks for the last tag seen from hash whose name starts with "dss-version-" and whose
        // annotation has a version line. Branching tags are therefore never used.
        GitLocalCommands projectGit = getLocalGitForProject(projectKey);
        GitModel.GitTag tag = projectGit.findLastTag(hash, t -> t.name.startsWith("dss-version-")
                && t.annotations != null && PROJECT_VERSION_PATTERN.matcher(t.annotations.message).find());
        // findLastTag may return null. The fallback label is returned together with whatever tag
        // was found, which may be null, so callers must not assume a tag.
        if (tag != null && tag.annotations != null) {
            Matcher m = PROJECT_VERSION_PATTERN.matcher(tag.annotations.message);
            var extractedVersion = m.find() ? m.group(1) : null;
            if (StringUtils.isNotBlank(extractedVersion)) {
                return new DSSVersionInfo(extractedVersion, tag);
            }
        }
        // since extracting from tag failed, return the fact that this commit is earlier than the first tag we introduced
        return new DSSVersionInfo("before-" + DSS_VERSION_INTRODUCING_TAG_VERSION, tag);
    }

    /**
     * Reverts every path the separator maps to the object.
     */
    public void revertObjectToRevision(AuthCtx authCtx, TaggableObjectRef tor, String hash) throws IOException, GitAPIException, CodedException, LicenseLimitException {
        GitMode gitMode = ApplicationConfigurator.getGitMode();
        GitCommitSeparator sep = new GitCommitSeparator(gitMode);
        List<String> paths = sep.existingGitFilePathsForObject(tor);
        revertPathsToRevision(authCtx, tor, hash, paths);
    }

    /**
     * Uses a project-level reference with a null id and reverts only the zone's sub-path. The
     * returned messages are always empty; failures surface as exceptions.
     */
    public InfoMessage.InfoMessages revertProjectZoneToRevision(AuthCtx authCtx, String projectKey, String hash, GlobalCodeZone zone) throws IOException, GitAPIException, CodedException, LicenseLimitException {
        TaggableObjectRef tor = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
        List<String> paths = Collections.singletonList(zone.getZoneSubPath());
        revertPathsToRevision(authCtx, tor, hash, paths);
        return new InfoMessage.InfoMessages();
    }

    /**
     * The snapshot comes before the revert so invariant properties can be compared afterwards.
     * When the revert reports no fatal message, the project parameters are reloaded from disk. If
     * they no longer load, the working tree is hard reset to HEAD, the file cache is cleared and a
     * fatal message replaces the result. Otherwise the change is committed as the caller, and a
     * PROJECT_GIT_REVERT event is built and published. If the revert itself reports a fatal
     * message, nothing further happens.
     */
    public InfoMessage.InfoMessages revertSingleCommit(AuthCtx authCtx, String projectKey, String hash) throws IOException, InterruptedException, CodedException, GitAPIException, LicenseLimitException {
        logger.info("Reverting single revision: " + projectKey + ": " + hash);
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        InfoMessage.InfoMessages ret = getLocalGit(projectKey).revertSingleCommit(new GitAuthor(authCtx), hash);

        String currentBranch = getLocalGitForProject(projectKey).getCurrentBranch();

        if (!ret.anyFatal()) {
            if (!hasValidProjectParams(projectKey)) {
                logger.error("Revert: invalid state after git operation. Rollback to previous state.");
                getLocalGitForProject(projectKey).hardResetTo("HEAD");
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                ret = new InfoMessages().withFatal(GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS, "Reverting this commit would result in an invalid config and unusable project. Revert was aborted.");
            } else {
                logger.info("Revert: revert done, committing it: ");
                TaggableObjectRef projectRef = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
                commitObject(projectRef, authCtx, "Reverted commit " + hash + " from project " + projectKey);

                TaggableObjectChangedEvent event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_REVERT, currentBranch, projectKey);
                event.details.addProperty("revision", hash);
                event.details.addProperty("type", "single_commit");
                pubSubService.publish(event);
            }
        }
        return ret;
    }

    /**
     * The snapshot is taken before the GLOBAL-mode check, so even a refused call reads the project
     * once. Pending commits are flushed before the revert so unsaved transaction work is part of
     * the state being replaced. checkHash rejects any hash that is not lowercase hexadecimal
     * before it reaches Git.
     */
    public InfoMessage.InfoMessages revertProjectToRevision(AuthCtx authCtx, String projectKey, String hash) throws IOException, CodedException, GitAPIException, LicenseLimitException {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        logger.info("Reverting project " + projectKey + " to " + hash);
        if (ApplicationConfigurator.getGitMode() == GitMode.GLOBAL) {
            throw new IllegalArgumentException("Cannot revert a project: DSS Git is in global mode");
        }
        flushPendingCommits(projectKey);
        checkHash(hash);
        getLocalGit(projectKey).revertToRevision(new GitAuthor(authCtx), hash);

        // The branch is read after the revert because performPostGlobalModificationActions uses it
        // to decide how many properties to restore.
        String currentBranch = getLocalGitForProject(projectKey).getCurrentBranch();
        if (!hasValidProjectParams(projectKey)) {
            logger.error("Revert: invalid state after git operation. Rollback to previous state.");
            getLocalGitForProject(projectKey).hardResetTo("HEAD");
            transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
            ret.withFatal(GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS, "Reverting to this revision would result in an invalid config and unusable project. Revert was aborted.");
        } else {
            logger.info("Revert: revert done, committing it: ");
            TaggableObjectRef projectRef = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
            commitObject(projectRef, authCtx, "Reverted project " + projectKey + " to " + hash);
            TaggableObjectChangedEvent event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_REVERT, currentBranch, projectKey);
            event.details.addProperty("revision", hash);
            event.details.addProperty("type", "project_to_revision");
            pubSubService.publish(event);
        }

        return ret;
    }

    /**
     * Upstream tracking is requested only when the current branch has no remote-tracking branch.
     * Pending commits are flushed first so they are included in the push.
     */
    public String pushToRemote(AuthCtx authCtx, String projectKey, String remoteName) throws IOException, CodedException {
        if (ApplicationConfigurator.getGitMode() == GitMode.GLOBAL) {
            throw new IllegalArgumentException("Cannot push to remote: DSS Git is in global mode");
        }
        flushPendingCommits(projectKey);
        boolean setUpstream = StringUtils.isEmpty(getLocalGit(projectKey).getRemoteTrackingBranch());
        String localBranchName = GitLocalCommands.shortenRefName(getLocalGit(projectKey).getCurrentBranch());
        return getRemoteGit(projectKey).push(authCtx, remoteName, localBranchName, setUpstream);
    }

    /**
     * The HEAD hash is recorded before pulling so a pull that leaves the project unusable can be
     * hard reset to it. If the pull fails and any log-tail line mentions ".gitignore", one retry
     * is made with the local untracked .gitignore set aside. A successful pull must pass two
     * checks: the project parameters must load, and every JSON file changed since the recorded
     * hash must parse. The JSON check runs only if the parameters load. If either check fails, the
     * pull is rolled back and the result is turned into a failure.
     */
    public GitRemoteCommands.GitCommandResult pullRebase_NT(String projectKey, String remoteName, String branchName, AuthCtx authCtx, SmartLogTailBuilder logTailBuilder) throws IOException, LicenseLimitException, CodedException, GitAPIException {
        logger.info("Git pull for project: " + projectKey);
        flushPendingCommits(projectKey);
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);

        String hashBeforePull = getLocalGitForProject(projectKey).getHashOf("HEAD");

        GitRemoteCommands.GitCommandResult result = getRemoteGit(projectKey).pullRebase(authCtx, remoteName, branchName, logTailBuilder);
        if (!result.commandSucceeded && isAboutGitIgnore(logTailBuilder.get().lines)) {
            result = mergeUntrackedGitIgnoreFile(projectKey, remoteName, branchName, authCtx, logTailBuilder, result);
        }
        if (result.commandSucceeded) {
            if (hasValidProjectParams(projectKey) && hasValidFiles(projectKey, hashBeforePull, logTailBuilder)) {
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                TaggableObjectChangedEvent event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_PULL, branchName, projectKey);
                event.details.addProperty("remoteName", remoteName);
                pubSubService.publish(event);
            } else {
                logger.error("Pull: invalid state after git operation. Rollback to previous state.");
                getLocalGitForProject(projectKey).hardResetTo(hashBeforePull);
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                result.commandSucceeded = false;
                result.messages = new InfoMessages().withFatal(
                        GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS,
                        "Pulling this branch would yield an invalid project config and an unusable project. Commit hash '" + hashBeforePull + "' was restored.");
            }
        }
        return result;
    }

    /**
     * Collects tags named "dss-branched-*" whose message has a "tag-version: <digits>" line and a
     * "branch: " line, as createBranch_NT writes them, and that can be reached from HEAD. Returns
     * true when there is at least one. branchName appears only in the log line; the check is made
     * against HEAD.
     */
    private boolean branchIsNewMode(String projectKey, String branchName) throws IOException, GitAPIException {
        GitLocalCommands localGitForProject = getLocalGitForProject(projectKey);

        Pattern tagVersionLine= Pattern.compile("tag-version: [0-9]+\n", Pattern.MULTILINE);
        Pattern branchLine= Pattern.compile("branch: .*\n", Pattern.MULTILINE);

        List<String> branchTags = new ArrayList<>();
        for (GitTag tag: localGitForProject.getFilteredTags(s -> s.startsWith("dss-branched-"), s -> tagVersionLine.matcher(s).find() && branchLine.matcher(s).find())) {
            logger.info("Tag found " + tag.name);
            if(localGitForProject.canReachFromHead(tag)){
                branchTags.add(tag.name);
            }
        }
        logger.info("Found branching tags on " + branchName + " : " + branchTags.stream().collect(Collectors.joining(", ")));
        return !branchTags.isEmpty();
    }

    /**
     * Updates only remote-tracking refs, so no flush, snapshot or post-modification step is
     * needed.
     */
    public GitRemoteCommands.GitCommandResult fetch_NT(String projectKey, String remoteName, AuthCtx authCtx, SmartLogTailBuilder logTailBuilder) throws IOException {
        logger.info("Git fetch for project " + projectKey);
        return getRemoteGit(projectKey).fetch(authCtx, remoteName, logTailBuilder);
    }

    /**
     * A blank branch defaults to the current branch and a blank remote defaults to "origin".
     * Unlike pushToRemote, this has no GLOBAL-mode check and passes the branch name without
     * shortening it.
     */
    public GitRemoteCommands.GitCommandResult push_NT(AuthCtx authCtx, String projectKey, String remoteName, String branchName, SmartLogTailBuilder logTailBuilder) throws IOException {
        logger.info("Git push for project: " + projectKey);

        flushPendingCommits(projectKey);
        GitLocalCommands localGit = getLocalGit(projectKey);
        boolean setUpstream = StringUtils.isEmpty(localGit.getRemoteTrackingBranch());
        branchName = StringUtils.defaultIfBlank(branchName, localGit.getCurrentBranch());
        remoteName = StringUtils.defaultIfBlank(remoteName, "origin");
        return getRemoteGit(projectKey).pushWithLogTail(authCtx, remoteName, branchName, setUpstream, logTailBuilder);
    }

    /**
     * Fetches the branch first so the reset target is up to date. When both remote and branch are
     * given, the reset goes to "<remote>/<branch>"; otherwise it goes to "@{upstream}", the
     * configured upstream of the current branch. The event records the shortened branch name.
     */
    public void resetToUpstream_NT(AuthCtx authCtx, String projectKey, String remoteName, String branchName) throws IOException, CodedException, GitAPIException, LicenseLimitException {
        logger.info("Git reset to upstream: " + projectKey);
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);

        branchName = GitLocalCommands.shortenRefName(branchName);
        getRemoteGit(projectKey).fetch(authCtx, remoteName, branchName);
        if (StringUtils.isNotBlank(remoteName) && StringUtils.isNotBlank(branchName)) {
            getLocalGit(projectKey).hardResetTo(remoteName + "/" + branchName);
        } else {
            getLocalGit(projectKey).hardResetTo("@{upstream}");
        }

        // we clean untracked files
        getLocalGit(projectKey).cleanUntrackedFiles();
        TaggableObjectChangedEvent event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_RESET, branchName, projectKey);
        event.details.addProperty("type", "reset_to_upstream");
        event.details.addProperty("remoteName", remoteName);
        event.details.addProperty("branchName", branchName);
        pubSubService.publish(event);
    }

    /**
     * Throws away all uncommitted and untracked changes. The revision put in the event is HEAD
     * after the reset, which equals HEAD before it because a reset to HEAD does not move it.
     */
    public void resetToHead_NT(AuthCtx authCtx, String projectKey) throws IOException, CodedException, GitAPIException, LicenseLimitException {
        logger.info("Git reset to HEAD: " + projectKey);
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        String branchName = getLocalGit(projectKey).getCurrentBranch();
        getLocalGit(projectKey).hardResetTo("HEAD");
        getLocalGit(projectKey).cleanUntrackedFiles(); // we clean untracked files
        String head = this.getCommitHashFromRef(projectKey, "HEAD");
        TaggableObjectChangedEvent event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_RESET, branchName, projectKey);
        event.details.addProperty("revision", head);
        event.details.addProperty("type", "reset_to_head");
        pubSubService.publish(event);
    }

    /**
     * The tracking count against the project's own upstream is always filled in. The count against
     * the origin project is filled in only for duplicated projects. It uses no commit cap and no
     * cache, unlike getProjectGitInfo_NT. The origin's current branch is read inside the callback,
     * after the temporary remote has been added. CodedException and UnauthorizedException are
     * wrapped in InvalidRemoteException, a GitAPIException, so the method's declared exceptions
     * stay as they are.
     */
    public @NonNull
    GitFullStatus getFullStatus_NT(@NonNull String projectKey, @NonNull AuthCtx authCtx) throws IOException, GitAPIException {
        GitLocalCommands git = getLocalGit(projectKey);
        GitFullStatus status = new GitFullStatus();
        status.currentBranch = git.getCurrentBranch();
        status.remotes = git.listRemotes();
        status.trackingCount = git.getGitTrackingCount();
        GitInfo projectGitInfo;
        try (Transaction t = transactionService.beginRead()) {
            projectGitInfo = getGitInfo(projectKey);
        }
        try {
            if (projectGitInfo != null && projectGitInfo.originProjectKey != null) {
                status.originProjectKey = projectGitInfo.originProjectKey;
                status.trackingCountWithOriginProject = computeWithLockedOriginProjectRemote_NT(
                        authCtx,
                        projectKey,
                        projectGitInfo.originProjectKey,
                        () -> {
                            GitLocalCommands gitRemote = getLocalGit(projectGitInfo.originProjectKey);
                            return git.computeAheadBehindWithRemote(
                                    "HEAD",
                                    TMP_PARENT_REMOTE_NAME + "/" + gitRemote.getCurrentBranch(),
                                    Integer.MAX_VALUE
                            );
                        }
                );
            }
            return status;
        } catch (CodedException | UnauthorizedException e) {
            throw new InvalidRemoteException("Couldn't retrieve Git info", e);
        }
    }

    /**
     * Duplicate keys are dropped before lookup, and projects without an origin or whose lookup
     * failed are left out because they yield null. The returned list cannot be modified.
     */
    public List<GitProjectInfo> getProjectsGitInfo_NT(AuthCtx authCtx, Collection<String> projectKeys, int maxCommits) {
        return projectKeys.stream()
                .distinct()
                .map(projectKey -> getProjectGitInfo_NT(authCtx, projectKey, maxCommits))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Returns null when there is no git info, when the origin key is blank, or when anything
     * throws. Failures are logged as warnings, so one bad project does not break a batch.
     */
    public @Nullable GitProjectInfo getProjectGitInfo_NT(AuthCtx authCtx, String projectKey, int maxCommits) {
        try {
            GitInfo projectGitInfo;
            try (Transaction ignored = transactionService.beginRead()) {
                projectGitInfo = getGitInfo(projectKey);
            }
            if (projectGitInfo == null || StringUtils.isBlank(projectGitInfo.originProjectKey)) {
                return null;
            }
            GitProjectInfo info = new GitProjectInfo();
            info.projectKey = projectKey;
            info.trackingCountWithOriginProject =
                    getTrackingCountWithOriginProject_NT(authCtx, projectKey, projectGitInfo.originProjectKey, maxCommits);
            return info;
        } catch (Exception e) {
            logger.warn("Couldn't retrieve batched tracking count for project '" + projectKey + "'", e);
            return null;
        }
    }

    /**
     * Double-checked caching: a lookup without the lock first, then a second lookup under the
     * project's lock. Concurrent callers for the same project and cap therefore compute only once.
     * The new entry stores the origin key so that changes to the origin can evict it.
     */
    private GitTrackingCount getTrackingCountWithOriginProject_NT(
            AuthCtx authCtx,
            String projectKey,
            String originProjectKey,
            int maxCommits
    ) throws GitAPIException, CodedException, UnauthorizedException, IOException {
        String cacheKey = trackingCountCacheKey(projectKey, maxCommits);
        GitTrackingCountCacheEntry cached = trackingCountWithOriginProjectCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached.gitTrackingCount();
        }
        ReentrantLock lock = originProjectComparisonLocks.computeIfAbsent(projectKey, ignored -> new ReentrantLock());
        lock.lock();
        try {
            // Re-check after lock acquisition to avoid duplicate temporary-remote comparisons for the same consumer.
            GitTrackingCountCacheEntry cachedAfterLock = trackingCountWithOriginProjectCache.getIfPresent(cacheKey);
            if (cachedAfterLock != null) {
                return cachedAfterLock.gitTrackingCount();
            }
            GitTrackingCount computed = computeWithLockedOriginProjectRemote_NT(
                    authCtx,
                    projectKey,
                    originProjectKey,
                    () -> {
                        GitLocalCommands git = getLocalGit(projectKey);
                        GitLocalCommands gitRemote = getLocalGit(originProjectKey);
                        return git.computeAheadBehindWithRemote(
                                "HEAD",
                                TMP_PARENT_REMOTE_NAME + "/" + gitRemote.getCurrentBranch(),
                                maxCommits
                        );
                    }
            );
            trackingCountWithOriginProjectCache.put(
                    cacheKey,
                    new GitTrackingCountCacheEntry(computed, originProjectKey)
            );
            return computed;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adds the origin project's directory, config/projects/<originKey> under the base folder, as a
     * temporary remote. The remote Git helper is built with that directory allowed as a local
     * repository. The finally block removes the remote even when compute throws. Each call
     * publishes a remote added or updated event and a remote deleted event through the two helper
     * methods.
     */
    private <T> T computeWithLockedOriginProjectRemote_NT(
            @NonNull AuthCtx authCtx,
            @NonNull String projectKey,
            @NonNull String originProjectKey,
            @NonNull ThrowingSupplier<T> compute
    ) throws GitAPIException, CodedException, UnauthorizedException, IOException {
        ReentrantLock lock = originProjectComparisonLocks.computeIfAbsent(projectKey, ignored -> new ReentrantLock());
        lock.lock();
        try {
            File originProjectDir = DKUFileUtils.getWithin(DKUApp.getBaseFolderF(), "config", "projects", originProjectKey);
            // The origin project is added as a temporary remote for the duration of the computation
            addOrSetRepository_NT(projectKey, TMP_PARENT_REMOTE_NAME, originProjectDir.getAbsolutePath(), authCtx, getRemoteGit(projectKey, originProjectDir));
            try {
                return compute.get();
            } finally {
                removeRemoteRepository_NT(projectKey, TMP_PARENT_REMOTE_NAME, authCtx);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * For project "P" and a cap of 100 the key is "P::100". invalidateTrackingCountCache relies on
     * the "::" separator.
     */
    private static String trackingCountCacheKey(String projectKey, int maxCommits) {
        return projectKey + "::" + maxCommits;
    }

    public GitWorkingTreeStatus getWorkingCopyStatus_NT(String projectKey) throws IOException, GitAPIException {
        return getLocalGit(projectKey).getStatus();
    }

    public String getCurrentBranch_NT(String projectKey) throws IOException {
        return getLocalGit(projectKey).getCurrentBranch();
    }

    /**
     * Returns null instead of throwing, logging a warning, so callers that build lists of names
     * can go on.
     */
    public String getCurrentBranchOrNull_NT(@NonNull String projectKey) {
        try {
            return getLocalGit(projectKey).getCurrentBranch();
        } catch (Exception e) {
            logger.warn("Couldn't get local branch for project '" + projectKey + "'", e);
            return null;
        }
    }

    /**
     * Remote branch names are returned without shortening.
     */
    public GitModel.GitBranches listBranches_NT(String projectKey) throws GitAPIException, IOException {
        GitModel.GitBranches branches = new GitBranches();
        logger.info("List branches for project: " + projectKey);
        GitLocalCommands git = getLocalGit(projectKey);
        branches.local = git.listLocalBranches();
        branches.remote = git.listRemoteBranches(false);
        return branches;
    }

    /**
     * Local and remote names go into one set, so identical strings appear once. The symbolic
     * "HEAD" entry is removed.
     */
    public Set<String> listAvailableBranches_NT(String projectKey, boolean shortenRemoteNames) throws GitAPIException, IOException {
        logger.info("List available branches for project: " + projectKey);
        GitLocalCommands localGit = getLocalGit(projectKey);

        Set<String> branches = new HashSet<>(localGit.listLocalBranches());
        branches.addAll(localGit.listRemoteBranches(shortenRemoteNames));

        branches.remove("HEAD");

        return branches;
    }

    /**
     * LOCAL drops "HEAD". REMOTE also drops symbolic entries such as "origin/HEAD" through the
     * "/HEAD" suffix check. PROJECT holds "refs/projects/<key>/<branch>" names taken from
     * duplicated projects.
     */
    public Map<BranchToMergeType, Set<String>> listAvailableBranchesByType_NT(String projectKey, boolean shortenRemoteNames) throws GitAPIException, IOException {
        logger.info("List available branches for project: " + projectKey);
        GitLocalCommands localGit = getLocalGit(projectKey);

        Map<BranchToMergeType, Set<String>> branchesByType = new HashMap<>();
        branchesByType.put(
                BranchToMergeType.LOCAL,
                localGit.listLocalBranches().stream().filter(b -> !b.equals("HEAD")).collect(Collectors.toSet())
        );
        branchesByType.put(
                BranchToMergeType.REMOTE,
                new HashSet<>(localGit.listRemoteBranches(shortenRemoteNames).stream().filter(b -> !b.equals("HEAD") && !b.endsWith("/HEAD")).collect(Collectors.toSet()))
        );

        branchesByType.put(BranchToMergeType.PROJECT, listBranchesFromDuplicates(projectKey));

        // Also add the project branches themselves
        try (Transaction t = transactionService.beginRead()) {
            GitInfo currentProjectGitInfo = getGitInfo(projectKey);
            if (currentProjectGitInfo != null && !StringUtils.isBlank(currentProjectGitInfo.originProjectKey)) {
                // In case of a duplicated project, list the branches of the origin project instead
                GitLocalCommands localGitForParentProject = getLocalGit(currentProjectGitInfo.originProjectKey);
                branchesByType.get(BranchToMergeType.PROJECT).addAll(
                        localGitForParentProject.listLocalBranches()
                                .stream()
                                .map(b -> "refs/projects/" + currentProjectGitInfo.originProjectKey + "/" + b)
                                .collect(Collectors.toSet())
                );
            } else {
                branchesByType.get(BranchToMergeType.PROJECT).add("refs/projects/" + projectKey + "/" + getCurrentBranch_NT(projectKey));
            }
        }

        return branchesByType;
    }

    /**
     * Reads the git info of every project, so the cost grows with the number of projects. It keeps
     * projects whose origin is this project, and projects sharing this project's origin, which
     * includes this project itself when it has one. A branch that cannot be read is reported with
     * the placeholder name "unable-to-get-the-branch-name".
     */
    public Set<String> listBranchesFromDuplicates(String projectKey) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            GitInfo currentProjectGitInfo = getGitInfo(projectKey);
            return projectsService.listKeys().stream()
                    .map(this::getGitInfo)
                    .filter(Objects::nonNull)
                    .filter(gitInfo -> Objects.equals(gitInfo.originProjectKey, projectKey)
                            || (currentProjectGitInfo != null && currentProjectGitInfo.originProjectKey != null &&
                                currentProjectGitInfo.originProjectKey.equals(gitInfo.originProjectKey)))
                    .map(gitInfo -> "refs/projects/" + gitInfo.projectKey + "/" + StringUtils.defaultIfEmpty(getCurrentBranchOrNull_NT(gitInfo.projectKey), "unable-to-get-the-branch-name"))
                    .collect(Collectors.toSet());
        }
    }


    /**
     * Blank arguments fail with IllegalArgumentException from Preconditions before the repository
     * is touched.
     */
    public void deleteLocalBranch_NT(String projectKey, String branchName, boolean forceDelete) throws IOException, GitAPIException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));
        logger.info(String.format("Delete local branch %s for project %s", branchName, projectKey));
        GitLocalCommands localGit = getLocalGit(projectKey);
        localGit.deleteLocalBranch(branchName, forceDelete);
    }

    /**
     * Always deletes the local remote-tracking ref. Only when deleteRemotely is set does it also
     * delete the branch on the remote and return that command's output; otherwise it returns null.
     */
    public String deleteRemoteBranch_NT(AuthCtx authCtx, String projectKey, String branchName, boolean forceDelete, boolean deleteRemotely, String remoteName) throws IOException, CodedException, GitAPIException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));
        logger.info(String.format("Delete remote branch %s for project %s", branchName, projectKey));
        getLocalGit(projectKey).deleteRemoteBranch(remoteName, branchName, forceDelete);
        if (deleteRemotely) {
            return getRemoteGit(projectKey).deleteRemoteBranch(authCtx, remoteName, branchName);
        }
        return null;
    }

    /**
     * Flushes pending commits and takes a snapshot, then tags the current state with
     * "dss-branched-<timestamp>" before creating and checking out the new branch. The new branch
     * therefore contains the tag, and branchIsNewMode later finds it from HEAD. The tag message
     * records originProjectKey as the source.
     */
    public String createBranch_NT(AuthCtx authCtx, String projectKey, String originProjectKey, String branchName, @Nullable String commitHash) throws IOException, CodedException, GitAPIException, LicenseLimitException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));
        logger.info(String.format("Create branch %s for project %s", branchName, projectKey));
        flushPendingCommits(projectKey);
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        String tagName = "dss-branched-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
        String tagDescription = makeBranchTagMessage(originProjectKey, branchName);
        addProjectTag_NT(authCtx, projectKey, tagName, tagDescription, null);
        String result = getRemoteGit(projectKey).createAndCheckoutBranch(branchName, commitHash);
        TaggableObjectChangedEvent event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_CHECKOUT, branchName, projectKey);
        event.details.addProperty("type", "create_branch");
        pubSubService.publish(event);
        return result;
    }

    /**
     * For branch "feature" and source "ORIG" the message is "tag-version: 1\ndss: <running
     * version>\nbranch: feature\nsource: ORIG\n". The trailing newline lets the "branch:" pattern
     * in branchIsNewMode match.
     */
    private String makeBranchTagMessage(String projectKey, String branchName) {
        return String.format(
                "tag-version: 1\ndss: %s\nbranch: %s\nsource: %s\n",
                DKUApp.getDSSVersion().product_version, branchName, projectKey
        );
    }

    /**
     * Cached tracking counts are dropped after the git info is written, because they depend on the
     * origin key stored there.
     */
    public void setupGitInfo(String projectKey, String originProjectKey, String branch) throws IOException {
        gitInfoDAO.setup(new GitInfo(projectKey, originProjectKey, branch));
        invalidateTrackingCountCache(projectKey);
    }

    public void removeGitInfo(String projectKey) throws IOException {
        gitInfoDAO.remove(projectKey);
        invalidateTrackingCountCache(projectKey);
    }

    /**
     * Doesn't fail: returns null when the git info can't be loaded.
     */
    public @Nullable GitInfo getGitInfo(String projectKey) {
        try {
            return gitInfoDAO.getOrNull(projectKey, true);
        } catch (IOException e) {
            logger.warn("Couldn't load git info for project '" + projectKey + "'", e);
            return null;
        }
    }

    /**
     * This overload neither checks the result nor rolls back; the log-tail overload below does
     * both. The file cache is cleared right after checkout so later reads see the new branch's
     * files.
     */
    public void checkoutBranch_NT(AuthCtx authCtx, String projectKey, String branchName) throws IOException, CodedException, LicenseLimitException, GitAPIException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));
        logger.info(String.format("Switch project %s to branch %s", projectKey, branchName));
        flushPendingCommits(projectKey);
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        getRemoteGit(projectKey).checkoutBranch(branchName);
        transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
        invalidateTrackingCountCache(projectKey);
        var event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_CHECKOUT, branchName, projectKey);
        event.details.addProperty("type", "checkout_branch");
        pubSubService.publish(event);
    }

    /**
     * The previous branch is recorded so it can be checked out again when the new branch's project
     * parameters do not load. In that case the result becomes a failure with a fatal message.
     * Changed JSON files are not checked here, unlike in pullRebase_NT.
     */
    public GitRemoteCommands.GitCommandResult checkoutBranch_NT(AuthCtx authCtx, String projectKey, String branchName, SmartLogTailBuilder logTailBuilder) throws IOException, CodedException, LicenseLimitException, GitAPIException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey));
        Preconditions.checkArgument(StringUtils.isNotBlank(branchName));
        logger.info(String.format("Switch project %s to branch %s", projectKey, branchName));
        flushPendingCommits(projectKey);
        ProjectSnapshot snapshot = takeProjectSnapshot(projectKey);
        String branchBeforeSwitch = getCurrentBranch_NT(projectKey);
        GitRemoteCommands.GitCommandResult result = getRemoteGit(projectKey).checkoutBranch(branchName, logTailBuilder);
        if (result.commandSucceeded) {
            if (!hasValidProjectParams(projectKey)) {
                logger.error("Switch: invalid state after git operation. Rollback to previous state.");
                getRemoteGit(projectKey).checkoutBranch(branchBeforeSwitch, logTailBuilder);
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                result.commandSucceeded = false;
                result.messages = new InfoMessages().withFatal(
                        GitCodes.ERR_GIT_PROJECT_CHECKOUT_INVALID_PARAMS,
                        "Switching to a branch with an invalid project config file file would result in a unusable project. Branch '" + branchBeforeSwitch + "' was restored.");
            } else {
                transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
                invalidateTrackingCountCache(projectKey);
                var event = performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_CHECKOUT, branchName, projectKey);
                event.details.addProperty("type", "checkout_branch");
                pubSubService.publish(event);
            }
        }
        return result;
    }

    /**
     * Uses the project's remote Git helper with no extra allowed local repositories.
     */
    public String addOrSetRepository_NT(String projectKey, String remoteName, String remoteUrl, AuthCtx authCtx) throws IOException, CodedException, GitAPIException, UnauthorizedException {
        return addOrSetRepository_NT(projectKey, remoteName, remoteUrl, authCtx, getRemoteGit(projectKey));
    }

    /**
     * @param remoteGit Must match the projectKey param!
     */
    private String addOrSetRepository_NT(String projectKey, String remoteName, String remoteUrl, AuthCtx authCtx, GitRemoteCommands remoteGit) throws IOException, CodedException, GitAPIException, UnauthorizedException {
        String sanitizedRemoteUrl = "";
        try {
            if (remoteUrl.toLowerCase().startsWith("http")) {
                URL url = new URL(remoteUrl);
                String protocol = url.getProtocol();
                String host = url.getHost();
                String path = url.getPath();
                sanitizedRemoteUrl = protocol + "://" + host + path;
            } else {
                // SSH URL or others, don't sanitize for now
                sanitizedRemoteUrl = remoteUrl;
            }
        } catch (Exception e) {
            logger.warn("Couldn't sanitized remote URL for project '" + projectKey + "'", e);
        }

        String result;
        TaggableObjectChangedEvent event;

        // An existing remote with this name has its URL changed and produces an update event;
        // otherwise the remote is added and produces an add event.
        if (getLocalGit(projectKey).listRemotes().stream().anyMatch(r -> r.name.equals(remoteName))) {
            logger.info("Git update remote '" + remoteName + "' to '" + sanitizedRemoteUrl + "' for project: " + projectKey);
            event = new TaggableObjectChangedEvent(
                    TaggableType.PROJECT,
                    projectKey,
                    projectKey,
                    authCtx,
                    TaggableObjectChangedEvent.ActionType.PROJECT_GIT_UPDATE_REMOTE
            );
            result = remoteGit.changeRemoteURL(authCtx, remoteName, remoteUrl);
        } else {
            event = new TaggableObjectChangedEvent(
                    TaggableType.PROJECT,
                    projectKey,
                    projectKey,
                    authCtx,
                    TaggableObjectChangedEvent.ActionType.PROJECT_GIT_ADD_REMOTE
            );
            logger.info("Git add remote '" + remoteName + "' to '" + sanitizedRemoteUrl + "' for project: " + projectKey);
            try {
                result = remoteGit.addRemoteRepository(authCtx, remoteName, remoteUrl, true);
            } catch (CodedException e) {
                logger.info("Failed to add remote", e);
                //If we just added the remote but the authentication failed, we remove the remote from the config.
                if (e.code == GitCodes.ERR_GIT_ADD_REMOTE_FAILED
                        || e.code == GitCodes.ERR_GIT_AUTHENTICATION_FAILED
                        ) {
                    try {
                        remoteGit.removeRemoteRepository(remoteName);
                    } catch (Exception e2){
                        logger.info("Unable to remove the just added remote", e2);
                    }
                }

                throw e;
            }
        }
        // The event is published only after success and carries the current HEAD hash.
        String addRemoteCommit = getCommitHashFromRef(projectKey, "HEAD");

        event.details.addProperty("remoteName", remoteName);
        event.details.addProperty("revision", addRemoteCommit);
        event.details.addProperty("remoteUrl", sanitizedRemoteUrl);
        pubSubService.publish(event);
        return result;
    }

    /**
     * Publishes a remote-deleted event with the current HEAD hash; the variable name is reused
     * from the add path.
     */
    public String removeRemoteRepository_NT(String projectKey, String remoteName, AuthCtx authCtx) throws IOException, CodedException {
        logger.info("Git remove remote for project: " + projectKey);
        String result = getRemoteGit(projectKey).removeRemoteRepository(remoteName);
        String addRemoteCommit = getCommitHashFromRef(projectKey, "HEAD");
        TaggableObjectChangedEvent event = new TaggableObjectChangedEvent(
                TaggableType.PROJECT,
                projectKey,
                projectKey,
                authCtx,
                TaggableObjectChangedEvent.ActionType.PROJECT_GIT_DELETED_REMOTE
        );
        event.details.addProperty("remoteName", remoteName);
        event.details.addProperty("revision", addRemoteCommit);
        pubSubService.publish(event);
        return result;
    }

    /**
     * Keeps only local branches whose names also appear among the shortened remote branch names;
     * retainAll changes the list that listLocalBranches returned. A failure for one branch is
     * logged and the loop moves on to the next.
     */
    public void setUpstreamForLocalBranches_NT(AuthCtx authCtx, String projectKey, String remoteName) throws IOException, GitAPIException {
        GitLocalCommands localGit = getLocalGit(projectKey);
        List<String> branches = localGit.listLocalBranches();
        branches.retainAll(localGit.listRemoteBranches(true));
        for (String branch : branches) {
            try {
                getRemoteGit(projectKey).setUpstream(authCtx, remoteName, branch);
            } catch (CodedException ignored) {
                logger.warn("Could not set upstream for branch " + branch);
            }
        }
        logger.info("Git set branches upstream for project: " + projectKey);
    }

    /**
     * The repository is chosen from the object type, so tags on fake-type objects go to the global
     * repository.
     */
    public void addLocalTag_NT(AuthCtx author, TaggableObjectRef obj, String name, String message, String reference) throws IOException, GitAPIException {
        GitLocalCommands localGit = getLocalGitForObject(obj);
        localGit.addTag(new GitAuthor(author), name, message, reference);
    }

    public void addProjectTag_NT(AuthCtx author, String projectKey, String name, String message, String reference) throws IOException, GitAPIException {
        // getLocalGitForObject reads only the type and project key, so the null id here and the
        // projectKey id in the methods below select the same repository.
        TaggableObjectRef obj = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
        addLocalTag_NT(author, obj, name, message, reference);
    }

    /**
     * For project "P" the message is "tag-version: 1\ndss: <running version>\nproject: P", with no
     * trailing newline. The "project:" line after the version supplies the newline that
     * PROJECT_VERSION_PATTERN needs.
     */
    public void addProjectVersionTag_NT(AuthCtx author, String projectKey) throws IOException, GitAPIException {
        TaggableObjectRef obj = new TaggableObjectRef(projectKey, TaggableType.PROJECT, null);
        String tagName = "dss-version-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
        String message = String.format(
                "tag-version: 1\ndss: %s\nproject: %s",
                DKUApp.getDSSVersion().product_version, projectKey
        );
        addLocalTag_NT(author, obj, tagName, message, null);
    }

    /**
     * Needs the full three-line format. The pattern's "^" and "$" anchor to line boundaries
     * because of MULTILINE. Returns the second group, the version, from the last matching version
     * tag, or null when none matches. This differs from getDSSVersionInfo, which starts from a
     * given commit and returns a fallback label.
     */
    public String getProjectVersion(String projectKey) throws IOException, GitAPIException {
        GitLocalCommands projectGit = getLocalGitForProject(projectKey);
        var projectVersionPattern = Pattern.compile("^tag-version: (.+)\ndss: (.+)\nproject: (.+)$", Pattern.MULTILINE);
        GitModel.GitTag tag = projectGit.findLastTag(t -> t.name.startsWith("dss-version-")
                && t.annotations != null && projectVersionPattern.matcher(t.annotations.message).find());
        if (tag != null && tag.annotations != null) {
            Matcher m = projectVersionPattern.matcher(tag.annotations.message);
            if (m.find()) {
                return m.group(2);
            }
        }

        return null;
    }

    /**
     * Adds a version tag when the project's last tagged DSS version differs from the running one.
     */
    public void addProjectTagOnProjectImport_NT(AuthCtx author, String projectKey) throws IOException, GitAPIException {
        // A project with no version tag reports the fallback label, which differs from the running
        // version, so importing it adds a tag.
        String currentProjectDSSVersion = getDSSVersionInfo(projectKey, "HEAD").version();
        if (!DKUApp.getDSSVersion().product_version.equals(currentProjectDSSVersion)) {
            addProjectVersionTag_NT(author, projectKey);
        }
    }

    public void removeLocalTag_NT(TaggableObjectRef obj, String name) throws IOException, GitAPIException {
        GitLocalCommands localGit = getLocalGitForObject(obj);
        localGit.removeTag(name);
    }

    public void removeProjectTag_NT(String projectKey, String name) throws IOException, GitAPIException {
        TaggableObjectRef obj = new TaggableObjectRef(projectKey, TaggableType.PROJECT, projectKey);
        removeLocalTag_NT(obj, name);
    }

    public Set<GitTag> getLocalTags_NT(String projectKey) throws IOException, GitAPIException {
        return getLocalTags_NT(new TaggableObjectRef(projectKey, TaggableType.PROJECT, projectKey));
    }

    public Set<GitTag> getLocalTags_NT(TaggableObjectRef obj) throws IOException, GitAPIException {
        GitLocalCommands localGit = getLocalGitForObject(obj);
        return localGit.getTags();
    }

    /**
     * The cast throws ClassCastException if the transaction service holds a Git manager of another
     * kind. The same holds for the other repository helpers below.
     */
    private GitLocalCommands getLocalGit(String projectKey) throws IOException {
        JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        Git git = gitManager.getGit(projectKey);
        return new GitLocalCommands(git);
    }

    /**
     * @see GitRemoteCommands#forInternalLocalRepositories(File, File...)
     */
    private GitRemoteCommands getRemoteGit(String projectKey, File... allowedLocalRepositories) throws IOException {
        JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        File repository = gitManager.getSubGit(projectKey).git.getRepository().getDirectory();
        File root = repository.getParentFile();
        return GitRemoteCommands.forInternalLocalRepositories(root, allowedLocalRepositories);
    }

    private GitLocalCommands getLocalGitForObject(TaggableObjectRef ref) throws IOException {
        JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        Git git;
        if (ref.type.isFakeType()) {
            git = gitManager.getGlobalGit();
        } else {
            git = gitManager.getSubGit(ref.projectKey).git;
        }
        return new GitLocalCommands(git);
    }

    private GitLocalCommands getLocalGitForProject(String projectKey) throws IOException {
        JGitManager gitManager = (JGitManager) transactionService.getGitManager();
        Git git = gitManager.getSubGit(projectKey).git;
        return new GitLocalCommands(git);
    }

    /**
     * Writes out transaction commits that are still pending, so the following Git command sees
     * every saved change.
     */
    private void flushPendingCommits(String projectKey) throws IOException {
        transactionService.flushPendingCommits(projectKey);
    }

    public TaggableObjectChangedEvent performPostGlobalModificationActions(AuthCtx authCtx, ProjectSnapshot snapshot, ActionType actionType, String branchName, String projectKey) throws IOException, LicenseLimitException, CodedException, GitAPIException {

        // Caches are cleared first so the reads below load the files the Git operation changed,
        // not objects cached before it.
        invalidateProjectCaches(snapshot.project.projectKey);

        // On branches created with a branching tag only key, owner and permissions are restored.
        // On older branches the name, status, short description and the duplicated tag are
        // restored as well.
        boolean newMode = branchIsNewMode(projectKey, branchName);

        SerializedProject updatedProject;
        boolean sameExposedObjects;

        // Restorations run in one write transaction as the calling user, and it is committed only
        // when something was actually changed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            boolean creationOriginRestored = ProjectsGitServiceHelper.restoreCreationOrigin(projectKey, snapshot.project.creationOrigin);

            updatedProject = projectsService.getMandatory(snapshot.project.projectKey);

            boolean sameProjectKey = Objects.equals(updatedProject.projectKey, snapshot.project.projectKey);
            boolean sameOwner = Objects.equals(updatedProject.owner, snapshot.project.owner);
            boolean sameProjectName = Objects.equals(updatedProject.name, snapshot.project.name);
            boolean sameProjectStatus = Objects.equals(updatedProject.projectStatus, snapshot.project.projectStatus);
            boolean samePermissions = ProjectsGitServiceHelper.samePermissions(updatedProject.permissions, snapshot.project.permissions);
            boolean sameShortDesc = Objects.equals(updatedProject.shortDesc, snapshot.project.shortDesc);
            // Compares only whether the duplicated tag is present, not the rest of the tag list.
            boolean sameDuplicatedTag = ProjectsGitServiceHelper.hasDuplicatedTag(updatedProject.tags) == ProjectsGitServiceHelper.hasDuplicatedTag(snapshot.project.tags);
            List<ProjectScopePublicAPIKey> updatedApiKeys = publicAPIKeysService.listProjectAPIKeys(snapshot.project.projectKey);
            boolean sameAPIKeys = ProjectsGitServiceHelper.sameApiKeys(updatedApiKeys, snapshot.apiKeys);
            // Decides below whether the event also carries related projects.
            sameExposedObjects = Objects.equals(updatedProject.exposedObjects, snapshot.project.exposedObjects);
            boolean needProjectChanges = false;

            if (newMode) {
                needProjectChanges = !sameProjectKey || !sameOwner || !samePermissions;
                if (needProjectChanges) {
                    updatedProject.owner = snapshot.project.owner;
                    updatedProject.projectKey = snapshot.project.projectKey;
                    updatedProject.permissions = snapshot.project.permissions;
                    projectsService.save(updatedProject, TaggableObjectChangedEvent.ProjectEditSubtype.GIT);
                }
            } else {
                needProjectChanges =
                        !sameProjectKey || !sameOwner ||  !sameProjectName
                                || !sameProjectStatus || !sameShortDesc
                                || !sameDuplicatedTag || !samePermissions;
                if (needProjectChanges) {
                    updatedProject.owner = snapshot.project.owner;
                    updatedProject.projectKey = snapshot.project.projectKey;
                    updatedProject.name = snapshot.project.name;
                    updatedProject.projectStatus = snapshot.project.projectStatus;
                    updatedProject.permissions = snapshot.project.permissions;
                    updatedProject.shortDesc = snapshot.project.shortDesc;
                    if (!sameDuplicatedTag) {
                        if (ProjectsGitServiceHelper.hasDuplicatedTag(snapshot.project.tags)) {
                            updatedProject.tags = ProjectsGitServiceHelper.addDuplicatedTag(updatedProject.tags);
                        } else {
                            updatedProject.tags = ProjectsGitServiceHelper.removeDuplicatedTag(updatedProject.tags);
                        }
                    }
                    projectsService.save(updatedProject, TaggableObjectChangedEvent.ProjectEditSubtype.GIT);
                }
            }

            boolean apiKeysUpdated = false;
            // When the project API keys differ from the snapshot, the snapshot's project and
            // webapp keys are regenerated. The result tells whether a commit is needed.
            if (!sameAPIKeys) {
                apiKeysUpdated = ProjectsGitServiceHelper.regenerateAPIKeys(
                        snapshot.project.projectKey,
                        snapshot.apiKeys,
                        snapshot.webappApiKeys,
                        passwordEncryptionService
                );
            }
            // Run-as reversion is skipped only for a pull with the parameter enabled. Checkouts,
            // reverts, resets and path reverts always go through it.
            boolean allowRunAsUpdate = actionType == ActionType.PROJECT_GIT_PULL &&
                    DKUApp.getParams().getBoolParam(GIT_PULL_ALLOW_RUN_AS_UPDATE_PROPERTY, false);
            if (allowRunAsUpdate) {
                logger.info("Skipping run-as invariant reversion for project " + projectKey + " after git pull");
            } else {
                // Each reverter has already put the snapshot or caller value into the object in
                // memory. Saving it and setting needProjectChanges ensures the transaction
                // commits.
                for (Scenario scenario : scenariosRunAsToRevert(authCtx, snapshot, projectKey)) {
                    scenariosDAO.save(projectKey, scenario.id, scenario);
                    needProjectChanges = true;
                }
                for (WebApp webApp : webappsRunAsToRevert(authCtx, snapshot, projectKey)) {
                    webAppsDAO.save(webApp);
                    needProjectChanges = true;
                }
                for (SavedModel savedModel : savedModelsRunAsToRevert(authCtx, snapshot, projectKey)) {
                    savedModelsDAO.save(savedModel);
                    needProjectChanges = true;
                }
                Optional<SerializedProject> projectForRunAsToRevert = getProjectForInteractionLoggingRunAsToRevert(authCtx, snapshot, projectKey);
                if (projectForRunAsToRevert.isPresent()) {
                    projectsDAO.save(projectForRunAsToRevert.get());
                    needProjectChanges = true;
                }
            }

            // For a pull of project P the message is "Updated invariant properties of project P
            // after git pull operation.". Other action types, such as edit actions from path
            // reverts, use the enum name.
            if (creationOriginRestored || needProjectChanges || apiKeysUpdated) {
                String operationName;
                switch (actionType) {
                    case PROJECT_GIT_PULL:
                        operationName = "pull";
                        break;
                    case PROJECT_GIT_CHECKOUT:
                        operationName = "switch";
                        break;
                    case PROJECT_GIT_REVERT:
                        operationName = "revert";
                        break;
                    case PROJECT_GIT_RESET:
                        operationName = "reset";
                        break;
                    default:
                        operationName = actionType.toString();
                        break;
                }
                String commitMessage = String.format("Updated invariant properties of project %s after git %s operation.", snapshot.project.projectKey, operationName);
                t.commit(commitMessage);
            }
        }

        // Publish a metadata changed event
        TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(snapshot.project, updatedProject, authCtx.getIdentifier());
        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publish(diff, authCtx);
        }

        // build global changed event
        TaggableObjectChangedEvent event = new TaggableObjectChangedEvent(
                TaggableType.PROJECT,
                snapshot.project.projectKey,
                snapshot.project.projectKey,
                authCtx,
                actionType
        );
        // A blank branch name is reported as "master".
        event.details.addProperty("branchName", StringUtils.defaultIfBlank(branchName, "master"));

        // When exposed objects changed, the related projects before and after are joined, so the
        // consumers of both the old and the new exposures get the event.
        if (sameExposedObjects) {
            event.withProjectEditSubtype(ProjectEditSubtype.LOCAL_SETTINGS_ONLY);
        } else {
            event.withProjectEditSubtype(ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
            Set<String> relatedProjects = Sets.union(projectsService.collectRelatedProjects(snapshot.project, true, false), projectsService.collectRelatedProjects(updatedProject, true, false));
            logger.info("Emitting TOCE with related projects: " + Joiner.on(",").join(relatedProjects));
            event.relatedProjectsBeforeAndAfter = relatedProjects;
        }

        // The event is returned unpublished so callers can add details such as revision or remote
        // before publishing.
        return event;
    }

    /**
     * Saved models whose interaction logging run-as user must be reverted after a git operation.
     */
    private Set<SavedModel> savedModelsRunAsToRevert(AuthCtx authCtx, ProjectSnapshot snapshot, String projectKey) throws IOException {
        // Several reverted inline versions of one saved model collapse to one entry, according to
        // SavedModel equality, so each model is saved once.
        List<SavedModelAndInlineVersion> smAndVersionsToRevert = savedModelsInteractionLoggingRunAsToRevert(authCtx, snapshot, projectKey);
        return smAndVersionsToRevert.stream()
                .map(SavedModelAndInlineVersion::sm)
                .collect(Collectors.toSet());
    }

    /**
     * Saved models and their inline versions whose interaction logging run-as user differs from the snapshot
     * and must be reverted after a git operation.
     */
    private List<SavedModelAndInlineVersion> savedModelsInteractionLoggingRunAsToRevert(AuthCtx authCtx, ProjectSnapshot snapshot, String projectKey) throws IOException {
        // Only versions with explicit interaction-logging settings are considered. They are keyed
        // by LLM reference id, matching the keys takeProjectSnapshot writes.
        RunAsReverter<SavedModelAndInlineVersion> runAsReverter = new RunAsReverter(authCtx, snapshot.savedModelsInteractionLoggingRunAs, new RunAsAdapter<SavedModelAndInlineVersion>() {
            @Override
            public List<SavedModelAndInlineVersion> getObjects() throws IOException {
                return getSavedModelsAndVersions(savedModelsDAO.list(projectKey))
                        .stream()
                        .filter(smAv -> smAv.getInteractionLoggingSelection() != null && smAv.getInteractionLoggingSelection().getExplicitSettings() != null)
                        .toList();
            }

            @Override
            public String getId(SavedModelAndInlineVersion object) {
                return object.getLLMRef(projectKey).id;
            }

            @Override
            public String computeRunAs(SavedModelAndInlineVersion object) {
                SavedModel.LLMInteractionLoggingSelection loggingSelection = object.getInteractionLoggingSelection();
                SavedModel.LLMInteractionLoggingSettings explicitSettings = loggingSelection != null ? loggingSelection.getExplicitSettings() : null;
                return explicitSettings != null ? explicitSettings.writeAsUser : null;
            }

            @Override
            public void setRunAs(SavedModelAndInlineVersion object, String runAs) {
                SavedModel.LLMInteractionLoggingSelection loggingSelection = object.getInteractionLoggingSelection();
                SavedModel.LLMInteractionLoggingSettings explicitSettings = loggingSelection != null ? loggingSelection.getExplicitSettings() : null;
                if (explicitSettings != null) {
                    explicitSettings.writeAsUser = runAs;
                }
            }
        });
        return runAsReverter.compute();
    }

    /**
     * Scenarios whose run-as user differs from the snapshot and must be reverted after a git operation.
     */
    private List<Scenario> scenariosRunAsToRevert(AuthCtx authCtx, ProjectSnapshot snapshot, String projectKey) throws IOException {
        // Run-as is taken from scenariosService.computeRunAsUser, the same call the snapshot used,
        // and a reversion writes the runAsUser field.
        RunAsReverter<Scenario> runAsReverter = new RunAsReverter(authCtx, snapshot.scenariosRunAs, new RunAsAdapter<Scenario>() {
            @Override
            public List<Scenario> getObjects() throws IOException {
                return scenariosService.list(projectKey);
            }

            @Override
            public String getId(Scenario object) {
                return object.id;
            }

            @Override
            public String computeRunAs(Scenario object) {
                return scenariosService.computeRunAsUser(object);
            }

            @Override
            public void setRunAs(Scenario object, String runAs) {
                object.runAsUser = runAs;
            }
        });
        return runAsReverter.compute();
    }

    /**
     * WebApps whose run-as user differs from the snapshot and must be reverted after a git operation.
     */
    private List<WebApp> webappsRunAsToRevert(AuthCtx authCtx, ProjectSnapshot snapshot, String projectKey) throws IOException {
        // Run-as comes from webAppsService.computeRunAs, as in the snapshot, and a reversion
        // writes params.runAs.
        RunAsReverter<WebApp> runAsReverter = new RunAsReverter(authCtx, snapshot.webAppsRunAs, new RunAsAdapter<WebApp>() {
            @Override
            public List<WebApp> getObjects() throws IOException {
                return webAppsService.list(projectKey);
            }

            @Override
            public String getId(WebApp object) {
                return object.id;
            }

            @Override
            public String computeRunAs(WebApp object) {
                return webAppsService.computeRunAs(object);
            }

            @Override
            public void setRunAs(WebApp object,String runAs) {
                object.params.runAs = runAs;
            }
        });
        return runAsReverter.compute();
    }

    /**
     * The project itself, if its agent interaction logging run-as user differs from the snapshot and must be reverted.
     */
    private Optional<SerializedProject> getProjectForInteractionLoggingRunAsToRevert(AuthCtx authCtx, ProjectSnapshot snapshot, String projectKey) throws IOException {
        // The snapshot map has one entry, project id to writeAsUser, or is empty when the snapshot
        // had no explicit settings. In the empty case a non-blank run-as that differs from the
        // caller is set to the caller.
        SavedModel.LLMInteractionLoggingSettings explicitSettings = snapshot.project.settings.agentInteractionLoggingSelection.getExplicitSettings();
        Map<String, String> snapshotRunAs = explicitSettings == null ? Collections.emptyMap() : Collections.singletonMap(snapshot.project.getId(), explicitSettings.writeAsUser);
        RunAsReverter<SerializedProject> runAsReverter = new RunAsReverter(authCtx, snapshotRunAs, new RunAsAdapter<SerializedProject>() {
            @Override
            public List<SerializedProject> getObjects() throws IOException {
                return List.of(projectsService.getMandatory(projectKey));
            }

            @Override
            public String getId(SerializedProject object) {
                return object.getId();
            }

            @Override
            public String computeRunAs(SerializedProject object) {
                SavedModel.LLMInteractionLoggingSettings explicitSettings = object.settings.agentInteractionLoggingSelection.getExplicitSettings();
                return explicitSettings != null ? explicitSettings.writeAsUser : null;
            }

            @Override
            public void setRunAs(SerializedProject object, String runAs) {
                SavedModel.LLMInteractionLoggingSettings explicitSettings = object.settings.agentInteractionLoggingSelection.getExplicitSettings();
                if (explicitSettings != null) {
                    explicitSettings.writeAsUser = runAs;
                }
            }
        });
        return runAsReverter.compute().stream().findFirst();
    }

    /**
     * Covers the tracking counts, the file cache of the project directory, the global flow graph
     * and image, commit-mode and article caches. The sample and pivot caches are cleared inside
     * try blocks, so a failure there is logged and the rest still runs. Beans are looked up at
     * call time.
     */
    public void invalidateProjectCaches(String projectKey) {
        invalidateTrackingCountCache(projectKey);
        transactionService.invalidateCache(projectsService.projectDirectory(projectKey));
        flowGraphService.invalidateCache();

        // Invalidate all caches that might hold objects related to the current and yet-to-be-cached (i.e. the files were changed, but not the DAOs) project

        ImageService imageService = SpringUtils.getBean(ImageService.class);
        imageService.clearCache(projectKey);

        projectCommitModeService.clearCache(projectKey);
        articlesCacheService.invalidateCacheForProject(projectKey);

        try {
            DataService ds = SpringUtils.getBean(DataService.class);
            ds.invalidateCacheForProject(projectKey);
        } catch (Exception e) {
            logger.warn("Unable to clear shaker RAM samples for " + projectKey, e);
        }
        try {
            SampleBuilder.clearSamplesForProject(projectKey);
        } catch (Exception e) {
            logger.warn("Unable to clear shaker disk samples for " + projectKey, e);
        }

        try {
            PivotTablesService pivotTablesService = SpringUtils.getBean(PivotTablesService.class);
            pivotTablesService.invalidateCacheForProject(projectKey);
        } catch (Exception e) {
            logger.warn("Unable to clear pivot (incl. sql) caches for " + projectKey, e);
        }
    }

    /**
     * Example: "A::100" has origin B. Invalidating B marks A through the part before the first
     * ':', then removes every key starting with "B::" or "A::". The "::" suffix stops "AB::100"
     * from being removed for A. Only direct dependants are found; a project whose origin is A
     * keeps its entry.
     */
    private void invalidateTrackingCountCache(String projectKey) {
        // Invalidate the entries of the project itself and of the projects whose origin is this project

        var cacheEntries = trackingCountWithOriginProjectCache.asMap();

        Set<String> impactedProjectKeys = new HashSet<>();
        // Add directly the project changed
        impactedProjectKeys.add(projectKey);
        // Add the projects whose origin is the changed project
        for (var entry : cacheEntries.entrySet()) {
            var cacheProjectKey = entry.getKey();
            var cacheEntry = entry.getValue();
            if (cacheEntry.originProjectKey().equals(projectKey)) {
                impactedProjectKeys.add(cacheProjectKey.split(":")[0]);
            }
        }
        cacheEntries.keySet().removeIf(cacheKey ->
                impactedProjectKeys.stream().anyMatch(impactedProjectKey -> cacheKey.startsWith(impactedProjectKey + "::"))
        );
    }

    /**
     * Reads the local .gitignore, deletes it and retries the pull. If read or delete fails, the
     * first result is returned with a fatal message added. After the retry, a pulled .gitignore is
     * merged with the saved lines. The file is then written joined by "\n" with no trailing
     * newline, staged and committed as the caller. This happens even when the retried pull failed,
     * and a missing pulled file leaves the saved content as it was.
     */
    public GitRemoteCommands.GitCommandResult mergeUntrackedGitIgnoreFile(String projectKey, String remoteName, String branchName, AuthCtx authCtx, SmartLogTailBuilder logTailBuilder, GitRemoteCommands.GitCommandResult result) throws IOException {
        File gitIgnore = DKUApp.getFile("config", "projects", projectKey, ".gitignore");
        if (!gitIgnore.exists()) return result;
        List<String> gitIgnoreContent;
        try {
            gitIgnoreContent = com.google.common.io.Files.readLines(gitIgnore, StandardCharsets.UTF_8);
        } catch (IOException e) {
            result.messages.withFatal(GitCodes.ERR_GIT_PULL_FAILED,
                    "Unable to read untracked .gitignore file: " + gitIgnore.getAbsolutePath());
            return result;
        }

        if (!gitIgnore.delete()) {
            result.messages.withFatal(GitCodes.ERR_GIT_PULL_FAILED,
                    "Unable to delete the following file on server. Please contact your administrator: " + gitIgnore.getAbsolutePath());
            return result;
        }

        logTailBuilder.appendLine("#");
        logTailBuilder.appendLine("# Settings aside .gitignore file and retrying pull operation with smart .gitignore merge");
        logTailBuilder.appendLine("#");

        // From here on the retried pull's result is the one returned, and any later fatal messages
        // are added to it.
        result = getRemoteGit(projectKey).pullRebase(authCtx, remoteName, branchName, logTailBuilder); // retry pull with untracked .gitignore file removed

        try {
            if (gitIgnore.exists()) {
                gitIgnoreContent = mergeGitIgnoreFiles(
                        Files.readLines(gitIgnore, StandardCharsets.UTF_8),
                        gitIgnoreContent
                );
            }
            java.nio.file.Files.writeString(
                    gitIgnore.toPath(),
                    Joiner.on("\n").join(gitIgnoreContent),
                    StandardCharsets.UTF_8
            );
            Git git = getLocalGit(projectKey).git;
            git.add().addFilepattern(".gitignore").call();
            GitAuthor author = new GitAuthor(authCtx);
            CommitCommand commit = JGitCommitUtils.prepareCommit(git, author, "Merged untracked .gitignore file with its pulled counterpart.");
            commit.call();
        } catch (GitAPIException | JGitInternalException e) {
            logger.info("Unable to commit merge of .gitignore file", e);
            result.messages.withFatal(
                    TransactionCodes.ERR_TRANSACTION_GIT_COMMIT_FAILED,
                    "Unable to commit merge of .gitignore file"
            );
        } catch (IOException e) {
            logger.info("Unable to merge untracked and tracked .gitignore files", e);
            result.messages.withFatal(
                    GitCodes.ERR_GIT_PULL_FAILED,
                    "Unable to merge untracked and tracked .gitignore files"
            );
        }
        return result;
    }

    private void checkHash(String hash) {
        // Only lowercase hexadecimal characters pass; anything else throws SecurityException
        // before Git sees the value.
        if (!hash.matches("^[0-9a-f]*$")) {
            throw new SecurityException("Illegal hash: " + hash);
        }
    }

    /**
     * Everything is read in one read transaction, so all values come from the same state. Webapp
     * API keys are kept only when present. Run-as users are recorded by scenario id, webapp id and
     * LLM reference id, the keys the RunAsReverter adapters look up. Saved-model versions without
     * explicit logging settings are left out.
     */
    public ProjectSnapshot takeProjectSnapshot(String projectKey) throws IOException {
        ProjectSnapshot result = new ProjectSnapshot();
        // save actual project settings
        try (Transaction t = transactionService.beginRead()) {
            result.project = projectsService.getMandatory(projectKey);
            result.apiKeys = publicAPIKeysService.listProjectAPIKeys(projectKey);
            result.webappApiKeys = new HashMap<>();
            for (WebApp webApp : webAppsDAO.listUnsafe(projectKey)) {
                if (webApp.apiKey != null) {
                    result.webappApiKeys.put(webApp.id, webApp.apiKey);
                }
            }

            // Snapshot the run-as user of each scenario
            result.scenariosRunAs = new HashMap<>();
            for (Scenario s : scenariosService.list(projectKey)) {
                result.scenariosRunAs.put(s.getId(), scenariosService.computeRunAsUser(s));
            }
            // Snapshot the run-as user of each webapp
            result.webAppsRunAs = new HashMap<>();
            for (WebApp w : webAppsService.listUnsafe(projectKey)) {
                result.webAppsRunAs.put(w.getId(), webAppsService.computeRunAs(w));
            }

            result.savedModelsInteractionLoggingRunAs = new HashMap<>();
            for (SavedModelAndInlineVersion smAv : getSavedModelsAndVersions(savedModelsDAO.listUnsafe(projectKey))) {
                SavedModel.LLMInteractionLoggingSelection loggingSelection = smAv.getInteractionLoggingSelection();
                SavedModel.LLMInteractionLoggingSettings explicitSettings = loggingSelection != null ? loggingSelection.getExplicitSettings() : null;
                if (explicitSettings != null) {
                    result.savedModelsInteractionLoggingRunAs.put(smAv.getLLMRef(projectKey).id, explicitSettings.writeAsUser);
                }
            }


        }
        return result;
    }

    /**
     * Turns each saved model into its model/inline-version pairs. A model with no inline versions
     * adds nothing.
     */
    private static List<SavedModelAndInlineVersion> getSavedModelsAndVersions(List<SavedModel> savedModels) {
        return savedModels.stream()
                .flatMap(sm -> sm.getInlineVersionsWithModel().stream())
                .toList();
    }

    /**
     * State of a project before a Git operation. Each map goes from object id to its run-as user
     * or API key, and a run-as value may be null.
     */
    public static class ProjectSnapshot {
        public SerializedProject project;
        public List<ProjectScopePublicAPIKey> apiKeys;
        public Map<String, String> webappApiKeys;
        public Map<String, String> scenariosRunAs;
        public Map<String, String> webAppsRunAs;
        public Map<String, String> savedModelsInteractionLoggingRunAs;
    }

    /**
     * Refuses without the confirmation flag and in GLOBAL mode. It deletes the project's .git
     * directory, drops the cached sub repository and obtains it again. It then stages the whole
     * working tree and commits it once as the transaction's user, so earlier history is lost.
     */
    public void dropAndRebuild(RWTransaction transaction, String projectKey, boolean iKnowWhatIAmDoing) throws IOException, GitAPIException {
        if (!iKnowWhatIAmDoing) {
            throw new IllegalArgumentException("Set request parameter 'iKnowWhatIAmDoing' to true to confirm you really want to wipe out all git history.");
        }
        if (ApplicationConfigurator.getGitMode() == GitMode.GLOBAL) {
            throw new IllegalStateException("Cannot drop project Git repository in GLOBAL git mode");
        }

        JGitManager gitManager = (JGitManager) transactionService.getGitManager();

        File repository = gitManager.getSubGit(projectKey).git.getRepository().getDirectory();
        DKUFileUtils.deleteDirectory(repository);
        gitManager.invalidateSubGit(projectKey);
        JGitManager.SubGit git = gitManager.getSubGit(projectKey);
        git.git.add().addFilepattern(".").call();
        GitAuthor gitAuthor = new GitAuthor(transaction.getUser());
        CommitCommand commit = JGitCommitUtils.prepareCommit(git.git, gitAuthor, String.format("Rebuilt Git repository of project %s", projectKey));
        commit.call();
    }

    /**
     * Lets the comparison callbacks throw the checked exceptions of the Git helpers. The result is
     * declared non-null.
     */
    @FunctionalInterface
    interface ThrowingSupplier<T> {
        @NonNull
        T get() throws IOException, GitAPIException, CodedException, UnauthorizedException;
    }

    /**
     * Tells RunAsReverter how to list one kind of object, identify it, read its effective run-as
     * user and write a new one.
     */
    private interface RunAsAdapter<T>{
        List<T> getObjects() throws IOException;
        String getId(T object);
        String computeRunAs(T object);
        void setRunAs(T object, String runAs);
    }

    /**
     * Finds objects whose run-as user the caller may have set to someone else through a Git
     * operation and puts it back. Example with caller U2 and snapshot {s1: U1}: s1 now run as U3
     * is reset to U1; a new s2 run as U3 is set to U2; s3 run as U2 is kept.
     */
    private final class RunAsReverter<T> {
        private final AuthCtx authCtx;
        private final Map<String, String> snapshotRunAs;
        private final RunAsAdapter<T> adapter;

        private RunAsReverter(AuthCtx authCtx, Map<String, String> snapshotRunAs, RunAsAdapter<T> adapter) {
            this.authCtx = authCtx;
            this.snapshotRunAs = snapshotRunAs;
            this.adapter = adapter;
        }

        private List<T> compute() throws IOException {
            // Administrators may run objects as anyone, so nothing is reverted for them. The
            // objects returned are changed in memory only, and callers save them.
            if (permissionsService.isAdmin(authCtx)) {
                return Collections.emptyList();
            }
            return adapter.getObjects().stream()
                    .filter(this::shouldRevert)
                    .map(this::revert)
                    .toList();
        }

        private boolean shouldRevert(T object){
            // If the object does not have runAs param
            String runAs = adapter.computeRunAs(object);
            if (StringUtils.isBlank(runAs)) {
                return false;
            }
            // if runAs is the current user
            if (Objects.equals(authCtx.getIdentifier(), runAs)) {
                return false;
            }
            // Otherwise, the object can be wrongfully ran as the user
            // If did not exist: has been created by current user (since we are not admin here)
            String objectId = adapter.getId(object);
            // containsKey is used instead of checking for a null value, so an object recorded with
            // a null run-as counts as existing. If its run-as is now set, it is reverted to null.
            if (snapshotRunAs.containsKey(objectId)) {
                // It it existed before: it is wrong only of the object has been modified
                return !Objects.equals(snapshotRunAs.get(objectId), runAs);
            } else {
                // If it was newly created: always revert
                return true;
            }
        }

        private T revert(T object) {
            String objectId = adapter.getId(object);
            String runAs = snapshotRunAs.containsKey(objectId) ? snapshotRunAs.get(objectId) : authCtx.getIdentifier();
            adapter.setRunAs(object, runAs);
            return object;
        }
    }

    /**
     * Keeps the first file whole and appends, under a marker header, each line of the second file
     * not found among the first file's non-comment, non-blank lines. Example: first ["*.log"],
     * second ["# mine", "*.log", "tmp/"] gives ["*.log", "", <header>, "", "# mine", "tmp/"].
     * Comments and blank lines from the second file are always appended.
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
        List<String> result = new ArrayList(content);
        if (!addedLines.isEmpty()) {
            result.add("");
            result.add("# Rules merged by DSS");
            result.add("");
            result.addAll(addedLines);
        }
        return result;
    }

    /**
     * A plain substring test on every log line, so any mention of ".gitignore" triggers the retry
     * path.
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
     * The project file's cache entry is cleared so the check reads what Git wrote, not the old
     * cached copy. Only IOException is caught and reported as invalid; other exceptions propagate.
     */
    private boolean hasValidProjectParams(String projectKey) {
        transactionService.invalidateCache(projectsDAO.getProjectFile(projectKey));
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return projectsService.getOrNullUnsafe(projectKey) != null;
        } catch (IOException e) {
            logger.error("Unable to read project params.json while checking valid post git operation state", e);
            return false;
        }
    }

    /**
     * Paths are split on "/" and resolved under baseDir within the transaction. Files whose
     * guessed MIME type ends in "json" must parse to a JSON object or array. A scalar such as 42
     * or a quoted string counts as invalid, like a syntax error. Blank JSON files and entries
     * without a new path are not checked.
     */
    public Set<String> getInvalidFiles(Transaction t, RelFile baseDir, MultiCommitDiff diff) throws IOException {
        Set<String> invalidFiles = new HashSet<>();
        for (DKUDiffEntry entry : diff.diffEntries) {
            if (StringUtils.isNotBlank(entry.newPath)) {
                RelFile relFile = new RelFile(baseDir, StringUtils.split(entry.newPath, "/"));
                File file = t.resolve(relFile);
                String mimeType = DKUtils.guessMimeTypeFromFile(file);
                if (mimeType.endsWith("json")) {
                    String fileContent = DKUFileUtils.readFileToStringUTF8(file);
                    if (StringUtils.isNotBlank(fileContent)) {
                        try {
                            Object parsedContent = JSON.gson().fromJson(fileContent, Object.class);
                            if (!(parsedContent instanceof Map) && !(parsedContent instanceof List)) {
                                invalidFiles.add(entry.newPath);
                            }
                        } catch (JsonSyntaxException e) {
                            invalidFiles.add(entry.newPath);
                        }
                    }
                }
            }
        }
        return invalidFiles;
    }

    private boolean hasValidFiles(String projectKey, String sinceHash, SmartLogTailBuilder logTailBuilder) throws IOException, GitAPIException {
        TaggableObjectRef projectTagObjRef = new TaggableObjectRef(projectKey, TaggableType.PROJECT, projectKey);
        // The diff from sinceHash to HEAD covers exactly the files the pull brought in.
        ObjectDiff diff = getObjectDiff(projectTagObjRef, sinceHash, "HEAD");
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            RelFile projectRelFile = new RelFile(ProjectsDAO.projectsFolder, projectKey);
            Set<String> invalidFiles = getInvalidFiles(t, projectRelFile, diff);
            if (invalidFiles.isEmpty()) {
                return true;
            } else {
                for (String invalidFile : invalidFiles) {
                    String warnMessage = "Invalid JSON format for file '" + invalidFile + "'";
                    // Each invalid file is reported both to the server log and to the log tail
                    // returned to the user.
                    logger.warnV(warnMessage);
                    logTailBuilder.appendLine(warnMessage);
                }
                return false;
            }
        }
    }

    public boolean hasRemoteWithAuth(String projectKey) throws IOException, GitAPIException, URISyntaxException {
        return getLocalGit(projectKey).hasRemoteWithAuth();
    }

    /** If there are uncommitted changes (from a Git pull for example), we remove noise (current migration save) */
    public void checkIfHasUncommittedChangedAndRemoveNoiseFromSerialization(String projectKey) throws IOException, GitAPIException {
        // Returns at once when the working tree is clean; otherwise it re-saves the datasets whose
        // files appear in the status.
        GitWorkingTreeStatus workingTreeStatus = getWorkingCopyStatus_NT(projectKey);
        if (!workingTreeStatus.hasUncommittedChanges) {
            return;
        }
        List<String> affectedDatasets = getAffectedDatasets(workingTreeStatus);
        removeDiffNoiseFromSerialization(projectKey, affectedDatasets);
    }

    /**
     * Saving through the DAO writes each dataset back in the current serialised form. Datasets
     * with neither type nor format type are skipped, as are those whose matching params are
     * missing. A failure on one dataset is logged and the loop continues.
     */
    public void removeDiffNoiseFromSerialization(String projectKey, List<String> datasetNames) {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        for (String datasetName : datasetNames) {
            try {
                logger.infoV("Rewriting dataset '%s' from project '%s' to reduce migration noise in git diff.", datasetName, projectKey);
                SerializedDataset ds = datasetsDAO.getOrNull(projectKey, datasetName);
                if (ds.type == null && ds.formatType == null) {
                    logger.warnV("No type and formatType found for '%s' from project '%s', skipping rewrite", datasetName, projectKey);
                    continue;
                }
                if ((ds.type != null && ds.getParams() == null) || (ds.formatType != null && ds.getFormatParams() == null)) {
                    logger.warnV("No FormatParams or Params found for '%s' from project '%s', skipping rewrite", datasetName, projectKey);
                    continue;
                }
                datasetsDAO.save(ds);
            } catch (Exception e) {
                logger.errorV(e, "Failed to process dataset '%s' from project '%s'", datasetName, projectKey);
            }
        }
    }

    /** @return List of datasets (their name, not Id) affected by changes */
    public List<String> getAffectedDatasets(GitWorkingTreeStatus workingTreeStatus) {
        // Captures the file name without ".json" directly under a "datasets/" segment:
        // "datasets/sales.json" gives "sales", while "datasets/x/y.json" does not match. Only
        // added, changed, modified and untracked paths are scanned, null lists are skipped, and a
        // name in several lists appears more than once.
        Pattern datasetPattern = Pattern.compile("datasets/([^/]+)\\.json$");
        return Stream.of(workingTreeStatus.added, workingTreeStatus.changed, workingTreeStatus.modified, workingTreeStatus.untracked)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(filePath -> {
                    Matcher matcher = datasetPattern.matcher(filePath);
                    return matcher.find() ? matcher.group(1) : null;
                })
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Static, so every method above can use it even though it is declared last.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.projects.git");
}
