/*
 * Manages saved models that are not trained in-process: externally hosted proxy endpoints,
 * imported MLflow pyfunc models, and generic LLM saved models that hold fine-tuned weights.
 * Saved-model creation validates the type and configuration, prepares the on-disk folder and its
 * ACLs, and persists the model in a write transaction. Version creation writes a version folder
 * plus metadata and user-meta files. Deployment runs as a background future that creates the
 * version, updates the active version, infers the signature and may evaluate and record metrics.
 * Fine-tuned LLM versions follow a fixed order: createFinetunedLLMVersion makes an empty PENDING
 * folder, training fills it, then saveFinetunedLLMVersion reads the weight and config files and
 * records the LLM info.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelKernel;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.ml.shared.EvaluationLabelsHelper;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.MLflowOrigin;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MetricParams.EvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.MetricParams.ThresholdOptimizationMetric;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.HuggingFaceHandlingMode;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.HuggingFaceLocalConnectionParams.QuantizationMode;
import com.daltetra.dip.connections.HuggingFaceLocalConnection.Platform;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelHandlingType;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalml.mlflow.ImportMLFlowModelInfo;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.externalml.mlflow.MLflowModelDeployResult;
import com.daltetra.dip.externalml.mlflow.MLflowModelOperationsService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FuturePayload.FuturePayloadTarget;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.LLMStructuredRef.LLMType;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration.ConsolidatedEndpointInfo;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration.ErrorEndpointInfo;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.notifications.backend.ModelVersionChangedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionCreatedEvent;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import static com.daltetra.dip.llm.LLMStructuredRef.forHuggingFaceLocalModel;

/**
 * Spring singleton. Every collaborator below is field-injected, and the non-static inner
 * future-thread classes reach these same fields through the enclosing instance.
 */
@Service
public class SavedModelsService {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ManagedFolderDAO managedFolderDao;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private MLflowModelOperationsService mlflowModelOperationsService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private PredictionSMMgmtService psmmService;
    @Autowired
    private MetricsComputationService metricsComputationService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private FutureService futureService;
    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private LLMRefEnricherService llmRefEnricherService;

    /**
     * Only a proxy model configuration whose protocol is one of these exact, case-sensitive
     * strings passes createExternalSavedModel; anything else, including null, is rejected before
     * the configuration's own validate() runs.
     */
    public static final Set<String> ALLOWED_SAVED_MODEL_PROTOCOLS = ImmutableSet.of("sagemaker", "azure-ml", "vertex-ai", "databricks", "dss-api-node");

    static DKULogger logger = DKULogger.getLogger("dku.savedmodels.api");

