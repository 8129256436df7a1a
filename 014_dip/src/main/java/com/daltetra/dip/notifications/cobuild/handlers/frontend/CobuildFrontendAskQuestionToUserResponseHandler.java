/*
 * Processes a user's answer to a question the assistant asked. It first checks that the caller may
 * write to the existing conversation. It then appends the answer to the UI store, resolves the
 * pending question with a QuestionResponse, and publishes the response as a
 * CobuildStreamUpdateEvent. Each stage gates the next: a question that is not pending leaves the
 * store untouched, and a failed resolve stops before publishing. A failing permission check aborts
 * everything, because it runs before any state is read or changed.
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
public class CobuildFrontendAskQuestionToUserResponseHandler
        extends CobuildFrontendEventHandler<CobuildFrontendPayload.AskQuestionToUserResponsePayload> {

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
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.AskQuestionToUserResponsePayload payload) throws Exception {
        // Only the conversation id and the rejected flag are logged, not the answers.
        logger.info("Received question response conversationId=" + event.getConversationId() + " rejected=" + payload.rejected);

        // Runs before the pending check, so an unauthorised caller learns nothing about pending
        // questions.
        this.conversationUIStoreService.checkCanWriteExistingConversation(event.getAuthCtx(), event.getProjectKey(), event.getConversationId());

        // Built before the pending check but used only when that check passes.
        var conversationEvent = new CobuildConversationRecord.Event.AskQuestionToUserResponseEvent(payload);

        // If the question is no longer pending, keep the stored conversation untouched.
        if (!this.askQuestionToUserService.hasPendingQuestion(event.getConversationId(), payload.questionId)) {
            return;
        }

        // The event is stored under the user login taken from the frontend event.
        this.conversationUIStoreService.appendEvent(
                event.getUserLogin(),
                event.getProjectKey(),
                event.getConversationId(),
                conversationEvent,
                null);

        // The answer is already appended at this point. If resolve returns false, the stored
        // conversation keeps the response while nothing is published.
        if (!this.askQuestionToUserService.resolve(
                event.getConversationId(),
                payload.questionId,
                new CobuildAskQuestionToUserService.QuestionResponse(
                        payload.questionId,
                        payload.rejected,
                        payload.answers,
                        payload.usedCustomAnswer,
                        payload.uiContext))) {
            return;
        }

        var responsePayload = new CobuildBackendToFrontendPayload.AskQuestionToUserResponsePayload(payload);
        // Published with the project, user login and conversation id of the incoming frontend
        // event, so the stream update targets the same conversation.
        this.pubSubService.publish(new CobuildStreamUpdateEvent(
                event.getProjectKey(),
                event.getUserLogin(),
                event.getConversationId(),
                responsePayload));
    }

    /**
     * Static logger shared by all instances, under the question category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.question");

}
