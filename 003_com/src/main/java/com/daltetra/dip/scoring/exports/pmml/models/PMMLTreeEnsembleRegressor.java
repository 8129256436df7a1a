/*
 * Builds a PMML MiningModel from a tree ensemble regressor: a Segmentation holds one Segment per
 * tree, each wrapping a TreeModel, and its multipleModelMethod tells the scorer how to combine the
 * tree outputs. Random forest trees are kept unchanged and averaged. Gradient boosted trees are
 * first rescaled so that simply summing their outputs gives the booster's prediction. Every
 * segment tree gets the same pipeline and preprocessing parameters.
 */
package com.daltetra.dip.scoring.exports.pmml.models;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.pipelines.RegressionPipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name="MiningModel")
public class PMMLTreeEnsembleRegressor extends PMMLRegressor {

    // method: The attribute "multipleModelMethod" contains information about:
    //     - average: the scores are averaged (e.g. for random forest models).
    //     - sum: the scores are summed (e.g. for gradient boosted trees).
    public static class PMMLSegmentation {
        
        /**
         * One ensemble member; True is an empty element that acts as the segment's predicate, so
         * every record reaches this tree.
         */
        public static class PMMLSegment {
            @XML.Element
            Object True = new Object();
            
            @XML.Element
            PMMLTreeRegressor TreeModel;
            
            public PMMLSegment(PMMLTreeRegressor model) {
                this.TreeModel = model;
            }
        }
        
        @XML.Attribute
        String multipleModelMethod;

        @XML.Element
        List<PMMLSegment> Segment;
        
        public PMMLSegmentation(String method) {
            this.multipleModelMethod = method;
            this.Segment = new ArrayList<PMMLSegment>();
        }
    }
    
    @XML.Element
    PMMLSegmentation Segmentation;
    
    /**
     * Trees are added in array order, so segment order matches the model's tree order.
     */
    private PMMLTreeEnsembleRegressor(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp, DecisionTreeRegressor[] trees, String method) {
        super(pipe, rppp);
        Segmentation = new PMMLSegmentation(method);

        for (DecisionTreeRegressor t : trees) {
            Segmentation.Segment.add(new PMMLSegmentation.PMMLSegment(new PMMLTreeRegressor(pipe, rppp, t)));
        }
    }
    
    /**
     * Casts the pipeline model to ForestRegressor, so any other model type throws
     * ClassCastException.
     */
    public static PMMLTreeEnsembleRegressor fromForest(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        return new PMMLTreeEnsembleRegressor(pipe, rppp, ((ForestRegressor)pipe.getModel()).getTrees(), "average");
    }
    
    public static PMMLTreeEnsembleRegressor fromBooster(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        GradientBoostingRegressor gbt = (GradientBoostingRegressor)pipe.getModel();
        DecisionTreeRegressor[] trees = gbt.getTrees(); 
        DecisionTreeRegressor[] rescaledTrees = gbt.getTrees();
        double shrinkage = gbt.getShrinkage();
        double baseline = gbt.getBaseline();
        // Each leaf becomes shrinkage * label, and only the first tree also gets the baseline, so
        // the baseline is counted once in the sum; e.g. baseline 2.0, shrinkage 0.1 and leaves 3
        // and 5 give 2.3 + 0.5 = 2.8 = 2.0 + 0.1 * (3 + 5).
        for (int i = 0; i < trees.length; ++i) {
            rescaledTrees[i] = new DecisionTreeRegressor(TreeUtils.rescale(trees[i].getRoot(), i == 0 ? baseline : 0.0, shrinkage));
        }
        return new PMMLTreeEnsembleRegressor(pipe, rppp, rescaledTrees, "sum");
    }
    
}
