/*
 * Defines the catalogue of document-generation placeholders. Each enum constant ties a dotted key
 * string used in templates to a PlaceholderType that says how its value is resolved. It also holds
 * at most one value source: a ModelExtractor that reads a JsonPath DocumentContext plus model
 * details, an MLflow model-version extractor, or a fixed PuppeteerConfig. Puppeteer-style
 * constants without a fixed config get one at call time from PuppeteerConfigResolver, keyed by the
 * constant, the ML task and the model. Every constant carries a PlaceholderCompatibility, which
 * callers query through supportMLTaskType and supportPartition, and some carry a ModelValidator.
 * All per-constant state is set once when the enum class initializes, except the public
 * isParametrized flag.
 */
package com.daltetra.dip.analysis.docgen.transform;

import com.daltetra.dip.analysis.docgen.extractor.AlgorithmNameExtractor;
import com.daltetra.dip.analysis.docgen.extractor.BackendNameExtractorJson;
import com.daltetra.dip.analysis.docgen.extractor.CalibrationMethodStrategyExtractorJson;
import com.daltetra.dip.analysis.docgen.extractor.CrossValidationStrategyExtractor;
import com.daltetra.dip.analysis.docgen.extractor.CurrentDateExtractor;
import com.daltetra.dip.analysis.docgen.extractor.DecisionTreeStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.DimensionalityReductionStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.DimensionalityReductionTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.DssVersionExtractor;
import com.daltetra.dip.analysis.docgen.extractor.EnvironmentNameExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ExplicitPairwiseFeatureStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ExplicitPairwiseFeatureTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ExtractToPrecision;
import com.daltetra.dip.analysis.docgen.extractor.FeatureReductionNameExtractor;
import com.daltetra.dip.analysis.docgen.extractor.GlobalExplanationsStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.HasInformationCriteriaTimeseriesModel;
import com.daltetra.dip.analysis.docgen.extractor.HasModelCoefficientsTimeseriesModel;
import com.daltetra.dip.analysis.docgen.extractor.HasMultipleTimeseriesExtractor;
import com.daltetra.dip.analysis.docgen.extractor.HyperparameterCrossValidationStrategyTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.HyperparameterSearchStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.IndividualExplanationsStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.InformationCriteriaMultiExtractor;
import com.daltetra.dip.analysis.docgen.extractor.InformationCriteriaSingleExtractor;
import com.daltetra.dip.analysis.docgen.extractor.IsSavedModelValueExtractor;
import com.daltetra.dip.analysis.docgen.extractor.IsStatisticalTimeseriesModel;
import com.daltetra.dip.analysis.docgen.extractor.KFoldCrossTestingExtractor;
import com.daltetra.dip.analysis.docgen.extractor.MLFlowModelVersionInfoExtractor;
import com.daltetra.dip.analysis.docgen.extractor.MLflowMetadataLengthStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.MLflowMetadataStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ModelExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ModelInputFeatureTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ModelTypeExtractor;
import com.daltetra.dip.analysis.docgen.extractor.NumTimeseriesExtractor;
import com.daltetra.dip.analysis.docgen.extractor.NumericTableModelExtractorJson;
import com.daltetra.dip.analysis.docgen.extractor.OutliersDetectionStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.OutliersDetectionTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.PairwiseFeatureTextExtractor;
import com.daltetra.dip.analysis.docgen.extractor.PartitionedModelStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.PerTimeseriesMetricsTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.PredictionTypeExtractor;
import com.daltetra.dip.analysis.docgen.extractor.PrepareStepStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.RegressionCoeffStatusExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ResultsDiagnosticsTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ResultsMLAssertionsTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ResultsMLOverridesDefinitionTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ResultsMLOverridesMetricsTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.ResultsTimingsTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.SampleRowCountExtractor;
import com.daltetra.dip.analysis.docgen.extractor.SamplingMethodExtractor;
import com.daltetra.dip.analysis.docgen.extractor.SimpleModelExtractorJson;
import com.daltetra.dip.analysis.docgen.extractor.TargetValueExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TestMetricNameExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TestMetricValueExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeStepExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesAlgorithmCanScoreNewIdentifiersExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesArimaOrdersMultiExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesCoefficientsMultiExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesCoefficientsSingleExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesExternalFeaturesExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesForecastHorizonExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesForecastingTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesGeneralSettingsTableExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesIdentifiersExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesNumExternalFeaturesExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TimeseriesScoringDataLengthExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TrainingAndTestingStrategyExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TrainingAndTestingStrategyPolicyValueExtractor;
import com.daltetra.dip.analysis.docgen.extractor.TrainingDateExtractorJson;
import com.daltetra.dip.analysis.docgen.extractor.WeightingStrategyMethodExtractor;
import com.daltetra.dip.analysis.docgen.extractor.WeightingStrategyVariableExtractor;
import com.daltetra.dip.analysis.docgen.validator.AnomaliesValidator;
import com.daltetra.dip.analysis.docgen.validator.DecisionTreeValidator;
import com.daltetra.dip.analysis.docgen.validator.FeatureImportanceStatusValidator;
import com.daltetra.dip.analysis.docgen.validator.HierarchyValidator;
import com.daltetra.dip.analysis.docgen.validator.HyperparameterSearchValidator;
import com.daltetra.dip.analysis.docgen.validator.LeaderboardValidator;
import com.daltetra.dip.analysis.docgen.validator.ModelValidator;
import com.daltetra.dip.analysis.docgen.validator.SamplingAndSplittingValidator;
import com.daltetra.dip.analysis.docgen.validator.TestTrainSetValidator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.warnings.WarningsContext;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

/**
 * The compiler picks the constructor overload from the static types of the arguments after the key
 * and the type, so the third argument decides the value source. A String becomes a
 * SimpleModelExtractorJson path. A ModelExtractor is stored as given. An
 * MLFlowModelVersionInfoExtractor goes to the private MLflow field, and a PuppeteerConfig goes to
 * puppeteerConfig. Constants that pass no PlaceholderCompatibility get ALL. Declaration order
 * fixes values() order and ordinal(), so inserting a constant in the middle shifts the ordinal of
 * every constant after it.
 */
