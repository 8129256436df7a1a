/*
 * Reports a failed scenario run with project key, scenario id, scenario name and a message. The
 * severity is always ERROR, and the readable text links to the scenario runs through
 * markup.scenarioRuns.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

public class ScenarioRunFailedCheckLogsEvent extends BackendEvent implements UserEvent, ProjectEvent,
    EventWithSeverity, EventWithHumanReadableString {

    public static final String NAME = "scenario-run-failed-check-logs";

    @Override
    public String getName() {
        return NAME;
    }

    public final String projectKey;
    public final String scenarioId;
    public final String scenarioName;
    public final String message;

    public ScenarioRunFailedCheckLogsEvent(String projectKey, String scenarioId, String scenarioName, String message) {
        this.projectKey = projectKey;
        this.scenarioId = scenarioId;
        this.scenarioName = scenarioName;
        this.message = message;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getUserLogin() {
        // No user is tied to this event, so the login returned is null.
        return null;
    }

    @Override
    public EventSeverity getSeverity() {
        return EventSeverity.ERROR;
    }

    @Override
    public String toHumanReadableString(MarkupFormatter markup) {
        // Only the scenario link appears; the message field is left out of the text.
        return String.format("Scenario %s failed.", markup.scenarioRuns(projectKey, scenarioId, scenarioName));
    }

    @Override
    public boolean isDiscardableForOtherUsers() {
        return true;
    }

}
