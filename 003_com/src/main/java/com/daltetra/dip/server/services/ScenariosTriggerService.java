/*
 * Coordinates when scenario runs start from trigger fires, and reports how busy the day's schedule
 * is for temporal triggers. `init` hands the service to a maintainer thread, which it can call
 * back for the active trigger list. Each call to `fire` checks the scenario's in-memory state: its
 * pending fires, its delayed fires and the job id of its last run. It then starts a run, drops the
 * fire or queues it for later, and persists the fire in the jobs database in every case. That
 * state lives in one map that only synchronized methods reach, so all fire decisions are
 * serialized on the service's monitor.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ActiveTriggerLifecycleThread;
import com.daltetra.dip.scheduler.ActiveTriggersListMaintainerThread;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.triggers.TemporalTriggerRunner;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.scheduler.triggers.TriggerRegistry;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScenariosTriggerService {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ScenariosDAO scenariosDAO;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ScenarioRunsService scenarioRunsService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private ScenariosBaseService scenariosBaseService;

    @Autowired
    private FutureService futureService;


    /**
     * Per-scenario state. `pending` holds fires registered through `addPendingTriggerFire`, and
     * only the newest of them is allowed to start a run. `delayed` holds fires queued while a run
     * was live. `lastThreadId` is the job id of the last run started by `fire`.
     */
    private static class ScenarioTriggerState {
        public List<TriggerFire> pending = Lists.newArrayList();
        public List<TriggerFire> delayed = Lists.newArrayList();
        /* Important, this does not purge itself, and is checked for liveliness at fire */
        public String lastThreadId;
    }

    /**
     * Blocking queue drained by `getNextTriggerFire`.
     */
    private LinkedBlockingQueue<TriggerFire> triggerFires = new LinkedBlockingQueue<>();

    private ActiveTriggersListMaintainerThread thread;

    /**
     * Plain HashMap keyed by the scenario's full id. It is reached only through
     * `getPendingTriggerFires`, and every caller of that method is synchronized, so the service
     * monitor guards it.
     */
    private Map<String, ScenarioTriggerState> scenarioTriggerStates = Maps.newHashMap();

    /**
     * 1440 minutes. Dividing by the period size gives 96, 48 or 24 schedule periods.
     */
    private static final int MINUTES_PER_DAY = 24 * 60;

    /**
     * Creates the maintainer thread with this service, the runs service and the future service,
     * then starts it. `destroy` and the other `thread` methods rely on this having run, otherwise
     * `thread` is null.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init scenarios triggers service");
        thread = new ActiveTriggersListMaintainerThread(this, scenarioRunsService, futureService);
        thread.start();
        logger.debug("Done init scenarios triggers service");
    }

    /**
     * Asks the maintainer thread to stop and may block, hence the InterruptedException.
     */
    public void destroy() throws InterruptedException {
        logger.debug("Destroy scenarios triggers service");
        thread.stopGracefully();
        logger.debug("Done destroy scenarios triggers service");
    }

    /**
     * Both this method and `touchTriggerThreadExecution` delegate to the thread's `updateList` and
     * differ only in the flag. Being synchronized, they never overlap with `fire` or the
     * pending-state methods.
     */
    public synchronized void forceTriggerThreadExecution() {
        thread.updateList(true);
    }


    public synchronized void touchTriggerThreadExecution() {
        thread.updateList(false);
    }


    public Map<String, ActiveTriggerLifecycleThread.QueueingInfo> getTriggerQueueingInfo() {
        return thread.getQueueingInfo();
    }

    /**
     * Snapshot of one active trigger and the user its runs execute as. `id()` joins project key,
     * scenario id and trigger id with dots, e.g. "PROJ.daily.t1".
     */
    public static class ActiveTrigger {
        public Scenario scenario;
        public Trigger trigger;
        public DSSAuthCtx runAsUser;

        public ActiveTrigger(Scenario scenario, Trigger trigger, DSSAuthCtx runAsUser) {
            this.scenario = scenario;
            this.trigger = trigger;
            this.runAsUser = runAsUser;
        }

        public String id() {
            return scenario.getProjectKey() + "." + scenario.getId() + "." + trigger.getId();
        }
    }

    /**
     * Must be called with no transaction attached, because it opens its own short read
     * transactions: one for the global settings and project list, then one per project. Returns an
     * empty list when automatic triggers are globally disabled. It skips disabled projects,
     * inactive scenarios and inactive triggers.
     */
    public List<ActiveTrigger> getActiveTriggers_NT() throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        List<ActiveTrigger> triggerRunners = Lists.newArrayList();
        List<String> projectKeys;

        try (Transaction t = transactionService.beginRead()) {
            if (generalSettingsDAO.read().disableAutomaticTriggers) {
                return triggerRunners;
            }
            projectKeys = projectsService.listProjectKeys();
        }

        for (String projectKey : projectKeys) {
            // A separate transaction per project keeps each read short instead of holding one open
            // across all projects.
            try (Transaction t = transactionService.beginRead()) {
                if (projectsService.disableAutomaticTriggers(projectKey)) {
                    continue;
                }

                for (Scenario scenario : scenariosDAO.listUnsafe(projectKey)) {
                    if (!scenario.isActive()) {
                        continue;
                    }
                    for (Trigger trigger : scenario.getTriggers()) {
                        if (!trigger.isActive()) {
                            continue;
                        }

                        // A run-as user that cannot be resolved only skips that trigger.
                        // Unauthorized errors log just the message chain, while any other
                        // exception is logged with its stack trace.
                        try {
                            DSSAuthCtx runAsUser = scenariosBaseService.getRunAsUser(scenario);
                            triggerRunners.add(new ActiveTrigger(scenario, trigger, runAsUser));
                        } catch (UnauthorizedException e) {
                            logger.errorV("Failed to build trigger runner (%s.%s.%s), skipping: %s", scenario.getProjectKey(), scenario.getId(), trigger.id, ExceptionUtils.getMessageWithCauses(e));
                        } catch (Exception e) {
                            logger.errorV(e, "Failed to build trigger runner (%s.%s.%s), skipping", scenario.getProjectKey(), scenario.getId(), trigger.id);
                        }
                    }
                }
            }
        }
        return triggerRunners;

    }

    /**
     * Builds a trigger whose id and type are both "manual". The `startsWith("manual")` check in
     * `checkIfTriggerShouldFireNow` therefore never delays it: if a run is still live, the fire is
     * cancelled. The fire is returned even when no run was started.
     */
    public TriggerFire manualRun(DSSAuthCtx authCtx, Scenario scenario, String name, JsonObject params) throws Exception {
        Trigger trigger = new Trigger().withId("manual").withType("manual").withName(name);
        TriggerFire triggerFire = new TriggerFire().withScenario(scenario).withTrigger(trigger).withParams(params).withTimestamp(DateTime.now().getMillis());
        triggerFire.withTriggerAuthCtx(authCtx);
        fire(scenario, triggerFire, null, null);
        return triggerFire;
    }

    /**
     * Blocks the caller until a fire is available.
     */
    public TriggerFire getNextTriggerFire() throws InterruptedException {
        return triggerFires.take();
    }

    public List<TriggerFire> getLastTriggerRuns(String projectKey, String scenarioId) throws IOException, SQLException, NotFoundException {
        Scenario scenario = scenariosDAO.getMandatoryUnsafe(projectKey, scenarioId);
        return getLastTriggerRuns(scenario);
    }

    public List<TriggerFire> getLastTriggerRuns(Scenario scenario) throws IOException, SQLException, NotFoundException {
        return jobsDatabaseService.getLastFires(scenario);
    }

    /**
     * Stamps the fire with the current time, then persists it.
     */
    public void recordState(TriggerFire triggerFire) throws SQLException {
        triggerFire = triggerFire.withTimestamp(DateTime.now().getMillis());
        jobsDatabaseService.saveTriggerFire(triggerFire);
        logger.info("Trigger initialized : " + triggerFire.getProjectKey() + "." + triggerFire.getScenarioId() + "." + triggerFire.getTrigger().getId());
    }

    public String getTriggerState(Scenario scenario, Trigger trigger) throws SQLException {
        return jobsDatabaseService.getLastTriggerFireState(scenario.getProjectKey(), scenario.getId(), trigger.getId());
    }

    public TriggerFire getTriggerFire(String projectKey, String scenarioId, String triggerId, String runId) throws IOException, SQLException {
        return jobsDatabaseService.getTriggerFire(projectKey, scenarioId, triggerId, runId);
    }

    /**
     * Lazily creates the state for a scenario. No method here removes entries.
     */
    private ScenarioTriggerState getPendingTriggerFires(Scenario scenario) {
        String key = scenario.getFullId();
        if (!scenarioTriggerStates.containsKey(key)) {
            scenarioTriggerStates.put(key, new ScenarioTriggerState());
        }
        return scenarioTriggerStates.get(key);
    }

    /**
     * Persists the fire and appends it. Order matters: appending makes it shadow every earlier
     * pending fire of the scenario when those reach `fire`.
     */
    public synchronized void addPendingTriggerFire(Scenario scenario, TriggerFire triggerFire) throws SQLException {
        triggerFire = triggerFire.withTimestamp(DateTime.now().getMillis());
        jobsDatabaseService.saveTriggerFire(triggerFire);
        getPendingTriggerFires(scenario).pending.add(triggerFire);
    }

    /**
     * The old fire is dropped from memory only, neither cancelled nor re-saved. The new one goes
     * to the end, so it shadows the rest, and is persisted.
     */
    public synchronized void replacePendingTriggerFire(Scenario scenario, TriggerFire triggerFire, TriggerFire newTriggerFire) throws SQLException {
        List<TriggerFire> list = getPendingTriggerFires(scenario).pending;
        if (list.contains(triggerFire)) {
            list.remove(triggerFire);
        }
        list.add(newTriggerFire);
        jobsDatabaseService.saveTriggerFire(newTriggerFire);
    }

    /**
     * Removes the fire from memory only; the database record is left as it was.
     */
    public synchronized void cancelPendingTriggerFire(Scenario scenario, TriggerFire triggerFire) {
        List<TriggerFire> list = getPendingTriggerFires(scenario).pending;
        if (list.contains(triggerFire)) {
            list.remove(triggerFire);
        }
    }

    /**
     * Clears `lastThreadId` only when the finished job is the one last recorded. A late completion
     * of an older run therefore cannot hide a newer live run from the liveliness check.
     */
    public synchronized void markRunAsDone(Scenario scenario, String threadId) {
        ScenarioTriggerState state = getPendingTriggerFires(scenario);
        if (StringUtils.equals(threadId, state.lastThreadId))
            state.lastThreadId = null;
    }

    public synchronized String getLastScenarioThreadId(Scenario scenario) {
        return getPendingTriggerFires(scenario).lastThreadId;
    }

    /**
     * The fire is persisted on both paths, including when it was cancelled or queued. On the start
     * path, the scenario is re-read under a read transaction so the run uses its current
     * definition. `ScenariosService` is fetched from the Spring context at call time. The monitor
     * stays held while the run is started. Returns null whenever no run was started.
     */
    public synchronized FutureResponse<ReportItem> fire(Scenario scenario, TriggerFire triggerFire, JsonObject initialVariables, DSSAuthCtx runScenarioAsUser) throws Exception {
        triggerFire.withTimestamp(DateTime.now().getMillis());
        FutureResponse<ReportItem> future = null;
        ScenarioTriggerState scenarioTriggerState = getPendingTriggerFires(scenario);

        String triggerType = triggerFire.getTrigger().getType();
        if (checkIfTriggerShouldFireNow(scenario, triggerFire, triggerType, scenarioTriggerState)) {
            logger.infoV("Scenario triggered (%s, triggerId: %s)", triggerType, triggerFire.getTrigger().id);
            jobsDatabaseService.saveTriggerFire(triggerFire);
            Scenario scenarioUpToDate;
            try (Transaction t = transactionService.beginRead()) {
                scenarioUpToDate = scenariosDAO.getMandatory(triggerFire.getProjectKey(), triggerFire.getScenarioId());
            }
            ScenariosService scenariosService = SpringUtils.getBean(ScenariosService.class);
            future = scenariosService.startScenarioRun(scenarioUpToDate, triggerFire, initialVariables, runScenarioAsUser);
            scenarioTriggerState.lastThreadId = future.jobId;
        } else {
            jobsDatabaseService.saveTriggerFire(triggerFire);
        }
        return future;
    }


    /**
     * Example: with `pending` = [A, B], firing A finds index 0 < 1, so A is removed, cancelled and
     * returns false. Firing B finds index 1, the last, so B is removed and goes on to the
     * liveliness check. Fires absent from `pending` (index -1) go straight to that check.
     */
    private boolean checkIfTriggerShouldFireNow(Scenario scenario, TriggerFire triggerFire,
            String triggerType,
            ScenarioTriggerState scenarioTriggerState) {
        List<TriggerFire> list = scenarioTriggerState.pending;
        int idx = list.indexOf(triggerFire);
        String triggerId = triggerFire.getTrigger().id;
        
        if (idx >= 0) {
            if (idx < list.size() - 1) {
                logger.infoV("Trigger fire (%s, triggerId: %s) shadowed by a later trigger fire",
                        triggerType, triggerId);
                list.remove(triggerFire);
                triggerFire.withCancelled(true);

                return false;
            }
            list.remove(triggerFire);
        }

        // `lastThreadId` may name a job that already ended, so the future service's liveliness,
        // not the field alone, decides whether a run is in progress.
        if (StringUtils.isNotBlank(scenarioTriggerState.lastThreadId)) {
            if (futureService.getLiveliness(scenarioTriggerState.lastThreadId).alive) {
                logger.infoV("Scenario already running, trigger suppressed (%s, triggerId: %s). Scenario delays triggers=%s",
                        triggerType, triggerId, scenario.getDelayedTriggersBehavior().delayWhileRunning);
                
                // sub scenarios and manual triggers do not respect the delay behaviour: they are not queued, but dropped
                boolean canDelay = !triggerType.startsWith("manual")
                        && !"sub".equals(triggerType)
                        && TriggerRegistry.getMeta(triggerType).delayIfScenarioAlreadyRuns();
                // The fire is dropped if its type cannot be delayed or the scenario does not delay
                // while running. Otherwise it is queued without being cancelled and is persisted
                // that way by `fire`.
                if (!canDelay || !scenario.getDelayedTriggersBehavior().delayWhileRunning) {
                    triggerFire.withCancelled(true);
                } else {
                    logger.infoV("Enqueuing trigger (triggerId: %s), already %d waiting", triggerId, scenarioTriggerState.delayed.size());
                    scenarioTriggerState.delayed.add(triggerFire);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * With squashing, only the newest delayed fire is fired and the older ones are discarded
     * without being marked cancelled. Without it, fires leave in FIFO order, one per call.
     * Example: delayed [X, Y, Z] fires Z and empties the list when squashing; otherwise it fires X
     * and leaves [Y, Z]. Either way the fire goes back through the check and is re-queued at the
     * end if a run is still live.
     */
    public synchronized void fireDelayedTriggers(Scenario scenario) throws Exception {
        ScenarioTriggerState scenarioTriggerState = getPendingTriggerFires(scenario);
        if (scenarioTriggerState.delayed.size() > 0) {
            if (scenario.getDelayedTriggersBehavior().squashDelayedTriggers) {
                TriggerFire triggerFire = scenarioTriggerState.delayed.get(scenarioTriggerState.delayed.size() - 1);
                scenarioTriggerState.delayed.clear();
                fire(scenario, triggerFire, null, null);
            } else {
                TriggerFire triggerFire = scenarioTriggerState.delayed.get(0);
                scenarioTriggerState.delayed.remove(triggerFire);
                fire(scenario, triggerFire, null, null);
            }
        }
    }

    /**
     * `minutes` is the period's start offset from midnight. `count` is the number of occurrences
     * touching that period.
     */
    public static class TriggerSchedulePeriodLoad {
        public int minutes;
        public int count;
    }

    /**
     * Projects the trigger into a compact identity used during candidate
     * detection; candidate triggers are excluded from the active trigger load
     * computation.
     */
    public record ScenarioTriggerReference(String projectKey, String scenarioId, String triggerId) {

        /**
         * Blank parts become null, so a blank trigger id never matches, and blank project or
         * scenario ids compare equal only to null.
         */
        public ScenarioTriggerReference {
            projectKey = StringUtils.trimToNull(projectKey);
            scenarioId = StringUtils.trimToNull(scenarioId);
            triggerId = StringUtils.trimToNull(triggerId);
        }

        /**
         * True only when the trigger ID is set and the project key, scenario ID and trigger ID all match the active trigger.
         */
        public boolean matches(ActiveTrigger activeTrigger) {
            return triggerId != null
                    && StringUtils.equals(projectKey, activeTrigger.scenario.getProjectKey())
                    && StringUtils.equals(scenarioId, activeTrigger.scenario.getId())
                    && StringUtils.equals(triggerId, activeTrigger.trigger.getId());
        }
    }

    /**
     * Frequency and start date are mandatory and fail with a NullPointerException naming the
     * field. A blank timezone falls back to "SERVER".
     */
    public static class CandidateTriggerParams {

        public final TemporalTriggerRunner.Frequency frequency;
        public final LocalDate startingFrom;
        public final LocalDate endDate;
        public final List<TemporalTriggerRunner.DayOfWeek> daysOfWeek;
        public final TemporalTriggerRunner.MonthlyRunOn monthlyRunOn;
        public final ScenarioTriggerReference candidateTriggerReference;
        public final String timezone;

        public CandidateTriggerParams(TemporalTriggerRunner.Frequency frequency, LocalDate startingFrom, LocalDate endDate, List<TemporalTriggerRunner.DayOfWeek> daysOfWeek, TemporalTriggerRunner.MonthlyRunOn monthlyRunOn, ScenarioTriggerReference candidateTriggerReference, String timezone) {
            this.frequency = Objects.requireNonNull(frequency, "frequency is mandatory");
            this.startingFrom = Objects.requireNonNull(startingFrom, "startingFrom is mandatory");
            this.endDate = endDate;
            this.daysOfWeek = daysOfWeek;
            this.monthlyRunOn = monthlyRunOn;
            this.candidateTriggerReference = candidateTriggerReference;
            this.timezone = StringUtils.isBlank(timezone) ? "SERVER" : timezone;
        }

        /**
         * False when no candidate reference was given, so no active trigger is then excluded.
         */
        public boolean isCandidate(ActiveTrigger activeTrigger) {
            return candidateTriggerReference != null && candidateTriggerReference.matches(activeTrigger);
        }
    }

    /**
     * Each supported size divides 1440 exactly, so the periods tile the day with none left
     * partial.
     */
    private static final List<Integer> SUPPORTED_TRIGGER_SCHEDULE_PERIOD_MINUTES_DURATIONS = List.of(15, 30, 60);

    /**
     * Returns the aggregated same-day schedule load of the active temporal triggers, excluding the candidate, per
     * fixed-size period of the day. Throws if the period duration is not one of the supported durations.
     */
    public List<TriggerSchedulePeriodLoad> getActiveTriggerScheduleOverview(CandidateTriggerParams candidateTriggerParams, int triggerSchedulePeriodMinutesDuration) {
        if (!SUPPORTED_TRIGGER_SCHEDULE_PERIOD_MINUTES_DURATIONS.contains(triggerSchedulePeriodMinutesDuration)) {
            throw new IllegalArgumentException("triggerSchedulePeriodMinutesDuration must be one of 15, 30, or 60");
        }

        // Build one accumulator per fixed period in the day, so each occurrence can be
        // added with direct period updates.
        int[] periodCounts = new int[MINUTES_PER_DAY / triggerSchedulePeriodMinutesDuration];

        // The candidate trigger is identified explicitly and left out of the load.
        for (ActiveTrigger at : thread.getActiveTriggers()) {

            // Only temporal triggers participate in this overview.
            if (!TemporalTriggerRunner.META.getType().equals(at.trigger.getType()) || candidateTriggerParams.isCandidate(at)) {
                continue;
            }
            // Triggers whose params fail to parse, or that yield no same-day occurrences, add
            // nothing.
            int[] occurrences = getOccurrenceTimesForScheduleOverview(candidateTriggerParams, at);
            if (occurrences.length == 0) {
                continue;
            }

            // A zero duration is clamped to 1 minute in `addMatchingPeriodCounts`, so each
            // occurrence counts only in the period containing its start minute.
            int duration = 0; // TODO add duration setting
            addMatchingPeriodCounts(periodCounts, occurrences, duration, triggerSchedulePeriodMinutesDuration);
        }

        // Example: with 30-minute periods there are 48 entries, and index 3 reports minutes = 90.
        List<TriggerSchedulePeriodLoad> result = Lists.newArrayListWithCapacity(periodCounts.length);
        for (int periodIndex = 0; periodIndex < periodCounts.length; periodIndex++) {
            TriggerSchedulePeriodLoad period = new TriggerSchedulePeriodLoad();
            period.minutes = periodIndex * triggerSchedulePeriodMinutesDuration;
            period.count = periodCounts[periodIndex];
            result.add(period);
        }
        return result;
    }

    /**
     * Parses one active temporal trigger for schedule overview and returns its
     * same-day occurrence minutes. The candidate trigger should already have been
     * filtered out before calling this method.
     */
    private int[] getOccurrenceTimesForScheduleOverview(CandidateTriggerParams candidateTriggerParams, ActiveTrigger activeTrigger) {
        // Runtime failures in parsing or schedule computation are logged and turned into an empty
        // result, so one malformed trigger cannot fail the whole overview.
        try {
            TemporalTriggerRunner.TemporalTriggerParams params = activeTrigger.trigger.getParamsAs(TemporalTriggerRunner.TemporalTriggerParams.class);
            TemporalTriggerScheduleUtils.TriggerScheduleSpec triggerScheduleSpec = TemporalTriggerScheduleUtils.TriggerScheduleSpec.from(params);
            return TemporalTriggerScheduleUtils.getSameDayOccurrenceTimes(candidateTriggerParams, triggerScheduleSpec);
        } catch (RuntimeException e) {
            logger.errorV(e, "Failed to process trigger for schedule overview (%s), skipping", activeTrigger.id());
            return new int[0];
        }
    }

    /**
     * Adds one to every period an occurrence overlaps. The duration is clamped to 1..1440 minutes,
     * and starts are wrapped into the day with `floorMod`, so -30 becomes 1410. `periodCounts`
     * must have 1440 / `triggerSchedulePeriodMinutesDuration` entries, or the index loops overrun
     * or miss periods.
     */
    static void addMatchingPeriodCounts(int[] periodCounts, int[] occurrences, int occurrencesDuration, int triggerSchedulePeriodMinutesDuration) {
        if (occurrences == null || occurrences.length == 0) {
            return;
        }

        int periodDuration = triggerSchedulePeriodMinutesDuration;
        int periodCount = periodCounts.length;
        int effectiveDuration = Math.max(1, Math.min(occurrencesDuration, MINUTES_PER_DAY));

        for (int occurrenceStart : occurrences) {
            int normalizedOccurrenceStart = Math.floorMod(occurrenceStart, MINUTES_PER_DAY);
            // An occurrence lasting the whole day touches every period exactly once.
            if (effectiveDuration >= MINUTES_PER_DAY) {
                for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
                    periodCounts[periodIndex]++;
                }
                continue;
            }

            int occurrenceEndExclusive = normalizedOccurrenceStart + effectiveDuration;
            int firstPeriodIndex = normalizedOccurrenceStart / periodDuration;
            // Example: 15-minute periods, start 125, duration 1. The end is 126, so both the first
            // and last index are 8 and only period 8 is incremented.
            if (occurrenceEndExclusive <= MINUTES_PER_DAY) {
                int lastPeriodIndex = (occurrenceEndExclusive - 1) / periodDuration;
                for (int periodIndex = firstPeriodIndex; periodIndex <= lastPeriodIndex; periodIndex++) {
                    periodCounts[periodIndex]++;
                }
                continue;
            }

            // Occurrence spans midnight: fill up to the end of the day, then wrap to the start
            for (int periodIndex = firstPeriodIndex; periodIndex < periodCount; periodIndex++) {
                periodCounts[periodIndex]++;
            }
            // Example: 60-minute periods, start 1410, duration 90. The end is 1500, so period 23
            // is filled, the wrapped end is 60, and (60 - 1) / 60 = 0 means period 0 is
            // incremented too.
            int wrappedEndExclusive = occurrenceEndExclusive - MINUTES_PER_DAY;
            int wrappedLastPeriodIndex = (wrappedEndExclusive - 1) / periodDuration;
            for (int periodIndex = 0; periodIndex <= wrappedLastPeriodIndex; periodIndex++) {
                periodCounts[periodIndex]++;
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenarios.trigger.service");
}
