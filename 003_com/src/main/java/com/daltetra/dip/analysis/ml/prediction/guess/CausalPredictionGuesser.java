/*
 * Guesses and checks the settings of a causal prediction task from an in-memory table: the
 * prediction type from the outcome column, the treatment control value, per-feature roles, default
 * algorithms and the positive class. The full guess runs in
 * guessAllSettingsWithFixedPredictionType. The change*NoReguess methods redo only the parts
 * affected when the type, outcome or treatment is edited. Every guess writes into the shared task
 * object, and several steps read what earlier steps wrote, such as target_remapping,
 * treatmentVariable and per_feature. Problems are thrown or collected in messages, depending on
 * the throwException flag.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LightGBMHyperParametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LogisticRegressionHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.RandomForestHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.RidgeRegressionHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.RidgeSelectAlphaMode;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.TreeSelectionMode;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.XGBoostHyperparametersSpace;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.CausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKULogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Extends the tabular guesser with the treatment column, the control value and the causal
 * algorithms, and keeps only two prediction types: causal binary classification and causal
 * regression.
 */
public class CausalPredictionGuesser extends TabularPredictionGuesser<SingleTargetPredictionMLTask.CausalPredictionMLTask> {

    public CausalPredictionGuesser(SingleTargetPredictionMLTask.CausalPredictionMLTask task, MemTable table) {
        super(task, table);
    }

    @Override
    protected void checkTargetColumn(boolean throwException) {
        // The parent's checks run first. The extra checks below run only when the outcome column
        // exists and has a selected type.
        super.checkTargetColumn(throwException);
        final MemColumn column = table.columns.get(task.targetVariable);

        if (column != null && column.selectedType != null) {
            boolean hasNonNumericalValues = !FeatureGuessUtils.isNumerical(column);
            // Cardinality is the number of distinct values in the outcome's frequency map. For
            // example, outcome values {yes, no, maybe} give 3, which fails the binary check below.
            int cardinality = AnalyseUtils.getValueFreqs(this.table, column).size();
            if (PredictionType.CAUSAL_REGRESSION.equals(task.predictionType) && hasNonNumericalValues) {
                throwOrAddMessage("Outcome column contains non-numerical values, incompatible with causal regression models", throwException);
            }
            if (PredictionType.CAUSAL_BINARY_CLASSIFICATION.equals(task.predictionType) && cardinality > 2) {
                throwOrAddMessage(String.format("Outcome column cardinality is greater than 2 (cardinality=%s), incompatible with causal binary classification models", cardinality), throwException);
            }
        }
    }

    /**
     * Both checks run even after the first has failed when throwException is false, so a blank
     * name can add two messages.
     */
    private void checkTreatmentColumn(boolean throwException) {
        if (StringUtils.isBlank(task.treatmentVariable)) {
            throwOrAddMessage("No treatment variable", throwException);
        }
        if (!table.columns.containsKey(task.treatmentVariable)) {
            throwOrAddMessage("Dataset does not contain the treatment variable column '" + task.treatmentVariable + "'", throwException);
        }
    }

    /**
     * This only records a message and never throws, whatever the caller's throwException flag is.
     */
    private void checkNoSpecialRoleCollision() {
        if (task.targetVariable.equals(task.treatmentVariable)) {
            messages.add("Outcome variable cannot be the treatment variable '" + task.treatmentVariable + "'");
        }
    }

    @Override
    protected void checkAllFixableSettings(boolean throwException) {
        // The treatment checks come after the parent's checks, so their messages follow the
        // parent's messages in order.
        super.checkAllFixableSettings(throwException);
        checkTreatmentColumn(throwException);
        checkNoSpecialRoleCollision();
    }

    @Override
    protected void guessPredictionType(MemColumn column) {
        if (column == null || column.selectedType == null) {
            throw new IllegalArgumentException("Invalid outcome variable column. Cannot guess prediction type.");
        }

        boolean isAllNumeric = FeatureGuessUtils.isNumerical(column);
        int cardinality = AnalyseUtils.getValueFreqs(this.table, column).size();
        logger.infoV("Guess prediction type: allNumeric=%s cardinality=%s",
                isAllNumeric, cardinality);

        // A single distinct value leaves nothing to model, so it is rejected before any type is
        // chosen.
        if (cardinality < 2) {
            throw new IllegalArgumentException("The outcome appears constant based on an initial check. You may want to review your data.");
        }

        PredictionMLTask.PredictionType guessedType;
        // Two distinct values always mean binary classification, even when they are numbers.
        // Outcome {0, 1} gives binary, {1.5, 2, 3} gives regression, and {a, b, c} reaches the
        // exception.
        if (cardinality == 2) {
            guessedType = PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION;
        } else if (isAllNumeric) {
            guessedType = PredictionType.CAUSAL_REGRESSION;
        } else {
            throw new IllegalStateException("Multiple non-numerical values of the outcome detected. Causal prediction does not support multiclass classification.");
        }
        task.setPredictionType(guessedType);
    }

