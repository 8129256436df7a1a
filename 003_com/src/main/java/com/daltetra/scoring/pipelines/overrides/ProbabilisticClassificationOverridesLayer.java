/*
 * Applies overrides to probabilistic classification results. Class names are indexed once at
 * construction. prepareRowForOverride writes the raw prediction and one proba_<class> entry per
 * class into the row. applyOverride replaces the prediction with the chosen category and a one-hot
 * probability vector, carries over the partition, and keeps the raw result in the OverrideInfo.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.ClassificationResult;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;

public class ProbabilisticClassificationOverridesLayer extends OverridesLayerBase<ClassificationResult> {

    private final String[] classes;
    private final Map<String, Integer> classToIndexMap;

    public ProbabilisticClassificationOverridesLayer(OverridesOutcomeComputer<RawObservation> outcomeComputer, String[] classes) {
        super(outcomeComputer);
        this.classes = classes;
        this.classToIndexMap = initClassToIndexMap(classes);
    }

    /**
     * If a class name appears twice, the later index overwrites the earlier one in the map.
     */
    private Map<String, Integer> initClassToIndexMap(String[] classes) {
        Map<String, Integer> map = new HashMap<>();

        for (int i = 0; i < classes.length; i++) {
            map.put(classes[i], i);
        }

        return map;
    }

    @Override
    void prepareRowForOverride(RawObservation originalRow, ClassificationResult rawResult) {
        originalRow.put("prediction", rawResult.getPrediction());
        double[] rawProbas = rawResult.getProbabilities();
        // Assumes the probability array is aligned with classes: for classes ["a","b"] with
        // probabilities [0.3, 0.7], the row gets proba_a=0.3 and proba_b=0.7.
        for (int i = 0; i < classes.length; i++) {
            originalRow.put("proba_" + classes[i], rawProbas[i]);
        }
    }

    @Override
    ClassificationResult applyOverride(OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate,
                                       ClassificationResult rawResult) {
        MLOverridesParamsBase.MLOverride.Outcome outcome = candidate.outcome;
        if (outcome.type == MLOverridesParamsBase.MLOverride.Outcome.Type.DECLINED) {
            // A declined outcome clears both the prediction and the probabilities but keeps the
            // partition.
            ClassificationResult declined = new ClassificationResult(null, null, rawResult.getPartition());
            declined.setOverrideInfo(OverrideInfo.declined(candidate.overrideName, new ClassificationResult.RawResult(rawResult, classes)));
            return declined;
        }
        assert (outcome.type == MLOverridesParamsBase.MLOverride.Outcome.Type.CATEGORY) : "Classification only supports category override";

        Integer newPredictionIndex = classToIndexMap.get(outcome.category);
        // A category that is absent from classes is rejected, since it would otherwise produce a
        // vector with no class set to 1.
        if (newPredictionIndex == null) {
            throw new IllegalArgumentException("Predicted category ('" + outcome.category
                    + "') cannot be found in available categories");
        }

        // For classes ["a","b","c"] and category "b", the vector is [0, 1, 0], because Java
        // zero-fills the other entries.
        double[] newProbas = new double[classes.length];
        newProbas[newPredictionIndex] = 1.;

        ClassificationResult result = new ClassificationResult(outcome.category,
                newProbas,
                rawResult.getPartition());

        ClassificationResult.RawResult rawResultInfo = new ClassificationResult.RawResult(rawResult, classes);

        // Changed is true only when the category differs from the raw prediction.
        result.setOverrideInfo(new OverrideInfo(
                                       candidate.overrideName,
                                       !rawResult.getPrediction().equals(result.getPrediction()),
                                       rawResultInfo));
        return result;
    }
}
