/*
 * Applies overrides to regression results. prepareRowForOverride exposes the raw prediction in the
 * row under "prediction". applyOverride either declines the prediction or clamps it into the
 * override's interval, recording the override name, whether the value moved, and the raw result.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.pipelines.RegressionResult;
import com.daltetra.scoring.util.RawObservation;

public class RegressionOverridesLayer extends OverridesLayerBase<RegressionResult> {

    public RegressionOverridesLayer(OverridesOutcomeComputer<RawObservation> outcomeComputer) {
        super(outcomeComputer);
    }

    @Override
    void prepareRowForOverride(RawObservation originalRow, RegressionResult rawResult) {
        originalRow.put("prediction", rawResult.getPrediction());
    }

    @Override
    RegressionResult applyOverride(OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate,
                                   RegressionResult rawResult) {
        MLOverridesParamsBase.MLOverride.Outcome outcome = candidate.outcome;
        if (outcome.type == MLOverridesParamsBase.MLOverride.Outcome.Type.DECLINED) {
            // A declined outcome produces a null prediction while keeping the raw result for
            // reporting.
            RegressionResult declined = new RegressionResult(null);
            declined.setOverrideInfo(OverrideInfo.declined(candidate.overrideName, new RegressionResult.RawResult(rawResult)));
            return declined;
        }
        assert (outcome.type == MLOverridesParamsBase.MLOverride.Outcome.Type.INTERVAL) : "Regression only supports interval override";

        // Clamps the prediction into [minValue, maxValue]: with bounds 0 and 10, a raw 12.5
        // becomes 10.0 and a raw 4.2 stays 4.2.
        Double overridenPrediction = Math.max(outcome.minValue, Math.min(outcome.maxValue, rawResult.getPrediction()));

        RegressionResult result = new RegressionResult(overridenPrediction);
        RegressionResult.RawResult rawResultInfo = new RegressionResult.RawResult(rawResult);
        // The changed flag is false when the raw value already lies inside the interval and true
        // when clamping moved it.
        result.setOverrideInfo(new OverrideInfo(
                                       candidate.overrideName,
                                       !rawResult.getPrediction().equals(result.getPrediction()),
                                       rawResultInfo));
        return result;
    }
}
