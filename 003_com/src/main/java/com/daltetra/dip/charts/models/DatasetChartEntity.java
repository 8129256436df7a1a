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

import java.util.List;
import java.util.Objects;

/**
 * Base class for charts built upon a dataset.
 */
public abstract class DatasetChartEntity {

    /**
     * The entity keeps its own deep copies of the chart def and of the definition lists, so
     * caller-held objects can be changed without affecting it.
     */
    private final String chartId;
    private final List<DimensionDef> reusableDimensions;
    private final List<HierarchyDef> hierarchies;
    private final List<CustomMeasure> customMeasures;
    private final DatasetLocUtils.DatasetLoc datasetLoc;
    /**
     * Replaced wholesale on every change, never mutated, so holders of an earlier instance keep a
     * consistent snapshot.
     */
    private DatasetChartExecutionSettings executionSettings;
    private ChartDef chartDef;
    private boolean shouldSyncWithDatasetExplore;
    private final ConnectionEngineCompatibility connectionEngineCompatibility;
    /**
     * Selection and steps from dataset explore, kept apart from the execution settings so that a
     * later engine change can start again from them.
     */
    private SerializedShakerScript.RefreshableStreamableSelection exploreSettingsSelection;
    private List<ScriptStep> exploreSettingsSteps;

    /**
     * Constructor taking the steps and selection from the dataset explore settings
     */
    protected DatasetChartEntity(DatasetLocUtils.DatasetLoc datasetLoc,
                                 ChartDef chartDef,
                                 DatasetChartExecutionSettings executionSettings,
                                 DatasetExploreSettings exploreSettings,
                                 boolean shouldSyncWithDatasetExplore,
                                 ConnectionEngineCompatibility connectionEngineCompatibility,
                                 List<CustomMeasure> customMeasures,
                                 List<DimensionDef> dimensionDefs,
                                 List<HierarchyDef> hierarchies) {
        // Do not copy the chart def, since it will be copied by the main constructor
        this(datasetLoc,
                chartDef,
                executionSettings,
                Objects.requireNonNull(exploreSettings).script == null ? List.of() : Objects.requireNonNullElse(exploreSettings.script.steps, List.of()),
                exploreSettings.script != null && exploreSettings.script.explorationSampling != null && exploreSettings.script.explorationSampling.selection != null
                        ? ChartSamplingUtils.copyAsStreamable(exploreSettings.script.explorationSampling)
                        : DatasetChartSamplingDefaultValue.headSequential().toRefreshableSelection(),
                shouldSyncWithDatasetExplore,
                connectionEngineCompatibility,
                customMeasures,
                dimensionDefs,
                hierarchies);
    }

    /**
     * Constructor taking explicit explore steps and selection
     */
    protected DatasetChartEntity(DatasetLocUtils.DatasetLoc datasetLoc,
                                 ChartDef chartDef,
                                 DatasetChartExecutionSettings executionSettings,
                                 List<ScriptStep> exploreSettingsSteps,
                                 SerializedShakerScript.RefreshableStreamableSelection exploreSettingsSelection,
                                 boolean shouldSyncWithDatasetExplore,
                                 ConnectionEngineCompatibility connectionEngineCompatibility,
                                 List<CustomMeasure> customMeasures,
                                 List<DimensionDef> reusableDimensions,
                                 List<HierarchyDef> hierarchies) {
        // Ensures the chart def is not used somewhere else in the backend, e.g. in the settings provided to the constructor
        final ChartDef chartDefCopy = Objects.requireNonNull(JSON.deepCopy(chartDef));

        this.datasetLoc = Objects.requireNonNull(datasetLoc);
        // The id is fixed here; syncChartDef rejects any chart def whose id differs.
        this.chartId = Objects.requireNonNull(chartDefCopy.id);
        this.chartDef = chartDefCopy;
        this.connectionEngineCompatibility = Objects.requireNonNull(connectionEngineCompatibility);
        this.executionSettings = Objects.requireNonNull(executionSettings);
        this.exploreSettingsSteps = Objects.requireNonNull(exploreSettingsSteps);
        this.exploreSettingsSelection = Objects.requireNonNull(exploreSettingsSelection);
        this.shouldSyncWithDatasetExplore = shouldSyncWithDatasetExplore;
        // A null list, or a null copy result, becomes an empty list, so getters never return null.
        this.customMeasures = Objects.requireNonNullElse(JSON.deepCopy(customMeasures), List.of());
        this.reusableDimensions = Objects.requireNonNullElse(JSON.deepCopy(reusableDimensions), List.of());
        this.hierarchies = Objects.requireNonNullElse(JSON.deepCopy(hierarchies), List.of());
    }

