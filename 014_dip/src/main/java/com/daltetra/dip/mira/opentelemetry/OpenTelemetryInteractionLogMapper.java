/*
 * Turns one reconstructed OTLP trace into interaction-log rows, one row for each unified trace
 * that OtlpUnifiedTraceConverter.convertAll extracts from its DSS trace. projectAll runs the
 * conversion and calls projectOne for each unified trace. projectOne reads identifiers, times,
 * messages and failure state, writes defaults back into the unified trace's attributes, and fills
 * a fresh Row through put overloads that skip null values. Failure detection and error-response
 * building walk span trees depth-first through their "children" arrays. getSchemaTemplate declares
 * the extra otel columns that these rows fill.
 */
package com.daltetra.dip.mira.opentelemetry;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.universaltrace.OtlpUnifiedTraceConverter;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Maps a reconstructed OTLP trace into Mira interaction-log rows.
 */
public final class OpenTelemetryInteractionLogMapper {
    /**
     * Written into the AGENT_TYPE column of every projected row.
     */
    public static final String AGENT_TYPE = "OPENTELEMETRY";

    /**
     * These names must match both the columns added in getSchemaTemplate and the columns written
     * at the end of projectOne.
     */
    public static final String OTEL_TRACE_ID_COLUMN = "otel_trace_id";
    public static final String OTEL_SERVICE_NAME_COLUMN = "otel_service_name";
    public static final String OTEL_SERVICE_INSTANCE_ID_COLUMN = "otel_service_instance_id";
    public static final String OTEL_RESOURCE_COLUMN = "otel_resource";
    public static final String OTEL_RESOURCES_COLUMN = "otel_resources";
    public static final String OTEL_ROOT_SPAN_NAME_COLUMN = "otel_root_span_name";
    public static final String OTEL_SPAN_COUNT_COLUMN = "otel_span_count";

    private static final String SUCCESS_STATUS = "SUCCESS";
    private static final String FAILED_STATUS = "FAILED";

    private OpenTelemetryInteractionLogMapper() {}

    /**
     * Returns the interaction-log schema extended with the OpenTelemetry columns.
     */
    public static @NonNull Schema getSchemaTemplate() {
        // The seven otel columns are appended to the shared template; span count is BIGINT because
        // it is written as a long, while every other otel column holds a string or serialized
        // JSON.
        Schema schema = DamInteractionLoggingDatasetHelper.getExternalExpectedSchemaTemplate();
        schema.addColumn(OTEL_TRACE_ID_COLUMN, Type.STRING);
        schema.addColumn(OTEL_SERVICE_NAME_COLUMN, Type.STRING);
        schema.addColumn(OTEL_SERVICE_INSTANCE_ID_COLUMN, Type.STRING);
        schema.addColumn(OTEL_RESOURCE_COLUMN, Type.STRING);
        schema.addColumn(OTEL_RESOURCES_COLUMN, Type.STRING);
        schema.addColumn(OTEL_ROOT_SPAN_NAME_COLUMN, Type.STRING);
        schema.addColumn(OTEL_SPAN_COUNT_COLUMN, Type.BIGINT);
        return schema;
    }

