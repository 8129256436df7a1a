/*
 * Turns one Agentforce interaction, together with its session and an optional OTel trace, into a
 * single interaction-log row keyed through the caller's column factory. buildTurnRow is the entry
 * point: it reads identity, timing and parent links from the session and interaction, and takes
 * participants, chat messages and steps from the ResolvedInteraction record. Status and the error
 * response both come from the steps' errorMessage payloads, so a FAILED status always comes with a
 * non-null error response. The native turn trace is built by AgentforceOtelTraceProjector and
 * stored next to its unified form from AgentforceUnifiedTraceConverter.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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

final class AgentforceTurnProjector {
    /**
     * Written unchanged into the platform-name column of every row this projector builds.
     */
    private final String infraId;
    /**
     * Written unchanged into the agent-id column of every row; the agent version and type come
     * from the interaction's agent participant instead.
     */
    private final String agentId;

    AgentforceTurnProjector(String infraId, String agentId) {
        this.infraId = infraId;
        this.agentId = agentId;
    }

    /**
     * Every column except DURATION is put even when its value is null, and a missing agent or user
     * participant yields null for that participant's columns.
     */
    Row buildTurnRow(StreamColumnFactory cf,
                     @NonNull AgentforceTelemetrySession session,
                     @NonNull ResolvedInteraction resolvedInteraction,
                     @Nullable JsonObject otelTrace) {
        Row row = new StreamRowFactory().row();
        AgentforceTelemetryInteraction interaction = resolvedInteraction.interaction;
        InteractionParticipants interactionParticipants = resolvedInteraction.participants;
        List<LLMClient.ChatMessage> inputChatMessages = resolvedInteraction.inputChatMessages;
        List<LLMClient.ChatMessage> outputChatMessages = resolvedInteraction.outputChatMessages;
        List<AgentforceTelemetryStep> steps = resolvedInteraction.steps;

        row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key), infraId);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agentId);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_VERSION.key),
                interactionParticipants.agentParticipant == null
                ? null
                : interactionParticipants.agentParticipant.agentVersionApiName);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key),
                interactionParticipants.agentParticipant == null
                ? null
                : interactionParticipants.agentParticipant.agentType);
        row.put(cf.column(LLMInteractionLogColumn.USER.key),
                interactionParticipants.userParticipant == null
                ? null
                : interactionParticipants.userParticipant.participantId);
        row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), session.sessionId);
        row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), interaction.interactionId);
        row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), interaction.startedAt);
        row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), interaction.endedAt);

        // DURATION is left out of the row, rather than set to null, whenever computeDurationMillis
        // cannot produce a value from the two timestamps.
        Long durationMillis = MiraInteractionLogRowUtils.computeDurationMillis(interaction.startedAt, interaction.endedAt);
        if (durationMillis != null) {
            row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMillis.longValue());
        }

        row.put(cf.column(LLMInteractionLogColumn.STATUS.key), computeInteractionStatus(steps));
        row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key),
                MiraInteractionLogRowUtils.aggregateInputMessages(inputChatMessages));
        // Only the first output message becomes the response, and any later output messages are
        // not written to the row.
        LLMClient.ChatMessage outputChatMessage = outputChatMessages.isEmpty() ? null : outputChatMessages.get(0);
        row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key),
                MiraInteractionLogRowUtils.toSingleAssistantResponse(outputChatMessage));
        row.put(cf.column(LLMInteractionLogColumn.ERROR_RESPONSE.key), buildErrorResponse(steps));

        row.put(cf.column(LLMInteractionLogColumn.PARENT_CONVERSATION_ID.key), session.previousSessionId);
        row.put(cf.column(LLMInteractionLogColumn.PARENT_MESSAGE_ID.key), interaction.previousInteractionId);
        row.put(cf.column(AgentforceTelemetryLogFetcher.AgentforceDamColumn.AGENTFORCE_INTERACTION_TOPIC_API_NAME.key),
                interaction.topicApiName);

        // otelTrace may be null here, and the converted TRACE column is null whenever
        // convertToJson cannot read the native trace as a root span.
        String trace = AgentforceOtelTraceProjector.buildTurnTrace(otelTrace, session.sessionId, resolvedInteraction);
        row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key), trace);
        row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.TRACE.key),
                AgentforceUnifiedTraceConverter.convertToJson(trace));
        // Ingestion time is the start time, or the end time when firstNonBlank finds the start
        // time blank.
        row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key),
                MiraInteractionLogRowUtils.firstNonBlank(interaction.startedAt, interaction.endedAt));

        return row;
    }

    /**
     * Returns FAILED as soon as any step carries an errorMessage; an empty step list therefore
     * gives SUCCESS.
     */
    private static String computeInteractionStatus(List<AgentforceTelemetryStep> steps) {
        return steps.stream().anyMatch(step -> step.errorMessage != null)
               ? "FAILED"
               : "SUCCESS";
    }

    /**
     * Uses the first failing step in list order and returns null when no step failed, which keeps
     * this column consistent with computeInteractionStatus.
     */
    private static String buildErrorResponse(List<AgentforceTelemetryStep> steps) {
        return steps.stream()
                       .filter(step -> step.errorMessage != null)
                       .findFirst()
                       .map(AgentforceTurnProjector::formatStepError)
                       .orElse(null);
    }

    /**
     * Builds an object with an optional errorCode, a required errorType and an optional
     * errorMessage. For example, parsed text {"errors":[{"errorDetails":{"type":"
     * ","errors":[{"statusCode":"500","message":""}]}}]} with raw "boom" gives errorCode 500,
     * errorType ERROR and errorMessage boom.
     */
    private static String formatStepError(AgentforceTelemetryStep step) {
        StructuredPayload payload = step.errorMessage;
        AgentforceErrorMessage parsed = null;
        try {
            // Only a JsonSyntaxException is caught; in that case parsed stays null and the output
            // uses the default type and the raw message.
            parsed = payload.parsed == null ? null : JSON.parse(payload.parsed, AgentforceErrorMessage.class);
        } catch (JsonSyntaxException ignored) {
            // Unparseable payload; fall back to the raw message below.
        }

        // Only the first top-level entry is consulted, and details is also null when that entry
        // has no errorDetails.
        AgentforceErrorDetails details = parsed != null && parsed.errors != null && !parsed.errors.isEmpty()
                                         ? parsed.errors.get(0).errorDetails
                                         : null;
        AgentforceNestedError nested = null;
        if (details != null && details.errors != null) {
            for (AgentforceNestedError candidate : details.errors) {
                // Picks the first nested error that has a non-blank status code or message,
                // skipping null and empty entries.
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
        errorResponse.addProperty("errorType", StringUtils.defaultIfBlank(type, "ERROR"));
        String msg = nested != null ? StringUtils.trimToNull(nested.message) : null;
        // Both candidates are trimmed to null first, so errorMessage is omitted when the nested
        // message and the raw text are both blank.
        String finalMsg = StringUtils.defaultIfBlank(msg, StringUtils.trimToNull(payload.raw));
        if (finalMsg != null) {
            errorResponse.addProperty("errorMessage", finalMsg);
        }
        return JSON.jsonUnescapeHtml(errorResponse);
    }

    /**
     * Bundles the per-turn inputs for buildTurnRow; the lists must be non-null, and an empty steps
     * list yields SUCCESS with no error response.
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
     * Either participant may be null, and buildTurnRow then writes null for the agent version,
     * agent type or user column.
     */
    record InteractionParticipants(
            @Nullable AgentforceTelemetrySessionParticipant agentParticipant,
            @Nullable AgentforceTelemetrySessionParticipant userParticipant
    ) {
    }

    /**
     * Gson target for the parsed error payload, shaped as errors[].errorDetails{type,
     * errors[]{statusCode, message}}; only these fields are read, and Gson ignores any other
     * fields in the payload.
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
