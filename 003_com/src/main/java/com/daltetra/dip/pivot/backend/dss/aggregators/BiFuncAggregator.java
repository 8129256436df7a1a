/*
 * Combines numeric values per cell with a supplied two-argument function, such as min or max, and
 * starts every cell from a fixed fill value.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.model.Aggregation;

import java.util.function.BiFunction;

public class BiFuncAggregator extends DoubleAggregator {
    private static final String ERROR_MESSAGE = "Cannot min/max non numeric values.";
    BiFunction<Double,Double,Double> biFunction;
    private Double fillValue;

    public BiFuncAggregator(Aggregation req, BiFunction<Double,Double,Double> biFunction, Double fillValue) {
        super(req, "Cannot min/max non numeric values.");
        init(biFunction, fillValue);
    }

    public BiFuncAggregator(Aggregation req, int bins, BiFunction<Double,Double,Double> biFunction, Double fillValue) {
        super(req, bins, "Cannot min/max non numeric values.");
        init(biFunction, fillValue);
    }

    public BiFuncAggregator(Aggregation req, int[] numsBins, BiFunction<Double,Double,Double> biFunction, Double fillValue) {
        super(req, numsBins, "Cannot min/max non numeric values.");
        init(biFunction, fillValue);
    }

    private void init(BiFunction<Double,Double,Double> biFunction, Double fillValue) {
        this.biFunction = biFunction;
        this.fillValue = fillValue;
        // Every output cell starts at fillValue, so a cell that receives no value reports the fill
        // value.
        getOutDT().initDoubleTensor(fillValue);
    }

    @Override
    public void initMerge(int[] axisLengths) {
        super.initMerge(axisLengths);
        // Resets the merge tensor to the same fill value, so merging starts from the same state as
        // the output tensor.
        getMergeDT().initDoubleTensor(fillValue);
    }

    @Override
    public double mergeDoubleValues(double v1, double v2) {
        return biFunction.apply(v1, v2);
    }
}
