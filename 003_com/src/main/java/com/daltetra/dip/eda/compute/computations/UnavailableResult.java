/*
 * Base for results that carry no data: it reports itself as unavailable, with no warnings, no
 * errors and no failed result, and subclasses such as FailedResult override what differs.
 */
package com.daltetra.dip.eda.compute.computations;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class UnavailableResult extends ComputationResult {
	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public FailedResult getFirstFailedResult() {
		return null;
	}

	public static UnavailableResult notComputed() {
		// Builds a new instance on each call.
		return new NotComputedResult();
	}

	@Override
	public List<String> collectWarnings() {
		return ImmutableList.of(); // there are no warnings on this object
	}

	@Override
	public Collection<String> collectErrors() {
		return Collections.emptyList();
	}
	
}
