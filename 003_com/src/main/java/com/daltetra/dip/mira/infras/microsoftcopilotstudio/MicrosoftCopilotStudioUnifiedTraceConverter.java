/*
 * Converts a native agent trace, held as a tree of JSON spans, into the unified span tree. The
 * JsonObject convert builds an AGENT_MULTITURN_CONVERSATION root and maps each child named
 * MICROSOFT_COPILOT_STUDIO_TURN to an AGENT_TURN. Inside a turn, DYNAMIC_PLAN children become
 * AGENTIC_LOOP_ITERATION spans, in which each DYNAMIC_PLAN_STEP yields a synthesized LLM_CALL
 * followed by a TOOL_CALL, and any other child becomes a LOGICAL_BLOCK. Tool definitions read from
 * DynamicServerToolsList children are normalized into function-style schemas, attached to each
 * synthesized LLM call, and carried forward to later turns that list none. The typed entry points
 * wrap the same JSON logic by serializing and re-parsing spans.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public final class MicrosoftCopilotStudioUnifiedTraceConverter {
	/**
	 * Holds only static methods, so the constructor is private and never called.
	 */
	private MicrosoftCopilotStudioUnifiedTraceConverter() {
	}

	/**
	 * Parses the text into a root object, deserializes it into a span and runs the typed convert,
	 * so the JSON path is the one that does the work; a null parse result skips conversion and
	 * passes null to toJson.
	 */
	public static String convertToJson(String nativeTraceJson) {
		JsonObject nativeTrace = MiraUnifiedTraceUtils.parseRootObject(nativeTraceJson);
		LLMClient.LLMMeshTraceSpan span = nativeTrace == null ? null
				: convert(JSON.parse(JSON.json(nativeTrace), LLMClient.LLMMeshTraceSpan.class));
		return MiraUnifiedTraceUtils.toJson(span == null ? null : JSON.toJsonObject(span));
	}

	/**
	 * Serializes the span to JSON, converts it with the JsonObject overload, then parses the
	 * result back into a span; null input returns null before any serialization.
	 */
	public static LLMClient.LLMMeshTraceSpan convert(LLMClient.LLMMeshTraceSpan nativeTrace) {
		if (nativeTrace == null) {
			return null;
		}
		JsonObject unifiedTrace = convert(JSON.toJsonObject(nativeTrace));
		return JSON.parse(JSON.json(unifiedTrace), LLMClient.LLMMeshTraceSpan.class);
	}

	/**
	 * Same as convertAgentTurnToJson but returns a typed span, or null when the input turn is
	 * null.
	 */
	public static LLMClient.LLMMeshTraceSpan convertAgentTurn(LLMClient.LLMMeshTraceSpan nativeTurn) {
		JsonObject unifiedTrace = convertAgentTurnToJson(nativeTurn);
		return unifiedTrace == null ? null
				: JSON.parse(JSON.json(unifiedTrace), LLMClient.LLMMeshTraceSpan.class);
	}

	/**
	 * Converts a single turn with no conversation root around it, so tools come only from this
	 * turn's own DynamicServerToolsList children, with no carry-over from earlier turns, and the
	 * root attributes are put directly on the AGENT_TURN span.
	 */
	public static JsonObject convertAgentTurnToJson(LLMClient.LLMMeshTraceSpan nativeTurn) {
		if (nativeTurn == null) {
			return null;
		}
		JsonObject nativeTurnObject = JSON.toJsonObject(nativeTurn);
		JsonObject unifiedTrace = convertTurn(nativeTurnObject, extractCopilotToolsFromTurn(nativeTurnObject));
		MiraUnifiedTraceUtils.addRootAttributes(unifiedTrace, "MICROSOFT_COPILOT_STUDIO");
		return unifiedTrace;
	}

	/**
	 * Builds the conversation root and converts turns in order, threading the tool list and the
	 * final output messages across iterations; children with any other name are dropped rather
	 * than converted.
	 */
	public static JsonObject convert(JsonObject nativeTrace) {
		if (nativeTrace == null) {
			return null;
		}

		JsonObject root = MiraUnifiedTraceUtils.createSpan("AGENT_MULTITURN_CONVERSATION");
		MiraUnifiedTraceUtils.copyTiming(nativeTrace, root);
		MiraUnifiedTraceUtils.addRootAttributes(root, "MICROSOFT_COPILOT_STUDIO");

		// Null until a turn has non-empty outputs.messages; ends up holding the messages of the
		// last such turn.
		JsonArray lastOutputs = null;
		// Carries the most recent non-empty tool list forward: if turn 1 lists 3 tools and turn 2
		// lists none, turn 2's plan steps still receive those 3 tools. Before any turn lists tools
		// it stays null.
		JsonArray availableTools = null;
		for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeTrace)) {
			// A child that is not a JSON object makes getAsJsonObject throw, which aborts the
			// whole conversion.
			JsonObject childObject = childElement.getAsJsonObject();
			String name = MiraJSONUtils.getString(childObject, "name");
			if (!"MICROSOFT_COPILOT_STUDIO_TURN".equals(name)) {
				continue;
			}

			// Always returns an array, possibly empty, so an empty result keeps the tools from
			// earlier turns instead of clearing them.
			JsonArray turnAvailableTools = extractCopilotToolsFromTurn(childObject);
			if (turnAvailableTools.size() > 0) {
				availableTools = turnAvailableTools;
			}

			JsonObject turn = convertTurn(childObject, availableTools);
			if (turn != null) {
				MiraUnifiedTraceUtils.children(root).add(turn);
				JsonObject turnOutputs = turn.has("outputs") && turn.get("outputs").isJsonObject()
						? turn.getAsJsonObject("outputs") : null;
				JsonArray messages = turnOutputs != null && turnOutputs.has("messages")
						&& turnOutputs.get("messages").isJsonArray() ? turnOutputs.getAsJsonArray("messages") : null;
				if (messages != null && messages.size() > 0) {
					lastOutputs = messages;
				}
			}
		}

		if (lastOutputs != null) {
			JsonObject outputs = new JsonObject();
			// Deep-copied so the root outputs and the turn outputs do not share one mutable Gson
			// array.
			outputs.add("messages", lastOutputs.deepCopy());
			root.add("outputs", outputs);
		}

		return root;
	}

	/**
	 * Creates an AGENT_TURN carrying the turn's timing, non-empty inputs and outputs, and only the
	 * turnIndex, kind and anchorId attributes; the attributes object is added only when at least
	 * one of them was present. Every child is converted, including the DynamicServerToolsList
	 * child, which ends up as a LOGICAL_BLOCK.
	 */
	private static JsonObject convertTurn(JsonObject nativeTurn, JsonArray availableTools) {
		JsonObject turn = MiraUnifiedTraceUtils.createSpan("AGENT_TURN");
		MiraUnifiedTraceUtils.copyTiming(nativeTurn, turn);
		copyField(nativeTurn, turn, "inputs");
		copyField(nativeTurn, turn, "outputs");

		JsonObject turnAttributes = nativeTurn.has("attributes") && nativeTurn.get("attributes").isJsonObject()
				? nativeTurn.getAsJsonObject("attributes") : null;
		if (turnAttributes != null) {
			JsonObject attributes = new JsonObject();
			copySimpleAttribute(turnAttributes, attributes, "turnIndex");
			copySimpleAttribute(turnAttributes, attributes, "kind");
			copySimpleAttribute(turnAttributes, attributes, "anchorId");
			if (attributes.size() > 0) {
				turn.add("attributes", attributes);
			}
		}

		for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeTurn)) {
			JsonObject convertedChild = convertTurnChild(childElement.getAsJsonObject(), availableTools);
			if (convertedChild != null) {
				MiraUnifiedTraceUtils.children(turn).add(convertedChild);
			}
		}

		return turn;
	}

	/**
	 * Only DYNAMIC_PLAN children get plan handling; every other name, including missing ones,
	 * becomes a generic block.
	 */
	private static JsonObject convertTurnChild(JsonObject nativeChild, JsonArray availableTools) {
		String name = MiraJSONUtils.getString(nativeChild, "name");
		if ("DYNAMIC_PLAN".equals(name)) {
			return convertPlan(nativeChild, availableTools);
		}
		return convertGenericBlock(nativeChild);
	}

	/**
	 * Maps a plan to a loop iteration, keeping planIdentifier, knowledge and debug; knowledge and
	 * debug are copied whenever the key exists, so an explicit JSON null is copied too, unlike
	 * with copySimpleAttribute.
	 */
	private static JsonObject convertPlan(JsonObject nativePlan, JsonArray availableTools) {
		JsonObject loop = MiraUnifiedTraceUtils.createSpan("AGENTIC_LOOP_ITERATION");
		MiraUnifiedTraceUtils.copyTiming(nativePlan, loop);

		JsonObject nativeAttributes = nativePlan.has("attributes") && nativePlan.get("attributes").isJsonObject()
				? nativePlan.getAsJsonObject("attributes") : null;
		if (nativeAttributes != null) {
			JsonObject attributes = new JsonObject();
			copySimpleAttribute(nativeAttributes, attributes, "planIdentifier");
			if (nativeAttributes.has("knowledge")) {
				attributes.add("knowledge", nativeAttributes.get("knowledge").deepCopy());
			}
			if (nativeAttributes.has("debug")) {
				attributes.add("debug", nativeAttributes.get("debug").deepCopy());
			}
			if (attributes.size() > 0) {
				loop.add("attributes", attributes);
			}
		}

		for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativePlan)) {
			JsonObject childObject = childElement.getAsJsonObject();
			String childName = MiraJSONUtils.getString(childObject, "name");
			// Each plan step yields the synthesized LLM_CALL first and the TOOL_CALL second, so
			// the model's choice of tool precedes the tool's run; both take their timing from the
			// same step.
			if ("DYNAMIC_PLAN_STEP".equals(childName)) {
				JsonObject llmCall = synthesizePlanStepLlmCall(nativePlan, childObject, availableTools);
				if (llmCall != null) {
					MiraUnifiedTraceUtils.children(loop).add(llmCall);
				}
				JsonObject toolCall = convertPlanStep(childObject);
				if (toolCall != null) {
					MiraUnifiedTraceUtils.children(loop).add(toolCall);
				}
			} else {
				JsonObject block = convertGenericBlock(childObject);
				if (block != null) {
					MiraUnifiedTraceUtils.children(loop).add(block);
				}
			}
		}

		return loop;
	}

	/**
	 * Builds an LLM_CALL that represents the model choosing this step's tool. Returns null when
	 * the step has neither an attributes nor an inputs object, or when no tool name can be found.
	 * The tool name is the first non-blank of taskDialogId, stepData and stepId: a step with only
	 * stepId "s1" gets the name "s1".
	 */
	private static JsonObject synthesizePlanStepLlmCall(JsonObject nativePlan, JsonObject nativeStep, JsonArray availableTools) {
		JsonObject stepAttributes = nativeStep.has("attributes") && nativeStep.get("attributes").isJsonObject()
				? nativeStep.getAsJsonObject("attributes") : null;
		JsonObject stepInputs = nativeStep.has("inputs") && nativeStep.get("inputs").isJsonObject()
				? nativeStep.getAsJsonObject("inputs") : null;
		if (stepAttributes == null && stepInputs == null) {
			return null;
		}

		String toolName = MiraUnifiedTraceUtils.firstNonBlank(
				stepAttributes == null ? null : MiraJSONUtils.getString(stepAttributes, "taskDialogId"),
				stepAttributes == null ? null : MiraJSONUtils.getString(stepAttributes, "stepData"),
				stepAttributes == null ? null : MiraJSONUtils.getString(stepAttributes, "stepId")
		);
		// The step's inputs.input object becomes the call's arguments, serialized to a JSON string
		// as function-call arguments usually are.
		JsonObject boundArguments = stepInputs == null ? null : getObject(stepInputs, "input");
		String thought = stepAttributes == null ? null : MiraJSONUtils.getString(stepAttributes, "thought");
		// The user request is read from the plan's debug.ask, so every step in one plan gets the
		// same user message.
		String ask = getPlanAsk(nativePlan);

		// Messages are ordered user ask first, then the step's thought as assistant_reasoning;
		// blank values are left out, and the list may stay empty.
		JsonArray inputMessages = new JsonArray();
		if (StringUtils.isNotBlank(ask)) {
			JsonObject userMessage = new JsonObject();
			userMessage.addProperty("role", "user");
			userMessage.addProperty("text", ask);
			inputMessages.add(userMessage);
		}
		if (StringUtils.isNotBlank(thought)) {
			JsonObject reasoningMessage = new JsonObject();
			reasoningMessage.addProperty("role", "assistant_reasoning");
			reasoningMessage.addProperty("text", thought);
			inputMessages.add(reasoningMessage);
		}

		JsonArray toolCalls = new JsonArray();
		if (StringUtils.isNotBlank(toolName)) {
			JsonObject toolCall = new JsonObject();
			toolCall.addProperty("type", "function");
			JsonObject function = new JsonObject();
			function.addProperty("name", toolName);
			if (boundArguments != null && boundArguments.size() > 0) {
				function.addProperty("arguments", boundArguments.toString());
			}
			toolCall.add("function", function);
			toolCalls.add(toolCall);
		}

		// Empty only when the tool name is blank, which is the second way this method returns
		// null.
		if (toolCalls.size() == 0) {
			return null;
		}

		JsonObject llmCall = MiraUnifiedTraceUtils.createSpan("LLM_CALL");
		MiraUnifiedTraceUtils.copyTiming(nativeStep, llmCall);

		if (inputMessages.size() > 0) {
			JsonObject inputs = new JsonObject();
			inputs.add("messages", inputMessages);
			llmCall.add("inputs", inputs);
		}

		// The output is one assistant message whose toolCalls holds the single call built above.
		JsonObject assistantMessage = new JsonObject();
		assistantMessage.addProperty("role", "assistant");
		assistantMessage.add("toolCalls", toolCalls);

		JsonObject outputs = new JsonObject();
		outputs.add("message", assistantMessage);
		llmCall.add("outputs", outputs);

		JsonObject attributes = new JsonObject();
		// Gets the turn's tool list or, failing that, a one-entry list naming the called tool.
		JsonArray normalizedAvailableTools = buildAvailableToolsForLlmCall(toolName, availableTools);
		if (normalizedAvailableTools.size() > 0) {
			attributes.add("availableTools", normalizedAvailableTools);
		}
		if (attributes.size() > 0) {
			llmCall.add("attributes", attributes);
		}

		return llmCall;
	}

	/**
	 * Gathers tools from every direct child named DynamicServerToolsList, reading
	 * outputs.value.toolsList. Lists from several such children are concatenated in order without
	 * removing duplicates. Children missing any level of that path, non-object entries and tools
	 * that get no name are skipped.
	 */
	private static JsonArray extractCopilotToolsFromTurn(JsonObject nativeTurn) {
		JsonArray tools = new JsonArray();
		for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeTurn)) {
			JsonObject child = childElement.getAsJsonObject();
			String name = MiraJSONUtils.getString(child, "name");
			if (!"DynamicServerToolsList".equals(name)) {
				continue;
			}

			JsonObject outputs = getObject(child, "outputs");
			JsonObject value = getObject(outputs, "value");
			JsonArray toolsList = value != null && value.has("toolsList") && value.get("toolsList").isJsonArray()
					? value.getAsJsonArray("toolsList") : null;
			if (toolsList == null) {
				continue;
			}

			for (JsonElement toolElement : toolsList) {
				if (!toolElement.isJsonObject()) {
					continue;
				}
				JsonObject normalizedTool = normalizeCopilotTool(toolElement.getAsJsonObject());
				if (normalizedTool != null) {
					tools.add(normalizedTool);
				}
			}
		}
		return tools;
	}

	/**
	 * Names a tool "MCP:" + schemaName + ":" + identifier when both are non-blank, e.g. schemaName
	 * "srv" and identifier "search" give "MCP:srv:search"; otherwise it uses identifier, then
	 * displayName. A tool with none of these returns null and is dropped.
	 */
	private static JsonObject normalizeCopilotTool(JsonObject rawTool) {
		String identifier = MiraJSONUtils.getString(rawTool, "identifier");
		String schemaName = MiraJSONUtils.getString(rawTool, "schemaName");
		String toolName = StringUtils.isNotBlank(identifier) && StringUtils.isNotBlank(schemaName)
				? "MCP:" + schemaName + ":" + identifier
				: MiraUnifiedTraceUtils.firstNonBlank(identifier, MiraJSONUtils.getString(rawTool, "displayName"));
		if (StringUtils.isBlank(toolName)) {
			return null;
		}

		JsonObject normalizedTool = new JsonObject();
		normalizedTool.addProperty("toolName", toolName);
		copySimpleAttribute(rawTool, normalizedTool, "displayName");
		copySimpleAttribute(rawTool, normalizedTool, "description");

		JsonObject parameters = buildCopilotToolParameters(rawTool);
		if (parameters.size() > 0) {
			normalizedTool.add("parameters", parameters);
		}
		return normalizedTool;
	}

	/**
	 * Turns the tool's inputs array into a JSON-Schema-style object of type object with properties
	 * and required. Returns an empty object when inputs is missing, not an array or empty, which
	 * tells the caller to omit parameters.
	 */
	private static JsonObject buildCopilotToolParameters(JsonObject rawTool) {
		JsonObject parameters = new JsonObject();
		JsonArray inputs = rawTool.has("inputs") && rawTool.get("inputs").isJsonArray()
				? rawTool.getAsJsonArray("inputs") : null;
		if (inputs == null || inputs.size() == 0) {
			return parameters;
		}

		parameters.addProperty("type", "object");
		JsonObject properties = new JsonObject();
		JsonArray required = new JsonArray();

		for (JsonElement inputElement : inputs) {
			if (!inputElement.isJsonObject()) {
				continue;
			}
			JsonObject input = inputElement.getAsJsonObject();
			// The property name is propertyName, else name; inputs with neither are skipped.
			String name = MiraUnifiedTraceUtils.firstNonBlank(
					MiraJSONUtils.getString(input, "propertyName"),
					MiraJSONUtils.getString(input, "name")
			);
			if (StringUtils.isBlank(name)) {
				continue;
			}

			JsonObject property = new JsonObject();
			property.addProperty("type", copilotToolInputType(input));
			copySimpleAttribute(input, property, "description");
			JsonElement enumValues = input.get("enumValues");
			if (enumValues != null && enumValues.isJsonArray() && enumValues.getAsJsonArray().size() > 0) {
				property.add("enum", enumValues.deepCopy());
			}
			// A repeated name replaces the earlier property in properties, while required can list
			// that name twice.
			properties.add(name, property);

			// Only an isRequired primitive that reads as true adds the name to required.
			if (input.has("isRequired") && input.get("isRequired").isJsonPrimitive()
					&& input.get("isRequired").getAsBoolean()) {
				required.add(name);
			}
		}

		if (properties.size() > 0) {
			parameters.add("properties", properties);
		}
		if (required.size() > 0) {
			parameters.add("required", required);
		}
		return parameters;
	}

	/**
	 * Maps the input's type.$kind to a JSON-Schema type name; any $kind not listed here falls back
	 * to string.
	 */
	private static String copilotToolInputType(JsonObject input) {
		JsonObject type = getObject(input, "type");
		String kind = MiraJSONUtils.getString(type, "$kind");
		if ("Boolean".equals(kind)) {
			return "boolean";
		}
		if ("Number".equals(kind)) {
			return "number";
		}
		if ("Integer".equals(kind)) {
			return "integer";
		}
		if ("Array".equals(kind)) {
			return "array";
		}
		if ("Object".equals(kind)) {
			return "object";
		}
		return "string";
	}

	/**
	 * Returns deep copies of the turn's tools when there are any, so each LLM call owns its list
	 * even though one tool array is shared across steps and turns. With no tools it falls back to
	 * one entry holding just the called tool's name, and with a blank name it returns an empty
	 * array.
	 */
	private static JsonArray buildAvailableToolsForLlmCall(String calledToolName, JsonArray availableTools) {
		JsonArray result = new JsonArray();
		if (availableTools != null && availableTools.size() > 0) {
			for (JsonElement availableTool : availableTools) {
				result.add(availableTool.deepCopy());
			}
			return result;
		}

		if (StringUtils.isBlank(calledToolName)) {
			return result;
		}

		JsonObject availableTool = new JsonObject();
		availableTool.addProperty("toolName", calledToolName);
		result.add(availableTool);
		return result;
	}

	/**
	 * Creates the TOOL_CALL for a step with its timing and non-empty inputs and outputs. It picks
	 * toolName with the same taskDialogId, stepData, stepId priority as the synthesized LLM call,
	 * so the called function and this span carry the same name. It also keeps stepType, stepId and
	 * state.
	 */
	private static JsonObject convertPlanStep(JsonObject nativeStep) {
		JsonObject toolCall = MiraUnifiedTraceUtils.createSpan("TOOL_CALL");
		MiraUnifiedTraceUtils.copyTiming(nativeStep, toolCall);
		copyField(nativeStep, toolCall, "inputs");
		copyField(nativeStep, toolCall, "outputs");

		JsonObject nativeAttributes = nativeStep.has("attributes") && nativeStep.get("attributes").isJsonObject()
				? nativeStep.getAsJsonObject("attributes") : null;
		if (nativeAttributes != null) {
			JsonObject attributes = new JsonObject();
			String taskDialogId = MiraJSONUtils.getString(nativeAttributes, "taskDialogId");
			String stepData = MiraJSONUtils.getString(nativeAttributes, "stepData");
			String toolName = MiraUnifiedTraceUtils.firstNonBlank(
					taskDialogId,
					stepData,
					MiraJSONUtils.getString(nativeAttributes, "stepId")
			);
			if (StringUtils.isNotBlank(toolName)) {
				attributes.addProperty("toolName", toolName);
			}
			copySimpleAttribute(nativeAttributes, attributes, "stepType");
			copySimpleAttribute(nativeAttributes, attributes, "stepId");
			copySimpleAttribute(nativeAttributes, attributes, "state");
			if (attributes.size() > 0) {
				toolCall.add("attributes", attributes);
			}
		}

		return toolCall;
	}

	/**
	 * Wraps any unrecognized child as a LOGICAL_BLOCK. The original span name is kept as the
	 * nativeName attribute, because the unified type alone no longer tells which native span it
	 * was.
	 */
	private static JsonObject convertGenericBlock(JsonObject nativeChild) {
		JsonObject block = MiraUnifiedTraceUtils.createSpan("LOGICAL_BLOCK");
		MiraUnifiedTraceUtils.copyTiming(nativeChild, block);
		copyField(nativeChild, block, "inputs");
		copyField(nativeChild, block, "outputs");

		JsonObject attributes = new JsonObject();
		String nativeName = MiraJSONUtils.getString(nativeChild, "name");
		if (StringUtils.isNotBlank(nativeName)) {
			attributes.addProperty("nativeName", nativeName);
		}
		JsonObject nativeAttributes = nativeChild.has("attributes") && nativeChild.get("attributes").isJsonObject()
				? nativeChild.getAsJsonObject("attributes") : null;
		if (nativeAttributes != null) {
			copySimpleAttribute(nativeAttributes, attributes, "activityType");
			copySimpleAttribute(nativeAttributes, attributes, "valueType");
			copySimpleAttribute(nativeAttributes, attributes, "activityId");
		}
		if (attributes.size() > 0) {
			block.add("attributes", attributes);
		}

		return block;
	}

	/**
	 * Deep-copies only values that MiraUnifiedTraceUtils.isEmpty accepts as non-empty, so the
	 * output tree never holds a reference into the native tree.
	 */
	private static void copyField(JsonObject source, JsonObject target, String fieldName) {
		JsonElement value = source.get(fieldName);
		if (!MiraUnifiedTraceUtils.isEmpty(value)) {
			target.add(fieldName, value.deepCopy());
		}
	}

	/**
	 * Skips missing keys and JSON null but copies any other value, including objects and arrays,
	 * as a deep copy.
	 */
	private static void copySimpleAttribute(JsonObject source, JsonObject target, String fieldName) {
		JsonElement value = source.get(fieldName);
		if (value != null && !value.isJsonNull()) {
			target.add(fieldName, value.deepCopy());
		}
	}

	/**
	 * Reads attributes.debug.ask from the plan and yields null when attributes or debug is missing
	 * or not an object.
	 */
	private static String getPlanAsk(JsonObject nativePlan) {
		JsonObject nativeAttributes = nativePlan.has("attributes") && nativePlan.get("attributes").isJsonObject()
				? nativePlan.getAsJsonObject("attributes") : null;
		JsonObject debug = getObject(nativeAttributes, "debug");
		return debug == null ? null : MiraJSONUtils.getString(debug, "ask");
	}

	/**
	 * Tolerates a null root and returns null when the field is missing or not an object, so
	 * callers can chain lookups such as outputs then value without checking each level.
	 */
	private static JsonObject getObject(JsonObject root, String fieldName) {
		JsonElement value = root == null ? null : root.get(fieldName);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}
}
