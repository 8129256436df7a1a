/*
 * A stub SQL dialect that inherits the generic dialect but returns date and time expressions
 * unchanged, caps varchar length at 1000, reports -1 as its identifier length, and refuses
 * in-database charts.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;

@SuppressWarnings("serial")
public class DummySQLDialect extends GenericSQLDialect {
    @Override
    public int getMaxPossibleVarcharLen() {
        return 1000;
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Semicolon exclusion uses line comments, block comments, and single- and double-quoted
        // text, where the quote finders do no escape handling.
        return new QuotedPortionFinderFactory[] { QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.MultiLineCommentFinder.META, QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META };
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // The rounding is ignored, so no truncation SQL is produced.
        return inputDateExpression;
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        return inputDateExpression;
    }

    @Override
    public String timeRange(String value, String unit) {
        return value;
    }

    @Override
    public int getIdentifiersMaxLength() {
        return -1;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return false;
    }

    @Override
    public String applyOperator(QueryUtils.OperatorType opType, QueryAst.Expr... vargs) {
        // Operators are looked up in the inherited map; an unmapped type renders the fixed text
        // "op()" and drops its arguments instead of failing.
        QueryUtils.AbstractOperator operator = operators.get(opType);
        if(operator == null){
            return "op()";
        }else{
            return operator.apply(vargs);
        }
    }

    @Override
    public String getId() {
        return "Dummy";
    }
}
