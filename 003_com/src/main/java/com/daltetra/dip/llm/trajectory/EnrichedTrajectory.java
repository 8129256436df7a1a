/*
 * Models an agent trajectory after enrichment, in one of two shapes: LINEAR, a single agent loop
 * with an optional system prompt, LLM id and tool list, or STRUCTURED, a tree of executed blocks
 * plus the guardrails that fired. Run metadata, timing, input, output and error live in the
 * abstract base, and each subclass constructor sets type to its own value. Agent-loop entries are
 * ToolCall or TriggeredGuardrail, and both are TimeSpans. ToolCall unwraps the raw call's inputs
 * and outputs through getInputContent and getOutputContent, parsing JSON held in strings when it
 * can, and stores a primitive "error" output in place of content. TriggeredGuardrail reduces names
 * such as GUARDRAIL_X_1 to X.
 */
package com.daltetra.dip.llm.trajectory;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor;
import com.daltetra.dip.llm.utils.AvailableToolDescriptor;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This class is the model for the enriched form of a trajectory.
 * It is built from the raw trajectory elements extracted from the agent trace spans:
 *  - For TOOL calls, we extract the input and output contents 
 *  - For structured agents, the executed blocks are described with [EnrichedStructuredBlocks]
 */

@PolyJSON(
    value = {
        @Mapping(value = EnrichedTrajectory.LinearEnrichedTrajectory.class, type = "LINEAR"),
        @Mapping(value = EnrichedTrajectory.StructuredEnrichedTrajectory.class, type = "STRUCTURED"),
    },
    enumClass = EnrichedTrajectory.TrajectoryType.class,
    defaultType = "LINEAR"
)
@UIModel
@PyModel
public abstract class EnrichedTrajectory {
    // A value callers can put in schemaVersion; the constructors store whatever they receive and
    // do not compare it with this constant.
    public static final int CURRENT_SCHEMA_VERSION = 1;

    public enum TrajectoryType { LINEAR, STRUCTURED }

    public @Nullable Integer schemaVersion;
    // Instances made with the no-arg constructor start as LINEAR, which matches the PolyJSON
    // defaultType; the subclass constructors then assign their own type.
    public @NonNull TrajectoryType type = TrajectoryType.LINEAR;
    public @NonNull String agentId;
    public @NonNull String agentSavedModelSmartId;
    public @NonNull String agentSavedModelVersion;
    public @NonNull String agentProject;

    public @NonNull String begin;
    public @NonNull String end;
    public @NonNull Long durationMs;

    // Required, unlike output and error, which stay null for a run that produced neither.
    public @NonNull JsonElement input;
    public @Nullable JsonElement output;
    public RawAgentTrajectoryExtractor.@Nullable TrajectoryError error;

    // For serialization
    protected EnrichedTrajectory() { }

    // Assigns every argument as given; the nullness annotations are not checked at runtime.
    protected EnrichedTrajectory(
            @Nullable Integer schemaVersion,
            @NonNull String agentId,
            @NonNull String agentSavedModelSmartId,
            @NonNull String agentSavedModelVersion,
            @NonNull String agentProject,
            @NonNull String begin,
            @NonNull String end,
            @NonNull Long durationMs,
            @NonNull JsonElement input,
            @Nullable JsonElement output,
            RawAgentTrajectoryExtractor.@Nullable TrajectoryError error) {
        this.schemaVersion = schemaVersion;
        this.agentId = agentId;
        this.agentSavedModelSmartId = agentSavedModelSmartId;
        this.agentSavedModelVersion = agentSavedModelVersion;
        this.agentProject = agentProject;

        this.begin = begin;
        this.end = end;
        this.durationMs = durationMs;

        this.input = input;
        this.output = output;
        this.error = error;
    }

    public static class LinearEnrichedTrajectory extends EnrichedTrajectory {

        public @Nullable String llmId;
        public @Nullable String agentSystemPrompt;
        public @Nullable List<AvailableToolDescriptor> agentAvailableTools;
        /**
         * The ordered ToolCall and TriggeredGuardrail elements of the single agent loop.
         */
        public @NonNull List<Element> agentLoop;

        // For serialization
        protected LinearEnrichedTrajectory() { }

        public LinearEnrichedTrajectory(
                @Nullable Integer schemaVersion,
                @NonNull String agentId,
                @NonNull String agentSavedModelSmartId,
                @NonNull String agentSavedModelVersion,
                @NonNull String agentProject,
                @NonNull String begin,
                @NonNull String end,
                @NonNull Long durationMs,
                @NonNull JsonElement input,
                @Nullable JsonElement output,
                RawAgentTrajectoryExtractor.@Nullable TrajectoryError error,
                @Nullable String agentSystemPrompt,
                @Nullable String llmId,
                @Nullable List<AvailableToolDescriptor> agentAvailableTools,
                @NonNull List<Element> agentLoop
        ) {
            super(schemaVersion, agentId, agentSavedModelSmartId, agentSavedModelVersion, agentProject,
                    begin, end, durationMs, input, output, error);
            // Sets the discriminator explicitly; it is the same value as the field initialiser.
            this.type = TrajectoryType.LINEAR;
            this.agentSystemPrompt = agentSystemPrompt;
            this.llmId = llmId;
            this.agentAvailableTools = agentAvailableTools;
            this.agentLoop = agentLoop;
        }
    }

