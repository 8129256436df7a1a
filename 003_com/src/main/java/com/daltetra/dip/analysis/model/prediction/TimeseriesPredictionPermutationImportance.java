/*
 * Extends permutation importance with lists of single-feature importances keyed by timeseries
 * identifier, plus a per-identifier shuffle count.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.Map;

@UIModel
public class TimeseriesPredictionPermutationImportance extends PredictionPermutationImportance {

    public Map<String, List<PredictionPermutationImportance.SingleFeaturePermutationImportance>> perIdentifierPermutationImportance;
    public Integer nShufflesPerIdentifier;
}
