/*
 * Response for an add-files request: a map of added entries, and an error left null unless the
 * request failed.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.common.server.SerializedError;
import com.google.common.collect.Maps;

import java.util.Map;

public class DkuSparkAddFilesResponse {
	public Map<String, String> added = Maps.newHashMap();
	public SerializedError error = null;
}
