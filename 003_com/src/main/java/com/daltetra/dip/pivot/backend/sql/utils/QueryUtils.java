/*
 * Produces SQL fragments through the dialect-aware query AST: inValues renders an IN test, and
 * safeRandomIdentifier builds random names from a prefix.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QuerySQLWriter;

import java.util.List;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

public class QueryUtils {

    /**
     * tested is inlined verbatim, so callers pass an already quoted column expression. transform,
     * when given, is applied to each value before the value becomes SQL.
     */
    public static String inValues(SQLDialect dialect, String tested, List<String> vals, Function<String, String> transform, Type asType) {
        List<String> transformedVals = transform == null ? vals : vals.stream().map(transform::apply).collect(Collectors.toList());
        List<QueryAst.Expr> valsExprs;
        // STRING values become quoted string literals. Any other type inlines each raw value
        // wrapped in a CAST to asType.
        if (asType == Type.STRING) {
            valsExprs = transformedVals.stream().map(dialect::quoteString).map(QueryAst.InlineExpr::new).collect(Collectors.toList());
        } else {
            valsExprs = transformedVals.stream().map(v ->
                new QueryAst.OperatorExpr(com.daltetra.dip.sql.queries.QueryUtils.OperatorType.CAST, new QueryAst.InlineExpr(v), new QueryAst.ConstExpr(asType))).collect(Collectors.toList());
        }
        QueryAst.Expr inExpr = new QueryAst.OperatorExpr(com.daltetra.dip.sql.queries.QueryUtils.OperatorType.IN, new QueryAst.InlineExpr(tested), new QueryAst.ListExpr(valsExprs));
        return new QuerySQLWriter(dialect).toSQL(inExpr);
    }

    private static final String chars = "azertyuiopqsdfghjklmwxcvbn0123456789";

    private static final Random rd = new Random();

    /**
     * Appends 10 characters drawn from the 36 lowercase letters and digits, so prefix "tmp_" gets
     * one of 36^10 possible suffixes. No collision check is made.
     */
    public static String safeRandomIdentifier(String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix);
        for(int i = 0; i < 10; i++ ) {
            sb.append(chars.charAt(rd.nextInt(chars.length())));
        }

        return sb.toString();
    }
}
