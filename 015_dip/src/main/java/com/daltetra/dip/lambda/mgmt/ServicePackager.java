/*
 * Turns a studio API service definition into a deployable package of per-endpoint files plus a
 * `config.json` and `tag.json` describing them. The caller constructs the packager, calls `init`
 * inside a transaction to resolve referenced saved models and datasets into in-memory maps, then
 * calls `build_NT` outside any transaction. `build_NT` dispatches each deduplicated endpoint to a
 * builder that writes models, code, code env descriptions, libraries, managed folders and dataset
 * dumps through one shared target filesystem, and appends entries to the server-side config. The
 * build writes either straight into the destination directory (dev mode) or into a temporary zip
 * that is then moved to `package.zip`. Because the maps, the config and the target filesystem
 * accumulate across calls, one instance serves a single build.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.output.ExportToStream;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.openapi.OpenAPIService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DatasetFileTransferer;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.serverconfig.PromptEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.daltetra.lambda.model.studioconfig.AbstractDSSFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSCustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSCustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSDatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfigBase;
import com.daltetra.lambda.model.studioconfig.DSSPredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.studioconfig.DSSPromptEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPyFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSRFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSSQLQueryEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.daltetra.lambda.model.studioconfig.OpenAPIDoc;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * State is per build: `dstConfig`, the reference maps and `builtDatasetResources` only grow, so
 * reusing an instance for a second build would carry the previous endpoints over.
 */
public class ServicePackager {
    /**
     * Final name of the packaged archive inside `destdir`; outside dev mode the temporary zip is
     * moved to this name once fully written.
     */
    public static final String PACKAGE_ARCHIVE = "package.zip";
    /**
     * Written once at the package root, shared by every standard prediction endpoint, because
     * `writeObjectIfNotExists` skips later writes.
     */
    public static final String VARIABLES_CONTEXT_FILE_NAME = "variables_context.json";
    /**
     * Used when the `dku.apiService.package.maxSizeMB` parameter is unset; the value is handed to
     * the monitored stream that wraps the zip file.
     */
    private static final int DEFAULT_EXPORT_MAX_SIZE_MB = 20000;

    @Autowired
    private PredictionSMMgmtService predictionMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringMgmtService;

    @Autowired
    private ISavedModelsCRUDService smCRUDService;

    @Autowired
    private ManagedFoldersService foldersService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MeaningsDAO meaningsDAO;

    @Autowired
    private MLPluginsService mlPluginsService;

    @Autowired
    private VariablesService  variablesService;

    @Autowired
    private ProjectsJGitService projectsGitService;

    @Autowired
    private OpenAPIService openAPIService;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    /**
     * Must be an existing directory; its name is used as the generation id, as the OpenAPI service
     * version and in the git tag.
     */
    File destdir;
    LambdaService srcConfig;
    /**
     * Built up by the endpoint builders and serialized as `config.json` at the end of `build_NT`.
     */
    LambdaServiceConfig dstConfig;
    /**
     * When true, files go straight into `destdir` through a native filesystem; no zip is created,
     * moved or deleted, and a failed dataset dump is not cancelled.
     */
    boolean forDev = false;

    private final String projectKey;
    private final AuthCtx authCtx;
    /**
     * Assigned only in `build_NT`; every write helper goes through it, so the helpers are only
     * usable during a build.
     */
    private ReadWriteFS targetPackageFS;
    /**
     * Keyed by full dataset name so a dataset used by several mappings or endpoints is registered
     * in `datasetResources` and dumped only once.
     */
    Map<String, DatasetResource> builtDatasetResources = new HashMap<>();

    public ServicePackager(AuthCtx authCtx, String projectKey, LambdaService config, File destdir) {
        this.authCtx = authCtx;
        this.srcConfig = config;
        this.destdir = destdir;
        this.projectKey = projectKey;
        SpringUtils.getInstance().autowire(this);
        this.dstConfig = new LambdaServiceConfig();
    }

    /**
     * Same as the four-argument constructor, then switches to dev mode, which writes into a plain
     * directory instead of a zip.
     */
    public ServicePackager(AuthCtx authCtx, String projectKey, LambdaService config, File destdir, boolean forDev) {
        this(authCtx, projectKey, config, destdir);
        this.forDev = forDev;
    }

    // For endpoints sharing an id, only the last one is kept
    @VisibleForTesting
    static List<DSSLambdaEndpointConfig> deDuplicateEndpointNames(List<DSSLambdaEndpointConfig> endpoints) {
        // The `remove` before `put` matters because re-putting an existing key in a
        // `LinkedHashMap` keeps its first position; removing first moves the surviving endpoint to
        // where its last duplicate stood. Example: ids `a`, `b`, `a'` (same id as `a`) give the
        // order `b`, `a'`.
        LinkedHashMap<String, DSSLambdaEndpointConfig> deduplicatedMap = new LinkedHashMap<>();
        for (DSSLambdaEndpointConfig endpoint : endpoints) {
            if (deduplicatedMap.containsKey(endpoint.id)) {
                logger.info(String.format("Skipping duplicated endpoint %s", endpoint.id));
                deduplicatedMap.remove(endpoint.id);
            }
            deduplicatedMap.put(endpoint.id, endpoint);
        }
        return new ArrayList<>(deduplicatedMap.values());
    }

