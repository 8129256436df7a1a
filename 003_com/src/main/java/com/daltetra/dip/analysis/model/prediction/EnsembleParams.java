package com.daltetra.dip.analysis.model.prediction;

import java.util.List;
import java.util.Map;

/**
 * How an ensemble combines its input models. model_ids and modeling_params are in the same order;
 * preprocessing_hashes maps each model id to the hash of its preprocessing, and ordered_hashes and
 * preprocessing_params list each distinct preprocessing once, in the same order.
 */
public class EnsembleParams {

    public enum EnsembleMethod {
        AVERAGE("Average", "Average of the predictions"),
        PROBA_AVERAGE("Probabilities average", "Average of the predicted probabilities"),
        MEDIAN("Median", "Median of the predictions"),
        VOTE("Vote", "Most frequent predicted class"),
        LINEAR_MODEL("Linear model", "Linear regression fitted on the predictions"),
        LOGISTIC_MODEL("Logistic model", "Logistic regression fitted on the predictions");

        public final String methodName;
        public final String description;

        EnsembleMethod(String methodName, String description) {
            this.methodName = methodName;
            this.description = description;
        }
    }

    public EnsembleMethod method;
    public List<String> model_ids;
    public List<PreTrainPredictionModelingParams> modeling_params;
    public Map<String, String> preprocessing_hashes;
    public List<String> ordered_hashes;
    public List<ResolvedClassicalPredictionPreprocessingParams> preprocessing_params;
    /** Whether the ensemble combines probabilities rather than predictions */
    public boolean proba_inputs;
    /** For binary classification on probabilities, the threshold of each input model */
    public double[] thresholds;
}