    @Override
    public FeaturePreprocessingParams guessSingleFeature(MemColumn column) {
        // The outcome and treatment columns get their special-role preprocessing. Every other
        // column is guessed as an ordinary feature.
        Optional<Role> specialRole = getSpecialFeatureRole(column);
        if (specialRole.isPresent()) {
            return guessSpecialFeature(FeatureGuessUtils.isNumerical(column), specialRole.get());
        } else {
            return FeatureGuessUtils.guessSingleFeature(table, column, task);
        }
    }

    @Override
    protected Optional<Role> getSpecialFeatureRole(MemColumn column) {
        // Columns are compared by reference, not by name, and the outcome is checked first. If
        // both variables name the same column, that column gets TARGET.
        MemColumn targetColumn = table.getColumn(task.targetVariable);
        if (column == targetColumn) {
            return Optional.of(Role.TARGET);
        }

        MemColumn treatmentColumn = table.getColumn(task.treatmentVariable);
        if (column == treatmentColumn) {
            return Optional.of(Role.TREATMENT);
        }

        return Optional.empty();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis");

    private PredictionModelingParams initAlgorithmsParams(SingleTargetPredictionMLTask.CausalPredictionMLTask task,
                                                          boolean keepExistingParams) {
        PredictionModelingParams params;
        // With keepExistingParams, task.modeling is changed in place. Only the causal forest and
        // the two algorithm spaces of the current type are reset to fresh defaults, and all other
        // spaces keep their values.
        if (keepExistingParams) {
            // retrieve default params from cleared (for no enabled algo) modeling task params.
            params = task.modeling;
            params.causal_forest = new PredictionModelingParams.CausalForestHyperparameterSpace();
            switch (task.predictionType) {
                case CAUSAL_BINARY_CLASSIFICATION:
                    params.random_forest_classification = new PredictionModelingParams.RandomForestHyperparametersSpace();
                    params.logistic_regression = new PredictionModelingParams.LogisticRegressionHyperparametersSpace();
                    break;
                case CAUSAL_REGRESSION:
                    params.random_forest_regression = new PredictionModelingParams.RandomForestHyperparametersSpace();
                    params.ridge_regression = new PredictionModelingParams.RidgeRegressionHyperparametersSpace();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
            }
        } else {
            // Otherwise a new params object is built from the type and the existing modeling, and
            // the T-learner is set as the only meta-learner.
            params = new PredictionModelingParams(task.predictionType, task.modeling);
            params.meta_learners = Collections.singleton(PredictionModelingParams.CausalMetaLearner.T_LEARNER);
        }
        return params;
    }

    @Override
    protected PredictionModelingParams guessAlgorithms(MemTable table, SingleTargetPredictionMLTask.CausalPredictionMLTask task, boolean keepExistingParams) {
        // Which algorithms are enabled and what grid values they get depends on the prediction
        // type. Causal forest is enabled for both types.
        PredictionModelingParams params = initAlgorithmsParams(task, keepExistingParams);
        XGBoostHyperparametersSpace xgboost = params.xgboost;
        PredictionModelingParams.CausalForestHyperparameterSpace causalForest = params.causal_forest;
        RandomForestHyperparametersSpace rf;
        LogisticRegressionHyperparametersSpace lr;
        RidgeRegressionHyperparametersSpace linear;
        LightGBMHyperParametersSpace lightgbm;

        causalForest.enabled = true;

        switch (task.predictionType) {
            case CAUSAL_BINARY_CLASSIFICATION:
                rf = params.random_forest_classification;
                rf.enabled = true;
                rf.selection_mode = TreeSelectionMode.SQRT;

                lr = params.logistic_regression;
                lr.enabled = true;
                // Selects only the L1 penalty for logistic regression, with L2 turned off.
                lr.penalty.withValue("l1", true).withValue("l2", false);

                lightgbm = params.lightgbm_classification;
                break;

            case CAUSAL_REGRESSION:
                rf = params.random_forest_regression;
                rf.enabled = true;
                // For regression, random forest draws features by proportion, and the proportion
                // is fixed at 1.0, which means all features.
                rf.selection_mode = TreeSelectionMode.PROP;
                rf.max_feature_prop.setToSingleValueGrid(1.0);

                linear = params.ridge_regression;
                linear.enabled = true;
                linear.alphaMode = RidgeSelectAlphaMode.AUTO;
                linear.alpha.updateValues(0.1, 1.0);

                lightgbm = params.lightgbm_regression;
                break;

            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + task.predictionType);
        }

        // These depth and leaf-size grids are shared by both types. They apply to whichever random
        // forest space the switch picked.
        rf.max_tree_depth.updateValues(4L, 7L);
        rf.min_samples_leaf.updateValues(10L, 25L);

        // turn early stopping off
        xgboost.enable_early_stopping = false;
        // The lightgbm space was chosen per type in the switch, so early stopping is turned off
        // for the matching classification or regression space.
        lightgbm.early_stopping = false;
        return params;
    }

