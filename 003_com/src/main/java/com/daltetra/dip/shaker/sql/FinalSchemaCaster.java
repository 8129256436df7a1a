/*
 * Builds a subquery over a chain whose columns follow the output schema's order and types. For
 * each output column, it looks up the chain column of that name and throws a CodedException if it
 * is absent. Same-typed columns are selected as is; others are cast. A string cast to a numeric
 * type becomes NULL when it was null or empty. Only output-schema columns are added to the new
 * subquery.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.sql.queries.ExpressionBuilder;

import org.apache.log4j.Logger;

public class FinalSchemaCaster {
    ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

    public SQLQueryWithSchema getCasted(SQLQueryWithSchema chain, Schema outputSchema) throws CodedException {

        SQLQueryWithSchema finalSQB = chain.makeEmptySubquery();
        for (SchemaColumn columnInOutput : outputSchema.getColumns()) {
            SchemaColumn columnInChain = chain.getCurrentColumn(columnInOutput.getName());
            if (columnInChain == null) {
                throw new CodedException(DatasetCodes.ERR_DATASET_INVALID_CONFIG, "Unable to find column " + columnInOutput.getName() + " in script output");
            }

            if (columnInChain.getType() == columnInOutput.getType()) {
                // simple column addition
                finalSQB.addColumn(columnInChain);
                finalSQB.select(columnInChain.getName());
            } else {
                // The warning fires for a string cast to a temporal type when the dialect is
                // missing or cannot cast this format; the cast is still added.
                if (columnInChain.getType() == Type.STRING && columnInOutput.getType().isTemporal() &&
                    (chain.getDialect() == null || !chain.getDialect().canCastDSSFormatToTemporal())) {
                    logger.warn("Adding implicit cast from string to " + columnInOutput.getType().getName() + ". This might not be supported by the database");
                }
                ExpressionBuilder col = chain.col(columnInChain.getName());
                ExpressionBuilder untypedCol = chain.col(columnInChain.getName());
                // Two separate references are built: col gets the chain type as its output type
                // before casting, and untypedCol is left unchanged for the empty-string test.
                col.expr.outputType.dssType = columnInChain.getType();
                if (columnInChain.getType() == Type.STRING && columnInOutput.getType().isNumeric()) {
                    // The condition is true for NULL, or for the value cast to a 100-character
                    // string equal to the empty string.
                    ExpressionBuilder cond = ebf.or(col.isnull(), untypedCol.castToString(100).eq(
                            ebf.cst("")));
                    // A negative chain max length is replaced by 1 for the typed NULL.
                    int nullMaxLength = columnInChain.getMaxLength() < 0 ? 1 : columnInChain.getMaxLength();
                    col = col.cast(columnInOutput.getType(), columnInOutput.getMaxLength()).nullWhen(cond, columnInOutput.getType(), nullMaxLength);
                    finalSQB.select(col, columnInChain.getName());
                } else {
                    finalSQB.select(col.cast(columnInOutput.getType(), Integer.valueOf(columnInOutput.getMaxLength())), columnInChain.getName());
                }
                // A copy of the output column keeps its type and length, but takes the chain
                // column's name.
                SchemaColumn updatedColumn = new SchemaColumn(columnInOutput);
                updatedColumn.setName(columnInChain.getName());
                finalSQB.addColumn(updatedColumn);
            }
        }
        return finalSQB;
    }


    private static final Logger logger = Logger.getLogger("dip.shaker.sql.cast");
}
