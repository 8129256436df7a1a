/*
 * Extends the single-target guesser for tabular prediction tasks. Subclasses supply the algorithm
 * choice and the roles of special columns. Target remapping depends on the task kind: regression
 * gets an empty list, and classification gets the ordered mapping from the parent class.
 * Per-column feature guesses are passed to FeatureGuessUtils according to the column kind. The
 * random-search iteration count is set to the largest grid that any algorithm would produce.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ImageFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class TabularPredictionGuesser<T extends SingleTargetPredictionMLTask.TabularPredictionMLTask> extends SingleTargetPredictionGuesser<T> {

    public static final int NB_LIMIT_TARGET_CLASS = 2;

    protected TabularPredictionGuesser(T task, MemTable table) {
        super(task, table);
    }

    protected abstract Optional<FeaturePreprocessingParams.Role> getSpecialFeatureRole(MemColumn column);

    protected abstract PredictionModelingParams guessAlgorithms(MemTable table, T task, boolean keepExistingParams);

    protected void setTargetRemapping(boolean isRegression, boolean throwException) {
        if (isRegression) {
            // Regression targets are used as raw numbers, so an empty list clears any mapping left
            // from an earlier classification setup.
            task.getPreprocessingParams().target_remapping = new ArrayList<>();
        } else {
            task.getPreprocessingParams().target_remapping = guessClassificationTargetRemapping(table, task.targetVariable, throwException);
        }
    }

    /**
     * A special column becomes a numerical or categorical params object, and only its role is set;
     * every other field keeps its default.
     */
    protected FeaturePreprocessingParams guessSpecialFeature(boolean isNumerical, FeaturePreprocessingParams.Role role) {
        if (isNumerical) {
            NumFeaturePreprocessingParams preprocessingParams = new NumFeaturePreprocessingParams();
            preprocessingParams.role = role;
            return preprocessingParams;
        } else {
            CatFeaturePreprocessingParams preprocessingParams = new CatFeaturePreprocessingParams();
            preprocessingParams.role = role;
            return preprocessingParams;
        }
    }

    public CatFeaturePreprocessingParams guessCategorical(MemColumn column) {
        return FeatureGuessUtils.standardNoSparseCatFeatureGuess(table, column, task);
    }

    public NumFeaturePreprocessingParams guessNumerical(MemColumn column) {
        return FeatureGuessUtils.standardNumFeatureGuess(table, column, task.backendType);
    }

    public TextFeaturePreprocessingParams guessText(MemColumn column) {
        return FeatureGuessUtils.standardTextFeatureGuess(column, task.backendType);
    }

    public ImageFeaturePreprocessingParams guessImage(MemColumn column, String embeddingModelId) {
        return FeatureGuessUtils.standardImageFeatureGuess(column, task.backendType, embeddingModelId);
    }


    protected void setNIterRandom() {
        // Nothing changes unless the task, its modeling and its grid search params all exist and
        // the backend is the in-memory Python one.
        if (task == null || task.modeling == null || task.modeling.gridSearchParams == null || task.backendType != MLTask.BackendType.PY_MEMORY) {
            return;
        }
        // The deep copy lets the strategy be forced to GRID for measuring without changing the
        // task's real strategy; only the copy's modeling is expanded, while the original task is
        // still passed as the task argument.
        SingleTargetPredictionMLTask.TabularPredictionMLTask taskWithGrid = JSON.deepCopy(task);
        taskWithGrid.modeling.gridSearchParams.strategy = PredictionModelingParams.GridSearchParams.Strategy.GRID;
        // The maximum starts at 1, so the result is at least 1 even when no modeling set is
        // produced. For example, grids of 4, 12 and 1 give nIterRandom 12.
        int gridLength = 1;
        for (PreTrainPredictionModelingParams.Algorithm algo : PreTrainPredictionModelingParams.Algorithm.values()) {
            List<WorkSet.ModelingSet> modelingSets = algo.meta.expandModeling(taskWithGrid.modeling, (PredictionMLTask) task, 1);
            for (WorkSet.ModelingSet ms : modelingSets) {
                int algoGridLength = ((PreTrainPredictionModelingParams) ms.modelingParams).gridLength;
                if (algoGridLength > gridLength) gridLength = algoGridLength;
            }
        }
        task.modeling.gridSearchParams.nIterRandom = gridLength;
    }

    public void reguessAlgorithms() {
        // All algorithms are disabled first, so if guessAlgorithms keeps and returns the existing
        // object, the only ones enabled afterwards are the ones it turns on.
        task.modeling.disableAll();
        task.modeling = guessAlgorithms(table, task, true);
    }
}
