package com.daltetra.dip.notifications.cobuild.handlers.frontend;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanLifecycleService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.runtime.CobuildRunExecutionContext;
import com.daltetra.dip.server.cobuild.runtime.CobuildRuntimeService;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.CobuildFrontendUpdateEvent;
import com.daltetra.dip.server.notifications.frontend.cobuild.CobuildFrontendPayload;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildFrontendNewUserMessageEventHandler extends CobuildFrontendEventHandler<CobuildFrontendPayload.UserMessagePayload>  {

	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.newUserMessageEventHandler");


	@Autowired
	private CobuildConversationUIStoreService conversationUIStoreService;
	@Autowired
	private CobuildRuntimeService cobuildRuntimeService;
	@Autowired
	private CobuildPlanLifecycleService planLifecycleService;
	@Autowired
	private CobuildPermissionsService cobuildPermissionsService;
	@Autowired
	private PubSubService pubSubService;

	public CobuildFrontendNewUserMessageEventHandler() {
		super(CobuildFrontendPayload.UserMessagePayload.class);
	}

	private CobuildConversationRecord.Event toConversationEvent(final CobuildFrontendPayload.UserMessagePayloadBase payload) {
		return new CobuildConversationRecord.Event.UserMessageEvent(payload);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.UserMessagePayload payload) throws Exception {
		this.startUserMessage(event, payload, true);
	}

	public void startUserMessage(final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.UserMessagePayloadBase payload, final boolean sendEcho) throws Exception {
		DSSAuthCtx authCtx = new DSSAuthCtx(this.requireAuthCtx(event));
		cobuildPermissionsService.checkCanUseCobuild(authCtx);
		if (StringUtils.isBlank(payload.runId)) {
			payload.runId = CobuildRuntimeService.newRunId();
		}
		if (StringUtils.isBlank(payload.messageId)) {
			payload.messageId = UUID.randomUUID().toString();
		}
		final String conversationId = event.getConversationId();
		final String projectKey = event.getProjectKey();
		authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, payload.runId);
		if (payload.conversationMode == null) {
			// default to build mode when the client sends no mode
			payload.conversationMode = CobuildConversationMode.BUILD;
		}
		planLifecycleService.validateModeTransition(authCtx, projectKey, conversationId, payload.conversationMode);
		this.persistConversationEvent(authCtx, event, payload);
		if (sendEcho) {
			this.publishUserMessageEcho(authCtx, event, payload);
		}
		final CobuildRunExecutionContext context = new CobuildRunExecutionContext(authCtx, projectKey, conversationId, payload.runId, payload.conversationMode,
				payload.intelligenceLevel, payload.uiContext, payload.frontendId, false);
		cobuildRuntimeService.runTurnAsync(context, payload.messageId, payload.message);
	}

	private DSSAuthCtx requireAuthCtx(final CobuildFrontendUpdateEvent event) {
		if (event.getAuthCtx() instanceof DSSAuthCtx) {
			return (DSSAuthCtx) event.getAuthCtx();
		}
		throw new IllegalStateException("Missing authentication context for Cobuild user_message");
	}

	private void publishUserMessageEcho(final DSSAuthCtx authCtx, final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.UserMessagePayloadBase payload) {
		CobuildBackendToFrontendPayload.UserMessageEchoPayload echoPayload = new CobuildBackendToFrontendPayload.UserMessageEchoPayload();
		echoPayload.messageId = payload.messageId;
		echoPayload.message = payload.message;
		echoPayload.runId = payload.runId;
		echoPayload.frontendId = payload.frontendId;
		pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), authCtx.getIdentifier(), event.getConversationId(), echoPayload));
	}

	private void persistConversationEvent(final AuthCtx authCtx, final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.UserMessagePayloadBase payload) {
		final CobuildConversationRecord.Event conversationEvent = this.toConversationEvent(payload);
		try {
			conversationUIStoreService.appendEvent(event.getProjectKey(), event.getConversationId(), authCtx, conversationEvent, null);
		} catch (Exception e) {
			logger.warn("Failed to persist Cobuild frontend event", e);
		}
	}
}
