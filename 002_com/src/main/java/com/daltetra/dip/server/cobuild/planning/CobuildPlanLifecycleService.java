/*
 * Moves a conversation's plan between the DRAFT, ACTIVE and INACTIVE states and keeps the
 * conversation mode, the runtime message store and the frontend stream in step with each change.
 * validateModeTransition blocks mode switches that would leave a plan in the wrong state for the
 * new mode. approvePlan activates a draft, switches to BUILD mode and starts execution. amendPlan
 * retires the active plan and stores a DRAFT copy, and discardPlan retires and detaches the plan.
 * In each of these, the plan store is changed through atomicUpdate first, and only then are stream
 * events and assistant messages published.
 */
package com.daltetra.dip.server.cobuild.planning;

import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayRequestBuilder;
import com.daltetra.dip.server.cobuild.runtime.CobuildLanguageDetectionService;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.notifications.backend.CobuildNeedsUserInputEvent;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildPlanLifecycleService {
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private CobuildDAO cobuildDAO;

    @Autowired
    private CobuildPlanStoreService planStoreService;

    @Autowired
    private CobuildConversationRuntimeStoreService runtimeStoreService;

    @Autowired
    private CobuildRuntimeService cobuildRuntimeService;

    @Autowired
    private CobuildLanguageDetectionService cobuildLanguageService;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * Returns without checking when the conversation does not exist or the mode would not change.
     * Otherwise Preconditions.checkState throws IllegalStateException in two cases: BUILD to PLAN
     * while the plan is ACTIVE, and PLAN to BUILD while the plan is DRAFT. When there is no
     * current plan the status is null, both flags are false, and any switch passes.
     */
    public void validateModeTransition(
        AuthCtx authCtx,
        final String projectKey,
        final String conversationId,
        final CobuildConversationMode requestedMode
    ) throws Exception {
        if (!cobuildDAO.conversationExists(projectKey, conversationId)) {
            return;
        }
        // This read is only reached after the existence check above.
        final var currentMode = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId).mode;
        if (currentMode == requestedMode) {
            return;
        }

        // A missing plan becomes a null status, so every comparison below is false rather than
        // failing on an empty Optional.
        final var planStatus = planStoreService.getCurrentPlan(authCtx, projectKey, conversationId)
            .map(plan -> plan.status)
            .orElse(null);
        final var transitionsToPlanModeWithActivePlan =
            currentMode == CobuildConversationMode.BUILD
                && requestedMode == CobuildConversationMode.PLAN
                && planStatus == CobuildPlan.PlanStatus.ACTIVE;
        final var transitionsToBuildModeWithDraftPlan =
            currentMode == CobuildConversationMode.PLAN
                && requestedMode == CobuildConversationMode.BUILD
                && planStatus == CobuildPlan.PlanStatus.DRAFT;
        Preconditions.checkState(
            !transitionsToPlanModeWithActivePlan,
            "Discard the active plan before entering plan mode"
        );
        Preconditions.checkState(
            !transitionsToBuildModeWithDraftPlan,
            "Discard the draft plan before entering build mode"
        );
    }

    /**
     * Refuses any plan that is not DRAFT by throwing from inside the update callback, before the
     * status is changed. After activation it sets BUILD mode, publishes the ACTIVE plan to the
     * stream, and only then starts executing it under the given runId.
     */
    public void approvePlan(
        AuthCtx authCtx,
        final String projectKey,
        final String conversationId,
        final String runId,
        @Nullable final GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel,
        @Nullable final String frontendId,
        final boolean isPublicApi
    ) throws Exception {
        final var plan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, currentPlan -> {
            Preconditions.checkState(
                currentPlan.status == CobuildPlan.PlanStatus.DRAFT,
                "Only a draft plan can be approved"
            );
            currentPlan.status = CobuildPlan.PlanStatus.ACTIVE;
            return currentPlan;
        });
        // ACTIVE plus BUILD is the combination that validateModeTransition later guards, so
        // switching back to PLAN is refused until this plan is discarded.
        conversationUIStoreService.setConversationMode(authCtx, projectKey, conversationId, CobuildConversationMode.BUILD);
        pubSubService.publish(new CobuildStreamUpdateEvent(
            projectKey,
            authCtx.getAssociatedDSSUser(),
            conversationId,
            CobuildBackendToFrontendPayload.PlanUpdatedPayload.updatedActivePlan(plan, frontendId)
        ));
        cobuildRuntimeService.executeCurrentPlan(
            authCtx,
            projectKey,
            conversationId,
            runId,
            intelligenceLevel,
            null,
            frontendId,
            isPublicApi
        );
    }

    /**
     * Refused while a run is active for the conversation, or when the plan is not ACTIVE. The
     * ACTIVE plan is first stored as INACTIVE, and then a DRAFT copy replaces it. Frontends
     * receive the discard of the old plan, then the draft, then an assistant message asking about
     * the edit.
     */
    public void amendPlan(
        AuthCtx authCtx,
        final String projectKey,
        final String conversationId,
        @Nullable final String frontendId
    ) throws Exception {
        Preconditions.checkState(
            !cobuildRuntimeService.hasActiveRun(conversationId),
            "Cannot amend a plan while its execution is running"
        );
        final var inactivePlan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, currentPlan -> {
            Preconditions.checkState(
                currentPlan.status == CobuildPlan.PlanStatus.ACTIVE,
                "Only an active plan can be amended"
            );
            currentPlan.status = CobuildPlan.PlanStatus.INACTIVE;
            return currentPlan;
        });
        // The copy is required because setting DRAFT on inactivePlan itself would also change the
        // object passed to discardedPlan below.
        final CobuildPlan planToAmend = JSON.deepCopy(inactivePlan);
        planToAmend.status = CobuildPlan.PlanStatus.DRAFT;
        planStoreService.replacePlan(authCtx, projectKey, conversationId, planToAmend);
        conversationUIStoreService.setAmendPlan(authCtx, projectKey, conversationId);

        sendPlanUpdate(
            CobuildBackendToFrontendPayload.PlanUpdatedPayload.discardedPlan(inactivePlan, frontendId),
            projectKey,
            authCtx,
            conversationId
        );
        // The plan sent here has DRAFT status, even though it goes through the updatedActivePlan
        // factory.
        sendPlanUpdate(
            CobuildBackendToFrontendPayload.PlanUpdatedPayload.updatedActivePlan(planToAmend, frontendId),
            projectKey,
            authCtx,
            conversationId
        );
        publishAssistantMessage(
            authCtx,
            projectKey,
            conversationId,
            frontendId,
            CobuildRuntimeService.USER_REQUESTED_EDIT_PLAN_MESSAGE
        );
    }

    /**
     * Unlike amendPlan, there is no status check, so a plan in any status is marked INACTIVE,
     * detached from the conversation, and the conversation returns to BUILD mode.
     */
    public void discardPlan(
        AuthCtx authCtx,
        final String projectKey,
        final String conversationId,
        @Nullable final String frontendId
    ) throws Exception {
        Preconditions.checkState(
            !cobuildRuntimeService.hasActiveRun(conversationId),
            "Cannot discard a plan while its execution is running"
        );
        final var inactivePlan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, currentPlan -> {
            currentPlan.status = CobuildPlan.PlanStatus.INACTIVE;
            return currentPlan;
        });
        planStoreService.detachPlan(authCtx, projectKey, conversationId);
        conversationUIStoreService.setConversationMode(authCtx, projectKey, conversationId, CobuildConversationMode.BUILD);

        sendPlanUpdate(
            CobuildBackendToFrontendPayload.PlanUpdatedPayload.discardedPlan(inactivePlan, frontendId),
            projectKey,
            authCtx,
            conversationId
        );
        // allMatch is true for an empty list, so a plan with no milestones counts as done. For
        // example, [DONE, DONE] sends the marked-done message, while any milestone in another
        // status sends the discarded message.
        final var isPlanComplete = inactivePlan.milestones.stream()
            .allMatch(milestone -> milestone.status == CobuildPlan.MilestoneStatus.DONE);
        publishAssistantMessage(
            authCtx,
            projectKey,
            conversationId,
            frontendId,
            isPlanComplete
                ? CobuildRuntimeService.USER_MARKED_PLAN_DONE_MESSAGE
                : CobuildRuntimeService.USER_DISCARDED_PLAN_MESSAGE
        );
    }

    private void sendPlanUpdate(
        CobuildBackendToFrontendPayload.PlanUpdatedPayload payload,
        final String projectKey,
        AuthCtx authCtx,
        final String conversationId
    ) {
        pubSubService.publish(new CobuildStreamUpdateEvent(
            projectKey,
            authCtx.getAssociatedDSSUser(),
            conversationId,
            payload
        ));
    }

    /**
     * Translates the message into the user's UI language and appends it to the runtime store as an
     * assistant text. It then publishes the message to the stream and sends a NEXT_STEP
     * needs-input event, so the frontend waits for the user.
     */
    private void publishAssistantMessage(
        AuthCtx authCtx,
        final String projectKey,
        final String conversationId,
        @Nullable final String frontendId,
        final CobuildRuntimeService.TranslatableString messageToTranslate
    ) {
        final var language = cobuildLanguageService.getUserLanguageForUI(authCtx);
        final var message = translationService.translateNoContext(
            language,
            messageToTranslate.key(),
            messageToTranslate.defaultValue()
        );
        runtimeStoreService.append(
            projectKey,
            conversationId,
            CobuildGatewayRequestBuilder.assistantTextMessage(message)
        );
        final var payload = new CobuildBackendToFrontendPayload.AssistantMessagePayload();
        // The message gets a newly generated run id instead of one belonging to an existing run.
        payload.runId = CobuildRuntimeService.newRunId();
        payload.frontendId = frontendId;
        payload.message = message;
        payload.isPostCancellation = false;
        final var user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, user, conversationId, payload));
        CobuildRunStateUpdateNotifier.notifyFrontend(new CobuildNeedsUserInputEvent(
            projectKey,
            user,
            conversationId,
            CobuildNeedsUserInputEvent.Type.NEXT_STEP,
            frontendId
        ), user);
    }
}
