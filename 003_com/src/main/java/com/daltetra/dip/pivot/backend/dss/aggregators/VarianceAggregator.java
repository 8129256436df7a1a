/*
 * Computes variance or standard deviation, sample or population, for each pivot cell and for each
 * axis bin. It uses Welford's running mean and sum of squared deviations. The mean is kept in the
 * tensor's own double slot, and the sum of squared deviations is kept in parallel arrays indexed
 * the same way. handle feeds values one at a time. mergeTensorAndAxes then folds source cells into
 * the merged tensor with the pairwise Welford merge, and initMerge must come first to size the
 * merge array. computeAggregation turns a count and squared sum into the final figure, and
 * mergeEnd applies it to every merged cell.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;

import java.io.IOException;

public class VarianceAggregator extends DoubleAggregator{
    private static final String ERROR_MESSAGE = "Cannot compute variance or standard deviation of non numeric values.";
    /**
     * Sum of squared deviations from the mean for each out-tensor cell, indexed by the tensor's
     * flat location.
     */
    private double[] squaredOutDT;
    /**
     * Per axis and per bin sums of squared deviations, parallel to the out tensor's double axes,
     * which hold the matching means.
     */
    private double[][] axeSquaredOutDT;
    /**
     * Squared-deviation sums for the merged tensor; allocated by initMerge.
     */
    private double[] squaredMergeDT;

    private boolean isPopulationAggregation = false;
    private boolean isSTDEV = false;

    /**
     * Partial Welford statistics. count is a double so that it can feed the arithmetic directly
     * and be rebuilt from tensor counts.
     */
    private static class WelfordState{
        double squaredDistanceFromMean;
        double mean;
        double count;

        public WelfordState(double mean,double squaredDistanceFromMean, double count){
            this.mean = mean;
            this.squaredDistanceFromMean = squaredDistanceFromMean;
            this.count = count;
        }
    }

    public VarianceAggregator(Aggregation req) {
        super(req, ERROR_MESSAGE);
        init();
    }

    public VarianceAggregator(Aggregation req, int[] numBins) {
        super(req, numBins, ERROR_MESSAGE);
        init();
    }

    public VarianceAggregator(Aggregation req, int bins) {
        super(req, bins, ERROR_MESSAGE);
        init();
    }

    private void init() {
        // Population functions divide by n, and the others divide by n - 1.
        isPopulationAggregation = (req.function == Aggregation.Function.STDEV_POPULATION || req.function == Aggregation.Function.VARIANCE_POPULATION);
        isSTDEV = (req.function == Aggregation.Function.STDEV || req.function == Aggregation.Function.STDEV_POPULATION);
        squaredOutDT = new double[getOutDT().tensorSize];
        if(getOutDT().getDoubleAxes() != null){
            double[][] axes = getOutDT().getDoubleAxes();
            // Each row is reallocated below to its own axis length, because axes can hold
            // different numbers of bins.
            axeSquaredOutDT = new double[axes.length][axes[0].length];
            for(int i = 0;i < axes.length; i++)
                axeSquaredOutDT[i] = new double[axes[i].length];
        }
    }

    @Override
    protected void handle(double value, int[] coords, boolean fillAxes) throws IOException {
        // NaN and infinite values add nothing to the mean, the count or the squared sum.
        if(Double.isFinite(value)){
            if(fillAxes){
                // The counts are incremented before the update because welfordUpdate divides by
                // the count that already includes the new value.
                getOutDT().incrementAxesNonNullCount(coords);
                for(int i = 0 ;i < getOutDT().numAxes ; i++){
                    // Updates the marginal statistics of bin coords[i] on axis i, with the axis
                    // slot holding the running mean.
                    WelfordState update = welfordUpdate(
                            value,
                            getOutDT().getAxisAsDouble(i, coords[i]),
                            axeSquaredOutDT[i][coords[i]],
                            getOutDT().getAxesNonNullCount(i, coords[i])
                    );
                    getOutDT().setAxisAsDouble(i, coords[i], update.mean);
                    axeSquaredOutDT[i][coords[i]] = update.squaredDistanceFromMean;
                }
            }
            // This must run before the cell update for the same reason as the axis counts: the
            // mean step divides by the new count.
            getOutDT().incrementNonNullCount(coords);
            WelfordState update = welfordUpdate(
                    value,
                    getOutDT().getAsDouble(coords),
                    squaredOutDT[getOutDT().loc(coords)],
                    getOutDT().getNonNullCount(coords)
            );
            getOutDT().setAsDouble(coords, update.mean);
            squaredOutDT[getOutDT().loc(coords)] = update.squaredDistanceFromMean;
        }
        getOutDT().hasNullValues = true;
    }

    @Override
    public void initMerge(int[] axisLengths) {
        super.initMerge(axisLengths);
        // Must be called before mergeTensorAndAxes, which indexes this array by merge-tensor
        // location.
        squaredMergeDT = new double[getMergeDT().tensorSize];
    }

    @Override
    public OtherCategoryProperties<Double> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
        OtherCategoryProperties<Double> otherCategoryProperties = new OtherCategoryProperties<>();
        // Starts from an empty state: merging count 0 with the first real state yields that state
        // unchanged, since the cross term has a factor of zero.
        WelfordState ws = new WelfordState(0.0d, 0.0d, 0.0d);
        for(int x = 0; x < axis.elts.size(); x++) {
            if (axis.elts.get(x).cutoffed) {
                // binIndex is used directly as a flat location into the out tensor and into
                // squaredOutDT.
                int origBin = axis.elts.get(x).binIndex;
                ws = welfordMerge(ws, new WelfordState(
                        getOutDT().getAsDouble(origBin),
                        squaredOutDT[origBin],
                        getOutDT().nonNullCounts[origBin]
                ));
            }
        }
        otherCategoryProperties.nonNullCountOfOthersColumn = (long) ws.count;
        // The merged squared sum gives the others column its variance or deviation and not a plain
        // mean.
        otherCategoryProperties.aggrOfOthersColumn = computeAggregation(ws.count, ws.squaredDistanceFromMean);
        return otherCategoryProperties;
    }

    @Override
    public void mergeEnd(AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
        super.mergeEnd(axes, countTensor);
        for (int i = 0; i < getMergeDT().tensorSize; i++) {
            // Until this point each merged cell holds a running mean. Here it is replaced with the
            // final variance or deviation, computed from the merged count and squared sum.
            getMergeDT().set(i, computeAggregation(getMergeDT().getNonNullCount(i), squaredMergeDT[i]));
        }
    }

    @Override
    public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates,  AxisHandler.Axis[] axes) {
        double mean= getOutDT().getAsDouble(origCoordinates);
        for (int i = 0; i < axes.length; i++) {
            // A target index equal to nbNotCutoff is the trailing slot that collects all cut-off
            // elements of that axis.
            if (targetCoordinates[i] == axes[i].nbNotCutoff) { // merge the cutoff-ed into the last one
                if (!request.axes[i].sortPrune.generateOthersCategory) {
                    // Returning false drops this source cell when the axis produces no others
                    // category.
                    return false;
                }
                getMergeDT().setAxisAsDouble(
                        i,
                        targetCoordinates[i],
                        mergeDoubleValues(
                                getMergeDT().getAxisAsDouble(i, targetCoordinates[i]),
                                mean
                        )
                );
            }
        }
        // Both counts are read before the increment below, so the merge sees the target's previous
        // count. Example: target (mean 3, sum 2, n 2) plus source (mean 6, sum 0, n 1) gives mean
        // 4 and sum 8.
        WelfordState update =  welfordMerge(
                new WelfordState(
                        mean,
                        squaredOutDT[getOutDT().loc(origCoordinates)],
                        getOutDT().getNonNullCount(origCoordinates)
                ),
                new WelfordState(
                        getMergeDT().getAsDouble(targetCoordinates),
                        squaredMergeDT[getMergeDT().loc(targetCoordinates)],
                        getMergeDT().getNonNullCount(targetCoordinates)
                )
        );
        // Adds the source cell's count so the target count equals the merged count used above.
        getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        getMergeDT().setAsDouble(targetCoordinates, update.mean);
        squaredMergeDT[getMergeDT().loc(targetCoordinates)] = update.squaredDistanceFromMean;
        return true;
    }

    @Override
    public double getDoubleValue(int loc, long[] counts) {
        // counts is supplied by the caller, so the divisor comes from that array at loc rather
        // than from the tensor.
        return computeAggregation(counts[loc], squaredOutDT[loc]);
    }

    @Override
    public Double getValue(int loc, long[] counts, boolean toRealType) {
        return getDoubleValue(loc, counts);
    }

    @Override
    public void sortAxis(AxisHandler.Axis ret, int asc, int axisIdx) {
        // Subtracts 1 from the counts fed into the sort keys for sample aggregations when more
        // than one axis has counts, and leaves population counts unchanged.
        final double offset = !isPopulationAggregation && getOutDT().axesNonNullCounts.length > 1 ? 1.0d : 0.0d;
        long[] nnc = getOutDT().axesNonNullCounts[axisIdx];
        ret.elts.sort((o1, o2) -> {
            double v1 = computeAggregation(nnc[o1.binIndex]-offset, axeSquaredOutDT[axisIdx][o1.binIndex]);
            double v2 = computeAggregation(nnc[o2.binIndex]-offset, axeSquaredOutDT[axisIdx][o2.binIndex]);
            return compareAxisDoubleValues(v1, v2, o1, o2, asc, nnc);
        });
    }

    @Override
    protected int compareAxisDoubleValues(double v1, double v2, AxisElt o1, AxisElt o2, int asc, long[] nnc){
        return compareAxisDoubleValues(v1, v2, o1, o2, asc, nnc, 1);
    }


    private double computeAggregation(double n, double squaredSum) {
        // Also avoids 0/0 for a single sample value, whose squared sum is always 0; it yields 0
        // instead of NaN.
        if(squaredSum == 0.0d)
            return 0.0d;
        if (isPopulationAggregation)
            return isSTDEV ? Math.sqrt(squaredSum / n) : squaredSum / n;
        else
            return isSTDEV ? Math.sqrt(squaredSum / (n - 1.0d)) : squaredSum / (n - 1.0d);
    }

    /**
     * count must already include value. Example for values 2 then 4: first gives mean 2 and sum 0,
     * second gives delta 2, mean 3, delta2 1 and sum 2, so the sample variance is 2 and the
     * population variance is 1.
     */
    private WelfordState welfordUpdate(double value, double mean, double squaredDistanceFromMean, double count){
        double delta = value - mean;
        mean += delta / count;
        double delta2 = value - mean;
        squaredDistanceFromMean += delta * delta2;
        return new WelfordState(mean, squaredDistanceFromMean, count);
    }

    /**
     * Pairwise combination of two partial states. The squared sum gains delta² × n1 × n2 / n to
     * account for the gap between the two means.
     */
    private WelfordState welfordMerge(WelfordState state1, WelfordState state2){
        double delta = state2.mean - state1.mean;
        double count = state1.count + state2.count;
        double mean = (state1.count * state1.mean + state2.count * state2.mean) / count;
        double m2 = state1.squaredDistanceFromMean + state2.squaredDistanceFromMean + delta * delta * (state1.count * state2.count) / count;
        // When both counts are zero the divisions give NaN, which is mapped back to an empty zero
        // state.
        return new WelfordState(Double.isNaN(mean) ? 0.0 : mean, Double.isNaN(m2) ? 0.0 : m2, Double.isNaN(count) ? 0.0 : count);
    }

}
