package com.daltetra.dip.dashboards.insights.chart;

import com.daltetra.dip.charts.models.DatasetChartEntity;
import com.daltetra.dip.charts.models.DatasetChartExecutionSettings;
import com.daltetra.dip.charts.models.DatasetChartInsightEntity;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Static conversions between persisted ChartInsightParams and dataset chart entities.
 */
public final class DatasetChartInsightEntityMapper {
    private DatasetChartInsightEntityMapper() {
    }

    /**
     * Maps a {@link ChartInsightParams} to a {@link DatasetChartInsightEntity}.
     *
     * @param datasetLoc datasetLoc corresponding to the dataset on which the chart definition is built
     * @param params params to be mapped
     * @param exploreSettings explore settings related to the dataset that is charted from
     * @param connectionEngineCompatibility Used to check compatibility with e.g., chart engine
     * @return a new {@link DatasetChartInsightEntity}
     * @throws ChartEngineCompatibilityException if an error is thrown by the compatibility checks of {@link DatasetChartInsightEntity#changeEngineType(SerializedShakerScript.ChartsEngine)}
     */
    public static DatasetChartInsightEntity toEntity(
            DatasetLocUtils.DatasetLoc datasetLoc,
            ChartInsightParams params,
            DatasetExploreSettings exploreSettings,
            ConnectionEngineCompatibility connectionEngineCompatibility) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(datasetLoc);
        Objects.requireNonNull(params);
        Objects.requireNonNull(exploreSettings);
        Objects.requireNonNull(connectionEngineCompatibility);

        final SerializedShakerScript.ChartsEngine engineType = params.getEngineType();
        // Explore settings without a script contribute no preparation steps.
        final List<ScriptStep> exploreSettingsSteps = exploreSettings.script == null ? List.of() : exploreSettings.script.steps;
        // The settings are first built with LINO, and the stored engine is applied afterwards
        // through changeEngineType. That way the requested engine goes through the entity's
        // compatibility checks, which may throw ChartEngineCompatibilityException.
        DatasetChartExecutionSettings initialExecutionSettings = new DatasetChartExecutionSettings.Builder()
                .engineType(SerializedShakerScript.ChartsEngine.LINO) // Will be changed below
                .fromChartDef(params.getChartDef())
                .selection(params.getRefreshableSelection())
                .steps(exploreSettingsSteps)
                .connectionEngineCompatibility(connectionEngineCompatibility)
                .build();
        DatasetChartInsightEntity entity = new DatasetChartInsightEntity(datasetLoc, params.getChartDef(),
                initialExecutionSettings, exploreSettings, false, connectionEngineCompatibility,
                params.getCustomMeasures(), params.getReusableDimensions(), params.getHierarchies());
        entity.changeEngineType(engineType);
        return entity;
    }

    /**
     * Updates a {@link ChartInsightParams} from a {@link DatasetChartEntity}.
     *
     * <p> The datasetLoc is not updated; it is the caller's responsibility to check that it has not changed when
     * calling this method
     *
     * @param params params to be updated
     * @param entity entity with the updated params
     */
    public static void updateParams(ChartInsightParams params, DatasetChartEntity entity) {
        Objects.requireNonNull(params);
        Objects.requireNonNull(entity);
        // Only the engine, selection and chart definition are copied. Theme, measures, dimensions
        // and hierarchies keep their current values. The setters deep-copy and reject null.
        params.setEngineType(entity.getEngineType());
        params.setRefreshableSelection(entity.getExecutionSettings().getRefreshableSelection());
        params.setChartDef(entity.getChartDef());
    }

    /**
     * Maps a {@link DatasetChartInsightEntity} to a {@link ChartInsightParams}
     *
     * @param entity entity to be mapped
     * @param theme  theme to be set to the new params
     * @return a new {@link ChartInsightParams}
     */
    public static ChartInsightParams toParams(DatasetChartInsightEntity entity,
            DatasetExploreSettings exploreSettings,
            @Nullable DSSVisualizationTheme theme) {
        Objects.requireNonNull(entity);
        Objects.requireNonNull(exploreSettings);
        // The theme comes from the caller, not from the entity.
        return new ChartInsightParams(entity.getDatasetLoc(),
                entity.getEngineType(),
                entity.getExecutionSettings(),
                entity.getChartDef(),
                theme,
                entity.getCustomMeasures(),
                entity.getReusableDimensions(),
                entity.getHierarchies());
    }
}
