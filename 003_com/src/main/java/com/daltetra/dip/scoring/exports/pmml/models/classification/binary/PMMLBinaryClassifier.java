/*
 * Base for binary classifier exports whose PMML output reports the predicted class and the
 * positive-class probability; subclasses supply the model body.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.binary;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLClassifier;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;

public abstract class PMMLBinaryClassifier extends PMMLClassifier{
    public PMMLBinaryClassifier(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super(pipe, rppp);
        // The output is built from the pipeline's class labels and decision threshold, and it
        // replaces whatever output the parent constructor set.
        Output = PMMLModel.PMMLOutput.binaryClassificationWithPositiveClassProbability(pipe.getClasses(), pipe.getThreshold());
    }
}
