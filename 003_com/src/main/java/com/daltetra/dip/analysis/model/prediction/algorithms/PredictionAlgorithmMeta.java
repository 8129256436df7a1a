/*
 * Defines what each prediction algorithm must supply: a name, descriptions before and after the
 * hyperparameter search, parameter validation, and the expansion of ML task settings into modeling
 * sets. It also turns hyperparameters found in training back into a grid, either for a new
 * training or for the ML task. Export compatibility flags default to false, and the grid length
 * defaults to 1; subclasses override both. getSearchSize and checkAndUpdateSearchStrategy work on
 * the search strategy shared by these parameter objects.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms;

import com.daltetra.dip.analysis.ml.shared.ParameterAutoCompleter;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.List;
import java.util.Optional;

public abstract class PredictionAlgorithmMeta {
    public abstract MLTask.BackendType backendType();

    public abstract String generateName(PreTrainPredictionModelingParams pretrainParams);

    public abstract ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams pretrainParams);

    public abstract ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore,
                                                                       PreTrainPredictionModelingParams before,
                                                                       PostTrainPredictionModelingParams after);

    public abstract void validateParameters(PredictionModelingParams pmp,
                                            PredictionMLTask task,
                                            PredictionParameterChecks checks);

    public abstract List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds);

    /*
     * Transform
     * 1. pretrain params as specified in ML task
     * 2. optimized hyperparams taken from model previously trained
     * To pretrain params with the "given" grid
     */
    public abstract PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain);

    /**
     * Returns the copy made by JSON.deepCopy with its search strategy forced to GRID. The values
     * it holds are then searched as an explicit grid rather than sampled.
     */
    protected PreTrainPredictionModelingParams getCopyWithGridStrategy(PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams ptpmp = JSON.deepCopy(usedToTrain);
        ptpmp.grid_search_params.strategy = PredictionModelingParams.GridSearchParams.Strategy.GRID;
        return ptpmp;
    }

    /*
     * Transform
     * 1. optimized hyperparams taken from model previously trained
     * 2. pretrain params to continue training with
     * To new mltask params
     */
    public abstract void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain);

    /*
     * Transform pretrain params as specified in ML task to ML task params
     */
    public abstract void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain);

    /**
     * Default completer; subclasses override it when an algorithm needs its own parameter
     * completion.
     */
    public ParameterAutoCompleter autoCompleter() {
        return new ParameterAutoCompleter.DefaultParameterAutoCompleter();
    }

    public abstract boolean hasProbabilities(PreTrainPredictionModelingParams pretrainParams);

    /**
     * All export and compatibility checks here return false. An algorithm supports a target only
     * if its subclass overrides the matching check.
     */
    public boolean isJavaCompatible(PredictionMLTask.PredictionType type) {
        return false;
    }

    public boolean isPythonCompatible(PredictionMLTask.PredictionType type) {
        return false;
    }

    public boolean isSQLCompatible(PredictionMLTask.PredictionType type) {
        return false;
    }

    public boolean isPMMLCompatible() {
        return false;
    }

    public boolean isShiftWindowsCompatible() {
        return false;
    }

    public boolean oneModelPerPreprocessingSet() {
        return false;
    }

    /**
     * Returns how many items are in a grid.
     */
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace space) {
        return 1;
    }

    /**
     * GRID search takes the grid length, capped by nIter when nIter is positive. For example, a
     * 12-point grid with nIter 5 gives 5, and with nIter 0 gives 12. Any other strategy returns
     * nIterRandom whatever the grid holds.
     */
    public int getSearchSize(PredictionModelingParams.GridSearchParams searchParams, PredictionModelingParams.HyperparametersSpace space) {
        if (searchParams.strategy == PredictionModelingParams.GridSearchParams.Strategy.GRID) {
            if (searchParams.nIter > 0) {
                return Math.min(getGridLength(space), searchParams.nIter);
            } else {
                return getGridLength(space);
            }
        } else {
            return searchParams.nIterRandom;
        }
    }

    /**
     * Asks usedToTrain whether it caps the strategy requested in pmp. If it does, the warning is
     * logged and only usedToTrain's strategy is replaced; pmp keeps its own. An empty Optional
     * leaves everything as it was.
     */
    protected void checkAndUpdateSearchStrategy(PredictionModelingParams pmp, PreTrainPredictionModelingParams usedToTrain) {
        Optional<PredictionModelingParams.GridSearchParams.Strategy> maxSupportedStrategy = usedToTrain.checkMaximumSearchStrategy(pmp.gridSearchParams.strategy);
        maxSupportedStrategy.ifPresent(strategy -> {
            logger.warnV("Model %s does not support %s search, switching to %s search",
                usedToTrain.generateName(), pmp.gridSearchParams.strategy.name(), strategy.name());
            usedToTrain.grid_search_params.strategy = strategy;
        });
    }

    /**
     * Default ceiling is BAYESIAN; subclasses return a lower strategy when they cannot support it.
     */
    public PredictionModelingParams.GridSearchParams.Strategy getMaximumSupportedSearchStrategy() {
        return PredictionModelingParams.GridSearchParams.Strategy.BAYESIAN;
    }

    /**
     * Static, so one logger is shared by every subclass instance.
     */
    protected final static DKULogger logger = DKULogger.getLogger("dku.ml.prediction.algorithm.prediction-algorithm-meta");
}
