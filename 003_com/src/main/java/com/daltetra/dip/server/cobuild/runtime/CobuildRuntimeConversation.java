/*
 * Holds a conversation's message list, active skill names and optional base language. Each
 * with-method copies the current lists, applies one change and returns a new instance, and the
 * receiver is left as it was. The three-argument constructor turns null lists into empty ones. The
 * skill methods return the same instance when nothing would change, so callers must always keep
 * the returned object.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Immutable effective conversation state. */
public class CobuildRuntimeConversation {

    public final List<CobuildGatewayChatRequest.Message> messages;
    public final List<String> activeSkills;
    public final @Nullable CobuildLanguage baseLanguage;

    public CobuildRuntimeConversation() {
        this(List.of(), List.of(), null);
    }

    public CobuildRuntimeConversation(List<CobuildGatewayChatRequest.Message> messages, List<String> activeSkills) {
        this(messages, activeSkills, null);
    }

    public CobuildRuntimeConversation(
        @Nullable List<CobuildGatewayChatRequest.Message> messages,
        @Nullable List<String> activeSkills,
        @Nullable CobuildLanguage baseLanguage
    ) {
        // List.copyOf takes an unmodifiable snapshot, so later edits to the caller's list do not
        // show here; a null element throws NullPointerException.
        this.messages = messages == null ? List.of() : List.copyOf(messages);
        this.activeSkills = activeSkills == null ? List.of() : List.copyOf(activeSkills);
        this.baseLanguage = baseLanguage;
    }

    /**
     * Appends after the existing messages in order; skills and base language are carried over
     * unchanged.
     */
    public CobuildRuntimeConversation withMessage(CobuildGatewayChatRequest.Message message) {
        List<CobuildGatewayChatRequest.Message> newMessages = new ArrayList<>(messages);
        newMessages.add(message);
        return new CobuildRuntimeConversation(newMessages, activeSkills, baseLanguage);
    }

    /**
     * Adds the given messages in the collection's iteration order after the current ones.
     */
    public CobuildRuntimeConversation withMessages(Collection<? extends CobuildGatewayChatRequest.Message> messages) {
        List<CobuildGatewayChatRequest.Message> newMessages = new ArrayList<>(this.messages);
        newMessages.addAll(messages);
        return new CobuildRuntimeConversation(newMessages, activeSkills, baseLanguage);
    }

    public CobuildRuntimeConversation withActiveSkill(String skillName) {
        // Keeps a name from being added twice: an already active skill returns this instance
        // unchanged.
        if (activeSkills.contains(skillName)) {
            return this;
        }
        ArrayList<String> newActiveSkills = new ArrayList<>(activeSkills);
        newActiveSkills.add(skillName);
        return new CobuildRuntimeConversation(messages, newActiveSkills, baseLanguage);
    }

    public CobuildRuntimeConversation withoutActiveSkill(String skillName) {
        if (!activeSkills.contains(skillName)) {
            return this;
        }
        // Drops every entry equal to the name, so any duplicates passed in through the constructor
        // are removed too.
        List<String> filtered = activeSkills.stream().filter(activeSkill -> !activeSkill.equals(skillName)).toList();
        return new CobuildRuntimeConversation(messages, filtered, baseLanguage);
    }

    /**
     * Passing null clears the base language; messages and skills are reused as they are.
     */
    public CobuildRuntimeConversation withConversationLanguage(@Nullable CobuildLanguage nextBaseLanguage) {
        return new CobuildRuntimeConversation(messages, activeSkills, nextBaseLanguage);
    }
}
