/*
 * Drives a conversation's plan through approval, amendment and discard, keeping the stored plan,
 * the conversation mode and the frontend in step. Each action first changes the plan's status
 * through the plan store's atomic update, then adjusts the conversation state and publishes stream
 * update events for the frontend. Approval switches the conversation to build mode and starts
 * executing the plan. Amendment and discard refuse to proceed while an execution is active, and
 * both end by posting a translated assistant message. validateModeTransition is a separate guard
 * that rejects mode switches contradicting the current plan's status.
 */
package com.daltetra.dip.server.cobuild.planning;

import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildGatewayRequestBuilder;
import com.daltetra.dip.server.cobuild.runtime.CobuildLanguageDetectionService;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildPlanLifecycleService {
    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired private CobuildDAO cobuildDAO;
    @Autowired private CobuildPlanStoreService planStoreService;
    @Autowired private CobuildConversationRuntimeStoreService runtimeStoreService;
    @Autowired private CobuildRuntimeService cobuildRuntimeService;
    @Autowired private CobuildLanguageDetectionService cobuildLanguageService;
    @Autowired private TranslationService translationService;
    @Autowired private PubSubService pubSubService;

    /**
     * Returns silently when the conversation is not stored yet or the mode is unchanged; otherwise
     * it throws IllegalStateException in two cases. For example, BUILD to PLAN with an ACTIVE plan
     * throws, while BUILD to PLAN with a DRAFT or INACTIVE plan, or with no plan, passes.
     */
    public void validateModeTransition(AuthCtx authCtx, String projectKey, String conversationId,
                                       CobuildConversationMode requestedMode) throws Exception {
        if (!cobuildDAO.conversationExists(projectKey, conversationId)) {
            return;
        }
        CobuildConversationMode currentMode = conversationUIStoreService.getConversationUnsafe(projectKey, conversationId).mode;
        if (currentMode == requestedMode) {
            return;
        }
        // Null when no plan is attached or the attached id has no stored plan, so neither check
        // below can fire.
        CobuildPlan.PlanStatus planStatus = planStoreService.getCurrentPlan(authCtx, projectKey, conversationId)
                .map(p -> p.status)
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

    public void approvePlan(AuthCtx authCtx, String projectKey, String conversationId, String runId,
                            @Nullable GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel, @Nullable String frontendId, boolean isPublicApi) throws Exception {
        // The status check throws inside the update, before anything is saved, so approving an
        // ACTIVE or INACTIVE plan leaves it untouched; with no attached plan, atomicUpdate itself
        // throws.
        CobuildPlan plan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, currentPlan -> {
            Preconditions.checkState(currentPlan.status == CobuildPlan.PlanStatus.DRAFT,
                    "Only a draft plan can be approved");
            currentPlan.status = CobuildPlan.PlanStatus.ACTIVE;
            return currentPlan;
        });
        conversationUIStoreService.setConversationMode(authCtx, projectKey, conversationId, CobuildConversationMode.BUILD);
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getAssociatedDSSUser(), conversationId,
                CobuildBackendToFrontendPayload.PlanUpdatedPayload.updatedActivePlan(plan, frontendId)));
        // Runs last, after the plan is saved as ACTIVE, the mode is BUILD and the active plan has
        // been published.
        cobuildRuntimeService.executeCurrentPlan(authCtx, projectKey, conversationId, runId, intelligenceLevel, null, frontendId, isPublicApi);
    }

    public void amendPlan(AuthCtx authCtx, String projectKey, String conversationId, @Nullable String frontendId) throws Exception {
        Preconditions.checkState(!cobuildRuntimeService.hasActiveRun(conversationId),
                "Cannot amend a plan while its execution is running");
        // The retired plan keeps its id and stays stored as INACTIVE; only the copy below becomes
        // current.
        CobuildPlan inactivePlan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, currentPlan -> {
            Preconditions.checkState(currentPlan.status == CobuildPlan.PlanStatus.ACTIVE,
                    "Only an active plan can be amended");
            currentPlan.status = CobuildPlan.PlanStatus.INACTIVE;
            return currentPlan;
        });
        // The deep copy keeps inactivePlan unchanged for the discarded payload. replacePlan then
        // gives the copy a new id and points the conversation at it. Replace avoids the
        // already-attached check that attach would hit, since the old plan is still current here.
        CobuildPlan planToAmend = JSON.deepCopy(inactivePlan);
        planToAmend.status = CobuildPlan.PlanStatus.DRAFT;
        planStoreService.replacePlan(authCtx, projectKey, conversationId, planToAmend);
        conversationUIStoreService.setAmendPlan(authCtx, projectKey, conversationId);
        // The discarded payload goes out before the new draft, so the frontend sees the old plan
        // removed before the copy appears.
        sendPlanUpdate(CobuildBackendToFrontendPayload.PlanUpdatedPayload.discardedPlan(inactivePlan, frontendId), projectKey, authCtx, conversationId);
        sendPlanUpdate(CobuildBackendToFrontendPayload.PlanUpdatedPayload.updatedActivePlan(planToAmend, frontendId), projectKey, authCtx, conversationId);
        publishAssistantMessage(authCtx, projectKey, conversationId, frontendId, CobuildRuntimeService.USER_REQUESTED_AMEND_PLAN_MESSAGE);
    }

    public void discardPlan(AuthCtx authCtx, String projectKey, String conversationId, @Nullable String frontendId) throws Exception {
        Preconditions.checkState(!cobuildRuntimeService.hasActiveRun(conversationId),
                "Cannot discard a plan while its execution is running");
        // Unlike amend, any status is accepted here; a missing plan still makes atomicUpdate throw
        // before detaching.
        CobuildPlan inactivePlan = planStoreService.atomicUpdate(authCtx, projectKey, conversationId, currentPlan -> {
            currentPlan.status = CobuildPlan.PlanStatus.INACTIVE;
            return currentPlan;
        });
        // Only clears the current plan pointer; the INACTIVE plan record stays stored.
        planStoreService.detachPlan(authCtx, projectKey, conversationId);
        conversationUIStoreService.setConversationMode(authCtx, projectKey, conversationId, CobuildConversationMode.BUILD);
        sendPlanUpdate(CobuildBackendToFrontendPayload.PlanUpdatedPayload.discardedPlan(inactivePlan, frontendId), projectKey, authCtx, conversationId);
        publishAssistantMessage(authCtx, projectKey, conversationId, frontendId, CobuildRuntimeService.USER_DISCARDED_PLAN_MESSAGE);
    }

    private void sendPlanUpdate(CobuildBackendToFrontendPayload.PlanUpdatedPayload payload, String projectKey, AuthCtx authCtx, String conversationId) {
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getAssociatedDSSUser(), conversationId, payload));
    }

    /**
     * Translates the message into the user's UI language from its key and default text, appends it
     * to the runtime store as an assistant text message, then publishes the same text to the
     * frontend.
     */
    private void publishAssistantMessage(AuthCtx authCtx, String projectKey, String conversationId, @org.jetbrains.annotations.Nullable String frontendId, CobuildRuntimeService.TranslatableString messageToTranslate) {
        String language = cobuildLanguageService.getUserLanguageForUI(authCtx);
        String message = translationService.translateNoContext(language, messageToTranslate.key(), messageToTranslate.defaultValue());
        runtimeStoreService.append(projectKey, conversationId, CobuildGatewayRequestBuilder.assistantTextMessage(message));
        CobuildBackendToFrontendPayload.AssistantMessagePayload payload = new CobuildBackendToFrontendPayload.AssistantMessagePayload();
        // A fresh run id that is not linked to any execution run, since the message follows a user
        // action rather than a run.
        payload.runId = CobuildRuntimeService.newRunId();
        payload.frontendId = frontendId;
        payload.message = message;
        payload.isPostCancellation = false;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getAssociatedDSSUser(), conversationId, payload));
    }
}
