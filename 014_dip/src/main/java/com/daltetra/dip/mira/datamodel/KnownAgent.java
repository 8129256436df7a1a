/*
 * Models one agent known to the platform as polymorphic JSON, with the concrete subclass picked
 * through the type names in the @PolyJSON mappings. It holds identity, ownership, lifecycle,
 * canary, dataset, risk, evaluation, review, topic-modeling and monitoring settings, plus a
 * per-agent tool catalog. A scan result flows through mergeScannedFieldsFrom, which copies the
 * display name and merges platform-declared tools into the catalog, stamping them with the scan
 * time. resolvedTools flattens each stored tool by choosing, per value, the entered, then
 * platform-scanned, then inferred source. resetInferredToolCatalog bumps a revision counter and
 * drops catalog entries known only from traces.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.azure.AzureFoundryKnownAgent;
import com.daltetra.dip.mira.infras.bedrock.BedrockKnownAgent;
import com.daltetra.dip.mira.infras.bedrock.PlatformDeclaredBedrockToolTarget;
import com.daltetra.dip.mira.infras.databricks.DatabricksKnownAgent;
import com.daltetra.dip.mira.infras.daltetra.DaltetraKnownAgent;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioKnownAgent;
import com.daltetra.dip.mira.infras.n8n.N8NKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceKnownAgent;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeKnownAgent;
import com.daltetra.dip.mira.infras.vertex.VertexKnownAgent;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Each Mapping pairs a concrete subclass with the type name that identifies it in the polymorphic
 * JSON, so a new agent subclass needs its own entry here.
 */
@PolyJSON({
    @Mapping(value = AgentforceKnownAgent.class, type = "Agentforce"),
    @Mapping(value = AzureFoundryKnownAgent.class, type = "AzureFoundry"),
    @Mapping(value = DaltetraKnownAgent.class, type = "Daltetra"),
    @Mapping(value = DatabricksKnownAgent.class, type = "Databricks"),
    @Mapping(value = MicrosoftCopilotStudioKnownAgent.class, type = "MicrosoftCopilotStudio"),
    @Mapping(value = N8NKnownAgent.class, type = "N8N"),
    @Mapping(value = OpenTelemetryReceiverKnownAgent.class, type = "OpenTelemetryReceiver"),
    @Mapping(value = SnowflakeKnownAgent.class, type = "Snowflake"),
    @Mapping(value = VertexKnownAgent.class, type = "Vertex"),
    @Mapping(value = BedrockKnownAgent.class, type = "Bedrock")
})
@UIModel
public abstract class KnownAgent extends TaggableObjectsService.TaggableObject {

    @JSON.FileTransient
    public String infrastructureName;

    @JSON.FileTransient
    public String id;

    // Starts empty rather than null, so callers can append without a null check.
    public List<KnownAgentPermissions.KnownAgentPermissionItem> permissions = new ArrayList<>();

    /** How the agent became known: scanned from its platform, observed, or manually added. */
    public enum Source {
        SCANNED, OBSERVED, MANUALLY_ADDED
    }

    /** See {@link Source} */
    public Source source = Source.SCANNED;

    public String displayName;

    /**
     * Owner of the agent (user or group). May be null.
     */
    @Nullable @UINullable
    public UserOrGroupRef agentOwner;

    public enum State {
        DISCOVERED,
        IGNORED,
        MANAGED,
        ARCHIVED
    }
    // Has no default, so a freshly constructed agent has a null state until one is assigned.
    public State state;

    // Falls back to the id when displayName is null, empty or whitespace; for example, displayName
    // " " and id "a1" give "a1" in quotes followed by (id: a1). A null agent throws
    // NullPointerException.
    public static String describeAgent(KnownAgent agent) {
        return String.format("\"%s\" (id: %s)", StringUtils.defaultIfBlank(agent.displayName, agent.id), agent.id);
    }

    /**
     * Current activation state of the agent in its platform, updated from the result of a
     * platform activation action.
     */
    @ScanManaged
    public PlatformActivationState platformActivationState = PlatformActivationState.UNKNOWN;

