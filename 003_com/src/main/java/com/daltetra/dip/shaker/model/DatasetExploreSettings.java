/*
 * Stores a dataset's explore state: its preparation script, saved charts, saved interactive search
 * queries, and reusable measures, dimensions and hierarchies. createDatasetChartExecutionSettings
 * combines this script's exploration sampling and steps with a given chart definition to build the
 * settings for one chart run.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.charts.models.DatasetChartExecutionSettings;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ChartSamplingUtils;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatasetExploreSettings {
    public SerializedShakerScript script;
    /**
     * Lists start empty rather than null, so callers can iterate over them or add to them without
     * a null check.
     */
    public List<DatasetChart> charts = new ArrayList<DatasetChart>();
    public DatasetInteractiveSearch interactiveSearch;
    public List<CustomMeasure> customMeasures = new ArrayList<CustomMeasure>();
    public List<DimensionDef> reusableDimensions = new ArrayList<DimensionDef>();

    public List<HierarchyDef> hierarchies = new ArrayList<HierarchyDef>();

    public static class DatasetChart {
        /**
         * A new chart takes its selection from the script and uses the LINO engine unless these
         * fields are changed.
         */
        public boolean copySelectionFromScript = true;
        public SerializedShakerScript.ChartsEngine engineType = SerializedShakerScript.ChartsEngine.LINO;
        public SerializedShakerScript.RefreshableStreamableSelection refreshableSelection;
        public ChartDef def;
        @UINullable
        public DSSVisualizationTheme theme;
    }

    public static class InteractiveSearchQuery {
        public String queryString;
        public DatasetSelection datasetSelection;
        /**
         * True for a null, empty or whitespace-only query string, since StringUtils.isBlank treats
         * all three as blank.
         */
        public boolean isEmpty() {
            return StringUtils.isBlank(queryString);
        }
    }

    public static class ElasticSearchSavedQuery {
        public String name;
        public String description;
        public InteractiveSearchQuery query;
    }

    public static class DatasetInteractiveSearch {
        /**
         * Final, so the list object can't be replaced, but its contents can still change.
         */
        public final List<ElasticSearchSavedQuery> savedQueries = new ArrayList<ElasticSearchSavedQuery>();
    }

    /**
     * Only def and connectionEngineCompatibility come from the caller; the selection and the steps
     * come from this object's script.
     */
    public DatasetChartExecutionSettings createDatasetChartExecutionSettings(ChartDef def, ConnectionEngineCompatibility connectionEngineCompatibility) throws ChartEngineCompatibilityException {
        final SerializedShakerScript.RefreshableStreamableSelection exploreSelection;
        // The sample is copied only when the script, its explorationSampling and that sampling's
        // selection are all set; otherwise the builder gets a null selection.
        if (this.script != null && this.script.explorationSampling != null && this.script.explorationSampling.selection != null) {
            exploreSelection = ChartSamplingUtils.copyAsStreamable(this.script.explorationSampling);
        } else {
            exploreSelection = null;
        }
        // Steps stay null when there is no script, rather than becoming an empty list.
        List<ScriptStep> steps = null;
        if (this.script != null) {
            steps = this.script.steps;
        }
        // All charts on this dataset go through LINO
        return new DatasetChartExecutionSettings.Builder()
                .connectionEngineCompatibility(connectionEngineCompatibility)
                .fromChartDef(def)
                .engineType(SerializedShakerScript.ChartsEngine.LINO)
                .selection(exploreSelection)
                .steps(steps)
                .build();
    }
}
