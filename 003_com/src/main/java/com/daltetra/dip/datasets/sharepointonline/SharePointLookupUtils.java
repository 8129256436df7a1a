/*
 * Classifies Graph column definitions as lookup columns, meaning a lookup with a non-blank list id
 * or any person-or-group column, and reports whether such a column allows several values. Each
 * check returns false for a null definition.
 */
package com.daltetra.dip.datasets.sharepointonline;

import com.daltetra.dss.shadelibazure.com.microsoft.graph.models.ColumnDefinition;

import org.apache.commons.lang.StringUtils;

final class SharePointLookupUtils {

    private SharePointLookupUtils() {
        // static utility class, not instantiable
    }

    static boolean isLookupColumn(ColumnDefinition columnDefinition) {
        return isCustomLookupColumn(columnDefinition) || isPersonOrGroupColumn(columnDefinition);
    }

    static boolean isMultiValueLookupColumn(ColumnDefinition columnDefinition) {
        if(columnDefinition == null) {
            return false;
        }
        // Lookup settings are checked first, so when both are set the lookup flag decides; a
        // lookup with a blank list id still answers here though isLookupColumn rejects it.
        if(columnDefinition.lookup != null) {
            return columnDefinition.lookup.allowMultipleValues;
        }
        if(columnDefinition.personOrGroup != null) {
            return columnDefinition.personOrGroup.allowMultipleSelection;
        }
        return false;
    }

    static boolean isPersonOrGroupColumn(ColumnDefinition columnDefinition) {
        return columnDefinition != null && columnDefinition.personOrGroup != null;
    }

    static boolean isCustomLookupColumn(ColumnDefinition columnDefinition) {
        return columnDefinition != null && columnDefinition.lookup != null && StringUtils.isNotBlank(columnDefinition.lookup.listId);
    }
}
