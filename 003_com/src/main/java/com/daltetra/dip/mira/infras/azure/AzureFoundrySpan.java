/*
 * Turns one Azure Monitor log row into a span and then into a JSON trace node. The constructor
 * reads the row's column values and parses the Properties JSON, merging the gen-AI content columns
 * into it. It then derives ids, model, times, messages, usage and finish reasons by trying several
 * columns and property keys in a fixed priority order. toTraceNode only reads these final fields,
 * so every fallback choice is made once, at construction. The private helpers just forward to
 * AzureFoundryLogUtils.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsTableRow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

class AzureFoundrySpan {
    final JsonObject properties;
    final JsonObject measurements;
    final String id;
    final String parentId;
    final String name;
    final String data;
    final String dependencyType;
    final String agentKey;
    final String responseId;
    final String conversationId;
    final String userId;
    final String operationId;
    final String operationName;
    final String resultCode;
    final String model;
    final Boolean success;
    final OffsetDateTime startTime;
    final OffsetDateTime endTime;
    final JsonElement inputMessages;
    final JsonElement outputMessages;
    final JsonObject usageMetadata;
    /**
     * Keeps insertion order and drops repeats: reasons from the two finish-reason properties come
     * first, then those found in output messages, and toTraceNode emits them in that order.
     */
    final LinkedHashSet<String> finishReasons = new LinkedHashSet<>();

    /**
     * Reads the row into a map from column name to value and hands it to the map constructor,
     * where all parsing happens.
     */
    AzureFoundrySpan(LogsTableRow row) {
        this(AzureFoundryLogUtils.readRowValues(row));
    }

    AzureFoundrySpan(Map<String, Object> values) {
        JsonObject parsedProperties = MiraJSONUtils.parseJsonObject(getString(values, "Properties"));
        // When parsing gives null, an empty object is used instead, so the property additions and
        // lookups below always have an object to work on.
        this.properties = parsedProperties == null ? new JsonObject() : parsedProperties;
        // Copies each non-blank content column into properties under its mapped key, replacing any
        // property of that name. This must run before the message lookups below, so that content
        // held in separate columns is found there.
        for (var contentColumn : AzureFoundryLogUtils.GEN_AI_CONTENT_COLUMNS.entrySet()) {
            String content = StringUtils.trimToNull(getString(values, contentColumn.getKey()));
            if (content != null) {
                properties.addProperty(contentColumn.getValue(), content);
            }
        }
        // Unlike properties, measurements stays null when parsing gives null, and is passed to
        // buildUsageMetadata as is.
        this.measurements = MiraJSONUtils.parseJsonObject(getString(values, "Measurements"));

        // The span id falls back to OperationId and then TraceId, so a row with a blank Id still
        // gets an identifier when either of those is set.
        this.id = firstNonBlank(getString(values, "Id"), getString(values, "OperationId"), getString(values, "TraceId"));
        this.parentId = StringUtils.trimToNull(getString(values, "ParentId"));
        // The name tries Name, then Data, then OperationName, taking the first non-blank one.
        this.name = firstNonBlank(getString(values, "Name"), getString(values, "Data"), getString(values, "OperationName"));
        this.data = StringUtils.trimToNull(getString(values, "Data"));
        this.dependencyType = StringUtils.trimToNull(getString(values, "DependencyType"));
        this.agentKey = getStringProperty(properties, "gen_ai.agent.id");
        this.responseId = getStringProperty(properties, "gen_ai.response.id");
        // Property keys are tried in order: gen_ai.conversation.id, then conversation.id, then
        // session.id.
        this.conversationId = firstNonBlank(
                getStringProperty(properties, "gen_ai.conversation.id"),
                getStringProperty(properties, "conversation.id"),
                getStringProperty(properties, "session.id")
        );
        this.userId = firstNonBlank(
                getStringProperty(properties, "user.id"),
                getString(values, "UserId"),
                getString(values, "UserAuthenticatedId")
        );
        this.operationId = StringUtils.trimToNull(getString(values, "OperationId"));
        // The last fallback is this span's trimmed data field, so this assignment has to stay
        // after data is set.
        this.operationName = firstNonBlank(
                getString(values, "OperationName"),
                getStringProperty(properties, "gen_ai.operation.name"),
                this.data
        );
        this.resultCode = StringUtils.trimToNull(getString(values, "ResultCode"));
        // The DkuModelName column wins over any property. Among properties, gen_ai response model
        // beats gen_ai request model, followed by the three llm.* keys in the order listed.
        this.model = firstNonBlank(
                getString(values, "DkuModelName"),
                getStringProperty(properties, "gen_ai.response.model"),
                getStringProperty(properties, "gen_ai.request.model"),
                getStringProperty(properties, "llm.response.model_name"),
                getStringProperty(properties, "llm.model_name"),
                getStringProperty(properties, "llm.request.model_name")
        );
        this.success = getBoolean(values, "Success");
        this.startTime = getDateTime(values, "TimeGenerated");

        // End time is start time plus DurationMs, converted to nanoseconds before the cast so
        // fractions of a millisecond survive. For example, a start at 12:00:00 with 1500.5 ms
        // gives 12:00:01.5005. With no duration, end equals start; with no start, end is null.
        OffsetDateTime rowEndTime = this.startTime;
        Double rowDurationMs = getDouble(values, "DurationMs");
        if (rowEndTime != null && rowDurationMs != null) {
            rowEndTime = rowEndTime.plusNanos((long) (rowDurationMs * 1_000_000d));
        }
        this.endTime = rowEndTime;

        // Inputs come from the gen_ai.input.messages payload first. If that is null, they are
        // rebuilt from the llm.input_messages.* keys, and if none are found, taken from the raw
        // input.value payload.
        JsonElement parsedInputMessages = MiraJSONUtils.parseNestedPayload(getStringProperty(properties, "gen_ai.input.messages"));
        if (parsedInputMessages == null) {
            JsonArray openInferenceMessages = AzureFoundryLogUtils.buildOpenInferenceMessages(properties,
                    "llm.input_messages.");
            parsedInputMessages = openInferenceMessages.isEmpty()
                    ? MiraJSONUtils.parseNestedPayload(getStringProperty(properties, "input.value"))
                    : openInferenceMessages;
        }
        // When system instructions are present, they become a leading message with role system,
        // stored under parts if they form an array and under content otherwise. Existing inputs
        // follow it: an array is spliced in element by element, and any other non-null element is
        // added as one entry. For example, ["Be brief"] plus [userMsg] gives [{role:system,
        // parts:["Be brief"]}, userMsg].
        JsonElement systemInstructions = MiraJSONUtils.parseNestedPayload(getStringProperty(properties, "gen_ai.system_instructions"));
        if (systemInstructions == null || systemInstructions.isJsonNull()) {
            this.inputMessages = parsedInputMessages;
        } else {
            JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            systemMessage.add(systemInstructions.isJsonArray() ? "parts" : "content", systemInstructions);

            JsonArray combinedInputMessages = new JsonArray();
            combinedInputMessages.add(systemMessage);
            if (parsedInputMessages != null && parsedInputMessages.isJsonArray()) {
                combinedInputMessages.addAll(parsedInputMessages.getAsJsonArray());
            } else if (parsedInputMessages != null && !parsedInputMessages.isJsonNull()) {
                combinedInputMessages.add(parsedInputMessages);
            }
            this.inputMessages = combinedInputMessages;
        }
        // Outputs use the same three-step fallback as inputs, with the llm.output_messages. prefix
        // and output.value, but no system message is prepended.
        JsonElement parsedOutputMessages = MiraJSONUtils.parseNestedPayload(getStringProperty(properties, "gen_ai.output.messages"));
        if (parsedOutputMessages == null) {
            JsonArray openInferenceMessages = AzureFoundryLogUtils.buildOpenInferenceMessages(properties,
                    "llm.output_messages.");
            parsedOutputMessages = openInferenceMessages.isEmpty()
                    ? MiraJSONUtils.parseNestedPayload(getStringProperty(properties, "output.value"))
                    : openInferenceMessages;
        }
        this.outputMessages = parsedOutputMessages;
        this.usageMetadata = AzureFoundryLogUtils.buildUsageMetadata(properties, measurements);
        // Reasons are gathered from the gen_ai property, then the llm property, then the output
        // messages. This must run after outputMessages is assigned.
        AzureFoundryLogUtils.addFinishReasons(finishReasons, getStringProperty(properties, "gen_ai.response.finish_reasons"));
        AzureFoundryLogUtils.addFinishReasons(finishReasons, getStringProperty(properties, "llm.finish_reason"));
        AzureFoundryLogUtils.appendFinishReasons(finishReasons, outputMessages);
    }

    /**
     * The node has type span, a name that defaults to Unknown when blank, an empty children array,
     * and attributes built from properties plus span fields. begin and end are added only when
     * known; inputs, outputs and usage are added only when non-empty.
     */
    JsonObject toTraceNode() {
        JsonObject node = new JsonObject();
        node.addProperty("type", "span");
        node.addProperty("name", StringUtils.defaultIfBlank(name, "Unknown"));
        node.add("children", new JsonArray());

        JsonObject attributes = AzureFoundryLogUtils.buildAttributesFromProperties(properties);
        AzureFoundryLogUtils.addString(attributes, "spanId", id);
        AzureFoundryLogUtils.addString(attributes, "dependencyType", dependencyType);
        AzureFoundryLogUtils.addString(attributes, "operationName", operationName);
        AzureFoundryLogUtils.addString(attributes, "resultCode", resultCode);
        AzureFoundryLogUtils.addBoolean(attributes, "success", success);
        AzureFoundryLogUtils.addString(attributes, "model", model);
        // Finish reasons are copied into a JSON array in set order, and the attribute is omitted
        // entirely when there are none.
        if (!finishReasons.isEmpty()) {
            JsonArray normalizedFinishReasons = new JsonArray();
            for (String finishReason : finishReasons) {
                normalizedFinishReasons.add(finishReason);
            }
            attributes.add("finishReasons", normalizedFinishReasons);
        }
        node.add("attributes", attributes);

        // toInstant drops the offset, so begin and end are written as UTC instants ending in Z,
        // whatever offset the row carried.
        if (startTime != null) {
            node.addProperty("begin", startTime.toInstant().toString());
        }
        if (endTime != null) {
            node.addProperty("end", endTime.toInstant().toString());
        }
        // computeDurationMs works from the same start and end as the node. When DurationMs was
        // present it reflects that duration, and without it end equals start.
        Long durationMs = AzureFoundryLogUtils.computeDurationMs(startTime, endTime);
        if (durationMs != null) {
            node.addProperty("duration", durationMs);
        }

        JsonObject inputs = AzureFoundryLogUtils.buildInputsFromMessages(inputMessages);
        if (inputs != null && inputs.size() > 0) {
            node.add("inputs", inputs);
        }
        JsonObject outputs = AzureFoundryLogUtils.buildOutputsFromMessages(outputMessages);
        if (outputs != null && outputs.size() > 0) {
            node.add("outputs", outputs);
        }
        if (usageMetadata != null && usageMetadata.size() > 0) {
            // Gson's deepCopy keeps later edits to the node from reaching this span's usage
            // object, and the reverse.
            node.add("usageMetadata", usageMetadata.deepCopy());
        }
        return node;
    }

    /**
     * This and the wrappers below only shorten calls to the matching AzureFoundryLogUtils methods.
     */
    private static String getString(Map<String, Object> values, String key) {
        return AzureFoundryLogUtils.getString(values, key);
    }

    private static OffsetDateTime getDateTime(Map<String, Object> values, String key) {
        return AzureFoundryLogUtils.getDateTime(values, key);
    }

    private static Double getDouble(Map<String, Object> values, String key) {
        return AzureFoundryLogUtils.getDouble(values, key);
    }

    private static Boolean getBoolean(Map<String, Object> values, String key) {
        return AzureFoundryLogUtils.getBoolean(values, key);
    }

    private static String firstNonBlank(String... values) {
        return AzureFoundryLogUtils.firstNonBlank(values);
    }

    private static String getStringProperty(JsonObject object, String key) {
        return AzureFoundryLogUtils.getStringProperty(object, key);
    }
}