    /**
     * Needs an attached transaction because it reads saved models and datasets; it fills
     * `referencedModels` and `referencedDatasets`, which the builders later read, so it has to run
     * before `build_NT`.
     */
    public void init() throws IOException {
        TransactionContext.assertAttachedTransaction();

        // Deduplicated the same way as in `build_NT`, so both passes see the same endpoint set.
        List<DSSLambdaEndpointConfig> deduplicatedEndpoints = deDuplicateEndpointNames(this.srcConfig.endpoints);

        for (DSSLambdaEndpointConfig dpec: deduplicatedEndpoints) {
            switch (dpec.type) {
                // All four standard kinds resolve a saved model and their enrichment datasets up
                // front, as `buildStdPredictionEndpoint` looks the model up in `referencedModels`.
                case STD_PREDICTION:
                case STD_CAUSAL_PREDICTION:
                case STD_FORECAST:
                case STD_CLUSTERING:
                    initStdPredictionEndpoint((DSSPredictionEndpointConfig) dpec);
                    break;
                case CUSTOM_PREDICTION:
                    initCustomPythonPredictionEndpoint((DSSCustomPythonPredictionEndpointConfig) dpec);
                    break;
                case CUSTOM_R_PREDICTION:
                    initCustomRPredictionEndpoint((DSSCustomRPredictionEndpointConfig) dpec);
                    break;
                case DATASETS_LOOKUP:
                    initDatasetsLookupEndpoint((DSSDatasetsLookupEndpointConfig) dpec);
                    break;
                case SQL_QUERY:
                    //nothing to init, let's continue
                    break;
                // These kinds need nothing resolved in advance; their builders open their own read
                // transactions when they need data.
                case R_FUNCTION:
                case PY_FUNCTION:
                case LLM_PROMPT:
                    break;
                default:
                    // An `Error` rather than an exception, so an unknown type stops the whole call
                    // instead of being reported per endpoint.
                    throw new Error("unimplemented");
            }
        }
    }

    /**
     * Must run with no attached transaction, because most builders open short read transactions of
     * their own and assert that none is attached. Per-endpoint failures are recorded as fatal
     * entries in `messages` rather than thrown; failures in the shared steps delete the temporary
     * zip and propagate.
     */
    public void build_NT(InfoMessage.InfoMessages messages) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        assert(this.destdir.isDirectory());

        // The tag records where, when, by whom and with which product versions the package was
        // generated; it is written as `tag.json` after the config.
        LambdaServiceGenTag genTag = new LambdaServiceGenTag();
        genTag.generationId = this.destdir.getName();
        genTag.createdOn = System.currentTimeMillis();
        genTag.createdWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
        genTag.createdWithDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;
        genTag.createdOnNodeId = DKUApp.getNodeId();
        genTag.createdOnNodeUrl = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl;
        genTag.originalProjectKey = this.projectKey;
        genTag.createdBy = authCtx.getIdentifier();
        genTag.releaseNotes = this.srcConfig.releaseNotes;

        // The package is first written to a temporary zip next to destdir, then moved into place
        File targetZipTmp = new File(destdir.getParent(), genTag.generationId + ".zip");

        // Declared outside the branches so the `finally` block can close whichever streams were
        // opened; both stay null in dev mode.
        FileOutputStream fileOutputStream = null;
        ExportToStream.MonitoredOutputStream monitoredStream = null;
        if(forDev) {
            // Dev mode: files land directly in `destdir`, so later failures leave whatever was
            // already written in place.
            this.targetPackageFS = new NativeFS(this.destdir);
        } else {
            // Get the max size - defaults to DEFAULT_EXPORT_MAX_SIZE_MB if param isn't set
            long maxFileSizeMB = DKUApp.getParams().getLongParam("dku.apiService.package.maxSizeMB", DEFAULT_EXPORT_MAX_SIZE_MB);
            // initialize the stuffs that construct the monitored/filewrite io stack
            fileOutputStream = new FileOutputStream(targetZipTmp, false);
            // The size limit applies to the bytes flowing into the zip file, which the zip
            // filesystem below writes through.
            monitoredStream = new ExportToStream.MonitoredOutputStream(fileOutputStream, maxFileSizeMB);
            this.targetPackageFS = new ZipWriteFS(monitoredStream);
        }

