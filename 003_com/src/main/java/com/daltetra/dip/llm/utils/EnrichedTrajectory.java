package com.daltetra.dip.llm.utils;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.llm.RawAgentTrajectoryExtractor;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Serialized for both the UI and Python models, so renaming or retyping a public field changes
 * what both sides see.
 */
@UIModel
@PyModel
/**
 * A trajectory that consists of the agent input and output and an enriched version of the loop steps.
 */
public class EnrichedTrajectory {

	@Nonnull
	public String agentId;
	@Nonnull
	public String agentSavedModelSmartId;
	@Nonnull
	public String agentSavedModelVersion;
	@Nonnull
	public String agentProject;

	@Nonnull
	public String begin;
	@Nonnull
	public String end;
	@Nonnull
	public Long durationMs;

	@Nonnull
	public JsonElement input;
	@Nullable
	public JsonElement output;

	@Nullable
	public RawAgentTrajectoryExtractor.TrajectoryError error;

	@Nullable
	public String agentSystemPrompt;
	@Nullable
	public List<AvailableToolDescriptor> agentAvailableTools;

	@Nonnull
	public List<Element> agentLoop;

	public EnrichedTrajectory(@Nonnull String agentId, @Nonnull String agentSavedModelSmartId, @Nonnull String agentSavedModelVersion,
			@Nonnull String agentProject, @Nonnull String begin, @Nonnull String end,
			@Nonnull Long durationMs, @Nonnull JsonElement input, @Nullable JsonElement output, @Nullable RawAgentTrajectoryExtractor.TrajectoryError error, @Nullable String agentSystemPrompt,
			@Nullable List<AvailableToolDescriptor> agentAvailableTools, @Nonnull List<Element> agentLoop) {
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
		this.agentSystemPrompt = agentSystemPrompt;
		this.agentAvailableTools = agentAvailableTools;
		this.agentLoop = agentLoop;
	}

	/**
	 * The type names are the discriminator values in serialized JSON, so a new Element subclass
	 * needs its own mapping here to be read back.
	 */
	@PolyJSON(value = {
			@Mapping(type = "TOOLCALL", value = ToolCall.class),
			@Mapping(type = "GUARDRAIL", value = TriggeredGuardrail.class)
			})
	public static abstract class Element {
		String begin;
		String end;
		Long durationMs;
	}

	@SuppressWarnings("unused")
	public static class ToolCall extends Element {
		@Nullable
		public String toolId;
		@Nonnull
		public String toolName;
		@Nullable
		public String toolType;
		/** Tool call can be a sub tool of a special tool */
		@Nullable
		public String subToolName;
		/** Name of the tool descriptor for this tool call. */
		@Nullable
		public String toolDescriptorName;
		@Nullable
		public String toolDescriptorDescription;
		/** If the tool is a dispatcher, the name of the function called */
		@Nullable
		public String toolFunctionName;
		@Nullable
		public JsonElement inputContent;
		@Nullable
		public JsonElement outputContent;
		@Nullable
		public String error;
		@Nullable
		public String toolCallId;
		@Nullable
		public RawAgentTrajectoryExtractor.HumanValidationInfo humanValidationInfo;

		protected ToolCall() {
		}

		ToolCall(RawAgentTrajectoryExtractor.ToolCallTrajectoryElement toolCall, AgentTool tool, @Nullable String description) {
			fillFromToolCallRawTrajectoryElement(toolCall);
			this.toolId = tool.id;
			this.toolName = tool.name;
			this.toolType = tool.type;
			this.toolDescriptorDescription = description;
			this.toolFunctionName = JsonUtils.getOrNullStr(toolCall.attributes, "toolFunctionName");
			this.subToolName = JsonUtils.getOrNullStr(toolCall.attributes, "subtoolName");
		}

		/**
		 * Used when no AgentTool is known for the call, so toolId, toolType and the descriptor
		 * fields stay null.
		 */
		ToolCall(RawAgentTrajectoryExtractor.ToolCallTrajectoryElement toolCall, @Nonnull String toolCallName) {
			fillFromToolCallRawTrajectoryElement(toolCall);
			this.toolName = toolCallName;
		}