    @Override
    public void changeTypeNoReguess(PredictionType previousPredictionType, @Nullable GuessStatus previousGuessStatus) {
        super.changeTypeNoReguess(previousPredictionType, previousGuessStatus);

        logger.info("Guessing algorithms");
        // Enabled algorithms are cleared first, so the guess that follows, with keepExistingParams
        // set, starts from a space with nothing enabled.
        task.modeling = PredictionModelingParams.fromPredictionModelingParamsNoEnabledAlgos(task.modeling, task.predictionType);
        task.modeling = guessAlgorithms(table, task, true);
        task.modeling.grid_search = true;

        boolean isRegression = PredictionType.CAUSAL_REGRESSION.equals(task.predictionType);
        // The target remapping must be rebuilt before guessPositiveClassValue, because that method
        // reads target_remapping.
        setTargetRemapping(isRegression, true);
        if (isRegression) {
            task.positiveClass = null;
        } else {
            guessPositiveClassValue();
        }
    }

    @Override
    public void changeTargetNoReguess(String previousTarget, @Nullable GuessStatus previousGuessStatus) {
        super.changeTargetNoReguess(previousTarget, previousGuessStatus);

        boolean isRegression = PredictionType.CAUSAL_REGRESSION.equals(task.predictionType);
        setTargetRemapping(isRegression, true);
        if (isRegression) {
            task.positiveClass = null;
        } else {
            guessPositiveClassValue();
        }
    }

    @Override
    protected void guessAllSettingsWithFixedPredictionType(boolean throwException) {
        // Steps run in a fixed order. The split comes first, then the control value, which also
        // fills treatmentValues, then the checks, the algorithms, the metric and the per-feature
        // guesses, and finally the target remapping followed by the positive class.
        task.splitParams = SplitParams.buildStd();

        guessControlValue();
        checkAllFixableSettings(throwException);

        logger.info("Guessing causal prediction");
        task.modeling = guessAlgorithms(table, task, false);
        // Runs after guessAlgorithms has replaced task.modeling.
        setNIterRandom();

        task.modeling.metrics = new MetricParams();
        // The evaluation metric is always AUUC, whatever the prediction type.
        task.modeling.metrics.evaluationMetric = MetricParams.EvaluationMetric.AUUC;

        task.preprocessing = new CausalPredictionPreprocessingParams();
        // per_feature is emptied before each column is guessed, so no feature settings survive a
        // full guess.
        task.preprocessing.per_feature = new HashMap<>();
        for (String name : table.columns.keySet()) guessFeature(name);

        boolean isRegression = PredictionType.CAUSAL_REGRESSION.equals(task.predictionType);
        setTargetRemapping(isRegression, throwException);

        if (isRegression) {
            task.positiveClass = null;
        } else {
            guessPositiveClassValue();
        }
    }

    public void changeTreatmentNoReguess(String previousTreatment, @Nullable GuessStatus previousGuessStatus) {
        // Throws at once if the new treatment is blank or missing. Other fixable settings are then
        // only reported, not thrown.
        checkTreatmentColumn(true);
        retrievePreviousGuessStatusBooleans(previousGuessStatus);
        checkAllFixableSettings(false);
        // re-guess the previous treatment column as a regular feature
        guessFeature(previousTreatment);
        changeTreatmentNoReguess();
    }

