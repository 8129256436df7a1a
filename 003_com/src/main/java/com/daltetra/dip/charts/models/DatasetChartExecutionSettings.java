package com.daltetra.dip.charts.models;

import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.exceptions.ChartEngineCompatibilityException;
import com.daltetra.dip.exceptions.ChartSamplingCompatibilityException;
import com.daltetra.dip.pivot.backend.ConnectionEngineCompatibility;
import com.daltetra.dip.pivot.backend.ScriptStepsEngineCompatibility;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Objects;

/**
 * Settings required to execute a chart. It joins the chart configuration (type, variant, filter types) with its required execution settings:
 * the engine that runs the chart, the steps applied to the dataset and the selection used to sample the displayed dataset.
 * Its attributes have dependencies between them, therefore the creation of an instance of this class can throw an exception.
 * It defines a builder that ensures all attributes are given to prevent inconsistent state.
 */
public final class DatasetChartExecutionSettings {

    /**
     * Immutable: every change goes through a new instance and the constructor's checks, so an
     * instance always holds a combination that passed validation.
     */
    private final ConnectionEngineCompatibility connectionEngineCompatibility;
    private final ChartType chartType;
    private final List<ChartFilter.FilterType> chartFilterTypes;
    private final ChartVariant chartVariant;
    private final SerializedShakerScript.ChartsEngine engineType;
    private final List<ScriptStep> steps;
    private final SerializedShakerScript.RefreshableStreamableSelection selection;

    /**
     * Utility class used to sequentially create a DatasetChartExecutionSettings instance.
     */
    public static class Builder {
        /**
         * Used only when chartType(...) gets null. An unset chart type stays null and fails at
         * build.
         */
        private static final ChartType DEFAULT_CHART_TYPE = ChartType.grouped_columns;
        private static final ChartVariant DEFAULT_CHART_VARIANT = ChartVariant.normal;
        private static final SerializedShakerScript.ChartsEngine DEFAULT_CHARTS_ENGINE = SerializedShakerScript.ChartsEngine.LINO;
        private static final DatasetChartSamplingDefaultValue DEFAULT_CHART_SAMPLING_VALUE = DatasetChartSamplingDefaultValue.headSequential();
        /**
         * Neither chartType nor filterTypes has a default. One of fromChartDef, chartType or
         * chartFilterTypes must set each, or the constructor throws NullPointerException.
         */
        private ChartType chartType;
        private List<ChartFilter.FilterType> filterTypes;
        private ChartVariant chartVariant = DEFAULT_CHART_VARIANT;
        /**
         * No default: must be set or build throws NullPointerException.
         */
        private ConnectionEngineCompatibility connectionEngineCompatibility;
        private SerializedShakerScript.ChartsEngine engineType = DEFAULT_CHARTS_ENGINE;
        private List<ScriptStep> steps = List.of();
        /**
         * The head-sequential default fits configurable-sampling engines only. For other engines
         * the caller must set a FULL selection, or build throws.
         */
        private SerializedShakerScript.RefreshableStreamableSelection selection = DEFAULT_CHART_SAMPLING_VALUE.toRefreshableSelection();

        public Builder fromChartDef(ChartDef chartDef) {
            Objects.requireNonNull(chartDef);
            this.chartType = chartDef.type;
            // Unlike chartVariant(...), a null type or variant from the def is not defaulted here
            // and makes build fail.
            this.chartVariant = chartDef.variant;
            this.filterTypes = Objects.requireNonNullElse(chartDef.filters, List.<ChartFilter>of()).stream().map(filter -> filter.filterType).toList();
            return this;
        }

        public Builder connectionEngineCompatibility(ConnectionEngineCompatibility connectionEngineCompatibility) {
            this.connectionEngineCompatibility = Objects.requireNonNull(connectionEngineCompatibility);
            return this;
        }

        public Builder chartVariant(ChartVariant chartVariant) {
            this.chartVariant = Objects.requireNonNullElse(chartVariant, DEFAULT_CHART_VARIANT);
            return this;
        }

        public Builder chartFilterTypes(List<ChartFilter.FilterType> filterTypes) {
            this.filterTypes = Objects.requireNonNullElse(filterTypes, List.of());
            return this;
        }

        public Builder chartType(ChartType chartType) {
            this.chartType = Objects.requireNonNullElse(chartType, DEFAULT_CHART_TYPE);
            return this;
        }

        /**
         * Engine type shouldn't be null, but if it's the case it defaults to {@link SerializedShakerScript.ChartsEngine#LINO}.
         *
         * @param engineType the engine type to use.
         * @return the builder instance.
         */
        public Builder engineType(SerializedShakerScript.ChartsEngine engineType) {
            this.engineType = Objects.requireNonNullElse(engineType, DEFAULT_CHARTS_ENGINE);
            return this;
        }

