package com.daltetra.dip.spark;

import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.util.ArrayList;
import java.util.List;

public class SparkOverrideConfig {
	/**
	 * Conf key for keeping a Spark session alive.
	 */
	public static final String KEEP_ALIVE = "spark.dku.keepAlive";
	
	/**
	 * Must name an execution config known to SparkSettings.getByName.
	 */
	public String inheritConf = "default"; // the name of the execution config to inherit from
	
	/**
	 * Overrides applied on top of the inherited config. An empty list means no overrides.
	 */
	public List<SimpleKeyValue> conf = new ArrayList<>();
	
	/**
	 * Returns a new instance on every call, so callers can modify it freely.
	 */
	public static SparkOverrideConfig defaultNotOverriden() {
		return new SparkOverrideConfig();
	}
}
