/*
 * Translates GREL formula calls into SQL query expression trees and renders them as SQL text for a
 * given dialect. The constructor registers, through the inherited withOp and withDynamicOp, a
 * mapping from each GREL operator or function name to an OperatorType. Many entries also carry a
 * lambda that rewrites the argument builders first, such as shifting substring indexes, adding
 * units or casting. Private helpers handle positions, date units and constant folding for sum and
 * avg. translateToString writes the finished tree with the dialect and needs a non-null dialect.
 * adjustCastToDate registers datePart again once a schema and dataset parameters are known.
 */
package com.daltetra.dip.expressions;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetHandler.DatasetParams;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.ClickHouseSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst.Column;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.daltetra.dip.sql.queries.QuerySQLWriter;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.base.Preconditions;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;
import com.google.refine.expr.functions.date.DatePart;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Mapping instance tied to one SQL dialect; the dialect may be null, which only the replace
 * registration and translateToString check.
 */
public class GrelToQueryMapping extends GrelTranslator.GrelMapping {
    /**
     * Assigned only at the end of the constructor; the private helpers read this field, while the
     * lambdas built in the constructor use the constructor parameter of the same name.
     */
    SQLDialect dialect;
    /**
     * Factory for constant, operator and case-when builders used by every rewrite lambda and
     * helper.
     */
    ExpressionBuilderFactory ef = new ExpressionBuilderFactory();

