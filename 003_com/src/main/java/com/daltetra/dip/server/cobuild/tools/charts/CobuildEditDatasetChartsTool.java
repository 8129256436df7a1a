/*
 * Edits saved charts on a dataset by chart ID, applying partial chart-definition patches on top of
 * the stored definitions. execute first acquires the context token issued by
 * get_chart_generation_context and checks it against the dataset and, later, against each merged
 * definition. The current charts are loaded in a read transaction under READ_CONF. Each patch is
 * merged and validated in memory. Only then does patchCharts open a write transaction under
 * WRITE_CONF to replace the charts by ID, save, commit and notify run-state listeners.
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
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildEditDatasetChartsTool extends CobuildTool<CobuildEditDatasetChartsTool.Request, CobuildEditDatasetChartsTool.Result> {
    public static final String TOOL_NAME = "edit_dataset_charts";

    /**
     * updates holds 1 to 8 entries, and each entry's chartId must name an existing saved chart on
     * the dataset.
     */
    public record Request(
            @JsonSchemaDoc("Dataset name")
            @NotBlank String datasetName,
            @JsonSchemaDoc("Context token returned by get_chart_generation_context")
            @NotBlank String contextToken,
            @JsonSchemaDoc("Saved chart updates; each definition is validated and bound to its chartId")
            @NotNull @Size(min = 1, max = 8) List<@Valid ChartUpdate> updates
    ) {}

    /**
     * chartDef is a patch, not a full definition: it is merged onto the stored chart, so fields
     * left out keep their saved values.
     */
    public record ChartUpdate(
            @JsonSchemaDoc("Saved chart ID")
            @NotBlank String chartId,
            @JsonSchemaDoc("Changed chart-definition fields built after get_chart_generation_context; unspecified fields are preserved")
            @NotNull ObjectNode chartDef
    ) {}

    /**
     * editedChartIds follows the order of the request's updates.
     */
    public record Result(String datasetName, List<String> editedChartIds) {}

    /**
     * Calling the tool needs WRITE_CONF and a profile that may both read and write project
     * content; the permission group is "edit_project" whatever the request holds.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Edit saved dataset charts by ID.";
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
            return List.of(profile -> profile.mayReadProjectContent && profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildEditDatasetChartsTool();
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
    /**
     * Same token service that the context tool issues tokens from; here tokens are only acquired.
     */
    @Autowired
    private CobuildChartGenerationContextTokenService contextTokenService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The start text is singular or plural by request size; the completion text uses the
        // result instead, e.g. three edited IDs give "**Edited** 3 charts in dataset X".
        int count = request.updates().size();
        String activityStartedDescription = count == 1
                ? translate(context, "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_SINGLE.STARTED", "**Editing** chart")
                : translate(context, "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_MULTI.STARTED", "**Editing** " + count + " charts", "count", count);
        return createDescriptionLifecycle(activityStartedDescription, result -> {
            var editedCount = result.editedChartIds().size();
            return editedCount == 1
                    ? translate(context, "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_SINGLE.COMPLETED", "**Edited** chart %s in dataset %s".formatted(result.editedChartIds().get(0), result.datasetName()), "chart", result.editedChartIds().get(0), "dataset", result.datasetName(), "projectKey", context.projectKey())
                    : translate(context, "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_MULTI.COMPLETED", "**Edited** %d charts in dataset %s".formatted(editedCount, result.datasetName()), "count", editedCount, "dataset", result.datasetName(), "projectKey", context.projectKey());
        });
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Only a hash of the dataset name goes into the event, not the name itself.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName()));
        return new CobuildWt1Event("cobuild-chart-update", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The lease is acquired for the EDIT_DATASET_CHARTS action, then checked against the
        // dataset name before anything is loaded.
        var tokenLease = contextTokenService.acquire(context, request.contextToken(),
                CobuildGetChartGenerationContextTool.TargetAction.EDIT_DATASET_CHARTS);
        tokenLease.validateDataset(request.datasetName());
        var chartIds = CobuildDatasetChartUtils.normalizeChartIds(request.updates().stream().map(ChartUpdate::chartId).toList());
        // Fewer normalized IDs than updates is rejected as a duplicate-ID error before any chart
        // is read.
        if (chartIds.size() != request.updates().size()) {
            throw new CobuildToolValidationException("Invalid 'updates': chart IDs must be unique");
        }
        // The loaded charts are read by index in step with the updates below, so chart i must be
        // the one named by update i.
        var existingCharts = loadExistingCharts(context, request.datasetName(), chartIds);
        var editedCharts = new ArrayList<ChartDef>(request.updates().size());
        for (int i = 0; i < request.updates().size(); i++) {
            // The patch is merged onto the stored chart, and the stored chart is passed again so
            // the result keeps the saved chart's identity.
            var editedChartDef = CobuildDatasetChartUtils.preserveIdentity(
                    CobuildChartDefParser.mergeChartDefPatch(existingCharts.get(i), request.updates().get(i).chartDef()),
                    existingCharts.get(i));
            // Every definition is validated before the write transaction opens, so one bad update
            // aborts the whole batch with nothing saved.
            tokenLease.validateChartDef(editedChartDef);
            editedCharts.add(editedChartDef);
        }
        return patchCharts(context, request.datasetName(), editedCharts);
    }

    /**
     * Read-only transaction, closed before the write starts; it checks READ_CONF and fails if any
     * requested ID is absent.
     */
    private List<ChartDef> loadExistingCharts(ToolExecutionContext context, String datasetName, List<String> chartIds) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            var exploreSettings = exploresService.get(context.projectKey(), datasetName);
            return CobuildDatasetChartUtils.requireChartDefsByIds(exploreSettings, datasetName, chartIds);
        }
    }

    /**
     * The explore settings are fetched again inside the write transaction rather than reused from
     * the read, so replacements land on the current saved state. Saved-chart defaults are enforced
     * just before storing. A blank ID aborts before save, leaving the transaction uncommitted when
     * it closes.
     */
    private Result patchCharts(ToolExecutionContext context, String datasetName, List<ChartDef> chartDefs) throws Exception {
        try (var t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            var exploreSettings = exploresService.get(context.projectKey(), datasetName);
            var editedChartIds = new ArrayList<String>(chartDefs.size());
            for (var chartDef : chartDefs) {
                CobuildChatChartDefaults.enforceSavedChartDefaults(chartDef);
                if (StringUtils.isBlank(chartDef.id)) {
                    throw new CobuildToolValidationException("Edited chart definition is missing its saved chart ID");
                }
                CobuildDatasetChartUtils.replaceChartDefById(exploreSettings, datasetName, chartDef);
                editedChartIds.add(chartDef.id);
            }
            exploresService.save(context.projectKey(), datasetName, exploreSettings);
            // For two charts on dataset "sales" the commit message reads "edited 2 chart(s) on
            // dataset sales".
            t.commit("edited " + editedChartIds.size() + " chart(s) on dataset " + datasetName);
            // Listeners are notified only after a successful commit.
            runStateUpdateNotifier.notifyChartMutation(context, TOOL_NAME, datasetName, editedChartIds);
            return new Result(datasetName, editedChartIds);
        }
    }
}
