/*
 * Base for Python kernels that run either as an impersonated process or as a regular local
 * process, passing an optional API ticket and the current job activity to the child through
 * environment variables. It also holds the Gson message classes and a read loop for a simple
 * protocol. The Python side sends a typed notification, then a payload of the matching class, and
 * keeps sending progress messages until one error or result message ends the loop. Progress
 * reported this way is pushed as a FutureProgress state, and the loop closes that state when it
 * exits.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractImpersonableSecretProtectedPythonKernel<L extends SecretProtectedKernelLink> extends PythonSecretProtectedKernel<L> {

    /**
     * Optional; when null, the child process gets no DKU_API_TICKET variable.
     */
    @VisibleForTesting
    public final APITicketService.Ticket ticket; // Used from test tools

    public AbstractImpersonableSecretProtectedPythonKernel(
            L link,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket,
            String resourceFolderPath, boolean useProjectLibs, Map<String,String> pythonlibs, File workDir,
            boolean impersonate, String projectKey, AuthCtx authCtx, String envName) {
        // Delegates with a null worker pool, so this form behaves like the worker-pool constructor
        // without a pool.
        this(link, cgrouppableProcessType, ticket, resourceFolderPath, useProjectLibs, pythonlibs, workDir, impersonate, projectKey, authCtx, envName, null);
    }

    public AbstractImpersonableSecretProtectedPythonKernel(
            L link,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket,
            String resourceFolderPath, boolean useProjectLibs, Map<String,String> pythonlibs, File workDir,
            boolean impersonate, String projectKey, AuthCtx authCtx, String envName, WorkerPool workerPool) {
        super(authCtx, link, resourceFolderPath, useProjectLibs, pythonlibs, projectKey, envName, impersonate, workDir, cgrouppableProcessType, workerPool);
        this.ticket = ticket;
        // Autowiring runs last, after the superclass constructor and the ticket assignment, so
        // Spring injects into an instance whose fields are already set.
        SpringUtils.getInstance().autowire(this);
    }

    public AbstractImpersonableSecretProtectedPythonKernel(
            L link,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket,
            String resourceFolderPath, boolean useProjectLibs, Map<String,String> pythonlibs, File workDir,
            boolean impersonate, String projectKey, AuthCtx authCtx, String envName, WorkerPool workerPool, String kernelId) {
        super(authCtx, link, resourceFolderPath, useProjectLibs, pythonlibs, projectKey, envName, impersonate, workDir, cgrouppableProcessType, workerPool, kernelId);
        this.ticket = ticket;
        SpringUtils.getInstance().autowire(this);
    }

    public AbstractImpersonableSecretProtectedPythonKernel(
            L link,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
            APITicketService.Ticket ticket,
            String resourceFolderPath, Map<String,String> pythonlibs, File workDir,
            boolean impersonate, String projectKey, AuthCtx authCtx, String envName) {
        // This form always turns project libraries off and passes no worker pool to the
        // superclass.
        super(authCtx, link, resourceFolderPath, false, pythonlibs, projectKey, envName, impersonate, workDir, cgrouppableProcessType);
        this.ticket = ticket;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // Environment entries must be added before the process is launched, since ProcessBuilder
        // reads its environment when the process starts.
        if (ticket != null) {
            pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        }
        // Set only when the calling thread runs inside a job activity; otherwise the variable is
        // absent from the child environment.
        if(JobContext.getCurrentActivity() != null) {
            pb.environment().put("DKU_JOB_ACTIVITY_ID", JobContext.getCurrentActivity());
        }

        // The inherited impersonated flag picks the path. Impersonated kernels are handed to the
        // launch service, which is fetched from Spring at each launch and starts the process
        // itself. Otherwise a RegularProcess is built in the work directory and started here.
        if (impersonated) {
            InsecureProcessesLaunchService insecureProcessesLaunchService = (InsecureProcessesLaunchService) SpringUtils.getBean(InsecureProcessesLaunchService.class);
            return insecureProcessesLaunchService.launch(authCtx, projectKey, cgrouppableProcessType, workDir, pb);
        } else {
            IsolableProcess p = new RegularProcess(pb, workDir, cgrouppableProcessType, authCtx, projectKey);
            p.start();
            return p;
        }
    }


    /**
     * Header values sent by Python. The two progress kinds are followed by a ProgressInfo or
     * ProgressChange payload. ERROR and RESULT end the loop, and the subclass reads their payload.
     */
    public enum PythonMessageType {
        PROGRESS_INFO,
        PROGRESS_CHANGE,
        RESULT,
        ERROR
    }

    /**
     * First message of each exchange, decoded by Gson; only its type is read, and it decides which
     * payload class is decoded next.
     */
    public static class PythonMessageNotification {
        public PythonMessageType type;
    }

    // Used with gson (progress info from python)
    public static class ProgressInfo {
        public String name;
        public long target;
        public FutureProgressState.StateUnit unit;
    }

    public static class ProgressChange {
        /**
         * Passed unchanged to the progress state's set for each PROGRESS_CHANGE message.
         */
        public double current;
    }


    // Used with gson (Error messages from python)
    public static class PythonError {
        String errorType;
        String message;
        /**
         * Each element is expected to be an array of file, line, function and source text, any of
         * which may be missing or JSON null.
         */
        JsonArray traceback;

        /**
         * Returns null when errorType is blank, so a message alone never becomes an error.
         * Otherwise the text is "errorType : message" and the class name is fixed to
         * PackagedPythonException.
         */
        public WarningsContext.SerializedThrowable getSerializedThrowable() {
            if (StringUtils.isNotBlank(errorType)) {
                WarningsContext.SerializedThrowable error = new WarningsContext.SerializedThrowable(errorType + " : " + message);
                error.clazz = "PackagedPythonException";
                if (traceback != null) {
                    StringBuilder sb = new StringBuilder();
                    for (JsonElement traceElement : traceback) {
                        JsonArray traceElementArray = traceElement.getAsJsonArray();
                        // Missing or null parts fall back to null for the file, 0 for the line,
                        // and empty strings for function and text. For example, ["a.py", 12, "f",
                        // "x = 1"] appends "a.py : f (12)" followed by a tab-indented "x = 1"
                        // line.
                        String file = traceElementArray.size() >= 1 && !traceElementArray.get(0).isJsonNull() ? traceElementArray.get(0).getAsString() : null;
                        int line = traceElementArray.size() >= 2 && !traceElementArray.get(1).isJsonNull() ? traceElementArray.get(1).getAsInt() : 0;
                        String function = traceElementArray.size() >= 3 && !traceElementArray.get(2).isJsonNull() ? traceElementArray.get(2).getAsString() : "";
                        String text = traceElementArray.size() >= 4 && !traceElementArray.get(3).isJsonNull() ? traceElementArray.get(3).getAsString() : "";
                        sb.append(file + " : " + function + " (" + line + ")\n");
                        sb.append("\t" + text + "\n");
                    }
                    error.stack = sb.toString();
                }
                return error;
            } else {
                return null;
            }
        }
    }


    /**
     * Subclasses read the final payload in handleError or handleResult and expose it through
     * getResult or getError once runUntilDone returns.
     */
    public static abstract class  LoopWithProgress<T> {
        public abstract T getResult();

        /**
         * Reads notifications from the link until one ERROR or RESULT has been handled. Progress
         * info may arrive at most once and must come before any progress change; breaking either
         * rule raises the error built by ErrorContext.iae. When any decode returns null, the
         * exception built by throwExceptionFromPython is thrown, with a message naming objectType.
         * The kernel argument is only forwarded to the handlers.
         */
        public void runUntilDone(String objectType, SecretProtectedKernelLink link, DSSKernelBase kernel) throws IOException, InterruptedException {
            FutureProgress.AutocloseableFutureProgressState state = null;
            try {
                boolean done = false;
                while (!done) {
                    PythonMessageNotification incomingType = link.receiveJsonResponse(PythonMessageNotification.class);
                    if (incomingType == null) {
                        // couldn't decode a response from python, process is probably dead, try to get useful information
                        throw SocketBlockLinkInteraction.throwExceptionFromPython(link, "Failed to run " + objectType);
                    }
                    // Every header is logged at info level through the class-wide logger.
                    logger.info("Python sends " + JSON.log(incomingType));
                    switch (incomingType.type) {
                        case PROGRESS_INFO:
                            if (state != null) {
                                throw ErrorContext.iae("The type and target of the progress can only be set once");
                            }
                            ProgressInfo progressInfo = link.receiveJsonResponse(ProgressInfo.class);
                            if (progressInfo == null) {
                                throw SocketBlockLinkInteraction.throwExceptionFromPython(link, "Failed to run " + objectType);
                            }
                            // Defaults keep the pushed state usable when Python omits fields: a
                            // blank name becomes "Python execution", a missing unit becomes NONE,
                            // and a zero target, which is also what Gson leaves when the field is
                            // absent, becomes -1.
                            if (StringUtils.isBlank(progressInfo.name)) {
                                progressInfo.name = "Python execution";
                            }
                            if (progressInfo.unit == null) {
                                progressInfo.unit = FutureProgressState.StateUnit.NONE;
                            }
                            if (progressInfo.target == 0) {
                                progressInfo.target = -1;
                            }
                            // Kept so that later PROGRESS_CHANGE messages update it and the
                            // finally block closes it.
                            state = FutureProgress.pushAutoCloseableState(progressInfo.name, progressInfo.target, progressInfo.unit);
                            break;
                        case PROGRESS_CHANGE:
                            if (state == null) {
                                throw ErrorContext.iae("Progress info cannot be reported without having set the progress info first");
                            }
                            ProgressChange progressChange = link.receiveJsonResponse(ProgressChange.class);
                            if (progressChange == null) {
                                throw SocketBlockLinkInteraction.throwExceptionFromPython(link, "Failed to run " + objectType);
                            }
                            state.set(progressChange.current);
                            break;
                        case ERROR:
                            // The handler must consume the payload that follows the header; the
                            // loop then stops without reading any further messages.
                            handleError(link, kernel);
                            done = true;
                            break;
                        case RESULT:
                            handleResult(link, kernel);
                            done = true;
                            break;
                    }
                }
            } finally {
                // Closing in finally pops the progress state even when decoding or a handler
                // throws.
                if (state != null) {
                    state.close();
                }
            }
        }

        /**
         * Called right after the matching header arrives; implementations read its payload from
         * the link.
         */
        protected abstract void handleError(SecretProtectedKernelLink link, DSSKernelBase kernel) throws IOException;
        protected abstract void handleResult(SecretProtectedKernelLink link, DSSKernelBase kernel) throws IOException;

        public abstract PythonError getError();
    }
    /**
     * Shared by every loop instance for logging incoming headers.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.python.plugin");

}
