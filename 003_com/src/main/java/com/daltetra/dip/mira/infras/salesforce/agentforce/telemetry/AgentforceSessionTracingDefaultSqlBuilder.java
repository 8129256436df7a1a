/*
 * Produces Salesforce Data 360 SQL for Agentforce Session Tracing ingestion. buildInteractionsSql
 * returns a ready query that pages through one agent's TURN interactions by end timestamp and id,
 * starting after a cursor. The other public builders return templates that still contain an IN
 * (...) id-list token. The caller must replace that token before running the query. Entity and
 * field names live in constants, and every string value coming from a cursor or agent is quoted
 * through quoteSqlLiteral.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce.telemetry;

import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceKnownAgent;
import com.daltetra.dip.utils.ErrorContext;

import org.apache.commons.lang.StringUtils;

/**
 * Builds Session Tracing SQL from the default built-in templates.
 */
public class AgentforceSessionTracingDefaultSqlBuilder {
	static final String INTERACTIONS_SQL_TEMPLATE_NAME = "interactionsSql";
	static final String SESSIONS_SQL_TEMPLATE_NAME = "sessionsSql";
	static final String MESSAGES_SQL_TEMPLATE_NAME = "messagesSql";
	static final String STEPS_SQL_TEMPLATE_NAME = "stepsSql";
	static final String PARTICIPANTS_SQL_TEMPLATE_NAME = "participantsSql";
	static final String GENERATIVE_AI_USAGE_SQL_TEMPLATE_NAME = "generativeAiUsageSql";

	/**
	 * The two interaction tokens are replaced inside buildInteractionsSql; the session and
	 * interaction id-list tokens are left in the returned templates for the caller.
	 */
	static final String INTERACTION_WINDOW_PREDICATE_TOKEN = "{{INTERACTION_WINDOW_PREDICATE}}";
	static final String INTERACTION_LIMIT_TOKEN = "{{INTERACTION_LIMIT}}";
	static final String SESSION_IDS_TOKEN = "{{SESSION_IDS}}";
	static final String INTERACTION_IDS_TOKEN = "{{INTERACTION_IDS}}";

	private static final String SESSION_ENTITY = "ssot__AiAgentSession__dlm";
	private static final String INTERACTION_ENTITY = "ssot__AiAgentInteraction__dlm";
	private static final String MESSAGE_ENTITY = "ssot__AiAgentInteractionMessage__dlm";
	private static final String STEP_ENTITY = "ssot__AiAgentInteractionStep__dlm";
	private static final String PARTICIPANT_ENTITY = "ssot__AiAgentSessionParticipant__dlm";
	private static final String GENERATIVE_AI_USAGE_ENTITY = "AiAgentGenerativeAiUsage_std__dlm";

	private static final String FIELD_AGENT_API_NAME = "ssot__AiAgentApiName__c";
	private static final String FIELD_AGENT_INTERACTION_ID = "ssot__AiAgentInteractionId__c";
	private static final String FIELD_AGENT_INTERACTION_MESSAGE_TYPE = "ssot__AiAgentInteractionMessageType__c";
	private static final String FIELD_AGENT_SESSION_PARTICIPANT_ID = "ssot__AiAgentSessionParticipantId__c";
	private static final String FIELD_AGENT_INTERACTION_TYPE = "ssot__AiAgentInteractionType__c";
	private static final String FIELD_AGENT_SESSION_ID = "ssot__AiAgentSessionId__c";
	private static final String FIELD_AGENT_SESSION_PARTICIPANT_ROLE = "ssot__AiAgentSessionParticipantRole__c";
	private static final String FIELD_AGENT_TYPE = "ssot__AiAgentType__c";
	private static final String FIELD_AGENT_VERSION_API_NAME = "ssot__AiAgentVersionApiName__c";
	private static final String FIELD_CONTENT_TEXT = "ssot__ContentText__c";
	private static final String FIELD_END_TIMESTAMP = "ssot__EndTimestamp__c";
	private static final String FIELD_ERROR_MESSAGE_TEXT = "ssot__ErrorMessageText__c";
	private static final String FIELD_ID = "ssot__Id__c";
	private static final String FIELD_MESSAGE_SENT_TIMESTAMP = "ssot__MessageSentTimestamp__c";
	private static final String FIELD_PARTICIPANT_ID = "ssot__ParticipantId__c";
	private static final String FIELD_PREVIOUS_INTERACTION_ID = "ssot__PrevInteractionId__c";
	private static final String FIELD_PREVIOUS_SESSION_ID = "ssot__PreviousSessionId__c";
	private static final String FIELD_START_TIMESTAMP = "ssot__StartTimestamp__c";
	private static final String FIELD_TOPIC_API_NAME = "ssot__TopicApiName__c";
	/**
	 * The usage entity's fields have no ssot__ prefix, unlike the other entities, so they are kept
	 * in their own constants.
	 */
	private static final String FIELD_USAGE_ID = "Id__c";
	private static final String FIELD_USAGE_INTERACTION_ID = "AiAgentInteractionId__c";
	private static final String FIELD_USAGE_TRACE_ID = "TelemetryTraceIdentifier__c";
	private static final String FIELD_USAGE_SPAN_ID = "TelemetryTraceSpanId__c";
	private static final String FIELD_USAGE_IS_METERED = "IsMeteredIndicator__c";
	private static final String FIELD_USAGE_SKIP_REASON = "MeteringSkipReasonCode__c";
	private static final String FIELD_USAGE_TYPE = "UsageTypeCode__c";
	private static final String FIELD_USAGE_UNIT = "UnitTypeCode__c";
	private static final String FIELD_USAGE_QUANTITY = "UsageQuantity__c";
	private static final String FIELD_USAGE_TIER_QUALIFIER = "TierQualifierType__c";

