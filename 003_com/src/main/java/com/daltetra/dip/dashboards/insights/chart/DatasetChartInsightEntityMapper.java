/*
 * Converts between ChartInsightParams and dataset chart entities. toEntity builds a
 * DatasetChartInsightEntity from the params, the dataset's explore settings and the connection's
 * engine compatibility. updateParams writes an entity's engine, selection and chart definition
 * back into existing params. toParams builds new params from an entity and an optional theme.
 * Every method rejects null for each argument that is not marked Nullable.
 */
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
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public final class DatasetChartInsightEntityMapper {

	private DatasetChartInsightEntityMapper(){}

	public static DatasetChartInsightEntity toEntity(DatasetLocUtils.DatasetLoc datasetLoc, ChartInsightParams params, DatasetExploreSettings settings, ConnectionEngineCompatibility connectionEngineCompatibility) throws ChartEngineCompatibilityException {
		Objects.requireNonNull(datasetLoc);
		Objects.requireNonNull(params);
		Objects.requireNonNull(settings);
		Objects.requireNonNull(connectionEngineCompatibility);

		final SerializedShakerScript.ChartsEngine engineType = params.getEngineType();
		// A settings object with no script gives an empty step list instead of failing.
		final List<ScriptStep> exploreSettingsSteps = settings.script == null ? List.of() : settings.script.steps;
		// The initial execution settings always use the LINO engine. The params' own engine is
		// only applied after the entity exists, through changeEngineType.
		final DatasetChartExecutionSettings initialExecutionSettings = new DatasetChartExecutionSettings.Builder()
				.engineType(SerializedShakerScript.ChartsEngine.LINO)
				.fromChartDef(params.getChartDef())
				.selection(params.getRefreshableSelection())
				.steps(exploreSettingsSteps)
				.connectionEngineCompatibility(connectionEngineCompatibility)
				.build();

		final DatasetChartInsightEntity entity = new DatasetChartInsightEntity(datasetLoc, params.getChartDef(), initialExecutionSettings, settings, false, connectionEngineCompatibility, params.getCustomMeasures(), params.getReusableDimensions(), params.getHierarchies());
		// Applying the stored engine here switches the new entity to the engine saved in the
		// params, for example from LINO to whatever engine was saved.
		entity.changeEngineType(engineType);

		return entity;
	}

	/**
	 * Only the engine, selection and chart definition are copied back. The dataset name, theme,
	 * measures, dimensions and hierarchies in params stay as they were. A null selection or
	 * definition on the entity makes the setters throw.
	 */
	public static void updateParams(ChartInsightParams params, DatasetChartEntity entity) {
		Objects.requireNonNull(params);
		Objects.requireNonNull(entity);

		params.setEngineType(entity.getEngineType());
		params.setRefreshableSelection(entity.getExecutionSettings().getRefreshableSelection());
		params.setChartDef(entity.getChartDef());
	}

	public static ChartInsightParams toParams(DatasetChartInsightEntity entity, DatasetExploreSettings settings, @Nullable DSSVisualizationTheme theme) {
		Objects.requireNonNull(entity);
		Objects.requireNonNull(settings);
		// Passes the entity's data to the package-private constructor, which rejects a null
		// dataset location, engine, selection or definition and turns null lists into empty ones.
		return new ChartInsightParams(entity.getDatasetLoc(), entity.getEngineType(), entity.getExecutionSettings(), entity.getChartDef(), theme, JSON.deepCopy(entity.getCustomMeasures()),JSON.deepCopy(entity.getReusableDimensions()), JSON.deepCopy(entity.getHierarchies()));
	}
}
