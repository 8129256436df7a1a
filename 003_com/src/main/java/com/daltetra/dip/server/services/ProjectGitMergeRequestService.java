/*
 * Manages merge requests between git branches of projects. Each request is stored as a JSON record
 * in a per-project file, read and written through the ambient transaction, and each has its own
 * hidden working git repository under merge_requests/projects/<projectKey>/<id>. Creation does
 * several things in order: it classifies the branch to merge, records the request to obtain an id,
 * and initialises the working repository with an "origin" remote (the base project) and a "fork"
 * remote (the branch source). It then pulls the base branch and merges the fork branch, leaving
 * the merge paused when it conflicts. Conflicts are resolved file by file. Merging commits the
 * result, re-merges the latest base branch, pushes back into the base project and can push the
 * result onto the branch to merge.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.git.GitInfo;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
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
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands.GitCommandResult;
import com.daltetra.dip.transactions.git.jgit.DSSSingleRepositoryGitManager;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handle project git merge request
 */
@Service
public class ProjectGitMergeRequestService {

    /**
     * Name of the per-project JSON file holding all merge requests and the id counter; it lives
     * under projects/<projectKey>/ relative to the transaction root.
     */
    public static final String MERGE_REQUESTS_FILE = "merge-requests.json";


    private ProjectsJGitService projectsJGitService;
    private DKUNoGitTransactionService transactionService;
    private FolderEditorService folderEditorService;

    private static Logger logger = Logger.getLogger("dku.git.merge-requests");



