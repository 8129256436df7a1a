/*
 * Serves a project's runnables over HTTP: it lists and describes them, starts a run, reports a
 * run's state, aborts a run and returns its result. Each endpoint first opens a read transaction,
 * resolves the caller's auth context, checks the project READ_CONF privilege and, for a single
 * runnable, calls canRun. A run gets an id from an in-memory counter and a temporary context
 * directory. Its future is registered in the future history service under a
 * "runnables:project:type:id" prefix, and that prefix is the run id handed back to the client. The
 * state, abort and result endpoints parse this prefix back and look up its history entries, and a
 * successful result fetch removes them.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult;
import com.daltetra.dip.scheduler.runnables.DSSRunnablesService;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * All handler paths are relative to the project's runnables root, and each handler receives
 * projectKey as a path variable.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/runnables")
public class PublicAPIRunnablesController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DSSRunnablesService dssRunnablesService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private FutureHistoryService futureHistoryService;
    /**
     * Used only while building results, to resolve the managed folder that holds a FOLDER_FILE
     * result.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * The counter lives only in this instance and starts at 0, so run() removes any history
     * entries under the same prefix before registering a new run.
     */
    private int lastRunId = 0;
    /**
     * Synchronized so that concurrent runs get distinct ids. The post-increment returns the old
     * value, so the first call gives 0 and the next gives 1. Past Integer.MAX_VALUE the counter
     * wraps to negative values, which the prefix parser still accepts because parseInt takes a
     * leading minus.
     */
    private synchronized int makeRunId() {
        return lastRunId++;
    }

    /**
     * JSON view of a loaded runnable's descriptor, built per request from the runnable's desc
     * fields.
     */
    public static class RunnableItem {
        public String runnableType;
        public String ownerPluginId;
        public DkuComponentMetadata meta;
        public String longDescription;

        public DSSRunnableResult.ResultType resultType;
        public String extension;
        public String mimeType;
        public String resultLabel;

        public List<ParamDesc> params = new ArrayList<>();
        public List<ParamDesc> adminParams = new ArrayList<>();

        /**
         * Admin parameters are copied only when withAdminParams is true. Otherwise adminParams
         * stays an empty list rather than null. addAll copies the list, but the ParamDesc objects
         * themselves are shared with the descriptor.
         */
        public RunnableItem(LoadedRunnable<?> runnable, boolean withAdminParams) {
            this.runnableType = runnable.runnableType;
            this.ownerPluginId = runnable.ownerPluginId;
            this.meta = runnable.desc.meta;
            this.longDescription = runnable.desc.longDescription;

            this.resultType = runnable.desc.resultType;
            this.extension = runnable.desc.extension;
            this.mimeType = runnable.desc.mimeType;
            this.resultLabel = runnable.desc.resultLabel;

            this.params.addAll(runnable.desc.params);
            if (withAdminParams) {
                this.adminParams.addAll(runnable.desc.adminParams);
            }
        }
    }

    @AuditedCall({"msgType", "runnables-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {

        // The transaction covers authentication, the privilege check and the listing together. A
        // failed privilege check throws before anything is listed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            List<RunnableItem> ret = Lists.newArrayList();
            for (LoadedRunnable<?> runnable : dssRunnablesService.listRunnables()) {
                if (dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                    ret.add(new RunnableItem(runnable, authCtx.isAdmin()));
                }
            }

            writeJSON(resp, ret);
        }
    }

    /**
     * The ":.+" pattern keeps dots inside the runnable type as part of the path variable.
     */
    @AuditedCall({"msgType", "runnable-get", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            // A runnable the caller may not run is refused with a SecurityException rather than
            // described.
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }

            writeJSON(resp, new RunnableItem(runnable, authCtx.isAdmin()));
        }
    }

    /**
     * Request body of a run. Both objects start empty, and run() resets adminParams to an empty
     * object for non-admins.
     */
    public static class RunnableParams {
        public JsonObject params = new JsonObject();
        public JsonObject adminParams = new JsonObject();
    }

    /**
     * runId carries the whole history prefix, not the bare counter, for example
     * "runnables:P1:myType:3".
     */
    public static class RunnableRunId {
        public String runId;

        public RunnableRunId(String runId) {
            this.runId = runId;
        }
    }

    @AuditedCall({"msgType", "runnable-run", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType}", method=RequestMethod.POST)
    public void run(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType, @RequestParam(required=false, defaultValue="false") boolean wait) throws Exception {

        // The body is read before the transaction opens and before any auth check runs.
        RunnableParams params = getRequestBodyAs(req, RunnableParams.class);

        String historyPrefix;
        FutureResponse<DSSRunnableResult> fr;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }

            // Admin parameters sent by a non-admin are dropped silently instead of rejected.
            if (!authCtx.isAdmin()) {
                // Clear the parameters
                params.adminParams = new JsonObject();
            }

            int runId = makeRunId();

            // For runnableType "myType" and runId 3 this gives tmp/runnables/myType_3.
            // getNonErrorResult rebuilds the same path from the parsed id to find kept files.
            File contextDir = ApplicationConfigurator.getFile("tmp/runnables/" + runnableType + "_" + runId);
            historyPrefix = runnableHistoryPrefix(projectKey, runnableType, runId);
            // The trailing ":" keeps prefixes apart, so removing entries for run 3 cannot touch
            // entries for run 30.
            futureHistoryService.removeWithPrefix(historyPrefix + ":");
            // Passes the user params, the possibly cleared admin params and the context directory.
            // It returns the future's current response, which may already hold a result.
            fr = dssRunnablesService.run(runnableType, authCtx, projectKey, params.params, params.adminParams, contextDir);
            // The key/value pairs record project, type and run id alongside the registered future.
            futureHistoryService.register(historyPrefix + ":", fr, "projectKey", projectKey, "runnableType", runnableType, "runId", Integer.toString(runId));
        }

        // The wait happens outside the transaction and is skipped when the future has already
        // produced a result.
        if (wait && !fr.hasResult) {
            futureService.waitForCompletion(fr.jobId);
        }

        writeJSON(resp, new RunnableRunId(historyPrefix));
    }

    private String runnableHistoryPrefix(String projectKey, String runnableType, int runId) {
        return "runnables:" + projectKey + ":" + runnableType + ":" + runId;
    }

    /**
     * Inverse of runnableHistoryPrefix, with validation. For project P1 and type t,
     * "runnables:P1:t:12" yields 12. A value that is exactly the prefix, or that names another
     * project or type, is rejected, and so is a non-numeric tail like "abc". Each of these throws
     * IllegalArgumentException.
     */
    private int getRunIdFromRunnableHistoryPrefix(String projectKey, String runnableType, String historyPrefix) {
        String prefix = "runnables:" + projectKey + ":" + runnableType + ":";
        if (historyPrefix.length() <= prefix.length() || !historyPrefix.startsWith(prefix)) {
            throw new IllegalArgumentException("Malformed runId");
        }
        try {
            return Integer.parseInt(historyPrefix.substring(prefix.length()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Malformed runId", e);
        }
    }

    @AuditedCall({"msgType", "runnable-abort", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType}/abort/{run:.+}", method=RequestMethod.POST)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType, @PathVariable String run) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }
            // The returned id is discarded. The call only verifies that the run id belongs to this
            // project and runnable type before the history is touched.
            getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, run);
        }

        List<FutureHistoryService.FutureHistoryItem> running = futureHistoryService.getAllByPrefix(run + ":");
        // No entries means the run never existed, was already collected, or was already aborted.
        if (running.isEmpty()) {
            throw new IllegalArgumentException("Macro is not running anymore");
        }

        // History entries are removed before the jobs are aborted, so later state requests report
        // exists=false.
        futureHistoryService.removeWithPrefix(run + ":");
        for (FutureHistoryService.FutureHistoryItem item : running) {
            futureService.abort(item.jobId);
        }
    }

    /**
     * Polling answer. exists is false when there is no history entry. running is true while no
     * result is in. empty is true when the run finished with a null result. type is set when it
     * finished with a result.
     */
    public static class RunnableRunState {
        public boolean exists;
        public boolean running;
        public SerializedError storedError;
        public APIError resultError;
        public boolean empty;
        public DSSRunnableResult.ResultType type;
        public FutureProgressStateSnapshot progress;
    }

    @AuditedCall({"msgType", "runnable-get", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType}/state/{run:.+}", method=RequestMethod.GET)
    public void peek(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType, @PathVariable String run) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
            if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                throw new SecurityException("Insufficient permissions to run " + runnableType);
            }
            getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, run);
        }

        RunnableRunState ret = new RunnableRunState();
        List<FutureHistoryService.FutureHistoryItem> running = futureHistoryService.getAllByPrefix(run + ":");
        if (running.isEmpty()) {
            ret.exists = false;
        } else {
            // Only the first entry under the prefix is inspected.
            FutureHistoryService.FutureHistoryItem item = running.get(0);
            ret.exists = true;
            // A stored error takes precedence over any response, and running is reported false.
            if (item.storedError != null) {
                ret.running = false;
                ret.storedError = item.storedError;
            } else if (item.lastResponse != null && item.lastResponse.hasResult) {
                if (item.lastResponse.result == null) {
                    ret.running = false;
                    ret.empty = true;
                } else {
                    // The future's result is treated as a DSSRunnableResult, and only its type is
                    // reported here.
                    DSSRunnableResult result = (DSSRunnableResult) item.lastResponse.result;
                    ret.type = result.type;
                }
            } else {
                ret.running = true;
                ret.progress = item.lastResponse.progress;
            }
        }

        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "runnable-result-get", "projectKey", "${projectKey}", "runnableType", "${runnableType}"})
    @RequestMapping(value="/{runnableType}/result/{run:.+}", method=RequestMethod.GET)
    public void getResult(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String runnableType, @PathVariable String run) throws Exception {
        // Declared outside the try so that the finally block can release any stream or folder
        // handler even when a later step throws.
        ResultInfo result = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

                LoadedRunnable<?> runnable = dssRunnablesService.getRunnable(runnableType);
                if (!dssRunnablesService.canRun(runnable, authCtx, projectKey)) {
                    throw new SecurityException("Insufficient permissions to run " + runnableType);
                }

                getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, run);
                // If the run is still going, this throws before the removal below. The entries are
                // kept, so the client can retry.
                result = getNonErrorResult(authCtx, projectKey, runnableType, run);
                // Removing the history only after a successful lookup makes the result retrievable
                // once. A second fetch fails with "already been retrieved".
                futureHistoryService.removeWithPrefix(run + ":");
            }

            // Checked in order: stored error, run error, empty result, then content. Both kinds of
            // error are sent as a 500 JSON body.
            if (result.storedError != null) {
                returnErrorResult(resp, result.storedError);
            } else if (result.resultError != null) {
                returnErrorResult(resp, result.resultError);
            } else if (result.empty) {
                // An empty result is answered with a JSON empty string.
                writeJSON(resp, "");
            } else if (result.content == null) {
                // Content stays null when, for example, the result's data was null.
                throw new IllegalArgumentException("Failed to retrieve the result of the macro, because there is no content");
            } else {
                resp.setStatus(200);
                // URL and JSON_OBJECT results set no MIME type, so they go out as text/plain.
                resp.setContentType(StringUtils.defaultIfBlank(result.mimeType, "text/plain"));
                // The attachment header is only sent for results that set a file name: FILE,
                // FOLDER_FILE, HTML and RESULT_TABLE.
                if (StringUtils.isNotBlank(result.fileName)) {
                    resp.setHeader("Content-Disposition", "attachment; filename=\"" + result.fileName + "\"");
                }

                // Closing the buffered stream flushes it and closes the response output stream.
                try (BufferedOutputStream os = new BufferedOutputStream(resp.getOutputStream())) {
                    IOUtils.copy(result.content, os);
                }
            }
        } finally {
            // Each close failure is logged, not rethrown, so it cannot replace an exception
            // already propagating from the try block.
            if (result != null && result.content != null) {
                if (result.content != null) {
                    try {
                        result.content.close();
                    } catch (Exception e) {
                        logger.error("Failed to close stream of macro result", e);
                    }
                }
                if (result.handler != null) {
                    try {
                        result.handler.close();
                    } catch (Exception e) {
                        logger.error("Failed to close folder handler containing macro result", e);
                    }
                }
            }
        }
    }

    /**
     * Maps a serialized throwable onto an APIError: clazz becomes errorType, message is kept and
     * stack becomes stackTraceStr. It then reuses the generic error writer.
     */
    private void returnErrorResult(HttpServletResponse resp, WarningsContext.SerializedThrowable resultError) throws IOException {
        APIError error = new APIError();
        error.errorType = resultError.clazz;
        error.message = resultError.message;
        error.stackTraceStr = resultError.stack;
        returnErrorResult(resp, error);
    }

    /**
     * Writes the error object as a JSON body with status 500.
     */
    private void returnErrorResult(HttpServletResponse resp, SerializedError error) throws IOException {
        resp.setStatus(500);
        resp.setContentType("application/json");
        writeJsonToOutputStream(resp, error);
    }

    /**
     * Outcome of a result lookup. Normally either an error field, the empty flag, or content with
     * its metadata is set. handler is open whenever it is set, and the caller must close it
     * together with content.
     */
    private static class ResultInfo {
        boolean empty;
        String mimeType;
        String fileName;
        InputStream content;
        SerializedError storedError;
        WarningsContext.SerializedThrowable resultError;
        ManagedFolderHandler handler;
    }

    /**
     * Throws only when the run is unknown or unfinished. Errors produced by the run come back as
     * fields of ResultInfo rather than as exceptions.
     */
    private ResultInfo getNonErrorResult(AuthCtx authCtx, String projectKey, String runnableType, String historyPrefix) throws Exception {
        List<FutureHistoryService.FutureHistoryItem> running = futureHistoryService.getAllByPrefix(historyPrefix + ":");
        if (running.isEmpty()) {
            throw new IllegalArgumentException("Macro is not running anymore or the result has already been retrieved");
        }

        FutureHistoryService.FutureHistoryItem item = running.get(0);
        // A missing last response is treated the same as one without a result: the run counts as
        // still going.
        if (item.lastResponse == null || !item.lastResponse.hasResult) {
            throw new IllegalArgumentException("Macro is still running");
        }

        ResultInfo ret = new ResultInfo();

        // Precedence: stored error, then a null result counted as empty, then the result's error,
        // then its failure, then its data.
        if (item.storedError != null) {
            ret.storedError = item.storedError;
        } else if (item.lastResponse.result == null) {
            ret.empty = true;
        } else {
            DSSRunnableResult result = (DSSRunnableResult) item.lastResponse.result;
            if (result.error != null) {
                ret.resultError = result.error;
            } else if (result.failure != null) {
                ret.resultError = result.failure;
            } else {
                // The id is parsed again to rebuild the same context directory that run() passed
                // to the runnable.
                int runId = getRunIdFromRunnableHistoryPrefix(projectKey, runnableType, historyPrefix);
                File contextDir = ApplicationConfigurator.getFile("tmp/runnables/" + runnableType + "_" + runId);

                // When data is null, no content is set and getResult rejects the result.
                if (result.data != null) {
                    switch (result.type) {
                        // The kept file path is relative to the run's context directory. The
                        // stream opened here is closed by getResult's finally block.
                        case FILE:
                            ReportTargetItem.KeptFileItem typed = (ReportTargetItem.KeptFileItem) result.data;
                            File file = new File(contextDir, typed.path);
                            ret.mimeType = typed.mimeType;
                            ret.fileName = file.getName();
                            ret.content = new FileInputStream(file);
                            break;
                        // The folder comes from the project and folder id stored in the result.
                        // Its handler is built with the caller's auth context, and the MIME type
                        // is guessed from the file name's extension.
                        case FOLDER_FILE:
                            ReportTargetItem.ManagedFolderFileItem typed2 = (ReportTargetItem.ManagedFolderFileItem) result.data;
                            ManagedFolder managedFolder = managedFolderDAO.getMandatoryUnsafe(typed2.projectKey, typed2.folderId);
                            ret.handler = managedFolder.buildHandler(authCtx);
                            ret.fileName = PathUtils.splitBasename(typed2.itemPath).second;
                            ret.mimeType = DKUtils.guessMimeTypeFromExtension(ret.fileName);
                            // If opening the stream fails, the handler is closed here because ret
                            // is never returned and getResult could not close it. A close failure
                            // is attached as suppressed to the original exception.
                            try {
                                ret.content = ret.handler.getInputStream(typed2.itemPath).rawStream();
                            } catch (Exception e) {
                                try {
                                    ret.handler.close();
                                } catch (Exception e2) {
                                    e.addSuppressed(e2);
                                }
                                throw e;
                            }
                            break;
                        // HTML arrives either inline, encoded here as UTF-8 bytes, or as a kept
                        // file in the context directory.
                        case HTML:
                            ret.fileName = "result.html";
                            ret.mimeType = "application/html";
                            if (result.data instanceof ReportTargetItem.InlineHtmlItem) {
                                ret.content = new ByteArrayInputStream(((ReportTargetItem.InlineHtmlItem) result.data).data.getBytes(StandardCharsets.UTF_8));
                            } else {
                                File htmlFile = new File(contextDir, ((ReportTargetItem.KeptFileItem) result.data).path);
                                ret.content = new FileInputStream(htmlFile);
                            }
                            break;
                        // The body is the URL text itself, with no file name or MIME type.
                        case URL:
                            ret.content = new ByteArrayInputStream(((ReportTargetItem.UrlItem) result.data).url.getBytes(StandardCharsets.UTF_8));
                            break;
                        // The JSON object is pretty-printed and encoded as UTF-8.
                        case JSON_OBJECT:
                            ret.content = new ByteArrayInputStream(JSON.pretty(((ReportTargetItem.JsonObjectItem) result.data).object).getBytes(StandardCharsets.UTF_8));
                            break;
                        // An inline table is serialized to JSON here. Otherwise the table is read
                        // from a kept file in the context directory.
                        case RESULT_TABLE:
                            ret.fileName = "result.table";
                            ret.mimeType = "application/vnd.daltetra.resulttable";
                            if (result.data instanceof ReportTargetItem.InlineResultTableItem) {
                                ret.content = new ByteArrayInputStream(JSON.json(((ReportTargetItem.InlineResultTableItem) result.data).table).getBytes(StandardCharsets.UTF_8));
                            } else {
                                File tableFile = new File(contextDir, ((ReportTargetItem.KeptFileItem) result.data).path);
                                ret.content = new FileInputStream(tableFile);
                            }
                            break;
                        // A NONE result is reported as empty, which getResult answers with a JSON
                        // empty string.
                        case NONE:
                            ret.empty = true;
                            break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Used by getResult to log failures while closing result streams and folder handlers.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.runnables");
}
