/*
 * Changes a chart already shown in a chat by merging a partial chart definition onto the stored
 * chart artifact and displaying the result under a new chat chart ID. The stored artifact decides
 * the data source: if it holds a chatChartSourceTable, the pivot is rebuilt from those explicit
 * values; otherwise it is recomputed from the artifact's dataset. A context token bound to
 * EDIT_CHAT_CHART validates the merged definition and the dataset (or its absence) before anything
 * is displayed. Missing or malformed stored data becomes a validation error that tells the caller
 * to recreate the chart.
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
     * Ignores unknown properties, so extra fields in a persisted source table do not cause parsing
     * to fail.
     */
    private static final ObjectMapper TABLE_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The chartDef holds only changed fields; everything else comes from the stored chat chart.
     */
    public record Request(
            @NotBlank @JsonSchemaDoc("ID from the returned chartMarkdown of the chart to edit") String chatChartId,
            @NotBlank @JsonSchemaDoc("Token returned by get_chart_generation_context for EDIT_CHAT_CHART") String contextToken,
            @NotNull @JsonSchemaDoc("Changed chart-definition fields. Unspecified fields are preserved from the existing chat chart.") ObjectNode chartDef) {
    }

    public record Result(String chatChartId, String chartMarkdown) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Use this whenever the user asks to change a chart already displayed in this chat. " +
                    "It creates a new chart with the requested changes. Use the chatChartId from the prior create_chat_chart result " +
                    "and provide only changed chartDef fields. IMPORTANT: Always return the new chartMarkdown in the final response";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Only READ_CONF is required, because the edit creates a new chat display and does not
            // save a project object.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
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

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private CobuildChartGenerationContextTokenService contextTokenService;

    @Autowired
    private CobuildChartColumnsResolver chartColumnsResolver;

    @Autowired
    private CobuildChartDataService chartDataService;

    @Autowired
    private CobuildChartChatDisplayService chartDisplayService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.EDIT_CHAT_CHART.STARTED", "**Editing** chart in chat"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // No analytics event is sent for this tool.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The ID is trimmed so surrounding whitespace in the chart markdown ID still finds the
        // artifact.
        String chartId = request.chatChartId().trim();
        JsonObject artifact;
        // The store's IllegalArgumentException, such as for an unknown chart ID, is reported as a
        // validation error.
        try {
            artifact = conversationUIStoreService.getChartArtifact(
                    context.authCtx(), context.projectKey(), context.conversationId(), chartId);
        } catch (IllegalArgumentException e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
        // Rejects an artifact whose chartDef is missing or is not a JSON object.
        if (!(artifact.get("chartDef") instanceof JsonObject existingChartDefObject)) {
            throw new CobuildToolValidationException("Chat chart has no valid chart definition: " + chartId);
        }
        ChartDef existingChartDef;
        // Any parse failure is reported with the same message as a missing definition.
        try {
            existingChartDef = JSON.parse(existingChartDefObject, ChartDef.class);
        } catch (Exception e) {
            throw new CobuildToolValidationException("Chat chart has no valid chart definition: " + chartId);
        }
        // The patch is merged onto the stored definition and identity is restored from the
        // original.
        var chartDef = CobuildDatasetChartUtils.preserveIdentity(
                CobuildChartDefParser.mergeChartDefPatch(existingChartDef, request.chartDef()), existingChartDef);
        // The token is acquired after the merge and checks the merged definition, not the raw
        // patch.
        var tokenLease = contextTokenService.acquire(
                context, request.contextToken(), CobuildGetChartGenerationContextTool.TargetAction.EDIT_CHAT_CHART);
        tokenLease.validateChartDef(chartDef);
        // The presence of a source table picks the explicit-values path; all other artifacts need
        // a dataset name.
        String newChartId = artifact.has("chatChartSourceTable")
                ? displayValuesChart(context, artifact, chartDef, tokenLease)
                : displayDatasetChart(context, artifact, chartDef, tokenLease);
        // The returned markdown points at the new chart ID, not at the edited one.
        return new Result(newChartId, CobuildChartChatDisplayService.chartMarkdown(newChartId));
    }

    /**
     * Rebuilds the chart from the explicit-value table stored in the artifact, with no dataset
     * query.
     */
    private String displayValuesChart(
            ToolExecutionContext context,
            JsonObject artifact,
            ChartDef chartDef,
            CobuildChartGenerationContextTokenService.Lease tokenLease) throws Exception {
        // Passes null as the dataset name, because this path reads no dataset.
        tokenLease.validateDataset(null);
        var sourceTable = artifact.getAsJsonObject("chatChartSourceTable");
        CobuildCreateChatChartTool.ExplicitValuesTable table;
        try {
            // The Gson object is serialized to text and read back with Jackson into the table
            // type.
            table = TABLE_MAPPER.readValue(sourceTable.toString(), CobuildCreateChatChartTool.ExplicitValuesTable.class);
        } catch (JsonProcessingException e) {
            throw new CobuildToolValidationException("This chat chart has invalid persisted source data; recreate it with a chart tool before editing");
        }
        // A table, its columns or its rows read as null are treated the same as unparsable data.
        if (table == null || table.rawDataColumns() == null || table.rows() == null) {
            throw new CobuildToolValidationException("This chat chart has invalid persisted source data; recreate it with a chart tool before editing");
        }
        // Any table column that the edited definition does not use fails the edit. For example, if
        // the table has x, y and z and the chart uses only x and y, the edit fails listing [z].
        var unusedColumns = CobuildExplicitValuesChartBuilder.unusedTableColumns(chartDef, table);
        if (!unusedColumns.isEmpty()) {
            throw new CobuildToolValidationException("Unused explicit-value table columns: " + unusedColumns);
        }
        var pivotResponse = CobuildExplicitValuesChartBuilder.build(chartDef, table);
        // Rendering discriminators are enforced after the pivot is built and before display.
        CobuildChatChartDefaults.enforceChartRenderingDiscriminators(chartDef);
        // The result is never savable and carries no engine, dataset name or usable columns. The
        // stored SQL query, if present, and the original source table JSON are passed on
        // unchanged.
        return chartDisplayService.deferChartDisplay(
                context,
                chartDef,
                pivotResponse,
                false,
                null,
                artifact.has("sqlQuery") ? artifact.get("sqlQuery").getAsString() : null,
                null,
                null,
                sourceTable);
    }

    /**
     * Recomputes the pivot from the dataset named in the artifact, using the current execution
     * context.
     */
    private String displayDatasetChart(
            ToolExecutionContext context,
            JsonObject artifact,
            ChartDef chartDef,
            CobuildChartGenerationContextTokenService.Lease tokenLease) throws Exception {
        // An absent, empty or whitespace-only dataset name means there is nothing to query.
        String datasetName = artifact.has("datasetName") ? artifact.get("datasetName").getAsString() : null;
        if (StringUtils.isBlank(datasetName)) {
            throw new CobuildToolValidationException("This chat chart has no editable source data; recreate it with a chart tool before editing");
        }
        // The dataset is checked against the token before any data is computed.
        tokenLease.validateDataset(datasetName);
        var executionContext = chartColumnsResolver.resolveDatasetExecutionContext(context.authCtx(), context.projectKey(), datasetName);
        var pivotResponse = chartDataService.computePivotResponse(context, datasetName, chartDef, executionContext);
        CobuildChatChartDefaults.enforceChartRenderingDiscriminators(chartDef);
        // The savable flag is copied from the artifact and is false when absent. The engine type
        // and usable columns come from the freshly resolved execution context.
        return chartDisplayService.deferChartDisplay(
                context,
                chartDef,
                pivotResponse,
                artifact.has("savableChart") && artifact.get("savableChart").getAsBoolean(),
                executionContext.dataSpec().engineType,
                null,
                datasetName,
                chartColumnsResolver.resolveUsableColumns(context.authCtx(), executionContext),
                null);
    }
}
