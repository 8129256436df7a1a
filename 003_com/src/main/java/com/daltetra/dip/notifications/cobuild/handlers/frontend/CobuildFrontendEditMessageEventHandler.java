/*
 * Handles an edit of an earlier user message by rewinding the conversation to just before that
 * message and starting a new turn with the replacement text. It checks write access, rejects a
 * blank id or blank text, and refuses while a run is active. It then rolls back the runtime store
 * and, only if that worked, the UI store. A success notice is published before the
 * new-user-message handler starts the replacement turn without an echo.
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
public class CobuildFrontendEditMessageEventHandler extends CobuildFrontendEventHandler<CobuildFrontendPayload.EditMessagePayload> {

	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.rollback");

	@Autowired
	private CobuildRuntimeService cobuildRuntimeService;
	@Autowired
	private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;
	@Autowired
	private CobuildConversationUIStoreService conversationUIStoreService;
	@Autowired
	private PubSubService pubSubService;
	@Autowired
	private CobuildFrontendNewUserMessageEventHandler newUserMessageEventHandler;

	public CobuildFrontendEditMessageEventHandler() {
		super(CobuildFrontendPayload.EditMessagePayload.class);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.EditMessagePayload payload) throws Exception {
		// Write access is checked before input validation, so an unauthorized caller is rejected
		// even when the payload is malformed.
		this.conversationUIStoreService.checkCanWriteConversation(event.getAuthCtx(), event.getProjectKey(), event.getConversationId(), false);
		if (StringUtils.isBlank(payload.editedMessageId) || StringUtils.isBlank(payload.message)) {
			logger.warn("Ignoring Cobuild rollback without a target message ID or replacement message conversationId=" + event.getConversationId());
			throw new IllegalArgumentException("Missing message id or payload");
		}
		// An edit is refused while the conversation has an active run. The warning is logged and
		// an exception thrown instead of waiting.
		if (cobuildRuntimeService.hasActiveRun(event.getConversationId())) {
			logger.warn("Ignoring Cobuild rollback while a run is active conversationId=" + event.getConversationId());
			throw new IllegalArgumentException("Cannot rollback while a prompt is pending");
		}
		boolean runtimeSuccess = rollbackRuntimeStore(event, payload);
		// The && short-circuits, so the UI store is left untouched when the runtime rollback
		// failed. A runtime success followed by a UI failure still throws, and by then the runtime
		// store has already been rolled back.
		boolean uiSuccess = runtimeSuccess && rollbackUIStore(event, payload);
		if (!runtimeSuccess || !uiSuccess) {
			throw new IllegalArgumentException("Failed to rollback conversation");
		}
		// Published before the new turn is started, so this notice goes out ahead of anything that
		// turn publishes from this thread.
		pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), event.getUserLogin(), event.getConversationId(),
				new CobuildBackendToFrontendPayload.EditMessageSuccessPayload(payload.editedMessageId, payload.messageId, payload.message)));
		// The false flag skips the user-message echo. That method runs its own permission and
		// conversation checks, fills in blank run and message ids, persists the message and starts
		// the run.
		newUserMessageEventHandler.startUserMessage(event, payload, false);
	}

	/**
	 * Returns the runtime store's result unchanged. A false result is only logged here as an
	 * unknown message id, and handle decides to throw.
	 */
	private boolean rollbackRuntimeStore(final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.EditMessagePayload payload) {
		final boolean runtimeSuccess = conversationRuntimeStoreService.rollbackBeforeMessage(event.getProjectKey(), event.getConversationId(), payload.editedMessageId);
		if (!runtimeSuccess) {
			logger.warn("Ignoring Cobuild runtime store rollback for unknown messageId=" + payload.editedMessageId +
					" conversationId=" + event.getConversationId());
		}
		return runtimeSuccess;
	}

	/**
	 * Same pattern for the UI store, addressed by user login. Unlike the runtime rollback, this
	 * one may throw, and the exception propagates out of handle.
	 */
	private boolean rollbackUIStore(final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.EditMessagePayload payload) throws Exception {
		final boolean uiSuccess = conversationUIStoreService.rollbackBeforeMessage(event.getUserLogin(), event.getProjectKey(), event.getConversationId(), payload.editedMessageId);
		if (!uiSuccess) {
			logger.warn("Ignoring Cobuild UI store rollback for unknown messageId=" + payload.editedMessageId +
					" conversationId=" + event.getConversationId());
		}
		return uiSuccess;
	}
}
