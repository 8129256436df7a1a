/*
 * Exports a multiclass gradient-boosted classifier as a PMML MiningModel built as a two-step model
 * chain. The first segment, PMMLMultiClassGlobalModel, concatenates one PMMLPerClassModel per
 * class, and each of these wraps a PMMLSumSegmentation of that class's boosted trees after
 * rescaling. The second segment, PMMLNormalizationModel, reads one "prediction_<class>" field per
 * class and applies softmax. Segment order is fixed by the constructor, and addTargetField depends
 * on the normalization segment sitting at index 1. Derived fields for every tree are registered
 * only by the outer classifier, since both nested models leave the transformation dictionary
 * unchanged.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.NodeRescaler;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLSegmentations;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLRegressionModel;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLTreeRegressor;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.Pipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name = "MiningModel")
public class PMMLGradientBoostingMultiClassClassifier extends PMMLClassifier {

    @XML.Element final PMMLSegmentations.PMMLModelChainSegmentation Segmentation;
    @XML.Attribute final String functionName = "classification";


    public PMMLGradientBoostingMultiClassClassifier(MulticlassProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super((ClassificationPipeline) pipe, rppp);
        // The outer model's Output is the final multiclass result taken after softmax, unlike the
        // nested global model's own Output.
        Output = PMMLModel.PMMLOutput.multiclassClassification(pipe.getClasses());

        Segmentation = new PMMLSegmentations.PMMLModelChainSegmentation();

        // Capacity 2 matches the two chained segments: the global model first, then normalization.
        List<PMMLSegmentations.PMMLSegment> segmentations = new ArrayList<PMMLSegmentations.PMMLSegment>(2);
        PMMLSegmentations.PMMLModelSegment globalModelSegment = new PMMLSegmentations.PMMLModelSegment();
        globalModelSegment.MiningModel = new PMMLMultiClassGlobalModel(pipe, rppp);
        segmentations.add(globalModelSegment);

        PMMLSegmentations.PMMLRegressionSegment normalizationSegment = new PMMLSegmentations.PMMLRegressionSegment();
        normalizationSegment.RegressionModel = new PMMLNormalizationModel(pipe);
        segmentations.add(normalizationSegment);

        // Changing the order of the segments list breaks addTargetField, which casts element 1 to
        // the regression segment.
        Segmentation.Segment = segmentations;
    }

    public static class PMMLMultiClassGlobalModel extends PMMLClassifier {
        @XML.Element final PMMLSegmentations.PMMLModelConcatSegmentation Segmentation;
        @XML.Attribute final String functionName = "regression";

        public PMMLMultiClassGlobalModel(MulticlassProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
            super((ClassificationPipeline) pipe, rppp);
            // This Output is the pseudo-probabilistic form carrying the segment id, not the final
            // probabilities.
            Output = PMMLModel.PMMLOutput.pseudoProbabilisticWithSegmentId(pipe.getClasses());

            PMMLSegmentations.PMMLModelConcatSegmentation segmentation = new PMMLSegmentations.PMMLModelConcatSegmentation();
            segmentation.Segment = new ArrayList<PMMLSegmentations.PMMLSegment>();

            // One segment per class, in the order of getClasses(), each labelled with its class
            // name; withOutput is false, so the per-class models add no Output of their own.
            for (int i = 0; i < pipe.getClasses().length; ++i) {
                PMMLPerClassModel perClassModel = new PMMLPerClassModel(pipe, rppp, i,false);
                segmentation.Segment.add(new PMMLSegmentations.PMMLPerClassSegment(pipe.getClasses()[i], perClassModel));
            }

            Segmentation = segmentation;
        }

        @Override
        public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Classifier model) {
        }
    }

    public static class PMMLPerClassModel extends PMMLClassifier {
        @XML.Element final List<PMMLSegmentations.PMMLSumSegmentation> Segmentation;
        @XML.Attribute final String functionName = "regression";

        /**
         * With withOutput false, Output stays as the superclass left it; with true, only the
         * predicted value for the class is output.
         */
        public PMMLPerClassModel(MulticlassProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp, int classIndex, boolean withOutput) {
            super((ClassificationPipeline) pipe, rppp);

            if (withOutput) Output = PMMLModel.PMMLOutput.outputOnlyClassOnePredictedValue(pipe.getClasses());

            List<PMMLSegmentations.PMMLSumSegmentation> segmentations = new ArrayList<PMMLSegmentations.PMMLSumSegmentation>();
            PMMLSegmentations.PMMLSumSegmentation segments =  new PMMLSegmentations.PMMLSumSegmentation();
            segments.Segment = new ArrayList<>();

            // Assumes the pipeline's model is a GradientBoostingClassifier; any other model type
            // fails with ClassCastException.
            GradientBoostingClassifier gbt = (GradientBoostingClassifier) pipe.getModel();
            // Trees are indexed [stage][class], so this loop walks the stages and takes column
            // classIndex from each.
            DecisionTreeRegressor[][] trees = gbt.getTrees();
            for (int j = 0; j < trees.length; j++) {
                // Only stage 0 is rescaled with the class baseline; later stages get 0, so across
                // the summed trees the baseline enters once. For example, with three stages the
                // first tree gets getBaseline()[classIndex] and the other two get 0.
                double baseline = j == 0 ? gbt.getBaseline()[classIndex] : 0;
                NodeRescaler nodeRescaler = new NodeRescaler(baseline, gbt.getShrinkage());
                final DecisionTreeRegressor originalRegressor = trees[j][classIndex];
                DecisionTreeModel.Node<Double> rescaledTree = nodeRescaler.rescale(originalRegressor.getRoot());
                // A new regressor is built around the rescaled root, keeping the original's
                // variant.
                DecisionTreeRegressor rescaledRegressor = new DecisionTreeRegressor(rescaledTree, originalRegressor.variant);
                // The tree id combines class index and stage; class index 2, stage 0 gives "2:0".
                PMMLTreeRegressor pmmlTreeRegressor = new PMMLTreeRegressor((Pipeline) pipe, rppp, rescaledRegressor, pipe.getClasses()[classIndex], classIndex + ":" + j);
                segments.Segment.add(new PMMLSegmentations.PMMLTreeSegment(pmmlTreeRegressor));
            }
            segmentations.add(segments);
            Segmentation = segmentations;
        }

        @Override
        public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Classifier model) {
        }
    }

    public static class PMMLNormalizationModel extends PMMLRegressionModel {

        @XML.Attribute final String functionName = "classification";
        @XML.Attribute final String normalizationMethod = "softmax";

        // Applies a softmax over the per-class predictions
        public PMMLNormalizationModel(MulticlassProbabilisticPipeline pipe) {
            // One active mining field per class, named "prediction_" plus the class name, must
            // match the field names the global segment produces.
            String[] classes = pipe.getClasses();
            List<PMMLModel.PMMLMiningSchema.PMMLMiningField> fields = new ArrayList<PMMLModel.PMMLMiningSchema.PMMLMiningField>(classes.length);
            for (String clazz: classes) {
                fields.add(PMMLModel.PMMLMiningSchema.PMMLMiningField.active("prediction_" + clazz));
            }
            MiningSchema = PMMLModel.PMMLMiningSchema.fromFields(fields);

            List<PMMLRegressionModel.PMMLLogisticRegressionTable> regressionTables = new ArrayList<PMMLRegressionModel.PMMLLogisticRegressionTable>();
            for (String clazz: classes) {
                // Each class gets a table with intercept 0 and coefficient 1 on its own prediction
                // field, so softmax is applied to the raw per-class scores; for class "a" the
                // table computes 0 + 1 * prediction_a.
                regressionTables.add(new PMMLRegressionModel.PMMLLogisticRegressionTable(clazz,
                        0,
                        new double[]{1}, // Linear coefficient is 1
                        new String[]{"prediction_" + clazz}));
            }
            RegressionTable = regressionTables;
        }
    }

    @Override
    public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Classifier model) {
        // The derived fields for all trees of all classes are registered here once, using the
        // original model's trees rather than the rescaled copies.
        dictionary.addDerivedFieldsForTrees(((GradientBoostingClassifier)model).getTrees(), colNames);
    }

    @Override
    protected void addTargetField(String target) {
        super.addTargetField(target);
        // The normalization model's mining schema also receives the target field
        PMMLSegmentations.PMMLRegressionSegment normalizationSegment = (PMMLSegmentations.PMMLRegressionSegment) Segmentation.Segment.get(1);
        normalizationSegment.RegressionModel.MiningSchema.addTargetField(target);
    }
}
