/*
 * Sends a tool's activity to the frontend stream of the user tied to the execution context. The
 * activity is wrapped in an assistant activity payload carrying the run id and frontend id, then
 * published through pub/sub under the conversation scope key.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.server.cobuild.models.activity.Activity;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildToolActivityPublisher {
    @Autowired
    private PubSubService pubSubService;

    public void publish(Activity activity, CobuildTool.ToolExecutionContext context) {
        String userLogin = context.authCtx().getAssociatedDSSUser();
        // Without a user or an activity, the call returns silently, with no warning logged, unlike
        // the notifier's paths.
        if (userLogin == null || activity == null) {
            return;
        }
        CobuildBackendToFrontendPayload.AssistantActivityPayload payload = new CobuildBackendToFrontendPayload.AssistantActivityPayload(context.runId(), activity);
        // Set after construction because the payload constructor takes only the run id and the
        // activity.
        payload.frontendId = context.frontendId();
        pubSubService.publish(new CobuildStreamUpdateEvent(
                context.conversationScopeKey(),
                userLogin,
                context.conversationId(),
                payload));
    }
}
