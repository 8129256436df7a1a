/*
 * Turns a natural-language chart request into chart definitions by talking to a chat gateway
 * through forced tool calls. Single-chart generation runs a loop of up to eight gateway rounds. In
 * each round the first tool call is added to the conversation and applied to a JSON chart draft.
 * The draft is then checked against a type-specific schema, bean constraints, a stacked-100 rule
 * and the usable columns, and any error goes back to the model as a tool result so it can correct
 * it. Multi-chart requests either rerun that loop on each existing chart in parallel, or first ask
 * the gateway for a plan of prompts and run the loop per prompt, dropping duplicates. Besides the
 * injected client, the Jackson mapper and the bean validator, the only shared mutable state is a
 * static cache of define_chart schemas keyed by chart type.
 */
package com.daltetra.dip.charts.ai;

import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.pivot.frontend.model.MeasureDef;
import com.daltetra.dip.pivot.frontend.model.NADimensionDef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.utils.CobuildValidationErrorFormatter;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

@Service
public class AIChartGatewayService {
    /**
     * Serves as the number of gateway rounds one chart may take and as the upper bound for the
     * number of charts a multi-chart request may ask for.
     */
    private static final int MAX_TYPED_CHART_ATTEMPTS = 8;
    /**
     * Keyed by chart type only, so the first schema generated for a type is reused by every later
     * request; callers receive a deep copy so no request can alter the cached instance.
     */
    private static final Map<ChartType, JsonObject> DEFINE_CHART_SCHEMA_CACHE = new ConcurrentHashMap<>();

    /**
     * inferredType is only filled for custom measures; columns built through fromUsableColumn
     * leave it null.
     */
    public record ChartColumnType(AxisDef.Type axisType, @Nullable TensorType inferredType) {
    }

    /**
     * The name is matched exactly, case-sensitively, against column references in a generated
     * draft, and the axis type must equal the type declared by that reference.
     */
    public record ChartColumnDescriptor(
            String name,
            ChartColumnType type,
            @Nullable String semanticType,
            boolean isCustomMeasure,
            @Nullable String customFormula
    ) {
        /**
         * Plain dataset column: no inferred type, no formula, not a custom measure.
         */
        public static ChartColumnDescriptor fromUsableColumn(String name, AxisDef.Type axisType, @Nullable String semanticType) {
            return new ChartColumnDescriptor(name, new ChartColumnType(axisType, null), semanticType, false, null);
        }

        /**
         * Custom measures get axis type CUSTOM, so a chart reference to one passes the column
         * check only when it also declares type CUSTOM.
         */
        public static ChartColumnDescriptor fromCustomMeasure(CustomMeasure customMeasure) {
            return new ChartColumnDescriptor(
                    customMeasure.name,
                    new ChartColumnType(AxisDef.Type.CUSTOM, customMeasure.inferredType),
                    null, true, customMeasure.formula);
        }
    }

    /**
     * Either aborted with a null chartDef (the model ended the flow or an exception was turned
     * into a result) or not aborted with the validated draft.
     */
    public record GeneratedChart(
            @Nullable String requestId,
            boolean aborted,
            @Nullable String message,
            @Nullable JsonObject chartDef
    ) {
    }

    /**
     * aborted is true exactly when chartDefs is empty; message holds the last non-blank status or
     * a summary.
     */
    public record GeneratedCharts(
            @Nullable String requestId,
            boolean aborted,
            @Nullable String message,
            List<JsonObject> chartDefs
    ) {
    }

    public record GeneratedSuggestions(
            @Nullable String requestId,
            List<AIChartSuggestionService.Suggestion> suggestions
    ) {
    }

    /**
     * spec is never null and always has a type when built by generateSimpleValuesChart.
     */
    public record GeneratedSimpleValuesChart(
            @Nullable String requestId,
            AIChartGenerationModels.SimpleValuesChartSpec spec
    ) {
    }

    /**
     * Returns null when the item is acceptable, otherwise the error text; the index lets callers
     * build paths such as geoLayers[2].geometry for the message.
     */
    @FunctionalInterface
    private interface IndexedValidator<T> {
        @Nullable
        String validate(T value, int index);
    }

    private final ChatGatewayClient gatewayClient;
    /**
     * Ignoring unknown properties lets the whole merged draft, including fields the type-specific
     * schema class does not declare such as id or name, be read into that class without failing.
     */
    private final ObjectMapper validatorMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Shared Jakarta Bean Validation validator built from the default factory, used on the typed
     * draft.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    public AIChartGatewayService(ChatGatewayClient gatewayClient) {
        this.gatewayClient = gatewayClient;
    }

    /**
     * Starts from the existing definition converted to JSON without its thumbnail; unlike the edit
     * path of generateCharts, the draft is not reset through resetDraftForTypeChange, and
     * exceptions from the loop propagate to the caller.
     */
    public GeneratedChart generateChart(
            AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            @Nullable ChartDef existingDef,
            @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        return runSingleChartGeneration(authCtx, projectKey, usableColumns, query, initialChartState(existingDef), gatewayResponseObserver);
    }

