/*
 * Holds a probe's display name and level, with fluent setters that return this for chaining.
 */
package com.daltetra.dip.metrics.probes;

public class ProbeMetadata {

	public String name;
	public int level;
	
	public String getName() {
		return name;
	}
	
	public int getLevel() {
		return level;
	}

	public ProbeMetadata withName(String name) {
		this.name = name;
		return this;
	}

	public ProbeMetadata withLevel(int level) {
		this.level = level;
		return this;
	}
	
}
