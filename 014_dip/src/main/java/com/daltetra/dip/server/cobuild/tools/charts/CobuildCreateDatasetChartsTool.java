/*
 * Saves one or more chart definitions, sent by the chat assistant, into a dataset's saved explore
 * charts. Execution first takes a lease on a context token for the CREATE_DATASET_CHARTS action.
 * It checks the dataset name and every parsed chart against that lease. It then opens a write
 * transaction as the logged-in user, re-checks WRITE_CONF, appends the charts, saves and commits,
 * and finally reports the new chart ids to the run-state notifier. META supplies the tool name,
 * description, request type, privilege rules and handler factory, while the lifecycle and
 * telemetry hooks build messages and counts from the request and result.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateDatasetChartsTool extends CobuildTool<CobuildCreateDatasetChartsTool.Request, CobuildCreateDatasetChartsTool.Result> {
    public static final String TOOL_NAME = "create_dataset_charts";

    /**
     * The validation constraints on each component are repeated on its explicit accessor, so they
     * appear on the getter methods as well; chartDefs must hold between 1 and 8 non-null nodes.
     */
    public record Request(
        @JsonSchemaDoc("Dataset name") @NotBlank String datasetName,
        @JsonSchemaDoc("Context token returned by get_chart_generation_context") @NotBlank String contextToken,
        @JsonSchemaDoc("Complete chart definitions built after get_chart_generation_context") @NotNull @Size(min = 1, max = 8) List<@NotNull ObjectNode> chartDefs
    ) {
        @NotBlank
        public String datasetName() {
            return datasetName;
        }

        @NotBlank
        public String contextToken() {
            return contextToken;
        }

        @NotNull
        @Size(min = 1, max = 8)
        public List<@NotNull ObjectNode> chartDefs() {
            return chartDefs;
        }
    }

    /**
     * charts lists the created charts in the order their definitions appeared in the request.
     */
    public record Result(
        String datasetName,
        java.util.List<CreatedChart> charts
    ) {}

    /**
     * chartIndex is the chart's position in the dataset's full chart list after appending, not in
     * the request: a dataset with 3 charts that receives 2 new ones reports indices 3 and 4.
     */
    public record CreatedChart(
        int chartIndex,
        String chartId,
        @Nullable String chartName
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Validate and save new chart definition(s) into the dataset's saved charts. "
                + "This mutates the dataset chart list. Use only when the user explicitly asks to "
                + "save/add/create/store/persist a chart on the dataset. Do not call this just to "
                + "display a chart in chat.";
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
            // The user's licensed profile must allow both reading and writing project content; the
            // cast gives the lambda its Predicate type inside List.of.
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) p -> p.mayReadProjectContent && p.mayWriteProjectContent);
        }

        // The request is ignored, so every call maps to the same "edit_project" permission group.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call builds a fresh handler instance.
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
    private CobuildRunStateUpdateNotifier runStateUpdateNotifier;

    @Autowired
    private CobuildChartGenerationContextTokenService contextTokenService;

    @Autowired
    private CobuildDashboardUtils cobuildDashboardUtils;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The start message picks singular or plural from the request size, while the completion
        // message uses the result size.
        return createDescriptionLifecycle(
            request.chartDefs().size() == 1
                ? translate(context, "COBUILD.ACTIVITY.CREATE_DATASET_CHARTS_SINGLE.STARTED", "**Creating** chart")
                : translate(context, "COBUILD.ACTIVITY.CREATE_DATASET_CHARTS_MULTI.STARTED", "**Creating** charts"),
            result -> {
                // A single created chart is named by its id; otherwise only the count is reported.
                if (result.charts().size() == 1) {
                    return translate(context, "COBUILD.ACTIVITY.CREATE_DATASET_CHARTS_SINGLE.COMPLETED",
                        "**Created** chart %s in dataset %s".formatted(result.charts().get(0).chartId(), result.datasetName()),
                        "chart", result.charts().get(0).chartId(),
                        "dataset", result.datasetName(),
                        "projectKey", context.projectKey());
                }
                return translate(context, "COBUILD.ACTIVITY.CREATE_DATASET_CHARTS_MULTI.COMPLETED",
                    "**Created** %d charts in dataset %s".formatted(result.charts().size(), result.datasetName()),
                    "count", result.charts().size(),
                    "dataset", result.datasetName(),
                    "projectKey", context.projectKey());
            }
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The dataset name is sent as a hash rather than as plain text.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        // A null chart list is reported as zero items instead of throwing.
        params.addProperty("items", result.charts == null ? 0 : result.charts.size());
        return new CobuildWt1Event("cobuild-chart-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The lease is taken before any parsing, so an unusable token stops the call before chart
        // work begins.
        CobuildChartGenerationContextTokenService.Lease tokenLease = contextTokenService.acquire(
            context, request.contextToken(), CobuildGetChartGenerationContextTool.TargetAction.CREATE_DATASET_CHARTS);
        tokenLease.validateDataset(request.datasetName());

        // All definitions are parsed and validated before saveCharts opens a transaction, so a bad
        // third definition throws while the dataset is still untouched.
        List<ChartDef> chartDefs = new ArrayList<>(request.chartDefs().size());
        for (ObjectNode chartDefNode : request.chartDefs()) {
            ChartDef chartDef = CobuildChartDefParser.parseChartDef(chartDefNode);
            tokenLease.validateChartDef(chartDef);
            chartDefs.add(chartDef);
        }

        return saveCharts(context, request.datasetName(), chartDefs);
    }

    private Result saveCharts(ToolExecutionContext context, String datasetName, List<ChartDef> chartDefs) throws Exception {
        // try-with-resources closes the transaction on every path, including exceptions raised
        // before commit is reached.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // Privileges are checked again inside the transaction, in addition to the META
            // requirements, right before the settings are read and written.
            permissionsService.checkProjectPrivileges(
                context.authCtx(),
                context.projectKey(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );

            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), datasetName);
            // A dataset without saved charts has a null list, which is replaced so the appends
            // below can work.
            if (exploreSettings.charts == null) {
                exploreSettings.charts = new ArrayList<>();
            }

            List<CreatedChart> createdCharts = new ArrayList<>(chartDefs.size());
            for (ChartDef chartDef : chartDefs) {
                // Custom measures are resolved against the dataset's own definitions, then
                // saved-chart defaults are applied, then an id is ensured, so chartDef.id is set
                // when CreatedChart reads it.
                CobuildChartCustomMeasureResolver.resolve(chartDef, exploreSettings.customMeasures);
                CobuildChatChartDefaults.enforceSavedChartDefaults(chartDef);
                CobuildDatasetChartUtils.ensureChartId(chartDef);

                DatasetExploreSettings.DatasetChart chart = new DatasetExploreSettings.DatasetChart();
                chart.def = chartDef;
                // Every new chart gets the instance default theme, whatever the definition
                // contains.
                chart.theme = cobuildDashboardUtils.getInstanceDefaultTheme();
                exploreSettings.charts.add(chart);
                // The index is taken after add, so size minus one is the slot just filled.
                createdCharts.add(new CreatedChart(exploreSettings.charts.size() - 1, chartDef.id, chartDef.name));
            }

            // Settings are saved before commit, and the notifier runs only after commit succeeds,
            // so listeners hear only about committed charts.
            exploresService.save(context.projectKey(), datasetName, exploreSettings);
            transaction.commit("created " + createdCharts.size() + " chart(s) on dataset " + datasetName);
            runStateUpdateNotifier.notifyChartMutation(
                context,
                TOOL_NAME,
                datasetName,
                createdCharts.stream().map(CreatedChart::chartId).toList()
            );
            // The returned charts list is the same list whose ids were sent to the notifier.
            return new Result(datasetName, createdCharts);
        }
    }
}
