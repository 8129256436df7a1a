/*
 * Fully qualified table reference of project, dataset and table ids, printed as JSON through Gson.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class TableReference {
    public String projectId;
    public String datasetId;
    public String tableId;

    /**
     * Sets all three ids as given, with no checks, so any of them may be null.
     */
    public static TableReference of(String projectId, String datasetId, String tableId) {
        TableReference tableReference = new TableReference();
        tableReference.projectId = projectId;
        tableReference.datasetId = datasetId;
        tableReference.tableId = tableId;
        return tableReference;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
