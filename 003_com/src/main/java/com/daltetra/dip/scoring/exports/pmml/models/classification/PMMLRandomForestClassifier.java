/*
 * Exports a forest classifier as a PMML Segmentation of trees. The constructor creates an empty
 * segmentation and lets TreeUtils fill it from the pipeline. The dictionary hook registers derived
 * fields for all trees of the forest.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLSegmentations;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.helpers.TreeUtils;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.pipelines.ClassificationPipeline;

public abstract class PMMLRandomForestClassifier extends PMMLClassifier {
    @XML.Element final PMMLSegmentations.PMMLTreeClassificationSegmentation Segmentation;

    protected PMMLRandomForestClassifier(final ClassificationPipeline<?> pipe,
            final ResolvedPredictionPreprocessingParams rppp) {
        super(pipe, rppp);
        // Must exist before addTreesToSegmentation, which fills this instance.
        this.Segmentation = new PMMLSegmentations.PMMLTreeClassificationSegmentation();
        TreeUtils.addTreesToSegmentation(pipe, rppp, Segmentation);
    }

    @Override
    public void enrichTransformationDictionaryFromModel(final PMMLTransformationDictionary dictionary,
            final String[] colNames,
            final Classifier model) {
        // model must be a ForestClassifier, or the cast throws ClassCastException.
        dictionary.addDerivedFieldsForTrees(((ForestClassifier) model).getTrees(), colNames);
    }
}