    // Agent evaluation options
    public Boolean includeInCanaryScan = false;
    /** Set on agents created since the inclusion in the platform uptime test follows the infrastructure. */
    public boolean inheritCanaryScanFromInfra;

    /**
     * When true, the agent uses the overrides below for canary queries.
     */
    public boolean overrideCanaryInfraSettings;

    /**
     * Optional per-agent canary test question.
     */
    public String canaryQuestionOverride;

    /**
     * Optional per-agent timeout (seconds) used for canary queries.
     */
    public Integer canaryQueryTimeoutSeconds;

    /** Agent configuration as declared by the platform. */
    @ScanManaged @Nullable @UINullable public PlatformDeclaredAgentConfiguration platformDeclaredConfiguration;

    public String targetDatasetId;
    public String conversationsDatasetId;
    public String conversationTraitsDatasetId;

    public String toolInferenceRecipeId;

    public enum PlatformOperationalMetricsFetchDisabledReason {
        REMOTE_DSS_VERSION_UNKNOWN, REMOTE_DSS_VERSION_TOO_OLD
    }

    // Each constant carries the text shown to the user in message; several of them tell the user
    // to rescan the platform.
    public enum LogFetchDisabledReason {
        UNSUPPORTED_AGENT_TYPE("Log fetch is not supported for this agent type."),
        NO_FETCHABLE_LOG_SOURCE("Agent logging is not enabled for this agent in the remote DSS instance. If you recently enabled it, rescan the platform to take it into account."),
        MISSING_REQUIRED_PLATFORM_METADATA("Required platform metadata for log fetch is missing. Rescan the platform."),
        AZURE_FOUNDRY_NO_APPLICATION_INSIGHTS("No Application Insights resource is connected to this Foundry project. Log collection is unavailable. Connect a resource in Azure Foundry, then rescan the platform."),
        AZURE_FOUNDRY_AMBIGUOUS_APPLICATION_INSIGHTS("Multiple Application Insights resources are connected to this Foundry project. The log source could not be determined."),
        AZURE_FOUNDRY_INVALID_APPLICATION_INSIGHTS("The Application Insights connection does not provide a usable resource ID. Check the connection in Azure Foundry, then rescan the platform."),
        AZURE_FOUNDRY_APPLICATION_INSIGHTS_ACCESS_DENIED("Could not read this project's Application Insights connections. Check the Azure connection permissions, then rescan the platform."),
        AZURE_FOUNDRY_APPLICATION_INSIGHTS_DISCOVERY_FAILED("Could not determine this project's Application Insights log source. Retry the platform scan."),
        AZURE_FOUNDRY_APPLICATION_INSIGHTS_NOT_SCANNED("The Application Insights log source has not been resolved. Rescan the platform.");

        public final String message;
        LogFetchDisabledReason(String message) {
            this.message = message;
        }
    }

    /**
     * For infras with conversationsDatasetId, fetch the conversations data from the platform to the dataset automatically.
     */
    public boolean autoUpdateConversationDataset = true;
    // Defaults to true, like autoUpdateConversationDataset, whereas the scheduled fetch flags
    // below default to false.
    public boolean autoUpdateConversationTraitsDataset = true;

    /**
     * For infras that support logs, allow scheduled fetching.
     */
    public boolean scheduledLogFetchEnabled = false;

    public boolean scheduledOperationalMetricsFetchEnabled = false;

    // Both lists start empty; nothing in this class links alertConfigurations to the alert ids
    // held in risk evidence.
    public List<BusinessKPI> businessKPIs = new ArrayList<>();
    public List<AlertConfiguration> alertConfigurations = new ArrayList<>();

    // Dynamic values that can't be expressed using known fields.
    public JsonObject dynamicFields = new JsonObject();
    
    // One control's status for a risk: a flag plus the supporting evidence, which starts as an
    // empty list.
    @UIModel
    @PartOfPublicAPI
    public static class AgentRiskControlAssessment {
        public boolean implemented;
        public List<AgentRiskEvidence> evidences = new ArrayList<>();
    }