    public GrelToQueryMapping(SQLDialect dialect) {
        // The configuration flag, false by default, chooses between integer-style DIV and
        // FLOAT_DIV for the GREL "/" operator.
        boolean useLegacyDivision = ApplicationConfigurator.getParams().getBoolParam("dku.grel.useLegacyDivision", false);
        // Each withOp call returns the mapping, so the whole table is one chained expression; the
        // optional lambda receives the already translated argument builders and returns the
        // arguments for the named operator.
        withOp("&&", OperatorType.AND)
                .withOp("||", OperatorType.OR)
                .withOp("!", OperatorType.NOT)
                .withOp("==", OperatorType.EQ)
                .withOp("!=", OperatorType.NE)
                .withOp(">", OperatorType.GT)
                .withOp("<", OperatorType.LT)
                .withOp(">=", OperatorType.GE)
                .withOp("<=", OperatorType.LE)
                .withOp("+", OperatorType.PLUS)
                .withOp("-", OperatorType.MINUS)
                .withOp("*", OperatorType.TIMES)
                .withOp("%", OperatorType.MOD)
                .withOp("/", useLegacyDivision ? OperatorType.DIV : OperatorType.FLOAT_DIV)
                .withOp("not", OperatorType.NOT)
                .withOp("and", OperatorType.AND)
                .withOp("or", OperatorType.OR)
                .withOp("isTrue", OperatorType.ISTRUE)
                .withOp("isFalse", OperatorType.ISFALSE)
                .withOp("isNull", OperatorType.ISNULL)
                .withOp("isNotNull", OperatorType.ISNOTNULL)
                .withOp("contains", OperatorType.CONTAINS)
                .withOp("startsWith", OperatorType.OR, (args) -> new ExpressionBuilder[]{args[1].isNullOrEmptyString(), args[0].startsWith(args[1])})
                .withOp("endsWith", OperatorType.OR, (args) -> new ExpressionBuilder[]{args[1].isNullOrEmptyString(), args[0].endsWith(args[1])})
                .withOp("toLowercase", OperatorType.LOWER)
                .withOp("toUppercase", OperatorType.UPPER)
                .withOp("isBlank", OperatorType.IS_BLANK)
                .withOp("isNonBlank", OperatorType.IS_NON_BLANK)
                .withOp("length", OperatorType.LENGTH)
                .withOp("trim", OperatorType.TRIM)
                .withOp("concat", OperatorType.CONCAT)
                .withOp("substring", OperatorType.SUBSTR, (args) -> {
                    // A literal first argument, for example a number, is turned into a string
                    // constant so its length can be computed here; array literals are rejected by
                    // the helper.
                    if (args[0].expr instanceof ConstExpr) {
                        args[0] = convertConstantExpressionToString(((ConstExpr) args[0].expr));
                    }
                    // Compute string length directly if the string is a literal, else compute it inside SQL
                    ExpressionBuilder stringLength = args[0].expr instanceof ConstExpr ? ef.cst(((ConstExpr) args[0].expr).value.toString().length()) : args[0].length();
                    // A negative start counts from the end: substring("hello", -3) gives -3 + 5 =
                    // 2.
                    ExpressionBuilder start = convertToPosition(args[1], stringLength);
                    // With no end argument the length is the whole string length, which reaches
                    // past the end from any start.
                    ExpressionBuilder substringLength = stringLength;
                    // For substring("hello", 1, 3) the end is 3 and the computed length is 3 - 1 =
                    // 2.
                    if (args.length == 3) {
                        ExpressionBuilder end = convertToPosition(args[2], stringLength);
                        // The substring length is end minus start, never negative, folded to a
                        // constant when both are constants.
                        substringLength = computeSubstringLength(start, end);
                    }
                    // In SQL, index of the first character of a string is 1, not 0!
                    start = start.expr instanceof ConstExpr ? ef.cst(((Number) ((ConstExpr) start.expr).value).intValue() + 1) : start.plus(1);
                    // SUBSTR takes the string, the 1-based start and the length, in that order.
                    return new ExpressionBuilder[] {args[0], start, substringLength};
                })
                .withOp("indexOf", OperatorType.CASE_WHEN, (args) -> new ExpressionBuilder[] {args[1].isNullOrEmptyString(), ef.cst(0), args[0].indexOf(args[1])})
                .withOp("lastIndexOf", OperatorType.CASE_WHEN, (args) -> new ExpressionBuilder[] {args[1].isNullOrEmptyString(), args[0].length(), args[0].lastIndexOf(args[1])})
                .withOp("md5", OperatorType.MD5)
                .withOp("sha256", OperatorType.SHA256)
                .withOp("sha512", OperatorType.SHA512)
                .withOp("ord", OperatorType.ORD, (args) -> args.length == 1 ? new ExpressionBuilder[] {args[0].castToString(dialect.getDefaultVarcharLen())} : args)
                .withOp("char", OperatorType.CHAR, (args) -> args.length == 1 ? new ExpressionBuilder[] {args[0].castToInt()} : args)
                .withOp("abs", OperatorType.ABS)
                .withOp("ceil", OperatorType.CEIL)
                .withOp("floor", OperatorType.FLOOR)
                .withOp("round", OperatorType.ROUND)
                .withOp("sqrt", OperatorType.SQRT)
                .withOp("exp", OperatorType.EXP)
                .withOp("ln", OperatorType.LN)
                .withOp("log", OperatorType.LOG)
                .withOp("mod", OperatorType.MOD)
                .withOp("pow", OperatorType.POW)
                .withOp("quotient", OperatorType.QUOTIENT)
                .withOp("even", OperatorType.EVEN)
                .withOp("odd", OperatorType.ODD)
                .withOp("coalesce", OperatorType.COALESCE)
                .withOp("cos", OperatorType.COS)
                .withOp("sin", OperatorType.SIN)
                .withOp("tan", OperatorType.TAN)
                .withOp("acos", OperatorType.ACOS)
                .withOp("asin", OperatorType.ASIN)
                .withOp("atan", OperatorType.ATAN)
                .withOp("atan2", OperatorType.ATAN2)
                .withOp("cosh", OperatorType.COSH)
                .withOp("sinh", OperatorType.SINH)
                .withOp("tanh", OperatorType.TANH)
                .withOp("degrees", OperatorType.DEGREES)
                .withOp("radians", OperatorType.RADIANS)
                .withOp("fact", OperatorType.FACT)
                .withOp("combin", OperatorType.COMBIN)
                .withOp("dec2hex", OperatorType.DEC2HEX)
                .withOp("rand", OperatorType.RAND)
                .withOp("now", OperatorType.NOW)
                .withOp("min", OperatorType.LEAST)
                .withOp("max", OperatorType.GREATEST)
                .withOp("avg", OperatorType.AVG_DIV, (args) -> {
                    // Two running builders: sum collects the numerators and colCnt the number of
                    // values, both passed to AVG_DIV in that order.
                    ExpressionBuilder sum = ef.expr();
                    ExpressionBuilder colCnt = ef.expr();
                    for(ExpressionBuilder column : args) {
                        // An argsToArray result is unpacked only when it is the sole argument;
                        // alongside other arguments an array is skipped entirely.
                        if(column.expr instanceof OperatorExpr && ((OperatorExpr) column.expr).op == OperatorType.TO_ARRAY) {
                            if (args.length <= 1) { // unpack the array of expressions and process them
                                for (Expr expr : ((OperatorExpr) column.expr).args) {
                                    ExpressionBuilder denominator = createExpressionForAvgDenominator(expr, true);
                                    ExpressionBuilder colValue = createExpressionForSum(expr, true);
                                    // Arguments whose sum helper returns null, such as an array
                                    // constant mixed with other arguments or an empty list, add to
                                    // neither the sum nor the count.
                                    if (colValue != null) {
                                        sum = sum.plus(colValue);
                                        colCnt = colCnt.plus(denominator);
                                    }
                                }
                            }
                        } else {
                            // For avg(2, 4) each constant gives a sum term and a count of 1, so
                            // AVG_DIV receives 2 + 4 and 1 + 1.
                            ExpressionBuilder denominator = createExpressionForAvgDenominator(column.expr, args.length > 1);
                            ExpressionBuilder colValue = createExpressionForSum(column.expr, args.length > 1);
                            if (colValue != null) {
                                sum = sum.plus(colValue);
                                colCnt = colCnt.plus(denominator);
                            }
                        }
                    }

                    // Numerator and denominator stay in this order for AVG_DIV.
                    return new ExpressionBuilder[] {sum, colCnt};
                })
                    .withOp("argsToArray",OperatorType.TO_ARRAY)

                    .withOp("sum", OperatorType.PLUS, (args) -> {
                    // Unlike avg, the terms are collected as separate arguments and PLUS joins
                    // them.
                    List<ExpressionBuilder> outArgs = new ArrayList<>();
                    for(ExpressionBuilder column : args) {
                        // Same unpacking rule as avg: an argsToArray result is expanded only when
                        // it is the only argument.
                        if(column.expr instanceof OperatorExpr && ((OperatorExpr) column.expr).op == OperatorType.TO_ARRAY) {
                            if (args.length <= 1) { // unpack the array of expressions and process them
                                for (Expr expr : ((OperatorExpr) column.expr).args) {
                                    ExpressionBuilder colValue = createExpressionForSum(expr, true);
                                    if (colValue != null) {
                                        outArgs.add(colValue);
                                    }
                                }
                            }
                        } else {
                            // The flag tells the helper whether other arguments are present, which
                            // changes how columns and array constants are summed.
                            ExpressionBuilder colValue = createExpressionForSum(column.expr, args.length > 1);
                            if (colValue != null) {
                                outArgs.add(colValue);
                            }
                        }
                    }


                    // Null terms were dropped above, so the resulting array may be shorter than
                    // the input arguments.
                    return outArgs.toArray(new ExpressionBuilder[0]);
                })
                .withOp("toString", OperatorType.CAST, (args) -> {

                    // -1 means no explicit maximum length; only a positive value is applied.
                    int maxLength = -1;

                    // A second argument is accepted only as a numeric constant, which is read as
                    // the maximum string length; anything else is an error.
                    if (args.length > 1) {
                        Expr f = args[1].expr;
                        if(f instanceof ConstExpr && ((ConstExpr)f).value instanceof Number) {
                            maxLength = ((Number)(((ConstExpr)f).value)).intValue();
                        } else {
                            throw new IllegalArgumentException("String format parameter isn't supported");
                        }
                    }

                    if (args.length > 0) {
                        ExpressionBuilder x = args[0];
                        // Numeric and boolean inputs always get a cast length of 100, ignoring any
                        // length given as the second argument.
                        if (x.expr.outputType.dssType != null && x.expr.outputType.dssType.isNumericOrBoolean()) {
                            return new ExpressionBuilder[] {args[0], ef.cst(Type.STRING), ef.cst(100)};
                        } else {
                            // Other inputs use the given length when positive, for example
                            // toString(col, 20) casts to a string of length 20; otherwise the cast
                            // has no length.
                            if(maxLength > 0) {
                                return new ExpressionBuilder[] {args[0], ef.cst(Type.STRING), ef.cst(maxLength)};
                            } else {
                                return new ExpressionBuilder[] {args[0], ef.cst(Type.STRING)};
                            }

                        }
                    }
                    // With no arguments the call is passed through unchanged to CAST.
                    return args;
                })
                .withOp("toNumber", OperatorType.CAST, (args) -> {
                    // Only the first argument is kept; it becomes a cast to DOUBLE.
                    if (args.length > 0) {
                        return new ExpressionBuilder[] {args[0], ef.cst(Type.DOUBLE)};
                    }
                    return args;
                })
                .withOp("diff", OperatorType.DATEDIFF, (args) -> {
                    // With two dates no unit is given, so "days" is converted and appended,
                    // producing the constant "DAY".
                    if (args.length == 2) {
                        ExpressionBuilder[] fullArgs = new ExpressionBuilder[3];
                        fullArgs[0] = args[0];
                        fullArgs[1] = args[1];
                        fullArgs[2] = convertToSQLDialectUnit("days", ef.cst("DAY")); // default to "days"
                        return fullArgs;
                    } else if (args.length > 2) {
                        // Only a constant unit can be normalised; a unit computed at run time is
                        // passed through as it is.
                        if (args[2].expr instanceof ConstExpr) {
                            String unit = ((ConstExpr) args[2].expr).value.toString();
                            ExpressionBuilder converted = args[2];
                            converted = convertToSQLDialectUnit(unit, converted);
                            args[2] = converted;
                        }
                    }
                    return args;
                })
                .withOp("asDate", OperatorType.CAST, (args) -> {
                    // The value is cast to Type.DATE; the extra arguments are dropped.
                    if (args.length > 0) {
                        return new ExpressionBuilder[] {args[0], ef.cst(Type.DATE)};
                    }
                    return args;
                })
                .withOp("asDatetimeTz", OperatorType.CAST, (args) -> {
                    // Like asDate, this casts to Type.DATE.
                    if (args.length > 0) {
                        return new ExpressionBuilder[] {args[0], ef.cst(Type.DATE)};
                    }
                    return args;
                })
                .withOp("asDateOnly", OperatorType.CAST, (args) -> {
                    if (args.length > 0) {
                        // The value is cast to the date-only type; extra arguments are dropped.
                        return new ExpressionBuilder[] {args[0], ef.cst(Type.DATEONLY)};
                    }
                    return args;
                })
                .withOp("asDatetimeNoTz", OperatorType.CAST, (args) -> {
                    if (args.length > 0) {
                        // The value is cast to the datetime-without-timezone type; extra arguments
                        // are dropped.
                        return new ExpressionBuilder[] {args[0], ef.cst(Type.DATETIMENOTZ)};
                    }
                    return args;
                })
                .withOp("asBool", OperatorType.CAST, (args) -> {
                    if (args.length > 0) {
                        // The value is cast to BOOLEAN; extra arguments are dropped.
                        return new ExpressionBuilder[] {args[0], ef.cst(Type.BOOLEAN)};
                    }
                    return args;
                })
                .withDynamicOp("trunc", (grelName, evaluableArgs, args) -> {
                    // The dynamic form builds the DATETRUNC operator itself so the output type can
                    // be changed afterwards.
                    if (args.length > 0) {
                        // cast string to date
                        args[0] = args[0].castToDate();
                    }
                    // A constant unit such as "months" becomes "MONTH"; a non-constant unit is
                    // left as given.
                    if (args.length > 1) {
                        if (args[1].expr instanceof ConstExpr) {
                            String unit = ((ConstExpr) args[1].expr).value.toString();
                            ExpressionBuilder converted = args[1];
                            converted = convertToSQLDialectUnit(unit, converted);
                            args[1] = converted;
                        }
                    }
                    ExpressionBuilder opExpr = ef.op(OperatorType.DATETRUNC, (Object[]) args);
                    // For ClickHouse the truncated value is marked with the DATE output type.
                    if (dialect instanceof ClickHouseSQLDialect) {
                        opExpr.expr.outputType.dssType = Type.DATE;
                    }
                    return opExpr;
                })
                .withOp("datePart", OperatorType.DATEPART, (args) -> {
                    // The first argument is always cast to a date before a part is extracted.
                    if (args.length > 0) {
                        // cast string to date
                        args[0] = args[0].castToDate();
                        // A third argument is a timezone; the date is converted from it to UTC
                        // before the part is read.
                        if (args.length > 2) {
                            args[0] = args[0].convertFromTz(args[2], "UTC");
                        }
                    }

                    // A constant part name is parsed with the GREL date-part parser and replaced
                    // by the SQL date-part name, for example a week-of-year unit becomes
                    // "WEEK_OF_YEAR".
                    if (args.length > 1) {
                        if (args[1].expr instanceof ConstExpr) {
                            // converting DateUnit to unix DatePart
                            String unit = ((ConstExpr) args[1].expr).value.toString();
                            args[1] = convertPartToSQLDialectUnit(unit);
                        }
                    }
                    return args;
                })
                .withOp("inc", OperatorType.DATE_ADD, (args) -> {
                    // The unit is the third argument of inc; a constant unit is normalised to the
                    // SQL unit names and any other value is left unchanged.
                    if(args.length > 2) {
                        if (args[2].expr instanceof ConstExpr) {
                            String unit = ((ConstExpr) args[2].expr).value.toString(); // TODO could be unit or unixdatepart we do not know here.
                            ExpressionBuilder converted = args[2];
                            converted = convertToSQLDialectUnit(unit, converted);
                            args[2] = converted;
                        }
                    }
                     // The date and the amount pass through unchanged.
                     return args;
                })
                .withOp("if", OperatorType.CASE_WHEN)
                .withOp("switch", OperatorType.SWITCH_WHEN)
                .withOp("geoBuffer", OperatorType.ST_BUFFER)
                .withOp("geoMakeValid", OperatorType.ST_MAKEVALID)
                .withOp("geoContains", OperatorType.ST_CONTAINS)
                .withOp("geoSimplify", OperatorType.ST_SIMPLIFY)
                .withOp("geoEnvelope", OperatorType.ST_ENVELOPE)
        ;
        // Dialects comparing case-insensitively get a CASE WHEN form whose main replace is forced
        // case-sensitive; an empty or null search string replaces the empty string instead.
        if (dialect != null && dialect.hasCaseInsensitiveComparisons()) {
            // Arguments of CASE_WHEN: the condition that the search string is null or empty, the
            // replacement for that case, then the case-sensitive replace; a null replacement
            // becomes "".
            withOp("replace", OperatorType.CASE_WHEN, (args) -> new ExpressionBuilder[] {args[1].isNullOrEmptyString(), args[0].replace(ef.cst(""), args[2].coalesce(ef.cst(""))), args[0].caseSensitivity(true).replace(args[1], args[2].coalesce(ef.cst("")))});
        } else {
            // 2 cases:
            // - non empty constant: normal replace
            // - all other cases: case when exprArgs[1] == "" then replace ALL by <REPL> else usual replace (worst-case)
            withDynamicOp("replace", (grelName, evaluableArgs, exprArgs) -> {
                // A constant, non-blank search string needs no empty check, so a single replace is
                // built; a null replacement still becomes "".
                if (exprArgs[1].expr instanceof ConstExpr && ((ConstExpr)exprArgs[1].expr).value instanceof String && StringUtils.isNotBlank((String) ((ConstExpr)exprArgs[1].expr).value)) {
                    return exprArgs[0].replace(exprArgs[1], exprArgs[2].coalesce(ef.cst("")));
                } else {
                    // Any other search value, including a column or a blank constant, gets the
                    // CASE WHEN form, chosen when the SQL runs.
                    return ef.op(OperatorType.CASE_WHEN, exprArgs[1].isNullOrEmptyString(), exprArgs[0].replace(ef.cst(""), exprArgs[2].coalesce(ef.cst(""))), exprArgs[0].replace(exprArgs[1], exprArgs[2].coalesce(ef.cst(""))));
                }
            });
        }

        // Stored last; the private helpers called by the lambdas read this field, so the lambdas
        // must only run after construction.
        this.dialect = dialect;
    }

