/*
 * Picks and builds the PMML classifier type for a classification pipeline, by model class and by
 * whether the pipeline is binary probabilistic. The base constructor fills MiningSchema from the
 * preprocessing params, and subclasses add the model body and Output. The factory adds the target
 * field only after the subclass constructor has finished, so the target reaches every output field
 * the subclass created. Subclasses also supply enrichTransformationDictionaryFromModel to add
 * derived fields for their model.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.binary.PMMLGradientBoostingBinaryClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.binary.PMMLLogisticBinaryClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.binary.PMMLRandomForestBinaryClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.binary.PMMLTreeBinaryClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass.PMMLGradientBoostingMultiClassClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass.PMMLLogisticMultiClassClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass.PMMLRandomForestMultiClassClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.classification.multiclass.PMMLTreeMultiClassClassifier;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipelineImpl;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;

public abstract class PMMLClassifier extends PMMLModel {
    /**
     * Written as the functionName attribute of the classifier element.
     */
    @XML.Attribute final String functionName = "classification";

    /**
     * Output is not set here and stays null unless a subclass constructor assigns it.
     */
    public PMMLClassifier(final ClassificationPipeline<?> pipe, final ResolvedPredictionPreprocessingParams rppp) {
        this.MiningSchema = PMMLMiningSchema.createFrom(pipe, rppp);
    }

    /**
     * Model checks run in the order LogisticRegression, DecisionTreeClassifier, ForestClassifier,
     * GradientBoostingClassifier, and the first match wins; any other model throws
     * IllegalArgumentException. A pipeline that is not a BinaryProbabilisticPipeline is cast to
     * MulticlassProbabilisticPipeline, so one that is neither fails with ClassCastException. The
     * binary gradient boosting branch further requires BinaryProbabilisticPipelineImpl.
     */
    public static PMMLClassifier fromClassificationPipeline(final ClassificationPipeline<?> pipe,
            final ResolvedSingleTargetPredictionPreprocessingParams rppp) {
        final Classifier model = pipe.getModel();
        final boolean isBinaryProbabilitic = pipe instanceof BinaryProbabilisticPipeline;
        PMMLClassifier pmmlClassifier;
        if (model instanceof LogisticRegression) {
            pmmlClassifier = isBinaryProbabilitic
                    ? new PMMLLogisticBinaryClassifier((BinaryProbabilisticPipeline) pipe, rppp)
                    : new PMMLLogisticMultiClassClassifier((MulticlassProbabilisticPipeline) pipe, rppp);
        } else if (model instanceof DecisionTreeClassifier) {
            pmmlClassifier = isBinaryProbabilitic
                    ? new PMMLTreeBinaryClassifier((BinaryProbabilisticPipeline) pipe, rppp)
                    : new PMMLTreeMultiClassClassifier((MulticlassProbabilisticPipeline) pipe, rppp);
        } else if (model instanceof ForestClassifier) {
            pmmlClassifier = isBinaryProbabilitic
                    ? new PMMLRandomForestBinaryClassifier((BinaryProbabilisticPipeline) pipe, rppp)
                    : new PMMLRandomForestMultiClassClassifier(
                    (ClassificationPipeline) (MulticlassProbabilisticPipeline) pipe, rppp);
        } else if (model instanceof GradientBoostingClassifier) {
            pmmlClassifier = isBinaryProbabilitic
                    ? new PMMLGradientBoostingBinaryClassifier((BinaryProbabilisticPipelineImpl) pipe, rppp)
                    : new PMMLGradientBoostingMultiClassClassifier((MulticlassProbabilisticPipeline) pipe, rppp);
        } else {
            throw new IllegalArgumentException("Algorithm " + pipe.getModel().getClass() + " not supported for PMML export.");
        }

        // Must follow construction, since the target is appended last in MiningSchema and stamped
        // onto every output field the subclass built.
        final String target = rppp.getTarget();
        pmmlClassifier.addTargetField(target);
        return pmmlClassifier;
    }

    /**
     * Lets each subclass add the derived fields its model needs to the given dictionary, using
     * colNames.
     */
    public abstract void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary,
            String[] colNames, final Classifier model);
}
