package com.daltetra.dip.analysis.model.prediction.assertions;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * Helper class to store a filter and its hash
 */
public class AssertionFilterHash {
    public FilterDesc filter;
    public String filterId;

    /**
     * Both values are stored as given. Nothing here checks that filterId belongs to filter.
     */
    public AssertionFilterHash(FilterDesc filter, String filterId) {
        this.filter = filter;
        this.filterId = filterId;
    }
}
