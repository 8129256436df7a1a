/*
 * Collects the raw double values of a measure per pivot tensor cell instead of reducing them to
 * one number, then keeps per cell a descending list of distinct values with their counts, plus a
 * negative and a positive extent. Rows enter through handleBlock, which routes each value to a
 * per-cell flushable aggregator and, when asked, to one aggregator per axis; end() builds the
 * lists and hands them to the output tensor. Merging replays stored values through visitors into a
 * merge aggregator that is created on first use and whose output arrays are the merge tensor's
 * own. Cut-off axis elements are folded into an "Others" slot at index nbNotCutoff.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.dss.UnaggregatedDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.utils.NotImplementedException;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnaggregatedDoubleMeasureAggregator extends AbstractAggregator<double[]> {
    /**
     * Receives every accepted value at its flat cell index, outDT.loc(coords); its uaData, counts
     * and extents become the output tensor's data in end() and drive the tensor-level sortAxis.
     */
    protected final UnaggregatedMeasureFlushableAggregatorImpl aggregator;
    /**
     * One aggregator per axis, indexed by the value's coordinate on that axis, so each axis
     * element gathers values across all other axes; built with null non-null counts, and empty
     * when the single-int constructor is used.
     */
    protected final UnaggregatedMeasureFlushableAggregatorImpl[] axes;
    /**
     * Created on the first mergeTensorAndAxes call; staying null means no cell was merged, which
     * mergeEnd and close test for.
     */
    protected UnaggregatedMeasureFlushableAggregatorImpl mergeAggregator;

    public UnaggregatedDoubleMeasureAggregator(Aggregation uaAggregation) {
        // Delegates with a bin count of one.
        this(uaAggregation, 1);
    }

    public UnaggregatedDoubleMeasureAggregator(Aggregation uaAggregation, int[] numBins) {
        // The output tensor is built first because the aggregator below is sized from its
        // tensorSize and shares its nonNullCounts array.
        super(uaAggregation, new UnaggregatedDataTensor.Builder().axisLengths(numBins).initNonNullCounts(true).build());
        this.aggregator = newFlushableInstance(new double[getOutDT().tensorSize], getOutDT().nonNullCounts,
                req.column);

        // The array type follows the compute mode; its slots stay null until the loop fills each
        // with an aggregator sized to that axis's length and named after the column plus the axis
        // index.
        this.axes = newFlushableArrayInstance(getOutDT().numAxes);
        for (int i = 0; i < axes.length; i++) {
            this.axes[i] = newFlushableInstance(new double[getOutDT().axisLengths[i]], null,
                    req.column + "_axis_" + i);
        }
    }

    public UnaggregatedDoubleMeasureAggregator(Aggregation uaAggregation, int bins) {
        super(uaAggregation, new UnaggregatedDataTensor.Builder().axisLengths(bins).initNonNullCounts(true).build());

        // No per-axis aggregators are made, so the axis loops in handle run zero times.
        this.axes = newFlushableArrayInstance(0);
        this.aggregator = newFlushableInstance(new double[getOutDT().tensorSize], getOutDT().nonNullCounts,
                req.column);
    }

    @Override
    public void handleBlock(ColumnBlock aggrColumn, int start, int rows, int[] coords, int[] bins, boolean[] filters,
            boolean fillAxes) throws IOException {
        // Rows are scanned from start up to, but not including, rows; a row is skipped when a
        // filter array is given and marks it false.
        for (int row = start; row < rows; row++) {
            if ((filters != null && !filters[row]))
                continue;
            // A null destination bin means the row falls in no tensor cell, so it contributes
            // neither a value nor axis counts.
            int destBin[] = extractDestBin(row, coords, bins);
            if (destBin != null) {
                // Columns with a double array take the fast path; others go through the Object
                // overload, which the flushable aggregator rejects with NotImplementedException.
                if (aggrColumn.doubles != null)
                    handle(aggrColumn.doubles[row], destBin, fillAxes);
                else
                    handle(aggrColumn.getAsStringSlow(row), destBin, fillAxes);
                if (fillAxes) {
                    getOutDT().incrementAxesNonNullCount(destBin);
                }
            }
            // The output tensor's null flag is copied from the aggregator after each unfiltered
            // row, so it reflects every value seen so far.
            getOutDT().hasNullValues = aggregator.hasNullValues;
        }
    }

    @Override
    protected void handle(double value, int[] coords, boolean fillAxes) throws IOException {
        // loc flattens the coordinates into the cell index used by the main aggregator, while each
        // axis aggregator gets only its own coordinate; e.g. coords [2,1] feeds axes[0] at 2 and
        // axes[1] at 1.
        aggregator.handle(value, getOutDT().loc(coords));
        for (int i = 0; fillAxes && i < axes.length; i++) {
            axes[i].handle(value, coords[i]);
        }
    }

    @Override
    protected void handle(Object value, int[] coords, boolean fillAxes) throws IOException {
        aggregator.handle(value, getOutDT().loc(coords));
        for (int i = 0; fillAxes && i < axes.length; i++) {
            axes[i].handle(value, coords[i]);
        }
    }

    @Override
    public void end() throws IOException {
        super.end();
        // onEnd turns the stored values into the distinct-value lists and extents, so it must run
        // before setUAData passes those arrays to the output tensor.
        aggregator.onEnd();
        for (UnaggregatedMeasureFlushableAggregatorImpl axe : axes) {
            axe.onEnd();
        }
        UnaggregatedDataTensor outDT = (UnaggregatedDataTensor) getOutDT();
        outDT.setUAData(aggregator.uaData, aggregator.uaDataCounts, aggregator.uaDataNegativeExtents,
                aggregator.uaDataPositiveExtents);
    }

    @Override
    public void close() throws Exception {
        /*
         * Close aggregator and axes aggregators.
         */
        aggregator.close();
        for (UnaggregatedMeasureFlushableAggregatorImpl axesDistinctCount : axes) {
            axesDistinctCount.close();
        }
        /* If a merge aggregator has been created, close it too */
        if (mergeAggregator != null) {
            mergeAggregator.close();
        }
    }

    @Override
    public void initMerge() {
        // The merge tensor gets the same axis lengths and the null flag the aggregator has
        // reached.
        setMergeDT(getOutDT().createMergeDT(getOutDT().axisLengths, aggregator.hasNullValues));
    }

    @Override
    public double[] mergeValues(double[] v1, double[] v2) {
        // Unaggregated values are merged by replaying them through visitors in mergeTensorAndAxes
        // and retrieveOthersCategoryProperties, never by combining two arrays.
        throw new NotImplementedException("Should not be used for unaggregated measure");
    }

    @Override
    public void mergeEnd(AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
        if (mergeAggregator == null)
            return; // No merge to be done
        // Builds the output lists for the merged cells; because mergeTensorAndAxes pointed this
        // aggregator's output arrays at the merge tensor's, the results land there directly.
        mergeAggregator.onEnd(false);
    }

    @Override
    public void postProcessEndPhase2() {
        ((UnaggregatedDataTensor) getMergeDT()).fillDataTensor();
        super.postProcessEndPhase2();
    }

    public UnaggregatedMeasureFlushableAggregatorImpl newFlushableInstance(double[] data, long[] nonNullCounts,
            String column) {
        UnaggregatedMeasureFlushableAggregatorImpl impl;
        // STACK sums the kept distinct values into the extents and OVERLAY keeps the largest and
        // smallest; any other mode is rejected with UnsupportedOperation.
        switch (req.uaComputeMode) {
        case STACK:
            impl = new UnaggregatedMeasureStackedAggregatorImpl(data, nonNullCounts, column,
                    req.maxUAValuesPerTensorElement);
            break;
        case OVERLAY:
            impl = new UnaggregatedMeasureOverlayAggregatorImpl(data, nonNullCounts, column,
                    req.maxUAValuesPerTensorElement);
            break;
        default:
            throw new UnsupportedOperation("Incompatible compute mode: " + req.uaComputeMode);
        }
        return impl;
    }

    public UnaggregatedMeasureFlushableAggregatorImpl[] newFlushableArrayInstance(int size) {
        UnaggregatedMeasureFlushableAggregatorImpl[] impls;
        switch (req.uaComputeMode) {
        case STACK:
            impls = new UnaggregatedMeasureStackedAggregatorImpl[size];
            break;
        case OVERLAY:
            impls = new UnaggregatedMeasureOverlayAggregatorImpl[size];
            break;
        default:
            throw new UnsupportedOperation("Incompatible compute mode: " + req.uaComputeMode);
        }
        return impls;
    }

    @Override
    protected void transferBinToMergeDT(int originBin, int targetBin, LongDataList countList) {
        UnaggregatedDataTensor mergeDT = (UnaggregatedDataTensor) getMergeDT();
        UnaggregatedDataTensor outDT = (UnaggregatedDataTensor) getOutDT();
        // Only references move: the merge tensor's slot shares the same list objects as the origin
        // cell, while the extents are copied as values.
        mergeDT.uaData[targetBin] = outDT.uaData[originBin];
        mergeDT.uaDataCounts[targetBin] = outDT.uaDataCounts[originBin];

        mergeDT.uaDataNegativeExtent[targetBin] = outDT.uaDataNegativeExtent[originBin];
        mergeDT.uaDataPositiveExtent[targetBin] = outDT.uaDataPositiveExtent[originBin];
    }

    /**
     * Carries the pooled distinct values, their counts and both extents of all cut-off elements of
     * an axis until applyOtherCategoryToTensor stores them in the merge tensor.
     */
    public static class UnaggregatedOtherCategoryProperties extends OtherCategoryProperties<double[]> {
        public TDoubleArrayList uaData;
        public TIntArrayList uaDataCounts;
        public double uaDataNegativeExtent;
        public double uaDataPositiveExtent;
    }

    @Override
    public void applyOtherCategoryToTensor(OtherCategoryProperties<double[]> ocp, int index) {
        UnaggregatedDataTensor mergeDT = (UnaggregatedDataTensor) getMergeDT();
        mergeDT.uaData[index] = ((UnaggregatedOtherCategoryProperties) ocp).uaData;
        mergeDT.uaDataCounts[index] = ((UnaggregatedOtherCategoryProperties) ocp).uaDataCounts;
        mergeDT.uaDataNegativeExtent[index] = ((UnaggregatedOtherCategoryProperties) ocp).uaDataNegativeExtent;
        mergeDT.uaDataPositiveExtent[index] = ((UnaggregatedOtherCategoryProperties) ocp).uaDataPositiveExtent;
    }

    @Override
    public OtherCategoryProperties<double[]> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
        UnaggregatedOtherCategoryProperties otherCategoryProperties = new UnaggregatedOtherCategoryProperties();
        // When nbNotCutoff equals the tensor's cell count, the Others bucket gets empty lists and
        // zero extents without reading any value.
        if (axis.nbNotCutoff == getOutDT().nonNullCounts.length) {
            /* "Others" will just be empty */
            otherCategoryProperties.uaData = new TDoubleArrayList();
            otherCategoryProperties.uaDataCounts = new TIntArrayList();
            otherCategoryProperties.uaDataNegativeExtent = 0;
            otherCategoryProperties.uaDataPositiveExtent = 0;

            return otherCategoryProperties;
        }

        // A temporary aggregator spanning the whole tensor collects the values; every cut-off
        // element's bin is replayed into the single index nbNotCutoff and its non-null count is
        // added to the Others total. For example, with nbNotCutoff 3 and bins 4 and 6 cut off,
        // values of both land in index 3.
        double[] otherData = new double[getOutDT().nonNullCounts.length];
        try (UnaggregatedMeasureFlushableAggregatorImpl localMergeAggregator = newFlushableInstance(otherData,
                getOutDT().nonNullCounts, "merge_" + req.column)) {
            for (int x = 0; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    int origBin = axis.elts.get(x).binIndex;
                    aggregator.readValues(origBin, getMergeVisitor(localMergeAggregator, axis.nbNotCutoff));
                    otherCategoryProperties.nonNullCountOfOthersColumn += getOutDT().nonNullCounts[origBin];
                }
            }
            // onEnd builds the distinct-value list for index nbNotCutoff; try-with-resources then
            // closes the temporary aggregator, and any failure is logged and rethrown as
            // IllegalStateException.
            localMergeAggregator.onEnd(false);
            otherCategoryProperties.uaData = localMergeAggregator.uaData[axis.nbNotCutoff];
            otherCategoryProperties.uaDataCounts = localMergeAggregator.uaDataCounts[axis.nbNotCutoff];
            otherCategoryProperties.uaDataNegativeExtent = localMergeAggregator.uaDataNegativeExtents[axis.nbNotCutoff];
            otherCategoryProperties.uaDataPositiveExtent = localMergeAggregator.uaDataPositiveExtents[axis.nbNotCutoff];
        } catch (Exception e) {
            logger.error("An error occurred", e);
            throw new IllegalStateException("Could not compute the others category aggregate", e);
        }
        return otherCategoryProperties;
    }

    @Override
    public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates,
            final AxisHandler.Axis[] axes) throws IOException {
        if (mergeAggregator == null) {
            // Sized to the merge tensor so any target cell index is valid.
            mergeAggregator = newFlushableInstance(new double[getMergeDT().tensorSize], getMergeDT().nonNullCounts,
                    "merge_" + req.column);
            /*
             * Fix the mergeAggregator arrays to point to the dataTensor output
             * arrays in MergeDT
             */
            UnaggregatedDataTensor mergeDT = (UnaggregatedDataTensor) getMergeDT();
            // Replacing its output arrays with the merge tensor's makes mergeEnd's onEnd write
            // results straight into the merge tensor, with no later copy.
            mergeAggregator.uaData = mergeDT.uaData;
            mergeAggregator.uaDataCounts = mergeDT.uaDataCounts;
            mergeAggregator.uaDataNegativeExtents = mergeDT.uaDataNegativeExtent;
            mergeAggregator.uaDataPositiveExtents = mergeDT.uaDataPositiveExtent;
        }
        List<FlushableAggregator.Visitor> visitors = new ArrayList<>();
        for (int i = 0; i < axes.length; i++) {
            // A target coordinate equal to nbNotCutoff addresses the Others slot of that axis;
            // when the request does not generate Others, false is returned before any value is
            // read.
            if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                if (!request.axes[i].sortPrune.generateOthersCategory)
                    return false;
            }
        }
        int destLoc = getMergeDT().loc(targetCoordinates);
        visitors.add(getMergeVisitor(mergeAggregator, destLoc));
        // Every stored value of the origin cell is replayed into the merge aggregator at the
        // target cell, so several origin cells mapped to one target accumulate there.
        aggregator.readValues(getOutDT().loc(origCoordinates), new FlushableAggregator.VisitorManager(visitors));
        // Non-null counts are carried over only when the output tensor saw nulls.
        if (getOutDT().hasNullValues) {
            getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        }
        return true;
    }

    @Override
    public void sortAxis(AxisHandler.Axis ret, final int asc, LongDataList countList) {
        ret.elts.sort((o1, o2) -> {
            // Axis elements are ordered by their cell's positive extent; when both are zero the
            // negative extents decide, e.g. extents (0,-5) and (0,-2) compare as -5 against -2,
            // while (0,-5) against (4,0) compares 0 with 4.
            double v1 = aggregator.uaDataPositiveExtents[o1.binIndex];
            double v2 = aggregator.uaDataPositiveExtents[o2.binIndex];
            if (v1 == 0 && v2 == 0) {
                // Both positive extents are zero.
                // We compare the negative values.
                v1 = aggregator.uaDataNegativeExtents[o1.binIndex];
                v2 = aggregator.uaDataNegativeExtents[o2.binIndex];
            }
            return compareAxisDoubleValues(v1, v2, o1, o2, asc, getOutDT().nonNullCounts);
        });
    }

    @Override
    public void sortAxis(AxisHandler.Axis ret, final int asc, int axisIdx) {
        // Same ordering as the tensor-level sort, but reading the aggregator of axis axisIdx and
        // that axis's non-null counts.
        final long[] nnc = getOutDT().axesNonNullCounts[axisIdx];
        ret.elts.sort((o1, o2) -> {
            UnaggregatedMeasureFlushableAggregatorImpl axisAggregator = axes[axisIdx];
            double v1 = axisAggregator.uaDataPositiveExtents[o1.binIndex];
            double v2 = axisAggregator.uaDataPositiveExtents[o2.binIndex];
            if (v1 == 0 && v2 == 0) {
                // Both positive extents are zero.
                // We compare the negative values.
                v1 = axisAggregator.uaDataNegativeExtents[o1.binIndex];
                v2 = axisAggregator.uaDataNegativeExtents[o2.binIndex];
            }
            return compareAxisDoubleValues(v1, v2, o1, o2, asc, nnc);
        });
    }

    public MergeVisitor<TDoubleArrayList, ArrayList<String>> getMergeVisitor(
            UnaggregatedMeasureFlushableAggregatorImpl aggregator,
            int destination) {
        return new UnaggregatedMeasureMergeVisitor(aggregator, destination);
    }

    /**
     * Redirects every value read from any source location into one fixed destination of the target
     * aggregator.
     */
    public static class UnaggregatedMeasureMergeVisitor
            extends MergeVisitor<TDoubleArrayList, ArrayList<String>> {

        public UnaggregatedMeasureMergeVisitor(UnaggregatedMeasureFlushableAggregatorImpl aggregator, int destination) {
            super(aggregator, destination);
        }

        @Override
        public void handleString(String value) throws IOException {
            aggregator.handle(value, destination);
        }

        @Override
        public void handleDouble(double value) throws IOException {
            aggregator.handle(value, destination);
        }

        @Override
        public void beginRead(int location, int length) {
            aggregator.beginRead(location, length);
        }

        @Override
        public void endRead(int location) {
            // The source location is ignored and results are built at destination, which is what
            // lets several merged or cut-off cells pool into one slot.
            aggregator.endRead(destination);
        }
    }
}
