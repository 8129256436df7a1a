/*
 * Builds chart entities for insights. The factory and the copy constructor both pass false for the
 * synchronization flag, so those entities do not follow the dataset explore. An entity is made
 * either from a chart definition plus explore settings, whose execution settings are derived from
 * those settings, or by copying an existing explore entity. Only the general constructor lets the
 * caller choose the flag.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.List;
import java.util.Objects;

public final class DatasetChartInsightEntity extends DatasetChartEntity {

    public static DatasetChartInsightEntity createForChartDef(
            DatasetLocUtils.DatasetLoc datasetLoc,
            ChartDef chartDef,
            DatasetExploreSettings datasetExploreSettings,
            ConnectionEngineCompatibility connectionEngineCompatibility)
            throws ChartEngineCompatibilityException {
        // A null explore settings object fails here with NullPointerException before any field is
        // read. Execution settings always come from the explore settings, with no LINO fallback as
        // in the explore entity's factory.
        DatasetChartExecutionSettings executionSettings = Objects.requireNonNull(datasetExploreSettings)
                .createDatasetChartExecutionSettings(chartDef, connectionEngineCompatibility);
        return new DatasetChartInsightEntity(datasetLoc, chartDef, executionSettings, datasetExploreSettings,
                false, connectionEngineCompatibility,
                datasetExploreSettings.customMeasures, datasetExploreSettings.reusableDimensions, datasetExploreSettings.hierarchies);
    }

    /**
     * Copies every value from an explore entity through its getters. It passes the explore steps
     * and selection separately rather than a settings object, which selects a different parent
     * constructor. The flag is forced to false, so the copy stops tracking the explore even if the
     * source was synchronized.
     */
    public DatasetChartInsightEntity(DatasetChartExploreEntity datasetChartExploreEntity) {
        super(Objects.requireNonNull(datasetChartExploreEntity).getDatasetLoc(),
                datasetChartExploreEntity.getChartDef(),
                datasetChartExploreEntity.getExecutionSettings(),
                datasetChartExploreEntity.getExploreSettingsSteps(),
                datasetChartExploreEntity.getExploreSettingsSelection(),
                false,
                datasetChartExploreEntity.getConnectionEngineCompatibility(),
                datasetChartExploreEntity.getCustomMeasures(),
                datasetChartExploreEntity.getReusableDimensions(),
                datasetChartExploreEntity.getHierarchies());
    }

    /**
     * Passes every argument to the parent unchanged, including the synchronization flag, so
     * callers here can create a synchronized insight entity.
     */
    public DatasetChartInsightEntity(
            DatasetLocUtils.DatasetLoc datasetLoc,
            ChartDef chartDef,
            DatasetChartExecutionSettings executionSettings,
            DatasetExploreSettings exploreSettings,
            boolean shouldSyncWithDatasetExplore,
            ConnectionEngineCompatibility connectionEngineCompatibility,
            List<CustomMeasure> customMeasures,
            List<DimensionDef> reusableDimensions,
            List<HierarchyDef> hierarchies) {
        super(
                datasetLoc, chartDef, executionSettings, exploreSettings,
                shouldSyncWithDatasetExplore, connectionEngineCompatibility,
                customMeasures, reusableDimensions, hierarchies);
    }
}