    /** We need to parameterize cast of date to date ... */
    public void adjustCastToDate(Schema schema, boolean isDatasetManaged, DatasetParams params) {
        // Registers datePart again; the version here can rely on the schema type of a column
        // argument before falling back to a plain date cast.
        withOp("datePart", OperatorType.DATEPART, (args) -> {
            // With no arguments there is nothing to cast or convert.
            if (args.length == 0) return args;
            SchemaColumn sc = null;
            // Only a direct column reference is looked up in the schema; expressions and constants
            // get no schema column.
            if (args[0].expr instanceof Column) {
                sc = schema.getColumn(((Column)args[0].expr).getName());
            }
            // The timezone-aware adjustment is tried only for known columns; a null result means
            // no adjustment applies.
            ExpressionBuilder adjusted = sc != null ? ExpressionUtils.adjustCastTimezoneIfNeeded(args[0], sc, params, isDatasetManaged, dialect) : null;
            // When the adjustment applies, the timezone third argument is not applied to the date
            // here.
            if (adjusted != null) {
                args[0] = adjusted;
            } else {
                // cast string to date
                args[0] = args[0].castToDate();
                // Fallback matches the constructor's datePart: a third argument is a timezone
                // converted to UTC.
                if (args.length > 2) {
                    args[0] = args[0].convertFromTz(args[2], "UTC");
                }
            }

            // Same constant part-name conversion as in the constructor's datePart.
            if (args.length > 1) {
                if (args[1].expr instanceof ConstExpr) {
                    // converting DateUnit to unix DatePart
                    String unit = ((ConstExpr) args[1].expr).value.toString();
                    args[1] = convertPartToSQLDialectUnit(unit);
                }
            }
            return args;
        });
    }

