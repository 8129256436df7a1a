/*
 * Exports a binary random forest as a PMML MiningModel, replacing the inherited output with one
 * built from the pipeline's classes and threshold.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.binary;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLRandomForestClassifier;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;

@XML.Named(name="MiningModel")
public class PMMLRandomForestBinaryClassifier extends PMMLRandomForestClassifier {
    public PMMLRandomForestBinaryClassifier(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super(pipe, rppp);
        // Adds the positive-class probability to the predicted class.
        Output = PMMLModel.PMMLOutput.binaryClassificationWithPositiveClassProbability(pipe.getClasses(), pipe.getThreshold());
    }
}
