/*
 * Holds the saved settings of a chart insight built on a dataset: the charts engine, the
 * refreshable selection, the chart definition, an optional theme, and lists of custom measures,
 * reusable dimensions and hierarchies. The package-private constructor fills it from a chart
 * entity's parts, and the setters later refresh the engine, selection and definition. Selection
 * and definition pass through JSON.deepCopy on the way in, and the definition does again on the
 * way out.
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
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class ChartInsightParams extends DatasetSourceParams {

    private SerializedShakerScript.ChartsEngine engineType = SerializedShakerScript.ChartsEngine.LINO;
    private SerializedShakerScript.RefreshableStreamableSelection refreshableSelection;
    private ChartDef def;
    @UINullable
    private DSSVisualizationTheme theme;
    private List<CustomMeasure> customMeasures = new ArrayList<>();
    private List<DimensionDef> reusableDimensions = new ArrayList<>();
    private List<HierarchyDef> hierarchies = new ArrayList<>();

    /**
     * Leaves every field at its initializer, so an instance built this way has the LINO engine, a
     * null selection, definition and theme, and three empty lists.
     */
    private ChartInsightParams() {
    }

    /**
     * Intended to be called by {@link DatasetChartInsightEntityMapper}
     */
    ChartInsightParams(
            DatasetLocUtils.DatasetLoc datasetLoc,
            SerializedShakerScript.ChartsEngine engineType,
            DatasetChartExecutionSettings executionSettings,
            ChartDef def,
            @Nullable DSSVisualizationTheme theme,
            @Nullable List<CustomMeasure> measures,
            @Nullable List<DimensionDef> dimensions,
            @Nullable List<HierarchyDef> hierarchies) {
        // datasetLoc, engineType, the copied selection and the copied definition must all be
        // non-null, or a NullPointerException is thrown. executionSettings is dereferenced, so it
        // must be non-null as well, while the theme may stay null.
        this.datasetSmartName = Objects.requireNonNull(datasetLoc).getId();
        this.engineType = Objects.requireNonNull(engineType);
        this.refreshableSelection = Objects.requireNonNull(JSON.deepCopy(executionSettings.getRefreshableSelection()));
        this.def = Objects.requireNonNull(JSON.deepCopy(def));
        this.theme = JSON.deepCopy(theme);
        // When the copy of a list comes back null an empty ArrayList is stored instead, so the
        // list getters do not return null for instances built here.
        this.customMeasures = Objects.requireNonNullElse(JSON.deepCopy(measures, new TypeToken<List<CustomMeasure>>() {}), new ArrayList<>());
        this.reusableDimensions = Objects.requireNonNullElse(JSON.deepCopy(dimensions, new TypeToken<List<DimensionDef>>() {}), new ArrayList<>());
        this.hierarchies = Objects.requireNonNullElse(JSON.deepCopy(hierarchies, new TypeToken<List<HierarchyDef>>() {}), new ArrayList<>());
    }

    // Getters

    public SerializedShakerScript.ChartsEngine getEngineType() {
        return engineType;
    }

    /**
     * Returns the result of JSON.deepCopy on the stored definition rather than the field itself;
     * the other getters return their fields directly.
     */
    public ChartDef getChartDef() {
        return JSON.deepCopy(this.def);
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

    // Setters
    public void setEngineType(SerializedShakerScript.ChartsEngine engineType) {
        this.engineType = Objects.requireNonNull(engineType);
    }

    /**
     * This setter and setChartDef both store a JSON.deepCopy of the argument and throw if that
     * copy is null.
     */
    public void setRefreshableSelection(SerializedShakerScript.RefreshableStreamableSelection refreshableSelection) {
        this.refreshableSelection = Objects.requireNonNull(JSON.deepCopy(refreshableSelection));
    }

    public void setChartDef(ChartDef def) {
        this.def = Objects.requireNonNull(JSON.deepCopy(def));
    }
}
