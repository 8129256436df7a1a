/*
 * Two inclusive ways a value can breach a threshold: at or above it, or at or below it.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public enum ThresholdBreachDirection {
    AT_OR_ABOVE, AT_OR_BELOW;

    public boolean isBreached(double value, @Nullable Double threshold) {
        // With no threshold set, nothing is ever breached.
        if (threshold == null) return false;
        return switch (this) {
            case AT_OR_ABOVE -> value >= threshold;
            case AT_OR_BELOW -> value <= threshold;
        };
    }
}
