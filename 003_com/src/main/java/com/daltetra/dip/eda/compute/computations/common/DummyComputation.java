/*
 * Describes a computation with no inputs whose result type carries no fields, built through the
 * public no-argument constructor.
 */
package com.daltetra.dip.eda.compute.computations.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class DummyComputation extends Computation {
	public static final String TYPE = "dummy";

    public DummyComputation() {};
	
    public static class DummyComputationResult extends AvailableResult {

    }
}