        public Builder steps(List<ScriptStep> steps) {
            this.steps = Objects.requireNonNullElse(steps, List.of());
            return this;
        }

        /**
         * Selection shouldn't be null, but if it's the case it defaults to head sequential.
         *
         * @param selection the selection to use.
         * @return the builder instance.
         */
        public Builder selection(SerializedShakerScript.RefreshableStreamableSelection selection) {
            // A selection whose inner selection is null is treated like null. Anything else is
            // deep-copied, so later changes to the argument do not reach the settings.
            this.selection = selection == null || selection.selection == null ? DEFAULT_CHART_SAMPLING_VALUE.toRefreshableSelection() : JSON.deepCopy(selection);
            return this;
        }

        /**
         * Build a DatasetChartExecutionSettings instance, ensuring there is no inconsistent state.
         *
         * @return a new DatasetChartExecutionSettings.
         * @throws ChartEngineCompatibilityException if there are either no compatible engines or some engines that compatible with the chart, the filters, the policy, the connection engine and the selection, but the steps are incompatible.
         *                                           The exception will indicate the compatible engines for which the settings can be changed to.
         *                                           If there are no compatible engines, it means all engines are incompatible.
         */
        public DatasetChartExecutionSettings build() throws ChartEngineCompatibilityException {
            return new DatasetChartExecutionSettings(this);
        }

        public SerializedShakerScript.ChartsEngine getEngineType() {
            return engineType;
        }

        public SerializedShakerScript.RefreshableStreamableSelection getSelection() {
            return selection;
        }

        public List<ChartFilter.FilterType> getFilterTypes() {
            return filterTypes;
        }

        public ChartType getChartType() {
            return chartType;
        }
    }

    /**
     * Instantiate DatasetChartExecutionSettings.
     *
     * @param builder the builder to create a DatasetChartExecutionSettings, instance of {@link Builder}.
     * @throws ChartEngineCompatibilityException thrown if the builder created engine compatible with chart, filters, steps and selection for charts has a broken consistency.
     *                                           It will indicate the compatible engines for which the settings can be changed to.
     *                                           If there are no compatible engines, it means it is an engine-agnostic error.
     */
    public DatasetChartExecutionSettings(Builder builder) throws ChartEngineCompatibilityException {
        // The builder's fields are read directly, so defaults not overwritten by setters apply.
        this(Objects.requireNonNull(builder).chartType, builder.engineType, builder.selection, builder.steps, builder.chartVariant, builder.filterTypes, builder.connectionEngineCompatibility);
    }

    private DatasetChartExecutionSettings(ChartType chartType,
                                          SerializedShakerScript.ChartsEngine engineType,
                                          SerializedShakerScript.RefreshableStreamableSelection selection,
                                          List<ScriptStep> steps,
                                          ChartVariant chartVariant,
                                          List<ChartFilter.FilterType> filterTypes,
                                          ConnectionEngineCompatibility connectionEngineCompatibility) throws ChartEngineCompatibilityException {
        Objects.requireNonNull(engineType);
        // Copied again so the instance owns its selection even when it is not built through
        // Builder.selection, as in withSelection.
        final SerializedShakerScript.RefreshableStreamableSelection newSelection = Objects.requireNonNull(JSON.deepCopy(selection));
        // Checked first. Non-configurable engines allow only FULL sampling, so e.g.
        // head-sequential on such an engine fails before steps or chart are looked at.
        if (!SerializedShakerScript.ChartsEngine.CONFIGURABLE_SAMPLING_ENGINES.contains(engineType) && newSelection.selection.samplingMethod != SamplingParam.SamplingMethod.FULL) {
            throw new ChartSamplingCompatibilityException(newSelection.selection.samplingMethod, engineType);
        }

        this.engineType = engineType;
        this.selection = newSelection;
        this.connectionEngineCompatibility = Objects.requireNonNull(connectionEngineCompatibility);
        this.chartType = Objects.requireNonNull(chartType);
        this.chartFilterTypes = Objects.requireNonNull(filterTypes);
        this.chartVariant = Objects.requireNonNull(chartVariant);
        this.steps = Objects.requireNonNull(steps);

        // The steps must be supported by the engine
        final ScriptStepsEngineCompatibility script = new ScriptStepsEngineCompatibility(this.steps, this.engineType);
        // Steps are checked before chart and connection, so the first failing check decides the
        // reason and the compatible engines reported.
        if (!script.isCompatible()) {
            throw new ChartEngineCompatibilityException(String.join(". ", Objects.requireNonNull(script.getIncompatibilityReason())), script.getCompatibleEngines());
        }

        // The chart configuration and the connection must be supported by the engine
        final DatasetChartEngineCompatibility chartCompatibility = new DatasetChartEngineCompatibility(this.chartType, this.chartFilterTypes, this.chartVariant, this.engineType);
        // The connection compatibility is narrowed to this engine before it is combined with the
        // chart compatibility.
        final DatasetChartConnectionEngineCompatibility compatibility = new DatasetChartConnectionEngineCompatibility(chartCompatibility, this.connectionEngineCompatibility.forEngine(this.engineType));

        if (!compatibility.isCompatible()) {
            throw new ChartEngineCompatibilityException(String.join(". ", Objects.requireNonNull(compatibility.getIncompatibilityReason())), compatibility.getCompatibleEngines());
        }
    }

