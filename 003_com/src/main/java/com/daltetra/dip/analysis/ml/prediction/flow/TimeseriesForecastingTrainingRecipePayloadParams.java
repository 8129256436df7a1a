/*
 * Holds the payload for a timeseries training recipe. It keeps typed timeseries core and
 * preprocessing params and exposes them through the general prediction getters. The constructor
 * presets the backend and the operation mode. Assertions and overrides are not supported.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;

public class TimeseriesForecastingTrainingRecipePayloadParams extends TabularPredictionTrainingRecipePayloadParams {

    public ResolvedTimeseriesForecastingCoreParams core;
    public ResolvedTimeseriesForecastingPreprocessingParams preprocessing;

    /**
     * Defaults are the in-memory Python backend and TRAIN_SPLITTED_AND_FULL, which the training
     * runner's backend check relies on.
     */
    public TimeseriesForecastingTrainingRecipePayloadParams() {
        this.backendType = MLTask.BackendType.PY_MEMORY;
        this.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_AND_FULL;
    }

    /**
     * Both getters return the timeseries-typed fields widened to the general prediction types
     * expected by the base class.
     */
    @Override
    public ResolvedPredictionCoreParams getCoreParams() {
        return core;
    }

    @Override
    public ResolvedPredictionPreprocessingParams getPreprocessing() {
        return preprocessing;
    }

    /**
     * Timeseries payloads carry no assertions or overrides, so both getters always return null,
     * and base-class callers must cope with that.
     */
    @Override
    public MLAssertionsParams getAssertionsParams() {
        return null;
    }

    @Override
    public MLOverridesParams getOverridesParams() {
        return null;
    }
}