    @UIModel
    @PartOfPublicAPI
    public static class AgentRiskEvidence {
        /**
         * Only title, type and createdAt are non-nullable in the UI model; createdAt is a
         * primitive long, so it reads 0 when never set.
         */
        public String id;
        
        @PartOfPublicAPI
        public enum Type { DOCUMENT, LINK, COMMENT, ALERT }
        public Type type;
        
        public String title;
        @UINullable public String url;
        @UINullable public String comment;
        @UINullable public String alertConfigurationId;
        @UINullable public String documentFileName;
        @UINullable public String documentMimeType;
        public long createdAt;
        @UINullable public String createdBy;
    }

    // likelihood and impact are plain ints that default to 0, with no range enforced here.
    // controls is a HashMap keyed by string, so its iteration order is not stable.
    @UIModel @PartOfPublicAPI
    public static class AgentRiskAssociation {
        public String riskId;
        public int likelihood;
        public int impact;
        public Map<String, AgentRiskControlAssessment> controls = new HashMap<>();
    }

    // signOff is nullable and nothing in this class clears it when associatedRisks changes.
    @UIModel @PartOfPublicAPI
    public static class AgentRiskAssessment {
        public List<AgentRiskAssociation> associatedRisks = new ArrayList<>();
        @UINullable public AgentRiskSignOff signOff;
    }

    @UIModel
    @PartOfPublicAPI
    public static class AgentRiskSignOff {
        public long signedOffAt;
        public String signedOffBy;
    }

    // Initialised so every agent carries an assessment object, even with no risks.
    public AgentRiskAssessment riskAssessment = new AgentRiskAssessment();

    @UIModel
    public static class AgentEvaluationStoreSelection {
        public String contextProjectKey;
        public String projectKey;
        public String storeId;
    }

    // A metric is identified by metricId together with the project key and id of the store it
    // comes from.
    @UIModel
    public static class AgentEvaluationMetricSelection {
        public String displayName;
        public String metricId;
        public String storeProjectKey;
        public String storeId;
    }

    @UIModel
    public static class AgentEvaluationMonitoringConfig {
        public List<AgentEvaluationStoreSelection> selectedEvaluationStores = new ArrayList<>();
        public List<AgentEvaluationMetricSelection> selectedMetrics = new ArrayList<>();
    }
    
    /**
     * Reference to an agent review.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AgentReviewReference {
        public String projectKey;
        public String agentReviewId;
    }

    public List<AgentReviewReference> agentReviews = new ArrayList<>();

    /**
     * Enables scheduled agent review generation for this agent.
     */
    public boolean scheduledAgentReviewsEnabled;

    /**
     * Login of the user the agent reviews run as.
     */
    @UINullable
    public String agentReviewRunAsUserLogin;

    /** External agent IDs used for agent review computations. */
    public Map<String, String> agentReviewExternalAgentIds = new LinkedHashMap<>();

    // Bedrock agents qualify as type AGENT, or as AGENT_CORE with kind HARNESS, or kind RUNTIME
    // using the HTTP protocol. Databricks agents qualify when their type is set and its enum name
    // is in EXTERNAL_AGENT_COMPATIBLE_TYPES. Vertex agents qualify when a framework is set.
    // Agentforce, Azure Foundry, Daltetra and Snowflake agents always qualify. Any other subclass,
    // such as N8N, Copilot Studio or OpenTelemetry receiver agents, returns false.
    public boolean supportsExternalAgent() {
        // Example: AGENT_CORE with kind RUNTIME and a non-HTTP protocol returns false, and so does
        // a null bedrockAgentType.
        if (this instanceof BedrockKnownAgent agent) {
            return agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT ||
                    (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT_CORE &&
                            (agent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.HARNESS ||
                                    (agent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME &&
                                            agent.agentCoreRuntimeProtocol == BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP)));
        }
        if (this instanceof DatabricksKnownAgent databricksAgent) {
            // The null check must come first because name() is called on the enum; the match is by
            // constant name, not by enum identity.
            return databricksAgent.databricksAgentType != null && 
                DatabricksKnownAgent.EXTERNAL_AGENT_COMPATIBLE_TYPES.contains(databricksAgent.databricksAgentType.name());
        }
        if (this instanceof VertexKnownAgent vertexAgent) {
            return vertexAgent.vertexAgentFramework != null;
        }
        return this instanceof AgentforceKnownAgent
                || this instanceof AzureFoundryKnownAgent
                || this instanceof DaltetraKnownAgent
                || this instanceof SnowflakeKnownAgent;
    }

