/*
 * Holds the saved state of a dataset chart insight: the dataset name inherited from
 * DatasetSourceParams, the chart engine, the selection, the chart definition, an optional theme,
 * and lists of custom measures, reusable dimensions and hierarchies.
 * DatasetChartInsightEntityMapper builds it from an entity and later writes the engine, selection
 * and definition back through the setters. Values coming in through the constructor and setters
 * are passed through JSON.deepCopy, and getChartDef does the same on the way out.
 */
package com.daltetra.dip.dashboards.insights.chart;

import com.daltetra.dip.charts.models.DatasetChartExecutionSettings;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class ChartInsightParams extends DatasetSourceParams {
	/**
	 * LINO is the engine until the constructor or setEngineType sets another one.
	 */
	private SerializedShakerScript.ChartsEngine engineType = SerializedShakerScript.ChartsEngine.LINO;
	private SerializedShakerScript.RefreshableStreamableSelection refreshableSelection;
	private ChartDef def;
	@UINullable
	private DSSVisualizationTheme theme;
	private List<CustomMeasure> customMeasures = new ArrayList<>();
	private List<DimensionDef> reusableDimensions = new ArrayList<>();
	private List<HierarchyDef> hierarchies = new ArrayList<>();

	/**
	 * Leaves every field at its declared default: LINO engine, empty lists, and null selection,
	 * definition and theme.
	 */
	private ChartInsightParams() {
	}

	/**
	 * Throws NullPointerException if datasetLoc, engineType or executionSettings is null, or if
	 * the copied selection or definition is null. The theme may stay null. A null result from
	 * copying any of the three lists becomes a new empty list, so those getters do not return null
	 * after this constructor.
	 */
	ChartInsightParams(DatasetLocUtils.DatasetLoc datasetLoc, SerializedShakerScript.ChartsEngine engineType, DatasetChartExecutionSettings executionSettings, ChartDef def, @Nullable DSSVisualizationTheme theme, @Nullable List<CustomMeasure> measures, @Nullable List<DimensionDef> dimensions, @Nullable List<HierarchyDef> hierarchies) {
		this.datasetSmartName = Objects.requireNonNull(datasetLoc).getId();
		this.engineType = Objects.requireNonNull(engineType);
		this.refreshableSelection = Objects.requireNonNull(JSON.deepCopy(executionSettings.getRefreshableSelection()));
		this.def = Objects.requireNonNull(JSON.deepCopy(def));
		this.theme = JSON.deepCopy(theme);
		this.customMeasures = Objects.requireNonNullElse(JSON.deepCopy(measures), new ArrayList<>());
		this.reusableDimensions = Objects.requireNonNullElse(JSON.deepCopy(dimensions), new ArrayList<>());
		this.hierarchies = Objects.requireNonNullElse(JSON.deepCopy(hierarchies), new ArrayList<>());
	}

	public SerializedShakerScript.ChartsEngine getEngineType() {
		return engineType;
	}

	/**
	 * Unlike the other getters, this one hands back the result of JSON.deepCopy rather than the
	 * stored field.
	 */
	public ChartDef getChartDef() {
		return JSON.deepCopy(def);
	}

	public SerializedShakerScript.RefreshableStreamableSelection getRefreshableSelection() {
		return refreshableSelection;
	}

	public DSSVisualizationTheme getTheme() {
		return theme;
	}

	public List<CustomMeasure> getCustomMeasures() {
		return customMeasures;
	}

	public List<DimensionDef> getReusableDimensions() {
		return reusableDimensions;
	}

	public List<HierarchyDef> getHierarchies() {
		return hierarchies;
	}

	public void setEngineType(SerializedShakerScript.ChartsEngine engineType) {
		this.engineType = Objects.requireNonNull(engineType);
	}

	/**
	 * Rejects a null result with NullPointerException, so the selection cannot be cleared through
	 * this setter.
	 */
	public void setRefreshableSelection(SerializedShakerScript.RefreshableStreamableSelection refreshableSelection) {
		this.refreshableSelection = Objects.requireNonNull(JSON.deepCopy(refreshableSelection));
	}

	/**
	 * Rejects a null result, which keeps the non-null definition set by the constructor.
	 */
	public void setChartDef(ChartDef def) {
		this.def = Objects.requireNonNull(JSON.deepCopy(def));
	}
}
