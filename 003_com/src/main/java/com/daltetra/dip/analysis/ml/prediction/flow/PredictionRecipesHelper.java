package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.prediction.MLSchemaComparator;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService.EvaluationRecipeCreationOptions;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService.ScoringRecipeCreationOptions;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.core.GpuConfig;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams.Algorithm;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelHandlingType;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.labeling.ImageViewSettings;
import com.daltetra.dip.labeling.ImageViewSettings.AnnotationType;
import com.daltetra.dip.mec.drift.ImageDriftParams;
import com.daltetra.dip.mec.drift.TextDriftParams;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.common.RecipeCreator.CreationResult;
import com.daltetra.dip.recipes.services.PDepsFixuper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.WithMessages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Helper bean to create prediction-related recipes based on smart name descriptions of them
 */
public class PredictionRecipesHelper extends PredictionRecipesBasicService {

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    /**
     * Resolves the FullModelId of a saved model's active version, which is the entry point for
     * reading model details, resolved params and model files.
     */
    @Autowired
    private PredictionSMMgmtService savedModelsMgmtService;

    /**
     * Loads saved models by project and id; getMandatory is used, so a model that cannot be found
     * aborts recipe creation during the read phase.
     */
    @Autowired
    private SavedModelsCRUDService savedModelsService;

    @Autowired
    private RecipeSaveService recipeSaveService;

    @Autowired
    private ShakerRecipeService shakerRecipeService;

    @Autowired
    private AnalysisDataService dataService;

    /**
     * Builds the in-memory output dataset for scoring from creation settings; nothing is persisted
     * until datasetSaveService.create runs in the write transaction.
     */
    @Autowired
    private ManagedDatasetsCreationService mdcService;

    /**
     * Supplies the sample subgraph around a recipe, from which the evaluation schema computer is
     * built.
     */
    @Autowired
    private GenericRecipesValidationService recipesValidationService;

    /**
     * Derives a recipe's zone from its inputs and attaches recipes and datasets to zones; the
     * recipe must already have its inputs when the zone is derived.
     */
    @Autowired
    private FlowZonesService flowZonesService;

    /**
     * Builds and saves a scoring recipe for the active version of a saved model, returning its
     * final name as ret.id, with any dataset-creation messages merged into ret.messages. It must
     * run outside any transaction because it opens its own read and write transactions. With
     * options.createOutput set, the output dataset is prepared up front, given a schema derived
     * from the model and created together with the recipe; otherwise the output is referenced only
     * by name.
     */
    public CreationResult createScoringRecipe_NT(AuthCtx u, String projectKey, ScoringRecipeCreationOptions options) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        CreationResult ret = new CreationResult();
        

        // The model and input may live in other projects and are resolved from smart names, while
        // the output location is always in projectKey under the given name.
        AnyLoc savedModelLoc = AnyLoc.resolveSmart(projectKey, options.savedModelSmartName);
        DatasetLoc inputDatasetLoc = DatasetLocUtils.resolveSmart(projectKey, options.inputDatasetSmartName);
        DatasetLoc outputDatasetLoc = new DatasetLoc(projectKey, options.outputDatasetSmartName);

        SavedModel sm;
        Dataset inputDataset, outputDataset = null;

