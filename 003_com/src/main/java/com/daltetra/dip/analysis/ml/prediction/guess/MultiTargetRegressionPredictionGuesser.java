/*
 * Guesses settings for multi-target regression tasks. The task must use the in-memory Python
 * backend, and every target column must be numerical. guessAllSettings resets split, time
 * ordering, assertions, weighting and preprocessing to defaults, and proposes a model space with
 * only random forest regression enabled. It then reguesses every column of the table. Target
 * columns get numerical or categorical target parameters, depending on what FeatureGuessUtils
 * reports for them.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.TimeOrderingParams;
import com.daltetra.dip.analysis.model.prediction.WeightParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;

public class MultiTargetRegressionPredictionGuesser<T extends MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask> extends MultiTargetPredictionGuesser<T> {

    protected MultiTargetRegressionPredictionGuesser(T task, MemTable table) {
        super(task, table);
    }

    /**
     * Fixable settings are checked first. The prediction type is set before guessAlgorithms
     * because the new modeling params are built from task.predictionType. The per-feature map is
     * emptied before the loop so that every column of the table gets a fresh guess.
     */
    @Override
    public void guessAllSettings(boolean throwException) {
        checkAllFixableSettings(throwException);

        task.setPredictionType(PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION);

        // Weighting is always reset here, unlike changeTargetsNoReguess, which clears it only when
        // the weight column became a target.
        task.weight.weightMethod = WeightParams.WeightMethod.NO_WEIGHTING;
        task.splitParams = SplitParams.buildStd();
        task.time = new TimeOrderingParams();
        task.assertionsParams = new MLAssertionsParams();
        task.modeling = guessAlgorithms();
        task.preprocessing = new ClassicalPredictionPreprocessingParams();
        task.preprocessing.per_feature = new HashMap<>();
        for (String name : table.columns.keySet()) {
            guessFeature(name);
        }
    }

    /**
     * The prediction type cannot vary for this task, so the fixed-type path is the full guess.
     */
    @Override
    protected void guessAllSettingsWithFixedPredictionType(boolean throwException) {
        guessAllSettings(throwException);
    }

    /**
     * The backend check does not return, so the target checks in the parent still run and report
     * their own messages.
     */
    @Override
    protected void checkAllFixableSettings(boolean throwException) {
        if (task.backendType != MLTask.BackendType.PY_MEMORY) {
            throwOrAddMessage(
                    "Multi-target regression only supports python backend, provided backend type is unsupported: " + task.backendType,
                    throwException);
        }
        super.checkAllFixableSettings(throwException);
    }

    @Override
    protected boolean validateTargetColumn(MemColumn column, String targetVariable, boolean throwException) {
        if (!FeatureGuessUtils.isNumerical(column)) {
            throwOrAddMessage(
                    String.format("Target column '%s' contains non-numerical values, incompatible with multi-target regression models",
                            targetVariable),
                    throwException);
            return false;
        }
        return true;
    }

    /**
     * The current modeling is disabled before it is handed to guessAlgorithms as the base for the
     * new params.
     */
    public void reguessAlgorithms() {
        task.modeling.disableAll();
        task.modeling = guessAlgorithms();
    }

    private PredictionModelingParams guessAlgorithms() {
        logger.info("Guessing multi-target regression algorithms");

        // New params start from the task's current type and modeling, then everything is disabled
        // so that random forest regression is the only algorithm enabled in the result.
        PredictionModelingParams params = new PredictionModelingParams(task.predictionType, task.modeling);

        params.disableAll();

        int ncols = table.ncols();
        int nrows = table.nrows();

        // RForest
        {
            PredictionModelingParams.RandomForestHyperparametersSpace rf = params.random_forest_regression;
            rf.enabled = true;
            // Candidate depths are 6 and 10 plus the truncated square root of the column count; 25
            // columns give 6 and 15.
            rf.max_tree_depth.updateValues(6L, 10 + (long) Math.sqrt(ncols));
            // The minimum leaf size is the truncated square root of the row count, divided by 10
            // in integer arithmetic, and at least 1. For example, 10,000 rows give 100 / 10 = 10,
            // 5,000 rows give 70 / 10 = 7, and fewer than 400 rows give 1.
            rf.min_samples_leaf.updateValues(Math.max(1L, (long) Math.sqrt(nrows) / 10));
            // Tables of 50,000 rows or more get two parallel jobs, and smaller ones get one.
            rf.n_jobs = nrows >= 50_000 ? 2 : 1;
        }

        params.grid_search = true;
        // Grid search over the ranges above is ranked by R2.
        params.metrics.evaluationMetric = MetricParams.EvaluationMetric.R2;

        return params;
    }

    @Override
    protected FeaturePreprocessingParams guessTargetVariable(MemColumn column) {
        // A column with no selected type is treated as non-numerical and gets categorical target
        // parameters. Both branches only set the TARGET role.
        boolean isNumerical = column.selectedType != null && FeatureGuessUtils.isNumerical(column);

        if (isNumerical) {
            NumFeaturePreprocessingParams preprocessingParams = new NumFeaturePreprocessingParams();
            preprocessingParams.role = FeaturePreprocessingParams.Role.TARGET;
            return preprocessingParams;
        } else {
            CatFeaturePreprocessingParams preprocessingParams = new CatFeaturePreprocessingParams();
            preprocessingParams.role = FeaturePreprocessingParams.Role.TARGET;
            return preprocessingParams;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");
}
