/*
 * Serves the HTTP endpoints behind a dataset's explore view: the saved script and explore
 * settings, the script of a streaming-endpoint capture, plugin chart webapps, per-column schema
 * edits, chart engine availability and saved interactive search queries. Most handlers open a read
 * or UI write transaction, validate parameters, check a project privilege, then read or write
 * through an injected service, committing with a message before the transaction closes. Responses
 * are usually written with writeJSON after the transaction is closed, so the transaction only
 * covers lookup and persistence. Storage-type changes are a two-call protocol: the impact endpoint
 * proposes SetStorageTypeAction ids, and the set endpoint receives the chosen ids and runs them
 * after its commit.
 */
package com.daltetra.dip.server.controllers;

import static org.springframework.http.HttpStatus.NO_CONTENT;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.EngineNotAvailableException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.pivot.backend.EngineSelector;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.ProjectScopePublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.DatasetExploreSettings.ElasticSearchSavedQuery;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.WebAppsService.WebAppCreateResponse;
import com.daltetra.dip.webapps.WebAppsService.WebAppSaveResponse;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance.BackendState;
import com.daltetra.dip.webapps.backend.WebAppBackendsManager;
import com.daltetra.dip.webapps.plugins.CustomWebAppsService;
import com.daltetra.dip.webapps.plugins.LoadedCustomWebApp;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Holds no request state of its own; every handler gets its inputs from request parameters and its
 * collaborators from the injected fields below, so handlers can run concurrently without sharing
 * mutable controller data.
 */
@Controller
public class ShakerScriptsCRUDController extends DIPInternalControllerBase {

    static {
        // Runs once when the controller class is initialized, so ScriptStep's class setup has
        // happened before any handler parses a SerializedShakerScript from JSON.
        ScriptStep.loadClass();
    }

    @Autowired private ProjectsService projectsService;
    @Autowired private UIAuthService authService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ExploresService exploresService;
    @Autowired private DatasetSaveService saveService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private CustomWebAppsService customWebAppsService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private WebAppBackendsManager webAppBackendsManager;
    @Autowired private VariablesService variablesService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    /**
     * Category logger used by the plugin chart and storage-type handlers to trace reuse decisions
     * and destructive data actions.
     */
    private static final Logger logger = Logger.getLogger("dku.datasets.explore.controller");
    
    @AuditedCall(value = {"msgType", "dataset-explore-read-meta", "projectKey", "${projectKey}", "datasetRef", "${datasetSmartName}"})
    @RequestMapping("/api/explores/get-script")
    public void getScriptOnly(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,
                    @RequestParam String datasetSmartName
                    ) throws Exception {
        
        // Declared outside the try so the script can be written after the read transaction has
        // closed.
        SerializedShakerScript scriptToSend;
        try (Transaction t = transactionService.beginRead()) {            
            checkNotEmpty(projectKey);
            checkNotEmpty(datasetSmartName);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Only the script part of the explore settings is returned; the rest of
            // DatasetExploreSettings stays on the server.
            scriptToSend = exploresService.get(projectKey, datasetSmartName).script;
        }
        writeJSON(resp, scriptToSend);
    }
    