    // Non-null by default, with empty store and metric selections.
    public AgentEvaluationMonitoringConfig agentEvaluationMonitoring = new AgentEvaluationMonitoringConfig();

    public boolean enableTopicModeling;

    /** Model family used for topic modeling. */
    public String topicModelingFamily;

    public String questionsAnswersDatasetId;
    public String modeledTopicsRawDatasetId;
    public String modeledTopicsAggregatedDatasetId;

    // Flattened form of ToolCatalogSubtool produced by ToolCatalogTool.resolved: a single
    // description string and resolved dynamic fields.
    public static class ToolCatalogResolvedSubtool {
        /** Last timestamp at which the subtool was manually added to tools catalog. Can be blank */
        @Nullable @UINullable
        public Long manuallyConfiguredAt;
        /** Timestamp at which the subtool was observed in the last scan */
        @Nullable @UINullable
        public Long lastSeenInConfigurationAt;
        /** Timestamp at which the subtool was used in an event */
        @Nullable @UINullable
        public Long lastSeenInTracesAt;
        
        public String subtoolId;
        public String description;
        public JsonObject dynamicFields = new JsonObject();
    }

    // Keeps one value from each of three sources side by side, so a scan can refresh
    // platformScanned without losing a value the user entered.
    public static class ResolvableString {
        public String platformScanned;
        public String entered;
        public String inferred;

        /**
         * Priority is entered, then platformScanned, then inferred, and only null falls through,
         * so a blank entered value still wins. Example: entered null, platformScanned "A",
         * inferred "B" gives "A". All three null gives null.
         */
        public String resolved() {
            if (this.entered != null) {
                return this.entered;
            } else if (this.platformScanned != null) {
                return this.platformScanned;
            } else {
                return this.inferred;
            }
        }
    }

    // Applies the same entered, platformScanned, inferred priority to each top-level entry of a
    // JSON object. Only the top level is resolved; deeper objects are kept as they are. A null
    // input gives an empty object. Example: {"x":{"entered":null,"inferred":3},"y":5} becomes
    // {"x":3,"y":5}.
    private static JsonObject resolveDynamicFields(JsonObject unresolved) {
        JsonObject resolved = new JsonObject();
        if (unresolved == null) return resolved;
        for (var entry : unresolved.entrySet()) {
            String topLevelKey = entry.getKey();
            JsonElement topLevelValue = entry.getValue();
            if (topLevelValue instanceof JsonObject topLevelValueObj) {
                JsonElement resolvedValue;
                // A key that is present but holds JSON null counts as absent, so the next source
                // is tried.
                if (topLevelValueObj.has("entered") && !topLevelValueObj.get("entered").isJsonNull()) {
                    resolvedValue = topLevelValueObj.get("entered");
                } else if (topLevelValueObj.has("platformScanned") && !topLevelValueObj.get("platformScanned").isJsonNull()) {
                    resolvedValue = topLevelValueObj.get("platformScanned");
                } else if (topLevelValueObj.has("inferred") && !topLevelValueObj.get("inferred").isJsonNull()) {
                    resolvedValue = topLevelValueObj.get("inferred");
                } else {
                    // An object with none of the three keys set is an ordinary nested value, so it
                    // is kept whole; an object such as {"entered":null} is also kept whole.
                    resolvedValue = topLevelValueObj;
                }
                resolved.add(topLevelKey, resolvedValue);
            } else {
                // Primitives, arrays and JSON null are copied under the same key without change.
                resolved.add(topLevelKey, entry.getValue());
            }
        }
        return resolved;
    }

