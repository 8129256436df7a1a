package com.daltetra.scoring.pipelines;

import com.daltetra.dss.shadelib.javax.annotation.Nullable;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.tuple.Pair;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This class implements common logic for pipelines. Notably it implements the
 * {@link #postPredict(RawObservation, Result)} method that runs the override
 * layer if any.
 * 
 * The classes that extend it are expected to:
 * <ul>
 * <li>Expose the pipeline's features through {@link #getPreprocessing()}
 * <li>Override the {@link #getPredictionResults(RawObservation)} method that
 * calls {@link #postPredict(RawObservation, Result)} before returning (note:
 * this method needs to call {@link #checkInitialized()})
 * </ul>
 *
 * @param <M> model type
 * @param <PT> prediction type
 * @param <Y> final result of the API enpoint
 */
public abstract class AbstractPipeline<M, PT, Y extends Result<PT>> implements Serializable, Pipeline<PT, Y> {
    /**
     * Column computers are serialized with the pipeline, so they must stay Serializable.
     */
    private static final long serialVersionUID = 0L;

    protected final PreprocessingPipeline preprocessing;
    protected final M model;
    protected final OverridesLayerBase<Y> overridesLayer;
    /**
     * Set only by init(). checkInitialized() throws until then, so every scoring entry point fails
     * on a pipeline that was never initialized.
     */
    boolean initialized = false;
    /**
     * List order is the output column order in getComputedColumnsTypes and
     * getComputedColumnsValues. Subclass constructors append their own computers after the ones
     * added here.
     */
    protected final List<ColumnComputer<?, PT, Y>> columnComputers = new ArrayList<>();

    public AbstractPipeline(PreprocessingPipeline preprocessing, M model, OverridesLayerBase<Y> overridesLayer) {
        this.preprocessing = preprocessing;
        this.model = model;
        this.overridesLayer = overridesLayer;
    }

    /**
     * Adds the "prediction" column first, then the "override" column, but only when an overrides
     * layer exists. The three-argument constructor adds no columns, so subclasses that use it must
     * add their own.
     */
    public AbstractPipeline(PreprocessingPipeline preprocessing, M model, OverridesLayerBase<Y> overridesLayer, Class<PT> predictionColumnType) {
        this(preprocessing, model, overridesLayer);
        columnComputers.add(new PredictionComputer(predictionColumnType));
        if (overridesLayer != null) {
            columnComputers.add(new OverrideColumnComputer());
        }
    }

    /**
     * Initialize the pipeline.
     */
    @Override
    public void init() {
        // The overrides layer is initialized before the flag is set. If its init throws, the
        // pipeline stays uninitialized.
        if (overridesLayer != null) {
            overridesLayer.init();
        }
        this.initialized = true;
    }

    void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("pipeline is not initialized");
        }
    }

    public boolean requiresPostPredict() {
        return hasOverrides();
    }

    @Override
    public boolean hasOverrides() {
        return overridesLayer != null;
    }

    /**
     * Copies the {@link RawObservation} instance iff a post-predict phase is present
     *
     * @param r the observation to copy
     * @return a copy of r iff a post-predict phase is present and null otherwise
     */
    public RawObservation copyRawObservationForPostPredictIfNeededOrNull(RawObservation r) {
        // Preprocessing processors write derived values into the observation (for example the
        // principal_component columns). The copy keeps the untouched input for the override layer.
        // Without overrides nothing needs it, so no copy is made.
        if (!requiresPostPredict()) {
            return null;
        }
        return r.copy();
    }

    @Override
    public PreprocessingPipeline getPreprocessing() {
        return preprocessing;
    }

    public M getModel() {
        return model;
    }

    /**
     * Without overrides, r may be null and the raw result is returned unchanged. With overrides, r
     * must be the copy taken before preprocessing; the assert only fires when assertions are
     * enabled.
     */
    protected Try<Y> postPredict(RawObservation r, Y rawResult) {
        checkInitialized();
        if (requiresPostPredict()) {
            assert r != null;
            return overridesLayer.apply(r, rawResult);
        }
        return Try.success(rawResult);
    }

    /**
     * Return the name and type of each computed output column.
     *
     * @param columnsWhitelist the columns to keep, or null for all
     * @return the column names paired with their types
     */
    @Override
    public List<Pair<String, Class<Object>>> getComputedColumnsTypes(@Nullable List<String> columnsWhitelist) {
        // A null whitelist keeps every column and an empty list keeps none. Output order follows
        // columnComputers, not the whitelist.
        return columnComputers.stream()
                .filter(c -> (columnsWhitelist == null || columnsWhitelist.contains(c.getColumnName())))
                .map(c -> Pair.of(c.getColumnName(), (Class<Object>) c.getOutputClass())).collect(Collectors.toList());

    }

    /**
     * Only return the computed output column values.
     *
     * @param result the prediction result
     * @param columnsWhitelist the columns to keep, or null for all
     * @return the column names paired with their values
     */
    @Override
    public List<Pair<String, Optional<Object>>> getComputedColumnsValues(
            @SuppressWarnings("unused") RawObservation rawObservation, Y result, @Nullable List<String> columnsWhitelist
    ) {
        // Same filtering and order as getComputedColumnsTypes, so types and values line up pair by
        // pair.
        return columnComputers.stream()
                .filter(c -> (columnsWhitelist == null || columnsWhitelist.contains(c.getColumnName())))
                .map(c -> Pair.of(c.getColumnName(), (Optional<Object>) c.getOutputValue(result)))
                .collect(Collectors.toList());
    }

    /**
     * An empty Optional means the column has no value for this result, for example a declined one.
     */
    public interface ColumnComputer<T, PT, Y extends Result<PT>> extends Serializable {

        Optional<T> getOutputValue(Y result);

        String getColumnName();

        Class<T> getOutputClass();
    }

    public static abstract class AbstractColumnComputer<T, PT, Y extends Result<PT>> implements ColumnComputer<T, PT, Y> {
        private final String columnName;
        private final Class<T> outputClass;

        protected AbstractColumnComputer(String columnName, Class<T> outputClass) {
            this.columnName = columnName;
            this.outputClass = outputClass;
        }

        @Override
        public String getColumnName() {
            return columnName;
        }

        @Override
        public Class<T> getOutputClass() {
            return outputClass;
        }
    }


    public static class PredictionComputer<PT, Y extends Result<PT>> extends AbstractColumnComputer<PT, PT, Y> {

        public static String COLUMN_NAME = "prediction";


        public PredictionComputer(Class<PT> predictionColumnType) {
            super(COLUMN_NAME, predictionColumnType);
        }

        @Override
        public Optional<PT> getOutputValue(Y result) {
            // Declined results yield no prediction value rather than a null one.
            if (result.isDeclined()) {
                return Optional.empty();
            }
            return Optional.of(result.getPrediction());
        }
    }

    public static class OverrideColumnComputer<PT, Y extends Result<PT>> extends AbstractColumnComputer<String, PT, Y> {
        public static String COLUMN_NAME = "override";

        public OverrideColumnComputer() {
            super(COLUMN_NAME, String.class);
        }

        @Override
        public Optional<String> getOutputValue(Y result) {
            // Empty when the override layer attached no override info to this result.
            if (!result.hasOverrideInfo()) {
                return Optional.empty();
            }
            return Optional.of(result.getOverrideInfoAsJson());
        }
    }
}
