/*
 * Holds a model's availability: a status declared non-null that starts as ACTIVE, plus an optional
 * free-text message.
 */
package com.daltetra.dip.llm;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ModelAvailability {
    public enum AvailabilityStatus {
        ACTIVE,
        DEPRECATED,
        RETIRED;
    }

    public @NonNull AvailabilityStatus status = AvailabilityStatus.ACTIVE;
    public @Nullable String message;
}
