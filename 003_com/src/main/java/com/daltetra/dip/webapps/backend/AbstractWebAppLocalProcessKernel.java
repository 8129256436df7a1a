/*
 * Runs a web app backend as a local operating system process, optionally launched through the
 * impersonation launch service, and watches it until it exits. A subclass builds the command,
 * getProcessBuilder writes the environment to remote-run-env-def.json in the working directory and
 * returns the builder, and run() starts the process and blocks until the inner monitor thread sees
 * it end. The monitor thread pumps output into the backend log and the log tail, records the exit
 * code, and turns a failure into processExitException. A JVM shutdown hook registered in the
 * constructor kills the process if the server stops first, and kill() and the monitor thread both
 * remove that hook.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.io.KernelUtils;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This implementation handles running the webapp kernel as a local process,
 * possibly impersonated, and monitoring the webapp kernel.
 */
public abstract class AbstractWebAppLocalProcessKernel implements WebAppBackendKernel {

    /**
     * Filled by the autowire call in the constructor, and only used by run() when impersonate()
     * returns true.
     */
    @Autowired
    private InsecureProcessesLaunchService insecureProcessesLaunchService;

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.abstract");
    protected final WebApp webApp;
    protected final AuthCtx authCtx;

    protected final File workingDir;
    /**
     * Receives both stdout and stderr of the process, after the log tail consumers attached in
     * run().
     */
    protected final DKUtils.LineSubscriptionAttacher backendLog;
    protected final DKUtils.SmartLogTailBuilder smartLogTailBuilder;
    protected Thread shutdownHook;

    protected final DKUtils.ExecOutputConsumer outputConsumer;
    /**
     * Null until run() starts a process, so getPid() returns null and kill() skips tryKill before
     * then.
     */
    protected IsolableProcess process;
    protected boolean killed;
    
    /**
     * Set to non-null when the webapp run "failed". This flag records the reason of failure.
     * (Usually the return code inspected from the monitored webapp process)
     */
    public IOException processExitException;
    
    /**
     * Exit value of the monitored webapp process once it's terminated.
     * Left at 0 while the monitored process is still running.
     */
    public int savedReturnCode;

    private KernelMonitorThread monitorThread;
    
    protected final JsonObject userVariables;
    
    protected final WebAppLaunchInfo launchInfo;
    protected final WebAppSecurityInfo securityInfo;
    
    protected final APITicketService.Ticket ticket;
    
