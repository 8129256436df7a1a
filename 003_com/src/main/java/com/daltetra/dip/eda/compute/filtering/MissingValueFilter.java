/*
 * A filter that names only a column, used for the missing-value group of a binned grouping; prefix
 * trimming strips the prefix only when the column starts with it.
 */
package com.daltetra.dip.eda.compute.filtering;

public class MissingValueFilter extends Filter {
    
    public String column;

    private MissingValueFilter() {
    }
    
    public MissingValueFilter(String column) {
        this.column = column;
    }
    
    @Override
    public void trimColumnNamePrefix(String prefix) {
        if (column.startsWith(prefix)) {
            column = column.substring(prefix.length());
        }
    }

}
