/*
 * Manages merge requests between git branches of projects. Each request is an entry in a
 * per-project JSON file that is read and written through the current transaction, and each also
 * gets its own scratch git repository under merge_requests/projects/<projectKey>/<id>. Creation
 * records the entry and builds that repository with an "origin" remote on the base project and a
 * "fork" remote on the branch source, then merges fork into master. Conflicts are resolved and
 * staged file by file. Merging commits, takes in the latest base branch, checks unsafe-code
 * permission and pushes master back to the base project.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.git.GitInfo;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.server.controllers.MergeRequestGitController;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.ProjectDeletedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.MergeRequest;
import com.daltetra.dip.transactions.git.MergeRequestEvent;
import com.daltetra.dip.transactions.git.MergeRequestInfo;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.jgit.DSSSingleRepositoryGitManager;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates one instance and injects the five collaborators through the constructor. The
 * instance keeps no per-request state, so every method reloads the merge request file from the
 * active transaction instead of caching it.
 */
@Service
public class ProjectGitMergeRequestService {

    /**
     * Name of the JSON file that holds every merge request of one project together with the id
     * counter. It lives under projects/<projectKey>/.dss-meta in the transaction tree, as built by
     * getMergeRequestsRefFile.
     */
    public static final String MERGE_REQUESTS_FILE = "merge-requests.json";
    private ProjectsJGitService projectsJGitService;
    private TransactionService transactionService;
    private FolderEditorService folderEditorService;
    private PubSubService pubSubService;
    private IPermissionsService permissionsService;
    private static DKULogger logger = DKULogger.getLogger("dku.git.merge-requests");

