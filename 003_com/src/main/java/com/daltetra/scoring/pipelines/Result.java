/*
 * Base for pipeline results. It pairs a fixed prediction, where null means declined, with override
 * info that is attached after construction through a public field or its setter.
 */
package com.daltetra.scoring.pipelines;

public abstract class Result<T> {
    public abstract static class RawResult {
        private final Object prediction;

        public RawResult(Result<?> result) {
            // Only the prediction reference is kept, so any subclass data such as an interval is
            // not part of the raw result.
            this.prediction = result.prediction;
        }
    }

    public Result(T prediction) {
        this.prediction = prediction;
    }

    public T getPrediction() {
        return this.prediction;
    }

    /**
     * A declined result carries no prediction.
     */
    public boolean isDeclined() {
        return prediction == null;
    }

    private final T prediction;

    /**
     * This stays null until an override layer sets it.
     */
    public OverrideInfo overrideInfo;

    public void setOverrideInfo(OverrideInfo overrideInfo) {
        this.overrideInfo = overrideInfo;
    }

    public boolean hasOverrideInfo() {
        return overrideInfo != null;
    }

    /**
     * This throws NullPointerException when no override info is set, so callers must check
     * hasOverrideInfo first.
     */
    public String getOverrideInfoAsJson() {
        return overrideInfo.toJson();
    }
}
