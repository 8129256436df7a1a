/*
 * Describes the multi-layer perceptron algorithm to the Python in-memory training pipeline, as
 * either classification or regression, fixed by the constructor flag. That flag decides which
 * fields every method reads or writes: the task-level hyperparameter space or the pre-train grid,
 * reached through the two getHyperParameterSpace overloads. validateParameters checks the
 * task-level space, and expandModeling turns it into one modeling set with a grid size. The
 * description methods report the searched values and the chosen values. The regridify and refresh
 * methods write either the chosen single values or the grid that was used back into the task,
 * always re-enabling the algorithm there.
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

import java.util.Collections;
import java.util.List;

public class MultiLayerPerceptronMeta extends PyMemoryAlgorithmMeta {

    /**
     * Decides the Algorithm value, which pair of space fields is used, and whether probabilities
     * are reported.
     */
    private final boolean isClassification;

    public MultiLayerPerceptronMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "Multi Layer Perceptron";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // Only learning rate, hidden layers and units are described as multi-valued, matching the
        // three dimensions multiplied in getGridLength.
        PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace hpSpace = getHyperParameterSpace(rpmp);
        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, hpSpace))
                .withMVParam("learning_rate", hpSpace.learning_rate)
                .withMVParam("hidden_layers", hpSpace.hidden_layers)
                .withMVParam("units", hpSpace.units);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                                             PreTrainPredictionModelingParams before,
                                                                             PostTrainPredictionModelingParams after) {
        PostTrainPredictionModelingParams.MultiLayerPerceptronParams multiLayerPerceptronParams = after.multi_layer_perceptron;
        // Epochs appears in the post-train description but not in the pre-train one.
        return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("learning_rate", multiLayerPerceptronParams.learning_rate)
                .withSVParam("hidden_layers", multiLayerPerceptronParams.hidden_layers)
                .withSVParam("units", multiLayerPerceptronParams.units)
                .withSVParam("epochs", multiLayerPerceptronParams.epochs);
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp,
                                   PredictionMLTask.TabularPredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace hpSpace = getHyperParameterSpace(pmp);
        // A missing or disabled space skips every check, so such a configuration never fails
        // validation here.
        if (hpSpace == null || !hpSpace.enabled) return;

        checks.checkNumericalDimension(hpSpace.learning_rate, "Learning rate (Multi Layer Perceptron)");
        checks.checkNumericalDimension(hpSpace.hidden_layers, "Hidden Layers (Multi Layer Perceptron)");
        checks.checkNumericalDimension(hpSpace.units, "Units (Multi Layer Perceptron)");

        // Max epochs and batch size are checked whenever the space is enabled; the patience and
        // threshold checks apply only while early stopping is on.
        ErrorContext.check(hpSpace.max_epochs > 0, "Max epochs (Multi Layer Perceptron) should be positive");
        ErrorContext.check(hpSpace.batch_size > 0, "Batch size (Multi Layer Perceptron) should be positive");

        if (hpSpace.early_stopping_enabled) {
            ErrorContext.check(hpSpace.early_stopping_patience > 0, "Early stopping patience (Multi Layer Perceptron) should be positive");
            ErrorContext.check(hpSpace.early_stopping_threshold > 0, "Early stopping threshold (Multi Layer Perceptron) should be positive");
        }
        List<String> allowedCriterion;
        List<String> allowedOptimizer;
        // Regression accepts only MSELoss with Adam, and every other prediction type accepts only
        // CrossEntropyLoss with SGD; for example, a regression task with criterion
        // CrossEntropyLoss fails the criterion check below.
        if (task.predictionType == PredictionMLTask.PredictionType.REGRESSION) {
            allowedCriterion = Collections.singletonList("MSELoss");
            allowedOptimizer = Collections.singletonList("Adam");
        } else {
            allowedCriterion = Collections.singletonList("CrossEntropyLoss");
            allowedOptimizer = Collections.singletonList("SGD");
        }
        // Only the cpu device is accepted for both prediction types.
        List<String> allowedDevice = Collections.singletonList("cpu");

        // contains on a singleton list returns false for null, so an unset criterion, optimizer or
        // device fails with a message showing null.
        ErrorContext.check(allowedCriterion.contains(hpSpace.criterion), String.format("Criterion %s (Multi Layer Perceptron) is not supported", hpSpace.criterion));
        ErrorContext.check(allowedOptimizer.contains(hpSpace.optimizer), String.format("Optimizer %s (Multi Layer Perceptron) is not supported", hpSpace.optimizer));
        ErrorContext.check(allowedDevice.contains(hpSpace.device), String.format("Device %s (Multi Layer Perceptron) is not supported", hpSpace.device));
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask.TabularPredictionMLTask task, int gsFolds) {
        PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace hpSpace = getHyperParameterSpace(pmp);
        // A disabled space produces no modeling sets, so this algorithm adds no trains.
        if (!hpSpace.enabled) return Collections.emptyList();

        PreTrainPredictionModelingParams.Algorithm algorithm = isClassification
                ? PreTrainPredictionModelingParams.Algorithm.MULTI_LAYER_PERCEPTRON_CLASSIFICATION
                : PreTrainPredictionModelingParams.Algorithm.MULTI_LAYER_PERCEPTRON_REGRESSION;
        // The grid field is assigned the task's space object itself, so the pre-train params and
        // the task share that instance.
        PreTrainPredictionModelingParams preTrainParams = new PreTrainPredictionModelingParams(algorithm, pmp);

        if (isClassification) {
            preTrainParams.multi_layer_perceptron_classification_grid = hpSpace;
        } else {
            preTrainParams.multi_layer_perceptron_regression_grid = hpSpace;
        }

        // The grid size is the product of the three dimension lengths; for example, 3 learning
        // rates, 2 hidden layer counts and 4 unit counts give 24.
        preTrainParams.gridLength = getSearchSize(preTrainParams.grid_search_params, hpSpace);
        WorkSet.ModelingSet modelingSet = new WorkSet.ModelingSet(preTrainParams);
        // With 24 grid points and 5 folds, the estimate is 24 × 5 + 1 = 121 trains; for a single
        // point, the modeling set keeps its own default estimate.
        if (preTrainParams.gridLength > 1) {
            modelingSet.estimatedTrains = preTrainParams.gridLength*gsFolds+1;
        }
        return Collections.singletonList(modelingSet);
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized,
                                                               PreTrainPredictionModelingParams usedToTrain) {
        PostTrainPredictionModelingParams.MultiLayerPerceptronParams optimizedParams = optimized.multi_layer_perceptron;

        // Pins each of the three searched dimensions to the value chosen by training, so
        // retraining from these params no longer searches over them.
        PreTrainPredictionModelingParams preTrainParams = getCopyWithGridStrategy(usedToTrain);

        PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace hpSpace = getHyperParameterSpace(preTrainParams);
        hpSpace.learning_rate.setToSingleValueGrid(optimizedParams.learning_rate);
        hpSpace.hidden_layers.setToSingleValueGrid(optimizedParams.hidden_layers);
        hpSpace.units.setToSingleValueGrid(optimizedParams.units);

        return preTrainParams;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // enabled is forced to true because expandModeling returns nothing for a disabled space,
        // so the written-back grid would otherwise be ignored.
        PreTrainPredictionModelingParams preTrainParams = regridifyToPreTrain(optimized, usedToTrain);
        if (isClassification) {
            target.multi_layer_perceptron_classification = preTrainParams.multi_layer_perceptron_classification_grid;
            target.multi_layer_perceptron_classification.enabled = true;
        } else {
            target.multi_layer_perceptron_regression = preTrainParams.multi_layer_perceptron_regression_grid;
            target.multi_layer_perceptron_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Unlike regridifyToMLTask, this writes back the grid that was used unchanged rather than
        // the optimized single values.
        if (isClassification) {
            target.multi_layer_perceptron_classification = usedToTrain.multi_layer_perceptron_classification_grid;
            target.multi_layer_perceptron_classification.enabled = true;
        } else {
            target.multi_layer_perceptron_regression = usedToTrain.multi_layer_perceptron_regression_grid;
            target.multi_layer_perceptron_regression.enabled = true;
        }
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // The answer depends only on the prediction kind fixed at construction, whatever params
        // are passed.
        return isClassification;
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        // The cast expects a multi-layer perceptron space; any other space type throws
        // ClassCastException.
        PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace dlSpace = (PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace) space;
        return dlSpace.learning_rate.getLength() * dlSpace.hidden_layers.getLength() * dlSpace.units.getLength();
    }

    /**
     * Reads the pre-train grid fields, while the overload below reads the task-level fields.
     */
    private PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace getHyperParameterSpace(PreTrainPredictionModelingParams modelingParams) {
        return isClassification ? modelingParams.multi_layer_perceptron_classification_grid
                : modelingParams.multi_layer_perceptron_regression_grid;
    }

    private PredictionModelingParams.MultiLayerPerceptronHyperParameterSpace getHyperParameterSpace(PredictionModelingParams modelingParams) {
        return isClassification ? modelingParams.multi_layer_perceptron_classification
                : modelingParams.multi_layer_perceptron_regression;
    }
}
