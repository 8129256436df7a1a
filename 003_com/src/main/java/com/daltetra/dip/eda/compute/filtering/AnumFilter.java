/*
 * A filter on one column that lists a set of string values; the constructor stores the set it is
 * given.
 */
package com.daltetra.dip.eda.compute.filtering;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.util.Set;

public class AnumFilter extends Filter {
    
    public String column;
    
    public Set<String> values;

    private AnumFilter() {

    }
    
    public AnumFilter(String column, Set<String> values) {
        this.column = column;
        this.values = values;
    }
    
    @Override
    public void trimColumnNamePrefix(String prefix) {
        // Strips the prefix only when it is present: prefix "t." turns "t.price" into "price",
        // while "price" stays unchanged.
        if (column.startsWith(prefix)) {
            column = column.substring(prefix.length());
        }
    }
    
    @VisibleForTesting
    public static AnumFilter single(String column, String value) {
        // Builds a mutable one-element HashSet; the name stays null because the constructor calls
        // the no-argument Filter constructor.
        return new AnumFilter(column, Sets.newHashSet(value));
    }

}
