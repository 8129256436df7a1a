/*
 * Changes the regex operator setup of PostgreSQLDialect. REGEXP_REPLACE is registered with an
 * optional fourth, case-insensitivity argument, and REGEXP_SUBSTR is dropped from the operator
 * table.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;

public class PostgreSQL14Dialect extends PostgreSQLDialect {
    @Override
    protected void initRegexpOperators() {

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                String pattern = toSQLNoBrackets(args[1]);
                String replacement = toSQLNoBrackets(args[2]);
                String caseSensitive = "cg";
                if (args.length > 3) {
                    // The flags default to "cg", and a true fourth argument switches them to "ig".
                    // Both forms keep the trailing g, giving for example REGEXP_REPLACE(col, 'a',
                    // 'b', 'ig').
                    caseSensitive = getParamAs(args[3], Boolean.class) ? "ig" : "cg";
                }

                return String.format("REGEXP_REPLACE(%s, %s, %s, '%s')", column, pattern, replacement, caseSensitive);
            }
        });

        removeOperator(QueryUtils.OperatorType.REGEXP_SUBSTR);
    }
}
