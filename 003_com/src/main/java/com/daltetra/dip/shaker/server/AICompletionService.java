/*
 * Asks an AI chat gateway to suggest data-preparation steps for a dataset and turns its answer
 * into steps the prepare script can use. startCompletion wraps the work in a future thread. Its
 * compute method loads a sample table, summarizes the columns, rejects the free licence and sends
 * one chat request. That request forces a single tool whose schema comes from the tool output
 * class. The answer is read from the first tool call, or else from the text, by trying several
 * repaired JSON candidates. It is then translated and converted into ProcessorScriptSteps, and
 * errors come back as an ok=false response with a reason.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.aigenerations.text2prepare.Text2PreparePromptBuilder;
import com.daltetra.dip.aigenerations.text2prepare.Text2PrepareStepTranslator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayToolCall;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.time.DateParser;
import com.daltetra.dip.shaker.services.smartdate.SmartDateService;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.util.AIFeaturesUtil;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.refine.expr.ParsingException;
import com.google.refine.grel.GrelControlFunctionRegistry;
import com.google.refine.grel.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AICompletionService {
    /**
     * Shared by the request's tool definition and the response matching, so a tool call carrying
     * any other name is ignored and the reply falls back to text parsing.
     */
    private static final String TOOL_NAME = "submit_prepare_steps";

    @Autowired
    private DataService service;
    @Autowired
    private FutureService futureService;
    @Autowired
    private LicenseStatusService licenseStatusService;
    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * Per-column summary handed to the prompt builder: type meaning, empty and invalid counts from
     * the selected type match, an optional schema comment and optional sample values.
     */
    public static class AICompletionColumn {
        public String name;
        public String meaning;
        public String columnDescription;
        public int nbEmpty = 0;
        public int nbInvalid = 0;
        public List<String> sampleValues = new ArrayList<>();
    }

    /**
     * Response to the browser.
     */
    public static class AICompletionFrontendResponse {
        /**
         * ok is false whenever reason is set; on success steps holds the validated steps as JSON
         * and requestId echoes the gateway's id, which may be null.
         */
        boolean ok;
        String reason;
        List<JsonObject> steps;
        String requestId;
    }

    /**
     * Only used to generate the JSON schema of the tool parameters, so the model is asked for an
     * object with a steps array.
     */
    private static class AICompletionGatewayToolOutput {
        List<JsonObject> steps;
    }

    /**
     * Result of parsing a gateway reply: the raw step objects before translation, plus the gateway
     * request id.
     */
    private record ParsedGatewayResponse(@Nullable String requestId, List<JsonObject> rawSteps) {}

    public FutureResponse<AICompletionFrontendResponse> startCompletion(DSSAuthCtx authCtx,
                                                                         String projectKey,
                                                                         Dataset ds,
                                                                         SerializedShakerScript sss,
                                                                         String query,
                                                                         String requestedSampleId) throws Exception {
        // The thread captures all inputs now, because compute runs later through the future
        // service rather than in this call.
        SimpleFutureThread<AICompletionFrontendResponse> futureThread = new AICompleteScriptFutureThread(authCtx, projectKey, ds, sss, query, requestedSampleId);
        // The type token carries the generic response type, which erasure would otherwise lose.
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<AICompletionFrontendResponse>>() {});
    }

    private class AICompleteScriptFutureThread extends SimpleFutureThread<AICompletionFrontendResponse> {
        private final String projectKey;
        private final Dataset dataset;
        private final String requestedSampleId;
        private final SerializedShakerScript sss;
        private final String query;
        /**
         * Read in the constructor, before the future runs; compute consults it only to decide
         * whether sample values go into the prompt.
         */
        private final GeneralSettingsDAO.GeneralSettings generalSettings;
        private final AuthCtx authCtx;

        public AICompleteScriptFutureThread(DSSAuthCtx owner,
                                            String projectKey,
                                            Dataset dataset,
                                            SerializedShakerScript sss,
                                            String query,
                                            String requestedSampleId) {
            super(owner);
            this.projectKey = projectKey;
            this.dataset = dataset;
            this.requestedSampleId = requestedSampleId;
            this.sss = sss;
            this.query = query;
            this.generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            this.authCtx = owner;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("ai_complete_prepare_script", "AI Complete Prepare Script");
        }

        @Override
        public AICompletionFrontendResponse compute() throws Exception {
            // Tags log lines from this run with project and dataset; the finally block pops it on
            // every exit, including thrown exceptions, so the context stays balanced.
            NDC.push("ai-complete: " + dataset.getProjectKey() + "-" + dataset.getName());
            try {
                // The loaded table serves twice: for the column summaries below and later for
                // guessing date formats in getProcessorScriptSteps.
                MemScriptRunner.TableWithReport twr = service.get_NOTRANSACTION(dataset, sss, requestedSampleId, null,true, this.owner);

                List<AICompletionColumn> datasetColumns = new ArrayList<>();
                for (Column c : twr.table.columns()) {
                    // Every column of this table is assumed to be a MemColumn; any other type
                    // would throw ClassCastException here.
                    MemColumn mc = (MemColumn)c;
                    // Limit the number of columns sent in the prompt
                    if (datasetColumns.size() > 50){
                        // The size check runs before each add, so the loop stops once 51 columns
                        // have been collected.
                        break;
                    }
                    AICompletionColumn col = new AICompletionColumn();
                    col.name = mc.getName();
                    DataTypeMatch dtm = mc.selectedType;
                    col.meaning = dtm.type.getMeaningId();
                    col.nbInvalid = dtm.nbFails;
                    col.nbEmpty = dtm.nbEmpty;
                    // The dataset schema comment wins over the recipe schema comment; with
                    // neither, the description stays null.
                    if (mc.datasetSchemaColumn != null) {
                        col.columnDescription = mc.datasetSchemaColumn.comment;
                    } else if (mc.recipeSchemaColumn != null && mc.recipeSchemaColumn.column != null) {
                        col.columnDescription = mc.recipeSchemaColumn.column.comment;
                    }
                    if (generalSettings.aiDrivenAnalyticsSettings.sendSampleValues) {
                        col.sampleValues.addAll(AIFeaturesUtil.collectSampleRowValues(twr, mc, AIFeaturesUtil.Feature.AIPREPARE, query));
                    }

                    datasetColumns.add(col);
                }

                LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
                // This check sits outside the inner try, so the exception is not caught by the
                // IllegalArgumentException handler below and propagates out of compute instead of
                // becoming an ok=false response.
                if (ls.community) {
                    throw new IllegalArgumentException("AI services are not available with Daltetra Free Edition");
                }
                
                try {
                    CobuildGatewayChatRequest request = buildGatewayRequest(this.authCtx, dataset.getName(), datasetColumns, query);
                    CobuildGatewayChatResponse gatewayResponse = gatewayClient.chat(this.authCtx, projectKey, request);

                    logger.debug(() -> "AI Response: " + JSON.log(gatewayResponse));
                    
                    ParsedGatewayResponse parsedGatewayResponse;
                    List<JsonObject> translatedSteps;
                    // Parsing and translation failures of any kind become an invalid-actions
                    // response carrying the error detail, so the IOException handler below only
                    // sees failures from building the request or from the gateway call.
                    try {
                        parsedGatewayResponse = parseGatewayResponse(gatewayResponse);
                        translatedSteps = Text2PrepareStepTranslator.translateStepsList(parsedGatewayResponse.rawSteps());
                    } catch (Exception e) {
                        logger.warn("AI completion was not able to suggest valid actions", e);
                        return invalidActionsResponse(ExceptionUtils.getMessageWithCauses(e));
                    }

                    // The sample table is passed so ParseDateAuto steps can have a format guessed
                    // from real values.
                    List<ProcessorScriptStep> finalList = getProcessorScriptSteps(twr, translatedSteps);
                    // Reachable when every step was dropped, for instance because each one named
                    // an unknown processor or had params that failed to parse.
                    if (finalList.isEmpty()) {
                        logger.warn("Empty list of valid steps during AI completion");
                        return invalidActionsResponse(null);
                    }
                    String requestId = parsedGatewayResponse.requestId();

                    AICompletionFrontendResponse finalResp = new AICompletionFrontendResponse();
                    finalResp.ok = true;
                    finalResp.requestId = requestId;
                    // Steps are sent back as JSON objects, not as typed step objects.
                    finalResp.steps = finalList.stream().map(step -> JSON.toJsonObject(step)).collect(Collectors.toList());
                    return finalResp;
                } catch (IOException e) {
                    logger.error("IO exception while getting AI completion", e);
                    AICompletionFrontendResponse finalResp = new AICompletionFrontendResponse();
                    finalResp.ok = false;
                    finalResp.reason = "Could not get response from AI service: " + ExceptionUtils.getMessageWithCauses(e);
                    return finalResp;
                } catch (DKUSecurityException e) {
                    logger.error("Security exception while getting AI completion", e);
                    AICompletionFrontendResponse finalResp = new AICompletionFrontendResponse();
                    finalResp.ok = false;
                    finalResp.reason = ExceptionUtils.getMessageWithCauses(e);
                    return finalResp;
                } catch (IllegalArgumentException e) {
                    logger.error("Configuration error while getting AI completion", e);
                    AICompletionFrontendResponse finalResp = new AICompletionFrontendResponse();
                    finalResp.ok = false;
                    finalResp.reason = ExceptionUtils.getMessageWithCauses(e);
                    return finalResp;
                }
            } finally {
                NDC.pop();
            }
        }

    }

    /**
     * Turns translated step objects into ProcessorScriptSteps. Two types get special handling and
     * every other type goes through the processor factory. Only that generic branch catches
     * failures and skips the step. In the other two branches, and for the type and params lookups
     * at the top, a missing key throws out of the method. twr may be null, in which case no date
     * format can be guessed.
     */
    public static List<ProcessorScriptStep> getProcessorScriptSteps(MemScriptRunner.@Nullable TableWithReport twr,
            List<JsonObject> steps) throws SmartDateService.InvalidFormatException {
        List<ProcessorScriptStep> finalList = new ArrayList<>();
        ProcessorMeta<?, ?> meta;
        for (JsonObject step : steps) {
            final String type = step.get("type").getAsString();
            JsonObject params = step.get("params").getAsJsonObject();

            if ("ParseDateAuto".equals(type)) {
                // translated into a DateParser step using a guessed format
                String column = params.get("inputColumn").getAsString();
                SmartDateService sds = new SmartDateService();
                SmartDateService.GuessResponse ret = null;
                // Stays true when twr is null, so without a table the date step is always emitted
                // disabled.
                boolean noFormatsGuessed = true;
                if (twr != null) {
                    ret = sds.guess(twr.table, column);
                    noFormatsGuessed = ret.formats.isEmpty();
                }
                DateParser.Parameter param = new DateParser.Parameter();
                param.appliesTo = AppliesToProcessor.AppliesTo.SINGLE_COLUMN;
                param.columns = Lists.newArrayList(column);
                param.outCol = params.get("outputColumn").getAsString();
                // Left empty when no format was guessed; e.g. with no table the step has an empty
                // formats list and no language.
                param.formats = Lists.newArrayList();
                if (noFormatsGuessed) {
                    logger.error("No date format guessed during AI completion");
                } else {
                    // use the first format which is our best bet
                    SmartDateService.GuessFormat guessFormat = ret.formats.get(0);
                    // Only the first guessed format is kept; its language is copied with it so
                    // parsing uses matching locale rules.
                    param.formats.add(guessFormat.format);
                    param.lang = guessFormat.language;
                }
                ProcessorScriptStep pss = new ProcessorScriptStep();
                pss.type = "DateParser";
                pss.params = param;
                // The step is still added, only disabled with preview off, so it remains visible
                // in the script while not running.
                if (noFormatsGuessed) {
                    // disable the step since no format could be guessed
                    pss.preview = false;
                    pss.disabled = true;
                }
                finalList.add(pss);

            } else if ("CreateColumnWithGREL".equals(type)) {
                // Check if the grel formula is valid
                String expression = params.get("expression").getAsString();
                String errorMessage = null;
                try {
                    // The parser is built only to validate; the parsed result is discarded, and
                    // only the ParsingException message serves as the invalid flag.
                    new Parser(expression, GrelControlFunctionRegistry.getInstance());
                } catch (ParsingException e) {
                    logger.error("Invalid formula generated during AI completion", e);
                    errorMessage = e.getMessage();
                }
                ProcessorScriptStep pss = new ProcessorScriptStep();
                pss.type = "CreateColumnWithGREL";
                // Params round-trip through JSON text to bind the raw object onto the processor's
                // typed params class.
                pss.params = (StepParams) JSON.parse(JSON.json(params), CreateColumnWithGREL.META.stepParamClass());
                if (errorMessage != null) {
                    // disable the step since the formula is invalid
                    pss.preview = false;
                    pss.disabled = true;
                }
                finalList.add(pss);

            } else {
                try {
                    // An unknown type or params that fail to bind land in the catch, drop this
                    // step and let the loop continue with the next one.
                    meta = BaseProcessorsFactory.getMeta(type);
                    ProcessorScriptStep pss = new ProcessorScriptStep();
                    pss.type = type;
                    pss.params = (StepParams) JSON.parse(JSON.json(params), meta.stepParamClass());
                    finalList.add(pss);
                } catch (Exception e) {
                    // in case of an unknown processor or bad params type, simply ignore it
                    logger.error("Ignoring unknown processor or bad params: " + type + " -> "+ JSON.log(params), e);
                }
            }
        }

        return finalList;
    }

    private CobuildGatewayChatRequest buildGatewayRequest(AuthCtx authCtx,
                                                          String datasetName,
                                                          List<AICompletionColumn> datasetColumns,
                                                          String query) {
        // The usage purpose and the "ai-prepare" tag are fixed for every request built here.
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(
            authCtx,
            CobuildGatewayChatRequest.UsagePurpose.MAIN,
            "ai-prepare"
        );

        // The prompt messages come from the dataset name, the column summaries and the user's
        // query.
        request.messages.addAll(Text2PreparePromptBuilder.buildMessages(datasetName, datasetColumns, query));

        CobuildGatewayChatRequest.ToolDefinition toolDefinition = new CobuildGatewayChatRequest.ToolDefinition();
        toolDefinition.name = TOOL_NAME;
        toolDefinition.description = "Return the suggested Daltetra prepare steps as a JSON array in the steps field.";
        toolDefinition.parametersSchema = JsonSchemaGenerator.generateSchema(AICompletionGatewayToolOutput.class);
        request.tools.add(toolDefinition);
        // The "required" policy asks the model to answer through the tool call rather than in free
        // text; the text fallback in parseGatewayResponse covers replies that ignore it.
        request.toolChoicePolicy = new JsonPrimitive("required");

        return request;
    }

    /**
     * Order of trust: the first tool call, if it is ours and has arguments; then the text, or the
     * content when the text is blank. No steps from either side ends in an IOException. Any extra
     * tool calls are ignored.
     */
    private ParsedGatewayResponse parseGatewayResponse(CobuildGatewayChatResponse gatewayResponse) throws IOException {
        if (gatewayResponse == null) {
            throw new IOException("AI completion returned no response");
        }
        List<JsonObject> rawSteps = null;
        if (gatewayResponse.toolCalls != null && !gatewayResponse.toolCalls.isEmpty()) {
            rawSteps = extractStepsFromToolCall(gatewayResponse.toolCalls.get(0));
        }
        if (rawSteps == null) {
            // defaultIfBlank picks the text unless it is blank; otherwise the content, which
            // stringContent renders as a string.
            String payload = StringUtils.defaultIfBlank(gatewayResponse.text, stringContent(gatewayResponse.content));
            if (StringUtils.isBlank(payload)) {
                throw new IOException("AI completion returned no structured output");
            }
            rawSteps = parseRawStepsPayload(payload);
        }
        return new ParsedGatewayResponse(gatewayResponse.requestId, rawSteps);
    }

    /**
     * Returns null, not an exception, when the call is absent, has no arguments or names another
     * tool, so the caller falls back to text.
     */
    private @Nullable List<JsonObject> extractStepsFromToolCall(CobuildGatewayToolCall toolCall) throws IOException {
        if (toolCall == null || toolCall.args == null || toolCall.args.isJsonNull()) {
            return null;
        }
        if (!TOOL_NAME.equals(toolCall.name)) {
            // Not this tool call.
            return null;
        }
        JsonElement args = toolCall.args;
        // Accepts both shapes: an object wrapping a steps field, e.g. {"steps":[...]}, or the
        // steps given directly as an array or as a single step object.
        if (args.isJsonObject() && args.getAsJsonObject().has("steps")) {
            return parseStepsJsonElement(args.getAsJsonObject().get("steps"));
        }
        return parseStepsJsonElement(args);
    }

    /**
     * Fallback parsing when the model did not answer through the tool call.
     */
    private List<JsonObject> parseRawStepsPayload(String payload) throws IOException {
        // A LinkedHashSet keeps the trial order and drops duplicate candidates, so, for example, a
        // payload with no repairable change is parsed only once.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        candidates.add(payload);
        String splitOutput = splitOutput(payload);
        if (StringUtils.isNotBlank(splitOutput)) {
            candidates.add(splitOutput);
        }
        // Always added, even when the payload already ends correctly; it is tried after the raw
        // and line-filtered versions.
        candidates.add(addExtraBrace(payload));
        String extractedJsonCode = extractJsonCode(payload);
        if (StringUtils.isNotBlank(extractedJsonCode)) {
            candidates.add(extractedJsonCode);
        }

        for (String candidate : candidates) {
            if (StringUtils.isBlank(candidate)) {
                continue;
            }
            try {
                // The first candidate that parses to at least one step object wins; parse errors
                // and empty results both move on to the next one.
                return parseStepsJsonElement(JsonParser.parseString(candidate));
            } catch (Exception e) {
                // Continue with next candidate.
            }
        }
        throw new IOException("AI completion returned invalid JSON steps");
    }

    /**
     * Accepts an array, keeping only its object items, or a single object taken as one step. A
     * null, primitive or all-non-object result throws; e.g. [1,{"type":"A"}] yields one step,
     * while [1,2] throws.
     */
    private List<JsonObject> parseStepsJsonElement(JsonElement element) throws IOException {
        List<JsonObject> steps = new ArrayList<>();
        if (element == null || element.isJsonNull()) {
            throw new IOException("AI completion returned empty JSON steps");
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item != null && item.isJsonObject()) {
                    steps.add(item.getAsJsonObject());
                }
            }
        } else if (element.isJsonObject()) {
            steps.add(element.getAsJsonObject());
        } else {
            throw new IOException("AI completion returned an unexpected JSON payload");
        }
        if (steps.isEmpty()) {
            throw new IOException("AI completion returned no valid JSON steps");
        }
        return steps;
    }

    private AICompletionFrontendResponse invalidActionsResponse(@Nullable String detail) {
        AICompletionFrontendResponse finalResp = new AICompletionFrontendResponse();
        finalResp.ok = false;
        finalResp.reason = "AI completion was not able to suggest valid actions";
        // A blank or null detail leaves just the generic message; otherwise it is appended after a
        // colon.
        if (StringUtils.isNotBlank(detail)) {
            finalResp.reason = finalResp.reason + ": " + detail;
        }
        return finalResp;
    }

    /**
     * Primitives are taken as their string value; objects and arrays are serialized to JSON text
     * so they can still be parsed as steps.
     */
    private static @Nullable String stringContent(@Nullable JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return null;
        }
        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }
        return JSON.json(content);
    }

    /**
     * Keep only the lines that look like steps.
     */
    private static String splitOutput(String rawAnswer) {
        StringBuilder output = new StringBuilder();
        // \R matches any line-break sequence. Matching lines are joined with no separator, so two
        // matching lines rarely form valid JSON and usually leave the work to later candidates.
        for (String line : rawAnswer.split("\\R")) {
            if (line.contains("[{\"type")) {
                output.append(line);
            }
        }
        return output.toString();
    }

    // Replace the trailing '}' and ']' characters of the answer with '}}]'
    private static String addExtraBrace(String rawAnswer) {
        // Strips any run of closing braces and brackets at the very end, then appends }}]; e.g.
        // [{"type":"A","params":{"x":1} becomes [{"type":"A","params":{"x":1}}].
        return rawAnswer.replaceFirst("[}\\]]+$", "") + "}}]";
    }

    /**
     * Keep only the content of the first ```json code block
     */
    private static @Nullable String extractJsonCode(String rawAnswer) {
        // Returns null when either the opening fence or the closing fence after it is missing;
        // only the first block is considered.
        int start = rawAnswer.indexOf("```json");
        if (start < 0) {
            return null;
        }
        int contentStart = start + "```json".length();
        int end = rawAnswer.indexOf("```", contentStart);
        if (end < 0) {
            return null;
        }
        return rawAnswer.substring(contentStart, end).trim();
    }

    /**
     * A single static logger under one category, shared by the service, the future thread and the
     * static conversion method.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.shaker.ai.completion");

}