    /**
     * Computes end minus start clamped at zero, as a constant when both bounds are constants and
     * as SQL otherwise.
     */
    private ExpressionBuilder computeSubstringLength(ExpressionBuilder start, ExpressionBuilder end) {
        // For start 4 and end 2 the constant path gives max(0, 2 - 4) = 0, an empty substring.
        if (start.expr instanceof ConstExpr && end.expr instanceof ConstExpr) {
            int from = ((Number) ((ConstExpr) start.expr).value).intValue();
            int to = ((Number) ((ConstExpr) end.expr).value).intValue();
            int diff = Math.max(0, to - from);
            return ef.cst(diff);
        } else {
            // Dialects with GREATEST clamp in one call; others use CASE WHEN end - start > 0 THEN
            // end - start ELSE 0.
            if (dialect.supportsGreatest()) {
                return end.minus(start).greatest(0);
            } else {
                return ef.caseWhen(end.minus(start).gt(0), end.minus(start), 0);
            }
        }
    }

    /**
     * Rejects array literals and turns any other constant into its string form, so substring can
     * measure it.
     */
    private ExpressionBuilder convertConstantExpressionToString(ConstExpr constExpr) {
        Object stringValue = constExpr.value;
        // Assumes a non-null value; getClass is called directly.
        if (stringValue.getClass().isArray()) {
            throw new IllegalArgumentException("string argument cannot be an array");
        }
        return ef.cst(stringValue.toString());
    }

