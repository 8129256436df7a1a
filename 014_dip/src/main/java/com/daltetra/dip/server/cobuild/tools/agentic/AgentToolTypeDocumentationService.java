/*
 * Describes the agent tool types registered in AgentToolsRegistry, both as a list and as
 * documentation for a single type. Each type gets a one-line purpose. Plugin tools take it from
 * their descriptor's description, label or type name, and built-in tools from a fixed table keyed
 * by type name. document assembles a parameters schema, default parameters and editing notes. For
 * plugin tools it also flattens the parameter descriptors into path-addressed entries and merges
 * non-secret top-level defaults into the config object; password and credential-request defaults
 * are left out of both.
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

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public final class AgentToolTypeDocumentationService {
    /**
     * Keys must equal meta.getType() exactly; a built-in type missing here falls back to a generic
     * sentence in purpose.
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
        Map.entry("OpenAPITool", "Expose selected operations from an OpenAPI specification.")
    );

    /**
     * Order follows AgentToolsRegistry.listMetas(); the plugin flag is true exactly for
     * CustomAgentToolMeta instances.
     */
    List<AgentToolTypeInfo> listTypes() {
        return AgentToolsRegistry.listMetas().stream()
            .map(meta -> new AgentToolTypeInfo(
                meta.getType(),
                purpose(meta),
                meta instanceof CustomAgentToolMeta
            ))
            .toList();
    }

    /**
     * An unknown type name fails with a message listing every registered type in alphabetical
     * order.
     */
    Documentation document(String agentToolType) {
        var meta = AgentToolsRegistry.findMeta(agentToolType);
        if (meta == null) {
            String availableTypes = AgentToolsRegistry.listMetas().stream()
                .map(AgentToolMeta::getType)
                .sorted()
                .collect(Collectors.joining(", "));
            throw new CobuildToolValidationException(
                "Unknown agent tool type `%s`. Available types: %s".formatted(agentToolType, availableTypes));
        }
        return document(meta);
    }

    /**
     * defaultParams starts from the params object's own defaults. For plugin tools, the plugin
     * defaults are merged into its config object before it is returned.
     */
    Documentation document(AgentToolMeta meta) {
        JsonObject defaultParams = JSON.toJsonObject(meta.newParams());
        List<PluginParameterDocumentation> pluginParameters = List.of();
        List<String> notes = new ArrayList<>();
        notes.add("Patch these fields below `/params`; inspect the current object with `get_agent_tool_settings` before editing it.");
        notes.add("Do not add fields that are absent from this documentation.");

        if (meta instanceof CustomAgentToolMeta customMeta) {
            pluginParameters = documentPluginParameters(customMeta);
            applyPluginDefaults(defaultParams, customMeta.getAgentDesc().params);
            // getChoicesFromPython is compared with Boolean.TRUE, so a null value counts as false.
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
            notes
        );
    }

    /**
     * For a plugin whose descriptor has meta, the order is description, then label, then type
     * name. Example: a blank description and label "Weather" give "Weather". A plugin without meta
     * gets a generic sentence.
     */
    private String purpose(AgentToolMeta meta) {
        if (meta instanceof CustomAgentToolMeta customMeta) {
            if (customMeta.getAgentDesc().meta != null) {
                return StringUtils.defaultIfBlank(
                    customMeta.getAgentDesc().meta.description,
                    StringUtils.defaultIfBlank(customMeta.getAgentDesc().meta.label, meta.getType())
                );
            }
            return "Plugin agent tool `%s`.".formatted(meta.getType());
        }

        return BUILT_IN_PURPOSES.getOrDefault(meta.getType(), "Agent tool type `%s`.".formatted(meta.getType()));
    }

    private List<PluginParameterDocumentation> documentPluginParameters(CustomAgentToolMeta meta) {
        var documentation = new ArrayList<PluginParameterDocumentation>();
        // Top-level plugin parameters are placed under /params/config.
        for (ParamDesc param : meta.getAgentDesc().params) {
            appendPluginParameter(documentation, "/params/config", param);
        }
        return documentation;
    }

    /**
     * Appends one entry per named, non-separator parameter, then recurses into its sub-parameters.
     * Example: ARRAY parameter "rows" yields /params/config/rows, and its child "id" yields
     * /params/config/rows[]/id.
     */
    private void appendPluginParameter(List<PluginParameterDocumentation> documentation, String parentPath, ParamDesc param) {
        // Returning here also drops the sub-parameters of skipped parameters, since the recursion
        // comes later.
        if (param.type == ParamDesc.Type.SEPARATOR || StringUtils.isBlank(param.name)) {
            return;
        }

        String path = parentPath + "/" + param.name;
        // Null mandatory and getChoicesFromPython values count as false, a blank
        // visibilityCondition becomes null, and secret parameters get no default.
        documentation.add(new PluginParameterDocumentation(
            path,
            pluginParameterType(param.type),
            Boolean.TRUE.equals(param.mandatory),
            pluginParameterDescription(param),
            pluginAllowedValues(param),
            isSecretParameter(param) || param.defaultValue == null ? null : JSON.toJsonElement(param.defaultValue),
            StringUtils.defaultIfBlank(param.visibilityCondition, null),
            Boolean.TRUE.equals(param.getChoicesFromPython)
        ));

        if (param.subParams != null) {
            // Children of list-valued parameters get a [] suffix so their path refers to each
            // element.
            String childPathPrefix = switch (param.type) {
                case ARRAY, OBJECT_LIST -> path + "[]";
                default -> path;
            };
            for (ParamDesc subParam : param.subParams) {
                appendPluginParameter(documentation, childPathPrefix, subParam);
            }
        }
    }

    private String pluginParameterDescription(ParamDesc param) {
        // Falls back from description to label, then to name; name is non-blank here because blank
        // names were skipped earlier.
        String description = StringUtils.defaultIfBlank(param.description, StringUtils.defaultIfBlank(param.label, param.name));
        if (param.type == ParamDesc.Type.PASSWORD || param.type == ParamDesc.Type.CREDENTIAL_REQUEST) {
            description += " Do not ask the user to provide this secret in chat; leave it for DSS UI configuration.";
        }
        return description;
    }

    /**
     * Null when no choices are declared; otherwise the choice values in declared order.
     */
    private @Nullable List<String> pluginAllowedValues(ParamDesc param) {
        if (param.selectChoices == null || param.selectChoices.isEmpty()) {
            return null;
        }
        return param.selectChoices.stream().map(choice -> choice.value).toList();
    }

    /**
     * Reuses an existing config object, or replaces a missing or non-object config with a new one,
     * then sets plugin defaults key by key, overwriting same-named entries. Only top-level
     * parameters are applied, not sub-parameters.
     */
    private void applyPluginDefaults(JsonObject defaultParams, List<ParamDesc> params) {
        JsonObject config = defaultParams.has("config") && defaultParams.get("config").isJsonObject()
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
     * A null type is handled before the switch, because switching on a null enum throws
     * NullPointerException. The switch expression has no default, so every Type constant must be
     * listed for it to compile.
     */
    private String pluginParameterType(ParamDesc.Type type) {
        if (type == null) {
            return "unknown";
        }
        return switch (type) {
            case STRING, SELECT, TEXTAREA, PASSWORD, COLUMN, COLUMN_VALUE, PROJECT, DATASET, DATASET_COLUMN,
                 CONNECTION, LLM, KNOWLEDGE_BANK, MANAGED_FOLDER, FOLDER, SAVED_MODEL, ML_SAVED_MODEL, MODEL,
                 SCENARIO, API_SERVICE, API_SERVICE_VERSION, BUNDLE, VISUAL_ANALYSIS, ML_TASK, CODE_ENV, CLUSTER,
                 PLUGIN, DATE, DATE_ONLY, DATETIME_WITH_TZ, DATETIME_WITHOUT_TZ,
                 MODEL_EVALUATION_STORE, EMAIL_TEMPLATE_TEXTAREA -> "string";
            case STRINGS, MULTISELECT, COLUMNS, COLUMN_VALUES, DATASETS, DATASET_COLUMNS, CONNECTIONS ->
                "array<string>";
            case INT -> "integer";
            case DOUBLE -> "number";
            case DOUBLES -> "array<number>";
            case BOOLEAN -> "boolean";
            case MAP, PRESET, USER_OR_GROUP -> "object";
            case ARRAY, OBJECT_LIST, KEY_VALUE_LIST, PRESETS -> "array<object>";
            case CREDENTIAL_REQUEST -> "string|object";
            case SEPARATOR -> "unknown";
        };
    }

    public record AgentToolTypeInfo(String agentToolType, String purpose, boolean plugin) {}

    public record Documentation(
        String agentToolType,
        String purpose,
        JsonObject paramsSchema,
        JsonObject defaultParams,
        List<PluginParameterDocumentation> pluginParameters,
        List<String> notes
    ) {}

    /**
     * Path uses slash-separated segments, with [] marking list elements; the nullable fields are
     * null when a value is absent.
     */
    public record PluginParameterDocumentation(
        String path,
        String type,
        boolean required,
        String description,
        @Nullable List<String> allowedValues,
        @Nullable JsonElement defaultValue,
        @Nullable String visibilityCondition,
        boolean dynamicChoices
    ) {}
}
