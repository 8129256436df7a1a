/*
 * Exports a gradient-boosted tree classifier as a PMML MiningModel. The model's trees are indexed
 * by iteration, then by class. For each class, every iteration's tree is rescaled by the shrinkage
 * and wrapped as a regression tree segment. The segments are summed into one score per class, and
 * a softmax then gives the probabilities.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name="MiningModel")
public class PMMLGradientBoostingClassifier extends PMMLClassifier {
	@XML.Element
	List<PMMLSegmentation> Segmentation;

	@XML.Attribute
	final String normalizationMethod ="softmax";
	
	public PMMLGradientBoostingClassifier(NonProbabilisticClassificationPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
		super(pipe, rppp);
		GradientBoostingClassifier gbt = (GradientBoostingClassifier) pipe.getModel();
		DecisionTreeRegressor[][] trees = gbt.getTrees();
		double shrinkage = gbt.getShrinkage();
		double[] baseline = gbt.getBaseline();
		int nClasses = pipe.getClasses().length;
		
		List<PMMLSegmentation> segmentations = new ArrayList<>();
		// With more than two classes, each class gets its own summed segmentation, built from
		// column i of every iteration.
		if (nClasses >2){
			for (int i=0; i<nClasses; ++i){
				PMMLSegmentation segments = new PMMLSegmentation();
				segments.Segment = new ArrayList<>();
				for (int j=0; j<trees.length; ++j){
					DecisionTreeRegressor tree = trees[j][i];
					// Only the first iteration's tree (j==0) gets the class baseline as its
					// offset; later trees get 0. All of them get the shrinkage.
					DecisionTreeRegressor rescaled_tree = new DecisionTreeRegressor(TreeUtils.rescale(tree.getRoot(), (j==0)? baseline[i] : 0., shrinkage));
					segments.Segment.add(new PMMLSegmentation.PMMLSegment(new PMMLTreeRegressor(pipe, rppp, rescaled_tree)));
				}
				segmentations.add(segments);
			}
		}else {
			assert nClasses == 2;
			PMMLSegmentation segments = new PMMLSegmentation();
			segments.Segment = new ArrayList<>();
			// In the binary case only class column 0 of the trees and baseline[0] are used.
			for (int j=0; j<trees.length; ++j){
				DecisionTreeRegressor tree = trees[j][0];
				DecisionTreeRegressor rescaled_tree = new DecisionTreeRegressor(TreeUtils.rescale(tree.getRoot(), (j==0)? baseline[0] : 0., shrinkage));
				segments.Segment.add(new PMMLSegmentation.PMMLSegment(new PMMLTreeRegressor(pipe, rppp, rescaled_tree)));
			}
			segmentations.add(segments);
			// The second class gets an empty segmentation whose segment list stays null, and
			// softmax is taken against it, as with the zero-score table in the logistic export.
			segmentations.add(new PMMLSegmentation());
		}
		Segmentation = segmentations;
	}

	public static class PMMLSegmentation{
		
		@XML.Element
		List<PMMLSegment> Segment;
		/**
		 * Sum adds the outputs of every tree segment to give the class score.
		 */
		@XML.Attribute
		final String multipleModelMethod ="sum";

		public static class PMMLSegment{
			
			/**
			 * This always-true predicate means every segment's tree is applied to every record.
			 */
			@XML.Element
			final Object True = new Object();
			
			@XML.Element
			final PMMLTreeRegressor TreeModel;

			public PMMLSegment(PMMLTreeRegressor treeModel) {
				TreeModel = treeModel;
			}
		}
	}

}
