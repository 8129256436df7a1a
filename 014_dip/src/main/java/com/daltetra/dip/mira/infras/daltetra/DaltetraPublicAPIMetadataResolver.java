/*
 * Builds a PlatformDeclaredDaltetraAgentConfiguration for one remote DSS agent from its
 * saved-model JSON. It fetches the tools, saved models and sub-agents the agent refers to through
 * a RemoteNodeClient. The entry point resolve reads the active version and gathers model and tool
 * references into a StableReferences, taking them both from a typed SavedModel view and from a
 * recursive scan of the raw JSON. It then runs resolveTool on each tool, which follows tool
 * dependencies and re-enters resolve through mergeSubAgent for nested agents. Fetched JSON is
 * cached per instance by full reference, a shared counter caps remote fetches, and an in-progress
 * set stops agent cycles. Most failures of a single reference are recorded on the affected model,
 * tool or dependency and turn the configuration PARTIAL rather than aborting.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolMeta;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentToolUsage;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredToolDependency;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Resolves Daltetra agent metadata, with its models, tools and their dependencies, through the DSS public API.
 */
final class DaltetraPublicAPIMetadataResolver {

	/**
	 * A conservative guard against resolving a cyclic or pathological graph of remote objects.
	 */
	private static final int MAX_RESOLVED_OBJECTS = 1000;

	/**
	 * Saved-model types treated as agents. They decide whether resolve builds a typed view and
	 * which raw settings branch runs, they make classifySavedModelType report AGENT, and getAgent
	 * uses them to tell whether a cached document is an agent.
	 */
	private static final Set<String> KNOWN_AGENT_TYPES = Set.of(
			"TOOLS_USING_AGENT",
			"STRUCTURED_AGENT",
			"PYTHON_AGENT",
			"PLUGIN_AGENT",
			"EXTERNAL_AGENT");

	/**
	 * Saved-model types that classifySavedModelType reports as MODEL. A type in neither set
	 * becomes UNKNOWN and gets only a dependency entry, never a model.
	 */
	private static final Set<String> KNOWN_MODEL_TYPES = Set.of(
			"DSS_MANAGED",
			"MLFLOW_PYFUNC",
			"PROXY_MODEL",
			"LLM_GENERIC",
			"RETRIEVAL_AUGMENTED_LLM");

	private final RemoteNodeClient client;
	/**
	 * Remote DSS version string; resolveTool compares it with 14.3.0 to choose how an agent tool
	 * is requested.
	 */
	private final String remoteDSSVersion;
	/**
	 * Raw saved-model and agent JSON by full reference, shared by getSavedModel, getAgent and
	 * resolve. It is kept across top-level resolve calls on the same instance, so a repeated
	 * reference is fetched once.
	 */
	private final Map<String, JsonObject> savedModelsByRef = new HashMap<>();
	/**
	 * Raw agent-tool JSON by full reference, filled by resolveTool and likewise kept across calls.
	 */
	private final Map<String, JsonObject> toolsByRef = new HashMap<>();
	/**
	 * Configurations by agent reference, finished or in progress. Cleared at the start of each
	 * top-level resolve, so a sub-agent reached twice in one resolution returns the same object.
	 */
	private final Map<String, PlatformDeclaredDaltetraAgentConfiguration> agentConfigurationsByRef = new HashMap<>();
	/**
	 * Agent references whose resolve call is on the current call stack. mergeSubAgent skips these,
	 * so an agent that reaches itself through sub-agents does not recurse.
	 */
	private final Set<String> resolvingAgentRefs = new HashSet<>();
	/**
	 * Fetches charged against MAX_RESOLVED_OBJECTS. It is incremented only before a fetch that
	 * misses the caches and is never reset, so the budget covers the instance's whole life.
	 */
	private int resolvedObjectCount;

	DaltetraPublicAPIMetadataResolver(RemoteNodeClient client, String remoteDSSVersion) {
		this.client = client;
		this.remoteDSSVersion = remoteDSSVersion;
	}