    public static class StructuredEnrichedTrajectory extends EnrichedTrajectory {

        /**
         * Top-level blocks of the structured run; nested blocks are reached through LogicBlock
         * children and BlockChain executedBlocks.
         */
        public @NonNull List<EnrichedStructuredBlocks.Block> executedBlocks;
        public @NonNull List<TriggeredGuardrail> agentGuardrails;

        // For serialization
        protected StructuredEnrichedTrajectory() { }

        public StructuredEnrichedTrajectory(
                @Nullable Integer schemaVersion,
                @NonNull String agentId,
                @NonNull String agentSavedModelSmartId,
                @NonNull String agentSavedModelVersion,
                @NonNull String agentProject,
                @NonNull String begin,
                @NonNull String end,
                @NonNull Long durationMs,
                @NonNull JsonElement input,
                @Nullable JsonElement output,
                RawAgentTrajectoryExtractor.@Nullable TrajectoryError error,
                @NonNull List<EnrichedStructuredBlocks.Block> executedBlocks, 
                @NonNull List<TriggeredGuardrail> agentGuardrails
        ) {
            super(schemaVersion, agentId, agentSavedModelSmartId, agentSavedModelVersion, agentProject,
                    begin, end, durationMs, input, output, error);
            // Required: without it the field initialiser's LINEAR would stay, and
            // TrajectoryJsonUtils.isStructuredTrajectory, which reads "type", would report false.
            this.type = TrajectoryType.STRUCTURED;
            this.executedBlocks = executedBlocks;
            this.agentGuardrails = agentGuardrails;
        }
    }

    // Shared timing for elements; the raw elements name the same value duration, and here it is
    // durationMs.
    public static abstract class TimeSpan {
        public @NonNull String begin;
        public @NonNull String end;
        public @NonNull Long durationMs;

        // For serialization
        protected TimeSpan() { }

        protected TimeSpan(@NonNull String begin, @NonNull String end, @NonNull Long durationMs) {
          this.begin = begin;
          this.end = end;
          this.durationMs = durationMs;
        }
    }

    // Element subtypes are keyed by the strings TOOLCALL and GUARDRAIL.
    @PolyJSON(
            {
                    @Mapping(value = ToolCall.class,    type = "TOOLCALL"),
                    @Mapping(value = TriggeredGuardrail.class, type = "GUARDRAIL")
            }
    )
    public static abstract class Element extends TimeSpan {

        // For serialization
        protected Element() { }

        protected Element(@NonNull String begin, @NonNull String end, @NonNull Long durationMs) {
            super(begin, end, durationMs);
        }
    }

    public static class ToolCall extends Element {
        public @Nullable String toolId;
        public @NonNull String toolName;
        public @Nullable String toolType;
        public @Nullable String subToolName;
        
        public @Nullable String toolDescriptorName;
        public @Nullable String toolDescriptorDescription; // the description of the toolDescriptor available for the LLM
        
        public @Nullable String toolFunctionName;
        public @Nullable String toolCallId;
        public RawAgentTrajectoryExtractor.@Nullable HumanValidationInfo humanValidationInfo;

        public @Nullable JsonElement inputContent;
        public @Nullable JsonElement outputContent;
        public @Nullable String error; 


        // For serialization
        protected ToolCall() { }

        /**
         * Used when the call resolves to an AgentTool: the raw content is filled first, then id,
         * name and type are taken from the tool, together with the descriptor description and two
         * trace attributes.
         */
        ToolCall(RawAgentTrajectoryExtractor.@NonNull ToolCallTrajectoryElement toolCall, @NonNull AgentTool tool, @Nullable String description) {
            super(toolCall.begin, toolCall.end, toolCall.duration);
            // This re-assigns begin, end and durationMs with the values super just set, so the two
            // steps agree.
            fillFromToolCallRawTrajectoryElement(toolCall);
            this.toolId = tool.id;
            this.toolName = tool.name;
            this.toolType = tool.type;
            
            this.toolDescriptorDescription = description;
            
            // Reads the attribute keys "toolFunctionName" and "subtoolName"; the second key
            // differs in case from the field subToolName.
            this.toolFunctionName = JsonUtils.getOrNullStr(toolCall.attributes, "toolFunctionName");
            this.subToolName = JsonUtils.getOrNullStr(toolCall.attributes, "subtoolName");
            
        }

