/*
 * Reads Agentforce session-tracing telemetry from Salesforce Data 360 through one SQL client,
 * which the constructor opens and close releases. Interactions come one page at a time, from SQL
 * built from an agent, a cursor and a batch size. Each page is checked to ascend strictly by
 * ordering timestamp and interaction id. Sessions, participants, messages, steps and generative AI
 * usage are fetched by id lists, split into IN clauses of at most 200 quoted literals. Each result
 * row becomes a telemetry object whose required columns must be non-blank. Failures that name a
 * missing table or column are reworded, and usage queries denied by permissions raise a dedicated
 * exception.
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

/**
 * Owns the Data 360 client for its whole life and holds no other state, so it suits
 * try-with-resources, letting close release that client.
 */
public class AgentforceSessionTracingTelemetryClient implements AutoCloseable {

        /**
         * Upper bound on ids placed in one IN clause; both queryInChunks and the usage loop split
         * id lists at this size, so 450 ids become three queries of 200, 200 and 50 ids.
         */
        private static final int DEFAULT_IN_CLAUSE_BATCH_SIZE = 200;

        private final SalesforceData360Client client;

        /**
         * The timeouts go straight to the connection's client factory; if building the client
         * fails, the exception propagates and no instance is created.
         */
        public AgentforceSessionTracingTelemetryClient(SalesforceConnection connection, AuthCtx authCtx, int connectTimeout, int socketTimeout) throws Exception {
                this.client = connection.getData360Client(authCtx, connectTimeout, socketTimeout);
        }

        /**
         * Builds the page query from the agent, cursor and batch size, runs it, maps each row and
         * then rejects the whole page unless it is strictly ascending, so a caller gets either a
         * fully ordered page or an IOException.
         */
        public List<AgentforceTelemetryInteraction> listInteractions(AgentforceKnownAgent agent, AgentforceTelemetryCursor cursor, int interactionBatchSize) throws Exception {
                String interactionsSql = renderInteractionsSql(agent, cursor, interactionBatchSize);
                List<Map<String, JsonElement>> interactionRows = executeData360Query("interactionsSql", interactionsSql);
                List<AgentforceTelemetryInteraction> interactions = mapInteractions(interactionRows);
                // Validation runs after mapping, so a missing required column is reported before
                // any ordering problem.
                validateInteractionOrderingContract(interactions);
                return interactions;
        }

        /**
         * Fetches one chunk of sessions; queryInChunks only calls this with a non-empty chunk,
         * which toSqlInList requires.
         */
        private List<AgentforceTelemetrySession> fetchSessionsChunk(List<String> sessionIdsChunk) throws Exception {
            return mapSessions(executeData360Query(
                    "sessionsSql",
                    renderSessionsBySessionIdsSql(sessionIdsChunk)));
        }

        /**
         * Returns sessions for all ids concatenated in chunk order; an empty id list returns an
         * empty result without querying.
         */
        public List<AgentforceTelemetrySession> listSessionsBySessionIds(List<String> sessionIds) throws Exception {
                return queryInChunks(sessionIds, this::fetchSessionsChunk);
        }

        /**
         * Fetches messages for one non-empty chunk of interaction ids.
         */
        private List<AgentforceTelemetryMessage> fetchMessagesChunk(List<String> interactionIdsChunk)
                throws Exception {
            return mapMessages(executeData360Query(
                    "messagesSql",
                    renderMessagesByInteractionIdsSql(interactionIdsChunk)));
        }

        /**
         * Messages for all interaction ids, in chunk order; an empty list runs no query.
         */
        public List<AgentforceTelemetryMessage> listMessagesByInteractionIds(List<String> interactionIds) throws Exception {
                return queryInChunks(interactionIds, this::fetchMessagesChunk);
        }

        /**
         * Fetches participants for one non-empty chunk of session ids.
         */
        private List<AgentforceTelemetrySessionParticipant> fetchParticipantsChunk(
            List<String> sessionIdsChunk
    ) throws Exception {
        return mapParticipants(executeData360Query(
                "participantsSql",
                renderParticipantsBySessionIdsSql(sessionIdsChunk)));
    }

        /**
         * Participants for all session ids, in chunk order; an empty list runs no query.
         */
        public List<AgentforceTelemetrySessionParticipant> listParticipantsBySessionIds(List<String> sessionIds)
                throws Exception {
                return queryInChunks(sessionIds, this::fetchParticipantsChunk);
        }

