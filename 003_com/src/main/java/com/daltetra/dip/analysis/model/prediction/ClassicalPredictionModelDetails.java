/*
 * Describes a trained classical prediction model: its resolved core and preprocessing parameters,
 * its performance with and without overrides, prediction infos, explanations and import data. Each
 * compatibility method runs an ordered chain of checks over preprocessing, the algorithm from the
 * inherited modeling field, overrides, partitioning and prediction intervals. It returns the first
 * failing CompatibilityWithReason, or ok when every check passes. getJavaExportCompatibility and
 * getSnowflakeWithJavaUdfCompatibility start from getJavaScoreCompatibility, so a Java scoring
 * failure is reported first. preprocessing, modeling and coreParams are dereferenced without null
 * checks, so they must be set before any check is called.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;

import java.util.Collections;
import java.util.List;

public class ClassicalPredictionModelDetails extends TabularPredictionModelDetails {
    public ResolvedClassicalPredictionCoreParams coreParams;
    public ResolvedClassicalPredictionPreprocessingParams preprocessing;
    public MetricParams.CostMatrixWeights headTaskCMW;
    public PredictionModelPerf perf;

    public PredictionModelPredictionInfos predictionInfo;
    public PredictionModelPredictionInfos referencePredictionInfo;

    public MLAssertionsParams assertionsParams;
    public MLOverridesParams overridesParams;

    // Performance metrics computed without overrides
    public PredictionModelPerf perfWithoutOverrides;

    public PredictionModelIntrinsicPerf iperf;

    // Top-level feature importance relative to the whole model
    public PredictionGlobalExplanationsAbsoluteImportance globalExplanationsAbsoluteImportance;

    public DataEvaluationMetrics dataEvaluationMetrics;

    public long importedOn;
    public String mlflowMLModelFileContent;

    /**
     * Checks preprocessing first, using the algorithm's backend type, and then the algorithm's own
     * Java support for this prediction type; overrides and prediction intervals are not considered
     * here.
     */
    public CompatibilityWithReason getJavaScoreCompatibility() {
        final CompatibilityWithReason compat = this.preprocessing.getJavaCompatibility(this.modeling.algorithm.backendType);
        if (!compat.compatible) return compat;

        if (!this.modeling.algorithm.meta.isJavaCompatible(this.coreParams.prediction_type)) {
            return CompatibilityWithReason.nok("Algorithm " + this.modeling.algorithm + " is not compatible with Java scoring");
        }

        return CompatibilityWithReason.ok();
    }

    public CompatibilityWithReason getJavaExportCompatibility() {
        final CompatibilityWithReason compat = this.getJavaScoreCompatibility();
        if (!compat.compatible) return compat;

        // Unlike the SQL, PMML and Python checks, overrides do not reject the model outright here:
        // it stays exportable when the overrides' own Java export check passes.
        if (this.overridesParams != null && this.overridesParams.hasOverrides()) {
            final CompatibilityWithReason overridesCompat = this.overridesParams.getJavaExportCompatibility();
            if (!overridesCompat.compatible) return overridesCompat;
        }

        return CompatibilityWithReason.ok();
    }

    public CompatibilityWithReason getSnowflakeWithJavaUdfCompatibility() {
        final CompatibilityWithReason compat = this.getJavaScoreCompatibility();
        if (!compat.compatible) return compat;

       // Any override rejects this target, even one that would pass getJavaExportCompatibility.
       if (this.overridesParams != null && this.overridesParams.hasOverrides()) {
           return CompatibilityWithReason.nok("Models with overrides are not Snowflake with Java UDF compatible");
       }

        if (this.coreParams.isPredictionIntervalEnabled()) {
            return CompatibilityWithReason.nok("Prediction intervals are not compatible with Snowflake with Java UDF scoring");
        }

        return CompatibilityWithReason.ok();
    }

    public CompatibilityWithReason getSQLCompatibility() {
        // Calibration settings are passed to the preprocessing check here and in the PMML check,
        // but not in the Java or Python checks.
        final CompatibilityWithReason compat = this.preprocessing.getSQLCompatibility(this.modeling.algorithm.backendType, this.coreParams.calibration);

        if (!compat.compatible) return compat;

        if (!this.modeling.algorithm.meta.isSQLCompatible(this.coreParams.prediction_type)) {
            return CompatibilityWithReason.nok("Algorithm " + this.modeling.algorithm + " is not compatible with SQL scoring");
        }

        if (this.overridesParams != null && this.overridesParams.hasOverrides()) {
            return CompatibilityWithReason.nok("Models with overrides are not SQL exportable");
        }

        if (this.coreParams.isPredictionIntervalEnabled()) {
            return CompatibilityWithReason.nok("Prediction intervals are not compatible with SQL scoring");
        }

        return CompatibilityWithReason.ok();
    }

    public CompatibilityWithReason getPMMLCompatibility() {
        final CompatibilityWithReason compat = this.preprocessing.getPMMLCompatibility(this.modeling.algorithm.backendType, this.coreParams.calibration);

        if (!compat.compatible) return compat;

        // The PMML algorithm check takes no prediction type, unlike the checks for the other
        // targets.
        if (!this.modeling.algorithm.meta.isPMMLCompatible()) {
            return CompatibilityWithReason.nok("Algorithm " + this.modeling.algorithm + " is not compatible with PMML scoring");
        }

        // PMML is the only target in this class that rejects partitioned models.
        if (this.coreParams.partitionedModel.isEnabled()) {
            return CompatibilityWithReason.nok("Partitioned models are not compatible with PMML scoring");
        }

        if (this.overridesParams != null && this.overridesParams.hasOverrides()) {
            return CompatibilityWithReason.nok("Models with overrides are not PMML exportable");
        }

        if (this.coreParams.isPredictionIntervalEnabled()) {
            return CompatibilityWithReason.nok("Prediction intervals are not compatible with PMML scoring");
        }

        return CompatibilityWithReason.ok();
    }

    public CompatibilityWithReason getPythonExportCompatibility() {
        final CompatibilityWithReason compat = this.preprocessing.getPythonCompatibility(this.modeling.algorithm.backendType);

        if (!compat.compatible) return compat;

        if (!this.modeling.algorithm.meta.isPythonCompatible(this.coreParams.prediction_type)) {
            return CompatibilityWithReason.nok("Algorithm " + this.modeling.algorithm + " is not compatible with Python export");
        }

        if (this.overridesParams != null && this.overridesParams.hasOverrides()) {
            return CompatibilityWithReason.nok("Models with overrides are not Python exportable");
        }

        if (this.coreParams.isPredictionIntervalEnabled()) {
            return CompatibilityWithReason.nok("Prediction intervals are not compatible with Python export");
        }

        return CompatibilityWithReason.ok();
    }

    public CompatibilityWithReason getPythonApiNodeScoreCompatibility() {
        // This check reads the backendType field on this object rather than the algorithm's
        // backend type used by the other checks, and it has no algorithm check.
        if (!this.backendType.isPythonBased()) {
            return CompatibilityWithReason.nok("Non Python-based models like " + this.backendType + " are not compatible with Python scoring");
        }

        if (this.overridesParams != null && this.overridesParams.hasOverrides()) {
            return CompatibilityWithReason.nok("Models with overrides are not compatible with Python scoring on API nodes");
        }

        // Once the backend and override checks pass, the outcome depends on the preprocessing
        // parameters alone.
        return this.preprocessing.getPythonApiNodeScoreCompatibility();
    }

    @Override
    public ResolvedClassicalPredictionCoreParams getCoreParams() {
        return this.coreParams;
    }

    @Override
    public ResolvedClassicalPredictionPreprocessingParams getPreprocessing() {
        return this.preprocessing;
    }

    @Override
    public PredictionModelPerf getPerf() {
        return this.perf;
    }

    @Override
    public List<String> getColumnsToStripFromScoringInput() {
        // Returns an immutable one-element list holding the target column.
        return Collections.singletonList(this.preprocessing.getTarget());
    }

    @Override
    public String getPythonSampleScriptName() {
        // Multiclass and binary classification map to the classification sample. Every other type
        // maps to sample_other.py, including null, because equals is called on the constant.
        final PredictionMLTask.PredictionType type = this.coreParams.prediction_type;

        if (PredictionMLTask.PredictionType.MULTICLASS.equals(type) || PredictionMLTask.PredictionType.BINARY_CLASSIFICATION.equals(type)) {
            return "sample_classification.py";
        } else {
            return "sample_other.py";
        }
    }
}