    /**
     * When true, the monitor thread reports compute resource usage for the whole life of the
     * process.
     */
    protected boolean reportComputeResourceUsage = true;
    /**
     * Executable path taken from the first element of the command in run(), passed to the resource
     * usage monitor.
     */
    protected String commandName;
    
    
    public AbstractWebAppLocalProcessKernel(WebApp webApp, AuthCtx authCtx, File workingDir,
            DKUtils.LineSubscriptionAttacher backendLog,
            DKUtils.SmartLogTailBuilder smartLogTailBuilder,
            JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, APITicketService.Ticket ticket) {
        this.webApp = webApp;
        this.authCtx = authCtx;
        this.workingDir = workingDir;
        this.backendLog = backendLog;
        this.smartLogTailBuilder = smartLogTailBuilder;
        this.userVariables = userVariables;
        this.launchInfo = launchInfo;
        this.securityInfo = securityInfo;
        this.ticket = ticket;

        // Injects the @Autowired fields of this instance, which an impersonated run() needs to
        // launch its process.
        SpringUtils.getInstance().autowire(this);
        
        this.outputConsumer = new DKUtils.ExecOutputConsumer().withThreadsBaseName("KNL-" + webApp.getFullId());
        
        // The hook calls kill(), so a JVM shutdown also kills the process and its direct children;
        // it is removed once the process exits or kill() runs.
        shutdownHook = new Thread (new Runnable() {
            @Override
            public void run() {
                logger.info("Run shutdown hook for webapp");
                kill();
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    protected abstract String getLogPrefix();
    protected abstract boolean impersonate();

    /**
     * Builds a local, non-remote environment from getEnvironmentForLocalKernel, adds plugin,
     * config and code-library settings, and writes the result to remote-run-env-def.json in the
     * working directory before building the process. The returned builder keeps the JVM's own
     * environment and overrides any key that also appears in the computed environment. Library
     * path handling is told that impersonation is on only when a resolver is given and enabled.
     */
    protected ProcessBuilder getProcessBuilder(List<String> cmd, boolean isPythonBackend, Map<String, String> libs, IImpersonationResolverService impersonationResolverService) throws IOException, DKUSecurityException {

        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = workingDir.getAbsolutePath();

        EnvironmentStash envStash = getEnvironmentForLocalKernel();

        if (isPythonBackend) {
            // Force UTF-8 on the Python standard streams
            envStash.env.put("PYTHONIOENCODING", "UTF-8");
        }

        if (userVariables != null) {
            // Parsed from JSON into a map so the custom variables are copied into the process
            // environment along with the rest.
            envStash.customVariables = JSON.parse(userVariables, new TypeToken<Map<String, Object>>(){});
        }
        if (launchInfo.pluginId != null) {
            envStash.env.put("DKU_PLUGIN_ID", launchInfo.pluginId);
        }
        if (launchInfo.resourceFolder != null) {
            WebAppBackend.putResourceFolderEnvironmentVariable(envStash.env, launchInfo.resourceFolder);
        }
        if (launchInfo.config != null) {
            envStash.env.put("DKU_CUSTOM_WEBAPP_CONFIG", JSON.json(launchInfo.config));
        }
        if (launchInfo.pluginConfig != null) {
            envStash.env.put("DKU_PLUGIN_CONFIG", JSON.pretty(launchInfo.pluginConfig));
        }

        // call this before copyToRemoteRunEnvDef so that both envStash.pythonPath and rsrcPath are taken into account
        ProjectLibPathHelper.ProjectLibsPaths outputPaths = KernelUtils.handlePythonAndRPath(authCtx, webApp.getProjectKey(), launchInfo.useProjectLibs, libs, workingDir, impersonationResolverService != null && impersonationResolverService.isEnabled(), null);
        envStash.pythonPath = outputPaths.pythonPath;
        envStash.rsrcPath = outputPaths.rsrcPath;
        
        envStash.copyToRemoteRunEnvDef(envResource, true, true, false);

        File envFile = new File(workingDir, "remote-run-env-def.json");
        logger.info("Writing dku-exec-env for local execution in " + envFile.getAbsolutePath());
        DKUFileUtils.writeFileUTF8(envFile, JSON.pretty(envResource));

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().putAll(envResource.env);
        return pb;
    }

    /**
     * Sets up the default and local-only communication variables, and passes the ticket secret and
     * project key so the process can call back the server API. The code env name is set only when
     * launchInfo.envName is not blank.
     */
    protected EnvironmentStash getEnvironmentForLocalKernel() {
        EnvironmentStash envStash = new EnvironmentStash();
        envStash.fillDefault();
        envStash.fillCommunicationVars();
        envStash.setCommunicationVarsForLocalOnlyExecution();
        envStash.apiTicket = ticket.getSecret();
        envStash.projectKey = webApp.projectKey;
        
        if(StringUtils.isNotBlank(launchInfo.envName)) {
            // Add LOCAL code env name variable
            envStash.env.put("DKU_CODE_ENV_NAME", launchInfo.envName);
        }
        return envStash;
    }

    @Override
    public void run(MainKernelProcess mainKernelProcess) throws Exception {
        logger.info("Running command : " + Joiner.on(" ").join(mainKernelProcess.pb.command()));
        commandName = mainKernelProcess.pb.command().get(0);
        if (impersonate()) {
            process = insecureProcessesLaunchService.launch(authCtx, webApp.projectKey, GeneralSettingsDAO.CGrouppableProcessType.WEBAPP_DEV_BACKEND, workingDir, mainKernelProcess.pb);
        }else {
            process = new RegularProcess(mainKernelProcess.pb, workingDir);
            process.start();
        }

        // Also feed the process output to the log tail
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                  .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));


        // Consumers are attached after the process starts but before the monitor thread calls
        // outputConsumer.start, so no output line is missed.
        outputConsumer.withOutputConsumer(backendLog).withErrorConsumer(backendLog);
        outputConsumer.withTimestamps(true).withLineContext(getLogPrefix());
        monitorThread = new KernelMonitorThread();
        monitorThread.start();

        monitorThread.join();
        logger.info("Monitor thread done");

    }

    @Override
    public Integer getPid() {
        if (process != null) {
            return process.getWorkingPid();
        } else {
            return null;
        }
    }

    @Override
    public SmartLogTail getLogTail() {
        logger.info("Getting webapp log tail");
        if (smartLogTailBuilder != null) {
            return smartLogTailBuilder.get();
        } else {
            return null;
        }
    }

    @Override
    public void kill() {

        logger.info("Kill webapp (killed=" + killed + ")");
        // The killed flag makes kill() act once, so the shutdown hook does nothing after a manual
        // kill. Before run() starts a process, kill() only removes the hook and leaves killed unset.
        if (process != null && !killed) {
            killed = true;
            tryKill(process);
        }
        tryUnregisterHook();
    }

    /** Try to kill the process group */
    protected void tryKill(IsolableProcess process) {

        logger.warn("Killing kernel "+ webApp.getFullId());

        // Attempt to kill child processes
        if (process instanceof RegularProcess) {

            RegularProcess regularProcess = (RegularProcess) process;
            int pid = regularProcess.getWorkingPid();
            if (pid > 0) {
                try {
                    // List the pid and ppid of all processes
                    List<String> pythonCode = Lists.newArrayList();
                    pythonCode.add("import os, subprocess, signal");
                    pythonCode.add("l = subprocess.check_output(['ps', '-e', '-o', 'pid=', '-o', 'ppid='], text=True)");
                    pythonCode.add("l = [x.split() for x in l.split('\\n')]");
                    pythonCode.add("l = [x[0] for x in l if len(x) > 1 and x[1] == '" + pid + "']");
                    // Kill the parent first, then its direct children
                    pythonCode.add("os.kill(" + pid + ", signal.SIGKILL)");
                    pythonCode.add("l = [os.kill(int(x), signal.SIGKILL) for x in l]");
                    DKUtils.execAndLog(new String[]{System.getenv("DKUPYTHONBIN"), "-c", Joiner.on("\n").join(pythonCode)}, null);
                } catch (InterruptedException e) {
                    logger.warn("Unable to kill process group", e);
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                } catch (IOException e) {
                    logger.warn("Unable to kill process group", e);
                }
            }
        }

        // Also call the "normal" kill, in case we didn't find the process group
        try {
            process.evilKill();
        } catch (IOException e) {
            logger.warn("failed to kill kernel", e);
        }
    }

    @Override
    public Exception getWebAppProcessRunException() {
        return processExitException;
    }

    /**
     * Runtime.removeShutdownHook throws IllegalStateException once the JVM is already shutting
     * down, as when kill() runs from inside the hook itself. That is why any Throwable is caught.
     * Nulling the field makes later calls do nothing.
     */
    protected void tryUnregisterHook() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (Throwable localThrowable) {
                logger.warn("Failed to remove shutdownHook", localThrowable);
            }
        }
        shutdownHook = null;
    }