    public String getChartId() {
        return chartId;
    }

    public DatasetLocUtils.DatasetLoc getDatasetLoc() {
        return datasetLoc;
    }

    protected ConnectionEngineCompatibility getConnectionEngineCompatibility() {
        return connectionEngineCompatibility;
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

    public boolean getShouldSyncWithDatasetExplore() {
        return shouldSyncWithDatasetExplore;
    }

    /**
     * Defines a clone of the original (not copied) chart def.
     *
     * @return the clone chart def.
     */
    public ChartDef getChartDef() {
        // Returns a deep copy, so callers cannot change the stored chart def behind this entity.
        return Objects.requireNonNull(JSON.deepCopy(chartDef));
    }

    public SerializedShakerScript.ChartsEngine getEngineType() {
        return executionSettings.getEngineType();
    }

    /**
     * Execution settings carry a copy of the chart's type, variant and filter types, which
     * syncChartDef must keep matching chartDef.
     */
    public DatasetChartExecutionSettings getExecutionSettings() {
        // No need to copy the execution settings, since this class is immutable (calling sync or change functions creates new instances of execution settings)
        return executionSettings;
    }

    /**
     * Defines the steps that must be applied to enhance the user-defined selection of the displayed dataset (columns renaming, formatting, rounding, filtering, ...).
     *
     * @return the settings steps, useful to define the engine compatibility of a chart.
     */
    public List<ScriptStep> getExploreSettingsSteps() {
        return exploreSettingsSteps;
    }

    public SerializedShakerScript.RefreshableStreamableSelection getExploreSettingsSelection() {
        return exploreSettingsSelection;
    }

    /**
     * Synchronise the chart def, so that execution settings contains the last version of the chart def plus any required changes.
     * Execution settings can change their engine used for execution, sampling method & selection as part of the sync.
     *
     * @param chartDef the new chart def
     * @throws ChartEngineCompatibilityException if no valid execution settings can be built for the new chart def
     */
    public void syncChartDef(ChartDef chartDef) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(chartDef);
        // One entity tracks exactly one chart, so a def with another id is a caller error, not a
        // sync.
        if (!Objects.equals(chartDef.id, chartId)) {
            throw new IllegalArgumentException("Chart id mismatch");
        }

        // Ensures the chart def is not used somewhere else in the backend, e.g. in the settings provided to the constructor
        final ChartDef newChartDef = Objects.requireNonNull(JSON.deepCopy(chartDef));

        // Null filters count as none. Only filter types go into the compatibility check.
        final List<ChartFilter.FilterType> filterTypes = Objects.requireNonNullElse(newChartDef.filters, List.<ChartFilter>of()).stream().map(filter -> filter.filterType).toList();
        final DatasetChartEngineCompatibility chartCompatibility = new DatasetChartEngineCompatibility(newChartDef.type, filterTypes, newChartDef.variant, getEngineType());
        final DatasetChartConnectionEngineCompatibility compatibility = new DatasetChartConnectionEngineCompatibility(chartCompatibility, connectionEngineCompatibility.forEngine(getEngineType()));

        DatasetChartExecutionSettings newExecutionSettings;

        // This check covers only chart type, filters, variant and connection for the current
        // engine. Steps and selection are checked later by build, which may still throw.
        if (compatibility.isCompatible()) {
            newExecutionSettings = executionSettings.withChartDef(newChartDef);
        } else {
            // On incompatibility the chart falls back to LINO, rebuilt from the explore steps and
            // selection rather than the current ones.
            newExecutionSettings = createExecutionSettingsForEngine(executionSettings, SerializedShakerScript.ChartsEngine.LINO, exploreSettingsSteps, exploreSettingsSelection, newChartDef);
        }

        // Both fields are assigned only after new settings were built, so a throw above leaves the
        // entity unchanged.
        this.executionSettings = newExecutionSettings;
        this.chartDef = newChartDef;
    }

