package com.daltetra.dip.llm;

import com.daltetra.dip.llm.governance.forbiddenterms.ForbiddenTermsDetectionGuardrail;
import com.daltetra.dip.llm.governance.formats.ResponseFormatChecker;
import com.daltetra.dip.llm.governance.pii.PIIDetectionGuardrail;
import com.daltetra.dip.llm.governance.promptinjection.PromptInjectionDetectionGuardrail;
import com.daltetra.dip.llm.governance.toxicity.ToxicityDetectionGuardrail;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceObservation;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.TotalUsageSpanType;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import static com.daltetra.dip.util.JsonUtils.getOrNullStr;

/**
 * Extracts a raw and complex trajectory from Trace data as sent from LLM Mesh.<br>
 * A callback is made to this class upon trace ingestion and an attempt is made to extract a trajectory.<br>
 * If we happen to recognize an agent format, we parse it. Else, we do nothing.<br>
 * Here are the supported agent formats:<br>
 * <ul>
 *   <li>{@link TraceType#VISUAL_AGENT_V1}: visual agent using global code env and no span API usage</li>
 *   <li>{@link TraceType#VISUAL_AGENT_V2}: visual agent using custom code env and span API usage</li>
 *   <li>{@link TraceType#CODE_AGENT}: code agent using global code env and no span API usage</li>
 * </ul>
 * <br>
 * A full trace (ie, an agent trace cf. {@link com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan}) usually has the following structure:<br>
 * <pre>
 * Trace
 * ├── QUERY_ENFORCEMENT (usually missing)                  ┓
 * │   └── GUARDRAIL_xxxx                                   ┃
 * │   └── GUARDRAIL_xxxx           (during AgentEnforcer_) ┃
 * ├── RESPONSE_ENFORCEMENT (usually missing)               ┃
 * │   └── GUARDRAIL_xxxx                                   ┛
 * └── LLM_MESH_COMPLETION_QUERY
 *     ├── QUERY_ENFORCEMENT (usually missing)              ┓
 *     │   └── GUARDRAIL_xxxx                                ┃
 *     │   └── GUARDRAIL_xxxx           (during OrchestratorEnforcer_) ┃
 *     ├── RESPONSE_ENFORCEMENT (usually missing)           ┃
 *     │   └── GUARDRAIL_xxxx                                ┛
 *     ├── DKU_AGENT_CALL                                   ┓
 *     │   └── AGENT RUN (xxxx)                             ┛
 * </pre>
 * with "QUERY_ENFORCEMENT" and "RESPONSE_ENFORCEMENT" not always present, e.g. when no guardrail is attached to the agent or in case of an error.<br>
 * Each "GUARDRAIL_XXX" span is a potential trigger of a guardrail, ie not necessarily a trigger.<br>
 * Below the "AGENT RUN" span are the various agent frameworks trace formats.<br>
 * <br>
 * We are interested in extracting only:<br>
 * <ul>
 *   <li>each guardrail trigger, as well as "when" (query? response? with how much details?)</li>
 *   <li>all the steps of the agent loop: inquiry to LLM, tool call, inquiry to LLM, tool call, ...</li>
 *   <li>a LLM query is qualified by absence or not of triggered guardrails, by being "allowed to do a tool call" or not, ...</li>
 *   <li>errors</li>
 * </ul>
 * Each trigger or inquiry to LLM or each tool call is a "trajectory element". Trajectory elements are currently lists.<br>
 * <br>
 * A {@link TrajectoryElement} is currently a set of:
 * <ul>
 *     <li>name</li>
 *     <li>information about execution (begin, end, duration)</li>
 *     <li>inputs</li>
 *     <li>outputs</li>
 * </ul>
 * The inputs/outputs being what the spans captured.<br>
 * Clients are then classes that interpret the trajectories and make decisions according to them.<br>
 * <br>
 * <p>
 * {@link RawAgentTrajectoryExtractor} is responsible for ingesting a trace and creating the associated trajectory if it can
 * be interpreted.
 * </p>
 */
public class RawAgentTrajectoryExtractor {
    /**
     * Only static methods, so no instances.
     */
    private RawAgentTrajectoryExtractor() {}

    /**
     * Types of the built-in guardrails, used by hasSoftTriggered to tell built-in guardrails from
     * others.
     */
    private static final Set<String> builtinGuardrailsTypes = Set.of(
            ToxicityDetectionGuardrail.META.getType(),
            PIIDetectionGuardrail.META.getType(),
            ForbiddenTermsDetectionGuardrail.META.getType(),
            PromptInjectionDetectionGuardrail.META.getType(),
            ResponseFormatChecker.META.getType()
    );

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.trajectoryExtractor");

    /**
     * Enumeration of currently supported type of traces
     */
    public enum TraceType {
        VISUAL_AGENT_V1,
        VISUAL_AGENT_V2,
        CODE_AGENT,
        UNKNOWN
    }


    /**
     * Record transporting a raw agent trajectory.
     * @param traceType detected format of the agent trace
     * @param begin timestamp of the begin of the trajectory (all {@link TrajectoryElement} begin after this timestamp)
     * @param end timestamp of the end of the trajectory (all {@link TrajectoryElement} end before this timestamp)
     * @param duration duration of the trajectory  (duration of the trace root span)
     * @param inputs incoming inputs of the agent (aka LLM_MESH_COMPLETION_QUERY of the root span)
     * @param outputs returned outputs of the agent (aka LLM_MESH_COMPLETION_QUERY of the root span) can be null in case of an error
     * @param error error returned by the agent (may be null if success)
     * @param agentLoop array of {@link TrajectoryElement} or subclass that correspond to the inner agent loop
     */
    public record RawAgentTrajectory(@Nonnull TraceType traceType, @Nonnull String begin, @Nonnull String end, @Nonnull Long duration, @Nonnull JsonObject inputs, @Nullable JsonObject outputs, @Nullable TrajectoryError error, @Nonnull List<TrajectoryElement> agentLoop) {
    }

