/*
 * Describes a request to count distinct values in one column, tagged "count_distinct", together
 * with a result type that carries the count as a long.
 */
package com.daltetra.dip.eda.compute.computations.univariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

public class CountDistinct extends Computation.UnivariateComputation {

    public CountDistinct(String column) {
        this.column = column;
    }
    /**
     * The private no-argument constructor leaves column unset, so callers outside the class must
     * name a column.
     */
    private CountDistinct(){}

    public static final String TYPE = "count_distinct";


    public static class CountDistinctResult extends AvailableResult {
        public long count;

        public CountDistinctResult(long count) {
            this.count = count;
        }

        private CountDistinctResult() {}
    }

}
