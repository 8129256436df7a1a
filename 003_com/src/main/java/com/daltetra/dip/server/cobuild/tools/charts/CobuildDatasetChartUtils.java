package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.pivot.backend.ChartSamplingUtils;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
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

/** Shared utilities for dataset chart tools. */
final class CobuildDatasetChartUtils {
    private CobuildDatasetChartUtils() {}
    
    /** Generates a new stable dataset chart identifier. */
    static String newChartId() {
        // Keeps the first 8 of the 32 hex digits, so IDs are short but not guaranteed unique.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
    
    /** Ensures the given chart definition has a non-blank stable identifier. */
    static void ensureChartId(ChartDef chartDef) {
        // An existing ID is never replaced; only a null or blank one gets a new value.
        if (StringUtils.isBlank(chartDef.id)) {
            chartDef.id = newChartId();
        }
    }
    
    /** Copies a chart definition through a JSON round-trip. */
    static ChartDef copyChartDef(ChartDef chartDef) {
        try {
            // The JSON round-trip gives an independent copy; any failure becomes a validation
            // error with double quotes swapped for single quotes.
            return JSON.parse(JSON.toJsonObject(chartDef), ChartDef.class);
        } catch (Exception e) {
            throw new CobuildToolValidationException(
                    "Invalid chart definition: " + e.getMessage().replace("\"", "'"));
        }
    }
    
    /** Lists saved dataset charts, ignoring malformed dataset settings entries. */
    static List<DatasetExploreSettings.DatasetChart> listDatasetCharts(DatasetExploreSettings exploreSettings) {
        if (exploreSettings == null || exploreSettings.charts == null) {
            return List.of();
        }
        // Null entries and entries without a definition are dropped.
        return exploreSettings.charts.stream().filter(chart -> chart != null && chart.def != null).toList();
    }
    
    /** Resolves chart definitions for IDs, failing with one aggregated missing ID error. */
    static List<ChartDef> requireChartDefsByIds(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            List<String> chartIds) {
        return requireDatasetChartsByIds(exploreSettings, datasetName, chartIds).stream()
                .map(chart -> chart.def)
                .toList();
    }
    
    /** Resolves dataset chart entries for IDs, failing with one aggregated missing ID error. */
    static List<DatasetExploreSettings.DatasetChart> requireDatasetChartsByIds(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            List<String> chartIds) {
        // Every ID is looked up before failing, so one error lists all missing IDs; results follow
        // input order, and repeated IDs give repeated entries.
        List<DatasetExploreSettings.DatasetChart> charts = new ArrayList<>(chartIds.size());
        List<String> missingChartIds = new ArrayList<>();
        for (String chartId : chartIds) {
            DatasetExploreSettings.DatasetChart chart = findDatasetChartById(exploreSettings, chartId);
            if (chart == null) {
                missingChartIds.add(chartId);
                continue;
            }
            charts.add(chart);
        }
        if (!missingChartIds.isEmpty()) {
            throw new CobuildToolValidationException(
                    "Chart IDs not found on dataset '" + datasetName + "': " + String.join(", ", missingChartIds));
        }
        return charts;
    }
    
    /** Resolves a dataset chart entry for one ID or fails if it is missing. */
    static DatasetExploreSettings.DatasetChart requireDatasetChartById(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            String chartId) {
        DatasetExploreSettings.DatasetChart chart = findDatasetChartById(exploreSettings, chartId);
        if (chart == null) {
            throw new CobuildToolValidationException(
                    "Chart ID not found on dataset '" + datasetName + "': " + chartId);
        }
        return chart;
    }
    
    /** Replaces an existing chart definition by ID and returns its index. */
    static int replaceChartDefById(
            DatasetExploreSettings exploreSettings,
            String datasetName,
            ChartDef chartDef) {
        // A blank ID in chartDef finds no index and so fails here.
        int chartIndex = findChartIndexById(exploreSettings, chartDef.id);
        if (chartIndex < 0) {
            throw new CobuildToolValidationException(
                    "Edited chart ID not found on dataset '" + datasetName + "': " + chartDef.id);
        }
        // Only the definition is swapped; the rest of the chart entry stays as stored.
        exploreSettings.charts.get(chartIndex).def = chartDef;
        return chartIndex;
    }
    
    /** Normalizes required chart IDs: trims them and removes duplicates, keeping order. */
    static List<String> normalizeChartIds(List<String> rawChartIds) {
        if (rawChartIds == null || rawChartIds.isEmpty()) {
            throw new CobuildToolValidationException(
                    "Invalid request: missing chart IDs, provide non-empty 'chartIds'");
        }
        // Order of first occurrence is kept: [" a", "b", "a"] becomes ["a", "b"].
        LinkedHashSet<String> chartIds = new LinkedHashSet<>();
        for (String rawChartId : rawChartIds) {
            if (StringUtils.isBlank(rawChartId)) {
                throw new CobuildToolValidationException("Invalid 'chartIds': values cannot be blank");
            }
            chartIds.add(rawChartId.trim());
        }
        return new ArrayList<>(chartIds);
    }
    
    /** Preserves stable identifiers and names from the persisted chart definition. */
    static ChartDef preserveIdentity(ChartDef submitted, ChartDef existing) {
        // Mutates and returns the submitted definition; the existing definition is left unchanged.
        submitted.id = existing.id;
        submitted.name = existing.name;
        submitted.userEditedName = existing.userEditedName;
        return submitted;
    }
    
    /** Finds a dataset chart entry by ID. */
    private static DatasetExploreSettings.DatasetChart findDatasetChartById(
            DatasetExploreSettings exploreSettings,
            @Nullable String chartId) {
        int chartIndex = findChartIndexById(exploreSettings, chartId);
        return chartIndex < 0 ? null : exploreSettings.charts.get(chartIndex);
    }
    
    /** Finds a dataset chart index by ID. */
    private static int findChartIndexById(
            DatasetExploreSettings exploreSettings,
            @Nullable String chartId) {
        // A blank ID never matches, and when IDs repeat, the first matching index wins.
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

    /** Returns the current dataset sampling selection, defaulting to a head sample. */
    static SerializedShakerScript.RefreshableStreamableSelection getOrCreateSelectionFromScript(@Nullable SerializedShakerScript script) {
        if (script != null && script.explorationSampling != null && script.explorationSampling.selection != null) {
            // An existing sampling is copied, so later changes do not touch the script; otherwise
            // a fresh head-10K selection is built.
            return ChartSamplingUtils.copyAsStreamable(script.explorationSampling);
        }

        SerializedShakerScript.RefreshableStreamableSelection selection = new SerializedShakerScript.RefreshableStreamableSelection();
        selection.selection = StreamableDatasetSelection.head10K();
        return selection;
    }
}
