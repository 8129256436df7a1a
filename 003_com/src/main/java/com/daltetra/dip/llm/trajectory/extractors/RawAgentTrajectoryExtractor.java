/*
 * Builds a raw agent trajectory record from an LLM Mesh trace span tree and the completion result
 * it belongs to. toTrajectory reads the root span's inputs, outputs and agent-level guardrails
 * first. On success, extractAgentTrajectory walks down to the LLM call span and its DKU_AGENT_CALL
 * child, then picks an extractor from the first marker child it finds; the returned result turns
 * itself into a linear or structured record through toRawTrajectory. On failure, a linear UNKNOWN
 * record is built instead, with a TrajectoryError whose level comes from the root span's
 * attributes and children. Public static helpers also read the system prompt, tools and llmId from
 * a completion query span.
 */
package com.daltetra.dip.llm.trajectory.extractors;

import com.daltetra.dip.llm.governance.forbiddenterms.ForbiddenTermsDetectionGuardrail;
import com.daltetra.dip.llm.governance.formats.ResponseFormatChecker;
import com.daltetra.dip.llm.governance.pii.PIIDetectionGuardrail;
import com.daltetra.dip.llm.governance.promptinjection.PromptInjectionDetectionGuardrail;
import com.daltetra.dip.llm.governance.toxicity.ToxicityDetectionGuardrail;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.trajectory.RawStructuredBlocks;
import com.daltetra.dip.llm.trajectory.utils.RawAgentTrajectoryUtils;
import com.daltetra.dip.llm.utils.AvailableToolDescriptor;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Holds only static members and nested types; the private constructor below keeps it from being
 * instantiated.
 */
public final class RawAgentTrajectoryExtractor {

    private RawAgentTrajectoryExtractor() {

    }

    /**
     * Guardrail types that hasSoftTriggered treats as built in, compared against the type that
     * getGuardrailType cuts out of a span name; a span whose type is not in this set is always
     * kept as triggered.
     */
    private static final Set<String> BUILTIN_GUARDRAIL_TYPES = Set.of(
            ToxicityDetectionGuardrail.META.getType(),
            PIIDetectionGuardrail.META.getType(),
            ForbiddenTermsDetectionGuardrail.META.getType(),
            PromptInjectionDetectionGuardrail.META.getType(),
            ResponseFormatChecker.META.getType());

    public static final DKULogger logger = DKULogger.getLogger("dku.llm.trajectoryExtractor");

    /**
     * Chosen in extractAgentTrajectory from the marker child under the agent call span; UNKNOWN
     * covers a missing LLM call span, a missing agent call span, an unrecognised format and every
     * failed result.
     */
    public enum TraceType {
        VISUAL_AGENT_V1,
        VISUAL_AGENT_V2,
        STRUCTURED_VISUAL_AGENT,
        CODE_AGENT,
        UNKNOWN
    }

    /**
     * The two shapes share the root trace's timing and inputs; error is set only on the failure
     * path of toTrajectory, since both toRawTrajectory implementations pass null.
     */
    public sealed interface RawAgentTrajectory permits LinearRawAgentTrajectory, StructuredRawAgentTrajectory {
        @NonNull TraceType traceType();

        @NonNull String begin();

        @NonNull String end();

        @NonNull Long duration();

        @NonNull JsonObject inputs();

        @Nullable JsonObject outputs();

        @Nullable TrajectoryError error();
    }

    /**
     * agentLoop is built by passing query guardrails, the extracted subtrajectory and response
     * guardrails to concatenate in that order, so guardrail elements sit in the same list as the
     * agent's own steps.
     */
    public record LinearRawAgentTrajectory(
            @NonNull TraceType traceType,
            @NonNull String begin, // mandatory
            @NonNull String end, // mandatory
            @NonNull Long duration, // mandatory
            @NonNull JsonObject inputs, // mandatory
            @Nullable JsonObject outputs,
            @Nullable TrajectoryError error,
            @Nullable String agentSystemPrompt, // optional
            @Nullable Map<String, AvailableToolDescriptor> availableTools, // optional
            @Nullable String llmId, // optional
            @NonNull List<TrajectoryElement> agentLoop) implements RawAgentTrajectory {
    }

