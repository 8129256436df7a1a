/*
 * Generates charts for a dataset from a natural-language query and appends them to that dataset's
 * saved explore charts. META gives the tool's name, its description, its request type, the
 * WRITE_CONF privilege and profile capabilities it needs, and a factory for a new handler. execute
 * calls the chart generation service and parses its output before any transaction is opened.
 * saveCharts then re-checks the privilege inside a write transaction, appends and saves the
 * charts, and commits. After the commit it notifies run-state listeners of the new chart ids.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.AIChartGatewayService;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateDatasetChartsTool extends CobuildTool<CobuildCreateDatasetChartsTool.Request, CobuildCreateDatasetChartsTool.Result> {

    public static final String TOOL_NAME = "create_dataset_charts";

    /**
     * maxCharts is optional and limited to 1 to 8 by validation. When it is null, execute asks for
     * one chart and the activity text uses the singular form.
     */
    public record Request(@JsonSchemaDoc("Dataset name") @NotBlank String datasetName,
                          @JsonSchemaDoc("Chart query") @NotBlank String query,
                          @JsonSchemaDoc("Maximum number of charts") @Nullable @Min(1) @Max(8) Integer maxCharts) {}

    public record Result(String datasetName,
                         List<CreatedChart> charts,
                         @Nullable String message) {}

    /**
     * chartIndex is the chart's position in the dataset's full chart list after the append, not
     * its position within this batch.
     */
    public record CreatedChart(int chartIndex,
                               String chartId,
                               @Nullable String chartName) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Generate and save new chart(s) into the dataset's saved charts. This mutates the dataset chart list. Use only when the user explicitly asks to save/add/create/store/persist a chart on the dataset. Do not call this just to display a chart in chat.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Both flags must be set, because the tool reads the dataset's charts and then writes
            // them back.
            return List.of(profile -> profile.mayReadProjectContent && profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateDatasetChartsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private CobuildChartGenerationService chartGenerationService;

    @Autowired
    private CobuildRunStateUpdateNotifier runStateUpdateNotifier;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) {
        // Only null or 1 selects the singular text. For example, maxCharts 3 selects the plural
        // text, even if the generator returns fewer charts.
        if (request.maxCharts() == null || request.maxCharts() == 1) {
            return translate(context, "COBUILD.ACTIVITY.CREATE_DATASET_CHARTS_SINGLE", "Creating chart");
        }
        return translate(context, "COBUILD.ACTIVITY.CREATE_DATASET_CHARTS_MULTI", "Creating charts");
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The event carries a hash of the dataset name rather than the name itself.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        // A null chart list is counted as 0 items.
        params.addProperty("items", result.charts == null ? 0 : result.charts.size());
        return new CobuildWt1Event("cobuild-chart-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Generation runs before any transaction is opened. A null maxCharts is sent as 1.
        AIChartGatewayService.GeneratedCharts generated = chartGenerationService.generateFromDataset(
                context,
                request.datasetName(),
                request.query(),
                request.maxCharts() == null ? 1 : request.maxCharts(),
                List.of()
        );
        // The fixed text passed here is the message for the case where the generated output has no
        // valid chart definitions.
        List<ChartDef> chartDefs = CobuildDatasetChartUtils.parseGeneratedCharts(
                generated,
                "No valid chart definitions"
        );
        // The generator's message is passed through unchanged into the Result.
        return saveCharts(context, request.datasetName(), chartDefs, generated.message());
    }

    private Result saveCharts(ToolExecutionContext context,
                              String datasetName,
                              List<ChartDef> chartDefinitions,
                              @Nullable String message) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // This check runs inside the write transaction, before the settings are read or
            // changed. If it throws, the method leaves the try block before commit is reached.
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );

            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), datasetName);
            // A dataset with no saved charts may have a null list, so one is created before the
            // appends below.
            if (exploreSettings.charts == null) {
                exploreSettings.charts = new ArrayList<>();
            }

            List<CreatedChart> createdCharts = new ArrayList<>(chartDefinitions.size());
            for (ChartDef chartDef : chartDefinitions) {
                // Defaults and an id are applied before chartDef.id and chartDef.name are read
                // into the CreatedChart.
                CobuildChatChartDefaults.enforceSavedChartDefaults(chartDef);
                CobuildDatasetChartUtils.ensureChartId(chartDef);
                DatasetExploreSettings.DatasetChart chart = new DatasetExploreSettings.DatasetChart();
                chart.def = chartDef;
                exploreSettings.charts.add(chart);
                // The index is size minus one after each add. For example, if the dataset already
                // has 3 charts, two new charts get indexes 3 and 4.
                createdCharts.add(new CreatedChart(exploreSettings.charts.size() - 1, chartDef.id, chartDef.name));
            }

            // Save happens before commit, and the notification below comes after commit, so
            // listeners only hear about changes that have been committed.
            exploresService.save(context.projectKey(), datasetName, exploreSettings);
            t.commit("Cobuild: created " + createdCharts.size() + " chart(s) on dataset " + datasetName);

            // Listeners get only the ids of the charts added in this call, in the order they were
            // appended.
            runStateUpdateNotifier.notifyChartMutation(
                    context,
                    TOOL_NAME,
                    datasetName,
                    createdCharts.stream().map(CreatedChart::chartId).toList()
            );

            return new Result(datasetName, createdCharts, message);
        }
    }
}
