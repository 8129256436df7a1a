/*
 * Carries one update to a Cobuild conversation's stream: the payload to send from backend to
 * frontend, plus the project key, user and conversation id that locate it.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;

/**
 * Unlike CobuildNeedsUserInputEvent and CobuildBackendWt1Event it implements neither ProjectEvent
 * nor UserEvent, so its project and user are only reachable through its own getters.
 */
public class CobuildStreamUpdateEvent extends BackendEvent {
    public static final String NAME = "cobuild-stream-update";

    private final String projectKey;
    private final String user;
    private final String conversationId;
    private final CobuildBackendToFrontendPayload payload;

    public CobuildStreamUpdateEvent(String projectKey, String user, String conversationId, CobuildBackendToFrontendPayload payload) {
        this.projectKey = projectKey;
        this.user = user;
        this.conversationId = conversationId;
        this.payload = payload;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getUser() {
        return user;
    }

    public String getConversationId() {
        return conversationId;
    }

    public CobuildBackendToFrontendPayload getPayload() {
        return payload;
    }
}
