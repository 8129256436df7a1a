/*
 * Named set of Hive properties; deepCopy builds a new instance whose conf is conf.deepCopy()
 * rather than the same reference.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.ClusterPropertyList;

public class HiveExecutionConfig {

	public static final String DEFAULT_CONFIG_NAME = "default";

	public String name;
		
	public ClusterPropertyList conf = new ClusterPropertyList();

	public HiveExecutionConfig deepCopy() {
		HiveExecutionConfig copy = new HiveExecutionConfig();
		copy.name = name;
		copy.conf = conf.deepCopy();
		return copy;
	}

}
