/*
 * Pairs a filter definition with a remove-duplicates flag, so that a FilterDesc that only removes
 * duplicates can still be represented. Both directions go through FilterDefinition and carry the
 * distinct flag separately.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

/**
 * A filter together with a "remove duplicates" flag.
 */
public class FilterWithDistinctDefinition {

    public boolean removeDuplicates;
    public FilterDefinition filter;

    public static FilterWithDistinctDefinition toDefinition(FilterDesc filterDesc) {
        // A result is returned when the filter is enabled or distinct. If it is only distinct,
        // filter is null because FilterDefinition.toDefinition returns null when disabled.
        if (filterDesc == null || (!filterDesc.enabled && !filterDesc.distinct)) {
            return null;
        }
        FilterWithDistinctDefinition result = new FilterWithDistinctDefinition();
        result.filter = FilterDefinition.toDefinition(filterDesc);
        result.removeDuplicates = filterDesc.distinct;
        return result;
    }

    public static FilterDesc fromDefinition(FilterWithDistinctDefinition definition) {
        if (definition == null) {
            return new FilterDesc();
        }
        FilterDesc filterDesc = new FilterDesc();
        filterDesc = FilterDefinition.fromDefinition(definition.filter);
        // Set after the conversion, since FilterDefinition.fromDefinition returns a new
        // FilterDesc, including when filter is null.
        filterDesc.distinct = definition.removeDuplicates;
        return filterDesc;
    }
}
