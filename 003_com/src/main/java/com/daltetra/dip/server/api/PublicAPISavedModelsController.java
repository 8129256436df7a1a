/*
 * Serves the public REST API for a project's saved models: listing them, reading and saving
 * settings, creating external models and their versions, reading version details, starting and
 * reading post-training analyses, switching the active version, exporting scoring code, generating
 * model documentation and deleting. Most handlers follow the same order. They authenticate the
 * request and check a project privilege inside a transaction, load the saved model there, and do
 * the longer work after that transaction closes. Prediction and clustering models go to separate
 * management services, chosen by the model's type. Calls are audited either through AuditedCall or
 * by hand, with paired success and failure events in AuditInline handlers.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.externalml.mlflow.MLflowModelOperationsService;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.scoring.exports.MLflowScoring;
import com.daltetra.dip.scoring.exports.PythonScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring controller whose routes are all relative to a project's savedmodels path, so projectKey
 * is a path variable on every handler. getRequestBodyAs, require, writeJSON and writeJSONString
 * are not declared here, so they come from the base class.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/savedmodels")
public class PublicAPISavedModelsController extends PublicAPIControllerBase {

    /**
     * Transaction, authentication, permission and audit services shared by the handlers below.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AuditTrailService auditTrailService;

    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private SavedModelsService savedModelsService;
    @Autowired private SavedModelsCRUDService savedModelsCRUDService;
    @Autowired private MetricsService metricsService;

    @Autowired private ManagedFolderDAO managedFolderDao;

    @Autowired private MLBaseService mlBaseService;

    @Autowired private PredictionService predictionService;
    /**
     * Prediction and clustering models have separate management services. getVersions and
     * setModelActiveVersion choose between them by SavedModel.getType().
     */
    @Autowired private PredictionSMMgmtService psmmService;
    @Autowired private ClusteringSMMgmtService csmmService;
    @Autowired private PredictionRecipesService predictionRecipesService;
    @Autowired private ClusteringRecipesService clusteringRecipesService;

    @Autowired private TaggableObjectsDeletionService taggableObjectsDeletionService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired private ModelDocumentGenerationService modelDocumentGenerationService;
    @Autowired private MLflowModelOperationsService mlflowModelOperationsService;

    /**
     * Read by buildMetricsEnvironment to copy the Graphite settings into the metrics environment.
     */
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    /**
     * Used by evaluateExternalModel to collect the evaluation's metrics and save them on the saved
     * model.
     */
    @Autowired private MetricsComputationService metricsComputationService;

    @Autowired private CodeEnvPermissionsService codeEnvPermissionsService;
    @Autowired private DesignNodeCodeEnvsService designNodeCodeEnvsService;
    @Autowired private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
    /**
     * Gives the active bundle's details when a versioned code env is resolved on an automation
     * node.
     */
    @Autowired private AutomationBundlesService automationBundlesService;

    /**
     * Returns one list item per saved model of the project, in the order the DAO lists them, and
     * requires READ_CONF. The items are built inside the read transaction, so every DAO read
     * happens under it.
     */
    @AuditedCall({"msgType", "savedmodels-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    @ResponseBody
    public List<SavedModel.SavedModelListItem> listJobs(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            List<SavedModel.SavedModelListItem> ret = Lists.newArrayList();
            for (SavedModel sm : savedModelsDAO.list(projectKey)) {
                ret.add(new SavedModel.SavedModelListItem(sm));
            }
            return ret;
        }
    }

    /**
     * Compact version summary returned by getVersions. For example, a header with no snippet
     * yields its id and active flag with trainDate 0.
     */
    public static class ModelVersionInfo {
        public String id;
        public boolean active;
        public long trainDate;

        static ModelVersionInfo fromVersionHeader(SMVersionHeader<?> versionHeader) {
            ModelVersionInfo ret = new ModelVersionInfo();
            ret.id = versionHeader.versionId;
            ret.active = versionHeader.active;
            // A null snippet gives 0 instead of failing. When a snippet exists, its train info is
            // dereferenced directly, so that snippet must carry train info.
            ret.trainDate = versionHeader.snippet != null ? versionHeader.snippet.getTrainInfo().endTime : 0;
            return ret;
        }
    }

    /**
     * Returns the whole stored SavedModel as the JSON body once the caller has READ_CONF on the
     * project.
     */
    @AuditedCall({"msgType", "savedmodel-get", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId}", method = RequestMethod.GET)
    @ResponseBody
    public SavedModel getSavedModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            return savedModelsDAO.getMandatoryUnsafe(projectKey, smId);

        }
    }

    /**
     * Replaces the saved model's settings wholesale with the request body and requires WRITE_CONF.
     * The body is parsed before the write transaction opens, so a malformed body fails before any
     * transaction starts.
     */
    @AuditedCall({"msgType", "savedmodel-save-settings", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId}", method = RequestMethod.PUT)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId) throws Exception {
        SavedModel sm = getRequestBodyAs(req, SavedModel.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The returned model is not used. The lookup only makes sure this model exists under
            // the project before it is overwritten.
            savedModelsDAO.getMandatoryUnsafe(projectKey, smId);

            // Identity is taken from the URL, not the body. A body that carries another projectKey
            // or id still saves to this path's model.
            sm.projectKey = projectKey;
            sm.id = smId;
            // A blank or absent name is rejected after the ids are forced and before anything is
            // saved.
            require(StringUtils.isNotBlank(sm.name), "Required field 'name' is empty.");
            savedModelsDAO.save(sm);
            t.commit("Updated settings of saved model " + sm.id);
        }
    }

    /**
     * Request body of create. protocol, region and authenticationConnection only feed the proxy
     * configuration. They are packed into a ProxyModelConfiguration when protocol is set and
     * otherwise ignored.
     */
    static class ProtoExternalSavedModel {
        SavedModel.SavedModelType savedModelType;
        PredictionMLTask.PredictionType predictionType;
        String name;
        String protocol;
        String region;
        String authenticationConnection;
    }

    /**
     * Creates an external saved model of any type except DSS_MANAGED and returns its new id.
     * Validation runs before the try block, so a rejected body raises without a failure audit
     * event. It also means savedModelType is non-null everywhere inside the try, which the failure
     * event relies on when it calls toString.
     */
    @ResponseBody
    @AuditInline()
    @RequestMapping(value="/", method=RequestMethod.POST)
    public ResponseMessageWithId create(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        ProtoExternalSavedModel pesm = getRequestBodyAs(req, ProtoExternalSavedModel.class);
        require(StringUtils.isNotBlank(pesm.name), "Required field 'name' is empty.");
        require(pesm.savedModelType != null, "Required field 'savedModelType' is missing or invalid.");
        require(pesm.savedModelType != SavedModel.SavedModelType.DSS_MANAGED, "Cannot manually create DSS_MANAGED saved models. They can only be deployed from a ML task");
        // Only binary classification, regression, multiclass or no prediction type at all are
        // accepted. A null predictionType passes, while any other enum value fails with its name
        // in the message.
        require(pesm.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION || pesm.predictionType == PredictionMLTask.PredictionType.REGRESSION || pesm.predictionType == PredictionMLTask.PredictionType.MULTICLASS || pesm.predictionType == null, "Cannot use prediction type \"" + pesm.predictionType + "\" with external models.");
        try {
            AuthCtx authCtx;
            // The permission check gets its own read transaction, which closes before the model is
            // created. createExternalSavedModel is therefore called outside any transaction opened
            // here.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            // The proxy settings are assembled as JSON and parsed into ProxyModelConfiguration, so
            // that class must accept the keys protocol, connection and region. The request field
            // authenticationConnection becomes the key connection.
            JsonObject proxy = new JsonObject();
            proxy.addProperty("protocol", pesm.protocol);
            proxy.addProperty("connection", pesm.authenticationConnection);
            proxy.addProperty("region", pesm.region);
            SavedModel sm = savedModelsService.createExternalSavedModel(authCtx, projectKey, pesm.savedModelType, pesm.predictionType, pesm.name,
                    pesm.protocol == null ? null : JSON.parse(proxy.toString(), ProxyModelConfiguration.class));
            auditTrailService.generic("savedmodel-create")
                .with("projectKey", projectKey).with("modelId", sm.id).with("type", sm.savedModelType.toString()).emit();
            return new ResponseMessageWithId(sm.id, "Created external saved model " + sm.id);
        } catch (Exception e) {
            auditTrailService.failure("savedmodel-create", e)
                .with("projectKey", projectKey).with("name", pesm.name).with("type", pesm.savedModelType.toString()).emit();
            throw e;
        }

    }

    /**
     * Lists every version of the saved model. The model is loaded under a read transaction, and
     * its status is fetched after that transaction closes, from the prediction or clustering
     * service according to the model's type. Any other type raises IllegalStateException.
     */
    @AuditedCall({"msgType", "savedmodel-get-versions", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId}/versions", method = RequestMethod.GET)
    @ResponseBody
    public List<ModelVersionInfo> getVersions(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String smId) throws Exception {
        final SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        final SMStatus<?> status_NT;
        if (sm.getType() == MLTask.MLTaskType.PREDICTION) {
            status_NT = psmmService.getStatus_NT(sm);
        } else if (sm.getType() == MLTask.MLTaskType.CLUSTERING) {
            status_NT = csmmService.getStatus_NT(sm);
        } else {
            throw new IllegalStateException(String.format("Unknown type %s", sm.getType()));
        }
        // versions comes from an SMStatus<?>, so the collected list needs an unchecked cast to
        // List<ModelVersionInfo>.
        return (List<ModelVersionInfo>) status_NT.versions.stream().map(ModelVersionInfo::fromVersionHeader).collect(Collectors.toList());
    }

    /**
     * Adds a version to an MLFLOW_PYFUNC or PROXY_MODEL saved model. It authenticates, checks
     * WRITE_CONF, resolves the Python code env and checks USE on it. It then verifies that the env
     * exists with a deployment mode this node type supports, and creates the version. Unless
     * setActive is false, it finally makes the version active in a separate write transaction.
     * Success and failure are audited by hand.
     */
    @AuditInline()
    @RequestMapping(value = "/{smId}/versions/{versionId}", method = RequestMethod.POST)
    public void createVersion(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId,
            @RequestParam(required = false, value = "file") MultipartFile filePart,
            @RequestParam(required = false) String folderRef,
            @RequestParam(required = false) String path,
            @RequestParam(required = false) ProxyModelVersionConfiguration configuration,
            @RequestParam(required = false) String codeEnvName,
            @RequestParam(required = false) String containerExecConfigName,
            @RequestParam(defaultValue = "0.5") double binaryClassificationThreshold,
            @RequestParam(required = false, defaultValue = "true") boolean setActive) throws Exception {
        // Exceptions from any step below, whether permission, code env or creation errors, are
        // audited as savedmodel-version-create with the path ids and then rethrown.
        try {
            // Permission checks
            CodeEnvSelector selector = new CodeEnvSelector();
            String resolvedCodeEnvName;
            SavedModel sm;
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
                // MLflow models take an env chosen by the caller. The literal INHERIT resolves
                // through the defaults, and any other value is passed on as an explicit env name.
                if (sm.savedModelType == SavedModel.SavedModelType.MLFLOW_PYFUNC) {
                    if ("INHERIT".equals(codeEnvName)) {
                        resolvedCodeEnvName = selector.selectForPythonRecipe(projectKey, CodeEnvSelection.inherit());
                        // Inheritance can end with no env when no default is set at any level.
                        // That is reported here instead of going on with an empty name.
                        if (StringUtils.isEmpty(resolvedCodeEnvName)) {
                            throw new IllegalArgumentException("Please specify a code environment or define a default code environment at the project or instance level.");
                        }
                    } else {
                        resolvedCodeEnvName = selector.selectForPythonRecipe(projectKey, CodeEnvSelection.explicitEnv(codeEnvName));
                    }
                } else if (sm.savedModelType == SavedModel.SavedModelType.PROXY_MODEL) {
                    // It is not allowed to choose a code env for proxied models
                    // Instead we will use the internal code env defined for proxied models.
                    resolvedCodeEnvName = dssInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.PROXY_MODELS_CODE_ENV);
                } else {
                    // Every other type, DSS_MANAGED included, cannot receive versions through this
                    // endpoint.
                    throw new IllegalArgumentException("Unhandled saved model type " + sm.savedModelType);
                }
                // USE is checked on the resolved name. For INHERIT the check applies to the env
                // the defaults point at, and for proxy models it applies to the internal proxy
                // env.
                permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON, resolvedCodeEnvName, Privileges.CodeEnvLevelPrivilegeType.USE);
            }
            // Check that the resolved code env exists and has a supported deployment mode
            CodeEnvModel.PythonEnvDesc desc;
            try {
                // How the env description is found depends on the node type. A design node asks
                // its code env service directly. An automation node reads the description from the
                // env's directory on disk, and for versioned envs the active project bundle
                // decides which directory that is.
                switch (ApplicationConfigurator.getNodeType()) {
                    case DESIGN:
                        desc = (CodeEnvModel.PythonEnvDesc) designNodeCodeEnvsService.getEnvDesc(CodeEnvModel.EnvLang.PYTHON, resolvedCodeEnvName);
                        // A missing description or one without a deployment mode raises Error.
                        // Only the four listed design deployment modes pass.
                        if (desc != null && desc.deploymentMode != null) {
                            switch (desc.deploymentMode) {
                                case EXTERNAL_CONDA_NAMED:
                                case DESIGN_MANAGED:
                                case DESIGN_NON_MANAGED:
                                case DSS_INTERNAL:
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unsupported deployment mode \""
                                            + desc.deploymentMode + "\" for code env \"" + resolvedCodeEnvName + "\"");
                            }
                        } else {
                            throw new Error("Code environment not found: " + codeEnvName);
                        }
                        break;
                    case AUTOMATION:
                        final CodeEnvModel.AutomationEnvRootDef envRootDef = automationNodeCodeEnvsService.getEnvRootDef(CodeEnvModel.EnvLang.PYTHON, resolvedCodeEnvName);
                        final File envRootDir;
                        if (envRootDef != null && envRootDef.deploymentMode != null) {
                            switch (envRootDef.deploymentMode) {
                                // These modes have one directory per env, so the description is
                                // read straight from that directory.
                                case AUTOMATION_NON_MANAGED_PATH:
                                case AUTOMATION_SINGLE:
                                case EXTERNAL_CONDA_NAMED:
                                    envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(CodeEnvModel.EnvLang.PYTHON, resolvedCodeEnvName);
                                    desc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, CodeEnvModel.PythonEnvDesc.class);
                                    break;
                                // Versioned envs are resolved through the project's active bundle,
                                // which links the env name to one env version. The description is
                                // read from that version's directory. For example, if the active
                                // bundle links the env to version v3, the v3 directory is used.
                                case AUTOMATION_VERSIONED:
                                    CommonBundleUtils.BundleDetails bundle =
                                        automationBundlesService.getBundleDetails(projectKey, CommonBundleUtils.getActiveBundleId(projectKey));
                                    CodeEnvModel.EnvVersionRef versionRef =
                                        AutomationNodeManagedEnvUtils.getNamedBundleLink(CodeEnvModel.EnvLang.PYTHON, resolvedCodeEnvName, projectKey, bundle.bundleId);
                                    // With no link from the active bundle there is no version to
                                    // use. This is raised as a coded error instead of being
                                    // treated as a missing env.
                                    if (versionRef == null) {
                                        throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION,
                                                "Code environment: " + resolvedCodeEnvName + " is not referenced by the active project bundle."
                                                        + " If this code environment is specific to another project bundle, it should not be used for this model.");
                                    }
                                    envRootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(CodeEnvModel.EnvLang.PYTHON, resolvedCodeEnvName, versionRef.envVersion);
                                    desc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, CodeEnvModel.PythonEnvDesc.class);
                                    break;
                                default:
                                    throw new IllegalArgumentException("Unsupported deployment mode \""
                                            + envRootDef.deploymentMode + "\" for code env \"" + resolvedCodeEnvName + "\"");
                            }
                        } else {
                            throw new Error("Code environment not found: " + codeEnvName);
                        }
                        break;
                    default:
                        throw new Error("Unsupported node type: " + ApplicationConfigurator.getNodeType());
                }

            } catch (CodedIOException codedException) {
                throw codedException;
            } catch (IOException suppressed) {
                // reported below as a missing code environment
                logger.error(suppressed);
                desc = null;
            }

            // A null desc here comes at least from the IOException path above. Proxy models get a
            // message aimed at admins, because their env is the internal one, which callers cannot
            // choose.
            if (desc == null) {
                if (sm.savedModelType == SavedModel.SavedModelType.PROXY_MODEL) {
                    throw new IllegalStateException("Code environment for Proxy models not installed. Contact an admin to create it.");
                }
                throw new IllegalArgumentException("Code environment not found: " + codeEnvName);
            }

            // Proxy versions are built from the configuration and threshold. MLflow versions get
            // the uploaded file, folder reference and path, the resolved env and a container
            // selection built from containerExecConfigName.
            if (sm.savedModelType == SavedModel.SavedModelType.PROXY_MODEL) {
                savedModelsService.createProxySavedModelVersion_NT(
                        authCtx, sm, projectKey, versionId, configuration, binaryClassificationThreshold, null, null);
            } else {
                final ContainerExecSelection containerExecSelection =
                        buildContainerExecSelection(containerExecConfigName);
                savedModelsService.createMLflowSavedModelVersion_NT(
                        authCtx, sm, projectKey, versionId, filePart, folderRef, path,
                        resolvedCodeEnvName, containerExecSelection, null, binaryClassificationThreshold, null, null);
            }

            // Activation reloads the model with getMandatory in a new write transaction. It
            // therefore works on the model as stored after the version was created, not on the
            // copy loaded for the checks.
            if (setActive) {
                logger.info("Setting version " + versionId + " as active for saved model " + sm.id);
                try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                    sm = savedModelsDAO.getMandatory(projectKey, smId);
                    // The prediction management service's setActive is called here for both MLflow
                    // and proxy models.
                    psmmService.setActive(authCtx, sm, versionId);
                    t.commit("Made version " + versionId + " of saved model " + sm.id + " active");
                }
            } else {
                logger.debug("Not setting version " + versionId + " as active for saved model " + sm.id);
            }

            // Emitted only after creation and, if requested, activation have both completed.
            auditTrailService.generic("savedmodel-version-create")
                .with("projectKey", projectKey).with("modelId", sm.id).with("versionId", versionId).emit();
        } catch (Exception e) {
            auditTrailService.failure("savedmodel-version-create", e)
                .with("projectKey", projectKey).with("modelId", smId).with("versionId", versionId).emit();
            throw e;
        }
    }

    /**
     * Returns the MLflow metadata stored for one version of an external saved model. It requires
     * READ_CONF and rejects DSS_MANAGED models. The FullModelId is built from the loaded model's
     * own projectKey and id, and the metadata is read after the transaction closes.
     */
    @ResponseBody
    @AuditedCall({"msgType", "savedmodel-version-get-metadata", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/external-ml/metadata", method = RequestMethod.GET)
    public MLFlowModelVersionInfo externalMLGetMetadata(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String projectKey,
                                       @PathVariable String smId,
                                       @PathVariable String versionId) throws Exception {
        final FullModelId fmi;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
            if (sm.savedModelType == SavedModel.SavedModelType.DSS_MANAGED) {
                throw new IllegalArgumentException("Cannot manually get metadata on DSS-managed saved models");
            }
            fmi = new FullModelId(sm.projectKey, sm.id, versionId);
        }
        return fmi.getMLflowImportedModelMetadata();
    }

    /**
     * Replaces one version's MLflow signature and formats with the request body. It requires
     * WRITE_CONF and rejects DSS_MANAGED models. containerExecConfigName must be given, but the
     * value INHERIT still selects inheritance through buildContainerExecSelection.
     */
    @AuditedCall({"msgType", "savedmodel-version-save-metadata", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/external-ml/metadata", method = RequestMethod.PUT)
    public void externalMLSetMetadata(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String projectKey,
                                       @PathVariable String smId,
                                       @PathVariable String versionId,
                                       @RequestParam String containerExecConfigName) throws Exception {
        final MLFlowModelVersionInfo newMIM = getRequestBodyAs(req, MLFlowModelVersionInfo.class);
        final AuthCtx authCtx;
        final FullModelId fmi;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
            if (sm.savedModelType == SavedModel.SavedModelType.DSS_MANAGED) {
                throw new IllegalArgumentException("Cannot manually set metadata on DSS-managed saved models");
            }
            fmi = new FullModelId(sm.projectKey, sm.id, versionId);
        }
        final ContainerExecSelection containerExecSelection = buildContainerExecSelection(containerExecConfigName);
        mlflowModelOperationsService.setSignatureAndFormats(authCtx, fmi, newMIM, containerExecSelection);
    }

    /**
     * Body of evaluateExternalModel. It holds the dataset to score as a reference resolved against
     * the path's project, an optional container config name and optional sampling.
     */
    static class ExternalModelEvaluateRequest {
        String datasetRef;
        String containerExecConfigName;
        SamplingParam samplingParam;
    }

    /**
     * Evaluates an external model version on a dataset and stores the resulting metrics on the
     * saved model. It checks WRITE_CONF on the model's project, plus READ_CONF on the dataset's
     * project when that differs, and rejects DSS_MANAGED models. It then runs the evaluation,
     * collects the metrics it produced and saves them under a partition derived from the version
     * id.
     */
    @AuditedCall({"msgType", "savedmodel-version-evaluate-external-model",
        "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/external-ml/actions/evaluate", method = RequestMethod.POST)
    public void evaluateExternalModel(HttpServletRequest req, HttpServletResponse resp,
                                               @PathVariable String projectKey, @PathVariable String smId,
                                               @PathVariable String versionId,
                                               @RequestParam(defaultValue = "false") boolean useOptimalThreshold,
                                               @RequestParam(defaultValue = "false") boolean skipExpensiveReports) throws Exception {
        final ExternalModelEvaluateRequest evaluateRequest = getRequestBodyAs(req, ExternalModelEvaluateRequest.class);
        final FullModelId fmi;
        AuthCtx authCtx = null;
        SavedModel sm;
        // Resolved before the transaction opens, so the dataset's own project is known for the
        // extra permission check below.
        final AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, evaluateRequest.datasetRef);
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (!StringUtils.equals(projectKey, datasetLoc.getProjectKey())) {
                permissionsService.checkProjectPrivileges(authCtx, datasetLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
            if (sm.savedModelType == SavedModel.SavedModelType.DSS_MANAGED) {
                throw new IllegalArgumentException("Cannot manually evaluate a DSS-managed saved models");
            }
            fmi = new FullModelId(sm.projectKey, sm.id, versionId);
        }
        final ContainerExecSelection containerExecSelection = buildContainerExecSelection(evaluateRequest.containerExecConfigName);
        // Without samplingParam the evaluation runs on the head10K selection. Otherwise the
        // selection is built from the given sampling.
        StreamableDatasetSelection selection = evaluateRequest.samplingParam == null ? StreamableDatasetSelection.head10K() : StreamableDatasetSelection.fromSamplingParam(evaluateRequest.samplingParam);
        mlflowModelOperationsService.evaluate(
                authCtx,
                fmi,
                evaluateRequest.datasetRef,
                containerExecSelection,
                selection,
                useOptimalThreshold,
                skipExpensiveReports
        );
        // Metric values are gathered into a map keyed by metric, under a partition made from the
        // version id. Each evaluated version thus keeps its own values on the saved model.
        Map<Metric, String> metricValues = Maps.newHashMap();
        Partition partition = MetricsComputationService.fakeSMVersionPartition(fmi.getSavedModelVersionID());
        metricsComputationService.scoopSavedModelMetrics(sm, partition, metricValues);
        // Saving runs in a write transaction opened as the authenticated user. The values are
        // stamped with the current time and an environment built by buildMetricsEnvironment.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            metricsComputationService.saveMetricsValues(
                    authCtx, sm, MetricTargetType.SAVED_MODEL, partition, DateTime.now(), metricValues, buildMetricsEnvironment()
            );
        }
    }

    /**
     * Maps a container config name to a selection. Null, empty or INHERIT give INHERIT, and NONE
     * gives NONE. Any other value is used as an explicit config: for example, cfgA becomes
     * EXPLICIT_CONTAINER with containerConf cfgA.
     */
    private ContainerExecSelection buildContainerExecSelection(String containerExecConfigName) {
        final ContainerExecSelection containerExecSelection = new ContainerExecSelection();

        if (StringUtils.isEmpty(containerExecConfigName) || "INHERIT".equals(containerExecConfigName)) {
            containerExecSelection.containerMode = ContainerExecSelection.ContainerExecMode.INHERIT;
        } else if ("NONE".equals(containerExecConfigName)) {
            // run without container
            containerExecSelection.containerMode = ContainerExecSelection.ContainerExecMode.NONE;
        } else {
            containerExecSelection.containerMode = ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER;
            containerExecSelection.containerConf = containerExecConfigName;
        }

        return containerExecSelection;
    }

    /**
     * Builds the environment for saving metrics outside a build. It copies the Graphite server URL
     * and metric prefix from the general settings, which are read again on each call.
     */
    private MetricsComputationService.MetricsComputationEnvironment buildMetricsEnvironment() throws IOException {
        final MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
        environment.startedFromBuild = false;

        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

        return environment;
    }

    /**
     * Body of savedModelDeleteVersion: the version ids to delete and whether intermediate data
     * goes with them.
     */
    static class DeleteSavedModelVersionsParams {
        public List<String> versions;
        public boolean removeIntermediate = true;
    }

    /**
     * Deletes the listed versions one by one, in list order, through the prediction management
     * service, all in one write transaction. The commit and success event happen only after every
     * version is processed. A failure on any version is audited with the whole requested list and
     * rethrown, and the cleanup after the transaction is then skipped.
     */
    @AuditInline()
    @RequestMapping(value="/{smId}/actions/delete-versions", method=RequestMethod.POST)
    public void savedModelDeleteVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId) throws Exception {

        final DeleteSavedModelVersionsParams params = getRequestBodyAs(req,DeleteSavedModelVersionsParams.class);
        SavedModel sm;
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                sm = savedModelsDAO.getMandatory(projectKey, smId);

                for (String version : params.versions) {
                    psmmService.deleteVersion_NT(sm, version, params.removeIntermediate);
                }
                // The commit message counts the requested versions. For example, three ids give
                // "Deleted 3 versions from PROJ.model".
                t.commit("Deleted " + params.versions.size() + " versions from " + projectKey + "." + smId);
                auditTrailService.generic("savedmodel-delete-versions")
                            .with("projectKey", projectKey).with("smId", smId).with("versions", StringUtils.join(params.versions, ","))
                            .with("removeIntermediate", params.removeIntermediate).emit();
            }
        } catch (Exception e) {
            auditTrailService.failure("savedmodel-delete-versions", e)
                        .with("projectKey", projectKey).with("smId", smId).with("versions", StringUtils.join(params.versions, ","))
                        .with("removeIntermediate", params.removeIntermediate).emit();
            throw e;
        }
        // This line is reached only after the commit, so sm is definitely assigned. The cleanup of
        // unreferenced partitioned models runs outside any transaction.
        psmmService.cleanUnreferencedPartitionedModelsNoFail(sm);
    }

    /**
     * Writes the summary snippet of one version straight to the response. Prediction models are
     * supported only for tabular tasks. For classical tasks, the head ML task's cost matrix
     * weights are copied onto the details first, so the snippet is built with them.
     */
    @AuditedCall({"msgType", "savedmodel-get-version-details", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/snippet", method = RequestMethod.GET)
    public void getModelVersionSnippet(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch (sm.getType()) {
            case PREDICTION: {
                PredictionModelDetails modelDetails = PredictionResultsReader.makeModelDetails(fmi);
                MLTask task = fmi.getHeadMLTask();
                // Any other prediction task kind fails with its class's simple name in the
                // message.
                if (task instanceof PredictionMLTask.TabularPredictionMLTask) {
                    if (task instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {
                        ((ClassicalPredictionModelDetails) modelDetails).headTaskCMW = ((SingleTargetPredictionMLTask.ClassicalPredictionMLTask)task).modeling.metrics.costMatrixWeights;
                    }
                    PredictionModelSnippetData snippet = PredictionResultsReader.makeSnippet(modelDetails);
                    // sessionDate repeats the training end time, or is 0 when the snippet has no
                    // train info.
                    snippet.sessionDate = snippet.trainInfo == null ? 0 : snippet.trainInfo.endTime;
                    writeJSON(resp, snippet);
                } else {
                    throw new IllegalArgumentException("Unsupported Prediction task: " + task.getClass().getSimpleName());
                }
                break;
            }
            case CLUSTERING: {
                writeJSON(resp, ClusteringResultsReader.makeSnippet(ClusteringResultsReader.makeDetails(fmi)));
                break;
            }
        }
    }

    /**
     * Writes the full details of one version, read by the prediction or the clustering results
     * reader according to the model's type. READ_CONF is required.
     */
    @AuditedCall({"msgType", "savedmodel-get-version-details", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/details", method = RequestMethod.GET)
    public void getModelVersionDetails(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch (sm.getType()) {
            case PREDICTION: {
                writeJSON(resp, PredictionResultsReader.makeModelDetails(fmi));
                break;
            }
            case CLUSTERING: {
                writeJSON(resp, ClusteringResultsReader.makeDetails(fmi));
                break;
            }
        }
    }

    /**
     * Body shared by the subpopulation and partial dependence starts. It lists the features to
     * analyse and holds free-form computation parameters passed on to the prediction service.
     */
    static class PosttrainComputationWithFeaturesReq {
        List<String> features;
        JsonObject computationParams;
    }

    /**
     * Starts a global Shapley feature importance computation on a prediction model version and
     * writes what the start call returns. WRITE_CONF is required because the call launches a
     * computation. Clustering models are refused with an invalid-parameter API error.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-shapley-feature-importance", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/shapley-feature-importance", method = RequestMethod.POST)
    public void computeModelVersionShapleyFeatureImportance(HttpServletRequest req, HttpServletResponse resp,
                                               @PathVariable String projectKey, @PathVariable String smId,
                                               @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch (sm.getType()) {
            case PREDICTION:
                writeJSON(resp, predictionService.globalExplanationsComputationStart(authCtx, fmi, null));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot compute Shapley feature importance for clustering models");
        }
    }

    /**
     * Starts subpopulation analyses for the features in the body. The body is parsed only in the
     * prediction branch, so a clustering model is refused before its body is read.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-subpop", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/subpopulation-analyses", method = RequestMethod.POST)
    public void computeModelVersionSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
                                               @PathVariable String projectKey, @PathVariable String smId,
                                               @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch (sm.getType()) {
            case PREDICTION:
                PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
                writeJSON(resp, predictionService.subpopulationComputationStart(authCtx, fmi,
                    computationReq.features, computationReq.computationParams, true));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run subpopulation analysis computation for clustering models");
        }
    }

    /**
     * Returns the subpopulation analysis results already computed for a prediction model version.
     * It needs only READ_CONF, and clustering models are refused.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-subpop", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/subpopulation-analyses", method = RequestMethod.GET)
    public void getModelVersionSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch (sm.getType()) {
            case PREDICTION:
                writeJSON(resp, PredictionResultsReader.makeSubpopulationResults(fmi));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get subpopulation analysis results for clustering models");
        }
    }

    /**
     * Starts partial dependence computations for the features in the body of a prediction model
     * version. As with subpopulations, the body is parsed only after the type check.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-pdp", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/partial-dependencies", method = RequestMethod.POST)
    public void computeModelVersionPartialDependencies(HttpServletRequest req, HttpServletResponse resp,
                                               @PathVariable String projectKey, @PathVariable String smId,
                                               @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch (sm.getType()) {
            case PREDICTION:
                PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
                writeJSON(resp, predictionService.pdpComputationStart(authCtx, fmi,
                    computationReq.features, computationReq.computationParams));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run partial dependency computation for clustering models");
        }
    }

    /**
     * Returns the stored partial dependence results, which are read from the version's model
     * folder. Clustering models are refused.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-pdp", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/partial-dependencies", method = RequestMethod.GET)
    public void getModelVersionPartialDependencies(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {

        SavedModel sm;

        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        switch (sm.getType()) {
            case PREDICTION:
                writeJSON(resp, PredictionResultsReader.makePartialDependenceResults(fmi.getModelFolder()));
                break;
            case CLUSTERING:
                throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get partial dependencies results for clustering models");
        }
    }

    /**
     * Makes versionId the active version and reports whether downstream schemas may have changed.
     * The privilege check runs in a read transaction. The switch runs in a write transaction
     * opened as the authenticated user, with the model reloaded inside it, and the response is
     * written before the commit.
     */
    @AuditedCall({"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/actions/setActive", method = RequestMethod.POST)
    public void setModelActiveVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId,  @PathVariable String versionId) throws Exception {

        AuthCtx authCtx = null;
         try (Transaction t = transactionService.beginRead()) {
             authCtx = authService.getTicketOrKey(req);
             permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
         }

         try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
             SavedModel sm = savedModelsDAO.getMandatory(projectKey, smId);

            switch (sm.getType()) {
                case PREDICTION: {
                    // True only when setActive returns true and a recipe uses the model
                    // downstream. Because && short-circuits, hasDownstreamRecipe is not called
                    // when setActive returns false. For example, true with no downstream recipe
                    // gives {"schemaChanged":false}.
                    boolean schemaChanged = psmmService.setActive(authCtx, sm, versionId) && predictionRecipesService.hasDownstreamRecipe(sm);
                    writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
                    break;
                }
                case CLUSTERING: {
                    boolean schemaChanged = csmmService.setActive(sm, versionId) && clusteringRecipesService.hasDownstreamRecipe(sm);
                    writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
                    break;
                }
             }
             t.commit("Set active version of " + projectKey + "." + smId + " to " + versionId);
         }
     }

    /**
     * Stores contentType on the saved model exactly as given, after a WRITE_CONF check. The lookup
     * and the save share one write transaction.
     */
    @AuditedCall({"msgType", "savedmodel-set-content-type", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/actions/setContentType", method = RequestMethod.POST)
    public void setModelContentType(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @RequestParam String contentType) throws Exception {

        AuthCtx authCtx = null;
         try (Transaction t = transactionService.beginRead()) {
             authCtx = authService.getTicketOrKey(req);
             permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
         }

         try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
             SavedModel sm = savedModelsDAO.getMandatory(projectKey, smId);
             sm.contentType = contentType;
             savedModelsDAO.save(sm);
             t.commit("Set content type of " + projectKey + "." + smId + " to " + contentType);
         }
     }

    /**
     * Returns the saved model's computed metrics, restricted to one version. The :.+ pattern lets
     * versionId match values that contain dots.
     */
    @AuditedCall({"msgType", "savedmodel-get-status", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId}/metrics/{versionId:.+}", method = RequestMethod.GET)
    @ResponseBody
    public MetricsService.ComputedMetrics getLastValuesOnModel(HttpServletRequest req,
                                                           @PathVariable String projectKey,
                                                           @PathVariable String smId,
                                                           @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        // Uses the model's displayedState when metrics settings exist, and passes null otherwise.
        MetricsService.ComputedMetrics list = metricsService.listComputedMetrics_NT(sm, MetricTargetType.SAVED_MODEL, sm.metrics != null ? sm.metrics.displayedState : null, true);

        MetricsService.ComputedMetrics restricted = new MetricsService.ComputedMetrics();

        // A metric is kept only when versionId is among its partitionsWithValue, and that list is
        // then narrowed to the match. A metric with values for v1 and v2, queried with v2, comes
        // back with just v2, while one with only v1 is dropped.
        for (MetricsService.ComputedMetric computedMetric : list.metrics) {
            String matches = null;
            for (String computedMetricPartition : computedMetric.partitionsWithValue) {
                if (versionId.equals(computedMetricPartition)) {
                    matches = computedMetricPartition;
                    break;
                }
            }
            if (matches != null) {
                computedMetric.partitionsWithValue = Lists.newArrayList(matches);
                restricted.metrics.add(computedMetric);
            }
        }
        return restricted;
    }

    /**
     * Replaces the user metadata of one version with the request body. The body is parsed and
     * saved after the read transaction closes.
     */
    @AuditedCall({"msgType", "ml-model-save-meta", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/user-meta", method = RequestMethod.PUT)
    public void setModelMeta(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                    @PathVariable String smId, @PathVariable String versionId) throws Exception {

        // only checks that the saved model exists and is accessible
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        ModelUserMeta meta = getRequestBodyAs(req, ModelUserMeta.class);
        mlBaseService.saveModelUserMeta(fmi, meta);
    }

    /**
     * Deletes a saved model through the generic taggable-object deletion and writes the deletion
     * result. The :.+ pattern lets smId contain dots, so dotted ids reach the foreign check below.
     */
    @AuditedCall({"msgType", "savedmodel-delete", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId:.+}", method = RequestMethod.DELETE)
    public void deleteSavedModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId) throws Exception {
        // The deletion service works on sets and maps. Here each one holds at most the single
        // requested model.
        Set<TaggableObjectsDeletionService.DeletionRequestItem> items = new HashSet<>();
        items.add(new TaggableObjectsDeletionService.DeletionRequestItem(projectKey, ITaggingService.TaggableType.SAVED_MODEL, smId));
        Set<TaggableObjectsService.TaggableObjectRef> ignored = new HashSet<>();
        Set<TaggableObjectsDeletionService.DeletionRequestItem> toDelete = new HashSet<>();
        AuthCtx authCtx = null;
        Map<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObjectsService.TaggableObject> taggableObjectsMap = new HashMap<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObjectsService.TaggableObject>(items.size());
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            for (TaggableObjectsDeletionService.DeletionRequestItem dr : items) {
                // An item is foreign when its id contains a dot or its project differs from the
                // path's. The item is built with the path's projectKey, so only the dot can
                // matter: for example, smId OTHER.m1 is refused.
                final boolean isForeign = dr.id.contains(".") || projectKey != null && !projectKey.equals(dr.projectKey);
                // The item is added to ignored before the foreign test, whatever its outcome.
                ignored.add(new TaggableObjectsService.TaggableObjectRef(dr.projectKey, dr.type, dr.id));
                if (!isForeign) {
                    toDelete.add(dr);
                    taggableObjectsDeletionService.failIfCannotDelete(dr, authCtx); // check permissions (fails if not authorized)
                    taggableObjectsMap.put(dr, taggableObjectsReadService.getMandatoryUnsafe(dr)); // fetch the objects to be deleted BEFORE deletion
                } else {
                    throw new Exception(smId + " cannot be deleted because it is a foreign model.");
                }
            }
        }
        // The deletion itself runs after the read transaction closes, on the objects fetched
        // inside it.
        TaggableObjectsDeletionService.DeletionResult result = taggableObjectsDeletionService.delete_NT(toDelete, taggableObjectsMap, projectKey, ignored, authCtx);
        writeJSON(resp, result);
    }

    /**
     * Audit transformer for the documentation endpoints. When an event has projectKey, smId and
     * versionId, it drops all three and adds one modelId holding FullModelId's string form. Events
     * that lack any of them are left unchanged.
     */
    public static class FullModelIdTransformer implements AuditTransformer {
        public void transform(AuditObj obj) {
            if (obj.has("projectKey", "smId", "versionId")) {
                FullModelId fmi = new FullModelId(obj.get().get("projectKey").getAsString(), obj.get().get("smId").getAsString(), obj.get().get("versionId").getAsString());
                obj
                    .without("projectKey", "smId", "versionId")
                    .with("modelId", fmi.toString())
                    ;
            }
        }
    }

    /**
     * Streams a PMML export of one version. The checks run in this order: export licence, id
     * validity against projectKey, then READ_CONF on the model's project. The success event
     * carries the exporter's exportId, and the failure event does not.
     */
    @AuditInline()
    @RequestMapping(value = "/{smId}/versions/{versionId}/scoring-pmml", method = RequestMethod.GET)
    public void getModelPmml(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        try {
            ScoringExporter.checkExportLicenced();
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            ScoringExporter exporter = new ScoringExporter(new PMMLScoring(fmi));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                .with("projectKey", projectKey).with("fullModelId", fmi.toString()).with("format", "pmml")
                .with("exportId", exporter.exportId).emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                .with("projectKey", projectKey).with("fullModelId", fmi.toString()).with("format", "pmml").emit();
            throw e;
        }
    }

    /**
     * Same flow as the PMML export but produces a jar. fullClassName defaults to model.Model and
     * includeLibs to false.
     */
    @AuditInline()
    @RequestMapping(value = "/{smId}/versions/{versionId}/scoring-jar", method = RequestMethod.GET)
    public void getModelJar(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
            @RequestParam(required = false, defaultValue = "model.Model") String fullClassName,
            @RequestParam(required = false, defaultValue = "false") boolean includeLibs) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        try {
            ScoringExporter.checkExportLicenced();
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            ScoringExporter exporter = new ScoringExporter(new JarScoring(includeLibs, fmi, fullClassName));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                .with("projectKey", projectKey).with("fullModelId", fmi.toString()).with("format", "jar")
                .with("exportId", exporter.exportId).emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                .with("projectKey", projectKey).with("fullModelId", fmi.toString()).with("format", "jar").emit();
            throw e;
        }
    }

    /**
     * Same flow again. mlflowExport chooses between the MLflow and the plain Python exporter, and
     * the audited format label follows that choice.
     */
    @AuditInline()
    @RequestMapping(value = "/{smId}/versions/{versionId}/scoring-python", method = RequestMethod.GET)
    public void getModelPython(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
                            @RequestParam(required = false, defaultValue = "false") boolean mlflowExport) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        try {
            ScoringExporter.checkExportLicenced();
            fmi.checkIdsValidity(projectKey);
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            ScoringExporter exporter = new ScoringExporter(mlflowExport ? new MLflowScoring(fmi, false) : new PythonScoring(fmi));
            exporter.exportTo(resp);
            auditTrailService.generic("ml-prediction-model-export")
                .with("projectKey", projectKey).with("fullModelId", fmi.toString()).with("format", mlflowExport ? "mlflow" : "python")
                .with("exportId", exporter.exportId).emit();
        } catch (Exception e) {
            auditTrailService.failure("ml-prediction-model-export", e)
                .with("projectKey", projectKey).with("fullModelId", fmi.toString()).with("format", mlflowExport ? "mlflow" : "python").emit();
            throw e;
        }
    }

    /**
     * Generates documentation from an uploaded template and writes what generateDocument returns.
     * The ids are validated before authentication, only READ_CONF is required, and
     * FullModelIdTransformer folds the audit ids into one modelId.
     */
    @AuditedCall(value = {"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer = FullModelIdTransformer.class)
    @RequestMapping(value="/{smId}/versions/{versionId}/generate-documentation-from-custom-template", method = RequestMethod.POST)
    public void generateDocumentationFromCustomTemplate(HttpServletRequest req, HttpServletResponse resp,
                                                       @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId, @RequestParam("file") MultipartFile customTemplate) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        DSSAuthCtx authCtx;
         try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
         }
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, customTemplate.getInputStream(), fmi));
    }

    /**
     * Same as the upload variant, except the template file is found from folderId and path by
     * getTemplate, with the caller's auth context.
     */
    @AuditedCall(value = {"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer = FullModelIdTransformer.class)
    @RequestMapping(value="/{smId}/versions/{versionId}/generate-documentation-from-template-in-folder", method = RequestMethod.POST)
    public void generateDocumentationFromTemplateInFolder(HttpServletRequest req, HttpServletResponse resp,
                                                        @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId, @RequestParam String folderId, @RequestParam String path) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        File template = modelDocumentGenerationService.getTemplate(false, fullModelId, authCtx, projectKey, folderId, path);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /**
     * Same as the other generation endpoints, using the default template for this full model id.
     */
    @AuditedCall(value = {"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, transformer = FullModelIdTransformer.class)
    @RequestMapping(value="/{smId}/versions/{versionId}/generate-documentation-from-default-template", method = RequestMethod.POST)
    public void generateDocumentationFromDefaultTemplate(HttpServletRequest req, HttpServletResponse resp,
                                                        @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        File template = modelDocumentGenerationService.getDefaultTemplate(fullModelId);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }

    /**
     * Sends the generated docx for exportId. The file is looked up by exportId alone. A null
     * result means it does not exist or has not finished, and is reported as NotFoundException.
     */
    @AuditedCall({"msgType", "model-document-download", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value="/documentations/{exportId}", method = RequestMethod.GET)
    public void downloadDocumentation(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String exportId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // authentication only, no project permission check
            authService.getTicketOrKey(req);
        }
        File modelDocumentation = modelDocumentGenerationService.getMdgFile(exportId);
        if (modelDocumentation == null) {
            throw new NotFoundException("Model Documentation with id '" + exportId + "' doesn't exist or hasn't finished exporting");
        }
        MDGFileUtil.sendDocxDownload(modelDocumentation, resp);
    }

    /**
     * Shared logger, used in createVersion for activation messages and for IOExceptions that are
     * turned into a not-found error.
     */
    static DKULogger logger = DKULogger.getLogger("dku.savedmodels.api");
}
