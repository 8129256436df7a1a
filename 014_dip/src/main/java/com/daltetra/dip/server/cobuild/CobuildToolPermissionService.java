/*
 * Gates tool runs behind a user permission prompt. authorize returns at once when the yolomode
 * parameter is set, when there is no definition, when the mode is not ASK, or when a project,
 * prompt or conversation grant already exists. Otherwise it registers a pending request, stores
 * it, publishes it to the frontend and blocks on its future. That future is completed by
 * applyUserDecision, cancelAll, an interrupt of the waiting thread, or a 24-hour timeout that
 * yields DENY. The in-memory pending list is shared state touched only in synchronized methods,
 * and allow answers other than ALLOW_ONCE are persisted as grants.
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
import com.daltetra.dip.transactions.ifaces.RWTransaction;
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
     * Upper bound on how long authorize blocks: register passes it to completeOnTimeout, so an
     * unanswered prompt resolves to DENY after 24 hours.
     */
    private static final long PERMISSION_REQUEST_TIMEOUT_HOURS = 24;

    /**
     * Answers a user can give; a definition's allowedChoices limits which are accepted, and
     * applyDecisionSideEffects persists every choice except ALLOW_ONCE and DENY.
     */
    @UIModel
    public enum DecisionChoice {
        ALLOW_ONCE,
        ALLOW_FOR_PROMPT,
        ALLOW_FOR_CONVERSATION,
        ALLOW_FOR_PROJECT,
        DENY
    }

    /**
     * Two-state project setting that setToolPermissionSetting maps to a boolean: ALLOW_FOR_PROJECT
     * stores a grant, ASK clears it.
     */
    public enum ToolPermissionSettingState {
        ASK,
        ALLOW_FOR_PROJECT
    }

    /**
     * A user's answer, tied to its request by permissionId.
     */
    public record PermissionDecision(String permissionId, DecisionChoice choice) {
    }

    /**
     * One outstanding prompt; future is what authorize blocks on, and projectPermissionKey is kept
     * so an ALLOW_FOR_PROJECT answer is written for the same key that was checked.
     */
    public record PendingPermissionRequest(
            String permissionId,
            String toolName,
            String actionDescription,
            CobuildToolPermissionDefinition definition,
            CobuildTool.ToolExecutionContext executionContext,
            @Nullable String projectPermissionKey,
            CompletableFuture<PermissionDecision> future
    ) {
    }

    /**
     * Outstanding prompts across all conversations; a plain ArrayList, so every read and write
     * goes through the synchronized methods below.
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
     * Returns normally when the tool may run and throws CobuildPermissionDeniedException when it
     * may not. The checks run from the global switch, to the definition, to stored grants, and
     * only when none allows the call is the user prompted. The calling thread then blocks until
     * the request's future completes, at most the 24-hour timeout.
     */
    public void authorize(
            CobuildTool.ToolExecutionContext context,
            @Nullable String projectPermissionKey,
            String toolName,
            String actionDescription,
            CobuildToolPermissionDefinition definition
    ) throws Exception {
        // Global switch read from the app params with a default of false; when true, no check or
        // prompt happens at all.
        if (DKUApp.getParams().getBoolParam("dku.cobuild.yolomode", false)) {
            return;
        }

        // Tools with no definition, or whose default mode is anything other than ASK, run without
        // a prompt.
        if (definition == null) {
            return;
        }
        if (definition.toolMode() != CobuildToolPermissionDefaultMode.ASK) {
            return;
        }

        // Project grants are per user login and project key; a null login, a blank key or a coask
        // key never matches, so those fall through to the conversation check.
        if (userHasProjectToolPermissionGrant(context.authCtx(), projectPermissionKey, definition.group())) {
            return;
        }

        // Looks for a grant left by an earlier ALLOW_FOR_PROMPT or ALLOW_FOR_CONVERSATION answer,
        // using the scope key, conversation id, run id and group.
        if (conversationUIStoreService.hasPromptOrConversationToolPermissionGrant(
                context.conversationScopeKey(),
                context.conversationId(),
                context.runId(),
                definition.group()
        )) {
            return;
        }

        // The description is shown to the user in both the stored event and the live payload, so a
        // blank one is rejected before anything is registered.
        if (StringUtils.isBlank(actionDescription)) {
            throw new IllegalArgumentException("Tool must expose an activity description for permission request");
        }

        // Throws IllegalArgumentException if a request for the same conversation, run and request
        // id is already pending, and arms the timeout otherwise.
        PendingPermissionRequest pendingRequest = register(context, projectPermissionKey, toolName, actionDescription, definition);
        logger.debug("Tool permission request permissionId=" + pendingRequest.permissionId()
                + " toolName=" + toolName
                + " group=" + definition.group());
        // The request is stored, the conversation is marked waiting and the request is published
        // before the wait begins, so the frontend can answer it.
        recordAndBroadcastPermissionRequest(context.authCtx(), pendingRequest);

        PermissionDecision decision;
        try {
            // No limit is passed here; the timeout armed in register completes the future with
            // DENY after 24 hours at the latest.
            decision = pendingRequest.future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored, then the request is removed by id; a null result
            // means another path already removed and completed it, so no second response is
            // recorded.
            Thread.currentThread().interrupt();
            PendingPermissionRequest removedRequest = removePermissionRequest(pendingRequest.permissionId());
            if (removedRequest != null) {
                PermissionDecision denied = new PermissionDecision(removedRequest.permissionId(), DecisionChoice.DENY);
                recordAndBroadcastPermissionResponse(context.authCtx(), removedRequest, denied);
                finishPermissionRequest(removedRequest, denied);
            }
            // Interruption reaches the caller as a denial, the same as a user DENY.
            throw new CobuildPermissionDeniedException(permissionDeniedMessage());
        } catch (ExecutionException e) {
            logger.error("Tool permission request failed", e);
            // An exceptional completion is rethrown unchecked, carrying the cause's message.
            throw new RuntimeException("Tool permission request failed: " + e.getCause().getMessage(), e);
        }

        logger.debug("Tool permission decision permissionId=" + decision.permissionId()
                + " toolName=" + toolName
                + " group=" + pendingRequest.definition().group()
                + " choice=" + decision.choice());
        // Every other choice lets the tool run; for user answers, applyUserDecision has already
        // applied the grant side effects before completing the future.
        if (decision.choice() == DecisionChoice.DENY) {
            throw new CobuildPermissionDeniedException(permissionDeniedMessage());
        }
    }

    /**
     * Answer path scoped to a conversation: the request is removed only when both ids match, so an
     * id from another conversation returns false. This method records or broadcasts no response
     * event.
     */
    public boolean applyUserDecision(String conversationId, String permissionId, PermissionDecision decision) {
        PendingPermissionRequest request = removePermissionRequest(conversationId, permissionId);
        if (request == null) {
            logger.warn("No pending tool permission request found for conversationId=" + conversationId + " permissionId=" + permissionId);
            return false;
        }
        // A choice outside the definition's allowedChoices still ends the wait, but as DENY, so
        // authorize throws; nothing is persisted and false is returned.
        if (!request.definition().allowedChoices().contains(decision.choice())) {
            logger.warn("Unsupported tool permission decision permissionId=" + permissionId
                    + " group=" + request.definition().group()
                    + " choice=" + decision.choice());
            finishPermissionRequest(request, new PermissionDecision(decision.permissionId(), DecisionChoice.DENY));
            return false;
        }

        // Side effects run before the future completes, so the grant write has been attempted by
        // the time authorize returns.
        applyDecisionSideEffects(request, decision);
        finishPermissionRequest(request, decision);
        return true;
    }

    /**
     * Read-only check using the same conversation-plus-id match as removal; the list is not
     * changed.
     */
    public synchronized boolean hasPendingPermissionRequest(String conversationId, String permissionId) {
        return pendingPermissionRequests.stream()
                .anyMatch(candidate -> candidate.permissionId().equals(permissionId)
                        && conversationId.equals(candidate.executionContext().conversationId()));
    }

    /**
     * Removes every pending request for the conversation under the lock. Then, outside the lock,
     * it records and publishes a DENY response for each request and completes its future, which
     * makes each blocked authorize call throw. The register callbacks then find nothing to remove
     * and return.
     */
    public void cancelAll(String conversationId) {
        List<PendingPermissionRequest> requests = removePermissionRequestsForConversation(conversationId);
        requests.forEach(request -> {
            PermissionDecision decision = new PermissionDecision(request.permissionId(), DecisionChoice.DENY);
            recordAndBroadcastPermissionResponse(request.executionContext().authCtx(), request, decision);
            finishPermissionRequest(request, decision);
        });
    }

    /**
     * Persists the scope of an allow answer; ALLOW_ONCE and DENY write nothing. Each write failure
     * is only logged, so the current call still proceeds with the user's choice and only the
     * remembered grant is lost.
     */
    private void applyDecisionSideEffects(PendingPermissionRequest request, PermissionDecision decision) {
        if (decision.choice() != DecisionChoice.ALLOW_ONCE) {
            if (decision.choice() == DecisionChoice.ALLOW_FOR_PROMPT) {
                try {
                    // Stored under the current runId of the request's execution context.
                    conversationUIStoreService.grantPromptOrConversationToolPermission(
                            request.executionContext().conversationScopeKey(),
                            request.executionContext().conversationId(),
                            request.executionContext().runId(),
                            request.definition().group()
                    );
                } catch (Exception e) {
                    logger.warn("Failed to persist prompt-scoped Cobuild tool permission grant permissionId=" + request.permissionId()
                            + " group=" + request.definition().group()
                            + " runId=" + request.executionContext().runId(), e);
                }
            } else if (decision.choice() == DecisionChoice.ALLOW_FOR_CONVERSATION) {
                try {
                    // Same store call, but with the fixed run id "__FULL_CONVERSATION__" in place
                    // of the current runId.
                    conversationUIStoreService.grantPromptOrConversationToolPermission(
                            request.executionContext().conversationScopeKey(),
                            request.executionContext().conversationId(),
                            "__FULL_CONVERSATION__",
                            request.definition().group()
                    );
                } catch (Exception e) {
                    logger.warn("Failed to persist conversation-scoped Cobuild tool permission grant permissionId=" + request.permissionId()
                            + " group=" + request.definition().group(), e);
                }
            } else if (decision.choice() == DecisionChoice.ALLOW_FOR_PROJECT) {
                try {
                    // Writes a per-user project grant for the key captured at authorize time; keys
                    // that updateProjectToolPermissionGrant skips leave no grant, and a thrown
                    // error is logged below.
                    setToolPermissionSetting(
                            request.executionContext().authCtx(),
                            request.projectPermissionKey(),
                            request.definition().group(),
                            ToolPermissionSettingState.ALLOW_FOR_PROJECT
                    );
                } catch (Exception e) {
                    logger.warn("Failed to persist project-scoped Cobuild tool permission grant permissionId=" + request.permissionId()
                            + " group=" + request.definition().group(), e);
                }
            }
        }
    }

    /**
     * Completing the future is what releases the thread blocked in authorize, and the waiting flag
     * is cleared afterwards; complete has no effect on an already completed future, so a later
     * call never replaces the first decision.
     */
    private void finishPermissionRequest(PendingPermissionRequest request, PermissionDecision decision) {
        request.future().complete(decision);
        CobuildTool.ToolExecutionContext context = request.executionContext();
        conversationUIStoreService.setConversationWaiting(context.authCtx(), context.conversationScopeKey(), context.conversationId(), context.runId(), false);
    }

    /**
     * ASK maps to false and clears the grant; ALLOW_FOR_PROJECT maps to true and stores it.
     */
    public void setToolPermissionSetting(
            AuthCtx authCtx,
            String projectKey,
            String group,
            ToolPermissionSettingState state
    ) throws Exception {
        updateProjectToolPermissionGrant(authCtx, projectKey, group, state == ToolPermissionSettingState.ALLOW_FOR_PROJECT);
    }

    /**
     * Same lookup authorize uses; false for a null login, a blank key or a coask key.
     */
    public boolean isProjectToolPermissionAllowed(AuthCtx authCtx, String projectKey, String group) throws Exception {
        return userHasProjectToolPermissionGrant(authCtx, projectKey, group);
    }

    /**
     * Stores the request as a conversation event and marks the conversation waiting, then
     * publishes the same fields live to the user's stream. A storage failure is only logged, so
     * publishing still happens. A blank definition message throws before either step.
     */
    private void recordAndBroadcastPermissionRequest(AuthCtx authCtx, PendingPermissionRequest request) {
        // Localized once and reused for the stored event and the live payload, so both carry the
        // same text.
        String localizedMessage = localizePermissionMessage(authCtx, request.definition());
        String localizedTooltip = localizePermissionTooltip(authCtx, request.definition());

        // --- store request in UI view ---
        var event = new CobuildConversationRecord.Event.ToolPermissionRequestEvent(
                request.permissionId(),
                request.toolName(),
                request.actionDescription(),
                request.definition().group(),
                localizedMessage,
                localizedTooltip,
                request.definition().allowedChoices()
        );
        var context = request.executionContext();
        // The frontendId from the execution context is copied onto both the event and the payload
        // below.
        event.frontendId = context.frontendId();
        try {
            conversationUIStoreService.appendEvent(
                    context.conversationScopeKey(),
                    context.conversationId(),
                    authCtx,
                    event,
                    null
            );
            // Cleared again by finishPermissionRequest, or by the timeout and exception branches
            // of the register callback.
            conversationUIStoreService.setConversationWaiting(authCtx, context.conversationScopeKey(), context.conversationId(), context.runId(), true);
        } catch (Exception e) {
            logger.warn("Failed to persist ToolPermissionRequestEvent", e);
        }

        // --- broadcast the request for live case ---
        var payload = new CobuildBackendToFrontendPayload.ToolPermissionRequestPayload(
                request.permissionId(),
                request.toolName(),
                request.actionDescription(),
                request.definition().group(),
                localizedMessage,
                localizedTooltip,
                request.definition().allowedChoices()
        );
        payload.frontendId = context.frontendId();
        var user = authCtx.getAssociatedDSSUser();
        // Published with the associated user of the authCtx passed in, under the context's scope
        // key and conversation id.
        pubSubService.publish(new CobuildStreamUpdateEvent(context.conversationScopeKey(), user, context.conversationId(), payload));
    }

    /**
     * Builds one frontend payload and uses it for both the stored response event and the live
     * broadcast; a failed store is logged and the broadcast still goes out. Called for timeouts,
     * cancellations and interrupts, but not by applyUserDecision.
     */
    private void recordAndBroadcastPermissionResponse(AuthCtx authCtx, PendingPermissionRequest request, PermissionDecision decision) {
        var context = request.executionContext();
        var frontendPayload = new CobuildFrontendPayload.ToolPermissionResponsePayload();
        frontendPayload.permissionId = request.permissionId();
        frontendPayload.choice = decision.choice();
        frontendPayload.frontendId = context.frontendId();

        // --- store response in UI view ---
        var event = new CobuildConversationRecord.Event.ToolPermissionResponseEvent(frontendPayload);
        try {
            conversationUIStoreService.appendEvent(context.conversationScopeKey(), context.conversationId(), authCtx, event, null);
        } catch (Exception e) {
            logger.warn("Failed to persist ToolPermissionResponseEvent", e);
        }

        // --- broadcast response ---
        var payload = new CobuildBackendToFrontendPayload.ToolPermissionResponsePayload(frontendPayload);
        var user = authCtx.getAssociatedDSSUser();
        pubSubService.publish(new CobuildStreamUpdateEvent(context.conversationScopeKey(), user, context.conversationId(), payload));
    }

    /**
     * The message is required: a blank one throws IllegalStateException naming the group, whereas
     * a missing tooltip only yields null.
     */
    private String localizePermissionMessage(AuthCtx authCtx, CobuildToolPermissionDefinition definition) {
        if (StringUtils.isBlank(definition.message())) {
            throw new IllegalStateException("Missing permission message for Cobuild permission group: " + definition.group());
        }
        return localizePermissionText(authCtx, definition.messageTranslationKey(), definition.message());
    }

    /**
     * A null definition or a null tooltip yields null; otherwise the tooltip key is translated,
     * with the tooltip text passed as the fallback.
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
     * Resolves the definition from the group name, then applies the same null rules.
     */
    public @Nullable String getLocalizedPermissionTooltip(AuthCtx authCtx, String group) {
        return localizePermissionTooltip(authCtx, CobuildPermissionGroups.definitionForGroup(group));
    }

    /**
     * With no translation key the fallback is returned as is; otherwise the user's language is
     * read and the key translated with the fallback text passed along.
     */
    private String localizePermissionText(
            AuthCtx authCtx,
            @Nullable String translationKey,
            String fallbackText
    ) {
        if (translationKey == null) {
            return fallbackText;
        }
        String user = authCtx.getAssociatedDSSUser();

        String lang;
        // The read transaction is closed by try-with-resources as soon as the language has been
        // read, before translation.
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            lang = userSettingsService.getLangForUser(user);
        }

        return translationService.translateNoContext(
                lang,
                translationKey,
                fallbackText
        );
    }

    /**
     * Returns false without touching storage for a null login, a null or blank key, or a coask
     * key; otherwise it reads the stored grant for login, key and group in a read transaction.
     */
    private boolean userHasProjectToolPermissionGrant(AuthCtx authCtx, @Nullable String projectKey, String group) throws Exception {
        String userLogin = getUserLogin(authCtx);
        if (userLogin != null && !StringUtils.isBlank(projectKey) && !CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            try (var ignored = transactionService.retrieveOrBeginRead()) {
                return userSettingsService.hasCobuildProjectToolPermissionGrant(userLogin, projectKey, group);
            }
        }
        return false;
    }

    /**
     * Writes or clears a per-user project grant. Mira keys accept only groups listed for that
     * conversation scope, and any other group throws IllegalArgumentException. A null login, a
     * blank key or a coask key makes the method do nothing.
     */
    public void updateProjectToolPermissionGrant(
            AuthCtx authCtx,
            String projectKey,
            String group,
            boolean allowed
    ) throws Exception {
        if (CobuildConversationScope.isMiraProjectKey(projectKey)
                && !CobuildPermissionGroups.groupsForConversationScope(projectKey).contains(group)) {
            throw new IllegalArgumentException("Cobuild tool permission group is unavailable in Agent Management");
        }

        String userLogin = getUserLogin(authCtx);
        if (userLogin != null && !StringUtils.isBlank(projectKey) && !CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            // With a transaction already attached to the thread, the write joins it and is not
            // committed here, leaving the commit to that transaction's owner.
            if (TransactionContext.hasAttachedTransaction()) {
                userSettingsService.setCobuildProjectToolPermissionGrant(userLogin, projectKey, group, allowed);
                return;
            }

            // Otherwise it opens a write transaction as the logged-in user and commits with a
            // message, e.g. allowed=false, group G, key P, login u1 gives "Clear project-scoped
            // Cobuild tool permission G on P for user u1".
            try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                userSettingsService.setCobuildProjectToolPermissionGrant(userLogin, projectKey, group, allowed);
                String action = allowed ? "Grant" : "Clear";
                transaction.commit(action + " project-scoped Cobuild tool permission "
                        + group
                        + " on "
                        + projectKey
                        + " for user "
                        + userLogin
                );
            }
        }
    }

    /**
     * Prefers the associated user and falls back to the identifier; a null authCtx gives null,
     * which the grant methods treat as no user.
     */
    private static @Nullable String getUserLogin(AuthCtx authCtx) {
        if (authCtx == null) {
            return null;
        }
        if (authCtx.getAssociatedDSSUser() != null) {
            return authCtx.getAssociatedDSSUser();
        }
        return authCtx.getIdentifier();
    }

    /**
     * Creates the request under the lock, then arms a 24-hour timeout that completes it with DENY
     * and attaches a cleanup callback. The callback acts only if the request is still in the list;
     * explicit answers remove it first, so the callback handles timeouts and exceptional
     * completions.
     */
    private PendingPermissionRequest register(
            CobuildTool.ToolExecutionContext context,
            @Nullable String projectPermissionKey,
            String toolName,
            String actionDescription,
            CobuildToolPermissionDefinition definition
    ) {
        PendingPermissionRequest request = createAndRegisterPermissionRequest(
                context,
                projectPermissionKey,
                toolName,
                actionDescription,
                definition
        );
        // completeOnTimeout returns the same future, so the callback below is attached to the very
        // future authorize waits on.
        request.future()
                .completeOnTimeout(
                        new PermissionDecision(request.permissionId(), DecisionChoice.DENY),
                        PERMISSION_REQUEST_TIMEOUT_HOURS,
                        TimeUnit.HOURS
                )
                .whenComplete((result, ex) -> {
                    // A null result means applyUserDecision, cancelAll or the interrupt path
                    // already removed and finished the request.
                    PendingPermissionRequest removedRequest = removePermissionRequest(context.conversationId(), request.permissionId());
                    if (removedRequest == null) {
                        return;
                    }
                    // On exceptional completion only the waiting flag is cleared; no response
                    // event is recorded.
                    if (ex != null) {
                        logger.warn("Tool permission request completed exceptionally permissionId=" + removedRequest.permissionId()
                                + " toolName=" + removedRequest.toolName()
                                + " group=" + removedRequest.definition().group(), ex);
                        conversationUIStoreService.setConversationWaiting(removedRequest.executionContext().authCtx(),
                            removedRequest.executionContext().conversationScopeKey(),
                            removedRequest.executionContext().conversationId(),
                            removedRequest.executionContext().runId(),
                            false
                        );
                        return;
                    }

                    // A DENY on a request that was still pending comes from the 24-hour timeout;
                    // the response is recorded and waiting cleared here because
                    // finishPermissionRequest never ran for it.
                    if (result != null && result.choice() == DecisionChoice.DENY) {
                        logger.warn("Tool permission request timed out after " + PERMISSION_REQUEST_TIMEOUT_HOURS + "h permissionId=" + removedRequest.permissionId()
                                + " toolName=" + removedRequest.toolName()
                                + " group=" + removedRequest.definition().group());
                        recordAndBroadcastPermissionResponse(removedRequest.executionContext().authCtx(), removedRequest, result);
                        conversationUIStoreService.setConversationWaiting(removedRequest.executionContext().authCtx(),
                            removedRequest.executionContext().conversationScopeKey(),
                            removedRequest.executionContext().conversationId(),
                            removedRequest.executionContext().runId(),
                            false
                        );
                    }
                    // Otherwise, the UI already received and stored the answer
                    // so we don't rebroadcast it.
                });
        return request;
    }

    /**
     * The duplicate check and the insert happen under one lock, so two concurrent registrations
     * with the same conversation, run and request id cannot both pass.
     */
    private synchronized PendingPermissionRequest createAndRegisterPermissionRequest(
            CobuildTool.ToolExecutionContext context,
            @Nullable String projectPermissionKey,
            String toolName,
            String actionDescription,
            CobuildToolPermissionDefinition definition
    ) {
        // Uniqueness is on conversationId, runId and requestId; the random UUID permissionId plays
        // no part in this check.
        if (this.getPermissionRequest(context.conversationId(), context.runId(), context.requestId()) != null) {
            throw new IllegalArgumentException("""
                    Cannot register a tool permission request for \
                    {conversationId=%s, runId=%s, requestId=%s} because another already exists\
                    """.formatted(context.conversationId(), context.runId(), context.requestId()));
        }
        PendingPermissionRequest request = new PendingPermissionRequest(
                UUID.randomUUID().toString(),
                toolName,
                actionDescription,
                definition,
                context,
                projectPermissionKey,
                new CompletableFuture<>()
        );
        pendingPermissionRequests.add(request);
        return request;
    }

    /**
     * Returns the first request matching all three ids, or null.
     */
    private synchronized PendingPermissionRequest getPermissionRequest(String conversationId, String runId, String requestId) {
        return pendingPermissionRequests.stream()
                .filter(request -> request.executionContext().conversationId().equals(conversationId)
                        && request.executionContext().runId().equals(runId)
                        && request.executionContext().requestId().equals(requestId))
                .findFirst().orElse(null);
    }

    /**
     * Requires both the permission id and the conversation id to match; the matching request is
     * removed under the same lock that found it.
     */
    private synchronized PendingPermissionRequest removePermissionRequest(String conversationId, String permissionId) {
        PendingPermissionRequest request = pendingPermissionRequests.stream()
                .filter(candidate -> candidate.permissionId().equals(permissionId)
                        && conversationId.equals(candidate.executionContext().conversationId()))
                .findFirst()
                .orElse(null);
        if (request != null) {
            pendingPermissionRequests.remove(request);
        }
        return request;
    }

    /** Same, matching on the permission id alone. */
    private synchronized PendingPermissionRequest removePermissionRequest(String permissionId) {
        // Used by the interrupt path and by the id-only applyUserDecision, where no conversation
        // id is at hand.
        PendingPermissionRequest request = pendingPermissionRequests.stream()
                .filter(candidate -> candidate.permissionId().equals(permissionId))
                .findFirst()
                .orElse(null);
        if (request != null) {
            pendingPermissionRequests.remove(request);
        }
        return request;
    }

    /**
     * Collects and removes in one locked step; toList gives an unmodifiable list that cancelAll
     * iterates outside the lock.
     */
    private synchronized List<PendingPermissionRequest> removePermissionRequestsForConversation(String conversationId) {
        List<PendingPermissionRequest> requests = pendingPermissionRequests.stream()
                .filter(request -> request.executionContext().conversationId().equals(conversationId))
                .toList();
        pendingPermissionRequests.removeAll(requests);
        return requests;
    }

    /**
     * Message of the exception thrown when a call is denied, interrupted or timed out; it says
     * that no changes were made.
     */
    private static String permissionDeniedMessage() {
        return "The user chose not to allow Cobuild to modify this project. "
                + "No changes were made. "
                + "Ask what they would like to do next.";
    }

    /**
     * Category under which all request, decision, timeout and persistence messages of this class
     * are logged.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.cobuild.toolsPermissions");

    /**
     * Variant without a conversation id: any pending request with this permission id is answered,
     * whichever conversation it belongs to. The rest matches the conversation-scoped overload.
     */
    public boolean applyUserDecision(String permissionId, PermissionDecision decision) {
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
        applyDecisionSideEffects(request, decision);
        finishPermissionRequest(request, decision);
        return true;
    }
}
