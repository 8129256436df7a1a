/*
 * Names who caused an alerting history change, as a type plus an identifier built through one
 * factory per type.
 */
package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.NonNull;

public record AlertHistoryActor(
    @NonNull Type type,
    @NonNull String id) {

    /**
     * The factories differ only in the type they set, and the id is stored as given.
     */
    public static AlertHistoryActor user(@NonNull String userId) {
        return new AlertHistoryActor(Type.USER, userId);
    }

    public static AlertHistoryActor scheduler(@NonNull String schedulerId) {
        return new AlertHistoryActor(Type.SCHEDULER, schedulerId);
    }

    public static AlertHistoryActor externalSystem(@NonNull String externalSystemId) {
        return new AlertHistoryActor(Type.EXTERNAL_SYSTEM, externalSystemId);
    }

    public enum Type {
        USER,
        SCHEDULER,
        EXTERNAL_SYSTEM
    }
}
