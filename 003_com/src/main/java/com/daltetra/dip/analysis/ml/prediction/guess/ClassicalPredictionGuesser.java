/*
 * Derives default settings for a single-target prediction task from an in-memory sample table, and
 * keeps them consistent when the target or prediction type changes. The prediction type is picked
 * from whether the target is numeric and how many distinct values it has. The full guess then sets
 * weighting, split, metrics, algorithms, per-feature preprocessing and target remapping, in an
 * order where later steps read what earlier ones wrote. The re-guess paths reset assertions and
 * overrides and redo only the parts the change affects. For the PY_MEMORY backend,
 * task.modeling.plugin_python is kept in step with the Python plugin algorithms currently loaded;
 * problems are reported through the inherited messages list.
 */
package com.daltetra.dip.analysis.ml.prediction.guess;

import com.daltetra.dip.analysis.ml.prediction.CustomPythonPredictionAlgoService;
import com.daltetra.dip.analysis.ml.prediction.LoadedCustomPythonPredictionAlgoDesc;
import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.prediction.MetricParams.ClassAveragingMethod;
import com.daltetra.dip.analysis.model.prediction.MetricParams.EvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.MetricParams.ThresholdOptimizationMetric;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.CustomPythonPluginParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams.LogisticRegressionClassifierMultiClass;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeOrderingParams;
import com.daltetra.dip.analysis.model.prediction.WeightParams.WeightMethod;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.analysis.model.preprocessing.ClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Works on the inherited task and table, mutating task in place; subclasses supply the rest of the
 * guessing contract.
 */
public abstract class ClassicalPredictionGuesser extends TabularPredictionGuesser<ClassicalPredictionMLTask> {

    /**
     * Frequency threshold passed to AnalyseUtils.getValuesPresentMoreThan when a target with more
     * than two distinct values might still be binary.
     */
    public static final int NB_LIMIT_TARGET_CLASS = 2;
    
    protected ClassicalPredictionGuesser(ClassicalPredictionMLTask task, MemTable table) {
        super(task, table);
    }

    /**
     * After the superclass guess, registers the text feature's Keras input so the returned params
     * and the task's input list agree.
     */
    @Override
    public TextFeaturePreprocessingParams guessText(MemColumn column) {
        TextFeaturePreprocessingParams ret = super.guessText(column);
        fixKerasInputsForTextFeature(ret);
        return ret;
    }
    
    @Override
    protected Optional<FeaturePreprocessingParams.Role> getSpecialFeatureRole(MemColumn column) {
        // Identity comparison: only the column object this table returns for the target name is
        // given the TARGET role.
        MemColumn targetColumn = table.getColumn(task.targetVariable);
        if (column == targetColumn) {
            return Optional.of(FeaturePreprocessingParams.Role.TARGET);
        }
        return Optional.empty();
    }

    /**
     * No-op unless the backend is KERAS; the contains check keeps kerasInputs free of duplicates
     * when several text features send to the same input.
     */
    private void fixKerasInputsForTextFeature(FeaturePreprocessingParams preprocessingParams) {
        // TODO Later: Fix the target to correctly use keras target
        if (task.backendType != BackendType.KERAS) {
            return;
        }
        if (task.modeling.keras.kerasInputs.contains(preprocessingParams.sendToInput)) {
            // Already present in the input list
            return;
        }
        task.modeling.keras.kerasInputs.add(preprocessingParams.sendToInput);
    }

    @Override
    public void fixupAfterDuplication() {
        // Clears a sample weight variable naming a column this table lacks, before the superclass
        // fixup runs, so that fixup sees the cleared value.
        if (!StringUtils.isBlank(task.weight.sampleWeightVariable) && !table.columns.containsKey(task.weight.sampleWeightVariable)) {
            task.weight.sampleWeightVariable = null;
        }
        super.fixupAfterDuplication();
    }

