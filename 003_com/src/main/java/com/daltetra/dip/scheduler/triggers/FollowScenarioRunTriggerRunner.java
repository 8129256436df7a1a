/*
 * Polls the latest run of another scenario and fires this scenario's trigger when a run with a new
 * start time has finished with an accepted outcome. META describes the trigger type and builds one
 * runner per scenario and trigger. run() looks up the followed scenario, then compares the stored
 * JSON state (an MD5 of the params plus the start time of the last run seen) with the followed
 * scenario's current last run. A first call, or any change to the params, only records a baseline
 * state and does not fire, so runs that already exist are not replayed.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A trigger that fires when a followed scenario completes.
 *
 */
public class FollowScenarioRunTriggerRunner implements TriggerRunner {
    
    /**
     * Persisted as JSON between calls: paramsHash detects reconfiguration, and lastStart is the
     * start time of the last run seen, or 0 when the followed scenario had no readable run.
     */
    public static class FollowScenarioRunTriggerState {
        public String paramsHash;
        public long lastStart;
        
        FollowScenarioRunTriggerState(String paramsHash, long lastStart) {
            this.paramsHash = paramsHash;
            this.lastStart = lastStart;
        }

        public String getParamsHash() {
            return paramsHash;
        }
        public long getLastStart() {
            return lastStart;
        }   
    }

    /**
     * A blank projectKey means the following scenario's own project, and a null outcomeFilter
     * accepts any outcome; both rules are applied in run().
     */
    public static class FollowScenarioRunTriggerParams implements TriggerParams {
        public String projectKey, scenarioId;
        public ReportItem.Outcome outcomeFilter;

        public String getProjectKey() {
            return projectKey;
        }
        public String getScenarioId() {
            return scenarioId;
        }
        public ReportItem.Outcome getOutcomeFilter() {
            return outcomeFilter;
        }
        public FollowScenarioRunTriggerParams withProjectKey(String projectKey) {
            this.projectKey = projectKey;
            return this;
        }
        public FollowScenarioRunTriggerParams withScenarioId(String scenarioId) {
            this.scenarioId = scenarioId;
            return this;
        }
        public FollowScenarioRunTriggerParams withOutcomeFilter(ReportItem.Outcome outcomeFilter) {
            this.outcomeFilter = outcomeFilter;
            return this;
        }

        
    }

