/*
 * Runs one active trigger of a scenario on its own daemon thread, looping through waiting,
 * evaluating, an optional grace delay, and firing the scenario. Each loop reads the stored trigger
 * state and asks the trigger's registry metadata for a delay. It sleeps unless a forced execution
 * is pending, then evaluates the trigger as a future run as the trigger's user and blocks until
 * the future finishes. With a positive grace delay, the fire is stored as pending and re-checked
 * after each delay, and each new fire replaces the pending one. ActiveTriggersListMaintainerThread
 * drives it through invalidate, forceExecution and stopGracefully, which set volatile flags and
 * interrupt sleeps; the loop checks those flags after each wait.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.MTimeCtx;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.reports.IReflectedEventsService.ReflectedEvent;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.GraceDelaySettings;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.scheduler.triggers.TriggerRegistry;
import com.daltetra.dip.scheduler.triggers.TriggerRunner;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.ScenariosTriggerService.ActiveTrigger;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class ActiveTriggerLifecycleThread extends Thread {
    /**
     * Stage reported by getStage: WAITING while sleeping before evaluation, EXECUTING for the
     * first evaluation and the fire, GRACE while sleeping through the grace delay, and CHECKING
     * while re-evaluating after it.
     */
    public static enum ActiveTriggerStage {
        WAITING, EXECUTING, GRACE, CHECKING
    }

    /**
     * Thrown by checkValidity to unwind run once invalidate was called; run treats it as a normal
     * exit, so crashed stays false.
     */
    private static class TriggerInvalidatedException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    final private ScenariosTriggerService scenariosTriggerService;
    final private ScenarioRunsService scenarioRunsService;
    final private FutureService futureService;

    final private String activeTriggerId;
    final private Scenario scenario;
    final private Trigger trigger;
    final private DSSAuthCtx runAsUser;

    /**
     * Set only by invalidate; once true, the next checkValidity ends run.
     */
    volatile private boolean invalidated;
    volatile private ActiveTriggerStage stage = null;
    /**
     * When true at the wait step, the sleep is skipped for that one loop; run clears it right
     * after the wait.
     */
    volatile private boolean forceTriggerExecution;
    /**
     * Cleared by stopGracefully and by run's finally block, so isRunning turns false once the loop
     * has ended for any reason.
     */
    volatile private boolean running;
    /**
     * Set only when run ends on an unexpected Throwable; the maintainer then starts a replacement
     * thread.
     */
    volatile private boolean crashed;

    /**
     * Latest wait decision: when it was taken (ISO UTC), the delay and the trigger state that was
     * read. alive is filled only in copies returned by getQueueingInfo.
     */
    public static class QueueingInfo{
        public int delayToUse;
        public String currentTriggerState, at;
        public boolean alive;

        /**
         * Copies every field but alive, which the caller sets from the live thread.
         */
        public QueueingInfo(QueueingInfo qi) {
            this.at = qi.at;
            this.delayToUse = qi.delayToUse;
            this.currentTriggerState = qi.currentTriggerState;
        }

        public QueueingInfo() {
        }
    }

    /**
     * Guarded by its own monitor; written by run before each sleep and copied by getQueueingInfo.
     */
    private final QueueingInfo queueingInfo = new QueueingInfo();

    public ActiveTriggerLifecycleThread(ActiveTrigger activeTrigger,
            ScenariosTriggerService scenariosTriggerService,
            ScenarioRunsService scenarioRunsService,
            FutureService futureService) {
        this.scenariosTriggerService = scenariosTriggerService;
        this.scenarioRunsService = scenarioRunsService;
        this.futureService = futureService;

        // The thread id is already assigned, so each name is unique; as a daemon, a stuck trigger
        // thread does not keep the JVM alive.
        setName("ActiveTriggerLifecycleThread_" + this.getId());
        setDaemon(true);
        this.activeTriggerId = activeTrigger.id();
        this.scenario = activeTrigger.scenario;
        this.trigger = activeTrigger.trigger;
        this.runAsUser = activeTrigger.runAsUser;
        this.running = true;
    }

    public String getActiveTriggerId() {
        return activeTriggerId;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean hasCrashed() {
        return crashed;
    }

    /**
     * Only delay, grace delay settings and params (compared as JSON) and the name count; any other
     * change keeps the running thread in place.
     */
    public boolean hasSameDefinition(ActiveTrigger activeTrigger) {
        if (this.trigger.getDelay() != activeTrigger.trigger.getDelay()) {
            return false;
        }
        if (!JSON.jsonEquals(this.trigger.getGraceDelaySettings(), activeTrigger.trigger.getGraceDelaySettings())) {
            return false;
        }
        if (!JSON.jsonEquals(this.trigger.getParams(), activeTrigger.trigger.getParams())) {
            return false;
        }
        if (!StringUtils.equals(this.trigger.getName(), activeTrigger.trigger.getName())) {
            return false;
        }
        return true;
    }

    /**
     * Interrupts any sleep; every wait is followed by a checkValidity before the next evaluation
     * or fire, so the loop ends there.
     */
    public synchronized void invalidate() {
        invalidated = true;
        this.interrupt();
    }

    /**
     * Built from the fields captured at construction, so it shows the definition this thread runs,
     * not the stored one.
     */
    public ActiveTrigger getActiveTrigger() {
        return new ActiveTrigger(scenario, trigger, runAsUser);
    }

    /**
     * With interrupt true, a sleeping thread wakes and evaluates at once; with false, only the
     * next wait is skipped, as used for a thread not yet started.
     */
    public synchronized void forceExecution(boolean interrupt) {
        this.forceTriggerExecution = true;
        if (interrupt) {
            this.interrupt();
        }
    }

    public synchronized boolean isValid() {
        return invalidated;
    }
    public synchronized void checkValidity() throws TriggerInvalidatedException {
        if (invalidated) {
            throw new TriggerInvalidatedException();
        }
    }

    public synchronized void setStage(ActiveTriggerStage st) {
        this.stage = st;
    }
    public synchronized ActiveTriggerStage getStage() {
        return this.stage;
    }

    @Override
    public void run() {
        logger.info("Starting thread to handle trigger " + this.trigger.getName() + " (type=" + this.trigger.getType() + ", id=" + this.trigger.getId()+")");

        // Passed to the trigger metadata so the first delay computation can be told apart from
        // later ones.
        boolean loopStarting = true;
        try {
            while (running) {
                checkValidity();
                setStage(ActiveTriggerStage.WAITING);

                String currentTriggerState;
                // A failed state read is not fatal: the delay is computed with a null state.
                try {
                    currentTriggerState = scenariosTriggerService.getTriggerState(scenario, trigger);
                } catch (SQLException e) {
                    logger.warnV(e, "(triggerId: %s) Unable to get trigger state, assuming none", trigger.id);
                    currentTriggerState = null;
                }
                try {
                    // A null delay means no future fire, so the thread ends normally, not as a
                    // crash.
                    Integer forcedDelay = TriggerRegistry.getMeta(trigger).getForcedTriggerLoopDelay(trigger, currentTriggerState, loopStarting);
                    if (forcedDelay == null) {
                        logger.infoV("(triggerId: %s) Exiting thread because trigger has no future fire",
                                trigger.id );
                        break;
                    }
                    // Negative delays are clamped, e.g. -5 becomes 0 and the sleep is 0 ms.
                    final int delayToUse = Math.max(0, forcedDelay);

                    loopStarting = false;

                    // Published before sleeping, so getQueueingInfo shows what the thread is
                    // waiting for.
                    synchronized (queueingInfo) {
                        queueingInfo.at = DKUDateUtils.isoFormatUTCNow();
                        queueingInfo.delayToUse = delayToUse;
                        queueingInfo.currentTriggerState = currentTriggerState;
                    }
                  if (!forceTriggerExecution) {
                      // With the default 1000, a delay of 30 sleeps 30000 ms; the long cast keeps
                      // the product from overflowing int.
                      int millisecondsPerSecond = ApplicationConfigurator.getParams().getIntParam("dku.scenarios.triggers.millisecondsPerSecond", 1000);
                      Thread.sleep(delayToUse * (long)millisecondsPerSecond);
                  }
                } catch (InterruptedException e) {
                    logger.infoV(e, "(triggerId: %s) Interrupted while waiting for the next execution",
                            trigger.id);
                }

                forceTriggerExecution = false;
                checkValidity();
                if (!running) {
                    break;
                }

                setStage(ActiveTriggerStage.EXECUTING);

                if (dontRunTriggerWhenScenarioRuns()) {
                    continue;
                }

                // Null means the trigger did not fire or its evaluation failed; either way the
                // loop waits again.
                TriggerFire triggerFire = executeOnce();
                if (triggerFire == null) {
                    continue;
                }

                GraceDelaySettings graceDelaySettings = trigger.getGraceDelaySettings();

                // The fire is stored as pending before the grace wait; if storing fails, this fire
                // is dropped.
                if (graceDelaySettings.getDelay() > 0) {
                    try {
                        scenariosTriggerService.addPendingTriggerFire(scenario, triggerFire);
                    } catch (SQLException e) {
                        logger.errorV(e, "(triggerId: %s) Failed to add pending scenario run",
                                new Object[]{trigger.id});
                        continue;
                    }
                    logger.infoV("(triggerId: %s) Trigger fired, entering grace delay loop",
                            new Object[]{trigger.id});
                    // Each pass sleeps the grace delay times 1000 ms, then fires, cancels, or
                    // restarts the delay if the trigger fires again; e.g. with a 60 delay and a
                    // fire at each check, the pending fire is replaced every 60 s until a check
                    // returns null.
                    while (running) {
                        checkValidity();
                        setStage(ActiveTriggerStage.GRACE);

                        try {
                            Thread.sleep(graceDelaySettings.getDelay() * 1000);
                        } catch (InterruptedException e) {
                            logger.infoV(e, "(triggerId: %s) Interrupted while waiting for the grace delay",
                                    trigger.id);
                        }
                        // A stop during grace leaves without firing; the null makes the code below
                        // skip the fire.
                        if (!running) {
                            triggerFire = null;
                            break;
                        }

                        // Without re-checking, one grace delay suffices and the stored fire is
                        // fired below.
                        if (!graceDelaySettings.shouldCheckAgainAfterGraceDelay()) {
                            break;
                        }

                        checkValidity();
                        // A scenario that started during the grace delay cancels the pending fire
                        // instead of firing it.
                        if (dontRunTriggerWhenScenarioRuns()) {
                            logger.infoV("(triggerId: %s) Pending trigger cancelled because scenario started",
                                    trigger.id);
                            scenariosTriggerService.cancelPendingTriggerFire(scenario, triggerFire);
                            triggerFire = null;
                            break;
                        }

                        setStage(ActiveTriggerStage.CHECKING);
                        // A null re-check ends the grace period and the last fire is fired; a new
                        // fire becomes the pending one and the delay restarts.
                        TriggerFire newTriggerFire = executeOnce();
                        if (newTriggerFire == null) {
                            break;
                        } else {
                            logger.infoV("(triggerId: %s) Trigger fired again, grace delay reset",
                                    trigger.id);
                            try {
                                scenariosTriggerService.replacePendingTriggerFire(scenario, triggerFire, newTriggerFire);
                                triggerFire = newTriggerFire;
                            } catch (SQLException e) {
                                logger.errorV(e, "(triggerId: %s) Failed to add pending scenario run",
                                        trigger.id);
                                triggerFire = null;
                                break;
                            }
                        }
                    }
                }

                // Null here after a stop, a cancellation or a failed replacement in the grace
                // loop.
                if (triggerFire == null) {
                    continue;
                }

                checkValidity();

                // Checked again right before firing, since the scenario may have started during
                // evaluation or grace.
                if (dontRunTriggerWhenScenarioRuns()) {
                    continue;
                }

                try {
                    // A failed fire is logged and the loop goes on waiting for the next one.
                    scenariosTriggerService.fire(scenario, triggerFire, null, null);
                } catch (Exception e) {
                    logger.errorV(e, "(triggerId: %s) Failed to fire scenario run", trigger.id);
                }
            }
        } catch (TriggerInvalidatedException e) {
            logger.infoV("(triggerId: %s) Exiting thread for trigger execution because its setup was invalidated",
                    trigger.id);
        } catch (Throwable t) {
            // Marks the thread crashed so the next maintainer pass replaces it, and publishes a
            // trigger-crashed event.
            logger.errorV(t, "(triggerId: %s) Trigger crashed", trigger.id);
            crashed = true;
            ReflectedEvent evt = new ReflectedEvent("trigger-crashed", t);
            PubSubService pubsub = SpringUtils.getBean(PubSubService.class);
            pubsub.publish(new ReflectedEventEvent(evt));
        } finally {
            running = false;
        }
    }

    /**
     * Package-private, used by the maintainer at shutdown; join blocks until run returns, which
     * can take as long as the step in progress.
     */
    void stopGracefully() throws InterruptedException {
        logger.info("Stopping thread to handle trigger " + this.trigger.getName() + " (type=" + this.trigger.getType() + ", id=" + this.trigger.getId()+")");
        this.running = false;
        this.interrupt();
        this.join();
        logger.info("Done stopping thread to handle trigger " + this.trigger.getName() + " (type=" + this.trigger.getType() + ", id=" + this.trigger.getId()+")");
    }

    /**
     * True only when the scenario suppresses triggers while running and a run of it is in progress
     * now.
     */
    private boolean dontRunTriggerWhenScenarioRuns() {
        return scenario.getDelayedTriggersBehavior().suppressTriggersWhileRunning && scenarioRunsService.isRunning(scenario);
    }

    /**
     * Evaluates with a fresh runner from the registry and blocks until the future's final
     * response; any exception is logged and returned as null, i.e. as not fired.
     */
    private TriggerFire executeOnce() {
        ScenarioTriggerExecutionThread execution = new ScenarioTriggerExecutionThread(TriggerRegistry.buildRunner(scenario, trigger));

        try {
            FutureResponse<TriggerFire> fr = futureService.runFuture(execution, 100, new TypeToken<FutureResponse<TriggerFire>>() {});
            fr = futureService.waitForFinalResponse(fr);

            return fr.result;
        } catch (Exception e) {
            logger.error("Failed to evaluate trigger", e);
            return null;
        }
    }

    /**
     * Describes the future as run_trigger on the scenario's triggers part, with a readable display
     * name.
     */
    public FuturePayload buildFuturePayload(Scenario scenario, Trigger trigger) {
        FuturePayload fp = new FuturePayload();
        fp.action = "run_trigger";
        fp.targets.add(DSSFuturePayloadUtils.forTaggableObject(scenario).withPart("triggers"));
        fp.displayName = "Run trigger " + trigger.getId() + " of scenario " + scenario.getName() + " in project " + scenario.getProjectKey();
        return fp;
    }

    /**
     * Future body that evaluates the trigger once as runAsUser, with resource usage, metrics and
     * error context set for that run.
     */
    private class ScenarioTriggerExecutionThread extends SimpleFutureThread<TriggerFire> {
        private final FuturePayload futurePayload;
        private final TriggerRunner triggerRunner;

        public ScenarioTriggerExecutionThread(TriggerRunner triggerRunner) {
            super(runAsUser);
            this.triggerRunner = triggerRunner;
            this.futurePayload = buildFuturePayload(scenario, trigger);
        }

        @Override
        protected TriggerFire compute() throws Exception {
            ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forScenarioTrigger(this.owner, scenario.projectKey, scenario.id);
            // Attributes resource usage on the future's thread to this scenario trigger.
            CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
            // Times the evaluation under three metrics: global, by trigger type and by run-as
            // user.
            try(MTimeCtx mtctx = DSSMetrics.mtimeCtx("dku.scenarios.triggerRuns.global", "dku.scenarios.triggerRuns.byType."+trigger.getType(), "dku.scenarios.triggerRuns.byUser." + runAsUser.getIdentifier())) {
                String triggerDisplayName = trigger.getName();
                // Unnamed triggers show their type in the progress label.
                if (StringUtils.isBlank(triggerDisplayName)) triggerDisplayName = trigger.getType();

                // The error context and progress state are pushed only for the evaluation and
                // popped when the block closes, even on exception.
                try(ACNDC errorContext = ErrorContext.pushWithNDC("trigger:" + activeTriggerId);
                    AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Run trigger " + triggerDisplayName)) {
                    return triggerRunner.run(scenariosTriggerService, runAsUser);
                }
            }
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        public String getPayloadForStartDoneMessage() {
            return "trigger:" + activeTriggerId + " - type:" +  trigger.getType();
        }
    }

    /**
     * Copied under the queueingInfo lock so callers never see a half-updated set of fields; alive
     * is read at call time.
     */
    public QueueingInfo getQueueingInfo() {
        synchronized (queueingInfo) {
            QueueingInfo ret = new QueueingInfo(queueingInfo);
            ret.alive = isAlive();
            return ret;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.scenario.activetrigger.thread");
}
