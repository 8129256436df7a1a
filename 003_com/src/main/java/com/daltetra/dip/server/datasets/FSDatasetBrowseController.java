/*
 * Serves the HTTP endpoints that test a file-system-like provider connection, browse a provider
 * path, list its files with selection-rule counts and preview expanded selection rules, handing
 * the provider work to FSDatasetBrowseService. In the test, browse and list endpoints, the user,
 * license and connection permission checks and the parsing of the JSON params into the
 * provider-specific config class happen inside a read transaction. The provider call then runs
 * after that transaction has closed. The JSON result is written to the response first, and an
 * audit entry follows. That entry takes its connection and path from a fresh parse of the raw
 * params, not from the checked and expanded config.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FilesSelectionRules;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FSDatasetBrowseController extends DIPInternalControllerBase {
    /**
     * Injected collaborators only; all request data lives in locals, so one controller instance
     * can serve concurrent requests.
     */
    @Autowired private FSDatasetBrowseService service;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private VariablesService variablesService;

    /**
     * Tests the connection named in params. Success and failure are both audited, and on failure
     * the audit entry is emitted before the original exception is rethrown unchanged.
     */
    @AuditInline
    @RequestMapping("/api/fsproviders/test-connection/")
    public void testFSProviderConnection(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String type,
                                  @RequestParam String params,
                                  @RequestParam String projectKey,
                                  @RequestParam String contextVars,
                                  @RequestParam(required=false, defaultValue="false") boolean listBuckets) throws Exception {

        AbstractFSDatasetHandler.AbstractFSConfig config = null;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
            // getParamsClass picks the concrete config class for this provider type, so
            // type-specific fields survive parsing; the cast requires that class to extend
            // AbstractFSConfig.
            config = (AbstractFSDatasetHandler.AbstractFSConfig) JSON.parse(params, DatasetHandlerFactory.getParamsClass(type));

            // we expand variable paths on the params for the list (but do not change the params themselves)
            config.expandVariables(variablesService.getForProjectAndUserLogin(projectKey, authCtx));

            // The permission check runs on the variable-expanded config, which is the same object
            // later handed to the service.
            DatasetInspector.checkDatasetConnectionPermission(config, authCtx, "browse");

            // A blank path, such as "" or "   ", falls back to the provider root "/".
            if (StringUtils.isBlank(config.path)) {
                config.path = "/";
            }
        }

        try {
            // Runs after the read transaction has closed, so a slow remote test does not keep it
            // open; authCtx and config were captured inside it.
            writeJSON(resp, service.testConnection(authCtx, type, config, listBuckets));
            // Params are parsed again as the base config so the audit records connection and path
            // as submitted, before variable expansion and before the "/" default.
            config = JSON.parse(params, AbstractFSDatasetHandler.AbstractFSConfig.class);
            auditTrailService.generic("fsprovider-test")
                .with("fsproviderType", type)
                .with("connection", config.connection)
                .with("providerPath", config.path)
                .emit();
        } catch (Exception e) {
            config = JSON.parse(params, AbstractFSDatasetHandler.AbstractFSConfig.class);
            auditTrailService.failure("fsprovider-test", e)
                .with("fsproviderType", type)
                .with("connection", config.connection)
                .with("providerPath", config.path)
                .emit();
            throw e;
        }
    }

    /**
     * Browses one path of a provider for the UI. It uses the same checks and transaction layout as
     * the connection test, and the audit entry also records the browse path.
     */
    @AuditInline
    @RequestMapping("/api/fsproviders/fs-browse/")
    public void browseFSProviderPath(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String type,
                                  @RequestParam String params,
                                  @RequestParam String path,
                                  @RequestParam String projectKey,
                                  @RequestParam String contextVars,
                                  @RequestParam(required=false, defaultValue="false") boolean isDirectory) throws Exception {

        AbstractFSDatasetHandler.AbstractFSConfig config = null;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);
            config = (AbstractFSDatasetHandler.AbstractFSConfig) JSON.parse(params, DatasetHandlerFactory.getParamsClass(type));

            // we expand variable paths on the params for the list (but do not change the params themselves)
            config.expandVariables(variablesService.getForProjectAndUserLogin(projectKey, authCtx));

            DatasetInspector.checkDatasetConnectionPermission(config, authCtx, "browse");

            if (StringUtils.isBlank(config.path)) {
                config.path = "/";
            }
        }
        // Attributes the provider work on this thread to the user and project as connection
        // testing; it is set after the transaction and before any provider access.
        CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, projectKey, null));
        try {
            // contextVars must be a JSON object of string keys to string values; the service adds
            // them on top of the project variables when expanding the browse path.
            Map<String, String> context = JSON.parse(contextVars, new TypeToken<Map<String, String>>() {});
            // isDirectory=true selects the DIRECTORY strategy, false the FILE_OR_DIRECTORY
            // strategy.
            FSProvider.FSBrowseStrategy strategy = isDirectory ? FSProvider.FSBrowseStrategy.DIRECTORY : FSProvider.FSBrowseStrategy.FILE_OR_DIRECTORY;
            // The raw browse path is passed on; its variables are expanded in the service, not
            // here.
            writeJSON(resp, service.browse(authCtx, type, config, path, projectKey, context, strategy));
            config = JSON.parse(params, AbstractFSDatasetHandler.AbstractFSConfig.class);
            auditTrailService.generic("fsprovider-browse")
                .with("fsproviderType", type)
                .with("connection", config.connection)
                .with("providerPath", config.path)
                .with("browsePath", path)
                .emit();
        } catch (Exception e) {
            config = JSON.parse(params, AbstractFSDatasetHandler.AbstractFSConfig.class);
            auditTrailService.failure("fsprovider-browse", e)
                .with("fsproviderType", type)
                .with("connection", config.connection)
                .with("providerPath", config.path)
                .with("browsePath", path)
                .emit();
            throw e;
        }
    }

    /**
     * Lists all files under a provider or managed-folder location and marks which ones the
     * selection rules include. With selectedOnly, only the matching files come back.
     */
    @AuditInline
    @RequestMapping("/api/fsproviders/list-files/")
    public void listFSProviderFiles(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String type,
                                  @RequestParam String params,
                                  @RequestParam String projectKey,
                                  @RequestParam String contextVars,
                                  @RequestParam String selectionRules,
                                  @RequestParam boolean selectedOnly) throws Exception {

        // Parsed before the transaction. In the FilesInFolder branch entries are put into this
        // map, so the parsed map has to be mutable.
        Map<String, String> context = JSON.parse(contextVars, new TypeToken<Map<String, String>>() {});
        AuthCtx authCtx;
        AbstractFSDatasetHandler.AbstractFSConfig config;
        VariablesExpansionLoopConfig veLoopConfig;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // READ_CONF on the request project is required in both branches, before any params are
            // parsed.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            licenseEnforcementService.checkReadProjectContentAllowed(authCtx);

            // FilesInFolder is not listed directly. The request is rewritten to list the managed
            // folder's underlying provider, using the folder's type and params.
            if ("FilesInFolder".equals(type)) {
                logger.info("Listing files on files-in-folder dataset");
                BuiltinFSDatasets.FilesInFolderConfig filesInFolderConfig = JSON.parse(params, BuiltinFSDatasets.FilesInFolderConfig.class);
                // A missing or blank folder id is rejected before any folder lookup.
                if(StringUtils.isBlank(filesInFolderConfig.folderSmartId)) {
                    throw new IllegalArgumentException("Folder not specified");
                }
                // The folder id is resolved against the request project, and the folder must
                // exist. A folder is listed when it is shared with the request project, or else with
                // READ_CONF on its own project.
                ManagedFolder folder = managedFolderDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, filesInFolderConfig.folderSmartId));
                if (!projectsService.hasExposedObjectAccess(ITaggingService.TaggableType.MANAGED_FOLDER, authCtx, new AnyLoc(folder.getProjectKey(), folder.getId()), projectKey)) {
                    projectsService.checkPerm(authCtx, folder.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }
                // From here on, type holds the folder's provider type, and both the service call
                // and the audit receive that value.
                type = folder.getType();
                logger.info("Listing files on provider type=" + type + " clazz=" + DatasetHandlerFactory.getParamsClass(type));
                config = folder.getParams();
                // The loop config is taken from the files-in-folder params, not from the folder's
                // own params.
                veLoopConfig = filesInFolderConfig.variablesExpansionLoopConfig;

                // Gives variable expansion in the service the folder's project key and id; any
                // value already sent under these keys in contextVars is overwritten.
                context.put("projectKey", folder.getProjectKey());
                context.put("odbId", folder.getId());
            } else {
                logger.info("Listing files on provider type=" + type + " clazz=" + DatasetHandlerFactory.getParamsClass(type));
                config = (AbstractFSDatasetHandler.AbstractFSConfig) JSON.parse(params, DatasetHandlerFactory.getParamsClass(type));
                veLoopConfig = config.variablesExpansionLoopConfig;
            }

            // Checked in both branches with the list-files action; in the FilesInFolder case this
            // is the folder's own config.
            DatasetInspector.checkDatasetConnectionPermission(config, authCtx, "list-files");

            if (StringUtils.isBlank(config.path)) {
                config.path = "/";
            }
        }

        // Selection rules that parse to null, for example the JSON text null, fall back to a new
        // FilesSelectionRules, so the service never receives null rules.
        FilesSelectionRules selectionRulesObj = JSON.parse(selectionRules, FilesSelectionRules.class);
        if (selectionRulesObj == null) selectionRulesObj = new FilesSelectionRules();

        CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forDatasetOrConnectionTesting(authCtx, projectKey, null));
        // Only a completed listing is audited below; an exception from the service propagates as
        // it is.
        writeJSON(resp, service.listFiles(authCtx, type, config, projectKey, context, selectionRulesObj, veLoopConfig, selectedOnly));

        // In the FilesInFolder case the audited type is the folder's provider type, while
        // connection and path come from the submitted files-in-folder params.
        config = JSON.parse(params, AbstractFSDatasetHandler.AbstractFSConfig.class);
        auditTrailService.generic("fsprovider-list")
            .with("fsproviderType", type)
            .with("connection", config.connection)
            .with("providerPath", config.path)
            .emit();
    }

    /**
     * Returns the submitted config's file selection rules with variables expanded. Params are
     * parsed before authentication, so malformed params fail before the READ_CONF check.
     */
    @AuditInline
    @RequestMapping("/api/fsproviders/expand-selection-rules/")
    public void expandSelectionRules(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String type,
                                     @RequestParam String params,
                                     @RequestParam String projectKey) throws Exception {

        Class<? extends DatasetHandler.DatasetParams> clazz = DatasetHandlerFactory.getParamsClass(type);
        AbstractFSDatasetHandler.AbstractFSConfig config = (AbstractFSDatasetHandler.AbstractFSConfig) JSON.parse(params, clazz);

        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            logger.infoV("Expanding selection rules on provider type=%s clazz=%s", type, clazz);
        }

        // Mutates config.filesSelectionRules in place, using the config's own variables expansion
        // loop config; the response then serialises that same mutated object.
        service.expandSelectionRulesInPlace(authCtx, config, projectKey);
        writeJSON(resp, config.filesSelectionRules);

        VariablesExpansionLoopConfig veLoopConfig = config.variablesExpansionLoopConfig;
        // The driving dataset is recorded only when a loop config is present and enabled;
        // otherwise the audit field is null.
        auditTrailService.generic("fsprovider-expand-selection-rules")
            .with("projectKey", projectKey)
            .with("veLoopConfigDatasetRef", veLoopConfig != null && veLoopConfig.isEnabled()? veLoopConfig.datasetRef : null)
            .emit();
    }

    /**
     * Shared logger for all endpoints of this controller.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.fsproviders.controller");
}
