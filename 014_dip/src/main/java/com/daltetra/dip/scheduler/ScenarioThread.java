/*
 * Runs one scenario run on its own worker thread. The constructor builds the display payload.
 * execute then sends start notifications through each active reporter, runs the scenario through
 * the runner that the registry builds, records the end of the run, and sends end notifications.
 * The run's JSON file is written before anything runs and again once the run-log context is
 * cleared, so the second copy holds the reporter states and the final result. abort stores a
 * message and interrupts the thread, and checkInterrupted lets code running inside the scenario
 * turn that abort into an InterruptedException.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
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

/**
 * Thread for running a scenario.
 */
public class ScenarioThread extends FutureThread<ReportItem> implements FutureThreadWithAbortMessage {

    /**
     * Builds the descriptor shown for this job: the action run_scenario, the effective user as an
     * extra, the trigger name only when the run has a trigger with an inner trigger, and the
     * scenario as the target.
     */
    public static FuturePayload buildFuturePayload(Scenario scenario, ScenarioRun scenarioRun) { 
        FuturePayload fp = new FuturePayload();
        fp.action = "run_scenario";
        String effectiveRunAsUser = getEffectiveRunAsUser(scenarioRun);
        fp.withExtra("effectiveRunAsUser", effectiveRunAsUser);
        // With no trigger the empty string is kept, so the display name ends in "trigger: )" and
        // no trigger extra is added.
        String trigger = "";
        if (scenarioRun.trigger != null && scenarioRun.trigger.trigger != null) {
            trigger = scenarioRun.trigger.trigger.name;
            fp.withExtra("trigger", trigger);
        }
        fp.displayName = "Scenario " + scenario.getId() 
            + " running in " + scenario.getProjectKey()
            + " (run as user: " + effectiveRunAsUser
            + " - trigger: " + trigger + ")";
        fp.targets.add(DSSFuturePayloadUtils.forTaggableObject(scenario));
        return fp;
    }
    
    private static String getEffectiveRunAsUser(ScenarioRun scenarioRun) {
        return scenarioRun.getRunAsUser().getAssociatedDSSUserOrIdentifier();
    }
    
    /**
     * The run-as user goes to the superclass before any field is set. The payload is built once
     * here and getPayload returns it unchanged.
     */
    public ScenarioThread(Scenario scenario, ScenarioRun scenarioRun, ScenariosService scenariosService, ScenarioRunContext scenarioRunContext) {
        super(scenarioRun.getRunAsUser());
        this.scenario = scenario;
        this.scenarioRun = scenarioRun;
        this.scenariosService = scenariosService;
        this.scenarioRunContext = scenarioRunContext;
        futurePayload = buildFuturePayload(scenario, scenarioRun);
    }
    
    public String getPayloadForStartDoneMessage() {
        return "scenario:"+scenario.getFullId();
    }

    public ScenarioRun getScenarioRun() {
        return scenarioRun;
    }
    
    /**
     * The message is stored before aborting so that execute can copy it into the result.
     */
    public void abort(String message) {
        abortMessage = message;
        super.abort();
        interrupt(); // this allows to abort prematurely sleeps and even some service calls (which are expected to be interruption-aware)
    }
    
    /**
     * Applies the generic future interrupt check first. It then throws only when the current
     * thread is a ScenarioThread whose aborted flag is set, so on any other thread only the
     * generic check applies.
     */
    public static void checkInterrupted() throws InterruptedException {
        FutureProgressState.checkInterrupt();
        if (Thread.currentThread() instanceof ScenarioThread) {
            ScenarioThread scenarioThread = ((ScenarioThread) Thread.currentThread());
            if (scenarioThread.aborted) {
                throw new InterruptedException("Scenario aborted by the user");
            }
        }
    }

    @Override
    public FuturePayload getPayload() {
        return futurePayload;
    }
    
    @Override
    public double getDangerosity() {
        return 0; 
    }
    
    /**
     * Returns whatever the run holds, so it stays null until the runner or the failure path in
     * execute sets a result.
     */
    @Override
    public ReportItem getResult() {
        return scenarioRun.getResult();
    }

