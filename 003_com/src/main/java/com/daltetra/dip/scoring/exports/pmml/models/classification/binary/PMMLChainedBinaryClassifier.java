/*
 * Exports a binary classifier as a PMML model chain with two segments. The first segment holds a
 * model that scores the second class label. The second segment holds a logistic regression that
 * turns that score into class probabilities. The constructor builds both segments and leaves the
 * first one empty. A subclass must then call setModel to fill it. The chain's target field is
 * copied into the nested threshold model's mining schema.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification.binary;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLSegmentations;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLRegressionModel;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;

import java.util.ArrayList;
import java.util.List;

public abstract class PMMLChainedBinaryClassifier extends PMMLClassifier {
    public PMMLChainedBinaryClassifier(BinaryProbabilisticPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        super(pipe, rppp);
        // Unlike the single-model binary classifiers, this output does not add the positive-class
        // probability; the threshold segment produces the probabilities.
        Output = PMMLModel.PMMLOutput.binaryClassification(pipe.getClasses(), pipe.getThreshold());
        // Segment order is fixed: index 0 is the model and index 1 is the threshold. setModel and
        // addTargetField both cast by these indices, so reordering them would throw
        // ClassCastException.
        Segmentation = new PMMLSegmentations.PMMLModelChainSegmentation();
        List<PMMLSegmentations.PMMLSegment> segmentations = new ArrayList<>();
        PMMLSegmentations.PMMLModelSegment modelSegment = new PMMLSegmentations.PMMLModelSegment();
        segmentations.add(modelSegment);
        PMMLSegmentations.PMMLRegressionSegment thresholdSegment = new PMMLSegmentations.PMMLRegressionSegment();
        thresholdSegment.RegressionModel = new PMMLThresholdModel(pipe);
        segmentations.add(thresholdSegment);
        Segmentation.Segment = segmentations;
    }

    /**
     * Inner model placed in the first chain segment. It adds no derived fields, so derived fields
     * come only from the enclosing classifier's own override.
     */
    public static class PMMLBinaryModel extends PMMLClassifier {
        public PMMLBinaryModel(ClassificationPipeline<?> pipe, ResolvedPredictionPreprocessingParams rppp) {
            super(pipe, rppp);
        }

        @Override
        public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Classifier model) {
        }
    }

    /**
     * Reads one input score and applies a logit to it, so a score of 0 gives a second-class
     * probability of 0.5 and a score of 2 gives about 0.88.
     */
    public static class PMMLThresholdModel extends PMMLRegressionModel {
         @XML.Attribute final String functionName = "classification";
         @XML.Attribute final String normalizationMethod = "logit";
 
         public PMMLThresholdModel(BinaryProbabilisticPipeline pipe) {
             // Indexing requires at least two class labels; with fewer, index 1 throws
             // ArrayIndexOutOfBoundsException.
             String[] classes = pipe.getClasses();
             List<PMMLModel.PMMLMiningSchema.PMMLMiningField> fields = new ArrayList<>(1);
             // The only active field is named "prediction_" plus the second class label, so the
             // model segment must produce a field with exactly this name.
             fields.add(PMMLModel.PMMLMiningSchema.PMMLMiningField.active("prediction_"+classes[1]));
             MiningSchema = PMMLModel.PMMLMiningSchema.fromFields(fields);
             List<PMMLRegressionModel.PMMLLogisticRegressionTable> regressionTables = new ArrayList<>(2);
             // Intercept 0 and coefficient 1 pass the incoming score through unchanged, so the
             // logit alone turns it into a probability.
             regressionTables.add(new PMMLRegressionModel.PMMLLogisticRegressionTable(classes[1], 0., new double[]{1.}, new String[]{"prediction_"+classes[1]}));
             regressionTables.add(new PMMLRegressionModel.PMMLLogisticRegressionTable(classes[0])); // Only one class needs coefficients because proba_0 = 1-proba_1;
             RegressionTable = regressionTables;
         }
     }

    @XML.Element PMMLSegmentations.PMMLModelChainSegmentation Segmentation;

    /**
     * Must run after the constructor, which creates segment 0 with no model.
     */
    public void setModel(PMMLBinaryModel model) {
        ((PMMLSegmentations.PMMLModelSegment)Segmentation.Segment.get(0)).MiningModel = model;
    }

    /**
     * The threshold regression has its own mining schema, so it also receives the target; without
     * this, the nested model would not declare the target.
     */
    @Override
    protected void addTargetField(String target) {
        super.addTargetField(target);
        PMMLSegmentations.PMMLRegressionSegment thresholdSegment = (PMMLSegmentations.PMMLRegressionSegment)Segmentation.Segment.get(1);
        thresholdSegment.RegressionModel.MiningSchema.addTargetField(target);
    }
}
