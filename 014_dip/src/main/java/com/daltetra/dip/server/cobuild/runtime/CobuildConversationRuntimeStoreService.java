/*
 * Keeps each conversation's runtime state through the DAO: message history, active skills, queued
 * and steering user messages and the base language. Every mutating method loads the state, builds
 * a new CobuildRuntimeConversation from it and saves the whole object back. These methods are
 * synchronized on the service instance, so read-modify-write cycles within one instance do not
 * interleave. Pending user messages move between two lists: promotion sends a queued message to
 * the steering list, moveSteeringMessagesToQueue puts steering messages back in front of the
 * queue, and the claim methods remove and return messages. Rollback truncates the history using
 * either a compaction snapshot or the current messages. Load and save wrap I/O failures as
 * UncheckedIOException.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeConversation.PendingUserMessage;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.skills.CobuildSkill;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildConversationRuntimeStoreService {
    @Autowired
    private CobuildDAO cobuildDAO;
    @Autowired
    private CobuildTraceService traceService;
    @Autowired
    private CobuildConversationCompactionService compactionService;

    /**
     * Added as a system message to every shared copy, so the model knows that tool failures may
     * now be expected.
     */
    private static final String SHARED_COPY_CONTINUATION_NOTICE =
            "This conversation was copied from a shared conversation and is now being continued by another user. Their rights, data access, and tool permissions may have changed. If a tool call that previously succeeded now fails, treat that failure as expected and do not retry the same call.";

    /**
     * Callers get a read-only view of the loaded list; an unknown conversation yields an empty
     * list.
     */
    public synchronized List<CobuildGatewayChatRequest.Message> getMessages(String projectKey, String conversationId) {
        return Collections.unmodifiableList(load(projectKey, conversationId).messages);
    }

    public synchronized void append(String projectKey, String conversationId, CobuildGatewayChatRequest.Message message) {
        save(projectKey, conversationId, load(projectKey, conversationId).withMessage(message));
    }

    public synchronized void appendAll(String projectKey, String conversationId, List<CobuildGatewayChatRequest.Message> messagesToAppend) {
        save(projectKey, conversationId, load(projectKey, conversationId).withMessages(messagesToAppend));
    }

    /**
     * The language and the new messages are applied to one loaded state and written in a single
     * save, so neither change can be stored without the other.
     */
    public synchronized void appendUserTurnAndSetBaseLanguage(
            String projectKey,
            String conversationId,
            List<CobuildGatewayChatRequest.Message> messages,
            @Nullable CobuildLanguage baseLanguage
    ) {
        save(
                projectKey,
                conversationId,
                load(projectKey, conversationId).withConversationLanguage(baseLanguage).withMessages(messages)
        );
    }

    /**
     * The new message goes to the end of the queue. The other lists are copied through unchanged.
     */
    public synchronized void enqueueUserMessage(
            String projectKey,
            String conversationId,
            CobuildRuntimeConversation.PendingUserMessage message
    ) {
        var conversation = load(projectKey, conversationId);
        var queuedMessages = new ArrayList<>(conversation.queuedUserMessages);
        queuedMessages.add(message);
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                queuedMessages,
                conversation.steeringUserMessages,
                conversation.baseLanguage
        ));
    }

    /**
     * The message is appended after any steering messages already waiting.
     */
    public synchronized void addSteeringUserMessage(
            String projectKey,
            String conversationId,
            CobuildRuntimeConversation.PendingUserMessage message
    ) {
        var conversation = load(projectKey, conversationId);
        var steeringMessages = new ArrayList<>(conversation.steeringUserMessages);
        steeringMessages.add(message);
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                conversation.queuedUserMessages,
                steeringMessages,
                conversation.baseLanguage
        ));
    }

    /**
     * Moves the first queued message with this id to the end of the steering list. When no queued
     * message matches, it returns false and saves nothing.
     */
    public synchronized boolean promoteQueuedUserMessage(String projectKey, String conversationId, String messageId) {
        var conversation = load(projectKey, conversationId);
        var message = conversation.queuedUserMessages.stream()
                .filter(m -> m.id.equals(messageId))
                .findFirst()
                .orElse(null);
        if (message == null) return false;
        var queuedMessages = new ArrayList<>(conversation.queuedUserMessages);
        queuedMessages.remove(message);
        var steeringMessages = new ArrayList<>(conversation.steeringUserMessages);
        steeringMessages.add(message);
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                queuedMessages,
                steeringMessages,
                conversation.baseLanguage
        ));
        return true;
    }

    /**
     * The new order is applied only when messageIds is a permutation of the queued ids: same size
     * and same set. For example, with the queue [a,b,c], the ids [c,a,b] are saved in that order.
     * The ids [a,b] fail the size check, and [a,a,b] fail the set check; both return silently.
     * Duplicate ids in the stored queue make Collectors.toMap throw IllegalStateException.
     */
    public synchronized void reorderQueuedUserMessages(String projectKey, String conversationId, List<String> messageIds) {
        var conversation = load(projectKey, conversationId);
        Map<String, PendingUserMessage> messagesById = conversation.queuedUserMessages.stream()
                .collect(Collectors.toMap(message -> message.id, message -> message));
        if (messageIds.size() != conversation.queuedUserMessages.size()
                || !messagesById.keySet().equals(new HashSet<>(messageIds))) {
            return;
        }
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                messageIds.stream().map(messagesById::get).toList(),
                conversation.steeringUserMessages,
                conversation.baseLanguage
        ));
    }

    /**
     * Searches only the queue, never the steering list, and removes the first message whose id
     * matches.
     */
    public synchronized boolean removePendingUserMessage(String projectKey, String conversationId, String messageId) {
        var conversation = load(projectKey, conversationId);
        var queuedMessageIndex = -1;
        for (var i = 0; i < conversation.queuedUserMessages.size(); i++) {
            if (conversation.queuedUserMessages.get(i).id.equals(messageId)) {
                queuedMessageIndex = i;
                break;
            }
        }
        if (queuedMessageIndex >= 0) {
            var queuedMessages = new ArrayList<>(conversation.queuedUserMessages);
            queuedMessages.remove(queuedMessageIndex);
            save(projectKey, conversationId, new CobuildRuntimeConversation(
                    conversation.messages,
                    conversation.activeSkills,
                    queuedMessages,
                    conversation.steeringUserMessages,
                    conversation.baseLanguage
            ));
            return true;
        }
        return false;
    }

    /**
     * Steering messages go ahead of the queued ones, and the steering list is emptied. For
     * example, steering [s1] and queue [q1,q2] become the queue [s1,q1,q2]. When
     * takeNextQueuedMessage is true, s1 is removed and returned, leaving [q1,q2]. When both lists
     * are empty, nothing is saved and null is returned, just as it is when takeNextQueuedMessage
     * is false.
     */
    public synchronized @Nullable PendingUserMessage moveSteeringMessagesToQueue(
            String projectKey,
            String conversationId,
            boolean takeNextQueuedMessage
    ) {
        var conversation = load(projectKey, conversationId);
        if (conversation.queuedUserMessages.isEmpty() && conversation.steeringUserMessages.isEmpty()) {
            return null;
        }
        var queuedMessages = new ArrayList<>(conversation.steeringUserMessages);
        queuedMessages.addAll(conversation.queuedUserMessages);
        var nextQueuedMessage = takeNextQueuedMessage ? queuedMessages.remove(0) : null;
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                queuedMessages,
                List.of(),
                conversation.baseLanguage
        ));
        return nextQueuedMessage;
    }

    /**
     * Returns the whole steering list as it was loaded, and saves the state with that list
     * emptied.
     */
    public synchronized List<PendingUserMessage> claimSteeringUserMessages(String projectKey, String conversationId) {
        var conversation = load(projectKey, conversationId);
        if (conversation.steeringUserMessages.isEmpty()) {
            return List.of();
        }
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                conversation.queuedUserMessages,
                List.of(),
                conversation.baseLanguage
        ));
        return conversation.steeringUserMessages;
    }

    /**
     * Takes the head of the steering list; the rest, from index 1, is saved as the new steering
     * list.
     */
    public synchronized @Nullable PendingUserMessage claimNextSteeringUserMessage(String projectKey, String conversationId) {
        var conversation = load(projectKey, conversationId);
        if (conversation.steeringUserMessages.isEmpty()) {
            return null;
        }
        var message = conversation.steeringUserMessages.get(0);
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                conversation.queuedUserMessages,
                conversation.steeringUserMessages.subList(1, conversation.steeringUserMessages.size()),
                conversation.baseLanguage
        ));
        return message;
    }

    /**
     * Takes the head of the queue in the same way; the steering list is not touched.
     */
    public synchronized @Nullable PendingUserMessage claimNextQueuedUserMessage(String projectKey, String conversationId) {
        var conversation = load(projectKey, conversationId);
        if (conversation.queuedUserMessages.isEmpty()) {
            return null;
        }
        var message = conversation.queuedUserMessages.get(0);
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                conversation.queuedUserMessages.subList(1, conversation.queuedUserMessages.size()),
                conversation.steeringUserMessages,
                conversation.baseLanguage
        ));
        return message;
    }

    /**
     * Removes and returns the first queued message with this id, or returns null without saving
     * when none matches.
     */
    public synchronized @Nullable PendingUserMessage claimQueuedUserMessage(
            String projectKey,
            String conversationId,
            String messageId
    ) {
        var conversation = load(projectKey, conversationId);
        var message = conversation.queuedUserMessages.stream()
                .filter(m -> m.id.equals(messageId))
                .findFirst()
                .orElse(null);
        if (message == null) return null;
        var queuedMessages = new ArrayList<>(conversation.queuedUserMessages);
        queuedMessages.remove(message);
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages,
                conversation.activeSkills,
                queuedMessages,
                conversation.steeringUserMessages,
                conversation.baseLanguage
        ));
        return message;
    }

    /**
     * Swaps the history and the skills while keeping the pending messages and the base language,
     * which are read fresh under the lock.
     */
    public synchronized void replaceConversationState(
            String projectKey,
            String conversationId,
            List<CobuildGatewayChatRequest.Message> messages,
            List<String> activeSkills
    ) {
        var currentConversation = load(projectKey, conversationId);
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                messages,
                activeSkills,
                currentConversation.queuedUserMessages,
                currentConversation.steeringUserMessages,
                currentConversation.baseLanguage
        ));
    }

    /**
     * Not synchronized; it only forwards the trace to the trace service and never touches the
     * runtime state.
     */
    public void saveTrace(String projectKey, String conversationId, String runId, String ownerLogin, LLMClient.LLMMeshTraceSpan trace) {
        traceService.appendRunTrace(projectKey, conversationId, runId, ownerLogin, trace);
    }

    /**
     * The active names are read under the lock before the check on allSkills. The result keeps the
     * order of allSkills, and a null or empty allSkills gives an empty list.
     */
    public List<CobuildSkill> getActiveSkills(List<CobuildSkill> allSkills, String projectKey, String conversationId) {
        var activeSkillNames = getActiveSkillNames(projectKey, conversationId);
        if (allSkills == null || allSkills.isEmpty()) return List.of();
        return allSkills.stream().filter(skill -> activeSkillNames.contains(skill.skillName())).toList();
    }

    public synchronized List<String> getActiveSkillNames(String projectKey, String conversationId) {
        return Collections.unmodifiableList(load(projectKey, conversationId).activeSkills);
    }

    /**
     * Calling the synchronized activate or deactivate methods works because Java monitors are
     * reentrant.
     */
    public synchronized void toggleSkill(String projectKey, String conversationId, String skillName, boolean active) {
        if(active) {
            activateSkill(projectKey, conversationId, skillName);
        }  else {
            deactivateSkill(projectKey, conversationId, skillName);
        }
    }

    public synchronized void activateSkill(String projectKey, String conversationId, String skillName) {
        save(projectKey, conversationId, load(projectKey, conversationId).withActiveSkill(skillName));
    }

    public synchronized void deactivateSkill(String projectKey, String conversationId, String skillName) {
        save(projectKey, conversationId, load(projectKey, conversationId).withoutActiveSkill(skillName));
    }

    public synchronized CobuildRuntimeConversation getConversationState(String projectKey, String conversationId) {
        return load(projectKey, conversationId);
    }

    public synchronized void saveConversationState(String projectKey, String conversationId, CobuildRuntimeConversation conversation) {
        save(projectKey, conversationId, conversation);
    }

    /**
     * The rollback base comes first from the oldest compaction snapshot holding the message. If
     * none exists, the current history is scanned for a user-role message with this id, and the
     * base then has no checkpoint sequence. When neither finds the message, it returns false and
     * nothing changes.
     */
    public synchronized boolean rollbackBeforeMessage(String projectKey, String conversationId, String targetMessageId) {
        var rollbackBase = compactionService.findOldestSnapshotContainingMessage(projectKey, conversationId, targetMessageId);
        if (rollbackBase == null) {
            var current = load(projectKey, conversationId);
            for (var index = 0; index < current.messages.size(); index++) {
                var message = current.messages.get(index);
                if (RuntimeMessageRole.user.equals(message.role) && targetMessageId.equals(message.id)) {
                    rollbackBase = new CobuildConversationCompactionService.RollbackBase(current, null, index);
                    break;
                }
            }
        }
        if (rollbackBase == null) {
            return false;
        }
        // Also drop the UI context message that directly precedes the target message
        var actualIndex = rollbackBase.messageIndex() > 0
                && CobuildConversationCompactionService.isUiContextMessage(rollbackBase.conversation().messages.get(rollbackBase.messageIndex() - 1))
                ? rollbackBase.messageIndex() - 1
                : rollbackBase.messageIndex();
        // The saved state keeps the skills and pending messages of the base, which may be a
        // snapshot, not those of the current state. For example, with [m0, uiContext, target] the
        // index 2 becomes 1, and only [m0] is kept.
        var conversation = rollbackBase.conversation();
        save(projectKey, conversationId, new CobuildRuntimeConversation(
                conversation.messages.subList(0, actualIndex),
                conversation.activeSkills,
                conversation.queuedUserMessages,
                conversation.steeringUserMessages,
                conversation.baseLanguage
        ));
        // Checkpoints from the snapshot's sequence on no longer match the truncated history. A
        // failure to delete them is only logged, and the rollback still reports success.
        if (rollbackBase.checkpointSequence() != null) {
            try {
                cobuildDAO.deleteCobuildConversationCompactionCheckpointsFrom(projectKey, conversationId, rollbackBase.checkpointSequence());
            } catch (Exception e) {
                logger.warn("Failed to delete invalidated Cobuild compaction checkpoints projectKey=" + projectKey
                        + " conversationId=" + conversationId
                        + " sequence=" + rollbackBase.checkpointSequence(), e);
            }
        }
        return true;
    }

    /**
     * A blank andRollbackTo, or the branch-from-last-message marker, skips the rollback. The
     * notice is appended whatever the rollback result was. The method holds no lock itself, so the
     * rollback and the notice take the lock separately.
     */
    public boolean copySharedConversation(String projectKey, @NonNull String targetConversationId, @Nullable String andRollbackTo) throws IOException {
        boolean rollbackSuccess = true;
        if (StringUtils.isNotBlank(andRollbackTo) && !"__cobuild_branch_from_last_message__".equals(andRollbackTo)) {
            rollbackSuccess = rollbackBeforeMessage(projectKey, targetConversationId, andRollbackTo);
        }
        appendSharedCopyContinuationNotice(projectKey, targetConversationId);
        return rollbackSuccess;
    }

    /**
     * Reads the DAO directly rather than through load, so stored null lists are not replaced. An
     * IOException propagates as checked instead of being wrapped.
     */
    private synchronized void appendSharedCopyContinuationNotice(String projectKey, String conversationId) throws IOException {
        var runtimeConversation = cobuildDAO.getCobuildRuntimeConversation(projectKey, conversationId);
        if (runtimeConversation == null) {
            runtimeConversation = new CobuildRuntimeConversation();
        }
        var notice = new CobuildGatewayChatRequest.Message();
        notice.role = RuntimeMessageRole.system;
        notice.content = new JsonPrimitive(SHARED_COPY_CONTINUATION_NOTICE);
        cobuildDAO.saveCobuildRuntimeConversation(projectKey, conversationId, runtimeConversation.withMessage(notice));
    }

    /**
     * A missing conversation becomes an empty state, and null lists become empty lists, so callers
     * can iterate without null checks. The base language passes through as stored.
     */
    private CobuildRuntimeConversation load(String projectKey, String conversationId) {
        try {
            var conversation = cobuildDAO.getCobuildRuntimeConversation(projectKey, conversationId);
            if (conversation == null) {
                return new CobuildRuntimeConversation();
            }
            return new CobuildRuntimeConversation(
                    Objects.requireNonNullElseGet(conversation.messages, List::of),
                    Objects.requireNonNullElseGet(conversation.activeSkills, List::of),
                    Objects.requireNonNullElseGet(conversation.queuedUserMessages, List::of),
                    Objects.requireNonNullElseGet(conversation.steeringUserMessages, List::of),
                    conversation.baseLanguage
            );
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load cobuild runtime conversation projectKey=" + projectKey + " conversationId=" + conversationId, e);
        }
    }

    /**
     * Always writes the whole conversation object; no method saves only part of it.
     */
    private void save(String projectKey, String conversationId, CobuildRuntimeConversation conversation) {
        try {
            cobuildDAO.saveCobuildRuntimeConversation(projectKey, conversationId, conversation);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to persist cobuild runtime conversation projectKey=" + projectKey + " conversationId=" + conversationId, e);
        }
    }

    /**
     * Used only to log failed checkpoint deletion during rollback.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.conversationstore");
}
