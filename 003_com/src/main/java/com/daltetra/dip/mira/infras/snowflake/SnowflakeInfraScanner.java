/*
 * Scans one Snowflake Cortex LLM connection for agents and adds each one it can describe to the
 * scan result as a candidate. scan loads the Cortex connection and the Snowflake connection it
 * points to inside a read transaction. It then opens one SQL wrapper, lists the agents, resolves a
 * Snowsight URL prefix and describes each agent. Each described agent becomes a
 * SnowflakeKnownAgent whose platform-declared configuration is parsed from its agent_spec JSON. A
 * failure on a single agent becomes a warning and skips that agent instead of failing the scan.
 * The JSON helpers look up keys by exact name first, then ignoring case, and tool input schemas
 * are fingerprinted with SHA-256 over key-sorted JSON.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentModel;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredAgentTool;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.infras.AgentProviderUrlBuilder;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance is bound to one auth context and one infra, and it reads the infra's connection
 * name and infra name during scan.
 */
public class SnowflakeInfraScanner extends InfraScanner {

    private final SnowflakeMiraInfra infra;
    /**
     * This field and transactionService are filled by the explicit autowire call in the
     * constructor, so they stay null until that call has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;

    public SnowflakeInfraScanner(AuthCtx authCtx, SnowflakeMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        // Injection happens here, after the fields are set, because instances are built with new
        // rather than by the container.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(@NonNull ScanResult result, @NonNull DamInfraScanResult scanResult) throws Exception {
        SnowflakeCortexLLMConnection cortexConnection;
        SnowflakeConnection snowflakeConnection;
        // The read transaction covers only the connection lookups and is closed before any SQL
        // work, so no transaction stays open during the slower Snowflake queries.
        try (Transaction transaction = transactionService.beginRead()) {
            cortexConnection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, SnowflakeCortexLLMConnection.class);
            // The Cortex connection's params name the Snowflake connection it runs on, which is
            // loaded as a second lookup.
            snowflakeConnection = connectionsDAO.getMandatoryConnectionAs(authCtx, cortexConnection.params.snowflakeConnection, SnowflakeConnection.class);
        }
        // Both timeout arguments take the Cortex connection's query timeout, and the wrapper is
        // closed when the scan block ends, including on abort.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(
                snowflakeConnection, authCtx, null, null, null, null,
                cortexConnection.params.networkSettings.queryTimeoutMS, cortexConnection.params.networkSettings.queryTimeoutMS
        )) {
            result.reportProgress("Listing Snowflake Cortex agents");
            // Nothing here catches a listing failure, so it ends the whole scan, unlike describe
            // failures further down, which are caught per agent.
            List<SnowflakeAgentUtils.SnowparkAgent> snowparkAgents = SnowflakeAgentUtils.listAgents_NT(sqlConnectionWrapper);
            String urlPrefix;
            // Resolving the prefix is optional: a thrown exception and a blank result both end as
            // a null prefix, and the scan then goes on without provider URLs.
            try {
                urlPrefix = SnowflakeAgentUtils.resolveSnowsightProviderUrlPrefix_NT(sqlConnectionWrapper);
                if (StringUtils.isBlank(urlPrefix)) {
                    urlPrefix = null;
                    logger.warnV("Could not resolve the Snowsight provider URL prefix because Snowflake returned no account or region");
                }
            } catch (Exception e) {
                urlPrefix = null;
                logger.warnV(e, "Could not resolve the Snowsight provider URL prefix during the Snowflake infrastructure scan");
            }
            // With no prefix, the result is asked to clear all stored provider URLs, and
            // setProviderUrl is never called later because that call is guarded by the same null
            // check.
            if (urlPrefix == null) {
                String warning = "Snowsight provider URLs could not be resolved; previously stored Snowflake provider URLs will be cleared.";
                scanResult.warnings.add(warning);
                result.reportProgress("Warning: " + warning);
                result.requestClearAllProviderUrls();
            }
            result.reportProgress("Snowflake Cortex listing returned " + snowparkAgents.size() + " agent(s); loading detailed metadata");

            // Only agents whose describe call succeeded reach this list, which the second loop
            // reads.
            List<SnowflakeAgentUtils.SnowflakeAgentWithDesc> snowflakeAgentWithDescs = new ArrayList<>();
            int processedAgentsCount = 0;
            int describedAgentsCount = 0;
            for (SnowflakeAgentUtils.SnowparkAgent snowparkAgent : snowparkAgents) {
                String agentRef = SnowflakeAgentUtils.buildAgentRef(snowparkAgent);
                processedAgentsCount++;
                try {
                    snowflakeAgentWithDescs.add(SnowflakeAgentUtils.describeAgent_NT(sqlConnectionWrapper, snowparkAgent));
                    describedAgentsCount++;
                } catch (Exception e) {
                    logger.warnV(
                            e,
                            "Could not load detailed metadata for Snowflake Cortex agent %s; skipping it",
                            agentRef
                    );
                    String warning = String.format(
                            "Detailed metadata could not be loaded for Snowflake Cortex agent %s.",
                            agentRef
                    );
                    scanResult.warnings.add(warning);
                    result.reportProgress("Warning: " + warning);
                } finally {
                    // Progress is throttled to the first agent, the last agent and every 25th one;
                    // for example, with 60 agents the reports come at 1, 25, 50 and 60.
                    if (processedAgentsCount == 1 || processedAgentsCount == snowparkAgents.size() || processedAgentsCount % 25 == 0) {
                        result.reportProgress(
                                "Processed Snowflake metadata for "
                                        + processedAgentsCount
                                        + "/"
                                        + snowparkAgents.size()
                                        + " agent(s); successfully loaded "
                                        + describedAgentsCount
                                        + " agent(s)"
                        );
                    }
                    // Running in finally, the abort check happens after every agent, whether its
                    // describe call succeeded or failed.
                    result.throwIfAborted();
                }
            }

            // Mapping starts only once every agent has been described, and a failure while mapping
            // one agent skips just that agent.
            for (SnowflakeAgentUtils.SnowflakeAgentWithDesc agent : snowflakeAgentWithDescs) {
                SnowflakeAgentUtils.SnowparkAgent snowparkAgent = agent.agent();
                String agentRef = SnowflakeAgentUtils.buildAgentRef(snowparkAgent);
                try {
                    SnowflakeKnownAgent knownAgent = new SnowflakeKnownAgent();
                    knownAgent.infrastructureName = infra.name;
                    // The id joins database, schema and name with double underscores; for example,
                    // SALES, PUBLIC and HELPER give SALES__PUBLIC__HELPER, while the display name
                    // uses the database and display name but not the schema.
                    knownAgent.id = snowparkAgent.databaseName() + "__" + snowparkAgent.schemaName() + "__" + snowparkAgent.name();
                    knownAgent.displayName = snowparkAgent.databaseName() + "__" + snowparkAgent.displayName();
                    knownAgent.snowflakeDatabase = snowparkAgent.databaseName();
                    knownAgent.snowflakeSchema = snowparkAgent.schemaName();
                    knownAgent.snowflakeName = snowparkAgent.name();
                    knownAgent.owner = snowparkAgent.owner();
                    knownAgent.comment = snowparkAgent.comment();
                    knownAgent.defaultVersionName = agent.defaultVersionName();
                    knownAgent.createdOn = snowparkAgent.createdOn();
                    // If buildPlatformDeclaredConfiguration throws, any warnings it already put in
                    // this local list are never reported, and the catch below adds a single skip
                    // warning instead.
                    List<String> platformMetadataWarnings = new ArrayList<>();
                    knownAgent.platformDeclaredConfiguration = buildPlatformDeclaredConfiguration(knownAgent, agent.agentSpec(), platformMetadataWarnings);
                    for (String warning : platformMetadataWarnings) {
                        scanResult.warnings.add(warning);
                        result.reportProgress("Warning: " + warning);
                    }
                    if (urlPrefix != null) {
                        String providerUrl = AgentProviderUrlBuilder.snowflake(
                                urlPrefix,
                                knownAgent.snowflakeDatabase,
                                knownAgent.snowflakeSchema,
                                knownAgent.snowflakeName
                        );
                        // Provider URLs are keyed by the same id that the candidate gets.
                        result.setProviderUrl(knownAgent.id, providerUrl);
                    }
                    // The candidate is added only after its configuration and provider URL have
                    // succeeded, so a skipped agent leaves no partial entry.
                    result.addCandidate(knownAgent);
                } catch (Exception e) {
                    logger.warnV(
                            e,
                            "Could not add Snowflake Cortex agent %s to the scan; skipping it",
                            agentRef
                    );
                    String warning = String.format(
                            "Snowflake Cortex agent %s could not be added to the scan results.",
                            agentRef
                    );
                    scanResult.warnings.add(warning);
                    result.reportProgress("Warning: " + warning);
                }
            }
        }
    }

    /**
     * Builds the configuration in three steps: identity and deployment fields from the agent, then
     * the orchestration model, then the tools. A missing spec or a blank default version gives an
     * early UNRESOLVED result. The model and tool sections each wrap any error in an
     * IllegalStateException naming the section, which makes scan skip the agent. Unknown tool
     * types and tools without a target only downgrade the configuration to PARTIAL.
     */
    static PlatformDeclaredSnowflakeAgentConfiguration buildPlatformDeclaredConfiguration(
            SnowflakeKnownAgent agent,
            JsonObject agentSpec,
            List<String> warnings
    ) {
        PlatformDeclaredSnowflakeAgentConfiguration configuration = new PlatformDeclaredSnowflakeAgentConfiguration();
        // The dotted reference, for example SALES.PUBLIC.HELPER, is also the agent name that
        // appears in tool warnings.
        configuration.platformConfigurationRef = String.join(".", agent.snowflakeDatabase, agent.snowflakeSchema, agent.snowflakeName);
        configuration.platformVersionId = agent.defaultVersionName;
        configuration.platformDatabaseName = agent.snowflakeDatabase;
        configuration.platformSchemaName = agent.snowflakeSchema;
        PlatformDeclaredSnowflakeDeploymentMetadata deployment = new PlatformDeclaredSnowflakeDeploymentMetadata();
        deployment.platformOwner = agent.owner;
        deployment.platformCreatedOn = agent.createdOn;
        deployment.platformComment = agent.comment;
        configuration.deployment = deployment;
        // The early return still keeps the identity and deployment fields, but it adds no models
        // and no tools.
        if (agentSpec == null || StringUtils.isBlank(agent.defaultVersionName)) {
            configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
            configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
            logger.warnV(
                    "Could not collect platform-declared metadata for Snowflake agent %s because DESCRIBE AGENT returned no %s; preserving the agent with unresolved platform metadata",
                    agent.id,
                    agentSpec == null ? "agent_spec" : "default_version_name"
            );
            return configuration;
        }

        try {
            JsonElement orchestration = null;
            // An absent or JSON-null models value counts as no models object, while any other
            // non-object value fails the models section.
            JsonElement modelsElement = agentSpec.get("models");
            if (modelsElement != null && !modelsElement.isJsonNull() && !modelsElement.isJsonObject()) {
                throw new IllegalArgumentException("models is not an object");
            }
            JsonObject models = modelsElement == null || modelsElement.isJsonNull() ? null : modelsElement.getAsJsonObject();
            if (models != null) {
                orchestration = models.get("orchestration");
            }
            // An orchestration value that is absent or null keeps the default reference auto,
            // which later gives AUTO selection mode.
            String modelRef = "auto";
            String modelName = null;
            String modelProvider = null;
            String modelVersion = null;
            if (orchestration != null && !orchestration.isJsonNull()) {
                if (orchestration.isJsonPrimitive() && orchestration.getAsJsonPrimitive().isString()) {
                    modelRef = orchestration.getAsString();
                } else if (orchestration.isJsonObject()) {
                    JsonObject modelObject = orchestration.getAsJsonObject();
                    // The reference prefers model, then name, id and ref, while the name prefers
                    // name, then model; so {"name":"x"} sets both the reference and the name to x.
                    modelRef = getFirstString(modelObject, "model", "name", "id", "ref");
                    modelName = getFirstString(modelObject, "name", "model");
                    modelProvider = getFirstString(modelObject, "provider");
                    modelVersion = getFirstString(modelObject, "version");
                } else {
                    throw new IllegalArgumentException("models.orchestration is neither a string nor an object");
                }
                // This rejects an empty orchestration string as well as an object that has none of
                // the reference keys, since getFirstString returns null for those.
                if (StringUtils.isBlank(modelRef)) {
                    throw new IllegalArgumentException("models.orchestration has no model reference");
                }
            }
            // A spec that parses always adds exactly one orchestration model, either from its own
            // orchestration entry or the auto default.
            PlatformDeclaredAgentModel model = new PlatformDeclaredAgentModel();
            model.platformModelRef = modelRef;
            model.platformModelName = modelName;
            model.platformModelProvider = modelProvider;
            model.platformModelVersion = modelVersion;
            model.role = PlatformDeclaredAgentModel.Role.ORCHESTRATION;
            // Selection is AUTO only when the reference equals auto ignoring case, so AUTO also
            // counts; any other reference is EXPLICIT.
            model.selectionMode = StringUtils.equalsIgnoreCase(modelRef, "auto")
                    ? PlatformDeclaredAgentModel.SelectionMode.AUTO
                    : PlatformDeclaredAgentModel.SelectionMode.EXPLICIT;
            configuration.models.add(model);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Could not collect platform-declared models from Snowflake agent_spec for agent " + agent.id,
                    e
            );
        }
        try {
            // Absent or null tools give an empty array and so zero tools, while a non-array value
            // fails the tools section.
            JsonElement toolsElement = agentSpec.get("tools");
            if (toolsElement != null && !toolsElement.isJsonNull() && !toolsElement.isJsonArray()) {
                throw new IllegalArgumentException("tools is not an array");
            }
            JsonArray tools = toolsElement == null || toolsElement.isJsonNull() ? new JsonArray() : toolsElement.getAsJsonArray();
            // Entries in tool_resources are keyed by tool name and matched further down by exact
            // name.
            JsonElement toolResourcesElement = agentSpec.get("tool_resources");
            if (toolResourcesElement != null && !toolResourcesElement.isJsonNull() && !toolResourcesElement.isJsonObject()) {
                throw new IllegalArgumentException("tool_resources is not an object");
            }
            JsonObject toolResources = toolResourcesElement == null || toolResourcesElement.isJsonNull()
                    ? null
                    : toolResourcesElement.getAsJsonObject();
            for (JsonElement toolElement : tools) {
                // A single non-object entry fails the whole tools section, and the tools already
                // parsed for this agent are dropped with it.
                if (!toolElement.isJsonObject()) {
                    throw new IllegalArgumentException("tool entry is not an object");
                }
                JsonObject toolEntry = toolElement.getAsJsonObject();
                // A tool may be nested under tool_spec or be flat, and a tool_spec that is not an
                // object falls back to the entry itself.
                JsonObject toolSpec = toolEntry.has("tool_spec") && toolEntry.get("tool_spec").isJsonObject()
                        ? toolEntry.getAsJsonObject("tool_spec")
                        : toolEntry;
                String toolName = getFirstString(toolSpec, "name", "id");
                if (StringUtils.isBlank(toolName)) {
                    throw new IllegalArgumentException("tool entry has no name or id");
                }
                PlatformDeclaredAgentTool tool = new PlatformDeclaredAgentTool();
                tool.platformToolRef = toolName;
                tool.platformToolName = toolName;
                tool.platformToolType = getFirstString(toolSpec, "type");
                tool.platformToolDescription = getFirstString(toolSpec, "description");
                // Types are compared in lower case, and a missing type becomes an empty string,
                // which is never in the set, so the tool counts as unknown.
                boolean isKnownToolType = KNOWN_TOOL_TYPES.contains(StringUtils.defaultString(tool.platformToolType).toLowerCase(Locale.ROOT));
                if (!isKnownToolType) {
                    tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                    tool.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                    // One unknown tool downgrades the whole configuration to PARTIAL, and nothing
                    // later sets it back.
                    configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                    configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                    String warning = String.format(
                            "Unknown Snowflake Cortex tool type '%s' for tool %s of agent %s; preserving the tool as unresolved platform metadata.",
                            StringUtils.defaultIfBlank(tool.platformToolType, "<missing>"),
                            toolName,
                            configuration.platformConfigurationRef
                    );
                    logger.warnV(warning);
                    warnings.add(warning);
                }
                JsonElement inputSchema = getIgnoreCase(toolSpec, "input_schema");
                if (inputSchema != null && !inputSchema.isJsonNull()) {
                    if (!inputSchema.isJsonObject()) {
                        throw new IllegalArgumentException("input_schema for " + toolName + " is not an object");
                    }
                    // Because keys are sorted first, schemas that differ only in key order give
                    // the same fingerprint, while a change in array order gives a different one.
                    byte[] digest = MessageDigest.getInstance("SHA-256")
                            .digest(canonicalizeJson(inputSchema).toString().getBytes(StandardCharsets.UTF_8));
                    // The fingerprint is the digest in URL-safe Base64 without padding, prefixed
                    // with sha256_.
                    tool.platformInputSchemaFingerprint = "sha256_" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
                }

                // Unlike most lookups here, the resource is found by exact key, so a resource
                // whose key differs from the tool name only in case is not matched.
                JsonElement resourceElement = toolResources == null ? null : toolResources.get(toolName);
                if (resourceElement != null && !resourceElement.isJsonNull()) {
                    PlatformDeclaredSnowflakeToolTarget target = new PlatformDeclaredSnowflakeToolTarget();
                    // A primitive resource value is itself the target reference, and the target
                    // type is inherited from the tool type.
                    if (resourceElement.isJsonPrimitive()) {
                        target.platformTargetType = tool.platformToolType;
                        target.platformTargetRef = resourceElement.getAsString();
                    } else if (resourceElement.isJsonObject()) {
                        JsonObject resource = resourceElement.getAsJsonObject();
                        target.platformTargetType = StringUtils.defaultIfBlank(getFirstString(resource, "type"), tool.platformToolType);
                        // The first non-blank string in this key order wins; for example,
                        // {"semantic_view":"A","name":"B"} gives A.
                        target.platformTargetRef = getFirstString(
                                resource,
                                "identifier", "semantic_view", "semantic_model_file",
                                "search_service", "name", "function", "warehouse", "service", "procedure",
                                "id", "ref",
                                "server", "server_url", "server_name",
                                "skill", "skill_id", "skill_name",
                                "agent", "agent_name"
                        );
                        // As a fallback, the reference is taken from
                        // execution_environment.warehouse when that is an object.
                        if (StringUtils.isBlank(target.platformTargetRef)) {
                            JsonElement executionEnvironmentElement = getIgnoreCase(resource, "execution_environment");
                            JsonObject executionEnvironment = executionEnvironmentElement == null || !executionEnvironmentElement.isJsonObject()
                                    ? null
                                    : executionEnvironmentElement.getAsJsonObject();
                            target.platformTargetRef = getFirstString(executionEnvironment, "warehouse");
                        }
                        // Built-in settings-only resources are accepted silently; otherwise the
                        // tool is unresolved. Only known tool types get a warning here, because
                        // unknown types were already warned about above.
                        if (StringUtils.isBlank(target.platformTargetRef)) {
                            if (!isTargetlessToolResource(tool.platformToolType, resource)) {
                                tool.resolutionStatus = PlatformDeclaredMetadataResolution.Status.UNRESOLVED;
                                tool.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                configuration.resolutionStatus = PlatformDeclaredMetadataResolution.Status.PARTIAL;
                                configuration.resolutionError = PlatformDeclaredMetadataResolution.Error.UNAVAILABLE;
                                if (isKnownToolType) {
                                    String warning = String.format(
                                            "Tool %s of type '%s' for Snowflake Cortex agent %s has no supported target in agent_spec; preserving the agent with partial platform metadata.",
                                            toolName,
                                            tool.platformToolType,
                                            configuration.platformConfigurationRef
                                    );
                                    logger.warnV(warning);
                                    warnings.add(warning);
                                }
                            }
                            // Whether the resource was settings-only or unresolved, a resource
                            // with no reference leaves the tool without a target.
                            target = null;
                        }
                    } else {
                        // Arrays and any other shapes fail the whole tools section.
                        throw new IllegalArgumentException("tool resource for " + toolName + " is neither a string nor an object");
                    }
                    if (target != null) {
                        tool.target = target;
                    }
                }
                // Tools are kept even when they are unresolved, so the tool count matches the
                // spec.
                configuration.tools.add(tool);
            }
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Could not collect platform-declared tools from Snowflake agent_spec for agent " + agent.id,
                    e
            );
        }
        return configuration;
    }

    /**
     * Returns the first listed field that holds a non-blank JSON string, trimmed. Fields with
     * non-string or blank values are skipped. A null object gives null.
     */
    private static String getFirstString(JsonObject object, String... names) {
        if (object == null) {
            return null;
        }
        for (String name : names) {
            // Each name is looked up ignoring case, so the order of names sets their priority, not
            // the key order in the object.
            JsonElement value = getIgnoreCase(object, name);
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && StringUtils.isNotBlank(value.getAsString())) {
                return StringUtils.trimToNull(value.getAsString());
            }
        }
        return null;
    }

    /**
     * Returns the value for an exact key if one is present, including a JSON null, and otherwise
     * the first entry whose key matches ignoring case, in the object's entry order.
     */
    private static JsonElement getIgnoreCase(JsonObject object, String name) {
        if (object == null) {
            return null;
        }
        JsonElement exactValue = object.get(name);
        if (exactValue != null) {
            return exactValue;
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (StringUtils.equalsIgnoreCase(entry.getKey(), name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    // Built-in tool types whose resource only carries settings, not a target object
    private static boolean isTargetlessToolResource(String toolType, JsonObject resource) {
        // The result is true only for these three types, compared in lower case, and only when
        // every key is type, max_results or permission_policy; an empty resource object also
        // qualifies, because allMatch is true for no entries.
        String normalizedToolType = StringUtils.defaultString(toolType).toLowerCase(Locale.ROOT);
        if (!(normalizedToolType.equals("web_search")
                || normalizedToolType.equals("code_execution")
                || normalizedToolType.equals("code_toolset_all"))) {
            return false;
        }
        return resource.entrySet().stream()
                .allMatch(entry -> StringUtils.equalsAnyIgnoreCase(
                        entry.getKey(),
                        "type", "max_results", "permission_policy"
                ));
    }

    // Recursively sorts object keys so that equivalent schemas produce the same fingerprint
    private static JsonElement canonicalizeJson(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject canonicalObject = new JsonObject();
            // Keys are sorted by natural String order, which is case-sensitive, and each value is
            // canonicalized in turn.
            element.getAsJsonObject().entrySet().stream()
                    .sorted(Comparator.comparing(entry -> entry.getKey()))
                    .forEach(entry -> canonicalObject.add(entry.getKey(), canonicalizeJson(entry.getValue())));
            return canonicalObject;
        }
        if (element.isJsonArray()) {
            // Array elements keep their order, because order is meaningful in JSON arrays.
            JsonArray canonicalArray = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                canonicalArray.add(canonicalizeJson(item));
            }
            return canonicalArray;
        }
        // Primitives and JSON null are returned as deep copies, so the canonical tree shares no
        // nodes with the spec.
        return element.deepCopy();
    }

    /**
     * The entries are lower case to match the lowercased type they are compared with.
     */
    private static final Set<String> KNOWN_TOOL_TYPES = Set.of(
            "agent_toolset", "code_execution", "code_toolset_all", "cortex_analyst_text_to_sql",
            "cortex_search", "data_to_chart", "generic", "web_search"
    );

    /**
     * The logger is static so the static build method can use it as well.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras.snowflake.scanner");
}
