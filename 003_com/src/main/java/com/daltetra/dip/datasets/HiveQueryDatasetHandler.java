package com.daltetra.dip.datasets;

/**
 * Dataset handlers that can provide resolved Hive names.
 */
public interface HiveQueryDatasetHandler extends DatasetHandler {
    /**
     * Returns the Hive schema name; callers pass whether a database may be added.
     */
    String getResolvedHiveSchema(boolean canAddHiveDatabase);
}
