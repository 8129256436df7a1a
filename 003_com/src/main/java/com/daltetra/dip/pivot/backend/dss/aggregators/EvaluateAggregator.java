/*
 * Aggregator that feeds a wrapped base aggregator with values computed by evaluating an expression
 * for each row, not by reading the column directly. The shared Properties bindings hold an
 * optional "variables" entry and the current row index under UDAF_BINDING_KEY. updateBindings adds
 * the column block map under UDAF_COLUMNS_BLOCKS_KEY. Numbers, other results and nulls or errors
 * are routed to different handle overloads of the base. Ending, merging, value reads, tensor
 * access and closing are all passed to the base aggregator, whose tensors this class exposes as
 * its own.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.google.refine.expr.EvalError;
import com.google.refine.expr.Evaluable;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.expr.WrappedVariables;
import com.google.refine.grel.ast.FunctionCallExpr;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class EvaluateAggregator extends GenericAggregator<Object> {
    private final AbstractAggregator<?> baseAggregator;
    private final Evaluable evaluable;
    /**
     * When true, an evaluation error stops processing with a RuntimeException; when false, it is
     * passed on as NaN.
     */
    private final boolean formulaValidation;

    /**
     * Public and set from outside; updateBindings must run after each change so evaluation sees
     * the new map.
     */
    public Map<String, ColumnBlock> columnsBlock;
    private final Properties currentRowBindings = new Properties();

    public EvaluateAggregator(final AbstractAggregator<?> baseAggregator, final Evaluable evaluable, FunctionCallExpr parentReference, VariablesContext variablesContext, boolean formulaValidation) {
        // No tensor of its own is passed up because getOutDT and getMergeDT return the base
        // aggregator's.
        super(baseAggregator.req, null);
        this.baseAggregator = baseAggregator;
        this.evaluable = evaluable;
        this.formulaValidation = formulaValidation;
        this.parentReference = parentReference;
        // Without a context, no "variables" binding is present.
        if(variablesContext != null) currentRowBindings.put("variables", new WrappedVariables(variablesContext));
    }

    @Override
    public void handleBlock(final ColumnBlock column, int start, int rows, int[] coords, int[] bins, boolean[] filters, boolean fillAxes) throws IOException {

        for (int row = start; row < rows; row++) {
            if (filters == null || filters[row]) {
                int[] destBin = extractDestBin(row, coords, bins);
                if (destBin != null) {
                    // The row index is rebound before each evaluation; the expression reads row
                    // data through this key and the column block map.
                    currentRowBindings.put("UDAF_BINDING_KEY", row);
                    final Object result = evaluable.evaluate(currentRowBindings);

                    boolean isInError = ExpressionUtils.isError(result);
                    if (isInError && formulaValidation) {
                        // Assumes an error result is an EvalError.
                        throw new RuntimeException(((EvalError) result).message);
                    }

                    if (result instanceof Number) {
                        // Any Number goes to the double overload, e.g. Integer 3 becomes 3.0.
                        baseAggregator.handle(((Number) result).doubleValue(), destBin, fillAxes);
                    }
                    else {
                        if (result != null && !isInError) {
                            // Non-numeric results that are neither null nor errors go to the
                            // Object overload, which double-based aggregators reject.
                            baseAggregator.handle(result, destBin, fillAxes);
                        }
                        else {
                            // Null results and, without validation, error results count as NaN.
                            baseAggregator.handle(Double.NaN, destBin, fillAxes);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void end() throws IOException {
        baseAggregator.end();
    }

    @Override
    public OtherCategoryProperties<Object> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
        // Fields are copied so the base's wildcard-typed result can be returned as Object-typed.
        OtherCategoryProperties<?> ocp = baseAggregator.retrieveOthersCategoryProperties(axis);
        OtherCategoryProperties<Object> ocpO = new OtherCategoryProperties<>();
        ocpO.nonNullCountOfOthersColumn = ocp.nonNullCountOfOthersColumn;
        ocpO.aggrOfOthersColumn = ocp.aggrOfOthersColumn;
        return ocpO;
    }

    @Override
    public void close() throws Exception {
        baseAggregator.close();
    }

    @Override
    public DataTensor<Object> getMergeDT() {
        return (DataTensor<Object>) baseAggregator.getMergeDT();
    }

    @Override
    public DataTensor<Object> getOutDT() {
        return (DataTensor<Object>) baseAggregator.getOutDT();
    }

    @Override
    public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates, AxisHandler.Axis[] axes) throws IOException {
        return baseAggregator.mergeTensorAndAxes(request, origCoordinates, targetCoordinates, axes);
    }

    @Override
    public void mergeEnd(AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
        baseAggregator.mergeEnd(axes, countTensor);
    }

    @Override
    public Object getValue(int loc, LongDataList countList) {
        return baseAggregator.getValue(loc, countList);
    }

    @Override
    public Object getValue(int loc, long[] nn) {
        return baseAggregator.getValue(loc, nn);
    }

    @Override
    public Object getValue(int loc, long[] nn, boolean toRealType) {
        return baseAggregator.getValue(loc, nn, toRealType);
    }

    @Override
    public Object getAxisValue(int i, int j, final long[][] counts) {
        return baseAggregator.getAxisValue(i, j, baseAggregator.getOutDT().axesNonNullCounts);
    }

    public void updateBindings(){
        currentRowBindings.put("UDAF_COLUMNS_BLOCKS_KEY", columnsBlock);
    }

    @Override
    public void postProcessEndPhase2() {
        baseAggregator.postProcessEndPhase2();
    }

    @Override
    public void initMerge() {
        baseAggregator.initMerge();
    }

    @Override
    public void initMerge(int[] axisLengths) {
        baseAggregator.initMerge(axisLengths);
    }

    @Override
    public void initMerge(int axisLength) {
        baseAggregator.initMerge(axisLength);
    }

    @Override
    public Object mergeValues(Object v1, Object v2) {
        // Merging is done by the base aggregator's tensors, so direct value merging is refused.
        throw new NotImplementedException("Not able to merge values in Evaluate");
    }
}