    /**
     * Unlike the linear record, guardrails are kept in agentGuardrails rather than mixed into
     * executedBlocks.
     */
    public record StructuredRawAgentTrajectory(
            @NonNull TraceType traceType,
            @NonNull String begin, // mandatory
            @NonNull String end, // mandatory
            @NonNull Long duration, // mandatory
            @NonNull JsonObject inputs, // mandatory
            @Nullable JsonObject outputs,
            @Nullable TrajectoryError error,
            @NonNull List<RawStructuredBlocks.BlockElement> executedBlocks,
            @NonNull List<GuardrailTrajectoryElement> agentGuardrails
            ) implements RawAgentTrajectory {
    }

    public record AgentToolIteration(
            LLMClient.@NonNull LLMMeshTraceObservation agentSpan,
            @NonNull List<LLMClient.LLMMeshTraceSpan> toolSpans) {
    }

    /**
     * Both lists are empty, never null, when the completion span or its enforcement child span is
     * absent.
     */
    public record TriggeredGuardrails(
            @NonNull List<GuardrailTrajectoryElement> queryGuardrails,
            @NonNull List<GuardrailTrajectoryElement> responseGuardrails
            ){}

    /**
     * inputs is never null because extractInputsAndOutputs swaps a missing value for an empty
     * object; outputs is passed through and may be null.
     */
    private record InputsAndOutputs(
            @NonNull JsonObject inputs,
            @Nullable JsonObject outputs) {
    }

    /**
     * Maps the type names toolCall and guardrail to the two concrete subclasses for polymorphic
     * JSON handling; a new element subclass needs its own mapping entry here.
     */
    @PolyJSON({
            @Mapping(type="toolCall",value = ToolCallTrajectoryElement.class),
            @Mapping(type="guardrail",value = GuardrailTrajectoryElement.class)
    })
    public static abstract class TrajectoryElement {

        public String name;
        public String begin;
        public String end;
        public Long duration;
        public JsonObject inputs;
        public JsonObject outputs;

        // Leaves every field null.
        public TrajectoryElement() {

        }

        public TrajectoryElement(String name, String begin, String end, Long duration, JsonObject inputs, JsonObject outputs) {
            this.name = name;
            this.begin = begin;
            this.end = end;
            this.duration = duration;
            this.inputs = inputs;
            this.outputs = outputs;
        }
    }

    public enum ToolValidationRequestOutcome{
        ACCEPTED,
        REJECTED,
        EDITED
    }

    public static class HumanValidationInfo{
        public @NonNull ToolValidationRequestOutcome toolValidationRequestOutcome;
        public @Nullable String originalInput;
        public @NonNull String validationRequestId;

        public HumanValidationInfo() {
        }

        public HumanValidationInfo(
                @NonNull ToolValidationRequestOutcome toolValidationRequestOutcome,
                @Nullable String originalInput,
                @NonNull String validationRequestId) {
            this.toolValidationRequestOutcome = toolValidationRequestOutcome;
            this.originalInput = originalInput;
            this.validationRequestId = validationRequestId;
        }
    }

    public static class ToolCallTrajectoryElement extends TrajectoryElement {
        public JsonObject attributes;
        public @Nullable String toolCallId;
        public @Nullable HumanValidationInfo humanValidationInfo;

        public ToolCallTrajectoryElement() {
        }

        public ToolCallTrajectoryElement(
                String name,
                String begin,
                String end,
                Long duration,
                JsonObject inputs,
                JsonObject outputs,
                JsonObject attributes,
                @Nullable String toolCallId,
                @Nullable HumanValidationInfo humanValidationInfo

        ) {
            super(name, begin, end, duration, inputs, outputs);
            this.toolCallId = toolCallId;
            this.attributes = attributes;
            this.humanValidationInfo = humanValidationInfo;
        }
    }

    public enum GuardrailEnforcementType{
        QUERY,
        RESPONSE
    }

    public enum TrajectoryLevel{
        AGENT,
        ORCHESTRATOR
    }