public enum Placeholder {
    /**
     * Templates match the key strings, which do not always mirror the constant names:
     * RESULT_DECISION_TREE_STATUS uses "result.decision_trees.status" and
     * MLFLOW_TRAINING_DATE_NAME uses "mlflow.mlflow_training_date.name", so search by the string.
     * In RESULT_ERROR_DISTRIBUTION_TABLE below, each inner array pairs a row label with the JSON
     * path it reads, twelve rows in all. The raw_ paths back the unclipped Min., Max., Average and
     * Standard deviation rows. min_error and max_error back the 2nd and 98th percentile rows
     * rather than the extremes.
     */
    DESIGN_FEATURES_COUNT_VALUE("design.features_count.value", PlaceholderType.JSON_TEXT, "$.preprocessing.per_feature.length()")
    , RESULT_TRAIN_SET_SAMPLE_ROWS_COUNT_VALUE("result.train_set.sample_rows_count.value", PlaceholderType.JSON_TEXT, new SampleRowCountExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_TARGET_NAME("design.target.name", PlaceholderType.JSON_TEXT, "$.coreParams.target_variable", PlaceholderCompatibility.PREDICTION)
    , DESIGN_PREDICTION_TYPE_NAME("design.prediction_type.name", PlaceholderType.JSON_TEXT, new PredictionTypeExtractor("$.coreParams.prediction_type"), PlaceholderCompatibility.PREDICTION)
    , RESULT_CHOSEN_ALGORITHM_NAME("result.chosen_algorithm.name", PlaceholderType.JSON_TEXT, new AlgorithmNameExtractor("$.modeling.algorithm"))
    , DESIGN_WEIGHTING_STRATEGY_METHOD_NAME("design.weighting_strategy.method.name", PlaceholderType.JSON_TEXT, new WeightingStrategyMethodExtractor(), PlaceholderCompatibility.PREDICTION)
    , DESIGN_WEIGHTING_STRATEGY_VARIABLE_NAME("design.weighting_strategy.variable.name", PlaceholderType.JSON_TEXT, new WeightingStrategyVariableExtractor(), PlaceholderCompatibility.PREDICTION)
    , DESIGN_CALIBRATION_STRATEGY_NAME("design.calibration_strategy.name", PlaceholderType.JSON_TEXT, new CalibrationMethodStrategyExtractorJson("$.coreParams.calibration.calibrationMethod"), PlaceholderCompatibility.PREDICTION)
    , DESIGN_BACKEND_NAME("design.backend.name", PlaceholderType.JSON_TEXT, new BackendNameExtractorJson("$.backendType"))
    , DESIGN_ALGORITHM_NAME("design.algorithm.name", PlaceholderType.JSON_TEXT, new AlgorithmNameExtractor("$.modeling.algorithm"))
    , RESULT_TRAINING_DATE_NAME("result.training_date.name", PlaceholderType.JSON_TEXT, new TrainingDateExtractorJson("$.splitDesc.generationDate"))
    , DESIGN_FEATURE_GENERATION_PAIRWISE_LINEAR_VALUE ("design.feature_generation_pairwise_linear.value", PlaceholderType.JSON_TEXT, new PairwiseFeatureTextExtractor ("$.preprocessing.feature_generation.pairwise_linear.behavior"))
    , DESIGN_FEATURE_GENERATION_PAIRWISE_POLYNOMIAL_VALUE ("design.feature_generation_pairwise_polynomial.value", PlaceholderType.JSON_TEXT, new PairwiseFeatureTextExtractor ("$.preprocessing.feature_generation.polynomial_combinations.behavior"))
    , CONFIG_GENERATION_DATE_NAME ("config.generation_date.name", PlaceholderType.JSON_TEXT, new CurrentDateExtractor())
    , CONFIG_DSS_VERSION ("config.dss.version", PlaceholderType.JSON_TEXT, new DssVersionExtractor())
    , CONFIG_ENVIRONMENT_NAME ("config.environment.name", PlaceholderType.JSON_TEXT, new EnvironmentNameExtractor())
    , CONFIG_IS_SAVED_MODEL_VALUE ("config.is_saved_model.value", PlaceholderType.JSON_TEXT, new IsSavedModelValueExtractor())
    , RESULT_THRESHOLD_METRIC_NAME("result.threshold_metric.name", PlaceholderType.JSON_TEXT, "$.modeling.metrics.thresholdOptimizationMetric", PlaceholderCompatibility.BINARY_CLASSIFICATION_NO_PARTITION)
    , RESULT_CLASSIFICATION_THRESHOLD_CURRENT_VALUE("result.classification_threshold.current.value", PlaceholderType.JSON_TEXT, new ExtractToPrecision("$.userMeta.activeClassifierThreshold", 3), PlaceholderCompatibility.BINARY_CLASSIFICATION_NO_PARTITION)
    , RESULT_CLASSIFICATION_THRESHOLD_OPTIMAL_VALUE("result.classification_threshold.optimal.value", PlaceholderType.JSON_TEXT, new ExtractToPrecision("$.perf.optimalThreshold", 3), PlaceholderCompatibility.BINARY_CLASSIFICATION_NO_PARTITION)
    , MLFLOW_MODEL_VERSION_NAME ("mlflow.model_version.name", PlaceholderType.JSON_TEXT, new SimpleModelExtractorJson("$.userMeta.name"))
    , MLFLOW_TRAINING_DATE_NAME("mlflow.mlflow_training_date.name", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_FIELD, MLFlowModelVersionInfoExtractor.createTrainingDateExtractor())
    , RESULT_MLFLOW_IMPORT_DATE_NAME("result.mlflow_import_date.name", PlaceholderType.JSON_TEXT, new TrainingDateExtractorJson("$.importedOn"))
    , MLFLOW_PYTHON_VERSION ("mlflow.python_version.name", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_FIELD,  MLFlowModelVersionInfoExtractor.createPythonVersionExtractor())
    , MLFLOW_LABELS_TABLE("mlflow.labels.table", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_TABLE,  MLFlowModelVersionInfoExtractor.createFlavorTableExtractor())
    , MLFLOW_PYFUNC_TABLE("mlflow.pyfunc.table", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_TABLE,  MLFlowModelVersionInfoExtractor.createPyfuncLabelTableExtractor())
    , MLFLOW_ORIGIN("mlflow.origin.name", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_FIELD,  MLFlowModelVersionInfoExtractor.createOriginExtractor())
    , MLFLOW_EXPERIMENT_ID("mlflow.experiment.experimentId", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_FIELD,  MLFlowModelVersionInfoExtractor.createExperimentIdExtractor())
    , MLFLOW_EXPERIMENT_RUN_ID("mlflow.experiment.runId", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_FIELD,  MLFlowModelVersionInfoExtractor.createRunIdExtractor())
    , MLFLOW_EXPERIMENT_ARTIFACT_URI("mlflow.experiment.artifactURI", PlaceholderType.MLFLOW_MODEL_VERSION_INFO_FIELD,  MLFlowModelVersionInfoExtractor.createArtifactURIExtractor())
    , MLFLOW_PREDICTION_TYPE_STATUS("mlflow.prediction_type.status", PlaceholderType.JSON_TEXT, new MLflowMetadataStatusExtractor("$.coreParams.prediction_type"))
    , MLFLOW_TARGET_STATUS("mlflow.target.status", PlaceholderType.JSON_TEXT, new MLflowMetadataStatusExtractor("$.coreParams.target_variable"))
    , MLFLOW_FEATURES_STATUS("mlflow.features.status", PlaceholderType.JSON_TEXT, new MLflowMetadataLengthStatusExtractor("$.preprocessing.per_feature.length()"))
    , DESIGN_CROSS_VALIDATION_STRATEGY_VALUE("design.cross_validation_strategy.value", PlaceholderType.JSON_TEXT, new CrossValidationStrategyExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_SAMPLING_METHOD_VALUE("design.sampling_method.value", PlaceholderType.JSON_TEXT, new SamplingMethodExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_K_FOLD_CROSS_TESTING_VALUE("design.k_fold_cross_testing.value", PlaceholderType.JSON_TEXT, new KFoldCrossTestingExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_PARTITIONED_MODEL_STATUS("design.partitioned_model.status", PlaceholderType.JSON_TEXT, new PartitionedModelStatusExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_FEATURE_REDUCTION_NAME("design.feature_reduction.name", PlaceholderType.JSON_TEXT, new FeatureReductionNameExtractor(), PlaceholderCompatibility.PREDICTION)
    , RESULT_REGRESSION_COEFFICIENTS_STATUS("result.regression_coefficients.status", PlaceholderType.JSON_TEXT, new RegressionCoeffStatusExtractor())
    , DESIGN_FEATURE_GENERATION_EXPLICIT_PAIRWISE_STATUS("design.feature_generation_explicit_pairwise.status", PlaceholderType.JSON_TEXT, new ExplicitPairwiseFeatureStatusExtractor(), PlaceholderCompatibility.PREDICTION)
    , RESULT_FEATURE_IMPORTANCE_STATUS("result.feature_importance.status", PlaceholderType.JSON_TEXT, new FeatureImportanceStatusValidator())
    , RESULT_ABSOLUTE_IMPORTANCE_STATUS("result.absolute_importance.status", PlaceholderType.JSON_TEXT, new GlobalExplanationsStatusExtractor())
    , RESULT_HYPERPARAMETER_SEARCH_STATUS("result.hyperparameter_search.status", PlaceholderType.JSON_TEXT, new HyperparameterSearchStatusExtractor())
    , DESIGN_TRAINING_AND_TESTING_STRATEGY_POLICY_VALUE("design.training_and_testing_strategy.policy.value", PlaceholderType.JSON_TEXT, new TrainingAndTestingStrategyPolicyValueExtractor(), PlaceholderCompatibility.PREDICTION)
    , RESULT_INDIVIDUAL_EXPLANATIONS_STATUS("result.individual_explanations.status", PlaceholderType.JSON_TEXT, new IndividualExplanationsStatusExtractor())
    , DESIGN_MODEL_TYPE_NAME("design.model_type.name", PlaceholderType.JSON_TEXT, new ModelTypeExtractor(), PlaceholderCompatibility.ALL)
    , RESULT_TARGET_VALUE_POSITIVE_CLASS_VALUE("result.target_value.positive_class.value", PlaceholderType.JSON_TEXT, new TargetValueExtractor(true), PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , RESULT_TARGET_VALUE_NEGATIVE_CLASS_VALUE("result.target_value.negative_class.value", PlaceholderType.JSON_TEXT, new TargetValueExtractor(false), PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , DATASET_PREPARE_STEPS_STATUS("dataset.prepare_steps.status", PlaceholderType.JSON_TEXT, new PrepareStepStatusExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_DIMENSIONALITY_REDUCTION_STATUS("design.dimensionality_reduction.status",PlaceholderType.JSON_TEXT, new DimensionalityReductionStatusExtractor(),PlaceholderCompatibility.ALL)
    , DESIGN_OUTLIERS_DETECTION_STATUS("design.outliers_detection.status", PlaceholderType.JSON_TEXT, new OutliersDetectionStatusExtractor(), PlaceholderCompatibility.ALL)
    , RESULT_DECISION_TREE_STATUS("result.decision_trees.status", PlaceholderType.JSON_TEXT, new DecisionTreeStatusExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_TEST_METRICS_NAME("design.test_metrics.name", PlaceholderType.JSON_TEXT, new TestMetricNameExtractor(), PlaceholderCompatibility.ALL)
    , RESULT_TEST_METRICS_VALUE("result.test_metrics.value", PlaceholderType.JSON_TEXT, new TestMetricValueExtractor(), PlaceholderCompatibility.ALL)

    , DESIGN_WEIGHTING_STRATEGY_TEXT("design.weighting_strategy.text", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_WEIGHTING_STRATEGY_TEXT, PlaceholderCompatibility.PREDICTION)
    , DESIGN_CALIBRATION_STRATEGY_TEXT("design.calibration_strategy.text", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_CALIBRATION_STRATEGY_TEXT, PlaceholderCompatibility.CLASSIFICATION)
    , RESULT_CONFUSION_MATRIX_TABLE_TEXT("result.confusion_matrix_table.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_CONFUSION_MATRIX_TABLE_TEXT, PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , RESULT_CONFUSION_MATRIX_METRICS_TEXT("result.confusion_matrix_metrics.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_CONFUSION_MATRIX_METRICS_TEXT, PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , RESULT_COST_MATRIX_TEXT("result.cost_matrix.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_COST_MATRIX_TEXT, PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , RESULT_LIFT_CURVE_TEXT("result.lift_curve.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_LIFT_CURVE_TEXT, PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , RESULT_DECISION_CHART_TEXT("result.decision_chart.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_DECISION_CHART_TEXT, PlaceholderCompatibility.BINARY_CLASSIFICATION_NO_PARTITION)
    , RESULT_ROC_CURVE_TEXT("result.roc_curve.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_ROC_CURVE_TEXT, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)
    , RESULT_PR_CURVE_TEXT("result.pr_curve.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_PR_CURVE_TEXT, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)
    , RESULT_DENSITY_CHART_TEXT("result.density_chart.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_DENSITY_CHART_TEXT, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)
    , RESULT_ERROR_DISTRIBUTION_TEXT("result.error_distribution.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_ERROR_DISTRIBUTION_TEXT, PlaceholderCompatibility.REGRESSION_AND_CLUSTERING)
    , RESULT_CALIBRATION_TEXT("result.calibration.text", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_CALIBRATION_TEXT, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)
    , DATASET_PREPARE_STEPS_TABLE ("dataset.prepare_steps.table", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_PREPARE_STEPS_TABLE, PlaceholderCompatibility.ALL)
    , RESULT_CLUSTER_DESCRIPTION_IMAGE ("result.cluster_description.image", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_CLUSTER_DESCRIPTION_IMAGE, PlaceholderCompatibility.CLUSTERING)
    , RESULT_INDIVIDUAL_EXPLANATIONS_TEXT ("result.individual_explanations.text", PlaceholderType.PUPPETEER, PuppeteerConfig.INDIVIDUAL_EXPLANATIONS_TEXT, PlaceholderCompatibility.PREDICTION_NO_PARTITION)

    , DESIGN_TIME_VARIABLE_NAME("design.time_variable.name", PlaceholderType.JSON_TEXT, "$.coreParams.timeVariable", PlaceholderCompatibility.TIMESERIES)
    , DESIGN_NUM_TIMESERIES_VALUE("design.num_timeseries.value", PlaceholderType.JSON_TEXT, new NumTimeseriesExtractor(), PlaceholderCompatibility.TIMESERIES_NO_PARTITION)
    , DESIGN_TIMESERIES_IDENTIFIERS_VALUE("design.timeseries_identifiers.value", PlaceholderType.JSON_TEXT, new TimeseriesIdentifiersExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_HAS_MULTIPLE_TIMESERIES_VALUE("design.has_multiple_timeseries.value", PlaceholderType.JSON_TEXT, new HasMultipleTimeseriesExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_TIME_STEP_VALUE ("design.time_step.value", PlaceholderType.JSON_TEXT, new TimeStepExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_FORECAST_HORIZON_IN_UNITS_VALUE("design.forecast_horizon.in_units.value", PlaceholderType.JSON_TEXT, new TimeseriesForecastHorizonExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_FORECAST_HORIZON_TIME_STEPS_VALUE("design.forecast_horizon.time_steps.value", PlaceholderType.JSON_TEXT, "$.coreParams.predictionLength", PlaceholderCompatibility.TIMESERIES)
    , DESIGN_TIMESERIES_NUM_EXTERNAL_FEATURES_VALUE("design.timeseries_num_external_features.value", PlaceholderType.JSON_TEXT, new TimeseriesNumExternalFeaturesExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_TIMESERIES_EXTERNAL_FEATURES_VALUE("design.timeseries_external_features.value", PlaceholderType.JSON_TEXT, new TimeseriesExternalFeaturesExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_TIMESERIES_SCORING_DATA_LENGTH_VALUE("design.timeseries_scoring_data_length.value", PlaceholderType.JSON_TEXT, new TimeseriesScoringDataLengthExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_TIMESERIES_ALGORITHM_CAN_SCORE_NEW_SERIES_VALUE("design.timeseries_algorithm_can_score_new_series.value", PlaceholderType.JSON_TEXT, new TimeseriesAlgorithmCanScoreNewIdentifiersExtractor(), PlaceholderCompatibility.TIMESERIES)

    , DESIGN_TRAINING_AND_TESTING_STRATEGY_TABLE("design.training_and_testing_strategy.table", PlaceholderType.JSON_TABLE, new TrainingAndTestingStrategyExtractor(), PlaceholderCompatibility.ALL)
    , DESIGN_INPUT_FEATURE_TABLE ("design.input_feature.table", PlaceholderType.JSON_TABLE, new ModelInputFeatureTableExtractor())
    , DESIGN_HYPERPARAMETER_SEARCH_STRATEGY_TABLE("design.hyperparameter_search_strategy.table", PlaceholderType.JSON_TABLE, new HyperparameterCrossValidationStrategyTableExtractor(), PlaceholderCompatibility.PREDICTION)
    , RESULT_ERROR_DISTRIBUTION_TABLE("result.error_distribution.table", PlaceholderType.JSON_TABLE, new NumericTableModelExtractorJson(new String[][]{
        {"Min.", "$.perf.regression_performance.raw_min_error"},
        {"2nd perc.", "$.perf.regression_performance.min_error"},
        {"25th perc.", "$.perf.regression_performance.p25_error"},
        {"Median", "$.perf.regression_performance.median_error"},
        {"75th perc.", "$.perf.regression_performance.p75_error"},
        {"90th perc.", "$.perf.regression_performance.p90_error"},
        {"98th perc.", "$.perf.regression_performance.max_error"},
        {"Max.", "$.perf.regression_performance.raw_max_error"},
        {"Average", "$.perf.regression_performance.raw_average_error"},
        {"Average (clipped 2nd-98th perc.)", "$.perf.regression_performance.average_error"},
        {"Standard deviation", "$.perf.regression_performance.raw_std_error"},
        {"Standard deviation (clipped 2nd-98th perc.)", "$.perf.regression_performance.std_error"}
    }), PlaceholderCompatibility.REGRESSION)

    , RESULT_HAS_MULTIPLE_TIMESERIES_VALUE("result.has_multiple_timeseries.value", PlaceholderType.JSON_TEXT, new HasMultipleTimeseriesExtractor(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_HAS_MODEL_COEFFICIENTS("result.has_model_coefficients.value", PlaceholderType.JSON_TEXT, new HasModelCoefficientsTimeseriesModel(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_HAS_INFORMATION_CRITERIA("result.has_information_criteria.value", PlaceholderType.JSON_TEXT, new HasInformationCriteriaTimeseriesModel(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_IS_STATISTICAL_TIMESERIES_MODEL("result.is_statistical_timeseries_model.value", PlaceholderType.JSON_TEXT, new IsStatisticalTimeseriesModel(), PlaceholderCompatibility.TIMESERIES)
    
    , RESULT_TIMINGS_TABLE("result.timings.table", PlaceholderType.JSON_TABLE, new ResultsTimingsTableExtractor())
    , RESULT_ML_ASSERTIONS_TABLE("result.ml_assertions.table", PlaceholderType.JSON_TABLE, new ResultsMLAssertionsTableExtractor(), PlaceholderCompatibility.PREDICTION)
    , RESULT_ML_OVERRIDES_DEFINITION_TABLE("result.ml_overrides.definition.table", PlaceholderType.JSON_TABLE, new ResultsMLOverridesDefinitionTableExtractor(), PlaceholderCompatibility.PREDICTION)
    , RESULT_ML_OVERRIDES_METRICS_TABLE("result.ml_overrides.metrics.table", PlaceholderType.JSON_TABLE, new ResultsMLOverridesMetricsTableExtractor(), PlaceholderCompatibility.PREDICTION)
    , RESULT_ML_DIAGNOSTICS_TABLE_ALL ("result.diagnostics.table", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor())
    , RESULT_ML_DIAGNOSTICS_TABLE_TRAINING_OVERFIT ("result.diagnostics.table.training_overfit", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_TRAINING_OVERFIT))
    , RESULT_ML_DIAGNOSTICS_TABLE_MODELING_PARAMETERS ("result.diagnostics.table.modeling_parameters", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_MODELING_PARAMETERS))
    , RESULT_ML_DIAGNOSTICS_TABLE_LEAKAGE_DETECTION ("result.diagnostics.table.leakage_detection", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_LEAKAGE_DETECTION))
    , RESULT_ML_DIAGNOSTICS_TABLE_DATASET_SANITY_CHECKS ("result.diagnostics.table.dataset_sanity_checks", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_DATASET_SANITY_CHECKS))
    , RESULT_ML_DIAGNOSTICS_TABLE_MODEL_CHECK ("result.diagnostics.table.model_check", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_MODEL_CHECK))
    , RESULT_ML_DIAGNOSTICS_TABLE_RUNTIME ("result.diagnostics.table.runtime", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_RUNTIME))
    , RESULT_ML_DIAGNOSTICS_TABLE_REPRODUCIBILITY ("result.diagnostics.table.reproduciblity", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_REPRODUCIBILITY))
    , RESULT_ML_DIAGNOSTICS_TABLE_ML_ASSERTIONS ("result.diagnostics.table.ml_assertions", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_ML_ASSERTIONS))
    , RESULT_ML_DIAGNOSTICS_TABLE_ABNORMAL_PREDICTIONS_DETECTION ("result.diagnostics.table.abnormal_predictions_detection", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_ABNORMAL_PREDICTIONS_DETECTION))
    , RESULT_ML_DIAGNOSTICS_TABLE_TIMESERIES_RESAMPLING_CHECKS ("result.diagnostics.table.timeseries_resampling_checks", PlaceholderType.JSON_TABLE, new ResultsDiagnosticsTableExtractor(WarningsContext.WarningType.ML_DIAGNOSTICS_TIMESERIES_RESAMPLING_CHECKS))
    , DESIGN_FEATURE_GENERATION_EXPLICIT_PAIRWISE_TABLE ("design.feature_generation_explicit_pairwise.table", PlaceholderType.JSON_TABLE, new ExplicitPairwiseFeatureTableExtractor(), PlaceholderCompatibility.PREDICTION)
    , DESIGN_DIMENSIONALITY_REDUCTION_TABLE ("design.dimensionality_reduction.table", PlaceholderType.JSON_TABLE, new DimensionalityReductionTableExtractor(), PlaceholderCompatibility.CLUSTERING)
    , DESIGN_OUTLIERS_DETECTION_TABLE ("design.outliers_detection.table", PlaceholderType.JSON_TABLE, new OutliersDetectionTableExtractor(), PlaceholderCompatibility.CLUSTERING)

    , DESIGN_TIMESERIES_GENERAL_SETTINGS_TABLE("design.timeseries_general_settings.table", PlaceholderType.JSON_TABLE, new TimeseriesGeneralSettingsTableExtractor(), PlaceholderCompatibility.TIMESERIES)
    , DESIGN_TIMESERIES_FORECASTING_TABLE("design.timeseries_forecasting.table", PlaceholderType.JSON_TABLE, new TimeseriesForecastingTableExtractor(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_TIMESERIES_RESAMPLING_TABLE ("result.timeseries_resampling.table", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_TIMESERIES_RESAMPLING_TABLE, PlaceholderCompatibility.TIMESERIES)
    , RESULT_PER_TIMESERIES_METRICS_TABLE ("result.per_timeseries_metrics.table", PlaceholderType.JSON_TABLE, new PerTimeseriesMetricsTableExtractor(), PlaceholderCompatibility.TIMESERIES_NO_PARTITION)
    , DESIGN_FEATURE_REDUCTION_IMAGE ("design.feature_reduction.image", PlaceholderType.PUPPETEER, PuppeteerConfig.FEATURE_REDUCTION_IMAGE, PlaceholderCompatibility.PREDICTION)
    , DESIGN_HYPERPARAMETER_SEARCH_STRATEGY_IMAGE ("design.hyperparameter_search_strategy.image", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_HYPERPARAMETER_SEARCH_STRATEGY_IMAGE, PlaceholderCompatibility.PREDICTION)
    , DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TEXT("design.chosen_algorithm_search_strategy.text", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TEXT, PlaceholderCompatibility.ALL)
    , DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_IMAGE ("design.chosen_algorithm_search_strategy.image", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_IMAGE, PlaceholderCompatibility.ALL)
    , DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TABLE("design.chosen_algorithm_search_strategy.table", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TABLE, PlaceholderCompatibility.ALL)
    , DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_IMAGE ("design.other_algorithms_search_strategy.image", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_IMAGE, PlaceholderCompatibility.ALL)
    , DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_TABLE("design.other_algorithms_search_strategy.table", PlaceholderType.PUPPETEER, PuppeteerConfig.DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_TABLE, PlaceholderCompatibility.ALL)
    
    , RESULT_HYPERPARAMETER_SEARCH_TABLE ("result.hyperparameter_search.table", PlaceholderType.PUPPETEER, PuppeteerConfig.HYPERPARAMETER_SEARCH_TABLE, PlaceholderCompatibility.PREDICTION_NO_PARTITION, new HyperparameterSearchValidator())
    , RESULT_CONFUSION_MATRIX_IMAGE ("result.confusion_matrix.image", PlaceholderType.PUPPETEER, PlaceholderCompatibility.CLASSIFICATION)
    , RESULT_COST_MATRIX_IMAGE ("result.cost_matrix.image", PlaceholderType.PUPPETEER, PuppeteerConfig.COST_MATRIX, PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , RESULT_CLUSTER_SUMMARY_IMAGE ("result.cluster_summary.image", PlaceholderType.PUPPETEER, PuppeteerConfig.CLUSTER_SUMMARY, PlaceholderCompatibility.CLUSTERING)
    , RESULT_PARTITIONED_SUMMARY_IMAGE ("result.partitioned.summary.image", PlaceholderType.PUPPETEER, PuppeteerConfig.RESULT_PARTITIONED_SUMMARY_IMAGE, PlaceholderCompatibility.PREDICTION_ONLY_PARTITION)
    , DESIGN_SAMPLING_AND_SPLITTING_IMAGE ("design.sampling_and_splitting.image", PlaceholderType.PUPPETEER, PuppeteerConfig.SAMPLING_AND_SPLITTING_IMAGE, PlaceholderCompatibility.PREDICTION, new SamplingAndSplittingValidator())
    , DESIGN_SAMPLING_IMAGE ("design.sampling.image", PlaceholderType.PUPPETEER, PuppeteerConfig.SAMPLING_IMAGE, PlaceholderCompatibility.TIMESERIES, new SamplingAndSplittingValidator())
    , DESIGN_SPLITTING_IMAGE ("design.splitting.image", PlaceholderType.PUPPETEER, PuppeteerConfig.SPLITTING_IMAGE, PlaceholderCompatibility.TIMESERIES, new SamplingAndSplittingValidator())
    , DESIGN_TRAIN_SET_IMAGE ("design.train_set.image", PlaceholderType.PUPPETEER, PuppeteerConfig.TRAIN_SET_IMAGE, PlaceholderCompatibility.PREDICTION, new TestTrainSetValidator())
    , DESIGN_TEST_SET_IMAGE ("design.test_set.image", PlaceholderType.PUPPETEER, PuppeteerConfig.TEST_SET_IMAGE, PlaceholderCompatibility.PREDICTION, new TestTrainSetValidator())
    , DESIGN_FORECASTING_PARAMETERS_IMAGE("design.forecasting_parameters.image", PlaceholderType.PUPPETEER, PuppeteerConfig.FORECASTING_PARAMETERS_IMAGE, PlaceholderCompatibility.TIMESERIES)
    , RESULT_CHOSEN_ALGORITHM_DETAILS_IMAGE ("result.chosen_algorithm_details.image", PlaceholderType.PUPPETEER, PlaceholderCompatibility.ALL_TYPES_NO_PARTITION)
    , RESULT_CHOSEN_ALGORITHM_DETAILS_TABLE ("result.chosen_algorithm_details.table", PlaceholderType.PUPPETEER, PlaceholderCompatibility.ALL_TYPES_NO_PARTITION)

    , RESULT_AUTOARIMA_ORDERS_SINGLE_TABLE ("result.autoarima_orders_single.table", PlaceholderType.PUPPETEER, PuppeteerConfig.AUTOARIMA_ORDERS_SINGLE_TABLE, PlaceholderCompatibility.TIMESERIES)
    , RESULT_AUTOARIMA_ORDERS_MULTI_TABLE ("result.autoarima_orders_multi.table", PlaceholderType.JSON_TABLE, new TimeseriesArimaOrdersMultiExtractor(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_INFORMATION_CRITERIA_SINGLE_TABLE ("result.information_criteria_single.table", PlaceholderType.JSON_TABLE, new InformationCriteriaSingleExtractor(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_INFORMATION_CRITERIA_MULTI_TABLE ("result.information_criteria_multi.table", PlaceholderType.JSON_TABLE, new InformationCriteriaMultiExtractor(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_TIMESERIES_COEFFICIENTS_SINGLE_TABLE ("result.timeseries_coefficients_single.table", PlaceholderType.JSON_TABLE, new TimeseriesCoefficientsSingleExtractor(), PlaceholderCompatibility.TIMESERIES)
    , RESULT_TIMESERIES_COEFFICIENTS_MULTI_TABLE ("result.timeseries_coefficients_multi.table", PlaceholderType.JSON_TABLE, new TimeseriesCoefficientsMultiExtractor(), PlaceholderCompatibility.TIMESERIES)


    , RESULT_DETAILED_METRICS_IMAGE ("result.detailed_metrics.image", PlaceholderType.PUPPETEER, PlaceholderCompatibility.ALL)
    , RESULT_DETAILED_METRICS_TABLE ("result.detailed_metrics.table", PlaceholderType.PUPPETEER, PlaceholderCompatibility.ALL)
    , RESULT_INDIVIDUAL_EXPLANATIONS_IMAGE("result.individual_explanations.image", PlaceholderType.PUPPETEER, PlaceholderCompatibility.PREDICTION_NO_PARTITION)
    , DESIGN_TARGET_PROPORTION_PLOT("design.target_proportion.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.TARGET_PROPORTION, PlaceholderCompatibility.CLASSIFICATION)
    , RESULT_HYPERPARAMETER_SEARCH_PLOT("result.hyperparameter_search.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.HYPERPARAMETER_SEARCH, PlaceholderCompatibility.PREDICTION_NO_PARTITION, new HyperparameterSearchValidator())
    , RESULT_LEADERBOARD_IMAGE_IMAGE("result.leaderboard.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD, PlaceholderCompatibility.ALL, new LeaderboardValidator())
    , RESULT_LEADERBOARD_ACCURACY_IMAGE("result.leaderboard.accuracy.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_ACCURACY, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_PRECISION_IMAGE("result.leaderboard.precision.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_PRECISION, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_RECALL_IMAGE("result.leaderboard.recall.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_RECALL, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_F1_IMAGE("result.leaderboard.f1.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_F1, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_COST_MATRIX_IMAGE("result.leaderboard.cost_matrix.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_COST_MATRIX, PlaceholderCompatibility.BINARY_CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_LOG_LOSS_IMAGE("result.leaderboard.log_loss.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_LOG_LOSS, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_ROC_AUC_IMAGE("result.leaderboard.roc_auc.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_ROC_AUC, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_AVERAGE_PRECISION_IMAGE("result.leaderboard.average_precision.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_AVERAGE_PRECISION, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_CALIBRATION_LOSS_IMAGE("result.leaderboard.calibration_loss.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_CALIBRATION_LOSS, PlaceholderCompatibility.CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_CUMULATIVE_LIFT_IMAGE("result.leaderboard.lift.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_CUMULATIVE_LIFT, PlaceholderCompatibility.BINARY_CLASSIFICATION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_EVS_IMAGE("result.leaderboard.evs.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_EVS, PlaceholderCompatibility.REGRESSION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_MAPE_IMAGE("result.leaderboard.mape.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_MAPE, PlaceholderCompatibility.REGRESSION_AND_TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_MAE_IMAGE("result.leaderboard.mae.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_MAE, PlaceholderCompatibility.REGRESSION_AND_TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_MSE_IMAGE("result.leaderboard.mse.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_MSE, PlaceholderCompatibility.REGRESSION_AND_TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_RMSE_IMAGE("result.leaderboard.rmse.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_RMSE, PlaceholderCompatibility.REGRESSION_AND_TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_RMSLE_IMAGE("result.leaderboard.rmsle.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_RMSLE, PlaceholderCompatibility.REGRESSION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_R2_IMAGE("result.leaderboard.r2.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_R2, PlaceholderCompatibility.REGRESSION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_MASE_IMAGE("result.leaderboard.mase.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_MASE, PlaceholderCompatibility.TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_SMAPE_IMAGE("result.leaderboard.smape.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_SMAPE, PlaceholderCompatibility.TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_MEAN_ABSOLUTE_QUANTILE_LOSS_IMAGE("result.leaderboard.mean_absolute_quantile_loss.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_MEAN_ABSOLUTE_QUANTILE_LOSS, PlaceholderCompatibility.TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_MEAN_WEIGHTED_QUANTILE_LOSS_IMAGE("result.leaderboard.mean_weighted_quantile_loss.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_MEAN_WEIGHTED_QUANTILE_LOSS, PlaceholderCompatibility.TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_MSIS_IMAGE("result.leaderboard.msis.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_MSIS, PlaceholderCompatibility.TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_ND_IMAGE("result.leaderboard.nd.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_ND, PlaceholderCompatibility.TIMESERIES, new LeaderboardValidator())
    , RESULT_LEADERBOARD_CORRELATION_IMAGE("result.leaderboard.correlation.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_CORRELATION, PlaceholderCompatibility.REGRESSION, new LeaderboardValidator())
    , RESULT_LEADERBOARD_SILHOUETTE_IMAGE("result.leaderboard.silhouette.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_SILHOUETTE, PlaceholderCompatibility.CLUSTERING, new LeaderboardValidator())
    , RESULT_LEADERBOARD_INERTIA_IMAGE("result.leaderboard.inertia.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_INERTIA, PlaceholderCompatibility.CLUSTERING, new LeaderboardValidator())
    , RESULT_LEADERBOARD_CLUSTERS_IMAGE("result.leaderboard.clusters.image", PlaceholderType.PUPPETEER, PuppeteerConfig.LEADERBOARD_CLUSTERS, PlaceholderCompatibility.CLUSTERING, new LeaderboardValidator())

    , RESULT_CONFUSION_MATRIX_METRICS_PLOT_IMAGE("result.confusion_matrix_metrics.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.METRICS, PlaceholderCompatibility.BINARY_CLASSIFICATION)
    , RESULT_LIFT_CURVE_PLOT("result.lift_curve.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.LIFT_CURVE, PlaceholderCompatibility.BINARY_CLASSIFICATION_NO_PARTITION)
    , RESULT_DECISION_CHART_PLOT("result.decision_chart.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.DECISION_CHART, PlaceholderCompatibility.BINARY_CLASSIFICATION_NO_PARTITION)
    , RESULT_ERROR_DISTRIBUTION_PLOT("result.error_distribution.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.ERROR_DISTRIBUTION_CHART, PlaceholderCompatibility.REGRESSION_NO_PARTITION)
    , RESULT_CLUSTER_HEAT_MAP_PLOT("result.cluster_heat_map.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.CLUSTER_HEAT_MAP_CHART, PlaceholderCompatibility.CLUSTERING)
    , RESULT_FEATURE_IMPORTANCE_PLOT("result.feature_importance.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.ALL_TYPES_NO_PARTITION, new FeatureImportanceStatusValidator())
    , RESULT_ABSOLUTE_IMPORTANCE_PLOT("result.absolute_importance.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.ABSOLUTE_IMPORTANCE, PlaceholderCompatibility.CLASSICAL_PREDICTION, new GlobalExplanationsStatusExtractor())
    , RESULT_FEATURE_EFFECTS_PLOT("result.feature_effects.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.REGRESSION_BINARY_AND_MULTI_NO_PARTITION, new GlobalExplanationsStatusExtractor())
    , RESULT_FEATURE_DEPENDENCE_PLOT("result.feature_dependence.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.REGRESSION_BINARY_AND_MULTI_NO_PARTITION, new GlobalExplanationsStatusExtractor(), true)

    , RESULT_DECISION_TREE_IMAGE("result.decision_trees.image", PlaceholderType.PUPPETEER, PlaceholderCompatibility.PREDICTION_NO_PARTITION, new DecisionTreeValidator())
    , RESULT_REGRESSION_COEFFICIENTS_IMAGE ("result.regression_coefficients.image", PlaceholderType.PUPPETEER, PuppeteerConfig.REGRESSION_COEFFICIENTS, PlaceholderCompatibility.REGRESSION_AND_BINARY_NO_PARTITION, new RegressionCoeffStatusExtractor())
    , RESULT_ANOMALIES_PLOT ("result.anomalies.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.ANOMALIES_PLOT, PlaceholderCompatibility.CLUSTERING, new AnomaliesValidator())
    , RESULT_HIERARCHY_PLOT ("result.hierarchy.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.HIERARCHY_PLOT, PlaceholderCompatibility.CLUSTERING, new HierarchyValidator())
    , RESULT_TIMESERIES_FORECAST_CHART_PLOT_SINGLE("result.timeseries_single_forecast.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.TIMESERIES_FORECAST_CHART_SINGLE, PlaceholderCompatibility.TIMESERIES)
    , RESULT_TIMESERIES_FORECAST_CHART_PLOT_MULTI("result.timeseries_multi_forecast.plot", PlaceholderType.PUPPETEER, PuppeteerConfig.TIMESERIES_FORECAST_CHART_MULTI, PlaceholderCompatibility.TIMESERIES)

    , RESULT_ROC_CURVE_PLOT("result.roc_curve.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)
    , RESULT_PR_CURVE_PLOT("result.pr_curve.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)
    , RESULT_DENSITY_CHART_PLOT("result.density_chart.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)
    , RESULT_SCATTER_PLOT("result.scatter.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.REGRESSION_AND_CLUSTERING_NO_PARTITION)
    , RESULT_CALIBRATION_CHART_PLOT("result.calibration.plot", PlaceholderType.PUPPETEER, PlaceholderCompatibility.CLASSIFICATION_NO_PARTITION)

    , RESULT_FULL_LOGS_LINK("result.full_log.link", PlaceholderType.URL, "$")
    , CONFIG_PROJECT_LINK("config.project.link", PlaceholderType.URL, "$")
    , CONFIG_AUTHOR_NAME("config.author.name", PlaceholderType.USER_INFO, "$")
    , CONFIG_AUTHOR_EMAIL("config.author.email", PlaceholderType.USER_INFO, "$")
    , DESIGN_VISUAL_ANALYSIS_NAME("design.visual_analysis.name", PlaceholderType.ANALYSIS_INFO, "$")
    , DESIGN_ML_TASK_NAME("design.mltask.name", PlaceholderType.ML_TASKS_INFO, "$")

    , CONFIG_OUTPUT_FILE_NAME("config.output_file.name", PlaceholderType.FILE_INFO, "$");

    /**
     * Key that templates refer to, and the same string supportMLTaskType hands to the
     * compatibility check along with the task. Nothing in this enum checks that keys are unique
     * across constants, so a new constant must pick a string that no other constant uses. Renaming
     * a key changes which template tokens this constant answers to.
     */
    public final String placeholderName;
    /**
     * Tells callers which of the fields below holds the value source. In this list, JSON_TEXT and
     * JSON_TABLE constants are built with a path or ModelExtractor. The
     * MLFLOW_MODEL_VERSION_INFO_FIELD and MLFLOW_MODEL_VERSION_INFO_TABLE constants use the
     * MLFlowModelVersionInfoExtractor factory methods. PUPPETEER constants carry a fixed
     * PuppeteerConfig or none at all. URL, USER_INFO, ANALYSIS_INFO, ML_TASKS_INFO and FILE_INFO
     * constants hold a root path. No constructor checks that the type agrees with the value
     * source, so the pairing is kept only by how the list is written.
     */
    public final PlaceholderType resolutionMethod;
    /**
     * Set only by the constructors that take a String path or a ModelExtractor; null for the
     * MLflow and all PUPPETEER constants. Each constant holds its own instance, even where two
     * constants share a class and a path, as the design and result algorithm names do. Because
     * every constant exists once, that instance serves every extraction the process makes for it.
     * ResultsDiagnosticsTableExtractor is built with no argument for the unfiltered diagnostics
     * table and with one WarningsContext.WarningType for each filtered table.
     */
    public final ModelExtractor<?> extractor;
    /**
     * Private and read only through extractMlFlowModelVersionInfoValue. It is non-null only for
     * constants built with the MLflow constructor and null for every other constant. This keeps
     * the MLflow path apart from the JSON-document path used by extractValue.
     */
    private final MLFlowModelVersionInfoExtractor<?> mlFlowModelVersionInfoExtractor;
    /**
     * Fixed rendering configuration given at construction, or null. When it is null,
     * getPuppeteerConfig asks PuppeteerConfigResolver on every call. Code that reads this public
     * field directly sees only the null and skips that fallback, so getPuppeteerConfig is the
     * accessor that covers both cases.
     */
    public final PuppeteerConfig puppeteerConfig;
    /**
     * Optional check attached to some PUPPETEER constants, for example every leaderboard image,
     * the sampling and splitting, train and test set, hyperparameter search, anomalies and
     * hierarchy plots. It is null wherever the constructor used takes no validator.
     * FeatureImportanceStatusValidator, GlobalExplanationsStatusExtractor and
     * RegressionCoeffStatusExtractor serve here for some constants and as the extractor of a
     * status constant elsewhere, so each of these types must be assignable to both ModelValidator
     * and ModelExtractor.
     */
    public final ModelValidator validator;
    /**
     * Only RESULT_FEATURE_DEPENDENCE_PLOT sets this to true, through the constructor that takes a
     * compatibility, a validator and the flag. Unlike every other field, it is public and not
     * final. Since each constant is one shared instance, an assignment to it anywhere changes the
     * flag for every user in the process.
     */
    public boolean isParametrized = false;
    /**
     * States which ML task kinds and partition setups the placeholder applies to. It is private,
     * so callers reach it only through supportMLTaskType and supportPartition. Constructors
     * without a compatibility argument set ALL, so DESIGN_FEATURES_COUNT_VALUE, the URL and
     * user-info constants and the MLflow fields get whatever ALL permits. ALL_TYPES_NO_PARTITION
     * is a separate value and is passed explicitly where used.
     */
    private final PlaceholderCompatibility placeholderSupportedModels;

    /**
     * Shorthand for a constant whose value is one JsonPath expression. The path is wrapped in a
     * SimpleModelExtractorJson, and the three-argument extractor constructor stores it with
     * compatibility ALL. The URL, USER_INFO, ANALYSIS_INFO, ML_TASKS_INFO and FILE_INFO constants
     * pass "$", the JsonPath root, so their extractor addresses the whole document.
     * DESIGN_FEATURES_COUNT_VALUE uses the Jayway length() function to count the per_feature
     * entries.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, String jsonPath) {
        // Delegating keeps all field assignment in the extractor constructor, so these constants
        // get the same null validator, null config and ALL compatibility as constants that pass an
        // extractor object directly.
        this(placeholderName, resolutionMethod, new SimpleModelExtractorJson(jsonPath));
    }

    /**
     * Extractor-backed constant with no task restriction, used for names, dates, versions and
     * status values that apply to every model kind. Only the extractor is kept, and the Puppeteer
     * config and validator stay null. Since puppeteerConfig is null, getPuppeteerConfig on such a
     * constant falls through to PuppeteerConfigResolver.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, ModelExtractor<?> extractor) {
        this.placeholderName = placeholderName;
        this.resolutionMethod = resolutionMethod;
        // Stored as given, with no null check. A constant built here from a null extractor would
        // only fail later, when extractValue runs.
        this.extractor = extractor;
        this.mlFlowModelVersionInfoExtractor = null;
        this.validator = null;
        this.puppeteerConfig = null;
        // ALL rather than null, so supportMLTaskType and supportPartition never meet a null
        // compatibility for constants built here.
        this.placeholderSupportedModels = PlaceholderCompatibility.ALL;
    }
    
    /**
     * Constant read from an MLflow model version's information rather than from the JSON document.
     * The extractor goes to the private MLflow field and the ModelExtractor stays null, so
     * extractValue has nothing to call for these constants. The constants built here use the
     * MLFlowModelVersionInfoExtractor factory methods and are typed
     * MLFLOW_MODEL_VERSION_INFO_FIELD or MLFLOW_MODEL_VERSION_INFO_TABLE.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, MLFlowModelVersionInfoExtractor<?> mlFlowModelVersionInfoExtractor) {
        this.placeholderName = placeholderName;
        this.resolutionMethod = resolutionMethod;
        // Left null on purpose: values for these constants come from
        // extractMlFlowModelVersionInfoValue, which takes an MLFlowModelVersionInfo instead of a
        // DocumentContext.
        this.extractor = null;
        this.mlFlowModelVersionInfoExtractor = mlFlowModelVersionInfoExtractor;
        this.validator = null;
        this.puppeteerConfig = null;
        // The MLflow constants declare no compatibility, so every task kind passes the task check
        // for them through ALL.
        this.placeholderSupportedModels = PlaceholderCompatibility.ALL;
    }
    
    /**
     * Full PUPPETEER form: a fixed rendering config, an explicit compatibility and a validator,
     * each stored as given. The leaderboard images, the sampling and splitting images, the train
     * and test set images, the hyperparameter search table and plot, and the absolute-importance,
     * regression-coefficient, anomalies and hierarchy plots are built here. Since the config is
     * fixed, getPuppeteerConfig never reaches the resolver for them.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, PuppeteerConfig puppeteerConfig, PlaceholderCompatibility placeholderSupportedModels, ModelValidator validator) {
        this.placeholderName = placeholderName;
        this.resolutionMethod = resolutionMethod;
        this.extractor = null;
        this.mlFlowModelVersionInfoExtractor = null;
        // The validator is stored without a null check. Passing null here leaves the constant in
        // the same state as the constructor without a validator.
        this.validator = validator;
        this.puppeteerConfig = puppeteerConfig;
        this.placeholderSupportedModels = placeholderSupportedModels;
    }
    
    /**
     * PUPPETEER constant with a validator but no fixed config. puppeteerConfig stays null, so
     * getPuppeteerConfig resolves it from the task and model on every call. The
     * feature-importance, feature-effects and decision-tree plots use this form directly, and the
     * feature-dependence plot reaches it through the flag constructor.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, PlaceholderCompatibility placeholderSupportedModels, ModelValidator validator) {
        this.placeholderName = placeholderName;
        this.resolutionMethod = resolutionMethod;
        this.extractor = null;
        this.mlFlowModelVersionInfoExtractor = null;
        this.validator = validator;
        // Null config is what sends getPuppeteerConfig to PuppeteerConfigResolver for these
        // constants, so giving a config here would bypass the task- and model-dependent choice.
        this.puppeteerConfig = null;
        this.placeholderSupportedModels = placeholderSupportedModels;
    }

    /**
     * Validator form plus the isParametrized flag, used only by RESULT_FEATURE_DEPENDENCE_PLOT in
     * this list.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, PlaceholderCompatibility placeholderSupportedModels, ModelValidator validator, boolean isParametrized) {
        this(placeholderName, resolutionMethod, placeholderSupportedModels, validator);
        // The field initializer that sets false runs inside the delegated constructor, before its
        // body. This assignment comes after the delegation returns, so the value passed in is the
        // one that stays.
        this.isParametrized = isParametrized;
    }
    
    /**
     * Path shorthand with an explicit compatibility, used by DESIGN_TARGET_NAME,
     * RESULT_THRESHOLD_METRIC_NAME, DESIGN_TIME_VARIABLE_NAME and
     * DESIGN_FORECAST_HORIZON_TIME_STEPS_VALUE. The path becomes a SimpleModelExtractorJson, and
     * the four-argument extractor constructor stores it with the given compatibility.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, String jsonPath, PlaceholderCompatibility placeholderSupportedModels) {
        this(placeholderName, resolutionMethod, new SimpleModelExtractorJson(jsonPath), placeholderSupportedModels);
    }
    
    /**
     * Extractor with an explicit compatibility, the usual form for JSON_TEXT and JSON_TABLE
     * constants that apply only to some task kinds, such as PREDICTION, TIMESERIES or
     * BINARY_CLASSIFICATION_NO_PARTITION. The validator and Puppeteer config stay null.
     * TargetValueExtractor is built here with true for the positive-class constant and false for
     * the negative-class constant.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, ModelExtractor<?> extractor, PlaceholderCompatibility placeholderSupportedModels) {
        this.placeholderName = placeholderName;
        this.resolutionMethod = resolutionMethod;
        this.extractor = extractor;
        this.mlFlowModelVersionInfoExtractor = null;
        this.validator = null;
        this.puppeteerConfig = null;
        // The only difference from the three-argument extractor constructor: this compatibility
        // replaces the default ALL.
        this.placeholderSupportedModels = placeholderSupportedModels;
    }
    
    /**
     * PUPPETEER constant with a fixed config and no validator. Examples are the strategy and
     * result text blocks, the confusion-matrix and lift-curve plots, and the time-series forecast
     * charts. The config fixed here wins in getPuppeteerConfig, whatever the task or model.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, PuppeteerConfig puppeteerConfig, PlaceholderCompatibility placeholderSupportedModels) {
        this.placeholderName = placeholderName;
        this.resolutionMethod = resolutionMethod;
        this.extractor = null;
        this.mlFlowModelVersionInfoExtractor = null;
        // No validator is given, so callers that check validator see null and run no extra check
        // for these constants.
        this.validator = null;
        this.puppeteerConfig = puppeteerConfig;
        this.placeholderSupportedModels = placeholderSupportedModels;
    }
    
    /**
     * PUPPETEER constant with neither config nor validator. Every field except name, type and
     * compatibility is null, so the config comes only from PuppeteerConfigResolver. The ROC, PR,
     * density, scatter and calibration plots use it, as do the confusion-matrix, detailed-metrics,
     * chosen-algorithm-details and individual-explanations images and tables.
     */
    private Placeholder(String placeholderName, PlaceholderType resolutionMethod, PlaceholderCompatibility placeholderSupportedModels) {
        this.placeholderName = placeholderName;
        this.resolutionMethod = resolutionMethod;
        this.extractor = null;
        this.mlFlowModelVersionInfoExtractor = null;
        this.validator = null;
        // Null config again routes getPuppeteerConfig through the resolver, which receives this
        // constant so it can tell these otherwise alike entries apart.
        this.puppeteerConfig = null;
        this.placeholderSupportedModels = placeholderSupportedModels;
    }
    
    /**
     * Returns the config fixed at construction when there is one. Otherwise it passes this
     * constant, the task and the model to PuppeteerConfigResolver.resolve, so that choice can
     * depend on all three. The resolved value is not cached: each call resolves again, and
     * whatever the resolver returns is passed through unchanged. Non-PUPPETEER constants also have
     * a null config, so they reach the resolver too if this method is called on them.
     */
    public PuppeteerConfig getPuppeteerConfig(MLTask mlTask, ModelDetailsBase model) {
        // A plain null test, so a fixed config always wins over resolution, even for a task or
        // model the resolver would treat differently.
        if (puppeteerConfig != null) {
            return puppeteerConfig;
        } else {
            return PuppeteerConfigResolver.resolve(this, mlTask, model);
        }
    }

    /**
     * Runs the constant's ModelExtractor on the JsonPath document and the model details, then
     * casts the result to whatever type the caller expects. For example, a String assignment from
     * DESIGN_TARGET_NAME infers T as String. The cast is unchecked, so a wrong T shows up as a
     * ClassCastException at the caller's use of the value, not here. The method requires a
     * constant built with a path or extractor, since the field is null for MLflow and PUPPETEER
     * constants. IOException from the extractor propagates as declared.
     */
    public <T> T extractValue(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        return (T) extractor.extract(documentContext, model);
    }

    /**
     * MLflow counterpart of extractValue: it hands the version info to the private MLflow
     * extractor and casts the result unchecked to the caller's type. Only constants built with the
     * MLflow constructor hold that extractor; for every other constant the field is null.
     * IOException from the extractor propagates unchanged.
     */
    public <T> T extractMlFlowModelVersionInfoValue(MLFlowModelVersionInfo mmvi) throws IOException {
        return (T) mlFlowModelVersionInfoExtractor.extract(mmvi);
    }
    
    /**
     * Checks the given task against this constant's compatibility, passing the key along with the
     * task. The method returns nothing and declares IOException, so a caller learns the outcome
     * only through a thrown exception or some effect inside PlaceholderCompatibility, never
     * through a return value.
     */
    public void supportMLTaskType(MLTask mlTask) throws IOException {
        placeholderSupportedModels.supportMLTaskType(placeholderName, mlTask);
    }
    
    /**
     * Partition check, kept separate from the task check and answered as a boolean. The
     * compatibility receives the task together with the full model identifier. Neither method in
     * this enum calls the other, so a caller that needs both checks must call both.
     */
    public boolean supportPartition(MLTask mlTask, FullModelId fmi) {
        return placeholderSupportedModels.supportPartition(mlTask, fmi);
    }
}
