/*
 * Serializes one regression tree as a PMML TreeModel whose root Node is built from the tree, with
 * split variables named after the pipeline's normalized preprocessing output columns.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;

@XML.Named(name="TreeModel")
public class PMMLTreeRegressor extends PMMLRegressor {
	
	@XML.Attribute
	String algorithmName = "rpart";
	
	@XML.Element
	PMMLNode<Double> Node;
	
	/**
	 * Package-private so the ensemble exporter can pass a tree other than the pipeline's own
	 * model; the column names still come from the pipeline's preprocessing.
	 */
	PMMLTreeRegressor(Pipeline pipe, ResolvedPredictionPreprocessingParams rppp, DecisionTreeRegressor otherModel) {
		super(pipe, rppp);
		String[] colnames = PMMLPreprocessing.normalizedOutputColumns(
								pipe.getPreprocessing().getOutputColumns(),
								pipe.getPreprocessing());
		this.Node = PMMLNode.fromRegressionTree(otherModel, colnames);
	}

	public PMMLTreeRegressor(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
		this(pipe, rppp, (DecisionTreeRegressor)pipe.getModel());
	}
	
}
