package com.daltetra.hproxy.model.hive;

/**
 * One Hive configuration setting (key and value) sent with a query to the Hadoop proxy.
 */
public class HiveConfEntry {
	public String key;
	public String value;

	public HiveConfEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