    /**
     * Checks the arguments, builds the SavedModel in memory, creates its base folder with read
     * ACLs, and then persists it in one write transaction. It returns the same object it saved,
     * with the generated id and the computed contentType filled in.
     */
    public SavedModel createExternalSavedModel(AuthCtx authCtx, String projectKey, SavedModel.SavedModelType savedModelType,
                                               PredictionMLTask.PredictionType predictionType, String name, @Nullable ProxyModelConfiguration proxyModelConfiguration) throws Exception {
        // Only null is rejected at this point; the name is not checked further here.
        if (name == null) {
            throw new IllegalArgumentException("Name of Saved Model can not be empty");
        }

        // A null prediction type is allowed, which leaves the mini task with default metrics. Any
        // non-null type other than binary, multiclass or regression is refused.
        if ((predictionType != PredictionMLTask.PredictionType.BINARY_CLASSIFICATION
                && predictionType != PredictionMLTask.PredictionType.MULTICLASS
                && predictionType != PredictionMLTask.PredictionType.REGRESSION) && predictionType != null) {
            throw new IllegalArgumentException(String.format("Cannot use prediction type \"%s\" with external models.", predictionType));
        }

        // Exactly three saved model types count as external. PROXY_MODEL takes the branch that
        // requires a configuration; the other two must arrive with none.
        if (savedModelType != SavedModelType.PROXY_MODEL &&
            savedModelType != SavedModelType.MLFLOW_PYFUNC &&
            savedModelType != SavedModelType.LLM_GENERIC) {
            throw new IllegalArgumentException(String.format("Invalid external saved model type: %s", savedModelType));
        }

        if (savedModelType == SavedModelType.PROXY_MODEL) {
            // For proxy models the order is: presence, then protocol membership in
            // ALLOWED_SAVED_MODEL_PROTOCOLS, then the configuration's own validate(). So an
            // unknown protocol is reported before any field-level error.
            if (proxyModelConfiguration == null) {
                throw new IllegalArgumentException("External models must have a proxy model configuration");
            }
            if (!ALLOWED_SAVED_MODEL_PROTOCOLS.contains(proxyModelConfiguration.protocol)) {
                throw new IllegalArgumentException(String.format("Invalid proxy model protocol: %s", proxyModelConfiguration.protocol));
            }
            proxyModelConfiguration.validate();
        } else {
            // This applies to LLM_GENERIC as well as MLFLOW_PYFUNC, even though the message names
            // only MLflow.
            if (proxyModelConfiguration != null) {
                throw new IllegalArgumentException("MLflow models cannot have a proxy model configuration");
            }
        }

        SavedModel sm = new SavedModel();

        sm.projectKey = projectKey;
        // The id is freshly generated. Whether it collides with an existing model is checked only
        // later, inside the write transaction before saving.
        sm.id = SecretKeyGenerator.generate(8);
        sm.name = name;
        sm.savedModelType = savedModelType;
        sm.proxyModelConfiguration = proxyModelConfiguration;

        // LLM_GENERIC models get no mini task. Later code that casts miniTask, such as
        // createAndSaveMLflowImportedModelMetadata_NT, therefore only works for proxy and MLflow
        // models.
        if (sm.savedModelType != SavedModelType.LLM_GENERIC) {
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask task = new SingleTargetPredictionMLTask.ClassicalPredictionMLTask();
            task.taskType = MLTask.MLTaskType.PREDICTION;
            task.predictionType = predictionType;
            task.modeling = PredictionModelingParams.newWithoutAnyAlgorithmSettings();
            // A fresh MetricParams is installed so the defaults below are written onto an object
            // owned by this task. When predictionType is null the switch is skipped and these
            // defaults stay untouched.
            task.modeling.metrics = new MetricParams();
            if (predictionType != null) {
                switch (predictionType) {
                    // Binary and multiclass share the same evaluation metric and
                    // threshold-optimisation metric. Regression sets only the evaluation metric,
                    // because it has no decision threshold.
                    case BINARY_CLASSIFICATION:
                    case MULTICLASS:
                        task.modeling.metrics.evaluationMetric = EvaluationMetric.ROC_AUC;
                        task.modeling.metrics.thresholdOptimizationMetric = ThresholdOptimizationMetric.F1;
                        break;
                    case REGRESSION:
                        task.modeling.metrics.evaluationMetric = EvaluationMetric.R2;
                        break;
                    default:
                        throw new Error("Cannot use prediction type \"" + predictionType + "\" with external models.");
                }
            }
            sm.miniTask = task;
        }
        // The base folder is created, and the caller's auth context is given read ACLs on it,
        // before the model is persisted.
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
        FilesystemACLUtils.grantFSReadACLs(authCtx, sm.projectKey, MLPaths.savedModelBaseFolder(sm.projectKey, sm.id));

        // contentType is built from slash-joined chunks. For MLflow and proxy models it is kernel
        // display name, then lowercase task type, then lowercase backend type; with task type
        // PREDICTION the middle chunk is "prediction". miniTask is non-null in both of those
        // branches because only LLM_GENERIC skips its creation.
        List<String> contentTypeChunks = Lists.newArrayList();
        if (sm.savedModelType == SavedModelType.MLFLOW_PYFUNC) {
            contentTypeChunks.add(InteractiveModelKernel.KernelType.MLFLOW_KERNEL_TYPE.displayName());
            contentTypeChunks.add(sm.miniTask.taskType.name().toLowerCase());
            contentTypeChunks.add(sm.miniTask.backendType.name().toLowerCase());
        }
        if (sm.savedModelType == SavedModelType.PROXY_MODEL) {
            contentTypeChunks.add(InteractiveModelKernel.KernelType.PROXY_MODEL_KERNEL_TYPE.displayName());
            contentTypeChunks.add(sm.miniTask.taskType.name().toLowerCase());
            contentTypeChunks.add(sm.miniTask.backendType.name().toLowerCase());
        }
        if (sm.savedModelType == SavedModelType.LLM_GENERIC) {
            contentTypeChunks.add(SavedModel.llmFinetuningContentType);
        }

        // An LLM_GENERIC model has a single chunk, so its contentType is exactly
        // SavedModel.llmFinetuningContentType with no slash.
        sm.contentType = Joiner.on("/").join(contentTypeChunks);

        // The existence check and the save share one write transaction. If the id is already
        // taken, the exception leaves the try-with-resources before commit, so nothing is
        // recorded.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (savedModelsDAO.getOrNull(sm.projectKey, sm.id) != null) {
                throw new IllegalArgumentException("Saved model " + sm.id + " already exists");
            }
            savedModelsCRUDService.save(sm, true, false);
            t.commit("Created external saved model " + savedModelType + " : " + sm.id);
            return sm;
        }
    }

    /**
     * Prepares a proxy model version on disk. Any existing folder for this versionId is replaced.
     * The method then writes the templated MLmodel file, the MLflow-style metadata (including
     * endpoint info) and the user meta, and returns the version's FullModelId.
     */
    public FullModelId createProxySavedModelVersion_NT(AuthCtx authCtx, SavedModel sm, String projectKey, String versionId, ProxyModelVersionConfiguration proxyModelVersionConfiguration, double binaryClassificationThreshold, String evaluationDatasetSmartName, SamplingParam evaluationDatasetSamplingParam) throws Exception {
        final FullModelId fmi = new FullModelId(sm.projectKey, sm.id, versionId);

        if (proxyModelVersionConfiguration == null) {
            throw new IllegalArgumentException("Missing proxy model version configuration");
        }

        if (proxyModelVersionConfiguration.proxyModelConfiguration == null) {
            throw new IllegalArgumentException("Missing proxy model configuration");
        }

        // The version's protocol must equal the protocol of the model configuration nested inside
        // it. StringUtils.equals is null-safe, so two null protocols count as equal here and are
        // left to validate() to judge.
        if (!StringUtils.equals(proxyModelVersionConfiguration.protocol, proxyModelVersionConfiguration.proxyModelConfiguration.protocol)) {
            throw new IllegalArgumentException("Can't create a " + proxyModelVersionConfiguration.protocol + " version for external model protocol " + sm.proxyModelConfiguration.protocol);
        }

        // The validation error is wrapped so the message says which configuration failed, while
        // the original exception is kept as the cause.
        try{
            proxyModelVersionConfiguration.validate();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The provided proxy model version configuration is invalid", e);
        }

        if (sm.savedModelType != SavedModelType.PROXY_MODEL) {
            throw new IllegalArgumentException("Can't manually create a " + SavedModelType.PROXY_MODEL +" version for saved model type " + sm.savedModelType);
        }

        if (sm.proxyModelConfiguration == null) {
            throw new IllegalArgumentException("Missing proxy model configuration in saved model");
        }

        try{
            sm.proxyModelConfiguration.validate();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("The existing saved model's proxy configuration is invalid", e);
        }

        // The user's right to use the connection is checked only when the saved model's proxy
        // configuration names one.
        if (StringUtils.isNotEmpty(sm.proxyModelConfiguration.connection)) {
            connectionsService.checkUserForConnection(authCtx, sm.proxyModelConfiguration.connection);
        }

        // Proxy versions always run with the internal proxy-models Python env. checkEnvExists
        // fails before any folder is touched, so a missing env leaves the disk unchanged.
        final String codeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.PROXY_MODELS_CODE_ENV);
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, codeEnvName);

        {
            logger.info("Preparing Proxy model SMV folder");
            // Deleting an existing version folder first means that reusing a versionId replaces
            // that version's files instead of merging with them.
            if (DKUFileUtils.exists(fmi.getModelFolder())) {
                DKUFileUtils.forceDelete(fmi.getModelFolder());
            }

            MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
            DKUFileUtils.mkdirs(fmi.getModelFolder());

            String modelFolder = fmi.getModelFolder().getPath();
            // The MLmodel file comes from a template in the install folder, with every ${PROTOCOL}
            // occurrence replaced. For example, protocol "sagemaker" turns "${PROTOCOL}" into
            // "sagemaker".
            final String mlmodelContent = FileUtils.readFileToString(new File(ApplicationConfigurator.getInstallFolder() + "/resources/saved-models/proxy-models/MLmodel.tmpl"))
                    .replace("${PROTOCOL}", sm.proxyModelConfiguration.protocol);
            FileUtils.writeStringToFile(new File(modelFolder, "MLmodel"), mlmodelContent);

            // Read ACLs go on the folder returned by getFolderEnsuringSecurity, and full ACLs go
            // on the version's model folder. Both are granted before the metadata files are
            // written into it.
            FilesystemACLUtils.grantFSReadACLs(authCtx, projectKey, fmi.getFolderEnsuringSecurity());
            FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, true, fmi.getModelFolder());
            // Proxy versions pass a null MLflow origin and pass their own version configuration.
            // The metadata method enforces this pairing by saved model type.
            createAndSaveMLflowImportedModelMetadata_NT(authCtx, projectKey,
                    sm, fmi, codeEnvName, binaryClassificationThreshold, null, proxyModelVersionConfiguration, evaluationDatasetSmartName, evaluationDatasetSamplingParam);
            createAndSaveMLflowModelUserMeta(fmi, versionId, binaryClassificationThreshold);
        }
        logger.info("Proxy model created");
        return fmi;
    }

    /**
     * Thin wrapper that logs around DatabricksUtils.downloadModelFromDatabricks, passing an empty
     * extra list. It returns whatever File that call reports as the download location.
     */
    public File downloadModelFromDatabricks(DSSAuthCtx authCtx, DatabricksModelDeploymentConnection connection, boolean useUnityCatalog, String modelName, String modelVersion, File targetDirectory) throws Exception {
        logger.infoV("Downloading MLflow model %s version %s using DBX connection %s", modelName, modelVersion, connection.name);
        File f = DatabricksUtils.downloadModelFromDatabricks(authCtx, connection, useUnityCatalog, modelName, modelVersion, targetDirectory, List.of());
        logger.infoV("MLflow model downloaded in %s", f.getAbsolutePath());
        return f;
    }

    /**
     * Builds an MLflow pyfunc version from exactly one of three sources. An uploaded archive means
     * filePart only; a managed folder means folderRef plus path; a server-side directory means
     * path only. Any other mix, such as folderRef without path, reaches the final else and throws.
     * Metadata, signature reading, a Python version check and the user meta follow.
     */
    public FullModelId createMLflowSavedModelVersion_NT(AuthCtx authCtx, SavedModel sm, String projectKey, String versionId, MultipartFile filePart, String folderRef, String path, String codeEnvName, ContainerExecSelection containerExecSelection, MLflowOrigin origin, double binaryClassificationThreshold, String evaluationDatasetSmartName, SamplingParam evaluationDatasetSamplingParam) throws Exception {
        final FullModelId fmi = new FullModelId(sm.projectKey, sm.id, versionId);

        if (sm.savedModelType != SavedModelType.MLFLOW_PYFUNC) {
            throw new IllegalArgumentException("Can't manually create a " + SavedModelType.MLFLOW_PYFUNC + " version for saved model type " + sm.savedModelType);
        }

        {
            logger.info("Preparing MLflow SMV folder");
            MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
            // As with proxy versions, an existing folder for this versionId is wiped, so
            // re-importing replaces the previous files.
            if (DKUFileUtils.exists(fmi.getModelFolder())) {
                DKUFileUtils.forceDelete(fmi.getModelFolder());
            }
            DKUFileUtils.mkdirs(fmi.getModelFolder());

            if (filePart != null && folderRef == null && path == null) {
                logger.info("Uploading archive " + filePart.getOriginalFilename());
                // The upload stream is unzipped straight into the version's model folder, so the
                // archive's root becomes the model root.
                DKUFileUtils.unzipInputStream(fmi.getModelFolder(), filePart.getInputStream());
            } else if (filePart == null && folderRef != null && path != null) {
                logger.info("Uploading model from managed_folder " + folderRef + " with path " + path);

                ManagedFolderHandler managedFolderHandler;
                // The read transaction covers only resolving the folder, checking access and
                // building its handler. The recursive download runs after the transaction has
                // closed.
                try (Transaction t = transactionService.beginRead()) {
                    // folderRef is resolved relative to projectKey, so it may point at another
                    // project's folder. Read/use access is checked on that resolved location for
                    // the saved model's project.
                    final AnyLoc manageFolderLoc = AnyLoc.resolveSmart(projectKey, folderRef);
                    projectsService.failIfNoManagedFolderReadUseAccess(authCtx, manageFolderLoc, sm.projectKey);
                    final ManagedFolder managedFolder = managedFolderDao.getMandatoryUnsafe(manageFolderLoc.getProjectKey(), manageFolderLoc.getId());
                    managedFolderHandler = managedFolder.buildHandler(authCtx);
                }
                managedFolderHandler.recursiveDownload(path, fmi.getModelFolder());
            } else if (filePart == null && folderRef == null && path != null) {
                // path here is taken as a directory on the server's own filesystem and copied
                // whole into the version folder.
                File fromDirectory = new File(path);
                if (!fromDirectory.exists()) {
                    throw new IllegalArgumentException("Directory " + path + " does not exist.");
                }
                DKUFileUtils.copyDirectory(fromDirectory, fmi.getModelFolder());
            } else {
                throw new IllegalArgumentException("Need to send either a file containing the model or specify a managed folder and a path.");
            }

            logger.info("MLflow saved model \"" + sm.id + "\": Creating version \"" + versionId + "\"");
            FilesystemACLUtils.grantFSReadACLs(authCtx, projectKey, fmi.getFolderEnsuringSecurity());
            FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, true, fmi.getModelFolder());
            createAndSaveMLflowImportedModelMetadata_NT(authCtx, projectKey,
                    sm, fmi, codeEnvName, binaryClassificationThreshold, origin, null, evaluationDatasetSmartName, evaluationDatasetSamplingParam);
            // readMeta receives the container selection and runs only after the folder contents,
            // ACLs and imported-model metadata are all in place.
            mlflowModelOperationsService.readMeta(authCtx, fmi, containerExecSelection);
        }

        // A failed Python version comparison is only logged, so the import still succeeds; this
        // includes the case where the MLmodel metadata has no version label.
        try {
            this.warnIfMismatchedPythonVersions(fmi, codeEnvName, projectKey);
        } catch (Exception e) {
            logger.warnV(e, "Error when comparing the Python versions of the code environment and the MLflow model");
        }

        {
            createAndSaveMLflowModelUserMeta(fmi, versionId, binaryClassificationThreshold);
        }
        logger.info("MLflow External model imported");
        return fmi;
    }

    /**
     * Compares major.minor of the code env's interpreter with the Python version recorded in the
     * model's pyfunc labels. For example, a model label "3.10.12" is split into "3", "10", "12"
     * and cut to "3.10"; an env at 3.9 gives "3.9", the strings differ, and a warning is logged.
     * It throws when the label is absent.
     */
    private void warnIfMismatchedPythonVersions(FullModelId fmi, String codeEnvName, String projectKey) throws IOException {
        StandardPythonInterpreter codeEnvInterpreter = this.codeEnvResolutionService.getPythonInterpreterVersion(codeEnvName, projectKey);
        String patchlessCodeEnvPythonVersion = String.format("%d.%d", codeEnvInterpreter.getMajor(), codeEnvInterpreter.getMinor());

        // Only the first pyfunc label whose key is exactly "python_function:python_version" is
        // used.
        Optional<String> mlmodelPythonVersion = fmi.getMLflowImportedModelMetadata().pyfuncLabels.stream()
                .filter(kv -> "python_function:python_version".equals(kv.key))
                .map(kv -> kv.value)
                .findFirst();

        if (mlmodelPythonVersion.isEmpty()) {
            throw new IllegalArgumentException("The imported model metadata does not contain the Python version of the model");
        }

        // limit(2) keeps at most two dot-separated parts, so "3" stays "3" and would never equal
        // an env version such as "3.9".
        String patchlessMlflowPythonVersion = Arrays.stream(mlmodelPythonVersion.get().split("\\.")).limit(2).collect(Collectors.joining("."));

        if (!patchlessCodeEnvPythonVersion.equals(patchlessMlflowPythonVersion)) {
            logger.warnV("The Python version declared in the MLmodel file of MLflow model %s (%s) does not match the Python version of the code environment %s (%s). This may cause compatibility issues",
                    fmi.toString(), patchlessMlflowPythonVersion, codeEnvName, patchlessCodeEnvPythonVersion);
        }
    }

    /**
     * Builds the MLFlowModelVersionInfo for a new version and writes it through the FullModelId.
     * The code env is resolved for a Python recipe in the project, where the literal "INHERIT"
     * selects inheritance and any other name is used explicitly.
     */
    private void createAndSaveMLflowImportedModelMetadata_NT(AuthCtx authCtx, String projectKey, SavedModel externalSavedModel, FullModelId fullModelId, String codeEnvName, double binaryClassificationThreshold, MLflowOrigin origin, @Nullable ProxyModelVersionConfiguration proxyModelVersionConfiguration, String evaluationDatasetSmartName, SamplingParam evaluationDatasetSamplingParam) throws Exception {


        final String resolvedCodeEnvName;
        CodeEnvSelector selector = new CodeEnvSelector();
        if ("INHERIT".equals(codeEnvName)) {
            resolvedCodeEnvName = selector.selectForPythonRecipe(projectKey, CodeEnvSelection.inherit());
        } else {
            resolvedCodeEnvName = selector.selectForPythonRecipe(projectKey, CodeEnvSelection.explicitEnv(codeEnvName));
        }

        MLFlowModelVersionInfo mvi = new MLFlowModelVersionInfo();
        // importedOn is the current time in epoch milliseconds. Proxy versions have no creation
        // time of their own, so timeCreated is set to the same value.
        mvi.importedOn = System.currentTimeMillis();
        if (externalSavedModel.savedModelType == SavedModelType.PROXY_MODEL) {
            mvi.timeCreated = mvi.importedOn;
        }
        /* Metric params are taken from the saved model's mini task, which holds the defaults
        * set when the saved model was created. */
        mvi.predictionType = ((PredictionMLTask)externalSavedModel.miniTask).predictionType;
        // Both casts need a miniTask that is a classical prediction task, which
        // createExternalSavedModel builds for proxy and MLflow models but not for LLM_GENERIC.
        mvi.metricParams = ((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) externalSavedModel.miniTask).modeling.metrics;
        mvi.pythonCodeEnvName = resolvedCodeEnvName;
        mvi.origin = origin;
        mvi.binaryClassificationThreshold = binaryClassificationThreshold;
        mvi.evaluationDatasetSmartName = evaluationDatasetSmartName;
        mvi.evaluationSamplingParam = evaluationDatasetSamplingParam;

        // Proxy versions need both the model-level and the version-level proxy configuration.
        // Every other type must have neither, so the two kinds can never be mixed.
        if (externalSavedModel.savedModelType == SavedModelType.PROXY_MODEL) {
            if (externalSavedModel.proxyModelConfiguration == null || proxyModelVersionConfiguration == null) {
                throw new IllegalArgumentException("Cannot create a proxy model version without a proxy configuration");
            }
            mvi.proxyModelVersionConfiguration = proxyModelVersionConfiguration;
            // Failing to query the remote endpoint does not abort version creation. An
            // ErrorEndpointInfo holding a message and the full stack trace is stored instead,
            // which CheckProxyModelEndpointThread later reports as uncheckable.
            try {
                mvi.proxyModelEndpointInfo = mvi.proxyModelVersionConfiguration.getConsolidatedEndpointInfo_NT(authCtx);
            } catch (Exception e) {
                logger.warnV(e, "Error when retrieving info on external model endpoint %s", JSON.prettyLog(mvi.proxyModelVersionConfiguration.proxyModelConfiguration));
                ErrorEndpointInfo errorEndpointInfo = new ErrorEndpointInfo();
                errorEndpointInfo.errorMessage = "An error occurred when retrieving info on the endpoint when the saved model version was created";
                errorEndpointInfo.stackTraceStr = ExceptionUtils.getFullStackTrace(e);
                mvi.proxyModelEndpointInfo = errorEndpointInfo;
            }
        } else {
            if (externalSavedModel.proxyModelConfiguration != null || proxyModelVersionConfiguration != null) {
                throw new IllegalArgumentException("Cannot set a proxy configuration for a non-proxy model (savedModelType=" + externalSavedModel.savedModelType);
            }
        }

        fullModelId.writeMLflowImportedModelMetadata(mvi);
    }

    /**
     * The user meta names the version after its id and stores the binary classification threshold
     * as the active classifier threshold, so the version starts out using the threshold given at
     * creation.
     */
    private void createAndSaveMLflowModelUserMeta(FullModelId fullModelId, String versionId, double binaryClassificationThreshold) throws IOException {
        ModelUserMeta mum = new ModelUserMeta();
        mum.name = versionId;
        mum.labels = EvaluationLabelsHelper.getMLflowSMVLabels(versionId);
        mum.activeClassifierThreshold = binaryClassificationThreshold;
        fullModelId.saveUserMeta(mum);
    }

    /**
     * Shared deployment flow run as a future. Subclasses supply three hooks: the container
     * selection, how the version is created, and the signature step's label. compute() fetches and
     * checks the saved model, creates the version, updates the active version and persists the
     * model, infers signature and formats, and, if configured, evaluates and records metrics.
     */
    public abstract class ExternalModelDeployFutureThread extends SimpleFutureThread<MLflowModelDeployResult> {
        private final String projectKey;
        private final String savedModelId;
        private final String savedModelTypeLabel;
        private final AuthCtx authCtx;
        private final MLFlowModelVersionInfo modelVersionInfo;
        private final String versionId;
        private final boolean activateVersion;
        private final StreamableDatasetSelection streamableDatasetSelection;
        private final boolean useOptimalThreshold;
        private final boolean skipExpensiveReports;

        public ExternalModelDeployFutureThread(AuthCtx authCtx, String savedModelTypeLabel, String projectKey, String savedModelId, MLFlowModelVersionInfo modelVersionInfo, String versionId, boolean activateVersion, StreamableDatasetSelection streamableDatasetSelection, boolean useOptimalThreshold, boolean skipExpensiveReports) {
            super(authCtx);
            this.authCtx = authCtx;
            this.savedModelTypeLabel = savedModelTypeLabel;
            this.projectKey = projectKey;
            this.savedModelId = savedModelId;
            this.modelVersionInfo = modelVersionInfo;
            this.versionId = versionId;
            this.activateVersion = activateVersion;
            this.streamableDatasetSelection = streamableDatasetSelection;
            this.useOptimalThreshold = useOptimalThreshold;
            this.skipExpensiveReports = skipExpensiveReports;
        }

        /**
         * The future is labelled "deploy_mlflow_model" for both proxy and MLflow deployments and
         * targets the saved model, not the version, since the version may not exist yet when the
         * payload is built.
         */
        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = FuturePayload.newSimple("deploy_mlflow_model", "Deploy a " + this.savedModelTypeLabel + " Model");
            fp.targets.add(new FuturePayloadTarget(projectKey, savedModelId, savedModelId, null));
            return fp;
        }

        public abstract ContainerExecSelection getContainerExecSelection();

        public abstract FullModelId createSavedModelVersion_NT(SavedModel savedModel) throws Exception;

        /**
         * Each stage runs inside its own auto-closed progress state, so progress shows the current
         * step and a thrown exception still pops the state.
         */
        @Override
        protected MLflowModelDeployResult compute() throws Exception {
            SavedModel sm;
            try(AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Fetching " + savedModelTypeLabel + " Saved Model");
                Transaction t = transactionService.beginRead()) {
                sm = savedModelsDAO.getMandatory(projectKey, savedModelId);
                // Only saved models whose type has EXTERNAL_MLFLOW handling can go through this
                // flow; anything else fails before any file is created.
                if (sm.savedModelType.savedModelHandlingType != SavedModel.SavedModelHandlingType.EXTERNAL_MLFLOW) {
                    throw new IllegalArgumentException(
                            "Saved model " + projectKey + "." + savedModelId + " has handling type " + sm.savedModelType.savedModelHandlingType
                                    + ". Required handling type is " + SavedModelHandlingType.EXTERNAL_MLFLOW + ".");
                }
            }

            // Track CRU context
            ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forSavedMLOperation(this.authCtx, this.projectKey, this.savedModelId, this.versionId);
            // The resource-usage context is attached to the current thread before version
            // creation, so the steps that follow on this thread run under it.
            CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

            FullModelId fmi;
            // The selection is fetched once and reused for signature inference and evaluation.
            ContainerExecSelection containerExecSelection = getContainerExecSelection();
            try(AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Creating " + savedModelTypeLabel + " Saved Model Version")) {
                fmi = this.createSavedModelVersion_NT(sm);
            }

            final MLFlowModelVersionInfo mvi = getModelVersionInfo(fmi);

            try(AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState(getInferSignatureStepMessage())) {
                // When activateVersion is false, activeVersion is read back from the saved model,
                // so changed is normally false and the model is only re-saved. When it is true,
                // for example with versionId "v2" while "v1" is active, changed is true and
                // setActive makes "v2" active. If "v2" was already active, the plain save branch
                // runs.
                String activeVersion = this.versionId;
                if (!this.activateVersion) {
                    activeVersion = sm.getActiveVersion();
                }
                boolean changed = !StringUtils.equals(sm.activeVersion, activeVersion);

                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    // lastTrainIndex is incremented on the in-memory model before either branch,
                    // inside the same write transaction as the commit.
                    sm.lastTrainIndex++;
                    if (changed) {
                        psmmService.setActive(authCtx, sm, this.versionId);
                        t.commit("Made version " + this.versionId + " of saved model " + sm.id + " active");
                    } else {
                        savedModelsCRUDService.save(sm, false, false);
                        t.commit("Overwrote version " + this.versionId + " of saved model " + sm.id);
                    }
                }
                // Signature and format inference runs after the write transaction has committed,
                // using the merged version info built by getModelVersionInfo.
                mlflowModelOperationsService.setSignatureAndFormats(authCtx, fmi, mvi, containerExecSelection);
            }

            // Evaluation runs only when the request named an evaluation dataset and the version
            // has a prediction type. Both values come from the constructor's modelVersionInfo, not
            // from the on-disk metadata.
            if (StringUtils.isNotEmpty(modelVersionInfo.evaluationDatasetSmartName) && modelVersionInfo.predictionType != null) {
                try(AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Evaluating performances and saving metrics")) {
                    mlflowModelOperationsService.evaluate(authCtx, fmi, modelVersionInfo.evaluationDatasetSmartName, containerExecSelection, streamableDatasetSelection, useOptimalThreshold, skipExpensiveReports);
                }

                final Map<Metric, String> metricValues = Maps.newHashMap();
                // Metrics are keyed by a partition derived from the version id, so each version's
                // scores are stored separately under the same saved model.
                final Partition partition = MetricsComputationService.fakeSMVersionPartition(fmi.getSavedModelVersionID());
                metricsComputationService.scoopSavedModelMetrics(sm, partition, metricValues);

                final MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
                environment.startedFromBuild = false;
                // Metric values are saved in a write transaction, together with the metric server
                // URL and prefix read from general settings. environment marks the run as not
                // started from a build.
                try (Transaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    final GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
                    environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
                    environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
                    metricsComputationService.saveMetricsValues(authCtx,
                            sm, MetricTargetType.SAVED_MODEL,
                            partition, DateTime.now(), metricValues, environment);
                }
            }

            MLflowModelDeployResult ret = new MLflowModelDeployResult();
            ret.fullModelId = fmi.toString();
            ret.smId = sm.id;
            return ret;
        }

        public abstract String getInferSignatureStepMessage() throws Exception;

        /**
         * Reads the version metadata just written to disk and overlays the listed request fields:
         * dataset names, sampling, formats, class labels, target column and source connection.
         * Every other field keeps the on-disk value. The result is not written here; it is passed
         * to setSignatureAndFormats.
         */
        private MLFlowModelVersionInfo getModelVersionInfo(FullModelId fullModelId) throws IOException {
            MLFlowModelVersionInfo mvi;
            try (Transaction t = transactionService.beginRead()) {
                mvi = fullModelId.getMLflowImportedModelMetadata();
                mvi.evaluationDatasetSmartName = modelVersionInfo.evaluationDatasetSmartName;
                mvi.gatherFeaturesFromDataset = modelVersionInfo.gatherFeaturesFromDataset;
                mvi.signatureAndFormatsGuessingDataset = modelVersionInfo.signatureAndFormatsGuessingDataset;
                mvi.guessingDatasetSamplingParam = modelVersionInfo.guessingDatasetSamplingParam;
                mvi.inputFormat = modelVersionInfo.inputFormat;
                mvi.outputFormat = modelVersionInfo.outputFormat;
                mvi.classLabels = modelVersionInfo.classLabels;
                mvi.targetColumnName = modelVersionInfo.targetColumnName;
                mvi.useUnityCatalog = modelVersionInfo.useUnityCatalog;
                mvi.fromDatabricksConnection = modelVersionInfo.fromDatabricksConnection;
                mvi.fromDatabricksModelName = modelVersionInfo.fromDatabricksModelName;
            }
            return mvi;
        }
    }

    /**
     * Runs the shared deployment flow for proxy models. The version configuration, evaluation
     * dataset and sampling come from modelVersionInfo, and the container selection is used as
     * supplied by the caller.
     */
    public FutureResponse<MLflowModelDeployResult> deployProxyModelInFuture(AuthCtx authCtx, String projectKey,
                                                                      String smId, String versionId, MLFlowModelVersionInfo modelVersionInfo,
                                                                      StreamableDatasetSelection sds, ContainerExecSelection containerExecSelection, boolean activate, double binaryClassificationThreshold, boolean useOptimalThreshold, boolean skipExpensiveReports) throws Exception {
        // Run future chain
        return futureService.runFuture(new ExternalModelDeployFutureThread(authCtx, "proxy", projectKey, smId, modelVersionInfo, versionId, activate, sds, useOptimalThreshold, skipExpensiveReports) {
            @Override
            public ContainerExecSelection getContainerExecSelection() {
                return containerExecSelection;
            }

            @Override
            public FullModelId createSavedModelVersion_NT(SavedModel savedModel) throws Exception {
                return createProxySavedModelVersion_NT(authCtx, savedModel, projectKey, versionId, modelVersionInfo.proxyModelVersionConfiguration, binaryClassificationThreshold, modelVersionInfo.evaluationDatasetSmartName, modelVersionInfo.evaluationSamplingParam);
            }

            @Override
            public String getInferSignatureStepMessage() throws Exception {
                return "Calling endpoint and inferring model signature";
            }
        }, 0, new TypeToken<FutureResponse<MLflowModelDeployResult>>() {
        });
    }

    /**
     * Runs the shared deployment flow for MLflow models, reading from a managed folder or a server
     * path since filePart is passed as null. Without sampling parameters the first 10K rows are
     * used, and container mode is always INHERIT. The Boolean flags are unboxed into the thread's
     * boolean fields, so they must be non-null.
     */
    public FutureResponse<MLflowModelDeployResult> deployMLflowModelInFuture(AuthCtx authCtx, String projectKey,
                                                                             String smId, String folderRef, String path, String versionId, MLFlowModelVersionInfo modelVersionInfo,
                                                                             MLflowOrigin origin, SamplingParam samplingParam, Boolean activate,
                                                                             double binaryClassificationThreshold, Boolean useOptimalThreshold, Boolean skipExpensiveReports) throws Exception {
        StreamableDatasetSelection sds = samplingParam == null ? StreamableDatasetSelection.head10K() : StreamableDatasetSelection.fromSamplingParam(samplingParam);
        final ContainerExecSelection containerExecSelection = new ContainerExecSelection();
        containerExecSelection.containerMode = ContainerExecSelection.ContainerExecMode.INHERIT;

        // Run future chain
        return futureService.runFuture(new ExternalModelDeployFutureThread(authCtx, "MLflow", projectKey, smId, modelVersionInfo, versionId, activate, sds, useOptimalThreshold, skipExpensiveReports) {
            @Override
            public ContainerExecSelection getContainerExecSelection() {
                return containerExecSelection;
            }

            @Override
            public FullModelId createSavedModelVersion_NT(SavedModel savedModel) throws Exception {
                return createMLflowSavedModelVersion_NT(authCtx, savedModel, projectKey, versionId, null, folderRef, path, modelVersionInfo.pythonCodeEnvName, containerExecSelection, origin, binaryClassificationThreshold, modelVersionInfo.evaluationDatasetSmartName, modelVersionInfo.evaluationSamplingParam);
            }

            @Override
            public String getInferSignatureStepMessage() throws Exception {
                return "Inferring model signature";
            }

        }, 0, new TypeToken<FutureResponse<MLflowModelDeployResult>>() {
        });
    }

    /**
     * Shape of the full-model config file. Only _name_or_path is read, to recover which base model
     * was fine-tuned.
     */
    private static class TransformersFinetunedModelConfig {
        static String filename = "config.json";
        public String _name_or_path;
    }

    /**
     * Shape of the adapter config file. base_model_name_or_path is required by
     * saveFinetunedLLMVersion, and the other fields are copied into the LLM info.
     */
    private static class TransformersFinetunedModelAdapterConfig {
        static String filename = "adapter_config.json";
        public Integer r;
        public Integer lora_alpha;
        public Double lora_dropout;
        public String base_model_name_or_path;
    }

    /**
     * Inspects an uploaded MLflow archive without importing it. The upload is copied to an
     * auto-deleted temp folder, the root MLmodel YAML is parsed, and the upload is copied a second
     * time into a temp file with a random UUID name. It returns the flavor names, the pyfunc
     * Python version, the creation time and that file's base name as uuid.
     */
    public ImportMLFlowModelInfo importModelFromArchive(MultipartFile filePart) throws IOException {
        try (final AutoDelete tmpDir = DSSTempUtils.getTempFolder("saved_model", "importModelFromArchive", true)) {
            File tempPackageArchive = new File(tmpDir, "package.zip");
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), tempPackageArchive);

            Validate.isTrue(tempPackageArchive.exists(), "Archive to import does not exist: " + tempPackageArchive);

            LoaderOptions options = new LoaderOptions();
            // With duplicate keys disallowed, an MLmodel file that repeats a key fails to load
            // instead of silently keeping one value.
            options.setAllowDuplicateKeys(false);
            final Yaml yaml = new Yaml(new Constructor(Map.class, options));

            ImportMLFlowModelInfo result = new ImportMLFlowModelInfo();

            try (ZipFile zipFile = new ZipFile(tempPackageArchive)) {
                // read the MLmodel file
                ZipEntry entry = zipFile.getEntry("MLmodel");
                // getEntry looks up the exact name at the archive root, so an MLmodel nested
                // inside a subfolder is reported as missing.
                if(entry == null) {
                    logger.trace(() -> "File MLmodel not found within archive " + tempPackageArchive);
                    throw new IllegalArgumentException("File MLmodel not found within archive " + tempPackageArchive);
                }
                Map<String, Object> entryValue = ((Map<String, Object>) yaml.load(zipFile.getInputStream(entry)));
                // An empty MLmodel file loads as null, and then a result with every field unset is
                // returned.
                if(entryValue!=null) {
                    UUID uuid = UUID.randomUUID();
                    String id = uuid.toString();
                    try {
                        File archive = DSSTempUtils.getTempFile("saved_model", id, "zip");
                        FileUtils.copyInputStreamToFile(filePart.getInputStream(), archive);
                        Validate.isTrue(archive.exists(), "Archive to import does not exist: " + archive);
                        @SuppressWarnings("unchecked")
                        final Map<String, Object> flavors = (Map<String, Object>) entryValue.get("flavors");
                        result.flavors = flavors.keySet().stream().distinct().collect(Collectors.toList());
                        @SuppressWarnings("unchecked")
                        final Map<String, String> pythonFuncFlavor = (Map<String, String>) flavors.get("python_function");
                        result.pythonVersion = pythonFuncFlavor.get("python_version");
                        result.creationDate = (String) entryValue.get("utc_time_created");
                        // uuid is the second temp copy's file name without its zip suffix, which
                        // identifies that copy to later calls.
                        result.uuid = archive.getName().replaceFirst(".zip", "");
                    } catch(IOException e) {
                        /* Rethrown without the file name in the message */
                        throw new IOException("Unable to extract archive");
                    }
                }
            } catch(IOException e) {
                /* Rethrown without the file name in the message */
                throw new IOException("Unable to extract archive");
            }
            return result;
        }
    }

    /**
     * This method prepares the 'state' like folders and such for the new model
     */
    public FullModelId createFinetunedLLMVersion(AuthCtx authCtx, SavedModel sm) throws IOException, DKUSecurityException, InterruptedException {

        // Starts a fine-tuned LLM version before training. The version id is the current epoch
        // milliseconds as a string, the base and version folders get ACLs, an empty folder is
        // created, train info is set to PENDING, and a creation event is published.
        if (sm.savedModelType != SavedModelType.LLM_GENERIC) {
            throw new IllegalArgumentException("Can't create a fine-tuned LLM version for saved model type " + sm.savedModelType);
        }

        String newVersionId = "" + System.currentTimeMillis();

        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, newVersionId);

        logger.info("Creating saved model folder if needed");
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
        FilesystemACLUtils.grantFSReadACLs(authCtx, sm.projectKey, MLPaths.savedModelBaseFolder(sm.projectKey, sm.id));

        logger.info("Creating fine-tuned version folder");
        File modelVersionFolder = fmi.getModelFolder();
        // Unlike the MLflow and proxy paths, an existing folder is an error here rather than being
        // wiped. Two calls in the same millisecond would produce the same id and hit this check.
        if (DKUFileUtils.exists(modelVersionFolder)) {
            throw new IllegalArgumentException("Can't create a fine-tuned LLM version with id " + newVersionId + ", a fine-tuned model folder already exists at " + modelVersionFolder);
        }
        DKUFileUtils.mkdirs(modelVersionFolder);
        FilesystemACLUtils.grantFSFullACLs(authCtx, sm.projectKey, modelVersionFolder);

        ModelTrainInfo mti = new ModelTrainInfo();
        mti.state = ModelTrainInfo.ModelTrainState.PENDING;
        fmi.saveModelTrainInfo(mti);

        pubSub.publish(new ModelVersionCreatedEvent(fmi.toString()));

        return fmi;
    }

    /**
     * Finalises a fine-tuned LLM version whose folder was already filled by training. The saved
     * model and version folders must exist, and the folder must hold a full or an adapter
     * safetensors file. The base model is read from the matching config, and the LLM info, train
     * info and user meta are then saved and a change event published.
     */
    public FullModelId saveFinetunedLLMVersion(AuthCtx authCtx, SavedModel sm, String versionId, String connectionName, FinetuningConfig finetuningConfig) throws IOException, DKUSecurityException, InterruptedException {

        if (sm.savedModelType != SavedModelType.LLM_GENERIC) {
            throw new IllegalArgumentException("Can't manually save a fine-tuned LLM version of saved model type " + sm.savedModelType);
        }

        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, versionId);

        if (StringUtils.isBlank(connectionName)) {
            throw new IllegalArgumentException("A connection name is required to save a fine-tuned LLM");
        }

        // The connection must exist and be a HuggingFaceLocalConnection the caller may access;
        // otherwise getMandatoryConnectionAs fails before any file is read.
        HuggingFaceLocalConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, HuggingFaceLocalConnection.class);

        logger.info("Checking saved model folder");
        File savedModelFolder = MLPaths.savedModelBaseFolder(sm.projectKey, sm.id);
        if (!DKUFileUtils.exists(savedModelFolder)) {
            throw new IllegalArgumentException("Can't save fine-tuned LLM, saved model folder does not exist at " + savedModelFolder);
        }
        FilesystemACLUtils.grantFSReadACLs(authCtx, sm.projectKey, fmi.getFolderEnsuringSecurity());

        logger.info("Checking fine-tuned LLM folder");
        File modelVersionFolder = fmi.getModelFolder();
        if (!DKUFileUtils.exists(modelVersionFolder)) {
            throw new IllegalArgumentException("Can't save fine-tuned LLM, version folder does not exist at " + modelVersionFolder);
        }
        FilesystemACLUtils.grantFSReadACLs(authCtx, sm.projectKey, modelVersionFolder);

        HuggingFaceHandlingMode hfHandlingMode;
        try {
            // The mode name is built by prefixing the upper-cased config value: "chat" would look
            // up TEXT_GENERATION_CHAT. A value with no matching constant becomes an "Invalid
            // prompt handling mode" error.
            hfHandlingMode = HuggingFaceHandlingMode.valueOf("TEXT_GENERATION_" + finetuningConfig.promptHandlingMode.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid prompt handling mode: " + finetuningConfig.promptHandlingMode);
        }

        // Determine if we have a full model or an adapter
        boolean isAdapter;
        // If both files are present, model.safetensors wins and the version is treated as a full
        // model.
        if (DKUFileUtils.exists(modelVersionFolder, "model.safetensors")) {
            isAdapter = false;
        } else if (DKUFileUtils.exists(modelVersionFolder, "adapter_model.safetensors")) {
            isAdapter = true;
        } else {
            throw new IllegalArgumentException("Can't save fine-tuned LLM, the specified folder " + modelVersionFolder + " doesn't contain safetensors files (did fine-tuning fail?)");
        }
        logger.info("Found " + (isAdapter ? "adapter" : "full") + " fine-tuned model files at "+ modelVersionFolder);
        logger.info("Saved fine-tuned LLM version \"" + versionId + "\" for saved model \"" + sm.id);

        LLMSavedModelInfo llmSmi = new LLMSavedModelInfo();

        llmSmi.llmType = LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER;
        llmSmi.connection = connectionName;
        llmSmi.wasFinetunedUsingPythonRecipe = true;
        llmSmi.trainingDataset = finetuningConfig.trainingDataset;
        llmSmi.validationDataset = finetuningConfig.validationDataset;
        llmSmi.promptColumn = finetuningConfig.promptColumn;
        llmSmi.completionColumn = finetuningConfig.completionColumn;
        llmSmi.userMessageColumn = finetuningConfig.userMessageColumn;
        llmSmi.assistantMessageColumn = finetuningConfig.assistantMessageColumn;
        llmSmi.systemMessageColumn = finetuningConfig.systemMessageColumn;
        llmSmi.staticSystemMessage = finetuningConfig.staticSystemMessage;
        llmSmi.batchSize = finetuningConfig.batchSize;
        llmSmi.neftuneNoiseAlpha = finetuningConfig.neftuneNoiseAlpha;
        llmSmi.initialLearningRate = finetuningConfig.initialLearningRate;
        llmSmi.nbEpochs = finetuningConfig.nbEpochs;
        llmSmi.totalSteps = finetuningConfig.totalSteps;
        llmSmi.codeEnv = new UsedCodeEnvRef(EnvLang.PYTHON, finetuningConfig.codeEnvName);

        // The code env used for fine-tuning is compared with the connection's CUDA env. A mismatch
        // only logs a warning, and a null fine-tuning env skips the check.
        String envName = connection.params.getCodeEnvName(Platform.CUDA);
        if (llmSmi.codeEnv.envName != null && !llmSmi.codeEnv.envName.equals(envName)) {
            logger.warn("The code env used to fine-tune the model (" + llmSmi.codeEnv.envName + ")"
                    + " is different from the code env that will be used to run the model (" + envName + "),"
                    + " please make sure Python packages are compatible");
        }

        if (finetuningConfig.quantization != null) {
            // The quantization string must be an exact QuantizationMode constant name; otherwise
            // valueOf throws IllegalArgumentException, which is not rewrapped here.
            llmSmi.quantizationMode = QuantizationMode.valueOf(finetuningConfig.quantization);
        }

        // Retrieve original model from the adapter or model config
        if (isAdapter) {
            // For an adapter the base model comes from adapter_config.json, and the three adapter
            // settings are copied across. A missing base model name stops the save before any info
            // file is written.
            TransformersFinetunedModelAdapterConfig config = fmi.parseModelFile(TransformersFinetunedModelAdapterConfig.filename, TransformersFinetunedModelAdapterConfig.class);
            if (config.base_model_name_or_path == null) {
                throw new IllegalArgumentException("Base model name or path not found in " + TransformersFinetunedModelAdapterConfig.filename);
            }
            llmSmi.loraRank = config.r;
            llmSmi.loraAlpha = config.lora_alpha;
            llmSmi.loraDropout = config.lora_dropout;
            // The input LLM id is built from the connection name and the base model name. It is
            // also used as the original LLM id, which is marked as unreferenced.
            llmSmi.inputLLMId = forHuggingFaceLocalModel(connectionName, config.base_model_name_or_path).id;
        } else {
            TransformersFinetunedModelConfig config = fmi.parseModelFile(TransformersFinetunedModelConfig.filename, TransformersFinetunedModelConfig.class);
            if (config._name_or_path == null) {
                throw new IllegalArgumentException("Base model name or path not found in " + TransformersFinetunedModelConfig.filename);
            }
            llmSmi.inputLLMId = forHuggingFaceLocalModel(connectionName, config._name_or_path).id;
        }
        llmSmi.originalLLMId = llmSmi.inputLLMId;
        llmSmi.originalLLMIsUnreferenced = true;

        llmSmi.huggingFaceHandlingMode = hfHandlingMode;

        fmi.saveLLMInfo(llmSmi);

        // Train info left by createFinetunedLLMVersion (PENDING) is saved back unchanged. If none
        // exists, a fresh ModelTrainInfo is saved instead.
        Optional<ModelTrainInfo> mti = fmi.getTrainModelInfo();
        if (mti.isEmpty()) {
            mti = Optional.of(new ModelTrainInfo());
        }

        fmi.saveModelTrainInfo(mti.get());

        ModelUserMeta mum = new ModelUserMeta();
        // The display name uses lastTrainIndex as it stands on the passed saved model; this method
        // does not increment it.
        mum.name = "Custom Huggingface fine-tuned model - v" + sm.lastTrainIndex;
        fmi.saveUserMeta(mum);

        pubSub.publish(new ModelVersionChangedEvent(fmi.toString()));

        logger.info("Fine-tuned LLM saved");
        return fmi;
    }

    /**
     * A missing version folder only logs a warning and returns, so deleting twice is harmless.
     * Otherwise the deletion event is queued to publish after the surrounding transaction, and the
     * folder is removed at once.
     */
    public void deleteFinetunedLLMVersion(SavedModel sm, String versionId) throws IOException {

        if (sm.savedModelType != SavedModelType.LLM_GENERIC) {
            throw new IllegalArgumentException("Can't delete a fine-tuned version for saved model type " + sm.savedModelType);
        }

        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, versionId);
        File modelVersionFolder = fmi.getModelFolder();
        if (!DKUFileUtils.exists(modelVersionFolder)) {
            logger.warn("Fine-tuned version folder doesn't exist at " + modelVersionFolder + ", nothing to delete");
            return;
        }

        pubSub.publishAfterTransaction(new ModelVersionDeletedEvent(fmi.toString()));

        logger.info("Deleting fine-tuned version folder");
        DKUFileUtils.deleteDirectory(modelVersionFolder);
    }

    /**
     * Future that compares the endpoint info stored when a proxy version was created with what the
     * endpoint reports now. It returns InfoMessages with the differences, or a single message
     * explaining why no comparison was possible.
     */
    public class CheckProxyModelEndpointThread extends SimpleFutureThread<InfoMessages> {
        private final FullModelId fmi;

        public CheckProxyModelEndpointThread(AuthCtx authCtx, FullModelId fmi) {
            super(authCtx);
            this.fmi = fmi;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = FuturePayload.newSimple("check_proxy_model_endpoint",
                    "Check that the remote endpoint matches the info stored in Proxy SMV");
            fp.targets.add(new FuturePayloadTarget(fmi.getProjectKey(), fmi.toString(), fmi.toString(), null));
            return fp;
        }

        @Override
        protected InfoMessages compute() throws Exception {
            final MLFlowModelVersionInfo mlFlowImportedModelMetadata = fmi.getMLflowImportedModelMetadata();

            InfoMessages ret = new InfoMessages();

            // The early exits are ordered: not a proxy version gives an error; no stored info
            // gives a warning; stored ErrorEndpointInfo gives an error. Only after all three does
            // the remote endpoint get queried.
            if (! mlFlowImportedModelMetadata.isProxyModel()) {
                ret.addMessage(new InfoMessage(Severity.ERROR, "Invalid external model configuration", "Invalid external model configuration."));
                return ret;
            }

            if (null == mlFlowImportedModelMetadata.proxyModelEndpointInfo) {
                ret.addMessage(new InfoMessage(Severity.WARNING,"No information", "No information was collected when creating this saved model version"));
                return ret;
            }

            /* At version creation time, the information about the remote endpoint could not be retrieved */
            if (mlFlowImportedModelMetadata.proxyModelEndpointInfo instanceof ErrorEndpointInfo) {
                ret.addMessage(new InfoMessage(Severity.ERROR,"No information", "It is not possible to check since there was an error during the creation of the saved model version, you will need to recreate the model version."));
                return ret;
            }

            ConsolidatedEndpointInfo consolidatedEndpointInfo;
            try (AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState(
                    "Retrieving info on remote endpoint")) {
                // The remote query uses owner, inherited from SimpleFutureThread, as its auth
                // context rather than a field of this class.
                consolidatedEndpointInfo = mlFlowImportedModelMetadata.proxyModelVersionConfiguration.getConsolidatedEndpointInfo_NT(owner);
            }
            if ( null == consolidatedEndpointInfo) {
                ret.addMessage(new InfoMessage(Severity.ERROR, "Endpoint information unreachable", "Unable to retrieve remote endpoint info."));
                return ret;
            }
            logger.debugV("Retrieved consolidated endpoint info %s with configuration%s",
                    JSON.log(consolidatedEndpointInfo), JSON.log(mlFlowImportedModelMetadata.proxyModelVersionConfiguration));
            // Differences are computed from the stored info against the fresh info, and
            // summarize() is applied before returning.
            ret = mlFlowImportedModelMetadata.proxyModelEndpointInfo.computeDifferences(consolidatedEndpointInfo);
            ret.summarize();
            return ret;
        }
    }

    /**
     * Starts CheckProxyModelEndpointThread as a future and returns its response handle; the check
     * itself runs in that thread's compute().
     */
    public FutureResponse<InfoMessages> checkProxyModelEndpoint(final AuthCtx authCtx, FullModelId fmi) throws Exception {
        return futureService.runFuture(new CheckProxyModelEndpointThread(authCtx, fmi), 0,
                new TypeToken<FutureResponse<InfoMessages>>() {
                });
    }

    /**
     * Plain holder for the fine-tuning parameters read by saveFinetunedLLMVersion. The fields are
     * package-private with no accessors, and promptHandlingMode is required because it is
     * upper-cased without a null check.
     */
    public static class FinetuningConfig {
        String trainingDataset;
        String validationDataset;
        String promptColumn;
        String completionColumn;
        String userMessageColumn;
        String assistantMessageColumn;
        String systemMessageColumn;
        String staticSystemMessage;
        String promptHandlingMode;
        Integer batchSize;
        Double neftuneNoiseAlpha;
        Double initialLearningRate;
        Integer nbEpochs;
        Integer totalSteps;
        String codeEnvName;
        String quantization;
    }

    /**
     * A null enriched reference is never available. FINE_TUNING and IMAGE_INPUT require the
     * matching capability flag, and any other purpose, including null, accepts every model.
     */
    private static boolean isAvailableSM(EnrichedLLMStructuredRef enrichedRef, LLMUsagePurpose purpose) {
        if (enrichedRef == null){
            return false;
        } else if (purpose == LLMUsagePurpose.FINE_TUNING) {
            return enrichedRef.canBeFinetuned;
        } else if (purpose == LLMUsagePurpose.IMAGE_INPUT) {
            return enrichedRef.supportsImageInputs;
        } else {
            return true;
        }
    }

    /**
     * Purposes not supported by saved-model LLMs get an empty list at once, and a null purpose
     * applies no filter. The project's own saved models are listed first, then the ones exposed to
     * it from other projects. A model whose enrichment throws is logged and skipped, so one bad
     * model never empties the list.
     */
    public List<EnrichedLLMStructuredRef> listAvailableSMLLMs(AuthCtx authCtx, String projectKey, LLMUsagePurpose purpose) throws IOException, DKUSecurityException{
        if (purpose != null && !purpose.supportedBySavedModelLLMs){
            return new ArrayList<>();
        }
        List<EnrichedLLMStructuredRef> smLLMList = new ArrayList<>();
        for (SavedModel sm: savedModelsDAO.listUnsafe(projectKey)){

            try {

                EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRefFromSM(authCtx, sm, projectKey);

                if (isAvailableSM(enrichedLLMRef, purpose)){
                    smLLMList.add(enrichedLLMRef);
                }

            } catch (Exception e){
                logger.warn("Failed to add saved model " + sm.id + " to available LLMs", e);
            }
        }

        // Exposed models are looked up in their source project but enriched with the current
        // projectKey, the same project context used for the project's own models.
        for (AnyLoc loc: projectsService.getExposedSavedModels(projectKey)) {
            SavedModel sm = savedModelsDAO.getOrNull(loc.getProjectKey(), loc.getId());
            try {
                EnrichedLLMStructuredRef enrichedLLMRef = llmRefEnricherService.getEnrichedLLMRefFromSM(authCtx, sm, projectKey);
                if (isAvailableSM(enrichedLLMRef, purpose)){
                    smLLMList.add(enrichedLLMRef);
                }
            } catch (Exception e){
                logger.warn("failed to load model " + (sm != null ? sm.id : ""));
            }
        }

        return smLLMList;
    }


}