    /**
     * Change the sampling method, except if the chart is synced with dataset explore.
     * If a new sampling method requires a column to be selected, consider using {@link #changeSamplingMethod(SamplingParam.SamplingMethod, String)} instead.
     *
     * @param samplingMethod the new sampling method, shouldn't be a method that requires a column parameter
     * @throws IllegalStateException when the chart is synced with dataset explore
     */
    public void changeSamplingMethod(SamplingParam.SamplingMethod samplingMethod) {
        // While synced, sampling comes from dataset explore and must not be overridden here.
        if (shouldSyncWithDatasetExplore) {
            throw new IllegalStateException("Cannot change the sampling method while synchronization with Dataset Explore is active");
        }
        // A ChartEngineCompatibilityException raised inside withSelection arrives wrapped in a
        // RuntimeException.
        this.executionSettings = this.executionSettings.withSamplingMethod(Objects.requireNonNull(samplingMethod));
    }

    /**
     * Change the sampling method, except if the chart is synced with dataset explore
     *
     * @param samplingMethod the new sampling method
     * @param column         the column to which the sampling method is applied.
     * @throws IllegalStateException when the chart is synced with dataset explore
     */
    public void changeSamplingMethod(SamplingParam.SamplingMethod samplingMethod, String column) {
        if (shouldSyncWithDatasetExplore) {
            throw new IllegalStateException("Cannot change the sampling method while synchronization with Dataset Explore is active");
        }
        this.executionSettings = this.executionSettings.withSamplingMethod(Objects.requireNonNull(samplingMethod), Objects.requireNonNull(column));
    }

    /**
     * Change the selection, except if the chart is synced with dataset explore
     *
     * @param refreshableSelection the new selection
     * @throws IllegalStateException when the chart is synced with dataset explore
     */
    public void changeRefreshableSelection(SerializedShakerScript.RefreshableStreamableSelection refreshableSelection) {
        if (shouldSyncWithDatasetExplore) {
            throw new IllegalStateException("Cannot change the chart selection while synchronization with Dataset Explore is active");
        }
        this.executionSettings = this.executionSettings.withSelection(Objects.requireNonNull(refreshableSelection));
    }

