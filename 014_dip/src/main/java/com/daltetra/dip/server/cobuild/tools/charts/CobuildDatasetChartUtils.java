/*
 * Static helpers for chart tools that read and edit the charts kept in a dataset's explore
 * settings. Every lookup by id goes through findChartIndexById. The require methods turn a miss
 * into a validation error that names the dataset and the missing ids, and replaceChartDefById uses
 * the same index to swap a definition in place. normalizeChartIds cleans caller id lists before
 * any lookup. copyChartDef and preserveIdentity let a tool edit a detached definition and keep the
 * stored chart's id and names when it is written back. datasetContext and
 * getOrCreateSelectionFromScript supply the project context and the sampling selection that
 * dataset chart work runs against.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.pivot.backend.ChartSamplingUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

final class CobuildDatasetChartUtils {

    private CobuildDatasetChartUtils() {
    }

    /**
     * Returns the context unchanged unless its project key is a coask project key. In that case
     * the caller must name the project, and a new context is built that copies every other field
     * and uses the trimmed key, so " P1 " becomes "P1".
     */
    static CobuildTool.ToolExecutionContext datasetContext(
            CobuildTool.ToolExecutionContext context,
            @Nullable String projectKey) {
        if (!CobuildConversationScope.isCoaskProjectKey(context.projectKey())) {
            return context;
        }
        if (StringUtils.isBlank(projectKey)) {
            throw new CobuildToolValidationException("projectKey is required for dataset operations.");
        }
        return new CobuildTool.ToolExecutionContext(
                context.authCtx(),
                context.language(),
                projectKey.trim(),
                context.conversationScopeKey(),
                context.conversationId(),
                context.runId(),
                context.requestId(),
                context.frontendId(),
                context.conversationMode());
    }

    /**
     * Removes the dashes from a random UUID and keeps its first 8 hex characters. The result is
     * not compared against existing chart ids.
     */
    static String newChartId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /**
     * Assigns an id only when the current one is null or blank, so an existing id is kept and
     * later lookups by id still match.
     */
    static void ensureChartId(ChartDef chartDef) {
        if (StringUtils.isBlank(chartDef.id)) {
            chartDef.id = newChartId();
        }
    }

    /**
     * Round-trips the definition through JSON, so the result is a separate object graph. Any
     * failure becomes a validation error, with double quotes in the message swapped for single
     * quotes.
     */
    static ChartDef copyChartDef(ChartDef chartDef) {
        try {
            return JSON.parse(JSON.toJsonObject(chartDef), ChartDef.class);
        } catch (Exception e) {
            throw new CobuildToolValidationException("Invalid chart definition: "
                    + e.getMessage().replace("\"", "'"));
        }
    }

    /**
     * Gives an empty list for null settings or a null chart list. It drops null entries and
     * entries without a def, so callers can read c.def directly. The returned list is
     * unmodifiable.
     */
    static List<DatasetExploreSettings.DatasetChart> listDatasetCharts(
            DatasetExploreSettings exploreSettings) {
        if (exploreSettings == null || exploreSettings.charts == null) {
            return List.of();
        }
        return exploreSettings.charts.stream().filter(c -> c != null && c.def != null).toList();
    }

    /**
     * Same lookup, order and failure as requireDatasetChartsByIds, reduced to the definitions.
     */
    static List<ChartDef> requireChartDefsByIds(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            List<String> chartIds) {
        return requireDatasetChartsByIds(exploreSettings, datasetName, chartIds).stream().map(c -> c.def).toList();
    }

    /**
     * Collects every miss before failing, so one error lists all unknown ids. With ids [a, x, b,
     * y] and only a and b present, the message ends with "x, y". Results follow the order of
     * chartIds, and a repeated id yields a repeated entry.
     */
    static List<DatasetExploreSettings.DatasetChart> requireDatasetChartsByIds(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            List<String> chartIds) {
        List<DatasetExploreSettings.DatasetChart> charts = new ArrayList<>(chartIds.size());
        List<String> missingChartIds = new ArrayList<>();
        for (String chartId : chartIds) {
            DatasetExploreSettings.DatasetChart chart = findDatasetChartById(exploreSettings, chartId);
            if (chart == null) {
                missingChartIds.add(chartId);
            } else {
                charts.add(chart);
            }
        }
        if (!missingChartIds.isEmpty()) {
            throw new CobuildToolValidationException("Chart IDs not found on dataset '" + datasetName + "': "
                    + String.join(", ", missingChartIds));
        }
        return charts;
    }

    static DatasetExploreSettings.DatasetChart requireDatasetChartById(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            String chartId) {
        DatasetExploreSettings.DatasetChart chart = findDatasetChartById(exploreSettings, chartId);
        if (chart == null) {
            throw new CobuildToolValidationException("Chart ID not found on dataset '" + datasetName + "': " + chartId);
        }
        return chart;
    }

    /**
     * Mutates the caller's settings by replacing only the def of the matched entry, so the
     * surrounding DatasetChart object stays in place. A blank id or no match raises a validation
     * error; otherwise the method returns the list position.
     */
    static int replaceChartDefById(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            ChartDef chartDef) {
        int chartIndex = findChartIndexById(exploreSettings, chartDef.id);
        if (chartIndex < 0) {
            throw new CobuildToolValidationException("Edited chart ID not found on dataset '" + datasetName + "': "
                    + chartDef.id);
        }
        exploreSettings.charts.get(chartIndex).def = chartDef;
        return chartIndex;
    }

    /**
     * Rejects a null or empty list and any blank value. Values are trimmed, and duplicates are
     * removed keeping first-seen order, so [" a", "b", "a"] gives [a, b].
     */
    static List<String> normalizeChartIds(@Nullable List<String> rawChartIds) {
        if (rawChartIds == null || rawChartIds.isEmpty()) {
            throw new CobuildToolValidationException("Invalid request: missing chart IDs, "
                    + "provide non-empty 'chartIds'");
        }
        LinkedHashSet<String> chartIds = new LinkedHashSet<>();
        for (String rawChartId : rawChartIds) {
            if (StringUtils.isBlank(rawChartId)) {
                throw new CobuildToolValidationException("Invalid 'chartIds': values cannot be blank");
            }
            chartIds.add(rawChartId.trim());
        }
        return new ArrayList<>(chartIds);
    }

    /** Copies the identity fields (id, name, userEditedName) of the existing chart onto the submitted one. */
    static ChartDef preserveIdentity(ChartDef submitted, ChartDef existing) {
        // Mutates and returns the submitted object, so the edited chart carries the stored id that
        // replaceChartDefById matches on.
        submitted.id = existing.id;
        submitted.name = existing.name;
        submitted.userEditedName = existing.userEditedName;
        return submitted;
    }

    /**
     * Returns null instead of throwing, so each require method can word its own error.
     */
    private static DatasetExploreSettings.@Nullable DatasetChart findDatasetChartById(
            DatasetExploreSettings exploreSettings,
            @Nullable String chartId) {
        int chartIndex = findChartIndexById(exploreSettings, chartId);
        return chartIndex < 0 ? null : exploreSettings.charts.get(chartIndex);
    }

    /**
     * Scans linearly and returns the first position whose def id equals chartId exactly; the match
     * is case-sensitive and the id is not trimmed here. The index counts null entries too, so
     * callers can pass it straight to charts.get. A blank id, null settings or a null list all
     * yield -1.
     */
    private static int findChartIndexById(DatasetExploreSettings exploreSettings, @Nullable String chartId) {
        if (StringUtils.isBlank(chartId) || exploreSettings == null || exploreSettings.charts == null) {
            return -1;
        }
        for (int i = 0; i < exploreSettings.charts.size(); i++) {
            DatasetExploreSettings.DatasetChart chart = exploreSettings.charts.get(i);
            if (chart != null && chart.def != null && chartId.equals(chart.def.id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses ChartSamplingUtils.copyAsStreamable on the script's exploration sampling only when that
     * sampling has a selection. Otherwise it builds a new selection set to
     * StreamableDatasetSelection.head10K().
     */
    static SerializedShakerScript.RefreshableStreamableSelection getOrCreateSelectionFromScript(
            @Nullable SerializedShakerScript script) {
        if (script != null && script.explorationSampling != null && script.explorationSampling.selection != null) {
            return ChartSamplingUtils.copyAsStreamable(script.explorationSampling);
        }
        SerializedShakerScript.RefreshableStreamableSelection selection =
                new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = StreamableDatasetSelection.head10K();
        return selection;
    }

}
