/*
 * Describes TabICLv2 to the modeling pipeline for either classification or regression, as chosen
 * by a constructor flag. The flag selects which task and pre-train fields are read and written,
 * which Algorithm value is used and whether the class shuffle method dimension takes part.
 * Classification code casts the shared abstract space to the classification subtype to reach
 * softmax_temperature and class_shuffle_method. Validation, expansion, descriptions, regridifying
 * and grid length follow the same path for both modes, with those classification-only extras added
 * on top.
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

import java.util.Collections;
import java.util.List;

public class TabICLv2Meta extends PyMemoryAlgorithmMeta {
    /**
     * Fixed at construction. Every branch reads it, so an instance only ever touches the fields of
     * its own mode.
     */
    private final boolean isClassification;
    
    public TabICLv2Meta(boolean isClassification) {
        this.isClassification = isClassification;
    }
    
    @Override
    public String generateName(PreTrainPredictionModelingParams rpmp) {
        return "TabICLv2";
    }
    
    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription(PreTrainPredictionModelingParams usedToTrain) {
        PredictionModelingParams.AbstractTabICLHyperparametersSpace hps = getHyperparametersSpace(usedToTrain);
        
        ModelTrainInfo.PreSearchDescription description = new ModelTrainInfo.PreSearchDescription(usedToTrain)
            .withGridLength(getSearchSize(usedToTrain.grid_search_params, hps))
            .withMVParam("n_estimators", hps.n_estimators);
            
        if (isClassification) {
            // The cast holds because in classification mode the private getter returns the
            // classification grid field.
            description.withMVParam("Class shuffle method", ((PredictionModelingParams.TabICLv2ClassificationHyperparametersSpace)hps).class_shuffle_method);
        }
                
        return description;
    }
    
    @Override
    public ModelTrainInfo.PostSearchDescription generatePostTrainDescription(ModelTrainInfo.PreSearchDescription descBefore, PreTrainPredictionModelingParams before, PostTrainPredictionModelingParams after) {
        // The trained parameters come from the field matching the mode; the shared n_estimators is
        // read through the abstract type.
        PostTrainPredictionModelingParams.AbstractTabICLv2Params params = isClassification ? after.tabiclv2_classification : after.tabiclv2_regression;
        
        ModelTrainInfo.PostSearchDescription description = new ModelTrainInfo.PostSearchDescription()
            .withSVParam("n_estimators", Long.valueOf(params.n_estimators));
            
        if (isClassification) {
            // Read from the classification field directly, since params is typed as the abstract
            // class, which has no shuffle method.
            description.withSVParam("Class shuffle method", after.tabiclv2_classification.class_shuffle_method);
        }
        
        return description;
    }
    
    @Override
    public void validateParameters(PredictionModelingParams pmp, PredictionMLTask task, PredictionParameterChecks checks) {
        PredictionModelingParams.AbstractTabICLHyperparametersSpace hps = getHyperparametersSpace(pmp);
        // A disabled space skips every check, for either mode.
        if (!hps.enabled) return;
        
        checks.checkNumericalDimension(hps.n_estimators, "Number of estimators (TabICLv2)");
        ErrorContext.check(hps.random_state >= 0, "Random state must be >= 0");
        // Accepts -1 or any positive count; 0 and anything below -1 fail.
        ErrorContext.check(hps.n_jobs >= -1 && hps.n_jobs != 0, "n_jobs must be either -1 or a positive number");
        ErrorContext.check(hps.batch_size > 0, "Batch size must be > 0");
        ErrorContext.check(hps.outlier_threshold >= 3.0 && hps.outlier_threshold <= 6.0, "Outlier threshold must be between 3.0 and 6.0");
        
        // Softmax temperature and shuffle method are checked only for classification; regression
        // has no such dimensions here.
        if (isClassification) {
            PredictionModelingParams.TabICLv2ClassificationHyperparametersSpace classificationHps = (PredictionModelingParams.TabICLv2ClassificationHyperparametersSpace) hps;
            float softmax = classificationHps.softmax_temperature;
            // Both bounds are inclusive, so 0.1 and 1.0 pass.
            ErrorContext.check(softmax >= 0.1 && softmax <= 1f, "Softmax temperature must be between 0.1 and 1.0");
            checks.checkPositive(classificationHps.class_shuffle_method.getLength(), "At least one class shuffle method must be selected");
        }
    }
    
    @Override
    public List<WorkSet.ModelingSet> expandModeling(PredictionModelingParams pmp, PredictionMLTask task, int gsFolds) {
        PredictionModelingParams.AbstractTabICLHyperparametersSpace hps = getHyperparametersSpace(pmp);
        if (!hps.enabled) return Collections.emptyList();
        
        PreTrainPredictionModelingParams.Algorithm alg = isClassification ? 
            PreTrainPredictionModelingParams.Algorithm.TABICLV2_CLASSIFICATION : 
            PreTrainPredictionModelingParams.Algorithm.TABICLV2_REGRESSION;
        
        PreTrainPredictionModelingParams algParams = new PreTrainPredictionModelingParams(alg, pmp);
        if (isClassification) {
            // Each branch casts to its concrete type and stores the same space object in the grid
            // field that the matching private getter later reads.
            algParams.tabiclv2_classification_grid = (PredictionModelingParams.TabICLv2ClassificationHyperparametersSpace) hps;
        } else {
            algParams.tabiclv2_regression_grid = (PredictionModelingParams.TabICLv2RegressionHyperparametersSpace) hps;
        }
        
        algParams.gridLength = getSearchSize(algParams.grid_search_params, hps);
        
        WorkSet.ModelingSet set = new WorkSet.ModelingSet(algParams);
        // A single grid point leaves estimatedTrains at the ModelingSet default. Otherwise each
        // point is trained once per fold, plus one: 8 points and 5 folds give 41.
        if (algParams.gridLength > 1) {
            set.estimatedTrains = algParams.gridLength * gsFolds + 1;
        }
        
        return Collections.singletonList(set);
    }
    
    @Override
    public PreTrainPredictionModelingParams regridifyToPreTrain(PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams pre = getCopyWithGridStrategy(usedToTrain);
        
        // Taken from the trained parameters of the current mode.
        long n_estimators = isClassification ? 
            optimized.tabiclv2_classification.n_estimators : 
            optimized.tabiclv2_regression.n_estimators;
        // Pinned on pre, which is the object returned.
        getHyperparametersSpace(pre).n_estimators.setToSingleValueGrid(n_estimators);
        
        // Rebuilt from the trained method name, with the four options "none", "shift", "random"
        // and "latin".
        if (isClassification) {
            ((PredictionModelingParams.TabICLv2ClassificationHyperparametersSpace) getHyperparametersSpace(pre)).class_shuffle_method = CategoricalHyperparameterDimension.create(
                optimized.tabiclv2_classification.class_shuffle_method, 
                "none", "shift", "random", "latin");
        }
        
        return pre;
    }
    
    @Override
    public void regridifyToMLTask(PredictionModelingParams target, PostTrainPredictionModelingParams optimized, PreTrainPredictionModelingParams usedToTrain) {
        PreTrainPredictionModelingParams pre = regridifyToPreTrain(optimized, usedToTrain);
        // The task takes the pinned space object itself, in the field of the current mode.
        // Enabling it keeps the algorithm active on the task.
        if (isClassification) {
            target.tabiclv2_classification = pre.tabiclv2_classification_grid;
            target.tabiclv2_classification.enabled = true;
        } else {
            target.tabiclv2_regression = pre.tabiclv2_regression_grid;
            target.tabiclv2_regression.enabled = true;
        }
    }
    
    @Override
    public void refreshMLTask(PredictionModelingParams target, PreTrainPredictionModelingParams usedToTrain) {
        // Puts back the trained space as it was, with no values pinned.
        if (isClassification) {
            target.tabiclv2_classification = usedToTrain.tabiclv2_classification_grid;
            target.tabiclv2_classification.enabled = true;
        } else {
            target.tabiclv2_regression = usedToTrain.tabiclv2_regression_grid;
            target.tabiclv2_regression.enabled = true;
        }
    }
    
    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // Only classification reports probabilities.
        return isClassification;
    }
    
    @Override
    protected int getGridLength(PredictionModelingParams.HyperparametersSpace spacePol) {
        PredictionModelingParams.AbstractTabICLHyperparametersSpace space = (PredictionModelingParams.AbstractTabICLHyperparametersSpace) spacePol;
        int length = space.n_estimators.getLength();
        // For example, 2 n_estimators values and 4 shuffle methods give 8; in regression the
        // length is just the n_estimators count.
        if (isClassification) {
            length *= ((PredictionModelingParams.TabICLv2ClassificationHyperparametersSpace)space).class_shuffle_method.getLength();
        }
        return length;
    }
    
    /**
     * Reads the task-level space for the current mode.
     */
    private PredictionModelingParams.AbstractTabICLHyperparametersSpace getHyperparametersSpace(PredictionModelingParams modelingParams) {
        return isClassification ? 
            modelingParams.tabiclv2_classification : 
            modelingParams.tabiclv2_regression;
    }
    
    /**
     * Reads the pre-train grid for the current mode, the field that expandModeling filled.
     */
    private PredictionModelingParams.AbstractTabICLHyperparametersSpace getHyperparametersSpace(PreTrainPredictionModelingParams modelingParams) {
        return isClassification ? 
            modelingParams.tabiclv2_classification_grid : 
            modelingParams.tabiclv2_regression_grid;
    }
}
