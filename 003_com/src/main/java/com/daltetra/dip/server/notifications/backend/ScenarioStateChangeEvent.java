/*
 * Describes a change in the state of a scenario run as a backend event. It carries the project,
 * scenario and run identifiers, the set of users who started the run, and an optional map of extra
 * data. The state decides both the severity reported to consumers and the sentence built for
 * display, in which the scenario and the user are rendered through a MarkupFormatter. The shorter
 * constructors delegate to the full one, supplying an empty extra-data map or wrapping a single
 * initiator in a one-element set.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.MarkupFormatter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ScenarioStateChangeEvent extends BackendEvent implements UsersEvent, UserEvent, ProjectEvent, EventWithSeverity, EventWithHumanReadableString {
	public static final String NAME = "scenario-state-change";

	public static enum State {
		NOT_STARTED,
		RUNNING,
		DONE,
		DONE_WITH_WARNING,
		FAILED,
		ABORTED
	}

	public final String projectKey;
	public final String scenarioId;
	public final String scenarioName;
	public final String scenarioRunId;
	public final Set<String> initiators;
	private final Map<String, Object> additionalData;
	public final State state;

	public ScenarioStateChangeEvent(String projectKey, String scenarioId, String scenarioRunId, State state, Set<String> initiators, String scenarioName) {
		// Collections.emptyMap() is immutable, so callers of getAdditionalData must not write into
		// the map of an event built this way.
		this(projectKey, scenarioId, scenarioRunId, state, initiators, scenarioName, Collections.emptyMap());
	}

	public ScenarioStateChangeEvent(String projectKey, String scenarioId, String scenarioRunId, State state, Set<String> initiators, String scenarioName, Map<String, Object> additionalData) {
		this.projectKey = projectKey;
		this.scenarioId = scenarioId;
		this.scenarioName = scenarioName;
		this.scenarioRunId = scenarioRunId;
		this.state = state;
		this.initiators = initiators;
		this.additionalData = additionalData;
	}

	public ScenarioStateChangeEvent(String projectKey, String scenarioId, String scenarioRunId, State state, String initiator, String scenarioName) {
		// Collections.singleton accepts null, so a null initiator gives a non-empty set whose only
		// element is null.
		this(projectKey, scenarioId, scenarioRunId, state, Collections.singleton(initiator), scenarioName);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getProjectKey() {
		return this.projectKey;
	}

	@Override
	public String getUserLogin() {
		// An empty set gives null. With several initiators, the login returned is whichever the
		// set's iterator yields first, so it depends on the set implementation's order.
		if (this.initiators.isEmpty()) {
			return null;
		} else {
			return this.initiators.iterator().next();
		}
	}

	@Override
	public Collection<String> getUsersLogin() {
		return this.initiators;
	}

	@Override
	public EventSeverity getSeverity() {
		// Failures and aborts map to ERROR, a clean finish to OK, a finish with warnings to
		// WARNING, and the two unfinished states to NEUTRAL.
		switch (state) {
			case FAILED:
			case ABORTED:
				return EventSeverity.ERROR;
			case DONE:
				return EventSeverity.OK;
			case DONE_WITH_WARNING:
				return EventSeverity.WARNING;
			case NOT_STARTED:
			case RUNNING:
				return EventSeverity.NEUTRAL;
		}
		// The switch has a case for every State constant, so this line runs only if a constant is
		// added without a matching case.
		throw new Error("unreachable");
	}

	@Override
	public String toHumanReadableString(MarkupFormatter markup) {
		String scenarioMsg = markup.scenario(this.projectKey, this.scenarioId, this.scenarioName);
		String userLogin = getUserLogin();
		switch (state) {
		case FAILED:
			return "Scenario " + scenarioMsg + " failed";
		case ABORTED:
			return "Scenario " + scenarioMsg + " aborted";
		case DONE:
			return "Scenario " + scenarioMsg + " done";
		case DONE_WITH_WARNING:
			return "Scenario " + scenarioMsg + " done with warnings";
		case NOT_STARTED:
			// NOT_STARTED produces a placeholder string instead of a sentence.
			return "?";
		case RUNNING:
			// Only the RUNNING message names a user. The login is passed as both identifier and
			// display text, and it is null when initiators is empty.
			return "Scenario " + scenarioMsg + " started by " + markup.user(userLogin, userLogin);
		}
		throw new Error("unreachable");
	}

	public Map<String, Object> getAdditionalData() {
		return additionalData;
	}

	@Override
	public boolean isDiscardableForOtherUsers() {
		return true;
	}
}
