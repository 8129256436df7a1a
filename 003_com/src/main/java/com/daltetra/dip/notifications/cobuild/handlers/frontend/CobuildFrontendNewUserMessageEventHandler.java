/*
 * Takes a user chat message from the frontend, checks usage and write permissions by project
 * scope, fills in missing run and message ids and the default mode, then hands the turn to the
 * runtime. handle goes through the three-argument startUserMessage, which stores the message, can
 * publish an echo to the client and runs the turn asynchronously. The two-argument overload
 * instead tags the conversation kind, enforces handoff rules, may pull in a transcript from
 * another conversation, and enqueues or starts the turn with a steer flag. Both change the payload
 * in place, so every later step sees the same generated ids and mode.
 */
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
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.server.cobuild.CoaskPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.ComiraPermissionsService;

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

	/**
	 * Wraps the payload as a stored user-message event; used only by persistConversationEvent.
	 */
	private CobuildConversationRecord.Event toConversationEvent(final CobuildFrontendPayload.UserMessagePayloadBase payload) {
		return new CobuildConversationRecord.Event.UserMessageEvent(payload);
	}

	@Override
	protected void handle(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.UserMessagePayload payload) throws Exception {
		// Frontend messages always ask for an echo, so sendEcho is true here.
		this.startUserMessage(event, payload, true);
	}

	public void startUserMessage(final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.UserMessagePayloadBase payload, final boolean sendEcho) throws Exception {
		// The copy built here is the one whose aiAssistantContext is set below, so that assignment
		// does not touch the event's own context object.
		DSSAuthCtx authCtx = new DSSAuthCtx(this.requireAuthCtx(event));
		// The project key picks which product's usage check applies; any key that is neither the
		// mira nor the coask kind falls back to the Cobuild check.
		if (CobuildConversationScope.isMiraProjectKey(event.getProjectKey())) {
			comiraPermissionsService.checkCanUseComira(authCtx);
		} else if (CobuildConversationScope.isCoaskProjectKey(event.getProjectKey())) {
			coaskPermissionsService.checkCanUseCoask(authCtx);
		} else {
			cobuildPermissionsService.checkCanUseCobuild(authCtx);
		}
		conversationUIStoreService.checkCanCreateOrWriteConversation(authCtx, event.getProjectKey(), event.getConversationId());
		// isBlank treats null, empty and whitespace-only ids as missing, so a client may omit the
		// ids and get fresh ones.
		if (StringUtils.isBlank(payload.runId)) {
			payload.runId = CobuildRuntimeService.newRunId();
		}
		if (StringUtils.isBlank(payload.messageId)) {
			payload.messageId = UUID.randomUUID().toString();
		}
		final String conversationId = event.getConversationId();
		final String projectKey = event.getProjectKey();
		// Binds the auth context to this conversation and run, after the runId has been filled in
		// so it is never blank.
		authCtx.aiAssistantContext = new AuthCtx.CobuildContext(conversationId, payload.runId);
		if (payload.conversationMode == null) {
			// default to build mode when the client sends no mode
			payload.conversationMode = CobuildConversationMode.BUILD;
		}
		// The mode is validated before anything is stored, so a rejected mode change leaves no
		// persisted message and no echo.
		planLifecycleService.validateModeTransition(authCtx, projectKey, conversationId, payload.conversationMode);
		// Storing comes before the echo and the run; if it fails, the exception stops both.
		this.persistConversationEvent(authCtx, event, payload);
		if (sendEcho) {
			this.publishUserMessageEcho(authCtx, event, payload);
		}
		final CobuildRunExecutionContext context = new CobuildRunExecutionContext(authCtx, projectKey, conversationId, payload.runId, payload.conversationMode,
				payload.intelligenceLevel, payload.uiContext, payload.frontendId, false);
		// Returns without waiting for the turn to finish.
		cobuildRuntimeService.runTurnAsync(context, payload.messageId, payload.message);
	}

	/**
	 * Fails when the event carries no context or one of another type, since instanceof is false
	 * for null.
	 */
	private DSSAuthCtx requireAuthCtx(final CobuildFrontendUpdateEvent event) {
		if (event.getAuthCtx() instanceof DSSAuthCtx) {
			return (DSSAuthCtx) event.getAuthCtx();
		}
		throw new IllegalStateException("Missing authentication context for Cobuild user_message");
	}

	/**
	 * The echo reuses the payload's messageId, runId and frontendId, which are already filled in,
	 * and is published on the stream for this project, user identifier and conversation.
	 */
	private void publishUserMessageEcho(final DSSAuthCtx authCtx, final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.UserMessagePayloadBase payload) {
		CobuildBackendToFrontendPayload.UserMessageEchoPayload echoPayload = new CobuildBackendToFrontendPayload.UserMessageEchoPayload();
		echoPayload.messageId = payload.messageId;
		echoPayload.message = payload.message;
		echoPayload.runId = payload.runId;
		echoPayload.frontendId = payload.frontendId;
		pubSubService.publish(new CobuildStreamUpdateEvent(event.getProjectKey(), authCtx.getIdentifier(), event.getConversationId(), echoPayload));
	}

	/**
	 * Any storage failure is logged and then rethrown as IllegalStateException, so callers see one
	 * exception type.
	 */
	private void persistConversationEvent(final AuthCtx authCtx, final CobuildFrontendUpdateEvent event, final CobuildFrontendPayload.UserMessagePayloadBase payload) {
		final CobuildConversationRecord.Event conversationEvent = this.toConversationEvent(payload);
		try {
			conversationUIStoreService.appendEvent(event.getProjectKey(), event.getConversationId(), authCtx, conversationEvent, null);
		} catch (Exception e) {
			logger.warn("Failed to persist Cobuild frontend event", e);
			throw new IllegalStateException("Failed to persist Cobuild frontend event", e);
		}
	}

	/**
	 * Unlike the other overload, this path does not set aiAssistantContext, store the message or
	 * publish an echo; it also records the conversation kind on the payload.
	 */
	public void startUserMessage(CobuildFrontendUpdateEvent event, CobuildFrontendPayload.UserMessagePayloadBase payload) throws Exception {
		var authCtx = new DSSAuthCtx(requireAuthCtx(event));
		if (CobuildConversationScope.isMiraProjectKey(event.getProjectKey())) {
			comiraPermissionsService.checkCanUseComira(authCtx);
			payload.kind = CobuildConversationRecord.ConversationKind.agent_management;
		} else if (CobuildConversationScope.isCoaskProjectKey(event.getProjectKey())) {
			coaskPermissionsService.checkCanUseCoask(authCtx);
			payload.kind = CobuildConversationRecord.ConversationKind.consumer;
			// A null mode passes this check because it becomes BUILD a few lines later; only an
			// explicit non-build mode is rejected.
			if (payload.conversationMode != null && payload.conversationMode != CobuildConversationMode.BUILD) {
				throw new IllegalArgumentException("Plan mode is not available in Cobuild Insights");
			}
		} else {
			cobuildPermissionsService.checkCanUseCobuild(authCtx);
			payload.kind = CobuildConversationRecord.ConversationKind.normal;
		}
		conversationUIStoreService.checkCanCreateOrWriteConversation(authCtx, event.getProjectKey(), event.getConversationId());
		if (StringUtils.isBlank(payload.runId)) {
			payload.runId = CobuildRuntimeService.newRunId();
		}
		if (StringUtils.isBlank(payload.messageId)) {
			payload.messageId = UUID.randomUUID().toString();
		}

		var conversationId = event.getConversationId();
		var projectKey = event.getProjectKey();
		if (payload.conversationMode == null) {
			payload.conversationMode = CobuildConversationMode.BUILD;
		}
		// A handoff from another conversation is allowed only into a normal-kind conversation in
		// BUILD mode; the mode check sees the defaulted value, so a missing mode counts as BUILD.
		if (StringUtils.isNotBlank(payload.sourceCoaskConversationId)) {
			if (payload.kind != CobuildConversationRecord.ConversationKind.normal) {
				throw new IllegalArgumentException("Cobuild Insights handoffs can only target project-scoped Cobuild conversations.");
			}
			if (payload.conversationMode != CobuildConversationMode.BUILD) {
				throw new IllegalArgumentException("Cobuild Insights handoffs are only available in Build mode.");
			}
		}
		planLifecycleService.validateModeTransition(authCtx, projectKey, conversationId, payload.conversationMode);
		// Yields null when the payload names no source conversation.
		var transferredConversationContext = buildCoaskConversationContext(authCtx, payload.sourceCoaskConversationId);
		var context = new CobuildRunExecutionContext(
			authCtx, projectKey, conversationId, payload.runId, payload.conversationMode, payload.intelligenceLevel,
			payload.uiContext, payload.frontendId, false, transferredConversationContext, payload.consumerEnvironmentSelection
		);
		// Steering is read only from the full UserMessagePayload; a base-type payload always gives
		// false.
		var steer = payload instanceof CobuildFrontendPayload.UserMessagePayload userMessagePayload && userMessagePayload.steer;
		cobuildRuntimeService.enqueueOrStart(context, payload.messageId, payload.message, steer);
	}
	@Autowired private CoaskPermissionsService coaskPermissionsService;
	@Autowired private ComiraPermissionsService comiraPermissionsService;

	/**
	 * Checks coask usage, loads the source conversation under a fixed instance-level key, and
	 * requires the caller to own it or the conversation to be shared. Non-blank messages are then
	 * joined from newest to oldest within MAX_TRANSFERRED_CONVERSATION_CHARS.
	 */
	private String buildCoaskConversationContext(DSSAuthCtx authCtx, String sourceConversationId) throws Exception {
		if (StringUtils.isBlank(sourceConversationId)) {
			return null;
		}
		coaskPermissionsService.checkCanUseCoask(authCtx);
		var sourceConversation = conversationUIStoreService.getConversationUnsafe(
			"__DKU_INSTANCE_COBUILD__", sourceConversationId);
		// If ownerLogin is null, equals returns false and only the shared flag grants access.
		if (!authCtx.getIdentifier().equals(sourceConversation.ownerLogin) && !sourceConversation.shared) {
			throw new UnauthorizedException("You can't access someone else's conversation", "forbidden");
		}
		// Walk backwards so the most recent messages are kept when the transcript exceeds the limit
		var transcript = new StringBuilder();
		for (int messageIndex = sourceConversation.messages.size() - 1; messageIndex >= 0; messageIndex--) {
			var message = sourceConversation.messages.get(messageIndex);
			if (message == null || StringUtils.isBlank(message.content)) {
				continue;
			}
			var prefix = message.role == CobuildConversationRecord.MessageRole.user
				? "User:\n"
				: "Cobuild Insights:\n";
			// Two is subtracted for the trailing blank line. Example: with 79,990 chars already
			// kept and the 6-char user prefix, 80,000 - 79,990 - 6 - 2 = 2, which is under 4, so
			// the loop stops.
			var maxContentLength = MAX_TRANSFERRED_CONVERSATION_CHARS - transcript.length() - prefix.length() - 2;
			// At least 4 chars are needed so the "..." marker plus one real character fit.
			if (maxContentLength < 4) {
				break;
			}
			var content = message.content.strip();
			var truncated = content.length() > maxContentLength;
			if (truncated) {
				// Keeps the end of the message. Example: a budget of 10 and content of 25 chars
				// takes substring(18), 7 chars, and "..." brings it to exactly 10.
				content = "..." + content.substring(content.length() - maxContentLength + 3);
			}
			// Inserting at the front puts the transcript back in chronological order even though
			// the loop runs newest first.
			transcript.insert(0, prefix + content + "\n\n");
			// A truncated message used up the whole budget, so no older message can fit.
			if (truncated) {
				break;
			}
		}
		// Each entry ends in a blank line, so the closing tag starts on its own line; an empty
		// transcript still yields the two tags.
		return """
<cobuild_insights_conversation>
%s</cobuild_insights_conversation>
""".formatted(transcript);
	}
	/**
	 * Counts only the transcript body, not the wrapping tags added around it.
	 */
	private static final int MAX_TRANSFERRED_CONVERSATION_CHARS = 80_000;
}
