/*
 * Abstract base for an agent known on some infrastructure, serialized polymorphically through the
 * type-to-subclass table below and carrying discovery state, canary, log-fetch, KPI, threshold,
 * risk and evaluation settings. Its tool catalog keeps each description from up to three sources,
 * and resolved() on tools and subtools flattens them with entered text first, then
 * platform-scanned, then inferred. mergeScannedFieldsFrom and mergePlatformScannedToolsFrom fold a
 * fresh scan into an existing agent, overwriting the display name and the scanned side of tool
 * data while leaving entered descriptions untouched. The taggable-base overrides and the
 * external-agent conversions throw here unless a subclass overrides them.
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
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Each type string is paired with the concrete subclass it stands for; the strings in
 * DIRECT_EXTERNAL_AGENT_COMPATIBLE_TYPES must match these spellings exactly to refer to the same
 * subclasses.
 */
@PolyJSON({
	@Mapping(type = "Agentforce", value = AgentforceKnownAgent.class),
	@Mapping(type = "AzureFoundry", value = AzureFoundryKnownAgent.class),
	@Mapping(type = "Daltetra", value = DaltetraKnownAgent.class),
	@Mapping(type = "Databricks", value = DatabricksKnownAgent.class),
	@Mapping(type = "MicrosoftCopilotStudio", value = MicrosoftCopilotStudioKnownAgent.class),
	@Mapping(type = "N8N", value = N8NKnownAgent.class),
	@Mapping(type = "OpenTelemetryReceiver", value = OpenTelemetryReceiverKnownAgent.class),
	@Mapping(type = "Snowflake", value = SnowflakeKnownAgent.class),
	@Mapping(type = "Vertex", value = VertexKnownAgent.class),
	@Mapping(type = "Bedrock", value = BedrockKnownAgent.class)
})
@UIModel
public abstract class KnownAgent extends TaggableObjectsService.TaggableObject {

	// A subset of the type strings from the mapping above, held as plain strings; List.of makes it
	// immutable, so it cannot be extended at runtime.
	@UIData
	public static final List<String> DIRECT_EXTERNAL_AGENT_COMPATIBLE_TYPES = List.of(
			"Agentforce",
			"AzureFoundry",
			"Daltetra",
			"Snowflake"
	);

	@JSON.FileTransient
	public String infrastructureName;
	@JSON.FileTransient
	public String id;

	public List<KnownAgentPermissions.KnownAgentPermissionItem> permissions = new ArrayList<>();

	public enum Source {
		SCANNED,
		MANUALLY_ADDED
	}

	// Agents default to SCANNED, so code that creates an agent by hand has to set MANUALLY_ADDED
	// itself.
	public Source source = Source.SCANNED;

	public String displayName;

	public enum State {
		DISCOVERED,
		IGNORED,
		MANAGED,
		ARCHIVED
	}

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

	@UIModel
	public static class MonitoringMetricThreshold {
		@UINullable public Double softThreshold;
		@UINullable public Double hardThreshold;
		public MonitoringThresholdDirection direction = MonitoringThresholdDirection.AT_OR_ABOVE;
		public boolean useInherited = false;

		/**
		 * Compares all four fields, using Objects.equals so two null thresholds count as equal;
		 * hashCode below hashes the same four fields, which keeps the two consistent.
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
			return Objects.hash(softThreshold, hardThreshold, direction, useInherited);
		}
	}

	@UIModel
	@PartOfPublicAPI
	public static class AgentRiskEvidence {
		@PartOfPublicAPI
		public enum Type {
			DOCUMENT,
			LINK,
			COMMENT
		}

		public String id;
		public Type type;
		public String title;
		@UINullable public String url;
		@UINullable public String comment;
		@UINullable public String documentFileName;
		@UINullable public String documentMimeType;
		public long createdAt;
		@UINullable public String createdBy;
	}

	@UIModel
	@PartOfPublicAPI
	public static class AgentRiskControlAssessment {
		public boolean implemented;
		public List<AgentRiskEvidence> evidences = new ArrayList<>();
	}

	@UIModel
	@PartOfPublicAPI
	public static class AgentRiskAssociation {
		public String riskId;
		public int likelihood;
		public int impact;
		public Map<String, AgentRiskControlAssessment> controls = new HashMap<>();
	}

	@UIModel
	@PartOfPublicAPI
	public static class AgentRiskSignOff {
		public long signedOffAt;
		public String signedOffBy;
	}

	@UIModel
	@PartOfPublicAPI
	public static class AgentRiskAssessment {
		public List<AgentRiskAssociation> associatedRisks = new ArrayList<>();
		@UINullable public AgentRiskSignOff signOff;
	}

	@UIModel
	public static class AgentEvaluationStoreSelection {
		public String contextProjectKey;
		public String projectKey;
		public String storeId;
	}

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

	public static class ResolvableString {
		public String platformScanned;
		public String entered;
		public String inferred;

		/**
		 * Picks the first non-null value in the order entered, platformScanned, inferred, so a
		 * user entry overrides the scan. For example, entered null, platformScanned "Search docs"
		 * and inferred "Lookup" gives "Search docs". Returns null when all three are null.
		 */
		public String resolved() {
			if (entered != null) return entered;
			if (platformScanned != null) return platformScanned;
			return inferred;
		}
	}

