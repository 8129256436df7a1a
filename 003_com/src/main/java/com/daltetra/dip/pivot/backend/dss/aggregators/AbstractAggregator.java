/*
 * Accumulates one column's values into the bins of an output tensor, then copies and regroups
 * those bins into a merge tensor. Rows enter through handleBlock, which picks each row's
 * destination bin and routes it to a double or object handle method; these fold the value into the
 * cell, optionally into per-axis totals, and bump the non-null counters. A merge tensor must be
 * created with initMerge before mergeTensor, fillTensorAndRegroup, mergeEnd or
 * postProcessEndPhase2, which all go through getMergeDT. Every read funnels through the getValue
 * overloads into getValue(value, count, realType), which here only converts DATE values to
 * DateTime but receives the bin's non-null count for subclasses to use.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.refine.grel.ast.FunctionCallExpr;

import java.io.IOException;
import java.util.Date;

public abstract class AbstractAggregator<T> implements AutoCloseable{

    protected final DataTensor<T> outDT;
    protected DataTensor<T> mergeDT;
    public Aggregation req; // Not an array !!!!
    public FunctionCallExpr parentReference;

    protected AbstractAggregator(
            Aggregation req, DataTensor<T> outDT) {
        this.req = req;
        this.outDT = outDT;
    }

    public abstract void sortAxis(AxisHandler.Axis axis, int jTargetBin, int jOriginBin);

    public abstract void sortAxis(AxisHandler.Axis axis, int jBin, LongDataList nonNullCountSUA);

    public abstract T mergeValues(T v1, T v2);

    public abstract boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] totalSamplingLengths, int[] path, final AxisHandler.Axis[] axes)
      throws IOException;

    /**
     * Writes the precomputed others aggregate into one merge bin, with type inference on.
     */
    public void applyOtherCategoryToTensor(OtherCategoryProperties<T> ocp, int jTargetBin){
        getMergeDT().set(jTargetBin, ocp.aggrOfOthersColumn, true);
    }

    /**
     * Reads the origin bin with realType true, so a DATE tensor passes DateTime values on to the
     * merge tensor.
     */
    protected void transferBinToMergeDT(int jOriginBin, int jTargetBin, LongDataList nonNullCountSUA) {
        getMergeDT().set(jTargetBin, getValue(jOriginBin, nonNullCountSUA, true), true);
    }

    /**
     * Copies axis i's total for origin bin j, finalised with that bin's axis non-null count, into
     * bin jTargetBin of the merge tensor's axis i.
     */
    protected void transferBinToAxisMergeDT(int i, int j, int jTargetBin) {
        getMergeDT().setAxis(i, jTargetBin, getValue(getOutDT().getAxis(i, j), getAxisNonNullCount(i, j)));
    }
    // Default is a sum that skips NaN operands
    public double mergeDoubleValues(double aVal, double bVal) {
        // Example: merging NaN with 3.0 gives 3.0; merging NaN with NaN gives NaN.
        if (Double.isNaN(aVal)) return bVal;
        if (Double.isNaN(bVal)) return aVal;
        return aVal + bVal;
    }

    protected void handle(double row, int[] destBin, boolean fillAxesNominal)
            throws IOException {
        // NaN and infinite rows are never accumulated or counted; they only mark the tensor as
        // having nulls.
        if (Double.isFinite(row)) {
           if (fillAxesNominal) {
              // Each axis keeps its own running total per bin: with destBin {2, 5}, axis 0 bin 2
              // and axis 1 bin 5 both receive the value, as does the cell at loc({2, 5}).
              for (int i = 0; i < getOutDT().numAxes; i++) {
                 getOutDT().setAxisAsDouble(i, destBin[i],
                       mergeDoubleValues(getOutDT().getAxisAsDouble(i, destBin[i]), (double) row));
              }
              getOutDT().incrementAxesNonNullCount(destBin);
           }
           getOutDT().setAsDouble(destBin, mergeDoubleValues(getOutDT().getAsDouble(destBin), (double) row));
           getOutDT().incrementNonNullCount(destBin);
        } else {
           getOutDT().hasNullValues = true;
        }
    }

    protected void handle(Object row, int[] jBinTAB, boolean fillAxesNominal) throws IOException {
        // Null or empty-string values count as nulls and touch no bin.
        if (row == null || row.toString().isEmpty()) {
            getOutDT().hasNullValues = true;
            return;
        }
        if (fillAxesNominal) {
            for (int i = 0; i < getOutDT().numAxes; i++) {
                // The cast to T is unchecked, so a value of the wrong type only fails where
                // mergeValues uses it.
                getOutDT().setAxis(i, jBinTAB[i], mergeValues(getOutDT().getAxis(i, jBinTAB[i]), (T) row));
            }
            getOutDT().incrementAxesNonNullCount(jBinTAB);
        }
        // The new row is the first argument and the bin's current value, read with realType true,
        // the second.
        getOutDT().set(jBinTAB, mergeValues((T) row, getValue(jBinTAB, true)),true);
        getOutDT().incrementNonNullCount(jBinTAB);
    }

    public void handleBlock(ColumnBlock cb, int slice, int firstBinTAB, int[] jBinTAB, int[] jBinSTA, boolean[] rowsIn, boolean fillAxesNominal) throws IOException {
        // When jBinTAB is null, each row's destination bin is taken from jBinSTA (1D case)
        final int to = firstBinTAB;
        // Rows run from slice up to firstBinTAB, excluding firstBinTAB. When rowsIn is given, rows not
        // flagged true are skipped.
        for (int row=slice; row<to; row++) {
            // The parameter named firstBinTAB is used as the exclusive end row.
            if (rowsIn != null && !rowsIn[row]) continue;
           int[] destBin = extractDestBin(row, jBinTAB, jBinSTA);
  
           // A null bin comes from a jBinSTA entry of -1, so that row is skipped.
           if (destBin == null){
              continue;
           }
           // The block's double array is used when present; otherwise each row is read in its
           // string form and goes through the object path.
           if (cb.doubles != null) {
              handle(cb.doubles[row], destBin, fillAxesNominal);
           } else {
              handle(cb.getAsStringSlow(row), destBin, fillAxesNominal);
           }
        }
    }


    /**
     * Processes the single row at index slice into the fixed multi-axis bin jBinTAB, updating axis
     * totals.
     */
    final public void handleBlock(ColumnBlock cb, int slice, int[] jBinTAB) throws IOException {
       handleBlock(cb, slice, slice + 1, jBinTAB, null, null, true);
    }

    /**
     * Here slice is a row count: with slice 4, rows 0 to 3 are read, each sent to its own jBinSTA
     * bin, and axis totals are left alone.
     */
    final public void handleBlock(ColumnBlock cb, int slice, int[] jBinSTA, boolean[] rowsInMergeBlock) throws IOException {
       handleBlock(cb, 0, slice, null, jBinSTA, rowsInMergeBlock, false);
    }

    /**
     * Single-axis forms wrap the bin index in a one-element array and skip axis totals, while the
     * int[] forms below update them.
     */
    protected void handle(double row, int jBinSTA) throws IOException {
        handle(row, new int[] {jBinSTA}, false);
    }

    protected void handle(Object row, int jBinSTA) throws IOException {
        handle(row, new int[] {jBinSTA}, false);
    }

    protected void handle(double row, int[] jBinTAB) throws IOException {
        handle(row, jBinTAB, true);
    }

    protected void handle(Object row, int[] jBinTAB) throws IOException {
        handle(row, jBinTAB, true);
    }

    /**
     * Aggregates the values and non-null counts of all cutoffed elements of the axis
     * into a single "others" category.
     */
    public OtherCategoryProperties<T> retrieveOthersCategoryProperties(AxisHandler.Axis x){
        OtherCategoryProperties<T> otherCategoryProperties = new OtherCategoryProperties<>();
        // Starts at null, so mergeValues must accept a null first argument.
        T otherAggregation = null;
        //Aggregate all cutoffed columns to OtherCategory
        for (int k = 0; k < x.elts.size(); ++k) {
            if (x.elts.get(k).cutoffed) {
                final int jBinSTA0 = x.elts.get(k).binIndex;
                final T va = getValue(jBinSTA0, true);
                otherAggregation = mergeValues(otherAggregation, va);
                // Counts are summed from the output tensor even when it has no nulls; example:
                // cut-off bins with counts 2 and 5 give an others count of 7, then passed to
                // getValue to finalise the aggregate.
                otherCategoryProperties.nonNullCountOfOthersColumn += getOutDT().nonNullCounts[jBinSTA0];
            }
        }
        otherCategoryProperties.aggrOfOthersColumn = getValue(otherAggregation, otherCategoryProperties.nonNullCountOfOthersColumn);
        return otherCategoryProperties;
    }


    public void end() throws IOException{
        // Nothing to declare
    }

    @Override
    public void close() throws Exception {
        // Nothing to declare
    }

    // Override when need post-process after end ot phase 2
    public void postProcessEndPhase2() {
      // For an unaggregated tensor this zeroes NaN and infinite entries inside every cell.
      getMergeDT().replaceInvalidValues();
    }

    public void setMergeDT(DataTensor<T> mergeDT) {
        this.mergeDT = mergeDT;
    }

    /**
     * The merge tensor is replaced each time; the no-argument form reuses the output tensor's own
     * axis lengths.
     */
    public void initMerge(int[] mergeSamplingLengths){
        setMergeDT(getOutDT().createMergeDT(mergeSamplingLengths));
    }

    public void initMerge(int mergeSamplingLength){
        setMergeDT(getOutDT().createMergeDT(mergeSamplingLength));
    }

    public void initMerge(){
        setMergeDT(getOutDT().createMergeDT(getOutDT().axisLengths));
    }

    public static class OtherCategoryProperties<T> {
        public T aggrOfOthersColumn;
        /**
         * Package-private, so only code in this package reads the summed count.
         */
        long nonNullCountOfOthersColumn;
    }

    public void fillTensorAndRegroup(AxisHandler.Axis x, PivotTableTensorRequest request, LongDataList nonNullCountSUA){
        // Only the first request axis's setting decides whether an others bin is built, and the
        // merge tensor must then hold at least nbNotCutoff + 1 bins.
        if (request.axes[0].sortPrune.generateOthersCategory){
            // compute others category value
            OtherCategoryProperties<T> otherCategoryProperties = retrieveOthersCategoryProperties(x);
            // store it in the merge tensor right after the kept bins
            applyOtherCategoryToTensor(otherCategoryProperties, x.nbNotCutoff);
            if (getMergeDT().hasNullValues) {
               getMergeDT().nonNullCounts[x.nbNotCutoff] = otherCategoryProperties.nonNullCountOfOthersColumn;
            }
        }
        // Regroup all non-cutoffed columns together
        int jTargetBin = 0;
        // Kept bins are packed in elts order: with elts bins [4 kept, 1 cut, 6 kept] and
        // nbNotCutoff 2, bin 4 goes to 0, bin 6 to 1, and the others bin sits at 2.
        for (int k = 0; k < x.elts.size(); ++k) {
            if (!x.elts.get(k).cutoffed) {
                final int jOriginBin = x.elts.get(k).binIndex;
                transferBinToMergeDT(jOriginBin, jTargetBin, nonNullCountSUA);
                if (getMergeDT().hasNullValues) {
                   // Counts are only carried over when the merge tensor tracks nulls.
                   getMergeDT().nonNullCounts[jTargetBin] += getOutDT().nonNullCounts[jOriginBin];
                }
                ++jTargetBin;
                if (jTargetBin == x.nbNotCutoff) {
                    return; // break
                }
            }
        }
    }

    public void mapFillMergeDT(LongDataList nonNullCountSUA){
        // Do nothing
    }

    public DataTensor<T> getMergeDT() {
        return mergeDT;
    }

    public DataTensor<T> getOutDT() {
        return outDT;
    }
    ///////////////////
    // Merge phase 1 //
    ///////////////////
    public DataTensor<T> mergeTensor() {
        // Copies every cell with realType true, finalised with the output tensor's counts.
        for (int i = 0; i < getOutDT().tensorSize; i++) {
            getMergeDT().set(i, getValue(i, getOutDT().nonNullCounts, true),true);
        }
        // Assigns the array reference, so both tensors share one counts array and later writes to
        // either show in the other.
        getMergeDT().nonNullCounts = getOutDT().nonNullCounts;
        return getMergeDT();
    }

    public long getNonNullCount(int[] sortedBinsTAB){
        return getOutDT().nonNullCounts[getOutDT().loc(sortedBinsTAB)];
    }

    public long getAxisNonNullCount(int i, int j){
        return getOutDT().axesNonNullCounts[i][j];
    }

    ///////////////////
    // Merge phase 2 //
    ///////////////////

    public void mergeEnd(AxisHandler.Axis[] axes, LongDataTensor mergeNonNullCountIA) throws IOException {
        // Transfer the kept axis bins to the merge tensor
        for (int i = 0; i < axes.length; i++){
            int jTargetBin = 0;
            // Each axis is packed on its own, keeping kept bins in elts order and stopping once
            // nbNotCutoff bins are placed.
            for (int k = 0; k < axes[i].elts.size(); ++k) {
                // Select the values we want to keep
                if (!axes[i].elts.get(k).cutoffed) {
                    transferBinToAxisMergeDT(i, axes[i].elts.get(k).binIndex, (int) jTargetBin);
                    jTargetBin++;
                    if (jTargetBin == axes[i].nbNotCutoff) {
                       break;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////
    // Available for subclasses and handling //
    ///////////////////////////////////////////

    // Safe accessors
    public T getAxisValue(int i, int j, long[][] nonNullCountIA){
        // Uses the caller's count table instead of the output tensor's axis counts.
        return getValue(getOutDT().getAxis(i, j), nonNullCountIA[i][j]);
    }

    public T getValue(int n, LongDataList nonNullCountSUA) {
        return getValue(n, nonNullCountSUA, false);
    }

    public T getValue(int n, LongDataList nonNullCountSUA, boolean realType) {
        if (nonNullCountSUA == null) {
            return getValue(n, getOutDT().nonNullCounts, realType);
        } else {
            // When the output tensor has nulls its own counts win; otherwise the caller's list
            // supplies them.
            return getValue(n, getOutDT().hasNullValues ? getOutDT().nonNullCounts : nonNullCountSUA.data, realType);
        }
    }

    public double getDoubleValue(int n, LongDataList nonNullCountSUA) {
      if (nonNullCountSUA == null) {
         return getDoubleValue(n, getOutDT().nonNullCounts);
      } else {
         return getDoubleValue(n, getOutDT().hasNullValues ? getOutDT().nonNullCounts : nonNullCountSUA.data);
      }
  }

    public T getValue(int n, LongDataTensor mergeNonNullCountMergeDT) {
        final long[] nonNullCount =
              getOutDT().hasNullValues ? getOutDT().nonNullCounts : mergeNonNullCountMergeDT.tensor;
        return getValue(n, nonNullCount, false);
    }

    public T getValue(int[] nIA, long[] nonNullCountIA){
        return getValue(getOutDT().loc(nIA), nonNullCountIA);
    }

    public T getValue(int[] nIA, long[] nonNullCountIA, boolean realType){
        return getValue(getOutDT().loc(nIA), nonNullCountIA, realType);
    }

    public T getValue(int n, long[] nonNullCountSUA, boolean realType){
        return getValue(getOutDT().get(n), nonNullCountSUA[n], realType);
    }

    public T getValue(int n, long[] nonNullCountSUA){
        return getValue(getOutDT().get(n), nonNullCountSUA[n], false);
    }

    public double getDoubleValue(int n, long[] nonNullCountSUA){
      return getDoubleValue(getOutDT().getAsDouble(n), nonNullCountSUA[n]);
    }

    public T getValue(int[] n){
        return getValue(n, false);
    }

    public T getValue(int[] n, boolean realType){
        return getValue(getOutDT().loc(n), realType);
    }

    public T getValue(int n){
        return getValue(n, false);
    }

    public T getValue(int n, boolean realType){
        return getValue(getOutDT().get(n), getOutDT().nonNullCounts[n], realType);
    }

    public T getMergeDTValue(int[] n,  boolean realType){
        return getMergeDTValue(getMergeDT().loc(n),  realType);
    }
 
    
    public T getValue(T value, long nbNonNull) {
        return getValue(value, nbNonNull, false);
    }

    public T getValue(T value, long nbNonNull, boolean realType){
        // The count is unused here; only the optional DATE conversion is applied.
        if (realType) return realType(value);
        return value;
    }

    public T getMergeDTValue(int n, boolean realType){
        final T r = getMergeDT().get(n);
        if (realType) return realType(r);
        return r;
    }

    private T realType(T r) {
        // Null values pass through unchanged, and non-DATE tensors are never converted.
        if (getOutDT().type == TensorType.DATE && r != null) {
            return (T) new DateTime(r);
        } else {
            return r;
        }
    }

    public double getDoubleValue(double arrayPercentile, long nbNonNull) {
        // The count is unused here, and the value is returned unchanged.
        return  arrayPercentile;
    }

    /**
     * Specifies whether we need to `fix` expressions along this aggregator's axis
     *
     * @return true if expression evaluated on this aggregator needs to be checked
     */
    public boolean expressionNeedsFix(){
        return false;
    }

    /**
     * General compare function for values stored inside datatensor, in descending order.
     * Handles numerical values (Number/Date) and strings (String); other types are rejected.
     */
    public int compareValues(T v1, T v2){
        // Descending order comes from swapping the arguments; with numbers or dates on either
        // side, a null or other value becomes NaN and sorts first, so compareValues(null, 5) is
        // -1.
        if (v1 == null && v2 == null){
            return 0;
        } else if (isNumeric(v1) || isNumeric(v2) || isDate(v1) || isDate(v2)){
            return compareNumericValues(v2, v1);
        } else if (isAlphanum(v1) || isAlphanum(v2)){
            // A null string is treated as empty, so it sorts after any non-empty string.
            return compareStringValues(v2, v1);
        } else {
            // Reached when neither value is a number, date or string, such as two Booleans.
            throw new UnsupportedOperationException("Not able to compare that type of values");
        }
    }

    /** Returns true if object is a Number */
    private boolean isNumeric (Object value){
        return value instanceof Number;
    }

    /** Returns true if object is a DateTime or a Date*/
    private boolean isDate(Object value) {
        return (value instanceof DateTime || value instanceof Date);
    }

    /** Returns true if object is a String */
    private boolean isAlphanum(Object value) {
        return value instanceof String;
    }

    private int compareNumericValues(Object v1, Object v2){
        Double v1d = extractNumericValue(v1);
        Double v2d = extractNumericValue(v2);

        if (v1d.isNaN() && v2d.isNaN()) {
            return 0;
        } else if (v1d.isNaN()) {
            return 1;
        } else if (v2d.isNaN()) {
            return -1;
        } else {
            return v1d.compareTo(v2d);
        }
    }

    private int compareStringValues(Object v1, Object v2){
        String v1d = v1 != null ? (String) v1 : "";
        String v2d = v2 != null ? (String) v2 : "";
        return v1d.compareTo(v2d);
    }

    private Double extractNumericValue(Object v){
        if (isNumeric(v)){
            return ((Number)v).doubleValue();
        } else if (isDate(v)) {
            // Dates are compared by their millisecond value.
            return (double) (new DateTime(v)).getMillis();
        } else {
            return Double.NaN;
        }
    }

    protected int compareAxisDoubleValues(double v1, double v2, AxisElt o1, AxisElt o2, int asc, long[] nonNullCountIA) {
        return compareAxisDoubleValues(v1, v2, o1, o2, asc, nonNullCountIA, 0);
    }

    protected int compareAxisDoubleValues(double v1, double v2, AxisElt o1, AxisElt o2, int asc, long[] nonNullCountIA, int nnnCutoff) {
        // Sort elements whose non-null count is at or below the cutoff to the end of the list
        double nnc1 = nonNullCountIA[o1.binIndex];
        double nnc2 = nonNullCountIA[o2.binIndex];
        if (nnc1 <= nnnCutoff || nnc2 <= nnnCutoff) {
            if (nnc1 == nnc2) {
                return 0;
            } else if (nnc1 <= nnnCutoff) {
                return 1;
            } else {
                return -1;
            }
        } else {
            // use Double::compare which handles NaN and Infinity
            return asc * Double.compare(v2, v1);
        }
    }

    protected int[] extractDestBin(int row, int[] jBinTAB, int[] jBinSTA) {
        // Without a multi-axis bin, the row's single-axis index is used, and -1 means the row is
        // dropped; otherwise the same jBinTAB array is returned for every row.
        if (jBinTAB == null){
            return (jBinSTA[row]==-1) ? null : new int[] {jBinSTA[row]};
        } else {
            return jBinTAB;
        }
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");
}
