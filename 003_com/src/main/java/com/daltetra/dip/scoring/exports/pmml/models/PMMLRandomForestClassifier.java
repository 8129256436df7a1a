/*
 * Exports a random forest classifier as a PMML MiningModel. Each tree of the forest becomes one
 * segment, and the segments are combined by majority vote. Every segment wraps a full tree
 * classifier export built from the same pipeline and preprocessing parameters.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name="MiningModel")
public class PMMLRandomForestClassifier extends PMMLClassifier {
	
	@XML.Element
	final PMMLSegmentation Segmentation= new PMMLSegmentation();

	public PMMLRandomForestClassifier(NonProbabilisticClassificationPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
		super(pipe, rppp);
		// The segment list starts null in the segmentation and must be created before any tree is
		// added.
		this.Segmentation.Segment = new ArrayList<>();
		ForestClassifier forest = (ForestClassifier) pipe.getModel();
		// Each tree is exported with its own mining schema and output through the
		// PMMLTreeClassifier constructor that accepts a specific tree.
		for (DecisionTreeClassifier t : forest.getTrees())
			this.Segmentation.Segment.add(new PMMLSegmentation.PMMLSegment(new PMMLTreeClassifier(pipe, rppp, t)));
	}
	
	public static class PMMLSegmentation{
		
		@XML.Element
		List<PMMLSegment> Segment;
		/**
		 * Each tree votes with the class at its matching leaf, and the most frequent class wins.
		 */
		@XML.Attribute
		final String multipleModelMethod = "majorityVote";

		public static class PMMLSegment{
			/**
			 * This always-true predicate makes every tree take part in the vote.
			 */
			@XML.Element
			final Object True = new Object();
			@XML.Element
			final PMMLTreeClassifier TreeModel;
			public PMMLSegment(PMMLTreeClassifier treeModel) {
				super();
				TreeModel = treeModel;
			}
		}
	}

}
