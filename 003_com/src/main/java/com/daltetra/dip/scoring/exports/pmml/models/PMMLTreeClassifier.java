/*
 * Exports a single decision tree classifier as a PMML TreeModel. It converts the tree to nested
 * nodes over the normalized output column names and labels the leaves with the pipeline's class
 * names.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.PMMLPreprocessing;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;

@XML.Named(name="TreeModel")
public class PMMLTreeClassifier extends PMMLClassifier {
	
	@XML.Element
	PMMLNode<String> Node;
	
	/**
	 * The tree is passed separately from the pipeline, so the random forest export can reuse this
	 * constructor for each of its trees.
	 */
	public PMMLTreeClassifier(NonProbabilisticClassificationPipeline pipe, ResolvedPredictionPreprocessingParams rppp, DecisionTreeClassifier otherModel) {
		super(pipe, rppp);
		final String[] colnames = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
		Node = PMMLNode.fromClassificationTree(otherModel, colnames, pipe.getClasses());
	}
	
	/**
	 * For a single-tree pipeline, the model itself is used as the tree; it must be a
	 * DecisionTreeClassifier or the cast fails.
	 */
	public PMMLTreeClassifier(NonProbabilisticClassificationPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
		this(pipe, rppp, (DecisionTreeClassifier) pipe.getModel());
	}
	
}
