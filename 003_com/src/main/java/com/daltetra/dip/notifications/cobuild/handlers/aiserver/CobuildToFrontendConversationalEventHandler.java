/*
 * Shared base for handlers whose payloads belong to an existing conversation. Each incoming stream
 * event is first pushed to the user's frontend, then appended to that conversation's stored UI
 * record. Subclasses supply only the payload-to-record mapping through toConversationEvent. The
 * base also takes a state snapshot from payloads that carry one. The two steps are guarded
 * separately, so a failed broadcast still lets persistence run, and a failed persist is only
 * logged.
 */
package com.daltetra.dip.notifications.cobuild.handlers.aiserver;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildState;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildPayloadWithState;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base class for an event in an existing conversation (can be broadcasted to the frontend and saved in the database)
 */
public abstract class CobuildToFrontendConversationalEventHandler<T extends CobuildBackendToFrontendPayload> extends CobuildStreamEventHandler<T> {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.from-frontend.notifications");

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    protected CobuildToFrontendConversationalEventHandler(Class<T> payloadClass) {
        super(payloadClass);
    }

    @Override
    protected void handle(CobuildStreamUpdateEvent input, T payload) {
        // Broadcast errors are logged and swallowed, so the store step below always runs.
        try {
            CobuildRunStateUpdateNotifier.notifyFrontend(input, input.getUser());
        } catch (Exception ef) {
            logger.warn("Failed to broadcast Cobuild frontend event", ef);
        }

        CobuildConversationRecord.Event conversationEvent = toConversationEvent(payload);
        // Only payloads implementing CobuildPayloadWithState contribute a state; any other payload
        // passes null as the state update.
        CobuildState stateUpdate = payload instanceof CobuildPayloadWithState stated ? stated.getState() : null;
        // The record is addressed by user, project key and conversation id, all taken from the
        // incoming stream event.
        try {
            conversationUIStoreService.appendEvent(input.getUser(), input.getProjectKey(), input.getConversationId(), conversationEvent, stateUpdate);
        } catch (Exception e) {
            logger.warn("Failed to persist Cobuild frontend event", e);
        }
    }

    /**
     * The result may be null, as in the rename handler, and is passed to the store as is.
     */
    protected abstract CobuildConversationRecord.Event toConversationEvent(T payload);
}
