/*
 * Request payload listing the full model ids whose read permission is to be checked. The
 * no-argument constructor leaves fullModelIds null until it is assigned.
 */
package com.daltetra.dip.unifiedmonitoring.payloads;

import java.util.List;

import org.jspecify.annotations.NonNull;

public class AssertSMVsReadPermissionRequest {
    public @NonNull List<String> fullModelIds;

    public AssertSMVsReadPermissionRequest(@NonNull List<String> fullModelIds) {
        this.fullModelIds = fullModelIds;
    }

    public AssertSMVsReadPermissionRequest() {}
}
