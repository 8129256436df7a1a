package com.daltetra.dip.llm.trajectory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jspecify.annotations.NonNull;

/**
 * Utility methods to work with the raw JSON trajectory instead of the [EnrichedTrajectory] POJO
 */

public final class TrajectoryJsonUtils {

    private TrajectoryJsonUtils() {}

    /**
     * Reads the raw "type" without deserializing. A missing or non-primitive type counts as not
     * structured, which matches the LINEAR default. The comparison is case-sensitive.
     */
    public static boolean isStructuredTrajectory(@NonNull JsonObject trajectory) {
        JsonElement trajectoryType = trajectory.get("type");
        if (trajectoryType != null && trajectoryType.isJsonPrimitive()) {
            return EnrichedTrajectory.TrajectoryType.STRUCTURED.name().equals(trajectoryType.getAsString());
        }
        return false;
    }
}
