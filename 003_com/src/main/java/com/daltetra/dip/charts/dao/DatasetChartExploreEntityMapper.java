/*
 * Converts between a stored DatasetChart and the chart entity model. toEntity builds execution
 * settings either from the chart's own stored selection or from the dataset explore settings, then
 * wraps them together with the explore data; applyToLegacy copies an edited entity's definition,
 * engine and selection back onto the stored chart object.
 */
package com.daltetra.dip.charts.dao;

import com.daltetra.dip.charts.models.DatasetChartEntity;
import com.daltetra.dip.charts.models.DatasetChartExecutionSettings;
import com.daltetra.dip.charts.models.DatasetChartExploreEntity;
import com.daltetra.dip.charts.models.DatasetChartSamplingDefaultValue;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.DatasetExploreSettings.DatasetChart;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.List;

import static java.util.Objects.requireNonNull;
import static java.util.Objects.requireNonNullElse;

public final class DatasetChartExploreEntityMapper {

    private DatasetChartExploreEntityMapper() { }

    public static DatasetChartExploreEntity toEntity(DatasetLocUtils.DatasetLoc datasetLoc,
                                               DatasetExploreSettings exploreSettings, DatasetChart chart,
                                               ConnectionEngineCompatibility connectionEngineCompatibility) throws ChartEngineCompatibilityException {
        requireNonNull(datasetLoc);
        requireNonNull(exploreSettings);
        requireNonNull(chart);

        // A chart with no stored engine type is treated as LINO.
        var engineType = requireNonNullElse(chart.engineType, ChartsEngine.LINO);
        // With no script, execution runs with an empty step list.
        var steps = exploreSettings.script == null ? List.<ScriptStep>of() : exploreSettings.script.steps;
        DatasetChartExecutionSettings executionSettings;
        // The chart's own selection is used when one is stored, when the chart does not copy the
        // script selection, or when its engine is not LINO. Example: engineType null,
        // copySelectionFromScript true and no stored selection takes the else branch; the same
        // chart with a non-LINO engine takes this branch and gets the full sampling default.
        if (chart.refreshableSelection != null || !chart.copySelectionFromScript || engineType != ChartsEngine.LINO) {
            var selection = chart.refreshableSelection != null ? chart.refreshableSelection : DatasetChartSamplingDefaultValue.full().toRefreshableSelection();
            // The builder always receives LINO here; the chart's real engine type is applied to
            // the entity afterwards through changeEngineType.
            executionSettings = new DatasetChartExecutionSettings.Builder()
                    .connectionEngineCompatibility(connectionEngineCompatibility)
                    .fromChartDef(chart.def)
                    .engineType(ChartsEngine.LINO)
                    .selection(selection)
                    .steps(steps)
                    .build();
        } else {
            executionSettings = exploreSettings.createDatasetChartExecutionSettings(chart.def, connectionEngineCompatibility);
        }

        DatasetChartExploreEntity entity = new DatasetChartExploreEntity(datasetLoc, chart.def,
                executionSettings, exploreSettings, chart.copySelectionFromScript,
                connectionEngineCompatibility, exploreSettings.customMeasures, exploreSettings.reusableDimensions, exploreSettings.hierarchies);
        entity.changeEngineType(engineType);
        return entity;
    }

    public static void applyToLegacy(DatasetChartEntity entity, DatasetChart chart) {
        requireNonNull(entity);
        requireNonNull(chart);

        // Writes into the chart passed in, replacing its definition; the caller must save the
        // owning settings for this to persist.
        chart.def = entity.getChartDef();
        chart.engineType = entity.getEngineType();
        chart.copySelectionFromScript = entity.getShouldSyncWithDatasetExplore();
        // When synced with the explore, the stored selection comes from the explore settings;
        // otherwise it is the selection held in the entity's execution settings.
        chart.refreshableSelection = entity.getShouldSyncWithDatasetExplore()
                                        ? entity.getExploreSettingsSelection()
                                        : entity.getExecutionSettings().getRefreshableSelection();
    }
}
