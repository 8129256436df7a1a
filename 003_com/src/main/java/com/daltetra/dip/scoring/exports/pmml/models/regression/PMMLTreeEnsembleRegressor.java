/*
 * Exports random forest and gradient boosting pipelines as a PMML MiningModel. Its segmentation
 * holds one tree model per tree. Both factories pass their trees to one private constructor, which
 * wraps each tree in a segment with an always-true predicate. The forest combines segments by
 * averaging. The booster first rescales every tree with its shrinkage, folds the baseline into the
 * first tree only, and combines segments by summing.
 */
package com.daltetra.dip.scoring.exports.pmml.models.regression;

import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.scoring.exports.pmml.XML;
import com.daltetra.dip.scoring.exports.pmml.helpers.NodeRescaler;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.Pipeline;
import com.daltetra.scoring.pipelines.RegressionPipeline;

import java.util.ArrayList;
import java.util.List;

@XML.Named(name = "MiningModel")
public class PMMLTreeEnsembleRegressor extends PMMLRegressor {
    @XML.Element
    PMMLSegmentation Segmentation;

    /**
     * The tree index is the tree's position in the array, starting at 0, and it becomes the tree's
     * name, so the names run "0", "1", ... in segment order.
     */
    private PMMLTreeEnsembleRegressor(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp, DecisionTreeRegressor[] trees, String method) {
        super((Pipeline) pipe, rppp);
        Segmentation = new PMMLSegmentation(method);
        int treeIndex = 0;
        for (DecisionTreeRegressor t: trees) {
            // Every segment tree is built from the same pipeline and params, so all trees share
            // the ensemble's column names.
            Segmentation.Segment.add(new PMMLSegmentation.PMMLSegment(new PMMLTreeRegressor((Pipeline) pipe, rppp, t, treeIndex)));
            treeIndex++;
        }
    }

    public static PMMLTreeEnsembleRegressor fromForest(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        // A forest predicts the mean of its trees, which is what the "average" method gives.
        return new PMMLTreeEnsembleRegressor(pipe, rppp, ((ForestRegressor) pipe.getModel()).getTrees(), "average");
    }

    public static PMMLTreeEnsembleRegressor fromBooster(RegressionPipeline pipe, ResolvedPredictionPreprocessingParams rppp) {
        GradientBoostingRegressor gbt = (GradientBoostingRegressor) pipe.getModel();
        DecisionTreeRegressor[] trees = gbt.getTrees();
        DecisionTreeRegressor[] rescaledTrees = gbt.getTrees();
        for (int i = 0; i < trees.length; i++) {
            // Only tree 0 carries the baseline. With three trees and baseline 5, the rescalers get
            // baselines 5, 0 and 0, so under "sum" the baseline is added once.
            double baseline = i == 0 ? gbt.getBaseline() : 0;
            // Every tree gets the same shrinkage, so the summed segments need no further scaling.
            NodeRescaler nodeRescaler = new NodeRescaler(baseline, gbt.getShrinkage());
            DecisionTreeRegressor originalRegressor = trees[i];
            DecisionTreeModel.Node<Double> rescaledTree = nodeRescaler.rescale(originalRegressor.getRoot());
            // The rescaled root keeps the original tree's variant.
            rescaledTrees[i] = new DecisionTreeRegressor(rescaledTree, originalRegressor.variant);
        }
        // A boosted model adds up its tree outputs, hence "sum".
        return new PMMLTreeEnsembleRegressor(pipe, rppp, rescaledTrees, "sum");
    }

    public static class PMMLSegmentation {
        @XML.Element
        List<PMMLSegment> Segment;
        @XML.Attribute
        String multipleModelMethod;
        public PMMLSegmentation(String method) {
            this.multipleModelMethod = method;
            this.Segment = new ArrayList<>();
        }

        public static class PMMLSegment {
            /**
             * PMML segments need a predicate; an empty True element selects the segment for every
             * record.
             */
            @XML.Element
            Object True = new Object();
            @XML.Element
            PMMLTreeRegressor TreeModel;

            public PMMLSegment(PMMLTreeRegressor treeModel) {
                TreeModel = treeModel;
            }
        }
    }

    /**
     * Both ensemble types add derived fields for the trees their model returns; any other model
     * type adds nothing.
     */
    @Override
    public void enrichTransformationDictionaryFromModel(PMMLTransformationDictionary dictionary, String[] colNames, Regressor model) {
        if (model instanceof ForestRegressor) {
            dictionary.addDerivedFieldsForTrees(((ForestRegressor) model).getTrees(), colNames);
        } else if (model instanceof GradientBoostingRegressor) {
            dictionary.addDerivedFieldsForTrees(((GradientBoostingRegressor) model).getTrees(), colNames);
        }
    }
}
