/*
 * Adds to the dataset handler a Hive connection name and resolved or unresolved Hive table
 * references.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.sql.SQLUtils;

public interface MetastoreAwareDatasetHandler extends DatasetHandler {

	public String getDSSConnectionForHive();
		
	SQLUtils.SQLTable getResolvedHiveTableRef(boolean forNative);
	
	SQLUtils.SQLTable getUnresolvedHiveTableRef();

}