    /*
     * This method is used for pre-processing the start/end args of the substring method.
     *
     * a negative value represents an index offset from the end of the string.
     *
     * BUT as in SQL indexation start at 1 instead of 0 we have to translate it to semantics of the
     * SQL substring (that works for start/end values that are in the scope of the string) so we compensate this offset here
     */
    private ExpressionBuilder convertToPosition(ExpressionBuilder position, ExpressionBuilder stringLength) {
        // Constant positions are folded here; any other position is handled in SQL at run time.
        if (position.expr instanceof ConstExpr) {
            ConstExpr constExpr = (ConstExpr) position.expr;
            // A string or other non-number literal as start or end is refused before any SQL is
            // built.
            if (!(constExpr.value instanceof Number)) {
                throw new IllegalArgumentException("'from' and 'to' arguments of substring method must be a number or a column");
            }
            // Fractional constants are truncated by intValue, so 1.7 becomes 1.
            int positionValue = ((Number) constExpr.value).intValue();
            position = ef.cst(positionValue);
            // Non-negative positions are already 0-based offsets and are returned unchanged.
            if (positionValue >= 0) {
                return position;
            }
            // With a literal string, -3 on length 5 becomes 2, and -9 on length 5 becomes max(-4,
            // 0) = 0, the start of the string.
            if (stringLength.expr instanceof ConstExpr) {
                int stringLengthValue = ((Number) ((ConstExpr) stringLength.expr).value).intValue();
                return ef.cst(Math.max(positionValue + stringLengthValue, 0));
            } else {
                // For a column string the clamp to zero is done in SQL, with GREATEST when
                // available and CASE WHEN otherwise.
                if (dialect.supportsGreatest()) {
                    return position.plus(stringLength).greatest(0);
                } else {
                    return ef.caseWhen(position.plus(stringLength).lte(0), 0, position.plus(stringLength));
                }
            }
        } else {
            // For a non-constant position the sign is tested in SQL: non-negative positions are
            // floored, negative ones become ceil(position + length) clamped at zero.
            if (dialect.supportsGreatest()) {
                ExpressionBuilder positionPlusLengthOrZero = position.plus(stringLength).ceil().castToInt().greatest(0);
                return ef.caseWhen(position.gte(0), position.floor().castToInt(), positionPlusLengthOrZero);
            } else {
                // The CASE WHEN has two conditions: non-negative positions are floored, sums of
                // zero or less give 0, and the rest become ceil(position + length).
                return ef.caseWhen(position.gte(0), position.floor().castToInt(), position.plus(stringLength).lte(0), 0, position.plus(stringLength).ceil().castToInt());
            }
        }
    }

