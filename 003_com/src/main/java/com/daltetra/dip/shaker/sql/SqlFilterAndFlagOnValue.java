/*
 * Builds the SQL condition for matching a column against a list of values: each value yields one
 * predicate and the predicates are OR-ed, so a row matches when any value matches, and null cells
 * never match. Values are first converted to the column's native type; they are compared natively
 * only when every value converts and matching is not SUBSTRING, otherwise the column is cast to a
 * string and compared as text. Lowercase normalization applies only to textual comparison, and
 * full-string matches on date columns may add a formatted comparison for dialects that ask for it.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnValue;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QuerySQLWriter;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDate;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SqlFilterAndFlagOnValue extends AbstractSqlFilterAndFlagOnSimpleCriteria {

    public SqlFilterAndFlagOnValue(SQLQueryWithSchema chain, FilterAndFlagOnValue.Parameter parameter) {
        super(chain, parameter);
    }

    @Override
    protected ExpressionBuilder exprFor(String column) {
        Preconditions.checkArgument(chain.getCurrentColumn(column) != null, "No schema column found for column "+column);
        ExpressionBuilder comparableCol = chain.col(column);
        SchemaColumn schemaColumn = chain.getCurrentColumn(column);
        Type columnType = schemaColumn.getType();
        comparableCol.expr.outputType.dssType = columnType;

        List<Object> values = convertToNativeType(columnType, getTypedParameter().values);
        // Native comparison needs every value converted: convertToNativeType skips null and
        // unparseable values, so a shorter list forces textual comparison. When the sizes match,
        // values.get(idx) lines up with the idx-th parameter value.
        boolean useNativeType = values.size() == getTypedParameter().values.size();
        boolean isString = columnType == Type.STRING;

        // whether the constant must be cast to string too: only when a non-string column is compared as a string
        // and the dialect requires strict type comparison
        boolean shouldCastValue = false;

        // SUBSTRING mode casts to a 100-character string even when all values converted, since
        // containment is only textual.
        if (!isString && (!useNativeType || getTypedParameter().matchingMode == StringMatchingMode.SUBSTRING)) {
            isString = true;
            comparableCol = comparableCol.castToString(100);
            shouldCastValue = chain.getDialect().requiresStrictTypeComparison();
        }

        List<ExpressionBuilder> valueExprs = new ArrayList<>();
        int idx = -1;
        for (String value: getTypedParameter().values) {
            String comparableValue = value;
            idx++;
            switch(getTypedParameter().normalizationMode) {
                case NORMALIZED:
                    throw new Error("Unreachable");
                case LOWERCASE:
                    // Locale.ENGLISH keeps lowercasing independent of the JVM default locale.
                    if (isString) {
                        comparableCol = comparableCol.lower();
                        comparableValue = comparableValue.toLowerCase(Locale.ENGLISH);
                    }
                    break;
            }

            // Boolean columns compared natively use IS TRUE / IS FALSE tests instead of equality;
            // reaching here implies useNativeType, so the cast to Boolean holds.
            if (!isString && columnType == Type.BOOLEAN) {
                Boolean b = (Boolean)values.get(idx);
                valueExprs.add(comparableCol.isnotnull().and(b ? comparableCol.isTrue() : comparableCol.isFalse()));
                continue;
            }

            // Textual constants are forced to the STRING type, while native constants carry the
            // converted Long, Double or Joda value.
            Type forcedType = isString ? Type.STRING : null;
            ExpressionBuilder constant  = !isString ? ebf.cst(values.get(idx)) : ebf.cst(comparableValue, forcedType);
            if (shouldCastValue) constant = constant.castToString(100);

            switch(getTypedParameter().matchingMode) {
                case PATTERN:
                    throw new Error("Unreachable");
                case SUBSTRING:
                    valueExprs.add(comparableCol.isnotnull().and(comparableCol.contains(constant)));
                    break;
                case FULL_STRING:
                    ExpressionBuilder expressionBuilder = comparableCol.eq(constant);
                    // in case we are comparing columns of DATE, or DATEONLY types to a string, we need to format the date
                    // to match what was given as an input
                    
                    if(columnType.isTimestamp() && chain.getDialect().shouldForceFormatForDateComparison()){
                        // The extra comparison formats the original, uncast column, so it carries
                        // neither the string cast nor the lowercasing applied to comparableCol; a
                        // timestamp cell is compared as text of the form yyyy-MM-dd HH:mm:ss.
                        expressionBuilder  = expressionBuilder.or(chain.col(column).format(Type.DATE,"yyyy-MM-dd HH:mm:ss").eq(constant));
                    } else if(columnType == Type.DATEONLY && chain.getDialect().shouldForceFormatForDateOnlyComparison()){
                        expressionBuilder  = expressionBuilder.or(chain.col(column).format(Type.DATEONLY,"yyyy-MM-dd").eq(constant));
                    }
                    valueExprs.add(comparableCol.isnotnull().and(expressionBuilder));
                    break;

            }
        }
        // Fails when the parameter holds no values, since there would be nothing to OR together.
        Preconditions.checkArgument(!valueExprs.isEmpty(), "No value to flag rows on.");

        ExpressionBuilder colExpr = valueExprs.get(0);
        for (int i = 1; i < valueExprs.size(); i++) {
            colExpr = colExpr.or(valueExprs.get(i));
        }
        return colExpr;
    }

    /**
     * Returns the values converted for the column type, in input order, skipping nulls and values
     * that fail to parse; types without a case here, such as STRING, convert nothing. The
     * keepDatetimeAsString app parameter, false by default, turns off conversion for DATETIMENOTZ
     * and DATEONLY.
     */
    private List<Object> convertToNativeType(Type t, List<String> values) {
        List<Object> converted = new ArrayList<>();
        boolean stayAsString = DKUApp.getParams().getBoolParam("dku.FilterAndFlagOnValue.keepDatetimeAsString", false);
        for (String s: values) {
            if (s == null) {
                continue;
            }
            switch(t) {
                case BOOLEAN:
                    Boolean b = new com.daltetra.dip.shaker.types.Boolean().parseNoFail(s);
                    if (b != null) {
                        converted.add(b);
                        continue;
                    }
                    break;

                case TINYINT:
                case SMALLINT:
                case BIGINT:
                case INT:
                    long l = new LongMeaning().longValue(s);
                    // A result of Long.MAX_VALUE counts as a parse failure, so that exact value is
                    // never compared natively.
                    if (l != Long.MAX_VALUE) {
                        converted.add(l);
                        continue;
                    }
                    break;
                case FLOAT:
                case DOUBLE:
                    double d = new DoubleMeaning().doubleValue(s);
                    // NaN counts as a parse failure.
                    if (!Double.isNaN(d)) {
                        converted.add(d);
                        continue;
                    }
                    break;

                case DATE:
                    try {
                        DateTime date = QuerySQLWriter.isoFormatter.parseDateTime(s);
                        converted.add(date);
                        continue;
                    } catch(IllegalArgumentException e) {
                    }
                    break;
                case DATETIMENOTZ:
                    // With stayAsString set, control falls through DATEONLY, whose check also
                    // fails, to default, so the value is not converted.
                    if (!stayAsString) {
                        try {
                            LocalDateTime date = QuerySQLWriter.sqlFormatter.parseLocalDateTime(s);
                            converted.add(date);
                            continue;
                        } catch(IllegalArgumentException e) {}
                        // The format without milliseconds is tried first, then the one with
                        // milliseconds; failing both leaves the value unconverted.
                        try {
                            LocalDateTime date = QuerySQLWriter.sqlFormatterMilli.parseLocalDateTime(s);
                            converted.add(date);
                            continue;
                        } catch(IllegalArgumentException e) {}
                        break;
                    }
                case DATEONLY:
                    if (!stayAsString) {
                        try {
                            LocalDate date = QuerySQLWriter.sqlDateFormatter.parseLocalDate(s);
                            converted.add(date);
                            continue;
                        } catch(IllegalArgumentException e) {}
                        break;
                    }
                default:
                    break;
            }
        }
        return converted;
    }
    
    private FilterAndFlagOnValue.Parameter getTypedParameter() {
        return (FilterAndFlagOnValue.Parameter) getTypedParams();
    }
}
