/*
 * Response payload mapping each id to whether read access was granted. The no-argument constructor
 * leaves the map null until it is assigned.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import java.util.Map;

import org.jspecify.annotations.NonNull;

public class AssertSMVsReadPermissionResponse {
    public @NonNull Map<String, Boolean> smvIdToReadAccess;

    public AssertSMVsReadPermissionResponse(@NonNull Map<String, Boolean> smvIdToReadAccess) {
        this.smvIdToReadAccess = smvIdToReadAccess;
    }

    public AssertSMVsReadPermissionResponse() {}
}