    // Flattened, read-only view of a ToolCatalogTool; it has no ResolvableString, so it cannot be
    // merged back.
    public static class ToolCatalogResolvedTool {
        /** Last timestamp at which the tool was manually added to tools catalog. Can be blank */
        @Nullable @UINullable
        public Long manuallyConfiguredAt;
        /** Timestamp at which the tool was observed in the last scan */
        @Nullable @UINullable
        public Long lastSeenInConfigurationAt;
        /** Timestamp at which the tool was used in an event */
        @Nullable @UINullable
        public Long lastSeenInTracesAt;

        public Type type;

        public String toolId;
        public String mcpServerId;
        public String mcpServerURL;
        public String description;

        public JsonObject dynamicFields = new JsonObject();

        public List<ToolCatalogResolvedSubtool> subtools = new ArrayList<>();
    }

    // Tool kinds. Of these, mergePlatformScannedToolsFrom only ever sets MCP; the other kinds come
    // from elsewhere.
    public enum Type {
        MCP,
        CODE_EXECUTION,
        WEB_BROWSE,
        WEB_SEARCH,
        OTHER
    }

    // Points at a tool by toolId and, optionally, at one of its subtools; subtoolId is nullable.
    public static class ToolCatalogEntryRef {
        public String toolId;
        @Nullable @UINullable
        public String subtoolId;
    }

    // Stored form of a subtool. Its description keeps all three sources.
    public static class ToolCatalogSubtool {
        /** Last timestamp at which the subtool was manually added to tools catalog. Can be blank */
        @Nullable @UINullable
        public Long manuallyConfiguredAt;
        /** Timestamp at which the subtool was observed in the last scan */
        @Nullable @UINullable
        public Long lastSeenInConfigurationAt;
        /** Timestamp at which the subtool was used in an event */
        @Nullable @UINullable
        public Long lastSeenInTracesAt;

        public String subtoolId;
        public ResolvableString description;

        public JsonObject dynamicFields = new JsonObject();
    }

    // Stored form of a catalog tool. The three timestamps record how the tool became known
    // (manually, from configuration, from traces), and resetInferredToolCatalog relies on them to
    // tell trace-only entries apart.
    public static class ToolCatalogTool {
        /** Last timestamp at which the tool was manually added to tools catalog. Can be blank */
        @Nullable @UINullable
        public Long manuallyConfiguredAt;
        /** Timestamp at which the tool was observed in the last scan */
        @Nullable @UINullable
        public Long lastSeenInConfigurationAt;
        /** Timestamp at which the tool was used in an event */
        @Nullable @UINullable
        public Long lastSeenInTracesAt;

        public Type type;

        /** Identifies the tool itself. */
        public String toolId;
        /** MCP server ID for MCP tools */
        public String mcpServerId;
        /** MCP server URL for MCP tools */
        public String mcpServerURL;
        public ResolvableString description;

        public JsonObject dynamicFields = new JsonObject();

        public List<ToolCatalogSubtool> subtools = new ArrayList<>();