    // Guess feature
    @Override
    public FeaturePreprocessingParams guessSingleFeature(MemColumn column) {
        // The target gets special-role params that depend only on whether it is numeric, skipping
        // the generic feature guess.
        Optional<FeaturePreprocessingParams.Role> specialRole = getSpecialFeatureRole(column);
        if (specialRole.isPresent()) {
            return guessSpecialFeature(FeatureGuessUtils.isNumerical(column), specialRole.get());
        }
        FeaturePreprocessingParams preprocessingParams = FeatureGuessUtils.guessSingleFeature(table, column, task);
        // Only text features feed a Keras input, so only they need registering.
        if (preprocessingParams.type == FeaturePreprocessingParams.FeatureType.TEXT) {
            fixKerasInputsForTextFeature(preprocessingParams);
        }
        return preprocessingParams;
    }


    // Guess prediction type
    @Override
    protected void guessPredictionType(MemColumn column) {
        if (column == null || column.selectedType == null) {
            throw new IllegalArgumentException("Invalid target variable column. Cannot guess prediction type.");
        }

        boolean isAllNumeric = FeatureGuessUtils.isNumerical(column);
        // Cardinality is the number of entries in the sample's value-frequency map, so it reflects
        // the sample only.
        int cardinality = AnalyseUtils.getValueFreqs(table, column).size();
        logger.infoV("Guess prediction type: allNumeric=%s cardinality=%s", isAllNumeric, cardinality);

        // Zero or one distinct value cannot be learned, so guessing stops here instead of picking
        // a type.
        if (cardinality < 2) {
            throw new IllegalArgumentException("The target appears constant based on an initial check. You may want to review your data.");
        }

        final PredictionType guessedType;

        // Examples: a target with exactly 2 distinct values is binary whatever its type; a numeric
        // target with 6 or more distinct values is regression; a numeric target with 4 values or a
        // text target with 10 values falls through to the class-count test below.
        if (cardinality == 2) {
            guessedType = PredictionType.BINARY_CLASSIFICATION;
        } else if (isAllNumeric && cardinality > 5) {
            // ToDo: Cover case "allNumeric" and "cardinality <= 5" ?
            guessedType = PredictionType.REGRESSION;
        } else {
            // Here we have:
            // 1. Multiple (>2) values present even for "nonnumeric" fields
            // 2. allNumeric and number of distinct values <= 5
            int nbPossibleClazz = AnalyseUtils.getValuesPresentMoreThan(table, column, NB_LIMIT_TARGET_CLASS).size();

            logger.infoV("Guess prediction type: classes=%s", nbPossibleClazz);
            
            if (nbPossibleClazz == 2) {
                guessedType = PredictionType.BINARY_CLASSIFICATION;
            } else {
                guessedType = PredictionType.MULTICLASS;
            }
        }

        task.setPredictionType(guessedType);
    }

    @Override
    protected void checkTargetColumn(boolean throwException) {
        // The two classification mismatches below are only warnings added to messages; just the
        // regression mismatch may throw, depending on throwException.
        super.checkTargetColumn(throwException);

        MemColumn column = table.columns.get(task.targetVariable);
        // An absent or untyped target column leaves nothing further to check here.
        if (column == null || column.selectedType == null) {
            return;
        }

        boolean hasNonNumericalValues = !FeatureGuessUtils.isNumerical(column);
        int cardinality = AnalyseUtils.getValueFreqs(table, column).size();

        if (PredictionType.BINARY_CLASSIFICATION.equals(task.predictionType) && cardinality > 2) {
            String msg = String.format("Target column cardinality is strictly greater than 2 (cardinality=%s), incompatible with binary classification models", cardinality);
            messages.add(msg);
        }
        // Only a warning, since the sample may lack classes present in the full dataset.
        if (PredictionType.MULTICLASS.equals(task.predictionType) && cardinality == 2) {
            String msg = "Target column is binary (cardinality=2) in the sample, which is incompatible with multiclass models. Make sure the complete dataset contains more than two classes.";
            messages.add(msg);
        }
        if (PredictionType.REGRESSION.equals(task.predictionType) && hasNonNumericalValues) {
            throwOrAddMessage("Target column contains non-numerical values, incompatible with regression models", throwException);
        }
    }

