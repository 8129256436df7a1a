/*
 * Records who made a change and in which revision and action, built by combining a stored history
 * revision with the action context active on the current call.
 */
package com.daltetra.gh.core.models.commons;

import com.daltetra.gh.core.context.GovernActionContext;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.history.HistoryRevision;

import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class InfoRevision {
	public long timestamp; // timestamp of the history revision this was built from
	public @Nullable String user;
	public long revisionId;
	
	public long actionId;
	public ActionType actionType;
	public long actionTimestamp; // action start of the current context in epoch millis, 0 if unset

	/**
	 * Copies user, timestamp, action id and revision id from the history revision, while action
	 * type and action start come from the current GovernActionContext, so the result mixes both
	 * sources.
	 */
	public static InfoRevision buildFromHistoryRevision(HistoryRevision historyRevision) {
		GovernActionContext.ContextContainer ghContext = GovernActionContext.getContext();

		InfoRevision infoRevision = new InfoRevision();
		infoRevision.user = historyRevision.user;
		infoRevision.timestamp = historyRevision.timestamp;
		infoRevision.actionId = historyRevision.actionId;
		infoRevision.revisionId = historyRevision.id;
		infoRevision.actionType = ghContext.actionType;
		// A null action start becomes 0; otherwise it is converted through toInstant to epoch
		// milliseconds, for example an instant 1.5 seconds after the epoch gives 1500.
		infoRevision.actionTimestamp = Optional.ofNullable(ghContext.actionStart).map(ts -> ts.toInstant().toEpochMilli()).orElse(0L);
		return infoRevision;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		InfoRevision that = (InfoRevision) o;
		// Compares all six fields, with user compared null-safely.
		return timestamp == that.timestamp && revisionId == that.revisionId && actionId == that.actionId && actionTimestamp == that.actionTimestamp && Objects.equals(user, that.user) && actionType == that.actionType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, user, revisionId, actionId, actionType, actionTimestamp);
	}
}