    @AuditedCall(value = {"msgType", "dataset-explore-save-meta", "projectKey", "${projectKey}", "datasetRef", "${datasetSmartName}"})
    @RequestMapping(value = "/api/explores/save-script", method = RequestMethod.POST)
    public void saveScriptOnly(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,
                    @RequestParam String datasetSmartName,
                    @RequestParam String script
                    ) throws Exception {

        // Parameter and permission checks run inside the write transaction, so a failing check
        // closes it before anything is saved or committed.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            checkNotEmpty(projectKey);
            checkNotEmpty(datasetSmartName);
            checkNotEmpty(script);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            
            // Load-modify-save: the stored settings are fetched and only their script is replaced,
            // so every other explore setting survives this call, unlike /api/explores/save which
            // replaces the whole object.
            DatasetExploreSettings old = exploresService.get(projectKey, datasetSmartName);
            // A script that does not parse as SerializedShakerScript throws here, before save,
            // leaving the stored settings untouched.
            old.script = JSON.parse(script, SerializedShakerScript.class);
            
            exploresService.save(projectKey, datasetSmartName, old);
            // The commit message names the dataset so the change can be recognised in the project
            // history.
            t.commit("Saved explore settings of " + datasetSmartName, 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }
 

    @AuditedCall(value = {"msgType", "dataset-explore-read-meta", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping("/api/explores/get-capture-script")
    public void getCaptureScriptOnly(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,
                    @RequestParam String streamingEndpointId
                    ) throws Exception {
        
        SerializedShakerScript scriptToSend;
        // Same flow as getScriptOnly, but keyed by a streaming endpoint id and read through the
        // capture settings store.
        try (Transaction t = transactionService.beginRead()) {            
            checkNotEmpty(projectKey);
            checkNotEmpty(streamingEndpointId);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // getCapture returns the same DatasetExploreSettings type as get, so capture and
            // dataset scripts share one shape.
            scriptToSend = exploresService.getCapture(projectKey, streamingEndpointId).script;
        }
        writeJSON(resp, scriptToSend);
    }
    
    @AuditedCall(value = {"msgType", "dataset-explore-save-meta", "projectKey", "${projectKey}", "streamingEndpointId", "${streamingEndpointId}"})
    @RequestMapping(value = "/api/explores/save-capture-script", method = RequestMethod.POST)
    public void saveCaptureScriptOnly(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,
                    @RequestParam String streamingEndpointId,
                    @RequestParam String script
                    ) throws Exception {

        // Capture counterpart of saveScriptOnly: same validation order, same load-modify-save,
        // stored through saveCapture.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            checkNotEmpty(projectKey);
            checkNotEmpty(streamingEndpointId);
            checkNotEmpty(script);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            
            // Reuses the existing capture settings so that only the script field changes.
            DatasetExploreSettings old = exploresService.getCapture(projectKey, streamingEndpointId);
            old.script = JSON.parse(script, SerializedShakerScript.class);
            
            exploresService.saveCapture(projectKey, streamingEndpointId, old);
            t.commit("Saved explore capture settings of " + streamingEndpointId, 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }
    
    @AuditedCall(value = {"msgType", "dataset-explore-read-meta", "projectKey", "${projectKey}", "datasetRef", "${datasetSmartName}"})
    @RequestMapping("/api/explores/get")
    public void get(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,
                    @RequestParam String datasetSmartName
                    ) throws Exception {
        
        // The ref is built from the smart name before any transaction, because the permission
        // check below works on a SmartObjectRef rather than on the raw name.
        SmartObjectRef ref = SmartObjectRef.fromSmartName(TaggableType.DATASET, datasetSmartName); 

        DatasetExploreSettings settings;
        try (Transaction t = transactionService.beginRead()) {
            checkNotEmpty(projectKey);
            checkNotEmpty(datasetSmartName);
            // Uses the dashboard-read check on the dataset ref instead of the READ_CONF check used
            // by get-script, so the full settings are gated differently from the script-only read.
            projectsService.failIfNoDashboardReadPermission(req, ref, projectKey);
            settings = exploresService.get(projectKey, datasetSmartName);
        }
        // Serialised outside the transaction, from the object loaded inside it.
        writeJSON(resp, settings);
    }
    
    @AuditedCall(value = {"msgType", "dataset-explore-save-meta", "projectKey", "${projectKey}", "datasetRef", "${datasetSmartName}"})
    @RequestMapping(value = "/api/explores/save", method = RequestMethod.POST)
    public void save(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,
                    @RequestParam String datasetSmartName,
                    @RequestParam String data
                    ) throws Exception {

        // Unlike saveScriptOnly, nothing is loaded first: the posted JSON becomes the complete new
        // settings object.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            checkNotEmpty(projectKey);
            checkNotEmpty(datasetSmartName);
            checkNotEmpty(data);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            
            // Any field missing from the posted data is whatever the JSON parser leaves for
            // DatasetExploreSettings, since no stored value is merged in.
            DatasetExploreSettings d = JSON.parse(data, DatasetExploreSettings.class);
            
            exploresService.save(projectKey, datasetSmartName, d);
            t.commit("Saved explore settings of " + datasetSmartName, 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }
    
    @AuditedCall(value = {"msgType", "dataset-explore-get-options", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/explores/list-plugin-chart-descs", method = RequestMethod.GET)
    public void listPluginChartDescs(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey
        ) throws Exception {
        
        // The transaction spans only the permission check; the plugin list itself comes from
        // customWebAppsService and is built after it closes.
        try (Transaction t = transactionService.beginRead()) {
            checkNotEmpty(projectKey);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            
        }
        // Collects only the loaded custom webapps that declare a chart descriptor; webapps without
        // one are not chart plugins for this view.
        List<LoadedCustomWebApp> ret = Lists.newArrayList();
        for (LoadedCustomWebApp loaded : customWebAppsService.list()) {
            if (loaded.desc.chart != null) {
                ret.add(loaded);
            }
        }
        writeJSON(resp, ret);
    }

    
    @AuditedCall(value = {"msgType", "dataset-explore-chart", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/api/explores/get-or-create-plugin-chart", method = RequestMethod.POST)
    public void getOrCreatePluginChart(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam String projectKey,
                    @RequestParam String datasetSmartName,
                    @RequestParam ChartDef chartDef,
                    @RequestParam(required = false) String webAppId) throws Exception {
        
        WebApp wa = null;
        // The chart definition is turned into a webapp config object that serves both as the key
        // for finding a reusable webapp and as the config of a newly created one.
        JsonObject webAppConfig = JSON.toJsonObject(chartDef);
        // Marker property added to the config; it is part of what getReusableOrNull receives when
        // matching candidates.
        webAppConfig.addProperty("$isChartDef", true);
        
        // True only for users holding WRITE_CONF; it is passed to getState and onSave_NT, which
        // decide with it whether the backend future id stays in the response.
        boolean keepFutureIdInResponse = false;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            checkNotEmpty(projectKey);
            authCtx = authService.getMandatoryUser(req);
            // Writers pass directly; everyone else must at least hold READ_CONF, otherwise
            // checkPerm throws and the handler stops here.
            if(permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIdInResponse = true;
            } else {
                projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
            
            // Reuse the specified webapp
            wa = StringUtils.isNotBlank(webAppId) ? webAppsService.getOrNull(projectKey, webAppId) : null;
            // A blank webAppId leaves wa null, so the search falls through to the reuse lookup
            // below.
            if(StringUtils.isNotBlank(webAppId)) {
                wa = webAppsService.getOrNull(projectKey, webAppId);
            }
            // Otherwise look for an unused one to recycle
            if(wa == null) {
                // Falls back to an existing webapp of the chart's type whose config matches, for
                // this user and project, so that repeated chart renders do not create a webapp
                // each time.
                wa = webAppsService.getReusableOrNull(authCtx, projectKey, chartDef.webAppType, webAppConfig);
            }
        }
        
        // Backend state is fetched only when a candidate webapp exists; for a webapp without
        // backend it may be null.
        BackendState backendState = wa != null ? webAppBackendsManager.getState(wa, keepFutureIdInResponse) : null;
        // A webapp counts as dead only when its backend is enabled and reported not alive; a
        // webapp with backend disabled is never considered dead.
        boolean backendDied = wa != null && wa.params.isBackendEnabled() && !WebAppBackendsManager.isBackendAlive(backendState);
        logger.info("Get or create plugin chart chartDef.webAppType=" + chartDef.webAppType + " webAppId=" + webAppId + " webApp=" + (wa != null ? wa.type : "") + " config=" + JSON.prettyLog(chartDef.webAppConfig) + " backendDied=" + backendDied);
        WebAppCreateResponse ret;
        // Reuse requires all three: a candidate, the same webapp type as the chart asks for, and a
        // live backend; failing any one sends control to creation below.
        if (wa != null && StringUtils.equals(wa.type, chartDef.webAppType) && !backendDied) {
            logger.info("Webapp is still running, use it");
            ret = new WebAppCreateResponse();
            ret.resp = new WebAppSaveResponse();
            ret.resp.webAppId = wa.id;
            // The known backend state is wrapped as an already completed future, so the client
            // reads it the same way as the future returned on creation.
            if (backendState != null) {
                ret.resp.backendState = new FutureResponse();
                ret.resp.backendState.hasResult = true;
                ret.resp.backendState.result = backendState;
            }
            // The reused webapp is returned with its config replaced by the current chart config
            // on the next line, so the response reflects this chart rather than the one it was
            // first created for.
            ret.webapp = wa;
            // for writeJSON 
            wa.config = webAppConfig;
        } else {
            // Creation needs a write transaction; it is opened only in this branch, so the reuse
            // path stays read-only.
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                // The new webapp gets a freshly generated id, discarding any webAppId passed in
                // that could not be reused.
                webAppId = SecretKeyGenerator.generateSmall();
                WebAppMeta meta = WebAppRegistry.getMeta(chartDef.webAppType);
                // Creates a virtual webapp owned by the transaction's user, labelled "Plugin
                // chart", of the type registered for chartDef.webAppType, with the chart config
                // built above.
                ret = webAppsService.createTimeoutableVirtual(t.getUser(), webAppId, projectKey, "Plugin chart", meta.getType(), null, null, webAppConfig, null);
                
                // Grant the ability to lookup the project
                if(StringUtils.isNotBlank(ret.webapp.apiKey)) {
                    // The stored API key is decrypted with the config key before lookup, since the
                    // key service is queried with the plain key.
                    PublicAPIKey keyObj = publicAPIKeysService.getKey(passwordEncryptionService.ensureDecryptedWithConfigKey(ret.webapp.apiKey));
                    // Only a project-scoped key can carry project privileges; any other key type
                    // aborts the creation with an exception before commit is reached.
                    if (keyObj instanceof ProjectScopePublicAPIKey) {
                        ProjectScopePublicAPIKey pkeyObj = (ProjectScopePublicAPIKey) keyObj;
                        // Lets the webapp's key read the project's content, which the chart needs
                        // to look up its data.
                        pkeyObj.projectPrivileges.readProjectContent = true;
                        publicAPIKeysService.updateProjectAPIKey(pkeyObj);
                    } else {
                        throw new IllegalArgumentException("Bad API key");
                    }
                }
                
                // The webapp's code files are written inside the transaction, before the commit,
                // so they are part of the committed change.
                WebAppHandler wah = WebAppHandler.buildHandler(ret.webapp);
                wah.writeCodeFiles();
                t.commit("Create webapp chart " + webAppId);
            }
            
            // The backend is started from a deep copy with its code files read back from storage,
            // leaving ret.webapp as created for the response.
            WebApp created = JSON.deepCopy(ret.webapp);
            WebAppHandler.buildHandler(created).readCodeFiles();
            // Project variables are resolved now and handed to the backend start so the chart runs
            // with the project's current values.
            JsonObject userVariables = variablesService.getForProject(projectKey).getAllVariablesTyped();
            // onSave_NT runs outside any transaction; its result replaces the response's backend
            // state so the client can follow the backend start.
            ret.resp.backendState = webAppBackendsManager.onSave_NT(authCtx, created, userVariables, true, keepFutureIdInResponse);
        }
        // Both branches fill ret, so the client always receives a webapp and its save response,
        // whether reused or new.
        writeJSON(resp, ret);
    }

    
    @AuditedCall(value = {"msgType", "dataset-explore-save-meta", "projectKey", "${projectKey}", "datasetRef", "${datasetName}"})
    @RequestMapping("/api/explores/set-explore-on-single-partition")
    public void setExploreOnSinglePartition(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,
                    @RequestParam String datasetName, 
                    @RequestParam String partitionId
                    ) throws Exception {
        
        // Points the explore sample of the dataset at one partition; all three parameters must be
        // non-empty before the permission check.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            checkNotEmpty(projectKey);
            checkNotEmpty(datasetName);
            checkNotEmpty(partitionId);
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // The service stores the partition choice; the commit message records both dataset and
            // partition id.
            exploresService.setExploreOnSinglePartition(projectKey, datasetName, partitionId);
            t.commit("Set explore sample of " + datasetName + "  to partition " + partitionId);
        }
    }

    @AuditedCall(value = {"msgType", "dataset-save-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/explores/set-column-meaning")
    public void setColumnMeaning(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam String projectKey,
                    @RequestParam String datasetName,
                    @RequestParam String columnName,
                    @RequestParam String meaning
            ) throws Exception {

        // Starts the transaction first, then checks that the user holds WRITE_CONF on the project
        // before loading the dataset.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // getMandatory is used so a missing dataset stops the call rather than yielding null.
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            
            // A column name absent from the schema is reported as an argument error naming
            // project, dataset and column, and nothing is saved.
            SchemaColumn col = sd.getSchema().getColumn(columnName);
            if (col == null) {
                throw ErrorContext.iaef("Dataset %s.%s: column %s not in schema", projectKey, datasetName, columnName);
            }
             
            // A blank meaning is stored as null, which clears any meaning previously set on the
            // column.
            col.setMeaning(com.daltetra.dip.utils.StringUtils.nullIfBlank(meaning));
            // Flags the schema as edited by a user before it is saved with the dataset.
            sd.getSchema().userModified = true;
            // Saved through the dataset save service with the acting user, inside the same
            // transaction that is committed on the next line.
            saveService.save(projectKey, datasetName, sd, user);
            // The commit message quotes the meaning as received, so a cleared meaning appears
            // there as the blank or empty text that was sent.
            t.commitV("Dataset %s.%s: set meaning of '%s' to %s", projectKey, datasetName, columnName, meaning);
        }
    }
    
    @RequestMapping("/api/explores/set-columns-meanings")
    public void setColumnsMeanings(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String data
    ) throws Exception {
        
        // The posted data is a JSON map from "projectKey.datasetName.columnName" to meaning; each
        // entry is applied by a separate call of setColumnMeaning.
        for (Map.Entry<String, String> entry : JSON.parseToMap(data).entrySet()) {
            // The limit of 3 keeps any further dots inside the column name: "P1.orders.a.b" gives
            // project "P1", dataset "orders" and column "a.b". A key with fewer than two dots
            // makes parts too short and the entry fails with an index error.
            String[] parts = entry.getKey().split("\\.", 3);
            // Each entry opens and commits its own write transaction, so an entry that fails stops
            // the loop while earlier entries stay saved.
            setColumnMeaning(req, resp, parts[0], parts[1], parts[2], entry.getValue());
            // An audit event is emitted per entry, after that entry's change has been committed.
            auditTrailService.generic("dataset-set-schema").with("projectKey", parts[0]).with("datasetName", parts[1]).emit();
        }
    }
    
    /**
     * Fixed catalog of follow-up actions for a storage type change; the impact endpoint sends
     * chosen instances to the client, and setColumnStorageType matches the ids the client sends
     * back.
     */
    public static class SetStorageTypeAction {
        SetStorageTypeAction(String id, String label, String comment) {
            this.id = id;
            this.label = label;
            this.comment = comment;
        }
        
        /**
         * The id strings of these constants are what setColumnStorageType compares against, so
         * changing an id breaks that matching.
         */
        public static final SetStorageTypeAction DROP_PARTITIONED_DATA = new SetStorageTypeAction(
                        "DROP_PARTITIONED_DATA", 
                        "Drop all data", 
                        "It is strongly recommended to clear the dataset to avoid schema inconsistencies. This will drop all partitions.");
        public static final SetStorageTypeAction DROP_RECREATE = new SetStorageTypeAction(
                        "DROP_RECREATE", 
                        "Drop and recreate", 
                        "It is strongly recommended to drop and recreate the dataset to avoid schema inconsistencies.");
        public static final SetStorageTypeAction SYNC_METASTORE = new SetStorageTypeAction(
                        "SYNC_METASTORE", 
                        "Synchronize metastore", 
                        "This is a HDFS dataset. It is strongly recommended to re-synchronize its hive table.");
        public static final SetStorageTypeAction REFRESH_SAMPLE = new SetStorageTypeAction(
                        "REFRESH_SAMPLE", 
                        "Refresh sample", 
                        "The cached sample will be out-of-sync with the schema");
        
        /**
         * Public final fields so that writeJSON serialises id, label and comment as they are.
         */
        public final String id;
        public final String label;
        public final String comment;
    }
    
    /**
     * Preview returned by the impact endpoint; nothing in it is applied until setColumnStorageType
     * is called.
     */
    public static class SetStorageTypeImpact {
        /**
         * Stays null when the named column is not in the schema.
         */
        public Type oldType;
        public Type newType;
        public List<String> warnings = Lists.newArrayList();
        /**
         * Actions the client may offer to the user; their ids are sent back to
         * setColumnStorageType.
         */
        public List<SetStorageTypeAction> extraActions = Lists.newArrayList(); 
    }
    
    /**
     * Flags returned after a storage type change telling the client whether to refresh its sample
     * and whether to reload the dataset view.
     */
    public static class SetStorageTypePostActions {
        public boolean refreshSample;
        public boolean reload;
    }
    
    @AuditNotNeeded
    @RequestMapping("/api/explores/get-set-column-storage-type-impact")
    public void getSetColumnStorageTypeImpact(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam String projectKey, 
                    @RequestParam String datasetName,
                    @RequestParam String columnName, 
                    @RequestParam String storageType) throws Exception {
        
        // Only reads: a read transaction is enough, though the user must hold WRITE_CONF since the
        // preview precedes a write.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            Dataset dataset = Dataset.fromSerialized(sd);
            
            SetStorageTypeImpact ret = new SetStorageTypeImpact();
            // This downstream warning is added for every request, whatever the old and new types
            // are.
            ret.warnings.add("Changing the type on the column will require updating recipes and datasets downstream.");
            
            // A missing column is not an error here; the preview is still built, with no old type
            // and no complex-field warnings.
            SchemaColumn col = sd.getSchema().getColumn(columnName);
            if (col != null) {
                ret.oldType = col.getType();
            }
            
            // The requested type name is resolved once and reported as the new type.
            ret.newType = Type.forName(storageType);
            
            // Complex content warnings: an ARRAY with array content, an OBJECT with object fields,
            // or a MAP with both keys and values defined each add the same warning about losing
            // that structure.
            if (col != null) {                                      
                if (ret.oldType == Type.ARRAY && col.arrayContent != null) {
                    ret.warnings.add("Selecting this type will discard existing complex object fields.");
                }
                if (ret.oldType == Type.OBJECT && col.objectFields != null) {
                    ret.warnings.add("Selecting this type will discard existing complex object fields.");
                }
                if (ret.oldType == Type.MAP && col.mapKeys != null && col.mapValues != null) {
                    ret.warnings.add("Selecting this type will discard existing complex object fields.");
                }
            }
            
            // Partitioned means a partitioning schema exists and reports itself partitioned; a
            // null schema counts as not partitioned.
            boolean partitioned = dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned();
            // REFRESH_SAMPLE is offered for every request. Example: a managed, partitioned dataset
            // that needs no drop and is not HDFS-capable gets REFRESH_SAMPLE then
            // DROP_PARTITIONED_DATA.
            ret.extraActions.add(SetStorageTypeAction.REFRESH_SAMPLE);
            if (DatasetInspector.canHDFS(dataset)) {
                // todo: writable check
                ret.extraActions.add(SetStorageTypeAction.SYNC_METASTORE);
            }
            // Drop actions are offered only for managed datasets, and at most one of them:
            // DROP_RECREATE when the inspector says a type change needs a drop, otherwise
            // DROP_PARTITIONED_DATA when the dataset is partitioned.
            if (dataset.isManaged()) {
                if(DatasetInspector.shouldDropOnStorageTypeChange(dataset)) {
                    ret.extraActions.add(SetStorageTypeAction.DROP_RECREATE);
                } else if (partitioned) {
                    ret.extraActions.add(SetStorageTypeAction.DROP_PARTITIONED_DATA);
                }
            }
            
            writeJSON(resp, ret);
        }
    }

    @AuditedCall(value = {"msgType", "dataset-save-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/explores/set-column-storage-type")
    public void setColumnStorageType(HttpServletRequest req, HttpServletResponse resp, 
                    @RequestParam String projectKey,  
                    @RequestParam String datasetName, 
                    @RequestParam String columnName,
                    @RequestParam String storageType,
                    @RequestParam("actionIds") String actionIdsData) throws Exception {
        
        // Set when SYNC_METASTORE is among the chosen actions; the metastore sync itself runs
        // last, after any data drop.
        boolean syncHive = false; 
        SetStorageTypePostActions ret = new SetStorageTypePostActions();
        
        Dataset dataset;
        AuthCtx user;
        
        // The type change is saved and committed first; every chosen action below runs after this
        // transaction is closed.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            SchemaColumn col = sd.getSchema().getColumn(columnName);
            if(col == null) {
                throw ErrorContext.iaef("Dataset %s.%s: column %s not in schema", projectKey, datasetName, columnName);
            }
             
            // The column's type is replaced by the resolved type; a missing column fails before
            // this, so nothing is saved in that case.
            col.setType(Type.forName(storageType));
            sd.getSchema().userModified = true;
            // Same save path as setColumnMeaning, marking the schema as user-modified beforehand.
            saveService.save(projectKey, datasetName, sd, user);
            t.commitV("Dataset %s.%s: set storage type of '%s' to %s", projectKey, datasetName, columnName, storageType);
            
            // A Dataset is built from the updated serialized form while it is still in scope, for
            // use by the actions after the transaction.
            dataset = Dataset.fromSerialized(sd);
        }
        
        // The action ids arrive as a JSON array of strings, parsed with a type token into a
        // List<String>.
        @SuppressWarnings("serial")
        List<String> actionIds = JSON.parse(actionIdsData, new TypeToken<List<String>>() {});
            
        // Drops data and structure and then recreates the managed dataset; a failure is only
        // logged, so the committed type change stays in place and reload is still requested.
        if (actionIds.contains(SetStorageTypeAction.DROP_RECREATE.id)) {
            logger.info("Dropping data and structure for " + dataset.getFullName());
            try (DatasetHandler handler = DatasetHandlerFactory.build(user, dataset)) {
                handler.clearAllDataAndStructure();
                handler.createManaged();
            } catch (Exception e) {
                logger.warn("Failed to drop data and structure", e);
            }
            ret.reload = true;
        }

        // Clears data only, keeping the structure; like the drop above, a failure is logged and
        // does not undo the type change.
        if (actionIds.contains(SetStorageTypeAction.DROP_PARTITIONED_DATA.id)) {
            logger.info("Dropping data and structure for " + dataset.getFullName());
            try (DatasetHandler handler = DatasetHandlerFactory.build(user, dataset)) {
                handler.clearAllData();
            } catch (Exception e) {
                logger.warn("Failed to drop data and structure", e);
            }
            ret.reload = true;
        }
        
        // Both drop actions can be requested together; they then run in this order, the full drop
        // before the data-only clear.
        if (actionIds.contains(SetStorageTypeAction.SYNC_METASTORE.id)) {
            syncHive = true;
        }
        if (actionIds.contains(SetStorageTypeAction.REFRESH_SAMPLE.id)) {
            ret.refreshSample = true;
        }
        
        // Unlike the drops, an exception from the metastore sync is not caught and fails the
        // request, even though the type change is already committed.
        if (syncHive) {
            try (HiveMetastoreSynchronizer hms = HiveMetastoreSynchronizerFactory.getSynchronizer(user)) {
                hms.synchronizeOneDataset(dataset, false, false, HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER, null, true);
            }
        }
        
        // Only the client flags are returned; which drops succeeded is visible only in the log.
        writeJSON(resp, ret);
    }
    
    @AuditedCall(value = {"msgType", "dataset-save-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/explores/update-column")
    public void setColumnData(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String projectKey, 
            @RequestParam String datasetName, 
            @RequestParam String column 
            ) throws Exception {
        
        // The column is parsed before any transaction, and a JSON null is rejected by the
        // precondition with "No column provided".
        SchemaColumn sc = JSON.parse(column, SchemaColumn.class);
        Preconditions.checkArgument(sc != null, "No column provided");
        
        // Replaces or adds the posted column in the schema as a whole, with the same permission,
        // user-modified flag and save path as the other column edits.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            sd.getSchema().updateOrAddColumn(sc);
            sd.getSchema().userModified = true;
            saveService.save(projectKey, datasetName, sd, user);
            // The column name in the commit message comes from the parsed column, not from a
            // separate parameter.
            t.commitV("Dataset %s.%s: updated details of column '%s'", projectKey, datasetName, sc.getName());
        }
    }
    
    /**
     * One entry of the chart engine list: the engine, its display label, and whether it can run
     * the given script and chart, with the reason when it cannot.
     */
    public static class EngineAvailability {
        /**
         * Shared read-only lookup filled once by the static block below; an engine with no entry
         * gets a null label.
         */
        private static Map<ChartsEngine, String> labels = Maps.newHashMap();

        public ChartsEngine engine;
        public String label;
        public boolean available;
        public String reason;
        
        /**
         * Availability is decided only by EngineSelector.checkEngineOK: returning normally means
         * available, an EngineNotAvailableException means unavailable with its message as reason,
         * and any other exception propagates to the caller.
         */
        static EngineAvailability fromEngine(ChartsEngine engine, AuthCtx authCtx, Dataset dataset, DSSConnection connection, SerializedShakerScript sss, ChartDef chartDef) throws Exception{
            EngineAvailability availability = new EngineAvailability();
            availability.engine = engine;
            availability.label = labels.get(engine);
            try {
                EngineSelector.checkEngineOK(authCtx, dataset, connection, sss.steps, chartDef, engine);
                availability.available = true;
            } catch (EngineNotAvailableException e) {
                availability.available = false;
                availability.reason = e.getMessage();
            }
            return availability;
        }
        
        static {
            // These labels are in place before fromEngine can be called, since the static block
            // runs when the class is initialized.
            labels.put(ChartsEngine.LINO, "DSS");
            labels.put(ChartsEngine.SQL, "In-database");
            labels.put(ChartsEngine.SPARKSQL, "SparkSQL");
        }
    }
    
    @AuditedCall(value = {"msgType", "dataset-get-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/explores/get-chart-engines")
    public void getChartEngines(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam String projectKey,
                    @RequestParam String datasetName,
                    @RequestParam String script,
                    @RequestParam String chartDef) throws Exception {
        
        // Script and chart are parsed from the request before the transaction, so malformed JSON
        // fails without opening one.
        SerializedShakerScript sss = JSON.parse(script, SerializedShakerScript.class);
        ChartDef chart = JSON.parse(chartDef, ChartDef.class);
        
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            Dataset dataset = Dataset.fromSerialized(sd);
            
            DSSConnection connection;
            // A connection is resolved only for datasets the inspector finds SQL-capable and
            // backed by a SQL table; every other dataset is checked with a null connection.
            if (DatasetInspector.isSQLAbleAndSQLTable(authCtx, dataset)) {
                connection = DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtx, dataset);
            } else {
                connection = null;
            }
            
            List<EngineAvailability> availabilities = Lists.newArrayList();

            // LINO and SQL are always listed, in that order, with their availability decided per
            // engine.
            availabilities.add(EngineAvailability.fromEngine(ChartsEngine.LINO, authCtx, dataset, connection, sss, chart));
            availabilities.add(EngineAvailability.fromEngine(ChartsEngine.SQL, authCtx, dataset, connection, sss, chart));

            // SPARKSQL is appended only when interactive SparkSQL is available for this user and
            // project; otherwise the list holds two entries.
            if (SparkConfigurator.interactiveSparkSQLAvailable(authCtx, projectKey)) {
                availabilities.add(EngineAvailability.fromEngine(ChartsEngine.SPARKSQL, authCtx, dataset, connection, sss, chart));
            }
            
            writeJSON(resp, availabilities);
        }
    }
    
    
    /**
     * List existing interactive search queries for the dataset
     */
    @AuditedCall(value = {"msgType", "dataset-search-get-saved-queries", "projectKey", "${projectKey}", "datasetSmartName", "${datasetSmartName}"})
    @ResponseBody
    @RequestMapping(value = "/api/explores/get-es-search-saved-queries", method = RequestMethod.GET)
    public List<ElasticSearchSavedQuery> getInteractiveSearchSavedQueries(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String datasetSmartName) throws Exception {
        // The returned list is serialised by Spring from the return value, computed before the
        // transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);

            // The smart name is resolved to a dataset location so the permission check uses the
            // dataset's own project, which may differ from projectKey.
            AnyLoc loc = DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            SmartObjectRef objectRef = SmartObjectRef.fromResolved(TaggableType.DATASET, projectKey, loc.getId(), loc.getProjectKey());
            projectsService.failIfNoDashboardReadPermission(user, objectRef, projectKey);

            // Listing is done only after the dashboard read check above has passed.
            return exploresService.listInteractiveSearchQueriesForDatasetUnsafe(projectKey, datasetSmartName);
        }
    }

    /**
     * Save a new interactive search query for the dataset (new or existing, last is update)
     */
    @AuditedCall(value = {"msgType", "dataset-search-save-query",
            "projectKey", "${projectKey}", "datasetSmartName", "${datasetSmartName}", "savedQuery", "${savedQuery}", "oldSavedQueryName", "${oldSavedQueryName}"})
    @ResponseStatus(NO_CONTENT)
    @RequestMapping(value = "/api/explores/save-es-search-query", method = RequestMethod.POST)
    public void saveInteractiveSearchSavedQuery(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String datasetSmartName, @RequestParam ElasticSearchSavedQuery savedQuery, @RequestParam(required = false) String oldSavedQueryName) throws Exception {
        // Parameters, including the query name, are validated before the write transaction is
        // opened.
        checkNotEmpty(projectKey);
        checkNotEmpty(datasetSmartName);
        checkNotEmpty(savedQuery.name);
        assert !savedQuery.query.isEmpty();
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            String prefix;
            // A non-blank old name selects the update path, which receives both the new query and
            // the name it had before; otherwise the query is saved as new.
            if (StringUtils.isNotBlank(oldSavedQueryName)) {
                exploresService.updateInteractiveSearchQuery(projectKey, datasetSmartName, savedQuery, oldSavedQueryName);
                prefix = "Updated";
            } else {
                exploresService.saveInteractiveSearchQuery(projectKey, datasetSmartName, savedQuery);
                prefix = "Saved";
            }
            // The commit message starts with "Updated" or "Saved" to match the path taken.
            t.commit(prefix + " interactive search query", 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }

    /**
     * Delete a saved query
     */
    @AuditedCall(value = {"msgType", "dataset-search-delete-saved-query",
            "projectKey", "${projectKey}", "datasetSmartName", "${datasetSmartName}", "savedQuery", "${savedQuery}"})
    @ResponseStatus(NO_CONTENT)
    @RequestMapping(value = "/api/explores/delete-es-search-saved-query", method = RequestMethod.POST)
    public void deleteInteractiveSearchSavedQuery(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String datasetSmartName, @RequestParam String savedQueryName) throws Exception {
        // Validation runs first, then the write permission check inside the transaction, then
        // deletion by name and commit.
        checkNotEmpty(projectKey);
        checkNotEmpty(datasetSmartName);
        checkNotEmpty(savedQueryName);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            exploresService.deleteInteractiveSearchQuery(projectKey, datasetSmartName, savedQueryName);
            t.commit("Deleted interactive search query", 60000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }

}
