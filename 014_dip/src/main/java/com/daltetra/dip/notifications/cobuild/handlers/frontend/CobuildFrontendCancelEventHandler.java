/*
 * Cancels the active Cobuild run of a conversation when the frontend asks, after checking that the
 * caller may write to the existing conversation. When no run was cancelled, it still publishes an
 * abort confirmation, so the requesting frontend gets a reply either way.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendCancelEventHandler extends CobuildFrontendEventHandler<CobuildFrontendPayload.CancelPayload> {
    @Autowired
    private CobuildRuntimeService cobuildRuntimeService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    public CobuildFrontendCancelEventHandler() {
        super(CobuildFrontendPayload.CancelPayload.class);
    }

    @Override
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.CancelPayload payload) throws Exception {
        // Runs first, so a caller without write access cannot cancel anything.
        conversationUIStoreService.checkCanWriteExistingConversation(event.getAuthCtx(), event.getProjectKey(), event.getConversationId());

        // The true flag is fixed. The frontend id and the take-next-queued-message option come
        // straight from the payload. The returned run id is what decides whether a confirmation is
        // sent here.
        Optional<String> cancelledRunId = cobuildRuntimeService.cancelActiveRun(event.getConversationId(), true, payload.frontendId, payload.takeNextQueuedMessage);
        // An empty result means no run was cancelled. A present run id skips this explicit
        // confirmation.
        if (cancelledRunId.isEmpty()) {
            cobuildRuntimeService.publishAbortConfirmation(
                    event.getProjectKey(),
                    event.getUserLogin(),
                    event.getConversationId(),
                    payload.frontendId
            );
        }
    }
}