    /**
     * Projects the first supported agent interaction in the trace.
     */
    public static @NonNull ProjectedInteraction project(
            @NonNull String infraName,
            @NonNull String agentId,
            OpenTelemetryToDSSTraceConversionService.@NonNull ReconstructedTrace trace,
            @NonNull StreamRowFactory rowFactory,
            @NonNull StreamColumnFactory columnFactory) {
        // Throws when projectAll returns an empty list, which happens exactly when the converter
        // yields no unified traces.
        return projectAll(infraName, agentId, trace, rowFactory, columnFactory)
                .stream()
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("OTLP trace does not use a supported agent semantic convention"));
    }

    /**
     * Projects every Mira agent interaction found in the trace.
     */
    public static @NonNull List<ProjectedInteraction> projectAll(
            @NonNull String infraName,
            @NonNull String agentId,
            OpenTelemetryToDSSTraceConversionService.@NonNull ReconstructedTrace trace,
            @NonNull StreamRowFactory rowFactory,
            @NonNull StreamColumnFactory columnFactory) {
        JsonObject dssTrace = trace.dssTrace;
        List<JsonObject> unifiedTraces = OtlpUnifiedTraceConverter.convertAll(dssTrace);
        // No unified traces means the trace holds no supported interaction, and an empty immutable
        // list is returned.
        if (unifiedTraces.isEmpty()) {
            return List.of();
        }

        List<ProjectedInteraction> interactions = new ArrayList<>();
        for (JsonObject unifiedTrace : unifiedTraces) {
            // The flag is true only when exactly one unified trace exists; projectOne then also
            // searches the whole DSS trace for failures and error details.
            interactions.add(projectOne(infraName, agentId, trace, unifiedTrace, unifiedTraces.size() == 1, rowFactory, columnFactory));
        }
        // List.copyOf hands callers an unmodifiable list.
        return List.copyOf(interactions);
    }

    private static ProjectedInteraction projectOne(
            String infraName,
            String agentId,
            OpenTelemetryToDSSTraceConversionService.ReconstructedTrace trace,
            JsonObject unifiedTrace,
            boolean onlyInteraction,
            StreamRowFactory rowFactory,
            StreamColumnFactory columnFactory) {

        JsonObject dssTrace = trace.dssTrace;

        JsonObject rootAttributes = getObject(unifiedTrace, "attributes");
        String reportedConversationId = getString(rootAttributes, "conversationId");
        // A synthetic id is used only when no conversation id was reported and a trace id exists;
        // for example, a missing conversationId with trace id "t1" yields the id derived from
        // "t1". When both are blank, the reported value is kept as it is.
        boolean syntheticConversationId = StringUtils.isBlank(reportedConversationId) && StringUtils.isNotBlank(trace.traceId);
        String conversationId = syntheticConversationId
                ? MiraInteractionLogRowUtils.syntheticOtelConversationId(trace.traceId)
                : reportedConversationId;
        // With no interactionId attribute, the OTLP trace id identifies the interaction.
        String interactionId = firstNonBlank(getString(rootAttributes, "interactionId"), trace.traceId);
        // The userId attribute wins; otherwise the resource keys are tried in the order listed.
        String user = firstNonBlank(
                getString(rootAttributes, "userId"),
                findProperty(trace.resource, "user.id", "enduser.id", "gen_ai.user.id"));
        String agentVersion = getString(rootAttributes, "agentVersion");

        // This object is written into, and unifiedTrace is serialized only later, so the added
        // members reach the TRACE column and the returned ProjectedInteraction.
        JsonObject enrichedRootAttributes = MiraUnifiedTraceUtils.getOrCreateObject(unifiedTrace, "attributes");
        // A member that already exists is kept, even a blank one, so a present but blank
        // conversationId is not replaced by the synthetic id.
        addStringIfAbsent(enrichedRootAttributes, "conversationId", conversationId);
        if (syntheticConversationId) {
            enrichedRootAttributes.addProperty("conversationIdSynthetic", true);
            enrichedRootAttributes.addProperty("conversationIdSource", "otel.trace_id");
        }
        addStringIfAbsent(enrichedRootAttributes, "userId", user);

        JsonObject inputs = getObject(unifiedTrace, "inputs");
        JsonArray inputMessages = getArray(inputs, "messages");
        JsonObject outputs = getObject(unifiedTrace, "outputs");
        JsonElement outputMessage = outputs == null ? null : outputs.get("message");

        // Empty message arrays and JSON null outputs become null, which leaves the matching
        // columns unset.
        String cleanInput = inputMessages == null || inputMessages.isEmpty() ? null : JSON.json(inputMessages);
        String cleanOutput = outputMessage == null || outputMessage.isJsonNull() ? null : JSON.json(outputMessage);

        // Times from the unified trace win; the reconstructed trace's times are the fallback.
        String beginTime = firstNonBlank(getString(unifiedTrace, "begin"), trace.startTime);
        String endTime = firstNonBlank(getString(unifiedTrace, "end"), trace.endTime);
        // When no duration can be computed this is null, and the DURATION column stays unset.
        Long durationMs = MiraInteractionLogRowUtils.computeDurationMillis(beginTime, endTime);

        // The interaction's tree is searched through all children. The original trace is searched
        // too only when it holds this interaction alone. A failure in any searched span marks the
        // whole interaction FAILED.
        JsonObject failureSource = onlyInteraction ? dssTrace : null;
        // The search stops at the first failure found; with a null failureSource only the
        // interaction's own tree counts.
        boolean failed = containsFailure(unifiedTrace) || containsFailure(failureSource);
        String status = failed ? FAILED_STATUS : SUCCESS_STATUS;
        String errorResponse = failed ? buildErrorResponse(unifiedTrace, failureSource) : null;

        // A missing DSS trace leaves the ORIGINAL_TRACE column unset.
        String dssTraceJson = dssTrace == null ? null : JSON.json(dssTrace);
        String unifiedTraceJson = JSON.json(unifiedTrace);

        // Every put overload except the one for a primitive long skips null values, so missing
        // data leaves a column absent instead of writing a null.
        Row row = rowFactory.row();
        put(row, columnFactory, BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key, infraName);
        put(row, columnFactory, LLMInteractionLogColumn.AGENT_ID.key, agentId);
        put(row, columnFactory, LLMInteractionLogColumn.AGENT_VERSION.key, agentVersion);
        put(row, columnFactory, LLMInteractionLogColumn.AGENT_TYPE.key, AGENT_TYPE);
        put(row, columnFactory, LLMInteractionLogColumn.USER.key, user);
        put(row, columnFactory, LLMInteractionLogColumn.CONVERSATION_ID.key, conversationId);
        put(row, columnFactory, LLMInteractionLogColumn.INTERACTION_ID.key, interactionId);
        put(row, columnFactory, LLMInteractionLogColumn.BEGIN_TIME.key, beginTime);
        put(row, columnFactory, LLMInteractionLogColumn.END_TIME.key, endTime);
        put(row, columnFactory, LLMInteractionLogColumn.DURATION.key, durationMs);
        put(row, columnFactory, LLMInteractionLogColumn.STATUS.key, status);
        put(row, columnFactory, LLMInteractionLogColumn.INPUT_MESSAGES.key, cleanInput);
        put(row, columnFactory, LLMInteractionLogColumn.RESPONSE.key, cleanOutput);
        put(row, columnFactory, LLMInteractionLogColumn.ERROR_RESPONSE.key, errorResponse);
        // The end time also serves as the trace ingestion time.
        put(row, columnFactory, BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key, endTime);
        put(row, columnFactory, BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key, dssTraceJson);
        put(row, columnFactory, BaseInteractionLogHandler.DamCommonColumn.TRACE.key, unifiedTraceJson);

        put(row, columnFactory, OTEL_TRACE_ID_COLUMN, trace.traceId);
        put(row, columnFactory, OTEL_SERVICE_NAME_COLUMN, trace.serviceName);
        put(row, columnFactory, OTEL_SERVICE_INSTANCE_ID_COLUMN, trace.serviceInstanceId);
        put(row, columnFactory, OTEL_RESOURCE_COLUMN, trace.resource == null ? null : JSON.json(trace.resource));
        put(row, columnFactory, OTEL_RESOURCES_COLUMN, trace.resources == null ? null : JSON.json(trace.resources));
        // Falls back to the DSS trace's "name" member when the reconstructed trace has no root
        // span name.
        put(row, columnFactory, OTEL_ROOT_SPAN_NAME_COLUMN, firstNonBlank(trace.rootSpanName, getString(dssTrace, "name")));
        put(row, columnFactory, OTEL_SPAN_COUNT_COLUMN, trace.spanCount);

        return new ProjectedInteraction(row, unifiedTrace, interactionId, infraName, agentId);
    }

    /**
     * A null value leaves the column unset.
     */
    private static void put(Row row, StreamColumnFactory columnFactory, String columnName, @Nullable String value) {
        if (value != null) {
            row.put(columnFactory.column(columnName), value);
        }
    }

    private static void put(Row row, StreamColumnFactory columnFactory, String columnName, @Nullable Long value) {
        if (value != null) {
            row.put(columnFactory.column(columnName), value.longValue());
        }
    }

    /**
     * A primitive long always has a value, so this overload always writes.
     */
    private static void put(Row row, StreamColumnFactory columnFactory, String columnName, long value) {
        row.put(columnFactory.column(columnName), value);
    }

    /**
     * Adds the member only when it is absent and the value is not blank; an existing member is
     * never overwritten.
     */
    private static void addStringIfAbsent(JsonObject object, String memberName, @Nullable String value) {
        if (!object.has(memberName) && StringUtils.isNotBlank(value)) {
            object.addProperty(memberName, value);
        }
    }

    /**
     * Keys are tried in order and the first non-blank value wins; for example, "user.id" blank and
     * "enduser.id" = "u1" gives "u1". A null object yields null.
     */
    private static @Nullable String findProperty(@Nullable JsonObject object, String... keys) {
        if (object == null) {
            return null;
        }
        for (String key : keys) {
            String value = MiraJSONUtils.getString(object, key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * A span fails if its attributes carry an error or exception type or message, if its status
     * code is "ERROR" or "STATUS_CODE_ERROR" in any case or exactly "2", or if outputs.error is
     * present; otherwise its children are checked recursively.
     */
    private static boolean containsFailure(@Nullable JsonObject span) {
        if (span == null) {
            return false;
        }

        JsonObject attributes = getObject(span, "attributes");
        if (StringUtils.isNotBlank(findProperty(
                attributes,
                "error.type",
                "error.message",
                "exception.type",
                "exception.message"))) {
            return true;
        }

        String statusCode = findProperty(attributes, "otel.status_code", "status.code");
        if ("ERROR".equalsIgnoreCase(statusCode)
                || "STATUS_CODE_ERROR".equalsIgnoreCase(statusCode)
                || "2".equals(statusCode)) {
            return true;
        }

        JsonObject outputs = getObject(span, "outputs");
        // Any non-null error value counts, including an empty object or an empty string.
        if (outputs != null && outputs.has("error") && !outputs.get("error").isJsonNull()) {
            return true;
        }

        JsonArray children = getArray(span, "children");
        if (children != null) {
            for (JsonElement child : children) {
                // Children that are not JSON objects are skipped.
                if (child.isJsonObject() && containsFailure(child.getAsJsonObject())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static @Nullable String buildErrorResponse(JsonObject unifiedTrace, @Nullable JsonObject dssTrace) {
        // The priority runs as follows: output-error fields in the interaction's tree, then its
        // error attributes, then the same two in the DSS trace, and status codes last. For
        // example, an output error {"code":"E1"} beats an error.type attribute.
        String errorCode = firstNonBlank(
                findOutputErrorProperty(unifiedTrace, "errorCode", "code", "errorType", "type"),
                findAttributeRecursively(unifiedTrace, "error.type", "exception.type"),
                findOutputErrorProperty(dssTrace, "errorCode", "code", "errorType", "type"),
                findAttributeRecursively(dssTrace, "error.type", "exception.type"),
                findAttributeRecursively(unifiedTrace, "otel.status_code", "status.code"),
                findAttributeRecursively(dssTrace, "otel.status_code", "status.code"));

        String errorMessage = firstNonBlank(
                findOutputErrorProperty(unifiedTrace, "errorMessage", "message"),
                findAttributeRecursively(
                        unifiedTrace,
                        "error.message",
                        "exception.message",
                        "otel.status_message",
                        "status.message"),
                findOutputErrorProperty(dssTrace, "errorMessage", "message"),
                findAttributeRecursively(
                        dssTrace,
                        "error.message",
                        "exception.message",
                        "otel.status_message",
                        "status.message"),
                findOutputErrorValue(unifiedTrace),
                findOutputErrorValue(dssTrace));

        JsonObject errorResponse = new JsonObject();
        if (StringUtils.isNotBlank(errorCode)) {
            errorResponse.addProperty("errorCode", errorCode);
        }
        if (StringUtils.isNotBlank(errorMessage)) {
            errorResponse.addProperty("errorMessage", errorMessage);
        }
        // Returns null when neither a code nor a message was found, so the ERROR_RESPONSE column
        // stays unset.
        return errorResponse.size() == 0 ? null : JSON.json(errorResponse);
    }

    /**
     * Pre-order depth-first search: a span's own attributes are checked before its children, and
     * the first non-blank match is returned.
     */
    private static @Nullable String findAttributeRecursively(@Nullable JsonObject span, String... keys) {
        if (span == null) {
            return null;
        }

        String value = findProperty(getObject(span, "attributes"), keys);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        JsonArray children = getArray(span, "children");
        if (children != null) {
            for (JsonElement child : children) {
                if (child.isJsonObject()) {
                    value = findAttributeRecursively(child.getAsJsonObject(), keys);
                    if (StringUtils.isNotBlank(value)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only object-valued output errors are read here; primitive or array errors are left to
     * findOutputErrorValue.
     */
    private static @Nullable String findOutputErrorProperty(@Nullable JsonObject span, String... keys) {
        JsonElement error = getOutputError(span);
        if (error != null && error.isJsonObject()) {
            String value = findProperty(error.getAsJsonObject(), keys);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }

        // A null span yields a null children array, so recursion on a null DSS trace ends here
        // with null.
        JsonArray children = getArray(span, "children");
        if (children != null) {
            for (JsonElement child : children) {
                if (child.isJsonObject()) {
                    String value = findOutputErrorProperty(child.getAsJsonObject(), keys);
                    if (StringUtils.isNotBlank(value)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    private static @Nullable String findOutputErrorValue(@Nullable JsonObject span) {
        JsonElement error = getOutputError(span);
        if (error != null) {
            // A primitive error such as "boom" or 500 becomes its string form, "boom" or "500";
            // objects and arrays are serialized to JSON.
            if (error.isJsonPrimitive()) {
                return error.getAsString();
            }
            if (error.isJsonObject() || error.isJsonArray()) {
                return JSON.json(error);
            }
        }

        JsonArray children = getArray(span, "children");
        if (children != null) {
            for (JsonElement child : children) {
                if (child.isJsonObject()) {
                    String value = findOutputErrorValue(child.getAsJsonObject());
                    if (StringUtils.isNotBlank(value)) {
                        return value;
                    }
                }
            }
        }
        return null;
    }

    private static @Nullable JsonElement getOutputError(@Nullable JsonObject span) {
        JsonObject outputs = getObject(span, "outputs");
        JsonElement error = outputs == null ? null : outputs.get("error");
        // An error set to JSON null is treated the same as an absent error.
        return error == null || error.isJsonNull() ? null : error;
    }

    private static @Nullable JsonObject getObject(@Nullable JsonObject object, String memberName) {
        JsonElement member = object == null ? null : object.get(memberName);
        // A member of the wrong JSON type is treated as missing instead of throwing.
        return member != null && member.isJsonObject() ? member.getAsJsonObject() : null;
    }

    private static @Nullable JsonArray getArray(@Nullable JsonObject object, String memberName) {
        JsonElement member = object == null ? null : object.get(memberName);
        return member != null && member.isJsonArray() ? member.getAsJsonArray() : null;
    }

    private static @Nullable String getString(@Nullable JsonObject object, String memberName) {
        return object == null ? null : MiraJSONUtils.getString(object, memberName);
    }

    private static @Nullable String firstNonBlank(@Nullable String... values) {
        return MiraInteractionLogRowUtils.firstNonBlank(values);
    }

    /**
     * Pairs the filled row with the enriched unified trace, the resolved interaction id, and the
     * infra and agent ids that were passed in.
     */
    public record ProjectedInteraction(
            Row row,
            JsonObject unifiedTrace,
            String interactionId,
            String infraName,
            String agentId) {
    }
}