        try {
            List<DSSLambdaEndpointConfig> deduplicatedEndpoints = deDuplicateEndpointNames(this.srcConfig.endpoints);

            List<OpenAPIDoc> endpointsOAD = new ArrayList<>();

            for (DSSLambdaEndpointConfig dpec: deduplicatedEndpoints) {
                // Collected before the endpoint is built, so the doc of an endpoint whose build
                // fails still goes into `swagger.json`.
                if (dpec.openAPI != null && dpec.openAPI.enabled) {
                    endpointsOAD.add(dpec.openAPI);
                }
                // Exceptions from one endpoint are logged and turned into fatal messages so the
                // remaining endpoints are still built; an `Error` from the default branch is not
                // caught here.
                try {
                    switch (dpec.type) {
                        case STD_PREDICTION:
                        case STD_CAUSAL_PREDICTION:
                        case STD_FORECAST:
                        case STD_CLUSTERING:
                            buildStdPredictionEndpoint((DSSPredictionEndpointConfig) dpec, messages);
                            break;
                        case CUSTOM_PREDICTION:
                            buildCustomPythonPredictionEndpoint((DSSCustomPythonPredictionEndpointConfig) dpec);
                            break;
                        case CUSTOM_R_PREDICTION:
                            buildCustomRPredictionEndpoint((DSSCustomRPredictionEndpointConfig) dpec);
                            break;
                        case DATASETS_LOOKUP:
                            buildDatasetsLookupEndpoint((DSSDatasetsLookupEndpointConfig) dpec);
                            break;
                        case R_FUNCTION:
                            buildRFunctionEndpoint((DSSRFunctionEndpointConfig) dpec);
                            break;
                        case PY_FUNCTION:
                            buildPyFunctionEndpoint((DSSPyFunctionEndpointConfig) dpec);
                            break;
                        case SQL_QUERY:
                            buildSQLQueryEndpoint((DSSSQLQueryEndpointConfig) dpec);
                            break;
                        case LLM_PROMPT:
                            buildPromptEndpoint((DSSPromptEndpointConfig) dpec);
                            break;
                        default:
                            throw new Error("unimplemented");
                    }
                }
                catch (Exception e) {
                    // Both the log line and the message carry the endpoint id and type via
                    // `toEndpointLog`.
                    logger.errorV(e, toEndpointLog("Error while building endpoint", dpec));
                    messages.withFatal(LambdaMgmtCodes.ERR_APINODE_BUILDING_ENDPOINT, toEndpointLog(ExceptionUtils.getMessageWithCauses(e), dpec));
                }
            }

            // `swagger.json` exists only when at least one endpoint has an enabled OpenAPI doc,
            // and `hasOpenAPIDoc` tells the server so.
            if (!endpointsOAD.isEmpty()) {
                targetPackageFS.writeStringUTF8("swagger.json", openAPIService.generateServiceOpenAPIDocContent(srcConfig.id, this.destdir.getName(), srcConfig.description, endpointsOAD));
                this.dstConfig.hasOpenAPIDoc = true;
            }

            // Authentication settings are copied by reference from the studio config.
            this.dstConfig.authMethod = srcConfig.authMethod;
            this.dstConfig.authRealm = srcConfig.authRealm;
            if (this.dstConfig.authRealm != null) {
                // Decrypts in place: the realm object is shared with srcConfig
                this.dstConfig.authRealm.decryptKeysIfEncrypted(passwordEncryptionService);
            }
            this.dstConfig.oauth2Config = srcConfig.oauth2Config;

            // Meanings are read in a transaction opened and closed just for this read, as the
            // method runs with none attached.
            try (Transaction t = transactionService.beginRead()) {
                this.dstConfig.userDefinedMeanings = meaningsDAO.listUnsafe();
            }

            // Written after every endpoint has been built so it includes all endpoints, bundled
            // models and dataset resources the builders appended.
            targetPackageFS.writeObject("config.json", this.dstConfig);
            targetPackageFS.writeObject("tag.json", genTag);
        } catch (Exception e) {
            if(!forDev) {
                DKUFileUtils.delete(targetZipTmp); //just delete the target zip, not the whole folder
            }
            throw e;
        } finally {
            if(!forDev) { //the ZIP must be closed before it is moved, and always closed, even in case of exception
                // The nested `finally` blocks make sure each layer is closed even if closing the
                // one above it throws: zip filesystem, then monitored stream, then file stream.
                try {
                    ((ZipWriteFS)targetPackageFS).close();
                } finally {
                    try {
                        if(monitoredStream != null) {
                            monitoredStream.close();
                        }
                    } finally {
                        if(fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    }
                }
            }
        }

        if(!forDev) { //move the temporary zip to the package file
            File packageFile = new File(destdir, PACKAGE_ARCHIVE);
            // If the move fails, both the temporary file and any partly moved `package.zip` are
            // deleted before rethrowing, so no incomplete archive is left behind.
            try {
                FileUtils.moveFile(targetZipTmp, packageFile);
            } catch (Exception ex) {
                DKUFileUtils.delete(targetZipTmp);
                DKUFileUtils.delete(packageFile);
                throw ex;
            }
        }

        // Example: project `P`, service `svc`, generation `v3` give the tag `dss-api-P-svc-v3`;
        // the existing tag of that name is removed before the new one is added.
        String tag = "dss-api-" + projectKey + "-" + srcConfig.id + "-" + genTag.generationId;
        String message = "Created API service for project " + projectKey + ": " + srcConfig.id + " / " + genTag.generationId;
        projectsGitService.removeProjectTag_NT(projectKey, tag);
        projectsGitService.addProjectTag_NT(authCtx, projectKey, tag, message, null);

        logger.info("Built service zip in " + destdir.getAbsolutePath());
    }

