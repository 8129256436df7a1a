/*
 * Partition whose id() returns the identifier passed to its constructor, not anything set through
 * the superclass.
 */
package com.daltetra.dip.dataflow.jobrunner;

import com.daltetra.dip.partitioning.Partition;

public class FakePartition extends Partition {

	private static final long serialVersionUID = 1L;
	private String identifier;

	public FakePartition(String identifier) {
		super(null);
		this.identifier = identifier;
	}

	@Override
	public String id() {
		return identifier;
	}

}
