/*
 * Edits a chart already shown in a conversation by reading its stored artifact, merging a partial
 * chart-definition patch, and displaying the result under the chart ID returned by the display
 * service. The artifact chooses the data path: one with a persisted source table is rebuilt from
 * those explicit values, otherwise data is recomputed from the artifact's dataset. Both paths
 * validate against a context-token lease acquired for EDIT_CHAT_CHART, enforce rendering
 * discriminators, and defer display, and execute returns the new ID with its markdown.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildEditChatChartTool extends CobuildTool<CobuildEditChatChartTool.Request, CobuildEditChatChartTool.Result> {

    public static final String TOOL_NAME = "edit_chat_chart";
    /**
     * Ignores unknown properties so extra fields in a persisted table do not fail parsing.
     */
    private static final ObjectMapper TABLE_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public record Request(
			@JsonSchemaDoc("ID from the returned chartMarkdown of the chart to edit")
			@NotBlank String chatChartId,
			@JsonSchemaDoc("Token returned by get_chart_generation_context for EDIT_CHAT_CHART")
			@NotBlank String contextToken,
			@JsonSchemaDoc("Changed chart-definition fields. Unspecified fields are preserved from the existing chat chart.")
			@NotNull ObjectNode chartDef
	) {}

	/**
	 * chartMarkdown is always derived from the new chart ID, not from the edited one.
	 */
	public record Result(String chatChartId, String chartMarkdown) {}

    /**
     * Requires only READ_CONF and read access to project content, since nothing saved in the
     * project is modified.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Use this whenever the user asks to change a chart already displayed in this chat. It creates a new chart with the requested changes. Use the chatChartId from the prior create_chat_chart result and provide only changed chartDef fields. IMPORTANT: Always return the new chartMarkdown in the final response";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
			return List.of(
                    Privileges.ProjectLevelPrivilegeType.READ_CONF
            );
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildEditChatChartTool();
        }
    };

    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired private CobuildChartGenerationContextTokenService contextTokenService;
    @Autowired private CobuildChartColumnsResolver chartColumnsResolver;
    @Autowired private CobuildChartDataService chartDataService;
    @Autowired private CobuildChartChatDisplayService chartDisplayService;

	@Override
	public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
		// Transient lifecycle with only a start message; no completion message is built from the
		// result.
		return createTransientLifecycle(translate(context, "COBUILD.ACTIVITY.EDIT_CHAT_CHART.STARTED", "**Editing** chart in chat"));
	}

	@Override
	public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
		// This tool emits no analytics event.
		return CobuildWt1Event.NO_EVENT;
	}

	@Override
	public Result execute(ToolExecutionContext context, Request request) throws Exception {
		// The ID is trimmed so surrounding whitespace still finds the artifact.
		var chartId = request.chatChartId().trim();
		JsonObject artifact;
		try {
			artifact = conversationUIStoreService.getChartArtifact(context.authCtx(), context.projectKey(), context.conversationId(), chartId);
		} catch (IllegalArgumentException e) {
			// A lookup failure signalled with IllegalArgumentException becomes a validation error
			// keeping its message.
			throw new CobuildToolValidationException(e.getMessage());
		}
		// A missing chartDef, or one that is not a JSON object, is rejected before parsing.
		if (!(artifact.get("chartDef") instanceof JsonObject existingChartDefObject)) {
			throw new CobuildToolValidationException("Chat chart has no valid chart definition: " + chartId);
		}
		ChartDef existingChartDef;
		try {
			// Any parse failure yields the same message as a missing definition.
			existingChartDef = JSON.parse(existingChartDefObject, ChartDef.class);
		} catch (Exception e) {
			throw new CobuildToolValidationException("Chat chart has no valid chart definition: " + chartId);
		}
		// Merging happens before the token is acquired, so an artifact with a bad definition fails
		// without using the lease.
		var chartDef = CobuildDatasetChartUtils.preserveIdentity(
				CobuildChartDefParser.mergeChartDefPatch(existingChartDef, request.chartDef()),
				existingChartDef);
		// The edit requires a context token acquired for EDIT_CHAT_CHART.
		var tokenLease = contextTokenService.acquire(context, request.contextToken(), CobuildGetChartGenerationContextTool.TargetAction.EDIT_CHAT_CHART);
		tokenLease.validateChartDef(chartDef);
		// The mere presence of the "chatChartSourceTable" key selects the explicit-values path,
		// whatever the dataset fields hold.
		var newChartId = artifact.has("chatChartSourceTable")
				? displayValuesChart(context, artifact, chartDef, tokenLease)
				: displayDatasetChart(context, artifact, chartDef, tokenLease);
		return new Result(newChartId, CobuildChartChatDisplayService.chartMarkdown(newChartId));
	}

	/**
	 * Rebuilds the chart from the persisted explicit-values table, validating the lease with no
	 * dataset name. The result is displayed as not savable, with no dataset and no usable columns,
	 * and the original source table is passed along.
	 */
	private String displayValuesChart(ToolExecutionContext context, JsonObject artifact, ChartDef chartDef, CobuildChartGenerationContextTokenService.Lease tokenLease) throws Exception {
		tokenLease.validateDataset(null);
		var sourceTable = artifact.getAsJsonObject("chatChartSourceTable");
		CobuildCreateChatChartTool.ExplicitValuesTable table;
		try {
			table = TABLE_MAPPER.readValue(sourceTable.toString(), CobuildCreateChatChartTool.ExplicitValuesTable.class);
		} catch (JsonProcessingException e) {
			throw new CobuildToolValidationException("This chat chart has invalid persisted source data; recreate it with a chart tool before editing");
		}
		// Parsing can succeed yet leave the table or its columns or rows null, so these are
		// checked separately.
		if (table == null || table.rawDataColumns() == null || table.rows() == null) {
			throw new CobuildToolValidationException("This chat chart has invalid persisted source data; recreate it with a chart tool before editing");
		}
		// Every table column must be used by the merged definition; otherwise the unused columns
		// are listed and the edit fails.
		var unusedColumns = CobuildExplicitValuesChartBuilder.unusedTableColumns(chartDef, table);
		if (!unusedColumns.isEmpty()) {
			throw new CobuildToolValidationException("Unused explicit-value table columns: " + unusedColumns);
		}
		var pivotResponse = CobuildExplicitValuesChartBuilder.build(chartDef, table);
		// Discriminators are enforced after the pivot response is built, immediately before
		// display, as on the dataset path.
		CobuildChatChartDefaults.enforceChartRenderingDiscriminators(chartDef);
		return chartDisplayService.deferChartDisplay(context, chartDef, pivotResponse, false, null, null, sourceTable);
	}

	/**
	 * Recomputes chart data from the artifact's dataset after checking that dataset against the
	 * lease, then displays it with the dataset's usable columns.
	 */
	private String displayDatasetChart(ToolExecutionContext context, JsonObject artifact, ChartDef chartDef, CobuildChartGenerationContextTokenService.Lease tokenLease) throws Exception {
        // A missing key and a blank name are both rejected by the check that follows.
        String datasetName = artifact.has("datasetName") ? artifact.get("datasetName").getAsString() : null;
		if (StringUtils.isBlank(datasetName)) {
			throw new CobuildToolValidationException("This chat chart has no editable source data; recreate it with a chart tool before editing");
		}
		tokenLease.validateDataset(datasetName);
		var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(context.authCtx(), context.projectKey(), datasetName);
        var pivotResponse = chartDataService.computePivotResponse(context, datasetName, chartDef, executionContext);
		CobuildChatChartDefaults.enforceChartRenderingDiscriminators(chartDef);
		// The new chart is savable only when the artifact has "savableChart" set to true; an
		// absent flag means not savable.
		return chartDisplayService.deferChartDisplay(context, chartDef, pivotResponse, artifact.has("savableChart") && artifact.get("savableChart").getAsBoolean(), datasetName, chartColumnsResolver.resolveUsableColumns(context.authCtx(), executionContext));
    }
}
