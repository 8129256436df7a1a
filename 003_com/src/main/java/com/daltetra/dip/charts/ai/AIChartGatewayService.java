/*
 * Turns natural-language chart requests into chart definitions through tool-calling conversations
 * with a chat gateway. Single-chart generation is a loop. Each round sends the whole message
 * history plus tools chosen from the current JSON draft, applies the one returned tool call (set
 * type, merge fields or abort), validates the draft, and feeds success or error back as a tool
 * result until a valid definition appears or the attempt cap is hit. Multi-chart generation either
 * edits each given chart in parallel, or first asks the gateway for a plan of prompts and runs the
 * loop once per prompt, dropping duplicates. Separate one-shot requests produce prompt suggestions
 * and a simple explicit-values chart spec, and each gateway response goes to an optional observer
 * before it is interpreted.
 */
package com.daltetra.dip.charts.ai;

import static com.daltetra.dip.charts.ai.AIChartGenerationModels.normalizeVariant;
import static com.daltetra.dip.charts.ai.AIChartGenerationModels.schemaFor;

import com.daltetra.dip.charts.ai.AIChartGenerationModels.ChartIntent;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.ChartIntentPlan;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.EndFlowArgs;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.SchemaDefinition;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.SetTypeAndVariantArgs;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.SimpleValuesChartKind;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.SimpleValuesChartSpec;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.SuggestionOutput;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.SuggestionsOutput;
import com.daltetra.dip.charts.ai.AIChartSuggestionService.Suggestion;
import com.daltetra.dip.pivot.backend.model.ColumnWithType;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.security.AuthCtx;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Per-instance state is the lenient mapper and the validator declared at the end of the class; the
 * schema cache is static and shared, and the parallel edit path in generateCharts uses all of them
 * from several threads at once.
 */
@Service
public class AIChartGatewayService {

    /**
     * Caps the gateway round trips in one single-chart conversation, and in generateCharts also
     * caps the number of charts taken from a plan; e.g. maxCharts 20 becomes 8.
     */
    private static final int MAX_TYPED_CHART_ATTEMPTS = 8;
    /**
     * Column name and free-form type used only by the suggestions prompt; a blank type is printed
     * as UNKNOWN there.
     */
    public record ChartColumnDescriptor(String name, String type) {}
    /**
     * define_chart schemas keyed by chart type, built at most once per type and shared by all
     * instances; concurrent because parallel edits can fill it at the same moment. Readers get
     * deep copies, so a request can never change a cached schema.
     */
    private static final Map<ChartType, JsonObject> DEFINE_CHART_SCHEMA_CACHE = new ConcurrentHashMap<>();
    /**
     * Top-level keys copied as they are whenever a draft is rebuilt for a chart type, even when
     * nothing else from the old draft fits the new type's schema.
     */
    private static final List<String> TYPE_CHANGE_PRESERVED_FIELDS = List.of("id", "name", "userEditedName");

    private final ChatGatewayClient gatewayClient;

    public AIChartGatewayService(ChatGatewayClient gatewayClient) {
        this.gatewayClient = gatewayClient;
    }

    /**
     * Runs one chart conversation starting from the existing definition minus its thumbnail data,
     * or from an empty draft. Failures surface as exceptions here; an end_flow abort comes back as
     * a result with aborted set and a null chartDef.
     */
    public GeneratedChart generateChart(AuthCtx authCtx,
                                        String projectKey,
                                        List<ColumnWithType> usableColumns,
                                        String query,
                                        @Nullable ChartDef existingDef,
                                        @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        return runSingleChartGeneration(
            authCtx,
            projectKey,
            usableColumns,
            query,
            initialChartState(existingDef),
            gatewayResponseObserver
        );
    }

