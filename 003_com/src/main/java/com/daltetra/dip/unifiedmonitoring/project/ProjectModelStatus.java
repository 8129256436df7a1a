/*
 * Wraps the list of model statuses for one project, starting empty when built with no arguments.
 */
package com.daltetra.dip.unifiedmonitoring.project;

import com.daltetra.dip.unifiedmonitoring.ModelStatus;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class ProjectModelStatus {
    public @NonNull List<ModelStatus> statuses = new ArrayList<>();

    /**
     * Stores the given list itself, so later changes by the caller show here.
     */
    public ProjectModelStatus(@NonNull List<ModelStatus> statuses) {
        this.statuses = statuses;
    }

    public ProjectModelStatus() {
    }
}
