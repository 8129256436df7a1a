/*
 * Handles the frontend's answer to a question put to the user. The answer is first recorded as a
 * conversation event. It is then passed to the question service under its question id, and finally
 * echoed on the user's conversation stream through pub/sub. Recording is best effort: a failure
 * there is only logged, and the resolve and publish steps still run.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildAskQuestionToUserService;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendAskQuestionToUserResponseHandler  extends CobuildFrontendEventHandler<CobuildFrontendPayload.AskQuestionToUserResponsePayload> {

	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.question");

	@Autowired
	private CobuildConversationUIStoreService conversationUIStoreService;
	@Autowired
	private CobuildAskQuestionToUserService askQuestionToUserService;
	@Autowired
	private PubSubService pubSubService;

	public CobuildFrontendAskQuestionToUserResponseHandler() {
		super(CobuildFrontendPayload.AskQuestionToUserResponsePayload.class);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.AskQuestionToUserResponsePayload payload) {
		logger.info("Received question response conversationId=" + event.getConversationId() + " rejected=" + payload.rejected);
		CobuildConversationRecord.Event.AskQuestionToUserResponseEvent conversationEvent = new CobuildConversationRecord.Event.AskQuestionToUserResponseEvent(payload);
		// A failed append is caught and logged here so that an exception cannot skip the resolve
		// and publish steps below.
		try {
			conversationUIStoreService.appendEvent(event.getUserLogin(), event.getProjectKey(), event.getConversationId(), conversationEvent, null);
		} catch (Exception e) {
			logger.warn("Failed to persist Cobuild question response event", e);
		}
		// Resolution is keyed by payload.questionId, and the same id is copied into the response.
		// The rejected flag, answers, custom-answer flag and UI context pass through as received.
		askQuestionToUserService.resolve(payload.questionId, new CobuildAskQuestionToUserService.QuestionResponse(payload.questionId, payload.rejected, payload.answers, payload.usedCustomAnswer, payload.uiContext));
		CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload responsePayload = new CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload(payload);
		// The stream event is addressed by the project key, user login and conversation id of the
		// incoming event, so the echo stays on the same conversation.
		pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), event.getUserLogin(), event.getConversationId(), responsePayload));
	}
}