    /**
     * Built in this class only by extractTriggeredGuardrailElements, which copies name, timing,
     * inputs and outputs from a guardrail span; llmId comes from the completion span's attributes
     * and may be null.
     */
    public static final class GuardrailTrajectoryElement extends TrajectoryElement {

        public String llmId;
        public @NonNull GuardrailEnforcementType guardrailEnforcementType;
        public @NonNull TrajectoryLevel guardrailLevel;

        public GuardrailTrajectoryElement() {
        }

        public GuardrailTrajectoryElement(
                String name,
                String begin,
                String end,
                Long duration,
                JsonObject inputs,
                JsonObject outputs,
                String llmId,
                @NonNull GuardrailEnforcementType guardrailEnforcementType,
                @NonNull TrajectoryLevel guardrailLevel
        ) {
            super(name, begin, end, duration, inputs, outputs);
            this.llmId = llmId;
            this.guardrailLevel = guardrailLevel;
            this.guardrailEnforcementType = guardrailEnforcementType;
        }
    }

    /**
     * errorLevel records whether the failure is attributed to the agent or to the orchestrator;
     * extractError can fill both strings with empty values when the orchestrator reports no
     * errorType.
     */
    public static class TrajectoryError {

        public String errorType;
        public String errorMessage;
        public TrajectoryLevel errorLevel;

        public TrajectoryError() {

        }

        public TrajectoryError(String errorType, String errorMessage, TrajectoryLevel errorLevel) {
            this.errorType = errorType;
            this.errorMessage = errorMessage;
            this.errorLevel = errorLevel;
        }
    }

    /**
     * Intermediate result of a successful extraction; toRawTrajectory merges it with the root
     * trace's timing, inputs and outputs and the guardrails found on the root span.
     */
    public abstract static sealed class AgentTrajectoryExtractionResult permits LinearAgentTrajectoryExtractionResult, StructuredAgentTrajectoryExtractionResult {

        public final TraceType traceType;

        protected AgentTrajectoryExtractionResult(TraceType traceType) {
            this.traceType = traceType;
        }

        abstract RawAgentTrajectory toRawTrajectory(LLMClient.@NonNull LLMMeshTraceSpan trace, @NonNull InputsAndOutputs inputsAndOutputs, @NonNull TriggeredGuardrails triggeredAgentGuardrails);
    }

    public  static final class LinearAgentTrajectoryExtractionResult extends AgentTrajectoryExtractionResult {

        /**
         * Steps of the agent loop only; guardrail elements are added around it in toRawTrajectory.
         */
        public final List<TrajectoryElement> subtrajectory;

        public final @Nullable String llmId;
        public final String agentSystemPrompt;
        public final Map<String, AvailableToolDescriptor> availableTools;

        public LinearAgentTrajectoryExtractionResult(
                TraceType traceType,
                List<TrajectoryElement> subtrajectory,
                String agentSystemPrompt,
                Map<String, AvailableToolDescriptor> availableTools,
                @Nullable String llmId) {
            super(traceType);
            this.agentSystemPrompt = agentSystemPrompt;
            this.availableTools = availableTools;
            this.llmId = llmId;
            this.subtrajectory = subtrajectory;
        }

        @Override
        RawAgentTrajectory toRawTrajectory(LLMClient.@NonNull LLMMeshTraceSpan trace, @NonNull InputsAndOutputs inputsAndOutputs, @NonNull TriggeredGuardrails triggeredAgentGuardrails) {
            // begin, end and duration come from the root trace span passed in, not from the agent
            // call span the steps were taken from.
            return new RawAgentTrajectoryExtractor.LinearRawAgentTrajectory(
                    traceType,
                    trace.begin,
                    trace.end,
                    trace.duration,
                    inputsAndOutputs.inputs,
                    inputsAndOutputs.outputs,
                    null,
                    agentSystemPrompt,
                    availableTools,
                    llmId,
                    RawAgentTrajectoryUtils.concatenate(triggeredAgentGuardrails.queryGuardrails(), subtrajectory, triggeredAgentGuardrails.responseGuardrails()));
        }
    }

    public  static final class StructuredAgentTrajectoryExtractionResult extends AgentTrajectoryExtractionResult {