    /**
     * Representation of one tool iteration of a visual agent.<br>
     * Is intended to capture the underlying span output.<br>
     * For a visual agent, the structure is:
     * <pre>
     * DKUChatModel
     *   ├── LLM_MESH_COMPLETION_QUERY
     * RunnableSequence
     * DKUStructuredTool
     *   ├── DKU_MANAGED_TOOL_CALL
     * </pre>
     * The tool output is stored within the "agent" aka RunnableSequence span.<br>
     *
     * @param agentSpan Span that contains the output of the tool call
     * @param toolSpans Tool call spans that hold arguments of the tool calls
     */
    private record AgentToolIteration(@Nonnull LLMMeshTraceObservation agentSpan, @Nonnull List<LLMMeshTraceSpan> toolSpans) {
    }

    /**
     * Record that transports a collection of triggered guardrails pre and post callback to LLM.<br>
     *
     * @param queryGuardrails collection of triggered guardrails pre callback to LLM
     * @param responseGuardrails collection of triggered guardrails post callback to LLM
     */
    private record TriggeredGuardrails(@Nonnull List<GuardrailTrajectoryElement> queryGuardrails, @Nonnull List<GuardrailTrajectoryElement> responseGuardrails) {
    }

    /**
     * Record that holds trace inputs and outputs as a tuple.<br>
     *
     * @param inputs inputs of the trace
     * @param outputs outputs of the trace
     */
    private record InputsAndOutputs(@Nonnull JsonObject inputs, @Nullable JsonObject outputs) {
    }

    /**
     * Abstract trajectory element<br>
     * Since we use PolyJSON, we need to explicitly support serialization and deserialization of such kind, for each trajectory element type
     */
    @PolyJSON(
            {
                    // The type strings tag each element subclass in JSON. A subclass without its
                    // own mapping cannot be serialized or read back as that subclass.
                    @Mapping(value = ToolCallTrajectoryElement.class, type = "toolCall"),
                    @Mapping(value = GuardrailTrajectoryElement.class, type = "guardrail"),
            }
    )
    public static abstract class TrajectoryElement {
        public TrajectoryElement() { /* empty constructor needed for PolyJSON */}
        public TrajectoryElement(String name, String begin, String end, Long duration, JsonObject inputs, JsonObject outputs) {
            this.name = name;
            this.begin = begin;
            this.end = end;
            this.duration = duration;
            this.inputs = inputs;
            this.outputs = outputs;
        }

        public String name;
        public String begin;
        public String end;
        public Long duration;
        public JsonObject inputs;
        public JsonObject outputs;
    }

    /**
     * Trajectory element specific to a tool call<br>
     * First agent framework supported is VisualAgent v1, with no span API usage.<br>
     * If Visual Agent with span API usage is used, then this is another type of trace, yet a visual agent.
     * <p>
     * A tool call will extract details of the {@link TrajectoryElement} along with the {@link ToolCallTrajectoryElement#name}
     * being defined a little differently. Indeed, when using global code env, we do not use the span API to identify
     * tools, we instead just use their name. On the contrary, there is no other way than using the span API to identify a tool
     * when we used the old execution engine (local then custom java code env)
     * <br>
     * Each type of agent should have its own subclass that can capture specific details of interest.<br>
     * <br>
     * For all public `name`, `begin`, `end`, `duration`, `inputs`, `outputs`, please see {@link TrajectoryElement}
     * </p>
     */
    public static class ToolCallTrajectoryElement extends TrajectoryElement {
        public ToolCallTrajectoryElement() { /* empty constructor needed for PolyJSON */}
        public ToolCallTrajectoryElement(String name, String begin, String end, Long duration, JsonObject inputs, JsonObject outputs, JsonObject attributes) {
            super(name, begin, end, duration, inputs, outputs);
            this.attributes = attributes;
        }

        public JsonObject attributes;
    }

    /**
     * Step at which a guardrail was enforced: on the query sent to the LLM or on its response
     */
    public enum GuardrailEnforcementType {
        QUERY,
        RESPONSE
    }

    /**
     * Enumeration of trajectory levels<br>
     * <ul>
     *   <li>{@link TrajectoryLevel#AGENT} corresponds to the enforcement/error/... that occurred while "wrapping" the agent (e.g. AgentEnforcer_toxicity12)</li>
     *   <li>{@link TrajectoryLevel#ORCHESTRATOR} corresponds to the enforcement/error/... that occurred while the agent is run (e.g. Orchestrator_toxicity12)</li>
     * </ul>
     */
    public enum TrajectoryLevel {
        AGENT,
        ORCHESTRATOR
    }

    /**
     * Trajectory element specific to a triggered guard<br>
     * <p>
     * A guardrail trajectory element will extract details of the guard call such as the attached {@link GuardrailTrajectoryElement#llmId}
     * and the {@link GuardrailTrajectoryElement#guardrailEnforcementType}, for example a QUERY.<br>
     * Selection of the guard is accomplished through the name of the given {@link GuardrailTrajectoryElement} which can be derived using
     * {@link #getGuardrailType} for example.
     * <br>
     * For all public `name`, `begin`, `end`, `duration`, `inputs`, `outputs`, please see {@link TrajectoryElement}
     * </p>
     */
    public static final class GuardrailTrajectoryElement extends TrajectoryElement {
        public GuardrailTrajectoryElement() { /* empty constructor needed for PolyJSON */}

