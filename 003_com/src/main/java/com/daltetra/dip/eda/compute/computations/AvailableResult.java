/*
 * Base for results that computed successfully: it reports itself available, never failed or not
 * computed, with no failed or not-computed result inside it and no errors, and counts as one
 * successful computation.
 */
package com.daltetra.dip.eda.compute.computations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AvailableResult extends ComputationResult {
    public @Nullable List<String> warnings;

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isFailed() {
        return false;
    }

    @Override
    public boolean isNotComputed() {
        return false;
    }

    @Override
    public FailedResult getFirstFailedResult() {
        return null;
    }

    @Override
    public NotComputedResult getFirstNotComputedResult() {
        return null;
    }

    @Override
    public List<String> collectWarnings() {
        // A null warnings list reads as no warnings, so callers always get a list.
        return warnings == null ? Collections.emptyList() : warnings;
    }

    @Override
    public Collection<String> collectErrors() {
        return Collections.emptyList();
    }

    @Override
    public ComputationCounts getComputationCountsImpl() {
        return new ComputationCounts(1, 0, 0);
    }
}
