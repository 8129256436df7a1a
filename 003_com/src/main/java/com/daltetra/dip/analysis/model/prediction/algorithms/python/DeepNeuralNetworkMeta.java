/*
 * Describes the deep neural network algorithm for either classification or regression. A
 * constructor flag decides, on every call, whether the classification or the regression fields of
 * the parameter objects are read and written. expandModeling turns the task's hyperparameter space
 * into a single ModelingSet whose grid spans learning rate, hidden layers and units, and records
 * the grid length and an estimated number of trains. After a search, regridifyToPreTrain narrows
 * those three dimensions to the chosen values, and regridifyToMLTask or refreshMLTask write a
 * space back into the task and enable it. Descriptions list the searched dimensions before
 * training, and the chosen values plus epochs after.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo.PostSearchDescription;
import com.daltetra.dip.analysis.model.ModelTrainInfo.PreSearchDescription;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams.DeepNeuralNetworkParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.DeepNeuralNetworkHyperParameterSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collections;
import java.util.List;

public class DeepNeuralNetworkMeta extends PyMemoryAlgorithmMeta {

    /**
     * Fixed at construction. It selects the field pair, the Algorithm constant and the result of
     * hasProbabilities.
     */
    private final boolean isClassification;

    public DeepNeuralNetworkMeta(boolean isClassification) {
       this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Deep Neural Network";
    }

    @Override
    public PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        DeepNeuralNetworkHyperParameterSpace hpSpace = getHyperParameterSpace(rpmp);
        return new PreSearchDescription(rpmp).withGridLength(getSearchSize(rpmp.grid_search_params, hpSpace))
                .withMVParam("learning_rate", hpSpace.learning_rate)
                .withMVParam("hidden_layers", hpSpace.hidden_layers)
                .withMVParam("units", hpSpace.units);
    }

    @Override
    public PostSearchDescription generatePostTrainDescription(PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // epochs is reported from the trained result even though it is not one of the grid
        // dimensions here.
        DeepNeuralNetworkParams deepNeuralNetworkParams = after.deep_neural_network;
        return new PostSearchDescription()
                .withSVParam("learning_rate", deepNeuralNetworkParams.learning_rate)
                .withSVParam("hidden_layers", deepNeuralNetworkParams.hidden_layers)
                .withSVParam("units", deepNeuralNetworkParams.units)
                .withSVParam("epochs", deepNeuralNetworkParams.epochs);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        // A missing or disabled space skips every check.
        DeepNeuralNetworkHyperParameterSpace hpSpace = getHyperParameterSpace(pmp);
        if (hpSpace == null || !hpSpace.enabled) return;
        checks.checkNumericalDimension(hpSpace.learning_rate, "Learning rate (Deep Neural Network)");
        checks.checkNumericalDimension(hpSpace.hidden_layers, "Hidden Layers (Deep Neural Network)");
        checks.checkNumericalDimension(hpSpace.units, "Units (Deep Neural Network)");

        ErrorContext.check(hpSpace.max_epochs > 0, "Max epochs (Deep Neural Network) should be positive");
        ErrorContext.check(hpSpace.batch_size > 0, "Batch size (Deep Neural Network) should be positive");
        // The patience and threshold are checked only when early stopping is on, so they may hold
        // anything while it is off.
        if (hpSpace.early_stopping_enabled) {
            ErrorContext.check(hpSpace.early_stopping_patience > 0, "Early stopping patience (Deep Neural Network) should be positive");
            ErrorContext.check(hpSpace.early_stopping_threshold > 0, "Early stopping threshold (Deep Neural Network) should be positive");
        }
        // Dropout must lie in the half-open range [0, 1): 0 passes, 1 fails.
        ErrorContext.check(hpSpace.dropout >= 0 && hpSpace.dropout < 1, "Dropout (Deep Neural Network) should be in between 0 (included) and 1 (excluded)");
        ErrorContext.check(hpSpace.reg_l2 >= 0, "L2 regularization (Deep Neural Network) must be >= 0");
        ErrorContext.check(hpSpace.reg_l1 >= 0, "L1 regularization (Deep Neural Network) must be >= 0");
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        DeepNeuralNetworkHyperParameterSpace hpSpace = getHyperParameterSpace(pmp);
        // The space found in pmp is stored by reference in the pre-train params below, not
        // rebuilt.
        if (!hpSpace.enabled) return Collections.emptyList();
        Algorithm algorithm = isClassification ? Algorithm.DEEP_NEURAL_NETWORK_CLASSIFICATION : Algorithm.DEEP_NEURAL_NETWORK_REGRESSION;
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(algorithm, pmp);

        if (isClassification) {
            preTrainParams.deep_neural_network_classification_grid = hpSpace;
        } else {
            preTrainParams.deep_neural_network_regression_grid = hpSpace;
        }

        // When the grid has more than one point, the estimate is one train per grid point per fold
        // plus one. For example, 12 points and 5 folds give 61. For a single point,
        // estimatedTrains keeps whatever ModelingSet holds by default.
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, hpSpace);

        ModelingSet modelingSet = new ModelingSet(preTrainParams);
        if (preTrainParams.gridLength > 1) modelingSet.estimatedTrains = preTrainParams.gridLength * gsFolds + 1;
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        DeepNeuralNetworkParams optimizedParams = optimized.deep_neural_network;
        // Starts from a copy of the params used to train. It then collapses learning rate, hidden
        // layers and units to single-value grids holding the optimized values, so the grid length
        // becomes 1 * 1 * 1 = 1. The other settings in the space are left as the copy has them.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);
        DeepNeuralNetworkHyperParameterSpace hpSpace = getHyperParameterSpace(preTrainParams);
        hpSpace.learning_rate.setToSingleValueGrid(optimizedParams.learning_rate);
        hpSpace.hidden_layers.setToSingleValueGrid(optimizedParams.hidden_layers);
        hpSpace.units.setToSingleValueGrid(optimizedParams.units);
        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        // enabled is forced to true so the algorithm is selected in the task even if the stored
        // space had it off.
        if (isClassification) {
            target.deep_neural_network_classification = preTrainParams.deep_neural_network_classification_grid;
            target.deep_neural_network_classification.enabled = true;
        } else {
            target.deep_neural_network_regression = preTrainParams.deep_neural_network_regression_grid;
            target.deep_neural_network_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Writes back the grid that was actually trained, without narrowing it to the optimized
        // values.
        if (isClassification) {
            target.deep_neural_network_classification = usedToTrain.deep_neural_network_classification_grid;
            target.deep_neural_network_classification.enabled = true;
        } else {
            target.deep_neural_network_regression = usedToTrain.deep_neural_network_regression_grid;
            target.deep_neural_network_regression.enabled = true;
        }
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        return isClassification;
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        // Only the three searched dimensions multiply. For example, 2 learning rates, 3 layer
        // counts and 2 unit counts give 12. Epochs, batch size, dropout and regularization add no
        // grid points.
        DeepNeuralNetworkHyperParameterSpace dlSpace = (DeepNeuralNetworkHyperParameterSpace) space;
        return dlSpace.learning_rate.getLength() * dlSpace.hidden_layers.getLength() * dlSpace.units.getLength();
    }

    /**
     * Pre-train params keep the space in fields ending in _grid, while task params use the plain
     * names; the two overloads hide that difference.
     */
    private DeepNeuralNetworkHyperParameterSpace getHyperParameterSpace(PreTrainPredictionModelingParams modelingParams) {
        return isClassification ? modelingParams.deep_neural_network_classification_grid : modelingParams.deep_neural_network_regression_grid;
    }

    private DeepNeuralNetworkHyperParameterSpace getHyperParameterSpace(PredictionModelingParams modelingParams) {
        return isClassification ? modelingParams.deep_neural_network_classification : modelingParams.deep_neural_network_regression;
    }
}
