/*
 * Handles a cancel request by asking the runtime service to cancel the conversation's active run.
 * When that yields no run id, it publishes the abort confirmation to the client itself.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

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


	public CobuildFrontendCancelEventHandler() {
		super(CobuildFrontendPayload.CancelPayload.class);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.CancelPayload payload) {
		// Only an empty result leads to the direct confirmation below. When a run id comes back,
		// this handler publishes nothing.
		final Optional<String> cancelledRunId = cobuildRuntimeService.cancelActiveRun(event.getConversationId(), true);
		if (cancelledRunId.isEmpty()) {
			// no active run was cancelled: confirm the abort to the client directly
			cobuildRuntimeService.publishAbortConfirmation(event.getProjectKey(), event.getUserLogin(), event.getConversationId(), payload.frontendId);
		}
	}

}
