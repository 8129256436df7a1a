/*
 * Serves the internal HTTP endpoints that the Jupyter side of the platform calls back into. It
 * covers kernel security contexts, notebook and checkpoint file operations, PDF export, user
 * authorization lookups, and the lifecycle of containerized kernels. Routes under /api/pintercom
 * require the shared secret and name the acting user in a request parameter. Routes under
 * /api/tintercom require an API ticket, which carries its own AuthCtx. Notebook write endpoints
 * resolve the user's AuthCtx in a short read transaction, then open a separate write transaction
 * as that user and commit it with a message. A remote kernel is started as a
 * ContainerNotebookThread on the FutureService, whose job id the caller then passes to the poll
 * and abort endpoints; poll reads the thread's live state field while compute updates it.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.containers.exec.ContainerDevTunnel;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.notebooks.JupyterSecurityService;
import com.daltetra.dip.notebooks.JupyterVirtualPathService;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterExportService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * The autowired services are shared, stateless collaborators. The only mutable per-run state lives
 * in each ContainerNotebookThread instance that futureService holds, keyed by job id.
 */
@Controller
public class JupyterIntercomController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SharedSecretAuthService authService;
    @Autowired
    private AuthCtxCreationService authCtxCreationService;
    @Autowired
    private JupyterSecurityService jupyterSecurityService;
    @Autowired
    private IJupyterService jupyterService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TicketAuthService ticketAuthService;
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Holds the running ContainerNotebookThread futures. startRemoteKernel submits them,
     * pollRemoteKernel reads their updates or live threads by job id, and abortRemoteKernel aborts
     * them.
     */
    @Autowired
    private FutureService futureService;
    @Autowired
    private JupyterVirtualPathService virtualPathService;
    @Autowired
    private JupyterExportService jupyterExportService;

    /**
     * JSON body reported for a remote kernel. The state strings used in this class are
     * "preparing", "starting", "started", "done", "failed" and "dead". appId carries the thread's
     * executionId, and errorMessage is only filled in the "dead" results built on failure.
     */
    public static class ObjectState {
        public int id;
        public String state;
        public String appId;
        public String errorMessage;
    }

    /**
     * The ${...} placeholders in the audit descriptor pick up the request parameters of the same
     * name.
     */
    @AuditedCall({"msgType", "jupyter-create-kernel-context",
        "projectKey", "${projectKey}",
        "notebookId", "${notebookId}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/new-kernel-context")
    public void newKernelContext(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String projectKey, @RequestParam String notebookId, @RequestParam String user,
                                 @RequestParam String sessionId) throws Exception {
        // Rejects the call before any logging, validation or metadata read unless the request
        // carries the shared secret.
        authService.failIfNoSharedSecret(req);

        logger.infoV("Creating Kernel context projectKey=%s user=%s", projectKey, user);

        // Validate.notNull throws IllegalArgumentException on null, so the code below may assume
        // these three values are present.
        Validate.notNull(projectKey);
        Validate.notNull(notebookId);
        Validate.notNull(user);

        AuthCtx authCtx;

        // Starts from the notebook's own project, and the loop below adds the project of each
        // exposed dataset. Because it is a Set, duplicates collapse: project "P" exposing datasets
        // from "Q" and "Q" again yields {P, Q}.
        Set<String> relevantProjectKeys = Sets.newHashSet(projectKey);
        CodeEnvModel.UsedCodeEnvRef codeEnv;
        try (Transaction t = transactionService.beginRead()) {
            // The AuthCtx is built while the read transaction is open, and the notebook file is
            // read in the same transaction.
            authCtx = authCtxCreationService.create(user);

            // Exposed datasets in current project
            List<? extends DatasetLocUtils.DatasetLoc> exposedDatasets = projectsService.getExposedDatasets(projectKey);
            for (DatasetLocUtils.DatasetLoc exposedDataset : exposedDatasets) {
                relevantProjectKeys.add(exposedDataset.getProjectKey());
            }
            // Accepts the id with or without the extension: "analysis.ipynb" becomes "analysis",
            // while "analysis" is left as is.
            RelFile rf = jupyterService.getNotebookFile(projectKey, StringUtils.removeEnd(notebookId, ".ipynb"));
            JsonObject notebook = (JsonObject)t.readObjectUnsafe(rf, JsonObject.class);
            // codeEnv stays null when the notebook gives no env info or no language. With a
            // language but no env name, the ref is built with a null name.
            JupyterCodeEnvUtils.NotebookCodeEnvInfo kernelInfo = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(notebook);
            logger.info("Got info for " + notebookId + " : " + JSON.log(kernelInfo));
            if (kernelInfo != null && kernelInfo.envLang != null) {
                codeEnv = new CodeEnvModel.UsedCodeEnvRef(kernelInfo.envLang, kernelInfo.envName);
            } else {
                codeEnv = null;
            }
        }
        
        logger.info("Using code env : " + JSON.log(codeEnv));

        // The resource-usage context is installed on the current request thread right before
        // createContext runs, so that call executes with it in place.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forJupyterNotebookKernel(
                authCtx, projectKey, notebookId, sessionId);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        
        // The serialized result of createContext is the whole response body. It receives the
        // expanded project set, the session id and the resolved code env; the fifth argument is
        // passed as null.
        writeJSON(resp, jupyterSecurityService.createContext(projectKey, notebookId, authCtx, relevantProjectKeys, null, sessionId, codeEnv));
    }

    @AuditedCall({"msgType", "jupyter-delete-kernel-context",
        "sessionId", "${sessionId}"
    })
    @RequestMapping("/api/pintercom/jupyter/delete-kernel-context")
    public void deleteKernelContext(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String sessionId) throws Exception {
        authService.failIfNoSharedSecret(req);

        logger.infoV("Deleting Kernel context sessionId=%s", sessionId);

        // Only the session id identifies the context to destroy; no user or project is checked
        // here beyond the shared secret.
        jupyterSecurityService.destroyContext(sessionId);
    }

    @AuditedCall({"msgType", "jupyter-get-session-path",
        "projectKey", "${projectKey}",
        "notebookId", "${notebookId}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/get-session-virtual-path")
    public void getSessionVirtualPath(HttpServletRequest req,
                                HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String notebookId,
                                @RequestParam String user) throws Exception {
        authService.failIfNoSharedSecret(req);

        logger.infoV("Getting session virtual path projectKey=%s notebookId=%s user=%s", projectKey, notebookId, user);

        Validate.notNull(projectKey);
        Validate.notNull(notebookId);
        Validate.notNull(user);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authCtxCreationService.create(user);
            // Wrapped in Id so the path is returned as a JSON object rather than a bare string.
            writeJSON(resp, new Id(virtualPathService.getSessionVirtualPath(projectKey, notebookId, authCtx)));
        }
    }

    @AuditedCall({"msgType", "jupyter-git-commit-file",
        "projectKey", "${projectKey}",
        "fileName", "${fileName}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/git-commit-notebook")
    public void gitCommitNotebook(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String fileName,
                                  @RequestParam String user,
                                  @RequestParam MultipartFile notebook,
                                  @RequestParam boolean isCopy) throws IOException, DKUSecurityException {
        logger.infoV("Commit on a notebook projectKey=%s fileName=%s user=%s", projectKey, fileName, user);

        Validate.notNull(projectKey);
        Validate.notNull(fileName);
        Validate.notNull(user);
        Validate.notNull(notebook);

        JupyterUtils.NotebookSafeForWritingNew notebookObj;
        // The uploaded part is decoded as UTF-8 JSON into the notebook write model. The reader is
        // closed by try-with-resources even if Gson throws on a malformed body.
        try (Reader reader = new InputStreamReader(notebook.getInputStream(), StandardCharsets.UTF_8)) {
            notebookObj = (JupyterUtils.NotebookSafeForWritingNew) JSON.gson().fromJson(reader, JupyterUtils.NotebookSafeForWritingNew.class);
        }

        authService.failIfNoSharedSecret(req);
        AuthCtx authCtx;
        // The AuthCtx is resolved in a read transaction that is closed before the write
        // transaction opens. The write transaction then runs as that user.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.create(user);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // An existing file is updated through gitCommitNotebook. A missing one is created
            // through installNotebookFromFile, which receives isCopy and a null fourth argument.
            // Both branches commit and answer with the entry id.
            if (jupyterService.exists(projectKey, fileName)) {
                JupyterUtils.JupyterNotebookListEntry entry = jupyterService.gitCommitNotebook(authCtx, projectKey, fileName, notebookObj);
                t.commit("Saved Jupyter notebook '" + entry.getDisplayName() + "'");

                writeJSON(resp, entry.getId());
            } else {
                JupyterUtils.JupyterNotebookListEntry entry = jupyterService.installNotebookFromFile(authCtx, projectKey, fileName, null, notebookObj, isCopy);
                // The commit message uses the service's display name, not the raw file name.
                t.commit("Created Jupyter notebook '" + entry.getDisplayName() + "' from Jupiter API");

                writeJSON(resp, entry.getId());
            }
        }
    }

    @AuditedCall({"msgType", "jupyter-git-rename-file",
        "projectKey", "${projectKey}",
        "oldFileName", "${oldFileName}",
        "newFileName", "${newFileName}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/git-rename-notebook")
    public void gitRenameNotebook(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String oldFileName,
                                  @RequestParam String newFileName,
                                  @RequestParam String user) throws IOException, DKUSecurityException {
        logger.infoV("Rename a notebook projectKey=%s oldFileName=%s newFileName=%s user=%s", projectKey, oldFileName, newFileName, user);

        Validate.notNull(projectKey);
        Validate.notNull(oldFileName);
        Validate.notNull(newFileName);
        Validate.notNull(user);

        // Unlike most endpoints in this class, validation runs before the secret check here; the
        // check still happens before any transaction is opened.
        authService.failIfNoSharedSecret(req);
        // Rejects an invalid target name before any transaction is opened, so nothing is read or
        // written for a bad name.
        jupyterService.checkNotebookNameForForbiddenChars(newFileName);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.create(user);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            JupyterUtils.JupyterNotebookListEntry entry = jupyterService.gitRenameNotebook(authCtx, projectKey, oldFileName, newFileName);
            // The message combines the caller's raw old file name with the display name the
            // service returns for the new entry.
            t.commit("Renamed Jupyter notebook from '" + oldFileName + "' to '" + entry.getDisplayName() + "'");

            writeJSON(resp, entry.getId());
        }
    }

    @AuditedCall({"msgType", "jupyter-git-delete-file",
        "projectKey", "${projectKey}",
        "fileName", "${fileName}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/git-delete-notebook")
    public void gitDeleteNotebook(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String fileName,
                                  @RequestParam String user) throws IOException, DKUSecurityException, CodedException {
        logger.infoV("Deleting a notebook projectKey=%s fileName=%s user=%s", projectKey, fileName, user);

        Validate.notNull(projectKey);
        Validate.notNull(fileName);
        Validate.notNull(user);

        authService.failIfNoSharedSecret(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.create(user);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Delete writes no response body; success is signalled only by the call completing
            // after the commit.
            jupyterService.delete(projectKey, fileName, authCtx);
            t.commit("Deleting Jupyter notebook '" + fileName + "'");
        }
    }

    @AuditedCall({"msgType", "jupyter-git-commit-checkpoint",
        "projectKey", "${projectKey}",
        "fileName", "${fileName}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/git-commit-checkpoint")
    public void gitCommitCheckpoint(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String fileName,
                                  @RequestParam String user) throws IOException, DKUSecurityException {
        logger.infoV("Commit a checkpoint projectKey=%s fileName=%s user=%s", projectKey, fileName, user);

        Validate.notNull(projectKey);
        Validate.notNull(fileName);
        Validate.notNull(user);

        authService.failIfNoSharedSecret(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.create(user);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The service returns a plain string, which is used both in the commit message and as
            // the JSON response.
            String entry = jupyterService.gitCommitCheckpoint(authCtx, projectKey, fileName);
            t.commit("Saved Jupyter checkpoint '" + entry + "'");

            writeJSON(resp, entry);
        }
    }

    @AuditedCall({"msgType", "jupyter-git-restore-checkpoint",
        "projectKey", "${projectKey}",
        "fileName", "${fileName}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/git-restore-checkpoint")
    public void gitRestoreCheckpoint(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String fileName,
                                  @RequestParam String user) throws IOException, DKUSecurityException {
        logger.infoV("Restore a checkpoint projectKey=%s fileName=%s user=%s", projectKey, fileName, user);

        Validate.notNull(projectKey);
        Validate.notNull(fileName);
        Validate.notNull(user);

        authService.failIfNoSharedSecret(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.create(user);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The returned string goes back to the caller; the commit message names the notebook
            // file rather than that value.
            String entry = jupyterService.gitRestoreCheckpoint(authCtx, projectKey, fileName);
            t.commit("Restore Jupyter notebook '" + fileName + "' from checkpoint");

            writeJSON(resp, entry);
        }
    }

    @AuditedCall({"msgType", "jupyter-git-rename-checkpoint",
        "projectKey", "${projectKey}",
        "oldFileName", "${oldFileName}",
        "newFileName", "${newFileName}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/git-rename-checkpoint")
    public void gitRenameCheckpoint(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String oldFileName,
                                  @RequestParam String newFileName,
                                  @RequestParam String user) throws IOException, DKUSecurityException {
        logger.infoV("Rename a checkpoint projectKey=%s oldFileName=%s newFileName=%s user=%s", projectKey, oldFileName, newFileName, user);

        Validate.notNull(projectKey);
        Validate.notNull(oldFileName);
        Validate.notNull(newFileName);
        Validate.notNull(user);

        authService.failIfNoSharedSecret(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.create(user);
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The service result is used as the new name in the commit message and is also the
            // response body.
            String entry = jupyterService.gitRenameCheckpoint(authCtx, projectKey, oldFileName, newFileName);
            t.commit("Renamed Jupyter checkpoint from '" + oldFileName + "-chekpoint.ipynb' to '" + entry + "'");

            writeJSON(resp, entry);
        }
    }

    @AuditedCall({"msgType", "jupyter-export",
        "projectKey", "${projectKey}",
        "notebookName", "${notebookName}",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/export-to-pdf")
    public void exportNotebookToPdf(HttpServletRequest req,
                               HttpServletResponse resp,
                               @RequestParam String projectKey,
                               @RequestParam String notebookName,
                               @RequestParam String user) throws Exception {
        Validate.notNull(projectKey);
        Validate.notNull(notebookName);
        Validate.notNull(user);

        authService.failIfNoSharedSecret(req);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authCtxCreationService.create(user);
            // Checks, inside the read transaction, that the user holds READ_CONF on the project
            // and may create web content. A failure throws before any PDF work starts.
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // PDF generation runs after the read transaction has closed, and the whole document is
        // held in memory as one byte array.
        byte[] pdfBytes = jupyterExportService.createPdf_NT(authCtx, projectKey, notebookName, false);

        // The raw bytes are written directly with status 200 and a PDF content type, bypassing the
        // JSON helpers used elsewhere.
        resp.setStatus(200);
        resp.setContentType("application/pdf");
        resp.getOutputStream().write(pdfBytes);
    }

    @AuditedCall({"msgType", "jupyter-get-user-authorization",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/user-auth")
    @ResponseBody
    public JupyterService.JupyterUserAuthorization getUserAuth(HttpServletRequest req,
                                                HttpServletResponse resp,
                                                @RequestParam String user) throws IOException, DKUSecurityException {
        // Spring's @ResponseBody serializes the returned authorization object; the read
        // transaction covers only the lookup.
        Validate.notNull(user);

        authService.failIfNoSharedSecret(req);
        try (Transaction t = transactionService.beginRead()) {
            return jupyterService.getJupyterUserAuthorization(user);
        }
    }

    @AuditedCall({"msgType", "jupyter-get-user-authorized-projects",
        "user", "${user}"
    })
    @RequestMapping("/api/pintercom/jupyter/user-authorized-projects")
    @ResponseBody
    public List<String> getUserAuthorizedProjects(HttpServletRequest req,
                                                  HttpServletResponse resp,
                                                  @RequestParam String user,
                                                  @RequestParam(required = false) String filterProjectIdIn) throws IOException, DKUSecurityException {
        Validate.notNull(user);

        // null means no filter. Otherwise the value is split on commas without trimming: "A,B"
        // gives ["A","B"], "A, B" gives ["A"," B"], and "" gives [""].
        List<String> parsedFilterProjectIdIn = null;
        if (filterProjectIdIn != null) {
            parsedFilterProjectIdIn = Arrays.asList(filterProjectIdIn.split(","));
        }

        authService.failIfNoSharedSecret(req);
        try (Transaction t = transactionService.beginRead()) {
            return jupyterService.listAuthorizedProjects(user, parsedFilterProjectIdIn);
        }
    }
    
    // ----- remote kernels

    /** Contains the necessary information to access a remote kernel */
    public static class RemoteKernelInfo {
        /* Future job id of the kernel thread */
        String id;
    }

    /**
     * Ticket-gated. It returns the configured port range as JSON without reading any metadata.
     */
    @RequestMapping("/api/tintercom/jupyter/allowed-port-range")
    public void getAllowedPorts(HttpServletRequest req,
                             HttpServletResponse resp)
            throws Exception {
            ticketAuthService.failIfNoTicket(req);
        PortRangeParams portRange = ApplicationConfigurator.getPortRangeParams();
        writeJSON(resp, portRange);
    }

    /**
     * Marks the audit as done inside the method: the success and failure records are emitted by
     * auditTrailService in the try/catch below.
     */
    @AuditInline
    @RequestMapping("/api/tintercom/jupyter/start-remote-kernel")
    public void startRemoteKernel(HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestParam String contextProjectKey,
                          @RequestParam String connectionFile,
                          @RequestParam(required = false) String envLang,
                          @RequestParam(required = false) String envName,
                          @RequestParam(required = false) String projectKey,
                          @RequestParam(required = false) String bundleId,
                          @RequestParam(required = false) String containerConf)
            throws Exception {

        logger.infoV("Start container kernel contextProjectKey=%s connectionFile=%s envName=%s projectKey=%s bundleId=%s containerConf=%s",
                     contextProjectKey, connectionFile, envName, projectKey, bundleId, containerConf);

        Validate.notNull(connectionFile);

        AuthCtx authCtx;

        // The connection file arrives as a JSON string. It is enriched with relayHost and
        // connectTimeout here, and compute may later rewrite relayHost again before it is
        // serialized into the run definition.
        JsonObject connectionFileJson = JSON.parse(connectionFile, JsonObject.class);
        // Pass the relayHost to the kernel, that will relay connections
        connectionFileJson.addProperty("relayHost", RemoteRunNetworkingUtils.getBackendHost());

        // The timeout comes from the dku.nbk.container.connect.timeout parameter and defaults to
        // 30000 when unset.
        connectionFileJson.addProperty("connectTimeout", ApplicationConfigurator.getParams().getLongParam("dku.nbk.container.connect.timeout", 30_000L));

        // For containerized notebooks, use __BUILTIN__ to mean "do not set the [DKU_CODE_ENV_NAME] at all"
        if ("__BUILTIN__".equals(envName)) {
            envName = null;
        }

        Set<String> relevantProjectKeys = Sets.newHashSet(contextProjectKey);
        JupyterSecurityService.JupyterKernelContext kernelContext;
        ContainerExecRuntimeConfig containerExecRuntimeConfig;
        // Both resources close at the end of this block in reverse order, so the ticket is used
        // and released before the kernel thread is created.
        try (Transaction t = transactionService.beginRead();
             APITicketService.TicketUsage ticketUsage = ticketAuthService.getAndUseMandTicket(req)) {

            // For tintercom calls the acting user comes from the ticket, not from a request
            // parameter.
            authCtx = ticketUsage.getAuthCtx();

            Object ticketPayload = ticketUsage.getTicket().getPayload();

            // The ticket must carry a JupyterKernelContext payload. Any other payload type, or
            // none, aborts the start with IllegalArgumentException before the audited section.
            if (ticketPayload == null || !(ticketPayload instanceof JupyterSecurityService.JupyterKernelContext)) {
                throw new IllegalArgumentException("Ticket doesn't have a jupyter context payload");
            }

            kernelContext = (JupyterSecurityService.JupyterKernelContext)ticketPayload;

            // Add exposed objects of the context project
            List<? extends DatasetLocUtils.DatasetLoc> exposedDatasets = projectsService.getExposedDatasets(contextProjectKey);
            for (DatasetLocUtils.DatasetLoc exposedDataset : exposedDatasets) {
                relevantProjectKeys.add(exposedDataset.getProjectKey());
            }

            // A blank containerConf (null, empty or whitespace) selects INHERIT; any other value
            // selects EXPLICIT_CONTAINER with that name.
            ContainerExecSelection containerSelection = new ContainerExecSelection();
            // Default to inheriting when no container configuration is given
            containerSelection.containerMode = StringUtils.isBlank(containerConf) ?
                    ContainerExecSelection.ContainerExecMode.INHERIT : ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER;
            containerSelection.containerConf = containerConf;
            ContainerExecConfigSelector containerExecConfigSelector = new ContainerExecConfigSelector();
            // The runtime config is resolved while the read transaction is still open, and the
            // thread below only reads the resulting object.
            containerExecRuntimeConfig = containerExecConfigSelector.select_autoTXN(authCtx, contextProjectKey, containerSelection);
        }

        // Outside of the metadata transaction from here on
        try {
            // A missing envLang defaults to PYTHON. Otherwise the value is uppercased and passed
            // to valueOf, so "r" maps to R, while an unknown name throws IllegalArgumentException
            // into the failure audit below.
            ContainerNotebookThread ft = new ContainerNotebookThread(
                    authCtx,
                    contextProjectKey,
                    connectionFileJson,
                    envLang == null ? CodeEnvModel.EnvLang.PYTHON : CodeEnvModel.EnvLang.valueOf(envLang.toUpperCase()),
                    envName,
                    containerExecRuntimeConfig,
                    kernelContext);

            // init must run before the future starts, because compute reads the kernelRunDir that
            // init sets from the kernel context.
            RemoteKernelInfo ret = ft.init();

            // Submits the thread with a 0L argument. A response that already has a result means
            // compute returned immediately, which is treated as a failed start instead of handing
            // back a job id.
            FutureResponse<ObjectState> fr = futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<ObjectState>>() {});
            if (fr.hasResult) {
                throw new Exception("Remote kernel thread finished to early, with final state : " + JSON.log(fr.result));
            }
            // The future job id becomes the batchId that callers pass to the poll and abort
            // endpoints.
            ret.id = fr.jobId;
            writeJSON(resp, ret);
            auditTrailService.generic("start-remote-kernel")
                .with("contextProjectKey", contextProjectKey)
                .with("user", authCtx.getAssociatedDSSUser())
                .emit();
        }
        catch (Exception e) {
            // Any failure after the ticket block is audited as a failure with the same context
            // fields and then rethrown unchanged.
            logger.error("Failed to start livy batch for notebook", e);
            auditTrailService.failure("start-remote-kernel", e)
                .with("contextProjectKey", contextProjectKey)
                .with("user", authCtx.getAssociatedDSSUser())
                .emit();
            throw e;
        }
    }

    /**
     * Builds the environment shared by the Docker path: remote defaults, communication variables,
     * the ticket secret from the kernel context, and the context project. DKU_CODE_ENV_NAME is set
     * only for a non-blank name, so the "__BUILTIN__" mapping to null leaves it unset.
     */
    private static EnvironmentStash getEnvironmentForRemoteKernel(String contextProjectKey, JupyterSecurityService.JupyterKernelContext kernelContext, String envName) {
        EnvironmentStash envStash = new EnvironmentStash();
        envStash.fillDefaultForRemote();
        envStash.fillCommunicationVars();
        envStash.apiTicket = kernelContext.ticketSecret; // from frontal
        envStash.projectKey = contextProjectKey;
        if (StringUtils.isNotBlank(envName)) {
            envStash.env.put("DKU_CODE_ENV_NAME", envName);
        }

        return envStash;
    }

    /** Future thread running a containerized notebook kernel on Docker or Kubernetes */
    public static class ContainerNotebookThread extends SimpleFutureThread<ObjectState> {
        /**
         * Built once in the constructor; getPayload returns this same descriptor for the lifetime
         * of the future.
         */
        private final FuturePayload futurePayload;

        private final String contextProjectKey;

        /* The kernel connection file */
        private final JsonObject connectionFileJson;

        /* Context from frontal obtained from the ticket (used for setting up the correct environment) */
        private final JupyterSecurityService.JupyterKernelContext kernelContext;

        /* The environment language */
        private final CodeEnvModel.EnvLang envLang;

        /* The code env name */
        private final String envName;

        /* Container runtime configuration */
        private final ContainerExecRuntimeConfig containerExecRuntimeConfig;

        /* The identifier of the execution with K8s/Docker */
        private final String executionId;

        /* The dir where the execution happens */
        private File kernelRunDir;

        /* Current state of the kernel execution */
        private String state;

        /* Used to be able to kill the Docker process */
        private volatile RegularProcess dockerProcess;

        /**
         * Only stores its inputs and derives the execution id and payload. Directories and
         * container resources are set up later, in init and compute.
         */
        public ContainerNotebookThread(AuthCtx owner,
                                       String contextProjectKey,
                                       JsonObject connectionFileJson,
                                       CodeEnvModel.EnvLang envLang,
                                       String envName,
                                       ContainerExecRuntimeConfig containerExecRuntimeConfig,
                                       JupyterSecurityService.JupyterKernelContext kernelContext) {
            super(owner);
            this.contextProjectKey = contextProjectKey;
            this.connectionFileJson = connectionFileJson;
            this.envLang = envLang;
            this.envName = envName;
            this.containerExecRuntimeConfig = containerExecRuntimeConfig;
            this.kernelContext = kernelContext;
            // The normalized id serves several roles: it is the RemoteRunsRegistry key, the Docker
            // container name suffix, the source of the Kubernetes pod name, the ticket secret id
            // and the CRU job id.
            this.executionId = KubernetesExecUtils
                    .getNormalizedExecutionId("remote-notebook-" + SecretKeyGenerator.generate(8));
            // Stays null until init sets "preparing".
            this.state = null;
            this.futurePayload = FuturePayload.newSimple("run_container_nbk", "Containerized " + envLang.getLanguageInfo() + " notebook");
        }

        /**
         * Builds a fresh snapshot on each call from the executionId and the current state string.
         * It never sets errorMessage, so failure details reach callers only through the result
         * object returned by compute.
         */
        public ObjectState getCurrentState() {
            ObjectState ret = new ObjectState();
            ret.appId = this.executionId;
            ret.state = state;
            return ret;
        }

        /**
         * Returns an empty RemoteKernelInfo whose id the controller fills in after submission; the
         * IOException clause is declared although nothing shown here throws.
         */
        public RemoteKernelInfo init() throws IOException {
            this.state = "preparing";

            kernelRunDir = new File(kernelContext.processRunDir);

            RemoteKernelInfo remoteKernelId = new RemoteKernelInfo();
            return remoteKernelId;
        }

        /**
         * Any exception during preparation or execution is turned into a "dead" ObjectState
         * carrying the message chain. The future therefore completes with a result instead of
         * failing, and poll reports that result.
         */
        @Override
        protected ObjectState compute() throws Exception {
            // A blank or missing notebook object id falls back to a fixed placeholder, and the
            // session id is always a fixed placeholder for containerized kernels.
            String notebookId = StringUtils.isBlank(kernelContext.notebookObjectId)
                    ? "unknown-containerized-notebook"
                    : kernelContext.notebookObjectId;

            ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forJupyterNotebookKernel(
                    owner, contextProjectKey, notebookId, "unknown-containerized-notebook-session");

            // Installed on the future's own thread, since the context set by the HTTP thread in
            // newKernelContext does not carry over to it.
            CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
            try {
                CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(envLang, envName);
                
                logger.info("Connection file for remote kernel is " + JSON.log(connectionFileJson));
                ContainerDevTunnel.Config containerDevTunnelConfig = containerExecRuntimeConfig.getDevTunnelConfig();
                
                // When Kubernetes runs with the dev tunnel enabled, every Jupyter port found in
                // the connection file is forwarded, and relayHost is overridden to loopback. This
                // must happen before the connection file is serialized for the run definition
                // below.
                if (containerExecRuntimeConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES && containerDevTunnelConfig.enabled) {
                    addJupyterPortsToDevTunnel(containerDevTunnelConfig, connectionFileJson);
                    connectionFileJson.addProperty("relayHost", "127.0.0.1");                    
                }
                
                // A placeholder launcher.py is written and read straight back to serve as the run
                // payload; prepareContainerExecution receives that text.
                File tmpScriptData = new File(kernelRunDir, "launcher.py");
                FileUtils.write(tmpScriptData, "# nothing");

                ImageBuildConfig buildConfig = ContainerExecUtils
                        .getImageBuildConfigForContainerExecConfig(containerExecRuntimeConfig);

                // The same run directory serves both as context path and temp directory. This call
                // registers the run in RemoteRunsRegistry and returns the image tag, rebuilding
                // the image if needed.
                ContainerExecImagesHelper.ImageTagRef imageTagRef = prepareContainerExecution(
                        kernelRunDir,
                        kernelRunDir,
                        buildConfig,
                        buildConfig.baseImage,
                        codeEnvRef,
                        JSON.json(connectionFileJson),
                        FileUtils.readFileToString(tmpScriptData));

                // Describes a local, non-remote run rooted in the kernel directory; the three
                // false flags are passed through to copyToRemoteRunEnvDef unchanged.
                RemoteRunEnvDef envResource = new RemoteRunEnvDef();
                envResource.runsRemotely = false;
                envResource.cwd = kernelRunDir.getAbsolutePath();

                EnvironmentStash envStash = JupyterIntercomController.getEnvironmentForRemoteKernel(contextProjectKey, kernelContext, envName);
                envStash.copyToRemoteRunEnvDef(envResource, false, false, false);

                envResource.jobId = executionId;

                // Adds tunnel-related variables to the run env only when the tunnel is enabled.
                containerDevTunnelConfig.prepareRemoteRunEnvironmentIfEnabled(envResource.env);
                
                // Relies on the registry entry created inside prepareContainerExecution, so this
                // assignment must come after that call.
                RemoteRunsRegistry.get(this.executionId).envResource = envResource;

                // The full image reference is qualified with the repository URL of whichever
                // runtime is used. Any other runtime type throws, which the catch below turns into
                // a "dead" result.
                switch (containerExecRuntimeConfig.type) {
                case DOCKER:
                    String imageId = ContainerExecImagesHelper.withRepositoryURL(
                            containerExecRuntimeConfig.dockerRuntimeConfig,
                            buildConfig,
                            imageTagRef);
                    executeDockerNotebook(containerExecRuntimeConfig, imageId, kernelRunDir, envStash);
                    break;
                case KUBERNETES:
                    imageId = ContainerExecImagesHelper.withRepositoryURL(
                            containerExecRuntimeConfig.kubernetesRuntimeConfig,
                            buildConfig,
                            imageTagRef);
                    executeKubernetesNotebook(
                            buildConfig,
                            containerExecRuntimeConfig,
                            contextProjectKey,
                            imageId,
                            kernelRunDir,
                            containerDevTunnelConfig);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown execution container: " + containerExecRuntimeConfig.type);
                }
            } catch (Exception e) {
                logger.error("Failed to run notebook", e);
                ObjectState ret = new ObjectState();
                ret.state = "dead";
                ret.errorMessage = ExceptionUtils.getMessageWithCauses(e);
                return ret;
            }
            // A normal return reports the state left by the executor. For example, a Docker exit
            // code of 1 with an unparseable error.json returns without throwing, so the result is
            // "failed" with no error message.
            return getCurrentState();
        }

        /**
         * Chooses NOTEBOOK_PYTHON for PYTHON and NOTEBOOK_R for every other language. It resolves
         * the env version used for the image lookup, registers the run with a single-element env
         * list, and returns the image tag for that env and version.
         */
        private ContainerExecImagesHelper.ImageTagRef prepareContainerExecution(
                File contextPath,
                File notebookTmpDir,
                ImageBuildConfig buildConfig,
                String baseImageRef,
                CodeEnvModel.UsedCodeEnvRef codeEnvRef,
                String definition,
                String payload) throws IOException {
            RemoteRunsRegistry.ExecutionType executionType = envLang == CodeEnvModel.EnvLang.PYTHON
                ? RemoteRunsRegistry.ExecutionType.NOTEBOOK_PYTHON
                : RemoteRunsRegistry.ExecutionType.NOTEBOOK_R;

            // The service bean is fetched through SpringUtils because this static nested thread
            // class is not autowired.
            String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class)
                    .getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang, contextProjectKey);
            CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(codeEnvRef.envLang, codeEnvRef.envName, envVersion);
            
            RemoteRunsRegistry.add(
                executionId, owner, contextProjectKey,
                contextPath.getPath(),
                notebookTmpDir.getPath(),
                executionType,
                definition, payload,
                Collections.emptyList(),
                Collections.emptyList(),
                Collections.singletonList(env));

            // Always asks for the EXEC base image type, whatever the env language.
            return ContainerExecImagesHelper.getImageTagOrRebuild(
                    owner,
                    buildConfig,
                    baseImageRef,
                    ImageBuildConfig.BaseImageType.EXEC, // Notebooks all run from the "exec" image
                    codeEnvRef.envLang,
                    codeEnvRef.envName,
                    envVersion);
        }

        /**
         * Execute a notebook on the local Docker cluster
         * @throws Exception on failure
         */
        public void executeDockerNotebook(final ContainerExecRuntimeConfig containerConfig, String imageId, File notebookTmpDir, EnvironmentStash envStash) throws Exception {
            // The fixed name lets the abort hook kill the container by name without needing a
            // container id from Docker.
            final String containerPodId = "dku_exec-"+executionId;
            logger.infoV("Executing notebook on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerPodId);
            // The bare "-e DKU_API_TICKET" makes Docker copy the variable's value from the client
            // process environment, so the secret is set in pb.environment() below and never
            // appears on the command line.
            List<String> command = DockerExecUtils.getDockerRunCommand(owner,
                    envLang == CodeEnvModel.EnvLang.PYTHON
                        ? RemoteRunsRegistry.ExecutionType.NOTEBOOK_PYTHON
                        : RemoteRunsRegistry.ExecutionType.NOTEBOOK_R,
                    contextProjectKey, "remote-notebook", "python", containerConfig, "--name", containerPodId,
                    "-e", "DKU_API_TICKET");
            command.addAll(DockerExecUtils.getEnvironmentCommandFlags(containerConfig));
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(notebookTmpDir);
            pb.command(command);

            // The -e flag above forwards this variable into the container; the stash's apiTicket
            // comes from the kernel context.
            pb.environment().put("DKU_API_TICKET", envStash.apiTicket);
            // Add the image, then the execution id
            pb.command().add(imageId);
            pb.command().add(executionId);
            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());

            logger.info("Running docker ");
            // Optional debug delay before starting Docker
            Thread.sleep(ApplicationConfigurator.getParams().getLongParam("dku.debug.slowDockerStart", 0L));
            try {
                int returnValue;
                // The log file is named from the future's jobId, which differs from executionId,
                // and stays in the run directory after the method ends.
                File logOutputFile = new File(notebookTmpDir, "docker_" + jobId + ".log");
                try (Writer fwr = new OutputStreamWriter(new FileOutputStream(logOutputFile), StandardCharsets.UTF_8)) {
                    // Assigned to the volatile field before the abort hook is pushed, so a hook
                    // running on another thread sees the started process.
                    dockerProcess = new RegularProcess(pb, notebookTmpDir);
                    dockerProcess.start();
                    state ="started";
                    // The abort hook is registered only for the span of this block, while the
                    // process runs. It first kills the local docker client process, then kills the
                    // container by name using a Docker environment rebuilt from the same runtime
                    // config.
                    try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                logger.info("Killing docker process");
                                RegularProcess p = dockerProcess;
                                if (p != null) {
                                    dockerProcess.evilKill();
                                }
                            } catch (IOException e) {
                                logger.error("Failed to kill docker process", e);
                            }
                            logger.warn("Abort received, will kill Docker container " + containerPodId);
                            Map<String, String> env = Maps.newHashMap();
                            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, env);
                            ContainerExecUtils.killDockerContainer(containerPodId, true, env, logger);
                        }
                    })) {
                        // Both stdout and stderr are logged at INFO level and copied into the
                        // per-job log file through the shared writer.
                        DKUtils.ExecOutputConsumer eoc = new DKUtils.ExecOutputConsumer()
                            .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                            .withErrorConsumer(new DKUtils.OutputWriterSubscription(fwr, false))
                            .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                            .withOutputConsumer(new DKUtils.OutputWriterSubscription(fwr, false));
                        eoc.start(dockerProcess.getInputStream(), dockerProcess.getErrorStream(), null);
                        // Blocks until the docker client exits. An exit code of 0 maps to "done"
                        // and anything else to "failed", before the output consumers are finished.
                        returnValue = dockerProcess.waitFor();
                        state = returnValue == 0 ? "done" : "failed";
                        eoc.finish();
                    }
                }
                logger.info("docker process returned " + returnValue);
                // Report the error from the error file, if any
                if (returnValue != 0) {
                    File errorFile = new File(notebookTmpDir, "error.json");
                    if (!errorFile.isFile()) {
                        throw new CodedException(ContainerExecCodes.ERR_DOCKER_FAILED, "Docker process failed before container was running, check docker log");
                    } else {
                        logger.info("Error file found, trying to throw it: " + errorFile);
                        SerializedError err = null;
                        try {
                            err = JSON.parseFile(errorFile, SerializedError.class);
                            logger.info("Error is"  + JSON.log(err));
                        } catch (Throwable t) {
                            logger.error("Could not parse error file", t);
                        }
                        if (err != null) {
                            throw new APIError.SerializedErrorException(err);
                        }
                    }
                }
            } finally {
                // Unregister the run at the end
                RemoteRunsRegistry.remove(this.executionId);
            }
        }

        /**
         * Execute a notebook on a Kubernetes cluster.
         * @throws Exception on failure
         */
        private void executeKubernetesNotebook(ImageBuildConfig buildConfig,
                                               final ContainerExecRuntimeConfig containerConfig,
                                               String projectKey,
                                               String imageId,
                                               File notebookTmpDir,
                                               ContainerDevTunnel.Config containerDevTunnelConfig) throws Exception {

            logger.infoV("Executing notebook on Kubernetes with config=%s, using image '%s'",
                    containerConfig.name, imageId);

            // Both YAML files are named from jobId inside the run directory; the abort hook and
            // final cleanup delete the Kubernetes objects through these same files.
            File secretFile = new File(notebookTmpDir, "secret_" + jobId + ".yaml");
            File podFile = new File(notebookTmpDir, "pod_" + jobId + ".yaml");

            // Holds kubectl-style "-f" argument pairs for both files, later passed to the delete
            // call in the finally block.
            List<String> podStartFiles = Lists.newArrayList("-f", secretFile.getAbsolutePath(), "-f", podFile.getAbsolutePath());

            KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(
                    owner, executionId, containerConfig, contextProjectKey);

            // Null when the tunnel is disabled; every tunnel step below checks for null.
            final ContainerDevTunnel devTunnel = containerDevTunnelConfig.createTunnelIfEnabledOrNull();
            
            // The Kubernetes secret holds the kernel context's ticket secret under the execution
            // id, and the pod env receives tunnel variables only when a tunnel exists.
            String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, kernelContext.ticketSecret);
            
            Map<String, String> podEnv = Maps.newHashMap();
            if (devTunnel != null) {
                devTunnel.preparePodEnvironment(podEnv);
            }
            String podDesc = KubernetesExecUtils.getPodConf(owner, executionId,
                                                            contextProjectKey, "remote-notebook", "python", laa,
                                                            podEnv, imageId,
                                                            containerConfig);

            DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
            DKUFileUtils.writeFileUTF8(podFile, podDesc);

            // Set only when the pod never produced logs or log streaming failed. It makes the
            // finally block log a pod describe before the pod is deleted.
            boolean checkPodError = false;
            String podName = null;

            logger.info("Running kubectl ");
            // Cluster selection uses the projectKey argument, which the caller passes as the
            // context project.
            String k8sClusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.KUBERNETES);
            ContainerExecUtils.K8SContainerLimits k8sContainerLimits = containerConfig.kubernetesRuntimeConfig.kubernetesResources;
            // Reports the start of resource usage at once; the matching completion is reported in
            // the finally block whatever the outcome.
            ComputeResourceUsage cru = ComputeResourceUsage
                    .forSingleK8SJob(k8sClusterId, executionId, k8sContainerLimits, containerConfig.name)
                    .reportStartNoFail();
            // While the pod runs, an abort closes the tunnel and deletes the pod and secret from
            // their YAML files; an interruption during that deletion restores the thread's
            // interrupt flag.
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    logger.warn("Abort received, will kill Kubernetes pod ");
                    if (devTunnel != null) {
                        devTunnel.close();
                    }
                    try {
                        KubernetesExecUtils.deleteFromFiles(owner, contextProjectKey, containerConfig, true, Lists.newArrayList(podFile, secretFile));
                    } catch (IOException e) {
                        logger.error("Could not stop Kubernetes pod", e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        logger.error("Interrupted while stopping Kubernetes pod", e);
                    }
                }
            })) {
                // The state moves from "starting" to "started" once logs are available, and to
                // "done" after logs end cleanly; any exception sets "failed".
                state = "starting";
                podName = KubernetesExecUtils.getPodName(executionId);
                KubernetesExecUtils.createPod(owner, projectKey, buildConfig, containerConfig, podName, secretFile, podFile, notebookTmpDir);
                Exception exception = null;
                try {
                    logger.info("Waiting for kubernetes logs availability");
                    // waitForLogStart returns its failure instead of throwing it. An IOException
                    // rethrown here is caught by the handler just below, so it also sets
                    // checkPodError, while other exception types skip that flag.
                    exception = KubernetesExecUtils.waitForLogStart(owner, contextProjectKey, podName, containerConfig);
                    if (exception != null)
                        throw exception;
                } catch (IOException ie) {
                    logger.warn("Will not delete kubernetes pod for debugging");
                    checkPodError = true;
                    throw ie;
                }
                state = "started";

                if (devTunnel != null) {
                    // The tunnel is attached only after the pod's logs have started, so it targets
                    // a running pod.
                    devTunnel.startForPod(owner, projectKey, podName);
                }

                File logOutputFile = new File(notebookTmpDir, "kube_" + jobId + ".log");
                // Blocks until the pod finishes, writing logs to a per-job file. A non-zero return
                // marks the pod for a describe and fails the run.
                int logReturnValue = KubernetesExecUtils.streamLogsUntilPodsAreDone(owner, projectKey, notebookTmpDir, podName, containerConfig, logOutputFile);
                logger.info("kubectl process returned " + logReturnValue);

                if (logReturnValue != 0) {
                    logger.error("Could not get kubernetes pod logs");
                    logger.warn("Will not delete kubernetes pod for debugging");
                    checkPodError = true;
                    throw new Exception("kubectl failed to start pod : " + logReturnValue);
                }
                state = "done";
            } catch (Exception e) {
                logger.error("Kubernetes notebook failed", e);
                state = "failed";
                throw e;
            } finally {
                if (devTunnel != null) {
                    devTunnel.close();
                }
                cru.reportCompleteNoFail();

                // Unregister the run at the end
                RemoteRunsRegistry.remove(this.executionId);

                if (checkPodError) {
                    try {
                        // Describe failures are only logged, so they cannot mask the original
                        // exception; an interruption restores the interrupt flag.
                        DKUtils.ExecutionResults describeRes = KubernetesExecUtils.getPodDescribe(owner, contextProjectKey, podName, containerConfig);
                        logger.warn("Describe pod out :\n" + describeRes.out);
                        if(StringUtils.isNotBlank(describeRes.err)) {
                            logger.warn("Describe pod err :\n" + describeRes.err);
                        }
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        logger.warn("Interrupted while describing Kubernetes pod " + podName, e1);
                    } catch (Exception e1) {
                        logger.warn("Unable to describe pod " + podName + " before deletion", e1);
                    }
                }

                logger.info("Cleaning Kubernetes pod");
                try {
                    // Deletes the objects through the same "-f" files used to create them.
                    // IOException and interruption are logged so the finally block itself never
                    // throws.
                    KubernetesExecUtils.delete(owner, contextProjectKey, containerConfig, true, podStartFiles.toArray(new String[0]));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes pod", e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes pod", e);
                }
            }
        }

        /**
         * Forwards only the keys present in the connection file, out of seven names. For example,
         * a file with shell_port 5001 and hb_port 5002 and nothing else adds exactly those two
         * ports; a non-numeric value makes getAsInt throw.
         */
        private static void addJupyterPortsToDevTunnel(ContainerDevTunnel.Config config, JsonObject connectionFileJson) {
            for (String port : Lists.newArrayList("relayPort", "signalPort", "shell_port", "iopub_port", "stdin_port", "control_port", "hb_port")) {
                if (connectionFileJson.has(port)) {
                    config.addLocalPort(connectionFileJson.get(port).getAsInt());
                }
            }
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }
    }


    /**
     * batchId has no annotation, so Spring binds it from the request parameter of the same name as
     * an optional value.
     */
    @AuditNotNeeded
    @RequestMapping("/api/tintercom/jupyter/poll-remote-kernel")
    public void pollRemoteKernel(HttpServletRequest req,
                         HttpServletResponse resp,
                         String batchId)
            throws Exception {
        // A valid ticket is required; it is used only as the access check and released when the
        // block ends.
        try (Transaction t = transactionService.beginRead();
             APITicketService.TicketUsage ticketUsage = ticketAuthService.getAndUseMandTicket(req)) {
            try {
                FutureResponse<ObjectState> fr = futureService.getUpdate(batchId);
                // Once the future has finished, its result is returned as is. A null result is
                // reported as "done".
                if (fr.hasResult) {
                    logger.debug("Remote kernel future has final result: " + JSON.log(fr.result));
                    if (fr.result == null) {
                        ObjectState currentState = new ObjectState();
                        currentState.state = "done";
                        writeJSON(resp, currentState);
                    } else {
                        writeJSON(resp, fr.result);
                    }
                }
                else {
                    // While the future runs, the live thread's state is read. A missing thread or
                    // one of another type raises IllegalArgumentException, which the catch below
                    // reports as "dead".
                    FutureThreadBase<?> thread = futureService.getThread(batchId);
                    if (thread == null || !(thread instanceof ContainerNotebookThread)) {
                        throw new IllegalArgumentException("Not a remote notebook thread");
                    }
                    ContainerNotebookThread ft = (ContainerNotebookThread)thread;
                    ObjectState currentState = ft.getCurrentState();
                    if (currentState == null) {
                        //the thread hasn't started yet
                        currentState = new ObjectState();
                        currentState.state = "preparing";
                    }
                    writeJSON(resp, currentState);
                }
            } catch (Exception e) {
                logger.error("Failed to poll livy batch for notebook", e);
                ObjectState currentState = new ObjectState();
                currentState.state = "dead";
                currentState.errorMessage = ExceptionUtils.getMessageWithCauses(e);
                writeJSON(resp, currentState);
            }
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/jupyter/abort-remote-kernel")
    public void abortRemoteKernel(HttpServletRequest req,
                              HttpServletResponse resp,
                              String batchId)
            throws Exception {

        // The ticket usage is closed right away; it serves only to authenticate the caller before
        // the abort.
        try (Transaction t = transactionService.beginRead()
        ) {
            APITicketService.TicketUsage ticketUsage = ticketAuthService.getAndUseMandTicket(req);
            if (ticketUsage != null) {
                ticketUsage.close();
            }
        }

        logger.info("Aborting remote kernel futureId=" + batchId);
        // Aborting runs the hooks that the running thread has pushed: the Docker path kills the
        // process and container, and the Kubernetes path closes the tunnel and deletes the pod
        // files' objects.
        futureService.abort(batchId);
    }

    /**
     * Static so that the static nested thread class and the static helper methods log through the
     * same category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.jupyter.intercom.controller");
}
