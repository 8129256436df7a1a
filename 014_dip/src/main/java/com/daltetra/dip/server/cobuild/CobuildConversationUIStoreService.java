/*
 * Keeps the persisted Cobuild conversation records: status, mode, title and sharing changes, chat
 * events turned into displayable messages, chart and insight artifacts, PDF summary entries, and
 * per-run tool permission grants. Nearly every write goes through atomicGetSetConversation, which
 * checks ownership, loads or creates the record, applies a caller-supplied edit and saves the
 * whole record while holding this service's monitor. PDF summary operations also take a named
 * per-conversation lock, always before the monitor. appendEvent captures pending-request state,
 * updates it and then appends materialized messages, in that order.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.CobuildDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.activity.Activity;
import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.DescriptionPayload;
import com.daltetra.dip.server.cobuild.models.activity.ReasoningPayload;
import com.daltetra.dip.server.cobuild.models.activity.WebAppDiffPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.utils.CobuildDebugUtils;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Reads and mutates persisted conversation records to support both chat-driven updates and direct frontend commands. */
@Service
public class CobuildConversationUIStoreService {
	/**
	 * Chooses what getOrCreateConversationSafely does when no record is stored: build a fresh
	 * unsaved record owned by the caller, or throw IllegalArgumentException.
	 */
	private enum AtomicGetSetMode {
		CREATE_IF_MISSING,
		FAIL_IF_MISSING
	}

	/**
	 * Matched with getClass(), so only these exact classes count and subclasses are not persisted.
	 * Event types outside this set never get a timestamp and never become messages.
	 */
	private static final Set<Class<? extends CobuildConversationRecord.Event>> PERSISTED_EVENT_TYPES = Set.of(
			CobuildConversationRecord.Event.UserMessageEvent.class,
			CobuildConversationRecord.Event.AssistantMessageEvent.class,
			CobuildConversationRecord.Event.ErrorEvent.class,
			CobuildConversationRecord.Event.ToolCallEvent.class,
			CobuildConversationRecord.Event.AssistantActivityEvent.class,
			CobuildConversationRecord.Event.AssistantUsageEvent.class,
			CobuildConversationRecord.Event.ToolResultEvent.class,
			CobuildConversationRecord.Event.AskQuestionToUserRequestEvent.class,
			CobuildConversationRecord.Event.DeleteConfirmationRequestEvent.class,
			CobuildConversationRecord.Event.AskQuestionToUserResponseEvent.class,
			CobuildConversationRecord.Event.DeleteConfirmationResponseEvent.class,
			CobuildConversationRecord.Event.ToolPermissionRequestEvent.class,
			CobuildConversationRecord.Event.ToolPermissionResponseEvent.class,
			CobuildConversationRecord.Event.PlanUpdatedEvent.class);
	private static final String ACTIVITY_CONTENT_TYPE = "activity";
	private static final String ERROR_CONTENT_TYPE = "error";
	/**
	 * The frontend sends the view mode under "viewMode", but it is stored in the message content
	 * under "chartViewMode".
	 */
	private static final String CHART_VIEW_MODE_PATCH_KEY = "viewMode";
	private static final String CHART_VIEW_MODE_CONTENT_KEY = "chartViewMode";
	private static final String CHART_DEF_PATCH_KEY = "chartDef";
	private static final String CHART_FIELDS_PATCH_KEY = "chartFields";
	private static final String QUESTION_SUMMARY_CONTENT_TYPE = "question_summary";
	private static final String SHARED_COPY_BOUNDARY_VARIANT = "shared_copy_boundary";
	private static final String PLAN_ARTIFACT_CONTENT_TYPE = "plan_artifact";
	/**
	 * Captures a trailing "(N)" in a branch title. updateAfterBranch uses it to bump the number.
	 */
	private static final Pattern BRANCH_NUMBER_SUFFIX_PATTERN = Pattern.compile("\\((\\d+)\\)$");
	/**
	 * Public so other code can recognise separator messages. Copy and branch flows strip these
	 * before adding a fresh one at the end.
	 */
	public static final String CONVERSATION_SEPARATOR_CONTENT_TYPE = "conversation_separator";
	public static final String BRANCH_CHAT_BOUNDARY_VARIANT = "branch_chat_boundary";
	private static final String ACTIVITY = "activity";
	private static final String PAYLOAD = "payload";

	@Autowired
	private CobuildDAO cobuildDAO;

	@Autowired
	private PubSubService pubSubService;

	@Autowired
	private CobuildRunTimingService runTimingService;

	/**
	 * Reads a record with no login or owner check. A missing conversation yields a new, unsaved
	 * empty record. The normalization and usage stripping below change only the returned object
	 * and are not written back.
	 */
	public CobuildConversationRecord getConversationUnsafe(String projectKey, String conversationId) throws IOException {
		var record = cobuildDAO.getCobuildConversation(projectKey, conversationId, false);
		if (record == null) {
			return CobuildConversationRecord.newCobuildConversationRecord();
		} else {
			normalizeConsumerEnvironmentSelection(record);
			// Apply a sanitization layer for data display in the frontend
			sanitizeUsageForFrontend(record);
			normalizeLegacyActivities(record);
			return record;
		}
	}

	/**
	 * Picks a display title: an explicit non-blank title, stripped; otherwise the first non-blank
	 * user message, stripped and cut to 100 characters; otherwise "Empty chat". For example, with
	 * no title and a 150-character first user message, the title is its first 100 characters.
	 */
	public static String resolveConversationTitle(@Nullable CobuildConversationRecord record) {
		if (record == null || record.messages == null) {
			return "Empty chat";
		}
		if (StringUtils.isNotBlank(record.title)) {
			return record.title.strip();
		}

		for (var message : record.messages) {
			if (message == null || message.role != CobuildConversationRecord.MessageRole.user || StringUtils.isBlank(message.content)) {
				continue;
			}
			var trimmed = message.content.strip();
			return (trimmed.length() > 100) ? trimmed.substring(0, 100) : trimmed;
		}

		return "Empty chat";
	}

	/**
	 * Returns null rather than throwing when there is no authenticated identifier.
	 */
	public String getCurrentConversationIdForUser(AuthCtx authCtx, String projectKey) throws IOException {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		if (userLogin == null) {
			return null;
		}
		return cobuildDAO.getCurrentConversationIdForUser(userLogin, projectKey);
	}

	/**
	 * Clears the stored pointer by saving null as the current conversation id. With no identifier
	 * it does nothing.
	 */
	public void clearCurrentConversationIdForUser(AuthCtx authCtx, String projectKey) throws IOException {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		if (userLogin == null) {
			return;
		}
		cobuildDAO.saveCurrentConversationIdForUser(userLogin, projectKey, null);
	}

	/**
	 * An unauthenticated caller gets an empty list, not an error.
	 */
	public List<CobuildConversationListItem> listConversationsForUser(AuthCtx authCtx, String projectKey) throws IOException {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		if (userLogin == null) {
			return List.of();
		}
		return cobuildDAO.listConversationsForUser(userLogin, projectKey);
	}

	/**
	 * Unlike the general access rule, this requires the record to exist and to have exactly this
	 * owner, so a record with a null owner cannot be pinned. It is synchronized with the other
	 * record writers.
	 */
	public synchronized void setConversationPinned(AuthCtx authCtx, String projectKey, String conversationId, boolean pinned) throws IOException, UnauthorizedException {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		if (userLogin == null) {
			throw new UnauthorizedException("Not authenticated", "forbidden");
		}
		var record = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
		if (record == null || !userLogin.equals(record.ownerLogin)) {
			throw new UnauthorizedException("You can't pin someone else's conversation", "forbidden");
		}
		cobuildDAO.setConversationPinned(userLogin, projectKey, conversationId, pinned);
	}