	/**
	 * Builds the Session Tracing TURN interactions SQL for one Agentforce agent.
	 */
	public static String buildInteractionsSql(
			AgentforceKnownAgent agent,
			AgentforceTelemetryCursor cursor,
			int interactionBatchSize
	) throws Exception {
		// A blank developer name fails before any SQL is built, because it is the only value that
		// ties the query to this one agent.
		String agentDeveloperName = agent.developerName;
		if (StringUtils.isBlank(agentDeveloperName)) {
			throw ErrorContext.ioef(
					"Missing DeveloperName for Agentforce BotDefinition %s. DSS uses the Agentforce BotDefinition DeveloperName discovered during inventory to derive the built-in Session Tracing/Data 360 agent filter. Rescan the Agentforce infra so DSS refreshes the stored DeveloperName for this agent.",
					agent.id
			);
		}
		// The predicate is built first, so a cursor without a stable-before timestamp fails before
		// any templating.
		String windowPredicate = buildInteractionsWindowPredicate(cursor);
		String sqlTemplate = buildInteractionsSqlTemplate(agentDeveloperName);
		if (StringUtils.isBlank(sqlTemplate)) {
			throw ErrorContext.iae("Missing Salesforce Data 360 SQL template");
		}

		// Tokens are substituted with plain replace after formatted has already run, so a % inside
		// a quoted cursor value is never read as a format specifier.
		String interactionsSql = StringUtils.replace(sqlTemplate, INTERACTION_WINDOW_PREDICATE_TOKEN, windowPredicate);
		// The batch size goes in unquoted as a number, for example 500 gives LIMIT 500.
		return StringUtils.replace(interactionsSql, INTERACTION_LIMIT_TOKEN, String.valueOf(interactionBatchSize));
	}