        /**
         * Fetches steps for one non-empty chunk of interaction ids.
         */
        private List<AgentforceTelemetryStep> fetchStepsChunk(List<String> interactionIdsChunk) throws Exception {
            return mapSteps(executeData360Query(
                    "stepsSql",
                    renderStepsByInteractionIdsSql(interactionIdsChunk)));
        }

        /**
         * Steps for all interaction ids, in chunk order; an empty list runs no query.
         */
        public List<AgentforceTelemetryStep> listStepsByInteractionIds(List<String> interactionIds) throws Exception {
                return queryInChunks(interactionIds, this::fetchStepsChunk);
        }

        /**
         * Binds the row to a usage object through a Gson round trip and normalizes its optional
         * text fields, so blank or NOT_SET values become null. It then requires usage_id,
         * interaction_id and is_metered. rowIndex counts rows within the current chunk, so an
         * error message gives the position inside that chunk.
         */
        private AgentforceGenerativeAiUsage mapGenerativeAiUsage(Map<String, JsonElement> row, int rowIndex) throws IOException {
            AgentforceGenerativeAiUsage usage = JSON.gson().fromJson(
                    JSON.gson().toJsonTree(row),
                    AgentforceGenerativeAiUsage.class);
            usage.traceId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.traceId);
            usage.spanId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.spanId);
            usage.meteringSkipReason = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.meteringSkipReason);
            usage.usageType = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.usageType);
            usage.unitType = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.unitType);
            usage.tierQualifier = AgentforceTelemetryValueNormalizer.normalizeOptionalString(usage.tierQualifier);
            requireAlias(usage.id, "usage_id", "generativeAiUsageSql", rowIndex);
            requireAlias(usage.interactionId, "interaction_id", "generativeAiUsageSql", rowIndex);
            // Unlike the text fields, is_metered gets no normalization; only its absence is
            // rejected.
            if (usage.metered == null) {
                throw ErrorContext.ioef("Malformed Salesforce Agentforce Generative AI usage result: row %d is missing is_metered.", rowIndex);
            }
            return usage;
        }

        /**
         * Splits ids into chunks as queryInChunks does but runs each query inline, so permission
         * failures can be classified; an empty id list runs no query and returns an empty list.
         */
        public List<AgentforceGenerativeAiUsage> listGenerativeAiUsageByInteractionIds(
            List<String> interactionIds
    ) throws Exception {
        List<AgentforceGenerativeAiUsage> results = new ArrayList<>();
        for (int start = 0; start < interactionIds.size(); start += DEFAULT_IN_CLAUSE_BATCH_SIZE) {
            int end = Math.min(start + DEFAULT_IN_CLAUSE_BATCH_SIZE, interactionIds.size());
            // Copying the subList gives the chunk a list of its own, detached from interactionIds.
            List<String> chunk = new ArrayList<>(interactionIds.subList(start, end));
            String sql = renderSqlTemplate(
                    AgentforceSessionTracingDefaultSqlBuilder.buildGenerativeAiUsageByInteractionIdsSqlTemplate(),
                    Map.of("{{INTERACTION_IDS}}", toSqlInList(chunk)));
            List<Map<String, JsonElement>> rows;
            try {
                rows = client.queryAllSqlRows(sql);
            } catch (SalesforceData360Client.SalesforceData360RequestException e) {
                // Missing permissions come back as 403, or as 400 with an access-related message
                String response = StringUtils.defaultString(e.getResponseBody()).toLowerCase();
                // The body is lowercased first, so the keyword checks ignore case: a 400 whose
                // body says Insufficient Privileges becomes AgentforceUsageAccessDeniedException,
                // while a 400 about a syntax error is rethrown unchanged.
                if (e.getStatus() == 403 || (
                        e.getStatus() == 400 && (
                                response.contains("permission") || response.contains("access") ||
                                        response.contains("not authorized") || response.contains("insufficient")
                        )
                )) {
                    throw new AgentforceUsageAccessDeniedException(e);
                }
                throw e;
            }
            // Rows are mapped in order and appended, so results follow chunk order, then row
            // order.
            for (int i = 0; i < rows.size(); i++) {
                results.add(mapGenerativeAiUsage(rows.get(i), i));
            }
        }
        return results;
    }

        /**
         * Lets queryInChunks take each per-chunk fetch method as a method reference, even though
         * those methods throw checked exceptions.
         */
        @FunctionalInterface
        private interface ChunkQuery<T> {
        List<T> fetch(List<String> idsChunk) throws Exception;
        }

        /**
         * Runs chunkFetcher once per slice of at most DEFAULT_IN_CLAUSE_BATCH_SIZE ids and
         * concatenates the results. The empty check comes first because toSqlInList rejects an
         * empty list. Ids are passed as given, with no deduplication.
         */
        private <T> List<T> queryInChunks(
                List<String> ids,
                ChunkQuery<T> chunkFetcher
        ) throws Exception {
                if (ids.isEmpty()) {
                        return List.of();
                }

                // The id count is only a capacity hint; a chunk may return more or fewer rows than
                // it had ids.
                List<T> results = new ArrayList<>(ids.size());
                for (int start = 0; start < ids.size(); start += DEFAULT_IN_CLAUSE_BATCH_SIZE) {
                        int end = Math.min(start + DEFAULT_IN_CLAUSE_BATCH_SIZE, ids.size());
                        List<String> chunk = new ArrayList<>(ids.subList(start, end));
                        results.addAll(chunkFetcher.fetch(chunk));
                }
                return results;
        }

        /**
         * Closes the Data 360 client opened by the constructor.
         */
        @Override
                public void close() throws Exception {
                client.close();
                }

                /**
                 * Maps rows to sessions in order; session_id must be non-blank, while
                 * previous_session_id is normalized so that blank or NOT_SET becomes null.
                 */
                private List<AgentforceTelemetrySession> mapSessions(List<Map<String, JsonElement>> rows) throws IOException {
                List<AgentforceTelemetrySession> sessions = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                        Map<String, JsonElement> row = rows.get(rowIndex);
                        AgentforceTelemetrySession session = new AgentforceTelemetrySession();
                        session.sessionId = getString(row, "session_id");
                        session.previousSessionId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(
                                getString(row, "previous_session_id"));
                        requireAlias(session.sessionId, "session_id", "sessionsSql", rowIndex);
                        sessions.add(session);
                }
                return sessions;
        }

        /**
         * Walks the page once, keeping the previous row's key; each row must compare greater than
         * the one before, first by ordering_timestamp and then by interaction_id. Both are
         * compared as strings, so timestamps must sort lexically in time order. With equal
         * timestamps T, (T, "a") then (T, "b") passes, while (T, "b") then (T, "a") fails.
         * AgentforceTelemetryCursor holds the same pair as its last checkpoint.
         */
        private void validateInteractionOrderingContract(List<AgentforceTelemetryInteraction> interactions)
            throws IOException
    {
        String previousOrderingTimestamp = null;
        String previousInteractionId = null;
        for (int rowIndex = 0; rowIndex < interactions.size(); rowIndex++) {
            AgentforceTelemetryInteraction interaction = interactions.get(rowIndex);
            if (interaction == null) {
                throw ErrorContext.ioef("Malformed Salesforce Agentforce Tracing interactions query result: row %d is null.", rowIndex);
            }
            String orderingTimestamp = interaction.orderingTimestamp;
            String interactionId = interaction.interactionId;
            requireAlias(orderingTimestamp, "ordering_timestamp", "interactionsSql", rowIndex);
            requireAlias(interactionId, "interaction_id", "interactionsSql", rowIndex);
            // The first row has nothing to compare against and only sets the previous key.
            if (previousOrderingTimestamp != null) {
                int cmp = orderingTimestamp.compareTo(
                        previousOrderingTimestamp);
                // Equal timestamps fall back to the interaction id, and an equal id also counts as
                // a break, which rejects a repeated row.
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
         * Maps each row to an interaction. session_id, interaction_id and ordering_timestamp must
         * be non-blank; the optional previous id and topic are normalized; started_at and ended_at
         * are kept as returned.
         */
        private List<AgentforceTelemetryInteraction> mapInteractions(List<Map<String, JsonElement>> rows) throws IOException {
                List<AgentforceTelemetryInteraction> interactions = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                        Map<String, JsonElement> row = rows.get(rowIndex);
                        AgentforceTelemetryInteraction interaction = new AgentforceTelemetryInteraction();
                        interaction.sessionId = getString(row, "session_id");
                        interaction.interactionId = getString(row, "interaction_id");
                        interaction.previousInteractionId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(
                                getString(row, "previous_interaction_id"));
                        interaction.orderingTimestamp = getString(row, "ordering_timestamp");
                        interaction.startedAt = getString(row, "started_at");
                        interaction.endedAt = getString(row, "ended_at");
                        interaction.topicApiName = AgentforceTelemetryValueNormalizer.normalizeOptionalString(
                                getString(row, "topic_api_name"));
                        requireAlias(interaction.sessionId, "session_id", "interactionsSql", rowIndex);
                        requireAlias(interaction.interactionId, "interaction_id", "interactionsSql", rowIndex);
                        requireAlias(interaction.orderingTimestamp, "ordering_timestamp", "interactionsSql", rowIndex);
                        interactions.add(interaction);
                }
                return interactions;
        }

                /**
                 * message_type and content are kept as returned, without normalization, so isInput
                 * and isOutput see the raw type; only interaction_id is required.
                 */
                private List<AgentforceTelemetryMessage> mapMessages(List<Map<String, JsonElement>> rows) throws IOException {
                List<AgentforceTelemetryMessage> messages = new ArrayList<>();
                for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                        Map<String, JsonElement> row = rows.get(rowIndex);
                        AgentforceTelemetryMessage message = new AgentforceTelemetryMessage();
                        message.interactionId = getString(row, "interaction_id");
                        message.sessionParticipantId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(
                                getString(row, "session_participant_id"));
                        message.messageType = getString(row, "message_type");
                        message.content = getString(row, "content");
                        requireAlias(message.interactionId, "interaction_id", "messagesSql", rowIndex);
                        messages.add(message);
                }
                return messages;
        }

                /**
                 * error_message becomes a StructuredPayload, which is null when the column is
                 * absent, blank or NOT_SET; only interaction_id is required.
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

        /**
         * session_participant_id is checked in its raw form before normalization, so a row holding
         * NOT_SET passes the check and stores null.
         */
        private List<AgentforceTelemetrySessionParticipant> mapParticipants(
            List<Map<String, JsonElement>> rows
    ) throws IOException {
        List<AgentforceTelemetrySessionParticipant> participants = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            Map<String, JsonElement> row = rows.get(rowIndex);
            String rawSessionParticipantId = getString(row, "session_participant_id");
            AgentforceTelemetrySessionParticipant participant = new AgentforceTelemetrySessionParticipant();
            participant.sessionId = getString(row, "session_id");
            participant.sessionParticipantId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(rawSessionParticipantId);
            participant.participantId = AgentforceTelemetryValueNormalizer.normalizeOptionalString(
                    getString(row, "participant_id"));
            participant.agentVersionApiName = getString(row, "agent_version_api_name");
            participant.agentType = getString(row, "agent_type");
            participant.participantRole = getString(row, "participant_role");
            requireAlias(participant.sessionId, "session_id", "participantsSql", rowIndex);
            requireAlias(rawSessionParticipantId, "session_participant_id", "participantsSql", rowIndex);
            participants.add(participant);
        }
        return participants;
        }

        /**
         * An absent column and a JSON null both give null; other primitives, such as numbers or
         * booleans, come back as their text.
         */
        private String getString(Map<String, JsonElement> row, String fieldName) {
        JsonElement element = row.get(fieldName);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

        /**
         * Blank means null, empty or whitespace only; the message names the query template, the
         * row index and the column alias, so a bad row can be located.
         */
        private void requireAlias(String value, String alias, String templateName, int rowIndex) throws IOException {
                if (StringUtils.isBlank(value)) {
                throw ErrorContext.ioef(
                    "Malformed Salesforce Agentforce Session Tracing %s result: row %d is missing required alias %s.",
                        templateName,
                        rowIndex,
                        alias
                );
                }
                }

        /**
         * The interactions query comes whole from the builder; unlike the id queries, it has no
         * placeholder step here.
         */
        private String renderInteractionsSql(
                AgentforceKnownAgent agent,
                AgentforceTelemetryCursor cursor,
                int interactionBatchSize
        ) throws Exception {
                return AgentforceSessionTracingDefaultSqlBuilder.buildInteractionsSql(agent, cursor, interactionBatchSize);
        }

                /**
                 * Fills {{SESSION_IDS}} in the builder's sessions template with the quoted id
                 * list.
                 */
                private String renderSessionsBySessionIdsSql(List<String> sessionIds) {
                String renderedIds = toSqlInList(sessionIds);
                return renderSqlTemplate(
                        AgentforceSessionTracingDefaultSqlBuilder.buildSessionsBySessionIdsSqlTemplate(),
                        Map.of("{{SESSION_IDS}}", renderedIds)
                );
                }

                /**
                 * Fills {{INTERACTION_IDS}} in the messages template.
                 */
                private String renderMessagesByInteractionIdsSql(List<String> interactionIds) {
                String renderedIds = toSqlInList(interactionIds);
                return renderSqlTemplate(
                        AgentforceSessionTracingDefaultSqlBuilder.buildMessagesByInteractionIdsSqlTemplate(),
                        Map.of("{{INTERACTION_IDS}}", renderedIds)
                );
                }

                /**
                 * Fills {{INTERACTION_IDS}} in the steps template.
                 */
                private String renderStepsByInteractionIdsSql(List<String> interactionIds) {
                String renderedIds = toSqlInList(interactionIds);
                return renderSqlTemplate(
                        AgentforceSessionTracingDefaultSqlBuilder.buildStepsByInteractionIdsSqlTemplate(),
                        Map.of("{{INTERACTION_IDS}}", renderedIds)
                );
                }

        /**
         * Fills {{SESSION_IDS}} in the participants template.
         */
        private String renderParticipantsBySessionIdsSql(List<String> sessionIds) {
        String renderedIds = toSqlInList(sessionIds);
        return renderSqlTemplate(
                AgentforceSessionTracingDefaultSqlBuilder.buildParticipantsBySessionIdsSqlTemplate(),
                Map.of("{{SESSION_IDS}}", renderedIds)
        );
        }

                /**
                 * Replaces every literal occurrence of each key with its value, so {{SESSION_IDS}}
                 * becomes 'a', 'b' for ids a and b. A blank template throws an unchecked error
                 * before any replacement.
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
                 * Quotes each id and joins the results with a comma and space, so ids a and b
                 * become 'a', 'b'; an empty list throws, because an empty IN list is not valid
                 * SQL.
                 */
                private String toSqlInList(List<String> ids) {
                if (ids.isEmpty()) {
                throw ErrorContext.iae(
                    "Cannot build Salesforce Agentforce Session Tracing IN clause from an empty id list"
                );
                }
                return String.join(", ", ids.stream().map(this::toSqlLiteral).toList());
                }

                /**
                 * For example, O'Brien becomes 'O\'Brien' and a\b becomes 'a\\b'.
                 */
                private String toSqlLiteral(String value) {
                // Escape backslashes first so they cannot neutralize the quote escaping
                return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
                }

                /**
                 * templateName only labels the error; every exception from the query passes
                 * through rewriteMissingSchemaError, which returns either the original exception
                 * or a reworded IOException.
                 */
                private List<Map<String, JsonElement>> executeData360Query(String templateName, String sql) throws Exception {
                try {
                return client.queryAllSqlRows(sql);
                } catch (Exception e) {
                throw rewriteMissingSchemaError(templateName, sql, e);
                }
                }

                        // Turns missing table/column errors into a message naming the expected tables; other errors pass through
                        private Exception rewriteMissingSchemaError(String templateName, String sql, Exception cause) {
                                // A null message cannot be inspected, so the cause is returned as
                                // is; the phrase match below is case-sensitive.
                                String message = cause.getMessage();
                                if (message == null) {
                                return cause;
                                }
                                if (!message.contains("does not exist") && !message.contains("unknown column")) {
                                return cause;
                                }
                                // The reworded message adds the expected table names and a
                                // shortened query, so the failing template can be traced.
                                return ErrorContext.ioef(
                                        "Salesforce Agentforce Session Tracing %s references a missing Data 360 table or field. Check the built-in Session Tracing SQL template. Expected Session Tracing tables use names like %s. Query excerpt: %s. Cause: %s",
                                        templateName,
                                        String.join(", ", getExpectedSessionTracingTables()),
                                        summarizeSql(sql),
                                        message
                                );
                                }

                                        /**
                                         * Used only in the missing-schema message, as naming
                                         * hints.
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
                                         * Collapses whitespace runs to single spaces and cuts the
                                         * text to 240 characters plus ..., so a 300-character
                                         * query shows only its first 240; a null query gives an
                                         * empty excerpt.
                                         */
                                        private String summarizeSql(String sql) {
                                                String normalizedSql = StringUtils.normalizeSpace(StringUtils.defaultString(sql));
                                                return normalizedSql.length() <= 240 ? normalizedSql : normalizedSql.substring(0, 240) + "...";
                                        }

    /**
     * Being an IOException subtype, it lets callers catch a usage permission failure apart from
     * other I/O errors. The package-private constructor keeps creation within this package, and
     * the original request exception stays attached as the cause.
     */
    public static class AgentforceUsageAccessDeniedException extends IOException {

        private static final long serialVersionUID = 1L;

        AgentforceUsageAccessDeniedException(Throwable cause) {
            super("Salesforce connection user cannot query Agentforce Generative AI usage", cause);
        }
    }
}
