/*
 * Turns one resolved Agentforce Session Tracing turn into a single interaction-log row. A caller
 * builds an AgentforceTurnProjector with the infra and agent ids. It bundles the turn's
 * interaction, input and output messages, steps and participants into a ResolvedInteraction. It
 * then calls buildTurnRow with the owning session and an optional OpenTelemetry trace object. The
 * participants supply agent version, agent type and user, the interaction supplies ids, timing and
 * topic, and the steps decide status and error response. Building the trace column is handed to
 * AgentforceOtelTraceProjector. Step error payloads are parsed into small private shape classes
 * and rewritten as a compact JSON error object.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetryInteraction;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetrySession;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetrySessionParticipant;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.AgentforceTelemetryStep;
import com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry.StructuredPayload;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds only the infra id and agent id, which are stamped unchanged onto every row this instance
 * builds.
 */
final class AgentforceTurnProjector {
	private final String infraId;
	private final String agentId;

	AgentforceTurnProjector(String infraId, String agentId) {
		this.infraId = infraId;
		this.agentId = agentId;
	}

	/**
	 * Writes each column from the resolved parts; a null participant, a missing duration or an
	 * absent error leaves that column null or unset instead of failing. otelTrace may be null and
	 * is passed as is to the trace projector.
	 */
	Row buildTurnRow(
			StreamColumnFactory cf,
			@NonNull AgentforceTelemetrySession session,
			@NonNull ResolvedInteraction resolvedInteraction,
			@Nullable JsonObject otelTrace
	) {
		Row row = new StreamRowFactory().row();
		AgentforceTelemetryInteraction interaction = resolvedInteraction.interaction;
		InteractionParticipants interactionParticipants = resolvedInteraction.participants;
		List<LLMClient.ChatMessage> inputChatMessages = resolvedInteraction.inputChatMessages;
		List<LLMClient.ChatMessage> outputChatMessages = resolvedInteraction.outputChatMessages;
		List<AgentforceTelemetryStep> steps = resolvedInteraction.steps;

		row.put(cf.column(BaseLogFetcher.DamCommonColumn.INFRA_ID.key), infraId);
		row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agentId);
		// With no agent participant, both the agent version and agent type columns are written as
		// null.
		String agentVersion = interactionParticipants.agentParticipant == null
				? null
				: interactionParticipants.agentParticipant.agentVersionApiName;
		row.put(cf.column(LLMInteractionLogColumn.AGENT_VERSION.key), agentVersion);
		String agentType = interactionParticipants.agentParticipant == null
				? null
				: interactionParticipants.agentParticipant.agentType;
		row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), agentType);
		String user = interactionParticipants.userParticipant == null
				? null
				: interactionParticipants.userParticipant.participantId;
		row.put(cf.column(LLMInteractionLogColumn.USER.key), user);
		// DSS conversation maps to Agentforce session_id for the Session Tracing package.
		row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), session.sessionId);
		// DSS interaction maps to one Agentforce TURN.
		row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), interaction.interactionId);
		row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), interaction.startedAt);
		row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), interaction.endedAt);
		Long durationMillis = MiraInteractionLogRowUtils.computeDurationMillis(interaction.startedAt, interaction.endedAt);
		// Unlike the other columns, DURATION is not written at all when no duration can be
		// computed from the start and end values.
		if (durationMillis != null) {
			row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMillis.longValue());
		}

		// Any step carrying an error message marks the interaction as failed.
		row.put(cf.column(LLMInteractionLogColumn.STATUS.key), computeInteractionStatus(steps));
		row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key),
				MiraInteractionLogRowUtils.aggregateInputMessages(inputChatMessages));
		// Only the first output message becomes the response; any later output messages are
		// ignored, and an empty list passes null.
		LLMClient.ChatMessage outputChatMessage = outputChatMessages.isEmpty() ? null : outputChatMessages.get(0);
		row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key),
				MiraInteractionLogRowUtils.toSingleAssistantResponse(outputChatMessage));
		row.put(cf.column(LLMInteractionLogColumn.ERROR_RESPONSE.key), buildErrorResponse(steps));
		// Trajectory is written explicitly as null so the column is present in every row.
		row.put(cf.column(LLMInteractionLogColumn.TRAJECTORY.key), null);
		// parent conversation means previous Agentforce session.
		row.put(cf.column(LLMInteractionLogColumn.PARENT_CONVERSATION_ID.key), session.previousSessionId);
		row.put(cf.column(LLMInteractionLogColumn.PARENT_MESSAGE_ID.key), interaction.previousInteractionId);
		row.put(cf.column(AgentforceTelemetryLogFetcher.AgentforceDamColumn.INTERACTION_TOPIC_API_NAME.key), interaction.topicApiName);
		String trace = AgentforceOtelTraceProjector.buildTurnTrace(otelTrace, session.sessionId, resolvedInteraction);
		row.put(cf.column(BaseLogFetcher.DamCommonColumn.TRACE.key), trace);
		// Log time uses the start time, falling back to the end time when the start is blank.
		row.put(cf.column(BaseLogFetcher.DamCommonColumn.LOG_TIME.key),
				MiraInteractionLogRowUtils.firstNonBlank(interaction.startedAt, interaction.endedAt));
		return row;
	}

	/**
	 * Groups everything buildTurnRow needs for one turn so the row is built from a single
	 * argument; all lists are required to be non-null, though they may be empty.
	 */
	record ResolvedInteraction(
			@NonNull AgentforceTelemetryInteraction interaction,
			@NonNull List<LLMClient.ChatMessage> inputChatMessages,
			@NonNull List<LLMClient.ChatMessage> outputChatMessages,
			@NonNull List<AgentforceTelemetryStep> steps,
			@NonNull InteractionParticipants participants
	) {
	}

	/**
	 * Either participant may be null when the session has no matching agent or user participant.
	 */
	record InteractionParticipants(
			@Nullable AgentforceTelemetrySessionParticipant agentParticipant,
			@Nullable AgentforceTelemetrySessionParticipant userParticipant
	) {
	}

	/**
	 * One erroring step is enough: steps with error messages [null, present, null] give FAILED,
	 * and an empty step list gives SUCCESS.
	 */
	private static String computeInteractionStatus(List<AgentforceTelemetryStep> steps) {
		return steps.stream().anyMatch(step -> step.errorMessage != null) ? "FAILED" : "SUCCESS";
	}

	/**
	 * Uses only the first step in list order that carries an error; returns null when no step has
	 * one, which matches a SUCCESS status.
	 */
	private static String buildErrorResponse(List<AgentforceTelemetryStep> steps) {
		return steps.stream()
				.filter(step -> step.errorMessage != null)
				.findFirst()
				.map(AgentforceTurnProjector::formatStepError)
				.orElse(null);
	}

	/**
	 * Tries to read the structured error, takes the first entry's details and the first nested
	 * error with a non-blank code or message. Example: details type "X", nested statusCode " 500 "
	 * with empty message, raw "boom" gives
	 * {"errorCode":"500","errorType":"X","errorMessage":"boom"}.
	 */
	private static String formatStepError(AgentforceTelemetryStep step) {
		StructuredPayload payload = step.errorMessage;
		AgentforceErrorMessage parsed = null;
		try {
			// Malformed JSON in the structured form is treated like no structured form, so the raw
			// text can still be used as the message.
			parsed = payload.parsed == null ? null : JSON.parse(payload.parsed, AgentforceErrorMessage.class);
		} catch (JsonSyntaxException ignored) {
			parsed = null;
		}
		AgentforceErrorDetails details = parsed != null && parsed.errors != null && !parsed.errors.isEmpty()
				? parsed.errors.get(0).errorDetails
				: null;
		AgentforceNestedError nested = null;
		if (details != null && details.errors != null) {
			for (AgentforceNestedError candidate : details.errors) {
				// Skips null entries and entries where both code and message are blank, so an
				// empty leading entry does not hide a useful one behind it.
				if (candidate != null && (StringUtils.isNotBlank(candidate.statusCode) || StringUtils.isNotBlank(candidate.message))) {
					nested = candidate;
					break;
				}
			}
		}
		JsonObject errorResponse = new JsonObject();
		String code = nested != null ? StringUtils.trimToNull(nested.statusCode) : null;
		if (code != null) {
			errorResponse.addProperty("errorCode", code);
		}
		String type = details != null ? StringUtils.trimToNull(details.type) : null;
		// errorType is always present and falls back to "ERROR" when the details or their type are
		// missing or blank.
		errorResponse.addProperty("errorType", StringUtils.defaultIfBlank(type, "ERROR"));
		String msg = nested != null ? StringUtils.trimToNull(nested.message) : null;
		// The nested message wins; otherwise the trimmed raw payload is used, and when both are
		// blank errorMessage is left out.
		String finalMsg = StringUtils.defaultIfBlank(msg, StringUtils.trimToNull(payload.raw));
		if (finalMsg != null) {
			errorResponse.addProperty("errorMessage", finalMsg);
		}
		return JSON.jsonUnescapeHtml(errorResponse);
	}

	/**
	 * These private classes mirror the expected error JSON shape {errors:[{errorDetails:{type,
	 * errors:[{statusCode, message}]}}]}; any part missing from the payload stays null.
	 */
	private static class AgentforceErrorMessage {
		List<AgentforceErrorEntry> errors;
	}

	private static class AgentforceErrorEntry {
		AgentforceErrorDetails errorDetails;
	}

	private static class AgentforceErrorDetails {
		String type;
		List<AgentforceNestedError> errors;
	}

	private static class AgentforceNestedError {
		String statusCode;
		String message;
	}
}