	public static class ToolCatalogSubtool {
		public String subtoolId;
		public ResolvableString description;
		public JsonObject dynamicFields = new JsonObject();
	}

	// Applies the same priority as ResolvableString to each top-level entry of a JSON object. An
	// object value with a non-null "entered", "platformScanned" or "inferred" member is replaced
	// by the first such member. An object with none of them is kept whole, and non-object values
	// are kept unchanged. For example, {"owner":{"platformScanned":"a","inferred":"b"},"n":3}
	// becomes {"owner":"a","n":3}. Only the top level is examined, and a null input yields an
	// empty object.
	private static JsonObject resolveDynamicFields(JsonObject unresolved) {
		JsonObject resolved = new JsonObject();
		if (unresolved == null)
			return resolved;

		for (Map.Entry<String, JsonElement> entry : unresolved.entrySet()) {
			String topLevelKey = entry.getKey();
			JsonElement topLevelValue = entry.getValue();
			if (topLevelValue instanceof JsonObject) {
				var topLevelValueObj = (JsonObject)topLevelValue;
				JsonElement resolvedValue;
				// A member that is present but holds JSON null is skipped, so
				// {"entered":null,"inferred":"x"} resolves to "x".
				if (topLevelValueObj.has("entered") && !topLevelValueObj.get("entered").isJsonNull()) {
					resolvedValue = topLevelValueObj.get("entered");
				} else if (topLevelValueObj.has("platformScanned") && !topLevelValueObj.get("platformScanned").isJsonNull()) {
					resolvedValue = topLevelValueObj.get("platformScanned");
				} else if (topLevelValueObj.has("inferred") && !topLevelValueObj.get("inferred").isJsonNull()) {
					resolvedValue = topLevelValueObj.get("inferred");
				} else {
					resolvedValue = topLevelValueObj;
				}
				resolved.add(topLevelKey, resolvedValue);
			} else {
				resolved.add(topLevelKey, entry.getValue());
			}
		}
		return resolved;
	}

	public enum Type {
		MCP,
		CODE_EXECUTION,
		WEB_BROWSE,
		WEB_SEARCH,
		OTHER,
	}

	public static class ToolCatalogTool {
		public Type type;
		public String toolId;
		public String mcpServerId;
		public String mcpServerURL;
		public ResolvableString description;
		public JsonObject dynamicFields = new JsonObject();
		public List<ToolCatalogSubtool> subtools = new ArrayList<>();

		/**
		 * Builds a flattened copy in which each ResolvableString becomes its resolved string and a
		 * missing description stays null. Each subtool is resolved the same way, in the original
		 * order. subtools is iterated directly, so it must not be null here.
		 */
		public ToolCatalogResolvedTool resolved() {
			var resolved = new ToolCatalogResolvedTool();
			resolved.type = this.type;
			resolved.toolId = this.toolId;
			resolved.mcpServerId = this.mcpServerId;
			resolved.mcpServerURL = this.mcpServerURL;
			resolved.description = this.description == null ? null : this.description.resolved();
			resolved.dynamicFields = resolveDynamicFields(dynamicFields);
			for (var subtool: subtools) {
				var resolvedSubtool = new ToolCatalogResolvedSubtool();
				resolvedSubtool.subtoolId = subtool.subtoolId;
				resolvedSubtool.description = subtool.description == null ? null : subtool.description.resolved();
				resolvedSubtool.dynamicFields = resolveDynamicFields(subtool.dynamicFields);
				resolved.subtools.add(resolvedSubtool);
			}
			return resolved;
		}
	}

	// The editable catalog; resolvedTools and mergePlatformScannedToolsFrom both work on this
	// list.
	public List<ToolCatalogTool> tools = new ArrayList<>();

	public static class ToolCatalogResolvedSubtool {
		public String subtoolId;
		public String description;
		public JsonObject dynamicFields = new JsonObject();
	}

