/*
 * Mutable holder for a list of checks, a run-on-build flag that starts false, and the displayed
 * checks state.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.metrics.checks.Check;
import com.google.common.collect.Lists;

import java.util.List;

public class ChecksSet {
	public boolean runOnBuild = false;
	public List<Check> checks = Lists.newArrayList();
	public DisplayedChecksSet displayedState = new DisplayedChecksSet();

	public List<Check> getChecks() {
		return checks;
	}

	/**
	 * Keeps the passed list reference itself and returns this for chaining.
	 */
	public ChecksSet withChecks(List<Check> checks) {
		this.checks = checks;
		return this;
	}

}
