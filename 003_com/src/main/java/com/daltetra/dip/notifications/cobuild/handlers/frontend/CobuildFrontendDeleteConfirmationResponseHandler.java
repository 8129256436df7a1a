/*
 * Handles the user's reply to a deletion confirmation request. The reply is recorded as a
 * conversation event on a best-effort basis, then echoed on the user's conversation stream, and
 * then passed to the confirmation service under its confirmation id. Unlike the question-response
 * handler, the echo is published before the resolve call, so it goes out even if resolving later
 * throws.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildObjectsDeletionConfirmationService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendDeleteConfirmationResponseHandler extends CobuildFrontendEventHandler<CobuildFrontendPayload.DeleteConfirmationResponsePayload> {

	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.confirmation");

	@Autowired
	private CobuildConversationUIStoreService conversationUIStoreService;
	@Autowired
	private CobuildObjectsDeletionConfirmationService objectsDeletionConfirmationService;
	@Autowired
	private PubSubService pubSubService;


	public CobuildFrontendDeleteConfirmationResponseHandler() {
		super(CobuildFrontendPayload.DeleteConfirmationResponsePayload.class);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.DeleteConfirmationResponsePayload payload) {
		// Only the conversation id and the choice are logged, not the options.
		logger.info("Received delete confirmation response conversationId=" + event.getConversationId() + " choice=" + payload.choice);
		final CobuildConversationRecord.Event.DeleteConfirmationResponseEvent conversationEvent = new CobuildConversationRecord.Event.DeleteConfirmationResponseEvent(payload);
		// Persistence failures are logged and dropped so that the echo and resolve steps still
		// run.
		try {
			conversationUIStoreService.appendEvent(event.getUserLogin(), event.getProjectKey(), event.getConversationId(), conversationEvent, null);
		} catch (Exception e) {
			logger.warn("Failed to persist Cobuild delete confirmation response event", e);
		}
		final CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload responsePayload =
				new CobuildBackendToFrontendPayload.DeleteConfirmationResponsePayload(payload);
		// Publishing comes before resolve here, so an exception from resolve cannot withdraw an
		// echo that was already sent.
		pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), event.getUserLogin(), event.getConversationId(), responsePayload));
		final CobuildObjectsDeletionConfirmationService.ConfirmationResponse response =
				new CobuildObjectsDeletionConfirmationService.ConfirmationResponse(payload.confirmationId, payload.choice, payload.options);
		// The choice and options are forwarded as received and keyed by payload.confirmationId,
		// which is also copied into the response.
		objectsDeletionConfirmationService.resolve(payload.confirmationId, response);
	}
}
