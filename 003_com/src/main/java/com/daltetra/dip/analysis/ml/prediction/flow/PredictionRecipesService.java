/*
 * Turns a finished analysis model into flow objects and keeps them in step. It creates or updates
 * a training recipe together with the saved model that recipe outputs, and stores the model's
 * metrics on the saved model. It also finds training recipes that a task's model could redeploy
 * to, and builds SQL scoring queries. Creating or updating a training recipe follows a fixed
 * order: read and check the model details, check the inputs in a read transaction, prepare the
 * saved model folder on disk, fill a type-specific payload through prepareTrainDesc, then save the
 * saved model, the recipe and the metrics in one write transaction as the calling user. The _NT
 * entry points assert that no transaction is attached because they open their own, and scoring and
 * evaluation recipe creation is handed to a freshly autowired PredictionRecipesHelper on each
 * call.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.PredictionScoringRecipeStatusComputer;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PostTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datalayer.utils.RecipeCreationUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.scoring.exports.SQLScoring;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose instance fields are all injected collaborators, so calls share no mutable
 * per-request state; the only static field is the logger, which the static SQL scoring methods
 * also use.
 */
@Service
public class PredictionRecipesService extends PredictionRecipesBasicService {

    /**
     * Checks that the train and test datasets exist: getMandatoryUnsafe when a recipe is created,
     * getMandatory when one is updated.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;
    /**
     * Builds saved model contents and versions from an ML task (plain or partitioned) and switches
     * the active version on update.
     */
    @Autowired
    private PredictionSMMgmtService savedModelsMgmtService;
    /**
     * Persists saved models, fetches one by project and id, and lists a project's saved models for
     * listUpdatableTrain.
     */
    @Autowired
    private SavedModelsCRUDService savedModelsService;
    /**
     * Names, creates and re-saves recipe definitions together with their JSON payload.
     */
    @Autowired
    private RecipeSaveService recipeSaveService;
    /**
     * Reads stored recipe payloads and lists a project's recipes, both for redeploy matching and
     * for downstream recipe detection.
     */
    @Autowired
    private RecipesDAO recipesDAO;
    /**
     * Registers the dependencies of the model's preparation script on the new training recipe.
     */
    @Autowired
    private ShakerRecipeService shakerRecipeService;
    /**
     * Turns model details into metric values and stores them against a saved model version.
     */
    @Autowired
    private MetricsComputationService metricsComputationService;
    /**
     * Only read by buildMetricsEnvironment, for the Graphite server and prefix.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    /**
     * Supplies the sample subgraph from which the SQL scoring query derives its input, output and
     * partitions.
     */
    @Autowired
    private GenericRecipesValidationService validationService;
    /**
     * Places a new training recipe and its saved model in the zone of the recipe's inputs.
     */
    @Autowired
    private FlowZonesService flowZonesService;
    /**
     * Resolves the optional input managed folder that some models read their data from.
     */
    @Autowired
    private ManagedFoldersService managedFolderService;

    /**
     * Options for creating or updating a training recipe. redoOptimization chooses between
     * deep-copying the full modeling params and rebuilding them through
     * algorithm.meta.regridifyToPreTrain from the trained model's resolved params; the threshold
     * options are only read for classical prediction.
     */
    public static class TrainingRecipeCreationOptions {
        public boolean redoOptimization;
        /**
         * Defaults to true, which sets autoOptimizeThreshold; false makes fixedThreshold the
         * forcedClassifierThreshold instead.
         */
        public boolean redoThresholdOptimization = true;
        /**
         * Only read when redoThresholdOptimization is false.
         */
        public double fixedThreshold;
    }

    /**
     * Handed unchanged to PredictionRecipesHelper.createScoringRecipe_NT, which reads these
     * fields.
     */
    public static class ScoringRecipeCreationOptions {
        public String savedModelSmartName;
        public String inputDatasetSmartName;
        public String managedFolderSmartId;
        public boolean createOutput;
        public String outputDatasetSmartName;
        public ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetCreationSettings;
        public String sparkInheritConf;
        public boolean sparkUseGlobalMetastore;
        public String zone;
    }

    /**
     * Handed unchanged to PredictionRecipesHelper.createEvaluationRecipe_NT.
     */
    public static class EvaluationRecipeCreationOptions {
        public String savedModelSmartName;
        public String modelVersionId = "";
        public String inputDatasetSmartName;
        public String managedFolderSmartId;
        public String scoredDatasetSmartName;
        public String metricsDatasetSmartName;
        public String evaluationStoreSmartName;
        public String sparkInheritConf;
        public boolean sparkUseGlobalMetastore;
        public String zone;
        public String evaluatedDeploymentId;
    }

    /**
     * Handed unchanged to PredictionRecipesHelper.createStandaloneEvaluationRecipe_NT.
     */
    public static class StandaloneEvaluationRecipeCreationOptions {
        public String inputDatasetSmartName;
        public String referenceDatasetSmartName;
        public String managedFolderSmartId;
        public String referenceManagedFolderSmartId;
        public String evaluationStoreSmartName;
        public String sparkInheritConf;
        public boolean sparkUseGlobalMetastore;
        public String zone;
    }

    /**
     * Groups messages into train-schema incompatibilities, test-schema incompatibilities and other
     * issues; each list starts empty, not null.
     */
    public static class TrainingRecipeCreability {
        List<InfoMessage> trainSchemaIncompatibilities = new ArrayList<InfoMessage>();
        List<InfoMessage> testSchemaIncompatibilities = new ArrayList<InfoMessage>();
        List<InfoMessage> otherIssues = new ArrayList<InfoMessage>();
    }

    /**
     * Creates a saved model and a training recipe that outputs it, and returns the recipe name
     * paired with the saved model id. The model must be DONE and must not use the Vertica backend.
     * testSet and managedFolder may be null; the folder is needed when the payload sets
     * needsInputDataFolder. The model folder on disk is created before the write transaction, so a
     * failure in that transaction can leave the folder behind without a saved model record.
     */
    public Pair<String, String> createTrainingRecipePrep_NT(AuthCtx u, FullModelId fmi, AnyLoc trainSet, AnyLoc testSet, TrainingRecipeCreationOptions options, String modelName, AnyLoc managedFolder) throws Exception {
        // Must run outside any transaction because the method opens a read and then a write
        // transaction of its own.
        TransactionContext.assertNoAttachedTransaction();

        // The analysis project receives the saved model, the recipe and the metrics, and smart
        // names are resolved relative to it.
        String targetProjectKey = fmi.getTaskLoc().analysisProjectKey;

        // Details are read from the model's results; only a model whose training finished can be
        // deployed.
        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        if(details.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE){
            throw ErrorContext.iae("Can't create a recipe on a non-DONE model");
        }
        //check Vertica not allowed
        if(details instanceof ClassicalPredictionModelDetails && ((ClassicalPredictionModelDetails)details).modeling.algorithm.backendType == MLTask.BackendType.VERTICA){
            throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED, "Cannot create training recipe for model " + fmi);
        }

