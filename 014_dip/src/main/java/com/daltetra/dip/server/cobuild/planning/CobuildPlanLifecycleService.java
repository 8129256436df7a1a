/*
 * Moves a conversation's plan between the DRAFT, ACTIVE and INACTIVE statuses and keeps the
 * conversation mode, the stored message history and the connected frontends in step with it. Each
 * plan-changing operation first rewrites the stored plan through an atomic update whose lambda
 * checks the current status. It then adjusts the mode or amend state and publishes plan updates
 * over pub/sub. Amend and discard are refused while a run is active, and they end by recording a
 * translated assistant message and signalling the frontend that user input is awaited.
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
     * Guards mode switches and throws IllegalStateException when the plan is in the wrong status.
     * It returns quietly for a conversation that does not exist yet, or when the mode would not
     * change. For example, going from BUILD to PLAN while the plan is ACTIVE fails with the
     * "Discard the active plan" message.
     */
    public void validateModeTransition(AuthCtx authCtx, String projectKey, String conversationId, CobuildConversationMode requestedMode) throws Exception {
        if (!cobuildDAO.conversationExists(projectKey, conversationId)) {
            return;
        }

        CobuildConversationMode currentMode = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId).mode;
        if (currentMode == requestedMode) {
            return;
        }

        // With no current plan the status is null, and neither check below can match it.
        CobuildPlan.PlanStatus planStatus = planStoreService.getCurrentPlan(authCtx, projectKey, conversationId)
                .map((plan) -> plan.status)
                .orElse(null);
        boolean transitionsToPlanModeWithActivePlan = currentMode == CobuildConversationMode.BUILD
                && requestedMode == CobuildConversationMode.PLAN
                && planStatus == CobuildPlan.PlanStatus.ACTIVE;
        boolean transitionsToBuildModeWithDraftPlan = currentMode == CobuildConversationMode.PLAN
                && requestedMode == CobuildConversationMode.BUILD
                && planStatus == CobuildPlan.PlanStatus.DRAFT;
        Preconditions.checkState(!transitionsToPlanModeWithActivePlan, "Discard the active plan before entering plan mode");
        Preconditions.checkState(!transitionsToBuildModeWithDraftPlan, "Discard the draft plan before entering build mode");
    }

    public void approvePlan(
            AuthCtx authCtx,
            String projectKey,
            String conversationId,
            String runId,
            @Nullable GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel,
            @Nullable String frontendId,
            boolean isPublicApi
    ) throws Exception {
        // The status check runs inside the atomic update, so a plan that is not a draft throws
        // before the mode is changed, anything is published or execution starts.
        CobuildPlan plan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, (currentPlan) -> {
            Preconditions.checkState(currentPlan.status == CobuildPlan.PlanStatus.DRAFT, "Only a draft plan can be approved");
            currentPlan.status = CobuildPlan.PlanStatus.ACTIVE;
            return currentPlan;
        });
        // Build mode is set here to match the now ACTIVE plan; validateModeTransition would then
        // refuse a return to PLAN until the plan is discarded.
        conversationUIStoreService.setConversationMode(authCtx, projectKey, conversationId, CobuildConversationMode.BUILD);
        pubSubService.publish(new CobuildStreamUpdateEvent(
                projectKey,
                authCtx.getAssociatedDSSUser(),
                conversationId,
                CobuildBackendToFrontendPayload.PlanUpdatedPayload.updatedActivePlan(plan, frontendId)
        ));
        // Execution is started only after the approved status and mode are stored and the frontend
        // has been sent the active plan.
        cobuildRuntimeService.executeCurrentPlan(authCtx, projectKey, conversationId, runId, intelligenceLevel, null, frontendId, isPublicApi);
    }

    public void amendPlan(AuthCtx authCtx, String projectKey, String conversationId, @Nullable String frontendId) throws Exception {
        // The run check comes first, so a plan whose execution is running is left untouched.
        Preconditions.checkState(!cobuildRuntimeService.hasActiveRun(conversationId), "Cannot amend a plan while its execution is running");

        // Only an ACTIVE plan passes. Its stored status is set to INACTIVE, and the returned plan
        // is what is later published as discarded.
        CobuildPlan inactivePlan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, (currentPlan) -> {
            Preconditions.checkState(currentPlan.status == CobuildPlan.PlanStatus.ACTIVE, "Only an active plan can be amended");
            currentPlan.status = CobuildPlan.PlanStatus.INACTIVE;
            return currentPlan;
        });
        // The copy, switched to DRAFT, replaces the stored plan, so the conversation now holds an
        // editable draft with the same content.
        CobuildPlan planToAmend = JSON.deepCopy(inactivePlan);
        planToAmend.status = CobuildPlan.PlanStatus.DRAFT;
        planStoreService.replacePlan(authCtx, projectKey, conversationId, planToAmend);
        conversationUIStoreService.setAmendPlan(authCtx, projectKey, conversationId);

        // Frontends first receive the old plan as discarded, then the new draft as the updated
        // plan, in that order.
        sendPlanUpdate(CobuildBackendToFrontendPayload.PlanUpdatedPayload.discardedPlan(inactivePlan, frontendId), projectKey, authCtx, conversationId);
        sendPlanUpdate(CobuildBackendToFrontendPayload.PlanUpdatedPayload.updatedActivePlan(planToAmend, frontendId), projectKey, authCtx, conversationId);
        publishAssistantMessage(authCtx, projectKey, conversationId, frontendId, CobuildRuntimeService.USER_REQUESTED_EDIT_PLAN_MESSAGE);
    }

    /**
     * Unlike approve and amend, there is no status check here, so a plan in any status can be
     * discarded as long as no run is active.
     */
    public void discardPlan(AuthCtx authCtx, String projectKey, String conversationId, @Nullable String frontendId) throws Exception {
        Preconditions.checkState(!cobuildRuntimeService.hasActiveRun(conversationId), "Cannot discard a plan while its execution is running");

        CobuildPlan inactivePlan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, (currentPlan) -> {
            currentPlan.status = CobuildPlan.PlanStatus.INACTIVE;
            return currentPlan;
        });
        // After being marked INACTIVE the plan is detached from the conversation, and the mode
        // falls back to BUILD.
        planStoreService.detachPlan(authCtx, projectKey, conversationId);
        conversationUIStoreService.setConversationMode(authCtx, projectKey, conversationId, CobuildConversationMode.BUILD);
        sendPlanUpdate(CobuildBackendToFrontendPayload.PlanUpdatedPayload.discardedPlan(inactivePlan, frontendId), projectKey, authCtx, conversationId);

        // allMatch is true for an empty milestone list, so a plan without milestones counts as
        // complete. For example, milestones [DONE, DONE] select the "marked done" message, while
        // any milestone not DONE selects the "discarded" message.
        boolean isPlanComplete = inactivePlan.milestones.stream().allMatch((m) -> m.status == CobuildPlan.MilestoneStatus.DONE);
        publishAssistantMessage(
                authCtx,
                projectKey,
                conversationId,
                frontendId,
                isPlanComplete ? CobuildRuntimeService.USER_MARKED_PLAN_DONE_MESSAGE : CobuildRuntimeService.USER_DISCARDED_PLAN_MESSAGE
        );
    }

    /**
     * Wraps a plan payload in a stream update event for the conversation, addressed to the user
     * bound to authCtx.
     */
    private void sendPlanUpdate(
            CobuildBackendToFrontendPayload.PlanUpdatedPayload payload,
            String projectKey,
            AuthCtx authCtx,
            String conversationId
    ) {
        pubSubService.publish(new CobuildStreamUpdateEvent(
                projectKey,
                authCtx.getAssociatedDSSUser(),
                conversationId,
                payload
        ));
    }

    /**
     * Translates the message into the user's UI language, falling back to its default value, and
     * stores it in the runtime history as assistant text. It then pushes it to the frontend and
     * ends with a NEXT_STEP event so the UI waits for the user's next action.
     */
    private void publishAssistantMessage(
            AuthCtx authCtx,
            String projectKey,
            String conversationId,
            @Nullable String frontendId,
            CobuildRuntimeService.TranslatableString messageToTranslate
    ) {
        String language = cobuildLanguageService.getUserLanguageForUI(authCtx);
        String message = translationService.translateNoContext(language, messageToTranslate.key(), messageToTranslate.defaultValue());
        // Appending to the runtime store puts the message in the conversation history next to the
        // other assistant text.
        runtimeStoreService.append(projectKey, conversationId, CobuildGatewayRequestBuilder.assistantTextMessage(message));

        CobuildBackendToFrontendPayload.AssistantMessagePayload payload = new CobuildBackendToFrontendPayload.AssistantMessagePayload();
        // A fresh run id is generated for this standalone message instead of reusing the id of an
        // execution run.
        payload.runId = CobuildRuntimeService.newRunId();
        payload.frontendId = frontendId;
        payload.message = message;
        payload.isPostCancellation = false;

        String user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, user, conversationId, payload));
        // This notification is sent after the message event, so the frontend gets the text before
        // being told that user input is needed.
        CobuildRunStateUpdateNotifier.notifyFrontend(
                new CobuildNeedsUserInputEvent(projectKey, user, conversationId, CobuildNeedsUserInputEvent.Type.NEXT_STEP, frontendId),
                user
        );
    }
}
