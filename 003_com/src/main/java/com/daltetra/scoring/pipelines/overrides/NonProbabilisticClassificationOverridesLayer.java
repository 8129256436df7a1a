/*
 * Turns a matched override into a non-probabilistic classification result. The outcome computer is
 * handed to the base class. prepareRowForOverride adds the raw prediction to the row, and
 * applyOverride builds the replacement result from the matched candidate, keeping the raw result
 * inside the OverrideInfo.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationResult;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.util.RawObservation;

public class NonProbabilisticClassificationOverridesLayer extends OverridesLayerBase<NonProbabilisticClassificationResult> {

    public NonProbabilisticClassificationOverridesLayer(OverridesOutcomeComputer<RawObservation> outcomeComputer) {
        super(outcomeComputer);
    }

    @Override
    void prepareRowForOverride(RawObservation originalRow, NonProbabilisticClassificationResult rawResult) {
        originalRow.put("prediction", rawResult.getPrediction());
    }

    @Override
    NonProbabilisticClassificationResult applyOverride(OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate,
                                                       NonProbabilisticClassificationResult rawResult) {
        MLOverridesParamsBase.MLOverride.Outcome outcome = candidate.outcome;
        // A declined outcome yields a result with a null prediction that still records the
        // override name and the raw result.
        if (outcome.type == MLOverridesParamsBase.MLOverride.Outcome.Type.DECLINED) {
            NonProbabilisticClassificationResult declined = new NonProbabilisticClassificationResult(null);
            declined.setOverrideInfo(OverrideInfo.declined(candidate.overrideName, new NonProbabilisticClassificationResult.RawResult(rawResult)));
            return declined;
        }
        // This check only runs when assertions are enabled; otherwise any outcome that is not
        // declined is treated as a category.
        assert (outcome.type == MLOverridesParamsBase.MLOverride.Outcome.Type.CATEGORY) : "Classification only supports category override";

        NonProbabilisticClassificationResult result = new NonProbabilisticClassificationResult(outcome.category);

        NonProbabilisticClassificationResult.RawResult rawResultInfo = new NonProbabilisticClassificationResult.RawResult(rawResult);

        // The changed flag compares the old and new predictions: a raw "cat" overridden to "dog"
        // gives true, and overridden to "cat" gives false.
        result.setOverrideInfo(new OverrideInfo(
                                       candidate.overrideName,
                                       !rawResult.getPrediction().equals(result.getPrediction()),
                                       rawResultInfo));
        return result;
    }
}
