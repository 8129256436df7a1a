/*
 * Runs user-supplied Python code as an external process under a short-lived API ticket and records
 * how it went in a ReportItem. run creates the ticket, writes the code to script.py in the run
 * folder, picks a code environment, builds the command and environment through getCmd and
 * prepareBuilder, then hands the builder to execute. execute launches the process, copies its
 * output into script.log, and turns the exit code or an interruption into an ExecutionResult,
 * which run copies onto the report. While the process runs, two nested abort hooks are active: the
 * outer one aborts the future through the ticket and the inner one kills the process.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.io.KernelUtils;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

public class TicketBasedCustomPythonRunner {
    private final APITicketService apiTicketService;
    private final InsecureProcessesLaunchService insecureProcessesLaunchService;

    /**
     * These are filled by the autowire call at the end of the constructor, not by constructor
     * arguments; run and prepareBuilder depend on them being set by then.
     */
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;
    @Autowired private ImpersonationResolverService impersonationResolverService;

    private final String ticketLabel;
    private final Object initiator;
    private final AuthCtx user;
    private final File runFolder;
    /**
     * Maps each library name to a folder, filled by addPythonLib; prepareBuilder copies it for
     * each run, so entries added after run has started are not seen by that run.
     */
    private final Map<String,String> additionalLibPython = Maps.newHashMap();
    /**
     * When true, both output streams go to the logging stream eater; when false, their lines go to
     * the scenario log appender taken from ScenarioRunContext.
     */
    private final boolean outputToLogger;

    public TicketBasedCustomPythonRunner(APITicketService apiTicketService,
                                         InsecureProcessesLaunchService insecureProcessesLaunchService,
                                         String ticketLabel,
                                         AuthCtx user, File runFolder, Object initiator,
                                         boolean outputToLogger) {
        this.apiTicketService = apiTicketService;
        this.insecureProcessesLaunchService = insecureProcessesLaunchService;
        this.ticketLabel = ticketLabel;
        this.user = user;
        this.runFolder = runFolder;
        this.initiator = initiator;
        this.outputToLogger = outputToLogger;
        // Runs after every final field is assigned and fills the @Autowired fields of this
        // instance.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Executes the code to completion and fills reportItem with start, end, outcome and, on
     * failure, a log tail or a throwable. A non-zero exit is recorded as FAILED without throwing,
     * while an exception inside the try block is recorded as FAILED and rethrown.
     */
    public void run(String code, Map<String,String> extraEnv, Map<String,String> fileBasedEnv, String projectKey,
                    String pluginId, CodeEnvSelection envSelection,
                    ReportItem reportItem,
                    GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType)
            throws Exception {
        logger.info("Start custom python");

        // Created before the try, so a failure here leaves reportItem without a start time and
        // leaves no ticket to expire.
        APITicketService.Ticket ticket = apiTicketService.createTicket(user, ticketLabel, initiator);

        File tmpDir = runFolder;

        reportItem.withStart(DateTime.now().getMillis());
        // While this hook is pushed, aborting the current future aborts whatever uses the ticket;
        // try-with-resources removes the hook when the block exits.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                apiTicketService.abortFutureUsingTicket(ticket);
            }
        })) {

            File scriptFile = new File(tmpDir, "script.py");
            logger.info("Dumping Python script to " + scriptFile);
            // Blank or null code produces an empty script rather than a failure.
            DKUFileUtils.writeFileUTF8(scriptFile, StringUtils.defaultIfBlank(code, ""));

            CodeEnvSelector envSelector = new CodeEnvSelector();
            String envName;
            // A non-blank pluginId takes precedence: the plugin's code environment is used and
            // envSelection is ignored.
            if (StringUtils.isNotBlank(pluginId)) {
                envName = envSelector.getCodeEnvNameForPlugin(pluginId);
            } else {
                envName = envSelector.selectForPythonRecipe(projectKey, envSelection);
            }

            List<String> cmd = getCmd(projectKey, envName, scriptFile);
            ProcessBuilder builder = prepareBuilder(cmd, tmpDir, ticket.getSecret(), projectKey);
            // The order of environment writes decides precedence: prepareBuilder's values,
            // including DKU_API_TICKET, come first, then code-env variables, then extraEnv, then
            // fileBasedEnv, and each later write overwrites the same key. For example, a key
            // present in both extraEnv and fileBasedEnv ends up holding the file path.
            builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));
            for (Map.Entry<String, String> e : extraEnv.entrySet()) {
                builder.environment().put(e.getKey(), e.getValue());
            }

            for (Map.Entry<String, String> e : fileBasedEnv.entrySet()) {
                // Each value is written to its own JSON file in the run folder, named from
                // SecretKeyGenerator.generate(8), and the variable holds that file's absolute path
                // rather than the content.
                File tmpFile = new File(tmpDir, SecretKeyGenerator.generate(8) + ".json");
                DKUFileUtils.writeFileUTF8(tmpFile, e.getValue());

                builder.environment().put(e.getKey(), tmpFile.getAbsolutePath());
            }

            ExecutionResult executionResult = execute(builder, cgrouppableProcessType, tmpDir, projectKey);
            reportItem.withOutcome(executionResult.outcome());
            executionResult.logTail().ifPresent(reportItem::withLogTail);
            executionResult.thrown().ifPresent(reportItem::withThrown);
        } catch (Throwable e) {
            // Catching Throwable lets errors as well as exceptions reach the report; they are then
            // rethrown unchanged.
            reportItem.withThrown(e).withOutcome(ReportItem.Outcome.FAILED);
            throw e;
        } finally {
            reportItem.withEnd(DateTime.now().getMillis());
            // Because this runs in finally, the secret handed to the process is expired once the
            // run ends, whatever the outcome.
            apiTicketService.expireTicket(ticket);
            // Throw if the future was interrupted, even when the process itself completed
            FutureProgressState.checkInterrupt();
        }
        logger.info("Done custom python");
    }

    /**
     * Holds the result of one process execution; each factory fills at most one of the optional
     * parts, and ofNullable lets callers pass null.
     */
    private record ExecutionResult(
            ReportItem.Outcome outcome,
            Optional<SmartLogTail> logTail,
            Optional<Throwable> thrown
    ) {

        private static ExecutionResult success() {
            return new ExecutionResult(
                    ReportItem.Outcome.SUCCESS,
                    Optional.empty(),
                    Optional.empty()
            );
        }

        private static ExecutionResult failed(SmartLogTail logTail) {
            return new ExecutionResult(
                    ReportItem.Outcome.FAILED,
                    Optional.ofNullable(logTail),
                    Optional.empty()
            );
        }

        private static ExecutionResult aborted(Throwable thrown) {
            return new ExecutionResult(
                    ReportItem.Outcome.ABORTED,
                    Optional.empty(),
                    Optional.ofNullable(thrown)
            );
        }

    }

    /**
     * Launches the prepared builder through InsecureProcessesLaunchService with the user, project
     * and process type, then waits for it to finish. Exit code 0 gives success, any other code
     * gives failed with up to the last 100 log lines, and an interruption while waiting gives
     * aborted.
     */
    private ExecutionResult execute(ProcessBuilder builder, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, File tmpDir, String projectKey) throws Exception {
        final IsolableProcess p = insecureProcessesLaunchService.launch(
                user,
                projectKey,
                cgrouppableProcessType,
                tmpDir,
                builder
        );

        // This inner abort hook, pushed over run's ticket hook, kills the launched process; an
        // IOException while killing is only logged.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                try {
                    p.niceThenEvilKill();

                    // the following is for manual testing only
                    long throttleAbort = DKUApp.getParams().getLongParam("test.harness.scenario.slowAbort", 0);
                    if (throttleAbort > 0) {
                        DKUtils.unsafeSleep(throttleAbort);
                    }
                } catch (IOException ioe) {
                    logger.error("Failed to stop python scenario/step/trigger", ioe);
                }
            }
        })) {
            File tmpLogData = new File(tmpDir, "script.log");
            // The path goes through getWithAutoDecompress before it is opened for writing, and
            // both streams below write into this one file.
            tmpLogData = DKUFileUtils.getWithAutoDecompress(tmpLogData);

            try (FileOutputStream tmpLogStream = new FileOutputStream(tmpLogData)) {
                Thread outEater;
                Thread errEater;

                if (this.outputToLogger) {
                    // stdout and stderr share one output stream, so their lines interleave in
                    // script.log.
                    outEater = new DKUtils.LineOrientedThreadSafeCopyStreamEaterWithLogging(p.getInputStream(), tmpLogStream);
                    errEater = new DKUtils.LineOrientedThreadSafeCopyStreamEaterWithLogging(p.getErrorStream(), tmpLogStream);
                } else {
                    // The bean is looked up only on this branch, so runs with outputToLogger set
                    // to true do not need a ScenarioRunContext.
                    ScenarioRunContext scenarioRunContext = SpringUtils.getBean(ScenarioRunContext.class);

                    DKUtils.LineSubscription logToScenarioFiles = new DKUtils.SendToAppenderLineSubscription(scenarioRunContext.getLogAppender(), Level.INFO, "process");

                    outEater = new DKUtils.LineOrientedThreadSafeCopyStreamEaterWithSubscription(p.getInputStream(), tmpLogStream, logToScenarioFiles);
                    errEater = new DKUtils.LineOrientedThreadSafeCopyStreamEaterWithSubscription(p.getErrorStream(), tmpLogStream, logToScenarioFiles);
                }

                outEater.start();
                errEater.start();

                // The eaters are joined after waitFor so that every line has reached script.log
                // before the file is tailed.
                final int rv = p.waitFor();
                outEater.join();
                errEater.join();
                if (rv != 0) {
                    // Collect some logs too if something went wrong
                    SmartLogTail smartLogTail = new SmartLogTail();
                    // Reads up to the last 100 lines; a blank result leaves the tail empty, but
                    // the run is still reported as FAILED.
                    String log = DKUtils.tailFile(tmpLogData, 100);
                    if (!StringUtils.isBlank(log)) {
                        smartLogTail.lines.addAll(Arrays.asList(log.split("\n")));
                    }

                    return ExecutionResult.failed(smartLogTail);
                }
            }

            return ExecutionResult.success();
        } catch (InterruptedException ie) {
            // Restore the interrupt flag and report the run as aborted
            Thread.currentThread().interrupt();
            // This covers an interrupt during waitFor or during either join; with the flag
            // restored, the interrupt check in run's finally block can still see it.
            return ExecutionResult.aborted(ie);
        }
    }

    /**
     * Builds a ProcessBuilder rooted in the run folder, whose environment starts as a copy of this
     * JVM's environment. It adds the ticket secret, then passes the user, project, extra
     * libraries, folder and impersonation flag to KernelUtils.handlePythonAndRPath to adjust the
     * builder. The command is set last.
     */
    private ProcessBuilder prepareBuilder(List<String> command, File tmpDir, String secret, String projectKey) throws IOException, DKUSecurityException {
        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(tmpDir);

        builder.environment().put("DKU_API_TICKET", secret);
        // A fresh map for each call, so anything written into pythonLibs during the call stays out
        // of additionalLibPython.
        Map<String, String> pythonLibs = Maps.newLinkedHashMap();
        pythonLibs.putAll(additionalLibPython);
        // A missing service counts as impersonation being disabled.
        boolean impersonated = impersonationResolverService != null && impersonationResolverService.isEnabled();
        KernelUtils.handlePythonAndRPath(user, projectKey, true, pythonLibs, tmpDir, impersonated, builder);
        builder.command(command);
        return builder;
    }

    private List<String> getCmd(String projectKey, String envName, File scriptFile) throws IOException {
        List<String> args = new ArrayList<>();
        // The absolute script path is the only argument, so locating the script does not depend on
        // the working directory.
        args.add(scriptFile.getAbsolutePath());
        return getPythonCmd(projectKey, envName, args);
    }

    /**
     * Protected so that a subclass can change how the interpreter command is built; by default it
     * asks CodeEnvResolutionService for the environment's command, passing args along.
     */
    protected List<String> getPythonCmd(String projectKey, String envName, List<String> args) throws IOException {
        return codeEnvResolutionService.getPythonCmd(envName, projectKey, args);
    }

    /**
     * Adding the same libName twice keeps only the latest folder.
     */
    public void addPythonLib(String libName, String libFolder) {
        this.additionalLibPython.put(libName, libFolder);
    }

    private static DKULogger logger = DKULogger.getLogger("dip.custompython");
}
