package com.daltetra.dip.datasets.consistency;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Checks that a dataset is consistent (settings, schema, data). Findings are added to a result.
 */
public interface DatasetConsistencyChecker {

    /**
     * What to check. The schema is checked against the actual data only if consistencyWithData is
     * set.
     */
    public static class DatasetConsistencyCheckRequest {
        public boolean forceRecheck;
        public boolean consistencyWithData;

        public DatasetConsistencyCheckRequest() {
        }

        public DatasetConsistencyCheckRequest(boolean forceRecheck, boolean consistencyWithData) {
            this.forceRecheck = forceRecheck;
            this.consistencyWithData = consistencyWithData;
        }
    }

    public static class DatasetConsistencyCheckResult extends InfoMessage.InfoMessages {
    }

    /** Checks that need no access to the data */
    void cheapCheck(DatasetConsistencyCheckRequest request, DatasetConsistencyCheckResult result) throws Exception;

    /** Checks that may read the data */
    void expensiveCheck(DatasetConsistencyCheckRequest request, DatasetConsistencyCheckResult result) throws Exception;
}
