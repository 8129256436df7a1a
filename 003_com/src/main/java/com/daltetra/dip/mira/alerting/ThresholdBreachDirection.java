/*
 * Checks whether a value breaches a nullable threshold in one direction, where equality counts as
 * a breach and a null threshold never breaches.
 */
package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.Nullable;

public enum ThresholdBreachDirection {
    AT_OR_ABOVE,
    AT_OR_BELOW;

    public boolean isBreached(double value, @Nullable Double threshold) {
        if (threshold == null) {
            return false;
        }
        return switch (this) {
            case AT_OR_ABOVE -> value >= threshold;
            case AT_OR_BELOW -> value <= threshold;
        };
    }
}
