/*
 * A query to validate: user and init query text, three flags that default to false, and extra Hive
 * configuration entries that start empty. The constructor takes the user query first.
 */
package com.daltetra.hproxy.model.hive;

import java.util.ArrayList;
import java.util.List;

public class ValidationQuery {

	public String initQuery = "";
	public String userQuery = "";
	public boolean onlyCheckInsertOverwrites = false;
	public boolean useGlobalMetastore = false;
	public boolean isExplainPlan = false;
	public List<HiveConfEntry> extraConf = new ArrayList<HiveConfEntry>();
	
	public ValidationQuery(String user, String init) {
		this.userQuery = user;
		this.initQuery = init;
	}
}
