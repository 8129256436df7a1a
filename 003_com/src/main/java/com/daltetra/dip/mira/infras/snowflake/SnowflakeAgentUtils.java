/*
 * Runs Snowflake SQL over a caller-supplied connection wrapper to list agents, describe one agent,
 * switch the session to UTC, build a Snowsight URL prefix and read Cortex agent observability
 * spans. Every _NT method asserts that no transaction is attached, then prepares and logs its
 * query through SnowparkUtils. The private mappers turn result rows into the nested records. Span
 * reading takes two calls: getTraceIdsInStableTimeWindow_NT picks trace ids whose spans have
 * stopped arriving, and getAgentSpans_NT fetches every span row for those ids. All instants are
 * written into queries as UTC text by SNOWFLAKE_TS_FORMAT.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.mira.infras.snowflake.datamodel.RecordAttributes;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.fasterxml.jackson.databind.JsonNode;
import com.daltetra.dss.shadelib.com.fasterxml.jackson.databind.ObjectMapper;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibpoi.org.apache.logging.log4j.util.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowflakeAgentUtils {

    /**
     * The declaration order of these constants sets the SELECT column list in getAgentSpans_NT.
     * mapToSpan reads each column by the constant's name. Adding a constant therefore adds a
     * selected column, and renaming one breaks the read.
     */
    public enum ObservabilityEventsColumns { RECORD, RECORD_ATTRIBUTES, RECORD_TYPE, RESOURCE_ATTRIBUTES, START_TIMESTAMP, TIMESTAMP, TRACE }

    /**
     * Runs SHOW AGENTS IN ACCOUNT and maps every row through mapToAgent, keeping the row order. It
     * returns an empty list when the account has no agents. The ResultSet is closed along with the
     * statement at the end of the try block.
     */
    static @NonNull List<SnowparkAgent> listAgents_NT(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper) throws SQLException {
        // This check runs before any SQL, so a call made inside an attached transaction fails
        // without touching the connection.
        TransactionContext.assertNoAttachedTransaction();

        List<SnowparkAgent> agents = new ArrayList<>();
        String query = "SHOW AGENTS IN ACCOUNT";

        try (PreparedStatement ps = SnowparkUtils.prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                SnowparkAgent agent = mapToAgent(rs);
                agents.add(agent);
            }
        }
        return agents;
    }

    /**
     * Gives an unquoted dotted reference for logs and messages. For example, database DB, schema
     * PUBLIC and name HELPER give "DB.PUBLIC.HELPER". A null agent gives the literal "unknown"
     * instead.
     */
    static @NonNull String buildAgentRef(@Nullable SnowparkAgent agent) {
        if (agent == null) {
            return "unknown";
        }
        return buildAgentRef(agent, UnaryOperator.identity());
    }

    /**
     * Applies partFormatter to each of the three parts on its own before joining them with dots.
     * Callers pass identity for display text and the dialect's identifier quoting for SQL text.
     */
    private static @NonNull String buildAgentRef(
            @NonNull SnowparkAgent agent,
            @NonNull UnaryOperator<String> partFormatter
    ) {
        return String.format(
                "%s.%s.%s",
                partFormatter.apply(agent.databaseName()),
                partFormatter.apply(agent.schemaName()),
                partFormatter.apply(agent.name())
        );
    }

    /**
     * Only the first row of DESCRIBE AGENT is mapped. When there are no rows it throws
     * NotFoundException, and the message names the quoted reference. Malformed JSON in the
     * description columns surfaces as an unchecked Gson parse exception from mapToAgentWithDesc.
     */
    static @NonNull SnowflakeAgentWithDesc describeAgent_NT(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper, SnowparkAgent agent) throws SQLException, NotFoundException {
        TransactionContext.assertNoAttachedTransaction();

        SQLDialect dialect = sqlWrapper.getDialect();
        // Each part is quoted on its own, so a name containing a dot or special characters stays a
        // single identifier instead of being split into extra path parts.
        String qualifiedAgent = buildAgentRef(agent, dialect::quoteIdentifier);
        String query = String.format("DESCRIBE AGENT %s", qualifiedAgent);

        try (PreparedStatement ps = SnowparkUtils.prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                throw new NotFoundException(String.format(
                        "Could not describe Snowflake agent %s because it was not found.",
                        qualifiedAgent
                ));
            }
            return mapToAgentWithDesc(rs, agent);
        }
    }

    /**
     * Runs whatever statement the dialect returns for UTC. It uses execute rather than
     * executeQuery because the statement yields no rows to read.
     */
    static void setUTCTimezone_NT(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        SQLDialect dialect = sqlWrapper.getDialect();
        String query = dialect.useUTCTimezone();

        try (PreparedStatement ps = SnowparkUtils.prepareStatementAndLogQuery(sqlWrapper, query)) {
            ps.execute();
        }
    }

    static @Nullable String resolveSnowsightProviderUrlPrefix_NT(SQLConnectionProvider.SQLConnectionWrapper sqlWrapper) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        String query = "SELECT CURRENT_ACCOUNT(), CURRENT_REGION()";
        try (PreparedStatement ps = SnowparkUtils.prepareStatementAndLogQuery(sqlWrapper, query);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            // trimToNull turns a whitespace-only account into null, so the blank check below
            // rejects it.
            String accountLocator = StringUtils.trimToNull(rs.getString(1));
            String region = normalizeSnowsightRegion(rs.getString(2));
            if (Strings.isBlank(accountLocator) || Strings.isBlank(region)) {
                return null;
            }
            // Locale.ROOT keeps the lowercasing independent of the JVM's default locale.
            return String.format("https://app.snowflake.com/%s/%s", region, accountLocator.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Returns the distinct trace ids that have SPAN rows in [start, now) and whose latest span in
     * that window falls before stableEnd. For example, with start 10:00, stableEnd 10:55 and now
     * 11:00, a trace with spans at 10:50 and 10:57 is left out, while a trace whose last span is
     * at 10:40 is kept. A trace still growing is therefore skipped until a later window sees it
     * settle.
     */
    static Set<String> getTraceIdsInStableTimeWindow_NT(
            SQLConnectionProvider.SQLConnectionWrapper sqlWrapper,
            SnowflakeKnownAgent agent,
            Instant start,
            Instant stableEnd,
            Instant now
    ) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        SQLDialect dialect = sqlWrapper.getDialect();

        // Each name part is first quoted as an identifier and then wrapped as a string literal,
        // because the table function receives the agent's database, schema and name as string
        // arguments.
        String query = String.format(
                "SELECT TRACE:trace_id::STRING AS trace_id " +
                        "FROM TABLE(SNOWFLAKE.LOCAL.GET_AI_OBSERVABILITY_EVENTS(%s, %s, %s, 'CORTEX AGENT')) " +
                        "WHERE RECORD_TYPE = 'SPAN' " +
                        "AND TIMESTAMP >= TO_TIMESTAMP_NTZ(%s) " +
                        "AND TIMESTAMP < TO_TIMESTAMP_NTZ(%s) " +
                        "GROUP BY trace_id " +
                        "HAVING MAX(TIMESTAMP) < TO_TIMESTAMP_NTZ(%s)",
                dialect.quoteString(dialect.quoteIdentifier(agent.snowflakeDatabase)),
                dialect.quoteString(dialect.quoteIdentifier(agent.snowflakeSchema)),
                dialect.quoteString(dialect.quoteIdentifier(agent.snowflakeName)),
                dialect.quoteString(SNOWFLAKE_TS_FORMAT.format(start)),
                dialect.quoteString(SNOWFLAKE_TS_FORMAT.format(now)),
                dialect.quoteString(SNOWFLAKE_TS_FORMAT.format(stableEnd))
        );

        Set<String> traceIds = new HashSet<>();
        try (PreparedStatement ps = SnowparkUtils.prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // The column is read as TRACE_ID in upper case because Snowflake folds the
                // unquoted alias trace_id to upper case.
                traceIds.add(rs.getString("TRACE_ID"));
            }
        }
        return traceIds;
    }

    /**
     * Fetches every SPAN row in [start, end) whose trace id is in traceIds, mapping each row with
     * mapToSpan. A null or empty set returns an empty list before any SQL is built, which also
     * avoids an empty IN list. The assertion and the dialect lookup still run first.
     */
    static List<SnowflakeAgentSpan> getAgentSpans_NT(
            SQLConnectionProvider.SQLConnectionWrapper sqlWrapper,
            SnowflakeKnownAgent agent,
            Set<String> traceIds,
            Instant start,
            Instant end
    ) throws SQLException, IOException {
        TransactionContext.assertNoAttachedTransaction();
        SQLDialect dialect = sqlWrapper.getDialect();

        if (traceIds == null || traceIds.isEmpty()) {
            return new ArrayList<>();
        }

        // Each id becomes its own string literal, and the literals are joined with ", ". Two ids
        // therefore give two quoted literals separated by a comma.
        List<String> traceIdsQuoted = new ArrayList<>(traceIds.size());
        for (String traceId : traceIds) {
            traceIdsQuoted.add(dialect.quoteString(traceId));
        }
        String traceIdsIn = String.join(", ", traceIdsQuoted);
        // With the current enum this gives "RECORD, RECORD_ATTRIBUTES, RECORD_TYPE,
        // RESOURCE_ATTRIBUTES, START_TIMESTAMP, TIMESTAMP, TRACE".
        String columnNames = String.join(", ", Arrays.stream(ObservabilityEventsColumns.values()).map(Enum::name).toList());
        String query = String.format(
                "SELECT %s " +
                        "FROM TABLE(SNOWFLAKE.LOCAL.GET_AI_OBSERVABILITY_EVENTS(%s, %s, %s, 'CORTEX AGENT')) " +
                        "WHERE RECORD_TYPE = 'SPAN' " +
                        "AND TRACE:trace_id IN (%s) " +
                        "AND TIMESTAMP >= TO_TIMESTAMP_NTZ(%s) " +
                        "AND TIMESTAMP < TO_TIMESTAMP_NTZ(%s)",
                columnNames,
                dialect.quoteString(dialect.quoteIdentifier(agent.snowflakeDatabase)),
                dialect.quoteString(dialect.quoteIdentifier(agent.snowflakeSchema)),
                dialect.quoteString(dialect.quoteIdentifier(agent.snowflakeName)),
                traceIdsIn,
                dialect.quoteString(SNOWFLAKE_TS_FORMAT.format(start)),
                dialect.quoteString(SNOWFLAKE_TS_FORMAT.format(end))
        );

        List<SnowflakeAgentSpan> snowflakeAgentSpans = new ArrayList<>();
        try (PreparedStatement ps = SnowparkUtils.prepareStatementAndLogQuery(sqlWrapper, query)) {
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // Failures are caught per row. A span whose JSON cannot be parsed is logged at
                // debug level and dropped, and the rest of the batch is still returned.
                try {
                    SnowflakeAgentSpan snowflakeAgentSpan = mapToSpan(rs);
                    snowflakeAgentSpans.add(snowflakeAgentSpan);
                } catch (Exception e) {
                    logger.debugV(
                            e,
                            "Skipping a Snowflake observability span because one of RECORD, RECORD_ATTRIBUTES, RESOURCE_ATTRIBUTES, or TRACE could not be parsed. Check that GET_AI_OBSERVABILITY_EVENTS still returns the expected schema for this agent."
                    );
                }
            }
        }
        return snowflakeAgentSpans;
    }

    /**
     * Reads the SHOW AGENTS columns by their lower-case names. created_on is parsed as UTC into
     * epoch milliseconds, or left null when the parse yields no instant. The display name comes
     * from the display_name field of the PROFILE JSON when that field is present. A missing field,
     * non-JSON text or any other failure is logged and falls back to the technical name.
     */
    private static SnowparkAgent mapToAgent(@NonNull ResultSet rs) throws SQLException {
        String name = rs.getString("name");
        String databaseName = rs.getString("database_name");
        String schemaName = rs.getString("schema_name");
        String owner = rs.getString("owner");
        String comment = rs.getString("comment");
        String profile = rs.getString("profile");
        String createdOnRaw = rs.getString("created_on");
        Instant createdOnInstant = DKUDateUtils.parseSqlDateTimeToInstantOrNull(createdOnRaw, ZoneOffset.UTC);
        Long createdOn = createdOnInstant == null ? null : createdOnInstant.toEpochMilli();
        // This first record, with the name standing in as display name, exists only to build
        // infoAgentRef for the log message below. The returned record is built again once the
        // display name is known.
        SnowparkAgent agent = new SnowparkAgent(createdOn, name, databaseName, schemaName, owner, comment, name);
        String infoAgentRef = buildAgentRef(agent);

        String displayName = name;

        if (Strings.isNotBlank(profile)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode profileNode = mapper.readTree(profile);
                // When display_name is absent, get returns null and asText throws. The catch below
                // handles that case like invalid JSON.
                displayName = profileNode.get("display_name").asText();
            } catch (Exception e) {
                logger.debugV(
                        e,
                        "Could not parse Snowflake agent display name from PROFILE JSON. Falling back to the technical agent name." +
                                "ref={infra_type=snowflake, agent_id=%s__%s__%s, agent_ref=%s}",
                        databaseName,
                        schemaName,
                        name,
                        infoAgentRef
                );
            }
        }
        return new SnowparkAgent(createdOn, name, databaseName, schemaName, owner, comment, displayName);
    }

    /**
     * Parses the agent_spec, versions and aliases columns from JSON text. A SQL NULL column stays
     * null without being parsed. default_version_name is passed through unchanged.
     */
    private static @NonNull SnowflakeAgentWithDesc mapToAgentWithDesc(@NonNull ResultSet rs, SnowparkAgent agent) throws SQLException {
        String agentSpecStr = rs.getString("agent_spec");
        String versionsStr = rs.getString("versions");
        String aliasesStr = rs.getString("aliases");

        JsonObject agentSpec = (agentSpecStr == null) ? null : JsonUtils.getAsJsonObjectOrNull(JsonParser.parseString(agentSpecStr));
        JsonArray versions = (versionsStr == null) ? null : JsonUtils.getAsJsonArrayOrNull(JsonParser.parseString(versionsStr));
        JsonObject aliases = (aliasesStr == null) ? null : JsonUtils.getAsJsonObjectOrNull(JsonParser.parseString(aliasesStr));

        String defaultVersionName = rs.getString("default_version_name");

        return new SnowflakeAgentWithDesc(
                agent,
                agentSpec,
                versions,
                aliases,
                defaultVersionName
        );
    }

    /**
     * Parses the four JSON columns through each record's fromJson, any of which can throw
     * IOException. The two timestamps are parsed as UTC and become null when unparseable.
     * RECORD_TYPE is kept as raw text.
     */
    private static SnowflakeAgentSpan mapToSpan(@NonNull ResultSet rs) throws SQLException, IOException {
        Record record = Record.fromJson(rs.getString(ObservabilityEventsColumns.RECORD.name()));
        RecordAttributes recordAttributes = RecordAttributes.fromJson(rs.getString(ObservabilityEventsColumns.RECORD_ATTRIBUTES.name()));
        String recordType = rs.getString(ObservabilityEventsColumns.RECORD_TYPE.name());
        ResourceAttributes resourceAttributes = ResourceAttributes.fromJson(rs.getString(ObservabilityEventsColumns.RESOURCE_ATTRIBUTES.name()));
        Instant startTimestamp = DKUDateUtils.parseSqlDateTimeToInstantOrNull(rs.getString(ObservabilityEventsColumns.START_TIMESTAMP.name()), ZoneOffset.UTC);
        Instant timestamp = DKUDateUtils.parseSqlDateTimeToInstantOrNull(rs.getString(ObservabilityEventsColumns.TIMESTAMP.name()), ZoneOffset.UTC);
        Trace trace = Trace.fromJson(rs.getString(ObservabilityEventsColumns.TRACE.name()));

        return new SnowflakeAgentSpan(
                record,
                recordAttributes,
                recordType,
                resourceAttributes,
                startTimestamp,
                timestamp,
                trace
        );
    }

    /**
     * createdOn holds epoch milliseconds in UTC, or null when the creation time could not be
     * parsed. displayName equals name unless PROFILE provided display_name.
     */
    public record SnowparkAgent(
            @Nullable Long createdOn,
            @NonNull String name,
            @NonNull String databaseName,
            @NonNull String schemaName,
            @NonNull String owner,
            @NonNull String comment,
            @NonNull String displayName
    ) {}

    public record SnowflakeAgentWithDesc(
            @NonNull SnowparkAgent agent,
            @Nullable JsonObject agentSpec,
            @Nullable JsonArray versions,
            @Nullable JsonObject aliases,
            @Nullable String defaultVersionName
    ) {}

    /**
     * One observability span row. startTimestamp and timestamp may be null when their text could
     * not be parsed, while the parsed JSON parts are always present.
     */
    public record SnowflakeAgentSpan(
            @NonNull Record record,
            @NonNull RecordAttributes recordAttributes,
            @NonNull String recordType,
            @NonNull ResourceAttributes resourceAttributes,
            @Nullable Instant startTimestamp,
            @Nullable Instant timestamp,
            @NonNull Trace trace
    ) {}

    /**
     * fromJson needs a JSON object; JSON null raises an IOException, which is rethrown unchanged
     * by the first catch. Other failures are wrapped in an IOException. A missing status object is
     * replaced by an empty one, so statusCode becomes null instead of failing.
     */
    public record Record(@Nullable String name, @Nullable String statusCode, @Nullable String parentSpanId) {
        public static Record fromJson(String rawRecord) throws IOException {
            try {
                JsonObject recordJsonObj = (JsonObject) JSON.parse(rawRecord, JsonObject.class);

                if (recordJsonObj == null) {
                    throw new IOException("Snowflake observability column RECORD is empty or resolves to JSON null.");
                }

                String name = JsonUtils.getOrNullStr(recordJsonObj, "name");
                String parentSpanId = JsonUtils.getOrNullStr(recordJsonObj, "parent_span_id");

                JsonObject status = JsonUtils.getOrEmptyObj(recordJsonObj, "status");
                String statusCode = JsonUtils.getOrNullStr(status, "code");

                return new Record(name, statusCode, parentSpanId);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Could not parse Snowflake observability column RECORD.", e);
            }
        }
    }

    /**
     * Both ids are required, and a missing one raises IllegalArgumentException. Because the catch
     * takes every Exception, the null-object IOException and that IllegalArgumentException both
     * leave as a wrapping IOException.
     */
    public record Trace(@NonNull String traceId, @NonNull String spanId) {
        public static Trace fromJson(String rawTrace) throws IOException {
            try {
                JsonObject traceJsonObj = (JsonObject) JSON.parse(rawTrace, JsonObject.class);

                if (traceJsonObj == null) {
                    throw new IOException("Snowflake observability column TRACE is empty or resolves to JSON null.");
                }

                String traceId = JsonUtils.getOrNullStr(traceJsonObj, "trace_id");
                String spanId = JsonUtils.getOrNullStr(traceJsonObj, "span_id");

                if (spanId == null || traceId == null) {
                    throw new IllegalArgumentException("Snowflake observability column TRACE is missing required fields 'span_id' and/or 'trace_id'");
                }

                return new Trace(traceId, spanId);
            } catch (Exception e) {
                throw new IOException("Could not parse Snowflake observability column TRACE.", e);
            }
        }
    }

    /**
     * The attribute keys are the dotted names such as "snow.user.id", handed whole to JsonUtils.
     * Any field may be null, but a null or unparseable column raises a wrapping IOException from
     * fromJson.
     */
    public record ResourceAttributes(
            @Nullable Long snowSessionRolePrimaryId,
            @Nullable String snowSessionRolePrimaryName,
            @Nullable Long snowUserId,
            @Nullable String snowUserName
    ) {
        public static ResourceAttributes fromJson(String rawResourceAttributes) throws IOException {
            try {
                JsonObject resourceAttributesJsonObj = (JsonObject) JSON.parse(rawResourceAttributes, JsonObject.class);

                if (resourceAttributesJsonObj == null) {
                    throw new IOException("Snowflake observability column RESOURCE_ATTRIBUTES is empty or resolves to JSON null.");
                }

                return new ResourceAttributes(
                        JsonUtils.getAsLongOrNull(resourceAttributesJsonObj, "snow.session.role.primary.id"),
                        JsonUtils.getOrNullStr(resourceAttributesJsonObj, "snow.session.role.primary.name"),
                        JsonUtils.getAsLongOrNull(resourceAttributesJsonObj, "snow.user.id"),
                        JsonUtils.getOrNullStr(resourceAttributesJsonObj, "snow.user.name")
                );
            } catch (Exception e) {
                throw new IOException("Could not parse Snowflake observability column RESOURCE_ATTRIBUTES.", e);
            }
        }
    }

    /**
     * Always prints nine fractional digits after a decimal point. An instant 1.5 s past a whole
     * minute therefore prints its seconds as "01.500000000". The UTC zone is required because an
     * Instant carries no calendar fields to format without one.
     */
    private static final DateTimeFormatter SNOWFLAKE_TS_FORMAT = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd HH:mm:ss")
            .appendFraction(ChronoField.NANO_OF_SECOND, 9, 9, true)
            .toFormatter()
            .withZone(ZoneOffset.UTC);
    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.snowflake.snowflakeutilsforagents");

    /**
     * Returns null for null or blank input. Only the first matching cloud prefix is removed. For
     * example, "X.AZURE_EASTUS2" keeps "AZURE_EASTUS2" after the last dot, drops "AZURE_" and
     * yields "eastus2". "AWS_US_WEST_2" yields "us-west-2".
     */
    private static String normalizeSnowsightRegion(String rawRegion) {
        String region = StringUtils.trimToNull(rawRegion);
        if (region == null) {
            return null;
        }

        // returns a DNS-style region string without cloud platform segment of AWS/GCP/AZURE
        int dotIndex = region.lastIndexOf('.');
        if (dotIndex >= 0) {
            region = region.substring(dotIndex + 1);
        }
        if (region.startsWith("AWS_")) {
            region = region.substring("AWS_".length());
        } else if (region.startsWith("AZURE_")) {
            region = region.substring("AZURE_".length());
        } else if (region.startsWith("GCP_")) {
            region = region.substring("GCP_".length());
        }

        // Underscores become hyphens and letters are lowercased with Locale.ROOT, which produces
        // the hostname-style segment that Snowsight URLs use.
        return region.toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
