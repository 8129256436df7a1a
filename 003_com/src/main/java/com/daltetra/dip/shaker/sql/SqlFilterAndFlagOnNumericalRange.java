/*
 * Builds the SQL condition for a numeric range filter on one column: the column is cast to float
 * unless its input type is numeric, then compared with the optional inclusive min and max bounds
 * from the parameter.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnNumericalRange;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class SqlFilterAndFlagOnNumericalRange extends AbstractSqlFilterAndFlagOnSimpleCriteria {

    public SqlFilterAndFlagOnNumericalRange(SQLQueryWithSchema chain, FilterAndFlagOnNumericalRange.Parameter parameter) {
        super(chain, parameter);


    }

    @Override
    protected ExpressionBuilder exprFor(String column) {
        Preconditions.checkArgument(chain.getCurrentColumn(column) != null, "No schema column found for column "+column);
        ExpressionBuilder comparableCol = chain.col(column);

        Optional<SchemaColumn> inputColumn = chain.getInputColumn(column);

        // Without an input schema column there is no type to check, so the bare column expression
        // is returned as is.
        if(!inputColumn.isPresent()) {
            logger.debugV("No schema column found for column %s", column);
            return comparableCol;
        }

        if(!inputColumn.get().getType().isNumeric()) {
            // The cast makes the comparisons below numeric for columns whose input type is not
            // numeric.
            comparableCol = comparableCol.castToFloat();
        }
        Double min = getTypedParameter().min;
        Double max = getTypedParameter().max;

        // A missing bound leaves that side open, so with none every numeric value matches.
        // Bounds that are present are inclusive.
        if(min == null && max != null){
            return comparableCol.lte(ebf.cst(max));
        }
        else if(min != null && max == null){
            return comparableCol.gte(ebf.cst(min));
        }
        else if(min == null){
            return comparableCol.isnotnull();
        }
        else{
            return comparableCol.gte(ebf.cst(min)).and(comparableCol.lte(ebf.cst(max)));
        }
    }

    private FilterAndFlagOnNumericalRange.Parameter getTypedParameter(){
        return (FilterAndFlagOnNumericalRange.Parameter) getTypedParams();
    }
}
