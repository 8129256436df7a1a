/*
 * Describes a multivariate request for the values of a list of columns, and a result holding one
 * double array per series. The result estimates its memory footprint from the total number of
 * doubles it stores.
 */
package com.daltetra.dip.eda.compute.computations.multivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;

import java.util.List;

public class FetchValues extends Computation.MultivariateComputation {

    public static final String TYPE = "fetch_values";

    public FetchValues(List<String> columns) {
        this.columns = columns;
    }

    private FetchValues() {}

    public static class FetchValuesResult extends AvailableResult {
        public List<double[]> series;
        public FetchValuesResult(List<double[]> series) {
            this.series = series;
        }

        private FetchValuesResult(){}

        @Override
        public int getEstimatedMemoryUsageBytes() {
            int nbDoubles = 0;
            for(double[] serie : series){
                nbDoubles += serie.length;
            }
            // This is a fixed 32 bytes plus 8 per double; for series of 3 and 5 values it gives 32
            // + 8 * 8 = 96 bytes.
            return 32 + 8  * nbDoubles;
        }
    }
}
