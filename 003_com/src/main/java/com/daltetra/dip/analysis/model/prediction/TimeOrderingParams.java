/*
 * Holds the time-ordering settings for training data: on or off, direction and time column.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Objects;

public class TimeOrderingParams {

	/**
	 * Off by default; it is reached only through isTimeOrderingEnabled and setTimeOrderingEnabled.
	 */
	private boolean enabled = false;
	public boolean ascending = true;
	public String timeVariable;

	public boolean isTimeOrderingEnabled() {
		return enabled;
	}

	public void setTimeOrderingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof TimeOrderingParams))
			return false;
		TimeOrderingParams time = (TimeOrderingParams) o;
		// Objects.equals lets two instances with null timeVariable compare equal; hashCode hashes
		// the same three fields.
		return (time.enabled == enabled) && (time.ascending == ascending)
				&& (Objects.equals(time.timeVariable, timeVariable));
	}

	@Override
	public int hashCode() {
		return Objects.hash(enabled, ascending, timeVariable);
	}
}
