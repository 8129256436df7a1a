/*
 * Contract for any type that supplies a single filter description through one getter.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;

public interface WithPostFilter {

    FilterDesc getPostFilter();

}