	public static class ToolCatalogResolvedTool {
		public Type type;
		public String toolId;
		public String mcpServerId;
		public String mcpServerURL;
		public String description;
		public JsonObject dynamicFields = new JsonObject();
		public List<ToolCatalogResolvedSubtool> subtools = new ArrayList<>();
	}

	// Stream.toList returns an unmodifiable list, so callers cannot add to the result. Unlike the
	// merge method, this does not guard against tools being null.
	public List<ToolCatalogResolvedTool> resolvedTools() {
		return tools.stream().map(ToolCatalogTool::resolved).toList();
	}

	// Scratch record that gathers what every platform declaration with the same tool name
	// contributes before it is compared with the catalog.
	private static class PlatformScannedCatalogTool {
		String description;
		Type type;
		String mcpServerURL;
	}

	// Returns true only when the catalog gained a tool or an existing tool's scanned description,
	// type or MCP URL changed. A null configuration or a null tool list returns false and leaves
	// the catalog untouched.
	public boolean mergePlatformScannedToolsFrom(PlatformDeclaredAgentConfiguration activeConfiguration) {
		if (activeConfiguration == null || activeConfiguration.tools == null)
			return false;

		if (tools == null)
			tools = new ArrayList<>();

		// Insertion order is kept so new tools are appended to the catalog in the order the
		// platform declared them.
		Map<String, PlatformScannedCatalogTool> declaredToolsById = new LinkedHashMap<>();
		for (PlatformDeclaredAgentTool declaredTool: activeConfiguration.tools) {
			// Declarations with no usable name are dropped, since the name becomes the catalog
			// toolId.
			if (declaredTool == null || StringUtils.isBlank(declaredTool.platformToolName))
				continue;
			var toolId = declaredTool.platformToolName;
			var description = StringUtils.trimToNull(declaredTool.platformToolDescription);
			// Several declarations with one name collapse into one entry. The first non-null
			// trimmed description wins, and the entry becomes MCP if any of them is a remote_mcp
			// target.
			var declaredCatalogTool = declaredToolsById.computeIfAbsent(toolId, ignored -> new PlatformScannedCatalogTool());
			if (declaredCatalogTool.description == null)
				declaredCatalogTool.description = description;
			// The match ignores case, so "REMOTE_MCP" counts too; the first non-blank target
			// reference is kept as the server URL.
			if (declaredTool.target instanceof PlatformDeclaredBedrockToolTarget bedrockTarget
					&& StringUtils.equalsIgnoreCase("remote_mcp", bedrockTarget.platformTargetType)) {
				declaredCatalogTool.type = Type.MCP;
				if (declaredCatalogTool.mcpServerURL == null)
					declaredCatalogTool.mcpServerURL = StringUtils.trimToNull(bedrockTarget.platformTargetRef);
			}
		}

		// putIfAbsent means that when the catalog holds duplicate ids, only the first of those
		// tools is updated. Tools with a null id never match a declaration.
		Map<String, ToolCatalogTool> catalogToolsById = new LinkedHashMap<>();
		for (ToolCatalogTool tool: tools) {
			if (tool != null && tool.toolId != null)
				catalogToolsById.putIfAbsent(tool.toolId, tool);
		}

		boolean updated = false;
		for (var entry: declaredToolsById.entrySet()) {
			var catalogTool = catalogToolsById.get(entry.getKey());
			var declaredTool = entry.getValue();
			// A tool not yet in the catalog is created from the scan alone, with no entered or
			// inferred description.
			if (catalogTool == null) {
				catalogTool = new ToolCatalogTool();
				catalogTool.toolId = entry.getKey();
				catalogTool.type = declaredTool.type;
				catalogTool.mcpServerURL = declaredTool.mcpServerURL;
				if (declaredTool.description != null) {
					catalogTool.description = new ResolvableString();
					catalogTool.description.platformScanned = declaredTool.description;
				}
				tools.add(catalogTool);
				catalogToolsById.put(catalogTool.toolId, catalogTool);
				updated = true;
				continue;
			}

			// The scanned description is overwritten whenever it differs, even with null when the
			// platform no longer declares one. entered and inferred are left alone, so a user's
			// text still wins in resolved().
			var previousPlatformScanned = catalogTool.description == null ? null : catalogTool.description.platformScanned;
			if (!Objects.equals(previousPlatformScanned, declaredTool.description)) {
				if (catalogTool.description == null)
					catalogTool.description = new ResolvableString();
				catalogTool.description.platformScanned = declaredTool.description;
				updated = true;
			}
			// Type and URL are only overwritten with non-null values, so a tool that stops being
			// declared as remote_mcp keeps its earlier MCP type and URL.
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

	// scanned must not be null. displayName is copied even when the scanned one is null, while
	// this agent's own platformDeclaredConfiguration is not replaced. The change flag from the
	// tool merge is discarded.
	public void mergeScannedFieldsFrom(KnownAgent scanned) {
		this.displayName = scanned.displayName;
		mergePlatformScannedToolsFrom(scanned.platformDeclaredConfiguration);
	}

	// Agent discovery & management
	public State state;

	public static enum PlatformOperationalMetricsFetchDisabledReason {
		REMOTE_DSS_VERSION_UNKNOWN,
		REMOTE_DSS_VERSION_TOO_OLD,
	}

	public Boolean includeInCanaryScan = false;

	// Per-agent canary query overrides
	public boolean overrideCanaryInfraSettings;
	public String canaryQuestionOverride;
	public Integer canaryQueryTimeoutSeconds;

	@UINullable
	@ScanManaged
	public @Nullable PlatformDeclaredAgentConfiguration platformDeclaredConfiguration;

	public String interactionsDatasetId;
	public String conversationsDatasetId;

	// Each reason carries the user-facing message stored in its message field.
	public enum LogFetchDisabledReason {
		UNSUPPORTED_AGENT_TYPE("Log fetch is not supported for this agent type."),
		NO_FETCHABLE_LOG_SOURCE("No interaction-logging dataset was resolved during the last infrastructure scan. Check logging on the remote DSS node and rescan the infrastructure."),
		MISSING_REQUIRED_PLATFORM_METADATA("Required platform metadata for log fetch is missing. Rescan the infrastructure.");

		public final String message;

		LogFetchDisabledReason(String message) {
			this.message = message;
		}
	}

	// Defaults to an empty string rather than null.
	public String targetDatasetId = "";
	public boolean scheduledLogFetchEnabled = false;
	public boolean scheduledOperationalMetricsFetchEnabled = false;

	public enum ScheduledFetchPostAction {
		DO_NOTHING,
		BUILD_DOWNSTREAM,
		RUN_SCENARIO
	}
	// Defaults to DO_NOTHING, so no post-fetch action runs until one is chosen.
	public ScheduledFetchPostAction scheduledFetchPostAction = ScheduledFetchPostAction.DO_NOTHING;
	public String scheduledFetchScenarioId;

	public List<AgentBusinessKPI> businessKPIs = new ArrayList<>();
	public String mainBusinessKPIId;

	// Monitoring metric thresholds
	public Map<String, MonitoringMetricThreshold> monitoringMetricThresholds = new java.util.LinkedHashMap<>();

	public JsonObject dynamicFields = new JsonObject();

	public AgentRiskAssessment riskAssessment = new AgentRiskAssessment();
	public AgentEvaluationMonitoringConfig agentEvaluationMonitoring = new AgentEvaluationMonitoringConfig();
	public boolean enableTopicModeling;
	public String topicModelingFamily;
	public String questionsAnswersDatasetId;
	public String modeledTopicsRawDatasetId;
	public String modeledTopicsAggregatedDatasetId;

	// This default throws UnsupportedOperationException naming the runtime subclass, so only
	// subclasses that override it can be converted.
	public String toExternalAgentType(AbstractMiraInfra miraInfra) {
		throw new UnsupportedOperationException("toExternalAgentType is not implemented for " + this.getClass().getSimpleName());
	}

	public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra miraInfra) {
		throw new UnsupportedOperationException("toExternalAgentConfig is not implemented for " + this.getClass().getSimpleName());
	}

	// knownAgent must not be null. A blank display name falls back to the id; for example,
	// displayName "  " with id "a1" gives "a1" (id: a1) with the first a1 in quotes.
	public static String describeAgent(KnownAgent knownAgent) {
		return String.format("\"%s\" (id: %s)", StringUtils.defaultIfBlank(knownAgent.displayName, knownAgent.id), knownAgent.id);
	}

	// This and the five overrides after it throw Error rather than an exception, so a catch of
	// Exception will not hide a call through the taggable interface.
	@Override
	public ITaggingService.TaggableType getTaggableType() {
		throw new Error("should not be called");
	}

	@Override
	public String getProjectKey() {
		throw new Error("should not be called");
	}

	@Override
	public String getId() {
		throw new Error("should not be called");
	}

	@Override
	public void setProjectKey(String projectKey) {
		throw new Error("should not be called");
	}

	@Override
	public void setId(String id) {
	  	throw new Error("should not be called");
	}

	@Override
	public String getDisplayName() {
		throw new Error("should not be called");
	}
}