    /**
     * Watches the process until it ends. Another thread can register a thread to interrupt and a
     * resource to close, and the finally block acts on both however the watch ends.
     */
    protected class KernelMonitorThread extends Thread {
        protected Thread toInterrupt;
        protected Closeable toClose;

        /**
         * Synchronized on the monitor thread, matching the lock the finally block holds while
         * reading these fields.
         */
        public synchronized void setInterruptOnFailure(Thread toInterrupt) {
            this.toInterrupt = toInterrupt;
        }

        public synchronized void setCloseOnFailure(Closeable toClose) {
            this.toClose = toClose;
        }

        public void run() {
            // Renames the thread with the web app id and thread id, for example
            // KNL-<id>-monitor-42, so it is easy to find in thread dumps.
            Thread.currentThread().setName("KNL-" + webApp.getFullId() + "-monitor-" + Thread.currentThread().getId());

            try {
                int rv;
                ComputeResourceUsage cru = null;
                ProcessResourceUsageMonitor resourceMonitorThread = null;
                if (reportComputeResourceUsage) {
                    // start resource usage reporting
                    cru = ComputeResourceUsage.forLocalProcess().reportStartNoFail();
                    resourceMonitorThread = new ProcessResourceUsageMonitor(cru, commandName, process);
                    resourceMonitorThread.start();
                }

                // Starts pumping the process streams into the consumers configured in run().
                outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());

                rv = process.waitFor();
                logger.info("Webapp done with code " + rv);

                // Written under the lock of the outer kernel instance so that readers locking that
                // instance see the final value.
                synchronized (AbstractWebAppLocalProcessKernel.this) {
                    savedReturnCode = rv;
                }

                // The process has exited, so the shutdown hook is no longer needed.
                tryUnregisterHook();
                outputConsumer.finish();

                if (reportComputeResourceUsage) {
                    assert resourceMonitorThread != null;
                    // stop resource usage reporting
                    resourceMonitorThread.finish(true);
                    cru.reportCompleteNoFail();
                }

                // A nonzero exit, such as 137 after SIGKILL, becomes processExitException with the
                // message "Kernel process return code is 137". Exit 0 leaves it null.
                if (rv != 0) {
                    processExitException = new IOException("Kernel process return code is " + rv);
                }

            } catch (IOException | InterruptedException e) {
                logger.error("Failure while running process", e);
                // An InterruptedException is wrapped so that processExitException is always an
                // IOException.
                processExitException = e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                synchronized (this) {
                    if (toInterrupt != null) {
                        logger.info("KernelMonitorThread done: Interrupting : " + toInterrupt);
                        toInterrupt.interrupt();
                    }
                    if (toClose != null) {
                        logger.error("KernelMonitorThread done:  Closing: " + toClose);
                        IOUtils.closeQuietly(toClose);
                    }
                }
            }
        }
    }

    /**
     * The returned local exposable leaves the command line unchanged, hands out a fresh output
     * consumer, uses the working directory as its temp folder and returns empty security info.
     */
    public static Exposables.Exposable cleanupKernel(WebApp webApp, WebAppLaunchInfo launchInfo, final File workingDir, DKUtils.RotatingAttachableLoggingSubscription setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        return new Exposables.LocalExposable() {

            @Override
            public void alterCommandLine(List<List<Pattern>> removingPatterns, List<SimpleKeyValue> replacements, List<List<String>> appendConstants) {
            }

            @Override
            public DKUtils.ExecOutputConsumer getExecOutputConsumer() {
                return new DKUtils.ExecOutputConsumer();
            }

            @Override
            public File getTmpDir() {
                return workingDir;
            }

            @Override
            public WebAppSecurityInfo getSecurityInfo() {
                return new WebAppSecurityInfo();
            }
        };
    }

    @Override
    public void gatherFilesForDiagnostic(File runDir) {
        // No extra diagnostic information to retrieve in per-process webapps
    }

    @Override
    public Exposables.Exposable getPrototype() {
        return new Exposables.LocalExposable() {

            @Override
            public void alterCommandLine(List<List<Pattern>> removingPatterns, List<SimpleKeyValue> replacements, List<List<String>> appendConstants) {
            }

            @Override
            public DKUtils.ExecOutputConsumer getExecOutputConsumer() {
                return null;
            }

            @Override
            public File getTmpDir() {
                return workingDir;
            }

            @Override
            public WebAppSecurityInfo getSecurityInfo() {
                return null;
            }
        };
    }
}