    /**
     * The model reference is resolved relative to the service's project, and the lookup in
     * `buildStdPredictionEndpoint` resolves it the same way to find the entry stored here;
     * `getMandatory` fails when the model does not exist.
     */
    private void initStdPredictionEndpoint(DSSPredictionEndpointConfig srcEP) throws IOException {
        AnyLoc modelLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.modelRef);
        SavedModel sm = smCRUDService.getMandatory(modelLoc.getProjectKey(), modelLoc.getId());
        this.referencedModels.put(modelLoc, sm);
        initPredictionEndpoint(srcEP);
    }

    private void initCustomPythonPredictionEndpoint(DSSCustomPythonPredictionEndpointConfig srcEP) throws IOException {
        initPredictionEndpoint(srcEP);
    }

    private void initCustomRPredictionEndpoint(DSSCustomRPredictionEndpointConfig srcEP) throws IOException {
        initPredictionEndpoint(srcEP);
    }

    /**
     * Prediction endpoints only need their enrichment datasets resolved.
     */
    private void initPredictionEndpoint(DSSPredictionEndpointConfigBase srcEP) throws IOException {
        initReferencedDatasets(srcEP.enrichMapping);
    }

    /**
     * Lookup endpoints reuse the enrichment mapping type, so their datasets are resolved by the
     * same helper.
     */
    private void initDatasetsLookupEndpoint(DSSDatasetsLookupEndpointConfig srcEP) throws IOException {
        initReferencedDatasets(srcEP.lookups);
    }

    /**
     * Stores each referenced dataset under its full name so `dumpDataset` can find it later
     * without a transaction.
     */
    private void initReferencedDatasets(List<DSSPredictionFeaturesLeftJoinMapping> mappings) throws IOException {
        for (DSSPredictionFeaturesLeftJoinMapping mapping : mappings) {
            // A blank reference is only warned about here; `prepareFeatureMapping` throws on the
            // same blank reference when the endpoint is built, so that endpoint fails at build
            // time.
            if(StringUtils.isBlank(mapping.datasetRef)) {
                logger.warn("Mapping of type " + mapping.packagingType.name() + " references no dataset, ignoring");
                continue;
            }
            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(srcConfig.projectKey, mapping.datasetRef);
            this.referencedDatasets.put(datasetLoc.getFullName(), datasetAccessService.getMandatory(datasetLoc));
        }
    }

    /**
     * Filled by `initStdPredictionEndpoint` and read by `buildStdPredictionEndpoint`; a model
     * missing here makes the build of that endpoint throw.
     */
    Map<AnyLoc, SavedModel> referencedModels = new HashMap<>();
    /**
     * Filled by `initReferencedDatasets` and read by `dumpDataset`, both keyed by the dataset's
     * full name.
     */
    Map<String, Dataset> referencedDatasets = new HashMap<>();

    /**
     * Writes the environment definition into `<language folder>-env-desc` under the endpoint
     * directory; with a null env name nothing is written, not even the directory. Design and
     * automation nodes export through different services, and the automation one also takes the
     * project key.
     */
    private void dumpCodeEnv(CodeEnvModel.EnvLang envLang, String envName, RelFile endpointDir) throws IOException {
        RelFile targetDir = endpointDir.append(envLang.getFolderName() + "-env-desc");
        if (envName != null) {
            logger.info("Dumping code env " + envLang + " " + envName + " to " + targetDir);
            targetPackageFS.makeDirectory(targetDir);
            if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN) {
                SpringUtils.getBean(DesignNodeCodeEnvsService.class).exportEnvDefToFS(envLang, envName, targetPackageFS.directoryView(targetDir));
            } else {
                SpringUtils.getBean(AutomationNodeCodeEnvsService.class).exportEnvDefToFS(projectKey, envLang, envName, targetPackageFS.directoryView(targetDir));
            }
        }
    }

    /**
     * Opens its own read transaction, hence the assertion that none is attached; returns null for
     * languages other than R and Python and whenever the selector picks no env.
     */
    private String getCodeEnvName(CodeEnvModel.EnvLang envLang, CodeEnvSelection selection) throws IOException {
        TransactionContext.assertNoAttachedTransaction();

        CodeEnvSelector selector = new CodeEnvSelector();

        String envName = null;

        try (Transaction t = transactionService.beginRead()) {
            switch (envLang) {
            case R:
                envName = selector.selectForRRecipe(projectKey, selection);
                break;
            case PYTHON:
                envName = selector.selectForPythonRecipe(projectKey, selection);
                break;
            default:
                break;
            }
        }

        // A null selection is logged as an empty string rather than passed to the JSON printer.
        logger.info("Selected code env " + envLang + " " + envName + " from " + (selection != null ? JSON.pretty(selection) : ""));

        return envName;
    }

    /**
     * Bundles the active version of the referenced saved model under `models/<full model id>`,
     * registers it in `stdModels`, adds a prediction endpoint that points at it, and then copies
     * environment, plugin and library files according to how the model is handled.
     */
    private void buildStdPredictionEndpoint(DSSPredictionEndpointConfig srcEP, InfoMessage.InfoMessages messages) throws Exception {
        AnyLoc modelLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.modelRef);
        SavedModel sm = referencedModels.get(modelLoc);
        // Thrown when `init` did not resolve this model, for instance when `init` was not called
        // before the build.
        if(sm == null) {
            throw ErrorContext.iaef("Model is not referenced in the prediction endpoint: %s (project: %s)", srcEP.modelRef, srcConfig.projectKey);
        }

        // Test queries are written at the package root as `testqueries-<endpoint id>.json`, the
        // same naming used by every builder.
        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);

        String targetModelId = modelLoc.getFullName();
        // The destination depends only on the model, so two endpoints serving the same model share
        // one copy, thanks to `copyDirectoryIfNotExists`.
        RelFile modelDestDir = new RelFile("models", targetModelId);

        FullModelId fmi;
        // Prediction and clustering models each resolve their active version through their own
        // management service; LLM types are rejected and any other type is unimplemented.
        switch (sm.getType()) {
            case PREDICTION:
                fmi = predictionMgmtService.getActiveVersionFMI(sm);
                break;
            case CLUSTERING:
                fmi = clusteringMgmtService.getActiveVersionFMI(sm);
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                throw new IllegalArgumentException("LLM not supported here");
            default:
                throw new NotImplementedException("Unimplemented model type: " + sm.getType());
        }

        copyDirectoryIfNotExists(fmi.getModelFolder(), modelDestDir);
        // Records which project, saved model and version the bundled copy came from, with the
        // bundled id under which endpoints reference it.
        BundledSMVersion smVersion = new BundledSMVersion();
        smVersion.originalProjectKey = modelLoc.getProjectKey();
        smVersion.originalSavedModelId = modelLoc.getId();
        smVersion.originalSavedModelName = sm.name;
        smVersion.originalSavedModelVersion = sm.activeVersion;
        smVersion.originalSavedModelVersionName = fmi.getUserMeta().name;
        smVersion.id = targetModelId;
        smVersion.modelType = sm.getType();
        this.dstConfig.stdModels.add(smVersion);

        PredictionEndpointConfig dstEP = new PredictionEndpointConfig();
        dstEP.type = srcEP.type;
        dstEP.id = srcEP.id;
        dstEP.modelId = targetModelId;
        dstEP.savedModelType = sm.savedModelType;

        // Fills `dstEP.enrichMapping` and may dump bundled datasets into the package; it throws if
        // a mapping has no dataset reference.
        prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);

        dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
        dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;

        this.dstConfig.endpoints.add(dstEP);

        // Handling types not listed here fall through with no extra files, and the common library
        // and variables steps after the switch still run.
        switch(sm.savedModelType.savedModelHandlingType) {
        case INTERNAL:
            // Written once per bundled model folder, so a model shared by several endpoints gets
            // one file.
            writeObjectIfNotExists(modelDestDir.append("conditional_outputs.json"), sm.conditionalOutputs);

            ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
            // For a partitioned model, each partition's folder is copied under `parts/<encoded
            // partition id>` inside the model folder.
            if(coreParams instanceof ResolvedPredictionCoreParams && ((ResolvedPredictionCoreParams) coreParams).isPartitioned()) {
                for(Map.Entry<String, File> entry : fmi.getPartitionModelFolders().entrySet()) {
                    File modelFolder = entry.getValue();
                    RelFile partsDestDir = modelDestDir.append("parts", PartitioningUtils.encode(entry.getKey()));
                    copyDirectoryIfNotExists(modelFolder, partsDestDir);
                }
            }

            dstEP.computePropensity = srcEP.computePropensity;
            dstEP.individualExplanationParams = srcEP.individualExplanationParams;
            dstEP.outputExplanations = srcEP.outputExplanations;

            // Only Python-based backends get a code env description; other backends skip this
            // step.
            if(coreParams.backendType == MLTask.BackendType.PY_MEMORY || coreParams.backendType == MLTask.BackendType.KERAS || coreParams.backendType == MLTask.BackendType.DEEP_HUB) {
                dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, coreParams.executionParams.envName, new RelFile("endpoint-" + srcEP.id));
            }
            // Also copies the plugin files the model version uses, when any.
            copyMLPluginsLibs(fmi);

            // May change `dstEP.useJava` and may add fatal or warning messages without throwing.
            checkScoringCompatibilityAndFixupScoringEngine(messages, fmi, dstEP, srcEP);
            break;
        // MLflow imports take their code env from the import metadata rather than from the model's
        // core params.
        case EXTERNAL_MLFLOW:
            dstEP.mlFlowOutputStyle = srcEP.mlFlowOutputStyle;
            String codeEnvName = fmi.getMLflowImportedModelMetadata().pythonCodeEnvName;
            dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, codeEnvName, new RelFile("endpoint-" + srcEP.id));
            break;
        case LLM_GENERIC:
            throw new IllegalArgumentException("Fine tuned LLMs are not supported in API node");
        }

        // Project and global Python libraries and the variables snapshot are added for every
        // standard endpoint that reaches this point.
        copyPythonLibs(srcEP.id);
        packageVariablesContext();
    }

    /**
     * Decides whether the endpoint scores in Java or Python and reports incompatibilities through
     * `messages` instead of throwing, so an incompatible endpoint still stays in the config.
     */
    private static void checkScoringCompatibilityAndFixupScoringEngine(InfoMessage.InfoMessages messages, FullModelId fmi, PredictionEndpointConfig dstEP, DSSPredictionEndpointConfig srcEP) throws IOException {
        // Any type other than standard prediction, such as clustering or forecast, always uses
        // Python scoring.
        if (dstEP.type != LambdaEndpointConfig.EndpointType.STD_PREDICTION) {
            // useJava only applies to standard prediction endpoints
            dstEP.useJava = false;
            return;
        }
        dstEP.useJava = srcEP.useJava;
        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        // A model not scorable on the API node at all stops the checks here with a fatal message;
        // `useJava` keeps the requested value.
        if (!details.apiNodeScoreCompatibility.compatible) {
            messages.withFatal(LambdaMgmtCodes.ERR_APINODE_NOT_COMPATIBLE, toEndpointLog(details.apiNodeScoreCompatibility.reason, srcEP));
            return;
        }
        boolean pythonScoringRequested = !dstEP.useJava;
        if (pythonScoringRequested && !details.pythonApiNodeScoreCompatibility.compatible) {
            messages.withFatal(LambdaMgmtCodes.ERR_APINODE_NOT_COMPATIBLE, toEndpointLog(details.pythonApiNodeScoreCompatibility.reason, srcEP));
            return;
        }
        boolean javaScoringRequested = dstEP.useJava;
        // Example: `useJava` requested but Java scoring not compatible gives a warning and
        // `useJava` set to false, so the endpoint falls back to Python, which the earlier checks
        // did not reject because Java was requested.
        if (javaScoringRequested && !details.javaScoreCompatibility.compatible) {
            messages.withWarning(LambdaMgmtCodes.WARN_APINODE_JAVA_SCORING_NOT_COMPATIBLE, toEndpointLog(details.javaScoreCompatibility.reason, srcEP));
            assert details.pythonApiNodeScoreCompatibility.compatible;
            dstEP.useJava = false; // fallback to python scoring
            logger.warn("Java scoring not compatible, falling back to Python. Reason: " +  details.javaScoreCompatibility.reason);
        }
    }

    /**
     * Snapshots the service project's variables into `variables_context.json` at the package root;
     * only the first call writes, later endpoints keep that file.
     */
    private void packageVariablesContext() throws IOException {
        VariablesContext originModelVariablesContext = this.variablesService.getContext(srcConfig.projectKey);
        RelFile variablesContextFile = new RelFile(VARIABLES_CONTEXT_FILE_NAME);
        logger.info("Packaging current state of variables context to endpoint");
        writeObjectIfNotExists(variablesContextFile, originModelVariablesContext);
    }

    /**
     * Copies the endpoint code to `endpoint-<id>/code.py`, optionally bundles one managed folder,
     * copies enrichment mappings, and then picks and exports a Python code env and project
     * libraries.
     */
    private void buildCustomPythonPredictionEndpoint(DSSCustomPythonPredictionEndpointConfig srcEP) throws Exception {
        Validate.notNull(srcEP.modelType);
        Validate.notNull(srcEP.code);
        Validate.notEmpty(srcEP.code);

        CustomPythonPredictionEndpointConfig dstEP = new CustomPythonPredictionEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION;
        dstEP.modelType = srcEP.modelType;

        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);

        // The input folder is optional; when set, its reference is recorded even if the folder no
        // longer exists and nothing is copied.
        if(!StringUtils.isBlank(srcEP.inputFolderRef)) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.inputFolderRef);
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                mf = this.foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
            }
            if(mf != null) {
                try (ManagedFolderHandler handler = (ManagedFolderHandler)mf.buildHandler(authCtx)) {
                    RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
                    // A folder used by several endpoints is transferred into
                    // `managed_folders/<full name>` only once.
                    if (!targetPackageFS.exists(targetFolderDir)) {
                        handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
                        // Creating the directory after the transfer leaves an entry that the
                        // `exists` check finds for later endpoints using the same folder.
                        targetPackageFS.makeDirectory(targetFolderDir);
                    }
                }
            }
            dstEP.managedFolderRef = folderLoc.getFullName();
        }
        targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.py", srcEP.code);
        dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
        dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;
        prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);

        // The endpoint is added before `envName` is set; the later assignment still ends up in
        // `config.json` because the list holds this same object and the config is written at the
        // end of the build.
        this.dstConfig.endpoints.add(dstEP);
        dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.PYTHON, srcEP.getCodeEnvSelection());
        dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, dstEP.envName, new RelFile("endpoint-" + srcEP.id));
        copyPythonLibs(srcEP.id);
    }

    /**
     * Same flow as the custom Python builder but with R code in `code.R`, R library paths, and a
     * list of folder references holding at most one entry.
     */
    private void buildCustomRPredictionEndpoint(DSSCustomRPredictionEndpointConfig srcEP) throws Exception {
        Validate.notNull(srcEP.modelType);
        Validate.notNull(srcEP.code);
        Validate.notEmpty(srcEP.code);

        CustomRPredictionEndpointConfig dstEP = new CustomRPredictionEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION;
        dstEP.modelType = srcEP.modelType;
        dstEP.userFunctionName = srcEP.userFunctionName;
        dstEP.passArgumentsAsList = srcEP.passArgumentsAsList;

        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);

        if(!StringUtils.isBlank(srcEP.inputFolderRef)) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.inputFolderRef);
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                mf = this.foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
            }
            if(mf != null) {
                try (ManagedFolderHandler handler = (ManagedFolderHandler)mf.buildHandler(authCtx)) {
                    RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
                    if (!targetPackageFS.exists(targetFolderDir)) {
                        handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
                        targetPackageFS.makeDirectory(targetFolderDir);
                    }
                }
            }
            dstEP.managedFolderRefs.add(folderLoc.getFullName());
        }
        targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.R", srcEP.code);

        dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
        dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;
        prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);

        this.dstConfig.endpoints.add(dstEP);
        dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.R, srcEP.getCodeEnvSelection());
        dumpCodeEnv(CodeEnvModel.EnvLang.R, dstEP.envName, new RelFile("endpoint-" + srcEP.id));
        copyRLibs(srcEP.id);
    }

    /**
     * Like the custom R builder, but each of the listed input folders is bundled and referenced,
     * and no enrichment mapping is handled.
     */
    private void buildRFunctionEndpoint(DSSRFunctionEndpointConfig srcEP) throws Exception {
        Validate.notNull(srcEP.code);
        Validate.notEmpty(srcEP.code);

        RFunctionEndpointConfig dstEP = new RFunctionEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = LambdaEndpointConfig.EndpointType.R_FUNCTION;
        dstEP.userFunctionName = srcEP.userFunctionName;
        dstEP.passArgumentsAsList = srcEP.passArgumentsAsList;
        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);

        // Each reference is resolved relative to the service's project; folders that no longer
        // exist are still referenced but not copied.
        for (AbstractDSSFunctionEndpointConfig.ManagedFolderRef inputFolderRef : srcEP.inputFolderRefs) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, inputFolderRef.ref);
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                mf = this.foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
            }
            if(mf != null) {
                try (ManagedFolderHandler handler = (ManagedFolderHandler)mf.buildHandler(authCtx)) {
                    RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
                    if (!targetPackageFS.exists(targetFolderDir)) {
                        handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
                        targetPackageFS.makeDirectory(targetFolderDir);
                    }
                }
            }
            dstEP.managedFolderRefs.add(folderLoc.getFullName());
        }
        targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.R", srcEP.code);

        this.dstConfig.endpoints.add(dstEP);
        dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.R, srcEP.getCodeEnvSelection());
        dumpCodeEnv(CodeEnvModel.EnvLang.R, dstEP.envName, new RelFile("endpoint-" + srcEP.id));
        copyRLibs(srcEP.id);
    }

    /**
     * Python counterpart of the R function builder: code goes to `code.py`, with a Python env and
     * Python libraries.
     */
    private void buildPyFunctionEndpoint(DSSPyFunctionEndpointConfig srcEP) throws Exception {
        Validate.notNull(srcEP.code);
        Validate.notEmpty(srcEP.code);

        PyFunctionEndpointConfig dstEP = new PyFunctionEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = LambdaEndpointConfig.EndpointType.PY_FUNCTION;
        dstEP.userFunctionName = srcEP.userFunctionName;
        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);

        for (AbstractDSSFunctionEndpointConfig.ManagedFolderRef inputFolderRef : srcEP.inputFolderRefs) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, inputFolderRef.ref);
            ManagedFolder mf;
            try (Transaction t = transactionService.beginRead()) {
                mf = this.foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
            }
            if(mf != null) {
                try (ManagedFolderHandler handler = (ManagedFolderHandler)mf.buildHandler(authCtx)) {
                    RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
                    if (!targetPackageFS.exists(targetFolderDir)) {
                        handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
                        targetPackageFS.makeDirectory(targetFolderDir);
                    }
                }
            }
            dstEP.managedFolderRefs.add(folderLoc.getFullName());
        }
        targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.py", srcEP.code);

        this.dstConfig.endpoints.add(dstEP);
        dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.PYTHON, srcEP.getCodeEnvSelection());
        dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, dstEP.envName, new RelFile("endpoint-" + srcEP.id));
        copyPythonLibs(srcEP.id);
    }

    /**
     * Every query must be non-blank before anything is written for this endpoint.
     */
    private void buildSQLQueryEndpoint(DSSSQLQueryEndpointConfig srcEP) throws Exception {
        for (DSSSQLQueryEndpointConfig.DSSSQLQueryEndpointQuery eq: srcEP.queries) {
            ConfValidators.checkNotBlank(eq.query, APIServiceCodes.ERR_ENDPOINT_INVALID_CONFIG, "query");
        }


        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);

        // The server config is produced by serializing the studio config to JSON and parsing it
        // back as the server type, so fields are carried over by matching JSON names.
        SQLQueryEndpointConfig dstEP = JSON.parse(JSON.json(srcEP), SQLQueryEndpointConfig.class);

        this.dstConfig.endpoints.add(dstEP);
    }

    /**
     * Lookups go through `prepareFeatureMapping`, so their datasets are registered and, when
     * bundled, dumped exactly like prediction enrichments.
     */
    private void buildDatasetsLookupEndpoint(DSSDatasetsLookupEndpointConfig srcEP) throws Exception {
        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);

        DatasetsLookupEndpointConfig dstEP = new DatasetsLookupEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = srcEP.type;
        prepareFeatureMapping(srcEP.lookups, dstEP.lookups);
        this.dstConfig.endpoints.add(dstEP);
    }

    /**
     * Copies the LLM id, prompt and completion settings; only a local Hugging Face model also
     * brings a code env, taken from its connection's parameters.
     */
    private void buildPromptEndpoint(DSSPromptEndpointConfig srcEP) throws Exception {
        this.targetPackageFS.writeObject("testqueries-" + srcEP.id + ".json", srcEP.testQueries);
        PromptEndpointConfig dstEP = new PromptEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = srcEP.type;
        dstEP.llmId = srcEP.llmId;
        dstEP.prompt = srcEP.prompt;
        dstEP.completionSettings = srcEP.completionSettings;
        LLMStructuredRef llmref = LLMStructuredRef.decodeId(srcEP.llmId);
        if (llmref.type == LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL) {
            HuggingFaceLocalConnection hfConnection;
            try (Transaction t = transactionService.beginRead()) {
                // The connection is read in a short read transaction and cast to the Hugging Face
                // type, which the model type checked above implies.
                hfConnection = (HuggingFaceLocalConnection) ConnectionsDAO.get().getMandatoryConnection(authCtx, llmref.connection);
            }
            dstEP.envName = hfConnection.params.getCodeEnvName();
            dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, hfConnection.params.getCodeEnvName(), new RelFile("endpoint-" + srcEP.id));
        }
        this.dstConfig.endpoints.add(dstEP);
    }

    /**
     * Works in two phases: mappings and dataset resources are built inside one short read
     * transaction, and bundled datasets are dumped afterwards, because `dumpDataset` must run
     * without an attached transaction.
     */
    private void prepareFeatureMapping(List<DSSPredictionFeaturesLeftJoinMapping> srcMapping, List<PredictionFeaturesLeftJoinMapping> dstMapping) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        List<Pair<RelFile, DatasetLocUtils.DatasetLoc>> datasetsToDump = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) { // briefly attach a transaction to run the read queries we need
            for(DSSPredictionFeaturesLeftJoinMapping srcM : srcMapping) {
                if(StringUtils.isBlank(srcM.datasetRef)) {
                    throw ErrorContext.iae("An enrichment is missing a referenced dataset");
                }
                logger.info("Handling mapping of " + srcM);

                PredictionFeaturesLeftJoinMapping dstM = new PredictionFeaturesLeftJoinMapping();
                DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(srcConfig.projectKey, srcM.datasetRef);
                dstM.on = srcM.on;
                dstM.missingLookupKeyBehavior = srcM.missingLookupKeyBehavior;
                dstM.notFoundBehavior = srcM.notFoundBehavior;
                dstM.multimatchBehavior = srcM.multiMatchBehavior;
                dstM.columnsMapping = srcM.columnsMapping;
                dstM.lookupResource = datasetLoc.getFullName();
                dstMapping.add(dstM);

                // Resources are shared across all endpoints of the package, so a dataset already
                // registered by an earlier mapping adds only the mapping, not a second resource or
                // dump.
                DatasetResource res = builtDatasetResources.get(datasetLoc.getFullName());
                if(res == null) {
                    res = new DatasetResource();
                    res.resourceId = datasetLoc.getFullName();
                    res.packagingType = srcM.packagingType;
                    res.dssDataset = (SerializedDataset) datasetsDAO.getOrNull(datasetLoc);
                    // Bundled datasets are dumped as CSV into `datasets/<resource id>`; the dump
                    // is queued and done after the transaction closes.
                    if(srcM.packagingType == DatasetResource.PackagingType.BUNDLED_TOCONNECTION) {
                        RelFile datasetDestDir = new RelFile("datasets", res.resourceId);
                        targetPackageFS.makeDirectory(datasetDestDir);
                        res.bundledFormatType = "csv";
                        datasetsToDump.add(new Pair<>(datasetDestDir, datasetLoc));
                    } else if(srcM.packagingType == DatasetResource.PackagingType.REFERENCED) {
                        DatasetHandler.DatasetParams params = res.dssDataset.getParams();
                        if (!(params instanceof AbstractSQLDatasetHandler.AbstractSQLConfig)) {
                            throw ErrorContext.iaef("Referenced dataset %s is not SQL", res.dssDataset.getFullName());
                        }
                        AbstractSQLDatasetHandler.AbstractSQLConfig sqlParams = (AbstractSQLDatasetHandler.AbstractSQLConfig)params;
                        res.dssDataset.setParams(sqlParams.getResolved(datasetLoc.getProjectKey()));
                    }
                    dstConfig.datasetResources.add(res);
                    builtDatasetResources.put(datasetLoc.getFullName(), res);
                }
            }
        }

        for (Pair<RelFile, DatasetLocUtils.DatasetLoc> ref : datasetsToDump) {
            dumpDataset(projectKey, ref.first, ref.second);
        }
    }

    /**
     * Streams the full content of a dataset resolved during `init` into the package as
     * tab-separated CSV under `destDir`, in append mode, using the dataset's schema.
     */
    private void dumpDataset(String projectKey, RelFile destDir, DatasetLocUtils.DatasetLoc loc) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        logger.info("Dumping dataset " + loc + " to " + destDir);
        Dataset dataset = this.referencedDatasets.get(loc.getFullName());

        assert dataset != null;

        WarningsContext wc = new WarningsContext();
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();

        // An empty partition with a default scheme gives the unpartitioned folder layout for the
        // output files.
        String outputDir = FilePartitioner.computePartitionRelPathAsFolder(new Partition(null), new PartitioningScheme());
        CSVFormatConfig outputFormatParams = CSVFormatConfig.getStandardTabExcelFormat();
        OutputWriter wr = new DatasetFileTransferer.ResplittableExtensibleReadWriteFSOutputWriter(
                authCtx, projectKey, this.targetPackageFS,
                destDir, outputDir, 0, 1,
                "csv", outputFormatParams,
                dataset.getSchema(), wc, Output.WriteMode.APPEND,
                outputFormatParams.compress, null
        );
        wr.init(scf);

        try {
            UniversalSingleThreadPusher.push(authCtx, dataset, StreamableDatasetSelection.full(), (ProcessorOutput) wr, scf, srf);
            // Signals end of input so the writer can finish its output files.
            wr.lastRowEmitted();
        }
        catch (Exception e) {
            // Outside dev mode the writer is cancelled before rethrowing; the enclosing build then
            // deletes the temporary zip.
            if(!forDev) {
                wr.cancel();
            }
            throw e;
        }
    }

    /**
     * Copies each project Python path entry that is a directory into
     * `endpoint-<id>/lib/NNN-project`, then the global Python libs into `999-global`. The index
     * counts every entry, skipped ones included, so for entries dir, missing, dir the copies are
     * `000-project` and `002-project`.
     */
    private void copyPythonLibs(String endpointId) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();

        ProjectLibPathHelper.ProjectLibsPaths libPaths = null;
        try (Transaction t = transactionService.beginRead()) {
            libPaths = ProjectLibPathHelper.preparePathsWithoutCopy(this.authCtx, projectKey);
        }
        int i = 0;
        for(String chunk : libPaths.pythonPath) {
            File pythonPathChunk = new File(chunk);
            if(pythonPathChunk.isDirectory()) {
                copyDirectoryIfNotExists(pythonPathChunk, "endpoint-" + endpointId + "/lib/" + String.format("%03d", i) + "-project");
            }
            i++;
        }
        // The global folder comes from the `DIP_HOME` environment variable and is copied only when
        // it is a directory.
        File globalPyLibsDir = new File(System.getenv("DIP_HOME") + "/lib/python");
        if(globalPyLibsDir.isDirectory()) {
            copyDirectoryIfNotExists(globalPyLibsDir, "endpoint-" + endpointId + "/lib/999-global");
        }
    }

    /**
     * R counterpart of `copyPythonLibs`, using the project's R source paths; the global libs go
     * into `00-global`, a name that sorts before the `000-project` style names.
     */
    private void copyRLibs(String endpointId) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();

        ProjectLibPathHelper.ProjectLibsPaths libPaths;
        try (Transaction t = transactionService.beginRead()) {
            libPaths = ProjectLibPathHelper.preparePathsWithoutCopy(this.authCtx, projectKey);
        }
        int i = 0;
        for(String chunk : libPaths.rsrcPath) {
            File rPathChunk = new File(chunk);
            if(rPathChunk.isDirectory()) {
                copyDirectoryIfNotExists(rPathChunk, "endpoint-" + endpointId + "/lib/" + String.format("%03d", i) + "-project");
            }
            i++;
        }
        File globalRLibsDir = new File(System.getenv("DIP_HOME") + "/lib/R");
        if(globalRLibsDir.isDirectory()) {
            copyDirectoryIfNotExists(globalRLibsDir, "endpoint-" + endpointId + "/lib/00-global");
        }
    }

    /**
     * Plugin files are copied into one shared `ml-plugins-lib` folder at the package root, which
     * is created only when the model version uses at least one plugin.
     */
    private void copyMLPluginsLibs(FullModelId fmi) throws IOException{
        TransactionContext.assertNoAttachedTransaction();
        RelFile mlPluginsFolder = new RelFile("ml-plugins-lib");
        Map<String, MLPluginsService.PluginInfo> usedPlugins = mlPluginsService.getUsedPlugins(fmi);
        if(usedPlugins == null || usedPlugins.isEmpty()) return; // No plugins used, skip making directory
        targetPackageFS.makeDirectory(mlPluginsFolder);
        mlPluginsService.copyNecessaryPluginFiles(targetPackageFS.directoryView(mlPluginsFolder), usedPlugins);
    }

    /**
     * Parses the slash-separated path into a relative file and delegates to the overload below.
     */
    private void copyDirectoryIfNotExists(File from, String to) throws IOException {
        copyDirectoryIfNotExists(from, RelFile.fromPath(to));
    }

    /**
     * An existing destination is left untouched, which is how shared models, libraries and folders
     * are copied only once per package.
     */
    private void copyDirectoryIfNotExists(File from, RelFile to) throws IOException {
        if (targetPackageFS.exists(to)) return;
        FSUtils.newRecursiveCopy().from(from).to(targetPackageFS, to).run();
    }

    /**
     * Same first-writer-wins rule as the directory copy, used for per-model and package-level
     * files.
     */
    private void writeObjectIfNotExists(RelFile to, Object obj) throws IOException {
        if (targetPackageFS.exists(to)) return;
        targetPackageFS.writeObject(to, obj);
    }

    /**
     * Example: id `score`, type `STD_PREDICTION` and message `failed` give `[Endpoint 'score'
     * (STD_PREDICTION)] failed`.
     */
    private static String toEndpointLog(String msg, DSSLambdaEndpointConfig endpointConfig) {
        return "[Endpoint '" + endpointConfig.id + "' (" + endpointConfig.type +")] " + msg;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.packager");
}
