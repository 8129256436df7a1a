/*
 * Describes, validates and expands the K nearest neighbors hyperparameter space, in which k is the
 * only searched dimension. expandModeling wraps an enabled space into one ModelingSet and
 * estimates its trainings from the size of the k grid. The describe methods report the k values,
 * p, and distance weighting when it is on. After a search, regridifyToPreTrain pins k to the
 * optimized value in a copy of the training params, and regridifyToMLTask writes that copy into
 * the task.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class KNNMeta extends PyMemoryAlgorithmMeta {

    /**
     * The assert only runs when assertions are enabled. A searched grid gets a generic name. A
     * single-point grid shows its only k, read from k.values[0].
     */
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        assert (rpmp.knn_grid != null);
        if (getSearchSize(rpmp.grid_search_params, rpmp.knn_grid) > 1) {
            return "K Nearest Neighbors (grid)";
        } else {
            return "K Nearest Neighbors (k=" + rpmp.knn_grid.k.values[0] + ")";
        }
    }

    /**
     * k is listed with all its candidates, and p as a single value. Distance weighting is listed
     * only when it is enabled.
     */
    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        PredictionModelingParams.KNNHyperparametersSpace knn = rpmp.knn_grid;
        ModelTrainInfo.PreSearchDescription ret=  new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, knn))
                .withMVParam("k", knn.k)
                .withSVParam("p", knn.p);
        if(knn.distance_weighting)
        	ret.withSVParam("distance_weighting", "yes");
        return ret;
    }

    /**
     * Reports the chosen k and p from the post-train params, and distance weighting only when it
     * is on.
     */
    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
    	ModelTrainInfo.PostSearchDescription ps = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("k", after.knn.k);
    	if(after.knn.distance_weighting)
    		ps.withSVParam("distance_weighting", "yes");
    	return ps.withSVParam("p", after.knn.p);
    }

    /**
     * Skips an absent or disabled space. k is validated as a numerical dimension, and p must be
     * positive through ErrorContext.check rather than through the checks collector.
     */
    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.KNNHyperparametersSpace knn = pmp.knn;
        if (knn == null || !knn.enabled) return;
        checks.checkNumericalDimension(knn.k, "Number of neighbors (KNN)");
        
        // Leaf size only matters for the ball tree and KD tree algorithms, so it is checked only
        // for those.
        if (knn.algorithm == PredictionModelingParams.KNNAlgorithm.BALL_TREE || knn.algorithm == PredictionModelingParams.KNNAlgorithm.KD_TREE) {
        	ErrorContext.check(knn.leaf_size > 0, "Leaf size be > 0");
        }
        
        ErrorContext.check(knn.p > 0, "Exponent of the minkowski metric must be > 0");
    }

    /**
     * Only k is searched, so the grid length is just its value count, for example 4 for k values
     * 3, 5, 7 and 9.
     */
    @Override
	protected int getGridLength(PredictionModelingParams.HyperparametersSpace knn) {
		return ((PredictionModelingParams.KNNHyperparametersSpace) knn).k.getLength();
	}

	/**
	 * Returns one ModelingSet for an enabled space and an empty list otherwise. It carries
	 * max_ensemble_nodes_serialized over from the task.
	 */
	@Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.KNNHyperparametersSpace knn = pmp.knn;
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        if (knn == null || !knn.enabled) return ret;

        PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.KNN, pmp);
        rcmp.knn_grid = knn;
        rcmp.max_ensemble_nodes_serialized = pmp.max_ensemble_nodes_serialized;

        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, knn);
        // Without a search one training is expected. With one, there is a training per grid point
        // and fold plus one, for example 4 k values and 5 folds give 21.
        ms.estimatedTrains = rcmp.gridLength > 1 ? rcmp.gridLength * gsFolds + 1 : 1;
        ret.add(ms);
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return true;
    }

    /**
     * Only k is pinned, cast to long, in the copy returned by getCopyWithGridStrategy. Every other
     * setting keeps its trained value.
     */
    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        ret.knn_grid.k.setToSingleValueGrid((long) optimized.knn.k);
        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        target.knn = preTrain.knn_grid;
        target.knn.enabled = true;
    }

    /**
     * The task shares the knn_grid object of usedToTrain, so enabling it below also changes that
     * grid.
     */
    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        target.knn = usedToTrain.knn_grid;
        target.knn.enabled = true;
    }
}