    // Guess whole task
    @Override
    protected void guessAllSettingsWithFixedPredictionType(boolean throwException) {
        // The weight method depends on backend and prediction type, both fixed by the time this
        // runs.
        task.weight.weightMethod = guessWeightMethod(task);
        task.splitParams = SplitParams.buildStd();
        // MLLIB and H2O use the full streamable dataset selection instead of the standard one.
        if (BackendType.MLLIB.equals(task.backendType) || BackendType.H2O.equals(task.backendType)) {
            task.splitParams.ssdSelection = StreamableDatasetSelection.full();
        }


        task.time = new TimeOrderingParams();
        task.assertionsParams = new MLAssertionsParams();
        task.overridesParams = new MLOverridesParams();

        // Fixable settings are checked before algorithms and features are guessed from them.
        checkAllFixableSettings(throwException);

        logger.info("Guessing algorithms");
        // Passing false discards existing algorithm params and rebuilds the Python plugin list
        // from scratch.
        guessAlgorithmRelatedFields(false);
        setNIterRandom();
        // Must follow the algorithm guess, because that replaces task.modeling and with it the
        // metrics object these values are written into.
        guessMetrics();

        // Guess features
        task.preprocessing = new ClassicalPredictionPreprocessingParams();
        task.preprocessing.per_feature = new HashMap<String, FeaturePreprocessingParams>();
        for (String name : table.columns.keySet()) {
            guessFeature(name);
        }
        boolean isRegression = PredictionType.REGRESSION.equals(task.predictionType);
        // Remapping comes last, once the prediction type and features are settled.
        setTargetRemapping(isRegression, throwException);
    }

    @Override
    public void changeTargetNoReguess(String previousTarget, @Nullable GuessStatus previousGuessStatus) {
        // Unlike a full guess, only assertions, overrides, remapping and possibly the weight
        // method are touched here.
        super.changeTargetNoReguess(previousTarget, previousGuessStatus);

        task.assertionsParams = new MLAssertionsParams();
        task.overridesParams = new MLOverridesParams();

        boolean isRegression = PredictionType.REGRESSION.equals(task.predictionType);
        setTargetRemapping(isRegression, true);

        // Re-guesses weighting when sample weighting is on and its variable is now the target,
        // e.g. after the user picks the weight column as the new target.
        if (task.weight.isSampleWeightEnabled() && !StringUtils.isBlank(task.weight.sampleWeightVariable) && task.weight.sampleWeightVariable.equals(task.targetVariable)) {
            task.weight.weightMethod = guessWeightMethod(task);
        }
    }


    @Override
    public void changeTypeNoReguess(PredictionType previousPredictionType, @Nullable GuessStatus previousGuessStatus) {
        super.changeTypeNoReguess(previousPredictionType, previousGuessStatus);

        task.assertionsParams = new MLAssertionsParams();
        task.overridesParams = new MLOverridesParams();

        // Class weighting is dropped only when the type category changes; e.g. switching a
        // PY_MEMORY task on CLASS_WEIGHT to regression makes guessWeightMethod return
        // NO_WEIGHTING.
        boolean changePredictionTypeCategory = !task.predictionType.category.equals(previousPredictionType.category);
        boolean useClassWeight = EnumSet.of(WeightMethod.CLASS_WEIGHT, WeightMethod.CLASS_AND_SAMPLE_WEIGHT).contains(task.weight.weightMethod);
        if (changePredictionTypeCategory && useClassWeight) {
            task.weight.weightMethod = guessWeightMethod(task);
        }

        // For a category change outside Keras, modeling is rebuilt with no algorithms enabled,
        // then re-guessed while keeping existing params, so plugin entries are pruned rather than
        // redetected.
        if (changePredictionTypeCategory && !BackendType.KERAS.equals(task.backendType)) {
            logger.info("Guessing algorithms");
            task.modeling = PredictionModelingParams.fromPredictionModelingParamsNoEnabledAlgos(task.modeling, task.predictionType);
            guessAlgorithmRelatedFields(true);
        }
        // Metrics are re-guessed on every type change, because binary and multiclass differ in
        // threshold and averaging settings.
        guessMetrics();
        boolean isRegression = PredictionType.REGRESSION.equals(task.predictionType);
        setTargetRemapping(isRegression, true);
        // Runs last so the backend-specific disabling applies to the algorithm set built above.
        fixUpAlgoDifferentPredType();
    }