        public final List<RawStructuredBlocks.BlockElement> executedBlocks;

        public StructuredAgentTrajectoryExtractionResult(
                TraceType traceType,
                List<RawStructuredBlocks.BlockElement> executedBlocks) {
            super(traceType);
            this.executedBlocks = executedBlocks;
        }

        @Override
        RawAgentTrajectory toRawTrajectory(LLMClient.@NonNull LLMMeshTraceSpan trace, @NonNull InputsAndOutputs inputsAndOutputs, @NonNull TriggeredGuardrails triggeredAgentGuardrails) {
            // Query guardrails are placed before response guardrails in the single agentGuardrails
            // list.
            return new RawAgentTrajectoryExtractor.StructuredRawAgentTrajectory(
                    traceType,
                    trace.begin,
                    trace.end,
                    trace.duration,
                    inputsAndOutputs.inputs,
                    inputsAndOutputs.outputs,
                    null,
                    executedBlocks,
                    RawAgentTrajectoryUtils.concatenate(triggeredAgentGuardrails.queryGuardrails(), triggeredAgentGuardrails.responseGuardrails()));
        }
    }

    /**
     * Checks marker children of the agent call span in a fixed order (LangGraph,
     * DKU_AGENT_ITERATION, DKU_AGENT_BLOCK_RUN, AgentExecutor) and returns on the first hit, so a
     * span that has both a LangGraph and a DKU_AGENT_ITERATION child is read as VISUAL_AGENT_V1.
     * Every early exit returns an empty UNKNOWN linear result rather than null.
     */
    private static @NonNull AgentTrajectoryExtractionResult extractAgentTrajectory(
            LLMClient.LLMMeshTraceSpan trace) {
        // Takes the first direct child whose name is one of CALL_SPAN_NAMES; later matching
        // children are ignored.
        LLMClient.LLMMeshTraceSpan llmMeshLlmCall = RawAgentTrajectoryUtils.getFirstChildWithName(trace,
                LLMClient.TotalUsageSpanType.CALL_SPAN_NAMES);
        if (llmMeshLlmCall == null) {
            return new LinearAgentTrajectoryExtractionResult(TraceType.UNKNOWN, List.of(), null, null, null);
        }

        LLMClient.LLMMeshTraceSpan agentCall = RawAgentTrajectoryUtils.getFirstChildWithName(llmMeshLlmCall, "DKU_AGENT_CALL");
        if (agentCall == null) {
            return new LinearAgentTrajectoryExtractionResult(TraceType.UNKNOWN, List.of(), null, null, null);
        }

        if (RawAgentTrajectoryUtils.getFirstChildWithName(agentCall, "LangGraph") != null) {
            logger.info("Extracting visual agent trajectory");
            return new LinearAgentTrajectoryExtractionResult(
                    TraceType.VISUAL_AGENT_V1,
                    VisualAgentV1TrajectoryExtractor.extract(agentCall),
                    null,
                    null,
                    null
            );
        }

        // Falls back to the root trace's inputs when the LLM call span has none; this can still be
        // null if the root span has no inputs either, because the empty-object replacement in
        // extractInputsAndOutputs is not applied here.
        JsonObject llmMeshLlmCallInputs = llmMeshLlmCall.inputs == null ? trace.inputs : llmMeshLlmCall.inputs;
        if (RawAgentTrajectoryUtils.getFirstChildWithName(agentCall, "DKU_AGENT_ITERATION") != null) {
            logger.info("Extracting visual agent trajectory");
            // The V2 and structured extractors are given the agent call span together with these
            // inputs, while the V1 and code agent extractors receive only the agent call span.
            return new VisualAgentV2TrajectoryExtractor(agentCall, llmMeshLlmCallInputs).extract();
        }

        if (RawAgentTrajectoryUtils.getFirstChildWithName(agentCall, "DKU_AGENT_BLOCK_RUN") != null) {
            logger.info("Extracting structured visual agent trajectory");
            return new StructuredAgentTrajectoryExtractor(agentCall, llmMeshLlmCallInputs).extract();
        }

        if (RawAgentTrajectoryUtils.getFirstChildWithName(agentCall, "AgentExecutor") != null) {
            logger.info("Extracting code agent trajectory");
            return CodeAgentTrajectoryExtractor.extract(agentCall);
        }

        // An unrecognised format is not an error: the trajectory is still produced, with an empty
        // agent loop.
        logger.debug("Unknown agent format, not parsing its trace");
        return new LinearAgentTrajectoryExtractionResult(
                TraceType.UNKNOWN,
                List.of(),
                null,
                null,
                null
        );
    }

