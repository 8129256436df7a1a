/*
 * Holds an ordered list of override candidates, each pairing a name and an outcome with a filter,
 * and returns the first one whose filter matches an observation. Subclasses fill the list through
 * registerCandidate inside init and then set initialized; getOutcomeCandidate refuses to run until
 * that flag is true.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for traversing a list of overrides and deciding
 * which one to apply.
 */
public abstract class OverridesOutcomeComputer<T> {

    public static class OutcomeCandidate<T> {
        private final OverrideFilter<T> filter;
        public final MLOverridesParamsBase.MLOverride.Outcome outcome;
        public final String overrideName;

        public OutcomeCandidate(String overrideName, MLOverridesParamsBase.MLOverride.Outcome outcome, OverrideFilter<T> filter) {
            this.overrideName = overrideName;
            this.outcome = outcome;
            this.filter = filter;
        }
    }

    public interface OverrideFilter<T> {
        public Boolean matches(T obs);
    }

    List<OutcomeCandidate<T>> candidates = new ArrayList<>();

    /**
     * Implementations must register their candidates and set initialized to true, or lookups throw
     * IllegalStateException.
     */
    public abstract void init();

    public boolean initialized = false;

    protected void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Outcome computer not initialized");
        }
    }

    /**
     * Returns the first overriding candidate filter that match the row
     */
    public OutcomeCandidate<T> getOutcomeCandidate(T obs) {
        checkInitialized();

        // Registration order decides priority, so an earlier candidate shadows any later one that
        // also matches.
        for (OutcomeCandidate<T> candidate : candidates) {
            if (candidate.filter.matches(obs)) {
                return candidate;
            }
        }

        // Null means that no override applies, which includes the case where no candidate was
        // registered.
        return null;
    }

    public void registerCandidate(String overrideName, MLOverridesParamsBase.MLOverride.Outcome outcome, OverrideFilter<T> filter) {
        candidates.add(new OutcomeCandidate<T>(overrideName, outcome, filter));
    }

}
