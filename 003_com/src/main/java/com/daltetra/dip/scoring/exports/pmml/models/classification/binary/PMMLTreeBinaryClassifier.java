/*
 * Exports a binary decision tree as a PMML TreeModel, either for a given tree or for the
 * pipeline's own model. The output uses the pipeline's class labels and threshold.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.binary;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;

@XML.Named(name="TreeModel")
public class PMMLTreeBinaryClassifier extends PMMLTreeClassifier {
    public PMMLTreeBinaryClassifier(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp, DecisionTreeClassifier otherModel) {
        // Passes 0 as the last argument to the parent constructor.
        super(pipe, rppp, otherModel, 0);
        Output = PMMLModel.PMMLOutput.binaryClassificationWithPositiveClassProbability(pipe.getClasses(), pipe.getThreshold());
    }
    /**
     * Uses the pipeline's own model; the cast throws ClassCastException if that model is not a
     * DecisionTreeClassifier.
     */
    public PMMLTreeBinaryClassifier(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        this(pipe, rppp, (DecisionTreeClassifier)pipe.getModel());
    }
}
