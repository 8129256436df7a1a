/*
 * Runs a prepared ProcessBuilder to completion. stdout and stderr go both to the job log and to a
 * UTF-8 file, input can be fed to the process, and resource usage can be tracked. executeNoFail
 * starts the process, calls the processStarted hook, connects the output readers and feeds any
 * input. It then waits for exit, runs the log-sniffer hook and joins the input thread. Subclasses
 * change behaviour through the protected hooks, and the exit code is returned rather than checked.
 */
package com.daltetra.dip.dataflow.common;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

public class JobProcessExecution {
    @Autowired
    private InsecureProcessesLaunchService insecureLaunchService;

    final protected AuthCtx authCtx;
    final protected String projectKey;

    public JobProcessExecution(AuthCtx authCtx, String projectKey) {
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        // Instances are created with new, so the launch service field is injected here; it must be
        // set before executeNoFail takes the launch-service path.
        SpringUtils.getInstance().autowire(this);
    }

    public interface LineSubscriptionProvider extends AutoCloseable {
        DKUtils.LineSubscription get() throws FileNotFoundException;
    }

    /**
     * Default stdout handling: each line goes to the INFO logger and to the log file subscription,
     * and overrides can add other consumers.
     */
    protected void prepareExecOutputConsumer(DKUtils.ExecOutputConsumer eoc, DKUtils.LineSubscription fwr) throws Exception {
        eoc.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                .withOutputConsumer(fwr);
    }

    protected void checkErrorsFromLogSniffers() {
        // no op by default
    }

    protected void processStarted(IsolableProcess process) {
        // no op by default
    }

    /**
     * Opens the log file once, truncating it; each get() wraps that same writer, so stdout and
     * stderr lines end up interleaved in one file.
     */
    protected LineSubscriptionProvider getFileLoggingSubscription(File logFile) throws FileNotFoundException {
        // write as utf8
        OutputStreamWriter fwr = new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8);

        return new LineSubscriptionProvider() {

            @Override
            public void close() throws Exception {
                fwr.close();
            }

            @Override
            public DKUtils.LineSubscription get() {
                return new DKUtils.OutputWriterSubscription(fwr, false);
            }
        };

    }

    public CodeBasedThingHelper.ExecutionResult executeNoFail(
            ProcessBuilder builder, String commandToLog, Object optionalInput, File logOutputFile,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation
    ) throws Exception {
        File processRunDir = builder.directory();
        assert (processRunDir != null);

        CodeBasedThingHelper.ExecutionResult result = new CodeBasedThingHelper.ExecutionResult();
        result.logOutputFile = logOutputFile;

        IsolableProcess process;
        // With impersonation disabled, the process runs directly as the user running this JVM;
        // otherwise the launch service starts it using the auth context, project key and cgroup
        // type.
        if (forceDisableImpersonation) {
            logger.trace(() -> "Run command securely, as user " + System.getProperty("user.name"));
            process = new RegularProcess(builder, processRunDir);
            process.start();
        } else {
            logger.trace(() -> "Run command insecurely, from user " + System.getProperty("user.name"));
            process = insecureLaunchService.launch(authCtx, projectKey, cgrouppableProcessType, processRunDir, builder, commandToLog);
        }

        processStarted(process);

        // The log writer is closed only after the process has exited, output handling has finished
        // and any input thread is joined, or earlier if a step throws.
        try (LineSubscriptionProvider fwrProvider = getFileLoggingSubscription(result.logOutputFile)) {
            DKUtils.ExecOutputConsumer eoc = new DKUtils.ExecOutputConsumer()
                    .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                    .withErrorConsumer(fwrProvider.get());
            prepareExecOutputConsumer(eoc, fwrProvider.get());

            // Output readers start before any input is written, so the process output is drained
            // while the process is being fed.
            eoc.start(process.getInputStream(), process.getErrorStream(), null);
            Thread inFeeder = null;
            if (optionalInput != null) {
                OutputStream processOutputStream = process.getOutputStream();
                // A String is written in full on this thread, and stdin is then closed so the
                // process sees end of input before waitFor.
                if (optionalInput instanceof String) {
                    PrintStream stream = new PrintStream(processOutputStream);
                    stream.append((String) optionalInput);
                    stream.close();
                    processOutputStream.close();
                } else if (optionalInput instanceof CodeBasedThingHelper.OptionalInputFactory) {
                    inFeeder = ((CodeBasedThingHelper.OptionalInputFactory) optionalInput).prepareInputFeeder(processOutputStream);
                    inFeeder.start();
                } else {
                    // Any other input type is refused with an exception, even though the process
                    // has already been started at this point.
                    throw new Exception("Cannot handle optional input of type : " + optionalInput.getClass().getCanonicalName());
                }
            }

            if (inFeeder != null) {
                logger.info("Process reads from " + inFeeder.getClass().getCanonicalName());
            }

            ComputeResourceUsage cru = ComputeResourceUsage.forLocalProcess();
            ProcessResourceUsageMonitor resourceMonitorThread = null;
            // Usage is tracked when a cgroup type is given or when the command's first element
            // contains spark-submit; for example, a null type with a first element ending in
            // bin/spark-submit is still monitored.
            if (cgrouppableProcessType != null || builder.command().get(0).contains("spark-submit")) {
                cru.reportStartNoFail();

                resourceMonitorThread = new ProcessResourceUsageMonitor(cru, builder.command().get(0), process);
                resourceMonitorThread.start();
            }
            // The exit code replaces the default -1, and output consumers are finished only after
            // the process has exited.
            result.returnValue = process.waitFor();
            eoc.finish();

            if (resourceMonitorThread != null) {
                resourceMonitorThread.finish(true);
                cru.reportCompleteNoFail();
            }
            checkErrorsFromLogSniffers();

            if (inFeeder != null) {
                inFeeder.join();
            }
        }
        return result;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.code.base");
}
