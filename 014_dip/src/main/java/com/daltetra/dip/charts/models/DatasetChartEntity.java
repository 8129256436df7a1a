package com.daltetra.dip.charts.models;

import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.pivot.backend.ChartSamplingUtils;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.pivot.backend.ScriptStepsEngineCompatibility;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.pivot.frontend.model.DimensionDef;
import com.daltetra.dip.pivot.frontend.model.HierarchyDef;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Objects;

/**
 * Defines the configuration (ChartDef definition, execution settings) of a chart for a dataset.
 */
public abstract class DatasetChartEntity {
    /**
     * Dataset location (project key, dataset name)
     */
    private final DatasetLocUtils.DatasetLoc datasetLoc;

    /**
     * Chart ID, taken from the chart definition
     */
    private final String chartId;

    /**
     * All configuration related to the chart definition
     */
    private ChartDef chartDef;

    /**
     * `executionSettings` stores all the parameters to build the chart with the current engine.
     * Switching engine updates the chart execution parameters.
     */
    private DatasetChartExecutionSettings executionSettings;

    /**
     * Steps and selection taken from the Dataset Explore settings. They are only updated while
     * synchronization with Dataset Explore is active.
     */
    private List<ScriptStep> exploreSettingsSteps;
    private SerializedShakerScript.RefreshableStreamableSelection exploreSettingsSelection;

    private final ConnectionEngineCompatibility connectionEngineCompatibility;

    /**
     * When true, the execution settings of the chart follow the Dataset Explore settings.
     */
    private boolean shouldSyncWithDatasetExplore;

    /**
     * Deep copy of the custom measures given at creation.
     */
    private final List<CustomMeasure> customMeasures;
    /**
     * Deep copy of the reusable dimensions given at creation.
     */
    private final List<DimensionDef> reusableDimensions;
    /**
     * Deep copy of the hierarchies given at creation.
     */
    private final List<HierarchyDef> hierarchies;

    /**
     * Builds the entity from Dataset Explore settings. A missing script or step list becomes no
     * steps. The selection is copied only when the script, its exploration sampling and that
     * sampling's selection are all present. Otherwise the head-sequential default is used.
     */
    protected DatasetChartEntity(DatasetLocUtils.DatasetLoc datasetLoc, ChartDef chartDef, DatasetChartExecutionSettings executionSettings, DatasetExploreSettings exploreSettings, boolean shouldSyncWithDatasetExplore, ConnectionEngineCompatibility connectionEngineCompatibility, List<CustomMeasure> customMeasures, List<DimensionDef> reusableDimensions, List<HierarchyDef> hierarchies) {
        // The requireNonNull on exploreSettings sits in the first argument that reads it, so a
        // null is rejected before the selection expression dereferences it.
        this(
                datasetLoc,
                chartDef,
                executionSettings,
                Objects.requireNonNull(exploreSettings).script == null ? List.of() : Objects.requireNonNullElse(exploreSettings.script.steps, List.of()),
                exploreSettings.script != null && exploreSettings.script.explorationSampling != null && exploreSettings.script.explorationSampling.selection != null ?
                        ChartSamplingUtils.copyAsStreamable(exploreSettings.script.explorationSampling)
                        :
                        DatasetChartSamplingDefaultValue.headSequential().toRefreshableSelection(),
                shouldSyncWithDatasetExplore,
                connectionEngineCompatibility,
                customMeasures,
                reusableDimensions,
                hierarchies
        );
    }

