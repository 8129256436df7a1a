/*
 * Carries one cobuild payload from a user's websocket session, tagged with the project key and
 * conversation id it belongs to, under the fixed name returned by getName. The parent constructor
 * rejects a null login or session id, but the three own fields are stored as given, null included.
 */
package com.daltetra.dip.server.notifications.frontend;

import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;

public class CobuildFrontendUpdateEvent extends FrontendEvent {
    public static final String NAME = "cobuild-frontend-update";

    private final String projectKey;
    private final String conversationId;
    private final CobuildFrontendPayload payload;

    public CobuildFrontendUpdateEvent(String userLogin, String webSocketSessionId, String projectKey, String conversationId, CobuildFrontendPayload payload) {
        super(userLogin, webSocketSessionId);
        this.projectKey = projectKey;
        this.conversationId = conversationId;
        this.payload = payload;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public boolean shouldLog() {
        return false;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getConversationId() {
        return conversationId;
    }

    public CobuildFrontendPayload getPayload() {
        return payload;
    }
}