	/**
	 * Returns the configuration for the agent in rawSavedModel, using the fallback project key and
	 * id when the JSON lacks projectKey or id. The method is reentrant: mergeSubAgent calls it for
	 * sub-agents, and those nested calls share the caches. It throws when a known agent type lacks
	 * its settings, after undoing its cache entries; failures of single references are recorded
	 * instead.
	 */
	PlatformDeclaredDaltetraAgentConfiguration resolve(String fallbackProjectKey, String fallbackSavedModelId, JsonObject rawSavedModel) {
		// Only a top-level call, with nothing in progress, forgets earlier configurations. Nested
		// calls must keep them so ancestors and siblings stay cached.
		if (resolvingAgentRefs.isEmpty()) {
			agentConfigurationsByRef.clear();
		}
		// The public API may name the type either savedModelType or type; savedModelType wins when
		// non-blank.
		String rawAgentType = StringUtils.defaultIfBlank(
				JsonUtils.getOrNullStr(rawSavedModel, "savedModelType"),
				JsonUtils.getOrNullStr(rawSavedModel, "type"));
		SavedModel typedSavedModel = null;
		if (KNOWN_AGENT_TYPES.contains(rawAgentType)) {
			// The typed view is built from a copy with savedModelType filled in and versions
			// mirrored to inlineVersions. Local SavedModel deserialization then sees its expected
			// field names, while the JSON cached and read below is left as received.
			JsonObject localShape = rawSavedModel.deepCopy();
			localShape.addProperty("savedModelType", rawAgentType);
			if (!localShape.has("inlineVersions") && localShape.has("versions")) {
				localShape.add("inlineVersions", localShape.get("versions"));
			}
			// A deserialization failure only leaves typedSavedModel null; the raw JSON path still
			// runs.
			try {
				typedSavedModel = JSON.gson().fromJson(localShape, SavedModel.class);
			} catch (RuntimeException e) {
				logger.debugV(e, "Remote DSS agent %s cannot be deserialized with local DSS types; using raw JSON",
						JsonUtils.getOrNullStr(rawSavedModel, "id"));
			}
		}
		String projectKey = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(rawSavedModel, "projectKey"), fallbackProjectKey);
		String savedModelId = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(rawSavedModel, "id"), fallbackSavedModelId);
		// The cache key is the project-qualified full name, so an agent reached through different
		// references maps to one entry.
		String agentRef = new AnyLoc(projectKey, savedModelId).getFullName();
		PlatformDeclaredDaltetraAgentConfiguration cached = agentConfigurationsByRef.get(agentRef);
		if (cached != null) {
			return cached;
		}
		String remoteAgentType = rawAgentType;
		String activeVersionId = JsonUtils.getOrNullStr(rawSavedModel, "activeVersion");
		PlatformDeclaredDaltetraAgentConfiguration configuration = new PlatformDeclaredDaltetraAgentConfiguration();
		configuration.platformConfigurationRef = agentRef;
		configuration.platformVersionId = activeVersionId;
		configuration.platformName = JsonUtils.getOrNullStr(rawSavedModel, "name");
		configuration.platformDescription = JsonUtils.getOrNullStr(rawSavedModel, "description");
		if (rawSavedModel.get("tags") instanceof JsonArray tags) {
			for (JsonElement tag : tags) {
				if (tag.isJsonPrimitive() && tag.getAsJsonPrimitive().isString()) {
					configuration.platformTags.add(tag.getAsString());
				}
			}
		}
		configuration.platformSavedModelType = remoteAgentType;
		// The configuration is cached before any nested work; the catch block removes it again if
		// this call fails.
		agentConfigurationsByRef.put(agentRef, configuration);
		// The previously cached JSON, possibly null, is kept so the catch block can restore it.
		JsonObject previousSavedModel = savedModelsByRef.put(agentRef, rawSavedModel);
		resolvingAgentRefs.add(agentRef);
		try {

		// inlineVersions is preferred over versions. The active version is the first element whose
		// versionId equals activeVersion.
		JsonArray versions = rawSavedModel.get("inlineVersions") instanceof JsonArray inlineVersions ? inlineVersions
				: rawSavedModel.get("versions") instanceof JsonArray publicAPIVersions ? publicAPIVersions : null;
		JsonObject activeVersion = null;
		if (versions != null) {
			for (JsonElement version : versions) {
				if (version instanceof JsonObject versionObject
						&& StringUtils.equals(activeVersionId, JsonUtils.getOrNullStr(versionObject, "versionId"))) {
					activeVersion = versionObject;
					break;
				}
			}
		}
		// A missing active version ends resolution early with UNRESOLVED and UNAVAILABLE. This
		// return is not a failure, so the configuration stays cached.
		if (StringUtils.isBlank(activeVersionId) || activeVersion == null) {
			configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
			configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
			logger.warnV("Could not identify active version %s of DSS agent %s; preserving the agent without resolved platform metadata",
					activeVersionId, agentRef);
			return configuration;
		}
		// External agents and unrecognized types keep only the name, description, tags and type
		// read so far.
		if ("EXTERNAL_AGENT".equals(remoteAgentType) || !KNOWN_AGENT_TYPES.contains(remoteAgentType)) {
			return configuration;
		}

		// Tools of this resolution keyed by full reference, shared with resolveTool and
		// mergeSubAgent so each tool appears once in configuration.tools.
		Map<String, PlatformDeclaredAgentTool> resolvedToolsByRef = new LinkedHashMap<>();
		// The typed and raw paths feed one StableReferences, whose keys drop duplicates. A tool
		// reached by both paths is declared once and keeps the typed path's description and
		// disabled flag, because that path runs first.
		StableReferences references = new StableReferences();
		boolean typedSettingsCollected = false;
		// The typed view is used only when its enum type matches the raw type and it has inline
		// versions. If it fails, the failure is logged and the raw path proceeds.
		if (typedSavedModel != null
				&& typedSavedModel.savedModelType != null
				&& typedSavedModel.savedModelType.name().equals(remoteAgentType)
				&& typedSavedModel.inlineVersions != null) {
			SavedModel.SavedModelInlineVersion typedActiveVersion = typedSavedModel.inlineVersions.stream()
					.filter(inlineVersion -> inlineVersion != null && StringUtils.equals(activeVersionId, inlineVersion.versionId))
					.findFirst()
					.orElse(null);
			if (typedActiveVersion != null) {
				try {
					typedSettingsCollected = collectTypedAgentSettings(remoteAgentType, typedActiveVersion, configuration, references);
				} catch (RuntimeException e) {
					logger.debugV(e, "Could not interpret DSS agent %s version %s with local types; continuing from raw JSON",
							agentRef, activeVersionId);
				}
			}
		}
		// The raw JSON path runs whether or not the typed one succeeded. It throws only when the
		// expected settings or list is missing and the typed path did not supply them. For
		// example, a tools-using agent with no toolsUsingAgentSettings fails without typed
		// settings, but with typed settings it just leaves this branch.
		switch (remoteAgentType) {
			case "TOOLS_USING_AGENT" -> {
				JsonObject settings = activeVersion.get("toolsUsingAgentSettings") instanceof JsonObject object ? object : null;
				if (settings == null) {
					if (!typedSettingsCollected) {
						throw new IllegalStateException("The active DSS tools-using agent settings are missing");
					}
					break;
				}
				// addModel ignores a blank id and drops the same-role duplicate the typed path may
				// already have added.
				String llmId = JsonUtils.getOrNullStr(settings, "llmId");
				if (StringUtils.isNotBlank(llmId)) {
					addModel(configuration, llmId, PlatformDeclaredAgentModel.Role.ORCHESTRATION, null, null);
				}
				if (settings.get("tools") instanceof JsonArray tools) {
					for (JsonElement rawTool : tools) {
						if (rawTool instanceof JsonObject rawToolObject) {
							references.addToolDeclaration(rawToolObject);
						}
					}
				} else if (!typedSettingsCollected) {
					throw new IllegalStateException("The active DSS tools-using agent tool list is missing");
				}
			}
			case "STRUCTURED_AGENT" -> {
				JsonObject settings = activeVersion.get("structuredAgentSettings") instanceof JsonObject object ? object : null;
				if (settings == null) {
					if (!typedSettingsCollected) {
						throw new IllegalStateException("The active DSS structured agent settings are missing");
					}
					break;
				}
				String routingLlmId = JsonUtils.getOrNullStr(settings, "nextTurnSmartModeLLMId");
				if (StringUtils.isNotBlank(routingLlmId)) {
					addModel(configuration, routingLlmId, PlatformDeclaredAgentModel.Role.ROUTING, null, null);
				}
				if (settings.get("blocks") instanceof JsonArray blocks) {
					// The block list is scanned recursively for llmId fields, ref fields, toolRef
					// objects, agent references and dependency arrays at any depth.
					references.collect(blocks);
				} else if (!typedSettingsCollected) {
					throw new IllegalStateException("The active DSS structured agent block list is missing");
				}
			}
			case "PYTHON_AGENT" -> {
				JsonObject settings = activeVersion.get("pythonAgentSettings") instanceof JsonObject object ? object : null;
				if (settings != null && settings.get("dependencies") instanceof JsonArray dependencies) {
					references.collectDependencies(dependencies);
				} else if (!typedSettingsCollected) {
					throw new IllegalStateException("The active DSS Python agent dependencies are missing");
				}
			}
			// Plugin agents have no required shape, so both fields are scanned when present and
			// their absence is not an error.
			case "PLUGIN_AGENT" -> {
				references.collect(activeVersion.get("pluginAgentConfig"));
				references.collect(activeVersion.get("pluginAgentSettings"));
			}
			default -> throw new IllegalStateException("Unsupported DSS agent type " + remoteAgentType);
		}

		// LLM ids found by the recursive scans get the orchestration role; ids already added with
		// that role are skipped by addModel.
		for (String llmId : references.llmIds) {
			addModel(configuration, llmId, PlatformDeclaredAgentModel.Role.ORCHESTRATION, null, null);
		}

		// Declarations become tools in discovery order; addDeclaredTool fetches nothing yet.
		for (RawToolDeclaration declaration : references.toolDeclarations) {
			addDeclaredTool(projectKey, declaration, configuration, resolvedToolsByRef);
		}

		// For agent-level dependencies, AGENT_TOOL becomes a declared tool, and SAVED_MODEL is
		// fetched and becomes either a sub-agent tool or a model. Other types are not recorded at
		// agent level.
		for (RawDependency dependency : references.dependencies) {
			if ("AGENT_TOOL".equals(dependency.type)) {
				addDeclaredTool(projectKey, new RawToolDeclaration(dependency.ref, false, "AGENT_TOOL", null, null),
						configuration, resolvedToolsByRef);
			} else if ("SAVED_MODEL".equals(dependency.type)) {
				try {
					AnyLoc dependencyLoc = AnyLoc.resolveSmart(projectKey, dependency.ref);
					JsonObject dependencySavedModel = getSavedModel(dependencyLoc);
					String dependencyType = StringUtils.defaultIfBlank(
							JsonUtils.getOrNullStr(dependencySavedModel, "savedModelType"),
							JsonUtils.getOrNullStr(dependencySavedModel, "type"));
					// A saved model whose type is neither agent nor model is fetched but adds
					// nothing.
					PlatformDeclaredToolDependency.Kind dependencyKind = classifySavedModelType(dependencyType);
					if (dependencyKind == PlatformDeclaredToolDependency.Kind.AGENT) {
						addDeclaredTool(projectKey, new RawToolDeclaration(dependencyLoc.getFullName(), true,
								"SUB_AGENT", null, null), configuration, resolvedToolsByRef);
					} else if (dependencyKind == PlatformDeclaredToolDependency.Kind.MODEL) {
						addSavedModel(configuration, dependencyLoc, dependencySavedModel, null, null);
					}
				} catch (Exception e) {
					logger.warnV(e, "Could not resolve DSS agent dependency %s for agent %s; preserving it as unresolved",
							dependency.ref, agentRef);
					PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
					model.platformModelRef = resolveLoc(projectKey, dependency.ref).getFullName();
					model.platformModelName = dependency.ref;
					model.role = PlatformDeclaredAgentModel.Role.OTHER;
					model.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
					model.resolutionError = getResolutionError(e);
					configuration.models.add(model);
					configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
					// The first error is kept unless a later one is PERMISSION_DENIED. For
					// example, UNAVAILABLE then PERMISSION_DENIED ends as PERMISSION_DENIED, while
					// PERMISSION_DENIED then UNAVAILABLE stays PERMISSION_DENIED.
					if (configuration.resolutionError == null
							|| model.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
						configuration.resolutionError = model.resolutionError;
					}
				}
			}
		}

		// Usages are recorded, one each, only for the tools present now, which are the directly
		// declared ones. Tools brought in by sub-agents get their usages from mergeSubAgent.
		for (PlatformDeclaredAgentTool tool : new ArrayList<>(configuration.tools)) {
			if (StringUtils.isBlank(tool.platformToolRef)) continue;
			PlatformDeclaredAgentToolUsage usage = new PlatformDeclaredAgentToolUsage();
			usage.platformToolRef = tool.platformToolRef;
			configuration.toolUsages.add(usage);
		}
		// This loop iterates a snapshot, because resolveTool and mergeSubAgent append tools while
		// it runs. Those tools are either resolved inside resolveTool or copied from an already
		// resolved sub-agent, so they are not visited here.
		for (PlatformDeclaredAgentTool tool : new ArrayList<>(configuration.tools)) {
			try {
				resolveTool(projectKey, tool, configuration, resolvedToolsByRef);
			} catch (Exception e) {
				logger.warnV(e, "Could not resolve DSS agent tool %s for agent %s; preserving it as unresolved",
						tool.platformToolRef, agentRef);
				tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
				tool.resolutionError = getResolutionError(e);
				configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
				if (configuration.resolutionError == null
						|| tool.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
					configuration.resolutionError = tool.resolutionError;
				}
			}
		}
		// Runs last so it sees every model added by tools and sub-agents.
		resolveRetrievalAugmentedModelReferences(projectKey, configuration);
		return configuration;
		} catch (RuntimeException e) {
			agentConfigurationsByRef.remove(agentRef, configuration);
			if (previousSavedModel == null) {
				savedModelsByRef.remove(agentRef, rawSavedModel);
			} else {
				savedModelsByRef.put(agentRef, previousSavedModel);
			}
			throw e;
		} finally {
			// The agent leaves the in-progress set on success, early return or exception alike.
			resolvingAgentRefs.remove(agentRef);
		}
	}

	/**
	 * Reads models and references from the typed active version. Returns true when the type's
	 * settings and their list (tools, blocks or dependencies) are present, which tells resolve
	 * that missing raw settings are not an error. Plugin and other types give false.
	 */
	private static boolean collectTypedAgentSettings(String remoteAgentType,
			SavedModel.SavedModelInlineVersion activeVersion,
			PlatformDeclaredDaltetraAgentConfiguration configuration,
			StableReferences references) {
		switch (remoteAgentType) {
			case "TOOLS_USING_AGENT" -> {
				if (activeVersion.toolsUsingAgentSettings == null
						|| activeVersion.toolsUsingAgentSettings.tools == null) {
					return false;
				}
				addModel(configuration, activeVersion.toolsUsingAgentSettings.llmId,
						PlatformDeclaredAgentModel.Role.ORCHESTRATION, null, null);
				// Tools with a blank toolRef are skipped; the additional description and disabled
				// flag travel with the declaration.
				for (SavedModel.UsedTool tool : activeVersion.toolsUsingAgentSettings.tools) {
					if (tool != null && StringUtils.isNotBlank(tool.toolRef)) {
						references.addToolDeclaration(new RawToolDeclaration(tool.toolRef, false, "AGENT_TOOL",
								tool.additionalDescription, tool.disabled));
					}
				}
				return true;
			}
			case "STRUCTURED_AGENT" -> {
				if (activeVersion.structuredAgentSettings == null
						|| activeVersion.structuredAgentSettings.blocks == null) {
					return false;
				}
				addModel(configuration, activeVersion.structuredAgentSettings.nextTurnSmartModeLLMId,
						PlatformDeclaredAgentModel.Role.ROUTING, null, null);
				for (SavedModel.BlocksGraphBlock block : activeVersion.structuredAgentSettings.blocks) {
					// A block may match several of these checks, and each is tested independently.
					if (block instanceof SavedModel.LLMBlock llmBlock) {
						addModel(configuration, llmBlock.getLlmId(),
								PlatformDeclaredAgentModel.Role.ORCHESTRATION, null, null);
					}
					if (block instanceof SavedModel.DelegateToOtherAgentBlock delegateBlock
							&& StringUtils.isNotBlank(delegateBlock.agentRef)) {
						references.addToolDeclaration(new RawToolDeclaration(delegateBlock.agentRef, true,
								"DELEGATE_TO_OTHER_AGENT", null, null));
					}
					if (block instanceof SavedModel.ToolUsingBlock toolUsingBlock
							&& toolUsingBlock.getToolRefs() != null) {
						for (SavedModel.BlockGraphTool tool : toolUsingBlock.getToolRefs()) {
							if (tool == null) continue;
							// Sub-agent react tools are keyed by agentId and flagged as
							// sub-agents. Any other tool needs a toolRef and keeps its enum type
							// name, defaulting to AGENT_TOOL.
							if (tool.type == SavedModel.BlockGraphTool.Type.SUB_AGENT
									&& tool instanceof SavedModel.BlockGraphReactTool reactTool
									&& StringUtils.isNotBlank(reactTool.agentId)) {
								references.addToolDeclaration(new RawToolDeclaration(reactTool.agentId, true,
										"SUB_AGENT", reactTool.additionalDescription, null));
							} else if (StringUtils.isNotBlank(tool.toolRef)) {
								references.addToolDeclaration(new RawToolDeclaration(tool.toolRef, false,
										tool.type == null ? "AGENT_TOOL" : tool.type.name(),
										tool instanceof SavedModel.BlockGraphReactTool reactTool
												? reactTool.additionalDescription : null,
										null));
							}
						}
					}
				}
				return true;
			}
			case "PYTHON_AGENT" -> {
				if (activeVersion.pythonAgentSettings == null
						|| activeVersion.pythonAgentSettings.dependencies == null) {
					return false;
				}
				// Null entries, null types and blank refs are skipped; the type is recorded by
				// enum name.
				for (SavedModel.AgentDependency dependency : activeVersion.pythonAgentSettings.dependencies) {
					if (dependency != null && dependency.type != null && StringUtils.isNotBlank(dependency.ref)) {
						references.addDependency(dependency.type.name(), dependency.ref);
					}
				}
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	/**
	 * Fills in one tool. For a saved-model target it classifies the saved model, then merges it as
	 * a sub-agent or records it as a model. For a tool target it fetches the tool, refreshes its
	 * fields, and records LLMs, dependent tools, saved models and data dependencies. It throws
	 * only for a missing target or identifier or an unreadable tool; dependency failures are
	 * recorded and make the tool PARTIAL.
	 */
	private void resolveTool(String contextProjectKey,
			PlatformDeclaredAgentTool tool,
			PlatformDeclaredDaltetraAgentConfiguration configuration,
			Map<String, PlatformDeclaredAgentTool> resolvedToolsByRef) {
		if (!(tool.target instanceof PlatformDeclaredDaltetraToolTarget target)) {
			throw new IllegalStateException("DSS tool " + tool.platformToolRef + " has no supported target");
		}
		// A saved-model id means the tool was declared as a sub-agent or came from a saved-model
		// dependency.
		if (StringUtils.isNotBlank(target.platformSavedModelId)) {
			AnyLoc savedModelLoc = new AnyLoc(target.platformProjectKey, target.platformSavedModelId);
			try {
				JsonObject savedModel = getSavedModel(savedModelLoc);
				String savedModelType = StringUtils.defaultIfBlank(
						JsonUtils.getOrNullStr(savedModel, "savedModelType"),
						JsonUtils.getOrNullStr(savedModel, "type"));
				PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
				dependency.kind = classifySavedModelType(savedModelType);
				dependency.platformTargetRef = savedModelLoc.getFullName();
				dependency.platformTargetType = savedModelType;
				addToolDependency(tool, dependency);
				if (dependency.kind == PlatformDeclaredToolDependency.Kind.AGENT) {
					mergeSubAgent(savedModelLoc, configuration, tool, dependency, resolvedToolsByRef);
				} else if (dependency.kind == PlatformDeclaredToolDependency.Kind.MODEL) {
					addSavedModel(configuration, savedModelLoc, savedModel, tool.platformToolRef, tool.platformToolType);
				}
			} catch (Exception e) {
				logger.warnV(e, "Could not resolve saved model %s used by DSS agent tool %s; preserving it as unresolved",
						savedModelLoc.getFullName(), tool.platformToolRef);
				PlatformDeclaredToolDependency dependency = new PlatformDeclaredToolDependency();
				dependency.kind = PlatformDeclaredToolDependency.Kind.UNKNOWN;
				dependency.platformTargetRef = savedModelLoc.getFullName();
				dependency.platformTargetType = "SAVED_MODEL";
				dependency.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
				dependency.resolutionError = getResolutionError(e);
				addToolDependency(tool, dependency);
				tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
				tool.resolutionError = dependency.resolutionError;
				configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
				if (configuration.resolutionError == null
						|| dependency.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
					configuration.resolutionError = dependency.resolutionError;
				}
			}
			// A saved-model target has no tool document, so nothing below applies.
			return;
		}
		if (StringUtils.isBlank(target.platformToolId)) {
			throw new IllegalStateException("DSS tool " + tool.platformToolRef + " has no tool identifier");
		}
		AnyLoc toolLoc = new AnyLoc(target.platformProjectKey, target.platformToolId);
		JsonObject rawTool;
		try {
			// Raw tools are cached by the tool's own full name; only a cache miss spends budget
			// and calls the API.
			rawTool = this.toolsByRef.get(toolLoc.getFullName());
			if (rawTool == null) {
				if (++this.resolvedObjectCount > MAX_RESOLVED_OBJECTS) {
					throw new java.io.IOException("Too many transitive Daltetra objects to resolve");
				}
				// From remote DSS 14.3.0 on, the tool is requested with the agent's project key
				// and the tool's full reference. Older versions get the tool's own project key and
				// id.
				rawTool = DaltetraDSSVersionUtils.isVersionAtLeast(this.remoteDSSVersion, "14.3.0")
						? this.client.getAgentTool(contextProjectKey, tool.platformToolRef)
						: this.client.getAgentTool(toolLoc.getProjectKey(), toolLoc.getId());
				this.toolsByRef.put(toolLoc.getFullName(), rawTool);
			}
		} catch (Exception e) {
			// Wrapping keeps the cause, and getResolutionError walks to the root cause, so a 401
			// or 403 from the API still maps to PERMISSION_DENIED.
			throw new IllegalStateException("Could not read DSS agent tool " + toolLoc.getFullName() + " through the public API", e);
		}

		// Remote values replace declared ones only when non-blank. For the description,
		// additionalDescriptionForLLM comes first, then description, then whatever the declaration
		// carried.
		tool.platformToolName = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(rawTool, "name"), tool.platformToolName);
		tool.platformToolType = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(rawTool, "type"), tool.platformToolType);
		tool.platformToolDescription = StringUtils.defaultIfBlank(
				JsonUtils.getOrNullStr(rawTool, "additionalDescriptionForLLM"),
				StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(rawTool, "description"), tool.platformToolDescription));

		// Dependencies come from a recursive scan of params. When the tool type is registered
		// locally and not custom, the local meta's getDependencies adds more. Entries with the
		// same type and ref from both sources merge into one.
		StableReferences references = new StableReferences();
		JsonElement rawParams = rawTool.get("params");
		if (rawParams != null) {
			references.collect(rawParams);
		}
		try {
			// The typed copy gets the tool's project key and id before its dependencies are read.
			// Any failure here only drops the typed contribution.
			AgentTool typedTool = JSON.gson().fromJson(rawTool, AgentTool.class);
			typedTool.projectKey = toolLoc.getProjectKey();
			typedTool.id = toolLoc.getId();
			AgentToolMeta localToolMeta = AgentToolsRegistry.findMeta(typedTool.type);
			if (localToolMeta != null && !(localToolMeta instanceof CustomAgentToolMeta)) {
				for (SavedModel.AgentDependency dependency : localToolMeta.getDependencies(typedTool)) {
					if (dependency != null && dependency.type != null && StringUtils.isNotBlank(dependency.ref)) {
						references.addDependency(dependency.type.name(), dependency.ref);
					}
				}
			}
		} catch (Exception e) {
			logger.debugV(e, "DSS agent tool %s is not understood by its local typed representation; using raw JSON",
					toolLoc.getFullName());
		}

			// Saved models reached through an LLM id are collected here so the SAVED_MODEL pass
			// below skips them, since the LLM entry already represents them. For example, an llmId
			// decoding to savedModelSmartId X, in tool project P, adds the full name of
			// resolveSmart(P, X), and a dependency on X is then skipped.
			Set<String> llmSavedModelRefs = new HashSet<>();
			for (String llmId : references.llmIds) {
				try {
					LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
					if (llmRef != null && StringUtils.isNotBlank(llmRef.savedModelSmartId)) {
						llmSavedModelRefs.add(AnyLoc.resolveSmart(toolLoc.getProjectKey(), llmRef.savedModelSmartId).getFullName());
					}
				} catch (RuntimeException ignored) {
					// An undecodable LLM id is still recorded as a model below.
				}
			}
			// Each LLM id becomes a TOOL-role model sourced from this tool, plus an LLM
			// dependency; both helpers drop duplicates.
			for (String llmId : references.llmIds) {
				addModel(configuration, llmId, PlatformDeclaredAgentModel.Role.TOOL, tool.platformToolRef, null);
				PlatformDeclaredToolDependency modelDependency = new PlatformDeclaredToolDependency();
				modelDependency.kind = PlatformDeclaredToolDependency.Kind.MODEL;
				modelDependency.platformTargetRef = llmId;
				modelDependency.platformTargetType = "LLM";
				modelDependency.platformTargetRole = PlatformDeclaredAgentModel.Role.TOOL.name();
				addToolDependency(tool, modelDependency);
			}
			// addDependency's key check stops this from duplicating an smRef the recursive scan of
			// params already found.
			String savedModelRef = rawParams instanceof JsonObject params ? JsonUtils.getOrNullStr(params, "smRef") : null;
			if (StringUtils.isNotBlank(savedModelRef)) {
				references.addDependency("SAVED_MODEL", savedModelRef);
			}

			// Each dependency is handled in its own try, so one failure does not stop the rest.
			for (RawDependency dependency : references.dependencies) {
				try {
					if ("AGENT_TOOL".equals(dependency.type)) {
						AnyLoc dependencyLoc = AnyLoc.resolveSmart(toolLoc.getProjectKey(), dependency.ref);
						PlatformDeclaredToolDependency toolDependency = new PlatformDeclaredToolDependency();
						toolDependency.kind = PlatformDeclaredToolDependency.Kind.TOOL;
						toolDependency.platformTargetRef = dependencyLoc.getFullName();
						toolDependency.platformTargetType = dependency.type;
						addToolDependency(tool, toolDependency);
						// A dependent tool already known to this resolution is not resolved again.
						// Because addDeclaredTool registers a tool before resolveTool runs on it,
						// a cycle of tools stops at the first revisit.
						PlatformDeclaredAgentTool dependentTool = resolvedToolsByRef.get(dependencyLoc.getFullName());
						if (dependentTool == null) {
							dependentTool = addDeclaredTool(contextProjectKey,
									new RawToolDeclaration(dependencyLoc.getFullName(), false, "AGENT_TOOL", null, null),
									configuration, resolvedToolsByRef);
							try {
								resolveTool(contextProjectKey, dependentTool, configuration, resolvedToolsByRef);
							} catch (Exception e) {
								dependentTool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
								dependentTool.resolutionError = getResolutionError(e);
								toolDependency.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
								toolDependency.resolutionError = dependentTool.resolutionError;
								throw e;
							}
						}
					} else if ("SAVED_MODEL".equals(dependency.type)) {
						AnyLoc dependencyLoc = AnyLoc.resolveSmart(toolLoc.getProjectKey(), dependency.ref);
						if (llmSavedModelRefs.contains(dependencyLoc.getFullName())) continue;
						JsonObject dependencySavedModel = getSavedModel(dependencyLoc);
						String dependencyType = StringUtils.defaultIfBlank(
								JsonUtils.getOrNullStr(dependencySavedModel, "savedModelType"),
								JsonUtils.getOrNullStr(dependencySavedModel, "type"));
						PlatformDeclaredToolDependency savedModelDependency = new PlatformDeclaredToolDependency();
						savedModelDependency.kind = classifySavedModelType(dependencyType);
						savedModelDependency.platformTargetRef = dependencyLoc.getFullName();
						savedModelDependency.platformTargetType = dependencyType;
						addToolDependency(tool, savedModelDependency);
						if (savedModelDependency.kind == PlatformDeclaredToolDependency.Kind.AGENT) {
							mergeSubAgent(dependencyLoc, configuration, tool, savedModelDependency, resolvedToolsByRef);
						} else if (savedModelDependency.kind == PlatformDeclaredToolDependency.Kind.MODEL) {
							addSavedModel(configuration, dependencyLoc, dependencySavedModel, tool.platformToolRef, tool.platformToolType);
						}
					} else {
						AnyLoc dependencyLoc = AnyLoc.resolveSmart(toolLoc.getProjectKey(), dependency.ref);
						PlatformDeclaredToolDependency otherDependency = new PlatformDeclaredToolDependency();
						// Data dependencies map by type; any other type is kept as UNKNOWN under
						// its raw type name.
						otherDependency.kind = switch (dependency.type) {
							case "DATASET" -> PlatformDeclaredToolDependency.Kind.DATASET;
							case "RETRIEVABLE_KNOWLEDGE" -> PlatformDeclaredToolDependency.Kind.KNOWLEDGE_BANK;
							case "MANAGED_FOLDER" -> PlatformDeclaredToolDependency.Kind.MANAGED_FOLDER;
							default -> PlatformDeclaredToolDependency.Kind.UNKNOWN;
						};
						otherDependency.platformTargetRef = dependencyLoc.getFullName();
						otherDependency.platformTargetType = dependency.type;
						addToolDependency(tool, otherDependency);
					}
				} catch (Exception e) {
					logger.warnV(e, "Could not resolve dependency %s of DSS agent tool %s; preserving it as unresolved",
							dependency.ref, tool.platformToolRef);
					PlatformDeclaredToolDependency unresolvedDependency = new PlatformDeclaredToolDependency();
					unresolvedDependency.kind = "AGENT_TOOL".equals(dependency.type)
							? PlatformDeclaredToolDependency.Kind.TOOL : PlatformDeclaredToolDependency.Kind.UNKNOWN;
					// resolveLoc falls back to the raw ref in the tool's project when the ref
					// cannot be parsed.
					unresolvedDependency.platformTargetRef = resolveLoc(toolLoc.getProjectKey(), dependency.ref).getFullName();
					unresolvedDependency.platformTargetType = dependency.type;
					unresolvedDependency.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
					unresolvedDependency.resolutionError = getResolutionError(e);
					addToolDependency(tool, unresolvedDependency);
					tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
					tool.resolutionError = unresolvedDependency.resolutionError;
					configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
					if (configuration.resolutionError == null
							|| unresolvedDependency.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
						configuration.resolutionError = unresolvedDependency.resolutionError;
					}
				}
			}
	}

	/**
	 * Resolves a sub-agent with resolve and copies its models, tool usages and tools into the
	 * parent. An agent still in progress is skipped, which cuts cycles. A sub-agent reached again
	 * within one top-level resolution comes from agentConfigurationsByRef. Any failure is rethrown
	 * wrapped, for the caller's catch to record.
	 */
	private void mergeSubAgent(AnyLoc subAgentLoc,
			PlatformDeclaredDaltetraAgentConfiguration configuration,
			PlatformDeclaredAgentTool owningTool,
			PlatformDeclaredToolDependency dependency,
			Map<String, PlatformDeclaredAgentTool> resolvedToolsByRef) {
		if (resolvingAgentRefs.contains(subAgentLoc.getFullName())) {
			return;
		}
		try {
			PlatformDeclaredDaltetraAgentConfiguration subAgentConfiguration =
					resolve(subAgentLoc.getProjectKey(), subAgentLoc.getId(), getAgent(subAgentLoc));
			PlatformDeclaredMetadataResolution.propagateSubAgentResolution(
					subAgentConfiguration, dependency, owningTool, configuration);
			for (PlatformDeclaredAgentModel sourceModel : subAgentConfiguration.models) {
				PlatformDeclaredAgentModel model = JSON.deepCopy(sourceModel);
				// In the parent, roles other than TOOL, EMBEDDING and RERANKING are recast as
				// SUB_AGENT. The source agent keeps any origin already set, otherwise it becomes
				// this sub-agent.
				if (model.role != PlatformDeclaredAgentModel.Role.TOOL
						&& model.role != PlatformDeclaredAgentModel.Role.EMBEDDING
						&& model.role != PlatformDeclaredAgentModel.Role.RERANKING) {
					model.role = PlatformDeclaredAgentModel.Role.SUB_AGENT;
				}
				model.sourcePlatformAgentRef = StringUtils.defaultIfBlank(model.sourcePlatformAgentRef, subAgentLoc.getFullName());
				configuration.models.add(model);
			}
			// When the sub-agent recorded no usages, one usage per tool is synthesized. Otherwise
			// its usages carry over and keep their existing source agent.
			if (subAgentConfiguration.toolUsages.isEmpty()) {
				for (PlatformDeclaredAgentTool sourceTool : subAgentConfiguration.tools) {
					PlatformDeclaredAgentToolUsage usage = new PlatformDeclaredAgentToolUsage();
					usage.platformToolRef = sourceTool.platformToolRef;
					usage.sourcePlatformAgentRef = subAgentLoc.getFullName();
					configuration.toolUsages.add(usage);
				}
			} else {
				for (PlatformDeclaredAgentToolUsage sourceUsage : subAgentConfiguration.toolUsages) {
					PlatformDeclaredAgentToolUsage usage = new PlatformDeclaredAgentToolUsage();
					usage.platformToolRef = sourceUsage.platformToolRef;
					usage.sourcePlatformAgentRef = StringUtils.defaultIfBlank(sourceUsage.sourcePlatformAgentRef, subAgentLoc.getFullName());
					configuration.toolUsages.add(usage);
				}
			}
			for (PlatformDeclaredAgentTool sourceTool : subAgentConfiguration.tools) {
				PlatformDeclaredAgentTool copiedTool = JSON.deepCopy(sourceTool);
				// A sub-agent tool is added only when its reference is new to this resolution, so
				// the first tool seen for a reference wins.
				if (resolvedToolsByRef.putIfAbsent(copiedTool.platformToolRef, copiedTool) == null) {
					configuration.tools.add(copiedTool);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Could not resolve sub-agent " + subAgentLoc.getFullName()
					+ " through the DSS public APIs", e);
		}
	}

	/**
	 * Returns the tool already registered for the declaration's full reference. Otherwise it
	 * creates one with a DSS tool target and registers it in both resolvedToolsByRef and
	 * configuration.tools. The name is the raw reference until resolveTool reads the remote name.
	 */
	private PlatformDeclaredAgentTool addDeclaredTool(String contextProjectKey,
			RawToolDeclaration declaration,
			PlatformDeclaredDaltetraAgentConfiguration configuration,
			Map<String, PlatformDeclaredAgentTool> resolvedToolsByRef) {
		AnyLoc loc = resolveLoc(contextProjectKey, declaration.ref);
		PlatformDeclaredAgentTool existing = resolvedToolsByRef.get(loc.getFullName());
		if (existing != null) {
			return existing;
		}
		PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
		tool.platformToolRef = loc.getFullName();
		tool.platformToolName = declaration.ref;
		tool.platformToolType = declaration.type;
		tool.platformToolDescription = declaration.description;
		// The state stays unset when the declaration did not say whether the tool is disabled.
		if (declaration.disabled != null) {
			tool.platformToolState = declaration.disabled ? "DISABLED" : "ENABLED";
		}
		PlatformDeclaredDaltetraToolTarget target = new PlatformDeclaredDaltetraToolTarget();
		target.platformProjectKey = loc.getProjectKey();
		// Sub-agent declarations point at a saved model, others at an agent tool; resolveTool
		// branches on which id is set.
		if (declaration.subAgent) {
			target.platformTargetType = "SAVED_MODEL";
			target.platformSavedModelId = loc.getId();
		} else {
			target.platformTargetType = "AGENT_TOOL";
			target.platformToolId = loc.getId();
		}
		tool.target = target;
		resolvedToolsByRef.put(loc.getFullName(), tool);
		configuration.tools.add(tool);
		return tool;
	}

	/**
	 * Returns cached JSON when present; otherwise it charges one unit of the fetch budget and
	 * fetches. JSON cached here may later be reused by getAgent.
	 */
	private JsonObject getSavedModel(AnyLoc loc) throws java.io.IOException {
		JsonObject cached = this.savedModelsByRef.get(loc.getFullName());
		if (cached != null) {
			return cached;
		}
		if (++this.resolvedObjectCount > MAX_RESOLVED_OBJECTS) {
			throw new java.io.IOException("Too many transitive Daltetra objects to resolve");
		}
		JsonObject savedModel = this.client.getSavedModel(loc.getProjectKey(), loc.getId());
		this.savedModelsByRef.put(loc.getFullName(), savedModel);
		return savedModel;
	}

	private JsonObject getAgent(AnyLoc loc) throws java.io.IOException {
		JsonObject cached = this.savedModelsByRef.get(loc.getFullName());
		// A cached document is reused only if it looks like an agent, meaning it has a type field
		// or a savedModelType in KNOWN_AGENT_TYPES. Otherwise, including when there is no entry,
		// it is fetched through the agent endpoint and overwrites the cache.
		if (cached != null && (cached.has("type") || KNOWN_AGENT_TYPES.contains(JsonUtils.getOrNullStr(cached, "savedModelType")))) {
			return cached;
		}
		if (++this.resolvedObjectCount > MAX_RESOLVED_OBJECTS) {
			throw new java.io.IOException("Too many transitive Daltetra objects to resolve");
		}
		JsonObject agent = this.client.getProjectAgent(loc.getProjectKey(), loc.getId());
		this.savedModelsByRef.put(loc.getFullName(), agent);
		return agent;
	}

	private static PlatformDeclaredToolDependency.Kind classifySavedModelType(String savedModelType) {
		if (KNOWN_AGENT_TYPES.contains(savedModelType)) {
			return PlatformDeclaredToolDependency.Kind.AGENT;
		}
		if (KNOWN_MODEL_TYPES.contains(savedModelType)) {
			return PlatformDeclaredToolDependency.Kind.MODEL;
		}
		return PlatformDeclaredToolDependency.Kind.UNKNOWN;
	}

	/**
	 * Adds a model for an LLM id unless one with the same role, reference, source tool and source
	 * agent exists; a blank id is ignored. Decoding the id gives the name (model, else deployment,
	 * else saved-model smart id) and the provider (connection, else type name). A decode that
	 * throws marks the selection mode UNRESOLVED, but the model is still added.
	 */
	private static void addModel(PlatformDeclaredDaltetraAgentConfiguration configuration,
			String llmId,
			PlatformDeclaredAgentModel.Role role,
			String sourceToolRef,
			String sourceAgentRef) {
		if (StringUtils.isBlank(llmId)) return;
		if (configuration.models.stream().anyMatch(existingModel -> existingModel.role == role
				&& StringUtils.equals(existingModel.platformModelRef, llmId)
				&& StringUtils.equals(existingModel.sourcePlatformToolRef, sourceToolRef)
				&& StringUtils.equals(existingModel.sourcePlatformAgentRef, sourceAgentRef))) {
			return;
		}
		PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
		model.platformModelRef = llmId;
		model.role = role;
		model.sourcePlatformToolRef = sourceToolRef;
		model.sourcePlatformAgentRef = sourceAgentRef;
		try {
			LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
			if (llmRef != null) {
				model.platformModelName = StringUtils.defaultIfBlank(llmRef.model,
						StringUtils.defaultIfBlank(llmRef.deployment, llmRef.savedModelSmartId));
				model.platformModelProvider = StringUtils.defaultIfBlank(llmRef.connection,
						llmRef.type == null ? null : llmRef.type.name());
				model.platformModelType = llmRef.type == null ? null : llmRef.type.name();
				model.platformModelTaskType = "LLM_GENERIC_RAW";
				model.platformModelVersion = llmRef.savedModelVersionId;
			}
		} catch (RuntimeException ignored) {
			model.selectionMode = PlatformDeclaredAgentModel.SelectionMode.UNRESOLVED;
		}
		configuration.models.add(model);
	}

	/**
	 * Adds a model for a fetched saved model unless one with the same reference and source tool
	 * exists, whatever its role. DSS_MANAGED takes miniTask.taskType when present, or PREDICTION
	 * when reached from a ClassicalPredictionModelPredict tool. MLFLOW_PYFUNC and PROXY_MODEL are
	 * PREDICTION, LLM_GENERIC and RETRIEVAL_AUGMENTED_LLM are LLM_GENERIC_RAW, and any other type
	 * leaves the task type unset.
	 */
	private static void addSavedModel(PlatformDeclaredDaltetraAgentConfiguration configuration,
			AnyLoc savedModelLoc,
			JsonObject savedModel,
			String sourceToolRef,
			String sourceToolType) {
		if (configuration.models.stream().anyMatch(existingModel -> StringUtils.equals(existingModel.platformModelRef, savedModelLoc.getFullName())
				&& StringUtils.equals(existingModel.sourcePlatformToolRef, sourceToolRef))) {
			return;
		}
		PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
		model.platformModelRef = savedModelLoc.getFullName();
		model.platformModelName = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(savedModel, "name"), savedModelLoc.getId());
		model.platformModelType = StringUtils.defaultIfBlank(
				JsonUtils.getOrNullStr(savedModel, "savedModelType"),
				JsonUtils.getOrNullStr(savedModel, "type"));
		if ("DSS_MANAGED".equals(model.platformModelType) && savedModel.get("miniTask") instanceof JsonObject miniTask) {
			model.platformModelTaskType = JsonUtils.getOrNullStr(miniTask, "taskType");
		} else if ("DSS_MANAGED".equals(model.platformModelType)
				&& "ClassicalPredictionModelPredict".equals(sourceToolType)) {
			model.platformModelTaskType = "PREDICTION";
		} else if ("MLFLOW_PYFUNC".equals(model.platformModelType) || "PROXY_MODEL".equals(model.platformModelType)) {
			model.platformModelTaskType = "PREDICTION";
		} else if ("LLM_GENERIC".equals(model.platformModelType) || "RETRIEVAL_AUGMENTED_LLM".equals(model.platformModelType)) {
			model.platformModelTaskType = "LLM_GENERIC_RAW";
		}
		// A retrieval-augmented saved model records the LLM of its active version. When that
		// cannot be read, the model is UNRESOLVED and the agent PARTIAL, but an existing agent
		// error is kept.
		if ("RETRIEVAL_AUGMENTED_LLM".equals(model.platformModelType)) {
			model.platformUnderlyingModelRef = readRetrievalAugmentedLlmId(savedModel, null);
			if (StringUtils.isBlank(model.platformUnderlyingModelRef)) {
				model.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
				model.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
				configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
				if (configuration.resolutionError == null) {
					configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
				}
			}
		}
		// Models reached through a tool get role TOOL, others OTHER.
		model.role = sourceToolRef == null ? PlatformDeclaredAgentModel.Role.OTHER : PlatformDeclaredAgentModel.Role.TOOL;
		model.sourcePlatformToolRef = sourceToolRef;
		configuration.models.add(model);
	}

	/**
	 * For models referenced through a retrieval-augmented LLM id, looks up the referenced saved model and records the
	 * concrete LLM it uses as the underlying model.
	 */
	private void resolveRetrievalAugmentedModelReferences(String contextProjectKey, PlatformDeclaredDaltetraAgentConfiguration configuration) {
		for (PlatformDeclaredAgentModel model : configuration.models) {
			// Only models typed RETRIEVAL_AUGMENTED, the decoded LLM type addModel stores, and
			// lacking an underlying reference are processed.
			if (StringUtils.isNotBlank(model.platformUnderlyingModelRef)
					|| !"RETRIEVAL_AUGMENTED".equals(model.platformModelType)) {
				continue;
			}
			try {
				LLMStructuredRef llmRef = LLMStructuredRef.decodeId(model.platformModelRef);
				if (llmRef == null || StringUtils.isBlank(llmRef.savedModelSmartId)) {
					throw new IllegalStateException("The retrieval-augmented LLM reference cannot be resolved");
				}
				AnyLoc savedModelLoc = AnyLoc.resolveSmart(contextProjectKey, llmRef.savedModelSmartId);
				JsonObject savedModel = getSavedModel(savedModelLoc);
				String savedModelType = StringUtils.defaultIfBlank(
						JsonUtils.getOrNullStr(savedModel, "savedModelType"),
						JsonUtils.getOrNullStr(savedModel, "type"));
				if (!"RETRIEVAL_AUGMENTED_LLM".equals(savedModelType)) {
					throw new IllegalStateException("The referenced Saved Model is not a retrieval-augmented LLM");
				}
				// The version named in the LLM reference is used when present, else the saved
				// model's active version.
				model.platformUnderlyingModelRef = readRetrievalAugmentedLlmId(savedModel, llmRef.savedModelVersionId);
				if (StringUtils.isBlank(model.platformUnderlyingModelRef)) {
					throw new IllegalStateException("The retrieval-augmented LLM has no resolvable underlying LLM");
				}
				model.platformModelName = StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(savedModel, "name"), model.platformModelName);
			} catch (Exception e) {
				logger.warnV(e, "Could not resolve retrieval-augmented model %s; preserving it as unresolved",
						model.platformModelRef);
				model.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
				model.resolutionError = getResolutionError(e);
				configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
				if (configuration.resolutionError == null
						|| model.resolutionError == PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED) {
					configuration.resolutionError = model.resolutionError;
				}
			}
		}
	}

	/**
	 * Maps a failure to a resolution error by its root cause: an API error with HTTP 401 or 403 is
	 * PERMISSION_DENIED, and everything else is UNAVAILABLE. For example, an IllegalStateException
	 * wrapping an APIErrorException with status 403 gives PERMISSION_DENIED, while a root status
	 * of 404 gives UNAVAILABLE.
	 */
	private static PlatformDeclaredMetadataResolution.Error getResolutionError(Throwable error) {
		Throwable current = error;
		while (current.getCause() != null) {
			current = current.getCause();
		}
		if (current instanceof APIError.APIErrorException apiError
				&& apiError.error instanceof APIError remoteError
				&& remoteError.httpStatusCode != null
				&& (remoteError.httpStatusCode == 401 || remoteError.httpStatusCode == 403)) {
			return PlatformDeclaredMetadataResolution.Error.PERMISSION_DENIED;
		}
		return PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
	}

	/**
	 * When resolveSmart throws, the whole ref is treated as an id in the context project, so
	 * unresolved entries still get a reference.
	 */
	private static AnyLoc resolveLoc(String contextProjectKey, String ref) {
		try {
			return AnyLoc.resolveSmart(contextProjectKey, ref);
		} catch (RuntimeException e) {
			return new AnyLoc(contextProjectKey, ref);
		}
	}

	/**
	 * Returns ragllmSettings.llmId of the requested version, or of the active version when none is
	 * requested. Returns null when the versions array, the version id, the matching version or its
	 * settings is missing.
	 */
	private static String readRetrievalAugmentedLlmId(JsonObject savedModel, String requestedVersionId) {
		String versionId = StringUtils.defaultIfBlank(requestedVersionId, JsonUtils.getOrNullStr(savedModel, "activeVersion"));
		JsonArray versions = savedModel.get("inlineVersions") instanceof JsonArray inlineVersions ? inlineVersions
				: savedModel.get("versions") instanceof JsonArray publicAPIVersions ? publicAPIVersions : null;
		if (versions == null || StringUtils.isBlank(versionId)) return null;
		for (JsonElement version : versions) {
			if (version instanceof JsonObject versionObject
					&& StringUtils.equals(versionId, JsonUtils.getOrNullStr(versionObject, "versionId"))
					&& versionObject.get("ragllmSettings") instanceof JsonObject ragllmSettings) {
				return JsonUtils.getOrNullStr(ragllmSettings, "llmId");
			}
		}
		return null;
	}

	/**
	 * Adds the dependency unless one with the same kind, target reference, target type and role
	 * exists. The first entry is kept, including its resolution status.
	 */
	private static void addToolDependency(PlatformDeclaredAgentTool tool, PlatformDeclaredToolDependency dependency) {
		if (tool.dependencies.stream().noneMatch(existing -> existing.kind == dependency.kind
				&& StringUtils.equals(existing.platformTargetRef, dependency.platformTargetRef)
				&& StringUtils.equals(existing.platformTargetType, dependency.platformTargetType)
				&& StringUtils.equals(existing.platformTargetRole, dependency.platformTargetRole))) {
			tool.dependencies.add(dependency);
		}
	}

	/**
	 * Accumulates references in discovery order without duplicates: LLM ids by value, tool
	 * declarations by sub-agent flag and reference, dependencies by type and reference. Because
	 * the flag is part of the key, the same reference declared once as a tool and once as a
	 * sub-agent yields two declarations.
	 */
	private static final class StableReferences {
		private final Set<String> llmIds = new LinkedHashSet<>();
		private final List<RawToolDeclaration> toolDeclarations = new ArrayList<>();
		private final List<RawDependency> dependencies = new ArrayList<>();
		private final Set<String> toolDeclarationKeys = new HashSet<>();
		private final Set<String> dependencyKeys = new HashSet<>();

		/**
		 * Walks JSON recursively. In each object it records an llmId, the four ref fields as
		 * dependencies, the object itself when it has a toolRef, and an agent reference when its
		 * type contains AGENT. It also reads a dependencies array, then recurses into every value,
		 * so nested dependency arrays are read twice and the keys absorb the repeat.
		 */
		private void collect(JsonElement element) {
			if (element == null || element.isJsonNull()) return;
			if (element instanceof JsonArray array) {
				array.forEach(this::collect);
			} else if (element instanceof JsonObject object) {
				String llmId = JsonUtils.getOrNullStr(object, "llmId");
				if (StringUtils.isNotBlank(llmId)) {
					llmIds.add(llmId);
				}
				// Map.of has no fixed iteration order, so dependencies from one object's ref
				// fields may be added in any order. Only string values are taken.
				Map.of("smRef", "SAVED_MODEL",
						"datasetRef", "DATASET",
						"knowledgeBankRef", "RETRIEVABLE_KNOWLEDGE",
						"templateManagedFolderRef", "MANAGED_FOLDER").forEach((fieldName, dependencyType) -> {
							JsonElement rawRef = object.get(fieldName);
							if (rawRef != null && rawRef.isJsonPrimitive() && rawRef.getAsJsonPrimitive().isString()) {
								addDependency(dependencyType, rawRef.getAsString());
							}
						});
				if (StringUtils.isNotBlank(JsonUtils.getOrNullStr(object, "toolRef"))) {
					addToolDeclaration(object);
				}
				String objectType = JsonUtils.getOrNullStr(object, "type");
				String subAgentRef = null;
				// The AGENT check ignores case. For example, type DELEGATE_TO_OTHER_AGENT with
				// agentRef X declares X as a sub-agent of that type; agentRef wins over agentId.
				if (StringUtils.isNotBlank(objectType) && objectType.toUpperCase(Locale.ROOT).contains("AGENT")) {
					subAgentRef = StringUtils.defaultIfBlank(
							JsonUtils.getOrNullStr(object, "agentRef"),
							JsonUtils.getOrNullStr(object, "agentId"));
				}
				if (StringUtils.isNotBlank(subAgentRef)) {
					addToolDeclaration(new RawToolDeclaration(subAgentRef, true,
							StringUtils.defaultIfBlank(objectType, "SUB_AGENT"),
							JsonUtils.getOrNullStr(object, "additionalDescription"), null));
				}
				if (object.get("dependencies") instanceof JsonArray rawDependencies) {
					collectDependencies(rawDependencies);
				}
				object.entrySet().forEach(entry -> collect(entry.getValue()));
			}
		}

		private void collectDependencies(JsonArray rawDependencies) {
			for (JsonElement rawDependency : rawDependencies) {
				if (rawDependency instanceof JsonObject dependency) {
					String type = JsonUtils.getOrNullStr(dependency, "type");
					String ref = JsonUtils.getOrNullStr(dependency, "ref");
					addDependency(type, ref);
				}
			}
		}

		/**
		 * A blank type or ref is dropped. The key joins type and ref with a newline, so
		 * SAVED_MODEL with ref a.b stays distinct from DATASET with ref a.b.
		 */
		private void addDependency(String type, String ref) {
			if (StringUtils.isBlank(type) || StringUtils.isBlank(ref)) return;
			if (dependencyKeys.add(type + "\n" + ref)) {
				dependencies.add(new RawDependency(type, ref));
			}
		}

		/**
		 * Reads a raw tool entry. disabled is kept only when it is a JSON boolean, otherwise it is
		 * null for unknown; the type defaults to AGENT_TOOL.
		 */
		private void addToolDeclaration(JsonObject rawTool) {
			String toolRef = JsonUtils.getOrNullStr(rawTool, "toolRef");
			if (StringUtils.isBlank(toolRef)) return;
			Boolean disabled = rawTool.get("disabled") != null
					&& rawTool.get("disabled").isJsonPrimitive()
					&& rawTool.getAsJsonPrimitive("disabled").isBoolean()
							? rawTool.get("disabled").getAsBoolean() : null;
			addToolDeclaration(new RawToolDeclaration(toolRef, false,
					StringUtils.defaultIfBlank(JsonUtils.getOrNullStr(rawTool, "type"), "AGENT_TOOL"),
					JsonUtils.getOrNullStr(rawTool, "additionalDescription"), disabled));
		}

		/**
		 * The first declaration for a key wins, so a later duplicate cannot change its
		 * description, type or disabled flag.
		 */
		private void addToolDeclaration(RawToolDeclaration declaration) {
			String key = declaration.subAgent + "\n" + declaration.ref;
			if (toolDeclarationKeys.add(key)) {
				toolDeclarations.add(declaration);
			}
		}
	}

	/**
	 * One tool or sub-agent reference; a null disabled value means unknown and leaves the tool
	 * state unset.
	 */
	private record RawToolDeclaration(String ref, boolean subAgent, String type, String description, Boolean disabled) {
	}

	private record RawDependency(String type, String ref) {
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.daltetra.public-api-metadata");
}
