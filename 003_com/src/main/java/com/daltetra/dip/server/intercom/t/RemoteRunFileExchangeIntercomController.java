/*
 * Serves the HTTP endpoints that remote executions call to read their execution record and to
 * download, list, upload and delete files, including ML model files. Every handler first goes
 * through the private getExecution helper, which looks up the execution in RemoteRunsRegistry,
 * checks that the request's ticket identity matches the execution's auth context, and stores a
 * refreshed context. The handler then hands the file work to RemoteRunFileExchangeService and
 * replies with streamed content, JSON or an empty JSON object. Handlers that touch ML tasks or
 * saved models first run a project permission check inside a read transaction.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Intercom endpoints called from remote executions (containers) to download and upload files, including ML model files
 */
@Controller
public class RemoteRunFileExchangeIntercomController extends DIPInternalControllerBase {
    /**
     * Resolves the ticket auth context of the incoming request, which getExecution compares
     * against the identity the execution was registered with.
     */
    @Autowired private TicketAuthService authService;
    /**
     * Does the actual transfers and access decisions; each endpoint delegates to it only after the
     * execution check has passed.
     */
    @Autowired private RemoteRunFileExchangeService containerExecService;
    @Autowired private ProjectsService projectService;
    /**
     * Supplies the read transactions that wrap the project permission checks.
     */
    @Autowired private TransactionService transactionService;

    /**
     * Answers only with a status code and no body: 403 when the service refuses the URI in the
     * X-Original-URI header, 200 otherwise. Unknown executions or identity mismatches throw from
     * getExecution before the URI is looked at.
     */
    @AuditNotNeeded
    @RequestMapping("/api/model-cache/check-access")
    public void checkModelCacheAccess(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The execution id comes from a request header here, whereas every other endpoint takes it
        // as a request parameter.
        String executionId = req.getHeader("X-DKU-ExecutionId");
        // The returned execution is discarded; the call still rejects unknown or mismatched
        // executions and refreshes the stored auth context.
        getExecution(req, executionId);
        if (!containerExecService.canAccessModelCacheStaticFile(req.getHeader("X-Original-URI"))) {
            resp.sendError(403);
        } else {
            resp.setStatus(200);
        }
    }

