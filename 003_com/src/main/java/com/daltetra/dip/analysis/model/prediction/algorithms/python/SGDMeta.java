/*
 * Describes the SGD algorithm to the prediction framework, for either classification or regression
 * depending on the flag given at construction. validateParameters checks the task's SGD
 * hyperparameter space. expandModeling turns an enabled space into a single modeling set whose
 * train estimate comes from getGridLength through getSearchSize. The two description methods
 * report the searched ranges before training and the chosen values after it. After training,
 * regridifyToPreTrain narrows the space around the optimized values, and regridifyToMLTask or
 * refreshMLTask put a space back into the task and enable it.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.CategoricalHyperparameterDimension;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public class SGDMeta extends PyMemoryAlgorithmMeta {

    /**
     * Selects which set of fields every method reads and writes: sgd_grid and sgd_classifier for
     * classification, sgd_reg_grid and sgd_regression for regression.
     */
    private final boolean isClassification;

    public SGDMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "SGD";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams rpmp) {
        // The grid is read from the pre-train params rather than the task, so it must already have
        // been set, as expandModeling does.
        PredictionModelingParams.SGDHyperparametersSpace space = isClassification ? rpmp.sgd_grid : rpmp.sgd_reg_grid;
        assert space != null;
        return new ModelTrainInfo.PreSearchDescription(rpmp)
                .withGridLength(getSearchSize(rpmp.grid_search_params, space))
                .withMVParam("penalty", space.penalty)
                .withMVParam("loss", space.loss);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
            PreTrainPredictionModelingParams before,
            PostTrainPredictionModelingParams after) {
        // Reports the single chosen value of each hyperparameter that applies to every SGD model;
        // the two conditional ones are added below.
        ModelTrainInfo.PostSearchDescription ps = new ModelTrainInfo.PostSearchDescription()
                .withSVParam("penalty", after.sgd.penalty)
                .withSVParam("loss", after.sgd.loss)
                .withSVParam("alpha", after.sgd.alpha);
        // Epsilon is listed only when the chosen loss is huber, matching getGridLength, where
        // epsilon multiplies only the huber part of the regression grid.
        if (after.sgd.loss.equals("huber")) {
            ps.withSVParam("epsilon", after.sgd.epsilon);
        }
        // l1_ratio is listed only with the elasticnet penalty.
        if (after.sgd.penalty.equals("elasticnet")) {
            ps.withSVParam("l1_ratio", after.sgd.l1_ratio);
        }
        return ps;
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        if (isClassification) {
            PredictionModelingParams.SGDClassificationHyperparametersSpace sgd = pmp.sgd_classifier;
            if (sgd == null || !sgd.enabled)
                return;
            ErrorContext.check(sgd.loss.getLength() > 0, "SGD requires a loss function");
            ErrorContext.check(sgd.max_iter > 0, "SGD number of iterations must be > 0");
            ErrorContext.check(sgd.penalty.getLength() > 0, "SGD requires a penalty function");
            checks.checkNumericalDimension(sgd.alpha, "Alpha regularization coefficient (SGD regression)");
            // The l1 ratio bound is open at both ends, so 0.15 passes while 0 and 1 both fail.
            if (sgd.penalty.values.get("elasticnet").enabled) {
                ErrorContext.check(sgd.l1_ratio > 0 && sgd.l1_ratio < 1, "SGD l1 ratio must be in ]0; 1[");
            }
        } else {
            PredictionModelingParams.SGDRegressionHyperparametersSpace sgd = pmp.sgd_regression;
            if (sgd == null || !sgd.enabled)
                return;
            ErrorContext.check(sgd.loss.getLength() > 0, "SGD requires a loss function");
            ErrorContext.check(sgd.max_iter > 0, "SGD number of iterations must be > 0");
            ErrorContext.check(sgd.penalty.getLength() > 0, "SGD requires a penalty function");
            checks.checkNumericalDimension(sgd.alpha, "Alpha regularization coefficient (SGD regression)");
            // Epsilon is validated only when huber is an enabled loss, since no other loss uses
            // it.
            if (sgd.loss.values.get("huber").enabled) {
                checks.checkNumericalDimension(sgd.epsilon, "Epsilon coefficient (SGD regression)");
            }
            if (sgd.penalty.values.get("elasticnet").enabled) {
                ErrorContext.check(sgd.l1_ratio > 0 && sgd.l1_ratio < 1, "SGD l1 ratio must be in ]0; 1[");
            }
        }
    }

    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        if (isClassification) {
            PredictionModelingParams.SGDClassificationHyperparametersSpace sgd = (PredictionModelingParams.SGDClassificationHyperparametersSpace) space;
            // Full cross product, for example 3 penalties × 2 losses × 4 alphas = 24 points.
            return sgd.penalty.getLength() * sgd.loss.getLength() * sgd.alpha.getLength();
        } else {
            PredictionModelingParams.SGDRegressionHyperparametersSpace sgd = (PredictionModelingParams.SGDRegressionHyperparametersSpace) space;
            int squaredLossCompatibleGridLength = 0;
            // Squared loss takes no epsilon, so its part is penalties × alphas; a loss that is
            // absent or disabled contributes 0.
            if (sgd.loss.values.containsKey("squared_loss") && sgd.loss.values.get("squared_loss").enabled) {
                squaredLossCompatibleGridLength = sgd.penalty.getLength() * sgd.alpha.getLength();
            }
            // epsilon only applies to the huber loss
            int huberCompatibleGridLength = 0;
            if (sgd.loss.values.containsKey("huber") && sgd.loss.values.get("huber").enabled) {
                huberCompatibleGridLength = sgd.epsilon.getLength() * sgd.penalty.getLength() * sgd.alpha.getLength();
            }
            // The sum of the two loss parts; for example, with 2 penalties, 3 alphas and 2
            // epsilons it is 2×3 + 2×2×3 = 18. With neither loss enabled the result is 0.
            return squaredLossCompatibleGridLength + huberCompatibleGridLength;
        }
    }

    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        List<WorkSet.ModelingSet> ret = new ArrayList<>();
        PreTrainPredictionModelingParams rcmp;

        if (isClassification) {
            PredictionModelingParams.SGDClassificationHyperparametersSpace sgd = pmp.sgd_classifier;
            if (sgd == null || !sgd.enabled)
                return ret;

            rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SGD_CLASSIFICATION, pmp);
            rcmp.sgd_grid = sgd;
            rcmp.gridLength = getSearchSize(rcmp.grid_search_params, sgd);
        } else {
            PredictionModelingParams.SGDRegressionHyperparametersSpace sgd = pmp.sgd_regression;
            if (sgd == null || !sgd.enabled)
                return ret;

            rcmp = new PreTrainPredictionModelingParams(PreTrainPredictionModelingParams.Algorithm.SGD_REGRESSION, pmp);
            rcmp.sgd_reg_grid = sgd;
            rcmp.gridLength = getSearchSize(rcmp.grid_search_params, sgd);
        }

        WorkSet.ModelingSet ms = new WorkSet.ModelingSet(rcmp);
        // One train per grid point and fold plus one more; a search size of 18 with 3 folds gives
        // 55. A search size of 1 or less gives exactly 1.
        ms.estimatedTrains = rcmp.gridLength > 1 ? (rcmp.gridLength * gsFolds + 1) : 1;
        ret.add(ms);
        return ret;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Probabilities are reported only for the classifier.
        return isClassification;
    }

    /**
     * These compatibility checks return true for every prediction type and ignore the argument.
     */
    @Override
    public boolean isSQLCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isJavaCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPythonCompatible(PredictionMLTask.PredictionType predictionType) {
        return true;
    }

    @Override
    public boolean isPMMLCompatible() {
        return true;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);

        if (isClassification) {
            ret.sgd_grid.alpha.setToSingleValueGrid(optimized.sgd.alpha);
            // The classifier offers the options log and modified_huber, while the regressor below
            // offers squared_loss and huber.
            ret.sgd_grid.loss = CategoricalHyperparameterDimension.create(optimized.sgd.loss, "log", "modified_huber");
            ret.sgd_grid.penalty = CategoricalHyperparameterDimension.create(optimized.sgd.penalty, "l1", "l2", "elasticnet");
        } else {
            ret.sgd_reg_grid.alpha.setToSingleValueGrid(optimized.sgd.alpha);
            ret.sgd_reg_grid.loss = CategoricalHyperparameterDimension.create(optimized.sgd.loss, "squared_loss", "huber");
            ret.sgd_reg_grid.penalty = CategoricalHyperparameterDimension.create(optimized.sgd.penalty, "l1", "l2", "elasticnet");
        }

        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // The task gets the narrowed grid object itself, and enabled is set after the assignment
        // so the new space is active.
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        if (isClassification) {
            target.sgd_classifier = preTrain.sgd_grid;
            target.sgd_classifier.enabled = true;
        } else {
            target.sgd_regression  = preTrain.sgd_reg_grid;
            target.sgd_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        if (isClassification) {
            // Assigns the same object held by usedToTrain, so setting enabled also changes that
            // object.
            target.sgd_classifier = usedToTrain.sgd_grid;
            target.sgd_classifier.enabled = true;
        } else {
            target.sgd_regression  = usedToTrain.sgd_reg_grid;
            target.sgd_regression.enabled = true;
        }
    }
}
