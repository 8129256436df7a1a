/*
 * Works out the output schemas of prediction scoring and evaluation recipes before they run. Each
 * entry point first resolves the saved model feeding the job's activity. It then builds model
 * details for that model's active version, or for the version an evaluation recipe asks for. The
 * input columns are derived either by running the model's stored preparation script over the input
 * dataset's schema, or from the model's own schema for external MLflow models. Prediction columns
 * chosen by prediction type and payload options are then appended. Evaluation recipes also get a
 * separate metrics schema whose columns depend on the metric and assertion settings.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.core.EvaluationCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.coremodel.ConditionalOutput;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.scoring.exports.SQLPrediction;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PredictionRecipesBasicService {
  /**
   * Spring-injected collaborators: datasetsDAO turns flow datasets into their definitions,
   * variablesService expands project variables, and transactionService opens the read transaction
   * used to look up recipes and datasets.
   */
  @Autowired protected DatasetsDAO datasetsDAO;
  @Autowired private VariablesService variablesService;
  @Autowired protected TransactionService transactionService;
  private final static DKULogger logger = DKULogger.getLogger("dku.analysis.flow");

  public static final String OVERRIDE_INFO_COL = "override";
  public static final String UNCERTAINTY_COL = "prediction_uncertainty";
  public static final String PREDICTION_INTERVAL_COL_LOWER = "prediction_interval_lower";
  public static final String PREDICTION_INTERVAL_COL_UPPER = "prediction_interval_upper";
  /**
   * Also used as the prefix of multi-target columns, which become "prediction_<target>".
   */
  private static final String PREDICTION_COL = "prediction";
  /**
   * Column that tells, in per-target metric rows, which target the row describes.
   */
  private static final String MULTI_TARGET_METRIC_IDENTIFIER_COL = "target";

  /**
   * The model version comes from the payload's variable-expanded version id rather than always
   * being the active one, and sampleWeightNeeded is true so the sample weight column is checked
   * against the prepared schema.
   */
  public Schema getEvaluationRecipeOutputSchema_NT(JobActivity activity, EvaluationRecipePayloadParams desc, AuthCtx user) throws Exception {
    final SavedModel sm = getSavedModel(activity);
    String versionId = getModelVersionToUseForEvaluationRecipe(activity, sm, desc);
    PredictionModelDetails details = PredictionResultsReader.makeModelDetails(new FullModelId(sm.projectKey, sm.id, versionId));

    return getScoringOutputSchema_NT(activity, desc, details, sm, true, user);
  }

  /**
   * Scoring always uses the saved model's active version and skips the sample weight check.
   */
  public Schema getScoringRecipeOutputSchema_NT(JobActivity activity, TabularPredictionScoringRecipePayloadParams desc, AuthCtx user) throws Exception {
    final SavedModel sm = getSavedModel(activity);
    PredictionModelDetails details = PredictionResultsReader.makeModelDetails(new FullModelId(sm.projectKey, sm.id, sm.activeVersion));

    return getScoringOutputSchema_NT(activity, desc, details, sm, false, user);
  }

  /**
   * The prepared schema is computed by the private overload, which reads the preparation script of
   * sm's active version even when details describe another version.
   */
  public Schema getScoringOutputSchema_NT(JobActivity activity, TabularPredictionScoringRecipePayloadParams desc, PredictionModelDetails details, SavedModel sm,
                                          boolean sampleWeightNeeded, AuthCtx user) throws Exception {
    final Schema actualPreparedSchema = getPreparedSchema_NT(activity, sm, details, user);

    // The weight check runs only for classical and multi-target regression details; the
    // multi-target branch needs an evaluation payload, and all other model kinds are not checked.
    if (sampleWeightNeeded && details instanceof ClassicalPredictionModelDetails) {
      ResolvedClassicalPredictionCoreParams coreParams = ((ClassicalPredictionModelDetails) details).coreParams;
      // Evaluation payloads pass their dataset type so the check can depend on what kind of
      // evaluation dataset is used.
      if (desc instanceof EvaluationRecipePayloadParams) {
        coreParams.weight.checkHasSampleWeightColumn(actualPreparedSchema, ((EvaluationRecipePayloadParams) desc).evaluationDatasetType);
      } else {
        coreParams.weight.checkHasSampleWeightColumn(actualPreparedSchema);
      }
    } else if (sampleWeightNeeded && details instanceof MultiTargetRegressionModelDetails multiTargetDetails && desc instanceof EvaluationRecipePayloadParams evaluationDesc) {
      multiTargetDetails.coreParams.weight.checkHasSampleWeightColumn(actualPreparedSchema, evaluationDesc.evaluationDatasetType);
    }
    return getBaseScoringOutputSchema(actualPreparedSchema, desc, details, sm);
  }

  public Schema getPreparedSchema_NT(JobActivity activity, AuthCtx user) throws Exception {
    final SavedModel sm = getSavedModel(activity);
    PredictionModelDetails details = PredictionResultsReader.makeModelDetails(new FullModelId(sm.projectKey, sm.id, sm.activeVersion));
    return getPreparedSchema_NT(activity, sm, details, user);
  }

  /**
   * Gathers the facts it needs from the job graph inside one read transaction: whether this is an
   * evaluation, whether input checks are skipped, the input dataset and the output dataset type.
   * It then infers the prepared schema outside the transaction.
   */
  private Schema getPreparedSchema_NT(JobActivity activity, SavedModel sm, ModelDetailsBase details, AuthCtx user) throws Exception {
    final String outputDatasetType;
    boolean skipInputChecks = false;
    boolean isScoringForEvaluation = false;
    Dataset inputDataset;

    try (Transaction t = transactionService.beginRead()) {
      RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
      if (subgraph.getRecipe().getId() != null) {
        // the recipe is stored: read its definition to detect evaluation recipes
        RecipesDAO recipesDAO = SpringUtils.getBean(RecipesDAO.class);
        // The stored recipe is looked up by project key and id; its payload is then fetched by the
        // recipe's name.
        SerializedRecipe sr = recipesDAO.getOrNull(subgraph.getRecipe().getProjectKey(), subgraph.getRecipe().getId());
        if (sr.type.equals(PredictionRecipesMeta.EVALUATION_META.getType())) {
          isScoringForEvaluation = true;
          String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
          EvaluationRecipePayloadParams desc = JSON.parse(payload, EvaluationRecipePayloadParams.class);

          // Checks are skipped for any detected type other than CLASSIC, including a null
          // detection result.
          skipInputChecks = desc.evaluationDatasetTypeDetected != EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;
          if (skipInputChecks) {
            logger.debug("Evaluation Recipe configured with an API log dataset as input detected. Will skip input checks.");
          }
        }
      } else {
        // no recipe id: input checks are skipped
        skipInputChecks = true;
      }

      // Exactly one source dataset is expected for the "main" role, and its definition must exist.
      final FlowDataset inputFDS = subgraph.getSingleSourceDatasetForRole("main");
      inputDataset = inputFDS.getMandatory(datasetsDAO);

      FlowDataset outputFDS = null;
      // An output dataset is optional here; when none exists, a null output type is passed on to
      // schema inference.
      if (CollectionUtils.isNotEmpty(subgraph.getTargetDatasetsForRole("main"))) {
        outputFDS = subgraph.getSingleTargetDatasetForRole("main");
        final Dataset outputDataset = outputFDS.getMandatory(datasetsDAO);
        outputDatasetType = outputDataset.getType();
      } else
        outputDatasetType = null;
    }

    SavedModelVersionValidator.checkActiveVersion(sm);
    // The model id is built from the active version, so the MLflow test and schema below concern
    // that version.
    FullModelId fmi = new FullModelId(sm.getProjectKey(), sm.id, sm.activeVersion);

    // For external MLflow models, there is no script to inspect, so just use the model's schema
    if (fmi.isExternalMLflowModelVersion()) {
      Schema schema = fmi.getNonScoredSchema();
      // The model's own schema serves both as the reference schema and as the desired one, since
      // no preparation script is run.
      return ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(details.getPreprocessing(), schema, schema, skipInputChecks, isScoringForEvaluation, activity);
    }

    final File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
    // The preparation script is read from script.json in the active version's folder, and its
    // context project is set to the saved model's project before it is run.
    SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
    script.contextProjectKey = sm.projectKey;
    // Desired schema: what the script would output when applied to the input dataset, given the
    // output dataset type.
    Schema desiredPreparedSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDatasetType, user);
    // Compares against the training split schema, so the result reflects both what the model was
    // trained on and what the input actually yields.
    return ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(details.getPreprocessing(), details.splitDesc.schema, desiredPreparedSchema, skipInputChecks, isScoringForEvaluation, activity);
  }

  /**
   * Shared by the scoring and evaluation entry points: takes the saved model that is the
   * subgraph's source and validates its active version before returning it.
   */
  static SavedModel getSavedModel(JobActivity activity) {
    final FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
    SavedModel sm = fsm.getSavedModel();
    SavedModelVersionValidator.checkActiveVersion(sm);
    return sm;
  }

  public String resolveVersionIdOverrideEvaluationRecipe(String projectKey, EvaluationRecipePayloadParams desc) {
    VariablesContext vc = variablesService.getForProject(projectKey);
    // A null or blank version id becomes an empty string before project variables are expanded, so
    // expand never receives null.
    return vc.expand(StringUtils.defaultIfBlank(desc.modelVersionId, ""));
  }

  private String getModelVersionToUseForEvaluationRecipe(JobActivity activity, SavedModel sm, EvaluationRecipePayloadParams desc) {
    String versionIdOverride = resolveVersionIdOverrideEvaluationRecipe(((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getProjectKey(), desc);
    // The expanded override and the saved model decide the final version id through the validator.
    return SavedModelVersionValidator.getModelVersionToUse(sm, versionIdOverride);
  }

  /**
   * Kept input columns follow the order of keptInputColumns, and an unknown name fails at once.
   * Each prediction column that clashes with an input column replaces it by removal and re-append,
   * so the replacement moves to the end: prepared [prediction, a] plus added [prediction] gives
   * [a, prediction].
   */
  public Schema getBaseScoringOutputSchema(Schema preparedSchema, AbstractPredictionScoringRecipePayloadParams scoring, ModelDetailsBase details, SavedModel sm) {
    Schema outSchema;
    if (scoring.filterInputColumns) {
      outSchema = new Schema();
      for (String colName : scoring.keptInputColumns) {
        SchemaColumn col = preparedSchema.getColumn(colName);
        if (col == null) {
          throw ErrorContext.iaef("Column '%s' is not in input features", colName);
        }
        outSchema.addColumn(col);
      }
    } else {
      outSchema = new Schema(preparedSchema);
    }

    Schema columnsToAdd = getColumnsToAddForPrediction(scoring, details, sm);
    for (SchemaColumn columnToAdd: columnsToAdd.getColumns()) {
      SchemaColumn oldColumn = outSchema.getColumn(columnToAdd.getName());
      if (oldColumn != null) {
        logger.warn("Replacing old column " + JSON.log(oldColumn) + " with scoring output " + JSON.log(columnToAdd));
        outSchema.removeColumn(oldColumn.getName());
      }
      outSchema.addColumn(columnToAdd);
    }
    return outSchema;
  }

  /**
   * Probabilities count as available if the intrinsic perf is proba-aware; for non-MLflow versions
   * the modeling flag can also enable them. When fmi is null only the intrinsic flag is used.
   */
  private boolean hasProbas(FullModelId fmi, ClassicalPredictionModelDetails details) {
    boolean hasProbas = details.iperf != null ? ((ClassificationModelIntrinsicPerf) details.iperf).probaAware : false;
    // external MLflow models only rely on the intrinsic perf flag
    if (fmi != null && !fmi.isExternalMLflowModelVersion()) {
      hasProbas = hasProbas || details.modeling.hasProbabilities();
    }
    return hasProbas;
  }

  /**
   * Builds the prediction columns in a fixed order for each prediction type; that order becomes
   * the order of the output columns. A null prediction type adds no prediction columns, only the
   * optional metadata ones. The id used for the probability test always points at the active
   * version.
   */
  public Schema getColumnsToAddForPrediction(AbstractPredictionScoringRecipePayloadParams scoring_, ModelDetailsBase details_, SavedModel sm) {
    FullModelId fmi = new FullModelId(sm.getProjectKey(), sm.id, sm.activeVersion);
    Schema columnsToAdd = new Schema();
    ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams) details_.getCoreParams();

    if (coreParams.prediction_type != null) {
      switch (coreParams.prediction_type) {
      // Resulting order: proba_* columns, proba_percentile, prediction, conditional outputs,
      // override, explanations.
      case BINARY_CLASSIFICATION:
        ClassicalPredictionModelDetails details = (ClassicalPredictionModelDetails) details_;
        TabularPredictionScoringRecipePayloadParams scoring = (TabularPredictionScoringRecipePayloadParams) scoring_;
        boolean hasProbas = hasProbas(fmi, details);

        if (scoring.outputProbabilities && hasProbas) {
          addProbabilityColumns(columnsToAdd, details.preprocessing.target_remapping);
        }
        boolean isSQLEngine = "SQL".equals(scoring.engineType);  // conditional output and proba percentiles not available for SQL

        if (!isSQLEngine && scoring.outputProbaPercentiles && hasProbas) {
          columnsToAdd.addColumn("proba_percentile", Type.TINYINT);
        }
        columnsToAdd.addColumn(PREDICTION_COL, Type.STRING);

        if (!isSQLEngine && hasProbas) {
          // Each conditional output of the saved model adds a STRING column named after it, but
          // only when probabilities exist and the engine is not SQL.
          for (ConditionalOutput co: sm.conditionalOutputs) {
            columnsToAdd.addColumn(co.name, Type.STRING);
          }
        }
        addOverrideColumn(columnsToAdd, details);
        addExplanations(columnsToAdd, scoring);
        break;
      // Reuses the variables declared in the binary case, since all cases share the switch scope.
      case MULTICLASS:
        details = (ClassicalPredictionModelDetails) details_;
        scoring = (TabularPredictionScoringRecipePayloadParams) scoring_;
        hasProbas = hasProbas(fmi, details);

        // On the SQL engine, probability columns appear only if the algorithm can output
        // multiclass probabilities in SQL.
        boolean notBadSQL = !"SQL".equals(scoring.engineType) || SQLPrediction.canOutputMulticlassProbas(details.modeling.algorithm);
        if (notBadSQL && scoring.outputProbabilities && hasProbas) {
          addProbabilityColumns( columnsToAdd, details.preprocessing.target_remapping);
        }
        columnsToAdd.addColumn(PREDICTION_COL, Type.STRING);
        addOverrideColumn(columnsToAdd, details);
        addExplanations(columnsToAdd, scoring);
        break;

      // Here the explanations column comes before the override column, unlike the classification
      // cases, and the prediction interval columns come last.
      case REGRESSION:
        details = (ClassicalPredictionModelDetails) details_;
        columnsToAdd.addColumn(PREDICTION_COL, Type.FLOAT);
        addExplanations(columnsToAdd, (TabularPredictionScoringRecipePayloadParams) scoring_);
        addOverrideColumn(columnsToAdd, details);
        addConfidenceIntervalsColumns(columnsToAdd, details);
        break;

      // One FLOAT column per target: targets [price, qty] give prediction_price and
      // prediction_qty. No override, explanation or interval columns are added.
      case MULTI_TARGET_REGRESSION:
        var multiTargetDetails = (MultiTargetRegressionModelDetails) details_;
        for (String targetVariable : multiTargetDetails.coreParams.multi_target_variables) {
          columnsToAdd.addColumn(PREDICTION_COL + "_" + targetVariable, Type.FLOAT);
        }
        break;

      case DEEP_HUB_IMAGE_CLASSIFICATION:
        var detailsForDeepHubClassification = (DeepHubPredictionModelDetails) details_;
        // Image classification always adds probability columns, whatever the payload's output
        // options say.
        addProbabilityColumns(columnsToAdd, detailsForDeepHubClassification.preprocessing.target_remapping);
        columnsToAdd.addColumn(PREDICTION_COL, Type.STRING);
        break;

      case DEEP_HUB_IMAGE_OBJECT_DETECTION:
        columnsToAdd.addColumn(PREDICTION_COL, Type.STRING);
        break;

      case TIMESERIES_FORECAST:
        columnsToAdd.addColumn("forecast", Type.DOUBLE);
        TimeseriesForecastingModelDetails forecastDetails = (TimeseriesForecastingModelDetails) details_;
        TabularPredictionScoringRecipePayloadParams scoringParams = (TabularPredictionScoringRecipePayloadParams) scoring_;

        if (scoringParams.outputProbabilities && forecastDetails.modeling.hasProbabilities()) {
          // Locale.ENGLISH fixes the decimal separator to a dot, which is then removed: 0.05
          // formats as "0.05" and gives quantile_005, and 0.9 gives quantile_09. At most four
          // decimals are kept.
          DecimalFormat df = new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
          for (Double quantile : forecastDetails.coreParams.quantilesToForecast) {
            columnsToAdd.addColumn("quantile_" + df.format(quantile).replace(".", ""), Type.DOUBLE);
          }
        }
        break;


      case CAUSAL_BINARY_CLASSIFICATION:
      case CAUSAL_REGRESSION:
        final CausalPredictionModelDetails causalDetails = (CausalPredictionModelDetails) details_;
        final TabularPredictionScoringRecipePayloadParams causalScoring = (TabularPredictionScoringRecipePayloadParams) scoring_;

        // Multi-valued means multi-treatment is enabled and more than two treatment values exist;
        // with exactly two, a single effect column is used.
        boolean isMultiValueTreatment = causalDetails.coreParams.enable_multi_treatment && causalDetails.coreParams.treatment_values.size() > 2;

        if (isMultiValueTreatment) {
          // add uplift columns (one per treatment value)
          for (String treatment : causalDetails.coreParams.treatment_values) {
            // The control value gets no effect column: values [ctrl, A, B] with control ctrl give
            // predicted_effect_A and predicted_effect_B, then predicted_best_treatment.
            if (treatment.equals(causalDetails.coreParams.control_value)) {
              continue;
            }
            if (treatment.equals("") && causalDetails.preprocessing.drop_missing_treatment_values) {
              continue;
            }
            columnsToAdd.addColumn("predicted_effect_" + treatment, Type.FLOAT);
          }

          // add "best recommended treatment" column
          columnsToAdd.addColumn("predicted_best_treatment", Type.STRING);
        } else {
          columnsToAdd.addColumn("predicted_effect", Type.FLOAT);
        }

        // Propensity columns need both the payload flag and propensity modeling enabled on the
        // model.
        if (causalScoring.computePropensity && causalDetails.modeling.propensityModeling.enabled) {
          if (causalDetails.coreParams.enable_multi_treatment && causalDetails.coreParams.treatment_values.size() > 2) {
            // add propensity columns (one per treatment value)
            for (String treatment : causalDetails.coreParams.treatment_values) {
              if (treatment.equals("") && causalDetails.preprocessing.drop_missing_treatment_values) {
                continue;
              }
              columnsToAdd.addColumn("propensity_" + treatment, Type.FLOAT);
            }
          } else {
            columnsToAdd.addColumn("propensity", Type.FLOAT);
          }
        }

        if (causalScoring.assignTreatment && !isMultiValueTreatment) {
          // recommend Treatment Assignment for each row of the input dataframe
          // (only for models with 2 treatment groups : 1 treated, 1 control)
          columnsToAdd.addColumn("treatment_recommended", Type.BOOLEAN);
        }
        addExplanations(columnsToAdd, causalScoring);
        break;


      // Any other prediction type is rejected rather than given an empty set of prediction
      // columns.
      default:
        throw new IllegalArgumentException("Unsupported prediction type: " + coreParams.prediction_type);
      }
    }

    // Metadata columns come after all type-specific columns, and are added even when the
    // prediction type is null.
    if (scoring_.outputModelMetadata) {
      // add new model metadata columns
      for (SchemaColumn col : ScoringRecipeUtils.ModelMetadataUtils.getModelMetadataSchemaColumns()){
        columnsToAdd.addColumn(col);
      }
    }

    return columnsToAdd;
  }

  private void addOverrideColumn(Schema columnsToAdd, ClassicalPredictionModelDetails details) {
    // Only classical details with overrides configured get the override column.
    if (details.overridesParams != null && details.overridesParams.hasOverrides()) {
      columnsToAdd.addColumn(OVERRIDE_INFO_COL, Type.STRING);
    }
  }

  private void addConfidenceIntervalsColumns(Schema columnsToAdd, ClassicalPredictionModelDetails details) {
    // Interval bounds are typed STRING.
    if (details.coreParams.isPredictionIntervalEnabled()) {
      columnsToAdd.addColumn(PREDICTION_INTERVAL_COL_LOWER, Type.STRING);
      columnsToAdd.addColumn(PREDICTION_INTERVAL_COL_UPPER, Type.STRING);
    }
  }

  /**
   * Column order: timeseries identifiers, target identifier, date, standard metrics, custom
   * metrics with a "custom_" prefix, custom evaluation metrics under their own names, assertion
   * columns, then the overrides metrics column. The version is chosen the same way as for the
   * evaluation output schema.
   */
  public Schema getEvaluationRecipeMetricsSchema_NT(JobActivity activity, EvaluationRecipePayloadParams params, AuthCtx authCtx) throws Exception {
    final Schema schema = new Schema();
    final SavedModel sm = getSavedModel(activity);
    final String versionId = getModelVersionToUseForEvaluationRecipe(activity, sm, params);
    final FullModelId fmi = new FullModelId(sm.projectKey, sm.id, versionId);
    final PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);

    addTimeseriesMetricsIdentifierColumnsIfRelevant(fmi, sm, schema, params, authCtx, activity);
    addMultiTargetRegressionMetricsIdentifierColumnsIfRelevant(fmi, schema, params);

    schema.addColumn(new SchemaColumn("date", Type.DATE));

    for (String s : params.metrics) {
      schema.addColumn(new SchemaColumn(s, Type.DOUBLE));
    }
    for (String customMetricName : params.getCustomMetrics()) {
      schema.addColumn(new SchemaColumn("custom_" + customMetricName, Type.DOUBLE));
    }
    for (EvaluationCustomEvaluationMetric m: params.customEvaluationMetrics) {
      schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
    }

    if (params.computeAssertions) {
      schema.addColumn("passingAssertionsRatio", Type.DOUBLE);
      schema.addColumn("assertionsMetrics", Type.STRING);
    }

    addOverridesMetricsColumnIfRelevant(schema, details);

    logger.infoV("Metrics schema: %s", schema);
    return schema;
  }

  /**
   * Only for DSS-managed models whose resolved core params are time series forecasting and when
   * per-timeseries metrics are requested. Each identifier column is copied with its type from the
   * prepared schema, which is computed for the active version; a missing identifier fails.
   */
  private void addTimeseriesMetricsIdentifierColumnsIfRelevant(FullModelId fmi, SavedModel sm, Schema schema, EvaluationRecipePayloadParams params, AuthCtx authCtx, JobActivity activity)
    throws Exception {
    if (SavedModel.SavedModelType.DSS_MANAGED.equals(sm.savedModelType)) {
      ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
      if (coreParams instanceof ResolvedTimeseriesForecastingCoreParams rtfcp && params.computePerTimeseriesMetrics) {
        Schema preparedSchema = getPreparedSchema_NT(activity, authCtx);
        for (String timeseriesIdentifier : rtfcp.timeseriesIdentifiers) {
          final SchemaColumn col = preparedSchema.getColumn(timeseriesIdentifier);
          if (col == null) {
            throw ErrorContext.iaef("Column '%s' is not in input features, but required to compute per-timeseries metrics", timeseriesIdentifier);
          }
          schema.addColumn(col);
        }
      }
    }
  }

  /**
   * Adds the STRING target column when the resolved core params are multi-target and per-target
   * metrics are requested.
   */
  static void addMultiTargetRegressionMetricsIdentifierColumnsIfRelevant(FullModelId fmi, Schema schema, EvaluationRecipePayloadParams params)
    throws IOException {
    ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
    if (coreParams instanceof ResolvedMultiTargetPredictionCoreParams && params.computePerTargetMetrics) {
      schema.addColumn(new SchemaColumn(MULTI_TARGET_METRIC_IDENTIFIER_COL, Type.STRING));
    }
  }

  private void addOverridesMetricsColumnIfRelevant(Schema schema, PredictionModelDetails details) {
    // Only classical details with overrides configured add the overridesMetrics STRING column.
    if (details instanceof ClassicalPredictionModelDetails classicalDetails) {
      if (classicalDetails.overridesParams != null && classicalDetails.overridesParams.hasOverrides()) {
        schema.addColumn("overridesMetrics", Type.STRING);
      }
    }
  }

  /**
   * One DOUBLE column per remapped class, named from its source value and kept in list order:
   * classes yes and no give proba_yes and proba_no.
   */
  private void addProbabilityColumns(Schema columnsToAdd, List<PredictionPreprocessingParams.MappingValue> targetRemapping) {
    for (PredictionPreprocessingParams.MappingValue targetClass : targetRemapping) {
      columnsToAdd.addColumn("proba_" + targetClass.sourceValue, Type.DOUBLE);
    }
  }

  private void addExplanations(Schema columnsToAdd, TabularPredictionScoringRecipePayloadParams scoring) {
    // Needs both the payload flag and a backend that supports explanations.
    if (scoring.outputExplanations && scoring.backendType.supportsExplanations()) {
      columnsToAdd.addColumn("explanations", Type.STRING);
    }
  }
}
