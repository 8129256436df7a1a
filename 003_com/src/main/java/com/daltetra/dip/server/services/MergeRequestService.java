/*
 * Declares the operations on a project's git merge requests: creating and updating them, reading
 * their state and diffs, resolving conflicted files, reading and saving files on a request,
 * merging and deleting. Methods that change a request take the caller's AuthCtx. Create, update
 * and merge also take a SmartLogTailBuilder.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.MergeRequestGitController;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.MergeRequest;
import com.daltetra.dip.transactions.git.MergeRequestInfo;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jgit.api.errors.GitAPIException;

public interface MergeRequestService {

    public MergeRequestInfo createMergeRequest(AuthCtx ctx, MergeRequest request, DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException, IOException, UnauthorizedException, GitAPIException;
    public MergeRequestInfo updateMergeRequest(AuthCtx ctx, String projectKey, MergeRequest request, DKUtils.SmartLogTailBuilder logTailBuilder) throws CodedException, IOException, GitAPIException;
    public MergeRequestInfo getMergeRequestInfo(MergeRequest request) throws GitAPIException, IOException;
    /**
     * Looks the request up by project and id, then passes it to the single-argument form. An
     * implementation therefore only has to supply those two methods for this one to work.
     */
    default MergeRequestInfo getMergeRequestInfo(String projectKey, int requestId) throws GitAPIException, IOException, CodedException {
        MergeRequest request = getMergeRequest(projectKey, requestId);
        return getMergeRequestInfo(request);
    }
    public void markFileAsResolved(AuthCtx ctx, String projectKey, MergeRequest request, String filePath, MergeRequestGitController.ResolutionStrategy strategy) throws IOException, GitAPIException, InterruptedException, CodedException;
    /**
     * Returns all of the project's requests in a map keyed by integer.
     */
    public Map<Integer, MergeRequest> getMergeRequest(String projectKey) throws IOException, CodedException;
    public MergeRequest getMergeRequest(String projectKey, int requestId) throws IOException, CodedException;
    public void merge(AuthCtx ctx, String projectKey, MergeRequest request, DKUtils.SmartLogTailBuilder logTailBuilder, boolean deleteBranch) throws CodedException, IOException, InterruptedException, GitAPIException;
    public void deleteMergeRequest(AuthCtx ctx, String projectKey, int requestId) throws IOException, CodedException;

    FolderEditorService.FolderContent getFile(String projectKey, MergeRequest request, String filePath) throws Exception;

    public void saveFile(AuthCtx ctx, String projectKey, MergeRequest request, String filePath, String textContents) throws Exception;

    /**
     * Diffs a single file of one request. The overload below diffs between two given revisions
     * instead.
     */
    GitModel.SingleCommitObjectDiff getDiff(String projectKey, int requestId, String filePath) throws CodedException, IOException, GitAPIException;

    GitModel.MultiCommitDiff getDiff(String projectKey, int requestId, String fromRevision, String toRevision) throws CodedException, IOException, GitAPIException;
}