    public static final TriggerMeta META = new TriggerMeta() {
        public Class<? extends TriggerParams> paramsClass() {
            return FollowScenarioRunTriggerParams.class;
        }
        public String getType() {
            return "follow_scenariorun";
        }
        public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
            return new FollowScenarioRunTriggerRunner(scenario, trigger, trigger.getParamsAs(FollowScenarioRunTriggerParams.class));
        }
        public boolean delayIfScenarioAlreadyRuns() {
            return true;
        }
        // For scenarioId "BUILD" and projectKey "P" this gives "When the scenario BUILD in P
        // completes"; a blank project key drops the " in" part.
        public String getDigest(Trigger trigger) {
            FollowScenarioRunTriggerParams triggerParams = trigger.getParamsAs(FollowScenarioRunTriggerParams.class);
            String projectPart = StringUtils.isNotBlank(triggerParams.getProjectKey()) ? (" in " + triggerParams.getProjectKey()) : "";
            return "When the scenario " + triggerParams.getScenarioId() + projectPart + " completes";

        }
        // No time can be predicted, because firing depends on when the other scenario runs.
        public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
            return null;
        }
        public Integer getForcedTriggerLoopDelay(Trigger trigger, String currentState, boolean loopStarting) {
            // When the loop starts, 1 is returned so the first check happens almost at once; later
            // checks wait the trigger's own delay.
            if (loopStarting) {
                // relaunch right now
                return 1;
            } else {
                return trigger.getDelay();
            }
        }
    };

    
    /**
     * The constructor never sets these injected fields, so they must be filled by Spring injection
     * before run() is called.
     */
    @Autowired
    private ScenariosDAO scenariosDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    
    private final FollowScenarioRunTriggerParams params;
    private final Trigger trigger;
    private final Scenario scenario;

    public FollowScenarioRunTriggerRunner(Scenario scenario, Trigger trigger, FollowScenarioRunTriggerParams params) {
        this.trigger = trigger;
        this.params = params;
        this.scenario = scenario;
    }

    public TriggerFire run(ScenariosTriggerService triggerService, AuthCtx authCtx) throws Exception {
        
        // Get scenario to follow
        String otherProjectKey = params.getProjectKey();
        // A blank project key falls back to the project of the scenario that owns this trigger.
        if(StringUtils.isBlank(otherProjectKey)) {
            otherProjectKey = scenario.getProjectKey();
        }
        Scenario scenarioToFollow;
        // Only the scenario lookup runs inside the read transaction, which try-with-resources
        // closes; the run queries below run after it.
        try(Transaction transaction = transactionService.beginRead()) {
            scenarioToFollow = scenariosDAO.getMandatory(otherProjectKey, params.getScenarioId());
        }
        
        try {
            // Get last trigger state
            String stateString = triggerService.getTriggerState(scenario, trigger);
            FollowScenarioRunTriggerState lastState =
                stateString == null ? null : JSON.parse(stateString, FollowScenarioRunTriggerState.class);

            // Hashing the JSON of the params means any change to the project, scenario or outcome
            // filter gives a different hash.
            String newParamsHash = DKUtils.md5Base64(JSON.json(params));
            // This is also true on the first call, when no state has been stored yet.
            boolean paramsChanged = lastState == null || !lastState.paramsHash.equals(newParamsHash);

            String scenarioRunId = jobsDatabaseService.getLastRunId(scenarioToFollow.getProjectKey(), scenarioToFollow.getId());
            // With no run yet, the baseline start is 0, so the first run that later appears has a
            // different start and can fire.
            if(scenarioRunId == null) {
                logger.info("No run exist for the followed scenario");
                if (paramsChanged) {
                    createInitialState(triggerService, newParamsHash, 0);
                }
                return null;
            }
            ScenarioRun scenarioRun = jobsDatabaseService.getSimpleScenarioRun(scenarioToFollow.getProjectKey(), scenarioToFollow.getId(), scenarioRunId);
            if(scenarioRun == null) {
                logger.warn("Unable to retrieve run for max(scenario_run_id)="+scenarioRunId);
                if (paramsChanged) {
                    createInitialState(triggerService, newParamsHash, 0);
                }
                return null;
            }
            
            // A missing result or outcome is taken to mean the run is unfinished; the baseline
            // then stores this run's start, so when that same run finishes its start matches and
            // it does not fire.
            if (scenarioRun.getResult() == null || scenarioRun.getResult().getOutcome() == null) {
                logger.info("Followed scenario still running");
                if (paramsChanged) {
                    createInitialState(triggerService, newParamsHash, scenarioRun.getStart());
                }
                return null;
            }

            // The outcome is compared with ==, which works as an identity check on the enum
            // constant.
            boolean passesOutcomeFilter = params.getOutcomeFilter() == null || scenarioRun.getResult().getOutcome() == params.getOutcomeFilter();
            if (!passesOutcomeFilter) {
                logger.info("Last run of followed scenario had the wrong outcome");
            }

            FollowScenarioRunTriggerState state = new FollowScenarioRunTriggerState(newParamsHash, scenarioRun.getStart());
            // Requiring !paramsChanged also ensures lastState is not null here. Example: stored
            // lastStart 1000, latest run started at 2000 and finished with the filtered outcome,
            // so it fires; with another outcome it returns null and the stored state stays at
            // 1000, so the same run is checked again on each loop.
            boolean stateChanged = !paramsChanged && lastState.lastStart != state.lastStart && passesOutcomeFilter;


            // Even when a finished run matches the filter, a reconfiguration only records this run
            // as the baseline and does not fire.
            if (paramsChanged) {
                TriggerFire triggerFire = new TriggerFire().withProjectKey(scenario.getProjectKey())
                        .withScenarioId(scenario.getId())
                        .withTrigger(trigger);
                triggerFire = triggerFire.withTriggerState(JSON.json(state));
                triggerService.recordState(triggerFire);
                return null;
            } else if (stateChanged) {
                TriggerFire triggerFire = new TriggerFire().withProjectKey(scenario.getProjectKey())
                        .withScenarioId(scenario.getId())
                        .withTrigger(trigger);
                triggerFire = triggerFire.withTriggerState(JSON.json(state));
                // The new state travels with the returned fire instead of being recorded here, and
                // the followed run's result goes along as the JSON param "runResult".
                triggerFire = triggerFire.withParam("runResult", JSON.json(scenarioRun.getResult()));
                return triggerFire;
            } else {
                return null;
            }

        } catch (SQLException e) {
            // Database errors from reading the trigger state or runs are wrapped with a message
            // about the followed run.
            throw new Exception("Could not find the scenario run the trigger is waiting on", e);
        }
    }
    /**
     * Records a state without firing, using the same fire builder as run() but only passing it to
     * recordState.
     */
    private void createInitialState(ScenariosTriggerService triggerService, String paramsHash, long lastStart) throws SQLException {
        TriggerFire triggerFire = new TriggerFire().withProjectKey(scenario.getProjectKey())
                .withScenarioId(scenario.getId())
                .withTrigger(trigger);
        triggerFire = triggerFire.withTriggerState(JSON.json(new FollowScenarioRunTriggerState(paramsHash, lastStart)));
        triggerService.recordState(triggerFire);
    }
    
    private static Logger logger = Logger.getLogger("dip.trigger.follow_scenario");
}