    /**
     * Guardrails are read from the root span at AGENT level before the success check, so a failed
     * run still reports the guardrails that triggered. On failure, outputs is forced to null and
     * the loop holds only guardrail elements around an empty step list.
     */
    public static RawAgentTrajectory toTrajectory(
            LLMClient.SimpleCompletionResponseOrError result,
            LLMClient.LLMMeshTraceSpan trace
    ) {
        InputsAndOutputs inputsAndOutputs = extractInputsAndOutputs(trace);

        TriggeredGuardrails triggeredAgentGuardrails = extractGuardrails(trace, TrajectoryLevel.AGENT);

        // Only a successful result walks the child spans; the failure path never calls
        // extractAgentTrajectory.
        if (result.ok) {
            AgentTrajectoryExtractionResult agentTrajectoryExtractionResult = extractAgentTrajectory(trace);
            return agentTrajectoryExtractionResult.toRawTrajectory(trace, inputsAndOutputs, triggeredAgentGuardrails);
        }

        TrajectoryError trajectoryError = extractError(result, trace);
        return new LinearRawAgentTrajectory(
            RawAgentTrajectoryExtractor.TraceType.UNKNOWN,
            trace.begin,
            trace.end,
            trace.duration,
            inputsAndOutputs.inputs,
            null,
            trajectoryError,
            null,
            null,
            null,
            RawAgentTrajectoryUtils.concatenate(triggeredAgentGuardrails.queryGuardrails(), List.of(), triggeredAgentGuardrails.responseGuardrails()));
    }

    private static InputsAndOutputs extractInputsAndOutputs(LLMClient.LLMMeshTraceSpan trace) {
        // Replaces missing inputs with a fresh empty object so the records' non-null inputs
        // contract holds.
        JsonObject inputs = trace.inputs == null ? new JsonObject() : trace.inputs;
        return new InputsAndOutputs(inputs, trace.outputs);
    }

    /**
     * Returns two empty lists for a null span. Otherwise it reads llmId from the span's attributes
     * and inspects only the first direct child named for query enforcement and the first named for
     * response enforcement; trajectoryLevel is copied unchanged onto every element returned.
     */
    public static TriggeredGuardrails extractGuardrails(LLMClient.LLMMeshTraceSpan completionQuerySpan, TrajectoryLevel trajectoryLevel){

        if(completionQuerySpan == null){
            return new TriggeredGuardrails(List.of(), List.of());
        }

        String llmId = JsonUtils.getOrNullStr(completionQuerySpan.attributes, "llmId");

        LLMClient.LLMMeshTraceSpan queryEnforcement = RawAgentTrajectoryUtils.getFirstChildWithName(completionQuerySpan, "DKU_LLM_MESH_QUERY_ENFORCEMENT");
        List<GuardrailTrajectoryElement> triggeredQueryGuardrails = extractTriggeredGuardrailElements(queryEnforcement, llmId, GuardrailEnforcementType.QUERY, trajectoryLevel);

        LLMClient.LLMMeshTraceSpan responseEnforcement  = RawAgentTrajectoryUtils.getFirstChildWithName(completionQuerySpan, "DKU_LLM_MESH_RESPONSE_ENFORCEMENT");
        List<GuardrailTrajectoryElement> triggeredResponseGuardrails = extractTriggeredGuardrailElements(responseEnforcement, llmId, GuardrailEnforcementType.RESPONSE, trajectoryLevel);

        return new TriggeredGuardrails(triggeredQueryGuardrails, triggeredResponseGuardrails);
    }

