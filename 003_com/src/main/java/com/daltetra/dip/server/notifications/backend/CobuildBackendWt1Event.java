package com.daltetra.dip.server.notifications.backend;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

@UIModel
public class CobuildBackendWt1Event extends BackendEvent implements UserEvent, ProjectEvent {
    public static final String NAME = "cobuild-wt1-event";

    /**
     * Identifies the AI server; toString yields the lowercase label, so DKU_OPERATED prints as
     * dku-operated and BYO as byo, rather than the constant name.
     */
    public enum AIServer {
        DKU_OPERATED("dku-operated"),
        BYO("byo");

        private String label;

        AIServer(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public final String type;
    public final JsonObject params;
    public final String projectKey;
    public final String userLogin;
    public final String conversationId;
    public final String runId;
    public final AIServer aiServer;
    public final String timestamp;

    /**
     * The parameter order puts userLogin before projectKey, unlike the field order; callers must
     * pass them in this order.
     */
    public CobuildBackendWt1Event(String type, JsonObject params, String userLogin, String projectKey, String conversationId, String runId, AIServer aiServer, String timestamp) {
        this.type = type;
        this.params = params;
        this.projectKey = projectKey;
        this.userLogin = userLogin;
        this.conversationId = conversationId;
        this.runId = runId;
        this.aiServer = aiServer;
        this.timestamp = timestamp;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getUserLogin() {
        return userLogin;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String toString() {
        return "CobuildBackendWt1Event{" +
                "type='" + type + '\'' +
                ", params=" + params +
                ", projectKey='" + projectKey + '\'' +
                ", userLogin='" + userLogin + '\'' +
                ", conversationId='" + conversationId + '\'' +
                ", runId='" + runId + '\'' +
                ", timestamp='" + timestamp + '\'' +
                '}';
    }
}