    /**
     * Two modes: when existing definitions are given, each one is edited with the same query and
     * maxCharts is ignored; otherwise new charts are created, either directly or through a
     * planning round.
     */
    public GeneratedCharts generateCharts(
            AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            int maxCharts,
            @Nullable List<ChartDef> existingChartDefs,
            @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) {
        // Each draft is first reset to its own type and normalized variant, then generated in
        // parallel; generateChartSafely turns failures into aborted results so one bad chart does
        // not stop the others, and toList keeps the input order.
        if (existingChartDefs != null && !existingChartDefs.isEmpty()) {
            List<GeneratedChart> generatedCharts = existingChartDefs.parallelStream()
                    .map(this::sanitizeExistingChartDraftForGeneration)
                    .map(existingDef -> generateChartSafely(authCtx, projectKey, usableColumns, query, existingDef, gatewayResponseObserver))
                    .toList();
            // Walks results in input order so the last non-blank request id and message win; blank
            // values never overwrite an earlier one.
            String lastRequestId = null;
            String lastMessage = null;
            for (GeneratedChart generated : generatedCharts) {
                lastRequestId = StringUtils.defaultIfBlank(generated.requestId(), lastRequestId);
                lastMessage = StringUtils.defaultIfBlank(generated.message(), lastMessage);
            }
            List<JsonObject> chartDefs = generatedCharts.stream()
                    .map(GeneratedChart::chartDef)
                    .filter(Objects::nonNull)
                    .toList();
            // Counts aborted or failed results; for example three existing charts with one failure
            // give "Edited 2 charts, 1 failed".
            long failedCount = generatedCharts.size() - chartDefs.size();
            boolean aborted = chartDefs.isEmpty();
            String message;
            if (aborted) {
                message = StringUtils.defaultIfBlank(lastMessage, "No valid chart definitions");
            } else if (failedCount > 0) {
                message = "Edited %d charts, %d failed".formatted(chartDefs.size(), failedCount);
            } else {
                message = "Edited %d charts".formatted(chartDefs.size());
            }
            return new GeneratedCharts(lastRequestId, aborted, message, chartDefs);
        }

        // Clamps the request into 1..8; for example maxCharts 0 becomes 1 and 20 becomes 8.
        int boundedMaxCharts = Math.max(1, Math.min(maxCharts, MAX_TYPED_CHART_ATTEMPTS));
        // One chart needs no planning round; the result is cleaned the same way the multi-chart
        // path cleans its charts.
        if (boundedMaxCharts == 1) {
            GeneratedChart generated = generateChartSafely(authCtx, projectKey, usableColumns, query, null, gatewayResponseObserver);
            List<JsonObject> chartDefs = generated.chartDef() == null
                    ? List.of()
                    : List.of(CobuildChartDefParser.cleanChartDef(generated.chartDef()));
            return new GeneratedCharts(generated.requestId(), chartDefs.isEmpty(), generated.message(), chartDefs);
        }

        AIChartGenerationModels.ChartIntentPlan plan;
        // A failed planning round is not fatal: it becomes an empty plan whose message carries the
        // error, so the loop below does nothing and the result is aborted with that message.
        try {
            plan = planCharts(authCtx, projectKey, usableColumns, query, boundedMaxCharts, gatewayResponseObserver);
        } catch (Exception e) {
            logger.warn("Chart planning failed", e);
            plan = new AIChartGenerationModels.ChartIntentPlan();
            plan.charts = List.of();
            // Double quotes become single quotes, matching what generateChartSafely does to its
            // error text.
            plan.message = ExceptionUtils.getMessageWithCauses(e).replace("\"", "'");
        }

        List<JsonObject> chartDefs = new ArrayList<>();
        String lastRequestId = null;
        String lastMessage = plan.message;
        for (AIChartGenerationModels.ChartIntent intent : plan.charts) {
            // Once enough charts are collected the remaining intents are skipped, not generated;
            // null intents and blank prompts are skipped too.
            if (chartDefs.size() >= boundedMaxCharts || intent == null || StringUtils.isBlank(intent.prompt)) {
                continue;
            }
            GeneratedChart generated;
            try {
                // Each intent gets a fresh conversation with no existing draft; an exception here
                // drops only this intent and leaves lastRequestId and lastMessage untouched.
                generated = generateChart(authCtx, projectKey, usableColumns, intent.prompt, null, gatewayResponseObserver);
            } catch (Exception ignored) {
                continue;
            }
            // Overwritten even when the result is aborted or has null values, so the returned id
            // and message come from the last intent that produced a result.
            lastRequestId = generated.requestId();
            lastMessage = generated.message();
            if (generated.aborted() || generated.chartDef() == null) {
                continue;
            }
            // Cleaned before the duplicate check and before being returned, so callers get the
            // same normalized form the comparison used.
            JsonObject normalized = CobuildChartDefParser.cleanChartDef(generated.chartDef());
            // Two intents often lead to the same chart; duplicates are found by comparing the
            // serialized cleaned JSON, so they must match key for key and in the same order.
            if (containsEquivalentChart(chartDefs, normalized)) {
                continue;
            }
            chartDefs.add(normalized);
        }

        boolean aborted = chartDefs.isEmpty();
        // When no chart survives, the last message (from the plan or the last generation) explains
        // why, with a fallback text if it is blank.
        return new GeneratedCharts(lastRequestId, aborted, StringUtils.defaultIfBlank(lastMessage, "No valid chart definitions"), chartDefs);
    }

    /**
     * Wraps the generation loop so that any exception becomes an aborted result with a null
     * request id and the exception chain as message.
     */
    private GeneratedChart generateChartSafely(
            AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            @Nullable JsonObject initialChartDraft,
            @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) {
        try {
            return runSingleChartGeneration(authCtx, projectKey, usableColumns, query, initialChartDraft, gatewayResponseObserver);
        } catch (Exception e) {
            String message = ExceptionUtils.getMessageWithCauses(e);
            return new GeneratedChart(null, true, message.replace("\"", "'"), null);
        }
    }

