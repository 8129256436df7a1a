/*
 * Describes a single-layer perceptron to the prediction pipeline. Layer size is the only searched
 * dimension; activation, alpha, solver and the optimizer settings are fixed values carried
 * unchanged. validateParameters checks the layer size dimension and the fixed settings.
 * expandModeling turns an enabled task space into one modeling set. After a search,
 * regridifyToPreTrain pins the layer size to the chosen value when there is one. Java, Python and
 * SQL export are reported for every prediction type.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.NeuralNetworkHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;

import java.util.ArrayList;
import java.util.List;

public class NeuralNetworkMeta extends PyMemoryAlgorithmMeta {
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Single Layer Perceptron";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Only layer_sizes is listed, because it is the one dimension counted in the grid length.
        NeuralNetworkHyperparametersSpace space = rpmp.neural_network_grid;
        return new ModelTrainInfo.PreSearchDescription(rpmp)
            .withGridLength(getSearchSize(rpmp.grid_search_params, space))
            .withMVParam("layer_sizes", space.layer_sizes);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // layer_sizes comes from the search result; the other three come from the training grid,
        // since they are not searched.
        ModelTrainInfo.PostSearchDescription ps = new ModelTrainInfo.PostSearchDescription();
        return ps
            .withSVParam("layer_sizes", after.neural_network.layer_sizes)
            .withSVParam("activation", before.neural_network_grid.activation)
            .withSVParam("alpha", before.neural_network_grid.alpha)
            .withSVParam("solver", before.neural_network_grid.solver);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        NeuralNetworkHyperparametersSpace nn = pmp.neural_network;
        // An absent or disabled space is not validated.
        if (nn == null || !nn.enabled) {
            return;
        }
        // layer_sizes is the only dimension checked; the remaining checks apply to single values.
        checks.checkNumericalDimension(nn.layer_sizes, "Layer size");
        checks.checkNonNegative(nn.alpha, "Neural network alpha must be positive.");
        checks.checkPositive(nn.batch_size, "Batch size should be positive.");
        // beta_1, beta_2 and epsilon are packed into one float array, so a single check and
        // message cover all three.
        checks.checkAllPositive(new float[]{nn.beta_1, nn.beta_2, nn.epsilon}, "Beta parameters and epsilon should all be positive.");
        checks.checkPositive(nn.learning_rate_init, "Init learning rate should be positive");
        checks.checkPositive(nn.momentum, "Momentum should be positive");
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        NeuralNetworkHyperparametersSpace neural_network_space = (NeuralNetworkHyperparametersSpace) space;
        // Example: three layer sizes give a grid length of 3.
        return neural_network_space.layer_sizes.getLength();
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        NeuralNetworkHyperparametersSpace rp = pmp.neural_network;
        List<ModelingSet> ret = new ArrayList<>();
        if (rp == null || !rp.enabled) {
            // An empty list is returned, so no perceptron is trained.
            return ret;
        }
        PreTrainPredictionModelingParams rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.NEURAL_NETWORK, pmp);
        // The grid shares the task's space object.
        rcmp.neural_network_grid = rp;
        rcmp.gridLength = getSearchSize(rcmp.grid_search_params, rp);
        ModelingSet ms = new ModelingSet(rcmp);
        // Example: 4 layer sizes and 5 folds give 4*5+1 = 21 trains, while a single layer size
        // gives 1.
        ms.estimatedTrains = (rcmp.gridLength > 1) ? (rcmp.gridLength * gsFolds + 1) : 1;
        ret.add(ms);
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Probabilities are reported regardless of the training settings.
        return true;
    }

    @Override
    public boolean isJavaCompatible(PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPythonCompatible(PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isSQLCompatible(PredictionType predictionType) {
        // Unlike LightGBM, SQL export is reported for every prediction type.
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams params = getCopyWithGridStrategy(usedToTrain);
        // Layer size is pinned only when the search result exists and is positive; otherwise the
        // copy keeps its full layer size grid.
        if (optimized.neural_network != null && optimized.neural_network.layer_sizes > 0) {
            params.neural_network_grid.layer_sizes.setToSingleValueGrid((long) optimized.neural_network.layer_sizes);
        }
        return params;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        // The copy's grid replaces the task space and is marked enabled.
        target.neural_network = preTrain.neural_network_grid;
        target.neural_network.enabled = true;
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // The task gets the training grid object itself, so setting enabled also shows through
        // usedToTrain.
        target.neural_network = usedToTrain.neural_network_grid;
        target.neural_network.enabled = true;
    }
}