    /**
     * keepExistingParams is the inverse of plugin redetection; grid search is switched on either
     * way.
     */
    private void guessAlgorithmRelatedFields(boolean keepExistingParams) {
        task.modeling = guessAlgorithms(table, task, keepExistingParams);
        addPluginAlgorithms(!keepExistingParams);
        task.modeling.grid_search = true;
    }

    /**
     * Disable algorithms which are not compatible with the prediction type (w.r.t. the backend)
     */
    public void fixUpAlgoDifferentPredType() {
        // Binary on MLLIB disables naive Bayes; binary on PY_MEMORY forces one-vs-rest logistic
        // regression; multiclass disables mllib_gbt whatever the backend.
        if (task.predictionType == PredictionType.BINARY_CLASSIFICATION) {
            if (task.backendType == BackendType.MLLIB) {
                task.modeling.mllib_naive_bayes.enabled = false;
            }
            if (task.backendType == BackendType.PY_MEMORY) {
                task.modeling.logistic_regression.multi_class = LogisticRegressionClassifierMultiClass.OVR;
            }
        } else if (task.predictionType == PredictionType.MULTICLASS) {
            task.modeling.mllib_gbt.enabled = false;
        }
        addPluginAlgorithms(false);
    }

    @Override
    public GuessStatus checkStatus() {
        GuessStatus status;

        // More than 50 remapped classes in a multiclass task yields a warning, not an error.
        if (task.predictionType == PredictionType.MULTICLASS && task.getPreprocessingParams().target_remapping.size() > 50) {
            messages.add("A large number  (" + task.getPreprocessingParams().target_remapping.size() + ") of classes has been detected. Training may fail, or performance may be very poor.");
        }
        // Keras needs an explicitly selected code environment; any other env mode adds this
        // warning.
        if (task.backendType == BackendType.KERAS && task.envSelection.envMode != CodeEnvSelection.EnvMode.EXPLICIT_ENV) {
            // TODO: This should be updated once we enable fallback to default code env is explicit env not available
            messages.add("No code environment suitable to run deep learning models available. Please ask your administrator to create one and/or grant you access to it.");
        }
        // These warnings are added to messages before the superclass computes the status.
        status = super.checkStatus();
        return status;
    }

    private void guessMetrics() {
        // Binary and multiclass both use ROC AUC; binary also tunes the threshold on F1 and
        // multiclass averages per class with MACRO.
        switch (task.predictionType) {
             case BINARY_CLASSIFICATION:
                 task.modeling.metrics.evaluationMetric = EvaluationMetric.ROC_AUC;
                 task.modeling.metrics.thresholdOptimizationMetric = ThresholdOptimizationMetric.F1;
                 break;
             case REGRESSION:
                 task.modeling.metrics.evaluationMetric = EvaluationMetric.R2;
                 break;
             case MULTICLASS:
                 task.modeling.metrics.evaluationMetric = EvaluationMetric.ROC_AUC;
                 task.modeling.metrics.classAveragingMethod = ClassAveragingMethod.MACRO;
                 break;
             default:
                 throw new IllegalArgumentException("Unsupported prediction type: " + task.predictionType);
        }
    }

    /**
     * Plugin algorithms are managed only for the PY_MEMORY backend; other backends leave
     * plugin_python untouched.
     */
    private void addPluginAlgorithms(boolean redetect) {
        if (task.backendType == BackendType.PY_MEMORY) {
            addPythonPluginAlgorithms(redetect);
        }
    }

