/*
 * Records which override rule, if any, applied to a result and whether the prediction changed. It
 * also holds an optional raw snapshot of the result, and serialises itself to JSON through one
 * shared Gson instance.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.dss.shadelib.com.google.gson.Gson;
import com.daltetra.dss.shadelib.com.google.gson.GsonBuilder;

public class OverrideInfo {
    public final String appliedRule;
    public final boolean ruleMatched;
    public final Result.RawResult rawResult;
    public final Boolean predictionChanged;

    public OverrideInfo(String appliedRule, Boolean predictionChanged, Result.RawResult rawResult) {
        this.appliedRule = appliedRule;
        this.predictionChanged = predictionChanged;
        this.rawResult = rawResult;
        // This is derived rather than passed in, so it is always false for noMatch() and true
        // whenever a rule name is given.
        this.ruleMatched = appliedRule != null;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static OverrideInfo noMatch() {
        return new OverrideInfo(null, null, null);
    }

    /**
     * Info of a result whose prediction the override removed.
     */
    public static OverrideInfo declined(String appliedRule, Result.RawResult rawResult) {
        // predictionChanged is always true here, because removing a prediction counts as a change.
        return new OverrideInfo(appliedRule, true, rawResult);
    }

    /**
     * Gson serialises the non-static fields, so all four public fields appear in toJson output.
     */
    private static final Gson gson = new GsonBuilder().create();
}
