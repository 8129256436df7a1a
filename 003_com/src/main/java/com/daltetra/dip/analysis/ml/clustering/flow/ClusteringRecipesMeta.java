/*
 * Defines three clustering recipe kinds (training, scoring and cluster), each held as a singleton
 * RecipeMeta that maps a type string to its runner, status computer, description and, for two of
 * them, a schema computer and creator. Each kind's Spark methods parse the JSON payload into that
 * kind's payload params class, read or replace a field of its sparkParams, and serialize the
 * object again. The scoring and cluster metas also build column-level lineage in the same order:
 * direct relations between one input and one output dataset, then the steps of a shaker script,
 * then links from each kept preprocessed feature to the scoring columns, and finally
 * keepValidRelations. Scoring takes the script and preprocessing from the saved model's active
 * version, while cluster takes them from its own payload.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.ClusterRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.ClusteringScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.clustering.ClusteringTrainingRecipeStatusComputer;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.MLRecipeDataLineage;
import com.daltetra.dip.recipes.MetaWithFixedCodeEnv;
import com.daltetra.dip.recipes.MetaWithModelCodeEnv;
import com.daltetra.dip.recipes.ParamsWithFixedCodeEnv;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.shaker.ShakerRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * Holds no state besides the three meta singletons and their nested classes, so every caller
 * shares the same meta instances.
 */
public class ClusteringRecipesMeta {

    /***********************************************************************
     * Metas
     ***********************************************************************/

    public static final ClusteringTrainingRecipeMeta TRAINING_META = new ClusteringTrainingRecipeMeta();

    /**
     * Training kind: its output role takes a saved model, and the fixed Python code env is read
     * from ClusteringTrainingRecipePayloadParams.
     */
    public static class ClusteringTrainingRecipeMeta extends RecipeMeta implements MetaWithFixedCodeEnv {
        @Override public Class<? extends RecipeParams> paramsClass() { return ContainerRecipeParams.class; }
        @Override public String getType() { return "clustering_training"; }
        @Override public RecipeRunner buildRunner(JobActivity activity) { return new ClusteringTrainingRecipeRunner(activity); }
        @Override public RecipeStatusComputer buildStatusComputer(SerializedRecipe sr, String pars) { return new ClusteringTrainingRecipeStatusComputer(sr, pars); }
        @Override public RecipeDesc getRecipeDesc() {
            RecipeDesc desc =  RecipeDesc.newSisoDesc("clustering training", null);
            // The output is a saved model, not a dataset, and the recipe cannot be copied
            RecipeDesc.IORoleDef model = desc.outputRoles.get(0).withEditable(false, false);
            // With datasets refused and ML models accepted, the output role can only be filled by
            // a model.
            model.acceptsDataset = false;
            model.acceptsMLModel = true;
            desc.copiable = false;
            return desc;
        }
        @Override public RecipeCategoryFlags getCategoryFlags() { return new RecipeCategoryFlags().withML(); }
        /**
         * Because the payload is JSON, the Spark methods below can parse it into the kind-specific
         * payload params class.
         */
        @Override public boolean hasJsonPayload() { return true; }

        @Override
        public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
            // Parses the payload on every call and keeps nothing cached, so the result always
            // follows the payload string it is given.
            ClusteringTrainingRecipePayloadParams params = JSON.parse(payload, ClusteringTrainingRecipePayloadParams.class);
            return params.sparkParams.sparkConf;
        }