        /**
         * Builds a new flattened object. It copies the timestamps and ids, resolves the
         * description (null stays null) and the dynamic fields, then converts each subtool in list
         * order.
         */
        public ToolCatalogResolvedTool resolved() {
            ToolCatalogResolvedTool resolved = new ToolCatalogResolvedTool();
            resolved.manuallyConfiguredAt = this.manuallyConfiguredAt;
            resolved.lastSeenInConfigurationAt = this.lastSeenInConfigurationAt;
            resolved.lastSeenInTracesAt = this.lastSeenInTracesAt;
            resolved.type = this.type;
            resolved.toolId = this.toolId;
            resolved.mcpServerId = this.mcpServerId;
            resolved.mcpServerURL = this.mcpServerURL;
            resolved.description = this.description == null ? null : this.description.resolved();
            resolved.dynamicFields = KnownAgent.resolveDynamicFields(this.dynamicFields);
            for (ToolCatalogSubtool subtool : this.subtools) {
                ToolCatalogResolvedSubtool resolvedSubtool = new ToolCatalogResolvedSubtool();
                resolvedSubtool.manuallyConfiguredAt = subtool.manuallyConfiguredAt;
                resolvedSubtool.lastSeenInConfigurationAt = subtool.lastSeenInConfigurationAt;
                resolvedSubtool.lastSeenInTracesAt = subtool.lastSeenInTracesAt;
                resolvedSubtool.subtoolId = subtool.subtoolId;
                resolvedSubtool.description = subtool.description == null ? null : subtool.description.resolved();
                resolvedSubtool.dynamicFields = KnownAgent.resolveDynamicFields(subtool.dynamicFields);
                resolved.subtools.add(resolvedSubtool);
            }
            return resolved;
        }
    }

    // Catalog in insertion order; mergePlatformScannedToolsFrom appends new tools at the end and
    // replaces the list if it is null.
    public List<ToolCatalogTool> tools = new ArrayList<>();

    // Of the methods here, only resetInferredToolCatalog increments it; merges leave it unchanged.
    public long toolCatalogRevision;

    // Increments the revision even when nothing is removed. It first drops subtools known only
    // from traces (lastSeenInTracesAt set, no manual or configuration timestamp). It then drops
    // tools that are trace-only in the same sense and have no subtools left. Entries with no
    // timestamps at all are kept. Example: a trace-only tool whose only subtool is manually
    // configured survives.
    public void resetInferredToolCatalog() {
        this.toolCatalogRevision++;
        // An explicit Iterator is used so that it.remove() can delete tools during iteration
        // without a ConcurrentModificationException.
        Iterator<ToolCatalogTool> it = this.tools.iterator();
        while (it.hasNext()) {
            ToolCatalogTool tool = it.next();
            // Subtools are pruned before the tool test so that a tool whose subtools were all
            // trace-only becomes removable in the same pass.
            tool.subtools.removeIf(s -> s.lastSeenInTracesAt != null && s.manuallyConfiguredAt == null && s.lastSeenInConfigurationAt == null);
            if (tool.lastSeenInTracesAt != null && tool.manuallyConfiguredAt == null && tool.lastSeenInConfigurationAt == null && tool.subtools.isEmpty()) {
                it.remove();
            }
        }
    }

    public List<ToolCatalogResolvedTool> resolvedTools() {
        // Stream.toList returns an unmodifiable list, so callers cannot add to the result.
        return this.tools.stream().map(ToolCatalogTool::resolved).toList();
    }

    // Gathers, per platform tool name, everything the declared configuration says before it is
    // compared with the catalog.
    private static class PlatformScannedCatalogTool {
        String description;
        Type type;
        String mcpServerURL;
    }

