package com.daltetra.dip.externalinfras.snowpark.datamodel;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents the status of a Snowpark container service
 */
public class SnowparkServiceStatus {

    public final @NonNull String status;
    public final @NonNull String message;
    public final int restartCount;

    public SnowparkServiceStatus(@NonNull String status, @NonNull String message, int restartCount) {
        this.status = status;
        this.message = message;
        this.restartCount = restartCount;
    }

    /**
     * @return the worst state found in the list or null if the list is null or empty
     */
    public static @Nullable SnowparkServiceStatus getWorse(@Nullable List<SnowparkServiceStatus> statuses) {
        if (statuses == null || statuses.isEmpty()) {
            return null;
        } else if (statuses.size() == 1) {
            // A single status is returned as is, even when it is READY.
            return statuses.get(0);
        } else {
            // we will take the worst one, in order
            List<String> orderedProblematicStatus = Lists.newArrayList("FAILED", "PENDING", "UNKNOWN");
            for (String ref : orderedProblematicStatus) {
                Optional<SnowparkServiceStatus> refStatus = statuses.stream().filter(s -> s.status.equalsIgnoreCase(ref))
                        .findFirst();
                if (refStatus.isPresent()) {
                    return refStatus.get();
                }
            }
            // need to deal with undocumented status, choose the first one that is not READY
            Optional<SnowparkServiceStatus> undocumentedStatus = statuses.stream().filter(s -> !s.status.equalsIgnoreCase("READY")).findFirst();
            // If every status is READY, the first element is returned.
            return undocumentedStatus.orElse(statuses.get(0));
        }
    }
}
