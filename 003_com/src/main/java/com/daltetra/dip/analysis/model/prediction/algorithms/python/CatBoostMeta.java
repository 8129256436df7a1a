/*
 * Describes, validates, expands and re-grids CatBoost hyperparameters for either classification or
 * regression, picked once by the constructor flag. That flag chooses which space field is read or
 * written on PredictionModelingParams and PreTrainPredictionModelingParams, and which algorithm
 * enum is used. validateParameters checks the user's space and expandModeling turns it into one
 * ModelingSet with a grid length and a train estimate. After training, regridifyToPreTrain pins
 * each searched dimension to its optimized value, and regridifyToMLTask or refreshMLTask writes a
 * space back into the task, enabled. min_data_in_leaf, bagging_temperature and border_count count
 * only when grow policy, bootstrap type or border count mode make them active.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.WorkSet.ModelingSet;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CatBoostHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CatBoostHyperparametersSpace.BootstrapType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CatBoostHyperparametersSpace.GrowPolicy;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.HyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import static com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm.CATBOOST_CLASSIFICATION;
import static com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm.CATBOOST_REGRESSION;

public class CatBoostMeta extends PyMemoryAlgorithmMeta {

    /**
     * True selects the classification fields and CATBOOST_CLASSIFICATION throughout, false the
     * regression ones; it also decides hasProbabilities.
     */
    private final boolean isClassification;

    public CatBoostMeta(boolean isClassification) {
        this.isClassification = isClassification;
    }

    /**
     * min_data_in_leaf is only validated, counted in the grid or pinned after training for the
     * LOSSGUIDE and DEPTHWISE policies. Calling equals on the constant makes a null policy return
     * false.
     */
    static boolean supportsMinDataInLeaf(PredictionModelingParams.CatBoostHyperparametersSpace.GrowPolicy growPolicy) {
        return GrowPolicy.LOSSGUIDE.equals(growPolicy) || GrowPolicy.DEPTHWISE.equals(growPolicy);
    }

    /**
     * Only the BAYESIAN bootstrap makes bagging_temperature part of validation, grid size and
     * re-gridding; a null type gives false.
     */
    static boolean supportsBaggingTemperature(PredictionModelingParams.CatBoostHyperparametersSpace.BootstrapType bootstrapType) {
        return BootstrapType.BAYESIAN.equals(bootstrapType);
    }

    @Override
    public String generateName(PreTrainPredictionModelingParams usedToTrain) {
        return "CatBoost";
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams ptpmp) {
        CatBoostHyperparametersSpace catboost = getHyperparametersSpace(ptpmp);
        // The assert only runs with assertions enabled; otherwise a null space fails at the first
        // field read below.
        assert catboost != null;
        // n_estimators is a single value here because getGridLength does not multiply by it, while
        // max_depth and learning_rate are searched dimensions.
        return new ModelTrainInfo.PreSearchDescription(ptpmp)
                .withGridLength(getSearchSize(ptpmp.grid_search_params, catboost))
                .withMVParam("max_depth", catboost.max_depth)
                .withSVParam("n_estimators", catboost.n_estimators)
                .withMVParam("learning_rate", catboost.learning_rate);
    }

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The trained params hold one chosen value per setting, boxed here as Long or Float for
        // the description.
        return new ModelTrainInfo.PostSearchDescription()
                .withSVParam("max_depth", Long.valueOf(after.catboost.max_depth))
                .withSVParam("n_estimators", Long.valueOf(after.catboost.n_estimators))
                .withSVParam("learning_rate", Float.valueOf(after.catboost.learning_rate));
    }

    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        CatBoostHyperparametersSpace catboost = getHyperparametersSpace(pmp);
        // A disabled space skips every check, just as expandModeling yields no modeling set for
        // it.
        if (!catboost.enabled) return;
        ErrorContext.check(catboost.n_estimators > 0, "CatBoost maximum number of trees must be positive");
        // Accepts -1 or any positive count; for example 0 and -2 both fail.
        ErrorContext.check(catboost.nthread >= -1 && catboost.nthread != 0, "Parallelism (CatBoost) must be either -1 or a positive number");
        // The rounds value is checked only when early stopping is on.
        ErrorContext.check(!catboost.enable_early_stopping || catboost.early_stopping_rounds >= 1, "CatBoost early stopping rounds parameter must be >= 1");
        checks.checkNumericalDimension(catboost.max_depth, "Max depth (CatBoost) ");
        checks.checkNumericalDimension(catboost.learning_rate, "Learning rate (CatBoost)");
        checks.checkNumericalDimension(catboost.l2_leaf_reg, "L2 regularization parameter (CatBoost)");
        // In auto mode border_count is not searched (getGridLength counts it as 1), so its
        // dimension is not checked.
        if(!catboost.border_count_mode_auto) {
            checks.checkNumericalDimension(catboost.border_count, "Border count (CatBoost)");
        }
        checks.checkNumericalDimension(catboost.random_strength, "Random strength parameter (CatBoost)");

        if(supportsMinDataInLeaf(catboost.grow_policy)) {
            checks.checkNumericalDimension(catboost.min_data_in_leaf, "Minimum data in leaf (CatBoost)");
        }

        if(supportsBaggingTemperature(catboost.bootstrap_type)) {
            checks.checkNumericalDimension(catboost.bagging_temperature, "Bagging temperature parameter (CatBoost)");
        }
    }

    @Override
    protected int getGridLength(HyperparametersSpace space) {
        // The cast assumes the caller passes this algorithm's CatBoost space.
        CatBoostHyperparametersSpace catboostSpace = (CatBoostHyperparametersSpace) space;

        // Inactive dimensions count as 1 so they leave the product unchanged. Example: auto border
        // count, a grow policy other than LOSSGUIDE or DEPTHWISE, a non-Bayesian bootstrap, 3
        // learning rates, 2 depths, 1 l2 value and 1 random strength give 1*1*1*3*2*1*1 = 6.
        int borderCountLength = catboostSpace.border_count_mode_auto ? 1 : catboostSpace.border_count.getLength();
        int minDataInLeafLength = supportsMinDataInLeaf(catboostSpace.grow_policy) ? catboostSpace.min_data_in_leaf.getLength() : 1;
        int baggingTemperatureLength = supportsBaggingTemperature(catboostSpace.bootstrap_type) ? catboostSpace.bagging_temperature.getLength() : 1;

        return  borderCountLength * minDataInLeafLength * baggingTemperatureLength *
                catboostSpace.learning_rate.getLength() * catboostSpace.max_depth.getLength() * catboostSpace.l2_leaf_reg.getLength() * catboostSpace.random_strength.getLength();
    }

    @Override
    public List<ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        CatBoostHyperparametersSpace catboost = getHyperparametersSpace(pmp);
        // A disabled space contributes no modeling set.
        if (!catboost.enabled) return new ArrayList<>();
        List<ModelingSet> ret = new ArrayList<>();

        // The algorithm and the grid field that is filled both follow the same flag, so the
        // getHyperparametersSpace overload for PreTrainPredictionModelingParams later finds this
        // space.
        final Algorithm algo = isClassification ? CATBOOST_CLASSIFICATION : CATBOOST_REGRESSION;
        PreTrainPredictionModelingParams ptpmp = new PreTrainPredictionModelingParams(algo, pmp);
        if(isClassification) {
            ptpmp.catboost_classification_grid = catboost;
        } else {
            ptpmp.catboost_regression_grid = catboost;
        }
        // The search size comes from the inherited getSearchSize and depends on both
        // grid_search_params and this space.
        ptpmp.gridLength = getSearchSize(ptpmp.grid_search_params, catboost);
        ModelingSet ms = new ModelingSet(ptpmp);
        // Early stopping also goes through the search, even with a single grid point
        boolean hasHPSearch = ptpmp.gridLength > 1 || catboost.enable_early_stopping;
        // Example: gridLength 6 and gsFolds 3 give 6*3+1 = 19 trains. With gridLength 1 and early
        // stopping on, 1*3+1 = 4. With neither, only 1.
        ms.estimatedTrains = hasHPSearch ? ptpmp.gridLength * gsFolds + 1 : 1;
        ret.add(ms);
        return ret;
    }

    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // All changes below go to the object returned by getCopyWithGridStrategy, which is what
        // this method returns.
        PreTrainPredictionModelingParams ret = getCopyWithGridStrategy(usedToTrain);
        CatBoostHyperparametersSpace catboost = getHyperparametersSpace(ret);

        // Each searched dimension is collapsed to the single value the search chose, so the
        // returned grid has that one point for these dimensions.
        catboost.learning_rate.setToSingleValueGrid(optimized.catboost.learning_rate);
        catboost.max_depth.setToSingleValueGrid(optimized.catboost.max_depth);
        catboost.l2_leaf_reg.setToSingleValueGrid(optimized.catboost.l2_leaf_reg);
        catboost.random_strength.setToSingleValueGrid(optimized.catboost.random_strength);

        // Bootstrap type and grow policy are restored from their param names before the checks
        // below, so those checks use the optimized values and not the ones in usedToTrain.
        catboost.bootstrap_type = BootstrapType.fromParamName(optimized.catboost.bootstrap_type);
        catboost.border_count_mode_auto = optimized.catboost.border_count_mode_auto;
        // The border count is pinned only when it was not auto and a value exists; otherwise the
        // copied dimension stays as it was.
        if(!optimized.catboost.border_count_mode_auto && optimized.catboost.border_count != null) {
            catboost.border_count.setToSingleValueGrid(optimized.catboost.border_count.longValue());
        }
        catboost.grow_policy = GrowPolicy.fromParamName(optimized.catboost.grow_policy);

        // min_data_in_leaf and bagging_temperature are pinned only when the restored policy or
        // bootstrap type makes them active and the trained value is present.
        if(supportsMinDataInLeaf(catboost.grow_policy) && optimized.catboost.min_data_in_leaf != null) {
            catboost.min_data_in_leaf.setToSingleValueGrid(optimized.catboost.min_data_in_leaf);
        }

        if(supportsBaggingTemperature(catboost.bootstrap_type) && optimized.catboost.bagging_temperature != null) {
            catboost.bagging_temperature.setToSingleValueGrid((double) optimized.catboost.bagging_temperature);
        }

        return ret;
    }

    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        // Installs the re-gridded space on the task and marks it enabled, because expandModeling
        // and validateParameters skip disabled spaces.
        PreTrainPredictionModelingParams preTrain = regridifyToPreTrain(optimized, usedToTrain);
        if(isClassification) {
            target.catboost_classification = preTrain.catboost_classification_grid;
            target.catboost_classification.enabled = true;
        } else {
            target.catboost_regression = preTrain.catboost_regression_grid;
            target.catboost_regression.enabled = true;
        }
    }

    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts back the grid that was used for training, not the optimized point, and enables it.
        if(isClassification) {
            target.catboost_classification = usedToTrain.catboost_classification_grid;
            target.catboost_classification.enabled = true;
        } else {
            target.catboost_regression = usedToTrain.catboost_regression_grid;
            target.catboost_regression.enabled = true;
        }
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams usedToTrain) {
        // Only the classification variant reports probabilities.
        return isClassification;
    }

    @Override
    public boolean isJavaCompatible(PredictionType predictionType) {
        // This method, isPythonCompatible and isSQLCompatible all return false for every
        // prediction type.
        return false;
    }

    @Override
    public boolean isPythonCompatible(PredictionType predictionType) {
        return false;
    }

    @Override
    public boolean isSQLCompatible(PredictionType predictionType) {
        return false;
    }

    /**
     * Task-level params keep the space in catboost_classification or catboost_regression.
     */
    private CatBoostHyperparametersSpace getHyperparametersSpace(PredictionModelingParams modelingParams) {
        return isClassification ? modelingParams.catboost_classification : modelingParams.catboost_regression;
    }

    private CatBoostHyperparametersSpace getHyperparametersSpace(PreTrainPredictionModelingParams modelingParams) {
        // Pre-train params keep it in the grid fields that expandModeling fills.
        return isClassification ? modelingParams.catboost_classification_grid : modelingParams.catboost_regression_grid;
    }

}
