/*
 * Builds override outcome computers whose match conditions are formulas. `init` walks the
 * configured overrides in order and registers each one with the base class under its name and
 * outcome. Each override's filter description is first turned into a parsed expression by the
 * filter type that the concrete subclass chooses. One variant matches raw observations by wrapping
 * each one in a read-only row view; the other matches data-layer rows directly. The column factory
 * given at construction is shared by every filter built from it.
 */
package com.daltetra.dip.analysis.ml.prediction.overrides;

import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputer;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;

public abstract class FormulaOverridesOutcomeComputer<T> extends OverridesOutcomeComputer<T> implements Serializable {

    /**
     * Public and unset by the no-arg constructor, so it must be assigned before `init`, which
     * iterates its overrides list.
     */
    public MLOverridesParams overridesParams;
    /**
     * Bound into every parsed expression, so formulas resolve column references through this one
     * factory.
     */
    public ColumnFactory cf;

    /**
     * Leaves both fields null; calling `init` before assigning them fails on the null params.
     */
    public FormulaOverridesOutcomeComputer() {
        super();
    }
    
    public FormulaOverridesOutcomeComputer(MLOverridesParams overridesParams, ColumnFactory cf) {
        super();
        this.overridesParams = overridesParams;
        this.cf = cf;
    }
    
    /**
     * A formula that fails to parse throws out of the loop, so the overrides before it stay
     * registered and the initialized flag is never set.
     */
    public void init() {
        for (MLOverridesParamsBase.MLOverride<FilterDesc> override: overridesParams.overrides) {
            registerCandidate(
                    override.name, 
                    override.outcome, 
                    getOverrideFilter(override.filter, cf));
        }
        // Set only after every candidate registered without error.
        this.initialized = true;
    }
    
    /**
     * Package-private hook: each subclass returns the filter type that can evaluate its own row
     * type `T`.
     */
    abstract OverrideFilter<T> getOverrideFilter(FilterDesc filterDesc, ColumnFactory cf);
    
    // Base filter evaluating a formula, implemented for raw observations and for rows
    private static abstract class FormulaOverrideFilter<T> implements OverrideFilter<T> {
        
        /**
         * Parsed once per override and reused for every `matches` call.
         */
        final Expression expression;
        
        /**
         * Turns the filter description into a formula string, parses it and binds the column
         * factory. Any exception, checked or not, is rethrown as a `RuntimeException`, so bad
         * formulas surface during `init` rather than while matching.
         */
        FormulaOverrideFilter(FilterDesc filterDesc, ColumnFactory cf) {
            try {
                this.expression = new Expression(FilterDescUtils.getGrelExpression(filterDesc));
                this.expression.setColumnFactory(cf);
            } catch (Exception e) {
                throw new RuntimeException("Failed to instantiate override filter with formula", e);
            }
        }
    }
    
    /**
     * Matches raw observations; the formulas resolve columns through a `ReadOnlyColumnFactory`
     * built from the given column names.
     */
    public static class RawObservationFormulaOutcomeComputer extends FormulaOverridesOutcomeComputer<RawObservation> {
        
        public RawObservationFormulaOutcomeComputer(MLOverridesParams overridesParams, String[] columns) {
            super(overridesParams, new ReadOnlyColumnFactory(columns));
        }

        @Override
        OverrideFilter<RawObservation> getOverrideFilter(FilterDesc filterDesc, ColumnFactory cf) {
            return new RawObservationFormulaOverrideFilter(filterDesc, cf);
        }
        
        private static class RawObservationFormulaOverrideFilter extends FormulaOverrideFilter<RawObservation> {
            
            RawObservationFormulaOverrideFilter(FilterDesc filterDesc, ColumnFactory cf) {
                super(filterDesc, cf);
            }
            
            @Override
            public Boolean matches(RawObservation row) {
                // A new read-only `Row` view is built from the observation's map on each call,
                // because the expression evaluates `Row`s, not observations.
                ReadOnlyRowObservation readOnlyRow = new ReadOnlyRowObservation(row);
                return expression.isTrueish(readOnlyRow);
            }
            
        }
        
    }
    
    /**
     * Matches data-layer rows, using the caller's column factory unchanged.
     */
    public static class RowFormulaOutcomeComputer extends FormulaOverridesOutcomeComputer<Row> {
        
        public RowFormulaOutcomeComputer(MLOverridesParams overridesParams, ColumnFactory cf) {
            super(overridesParams, cf);
        }

        @Override
        OverrideFilter<Row> getOverrideFilter(FilterDesc filterDesc, ColumnFactory cf) {
            return new RowFormulaOverrideFilter(filterDesc, cf);
        }
        
        private static class RowFormulaOverrideFilter extends FormulaOverrideFilter<Row> {
            
            RowFormulaOverrideFilter(FilterDesc filterDesc, ColumnFactory cf) {
                super(filterDesc, cf);
            }
            
            @Override
            public Boolean matches(Row row) {
                // The row is already a `Row`, so it goes straight to the expression with no
                // wrapper.
                return expression.isTrueish(row);
            }
            
        }
    }
}
