/*
 * Describes how training rows are weighted and checks that the sample weight column exists in a
 * dataset schema. The check runs only for the weight methods that include sample weights. The
 * expected column path depends on the evaluation dataset type.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationDatasetHelper;
import com.daltetra.dip.coremodel.Schema;

public class WeightParams {

    public enum WeightMethod {
        NO_WEIGHTING, SAMPLE_WEIGHT, CLASS_WEIGHT, CLASS_AND_SAMPLE_WEIGHT
    };

    public WeightMethod weightMethod;
    /**
     * Name of the column holding the sample weights.
     */
    public String sampleWeightVariable;

    /**
     * True only for SAMPLE_WEIGHT and CLASS_AND_SAMPLE_WEIGHT. A null weightMethod gives false, so
     * the column checks below are skipped.
     */
    public boolean isSampleWeightEnabled() {
        return weightMethod == WeightMethod.SAMPLE_WEIGHT || weightMethod == WeightMethod.CLASS_AND_SAMPLE_WEIGHT;
    }

    public void checkHasSampleWeightColumn(Schema schema) {
        // Uses the CLASSIC type, which reaches the default branch and looks up the bare column
        // name.
        checkHasSampleWeightColumn(schema, EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC);
    }

    public void checkHasSampleWeightColumn(Schema schema, EvaluationDatasetHelper.EvaluationDatasetType datasetType) {
        if (!isSampleWeightEnabled())
            return;

        // Log datasets nest features under a prefix. For example, a variable "w" must appear as
        // "clientEvent.features.w" for API node logs and "message.features.w" for cloud logs.
        switch (datasetType) {
            case API_NODE_LOGS:
                if (!schema.hasColumn("clientEvent.features." + sampleWeightVariable))
                    throw new IllegalArgumentException(
                            "Missing sample weight column \"clientEvent.features." + sampleWeightVariable + "\" in the api logs dataset");
                break;
            case CLOUD_API_NODE_LOGS:
                if (!schema.hasColumn("message.features." + sampleWeightVariable))
                    throw new IllegalArgumentException(
                            "Missing sample weight column \"message.features." + sampleWeightVariable + "\" in the api logs dataset");
                break;
            case SAGEMAKER_LOGS:
                // No validation for SageMaker logs
                break;
            // CLASSIC and any other type not listed above expect the column at the top level under
            // its own name.
            default:
                if (!schema.hasColumn(sampleWeightVariable))
                    throw new IllegalArgumentException(
                            "Missing sample weight column \"" + sampleWeightVariable + "\" in the input dataset");
        }
    }
}
