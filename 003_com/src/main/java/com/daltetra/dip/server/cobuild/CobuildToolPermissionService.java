/*
 * Gates Cobuild tool calls behind user consent. authorize allows a call at once when a global flag
 * is set, when no permission definition is given, or when a project, prompt or conversation grant
 * already covers the definition's group. Otherwise it registers a pending request holding a
 * future, records and publishes it to the user's stream, and blocks the tool thread on that
 * future. The request is settled by applyUserDecision, by cancelAll for its conversation, by
 * interruption of the waiting thread, or by a 24-hour timeout that denies it. Every path first
 * removes the request from the shared pending list, so whichever path removes it first is the one
 * that acts on it.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildToolPermissionService {
    /**
     * Upper bound on how long authorize blocks; once it passes, register completes the future with
     * DENY.
     */
    private static final long PERMISSION_REQUEST_TIMEOUT_HOURS = 24;

    /**
     * Answers a user can give to a permission prompt; only those listed in a definition's
     * allowedChoices are accepted by applyUserDecision.
     */
    @UIModel
    public enum DecisionChoice {
        /**
         * Stores no grant, so the next call for the same group prompts again.
         */
        ALLOW_ONCE,
        /**
         * Stores a grant keyed by the current run id.
         */
        ALLOW_FOR_PROMPT,
        /**
         * Stores a grant under a fixed marker in place of the run id.
         */
        ALLOW_FOR_CONVERSATION,
        // Grant a project-scoped permission for the group — skips future
        // permission prompts for the same group on the same project.
        ALLOW_FOR_PROJECT,
        /**
         * Makes authorize throw CobuildPermissionDeniedException; it is also the value used for
         * timeouts, interrupts and cancellation.
         */
        DENY
    }

    /**
     * Values accepted by setToolPermissionSetting: ASK clears the stored project grant,
     * ALLOW_FOR_PROJECT sets it.
     */
    public enum ToolPermissionSettingState {
        ASK,
        ALLOW_FOR_PROJECT
    }

    /**
     * applyUserDecision looks the request up by its own permissionId argument, not by this field.
     */
    public record PermissionDecision(String permissionId, DecisionChoice choice) {
    }

    /**
     * One outstanding question to the user; the future is what authorize blocks on, and completing
     * it with any choice releases the tool thread.
     */
    public record PendingPermissionRequest(
            String permissionId,
            String toolName,
            String actionDescription,
            CobuildToolPermissionDefinition definition,
            CobuildTool.ToolExecutionContext executionContext,
            CompletableFuture<PermissionDecision> future
    ) {
    }

    /**
     * Shared between the tool thread and whichever thread settles a request; every access goes
     * through the synchronized helpers below, which also keep out two entries with the same
     * conversation, run and request ids.
     */
    private final List<PendingPermissionRequest> pendingPermissionRequests = new ArrayList<>();

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private TranslationService translationService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UserSettingsService userSettingsService;

    /**
     * Returns normally when the tool may run and throws CobuildPermissionDeniedException on a
     * denial; when a prompt is needed it blocks the caller until the request is settled.
     */
    public void authorize(
            CobuildTool.ToolExecutionContext executionContext,
            String toolName,
            String actionDescription,
            @Nullable CobuildToolPermissionDefinition definition
    ) throws Exception {
        // When this boolean parameter is true every tool is allowed without any check or prompt.
        if (DKUApp.getParams().getBoolParam("dku.cobuild.yolomode", false)) {
            return;
        }
        // A tool with no permission definition needs no consent.
        if (definition == null) {
            return;
        }

        // Only ASK definitions prompt; for any other mode the method falls through to the end and
        // the tool is allowed.
        if (definition.toolMode() == CobuildToolPermissionDefaultMode.ASK) {
            // A persisted per-user project grant is checked first, then the conversation store's
            // prompt or conversation grants for the same group.
            if (userHasProjectToolPermissionGrant(executionContext.authCtx(), executionContext.projectKey(), definition.group())) {
                return;
            }

            if (conversationUIStoreService.hasPromptOrConversationToolPermissionGrant(
                    executionContext.projectKey(),
                    executionContext.conversationId(),
                    executionContext.runId(),
                    definition.group()
            )) {
                return;
            }

            // The description is sent to the user with the prompt, so a blank one is rejected
            // before anything is registered or published.
            if (StringUtils.isBlank(actionDescription)) {
                throw new IllegalArgumentException("Tool must expose an activity description for permission request");
            }

            // register also arms the 24-hour DENY timeout, and throws if a request with the same
            // conversation, run and request ids is already pending.
            PendingPermissionRequest pendingRequest = register(executionContext, toolName, actionDescription, definition);
            logger.debug(
                    "Tool permission request permissionId=" + pendingRequest.permissionId
                            + " toolName=" + toolName
                            + " group=" + definition.group()
            );
            // Published before blocking so the prompt can be shown; from here on the conversation
            // is marked as waiting.
            recordAndBroadcastPermissionRequest(executionContext.authCtx(), pendingRequest);

            final PermissionDecision decision;
            try {
                // No timeout of its own here; the DENY completion scheduled in register bounds the
                // wait.
                decision = pendingRequest.future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see the interruption.
                Thread.currentThread().interrupt();
                // Only a non-null removal records the DENY and completes the future; a null means
                // another path already settled the request.
                PendingPermissionRequest removedRequest = removePermissionRequest(pendingRequest.permissionId());
                if (removedRequest != null) {
                    PermissionDecision denied = new PermissionDecision(removedRequest.permissionId(), DecisionChoice.DENY);
                    recordAndBroadcastPermissionResponse(executionContext.authCtx(), removedRequest, denied);
                    finishPermissionRequest(removedRequest, denied);
                }
                throw new CobuildPermissionDeniedException(permissionDeniedMessage());
            } catch (ExecutionException e) {
                logger.error("Tool permission request failed", e);
                // Reached only if the future completes exceptionally; the cause's message is
                // carried into the wrapped exception.
                throw new RuntimeException("Tool permission request failed: " + e.getCause().getMessage(), e);
            }
            logger.debug(
                    "Tool permission decision permissionId=" + decision.permissionId()
                            + " toolName=" + toolName
                            + " group=" + pendingRequest.definition().group()
                            + " choice=" + decision.choice()
            );
            // Every choice other than DENY, including those that stored a grant, lets the tool
            // proceed.
            if (decision.choice() == DecisionChoice.DENY) {
                throw new CobuildPermissionDeniedException(permissionDeniedMessage());
            }
            return;
        }

    }

    /**
     * Settles a pending request with the user's answer. Returns false when the id is not pending
     * or the choice is not among the definition's allowed choices; in the latter case the waiting
     * tool still receives a DENY.
     */
    public boolean applyUserDecision(String permissionId, PermissionDecision decision) {
        // Removing first means a later timeout hook or cancelAll finds nothing and does not act a
        // second time.
        PendingPermissionRequest request = removePermissionRequest(permissionId);
        if (request == null) {
            logger.warn("No pending tool permission request found for permissionId=" + permissionId);
            return false;
        }

        if (!request.definition.allowedChoices().contains(decision.choice())) {
            logger.warn(
                    "Unsupported tool permission decision permissionId=" + permissionId
                            + " group=" + request.definition.group()
                            + " choice=" + decision.choice()
            );
            finishPermissionRequest(request, new PermissionDecision(decision.permissionId(), DecisionChoice.DENY));
            return false;
        }
        // Grants are stored before the future completes, so they exist by the time the tool thread
        // resumes; a failed store is only logged.
        applyDecisionSideEffects(request, decision);
        finishPermissionRequest(request, decision);
        return true;
    }

    /**
     * Denies every pending request of the conversation: each gets a recorded and published DENY
     * response, and its waiting authorize call throws CobuildPermissionDeniedException.
     */
    public void cancelAll(String conversationId) {
        List<PendingPermissionRequest> requests = removePermissionRequestsForConversation(conversationId);
        requests.forEach(request -> {
            PermissionDecision decision = new PermissionDecision(request.permissionId(), DecisionChoice.DENY);
            recordAndBroadcastPermissionResponse(
                    request.executionContext.authCtx(),
                    request,
                    decision
            );
            finishPermissionRequest(request, decision);
        });
    }

    /**
     * Turns a wider allow into a stored grant: prompt and conversation grants go to the
     * conversation store, project grants to the user's settings. DENY matches no branch and stores
     * nothing.
     */
    private void applyDecisionSideEffects(PendingPermissionRequest request, PermissionDecision decision) {
        if (decision.choice() == DecisionChoice.ALLOW_ONCE) {
            return;
        }
        if (decision.choice() == DecisionChoice.ALLOW_FOR_PROMPT) {
            // Each store failure is logged and swallowed, so the user's allow still completes the
            // request.
            try {
                conversationUIStoreService.grantPromptOrConversationToolPermission(
                        request.executionContext().projectKey(),
                        request.executionContext().conversationId(),
                        request.executionContext().runId(),
                        request.definition().group()
                );
            } catch (Exception e) {
                logger.warn(
                        "Failed to persist prompt-scoped Cobuild tool permission grant permissionId=" + request.permissionId
                                + " group=" + request.definition.group()
                                + " runId=" + request.executionContext().runId(),
                        e
                );
            }
            return;
        }
        if (decision.choice() == DecisionChoice.ALLOW_FOR_CONVERSATION) {
            try {
                conversationUIStoreService.grantPromptOrConversationToolPermission(
                        request.executionContext().projectKey(),
                        request.executionContext().conversationId(),
                        "__FULL_CONVERSATION__",
                        request.definition().group()
                );
            } catch (Exception e) {
                logger.warn(
                        "Failed to persist conversation-scoped Cobuild tool permission grant permissionId=" + request.permissionId
                                + " group=" + request.definition.group(),
                        e
                );
            }
            return;
        }
        if (decision.choice() == DecisionChoice.ALLOW_FOR_PROJECT) {
            try {
                setToolPermissionSetting(
                        request.executionContext().authCtx(),
                        request.executionContext().projectKey(),
                        request.definition().group(),
                        ToolPermissionSettingState.ALLOW_FOR_PROJECT
                );
            } catch (Exception e) {
                logger.warn(
                        "Failed to persist project-scoped Cobuild tool permission grant permissionId=" + request.permissionId
                                + " group=" + request.definition.group(),
                        e
                );
            }
        }
    }

    /**
     * Completing the future wakes the blocked authorize call; the waiting flag set when the
     * request was published is then cleared for the run.
     */
    private void finishPermissionRequest(PendingPermissionRequest request, PermissionDecision decision) {
        request.future().complete(decision);
        CobuildTool.ToolExecutionContext executionContext = request.executionContext();
        conversationUIStoreService.setConversationWaiting(
                executionContext.authCtx(),
                executionContext.projectKey(),
                executionContext.conversationId(),
                executionContext.runId(),
                false
        );
    }

    /**
     * Acts for the login derived from authCtx; ASK maps to clearing the grant.
     */
    public void setToolPermissionSetting(
            AuthCtx authCtx,
            String projectKey,
            String group,
            ToolPermissionSettingState state
    ) throws Exception {
        updateProjectToolPermissionGrant(
                authCtx,
                projectKey,
                group,
                state == ToolPermissionSettingState.ALLOW_FOR_PROJECT
        );
    }

    /**
     * Public read of the same per-user project grant that authorize checks first.
     */
    public boolean isProjectToolPermissionAllowed(AuthCtx authCtx, String projectKey, String group) throws Exception {
        return userHasProjectToolPermissionGrant(authCtx, projectKey, group);
    }

    /**
     * Persists the request event and marks the conversation as waiting, then publishes the same
     * data to the user's stream. A persistence failure is logged and the publish still happens.
     */
    private void recordAndBroadcastPermissionRequest(AuthCtx authCtx, PendingPermissionRequest request) {
        String localizedMessage = localizePermissionMessage(authCtx, request.definition());
        String localizedTooltip = localizePermissionTooltip(authCtx, request.definition());
        // Keep compact group id for logic and persistence, but expose localized UI text to the frontend.
        var event = new CobuildConversationRecord.Event.ToolPermissionRequestEvent(
                request.permissionId,
                request.toolName,
                request.actionDescription,
                request.definition.group(),
                localizedMessage,
                localizedTooltip,
                request.definition().allowedChoices()
        );
        CobuildTool.ToolExecutionContext executionContext = request.executionContext();
        // frontendId is set on both the stored event and the published payload.
        event.frontendId = executionContext.frontendId();
        try {
            conversationUIStoreService.appendEvent(
                    executionContext.projectKey(),
                    executionContext.conversationId(),
                    authCtx,
                    event,
                    null
            );
            conversationUIStoreService.setConversationWaiting(
                    authCtx,
                    executionContext.projectKey(),
                    executionContext.conversationId(),
                    executionContext.runId(),
                    true
            );
        } catch (Exception e) {
            logger.warn("Failed to persist ToolPermissionRequestEvent", e);
        }

        var payload = new CobuildBackendToFrontendPayload.ToolPermissionRequestPayload(
                request.permissionId,
                request.toolName,
                request.actionDescription,
                request.definition.group(),
                localizedMessage,
                localizedTooltip,
                request.definition().allowedChoices()
        );
        payload.frontendId = executionContext.frontendId();
        // The stream event is addressed by project, associated user and conversation.
        String user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(executionContext.projectKey(), user, executionContext.conversationId(), payload));
    }

    /**
     * Mirrors the request broadcast for the outcome: one payload object is stored inside the
     * response event and wrapped again for publishing.
     */
    private void recordAndBroadcastPermissionResponse(
            AuthCtx authCtx,
            PendingPermissionRequest request,
            PermissionDecision permissionDecision
    ) {
        CobuildTool.ToolExecutionContext executionContext = request.executionContext();
        var frontendPayload = new CobuildFrontendPayload.ToolPermissionResponsePayload();
        frontendPayload.permissionId = request.permissionId;
        frontendPayload.choice = permissionDecision.choice();
        frontendPayload.frontendId = executionContext.frontendId();
        var event = new CobuildConversationRecord.Event.ToolPermissionResponseEvent(frontendPayload);
        try {
            conversationUIStoreService.appendEvent(
                    executionContext.projectKey(),
                    executionContext.conversationId(),
                    authCtx,
                    event,
                    null
            );
        } catch (Exception e) {
            logger.warn("Failed to persist ToolPermissionResponseEvent", e);
        }

        var payload = new CobuildBackendToFrontendPayload.ToolPermissionResponsePayload(frontendPayload);
        String user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(executionContext.projectKey(), user, executionContext.conversationId(), payload));
    }

    /**
     * A blank message throws IllegalStateException, which propagates out of authorize.
     */
    private String localizePermissionMessage(AuthCtx authCtx, CobuildToolPermissionDefinition definition) {
        if (StringUtils.isBlank(definition.message())) {
            throw new IllegalStateException("Missing permission message for Cobuild permission group: " + definition.group());
        }
        return localizePermissionText(authCtx, definition.messageTranslationKey(), definition.message());
    }

    /**
     * A null definition or null tooltip gives null, so tooltips are optional, unlike messages.
     */
    public @Nullable String localizePermissionTooltip(
            AuthCtx authCtx,
            @Nullable CobuildToolPermissionDefinition definition
    ) {
        if (definition == null || definition.tooltip() == null) {
            return null;
        }
        return localizePermissionText(authCtx, definition.tooltipTranslationKey(), definition.tooltip());
    }

    /**
     * Looks the definition up by group name for callers that hold only the group.
     */
    public @Nullable String getLocalizedPermissionTooltip(AuthCtx authCtx, String group) {
        return localizePermissionTooltip(authCtx, CobuildPermissionGroups.definitionForGroup(group));
    }

    /**
     * With no translation key the raw text is returned without reading user settings; otherwise
     * the user's language is read in a read transaction and the translation falls back to the raw
     * text.
     */
    private String localizePermissionText(AuthCtx authCtx, @Nullable String translationKey, String fallbackText) {
        if (translationKey == null) {
            return fallbackText;
        }
        String user = authCtx.getAssociatedDSSUser();
        String lang;
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            lang = userSettingsService.getLangForUser(user);
        }
        return translationService.translateNoContext(lang, translationKey, fallbackText);
    }

    /**
     * A user with no resolvable login never has a project grant.
     */
    private boolean userHasProjectToolPermissionGrant(AuthCtx authCtx, String projectKey, String group) throws Exception {
        String userLogin = getUserLogin(authCtx);
        if (userLogin == null) {
            return false;
        }
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            return userSettingsService.hasCobuildProjectToolPermissionGrant(userLogin, projectKey, group);
        }
    }

    /**
     * Sets or clears a per-user project grant; a null login makes it a no-op.
     */
    public void updateProjectToolPermissionGrant(
            AuthCtx authCtx,
            String projectKey,
            String group,
            boolean allowed
    ) throws Exception {
        String userLogin = getUserLogin(authCtx);
        if (userLogin == null) {
            return;
        }
        // Inside an attached transaction the write joins it and is committed by its owner;
        // otherwise a write transaction is opened as the logged-in user and committed here with a
        // message naming the action, group, project and user.
        if (TransactionContext.hasAttachedTransaction()) {
            userSettingsService.setCobuildProjectToolPermissionGrant(userLogin, projectKey, group, allowed);
            return;
        }
        try (var transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            userSettingsService.setCobuildProjectToolPermissionGrant(userLogin, projectKey, group, allowed);
            String action = allowed ? "Grant" : "Clear";
            transaction.commit(action + " project-scoped Cobuild tool permission " + group + " on " + projectKey + " for user " + userLogin);
        }
    }

    /**
     * Prefers the associated user and falls back to the context's identifier; a null context
     * yields null.
     */
    private static @Nullable String getUserLogin(AuthCtx authCtx) {
        if (authCtx == null) {
            return null;
        }
        return authCtx.getAssociatedDSSUser() != null
                ? authCtx.getAssociatedDSSUser()
                : authCtx.getIdentifier();
    }

    /**
     * Registers the request and arms its lifecycle: completeOnTimeout returns the same future, so
     * the whenComplete hook runs on every completion. The hook acts only if the request is still
     * pending, which it is not after applyUserDecision, cancelAll or an interrupt, since those
     * remove it first.
     */
    private PendingPermissionRequest register(
            CobuildTool.ToolExecutionContext executionContext,
            String toolName,
            String actionDescription,
            CobuildToolPermissionDefinition definition
    ) {
        PendingPermissionRequest request = createAndRegisterPermissionRequest(
                executionContext,
                toolName,
                actionDescription,
                definition
        );

        request.future()
                .completeOnTimeout(
                        new PermissionDecision(request.permissionId(), DecisionChoice.DENY),
                        PERMISSION_REQUEST_TIMEOUT_HOURS,
                        TimeUnit.HOURS
                )
                .whenComplete((result, ex) -> {
                    // Removing here claims the request; null means another path already settled
                    // it.
                    PendingPermissionRequest removedRequest = removePermissionRequest(request.permissionId());
                    if (removedRequest == null) {
                        return;
                    }
                    // Exceptional completion only clears the waiting flag; no response event is
                    // recorded.
                    if (ex != null) {
                        logger.warn(
                                "Tool permission request completed exceptionally permissionId=" + removedRequest.permissionId
                                        + " toolName=" + removedRequest.toolName
                                        + " group=" + removedRequest.definition.group(),
                                ex
                        );
                        conversationUIStoreService.setConversationWaiting(
                                removedRequest.executionContext().authCtx(),
                                removedRequest.executionContext().projectKey(),
                                removedRequest.executionContext().conversationId(),
                                removedRequest.executionContext().runId(),
                                false
                        );
                        return;
                    }
                    // Still pending with a DENY result means the timeout fired, since the other
                    // DENY paths remove the request before completing it. Example: a prompt left
                    // unanswered for 24 hours is logged, a DENY response is recorded and
                    // published, and the run stops waiting.
                    if (result != null && result.choice() == DecisionChoice.DENY) {
                        logger.warn(
                                "Tool permission request timed out after " + PERMISSION_REQUEST_TIMEOUT_HOURS + "h"
                                        + " permissionId=" + removedRequest.permissionId
                                        + " toolName=" + removedRequest.toolName
                                        + " group=" + removedRequest.definition.group()
                        );
                        recordAndBroadcastPermissionResponse(
                                removedRequest.executionContext().authCtx(),
                                removedRequest,
                                result
                        );
                        conversationUIStoreService.setConversationWaiting(
                                removedRequest.executionContext().authCtx(),
                                removedRequest.executionContext().projectKey(),
                                removedRequest.executionContext().conversationId(),
                                removedRequest.executionContext().runId(),
                                false
                        );
                    }
                });
        return request;
    }

    /**
     * Synchronized so the duplicate check and the add happen as one step; two concurrent prompts
     * with the same conversation, run and request ids cannot both register.
     */
    private synchronized PendingPermissionRequest createAndRegisterPermissionRequest(
            CobuildTool.ToolExecutionContext executionContext,
            String toolName,
            String actionDescription,
            CobuildToolPermissionDefinition definition
    ) {
        if (getPermissionRequest(executionContext.conversationId(), executionContext.runId(), executionContext.requestId()) != null) {
            throw new IllegalArgumentException("Cannot register a tool permission request for {conversationId=%s, runId=%s, requestId=%s} because another already exists".formatted(executionContext.conversationId(), executionContext.runId(), executionContext.requestId()));
        }

        PendingPermissionRequest request = new PendingPermissionRequest(
                UUID.randomUUID().toString(),
                toolName,
                actionDescription,
                definition,
                executionContext,
                new CompletableFuture<>()
        );
        pendingPermissionRequests.add(request);
        return request;
    }

    /**
     * First pending request matching all three ids, or null.
     */
    private synchronized PendingPermissionRequest getPermissionRequest(String conversationId, String runId, String requestId) {
        return pendingPermissionRequests.stream().filter(
                request -> request.executionContext().conversationId().equals(conversationId)
                        && request.executionContext().runId().equals(runId)
                        && request.executionContext().requestId().equals(requestId)
        ).findFirst().orElse(null);
    }

    /**
     * Removes and returns the request with this id, or null if none is pending; callers use the
     * null to tell that another path got there first.
     */
    private synchronized PendingPermissionRequest removePermissionRequest(String permissionId) {
        PendingPermissionRequest request = pendingPermissionRequests.stream().filter(
                candidate -> candidate.permissionId().equals(permissionId)
        ).findFirst().orElse(null);
        if (request != null) {
            pendingPermissionRequests.remove(request);
        }
        return request;
    }

    /**
     * Removes all of the conversation's requests in one synchronized step and returns them, so
     * cancelAll answers them outside the lock.
     */
    private synchronized List<PendingPermissionRequest> removePermissionRequestsForConversation(String conversationId) {
        List<PendingPermissionRequest> requests = pendingPermissionRequests.stream()
                .filter(request -> request.executionContext.conversationId().equals(conversationId))
                .toList();
        pendingPermissionRequests.removeAll(requests);
        return requests;
    }

    /**
     * Shared message for every CobuildPermissionDeniedException thrown in authorize.
     */
    private static String permissionDeniedMessage() {
        return "The user chose not to allow Cobuild to modify this project. No changes were made. Ask what they would like to do next.";
    }

    /**
     * Logs requests, decisions, timeouts and grant failures.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.toolsPermissions");
}
