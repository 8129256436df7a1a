/*
 * Serves the job-side REST calls of a kernel session. These cover reading and writing datasets,
 * managed folders, streaming endpoints, model evaluation stores, project variables and connection
 * credentials, all acting through the session's ticket-derived AuthCtx. Most public methods follow
 * one shape: check a privilege through a cached call to the backend's permission endpoints, attach
 * the session transaction t, do the DAO or handler work, then detach in a finally block, with long
 * streaming work usually run after the detach. Schema, metadata and project-variable writes are
 * applied locally first and then pushed to the backend, or to jek for schemas in a CDE process.
 * The constructor registers the session's ticket service as the APITicketService bean that the
 * static helpers look up, and close unregisters it.
 */
package com.daltetra.dip.dataflow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerInfos;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerService;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.connections.GoogleCredentialCache;
import com.daltetra.dip.connections.GoogleCredentialsBuilder;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.streaming.DataframePreparationExecutor;
import com.daltetra.dip.dataflow.streaming.DataframePreparationRequest;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.FSProviderConnectionFactory;
import com.daltetra.dip.datasets.fs.FSProviderFactory;
import com.daltetra.dip.datasets.fs.LocalFSProvider;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLViaCloudAutoFastPathBuilder;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderCodes;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.EvaluationSamplingService;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.PrepareWritePartitionHelper;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.recipes.shaker.ShakerStandaloneResourceCollector;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.model.PluginCredentialRequestService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.FixedTicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.PluginsController;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetFastPathService;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.server.intercom.t.PermissionsIntercomController;
import com.daltetra.dip.server.services.DatasetStreamService;
import com.daltetra.dip.server.services.KernelGeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.SQLQueryStreamService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.streaming.endpoints.KernelStreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusherFactory;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.DirectoryFilter;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AccessToken;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** Kernel: object that executes the Job-related rest api calls */
public abstract class AbstractJobKernelSession {

    // services
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private KernelStreamingEndpointService kernelStreamingEndpointService;
    @Autowired protected RecipesDAO recipesDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired protected DatasetWritingService datasetWritingService;
    @Autowired protected GeneralSettingsDAO generalSettingsDAO;
    @Autowired protected IBasicMeaningsService basicMeaningsService;
    @Autowired private KernelGeneralSettingsService kernelGeneralSettingsService;
    @Autowired private VariablesService variablesService;
    @Autowired private KernelsManagedFolderService kernelsManagedFolderService;
    @Autowired private MeaningsDAO meaningsDAO;
    @Autowired private IPluginsRegistryService pluginsRegistry;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    @Autowired private EvaluationSamplingService evaluationSamplingService;
    @Autowired private WorkerService workerService;
    @Autowired private ShakerStreamService shakerSreamService;
    @Autowired private DatasetStreamService datasetStreamService;
    @Autowired private SQLQueryStreamService sqlQueryStreamService;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private PasswordEncryptionService cryptoService;
    @Autowired private IImpersonationResolverService impersonationResolverService;
    @Autowired protected SingleWriteTransactionTransactionService singleWTxService;
    @Autowired protected DatasetFastPathService datasetFastPathService;
    
    /**
     * The single ticket taken from ticketService in the constructor. Its secret is what
     * authenticates compares incoming keys against, and close sets it to null, after which
     * authentication always fails.
     */
    private APITicketService.Ticket ticket;
    /** Identifies who is at the origin of this kernel */
    protected final AuthCtx authCtx;
    /**
     * Owned by this session. It is created in the constructor and registered as the
     * APITicketService bean. propagateMetadataToBackend and startStreamingSQLQuery use it
     * directly, and close closes and clears it.
     */
    protected FixedTicketService ticketService;

    /**
     * Session transaction attached around most DAO work; its user identifies the writer in the
     * write-session calls. The methods dereference it, so it must be non-null when they run; close
     * closes it and sets it to null.
     */
    protected RWTransaction t;

    /**
     * Registering the ticket service as the singleton APITicketService bean is what lets the
     * SpringUtils.getBean(APITicketService.class) lookups in the privilege checks and propagation
     * helpers reach this session's ticket. authCtx is taken from the ticket rather than from the
     * initiator argument, so later checks act through the ticket's view of the initiator.
     */
    public AbstractJobKernelSession(String jobTicketSecret, AuthCtx initiatorAuthCtx, String jobTicketDescription) throws IOException {
        ticketService = new FixedTicketService(initiatorAuthCtx, jobTicketSecret, jobTicketDescription);
        SpringUtils.getInstance().registerSingletonBean(APITicketService.class, ticketService);
        ticket = ticketService.getSingleTicket();
        authCtx = ticket.getViaAuthCtx();
    }

    public AuthCtx getAuthCtx(){
        return authCtx;
    }

    /**
     * This and the other write-session calls below forward the request to datasetWritingService
     * with t's user. They attach no transaction themselves, so they only need t to be set.
     */
    public void initWriteSession(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        datasetWritingService.initSession(t.getUser(), req, resp);
    }

    public void pushData(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        datasetWritingService.pushDataAtOnce(t.getUser(), req, resp);
    }

    public void waitSession(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        datasetWritingService.waitSession(t.getUser(), req, resp);
    }

    /**
     * The continuous variants map one-to-one onto the writing service's continuous-session
     * operations: push, checkpoint, state and close. Each is keyed by the same transaction user.
     */
    public void pushDataContinuous(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        datasetWritingService.pushDataContinuous(t.getUser(), req, resp);
    }

    public void checkpointContinuous(HttpServletRequest req) throws Exception {
        datasetWritingService.checkpointContinuous(t.getUser(), req);
    }

    public String getContinuousState(HttpServletRequest req) throws Exception {
        return datasetWritingService.getContinuousState(t.getUser(), req);
    }

    public void closeContinuous(HttpServletRequest req) throws Exception {
        datasetWritingService.closeContinuous(t.getUser(), req);
    }

