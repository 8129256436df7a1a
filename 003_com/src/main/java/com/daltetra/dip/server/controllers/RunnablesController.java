/*
 * Spring controller exposing HTTP endpoints that list, run and read output files of runnables
 * (macros) for a project, a cluster, a project-creation flow, a dashboard insight or an
 * inline-python app tile. Each run endpoint opens a read transaction, resolves the calling user,
 * checks project, cluster or folder privileges and the runnable's own canRun rule, then hands off
 * to DSSRunnablesService or FutureService and writes the result as JSON. Macro runs set a compute
 * resource usage context on the current thread and clear it in a finally block. Runs get the
 * context directory tmp/runnables/<runnableType>, and the kept-file endpoints read files back from
 * that same directory after a path containment check.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.AppHomepageTile;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.runnable.DSSRunnableInsightMeta;
import com.daltetra.dip.dashboards.insights.runnable.DSSRunnableInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.runnables.DSSRunnableDesc;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult;
import com.daltetra.dip.scheduler.runnables.DSSRunnablesService;
import com.daltetra.dip.scheduler.runnables.InlinePythonDSSRunnableThread;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

@Controller
public class RunnablesController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private DSSRunnablesService dssRunnablesService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private AppsService appsService;

    /**
     * JSON body of listAccessible: the runnables the user may run in the project, plus whether any
     * runnable was listed at all.
     */
    public static class RunnablesList {
        public List<LoadedRunnable<?>> runnables = Lists.newArrayList();
        /**
         * True as soon as listRunnables yields one entry, even if canRun rejects it, so the
         * response tells "nothing installed" apart from "nothing allowed".
         */
        public boolean runnablesExist;
    }

    @RequestMapping("/api/runnables/list-accessible")
    @AuditNotNeeded
    public void listAccessible(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // READ_CONF on the project is required before any runnable is considered; failure
            // throws before anything is written.
            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            boolean runnablesExist = false;
            RunnablesList ret = new RunnablesList();
            // Every listed runnable sets runnablesExist, but only those passing canRun for this
            // user and project are returned.
            for (LoadedRunnable<?> runnable : dssRunnablesService.listRunnables()) {
                runnablesExist = true;
                if (dssRunnablesService.canRun(runnable, user, projectKey)) {
                    ret.runnables.add(runnable);
                }
            }
            ret.runnablesExist = runnablesExist;
            writeJSON(resp, ret);
        }
    }

    @AuditedCall(value = {"msgType", "runnable-run", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping("/api/runnables/manual-run")
    public void manualRun(HttpServletRequest req, HttpServletResponse resp, 
        @RequestParam String projectKey,
        @RequestParam String runnableType,
        @RequestParam(required = false, value="params") String paramsData,
        @RequestParam(required = false, value="adminParams") String adminParamsData) throws Exception {

        // The read transaction stays open for the whole run, including the macro execution inside
        // runMacro.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            
            // Project READ_CONF alone is not enough: the runnable's own canRun rule must also
            // accept this user in this project.
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }
            // The usage context is set on the current thread for the duration of the run and
            // cleared in finally, so it does not carry over to later work on the same thread, even
            // when runMacro throws.
            CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forMacro(
                    authCtx, runnableType, projectKey, null, null, null
            ));
            try {
                runMacro(resp, projectKey, runnableType, paramsData, adminParamsData, authCtx);
            } finally {
                CurrentComputeResourceUsageContext.clear();
            }
        }
    }

    @AuditedCall(value = {"msgType", "runnable-run", "clusterId", "${clusterId}", "runnableType", "${runnableType}"})
    @RequestMapping("/api/runnables/cluster-run")
    public void clusterRun(HttpServletRequest req, HttpServletResponse resp, 
                           @RequestParam String clusterId,
                           @RequestParam String runnableType,
                           @RequestParam(required = false, value="params") String paramsData,
                           @RequestParam(required = false, value="adminParams") String adminParamsData) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            // Ensure that macro is cluster-level
            int clusterRolesCount = 0;
            // A runnable qualifies for cluster runs only if at least one of its macro roles has
            // type CLUSTER; with zero such roles the request fails before any cluster privilege is
            // checked.
            for (DSSRunnableDesc.MacroRoleDef role: runnable.desc.macroRoles) {
                if (role.type == DSSRunnableDesc.MacroRoleDef.Type.CLUSTER) {
                    clusterRolesCount++;
                }
            }
            if (clusterRolesCount == 0) {
                throw new SecurityException("Macro " + runnableType + " has no CLUSTER role");
            }
            // The caller needs USE on the named cluster; no project privilege is checked on this
            // path.
            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.USE);
            // Ensure that one can run the macro in a __fake_project__
            if (!dssRunnablesService.canRun(runnable, authCtx, "__fake_project__")) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }
            CurrentComputeResourceUsageContext.setInCurrentThread(
                    ComputeResourceUsageContext.forMacro(authCtx, runnableType, null, null, clusterId, null));
            try {
                // projectKey is null here; the cluster id reaches the run only through the usage
                // context set just above.
                runMacro(resp, null, runnableType, paramsData, adminParamsData, authCtx);
            } finally {
                CurrentComputeResourceUsageContext.clear();
            }
        }
    }

    @AuditedCall(value = {"msgType", "project-create-from-macro", "runnableType", "${runnableType}", "projectFolderId", "${projectFolderId}"})
    @RequestMapping("/api/runnables/project-creation-run")
    public void projectCreationRun(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String runnableType,
                                   @RequestParam String projectFolderId,
                                   @RequestParam(required = false, value = "params") String paramsData) throws Exception {
        // Check permissions
        try (Transaction t = transactionService.beginRead()) {
            // * user can create projects from macros
            DSSAuthCtx authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            // Three checks in order: the user may create projects from macros, may write contents
            // in the target folder, and the runnable declares a PROJECT_CREATOR role; any failure
            // throws before the macro runs.
            permissionsService.checkCanCreateProjectFromMacro(authCtx);
            // * user can write in projectFolderId
            permissionsService.checkProjectFolderPrivilege(authCtx, projectFolderId,
                    Privileges.ProjectFolderLevelPrivilegeType.WRITE_CONTENTS);
            // * macro has PROJECT_CREATOR macro role
            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            boolean hasProjectCreationMacroRole = false;
            for (DSSRunnableDesc.MacroRoleDef role: runnable.desc.macroRoles) {
                if (role.type == DSSRunnableDesc.MacroRoleDef.Type.PROJECT_CREATOR) {
                    // One PROJECT_CREATOR role is enough, so the loop stops at the first match.
                    hasProjectCreationMacroRole = true;
                    break;
                }
            }
            if (!hasProjectCreationMacroRole) {
                throw new SecurityException("Macro " + runnableType + " is not for project creation");
            }
            CurrentComputeResourceUsageContext.setInCurrentThread(
                    ComputeResourceUsageContext.forMacro(authCtx, runnableType, null, null,null, null));
            try {
                // * everything OK => pass the parameter
                runMacro(resp, null, runnableType, paramsData, "{}", authCtx, "_projectFolderId", projectFolderId);
            } finally {
                CurrentComputeResourceUsageContext.clear();
            }
        }
    }
    
    /**
     * Shared tail of the manual, cluster and project-creation runs: parses the JSON strings,
     * merges extra key/value pairs into params, and writes the service's run result to the
     * response.
     */
    private void runMacro(HttpServletResponse resp, String projectKey, String runnableType, String paramsData, String adminParamsData, AuthCtx authCtx, String... additionalProperties) throws IOException, Exception {
        JsonObject params = new JsonObject();
        // A null or blank params string leaves an empty JsonObject rather than failing the parse.
        if (!StringUtils.isBlank(paramsData)) {
        	params = JSON.parse(paramsData, JsonObject.class);
        }
        // additionalProperties is read as key, value, key, value; with ("_projectFolderId", "F1")
        // i=0 checks 1<2 and adds the pair, i=1 checks 3<2 and stops; an odd trailing key has no
        // value and is skipped.
        for (int i = 0; i * 2 + 1 < additionalProperties.length; i++) {
            // addProperty replaces an existing member of the same name, so these pairs win over
            // the parsed request params.
            params.addProperty(additionalProperties[i * 2], additionalProperties[i * 2 + 1]);
        }
        JsonObject adminParams = new JsonObject();
        if (!StringUtils.isBlank(adminParamsData)) {
        	adminParams = JSON.parse(adminParamsData, JsonObject.class);
        }
        // Each runnable type gets its own directory under tmp/runnables; the kept-file endpoints
        // resolve the same directory through getKeptFilesContextDir.
        File contextDir = ApplicationConfigurator.getFile("tmp/runnables/" + runnableType);
        writeJSON(resp, dssRunnablesService.run(runnableType, authCtx, projectKey,  params, adminParams, contextDir));
    }

    @AuditedCall(value = {"msgType", "runnable-run-from-dashboard", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping("/api/runnables/insight-run")
    public void insightRun(HttpServletRequest req, HttpServletResponse resp, 
                           @RequestParam String projectKey, @RequestParam String insightId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The insight must be a runnable insight; its stored params name the runnable type and
            // carry the config used as run params.
            Insight insight = insightsService.getMandatoryUnsafe(projectKey, insightId);
            if (!insight.getSubtype().equals(DSSRunnableInsightMeta.META.getType())) {
                // A mismatching subtype is rejected before the params are cast, since the cast
                // below assumes DSSRunnableInsightParams.
                throw ErrorContext.iaef("Insight %s in project %s is not a runnable (type is %s)", insightId, projectKey, insight.getSubtype());
            }
            DSSRunnableInsightParams insightParams = (DSSRunnableInsightParams) insight.params;
            String runnableType = insightParams.runnableType;
            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);

            // By default the run uses the caller's identity; a non-blank runAsUser in the insight
            // switches it to that stored user.
            AuthCtx runAsUser = authCtx;
            if (StringUtils.isNotBlank(insightParams.runAsUser)) {
                // Check user exists
                if (usersService.getUserOrNull_NoLeak(insightParams.runAsUser) == null) {
                    throw ErrorContext.iaef("Cannot execute runnable in insight %s.%s: configured to run as user '%s' which does not exist", projectKey, insightId, insightParams.runAsUser);
                }
                runAsUser = DSSAuthCtx.forUserLogin(usersService.getInternalUserOrNullUnsafe(insightParams.runAsUser));
            }

            // canRun is checked against the identity the macro will run as, which may differ from
            // the caller when runAsUser is set.
            if (!dssRunnablesService.canRun(runnable, runAsUser, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }

            // Run params come only from the insight's stored config, and admin params are always
            // an empty object on this path.
            JsonObject runnableParams = insightParams.config;
            JsonObject runnableAdminParams = new JsonObject();

            File contextDir = ApplicationConfigurator.getFile("tmp/runnables/" + runnableType);

            // The usage context records the caller and the insight id even when the run itself
            // executes as runAsUser.
            CurrentComputeResourceUsageContext.setInCurrentThread(ComputeResourceUsageContext.forMacro(
                    authCtx, runnableType, projectKey, null, null, insightId
            ));
            try {
                // Unlike the other run endpoints this does not go through runMacro, since params
                // are already a JsonObject and the identity may be swapped.
                writeJSON(resp, dssRunnablesService.run(runnableType, runAsUser, projectKey,  runnableParams, runnableAdminParams, contextDir));
            } finally {
                CurrentComputeResourceUsageContext.clear();
            }
        }
    }

    @AuditedCall(value = {"msgType", "runnable-inline-run", "projectKey", "${projectKey}", "sectionIndex", "${sectionIndex}", "tileIndex", "${tileIndex}"})
    @RequestMapping("/api/runnables/inline-python-run")
    public void inlinePythonRun(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam int sectionIndex, @RequestParam int tileIndex) throws Exception {
        AuthCtx authCtx;
        // The transaction only covers authentication and the WRITE_CONF check; the manifest lookup
        // and the run happen after it is closed.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        AppManifest appManifest = appsService.getAppInstanceManifestForProject_NT(authCtx, projectKey);

        // The tile to run is chosen by position in the app manifest, not by any code sent in the
        // request.
        AppHomepageTile.RunInlinePythonTile runInlinePythonTile = extractRunInlinePythonTileFromAppManifest(sectionIndex, tileIndex, appManifest);

        // The tile's desc is forced to impersonate before it is handed to the runnable thread,
        // whatever the manifest says.
        runInlinePythonTile.desc.impersonate = true;

        // Inline runs use a temp folder named inline-runnables, not tmp/runnables/<type>, so the
        // kept-file endpoints do not serve their files.
        File contextDir = DSSTempUtils.getTempFolder("inline-runnables");

        InlinePythonDSSRunnableThread ipt = new InlinePythonDSSRunnableThread(authCtx, runInlinePythonTile.code, runInlinePythonTile.desc, runInlinePythonTile.envSelection, projectKey, contextDir, apiTicketService);
        // The run is submitted as a future and the response is the future's handle, typed as
        // FutureResponse of DSSRunnableResult, rather than the finished result.
        writeJSON(resp, futureService.runFuture(ipt, 0, new TypeToken<FutureResponse<DSSRunnableResult>>() {}));
    }

    /**
     * Looks up homepage section sectionIndex, then tile tileIndex, and requires it to be a
     * RunInlinePythonTile.
     */
    private static AppHomepageTile.RunInlinePythonTile extractRunInlinePythonTileFromAppManifest(int sectionIndex, int tileIndex, AppManifest appManifest) {
        AppHomepageTile.RunInlinePythonTile runInlinePythonTile;
        try {
            // A negative or too-large index throws IndexOutOfBoundsException from List.get, and a
            // tile of another kind throws ClassCastException; both map to the same 400 below.
            runInlinePythonTile = (AppHomepageTile.RunInlinePythonTile) appManifest.homepageSections.get(sectionIndex).tiles.get(tileIndex);
        } catch (IndexOutOfBoundsException | ClassCastException e) {
            logger.debugV(e, "Unable to find Inline Python Tile in App Manifest %s, section %s, tile %s", appManifest.id, sectionIndex, tileIndex);
            // The details are only logged at debug level; the client gets a generic 400 with the
            // exception as cause.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Request arguments are not compatible with the current app manifest", e);
        }
        return runInlinePythonTile;
    }

    @RequestMapping("/api/runnables/load-kept-file")
    @AuditNotNeeded
    public void loadKeptFile(HttpServletRequest req, HttpServletResponse resp, 
                           @RequestParam(required = false) String projectKey, 
                           @RequestParam(required = false) String clusterId, 
                           @RequestParam String runnableType,
                           @RequestParam("item") String itemData) throws Exception {
        // With a project key the caller needs READ_CONF and canRun for this runnable; without one,
        // USE on the cluster is required instead, and the runnable type is not checked on that
        // path.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (StringUtils.isNotBlank(projectKey)) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
                if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                    throw new SecurityException("Insufficient permissions to run " + runnableType);
                }
            } else {
                permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.USE);
            }
        }
        // * if everything OK, send file
        ReportTargetItem.KeptFileItem item = JSON.parse(itemData, ReportTargetItem.KeptFileItem.class);
        File contextDir = getKeptFilesContextDir(runnableType);
        // An absolute item path is used as is, a relative one is resolved under the runnable's
        // context directory; both must then pass the containment check.
        File file = item.path.startsWith("/") ? new File(item.path): new File(contextDir, item.path);
        // A file outside the context directory, a directory, or an unreadable file all raise the
        // same path-escape security error.
        if (!DKUFileUtils.isWithin(contextDir, file) || !file.isFile() || !file.canRead()) {
            throw new DKUSecurityException("Trying to access a file outside the macro's tmp/").withCode(SecurityCodes.ERR_SECURITY_PATH_ESCAPE);
        }
        // The file content is read as UTF-8 and returned as a one-element JSON array.
        writeJSON(resp, Lists.newArrayList(FileUtils.readFileToString(file, StandardCharsets.UTF_8)));
    }

    @RequestMapping("/api/runnables/download-kept-file")
    @AuditNotNeeded
    public void downloadKeptFile(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam(required = false) String projectKey,
                           @RequestParam(required = false) String clusterId,
                           @RequestParam String runnableType,
                           @RequestParam("item") String itemData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Authentication here uses getMandatoryUserNoXSRF, while loadKeptFile uses
            // getMandatoryUser; the privilege checks that follow are the same.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            if (StringUtils.isNotBlank(projectKey)) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
                if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                    throw new SecurityException("Insufficient permissions to run " + runnableType);
                }
            } else {
                permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.USE);
            }
        }
        // * if everything OK, send file
        ReportTargetItem.KeptFileItem item = JSON.parse(itemData, ReportTargetItem.KeptFileItem.class);
        File contextDir = getKeptFilesContextDir(runnableType);
        File file = item.path.startsWith("/") ? new File(item.path): new File(contextDir, item.path);
        // Same containment and readability test as loadKeptFile, but a failure answers 404 with
        // the file's absolute path instead of throwing.
        if (!DKUFileUtils.isWithin(contextDir, file) || !file.isFile() || !file.canRead()) {
            resp.setStatus(404);
            resp.getWriter().write("File not found " + file.getAbsolutePath());
        } else {
            // The response uses the item's declared mime type and the file's own name as the
            // download name.
            writeFileForDownload(resp, file, item.mimeType, file.getName());
        }
    }

    /**
     * Resolves tmp/runnables/<runnableType> and rejects a runnable type that escapes tmp/runnables
     * or resolves to it.
     */
    private static File getKeptFilesContextDir(String runnableType) throws Exception {
        File runnablesDir = ApplicationConfigurator.getFile("tmp/runnables");
        File contextDir = ApplicationConfigurator.getFile("tmp/runnables/" + runnableType);
        // With runnableType "." the path tmp/runnables/. canonicalizes to tmp/runnables itself, so
        // the equality test rejects it even though it passes the containment check.
        if (!DKUFileUtils.isWithin(runnablesDir, contextDir)
                || contextDir.getCanonicalFile().equals(runnablesDir.getCanonicalFile())) {
            throw new DKUSecurityException("Trying to access a file outside the macro's tmp/").withCode(SecurityCodes.ERR_SECURITY_PATH_ESCAPE);
        }
        return contextDir;
    }

}