        // Only reads happen here; the prepared output dataset stays an in-memory object until the
        // write transaction below.
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsService.getMandatory(savedModelLoc.getProjectKey(), savedModelLoc.getId());
            inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
            if (options.createOutput) {
                outputDataset = mdcService.prepareCopyPartitioning(u, projectKey, options.outputDatasetSmartName, options.outputDatasetCreationSettings);
            }
        }
        
        // Only managed models get a FullModelId; for any other type fmi stays null, which is why
        // the INTERNAL branch and the deep hub output branch assert it.
        FullModelId fmi = null;
        if (sm.savedModelType == SavedModelType.DSS_MANAGED) {
            fmi = savedModelsMgmtService.getActiveVersionFMI(sm);
        }
        
        AbstractPredictionScoringRecipePayloadParams desc = null;
        SerializedShakerScript script = null;

        // The payload class and its settings are chosen by handling type; agent and LLM handling
        // types are rejected with an IllegalArgumentException before anything is written.
        switch(sm.savedModelType.savedModelHandlingType) {
        case INTERNAL:
            assert(fmi != null);
            PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
            ResolvedPredictionCoreParams rcp = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
            // The GPU configuration the model was trained with is carried into every internal
            // payload.
            GpuConfig gpuConfig = details.getCoreParams().executionParams.gpuConfig;
            // The deep hub check comes first, so a deep hub model never receives the time series,
            // causal or Spark settings of the later branches.
            if (rcp.backendType == BackendType.DEEP_HUB) {
                desc = new DeepHubScoringRecipePayloadParams( 
                    rcp.prediction_type,gpuConfig);
            } else if (rcp.prediction_type == PredictionType.TIMESERIES_FORECAST) {
                TabularPredictionScoringRecipePayloadParams predictionDesc = new TabularPredictionScoringRecipePayloadParams(PredictionType.TIMESERIES_FORECAST, sm.savedModelType, gpuConfig);
                String algorithmName = details.actualParams.resolved.getAlgorithmName();
                // Refit is requested only for the SEASONAL_LOESS and CROSTON algorithms; every
                // other forecasting algorithm keeps the payload default.
                if (Algorithm.SEASONAL_LOESS.name().equals(algorithmName)  || Algorithm.CROSTON.name().equals(algorithmName)) {
                    predictionDesc.refitModel = true;
                }
                // The cast holds because this branch is only reached for TIMESERIES_FORECAST; the
                // trained prediction length is passed on to scoring.
                predictionDesc.predictionLength = ((ResolvedTimeseriesForecastingCoreParams)rcp).predictionLength;
                desc = predictionDesc;
            } else if (rcp.prediction_type == PredictionType.CAUSAL_REGRESSION
                    || rcp.prediction_type == PredictionType.CAUSAL_BINARY_CLASSIFICATION) {
                // Causal prediction
                TabularPredictionScoringRecipePayloadParams predictionDesc = new TabularPredictionScoringRecipePayloadParams(rcp.prediction_type, sm.savedModelType, gpuConfig);
                // Propensity is computed at scoring time exactly when propensity modeling was
                // enabled when the causal model was trained.
                predictionDesc.computePropensity = ((CausalPredictionModelDetails) details).modeling.propensityModeling.enabled;
                desc = predictionDesc;
            } else {
                // Tabular prediction
                TabularPredictionScoringRecipePayloadParams predictionDesc = new TabularPredictionScoringRecipePayloadParams(rcp.prediction_type, sm.savedModelType, gpuConfig);
                // Training Spark settings are copied only when the cluster selected for this
                // project and user has Spark enabled; otherwise the payload keeps its default
                // Spark params.
                SparkSettings sparkSettings = new ClusterSelector().selectForProject(u, projectKey).getSparkSettings();
                if (sparkSettings.sparkEnabled) {
                    predictionDesc.sparkParams.sparkConf = rcp.executionParams.sparkParams.sparkConf;
                    predictionDesc.sparkParams.sparkUseGlobalMetastore = rcp.executionParams.sparkParams.sparkUseGlobalMetastore;
                }
                desc = predictionDesc;
            }
            // Set for every internal branch; the write phase reads it to decide whether the output
            // dataset gets image view settings.
            desc.backendType = rcp.backendType;
            // The preparation script the model was trained with; it drives schema inference below
            // and the recipe's dependency update before saving.
            script = details.trainedWithScript;

            if (options.createOutput) {
                assert(outputDataset != null);
                // Infers the schema the input dataset would have after the training script runs,
                // for the output dataset's type.
                Schema expectedPreparationOutputSchema = dataService.getInferredSchemaForML_NT(script, projectKey, inputDataset, outputDataset.getType(), u);

                // Any fatal mismatch between the model's preprocessing and that schema aborts
                // creation with the first fatal message, before anything is written; non-fatal
                // messages are not kept.
                List<InfoMessage> messages = MLSchemaComparator.checkForScore(details.getPreprocessing(), expectedPreparationOutputSchema);
                if (InfoMessage.anyFatal(messages)) {
                    throw ErrorContext.iae("Cannot apply the model with the dataset schema (" 
                            + InfoMessage.firstFatal(messages).message + ")");
                }
                // The output schema is built in three steps: the prepared input schema to score
                // on, an optional column filter (time series only), then the base scoring output
                // schema added on top.
                Schema actualPreparedSchema = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(details.getPreprocessing(), details.splitDesc.schema, expectedPreparationOutputSchema);
                filterInputColumns(rcp, fmi, actualPreparedSchema, desc);
                Schema outputSchema = getBaseScoringOutputSchema(actualPreparedSchema, desc, details, sm);
                outputDataset.setSchema(outputSchema);
            }
            break;
        case EXTERNAL_MLFLOW:
            // External MLflow models have no preparation script, so no output schema is computed
            // here; the prediction type comes from the mini task when there is one and is null
            // otherwise.
            PredictionMLTask pMiniTask = (PredictionMLTask) sm.miniTask;            
            // A proxy protocol is passed only when the saved model has a proxy configuration.
            Optional<String> proxyModelProtocolOpt = sm.proxyModelConfiguration != null ? Optional.of(sm.proxyModelConfiguration.protocol) : Optional.empty(); 
            desc = new TabularPredictionScoringRecipePayloadParams(pMiniTask != null ? pMiniTask.predictionType : null, sm.savedModelType, proxyModelProtocolOpt);
            break;
        case PYTHON_AGENT:
        case PLUGIN_AGENT:
        case TOOLS_USING_AGENT:
        case STRUCTURED_AGENT:
            throw new IllegalArgumentException("Agents are not supported in scoring recipe");
        case LLM_GENERIC:
            throw new IllegalArgumentException("Fine-tuned LLMs are not supported in scoring recipe");
        case RETRIEVAL_AUGMENTED_LLM:
            throw new IllegalArgumentException("Retrieval Augmented LLMs are not supported in scoring recipe");
        }
        // Set after the switch so it applies to internal and MLflow payloads alike; it decides
        // below whether a managed folder input is added.
        desc.needsInputDataFolder = sm.needsInputDataFolder;

        SerializedRecipe sr = new SerializedRecipe();
        // Smart names are made relative to the output project, which is always projectKey.
        sr.addInput("model", savedModelLoc.getSmartName(outputDatasetLoc.getProjectKey()));
        sr.addInput("main", inputDatasetLoc.getSmartName(outputDatasetLoc.getProjectKey()));
        // The "data" role is added only when the saved model needs an input data folder, taking
        // the folder from options.managedFolderSmartId.
        if (desc.needsInputDataFolder) {
            AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, options.managedFolderSmartId);
            sr.addInput("data", managedFolderLoc.getSmartName(outputDatasetLoc.getProjectKey()));
        }
        sr.addOutput("main", outputDatasetLoc.getName(), false);
        
        sr.type = PredictionRecipesMeta.SCORING_META.getType();
        sr.params = new ContainerRecipeParams();
        
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            
            // The base name is "score_" plus the input dataset name, so input "orders" gives
            // "score_orders"; transmogrifyName turns it into the name actually used, which is also
            // returned as the id.
            String recipeName = recipeSaveService.transmogrifyName(outputDatasetLoc.getProjectKey(),  "score_" + inputDatasetLoc.getName()); 
            sr.name = recipeName;

            // projectKey must be set before retrieveInputZone, which is given the whole recipe.
            sr.projectKey = projectKey;
            // A blank zone is replaced with the zone derived from the recipe's inputs, and the
            // output dataset inherits that zone when its own creation settings leave it blank, so
            // recipe and output land in the same zone. Both writes go into the caller's options
            // object.
            if (StringUtils.isBlank(options.zone)) {
                options.zone = flowZonesService.retrieveInputZone(sr);
            }
            if (options.outputDatasetCreationSettings != null && StringUtils.isBlank(options.outputDatasetCreationSettings.zone)) {
                options.outputDatasetCreationSettings.zone = options.zone;
            }
            // outputDataset is non-null only when createOutput was set during the read phase.
            if (options.createOutput && outputDataset != null) {
                DatasetCreationContext dsCtx = DatasetCreationContext.buildFromRecipe(sr);

                // The serialized form is what gets created, so extra settings such as image views
                // are added to it rather than to the Dataset.
                SerializedDataset sds = outputDataset.serialize();
                // A deep hub output needs the managed folder holding the images, so
                // managedFolderSmartId must be set for these models.
                if (desc.backendType == BackendType.DEEP_HUB) {
                    assert(fmi != null);
                    assert(StringUtils.isNotBlank(options.managedFolderSmartId));
                    sds.imageViewSettings = getImageViewSettingsForDeephubScoringOutput(fmi, options.managedFolderSmartId);
                }
                
                logger.info("Creating dataset " + JSON.prettyLog(sds));
                // The output dataset is attached to a zone only when creation settings were given;
                // the zone used was filled in above if it was blank.
                if (options.outputDatasetCreationSettings != null) {
                    flowZonesService.attachObjectToZone(options.outputDatasetCreationSettings.zone, projectKey, sds);
                }
                // Messages from dataset creation are returned with the result instead of failing
                // the call.
                WithMessages<SerializedDataset> dsWithMsg = datasetSaveService.create(outputDatasetLoc.getProjectKey(), sds, dsCtx, u);
                ret.messages.mergeFrom(dsWithMsg.messages);
            }
            // Only internal models have a script, and the recipe's dependencies are updated from
            // it before the recipe is saved.
            if (script != null) {
                shakerRecipeService.updateDependenciesOnAnyRecipe(projectKey, sr, script);
            }
            flowZonesService.attachObjectToZone(options.zone, projectKey, sr);
            // Dependencies are fixed up after all inputs, outputs and zone are in place and before
            // the recipe is saved with its pretty-printed payload.
            new PDepsFixuper().fixupInPlace(sr);
            recipeSaveService.create(u, outputDatasetLoc.getProjectKey(), sr, JSON.pretty(desc));
            rwt.commit(String.format("Created scoring recipe for scoring %s: %s.%s", inputDatasetLoc.getName(), sr.projectKey, sr.name));

            ret.id = recipeName;
            return ret;
        }
    }
    /**
     * Return the image view settings to set to the scoring output of a deephub model.
     * These settings activate "Images View" by default, enable the annotation feature,
     * preset the ML-related column, and prefill the target labels.
     */
    private static ImageViewSettings getImageViewSettingsForDeephubScoringOutput(FullModelId fmi, String managedFolderSmartId) throws IOException {
        ImageViewSettings ret = new ImageViewSettings();
        // Both casts assume a deep hub model with single-target preprocessing, which holds when
        // this is only reached for DEEP_HUB backends.
        ResolvedDeepHubPredictionCoreParams coreParams = (ResolvedDeepHubPredictionCoreParams)fmi.getResolvedCoreParams();
        ResolvedSingleTargetPredictionPreprocessingParams preprocessingParams = (ResolvedSingleTargetPredictionPreprocessingParams)fmi.getResolvedPreprocessingParams();
        ret.defaultViewOnExplore = true;
        ret.enabled = true;
        ret.pathColumn = coreParams.pathColumn;
        ret.managedFolderSmartId = managedFolderSmartId;
        ret.annotationParams.enabled = true;
        // The annotations read the model's "prediction" column of the scored output.
        ret.annotationParams.annotationColumn = "prediction";
        ret.annotationParams.annotationType = getAnnotationTypeFromPredictionType(coreParams.prediction_type);
        // The categories are the source values of the target remapping, in remapping order; a
        // remapping of cat to 0 and dog to 1 gives ["cat", "dog"].
        ret.annotationParams.annotationCategories = preprocessingParams.target_remapping.stream().map(e -> e.sourceValue).collect(Collectors.toList());
        return ret;
    }
    /**
     * Maps only the two deep hub image prediction types to annotation types; any other type
     * throws, which aborts dataset creation for that model.
     */
    private static AnnotationType getAnnotationTypeFromPredictionType(PredictionType predictionType) {
        return switch (predictionType) {
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                yield AnnotationType.OBJECT_DETECTION;
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                yield AnnotationType.IMAGE_CLASSIFICATION;
            default:
                throw new IllegalArgumentException("prediction type '" + predictionType + "' does not support images view");
        };
    }
    /**
     * Copies the model's custom metric names into a new list and uses it for both the selected and
     * the possible custom metrics, so every custom metric of the trained model starts selected.
     */
    private void setEvalRecipeCustomMetrics(MetricParams metrics, EvaluationRecipePayloadParams evaluationRecipePayloadParams) {
        evaluationRecipePayloadParams.setCustomMetrics(new ArrayList<>(metrics.getCustomMetricNames()));
        evaluationRecipePayloadParams.setPossibleCustomMetrics(evaluationRecipePayloadParams.getCustomMetrics());
    }
    /**
     * Create an evaluation recipe
     * @param u the user
     * @param projectKey the project in which to create the recipe
     * @param name the name of the recipe ; if null, auto name
     * @param options the main configuration for the recipe
     * @return the recipe ID
     */
    public String createEvaluationRecipe_NT(AuthCtx u, String projectKey,
            String name,
            EvaluationRecipeCreationOptions options) throws Exception {
        // The method opens its own read and write transactions, so it must not be called inside
        // one.
        TransactionContext.assertNoAttachedTransaction();

        AnyLoc savedModelLoc = AnyLoc.resolveSmart(projectKey, options.savedModelSmartName);
        DatasetLoc inputDatasetLoc = DatasetLocUtils.resolveSmart(projectKey, options.inputDatasetSmartName);
        // The scored, metrics and evaluation store outputs are each optional: a blank smart name
        // yields a null location and the matching output role is skipped.
        DatasetLoc mainDatasetLoc = StringUtils.isBlank(options.scoredDatasetSmartName) ? null
                : DatasetLocUtils.resolveSmart(projectKey, options.scoredDatasetSmartName);
        DatasetLoc metricsDatasetLoc = StringUtils.isBlank(options.metricsDatasetSmartName) ? null
                : DatasetLocUtils.resolveSmart(projectKey, options.metricsDatasetSmartName);
        DatasetLoc evaluationStoreLoc = StringUtils.isBlank(options.evaluationStoreSmartName) ? null
                : DatasetLocUtils.resolveSmart(projectKey, options.evaluationStoreSmartName);

        SavedModel sm;
        Dataset mainDataset, metricsDataset, inputDataset;

        // The scored and metrics datasets must already exist, since getMandatory is used; the
        // evaluation store is only resolved by location, never loaded.
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsService.getMandatory(savedModelLoc.getProjectKey(), savedModelLoc.getId());

            mainDataset = mainDatasetLoc == null ? null : datasetAccessService.getMandatory(mainDatasetLoc);
            metricsDataset = metricsDatasetLoc == null ? null : datasetAccessService.getMandatory(metricsDatasetLoc);
            inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
        }
        
        // The active version is fetched for every handling type, because the MLflow branch reads
        // its model file from it.
        FullModelId fmi = savedModelsMgmtService.getActiveVersionFMI(sm);
        GpuConfig gpuConfig;
        if (sm.savedModelType.savedModelHandlingType == SavedModelHandlingType.INTERNAL) {
            // extract gpu configuration from prediction model if saved model is internal.
            PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
            gpuConfig = details.getCoreParams().executionParams.gpuConfig;
        } else {
            gpuConfig = new GpuConfig();
        }
        EvaluationRecipePayloadParams desc = new EvaluationRecipePayloadParams(gpuConfig);
        desc.treatDriftFailureAsError = true; // new recipe will report drift failure
        
        desc.modelVersionId = options.modelVersionId;
        // Drift defaults are applied before the per-type settings, which do not touch them.
        setDefaultDriftEmbeddingParams(desc);
        
        SerializedShakerScript script = null;
        
        // Runs before the handling-type switch, on the payload and input dataset, with the
        // deployment id given in the options.
        EvaluationDatasetHelper.detectApiLogsDataset(desc, inputDataset, options.evaluatedDeploymentId);

        switch(sm.savedModelType.savedModelHandlingType) {
        case INTERNAL:
            PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
            // Deep hub models are rejected here, so the schema and filtering steps below never see
            // them.
            if (details.backendType == BackendType.DEEP_HUB) {
                throw new IllegalArgumentException("Computer vision models cannot be evaluated");
            } else {
                ResolvedPredictionCoreParams rcp = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
                desc.backendType = rcp.backendType;
                // Spark params are copied from training only for Spark-based backends; other
                // backends keep the defaults.
                if (desc.backendType.isSparkBased()) {
                    desc.sparkParams.sparkConf = rcp.executionParams.sparkParams.sparkConf;
                    desc.sparkParams.sparkUseGlobalMetastore = rcp.executionParams.sparkParams.sparkUseGlobalMetastore;
                }

                // Assertions are computed only when the assertions file exists and declares at
                // least one assertion; otherwise computeAssertions keeps the payload default.
                if (fmi.getAssertionsFile().exists()) {
                    MLAssertionsParams assertionsParams = fmi.getAssertionsParams();
                    if (assertionsParams.hasAssertions()) {
                        desc.computeAssertions = true;
                    }

                }

                // Each supported type sets its metric list, its default outputs and the model's
                // custom metrics; each cast matches the details subclass for that prediction type.
                switch (rcp.prediction_type) {
                case REGRESSION:
                    desc.metrics = EvaluationRecipePayloadParams.REGRESSION_METRICS;
                    desc.outputs = EvaluationRecipePayloadParams.DEFAULT_REGRESSION_OUTPUTS;
                    setEvalRecipeCustomMetrics( ((ClassicalPredictionModelDetails)details).modeling.metrics, desc);
                    break;
                case MULTI_TARGET_REGRESSION:
                    desc.metrics = EvaluationRecipePayloadParams.MULTI_TARGET_REGRESSION_METRICS;
                    desc.outputs = EvaluationRecipePayloadParams.DEFAULT_REGRESSION_OUTPUTS;
                    setEvalRecipeCustomMetrics( ((MultiTargetRegressionModelDetails)details).modeling.metrics, desc);
                    break;
                case MULTICLASS:
                    desc.metrics = EvaluationRecipePayloadParams.MULTICLASS_METRICS;
                    desc.outputs = EvaluationRecipePayloadParams.DEFAULT_CLASSIFICATION_OUTPUTS;
                    setEvalRecipeCustomMetrics( ((ClassicalPredictionModelDetails)details).modeling.metrics, desc);
                    break;
                case BINARY_CLASSIFICATION:
                    desc.metrics = EvaluationRecipePayloadParams.BINARY_METRICS;
                    desc.outputs = EvaluationRecipePayloadParams.DEFAULT_CLASSIFICATION_OUTPUTS;
                    setEvalRecipeCustomMetrics( ((ClassicalPredictionModelDetails)details).modeling.metrics, desc);
                    break;
                case TIMESERIES_FORECAST:
                    desc.outputs = new ArrayList<>();
                    desc.metrics = EvaluationRecipePayloadParams.TIMESERIES_METRICS;
                    // The longest forecast is the number of horizons times the trained prediction
                    // length, so 3 horizons of 7 steps give 21; Math.toIntExact throws an
                    // ArithmeticException if the product does not fit in an int.
                    desc.maxNbForecastTimeSteps = Math.toIntExact(desc.maxNbForecastHorizons * ((ResolvedTimeseriesForecastingCoreParams)rcp).predictionLength);
                    String algorithmName = ((TimeseriesForecastingModelDetails) details).actualParams.resolved.getAlgorithmName();
                    // Same refit rule as scoring: only the SEASONAL_LOESS and CROSTON algorithms
                    // are refitted.
                    if (Algorithm.SEASONAL_LOESS.name().equals(algorithmName)  || Algorithm.CROSTON.name().equals(algorithmName)) {
                        desc.refitModel = true;
                    }
                    setEvalRecipeCustomMetrics( ((TimeseriesForecastingModelDetails)details).modeling.metrics, desc);
                    break;
                case CAUSAL_BINARY_CLASSIFICATION:
                case CAUSAL_REGRESSION: {
                    // Causal models cannot write to an evaluation store, and no custom metrics are
                    // set for them.
                    if (null != evaluationStoreLoc) {
                        throw new IllegalArgumentException("Evaluation stores do not support causal prediction models.");
                    }
                    desc.computePropensity = ((CausalPredictionModelDetails) details).modeling.propensityModeling.enabled;
                    desc.metrics = EvaluationRecipePayloadParams.CAUSAL_PREDICTION_METRICS;
                    desc.outputs = EvaluationRecipePayloadParams.DEFAULT_CAUSAL_PREDICTION_OUTPUT;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unsupported prediction type: " + rcp.prediction_type);
                }
                // Set after the inner switch, which throws for unsupported types, so only
                // supported types reach the payload.
                desc.predictionType = rcp.prediction_type;
                desc.taskType =  rcp.taskType;

                script = details.trainedWithScript;
            }
            break;
        case EXTERNAL_MLFLOW:
            // The imported MLflow model version is described by a JSON file among the model
            // version files; it must declare a prediction type.
            File mlflowModelInfoFile = fmi.getModelFile("mlflow_imported_model.json");
            MLFlowModelVersionInfo mmvi = JSON.parseFile(mlflowModelInfoFile, MLFlowModelVersionInfo.class);
            if (mmvi.predictionType == null) {
                throw new IllegalArgumentException("The MLflow model version does not declare a prediction type, cannot create evaluation recipe on it.");
            }

            // The proxy protocol is copied only when the imported version is a proxy model.
            if (mmvi.isProxyModel()) {
                desc.proxyModelProtocol = mmvi.proxyModelVersionConfiguration.protocol;
            }
            desc.predictionType = mmvi.predictionType;
            desc.taskType =  MLTaskType.PREDICTION;
            // Only regression, multiclass and binary classification are evaluated for MLflow
            // models, with the same metrics and outputs as internal models but no custom metrics.
            switch (mmvi.predictionType) {
            case REGRESSION:
                desc.metrics = EvaluationRecipePayloadParams.REGRESSION_METRICS;
                desc.outputs = EvaluationRecipePayloadParams.DEFAULT_REGRESSION_OUTPUTS;
                break;
            case MULTICLASS:
                desc.metrics = EvaluationRecipePayloadParams.MULTICLASS_METRICS;
                desc.outputs = EvaluationRecipePayloadParams.DEFAULT_CLASSIFICATION_OUTPUTS;
                break;
            case BINARY_CLASSIFICATION:
                desc.metrics = EvaluationRecipePayloadParams.BINARY_METRICS;
                desc.outputs = EvaluationRecipePayloadParams.DEFAULT_CLASSIFICATION_OUTPUTS;
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + mmvi.predictionType);
            }
            break;
        case PYTHON_AGENT:
        case PLUGIN_AGENT:
        case TOOLS_USING_AGENT:
        case STRUCTURED_AGENT:
            throw new IllegalArgumentException("Agents are not supported in evaluation recipe");
        case LLM_GENERIC:
            throw new IllegalArgumentException("Fine-tuned LLMs are not supported in evaluation recipe");
        case RETRIEVAL_AUGMENTED_LLM:
            throw new IllegalArgumentException("Retrieval Augmented LLMs are not supported in evaluation recipe");
        }

        // Set after the switch so both internal and MLflow payloads carry the saved model type and
        // the folder requirement.
        desc.savedModelType = sm.savedModelType;
        desc.needsInputDataFolder = sm.needsInputDataFolder;

        SerializedRecipe sr = new SerializedRecipe();
        // The input dataset and the model are referenced by smart names relative to projectKey.
        sr.addInput("main", inputDataset.getSmartName(projectKey));
        sr.addInput("model", savedModelLoc.getSmartName(projectKey));
        if (desc.needsInputDataFolder) {
            AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, options.managedFolderSmartId);
            sr.addInput("data", managedFolderLoc.getSmartName(projectKey));
        }
        // An output role is declared only for each output that was given; a recipe can have none
        // of them.
        if (mainDataset != null) {
            sr.addOutput("main", mainDataset.getSmartName(projectKey), false);
        }
        if (metricsDataset != null) {
            sr.addOutput("metrics", metricsDataset.getSmartName(projectKey), true);
        }
        if (evaluationStoreLoc != null) {
            sr.addOutput("evaluationStore", evaluationStoreLoc.getSmartName(projectKey), false);
        }
        sr.type = PredictionRecipesMeta.EVALUATION_META.getType();
        sr.projectKey = projectKey;
        sr.params = new ContainerRecipeParams();

        EvaluationRecipeSchemaComputer sc;
        // This write transaction only builds a schema computer from a sample subgraph holding this
        // recipe, and hands it the payload as JSON; the computer is used after the transaction
        // closes.
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            JobActivity activity = new JobActivity(recipesValidationService.getSampleSubgraph(new FlowRecipe(sr)));
            sc = (EvaluationRecipeSchemaComputer) PredictionRecipesMeta.EVALUATION_META.buildSchemaComputer(u, activity);
            sc.setPayload(JSON.json(desc));
        }
        // Column filtering applies only to managed models with a scored output; the payload is set
        // again so the recomputed schema reflects filterInputColumns and keptInputColumns.
        if (sm.savedModelType == SavedModelType.DSS_MANAGED && mainDataset != null) {
            // first, filter model-relevant columns
            ResolvedPredictionCoreParams rcp = (ResolvedPredictionCoreParams) fmi.getResolvedCoreParams();
            // The unfiltered scored schema is used to decide which columns to keep; only the first
            // schema of the role is used.
            Schema outputSchemaBeforeFiltering = sc.getSchemasForOutputRole_NT("main").get(0);
            // For models other than time series, filterInputColumns returns at once, so the
            // recomputed schema equals the first one.
            filterInputColumns(rcp, fmi, outputSchemaBeforeFiltering, desc);
            // re-compute schema
            sc.setPayload(JSON.json(desc));
            Schema outputSchemaAfterFiltering = sc.getSchemasForOutputRole_NT("main").get(0);
            mainDataset.setSchema(outputSchemaAfterFiltering);
        }
        // The metrics dataset always gets its schema from the schema computer, whatever the model
        // type.
        if (metricsDataset != null) {
            Schema metricsSchema = sc.getSchemasForOutputRole_NT("metrics").get(0);
            metricsDataset.setSchema(metricsSchema);
        }

        // The second write transaction persists the new schemas and the recipe together.
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            if (StringUtils.isBlank(name)) {
                // no name provided: compute one
                name = "evaluate_on_" + inputDataset.getName();
            }
            // Without a name, input "orders" gives "evaluate_on_orders" before transmogrifyName
            // turns it into the name actually used and returned.
            String recipeName = recipeSaveService.transmogrifyName(projectKey, name);

            // The output datasets already exist, so they are saved with their new schemas rather
            // than created.
            if (mainDataset != null) {
                datasetSaveService.save(mainDataset.getDatasetLoc(), mainDataset.serialize(), u);
            }

            if (metricsDataset != null) {
                datasetSaveService.save(metricsDataset.getDatasetLoc(), metricsDataset.serialize(), u);
            }

            sr.name = recipeName;
            if (script != null) {
                // Dependencies from the training script are updated for the scored, evaluation
                // store and metrics output roles.
                shakerRecipeService.updateDependenciesOnAnyRecipe(projectKey, sr, script, "main", "evaluationStore","metrics");
            }

            new PDepsFixuper().fixupInPlace(sr);
            // A blank zone is filled into the caller's options from the recipe's input zone before
            // the recipe is attached to it.
            if (StringUtils.isBlank(options.zone)) {
                options.zone = flowZonesService.retrieveInputZone(sr);
            }
            flowZonesService.attachObjectToZone(options.zone, projectKey, sr);
            recipeSaveService.create(u, projectKey, sr, JSON.pretty(desc));

            String commitMsg = "Created evaluation recipe for scoring " + inputDataset.getName() + " : " + sr.projectKey + "." + sr.name;
            rwt.commit(commitMsg);
            
            return recipeName;
        }
    }

    /**
     * Creates an evaluation recipe that needs no saved model and returns its final name. It must
     * be called outside any transaction. Only the input dataset and the evaluation store are
     * required; a reference dataset and two managed folders are optional.
     */
    public String createStandaloneEvaluationRecipe_NT(AuthCtx u,
            String projectKey,
            StandaloneEvaluationRecipeCreationOptions options) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        DatasetLoc inputDatasetLoc = DatasetLocUtils.resolveSmart(projectKey, options.inputDatasetSmartName);
        // A blank reference smart name yields no reference dataset and no "reference" input role.
        DatasetLoc referenceDatasetLoc = StringUtils.isBlank(options.referenceDatasetSmartName) ? null
                : DatasetLocUtils.resolveSmart(projectKey, options.referenceDatasetSmartName);
        // The evaluation store location is always resolved and becomes the "main" output by name,
        // so it must be given.
        DatasetLoc evaluationStoreLoc = DatasetLocUtils.resolveSmart(projectKey, options.evaluationStoreSmartName);
        
        Dataset inputDataset, referenceDataset;

        try (Transaction t = transactionService.beginRead()) {
            inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
            referenceDataset = referenceDatasetLoc == null ? null : datasetAccessService.getMandatory(referenceDatasetLoc);
        }

        // Thresholds are optimized automatically on F1 by default.
        StandaloneEvaluationRecipePayloadParams desc = new StandaloneEvaluationRecipePayloadParams();
        desc.autoOptimizeThreshold = true;
        desc.metricParams.thresholdOptimizationMetric = MetricParams.ThresholdOptimizationMetric.F1;
        desc.treatDriftFailureAsError = true; // new recipe will report drift failure
        // hasModel is true exactly when no reference dataset was given.
        desc.hasModel = referenceDataset == null;
        setDefaultDriftEmbeddingParams(desc);

        SerializedRecipe sr = new SerializedRecipe();
        sr.addInput("main", inputDataset.getSmartName(projectKey));
        if (referenceDataset != null) {
            sr.addInput("reference", referenceDataset.getSmartName(projectKey));
        }
        sr.addOutput("main", evaluationStoreLoc.getName(), false);
        // Each managed folder input is added only when its smart id is not blank: "data" for the
        // evaluated data and "referenceData" for the reference.
        if (StringUtils.isNotBlank(options.managedFolderSmartId)) {
            AnyLoc managedFolderLoc = AnyLoc.resolveSmart(projectKey, options.managedFolderSmartId);
            sr.addInput("data", managedFolderLoc.getSmartName(projectKey));
        }
        if (StringUtils.isNotBlank(options.referenceManagedFolderSmartId)) {
            AnyLoc referenceManagedFolderLoc = AnyLoc.resolveSmart(projectKey, options.referenceManagedFolderSmartId);
            sr.addInput("referenceData", referenceManagedFolderLoc.getSmartName(projectKey));
        }
        sr.type = PredictionRecipesMeta.STANDALONE_EVALUATION_META.getType();
        sr.projectKey = projectKey;
        sr.params = new ContainerRecipeParams();

        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)) {
            // The base name is "standalone_evaluate_on_" plus the input dataset name before
            // transmogrifyName turns it into the name actually used.
            String recipeName = recipeSaveService.transmogrifyName(projectKey, "standalone_evaluate_on_" + inputDataset.getName());
            sr.name = recipeName;
            
            // Dependencies are fixed up before the zone is derived from the recipe's inputs.
            new PDepsFixuper().fixupInPlace(sr);

            if (StringUtils.isBlank(options.zone)) {
                options.zone = flowZonesService.retrieveInputZone(sr);
            }
            flowZonesService.attachObjectToZone(options.zone, projectKey, sr);

            recipeSaveService.create(u, projectKey, sr, JSON.pretty(desc));
            
            rwt.commit("Created evaluation recipe for scoring " + inputDataset.getName() + " : " + sr.projectKey + "." + sr.name);
            
            return recipeName;
        }
    }

    /**
     * Marks which input columns a time series scoring or evaluation payload keeps: partition
     * columns present in the schema, plus every feature whose role is input, past-only input,
     * target, time series identifier or time. For example, with partition dimension "store"
     * present and features a (INPUT), b (another role), y (TARGET) and t (TIME), the kept columns
     * are [store, a, y, t] and filtering is turned on because of b. When every feature has a kept
     * role, the payload is left unchanged even if partition columns were found.
     */
    private void filterInputColumns(ResolvedPredictionCoreParams rcp, FullModelId fmi,
            Schema actualPreparedSchema, AbstractPredictionScoringRecipePayloadParams desc)
            throws IOException {
        // Any other prediction type leaves the payload untouched.
        if (rcp.prediction_type != PredictionType.TIMESERIES_FORECAST) {
            return;
        }
        boolean filterInputColumns = false; // set when at least one feature is not kept
        List<String> keptInputColumns = new ArrayList<>();
        ResolvedTimeseriesForecastingCoreParams rtfcp = (ResolvedTimeseriesForecastingCoreParams) rcp;
        // keep partition identifiers
        if (rtfcp.isPartitioned()) {
            if (null != rtfcp.partitionedModel.dimensionNames) {
                for (String partitionColumn : rtfcp.partitionedModel.dimensionNames) {
                    if (actualPreparedSchema.hasColumn(partitionColumn)) {
                        keptInputColumns.add(partitionColumn);
                    }
                }
            }
        }

        // handle target, time identifier and input features
        Map<String, FeaturePreprocessingParams> features = fmi.getResolvedPreprocessingParams().per_feature;
        // Kept columns follow the iteration order of the resolved per-feature map, after the
        // partition columns.
        for (Entry<String, FeaturePreprocessingParams> entry : features.entrySet()) {
            String featureName = entry.getKey();
            Role featureRole = entry.getValue().role;
            if (EnumSet.of(Role.INPUT, Role.INPUT_PAST_ONLY, Role.TARGET, Role.TIMESERIES_IDENTIFIER, Role.TIME)
                    .contains(featureRole)) {
                keptInputColumns.add(featureName);
            } else {
                filterInputColumns = true;
            }
        }
        // Only when at least one feature is dropped does the payload receive the kept list;
        // otherwise no filtering is requested.
        if (filterInputColumns) {
            desc.filterInputColumns = true;
            desc.keptInputColumns = keptInputColumns;
        }
    }

    /**
     * Turns text and image drift off with fresh parameter objects, then sets each embedding model
     * id from the general generative AI settings when that setting is not blank. Any exception
     * while reading the settings is logged as a warning and swallowed, so recipe creation goes on
     * with the ids unset.
     */
    private void setDefaultDriftEmbeddingParams(EvaluationRecipePayloadParams desc) {
        desc.hasTextDrift = false;
        desc.textDriftParams = new TextDriftParams();
    
        desc.hasImageDrift = false;
        desc.imageDriftParams = new ImageDriftParams();
    
        try {
            GeneralSettingsDAO.GenerativeAISettings generativeAISettings = ApplicationConfigurator
                    .getGeneralSettingsUnsafeAutoTXN().generativeAISettings;
            if (StringUtils.isNotBlank(generativeAISettings.defaultEvalTextEmbeddingModelId)) {
                desc.textDriftParams.embeddingModelId = generativeAISettings.defaultEvalTextEmbeddingModelId;
            }
            if (StringUtils.isNotBlank(generativeAISettings.defaultEvalImageEmbeddingModelId)) {
                desc.imageDriftParams.embeddingModelId = generativeAISettings.defaultEvalImageEmbeddingModelId;
            }
        } catch (Exception e) {
            logger.warn("Failed to set default drift embedding models.", e);
        }
    }
    
    /**
     * Applies the same drift defaults to a standalone evaluation payload; failures are likewise
     * logged and swallowed.
     */
    private void setDefaultDriftEmbeddingParams(StandaloneEvaluationRecipePayloadParams desc) {
        desc.hasTextDrift = false;
        desc.textDriftParams = new TextDriftParams();
    
        desc.hasImageDrift = false;
        desc.imageDriftParams = new ImageDriftParams();
    
        try {
            GeneralSettingsDAO.GenerativeAISettings generativeAISettings = ApplicationConfigurator
                    .getGeneralSettingsUnsafeAutoTXN().generativeAISettings;
            if (StringUtils.isNotBlank(generativeAISettings.defaultEvalTextEmbeddingModelId)) {
                desc.textDriftParams.embeddingModelId = generativeAISettings.defaultEvalTextEmbeddingModelId;
            }
            if (StringUtils.isNotBlank(generativeAISettings.defaultEvalImageEmbeddingModelId)) {
                desc.imageDriftParams.embeddingModelId = generativeAISettings.defaultEvalImageEmbeddingModelId;
            }
        } catch (Exception e) {
            logger.warn("Failed to set default drift embedding models.", e);
        }
    }
    
    /**
     * Shared by all methods here, for the dataset creation log and drift default warnings.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.analysis.flow");
}
