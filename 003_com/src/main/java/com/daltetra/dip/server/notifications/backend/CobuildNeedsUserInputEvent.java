/*
 * Signals that a Cobuild conversation in a project is waiting on a user, recording which kind of
 * input is needed as a Type. It is reachable by project key and user login, and may carry a
 * frontend id, which is null when none is given.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class CobuildNeedsUserInputEvent extends BackendEvent implements  ProjectEvent, UserEvent {
    public static final String NAME = "cobuild-needs-user-input";

    /**
     * The kind of input awaited: an approval, an answer to a question, or a choice of next step,
     * with a separate value for the next step after an error.
     */
    public static enum Type {
        APPROVAL,
        QUESTION_ASKED_TO_USER,
        NEXT_STEP,
        NEXT_STEP_ON_ERROR
    }

    private final String projectKey;
    private final String user;
    private final String conversationId;
    private final Type type;
    private final @Nullable String frontendId;

    public CobuildNeedsUserInputEvent(String projectKey, String user, String conversationId, Type type, @Nullable String frontendId) {
        this.projectKey = projectKey;
        this.user = user;
        this.conversationId = conversationId;
        this.type = type;
        this.frontendId = frontendId;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getUserLogin() {
        return this.user;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Type getType() {
        return type;
    }

    public @Nullable String getFrontendId() {
        return frontendId;
    }
}
