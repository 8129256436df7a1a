/*
 * Declares the recipe metadata for four ML recipe types: prediction training, prediction scoring,
 * evaluation and standalone evaluation. The framework reads each as a shared singleton to learn
 * the recipe's type string, params class, runner, status computer, role layout and how Spark
 * settings sit inside its JSON payload. Roles flagged as payload-dependent in getRecipeDesc are
 * settled later by the isInput/isOutputRoleAvailableForPayload methods, which parse the payload.
 * Scoring and evaluation also build column-level lineage: they load the model's details, replay
 * its training script through shaker lineage, then link preprocessed features to prediction or
 * metric columns. Every Spark setter parses the payload, mutates it and re-serializes it, so
 * callers must keep the returned string.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.ml.EvaluationRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.StandaloneEvaluationRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.prediction.PredictionTrainingRecipeStatusComputer;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.pipeline.PredictionScoringRecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.MLRecipeDataLineage;
import com.daltetra.dip.recipes.MetaWithFixedCodeEnv;
import com.daltetra.dip.recipes.MetaWithModelCodeEnv;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithFixedCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Holds only static members: a set of prediction types, the four recipe meta classes and one
 * shared instance of each.
 */
public class PredictionRecipesMeta {

    /**
     * Prediction types for which an evaluation store output can be offered. It is read through
     * supportsEvaluationStore, which EvaluationRecipeMeta uses to decide whether its
     * evaluationStore output role is available.
     */
    private static final Set<PredictionMLTask.PredictionType> PREDICTION_TYPES_SUPPORTING_EVALUATION_STORE = Set.of(
            PredictionMLTask.PredictionType.BINARY_CLASSIFICATION,
            PredictionMLTask.PredictionType.REGRESSION,
            PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION,
            PredictionMLTask.PredictionType.MULTICLASS,
            PredictionMLTask.PredictionType.TIMESERIES_FORECAST);

    /**
     * Private constructor, so the class is never instantiated and is reached only through its
     * static members.
     */
    private PredictionRecipesMeta() {
    }

    /**
     * A null type yields false here because of the explicit check, not through Set.contains. For
     * example, REGRESSION gives true, and any type missing from the set gives false.
     */
    public static boolean supportsEvaluationStore(final PredictionMLTask.@Nullable PredictionType predictionType) {
        return predictionType != null && PREDICTION_TYPES_SUPPORTING_EVALUATION_STORE.contains(predictionType);
    }

    /**
     * Training recipe metadata: its output is a model rather than a dataset, and it runs in a
     * fixed Python code env whose params are found through getCodeEnvBearingParamsClass.
     */
    public static class TrainingRecipeMeta extends RecipeMeta implements MetaWithFixedCodeEnv {

        @Override
        public Class<? extends RecipeParams> paramsClass() {
            return ContainerRecipeParams.class;
        }

        @Override
        public String getType() {
            return "prediction_training";
        }

        @Override
        public RecipeRunner buildRunner(JobActivity activity) {
            return new PredictionTrainingRecipeProxyRunner(activity);
        }

        @Override
        public boolean isInputRoleAvailableForPayload(RecipeDesc.IORoleDef role, String payload) {
            // The payload must be non-null; the assert checks this only when JVM assertions are
            // enabled.
            assert payload != null;
            final AbstractPredictionTrainingRecipePayloadParams trainingRecipePayload =
                    JSON.parse(payload, AbstractPredictionTrainingRecipePayloadParams.class);
            // Handles only "data" and "test", the two roles marked availabilityDependsOnPayload in
            // getRecipeDesc. Any other role name throws, so a new payload-dependent role needs a
            // case here.
            switch (role.name) {
                case "data" :
                    // The data folder role is offered only when the payload sets
                    // needsInputDataFolder.
                    return trainingRecipePayload.needsInputDataFolder;
                case "test" :
                    // The test dataset is needed only when the split policy is
                    // EXPLICIT_FILTERING_TWO_DATASETS; any other ttPolicy gives false. Calling
                    // equals on the constant means a null ttPolicy also gives false.
                    return SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS.equals(trainingRecipePayload.splitParams.ttPolicy);
                default     :
                    throw new IllegalArgumentException(String.format("Rules for availability of input role %s not implemented", role.name));
            }
        }

        @Override
        public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
            // NONE because the only output is a model, so no output dataset schema is computed.
            return RecipeMeta.OutputSchemaComputability.NONE;
        }

