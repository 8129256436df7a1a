/*
 * Edits an earlier user message by rolling the conversation back to just before that message and
 * then restarting from the replacement text. Handling checks write access, rejects blank ids or
 * text, and refuses while a run is active. It rolls back the runtime store, then the UI store.
 * Only if both succeed does it publish an edit-success payload and hand the new message to the
 * new-user-message handler. Every refusal or failure is raised as IllegalArgumentException.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendEditMessageEventHandler
        extends CobuildFrontendEventHandler<CobuildFrontendPayload.EditMessagePayload> {
    @Autowired
    private CobuildRuntimeService cobuildRuntimeService;

    @Autowired
    private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private PubSubService pubSubService;

    /**
     * The new-user-message handler is called directly to start the replacement message, not
     * through an event.
     */
    @Autowired
    private CobuildFrontendNewUserMessageEventHandler newUserMessageEventHandler;

    public CobuildFrontendEditMessageEventHandler() {
        super(CobuildFrontendPayload.EditMessagePayload.class);
    }

    @Override
    protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.EditMessagePayload payload) throws Exception {
        // Uses the general write check with false, not the existing-conversation variant the other
        // handlers use.
        conversationUIStoreService.checkCanWriteConversation(event.getAuthCtx(), event.getProjectKey(), event.getConversationId(), false);

        // Blank means null, empty or whitespace only. A missing edited-message id or replacement
        // text is rejected before any store is touched.
        if (StringUtils.isBlank(payload.editedMessageId) || StringUtils.isBlank(payload.message)) {
            logger.warn("Ignoring Cobuild rollback without a target message ID or replacement message conversationId="
                    + event.getConversationId());
            throw new IllegalArgumentException("Missing message id or payload");
        }
        // Rolling back under a running prompt is refused, so the stores are never changed while a
        // run could still write to them.
        if (cobuildRuntimeService.hasActiveRun(event.getConversationId())) {
            logger.warn("Ignoring Cobuild rollback while a run is active conversationId="
                    + event.getConversationId());
            throw new IllegalArgumentException("Cannot rollback while a prompt is pending");
        }

        // The UI store is rolled back only if the runtime store rollback succeeded, and a
        // successful rollback is not undone if the other fails.
        boolean runtimeSuccess = rollbackRuntimeStore(event, payload);
        // Because && short-circuits, a failed runtime rollback skips the UI rollback entirely. For
        // example, an unknown edited-message id makes rollbackRuntimeStore return false, the UI
        // store is left as it was, and the else branch throws.
        boolean uiSuccess = runtimeSuccess && rollbackUIStore(event, payload);

        // If the runtime rollback succeeded but the UI one failed, the runtime rollback stays in
        // place and the exception is thrown.
        if (runtimeSuccess && uiSuccess) {
            // The success payload carries the edited message id, the new message id and the new
            // text, and it is published before the new message is started.
            this.pubSubService.publish(
                    new CobuildStreamUpdateEvent(
                        event.getProjectKey(),
                        event.getUserLogin(),
                        event.getConversationId(),
                        new CobuildBackendToFrontendPayload.EditMessageSuccessPayload(payload.editedMessageId, payload.messageId, payload.message)
                    )
            );
            // Reuses the new-user-message flow, so the replacement is handled like a freshly sent
            // message on the rolled-back conversation.
            newUserMessageEventHandler.startUserMessage(event, payload);
        } else {
            throw new IllegalArgumentException("Failed to rollback conversation");
        }
    }

    /**
     * Returns the runtime store's result unchanged. False is only logged here; raising the error
     * is left to handle.
     */
    private boolean rollbackRuntimeStore(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.EditMessagePayload payload) {
        boolean runtimeSuccess = conversationRuntimeStoreService.rollbackBeforeMessage(
                event.getProjectKey(),
                event.getConversationId(),
                payload.editedMessageId);
        if (!runtimeSuccess) {
            logger.warn("Ignoring Cobuild runtime store rollback for unknown messageId="
                    + payload.editedMessageId + " conversationId=" + event.getConversationId());
        }
        return runtimeSuccess;
    }

    /**
     * Same contract as the runtime rollback, but keyed also by user login. Unlike that method,
     * this one can throw.
     */
    private boolean rollbackUIStore(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.EditMessagePayload payload) throws Exception {

        boolean uiSuccess = conversationUIStoreService.rollbackBeforeMessage(
                event.getUserLogin(),
                event.getProjectKey(),
                event.getConversationId(),
                payload.editedMessageId
        );
        if (!uiSuccess) {
            logger.warn("Ignoring Cobuild UI store rollback for unknown messageId=" + payload.editedMessageId
                    + " conversationId=" + event.getConversationId());
        }
        return uiSuccess;
    }

    /**
     * Static logger shared by all instances, under the rollback category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.rollback");
}
