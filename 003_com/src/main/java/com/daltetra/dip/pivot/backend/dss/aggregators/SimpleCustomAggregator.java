/*
 * Evaluates a custom formula over several sub-aggregators, one per referenced column, using a
 * one-bin output by default. Each value it handles is forwarded to every sub-aggregator. At the
 * end, each sub-aggregator finishes and has its parentReference rebound to a per-location lookup
 * of its value, and then the formula is evaluated for every output cell. The others-category path
 * and merging follow the same pattern: rebind or merge the sub-aggregators first, then compute.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;

public class SimpleCustomAggregator extends AbstractCustomAggregator {
    /**
     * Not assigned in this class; it is passed to each sub-aggregator's getValue once end runs.
     */
    public LongDataList countList;

    public SimpleCustomAggregator(Aggregation req, VariablesContext variablesContext, boolean formulaValidation, LinoReader linoReader) {
        super(req, 1, variablesContext, formulaValidation, linoReader);
    }

    public SimpleCustomAggregator(Aggregation req, int bins, VariablesContext variablesContext, LinoReader linoReader) {
        super(req, bins, variablesContext, false, linoReader);
    }

    @Override
    protected void handle(double value, int[] coords) throws IOException {
        for (AbstractAggregator<?> aggregator: otherAggregators) {
            aggregator.handle(value, coords);
        }
    }

    @Override
    protected void handle(Object value, int[] coords) throws IOException {
        for (AbstractAggregator<?> aggregator: otherAggregators) {
            aggregator.handle(value, coords);
        }
    }

    @Override
    public void end() throws IOException {
        // The base end runs before the sub-aggregators finish.
        super.end();
        for (AbstractAggregator<?> otherAggregator: otherAggregators) {
            otherAggregator.end();
            // This binding has to be in place before the loop below, because formula evaluation
            // reads sub-aggregator values through getValueForRow.
            otherAggregator.parentReference.getValueForRow = (loc) -> (otherAggregator.getValue(loc, countList, true));
        }
        for (int i = 0; i < getOutDT().tensorSize; i++) {
            // For each tensor index i, the formula is evaluated against the sub-aggregator values
            // at i.
            getOutDT().set(i, doCalculation(expression.evaluable, i), true);
        }
    }

    @Override
    public AbstractAggregator.OtherCategoryProperties<Object> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
        AbstractAggregator.OtherCategoryProperties<Object> otherCategoryProperties = new AbstractAggregator.OtherCategoryProperties<>();
        // Each lookup ignores loc and returns that sub-aggregator's others aggregate, so
        // evaluating at index 0 applies the formula to the others values. These bindings remain
        // after the method returns.
        otherAggregators.forEach(agg -> agg.parentReference.getValueForRow = (loc) -> (agg.retrieveOthersCategoryProperties(axis).aggrOfOthersColumn));
        otherCategoryProperties.aggrOfOthersColumn = doCalculation(expression.evaluable, 0);
        return otherCategoryProperties;
    }

    @Override
    public DataTensor<Object> mergeTensor() {
        // Sub-aggregator tensors are merged before the base merge builds this aggregator's tensor.
        otherAggregators.forEach(AbstractAggregator::mergeTensor);
        return super.mergeTensor();
    }

    @Override
    public boolean expressionNeedsFix() {
        // The fix is reported only when formula validation is enabled.
        return formulaValidation && expression.hasPlusWithNotNumeric();
    }
}
