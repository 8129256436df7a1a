/*
 * Picks the source value from a prediction model's target remapping: index 1 for the positive
 * class and index 0 for the negative class. When the model or its remapping cannot supply that
 * entry, it returns placeholder text instead.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.jayway.jsonpath.DocumentContext;

import java.util.List;

/**
 * Given a model, retrieves one of its target value depending on the passed positive flag
 */
public class TargetValueExtractor implements ModelExtractor<String> {
    /**
     * Set once at construction and decides which remapping index is read.
     */
    private final boolean positive;

    public TargetValueExtractor(boolean positive) {
        this.positive = positive;
    }

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) {
        // Both type checks must pass before the cast below; any other model or preprocessing type
        // falls through to the placeholder.
        if (model instanceof PredictionModelDetails && model.getPreprocessing() instanceof ResolvedSingleTargetPredictionPreprocessingParams) {
            List<PredictionPreprocessingParams.MappingValue> targetRemapping = ((ResolvedSingleTargetPredictionPreprocessingParams) model.getPreprocessing()).target_remapping;
            if (targetRemapping != null) {
                if (positive) {
                    // A one-entry list has only index 0, so a remapping of size 1 gives "No
                    // positive class".
                    return (targetRemapping.size() > 1)
                            ? targetRemapping.get(1).sourceValue : "No positive class";
                } else {
                    return (!targetRemapping.isEmpty())
                            ? targetRemapping.get(0).sourceValue : "No negative class";
                }
            }
        }
        // Also reached when target_remapping is null.
        return positive ? "No positive class" : "No negative class";
    }
}