    /**
     * Parses the GREL unit name and returns the matching SQL date-part name as a string constant.
     */
    private ExpressionBuilder convertPartToSQLDialectUnit(String unit) {
        return ef.cst(toSqlDatePart(DatePart.parseUnit(unit)).name());
    }

    /**
     * Maps each supported GREL date unit to the SQL date-part enum; units not listed throw
     * NotImplementedException.
     */
    private static com.daltetra.dip.sql.DatePart toSqlDatePart(DatePart.DateUnit unit) {
        switch (unit) {
        case YEAR:
            return com.daltetra.dip.sql.DatePart.YEAR;
        case MONTH_OF_YEAR:
            return com.daltetra.dip.sql.DatePart.MONTH_OF_YEAR;
        case DAY_OF_MONTH:
            return com.daltetra.dip.sql.DatePart.DAY_OF_MONTH;
        case HOUR_OF_DAY:
            return com.daltetra.dip.sql.DatePart.HOUR_OF_DAY;
        case MINUTE_OF_HOUR:
            return com.daltetra.dip.sql.DatePart.MINUTE_OF_HOUR;
        case SECOND_OF_MINUTE:
            return com.daltetra.dip.sql.DatePart.SECOND_OF_MINUTE;
        case MILLISECOND_OF_SECOND:
            return com.daltetra.dip.sql.DatePart.MILLISECOND_OF_SECOND;
        // Both week-of-year variants map to the same SQL part.
        case WEEK_OF_YEAR:
        case WEEK_OF_YEAR_ISO:
            return com.daltetra.dip.sql.DatePart.WEEK_OF_YEAR;
        case DAY_OF_WEEK:
            return com.daltetra.dip.sql.DatePart.DAY_OF_WEEK;
        case QUARTER_OF_YEAR:
            return com.daltetra.dip.sql.DatePart.QUARTER_OF_YEAR;
        // Unix time maps to seconds from epoch, and time to milliseconds from epoch.
        case UNIX_TIME:
            return com.daltetra.dip.sql.DatePart.SECOND_FROM_EPOCH;
        case TIME:
            return com.daltetra.dip.sql.DatePart.MILLIS_FROM_EPOCH;
        default:
            throw new NotImplementedException(unit + " is not implemented in SQL");
        }
    }

