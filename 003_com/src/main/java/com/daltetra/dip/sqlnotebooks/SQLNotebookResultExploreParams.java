/*
 * Explore settings for notebook results, kept per cell id as a shaker script plus a list of
 * charts. The getters fall back to a freshly built default for unknown ids without storing it. The
 * setters create and store the entry first, so only setters add cells. deleteCell drops both parts
 * of an entry at once.
 */
package com.daltetra.dip.sqlnotebooks;

import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds everything needed to explore the result of running a cell.
 */
public class SQLNotebookResultExploreParams {
    /**
     * Keyed by cell id. Entries appear only through setScript or setChartParams.
     */
    private final Map<String, CellExploreParams> perCellParams = new HashMap<>();

    public static class CellExploreParams {
        public SerializedShakerScript script;
        public ChartParams chartParams;

        /**
         * The default script is tagged with the SQL_NOTEBOOK origin and the COLORING_GROUPS table
         * coloring. Charts start as an empty list.
         */
        public CellExploreParams() {
            script = new SerializedShakerScript();
            script.origin = SerializedShakerScript.ShakerOrigin.SQL_NOTEBOOK;
            script.coloring.scheme = ColoringDefinition.TableColoringScheme.COLORING_GROUPS;
            chartParams = new ChartParams();
        }
    }

    public static class ChartParams {
        public List<ResultDataChart> charts;

        public ChartParams() {
            this.charts = new ArrayList<>();
        }
    }

    public static class ResultDataChart {
        /**
         * A chart defaults to the LINO engine with empty measure, dimension and hierarchy lists.
         * def and theme start null, and theme is marked nullable for the UI.
         */
        public SerializedShakerScript.ChartsEngine engineType = SerializedShakerScript.ChartsEngine.LINO;
        public ChartDef def;
        @UINullable
        public DSSVisualizationTheme theme;
        public List<CustomMeasure> customMeasures = new ArrayList<>();
        public List<DimensionDef> reusableDimensions = new ArrayList<>();
        public List<HierarchyDef> hierarchies = new ArrayList<>();
    }

    /**
     * getOrDefault builds a new default on every call, even when the key exists. Edits made to the
     * script returned for an unknown cell are not kept; setScript must be called to store them.
     */
    public SerializedShakerScript getExploreScript(String cellId) {
        return perCellParams.getOrDefault(cellId, new CellExploreParams()).script;
    }

    public ChartParams getExploreChart(String cellId) {
        return perCellParams.getOrDefault(cellId, new CellExploreParams()).chartParams;
    }

    /**
     * computeIfAbsent keeps the other half of the entry: setting a script on a new cell leaves
     * default chart params beside it.
     */
    public void setScript(String cellId, SerializedShakerScript script) {
        CellExploreParams cellParams = perCellParams.computeIfAbsent(cellId, _unused -> new CellExploreParams());
        cellParams.script = script;
    }

    /**
     * Replaces only the chart params and keeps any script already stored for the cell.
     */
    public void setChartParams(String cellId, ChartParams chartParams) {
        CellExploreParams cellParams = perCellParams.computeIfAbsent(cellId, _unused -> new CellExploreParams());
        cellParams.chartParams = chartParams;
    }

    /**
     * Removes the script and charts together. An unknown id changes nothing.
     */
    public void deleteCell(String cellId) {
        perCellParams.remove(cellId);
    }

    @VisibleForTesting
    public boolean containsCell(String cellId) {
        return perCellParams.containsKey(cellId);
    }
}
