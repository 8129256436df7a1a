/*
 * Exports a binary gradient-boosted tree classifier as a PMML model chain. Each boosting stage's
 * first regression tree becomes one segment of a summing segmentation. The sum is the raw score
 * for the second class, and the inherited threshold segment maps it to probabilities. Derived
 * fields for all the trees are added to the transformation dictionary.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.binary;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.NodeRescaler;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLSegmentations;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLTreeRegressor;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name="MiningModel")
public class PMMLGradientBoostingBinaryClassifier extends PMMLChainedBinaryClassifier {
    public PMMLGradientBoostingBinaryClassifier(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super(pipe, rppp);
        // Fills the chain's first segment, which the parent constructor left empty.
        setModel(new PMMLBinaryTreeModel(pipe, rppp));
    }

    public static class PMMLBinaryTreeModel extends PMMLBinaryModel {
        @XML.Attribute final String functionName = "regression";

        @XML.Element
        List<PMMLSegmentations.PMMLSumSegmentation> Segmentation;

        public PMMLBinaryTreeModel(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
            super(pipe, rppp);
            // Outputs only the predicted value for the second class, which the threshold segment
            // reads as its input.
            Output = PMMLModel.PMMLOutput.outputOnlyClassOnePredictedValue(pipe.getClasses());
            List<PMMLSegmentations.PMMLSumSegmentation> segmentations = new ArrayList<>();
            PMMLSegmentations.PMMLSumSegmentation segments = new PMMLSegmentations.PMMLSumSegmentation();
            segments.Segment = new ArrayList<>();

            GradientBoostingClassifier gbt = (GradientBoostingClassifier) pipe.getModel();
            DecisionTreeRegressor[][] trees = gbt.getTrees();

            // Only the first stage receives the model baseline; the others get 0. With three
            // stages and baseline b, the sum adds b exactly once.
            for (int j = 0; j < trees.length; j++) {
                double baseline;
                if (j == 0) {
                    baseline = gbt.getBaseline()[0];
                } else {
                    baseline = 0;
                }
                // The shrinkage is passed to every stage, so each stage's tree is rebuilt from a
                // rescaled root instead of the original one.
                NodeRescaler nodeRescaler = new NodeRescaler(baseline, gbt.getShrinkage());
                // Only column 0 of each stage is exported, which is one regressor per stage.
                DecisionTreeRegressor originalRegressor = trees[j][0];
                DecisionTreeModel.Node<Double> rescaledTree = nodeRescaler.rescale(originalRegressor.getRoot());
                DecisionTreeRegressor rescaledRegressor = new DecisionTreeRegressor(rescaledTree, originalRegressor.variant);
                // Each tree is scored for the second class label and identified by its stage index
                // as a string.
                PMMLTreeRegressor pmmlTreeRegressor = new PMMLTreeRegressor(pipe, rppp, rescaledRegressor, pipe.getClasses()[1], Integer.toString(j));
                segments.Segment.add(new PMMLSegmentations.PMMLTreeSegment(pmmlTreeRegressor));
            }
            segmentations.add(segments);
            Segmentation = segmentations;
        }
    }

    @Override
    public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Classifier model) {
        // Casts the model, so it fails with ClassCastException unless it is a
        // GradientBoostingClassifier.
        dictionary.addDerivedFieldsForTrees(((GradientBoostingClassifier)model).getTrees(), colNames);
    }
}