    protected DatasetChartEntity(DatasetLocUtils.DatasetLoc datasetLoc, ChartDef chartDef, DatasetChartExecutionSettings executionSettings, List<ScriptStep> exploreSettingsSteps, SerializedShakerScript.RefreshableStreamableSelection exploreSettingsSelection, boolean shouldSyncWithDatasetExplore, ConnectionEngineCompatibility connectionEngineCompatibility, List<CustomMeasure> customMeasures, List<DimensionDef> reusableDimensions, List<HierarchyDef> hierarchies) {
        // The chart id is read from the deep copy, so later edits to the caller's chartDef cannot
        // change this entity. A null chartDef or a null id fails here.
        final ChartDef chartDefCopy = Objects.requireNonNull(JSON.deepCopy(chartDef));

        this.datasetLoc = Objects.requireNonNull(datasetLoc);
        this.chartId = Objects.requireNonNull(chartDefCopy.id);
        this.chartDef = chartDefCopy;
        this.connectionEngineCompatibility = Objects.requireNonNull(connectionEngineCompatibility);
        this.executionSettings = Objects.requireNonNull(executionSettings);
        this.exploreSettingsSteps = Objects.requireNonNull(exploreSettingsSteps);
        this.exploreSettingsSelection = Objects.requireNonNull(exploreSettingsSelection);
        this.shouldSyncWithDatasetExplore = shouldSyncWithDatasetExplore;
        // A null result from the copy becomes an empty list, so these getters never return null.
        this.customMeasures = Objects.requireNonNullElse(JSON.deepCopy(customMeasures, new TypeToken<List<CustomMeasure>>(){}), List.of());
        this.reusableDimensions = Objects.requireNonNullElse(JSON.deepCopy(reusableDimensions, new TypeToken<List<DimensionDef>>(){}), List.of());
        this.hierarchies = Objects.requireNonNullElse(JSON.deepCopy(hierarchies, new TypeToken<List<HierarchyDef>>(){}), List.of());
    }

    /**
     * Returns the ID of the chart
     */
    public String getChartId() {
        return chartId;
    }

    /**
     * @return the locator of the dataset to which this entity is attached
     */
    public DatasetLocUtils.DatasetLoc getDatasetLoc() {
        return datasetLoc;
    }

    /**
     * The connection/engine compatibility given when this entity was created.
     */
    protected ConnectionEngineCompatibility getConnectionEngineCompatibility() {
        return connectionEngineCompatibility;
    }

    /**
     * Returns the stored copy itself, not a fresh copy.
     */
    public List<CustomMeasure> getCustomMeasures() {
        return customMeasures;
    }

    public List<DimensionDef> getReusableDimensions() {
        return reusableDimensions;
    }

    public List<HierarchyDef> getHierarchies() {
        return hierarchies;
    }

    public boolean getShouldSyncWithDatasetExplore() {
        return shouldSyncWithDatasetExplore;
    }

    /**
     * @return a deep copy of the current config of the chart
     */
    public ChartDef getChartDef() {
        // Each call returns a new copy, so callers cannot mutate the internal chartDef.
        return Objects.requireNonNull(JSON.deepCopy(chartDef));
    }

    public SerializedShakerScript.ChartsEngine getEngineType() {
        return executionSettings.getEngineType();
    }

    /**
     * @return the execution settings of the chart (depends on the engine type)
     */
    public DatasetChartExecutionSettings getExecutionSettings() {
        return executionSettings;
    }

    /**
     * See the comment {@link #exploreSettingsSteps}
     */
    public List<ScriptStep> getExploreSettingsSteps() {
        return exploreSettingsSteps;
    }

    /**
     * See the comment {@link #exploreSettingsSelection}
     */
    public SerializedShakerScript.RefreshableStreamableSelection getExploreSettingsSelection() {
        return exploreSettingsSelection;
    }

    /**
     * Synchronizes the definition and execution settings of a chart with the given chart definition.
     * If the new definition is not compatible with the current engine, the LINO engine is used instead.
     */
    public void syncChartDef(ChartDef chartDef) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(chartDef);

        // chartId is final, so a definition belonging to another chart is rejected. A null id
        // never matches.
        if (!Objects.equals(chartDef.id, chartId)) {
            throw new IllegalArgumentException("Chart id mismatch");
        }

        final ChartDef newChartDef = Objects.requireNonNull(JSON.deepCopy(chartDef));

        // Check if `executionSettings` is compatible with the `newChartDef`
        final List<ChartFilter.FilterType> filterTypes = Objects.requireNonNullElse(newChartDef.filters, List.<ChartFilter>of())
                .stream().map(filter -> filter.filterType).toList();
        DatasetChartEngineCompatibility chartCompatibility =
                new DatasetChartEngineCompatibility(newChartDef.type, filterTypes, newChartDef.variant, getEngineType());
        final DatasetChartConnectionEngineCompatibility compatibility =
                new DatasetChartConnectionEngineCompatibility(chartCompatibility, connectionEngineCompatibility.forEngine(getEngineType()));

