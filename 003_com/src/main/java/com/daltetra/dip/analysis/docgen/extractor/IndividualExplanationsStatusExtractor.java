/*
 * Answers "Yes" when a classical prediction model has stored individual explanations, read through
 * PredictionResultsReader, and "No" otherwise; read failures surface as IOException.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class IndividualExplanationsStatusExtractor implements ModelExtractor<String> {

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        return isCompatible(model) ? "Yes" : "No";
    }

    private static boolean isCompatible(ModelDetailsBase model) throws IOException {
        if (model instanceof ClassicalPredictionModelDetails) {
            ClassicalPredictionModelDetails predictionModel = (ClassicalPredictionModelDetails) model;
            // The partitioned check runs first, so partitioned models answer "No" without any
            // read.
            if (predictionModel.coreParams != null && predictionModel.coreParams.partitionedModel != null && predictionModel.coreParams.partitionedModel.enabled) {
                // There is no individual explanations in partitioned models
                return false;
            }
            // A null fullModelId gives "No" before any parsing. Otherwise the parsed id is used to
            // fetch the explanations, and only a non-null result counts.
            return model.fullModelId != null && PredictionResultsReader.getIndividualExplanations(FullModelId.parse(model.fullModelId)) != null;
        }
        return false;
    }
}