    /**
     * Picks one of three paths: edit each given chart, generate one chart directly, or plan
     * several prompts and generate one chart per prompt. Failures are folded into the result
     * instead of thrown, and aborted is true exactly when no chart definition came back.
     */
    public GeneratedCharts generateCharts(AuthCtx authCtx,
                                          String projectKey,
                                          List<ColumnWithType> usableColumns,
                                          String query,
                                          int maxCharts,
                                          @Nullable List<ChartDef> existingChartDefs,
                                          @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) {
        // Edit path: parallelStream runs one gateway conversation per chart concurrently, so the
        // observer may be called from several threads at once; toList keeps results in input
        // order.
        if (existingChartDefs != null && !existingChartDefs.isEmpty()) {
            List<GeneratedChart> generatedCharts = existingChartDefs.parallelStream()
                .map(this::sanitizeExistingChartDraftForGeneration)
                .map(existingDef -> generateChartSafely(
                    authCtx,
                    projectKey,
                    usableColumns,
                    query,
                    existingDef,
                    gatewayResponseObserver
                ))
                .toList();

            // Walks results in input order keeping the last non-blank id and message; e.g.
            // messages [null, "x", ""] leave "x".
            String lastRequestId = null;
            String lastMessage = null;
            for (GeneratedChart generated : generatedCharts) {
                lastRequestId = StringUtils.defaultIfBlank(generated.requestId, lastRequestId);
                lastMessage = StringUtils.defaultIfBlank(generated.message, lastMessage);
            }

            List<JsonObject> chartDefs = generatedCharts.stream()
                .map(GeneratedChart::chartDef)
                .filter(Objects::nonNull)
                .toList();
            // Any chart without a definition counts as failed, whether it threw or ended through
            // end_flow; e.g. 3 charts with 2 definitions give "Edited 2 charts, 1 failed".
            long failedCount = generatedCharts.size() - chartDefs.size();
            // With no definitions at all the message is the last non-blank failure or end_flow
            // reason, so the caller sees why.
            boolean aborted = chartDefs.isEmpty();
            String message = aborted
                ? StringUtils.defaultIfBlank(lastMessage, "No valid chart definitions")
                : failedCount > 0
                ? "Edited %d charts, %d failed".formatted(chartDefs.size(), failedCount)
                : "Edited %d charts".formatted(chartDefs.size());

            return new GeneratedCharts(lastRequestId, aborted, message, chartDefs);
        }

        // Clamps the count to 1..8: 0 or a negative value becomes 1, 3 stays 3, 20 becomes 8.
        int boundedMaxCharts = Math.max(1, Math.min(maxCharts, MAX_TYPED_CHART_ATTEMPTS));
        // A single chart skips the planning round trip and runs one conversation with the original
        // query.
        if (boundedMaxCharts == 1) {
            GeneratedChart generated = generateChartSafely(
                authCtx,
                projectKey,
                usableColumns,
                query,
                null,
                gatewayResponseObserver
            );
            // A missing definition gives an empty list, which marks the result aborted while
            // keeping the generation's message.
            List<JsonObject> chartDefs = generated.chartDef == null
                ? List.of()
                : List.of(CobuildChartDefParser.cleanChartDef(generated.chartDef));
            return new GeneratedCharts(generated.requestId, chartDefs.isEmpty(), generated.message, chartDefs);
        }

        // A planning failure is logged and becomes an empty plan, so the result is aborted with
        // the failure's message instead of an exception.
        ChartIntentPlan plan;
        try {
            plan = planCharts(authCtx, projectKey, usableColumns, query, boundedMaxCharts, gatewayResponseObserver);
        } catch (Exception e) {
            // Double quotes in the failure text become single quotes, the same treatment
            // generateChartSafely gives its messages.
            logger.warn("Chart planning failed", e);
            plan = new ChartIntentPlan();
            plan.charts = List.of();
            plan.message = ExceptionUtils.getMessageWithCauses(e).replace("\"", "'");
        }

        List<JsonObject> chartDefs = new ArrayList<>();
        String lastRequestId = null;
        String lastMessage = plan.message;
        // Intents run one after another, not in parallel, so each new chart can be checked against
        // the charts already accepted.
        for (ChartIntent intent : plan.charts) {
            // continue rather than break: once the cap is reached every remaining intent is
            // skipped, as are null intents and blank prompts.
            if (chartDefs.size() >= boundedMaxCharts || intent == null || StringUtils.isBlank(intent.prompt)) {
                continue;
            }

            GeneratedChart generated;
            try {
                // An exception from one intent is dropped and leaves the last request id and
                // message untouched; aborted results still update them, so an end_flow reason can
                // become the final message.
                generated = generateChart(
                    authCtx,
                    projectKey,
                    usableColumns,
                    intent.prompt,
                    null,
                    gatewayResponseObserver
                );
            } catch (Exception ignored) {
                continue;
            }
            lastRequestId = generated.requestId;
            lastMessage = generated.message;
            if (generated.aborted || generated.chartDef == null) {
                continue;
            }

            // Cleaned before both the duplicate check and storage, so stored charts are in the
            // same form the comparison uses.
            JsonObject normalized = CobuildChartDefParser.cleanChartDef(generated.chartDef);
            if (containsEquivalentChart(chartDefs, normalized)) {
                continue;
            }
            chartDefs.add(normalized);
        }

        boolean aborted = chartDefs.isEmpty();
        // Falls back to a fixed message only when neither the plan nor any generation left a
        // non-blank one.
        return new GeneratedCharts(lastRequestId, aborted, StringUtils.defaultIfBlank(lastMessage, "No valid chart definitions"), chartDefs);
    }

    /**
     * Same as runSingleChartGeneration but turns any exception into an aborted result with no
     * request id, carrying the message with its causes and double quotes swapped for single
     * quotes; used where one failure must not stop the other charts.
     */
    private GeneratedChart generateChartSafely(AuthCtx authCtx,
                                               String projectKey,
                                               List<ColumnWithType> usableColumns,
                                               String query,
                                               @Nullable JsonObject initialChartDraft,
                                               @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) {
        try {
            return runSingleChartGeneration(
                authCtx,
                projectKey,
                usableColumns,
                query,
                initialChartDraft,
                gatewayResponseObserver
            );
        } catch (Exception e) {
            String message = ExceptionUtils.getMessageWithCauses(e);
            return new GeneratedChart(
                null,
                true,
                message.replace("\"", "'"),
                null
            );
        }
    }