    /**
     * Cleans both sides before comparing, so drafts already stored in the list and the candidate
     * are compared in the same normalized form; the scan is linear in the number of charts
     * collected.
     */
    private static boolean containsEquivalentChart(List<JsonObject> existingCharts, JsonObject candidate) {
        String candidateKey = CobuildChartDefParser.cleanChartDef(candidate).toString();
        for (JsonObject existingChart : existingCharts) {
            if (CobuildChartDefParser.cleanChartDef(existingChart).toString().equals(candidateKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One gateway round that must answer with submit_chart_intents; the observer sees the raw
     * response before it is checked, so even rejected responses reach it.
     */
    private AIChartGenerationModels.ChartIntentPlan planCharts(
            AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            int maxCharts,
            @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
                authCtx,
                projectKey,
                buildChartPlanRequest(authCtx, usableColumns, query, maxCharts));
        if (gatewayResponseObserver != null) {
            gatewayResponseObserver.accept(gatewayResponse);
        }
        JsonObject args = requireSingleToolArgs(gatewayResponse, "submit_chart_intents");
        AIChartGenerationModels.ChartIntentPlan plan = JSON.parse(args, AIChartGenerationModels.ChartIntentPlan.class);
        // A plan without a charts list is treated as an empty plan so the caller can iterate it
        // without a null check.
        if (plan.charts == null) {
            plan.charts = List.of();
        }
        return plan;
    }

    /**
     * One gateway round that must answer with submit_simple_values_chart; a missing spec becomes
     * an empty one and a missing type defaults to BAR, so the returned spec always has a type.
     */
    public GeneratedSimpleValuesChart generateSimpleValuesChart(
            AuthCtx authCtx,
            String projectKey,
            String query,
            @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
                authCtx,
                projectKey,
                buildSimpleValuesChartRequest(authCtx, query));
        if (gatewayResponseObserver != null) {
            gatewayResponseObserver.accept(gatewayResponse);
        }
        JsonObject args = requireSingleToolArgs(gatewayResponse, "submit_simple_values_chart");
        AIChartGenerationModels.SimpleValuesChartSpec spec = JSON.parse(args, AIChartGenerationModels.SimpleValuesChartSpec.class);
        if (spec == null) {
            spec = new AIChartGenerationModels.SimpleValuesChartSpec();
        }
        if (spec.type == null) {
            spec.type = AIChartGenerationModels.SimpleValuesChartKind.BAR;
        }
        return new GeneratedSimpleValuesChart(gatewayResponse.requestId, spec);
    }

    /**
     * One gateway round that must answer with submit_chart_suggestions; authCtx may be null and is
     * passed through to the client and the request unchanged.
     */
    public GeneratedSuggestions generateSuggestions(
            @Nullable AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            @Nullable ChartDef existingDef,
            String locale,
            @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
                authCtx,
                projectKey,
                buildSuggestionsRequest(authCtx, usableColumns, existingDef, locale));
        if (gatewayResponseObserver != null) {
            gatewayResponseObserver.accept(gatewayResponse);
        }
        JsonObject args = requireSingleToolArgs(gatewayResponse, "submit_chart_suggestions");
        AIChartGenerationModels.SuggestionsOutput output = JSON.parse(args, AIChartGenerationModels.SuggestionsOutput.class);
        List<AIChartSuggestionService.Suggestion> suggestions = new ArrayList<>();
        // A missing list yields no suggestions; entries that parseSuggestion rejects are dropped
        // without error.
        if (output.suggestions != null) {
            for (AIChartGenerationModels.SuggestionOutput suggestionOutput : output.suggestions) {
                AIChartSuggestionService.Suggestion suggestion = parseSuggestion(suggestionOutput);
                if (suggestion != null) {
                    suggestions.add(suggestion);
                }
            }
        }
        return new GeneratedSuggestions(gatewayResponse.requestId, suggestions);
    }

    /**
     * The core loop: every round sends the whole conversation plus tools derived from the current
     * draft, applies the returned tool call, and either finishes, aborts, or sends an error back
     * for another pass.
     */
    private GeneratedChart runSingleChartGeneration(
            AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            @Nullable JsonObject initialChartDraft,
            @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        // Works on a copy so the caller's draft is never mutated by merges or resets.
        JsonObject chartDraft = initialChartDraft == null ? new JsonObject() : initialChartDraft.deepCopy();
        // The initial user message describes the draft as it was before any tool call; later
        // changes are only visible to the model through tool results and the rebuilt tool set.
        List<CobuildGatewayChatRequest.Message> messages = initialSingleChartMessages(usableColumns, query, chartDraft.deepCopy());
        // Tracks only the previous round, so the loop check catches the same call repeated twice
        // in a row but not calls that alternate.
        String previousToolSignature = null;
        // define_chart only becomes available once the draft has both a parsable type and variant,
        // so a new chart needs at least two rounds: one to set the type, one to define it.
        for (int attempt = 1; attempt <= MAX_TYPED_CHART_ATTEMPTS; attempt++) {
            CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
                    authCtx,
                    projectKey,
                    buildSingleChartRequest(authCtx, messages, chartDraft));
            if (gatewayResponseObserver != null) {
                gatewayResponseObserver.accept(gatewayResponse);
            }
            String requestId = gatewayResponse.requestId;
            // Only the first tool call of the response is used; its arguments are guaranteed to be
            // a JSON object from here on.
            CobuildGatewayToolCall toolCall = requireSingleToolCall(gatewayResponse);
            logger.info("Chart generation attempt number " + attempt + ", tool:" + toolCall.name);
            // The signature combines tool name and serialized arguments; for example two identical
            // define_chart calls in consecutive rounds end generation with an IOException.
            String signature = toolCall.name + ":" + toolCall.args;
            if (StringUtils.equals(previousToolSignature, signature)) {
                throw new IOException("Chart generation is looping on the same tool call");
            }
            previousToolSignature = signature;
            // The assistant turn must precede its tool result in the conversation so the gateway
            // can pair the result with the call id.
            messages.add(assistantToolCallMessage(toolCall));

            switch (toolCall.name) {
                // Changing to another type rebuilds the draft, keeping id, name and userEditedName
                // plus whatever fields the new type's schema accepts; keeping the same type only
                // rewrites type and variant and leaves every other field alone.
                case "set_type_and_variant" -> {
                    AIChartGenerationModels.SetTypeAndVariantArgs args =
                            JSON.parse(toolCall.args, AIChartGenerationModels.SetTypeAndVariantArgs.class);
                    if (args.type == null) {
                        throw new IOException("Chart generation returned no chart type");
                    }
                    ChartType type = args.type.toChartType();
                    ChartVariant variant = AIChartGenerationModels.normalizeVariant(type, args.variant);
                    // An empty or unparsable draft has no type, so the first call always goes
                    // through the reset path.
                    if (type != chartType(chartDraft)) {
                        chartDraft = resetDraftForTypeChange(chartDraft, type, variant);
                    } else {
                        chartDraft.addProperty("type", type.name());
                        chartDraft.addProperty("variant", variant.name());
                    }
                    String message = "Successfully set chart type and variant";
                    messages.add(toolResultMessage(toolCall.id, toolCall.name, "success", message));
                }
                // The optional message is pulled out before merging because sanitizeChartUpdate
                // drops it; it becomes the user-facing message of the result.
                case "define_chart" -> {
                    JsonObject args = toolCall.args != null && toolCall.args.isJsonObject()
                            ? toolCall.args.getAsJsonObject()
                            : new JsonObject();
                    String message = getOptionalString(args, "message");
                    JsonObject chartUpdate = sanitizeChartUpdate(args);
                    // An update with nothing left after sanitizing still validates the current
                    // draft, so a call carrying only a message can finish a draft that is already
                    // valid.
                    if (chartUpdate.size() > 0) {
                        mergeJsonObjects(chartDraft, chartUpdate);
                    }
                    // The merged update stays in the draft even when invalid, so the next
                    // define_chart call only needs to send the fields that fix the reported
                    // errors.
                    String validationError = validateMergedChartDraft(chartDraft, usableColumns);
                    if (validationError != null) {
                        logger.info("Chart generation needs another pass: " + validationError);
                        messages.add(toolResultMessage(toolCall.id, toolCall.name, "error", validationError));
                        // Skips to the next round with the error recorded as a tool result; if all
                        // eight rounds end here the loop falls through to the retries exception.
                        continue;
                    }
                    // Returned as a copy so the draft the loop worked on never escapes the method.
                    JsonObject chartDef = chartDraft.deepCopy();
                    logger.info("Chart generated on attempt number " + attempt);
                    logger.info(chartDef);
                    return new GeneratedChart(requestId, false, message, chartDef);
                }
                // Ends the generation on the model's request with an aborted result and no chart;
                // a blank reason is replaced with a default text.
                case "end_flow" -> {
                    AIChartGenerationModels.EndFlowArgs args = JSON.parse(toolCall.args, AIChartGenerationModels.EndFlowArgs.class);
                    String reason = StringUtils.defaultIfBlank(args.reason, "Chart generation aborted");
                    messages.add(toolResultMessage(toolCall.id, toolCall.name, "success", "Abort reasoning: " + reason));
                    return new GeneratedChart(requestId, true, reason, null);
                }
                // Any tool name outside the three offered ones stops generation with an exception
                // instead of being retried.
                default -> throw new IOException("Unexpected chart generation tool call: " + toolCall.name);
            }
        }
        // Reached after eight rounds that neither produced a valid define_chart nor called
        // end_flow.
        throw new IOException("Incomplete chart definition after retries");
    }

