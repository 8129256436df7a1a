/*
 * Mutable record of one scenario run fired by a trigger, carrying the project, scenario, trigger,
 * run id, timestamp, state, cancelled flag, JSON parameters and auth context. Every with* setter
 * assigns its field and returns the same instance, so setters can be chained after either
 * constructor.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class TriggerFire {

    /**
     * Metadata of a triggered scenario run.
     * @see Trigger
     */
    public TriggerFire(){}
    /**
     * Copies each field except triggerAuthCtx and executedFromExternal. The params reference is
     * assigned, not cloned, so withParam on either instance changes both.
     */
    public TriggerFire(TriggerFire triggerFire){
        projectKey = triggerFire.getProjectKey();
        scenarioId = triggerFire.getScenarioId();
        trigger = triggerFire.getTrigger();
        runId = triggerFire.getRunId();
        timestamp = triggerFire.getTimestamp();
        triggerState = triggerFire.getTriggerState();
        cancelled = triggerFire.isCancelled();
        params = triggerFire.getParams();
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getRunId() {
        return runId;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getTriggerState() {
        return triggerState;
    }

    public JsonObject getParams(){
        return params;
    }

    public TriggerFire withProjectKey(String projectKey) {
        this.projectKey = projectKey;
        return this;
    }

    public TriggerFire withScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
        return this;
    }

    public TriggerFire withRunId(String runId) {
        this.runId = runId;
        return this;
    }

    /**
     * Takes both the id and the project key from the scenario; a null scenario throws
     * NullPointerException.
     */
    public TriggerFire withScenario(Scenario scenario) {
        this.scenarioId = scenario.getId();
        this.projectKey = scenario.getProjectKey();
        return this;
    }

    public TriggerFire withTrigger(Trigger trigger) {
        this.trigger = trigger;
        return this;
    }

    public TriggerFire withTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public TriggerFire withCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    public TriggerFire withTriggerState(String triggerState) {
        this.triggerState = triggerState;
        return this;
    }

    public TriggerFire withParams(JsonObject params){
        this.params = params;
        return this;
    }

    /**
     * Gson turns the value into a JSON tree, and JsonObject.add replaces any earlier entry with
     * the same key. If withParams(null) was called earlier, this throws NullPointerException.
     */
    public TriggerFire withParam(String key, Object value){
        params.add(key, new Gson().toJsonTree(value));
        return this;
    }

    public TriggerFire withTriggerAuthCtx(DSSAuthCtx triggerAuthCtx){
        this.triggerAuthCtx = triggerAuthCtx;
        return this;
    }

    public String projectKey;
    public String scenarioId;
    public Trigger trigger;

    public String runId;
    public long timestamp;
    public String triggerState;
    public boolean cancelled;
    /**
     * Starts as an empty object, so withParam works without a prior withParams call.
     */
    public JsonObject params = new JsonObject();
    /**
     * If the trigger was created on a node and fired on the scheduler, we cannot access the original scenario run.
     * This boolean will tell which case we're in.
     */
    public transient boolean executedFromExternal = false;
    public DSSAuthCtx triggerAuthCtx;
}
