/*
 * Edits saved charts on a dataset by merging partial chart-definition patches onto the stored
 * definitions. execute acquires a lease on a context token issued for EDIT_DATASET_CHARTS, checks
 * it against the dataset and rejects repeated chart IDs. It then loads the current charts in a
 * read transaction, merges each patch and validates the result against the lease. All merged
 * charts are then written in a single write transaction, which re-reads the explore settings,
 * replaces each chart by ID, saves, commits and only then notifies run-state listeners.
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
     * The i-th entry of updates is merged onto the i-th chart loaded by execute, so the list order
     * fixes the order of editedChartIds in the result.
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
     * chartDef is a patch rather than a full definition: mergeChartDefPatch lays it over the saved
     * chart, so fields left out keep their stored values.
     */
    public record ChartUpdate(
            @JsonSchemaDoc("Saved chart ID")
            @NotBlank String chartId,
            @JsonSchemaDoc("Changed chart-definition fields built after get_chart_generation_context; unspecified fields are preserved")
            @NotNull ObjectNode chartDef
    ) {}

    /**
     * editedChartIds follows the order in which patchCharts wrote the charts, which is the order
     * of the request's updates.
     */
    public record Result(String datasetName, List<String> editedChartIds) {}

    /**
     * Declares what the tool needs before a handler is built: WRITE_CONF on the project, a
     * licensed profile that may both read and write project content, and the edit_project
     * permission group.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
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

        // The group does not depend on the request, so a null request gets the same definition.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildEditDatasetChartsTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private ExploresService exploresService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private CobuildRunStateUpdateNotifier runStateUpdateNotifier;
    @Autowired private CobuildChartGenerationContextTokenService contextTokenService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The request count picks the singular or plural message key; for example, three updates
        // give the fallback text "**Editing** 3 charts".
        int count = request.updates().size();
        String activityStartedDescription = count == 1
                ? translate(context, "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_SINGLE.STARTED", "**Editing** chart")
                : translate(
                context,
                "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_MULTI.STARTED",
                "**Editing** " + count + " charts",
                "count", count
        );
        return createDescriptionLifecycle(
                activityStartedDescription,
                result -> {
                    // The completion text counts the IDs actually returned in the result, not the
                    // requested updates; with exactly one it names that chart and the dataset.
                    int editedCount = result.editedChartIds().size();
                    return editedCount == 1
                            ? translate(
                            context,
                            "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_SINGLE.COMPLETED",
                            "**Edited** chart %s in dataset %s".formatted(result.editedChartIds().get(0), result.datasetName()),
                            "chart", result.editedChartIds().get(0),
                            "dataset", result.datasetName(),
                            "projectKey", context.projectKey()
                    )
                            : translate(
                            context,
                            "COBUILD.ACTIVITY.EDIT_DATASET_CHARTS_MULTI.COMPLETED",
                            "**Edited** %d charts in dataset %s".formatted(editedCount, result.datasetName()),
                            "count", editedCount,
                            "dataset", result.datasetName(),
                            "projectKey", context.projectKey()
                    );
                }
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the dataset name goes into the event parameters, never the name itself.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName()));
        return new CobuildWt1Event("cobuild-chart-update", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The lease ties this call to a token that was issued for EDIT_DATASET_CHARTS, and it is
        // checked against the requested dataset before any chart is read.
        var tokenLease = contextTokenService.acquire(
                context,
                request.contextToken(),
                CobuildGetChartGenerationContextTool.TargetAction.EDIT_DATASET_CHARTS
        );
        tokenLease.validateDataset(request.datasetName());
        List<String> chartIds = CobuildDatasetChartUtils.normalizeChartIds(
                request.updates().stream().map(ChartUpdate::chartId).toList()
        );
        // A size mismatch after normalization, for example two updates that both target chart "a",
        // is reported as non-unique IDs before anything is loaded.
        if (chartIds.size() != request.updates().size()) {
            throw new CobuildToolValidationException("Invalid 'updates': chart IDs must be unique");
        }
        List<ChartDef> existingCharts = loadExistingCharts(context, request.datasetName(), chartIds);
        List<ChartDef> editedCharts = new ArrayList<>(request.updates().size());
        // preserveIdentity restores identity fields from the stored chart after the merge. Each
        // merged chart is validated against the lease before any write, so one failing chart
        // aborts the whole batch and nothing is saved.
        for (int i = 0; i < request.updates().size(); i++) {
            ChartDef editedChartDef = CobuildDatasetChartUtils.preserveIdentity(
                    CobuildChartDefParser.mergeChartDefPatch(existingCharts.get(i), request.updates().get(i).chartDef()),
                    existingCharts.get(i)
            );
            tokenLease.validateChartDef(editedChartDef);
            editedCharts.add(editedChartDef);
        }
        return patchCharts(context, request.datasetName(), editedCharts);
    }

    /**
     * Reads the stored definitions under READ_CONF inside a read transaction;
     * requireChartDefsByIds returns the charts for the given IDs.
     */
    private List<ChartDef> loadExistingCharts(
            ToolExecutionContext context,
            String datasetName,
            List<String> chartIds
    ) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF}
            );

            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), datasetName);
            return CobuildDatasetChartUtils.requireChartDefsByIds(exploreSettings, datasetName, chartIds);
        }
    }

    /**
     * Writes every edited chart in one transaction opened as the logged-in user and checks
     * WRITE_CONF again, because the read in execute happened in a separate transaction.
     */
    private Result patchCharts(
            ToolExecutionContext context,
            String datasetName,
            List<ChartDef> chartDefs
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF}
            );

            // The settings are read again here, so the replacements are applied to the currently
            // stored settings rather than the copy loaded for merging.
            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), datasetName);
            List<String> editedChartIds = new ArrayList<>(chartDefs.size());
            for (ChartDef chartDef : chartDefs) {
                // Custom measures are resolved against this dataset's measures, and saved-chart
                // defaults are enforced before the ID check and the replacement.
                CobuildChartCustomMeasureResolver.resolve(chartDef, exploreSettings.customMeasures);
                CobuildChatChartDefaults.enforceSavedChartDefaults(chartDef);
                if (StringUtils.isBlank(chartDef.id)) {
                    throw new CobuildToolValidationException("Edited chart definition is missing its saved chart ID");
                }
                CobuildDatasetChartUtils.replaceChartDefById(exploreSettings, datasetName, chartDef);
                editedChartIds.add(chartDef.id);
            }
            // The save happens before the commit; if any chart throws earlier, the
            // try-with-resources closes the transaction without committing.
            exploresService.save(context.projectKey(), datasetName, exploreSettings);
            // For example, two charts on dataset "orders" give the message "edited 2 chart(s) on
            // dataset orders".
            t.commit("edited " + editedChartIds.size() + " chart(s) on dataset " + datasetName);

            // Listeners are notified only after a successful commit, and they receive the same ID
            // list that is returned.
            runStateUpdateNotifier.notifyChartMutation(context, TOOL_NAME, datasetName, editedChartIds);
            return new Result(datasetName, editedChartIds);
        }
    }
}
