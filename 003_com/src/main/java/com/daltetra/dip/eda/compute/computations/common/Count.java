/*
 * Describes a plain count that takes no input fields; its result wraps a single long count, set
 * through the public constructor.
 */
package com.daltetra.dip.eda.compute.computations.common;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class Count extends Computation {
	public static final String TYPE = "count";
	
    public static class CountResult extends AvailableResult {
        
    	private CountResult() {}
    	public CountResult(long count) {
    		this.count = count;
    	}
    	public long count;
    }
}
