/*
 * Keeps, for each tensor cell and axis total, one double chosen among candidate values, together
 * with the row number it came from; the subclasses decide which candidate wins through the
 * abstract merge hooks. During the scan, handle folds each finite value into the output tensor,
 * and into the axis totals when fillAxes is set, while non-finite values only mark the tensor as
 * holding nulls. Afterwards retrieveOthersCategoryProperties and mergeTensorAndAxes read the
 * output tensor and its row numbers to combine cut-off bins and to fill the merge tensor.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.DoubleDataTensor;
import com.daltetra.dip.pivot.backend.dss.DoubleDataTensorWithRowCounts;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;

import java.io.IOException;

public abstract class FirstLastAbstractAggregator extends DoubleAggregator{
    private static final String ERROR_MESSAGE = "";
    /**
     * Carries the row number of the merged value of the cut-off bins next to that value, so the
     * subclass merge can compare row positions.
     */
    public static class OtherCategoryPropertiesWithRowNumber extends OtherCategoryProperties<Double>{
        long otherValueRowNumber;
    }

    protected abstract void mergeSimplePivotOtherValue(
            OtherCategoryPropertiesWithRowNumber otherCategoryProperties,
            double currentValue, long currentValueRowNumber);

    @Override
    public DoubleDataTensorWithRowCounts getMergeDT() {
        return (DoubleDataTensorWithRowCounts) mergeDT;
    }

    @Override
    public DoubleDataTensorWithRowCounts getOutDT() {
        // The constructors below pass a DoubleDataTensorWithRowCounts to the parent, and the
        // row-number reads in this class need the tensor to be of that type.
        return (DoubleDataTensorWithRowCounts) outDT;
    }

    protected FirstLastAbstractAggregator(Aggregation req, int[] numBins) {
        // Cells start as NaN, so a cell that never received a finite value stays NaN, which
        // mergeTensorAndAxes uses to skip it; non-null counting is switched on for the count
        // bookkeeping below.
        super(req, (DoubleDataTensor) new DoubleDataTensorWithRowCounts.Builder().axisLengths(numBins).initNonNullCounts(true).defaultTensorValue(Double.NaN).build(), ERROR_MESSAGE);
    }

    protected FirstLastAbstractAggregator(Aggregation req, int bins) {
        super(req, (DoubleDataTensor) new DoubleDataTensorWithRowCounts.Builder().axisLengths(bins).initNonNullCounts(true).defaultTensorValue(Double.NaN).build(), ERROR_MESSAGE);
    }

    protected FirstLastAbstractAggregator(Aggregation req) {
        // Uses a single bin.
        this(req, 1);
    }

    @Override
    public OtherCategoryProperties<Double> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
        OtherCategoryPropertiesWithRowNumber otherCategoryProperties = new OtherCategoryPropertiesWithRowNumber();
        // Starts with no aggregated value and row number 0; each finite cut-off bin is then
        // offered to the subclass merge in the order of the axis elements.
        otherCategoryProperties.otherValueRowNumber = 0;
        otherCategoryProperties.aggrOfOthersColumn = null;
        for (int x = 0; x < axis.elts.size(); x++) {
            // Only bins cut off from the displayed axis go into the others category; bins still
            // holding NaN are skipped, and their non-null counts are not added.
            if (axis.elts.get(x).cutoffed) {
                int origBin = axis.elts.get(x).binIndex;
                double currentValue = getOutDT().getAsDouble(origBin);
                if (Double.isFinite(currentValue)) {
                    long currentValueRowNumber = getOutDT().getRowNumber(origBin);
                    mergeSimplePivotOtherValue(otherCategoryProperties, currentValue, currentValueRowNumber);
                    otherCategoryProperties.nonNullCountOfOthersColumn += getOutDT().nonNullCounts[origBin];
                }
            }
        }

        return otherCategoryProperties;
    }

    protected abstract void mergeTensorValues(int[] targetCoordinates, double value,
            long valueRowNumber, double mergeValue, long mergeRowValue);

    @Override
    public boolean mergeTensorAndAxes(final PivotTableTensorRequest request,
            int[] origCoordinates, int[] targetCoordinates, final AxisHandler.Axis[] axes)
            throws IOException {
        // A target coordinate equal to nbNotCutoff is the others slot on that axis; if the request
        // does not generate that category, the cell is dropped and false is returned before
        // anything is merged.
        for (int i = 0; i < axes.length; i++) {
            if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                if (!request.axes[i].sortPrune.generateOthersCategory) {
                    return false;
                }
            }
        }

        double value = getOutDT().getAsDouble(origCoordinates);
        double oldValue = getMergeDT().getAsDouble(targetCoordinates);

        // An empty origin cell is NaN and leaves the merge cell untouched; otherwise the subclass
        // compares both candidates together with their row numbers.
        if (!Double.isNaN(value)) {
            long currentValueRowNumber = getOutDT().getRowNumber(origCoordinates);
            long oldValueRowNumber = getMergeDT().getRowNumber(targetCoordinates);
            mergeTensorValues(targetCoordinates, value, currentValueRowNumber, oldValue, oldValueRowNumber);
        }

        // Non-null counts are carried over only when some input value was null.
        if (getOutDT().hasNullValues) {
            getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        }
        return true;
    }

    protected abstract double mergeAxisDoubleValues(final int axisIdx, final int coord, double value);

    protected abstract double mergeTensorDoubleValues(final int[] coords, double value);

    @Override
    protected void handle(double value, final int[] coords, boolean fillAxes) throws IOException {
        // Every row counts in rowCount, including rows with a null value.
        rowCount++;
        // NaN and infinities are not aggregated; they only set hasNullValues, which later decides
        // whether non-null counts are copied during merges.
        if (Double.isFinite(value)) {
            if (fillAxes) {
                for (int i = 0; i < getOutDT().numAxes; i++) {
                    getOutDT().setAxisAsDouble(i, coords[i], mergeAxisDoubleValues(i, coords[i], value));
                }
                getOutDT().incrementAxesNonNullCount(coords);
            }
            getOutDT().setAsDouble(coords, mergeTensorDoubleValues(coords, value));
            getOutDT().incrementNonNullCount(coords);
        } else {
            getOutDT().hasNullValues = true;
        }
    }
}