    private void addPythonPluginAlgorithms(boolean redetect) {
        CustomPythonPredictionAlgoService customPythonPredictionAlgoService = SpringUtils.getBean(CustomPythonPredictionAlgoService.class);

        // Without redetection, existing entries are pruned when their plugin element no longer
        // exists or does not support the current prediction type.
        if (!redetect) {
            // Keys are collected first and removed after the loop, since removing from the map
            // while iterating its entry set would break the iteration.
            List<String> algosToRemove = new ArrayList<>();
            for (Map.Entry<String, PredictionModelingParams.CustomPythonPluginParams> algo : task.modeling.plugin_python.entrySet()) {
                PredictionModelingParams.CustomPythonPluginParams algoParams = algo.getValue();

                if (!customPythonPredictionAlgoService.exists(algoParams.pluginId, algoParams.elementId)) {
                    algosToRemove.add(algo.getKey());
                    continue;
                }

                LoadedCustomPythonPredictionAlgoDesc algoDesc = customPythonPredictionAlgoService.get(algoParams.pluginId, algoParams.elementId);
                if (!algoDesc.desc.predictionTypes.contains(task.predictionType)) {
                    algosToRemove.add(algo.getKey());
                }
            }
            task.modeling.plugin_python.keySet().removeAll(algosToRemove);
        } else {
            // Redetection drops every existing entry and its params before re-adding.
            task.modeling.plugin_python = new HashMap<>();
        }
        for (LoadedCustomPythonPredictionAlgoDesc pythonPluginAlgo : customPythonPredictionAlgoService.listAlgosFromLoadedPlugins()) {
            String customModelId = pythonPluginAlgo.getType();
            // Entries already present keep their current params; only missing algorithms are
            // added.
            if (task.modeling.plugin_python.containsKey(customModelId)) {
                continue;
            }
            if (pythonPluginAlgo.desc.predictionTypes.contains(task.predictionType)) {
                // A failure in one plugin is logged and reported to the user while the loop goes
                // on with the remaining algorithms.
                try {
                    PluginDesc pluginDesc = SpringUtils.getBean(IPluginsRegistryService.class).getDesc(pythonPluginAlgo.ownerPluginId);
                    CustomPythonPluginParams customPythonPluginParams = new CustomPythonPluginParams(pluginDesc, pythonPluginAlgo);
                    // Fills any parameter the new entry lacks with the defaults declared in the
                    // algorithm's descriptor.
                    customPythonPluginParams.params = PluginConfigUtils.setDefaultValues(pythonPluginAlgo.desc.params, customPythonPluginParams.params);
                    task.modeling.plugin_python.put(customModelId, customPythonPluginParams);
                } catch (Exception e) {
                    logger.warn("Failed to load python plugin " + pythonPluginAlgo.ownerPluginId, e);
                    messages.add("Failed to load python plugin " + pythonPluginAlgo.ownerPluginId + ". Please check the plugin config");
                }
            }
        }
    }

    @Override
    public void updateGuess(@Nullable GuessStatus previousGuessStatus) {
        // Plugin entries are re-synced only when modeling exists, since the sync reads and writes
        // task.modeling.plugin_python.
        super.updateGuess(previousGuessStatus);
        if (task.modeling != null) {
            addPluginAlgorithms(false);
        }
    }

    /**
     * Backends other than PY_MEMORY always get NO_WEIGHTING; on PY_MEMORY classification gets
     * class weights and regression none, and any other type throws.
     */
    private WeightMethod guessWeightMethod(PredictionMLTask predictionTask) {
        if (predictionTask.backendType != BackendType.PY_MEMORY) {
            return WeightMethod.NO_WEIGHTING;
        }
        switch (predictionTask.predictionType) {
            case BINARY_CLASSIFICATION:
            case MULTICLASS:
                return WeightMethod.CLASS_WEIGHT;
            case REGRESSION:
                return WeightMethod.NO_WEIGHTING;
            default:
                throw new IllegalArgumentException("Prediction type should be either REGRESSION, BINARY_CLASSIFICATION or MULTICLASS");
        }
    }

    /**
     * Static logger shared by all instances; declared last but initialized when the class loads.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.analysis");
}
