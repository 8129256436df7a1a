/*
 * Reports a change in the desired state of a continuous activity, built from an auth context and a
 * persisted state record. The activity id is the record's recipe id, and the initiator is the user
 * tied to the auth context. A description joins the recipe id and type. Rendering turns the state
 * into a started or stopped sentence around a continuous-activity link.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.MarkupFormatter;

public class ContinuousActivityStateChangedEvent extends BackendEvent implements UserEvent, ProjectEvent, EventWithHumanReadableString {

	public static final String NAME = "continuous-activity-state-change";

	/**
	 * Copies NAME into an instance field, so each instance carries the name alongside its other
	 * public fields.
	 */
	public final String name = NAME;
	public final String projectKey;
	public final String continuousActivityId;
	public final String initiator;
	public final ContinuousActivitiesPersistentStateDAO.DesiredState state;
	public final String humanReadableJobDesc;
	/**
	 * The constructor never sets this field, so it stays null after construction.
	 */
	public String initiatorDisplayName;

	public ContinuousActivityStateChangedEvent(AuthCtx authCtx, ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState def) {
		this.projectKey = def.projectKey;
		this.continuousActivityId = def.recipeId;
		this.initiator = authCtx.getAssociatedDSSUser();
		this.state = def.desiredState;
		// For recipe id "compute_x" and type "python" this yields "compute_x(python)", with no
		// space before the parenthesis.
		this.humanReadableJobDesc = def.recipeId + "(" + def.recipeType + ")";
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getProjectKey() {
		return projectKey;
	}

	@Override
	public String getUserLogin() {
		return initiator;
	}

	@Override
	public String toHumanReadableString(MarkupFormatter markup) {
	    String jobMsg = markup.continuousActivity(projectKey, continuousActivityId, humanReadableJobDesc);
		// Only STARTED and STOPPED return a sentence. Any other value falls through to the Error
		// below, and a null state throws NullPointerException at the switch.
		switch (state) {
		case STARTED: return "Continuous activity " + jobMsg + " started";
		case STOPPED: return "Continuous activity " + jobMsg + " stopped";
		}
		throw new Error("unreachable");
	}
}