    /**
     * Returns the whole execution record as JSON to the caller that proved it owns it.
     */
    @AuditedCall({"msgType", "containers-get-execution", "executionId", "${executionId}"})
    @RequestMapping("/api/tintercom/containers/get-execution")
    public void getExecution(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String executionId,
                             @RequestParam(required=false) String version) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);

        // A mismatch only logs a warning and the record is still returned. Because
        // equalsIgnoreCase(null) is false, a request without a version parameter also logs the
        // warning.
        if (!execution.dssVersion.equalsIgnoreCase(version)) {
            logger.warnV("DSS version is %s but container sent %s", execution.dssVersion, version);
        }


        writeJSON(resp, execution);
    }

    /**
     * FileKind.valueOf throws IllegalArgumentException for a name that is not an enum constant,
     * before the service is reached. The compress flag defaults to true, and the service writes
     * the file straight into the response.
     */
    @AuditedCall({"msgType", "containers-get-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/get-file")
    public void getFile(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String executionId,
                        @RequestParam String fileKind,
                        @RequestParam(required=false) String path,
                        @RequestParam(required=false) String pluginId,
                        @RequestParam(required=false) String codeEnvName,
                        @RequestParam(required=false, defaultValue="true") boolean compress) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);

        containerExecService.downloadFile(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind),
            path, pluginId, codeEnvName, compress, resp);
    }

    @AuditedCall({"msgType", "containers-list-files", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/list-files")
    public void listFiles(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String executionId,
                          @RequestParam String fileKind,
                          @RequestParam(required=false) String path,
                          @RequestParam(required=false) String pluginId,
                          @RequestParam(required=false) String codeEnvName) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);

        RemoteRunFileExchangeService.FileKind resolvedFileKind = RemoteRunFileExchangeService.FileKind.valueOf(fileKind);

        // Only MODEL_CACHE listings are served. Any other valid kind gets a 403 without calling
        // the service, and a name that is not a constant has already failed in valueOf above.
        if (resolvedFileKind != RemoteRunFileExchangeService.FileKind.MODEL_CACHE) {
            resp.sendError(403);
            return;
        }

        RemoteRunFileExchangeService.DirectoryFileManifest manifest = containerExecService.listDirectoryFiles(execution, resolvedFileKind, path, pluginId, codeEnvName);

        writeJSON(resp, manifest);
    }

    @AuditedCall({"msgType", "containers-get-lab-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/get-lab-file")
    public void getLabMLFile(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String executionId,
                             @RequestParam String fileKind,
                             @RequestParam String path,
                             @RequestParam String projectKey,
                             @RequestParam String analysisId,
                             @RequestParam String mlTaskId) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        // The permission check below is made on the analysis project key held by this location,
        // built from the request parameters.
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // The try-with-resources closes the read transaction right after the check, so the
        // download below runs outside it.
        try (Transaction tx = transactionService.beginRead()) {
            // Uses the execution's refreshed auth context rather than anything the container
            // sends; the download happens only if this check returns normally.
            projectService.checkPerm(execution.authCtx, loc.analysisProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        containerExecService.downloadMLFile(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path, loc, resp);
    }

    @AuditedCall({"msgType", "containers-get-sm-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/get-sm-file")
    public void getSavedModelMLFile(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String executionId,
                             @RequestParam String fileKind,
                             @RequestParam String path,
                             @RequestParam String projectKey,
                             @RequestParam String savedModelId) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        try (Transaction tx = transactionService.beginRead()) {
            // Checks the execution's auth context against the model location built from the
            // request parameters, and also passes the execution's own project key.
            projectService.failIfNoSavedModelReadUseAccess(execution.authCtx, new AnyLoc(projectKey, savedModelId), execution.projectKey);
        }
        containerExecService.downloadMLFile(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path, projectKey, savedModelId, resp);
    }

    @AuditedCall({"msgType", "containers-get-local-hf-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/get-local-hf-file")
    public void getSavedModelHFFile(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String executionId,
                                    @RequestParam String fileKind,
                                    @RequestParam String path,
                                    @RequestParam String projectKey,
                                    @RequestParam String savedModelId) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        try (Transaction tx = transactionService.beginRead()) {
            // Same saved-model read check as the ML file endpoint, followed by the Hugging Face
            // style download instead of downloadMLFile.
            projectService.failIfNoSavedModelReadUseAccess(execution.authCtx, new AnyLoc(projectKey, savedModelId), execution.projectKey);
        }
        containerExecService.downloadHFFile(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path, projectKey, savedModelId, resp);
    }

    @AuditedCall({"msgType", "containers-put-sm-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/put-sm-file")
    public void putSavedModelMLFile(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String executionId,
                             @RequestParam String fileKind,
                             @RequestParam String path,
                             @RequestParam String projectKey,
                             @RequestParam String savedModelId,
                             @RequestParam(required=false, defaultValue="false") boolean expand) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        try (Transaction tx = transactionService.beginRead()) {
            // Writing into a saved model needs WRITE_CONF on the project named in the request,
            // checked in a read transaction that is closed before the upload starts.
            projectService.checkPerm(execution.authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The raw request body is handed over as a stream. expand defaults to false, and its
        // handling is left to the service.
        containerExecService.processMLFileUpload(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path, projectKey, savedModelId, req.getInputStream(), expand);
        // An empty JSON object signals success; failures surface as exceptions from the calls
        // above.
        writeEmptyJSONObj(resp);
    }

    @AuditedCall({"msgType", "containers-delete-sm-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/delete-sm-file")
    public void deleteMLFile(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String executionId,
                             @RequestParam String fileKind,
                             @RequestParam String path,
                             @RequestParam String projectKey,
                             @RequestParam String savedModelId) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        try (Transaction tx = transactionService.beginRead()) {
            // Deletion needs the same WRITE_CONF check as uploading into a saved model.
            projectService.checkPerm(execution.authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        containerExecService.processMLFileDelete(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path, projectKey, savedModelId);
        writeEmptyJSONObj(resp);
    }
        
    @AuditedCall({"msgType", "containers-delete-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/delete-file")
    public void deleteFile(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String executionId,
                           @RequestParam String fileKind,
                           @RequestParam String path) throws Exception {
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        // Passes kind and path straight to the service after the execution check, with no project
        // permission check in this handler.
        containerExecService.processFileDelete(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path);
        writeEmptyJSONObj(resp);
    }
    
    /** Uploads a single file from the request body */
    @AuditedCall({"msgType", "containers-put-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/put-file")
    public void putFile(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam String executionId,
                     @RequestParam String fileKind,
                     @RequestParam String path,
                     @RequestParam(required=false, defaultValue="false") Boolean expand) throws Exception {
        // expand is a boxed Boolean, but the default of false means it is never null when the
        // parameter is absent.
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        containerExecService.processFileUpload(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path, req.getInputStream(), expand);
        writeEmptyJSONObj(resp);
    }

    /** Uploads a single file sent as a multipart part */
    @AuditedCall({"msgType", "containers-put-file", "executionId", "${executionId}", "fileKind", "${fileKind}", "path", "${path}"})
    @RequestMapping("/api/tintercom/containers/put-file-multipart")
    public void putFileMultipart(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String executionId,
                                 @RequestParam String fileKind,
                                 @RequestParam String path,
                                 @RequestParam(required=false, defaultValue="false") Boolean expand,
                                 @RequestParam(value="file") MultipartFile file) throws Exception {
        // Takes the content from the multipart part named file instead of the raw body. It logs
        // the same audit msgType as putFile, so audit entries do not tell the two upload routes
        // apart.
        RemoteRunsRegistry.Execution execution = getExecution(req, executionId);
        containerExecService.processFileUpload(execution, RemoteRunFileExchangeService.FileKind.valueOf(fileKind), path, file, expand);
        writeEmptyJSONObj(resp);
    }

    /**
     * Resolves and authenticates the execution for each endpoint. A missing registry entry raises
     * DSSInternalErrorException. A mismatched identity raises java.lang.SecurityException, not the
     * declared DKUSecurityException.
     */
    private RemoteRunsRegistry.Execution getExecution(HttpServletRequest req, @RequestParam String executionId) throws IOException, DKUSecurityException {
        RemoteRunsRegistry.Execution execution = RemoteRunsRegistry.get(executionId);
        if (execution == null) {
            throw new DSSInternalErrorException("Unknown execution context: " + executionId);
        }
        // Only the identifiers are compared. For example, a ticket for identity a against an
        // execution registered for b throws, while two contexts for a pass even if they differ
        // otherwise.
        if (!authService.getMandTicketAuthCtx(req).getIdentifier().equals(execution.authCtx.getIdentifier())) {
            // The message calls getMandTicketAuthCtx a second time just to print the request's
            // context.
            throw new SecurityException("Wrong authentication ID, expected " + execution.authCtx + " but got " + authService.getMandTicketAuthCtx(req));
        }
        // The refreshed context is assigned back onto the registry's execution object, so the
        // permission checks in the calling handler use the refreshed context.
        execution.authCtx = execution.authCtx.refresh(); // refresh the execution's auth context
        return execution;
    }

    /**
     * Used only for the version-mismatch warning in the get-execution endpoint.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.remoterun.fileexchange");
}
