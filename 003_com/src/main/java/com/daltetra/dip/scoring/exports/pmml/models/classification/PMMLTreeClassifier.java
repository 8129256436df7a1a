/*
 * Exports a single decision tree classifier as one PMML Node tree. The tree is built by
 * PMMLTreeGenerator from normalized column names and the pipeline's classes. Its dictionary hook
 * reuses the forest path by passing a one-element tree array.
 */
package com.daltetra.dip.scoring.exports.pmml.models.classification;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLNode;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTreeGenerator;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.pipelines.ClassificationPipeline;

public abstract class PMMLTreeClassifier extends PMMLClassifier {
    @XML.Element PMMLNode<String> Node;

    protected PMMLTreeClassifier(final ClassificationPipeline<?> pipe,
            final ResolvedPredictionPreprocessingParams rppp, final DecisionTreeClassifier model,
            final int treeIndex) {
        super(pipe, rppp);
        // Column names passed to the generator are the preprocessing output columns after
        // normalization, not the raw names.
        final String[] colnames = PMMLPreprocessing.normalizedOutputColumns(
                pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());

        // treeIndex becomes the tree's name string, so 0 gives "0".
        final String treeName = Integer.toString(treeIndex);
        // The model must also be a DecisionTreeModel, or this cast throws ClassCastException.
        Node = new PMMLTreeGenerator.PMMLClassificationTreeGenerator((DecisionTreeModel) model, treeName, colnames,
                pipe.getClasses()).generateTree();
    }

    @Override
    public void enrichTransformationDictionaryFromModel(final PMMLTransformationDictionary dictionary,
            final String[] colNames, final Classifier model) {
        // Wraps the single tree in a one-element array so the addDerivedFieldsForTrees used for
        // forests applies unchanged. model must be a DecisionTreeClassifier.
        final DecisionTreeClassifier[] trees = { (DecisionTreeClassifier) model };
        dictionary.addDerivedFieldsForTrees(trees, colNames);
    }
}
