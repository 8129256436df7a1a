/*
 * Ranks monitoring statuses by a numeric severity and picks the most severe one, from either a
 * varargs array or a collection.
 */
package com.daltetra.dip.mira;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collection;
import java.util.List;

@UIModel
public enum AgentMonitoringStatus {
	NO_STATUS(-1),
	HEALTHY(0),
	WARNING(1),
	ERROR(2);
	
	public final int severity;
	
	private AgentMonitoringStatus(int severity) {
		this.severity = severity;
	}
	
	public static AgentMonitoringStatus worstStatus(AgentMonitoringStatus... statuses) {
		return worstStatus(List.of(statuses));
	}
	
	public static AgentMonitoringStatus worstStatus(Collection<AgentMonitoringStatus> statuses) {
		// Starting at NO_STATUS (-1) makes an empty input return NO_STATUS. For HEALTHY (0) and
		// ERROR (2) the result is ERROR.
		AgentMonitoringStatus worstStatus = NO_STATUS;
		for (var status : statuses) {
			if (status.severity > worstStatus.severity) {
				worstStatus = status;
			}
		}
		return worstStatus;
	}
}
