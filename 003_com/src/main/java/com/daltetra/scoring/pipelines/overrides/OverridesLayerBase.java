package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.util.RawObservation;

/**
 * Applies the first matching override to a model result. Overrides are matched on a copy of the
 * scored row to which the subclass adds the raw prediction (and probabilities), so that filters
 * can test them; the row given by the caller is left unchanged.
 */
public abstract class OverridesLayerBase<Y> {

    protected final OverridesOutcomeComputer<RawObservation> outcomeComputer;

    protected OverridesLayerBase(OverridesOutcomeComputer<RawObservation> outcomeComputer) {
        this.outcomeComputer = outcomeComputer;
    }

    public void init() {
        outcomeComputer.init();
    }

    abstract void prepareRowForOverride(RawObservation originalRow, Y rawResult);

    abstract Y applyOverride(OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate, Y rawResult);

    /**
     * The result of the first override whose filter matches, or rawResult when none does. An
     * override that can't be applied gives a failure.
     */
    public Try<Y> apply(RawObservation row, Y rawResult) {
        RawObservation rowWithPrediction = row.copy();
        prepareRowForOverride(rowWithPrediction, rawResult);
        OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate = outcomeComputer.getOutcomeCandidate(rowWithPrediction);
        if (candidate == null) {
            return Try.success(rawResult);
        }
        try {
            return Try.success(applyOverride(candidate, rawResult));
        } catch (IllegalArgumentException e) {
            return Try.failure(e.getMessage());
        }
    }
}
