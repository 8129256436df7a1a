/*
 * Keeps each conversation's runtime state (messages, active skills and base language), keyed by
 * project key and conversation id, in storage reached through the DAO. Each change is a
 * read-modify-write: load the stored state, derive new state, then save it. The synchronized
 * methods run one at a time per instance, so two concurrent appends cannot both start from the
 * same loaded state and lose one message. Load failures throw, but save failures are only logged.
 * Traces bypass this state and go to the trace service.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.utils.DKULogger;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildConversationRuntimeStoreService {
    @Autowired
    private CobuildDAO cobuildDAO;

    @Autowired
    private CobuildTraceService traceService;

    public synchronized List<CobuildGatewayChatRequest.Message> getMessages(String projectKey, String conversationId) {
        // Callers cannot change stored messages through the returned list; changes must go through
        // append, appendAll or a replace.
        return Collections.unmodifiableList(load(projectKey, conversationId).messages);
    }

    public synchronized void append(String projectKey, String conversationId, CobuildGatewayChatRequest.Message message) {
        // Loading and saving inside one synchronized call keeps another writer from saving between
        // the two steps.
        save(projectKey, conversationId, load(projectKey, conversationId).withMessage(message));
    }

    public synchronized void appendAll(String projectKey, String conversationId, List<CobuildGatewayChatRequest.Message> messagesToAppend) {
        save(projectKey, conversationId, load(projectKey, conversationId).withMessages(messagesToAppend));
    }

    public synchronized void replaceConversationState(
            String projectKey,
            String conversationId,
            List<CobuildGatewayChatRequest.Message> messages,
            List<String> activeSkills) {
        CobuildRuntimeConversation currentConversation = load(projectKey, conversationId);
        // Only messages and skills are replaced; the stored base language is carried over.
        save(projectKey, conversationId, new CobuildRuntimeConversation(messages, activeSkills, currentConversation.baseLanguage));
    }

    /**
     * Not synchronized, since it touches no conversation record.
     */
    public void saveTrace(String projectKey, String conversationId, String runId, String ownerLogin, LLMClient.LLMMeshTraceSpan trace) {
        traceService.appendRunTrace(projectKey, conversationId, runId, ownerLogin, trace);
    }

    public synchronized List<String> getActiveSkillNames(String projectKey, String conversationId) {
        return Collections.unmodifiableList(load(projectKey, conversationId).activeSkills);
    }

    public synchronized void activateSkill(String projectKey, String conversationId, String skillName) {
        save(projectKey, conversationId, load(projectKey, conversationId).withActiveSkill(skillName));
    }

    public synchronized CobuildRuntimeConversation getConversationState(String projectKey, String conversationId) {
        return load(projectKey, conversationId);
    }

    /**
     * The whole object is written as given, base language included. A getConversationState
     * followed by this call is two separate locked steps, so a change saved in between is
     * overwritten.
     */
    public synchronized void saveConversationState(String projectKey, String conversationId, CobuildRuntimeConversation conversation) {
        save(projectKey, conversationId, conversation);
    }

    /**
     * Never returns null lists. A missing conversation or null fields yield empty state. A failed
     * read throws, so a following save cannot overwrite the stored state with empty state.
     */
    private CobuildRuntimeConversation load(String projectKey, String conversationId) {
        try {
            CobuildRuntimeConversation conversation = cobuildDAO.getCobuildRuntimeConversation(projectKey, conversationId);
            if (conversation == null) {
                return new CobuildRuntimeConversation();
            }
            // Null lists become empty immutable lists; the base language passes through even when
            // null.
            return new CobuildRuntimeConversation(
                    Objects.requireNonNullElseGet(conversation.messages, List::of),
                    Objects.requireNonNullElseGet(conversation.activeSkills, List::of),
                    conversation.baseLanguage);
        } catch (Exception e) {
            logger.warn("Failed to load cobuild runtime conversation projectKey=" + projectKey + " conversationId=" + conversationId, e);
            throw new IllegalStateException("Failed to load cobuild runtime conversation projectKey=" + projectKey + " conversationId=" + conversationId, e);
        }
    }

    private void save(String projectKey, String conversationId, CobuildRuntimeConversation conversation) {
        try {
            cobuildDAO.saveCobuildRuntimeConversation(projectKey, conversationId, conversation);
        } catch (Exception e) {
            // The error is not rethrown, so a caller such as append returns normally even when
            // nothing was stored.
            logger.warn("Failed to persist cobuild runtime conversation projectKey=" + projectKey + " conversationId=" + conversationId, e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.conversationstore");
}