    /**
     * Order matters here. The run is attached to the run context and its log appender is started
     * before the error context is pushed. The outer finally detaches the context even when the
     * scenario or a reporter fails.
     */
    @SuppressWarnings("deprecation")
    public void execute() throws Exception {
        AutoCloseable scenarioRunLogContext = scenarioRunContext.setScenarioRun(scenarioRun);
        scenarioRunContext.startLogAppender();
        // The error-context label has the form projectKey.scenarioId#runId, for example P.S#42 for
        // run 42.
        try (ErrorContext.ACNDC errorContext = ErrorContext.pushWithNDC("scenario "+scenarioRun.getScenario().getProjectKey()+"."+scenarioRun.getScenario().getId()+"#"+scenarioRun.getRunId())) {
            try {
                JSON.prettyToFile(scenarioRun, ScenarioRunContext.getScenarioRunFile(scenarioRun));
                List<ScenarioReporterRunner> reporterRunners = Lists.newArrayList();
                // Inactive reporters are only logged and get no runner, so they take part in
                // neither notification loop.
                for (final ScenarioReporter reporter : scenario.getReporters()) {
                    if (reporter.isActive()) {
                        reporterRunners.add(ScenarioReporterRunner.build(reporter, scenarioRun, scenario));
                    } else {
                        logger.info("Reporter " + reporter.getName() + " is not active.");
                    }
                }
                
                // Send onstart messages
                for (final ScenarioReporterRunner reporter : reporterRunners) {
                	// Each reporter is timed and caught on its own, so one failing reporter stops
                	// neither the others nor the scenario.
                	Throwable failure = null;
                	long start = System.currentTimeMillis();
                	InfoMessage.InfoMessages outcome = null;
                    try {
                        outcome = reporter.sendOnStart();
                    } catch (Throwable e) {
                    	logger.warn("Failure during report on start", e);
                    	failure = e;
                    } finally {
                        // Only start-phase reporters record their state here
                        if (reporter.getReporter().phase == ScenarioReporter.Phase.START) {
	                        ScenarioRun.ReporterState rs = new ScenarioRun.ReporterState();
	                        rs.reporterName = reporter.getReporter().getName();
	                        rs.messagingType = reporter.getReporter().getMessaging().type;
	                        // A reporter counts as activated only when sendOnStart returned
	                        // messages. A thrown error leaves outcome null, so the reporter is
	                        // recorded as not activated and the serialized error is attached.
	                        rs.activated = outcome != null;
	                        rs.messages = outcome;
	                        rs.started = start;
	                        rs.ended = System.currentTimeMillis();
	                        if (failure != null) rs.error = new SerializedError(failure, true);
	                        scenarioRun.reportersStates.add(rs); 
                        }
                    }
                }
                
                // Run scenario
                try {
                    try {
	                    ScenarioRunner scenarioRunner = ScenarioRegistry.buildRunner(scenario);
	                    try {
	                        scenarioRunner.run(scenarioRun);
	                    } finally {
	                        // Cleanup runs whether or not the runner throws. Its own exceptions
	                        // are only logged, so they never replace the scenario's error.
	                        try {
	                            scenariosService.cleanupScenarioRun(scenarioRun);
	                        } catch (Exception e) {
	                            logger.error("Failed to perform cleanup in scenario", e);
	                        }
	                    }
                    } catch (Throwable e) {
                        logger.error("Failed to run the scenario", e);
                        // A result the runner already set is kept. Only when there is none is a
                        // FAILED ScenarioDone built from the thrown error, so reporters and
                        // endScenarioRun still see an outcome.
                        if (scenarioRun.getResult() == null) {
                            ReportTargetItem.ScenarioItem scenarioItem = new ReportTargetItem.ScenarioItem(scenario.getProjectKey(), scenario.getId());
                            scenarioRun.withResult(new ReportItem.ScenarioDone(scenarioItem).withThrown(e).withOutcome(ReportItem.Outcome.FAILED));
                        }
                    }
                } finally {
                	// set abort message in scenario result
                	if (scenarioRun.getResult() != null && scenarioRun.getResult() instanceof ReportItem.ScenarioDone && StringUtils.isNotBlank(abortMessage)) {
                		((ReportItem.ScenarioDone) scenarioRun.getResult()).withAbortMessage(abortMessage);
                	}
                	// Runs after the abort message has been copied into a ScenarioDone result, so
                	// the recorded end includes it. SQL failures are logged and do not stop the
                	// end notifications.
                	try {
                        scenariosService.endScenarioRun(scenarioRun);
                    } catch (SQLException e) {
                        logger.error("Failed to register the scenario termination", e);
                    }
                }

                // Send onend messages
                for (final ScenarioReporterRunner reporter : reporterRunners) {
                	// Mirrors the start loop: sendOnEnd is called for every runner, but only
                	// END-phase reporters have their state recorded.
                	Throwable failure = null;
                	InfoMessage.InfoMessages outcome = null;
                	long start = System.currentTimeMillis();
                    try {
                        outcome = reporter.sendOnEnd();
                    } catch (Throwable e) {
                        logger.warn("Failure during report on end of scenario", e);
                        failure = e;
                    } finally {
                        if (reporter.getReporter().phase == ScenarioReporter.Phase.END) {
	                        ScenarioRun.ReporterState rs = new ScenarioRun.ReporterState();
	                        rs.reporterName = reporter.getReporter().getName();
	                        rs.messagingType = reporter.getReporter().getMessaging().type;
	                        rs.activated = outcome != null;
	                        rs.messages = outcome;
	                        rs.started = start;
	                        rs.ended = System.currentTimeMillis();
	                        if (failure != null) rs.error = new SerializedError(failure, true);
	                        scenarioRun.reportersStates.add(rs); 
                        }
                    }
                }
            } finally {
                // Detaches the run from the log context before the final JSON write, which then
                // holds the result and all reporter states gathered above.
                scenarioRunContext.clearScenarioRun(scenarioRunLogContext);
                JSON.prettyToFile(scenarioRun, ScenarioRunContext.getScenarioRunFile(scenarioRun));
            }
            
            // Reached only when the body and its finally complete normally; an escaping exception
            // skips it while the error context still closes.
            scenariosService.runScenarioRunPostTriggerActions(scenarioRun, jobId);
        }
    }
    
    @Override
    public void postRunCleanup() {
        scenariosService.runScenarioRunPostActions(scenarioRun);
    }
    
    private final Scenario scenario;
    private final ScenariosService scenariosService;
    private final ScenarioRun scenarioRun;
    private final ScenarioRunContext scenarioRunContext;
    /**
     * Volatile because abort runs on another thread while execute reads the value on this one.
     */
    private volatile String abortMessage;
    
    private final FuturePayload futurePayload;
    private static final DKULogger logger = DKULogger.getLogger("dip.scenario.run_thread");

}
