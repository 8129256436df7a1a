/*
 * Reads Agentforce session-tracing telemetry from Salesforce Data 360 by running SQL through a
 * Data 360 client taken from the connection, and turns the result rows into telemetry objects. A
 * caller first pages interactions for an agent and cursor, then fetches sessions, participants,
 * messages, steps and generative AI usage by id lists. Those id lists are split into batches of
 * 200 and quoted into IN clauses that replace placeholders in SQL templates. Mappers reject rows
 * whose required columns are blank, naming the query and the row index. Query errors that mention
 * missing tables or columns are reworded with table hints, and permission failures on the usage
 * query get their own exception type.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.mira.infras.salesforce.SalesforceData360Client;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceKnownAgent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AgentforceSessionTracingTelemetryClient implements AutoCloseable {
	/**
	 * Caps ids per IN clause; 450 ids become three queries of 200, 200 and 50.
	 */
	private static final int DEFAULT_IN_CLAUSE_BATCH_SIZE = 200;

	/**
	 * Owned by this instance and released in close(), so an instance must not be used after
	 * closing.
	 */
	private final SalesforceData360Client client;

	public AgentforceSessionTracingTelemetryClient(SalesforceConnection connection, AuthCtx authCtx,
			int connectTimeout, int socketTimeout, int connectionRequestTimeout) throws Exception {
		// The three timeouts are passed unchanged to the connection when the Data 360 client is
		// built.
		this.client = connection.getData360Client(authCtx, connectTimeout, socketTimeout, connectionRequestTimeout);
	}

	/**
	 * Builds the page query from agent, cursor and batch size, runs it, maps rows, then checks
	 * ordering. Callers therefore only ever receive pages strictly ascending by
	 * (ordering_timestamp, interaction_id).
	 */
	public List<AgentforceTelemetryInteraction> listInteractions(AgentforceKnownAgent agent,
			AgentforceTelemetryCursor cursor, int interactionBatchSize) throws Exception {
		String interactionsSql = renderInteractionsSql(agent, cursor, interactionBatchSize);
		List<Map<String, JsonElement>> interactionRows = executeData360Query("interactionsSql", interactionsSql);
		List<AgentforceTelemetryInteraction> interactions = mapInteractions(interactionRows);
		validateInteractionOrderingContract(interactions);
		return interactions;
	}

	/**
	 * Receives a copied, non-empty chunk of at most 200 ids from queryInChunks.
	 */
	private List<AgentforceTelemetrySession> fetchSessionsChunk(List<String> sessionIdsChunk) throws Exception {
		return mapSessions(executeData360Query("sessionsSql", renderSessionsBySessionIdsSql(sessionIdsChunk)));
	}

	/**
	 * An empty id list returns an empty list without any query; order follows chunk order, then
	 * row order within each chunk.
	 */
	public List<AgentforceTelemetrySession> listSessionsBySessionIds(List<String> sessionIds) throws Exception {
		return queryInChunks(sessionIds, this::fetchSessionsChunk);
	}

	private List<AgentforceTelemetryMessage> fetchMessagesChunk(List<String> interactionIdsChunk) throws Exception {
		return mapMessages(executeData360Query("messagesSql", renderMessagesByInteractionIdsSql(interactionIdsChunk)));
	}

	public List<AgentforceTelemetryMessage> listMessagesByInteractionIds(List<String> interactionIds) throws Exception {
		return queryInChunks(interactionIds, this::fetchMessagesChunk);
	}

	private List<AgentforceTelemetrySessionParticipant> fetchParticipantsChunk(List<String> sessionIdsChunk) throws Exception {
		return mapParticipants(executeData360Query("participantsSql", renderParticipantsBySessionIdsSql(sessionIdsChunk)));
	}

	public List<AgentforceTelemetrySessionParticipant> listParticipantsBySessionIds(List<String> sessionIds) throws Exception {
		return queryInChunks(sessionIds, this::fetchParticipantsChunk);
	}

	private List<AgentforceTelemetryStep> fetchStepsChunk(List<String> interactionIdsChunk) throws Exception {
		return mapSteps(executeData360Query("stepsSql", renderStepsByInteractionIdsSql(interactionIdsChunk)));
	}

	public List<AgentforceTelemetryStep> listStepsByInteractionIds(List<String> interactionIds) throws Exception {
		return queryInChunks(interactionIds, this::fetchStepsChunk);
	}

	/**
	 * Chunks ids like queryInChunks but queries the client directly instead of through
	 * executeData360Query. This lets the request exception's status and body be inspected, but
	 * other errors are rethrown without the missing-schema rewording. An empty id list skips the
	 * loop and returns an empty list.
	 */
	public List<AgentforceGenerativeAiUsage> listGenerativeAiUsageByInteractionIds(List<String> interactionIds) throws Exception {
		List<AgentforceGenerativeAiUsage> results = new ArrayList<>();
		for (int start = 0; start < interactionIds.size(); start += DEFAULT_IN_CLAUSE_BATCH_SIZE) {
			int end = Math.min(start + DEFAULT_IN_CLAUSE_BATCH_SIZE, interactionIds.size());
			String sql = renderSqlTemplate(AgentforceSessionTracingDefaultSqlBuilder.buildGenerativeAiUsageByInteractionIdsSqlTemplate(),
					Map.of("{{INTERACTION_IDS}}", toSqlInList(new ArrayList<>(interactionIds.subList(start, end)))));
			List<Map<String, JsonElement>> rows;
			try {
				rows = client.queryAllSqlRows(sql);
			} catch (SalesforceData360Client.SalesforceData360RequestException e) {
				// A 403, or a 400 whose body looks like a permission problem, means the user lacks access to usage data
				String response = org.apache.commons.lang3.StringUtils.defaultString(e.getResponseBody()).toLowerCase();
				// For example, a 400 whose body reads "Insufficient privileges" contains
				// "insufficient" and becomes an access-denied error, while a 400 about a syntax
				// error is rethrown unchanged.
				if (e.getStatus() == 403 || (e.getStatus() == 400 && (
						response.contains("permission")
								|| response.contains("access")
								|| response.contains("not authorized")
								|| response.contains("insufficient")))) {
					throw new AgentforceUsageAccessDeniedException(e);
				}
				throw e;
			}
			for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
				// Unlike the other mappers, the row map is bound through Gson. Which columns fill
				// which fields is therefore decided by the usage class's own declaration.
				AgentforceGenerativeAiUsage usage = JSON.gson().fromJson(
						JSON.gson().toJsonTree(rows.get(rowIndex)), AgentforceGenerativeAiUsage.class);
				// Optional text columns go through the same normalizer the other mappers use
				// before the required checks run.
				usage.traceId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.traceId);
				usage.spanId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.spanId);
				usage.meteringSkipReason = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.meteringSkipReason);
				usage.usageType = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.usageType);
				usage.unitType = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.unitType);
				usage.tierQualifier = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.tierQualifier);
				requireAlias(usage.id, "usage_id", "generativeAiUsageSql", rowIndex);
				requireAlias(usage.interactionId, "interaction_id", "generativeAiUsageSql", rowIndex);
				// is_metered is checked only for absence, so any present value is accepted.
				if (usage.metered == null) {
					throw ErrorContext.ioef("Malformed Salesforce Agentforce Generative AI usage result: row %d is missing is_metered.", rowIndex);
				}
				results.add(usage);
			}
		}
		return results;
	}

	/**
	 * Exists so chunk fetchers can throw checked exceptions, which java.util.function.Function
	 * does not allow.
	 */
	@FunctionalInterface
	private interface ChunkQuery<T> {
		List<T> fetch(List<String> chunk) throws Exception;
	}

	private <T> List<T> queryInChunks(List<String> ids, ChunkQuery<T> chunkFetcher) throws Exception {
		// Returning early keeps toSqlInList from ever receiving an empty chunk, which it rejects.
		if (ids.isEmpty()) {
			return List.of();
		}
		List<T> results = new ArrayList<>(ids.size());
		for (int start = 0; start < ids.size(); start += DEFAULT_IN_CLAUSE_BATCH_SIZE) {
			int end = Math.min(start + DEFAULT_IN_CLAUSE_BATCH_SIZE, ids.size());
			// The sublist is copied so each chunk is independent of the caller's list. For 401 ids
			// the ranges are [0,200), [200,400) and [400,401).
			results.addAll(chunkFetcher.fetch(new ArrayList<>(ids.subList(start, end))));
		}
		return results;
	}

	@Override
	public void close() throws Exception {
		client.close();
	}

	/**
	 * Only session_id is required; previous_session_id may be absent and is normalized.
	 */
	private List<AgentforceTelemetrySession> mapSessions(List<Map<String, JsonElement>> rows) throws IOException {
		List<AgentforceTelemetrySession> sessions = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			Map<String, JsonElement> row = rows.get(rowIndex);
			AgentforceTelemetrySession session = new AgentforceTelemetrySession();
			session.sessionId = getString(row, "session_id");
			session.previousSessionId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(getString(row, "previous_session_id"));
			requireAlias(session.sessionId, "session_id", "sessionsSql", rowIndex);
			sessions.add(session);
		}
		return sessions;
	}

	/**
	 * Enforces strictly ascending (ordering_timestamp, interaction_id) pairs using
	 * String.compareTo, so timestamps must sort correctly as text. Equal timestamps fall back to
	 * comparing ids. For example, id "b" after "a" passes, but "a" after "a" is rejected as a
	 * duplicate and "a" after "b" as out of order.
	 */
	private void validateInteractionOrderingContract(List<AgentforceTelemetryInteraction> interactions) throws IOException {
		String previousOrderingTimestamp = null;
		String previousInteractionId = null;
		for (int rowIndex = 0; rowIndex < interactions.size(); rowIndex++) {
			AgentforceTelemetryInteraction interaction = interactions.get(rowIndex);
			if (interaction == null) {
				throw ErrorContext.ioef("Malformed Salesforce Agentforce Tracing interactions query result: row %d is null.", rowIndex);
			}
			String orderingTimestamp = interaction.orderingTimestamp;
			String interactionId = interaction.interactionId;
			// Repeats the mapper's checks so the ordering comparison never runs on a null value.
			requireAlias(orderingTimestamp, "ordering_timestamp", "interactionsSql", rowIndex);
			requireAlias(interactionId, "interaction_id", "interactionsSql", rowIndex);
			if (previousOrderingTimestamp != null) {
				int cmp = orderingTimestamp.compareTo(previousOrderingTimestamp);
				if (cmp < 0 || (cmp == 0 && interactionId.compareTo(previousInteractionId) <= 0)) {
					throw ErrorContext.ioef(
							"Malformed Salesforce Agentforce Tracing interactions query result: row %d breaks ascending (ordering_timestamp, interaction_id).",
							rowIndex);
				}
			}
			previousOrderingTimestamp = orderingTimestamp;
			previousInteractionId = interactionId;
		}
	}

	/**
	 * started_at and ended_at are copied as-is and may be null; only session, interaction id and
	 * ordering timestamp are required.
	 */
	private List<AgentforceTelemetryInteraction> mapInteractions(List<Map<String, JsonElement>> rows) throws IOException {
		List<AgentforceTelemetryInteraction> interactions = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			Map<String, JsonElement> row = rows.get(rowIndex);
			AgentforceTelemetryInteraction interaction = new AgentforceTelemetryInteraction();
			interaction.sessionId = getString(row, "session_id");
			interaction.interactionId = getString(row, "interaction_id");
			interaction.previousInteractionId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(getString(row, "previous_interaction_id"));
			interaction.orderingTimestamp = getString(row, "ordering_timestamp");
			interaction.startedAt = getString(row, "started_at");
			interaction.endedAt = getString(row, "ended_at");
			interaction.topicApiName = AgentforceTelemetryValueNormalizer.normalizeOptionalString(getString(row, "topic_api_name"));
			requireAlias(interaction.sessionId, "session_id", "interactionsSql", rowIndex);
			requireAlias(interaction.interactionId, "interaction_id", "interactionsSql", rowIndex);
			requireAlias(interaction.orderingTimestamp, "ordering_timestamp", "interactionsSql", rowIndex);
			interactions.add(interaction);
		}
		return interactions;
	}

	/**
	 * Only interaction_id is required; type and content may be null.
	 */
	private List<AgentforceTelemetryMessage> mapMessages(List<Map<String, JsonElement>> rows) throws IOException {
		List<AgentforceTelemetryMessage> messages = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			Map<String, JsonElement> row = rows.get(rowIndex);
			AgentforceTelemetryMessage message = new AgentforceTelemetryMessage();
			message.interactionId = getString(row, "interaction_id");
			message.sessionParticipantId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(getString(row, "session_participant_id"));
			message.messageType = getString(row, "message_type");
			message.content = getString(row, "content");
			requireAlias(message.interactionId, "interaction_id", "messagesSql", rowIndex);
			messages.add(message);
		}
		return messages;
	}

	/**
	 * The raw error_message text is handed to StructuredPayload.fromRaw, and only interaction_id
	 * is required.
	 */
	private List<AgentforceTelemetryStep> mapSteps(List<Map<String, JsonElement>> rows) throws IOException {
		List<AgentforceTelemetryStep> steps = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			Map<String, JsonElement> row = rows.get(rowIndex);
			AgentforceTelemetryStep step = new AgentforceTelemetryStep();
			step.interactionId = getString(row, "interaction_id");
			step.errorMessage = StructuredPayload.fromRaw(getString(row, "error_message"));
			requireAlias(step.interactionId, "interaction_id", "stepsSql", rowIndex);
			steps.add(step);
		}
		return steps;
	}

	private List<AgentforceTelemetrySessionParticipant> mapParticipants(List<Map<String, JsonElement>> rows)
			throws IOException {
		List<AgentforceTelemetrySessionParticipant> participants = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
			Map<String, JsonElement> row = rows.get(rowIndex);
			// Kept unnormalized so the required check below runs against the value the query
			// returned, not the normalized one.
			String rawSessionParticipantId = getString(row, "session_participant_id");
			AgentforceTelemetrySessionParticipant participant = new AgentforceTelemetrySessionParticipant();
			participant.sessionId = getString(row, "session_id");
			participant.sessionParticipantId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(rawSessionParticipantId);
			participant.participantId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(getString(row, "participant_id"));
			participant.agentVersionApiName = getString(row, "agent_version_api_name");
			participant.agentType = getString(row, "agent_type");
			participant.participantRole = getString(row, "participant_role");
			requireAlias(participant.sessionId, "session_id", "participantsSql", rowIndex);
			// Rows are rejected when session_participant_id is blank in the raw result, even
			// though the stored field is the normalized form.
			requireAlias(rawSessionParticipantId, "session_participant_id", "participantsSql", rowIndex);
			participants.add(participant);
		}
		return participants;
	}

	/**
	 * Blank covers null, empty and whitespace-only values. The message carries the query name and
	 * zero-based row index so the failing row can be located.
	 */
	private void requireAlias(String value, String alias, String templateName, int rowIndex) throws IOException {
		if (StringUtils.isBlank(value)) {
			throw ErrorContext.ioef(
					"Malformed Salesforce Agentforce Session Tracing %s result: row %d is missing required alias %s.",
					templateName, rowIndex, alias);
		}
	}

	private String renderInteractionsSql(AgentforceKnownAgent agent, AgentforceTelemetryCursor cursor,
			int interactionBatchSize) throws Exception {
		// The interactions query is built whole by the builder from agent, cursor and batch size,
		// with no placeholder substitution here.
		return AgentforceSessionTracingDefaultSqlBuilder.buildInteractionsSql(agent, cursor, interactionBatchSize);
	}

	/**
	 * The four by-id renderers share one shape: quote the ids, then substitute them for a single
	 * placeholder in the builder's template.
	 */
	private String renderSessionsBySessionIdsSql(List<String> sessionIds) {
		String renderedIds = toSqlInList(sessionIds);
		return renderSqlTemplate(
				AgentforceSessionTracingDefaultSqlBuilder.buildSessionsBySessionIdsSqlTemplate(),
				Map.of("{{SESSION_IDS}}", renderedIds)
		);
	}

	private String renderMessagesByInteractionIdsSql(List<String> interactionIds) {
		String renderedIds = toSqlInList(interactionIds);
		return renderSqlTemplate(
				AgentforceSessionTracingDefaultSqlBuilder.buildMessagesByInteractionIdsSqlTemplate(),
				Map.of("{{INTERACTION_IDS}}", renderedIds)
		);
	}

	private String renderStepsByInteractionIdsSql(List<String> interactionIds) {
		String renderedIds = toSqlInList(interactionIds);
		return renderSqlTemplate(
				AgentforceSessionTracingDefaultSqlBuilder.buildStepsByInteractionIdsSqlTemplate(),
				Map.of("{{INTERACTION_IDS}}", renderedIds)
		);
	}

	private String renderParticipantsBySessionIdsSql(List<String> sessionIds) {
		String renderedIds = toSqlInList(sessionIds);
		return renderSqlTemplate(
				AgentforceSessionTracingDefaultSqlBuilder.buildParticipantsBySessionIdsSqlTemplate(),
				Map.of("{{SESSION_IDS}}", renderedIds)
		);
	}

	/**
	 * Uses literal String.replace, so every occurrence of each placeholder is replaced. A blank
	 * template fails before any substitution.
	 */
	private String renderSqlTemplate(String sqlTemplate, Map<String, String> replacements) {
		if (StringUtils.isBlank(sqlTemplate)) {
			throw ErrorContext.iae("Missing Salesforce Data 360 SQL template");
		}
		String rendered = sqlTemplate;
		for (Map.Entry<String, String> replacement : replacements.entrySet()) {
			rendered = rendered.replace(replacement.getKey(), replacement.getValue());
		}
		return rendered;
	}

	/**
	 * Produces a comma-separated list of quoted literals, e.g. ["a", "it's"] renders as 'a',
	 * 'it\'s'. An empty list fails because it would yield an empty IN clause.
	 */
	private String toSqlInList(List<String> ids) {
		if (ids.isEmpty()) {
			throw ErrorContext.iae(
					"Cannot build Salesforce Agentforce Session Tracing IN clause from an empty id list");
		}
		return String.join(", ", ids.stream().map(this::toSqlLiteral).toList());
	}

	// Backslashes are escaped first so a trailing backslash cannot swallow the closing quote
	private String toSqlLiteral(String value) {
		return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Every failure, checked or not, passes through the rewrite. The template name only labels the
	 * error message.
	 */
	private List<Map<String, JsonElement>> executeData360Query(String templateName, String sql) throws Exception {
		try {
			return client.queryAllSqlRows(sql);
		} catch (Exception e) {
			throw rewriteMissingSchemaError(templateName, sql, e);
		}
	}

	/**
	 * The match is case-sensitive on the cause's message. Anything without one of the two phrases,
	 * or with no message, is returned unchanged so the caller rethrows the original.
	 */
	private Exception rewriteMissingSchemaError(String templateName, String sql, Exception cause) {
		String message = cause.getMessage();
		if (message == null) {
			return cause;
		}
		if (!message.contains("does not exist") && !message.contains("unknown column")) {
			return cause;
		}
		// The new error keeps the original message text but does not chain the original exception
		// as its cause.
		return ErrorContext.ioef(
				"Salesforce Agentforce Session Tracing %s references a missing Data 360 table or field. Check the built-in Session Tracing SQL template. Expected Session Tracing tables use names like %s. Query excerpt: %s. Cause: %s",
				templateName,
				String.join(", ", getExpectedSessionTracingTables()),
				summarizeSql(sql),
				message
		);
	}

	/**
	 * Used only as hints inside the missing-schema error message.
	 */
	private List<String> getExpectedSessionTracingTables() {
		return List.of(
				"ssot__AiAgentSession__dlm",
				"ssot__AiAgentInteraction__dlm",
				"ssot__AiAgentInteractionMessage__dlm",
				"ssot__AiAgentInteractionStep__dlm",
				"ssot__AiAgentSessionParticipant__dlm"
		);
	}

	/**
	 * Collapses whitespace and keeps at most 240 characters; a 300-character query becomes its
	 * first 240 characters plus "...", 243 in all.
	 */
	private String summarizeSql(String sql) {
		String normalizedSql = org.apache.commons.lang3.StringUtils.normalizeSpace(
				org.apache.commons.lang3.StringUtils.defaultString(sql));
		return normalizedSql.length() <= 240 ? normalizedSql : normalizedSql.substring(0, 240) + "...";
	}

	/**
	 * A missing key and an explicit JSON null both yield null; numbers and booleans come back as
	 * their text.
	 */
	private String getString(Map<String, JsonElement> row, String fieldName) {
		JsonElement element = row.get(fieldName);
		if (element == null || element.isJsonNull()) {
			return null;
		}
		return element.getAsString();
	}

	/**
	 * Extends IOException so general IOException handlers still catch it, while callers can single
	 * out a missing permission to read usage data.
	 */
	public static class AgentforceUsageAccessDeniedException extends IOException {
		private static final long serialVersionUID = 1L;
		AgentforceUsageAccessDeniedException(Throwable cause) {
			super("Salesforce connection user cannot query Agentforce Generative AI usage", cause);
		}
	}
}
