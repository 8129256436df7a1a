package com.daltetra.gh.core.services.signoff;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.signoff.SignoffCycleDetails;
import com.daltetra.gh.core.models.signoff.SignoffUserAndGroupId;
import com.daltetra.gh.core.models.ui.NewSignoffApprovalData;
import com.daltetra.gh.core.models.ui.NewSignoffFeedbackData;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Sign-off operations on one project's artifact. Both getters can return null, so callers must
 * check. getArtifactSignoffs returns null when the project has no sign-offs yet, and
 * getCurrentCycleDetails when no cycle exists. Approvals, approval delegation and status updates
 * apply to the most recent cycle only. Feedback and feedback delegation are addressed to one
 * feedback group by its id. Every write returns the whole ArtifactSignoffs after the change, not
 * just the entry added. The resolvedUserIds of updateStatus may be null.
 */
public interface IArtifactSignoffsService {

    /**
     * Retrieves existing artifact signoffs for an artifact if there is no signoffs yet, null is returned instead
     *
     * @param authCtx The authorisation context
     * @param projectId The project identifier
     * @return An instance of ArtifactSignoffs or null
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    ArtifactSignoffs getArtifactSignoffs(AuthCtx authCtx, String projectId) throws IOException, DKUSecurityException;

    /**
     * Retrieves the information about the most recent sign-off cycle.
     * This method is using a different object (SignoffCycleDetails) so that only what is necessary
     * and available for the user is loaded.
     *
     * @param authCtx An instance of the current user authentication context
     * @param projectId The project identifier
     * @param blueprintVersionId The linked blueprint version
     * @return An instance of SignoffCycleDetails or null if no cycle exists
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    SignoffCycleDetails getCurrentCycleDetails(AuthCtx authCtx, String projectId, String blueprintVersionId) throws IOException, DKUSecurityException;

    /**
     * Adds a signoff feedback to the provided feedback group if the user is one of the reviewers of such group or if the
     * user is an administrator and the group is the admins one
     *
     * @param authCtx The authorisation context
     * @param projectId The project ID
     * @param blueprintVersionId The linked blueprint version ID
     * @param feedbackGroupId The feedback group ID
     * @param feedbackData The feedback to add
     * @return An instance of ArtifactSignoffs with the added feedback
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    ArtifactSignoffs addFeedback(
            AuthCtx authCtx,
            String projectId,
            String blueprintVersionId,
            String feedbackGroupId,
            NewSignoffFeedbackData feedbackData
    ) throws IOException, DKUSecurityException;

    /**
     * Delegates a feedback review from a user to another user.
     *
     * @param authCtx The authorisation context
     * @param projectId The project ID
     * @param blueprintVersionId The blueprint version ID
     * @param feedbackGroupId The feedback group ID
     * @param newDelegation The new user container to delegate the feedback to
     * @return An instance of ArtifactSignoffs with the delegation applied
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    ArtifactSignoffs delegateFeedback(
            AuthCtx authCtx,
            String projectId,
            String blueprintVersionId,
            String feedbackGroupId,
            UserUsersContainer newDelegation
    ) throws IOException, DKUSecurityException;

    /**
     * Adds an approval to the most recent cycle based on the provided one if the user is one of the approvers. Might
     * be his delegate as well.
     *
     * @param authCtx The authorisation context
     * @param projectId The project ID
     * @param blueprintVersionId The blueprint version ID
     * @param approvalData The approval to add
     * @return An instance of ArtifactSignoffs with most recent cycle status updated properly
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    ArtifactSignoffs addApproval(
            AuthCtx authCtx,
            String projectId,
            String blueprintVersionId,
            NewSignoffApprovalData approvalData
    ) throws IOException, DKUSecurityException;

    /**
     * Delegates an approval from a user to another user.
     *
     * @param authCtx The authorisation context
     * @param projectId The project ID
     * @param blueprintVersionId The blueprint version ID
     * @param newDelegation The new user container to delegate the approval to
     * @return An instance of ArtifactSignoffs with the delegation applied
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    ArtifactSignoffs delegateApproval(
            AuthCtx authCtx,
            String projectId,
            String blueprintVersionId,
            UserUsersContainer newDelegation
    ) throws IOException, DKUSecurityException;

    /**
     * Updates the status of the most recent signoff cycle
     *
     * @param authCtx The authorisation context
     * @param projectId The project ID
     * @param blueprintVersionId The blueprint version ID
     * @param newStatus The new status of the cycle
     * @param resolvedUserIds Optional, the IDs of the users who resolved the internal
     *                        comments
     * @return An instance of ArtifactSignoffs with the updated status
     * @throws IOException In case of error
     * @throws DKUSecurityException In case of security error
     */
    ArtifactSignoffs updateStatus(
            AuthCtx authCtx,
            String projectId,
            String blueprintVersionId,
            SignoffCycle.SignoffCycleStatus newStatus,
            @Nullable Set<SignoffUserAndGroupId> resolvedUserIds
    ) throws IOException, DKUSecurityException;

}