    /**
     * Create a new instance of the settings with a different selection (sampling method & selection).
     *
     * @param selection the new selection.
     * @return a new instance with the provided selection.
     */
    public DatasetChartExecutionSettings withSelection(SerializedShakerScript.RefreshableStreamableSelection selection) {
        try {
            return new DatasetChartExecutionSettings(this.chartType, this.engineType, Objects.requireNonNull(selection), this.steps, this.chartVariant, this.chartFilterTypes, this.connectionEngineCompatibility);
        } catch (ChartEngineCompatibilityException e) {
            // Callers such as changeSamplingMethod do not declare the checked exception, so an
            // incompatible selection surfaces unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new instance with the selection corresponding to the default sampling method picked.
     *
     * @param samplingMethod the new sampling method, used to create a selection referred as the default sampling for the method.
     * @return new instance with selection corresponding to the sampling method default picked.
     */
    public DatasetChartExecutionSettings withSamplingMethod(SamplingParam.SamplingMethod samplingMethod) {
        // Only the method is chosen; its other selection parameters come from the defaults for
        // that method.
        return withSelection(DatasetChartSamplingDefaultValue.forSamplingMethod(Objects.requireNonNull(samplingMethod)).toRefreshableSelection());
    }

    /**
     * Create a new instance with the selection corresponding to the default sampling method picked.
     *
     * @param samplingMethod the new sampling method, used to create a selection referred as the default sampling for the method.
     * @param column         the column given to the selection creation.
     * @return new instance with selection corresponding to the sampling method default picked.
     */
    public DatasetChartExecutionSettings withSamplingMethod(SamplingParam.SamplingMethod samplingMethod, String column) {
        return withSelection(DatasetChartSamplingDefaultValue.forSamplingMethod(Objects.requireNonNull(samplingMethod), Objects.requireNonNull(column)).toRefreshableSelection());
    }

    /**
     * Create a new instance with new steps, created from a new builder.
     *
     * @param steps the new steps.
     * @return new instance with the new steps.
     * @throws ChartEngineCompatibilityException if there are either no compatible engines or some engines that compatible with the chart, the filters, the policy, the connection engine and the selection, but the steps are incompatible.
     *                                           The exception will indicate the compatible engines for which the settings can be changed to.
     *                                           If there are no compatible engines, it means all engines are incompatible.
     */
    public DatasetChartExecutionSettings withSteps(List<ScriptStep> steps) throws ChartEngineCompatibilityException {
        // Goes through the builder, so a null steps list becomes empty and the steps are
        // revalidated against the current engine.
        return new Builder()
                .engineType(this.engineType)
                .chartType(this.chartType)
                .chartFilterTypes(this.chartFilterTypes)
                .chartVariant(this.chartVariant)
                .connectionEngineCompatibility(this.connectionEngineCompatibility)
                .selection(this.selection)
                .steps(steps)
                .build();
    }

    /**
     * Create a new instance from a new builder, with a different engine type.
     *
     * @param engineType the new engine type.
     * @return the new instance
     * @throws ChartEngineCompatibilityException if there are either no compatible engines or some engines that compatible with the chart, the filters, the policy, the connection engine and the selection, but the steps are incompatible.
     *                                           The exception will indicate the compatible engines for which the settings can be changed to.
     *                                           If there are no compatible engines, it means all engines are incompatible.
     */
    public DatasetChartExecutionSettings withEngine(SerializedShakerScript.ChartsEngine engineType) throws ChartEngineCompatibilityException {
        final SerializedShakerScript.ChartsEngine newEngineType = Objects.requireNonNull(engineType);

        // Keeps steps and selection as they are. A non-FULL selection or unsupported steps make
        // this throw rather than being adapted.
        return new Builder()
                .engineType(newEngineType)
                .chartType(this.chartType)
                .chartFilterTypes(this.chartFilterTypes)
                .chartVariant(this.chartVariant)
                .connectionEngineCompatibility(this.connectionEngineCompatibility)
                .selection(this.selection)
                .steps(this.steps)
                .build();
    }

    /**
     * Called to check whether some sampling method incompatibilities exist.
     *
     * @param engineType the engine type to start the check on
     * @throws ChartEngineCompatibilityException in case of incompatibility, it will indicate the compatible engines for which the settings can be changed to.
     *                                           If there are no compatible engines, it means it is an engine-agnostic error.
     */
    public void validateCanUseEngine(SerializedShakerScript.ChartsEngine engineType) throws ChartEngineCompatibilityException {
        final SerializedShakerScript.ChartsEngine targetEngineType = Objects.requireNonNull(engineType);
        // The selection and steps are replaced as createExecutionSettingsForEngine would replace
        // them. The check then reports only issues that replacement cannot remove.
        final boolean supportsConfigurableSampling = SerializedShakerScript.ChartsEngine.CONFIGURABLE_SAMPLING_ENGINES.contains(targetEngineType);
        final boolean supportsSteps = new ScriptStepsEngineCompatibility(this.steps, targetEngineType).isCompatible();
        // Built only for its checks; the instance is discarded.
        new Builder()
                .engineType(targetEngineType)
                .chartType(this.chartType)
                .chartFilterTypes(this.chartFilterTypes)
                .chartVariant(this.chartVariant)
                .connectionEngineCompatibility(this.connectionEngineCompatibility)
                .selection(supportsConfigurableSampling ? this.selection : DatasetChartSamplingDefaultValue.full().toRefreshableSelection())
                .steps(supportsSteps ? this.steps : List.of())
                .build();
    }

    /**
     * Called to check whether some incompatibilities exist with the sampling method and / or the steps.
     *
     * @param engineType the new engine type that the check is made on
     * @throws ChartEngineCompatibilityException in case of incompatibility, it will indicate the compatible engines for which the settings can be changed to.
     *                                           If there are no compatible engines, it means it is an engine-agnostic error.
     */
    public void validateCanUseEngineWithStepsAndSelection(SerializedShakerScript.ChartsEngine engineType) throws ChartEngineCompatibilityException {
        // Unlike validateCanUseEngine, the current selection and steps are kept, so sampling or
        // step incompatibilities are reported too.
        this.withEngine(engineType);
    }

    /**
     * Create a new instance from a new builder, with a new chart def.
     *
     * @param chartDef the new chart def.
     * @return the new instance with a new chart def.
     * @throws ChartEngineCompatibilityException if there are either no compatible engines or some engines that compatible with the chart, the filters, the policy, the connection engine and the selection, but the steps are incompatible.
     *                                           The exception will indicate the compatible engines for which the settings can be changed to.
     *                                           If there are no compatible engines, it means all engines are incompatible.
     */
    public DatasetChartExecutionSettings withChartDef(ChartDef chartDef) throws ChartEngineCompatibilityException {
        // Type, variant and filter types come from the new def. Engine, connection, selection and
        // steps are kept and revalidated against it.
        return new Builder()
                .fromChartDef(chartDef)
                .engineType(this.engineType)
                .connectionEngineCompatibility(this.connectionEngineCompatibility)
                .selection(this.selection)
                .steps(this.steps)
                .build();
    }

    public ChartType getChartType() {
        return chartType;
    }

    public SerializedShakerScript.ChartsEngine getEngineType() {
        return engineType;
    }

    public boolean hasLinoEngine() {
        return this.engineType == SerializedShakerScript.ChartsEngine.LINO;
    }

    public ConnectionEngineCompatibility getConnectionEngineCompatibility() {
        return connectionEngineCompatibility;
    }

    public SerializedShakerScript.RefreshableStreamableSelection getRefreshableSelection() {
        // Deep copy, so callers may edit the result without touching this instance.
        return Objects.requireNonNull(JSON.deepCopy(this.selection));
    }

    public List<ScriptStep> getSteps() {
        return steps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatasetChartExecutionSettings that)) return false;
        // Equality covers chart type, engine, selection and steps only. Variant, filter types and
        // connection compatibility are ignored. Selections compare by their JSON form, not by
        // reference.
        return this.chartType == that.chartType &&
                this.engineType == that.engineType &&
                Objects.equals(JSON.json(this.selection), JSON.json(that.selection)) &&
                this.steps.equals(that.steps);
    }

    @Override
    public int hashCode() {
        // Uses the same fields and the same JSON form of the selection as equals, so equal
        // instances hash alike.
        return Objects.hash(this.chartType, this.engineType, JSON.json(this.selection), this.steps);
    }
}