    private void changeTreatmentNoReguess() {
        // Needs per_feature to already hold an entry for the new treatment column. The role is
        // forced here, and then the control value and treatment values are recomputed from the new
        // column.
        task.preprocessing.per_feature.get(task.treatmentVariable).role = Role.TREATMENT;
        guessControlValue();
    }

    public OutcomeStats getOutcomeStats(String controlValue, boolean dropMissingTreatmentValues) {
        // Binary outcomes get statistics per class, and regression outcomes get statistics by
        // interquartile interval. Any other type is logged and returns null.
        if (task.predictionType == PredictionType.CAUSAL_BINARY_CLASSIFICATION) {
            return OutcomeStats.BinaryClassification.getOutcomeStatsPerClass(table, task, controlValue, dropMissingTreatmentValues);
        } else if (task.predictionType == PredictionType.CAUSAL_REGRESSION) {
            return OutcomeStats.Regression.getOutcomeStatsByInterquartileInterval(table, task, controlValue, dropMissingTreatmentValues);
        } else {
            logger.error("Unknown predictionType: " + task.predictionType.toString());
            return null;
        }
    }

    private void guessPositiveClassValue() {
        // try to find a way to guess the "true" positive class
        for (PredictionPreprocessingParams.MappingValue mapping: task.preprocessing.target_remapping) {
            String val = mapping.sourceValue;
            if (val == null) continue;
            // Matching ignores case and surrounding spaces, but the stored value is the original
            // text. For example, source values "No" and " Yes" give the positive class " Yes", and
            // "Positive" matches through the "pos" prefix.
            val = val.toLowerCase(Locale.ROOT).trim();
            if ( val.equals("1") || val.equals("1.") || val.equals("1.0")
                    || val.equals("true")
                    || val.equals("yes")
                    || val.startsWith("pos")
                    || val.equals("+") ) {
                task.positiveClass = mapping.sourceValue;
                return;
            }
        }

        // When no value looks positive, the second remapping entry is used, so target_remapping
        // must hold at least two entries.
        task.positiveClass = task.preprocessing.target_remapping.get(1).sourceValue;
    }

    public Map<String, Long> getTreatmentColDistribution() {
        final MemColumn treatment = table.column(task.treatmentVariable);
        // Null and blank cells, including whitespace-only ones, are counted under the empty
        // string. For example, cells A, A, null and a blank give {A=2, ""=2}.
        return table.rows.stream()
            .map(row -> org.apache.commons.lang.StringUtils.defaultIfBlank(row.get(treatment), ""))
            .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
    }

    // Picks a value that looks like a control value ('0', 'false', 'control', ...), otherwise the most represented treatment value
    private void guessControlValue() {
        long max = 0L;
        Map<String, Long> treatmentDistribution = getTreatmentColDistribution();

        task.treatmentValues.clear();
        // The empty-string key for blank cells counts as a treatment value. A column with 0, 1 and
        // some blanks therefore has three values and turns on multi-treatment.
        task.treatmentValues.addAll(treatmentDistribution.keySet());

        task.enableMultiTreatment = task.treatmentValues.size() > 2;

        for (String val : task.treatmentValues) {
            if (val == null) continue;
            final String normval = val.toLowerCase(Locale.ROOT).trim();
            // 0 is most likely our control
            if ( normval.equals("0") || normval.equals("0.") || normval.equals("0.0")
                    || normval.equals("false")
                    || normval.equals("no")
                    || normval.equals("control")
                    || normval.equals("-") ) {
                // A value that looks like a control value wins at once, even if a more frequent
                // value was already picked earlier in the loop.
                task.controlValue = val;
                return;
            }
            // With >=, a tie for the highest count goes to whichever value comes later in
            // iteration order. For example, counts {a=5, b=5} with no control-like value pick b if
            // b is visited after a.
            if (treatmentDistribution.get(val) >= max) {
                max = treatmentDistribution.get(val);
                task.controlValue = val;
            }
        }
    }

    @Override
    public GuessStatus checkStatus() {
        // A message is added unless an explicit code environment is selected, and then the parent
        // status is still computed and returned.
        if (task.envSelection.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            messages.add("No code environment suitable to run causal prediction models available. Please ask your administrator to create one and/or grant you access to it.");
        }
        return super.checkStatus();
    }

}