        @Override
        public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
            // The passed payload string is left as it is; the caller must store the returned JSON
            // for the new Spark config to take effect.
            ClusteringTrainingRecipePayloadParams params = JSON.parse(payload, ClusteringTrainingRecipePayloadParams.class);
            params.sparkParams.sparkConf = config;
            return JSON.json(params);
        }

        @Override
        public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
            // Same parse, change and serialize round trip as setSparkConf, but only the execution
            // engine is replaced.
            ClusteringTrainingRecipePayloadParams params = JSON.parse(payload, ClusteringTrainingRecipePayloadParams.class);
            params.sparkParams.sparkExecutionEngine = executionEngine;
            return JSON.json(params);
        }

        @Override
        public CodeEnvModel.EnvLang getEnvLang() {
            // The code env language is fixed to Python whatever the payload holds.
            return CodeEnvModel.EnvLang.PYTHON;
        }

        @Override
        public Class<? extends ParamsWithFixedCodeEnv> getCodeEnvBearingParamsClass() {
            // The class named here is the one whose fixed code env setting applies to training
            // recipes.
            return ClusteringTrainingRecipePayloadParams.class;
        }
    }

    public static final ClusteringScoringRecipeMeta SCORING_META = new ClusteringScoringRecipeMeta();
    /**
     * Scoring kind: it reads a trained model as a second input, takes its code env from that
     * model, and can report column lineage.
     */
    public static class ClusteringScoringRecipeMeta extends RecipeMeta implements MetaWithModelCodeEnv, MLRecipeDataLineage {
        @Override public Class<? extends RecipeParams> paramsClass() { return ContainerRecipeParams.class; }
        @Override public String getType() { return "clustering_scoring"; }
        @Override public RecipeRunner buildRunner(JobActivity activity) { return new ClusteringScoringRecipeRunner(activity); }
        /**
         * Output schemas are computed dynamically, by the ClusteringScoringRecipeSchemaComputer
         * built on the next line.
         */
        @Override public OutputSchemaComputability getOutputSchemasComputability() { return OutputSchemaComputability.RELIABLE_DYNAMIC; }
        @Override public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) { return new ClusteringScoringRecipeSchemaComputer(authCtx, activity); }
        @Override public RecipeStatusComputer buildStatusComputer(SerializedRecipe sr, String pars) { return new ClusteringScoringRecipeStatusComputer(sr, pars); }
        @Override public RecipeDesc getRecipeDesc() {
            RecipeDesc desc =  RecipeDesc.newSisoDesc("clustering scoring", null);
            // A required single-item ML model role named "model" is added to the input roles that
            // newSisoDesc creates, so scoring needs both a dataset and a model.
            RecipeDesc.IORoleDef model = RecipeDesc.IORoleDef.newUnaryRequiredMLModel("model", "Model");
            desc.inputRoles.add(model);
            return desc;
        }
        @Override public RecipeCreator buildCreator(AuthCtx authCtx) { return new ClusteringScoringRecipeCreator(authCtx, this); }
        @Override public RecipeCategoryFlags getCategoryFlags() { return new RecipeCategoryFlags().withML(); }
        @Override public boolean hasJsonPayload() { return true; }
        @Override
        public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
            ClusteringScoringRecipePayloadParams params = JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
            return params.sparkParams.sparkConf;
        }

        @Override
        public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
            ClusteringScoringRecipePayloadParams params = JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
            params.sparkParams.sparkConf = config;
            return JSON.json(params);
        }

        @Override
        public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
            ClusteringScoringRecipePayloadParams params = JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
            params.sparkParams.sparkExecutionEngine = executionEngine;
            return JSON.json(params);
        }

        @Override
        public RecipeLineage getRecipeLineage(
            DataLineageService.SerializedGraphNodes predecessors,
            DataLineageService.SerializedGraphNodes successors,
            String payload,
            AuthCtx authCtx,
            JobActivity activity,
            SerializedRecipe serializedRecipe
        ) {
            // Returns an empty lineage, not an error, when there is no input dataset, no output
            // dataset or no saved model among the graph nodes.
            if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty() || predecessors.savedModels.isEmpty()) {
                return new RecipeLineage();
            }
            // The predecessor nodes are checked under the "Clustering" label before any of them is
            // read.
            checkInputArguments(predecessors, "Clustering");
            // A scoring recipe with two output datasets fails here with an
            // IllegalArgumentException before any model data is read.
            Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Clustering recipe can have only one output dataset");
            // Takes the first value of each map; the get() cannot fail because both maps were
            // found non-empty above.
            SerializedDataset inputDataset = predecessors.datasetsByFullName.values().stream().findFirst().get();
            SerializedDataset outputDataset = successors.datasetsByFullName.values().stream().findFirst().get();
            // Only the first saved model is used, and its activeVersion decides which trained
            // version's details and preprocessing are read.
            SavedModel savedModel = predecessors.savedModels.get(0);
            FullModelId fmid = new FullModelId(savedModel.projectKey, savedModel.id, savedModel.activeVersion);
            ClusteringModelDetails details;
            ResolvedPreprocessingParams preprocessingParams;
            // Both model reads share one try block, so any failure from either becomes
            // ERR_RECIPE_DATA_LINEAGE_FAILED, with the original exception kept as the cause.
            try {
                details = ClusteringResultsReader.makeDetails(fmid);
                preprocessingParams = fmid.getResolvedPreprocessingParams();
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Clustering Recipe: Failed to fetch model params and details", e);
            }
            // Hands over to the public overload, which callers that already hold details and
            // preprocessing params can call directly.
            return getRecipeLineage(inputDataset, outputDataset, details, preprocessingParams);
        }

        /**
         * Builds lineage from datasets and model data already loaded; the model's training script
         * and per-feature preprocessing decide which relations are added.
         */
        public RecipeLineage getRecipeLineage(
            SerializedDataset inputDataset,
            SerializedDataset outputDataset,
            ClusteringModelDetails details,
            ResolvedPreprocessingParams preprocessingParams
        ) {
            String inputDatasetName = inputDataset.getFullName();
            String outputDatasetName = outputDataset.getFullName();
            DatasetPairLineage datasetPairLineage = new DatasetPairLineage(inputDatasetName, inputDataset.getSchema(), outputDatasetName, outputDataset.getSchema());
            // The pair lineage is seeded with its direct column relations before it is wrapped, so
            // the script steps below start from them.
            datasetPairLineage.initializeDirectColumnRelations();
            RecipeLineage recipeLineage = new RecipeLineage(inputDatasetName, outputDatasetName, datasetPairLineage);

            // Compute script lineage
            ShakerRecipeMeta shakerMeta = new ShakerRecipeMeta();
            try {
                // The shaker steps return a new lineage, so the result must replace recipeLineage;
                // the pair lineage fetched later depends on it.
                recipeLineage = shakerMeta.getRecipeLineageFromSteps(details.trainedWithScript.steps, recipeLineage);
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Clustering Recipe: Failed to compute script lineage", e);
            }
            
            // Set output columns relations with preproc features
            Schema scoringOutputColumns = new Schema();
            // cluster_labels is always the first scoring column, typed STRING, and any additional
            // columns the algorithm's meta declares are appended after it.
            scoringOutputColumns.addColumn("cluster_labels", Type.STRING);
            details.modeling.algorithm.meta.additionalScoringColumns().forEach(scoringOutputColumns::addColumn);

            // Fetched after the script lineage so it refers to the updated pair, and held in an
            // effectively final variable so the lambda below can use it.
            DatasetPairLineage finalDatasetPairLineage = recipeLineage.getDatasetPairLineage(inputDatasetName, outputDatasetName);
            // For each preprocessed feature that shouldIncludeInLineage accepts and that is still
            // an output column after the script, a relation is added to every scoring column; with
            // features age and income both kept and no additional columns, this adds age to
            // cluster_labels and income to cluster_labels.
            for (Map.Entry<String, FeaturePreprocessingParams> entry: preprocessingParams.per_feature.entrySet()) {
                String featureName = entry.getKey();
                FeaturePreprocessingParams featurePreprocessingParams = entry.getValue();
                if (shouldIncludeInLineage(featurePreprocessingParams, details) &&
                    recipeLineage.getDatasetPairLineage(inputDatasetName, outputDatasetName).getOutputColumns().contains(featureName)) {
                    scoringOutputColumns.columns.forEach(col -> finalDatasetPairLineage.addFactorizedColumnRelations(featureName, col.getName()));
                }
            }
            // Applied last, after the direct, script and feature relations have all been added.
            recipeLineage.keepValidRelations();
            return recipeLineage;
        }
    }

    public static final ClusterRecipeMeta CLUSTER_META = new ClusterRecipeMeta();
    /**
     * Cluster kind: it clusters a dataset with no saved model input, runs in a fixed Python code
     * env, and reads everything it needs for lineage from its own payload.
     */
    public static class ClusterRecipeMeta extends RecipeMeta implements MetaWithFixedCodeEnv, MLRecipeDataLineage {
        @Override public Class<? extends RecipeParams> paramsClass() { return ContainerRecipeParams.class; }
        @Override public String getType() { return "clustering_cluster"; }
        @Override public RecipeRunner buildRunner(JobActivity activity) { return new ClusteringClusterRecipeRunner(activity); }
        @Override public OutputSchemaComputability getOutputSchemasComputability() { return OutputSchemaComputability.RELIABLE_DYNAMIC; }
        @Override public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) { return new ClusterRecipeSchemaComputer(authCtx, activity); }
        @Override public RecipeStatusComputer buildStatusComputer(SerializedRecipe sr, String pars) { return new ClusterRecipeStatusComputer(sr, pars); }
        /**
         * Unlike scoring, no model input role is added, so the recipe has only the roles
         * newSisoDesc creates.
         */
        @Override public RecipeDesc getRecipeDesc() { return RecipeDesc.newSisoDesc("cluster", null); }
        @Override public RecipeCreator buildCreator(AuthCtx authCtx) { return new ClusterRecipeCreator(authCtx, this); }
        @Override public RecipeCategoryFlags getCategoryFlags() { return new RecipeCategoryFlags().withML(); }
        @Override public boolean hasJsonPayload() { return true; }
        @Override
        public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
            ClusteringClusterRecipePayloadParams params = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
            return params.sparkParams.sparkConf;
        }

        @Override
        public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
            ClusteringClusterRecipePayloadParams params = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
            params.sparkParams.sparkConf = config;
            return JSON.json(params);
        }

        @Override
        public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
            ClusteringClusterRecipePayloadParams params = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
            params.sparkParams.sparkExecutionEngine = executionEngine;
            return JSON.json(params);
        }

        @Override
        public CodeEnvModel.EnvLang getEnvLang() {
            return CodeEnvModel.EnvLang.PYTHON;
        }

        @Override
        public Class<? extends ParamsWithFixedCodeEnv> getCodeEnvBearingParamsClass() {
            // The class named here is the one whose fixed code env setting applies to cluster
            // recipes.
            return ClusteringClusterRecipePayloadParams.class;
        }

        @Override
        public RecipeLineage getRecipeLineage(
            DataLineageService.SerializedGraphNodes predecessors,
            DataLineageService.SerializedGraphNodes successors,
            String payload,
            AuthCtx authCtx,
            JobActivity activity,
            SerializedRecipe serializedRecipe
        ) {
            // No saved model check here, since this kind takes no model; missing input or output
            // datasets still give an empty lineage.
            if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
                return new RecipeLineage();
            }
            // Exactly one output and exactly one input dataset are required; either count being
            // wrong throws IllegalArgumentException.
            Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Clustering cluster recipe can have only one output dataset");
            Preconditions.checkArgument(predecessors.datasetsByFullName.size() == 1, "Clustering cluster recipe can have only one input dataset");

            // The payload is parsed once and supplies the script, the modeling settings and the
            // per-feature preprocessing used below.
            ClusteringClusterRecipePayloadParams params = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);

            SerializedDataset inputDataset = predecessors.datasetsByFullName.values().stream().findFirst().get();
            SerializedDataset outputDataset = successors.datasetsByFullName.values().stream().findFirst().get();
            String inputDatasetName = inputDataset.getFullName();
            String outputDatasetName = outputDataset.getFullName();
            // Same seeding as the scoring overload: the pair lineage starts from its direct column
            // relations before the script steps run.
            DatasetPairLineage datasetPairLineage = new DatasetPairLineage(inputDatasetName, inputDataset.getSchema(), outputDatasetName, outputDataset.getSchema());
            datasetPairLineage.initializeDirectColumnRelations();
            RecipeLineage recipeLineage = new RecipeLineage(inputDatasetName, outputDatasetName, datasetPairLineage);

            // Compute script lineage
            ShakerRecipeMeta shakerMeta = new ShakerRecipeMeta();
            try {
                // Script lineage comes from the payload's own script steps, not from a trained
                // model's script; the result again replaces recipeLineage.
                recipeLineage = shakerMeta.getRecipeLineageFromSteps(params.script.steps, recipeLineage);
            } catch (Exception e) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Clustering cluster Recipe: Failed to compute script lineage", e);
            }

            // Set output columns relations with preproc features
            Schema scoringOutputColumns = new Schema();
            scoringOutputColumns.addColumn("cluster_labels", Type.STRING);
            // The extra scoring columns come from the payload's modeling algorithm rather than
            // from model details, after the fixed cluster_labels column.
            params.modeling.algorithm.meta.additionalScoringColumns().forEach(scoringOutputColumns::addColumn);

            DatasetPairLineage finalDatasetPairLineage = recipeLineage.getDatasetPairLineage(inputDatasetName, outputDatasetName);
            for (Map.Entry<String, FeaturePreprocessingParams> entry: params.preprocessing.per_feature.entrySet()) {
                String featureName = entry.getKey();
                FeaturePreprocessingParams featurePreprocessingParams = entry.getValue();
                // With no trained model to read, a freshly built ClusteringModelDetails is passed,
                // so shouldIncludeInLineage judges each feature against default details.
                if (shouldIncludeInLineage(featurePreprocessingParams, new ClusteringModelDetails()) &&
                    recipeLineage.getDatasetPairLineage(inputDatasetName, outputDatasetName).getOutputColumns().contains(featureName)) {
                    scoringOutputColumns.columns.forEach(col -> finalDatasetPairLineage.addFactorizedColumnRelations(featureName, col.getName()));
                }
            }
            // Applied after every feature has been linked to the scoring columns, just as in the
            // scoring recipe.
            recipeLineage.keepValidRelations();
            return recipeLineage;
        }
    }


}