    /**
     * Besides storing the collaborators, subscribes to "project-deleted" so that every merge
     * request working directory of a deleted project is removed; only the merge_requests tree is
     * touched here, not the project's merge requests file.
     */
    @Autowired
    public ProjectGitMergeRequestService(ProjectsJGitService projectsJGitService, FolderEditorService folderEditorService, PubSubService pubSubService) throws IOException {
        this.projectsJGitService = projectsJGitService;
        this.folderEditorService = folderEditorService;
        this.transactionService = new DKUNoGitTransactionService();

        // The cast assumes every event published on this topic is a ProjectDeletedEvent; the key
        // selects merge_requests/projects/<projectKey>, which holds one subfolder per request id.
        pubSubService.subscribe("project-deleted", evt-> {
            DKUFileUtils.deleteDirectory(DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "merge_requests", "projects", ((ProjectDeletedEvent) evt).projectKey));
        });
    }

    /**
     * Create a new merge request for base branch and branch to merge, defined in merge request object
     */
    public MergeRequestInfo createMergeRequest(AuthCtx authCtx, MergeRequest request, DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException, IOException, GitAPIException {
        // Branch names coming as project refs are stripped to a plain branch name. For example,
        // projectToMerge "P2" and branchToMerge "refs/projects/P2/feature" becomes "feature" with
        // type PROJECT.
        if (request.branchToMerge.startsWith("refs/projects/" + request.projectToMerge)) {
            request.branchToMerge = request.branchToMerge.replace("refs/projects/" + request.projectToMerge + "/", "");
            request.branchToMergeType = MergeRequest.BranchToMergeType.PROJECT;
        } else if (request.branchToMerge.startsWith("origin/")) {
            request.branchToMerge = request.branchToMerge.replace("origin/", "");
            request.branchToMergeType = MergeRequest.BranchToMergeType.REMOTE;
        } else {
            // fall back to guessing by comparing base project and project to merge
            request.branchToMergeType = request.baseProject.equals(request.projectToMerge) ? MergeRequest.BranchToMergeType.LOCAL : MergeRequest.BranchToMergeType.PROJECT;
        }

        // first commit a merge request with blank content
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            createMergeRequestEntry(authCtx, getMergeRequestsRefFile(request.baseProject), request);
            t.commit("Create merge request '" + request.id + "'");
        }

        // next create the merge request git working directory
        // this code cannot be guarded in a transaction as it always needs to be executed (otherwise there won't be any merge request working directory created)
        try {
            // Runs git operations directly on disk outside any transaction; a paused merge with
            // conflicts counts as success here.
            initMergeRequestWorkingDirectory(authCtx, request, logTailBuilder);
        } catch(CodedException e) {
            logger.error("Could not create merge request working directory", e);
            // On failure the record and any partly created working directory are removed so no
            // half-built request remains. CodedExceptions are rethrown unchanged; anything else is
            // wrapped with the init error code.
            deleteMergeRequest(authCtx, request.baseProject, request);
            throw e;
        } catch (Exception e) {
            logger.error("Could not create merge request working directory", e);
            deleteMergeRequest(authCtx, request.baseProject, request);
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not create merge request. Could not create working directory", e);
        }

        // now save creation event
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Writes the request object back by id, so its current in-memory state, including its
            // events, replaces the stored entry.
            saveMergeRequest(request);
            t.commit("Save merge request events");
        }

        MergeRequestInfo mergeRequestInfo;
        // The info is read only after the working repository exists, because log, diff and status
        // come from that repository.
        try (Transaction t = transactionService.beginRead()) {
            mergeRequestInfo = getMergeRequestInfo(request);
        }

        // A request with no commits between the two refs and nothing uncommitted has nothing to
        // merge, so it is deleted again and creation fails with the no-changes code.
        if (mergeRequestInfo.log.logEntries.isEmpty() && !mergeRequestInfo.status.hasUncommittedChanges) {
            logger.error("No commit and has no uncommited changes");
            deleteMergeRequest(authCtx, request.baseProject, request);
            throw new CodedException(GitCodes.ERR_GIT_MERGE_CREATE_MERGE_REQUEST_NO_CHANGES, "No commit and has no uncommited changes");
        }

        logger.info("Merge request created successfully");
        logger.info("Merge request info: " + mergeRequestInfo);
        return mergeRequestInfo;
    }


    /**
     * Initialise the merge request by creating the working git directory that is hidden to the end user
     * Merge base branch and branch to merge if any,
     * this will initiate a merging, potentially suspending the merging
     *
     * @param authCtx        auth context
     * @param request        the merge request
     * @param logTailBuilder the log tail builder for following the logs progress
     * @throws IOException                   any exception raised
     * @throws CodedException                coded exception if merge or merge created
     * @throws UnauthorizedException         any unauthorized exception raised
     */
    private void initMergeRequestWorkingDirectory(AuthCtx authCtx, MergeRequest request, DKUtils.SmartLogTailBuilder logTailBuilder)
            throws IOException, CodedException, UnauthorizedException {
        logger.info("Initialise merge request working directory for merge request");
        // creating base folder for this the merge request working git directory
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(request.baseProject, request.id);
        File baseProjectFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.baseProject);
        // When projectToMerge is null, the branch to merge is taken from the base project's own
        // folder.
        File branchToMergeProjectFolder = baseProjectFolder;
        if (request.projectToMerge != null) {
            branchToMergeProjectFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.projectToMerge);
        }

        logger.info("Create merge request working git directory path '" + mergeRequestWorkingGitDirectory.getPath() + "'");
        // File.mkdirs returns false when the directory already exists as well as on failure, so a
        // leftover directory for the same id also aborts the init.
        boolean mkdirs = mergeRequestWorkingGitDirectory.mkdirs();
        if (!mkdirs) {
            logger.error("Couldn't create the merge request working git directory path '" + mergeRequestWorkingGitDirectory.getPath() + "'");
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not create working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'");
        }

        logger.info("Do a git init of the directory");
        try {
            // The repository is initialised non-bare with "master" as its branch; that local
            // master is the source of every later "master:<branch>" push. A second Repository
            // handle is opened on .git to set user.email and user.name, so commits made in the
            // working repository carry the acting user's identity.
            try (Git git = Git.init().setBare(false).setDirectory(mergeRequestWorkingGitDirectory).setInitialBranch("master").call();
                 Repository repository = new FileRepositoryBuilder().setGitDir(new File(mergeRequestWorkingGitDirectory, ".git")).build()) {
                FileBasedConfig config = (FileBasedConfig) repository.getConfig();
                config.setString("user", null, "email", authCtx.getUserEmail());
                config.setString("user", null, "name", authCtx.getIdentifier());
                config.save();
            }
        } catch (Exception e) {
            // Any failure of init or config writing is reported with the init error code.
            logger.error("Could not git init the directory '" + mergeRequestWorkingGitDirectory + "'", e);
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not init the working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'");
        }

        // now let's set up the remote
        GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(mergeRequestWorkingGitDirectory);
        logger.info("Prepare the merge request working git directory by assigning as origin the base project '" + baseProjectFolder.getAbsolutePath() + "'");
        // "origin" always points at the base project's folder, so "origin/<baseBranch>" names the
        // base branch everywhere below.
        gitRemoteCommands.addRemoteRepository(authCtx, "origin", baseProjectFolder.getAbsolutePath(), true);

        // Chooses where "fork" points, so that "fork/<branchToMerge>" names the branch to merge in
        // all later git calls.
        switch (request.branchToMergeType) {
            case PROJECT:
                logger.info("Setting up as fork the duplicated project to merge '" + request.projectToMerge + "'");
                logger.info("Configure the 'fork' remote to '" + branchToMergeProjectFolder.getAbsolutePath() + "'");
                gitRemoteCommands.addRemoteRepository(authCtx, "fork", branchToMergeProjectFolder.getAbsolutePath(), true);
                break;
            case REMOTE:
                // fork is the remote url of the base project's origin
                GitRemoteCommands gitRemoteCommandsForBaseBranchRepo = new GitRemoteCommands(baseProjectFolder);
                GitRemoteCommands.GitAuthCtxWithRemoteName ctx = new GitRemoteCommands.GitAuthCtxWithRemoteName(authCtx, "origin");
                try {
                    String remoteUrl = gitRemoteCommandsForBaseBranchRepo.getRemoteURLAndCheckIfItMatchesWhitelist(ctx);
                    logger.info("Configure the 'fork' remote to '" + remoteUrl + "'");
                    gitRemoteCommands.addRemoteRepository(authCtx, "fork", remoteUrl, true);
                } catch (InterruptedException e) {
                    logger.error("Could not init the working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'", e);
                    // Restores the thread's interrupt flag before converting the interruption into
                    // a CodedException.
                    Thread.currentThread().interrupt();
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not init the working directory '" + mergeRequestWorkingGitDirectory.getPath() + "'", e);
                }
                break;
            // LOCAL (and any other type) merges a branch of the same repository, so fork and
            // origin point at the same folder.
            default:
                logger.info("Setting up as fork the same as origin, as we are actually merging a branch from the same git repo");
                logger.info("Configure the 'fork' remote to '" + baseProjectFolder.getAbsolutePath() + "'");
                gitRemoteCommands.addRemoteRepository(authCtx, "fork", baseProjectFolder.getAbsolutePath(), true);
                break;
        }

        logger.info("Pull base branch '" + request.baseBranch + "' into the working git directory");
        // Brings the base branch into the working master; if this fails nothing else has been
        // done, and createMergeRequest deletes the request.
        GitCommandResult resultGitPull = gitRemoteCommands.pullRebase(authCtx, "origin", request.baseBranch, null, logTailBuilder, true);
        if (!resultGitPull.commandSucceeded) {
            throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not pull branch '" + request.baseBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
        }

        logger.info("Merge the branch to merge '" + request.branchToMerge + "' into in the pulled base branch '" + request.baseBranch + "'");
        // Merges the fork branch into the pulled base branch; a non-zero result is inspected below
        // rather than treated as fatal.
        GitCommandResult resultGitMerge = gitRemoteCommands.merge(authCtx, "fork", request.branchToMerge, logTailBuilder);
        if (!resultGitMerge.commandSucceeded) {
            logger.info("The merge of fork/" + request.branchToMerge + " failed but that could simply means there is some conflicts");

            try {
                logger.info("Checking if there is a conflict");
                // Uses the computed info to tell failures apart. A null diff means no merge base
                // was found (see getMergeRequestInfo); a failure with no conflicting files is a
                // real error. Conflicting files mean the repository is left mid-merge and the
                // method returns normally.
                MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(request);
                if (mergeRequestInfo.diff == null) {
                    logger.info("There is no diff, likely to be due to no common commit between the two branches");
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_UNCOMMON_HISTORY, "Could not merge branch '" + request.branchToMerge + " into  branch '" + request.baseBranch + "' in working directory '" + mergeRequestWorkingGitDirectory.getPath() + " likely due to no common history");
                } else if (mergeRequestInfo.status.conflicting.isEmpty()) {
                    logger.info("There is no conflicts, the merge failed for another reason.");
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not merge branch '" + request.branchToMerge + " into  branch '" + request.baseBranch + "' in working directory '" + mergeRequestWorkingGitDirectory.getPath());
                } else {
                    logger.info("Found merge conflicts: [" + mergeRequestInfo.status.conflicting.stream().map(f -> "'" + f + "'").collect(Collectors.joining(",")) + "]");
                }
            } catch (GitAPIException e) {
                logger.error("the merge of fork/" + request.branchToMerge + " failed and we could not get the git request info.", e);
                throw new CodedException(GitCodes.ERR_GIT_MERGE_INIT_MERGE_REQUEST_DIRECTORY, "Could not merge branch '" + request.branchToMerge + " into  branch '" + request.baseBranch + "' in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }
        }
    }


    /**
     * Update a merge request
     *
     * @param authCtx      the auth ctx
     * @param projectKey   the project key
     * @param requestInput the merge request
     * @return the merge request info of the computed merge request
     * @throws CodedException if any coded exception is raised
     * @throws IOException    any exception raised
     */
    public MergeRequestInfo updateMergeRequest(AuthCtx authCtx, String projectKey, MergeRequest requestInput) throws CodedException, IOException, GitAPIException {
        // Loaded only for its id in the commit message; the request actually edited is read again
        // inside the write transaction.
        MergeRequest request = getMergeRequest(projectKey, requestInput.id);

        logger.info("Update Merge request with new input: " + requestInput);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Reading inside the write transaction means the change is applied to the stored
            // record, not to the caller's copy; only title and description are taken from the
            // input. Both stored values must be non-null because equals is called on them.
            MergeRequest mergeRequest = getMergeRequests(projectKey).get(requestInput.id);

            // For example, a title change from "A" to "B" produces "changed :\n- title from 'A' to
            // 'B'\n"; each changed field adds one line.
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

            // An UPDATE event is added and the record is written only when a field changed; the
            // transaction is committed either way.
            if (hasChanges) {
                mergeRequest.events.add(new MergeRequestEvent(authCtx, MergeRequestEvent.Type.UPDATE, eventMessage.toString()));
                saveMergeRequest(mergeRequest);
            }

            t.commit("Update merge request '" + request.id + "'");
        }

        // Re-read after commit so the returned info reflects the stored record including the new
        // event.
        MergeRequest updatedMergeRequest = getMergeRequest(projectKey, requestInput.id);
        return getMergeRequestInfo(updatedMergeRequest);
    }

    /**
     * Mark a file as resolved
     *
     * @param authCtx            the auth ctx
     * @param projectKey         the project key
     * @param request            the merge request to resolve
     * @param conflictFile       the conflict file
     * @param resolutionStrategy the resolution strategy
     * @throws IOException     any exception raised during commit
     * @throws GitAPIException can be raised only during stage
     * @throws CodedException  coded exception raised
     */
    public void markFileAsResolved(AuthCtx authCtx, String projectKey, MergeRequest request, String conflictFile, MergeRequestGitController.ResolutionStrategy resolutionStrategy) throws IOException, GitAPIException, CodedException {
        // Two transactions are needed. The first runs on the working repository's own provider,
        // where checkout and staging happen and the RESOLVED_CONFLICT event is appended to the
        // request object. The second persists that event into the merge requests file.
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
     * Return the merge requests for a given project
     */
    public Map<Integer, MergeRequest> getMergeRequests(String projectKey) throws IOException, CodedException {
        // retrieveOrBeginRead joins an enclosing transaction when there is one, which lets this be
        // called inside write transactions (as updateMergeRequest does). A missing file yields an
        // empty map.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            Map<Integer, MergeRequest> mergeRequests = getMergeRequestsFile(getMergeRequestsRefFile(projectKey)).mergeRequests;
            for (MergeRequest mergeRequest : mergeRequests.values()) {
                // baseProject is filled from the key on every returned request, which later path
                // and remote computations rely on.
                mergeRequest.baseProject = projectKey;
            }

            return mergeRequests;
        }
    }


    /**
     * Return a detailed merge requests from its id (number) for a given project
     */
    public MergeRequest getMergeRequest(String projectKey, int requestId) throws IOException, CodedException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // Returns null when no request has this id, since the map lookup finds nothing.
            return getMergeRequests(projectKey).get(requestId);
        }
    }

    /**
     * Finally merge the merge request
     *
     * @param authCtx        the auth ctx
     * @param projectKey     the project key
     * @param mergeRequest   the merge request
     * @param logTailBuilder the log for the merge logging
     * @param refreshBranch  if should refresh the branch to merge
     * @throws CodedException any coded exception raised
     * @throws IOException any exception raised
     * @throws GitAPIException any exception raised
     * @throws InterruptedException if the underlying thread is interrupted
     */
    public void merge(AuthCtx authCtx, String projectKey, MergeRequest mergeRequest, DKUtils.SmartLogTailBuilder logTailBuilder, boolean refreshBranch) throws CodedException, IOException, InterruptedException, GitAPIException, UnauthorizedException, LimitsStatusComputer.LicenseLimitException {
        logger.info("Merging the merge request");
        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(projectKey, mergeRequest.id);
        File baseProjectFolder = DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", projectKey);

        // Computed first because both the conflict check and the choice between commit and
        // merge-continue depend on the current status.
        MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(mergeRequest);

        // Any file still listed as conflicting blocks the merge; nothing has been changed at this
        // point.
        if (!mergeRequestInfo.status.conflicting.isEmpty()) {
            logger.info("Merge still paused due to remaining conflict file: '" + String.join(", ", mergeRequestInfo.status.conflicting) + " '");
            throw new CodedException(GitCodes.ERR_GIT_MERGE_MERGING_STILL_CONFLICTS_UNRESOLVED, "Still some conflicts file to be resolved");
        }

        logger.info("No remaining conflict files");

        // Uncommitted changes mean the staged resolution still needs a commit. Otherwise
        // merge-continue is used, and it only acts when the repository reports MERGING_RESOLVED.
        if (mergeRequestInfo.status.hasUncommittedChanges) {
            logger.info("Completing the merge with a commit");
            mergeConflictResolved(authCtx, mergeRequestWorkingGitDirectory, mergeRequest);
        } else {
            logger.info("Completing the merge with a merge continue");
            mergeConflictContinue(authCtx, mergeRequestWorkingGitDirectory, mergeRequest);
        }

        logger.info("Merging latest changed from base branch '" + mergeRequest.baseBranch + "'");
        GitRemoteCommands gitRemoteCommands = new GitRemoteCommands(mergeRequestWorkingGitDirectory);
        // first fetch to get the latest changes
        gitRemoteCommands.fetch(authCtx, "origin", mergeRequest.baseBranch);
        GitCommandResult mergeOrigin = gitRemoteCommands.merge(authCtx, "origin", mergeRequest.baseBranch, logTailBuilder);

        if (!mergeOrigin.commandSucceeded) {
            logger.info("Base branch has drift and new conflicts needs to be resolved.");
            throw new CodedException(GitCodes.WARNING_GIT_MERGE_MERGING_BASE_CONFLICTS, "Could not merge branch '" + mergeRequest.baseBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
        }

        // Recorded before anything is pushed, and later stored as baseBranchCommitBeforeMerging on
        // the request.
        String baseBranchCommitBeforeMerging = gitRemoteCommands.getHashFor("origin/" + mergeRequest.baseBranch);

        // The snapshot is taken before the base project changes and is handed to
        // performPostGlobalModificationActions after the push.
        ProjectsJGitService.ProjectSnapshot snapshot = projectsJGitService.takeProjectSnapshot(mergeRequest.baseProject);

        GitRemoteCommands gitRemoteCommandsForBaseBranchRepo = new GitRemoteCommands(baseProjectFolder);
        // When the base project currently has the base branch checked out, the result is not
        // pushed onto that active branch. It goes to an intermediate branch instead, for example
        // "merge-requests/7" for id 7 via refspec "master:merge-requests/7", and that branch is
        // then merged inside the base project.
        if (gitRemoteCommandsForBaseBranchRepo.getCurrentBranch().equals(mergeRequest.baseBranch)) {
            String mergeRequestFinalBranch = "merge-requests/" + mergeRequest.id;

            logger.info("Push the merge request changes into a dedicated branch '" + mergeRequestFinalBranch + "' back to origin");
            GitCommandResult pushToOrigin = gitRemoteCommands.pushWithLogTail(authCtx, "origin", "master:" + mergeRequestFinalBranch, false, logTailBuilder);
            if (!pushToOrigin.commandSucceeded) {
                logger.error("Couldn't push branch '" + mergeRequestFinalBranch + "' into origin");
                throw new CodedException(GitCodes.ERR_GIT_MERGE_PUSH_TO_ORIGIN_FAILED, "Could not push branch 'master:" + mergeRequestFinalBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }

            try {
                logger.info("Merging '" + mergeRequestFinalBranch + "' into the current branch, which is the base branch at this point.");
                // The remote is null, so the intermediate branch is merged as a local branch of
                // the base project into its current branch.
                GitCommandResult finalMergeIntoBaseBranch = gitRemoteCommandsForBaseBranchRepo.merge(authCtx, null, mergeRequestFinalBranch, logTailBuilder);
                if (!finalMergeIntoBaseBranch.commandSucceeded) {
                    logger.error("Couldn't merge the branch '" + mergeRequestFinalBranch + "' into base branch '" + mergeRequest.baseBranch + "'");
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_MERGE_BRANCH_TO_BASE, "Could not merge branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                }
            } finally {
                // attempt delete the intermediate branch
                logger.info("Deleting the intermediate branch '" + mergeRequestFinalBranch + "'.");
                // The finally block runs whether or not the merge succeeded; a failed delete only
                // logs a warning and does not fail the merge.
                GitCommandResult deleteBranchResult = gitRemoteCommandsForBaseBranchRepo.deleteBranch(mergeRequestFinalBranch, logTailBuilder);
                if (!deleteBranchResult.commandSucceeded) {
                    logger.warn("Deleting the intermediate branch '" + mergeRequestFinalBranch + "' failed.");
                }
            }
        } else {
            logger.info("Push the merge request changes into base branch '" + mergeRequest.baseBranch + "' back to origin");
            // When the base branch is not checked out in the base project, working master is
            // pushed straight onto it, e.g. "master:develop".
            GitCommandResult pushToOrigin = gitRemoteCommands.pushWithLogTail(authCtx, "origin", "master:" + mergeRequest.baseBranch, false, logTailBuilder);
            if (!pushToOrigin.commandSucceeded) {
                logger.error("Couldn't push to branch '" + mergeRequest.baseBranch + "' directly");
                throw new CodedException(GitCodes.ERR_GIT_MERGE_PUSH_TO_ORIGIN_FAILED, "Could not push branch '" + mergeRequest.baseBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }
        }

        // invalidate caches to get the latest changes
        projectsJGitService.invalidateProjectCaches(mergeRequest.baseProject);
        projectsJGitService.performPostGlobalModificationActions(authCtx, snapshot, TaggableObjectChangedEvent.ActionType.PROJECT_GIT_MERGE, mergeRequest.baseBranch, projectKey);

        // This is the head of working master after the re-merge of origin, i.e. the commit that
        // was pushed.
        mergeRequest.mergeCommitHash = gitRemoteCommands.getHashFor("master");

        // Refreshing requires the caller's flag, the allowUpdatingBranchToMerge rule from
        // getMergeRequestInfo, and a non-REMOTE type; the REMOTE exclusion matters because
        // getBranchToMergeRepo throws for that type.
        refreshBranch = refreshBranch && mergeRequestInfo.allowUpdatingBranchToMerge && mergeRequestInfo.mergeRequest.branchToMergeType != MergeRequest.BranchToMergeType.REMOTE;
        if (refreshBranch) {
            // Failures while refreshing are only logged, so the merge is still recorded as MERGED
            // below.
            try {
                File branchToMergeRepo = getBranchToMergeRepo(mergeRequest);
                mergeRequest.refreshedBranchAfterMerge = refreshBranch;
                // Records where the fork branch pointed before the refresh pushes the merge result
                // onto it.
                mergeRequest.branchToMergeCommitBeforeMerging = gitRemoteCommands.getHashFor("fork/" + mergeRequest.branchToMerge);
                refreshBranch(authCtx, mergeRequest, logTailBuilder, branchToMergeRepo, gitRemoteCommands, mergeRequestWorkingGitDirectory, baseProjectFolder);
            } catch (Exception e) {
                logger.warn("Couldn't refresh the branch to merge, which is not a blocker for the duplicated project branch: " + e.getMessage());
            }
        }


        // Status, pre-merge hash and MERGE event are set only after all pushes succeeded, and they
        // are stored together in one final write transaction.
        mergeRequest.status = MergeRequest.Status.MERGED;
        mergeRequest.baseBranchCommitBeforeMerging = baseBranchCommitBeforeMerging;
        logger.info("Mark the merge request '" + mergeRequest.id + "' as merged");
        mergeRequest.events.add(new MergeRequestEvent(authCtx, MergeRequestEvent.Type.MERGE));

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            saveMergeRequest(mergeRequest);
            t.commit("Merge merge request '" + mergeRequest.id + "'");
        }

        logger.info("Merge request merged successfully");
    }

    /**
     * Pushes the merged result onto the branch to merge, mirroring the strategy used for the base
     * project. If the repository holding the branch has that branch checked out, it uses an
     * intermediate branch; otherwise it pushes directly.
     */
    private void refreshBranch(AuthCtx authCtx, MergeRequest mergeRequest, DKUtils.SmartLogTailBuilder logTailBuilder, File branchToMergeRepo, GitRemoteCommands gitRemoteCommands, File mergeRequestWorkingGitDirectory, File baseProjectFolder) throws CodedException {

        GitRemoteCommands gitRemoteCommandsForMergedBranch = new GitRemoteCommands(branchToMergeRepo);
        if (branchToMergeRepo != null && gitRemoteCommandsForMergedBranch.getCurrentBranch().equals(mergeRequest.branchToMerge)) {
            String mergeRequestFinalBranch = "merge-requests/" + mergeRequest.id;
            logger.debug("Using a dedicated branch is necessary as the origin is not in read only and pushing on a potential active branch can be prevented and complexity the flow.");
            logger.info("Push the merge request changes into a dedicated branch '" + mergeRequestFinalBranch + "' back to fork");
            GitCommandResult pushToFork = gitRemoteCommands.pushWithLogTail(authCtx, "fork", "master:" + mergeRequestFinalBranch, false, logTailBuilder);
            if (!pushToFork.commandSucceeded) {
                logger.error("Could not push branch 'master:" + mergeRequestFinalBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
                throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED, "Could not push branch 'master:" + mergeRequestFinalBranch + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }

            // If the pushed intermediate branch points at the same commit as the checked-out HEAD,
            // there is nothing to merge; otherwise it is merged into the current branch.
            if (gitRemoteCommandsForMergedBranch.getHashFor("HEAD").equals(gitRemoteCommandsForMergedBranch.getHashFor(mergeRequestFinalBranch))) {
                logger.info("Branch already up to date as the previous merge was a fast forward.");
            } else {
                logger.info("Merging '" + mergeRequestFinalBranch + "' into the current branch, which is the base branch at this point.");
                GitCommandResult finalMergeIntoBaseBranch = gitRemoteCommandsForMergedBranch.merge(authCtx, null, mergeRequestFinalBranch, logTailBuilder);
                if (!finalMergeIntoBaseBranch.commandSucceeded) {
                    logger.error("Could not merge branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED, "Could not merge branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                }
            }


            // attempt delete the intermediate branch
            logger.info("Deleting the intermediate branch '" + mergeRequestFinalBranch + "'.");
            // Unlike in merge, a failed delete of the intermediate branch here raises an error,
            // which merge catches and logs.
            GitCommandResult deleteBranchResult = gitRemoteCommandsForMergedBranch.deleteBranch(mergeRequestFinalBranch, logTailBuilder);
            if (!deleteBranchResult.commandSucceeded) {
                logger.error("Could not delete intermediate branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
                throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED, "Could not delete intermediate branch '" + mergeRequestFinalBranch + " in '" + baseProjectFolder.getPath());
            }
        } else {
            logger.info("Push the merge request changes into base branch '" + mergeRequest.baseBranch + "' back to fork");
            // The refspec pushes the working repository's master, which holds the merged base
            // branch, onto the branch to merge. For example, "master:feature" with branchToMerge
            // "feature".
            GitCommandResult pushToFork = gitRemoteCommands.pushWithLogTail(authCtx, "fork", "master:" + mergeRequest.branchToMerge, false, logTailBuilder);
            if (!pushToFork.commandSucceeded) {
                logger.error("Could not push branch '" + mergeRequest.baseBranch + ":" + mergeRequest.branchToMerge + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
                throw new CodedException(GitCodes.ERR_GIT_MERGE_REFRESH_MERGED_BRANCH_PUSHED_FAILED, "Could not push branch '" + mergeRequest.baseBranch + ":" + mergeRequest.branchToMerge + " in working directory '" + mergeRequestWorkingGitDirectory.getPath());
            }

        }

        // Caches of projectToMerge are invalidated since its branch may have moved.
        projectsJGitService.invalidateProjectCaches(mergeRequest.projectToMerge);
    }

    /**
     * Return the merge request info for a given merge request
     * The provided merge request can be either a partial merge request or a not persisted merge request
     */
    public MergeRequestInfo getMergeRequestInfo(MergeRequest mergeRequest) throws IOException, GitAPIException {
        // The base project's git info is read under a joined or new read transaction and is only
        // used for the allowUpdatingBranchToMerge rule.
        GitInfo gitInfoBaseProject;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            gitInfoBaseProject = projectsJGitService.getGitInfo(mergeRequest.baseProject);
        }

        MergeRequestInfo mergeRequestInfo = new MergeRequestInfo();
        mergeRequestInfo.mergeRequest = mergeRequest;
        // Branches named "master" or "main" are never refreshed after merging.
        mergeRequestInfo.allowUpdatingBranchToMerge = !mergeRequest.branchToMerge.equals("master") && !mergeRequest.branchToMerge.equals("main");
        // Since && binds tighter than ||, this is allowed when no git info exists, or when
        // originProjectKey is set and differs from projectToMerge. For example, branch "feature",
        // originProjectKey "P1" and projectToMerge "P2" gives true; a null originProjectKey gives
        // false.
        mergeRequestInfo.allowUpdatingBranchToMerge = mergeRequestInfo.allowUpdatingBranchToMerge && (gitInfoBaseProject == null || gitInfoBaseProject.originProjectKey != null && !gitInfoBaseProject.originProjectKey.equals(mergeRequest.projectToMerge));

        File mergeRequestWorkingGitDirectory = getMergeRequestWorkingGitDirectory(mergeRequest);
        // Without a working directory, only mergeRequest and the flag are set; log, diff and
        // status stay unset, so callers reading status need the directory to exist.
        if (!mergeRequestWorkingGitDirectory.exists()) {
            logger.warn("Could not read merge request info as the working git directory is undefined");
            return mergeRequestInfo;
        }

        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {

            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());

            // The log is computed between "origin/<baseBranch>" and "fork/<branchToMerge>", the
            // remote names configured at init.
            mergeRequestInfo.log = gitLocalCommands.getLog("", "origin/" + mergeRequest.baseBranch, "fork/" + mergeRequest.branchToMerge);
            // The diff runs from the merge base to the fork branch, so it shows what the branch to
            // merge introduces. A null merge base leaves diff null, which init uses to detect
            // branches without common history.
            String commonCommit = gitLocalCommands.mergeBase("origin/" + mergeRequest.baseBranch, "fork/" + mergeRequest.branchToMerge);
            if (commonCommit != null) {
                mergeRequestInfo.diff = gitLocalCommands.diff(commonCommit, "fork/" + mergeRequest.branchToMerge, null);
            } else {
                mergeRequestInfo.diff = null;
                logger.warn("No common commit between origin/" + mergeRequest.baseBranch + " and fork/" + mergeRequest.branchToMerge);
            }

            // compute status
            mergeRequestInfo.status = gitLocalCommands.getStatus();


            // compute nb conflict per file
            try {
                // Failures are swallowed so that a missing conflict count never prevents returning
                // the rest of the info.
                mergeRequestInfo.nbConflictsPerFile = computeNbConflictPerFile(mergeRequestInfo);
            } catch (Exception e) {
                logger.warn("Couldn't compute the nb of merge conflicts per file. Skipping it as it's just a nice to have information", e);
            }

        }

        return mergeRequestInfo;
    }

    /**
     * Removes the entry by id and rewrites the whole file. mergeRequestIdCounter is left as is, so
     * a deleted id is never handed out again. The working directory path is taken from
     * request.baseProject, while the record file comes from projectKey.
     */
    private void deleteMergeRequest(AuthCtx authCtx, String projectKey, MergeRequest request) throws IOException, CodedException {
        logger.info("Deleting merge request: " + request);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            RelFile mergeRequestsRefsFile = getMergeRequestsRefFile(projectKey);
            RWTransactionRef tr = TransactionContext.retrieveWrite();
            MergeRequestsFile mergeRequestsFile = getMergeRequestsFile(mergeRequestsRefsFile);
            mergeRequestsFile.mergeRequests.remove(request.id);
            tr.writeObject(mergeRequestsRefsFile, mergeRequestsFile);
            // delete working directory
            DKUFileUtils.deleteDirectory(getMergeRequestWorkingGitDirectory(request));
            t.commit("Delete merge request '" + request + "'");
        }

        logger.info("Merge request deleted");
    }

    /**
     * Removes a merge request from the merge requests file and deletes its working git directory
     */
    public void deleteMergeRequest(AuthCtx authCtx, String projectKey, int requestId) throws IOException, CodedException {
        // Looks up the stored request first so that the private overload has its baseProject and
        // id.
        deleteMergeRequest(authCtx, projectKey, getMergeRequest(projectKey, requestId));
    }


    /**
     * Returns the local repository that holds the branch to merge: the projectToMerge folder for
     * PROJECT and the base project folder for LOCAL. REMOTE has no local repository and throws,
     * which is why merge excludes REMOTE before calling this.
     */
    private File getBranchToMergeRepo(MergeRequest request) throws IOException {
        switch (request.branchToMergeType) {
            case PROJECT:
                return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.projectToMerge);
            case LOCAL:
                return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "config", "projects", request.baseProject);
            case REMOTE:
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Returns the merge request working git directory (never null)
     *
     * @param projectKey     the project key
     * @param mergeRequestId the merge request id
     * @throws IllegalArgumentException if the project is blank or merge request id is <= 0
     */
    private File getMergeRequestWorkingGitDirectory(String projectKey, int mergeRequestId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(mergeRequestId > 0, "Merge id is not specified");
        // For example, project "P1" and id 3 give <base folder>/merge_requests/projects/P1/3.
        return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "merge_requests", "projects", projectKey, mergeRequestId + "");
    }

    private File getMergeRequestWorkingGitDirectory(MergeRequest mergeRequest) {
        return getMergeRequestWorkingGitDirectory(mergeRequest.baseProject, mergeRequest.id);
    }


    /**
     * For example, "P1" gives projects/P1/merge-requests.json, resolved by the current transaction
     * rather than by a fixed disk path.
     */
    private RelFile getMergeRequestsRefFile(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, MERGE_REQUESTS_FILE);
    }

    /**
     * Reads through a provider rooted at the working directory, with an empty RelFile as base
     * folder, so filePath is relative to the working repository.
     */
    public FolderEditorService.FolderContent getFile(MergeRequest mergeRequest, String filePath) throws Exception {
        try (Transaction t = getTransactionProvider(mergeRequest).beginRead()) {
            RelFile baseFolder = new RelFile();
            return folderEditorService.getFolderContent(baseFolder, filePath, false, "utf8", t);
        }
    }

    /**
     * The existing file is read first only to learn its mime type. JSON files must parse to an
     * object or an array: Gson maps these to Map and List, so content such as "42" is rejected.
     * Malformed text such as "{" raises JsonSyntaxException, which is converted to a coded error.
     */
    public void saveFile(AuthCtx authCtx, MergeRequest mergeRequest, String filePath, String fileContent) throws Exception {
        RelFile baseFolder = new RelFile();
        try (Transaction t = getTransactionProvider(mergeRequest).beginRead()) {
            FolderEditorService.FolderContent file = getFile(mergeRequest, filePath);
            if (file.mimeType.endsWith("json")) {
                // valid json check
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


        // The write goes through the working repository's provider, so the edit lands in the merge
        // request's working tree, where it can then be marked as resolved.
        try (RWTransaction t = getTransactionProvider(mergeRequest).beginWrite(authCtx)) {
            folderEditorService.setOrAddFolderContent(baseFolder, filePath, fileContent, t);
            t.commitV("Merge request edited file '%s'", filePath);
        }
    }


    /**
     * Return a single commit diff for a given commit id
     */
    public GitModel.SingleCommitObjectDiff getDiff(String projectKey, int requestId, String commitId) throws CodedException, IOException, GitAPIException {
        // Resolves the stored request so the diff is computed in its working repository.
        MergeRequest mergeRequest = getMergeRequest(projectKey, requestId);
        return getDiff(mergeRequest, commitId);
    }

    private GitModel.SingleCommitObjectDiff getDiff(MergeRequest mergeRequest, String commitId) throws IOException, GitAPIException {
        // Opens the working repository just for this call and closes it on return.
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(getMergeRequestWorkingGitDirectory(mergeRequest))) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            return gitLocalCommands.singleCommitDiff(commitId);
        }
    }


    /**
     * Return a diff between two commits
     */
    public GitModel.MultiCommitDiff getDiff(String projectKey, int requestId, String commitFrom, String commitTo) throws CodedException, IOException, GitAPIException {
        // Same lookup as the single-commit variant, then diffs two commits of the working
        // repository.
        MergeRequest mergeRequest = getMergeRequest(projectKey, requestId);
        return getDiff(mergeRequest, commitFrom, commitTo);
    }

    private GitModel.MultiCommitDiff getDiff(MergeRequest mergeRequest, String commitFrom, String commitTo) throws IOException, GitAPIException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(getMergeRequestWorkingGitDirectory(mergeRequest))) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            return gitLocalCommands.diff(commitFrom, commitTo, null);
        }
    }


    /**
     * Serialized form of the merge requests file; the counter starts at 1 so the first id is 1,
     * which satisfies the id greater than 0 check on working directory paths.
     */
    public static class MergeRequestsFile {
        public int mergeRequestIdCounter = 1;

        public Map<Integer, MergeRequest> mergeRequests = new HashMap<>();
    }


    /**
     * Needs an active write transaction. Post-increment assigns the current counter value: a
     * counter of 1 gives id 1 and stores 2. The CREATED event is added before the file is written,
     * so it is part of the first commit.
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
     * Read-modify-write of the whole file inside the current write transaction; the entry with the
     * same id is replaced, or added when absent.
     */
    private void saveMergeRequest(MergeRequest request) throws IOException, CodedException {
        RelFile mergeRequestsRelFile = getMergeRequestsRefFile(request.baseProject);
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        MergeRequestsFile mergeRequestsFile = getMergeRequestsFile(mergeRequestsRelFile);
        mergeRequestsFile.mergeRequests.put(request.id, request);
        logger.info("Saving merge request in file: " + mergeRequestsRelFile.getFullPath() + " with details: " + request);
        tr.writeObject(mergeRequestsRelFile, mergeRequestsFile);
    }


    private void markFileAsResolved(AuthCtx authCtx, MergeRequest mergeRequest, File mergeRequestWorkingGitDirectory, String conflictFile, MergeRequestGitController.ResolutionStrategy resolutionStrategy) throws IOException, GitAPIException, CodedException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {

            // A resolved params.json must still deserialize as a SerializedProject through the
            // working repository's provider; otherwise resolution is refused before anything is
            // checked out or staged.
            if ("params.json".equals(conflictFile)) {
                try (Transaction t = getTransactionProvider(mergeRequest).retrieveOrBeginRead()) {
                    // simple test to make sure this file has proper format
                    t.readObjectUnsafe(conflictFile, SerializedProject.class);
                } catch (Exception e) {
                    logger.error("Could not deserialize the params.json", e);
                    throw new CodedException(GitCodes.ERR_GIT_MERGE_ADD_FILE_INVALID_PARAMS_FORMAT, "Could not deserialize the params.json");
                }
            }


            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            logger.info("Marking conflict file as resolved: " + conflictFile);
            // MASTER takes the file from "origin/<baseBranch>" and BRANCH from
            // "fork/<branchToMerge>". Any other strategy keeps the working-tree content as edited,
            // for example through saveFile.
            switch (resolutionStrategy) {
                case MASTER:
                    gitLocalCommands.checkout("origin/" + mergeRequest.baseBranch, Arrays.asList(conflictFile));
                    break;
                case BRANCH:
                    gitLocalCommands.checkout("fork/" + mergeRequest.branchToMerge, Arrays.asList(conflictFile));
                    break;
                default:
                    break;
            }
            // Staging the file removes it from the conflicting list reported by status.
            gitLocalCommands.addFile(conflictFile);

            mergeRequest.events.add(new MergeRequestEvent(authCtx, MergeRequestEvent.Type.RESOLVED_CONFLICT, "Mark conflict file '" + conflictFile + "' as resolved"));
        }

        // Recomputed only to log which conflicts remain; the result is not returned.
        MergeRequestInfo mergeRequestInfo = getMergeRequestInfo(mergeRequest);
        if (mergeRequestInfo.status.conflicting.isEmpty()) {
            logger.info("No remaining conflicts");
        } else {
            logger.info("Files still in conflicts: [" + mergeRequestInfo.status.conflicting.stream().collect(Collectors.joining(",")) + "]");
        }
    }


    /**
     * Commits the staged resolution, e.g. "Merge branch 'feature' into 'master'", attributed to
     * the acting user.
     */
    private void mergeConflictResolved(AuthCtx authCtx, File mergeRequestWorkingGitDirectory, MergeRequest request) throws IOException, InterruptedException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            gitLocalCommands.commit(new GitModel.GitAuthor(authCtx), "Merge branch '" + request.branchToMerge + "' into '" + request.baseBranch + "'");
        }
    }


    /**
     * Only a repository in MERGING_RESOLVED state gets merge-continue; in any other state nothing
     * is done.
     */
    private void mergeConflictContinue(AuthCtx authCtx, File mergeRequestWorkingGitDirectory, MergeRequest request) throws IOException, InterruptedException {
        try (DSSSingleRepositoryGitManager gitManager = new DSSSingleRepositoryGitManager(mergeRequestWorkingGitDirectory)) {
            GitLocalCommands gitLocalCommands = new GitLocalCommands(gitManager.getGit());
            RepositoryState repositoryState = gitLocalCommands.getRepositoryStatus();
            if (repositoryState == RepositoryState.MERGING_RESOLVED) {
                gitLocalCommands.mergeContinue(new GitModel.GitAuthor(authCtx));
            }
        }
    }

    /**
     * Return the merge request info from projectKey and request id
     *
     * @param projectKey the project key
     * @param requestId  the request id
     * @throws IllegalArgumentException if the project is blank or merge request id is <= 0
     * @throws NotFoundException        if no merge request can be found from provided project and id
     */
    public MergeRequestInfo getMergeRequestInfo(String projectKey, int requestId) throws GitAPIException, IOException, CodedException {
        MergeRequest mr = getMergeRequest(projectKey, requestId);
        // Turns the null returned for an unknown id into a NotFoundException.
        if (mr == null) {
            throw new NotFoundException("Merge request " + requestId + " not found");
        }
        return getMergeRequestInfo(mr);
    }

    /**
     * Requires an active read context. A missing file yields a fresh object with counter 1 and no
     * requests; unparseable JSON is reported with the malformed-file code.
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
            throw new CodedException(GitCodes.ERR_MALFORMED_MERGE_REQUESTS_JSON, "Error while parsing merge requests file. Make sure that the JSON file is properly formatted.", ex);
        }
    }

    /**
     * Builds a new provider rooted at the request's working directory on each call, so file reads
     * and writes go to the working tree. It fails with a RuntimeException when that directory does
     * not exist.
     */
    private synchronized TransactionProvider getTransactionProvider(MergeRequest mergeRequest) throws IOException {
        File mergeRequestBasePath = getMergeRequestWorkingGitDirectory(mergeRequest.baseProject, mergeRequest.id);
        if (!mergeRequestBasePath.exists()) {
            throw new RuntimeException("Merge request folder does not exist: " + mergeRequestBasePath);
        }

        return new TransactionProvider(mergeRequestBasePath, new DSSTransactionProviderSettings(false, true, false, true));
    }

    /**
     * Each conflicting file starts at 0. It is set to the number of "<<<<<<<" markers found, so a
     * file with two conflict hunks gives 2, or to -1 when no content could be read. A read
     * transaction is opened per file.
     */
    private Map<String, Integer> computeNbConflictPerFile(MergeRequestInfo mergeRequestInfo) throws Exception {
        Map<String, Integer> nbConflictPerFiles = new HashMap<>();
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

    private static int countOccurrences(String data, String target) {
        // The target is used as a regular expression; "<<<<<<<" has no special characters, and
        // find counts non-overlapping matches.
        Pattern pattern = Pattern.compile(target);
        Matcher matcher = pattern.matcher(data);
        int count = 0;
        while (matcher.find()) {
            count++;
        }

        return count;
    }


}