    // Returns true only if the catalog changed. It does nothing and returns false when the
    // configuration or its tool list is null. It never removes catalog tools missing from the scan
    // and never touches entered or inferred descriptions. Type and MCP URL are only overwritten
    // with non-null values, but the scanned description can be cleared.
    public boolean mergePlatformScannedToolsFrom(PlatformDeclaredAgentConfiguration activeConfiguration, long scanTimestamp) {
        if (activeConfiguration == null || activeConfiguration.tools == null) {
            return false;
        }

        if (this.tools == null) {
            this.tools = new ArrayList<>();
        }

        // LinkedHashMap keeps declaration order, so new tools are appended in the order the
        // platform lists them.
        Map<String, PlatformScannedCatalogTool> declaredToolsById = new LinkedHashMap<>();
        for (PlatformDeclaredAgentTool declaredTool : activeConfiguration.tools) {
            // Declared tools with a null, empty or whitespace-only name cannot be keyed and are
            // skipped.
            if (declaredTool == null || StringUtils.isBlank(declaredTool.platformToolName)) {
                continue;
            }
            String toolId = declaredTool.platformToolName;
            // trimToNull turns a whitespace-only description into null, so it cannot block a later
            // duplicate's description.
            String description = StringUtils.trimToNull(declaredTool.platformToolDescription);
            PlatformScannedCatalogTool declaredCatalogTool = declaredToolsById.computeIfAbsent(
                toolId,
                ignored -> new PlatformScannedCatalogTool()
            );
            // When the platform declares the same name twice, the first non-null description is
            // kept.
            if (declaredCatalogTool.description == null) {
                declaredCatalogTool.description = description;
            }
            // The target type is matched case-insensitively, so "REMOTE_MCP" also counts. Only
            // Bedrock remote MCP targets set a type here; other declared tools leave it null.
            if (declaredTool.target instanceof PlatformDeclaredBedrockToolTarget bedrockTarget
                && StringUtils.equalsIgnoreCase("remote_mcp", bedrockTarget.platformTargetType)) {
                declaredCatalogTool.type = Type.MCP;
                if (declaredCatalogTool.mcpServerURL == null) {
                    declaredCatalogTool.mcpServerURL = StringUtils.trimToNull(bedrockTarget.platformTargetRef);
                }
            }
        }

        // If the catalog holds duplicate toolIds, only the first is indexed and updated. Null
        // entries and null ids are skipped.
        Map<String, ToolCatalogTool> catalogToolsById = new LinkedHashMap<>();
        for (ToolCatalogTool tool : this.tools) {
            if (tool == null || tool.toolId == null) {
                continue;
            }
            catalogToolsById.putIfAbsent(tool.toolId, tool);
        }

        boolean updated = false;
        for (Map.Entry<String, PlatformScannedCatalogTool> declaredEntry : declaredToolsById.entrySet()) {
            ToolCatalogTool catalogTool = catalogToolsById.get(declaredEntry.getKey());
            PlatformScannedCatalogTool declaredTool = declaredEntry.getValue();
            // A new tool gets only the configuration timestamp; its manual and trace timestamps
            // stay null, and it gets a description object only when one was declared.
            if (catalogTool == null) {
                catalogTool = new ToolCatalogTool();
                catalogTool.toolId = declaredEntry.getKey();
                catalogTool.lastSeenInConfigurationAt = scanTimestamp;
                catalogTool.type = declaredTool.type;
                catalogTool.mcpServerURL = declaredTool.mcpServerURL;
                if (declaredTool.description != null) {
                    catalogTool.description = new ResolvableString();
                    catalogTool.description.platformScanned = declaredTool.description;
                }
                this.tools.add(catalogTool);
                catalogToolsById.put(catalogTool.toolId, catalogTool);
                updated = true;
                continue;
            }

            // Objects.equals handles the boxed, possibly null timestamp. Merging again with the
            // same scanTimestamp does not count as a change.
            if (!Objects.equals(catalogTool.lastSeenInConfigurationAt, scanTimestamp)) {
                catalogTool.lastSeenInConfigurationAt = scanTimestamp;
                updated = true;
            }

            // Only the platform-scanned part is compared, because entered and inferred values
            // belong to other sources.
            String previousPlatformScanned = catalogTool.description == null
                ? null
                : catalogTool.description.platformScanned;
            // Example: stored platformScanned "Search docs" with no declared description sets
            // platformScanned to null and reports a change; resolved() then falls back to inferred
            // unless an entered value exists.
            if (!Objects.equals(previousPlatformScanned, declaredTool.description)) {
                if (catalogTool.description == null) {
                    catalogTool.description = new ResolvableString();
                }
                catalogTool.description.platformScanned = declaredTool.description;
                updated = true;
            }

            // A scan that declares no type leaves an existing type in place instead of clearing
            // it; the MCP URL below follows the same rule.
            if (declaredTool.type != null && catalogTool.type != declaredTool.type) {
                catalogTool.type = declaredTool.type;
                updated = true;
            }
            if (declaredTool.mcpServerURL != null && !Objects.equals(catalogTool.mcpServerURL, declaredTool.mcpServerURL)) {
                catalogTool.mcpServerURL = declaredTool.mcpServerURL;
                updated = true;
            }
        }

        return updated;
    }

