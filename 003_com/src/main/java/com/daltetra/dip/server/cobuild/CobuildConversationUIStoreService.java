/*
 * Keeps the per-user Cobuild conversation timeline that the frontend renders, stored through
 * CobuildDAO. Almost every write goes through atomicGetSetConversation: under the instance lock it
 * loads the record, checks that the caller owns it (or creates it for them), runs a modification
 * callback and saves the whole record back. appendEvent is the main entry point. It updates state,
 * mode, pending question, confirmation and permission requests and usage totals, then turns
 * selected event types into timeline messages. Reads through getConversationUnsafe migrate legacy
 * activity messages and strip usage data in memory before returning. Tool permission grants per
 * run live in a separate grant record with its own load and save.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.DescriptionPayload;
import com.daltetra.dip.server.cobuild.models.activity.ReasoningPayload;
import com.daltetra.dip.server.cobuild.models.activity.WebAppDiffPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.function.Consumers;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no conversation data itself, only injected collaborators. The synchronized methods lock on
 * this instance, so their mutual exclusion covers callers of this object only, not other instances
 * or processes writing through the DAO.
 */
@Service
public class CobuildConversationUIStoreService  {
    /**
     * Events that materialize into persisted conversation timeline messages.
     */
    private static final Set<Class<? extends CobuildConversationRecord.Event>> PERSISTED_EVENT_TYPES = Set.of(
        CobuildConversationRecord.Event.UserMessageEvent.class,
        CobuildConversationRecord.Event.AssistantMessageEvent.class,
        CobuildConversationRecord.Event.ErrorEvent.class,
        CobuildConversationRecord.Event.ToolCallEvent.class,
        CobuildConversationRecord.Event.AssistantActivityEvent.class,
        CobuildConversationRecord.Event.AssistantUsageEvent.class,
        CobuildConversationRecord.Event.ToolResultEvent.class,
        CobuildConversationRecord.Event.AskQuestionToUserRequestEvent.class,
        CobuildConversationRecord.Event.DeleteConfirmationRequestEvent.class,
        CobuildConversationRecord.Event.AskQuestionToUserResponseEvent.class,
        CobuildConversationRecord.Event.DeleteConfirmationResponseEvent.class,
        CobuildConversationRecord.Event.ToolPermissionRequestEvent.class,
        CobuildConversationRecord.Event.ToolPermissionResponseEvent.class,
        CobuildConversationRecord.Event.PlanUpdatedEvent.class
    );

    /**
     * Content type tags stored in RenderableContent.contentType. isErrorMessage,
     * isCompletedActivity, sanitizeRenderableUsage and the legacy migration match on these exact
     * strings, so changing a value leaves already stored messages unrecognised.
     */
    private static final String ACTIVITY_CONTENT_TYPE = "activity";
    private static final String ERROR_CONTENT_TYPE = "error";
    private static final String QUESTION_SUMMARY_CONTENT_TYPE = "question_summary";
    /**
     * The only key allowed in a chart content patch, and the member copied into the linked chart
     * artifact after a patch is applied.
     */
    private static final String CHART_DEF_PATCH_KEY = "chartDef";
    private static final String PLAN_ARTIFACT_CONTENT_TYPE = "plan_artifact";
    /**
     * Matches a parenthesised number at the very end of a title, e.g. "foo (3)", with the digits
     * in group 1. A title with anything after the closing parenthesis does not match.
     */
    private static final Pattern BRANCH_NUMBER_SUFFIX_PATTERN = Pattern.compile("\\((\\d+)\\)$");
    /**
     * Public so other code can recognise the branch boundary message. updateAfterBranch removes
     * every message with this content type before adding a fresh one.
     */
    public  static final String CONVERSATION_SEPARATOR_CONTENT_TYPE = "conversation_separator";
    public  static final String BRANCH_CHAT_BOUNDARY_VARIANT = "branch_chat_boundary";
    /**
     * JSON member names inside activity content: the typed activity object and its payload.
     */
    private static final String ACTIVITY = "activity";
    private static final String PAYLOAD = "payload";

    /**
     * Decides what getOrCreateConversationSafely does when no record is stored: create one owned
     * by the caller, or throw IllegalArgumentException.
     */
    private enum AtomicGetSetMode {
        CREATE_IF_MISSING,
        FAIL_IF_MISSING
    }

    /**
     * Persistence for conversation records, current-conversation pointers, pins, per-user listings
     * and grant records.
     */
    @Autowired
    private CobuildDAO cobuildDAO;
    /**
     * Used here only to push rename notifications to the frontend.
     */
    @Autowired
    private PubSubService pubSubService;
    /**
     * Receives pause and resume calls when a run enters or leaves the waiting state.
     */
    @Autowired
    private CobuildRunTimingService runTimingService;

    //---------------------------------------------------------------
    // Public API
    //---------------------------------------------------------------

    /**
     * Returns the conversation record for the specified Cobuild conversation, or an empty one if it doesn't exist.
     * Note: Access rights are not checked!
     */
    public CobuildConversationRecord getConversationUnsafe(String projectKey, String conversationId) throws IOException {
        // Read straight from the DAO with no owner check. The record loaded here is changed in
        // memory only and is never saved back by this method.
        CobuildConversationRecord result = cobuildDAO.getCobuildConversation(projectKey, conversationId, false);
        if (result == null) {
            // A missing conversation yields a fresh record from newCobuildConversationRecord
            // rather than null, so callers need no null check.
            return CobuildConversationRecord.newCobuildConversationRecord();
        }
        // Usage is stripped and legacy activities are migrated on the returned object only. The
        // stored data keeps usage and the legacy shape, because later writes reload from the DAO
        // rather than reuse this object.
        sanitizeUsageForFrontend(result);
        normalizeLegacyActivities(result);
        return result;
    }

    /**
     * Returns null for a caller with no identifier instead of throwing, unlike the write methods.
     */
    public String getCurrentConversationIdForUser(AuthCtx authCtx, String projectKey) throws IOException {
        String userLogin = authCtx == null ? null : authCtx.getIdentifier();
        if (userLogin == null) {
            return null;
        }
        return cobuildDAO.getCurrentConversationIdForUser(userLogin, projectKey);
    }

    /**
     * Silently does nothing for unauthenticated callers. Otherwise it stores null as the caller's
     * current conversation id for the project.
     */
    public void clearCurrentConversationIdForUser(AuthCtx authCtx, String projectKey) throws IOException {
        String userLogin = authCtx == null ? null : authCtx.getIdentifier();
        if (userLogin == null) {
            return;
        }
        cobuildDAO.saveCurrentConversationIdForUser(userLogin, projectKey, null);
    }

    /**
     * Unauthenticated callers get an empty immutable list rather than an exception.
     */
    public List<CobuildConversationListItem> listConversationsForUser(AuthCtx authCtx, String projectKey) throws IOException {
        String userLogin = authCtx == null ? null : authCtx.getIdentifier();
        if (userLogin == null) {
            return List.of();
        }
        return cobuildDAO.listConversationsForUser(userLogin, projectKey);
    }

