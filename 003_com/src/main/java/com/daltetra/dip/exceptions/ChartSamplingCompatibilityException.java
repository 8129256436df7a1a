/*
 * An unchecked exception that carries the sampling method and the chart engine that could not be
 * combined, with both values also written into its message.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.shaker.model.SerializedShakerScript;

/**
 * Exception raised when the sampling of a chart is incompatible with the engine.
 */
public final class ChartSamplingCompatibilityException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    private final SamplingParam.SamplingMethod samplingMethod;
    private final SerializedShakerScript.ChartsEngine engine;

    public ChartSamplingCompatibilityException(SamplingParam.SamplingMethod samplingMethod, SerializedShakerScript.ChartsEngine engine) {
        // formatted uses each value's string form, so method X and engine Y give "Sampling method
        // 'X' is incompatible with engine 'Y'", and a null prints as null.
        super("Sampling method '%s' is incompatible with engine '%s'".formatted(samplingMethod, engine));
        this.samplingMethod = samplingMethod;
        this.engine = engine;
    }

    public SamplingParam.SamplingMethod getSamplingMethod() {
        return samplingMethod;
    }

    public SerializedShakerScript.ChartsEngine getEngine() {
        return engine;
    }
}
