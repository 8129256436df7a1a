/*
 * Runs a Python kernel as a local process on top of the impersonable, secret-protected base
 * kernel, and talks to it through a ResponderKernelLink. Construction creates an API ticket for
 * the caller and project, plus a temporary working folder when impersonating. It then fills the
 * kernel environment from the default local-execution stash and registers expiry of the ticket on
 * shutdown. start wraps the base start with progress and compute-usage reporting and closes the
 * kernel if anything fails. close shuts the link, kills the process if it is still running, and
 * deletes the working folder it created unless configured to keep it.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

public class LocalSimplePythonKernel extends AbstractImpersonableSecretProtectedPythonKernel<ResponderKernelLink> implements SimplePythonKernel {
    private final String pythonPackage;
    private final DKULogger logger;

    /**
     * Passed as is to killWithoutMercy in close.
     */
    private boolean killProcessTreeOnClose = false;

    /**
     * True only when the public constructor made a temporary folder, which happens in the
     * impersonating case. close deletes workDir only then, so a folder this instance did not
     * create is left alone.
     */
    private boolean createdTheWorkdir = false;

    private static final DKULogger loggerAdditive;
    public static final DKULogger loggerNotAdditive;
    static {
        loggerAdditive = DKULogger.getLogger("com.daltetra.dip.io");
        // With additivity turned off, events on this logger are not passed up to the appenders of
        // its parent loggers. Each instance picks one of the two loggers from additiveLogging.
        loggerNotAdditive = DKULogger.getLogger("notadditive.com.daltetra.dip.io");
        loggerNotAdditive.setAdditivity(false);
    }

    public LocalSimplePythonKernel(AuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType processType,
            String pythonEnvironment, String pythonPackage, boolean impersonate, boolean useProjectLibs,
            Map<String, String> pythonLibs, boolean additiveLogging, String kernelId) throws IOException {
        // Delegates with no worker pool.
        this(authCtx, projectKey, processType, pythonEnvironment, pythonPackage, impersonate, useProjectLibs, pythonLibs, additiveLogging, null, kernelId);
    }

    public LocalSimplePythonKernel(AuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType processType,
            String pythonEnvironment, String pythonPackage, boolean impersonate, boolean useProjectLibs,
            Map<String, String> pythonLibs, boolean additiveLogging, WorkerPool workerPool, String kernelId) throws IOException {
        // An impersonated kernel gets a fresh temporary folder whose name joins the project key
        // and a short random key; otherwise no folder is passed. Every construction creates a new
        // API ticket for the auth context and project.
        this(authCtx, projectKey, processType, pythonEnvironment, pythonPackage, impersonate,
             impersonate ? DSSTempUtils.getTempFolder("dku_exec-" + projectKey + "-" + SecretKeyGenerator.generateSmall()) : null,
             useProjectLibs, pythonLibs, additiveLogging, workerPool, kernelId,
             SpringUtils.getBean(APITicketService.class).createTicket(authCtx, projectKey, null));
        // Set only after the delegated constructor returns, so if that constructor throws, nothing
        // is marked as created here.
        createdTheWorkdir = impersonate;
    }

    private LocalSimplePythonKernel(AuthCtx authCtx, String projectKey, GeneralSettingsDAO.CGrouppableProcessType processType,
            String pythonEnvironment, String pythonPackage, boolean impersonate, File workingDir, boolean useProjectLibs,
            Map<String, String> pythonLibs, boolean additiveLogging, WorkerPool workerPool, String kernelId, APITicketService.Ticket t) throws IOException {
        super(new ResponderKernelLink(ApplicationConfigurator.getPortRangeParams()), processType, t, null, useProjectLibs, pythonLibs, workingDir, impersonate, projectKey, authCtx, pythonEnvironment, workerPool, kernelId);
        // useProjectLibs makes no sense if not impersonating
        assert (impersonate || !this.useProjectLibs);
        this.pythonPackage = pythonPackage;
        this.logger = additiveLogging ? loggerAdditive : loggerNotAdditive;

        // Stash defaults come first, so the put below overrides any DKU_EXECUTION_ENV value they
        // contain.
        this.kernelEnvVariables.putAll(new EnvironmentStash()
                .fillDefault()
                .fillDefaultForLocalExec()
                .getAsEnvVariables(true, false, false));

        this.kernelEnvVariables.put("DKU_EXECUTION_ENV", "local");

        // Ties the ticket's lifetime to the kernel: the ticket is expired when the registered
        // shutdown actions run.
        this.addOnShutdown(() -> SpringUtils.getBean(APITicketService.class).expireTicket(t));
    }

    @Override
    public SimplePythonKernel withReadablePaths(List<String> roots) {
        return this; // ignored for local kernels
    }

    @Override
    public SimplePythonKernel withExecutionPath(String path) {
        return this; // ignored for local kernels
    }

    @Override
    public SimplePythonKernel withExtraEnv(Map<String, String> extraEnv) {
        // Goes through the base class's extra-environment handling and returns this for chaining.
        withExtraKernelEnv(extraEnv);
        return this;
    }

    public SimplePythonKernel withKillProcessTreeOnClose(boolean killProcessTreeOnClose) {
        this.killProcessTreeOnClose = killProcessTreeOnClose;
        return this;
    }

    @Override
    public void start() throws CodedException, IOException, InterruptedException {
        // Usage is reported as started and complete only after super.start returns; on failure,
        // markComplete is called instead.
        ComputeResourceUsage computeResourceUsage = ComputeResourceUsage.forLocalProcess();
        // One-step progress: the state moves from 0 to 1 around the base start.
        try(FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Initializing kernel", 1, FutureProgressState.StateUnit.NONE)) {
            FutureProgress.updateState(0);
            super.start();
            computeResourceUsage.reportStartNoFail();
            FutureProgress.updateState(1);
            computeResourceUsage.reportCompleteNoFail();
        }  catch (Exception e) {
            computeResourceUsage.markComplete();
            close();
            throw new CodedException(KernelErrorCodes.ERR_COMPUTE_KERNEL_FAILURE, "Local kernel failed to start", e);
        }
    }

    @Override
    protected void startStandardTailers() throws IOException {
        // Both stdout and stderr lines go to this instance's logger at INFO and to the smart log
        // tail, so stderr output is not logged at a higher level.
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    @Override
    public String getType() {
        return "local";
    }

    @Override
    public void close() throws IOException {
        logger.info("Killing local kernel");
        // The link is closed first, and a failure there is only logged, so the kill and the folder
        // cleanup still run.
        try {
            try {
                link.close();
            } catch (IOException e) {
                logger.error("Could not close Javalink", e);
            }
            try {
                // Skipped when the kernel was already killed.
                if (!this.killed) {
                    killWithoutMercy(killProcessTreeOnClose);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an IOException;
                // the finally block still runs.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while killing local kernel", e);
            }
        } finally {
            // Runs even if killing fails. The cast relies on the folder from
            // DSSTempUtils.getTempFolder being an AutoDelete; setting
            // dku.pythonKernel.keepTempFolder to true keeps the folder.
            if (workDir != null && createdTheWorkdir) {
                boolean keepTempFolder = DKUApp.getParams().getBoolParam("dku.pythonKernel.keepTempFolder", false);
                if (!keepTempFolder) {
                    ((AutoDelete) workDir).close();
                }
            }
        }
    }

    @Override
    public void appendKernelLogsToLogFile(File deploymentLogFile) throws FileNotFoundException {
        // Opens the file in append mode with auto-flush, and stdout and stderr share this one
        // writer.
        PrintWriter writer = new PrintWriter(new FileOutputStream(deploymentLogFile, true), true);
        outputConsumer.withOutputConsumer(new DKUtils.OutputWriterSubscription(writer, true));
        outputConsumer.withErrorConsumer(new DKUtils.OutputWriterSubscription(writer, true));
    }

    @Override
    public void appendKernelLogsToSubscription(DKUtils.LineSubscription subscription) {
        outputConsumer.withOutputConsumer(subscription);
        outputConsumer.withErrorConsumer(subscription);
    }

    @Override
    public APITicketService.Ticket getTicket() {
        return ticket;
    }

    @Override
    public JavaBlockLink getLink() {
        return link.getBlockLink();
    }

    @Override
    public boolean isAlive() {
        // Reported alive only when the kernel is not killed, the link is alive and the process has
        // not finished.
        return !killed && link.isAlive() && !isFinished();
    }

    @Override
    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    @Override
    protected String getPythonModule() {
        return pythonPackage;
    }

    @Override
    public DKUtils.SmartLogTailBuilder getSmartLogTailBuilder() {
        return smartLogTailBuilder;
    }
}