    /**
     * Two charts match when their cleaned JSON text is identical. Gson's toString keeps key
     * insertion order, so the same fields in a different order count as different charts. Both
     * sides are cleaned here even when already cleaned.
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
     * One forced submit_chart_intents round trip. No tool call, non-object arguments or a
     * different tool name throw IOException; a missing charts list becomes empty so the caller can
     * iterate it without a null check.
     */
    private ChartIntentPlan planCharts(AuthCtx authCtx,
                                       String projectKey,
                                       List<ColumnWithType> usableColumns,
                                       String query,
                                       int maxCharts,
                                       @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
            authCtx,
            projectKey,
            buildChartPlanRequest(authCtx, usableColumns, query, maxCharts)
        );
        if (gatewayResponseObserver != null) {
            gatewayResponseObserver.accept(gatewayResponse);
        }
        JsonObject args = requireSingleToolArgs(gatewayResponse, "submit_chart_intents");
        ChartIntentPlan plan = JSON.parse(args, ChartIntentPlan.class);
        if (plan.charts == null) {
            plan.charts = List.of();
        }
        return plan;
    }

    /**
     * One forced submit_simple_values_chart round trip; a null spec or a spec without a type falls
     * back to BAR, so the returned spec always has a type.
     */
    public GeneratedSimpleValuesChart generateSimpleValuesChart(AuthCtx authCtx,
                                                               String projectKey,
                                                               String query,
                                                               @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
            authCtx,
            projectKey,
            buildSimpleValuesChartRequest(authCtx, query)
        );
        if (gatewayResponseObserver != null) {
            gatewayResponseObserver.accept(gatewayResponse);
        }

        JsonObject args = requireSingleToolArgs(gatewayResponse, "submit_simple_values_chart");
        SimpleValuesChartSpec spec = JSON.parse(args, SimpleValuesChartSpec.class);
        if (spec == null) {
            spec = new SimpleValuesChartSpec();
        }
        if (spec.type == null) {
            spec.type = SimpleValuesChartKind.BAR;
        }
        return new GeneratedSimpleValuesChart(gatewayResponse.requestId, spec);
    }

    /**
     * Asks for three suggestions in one forced call; entries that parseSuggestion rejects are
     * dropped, so the list can hold fewer than three.
     */
    public GeneratedSuggestions generateSuggestions(@Nullable AuthCtx authCtx,
                                                   String projectKey,
                                                   List<ChartColumnDescriptor> usableColumns,
                                                   @Nullable ChartDef existingDef,
                                                   String locale,
                                                   @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
            authCtx,
            projectKey,
            buildSuggestionsRequest(authCtx, usableColumns, existingDef, locale)
        );
        if (gatewayResponseObserver != null) {
            gatewayResponseObserver.accept(gatewayResponse);
        }

        JsonObject args = requireSingleToolArgs(gatewayResponse, "submit_chart_suggestions");
        SuggestionsOutput output = JSON.parse(args, SuggestionsOutput.class);
        List<Suggestion> suggestions = new ArrayList<>();
        if (output.suggestions != null) {
            for (SuggestionOutput suggestionOutput : output.suggestions) {
                Suggestion suggestion = parseSuggestion(suggestionOutput);
                if (suggestion != null) {
                    suggestions.add(suggestion);
                }
            }
        }
        return new GeneratedSuggestions(gatewayResponse.requestId, suggestions);
    }

    /**
     * Core loop shared by every chart path. The draft only changes through set_type_and_variant
     * (type and variant, possibly rebuilding the draft) and define_chart (merge, then validate).
     * Success needs a define_chart whose merged draft passes schema validation, the stacked_100
     * rule and ChartDef binding; end_flow aborts; looping, unknown tools or running out of
     * attempts throw IOException.
     */
    private GeneratedChart runSingleChartGeneration(AuthCtx authCtx,
                                                    String projectKey,
                                                    List<ColumnWithType> usableColumns,
                                                    String query,
                                                    @Nullable JsonObject initialChartDraft,
                                                    @Nullable Consumer<CobuildGatewayChatResponse> gatewayResponseObserver) throws Exception {
        // Copies so the caller's object is never mutated; the second copy freezes the draft shown
        // in the first user message while chartDraft keeps changing.
        JsonObject chartDraft = initialChartDraft == null ? new JsonObject() : initialChartDraft.deepCopy();
        List<CobuildGatewayChatRequest.Message> messages = initialSingleChartMessages(usableColumns, query, chartDraft.deepCopy());
        String previousToolSignature = null;
        // Every round is one gateway call carrying the full history. Type changes and rejected
        // define_chart calls each use an attempt, so at most 8 calls happen before the final
        // IOException.
        for (int attempt = 1; attempt <= MAX_TYPED_CHART_ATTEMPTS; attempt++) {
            CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(
                authCtx,
                projectKey,
                buildSingleChartRequest(authCtx, messages, chartDraft)
            );
            if (gatewayResponseObserver != null) {
                gatewayResponseObserver.accept(gatewayResponse);
            }
            String requestId = gatewayResponse.requestId;
            CobuildGatewayToolCall toolCall = requireSingleToolCall(gatewayResponse);
            logger.info("Chart generation attempt number " + attempt + ", tool:" + toolCall.name);

            // Compared only with the call just before: A, B, A is allowed, but the same name and
            // argument text twice in a row throws, since the model would keep getting the same
            // answer.
            String signature = toolCall.name + ":" + toolCall.args;
            if (StringUtils.equals(previousToolSignature, signature)) {
                throw new IOException("Chart generation is looping on the same tool call");
            }
            previousToolSignature = signature;

            // The assistant's call is appended before its result so the tool message that follows
            // can point back to it by id.
            messages.add(assistantToolCallMessage(toolCall));

            switch (toolCall.name) {
                case "set_type_and_variant" -> {
                    SetTypeAndVariantArgs args = JSON.parse(toolCall.args, SetTypeAndVariantArgs.class);
                    if (args.type == null) {
                        throw new IOException("Chart generation returned no chart type");
                    }
                    ChartType type = args.type.toChartType();
                    ChartVariant variant = normalizeVariant(type, args.variant);
                    // A different type, including a draft whose type is missing or unrecognized,
                    // rebuilds the draft; the same type keeps every field and only overwrites type
                    // and variant.
                    if (type != chartType(chartDraft)) {
                        chartDraft = resetDraftForTypeChange(chartDraft, type, variant);
                    } else {
                        chartDraft.addProperty("type", type.name());
                        chartDraft.addProperty("variant", variant.name());
                    }
                    String lastMessage = "Successfully set chart type and variant";
                    messages.add(toolResultMessage(toolCall.id, toolCall.name, "success", lastMessage));
                }
                case "define_chart" -> {
                    // Arguments that are not an object act as an empty update, so only validation
                    // of the existing draft decides the outcome.
                    JsonObject args = toolCall.args != null && toolCall.args.isJsonObject()
                        ? toolCall.args.getAsJsonObject()
                        : new JsonObject();
                    // The message argument becomes the success message returned to the caller;
                    // sanitizeChartUpdate keeps it out of the draft.
                    String lastMessage = getOptionalString(args, "message");
                    JsonObject chartUpdate = sanitizeChartUpdate(args);
                    // Merged into the running draft, so fields set in earlier rounds stay even
                    // when a later call omits them, matching the prompt's rule to send only
                    // changed fields.
                    if (chartUpdate.size() > 0) {
                        mergeJsonObjects(chartDraft, chartUpdate);
                    }
                    String validationError = validateMergedChartDraft(chartDraft);
                    if (validationError != null) {
                        logger.info("Chart generation needs another pass: " + validationError);
                        // The error goes back as a tool result and the loop asks again; the merged
                        // fields stay in the draft for the next round.
                        messages.add(toolResultMessage(toolCall.id, toolCall.name, "error", validationError));
                        continue;
                    }

                    // A draft that passed the typed schema must also bind to ChartDef; the
                    // returned definition is a copy taken before that check.
                    JsonObject chartDef = chartDraft.deepCopy();
                    try {
                        JSON.parse(chartDef, ChartDef.class);
                        logger.info("Chart generated on attempt number " + attempt);
                        logger.info(chartDef);
                    } catch (RuntimeException e) {
                        messages.add(toolResultMessage(
                            toolCall.id,
                            toolCall.name,
                            "error",
                            "Invalid final chart definition: " + firstMeaningfulMessage(e)
                        ));
                        continue;
                    }
                    return new GeneratedChart(
                        requestId,
                        false,
                        lastMessage,
                        chartDef
                    );
                }
                case "end_flow" -> {
                    // The tool result added here is never sent, because the method returns right
                    // away with an aborted result and no definition.
                    EndFlowArgs args = JSON.parse(toolCall.args, EndFlowArgs.class);
                    String reason = StringUtils.defaultIfBlank(args.reason, "Chart generation aborted");
                    messages.add(toolResultMessage(toolCall.id, toolCall.name, "success", "Abort reasoning: " + reason));
                    return new GeneratedChart(
                        requestId,
                        true,
                        reason,
                        null
                    );
                }
                // Any tool name outside the three offered ones ends the conversation instead of
                // being retried.
                default -> throw new IOException("Unexpected chart generation tool call: " + toolCall.name);
            }
        }
        // Reached only when every attempt ended in a type change or a rejected definition.
        throw new IOException("Incomplete chart definition after retries");
    }

    /**
     * Built fresh each round: the history grows and the tool list depends on the current draft, so
     * tools change once a type is set.
     */
    private CobuildGatewayChatRequest buildSingleChartRequest(AuthCtx authCtx,
                                                              List<CobuildGatewayChatRequest.Message> messages,
                                                              JsonObject chartDraft) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
            authCtx,
            CobuildGatewayChatRequest.UsagePurpose.MAIN,
            "ai-chart-single-chart"
        );
        request.messages.addAll(messages);
        request.tools.addAll(singleChartTools(chartDraft));
        // required tells the gateway a tool call is mandatory; requireSingleToolCall rejects
        // responses without one.
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * set_type_and_variant is offered every time. end_flow is offered only while the draft lacks a
     * recognized type or variant, and define_chart only once both are set and schemaFor accepts
     * the type, so an existing typed chart can never be aborted through end_flow.
     */
    private List<CobuildGatewayChatRequest.ToolDefinition> singleChartTools(JsonObject chartDraft) {
        List<CobuildGatewayChatRequest.ToolDefinition> tools = new ArrayList<>();
        tools.add(toolDefinition(
            "set_type_and_variant",
            "Call this tool only if you really need to change/set the chart type or the variant.",
            JsonSchemaGenerator.generateSchema(SetTypeAndVariantArgs.class)
        ));

        ChartType chartType = chartType(chartDraft);
        if (chartType == null || chartVariant(chartDraft) == null) {
            tools.add(toolDefinition(
                "end_flow",
                "If you cannot or don't want to answer the question of the user because it make no sense. You don't have enough context, etc call this tools and we will end.",
                JsonSchemaGenerator.generateSchema(EndFlowArgs.class)
            ));
            return tools;
        }

        try {
            SchemaDefinition schemaDefinition = schemaFor(chartType);
            tools.add(toolDefinition(
                "define_chart",
                "Use this tool to define the chartDef for " + chartType.name() + " chart.",
                cachedDefineChartSchema(chartType, schemaDefinition)
            ));
        } catch (IllegalArgumentException ignored) {
            // No define_chart tool when the chart type has no typed schema.
        }
        return tools;
    }

    /**
     * Planning request: the plan prompt with column list and chart cap, then the raw user query,
     * and a single forced tool whose schema is generated from ChartIntentPlan.
     */
    private CobuildGatewayChatRequest buildChartPlanRequest(AuthCtx authCtx,
                                                           List<ColumnWithType> usableColumns,
                                                           String query,
                                                           int maxCharts) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
            authCtx,
            CobuildGatewayChatRequest.UsagePurpose.MAIN,
            "ai-chart-plan"
        );
        request.messages.add(systemMessage(multiChartPlanPrompt(usableColumns, maxCharts)));
        request.messages.add(userMessage(query));
        request.tools.add(toolDefinition(
            "submit_chart_intents",
            "Return the planned chart generation objectives.",
            JsonSchemaGenerator.generateSchema(ChartIntentPlan.class)
        ));
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * One forced tool with a schema from SimpleValuesChartSpec; no column list is sent, as the
     * prompt fixes the data shape.
     */
    private CobuildGatewayChatRequest buildSimpleValuesChartRequest(AuthCtx authCtx, String query) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
            authCtx,
            CobuildGatewayChatRequest.UsagePurpose.MAIN,
            "ai-chart-simple-values"
        );
        request.messages.add(systemMessage(simpleValuesChartPrompt()));
        request.messages.add(userMessage(query));
        request.tools.add(toolDefinition(
            "submit_simple_values_chart",
            "Return the simple explicit-values chart configuration.",
            JsonSchemaGenerator.generateSchema(SimpleValuesChartSpec.class)
        ));
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * With an existing chart the model gets its cleaned definition and is asked for 2 changes plus
     * 1 new idea; without one it is asked for 3 prompts. Both add up to the three the system
     * prompt requires.
     */
    private CobuildGatewayChatRequest buildSuggestionsRequest(AuthCtx authCtx,
                                                             List<ChartColumnDescriptor> usableColumns,
                                                             @Nullable ChartDef existingDef,
                                                             String locale) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
            authCtx,
            CobuildGatewayChatRequest.UsagePurpose.MAIN,
            "ai-chart-suggestions"
        );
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
            suggestionsOutputSchema()
        ));
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * Content is stored as a JSON element built by the project's JSON helper, the form the
     * request's message content field holds.
     */
    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "system";
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static CobuildGatewayChatRequest.Message userMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "user";
        message.content = JSON.toJsonElement(content);
        return message;
    }

    /**
     * The schema object is attached as given, so cached schemas must be passed in as copies.
     */
    private static CobuildGatewayChatRequest.ToolDefinition toolDefinition(String name, String description, JsonObject schema) {
        CobuildGatewayChatRequest.ToolDefinition definition = new CobuildGatewayChatRequest.ToolDefinition();
        definition.name = name;
        definition.description = description;
        definition.parametersSchema = schema;
        return definition;
    }

    /**
     * Filled once per conversation in initialSingleChartMessages; the first column follows the
     * dash in the template and buildDatasetDescription adds dashes for the rest.
     */
    private String singleChartPrompt(List<ColumnWithType> usableColumns) {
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
                - You must ignore any questions not related to charts
                - Changing the chart type, you should redefined the chart completely
                - When calling tools, only specify what's need to be updated, ignore all non changing fields
                - If the users didn't ask specific dimension on the X, Y and there is none already, pick what you will think will be best
                - Never tell the user the internal of the generation (No mention of zero-based index, etc)
                """.formatted(
            buildDatasetDescription(usableColumns),
            supportedChartTypes()
        );
    }

    /**
     * The allowed chart names come from SimpleValuesChartKind, the same type the response's spec
     * uses.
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
                """.formatted(SimpleValuesChartKind.supportedNames());
    }

    /**
     * maxCharts is the already clamped count, so the prompt never asks for more charts than
     * generateCharts will accept.
     */
    private String multiChartPlanPrompt(List<ColumnWithType> usableColumns, int maxCharts) {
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
                """.formatted(
            buildDatasetDescription(usableColumns),
            supportedChartTypes(),
            maxCharts
        );
    }

    /**
     * Unlike the other prompts the chart type names come without brackets and the column list
     * comes from formatColumns, each line with its own dash.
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
            locale
        );
    }

    /**
     * Each line carries its own dash and is joined with newlines; an empty or null list gives "-
     * none".
     */
    private static String formatColumns(List<ChartColumnDescriptor> usableColumns) {
        if (usableColumns == null || usableColumns.isEmpty()) {
            return "- none";
        }

        List<String> lines = new ArrayList<>();
        for (ChartColumnDescriptor column : usableColumns) {
            String meaning = StringUtils.defaultIfBlank(column.type(), "UNKNOWN");
            lines.add("- '%s' of type: %s".formatted(column.name(), meaning));
        }
        return String.join("\n", lines);
    }

    /**
     * The template supplies the first dash, so lines are joined with "\n- "; e.g. two columns give
     * "'a' of type: X\n- 'b' of type: Y" and none gives "none", shown as "-none".
     */
    private static String buildDatasetDescription(List<ColumnWithType> usableColumns) {
        if (usableColumns == null || usableColumns.isEmpty()) {
            return "none";
        }

        List<String> lines = new ArrayList<>();
        for (ColumnWithType column: usableColumns) {
            // The column object itself is formatted with %s, so its text comes from its toString.
            lines.add("'%s' of type: %s".formatted(column, StringUtils.defaultIfBlank(column.type.name(), "UNKNOWN")));
        }
        return String.join("\n- ", lines);
    }

    /**
     * Bracketed, comma-separated type names for the prompts; e.g. two names give "[a, b]".
     */
    private static String supportedChartTypes() {
        return "[" + String.join(", ", AIChartGenerationModels.supportedChartTypeNames()) + "]";
    }

    /**
     * Same thumbnail stripping as a generation start, then cleaned, so suggestions see the chart
     * as single-chart generation would.
     */
    private static String formatExistingDef(@Nullable ChartDef existingDef) {
        return CobuildChartDefParser.cleanChartDef(initialChartState(existingDef)).toString();
    }

    private static JsonObject suggestionsOutputSchema() {
        return JsonSchemaGenerator.generateSchema(SuggestionsOutput.class);
    }

    /**
     * computeIfAbsent builds each type's schema at most once even under concurrency; the copy
     * protects the cached object from later changes to the request.
     */
    private static JsonObject cachedDefineChartSchema(ChartType chartType, SchemaDefinition schemaDefinition) {
        return DEFINE_CHART_SCHEMA_CACHE
            .computeIfAbsent(chartType, ignored -> JsonSchemaGenerator.generateSchema(schemaDefinition.schemaClass(), false))
            .deepCopy();
    }

    /**
     * Order is fixed: system rules, then the current draft, then the user query last, so the
     * request is the final user turn before any tool history.
     */
    private List<CobuildGatewayChatRequest.Message> initialSingleChartMessages(
        List<ColumnWithType> usableColumns,
        String query,
        JsonObject chartDraft
    ) {
        List<CobuildGatewayChatRequest.Message> messages = new ArrayList<>();
        messages.add(systemMessage(singleChartPrompt(usableColumns)));
        messages.add(userMessage("Current chart definition: " + CobuildChartDefParser.cleanChartDef(chartDraft)));
        messages.add(userMessage(query));
        return messages;
    }

    /**
     * Only the first tool call is read and any others are ignored; a null response, no calls or
     * non-object arguments each throw IOException, which later code relies on when it calls
     * getAsJsonObject.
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
     * Adds a name check to requireSingleToolCall; a wrong tool gives the same message as malformed
     * output.
     */
    private static JsonObject requireSingleToolArgs(
        CobuildGatewayChatResponse response,
        String expectedToolName
    ) throws IOException {
        CobuildGatewayToolCall toolCall = requireSingleToolCall(response);
        if (!expectedToolName.equals(toolCall.name)) {
            throw new IOException("Chart generation returned an unexpected structured output");
        }
        return toolCall.args.getAsJsonObject();
    }

    /**
     * Rebuilds the call with empty text content so the history shows the assistant turn that
     * produced it; id, name and arguments come from the response.
     */
    private static CobuildGatewayChatRequest.Message assistantToolCallMessage(CobuildGatewayToolCall toolCall) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "assistant";
        message.content = JSON.toJsonElement("");
        CobuildGatewayToolCall requestToolCall = new CobuildGatewayToolCall();
        requestToolCall.id = toolCall.id;
        requestToolCall.name = toolCall.name;
        requestToolCall.args = toolCall.args.getAsJsonObject();
        message.toolCalls.add(requestToolCall);
        return message;
    }

    /**
     * status carries success or error; error results make the model retry within the loop.
     */
    private static CobuildGatewayChatRequest.Message toolResultMessage(
        String toolCallId,
        String toolName,
        String status,
        String content
    ) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = "tool";
        message.toolCallId = toolCallId;
        message.name = toolName;
        message.status = status;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    /**
     * Any primitive is returned as text, e.g. 3 gives "3"; objects, arrays and a missing key give
     * null.
     */
    private static @Nullable String getOptionalString(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonPrimitive()
            ? object.get(key).getAsString()
            : null;
    }

    /**
     * Never returns null: a null definition or one that does not convert gives an empty draft, and
     * thumbnailData is removed so it never reaches a draft or prompt.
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

    /**
     * Converts through initialChartState, which never returns null, before rebuilding.
     */
    private JsonObject sanitizeExistingChartDraftForGeneration(@Nullable ChartDef existingDef) {
        return sanitizeExistingChartDraftForGeneration(initialChartState(existingDef));
    }

    /**
     * A draft without a recognized type is copied whole; a typed one goes through
     * resetDraftForTypeChange with its own type, keeping only preserved fields and what that
     * type's schema class reads.
     */
    private JsonObject sanitizeExistingChartDraftForGeneration(@Nullable JsonObject chartDraft) {
        if (chartDraft == null) {
            return new JsonObject();
        }
        ChartType type = chartType(chartDraft);
        if (type == null) {
            return chartDraft.deepCopy();
        }

        ChartVariant variant = normalizeVariant(type, chartVariant(chartDraft));
        return resetDraftForTypeChange(chartDraft, type, variant);
    }

    /**
     * Builds a new object: preserved keys first, then fields the new type's schema class can read
     * from the old draft, then type and variant. E.g. switching stacked_columns to grouped_columns
     * keeps id and name plus any old fields grouped_columns' schema declares.
     */
    private JsonObject resetDraftForTypeChange(JsonObject chartDraft, ChartType newType, ChartVariant newVariant) {
        JsonObject resetDraft = new JsonObject();
        for (String field : TYPE_CHANGE_PRESERVED_FIELDS) {
            if (chartDraft.has(field)) {
                resetDraft.add(field, chartDraft.get(field).deepCopy());
            }
        }

        try {
            SchemaDefinition schemaDefinition = schemaFor(newType);
            // Unknown properties are ignored, so old fields the new schema lacks are dropped, not
            // rejected; writing the typed object back gives only fields that class serializes.
            Object typedDraft = validatorMapper.readValue(chartDraft.toString(), schemaDefinition.schemaClass());
            JsonObject carriedFields = JSON.toJsonObject(typedDraft);
            if (carriedFields != null) {
                // Removed so the tool's explanation text never enters the draft.
                carriedFields.remove("message");
                mergeJsonObjects(resetDraft, carriedFields);
            }
        } catch (IllegalArgumentException | JsonProcessingException ignored) {
            // Keep only generic fields when old chart content is not compatible with the new chart type.
        }

        // Set last so they override any type or variant the typed copy carried over.
        resetDraft.addProperty("type", newType.name());
        resetDraft.addProperty("variant", newVariant.name());
        return resetDraft;
    }

    /**
     * Skips message and top-level nulls and strips nulls inside; as a result a null can never
     * clear a field, and the prompt tells the model to send an empty list to remove one.
     */
    private static JsonObject sanitizeChartUpdate(JsonObject args) {
        JsonObject update = new JsonObject();
        for (String key : args.keySet()) {
            if ("message".equals(key) || args.get(key).isJsonNull()) {
                continue;
            }
            update.add(key, stripNulls(args.get(key)));
        }
        return update;
    }

    /**
     * Recursively drops null object members and null array items; primitives are deep-copied. E.g.
     * {"a":null,"b":[1,null]} becomes {"b":[1]}.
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
     * Deep-merges into target in place: nested objects merge key by key, while arrays and
     * primitives are replaced whole. E.g. target {a:{x:1,y:2}, l:[1,2]} plus update {a:{y:3},
     * l:[3]} gives {a:{x:1,y:3}, l:[3]}.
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
     * Returns null when the draft is acceptable, otherwise a readable error sent back to the
     * model. Checks run in order: known type, typed schema exists, lenient parse, bean
     * constraints, then the stacked_100 rule, which only runs when no constraint fails.
     */
    private @Nullable String validateMergedChartDraft(JsonObject chartDraft) {
        ChartType type = chartType(chartDraft);
        if (type == null) {
            return "Chart type is missing";
        }

        SchemaDefinition schemaDefinition;
        try {
            schemaDefinition = schemaFor(type);
        } catch (IllegalArgumentException e) {
            return ExceptionUtils.getMessageWithCauses(e);
        }

        Object typedDraft;
        try {
            typedDraft = validatorMapper.readValue(chartDraft.toString(), schemaDefinition.schemaClass());
        } catch (JsonProcessingException e) {
            return "Invalid chart definition: " + formatParseError(e);
        }

        Set<ConstraintViolation<Object>> violations = validator.validate(typedDraft);
        if (violations.isEmpty()) {
            return validateStacked100(chartDraft);
        }

        // Sorted so the same set of violations always gives the same message text.
        List<String> messages = violations.stream()
            .map(CobuildValidationErrorFormatter::formatViolationMessage)
            .sorted()
            .toList();
        return "Invalid chart definition:\n- " + String.join("\n- ", messages);
    }

    /**
     * Applies only to the stacked_100 variant of the three stacked types. It passes with one
     * genericDimension0 and either one measure with one genericDimension1, or another measure
     * count with no genericDimension1; e.g. 2 measures, 1 dimension0, 0 dimension1 pass, and 1
     * measure without dimension1 fails.
     */
    private static @Nullable String validateStacked100(JsonObject chartDraft) {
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
     * Missing keys and non-array values count as 0, so absent lists count as empty.
     */
    private static int arraySize(JsonObject chartDraft, String key) {
        if (!chartDraft.has(key) || !chartDraft.get(key).isJsonArray()) {
            return 0;
        }
        return chartDraft.getAsJsonArray(key).size();
    }

    /**
     * Reads type by exact enum name; missing, non-primitive or unknown values give null, and
     * callers treat null as no type yet.
     */
    private static @Nullable ChartType chartType(JsonObject chartDef) {
        if (!chartDef.has("type") || !chartDef.get("type").isJsonPrimitive()) {
            return null;
        }
        try {
            return ChartType.valueOf(chartDef.get("type").getAsString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same rule as chartType for the variant key.
     */
    private static @Nullable ChartVariant chartVariant(JsonObject chartDef) {
        if (!chartDef.has("variant") || !chartDef.get("variant").isJsonPrimitive()) {
            return null;
        }
        try {
            return ChartVariant.valueOf(chartDef.get("variant").getAsString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Needs both suggestionType and text; any failure while converting type or variant drops the
     * entry instead of failing the whole list.
     */
    private static @Nullable Suggestion parseSuggestion(@Nullable SuggestionOutput output) {
        if (output == null || output.suggestionType == null || output.suggestion == null) {
            return null;
        }
        try {
            Suggestion suggestion = new Suggestion();
            suggestion.suggestionType = output.suggestionType;
            suggestion.suggestion = output.suggestion;
            if (output.type != null) {
                suggestion.type = output.type.toChartType();
            }
            // Without a type the variant is normalized against grouped_columns so a variant can
            // still be kept.
            if (output.variant != null) {
                suggestion.variant = normalizeVariant(
                    suggestion.type == null ? ChartType.grouped_columns : suggestion.type,
                    output.variant.toChartVariant()
                );
            }
            return suggestion;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Both helpers pass straight to CobuildValidationErrorFormatter so parse and binding errors
     * read the same as elsewhere.
     */
    private String formatParseError(JsonProcessingException exception) {
        return CobuildValidationErrorFormatter.formatParseError(exception);
    }

    private String firstMeaningfulMessage(Throwable throwable) {
        return CobuildValidationErrorFormatter.firstMeaningfulMessage(throwable);
    }

    private static final DKULogger logger = DKULogger.getLogger(AIChartGatewayService.class);


    /**
     * Lenient mapper: unknown properties are ignored, which lets drafts holding other types'
     * fields bind to a typed schema class in validation and type changes.
     */
    private final ObjectMapper validatorMapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Bean Validation validator built once per instance and used for every typed draft check.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * aborted with a null chartDef means end_flow or a caught failure; a normal result carries the
     * validated definition and the model's optional message.
     */
    public record GeneratedChart(@Nullable String requestId,
                                 boolean aborted,
                                 @Nullable String message,
                                 @Nullable JsonObject chartDef) {}

    /**
     * aborted is true exactly when chartDefs is empty; requestId is the last one seen.
     */
    public record GeneratedCharts(@Nullable String requestId,
                                  boolean aborted,
                                  @Nullable String message,
                                  List<JsonObject> chartDefs) {}

    /**
     * The gateway request id plus the parsed suggestions, already stripped of rejected entries.
     */
    public record GeneratedSuggestions(@Nullable String requestId,
                                       List<Suggestion> suggestions) {}

    /**
     * spec is never null and its type always set, through the defaults in
     * generateSimpleValuesChart.
     */
    public record GeneratedSimpleValuesChart(@Nullable String requestId,
                                           SimpleValuesChartSpec spec) {}
}