        // The saved model only exists in memory until savedModelsService.save inside the write
        // transaction; its id comes from SecretKeyGenerator.generate(8).
        SavedModel savedModel = new SavedModel(targetProjectKey, SecretKeyGenerator.generate(8));
        savedModel.name = modelName;

        Dataset trainDataset = null;
        Dataset testDataset = null;
        ManagedFolder folder = null;
        // The read transaction checks that the inputs exist and keeps them: the train dataset
        // gives the partitioning and the dependencies, and the folder gives the smart name of the
        // "data" input.
        try(Transaction t = transactionService.beginRead()) {
            // check that train/test are accessible
            trainDataset = datasetAccessService.getMandatoryUnsafe(trainSet);
            // Without a test set, the recipe gets only a "main" input and testDataset stays null.
            if(testSet != null){
                testDataset = datasetAccessService.getMandatoryUnsafe(testSet);
            }
            if(managedFolder != null) {
                folder = managedFolderService.getMandatoryUnsafe(managedFolder.getProjectKey(), managedFolder.getId());
            }
        }

        // Filesystem setup runs between the two transactions; read ACLs on the saved model folder
        // are granted to the calling user.
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(savedModel);
        File targetSMFolder = MLPaths.savedModelBaseFolder(savedModel.projectKey, savedModel.id);
        FilesystemACLUtils.grantFSReadACLs(u, savedModel.projectKey, targetSMFolder);

        // A partitioned model (the base model or one of its partitions) is rebuilt from the
        // partitioned base model, takes the train dataset's partitioning schema, and has its
        // temporary versions cleaned after the job.
        if(!fmi.isPartitionedBaseModel() && !fmi.isModelPartition()){
            savedModelsMgmtService.createFromMLTask(fmi, savedModel, true);
        }else{
            savedModelsMgmtService.createFromPartitionedMLTask(fmi.getPartitionedBaseModel(), savedModel);
            savedModel.partitioning = trainDataset.getPartitioningSchema();
            savedModel.cleanTemporaryVersionsPostJob = true;
        }

        // RECIPE CONTENT

        AbstractPredictionTrainingRecipePayloadParams desc;

