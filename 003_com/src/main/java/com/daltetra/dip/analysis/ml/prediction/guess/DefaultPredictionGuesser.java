/*
 * Chooses a default set of enabled algorithms for classical prediction (regression, binary or
 * multiclass classification), according to the task's backend. guessAlgorithms dispatches on the
 * backend to one guess method each for MLlib, H2O, in-memory Python and Keras. Each guess method
 * first calls its matching init method to get the params object, then enables algorithms and tunes
 * a few settings for the prediction type. The init methods either reuse task.modeling and reset
 * only that backend's algorithm spaces to fresh objects, or build a new PredictionModelingParams
 * from the prediction type and the existing modeling. Only the Python path reads the table, using
 * its row and column counts to size trees and to gate SVMs.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import org.apache.log4j.Logger;

public class DefaultPredictionGuesser extends ClassicalPredictionGuesser{
    
    public DefaultPredictionGuesser(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, MemTable table) {
        super(task, table);
    }   
    /**
     * With keepExistingParams the returned object is task.modeling itself, so the resets below
     * alter the task, while other backends' settings on it stay as they were. An unsupported
     * prediction type throws here on this path, and in guessMLLibAlgorithms on the other path.
     */
    private PredictionModelingParams initMLLibAlgorithmsParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        if (keepExistingParams) {
            params  = task.modeling;
            switch (task.predictionType) {
            case REGRESSION:
                params.mllib_linreg = new PredictionModelingParams.MLLibLinearRegressionGridParams();
                params.mllib_rf = new PredictionModelingParams.MLLibTreesEnsembleGridParams();
                params.mllib_gbt = new PredictionModelingParams.MLLibTreesEnsembleGridParams();
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                params.mllib_logit = new PredictionModelingParams.MLLibLogisticRegressionGridParams();
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
            }
            
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }
    
    /**
     * Regression enables only linear regression. Random forest and GBT get the variance impurity,
     * but their enabled flags are not changed. Both classification types enable only logistic
     * regression.
     */
    private PredictionModelingParams guessMLLibAlgorithms(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params  = initMLLibAlgorithmsParams(task, keepExistingParams);
        
        switch (task.predictionType) {
        case REGRESSION: {
            params.mllib_linreg.enabled = true;
            params.mllib_rf.impurity = PredictionModelingParams.MLLibRfImpurity.variance;
            params.mllib_gbt.impurity = PredictionModelingParams.MLLibRfImpurity.variance;
        } break;
        case MULTICLASS:
        case BINARY_CLASSIFICATION: {
            params.mllib_logit.enabled = true;
        } break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }
        return params;
    }

    /**
     * Keras needs no per-type handling, so any prediction type passes; in keep mode only the Keras
     * code params are replaced.
     */
    private PredictionModelingParams initKerasAlgorithmsParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        if (keepExistingParams) {
            params  = task.modeling;
            params.keras = new PredictionModelingParams.KerasCodeParams();
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }
    
    private PredictionModelingParams guessKerasAlgorithms(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params  = initKerasAlgorithmsParams(task, keepExistingParams);
        params.keras.enabled = true;
        return params;
    }

    private PredictionModelingParams initH20AlgorithmsParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        if (keepExistingParams) {
            params  = task.modeling;
            params.deep_learning_sparkling = new PredictionModelingParams.H2ODeepLearningGridParams();
            params.glm_sparkling = new PredictionModelingParams.H2OGLMGridParams();
            params.gbm_sparkling = new PredictionModelingParams.H2OGBMGridParams();
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }
    
    /**
     * Deep learning is enabled for every supported prediction type. The switch only picks the GLM
     * and GBM families and sets them without enabling those models.
     */
    private PredictionModelingParams guessH2OAlgorithms(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params  = initH20AlgorithmsParams(task, keepExistingParams);
        
        params.deep_learning_sparkling.enabled = true;
        
        switch (task.predictionType) {
        case REGRESSION: {
            params.glm_sparkling.family = "gaussian";
            params.gbm_sparkling.family =  "gaussian";
        } break;
        case BINARY_CLASSIFICATION: {
            params.glm_sparkling.family = "binomial";
            params.gbm_sparkling.family =  "bernoulli";
        } break;
        case MULTICLASS: {
            params.glm_sparkling.family = "multinomial";
            params.gbm_sparkling.family =  "multinomial";
        } break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }
        
        return params;
    }
    
    private PredictionModelingParams initPythonAlgorithmsParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params;
        if (keepExistingParams) {
            params  = task.modeling;
            switch (task.predictionType) {
            case REGRESSION:
                params.random_forest_regression = new PredictionModelingParams.RandomForestHyperparametersSpace();
                params.ridge_regression = new PredictionModelingParams.RidgeRegressionHyperparametersSpace();
                params.lasso_regression = new PredictionModelingParams.LassoHyperparametersSpace();
                params.svm_regression = new PredictionModelingParams.SVMHyperparametersSpace();
                break;
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                params.random_forest_classification = new PredictionModelingParams.RandomForestHyperparametersSpace();
                params.random_forest_regression = new PredictionModelingParams.RandomForestHyperparametersSpace();
                params.logistic_regression = new PredictionModelingParams.LogisticRegressionHyperparametersSpace();
                params.svc_classifier = new PredictionModelingParams.SVMHyperparametersSpace();
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
            
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }
    
    /**
     * Scales settings by table shape: a tree depth grid of 6 and 10 plus the truncated square root
     * of the column count, two random forest jobs from 50,000 rows up, and SVM models only for
     * wide, short tables.
     */
    private PredictionModelingParams guessPythonAlgorithms(MemTable table, SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params  = initPythonAlgorithmsParams(task, keepExistingParams);
        
        int ncols = table.ncols();
        int nrows = table.nrows();
        // Example: 49,999 rows gives 1 job, and 50,000 rows gives 2.
        int rfNJobs = (nrows >= 50000) ? 2 : 1;
                
        switch (task.predictionType) {
        case REGRESSION: {
            params.random_forest_regression.enabled = true;
            // For example, 100 columns gives depth values 6 and 20, and 3 columns gives 6 and 11,
            // since sqrt(3) truncates to 1.
            params.random_forest_regression.max_tree_depth.updateValues(6L, 10L + (long) Math.sqrt(ncols));
            // The square root is truncated before the integer division by 10 and then floored at
            // 1: 40,000 rows gives 200 / 10 = 20, while 50 rows gives 7 / 10 = 0, which is raised
            // to 1.
            params.random_forest_regression.min_samples_leaf.updateValues(Math.max(1l, (long)Math.sqrt(nrows) / 10));
            params.random_forest_regression.n_jobs = rfNJobs;

            params.ridge_regression.enabled = true;
            
            // Set off explicitly, whatever the fresh or rebuilt space held.
            params.lasso_regression.enabled = false; 
            // Needs more than 100 columns and fewer than 10,000 rows: 150 columns and 5,000 rows
            // enables it, and exactly 100 columns does not.
            params.svm_regression.enabled = ncols > 100 && nrows < 10000; 
            
            // Extra trees is set to select features by proportion, with 1.0 as the only grid
            // value, but its enabled flag is not touched. In keep mode this object is not reset
            // first, so these settings land on the existing one.
            params.extra_trees.selection_mode = PredictionModelingParams.TreeSelectionMode.PROP;
            params.extra_trees.max_feature_prop.setToSingleValueGrid(1.0);
        } break;
        case MULTICLASS:
        case BINARY_CLASSIFICATION: {
            params.random_forest_classification.enabled = true;
            params.random_forest_classification.max_tree_depth.updateValues(6L, 10L + (long) Math.sqrt(ncols));
            // Unlike regression, the leaf minimum is a step rather than a curve: 10 from 50,000
            // rows up, otherwise 1.
            params.random_forest_classification.min_samples_leaf.updateValues(nrows  >= 50000 ? 10l: 1l);
            params.random_forest_classification.n_jobs = rfNJobs;
 
            // Binary tasks use one-vs-rest, and multiclass tasks use multinomial.
            params.logistic_regression.multi_class = task.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION ?
                                                            PredictionModelingParams.LogisticRegressionClassifierMultiClass.OVR : PredictionModelingParams.LogisticRegressionClassifierMultiClass.MULTINOMIAL;
            params.logistic_regression.enabled = true;
            
            params.svc_classifier.enabled = ncols > 100 && nrows < 10000; 
        } break;
        default:
            throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }
        return params;
    }
    
    @Override
    public PredictionModelingParams guessAlgorithms(MemTable table, SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, boolean keepExistingParams) {
        switch  (task.backendType) {
        case MLLIB:
            return guessMLLibAlgorithms(task, keepExistingParams);
        case H2O:
            return guessH2OAlgorithms(task, keepExistingParams);
        case PY_MEMORY:
            return guessPythonAlgorithms(table, task, keepExistingParams);
        case KERAS:
            return guessKerasAlgorithms(task, keepExistingParams);
        default:
            throw new IllegalArgumentException(task.backendType + " not supported.");
        }
    }
    
    private static Logger logger = Logger.getLogger("dku.analysis.guess");

}
