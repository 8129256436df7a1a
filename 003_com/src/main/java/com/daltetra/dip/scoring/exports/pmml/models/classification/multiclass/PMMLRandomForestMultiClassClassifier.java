/*
 * Exports a multiclass random forest by reusing the structure built by PMMLRandomForestClassifier,
 * then replacing its Output with the multiclass classification output for the pipeline's classes.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLRandomForestClassifier;
import com.daltetra.scoring.pipelines.ClassificationPipeline;

@XML.Named(name = "MiningModel")
public class PMMLRandomForestMultiClassClassifier extends PMMLRandomForestClassifier {

    public PMMLRandomForestMultiClassClassifier(ClassificationPipeline<?> pipe, ResolvedPredictionPreprocessingParams rppp) {
        super(pipe, rppp);
        Output = PMMLModel.PMMLOutput.multiclassClassification(pipe.getClasses());
    }

}