    /**
     * Sends the full accumulated history each round and forces a tool call, so every response can
     * be handled by the switch in runSingleChartGeneration.
     */
    private CobuildGatewayChatRequest buildSingleChartRequest(
            AuthCtx authCtx,
            List<CobuildGatewayChatRequest.Message> messages,
            JsonObject chartDraft) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.MAIN,
                "ai-chart-single-chart");
        request.messages.addAll(messages);
        request.tools.addAll(singleChartTools(chartDraft));
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * The tool set depends on the draft: an empty draft gets set_type_and_variant and end_flow; a
     * draft with a parsable type and variant gets set_type_and_variant and define_chart, so
     * end_flow is no longer offered.
     */
    private List<CobuildGatewayChatRequest.ToolDefinition> singleChartTools(JsonObject chartDraft) {
        List<CobuildGatewayChatRequest.ToolDefinition> tools = new ArrayList<>();
        tools.add(toolDefinition(
                "set_type_and_variant",
                "Call this tool only if you really need to change/set the chart type or the variant.",
                JsonSchemaGenerator.generateSchema(AIChartGenerationModels.SetTypeAndVariantArgs.class)));

        ChartType chartType = chartType(chartDraft);
        // A missing or unparsable type or variant counts as not set, because chartType and
        // chartVariant return null for both.
        if (chartType == null || chartVariant(chartDraft) == null) {
            tools.add(toolDefinition(
                    "end_flow",
                    "If you cannot or don't want to answer the question of the user because it make no sense. You don't have enough context, etc call this tools and we will end.",
                    JsonSchemaGenerator.generateSchema(AIChartGenerationModels.EndFlowArgs.class)));
            return tools;
        }

        // schemaFor signals a type without a define_chart schema by throwing
        // IllegalArgumentException; the model is then left with set_type_and_variant only and must
        // pick another type.
        try {
            AIChartGenerationModels.SchemaDefinition schemaDefinition = AIChartGenerationModels.schemaFor(chartType);
            tools.add(toolDefinition(
                    "define_chart",
                    "Use this tool to define the chartDef for " + chartType.name() + " chart.",
                    cachedDefineChartSchema(chartType, schemaDefinition)));
        } catch (IllegalArgumentException ignored) {
            // No type-specific schema for this chart type: only the type can be changed.
        }
        return tools;
    }

    /**
     * Asks for a plan of chart prompts through a single forced submit_chart_intents tool whose
     * schema is generated from ChartIntentPlan.
     */
    private CobuildGatewayChatRequest buildChartPlanRequest(
            AuthCtx authCtx,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            int maxCharts) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.MAIN,
                "ai-chart-plan");
        request.messages.add(systemMessage(multiChartPlanPrompt(usableColumns, maxCharts)));
        request.messages.add(userMessage(query));
        request.tools.add(toolDefinition(
                "submit_chart_intents",
                "Return the planned chart generation objectives.",
                JsonSchemaGenerator.generateSchema(AIChartGenerationModels.ChartIntentPlan.class)));
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * Offers only submit_simple_values_chart, forced, so the response must carry a
     * SimpleValuesChartSpec.
     */
    private CobuildGatewayChatRequest buildSimpleValuesChartRequest(AuthCtx authCtx, String query) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.MAIN,
                "ai-chart-simple-values");
        request.messages.add(systemMessage(simpleValuesChartPrompt()));
        request.messages.add(userMessage(query));
        request.tools.add(toolDefinition(
                "submit_simple_values_chart",
                "Return the simple explicit-values chart configuration.",
                JsonSchemaGenerator.generateSchema(AIChartGenerationModels.SimpleValuesChartSpec.class)));
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * With an existing chart the model is asked for two edits and one new idea; without one, for
     * three new prompts, matching the exactly-three rule in the system prompt.
     */
    private CobuildGatewayChatRequest buildSuggestionsRequest(
            AuthCtx authCtx,
            List<ChartColumnDescriptor> usableColumns,
            @Nullable ChartDef existingDef,
            String locale) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.MAIN,
                "ai-chart-suggestions");
        request.messages.add(systemMessage(suggestionsPrompt(usableColumns, locale)));
        if (existingDef != null) {
            request.messages.add(userMessage("Current chart definition: " + formatExistingDef(existingDef)));
            request.messages.add(userMessage("Suggest 2 chart changes and 1 new chart idea."));
        } else {
            request.messages.add(userMessage("Suggest 3 interesting chart prompts for this dataset."));
        }
        request.tools.add(toolDefinition(
                "submit_chart_suggestions",
                "Return chart prompt suggestions.",
                suggestionsOutputSchema()));
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * Content is wrapped as a JSON element because request messages carry JsonElement content.
     */
    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static CobuildGatewayChatRequest.Message userMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.user;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static CobuildGatewayChatRequest.ToolDefinition toolDefinition(String name, String description, JsonObject schema) {
        CobuildGatewayChatRequest.ToolDefinition definition = new CobuildGatewayChatRequest.ToolDefinition();
        definition.name = name;
        definition.description = description;
        definition.parametersSchema = schema;
        return definition;
    }

    /**
     * The "-%s" placeholder, combined with the "\n- " separator of buildDatasetDescription, turns
     * each column into its own bullet line.
     */
    private String singleChartPrompt(List<ChartColumnDescriptor> usableColumns) {
        return """
            You are a helpful assistant and your goal is to generate a Chart
            You will need to call tools with correct parameters so the chart can be build
            You will first be able to set the chart type and then we will call you again with the abilities for that chart type

            You will receive the description of the input datasets, a functional objective, and you must respond with the best settings to achieve this objective
            If you're creating a new chart, create a bar chart unless specified

            The configuration of the dataset is:
            -%s

            Supported chart types: %s

            Rules that you must strictly follow:
            - Do NOT output reasoning, thought processes, or explanations. You must output the tool call JSON immediately and nothing else.
            - If you need to add something in a list, return the full values not only the new values
            - If you need to remove a list, you must send an empty list
            - When manipulating dates, ALWAYS use the column of type DATE in priority even if there is an ALPHANUM column that looks like date
            - Changing the chart type, you should redefined the chart completely
            - When calling tools, only specify what's need to be updated, ignore all non changing fields
            - If the users didn't ask specific dimension on the X, Y and there is none already, pick what you will think will be best
            - If the user requested an unsupported chart type or variant and you choose a supported alternative, set `message` in the final `define_chart` call to clearly say that the requested chart is not supported and name the alternative chart that was generated.
            - You may use custom aggregations when the user asks for a derived aggregate or a metric that standard aggregations cannot express
            - Custom aggregation formulas must use only dataset columns provided above.
            - Never put a raw formula in an unaggregated axis column such as uaXDimension or uaYDimension. Unaggregated axes must reference an available dataset column name, not an expression.
            - Never tell the user the internal of the generation (No mention of zero-based index, etc)
            """.formatted(buildDatasetDescription(usableColumns), supportedChartTypes());
    }

    /**
     * The allowed kinds come from SimpleValuesChartKind.supportedNames, so the prompt and the enum
     * the reply is parsed into stay in step.
     */
    private String simpleValuesChartPrompt() {
        return """
            You choose a simple chart type for already aggregated explicit values.
            The data always has exactly one ALPHANUM label column and one NUMERICAL value column.

            Rules:
            - Return only through the forced tool call.
            - Use only %s.
            - If the user asks for any unsupported complex chart, choose BAR.
            - Do NOT output reasoning, thought processes, or explanations.
            """.formatted(AIChartGenerationModels.SimpleValuesChartKind.supportedNames());
    }

    /**
     * The third placeholder carries the already clamped chart count, so the model is never asked
     * for more than eight prompts.
     */
    private String multiChartPlanPrompt(List<ChartColumnDescriptor> usableColumns, int maxCharts) {
        return """
            You are a helpful assistant and your goal is to plan several complementary charts.
            You will receive the dataset column description and a functional objective.
            You must respond with JSON only and no explanations.

            The configuration of the dataset is:
            -%s

            Supported chart types: %s

            Rules that you must strictly follow:
            - Return a JSON object with key `charts` as an array of chart generation objectives.
            - Each chart generation objective must have a short `prompt`.
            - Generate up to %s complementary charts.
            - The prompts must describe meaningfully different analyses.
            - Use only dataset columns provided above.
            - If numeric/date types are unclear, still plan robust COUNT-based charts on key dimensions.
            - Do not suggest or rely on recipe/data transformations.
            - Do NOT output reasoning, thought processes, or explanations.
            """.formatted(buildDatasetDescription(usableColumns), supportedChartTypes(), maxCharts);
    }

    /**
     * Unlike the other prompts, columns come from formatColumns, which prefixes every line itself,
     * and chart types are inserted without brackets.
     */
    private String suggestionsPrompt(List<ChartColumnDescriptor> usableColumns, String locale) {
        return """
            You suggest concise prompts for generating charts.

            Available columns:
            %s

            Supported chart types: %s

            Rules:
            - Return only through the forced tool call.
            - Return exactly 3 suggestions.
            - Keep suggestions short and practical.
            - Use `suggestionType = CHART_TYPE_RELATED` when the suggestion implies a chart type.
            - When `suggestionType = CHART_TYPE_RELATED`, also set `type` and `variant`.
            - Respond in language `%s` and do not translate column names.
            """.formatted(
                formatColumns(usableColumns),
                AIChartGenerationModels.supportedChartTypeNames(),
                locale);
    }

    /**
     * Each line gets its own "- " prefix; an empty or null list gives "- none".
     */
    private static String formatColumns(List<ChartColumnDescriptor> usableColumns) {
        if (usableColumns == null || usableColumns.isEmpty()) {
            return "- none";
        }
        List<String> lines = new ArrayList<>();
        for (ChartColumnDescriptor column : usableColumns) {
            lines.add("- " + formatColumnDescription(column));
        }
        return String.join("\n", lines);
    }

    /**
     * Emits no dash before the first entry because the templates put it there; for example two
     * columns give "'a' of type: DATE\n- 'b' of type: NUMERICAL", which after the template's "-"
     * reads as two bullets, and an empty list gives "none".
     */
    static String buildDatasetDescription(List<ChartColumnDescriptor> usableColumns) {
        if (usableColumns == null || usableColumns.isEmpty()) {
            return "none";
        }
        List<String> lines = new ArrayList<>();
        for (ChartColumnDescriptor column : usableColumns) {
            lines.add(formatColumnDescription(column));
        }
        return String.join("\n- ", lines);
    }

    /**
     * Builds "'name' of type: AXIS", then appends meaning, inferred type and formula only when
     * present; for example a plain numeric column renders as "'price' of type: NUMERICAL", and a
     * missing type prints UNKNOWN.
     */
    private static String formatColumnDescription(ChartColumnDescriptor column) {
        StringBuilder description = new StringBuilder("'%s' of type: %s".formatted(
                column.name(),
                column.type() != null && column.type().axisType() != null
                        ? column.type().axisType().name()
                        : "UNKNOWN"));
        if (StringUtils.isNotBlank(column.semanticType())) {
            description.append(", meaning: ").append(column.semanticType());
        }
        if (column.type() != null && column.type().inferredType() != null) {
            description.append(", inferred type: ").append(column.type().inferredType().name());
        }
        if (column.isCustomMeasure() && StringUtils.isNotBlank(column.customFormula())) {
            description.append(", custom measure formula: ").append(column.customFormula());
        }
        return description.toString();
    }

    private static String supportedChartTypes() {
        return "[" + String.join(", ", AIChartGenerationModels.supportedChartTypeNames()) + "]";
    }

    /**
     * Uses the same thumbnail-free JSON and cleaning as the single-chart prompt, so the model sees
     * an existing chart the same way in both flows.
     */
    private static String formatExistingDef(@Nullable ChartDef existingDef) {
        return CobuildChartDefParser.cleanChartDef(initialChartState(existingDef)).toString();
    }

    private static JsonObject suggestionsOutputSchema() {
        return JsonSchemaGenerator.generateSchema(AIChartGenerationModels.SuggestionsOutput.class);
    }

    /**
     * computeIfAbsent on a ConcurrentHashMap builds each type's schema at most once even under
     * parallel edits; the deep copy keeps request code from changing the shared instance.
     */
    private static JsonObject cachedDefineChartSchema(
            ChartType chartType,
            AIChartGenerationModels.SchemaDefinition schemaDefinition) {
        return DEFINE_CHART_SCHEMA_CACHE.computeIfAbsent(
                chartType,
                ignored -> JsonSchemaGenerator.generateSchema(schemaDefinition.schemaClass(), false)).deepCopy();
    }

    /**
     * Order matters: system rules first, then the current definition, then the user's query as the
     * last user turn.
     */
    private List<CobuildGatewayChatRequest.Message> initialSingleChartMessages(
            List<ChartColumnDescriptor> usableColumns,
            String query,
            JsonObject chartDraft) {
        List<CobuildGatewayChatRequest.Message> messages = new ArrayList<>();
        messages.add(systemMessage(singleChartPrompt(usableColumns)));
        messages.add(userMessage("Current chart definition: " + CobuildChartDefParser.cleanChartDef(chartDraft)));
        messages.add(userMessage(query));
        return messages;
    }

    /**
     * Rejects a null response, a response without tool calls, and a first tool call whose
     * arguments are not a JSON object; any extra tool calls are ignored.
     */
    private static CobuildGatewayToolCall requireSingleToolCall(CobuildGatewayChatResponse response) throws IOException {
        if (response == null) {
            throw new IOException("Chart generation returned no response");
        }
        if (response.toolCalls == null || response.toolCalls.isEmpty()) {
            throw new IOException("Chart generation returned no structured tool output");
        }
        CobuildGatewayToolCall toolCall = response.toolCalls.get(0);
        if (toolCall.args == null || !toolCall.args.isJsonObject()) {
            throw new IOException("Chart generation returned an unexpected structured output");
        }
        return toolCall;
    }

    /**
     * Used by the one-shot flows, where a response naming any other tool is rejected outright
     * instead of being retried.
     */
    private static JsonObject requireSingleToolArgs(
            CobuildGatewayChatResponse response,
            String expectedToolName) throws IOException {
        CobuildGatewayToolCall toolCall = requireSingleToolCall(response);
        if (!expectedToolName.equals(toolCall.name)) {
            throw new IOException("Chart generation returned an unexpected structured output");
        }
        return toolCall.args.getAsJsonObject();
    }

    /**
     * Echoes the call back as an assistant turn with empty content, copying id, name and arguments
     * into a new tool call object so the history matches what the gateway returned.
     */
    private static CobuildGatewayChatRequest.Message assistantToolCallMessage(CobuildGatewayToolCall toolCall) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.assistant;
        message.content = JSON.toJsonElement("");
        CobuildGatewayToolCall requestToolCall = new CobuildGatewayToolCall();
        requestToolCall.id = toolCall.id;
        requestToolCall.name = toolCall.name;
        requestToolCall.args = toolCall.args.getAsJsonObject();
        message.toolCalls.add(requestToolCall);
        return message;
    }

    /**
     * status carries "success" or "error" so the model can tell an accepted call from one it must
     * correct.
     */
    private static CobuildGatewayChatRequest.Message toolResultMessage(
            String toolCallId,
            String toolName,
            String status,
            String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.tool;
        message.toolCallId = toolCallId;
        message.name = toolName;
        message.status = status;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    /**
     * Any primitive is returned as its string form, so a numeric message becomes text; objects,
     * arrays and JSON null give null.
     */
    @Nullable
    private static String getOptionalString(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString()
                : null;
    }

    /**
     * The thumbnail is dropped so it never reaches prompts or generated definitions; a definition
     * that cannot be converted starts as an empty draft.
     */
    private static JsonObject initialChartState(@Nullable ChartDef existingDef) {
        if (existingDef == null) {
            return new JsonObject();
        }
        JsonObject json = JSON.toJsonObject(existingDef);
        if (json == null) {
            return new JsonObject();
        }
        json.remove("thumbnailData");
        return json;
    }

    private JsonObject sanitizeExistingChartDraftForGeneration(@Nullable ChartDef existingDef) {
        return sanitizeExistingChartDraftForGeneration(initialChartState(existingDef));
    }

    /**
     * A draft without a parsable type is only copied; otherwise it is rebuilt for its own type,
     * which drops fields the type's schema class does not accept.
     */
    private JsonObject sanitizeExistingChartDraftForGeneration(@Nullable JsonObject chartDraft) {
        if (chartDraft == null) {
            return new JsonObject();
        }
        ChartType type = chartType(chartDraft);
        if (type == null) {
            return chartDraft.deepCopy();
        }
        ChartVariant variant = AIChartGenerationModels.normalizeVariant(type, chartVariant(chartDraft));
        return resetDraftForTypeChange(chartDraft, type, variant);
    }

    /**
     * Builds a new object rather than editing the old one: preserved identity fields first, then
     * fields that survive a round trip through the target type's schema class, then type and
     * variant last so they always win.
     */
    private JsonObject resetDraftForTypeChange(JsonObject chartDraft, ChartType newType, ChartVariant newVariant) {
        JsonObject resetDraft = new JsonObject();
        for (String field : TYPE_CHANGE_PRESERVED_FIELDS) {
            if (chartDraft.has(field)) {
                resetDraft.add(field, chartDraft.get(field).deepCopy());
            }
        }
        try {
            AIChartGenerationModels.SchemaDefinition schemaDefinition = AIChartGenerationModels.schemaFor(newType);
            // Reading through the schema class keeps only the fields that class declares, because
            // the mapper ignores the rest.
            Object typedDraft = validatorMapper.readValue(chartDraft.toString(), schemaDefinition.schemaClass());
            JsonObject carriedFields = JSON.toJsonObject(typedDraft);
            if (carriedFields != null) {
                // The message belongs to one define_chart call and must not be carried into a
                // draft.
                carriedFields.remove("message");
                mergeJsonObjects(resetDraft, carriedFields);
            }
        } catch (IllegalArgumentException | JsonProcessingException ignored) {
            // Keep only the preserved fields when the existing data cannot be represented for the target type.
        }
        resetDraft.addProperty("type", newType.name());
        resetDraft.addProperty("variant", newVariant.name());
        return resetDraft;
    }

    /**
     * Drops the message key and top-level nulls, strips nulls at every depth and renames custom
     * aggregation keys; because nulls vanish, the model cannot clear a field by sending null,
     * which is why the prompt asks for an empty list instead.
     */
    private static JsonObject sanitizeChartUpdate(JsonObject args) {
        JsonObject update = new JsonObject();
        for (String key : args.keySet()) {
            if ("message".equals(key) || args.get(key).isJsonNull()) {
                continue;
            }
            update.add(key, stripNulls(args.get(key)));
        }
        normalizeDynamicCustomAggregations(update);
        return update;
    }

    /**
     * Removes null object members and null array elements at every depth and deep-copies
     * everything else; for example {"a":null,"b":[1,null,2]} becomes {"b":[1,2]}.
     */
    private static JsonElement stripNulls(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return JSON.toJsonElement(null);
        }
        if (element.isJsonObject()) {
            JsonObject cleaned = new JsonObject();
            for (String key : element.getAsJsonObject().keySet()) {
                JsonElement child = element.getAsJsonObject().get(key);
                if (child == null || child.isJsonNull()) {
                    continue;
                }
                cleaned.add(key, stripNulls(child));
            }
            return cleaned;
        }
        if (element.isJsonArray()) {
            JsonArray cleaned = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                if (child == null || child.isJsonNull()) {
                    continue;
                }
                cleaned.add(stripNulls(child));
            }
            return cleaned;
        }
        return element.deepCopy();
    }

    /**
     * Objects are merged key by key at any depth while arrays and primitives are replaced whole;
     * for example merging {"a":{"y":3},"l":[5]} into {"a":{"x":1,"y":2},"l":[1,2]} gives
     * {"a":{"x":1,"y":3},"l":[5]}, which is why lists must be sent in full.
     */
    private static void mergeJsonObjects(JsonObject target, JsonObject update) {
        for (String key : update.keySet()) {
            if (target.has(key) && target.get(key).isJsonObject() && update.get(key).isJsonObject()) {
                mergeJsonObjects(target.getAsJsonObject(key), update.getAsJsonObject(key));
            } else {
                target.add(key, update.get(key).deepCopy());
            }
        }
    }

    /**
     * Walks the whole tree in place and, inside every customAggregation object, moves function to
     * customFunction; when customFunction already exists both keys are left as they are.
     */
    private static void normalizeDynamicCustomAggregations(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                normalizeDynamicCustomAggregations(child);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("customAggregation") && object.get("customAggregation").isJsonObject()) {
            JsonObject customAggregation = object.getAsJsonObject("customAggregation");
            if (!customAggregation.has("customFunction") && customAggregation.has("function")) {
                customAggregation.add("customFunction", customAggregation.get("function").deepCopy());
                customAggregation.remove("function");
            }
        }
        for (String key : object.keySet()) {
            normalizeDynamicCustomAggregations(object.get(key));
        }
    }

    /**
     * Runs checks in a fixed order and returns the first failure: type present, schema known,
     * typed parse, bean constraints, stacked-100 shape, full ChartDef parse, then column
     * references; null means the draft is accepted.
     */
    @Nullable
    private String validateMergedChartDraft(JsonObject chartDraft, List<ChartColumnDescriptor> usableColumns) {
        ChartType type = chartType(chartDraft);
        if (type == null) {
            return "Chart type is missing";
        }
        AIChartGenerationModels.SchemaDefinition schemaDefinition;
        try {
            schemaDefinition = AIChartGenerationModels.schemaFor(type);
        } catch (IllegalArgumentException e) {
            return ExceptionUtils.getMessageWithCauses(e);
        }
        Object typedDraft;
        try {
            // A parse error here means the draft does not fit the type's schema class, for example
            // a wrong value type for a declared field.
            typedDraft = validatorMapper.readValue(chartDraft.toString(), schemaDefinition.schemaClass());
        } catch (JsonProcessingException e) {
            return "Invalid chart definition: " + formatParseError(e);
        }
        Set<ConstraintViolation<Object>> violations = validator.validate(typedDraft);
        if (!violations.isEmpty()) {
            // Violations come from a set with no defined order; sorting makes the same problems
            // always produce the same text.
            List<String> messages = violations.stream()
                    .map(CobuildValidationErrorFormatter::formatViolationMessage)
                    .sorted()
                    .toList();
            return "Invalid chart definition:\n- " + String.join("\n- ", messages);
        }
        String stacked100Error = validateStacked100(chartDraft);
        if (stacked100Error != null) {
            return stacked100Error;
        }
        ChartDef chartDef;
        try {
            // The typed checks passed, but the full ChartDef model can still reject the merged
            // draft, which is reported with the first meaningful cause.
            chartDef = JSON.parse(chartDraft, ChartDef.class);
        } catch (RuntimeException e) {
            return "Invalid final chart definition: " + firstMeaningfulMessage(e);
        }
        return validateChartColumns(chartDef, usableColumns);
    }

    /**
     * Every check is evaluated because they are method arguments, but only the first non-null
     * message, in argument order, is returned.
     */
    @Nullable
    private String validateChartColumns(ChartDef chartDef, List<ChartColumnDescriptor> usableColumns) {
        return nonNullMessage(
                validateDimensions(chartDef.genericDimension0, "genericDimension0", usableColumns),
                validateDimensions(chartDef.genericDimension1, "genericDimension1", usableColumns),
                validateDimensions(chartDef.facetDimension, "facetDimension", usableColumns),
                validateDimensions(chartDef.animationDimension, "animationDimension", usableColumns),
                validateHierarchies(chartDef.genericHierarchyDimension, "genericHierarchyDimension", usableColumns),
                validateHierarchies(chartDef.xHierarchyDimension, "xHierarchyDimension", usableColumns),
                validateHierarchies(chartDef.yHierarchyDimension, "yHierarchyDimension", usableColumns),
                validateHierarchies(chartDef.groupHierarchyDimension, "groupHierarchyDimension", usableColumns),
                validateHierarchies(chartDef.boxplotBreakdownHierarchyDimension, "boxplotBreakdownHierarchyDimension", usableColumns),
                validateDimensions(chartDef.xDimension, "xDimension", usableColumns),
                validateDimensions(chartDef.yDimension, "yDimension", usableColumns),
                validateNADimensions(chartDef.uaXDimension, "uaXDimension", usableColumns),
                validateNADimensions(chartDef.uaYDimension, "uaYDimension", usableColumns),
                validateItems(chartDef.uaDimensionPair, (pair, i) -> nonNullMessage(
                        validateNADimensions(pair.uaXDimension, "uaDimensionPair[" + i + "].uaXDimension", usableColumns),
                        validateNADimensions(pair.uaYDimension, "uaDimensionPair[" + i + "].uaYDimension", usableColumns))),
                validateUnaggregatedColumns(chartDef.uaSize, "uaSize", usableColumns),
                validateUnaggregatedColumns(chartDef.uaColor, "uaColor", usableColumns),
                validateUnaggregatedColumns(chartDef.uaShape, "uaShape", usableColumns),
                validateUnaggregatedColumns(chartDef.uaTooltip, "uaTooltip", usableColumns),
                validateDimensions(chartDef.groupDimension, "groupDimension", usableColumns),
                validateMeasures(chartDef.xMeasure, "xMeasure", usableColumns),
                validateMeasures(chartDef.yMeasure, "yMeasure", usableColumns),
                validateMeasures(chartDef.colorMeasure, "colorMeasure", usableColumns),
                validateMeasures(chartDef.sizeMeasure, "sizeMeasure", usableColumns),
                validateUnaggregatedColumns(chartDef.geometry, "geometry", usableColumns),
                validateItems(chartDef.geoLayers, (layer, i) -> nonNullMessage(
                        validateUnaggregatedColumns(layer.geometry, "geoLayers[" + i + "].geometry", usableColumns),
                        validateUnaggregatedColumns(layer.uaColor, "geoLayers[" + i + "].uaColor", usableColumns))),
                validateMeasures(chartDef.tooltipMeasures, "tooltipMeasures", usableColumns),
                validateDimensions(chartDef.boxplotBreakdownDim, "boxplotBreakdownDim", usableColumns),
                validateUnaggregatedColumns(chartDef.boxplotValue, "boxplotValue", usableColumns),
                validateMeasures(chartDef.genericMeasures, "genericMeasures", usableColumns),
                validateItems(chartDef.colorGroups, (colorGroup, i) ->
                        validateMeasures(colorGroup.colorMeasure, "colorGroups[" + i + "].colorMeasure", usableColumns)),
                validateItems(chartDef.referenceLines, (referenceLine, i) ->
                        validateDynamicMeasure("referenceLines[" + i + "]", referenceLine, usableColumns)),
                chartDef.gaugeOptions == null ? null : nonNullMessage(
                        validateDynamicMeasure("gaugeOptions.min", chartDef.gaugeOptions.min, usableColumns),
                        validateDynamicMeasure("gaugeOptions.max", chartDef.gaugeOptions.max, usableColumns),
                        validateItems(chartDef.gaugeOptions.targets, (target, i) ->
                                validateDynamicMeasure("gaugeOptions.targets[" + i + "]", target, usableColumns)),
                        validateItems(chartDef.gaugeOptions.ranges, (range, i) ->
                                validateDynamicMeasure("gaugeOptions.ranges[" + i + "]", range, usableColumns))),
                chartDef.stackedColumnsOptions == null || chartDef.stackedColumnsOptions.totalsInChartDisplayOptions == null
                        ? null
                        : validateMeasures(
                                chartDef.stackedColumnsOptions.totalsInChartDisplayOptions.additionalMeasures,
                                "stackedColumnsOptions.totalsInChartDisplayOptions.additionalMeasures",
                                usableColumns));
    }

    /**
     * A null list passes, null items are skipped, and the first failing item ends the scan.
     */
    @Nullable
    private static <T> String validateItems(@Nullable List<T> items, IndexedValidator<? super T> validator) {
        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            if (item != null) {
                String error = validator.validate(item, i);
                if (error != null) {
                    return error;
                }
            }
        }
        return null;
    }

    /**
     * Array form for ChartDef fields held as arrays, delegating to the list version through a
     * fixed-size list view.
     */
    @Nullable
    private static <T> String validateItems(@Nullable T[] items, IndexedValidator<? super T> validator) {
        return items == null ? null : validateItems(Arrays.asList(items), validator);
    }

    /**
     * Each dimension is checked by column name and declared axis type; dimensions missing either
     * one pass.
     */
    @Nullable
    private String validateDimensions(@Nullable List<DimensionDef> dimensions, String path, List<ChartColumnDescriptor> usableColumns) {
        return validateItems(dimensions, (dimension, i) -> validateDatasetColumnReference(
                path + "[" + i + "]",
                dimension.column,
                dimension.type,
                usableColumns));
    }

    /**
     * Hierarchies are checked through their nested dimensions, with paths such as
     * xHierarchyDimension[0].dimensions[1].
     */
    @Nullable
    private String validateHierarchies(@Nullable List<HierarchyDef> hierarchies, String path, List<ChartColumnDescriptor> usableColumns) {
        return validateItems(hierarchies, (hierarchy, i) -> hierarchy.dimensions == null
                ? null
                : validateDimensions(hierarchy.dimensions, path + "[" + i + "].dimensions", usableColumns));
    }

    /**
     * Here the type is held as a string, so it is parsed first; a null or unknown name is reported
     * as an unsupported axis type instead of being skipped like other missing types.
     */
    @Nullable
    private String validateNADimensions(@Nullable List<NADimensionDef> dimensions, String path, List<ChartColumnDescriptor> usableColumns) {
        return validateItems(dimensions, (dimension, i) -> {
            AxisDef.Type declaredType;
            try {
                declaredType = AxisDef.Type.valueOf(dimension.type);
            } catch (IllegalArgumentException | NullPointerException ignored) {
                return invalidChart("Unsupported axis type '" + dimension.type + "' in " + path + "[" + i + "].type.");
            }
            return validateDatasetColumnReference(path + "[" + i + "]", dimension.column, declaredType, usableColumns);
        });
    }

    /**
     * Covers every unaggregated column list (size, color, shape, tooltip, geometry, boxplot value)
     * with the same name-and-type check.
     */
    @Nullable
    private String validateUnaggregatedColumns(
            @Nullable List<? extends ChartDef.Unaggregated> columns,
            String path,
            List<ChartColumnDescriptor> usableColumns) {
        return validateItems(columns, (column, i) -> validateDatasetColumnReference(
                path + "[" + i + "]",
                column.column,
                column.type,
                usableColumns));
    }

    @Nullable
    private String validateMeasures(@Nullable List<MeasureDef> measures, String path, List<ChartColumnDescriptor> usableColumns) {
        return validateItems(measures, (measure, i) -> validateMeasure(path + "[" + i + "]", measure, usableColumns));
    }

    /**
     * Custom measures need type CUSTOM and a non-blank customFunction but no dataset column; other
     * measures need a valid column whose type fits the function; nested additional measures are
     * then validated the same way.
     */
    @Nullable
    private String validateMeasure(String path, MeasureDef measure, List<ChartColumnDescriptor> usableColumns) {
        if (measure.function == Aggregation.Function.CUSTOM) {
            // Custom measures carry their own formula: no dataset column check here.
            if (measure.type != AxisDef.Type.CUSTOM) {
                return invalidChart(path + ".type must be CUSTOM when function is CUSTOM.");
            }
            if (StringUtils.isBlank(measure.customFunction)) {
                return invalidChart(path + ".customFunction is required when function is CUSTOM.");
            }
        } else {
            String columnError = validateDatasetColumnReference(path, measure.column, measure.type, usableColumns);
            if (columnError != null) {
                return columnError;
            }
            if (!isAggregationCompatible(measure.function, measure.type)) {
                return invalidChart(path + ".function " + measure.function + " is not supported for column '" + measure.column + "' of type " + measure.type + ".");
            }
        }
        if (measure.valuesInChartDisplayOptions != null) {
            return validateMeasures(measure.valuesInChartDisplayOptions.additionalMeasures, path + ".valuesInChartDisplayOptions.additionalMeasures", usableColumns);
        } else {
            return null;
        }
    }

    /**
     * The switch expression covers every Function constant with no default, so adding a constant
     * fails compilation until it is placed here; for example AVG on DATE is rejected while MIN on
     * DATE is allowed.
     */
    private static boolean isAggregationCompatible(Aggregation.Function function, AxisDef.Type type) {
        return switch (function) {
            case CUSTOM -> true;
            case COUNT, COUNTD, DISTINCT, OBJECT_MIN, OBJECT_MAX -> type != AxisDef.Type.CUSTOM;
            case SUM, AVG, MEDIAN, PERCENTILE, STDEV, STDEV_POPULATION, VARIANCE, VARIANCE_POPULATION ->
                    type == AxisDef.Type.NUMERICAL;
            case MIN, MAX -> type == AxisDef.Type.DATE || type == AxisDef.Type.NUMERICAL;
        };
    }

    /**
     * Only dataset-column sources are checked; constants and other source types, and a null
     * measure, always pass.
     */
    @Nullable
    private String validateDynamicMeasure(String path, @Nullable ChartDef.DynamicMeasure dynamicMeasure, List<ChartColumnDescriptor> usableColumns) {
        if (dynamicMeasure == null || dynamicMeasure.sourceType != ChartDef.ValueType.DatasetColumn) {
            return null;
        }
        ChartDef.DynamicValue datasetColumn = dynamicMeasure.datasetColumn;
        if (datasetColumn == null) {
            return invalidChart("Dynamic measure needs a datasetColumn set when sourceType is DatasetColumn");
        }
        return validateDatasetColumnReference(path + ".datasetColumn", datasetColumn.column, datasetColumn.type, usableColumns);
    }

    /**
     * A blank name or missing declared type passes; otherwise the first usable column with exactly
     * that name must exist with a known axis type equal to the declared one, for example declaring
     * NUMERICAL on a DATE column yields ".type is NUMERICAL but column 'x' is DATE.".
     */
    @Nullable
    private String validateDatasetColumnReference(
            String path,
            @Nullable String columnName,
            @Nullable AxisDef.Type declaredType,
            List<ChartColumnDescriptor> usableColumns) {
        if (StringUtils.isBlank(columnName) || declaredType == null) {
            return null;
        }
        ChartColumnDescriptor originalColumn = usableColumns.stream()
                .filter(Objects::nonNull)
                .filter(column -> columnName.equals(column.name()))
                .findFirst()
                .orElse(null);
        AxisDef.Type actualType = originalColumn == null || originalColumn.type() == null ? null : originalColumn.type().axisType();
        if (actualType == null) {
            return invalidChart(path + ".column references column '" + columnName + "' is invalid.");
        }
        if (declaredType != actualType) {
            return invalidChart(path + ".type is " + declaredType + " but column '" + columnName + "' is " + actualType + ".");
        }
        return null;
    }

    /**
     * Returns null only when every message is null, which means all checks passed.
     */
    @Nullable
    private static String nonNullMessage(@Nullable String... messages) {
        return (String) ObjectUtils.firstNonNull((Object[]) messages);
    }

    /**
     * Uses the same "Invalid chart definition" prefix and bullet as the other validation errors,
     * so the model sees one consistent format.
     */
    private static String invalidChart(String detail) {
        return "Invalid chart definition:\n- " + detail;
    }

    /**
     * Applies only to the stacked_100 variant of stacked columns, bars and area. It passes with
     * exactly one genericDimension0 and either one measure plus exactly one genericDimension1, or
     * any other measure count with no genericDimension1. For example two measures with one
     * dimension0 pass, while one measure with one dimension0 and no dimension1 fails.
     */
    @Nullable
    private static String validateStacked100(JsonObject chartDraft) {
        ChartType type = chartType(chartDraft);
        ChartVariant variant = chartVariant(chartDraft);
        if (variant != ChartVariant.stacked_100
                || (type != ChartType.stacked_columns && type != ChartType.stacked_bars && type != ChartType.stacked_area)) {
            return null;
        }
        int measureCount = arraySize(chartDraft, "genericMeasures");
        int dimension0Count = arraySize(chartDraft, "genericDimension0");
        int dimension1Count = arraySize(chartDraft, "genericDimension1");
        boolean isValid = dimension0Count == 1
                && (measureCount == 1 ? dimension1Count == 1 : dimension1Count == 0);
        if (isValid) {
            return null;
        }
        return "Invalid chart definition:\n- stacked_100 requires at least two series: add genericDimension1 or use at least two genericMeasures.";
    }

    /**
     * A missing key or a non-array value counts as zero entries.
     */
    private static int arraySize(JsonObject chartDraft, String key) {
        if (!chartDraft.has(key) || !chartDraft.get(key).isJsonArray()) {
            return 0;
        }
        return chartDraft.getAsJsonArray(key).size();
    }

    /**
     * Returns null for a missing, non-primitive or unknown type name, so callers treat all three
     * cases as "type not set".
     */
    @Nullable
    private static ChartType chartType(JsonObject chartDef) {
        if (chartDef.has("type") && chartDef.get("type").isJsonPrimitive()) {
            try {
                return ChartType.valueOf(chartDef.get("type").getAsString());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Same lenient parsing as chartType, applied to the variant.
     */
    @Nullable
    private static ChartVariant chartVariant(JsonObject chartDef) {
        if (chartDef.has("variant") && chartDef.get("variant").isJsonPrimitive()) {
            try {
                return ChartVariant.valueOf(chartDef.get("variant").getAsString());
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Requires both suggestionType and text. A variant without a type is normalized as if the type
     * were grouped_columns. Any exception while mapping the type or variant drops this suggestion
     * instead of failing the whole response.
     */
    @Nullable
    private static AIChartSuggestionService.Suggestion parseSuggestion(@Nullable AIChartGenerationModels.SuggestionOutput output) {
        if (output == null || output.suggestionType == null || output.suggestion == null) {
            return null;
        }
        try {
            AIChartSuggestionService.Suggestion suggestion = new AIChartSuggestionService.Suggestion();
            suggestion.suggestionType = output.suggestionType;
            suggestion.suggestion = output.suggestion;
            if (output.type != null) {
                suggestion.type = output.type.toChartType();
            }
            if (output.variant != null) {
                suggestion.variant = AIChartGenerationModels.normalizeVariant(
                        suggestion.type == null ? ChartType.grouped_columns : suggestion.type,
                        output.variant.toChartVariant());
            }
            return suggestion;
        } catch (Exception ignored) {
            return null;
        }
    }

    private String formatParseError(JsonProcessingException exception) {
        return CobuildValidationErrorFormatter.formatParseError(exception);
    }

    private String firstMeaningfulMessage(Throwable throwable) {
        return CobuildValidationErrorFormatter.firstMeaningfulMessage(throwable);
    }

    /**
     * Identity fields kept across type changes and resets, whether or not the new type's schema
     * class declares them.
     */
    private static final List<String> TYPE_CHANGE_PRESERVED_FIELDS = List.of(
            "id",
            "name",
            "userEditedName");

    private static final DKULogger logger = DKULogger.getLogger(AIChartGatewayService.class);
}