        public GuardrailTrajectoryElement(String name, String begin, String end, Long duration, JsonObject inputs, JsonObject outputs, String llmId, @Nonnull GuardrailEnforcementType guardrailEnforcementType, @Nonnull TrajectoryLevel guardrailLevel) {
            super(name, begin, end, duration, inputs, outputs);
            this.llmId = llmId;
            this.guardrailLevel = guardrailLevel;
            this.guardrailEnforcementType = guardrailEnforcementType;
        }

        public String llmId;
        public @Nonnull GuardrailEnforcementType guardrailEnforcementType;
        public @Nonnull TrajectoryLevel guardrailLevel;
    }

    /**
     * Error of a failed agent run. errorLevel is ORCHESTRATOR when read from the root span's
     * completion response, AGENT when taken from the result.
     */
    public static class TrajectoryError {
        public TrajectoryError() { /* empty constructor needed for deserialization */}
        public TrajectoryError(String errorType, String errorMessage, TrajectoryLevel errorLevel) {
            this.errorType = errorType;
            this.errorMessage = errorMessage;
            this.errorLevel = errorLevel;
        }
        public String errorType;
        public String errorMessage;
        public TrajectoryLevel errorLevel;

    }

    /**
     * Inner loop of the agent together with the format it was parsed as. UNKNOWN always comes with
     * an empty list.
     */
    public record AgentSubtrajectoryAndType(@Nonnull TraceType traceType, @Nonnull List<TrajectoryElement> subtrajectory) {
    }

    /**
     * Extracts a trajectory, given the root span of an agentic trace<br>
     *
     * @param result Result returned by the agent that has been traced
     * @param trace Root span of that trace
     * @return {@link RawAgentTrajectory} containing trajectory details
     */
    public static RawAgentTrajectory toTrajectory(SimpleCompletionResponseOrError result, LLMMeshTraceSpan trace) {
        InputsAndOutputs inputsAndOutputs = extractInputsAndOutputs(trace);
        TriggeredGuardrails triggeredAgentGuardrails = extractGuardrails(trace, TrajectoryLevel.AGENT);

        final List<TrajectoryElement> innerSubTrajectory;
        final TraceType traceType;
        final TrajectoryError trajectoryError;
        final JsonObject outputs;
        // Only a successful result is parsed for its inner loop. On error the loop is empty, the
        // type is UNKNOWN whatever the trace format, and the outputs are dropped even if the span
        // has some.
        if (result.ok) {
            AgentSubtrajectoryAndType agentTrajectoryAndType = extractAgentTrajectory(trace);
            innerSubTrajectory = agentTrajectoryAndType.subtrajectory();
            traceType = agentTrajectoryAndType.traceType();
            trajectoryError = null;
            outputs = inputsAndOutputs.outputs;
        } else {
            innerSubTrajectory = List.of();
            traceType = TraceType.UNKNOWN;
            trajectoryError = extractError(result, trace);
            outputs = null;
        }
        // Trajectory order is agent-level query guardrails, then the inner loop, then agent-level
        // response guardrails. Agent-level guardrails are kept even when the result is an error.
        return new RawAgentTrajectory(traceType, trace.begin, trace.end, trace.duration, inputsAndOutputs.inputs, outputs, trajectoryError, concatenate(triggeredAgentGuardrails.queryGuardrails, innerSubTrajectory, triggeredAgentGuardrails.responseGuardrails));
    }

    private static InputsAndOutputs extractInputsAndOutputs(LLMMeshTraceSpan trace) {
        // Inputs are required non-null by RawAgentTrajectory, so missing inputs become an empty
        // object. Outputs stay nullable.
        JsonObject inputs = trace.inputs == null ? new JsonObject() : trace.inputs;
        return new InputsAndOutputs(inputs, trace.outputs);
    }

    private static TriggeredGuardrails extractGuardrails(LLMMeshTraceSpan completionQuerySpan, TrajectoryLevel trajectoryLevel) {
        // Null means no completion query span was found, so there is nothing to report.
        if (completionQuerySpan == null) return new TriggeredGuardrails(List.of(), List.of());

        // llmId may be null when the span lacks it, and the same value is attached to every
        // guardrail element read from this span.
        String llmId = getOrNullStr(completionQuerySpan.attributes, "llmId");

        // Extract triggered guardrails from input guardrails span
        LLMMeshTraceSpan queryEnforcement = getFirstChildWithName(completionQuerySpan, "DKU_LLM_MESH_QUERY_ENFORCEMENT");
        List<GuardrailTrajectoryElement> triggeredQueryGuardrails = extractTriggeredGuardrailElements(queryEnforcement, llmId, GuardrailEnforcementType.QUERY, trajectoryLevel);

        // Extract triggered guardrails from output guardrails span
        LLMMeshTraceSpan responseEnforcement = getFirstChildWithName(completionQuerySpan, "DKU_LLM_MESH_RESPONSE_ENFORCEMENT");
        List<GuardrailTrajectoryElement> triggeredResponseGuardrails = extractTriggeredGuardrailElements(responseEnforcement, llmId, GuardrailEnforcementType.RESPONSE, trajectoryLevel);
        return new TriggeredGuardrails(triggeredQueryGuardrails, triggeredResponseGuardrails);
    }