        @Override
        public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
            return new PredictionTrainingRecipeStatusComputer(recipe, payload);
        }

        @Override
        public RecipeDesc getRecipeDesc() {
            // Starts from the base descriptor, appends the payload-dependent data and test input
            // roles, then reconfigures output role 0 as the model.
            RecipeDesc desc = RecipeDesc.newSisoDesc("prediction training", null);

            final RecipeDesc.IORoleDef dataRole = RecipeDesc.IORoleDef.newUnaryRequiredFolder("data", "Data");
            // according to recipe payload, input data dataset/folder can be required or not
            dataRole.availabilityDependsOnPayload = true;
            desc.inputRoles.add(dataRole);

            final RecipeDesc.IORoleDef testDatasetInput = RecipeDesc.IORoleDef.newUnaryRequiredDataset("test", "Test");
            // according to recipe payload, test dataset can be required or not
            testDatasetInput.availabilityDependsOnPayload = true;
            desc.inputRoles.add(testDatasetInput);

            // output role 0 is the model
            final RecipeDesc.IORoleDef model = desc.outputRoles.get(0).withEditable(false, false);
            model.acceptsDataset = false;
            model.acceptsMLModel = true;

            // Training recipes are marked as not copiable.
            desc.copiable = false;

            return desc;
        }

        @Override
        public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
            return new RecipeMeta.RecipeCategoryFlags().withML();
        }

        @Override
        public boolean hasJsonPayload() {
            return true;
        }

        @Override
        public SparkOverrideConfig getSparkConf(final SerializedRecipe sr, final String payload) {
            // The payload is parsed as the abstract training params; the concrete subclass decides
            // whether Spark settings exist.
            final var params = (AbstractPredictionTrainingRecipePayloadParams) JSON.parse(payload,
                    AbstractPredictionTrainingRecipePayloadParams.class);

            // Only the classical subclass holds sparkParams, so other payloads fall through to the
            // default config below.
            if (params instanceof ClassicalPredictionTrainingRecipePayloadParams classicalParams) {
                return classicalParams.sparkParams.sparkConf;
            }

            // Only classical training params carry a Spark configuration
            return SparkOverrideConfig.defaultNotOverriden();
        }

        @Override
        public String setSparkConf(final SerializedRecipe sr, final String payload, final SparkOverrideConfig config) {
            final var params = (AbstractPredictionTrainingRecipePayloadParams) JSON.parse(payload,
                    AbstractPredictionTrainingRecipePayloadParams.class);

            // For non-classical payloads the config is ignored, and the payload is re-serialized
            // with no other change.
            if (params instanceof ClassicalPredictionTrainingRecipePayloadParams classicalParams) {
                classicalParams.sparkParams.sparkConf = config;
            }

            // The result is a fresh JSON string; the caller must store it, because the input
            // payload string is left as it was.
            return JSON.json(params);
        }

        @Override
        public String setSparkEngine(final SerializedRecipe sr, final String payload, final AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
            final var params = (AbstractPredictionTrainingRecipePayloadParams) JSON.parse(payload,
                    AbstractPredictionTrainingRecipePayloadParams.class);

            if (params instanceof ClassicalPredictionTrainingRecipePayloadParams classicalParams) {
                // Same rule as setSparkConf: only classical params accept an execution engine, and
                // other payloads are returned re-serialized.
                classicalParams.sparkParams.sparkExecutionEngine = executionEngine;
            }
            return JSON.json(params);
        }

        @Override
        public CodeEnvModel.EnvLang getEnvLang() {
            return CodeEnvModel.EnvLang.PYTHON;
        }

        @Override
        public Class<? extends ParamsWithFixedCodeEnv> getCodeEnvBearingParamsClass() {
            // The framework reads the fixed code env from the training payload parsed into this
            // class.
            return AbstractPredictionTrainingRecipePayloadParams.class;
        }

        @Override
        public Set<String> underlyingConnectionNames(SerializedRecipe serializedRecipe, @Nullable String payload) {
            // Connections come only from the preprocessing section of the training payload.
            final var params = (AbstractPredictionTrainingRecipePayloadParams) JSON.parse(payload, AbstractPredictionTrainingRecipePayloadParams.class);
            return params.getPreprocessing().getUsedConnections();
        }

        @Override
        public RecipePayloadParams remapConnections(SerializedRecipe serializedRecipe, @Nullable String payload, Map<String, String> replacements) {
            final var params = (AbstractPredictionTrainingRecipePayloadParams) JSON.parse(payload, AbstractPredictionTrainingRecipePayloadParams.class);
            // Rewrites connection names in place on the parsed params and returns the params
            // object itself, not a JSON string as the Spark setters do.
            params.getPreprocessing().remapConnections(replacements);
            return params;
        }
    }

    /**
     * Shared singleton for the prediction_training type.
     */
    public static final TrainingRecipeMeta TRAINING_META = new TrainingRecipeMeta();

    /**
     * Scoring recipe metadata: it takes a model and an input dataset, writes one output dataset,
     * runs in the model's code env and computes column lineage from features to prediction
     * columns.
     */
    public static class ScoringRecipeMeta extends RecipeMeta implements MetaWithModelCodeEnv, MLRecipeDataLineage {

        @Override
        public Class<? extends RecipeParams> paramsClass() {
            return ContainerRecipeParams.class;
        }

        @Override
        public String getType() {
            return "prediction_scoring";
        }

        @Override
        public RecipeRunner buildRunner(JobActivity activity) {
            return new PredictionScoringRecipeProxyRunner(activity);
        }

        @Override
        public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
            // RELIABLE_DYNAMIC goes together with buildSchemaComputer below, which builds the
            // output schema when needed.
            return RecipeMeta.OutputSchemaComputability.RELIABLE_DYNAMIC;
        }

        @Override
        public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
            return new PredictionScoringRecipeSchemaComputer(authCtx, activity);
        }

        @Override
        public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String paylod) throws Exception {
            return new PredictionScoringRecipeStatusComputer(recipe, paylod);
        }

        @Override
        public RecipeDesc getRecipeDesc() {
            // The base descriptor supplies the main input and output roles; the model role and the
            // payload-dependent data folder are appended after them.
            RecipeDesc desc = RecipeDesc.newSisoDesc("prediction scoring", null);
            desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredMLModel("model", "Model"));
            final RecipeDesc.IORoleDef dataRole =
                    RecipeDesc.IORoleDef.newUnaryRequiredFolder("data", "Data");
            // according to recipe payload, input data dataset/folder can be required or not
            dataRole.availabilityDependsOnPayload = true;
            desc.inputRoles.add(dataRole);
            // Multi-engine, so the engine can be changed via setEngine, which writes engineType
            // into the payload.
            desc.isMultiEngine = true;
            return desc;
        }

        @Override
        public boolean isInputRoleAvailableForPayload(RecipeDesc.IORoleDef role, final String payload) {
            assert payload != null;
            final AbstractPredictionScoringRecipePayloadParams scoringRecipePayload =
                    JSON.parse(payload, AbstractPredictionScoringRecipePayloadParams.class);
            // Only the data role depends on the payload here; any other role name throws.
            switch (role.name) {
                case "data" :
                    return scoringRecipePayload.needsInputDataFolder;
                default     :
                    throw new IllegalArgumentException(String.format("Rules for availability of input role %s not implemented", role.name));
            }
        }

        @Override
        public RecipeCreator buildCreator(AuthCtx authCtx) {
            return new PredictionScoringRecipeCreator(authCtx, this);
        }

        @Override
        public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
            return new RecipeMeta.RecipeCategoryFlags().withML();
        }

        @Override
        public boolean hasJsonPayload() {
            return true;
        }

        @Override
        public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
            // Spark settings are read from the tabular scoring params, the subclass that holds
            // sparkParams and engineType.
            final var params = (TabularPredictionScoringRecipePayloadParams) JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
            return params.sparkParams.sparkConf;
        }

        @Override
        public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
            final var params = (TabularPredictionScoringRecipePayloadParams) JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
            params.sparkParams.sparkConf = config;
            return JSON.json(params);
        }

        @Override
        public String setEngine(SerializedRecipe sr, String payload, String engine) {
            final var params = (TabularPredictionScoringRecipePayloadParams) JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
            // The engine is stored as a plain string in engineType and the payload is
            // re-serialized.
            params.engineType = engine;
            return JSON.json(params);
        }

        @Override
        public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
            final var params = (TabularPredictionScoringRecipePayloadParams) JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
            params.sparkParams.sparkExecutionEngine = executionEngine;
            return JSON.json(params);
        }

        @Override
        public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe, String payload, RecipePipelineHelper.PipelineType pipelineType,
                AuthCtx authCtx, JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
            // Wraps the recipe and payload in the scoring pipeline helper, passing the CDE
            // compatibility service along.
            return new PredictionScoringRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
        }

        @Override
        public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors,
                String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
            // Returns empty lineage when there is no input dataset, no output dataset or no saved
            // model. This check runs before the argument checks below, so an incomplete graph
            // never throws.
            if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty() || predecessors.savedModels.isEmpty()) {
                return new RecipeLineage();
            }
            // Checks the predecessors through checkInputArguments, passing "Scoring" as the recipe
            // label.
            checkInputArguments(predecessors, "Scoring");

            // Exactly one output dataset is allowed; any other count throws
            // IllegalArgumentException.
            Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Scoring recipe can have only one output dataset");

            // Only the first saved model is used, and lineage is computed against its active
            // version.
            SavedModel savedModel = predecessors.savedModels.get(0);
            FullModelId fmid = new FullModelId(savedModel.projectKey, savedModel.id, savedModel.activeVersion);
            // findFirst takes the first entry in the map's iteration order, which only makes sense
            // when there is one input dataset.
            SerializedDataset inputDataset = predecessors.datasetsByFullName.values().stream().findFirst().get();
            SerializedDataset outputDataset = successors.datasetsByFullName.values().stream().findFirst().get();

            PredictionRecipesBasicService predictionService = new PredictionRecipesBasicService();
            PredictionModelDetails details;
            Schema predictionOutputColumns;
            ResolvedPreprocessingParams preprocessingParams;

            // Any failure while loading model details, the prediction columns or the preprocessing
            // params is wrapped in a CodedRuntimeException with ERR_RECIPE_DATA_LINEAGE_FAILED.
            try {
                details = PredictionResultsReader.makeModelDetails(fmid);
                TabularPredictionScoringRecipePayloadParams params = JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
                // The prediction columns depend on the payload, the model details and the saved
                // model together.
                predictionOutputColumns = predictionService.getColumnsToAddForPrediction(params, details, savedModel);
                preprocessingParams = fmid.getResolvedPreprocessingParams();
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Scoring Recipe: Failed to fetch model params and details", e);
            }

            return getRecipeLineage(inputDataset, outputDataset, predictionOutputColumns, details, preprocessingParams);
        }

        /**
         * Public overload that takes objects that are already resolved, so lineage can be computed
         * without a model lookup. It mutates predictionOutputColumns by removing metadata columns.
         */
        public RecipeLineage getRecipeLineage(SerializedDataset inputDataset, SerializedDataset outputDataset, Schema predictionOutputColumns,
                PredictionModelDetails details, ResolvedPreprocessingParams preprocessingParams) {
            String inputDatasetName = inputDataset.getFullName();
            String outputDatasetName = outputDataset.getFullName();
            DatasetPairLineage datasetPairLineage = new DatasetPairLineage(inputDatasetName, inputDataset.getSchema(), outputDatasetName, outputDataset.getSchema());
            // Direct column relations are set up first, then refined by the script replay below.
            datasetPairLineage.initializeDirectColumnRelations();
            RecipeLineage recipeLineage = new RecipeLineage(inputDatasetName, outputDatasetName, datasetPairLineage);

            // Compute intermediate script lineage
            ShakerRecipeMeta shakerMeta = new ShakerRecipeMeta();
            try {
                // Replays the steps of the script the model was trained with, so relations account
                // for columns that script creates or changes. The lineage it returns replaces the
                // initial one.
                recipeLineage = shakerMeta.getRecipeLineageFromSteps(details.trainedWithScript.steps, recipeLineage);
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Scoring Recipe: Failed to compute script lineage", e);
            }

            // Model metadata columns are dropped from the prediction columns so that features are
            // never linked to them.
            List<SchemaColumn> metadataColumns = ScoringRecipeUtils.ModelMetadataUtils.getModelMetadataSchemaColumns();
            for (SchemaColumn column: metadataColumns) {
                predictionOutputColumns.removeColumn(column.getName());
            }
            // Read after the script replay because recipeLineage was replaced; the lambda below
            // needs this effectively final reference.
            DatasetPairLineage finalDatasetPairLineage = recipeLineage.getDatasetPairLineage(inputDatasetName, outputDatasetName);

            for (Map.Entry<String, FeaturePreprocessingParams> entry : preprocessingParams.per_feature.entrySet()) {
                String featureName = entry.getKey();
                FeaturePreprocessingParams featurePreprocessingParams = entry.getValue();
                // A feature is linked only if shouldIncludeInLineage accepts it and the feature
                // name is among the pair's output columns. Each accepted feature then gets a
                // factorized relation to every remaining prediction column; for example, features
                // a and b with columns prediction and proba_x give four relations.
                if (shouldIncludeInLineage(featurePreprocessingParams, details) && recipeLineage.getDatasetPairLineage(inputDatasetName, outputDatasetName).getOutputColumns().contains(featureName)) {
                    predictionOutputColumns.columns.forEach(col -> finalDatasetPairLineage.addFactorizedColumnRelations(featureName, col.getName()));
                }
            }

            // Called last, once all relations have been added.
            recipeLineage.keepValidRelations();
            return recipeLineage;
        }

    }

    /**
     * Shared singleton for the prediction_scoring type.
     */
    public static final ScoringRecipeMeta SCORING_META = new ScoringRecipeMeta();

    /**
     * Evaluation recipe metadata: it scores an evaluation dataset with a model and can write a
     * main output dataset, a metrics dataset and an evaluation store. Lineage is computed
     * separately for each output dataset present.
     */
    public static class EvaluationRecipeMeta extends RecipeMeta implements MetaWithModelCodeEnv, MLRecipeDataLineage {

        @Override
        public Class<? extends RecipeParams> paramsClass() {
            return ContainerRecipeParams.class;
        }

        @Override
        public String getType() {
            return "evaluation";
        }

        @Override
        public RecipeRunner buildRunner(JobActivity activity) {
            return new PredictionEvaluationRecipeProxyRunner(activity);
        }

        @Override
        public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
            return RecipeMeta.OutputSchemaComputability.RELIABLE_DYNAMIC;
        }

        @Override
        public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
            return new EvaluationRecipeSchemaComputer(authCtx, activity);
        }

        @Override
        public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) throws Exception {
            return new EvaluationRecipeStatusComputer(recipe, payload);
        }

        @Override
        public boolean isInputRoleAvailableForPayload(RecipeDesc.IORoleDef role, final String payload) {
            assert payload != null;
            final AbstractPredictionScoringRecipePayloadParams evaluationRecipePayload =
                    JSON.parse(payload, AbstractPredictionScoringRecipePayloadParams.class);
            // Only the data role depends on the payload. Any other role name returns true instead
            // of throwing, unlike the scoring recipe.
            if ("data".equals(role.name))
                return evaluationRecipePayload.needsInputDataFolder;
            return true;
        }

        @Override
        public boolean isOutputRoleAvailableForPayload(RecipeDesc.IORoleDef role, final String payload) {
            assert payload != null;
            final AbstractPredictionScoringRecipePayloadParams evaluationRecipePayload =
                    JSON.parse(payload, AbstractPredictionScoringRecipePayloadParams.class);
            switch (role.name) {
                case "evaluationStore":
                    // A payload with no prediction type keeps the store available. This check must
                    // come first, because supportsEvaluationStore returns false for null.
                    if ((evaluationRecipePayload.predictionType == null)) {
                        return true;
                    }
                    return PredictionRecipesMeta.supportsEvaluationStore(evaluationRecipePayload.predictionType);
                default: // No other role with a payload dep
                    throw new IllegalArgumentException(String.format("Rules for availability of output role %s not implemented", role.name));
            }
        }

        @Override
        public RecipeDesc getRecipeDesc() {
            // Built with the plain constructor rather than newSisoDesc, so all three input and
            // three output roles are added explicitly.
            RecipeDesc desc = new RecipeDesc("evaluation", null);
            desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredDataset("main", "Evaluation Dataset"));
            desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryRequiredMLModel("model", "Model"));

            final RecipeDesc.IORoleDef dataRole =
                    RecipeDesc.IORoleDef.newUnaryRequiredFolder("data", "Data");
            // according to recipe payload, input data dataset/folder can be required or not
            dataRole.availabilityDependsOnPayload = true;
            desc.inputRoles.add(dataRole);

            desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("main", "Output Dataset"));
            desc.outputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("metrics", "Metrics"));

            // The evaluation store output is payload-dependent and is settled in
            // isOutputRoleAvailableForPayload.
            final RecipeDesc.IORoleDef mes = RecipeDesc.IORoleDef.newUnaryModelEvaluationStore("evaluationStore", "Evaluation store");
            mes.availabilityDependsOnPayload = true;
            desc.outputRoles.add(mes);

            return desc;
        }

        @Override
        public RecipeCreator buildCreator(AuthCtx authCtx) {
            return new EvaluationRecipeCreator(authCtx, this);
        }

        @Override
        public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
            return new RecipeMeta.RecipeCategoryFlags().withML();
        }

        @Override
        public boolean hasJsonPayload() {
            return true;
        }

        @Override
        public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
            final EvaluationRecipePayloadParams params = (EvaluationRecipePayloadParams) JSON.parse(payload, EvaluationRecipePayloadParams.class);
            return params.sparkParams.sparkConf;
        }

        @Override
        public String setSparkConf(SerializedRecipe sr, final String payload, final SparkOverrideConfig config) {
            final EvaluationRecipePayloadParams params = (EvaluationRecipePayloadParams) JSON.parse(payload, EvaluationRecipePayloadParams.class);
            params.sparkParams.sparkConf = config;
            return JSON.json(params);
        }

        @Override
        public String setSparkEngine(SerializedRecipe sr, final String payload, final AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
            final EvaluationRecipePayloadParams params = (EvaluationRecipePayloadParams) JSON.parse(payload, EvaluationRecipePayloadParams.class);
            params.sparkParams.sparkExecutionEngine = executionEngine;
            return JSON.json(params);
        }

        @Override
        public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors, DataLineageService.SerializedGraphNodes successors,
                String payload, AuthCtx authCtx, JobActivity activity, SerializedRecipe serializedRecipe) {
            // Same guard as scoring: an incomplete graph yields empty lineage instead of an error.
            if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty() || predecessors.savedModels.isEmpty()) {
                return new RecipeLineage();
            }
            checkInputArguments(predecessors, "Evaluation");

            // Main and metrics outputs are each optional but limited to one; either may be absent.
            Preconditions.checkArgument(serializedRecipe.getOutputsForRole("main").size() <= 1, "Evaluation recipe can have only one output main dataset");
            Preconditions.checkArgument(serializedRecipe.getOutputsForRole("metrics").size() <= 1, "Evaluation recipe can have only one output metrics dataset");

            SavedModel savedModel = predecessors.savedModels.get(0);
            FullModelId fmid = new FullModelId(savedModel.projectKey, savedModel.id, savedModel.activeVersion);
            SerializedDataset inputDataset = predecessors.datasetsByFullName.values().stream().findFirst().get();

            // Parsed outside the try block, so a payload parse failure is not wrapped in the
            // lineage error code.
            EvaluationRecipePayloadParams params = JSON.parse(payload, EvaluationRecipePayloadParams.class);
            SerializedDataset outputMainDataset = null;
            SerializedDataset outputMetricsDataset = null;

            PredictionRecipesBasicService predictionService = new PredictionRecipesBasicService();
            PredictionModelDetails details;
            Schema predictionOutputColumns;
            ResolvedPreprocessingParams preprocessingParams;

            try {
                details = PredictionResultsReader.makeModelDetails(fmid);
                predictionOutputColumns = predictionService.getColumnsToAddForPrediction(params, details, savedModel);
                preprocessingParams = fmid.getResolvedPreprocessingParams();
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Evaluation Recipe: Failed to fetch prediction columns", e);
            }

            List<SerializedRecipe.RecipeOutput> metricsOutput = serializedRecipe.getOutputsForRole("metrics");
            List<SerializedRecipe.RecipeOutput> mainOutput = serializedRecipe.getOutputsForRole("main");
            // Output datasets are looked up by the recipe's output refs. If a ref is missing from
            // successors, get returns null and that output is skipped later.
            if (mainOutput.size() == 1) {
                outputMainDataset = successors.datasetsByFullName.get(mainOutput.get(0).ref);
            }
            if (metricsOutput.size() == 1) {
                outputMetricsDataset = successors.datasetsByFullName.get(metricsOutput.get(0).ref);
            }

            // Columns of the main output schema that are listed in params.outputs and not already
            // prediction columns are appended. For example, with outputs [prediction, x] and x in
            // the schema but not yet a prediction column, x is added and also gets feature
            // relations.
            if (outputMainDataset != null) {
                Schema mainDatasetSchema = outputMainDataset.getSchema();
                Set<String> outputMainMLColumns = new HashSet<>(params.outputs);
                for (SchemaColumn schemaColumn : mainDatasetSchema.getColumns()) {
                    if (outputMainMLColumns.contains(schemaColumn.getName()) && !predictionOutputColumns.hasColumn(schemaColumn.getName())) {
                        predictionOutputColumns.addColumn(schemaColumn);
                    }
                }
            }

            return getRecipeLineage(inputDataset, params, outputMainDataset, outputMetricsDataset, predictionOutputColumns, details, preprocessingParams);
        }

        /**
         * Builds lineage with no output dataset at first; the script replay runs once under the
         * (input, null) key, and each output gets its own copy afterwards.
         */
        public RecipeLineage getRecipeLineage(SerializedDataset inputDataset, EvaluationRecipePayloadParams params,
                SerializedDataset outputMainDataset, SerializedDataset outputMetricsDataset, Schema predictionOutputColumns,
                PredictionModelDetails details, ResolvedPreprocessingParams preprocessingParams) {
            String inputDatasetName = inputDataset.getFullName();

            DatasetPairLineage datasetPairLineage = new DatasetPairLineage(inputDatasetName, inputDataset.getSchema(), null, null);
            datasetPairLineage.initializeDirectColumnRelations();
            RecipeLineage recipeLineage = new RecipeLineage(inputDatasetName, null, datasetPairLineage);

            // Compute intermediate script lineage
            ShakerRecipeMeta shakerMeta = new ShakerRecipeMeta();
            try {
                recipeLineage = shakerMeta.getRecipeLineageFromSteps(details.trainedWithScript.steps, recipeLineage);
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Evaluation Recipe: Failed to compute script lineage", e);
            }

            // The intermediate pair under (input, null) is taken out and then deleted, so no
            // null-output entry remains. The two update methods work on copies of it.
            DatasetPairLineage intermediateDatasetPairLineage = recipeLineage.getDatasetPairLineage(inputDatasetName, null);
            recipeLineage.deleteDatasetPairLineage(inputDatasetName, null); // safe, we will use copies

            // Main is handled before metrics; each copies the intermediate pair independently, so
            // the order does not change either result.
            updateOutputMainDatasetLineage(outputMainDataset, preprocessingParams, predictionOutputColumns, details, intermediateDatasetPairLineage, recipeLineage,
                    inputDatasetName);

            updateOutputMetricsDatasetLineage(outputMetricsDataset, preprocessingParams, inputDatasetName, details, intermediateDatasetPairLineage, recipeLineage,
                    params);

            recipeLineage.keepValidRelations();
            return recipeLineage;
        }

        /**
         * Registers a copy of the intermediate pair under (input, main output) and links features
         * to prediction columns, using the same rule as scoring. Does nothing when there is no
         * main output.
         */
        private void updateOutputMainDatasetLineage(SerializedDataset outputMainDataset, ResolvedPreprocessingParams preprocessingParams,
                Schema predictionOutputColumns, PredictionModelDetails details, DatasetPairLineage intermediateDatasetPairLineage, RecipeLineage recipeLineage,
                String inputDatasetName) {
            if (outputMainDataset == null) {
                return;
            }
            String outputMainDatasetName = outputMainDataset.getFullName();
            DatasetPairLineage datasetPairLineage = new DatasetPairLineage(intermediateDatasetPairLineage);
            // The output dataset is set on the copy before it is registered, so the lineage stores
            // it under the real output name.
            datasetPairLineage.setOutputDataset(outputMainDatasetName, outputMainDataset.getSchema());
            recipeLineage.setDatasetPairLineage(inputDatasetName, outputMainDatasetName, datasetPairLineage);
            for (Map.Entry<String, FeaturePreprocessingParams> entry : preprocessingParams.per_feature.entrySet()) {
                String featureName = entry.getKey();
                FeaturePreprocessingParams featurePreprocessingParams = entry.getValue();
                // Checks feature membership against this copy's output columns, which come from
                // the replayed script.
                if (shouldIncludeInLineage(featurePreprocessingParams, details) && datasetPairLineage.getOutputColumns().contains(featureName)) {
                    predictionOutputColumns.columns.forEach(col -> datasetPairLineage.addFactorizedColumnRelations(featureName, col.getName()));
                }
            }
        }

        /**
         * Registers a copy of the intermediate pair under (input, metrics output) and links
         * features to metric columns. Does nothing when there is no metrics output.
         */
        private void updateOutputMetricsDatasetLineage(SerializedDataset outputMetricsDataset, ResolvedPreprocessingParams preprocessingParams,
                String inputDatasetName, PredictionModelDetails details, DatasetPairLineage intermediateDatasetPairLineage, RecipeLineage recipeLineage,
                EvaluationRecipePayloadParams params) {
            if (outputMetricsDataset == null) {
                return;
            }
            String outputMetricsDatasetName = outputMetricsDataset.getFullName();
            DatasetPairLineage datasetPairLineage = new DatasetPairLineage(intermediateDatasetPairLineage);
            datasetPairLineage.setOutputDataset(outputMetricsDatasetName, outputMetricsDataset.getSchema());
            recipeLineage.setDatasetPairLineage(inputDatasetName, outputMetricsDatasetName, datasetPairLineage);

            for (Map.Entry<String, FeaturePreprocessingParams> entry : preprocessingParams.per_feature.entrySet()) {
                String featureName = entry.getKey();
                FeaturePreprocessingParams featurePreprocessingParams = entry.getValue();
                // Wider than the main output rule: treatment features of causal models and target
                // features are always included. For example, target y is linked to each metric
                // column present.
                boolean includeFeature = shouldIncludeInLineage(featurePreprocessingParams, details) ||
                        (details instanceof CausalPredictionModelDetails && featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TREATMENT)) ||
                        featurePreprocessingParams.role.equals(FeaturePreprocessingParams.Role.TARGET);
                if (includeFeature) {
                    // Only metrics named in the payload that also exist as columns in the metrics
                    // dataset schema get relations; other names are skipped.
                    for (String metric: params.metrics) {
                        if (outputMetricsDataset.getSchema().hasColumn(metric)) {
                            datasetPairLineage.addFactorizedColumnRelations(featureName, metric);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared singleton for the evaluation type.
     */
    public static final EvaluationRecipeMeta EVALUATION_META = new EvaluationRecipeMeta();

    /**
     * Standalone evaluation metadata: it has its own params class and a selectable Python code
     * env, and writes only to an evaluation store.
     */
    public static class StandaloneEvaluationRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnv {

        @Override
        public Class<? extends RecipeParams> paramsClass() {
            return StandaloneEvaluationRecipeParams.class;
        }

        @Override
        public String getType() {
            return "standalone_evaluation";
        }

        @Override
        public RecipeRunner buildRunner(JobActivity activity) {
            return new StandaloneEvaluationRecipeRunner(activity);
        }

        @Override
        public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
            // Output schemas are not computed, which is why buildSchemaComputer below returns
            // null.
            return RecipeMeta.OutputSchemaComputability.NONE;
        }

        @Override
        public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
            return null;
        }

        @Override
        public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String paylod) throws Exception {
            return new StandaloneEvaluationRecipeStatusComputer(recipe, paylod);
        }

        @Override
        public RecipeDesc getRecipeDesc() {
            // The base descriptor's input role 0 becomes the evaluation dataset. A reference
            // dataset and two folder roles are added, and none of them depends on the payload.
            final RecipeDesc desc = RecipeDesc.newSisoDesc("standalone_evaluation", null);

            final RecipeDesc.IORoleDef evaluationDataset = desc.inputRoles.get(0);
            evaluationDataset.label = "Evaluation Dataset";

            desc.inputRoles.add(RecipeDesc.IORoleDef.newUnaryDataset("reference", "Reference Dataset"));

            final RecipeDesc.IORoleDef evaluationDataRole = RecipeDesc.IORoleDef.newUnaryFolder("data", "Evaluation Data");
            desc.inputRoles.add(evaluationDataRole);

            final RecipeDesc.IORoleDef referenceDataRole = RecipeDesc.IORoleDef.newUnaryFolder("referenceData", "Reference Data");
            desc.inputRoles.add(referenceDataRole);

            // Output role 0 is switched from accepting a dataset to accepting a model evaluation
            // store.
            final RecipeDesc.IORoleDef mes = desc.outputRoles.get(0);
            mes.acceptsDataset = false;
            mes.acceptsModelEvaluationStore = true;
            mes.label = "Evaluation Store";
            return desc;
        }

        @Override
        public RecipeCreator buildCreator(AuthCtx authCtx) {
            return new StandaloneEvaluationRecipeCreator(authCtx, this);
        }

        @Override
        public RecipeMeta.RecipeCategoryFlags getCategoryFlags() {
            return new RecipeMeta.RecipeCategoryFlags().withML();
        }

        @Override
        public boolean hasJsonPayload() {
            return true;
        }

        @Override
        public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
            // Spark settings sit directly on the standalone params, so every payload is read and
            // written through this one class.
            final StandaloneEvaluationRecipePayloadParams params = (StandaloneEvaluationRecipePayloadParams) JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);
            return params.sparkParams.sparkConf;
        }

        @Override
        public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
            final StandaloneEvaluationRecipePayloadParams params = (StandaloneEvaluationRecipePayloadParams) JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);
            params.sparkParams.sparkConf = config;
            return JSON.json(params);
        }

        @Override
        public String setSparkEngine(SerializedRecipe sr, String payload, final AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
            final StandaloneEvaluationRecipePayloadParams params = (StandaloneEvaluationRecipePayloadParams) JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);
            params.sparkParams.sparkExecutionEngine = executionEngine;
            return JSON.json(params);
        }

        @Override
        public CodeEnvModel.EnvLang getEnvLang() {
            return CodeEnvModel.EnvLang.PYTHON;
        }
    }

    /**
     * Shared singleton for the standalone_evaluation type.
     */
    public static final StandaloneEvaluationRecipeMeta STANDALONE_EVALUATION_META = new StandaloneEvaluationRecipeMeta();

}
