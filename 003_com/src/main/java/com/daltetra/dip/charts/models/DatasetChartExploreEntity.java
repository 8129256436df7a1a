/*
 * Builds chart entities tied to a dataset explore view. The chart's execution settings either
 * follow the explore settings or are fixed to the LINO engine running the explore script steps.
 * The static create factory picks between those two settings. It hands the result, together with
 * the explore settings' custom measures, reusable dimensions and hierarchies, to the shared
 * DatasetChartEntity constructor. Synchronization can later be switched on with new explore
 * settings or switched off, and both calls delegate to internal methods of the parent.
 */
package com.daltetra.dip.charts.models;

import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.List;

public final class DatasetChartExploreEntity extends DatasetChartEntity {

    public static DatasetChartExploreEntity create(
            DatasetLocUtils.DatasetLoc datasetLoc,
            ChartDef datasetChartDef,
            DatasetExploreSettings datasetExploreSettings,
            ConnectionEngineCompatibility connectionEngineCompatibility,
            boolean shouldSyncWithDatasetExplore)
            throws ChartEngineCompatibilityException {

        // A null script gives an empty step list, so the LINO settings can still be built for an
        // explore that has no script.
        List<ScriptStep> steps = datasetExploreSettings.script == null ? List.of() : datasetExploreSettings.script.steps;

        // Built before the branch below, so it is computed on every call, including when
        // synchronization selects the explore-derived settings instead.
        DatasetChartExecutionSettings defaultExecutionSettings = new DatasetChartExecutionSettings.Builder()
                .fromChartDef(datasetChartDef)
                .engineType(SerializedShakerScript.ChartsEngine.LINO)
                .connectionEngineCompatibility(connectionEngineCompatibility)
                .steps(steps)
                .build();

        // When synchronized, execution settings come from the explore settings; otherwise LINO with the explore steps
        DatasetChartExecutionSettings executionSettings = shouldSyncWithDatasetExplore
                ? datasetExploreSettings.createDatasetChartExecutionSettings(datasetChartDef, connectionEngineCompatibility)
                : defaultExecutionSettings;

        // Custom measures, reusable dimensions and hierarchies are taken from the explore settings
        // whatever the synchronization flag is; only the execution settings depend on it.
        return new DatasetChartExploreEntity(datasetLoc, datasetChartDef, executionSettings, datasetExploreSettings,
                shouldSyncWithDatasetExplore, connectionEngineCompatibility,
                datasetExploreSettings.customMeasures, datasetExploreSettings.reusableDimensions, datasetExploreSettings.hierarchies);
    }

    public DatasetChartExploreEntity(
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

    /**
     * Passes the new explore settings to the parent's internal switch; any
     * ChartEngineCompatibilityException it raises propagates to the caller unchanged.
     */
    public void activateExecutionSettingsSynchronization(DatasetExploreSettings newExploreSettings)
            throws ChartEngineCompatibilityException {
        super.activateExecutionSettingsSynchronizationInternal(newExploreSettings);
    }

    /**
     * Declares no checked exception, unlike activation, because it takes no new settings to
     * validate.
     */
    public void deactivateExecutionSettingsSynchronization() {
        super.deactivateExecutionSettingsSynchronizationInternal();
    }
}