	/**
	 * Builds a keyset window over interaction end timestamp and id, matching the ORDER BY of the
	 * interactions query. With stable-before S and checkpoint T with id B, the predicate selects
	 * rows that end no later than S and that either end after T, or end at T with an id greater
	 * than B.
	 */
	private static String buildInteractionsWindowPredicate(AgentforceTelemetryCursor cursor) {
		// The upper bound is mandatory, so each fetch is capped at a fixed end timestamp.
		if (StringUtils.isBlank(cursor.stableBeforeOrderingTimestamp)) {
			throw ErrorContext.iae("Missing stable-before ordering timestamp for Agentforce Session Tracing ingestion");
		}

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("I.")
				.append(FIELD_END_TIMESTAMP)
				.append(" IS NOT NULL AND I.")
				.append(FIELD_END_TIMESTAMP)
				.append(" <= ")
				.append(quoteSqlLiteral(cursor.stableBeforeOrderingTimestamp));

		// A checkpoint takes priority over the first-fetch lower bound; rows with a null end
		// timestamp are already excluded by the clause above.
		if (StringUtils.isNotBlank(cursor.lastCheckpointedInteractionOrderingTimestamp)) {
			whereClause.append(" AND (")
					.append("I.")
					.append(FIELD_END_TIMESTAMP)
					.append(" > ")
					.append(quoteSqlLiteral(cursor.lastCheckpointedInteractionOrderingTimestamp));
			// Without a checkpointed id only strictly later timestamps are taken, so other rows
			// sharing the checkpoint timestamp are skipped.
			if (StringUtils.isNotBlank(cursor.lastCheckpointedInteractionId)) {
				whereClause.append(" OR (")
						.append("I.")
						.append(FIELD_END_TIMESTAMP)
						.append(" = ")
						.append(quoteSqlLiteral(cursor.lastCheckpointedInteractionOrderingTimestamp))
						.append(" AND I.")
						.append(FIELD_ID)
						.append(" > ")
						.append(quoteSqlLiteral(cursor.lastCheckpointedInteractionId))
						.append(")");
			}
			whereClause.append(")");
		} else if (StringUtils.isNotBlank(cursor.firstFetchLowerBoundOrderingTimestamp)) {
			whereClause.append(" AND I.")
					.append(FIELD_END_TIMESTAMP)
					.append(" > ")
					.append(quoteSqlLiteral(cursor.firstFetchLowerBoundOrderingTimestamp));
		}

		return whereClause.toString();
	}

	/**
	 * The EXISTS clause keeps only interactions whose session has an AGENT-role participant with
	 * this agent's API name. ordering_timestamp is the end timestamp, the same column the window
	 * predicate filters on. The sort order therefore agrees with the keyset window, and the last
	 * row of a batch holds values that fit the checkpoint branch.
	 */
	private static String buildInteractionsSqlTemplate(String agentDeveloperName) {
		return """
				SELECT
				    I.%s AS interaction_id,
				    I.%s AS session_id,
				    I.%s AS previous_interaction_id,
				    I.%s AS ordering_timestamp,
				    I.%s AS started_at,
				    I.%s AS ended_at,
				    I.%s AS topic_api_name
				FROM %s I
				WHERE EXISTS (
				    SELECT 1
				    FROM %s P
				    WHERE P.%s = I.%s
				      AND P.%s = %s
				      AND P.%s = 'AGENT'
				) AND I.%s = 'TURN'
				  AND %s
				ORDER BY ordering_timestamp ASC, interaction_id ASC
				LIMIT %s
				""".formatted(
				FIELD_ID,
				FIELD_AGENT_SESSION_ID,
				FIELD_PREVIOUS_INTERACTION_ID,
				FIELD_END_TIMESTAMP,
				FIELD_START_TIMESTAMP,
				FIELD_END_TIMESTAMP,
				FIELD_TOPIC_API_NAME,
				INTERACTION_ENTITY,
				PARTICIPANT_ENTITY,
				FIELD_AGENT_SESSION_ID,
				FIELD_AGENT_SESSION_ID,
				FIELD_AGENT_API_NAME,
				quoteSqlLiteral(agentDeveloperName),
				FIELD_AGENT_SESSION_PARTICIPANT_ROLE,
				FIELD_AGENT_INTERACTION_TYPE,
				INTERACTION_WINDOW_PREDICATE_TOKEN,
				INTERACTION_LIMIT_TOKEN
		);
	}

	/**
	 * Builds the Session Tracing session-lineage SQL template for previous-session lookup.
	 */
	public static String buildSessionsBySessionIdsSqlTemplate() {
		// Looks up each listed session's previous session id; SESSION_IDS_TOKEN must be replaced
		// with a list of quoted ids before running.
		return """
				SELECT
				    %s AS session_id,
				    %s AS previous_session_id
				FROM %s
				WHERE %s IN (%s)
				ORDER BY session_id ASC
				""".formatted(
				FIELD_ID,
				FIELD_PREVIOUS_SESSION_ID,
				SESSION_ENTITY,
				FIELD_ID,
				SESSION_IDS_TOKEN
		);
	}