        /**
         * Fallback when there is no AgentTool: only toolName comes from the argument, and toolId,
         * toolType, the description, the function name and the sub-tool name stay null.
         */
        ToolCall(RawAgentTrajectoryExtractor.@NonNull ToolCallTrajectoryElement toolCall, @NonNull String toolCallName) {
            super(toolCall.begin, toolCall.end, toolCall.duration);
            fillFromToolCallRawTrajectoryElement(toolCall);
            this.toolName = toolCallName;
        }

        /**
         * Three output cases. With null outputs, both content and error are null. With a primitive
         * "error" such as {"error":"timeout"}, error becomes "timeout" and content null. Otherwise
         * content comes from getOutputContent and error is not assigned, so a non-primitive
         * "error" such as an object is ignored.
         */
        private void fillFromToolCallRawTrajectoryElement(RawAgentTrajectoryExtractor.@NonNull ToolCallTrajectoryElement toolCall) {
            this.inputContent = getInputContent(toolCall);
            if (toolCall.outputs == null) {
                this.outputContent = null;
                this.error = null;
            } else {
                JsonElement error = toolCall.outputs.get("error");
                if (error != null && error.isJsonPrimitive()) {
                    this.error = error.getAsString();
                    this.outputContent = null;
                } else {
                    this.outputContent = getOutputContent(toolCall.outputs);
                }
            }
            this.begin = toolCall.begin;
            this.end = toolCall.end;
            this.durationMs = toolCall.duration;
            // The call id and the human validation info are copied from the raw element in both
            // constructors.
            this.toolCallId = toolCall.toolCallId;
            this.humanValidationInfo = toolCall.humanValidationInfo;
        }
    }

    // We extract the input of the agent traceSpan
    // The input is an object {"input": actualInput} : we return the actualInput
    // If the input doesn't match the expected pattern, we return it as is.
    private static JsonElement getInputContent(RawAgentTrajectoryExtractor.ToolCallTrajectoryElement toolCall) {
        JsonObject fallback = toolCall.inputs;
        // A null inputs object returns null.
        if (toolCall.inputs == null || !toolCall.inputs.isJsonObject()) { return fallback; }
        JsonElement input = toolCall.inputs.get("input");

        // Without an "input" key, the whole inputs object is returned.
        if (input == null) { return fallback; }

        // sometimes the input is a serialized string
        try {
            return JsonParser.parseString(input.getAsString());
        } catch(Exception e) {
            return input;
        }
    }

    // We extract the output of the agent traceSpan
    // The output is an object {"output": {"content": contentString}} : it should return "contentString"
    // If "content" is not found, we return the output as is
    private static JsonElement getOutputContent(@NonNull JsonObject toolCallOutputs) {
        JsonElement output = toolCallOutputs.get("output");
        if (output == null || !output.isJsonObject()) { return output; }
        JsonElement content = output.getAsJsonObject().get("content");

        if (content == null) { return output; }

        // Sometimes, the content is a string that contains a JSON
        // In this case, we return the parsed JSON, not the string
        try {
            // If the content is not a string or cannot be parsed as JSON, the exception is caught
            // and the content element is returned as it is.
            return JsonParser.parseString(content.getAsString());
        } catch(Exception e) {
            return content;
        }
    }

    public static class TriggeredGuardrail extends Element {
        public @Nullable String llmId;
        public RawAgentTrajectoryExtractor.@NonNull GuardrailEnforcementType guardrailEnforcementType;
        public RawAgentTrajectoryExtractor.@NonNull TrajectoryLevel trajectoryLevel;
        public @Nullable String guardrailType;

        /**
         * @deprecated Do not use.
         */
        @Deprecated
        public GuardrailsPipelineSettings.@Nullable GuardrailsPipelineElement guardrailDefinition;

        public @NonNull JsonObject inputs;
        public @NonNull JsonObject outputs;

        // For serialization
        protected TriggeredGuardrail() { }

        /**
         * The raw guardrailLevel becomes trajectoryLevel; inputs and outputs keep the raw
         * JsonObject references.
         */
        public TriggeredGuardrail(RawAgentTrajectoryExtractor.GuardrailTrajectoryElement guardrail) {
            super(guardrail.begin, guardrail.end, guardrail.duration);
            this.llmId = guardrail.llmId;
            this.guardrailEnforcementType = guardrail.guardrailEnforcementType;
            this.trajectoryLevel = guardrail.guardrailLevel;
            // transform GUARDRAIL_SYSTEM_PROMPT_1 to SYSTEM_PROMPT for example
            this.guardrailType = processGuardrailName(guardrail.name);
            this.inputs = guardrail.inputs;
            this.outputs = guardrail.outputs;
        }

        @VisibleForTesting
        static @Nullable String processGuardrailName(String guardrailName) {
            if (StringUtils.isEmpty(guardrailName)) { return guardrailName; }
            // The pattern is compiled again on each call.
            Pattern pattern = Pattern.compile("^GUARDRAIL_(.+)_\\d+$");
            Matcher matcher = pattern.matcher(guardrailName);

            if (matcher.find()) { return matcher.group(1); }
            return guardrailName;
        }
    }
}
