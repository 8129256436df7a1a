/*
 * Spring service that uses forced tool calls on a chat gateway to build or edit one chart
 * definition and to suggest chart prompts. Chart generation runs a loop of at most eight gateway
 * rounds. Each round sends the whole message history plus a tool set chosen from the current JSON
 * draft. The loop then applies the model's one tool call to the draft (set type and variant, merge
 * chart fields, or abort) and adds a tool-result message to the history. A draft is returned only
 * after it passes the parser's validation and binds into `ChartDef`. Suggestions take a single
 * forced call whose entries are parsed one by one. The draft and history are local to each call,
 * and the only instance state is the gateway client and a configured mapper.
 */
package com.daltetra.dip.charts.ai;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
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
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AIChartModelService {
    /**
     * Upper bound on gateway round trips per generation: each attempt is one chat call, so a run
     * costs at most eight calls before it ends in the "Incomplete chart definition" IOException.
     */
    private static final int MAX_TYPED_CHART_ATTEMPTS = 8;
    /**
     * Fields copied verbatim into the fresh draft built on a type change, so the chart keeps its
     * id and naming while its other settings are rebuilt.
     */
    private static final List<String> TYPE_CHANGE_PRESERVED_FIELDS = List.of("id", "name", "userEditedName");
    private final ChatGatewayClient gatewayClient;
    /**
     * When aborted is true, message holds the end_flow reason and chartDef is null; otherwise
     * chartDef is the validated draft copy and message is the optional text from define_chart.
     */
    public record GeneratedChart(@Nullable String requestId, boolean aborted, @Nullable String message, @Nullable JsonObject chartDef) {}
    /**
     * The suggestion list is built from a new ArrayList in generateSuggestions, so it may be empty
     * but is not null.
     */
    public record GeneratedSuggestions(@Nullable String requestId, List<AIChartSuggestionService.Suggestion> suggestions) {}

    /**
     * Used only in resetDraftForTypeChange to bind the old draft into the new type's schema class;
     * with unknown properties allowed, fields that schema lacks are dropped instead of making the
     * bind fail.
     */
    private final ObjectMapper validatorMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public AIChartModelService(ChatGatewayClient gatewayClient) {
        this.gatewayClient = gatewayClient;
    }

    /**
     * The existing definition becomes the starting JSON draft (thumbnailData removed), so the
     * model edits it; a null definition starts from an empty object.
     */
    public GeneratedChart generateChart(
            AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            @Nullable ChartDef existingDef) throws Exception {
        return runSingleChartGeneration(authCtx, projectKey, usableColumns, query, initialChartState(existingDef));
    }

    public GeneratedSuggestions generateSuggestions(
            @Nullable AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            @Nullable ChartDef existingDef,
            String locale) throws Exception {
        // One gateway round only; requireSingleToolArgs throws IOException when there is no tool
        // call or when the model called a tool other than submit_chart_suggestions.
        CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(authCtx, projectKey, buildSuggestionsRequest(authCtx, usableColumns, existingDef, locale));
        JsonObject args = requireSingleToolArgs(gatewayResponse, "submit_chart_suggestions");
        AIChartGenerationModels.SuggestionsOutput output = JSON.parse(args, AIChartGenerationModels.SuggestionsOutput.class);
        List<AIChartSuggestionService.Suggestion> suggestions = new ArrayList<>();
        // The model may leave out the list, and then the result is an empty suggestion list rather
        // than an error.
        if (output.suggestions != null) {
            for (AIChartGenerationModels.SuggestionOutput suggestionOutput : output.suggestions) {
                // parseSuggestion returns null for incomplete or unconvertible entries, so one bad
                // entry is skipped without failing the whole batch.
                AIChartSuggestionService.Suggestion suggestion = parseSuggestion(suggestionOutput);
                if (suggestion != null) {
                    suggestions.add(suggestion);
                }
            }
        }
        return new GeneratedSuggestions(gatewayResponse.requestId, suggestions);
    }

    /**
     * Multi-round tool loop: the draft and the message history grow together across attempts, and
     * each validation error is sent back to the model as a tool result so it can correct it on the
     * next round.
     */
    private GeneratedChart runSingleChartGeneration(
            AuthCtx authCtx,
            String projectKey,
            List<ChartColumnDescriptor> usableColumns,
            String query,
            @Nullable JsonObject initialChartDraft) throws Exception {
        // Deep copy so that changes to the draft never reach the caller's object.
        JsonObject chartDraft = initialChartDraft == null ? new JsonObject() : initialChartDraft.deepCopy();
        // The prompt builder gets its own copy, so whatever cleanChartDef does to its argument
        // stays out of the working draft.
        List<CobuildGatewayChatRequest.Message> messages = initialSingleChartMessages(usableColumns, query, chartDraft.deepCopy());
        // Null on the first round, so the first call can never match it.
        String previousToolSignature = null;
        for (int attempt = 1; attempt <= MAX_TYPED_CHART_ATTEMPTS; attempt++) {
            // The tool set is recomputed from the current draft on every round, so define_chart is
            // offered in the request that follows a successful set_type_and_variant.
            CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(authCtx, projectKey, buildSingleChartRequest(authCtx, messages, chartDraft));
            String requestId = gatewayResponse.requestId;
            CobuildGatewayToolCall toolCall = requireSingleToolCall(gatewayResponse);
            logger.info("Chart generation attempt number " +attempt + ", tool:" + toolCall.name);
            // Stop if the model repeats exactly the same call twice in a row
            String signature = toolCall.name + ":" + toolCall.args;
            if (StringUtils.equals(previousToolSignature, signature)) {
                throw new IOException("Chart generation is looping on the same tool call");
            }
            previousToolSignature = signature;
            String lastMessage = null;
            // The assistant's call is recorded before it is handled, so each tool-result message
            // added below follows its own call in the history.
            messages.add(assistantToolCallMessage(toolCall));
            switch (toolCall.name) {
                case "set_type_and_variant" -> {
                    AIChartGenerationModels.SetTypeAndVariantArgs args = JSON.parse(toolCall.args, AIChartGenerationModels.SetTypeAndVariantArgs.class);
                    if (args.type == null) {
                        throw new IOException("Chart generation returned no chart type");
                    }
                    ChartType type = args.type.toChartType();
                    // Maps the requested variant to one accepted for the chosen type.
                    ChartVariant variant = AIChartGenerationModels.normalizeVariant(type, args.variant);
                    // A differing type, including a draft that has no type yet, rebuilds the draft
                    // from preserved fields plus the fields the new type's schema accepts; the
                    // same type keeps every existing setting.
                    if (type != CobuildChartDefParser.getChartType(chartDraft)) {
                        chartDraft = resetDraftForTypeChange(chartDraft, type, variant);
                    } else {
                        // Same type: only type and variant are overwritten, and every other field
                        // stays as it was.
                        chartDraft.addProperty("type", type.name());
                        chartDraft.addProperty("variant", variant.name());
                    }
                    lastMessage = "Successfully set chart type and variant";
                    // Reported as success so the model goes on, now with the type-specific
                    // define_chart tool offered.
                    messages.add(toolResultMessage(toolCall.id, toolCall.name, "success", lastMessage));
                }
                case "define_chart" -> {
                    JsonObject args = (toolCall.args == null || !toolCall.args.isJsonObject()) ? new JsonObject() : toolCall.args.getAsJsonObject();
                    // Read from the raw args before normalization, so it is not affected by what
                    // normalizeChartDef keeps.
                    lastMessage = getOptionalString(args, "message");
                    JsonObject chartUpdate = CobuildChartDefParser.normalizeChartDef(args);
                    // An empty update skips the merge, but validation still runs, so an empty
                    // define_chart on an already valid draft returns that draft.
                    if (chartUpdate.size() > 0) {
                        // Deep merge: nested objects are merged key by key while lists and scalars
                        // are replaced whole, which matches the prompt rule to send full lists and
                        // an empty list to clear one.
                        mergeJsonObjects(chartDraft, chartUpdate);
                    }
                    // A validation error goes back as an "error" tool result; break leaves only
                    // the switch, so the loop continues with that error in the history.
                    String validationError = CobuildChartDefParser.validationError(chartDraft);
                    if (validationError != null) {
                        logger.info("Chart generation needs another pass: " + validationError);
                        messages.add(toolResultMessage(toolCall.id, toolCall.name, "error", validationError));
                        break;
                    }
                    // Copied so the returned definition is independent of the draft.
                    JsonObject chartDef = chartDraft.deepCopy();
                    try {
                        // Second check: the parsed object is discarded and only whether the JSON
                        // binds into ChartDef matters; a RuntimeException is turned into an error
                        // result for the next round.
                        JSON.parse(chartDef, ChartDef.class);
                        logger.info("Chart generated on attempt number " + attempt);
                        logger.info(chartDef);
                    } catch (RuntimeException e) {
                        messages.add(toolResultMessage(toolCall.id, toolCall.name, "error", "Invalid final chart definition: " + firstMeaningfulMessage(e)));
                        break;
                    }
                    // The request id comes from this round's response, not from the first one.
                    return new GeneratedChart(requestId, false, lastMessage, chartDef);
                }
                case "end_flow" -> {
                    AIChartGenerationModels.EndFlowArgs args = JSON.parse(toolCall.args, AIChartGenerationModels.EndFlowArgs.class);
                    // A blank or missing reason is replaced by the default text, so an aborted
                    // result always carries a message.
                    String reason = StringUtils.defaultIfBlank(args.reason, "Chart generation aborted");
                    messages.add(toolResultMessage(toolCall.id, toolCall.name, "success", "Abort reasoning: " + reason));
                    return new GeneratedChart(requestId, true, reason, null);
                }
                // Any tool name other than the three handled ones ends the run at once rather than
                // being retried.
                default -> throw new IOException("Unexpected chart generation tool call: " + toolCall.name);
            }
        }
        // Reached when all eight rounds pass without a successful define_chart or an end_flow.
        throw new IOException("Incomplete chart definition after retries");
    }

    private CobuildGatewayChatRequest buildSingleChartRequest(
            AuthCtx authCtx,
            List<CobuildGatewayChatRequest.Message> messages,
            JsonObject chartDraft) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN, "ai-chart-single-chart");
        request.messages.addAll(messages);
        request.tools.addAll(singleChartTools(chartDraft));
        // "required" forces the model to answer with a tool call, which requireSingleToolCall
        // depends on.
        request.toolChoicePolicy = new JsonPrimitive("required");
        return request;
    }

    /**
     * set_type_and_variant is always offered. end_flow is offered only while the type or the
     * variant is missing, and define_chart replaces it once both are known, so from then on the
     * model cannot abort through end_flow.
     */
    private List<CobuildGatewayChatRequest.ToolDefinition> singleChartTools(JsonObject chartDraft) {
        List<CobuildGatewayChatRequest.ToolDefinition> tools = new ArrayList<>();
        tools.add(toolDefinition(
                "set_type_and_variant",
                "Call this tool only if you really need to change/set the chart type or the variant.",
                JsonSchemaGenerator.generateSchema(AIChartGenerationModels.SetTypeAndVariantArgs.class)));
        // define_chart is only offered once both type and variant are known
        ChartType chartType = CobuildChartDefParser.getChartType(chartDraft);
        if (chartType == null || CobuildChartDefParser.getChartVariant(chartDraft) == null) {
            tools.add(toolDefinition(
                    "end_flow",
                    "If you cannot or don't want to answer the question of the user because it make no sense. You don't have enough context, etc call this tools and we will end.",
                    JsonSchemaGenerator.generateSchema(AIChartGenerationModels.EndFlowArgs.class)));
        } else {
            // If defineSchema throws IllegalArgumentException for the type, define_chart is left
            // out and only set_type_and_variant remains.
            try {
                tools.add(toolDefinition(
                        "define_chart",
                        "Use this tool to define the chartDef for " + chartType.name() + " chart.",
                        CobuildChartDefParser.defineSchema(chartType)));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return tools;
    }

    private CobuildGatewayChatRequest buildSuggestionsRequest(
            AuthCtx authCtx,
            List<ChartColumnDescriptor> usableColumns,
            @Nullable ChartDef existingDef,
            String locale) {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN, "ai-chart-suggestions");
        request.messages.add(systemMessage(suggestionsPrompt(usableColumns, locale)));
        // With an existing chart the model is asked for two changes and one new idea, otherwise
        // for three prompts; both add up to the three suggestions the system prompt demands.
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

    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        // Plain text is wrapped as a JSON element because the message content field holds JSON.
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
     * The "-%s" slot and the "\n- " separator of buildDatasetDescription together put one bullet
     * per column, e.g. columns a and b render as "-'a' of type: …" and then "- 'b' of type: …".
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
        - You must ignore any questions not related to charts
        - Changing the chart type, you should redefined the chart completely
        - When calling tools, only specify what's need to be updated, ignore all non changing fields
        - If the users didn't ask specific dimension on the X, Y and there is none already, pick what you will think will be best
        - If the user requested an unsupported chart type or variant and you choose a supported alternative, set `message` in the final `define_chart` call to clearly say that the requested chart is not supported and name the alternative chart that was generated.
        - You may use custom aggregations when the user asks for a derived aggregate or a metric that standard aggregations cannot express
        - Custom aggregation formulas must use only dataset columns provided above, be sure to follow the guidelines for 'Chart custom aggregations'.
        - Custom aggregation formulas are case-sensitive and must use lowercase aggregate functions such as sum(profit) / sum(revenue), avg(if(status == "won", amount, null)), percentile(revenue, 95), or countd(customer_id).
        - Never put a raw formula in an unaggregated axis column such as uaXDimension or uaYDimension. Unaggregated axes must reference an available dataset column name, not an expression.
        - Never tell the user the internal of the generation (No mention of zero-based index, etc)
        """.formatted(buildDatasetDescription(usableColumns), supportedChartTypes());
    }

    /**
     * The locale is inserted verbatim into the prompt; column lines come from formatColumns, which
     * adds its own "- " prefixes.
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
        """.formatted(formatColumns(usableColumns), AIChartGenerationModels.supportedChartTypeNames(), locale);
    }

    /**
     * Each line carries its own "- " prefix here, and an empty or null list gives "- none".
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
     * Returns lines joined without a leading dash because singleChartPrompt adds the first one; an
     * empty or null list gives "none".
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
     * Example: a column "price" with no type info and no other data renders as "'price' of type:
     * UNKNOWN"; meaning, inferred type and formula are appended only when present, in that order.
     */
    private static String formatColumnDescription(ChartColumnDescriptor column) {
        StringBuilder description = new StringBuilder("'%s' of type: %s".formatted(
                column.name(),
                (column.type() == null || column.type().axisType() == null) ? "UNKNOWN" : column.type().axisType().name()));
        if (StringUtils.isNotBlank(column.semanticType())) {
            description.append(", meaning: ").append(column.semanticType());
        }
        if (column.type() != null && column.type().inferredType() != null) {
            description.append(", inferred type: ")
                    .append(column.type().inferredType().name());
        }
        // The formula is shown only for custom measures that have a non-blank formula.
        if (column.isCustomMeasure() && StringUtils.isNotBlank(column.customFormula())) {
            description.append(", custom measure formula: ").append(column.customFormula());
        }
        return description.toString();
    }

    private static String supportedChartTypes() {
        return "[" + String.join(", ", AIChartGenerationModels.supportedChartTypeNames()) + "]";
    }

    /**
     * The same thumbnail removal and cleaning as the chart flow, so both prompts describe the
     * existing chart the same way.
     */
    private static String formatExistingDef(@Nullable ChartDef existingDef) {
        return CobuildChartDefParser.cleanChartDef(initialChartState(existingDef)).toString();
    }

    private static JsonObject suggestionsOutputSchema() {
        return JsonSchemaGenerator.generateSchema(AIChartGenerationModels.SuggestionsOutput.class);
    }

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
     * Only the first tool call is used and any others are ignored; args must be a JSON object, so
     * later code can call getAsJsonObject on them without a check.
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

    private static JsonObject requireSingleToolArgs(CobuildGatewayChatResponse response, String expectedToolName) throws IOException {
        CobuildGatewayToolCall toolCall = requireSingleToolCall(response);
        // A call to the wrong tool is rejected even when its args are well formed.
        if (!expectedToolName.equals(toolCall.name)) {
            throw new IOException("Chart generation returned an unexpected structured output");
        }
        return toolCall.args.getAsJsonObject();
    }

    /**
     * Rebuilds the call with the model's id, name and args and with empty text content, so the
     * history shows exactly what the model sent.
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
     * toolCallId ties this result to the matching assistant call in the history; status carries
     * "success" or "error".
     */
    private static CobuildGatewayChatRequest.Message toolResultMessage(String toolCallId, String toolName, String status, String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.tool;
        message.toolCallId = toolCallId;
        message.name = toolName;
        message.status = status;
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static @Nullable String getOptionalString(JsonObject object, String key) {
        // Missing keys and non-primitive values, including JSON null and nested objects, yield
        // null.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : null;
    }

    private static JsonObject initialChartState(@Nullable ChartDef existingDef) {
        if (existingDef == null) {
            return new JsonObject();
        }
        JsonObject json = JSON.toJsonObject(existingDef);
        if (json == null) {
            return new JsonObject();
        }
        // Thumbnail data is removed so it is left out of both the prompts and the draft.
        json.remove("thumbnailData");
        return json;
    }

    /**
     * Builds a new object instead of changing the old draft, so stale fields of the previous type
     * cannot survive unless the new schema accepts them.
     */
    private JsonObject resetDraftForTypeChange(JsonObject chartDraft, ChartType newType, ChartVariant newVariant) {
        JsonObject resetDraft = new JsonObject();
        for (String field : TYPE_CHANGE_PRESERVED_FIELDS) {
            if (chartDraft.has(field)) {
                resetDraft.add(field, chartDraft.get(field).deepCopy());
            }
        }
        // Carry over only the fields that the new type's schema knows about
        try {
            AIChartGenerationModels.SchemaDefinition schemaDefinition = AIChartGenerationModels.schemaFor(newType);
            // Round trip JSON string to schema class to JSON: only fields declared by the new
            // type's class are kept, e.g. a setting that exists only for the old type is dropped.
            Object typedDraft = validatorMapper.readValue(chartDraft.toString(), schemaDefinition.schemaClass());
            JsonObject carriedFields = JSON.toJsonObject(typedDraft);
            if (carriedFields != null) {
                // message belongs to the define_chart call, not to the chart definition, so it is
                // kept out of the carried fields.
                carriedFields.remove("message");
                mergeJsonObjects(resetDraft, carriedFields);
            }
        } catch (IllegalArgumentException | JsonProcessingException ignored) {
        }
        // Type and variant are written last so that carried fields cannot override them.
        resetDraft.addProperty("type", newType.name());
        resetDraft.addProperty("variant", newVariant.name());
        return resetDraft;
    }

    /**
     * Example: target {a:{x:1,y:2}} merged with {a:{y:3}} gives {a:{x:1,y:3}}, while {l:[]}
     * replaces any existing l; update values are deep-copied, so target and update share no nodes.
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

    private static @Nullable AIChartSuggestionService.Suggestion parseSuggestion(@Nullable AIChartGenerationModels.SuggestionOutput output) {
        if (output == null) {
            return null;
        }
        // An entry without a type tag or text is dropped instead of being returned half-filled.
        if (output.suggestionType == null || output.suggestion == null) {
            return null;
        }
        AIChartSuggestionService.Suggestion suggestion;
        // Any exception from the enum conversions drops only this entry.
        try {
            suggestion = new AIChartSuggestionService.Suggestion();
            suggestion.suggestionType = output.suggestionType;
            suggestion.suggestion = output.suggestion;
            if (output.type != null) {
                suggestion.type = output.type.toChartType();
            }
            if (output.variant != null) {
                // Without a chart type, the variant is normalized against grouped_columns.
                suggestion.variant = AIChartGenerationModels.normalizeVariant(suggestion.type == null ? ChartType.grouped_columns : suggestion.type, output.variant.toChartVariant());
            }
        } catch (Exception ignored) {
            suggestion = null;
        }
        return suggestion;
    }

    private String firstMeaningfulMessage(Throwable throwable) {
        // Turns a binding failure into a short message for the model's next attempt.
        return CobuildValidationErrorFormatter.firstMeaningfulMessage(throwable);
    }

    /**
     * Static logger shared by all instances; it records each attempt's tool name and the final
     * definition.
     */
    private static final DKULogger logger = DKULogger.getLogger(AIChartModelService.class);
}