    // Overwrites displayName even when the scanned one is null, uses the current wall-clock time
    // as the scan timestamp and discards the merge result. No other scanned field is copied here.
    public void mergeScannedFieldsFrom(KnownAgent scanned) {
        displayName = scanned.displayName;
        mergePlatformScannedToolsFrom(scanned.platformDeclaredConfiguration, System.currentTimeMillis());
    }

    /** Overwrites the activation state with the result of a platform activation action. */
    public boolean applyPlatformActivationResult(KnownAgent result) {
        // The comparison runs before the assignment, so the return value says whether the state
        // actually changed.
        boolean changed = this.platformActivationState != result.platformActivationState;
        this.platformActivationState = result.platformActivationState;
        return changed;
    }

    public String toExternalAgentType(AbstractMiraInfra infra) {
        // The base implementation throws, and the message names the runtime subclass through
        // getSimpleName.
        throw new UnsupportedOperationException(
                "toExternalAgentType is not implemented for " + this.getClass().getSimpleName());
    }

    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        throw new UnsupportedOperationException(
                "toExternalAgentConfig is not implemented for " + this.getClass().getSimpleName());
    }

    // Each TaggableObject accessor throws Error rather than an exception, so handlers that catch
    // Exception will not absorb these calls.
    @Override
    public ITaggingService.TaggableType getTaggableType() { throw new Error("should not be called"); }
    @Override
    public String getProjectKey() { throw new Error("should not be called"); }
    @Override
    public String getId() { throw new Error("should not be called"); }
    @Override
    public void setProjectKey(String projectKey) { throw new Error("should not be called"); }
    @Override
    public void setId(String id) { throw new Error("should not be called"); }
    @Override
    public String getDisplayName() { throw new Error("should not be called"); }

    // mode has no default, and nothing in this class enforces which of inlineKPI, id or datasetId
    // is filled for each mode.
    public static class AgentBusinessKPI {
        public enum Mode {
            INLINE,
            REFERENCE
        }

        public Mode mode;
        public String id;
        public BusinessKPI inlineKPI;
        public String datasetId;
    }

    // Both thresholds are nullable, and direction defaults to AT_OR_ABOVE. equals and hashCode
    // compare all four fields by value, so two separately built thresholds with the same settings
    // are equal.
    @UIModel
    public static class MonitoringMetricThreshold {
        @UINullable public Double softThreshold;
        @UINullable public Double hardThreshold;
        public MonitoringThresholdDirection direction = MonitoringThresholdDirection.AT_OR_ABOVE;
        public boolean useInherited = false;

        /**
         * Objects.equals on Double uses Double.equals, so two NaN thresholds are equal while 0.0
         * and -0.0 are not.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof MonitoringMetricThreshold)) return false;
            var otherThreshold = (MonitoringMetricThreshold) other;
            return this.useInherited == otherThreshold.useInherited &&
                    this.direction == otherThreshold.direction &&
                    Objects.equals(this.softThreshold, otherThreshold.softThreshold) &&
                    Objects.equals(this.hardThreshold, otherThreshold.hardThreshold);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, which keeps the two consistent for
            // use in sets and as map keys.
            return Objects.hash(softThreshold, hardThreshold, direction, useInherited);
        }
    }

    public enum ScheduledFetchPostAction {
        DO_NOTHING,
        BUILD_DOWNSTREAM,
        RUN_SCENARIO
    }
    // Defaults to DO_NOTHING; scheduledFetchScenarioId is a separate field that this class does
    // not check against the chosen action.
    public ScheduledFetchPostAction scheduledFetchPostAction = ScheduledFetchPostAction.DO_NOTHING;
    public String scheduledFetchScenarioId;
    // Plain id string; nothing here checks that it matches an entry in businessKPIs.
    public String mainBusinessKPIId;

    // Monitoring metric thresholds
    public Map<String, MonitoringMetricThreshold> monitoringMetricThresholds = new java.util.LinkedHashMap<>();
}