		private void fillFromToolCallRawTrajectoryElement(RawAgentTrajectoryExtractor.ToolCallTrajectoryElement toolCall) {
			this.inputContent = getInputContent(toolCall);
			// No outputs leaves both outputContent and error null.
			if (toolCall.outputs == null) {
				this.outputContent = null;
				this.error = null;
			} else {
				var error = toolCall.outputs.get("error");
				// Only a primitive "error" counts as a failure. An object or array under "error"
				// is kept as ordinary output, so error and outputContent are never both set here.
				if (error == null || !error.isJsonPrimitive()) {
					this.outputContent = getOutputContent(toolCall.outputs);
				} else {
					this.error = error.getAsString();
					this.outputContent = null;
				}
			}
			this.begin = toolCall.begin;
			this.end = toolCall.end;
			this.durationMs = toolCall.duration;
			this.toolCallId = toolCall.toolCallId;
			this.humanValidationInfo = toolCall.humanValidationInfo;
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.llm.trajectory");

	/**
	 * Handling several edge cases while extracting tool call inputs
	 * @return tool call input, usually a JSON object, sometimes a string
	 */
	private static JsonElement getInputContent(RawAgentTrajectoryExtractor.ToolCallTrajectoryElement toolCall) {
		// Inputs that are null or not an object are returned unchanged.
		var scriptTrajectoryFallback = toolCall.inputs;
		if (toolCall.inputs == null || !toolCall.inputs.isJsonObject())
			return scriptTrajectoryFallback;

		var rawInput = toolCall.inputs.get("input");
		if (rawInput == null)
			return scriptTrajectoryFallback;

		// The "input" value is usually a JSON document held as a string, e.g. "{\"q\":\"x\"}"
		// becomes the object {"q":"x"}. If it is not a string or does not parse, the raw element
		// is kept.
		try {
			return JsonParser.parseString(rawInput.getAsString());
		} catch (Exception e) {
			// If rawInput.getAsString() is not valid JSON, it will throw.
			return rawInput;
		}
	}

	/**
	 * Unwraps output.content the same way, e.g. {"content":"[1,2]"} gives [1,2]. A missing or
	 * non-object output, or one without "content", is returned as is.
	 */
	private static JsonElement getOutputContent(@Nonnull JsonObject toolCallOutputs) {
		var rawOutput = toolCallOutputs.get("output");
		if (rawOutput == null || !rawOutput.isJsonObject())
			return rawOutput;
		var contentField = rawOutput.getAsJsonObject().get("content");
		if (contentField == null)
			return rawOutput;
		try {
			return JsonParser.parseString(contentField.getAsString());
		} catch (Exception e) {
			return contentField;
		}
	}

	public static class TriggeredGuardrail extends Element {
		@Nullable
		public String llmId;
		@Nonnull
		public RawAgentTrajectoryExtractor.GuardrailEnforcementType guardrailEnforcementType;
		@Nonnull
		public RawAgentTrajectoryExtractor.TrajectoryLevel trajectoryLevel;
		/** 
		 * Name of the guardrail type, should match the value used in the guardrails api.
		 */
		@Nullable
		public String guardrailType;

		/** 
		 * Sanitized parameters of the guardrail
		 * @deprecated the type and params are found in inputs and outputs
		 */
		@Deprecated
		@Nullable
		public GuardrailsPipelineSettings.GuardrailsPipelineElement guardrailDefinition;
		
		/** raw inputs in case of execution error */
		@Nonnull
		public JsonObject inputs;

		/** raw outputs or error in case of execution error */
		@Nonnull
		public JsonObject outputs;

		protected TriggeredGuardrail() {
		}

		public TriggeredGuardrail(RawAgentTrajectoryExtractor.GuardrailTrajectoryElement guardrail) {
			this.begin = guardrail.begin;
			this.end = guardrail.end;
			this.durationMs = guardrail.duration;
			this.llmId = guardrail.llmId;
			this.guardrailEnforcementType = guardrail.guardrailEnforcementType;
			this.trajectoryLevel = guardrail.guardrailLevel;
			this.guardrailType = processGuardrailName(guardrail.name);
			this.inputs = guardrail.inputs;
			this.outputs = guardrail.outputs;
		}

		/**
		 * Extracts the guardrail type from a name following the legacy pattern.
		 * 
		 * @return the guardrail type, i.e. "<type>" if the guardrail name fits "GUARDRAIL_<type>_\d+" pattern, otherwise the guardrail name.
		 */
		@Nullable
		@VisibleForTesting
		static String processGuardrailName(String guardrailName) {
			// Null and empty names are returned unchanged.
			if (StringUtils.isEmpty(guardrailName)) return guardrailName;
			// The greedy group keeps inner underscores and digits: "GUARDRAIL_PII_CHECK_3" gives
			// "PII_CHECK", and "GUARDRAIL_A_1_2" gives "A_1".
			Pattern pattern = Pattern.compile("^GUARDRAIL_(.+)_\\d+$");
			Matcher matcher = pattern.matcher(guardrailName);

			if (matcher.find()) {
				return matcher.group(1);
			}
			return guardrailName;
		}
	}
}
