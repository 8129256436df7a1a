/*
 * Removes saved charts from a dataset's explore settings, matching them by chart ID, in one tool
 * run. META describes the tool to its framework: its name, request type, required project
 * privilege and profile capability, and permission group, and it builds a new handler on each
 * buildHandler call. execute normalizes the requested IDs, opens a write transaction, checks
 * WRITE_CONF, loads the settings and collects the matching positions. It then removes those
 * charts, saves, commits and only afterwards notifies run-state listeners. Requested IDs that
 * match nothing are reported in the Result instead of failing the run, unless none of them match;
 * getLifecycleActivities and getWt1Event only read the request and that Result.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildRunStateUpdateNotifier;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildDeleteChartsTool extends CobuildTool<CobuildDeleteChartsTool.Request, CobuildDeleteChartsTool.Result> {

    public static final String TOOL_NAME = "delete_dataset_charts";

    /**
     * The validation annotations require a non-blank dataset name and at least one non-blank chart
     * ID; repeated IDs are not rejected at this level.
     */
    public static record Request(@JsonSchemaDoc("Dataset name") @NotBlank String datasetName,
                                 @JsonSchemaDoc("Saved chart IDs") @NotNull @Size(min = 1) List<@NotBlank String> chartIds) {
    }

    /**
     * notFoundChartIds holds the normalized requested IDs that matched no chart, in request order.
     */
    public static record Result(String datasetName, List<DeletedChart> deletedCharts, List<String> notFoundChartIds) {
    }

    /**
     * chartIndex is the chart's position in the list as loaded, before any removal took place.
     */
    public static record DeletedChart(int chartIndex, String chartId, @Nullable String chartName) {
    }

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private CobuildRunStateUpdateNotifier runStateUpdateNotifier;

    /**
     * Shared static descriptor; buildHandler creates a fresh handler instance on every call.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Delete saved charts from a dataset by chart ID.";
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
            // The user's licensed profile must allow writing project content.
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildDeleteChartsTool();
        }
    };

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Counts the raw request list, not the normalized list that execute works on.
        final int count = request.chartIds().size();
        final String activityStartedDescription;
        if (count == 1) {
            activityStartedDescription = translate(context, "COBUILD.ACTIVITY.DELETE_CHARTS_SINGLE.STARTED", "**Deleting** chart");
        } else {
            activityStartedDescription = translate(context, "COBUILD.ACTIVITY.DELETE_CHARTS_MULTI.STARTED", "**Deleting** " + count + " charts",
                "count", count);
        }
        return createDescriptionLifecycle(activityStartedDescription, res -> {
            // The singular message is used only for exactly one deleted chart; any other count,
            // for example 3, uses the plural key with that count.
            final int deletedCounts = res.deletedCharts().size();
            if (deletedCounts == 1) {
                return translate(context, "COBUILD.ACTIVITY.DELETE_CHARTS_SINGLE.COMPLETED",
                    "**Deleted** chart %s from dataset %s".formatted(res.deletedCharts().get(0).chartId(), res.datasetName()),
                    "chart", res.deletedCharts().get(0).chartId(),
                    "dataset", res.datasetName(),
                    "projectKey", context.projectKey());
            } else {
                return translate(context, "COBUILD.ACTIVITY.DELETE_CHARTS_MULTI.COMPLETED", "**Deleted** %d charts from dataset %s".formatted(deletedCounts, res.datasetName()),
                    "count", deletedCounts,
                    "dataset", res.datasetName(),
                    "projectKey", context.projectKey());
            }
        });
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The dataset name is sent only as a dkuHashCode hash; items is the number of deleted
        // charts, or 0 if that list is null.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.datasetName));
        params.addProperty("items", result.deletedCharts == null ? 0 : result.deletedCharts.size());
        return new CobuildWt1Event("cobuild-chart-delete", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Normalized once, so the lookup set and the not-found list below are built from the same
        // IDs.
        List<String> requestedChartIds = CobuildDatasetChartUtils.normalizeChartIds(request.chartIds());
        // try-with-resources closes the transaction on every path, and the validation exceptions
        // below are thrown before commit is reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The privilege is checked again inside the transaction, on top of the requirement
            // declared in META.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), request.datasetName());
            // A null or empty chart list fails the whole call rather than reporting every ID as
            // not found.
            if (exploreSettings.charts == null || exploreSettings.charts.isEmpty()) {
                throw new CobuildToolValidationException("Dataset '" + request.datasetName() + "' has no saved charts.");
            }

            // If the same ID sits on several charts, each of those charts matches and is deleted,
            // and each gets its own DeletedChart entry.
            Set<String> requestedIdsSet = new HashSet<>(requestedChartIds);
            List<Integer> indicesToDelete = new ArrayList<>();
            List<DeletedChart> deletedCharts = new ArrayList<>();
            Set<String> foundIds = new HashSet<>();

            for (int i = 0; i < exploreSettings.charts.size(); i++) {
                DatasetExploreSettings.DatasetChart chart = exploreSettings.charts.get(i);
                // Null entries, entries without a def and charts with a blank ID can never match,
                // so they are skipped.
                if (chart == null || chart.def == null || StringUtils.isBlank(chart.def.id)) {
                    continue;
                }
                String chartId = chart.def.id;
                if (requestedIdsSet.contains(chartId)) {
                    indicesToDelete.add(i);
                    deletedCharts.add(new DeletedChart(i, chartId, chart.def.name));
                    foundIds.add(chartId);
                }
            }

            // Fails only when nothing matched; a partial match goes ahead and reports the rest in
            // notFoundChartIds.
            if (indicesToDelete.isEmpty()) {
                throw new CobuildToolValidationException("None of the requested chart IDs were found on dataset '" + request.datasetName() + "'.");
            }

            // Remove from the end so that earlier indices stay valid
            for (int i = indicesToDelete.size() - 1; i >= 0; i--) {
                // The int cast selects List.remove(int index); passing the Integer would call
                // remove(Object) and search for an equal element. For positions [1, 3], 3 is
                // removed first and then 1, whereas removing 1 first would shift the chart at 3
                // down to 2.
                exploreSettings.charts.remove((int) indicesToDelete.get(i));
            }

            List<String> notFoundChartIds = requestedChartIds.stream()
                    .filter(chartId -> !foundIds.contains(chartId))
                    .toList();

            // Save and commit come before the notification, so a commit that throws sends no
            // notification.
            exploresService.save(context.projectKey(), request.datasetName(), exploreSettings);
            t.commit("deleted %d chart(s) on dataset %s".formatted(deletedCharts.size(), request.datasetName()));
            runStateUpdateNotifier.notifyChartMutation(context, TOOL_NAME, request.datasetName(), deletedCharts.stream().map(DeletedChart::chartId).toList());
            return new Result(request.datasetName(), deletedCharts, notFoundChartIds);
        }
    }
}
