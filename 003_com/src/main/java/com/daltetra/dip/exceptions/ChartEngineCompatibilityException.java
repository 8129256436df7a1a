package com.daltetra.dip.exceptions;

import com.daltetra.dip.shaker.model.SerializedShakerScript;

import java.util.List;
import java.util.Objects;

/**
 * Exception raised because a chart cannot be plot with the specified/forced engine
 */
public class ChartEngineCompatibilityException extends EngineNotAvailableException {
    private static final long serialVersionUID = 1L;

    private final List<SerializedShakerScript.ChartsEngine> compatibleEngines;

    /**
     * Constructs an exception, with the engines that could have been used for the given plot.
     */
    public ChartEngineCompatibilityException(String message, List<SerializedShakerScript.ChartsEngine> compatibleEngines) {
        super(message);
        // Copied into an unmodifiable list so later changes to the caller's list don't show
        // through. A null list, or a null element, fails here with NullPointerException.
        this.compatibleEngines = List.copyOf(Objects.requireNonNull(compatibleEngines));
    }

    /** The engines that could have been used for the given plot. */
    public List<SerializedShakerScript.ChartsEngine> getCompatibleEngines() {
        return compatibleEngines;
    }

}
