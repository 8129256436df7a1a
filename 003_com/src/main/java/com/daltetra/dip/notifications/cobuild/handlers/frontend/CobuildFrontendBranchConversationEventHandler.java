/*
 * Branches a conversation. After the input, permission and access checks it clones the stored
 * conversation, and it can roll the clone back to just before a chosen message in both the runtime
 * store and the UI store. It then links the clone to its source and makes the clone the user's
 * current conversation. If any step after cloning throws, the clone is deleted and the exception
 * rethrown. On success, a branched notice carrying the frontend id and the clone id is published
 * on the source conversation's stream.
 */
package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildConversationRuntimeStoreService;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendBranchConversationEventHandler extends CobuildFrontendEventHandler<CobuildFrontendPayload.BranchConversationPayload> {

	@Autowired
	private CobuildDAO cobuildDAO;
	@Autowired
	private CobuildRuntimeService cobuildRuntimeService;
	@Autowired
	private CobuildConversationRuntimeStoreService conversationRuntimeStoreService;
	@Autowired
	private CobuildConversationUIStoreService conversationUIStoreService;
	@Autowired
	private CobuildPermissionsService cobuildPermissionsService;
	@Autowired
	private PubSubService pubSubService;

	public CobuildFrontendBranchConversationEventHandler() {
		super(CobuildFrontendPayload.BranchConversationPayload.class);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.BranchConversationPayload payload) throws Exception {
		AuthCtx authCtx = event.getAuthCtx();
		// Validation comes before the permission checks and the clone, so a blank id fails without
		// touching storage.
		if (StringUtils.isBlank(payload.branchBeforeMessageId)) {
			throw new IllegalArgumentException("Missing message id");
		}
		cobuildPermissionsService.checkCanUseCobuild(authCtx);
		conversationUIStoreService.checkCanAccessConversation(authCtx, event.getProjectKey(), event.getConversationId());
		String cloneId = cobuildDAO.cloneCobuildConversation(event.getProjectKey(), event.getConversationId());
		try {
			// This sentinel value keeps the clone's whole history. Any other value is treated as a
			// message id to cut before.
			if (!"__cobuild_branch_from_last_message__".equals(payload.branchBeforeMessageId)) {
				// The runtime store is rolled back first. A false result from either store aborts
				// the branch, and the catch below removes the clone.
				if (!conversationRuntimeStoreService.rollbackBeforeMessage(event.getProjectKey(), cloneId, payload.branchBeforeMessageId)) {
					throw new IllegalArgumentException("Message not found in runtime conversation");
				}
				if (!conversationUIStoreService.rollbackBeforeMessage(authCtx.getIdentifier(), event.getProjectKey(), cloneId, payload.branchBeforeMessageId)) {
					throw new IllegalArgumentException("Message not found in conversation");
				}
			}
			conversationUIStoreService.updateAfterBranch(authCtx.getIdentifier(), event.getProjectKey(), cloneId, event.getConversationId());
			cobuildDAO.saveCurrentConversationIdForUser(authCtx.getIdentifier(), event.getProjectKey(), cloneId);
		} catch (Exception e) {
			cobuildDAO.deleteCobuildConversation(event.getProjectKey(), cloneId);
			throw e;
		}
		// Publishing sits after the try block, so the notice is sent only when every branch step
		// succeeded. It goes out under the source conversation's id, not the clone's.
		pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), authCtx.getIdentifier(), event.getConversationId(),
				new CobuildBackendToFrontendPayload.ConversationBranchedPayload(payload.frontendId, cloneId)));
	}
}