    /**
     * A "completionResponse" attribute on the root span marks an error at orchestrator level, read
     * from that object. Without it the error comes from the result at agent level, and
     * result.errorType must then be non-null.
     */
    private static TrajectoryError extractError(SimpleCompletionResponseOrError result, LLMMeshTraceSpan trace) {
        if (trace.attributes != null && trace.attributes.has("completionResponse")) {
            JsonObject completionResponse = JsonUtils.getOrEmptyObj(trace.attributes, "completionResponse");
            String errorType = getOrNullStr(completionResponse, "errorType");
            // When the completion response carries no errorType, an orchestrator-level error with
            // empty type and message is still returned, so a failed result always yields a
            // non-null error.
            if (errorType == null) {
                return new TrajectoryError("", "", TrajectoryLevel.ORCHESTRATOR);
            }
            return new TrajectoryError(getOrNullStr(completionResponse, "errorType"), getOrNullStr(completionResponse, "errorMessage"), TrajectoryLevel.ORCHESTRATOR);
        }
        return new TrajectoryError(result.errorType.toString(), result.errorMessage, TrajectoryLevel.AGENT);
    }

    private static List<GuardrailTrajectoryElement> extractTriggeredGuardrailElements(LLMMeshTraceSpan enforcementSpan, String llmId, GuardrailEnforcementType guardrailEnforcementType, TrajectoryLevel trajectoryLevel) {
        // An absent enforcement span, common when no guardrail is attached, gives no elements.
        if (enforcementSpan == null) return List.of();

        // Fetch all guardrail triggers, hard or soft, safe or unsafe
        List<LLMMeshTraceSpan> guardrailSpans = getChildrenAsLLMMeshTraceSpans(enforcementSpan);

        // Select those who have been triggered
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
                )
                .toList();
    }

    /**
     * Decides whether a guardrail span counts as a trigger, from its name alone and, for PII, its
     * outputs. A type not in builtinGuardrailsTypes always counts, including the empty type that
     * getGuardrailType returns for names that do not match its pattern. A built-in type other than
     * PII never counts. A PII span counts only when its outputs are non-empty and carry
     * "detectedEntities".
     */
    private static boolean hasSoftTriggered(LLMMeshTraceSpan guardrailSpan) {
        String guardrailType = getGuardrailType(guardrailSpan.name);
        if (!builtinGuardrailsTypes.contains(guardrailType)) {
            return true;
        }
        if (!PIIDetectionGuardrail.META.getType().equals(guardrailType)) {
            return false;
        }
        if (guardrailSpan.outputs != null && guardrailSpan.outputs.size() != 0 && guardrailSpan.outputs.has("detectedEntities")) {
            return true;
        }
        return false;
    }

    /**
     * Takes the text between a fixed ten-character prefix and the last underscore. For
     * "GUARDRAIL_toxicity_12", start is 10 and the last "_" is at 18, so the result is "toxicity".
     * The prefix itself is not checked, only its length is skipped. A name with no underscore
     * after index 10 gives "", and guardrailName must not be null.
     */
    private static String getGuardrailType(String guardrailName) {
        String prefix = "GUARDRAIL_";
        int start = prefix.length();
        int end = guardrailName.lastIndexOf("_");
        if (end <= start) {
            return "";
        } else {
            return guardrailName.substring(start, end);
        }
    }

    /**
     * For supported agent formats, returns the inner trajectory structure (intermediate steps) as a list.<br>
     * The inner trajectory is the trajectory within the agent loop itself.
     *
     * @param trace root span of the agentic trace
     * @return the inner {@link AgentSubtrajectoryAndType}
     */
    @Nonnull
    private static AgentSubtrajectoryAndType extractAgentTrajectory(LLMMeshTraceSpan trace) {
        // Both levels are required. Without the completion call span or its DKU_AGENT_CALL child,
        // the trace is UNKNOWN with an empty loop.
        LLMMeshTraceSpan llmMeshLlmCall = getFirstChildWithName(trace, TotalUsageSpanType.CALL_SPAN_NAMES);
        if (llmMeshLlmCall == null) {
            return new AgentSubtrajectoryAndType(TraceType.UNKNOWN, List.of());
        }

        LLMMeshTraceSpan agentCall = getFirstChildWithName(llmMeshLlmCall, "DKU_AGENT_CALL");
        if (agentCall == null) {
            return new AgentSubtrajectoryAndType(TraceType.UNKNOWN, List.of());
        }

        // If the agent call we are looking at contains a "LangGraph" span, then it is a visual agent in format v1
        if (getFirstChildWithName(agentCall, "LangGraph") != null) {
            logger.info("Extracting visual agent trajectory");
            return new AgentSubtrajectoryAndType(TraceType.VISUAL_AGENT_V1, extractVisualAgentV1Trajectory(agentCall));
        }

        // Same for visual agent format v2
        if (getFirstChildWithName(agentCall, "DKU_AGENT_ITERATION") != null) {
            logger.info("Extracting visual agent trajectory");
            return new AgentSubtrajectoryAndType(TraceType.VISUAL_AGENT_V2, extractVisualAgentV2Trajectory(agentCall));
        }

        // Same for code agent
        if (getFirstChildWithName(agentCall, "AgentExecutor") != null) {
            logger.info("Extracting code agent trajectory");
            return new AgentSubtrajectoryAndType(TraceType.CODE_AGENT, extractCodeAgentTrajectory(agentCall));
        }

        // Format not supported
        logger.debug("Unknown agent format, not parsing its trace");
        return new AgentSubtrajectoryAndType(TraceType.UNKNOWN, List.of());
    }

    // ---- METHODS TO EXTRACT VISUAL AGENT V1 TRAJECTORY

    @Nonnull
    private static List<TrajectoryElement> extractVisualAgentV1Trajectory(LLMMeshTraceSpan trace) {
        // Fetch span with the inner agentic component: LangGraph
        LLMMeshTraceSpan langGraph = getFirstChildWithName(trace, "LangGraph");
        if (langGraph == null) return List.of();

        // We group tool spans with the related agent iteration.
        // This calls for the graph "tools" to "agent" order of iteration of the graph to be true.
        // If the order is broken, the correctness of this trajectory extractor is broken (and most others as well)
        List<AgentToolIteration> agentToolIterations = groupVisualAgentV1ToolIterations(langGraph);

        // Get sub-trajectory for each iteration,
        return agentToolIterations.stream()
                .map(RawAgentTrajectoryExtractor::getVisualAgentV1IterationSubTrajectory)
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Pairs each "agent" span of the graph with the tool spans that follow it, up to the next
     * "agent" span.
     */
    private static List<AgentToolIteration> groupVisualAgentV1ToolIterations(LLMMeshTraceSpan langGraph) {
        List<AgentToolIteration> iterations = new ArrayList<>();

        // Iterate over retrieved spans using accumulator, since spans in graph are sequenced
        LLMMeshTraceSpan currentAgentSpan = null;
        var currentTools = new ArrayList<LLMMeshTraceSpan>();
        // Relies on children being in execution order. Each "agent" span closes the previous
        // iteration, and "tools" spans attach their children to the open one. Children with any
        // other name are ignored.
        for (LLMMeshTraceObservation span : langGraph.children) {
            if ("agent".equals(span.name)) {
                if (currentAgentSpan != null) {
                    iterations.add(new AgentToolIteration(currentAgentSpan, currentTools));
                }
                // The cast assumes "agent" children are spans. A non-span one would throw here.
                currentAgentSpan = (LLMMeshTraceSpan) span;
                currentTools = new ArrayList<>();
            } else if ("tools".equals(span.name)) {
                // Tool spans seen before any agent span have no iteration to join and are dropped
                // with a warning.
                if (currentAgentSpan == null) {
                    logger.warnV("Found tool span without preceding agent span: %s", span);
                    continue;
                }
                currentTools.addAll(getChildrenAsLLMMeshTraceSpans(span));
            }
        }
        // Flushes the last agent span, which has no following "agent" span to close it. It may
        // carry an empty tool list.
        if (currentAgentSpan != null) {
            iterations.add(new AgentToolIteration(currentAgentSpan, currentTools));
        }
        return iterations;
    }

    /**
     * Extracts a result representation, for each tool call it made<br>
     * You will find attached inputs, outputs, duration, etc. but also links to tool implementation (to extract recipe, attachee name, etc.)<br>
     * Hence this trajectory can be later used to:
     * <ul>
     *   <li>run steps again</li>
     *   <li>evaluate trajectory</li>
     *   <li>update a prompt in a tool</li>
     *   <li>etc</li>
     * </ul>
     *
     * @param iteration raw span of visual agent iteration, that holds span of calls to LLM and span of tool call
     * @return list of trajectory elements for the iteration
     */
    private static List<TrajectoryElement> getVisualAgentV1IterationSubTrajectory(AgentToolIteration iteration) {
        LLMMeshTraceSpan runnableSequence = getFirstChildWithName(iteration.agentSpan(), "RunnableSequence");
        // An iteration missing RunnableSequence or DKUChatModel is dropped whole, tool spans
        // included.
        if (runnableSequence == null) return List.of();

        LLMMeshTraceSpan dkuChatModel = getFirstChildWithName(runnableSequence, "DKUChatModel");
        if (dkuChatModel == null) return List.of();

        List<String> requestedToolNames = getVisualAgentV1RequestedToolNames(runnableSequence);

        // Extract tool calls from iteration and convert to List<ToolCallTrajectoryElement>
        List<ToolCallTrajectoryElement> toolCalls = getVisualAgentV1IterationToolCallElements(iteration.toolSpans(), new ArrayList<>(requestedToolNames));

        // Extract guardrails from the trace. We find the orchestrator's full completion query span:
        LLMMeshTraceSpan completionQuery = getFirstChildWithName(dkuChatModel, TotalUsageSpanType.COMPLETION.spanNames);
        TriggeredGuardrails triggeredGuardrails = extractGuardrails(completionQuery, TrajectoryLevel.ORCHESTRATOR);

        // For visual agent v1, both query and response guardrails of the LLM call come before the
        // tool calls that follow its answer.
        return concatenate(
                triggeredGuardrails.queryGuardrails,
                triggeredGuardrails.responseGuardrails,
                toolCalls
        );
    }

    /**
     * Converts LLMMeshTraceSpan to ToolCallTrajectoryElement (subclass of TrajectoryElement), for all calls which name matches requestedToolNames.<br>
     * Given the implementation of VisualAgent v1, we must be careful and keep in mind that it does not use the span API. Thus, we will find spans named
     * using the tool name if the tool is implemented in global env. Else, the post processing done by VisualAgent will duplicate the name and use that as
     * the span's name. Finally, even in this case, we may be facing duplicate of the same name if the tool is global env. To avoid capturing an un-needed
     * span, we do a poping of the requestedToolNames as we go.
     * It works since order of tool output list follows the order of tool request along with duplicates.
     *
     * @param toolSpans spans of the tool calls
     * @param requestedToolNames list of names of the requested tools
     * @return list of trajectory elements corresponding to the list of called tools
     */
    private static List<ToolCallTrajectoryElement> getVisualAgentV1IterationToolCallElements(List<LLMMeshTraceSpan> toolSpans, ArrayList<String> requestedToolNames) {
        List<ToolCallTrajectoryElement> toolCalls = new ArrayList<>();
        for (LLMMeshTraceSpan toolSpan : toolSpans) {
            // Skips spans whose name was never requested or whose requests are all used up, which
            // drops duplicate spans beyond the requested count.
            if (!requestedToolNames.contains(toolSpan.name)) {
                continue;
            }
            // List.remove(Object) drops only the first equal entry, so each requested name is
            // consumed once. With requested ["search", "search"] and three "search" spans, the
            // first two are kept and the third is skipped. The name is consumed before the
            // structure checks below, so a span lacking DKUStructuredTool or DKU_MANAGED_TOOL_CALL
            // still uses up one request.
            requestedToolNames.remove(toolSpan.name);

            LLMMeshTraceSpan dkuStructuredTool = getFirstChildWithName(toolSpan, "DKUStructuredTool");
            if (dkuStructuredTool == null) continue;

            LLMMeshTraceSpan dkuManagedToolCall = getFirstChildWithName(dkuStructuredTool, "DKU_MANAGED_TOOL_CALL");
            if (dkuManagedToolCall == null) continue;

            var toolCall = new ToolCallTrajectoryElement(
                    toolSpan.name,
                    toolSpan.begin,
                    toolSpan.end,
                    toolSpan.duration,
                    toolSpan.inputs,
                    toolSpan.outputs,
                    dkuManagedToolCall.attributes
            );
            toolCalls.add(toolCall);
        }

        return toolCalls;
    }

    /**
     * Extracts a list of tool names as returned by the model propre to visual agent format v1.<br>
     * Note: We mostly rely on OpenAI completion API formats here.<br>
     *
     * @param runnableSequence RunnableSequence span that holds LLM answer for the full iteration
     * @return requested tool names
     */
    private static List<String> getVisualAgentV1RequestedToolNames(LLMMeshTraceObservation runnableSequence) {
        // Get the "simple" inputs, but do not assume the format
        JsonObject sequenceOutputs = runnableSequence.outputs == null ? new JsonObject() : runnableSequence.outputs;
        // A missing "output" gives an empty object, which yields no requested names and so no tool
        // calls for the iteration.
        JsonObject output = JsonUtils.getOrEmptyObj(sequenceOutputs, "output");

        // Follow inner inputs format until finding the requested tools by the agent
        if (output.has("tool_calls")) {
            JsonArray requestedTools = JsonUtils.getOrEmptyArr(output, "tool_calls");
            return StreamSupport.stream(requestedTools.spliterator(), false)
                    .map(
                            tool -> {
                                if (!tool.isJsonObject()) return null;
                                return JsonUtils.getOrNullStr(tool.getAsJsonObject(), "name");
                            }
                    )
                    .filter(Objects::nonNull)
                    .toList();
        }

        JsonArray requestedTools = JsonUtils.getOrEmptyArr(output, "additional_kwargs", "tool_calls");
        return StreamSupport.stream(requestedTools.spliterator(), false)
                .map(
                        tool -> {
                            if (!tool.isJsonObject()) return null;
                            return JsonUtils.getOrNullStr(tool.getAsJsonObject(), "function", "name");
                        }
                )
                .filter(Objects::nonNull)
                .toList();
    }

    // ---- METHODS TO EXTRACT VISUAL AGENT V2 TRAJECTORY

    @Nonnull
    private static List<TrajectoryElement> extractVisualAgentV2Trajectory(LLMMeshTraceSpan dkuAgentCall) {
        // Fetch all span perfectly mimicking agent iterations
        List<LLMMeshTraceSpan> agentIterations = getChildrenAsLLMMeshTraceSpans(dkuAgentCall).stream()
                .filter(child -> Objects.equals(child.name, "DKU_AGENT_ITERATION"))
                .toList();

        // Get sub-trajectory for each iteration,
        return agentIterations.stream()
                .map(RawAgentTrajectoryExtractor::getVisualAgentV2IterationSubTrajectory)
                .flatMap(Collection::stream)
                .toList();
    }

    private static List<TrajectoryElement> getVisualAgentV2IterationSubTrajectory(@Nonnull LLMMeshTraceSpan agentIteration) {
        // Extract triggered guardrails
        LLMMeshTraceSpan dkuAgentLlmCall = getFirstChildWithName(agentIteration, "DKU_AGENT_LLM_CALL");
        final TriggeredGuardrails triggeredGuardrails;
        // An iteration without an LLM call span contributes no guardrails.
        if (dkuAgentLlmCall != null) {
            LLMMeshTraceSpan completionQuery = getFirstChildWithName(dkuAgentLlmCall, TotalUsageSpanType.COMPLETION.spanNames);
            triggeredGuardrails = extractGuardrails(completionQuery, TrajectoryLevel.ORCHESTRATOR);
        } else triggeredGuardrails = new TriggeredGuardrails(List.of(), List.of());

        // Fetch parent span for tool call
        LLMMeshTraceSpan agentToolCallsSpan = getFirstChildWithName(agentIteration, "DKU_AGENT_TOOL_CALLS");
        // An iteration without tool calls still contributes the guardrails of its LLM call.
        if (agentToolCallsSpan == null) {
            // The call to agent LLM did not return a call to tool
            return concatenate(triggeredGuardrails.queryGuardrails, triggeredGuardrails.responseGuardrails);
        }

        // Convert tool call span(s) to trajectory element(s)
        List<ToolCallTrajectoryElement> toolCalls = getChildrenAsLLMMeshTraceSpans(agentToolCallsSpan).stream()
                .filter(child -> Objects.equals(child.name, "DKU_MANAGED_TOOL_CALL"))
                .map(
                        toolCallSpan -> {
                            // This guarantees a unique ID, concatenating the project and its name.
                            String projectKey = getOrNullStr(toolCallSpan.attributes, "toolProjectKey");
                            String toolId = getOrNullStr(toolCallSpan.attributes, "toolId");
                            String name = "";
                            if (StringUtils.isNotBlank(projectKey)) name += projectKey + ".";
                            if (StringUtils.isNotBlank(toolId)) {
                                name += toolId;
                            } else {
                                name += "unknown";
                            }

                            return new ToolCallTrajectoryElement(
                                    name,
                                    toolCallSpan.begin,
                                    toolCallSpan.end,
                                    toolCallSpan.duration,
                                    toolCallSpan.inputs,
                                    toolCallSpan.outputs,
                                    toolCallSpan.attributes
                            );
                        }
                )
                .toList();

        // Same order as visual agent v1: query guardrails, response guardrails, then tool calls.
        return concatenate(triggeredGuardrails.queryGuardrails,
                triggeredGuardrails.responseGuardrails,
                toolCalls
        );
    }

    // ---- METHODS TO EXTRACT CODE AGENT TRAJECTORY

    @Nonnull
    private static List<TrajectoryElement> extractCodeAgentTrajectory(LLMMeshTraceSpan trace) {
        LLMMeshTraceSpan agentExecutor = getFirstChildWithName(trace, "AgentExecutor");
        if (agentExecutor == null) {
            logger.warnV("No AgentExecutor span found in code agent trace: %s", trace);
            return List.of();
        }

        // Group tool spans with the related agent iteration.
        // This calls for the graph "tools" to "agent" order of iteration of the graph to be true.
        // If the order is broken, the correctness of this trajectory extractor is broken (and most others as well)
        List<AgentToolIteration> agentToolIterations = groupCodeAgentToolIterations(agentExecutor);

        // Get sub-trajectory for each iteration,
        return agentToolIterations.stream()
                .map(RawAgentTrajectoryExtractor::getCodeAgentIterationSubTrajectory)
                .flatMap(Collection::stream)
                .toList();
    }

    /**
     * Pairs each RunnableSequence span with the spans that follow it, up to the next
     * RunnableSequence.
     */
    private static List<AgentToolIteration> groupCodeAgentToolIterations(LLMMeshTraceObservation agentExecutor) {
        List<AgentToolIteration> iteration = new ArrayList<>();

        // Iterate over retrieved spans in agent executor and extract sets {Agent span, Tool span}.
        LLMMeshTraceObservation agentSpan = null;
        List<LLMMeshTraceSpan> toolSpans = new ArrayList<>();
        for (LLMMeshTraceSpan span : getChildrenAsLLMMeshTraceSpans(agentExecutor)) {
            // Each RunnableSequence opens an iteration. Every other span child is taken as a tool
            // span of the open one, whatever its name. Filtering by requested names happens later.
            if ("RunnableSequence".equals(span.name)) {
                if (agentSpan != null) {
                    iteration.add(new AgentToolIteration(agentSpan, toolSpans));
                }
                agentSpan = span;
                toolSpans = new ArrayList<>();
            } else {
                // Spans before the first RunnableSequence are dropped with a warning.
                if (agentSpan == null) {
                    logger.warnV("Found tool span without preceding RunnableSequence span: %s", span);
                    continue;
                }
                toolSpans.add(span);
            }
        }
        // Flushes the last RunnableSequence, usually the final answer with no tool spans.
        if (agentSpan != null) {
            iteration.add(new AgentToolIteration(agentSpan, toolSpans));
        }

        return iteration;
    }

    /**
     * Extracts a result representation, for each tool call it made<br>
     * You will find attached inputs, outputs, duration, etc. but also links to tool implementation (to extract recipe, attachee name, etc.)<br>
     * Hence this trajectory can be later used to:
     * <ul>
     *   <li>run steps again</li>
     *   <li>evaluate trajectory</li>
     *   <li>update a prompt in a tool</li>
     *   <li>etc</li>
     * </ul>
     *
     * <pre>
     *  CODE AGENT EXECUTION:
     * on_chain_start - RunnableSequence
     *   on_chain_end - RunnableSequence                         (reasoning and pending action)
     *   on_chain_start - ActionOfInterest1                      (executed action)
     *   on_chain_end - ActionOfInterest1
     * on_chain_start - RunnableSequence
     *   on_chain_end - RunnableSequence
     *   on_chain_start - ActionOfInterest2
     *   on_chain_end - ActionOfInterest2
     * ....
     * on_chain_start - RunnableSequence
     *   on_chain_end - RunnableSequence
     *   on_chain_start - ActionOfInterestN
     *   on_chain_end - ActionOfInterestN
     * on_chain_start - RunnableSequence
     *   on_chain_end - RunnableSequence
     * </pre>
     *
     * @param agentToolIteration raw span of code agent iteration, that holds span of calls to LLM and span of tool call
     * @return list of trajectory elements for the iteration
     */
    private static List<TrajectoryElement> getCodeAgentIterationSubTrajectory(AgentToolIteration agentToolIteration) {
        // Extract inputs from the tool call span (and by convention the name of the called tool). Look first for the OpenAIToolsAgentOutputParser span
        LLMMeshTraceSpan openAIToolsAgentOutputParser = getFirstChildWithName(agentToolIteration.agentSpan(), "OpenAIToolsAgentOutputParser");
        // Without the parser span the whole iteration is dropped, including guardrails of its LLM
        // call.
        if (openAIToolsAgentOutputParser == null) {
            logger.warn("No OpenAIToolsAgentOutputParser span found in agent iteration");
            return List.of();
        }

        // Then, extract the names of the requested tools
        JsonObject inputs = openAIToolsAgentOutputParser.inputs == null ? new JsonObject() : openAIToolsAgentOutputParser.inputs;
        // Tool calls are read from input.additional_kwargs.tool_calls of the parser span. A
        // missing path gives an empty array and thus no tool calls kept.
        JsonArray requestedToolCalls = JsonUtils.getOrEmptyArr(inputs, "input", "additional_kwargs", "tool_calls");
        List<String> requestedToolNames = getCodeAgentRequestedToolNames(requestedToolCalls);

        // Extract guardrails
        LLMMeshTraceSpan dkuChatModel = getFirstChildWithName(agentToolIteration.agentSpan(), "DKUChatModel");
        TriggeredGuardrails triggeredGuardrails = new TriggeredGuardrails(List.of(), List.of());
        // Guardrails are only looked for under DKUChatModel. Without it the iteration keeps its
        // tool calls and no guardrails.
        if (dkuChatModel != null) {
            LLMMeshTraceSpan completionQuery = getFirstChildWithName(dkuChatModel, TotalUsageSpanType.COMPLETION.spanNames);
            triggeredGuardrails = extractGuardrails(completionQuery, TrajectoryLevel.ORCHESTRATOR);
        }

        // Convert the previously extracted tool call LLMMeshTraceSpan instances to TrajectoryElement
        List<ToolCallTrajectoryElement> toolCalls = agentToolIteration.toolSpans().stream()
                .filter(toolSpan -> {
                    // Since Code Agent do use tool spans, we keep in this array only the spans of interest (as referenced in the agent output
                    // Indeed, Code Agent allows calling a subagent using the Subagent tool name, but will provide a fantom tool span to
                    // help for debugging (see, when you have only a code agent trace). Therefore, we use the names of referenced tools in the
                    // agent output as a ground truth to assert that a tool call span is actually useful to capture for intermediate steps.
                    String toolName = toolSpan.name;
                    // Unlike visual agent v1, names are only looked up, not consumed, so every
                    // span whose name appears in the request list is kept, repeats included. Spans
                    // with a null name are always dropped.
                    return toolName != null && requestedToolNames.contains(toolName);
                })
                .map(
                        toolSpan -> new ToolCallTrajectoryElement(
                                toolSpan.name,
                                toolSpan.begin,
                                toolSpan.end,
                                toolSpan.duration,
                                toolSpan.inputs,
                                toolSpan.outputs,
                                toolSpan.attributes
                        )
                )
                .toList();

        // Same order as the two visual agent formats: query guardrails, response guardrails, then
        // tool calls.
        return concatenate(triggeredGuardrails.queryGuardrails,
                triggeredGuardrails.responseGuardrails,
                toolCalls
        );
    }

    /**
     * Gets names of requested tools by the agent, looking at tool calls extracted.<br>
     * For code agent V1
     *
     * @param requestedToolCalls extracted tool calls from the agent
     * @return a list of requested tool calls
     */
    private static List<String> getCodeAgentRequestedToolNames(JsonArray requestedToolCalls) {
        List<String> requestedToolNames = new ArrayList<>();

        // Filter JsonArray for tool call items. It should only contain tool calls but we still filter, in case
        // it does not for whatever reason, and before calling getAsJsonObject() which would raise an exception
        // if the filtered JsonArray items isn't an object
        for (JsonElement toolElement : requestedToolCalls) {
            if (!toolElement.isJsonObject()) continue;

            JsonObject tool = toolElement.getAsJsonObject();
            // Keeps only entries with type "function" and a "function" member. Entries without
            // function.name are skipped just below.
            if (!"function".equals(JsonUtils.getStringMemberOrEmpty(tool, "type")) || !tool.has("function")) {
                continue;
            }
            String functionName = JsonUtils.getOrNullStr(tool, "function", "name");
            if (functionName == null) continue; // should never happen though
            requestedToolNames.add(functionName);
        }

        return requestedToolNames;
    }

    // ---- UTILS METHODS

    private static LLMMeshTraceSpan getFirstChildWithName(LLMMeshTraceObservation span, String childName) {
        return getFirstChildWithName(span, Set.of(childName));
    }

    private static LLMMeshTraceSpan getFirstChildWithName(LLMMeshTraceObservation span, Collection<String> childNames) {
        // Returns the first match in children order, or null when none matches. A matching child
        // that is not an LLMMeshTraceSpan would fail the cast, so callers rely on named children
        // being spans.
        return (LLMMeshTraceSpan) span.children.stream()
                .filter(child -> childNames.contains(child.name))
                .findFirst()
                .orElse(null);
    }

    @SafeVarargs
    private static List<TrajectoryElement> concatenate(List<? extends TrajectoryElement>... lists) {
        List<TrajectoryElement> result = new ArrayList<>();
        for (List<? extends TrajectoryElement> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    private static List<LLMMeshTraceSpan> getChildrenAsLLMMeshTraceSpans(LLMMeshTraceObservation span) {
        // Drops observations that are not spans. The returned list is unmodifiable and keeps the
        // children order.
        return span.children.stream()
                .filter(child -> child instanceof LLMMeshTraceSpan)
                .map(child -> (LLMMeshTraceSpan) child)
                .toList();
    }
}