	/**
	 * Builds the Session Tracing messages SQL template for a subset of interactions.
	 */
	public static String buildMessagesByInteractionIdsSqlTemplate() {
		// Within each interaction, messages come in sent order with the id as a tie-breaker, so
		// rows sharing a timestamp still have a stable order.
		return """
				SELECT
				    %s AS interaction_id,
				    %s AS session_participant_id,
				    %s AS message_type,
				    %s AS content
				FROM %s
				WHERE %s IN (%s)
				ORDER BY interaction_id ASC, %s ASC, %s ASC
				""".formatted(
				FIELD_AGENT_INTERACTION_ID,
				FIELD_AGENT_SESSION_PARTICIPANT_ID,
				FIELD_AGENT_INTERACTION_MESSAGE_TYPE,
				FIELD_CONTENT_TEXT,
				MESSAGE_ENTITY,
				FIELD_AGENT_INTERACTION_ID,
				INTERACTION_IDS_TOKEN,
				FIELD_MESSAGE_SENT_TIMESTAMP,
				FIELD_ID
		);
	}

	/**
	 * Builds the Session Tracing steps SQL template for a subset of interactions.
	 */
	public static String buildStepsByInteractionIdsSqlTemplate() {
		// Selects only the error text per step, ordered by start time then id within each
		// interaction, so which erroring step comes first is repeatable.
		return """
				SELECT
				    %s AS interaction_id,
				    %s AS error_message
				FROM %s
				WHERE %s IN (%s)
				ORDER BY interaction_id ASC, %s ASC, %s ASC
				""".formatted(
				FIELD_AGENT_INTERACTION_ID,
				FIELD_ERROR_MESSAGE_TEXT,
				STEP_ENTITY,
				FIELD_AGENT_INTERACTION_ID,
				INTERACTION_IDS_TOKEN,
				FIELD_START_TIMESTAMP,
				FIELD_ID
		);
	}

	/**
	 * Builds the Session Tracing participants SQL template for a subset of sessions.
	 */
	public static String buildParticipantsBySessionIdsSqlTemplate() {
		// Returns participants of every role, agent and user alike; the participant_role column
		// lets the caller tell them apart.
		return """
				SELECT
				    %s AS session_participant_id,
				    %s AS session_id,
				    %s AS agent_version_api_name,
				    %s AS agent_type,
				    %s AS participant_role,
				    %s AS participant_id
				FROM %s
				WHERE %s IN (%s)
				ORDER BY session_id ASC, session_participant_id ASC
				""".formatted(
				FIELD_ID,
				FIELD_AGENT_SESSION_ID,
				FIELD_AGENT_VERSION_API_NAME,
				FIELD_AGENT_TYPE,
				FIELD_AGENT_SESSION_PARTICIPANT_ROLE,
				FIELD_PARTICIPANT_ID,
				PARTICIPANT_ENTITY,
				FIELD_AGENT_SESSION_ID,
				SESSION_IDS_TOKEN
		);
	}

	/**
	 * Builds the Session Tracing Generative AI usage SQL template for a subset of interactions.
	 */
	public static String buildGenerativeAiUsageByInteractionIdsSqlTemplate() {
		// The aliases here match the SerializedName keys of AgentforceGenerativeAiUsage.
		return """
				SELECT
				    %s AS usage_id,
				    %s AS interaction_id,
				    %s AS trace_id,
				    %s AS span_id,
				    %s AS is_metered,
				    %s AS metering_skip_reason,
				    %s AS usage_type,
				    %s AS unit_type,
				    %s AS usage_quantity,
				    %s AS tier_qualifier
				FROM %s
				WHERE %s IN (%s)
				ORDER BY interaction_id ASC, usage_id ASC
				""".formatted(
				FIELD_USAGE_ID,
				FIELD_USAGE_INTERACTION_ID,
				FIELD_USAGE_TRACE_ID,
				FIELD_USAGE_SPAN_ID,
				FIELD_USAGE_IS_METERED,
				FIELD_USAGE_SKIP_REASON,
				FIELD_USAGE_TYPE,
				FIELD_USAGE_UNIT,
				FIELD_USAGE_QUANTITY,
				FIELD_USAGE_TIER_QUALIFIER,
				GENERATIVE_AI_USAGE_ENTITY,
				FIELD_USAGE_INTERACTION_ID,
				INTERACTION_IDS_TOKEN
		);
	}

	/**
	 * Wraps the value in single quotes with backslash escaping. For example, it's becomes 'it\'s'
	 * and C:\ becomes 'C:\\'.
	 */
	private static String quoteSqlLiteral(String value) {
		// Backslashes are escaped first so a trailing backslash cannot swallow the quote escape.
		return "'" + StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "\\'") + "'";
	}
}
