/*
 * Exports one decision tree as a PMML TreeModel. Each constructor sets up the regressor base,
 * normalizes the pipeline's output column names and has the regression tree generator turn the
 * tree into a node hierarchy. Standalone trees, ensemble segments and class-named trees each use
 * their own constructor.
 */
package com.daltetra.dip.scoring.exports.pmml.models.regression;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLNode;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTreeGenerator;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;

@XML.Named(name="TreeModel")
public class PMMLTreeRegressor extends PMMLRegressor {

    @XML.Element
    PMMLNode<Double> Node;

    public PMMLTreeRegressor(Pipeline<?,?> pipe, ResolvedPredictionPreprocessingParams rppp, DecisionTreeRegressor otherModel, int treeIndex) {
        super(pipe, rppp);
        String[] colnames = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
        // The index only names the tree for the generator; the ensemble passes the tree's position
        // and the standalone path passes 0.
        String treeName = Integer.toString(treeIndex);
        this.Node = new PMMLTreeGenerator.PMMLRegressionTreeGenerator((DecisionTreeModel) otherModel, treeName, colnames).generateTree();
    }

	/**
	 * Takes the tree name as a string instead of an index, plus a class name that is passed to the
	 * base output.
	 */
	public PMMLTreeRegressor(Pipeline<?,?> pipe, ResolvedPredictionPreprocessingParams rppp,
                             DecisionTreeRegressor otherModel, String className, String treeIndex) {
        super(pipe, rppp, className);
        String[] colnames = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
        this.Node = new PMMLTreeGenerator.PMMLRegressionTreeGenerator((DecisionTreeModel) otherModel, treeIndex, colnames).generateTree();
    }

    public PMMLTreeRegressor(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        // A standalone tree uses the pipeline's own model and the tree name "0".
        this((Pipeline) pipe, rppp, (DecisionTreeRegressor) pipe.getModel(), 0);
    }

    @Override
    public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Regressor model) {
        // The single tree is wrapped in a one-element array so that the dictionary uses the same
        // method as the ensembles.
        DecisionTreeRegressor[] trees = new DecisionTreeRegressor[]{(DecisionTreeRegressor) model};
        dictionary.addDerivedFieldsForTrees(trees, colNames);
    }
}