        // The payload class follows the prediction type: BINARY_CLASSIFICATION, for example, gets
        // ClassicalPredictionTrainingRecipePayloadParams. Unknown types throw before anything is
        // persisted.
        switch (fmi.getPredictionType()) {
            case DEEP_HUB_IMAGE_CLASSIFICATION:
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                desc = new DeepHubPredictionTrainingRecipePayloadParams();
                break;
            case MULTICLASS:
            case BINARY_CLASSIFICATION:
            case REGRESSION:
                desc = new ClassicalPredictionTrainingRecipePayloadParams();
                break;
            case MULTI_TARGET_REGRESSION:
                desc = new MultiTargetRegressionTrainingRecipePayloadParams();
                break;
            case TIMESERIES_FORECAST:
                desc = new TimeseriesForecastingTrainingRecipePayloadParams();
                break;
            case CAUSAL_BINARY_CLASSIFICATION:
            case CAUSAL_REGRESSION:
                desc = new CausalPredictionTrainingRecipePayloadParams();
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + fmi.getPredictionType());
        }

        prepareTrainDesc(desc, details, options, fmi);

        // Metrics are computed before the write transaction so that reading model results does not
        // happen while it is open.
        Map<Metric, String> metricsValues = createMetrics(fmi, details);

        // Reflect the task and backend types in the model's content type
        List<String> contentTypeChunks = Lists.newArrayList();
        // Reads savedModel.miniTask, so this must come after createFromMLTask or
        // createFromPartitionedMLTask; a PREDICTION task on the PY_MEMORY backend gives the
        // content type "prediction/py_memory".
        contentTypeChunks.add(savedModel.miniTask.taskType.name().toLowerCase());
        contentTypeChunks.add(savedModel.miniTask.backendType.name().toLowerCase());
        savedModel.contentType = Joiner.on("/").join(contentTypeChunks);

        SerializedRecipe sr = new SerializedRecipe();
        sr.type = PredictionRecipesMeta.TRAINING_META.getType();
        // prepareTrainDesc sets this flag for every DeepHub model and for classical or
        // multi-target regression models with a managed folder; the folder is then wired in as the
        // "data" input and the saved model is marked as needing it.
        if(desc.needsInputDataFolder) {
            assert (folder != null);
            savedModel.needsInputDataFolder = true;
            sr.addInput("data", folder.getSmartName(targetProjectKey));
        }
        // The container params must exist before expandContainerParamsIfNeeded fills them from the
        // model's resolved core params.
        sr.params = new ContainerRecipeParams();
        ResolvedCoreParams rcp = fmi.getResolvedCoreParams();
        ContainerExecUtils.expandContainerParamsIfNeeded(sr, rcp);
        // The training dataset is the "main" input and the saved model is the single "main"
        // output, which is how listUpdatableTrain and updateTrainingRecipePrep_NT find the model
        // later.
        sr.addInput("main", trainSet.getSmartName(targetProjectKey));
        sr.addOutput("main", savedModel.id, false);
        // Dependency for the "main" role, built from the train dataset and the saved model, whose
        // partitioning was set above for partitioned models.
        RecipeCreationUtils.makeEqualsOrAllAvailableDep(sr, "main", trainSet.getSmartName(targetProjectKey), trainDataset, savedModel);
        if(testSet != null){
            sr.addInput("test", testSet.getSmartName(targetProjectKey));
            RecipeCreationUtils.makeEqualsOrAllAvailableDep(sr, "test", testSet.getSmartName(targetProjectKey), testDataset, savedModel);
        }
        // Labels come from the ML task the model was trained with.
        sr.labels = fmi.getTrainedWithMLTask().labels;

        logger.info("Training recipe ready: \n" + JSON.prettyLog(desc));

        // All writes happen as the logged-in user in one transaction that commits only after the
        // saved model, recipe and metrics are all stored.
        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)){
            savedModelsService.save(savedModel, true, false);

            // Characters outside letters, digits, hyphen and underscore become "_", so "My model
            // v2" becomes "train_My_model_v2" before recipeSaveService.transmogrifyName adapts it
            // to the project.
            sr.name = recipeSaveService.transmogrifyName(targetProjectKey, "train_" + modelName.replaceAll("[^A-Za-z0-9\\-_]", "_"));
            sr.projectKey = targetProjectKey;
            // If the recipe's inputs give a zone, both the recipe and its saved model are attached
            // to it; otherwise neither is attached here.
            String inputZone = flowZonesService.retrieveInputZone(sr);
            if(inputZone != null) {
                flowZonesService.attachObjectToZone(inputZone, sr.projectKey, sr);
                flowZonesService.attachObjectToZone(inputZone, sr.projectKey, savedModel);
            }

            // Register the dependencies of the preparation script on the recipe
            shakerRecipeService.updateDependenciesOnAnyRecipe(targetProjectKey, sr, desc.script);

            // The recipe is stored under the analysis project key with its payload written as
            // pretty-printed JSON.
            recipeSaveService.create(u, fmi.getTaskLoc().analysisProjectKey, sr, JSON.pretty(desc));

            // Metrics are stored against a fake version partition of the active version
            metricsComputationService.saveMetricsValues(u, savedModel, MetricTargetType.SAVED_MODEL,
                    MetricsComputationService.fakeSMVersionPartition(savedModel.activeVersion),
                    new DateTime(details.trainInfo.endTime), metricsValues, buildMetricsEnvironment());
            rwt.commit("Created train recipe " + sr.projectKey + "." + sr.name);
        }

        // sr.name is the final name, as adapted by transmogrifyName.
        return new Pair<>(sr.name, savedModel.id);
    }

    /**
     * Builds the metrics computation environment from the general settings (Graphite server and prefix).
     */
    private MetricsComputationService.MetricsComputationEnvironment buildMetricsEnvironment() throws IOException {
        MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
        // These metrics are saved during recipe creation, update or recomputation rather than from
        // a build, so startedFromBuild is false.
        environment.startedFromBuild = false;

        // Callers hold a read or write transaction while this runs.
        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

        return environment;
    }

    /**
     * Rebuilds an existing training recipe and its saved model from a newer analysis model. It
     * rejects any change to the prediction type, target or targets, treatment or time variables,
     * time series identifiers, backend, partitioning or managed folder requirement. A new saved
     * model version is created and activated when activate is true. It returns true only if
     * activation reported a change and some scoring or evaluation recipe reads the saved model.
     */
    public boolean updateTrainingRecipePrep_NT(AuthCtx u, FullModelId fmi, SerializedRecipe sr, boolean activate, TrainingRecipeCreationOptions options) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        String targetProjectKey = fmi.getTaskLoc().analysisProjectKey;

        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        if(details.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE){
            throw ErrorContext.iae("Can't update a recipe on a non-DONE model");
        }
        //check Vertica not allowed
        if(details instanceof ClassicalPredictionModelDetails && ((ClassicalPredictionModelDetails)details).modeling.algorithm.backendType == MLTask.BackendType.VERTICA){
            throw new CodedException(SavedModelCodes.ERR_ML_VERTICA_NOT_SUPPORTED, "Cannot create training recipe for model " + fmi);
        }

        ManagedFolder folder = null;

        SavedModel sm;
        AbstractPredictionTrainingRecipePayloadParams desc;
        try(Transaction t = transactionService.beginRead()) {
            // The saved model to update is the recipe's single "main" output.
            sm = savedModelsService.getMandatory(targetProjectKey, sr.getSingleOutput("main").ref);
            // check that train/test are accessible
            SerializedRecipe.RecipeInput mainInput = sr.getSingleInput("main");
            // Only existence is checked here, through getMandatory; the datasets themselves are
            // not kept.
            datasetAccessService.getMandatory(AnyLoc.resolveSmart(targetProjectKey, mainInput.ref));
            if(sr.getInputsForRole("test").size() > 0) {
                datasetAccessService.getMandatory(AnyLoc.resolveSmart(targetProjectKey, sr.getInputsForRole("test").get(0).ref));
            }
            if(sr.getInputsForRole("data").size() > 0) {
                folder = managedFolderService.getMandatory(targetProjectKey, sr.getInputsForRole("data").get(0).ref);
            }
            // The previous payload is parsed as the abstract payload type, so the concrete
            // subclass comes from the stored JSON.
            String payload = recipesDAO.getPayloadOrNull(fmi.getProjectKey(), sr.name);
            desc = JSON.parse(payload, AbstractPredictionTrainingRecipePayloadParams.class);
        }
        // Labels are refreshed from the task the new model was trained with.
        sr.labels = fmi.getTrainedWithMLTask().labels;

        // check that previous model is compatible with the task and with the recipe

        ResolvedPredictionCoreParams coreParamsFromModelDetails = (ResolvedPredictionCoreParams)details.getCoreParams();
        // Every check below compares the new model's core params with those stored in the existing
        // recipe payload.
        ResolvedPredictionCoreParams coreParamsFromRecipeDesc = desc.getCoreParams();

        if(!coreParamsFromModelDetails.prediction_type.equals(coreParamsFromRecipeDesc.prediction_type)){
            throw ErrorContext.iae("Can't update a recipe on a different prediction type");
        }

        final boolean isCausal = coreParamsFromModelDetails instanceof ResolvedCausalPredictionCoreParams;

        // Single-target types compare target_variable, and causal types call it "outcome" in the
        // message. Multi-target types compare lists with Objects.equals, so order matters: [a, b]
        // and [b, a] are rejected.
        if (fmi.getPredictionType().hasSingleTarget()) {
            if(!((ResolvedSingleTargetPredictionCoreParams)coreParamsFromModelDetails).target_variable.equals(((ResolvedSingleTargetPredictionCoreParams)coreParamsFromRecipeDesc).target_variable)){
                final String targetRoleName = isCausal ? "outcome" : "target";
                throw ErrorContext.iae(String.format("Can't update a recipe on a different %s variable", targetRoleName));
            }
        } else {
            final List<String> multiTargetVariablesFromDetails = ((ResolvedMultiTargetPredictionCoreParams)coreParamsFromModelDetails).multi_target_variables;
            final List<String> multiTargetVariablesFromDesc = ((ResolvedMultiTargetPredictionCoreParams)coreParamsFromRecipeDesc).multi_target_variables;
            if (!Objects.equals(multiTargetVariablesFromDetails, multiTargetVariablesFromDesc)) {
                throw ErrorContext.iae("Can't update a recipe on different target variables");
            }
        }

        // Causal models must also keep the same treatment variable.
        if (isCausal) {
            final ResolvedCausalPredictionCoreParams coreParamsFromCausalModelDetails = (ResolvedCausalPredictionCoreParams) coreParamsFromModelDetails;
            final ResolvedCausalPredictionCoreParams coreParamsFromCausalRecipeDesc = (ResolvedCausalPredictionCoreParams) desc.getCoreParams();
            if (!coreParamsFromCausalModelDetails.treatment_variable.equals(coreParamsFromCausalRecipeDesc.treatment_variable)) {
                throw ErrorContext.iae("Can't update a recipe on a different treatment variable");
            }
        }

        if (coreParamsFromModelDetails instanceof ResolvedTimeseriesForecastingCoreParams) {
            final ResolvedTimeseriesForecastingCoreParams coreParamsFromForecastingModelDetails = (ResolvedTimeseriesForecastingCoreParams) coreParamsFromModelDetails;
            final ResolvedTimeseriesForecastingCoreParams coreParamsFromForecastingRecipeDesc = (ResolvedTimeseriesForecastingCoreParams) desc.getCoreParams();
            if (!coreParamsFromForecastingModelDetails.timeVariable.equals(coreParamsFromForecastingRecipeDesc.timeVariable)) {
                throw ErrorContext.iae("Can't update a recipe on a different time variable");
            }
            // Identifiers are compared as sets, so order and duplicates are ignored: [store, item]
            // matches [item, store].
            Set<String> timeseriesIdentifiersInRecipe = new HashSet<>(coreParamsFromForecastingRecipeDesc.timeseriesIdentifiers);
            Set<String> timeseriesIdentifiersInTask = new HashSet<>(coreParamsFromForecastingModelDetails.timeseriesIdentifiers);
            if (!timeseriesIdentifiersInRecipe.equals(timeseriesIdentifiersInTask)) {
                throw ErrorContext.iae("Can't update a recipe on different time series identifier columns");
            }
        }

        // A missing backend type gets its own message instead of falling through to the mismatch
        // check below.
        if(desc.backendType == null){
            throw ErrorContext.iae("Invalid recipe params: backend type is not set");
        }
        if(!coreParamsFromModelDetails.backendType.equals(desc.backendType)){
            throw ErrorContext.iae("Can't update a recipe on a different backend type");
        }
        // The partitioning of the model details must match that of the existing saved model.
        if(coreParamsFromModelDetails.isPartitioned() != sm.isPartitioned()) {
            throw ErrorContext.iae("Can't update the partitioning option on a training recipe");
        }

        // The "data" folder input is not re-wired on update, so for classical and multi-target
        // regression the new model must need a folder exactly when the old payload did; other
        // types skip this check.
        if (coreParamsFromModelDetails instanceof ResolvedClassicalPredictionCoreParams) {
            boolean modelToBeDeployedNeedsDataFolder = StringUtils.isNotBlank(((ResolvedClassicalPredictionCoreParams) coreParamsFromModelDetails).managedFolderSmartId);
            if (modelToBeDeployedNeedsDataFolder != desc.needsInputDataFolder) {
                throw ErrorContext.iae("Can't update a recipe with different input managed folder requirement");
            }
        } else if (coreParamsFromModelDetails instanceof ResolvedMultiTargetRegressionPredictionCoreParams) {
            boolean modelToBeDeployedNeedsDataFolder = StringUtils.isNotBlank(((ResolvedMultiTargetRegressionPredictionCoreParams) coreParamsFromModelDetails).managedFolderSmartId);
            if (modelToBeDeployedNeedsDataFolder != desc.needsInputDataFolder) {
                throw ErrorContext.iae("Can't update a recipe with different input managed folder requirement");
            }
        }

        // When the split policy changed: if the old recipe used two datasets, its "test" input is
        // dropped; if the new model needs two datasets where the recipe had one, there is no test
        // input to use and the update fails. Other policy changes leave the inputs as they are.
        if(!desc.splitParams.ttPolicy.equals(details.splitDesc.params.ttPolicy)){
            if(desc.splitParams.ttPolicy.equals(SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS)){
                sr.clearInputsForRole("test");
            }else if(details.splitDesc.params.ttPolicy.equals(SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS)){
                throw ErrorContext.iae("Can't update recipe: went from one input dataset to two");
            }
        }

        // Fully update from the model
        prepareTrainDesc(desc, details, options, fmi);
        // The script runs in the context of the saved model's project
        desc.script.contextProjectKey = sm.projectKey;

        // Also update the expanded container config
        ResolvedCoreParams rcp = fmi.getResolvedCoreParams();
        // The container config is re-expanded so that it follows the new model's resolved core
        // params.
        ContainerExecUtils.expandContainerParamsIfNeeded(sr, rcp);

        // Prepare metrics

        Map<Metric, String> metricsValues = createMetrics(fmi, details);

        logger.info("Training recipe ready: \n" + JSON.prettyLog(desc));

        // As on creation, the folder and ACL setup runs before the write transaction opens.
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
        File targetSMFolder = MLPaths.savedModelBaseFolder(sm.projectKey, sm.id);
        FilesystemACLUtils.grantFSReadACLs(u, sm.projectKey, targetSMFolder);

        boolean schemaChanged = false;
        try(RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(u)){

            String versionId;
            // The id of the newly created version, used for activation and as the metrics
            // partition.
            if(!fmi.isPartitionedBaseModel() && !fmi.isModelPartition()){
                versionId = savedModelsMgmtService.updateFromMLTask(fmi, sm, true);
            }else{
                versionId = savedModelsMgmtService.updateFromPartitionedMLTask(fmi.getPartitionedBaseModel(), sm);
            }
            sm.lastExportedFrom = fmi.toString();
            // lastExportedFrom records the source model and lastTrainIndex is reset to 1 for every
            // export.
            sm.lastTrainIndex = 1L;
            // Without activation the new version is saved explicitly here.
            if(activate){
                // && short-circuits, so the recipe scan runs only when setActive returns true.
                schemaChanged = savedModelsMgmtService.setActive(u, sm, versionId) && hasDownstreamRecipe(sm);
            }else{
                savedModelsService.save(sm, false, false);
            }

            // save, not create, because the recipe already exists.
            recipeSaveService.save(u, fmi.getTaskLoc().analysisProjectKey, sr, JSON.pretty(desc));

            // Commit metrics
            metricsComputationService.saveMetricsValues(u, sm, MetricTargetType.SAVED_MODEL,
                    MetricsComputationService.fakeSMVersionPartition(versionId), new DateTime(details.trainInfo.endTime),
                    metricsValues, buildMetricsEnvironment());
            // Metrics go to the new versionId, so a version that was not activated still gets its
            // metrics; the flag is returned only once the commit succeeds.
            rwt.commit("Updated train recipe " + sr.projectKey + "." + sr.name);

            return schemaChanged;
        }
    }

    /**
     * Fills a fresh map of metric values from the model details. As a side effect it writes the
     * head task's cost matrix weights into the details, casting them to
     * ClassicalPredictionModelDetails whenever the head task is a classical prediction task.
     */
    private Map<Metric, String> createMetrics(FullModelId fmi, ModelDetailsBase details) throws IOException {

        // First add the head task's cost matrix weights to the details
        if (fmi.getHeadMLTask() instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask predictionMLTask = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) fmi.getHeadMLTask();
            ((ClassicalPredictionModelDetails)details).headTaskCMW = predictionMLTask.modeling.metrics.costMatrixWeights;
        }

        // A new map on each call, filled by scoopTabularPredictionMetrics from the details that
        // were just updated.
        Map<Metric, String> metricsValues = Maps.newHashMap();
        metricsComputationService.scoopTabularPredictionMetrics(metricsValues, details);
        return metricsValues;
    }

    /**
     * Recomputes and stores metrics for one saved model version; fmi is expected to be of type
     * SAVED. Metrics are stored against that version's partition, timestamped with the training
     * end time.
     */
    public void computeAndSaveMetrics(AuthCtx user, FullModelId fmi) throws Exception {
        assert (fmi.type == FullModelId.Type.SAVED);

        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        Map<Metric, String> metricsValues = createMetrics(fmi, details);

        SavedModel sm;
        MetricsComputationService.MetricsComputationEnvironment environment;
        // The saved model and the Graphite settings are read in a read transaction, and the
        // metrics are saved after it closes.
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsService.getMandatory(fmi.getProjectKey(), fmi.getSavedModelID());
            environment = buildMetricsEnvironment();
        }

        metricsComputationService.saveMetricsValues(user, sm, MetricTargetType.SAVED_MODEL,
                MetricsComputationService.fakeSMVersionPartition(fmi.getSavedModelVersionID()),
                new DateTime(details.trainInfo.endTime), metricsValues, environment);
    }

    /**
     * Determines if a given saved model is used in a scoring or evaluation recipe
     * @return true if the saved model has at least one dependance in the flow
     */
    public boolean hasDownstreamRecipe(SavedModel sm) throws IOException {
        // Only the saved model's own project is scanned, using listUnsafe. A recipe counts if it
        // is a scoring or evaluation recipe with exactly one "model" input whose ref ends with the
        // model id, so "PROJ.ab12cd34" matches the id "ab12cd34". The scan returns at the first
        // match.
        for (SerializedRecipe recipe : recipesDAO.listUnsafe(sm.projectKey)) {
            if (
                ( recipe.getType().equals(PredictionRecipesMeta.SCORING_META.getType()) || recipe.getType().equals(PredictionRecipesMeta.EVALUATION_META.getType()) ) &&
                recipe.getInputsForRole("model").size() == 1 && recipe.getSingleInput("model").ref.endsWith(sm.id)
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new helper per call, autowired by Spring, so the helper's state is never shared between
     * calls.
     */
    public RecipeCreator.CreationResult createScoringRecipe_NT(AuthCtx u, String projectKey,
            ScoringRecipeCreationOptions options) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        PredictionRecipesHelper helper = new PredictionRecipesHelper();
        SpringUtils.getInstance().autowire(helper);
        return helper.createScoringRecipe_NT(u, projectKey, options);
    }

    /**
     * Same as the overload below with a null name.
     */
    public String createEvaluationRecipe_NT(AuthCtx u, String projectKey,
            EvaluationRecipeCreationOptions options) throws Exception {
        return createEvaluationRecipe_NT(u, projectKey, null, options);
    }

    /**
     * name may be null; the helper decides how to handle it.
     */
    public String createEvaluationRecipe_NT(AuthCtx u, String projectKey, @Nullable String name,
            EvaluationRecipeCreationOptions options) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        PredictionRecipesHelper helper = new PredictionRecipesHelper();
        SpringUtils.getInstance().autowire(helper);
        return helper.createEvaluationRecipe_NT(u, projectKey, name, options);
    }

    /**
     * Same delegation pattern as scoring: a per-call helper, autowired before use.
     */
    public String createStandaloneEvaluationRecipe_NT(AuthCtx u, String projectKey,
            StandaloneEvaluationRecipeCreationOptions options) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        PredictionRecipesHelper helper = new PredictionRecipesHelper();
        SpringUtils.getInstance().autowire(helper);
        return helper.createStandaloneEvaluationRecipe_NT(u, projectKey, options);
    }

    /**
     * Dispatches on the payload's runtime class to fill the type-specific fields, then sets the
     * fields that every payload shares. The details must be of the class matching the payload, or
     * the cast fails; an unrecognised payload class throws before any shared field is set.
     */
    private void prepareTrainDesc(AbstractPredictionTrainingRecipePayloadParams desc, ModelDetailsBase summaryBase, TrainingRecipeCreationOptions options, FullModelId fmi) throws IOException {
        logger.info("Preparing train recipe with options : " + JSON.log(options));

        if (desc instanceof ClassicalPredictionTrainingRecipePayloadParams) {
            prepareTrainDescClassicalPrediction((ClassicalPredictionTrainingRecipePayloadParams)desc, (ClassicalPredictionModelDetails)summaryBase, options);
        } else if (desc instanceof DeepHubPredictionTrainingRecipePayloadParams){
            prepareTrainDescDeepHub((DeepHubPredictionTrainingRecipePayloadParams) desc, (DeepHubPredictionModelDetails) summaryBase);
        } else if (desc instanceof TimeseriesForecastingTrainingRecipePayloadParams){
            prepareTrainDescTimeseriesForecasting((TimeseriesForecastingTrainingRecipePayloadParams) desc,
                    (TimeseriesForecastingModelDetails) summaryBase, options);
        } else if (desc instanceof CausalPredictionTrainingRecipePayloadParams){
            prepareTrainDescCausalPrediction((CausalPredictionTrainingRecipePayloadParams) desc,
                    (CausalPredictionModelDetails) summaryBase, options);
        }  else if (desc instanceof MultiTargetRegressionTrainingRecipePayloadParams) {
            prepareTrainDescMultiTargetRegression((MultiTargetRegressionTrainingRecipePayloadParams)desc, (MultiTargetRegressionModelDetails)summaryBase, options, fmi);
        } else {
            throw new IllegalArgumentException("Unsupported recipe payload params: " + desc.getClass().getSimpleName());
        }

        // The shared fields are set after the type-specific step, so they override anything it
        // wrote to the same fields.
        desc.splitParams = summaryBase.splitDesc.params;
        // The preparation script is read from the model session's script.json file.
        desc.script = fmi.parseSessionFile("script.json", SerializedShakerScript.class);
        desc.generatingModelId = fmi.toString();
        // Versions created from this recipe take the model's user-facing name as their name
        // prefix.
        desc.modelVersionNamePrefix = fmi.getUserMeta().name;
        ResolvedCoreParams summaryCoreParams = summaryBase.getCoreParams();
        desc.backendType = summaryCoreParams.backendType;
        // The environment selection is copied only for the PY_MEMORY, KERAS and DEEP_HUB backends;
        // for other backends the payload keeps whatever it already had.
        if (desc.backendType == MLTask.BackendType.PY_MEMORY || desc.backendType == MLTask.BackendType.KERAS
                || desc.backendType == MLTask.BackendType.DEEP_HUB) {
            desc.envSelection = summaryCoreParams.executionParams.envSelection;
            desc.envName = summaryCoreParams.executionParams.envName;
        }
        // The split schema tells the recipe which columns the preparation step should produce.
        desc.expectedPreparationOutputSchema = summaryBase.splitDesc.schema;
    }

    /**
     * desc.core is the same object as summary.coreParams, so the field changes below also show
     * through the details that were passed in.
     */
    private void prepareTrainDescClassicalPrediction(ClassicalPredictionTrainingRecipePayloadParams desc, ClassicalPredictionModelDetails summary, TrainingRecipeCreationOptions options) {
        desc.core = summary.coreParams;
        // Read before managedFolderSmartId is cleared on the next line; reversing the two lines
        // would always give false.
        desc.needsInputDataFolder = StringUtils.isNotBlank(summary.coreParams.managedFolderSmartId);
        desc.core.managedFolderSmartId = null;
        desc.preprocessing = summary.preprocessing;
        desc.assertionsParams = summary.assertionsParams;
        desc.overridesParams = summary.overridesParams;
        // The trained recipe produces a DSS_MANAGED saved model, whatever type the details held.
        desc.core.savedModelType = SavedModel.SavedModelType.DSS_MANAGED;

        // true deep-copies the full modeling params; false rebuilds pre-train params from the
        // trained model's resolved params through regridifyToPreTrain.
        if (options.redoOptimization) {
            desc.modeling = JSON.deepCopy(summary.modeling);
        } else {
            PreTrainPredictionModelingParams.Algorithm algorithm = summary.modeling.algorithm;
            desc.modeling = algorithm.meta.regridifyToPreTrain((PostTrainPredictionModelingParams) summary.actualParams.resolved, summary.modeling);
        }
        // By default the threshold is optimised again; otherwise the caller's fixed value is
        // forced.
        if(options.redoThresholdOptimization) {
            desc.modeling.autoOptimizeThreshold = true;
        } else {
            desc.modeling.autoOptimizeThreshold = false;
            desc.modeling.forcedClassifierThreshold = options.fixedThreshold;
        }

        // The four Spark settings are copied one by one from the model's execution params.
        desc.sparkParams.sparkConf = summary.coreParams.executionParams.sparkParams.sparkConf;
        desc.sparkParams.sparkExecutionEngine = summary.coreParams.executionParams.sparkParams.sparkExecutionEngine;
        desc.sparkParams.sparkUseGlobalMetastore = summary.coreParams.executionParams.sparkParams.sparkUseGlobalMetastore;
        desc.sparkParams.sparkPreparedDFStorageLevel = summary.coreParams.executionParams.sparkParams.sparkPreparedDFStorageLevel;

        // K-fold models train in TRAIN_KFOLD; otherwise only on the split (TRAIN_SPLITTED_ONLY).
        if (summary.splitDesc.params.kfold) {
            desc.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_KFOLD;
        } else {
            desc.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_ONLY;
        }
    }

    /**
     * DeepHub payloads always need the input folder and always deep-copy the modeling params; the
     * creation options are not used.
     */
    private void prepareTrainDescDeepHub(DeepHubPredictionTrainingRecipePayloadParams desc, DeepHubPredictionModelDetails summary) {
        desc.core = summary.coreParams;
        desc.needsInputDataFolder = true;
        desc.core.managedFolderSmartId = null;
        desc.preprocessing = summary.preprocessing;
        desc.modeling = JSON.deepCopy(summary.modeling);
    }

    /**
     * Timeseries forecasting does not set needsInputDataFolder or any threshold option.
     */
    private void prepareTrainDescTimeseriesForecasting(TimeseriesForecastingTrainingRecipePayloadParams desc,
            TimeseriesForecastingModelDetails summary, TrainingRecipeCreationOptions options) {
        desc.core = summary.coreParams;
        desc.preprocessing = summary.preprocessing;

        if (options.redoOptimization) {
            desc.modeling = JSON.deepCopy(summary.modeling);
        } else {
            PreTrainPredictionModelingParams.Algorithm algorithm = summary.modeling.algorithm;
            desc.modeling = algorithm.meta.regridifyToPreTrain((PostTrainPredictionModelingParams) summary.actualParams.resolved, summary.modeling);
        }

        if (summary.splitDesc.params.kfold) {
            desc.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_KFOLD;
        } else {
            // Without k-fold, forecasting uses TRAIN_SPLITTED_AND_FULL rather than the
            // TRAIN_SPLITTED_ONLY of the classical path.
            desc.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_AND_FULL;
        }
    }

    /**
     * The causal path sets no operation mode and no folder flag; only the modeling params depend
     * on the options.
     */
    private void prepareTrainDescCausalPrediction(CausalPredictionTrainingRecipePayloadParams desc,
            CausalPredictionModelDetails summary, TrainingRecipeCreationOptions options) {
        desc.core = summary.coreParams;
        desc.preprocessing = summary.preprocessing;

        if (options.redoOptimization) {
            desc.modeling = JSON.deepCopy(summary.modeling);
        } else {
            PreTrainPredictionModelingParams.Algorithm algorithm = summary.modeling.algorithm;
            desc.modeling = algorithm.meta.regridifyToPreTrain((PostTrainPredictionModelingParams) summary.actualParams.resolved, summary.modeling);
        }
    }

    /**
     * Mirrors the classical path without threshold or Spark settings; the folder flag is likewise
     * read before managedFolderSmartId is cleared on the shared core params object.
     */
    private void prepareTrainDescMultiTargetRegression(MultiTargetRegressionTrainingRecipePayloadParams desc, MultiTargetRegressionModelDetails summary,
            TrainingRecipeCreationOptions options, FullModelId fmi) throws IOException {
        desc.core = summary.coreParams;
        desc.needsInputDataFolder = StringUtils.isNotBlank(summary.coreParams.managedFolderSmartId);
        desc.core.managedFolderSmartId = null;
        desc.preprocessing = summary.preprocessing;
        desc.core.savedModelType = SavedModel.SavedModelType.DSS_MANAGED;
        desc.assertionsParams = summary.assertionsParams;

        if (options.redoOptimization) {
            desc.modeling = JSON.deepCopy(summary.modeling);
        } else {
            PreTrainPredictionModelingParams.Algorithm algorithm = summary.modeling.algorithm;
            desc.modeling = algorithm.meta.regridifyToPreTrain((PostTrainPredictionModelingParams) summary.actualParams.resolved, summary.modeling);
        }

        if (summary.splitDesc.params.kfold) {
            desc.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_KFOLD;
        } else {
            desc.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_ONLY;
        }
    }

    /**
     * Maps each training recipe in the project whose single "main" output is a compatible
     * prediction saved model to that model. Compatible means the same prediction type, the same
     * target or target list, and the same backend. Causal models must also share the treatment
     * variable, and forecasting models the time variable and the set of series identifiers.
     */
    public Map<SerializedRecipe, SavedModel> listUpdatableTrain(String projectKey, PredictionMLTask pmlTaskFromAnalysis) throws Exception {
        String treatmentVariable = null;
        String timeVariable = null;
        Set<String> timeSeriesIds = null;
        if (pmlTaskFromAnalysis instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
            // The treatment, time variable and identifiers are taken from the analysis task only
            // when it is of the matching kind, and stay null otherwise.
            treatmentVariable = ((SingleTargetPredictionMLTask.CausalPredictionMLTask) pmlTaskFromAnalysis).treatmentVariable;
        }
        if (pmlTaskFromAnalysis instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
            final SingleTargetPredictionMLTask.TimeseriesForecastingMLTask forecastingTaskFromAnalysis = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) pmlTaskFromAnalysis;
            timeVariable = forecastingTaskFromAnalysis.timeVariable;
            timeSeriesIds = new HashSet<>(forecastingTaskFromAnalysis.timeseriesIdentifiers);
        }

        // Candidates are keyed by saved model id so that recipes can be matched by their output
        // ref.
        HashMap<String, SavedModel> models = new HashMap<>();
        for(SavedModel sm : savedModelsService.list(projectKey)) {
            // Saved models without a mini task, or not of type PREDICTION, are skipped.
            if(sm.miniTask != null && sm.getType() == MLTask.MLTaskType.PREDICTION) {
                PredictionMLTask pmlTaskFromSM = (PredictionMLTask)sm.miniTask;

                // A single-target model only matches a single-target task and a multi-target model
                // a multi-target task; mixed pairs add nothing.
                if(pmlTaskFromSM instanceof SingleTargetPredictionMLTask && pmlTaskFromAnalysis instanceof SingleTargetPredictionMLTask) {
                    if(!Objects.equals(pmlTaskFromSM.predictionType, pmlTaskFromAnalysis.predictionType)) continue;
                    if(!Objects.equals(((SingleTargetPredictionMLTask)pmlTaskFromSM).targetVariable, ((SingleTargetPredictionMLTask)pmlTaskFromAnalysis).targetVariable)) continue;
                    if(!Objects.equals(pmlTaskFromSM.backendType, pmlTaskFromAnalysis.backendType)) continue;

                    if (pmlTaskFromSM instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask) {
                        final SingleTargetPredictionMLTask.CausalPredictionMLTask causalTaskFromSavedModel = (SingleTargetPredictionMLTask.CausalPredictionMLTask) pmlTaskFromSM;
                        if (causalTaskFromSavedModel.treatmentVariable.equals(treatmentVariable)) {
                            models.put(sm.id, sm);
                        }
                    } else if (pmlTaskFromSM instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) {
                        final SingleTargetPredictionMLTask.TimeseriesForecastingMLTask forecastingTaskFromSavedModel = (SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) pmlTaskFromSM;
                        Set<String> timeseriesIdentifiersFromSavedModel = new HashSet<>(forecastingTaskFromSavedModel.timeseriesIdentifiers);
                        if (forecastingTaskFromSavedModel.timeVariable.equals(timeVariable) && timeSeriesIds.equals(timeseriesIdentifiersFromSavedModel)) {
                            models.put(sm.id, sm);
                        }
                    } else {
                        models.put(sm.id, sm);
                    }
                } else if(pmlTaskFromSM instanceof MultiTargetPredictionMLTask && pmlTaskFromAnalysis instanceof MultiTargetPredictionMLTask) {
                    if(!Objects.equals(pmlTaskFromSM.predictionType, pmlTaskFromAnalysis.predictionType)) continue;
                    // Target lists are compared in order, as in the update check.
                    if(!Objects.equals(((MultiTargetPredictionMLTask)pmlTaskFromSM).multiTargetVariables, ((MultiTargetPredictionMLTask)pmlTaskFromAnalysis).multiTargetVariables)) continue;
                    if(!Objects.equals(pmlTaskFromSM.backendType, pmlTaskFromAnalysis.backendType)) continue;
                    models.put(sm.id, sm);
                }
            }
        }

        logger.info("Check what we can redeploy with models: " + JSON.log(models));

        HashMap<SerializedRecipe, SavedModel> result = new HashMap<>();

        // The project's recipes are listed only when at least one candidate model was found.
        if (!models.isEmpty()) {
            for (SerializedRecipe recipe : recipesDAO.list(projectKey)) {
                // Any recipe type qualifies here; only the ref of its single "main" output has to
                // be a candidate id.
                if (recipe.getOutputsForRole("main").size() == 1 && models.containsKey(recipe.getSingleOutput("main").ref)) {
                    result.put(recipe, models.get(recipe.getSingleOutput("main").ref));
                }
            }
        }

        return result;
    }

    public TabularPredictionScoringRecipePayloadParams getScoringRecipeDesc(String projectKey, String recipeId) throws IOException {
        // A missing payload is reported as an IOException rather than parsed.
        String payload = recipesDAO.getPayloadOrNull(projectKey, recipeId);
        if (payload == null) {
            throw new IOException("Failed to parse payload for scoring recipe.");
        }
        return JSON.parse(payload, TabularPredictionScoringRecipePayloadParams.class);
    }

    /**
     * Returns a callable that builds the SQL query later, without running it. The connection and
     * dialect come from the first source connection of the recipe's sample subgraph. For
     * partitioned models, the model that is actually used is resolved from the partition mode
     * before the predicted columns are computed.
     */
    public SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> getSqlScoringQuery(final AuthCtx authCtx, FullModelId fmi, SerializedRecipe sr, SavedModel sm)
            throws Exception {

        final TabularPredictionScoringRecipePayloadParams desc = getScoringRecipeDesc(sr.projectKey, sr.getId());

        ClassicalPredictionModelDetails details = PredictionResultsReader.makeDetails(fmi);
        FlowRecipe fr = new FlowRecipe(sr);
        RecipeRunnableSubgraph sg = validationService.getSampleSubgraph(fr);

        final JobActivity activity = new JobActivity(sg);

        // Only the first source connection is used to choose the SQL dialect.
        String connection = SQLQueryRecipeUtils.getSourceConnections(authCtx, sg).firstConnection;
        final SQLDialect dialect = SQLConnectionProvider.getConnectionDialect(authCtx, connection);

        // In case of a partitioned model, we need to find which partition we are scoring in order to calculate
        // the SQL query to run. (And because predictedColumns are computed below based on this fmi).
        ResolvedClassicalPredictionCoreParams coreParams = JSON.parseFile(new File(fmi.getModelFolder(), "core_params.json"),
                ResolvedClassicalPredictionCoreParams.class);
        // Only the FullModelId of the pair is used below; the partition mode itself is not read.
        Pair<PredictionScoringRecipeStatusComputer.ModelPartitionMode, FullModelId> modelPartitionModeFullModelIdPair =
                PredictionScoringRecipeStatusComputer.getModelPartitionModeAndFullModelId(activity, coreParams, fmi);
        // From here on, fmi is the id returned for the partition mode, so the SQL query is built
        // against that model. details is read again from that id as well.
        fmi = modelPartitionModeFullModelIdPair.second;
        details = PredictionResultsReader.makeDetails(fmi);

        final FullModelId finalFmi = fmi;
        // The predicted columns follow the resolved model's details, so a partition model can
        // yield different columns from its base model.
        final Schema predictedColumns = getColumnsToAddForPrediction(desc, details, sm);

        return getCallableSqlQuery(authCtx, activity, desc, finalFmi, predictedColumns, dialect);
    }

    /**
     * Builds the callable and runs it at once with the single write transaction stashed; the
     * finally block unstashes it even when query building throws.
     */
    public static String getSqlQuery(final AuthCtx auth, final JobActivity activity,
                                     final TabularPredictionScoringRecipePayloadParams desc, final FullModelId fmi,
                                     Schema predictedColumns, final SQLDialect dialect)
            throws Exception {
        // Run the query builder with the single transaction stashed
        SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> callableSqlQuery = getCallableSqlQuery(auth, activity, desc, fmi,
                                                                                   predictedColumns, dialect);

        SingleWriteTransactionTransactionService transactionService = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        transactionService.stashTheSingleTransaction();
        try {
            return callableSqlQuery.call_NT();
        } finally {
            transactionService.unstashTheSingleTransaction();
        }
    }

    /**
     * Work done before returning: resolve the input and output datasets and the input partitions,
     * choose the columns to keep, and build the schema computer. The callable then sets the
     * payload, computes the output schema and builds the query. Only the first source dataset is
     * used as input, and it must be SQL or Hive.
     */
    private static SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> getCallableSqlQuery(final AuthCtx auth, final JobActivity activity,
                                                                           final TabularPredictionScoringRecipePayloadParams desc,
                                                                           final FullModelId fmi,
                                                                           Schema predictedColumns, final SQLDialect dialect) throws Exception {
        logger.info("Generating SQL query for prediction scoring");

        FlowDataset inputFDS = (FlowDataset) activity.getSubgraph().getSourceDatasets().get(0);
        final Dataset inputDataset = inputFDS.getMandatory(SpringUtils.getBean(DatasetsDAO.class));

        // A dataset that is neither SQL nor Hive fails here with a coded engine error, before any
        // callable exists.
        if (!DatasetInspector.isSQLOrHive(inputDataset)) {
            throw new CodedException(RecipeCodes.ERR_RECIPE_CANNOT_USE_ENGINE, "Cannot use the SQL engine on a non-SQL dataset.");
        }

        final Dataset outputDataset;
        // With no target dataset, the callable later works on a new empty Dataset that only
        // carries the computed schema.
        if (activity.getSubgraph().getTargetsDatasets().isEmpty()) {
            outputDataset = null;
        } else {
            FlowDataset outputFDS = (FlowDataset) activity.getSubgraph().getTargetsDatasets().get(0);
            outputDataset = outputFDS.getMandatory(SpringUtils.getBean(DatasetsDAO.class));
        }

        // The partitions are those of the input dataset in the subgraph and are passed to
        // SQLScoring.buildQuery.
        List<Partition> inputPartitions = activity.getSubgraph().getSourcePartitions(inputFDS);

        // Filter input columns; the input columns are all selected, unless the recipe provides a subset of
        // desired input columns
        final List<String> keptColumns;
        // keptInputColumns is used as is, so the removal loop below also changes that list.
        if(desc.filterInputColumns){
            keptColumns = desc.keptInputColumns;
        }else{
            keptColumns = new ArrayList<String>();
            for(SchemaColumn c : inputDataset.getSchema().columns){
                keptColumns.add(c.getName());
            }
        }
        // Drop input columns that have the same name as a column added by the prediction
        for(SchemaColumn predictedColumn : predictedColumns.getColumns()){
            // For example, if the input has a column named "prediction" and the prediction adds
            // "prediction", the input column is dropped with a warning so that the output holds a
            // single column of that name.
            if (keptColumns.contains(predictedColumn.getName())) {
                logger.warn("Column " + predictedColumn.getName() + " will be overwritten by prediction, not keeping it");
                keptColumns.remove(predictedColumn.getName());
            }
        }

        // Built outside the callable; its payload is only set when the callable runs.
        final PredictionScoringRecipeSchemaComputer schemaComputer = (PredictionScoringRecipeSchemaComputer) PredictionRecipesMeta.SCORING_META.buildSchemaComputer(auth, activity);
        final SavedModel sm = getSavedModel(activity);

        // Captures the resolved datasets, partitions, kept columns, schema computer and saved
        // model, so later changes to the recipe are not seen when it runs.
        SingleWriteTransactionTransactionService.DetransactionalizedCallable<String> dtCallable = new SingleWriteTransactionTransactionService.DetransactionalizedCallable<String>() {

            @Override
            public String call_NT() throws Exception {
                // The payload must be set before getSchema_NT, which computes the output schema
                // from it.
                schemaComputer.setPayload(JSON.json(desc));
                Schema outputSchema = schemaComputer.getSchema_NT();

                // The table reference is resolved from the input dataset for the given dialect.
                SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(inputDataset, dialect, null);

                // The recipe's threshold is forced only when overrideModelSpecifiedThreshold is
                // set; null leaves the model's own threshold in place.
                Double forcedClassifierThreshold = desc.overrideModelSpecifiedThreshold ? desc.forcedClassifierThreshold : null;
                // When there is an output dataset, its schema is replaced in memory by the freshly
                // computed one before the query is built.
                Dataset workingOutputDataset = outputDataset == null ? new Dataset() : outputDataset;
                workingOutputDataset.setSchema(outputSchema);
                String query = SQLScoring.buildQuery(fmi, sm, inputDataset, inputPartitions, workingOutputDataset, keptColumns, table, dialect, forcedClassifierThreshold);

                // The query length is logged first, and the full text right after.
                logger.info("Generated query length=" + query.length());
                logger.info("Generated query: " + query);

                return query;
            }
        };

        return dtCallable;
    }

    private static Logger logger = Logger.getLogger("dku.analysis.flow");
}
