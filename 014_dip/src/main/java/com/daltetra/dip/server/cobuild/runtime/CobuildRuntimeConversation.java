/*
 * Holds one conversation's runtime state as an immutable snapshot: chat messages, active skill
 * names, queued and steering user messages, and a base language. Each with method copies the
 * relevant list, changes the copy and builds a new instance, so callers must keep the returned
 * object because the original is never modified. The constructor copies every list into an
 * unmodifiable one and treats null lists as empty. No with method touches the queued or steering
 * lists; they only pass through unchanged.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class CobuildRuntimeConversation {

    /**
     * Carries a user message id and text with the optional UI context, frontend id, mode and
     * intelligence level sent alongside it. Unlike the outer class, its fields are public and
     * mutable.
     */
    @UIModel
    public static class PendingUserMessage {
        public String id;
        public String message;
        public @Nullable UiContext uiContext;
        public @Nullable String frontendId;
        public @Nullable CobuildConversationMode conversationMode;
        public GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel;

        /**
         * Leaves every field null, for code that fills the fields one by one.
         */
        public PendingUserMessage() {
        }

        public PendingUserMessage(String id, String message, @Nullable UiContext uiContext,
                                  @Nullable String frontendId, @Nullable CobuildConversationMode conversationMode,
                                  GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.@Nullable IntelligenceLevel intelligenceLevel) {
            this.id = id;
            this.message = message;
            this.uiContext = uiContext;
            this.frontendId = frontendId;
            this.conversationMode = conversationMode;
            this.intelligenceLevel = intelligenceLevel;
        }
    }

    public final List<CobuildGatewayChatRequest.Message> messages;

    /**
     * Names of the skills currently active in the conversation, without duplicates.
     */
    public final List<String> activeSkills;

    public final List<PendingUserMessage> queuedUserMessages;
    public final List<PendingUserMessage> steeringUserMessages;
    public final @Nullable CobuildLanguage baseLanguage;

    /**
     * Starts an empty conversation with no base language.
     */
    public CobuildRuntimeConversation() {
        this(List.of(), List.of(), List.of(), List.of(), null);
    }

    public CobuildRuntimeConversation(@Nullable List<CobuildGatewayChatRequest.Message> messages,
                                      @Nullable List<String> activeSkills,
                                      @Nullable List<PendingUserMessage> queuedUserMessages,
                                      @Nullable List<PendingUserMessage> steeringUserMessages,
                                      @Nullable CobuildLanguage baseLanguage) {
        // List.copyOf yields unmodifiable lists and rejects null elements, so a null message,
        // skill name or pending message fails here with NullPointerException.
        this.messages = messages != null ? List.copyOf(messages) : List.of();
        this.activeSkills = activeSkills != null ? List.copyOf(activeSkills) : List.of();
        this.queuedUserMessages = queuedUserMessages != null ? List.copyOf(queuedUserMessages) : List.of();
        this.steeringUserMessages = steeringUserMessages != null ? List.copyOf(steeringUserMessages) : List.of();
        this.baseLanguage = baseLanguage;
    }

    /**
     * Appends one message to a copy; every other list and the language carry over as they are.
     */
    public CobuildRuntimeConversation withMessage(CobuildGatewayChatRequest.Message message) {
        List<CobuildGatewayChatRequest.Message> newMessages = new ArrayList<>(messages);
        newMessages.add(message);
        return new CobuildRuntimeConversation(newMessages, activeSkills, queuedUserMessages, steeringUserMessages, baseLanguage);
    }

    public CobuildRuntimeConversation withMessages(Collection<? extends CobuildGatewayChatRequest.Message> messages) {
        List<CobuildGatewayChatRequest.Message> newMessages = new ArrayList<>(this.messages);
        newMessages.addAll(messages);
        return new CobuildRuntimeConversation(newMessages, activeSkills, queuedUserMessages, steeringUserMessages, baseLanguage);
    }

    /**
     * Keeps activeSkills free of duplicates: adding a name that is already present returns this
     * same instance instead of a copy.
     */
    public CobuildRuntimeConversation withActiveSkill(String skillName) {
        if (activeSkills.contains(skillName)) {
            return this;
        }

        ArrayList<String> newActiveSkills = new ArrayList<>(activeSkills);
        newActiveSkills.add(skillName);
        return new CobuildRuntimeConversation(messages, newActiveSkills, queuedUserMessages, steeringUserMessages, baseLanguage);
    }

    /**
     * Removing a name that is not active returns this. Otherwise every entry equal to the name is
     * filtered out, so [a, b] without a gives [b].
     */
    public CobuildRuntimeConversation withoutActiveSkill(String skillName) {
        if (!activeSkills.contains(skillName)) {
            return this;
        }

        List<String> filtered = activeSkills.stream().filter(activeSkill -> !activeSkill.equals(skillName)).toList();
        return new CobuildRuntimeConversation(messages, filtered, queuedUserMessages, steeringUserMessages, baseLanguage);
    }

    /**
     * Replaces the base language, null included, while keeping all the lists.
     */
    public CobuildRuntimeConversation withConversationLanguage(@Nullable CobuildLanguage nextBaseLanguage) {
        return new CobuildRuntimeConversation(messages, activeSkills, queuedUserMessages, steeringUserMessages, nextBaseLanguage);
    }
}
