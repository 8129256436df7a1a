/*
 * Works out, at construction time, which chart engines a list of preparation script steps can run
 * on, and whether a given engine is one of them. An empty step list allows all engines, and any
 * steps at all allow only LINO. An incompatible engine gets a single reason string, such as "SQL
 * engine not available with preparation" when SQL is requested with one step.
 */
package com.daltetra.dip.pivot.backend;

import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Utility class that tells which engines script steps are compatible with.
 */
public final class ScriptStepsEngineCompatibility {

    private final List<ScriptStep> steps;
    private final List<ChartsEngine> compatibleEngines;
    private final boolean compatible;
    @Nullable
    private final List<String> incompatibilityReason;

    public ScriptStepsEngineCompatibility(List<ScriptStep> steps, ChartsEngine engine) {
        Objects.requireNonNull(steps);
        Objects.requireNonNull(engine);
        // The unmodifiable copy shields the object from later changes to the caller's list. It
        // also throws on null elements.
        this.steps = List.copyOf(steps);
        this.compatibleEngines = getCompatibleEngines(steps);
        this.compatible = compatibleEngines.contains(engine);
        // The reason is null exactly when the engine is compatible.
        this.incompatibilityReason = compatible ? null : List.of(engine.name() + " engine not available with preparation");
    }

    public boolean isCompatible() {
        return compatible;
    }

    @Nullable
    public List<String> getIncompatibilityReason() {
        return incompatibilityReason;
    }

    /**
     * @return a deep copy of the passed steps - the same list is not returned
     */
    public List<ScriptStep> getSteps() {
        // A deep copy through JSON, so callers can edit the returned steps without touching this
        // object's copy.
        return Objects.requireNonNull(JSON.deepCopy(steps));
    }

    public List<ChartsEngine> getCompatibleEngines() {
        return compatibleEngines;
    }

    public static List<ChartsEngine> getCompatibleEngines(List<ScriptStep> steps) {
        return Objects.requireNonNull(steps).isEmpty() ? ChartsEngine.ALL_ENGINES : List.of(ChartsEngine.LINO);
    }
}
