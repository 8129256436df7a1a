/*
 * Holds the settings of one scenario reporter: id, name, description, an active flag, an
 * integration hook for messaging, an optional run condition, variables code and a phase. Values
 * are set through chained with-methods or directly on the public fields and read back through
 * getters, and no method checks or derives anything.
 */
package com.daltetra.dip.scheduler.reports;

import com.daltetra.dip.integrations.IntegrationHook;

public class ScenarioReporter {

    /**
     * Two-valued phase that no getter or with-method touches, so it is read and written only
     * through the public phase field.
     */
    public enum Phase {
        START, END;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }

    public IntegrationHook getMessaging() {
        return messaging;
    }

    public boolean isRunConditionEnabled() {
        return runConditionEnabled;
    }

    public String getRunCondition() {
        return runCondition;
    }

    public String getVariablesCode() {
        return variablesCode;
    }

    /**
     * Each with-method assigns its field and returns this same instance, so calls chain, as in new
     * ScenarioReporter().withId(a).withName(b).
     */
    public ScenarioReporter withId(String id) {
        this.id = id;
        return this;
    }

    public ScenarioReporter withName(String name) {
        this.name = name;
        return this;
    }

    public ScenarioReporter withActive(boolean active) {
        this.active = active;
        return this;
    }

    public ScenarioReporter withDescription(String description) {
        this.description = description;
        return this;
    }

    public ScenarioReporter withMessaging(IntegrationHook messaging) {
        this.messaging = messaging;
        return this;
    }

    public boolean active;
    public IntegrationHook messaging;
    public String id;
    public String name;
    public String description;
    /**
     * The run condition, its flag and the variables code have getters but no with-method, so they
     * are set only through these public fields.
     */
    public boolean runConditionEnabled;
    public String runCondition;
    public Phase phase;
    public String variablesCode;
}