    /**
     * Picks the error source in order: without a completionResponse attribute, or when a response
     * enforcement child exists, the result's own type and message are reported at AGENT level;
     * otherwise the orchestrator's completionResponse is used at ORCHESTRATOR level.
     */
    private static TrajectoryError extractError(
            LLMClient.SimpleCompletionResponseOrError result,
            LLMClient.LLMMeshTraceSpan trace) {

        if (trace.attributes == null || !trace.attributes.has("completionResponse")) {
            return new TrajectoryError(
                result.errorType.toString(),
                result.errorMessage,
                TrajectoryLevel.AGENT
            );
        }

        // If the error was reported by the LLM Mesh response enforcement, within the agent trajectory,
        // the agent trajectory must report the exception, not the orchestrator span.
        if(RawAgentTrajectoryUtils.getFirstChildWithName(trace, "DKU_LLM_MESH_RESPONSE_ENFORCEMENT") != null){
            return new TrajectoryError(
                    result.errorType.toString(),
                    result.errorMessage,
                    TrajectoryLevel.AGENT);
        }

        // Reached only when completionResponse is present and no response enforcement child
        // exists.
        JsonObject completionResponse = JsonUtils.getOrEmptyObj(trace.attributes, "completionResponse");
        String errorType = JsonUtils.getOrNullStr(completionResponse, "errorType");

        // With no errorType in completionResponse the error is still reported at ORCHESTRATOR
        // level, but with empty strings instead of the result's message.
        if(errorType == null){
            return new TrajectoryError(
                    "", "", TrajectoryLevel.ORCHESTRATOR);
        }
        return new TrajectoryError(
                JsonUtils.getOrNullStr(completionResponse, "errorType"),
                JsonUtils.getOrNullStr(completionResponse, "errorMessage"),
                TrajectoryLevel.ORCHESTRATOR
        );
    }

    /**
     * @param enforcementSpan The enforcement span
     * @param guardrailEnforcementType The enforcement span will not hold the information about whether the guardrail
     *                         was within the query or response, this information is passed here
     * @return The guardrails trajectory elements which triggered.
     */
    private static List<GuardrailTrajectoryElement> extractTriggeredGuardrailElements(
            LLMClient.LLMMeshTraceSpan enforcementSpan,
            String llmId,
            GuardrailEnforcementType guardrailEnforcementType,
            TrajectoryLevel trajectoryLevel
    ){
        // A missing enforcement span means no guardrails ran in that phase, so an empty list is
        // returned.
        if(enforcementSpan == null){
            return List.of();
        }

        List<LLMClient.LLMMeshTraceSpan> guardrailSpans = RawAgentTrajectoryUtils.getChildrenAsLLMMeshTraceSpans(enforcementSpan);
        // Every direct child of the enforcement span is treated as one guardrail span; only those
        // passing hasSoftTriggered are kept, in child order.
        return guardrailSpans.stream()
                .filter(RawAgentTrajectoryExtractor::hasSoftTriggered)
                .map(
                guardrailSpan -> new GuardrailTrajectoryElement(
                        guardrailSpan.name,
                        guardrailSpan.begin,
                        guardrailSpan.end,
                        guardrailSpan.duration,
                        guardrailSpan.inputs,
                        guardrailSpan.outputs,
                        llmId,
                        guardrailEnforcementType,
                        trajectoryLevel
                )
        ).toList();
    }

    /**
     * Decides by guardrail type: any type outside BUILTIN_GUARDRAIL_TYPES is kept, the built-in
     * PII type is kept only when its outputs report detectedEntities, and every other built-in
     * type is dropped.
     */
    private static boolean hasSoftTriggered(LLMClient.LLMMeshTraceSpan guardrailSpan){
        String guardrailType = getGuardrailType(guardrailSpan.name);
        if(!BUILTIN_GUARDRAIL_TYPES.contains(guardrailType)){
            return true;
        }

        if(!PIIDetectionGuardrail.META.getType().equals(guardrailType)){
            return false;
        }

        // Outputs must be non-null and contain a detectedEntities key; a PII span with null or
        // empty outputs is dropped.
        if(guardrailSpan.outputs != null && guardrailSpan.outputs.size() != 0 && guardrailSpan.outputs.has("detectedEntities")) {
            return true;
        }
        return false;
    }

