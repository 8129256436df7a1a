/*
 * Packages an API service definition into a directory that can be deployed on its own, and zips it
 * unless the build is for development. Construct the packager, then call init() inside an attached
 * transaction. init() resolves the saved models and datasets each endpoint references and records
 * them in referencedModels and referencedDatasets. Then call build_NT() with no attached
 * transaction. For each endpoint it writes model files, code, managed folder contents, code env
 * descriptions, libraries and dataset dumps under destdir, and appends entries to dstConfig. The
 * config is written last, as config.json next to tag.json.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.FSProviderTransferer;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.output.FSProviderOutput;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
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
import com.daltetra.lambda.model.studioconfig.DSSPyFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSRFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSSQLQueryEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class ServicePackager {
    /**
     * Name of the archive left inside destdir at the end of build_NT. The zip is built beside
     * destdir and moved in afterwards, so it holds everything in destdir except itself.
     */
    public static final String PACKAGE_ARCHIVE = "package.zip";
    /**
     * Written to the root of destdir by packageVariablesContext. Each standard prediction endpoint
     * rewrites this same file, so the last one built decides its content.
     */
    public static final String VARIABLES_CONTEXT_FILE_NAME ="variables_context.json";

    /**
     * These services are not injected by the container when the object is created. They are filled
     * by the explicit autowire call in the constructor, which must run before any method uses
     * them.
     */
    @Autowired private PredictionSMMgmtService predictionMgmtService;
    @Autowired private ISavedModelsCRUDService smCRUDService;
    @Autowired private ManagedFoldersService foldersService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private TransactionService transactionService;
    @Autowired private MeaningsDAO meaningsDAO;
    @Autowired private MLPluginsService mlPluginsService;
    @Autowired private VariablesService variablesService;

    /**
     * Root of the generated package. Its name becomes the generation id in tag.json and the base
     * name of the temporary zip. build_NT asserts that it is an existing directory.
     */
    File destdir;
    /**
     * Input definition, read and never modified here. Endpoint ids and the project key used to
     * resolve references come from it.
     */
    LambdaService srcConfig;
    /**
     * Output config that the builders fill as they run. A packager starts with an empty one, so
     * one instance produces one package.
     */
    LambdaServiceConfig dstConfig;
    /**
     * When true, build_NT writes the unpacked directory and config files but skips creating
     * package.zip.
     */
    boolean forDev = false;
    private final String projectKey;
    private final AuthCtx authCtx;

    /**
     * Keyed by dataset full name. Each dataset becomes one DatasetResource and is dumped at most
     * once, even when several mappings or endpoints name it. The packaging type of the first
     * mapping that reaches it is the one kept.
     */
    Map<String, DatasetResource> builtDatasetResources = new HashMap<>();

    public ServicePackager(AuthCtx authCtx, String projectKey, LambdaService config, File destdir) {
        this.authCtx = authCtx;
        this.srcConfig = config;
        this.destdir = destdir;
        this.projectKey = projectKey;
        // Injection happens here, before dstConfig is created. Every method after construction can
        // assume the injected services are present.
        SpringUtils.getInstance().autowire(this);
        dstConfig = new LambdaServiceConfig();
    }

    public ServicePackager(AuthCtx authCtx, String projectKey, LambdaService config, File destdir, boolean forDev) {
        this(authCtx, projectKey, config, destdir);
        this.forDev = forDev;
    }

    /**
     * Readonly ops for building a lambda service config and check that referenced model exists 
     */
    public void init() throws IOException {
        // Resolution here uses DAO lookups that open no transaction of their own, so the caller
        // must hold one. getMandatory throws for a missing model or dataset, so init stops at the
        // first reference that cannot be resolved.
        TransactionContext.assertAttachedTransaction();

        // Function and SQL endpoints need nothing resolved ahead of time. An unknown type throws
        // Error rather than Exception.
        for (DSSLambdaEndpointConfig dpec : srcConfig.endpoints) {
            switch(dpec.type) {
                case STD_PREDICTION:
                    initStdPredictionEndpoint((DSSPredictionEndpointConfig)dpec);
                    break;
                case CUSTOM_PREDICTION:
                    initCustomPythonPredictionEndpoint((DSSCustomPythonPredictionEndpointConfig)dpec);
                    break;
                case CUSTOM_R_PREDICTION:
                    initCustomRPredictionEndpoint((DSSCustomRPredictionEndpointConfig)dpec);
                    break;
                case DATASETS_LOOKUP:
                    initDatasetsLookupEndpoint((DSSDatasetsLookupEndpointConfig)dpec);
                    break;
                case PY_FUNCTION:
                    break;
                case R_FUNCTION:
                    break;
                case SQL_QUERY:
                    break;
                default:
                    throw new Error("unimplemented");
            }
        }
    }

    /**
     * Runs with no attached transaction because each step opens its own short read transaction.
     * Long file copies, folder transfers and dataset streaming then happen outside any
     * transaction. Depends on init having filled referencedModels and referencedDatasets first.
     */
    public void build_NT(final InfoMessage.InfoMessages messages) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        // Only checked when assertions are enabled. Otherwise a missing directory surfaces later,
        // as failures to write files.
        assert(destdir.isDirectory());

        // Each endpoint is built in its own try block, so one failure becomes a fatal message and
        // the rest still build. Whatever a failing builder already appended to dstConfig or wrote
        // under destdir is left in place.
        for (DSSLambdaEndpointConfig dpec : srcConfig.endpoints) {
            try {
                switch(dpec.type) {
                    case STD_PREDICTION:
                        buildStdPredictionEndpoint((DSSPredictionEndpointConfig)dpec, messages);
                        break;
                    case CUSTOM_PREDICTION:
                        buildCustomPythonPredictionEndpoint((DSSCustomPythonPredictionEndpointConfig)dpec);
                        break;
                    case CUSTOM_R_PREDICTION:
                        buildCustomRPredictionEndpoint((DSSCustomRPredictionEndpointConfig)dpec);
                        break;
                    case DATASETS_LOOKUP:
                        buildDatasetsLookupEndpoint((DSSDatasetsLookupEndpointConfig)dpec);
                        break;
                    case PY_FUNCTION:
                        buildPyFunctionEndpoint((DSSPyFunctionEndpointConfig)dpec);
                        break;
                    case R_FUNCTION:
                        buildRFunctionEndpoint((DSSRFunctionEndpointConfig)dpec);
                        break;
                    case SQL_QUERY:
                        buildSQLQueryEndpoint((DSSSQLQueryEndpointConfig)dpec);
                        break;
                    default:
                        throw new Error("unimplemented");
                }
            } catch (Exception e) {
                logger.errorV(e, "Error while building endpoint '%s' (%s)", dpec.id, dpec.type);
                messages.withFatal(LambdaMgmtCodes.ERR_APINODE_BUILDING_ENDPOINT, "While building endpoint '"+dpec.id+"' (" +dpec.type+"):\n" + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // Copied only after the loop. Service-level settings do not depend on which endpoints
        // built successfully.
        dstConfig.publicAccess = srcConfig.publicAccess;
        dstConfig.authRealm = srcConfig.authRealm;
        // Meanings are read in a separate short read transaction, matching the rule that build_NT
        // runs with nothing attached.
        try(Transaction t = transactionService.beginRead()) {
            dstConfig.userDefinedMeanings = meaningsDAO.listUnsafe();
        }

        // Written after every endpoint has run, so config.json lists exactly what the builders
        // appended, including partial entries from endpoints that later failed.
        JSON.prettyToFile(dstConfig, new File(destdir, "config.json"));

        LambdaServiceGenTag genTag = new LambdaServiceGenTag();
        // Example: a destdir named v3 gives generation id v3, a temporary v3.zip in the parent
        // directory, and package.zip inside v3.
        genTag.generationId = destdir.getName();
        genTag.createdOn = System.currentTimeMillis();
        genTag.createdWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
        genTag.createdWithDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;

        JSON.prettyToFile(genTag, new File(destdir, "tag.json"));

        if(!forDev) {
            // The zip is created in the parent directory, outside the tree being zipped, and is
            // moved in only once complete. Writing it inside destdir would make it part of its own
            // input.
            File zipFile = new File(destdir.getParent(), genTag.generationId+".zip");
            ZipUnzipDir.zipDirectory(destdir, zipFile);
            FileUtils.moveFile(zipFile, new File(destdir, PACKAGE_ARCHIVE));
        }

        logger.info("Built service zip in "+ destdir.getAbsolutePath());
    }

    private void initStdPredictionEndpoint(DSSPredictionEndpointConfig srcEP) throws IOException {
        // The key built here must equal the one buildStdPredictionEndpoint rebuilds from the same
        // modelRef and project key. The later HashMap lookup depends on AnyLoc equality for both.
        AnyLoc modelLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.modelRef);
        SavedModel sm = smCRUDService.getMandatory(modelLoc.getProjectKey(), modelLoc.getId());
        referencedModels.put(modelLoc, sm);

        initPredictionEndpoint(srcEP);
    }

    private void initCustomPythonPredictionEndpoint(DSSCustomPythonPredictionEndpointConfig srcEP) throws IOException {
        initPredictionEndpoint(srcEP);
    }

    private void initCustomRPredictionEndpoint(DSSCustomRPredictionEndpointConfig srcEP) throws IOException {
        initPredictionEndpoint(srcEP);
    }

    /**
     * All three prediction endpoint kinds share this step: resolving the datasets named in their
     * enrichment mappings.
     */
    private void initPredictionEndpoint(DSSPredictionEndpointConfigBase srcEP) throws IOException {
        initReferencedDatasets(srcEP.enrichMapping);
    }

    private void initDatasetsLookupEndpoint(DSSDatasetsLookupEndpointConfig srcEP) throws IOException {
        initReferencedDatasets(srcEP.lookups);
    }

    /**
     * A blank datasetRef only logs a warning here, while prepareFeatureMapping throws on the same
     * case during build. A ref that appears twice overwrites its own key with the same dataset.
     */
    private void initReferencedDatasets(List<DSSPredictionFeaturesLeftJoinMapping> mappings) throws IOException {
        for(DSSPredictionFeaturesLeftJoinMapping mapping: mappings) {
            if(StringUtils.isBlank(mapping.datasetRef)) {
                logger.warn("Mapping of type " + mapping.packagingType.name() + " references no dataset, ignoring");
                continue;
            }
            // Refs are resolved against the service's project. The full name used as the key is
            // the same string dumpDataset later looks up.
            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(srcConfig.projectKey, mapping.datasetRef);
            referencedDatasets.put(datasetLoc.getFullName(), datasetAccessService.getMandatory(datasetLoc));
        }
    }

    /**
     * Filled only by init. Without init, buildStdPredictionEndpoint throws for every model and
     * dumpDataset finds no dataset.
     */
    Map<AnyLoc, SavedModel> referencedModels = new HashMap<AnyLoc, SavedModel>();
    Map<String, Dataset> referencedDatasets = new HashMap<String, Dataset>();

    /**
     * Writes the env definition into a folder named after the language followed by -env-desc,
     * inside endpointDir. A null envName means no env was chosen: nothing is logged, no folder is
     * made and nothing is exported. Design nodes and automation nodes use different services, and
     * only the automation variant takes the project key.
     */
    private void dumpCodeEnv(CodeEnvModel.EnvLang envLang, String envName, File endpointDir) throws IOException {
        File targetDir = new File(endpointDir, envLang.getFolderName() + "-env-desc");
        if (envName != null) {
            logger.info("Dumping code env " + envLang + " " + envName + " to " + targetDir);
            DKUFileUtils.mkdirs(targetDir);
            if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN) {
                DesignNodeCodeEnvsService codeEnvsService = (DesignNodeCodeEnvsService) SpringUtils.getBean(DesignNodeCodeEnvsService.class);
                codeEnvsService.exportEnvDefToDirectory(envLang, envName, targetDir);
            } else {
                AutomationNodeCodeEnvsService codeEnvsService = (AutomationNodeCodeEnvsService) SpringUtils.getBean(AutomationNodeCodeEnvsService.class);
                codeEnvsService.exportEnvDefToDirectory(projectKey, envLang, envName, targetDir);
            }
        }
    }

    /**
     * Selection is resolved to an env name inside a short read transaction. The export runs after
     * that transaction closes. Languages other than R and PYTHON leave envName null, so nothing is
     * dumped.
     */
    private void dumpCodeEnv(CodeEnvModel.EnvLang envLang, CodeEnvSelection selection, File endpointDir) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        CodeEnvSelector selector = new CodeEnvSelector();
        String envName = null;
        try(Transaction t = transactionService.beginRead()) {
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
            
        // A null selection logs an empty description. The chosen name, possibly null, is still
        // passed on.
        logger.info("Selected code env " + envLang + " " + envName + " from " + (selection != null ? JSON.pretty(selection) : ""));
        dumpCodeEnv(envLang, envName, endpointDir);
    }

    private void buildStdPredictionEndpoint(DSSPredictionEndpointConfig srcEP, InfoMessage.InfoMessages messages) throws Exception {
        AnyLoc modelLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.modelRef);
        // The model must have been recorded by init under an equal AnyLoc. Otherwise the endpoint
        // fails with an illegal argument error.
        SavedModel sm = referencedModels.get(modelLoc);
        if (sm == null) {
            throw ErrorContext.iaef("Model is not referenced in the prediction endpoint: %s (project: %s)", srcEP.modelRef, srcConfig.projectKey);
        }

        // Every builder writes testqueries-<id>.json at the root of destdir. Two endpoints with
        // the same id would overwrite each other's test queries.
        JSON.prettyToFile(srcEP.testQueries, new File(destdir, "testqueries-"+srcEP.id+".json"));

        // The model's full name serves as the folder name under models/ and as the id the endpoint
        // points to. Two endpoints on the same model copy into the same folder and each adds its
        // own BundledSMVersion entry.
        String targetModelId = modelLoc.getFullName();
        File modelDestDir = new File(destdir, "models/" + targetModelId);
        DKUFileUtils.mkdirs(modelDestDir);

        // Only the active version is bundled. Its folder is copied whole, and the conditional
        // outputs are then written next to it.
        FullModelId fmi = predictionMgmtService.getActiveVersionFMI(sm);
        DKUFileUtils.copyDirectory(fmi.getModelFolder(), modelDestDir);

        JSON.prettyToFile(sm.conditionalOutputs, new File(modelDestDir, "conditional_outputs.json"));
        ResolvedPredictionCoreParams coreParams = (ResolvedPredictionCoreParams)fmi.getResolvedCoreParams();
        // For partitioned models, each partition's folder goes under models/<id>/parts/, with the
        // partition id passed through PartitioningUtils.encode to form the folder name.
        if (coreParams.partitionedModel.isEnabled()) {
            for (Map.Entry<String, File> entry : fmi.getPartitionModelFolders().entrySet()) {
                File modelFolder = entry.getValue();
                File partsDestDir = DKUFileUtils.getWithin(modelDestDir, "parts", PartitioningUtils.encode(entry.getKey()));
                DKUFileUtils.copyDirectory(modelFolder, partsDestDir);
            }
        }

        BundledSMVersion smVersion = new BundledSMVersion();
        smVersion.originalProjectKey = modelLoc.getProjectKey();
        smVersion.originalSavedModelId = modelLoc.getId();
        // Records where the bundle came from: source project, model id and the version active at
        // build time, while id is the name used inside the package.
        smVersion.originalSavedModelVersion = sm.activeVersion;
        smVersion.id = targetModelId;
        smVersion.modelType = MLTask.MLTaskType.PREDICTION;
        dstConfig.stdModels.add(smVersion);

        PredictionEndpointConfig dstEP = new PredictionEndpointConfig();
        dstEP.type = LambdaEndpointConfig.EndpointType.STD_PREDICTION;
        dstEP.id = srcEP.id;
        dstEP.modelId = targetModelId;
        dstEP.useJava = srcEP.useJava;
        dstEP.individualExplanationParams = srcEP.individualExplanationParams;
        dstEP.outputExplanations = srcEP.outputExplanations;
        // Runs outside any transaction because prepareFeatureMapping opens its own and may then
        // stream whole datasets to disk.
        prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);
        dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
        dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;
        dstConfig.endpoints.add(dstEP);

        // Only the in-memory Python and Keras backends get a Python code env description, taken
        // from the env named in the model's execution params.
        if (coreParams.backendType == MLTask.BackendType.PY_MEMORY || coreParams.backendType == MLTask.BackendType.KERAS) {
            dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, coreParams.executionParams.envName, new File(destdir, "endpoint-" + srcEP.id));
        }

        // Project and global Python libraries are copied under the endpoint's lib folder. ML
        // plugin files go to a folder shared by the package.
        copyPythonLibs(srcEP.id);
        copyMLPluginsLibs(fmi);

        packageVariablesContext();

        // The Java scoring check only ever adds warnings and never fails the endpoint. If the
        // parameter files cannot be read or parsed, that also becomes a warning.
        if (dstEP.useJava) {
            logger.info("Check applicability of java scoring");
            try {
                // Both parameter files are read from the active version's model folder, the same
                // folder just copied into the package.
                ResolvedPredictionPreprocessingParams rppp = JSON.parseFile(new File(fmi.getModelFolder(), "rpreprocessing_params.json"), ResolvedPredictionPreprocessingParams.class);
                PreTrainPredictionModelingParams rpmp = JSON.parseFile(new File(fmi.getModelFolder(), "rmodeling_params.json"), PreTrainPredictionModelingParams.class);

                MLTask.BackendType backendType = rpmp.algorithm.backendType;
                // Algorithm and preprocessing are checked separately, so an endpoint can get two
                // warnings under the same code.
                if (!rpmp.algorithm.meta.isJavaCompatible(coreParams)) {
                    messages.withWarning(LambdaMgmtCodes.WARN_APINODE_JAVA_SCORING_NOT_AVAILABLE, "Algorithm is not compatible with Java scoring");
                }
                CompatibilityWithReason rpppJavaCompatility = rppp.getJavaCompatibility(backendType);
                if (!rpppJavaCompatility.compatible) {
                    messages.withWarning(LambdaMgmtCodes.WARN_APINODE_JAVA_SCORING_NOT_AVAILABLE, "Preprocessing is not compatible with Java scoring : " + rpppJavaCompatility.reason);
                }
            } catch (Exception e) {
                messages.withWarning(LambdaMgmtCodes.WARN_APINODE_JAVA_SCORING_NOT_AVAILABLE, "Could not check compatibility with Java scoring : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }

    private void packageVariablesContext() throws IOException {
        // Takes the project's variables as they stand at build time. The package carries this
        // snapshot, not live values.
        VariablesContext originModelVariablesContext = variablesService.getContext(srcConfig.projectKey);
        File variablesContextFile = DKUFileUtils.getWithin(destdir, VARIABLES_CONTEXT_FILE_NAME);
        logger.info("Packaging current state of variables context to endpoint");
        JSON.prettyToFile(originModelVariablesContext, variablesContextFile);
    }

    /**
     * Null model type or null or empty code throws IllegalArgumentException. build_NT then reports
     * it as a fatal message for this endpoint.
     */
    private void buildCustomPythonPredictionEndpoint(DSSCustomPythonPredictionEndpointConfig srcEP) throws Exception {
        Validate.notNull(srcEP.modelType);
        Validate.notNull(srcEP.code);
        Validate.notEmpty(srcEP.code);

        CustomPythonPredictionEndpointConfig dstEP = new CustomPythonPredictionEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION;
        dstEP.modelType = srcEP.modelType;

        JSON.prettyToFile(srcEP.testQueries, new File(destdir, "testqueries-"+srcEP.id+".json"));

        // The input folder is optional and resolved against the service's project. The copy below
        // runs while the read transaction is still open.
        if(!StringUtils.isBlank(srcEP.inputFolderRef)) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.inputFolderRef);

            try (Transaction t = transactionService.beginRead()) {
                // A folder that no longer exists is skipped without error, yet its full name is
                // still recorded as the endpoint's folder ref below.
                ManagedFolder mf = foldersService.getOrNull(folderLoc.getProjectKey(),folderLoc.getId());
                if (mf != null) {
                    try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                        File targetFolderDir = new File(destdir, "managed_folders/" + folderLoc.getFullName());
                        try (LocalFSProvider targetFolder= LocalFSProvider.makeFSProviderOnRoot(targetFolderDir.getAbsolutePath())) {
                            // Transfers the whole tree, from the source root to the root of a
                            // local provider placed at managed_folders/<fullName>.
                            new FSProviderTransferer(handler.getProvider(), targetFolder).transfer("/", "/");
                        }
                        // Makes sure the target folder exists even when the transfer wrote
                        // nothing, for example for an empty source folder.
                        targetFolderDir.mkdirs();
                    }
                }
            }
            dstEP.managedFolderRef = folderLoc.getFullName();
        }

        // Code goes to endpoint-<id>/code.py in UTF-8. mkdirsParent creates the endpoint folder
        // first, which the env dump and library copies later reuse.
        File codeFile = new File(destdir, "endpoint-" + srcEP.id + "/code.py");
        DKUFileUtils.mkdirsParent(codeFile);
        FileUtils.writeStringToFile(codeFile, srcEP.code, StandardCharsets.UTF_8);

        dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
        dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;
        prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);

        dstConfig.endpoints.add(dstEP);

        // The env selection is resolved for this project and its description is written next to
        // the code.
        dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, srcEP.envSelection, new File(destdir, "endpoint-" + srcEP.id));

        copyPythonLibs(srcEP.id);
    }

    /**
     * Same validation as the Python variant. The R config also carries the function name and
     * whether arguments are passed as a list.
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

        JSON.prettyToFile(srcEP.testQueries, new File(destdir, "testqueries-"+srcEP.id+".json"));

        if(!StringUtils.isBlank(srcEP.inputFolderRef)) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.inputFolderRef);

            ManagedFolder mf;
            // Here the folder is looked up in a transaction that closes before the files are
            // transferred, so the copy runs outside it.
            try (Transaction t = transactionService.beginRead()) {
                mf = foldersService.getOrNull(folderLoc.getProjectKey(),folderLoc.getId());
            }
            if (mf != null) {
                try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                    File targetFolderDir = new File(destdir, "managed_folders/" + folderLoc.getFullName());
                    try (LocalFSProvider targetFolder= LocalFSProvider.makeFSProviderOnRoot(targetFolderDir.getAbsolutePath())) {
                        new FSProviderTransferer(handler.getProvider(), targetFolder).transfer("/", "/");
                    }
                    targetFolderDir.mkdirs();
                }
            }
            // Unlike the Python custom endpoint, which has a single ref, the R config holds a
            // list, and the one optional folder is added to it.
            dstEP.managedFolderRefs.add(folderLoc.getFullName());
        }

        File codeFile = new File(destdir, "endpoint-" + srcEP.id + "/code.R");
        DKUFileUtils.mkdirsParent(codeFile);
        FileUtils.writeStringToFile(codeFile, srcEP.code, StandardCharsets.UTF_8);

        dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
        dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;
        prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);

        dstConfig.endpoints.add(dstEP);

        dumpCodeEnv(CodeEnvModel.EnvLang.R, srcEP.envSelection, new File(destdir, "endpoint-" + srcEP.id));

        // Global R libraries under DIP_HOME/lib/R are copied to lib/00-global for the endpoint,
        // only when that path is a directory.
        File globalRLibsDir = new File(System.getenv("DIP_HOME") + "/lib/R");
        if(globalRLibsDir.isDirectory()) {
            DKUFileUtils.copyDirectory(globalRLibsDir, new File(destdir, "endpoint-" + srcEP.id + "/lib/00-global"));
        }
    }

    /**
     * Each listed input folder is copied and recorded. No enrichment mappings or test of the model
     * type apply to function endpoints.
     */
    private void buildRFunctionEndpoint(DSSRFunctionEndpointConfig srcEP) throws Exception {
        Validate.notNull(srcEP.code);
        Validate.notEmpty(srcEP.code);

        RFunctionEndpointConfig dstEP = new RFunctionEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = LambdaEndpointConfig.EndpointType.R_FUNCTION;
        dstEP.userFunctionName = srcEP.userFunctionName;
        dstEP.passArgumentsAsList = srcEP.passArgumentsAsList;

        JSON.prettyToFile(srcEP.testQueries, new File(destdir, "testqueries-"+srcEP.id+".json"));

        // Folders are handled one at a time, each in its own read transaction, so a long list
        // never holds one transaction across all the copies.
        for (AbstractDSSFunctionEndpointConfig.ManagedFolderRef inputFolderRef : srcEP.inputFolderRefs) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, inputFolderRef.ref);

            try (Transaction t = transactionService.beginRead()) {
                ManagedFolder mf = foldersService.getOrNull(folderLoc.getProjectKey(),folderLoc.getId());
                if (mf != null) {
                    try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                        File targetFolderDir = new File(destdir, "managed_folders/" + folderLoc.getFullName());
                        try (LocalFSProvider targetFolder= LocalFSProvider.makeFSProviderOnRoot(targetFolderDir.getAbsolutePath())) {
                            new FSProviderTransferer(handler.getProvider(), targetFolder).transfer("/", "/");
                        }
                        targetFolderDir.mkdirs();
                    }
                }
            }
            dstEP.managedFolderRefs.add(folderLoc.getFullName());
        }

        File codeFile = new File(destdir, "endpoint-" + srcEP.id + "/code.R");
        DKUFileUtils.mkdirsParent(codeFile);
        FileUtils.writeStringToFile(codeFile, srcEP.code, StandardCharsets.UTF_8);

        dstConfig.endpoints.add(dstEP);

        dumpCodeEnv(CodeEnvModel.EnvLang.R, srcEP.envSelection, new File(destdir, "endpoint-" + srcEP.id));

        File globalRLibsDir = new File(System.getenv("DIP_HOME") + "/lib/R");
        if(globalRLibsDir.isDirectory()) {
            DKUFileUtils.copyDirectory(globalRLibsDir, new File(destdir, "endpoint-" + srcEP.id + "/lib/00-global"));
        }
    }

    /**
     * A Python function endpoint is written with the same config class as an R function, and its
     * type is set to PY_FUNCTION.
     */
    private void buildPyFunctionEndpoint(DSSPyFunctionEndpointConfig srcEP) throws Exception {
        Validate.notNull(srcEP.code);
        Validate.notEmpty(srcEP.code);

        RFunctionEndpointConfig dstEP = new RFunctionEndpointConfig();
        dstEP.id = srcEP.id;
        dstEP.type = LambdaEndpointConfig.EndpointType.PY_FUNCTION;
        dstEP.userFunctionName = srcEP.userFunctionName;

        JSON.prettyToFile(srcEP.testQueries, new File(destdir, "testqueries-"+srcEP.id+".json"));

        for (AbstractDSSFunctionEndpointConfig.ManagedFolderRef inputFolderRef : srcEP.inputFolderRefs) {
            AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, inputFolderRef.ref);

            try (Transaction t = transactionService.beginRead()) {
                ManagedFolder mf = foldersService.getOrNull(folderLoc.getProjectKey(),folderLoc.getId());
                if (mf != null) {
                    try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                        File targetFolderDir = new File(destdir, "managed_folders/" + folderLoc.getFullName());
                        try (LocalFSProvider targetFolder= LocalFSProvider.makeFSProviderOnRoot(targetFolderDir.getAbsolutePath())) {
                            new FSProviderTransferer(handler.getProvider(), targetFolder).transfer("/", "/");
                        }
                        targetFolderDir.mkdirs();
                    }
                }
            }
            dstEP.managedFolderRefs.add(folderLoc.getFullName());
        }

        File codeFile = new File(destdir, "endpoint-" + srcEP.id + "/code.py");
        DKUFileUtils.mkdirsParent(codeFile);
        FileUtils.writeStringToFile(codeFile, srcEP.code, StandardCharsets.UTF_8);

        dstConfig.endpoints.add(dstEP);

        dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, srcEP.envSelection, new File(destdir, "endpoint-" + srcEP.id));

        // Project and global Python libraries are copied the same way as for the other Python
        // endpoints.
        copyPythonLibs(srcEP.id);
    }
    
    /**
     * Each query must be non-blank, otherwise ConfValidators throws with the invalid-config code.
     * No files beyond the test queries are produced.
     */
    private void buildSQLQueryEndpoint(DSSSQLQueryEndpointConfig srcEP) throws Exception {
        for (DSSSQLQueryEndpointConfig.DSSSQLQueryEndpointQuery eq : srcEP.queries) {
            ConfValidators.checkNotBlank(eq.query, APIServiceCodes.ERR_ENDPOINT_INVALID_CONFIG, "query");
        }

        JSON.prettyToFile(srcEP.testQueries, new File(destdir, "testqueries-"+srcEP.id+".json"));

        // Converts by a JSON round trip: the source endpoint is serialised and parsed as the
        // server-side type, so every field whose JSON name matches carries over.
        SQLQueryEndpointConfig dstEP = JSON.parse(JSON.json(srcEP), SQLQueryEndpointConfig.class);
        dstConfig.endpoints.add(dstEP);
    }

    private void buildDatasetsLookupEndpoint(DSSDatasetsLookupEndpointConfig srcEP) throws Exception {
        JSON.prettyToFile(srcEP.testQueries, new File(destdir, "testqueries-" + srcEP.id + ".json"));

        DatasetsLookupEndpointConfig dstEP = new DatasetsLookupEndpointConfig();
        dstEP.id = srcEP.id;
        // The type is copied from the source rather than set to a constant, unlike the other
        // builders.
        dstEP.type = srcEP.type;
        prepareFeatureMapping(srcEP.lookups, dstEP.lookups);
        dstConfig.endpoints.add(dstEP);
    }

    /**
     * Works in two phases. Inside one read transaction it translates mappings and registers new
     * dataset resources, collecting datasets to bundle. After the transaction closes it streams
     * those datasets to disk, since dumpDataset requires no attached transaction.
     */
    private void prepareFeatureMapping(List<DSSPredictionFeaturesLeftJoinMapping> srcMapping,
            List<PredictionFeaturesLeftJoinMapping> dstMapping) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        List<Pair<File, DatasetLocUtils.DatasetLoc>> datasetsToDump = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            for (DSSPredictionFeaturesLeftJoinMapping srcM : srcMapping) {
                // At build time a blank ref is an error that fails the endpoint, while init only
                // warned about it.
                if (StringUtils.isBlank(srcM.datasetRef)) {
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
                // The dataset's full name links the mapping to the DatasetResource with the same
                // resourceId.
                dstM.lookupResource = datasetLoc.getFullName();
                dstMapping.add(dstM);
                // A dataset already registered by an earlier mapping or endpoint is not added or
                // dumped again. Its first packaging type stays in force.
                DatasetResource res = builtDatasetResources.get(datasetLoc.getFullName());
                if (res == null) {
                    res = new DatasetResource();
                    res.resourceId = datasetLoc.getFullName();
                    res.packagingType = srcM.packagingType;
                    res.dssDataset = datasetsDAO.getOrNull(datasetLoc);

                    // Bundled datasets are dumped as CSV under datasets/<fullName>. The dump is
                    // only queued here and runs after the transaction.
                    if (srcM.packagingType == DatasetResource.PackagingType.BUNDLED_TOCONNECTION) {
                        File datasetDestDir = new File(destdir, "datasets/" + res.resourceId);
                        DKUFileUtils.mkdirs(datasetDestDir);
                        // Output FS-provider requires CSV format
                        res.bundledFormatType = "csv";
                        datasetsToDump.add(new Pair<>(datasetDestDir, datasetLoc));
                    } else if (srcM.packagingType == DatasetResource.PackagingType.REFERENCED) {
                        DatasetHandler.DatasetParams params = res.dssDataset.getParams();
                        if (!(params instanceof AbstractSQLDatasetHandler.AbstractSQLConfig)) {
                            throw ErrorContext.iaef("Referenced dataset %s is not SQL", res.dssDataset.getFullName());
                        }
                        
                        res.dssDataset.setParams(((AbstractSQLDatasetHandler.AbstractSQLConfig) params).getResolved(datasetLoc.getProjectKey()));
                    }

                    // Added once per dataset name. The same object is kept in
                    // builtDatasetResources for later mappings.
                    dstConfig.datasetResources.add(res);
                    builtDatasetResources.put(datasetLoc.getFullName(), res);
                }
            }
        }

        // Runs after the read transaction is closed. The packager's project key is passed along,
        // not the project of the dataset.
        for (Pair<File, DatasetLocUtils.DatasetLoc> ref : datasetsToDump) {
            dumpDataset(projectKey, ref.first, ref.second);
        }
    }

    private void dumpDataset(String projectKey, File destDir, DatasetLocUtils.DatasetLoc loc) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        logger.info("Dumping dataset " + loc + " to " + destDir);
        // The dataset must have been resolved by init under the same full name. The assert checks
        // this only when assertions are enabled.
        Dataset dataset = referencedDatasets.get(loc.getFullName());
        assert(dataset != null);
        WarningsContext wc = new WarningsContext();
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();

        // Writes one unpartitioned output, with a null partition and an empty scheme, into a local
        // provider rooted at destDir. It uses the standard tab Excel CSV format and the dataset's
        // own schema.
        FSProviderOutput fo = new FSProviderOutput(authCtx, projectKey, LocalFSProvider.makeFSProviderOnRoot(destDir.getAbsolutePath()), "", 
                new Partition(null), new PartitioningScheme(), 0, 1, "csv", CSVFormatConfig.getStandardTabExcelFormat(), dataset.getSchema(), wc, null);
        OutputWriter wr = fo.getWriter(Output.WriteMode.APPEND);
        wr.init(scf);
        // Pushes every row of the full selection through the writer. lastRowEmitted then tells the
        // writer the stream is finished.
        UniversalSingleThreadPusher.push(authCtx, dataset, StreamableDatasetSelection.full(), wr, scf, srf);
        wr.lastRowEmitted();
    }

    private void copyPythonLibs(String endpointId) throws IOException, DKUSecurityException {
        TransactionContext.assertNoAttachedTransaction();
        ProjectLibPathHelper.ProjectLibsPaths libPaths = null;

        try (Transaction t = transactionService.beginRead()) {
            // Paths are computed without copying, inside a short transaction. The directories
            // themselves are copied afterwards, outside it.
            libPaths = ProjectLibPathHelper.preparePathsWithoutCopy(authCtx, projectKey);
        }

        // The index advances for every chunk, including ones that are not directories, so folder
        // numbers match positions in pythonPath. Example: three chunks with the second missing
        // give 000-project and 002-project.
        int i = 0;
        for (String chunk : libPaths.pythonPath) {
            File pythonPathChunk = new File(chunk);
            if (pythonPathChunk.isDirectory()) {
                DKUFileUtils.copyDirectory(pythonPathChunk, new File(destdir, "endpoint-" + endpointId + "/lib/" + String.format("%03d", i) + "-project"));
            }
            i++;
        }

        File globalPyLibsDir = new File(System.getenv("DIP_HOME") + "/lib/python");
        if(globalPyLibsDir.isDirectory()) {
            // The zero-padded names sort project libraries before the global ones, which use
            // 999-global. Global Python libs come from DIP_HOME/lib/python, only when that path is
            // a directory.
            DKUFileUtils.copyDirectory(globalPyLibsDir, new File(destdir, "endpoint-" + endpointId + "/lib/999-global"));
        }
    }
    
    private void copyMLPluginsLibs(FullModelId fmi) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        // One folder for the whole package. Every standard prediction endpoint copies the files of
        // the plugins its model uses into it.
        File mlPluginsFolder = DKUFileUtils.getWithin(destdir, "ml-plugins-lib");
        Map<String, MLPluginsService.PluginInfo> usedPlugins = mlPluginsService.getUsedPlugins(fmi);
        mlPluginsService.copyNecessaryPluginFiles(mlPluginsFolder, usedPlugins, true);
    }
    /**
     * Shared by all instances. It logs progress and per-endpoint build errors.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.lambda.packager");
}
