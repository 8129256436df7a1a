/*
 * Computes a sample or population standard deviation for each cell of a pivot tensor with
 * Welford's online algorithm. Streamed values go through handle, which keeps a running mean in the
 * output tensor and the summed squared deviations (M2) in parallel arrays, for each cell and each
 * axis bin. mergeTensorAndAxes folds per-cell states into the merge tensor with the pairwise
 * Welford merge formula, and mergeEnd then turns the merged M2 sums into standard deviations.
 * initMerge must run before any merge call, because it allocates squaredMergeDT.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;

import java.io.IOException;

public class StdevAggregator extends DoubleAggregator {

  private static final String ERROR_MESSAGE = "Cannot compute standard deviation of non numeric values.";
  /**
   * M2 for each output cell, indexed by getOutDT().loc, while the output tensor itself holds that
   * cell's running mean.
   */
  private double[] squaredOutDT;
  /**
   * M2 for each bin of each axis, shaped like getDoubleAxes(); it is only allocated when the
   * output tensor has double axes, and handle reads it when fillAxes is true.
   */
  private double[][] axeSquaredOutDT;
  private double[] squaredMergeDT;
  private boolean isPopulationSTDEV = false;
  public StdevAggregator(Aggregation req) {
    super(req, ERROR_MESSAGE);
    init();
  }

  public StdevAggregator(Aggregation req, int[] numBins) {
    super(req, numBins, ERROR_MESSAGE);
    init();
  }

  public StdevAggregator(Aggregation req, int bins) {
    super(req, bins, ERROR_MESSAGE);
    init();
  }

  private void init() {
    isPopulationSTDEV = req.function == Aggregation.Function.STDEV_POPULATION;

    squaredOutDT = new double[this.getOutDT().tensorSize];

    if (this.getOutDT().getDoubleAxes() != null) {
      double[][] axes = this.getOutDT().getDoubleAxes();
      // Each row is then replaced with an array of its own axis length, because axes can have
      // different lengths.
      axeSquaredOutDT = new double[axes.length][axes[0].length];
      for(int i = 0; i < axes.length; i++) {
        axeSquaredOutDT[i] = new double[axes[i].length];
      }
    }
  }

  @Override
  protected void handle(double value, int[] coords, boolean fillAxes) throws IOException {
    // NaN inputs add nothing. The count is incremented before welfordUpdate runs, so the update
    // divides by the count that already includes this value. For a first value of 4: count 1, mean
    // 0 to 4, delta 4, delta2 0, M2 stays 0.
    if (!Double.isNaN(value)) {
      if (fillAxes) {
        getOutDT().incrementAxesNonNullCount(coords);
        for (int i = 0; i < getOutDT().numAxes; i++) {
          WelfordState update = welfordUpdate(value, getOutDT().getAxisAsDouble(i, coords[i]), axeSquaredOutDT[i][coords[i]], getOutDT().getAxesNonNullCount(i, coords[i]));
          getOutDT().setAxisAsDouble(i, coords[i], update.mean);
          axeSquaredOutDT[i][coords[i]] = update.squaredDistanceFromMean;
        }
      }
      getOutDT().incrementNonNullCount(coords);
      WelfordState update = welfordUpdate(value, getOutDT().getAsDouble(coords), squaredOutDT[getOutDT().loc(coords)], getOutDT().getNonNullCount(coords));
      getOutDT().setAsDouble(coords, update.mean);
      squaredOutDT[getOutDT().loc(coords)] = update.squaredDistanceFromMean;
    }
    getOutDT().hasNullValues = true;
  }

  @Override
  public void initMerge(int[] axisLengths) {
    super.initMerge(axisLengths);
    squaredMergeDT = new double[getMergeDT().tensorSize];
  }

  @Override
  public AbstractAggregator.OtherCategoryProperties<Double> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
    AbstractAggregator.OtherCategoryProperties<Double> otherCategoryProperties = new AbstractAggregator.OtherCategoryProperties<>();

    // The loop starts from an empty state. Merging an empty state with any state returns that
    // state unchanged, and an all-empty result has its NaNs turned into zeros in welfordMerge.
    WelfordState ws = new WelfordState(0, 0, 0);
    for(int x = 0; x< axis.elts.size(); x++) {
      if (axis.elts.get(x).cutoffed) {
        int origBin = axis.elts.get(x).binIndex;
        // Each cut-off element contributes its bin's mean, M2 and non-null count to the Others
        // totals.
        ws = welfordMerge(ws, new WelfordState(getOutDT().getAsDouble(origBin), squaredOutDT[origBin], getOutDT().nonNullCounts[origBin]));
      }
    }

    otherCategoryProperties.nonNullCountOfOthersColumn = (long) ws.count;
    otherCategoryProperties.aggrOfOthersColumn = computeStdev(ws.count, ws.squaredDistanceFromMean);

    return otherCategoryProperties;
  }


  @Override
  public void mergeEnd(AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
    super.mergeEnd(axes, countTensor);
    for(int i = 0; i < getMergeDT().tensorSize; i++){
      // super.mergeEnd runs first, then every merged cell's mean is overwritten with the standard
      // deviation taken from its count and merged M2.
      getMergeDT().set(i, Double.valueOf(computeStdev(getMergeDT().getNonNullCount(i), squaredMergeDT[i])));
    }
  }

  @Override
  public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates, AxisHandler.Axis[] axes) {
    double mean = getOutDT().getAsDouble(origCoordinates);
    for (int i = 0; i < axes.length; ++i) {
      // A target coordinate equal to nbNotCutoff is the Others slot. The row is rejected when no
      // Others category is requested; otherwise the axis value there absorbs this cell's mean.
      if (targetCoordinates[i] == axes[i].nbNotCutoff) {
        if (!request.axes[i].sortPrune.generateOthersCategory) {
          return false;
        }

        getMergeDT().setAxisAsDouble(i, targetCoordinates[i], mergeDoubleValues(getMergeDT().getAxisAsDouble(i, targetCoordinates[i]), mean));
      }
    }
    WelfordState update = welfordMerge(
      new WelfordState(mean, squaredOutDT[getOutDT().loc(origCoordinates)], getOutDT().getNonNullCount(origCoordinates)),
      new WelfordState(getMergeDT().getAsDouble(targetCoordinates), squaredMergeDT[getMergeDT().loc(targetCoordinates)], getMergeDT().getNonNullCount(targetCoordinates))
    );
    getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
    getMergeDT().setAsDouble(targetCoordinates, update.mean);
    squaredMergeDT[getMergeDT().loc(targetCoordinates)] = update.squaredDistanceFromMean;

    return true;
  }

  @Override
  public double getDoubleValue(int loc, long[] counts) {
    // The count comes from the caller's counts array, not from the tensor's own non-null counts.
    return computeStdev(counts[loc], squaredOutDT[loc]);
  }

  @Override
  public Double getValue(int loc, long[] counts, boolean toRealType) {
    return getDoubleValue(loc, counts);
  }

  @Override
  public void sortAxis(AxisHandler.Axis ret, int asc, int axisIdx) {
    // For a sample deviation with more than one axis, one is taken off the bin count before
    // computeStdev subtracts one again. For n = 5 the divisor becomes 3.
    double asd = ! isPopulationSTDEV && getOutDT().axesNonNullCounts.length > 1 ? 1.0 : 0.0;
    long[] nnc = getOutDT().axesNonNullCounts[axisIdx];
    ret.elts.sort((o1, o2) -> {
        double v1 = computeStdev(nnc[o1.binIndex] - asd, axeSquaredOutDT[axisIdx][o1.binIndex]);
        double v2 = computeStdev(nnc[o2.binIndex] - asd, axeSquaredOutDT[axisIdx][o2.binIndex]);
        return compareAxisDoubleValues(v1, v2, o1, o2, asc, nnc);
    });
  }

  @Override
  protected int compareAxisDoubleValues(double v1, double v2, AxisElt o1, AxisElt o2, int asc, long[] nnc) {
    return compareAxisDoubleValues(v1, v2, o1, o2, asc, nnc, 1);
  }

  /**
   * A zero M2 returns 0 without dividing, so a single value, where n - 1 = 0, yields 0 rather than
   * NaN. For values 2 and 4, M2 = 2: the sample result is sqrt(2/1) ≈ 1.414 and the population
   * result is sqrt(2/2) = 1.
   */
  private double computeStdev(double n, double squaredSum) {
    if (squaredSum == 0) {
      return 0;
    } else if (isPopulationSTDEV) {
      return Math.sqrt(squaredSum / n);
    } else {

      return Math.sqrt(squaredSum / (n - 1));
    }
  }

  /**
   * This is one Welford step, and count must already include value. delta uses the old mean and
   * delta2 the new one.
   */
  private WelfordState welfordUpdate(double value, double mean, double squaredDistanceFromMean, double count) {
    double delta = value - mean;
    mean += delta / count;
    double delta2 = value - mean;
    squaredDistanceFromMean += delta * delta2;
    return new WelfordState(mean, squaredDistanceFromMean, count);
  }

  private WelfordState welfordMerge(WelfordState state1, WelfordState state2) {
    double delta = state2.mean - state1.mean;
    double count = state1.count + state2.count;
    double mean = (state1.count * state1.mean + state2.count * state2.mean) / count;
    // The combined M2 is M2a + M2b + delta² · na · nb / n. For states (mean 2, M2 0, count 1) and
    // (mean 4, M2 0, count 1): n = 2, mean = 3, M2 = 4 · 1 / 2 = 2.
    double m2 = state1.squaredDistanceFromMean + state2.squaredDistanceFromMean + (delta * delta * (state1.count * state2.count) / count);

    // Merging two empty states divides 0 by 0; the resulting NaNs are replaced with 0.
    return new WelfordState(Double.isNaN(mean) ? 0.0 : mean, Double.isNaN(m2) ? 0.0 : m2, Double.isNaN(count) ? 0.0 : count);
  }

  /**
   * Holds the partial statistics (mean, M2 and count) as doubles, so counts can be combined
   * without conversions.
   */
  private static class WelfordState {
    double squaredDistanceFromMean;
    double mean;
    double count;

    public WelfordState(double mean, double squaredDistanceFromMean, double count) {
      this.mean = mean;
      this.squaredDistanceFromMean = squaredDistanceFromMean;
      this.count = count;
    }
  }
}
