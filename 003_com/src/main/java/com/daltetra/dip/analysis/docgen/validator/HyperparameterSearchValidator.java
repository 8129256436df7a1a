/*
 * Rejects any model that did not come from a real hyperparameter search by throwing an IOException
 * from validate. Only a classical prediction model passes.
 */
package com.daltetra.dip.analysis.docgen.validator;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;

import java.io.IOException;

public class HyperparameterSearchValidator implements ModelValidator {

    @Override
    public void validate(ModelDetailsBase model) throws IOException {
        if (!isCompatible(model)) throw new IOException("the model was not trained using grid search");
    }

    private boolean isCompatible(ModelDetailsBase model) {
        if (model instanceof ClassicalPredictionModelDetails) {
            ClassicalPredictionModelDetails predictionModel = (ClassicalPredictionModelDetails) model;
            // Null iperf or null gridCells fail, and so does a grid search that tried a single
            // cell: one cell gives size 1, which is not greater than 1.
            return predictionModel.iperf != null && predictionModel.iperf.usedGridSearch &&
                predictionModel.iperf.gridCells != null && predictionModel.iperf.gridCells.size() > 1;
        } else {
            return false;
        }
    }
}
