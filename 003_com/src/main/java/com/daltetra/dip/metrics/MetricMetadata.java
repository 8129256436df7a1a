/*
 * Mutable name, full name and format strings for a metric, with getters and with-setters that
 * change this instance and return it for chaining.
 */
package com.daltetra.dip.metrics;

public class MetricMetadata {
	public String name;
	public String fullName;
	public String format;
	
	public MetricMetadata() {}
	
	/**
	 * Copies all three fields, so later setter calls on the copy leave the source unchanged;
	 * passing null throws NullPointerException.
	 */
	public MetricMetadata(MetricMetadata from) {
		this.name = from.name;
		this.fullName = from.fullName;
		this.format = from.format;
	}
	
	public String getName() {
		return name;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public String getFormat() {
		return format;
	}
	
	public MetricMetadata withName(String name) {
		this.name = name;
		return this;
	}
	
	public MetricMetadata withFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}
	
	public MetricMetadata withFormat(String format) {
		this.format = format;
		return this;
	}
	
}