    @Autowired
    public ProjectGitMergeRequestService(ProjectsJGitService projectsJGitService, FolderEditorService folderEditorService,
                                         PubSubService pubSubService, TransactionService transactionService,
                                         IPermissionsService permissionsService) throws IOException {
        this.projectsJGitService = projectsJGitService;
        this.folderEditorService = folderEditorService;
        this.pubSubService = pubSubService;
        this.transactionService = transactionService;
        this.permissionsService = permissionsService;
        // The scratch repositories live outside the project folder, under
        // merge_requests/projects/<projectKey>. Removing a project therefore also removes that
        // whole folder, or the repositories would be left behind. The event is cast to
        // ProjectDeletedEvent, so only that event type is expected on this channel.
        pubSubService.subscribe("project-deleted", event -> {
            DKUFileUtils.deleteDirectory(DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "merge_requests", "projects",
                ((ProjectDeletedEvent) event).projectKey));
        });
    }

    /**
     * Persists the files that conflicted right after a git merge, so the request remembers which
     * files needed resolution. An empty set opens no transaction and writes nothing, which leaves
     * any earlier stored value in place. It is called after creation and again in merge when a new
     * merge of the base branch produces fresh conflicts.
     */
    private void saveInitialConflictingFilesIfAny(AuthCtx authCtx, MergeRequest request, Set<String> initialConflictingFiles)
        throws CodedException, IOException {
        if (!initialConflictingFiles.isEmpty()) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                request.initialConflictingFiles = initialConflictingFiles;
                saveMergeRequest(request);
                t.commit("Save initial conflicting files");
            }
        }
    }


    /**
     * Creation runs in separate transactions: entry creation, scratch repository setup, a re-save,
     * an info read and the conflict record. A setup failure deletes the entry and the directory
     * before throwing. So does a result with no commits and no uncommitted changes. A failed
     * creation therefore leaves neither a stored entry nor a working directory.
     */
    public MergeRequestInfo createMergeRequest(AuthCtx authCtx, MergeRequest request, DKUtils.SmartLogTailBuilder logTailBuilder)
        throws CodedException, IOException, GitAPIException {
        // Turns the reference into a plain branch name plus a source type. With projectToMerge
        // "P2", "refs/projects/P2/feature" becomes "feature" of type PROJECT, and "origin/dev"
        // becomes "dev" of type REMOTE. A bare "dev" is LOCAL when baseProject equals
        // projectToMerge and PROJECT otherwise. The type later decides where the "fork" remote
        // points.
        if (request.branchToMerge.startsWith("refs/projects/" + request.projectToMerge)) {
            request.branchToMerge = request.branchToMerge.replace("refs/projects/" + request.projectToMerge + "/", "");
            request.branchToMergeType = MergeRequest.BranchToMergeType.PROJECT;
        } else if (request.branchToMerge.startsWith("origin/")) {
            request.branchToMerge = request.branchToMerge.substring("origin/".length());
            request.branchToMergeType = MergeRequest.BranchToMergeType.REMOTE;
        } else {
            request.branchToMergeType = request.baseProject.equals(request.projectToMerge) ? MergeRequest.BranchToMergeType.LOCAL : MergeRequest.BranchToMergeType.PROJECT;
        }

        // Create the entry into the json file
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // createMergeRequestEntry assigns request.id from the file counter. The id has to be
            // committed before the scratch directory is built, because the directory path and
            // every later save are keyed by it.
            createMergeRequestEntry(authCtx, getMergeRequestsRefFile(request.baseProject), request);
            t.commit("Create merge request '" + request.id + "'");
        }

        // Set up the working git directory with the base branch and merge the branch to merge into it
        try {
            // Any failure here removes the entry just committed and the partial directory. A
            // CodedException keeps its own code, while any other exception is wrapped with the
            // directory initialisation code.
            initMergeRequestWorkingDirectory(authCtx, request, logTailBuilder);
        } catch (CodedException ce){
            logger.error("Could not create merge request working directory", ce);
            deleteMergeRequest(authCtx, request.baseProject, request);
            throw ce;
        } catch (Exception e) {
            logger.error("Could not create merge request working directory", e);
            deleteMergeRequest(authCtx, request.baseProject, request);
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not create merge request. Could not create working directory", e);
        }

        // Now update the merge request information after a diff in the working directory.
        MergeRequestInfo mergeRequestInfo;
        // Saves the request again after setup. saveMergeRequest replaces the stored entry under
        // the same id, so any state set on the object during setup is persisted.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            saveMergeRequest(request);
            t.commit("Save merge request events");
        }
        // getMergeRequestInfo reads the git state of the scratch repository itself. This read
        // transaction only gives context for looking up the base project's git info.
        try (Transaction t = transactionService.beginRead()) {
            mergeRequestInfo = getMergeRequestInfo(request);
        }

        // if no diff and no commit has been found, that means that there is no change between base branch and the branch to merge
        if (mergeRequestInfo.log.logEntries.isEmpty() && !mergeRequestInfo.status.hasUncommittedChanges) {
            logger.error("No commit and has no uncommited changes");
            deleteMergeRequest(authCtx, request.baseProject, request);
            throw new CodedException(GitCodes.ERR_GIT_MERGE_CREATE_MERGE_REQUEST_NO_CHANGES, "No commit and has no uncommited changes");
        }

        // Recorded last, so the stored set reflects the conflicts of the freshly built merge. An
        // empty set means a clean merge and nothing is written.
        saveInitialConflictingFilesIfAny(authCtx, request, mergeRequestInfo.status.conflicting);

        logger.info("Merge request created successfully");
        logger.info("Merge request info: " + mergeRequestInfo);

        return mergeRequestInfo;
    }

    /**
     * Builds the scratch repository for one request in order: create the directory, run git init
     * on a master branch and set the committer from the user. It then adds the remotes "origin"
     * and "fork", pulls the base branch into master and merges fork/<branchToMerge>. Each failing
     * step throws a CodedException, and the caller createMergeRequest deletes what was created.
     */
    private void initMergeRequestWorkingDirectory(AuthCtx authCtx, MergeRequest request, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException, CodedException, UnauthorizedException {
        logger.info("Initialise merge request working directory for merge request");
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(request.baseProject, request.id);
        // Project folders under <base>/config/projects are git repositories. Their absolute paths
        // serve directly as remote URLs for the scratch repository.
        File baseProjectFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.baseProject);

        // Without a projectToMerge, the fork source defaults to the base project folder itself.
        File branchToMergeProjectFolder = baseProjectFolder;
        if (request.projectToMerge != null) {
            branchToMergeProjectFolder =
                DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.projectToMerge);
        }

        logger.info("Create merge request working git directory path '" + mergeRequestWorkingGitDirectory.getPath() + "'");
        // File.mkdirs returns false when the directory already exists as well as when creation
        // fails. A leftover directory for the same project and id therefore also stops the setup
        // here.
        boolean mkdirs = mergeRequestWorkingGitDirectory.mkdirs();
        if (!mkdirs) {
            logger.error("Couldn't create the merge request working git directory path '" + mergeRequestWorkingGitDirectory.getPath() + "'");
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY,
                "Could not create working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'");
        }

        // init the git cloned repository
        logger.info("Do a git init of the directory");
        try {
            // The initial branch is set explicitly to "master" because later steps push the
            // refspec "master:<branch>" and read the hash of "master". A second Repository handle
            // on the .git folder writes user.email and user.name, so commits made in this
            // repository carry the requesting user's identity.
            try (Git git = Git.init().setBare(false).setDirectory(mergeRequestWorkingGitDirectory).setInitialBranch("master").call();
                 Repository repository = new FileRepositoryBuilder().setGitDir(new File(mergeRequestWorkingGitDirectory, ".git")).build()) {
                FileBasedConfig config = (FileBasedConfig) repository.getConfig();
                config.setString("user", null, "email", authCtx.getUserEmail());
                config.setString("user", null, "name", authCtx.getIdentifier());
                config.save();
            }
        } catch (Exception e) {
            logger.error("Could not git init the directory '" + mergeRequestWorkingGitDirectory + "'", e);
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY,
                "Could not init the working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'");
        }

        // pull the base branch into the cloned directory
        GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(mergeRequestWorkingGitDirectory);

        logger.info("Prepare the merge request working git directory by assigning as origin the base project '" + baseProjectFolder.getAbsolutePath() + "'");
        // origin always points at the base project folder. The base branch is pulled and later
        // fetched from it, and the final result is pushed back to it.
        gitRemoteCommands.addRemoteRepository(authCtx, "origin", baseProjectFolder.getAbsolutePath(), true);
        switch (request.branchToMergeType) {
            case PROJECT:
                logger.info("Setting up as fork the duplicated project to merge '" + request.projectToMerge + "'");
                logger.info("Configure the 'fork' remote to '" + branchToMergeProjectFolder.getAbsolutePath() + "'");
                gitRemoteCommands.addRemoteRepository(authCtx, "fork", branchToMergeProjectFolder.getAbsolutePath(), true);
                break;
            // For a remote branch, the fork is the URL of the base project's own "origin" remote.
            // That URL is read from the base project repository and checked against a whitelist
            // before it is added.
            case REMOTE:
                GitRemoteCommands gitRemoteCommandsForBaseBranchRepo = new GitRemoteCommands(baseProjectFolder);
                GitRemoteCommands.GitAuthCtxWithRemoteName ctx = new GitRemoteCommands.GitAuthCtxWithRemoteName(authCtx, "origin");
                try {
                    String remoteUrl = gitRemoteCommandsForBaseBranchRepo.getRemoteURLAndCheckIfItMatchesWhitelist(ctx);
                    logger.info("Configure the 'fork' remote to '" + UrlRedactionUtils.sanitizeHttpUrls(remoteUrl) + "'");
                    gitRemoteCommands.addRemoteRepository(authCtx, "fork", remoteUrl, true);
                } catch (InterruptedException e) {
                    logger.error("Could not init the working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'", e);
                    // Restores the thread's interrupt flag before converting the
                    // InterruptedException, so code further up the stack can still see that the
                    // thread was interrupted.
                    Thread.currentThread().interrupt();
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY,
                        "Could not init the working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'", e);
                }
                break;
            // LOCAL ends up here. Both remotes point at the same base project folder, and the two
            // branches differ only by name.
            default:
                logger.info("Setting up as fork the same as origin, as we are actually merging a branch from the same git repo");
                logger.info("Configure the 'fork' remote to '" + baseProjectFolder.getAbsolutePath() + "'");
                gitRemoteCommands.addRemoteRepository(authCtx, "fork", baseProjectFolder.getAbsolutePath(), true);
                break;
        }

        logger.info("Pull base branch '" + request.baseBranch + "' into the working git directory");
        // The freshly initialised master has no commits yet, so pulling origin/<baseBranch> with
        // rebase makes master start from the base branch content.
        GitRemoteCommands.GitCommandResult resultGitPull = gitRemoteCommands.pullRebase(authCtx, "origin", request.baseBranch,
            null, logTailBuilder, true);
        if (!resultGitPull.commandSucceeded) {
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY,
                "Could not pull branch '" + request.baseBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
        }

        // finally merge the branch to merge into the pulled branch
        logger.info("Merge the branch to merge '" + request.branchToMerge + "' into in the pulled base branch '" + request.baseBranch + "'");
        // The merge result is not checked yet. A failed merge may only mean conflicts, and the
        // block below tells that case apart from real failures by reading the repository state.
        GitRemoteCommands.GitCommandResult resultGitMerge = gitRemoteCommands.merge(authCtx, "fork", request.branchToMerge, logTailBuilder);

        try {
            // The merged content is validated through a transaction rooted at the scratch
            // repository, so the paths in the diff resolve against the merged files.
            MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(request);
            if (mergeRequestInfo.diff != null) {
                try (Transaction t = getTransactionProvider(mergeRequestInfo.mergeRequest).beginRead()) {
                    // Conflicting files are dropped from the invalid set because git writes
                    // conflict markers into them until they are resolved, so they cannot parse as
                    // valid JSON yet.
                    Set<String> invalidFiles = projectsJGitService.getInvalidFiles(t, new RelFile(), mergeRequestInfo.diff);
                    // Only raise errors for invalid files that didn't result in a conflict.
                    invalidFiles.removeAll(mergeRequestInfo.status.conflicting);
                    if (!invalidFiles.isEmpty()) {
                        logger.warn("Invalid json files from branch to merge found: " + invalidFiles);
                        throw new CodedException(GitCodes.ERR_GIT_MERGE_INVALID_FILES, "The branch to merge contains invalid json files: " + invalidFiles);
                    }
                }
            }
            // A failed merge is classified by the info just read. A null diff is treated as
            // branches with no common history. An empty conflict set is treated as a failure
            // unrelated to conflicts. A non-empty set is a normal conflicted merge that the user
            // resolves afterwards, so that case does not throw.
            if (!resultGitMerge.commandSucceeded) {
                logger.info("The merge of fork/" + request.branchToMerge + " failed but that could simply means there is some conflicts");
                logger.info("Checking if there is a conflict");
                if (mergeRequestInfo.diff == null) {
                    logger.warn("There is no diff, likely to be due to no common commit between the two branches");
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_UNCOMMON_HISTORY, "Could not merge branch '" + request.branchToMerge + " into  branch '" + request.baseBranch + "' in working directory '" +
                        mergeRequestWorkingGitDirectory.getPath() + " likely due to no common history");
                } else if (mergeRequestInfo.status.conflicting.isEmpty()) {
                    logger.warn("There is no conflicts, the merge failed for another reason.");
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not merge branch '" + request.branchToMerge + " into  branch '" + request.baseBranch + "' in working directory '" +
                        mergeRequestWorkingGitDirectory.getPath());
                } else {
                    logger.info("Found merge conflicts: [" + mergeRequestInfo.status.conflicting.stream().map(f -> "'" + f + "'").collect(Collectors.joining(",")) + "]");
                }
            }
        } catch (GitAPIException e) {
            logger.error("the merge of fork/" + request.branchToMerge + " failed and we could not get the git request info.", e);
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not merge branch '" + request.branchToMerge + " into  branch '" + request.baseBranch + "' in working directory '" +
                mergeRequestWorkingGitDirectory.getPath());
        }
    }

    /**
     * Only title and description can change. The stored request is reloaded inside the write
     * transaction and compared field by field, and each change adds one line to a single UPDATE
     * event. For example, title "A" to "B" with the same description gives "changed :\n- title
     * from 'A' to 'B'\n". With no change nothing is saved, though the transaction is still
     * committed. The result comes from a fresh reload.
     */
    public MergeRequestInfo updateMergeRequest(AuthCtx authCtx, String projectKey, MergeRequest requestInput) throws CodedException, IOException, GitAPIException {
        MergeRequest request = getMergeRequest(projectKey, requestInput.id);
        logger.info("Update Merge request with new input: " + requestInput);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            MergeRequest mergeRequest = getMergeRequests(projectKey).get(requestInput.id);
            StringBuilder eventMessage = new StringBuilder("changed :\n");
            boolean hasChanges = false;
            if (!mergeRequest.title.equals(requestInput.title)) {
                eventMessage.append("- title from '" + mergeRequest.title + "' to '" + requestInput.title + "'\n");
                mergeRequest.title = requestInput.title;
                hasChanges = true;
            }
            if (!mergeRequest.description.equals(requestInput.description)) {
                eventMessage.append("- description from '" + mergeRequest.description + "' to '" + requestInput.description + "'\n");
                mergeRequest.description = requestInput.description;
                hasChanges = true;
            }
            if (hasChanges) {
                mergeRequest.events.add(new MergeRequestEvent(authCtx, MergeRequestEvent.Type.UPDATE, eventMessage.toString()));
                saveMergeRequest(mergeRequest);
            }
            t.commit("Update merge request '" + request.id + "'");
        }
        MergeRequest updatedMergeRequest = getMergeRequest(projectKey, requestInput.id);
        return getMergeRequestInfo(updatedMergeRequest);
    }



    /**
     * Resolves one conflict file in two transactions. The first, on the scratch repository's own
     * provider, applies the strategy and stages the file. The second, on the main tree, saves the
     * request. The RESOLVED_CONFLICT event is added to the passed request object, and only this
     * second save persists it.
     */
    public void markFileAsResolved(AuthCtx authCtx, String projectKey, MergeRequest request, String conflictFile,
                                   MergeRequestGitController.ResolutionStrategy resolutionStrategy)
        throws IOException, GitAPIException, CodedException {
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(projectKey, request.id);

        try (RWTransaction t = getTransactionProvider(request).beginWrite(authCtx)) {
            markFileAsResolved(authCtx, request, mergeRequestWorkingGitDirectory, conflictFile, resolutionStrategy);
            t.commit("Mark file '" + conflictFile + "' as resolved");
        }

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            saveMergeRequest(request);
            t.commit("Save merge request events");
        }
    }

    /**
     * Resolves every file conflicting at call time with the same strategy, in one write
     * transaction on the scratch repository. The commit message carries the count, for example
     * "Mark 3 files as resolved". When nothing conflicts, neither transaction is opened.
     */
    public void markAllFilesAsResolved(AuthCtx authCtx, String projectKey, MergeRequest request,
                                   MergeRequestGitController.ResolutionStrategy resolutionStrategy) throws IOException, GitAPIException, CodedException {
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(projectKey, request.id);
        MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(request);
        if (!mergeRequestInfo.status.conflicting.isEmpty()) {
            try (RWTransaction t = getTransactionProvider(request).beginWrite(authCtx)) {
                for (String conflictFile : mergeRequestInfo.status.conflicting) {
                    markFileAsResolved(authCtx, request, mergeRequestWorkingGitDirectory, conflictFile, resolutionStrategy);
                }
                t.commit(String.format("Mark %d files as resolved", mergeRequestInfo.status.conflicting.size()));
            }

            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                saveMergeRequest(request);
                t.commit("Save merge request events");
            }
        }
    }

    /**
     * Loads all requests of a project keyed by id, joining the caller's transaction when one is
     * active. baseProject is set on each loaded request from projectKey, so later path lookups use
     * it whatever the file stored. A project without the file yields an empty map.
     */
    public Map<Integer, MergeRequest> getMergeRequests(String projectKey) throws IOException, CodedException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            Map<Integer, MergeRequest> mergeRequests = getMergeRequestsFile(getMergeRequestsRefFile(projectKey)).mergeRequests;
            for (MergeRequest mergeRequest : mergeRequests.values()) {
                mergeRequest.baseProject = projectKey;
            }
            return mergeRequests;
        }
    }

    /**
     * Map.get returns null for an unknown id. The getMergeRequestInfo(String, int) overload turns
     * that null into NotFoundException.
     */
    public MergeRequest getMergeRequest(String projectKey, int requestId) throws IOException, CodedException {
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            return getMergeRequests(projectKey).get(requestId);
        }
    }

    /**
     * Completes a request in the numbered steps below. Remaining conflicts stop it before anything
     * runs. Any later failure throws before step 6, so the stored status becomes MERGED only after
     * the push to the base project and the change event have both gone through.
     */
    public void merge(final AuthCtx authCtx, final String projectKey, final MergeRequest mergeRequest, DKUtils.SmartLogTailBuilder logTailBuilder)
        throws CodedException, IOException, InterruptedException, GitAPIException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {

        logger.info("Merging the merge request");
        final File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(projectKey, mergeRequest.id);
        final File baseProjectFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", projectKey);
        MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(mergeRequest);

        if (!mergeRequestInfo.status.conflicting.isEmpty()) {
            logger.info("Merge still paused due to remaining conflict file: '" + String.join(", ", mergeRequestInfo.status.conflicting) + " '");
            throw new CodedException(GitCodes.ERR_GIT_MERGE_MERGING_STILL_CONFLICTS_UNRESOLVED, "Still some conflicts file to be resolved");
        } else {
            logger.info("No remaining conflict files");
        }

        // Step 1: We commit the changes if there is pending modifications in the repository
        if (mergeRequestInfo.status.hasUncommittedChanges) {
            logger.info("Completing the merge with a commit");
            mergeConflictResolved(authCtx, mergeRequestWorkingGitDirectory, mergeRequest);
        } else {
            logger.info("Completing the merge with a merge continue");
            mergeConflictContinue(authCtx, mergeRequestWorkingGitDirectory, mergeRequest);
        }

        // Step 2: merge the latest changes from the origin (base project branch) into the merge request directory master branch
        // We will later merge back into origin all the changes into the master branch to validate that everything has succeeded
        logger.info("Merging latest changed from base branch '" + mergeRequest.baseBranch + "'");
        GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(mergeRequestWorkingGitDirectory);
        // Fetching first makes origin/<baseBranch> include commits pushed to the base project
        // since creation. Merging it into master then makes master a descendant of the current
        // base tip before anything is pushed.
        gitRemoteCommands.fetch(authCtx, "origin", mergeRequest.baseBranch);
        GitRemoteCommands.GitCommandResult mergeOrigin = gitRemoteCommands.merge(authCtx, "origin", mergeRequest.baseBranch, logTailBuilder);
        // New conflicts caused by base branch drift are recorded and reported with a WARNING code.
        // The scratch repository is left mid-merge, so the user resolves those files and calls
        // merge again, which restarts at the conflict check.
        if (!mergeOrigin.commandSucceeded) {
            mergeRequestInfo = getMergeRequestInfo(mergeRequest);
            saveInitialConflictingFilesIfAny(authCtx, mergeRequest, mergeRequestInfo.status.conflicting);
            logger.info("Base branch has drift and new conflicts needs to be resolved.");
            throw new CodedException(GitCodes.WARNING_GIT_MERGE_MERGING_BASE_CONFLICTS,
                "Could not merge branch '" + mergeRequest.baseBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
        }

        // Step 3: check that the current user is allowed to push the code of the final diff into the project
        checkUnsafeCodePermission(authCtx, mergeRequest);

        // Step 4: merge into the base branch
        String baseBranchCommitBeforeMerging  = gitRemoteCommands.getHashFor("origin/" + mergeRequest.baseBranch);
        // The snapshot is taken before the base project changes. It is later handed to
        // performPostGlobalModificationActions, which builds the change event from it.
        ProjectsJGitService.ProjectSnapshot snapshot = projectsJGitService.takeProjectSnapshot(mergeRequest.baseProject);
        GitRemoteCommands gitRemoteCommandsForBaseBranchRepo = new GitRemoteCommands(baseProjectFolder);
        // By default git refuses a push to the checked-out branch of a non-bare repository. When
        // the base project has the base branch checked out, the result is therefore pushed to a
        // temporary branch merge-requests/<id> and merged from inside the base repository.
        // Otherwise master is pushed straight onto the base branch.
        if (gitRemoteCommandsForBaseBranchRepo.getCurrentBranch().equals(mergeRequest.baseBranch)) {
            String mergeRequestFinalBranch = "merge-requests/" + mergeRequest.id;
            logger.info("Push the merge request changes into a dedicated branch '" + mergeRequestFinalBranch + "' back to origin");
            // The refspec master:<branch> publishes the scratch master, which holds the resolved
            // merge plus the latest base changes, under the temporary name in origin.
            GitRemoteCommands.GitCommandResult pushToOrigin = gitRemoteCommands.pushWithLogTail(authCtx, "origin", "master:" + mergeRequestFinalBranch, false, logTailBuilder);
            if (!pushToOrigin.commandSucceeded) {
                logger.error("Couldn't push branch '" + mergeRequestFinalBranch + "' into origin");
                throw new CodedException(GitCodes.ERR_GIT_MERGE_PUSH_TO_ORIGIN_FAILED,
                    "Could not push branch 'master:" + mergeRequestFinalBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }
            try {
                logger.info("Merging '" + mergeRequestFinalBranch + "' into the current branch, which is the base branch at this point.");
                // The null remote merges the local branch merge-requests/<id> that the push just
                // created inside the base repository.
                GitRemoteCommands.GitCommandResult finalMergeIntoBaseBranch = gitRemoteCommandsForBaseBranchRepo.merge(authCtx, null, mergeRequestFinalBranch, logTailBuilder);
                if (!finalMergeIntoBaseBranch.commandSucceeded) {
                    logger.error("Couldn't merge the branch '" + mergeRequestFinalBranch + "' into base branch '" + mergeRequest.baseBranch + "'");
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_MERGE_BRANCH_TO_BASE, "Could not merge branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                }
            } finally {
                // Runs in finally, so the temporary branch is removed whether the merge succeeded
                // or threw. A failed deletion is only logged and does not change the outcome.
                logger.info("Deleting the intermediate branch '" + mergeRequestFinalBranch + "'.");
                GitRemoteCommands.GitCommandResult deleteBranchResult = gitRemoteCommandsForBaseBranchRepo.deleteBranch(mergeRequestFinalBranch, logTailBuilder);
                if (!deleteBranchResult.commandSucceeded) {
                    // it shouldn't have any impact
                    logger.warn("Deleting the intermediate branch '" + mergeRequestFinalBranch + "' failed.");
                }
            }
        } else {
            logger.info("Push the merge request changes into base branch '" + mergeRequest.baseBranch + "' back to origin");
            // Here the base branch is not checked out in the base repository, so the scratch
            // master can be pushed onto it directly.
            GitRemoteCommands.GitCommandResult pushToOrigin = gitRemoteCommands.pushWithLogTail(authCtx, "origin", "master:" + mergeRequest.baseBranch, false, logTailBuilder);
            if (!pushToOrigin.commandSucceeded) {
                logger.error("Couldn't push to branch '" + mergeRequest.baseBranch + "' directly");
                throw new CodedException(GitCodes.ERR_GIT_MERGE_PUSH_TO_ORIGIN_FAILED,
                    "Could not push branch '" + mergeRequest.baseBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }
        }

        // Step 5: post scripts actions using the pubsub and event service
        projectsJGitService.invalidateProjectCaches(mergeRequest.baseProject);
        // The event is enriched with the request id, title and branches before publishing, so
        // subscribers can tell which merge request caused the change. branchToMergeType.name()
        // needs a non-null type, and createMergeRequest sets one on every path.
        TaggableObjectChangedEvent event = projectsJGitService.performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_MERGE,
                mergeRequest.baseBranch, projectKey);
        event.details.addProperty("request_id", mergeRequest.id);
        event.details.addProperty("request_title", mergeRequest.title);
        event.details.addProperty("base_branch", mergeRequest.baseBranch);
        event.details.addProperty("project_to_merge", mergeRequest.projectToMerge);
        event.details.addProperty("branch_to_merge", mergeRequest.branchToMerge);
        event.details.addProperty("branch_to_merge_type", mergeRequest.branchToMergeType.name());
        pubSubService.publish(event);

        // Step 6: mark as merged
        mergeRequest.mergeCommitHash = gitRemoteCommands.getHashFor("master");
        // mergeCommitHash is the scratch master, which is the commit that was pushed.
        // baseBranchCommitBeforeMerging is origin/<baseBranch> as fetched in step 2. Together they
        // bound the change this merge brought into the base branch.
        mergeRequest.status = MergeRequest.Status.MERGED;
        mergeRequest.baseBranchCommitBeforeMerging = baseBranchCommitBeforeMerging;
        logger.info("Mark the merge request '" + mergeRequest.id + "' as merged");
        mergeRequest.events.add(new MergeRequestEvent(authCtx, MergeRequestEvent.Type.MERGE));
        // Saved through the main transaction tree rather than the scratch provider, because the
        // request file lives under the base project's .dss-meta folder.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            saveMergeRequest(mergeRequest);
            t.commit("Merge merge request '" + mergeRequest.id + "'");
        }

        logger.info("Merge request merged successfully");
    }

    /**
     * Opens an isolated read of the scratch repository mounted at projects/<baseProject> and makes
     * it current through TransactionContext.with. The permission check then reads the merged files
     * under the same paths as the real project. The diff paths are prefixed to match that mount,
     * and both resources close in reverse order.
     */
    private void checkUnsafeCodePermission(AuthCtx authCtx, MergeRequest mergeRequest) throws IOException, GitAPIException, UnauthorizedException {
        try (Transaction t = beginReadForUnsafeCodePermission(mergeRequest);
             TransactionScope ignored = TransactionContext.with(t)) {
            GitModel.MultiCommitDiff modifiedFiles =
                    prefixProjectPathForUnsafeCodePermission(mergeRequest, diffNameOnlyFromBaseToWorkspaceHead(mergeRequest));
            try {
                permissionsService.checkUnsafeCodePermission(authCtx, mergeRequest.baseProject, t, modifiedFiles);
            } catch (DKUSecurityException e) {
                throw new UnauthorizedException("Merging this diff is not allowed.", "merge-request-unsafe-code-denied", e);
            }
        }
    }

    /**
     * Pushes the merged result back onto the branch that was merged, so that branch catches up
     * with the base branch. It runs only for MERGED requests, and does nothing at all unless
     * allowUpdatingBranchToMerge holds. Failures inside the refresh are logged and swallowed, then
     * the request is saved.
     */
    public void refreshMergedBranch(final AuthCtx authCtx, final String projectKey, final MergeRequest mergeRequest, DKUtils.SmartLogTailBuilder logTailBuilder)
        throws CodedException, IOException, InterruptedException, GitAPIException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        logger.infoV("Refreshing branch to merge %s.%s", projectKey, mergeRequest.branchToMerge);
        if (mergeRequest.status != MergeRequest.Status.MERGED) {
            throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED,
                "The branch to merge must be merged and not deleted to be refreshed");
        }

        final File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(projectKey, mergeRequest.id);
        final File baseProjectFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", projectKey);
        MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(mergeRequest);

        GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(mergeRequestWorkingGitDirectory);

        if (mergeRequestInfo.allowUpdatingBranchToMerge) {
            try {
                // getBranchToMergeRepo throws IllegalStateException for REMOTE requests. For
                // those, the catch logs a warning, neither the flag nor the fork hash is set, and
                // only the save below runs.
                File branchToMergeRepo = getBranchToMergeRepo(mergeRequest);
                mergeRequest.refreshedBranchAfterMerge = true;
                mergeRequest.branchToMergeCommitBeforeMerging = gitRemoteCommands.getHashFor("fork/" + mergeRequest.branchToMerge);
                refreshBranch(authCtx, mergeRequest, logTailBuilder, branchToMergeRepo, gitRemoteCommands, mergeRequestWorkingGitDirectory, baseProjectFolder);
            } catch (Exception e) {
                logger.warn("Couldn't refresh the branch to merge, which is not a blocker for the duplicated project branch: " + e.getMessage());
            }
            // EVEN IF this step has failed, we save the MR changes because the merge DID complete
            // It's a best effort to refresh the branch to merge but we can't lose the MR status
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                saveMergeRequest(mergeRequest);
                t.commitV("Refresh branch to merge %s.%s from merge request %d", mergeRequest.projectToMerge, mergeRequest.branchToMerge, mergeRequest.id);
            }

        }
    }

    /**
     * Pushes the scratch master into the fork. When the fork repository has branchToMerge checked
     * out, the push goes to merge-requests/<id>, which is merged there unless HEAD already equals
     * it, then deleted. A failed deletion throws here, unlike in merge. Otherwise master is pushed
     * directly onto branchToMerge. Caches of projectToMerge are invalidated at the end.
     */
    private void refreshBranch(AuthCtx authCtx, MergeRequest mergeRequest, DKUtils.SmartLogTailBuilder logTailBuilder, File branchToMergeRepo, GitRemoteCommands gitRemoteCommands, File mergeRequestWorkingGitDirectory, File baseProjectFolder) throws CodedException {
        GitRemoteCommands gitRemoteCommandsForMergedBranch = new GitRemoteCommands(branchToMergeRepo);
        if (branchToMergeRepo != null && gitRemoteCommandsForMergedBranch.getCurrentBranch().equals(mergeRequest.branchToMerge)) {
            // Note: using a dedicated branch is necessary as the origin is not in read only and pushing on a potential active branch can be prevented and complexity the flow.
            String mergeRequestFinalBranch = "merge-requests/" + mergeRequest.id;
            logger.debug("Using a dedicated branch is necessary as the origin is not in read only and pushing on a potential active branch can be prevented and complexity the flow.");
            logger.info("Push the merge request changes into a dedicated branch '" + mergeRequestFinalBranch + "' back to fork");
            // The fork remote was set at creation to the same repository that getBranchToMergeRepo
            // returns: the other project for PROJECT, and the base project for LOCAL.
            GitRemoteCommands.GitCommandResult pushToFork = gitRemoteCommands.pushWithLogTail(authCtx, "fork", "master:" + mergeRequestFinalBranch, false, logTailBuilder);
            if (!pushToFork.commandSucceeded) {
                logger.error("Could not push branch 'master:" + mergeRequestFinalBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
                throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED,
                    "Could not push branch 'master:" + mergeRequestFinalBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }
            // Equal hashes mean the fork branch already holds the merged commit, which happens
            // after a fast-forward merge, so a second merge is skipped.
            if (gitRemoteCommandsForMergedBranch.getHashFor("HEAD").equals(gitRemoteCommandsForMergedBranch.getHashFor(mergeRequestFinalBranch))) {
                logger.info("Branch already up to date as the previous merge was a fast forward.");
            } else {
                logger.info("Merging '" + mergeRequestFinalBranch + "' into the current branch, which is the base branch at this point.");
                GitRemoteCommands.GitCommandResult finalMergeIntoBaseBranch = gitRemoteCommandsForMergedBranch.merge(authCtx, null, mergeRequestFinalBranch, logTailBuilder);
                if (!finalMergeIntoBaseBranch.commandSucceeded) {
                    logger.error("Could not merge branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED, "Could not merge branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                }
            }
            logger.info("Deleting the intermediate branch '" + mergeRequestFinalBranch + "'.");
            GitRemoteCommands.GitCommandResult deleteBranchResult = gitRemoteCommandsForMergedBranch.deleteBranch(mergeRequestFinalBranch, logTailBuilder);
            if (!deleteBranchResult.commandSucceeded) {
                logger.error("Could not delete intermediate branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED, "Could not delete intermediate branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
            }
        } else {
            logger.info("Push the merge request changes into base branch '" + mergeRequest.baseBranch + "' back to fork");
            // The refspec pushes the working directory's master, which holds the merged base
            // branch, onto branchToMerge in the fork.
            GitRemoteCommands.GitCommandResult pushToFork = gitRemoteCommands.pushWithLogTail(authCtx, "fork", "master:" + mergeRequest.branchToMerge, false, logTailBuilder);
            if (!pushToFork.commandSucceeded) {
                logger.error("Could not push branch '" + mergeRequest.baseBranch + ":" + mergeRequest.branchToMerge + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
                throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED,
                    "Could not push branch '" + mergeRequest.baseBranch + ":" + mergeRequest.branchToMerge + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }
        }

        // Runs after either push path, so cached views of projectToMerge stop showing the old
        // branch content.
        projectsJGitService.invalidateProjectCaches(mergeRequest.projectToMerge);
    }

    /**
     * Builds the view shown for one request. allowUpdatingBranchToMerge is computed first and is
     * returned even when the scratch directory is missing; in that case log, diff and status stay
     * unset. With the directory present, it fills the log from origin/<baseBranch> and
     * fork/<branchToMerge>, the diff from origin/<baseBranch>, the git status and the per-file
     * conflict counts.
     */
    public MergeRequestInfo getMergeRequestInfo(MergeRequest mergeRequest) throws IOException, GitAPIException {
        GitInfo gitInfoBaseProject;
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            gitInfoBaseProject = projectsJGitService.getGitInfo(mergeRequest.baseProject);
        }
        MergeRequestInfo mergeRequestInfo = new MergeRequestInfo();
        mergeRequestInfo.mergeRequest = mergeRequest;

        // only a different project or a different branch than master can be updated
        mergeRequestInfo.allowUpdatingBranchToMerge = !mergeRequest.branchToMerge.equals("master") && !mergeRequest.branchToMerge.equals("main");
        // For example, branch "feature" stays updatable when the base project has no git info, or
        // when its originProjectKey is set and differs from projectToMerge. It becomes false when
        // originProjectKey is null or equals projectToMerge. "master" and "main" are never
        // updatable.
        mergeRequestInfo.allowUpdatingBranchToMerge = mergeRequestInfo.allowUpdatingBranchToMerge &&
            (gitInfoBaseProject == null || (gitInfoBaseProject.originProjectKey != null && !gitInfoBaseProject.originProjectKey.equals(mergeRequest.projectToMerge)));

        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(mergeRequest);
        if (!mergeRequestWorkingGitDirectory.exists()) {
            logger.warn("Could not read merge request info as the working git directory is undefined");
            return mergeRequestInfo;
        }
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            mergeRequestInfo.log = gitLocalCommands.getLog("", "origin/" + mergeRequest.baseBranch, "fork/" + mergeRequest.branchToMerge);
            mergeRequestInfo.diff = gitLocalCommands.diff("origin/" + mergeRequest.baseBranch, null, false);
            mergeRequestInfo.status = gitLocalCommands.getStatus();
            // Conflict counts read every conflicting file through the scratch provider and are
            // optional. Any failure leaves nbConflictsPerFile unset instead of failing the whole
            // info call.
            try {
                mergeRequestInfo.nbConflictsPerFile = computeNbConflictPerFile(mergeRequestInfo);
            } catch (Exception e) {
                logger.warn("Couldn't compute the nb of merge conflicts per file. Skipping it as it's just a nice to have information", e);
            }
        }
        return mergeRequestInfo;
    }

    // Delete the merge request working directory and remove the entry from the merge-requests.json
    private void deleteMergeRequest(AuthCtx authCtx, String projectKey, MergeRequest request) throws IOException, CodedException {
        logger.info("Deleting merge request: " + request);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            RelFile mergeRequestsRefsFile = getMergeRequestsRefFile(projectKey);
            RWTransactionRef tr = TransactionContext.retrieveWrite();
            MergeRequestsFile mergeRequestsFile = getMergeRequestsFile(mergeRequestsRefsFile);
            // Removing by id leaves mergeRequestIdCounter unchanged, so a deleted id is never
            // handed out again by later creations.
            mergeRequestsFile.mergeRequests.remove(request.id);
            tr.writeObject(mergeRequestsRefsFile, mergeRequestsFile);
            DKUFileUtils.deleteDirectory(getMergeRequestWorkingGitDirectory(request));
            t.commit("Delete merge request '" + request + "'");
        }
        logger.info("Merge request deleted");
    }

    public void deleteMergeRequest(AuthCtx authCtx, String projectKey, int requestId) throws IOException, CodedException {
        deleteMergeRequest(authCtx, projectKey, getMergeRequest(projectKey, requestId));
    }

    /**
     * Local folder of the repository that holds the merged branch: the other project for PROJECT,
     * the base project for LOCAL. REMOTE has no local folder, so it reaches the default case and
     * throws IllegalStateException.
     */
    private File getBranchToMergeRepo(MergeRequest request) throws IOException {
        switch (request.branchToMergeType) {
        case PROJECT:
            return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.projectToMerge);
        case LOCAL:
            return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.baseProject);
        default:
            throw new IllegalStateException();
        }
    }

    /**
     * Path of the scratch repository. For example, key "P" and id 3 give
     * <base>/merge_requests/projects/P/3. A blank key or an id below 1 is rejected, which matches
     * the id counter starting at 1.
     */
    private File getMergeRequestWorkingGitDirectory(String projectKey, int mergeRequestId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(mergeRequestId > 0, "Merge id is not specified");
        return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "merge_requests", "projects", projectKey, "" + mergeRequestId);
    }

    private File getMergeRequestWorkingGitDirectory(MergeRequest mergeRequest) {
        return getMergeRequestWorkingGitDirectory(mergeRequest.baseProject, mergeRequest.id);
    }

    /**
     * Returns a path relative to the main transaction root, not to the scratch repository:
     * projects/<key>/.dss-meta/merge-requests.json.
     */
    private RelFile getMergeRequestsRefFile(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, ".dss-meta", MERGE_REQUESTS_FILE);
    }

    /**
     * Reads a file of the scratch repository through a fresh read transaction on its provider.
     * filePath is relative to the repository root, which is why the base folder is the empty
     * RelFile.
     */
    public FolderEditorService.FolderContent getFile(MergeRequest mergeRequest, String filePath) throws Exception {
        try (Transaction t = getTransactionProvider(mergeRequest).beginRead()) {
            RelFile baseFolder = new RelFile();
            return folderEditorService.getFolderContent(baseFolder, filePath, false, "utf8", t);
        }
    }

    /**
     * Validation runs in a read transaction before the write. A file whose mime type ends with
     * "json" must parse and have an object or array at the top level. Gson maps those to Map and
     * List, so content such as 42 or "x" is rejected. Other files are written without checks.
     */
    public void saveFile(AuthCtx authCtx, MergeRequest mergeRequest, String filePath, String fileContent) throws Exception {
        RelFile baseFolder = new RelFile();

        try (Transaction t = getTransactionProvider(mergeRequest).beginRead()) {
            FolderEditorService.FolderContent file = getFile(mergeRequest, filePath);
            if (file.mimeType.endsWith("json")) {
                try {
                    Object parsedContent = JSON.gson().fromJson(fileContent, Object.class);
                    if (!(parsedContent instanceof Map) && !(parsedContent instanceof List)) {
                        throw new CodedException(GitCodes.ERR_GIT_MERGE_ADD_FILE_INVALID_FORMAT, "Invalid JSON format for file '" + filePath + "'. Expected JSON Object or Array.");
                    }
                } catch (JsonSyntaxException e) {
                    logger.error("Invalid JSON format for file '" + filePath + "'", e);
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_ADD_FILE_INVALID_FORMAT, "Invalid JSON format for file '" + filePath + "'", e);
                }
            }
        }

        // Writes through the scratch repository provider, so the edit lands in the merge working
        // tree and not in the base project.
        try (RWTransaction t = getTransactionProvider(mergeRequest).beginWrite(authCtx)) {
            folderEditorService.setOrAddFolderContent(baseFolder, filePath, fileContent, t);
            t.commitV("Merge request edited file '%s'", filePath);
        }
    }

    public GitModel.SingleCommitObjectDiff getDiff(String projectKey, int requestId, String commitId) throws CodedException, IOException, GitAPIException {
        MergeRequest mergeRequest = getMergeRequest(projectKey, requestId);
        return getDiff(mergeRequest, commitId);
    }

    /**
     * Reads one commit's diff from the scratch repository, which after setup holds commits fetched
     * from both origin and fork.
     */
    private GitModel.SingleCommitObjectDiff getDiff(MergeRequest mergeRequest, String commitId) throws IOException, GitAPIException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(getMergeRequestWorkingGitDirectory(mergeRequest))) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            return gitLocalCommands.singleCommitDiff(commitId);
        }
    }

    public GitModel.MultiCommitDiff getDiff(String projectKey, int requestId, String commitFrom, String commitTo) throws CodedException, IOException, GitAPIException {
        MergeRequest mergeRequest = getMergeRequest(projectKey, requestId);
        return getDiff(mergeRequest, commitFrom, commitTo);
    }

    /**
     * Range diff from commitFrom to commitTo, computed in the same scratch repository as the
     * single-commit variant.
     */
    private GitModel.MultiCommitDiff getDiff(MergeRequest mergeRequest, String commitFrom, String commitTo) throws IOException, GitAPIException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(getMergeRequestWorkingGitDirectory(mergeRequest))) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            return gitLocalCommands.diff(commitFrom, commitTo, null, false);
        }
    }

    /**
     * Must run inside a write transaction, which it takes from TransactionContext. The
     * post-increment gives the request the current counter and stores the next one: with a counter
     * of 4, the request gets id 4 and the file keeps 5. The CREATED event is added before the
     * write, so it is stored with the entry.
     */
    private void createMergeRequestEntry(AuthCtx authCtx, RelFile mergeRequestsRelFile, MergeRequest request) throws IOException, CodedException {
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        MergeRequestsFile mergeRequestsFile = getMergeRequestsFile(mergeRequestsRelFile);
        request.id = mergeRequestsFile.mergeRequestIdCounter++;
        mergeRequestsFile.mergeRequests.put(request.id, request);
        logger.info("Creating merge request in file: " + mergeRequestsRelFile.getFullPath() + " with details: " + request);

        request.events.add(new MergeRequestEvent(authCtx, MergeRequestEvent.Type.CREATED));
        tr.writeObject(mergeRequestsRelFile, mergeRequestsFile);
    }

    /**
     * Read-modify-write of the whole file: the current file is reloaded and only the entry under
     * request.id is replaced, so other requests keep their stored state. The caller must have
     * opened a write transaction.
     */
    private void saveMergeRequest(MergeRequest request) throws IOException, CodedException {
        RelFile mergeRequestsRelFile = getMergeRequestsRefFile(request.baseProject);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        MergeRequestsFile mergeRequestsFile = getMergeRequestsFile(mergeRequestsRelFile);
        mergeRequestsFile.mergeRequests.put(request.id, request);
        logger.info("Saving merge request in file: " + mergeRequestsRelFile.getFullPath() + " with details: " + request);
        tr.writeObject(mergeRequestsRelFile, mergeRequestsFile);
    }

    /**
     * Resolves a conflict file with the given strategy and stages it in the working git directory
     */
    private void markFileAsResolved(AuthCtx authCtx, MergeRequest mergeRequest, File mergeRequestWorkingGitDirectory,
                                    String conflictFile, MergeRequestGitController.ResolutionStrategy resolutionStrategy)
        throws IOException, GitAPIException, CodedException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            logger.info("Marking conflict file as resolved: " + conflictFile);

            // MANUAL keeps the working tree content the user edited. MASTER and BRANCH overwrite
            // the file with its version from origin/<baseBranch> or from fork/<branchToMerge>.
            // Every strategy then stages the file, which is what removes it from the conflicting
            // set.
            switch (resolutionStrategy) {
                case MANUAL:
                    // check if it's param json to test if the user changings make sense
                    if ("params.json".equals(conflictFile)) {
                        try(Transaction t = getTransactionProvider(mergeRequest).retrieveOrBeginRead()) {
                            t.readObjectUnsafe(conflictFile, SerializedProject.class);
                        } catch (Exception e) {
                            logger.error("Could not deserialize the params.json", e);
                            throw new CodedException(GitCodes.ERR_GIT_MERGE_ADD_FILE_INVALID_PARAMS_FORMAT,
                                "Could not deserialize the params.json");
                        }
                    }
                    break;
                case MASTER:
                    gitLocalCommands.checkout("origin/" + mergeRequest.baseBranch, Arrays.asList(conflictFile));
                    break;
                case BRANCH:
                    gitLocalCommands.checkout("fork/" + mergeRequest.branchToMerge, Arrays.asList(conflictFile));
                    break;
            }
            gitLocalCommands.addFile(conflictFile);

            // The event goes only to the in-memory request. Callers persist it afterwards with
            // saveMergeRequest.
            mergeRequest.events.add(
                new MergeRequestEvent(authCtx, MergeRequestEvent.Type.RESOLVED_CONFLICT, "Mark conflict file '" + conflictFile + "' as resolved"));
        }

        // Status is recomputed here only for the log messages; the result is not returned.
        MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(mergeRequest);
        if (mergeRequestInfo.status.conflicting.isEmpty()) {
            logger.info("No remaining conflicts");
        } else {
            logger.info("Files still in conflicts: [" + mergeRequestInfo.status.conflicting.stream().collect(Collectors.joining(",")) + "]");
        }
    }

    /**
     * Commits the staged resolution with a message naming both branches, for example "Merge branch
     * 'feature' into 'main'". merge uses this path when the status shows uncommitted changes.
     */
    private void mergeConflictResolved(AuthCtx authCtx, File mergeRequestWorkingGitDirectory, MergeRequest request)
        throws IOException, CodedException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            gitLocalCommands.commit(new GitModel.GitAuthor(authCtx), "Merge branch '" + request.branchToMerge + "' into '" + request.baseBranch + "'");
        }
    }

    /**
     * Finishes a merge whose conflicts are all staged. In any other repository state, nothing is
     * committed.
     */
    private void mergeConflictContinue(AuthCtx authCtx, File mergeRequestWorkingGitDirectory, MergeRequest request)
        throws IOException, CodedException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            RepositoryState repositoryState = gitLocalCommands.getRepositoryStatus();
            if (repositoryState == RepositoryState.MERGING_RESOLVED) {
                gitLocalCommands.mergeContinue(new GitModel.GitAuthor(authCtx), "Merge branch '" + request.branchToMerge + "' into '" + request.baseBranch + "'");
            }
        }
    }

    /**
     * Entry point for callers that hold only ids. A missing request becomes NotFoundException
     * here.
     */
    public MergeRequestInfo getMergeRequestInfo(String projectKey, int requestId)
        throws GitAPIException, IOException, CodedException {
        MergeRequest mr = getMergeRequest(projectKey, requestId);
        if (mr == null) {
            throw new NotFoundException("Merge request " + requestId + " not found");
        }
        return getMergeRequestInfo(mr);
    }

    /**
     * Needs an active transaction from TransactionContext. A missing file yields an empty
     * MergeRequestsFile whose counter starts at 1, which is how a project's first request gets id
     * 1. Malformed JSON becomes ERR_MALFORMED_MERGE_REQUESTS_JSON.
     */
    private MergeRequestsFile getMergeRequestsFile(RelFile mergeRequestsRelFile) throws IOException, CodedException {
        TransactionRef tr = TransactionContext.retrieveRead();
        if (!tr.isFile(mergeRequestsRelFile)) {
            return new MergeRequestsFile();
        }
        try {
            return tr.readObject(mergeRequestsRelFile, MergeRequestsFile.class);
        } catch (JsonSyntaxException ex) {
            logger.error("Error while parsing merge requests file. Make sure that the JSON file is properly formatted.", ex);
            throw new CodedException(GitCodes.ERR_MALFORMED_MERGE_REQUESTS_JSON,
                    "Error while parsing merge requests file. Make sure that the JSON file is properly formatted.", ex);
        }
    }

    /**
     * Diffs from the merge base of origin/<baseBranch> and fork/<branchToMerge> to the fork tip.
     * It therefore shows only what the branch to merge changed, not the base branch's own later
     * commits. Returns null when the two branches share no commit.
     */
    public GitModel.MultiCommitDiff diffNameOnly(MergeRequest mergeRequest) throws IOException, GitAPIException {
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(mergeRequest);
        if (!mergeRequestWorkingGitDirectory.exists()) {
            logger.warn("Could not read merge request info as the working git directory is undefined");
        }
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            String commonCommit = gitLocalCommands.mergeBase("origin/" + mergeRequest.baseBranch, "fork/" + mergeRequest.branchToMerge);
            GitModel.MultiCommitDiff diff;
            if (commonCommit != null) {
                diff = gitLocalCommands.diff(commonCommit, "fork/" + mergeRequest.branchToMerge, null, true);
            }else {
                diff = null;
                logger.warn("No common commit between origin/" + mergeRequest.baseBranch + " and fork/" + mergeRequest.branchToMerge);
            }
            return diff;
        }
    }

    /**
     * Diffs from origin/<baseBranch> to HEAD of the scratch repository, which is everything the
     * final merge adds on top of the base branch. The unsafe code check uses this diff.
     */
    private GitModel.MultiCommitDiff diffNameOnlyFromBaseToWorkspaceHead(MergeRequest mergeRequest) throws IOException, GitAPIException {
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(mergeRequest);
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            return gitLocalCommands.diff("origin/" + mergeRequest.baseBranch, "HEAD", null, true);
        }
    }

    /**
     * Returns an isolated read transaction for performing unsafe code checks.
     * The merge request working directory is mounted on {@code projects/${projectKey}}.
     */
    public Transaction beginReadForUnsafeCodePermission(MergeRequest mergeRequest) throws IOException {
        // The directory is checked before the transaction opens, so nothing needs closing when the
        // check fails.
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(mergeRequest);
        if (!mergeRequestWorkingGitDirectory.exists()) {
            throw new RuntimeException("Merge request folder does not exist: " + mergeRequestWorkingGitDirectory);
        }
        // The caller owns the returned transaction and must close it. If mounting fails, it is
        // closed here before rethrowing, so no transaction stays open.
        Transaction transaction = transactionService.beginRead(IsolationLevel.ISOLATED, "ProjectGitMergeRequestService.beginReadForUnsafeCodePermission");
        try {
            transaction.mountRead(new RelFile("projects", mergeRequest.baseProject), mergeRequestWorkingGitDirectory);
            return transaction;
        } catch (Exception e) {
            transaction.close();
            throw e;
        }
    }

    /**
     * Prefixes in every path the project path, in order to be identical to unmounted filesystem paths.
     * E.g. the path "in_dir/does_not_exists.txt" is prefixed to "projects/MERGE_REQ/in_dir/does_not_exists.txt".
     * @param diff a diff of a projectgit merge request directory
     */
    public GitModel.MultiCommitDiff prefixProjectPathForUnsafeCodePermission(MergeRequest mergeRequest, GitModel.MultiCommitDiff diff) {
        // A null diff becomes an empty one, so callers always receive a list of entries.
        if (diff == null) {
            GitModel.MultiCommitDiff emptyDiff = new GitModel.MultiCommitDiff();
            emptyDiff.diffEntries = List.of();
            return emptyDiff;
        }
        GitModel.MultiCommitDiff prefixedDiff = new GitModel.MultiCommitDiff();
        prefixedDiff.commitFrom = diff.commitFrom;
        prefixedDiff.commitTo = diff.commitTo;
        // Builds new entry objects instead of changing entries in place, so the caller's diff
        // keeps its unprefixed paths; stats are recomputed on the new diff. For example, key
        // "SALES" with newPath "recipes/a.py" gives "projects/SALES/recipes/a.py".
        prefixedDiff.diffEntries = diff.diffEntries.stream().map(entry -> {
            GitModel.DKUDiffEntry prefixedEntry = new GitModel.DKUDiffEntry();
            prefixedEntry.changeType = entry.changeType;
            prefixedEntry.oldPath = prefixProjectPath(mergeRequest.baseProject, entry.oldPath);
            prefixedEntry.newPath = prefixProjectPath(mergeRequest.baseProject, entry.newPath);
            prefixedEntry.fileChange = entry.fileChange;
            return prefixedEntry;
        }).collect(Collectors.toList());
        prefixedDiff.computeStats();
        return prefixedDiff;
    }

    /**
     * Blank or null paths are returned unchanged rather than becoming the bare project folder
     * path.
     */
    private static String prefixProjectPath(String projectKey, String path) {
        if (StringUtils.isBlank(path)) {
            return path;
        }
        return new RelFile("projects", projectKey).append(RelFile.fromPath(path).getElements()).getFullPath();
    }


    /**
     * Each call builds a new TransactionProvider rooted at the scratch repository, passing the
     * four settings flags as they stand. It throws an unchecked RuntimeException when the
     * directory is gone, for example after the request was deleted.
     */
    public synchronized TransactionProvider getTransactionProvider(MergeRequest mergeRequest) throws IOException {
        File mergeRequestBasePath = getMergeRequestWorkingGitDirectory(mergeRequest.baseProject, mergeRequest.id);
        if (!mergeRequestBasePath.exists()) {
            throw new RuntimeException("Merge request folder does not exist: " + mergeRequestBasePath);
        }
        return new TransactionProvider(mergeRequestBasePath,
            new DSSTransactionProviderSettings(false, true, false, true));
    }


    /**
     * Each conflicting file starts at 0. It is then set to the number of conflict markers found in
     * its text, or to -1 when no data comes back. One read transaction is opened per file.
     */
    private Map<String, Integer> computeNbConflictPerFile(MergeRequestInfo mergeRequestInfo) throws Exception {
        // Underneath we try to compute the number of conflicts per files, which is relatively expensive
        // But for a nice to have information is not trivial to compute as a "<<<<<<<" can appear in any textual file.
        Map<String,Integer> nbConflictPerFiles = new HashMap<>();
        for (String fileInConflict : mergeRequestInfo.status.conflicting) {
            nbConflictPerFiles.put(fileInConflict, 0);
            try (Transaction t = getTransactionProvider(mergeRequestInfo.mergeRequest).beginRead()) {
                RelFile baseFolder = new RelFile();
                FolderEditorService.FolderContent folderContent = folderEditorService.getFolderContent(baseFolder, fileInConflict, false, "utf8", t);
                if (folderContent.hasData && folderContent.data != null) {
                    nbConflictPerFiles.put(fileInConflict, countOccurrences(folderContent.data, "<<<<<<<"));
                } else {
                    nbConflictPerFiles.put(fileInConflict, -1);
                }
            }
        }
        return nbConflictPerFiles;
    }

    /**
     * Counts non-overlapping matches of target compiled as a regular expression; "<<<<<<<" has no
     * special characters, so it matches literally. For example, a file with two conflict blocks
     * has two marker lines and gives 2, while a single run of fourteen '<' counts twice.
     */
    private static int countOccurrences(String data, String target) {
        Pattern pattern = Pattern.compile(target);
        Matcher matcher = pattern.matcher(data);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    // Json files used for serialization
    public static class MergeRequestsFile {
        /**
         * Starts at 1 and only grows, so ids are positive and are never reused after a deletion.
         */
        public int mergeRequestIdCounter = 1;
        /**
         * Keyed by request id. The same id is also stored on each MergeRequest, and
         * saveMergeRequest relies on the two staying equal.
         */
        public Map<Integer, MergeRequest> mergeRequests = new HashMap<>();
    }
}
