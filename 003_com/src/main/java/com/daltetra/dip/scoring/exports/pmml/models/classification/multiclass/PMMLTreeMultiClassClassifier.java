/*
 * Exports a multiclass decision tree as a PMML TreeModel on top of PMMLTreeClassifier, replacing
 * Output with the multiclass classification form after the superclass has built the tree.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;

@XML.Named(name = "TreeModel")
public class PMMLTreeMultiClassClassifier extends PMMLTreeClassifier {

    /**
     * Accepts any DecisionTreeClassifier with its tree index, not only the pipeline's own model;
     * the Output assignment runs after super and overrides whatever the superclass set.
     */
    public PMMLTreeMultiClassClassifier(ClassificationPipeline<?> pipe, ResolvedPredictionPreprocessingParams rppp, DecisionTreeClassifier otherModel, int treeIndex) {
        super(pipe, rppp, otherModel, treeIndex);
        Output = PMMLModel.PMMLOutput.multiclassClassification(pipe.getClasses());
    }

    /**
     * Casts the pipeline's model to DecisionTreeClassifier, which fails for other model types, and
     * uses tree index 0.
     */
    public PMMLTreeMultiClassClassifier(MulticlassProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        this((ClassificationPipeline) pipe, rppp, (DecisionTreeClassifier)pipe.getModel(), 0);
    }

}
