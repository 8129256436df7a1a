/*
 * Builds documentation of agent tool types for the cobuild agent. listTypes gives every registered
 * type a one-line purpose and a plugin flag. document resolves one type through the static
 * AgentToolsRegistry and combines several parts: a JSON schema of its params class, its default
 * params, guidance notes, and, for plugin tools, a flat list of plugin parameters addressed by
 * slash-separated paths. The only state is the constant purpose table. Secret plugin parameters
 * (PASSWORD, CREDENTIAL_REQUEST) never contribute default values.
 */
package com.daltetra.dip.server.cobuild.tools.agentic;

import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.agents.tools.custom.CustomAgentToolMeta;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.val;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public final class AgentToolTypeDocumentationService {
    /**
     * Purposes for built-in types, keyed by type name. A type missing from this table gets the
     * generic sentence built in purpose. Map.ofEntries throws at class initialisation if a key is
     * repeated.
     */
    private static final Map<String, String> BUILT_IN_PURPOSES = Map.ofEntries(
            Map.entry("DatasetRowLookup", "Find one or more records in a DSS dataset."),
            Map.entry("VectorStoreSearch", "Search a knowledge bank for relevant documents."),
            Map.entry("DatasetRowAppend", "Append one record to a DSS dataset."),
            Map.entry("LLMMeshLLMQuery", "Query another LLM or agent through LLM Mesh."),
            Map.entry("DaltetraReporter", "Send a message through a configured integration."),
            Map.entry("ClassicalPredictionModelPredict", "Predict a record with a DSS prediction model."),
            Map.entry("ApiEndpoint", "Call an endpoint deployed through the API Deployer."),
            Map.entry("InlinePython", "Run custom Python code as an agent tool."),
            Map.entry("GRELCalculator", "Evaluate a calculation using GREL."),
            Map.entry("GenerateArtifact", "Render a document template into an artifact."),
            Map.entry("ImageGeneration", "Generate images with an image generation model."),
            Map.entry("GenericStdioMCPClient", "Start a local MCP server process and expose its tools."),
            Map.entry("RemoteMCPClient", "Expose tools from a remote MCP server connection."),
            Map.entry("OpenAPITool", "Expose selected operations from an OpenAPI specification."));

    /**
     * Returns one entry per registry meta, in registry order. The plugin flag is true only for
     * CustomAgentToolMeta instances.
     */
    List<AgentToolTypeInfo> listTypes() {
        return AgentToolsRegistry.listMetas().stream()
                .map(meta -> new AgentToolTypeInfo(
                        meta.getType(),
                        purpose(meta),
                        meta instanceof CustomAgentToolMeta))
                .toList();
    }

    /**
     * Throws a validation exception for an unknown type name. The message lists every registered
     * type, sorted and comma-joined, e.g. "A, B, C".
     */
    Documentation document(String agentToolType) {
        val meta = AgentToolsRegistry.findMeta(agentToolType);
        if (meta == null) {
            val availableTypes = AgentToolsRegistry.listMetas().stream()
                    .map(AgentToolMeta::getType)
                    .sorted()
                    .collect(Collectors.joining(", "));
            throw new CobuildToolValidationException("Unknown agent tool type `%s`. Available types: %s"
                    .formatted(agentToolType, availableTypes));
        }
        return document(meta);
    }

    /**
     * Starts from the serialised output of meta.newParams(). For plugin tools it then adds
     * parameter documentation and overlays plugin defaults under config. The two general notes are
     * always present.
     */
    Documentation document(com.daltetra.dip.agents.tools.AgentToolMeta meta) {
        val defaultParams = JSON.toJsonObject(meta.newParams());
        var pluginParameters = List.<PluginParameterDocumentation>of();
        val notes = new ArrayList<String>();
        notes.add("Patch these fields below `/params`; inspect the current object with `get_agent_tool_settings` before editing it.");
        notes.add("Do not add fields that are absent from this documentation.");

        if (meta instanceof CustomAgentToolMeta customMeta) {
            pluginParameters = documentPluginParameters(customMeta);
            applyPluginDefaults(defaultParams, customMeta.getAgentDesc().params);
            // Only top-level plugin params are checked here, so a dynamic-choice flag on a
            // sub-parameter does not add this note.
            if (customMeta.getAgentDesc().params.stream().anyMatch(param -> Boolean.TRUE.equals(param.getChoicesFromPython))) {
                notes.add("Some plugin choices are computed dynamically. Use an exact user-provided value or ask the user to finish those fields in the DSS UI.");
            }
        }

        return new Documentation(
                meta.getType(),
                purpose(meta),
                JsonSchemaGenerator.generateSchema(meta.paramsClass(), false),
                defaultParams,
                pluginParameters,
                notes);
    }

    /**
     * A plugin tool's purpose falls back from description to label to type name, where blank means
     * null, empty or whitespace. A plugin without meta gets a fixed sentence instead.
     */
    private String purpose(com.daltetra.dip.agents.tools.AgentToolMeta meta) {
        if (meta instanceof CustomAgentToolMeta customMeta) {
            val agentMeta = customMeta.getAgentDesc().meta;
            if (agentMeta != null) {
                return StringUtils.defaultIfBlank(agentMeta.description,
                        StringUtils.defaultIfBlank(agentMeta.label, meta.getType()));
            }
            return "Plugin agent tool `%s`.".formatted(meta.getType());
        }
        return BUILT_IN_PURPOSES.getOrDefault(meta.getType(), "Agent tool type `%s`.".formatted(meta.getType()));
    }

    private List<PluginParameterDocumentation> documentPluginParameters(CustomAgentToolMeta meta) {
        val documentation = new ArrayList<PluginParameterDocumentation>();
        for (ParamDesc param : meta.getAgentDesc().params) {
            appendPluginParameter(documentation, "/params/config", param);
        }
        return documentation;
    }

    /**
     * Recursively flattens one parameter and its subParams into documentation entries. A separator
     * or an unnamed parameter is skipped together with all of its subParams. For example, with
     * parent "/params/config", an ARRAY "items" holding sub-parameter "name" yields
     * "/params/config/items" and "/params/config/items[]/name". Secret parameters get a null
     * default value.
     */
    private void appendPluginParameter(List<PluginParameterDocumentation> documentation, String parentPath, ParamDesc param) {
        if (param.type == ParamDesc.Type.SEPARATOR || StringUtils.isBlank(param.name)) {
            return;
        }
        val path = parentPath + "/" + param.name;
        documentation.add(new PluginParameterDocumentation(
                path,
                pluginParameterType(param.type),
                Boolean.TRUE.equals(param.mandatory),
                pluginParameterDescription(param),
                pluginAllowedValues(param),
                isSecretParameter(param) ? null : param.defaultValue == null ? null : JSON.toJsonElement(param.defaultValue),
                StringUtils.defaultIfBlank(param.visibilityCondition, null),
                Boolean.TRUE.equals(param.getChoicesFromPython)));
        if (param.subParams == null) {
            return;
        }
        // A null type keeps the plain path; switching on a null enum would throw
        // NullPointerException.
        val nestedPath = param.type == null ? path : switch (param.type) {
            case ARRAY, OBJECT_LIST -> path + "[]";
            default -> path;
        };
        for (ParamDesc subParam : param.subParams) {
            appendPluginParameter(documentation, nestedPath, subParam);
        }
    }

    /**
     * Falls back from description to label to name. Secret types get a suffix telling the agent
     * not to request the value in chat.
     */
    private String pluginParameterDescription(ParamDesc param) {
        var description = StringUtils.defaultIfBlank(param.description, StringUtils.defaultIfBlank(param.label, param.name));
        if (param.type == ParamDesc.Type.PASSWORD || param.type == ParamDesc.Type.CREDENTIAL_REQUEST) {
            description += " Do not ask the user to provide this secret in chat; leave it for DSS UI configuration.";
        }
        return description;
    }

    /**
     * Returns null rather than an empty list when there are no choices, and keeps only each
     * choice's value.
     */
    private @Nullable List<String> pluginAllowedValues(ParamDesc param) {
        if (param.selectChoices == null || param.selectChoices.isEmpty()) {
            return null;
        }
        return param.selectChoices.stream()
                .map(choice -> choice.value)
                .toList();
    }

    /**
     * Ensures defaultParams has an object under config, replacing a missing or non-object value
     * with an empty one. Top-level plugin defaults then overwrite any same-named config entries.
     * Defaults of nested subParams are not applied, and secret parameters are skipped.
     */
    private void applyPluginDefaults(JsonObject defaultParams, List<ParamDesc> params) {
        val config = defaultParams.has("config") && defaultParams.get("config").isJsonObject()
                ? defaultParams.getAsJsonObject("config")
                : new JsonObject();
        defaultParams.add("config", config);
        for (ParamDesc param : params) {
            if (StringUtils.isNotBlank(param.name) && param.defaultValue != null && !isSecretParameter(param)) {
                config.add(param.name, JSON.toJsonElement(param.defaultValue));
            }
        }
    }

    private boolean isSecretParameter(ParamDesc param) {
        return param.type == ParamDesc.Type.PASSWORD || param.type == ParamDesc.Type.CREDENTIAL_REQUEST;
    }

    /**
     * Maps a plugin parameter type to a JSON-like type label, with null mapped to "unknown". The
     * switch has no default branch, so it must name every ParamDesc.Type constant to compile.
     */
    private String pluginParameterType(ParamDesc.Type type) {
        if (type == null) {
            return "unknown";
        }
        return switch (type) {
            case STRING, SELECT, TEXTAREA, PASSWORD, COLUMN, COLUMN_VALUE, PROJECT, DATASET, DATASET_COLUMN,
                    CONNECTION, LLM, KNOWLEDGE_BANK, MANAGED_FOLDER, FOLDER, SAVED_MODEL, ML_SAVED_MODEL, MODEL,
                    SCENARIO, API_SERVICE, API_SERVICE_VERSION, BUNDLE, VISUAL_ANALYSIS, ML_TASK, CODE_ENV,
                    CLUSTER, PLUGIN, DATE, DATE_ONLY, DATETIME_WITH_TZ, DATETIME_WITHOUT_TZ,
                    MODEL_EVALUATION_STORE, EMAIL_TEMPLATE_TEXTAREA -> "string";
            case INT -> "integer";
            case DOUBLE -> "number";
            case DOUBLES -> "array<number>";
            case BOOLEAN -> "boolean";
            case ARRAY, OBJECT_LIST, KEY_VALUE_LIST, PRESETS -> "array<object>";
            case MAP, PRESET, USER_OR_GROUP -> "object";
            case STRINGS, MULTISELECT, COLUMNS, COLUMN_VALUES, DATASETS, DATASET_COLUMNS, CONNECTIONS -> "array<string>";
            case CREDENTIAL_REQUEST -> "string|object";
            case SEPARATOR -> "unknown";
        };
    }

    public record AgentToolTypeInfo(String agentToolType, String purpose, boolean plugin) {}
    /**
     * allowedValues is null when the parameter has no choices. defaultValue is null for secrets or
     * when no default is set. visibilityCondition is null when blank.
     */
    public record PluginParameterDocumentation(
            String path,
            String type,
            boolean required,
            String description,
            @Nullable List<String> allowedValues,
            @Nullable JsonElement defaultValue,
            @Nullable String visibilityCondition,
            boolean dynamicChoices) {}
    public record Documentation(
            String agentToolType,
            String purpose,
            JsonObject paramsSchema,
            JsonObject defaultParams,
            List<PluginParameterDocumentation> pluginParameters,
            List<String> notes) {}
}
