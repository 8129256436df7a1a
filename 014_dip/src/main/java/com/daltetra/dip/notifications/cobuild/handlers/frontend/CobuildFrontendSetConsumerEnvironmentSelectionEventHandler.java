/*
 * Stores the consumer environment selection for a conversation sent by the frontend. The caller
 * must have an auth context. The caller must also pass the Cobuild Insights permission check for
 * Coask project keys, or the Cobuild check for any other key. Only then is the selection handed to
 * the conversation store with the event's project and conversation ids.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CoaskPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendSetConsumerEnvironmentSelectionEventHandler
    extends CobuildFrontendEventHandler<CobuildFrontendPayload.SetConsumerEnvironmentSelectionPayload> {

    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired private CobuildPermissionsService cobuildPermissionsService;
    @Autowired private CoaskPermissionsService coaskPermissionsService;

    public CobuildFrontendSetConsumerEnvironmentSelectionEventHandler() {
        super(CobuildFrontendPayload.SetConsumerEnvironmentSelectionPayload.class);
    }

    @Override
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.SetConsumerEnvironmentSelectionPayload payload) throws Exception {
        AuthCtx authCtx = event.getAuthCtx();
        // Fails before any permission check runs, so the permission services are never called with
        // a null context.
        if (authCtx == null) {
            throw new IllegalStateException("Missing authentication context for Cobuild Insights environment selection update");
        }
        if (CobuildConversationScope.isCoaskProjectKey(event.getProjectKey())) {
            coaskPermissionsService.checkCanUseCoask(authCtx);
        } else {
            cobuildPermissionsService.checkCanUseCobuild(authCtx);
        }
        // The payload value is passed through without validation here; any checks on it are left
        // to the store.
        conversationUIStoreService.saveConsumerEnvironmentSelection(
            authCtx,
            event.getProjectKey(),
            event.getConversationId(),
            payload.consumerEnvironmentSelection
        );
    }
}