        final DatasetChartExecutionSettings newExecutionSettings;
        // When the engine stays compatible, only the chart definition changes. Otherwise the
        // settings are rebuilt for LINO from the stored explore steps and selection.
        if (compatibility.isCompatible()) {
            newExecutionSettings = this.executionSettings.withChartDef(newChartDef);
        } else {
            // The chart is no longer compatible with its engine:
            // fall back to the LINO engine.
            newExecutionSettings = createExecutionSettingsForEngine(
                    this.executionSettings,
                    SerializedShakerScript.ChartsEngine.LINO,
                    exploreSettingsSteps,
                    exploreSettingsSelection,
                    newChartDef
            );
        }

        // Both fields are assigned only after the new settings are built. An exception thrown
        // above therefore leaves the entity unchanged.
        this.executionSettings = newExecutionSettings;
        this.chartDef = newChartDef;
    }

    public void changeSamplingMethod(SamplingParam.SamplingMethod samplingMethod) {
        // While synchronization is active, the execution settings are overwritten from Dataset
        // Explore, so local sampling changes are refused.
        if (this.shouldSyncWithDatasetExplore) {
            throw new IllegalStateException("Cannot change the sampling method while synchronization with Dataset Explore is active");
        }
        this.executionSettings = executionSettings.withSamplingMethod(Objects.requireNonNull(samplingMethod));
    }

    public void changeSamplingMethod(SamplingParam.SamplingMethod samplingMethod, String column) {
        if (this.shouldSyncWithDatasetExplore) {
            throw new IllegalStateException("Cannot change the sampling method while synchronization with Dataset Explore is active");
        }
        this.executionSettings = executionSettings.withSamplingMethod(Objects.requireNonNull(samplingMethod), Objects.requireNonNull(column));
    }

    public void changeRefreshableSelection(SerializedShakerScript.RefreshableStreamableSelection refreshableSelection) {
        if (this.shouldSyncWithDatasetExplore) {
            throw new IllegalStateException("Cannot change the chart selection while synchronization with Dataset Explore is active");
        }
        this.executionSettings = executionSettings.withSelection(Objects.requireNonNull(refreshableSelection));
    }

    /**
     * Turns on the synchronization between Dataset Explore and a chart. Provide the Dataset Explore configuration to turn it on.
     */
    protected final void activateExecutionSettingsSynchronizationInternal(DatasetExploreSettings settings) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(settings);

        // Activating twice does not resynchronize.
        if (this.shouldSyncWithDatasetExplore) {
            // No-op
            return;
        }

        // The flag must be set before the call below, because
        // syncExecutionSettingsWithDatasetExplore returns early while the flag is false.
        this.shouldSyncWithDatasetExplore = true;
        syncExecutionSettingsWithDatasetExplore(settings);
    }

    /**
     * Turns off the synchronization between Dataset Explore and a chart.
     */
    protected final void deactivateExecutionSettingsSynchronizationInternal() {
        // Only the flag is cleared. The current execution settings, steps and selection are kept.
        this.shouldSyncWithDatasetExplore = false;
    }

    /**
     * Synchronizes `this` {@link DatasetChartEntity} with the {@code DatasetExploreSettings}:
     * previous settings are overwritten. The current engine of the chart is kept.
     *
     * Has no effect if the chart is not synchronized with the Dataset Explore.
     */
    public void syncExecutionSettingsWithDatasetExplore(DatasetExploreSettings settings) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(settings);

        if (!this.shouldSyncWithDatasetExplore) {
            // No-op
            return;
        }

        // The engine is captured before the settings are replaced, so it can be restored below.
        final SerializedShakerScript.ChartsEngine currentEngineType = getEngineType();

        final DatasetChartExecutionSettings newExecutionSettings = settings.createDatasetChartExecutionSettings(
                getChartDef(),
                connectionEngineCompatibility
        );

        final List<ScriptStep> newExecutionSettingsSteps = newExecutionSettings.getSteps();
        final SerializedShakerScript.RefreshableStreamableSelection newExploreSettingsSelection = newExecutionSettings.getRefreshableSelection();

        final DatasetChartExecutionSettings unambigousNewExecutionSettings;
        // Dataset Explore may pick a different engine. In that case the settings are rebuilt for
        // the current engine, using the Explore steps and selection.
        if (newExecutionSettings.getEngineType() != currentEngineType) {
            // Keep the current engine, rebuilding the settings from the Dataset Explore ones
            unambigousNewExecutionSettings = createExecutionSettingsForEngine(
                    newExecutionSettings,
                    currentEngineType,
                    newExecutionSettingsSteps,
                    newExploreSettingsSelection,
                    this.chartDef
            );
        } else {
            unambigousNewExecutionSettings = newExecutionSettings;
        }

        // The explore steps and selection are taken from the Explore-derived settings, even when
        // the engine was rebuilt.
        this.exploreSettingsSteps = newExecutionSettingsSteps;
        this.exploreSettingsSelection = newExploreSettingsSelection;
        this.executionSettings = unambigousNewExecutionSettings;
    }

    /**
     * Changes the engine used to retrieve the data of the chart.
     * Does nothing if the engine is already the current one.
     */
    public void changeEngineType(SerializedShakerScript.ChartsEngine engineType) throws ChartEngineCompatibilityException {
        final SerializedShakerScript.ChartsEngine targetEngineType = Objects.requireNonNull(engineType);

        // Switching to the current engine is a no-op and keeps the existing settings.
        if(targetEngineType == getEngineType()) {
            return;
        }

        // The settings are rebuilt from the stored explore steps and selection, not from the steps
        // held in the current settings.
        this.executionSettings = createExecutionSettingsForEngine(
                this.executionSettings,
                targetEngineType,
                this.exploreSettingsSteps,
                this.exploreSettingsSelection,
                this.chartDef
        );
    }

    /**
     * Creates the {@link DatasetChartExecutionSettings} for the {@code targetEngineType} engine.
     */
    private DatasetChartExecutionSettings createExecutionSettingsForEngine(
            DatasetChartExecutionSettings sourceSettings,
            SerializedShakerScript.ChartsEngine targetEngineType,
            List<ScriptStep> exploreSettingsSteps,
            SerializedShakerScript.RefreshableStreamableSelection exploreSettingsSelection,
            ChartDef chartDef
    ) throws ChartEngineCompatibilityException {

        final boolean targetEngineSupportsConfigurableSampling = SerializedShakerScript.ChartsEngine.CONFIGURABLE_SAMPLING_ENGINES.contains(targetEngineType);

        // The steps are kept or dropped as a whole. When any step is incompatible, the chart runs
        // with no steps at all.
        final List<ScriptStep> effectiveSteps = new ScriptStepsEngineCompatibility(exploreSettingsSteps, targetEngineType).isCompatible()
                ? exploreSettingsSteps //Steps are compatible with the new engine
                : List.of();            //Steps are not compatible with the new engine. Don't take them into account


        final DatasetChartExecutionSettings.Builder builder = new DatasetChartExecutionSettings.Builder()
                .fromChartDef(chartDef)
                .engineType(targetEngineType)
                .connectionEngineCompatibility(sourceSettings.getConnectionEngineCompatibility())
                .steps(effectiveSteps);

        // Selection rule: an engine without configurable sampling always gets the full selection.
        // A synchronized chart gets the explore selection. Otherwise the source settings'
        // selection is kept.
        if(!targetEngineSupportsConfigurableSampling) {
            builder
                    // A selection is still required: use the full one
                    .selection(DatasetChartSamplingDefaultValue.full().toRefreshableSelection());
        } else if (
                this.shouldSyncWithDatasetExplore
        ) {
            builder.selection(exploreSettingsSelection);
        } else {
            builder.selection(sourceSettings.getRefreshableSelection());
        }

        return builder.build();
    }
}
