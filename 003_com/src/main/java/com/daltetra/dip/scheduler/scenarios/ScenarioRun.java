/*
 * Holds the state of one scenario execution: timing, the trigger fire, the run-as user, variables,
 * reporter states, clusters used and the final report item. The with methods change the object and
 * return it for chaining. getCurrentOutcome prefers the final result over the in-progress outcome.
 * As a ticket payload, the run installs itself in the shared ScenarioRunContext while a ticket
 * context is open and puts the previous run back on close.
 */
package com.daltetra.dip.scheduler.scenarios;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.ContextAwareTicketPayload;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

public class ScenarioRun extends ScenarioRunKey implements ContextAwareTicketPayload {
    private static final Logger logger = Logger.getLogger("dku.scenario.run");

    public static class ReporterState {
        public String reporterName;
        public String messagingType;
        public boolean activated;
        public SerializedError error;
        public InfoMessage.InfoMessages messages;
        public long started;
        public long ended;
    }
    public long start;
    public TriggerFire trigger;
    public long end;
    public ReportItem result;
    /**
     * This outcome is transient, and once result has an outcome, that outcome wins in
     * getCurrentOutcome.
     */
    public transient ReportItem.Outcome currentOutcome;

    public DSSAuthCtx runAsUser;
    public JsonObject variables = new JsonObject();
    public List<ReporterState> reportersStates = new ArrayList<>();
    public List<SimpleKeyValue> clustersUsed = Lists.newArrayList();
    public transient String clusterIdOverride;
    public transient String k8sClusterIdOverride;
    public @Nullable String bundleId;
    public boolean markedAsTest;

    public transient Map<String, Object> stepRunOutputs = Maps.newHashMap();

    public ScenarioRun() {}

    /**
     * Passes src to the parent constructor and shares the trigger, result and user references.
     * Variables are deep-copied so the copy's edits leave the source alone. Reporter states,
     * clusters, bundle id and test flag keep their defaults.
     */
    public ScenarioRun(ScenarioRun src) {
        super(src);
        this.start = src.getStart();
        this.trigger = src.getTrigger();
        this.end = src.getEnd();
        this.result = src.getResult();
        this.runAsUser = src.getRunAsUser();
        this.variables = (JsonObject) JSON.deepCopy(src.getVariables());
    }

    @Override
    public AutoCloseable openTicketContext() {
        return new AutoCloseable() {
            private final ScenarioRun previousScenarioRun;
            private final AutoCloseable currentScenarioRunLogContext;
            // Initializers run in declaration order, so this field is set before the instance
            // block below reads it.
            private ScenarioRunContext scenarioRunContext = SpringUtils.getBean(ScenarioRunContext.class);

            {
                // The run already in the context, which may be null, is saved so close can restore
                // it; this lets ticket contexts nest.
                previousScenarioRun = scenarioRunContext.getScenarioRun();
                currentScenarioRunLogContext = scenarioRunContext.setScenarioRun(ScenarioRun.this);
            }

            @Override
            public void close() {
                // A failure closing the log context is only logged, so the previous run is still
                // restored.
                if (currentScenarioRunLogContext != null) {
                    try {
                        currentScenarioRunLogContext.close();
                    } catch (Exception e) {
                        logger.warn("Failed to clear log context", e);
                    }
                }
                scenarioRunContext.setScenarioRun(previousScenarioRun);
            }
        };
    }

    public TriggerFire getTrigger() {
        return trigger;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public ReportItem getResult() {
        return result;
    }

    public DSSAuthCtx getRunAsUser() {
        return runAsUser;
    }

    public JsonObject getVariables() {
        return variables;
    }

    public Map<String, Object> getStepRunOutputs() {
        // Returns a shallow copy: callers cannot change the map through it, but the output objects
        // are shared.
        return Maps.newHashMap(stepRunOutputs);
    }

    public ReportItem.Outcome getCurrentOutcome() {
        // Before a result with an outcome exists, the value from withCurrentOutcome is used;
        // otherwise null is returned.
        if (result != null && result.getOutcome() != null) {
            return result.getOutcome();
        } else if (currentOutcome != null) {
            return currentOutcome;
        } else {
            return null;
        }
    }

    public boolean isMarkedAsTest() {
        return markedAsTest;
    }

    public ScenarioRun withTrigger(TriggerFire fire) {
        trigger = fire;
        return this;
    }

    public ScenarioRun withStart(long start) {
        this.start = start;
        return this;
    }

    public ScenarioRun withEnd(long end) {
        this.end = end;
        return this;
    }

    public ScenarioRun withResult(ReportItem result) {
        this.result = result;
        return this;
    }

    public ScenarioRun withRunAsUser(DSSAuthCtx runAsUser) {
        this.runAsUser = runAsUser;
        return this;
    }

    public ScenarioRun withVariables(JsonObject variables) {
        this.variables = variables;
        return this;
    }

    public ScenarioRun withStringVariable(String key, String value) {
        this.variables.addProperty(key, value);
        return this;
    }

    public ScenarioRun withStepRunOutput(StepRun stepRun, Object output) {
        // A second output for the same step run id replaces the first one.
        stepRunOutputs.put(stepRun.getRunId(), output);
        return this;
    }

    public ScenarioRun withCurrentOutcome(ReportItem.Outcome outcome) {
        this.currentOutcome = outcome;
        return this;
    }

    public ScenarioRun withBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public ScenarioRun withMarkedAsTest(boolean markedAsTest) {
        this.markedAsTest = markedAsTest;
        return this;
    }

    /**
     * Cluster access is synchronized on the run and reads return a copy, so one caller can add
     * clusters while another iterates.
     */
    public synchronized List<SimpleKeyValue> getClustersUsed() {
        return Lists.newArrayList(clustersUsed);
    }

    public synchronized void addClusterUsed(SimpleKeyValue clusterUsed) {
        clustersUsed.add(clusterUsed);
    }

    public synchronized void removeClustersUsed(List<SimpleKeyValue> toRemove) {
        // Removes every entry equal to any element of toRemove, including repeated entries.
        clustersUsed.removeAll(toRemove);
    }
}