	/**
	 * Failures to update the record are only logged. The run timer is paused or resumed in either
	 * case, so timing still follows the isWaiting flag even when the status write fails.
	 */
	public void setConversationWaiting(AuthCtx authCtx, String projectKey, String conversationId, String runId, Boolean isWaiting) {
		try {
			atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
				record.status = isWaiting ? CobuildConversationRecord.Status.WAITING : CobuildConversationRecord.Status.RUNNING;
			});
		} catch (Exception e) {
			logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
		}
		if (isWaiting) {
			runTimingService.pauseRun(conversationId, runId);
		} else {
			runTimingService.resumeRun(conversationId, runId);
		}
	}

	/**
	 * On error, any activity message that has not ended is dropped. Clearing the error sets the
	 * status back to RUNNING and leaves messages untouched.
	 */
	public void setConversationHasError(AuthCtx authCtx, String projectKey, String conversationId, Boolean hasError) {
		try {
			atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
				record.status = hasError ? CobuildConversationRecord.Status.ERROR : CobuildConversationRecord.Status.RUNNING;
				if (hasError) {
					// drop activities that have not completed
					keepOnlyCompletedActivities(record);
				}
			});
		} catch (Exception e) {
			logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
		}
	}

	/**
	 * Marks the conversation DONE and drops unfinished activity messages. It expects messages to
	 * be non-null; any exception is logged, and then nothing is saved.
	 */
	public void setConversationDone(AuthCtx authCtx, String projectKey, String conversationId) {
		try {
			atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
				record.status = CobuildConversationRecord.Status.DONE;
				// drop activities that have not completed
				keepOnlyCompletedActivities(record);
			});
		} catch (Exception e) {
			logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
		}
	}

	/**
	 * Both checks throw inside the edit callback, so a conversation that is not in ERROR, or whose
	 * last message is not an error card, is left unsaved and unchanged. On success, only the
	 * trailing error message is removed before the status returns to RUNNING.
	 */
	public CobuildConversationRecord prepareConversationForRetry(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
		return atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			if (record.status != CobuildConversationRecord.Status.ERROR) {
				throw new IllegalStateException("Only failed Cobuild conversations can be retried");
			}
			if (record.messages == null || record.messages.isEmpty() || !isErrorMessage(record.messages.get(record.messages.size() - 1))) {
				throw new IllegalStateException("Cobuild conversation has no terminal error to retry");
			}
			record.messages.remove(record.messages.size() - 1);
			record.status = CobuildConversationRecord.Status.RUNNING;
		});
	}

	public void setConversationMode(AuthCtx authCtx, String projectKey, String conversationId, CobuildConversationMode mode) {
		setConversationModeInternal(authCtx, projectKey, conversationId, mode, false);
	}

	/**
	 * Amending a plan is PLAN mode with isAmendPlan set. A plain mode change always resets
	 * isAmendPlan to false.
	 */
	public void setAmendPlan(AuthCtx authCtx, String projectKey, String conversationId) {
		setConversationModeInternal(authCtx, projectKey, conversationId, CobuildConversationMode.PLAN, true);
	}

	private void setConversationModeInternal(AuthCtx authCtx, String projectKey, String conversationId, CobuildConversationMode mode, boolean isAmendPlan) {
		try {
			atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
				record.mode = mode;
				record.isAmendPlan = isAmendPlan;
			});
		} catch (Exception e) {
			logger.error("Failed to read or write conversation: " + conversationId + ", projectKey: " + projectKey);
		}
	}

	/**
	 * Read-only, but it still applies the owner check and fails if the conversation is missing. It
	 * takes the same monitor as the writers, so it never sees a half-applied edit.
	 */
	public synchronized @Nullable String getCurrentPlanId(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
		return getOrCreateConversationSafely(authCtx.getIdentifier(), projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING).currentPlanId;
	}

	public void setCurrentPlanId(AuthCtx authCtx, String projectKey, String conversationId, @Nullable String planId) throws IOException, UnauthorizedException {
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			record.currentPlanId = planId;
		});
	}

	/**
	 * The pubsub notification is sent only after the new title has been saved. If the save throws,
	 * nothing is published.
	 */
	public void renameConversation(AuthCtx authCtx, String projectKey, String conversationId, String newTitle) throws IOException, UnauthorizedException {
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			// Conversation renamed
			record.title = newTitle;
		});

		// Notify frontend of the conversation rename via pubsub
		var payload = new CobuildBackendToFrontendPayload.ConversationRenamedPayload();
		payload.name = newTitle;
		pubSubService.publish(new CobuildStreamUpdateEvent(
				projectKey,
				authCtx.getIdentifier(),
				conversationId,
				payload));
	}

	/**
	 * Only sets the shared flag. getSharedConversationSnapshot and copySharedConversation require
	 * this flag before exposing the record to others.
	 */
	public void markConversationShared(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			record.shared = true;
		});
	}

	/**
	 * Needs no login: any record flagged shared is returned, with pending requests and the
	 * active-run flag cleared, usage stripped and a resolved title, so the viewer sees a finished
	 * conversation.
	 */
	public CobuildConversationRecord getSharedConversationSnapshot(String projectKey, String conversationId) throws IOException, UnauthorizedException {
		var record = requireSharedConversation(projectKey, conversationId);
		sanitizeSharedConversationState(record);
		sanitizeUsageForFrontend(record);
		record.title = resolveConversationTitle(record);
		return record;
	}

	/**
	 * Copies a shared conversation into a new UUID-keyed record owned by the caller. The copy is
	 * reset to an unshared DONE state with a "Copy • " title. An optional message id truncates
	 * history before that message, unless the value is the branch-from-last-message sentinel. Any
	 * old separator is then replaced by one naming the source. If the rollback target is not
	 * found, the already-saved copy is deleted and null is returned.
	 */
	public @Nullable String copySharedConversation(AuthCtx authCtx, String projectKey, String sourceConversationId, @Nullable String andRollbackTo) throws IOException, UnauthorizedException {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		// Written inside the edit lambda, which cannot assign a local variable, and read after the
		// save.
		AtomicBoolean rollbackError = new AtomicBoolean(false);
		if (userLogin == null) {
			throw new UnauthorizedException("Not authenticated", "forbidden");
		}

		var sourceConversation = requireSharedConversation(projectKey, sourceConversationId);
		var sourceTitle = resolveConversationTitle(sourceConversation);
		var sourceOwnerLogin = sourceConversation.ownerLogin;
		var targetConversationId = UUID.randomUUID().toString();
		cobuildDAO.copyCobuildConversation(projectKey, sourceConversationId, targetConversationId, userLogin);
		atomicGetSetConversation(userLogin, projectKey, targetConversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			normalizeConsumerEnvironmentSelection(record);
			sanitizeSharedConversationState(record);
			record.ownerLogin = userLogin;
			record.shared = false;
			record.status = CobuildConversationRecord.Status.DONE;
			record.title = buildSharedCopyTitle(sourceTitle);

			if (StringUtils.isNotBlank(andRollbackTo) && !"__cobuild_branch_from_last_message__".equals(andRollbackTo)) {
				rollbackError.set(!doRollbackBeforeMessage(record, andRollbackTo));
			}
			// Remove any existing conversation separators and re-add at the end of the history
			record.messages.removeIf(message -> (message.renderableContent != null
					&& CONVERSATION_SEPARATOR_CONTENT_TYPE.equals(message.renderableContent.contentType)));

			appendSharedConversationSeparator(record, sourceTitle, sourceOwnerLogin);
		});

		// The copy has already been saved at this point, so it has to be deleted explicitly
		// instead of just being discarded.
		if (rollbackError.get()) {
			cobuildDAO.deleteCobuildConversation(projectKey, targetConversationId);
			return null;
		}
		return targetConversationId;
	}

	/**
	 * Takes the summary lock and then the monitor, the same order as the PDF summary methods, so a
	 * delete cannot run during a summary write. Records with a null owner, or no record at all,
	 * can be deleted by any logged-in user. The pin is removed and the user's current-conversation
	 * pointer is cleared if it named this conversation.
	 */
	public void deleteConversation(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		if (userLogin == null) {
			throw new UnauthorizedException("Not authenticated", "forbidden");
		}
		withCoaskSummaryLock(projectKey, conversationId, () -> {
			synchronized (this) {
				var record = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
				if (record != null && record.ownerLogin != null && !userLogin.equals(record.ownerLogin)) {
					throw new UnauthorizedException("You can't delete someone else's conversation", "forbidden");
				}
				cobuildDAO.deleteCobuildConversation(projectKey, conversationId);
				cobuildDAO.setConversationPinned(userLogin, projectKey, conversationId, false);
				if (conversationId.equals(cobuildDAO.getCurrentConversationIdForUser(userLogin, projectKey))) {
					cobuildDAO.saveCurrentConversationIdForUser(userLogin, projectKey, null);
				}
				return null;
			}
		});
	}

	/**
	 * Performs the fetch for its side effect only: it throws if the user is missing, the record is
	 * missing, or another user owns it.
	 */
	public void checkCanAccessConversation(AuthCtx authCtx, String projectKey, String conversationId) throws Exception {
		getOrCreateConversationSafely(authCtx.getIdentifier(), projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING);
	}

	public void appendEvent(String projectKey, String conversationId, AuthCtx authCtx,
			CobuildConversationRecord.Event event, CobuildState stateUpdate) throws IOException, UnauthorizedException {
		appendEvent(projectKey, conversationId, authCtx, event, stateUpdate, null);
	}

	public void appendEvent(String projectKey, String conversationId, AuthCtx authCtx,
			CobuildConversationRecord.Event event, CobuildState stateUpdate,
			@Nullable CobuildConsumerEnvironmentSelection consumerEnvironmentSelection) throws IOException, UnauthorizedException {
		appendEvent(authCtx.getIdentifier(), projectKey, conversationId, event, stateUpdate, consumerEnvironmentSelection);
	}

	/**
	 * Persistence failures are logged at warn level with the given description and never reach the
	 * caller.
	 */
	public void appendEventIgnoringErrors(String projectKey, String conversationId, AuthCtx authCtx,
			CobuildConversationRecord.Event event, CobuildState stateUpdate, String eventDescription) {
		try {
			appendEvent(projectKey, conversationId, authCtx, event, stateUpdate);
		} catch (Exception e) {
			logger.warn("Failed to persist " + eventDescription, e);
		}
	}

	public void appendEvent(String userLogin, String projectKey, String conversationId,
			CobuildConversationRecord.Event event, CobuildState stateUpdate) throws IOException, UnauthorizedException {
		appendEvent(userLogin, projectKey, conversationId, event, stateUpdate, null);
	}

	public void appendUserMessageEvent(String projectKey, String conversationId, AuthCtx authCtx,
			CobuildConversationRecord.Event.UserMessageEvent event,
			@Nullable CobuildConsumerEnvironmentSelection consumerEnvironmentSelection,
			CobuildState stateUpdate) throws IOException, UnauthorizedException {
		appendEvent(authCtx.getIdentifier(), projectKey, conversationId, event, stateUpdate, consumerEnvironmentSelection);
	}

	/**
	 * Core event handling, run under the record monitor with create-if-missing. The order matters:
	 * the pending question is captured before updatePendingRequests can clear it, so that a
	 * question response can still be turned into summary messages. The usage total grows for every
	 * usage event, whether or not it is persisted. After the save, this conversation becomes the
	 * user's current one.
	 */
	private void appendEvent(String userLogin, String projectKey, String conversationId,
			CobuildConversationRecord.Event event, CobuildState stateUpdate,
			@Nullable CobuildConsumerEnvironmentSelection consumerEnvironmentSelection) throws IOException, UnauthorizedException {
		atomicGetSetConversation(userLogin, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, record -> {
			normalizeConsumerEnvironmentSelection(record);
			if (stateUpdate != null) {
				record.state = stateUpdate;
			}
			if (event instanceof CobuildConversationRecord.Event.UserMessageEvent userMessageEvent) {
				record.mode = userMessageEvent.conversationMode;
			}

			// Only persisted events get a server-side timestamp. appendMaterializedMessage and
			// updatePendingRequests later copy this value into messages and pending payloads.
			var persistEvent = shouldPersistEvent(event);
			if (persistEvent) {
				event.timestamp = DKUDateUtils.isoFormatUTCNow();
			}
			CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload pendingQuestionBeforeUpdate = null;

			ensureConversationKind(record, projectKey, event);
			updateConsumerEnvironmentSelection(record, projectKey, event, consumerEnvironmentSelection);
			if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserResponseEvent) {
				pendingQuestionBeforeUpdate = record.pendingQuestionToUser;
			}

			// Update pending requests
			updatePendingRequests(record, event);

			// update cumulative usage
			if (event instanceof CobuildConversationRecord.Event.AssistantUsageEvent activityEvent && activityEvent.usage != null) {
				record.aggregatedUsage.add(activityEvent.usage);
			}

			if (persistEvent) {
				appendMaterializedMessage(record, event, pendingQuestionBeforeUpdate);
			}
		});
		cobuildDAO.saveCurrentConversationIdForUser(userLogin, projectKey, conversationId);
	}

	/**
	 * When the record or its kind is missing, the kind is derived from the project key, the same
	 * default used when a record is created.
	 */
	public CobuildConversationRecord.ConversationKind getConversationKind(String projectKey, String conversationId) throws IOException, UnauthorizedException {
		var record = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
		if (record == null || record.kind == null) {
			return CobuildConversationScope.getConversationMode(projectKey);
		}
		return record.kind;
	}

	/**
	 * A non-consumer conversation, a missing record, or a project outside the coask scope gets a
	 * fresh default selection instead of the stored one.
	 */
	public CobuildConsumerEnvironmentSelection getConsumerEnvironmentSelection(String projectKey, String conversationId) throws IOException, UnauthorizedException {
		var record = cobuildDAO.getCobuildConversation(projectKey, conversationId, true);
		if (record == null || record.kind != CobuildConversationRecord.ConversationKind.consumer || !CobuildConversationScope.isCoaskProjectKey(projectKey)) {
			return new CobuildConsumerEnvironmentSelection();
		}
		normalizeConsumerEnvironmentSelection(record);
		return new CobuildConsumerEnvironmentSelection(record.consumerEnvironmentSelection);
	}

	/**
	 * Silently does nothing for projects outside the coask scope or for conversations that do not
	 * exist yet. Otherwise it forces the kind to consumer and stores the normalized selection.
	 */
	public void saveConsumerEnvironmentSelection(AuthCtx authCtx, String projectKey, String conversationId,
			@Nullable CobuildConsumerEnvironmentSelection consumerEnvironmentSelection) throws IOException, UnauthorizedException {
		if (!CobuildConversationScope.isCoaskProjectKey(projectKey)) {
			return;
		}
		if (cobuildDAO.getCobuildConversation(projectKey, conversationId, true) == null) {
			return;
		}
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			record.kind = CobuildConversationRecord.ConversationKind.consumer;
			record.consumerEnvironmentSelection = CobuildConsumerEnvironmentSelection.normalized(consumerEnvironmentSelection);
		});
	}

	/**
	 * The returned message is the last one in the saved record. Because the save runs under the
	 * monitor, that is the message added here.
	 */
	public CobuildConversationRecord.Message appendAssistantRenderableMessage(String userLogin, String projectKey,
			String conversationId, String content, String contentType, JsonObject renderableContent) throws IOException, UnauthorizedException {
		var updatedRecord = atomicGetSetConversation(userLogin, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, record -> {
			if (record.messages == null) {
				record.messages = new ArrayList<>();
			}
			var message = newRenderableMessage(
					CobuildConversationRecord.MessageRole.assistant,
					StringUtils.defaultString(content),
					new CobuildConversationRecord.RenderableContent(contentType, renderableContent),
					DKUDateUtils.isoFormatUTCNow(),
					null);
			record.messages.add(message);
		});
		return updatedRecord.messages.get(updatedRecord.messages.size() - 1);
	}

	public InputStream openCoaskPdfSummary(String projectKey, String conversationId, String summaryId) throws IOException {
		return cobuildDAO.openCoaskConversationSummary(projectKey, conversationId, summaryId);
	}

	/**
	 * Registers a new summary under a random id, together with an empty assistant message whose
	 * only attachment points at that summary. The summary records that message's id. The summary
	 * object is already in the list, so setting messageId after the add still reaches the saved
	 * record. It throws for projects outside the coask scope.
	 */
	public CobuildConversationRecord.CoaskPdfSummary createCoaskPdfSummary(AuthCtx authCtx, String projectKey,
			String conversationId, String documentName) throws Exception {
		if (!CobuildConversationScope.isCoaskProjectKey(projectKey)) {
			throw new IllegalArgumentException("PDF summaries are only available in Cobuild Insights conversations");
		}
		var summaryId = UUID.randomUUID().toString();
		return withCoaskSummaryLock(projectKey, conversationId, () -> {
			var summary = new CobuildConversationRecord.CoaskPdfSummary(summaryId, documentName, 0L);
			atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, conversation -> {
				if (conversation.coaskPdfSummaries == null) {
					conversation.coaskPdfSummaries = new ArrayList<>();
				}
				conversation.coaskPdfSummaries.add(summary);
				if (conversation.messages == null) {
					conversation.messages = new ArrayList<>();
				}
				var summaryMessage = newMessage(CobuildConversationRecord.MessageRole.assistant, "", null, null, null);
				summaryMessage.attachments = List.of(CobuildConversationRecord.Attachment.summary(summaryId));
				conversation.messages.add(summaryMessage);
				summary.messageId = summaryMessage.id;
			});
			return summary;
		});
	}

	/**
	 * Marks as error every summary still generating, except the one named activeSummaryId. A null
	 * activeSummaryId marks all of them. The record is saved only if a status changed, and it is
	 * saved directly rather than through atomicGetSetConversation.
	 */
	public void recoverInterruptedCoaskPdfSummaries(AuthCtx authCtx, String projectKey, String conversationId, @Nullable String activeSummaryId)
			throws Exception {
		withCoaskSummaryLock(projectKey, conversationId, () -> {
			synchronized (this) {
				var conversation = getOrCreateConversationSafely(authCtx == null ? null : authCtx.getIdentifier(), projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING);
				var changed = false;
				if (conversation.coaskPdfSummaries != null) {
					for (var summary : conversation.coaskPdfSummaries) {
						if (summary.status == CobuildConversationRecord.CoaskPdfSummaryStatus.generating && !Objects.equals(summary.id, activeSummaryId)) {
							summary.status = CobuildConversationRecord.CoaskPdfSummaryStatus.error;
							changed = true;
						}
					}
				}
				if (changed) {
					cobuildDAO.saveCobuildConversation(projectKey, conversationId, conversation);
				}
				return null;
			}
		});
	}

	/**
	 * Under the summary lock, checks that the record and the summary entry exist, stores the PDF
	 * content, then records its size and the ready status. If any step fails, the stored content
	 * is deleted and the original exception is rethrown, with any cleanup failure attached as
	 * suppressed.
	 */
	public CobuildConversationRecord.CoaskPdfSummary saveCoaskPdfSummary(AuthCtx authCtx, String projectKey,
			String conversationId, String summaryId, File pdf) throws Exception {
		return withCoaskSummaryLock(projectKey, conversationId, () -> {
			var conversation = cobuildDAO.getCobuildConversation(projectKey, conversationId, false);
			if (conversation == null) {
				throw new IllegalStateException("Cobuild Insights conversation not found");
			}
			if (findCoaskPdfSummary(conversation, summaryId) == null) {
				throw new IllegalStateException("Cobuild Insights conversation summary not found");
			}
			try {
				cobuildDAO.saveCoaskConversationSummary(projectKey, conversationId, summaryId, pdf);
				conversation = atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, updatedConversation -> {
					var summary = findCoaskPdfSummary(updatedConversation, summaryId);
					summary.size = pdf.length();
					summary.status = CobuildConversationRecord.CoaskPdfSummaryStatus.ready;
					summary.error = null;
				});
				return findCoaskPdfSummary(conversation, summaryId);
			} catch (Exception e) {
				try {
					cobuildDAO.deleteCoaskConversationSummaryContent(projectKey, conversationId, summaryId);
				} catch (Exception cleanupFailure) {
					e.addSuppressed(cleanupFailure);
				}
				throw e;
			}
		});
	}

	/**
	 * A summary id that is not in the record is ignored, and the record is still saved unchanged.
	 * The stored error includes stack and log-tail detail only as far as the application's hide
	 * settings allow.
	 */
	public void markCoaskPdfSummaryError(AuthCtx authCtx, String projectKey, String conversationId,
			String summaryId, Exception cause) throws Exception {
		withCoaskSummaryLock(projectKey, conversationId, () -> {
			atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, conversation -> {
				var summary = findCoaskPdfSummary(conversation, summaryId);
				if (summary != null) {
					summary.status = CobuildConversationRecord.CoaskPdfSummaryStatus.error;
					summary.error = new SerializedError(cause, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
				}
			});
			return null;
		});
	}

	/**
	 * Only a summary in error can return to generating. Its size and error are reset so it looks
	 * like a new attempt, and missing or non-failed summaries throw before anything is saved.
	 */
	public CobuildConversationRecord.CoaskPdfSummary retryCoaskPdfSummary(AuthCtx authCtx, String projectKey,
			String conversationId, String summaryId) throws Exception {
		return withCoaskSummaryLock(projectKey, conversationId, () -> {
			var conversation = atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, updatedConversation -> {
				var summary = findCoaskPdfSummary(updatedConversation, summaryId);
				if (summary == null) {
					throw new IllegalStateException("Cobuild Insights conversation summary not found");
				}
				if (summary.status != CobuildConversationRecord.CoaskPdfSummaryStatus.error) {
					throw new IllegalStateException("Only failed Cobuild Insights conversation summaries can be retried");
				}
				summary.status = CobuildConversationRecord.CoaskPdfSummaryStatus.generating;
				summary.size = 0L;
				summary.error = null;
			});
			return findCoaskPdfSummary(conversation, summaryId);
		});
	}

	/**
	 * Keeps the IOException-only signature: IOExceptions pass through unchanged and any other
	 * exception from the locked section is wrapped in one.
	 */
	public void deleteCoaskPdfSummaryContent(String projectKey, String conversationId, String summaryId) throws IOException {
		try {
			withCoaskSummaryLock(projectKey, conversationId, () -> {
				cobuildDAO.deleteCoaskConversationSummaryContent(projectKey, conversationId, summaryId);
				return null;
			});
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Unable to delete Cobuild Insights conversation summary", e);
		}
	}

	/**
	 * Returns the first summary with a matching id, or null when the list is missing or has no
	 * match.
	 */
	private static CobuildConversationRecord.CoaskPdfSummary findCoaskPdfSummary(CobuildConversationRecord conversation, String summaryId) {
		if (conversation.coaskPdfSummaries == null) {
			return null;
		}
		return conversation.coaskPdfSummaries.stream()
				.filter(summary -> Objects.equals(summary.id, summaryId))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Public so other code can hold the same per-conversation lock that this service uses around
	 * summary changes. The returned lock must be closed to release it.
	 */
	public static AutoCloseableLock acquireCoaskSummaryLock(String projectKey, String conversationId) {
		return NamedLock.acquire(CoaskConversationSummaryKey.lockName(projectKey, conversationId));
	}

	private <T> T withCoaskSummaryLock(String projectKey, String conversationId, ThrowingSupplier<T> action) throws Exception {
		try (var ignored = acquireCoaskSummaryLock(projectKey, conversationId)) {
			return action.get();
		}
	}

	/**
	 * Lets the locked sections throw checked exceptions, which java.util.function.Supplier does
	 * not allow.
	 */
	@FunctionalInterface
	private interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	/**
	 * Restores chartDef from a deep copy of originalChartDef, so later edits cannot change the
	 * original. It then mirrors the result into the linked chart artifact. A missing or non-object
	 * original throws, and nothing is saved.
	 */
	public void resetChartMessageChartDef(AuthCtx authCtx, String projectKey, String conversationId, String messageId) throws Exception {
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, conversationRecord -> {
			var targetMessage = findTargetMessageForChartUpdate(conversationRecord, messageId);
			var originalChartDef = targetMessage.renderableContent.content.get("originalChartDef");
			if (originalChartDef != null && originalChartDef.isJsonObject()) {
				targetMessage.renderableContent.content.add(CHART_DEF_PATCH_KEY, originalChartDef.deepCopy());
				synchronizeChartArtifactChartDef(conversationRecord, targetMessage.renderableContent.content);
			} else {
				throw new IllegalArgumentException("Chart message has no original chart definition");
			}
		});
	}

	/**
	 * Throws IllegalArgumentException unless a message with this id exists and is a chart message
	 * with non-null content. Callers can therefore use renderableContent.content without null
	 * checks.
	 */
	private static CobuildConversationRecord.Message findTargetMessageForChartUpdate(CobuildConversationRecord conversationRecord, String messageId) {
		var targetMessage = (conversationRecord.messages == null) ? null : conversationRecord.messages.stream()
				.filter(message -> Objects.equals(messageId, message.id))
				.findFirst()
				.orElse(null);
		if (targetMessage == null) {
			throw new IllegalArgumentException("Chart message not found: " + messageId);
		}
		var renderableContent = targetMessage.renderableContent;
		if (renderableContent == null || !"chart".equals(renderableContent.contentType) || renderableContent.content == null) {
			throw new IllegalArgumentException("Message is not a chart message");
		}
		return targetMessage;
	}

	/**
	 * Run on the newly created branch record. It bumps or adds a "(N)" title suffix, replaces any
	 * separator with a branch boundary pointing at sourceId, and marks the branch DONE with no
	 * active run. For example, "Report (3)" becomes "Report (4)", "Report" becomes "Report (2)",
	 * and an empty title becomes "(2)".
	 */
	public void updateAfterBranch(String userLogin, String projectKey, String branchId, String sourceId) throws Exception {
		atomicGetSetConversation(userLogin, projectKey, branchId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			var sourceTitle = StringUtils.defaultString(record.title);
			var suffixMatcher = BRANCH_NUMBER_SUFFIX_PATTERN.matcher(sourceTitle);
			// start(1) is the index of the first digit, so the text before it keeps the opening
			// parenthesis and the closing one is added back.
			if (suffixMatcher.find()) {
				record.title = sourceTitle.substring(0, suffixMatcher.start(1))
						+ (Long.parseLong(suffixMatcher.group(1)) + 1L)
						+ ")";
			} else {
				record.title = sourceTitle + (sourceTitle.isEmpty() ? "(2)" : " (2)");
			}
			if (record.messages == null) {
				record.messages = new ArrayList<>();
			}
			// Remove any existing conversation separators and re-add at the end of the history
			record.messages.removeIf(message -> (message.renderableContent != null
					&& CONVERSATION_SEPARATOR_CONTENT_TYPE.equals(message.renderableContent.contentType)));
			var content = new JsonObject();
			content.addProperty("variant", BRANCH_CHAT_BOUNDARY_VARIANT);
			content.addProperty("sourceTitle", sourceTitle);
			content.addProperty("sourceId", sourceId);
			record.messages.add(newRenderableMessage(
					CobuildConversationRecord.MessageRole.assistant,
					"",
					new CobuildConversationRecord.RenderableContent(CONVERSATION_SEPARATOR_CONTENT_TYPE, content),
					DKUDateUtils.isoFormatUTCNow(),
					null));
			record.hasActiveRun = false;
			record.status = CobuildConversationRecord.Status.DONE;
		});
	}

	/**
	 * Returns whether the target message was found. The record is saved in either case, unchanged
	 * when the target is absent.
	 */
	public boolean rollbackBeforeMessage(String userLogin, String projectKey, String conversationId, String targetMessageId) throws Exception {
		var found = new AtomicBoolean(false);
		atomicGetSetConversation(userLogin, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			found.set(doRollbackBeforeMessage(record, targetMessageId));
		});
		return found.get();
	}

	/**
	 * Drops the target message and everything after it, and clears all pending requests, since
	 * they may refer to removed turns. For example, messages [m1, m2, m3] with target m2 leave
	 * [m1]. The sublist is copied into a new list so the result does not stay a view over the old
	 * one.
	 */
	private boolean doRollbackBeforeMessage(CobuildConversationRecord record, String targetMessageId) {
		if (record.messages == null) {
			return false;
		}
		for (int index = 0; index < record.messages.size(); ++index) {
			if (Objects.equals(targetMessageId, record.messages.get(index).id)) {
				record.messages = new ArrayList<>(record.messages.subList(0, index));
				record.pendingQuestionToUser = null;
				record.pendingDeleteConfirmation = null;
				record.pendingToolPermission = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites any artifact already stored under this id. A deep copy is stored so later changes
	 * to the caller's object do not reach the record.
	 */
	public void storeChartArtifact(AuthCtx authCtx, String projectKey, String conversationId, String chartId, JsonObject chartContent) throws IOException, UnauthorizedException {
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, record -> {
			if (record.chartArtifacts == null) {
				record.chartArtifacts = new HashMap<>();
			}
			record.chartArtifacts.put(chartId, chartContent.deepCopy());
		});
	}

	public void storeInsightArtifact(AuthCtx authCtx, String projectKey, String conversationId, String insightId, JsonObject insightContent) throws IOException, UnauthorizedException {
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING, record -> {
			if (record.insightArtifacts == null) {
				record.insightArtifacts = new HashMap<>();
			}
			record.insightArtifacts.put(insightId, insightContent.deepCopy());
		});
	}

	/**
	 * The patch keys are validated before the record is loaded, so a bad key fails without
	 * touching storage. Value errors raised during the patch throw inside the edit and block the
	 * save.
	 */
	public void updateChartMessageContent(AuthCtx authCtx, String projectKey, String conversationId, String messageId, JsonObject contentPatch) throws IOException, UnauthorizedException {
		if (contentPatch == null || contentPatch.entrySet().isEmpty()) {
			throw new IllegalArgumentException("Chart message content patch must not be empty");
		}
		validateSupportedChartContentPatchKeys(contentPatch);

		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, conversationRecord -> {
			var targetMessage = findTargetMessageForChartUpdate(conversationRecord, messageId);
			var messageContent = targetMessage.renderableContent.content;
			applyChartMessageContentPatch(messageContent, contentPatch);
			synchronizeChartArtifactChartDef(conversationRecord, messageContent);
		});
	}

	/**
	 * Keeps the stored chart artifact's chartDef equal to the message's chartDef, matched by the
	 * message's chatChartId. If there is no id or no matching artifact, nothing changes.
	 */
	private static void synchronizeChartArtifactChartDef(CobuildConversationRecord conversationRecord, JsonObject messageContent) {
		var chatChartId = JsonUtils.getStringMemberOrEmpty(messageContent, "chatChartId");
		var artifact = (StringUtils.isBlank(chatChartId) || conversationRecord.chartArtifacts == null) ? null : conversationRecord.chartArtifacts.get(chatChartId);
		if (artifact != null) {
			artifact.add("chartDef", messageContent.get("chartDef").deepCopy());
		}
	}

	/**
	 * The three keys are handled independently. A chartDef patch that is neither an object nor
	 * null is ignored without an error, while bad viewMode or chartFields values throw.
	 */
	private static void applyChartMessageContentPatch(JsonObject existingContent, JsonObject contentPatch) {
		if (contentPatch.has(CHART_VIEW_MODE_PATCH_KEY)) {
			applyChartViewModePatch(existingContent, contentPatch.get(CHART_VIEW_MODE_PATCH_KEY));
		}
		if (contentPatch.has(CHART_DEF_PATCH_KEY)) {
			var chartDefPatch = contentPatch.get(CHART_DEF_PATCH_KEY);
			if (isJsonObjectOrNull(chartDefPatch)) {
				existingContent.add("chartDef",
						mergeJsonElements(existingContent.get("chartDef"), chartDefPatch));
			}
		}
		if (contentPatch.has(CHART_FIELDS_PATCH_KEY)) {
			applyChartFieldsPatch(existingContent, contentPatch.get(CHART_FIELDS_PATCH_KEY));
		}
	}

	/**
	 * Deep-merges a patch into an existing value. A null patch becomes an explicit JSON null, a
	 * non-object patch replaces the value, and an object patch merges key by key, except
	 * "customColors", which is replaced whole. For example, existing {"a":{"x":1,"y":2}} with
	 * patch {"a":{"y":3}} gives {"a":{"x":1,"y":3}}.
	 */
	private static JsonElement mergeJsonElements(JsonElement existingValue, JsonElement patchValue) {
		if (patchValue == null || patchValue.isJsonNull()) {
			return JsonNull.INSTANCE;
		}
		if (!patchValue.isJsonObject()) {
			return patchValue.deepCopy();
		}

		var mergedObject = (existingValue != null && existingValue.isJsonObject()) ? existingValue.getAsJsonObject().deepCopy() : new JsonObject();
		for (var entry : patchValue.getAsJsonObject().entrySet()) {
			mergedObject.add(
					entry.getKey(),
					"customColors".equals(entry.getKey())
							? entry.getValue().deepCopy()
							: mergeJsonElements(mergedObject.get(entry.getKey()), entry.getValue()));
		}
		return mergedObject;
	}

	/**
	 * Runs through the read-write path, so the record is saved even though it only reads. A
	 * one-element array carries the result out of the lambda, and callers get a deep copy rather
	 * than the stored object.
	 */
	public JsonObject getChartArtifact(AuthCtx authCtx, String projectKey, String conversationId, String chartId) throws Exception {
		var artifact = new JsonObject[1];
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			artifact[0] = (record.chartArtifacts == null) ? null : record.chartArtifacts.get(chartId);
			if (artifact[0] == null) {
				throw new IllegalArgumentException("Chat chart ID not found in the current conversation: " + chartId);
			}
			artifact[0] = artifact[0].deepCopy();
		});
		return artifact[0];
	}

	/**
	 * Unlike storeChartArtifact, this refuses unknown ids and never creates the conversation.
	 */
	public void replaceChartArtifact(AuthCtx authCtx, String projectKey, String conversationId, String chartId, JsonObject chartContent) throws Exception {
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.FAIL_IF_MISSING, record -> {
			if (record.chartArtifacts == null || !record.chartArtifacts.containsKey(chartId)) {
				throw new IllegalArgumentException("Chat chart ID not found in the current conversation: " + chartId);
			}
			record.chartArtifacts.put(chartId, chartContent.deepCopy());
		});
	}

	public void initializeConversation(String projectKey, String conversationId, AuthCtx authCtx) throws IOException, UnauthorizedException {
		// Creates the conversation record if it does not exist yet.
		atomicGetSetConversation(authCtx, projectKey, conversationId, AtomicGetSetMode.CREATE_IF_MISSING,
				CobuildConversationUIStoreService::normalizeConsumerEnvironmentSelection);
	}

	public void checkCanCreateOrWriteConversation(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
		checkCanWriteConversation(authCtx, projectKey, conversationId, true);
	}

	public void checkCanWriteExistingConversation(AuthCtx authCtx, String projectKey, String conversationId) throws IOException, UnauthorizedException {
		checkCanWriteConversation(authCtx, projectKey, conversationId, false);
	}

	/**
	 * Only the shared flag controls access here; no caller identity is checked.
	 */
	private CobuildConversationRecord requireSharedConversation(String projectKey, String conversationId) throws IOException {
		var conversationRecord = cobuildDAO.getCobuildConversation(projectKey, conversationId, false);
		if (conversationRecord == null || !conversationRecord.shared) {
			throw new IllegalArgumentException("Shared conversation not found");
		}
		normalizeConsumerEnvironmentSelection(conversationRecord);
		return conversationRecord;
	}

	/** Make sure the user is authorized and can access this conversation and atomically read and write persistence properties */
	private CobuildConversationRecord atomicGetSetConversation(AuthCtx authCtx, String projectKey, String conversationId, AtomicGetSetMode mode,
			Consumer<CobuildConversationRecord> editBeforeSave) throws IOException, UnauthorizedException {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		return atomicGetSetConversation(userLogin, projectKey, conversationId, mode, editBeforeSave);
	}

	/** Atomically read and write persistence properties - WARNING, it is up to the caller to ensure access rights if you give the user identifier. */
	private synchronized CobuildConversationRecord atomicGetSetConversation(String userLogin, String projectKey, String conversationId, AtomicGetSetMode mode,
			Consumer<CobuildConversationRecord> editBeforeSave) throws IOException, UnauthorizedException {
		var record = getOrCreateConversationSafely(userLogin, projectKey, conversationId, mode);
		editBeforeSave.accept(record);
		cobuildDAO.saveCobuildConversation(projectKey, conversationId, record);
		return record;
	}

	/** Gets the conversation for editing, creating one if it does not yet exist and the mode allows it, ensuring the current user is authorized before handing out a record for edition. */
	private CobuildConversationRecord getOrCreateConversationSafely(String userLogin, String projectKey, String conversationId, AtomicGetSetMode mode)
			throws IOException, UnauthorizedException {
		if (userLogin == null) {
			throw new UnauthorizedException("Not authenticated", "forbidden");
		}

		var record = cobuildDAO.getCobuildConversation(projectKey, conversationId, false);
		if (record == null) {
			if (mode == AtomicGetSetMode.FAIL_IF_MISSING) {
				throw new IllegalArgumentException("Conversation not found");
			}
			record = CobuildConversationRecord.newCobuildConversationRecord();
			record.kind = CobuildConversationScope.getConversationMode(projectKey);
			record.ownerLogin = userLogin;
			return record;
		} else {
			normalizeConsumerEnvironmentSelection(record);
		}

		if (record.ownerLogin == null || userLogin.equals(record.ownerLogin)) {
			return record;
		}

		throw new UnauthorizedException("You can't access someone else's conversation", "forbidden");
	}

	/**
	 * Applies the same owner rule without loading the record for editing. allowMissing decides
	 * whether a conversation that does not exist yet is accepted.
	 */
	public void checkCanWriteConversation(AuthCtx authCtx, String projectKey, String conversationId, boolean allowMissing)
			throws UnauthorizedException, IllegalArgumentException, IOException {
		var userLogin = (authCtx == null) ? null : authCtx.getIdentifier();
		if (userLogin == null) {
			throw new UnauthorizedException("Not authenticated", "forbidden");
		}

		var record = cobuildDAO.getCobuildConversation(projectKey, conversationId, false);
		if (record == null) {
			if (allowMissing) {
				return;
			}
			throw new IllegalArgumentException("Conversation not found");
		}

		if (record.ownerLogin == null || userLogin.equals(record.ownerLogin)) {
			return;
		}

		throw new UnauthorizedException("You can't access someone else's conversation", "forbidden");
	}

	/**
	 * Activity events count only when their activity is present and valid. Plan updates count only
	 * when flagged discarded and carrying a plan. Every other listed type always counts.
	 */
	private boolean shouldPersistEvent(CobuildConversationRecord.Event event) {
		if (event == null || !PERSISTED_EVENT_TYPES.contains(event.getClass())) {
			return false;
		}
		if (event instanceof CobuildConversationRecord.Event.AssistantActivityEvent activityEvent) {
			return activityEvent.activity != null && activityEvent.activity.isValid();
		}
		if (event instanceof CobuildConversationRecord.Event.PlanUpdatedEvent planUpdateEvent) {
			return planUpdateEvent.discarded == true && planUpdateEvent.plan != null;
		}
		return true;
	}

	private JsonElement mergeJsonElement(@Nullable JsonElement currentValue, @Nullable JsonElement patchValue) {
		if (patchValue == null || patchValue instanceof JsonNull) {
			return JsonNull.INSTANCE;
		}
		if (patchValue instanceof JsonObject patchObject) {
			var mergedObject = (currentValue instanceof JsonObject currentObject) ? currentObject.deepCopy() : new JsonObject();
			for (var entry : patchObject.entrySet()) {
				mergedObject.add(entry.getKey(), mergeJsonElement(mergedObject.get(entry.getKey()), entry.getValue()));
			}
			return mergedObject;
		}
		return cloneJsonElement(patchValue);
	}

	/**
	 * Deep-copies any JSON element and maps null to the JSON null singleton.
	 */
	private static JsonElement cloneJsonElement(@Nullable JsonElement element) {
		if (element == null || element instanceof JsonNull) {
			return JsonNull.INSTANCE;
		}
		if (element instanceof JsonObject jsonObject) {
			return jsonObject.deepCopy();
		}
		if (element instanceof JsonArray jsonArray) {
			return jsonArray.deepCopy();
		}
		return element.deepCopy();
	}

	/**
	 * Without a run id or a grant record, nothing is granted. Otherwise it looks for any grant
	 * whose scope contains this run id and whose permission set includes the expected group.
	 */
	public boolean hasPromptOrConversationToolPermissionGrant(String projectKey, String conversationId, String runId, String expectedGroup) throws IOException {
		if (StringUtils.isBlank(runId)) {
			return false;
		}
		var grantRecord = cobuildDAO.getCobuildConversationGrantRecord(projectKey, conversationId);
		if (grantRecord == null) {
			return false;
		}
		ensureAllowedPromptToolPermissions(grantRecord);
		return grantRecord.allowedToolPermissions.stream()
				.filter(grant -> grant.scopeContains(runId))
				.map(grant -> grant.allowedToolPermissions)
				.anyMatch(allowedToolPermissions -> allowedToolPermissions.contains(expectedGroup));
	}

	/**
	 * Finds the grant for exactly this run id, creating it if needed, then adds the group once and
	 * saves. It is synchronized so concurrent grants do not overwrite each other's
	 * load-modify-save. A blank run id does nothing, and failures are logged and rethrown.
	 */
	public synchronized void grantPromptOrConversationToolPermission(String projectKey, String conversationId, String runId, String group) throws IOException {
		if (StringUtils.isBlank(runId)) {
			return;
		}
		try {
			var grantRecord = cobuildDAO.getCobuildConversationGrantRecord(projectKey, conversationId);
			if (grantRecord == null) {
				grantRecord = new CobuildConversationGrantRecord();
			}
			ensureAllowedPromptToolPermissions(grantRecord);
			var promptGrant = grantRecord.allowedToolPermissions.stream()
					.filter(existing -> existing.matchesExactly(runId))
					.findFirst()
					.orElse(null);
			if (promptGrant == null) {
				promptGrant = new CobuildRunPermissionGrants(runId);
				grantRecord.allowedToolPermissions.add(promptGrant);
			}
			ensureAllowedToolPermissions(promptGrant);
			boolean alreadyGranted = promptGrant.allowedToolPermissions.contains(group);
			if (!alreadyGranted) {
				promptGrant.allowedToolPermissions.add(group);
			}

			cobuildDAO.saveCobuildConversationGrantRecord(projectKey, conversationId, grantRecord);
		} catch (Exception e) {
			logger.error("Failed to grant prompt-scoped Cobuild tool permission", e);
			throw e;
		}
	}

	/**
	 * Admins get every conversation id in the project. Other users get only the ids from their own
	 * conversation list.
	 */
	public List<String> listConversationsForProjectExport(AuthCtx authCtx, String projectKey) throws IOException {
		if (authCtx.isAdmin()) {
			return cobuildDAO.listAllConversationIdsForProject(projectKey);
		} else {
			var conversationList = cobuildDAO.listConversationsForUser(authCtx.getIdentifier(), projectKey);
			return conversationList.stream().map(conv -> conv.conversationId).toList();
		}
	}

	/**
	 * Turns a persisted event into zero, one or two messages. A user message with empty text and
	 * an assistant message with neither text nor attachments add nothing. Request, response, tool
	 * and usage events other than question responses add no message here.
	 */
	private void appendMaterializedMessage(CobuildConversationRecord record, CobuildConversationRecord.Event event, CobuildBackendToFrontendPayload.@Nullable AskQuestionToUserRequestPayload pendingQuestionBeforeUpdate) {
		if (event == null) {
			return;
		}
		if (record.messages == null) {
			record.messages = new ArrayList<>();
		}
		if (event instanceof CobuildConversationRecord.Event.UserMessageEvent userMessageEvent) {
			appendMessageIfPresent(record, CobuildConversationRecord.MessageRole.user, userMessageEvent.message, event.timestamp, userMessageEvent.turnDurationMs, userMessageEvent.messageId);
		} else if (event instanceof CobuildConversationRecord.Event.ErrorEvent errorEvent) {
			record.messages.add(newErrorMessage(errorEvent));
		} else if (event instanceof CobuildConversationRecord.Event.AssistantActivityEvent assistantActivityEvent) {
			record.messages.add(newRenderableMessage(
					CobuildConversationRecord.MessageRole.assistant,
					"",
					new CobuildConversationRecord.RenderableContent(ACTIVITY_CONTENT_TYPE, activityRenderableContent(assistantActivityEvent)),
					event.timestamp,
					null));
		} else if (event instanceof CobuildConversationRecord.Event.AssistantMessageEvent assistantMessageEvent) {
			appendAssistantMessageIfPresent(record, assistantMessageEvent.message, assistantMessageEvent.attachments, event.timestamp, assistantMessageEvent.turnDurationMs);
		} else if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserResponseEvent questionResponseEvent) {
			appendQuestionSummaryMessages(record, questionResponseEvent, pendingQuestionBeforeUpdate, event.timestamp);
		} else if (event instanceof CobuildConversationRecord.Event.PlanUpdatedEvent planUpdateEvent) {
			var renderableContent = new CobuildConversationRecord.RenderableContent(PLAN_ARTIFACT_CONTENT_TYPE, JSON.toJsonObject(planUpdateEvent.plan));
			record.messages.add(newRenderableMessage(CobuildConversationRecord.MessageRole.assistant, "", renderableContent, event.timestamp, null));
		}
	}

	/**
	 * Defaults a missing kind to normal. Each user message then re-derives the kind from the
	 * project key, so the kind follows where the conversation is used.
	 */
	private static void ensureConversationKind(CobuildConversationRecord record, String projectKey, CobuildConversationRecord.Event event) {
		if (record.kind == null) {
			record.kind = CobuildConversationRecord.ConversationKind.normal;
		}
		if (!(event instanceof CobuildConversationRecord.Event.UserMessageEvent)) {
			return;
		}
		var scopedKind = CobuildConversationScope.getConversationMode(projectKey);
		record.kind = scopedKind;
	}

	/**
	 * The selection sent with a user message is stored only for consumer conversations in
	 * coask-scoped projects. Other events keep the stored selection.
	 */
	private static void updateConsumerEnvironmentSelection(CobuildConversationRecord record, String projectKey,
			CobuildConversationRecord.Event event, @Nullable CobuildConsumerEnvironmentSelection consumerEnvironmentSelection) {
		if (!(event instanceof CobuildConversationRecord.Event.UserMessageEvent)
				|| record.kind != CobuildConversationRecord.ConversationKind.consumer
				|| !CobuildConversationScope.isCoaskProjectKey(projectKey)) {
			return;
		}
		record.consumerEnvironmentSelection = CobuildConsumerEnvironmentSelection.normalized(consumerEnvironmentSelection);
	}

	private static void normalizeConsumerEnvironmentSelection(CobuildConversationRecord record) {
		record.consumerEnvironmentSelection = CobuildConsumerEnvironmentSelection.normalized(record.consumerEnvironmentSelection);
	}

	/**
	 * Clears pending prompts and the active-run flag so a shared or copied record shows no
	 * interactive state.
	 */
	private static void sanitizeSharedConversationState(CobuildConversationRecord record) {
		record.pendingQuestionToUser = null;
		record.pendingDeleteConfirmation = null;
		record.pendingToolPermission = null;
		record.hasActiveRun = false;
	}

	/**
	 * Adds a request card and then a response card, but only when the pending question captured
	 * before the update has the same id as the response. Otherwise it logs and adds nothing. The
	 * request card keeps the original request's timestamp and duration when known. The response
	 * card belongs to the assistant when rejected and to the user otherwise.
	 */
	private void appendQuestionSummaryMessages(CobuildConversationRecord record,
			CobuildConversationRecord.Event.AskQuestionToUserResponseEvent questionResponseEvent,
			CobuildBackendToFrontendPayload.@Nullable AskQuestionToUserRequestPayload pendingQuestionBeforeUpdate,
			@Nullable String timestamp) {
		if (pendingQuestionBeforeUpdate == null) {
			logger.warn("Skipping question summary materialization because there is no pending question for questionId=" + questionResponseEvent.questionId);
			return;
		}
		if (!Objects.equals(pendingQuestionBeforeUpdate.questionId, questionResponseEvent.questionId)) {
			logger.warn("Skipping question summary materialization because pending question does not match response" +
					" pendingQuestionId=" + pendingQuestionBeforeUpdate.questionId +
					" responseQuestionId=" + questionResponseEvent.questionId);
			return;
		}

		record.messages.add(newRenderableMessage(
				CobuildConversationRecord.MessageRole.assistant,
				"",
				new CobuildConversationRecord.RenderableContent(QUESTION_SUMMARY_CONTENT_TYPE, questionSummaryRequestRenderableContent(pendingQuestionBeforeUpdate)),
				pendingQuestionBeforeUpdate.timestamp != null ? pendingQuestionBeforeUpdate.timestamp : timestamp,
				pendingQuestionBeforeUpdate.turnDurationMs));

		record.messages.add(newRenderableMessage(
				questionResponseEvent.rejected ? CobuildConversationRecord.MessageRole.assistant : CobuildConversationRecord.MessageRole.user,
				"",
				new CobuildConversationRecord.RenderableContent(QUESTION_SUMMARY_CONTENT_TYPE, questionSummaryResponseRenderableContent(questionResponseEvent, pendingQuestionBeforeUpdate)),
				timestamp,
				null));
	}

	/**
	 * Each request kind replaces its pending slot, with a warning if an unresolved request with a
	 * different id is overwritten. A response clears the slot only when its id matches, so a stale
	 * response leaves a newer request pending.
	 */
	private static void updatePendingRequests(CobuildConversationRecord record, CobuildConversationRecord.Event event) {
		if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserRequestEvent questionRequestEvent) {
			if (record.pendingQuestionToUser != null && !Objects.equals(record.pendingQuestionToUser.questionId, questionRequestEvent.questionId)) {
				logger.warn("Overriding unresolved pending question request");
			}
			var payload = new CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload(
				questionRequestEvent.questionId,
				questionRequestEvent.title,
				questionRequestEvent.predefinedAnswers,
				questionRequestEvent.allowCustomAnswer,
				questionRequestEvent.allowMultipleAnswers,
				questionRequestEvent.selectFirstAnswerByDefault,
				questionRequestEvent.frontendId,
				questionRequestEvent.turnDurationMs
			);
			// Keep the original request timestamp
			payload.timestamp = questionRequestEvent.timestamp;
			record.pendingQuestionToUser = payload;
		} else if (event instanceof CobuildConversationRecord.Event.AskQuestionToUserResponseEvent questionResponseEvent) {
			if (record.pendingQuestionToUser != null && Objects.equals(record.pendingQuestionToUser.questionId, questionResponseEvent.questionId)) {
				record.pendingQuestionToUser = null;
			}
		} else if (event instanceof CobuildConversationRecord.Event.DeleteConfirmationRequestEvent deleteRequestEvent) {
			if (record.pendingDeleteConfirmation != null && !Objects.equals(record.pendingDeleteConfirmation.confirmationId, deleteRequestEvent.confirmationId)) {
				logger.warn("Overriding unresolved pending delete confirmation request");
			}
			record.pendingDeleteConfirmation = new CobuildBackendToFrontendPayload.DeleteConfirmationRequestPayload(deleteRequestEvent);
		} else if (event instanceof CobuildConversationRecord.Event.DeleteConfirmationResponseEvent deleteResponseEvent) {
			if (record.pendingDeleteConfirmation != null && Objects.equals(record.pendingDeleteConfirmation.confirmationId, deleteResponseEvent.confirmationId)) {
				record.pendingDeleteConfirmation = null;
			}
		} else if (event instanceof CobuildConversationRecord.Event.ToolPermissionRequestEvent permissionRequestEvent) {
			if (record.pendingToolPermission != null && !Objects.equals(record.pendingToolPermission.permissionId, permissionRequestEvent.permissionId)) {
				logger.warn("Overriding unresolved pending tool permission request");
			}
			var payload = new CobuildBackendToFrontendPayload.ToolPermissionRequestPayload(
				permissionRequestEvent.permissionId,
				permissionRequestEvent.toolName,
				permissionRequestEvent.actionDescription,
				permissionRequestEvent.permissionGroup,
				permissionRequestEvent.message,
				permissionRequestEvent.tooltip,
				permissionRequestEvent.allowedChoices
			);
			payload.frontendId = permissionRequestEvent.frontendId;
			record.pendingToolPermission = payload;
		} else if (event instanceof CobuildConversationRecord.Event.ToolPermissionResponseEvent permissionResponseEvent) {
			if (record.pendingToolPermission != null && Objects.equals(record.pendingToolPermission.permissionId, permissionResponseEvent.permissionId)) {
				record.pendingToolPermission = null;
			}
		}
	}

	/**
	 * Replaces null collections with empty ones so the grant code can stream and add without null
	 * checks.
	 */
	private static void ensureAllowedPromptToolPermissions(CobuildConversationGrantRecord grantRecord) {
		if (grantRecord.allowedToolPermissions == null) {
			grantRecord.allowedToolPermissions = new ArrayList<>();
		}
		grantRecord.allowedToolPermissions.forEach(CobuildConversationUIStoreService::ensureAllowedToolPermissions);
	}

	private static void ensureAllowedToolPermissions(CobuildRunPermissionGrants grantRecord) {
		if (grantRecord.allowedToolPermissions == null) {
			grantRecord.allowedToolPermissions = new LinkedHashSet<>();
		}
	}

	/**
	 * Renderable messages always get a new random id, unlike newMessage, which keeps a supplied
	 * id.
	 */
	private static CobuildConversationRecord.Message newRenderableMessage(CobuildConversationRecord.MessageRole role, String content, CobuildConversationRecord.RenderableContent renderableContent, String timestamp, @Nullable Long turnDurationMs) {
		var message = new CobuildConversationRecord.Message(UUID.randomUUID().toString(), role, content, renderableContent);
		message.turnDurationMs = turnDurationMs;
		message.timestamp = timestamp;
		return message;
	}

	/**
	 * Keeps the caller's message id when one is given, so a user message can keep the id chosen
	 * upstream, and falls back to a random UUID.
	 */
	private static CobuildConversationRecord.Message newMessage(CobuildConversationRecord.MessageRole role, String content, @Nullable Long turnDurationMs, @Nullable String timestamp, @Nullable String messageId) {
		var message = new CobuildConversationRecord.Message(messageId != null ? messageId : UUID.randomUUID().toString(), role, content);
		message.turnDurationMs = turnDurationMs;
		message.timestamp = timestamp;
		return message;
	}

	private static CobuildConversationRecord.Message newErrorMessage(CobuildConversationRecord.Event.ErrorEvent event) {
		return newRenderableMessage(
				CobuildConversationRecord.MessageRole.assistant,
				"",
				new CobuildConversationRecord.RenderableContent(ERROR_CONTENT_TYPE, errorRenderableContent(event)),
				event.timestamp,
				event.turnDurationMs);
	}

	private static void appendSharedConversationSeparator(CobuildConversationRecord record, String sourceTitle, @Nullable String sourceOwnerLogin) {
		if (record.messages == null) {
			record.messages = new ArrayList<>();
		}
		record.messages.add(newRenderableMessage(
				CobuildConversationRecord.MessageRole.assistant,
				"",
				new CobuildConversationRecord.RenderableContent(CONVERSATION_SEPARATOR_CONTENT_TYPE, conversationSeparatorRenderableContent(sourceTitle, sourceOwnerLogin)),
				DKUDateUtils.isoFormatUTCNow(),
				null));
	}

	/**
	 * Example: "Sales" becomes "Copy • Sales", and a blank title becomes "Copy • Empty chat".
	 */
	private static String buildSharedCopyTitle(String sourceTitle) {
		return "Copy • " + StringUtils.defaultIfBlank(sourceTitle, "Empty chat");
	}

	/**
	 * Any key outside the three patch keys throws. The final check can only fail for a patch with
	 * no entries.
	 */
	private static void validateSupportedChartContentPatchKeys(JsonObject contentPatch) {
		var hasSupportedKey = false;
		for (var entry : contentPatch.entrySet()) {
			var key = entry.getKey();
			if (!CHART_VIEW_MODE_PATCH_KEY.equals(key)
					&& !CHART_DEF_PATCH_KEY.equals(key)
					&& !CHART_FIELDS_PATCH_KEY.equals(key)) {
				throw new IllegalArgumentException("Unsupported chart message content patch field: " + key);
			}
			hasSupportedKey = true;
		}
		if (!hasSupportedKey) {
			throw new IllegalArgumentException("Chart message content patch must contain at least one supported field");
		}
	}

	/**
	 * A null patch stores an explicit JSON null. A string must be one of the three allowed modes,
	 * and anything else throws before the content is touched.
	 */
	private static void applyChartViewModePatch(JsonObject existingContent, JsonElement viewModePatch) {
		if (viewModePatch == null || viewModePatch.isJsonNull()) {
			existingContent.add(CHART_VIEW_MODE_CONTENT_KEY, JsonNull.INSTANCE);
			return;
		}
		if (!viewModePatch.isJsonPrimitive() || !viewModePatch.getAsJsonPrimitive().isString()) {
			throw new IllegalArgumentException("viewMode patch must be \"chart\", \"raw-data\", \"sql\", or null");
		}

		var viewMode = viewModePatch.getAsString();
		if (!"chart".equals(viewMode) &&
				!"raw-data".equals(viewMode) &&
				!"sql".equals(viewMode)) {
			throw new IllegalArgumentException("viewMode patch must be \"chart\", \"raw-data\", or \"sql\"");
		}
		existingContent.addProperty(CHART_VIEW_MODE_CONTENT_KEY, viewMode);
	}

	/**
	 * Replaces chartFields with a deep copy of the array, or with JSON null. Any other JSON type
	 * throws.
	 */
	private static void applyChartFieldsPatch(JsonObject existingContent, JsonElement chartFieldsPatch) {
		if (chartFieldsPatch == null || chartFieldsPatch.isJsonNull()) {
			existingContent.add("chartFields", JsonNull.INSTANCE);
			return;
		}
		if (!(chartFieldsPatch instanceof JsonArray)) {
			throw new IllegalArgumentException("chartFields patch must be an array or null");
		}
		existingContent.add("chartFields", cloneJsonElement(chartFieldsPatch));
	}

	private static boolean isJsonObjectOrNull(JsonElement element) {
		return element == null || element.isJsonNull() || element.isJsonObject();
	}

	/**
	 * The retry flow uses this to recognise a trailing error card.
	 */
	private static boolean isErrorMessage(CobuildConversationRecord.Message message) {
		return message != null && message.renderableContent != null && ERROR_CONTENT_TYPE.equals(message.renderableContent.contentType);
	}

	private static JsonObject activityRenderableContent(CobuildConversationRecord.Event.AssistantActivityEvent event) {
		var content = new JsonObject();
		if (event.activity != null) {
			content.add(ACTIVITY, JSON.toJsonObject(event.activity));
		}
		return content;
	}

	/**
	 * Rewrites old-format activity content, built from flat fields, into the current "activity"
	 * object, changing the message in place. A node of "reasoning", in any letter case, becomes a
	 * reasoning payload. Otherwise a non-blank commitId gives a web-app diff payload and anything
	 * else a description payload. Content with no shortDescription, or already holding "activity",
	 * is skipped.
	 */
	private static void normalizeLegacyActivities(CobuildConversationRecord conversationRecord) {
		if (conversationRecord.messages == null) {
			return;
		}
		for (var message : conversationRecord.messages) {
			var renderableContent = message.renderableContent;
			if (renderableContent == null || !ACTIVITY_CONTENT_TYPE.equals(renderableContent.contentType) || renderableContent.content == null || renderableContent.content.has(ACTIVITY)) {
				continue;
			}
			var content = renderableContent.content;
			var description = JsonUtils.getStringMemberOrEmpty(content, "shortDescription");
			if (StringUtils.isBlank(description)) {
				continue;
			}
			// Reuses the message id so the rebuilt activity stays tied to its message, and
			// generates one only when the id is blank.
			var id = StringUtils.isBlank(message.id) ? UUID.randomUUID().toString() : message.id;
			var node = JsonUtils.getStringMemberOrEmpty(content, "currentNode");
			var reasoning = JsonUtils.getStringMemberOrEmpty(content, "reasoning");
			var commitId = JsonUtils.getStringMemberOrEmpty(content, "commitId");
			Activity activity = switch (node.toLowerCase()) {
				case "reasoning" -> new ActivityEnded(id, id, null, new ReasoningPayload(reasoning));
				default -> new ActivityEnded(id, id, null,
						StringUtils.isNotBlank(commitId) ? new WebAppDiffPayload(description, commitId) : new DescriptionPayload(description));
			};
			content.add(ACTIVITY, JSON.toJsonObject(activity));
			content.remove("shortDescription");
			content.remove("currentNode");
			content.remove("reasoning");
			content.remove("commitId");
		}
	}

	/**
	 * Fills in a default message when the event has none. Optional error details are added only
	 * when present, so the frontend can test for their presence.
	 */
	private static JsonObject errorRenderableContent(CobuildConversationRecord.Event.ErrorEvent event) {
		var content = new JsonObject();
		content.addProperty("source", "AI Gateway");
		content.addProperty("message", StringUtils.defaultString(event.message, "Unexpected Cobuild error"));
		if (event.errorType != null) {
			content.addProperty("errorType", event.errorType);
		}
		if (StringUtils.isNotBlank(event.originalErrorMessage)) {
			content.addProperty("originalErrorMessage", event.originalErrorMessage);
		}
		return content;
	}

	private static JsonObject questionSummaryRequestRenderableContent(CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload request) {
		var content = new JsonObject();
		content.addProperty("questionId", request.questionId);
		content.addProperty("variant", "request");
		content.addProperty("title", StringUtils.defaultString(request.title));
		return content;
	}

	/**
	 * Blank answers are dropped and the rest are trimmed, so ["  A ", "", "B"] becomes ["A", "B"].
	 * The predefined answers are copied from the original request so the card can show every
	 * option.
	 */
	private static JsonObject questionSummaryResponseRenderableContent(CobuildConversationRecord.Event.AskQuestionToUserResponseEvent event, CobuildBackendToFrontendPayload.AskQuestionToUserRequestPayload request) {
		var content = new JsonObject();
		content.addProperty("questionId", event.questionId);
		content.addProperty("variant", event.rejected ? "rejected" : "response");
		content.addProperty("allowMultipleAnswers", (request != null && request.allowMultipleAnswers));

		var predefinedAnswers = new JsonArray();
		if (request.predefinedAnswers != null) {
			request.predefinedAnswers.forEach(predefinedAnswers::add);
		}
		content.add("predefinedAnswers", predefinedAnswers);

		var answers = new JsonArray();
		if (event.answers != null) {
			event.answers.stream()
					.filter(StringUtils::isNotBlank)
					.forEach(answer -> answers.add(answer.trim()));
		}
		content.add("answers", answers);
		return content;
	}

	/**
	 * The owner login is left out when blank, so the frontend can test for its presence.
	 */
	private static JsonObject conversationSeparatorRenderableContent(String sourceTitle, @Nullable String sourceOwnerLogin) {
		var content = new JsonObject();
		content.addProperty("variant", SHARED_COPY_BOUNDARY_VARIANT);
		content.addProperty("sourceTitle", StringUtils.defaultString(sourceTitle));
		if (StringUtils.isNotBlank(sourceOwnerLogin)) {
			content.addProperty("sourceOwnerLogin", sourceOwnerLogin);
		}
		return content;
	}

	/**
	 * Removes per-activity usage from message content and filters the aggregated usage before the
	 * record reaches the frontend. This changes the object in memory only.
	 */
	private static void sanitizeUsageForFrontend(CobuildConversationRecord record) {
		if (record.messages != null) {
			for (var message : record.messages) {
				sanitizeRenderableUsage(message.renderableContent);
			}
		}
		record.aggregatedUsage = CobuildDebugUtils.filterUsageForFrontend(record.aggregatedUsage);
	}

	private static void sanitizeRenderableUsage(CobuildConversationRecord.@Nullable RenderableContent renderableContent) {
		if (renderableContent == null || renderableContent.content == null || !ACTIVITY_CONTENT_TYPE.equals(renderableContent.contentType)) {
			return;
		}
		renderableContent.content.remove("usage");
	}

	/**
	 * Rebuilds the message list with the filter, keeping non-activity messages and finished
	 * activities.
	 */
	private static void keepOnlyCompletedActivities(CobuildConversationRecord conversationRecord) {
		conversationRecord.messages = conversationRecord.messages.stream().filter(CobuildConversationUIStoreService::isCompletedActivity).toList();
	}

	/**
	 * Empty text adds no message, so an attachment-only user event produces nothing here.
	 */
	private static void appendMessageIfPresent(CobuildConversationRecord record, CobuildConversationRecord.MessageRole role, String content, String timestamp, @Nullable Long durationMs, @Nullable String messageId) {
		if (StringUtils.isNotEmpty(content)) {
			record.messages.add(newMessage(role, content, durationMs, timestamp, messageId));
		}
	}

	private static void appendAssistantMessageIfPresent(CobuildConversationRecord record,
			@Nullable String content,
			@Nullable List<CobuildConversationRecord.Attachment> attachments,
			@Nullable String timestamp,
			@Nullable Long turnDurationMs) {
		if (StringUtils.isEmpty(content) && (attachments == null || attachments.isEmpty())) {
			return;
		}
		var message = newMessage(CobuildConversationRecord.MessageRole.assistant, StringUtils.defaultString(content), turnDurationMs, timestamp, null);
		if (attachments != null && !attachments.isEmpty()) {
			message.attachments = new ArrayList<>(attachments);
		}
		record.messages.add(message);
	}

	/**
	 * Non-activity messages and legacy activity content without an "activity" key are kept. An
	 * activity message with null content or a non-object activity is dropped. A current activity
	 * is kept only if its type is "ended" and it carries an object payload.
	 */
	private static boolean isCompletedActivity(CobuildConversationRecord.Message message) {
		var renderableContent = message.renderableContent;
		if (renderableContent == null || !ACTIVITY_CONTENT_TYPE.equals(renderableContent.contentType)) {
			return true;
		}
		var content = renderableContent.content;
		if (content == null) {
			return false;
		}
		if (!content.has(ACTIVITY)) {
			return true;
		}
		var activityObject = content.get(ACTIVITY);
		if (!activityObject.isJsonObject()) {
			return false;
		}
		var activity = activityObject.getAsJsonObject();
		return "ended".equals(JsonUtils.getStringMemberOrEmpty(activity, "type")) && activity.has(PAYLOAD) && activity.get(PAYLOAD).isJsonObject();
	}

	/**
	 * Shared by the instance and static helpers, including the warnings raised while updating
	 * pending requests.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.conversationUIStore");
}
