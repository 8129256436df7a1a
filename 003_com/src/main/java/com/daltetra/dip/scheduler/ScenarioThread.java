/*
 * Runs one scenario run as a background future and records its outcome. The static payload builder
 * describes the job for the futures framework. execute drives the run in a fixed order: persist
 * the run file, notify start reporters, run the scenario through the registry's runner, settle a
 * result, register the end, notify end reporters, rewrite the run file, then run post actions. The
 * ScenarioRun object is the shared state: the runner, the failure path and the reporter loops all
 * write into it, and getResult reads from it. abort may be called from another thread, and its
 * message is picked up near the end of execute.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.FutureThreadWithAbortMessage;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ScenarioReporter;
import com.daltetra.dip.scheduler.reports.ScenarioReporterRunner;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRegistry;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunner;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ScenarioThread extends FutureThread<ReportItem> implements FutureThreadWithAbortMessage {
    private final Scenario scenario;
    private final ScenariosService scenariosService;
    private final ScenarioRun scenarioRun;
    private final ScenarioRunContext scenarioRunContext;
    /**
     * Volatile because abort runs on a different thread from execute, which reads this value after
     * the runner has returned.
     */
    private volatile String abortMessage;
    
    private final FuturePayload futurePayload;

    /**
     * Builds the job descriptor, adding the trigger extra only when a trigger name exists. For
     * example, with no trigger the display name ends with "- trigger: )" and effectiveRunAsUser is
     * the only extra set.
     */
    public static FuturePayload buildFuturePayload(Scenario scenario, ScenarioRun scenarioRun) {
        FuturePayload fp = new FuturePayload();
        fp.action = "run_scenario";

        String runAsUser = getEffectiveRunAsUser(scenarioRun);
        fp.withExtra("effectiveRunAsUser", runAsUser);
        String trigger;
        if (scenarioRun.trigger == null || scenarioRun.trigger.trigger == null) {
            trigger = "";
        } else {
            trigger = scenarioRun.trigger.trigger.name;
            fp.withExtra("trigger", trigger);
        }
        fp.displayName = "Scenario " + scenario.getId() + " running in " + scenario.getProjectKey() + " (run as user: " + runAsUser + " - trigger: " + trigger +  ")";
        fp.targets.add(DSSFuturePayloadUtils.forTaggableObject(scenario));
        return fp;
    }

    private static String getEffectiveRunAsUser(ScenarioRun scenarioRun) {
        return scenarioRun.getRunAsUser().getAssociatedDSSUserOrIdentifier();
    }

    public ScenarioThread(Scenario scenario, ScenarioRun scenarioRun, ScenariosService scenariosService, ScenarioRunContext scenarioRunContext) {
        // Passes the run-as user of the run to the base thread. scenarioRun must be non-null,
        // since both this line and the payload builder dereference it.
        super(scenarioRun.getRunAsUser());
        this.scenario = scenario;
        this.scenarioRun = scenarioRun;
        this.scenariosService = scenariosService;
        this.scenarioRunContext = scenarioRunContext;
        // Built once at construction, so getPayload returns the same descriptor for the thread's
        // whole life.
        this.futurePayload = buildFuturePayload(scenario, scenarioRun);
    }

    public ScenarioRun getScenarioRun() {
        return scenarioRun;
    }

    /**
     * Stores the message, then does the base abort. It reaches the result only if the result is a
     * ScenarioDone and the message is not blank.
     */
    @Override
    public void abort(String abortMessage) {
        this.abortMessage = abortMessage;
        super.abort();
    }

    @Override
    public FuturePayload getPayload() {
        return futurePayload;
    }

    @Override
    public double getDangerosity() {
        return 0.0;
    }

    @Override
    public ReportItem getResult() {
        // Delegates to the run, so this stays null until the runner or the failure path in execute
        // sets a result.
        return scenarioRun.getResult();
    }

    @Override
    public void execute() throws Exception {
        // The context is bound to this run and its log appender started before any other step. The
        // outer finally unbinds it.
        scenarioRunContext.setScenarioRun(scenarioRun);
        scenarioRunContext.startLogAppender();
        // Pushes an error context named project.scenario#runId, which try-with-resources closes
        // only after the post actions.
        try (ErrorContext.ACNDC ndc = ErrorContext.pushWithNDC("scenario " + scenarioRun.getScenario().getProjectKey()
                + "." + scenarioRun.getScenario().getId() + "#" + scenarioRun.getRunId())) {
            try {
                // Writes the initial run state to disk before any reporter or runner step. The
                // outer finally writes it again with the final state.
                JSON.prettyToFile(scenarioRun, ScenarioRunContext.getScenarioRunFile(scenarioRun));
                List<ScenarioReporterRunner> reporterRunners = Lists.newArrayList();
                // Inactive reporters are only logged and get no runner, so both the start and end
                // loops skip them.
                for (ScenarioReporter sr : scenario.getReporters()) {
                    if (sr.isActive()) {
                        reporterRunners.add(ScenarioReporterRunner.build(sr, scenarioRun, scenario));
                    } else {
                        logger.info("Reporter " + sr.getName() + " is not active.");
                    }
                }

                // Every active reporter gets sendOnStart, but a ReporterState is recorded only for
                // START-phase reporters. A failure in one reporter is logged and stops neither the
                // others nor the run. activated is false when sendOnStart returned null or threw.
                for (ScenarioReporterRunner sr : reporterRunners) {
                    Throwable thrown = null;
                    long started = System.currentTimeMillis();
                    InfoMessage.InfoMessages messages = null;
                    try {
                        messages = sr.sendOnStart();
                    } catch (Throwable t) {
                        logger.warn("Failure during report on start", t);
                        thrown = t;
                    } finally {
                        if (sr.getReporter().phase == ScenarioReporter.Phase.START) {
                            ScenarioRun.ReporterState rs = new ScenarioRun.ReporterState();
                            rs.reporterName = sr.getReporter().getName();
                            rs.messagingType = sr.getReporter().getMessaging().type;
                            rs.activated = messages != null;
                            rs.messages = messages;
                            rs.started = started;
                            rs.ended = System.currentTimeMillis();
                            if (thrown != null) {
                                rs.error = new SerializedError(thrown, true);
                            }
                            scenarioRun.reportersStates.add(rs);
                        }
                    }
                }

                // Failures while building the runner and failures during the run both land in the
                // catch below.
                try {
                    ScenarioRunner runner = ScenarioRegistry.buildRunner(scenario);
                    try {
                        runner.run(scenarioRun);
                    } finally {
                        try {
                            // Cleanup runs whether or not the run succeeded. Its own exceptions
                            // are logged and swallowed so they do not replace the runner's
                            // outcome.
                            scenariosService.cleanupScenarioRun(scenarioRun);
                        } catch (Exception e) {
                            logger.error("Failed to perform cleanup in scenario", e);
                        }
                    }
                } catch (Throwable t) {
                    logger.error("Failed to run the scenario", t);
                    // Keeps any result the runner already set. Only when none exists is a FAILED
                    // ScenarioDone built from the throwable.
                    if (scenarioRun.getResult() == null) {
                        ReportTargetItem.ScenarioItem scenarioItem = new ReportTargetItem.ScenarioItem(scenario.getProjectKey(), scenario.getId());
                        scenarioRun.withResult(new ReportItem.ScenarioDone(scenarioItem)
                                .withThrown(t)
                                .withOutcome(ReportItem.Outcome.FAILED)
                            );
                    }
                } finally {
                    // Runs after both success and failure, so the abort message is attached to
                    // whichever result the run ended with.
                    if (scenarioRun.getResult() != null && scenarioRun.getResult() instanceof ReportItem.ScenarioDone && StringUtils.isNotBlank(this.abortMessage)) {
                        ((ReportItem.ScenarioDone)scenarioRun.getResult()).withAbortMessage(this.abortMessage);
                    }
                    try {
                        // Only SQLException is caught here. Any other exception leaves execute and
                        // skips the end reporters and post actions, though the outer finally still
                        // runs.
                        scenariosService.endScenarioRun(scenarioRun);
                    } catch (SQLException e) {
                        logger.error("Failed to register the scenario termination", e);
                    }
                }
                // Mirrors the start loop with sendOnEnd and records state only for END-phase
                // reporters. It runs after the result is settled and the end is registered.
                for (ScenarioReporterRunner sr : reporterRunners) {
                    Throwable thrown = null;
                    long started = System.currentTimeMillis();
                    InfoMessage.InfoMessages messages = null;
                    try {
                        messages = sr.sendOnEnd();
                    } catch (Throwable t) {
                        logger.warn("Failure during report on end of scenario", t);
                        thrown = t;
                    } finally {
                        if (sr.getReporter().phase == ScenarioReporter.Phase.END) {
                            ScenarioRun.ReporterState rs = new ScenarioRun.ReporterState();
                            rs.reporterName = sr.getReporter().getName();
                            rs.messagingType = sr.getReporter().getMessaging().type;
                            rs.activated = messages != null;
                            rs.messages = messages;
                            rs.started = started;
                            rs.ended = System.currentTimeMillis();
                            if (thrown != null) {
                                rs.error = new SerializedError(thrown, true);
                            }
                            scenarioRun.reportersStates.add(rs);
                        }
                    }
                }
            } finally {
                // Unbinds the context and rewrites the run file even if a step above threw, so the
                // file keeps the result and reporter states gathered so far.
                scenarioRunContext.clearScenarioRun();
                JSON.prettyToFile(scenarioRun, ScenarioRunContext.getScenarioRunFile(scenarioRun));
            }

            // Reached only when no exception escaped the steps above.
            scenariosService.runScenarioRunPostActions(scenarioRun, jobId);
        }
    }

    /**
     * Shared by all instances and initialized when the class loads, before any instance method can
     * use it.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenario.run_thread");
}
