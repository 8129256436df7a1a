/*
 * Passes the result of a tool that the frontend executed back to the execution service, which
 * matches it by conversation id and execution id. The write check on the existing conversation
 * runs first, so an unauthorised response never reaches the service.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildFrontendSideToolExecutionService;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendFrontendSideToolExecutionResponseHandler
        extends CobuildFrontendEventHandler<CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload> {

    @Autowired
    private CobuildFrontendSideToolExecutionService executionService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    public CobuildFrontendFrontendSideToolExecutionResponseHandler() {
        super(CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload.class);
    }

    @Override
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload payload) throws Exception {
        // The execution id is logged, not the result.
        logger.info("Received frontend-side tool execution response conversationId=" + event.getConversationId()
                + " frontendSideToolExecutionId=" + payload.frontendSideToolExecutionId);
        this.conversationUIStoreService.checkCanWriteExistingConversation(event.getAuthCtx(), event.getProjectKey(), event.getConversationId());
        // The return value, if any, is ignored, and nothing is stored or published here. This
        // differs from the question and confirmation handlers, which also record the response in
        // the conversation.
        this.executionService.resolve(
                event.getConversationId(),
                payload.frontendSideToolExecutionId,
                payload.result);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.frontendSideToolExecutionResponse");
}
