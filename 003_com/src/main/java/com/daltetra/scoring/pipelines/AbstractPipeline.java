/*
 * Holds what every pipeline shares: preprocessing, a model and an optional overrides layer applied
 * after prediction. Callers must call init before predicting, because postPredict checks the flag
 * and throws IllegalStateException otherwise. Subclasses copy the observation with
 * copyRawObservationForPostPredictIfNeededOrNull, build a raw result, then hand both to
 * postPredict.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;

public abstract class AbstractPipeline<T, Y extends Result<?>> implements Serializable, Pipeline {

	private static final long serialVersionUID = 0L;
	protected final PreprocessingPipeline preprocessing;
	protected final T model;
    protected final OverridesLayerBase<Y> overridesLayer;
    /**
     * Set to true by init; checkInitialized reads it.
     */
    boolean initialized = false;

	public AbstractPipeline(final PreprocessingPipeline preprocessing, final T model, OverridesLayerBase<Y> overridesLayer) {
		this.preprocessing = preprocessing;
		this.model = model;
        this.overridesLayer = overridesLayer;
    }

    @Override
    public void init() {
        // The overrides layer is initialised before the flag is set, so an exception there leaves
        // the pipeline uninitialised.
        if (overridesLayer != null) overridesLayer.init();
        initialized = true;
    }

    void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("pipeline is not initialized");
        }
    }

    public boolean requiresPostPredict() {
        return overridesLayer != null;
    }

    /**
     * Without an overrides layer no copy is made and null is returned, and postPredict then never
     * reads the observation.
     */
    public RawObservation copyRawObservationForPostPredictIfNeededOrNull(RawObservation r) {
        if (!requiresPostPredict()) {
            return null;
        }
        return r.copy();
    }

	@Override
	public PreprocessingPipeline getPreprocessing() {
		return preprocessing;
    }

    public T getModel() {
        return model;
    }

    protected Try<Y> postPredict(RawObservation r, Y rawResult) {
        checkInitialized();
        if (requiresPostPredict()) {
            // The assert runs only when assertions are enabled, so otherwise a null r reaches the
            // overrides layer.
            assert r != null;
            return overridesLayer.apply(r, rawResult);
        }
        return Try.success(rawResult);
    }
}
