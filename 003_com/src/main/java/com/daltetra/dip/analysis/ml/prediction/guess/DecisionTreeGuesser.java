/*
 * Turns on a single decision tree model in a task's modeling parameters, for either the in-memory
 * Python backend or the MLlib backend. initAlgorithmsParams first picks the params object and,
 * when existing settings are kept, resets the decision tree settings matching the backend and
 * prediction type. guessAlgorithms then sets that same object's enabled flag. For in-memory
 * Python, regression uses the regression tree settings, while binary and multiclass share the
 * classification ones. Other backends or prediction types throw.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;

public class DecisionTreeGuesser extends ClassicalPredictionGuesser{
    public DecisionTreeGuesser(ClassicalPredictionMLTask task, MemTable table) {
        super(task,table);
    }

    private PredictionModelingParams initAlgorithmsParams(ClassicalPredictionMLTask task, boolean keepExistingParams){
        PredictionModelingParams params;
        // Keeping parameters still replaces the backend's decision tree settings with a fresh
        // default object, so saved tree hyperparameters are discarded while the rest of
        // task.modeling, which is mutated in place, is kept. For an unsupported backend, this
        // check throws before guessAlgorithms reaches its own.
        if (keepExistingParams) {
            params = task.modeling;

            if (task.backendType == MLTask.BackendType.PY_MEMORY) {
                switch (task.predictionType) {
                    case REGRESSION:
                        params.decision_tree_regression = new PredictionModelingParams.DecisionTreeHyperparametersSpace();
                        break;
                    case BINARY_CLASSIFICATION:
                    case MULTICLASS:
                        params.decision_tree_classification = new PredictionModelingParams.DecisionTreeHyperparametersSpace();
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
                }

            } else if (task.backendType == MLTask.BackendType.MLLIB) {
                params.mllib_dt = new PredictionModelingParams.MLLibDecisionTreeGridParams();
            } else {
                throw new DSSIllegalArgumentException("Backend " + task.backendType + " is not supported for Decision Tree guessing.");
            }
        } else {
            params = new PredictionModelingParams(task.predictionType, task.modeling);
        }
        return params;
    }

    @Override
    public PredictionModelingParams guessAlgorithms(MemTable table, ClassicalPredictionMLTask task, boolean keepExistingParams) {
        PredictionModelingParams params = initAlgorithmsParams(task, keepExistingParams);

        // Dereferences the tree settings field without a null check, so the params returned by
        // initAlgorithmsParams must hold a non-null object for the chosen backend and type. In the
        // keep branch this is guaranteed by the assignments just made.
        if (task.backendType == MLTask.BackendType.PY_MEMORY) {
            switch (task.predictionType) {
                case REGRESSION:
                    params.decision_tree_regression.enabled = true;
                    break;
                case BINARY_CLASSIFICATION:
                case MULTICLASS:
                    params.decision_tree_classification.enabled = true;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
        } else if (task.backendType == MLTask.BackendType.MLLIB) {
            params.mllib_dt.enabled = true;
        } else {
            throw new DSSIllegalArgumentException("Backend " + task.backendType + " is not supported for Decision Tree guessing.");
        }
        return params;
    }
}
