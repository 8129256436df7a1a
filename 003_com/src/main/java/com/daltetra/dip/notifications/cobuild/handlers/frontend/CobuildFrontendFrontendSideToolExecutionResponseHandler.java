/*
 * Handles the frontend's result for a tool run on the frontend side. It logs the execution id and
 * passes the result to the execution service under that id.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildFrontendSideToolExecutionService;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendFrontendSideToolExecutionResponseHandler extends CobuildFrontendEventHandler<CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload> {

	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.frontendSideToolExecutionResponse");

	@Autowired
	private CobuildFrontendSideToolExecutionService executionService;

	public CobuildFrontendFrontendSideToolExecutionResponseHandler() {
		super(CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload.class);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.FrontendSideToolExecutionResponsePayload payload) {
		logger.info("Received frontend-side tool execution response conversationId=" + event.getConversationId() + " frontendSideToolExecutionId=" + payload.frontendSideToolExecutionId);
		// Matching by id happens inside the service. This handler neither checks nor records the
		// result before forwarding it.
		executionService.resolve(payload.frontendSideToolExecutionId, payload.result);
	}
}
