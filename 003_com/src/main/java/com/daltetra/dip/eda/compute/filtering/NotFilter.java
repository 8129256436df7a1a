/*
 * Negation of one wrapped filter, with an optional name; column renaming is forwarded to the inner
 * filter, which is changed in place.
 */
package com.daltetra.dip.eda.compute.filtering;

public class NotFilter extends Filter {

    public Filter filter;

    private NotFilter() {
    }

    public NotFilter(Filter filter) {
        this.filter = filter;
    }
    
    public NotFilter(String name, Filter filter) {
        super(name);
        this.filter = filter;
    }
    
    @Override
    public void trimColumnNamePrefix(String prefix) {
        filter.trimColumnNamePrefix(prefix);
    }

}