    protected final void activateExecutionSettingsSynchronizationInternal(DatasetExploreSettings settings) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(settings);
        if (shouldSyncWithDatasetExplore) {
            // Already synced: explore settings are not re-read here. Callers use
            // syncExecutionSettingsWithDatasetExplore for that.
            return;
        }
        // Must be set before the call, since the sync method is a no-op while the flag is false.
        this.shouldSyncWithDatasetExplore = true;
        this.syncExecutionSettingsWithDatasetExplore(settings);
    }

    protected final void deactivateExecutionSettingsSynchronizationInternal() {
        this.shouldSyncWithDatasetExplore = false;
    }

    /**
     * Sync internal execution settings with explore dataset settings.
     *
     * @param settings the dataset explore settings
     * @throws ChartEngineCompatibilityException if the explore settings cannot be used with the current engine
     */
    public void syncExecutionSettingsWithDatasetExplore(DatasetExploreSettings settings) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(settings);
        // Unsynced charts keep their own settings, so explore changes are ignored.
        if (!shouldSyncWithDatasetExplore) {
            return;
        }
        final SerializedShakerScript.ChartsEngine currentEngineType = this.getEngineType();
        DatasetChartExecutionSettings newExecutionSettings = settings.createDatasetChartExecutionSettings(this.getChartDef(), this.connectionEngineCompatibility);
        List<ScriptStep> newExecutionSettingsSteps = newExecutionSettings.getSteps();
        SerializedShakerScript.RefreshableStreamableSelection newExploreSettingsSelection = newExecutionSettings.getRefreshableSelection();

        final SerializedShakerScript.ChartsEngine newEngineType = newExecutionSettings.getEngineType();
        // Explore may pick another engine; the chart keeps its current one and takes only the new
        // steps and selection. The rebuild may drop those steps if that engine rejects them.
        if (newEngineType != currentEngineType) {
            newExecutionSettings = createExecutionSettingsForEngine(newExecutionSettings, currentEngineType, newExecutionSettingsSteps, newExploreSettingsSelection, this.chartDef);
        }

        // Explore steps and selection are stored even when the steps were dropped for the engine,
        // so a later engine change can use them again.
        this.exploreSettingsSteps = newExecutionSettingsSteps;
        this.exploreSettingsSelection = newExploreSettingsSelection;
        this.executionSettings = newExecutionSettings;

    }

    /**
     * Change the engine type, and update selection as well as steps if required.
     *
     * @param engineType the new engine type to change to.
     * @throws ChartEngineCompatibilityException if there are either no compatible engines or some engines that compatible with the chart, the filters, the policy, the connection engine and the selection, but the steps are incompatible.
     *                                           The exception will indicate the compatible engines for which the settings can be changed to.
     *                                           If there are no compatible engines, it means all engines are incompatible.
     */
    public void changeEngineType(SerializedShakerScript.ChartsEngine engineType) throws ChartEngineCompatibilityException {
        final SerializedShakerScript.ChartsEngine targetEngineType = Objects.requireNonNull(engineType);
        final SerializedShakerScript.ChartsEngine currentEngineType = this.getEngineType();
        // Same engine: nothing is rebuilt, so customised steps and selection are kept.
        if (targetEngineType == currentEngineType) {
            return;
        }

        // A real change rebuilds from the explore steps, not the current execution steps.
        this.executionSettings = createExecutionSettingsForEngine(executionSettings, targetEngineType, exploreSettingsSteps, exploreSettingsSelection, chartDef);
    }

    private DatasetChartExecutionSettings createExecutionSettingsForEngine(DatasetChartExecutionSettings sourceSettings, SerializedShakerScript.ChartsEngine targetEngineType, List<ScriptStep> exploreSettingsSteps, SerializedShakerScript.RefreshableStreamableSelection exploreSettingsSelection, ChartDef chartDef) throws ChartEngineCompatibilityException {
        // Engines outside this set accept only FULL sampling, as the execution settings
        // constructor enforces.
        final boolean targetEngineSupportsConfigurableSampling = SerializedShakerScript.ChartsEngine.CONFIGURABLE_SAMPLING_ENGINES.contains(targetEngineType);
        // If the target engine doesn't support steps, then the chart configuration must be changed to follow the constraints of the selected engine
        final List<ScriptStep> effectiveSteps = new ScriptStepsEngineCompatibility(exploreSettingsSteps, targetEngineType).isCompatible() ? exploreSettingsSteps : List.of();

        // Steps the target engine rejects are replaced by none, so build cannot fail on steps. It
        // can still fail on chart type, filters, variant or connection.
        DatasetChartExecutionSettings.Builder builder = new DatasetChartExecutionSettings.Builder()
                .fromChartDef(chartDef)
                .engineType(targetEngineType)
                .connectionEngineCompatibility(sourceSettings.getConnectionEngineCompatibility())
                .steps(effectiveSteps);

        // Selection priority: FULL for engines without configurable sampling, then the explore
        // selection when synced, else the current selection.
        if (!targetEngineSupportsConfigurableSampling) {
            builder.selection(DatasetChartSamplingDefaultValue.full().toRefreshableSelection());
        } else if (shouldSyncWithDatasetExplore) {
            builder.selection(exploreSettingsSelection);
        } else {
            builder.selection(sourceSettings.getRefreshableSelection());
        }

        return builder.build();
    }
}