    /**
     * Synchronized like atomicGetSetConversation, so the ownership check and the pin update are
     * not interleaved with a conversation write from this instance. Unlike deleteConversation, a
     * missing conversation is rejected here.
     */
    public synchronized void setConversationPinned(AuthCtx authCtx, String projectKey, String conversationId, boolean pinned)
            throws IOException, UnauthorizedException {
        String userLogin = authCtx == null ? null : authCtx.getIdentifier();
        if (userLogin == null) {
            throw new UnauthorizedException("Not authenticated", "forbidden");
        }
        CobuildConversationRecord conversation = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
        // Requires an exact owner match. A record with a null ownerLogin is refused too, because
        // userLogin.equals(null) is false.
        if (conversation == null || !userLogin.equals(conversation.ownerLogin)) {
            throw new UnauthorizedException("You can't pin someone else's conversation", "forbidden");
        }
        cobuildDAO.setConversationPinned(userLogin, projectKey, conversationId, pinned);
    }

    /**
     * Works in two steps. The status write happens under the lock; the timing call happens after
     * it returns. The timing call runs even when the status write failed and was only logged.
     */
    public void setConversationWaiting(AuthCtx authCtx, String projectKey, String conversationId, String runId, Boolean isWaiting) {
        try {
            atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
                conversation.status = isWaiting ? CobuildConversationRecord.Status.WAITING : CobuildConversationRecord.Status.RUNNING;
            });
        } catch (Exception e) {
            // We swallow exception
            logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
        }

        // Record waiting in timing service (outside of lock)
        if (isWaiting) {
            runTimingService.pauseRun(conversationId, runId);
        } else {
            runTimingService.resumeRun(conversationId, runId);
        }
    }

    /**
     * hasError false puts the status back to RUNNING and leaves the messages alone. true sets
     * ERROR and drops activity messages that never reached the ended state (see
     * isCompletedActivity). Failures are logged, not thrown.
     */
    public void setConversationHasError(AuthCtx authCtx, String projectKey, String conversationId, Boolean hasError) {
        try {
            atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
                conversation.status = hasError ? CobuildConversationRecord.Status.ERROR : CobuildConversationRecord.Status.RUNNING;
                if (hasError) {
                    keepOnlyCompletedActivities(conversation);
                }
            });
        } catch (Exception e) {
            // We swallow exception
            logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
        }
    }

    /**
     * Final step of a run: status DONE and, as on the error path, unfinished activity messages are
     * removed from the timeline. Failures are logged, not thrown.
     */
    public void setConversationDone(AuthCtx authCtx, String projectKey, String conversationId) {
        try {
            atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
                conversation.status = CobuildConversationRecord.Status.DONE;
                keepOnlyCompletedActivities(conversation);
            });
        } catch (Exception e) {
            // We swallow exception
            logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
        }
    }

    /**
     * Retry is allowed only for a conversation in ERROR whose last message is an error message.
     * The IllegalStateException thrown from the callback propagates out of
     * atomicGetSetConversation before the save, so a rejected retry leaves the stored record
     * untouched. On success the saved record is returned.
     */
    public CobuildConversationRecord prepareConversationForRetry(AuthCtx authCtx, String projectKey, String conversationId)
            throws IOException, UnauthorizedException {
        return atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
            if (conversation.status != CobuildConversationRecord.Status.ERROR) {
                throw new IllegalStateException("Only failed Cobuild conversations can be retried");
            }
            if (conversation.messages == null || conversation.messages.isEmpty()
                    || !isErrorMessage(conversation.messages.get(conversation.messages.size() - 1))) {
                throw new IllegalStateException("Cobuild conversation has no terminal error to retry");
            }
            // Drops only the trailing error message; any earlier error messages in the timeline
            // stay.
            conversation.messages.remove(conversation.messages.size() - 1);
            conversation.status = CobuildConversationRecord.Status.RUNNING;
        });
    }

    /**
     * Switching mode through this method always clears the amend-plan flag. Only setAmendPlan sets
     * the flag, and it always pairs it with PLAN mode.
     */
    public void setConversationMode(AuthCtx authCtx, String projectKey, String conversationId, CobuildConversationMode mode) {
        setConversationModeInternal(authCtx, projectKey, conversationId, mode, false);
    }

    public void setAmendPlan(AuthCtx authCtx, String projectKey, String conversationId) {
        setConversationModeInternal(authCtx, projectKey, conversationId, CobuildConversationMode.PLAN, true);
    }

    /**
     * Shared by setConversationMode and setAmendPlan. Every failure, including a missing
     * conversation or an ownership mismatch, is logged and not thrown.
     */
    private void setConversationModeInternal(AuthCtx authCtx, String projectKey, String conversationId, CobuildConversationMode mode, boolean isAmendPlan) {
        try {
            atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
                conversation.mode = mode;
                conversation.isAmendPlan = isAmendPlan;
            });
        } catch (Exception e) {
            // We swallow exception
            logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
        }
    }

    /**
     * Read-only lookup. It applies the ownership check of getOrCreateConversationSafely without
     * the save, and throws IllegalArgumentException when the conversation does not exist.
     */
    public synchronized @Nullable String getCurrentPlanId(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
        return getOrCreateConversationSafely(authCtx.getIdentifier(), projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING).currentPlanId;
    }

    /**
     * A null planId clears the current plan. The conversation must already exist.
     */
    public void setCurrentPlanId(AuthCtx authCtx, String projectKey, String conversationId, @Nullable String planId) throws IOException, UnauthorizedException {
        atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
            conversation.currentPlanId = planId;
        });
    }

    /**
     * The rename is saved first. The notification is published only if the save returned normally,
     * so a failed rename sends nothing to the frontend.
     */
    public void renameConversation(AuthCtx authCtx, String projectKey, String conversationId, String newTitle) throws IOException, UnauthorizedException {
        atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
            conversation.title = newTitle;
        });

        // Notify frontend using the Cobuild protocol events.
        CobuildBackendToFrontendPayload.ConversationRenamedPayload payload = new CobuildBackendToFrontendPayload.ConversationRenamedPayload();
        payload.name = newTitle;
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, authCtx.getIdentifier(), conversationId, payload));
    }

    /**
     * Any authenticated user may delete a missing conversation or one without an owner; only a
     * record owned by someone else is refused. After the record is removed, the caller's pin is
     * cleared, and so is their current-conversation pointer if it pointed here.
     */
    public synchronized void deleteConversation(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
        String userLogin = authCtx == null ? null : authCtx.getIdentifier();
        if (userLogin == null) {
            throw new UnauthorizedException("Not authenticated", "forbidden");
        }
        CobuildConversationRecord conversation = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
        if (conversation != null && conversation.ownerLogin != null && !userLogin.equals(conversation.ownerLogin)) {
            throw new UnauthorizedException("You can't delete someone else's conversation", "forbidden");
        }

        // The record is removed before the per-user metadata. If a later DAO call throws, the
        // conversation is already gone while the pin or the pointer may remain.
        cobuildDAO.deleteCobuildConversation(projectKey, conversationId);
        cobuildDAO.setConversationPinned(userLogin, projectKey, conversationId, false);
        // Calling equals on conversationId tolerates a null stored pointer. Only the caller's own
        // pointer is touched, never another user's.
        if (conversationId.equals(cobuildDAO.getCurrentConversationIdForUser(userLogin, projectKey))) {
            cobuildDAO.saveCurrentConversationIdForUser(userLogin, projectKey, null);
        }
    }

    /** Checks that the caller can access the specified conversation. Throws an exception if the conversation does not exist. */
    public void checkCanAccessConversation(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
        // Uses FAIL_IF_MISSING and discards the record, so the only effect is its exceptions:
        // UnauthorizedException for no identity or another owner, IllegalArgumentException when
        // the conversation is absent.
        getOrCreateConversationSafely(authCtx.getIdentifier(), projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING);
    }

    public void appendEvent(String projectKey, String conversationId, AuthCtx authCtx, CobuildConversationRecord.Event event, CobuildState stateUpdate) throws IOException, UnauthorizedException {
        // authCtx must be non-null here because getIdentifier is called directly. A null
        // identifier is rejected downstream as unauthenticated.
        appendEvent(authCtx.getIdentifier(), projectKey, conversationId, event, stateUpdate);
    }

    public void appendEventIgnoringErrors(String projectKey,
                                          String conversationId,
                                          AuthCtx authCtx,
                                          CobuildConversationRecord.Event event,
                                          CobuildState stateUpdate,
                                          String eventDescription) {
        // Same as appendEvent, but any exception, including authorization failures, is logged as a
        // warning naming eventDescription and then dropped. The caller cannot tell whether the
        // event was stored.
        try {
            appendEvent(projectKey, conversationId, authCtx, event, stateUpdate);
        } catch (Exception exception) {
            logger.warn("Failed to persist " + eventDescription, exception);
        }
    }

    /**
     * Appends the event to the store under conversation ownership and updates user index metadata.
     */
    public void appendEvent(String userLogin, String projectKey, String conversationId,
                            CobuildConversationRecord.Event event, CobuildState stateUpdate
    ) throws IOException, UnauthorizedException {
        // CREATE_IF_MISSING means the first event of a new conversation creates the record, owned
        // by userLogin. Every step in this callback is saved together in a single write.
        atomicGetSetConversation(userLogin, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, (conversation) -> {
            // A null stateUpdate keeps the previous state.
            if (stateUpdate != null) {
                conversation.state = stateUpdate;
            }
            if (event instanceof CobuildConversationRecord.Event.UserMessageEvent userMessage) {
                // Persist conversation mode
                conversation.mode = userMessage.conversationMode;
            }
            // Decided once, because both the timestamp and the materialized message depend on it.
            boolean persistEvent = shouldPersistEvent(event);
            if (persistEvent) {
                // Stamps the event with server time. This happens before updatePendingRequests
                // copies a question request's timestamp into the pending question, so the summary
                // message written on the answer can reuse the request time.
                event.timestamp = DKUDateUtils.isoFormatUTCNow();
            }
            // Captured before updatePendingRequests, because a matching response clears
            // pendingQuestionToUser and the summary messages still need the original question.
            CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload pendingQuestionBeforeResponse = null;
            if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserResponseEvent) {
                pendingQuestionBeforeResponse = conversation.pendingQuestionToUser;
            }
            updatePendingRequests(conversation, event);
            // Usage from every usage event carrying usage is added to the running total, whether
            // or not it produces a message.
            if (event instanceof CobuildConversationRecord.Event.AssistantUsageEvent usageEvent && usageEvent.usage != null) {
                conversation.aggregatedUsage.add(usageEvent.usage);
            }
            if (persistEvent) {
                appendMaterializedMessage(conversation, event, pendingQuestionBeforeResponse);
            }
        });
        // Runs after the locked save has returned, so a failed append does not move the pointer.
        // Every successful append makes this the user's current conversation for the project.
        cobuildDAO.saveCurrentConversationIdForUser(userLogin, projectKey, conversationId);
    }

    public CobuildConversationRecord.Message appendAssistantRenderableMessage(String userLogin, String projectKey, String conversationId,
                                                                              String content, String contentType, JsonObject renderableContent) throws IOException, UnauthorizedException {
        // Creates the conversation if needed and appends one assistant message with the given
        // content type and JSON body. A null content string is stored as an empty string.
        var conversation = atomicGetSetConversation(userLogin, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, (conv) -> {
            if (conv.messages == null) {
                conv.messages = new ArrayList<>();
            }
            var message = newRenderableMessage(CobuildConversationRecord.MessageRole.assistant, StringUtils.defaultString(content),
                                               new CobuildConversationRecord.RenderableContent(contentType, renderableContent),
                                               DKUDateUtils.isoFormatUTCNow(), null);
            conv.messages.add(message);
        });
        // atomicGetSetConversation returns the same in-memory object the callback edited, so its
        // last message is the one just added.
        return conversation.messages.get(conversation.messages.size() -1);
    }

    /**
     * Post-branch metadata update: bumps (or sets on (2)) the trailing "(N)" suffix, strips any
     * existing branch separator, and appends a fresh one anchored to the source conversation.
     * Status is forced to DONE and hasActiveRun to false.
     */
    public void updateAfterBranch(String userLogin, String projectKey, String branchId, String sourceId) throws Exception {
        // Works on the branch record, which must already exist. sourceId is only recorded inside
        // the boundary message.
        atomicGetSetConversation(userLogin, projectKey, branchId, AtomicGetSetMode.FAIL_IF_MISSING, (conv) -> {
            String rawTitle = StringUtils.defaultString(conv.title);
            // Bump (or initialize) the trailing "(N)" suffix, e.g. "foo (2)", "foo (3)", etc.
            var matcher = BRANCH_NUMBER_SUFFIX_PATTERN.matcher(rawTitle);
            // Example: "Report (2)" matches with group "2". The text up to the digits, "Report (",
            // is kept and the result is "Report (3)".
            if (matcher.find()) {
                long n = Long.parseLong(matcher.group(1));
                conv.title = rawTitle.substring(0, matcher.start(1)) + (n + 1) + ")";
            } else {
                // With no suffix, "Report" becomes "Report (2)". An empty or null title becomes
                // "(2)" with no leading space.
                conv.title = rawTitle + (rawTitle.isEmpty() ? "(2)" : " (2)");
            }

            if (conv.messages == null) {
                conv.messages = new java.util.ArrayList<>();
            }

            // Remove any previous boundary message before adding a fresh one.
            conv.messages.removeIf((m)-> m.renderableContent != null && CONVERSATION_SEPARATOR_CONTENT_TYPE.equals(m.renderableContent.contentType));

            // sourceTitle holds the branch's title as it was before the suffix change, e.g.
            // "Report (2)" for a branch now called "Report (3)".
            JsonObject content = new JsonObject();
            content.addProperty("variant", BRANCH_CHAT_BOUNDARY_VARIANT);
            content.addProperty("sourceTitle", rawTitle);
            content.addProperty("sourceId", sourceId);

            conv.messages.add(newRenderableMessage(CobuildConversationRecord.MessageRole.assistant, "",
                    new CobuildConversationRecord.RenderableContent(CONVERSATION_SEPARATOR_CONTENT_TYPE, content),
                    DKUDateUtils.isoFormatUTCNow(), null));

            // Mark the branched chat as finished with no active run
            conv.hasActiveRun = false;
            conv.status = CobuildConversationRecord.Status.DONE;
        });
    }

    /**
     * Removes the target message and everything after it from the store.
     *
     * @return true if the target message exists
     */
    public boolean rollbackBeforeMessage(String userLogin, String projectKey, String conversationId, String targetMessageId) throws Exception {
        // Used only as a mutable holder the lambda can set; the lock already serializes access.
        var found = new java.util.concurrent.atomic.AtomicBoolean(false);
        // The record is saved even when the id is not found, written back unchanged.
        atomicGetSetConversation(userLogin, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
            if (conversation.messages == null) {
                return;
            }

            for (int i = 0; i < conversation.messages.size(); i++) {
                // Objects.equals means a null target matches the first message whose id is null.
                if (Objects.equals(targetMessageId, conversation.messages.get(i).id)){
                    // Keeps messages 0 to i-1: for ids [a, b, c] and target b the list becomes
                    // [a]. Copying the subList detaches it from the old list.
                    conversation.messages = new ArrayList<>(conversation.messages.subList(0, i));
                    // Every pending request is cleared whenever a cut happens, whether or not the
                    // removed messages raised it.
                    conversation.pendingQuestionToUser = null;
                    conversation.pendingDeleteConfirmation = null;
                    conversation.pendingToolPermission = null;
                    found.set(true);
                    return;
                }
            }
        });
        return found.get();
    }

    /** Stores a chart artifact for the current conversation. */
    public void storeChartArtifact(AuthCtx authCtx, String projectKey, String conversationId, String chartId, JsonObject chartContent) throws IOException, UnauthorizedException {
        // Creates the conversation if needed and overwrites any artifact already stored under
        // chartId. The deep copy keeps later changes to the caller's object out of the stored
        // artifact.
        atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, (conversation) -> {
            if (conversation.chartArtifacts == null){
                conversation.chartArtifacts = new HashMap<>();
            }
            conversation.chartArtifacts.put(chartId, chartContent.deepCopy());
        });
    }

    /** Validates and applies a chart message content patch. */
    public void updateChartMessageContent(AuthCtx authCtx, String projectKey, String conversationId, String messageId, JsonObject contentPatch)
            throws IOException, UnauthorizedException {
        // Validation happens before taking the lock, so a bad patch never loads or saves the
        // conversation.
        if (contentPatch == null || contentPatch.entrySet().isEmpty()) {
            throw new IllegalArgumentException("Chart message content patch must not be empty");
        }
        validateSupportedChartContentPatchKeys(contentPatch);
        atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conv) -> {
            // Throws IllegalArgumentException inside the callback, which aborts before the save.
            CobuildConversationRecord.Message message = findTargetMessageForChartUpdate(conv, messageId);
            JsonObject content = message.renderableContent.content;
            applyChartMessageContentPatch(content, contentPatch);
            // If the chart message links to a stored artifact through chatChartId, the artifact's
            // chartDef is replaced with a copy of the merged value so both stay in step. Otherwise
            // only the message changes.
            String chatChartId = JsonUtils.getStringMemberOrEmpty(content, "chatChartId");
            JsonObject chartArtifact = StringUtils.isBlank(chatChartId) || conv.chartArtifacts == null ? null : conv.chartArtifacts.get(chatChartId);
            if (chartArtifact == null) {
                return;
            }
            // After a null patch the merged value is JSON null, and that is what gets copied into
            // the artifact.
            chartArtifact.add(CHART_DEF_PATCH_KEY, content.get(CHART_DEF_PATCH_KEY).deepCopy());
        });
    }

    /**
     * The first message with the id is used. It must have content type "chart" and a non-null
     * body, otherwise IllegalArgumentException is thrown.
     */
    private static CobuildConversationRecord.Message findTargetMessageForChartUpdate(CobuildConversationRecord conversationState, String messageId) {
        CobuildConversationRecord.Message message = conversationState.messages == null ? null : conversationState.messages.stream()
                .filter((m) -> Objects.equals(messageId, m.id)).findFirst().orElse(null);
        if (message == null) {
            throw new IllegalArgumentException("Chart message not found: " + messageId);
        }
        CobuildConversationRecord.RenderableContent renderable = message.renderableContent;
        if (renderable == null || !"chart".equals(renderable.contentType) || renderable.content == null) {
            throw new IllegalArgumentException("Message is not a chart message");
        }
        return message;
    }

    /**
     * Rejects the whole patch if any key other than chartDef is present; e.g. a patch with
     * chartDef and title fails.
     */
    private static void validateSupportedChartContentPatchKeys(JsonObject contentPatch) {
        if (contentPatch.entrySet().stream().anyMatch((entry) -> !CHART_DEF_PATCH_KEY.equals(entry.getKey()))) {
            throw new IllegalArgumentException("Unsupported chart message content patch field");
        }
    }

    /**
     * chartDef must be present and be an object or JSON null; a string, number or array is
     * refused.
     */
    private static void applyChartMessageContentPatch(JsonObject existingContent, JsonObject contentPatch) {
        JsonElement chartDefPatch = contentPatch.get(CHART_DEF_PATCH_KEY);
        if (chartDefPatch == null || !(chartDefPatch.isJsonObject() || chartDefPatch.isJsonNull())) {
            throw new IllegalArgumentException("chartDef patch must be an object or null");
        }
        existingContent.add(CHART_DEF_PATCH_KEY, mergeJsonElements(existingContent.get(CHART_DEF_PATCH_KEY), chartDefPatch));
    }

    /**
     * Recursive merge. A null patch value yields JSON null, and a non-object patch value replaces
     * the existing value. An object patch is merged key by key into a copy of the existing object,
     * or into a new object when the existing value is not an object. Example: existing {a:1,
     * b:{c:2}} with patch {b:{d:3}} gives {a:1, b:{c:2, d:3}}, while patch {b:null} gives {a:1,
     * b:null}.
     */
    private static JsonElement mergeJsonElements(JsonElement existingValue, JsonElement patchValue) {
        if (patchValue == null || patchValue.isJsonNull()) {
            return JsonNull.INSTANCE;
        }
        if (!patchValue.isJsonObject()) {
            return patchValue.deepCopy();
        }
        // Working on a copy leaves the existing object unchanged until the caller stores the
        // result.
        JsonObject existingObject = existingValue != null && existingValue.isJsonObject() ? existingValue.getAsJsonObject().deepCopy() : new JsonObject();
        for (Map.Entry<String, JsonElement> patchField : patchValue.getAsJsonObject().entrySet()) {
            // customColors is copied whole instead of merged, so its keys absent from the patch
            // are dropped.
            if ("customColors".equals(patchField.getKey())) {
                existingObject.add(patchField.getKey(), patchField.getValue().deepCopy());
            } else {
                JsonElement patchFieldValue = mergeJsonElements(existingObject.get(patchField.getKey()), patchField.getValue());
                existingObject.add(patchField.getKey(), patchFieldValue);
            }
        }
        return existingObject;
    }

    /** Gets a chart artifact for the current conversation. */
    public JsonObject getChartArtifact(AuthCtx authCtx, String projectKey, String conversationId, String chartId) throws Exception {
        // Single-element array lets the lambda hand the artifact back to this method.
        var result = new JsonObject[1];

        // Even this read goes through the locked load-and-save path, so the conversation is
        // written back unchanged. A missing chart throws before that save.
        atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
            result[0] = conversation.chartArtifacts == null ? null : conversation.chartArtifacts.get(chartId);
            if (result[0] == null) {
                throw new IllegalArgumentException("Chat chart ID not found in the current conversation: " + chartId);
            }
            // Returns a copy so the caller cannot change the artifact held by the loaded record.
            result[0] = result[0].deepCopy();
        });

        return result[0];
    }

    /** Replaces a chart artifact for the current conversation. Fails if the chart ID is not registered. */
    public void replaceChartArtifact(AuthCtx authCtx, String projectKey, String conversationId, String chartId, JsonObject chartContent) throws Exception {
        // Unlike storeChartArtifact, this requires both an existing conversation and an already
        // stored chartId.
        atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, (conversation) -> {
            if (conversation.chartArtifacts == null || !conversation.chartArtifacts.containsKey(chartId)) {
                throw new IllegalArgumentException("Chat chart ID not found in the current conversation: " + chartId);
            }
            conversation.chartArtifacts.put(chartId, chartContent.deepCopy());
        });
    }

    /**
     * Creates a new Cobuild conversation record for the current user if it doesn't exist already.
     *
     * @throws UnauthorizedException if the user is not authenticated or the conversation is owned by another user
     */
    public void initializeConversation(String projectKey, String conversationId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        // Consumers.nop leaves the record untouched. The only effects are the ownership check and,
        // for a new id, saving a fresh record owned by the caller.
        atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, Consumers.nop());
    }

    //===============================================================
    // Internals
    //===============================================================

    /**
     * Fetches the latest conversation state, applies the provided modifications, then saves the updated conversation.
     * @return  the stored object
     * @throws UnauthorizedException if the user is not authenticated or does not own the conversation
     */
    private CobuildConversationRecord atomicGetSetConversation(AuthCtx authCtx, String projectKey, String conversationId, AtomicGetSetMode mode, Consumer<CobuildConversationRecord> applyModificationBeforeSave)
            throws IOException, UnauthorizedException {
        // A null authCtx becomes a null login, which getOrCreateConversationSafely rejects as
        // unauthenticated.
        String userLogin = authCtx == null ? null : authCtx.getIdentifier();
        return atomicGetSetConversation(userLogin, projectKey, conversationId, mode, applyModificationBeforeSave);
    }

    /**
     * Loading, the callback and saving run under this instance's lock, so they are not interleaved
     * with the other synchronized methods here. If the callback throws, nothing is saved and the
     * exception propagates unchanged.
     */
    private synchronized CobuildConversationRecord atomicGetSetConversation(String userLogin, String projectKey, String conversationId, AtomicGetSetMode mode, Consumer<CobuildConversationRecord> applyModificationBeforeSave)
            throws IOException, UnauthorizedException {
        CobuildConversationRecord conversation = getOrCreateConversationSafely(userLogin, projectKey, conversationId, mode);
        applyModificationBeforeSave.accept(conversation);

        // The whole record is written back on each call, which is also when a newly created record
        // is first stored.
        cobuildDAO.saveCobuildConversation(projectKey, conversationId, conversation);

        return conversation;
    }

    /**
     * Returns the existing conversation record, or if it does not exist, creates a new one and assigns its ownership to the specified user
     * (fails instead when the mode is FAIL_IF_MISSING).
     *
     * @throws UnauthorizedException if the request does not come from an authenticated user
     * @throws UnauthorizedException if the conversation already exists and is owned by a different user
     */
    private CobuildConversationRecord getOrCreateConversationSafely(String userLogin, String projectKey, String conversationId, AtomicGetSetMode mode)
    throws IOException, UnauthorizedException {
        // Checked before any DAO read.
        if (userLogin == null) {
            throw new UnauthorizedException("Not authenticated", "forbidden");
        }
        // The record is re-read on every call, so each modification starts from the stored state
        // rather than from an earlier in-memory copy.
        CobuildConversationRecord conversation = cobuildDAO.getCobuildConversation(projectKey, conversationId, false);
        if (conversation == null) {
            if (mode == AtomicGetSetMode.FAIL_IF_MISSING) {
                throw new IllegalArgumentException("Conversation not found");
            }
            conversation = CobuildConversationRecord.newCobuildConversationRecord();
            // A new record is owned by the creating user. It is not saved here, only by
            // atomicGetSetConversation after the callback.
            conversation.ownerLogin = userLogin;
            return conversation;
        }
        // A record with a null owner is open to any authenticated user.
        if (conversation.ownerLogin != null && !userLogin.equals(conversation.ownerLogin)) {
            throw new UnauthorizedException("You can't access someone else's conversation", "forbidden");
        }
        return conversation;
    }

    /**
     * Same identity and ownership checks as getOrCreateConversationSafely, but without the lock or
     * a save. allowMissing decides whether an absent conversation is an error.
     */
    public void checkCanWriteConversation(AuthCtx authCtx, String projectKey, String conversationId, boolean allowMissing)
    throws Exception {
        String userLogin = authCtx == null ? null : authCtx.getIdentifier();
        if (userLogin == null) {
            throw new UnauthorizedException("Not authenticated", "forbidden");
        }

        CobuildConversationRecord conversation = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
        if (conversation == null) {
            if (!allowMissing) {
                throw new IllegalArgumentException("Conversation not found");
            }
            return;
        }
        if (conversation.ownerLogin != null && !userLogin.equals(conversation.ownerLogin)) {
            throw new UnauthorizedException("You can't access someone else's conversation", "forbidden");
        }
    }

    /**
     * Matches on the exact class, so a subclass of a listed event type is not persisted. Activity
     * events also need a valid activity, and plan updates are persisted only when discarded and
     * carrying a plan.
     */
    private boolean shouldPersistEvent(CobuildConversationRecord.Event event) {
        if (event == null || !PERSISTED_EVENT_TYPES.contains(event.getClass())) {
            return false;
        }
        if (event instanceof CobuildConversationRecord.Event.AssistantActivityEvent activityEvent) {
            return activityEvent.activity != null && activityEvent.activity.isValid();
        }
        if (event instanceof CobuildConversationRecord.Event.PlanUpdatedEvent planEvent) {
            return planEvent.discarded && planEvent.plan != null;
        }
        return true;
    }

    /**
     * A blank runId never has a grant. Otherwise the group is granted when any run entry whose
     * scope contains runId includes expectedGroup. Null collections are filled in memory only;
     * nothing is saved.
     */
    public boolean hasPromptOrConversationToolPermissionGrant(String projectKey, String conversationId, String runId, String expectedGroup)
            throws IOException {
        if (StringUtils.isBlank(runId)) {
            return false;
        }
        CobuildConversationGrantRecord grantRecord = cobuildDAO.getCobuildConversationGrantRecord(projectKey, conversationId);
        if (grantRecord == null) {
            return false;
        }
        ensureAllowedPromptToolPermissions(grantRecord);
        return grantRecord.allowedToolPermissions.stream()
                .filter((grant) -> grant.scopeContains(runId))
                .map((grant) -> grant.allowedToolPermissions)
                .anyMatch((grants) -> grants.contains(expectedGroup));
    }

    /**
     * Synchronized so two grants for the same conversation through this instance do not overwrite
     * each other. It finds the entry whose scope matches runId exactly, creating one if absent,
     * adds the group once and saves. Blank runIds are ignored; errors are logged and rethrown.
     */
    public synchronized void grantPromptOrConversationToolPermission(String projectKey, String conversationId, String runId, String group)
            throws IOException {
        if (StringUtils.isBlank(runId)) {
            return;
        }
        try {
            CobuildConversationGrantRecord grantRecord = cobuildDAO.getCobuildConversationGrantRecord(projectKey, conversationId);
            if (grantRecord == null) {
                grantRecord = new CobuildConversationGrantRecord();
            }
            ensureAllowedPromptToolPermissions(grantRecord);
            CobuildRunPermissionGrants promptGrant = grantRecord.allowedToolPermissions.stream()
                    .filter((grant) -> grant.matchesExactly(runId))
                    .findFirst()
                    .orElse(null);
            if (promptGrant == null) {
                promptGrant = new CobuildRunPermissionGrants(runId);
                grantRecord.allowedToolPermissions.add(promptGrant);
            }
            ensureAllowedToolPermissions(promptGrant);
            // Granting a group already present adds nothing, but the grant record is still saved.
            boolean alreadyGranted = promptGrant.allowedToolPermissions.contains(group);
            if (!alreadyGranted) {
                promptGrant.allowedToolPermissions.add(group);
            }
            cobuildDAO.saveCobuildConversationGrantRecord(projectKey, conversationId, grantRecord);
        } catch (Exception exception) {
            logger.error("Failed to grant prompt-scoped Cobuild tool permission", exception);
            throw exception;
        }
    }

    public List<String> listConversationsForProjectExport(AuthCtx authCtx, String projectKey) throws IOException {
        // Admins get every conversation id in the project; other users only the ids listed for
        // them.
        if (authCtx.isAdmin()) {
            return cobuildDAO.listAllConversationIdsForProject(projectKey);
        } else {
            List<CobuildConversationListItem> conversations = cobuildDAO.listConversationsForUser(authCtx.getIdentifier(), projectKey);
            return conversations.stream().map(it -> it.conversationId).toList();
        }
    }

    private void appendMaterializedMessage(
            CobuildConversationRecord conversation,
            CobuildConversationRecord.Event event,
            CobuildBackendToFrontendPayload.@Nullable AskQuestionToUserRequestPayload pendingQuestionBeforeResponse
    ) {
        // Maps persisted events to timeline messages. Tool calls, tool results, usage, question
        // requests, and delete-confirmation and tool-permission requests and responses match no
        // branch below and add no message, though they were timestamped.
        if (event == null) {
            return;
        }
        if (conversation.messages == null) {
            conversation.messages = new ArrayList<>();
        }
        if (event instanceof CobuildConversationRecord.Event.UserMessageEvent userMessage) {
            // User messages keep their own messageId when one is set; empty text adds nothing.
            appendMessageIfPresent(
                conversation,
                CobuildConversationRecord.MessageRole.user,
                userMessage.message,
                event.timestamp,
                    null,
                userMessage.messageId
            );
        } else if (event instanceof CobuildConversationRecord.Event.ErrorEvent errorEvent) {
            conversation.messages.add(newErrorMessage(errorEvent));
        } else if (event instanceof CobuildConversationRecord.Event.AssistantActivityEvent activityEvent) {
            // The activity goes under the activity member so isCompletedActivity can later check
            // its type.
            conversation.messages.add(newRenderableMessage(
                    CobuildConversationRecord.MessageRole.assistant,
                    "",
                    new CobuildConversationRecord.RenderableContent(ACTIVITY_CONTENT_TYPE, activityRenderableContent(activityEvent)),
                    event.timestamp,
                    null
            ));
        } else if (event instanceof CobuildConversationRecord.Event.AssistantMessageEvent assistantMessage) {
            // Assistant messages get a generated id and carry the turn duration.
            appendMessageIfPresent(
                    conversation,
                    CobuildConversationRecord.MessageRole.assistant,
                    assistantMessage.message,
                    event.timestamp,
                    assistantMessage.turnDurationMs,
                null
            );
        } else if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserResponseEvent questionResponse) {
            // A question response becomes two summary messages, built from the question captured
            // before it was cleared.
            appendQuestionSummaryMessages(conversation, questionResponse, pendingQuestionBeforeResponse, event.timestamp);
        } else if (event instanceof CobuildConversationRecord.Event.PlanUpdatedEvent planUpdated) {
            // The discarded plan is kept as a plan artifact message.
            var rendered = new CobuildConversationRecord.RenderableContent(
                    PLAN_ARTIFACT_CONTENT_TYPE, JSON.toJsonObject(planUpdated.plan));
            conversation.messages.add(newRenderableMessage(CobuildConversationRecord.MessageRole.assistant, "", rendered, event.timestamp, null));
        }
    }

    private void appendQuestionSummaryMessages(CobuildConversationRecord conversation,
                                               CobuildConversationRecord.Event.AskQuestionToUserResponseEvent response,
                                               CobuildBackendToFrontendPayload.@Nullable AskQuestionToUserRequestPayload pendingQuestionBeforeResponse,
                                               @Nullable String timestamp) {
        // Skips with a warning when no question was pending or its id differs from the response.
        // Otherwise it adds an assistant summary of the question, timed at the request when known.
        // It then adds a message with the answers, whose role is user for an answer and assistant
        // for a rejection.
        if (pendingQuestionBeforeResponse == null) {
            logger.warn("Skipping question summary materialization because there is no pending question for questionId=" + response.questionId);
            return;
        }
        if (!Objects.equals(pendingQuestionBeforeResponse.questionId, response.questionId)) {
            logger.warn("Skipping question summary materialization because pending question does not match response pendingQuestionId="
                    + pendingQuestionBeforeResponse.questionId
                    + " responseQuestionId="
                    + response.questionId);
            return;
        }
        conversation.messages.add(newRenderableMessage(
                CobuildConversationRecord.MessageRole.assistant,
                StringUtils.EMPTY,
                new CobuildConversationRecord.RenderableContent(QUESTION_SUMMARY_CONTENT_TYPE, questionSummaryRequestRenderableContent(pendingQuestionBeforeResponse)),
                pendingQuestionBeforeResponse.timestamp != null ? pendingQuestionBeforeResponse.timestamp : timestamp,
                pendingQuestionBeforeResponse.turnDurationMs
        ));
        conversation.messages.add(newRenderableMessage(
                response.rejected ? CobuildConversationRecord.MessageRole.assistant : CobuildConversationRecord.MessageRole.user,
                StringUtils.EMPTY,
                new CobuildConversationRecord.RenderableContent(QUESTION_SUMMARY_CONTENT_TYPE,
                        questionSummaryResponseRenderableContent(response, pendingQuestionBeforeResponse)),
                timestamp,
                null
        ));
    }

    private static void updatePendingRequests(CobuildConversationRecord conversation, CobuildConversationRecord.Event event) {
        // Keeps at most one pending request of each kind. A new request replaces the pending one,
        // with a warning only when the ids differ. A response clears the pending request only if
        // its id matches, so a stale response leaves a newer request in place.
        if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserRequestEvent requestEvent) {
            if (conversation.pendingQuestionToUser != null && !Objects.equals(conversation.pendingQuestionToUser.questionId, requestEvent.questionId)) {
                logger.warn("Overriding unresolved pending question request");
            }
            var newPendingRequest = new CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload(
                    requestEvent.questionId,
                    requestEvent.title,
                    requestEvent.predefinedAnswers,
                    requestEvent.allowCustomAnswer,
                    requestEvent.allowMultipleAnswers,
                    requestEvent.selectFirstAnswerByDefault,
                    requestEvent.frontendId,
                    requestEvent.turnDurationMs
            );
            // Copies the timestamp set in appendEvent; the question summary later reuses it.
            newPendingRequest.timestamp = requestEvent.timestamp;
            conversation.pendingQuestionToUser = newPendingRequest;
        } else if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserResponseEvent responseEvent) {
            if (conversation.pendingQuestionToUser != null && Objects.equals(conversation.pendingQuestionToUser.questionId, responseEvent.questionId)) {
                conversation.pendingQuestionToUser = null;
            }
        } else if (event instanceof CobuildConversationRecord.Event.DeleteConfirmationRequestEvent requestEvent) {
            if (conversation.pendingDeleteConfirmation != null && !Objects.equals(conversation.pendingDeleteConfirmation.confirmationId, requestEvent.confirmationId)) {
                logger.warn("Overriding unresolved pending delete confirmation request");
            }
            conversation.pendingDeleteConfirmation = new CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload(requestEvent);
        } else if (event instanceof CobuildConversationRecord.Event.DeleteConfirmationResponseEvent responseEvent) {
            if (conversation.pendingDeleteConfirmation != null && Objects.equals(conversation.pendingDeleteConfirmation.confirmationId, responseEvent.confirmationId)) {
                conversation.pendingDeleteConfirmation = null;
            }
        } else if (event instanceof CobuildConversationRecord.Event.ToolPermissionRequestEvent requestEvent) {
            if (conversation.pendingToolPermission != null && !Objects.equals(conversation.pendingToolPermission.permissionId, requestEvent.permissionId)) {
                logger.warn("Overriding unresolved pending tool permission request");
            }
            var newPendingRequest = new CobuildBackendToFrontendPayload.ToolPermissionRequestPayload(
                    requestEvent.permissionId,
                    requestEvent.toolName,
                    requestEvent.actionDescription,
                    requestEvent.permissionGroup,
                    requestEvent.message,
                    requestEvent.tooltip,
                    requestEvent.allowedChoices
            );
            newPendingRequest.frontendId = requestEvent.frontendId;
            conversation.pendingToolPermission = newPendingRequest;
        } else if (event instanceof CobuildConversationRecord.Event.ToolPermissionResponseEvent responseEvent) {
            if (conversation.pendingToolPermission != null && Objects.equals(conversation.pendingToolPermission.permissionId, responseEvent.permissionId)) {
                conversation.pendingToolPermission = null;
            }
        }
    }

    private static void ensureAllowedPromptToolPermissions(CobuildConversationGrantRecord grantRecord) {
        // Fills null collections in memory so callers can stream and add without null checks;
        // nothing is saved here.
        if (grantRecord.allowedToolPermissions == null) {
            grantRecord.allowedToolPermissions = new ArrayList<>();
        }
        grantRecord.allowedToolPermissions.forEach(CobuildConversationUIStoreService::ensureAllowedToolPermissions);
    }

    private static void ensureAllowedToolPermissions(CobuildRunPermissionGrants grantRecord) {
        if (grantRecord.allowedToolPermissions == null) {
            // LinkedHashSet keeps groups in the order they were granted.
            grantRecord.allowedToolPermissions = new java.util.LinkedHashSet<>();
        }
    }

    private static CobuildConversationRecord.Message newRenderableMessage(CobuildConversationRecord.MessageRole role, String content,
                                                                          CobuildConversationRecord.RenderableContent renderableContent,
                                                                          String timeStamp, @Nullable Long turnDurationMs) {
        // Renderable messages always get a random UUID id.
        var message = new CobuildConversationRecord.Message(UUID.randomUUID().toString(), role, content, renderableContent);
        message.turnDurationMs = turnDurationMs;
        message.timestamp = timeStamp;
        return message;
    }

    private static CobuildConversationRecord.Message newMessage(
            CobuildConversationRecord.MessageRole role,
            String content,
            @Nullable Long turnDurationMs,
            @Nullable String timestamp,
            @Nullable String messageId
    ) {
        // Falls back to a random UUID only when no messageId is supplied.
        CobuildConversationRecord.Message message = new CobuildConversationRecord.Message(
            messageId != null ? messageId : UUID.randomUUID().toString(),
            role,
            content
        );
        message.turnDurationMs = turnDurationMs;
        message.timestamp = timestamp;
        return message;
    }

    private static CobuildConversationRecord.Message newErrorMessage(CobuildConversationRecord.Event.ErrorEvent errorEvent) {
        // Error messages are assistant messages of the error content type. isErrorMessage depends
        // on that type to let prepareConversationForRetry find the trailing error.
        return newRenderableMessage(
                CobuildConversationRecord.MessageRole.assistant,
                StringUtils.EMPTY,
                new CobuildConversationRecord.RenderableContent(ERROR_CONTENT_TYPE, errorRenderableContent(errorEvent)),
                errorEvent.timestamp,
                errorEvent.turnDurationMs
        );
    }

    private static boolean isErrorMessage(CobuildConversationRecord.Message message) {
        return message != null
                && message.renderableContent != null
                && ERROR_CONTENT_TYPE.equals(message.renderableContent.contentType);
    }

    private static JsonObject activityRenderableContent(CobuildConversationRecord.Event.AssistantActivityEvent assistantActivity) {
        // Without an activity this returns an empty object. shouldPersistEvent already keeps such
        // events from reaching here.
        JsonObject content = new JsonObject();
        if (assistantActivity.activity != null) {
            content.add(ACTIVITY, JSON.toJsonObject(assistantActivity.activity));
        }
        return content;
    }

    /**
     * Migrates messages that predate the {@code activity} typed-payload format.
     * Old shape: {@code {shortDescription, currentNode, reasoning, commitId}}.
     * New shape: {@code {activity:{id, type:'ended', payload:{...}}}}.
     * Legacy entries without a short description are left untouched.
     */
    private static void normalizeLegacyActivities(CobuildConversationRecord conversation) {
        // Works in place on loaded messages. It is called only from getConversationUnsafe, so the
        // stored data keeps the legacy form.
        if (conversation.messages == null) return;
        for (CobuildConversationRecord.Message message : conversation.messages) {
            var renderableContent = message.renderableContent;
            if (renderableContent == null || !ACTIVITY_CONTENT_TYPE.equals(renderableContent.contentType)) continue;
            var content = renderableContent.content;
            // Already migrated messages are skipped, so running this twice changes nothing.
            if (content == null || content.has(ACTIVITY)) continue;

            String description = JsonUtils.getStringMemberOrEmpty(content, "shortDescription");
            if (StringUtils.isBlank(description)) continue;

            // Reuses the message id for the activity, or a random one if the id is blank.
            String id = StringUtils.isBlank(message.id) ? UUID.randomUUID().toString() : message.id;
            String currentNode = JsonUtils.getStringMemberOrEmpty(content, "currentNode");
            String reasoning = JsonUtils.getStringMemberOrEmpty(content, "reasoning");
            String commitId = JsonUtils.getStringMemberOrEmpty(content, "commitId");

            // currentNode "reasoning" in any letter case becomes a reasoning payload. Anything
            // else becomes a diff payload when a commitId exists, otherwise a description payload.
            var payload = switch (currentNode.toLowerCase()) {
                case "reasoning" -> new ReasoningPayload(reasoning);
                default -> StringUtils.isNotBlank(commitId)
                    ? new WebAppDiffPayload(description, commitId)
                    : new DescriptionPayload(description);
            };

            var typed = new ActivityEnded(id, id, payload);

            // The legacy keys are removed after the typed activity is added; other members of
            // content stay in place.
            content.add(ACTIVITY, JSON.toJsonObject(typed));
            content.remove("shortDescription");
            content.remove("currentNode");
            content.remove("reasoning");
            content.remove("commitId");
        }
    }

    private static JsonObject errorRenderableContent(CobuildConversationRecord.Event.ErrorEvent errorEvent) {
        // source is a fixed string. A null message falls back to a generic text, and the optional
        // fields are added only when set.
        JsonObject content = new JsonObject();
        content.addProperty("source", "AI Gateway");
        content.addProperty("message", StringUtils.defaultString(errorEvent.message, "Unexpected Cobuild error"));
        if (errorEvent.errorType != null) {
            content.addProperty("errorType", errorEvent.errorType);
        }
        if (StringUtils.isNotBlank(errorEvent.originalErrorMessage)) {
            content.addProperty("originalErrorMessage", errorEvent.originalErrorMessage);
        }
        return content;
    }

    private static JsonObject questionSummaryRequestRenderableContent(
            CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload request) {
        // The request summary holds only the question id, the request variant and the title, which
        // is empty when null.
        JsonObject content = new JsonObject();
        content.addProperty("questionId", request.questionId);
        content.addProperty("variant", "request");
        content.addProperty("title", StringUtils.defaultString(request.title));
        return content;
    }

    private static JsonObject questionSummaryResponseRenderableContent(
            CobuildConversationRecord.Event.AskQuestionToUserResponseEvent response,
            CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload request) {
        // Answers are trimmed and blank ones dropped, e.g. [" A ", "", "B"] gives ["A", "B"]. The
        // predefined answers come from the original request.
        JsonObject content = new JsonObject();
        content.addProperty("questionId", response.questionId);
        content.addProperty("variant", response.rejected ? "rejected" : "response");
        content.addProperty("allowMultipleAnswers", request != null && request.allowMultipleAnswers);
        JsonArray predefinedAnswers = new JsonArray();
        if (request.predefinedAnswers != null) {
            request.predefinedAnswers.forEach(predefinedAnswers::add);
        }
        content.add("predefinedAnswers", predefinedAnswers);
        JsonArray answers = new JsonArray();
        if (response.answers != null) {
            response.answers.stream()
                .filter(StringUtils::isNotBlank)
                .forEach((answer) -> answers.add(answer.trim()));
        }
        content.add("answers", answers);
        return content;
    }

    private static void sanitizeUsageForFrontend(CobuildConversationRecord conversation) {
        // Removes usage from activity messages and passes the aggregated usage through
        // CobuildDebugUtils before the record goes to the frontend.
        if (conversation.messages != null) {
            for (CobuildConversationRecord.Message message : conversation.messages) {
                sanitizeRenderableUsage(message.renderableContent);
            }
        }
        conversation.aggregatedUsage = CobuildDebugUtils.filterUsageForFrontend(conversation.aggregatedUsage);
    }

    private static void sanitizeRenderableUsage(CobuildConversationRecord.@Nullable RenderableContent renderableContent) {
        if (renderableContent == null || renderableContent.content == null) {
            return;
        }
        // Only activity messages lose usage; other content types keep it.
        if (ACTIVITY_CONTENT_TYPE.equals(renderableContent.contentType)) {
            renderableContent.content.remove("usage");
        }
    }

    private static void keepOnlyCompletedActivities(CobuildConversationRecord conversation) {
        // Non-activity messages also stay; only activity messages that isCompletedActivity rejects
        // are removed.
        conversation.messages = conversation.messages.stream()
                .filter(CobuildConversationUIStoreService::isCompletedActivity)
                .toList();
    }

    private static void appendMessageIfPresent(CobuildConversationRecord conversation,
                                               CobuildConversationRecord.MessageRole role,
                                               String content,
                                               String timestamp,
                                               @Nullable Long turnDurationMs,
                                               @Nullable String messageId) {
        // Null or empty content adds no message.
        if (StringUtils.isNotEmpty(content)) {
            conversation.messages.add(newMessage(role, content, turnDurationMs, timestamp, messageId));
        }
    }

    private static boolean isCompletedActivity(CobuildConversationRecord.Message message) {
        // Non-activity messages, and legacy activity content without an activity member, count as
        // completed. Activity content that is null, or whose activity member is not an object,
        // counts as unfinished. Otherwise the activity must have type ended and an object payload.
        var renderableContent = message.renderableContent;
        if (renderableContent == null || !ACTIVITY_CONTENT_TYPE.equals(renderableContent.contentType)) {
            return true;
        }
        var content = renderableContent.content;
        if (content == null) {
            return false;
        }
        if (!content.has(ACTIVITY)) {
            return true;
        }
        var activityObject = content.get(ACTIVITY);
        if (!activityObject.isJsonObject()) {
            return false;
        }
        var activity = activityObject.getAsJsonObject();
        return "ended".equals(JsonUtils.getStringMemberOrEmpty(activity, "type")) && activity.has(PAYLOAD) && activity.get(PAYLOAD).isJsonObject();
    }

    /**
     * Static, so the static helpers such as updatePendingRequests and
     * appendQuestionSummaryMessages can log through it.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.cobuild.conversationUIStore");

}