    /**
     * Matches on prefixes of the lowercased unit, so "Seconds", "sec" and "s" all give "SECOND".
     * The order of the checks matters: "min" is tested before "month", so "minutes" gives "MINUTE"
     * and "months" gives "MONTH". A unit matching no prefix, such as "ms", returns the builder
     * passed in unchanged.
     */
    private ExpressionBuilder convertToSQLDialectUnit(String unit, ExpressionBuilder converted) {
        // The English locale keeps lowercasing independent of the default locale.
        String lunit = unit.toLowerCase(Locale.ENGLISH);
        if (lunit.startsWith("s")) {
            converted = ef.cst("SECOND");
        } else if (lunit.startsWith("min")) {
            converted = ef.cst("MINUTE");
        } else if (lunit.startsWith("h")) {
            converted = ef.cst("HOUR");
        } else if (lunit.startsWith("d")) {
            converted = ef.cst("DAY");
        } else if (lunit.startsWith("w")) {
            converted = ef.cst("WEEK");
        } else if (lunit.startsWith("month")) {
            converted = ef.cst("MONTH");
        } else if (lunit.startsWith("year")) {
            converted = ef.cst("YEAR");
        }
        return converted;
    }

    @Override
    public String translateToString(Expr expr) {
        // Fails with an IllegalArgumentException when the mapping was built with a null dialect.
        Preconditions.checkArgument(dialect != null, "SQL dialect was not initialized");
        return QuerySQLWriter.generateSafeSQL(dialect, expr);
    }

