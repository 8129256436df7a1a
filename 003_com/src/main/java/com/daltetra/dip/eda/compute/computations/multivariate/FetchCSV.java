package com.daltetra.dip.eda.compute.computations.multivariate;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;

import java.util.Collections;
import java.util.List;

/**
 * Multivariate computation over the given columns. Its result is not held in memory: it names a
 * data stream from which the values are read as CSV.
 */
public class FetchCSV extends Computation.MultivariateComputation {

    public static final String TYPE = "fetch_csv";

    public FetchCSV(List<String> columns) {
        this.columns = columns;
    }

    private FetchCSV() {}

    public static class FetchCSVResult extends AvailableResult {
        public ComputationResultDataStreamer.DataStreamId dataStreamId;

        @Override
        public List<ComputationResultDataStreamer.DataStreamId> getDataStreamIds() {
            return Collections.singletonList(dataStreamId);
        }
    }
}