    /**
     * READ_CONF on the request's context project is checked with t attached. The transaction is
     * then detached before the executor builds the session, so setup runs outside t but with the
     * session authCtx.
     */
    public DataframePreparationExecutor.LinkInfo initPreparationSession(DataframePreparationRequest request) throws Exception {
        TransactionContext.attach(t);
        try {
            checkProjectPrivilege(request.contextProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        } finally {
            TransactionContext.detach(t);
        }
        return new DataframePreparationExecutor().initSession(authCtx, request);
    }

    /**
     * Streaming options arrive as separate raw parameters. formatParams, columns and sampling are
     * parsed by DatasetReadAPIUtils only when the stream call is built. The READ_DATA check runs
     * before attaching and only the lookup runs inside the transaction. The stream itself is
     * written after detaching, so a long download does not hold t attached.
     */
    public void readData(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String projectKey = req.getParameter("projectKey");
        String datasetName = req.getParameter("datasetName");
        String format = req.getParameter("format");
        String formatParams =  req.getParameter("formatParams");
        String sampling =  req.getParameter("sampling");
        String columns = req.getParameter("columns");
        String partitions = req.getParameter("partitions");
        String filterExpression =  req.getParameter("filter");
        String readSessionId = req.getParameter("readSessionId");

        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
        checkDatasetReadPrivilege(loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
        TransactionContext.attach(t);
        Dataset dataset;
        try {
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        } finally {
            TransactionContext.detach(t);
        }
        datasetStreamService.doStream(resp, authCtx, dataset, format, DatasetReadAPIUtils.formatParamsFromString(formatParams), DatasetReadAPIUtils.columnsListFromString(columns), partitions, filterExpression, DatasetReadAPIUtils.samplingParamFromString(sampling), readSessionId);
    }
    
    /**
     * The dataset here is named by its full name, resolved with DatasetLocUtils.resolveFull.
     * Unlike readData, the privilege check runs inside the attached transaction together with the
     * lookup. The script, requested schema and context project key are passed through unchanged to
     * the prepared-dataset stream.
     */
    public void readPreparedData(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String fullDatasetName = req.getParameter("fullDatasetName");
        String requestedOutputSchema = req.getParameter("requestedOutputSchema");
        String script = req.getParameter("script");
        String partitions = req.getParameter("partitions");
        String sampling = req.getParameter("sampling");
        String contextProjectKey = req.getParameter("contextProjectKey");
		String readSessionId = req.getParameter("readSessionId");

        DatasetLocUtils.DatasetLoc ds = DatasetLocUtils.resolveFull(fullDatasetName);
        Dataset dataset = null;
        TransactionContext.attach(t);
        try {
            checkDatasetReadPrivilege(ds, Privileges.DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(ds.getProjectKey(), ds.getName());
        } finally {
            TransactionContext.detach(t);
        }
        datasetStreamService.streamPreparedDataset(resp, fullDatasetName, script, requestedOutputSchema, partitions, sampling, ds, dataset, authCtx, contextProjectKey, readSessionId);
    }
    
    /**
     * Same flow as readData, except all options come as one JSON settings parameter parsed into
     * DatasetStreamingRequestSettings. A malformed blob fails in JSON.parse after the privilege
     * check and before the dataset lookup.
     */
    public void readData2(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String projectKey = req.getParameter("projectKey");
        String datasetName = req.getParameter("datasetName");
        String settings = req.getParameter("settings");

        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
        checkDatasetReadPrivilege(loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
        DatasetReadAPIUtils.DatasetStreamingRequestSettings reqSettings = JSON.parse(settings, DatasetReadAPIUtils.DatasetStreamingRequestSettings.class);
        TransactionContext.attach(t);
        Dataset dataset;
        try {
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        } finally {
            TransactionContext.detach(t);
        }
        datasetStreamService.doStream(resp, authCtx, dataset, reqSettings.format,
                reqSettings.formatParams, reqSettings.columns, reqSettings.partitions,
                reqSettings.filterExpression, reqSettings.sampling, reqSettings.readSessionId);
    }
    
    /**
     * The status is set to 200 only when verifyRead returns normally. A failed verification leaves
     * through the exception before this line runs.
     */
    public void verifyDatasetRead(HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	String readSessionId = req.getParameter("readSessionId");
        datasetStreamService.verifyRead(readSessionId);
        
        // If no exception, then everything was OK
        resp.setStatus(200);
    }

    /**
     * Returns the stored dataset definition under READ_DATA. getDatasetSettings returns the same
     * kind of object from a full name under READ_SCHEMA.
     */
    public SerializedDataset readConfig(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String projectKey = req.getParameter("projectKey");
        String datasetName = req.getParameter("datasetName");

        DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
        checkDatasetReadPrivilege(loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
        TransactionContext.attach(t);
        try {
            return this.datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The result wrapper is created outside the transaction and filled from the DAO listing while
     * t is attached.
     */
    public MeaningsDAO.MeaningsList listMeanings() throws IOException {
        MeaningsDAO.MeaningsList list = new MeaningsDAO.MeaningsList();
        TransactionContext.attach(t);
        try {
            list.meanings.addAll(this.meaningsDAO.listUnsafe());
        } finally {
            TransactionContext.detach(t);
        }
        return list;
    }

    /**
     * READ_CONF on the project is checked before the transaction is attached. The DAO listing for
     * that project is then returned as it comes.
     */
    public List<SerializedDataset> listDatasets(String projectKey) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        TransactionContext.attach(t);
        try {
            return this.datasetsDAO.listUnsafe(projectKey);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Keeps only the projects that the backend reports as accessible and that also exist locally.
     * Example: the backend returns [A, B, C] and the local projects directory holds folders C and
     * A, each with a params.json. The result is [A, C], in the backend's order, because the loop
     * walks the backend list and tests membership in the local set.
     */
    public List<String> listAccessibleProjectKeys() throws Exception {
        TransactionContext.attach(t);
        try {
            logger.info("Listing acccessible projects");
            APITicketService apiTicketService;
            apiTicketService = (APITicketService) SpringUtils.getBean(APITicketService.class);

            try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket();
                    TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
                // The backend call runs with this session's ticket, so accessibility is judged for
                // the ticket's user.
                List<String> allProjectKeys = apiClient.postFormToJSON("/dip/api/tintercom/projects/list-accessible", new TypeToken<List<String>>(){});

                // check if DSS knows about those projects, careful, in the list, order is not important
                Set<String> jobProjectKeys = Sets.newHashSet();
                // This local t is the read transaction retrieved from the attached context and
                // shadows the field. The finally block below lies outside its scope and detaches
                // the field.
                TransactionRef t = TransactionContext.retrieveRead();
                // Only folders directly under the global projects directory that contain a
                // params.json count. Each folder's leaf name is taken as its project key.
                for (RelFile projectFolder : t.listFiles(RelFile.global("projects"), DirectoryFilter.containingFile("./params.json"))) {
                    jobProjectKeys.add(projectFolder.getLeafName());
                }
                List<String> projectKeys = Lists.newArrayList();
                for (String projectKey : allProjectKeys) {
                    if (jobProjectKeys.contains(projectKey)) {
                        projectKeys.add(projectKey);
                    }
                }
                return projectKeys;
            }
        } finally {
            TransactionContext.detach(t);
        }
    }


    /**
     * Here the READ_CONF check runs inside the attached transaction, just before the DAO read.
     */
    public SerializedProject getProject(String projectKey) throws Exception {
        TransactionContext.attach(t);
        try {
            logger.info("Get project " + projectKey);
            checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return this.projectsDAO.getMandatoryUnsafe(projectKey);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Builds the lib-folder description for the given plugin id straight from the plugins
     * registry.
     */
    public PluginsController.LibFolders getPluginLibFolder(String pluginId){
        return new PluginsController.LibFolders(pluginsRegistry, pluginId);
    }

    /**
     * Settings are resolved first, under the session authCtx and project. Plugin ADMIN is required
     * only when the resolved pluginConfig is non-null and has at least one entry; otherwise the
     * settings are returned with no plugin privilege check.
     */
    public PluginSettingsResolver.ResolvedSettings getPluginSettings(String projectKey, List<ParamDesc> params, JsonObject elementConfig, String pluginId) throws Exception {
        PluginSettingsResolver.ResolvedSettings pluginSettings = new PluginSettingsResolver(authCtx, projectKey).getPluginSettings(params, elementConfig, pluginId);
        if (pluginSettings.pluginConfig != null && !pluginSettings.pluginConfig.entrySet().isEmpty()) {
            checkPluginPrivilege(pluginId, Privileges.PluginLevelPrivilegeType.ADMIN);
        }
        return pluginSettings;
    }

    /**
     * Grant-cache pattern shared by the check*Privilege methods. A key such as
     * plugin::ADMIN::myplugin is looked up, and a hit returns at once. On a miss the backend is
     * asked with the session ticket, and a result that is not ok throws UnauthorizedException with
     * the plugin-action-denied code.
     */
    private void checkPluginPrivilege(String pluginId, Privileges.PluginLevelPrivilegeType privilege) throws Exception {
        String grant = "plugin::" + privilege.toString() + "::" + pluginId;
        // The lock covers only the cache read and the later add, not the backend call. Two
        // concurrent callers can therefore both query the backend for the same grant; adding the
        // same key to the set twice has no effect.
        synchronized (this) {
            if (cachedGrants.contains(grant)){
                logger.info("Using cached grant: " + grant);
                return;
            }
        }

        logger.info("Trying to obtain grant: " + grant);
        APITicketService apiTicketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
        try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket(); TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            PermissionsIntercomController.PermissionCheckResult result = apiClient.postFormToJSON("/dip/api/tintercom/permissions/has-plugin-privilege", PermissionsIntercomController.PermissionCheckResult.class,
                    "pluginId" , pluginId,
                    "privilege", privilege.toString());
            if (!result.ok) {
                throw new UnauthorizedException("Action on plugin forbidden", "plugin-action-denied");
            }
        }
        // Reached only after a positive answer, because a denial throws first. Refusals are
        // therefore never cached and are asked again on each call.
        synchronized (this) {
            cachedGrants.add(grant);
        }
    }

    /**
     * WRITE_SCHEMA is checked first, then the schema is written locally with t's user and pushed
     * out. dropAndRecreate is false for a blank string; otherwise Boolean.parseBoolean applies, so
     * "TRUE" gives true and "yes" gives false.
     */
    public void setSchema(String fullDatasetName, String schemaData, String dropAndRecreateStr, String origin) throws Exception {
        checkDatasetPrivilege(fullDatasetName, Privileges.DatasetLevelPrivilegeType.WRITE_SCHEMA);
        logger.info("Setting schema of dataset " + fullDatasetName);
        TransactionContext.attach(t);
        try {
            boolean dropAndRecreate = StringUtils.isBlank(dropAndRecreateStr) ? false : Boolean.parseBoolean(dropAndRecreateStr);
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(fullDatasetName);
            Schema parsed = JSON.parse(schemaData, Schema.class);
            datasetWritingService.writeDatasetSchema(t.getUser(), loc, parsed, dropAndRecreate, origin);
            // Runs after the local write has been made through t, so a failing propagation leaves
            // the local write in place. The propagated call always sends dropAndCreate as false,
            // whatever dropAndRecreate was here.
            propagateSchemaToJekOrBackend(fullDatasetName, parsed);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The full id is resolved with AnyLoc.resolveFull, and only the schema field of the stored
     * endpoint is returned.
     */
    public Schema getStreamingEndpointSchema(String streamingEndpointFullId) throws Exception {
        logger.info("Reading schema of streaming endpoint " + streamingEndpointFullId);
        TransactionContext.attach(t);
        try {
            return this.streamingEndpointsDAO.getMandatory(AnyLoc.resolveFull(streamingEndpointFullId)).schema;
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Mirrors setSchema for streaming endpoints: parse the JSON, write locally with t's user, then
     * push the same schema to the backend while t is still attached.
     */
    public void setStreamingEndpointSchema(String streamingEndpointFullId, String schemaData) throws Exception {
        logger.info("Setting schema of streaming endpoint " + streamingEndpointFullId);
        TransactionContext.attach(t);
        try {
            AnyLoc loc = DatasetLocUtils.resolveFull(streamingEndpointFullId);
            Schema parsed = JSON.parse(schemaData, Schema.class);
            datasetWritingService.writeStreamingEndpointSchema(t.getUser(), loc, parsed);
            propagateStreamingEndpointSchemaToBackend(streamingEndpointFullId, parsed);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Partitions are sorted by PartitioningUtils.sort with the true flag and reduced to their ids.
     * The folder handler is closed by try-with-resources before the transaction is detached.
     */
    public List<String> listManagedFolderPartitions(String projectKey, String lookup) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        TransactionContext.attach(t);
        try {
            ManagedFolder box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            try (ManagedFolderHandler handler = box.buildHandler(authCtx)) {
                List<String> list = new ArrayList<>();
                for (Partition p : PartitioningUtils.sort(handler.listPartitions(), true)) {
                    list.add(p.id());
                }
                return list;
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * A blank partition clears the whole folder. A non-blank one is parsed against the folder's
     * partitioning schema, and only that partition is cleared. Naming a partition on an
     * unpartitioned folder is rejected through ErrorContext.iae before anything is deleted.
     */
    public void clearManagedFolderPartition(String projectKey, String lookup, String partition) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        TransactionContext.attach(t);
        try {
            ManagedFolder box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            try (ManagedFolderHandler handler = box.buildHandler(authCtx)) {
                if (StringUtils.isBlank(partition)) {
                    handler.clear(); 
                } else {
                    if (!box.isPartitioned()) {
                        throw ErrorContext.iae("Can not specify a partition to delete on a non-partitioned folder");
                    }
                    Partition p = PartitionFactory.fromIdentifier(box.getPartitioningSchema(), partition);
                    handler.clearPartitions(Lists.newArrayList(p));
                }
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Deletes the given path through the folder handler, under WRITE_CONF on the project.
     */
    public void clearManagedFolderPath(String projectKey, String lookup, String path) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        TransactionContext.attach(t);
        try {
            ManagedFolder box = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            try (ManagedFolderHandler handler = box.buildHandler(authCtx)) {
                handler.delete(path);
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Returns the handler's browse view of the path, under READ_CONF on the project.
     */
    public FSBrowsePath getManagedFolderPathDetails(String projectKey, String lookup, String path) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        TransactionContext.attach(t);
        try {
            ManagedFolder mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                return handler.browse(path);
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Builds MANAGEDFOLDER location info from the handler's file for the path. It is tagged with
     * the path, the folder's project key, id and name, and the absolute path as the handler
     * reports it.
     */
    public CodeBasedRecipeDatasetInfoHelper.LocationInfo getManagedFolderPathInfo(String projectKey, String lookup, String path) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        TransactionContext.attach(t);
        try {
            ManagedFolder mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
                return CodeBasedRecipeDatasetInfoHelper.LocationInfo.makeInfoFromFSPath(CodeBasedRecipeDatasetInfoHelper.LocationInfoType.MANAGEDFOLDER, handler.getFile(path),
                    "path", path,
                    "projectKey", mf.projectKey,
                    "id", mf.id,
                    "name", mf.name,
                    "absolutePath", handler.getAbsolutePath(path)
                );
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Only the folder lookup and handler build run under the transaction; the file is sent after
     * detaching. The handler therefore outlives the transaction block and is closed in the
     * finally, whether sending succeeds or throws.
     */
    public void downloadManagedFolderPath(HttpServletResponse resp, String projectKey, String lookup, String path) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

        ManagedFolderHandler handler;

        TransactionContext.attach(t);
        try {
            ManagedFolder mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            handler = mf.buildHandler(authCtx);
        } finally {
            TransactionContext.detach(t);
        }

        try {
            EnrichedInputStream eis = handler.getInputStream(path);
            kernelsManagedFolderService.sendFileAsUrl(resp, eis);
        } finally {
            handler.close();
        }
    }

    /**
     * Same split as downloadManagedFolderPath. The try-with-resources closes the output stream
     * before the finally closes the handler. transferTo copies until the input stream reaches its
     * end.
     */
    public void uploadManagedFolderPath(String projectKey, String lookup, String path, InputStream is) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

        ManagedFolderHandler handler;

        TransactionContext.attach(t);
        try {
            ManagedFolder mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
            handler = mf.buildHandler(authCtx);
        } finally {
            TransactionContext.detach(t);
        }

        try (OutputStream os = handler.getOutputStream(path)) {
            is.transferTo(os);
        } finally {
            handler.close();
        }
    }

    /**
     * resolveSmart is used only for the privilege check and the log line; the dataset lookup still
     * uses projectKey and datasetName as given. The handler's clearAllDataAndStructure then drops
     * the whole dataset, not a partition.
     */
    public void clearDatasetData(String projectKey, String datasetName) throws Exception {
        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
        checkDatasetPrivilege(datasetLoc.getFullName(), Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
        logger.info("Clear dataset " + datasetLoc.getFullName());
        TransactionContext.attach(t);
        try {
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
                dh.clearAllDataAndStructure();
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The partition identifier is parsed against the dataset's own partitioning schema inside the
     * handler block, so an unparseable identifier still closes the handler on its way out.
     */
    public void clearDatasetPartition(String projectKey, String datasetName, String partition) throws Exception {
        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
        checkDatasetPrivilege(datasetLoc.getFullName(), Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
        logger.info("Clear dataset " + datasetLoc.getFullName());
        TransactionContext.attach(t);
        try {
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
                Partition p = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition);
                dh.clearPartitions(Lists.newArrayList(p));
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Only SQL-table handlers are prepared; any other dataset type logs a warning and returns
     * normally. The target partition comes from the schema, the partition string and the write
     * mode. writeModeStr must name an Output.WriteMode constant, because valueOf throws
     * IllegalArgumentException on anything else.
     */
    public void prepareSqlTableForWrite(String projectKey, String datasetName, String partition, String writeModeStr, InfoMessage.InfoMessages messages) throws Exception {
        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
        checkDatasetPrivilege(datasetLoc.getFullName(), Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
        logger.info("Prepare SQL table for write " + datasetLoc.getFullName());
        TransactionContext.attach(t);
        try {
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
                if (datasetHandler instanceof AbstractSQLTableDatasetHandler) {
                    PartitioningScheme partitioningSchema = dataset.getPartitioningSchema();
                    Partition targetPartition = PrepareWritePartitionHelper.getTargetPartitionForPrepareWrite(partitioningSchema, partition, writeModeStr);
                    ((AbstractSQLTableDatasetHandler)datasetHandler).prepareSqlTableForWrite(authCtx, targetPartition, Output.WriteMode.valueOf(writeModeStr), messages);
                } else {
                    logger.warnV("Dataset %s not a SQL-table based dataset", datasetName);
                }
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The dataset must build to an AbstractSQLTableDatasetHandler, since the cast throws
     * otherwise. The virtual dataset for uniqueId is made while t is attached. The completing
     * write runs after detaching, with both the real and the virtual dataset.
     */
    public void completeSqlAutoFastPathWrite(String projectKey, String datasetName, String partition, String writeModeStr, String uniqueId) throws Exception {
        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
        checkDatasetPrivilege(datasetLoc.getFullName(), Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
        TransactionContext.attach(t);
        Dataset dataset;
        Dataset virtualDataset;
        try {
            dataset =  datasetAccessService.getMandatory(projectKey, datasetName);

            try (AbstractSQLTableDatasetHandler handler = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)){
                virtualDataset = new SQLViaCloudAutoFastPathBuilder(handler).makeVirtualDataset(uniqueId, true);
            }
        } finally {
            TransactionContext.detach(t);
        }

        datasetFastPathService.completeSqlAutoFastPathWrite(this.authCtx, dataset, virtualDataset, partition, writeModeStr);
    }

    /**
     * Iceberg counterpart of prepareSqlTableForWrite: a non-Iceberg dataset only logs a warning,
     * and the same partition and write-mode rules apply.
     */
    public void prepareIcebergTableForWrite(String projectKey, String datasetName, String partition, String writeModeStr, InfoMessage.InfoMessages messages) throws Exception {
        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
        checkDatasetPrivilege(datasetLoc.getFullName(), Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
        logger.info("Prepare Iceberg table for write " + datasetLoc.getFullName());
        TransactionContext.attach(t);
        try {
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
                if (datasetHandler instanceof IcebergDatasetHandler) {
                    PartitioningScheme partitioningSchema = dataset.getPartitioningSchema();
                    Partition targetPartition = PrepareWritePartitionHelper.getTargetPartitionForPrepareWrite(partitioningSchema, partition, writeModeStr);
                    ((IcebergDatasetHandler)datasetHandler).prepareTableForWrite(targetPartition, Output.WriteMode.valueOf(writeModeStr));
                } else {
                    logger.warnV("Dataset %s not a Iceberg dataset", datasetName);
                }
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Unlike the prepare methods, a dataset that is not SQL-query based is an
     * IllegalArgumentException here. Otherwise the query is expanded for the partition parsed
     * against the dataset's schema.
     */
    public String expandSQLQueryForPartition(String projectKey, String datasetName, String partition) throws Exception {
        AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName);
        checkDatasetPrivilege(datasetLoc.getFullName(), Privileges.DatasetLevelPrivilegeType.READ_DATA);
        logger.info("Expanding SQL query for partition " + datasetLoc.getFullName() + ": " + partition);
        TransactionContext.attach(t);
        try {
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            try (DatasetHandler datasetHandler = DatasetHandlerFactory.build(authCtx, dataset)) {
                if (!(datasetHandler instanceof AbstractSQLQueryDatasetHandler)) {
                    throw new IllegalArgumentException(String.format("Dataset %s not a SQL-query based dataset", datasetName));
                }
                Partition p = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(), partition);
                return ((AbstractSQLQueryDatasetHandler)datasetHandler).expandQueryForPartition(p);
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The endpoint location projectKey plus name is checked with the dataset read privilege
     * READ_DATA before the DAO read.
     */
    public StreamingEndpoint getStreamingEndpointConfig(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        String projectKey = req.getParameter("projectKey");
        String endpointName = req.getParameter("name");

        AnyLoc loc = new AnyLoc(projectKey, endpointName);
        checkDatasetReadPrivilege(loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
        TransactionContext.attach(t);
        try {
            return this.streamingEndpointsDAO.getMandatoryUnsafe(projectKey, endpointName);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * READ_SCHEMA on the full name is enough. The stored definition is fetched and only its schema
     * is returned.
     */
    public Schema getSchema(String fullDatasetName) throws Exception {
        checkDatasetReadPrivilege(fullDatasetName, Privileges.DatasetLevelPrivilegeType.READ_SCHEMA);
        logger.info("Reading schema of dataset " + fullDatasetName);
        TransactionContext.attach(t);
        try {
            SerializedDataset dataset = this.datasetsDAO.getMandatory(DatasetLocUtils.resolveFull(fullDatasetName));
            return dataset.getSchema();
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Returns the whole stored definition under READ_SCHEMA, the same privilege getSchema needs.
     */
    public SerializedDataset getDatasetSettings(String fullDatasetName) throws Exception {
        checkDatasetReadPrivilege(fullDatasetName, Privileges.DatasetLevelPrivilegeType.READ_SCHEMA);
        logger.info("Reading settings of dataset " + fullDatasetName);
        TransactionContext.attach(t);
        try {
            return this.datasetsDAO.getMandatoryUnsafe(DatasetLocUtils.resolveFull(fullDatasetName));
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Same sorted-id listing as listManagedFolderPartitions, applied to the dataset's handler
     * under READ_DATA.
     */
    public List<String> listPartitions(String fullDatasetName) throws Exception {
        checkDatasetReadPrivilege(fullDatasetName, Privileges.DatasetLevelPrivilegeType.READ_DATA);
        logger.info("Listing partitions of dataset " + fullDatasetName);
        TransactionContext.attach(t);
        try {
            Dataset dataset = this.datasetAccessService.getMandatory(DatasetLocUtils.resolveFull(fullDatasetName));
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, dataset)) {
                List<String> list = new ArrayList<>();
                for (Partition p : PartitioningUtils.sort(dh.listPartitions(), true)) {
                    list.add(p.id());
                }
                return list;
            }
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * getOrNull means an unknown dataset reaches the helper as null instead of failing the lookup
     * here. The helper runs after the transaction is detached.
     */
    public CodeBasedRecipeDatasetInfoHelper.LocationInfo getLocationInfo(String projectKey, String datasetName, boolean sensitiveInfo, String partition) throws Exception {
        checkDatasetReadPrivilege(new DatasetLocUtils.DatasetLoc(projectKey, datasetName), Privileges.DatasetLevelPrivilegeType.READ_METADATA);
        logger.info("Getting location info of dataset " + datasetName + " in project " + projectKey);
        TransactionContext.attach(t);
        Dataset dataset;
        try {
            dataset = datasetAccessService.getOrNull(projectKey, datasetName);
        } finally {
            TransactionContext.detach(t);
        }
        return new CodeBasedRecipeDatasetInfoHelper().getDatasetLocationInfo_NT(authCtx, dataset, sensitiveInfo, partition);
    }

    /**
     * usage is upper-cased before valueOf, so "read" and "READ" both select READ. An unknown value
     * throws before the privilege check runs.
     */
    public CodeBasedRecipeDatasetInfoHelper.DatasetFastPathFullInfo getFastPathInfo(String projectKey, String datasetName, String usage) throws Exception {
        CodeBasedRecipeDatasetInfoHelper.FastPathUsage fastPathUsage = CodeBasedRecipeDatasetInfoHelper.FastPathUsage.valueOf(usage.toUpperCase());
        checkDatasetReadPrivilege(DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName), Privileges.DatasetLevelPrivilegeType.READ_SCHEMA);
        logger.info("Getting fast-path info of dataset " + datasetName + " in project " + projectKey + " for " + usage);
        TransactionContext.attach(t);
        Dataset dataset;
        try {
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        } finally {
            TransactionContext.detach(t);
        }
        return new CodeBasedRecipeDatasetInfoHelper().getDatasetFastPathInfo_NT(authCtx, dataset, fastPathUsage);
    }
    
    /**
     * A blank partitions string gives an empty list; otherwise it must be a JSON array of ids such
     * as ["p1","p2"]. A blank writeModeStr defaults to OVERWRITE.
     */
    public CodeBasedRecipeDatasetInfoHelper.DatasetFastPathLocationInfo prepareFastPathLocationInfo(String projectKey, String datasetName, String uniqueId, String usage, String writeModeStr, String partitions) throws Exception {
        CodeBasedRecipeDatasetInfoHelper.FastPathUsage fastPathUsage = CodeBasedRecipeDatasetInfoHelper.FastPathUsage.valueOf(usage.toUpperCase());

        List<String> partitionIds = StringUtils.isNotBlank(partitions) ?  
                                    JSON.parse(partitions, new TypeToken<List<String>>(){}) 
                                    : List.of();
        Output.WriteMode writeMode = StringUtils.isNotBlank(writeModeStr) ? Output.WriteMode.valueOf(writeModeStr) : Output.WriteMode.OVERWRITE;
                
        TransactionContext.attach(t);
        Dataset dataset;
        try {
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            logger.info("Getting fast-path execution settings for " + usage);

            // The privileges depend on usage. READ needs READ_SCHEMA on the dataset. WRITE needs
            // READ_CONF on the project plus WRITE_DATA on the dataset. Any other usage value
            // passes this block without a check.
            if (fastPathUsage == CodeBasedRecipeDatasetInfoHelper.FastPathUsage.READ) {
                checkDatasetReadPrivilege(dataset.getDatasetLoc(), Privileges.DatasetLevelPrivilegeType.READ_SCHEMA);
            } else if (fastPathUsage == CodeBasedRecipeDatasetInfoHelper.FastPathUsage.WRITE) {
                checkProjectPrivilege(dataset.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                checkDatasetPrivilege(dataset.getFullName(), Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
            }

            // With a non-blank uniqueId, the dataset is replaced by its virtual dataset. The
            // connection check after detaching then applies to the virtual dataset's connection.
            if (StringUtils.isNotBlank(uniqueId)) {
                try (AbstractSQLTableDatasetHandler sqlHandler = (AbstractSQLTableDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)){
                    dataset = new SQLViaCloudAutoFastPathBuilder(sqlHandler).makeVirtualDataset(uniqueId, true);
                }
            }
        } finally {
            TransactionContext.detach(t);
        }

        // The connection must be both freely usable by the ticket user and have details readable
        // by them. Failing either throws DKUSecurityException before any fast-path info is
        // prepared.
        String connectionName = dataset.getParams().getConnection();
        DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
        if (conn.isFreelyUsableBy(authCtx) && conn.detailsReadableBy(authCtx))
            return datasetFastPathService.prepareFastPathLocationInfo(authCtx, dataset, fastPathUsage, partitionIds, writeMode);
        else
            throw new DKUSecurityException("Not allowed to access connection " + connectionName);
    }

    /**
     * Reads the feature config while t is attached.
     */
    public KernelGeneralSettingsService.FeatureConfig getDSSSettings() throws IOException {
        logger.info("Getting feature config");
        TransactionContext.attach(t);
        try {
            return kernelGeneralSettingsService.getFeatureConfig();
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * typed selects the typed map of resolved variables instead of the plain one. The same
     * resolved project variables serve both paths, and the result is traced as JSON.
     */
    public Object getResolvedProjectVariables(String projectKey, boolean typed) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting resolved variables for project " + projectKey);
        TransactionContext.attach(t);
        try {
            Object o = typed ?
                    this.variablesService.getForProject(projectKey).getAllVariablesTyped()
                    : this.variablesService.getForProject(projectKey).getAllVariables();
            logger.trace(() -> "getResolvedProjectVariables, result is: " + JSON.log(o));
            return o;
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Returns the project variables object from the variables service itself, not one of its
     * flattened maps.
     */
    public Object getContextProjectVariables(String projectKey) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting resolved variables for project " + projectKey);
        TransactionContext.attach(t);
        try {
            return this.variablesService.getForProject(projectKey);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Reads the project's local unresolved variables straight from t through the static
     * VariablesService helper.
     */
    public VariablesService.ProjectVariables getUnresolvedProjectVariables(String projectKey) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting variables for project " + projectKey);
        TransactionContext.attach(t);
        try {
            return VariablesService.readLocalUnresolvedProjectVariables(projectKey, t);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The local write into t comes first, with the false flag. The same object is then sent to the
     * backend while t is still attached; if that push throws, the local write has already
     * happened.
     */
    public void setProjectVariables(String projectKey, VariablesService.ProjectVariables pv) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        logger.info("Setting variables for project " + projectKey);
        TransactionContext.attach(t);
        try {
            VariablesService.writeLocalProjectVariables(projectKey, t, pv, false);
            propagateProjectVariablesToBackend(projectKey, pv);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The folder is looked up under the transaction and the handler is built after detaching. With
     * ignoreFlow and impersonation enabled, full ACLs are granted before the provider is
     * inspected. Only a LocalFSProvider is accepted, and any other provider raises
     * ERR_FOLDER_INVALID_CONFIG. The returned string is that provider's root.
     */
    public String getManagedFolderAccess(String projectKey, String lookup, boolean ignoreFlow) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting access for managed folder" + lookup + " in " + projectKey + " (ignore flow=" + ignoreFlow + ")");
        ManagedFolder mf;
        TransactionContext.attach(t);
        try {
            mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        } finally {
            TransactionContext.detach(t);
        }
        try (ManagedFolderHandler fh = mf.buildHandler(authCtx)) {
            if (ignoreFlow && impersonationResolverService.isEnabled()) {
                fh.grantFullACLs();
            }
            FSProvider provider = fh.getProvider();
            if (!(provider instanceof LocalFSProvider)) {
                throw new CodedException(ManagedFolderCodes.ERR_FOLDER_INVALID_CONFIG, "Direct access is only available for folders on a filesystem connection");
            }
            return ((LocalFSProvider) provider).getRoot();
        }
    }

    /**
     * Only the lookup runs under the transaction. The static helper builds the info afterwards,
     * with sensitiveInfo passed through.
     */
    public CodeBasedRecipeDatasetInfoHelper.LocationInfo getManagedFolderInfo(String projectKey, String lookup, boolean sensitiveInfo) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting infos for managed folder" + lookup + " in " + projectKey);
        ManagedFolder mf;
        TransactionContext.attach(t);
        try {
            mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        } finally {
            TransactionContext.detach(t);
        }
        return CodeBasedRecipeDatasetInfoHelper.getManagedFolderLocationInfo_NT(authCtx, mf, sensitiveInfo);
    }

    /**
     * Same shape for streaming endpoints: the endpoint is fetched by id under the transaction, and
     * the info is built afterwards.
     */
    public CodeBasedRecipeDatasetInfoHelper.LocationInfo getStreamingEndpointInfo(String projectKey, String id, boolean sensitiveInfo) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting infos for streaming endpoint" + id + " in " + projectKey);
        StreamingEndpoint se;
        TransactionContext.attach(t);
        try {
            se = streamingEndpointsDAO.getMandatoryUnsafe(projectKey, id);
        } finally {
            TransactionContext.detach(t);
        }
        return new CodeBasedRecipeDatasetInfoHelper().getStreamingEndpointLocationInfo_NT(authCtx, se, sensitiveInfo);
    }

    /**
     * The partition paths come from the managed-folder service after detaching, for the partition
     * string as given.
     */
    public CodeBasedRecipeDatasetInfoHelper.LocationInfo getManagedFolderPartitionInfo(String projectKey, String lookup, String partition) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting infos for managed folder" + lookup + " in " + projectKey);
        ManagedFolder mf;
        TransactionContext.attach(t);
        try {
            mf = kernelsManagedFolderService.lookupMandatoryUnsafe(projectKey, lookup);
        } finally {
            TransactionContext.detach(t);
        }
        return kernelsManagedFolderService.getPartitionPaths_NT(authCtx, mf, partition);
    }

    /**
     * The store is looked up under the transaction, and its location info is built afterwards by a
     * static helper.
     */
    public CodeBasedRecipeDatasetInfoHelper.LocationInfo getModelEvaluationStoreInfo(String projectKey, String lookup, boolean sensitiveInfo) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting infos for model evaluation store " + lookup + " in " + projectKey);
        ModelEvaluationStore mes;
        TransactionContext.attach(t);
        try {
            mes = this.kernelsModelEvaluationStoresService.lookupMandatoryUnsafe(projectKey, lookup);
        } finally {
            TransactionContext.detach(t);
        }
        return CodeBasedRecipeDatasetInfoHelper.getModelEvaluationStoreLocationInfo_NT(mes, sensitiveInfo);
    }

    /**
     * Uses getOrNull like getLocationInfo, but here the files-info helper runs while t is still
     * attached. The partitions list is passed through unchanged.
     */
    public CodeBasedRecipeDatasetInfoHelper.DatasetFilesInfo getFilesInfo(String projectKey, String datasetName, List<String> partitions) throws Exception {
        checkDatasetReadPrivilege(new DatasetLocUtils.DatasetLoc(projectKey, datasetName), Privileges.DatasetLevelPrivilegeType.READ_METADATA);
        logger.info("Getting location info of dataset " + datasetName + " in project " + projectKey);
        TransactionContext.attach(t);
        try {
            Dataset dataset = datasetAccessService.getOrNull(projectKey, datasetName);
            return CodeBasedRecipeDatasetInfoHelper.getDatasetFilesInfo(authCtx, dataset, partitions);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Metadata is read from the live dataset through DatasetInspector, under READ_METADATA on the
     * full name.
     */
    public ObjectCompleteMetadata getMetadata(String fullDatasetName) throws Exception {
        checkDatasetReadPrivilege(fullDatasetName, Privileges.DatasetLevelPrivilegeType.READ_METADATA);
        logger.info("Reading metadata of dataset " + fullDatasetName);
        TransactionContext.attach(t);
        try {
            Dataset dataset = this.datasetAccessService.getMandatory(DatasetLocUtils.resolveFull(fullDatasetName));
            return DatasetInspector.getMetadata(dataset);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The metadata is parsed, written locally with t's user, and then sent to the backend through
     * the session's own ticket service.
     */
    public void setMetadata(String fullDatasetName, String metadata) throws Exception {
        checkDatasetPrivilege(fullDatasetName, Privileges.DatasetLevelPrivilegeType.WRITE_METADATA);
        logger.info("Setting metadata of dataset " + fullDatasetName);
        TransactionContext.attach(t);
        try {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(fullDatasetName);
            ObjectCompleteMetadata parsed = JSON.parse(metadata, ObjectCompleteMetadata.class);
            datasetWritingService.writeDatasetMetadata(t.getUser(), loc, parsed);
            propagateMetadataToBackend(fullDatasetName, parsed);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The store is fetched by id under READ_CONF on its project, and its evaluations are listed
     * while t is attached.
     */
    public List<AbstractModelEvaluation> getModelEvaluationStoreRuns(String projectKey, String id) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("List runs for model evaluation store " + projectKey + "." + id);
        TransactionContext.attach(t);
        try {
            ModelEvaluationStore mes = this.kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, id);
            return kernelsModelEvaluationStoresService.listEvaluations(mes);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Returns the sample schema of one evaluation in the store, under the same READ_CONF check.
     */
    public Schema getModelEvaluationStoreSampleSchema(String projectKey, String id, String evaluationId) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("List runs for model evaluation store " + projectKey + "." + id);
        TransactionContext.attach(t);
        try {
            ModelEvaluationStore mes = this.kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, id);
            return evaluationSamplingService.getSampleSchema(mes, evaluationId);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * The store is passed to the sampling service as a DatasetLoc built from projectKey and id.
     * The sample is streamed into the response while t is still attached, unlike the dataset
     * reads, which stream after detaching.
     */
    public void getModelEvaluationStoreSample(String projectKey, String id, String evaluationId,
                                              String script, String requestedOutputSchema, String contextProjectKey,
                                              HttpServletResponse resp) throws Exception {
        checkProjectPrivilege(projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        logger.info("Getting sample for model evaluation store " + projectKey + "." + id + " evaluationId=" + evaluationId);
        TransactionContext.attach(t);
        try {
            evaluationSamplingService.streamSample(getAuthCtx(), projectKey,
                    new DatasetLocUtils.DatasetLoc(projectKey, id),
                    evaluationId, script, requestedOutputSchema, contextProjectKey, resp);
        } finally {
            TransactionContext.detach(t);
        }
    }


    /**
     * Blank keys and a closed session, where ticket is null, both give false. Otherwise the key
     * must equal the ticket secret exactly, as String.equals.
     */
    public boolean authenticates(String receivedApiKey) {
        if (StringUtils.isBlank(receivedApiKey)) return false;
        if (this.ticket == null) return false;
        return receivedApiKey.equals(this.ticket.getSecret());
    }

    /**
     * Returns the live session transaction, which is null after close.
     */
    public RWTransaction getTransactionRef() {
        return t;
    }

    /**
     * The bean is unregistered only while a ticket is held. A failure in closing the ticket
     * service or unregistering is logged and swallowed, and the fields are cleared either way, so
     * a second close skips this block. The transaction is closed last.
     */
    public void close() {
        if (ticket != null) {
            try {
                ticketService.close();
                SpringUtils.getInstance().unregisterSingletonBean(APITicketService.class);
            } catch (Exception ex) {
                logger.warn("Failed to unregister the API ticket service");
            }
            ticketService = null;
            ticket = null;
        }
        if (t != null) {
            t.close();
            t = null;
        }
    }

    /**
     * Same grant-cache pattern with a dataset prefix: WRITE_SCHEMA on PROJ.ds gives
     * dataset::WRITE_SCHEMA::PROJ.ds. The reply is read as Void, so the grant is cached whenever
     * postFormToJSON returns without throwing.
     */
    private void checkDatasetPrivilege(String datasetFullName, Privileges.DatasetLevelPrivilegeType privilege) throws Exception {
        String grant = "dataset::" + privilege.toString() + "::" + datasetFullName;
        synchronized (this) {
            if (cachedGrants.contains(grant)){
                logger.info("Using cached grant: " + grant);
                return;
            }
        }

        logger.info("Trying to obtain grant: " + grant);
        APITicketService apiTicketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
        try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket();
             TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-dataset-privilege", Void.class,
                    "datasetFullName", datasetFullName,
                    "privilege", privilege.toString());
        }
        synchronized (this) {
            cachedGrants.add(grant);
        }
    }

    /**
     * Overload for callers holding a DatasetLoc or AnyLoc; it checks under the location's full
     * name.
     */
    protected void checkDatasetReadPrivilege(AnyLoc loc, Privileges.DatasetLevelPrivilegeType privilege) throws Exception {
        checkDatasetReadPrivilege(loc.getFullName(), privilege);
    }

    /**
     * Uses its own datasetread prefix and endpoint. A READ_DATA grant cached here does not satisfy
     * checkDatasetPrivilege with the same type, which caches under the dataset prefix.
     */
    private void checkDatasetReadPrivilege(String datasetFullName, Privileges.DatasetLevelPrivilegeType privilege)
            throws Exception {
        String grant = "datasetread::" + privilege.toString() + "::" + datasetFullName;
        synchronized (this) {
            if (cachedGrants.contains(grant)) {
                logger.info("Using cached grant: " + grant);
                return;
            }
        }

        logger.info("Trying to obtain grant: " + grant);
        APITicketService apiTicketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
        try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket();
             TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-dataset-read-privilege", Void.class,
                "datasetFullName", datasetFullName,
                "privilege", privilege.toString());
        }
        synchronized (this) {
            cachedGrants.add(grant);
        }
    }

    /**
     * The key joins the object's full name with contextProjectKey, so the same object used from
     * two context projects is checked twice. The whole ref is posted as a form value.
     */
    protected void checkTaggableObjectReadUsePrivilege(TaggableObjectsService.TaggableObjectRef taggableObjectRef, String contextProjectKey) throws Exception {
        String grant = "objectreaduse::" + taggableObjectRef.getLoc().getFullName() + "::" + contextProjectKey;
        synchronized (this) {
            if (cachedGrants.contains(grant)) {
                logger.info("Using cached grant: " + grant);
                return;
            }
        }

        logger.info("Trying to obtain grant: " + grant);
        APITicketService apiTicketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
        try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket();
             TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-taggable-object-read-use-privilege", Void.class,
                    "taggableObjectRef", taggableObjectRef,
                    "contextProjectKey", contextProjectKey);
        }
        synchronized (this) {
            cachedGrants.add(grant);
        }
    }

    /**
     * Project-level grants use the project prefix. For example, READ_CONF on P caches
     * project::READ_CONF::P, and later READ_CONF checks for P in this session skip the backend
     * call.
     */
    protected void checkProjectPrivilege(String projectKey, Privileges.ProjectLevelPrivilegeType privilege) throws Exception {
        String grant = "project::" + privilege.toString() + "::" + projectKey;
        synchronized (this) {
            if (cachedGrants.contains(grant)){
                logger.info("Using cached grant: " + grant);
                return;
            }
        }

        logger.info("Trying to obtain grant: " + grant);
        APITicketService apiTicketService = (APITicketService) SpringUtils.getBean(APITicketService.class);

        try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket(); TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-project-privilege", Void.class,
                "projectKey", projectKey,
                "privilege", privilege.toString());
        }
        synchronized (this) {
            cachedGrants.add(grant);
        }
    }

    /**
     * Static, so the ticket service is reached through the registered bean. projectKey is appended
     * to the query string as it is, and the variables travel as a JSON entity body.
     */
    private static void propagateProjectVariablesToBackend(String projectKey, VariablesService.ProjectVariables pv) throws Exception {
        logger.info("Propagating new project variables to backend");
        APITicketService apiTicketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
        try (APITicketService.TicketUsage tu = apiTicketService.getAndUseSingleTicket();
                TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            HttpEntity entity = JSON.toHttpEntity(pv);
            String url = "/dip/api/tintercom/variables/set-for-project?projectKey=" + projectKey;
            apiClient.postAnyToJSON(url, Void.class, entity);
        }
    }

    /**
     * The target depends on the process type. In a CDE process the CDEProcessUtils client and a
     * path without the backend API prefix are used; otherwise the backend client with the session
     * ticket is used. The supplier defers client creation so only the chosen client is built, but
     * a ticket usage is acquired in both cases.
     */
    public static void propagateSchemaToJekOrBackend(String fullName, Schema newSchema) throws Exception {
        APITicketService ticketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
        try(APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket()) {
            Supplier<TicketBasedIntercomAPIClient> apiClientSupplier;
            String url;
            if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.CDE) {
                logger.info("Propagating new schema of " + fullName + " to jek");
                apiClientSupplier = () -> CDEProcessUtils.newIntercomAPIClient();
                url = "/tintercom/datasets/set-schema";
            } else {
                logger.info("Propagating new schema of " + fullName + " to backend");
                apiClientSupplier = () -> backendIntercomAPIClient(tu);
                url = "/dip/api/tintercom/datasets/set-schema";
            }

            try (TicketBasedIntercomAPIClient apiClient = apiClientSupplier.get()) {
                apiClient.postFormToJSON(url, Void.class,
                    "fullDatasetName", fullName,
                    "schemaData", JSON.json(newSchema),
                    "dropAndCreate", "false");
            }
        }
    }

    /**
     * Uses the session's own ticketService field instead of the bean lookup. It posts through the
     * string-returning variant, whose reply is not used.
     */
    private void propagateMetadataToBackend(String fullName, ObjectCompleteMetadata newMeta) throws Exception {
        try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket(); TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            apiClient.postFormToStringV("/dip/api/tintercom/datasets/write-metadata",
                                                      "fullDatasetName", fullName,
                                                      "metadata", JSON.json(newMeta));
        }
    }

    /**
     * Backend-only counterpart of propagateSchemaToJekOrBackend: there is no CDE branch, and only
     * the full id and schema JSON are sent.
     */
    public static void propagateStreamingEndpointSchemaToBackend(String fullName, Schema newSchema) throws Exception {
        logger.info("Propagating new schema of " + fullName + " to backend");
        APITicketService ticketService = (APITicketService) SpringUtils.getBean(APITicketService.class);
        try(APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                TicketBasedIntercomAPIClient apiClient = backendIntercomAPIClient(tu)) {
            apiClient.postFormToJSON("/dip/api/tintercom/streaming-endpoints/set-schema", Void.class,
                    "streamingEndpointFullId", fullName,
                    "schemaData", JSON.json(newSchema));
        }
    }

    /**
     * The endpoint and its pusher, built with the false flag, are created while t is attached.
     * Streaming to the response runs after detaching.
     */
    public void streamEndpointToHttp(String projectKey, String name,
            KernelStreamingEndpointService.StreamingEndpointStreamingRequestSettings settings,
            HttpServletResponse resp) throws IOException, Exception {
        StreamingEndpoint se;
        StreamingEndpointSimplePusher driver;
        TransactionContext.attach(t);
        try {
            se = streamingEndpointsDAO.getMandatoryUnsafe(projectKey, name);
            driver = new StreamingEndpointSimplePusherFactory().build(authCtx, se, false);
        } finally {
            TransactionContext.detach(t);
        }
        kernelStreamingEndpointService.streamEndpointToHttp(resp, settings, se, driver);
    }
    
    /**
     * Resources are collected into a temporary directory held by AutoDelete for the duration of
     * the block. On success the response is a zip attachment named after the recipe, so recipe r1
     * downloads as r1.zip. Failures inside the block are logged and reported as status 204 with
     * the message text instead of being thrown.
     */
    public void collectShakerResources(HttpServletResponse resp, String projectKey, String recipeName) throws IOException {
        TransactionContext.attach(t);
        try {
            ShakerStandaloneResourceCollector collector = new ShakerStandaloneResourceCollector(authCtx, projectKey, recipeName);
            try (AutoDelete tmpDir = collector.collectResources()) {
                resp.setContentType("application/zip");
                resp.setHeader("Content-Disposition", "attachment; filename=\"" + recipeName + ".zip\"");
                resp.setStatus(HttpServletResponse.SC_OK);
                ZipUnzipDir.zipDirectoryToStream(tmpDir, new BufferedOutputStream(resp.getOutputStream()));
            } catch (Exception e) {
                logger.error("Failed to gather resources for shaker", e);
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                resp.getWriter().write("Failed to gather resources for shaker: " + ExceptionUtils.getMessageWithCauses(e));
            }
        } finally {
            TransactionContext.detach(t);
        }
    }


    /**
     * Runs in three steps. First the connection is resolved under the transaction, taken from a
     * dataset when findConnectionFromDataset is set. Then the direct-use policy hook is asked on
     * the local host with this session's ticket. Finally the query starts, which happens only if
     * the hook call returns normally.
     */
    public SQLQueryStreamService.SQLStreamingSessionInfo startStreamingSQLQuery(String connectionOrDatasetName, boolean findConnectionFromDataset, String projectKey, String dbType, String query, String preQueries, String postQueries, String scriptSteps, String scriptInputSchema, String scriptOutputSchema, String scriptReportLocation, String extraConf, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) throws Exception {
        AbstractSQLConnection connection;
        TransactionContext.attach(t);
        try {
            connection = sqlQueryStreamService.getConnectionForStreaming(authCtx, connectionOrDatasetName, findConnectionFromDataset, dbType, this.datasetsDAO);
        } finally {
            TransactionContext.detach(t);
        }

        try (APITicketService.TicketUsage tu = this.ticketService.getAndUseSingleTicket();
                TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
            apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-sql-connection-direct-use-policy-hook", Void.class, "projectKey", projectKey, "connection", connection.name);
        } catch (IOException | DKUSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
        }

        return sqlQueryStreamService.startStreamingSQLQuery(connection, query, preQueries, postQueries, extraConf, scriptSteps, scriptInputSchema, scriptOutputSchema, scriptReportLocation, authCtx, datetimenotzReadMode, dateonlyReadMode, projectKey);
    }

    /**
     * format and the parsed formatParams are combined into a FormatDef before the query identified
     * by queryId is streamed.
     */
    public void streamSQLQuery(HttpServletResponse resp, String queryId, String format, String formatParams) throws Exception {
        DatasetReadAPIUtils.FormatDef formatDef = DatasetReadAPIUtils.getFormatDef(format, DatasetReadAPIUtils.formatParamsFromString(formatParams));
        sqlQueryStreamService.streamSQLQuery(resp, this.authCtx, queryId, formatDef);
    }

    public void verifySQLQuery(String queryId) throws Exception {
        sqlQueryStreamService.verifySQLQuery(queryId);
    }

    /**
     * The worker pool is resolved for the session authCtx on each call; no transaction is
     * attached.
     */
    public WorkerInfos requestWorker(String workerPoolId, String workerId) throws IOException, DKUSecurityException, CodedException {
        return this.workerService.getWorkerPool(authCtx, workerPoolId).requestWorker(workerId);
    }

    public void releaseWorker(String workerPoolId, String workerId) throws DKUSecurityException {
        this.workerService.getWorkerPool(authCtx, workerPoolId).releaseWorker(workerId);
    }

    /**
     * The backend port is read from the DKU_BACKEND_PORT environment variable on every call, and
     * Integer.parseInt throws NumberFormatException when it is unset or not a number. For example,
     * "10001" gives a client for http on the loopback address at port 10001, authenticated by the
     * ticket usage's secret.
     */
    public static TicketBasedIntercomAPIClient backendIntercomAPIClient(APITicketService.TicketUsage tu) {
        int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
        return new TicketBasedIntercomAPIClient("http://127.0.0.1:" + backendPort, null, tu.getTicket().getSecret());
    }

    /**
     * Grants already confirmed in this session, keyed as prefix::privilege::name, and read and
     * written only under synchronized(this). Entries are added but never removed here, so a grant
     * holds for the session's lifetime.
     */
    private final Set<String> cachedGrants = new HashSet<>();

    /**
     * A call is accepted only when the registry entry for the id is a CDE execution whose secret
     * id matches the given one. A blank id raises DSSInternalErrorException; a wrong type or
     * secret raises SecurityException.
     */
    public void ensureCDEOrigin(String executionId, String executionSecretId) {
        RemoteRunsRegistry.Execution execution = RemoteRunsRegistry.get(executionId);
        if (StringUtils.isBlank(executionId)) {
            throw new DSSInternalErrorException("Missing execution context");
        }
        if (execution.type != RemoteRunsRegistry.ExecutionType.CDE) {
            throw new SecurityException("Wrong execution context type: " + execution.type);
        }
        if (!StringUtils.equals(executionSecretId, execution.secretId)) {
            throw new SecurityException("Wrong execution secret id");
        }
    }

    /**
     * Requires CDE origin, then builds a filesystem provider. A blank connection name uses an
     * ad-hoc FsConnection rooted at "/"; otherwise the named Filesystem connection is resolved for
     * remote access. For example, "${dip.home}/x" becomes the application folder's absolute path
     * followed by "/x".
     */
    protected FSProvider getFSProvider(String connectionName, String executionId, String executionSecretId, String rootPath)
            throws IOException, CodedException, DKUSecurityException {
        ensureCDEOrigin(executionId, executionSecretId);

        FSProviderConnectionFactory connectionFactory = new FSProviderConnectionFactory();

        DSSConnection connection;
        if (StringUtils.isBlank(connectionName)) {
            connection = new FsConnection();
            ((FsConnection)connection).params.root = "/";
        } else {
            connection = connectionFactory.getConnectionForProvider("Filesystem", authCtx, connectionName, "remote access");
        }

        logger.info("Create provider for remote access with path " + rootPath);
        // only a few macros are expanded in the requested root path
        if (rootPath != null && rootPath.contains("${dip.home}")) {
            rootPath = rootPath.replace("${dip.home}", ApplicationConfigurator.getFile().getAbsolutePath());
        } else if (rootPath != null && rootPath.contains("${dku.install.dir.plugins}")) {
            rootPath = rootPath.replace("${dku.install.dir.plugins}", ApplicationConfigurator.getPreInstalledPluginsFolder().getAbsolutePath());
        }

        return FSProviderFactory.getProvider("Filesystem", authCtx, null, null, rootPath, connection);
    }

    /**
     * CDE origin is checked before the transaction is attached, and the credential request is
     * resolved for the session authCtx.
     */
    public Object getPluginFullyResolvedCredentials(String executionId, String executionSecretId, String name, String label, PluginCredentialRequestService.PluginCredentialRequestInfo credentialRequestInfo) throws IOException, DKUSecurityException {
        ensureCDEOrigin(executionId, executionSecretId);
        TransactionContext.attach(t);
        try {
            return PluginConfigUtils.getFullyResolvedCredentials(authCtx, name, label, credentialRequestInfo);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * An execution id makes the CDE origin check replace the readability check. Without one, the
     * connection details must be readable unless SparkJobExecEnv allows insecure access. Secrets
     * are marked VISIBLE only on that second path.
     */
    public Object getFullyResolvedCredentials(String connectionName, String projectKey, String executionId, String executionSecretId, boolean useTokenCache) throws IOException, DKUSecurityException, SQLException {
        TransactionContext.attach(t);
        try {
            DSSConnection conn = this.connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            boolean detailsReadable = conn.detailsReadableBy(authCtx);
            if (StringUtils.isNotBlank(executionId)) {
                ensureCDEOrigin(executionId, executionSecretId);
            } else if (!detailsReadable && !SparkJobExecEnv.allowInsecureAccessToConnection()) {
                throw new DKUSecurityException("Not allowed to access connection " + connectionName);
            }

            ConnectionWithBasicCredential.CredentialResolutionContext resolutionCtx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey)
                    .withUseTokenCache(useTokenCache);
            if (StringUtils.isBlank(executionId)) {
                resolutionCtx.withSecretVisibility(DKUSecretAccessCtx.SecretVisibility.VISIBLE);
            }
            return conn.getFullyResolvedCredentials(resolutionCtx, Object.class);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Both connections are fetched before any check, so an unknown name in either fails first.
     * conn follows the same access rules as in getFullyResolvedCredentials. onBehalf must be an
     * IcebergConnection, which wraps conn's raw credentials into its load-credentials response.
     */
    public Object refreshAccessTokenForIceberg(String connectionName, String projectKey, String executionId, String executionSecretId, boolean useTokenCache, String onBehalf) throws IOException, DKUSecurityException, SQLException {
        TransactionContext.attach(t);
        try {
            DSSConnection conn = this.connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            DSSConnection onBehalfConn = this.connectionsDAO.getMandatoryConnection(authCtx, onBehalf);


            boolean detailsReadable = conn.detailsReadableBy(authCtx);
            if (StringUtils.isNotBlank(executionId)) {
                ensureCDEOrigin(executionId, executionSecretId);
            } else if (!detailsReadable && !SparkJobExecEnv.allowInsecureAccessToConnection()) {
                throw new DKUSecurityException("Not allowed to access connection " + connectionName);
            }

            if (!(onBehalfConn instanceof IcebergConnection)) {
                throw new DKUSecurityException("Unexpected connection to fetch credentials on behalf of: " + onBehalfConn.getClass().getCanonicalName());
            }

            ConnectionWithBasicCredential.CredentialResolutionContext resolutionCtx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey)
                    .withUseTokenCache(useTokenCache);
            if (StringUtils.isBlank(executionId)) {
                resolutionCtx.withSecretVisibility(DKUSecretAccessCtx.SecretVisibility.VISIBLE);
            }

            Object rawCreds = conn.getFullyResolvedCredentials(resolutionCtx, Object.class);
            return ((IcebergConnection) onBehalfConn).makeLoadCredentialsResponse(resolutionCtx, rawCreds, conn);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * After the CDE origin check, returns serializable credentials read from the environment for
     * the given credential type.
     */
    public GoogleCredentialsBuilder.SerializableGoogleCredentials getDefaultGoogleCredentials(String executionId, String executionSecretId, String credentialType) throws IOException {
        ensureCDEOrigin(executionId, executionSecretId);

        TransactionContext.attach(t);
        try {
            return GoogleCredentialsBuilder.getSerializableCredentialFromEnvironment(credentialType);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * After the CDE origin check, returns serializable credentials loaded from the given path for
     * the given credential type.
     */
    public GoogleCredentialsBuilder.SerializableGoogleCredentials getFileGoogleCredentials(String executionId, String executionSecretId, String path, String credentialType) throws IOException {
        ensureCDEOrigin(executionId, executionSecretId);

        TransactionContext.attach(t);
        try {
            return GoogleCredentialsBuilder.getSerializableCredentialFromPath(path, credentialType);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Access follows the same execution-id or readable-details rule. The connection must implement
     * ConnectionWithGoogleAuthCredentials for the cast below to work.
     */
    public long getPrivateKeyLastModified(String connectionName, String executionId, String executionSecretId) throws IOException, DKUSecurityException {
        TransactionContext.attach(t);
        try {
            DSSConnection conn = this.connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (StringUtils.isNotBlank(executionId)) {
                ensureCDEOrigin(executionId, executionSecretId);
            } else if (!conn.detailsReadableBy(authCtx) && !SparkJobExecEnv.allowInsecureAccessToConnection()) {
                throw new DKUSecurityException("Not allowed to access connection " + connectionName);
            }

            String currentKeyPath = ((ConnectionWithGoogleAuthCredentials) conn).getPrivateKeyPathOrNull();
            long lastModified;
            // Returns 0 when no key path is configured or the file is missing; otherwise it
            // returns File.lastModified in milliseconds since the epoch.
            if (StringUtils.isBlank(currentKeyPath)) {
                lastModified = 0L;
            } else {
                File currentKey = new File(currentKeyPath);
                if (currentKey.exists()) {
                    lastModified = currentKey.lastModified();
                } else {
                    lastModified = 0L;
                }
            }
            return lastModified;
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * With an execution id, only CDE origin is checked. Without one, a connection name is required
     * and its details must be readable unless Spark allows insecure access. In every case the
     * token comes from the metadata server, not from the connection.
     */
    public GoogleCredentialCache.RawTokenResponse refreshGoogleCredentialAccessToken(String connectionName, String executionId, String executionSecretId) throws IOException, DKUSecurityException {
        TransactionContext.attach(t);

        try {
            if (StringUtils.isNotBlank(executionId)) {
                ensureCDEOrigin(executionId, executionSecretId);
            } else if (StringUtils.isBlank(connectionName)) {
                throw new DKUSecurityException("Not allowed to get default credentials without referring connection");
            } else {
                DSSConnection conn = this.connectionsDAO.getMandatoryConnection(authCtx, connectionName);
                if (!conn.detailsReadableBy(authCtx) && !SparkJobExecEnv.allowInsecureAccessToConnection()) {
                    throw new DKUSecurityException("Not allowed to access connection " + connectionName);
                }
            }

            return GoogleCredentialCache.getTokenFromMetadataServer();
        } finally {
            TransactionContext.detach(t);
        }

    }

    /**
     * Claims, scopes and tenant from the caller form the TokenRequestContext. The token is fetched
     * synchronously from the default Azure credential built with the connection's proxy settings,
     * and an authentication failure becomes IOException.
     */
    public ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials refreshAzureCredentialAccessToken(String connectionName, String executionId, String executionSecretId, String claims, List<String> scopes, String tenantId) throws IOException, DKUSecurityException {
        TransactionContext.attach(t);

        try {
            DSSConnection conn = this.connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            if (StringUtils.isNotBlank(executionId)) {
                ensureCDEOrigin(executionId, executionSecretId);
            } else if (!conn.detailsReadableBy(authCtx) && !SparkJobExecEnv.allowInsecureAccessToConnection()) {
                throw new DKUSecurityException("Not allowed to access connection " + connectionName);
            }

            TokenRequestContext requestCtx = new TokenRequestContext();
            requestCtx.setClaims(claims);
            requestCtx.setScopes(scopes);
            requestCtx.setTenantId(tenantId);
            AccessToken accessToken;
            try {
                accessToken = ConnectionWithAzureAuthCredentials.getDefaultAzureCredential(conn.getProxySettings()).getTokenSync(requestCtx);
            } catch (ServerAuthenticationFailure e) {
                throw new IOException("Unable to get access token", e);
            }

            return ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.fromEnvironmentToken(accessToken);
        } finally {
            TransactionContext.detach(t);
        }
    }

    /**
     * Shared by the instance and static methods, including the static propagation helpers.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.job.slave");

}