    /**
     * Skips the first ten characters (the length of the prefix) without checking that the name
     * starts with it, and stops before the last underscore. For example "GUARDRAIL_abc_def_1"
     * gives "abc_def", while "GUARDRAIL_x" returns an empty string because its last underscore
     * sits at index 9, before the start index of 10.
     */
    private static String getGuardrailType(String guardrailName){
        String prefix = "GUARDRAIL_";
        int start = prefix.length();
        int end = guardrailName.lastIndexOf("_");
        if(end <= start){
            return "";
        }
        return guardrailName.substring(start, end);
    }

    /**
     * Returns the content of the first message whose role is system and whose content is a JSON
     * primitive. Non-object entries are skipped, and a system message with non-primitive content
     * is passed over while the search continues. Null inputs are treated like an empty message
     * list and yield null.
     */
    public static @Nullable String extractSystemPromptFromCompletionQuery(LLMClient.@NonNull LLMMeshTraceSpan completionQuery) {
        JsonArray messages = completionQuery.inputs == null
            ? new JsonArray()
            : JsonUtils.getOrEmptyArr(completionQuery.inputs, "messages");

        if(messages.isEmpty()){
            logger.warnV("No messages found in completion query span, Agent Instruction Prompt won't be available.");
            return null;
        }

        for(JsonElement messageElement: messages){
            if(!messageElement.isJsonObject()){
                continue;
            }
            JsonObject msg = messageElement.getAsJsonObject();

            if(! Objects.equals("system", JsonUtils.getOrNullStr(msg, "role"))){
                continue;
            }

            // When a content key is present, text is never consulted, even if content turns out
            // not to be a primitive.
            JsonElement content = msg.has("content") ? msg.get("content") : msg.get("text");

            if(content != null && content.isJsonPrimitive()) {
                return content.getAsString();
            }
        }

        // Also reached when the messages contain no system message at all, even though the log
        // text mentions content.
        logger.warn("System message content is missing or not a primitive, Agent Instruction Prompt won't be available.");
        return null;
    }

    /**
     * Reads attributes.completionQuerySettings.tools and returns null when that array is empty,
     * but an empty map when every entry is skipped. The LinkedHashMap keeps array order; a
     * repeated function name overwrites the earlier descriptor and keeps the earlier position.
     */
    public static @Nullable Map<String, AvailableToolDescriptor> extractAvailableToolsFromCompletionQuery(LLMClient.@NonNull LLMMeshTraceSpan completionQuery) {
        JsonArray tools = JsonUtils.getOrEmptyArr(completionQuery.attributes, "completionQuerySettings", "tools");
        if(tools.isEmpty()){
            logger.warnV("No tools found in completion query span");
            return null;
        }
        Map<String, AvailableToolDescriptor> availableToolDescriptors = new LinkedHashMap<>();

        for(JsonElement toolElement: tools){
            if(!toolElement.isJsonObject()){
                logger.warnV("Invalid tool element in completion query span: %s", toolElement);
                continue;
            }



            JsonObject tool = toolElement.getAsJsonObject();
            JsonObject function = JsonUtils.getOrEmptyObj(tool, "function");
            String functionName = JsonUtils.getOrNullStr(function, "name");

            if(functionName == null){
                logger.warnV("Invalid tool function name in completion query span: %s", tool);
                continue;
            }
            // filter out LLM Mesh builtin tools
            if(functionName.matches("__dku_.*__")){
                continue;
            }
            String description = JsonUtils.getStringMemberOrEmpty(function, "description");
            availableToolDescriptors.put(functionName, new AvailableToolDescriptor(functionName, description));
        }
        return availableToolDescriptors;
    }

    /**
     * May return null; extractGuardrails reads the same llmId attribute for guardrail elements.
     */
    public static String extractLLMIdFromCompletionQuery(LLMClient.@NonNull LLMMeshTraceSpan completionQuery) {
        return JsonUtils.getOrNullStr(completionQuery.attributes, "llmId");
    }

}