    /**
     * Builds one sum term for avg and sum, or returns null when the argument should be ignored.
     * Columns use a JSON-array sum. Array constants are summed only when they are the sole
     * argument. Scalar constants are parsed as numbers, other constants are tried as lists, and
     * any other expression is cast to DOUBLE with null treated as 0.
     */
    private @Nullable ExpressionBuilder createExpressionForSum(Expr expr, boolean isMultipleArgument) {
        if(expr instanceof Column) {
            return new ExpressionBuilderFactory().expr(expr).jsonArraySum(isMultipleArgument);
        }
        if (expr instanceof ConstExpr) {
            var constExpr = ((ConstExpr) expr);
            var value = constExpr.value;
            // With other arguments present an array constant contributes nothing; alone, its
            // parseable elements are added, so {1, "x", 2} gives 1 + 2.
            if (value != null && value.getClass().isArray()) {
                if(isMultipleArgument) {
                    return null;
                }

                ExpressionBuilder sum = ef.expr();
                for(Object v : (Object[])value) {
                    Double val = DKUDoubles.tryParse(String.valueOf(v));
                    if(val != null) {
                        sum = sum.plus(ef.cst(val));
                    }
                }
                return sum;
            }
            // Const value
            Double val = DKUDoubles.tryParse(String.valueOf(value));
            if(val != null) {
                return ef.cst(val);
            }

            // Array


            try {

                // Fallback for non-numeric constants: the value is read as a list and its
                // parseable elements are summed; a null or empty list, or any exception, gives
                // null so the argument is dropped.
                ExpressionBuilder sum = ef.cst(0);
                List<?> input = DKUFormulaUtils.asList(value);
                if (input == null || input.isEmpty()) {
                    return null;
                }

                for (int i = 0; i < input.size(); i++) {
                    // Elements are visited from the last to the first.
                    Object n = input.get(input.size() - i - 1); // reverse loop
                    Double v = DKUDoubles.tryParse(String.valueOf(n));
                    if (v != null) {
                        sum = sum.plus(ef.cst(v));
                    }
                }
                return sum;
            } catch (Exception e) {
                return null;
            }

        }
        // Non-column, non-constant expressions are cast to DOUBLE, and a null result counts as 0.
        return ef.expr(expr).cast(Type.DOUBLE).coalesce(0);
    }

    /**
     * Mirrors createExpressionForSum, returning the count of values the matching sum term adds, so
     * each numerator and denominator stay in step. Columns use a JSON-array count, array and list
     * constants count their parseable elements, and a numeric scalar or any other expression
     * counts as 1.
     */
    private @Nullable ExpressionBuilder createExpressionForAvgDenominator(Expr expr, boolean isMultipleArgument) {
        if(expr instanceof Column) {
            return ef.expr(expr).jsonArrayCount(isMultipleArgument);
        }
        if (expr instanceof ConstExpr) {
            var constExpr = ((ConstExpr) expr);
            var value = constExpr.value;
            if (value != null && value.getClass().isArray()) {
                // Returns null exactly where the sum helper does, so an array mixed with other
                // arguments is left out of both.
                if(isMultipleArgument) {
                    return null;
                }

                // {1, "x", 2} counts 2, matching the two terms the sum helper adds.
                int count = 0;
                for(Object v : (Object[])value) {
                    Double val = DKUDoubles.tryParse(String.valueOf(v));
                    if(val != null) {
                        count++;
                    }
                }
                return ef.cst(count);
            }
            // Const value
            Double val = DKUDoubles.tryParse(String.valueOf(value));
            // A scalar constant that parses as a number counts as one value.
            if(val != null) {
                return ef.cst(1);
            }



            try {

                // Same list fallback as the sum helper: a null or empty list, or any exception,
                // gives null.
                int count = 0;
                List<?> input = DKUFormulaUtils.asList(value);
                if (input == null || input.isEmpty()) {
                    return null;
                }

                for (int i = 0; i < input.size(); i++) {
                    Object n = input.get(input.size() - i - 1); // reverse loop
                    Double v = DKUDoubles.tryParse(String.valueOf(n));
                    if (v != null) {
                        count++;
                    }
                }
                return ef.cst(count);
            } catch (Exception e) {
                return null;
            }
        }
        // Any other expression counts as one value, matching its single cast term in the sum.
        return ef.cst(1);
    }
}
