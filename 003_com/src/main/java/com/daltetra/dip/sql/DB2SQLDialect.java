/*
 * Translates the generic SQL dialect's operations into DB2 text, overriding `GenericSQLDialect`
 * wherever DB2 spelling or semantics differ. Booleans are stored as smallint 0/1, and three
 * methods share that encoding: `getSQLType` declares the column type,
 * `getColumnExpressionForBoolean` writes the values, and the ISTRUE/ISFALSE operators read them
 * back. `initOperators` first builds the inherited operator set, then registers DB2 forms for
 * hashing, concatenation, null-aware comparisons, date arithmetic, parsing and formatting.
 * `toDateFormatPart`, `canFormatDatePart` and `canFormatDate` answer, part by part, whether and
 * how a Joda-style pattern becomes a DB2 format string; PARSE and FORMAT consume that through
 * `toDateFormat`.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.DoubleQuotedNoEscapeFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.MultiLineCommentFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.OracleQuotedStringLiteralFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.SingleLineCommentFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.SingleQuotedNoEscapeFinder;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Sets;

import java.sql.Types;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DB2SQLDialect extends GenericSQLDialect {

    @Override
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

    @Override
    public String emptyFromClause() {
        // SYSIBM.SYSDUMMY1 is DB2's one-row catalog table, so a SELECT of constants still has a
        // FROM clause and yields exactly one row.
        return "FROM SYSIBM.SYSDUMMY1";
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Only TINYINT and BOOLEAN get DB2-specific types; both become smallint. Booleans are
        // therefore stored as 0/1 numbers, which is why `getColumnExpressionForBoolean` emits 1/0
        // and ISTRUE/ISFALSE compare against 0.
        switch (schemaColumn.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint");
            case BOOLEAN:
                return new DSSTypeSQLMapping(Type.BOOLEAN, Types.SMALLINT, "smallint");
            default:
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        String ret = expr;
        // Replace the ISO 'T' and 'Z' markers with spaces before casting
        if (requestedType == Type.DATE && exprType == Type.STRING) {
            // Example: '2020-01-01T10:00:00Z' becomes '2020-01-01 10:00:00 ', because the
            // one-character target is blank-padded and both T and Z map to a space. A string in
            // that shape casts to TIMESTAMP. Every other pair of types, including STRING to
            // DATEONLY, is left to the parent `cast`.
            return "CAST(TRANSLATE(" + ret + ", ' ', 'TZ') AS TIMESTAMP)";
        }
        return super.cast(expr, exprType, requestedType, maxLength);
    }

    @Override
    public String quoteDatetimeNoTz(String str) {
        // The literal is quoted first and then cast, so the resulting expression has TIMESTAMP
        // type rather than character type.
        return "CAST(" +  quoteString(str) + " AS TIMESTAMP)";
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        return temporalPartExpression(inputDateExpression, part, false);
    }

    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        return temporalPartExpression(inputDateExpression, part, true);
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        return temporalPartExpression(inputDateExpression, part, false);
    }

    /**
     * Shared by the three date-part methods; `isDateOnly` is true only when called from
     * `dateonlyPartExpression`. Parts not listed in the switch throw NotImplementedException
     * rather than falling back to the parent dialect.
     */
    private String temporalPartExpression(String inputDateExpression, DatePart part, boolean isDateOnly) {
        // NOTE clocks should not understand timezones; so for DATE only, don't correct for TZ
        String timezoneFix = isDateOnly ? "" : " - CURRENT TIMEZONE";
        switch (part) {
            case DAY_OF_MONTH:
                return "DAY("+inputDateExpression+")";
            case HOUR_OF_DAY:
                return "HOUR("+inputDateExpression+")";
            case MINUTE_OF_HOUR:
                return "MINUTE("+inputDateExpression+")";
            case SECOND_OF_MINUTE:
                return "SECOND("+inputDateExpression+")";
            case MILLISECOND_OF_SECOND:
                // EXTRACT(SECOND ...) returns seconds with their fraction. Example: 12.345 times
                // 1000 gives 12345, MOD 1000 gives 345, and FLOOR drops any sub-millisecond
                // remainder.
                return "FLOOR(MOD(EXTRACT(SECOND FROM "+inputDateExpression+") * 1000, 1000))";
            case MONTH_OF_YEAR:
                return "MONTH("+inputDateExpression+")";
            case WEEK_OF_YEAR:
                // The ISO variants are used for week number and day of week, so weeks start on
                // Monday and DAYOFWEEK_ISO returns 1 for Monday through 7 for Sunday.
                return "WEEK_ISO("+inputDateExpression+")";
            case QUARTER_OF_YEAR:
                return "QUARTER("+inputDateExpression+")";
            case YEAR:
                return "YEAR("+inputDateExpression+")";
            case DAY_OF_WEEK:
                return "DAYOFWEEK_ISO("+inputDateExpression+")";
            case SECOND_FROM_EPOCH:
                // Whole days since 1970-01-01 times 86400, plus seconds since midnight. Example:
                // 1970-01-02 00:00:10 gives 1 * 86400 + 10 = 86410. Subtracting the CURRENT
                // TIMEZONE register shifts both terms the same way; the operands are cast to
                // bigint so the product cannot overflow a 32-bit integer.
                return "cast(86400 as bigint) * cast((DAYS(" + inputDateExpression  + timezoneFix + ") - DAYS('1970-01-01')) as bigint) + cast(MIDNIGHT_SECONDS(" + inputDateExpression + timezoneFix + ") as bigint)";
            case MILLIS_FROM_EPOCH:
                // Reuses the seconds-from-epoch expression (with the same timezone choice),
                // multiplies by 1000, and adds the microsecond field divided by 1000. Example:
                // 86410 seconds with MICROSECOND 123456 gives 86410000 + 123 = 86410123.
                return "(cast(1000 as bigint) * (" + temporalPartExpression(inputDateExpression, DatePart.SECOND_FROM_EPOCH, isDateOnly) + ")) + cast((MICROSECOND("+inputDateExpression + timezoneFix+")) as bigint) / cast(1000 as bigint)";
            default:
                throw new NotImplementedException(String.format("Date part '%s' is not supported on DB2", part));
        }
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding);
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding);
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding);
    }

    /**
     * All three truncation entry points share this method, so DATE and timestamp inputs get
     * identical SQL. Most units use `truncate` with a DB2 format element; WEEK uses
     * TRUNC_TIMESTAMP with 'IW', which rounds down to the Monday of the ISO week.
     */
    private String temporalTrunc(String inputDateExpression, DateRounding rounding) {
        switch (rounding) {
            case DAY:
                return "truncate("+inputDateExpression+", 'DD')";
            case HOUR:
                return "truncate("+inputDateExpression+", 'HH')";
            case WEEK:
                return "TRUNC_TIMESTAMP("+inputDateExpression+", 'IW')";
            case MONTH:
                return "truncate("+inputDateExpression+", 'MM')";
            case YEAR:
                return "truncate("+inputDateExpression+", 'YY')";
            case QUARTER:
                return "truncate("+inputDateExpression+", 'Q')";
            case MINUTE:
                return "truncate("+inputDateExpression+", 'MI')";
            case SECOND:
                return "truncate("+inputDateExpression+", 'SS')";
        }
        // Java cannot prove the enum switch returns on every path, so this line is needed to
        // compile; it is reached only if the rounding matches none of the cases.
        throw new Error("unreachable");
    }

    @Override
    public String getLimitedQuery(String query, long size) {
        // Trimming first means a trailing newline or space cannot hide a final semicolon, and
        // leading whitespace cannot hide the initial "select".
        query = query.trim();
        // The test is case-insensitive and looks for both phrases anywhere in the text, so a query
        // already carrying FETCH FIRST ... ROWS ONLY is returned unchanged instead of getting a
        // second limit.
        if (query.toLowerCase().contains("fetch first") && query.toLowerCase().contains("rows only")) {
            // Probably already has a limit
            return query;
        }
        // Only text starting with "select" is wrapped. A query starting with WITH, or any other
        // statement, is returned as is without a limit.
        if (query.toLowerCase().startsWith("select")) {
            if (query.endsWith(";")) {
                // Remove superfluous semicolon
                query = query.substring(0, query.length() - 1);
            }
            // Example: "select a from t;" with size 10 becomes "SELECT * FROM (\nselect a from
            // t\n) FETCH FIRST 10 ROWS ONLY". The semicolon was dropped just above because it
            // would be a syntax error inside the parentheses.
            return "SELECT * FROM (\n"
                    + query + "\n"
                    + ") FETCH FIRST " + size + " ROWS ONLY";
        }
        // Cannot limit complex query
        return query;
    }

    @Override
    public LimitMethod getLimitMethod() {
        return LimitMethod.FETCH_FIRST_ROWS_FIRST;
    }

    @Override
    public String createTemporaryTable(SQLTable table, String columnListExpr) {
        // A plain CREATE TABLE is emitted, with no temporary-table keywords.
        return "CREATE TABLE " + getQuotedTableFullName(table) + "(" + columnListExpr + ")";
    }

    @Override
    public String[] createTemporaryTableAs(SQLTable table, String selectExpr) {
        // Two statements that must run in this order: CREATE TABLE ... AS (...) WITH NO DATA
        // copies only the column layout of the select, then INSERT runs the same select again to
        // fill the table. `selectExpr` is therefore inlined twice.
        return new String[] {
            "CREATE TABLE " + getQuotedTableFullName(table) + " AS (" + selectExpr + ") WITH NO DATA",
            "INSERT INTO " + getQuotedTableFullName(table) + " (" + selectExpr + ")"
        };
    }

    @Override
    public String getColumnExpressionForBoolean(String booleanExpression) {
        // Turns a predicate into a storable smallint value. Example: "x > 3" becomes "CASE WHEN x
        // > 3 THEN 1 ELSE 0 END", matching the 0/1 encoding chosen in `getSQLType`.
        return "CASE WHEN " + booleanExpression +" THEN 1 ELSE 0 END";
    }

    @Override
    public int getIdentifiersMaxLength() {
        return 127;
    }

    @Override public boolean supportsIndexing() {
        return true;
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        // Indexes are supported on ordinary tables only.
        return false;
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // These finders mark comments and quoted regions in which a semicolon is not a statement
        // separator when a script is split.
        return new QuotedPortionFinderFactory[] {
            SingleLineCommentFinder.META,
            MultiLineCommentFinder.META,
            SingleQuotedNoEscapeFinder.META,
            DoubleQuotedNoEscapeFinder.META,
            OracleQuotedStringLiteralFinder.META,   // TODO: replace me by a proper DB2 quoted string finder
        };
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return 1024;
    }

    @Override
    public NaturalJoinSupport getNaturalJoinSupport() {
        return NaturalJoinSupport.NONE;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    public boolean supportsNullsOrdering() {
        // DB2 output from this dialect never gets NULLS FIRST/LAST clauses.
        return false;
    }

    @Override
    protected void initOperators() {
        // The inherited operators are built first; every `addOperator` call below then registers
        // the DB2 form for its operator type.
        super.initOperators();

        addOperator(new Function(this, OperatorType.SHA256, Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                // The second argument of DB2's HASH selects the algorithm; 2 is SHA-256.
                return "HASH(" + column + ", 2)";
            }
        });

        addOperator(new Function(this, OperatorType.SHA512, Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                // Algorithm 3 of HASH is SHA-512.
                return "HASH(" + column + ", 3)";
            }
        });

        addOperator(new Function(this, OperatorType.CONCAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                String first = toSQLNoBrackets(args[0]);
                String second;
                // DB2's CONCAT takes exactly two arguments, so longer lists are folded to the
                // right by recursing on the tail. Example: (a, b, c) becomes CONCAT(a, CONCAT(b,
                // c)). At least two arguments are required, otherwise validation fails first.
                if (args.length > 2) {
                    second = apply(Arrays.copyOfRange(args, 1, args.length));
                } else {
                    second = toSQLNoBrackets(args[1]);
                }
                return "CONCAT("+first+", "+second+")";
            }
        });

        // Boolean
        addOperator(new Operator(this, OperatorType.ISTRUE, "isTrue", Arity.UNARY, SQLPriority.EQ.priority) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                // Booleans are 0/1 smallints, so any nonzero value counts as true. The operand is
                // bracketed when its own priority is looser than equality.
                return x + " != 0";
            }
        });

        addOperator(new Operator(this, OperatorType.ISFALSE, "isFalse", Arity.UNARY, SQLPriority.EQ.priority) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                // Only 0 counts as false. A NULL operand makes the comparison unknown, not false.
                return x + " = 0";
            }
        });

        addOperator(new Operator(this, OperatorType.NOT, null, Arity.UNARY, SQLPriority.NOT.priority, false) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                // The operand is bracketed against NOT's priority so that, for example, NOT
                // applied to "a AND b" keeps both terms under the negation.
                String arg1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.NOT.priority);
                return "NOT " + arg1;
            }
        });

        // Comparison
        addOperator(new Operator(this, OperatorType.NE, null, Arity.BINARY, SQLPriority.OR.priority) {
            @Override
            public String apply(Expr[] args) {
                // Constant operands are never tested for NULL, so the guard clauses below only
                // mention non-constant sides.
                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                // Operands are rendered twice: the first form is bracketed for use beside a
                // comparison operator, the second for use beside IS [NOT] NULL.
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
                // This builds a null-aware inequality. The plain <> is true only when both sides
                // are non-null, and the OR branch adds the case where exactly one side is NULL.
                // Example with two columns, a = NULL and b = 5: the first branch is unknown and
                // the second is true, so the result is true. With two NULLs the result is not
                // true. The operator is registered with OR priority because the text contains a
                // top-level OR.
                String baseComparison = a1 + " <> " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }

                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }

                String oneIsNull = null;
                // When only one side is non-constant, "x IS NULL" alone is the one-is-null case,
                // because the constant side is treated as non-null.
                if (!aIsConst && !bIsConst) {
                    oneIsNull = a2 + " IS NULL AND " + b2 + " IS NOT NULL OR " + a2 + " IS NOT NULL AND " + b2 + " IS NULL";
                } else if (!aIsConst) {
                    oneIsNull = a2 + " IS NULL";
                } else if (!bIsConst) {
                    oneIsNull = b2 + " IS NULL";
                }
                if (oneIsNull != null) {
                    ret += " OR " + oneIsNull;
                }
                return ret;
            }
        });
        // The extra IS NOT NULL terms change the result from unknown to false when an operand is
        // NULL. This matters under NOT: NOT (a > b) becomes true for a NULL a instead of staying
        // unknown. The registered priority is AND, matching the top-level connective of the
        // generated text.
        addOperator(new Operator(this, OperatorType.GT, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {
                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
                String baseComparison = a1 + " > " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                return ret;
            }
        });
        // Same null handling as GT: a NULL non-constant operand makes the result false, not
        // unknown.
        addOperator(new Operator(this, OperatorType.LT, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {
                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
                String baseComparison = a1 + " < " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }

                return ret;
            }
        });
        // Same null handling as GT: a NULL non-constant operand makes the result false, not
        // unknown.
        addOperator(new Operator(this, OperatorType.GE, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {
                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
                String baseComparison = a1 + " >= " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                return ret;
            }
        });
        // Same null handling as GT: a NULL non-constant operand makes the result false, not
        // unknown.
        addOperator(new Operator(this, OperatorType.LE, null, Arity.BINARY, SQLPriority.AND.priority) {
            @Override
            public String apply(Expr[] args) {
                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
                String baseComparison = a1 + " <= " + b1;
                String ret = baseComparison;
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                return ret;
            }
        });
        // A null-aware equality. Two non-constant operands compare equal when both are NULL,
        // through the OR branch. Example: a = NULL and b = NULL gives true, while a = NULL and b =
        // 5 gives false, since every term is false or unknown. Because of that OR, the operator is
        // registered with OR priority.
        addOperator(new Operator(this, OperatorType.EQ, "=", Arity.BINARY, SQLPriority.OR.priority) {
            @Override
            public String apply(Expr[] args) {
                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
                String baseComparison = a1 + " = " + b1;
                String ret = baseComparison;
                // If comparing with a constant, then it's not null-safe
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst) {
                    bothNotNull = b2 + " IS NOT NULL";
                }
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull;
                }
                // The both-NULL branch is only added when neither side is a constant. So "col =
                // 'x'" never matches a NULL column.
                String bothNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNull = a2 + " IS NULL AND " + b2 + " IS NULL";
                }
                if (bothNull != null) {
                    ret += " OR " + bothNull;
                }
                return ret;
            }
        });

        // CONTAINS and STARTS_WITH are both built through `LikeEscapeOperator` with the same two
        // flags.
        addOperator(new LikeEscapeOperator(OperatorType.CONTAINS, false, true));
        addOperator(new LikeEscapeOperator(OperatorType.STARTS_WITH, false, true));

        // MD5 uses HASH with algorithm 0.
        addOperator(new Function(this, OperatorType.MD5, Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                // Algorithm 0 of HASH gives MD5, as the comment above states.
                return "HASH(" + column + ", 0)";
            }
        });

        // Aggregations
        addGenericFunction(OperatorType.MEDIAN, "MEDIAN", Arity.UNARY);

        addOperator(new Operator(this, OperatorType.DATEDIFF, null, Arity.NARY, SQLPriority.PLUS.priority) {
            @Override
            public String apply(Expr[] args) {
                // TIMESTAMPDIFF(<unit>, CHAR(ts1 - ts2)) with
                // <unit>=2 seconds
                // <unit>=4 minutes
                // <unit>=8 hours
                String end = toSQLNoBrackets(args[0]);
                String start = toSQLNoBrackets(args[1]);
                // Arguments are ordered end first, then start; the third is the unit name as a
                // constant string. The result is positive when end is later than start.
                String unit = getParamAs(args[2], String.class);

                // The unit is matched exactly, so only uppercase names are accepted here.
                // DATE_ADD, by contrast, upper-cases its unit first.
                switch(unit) {
                case "YEAR":
                    // Month-based units use MONTHS_BETWEEN plus an hour correction. The BIGINT
                    // cast drops the fraction, so partial years or months are discarded.
                    return "CAST((MONTHS_BETWEEN("+end+ " , " +start+") + (HOUR("+end+") - HOUR("+start+")) / 744.0) / 12 AS BIGINT)";
                case "MONTH":
                    return "CAST(MONTHS_BETWEEN("+end+ " , " +start+") + (HOUR("+end+") - HOUR("+start+")) / 744.0 AS BIGINT)";
                case "WEEK":
                    // Each timestamp becomes a fractional day count, DAYS plus
                    // seconds-since-midnight over 86400. The difference is divided by 7 and cast
                    // to bigint.
                    return "CAST(((DAYS("+end+") + MIDNIGHT_SECONDS("+end+") / 86400.0) - (DAYS("+start+") + MIDNIGHT_SECONDS("+start+") / 86400.0)) / 7 AS bigint)";
                case "DAY":
                    // Example: start 2020-01-01 18:00 and end 2020-01-02 06:00 give (d+1 + 0.25) -
                    // (d + 0.75) = 0.5, which casts to 0. Only complete 24-hour spans are counted.
                    return "CAST((DAYS("+end+") + MIDNIGHT_SECONDS("+end+") / 86400.0) - (DAYS("+start+") + MIDNIGHT_SECONDS("+start+") / 86400.0) AS bigint)";
                case "HOUR":
                    // Both sides are cast to TIMESTAMP before subtracting, so DATE inputs also
                    // yield a timestamp duration. CHAR then turns that duration into the string
                    // form that TIMESTAMPDIFF expects.
                    return "TIMESTAMPDIFF(8, CHAR(CAST("+end+" AS TIMESTAMP) - CAST("+start+" AS TIMESTAMP)))";
                case "MINUTE":
                    return "TIMESTAMPDIFF(4, CHAR(CAST("+end+" AS TIMESTAMP) - CAST("+start+" AS TIMESTAMP)))";
                case "SECOND":
                    return "TIMESTAMPDIFF(2, CHAR(CAST("+end+" AS TIMESTAMP) - CAST("+start+" AS TIMESTAMP)))";
                default:
                    // Any other unit, including lowercase spellings, fails while the SQL is being
                    // generated rather than in the database.
                    throw new IllegalArgumentException("Unknown datepart: '" + unit + "'");
                }
            }
        });

        addOperator(new Function(this, OperatorType.PERCENTILE_APPROX_AGG, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                // The percentile is read as a Java double and written with Java's default
                // formatting, e.g. 0.5 gives "percentile_disc(0.5) WITHIN GROUP (ORDER BY col)".
                // The disc variant returns an actual value from the column.
                return "percentile_disc(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });

        addOperator(new Function(this, OperatorType.PERCENTILE_CONT, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                // The cont variant interpolates between neighbouring values instead of picking one
                // existing value.
                return "percentile_cont(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });

        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                // A third argument is handled despite the declared binary arity. With three
                // arguments, FROM_UTC_TIMESTAMP(x, args[1]) is applied and the result then goes
                // through TO_UTC_TIMESTAMP with args[2].
                if (args.length > 2 && args[2] != null) {
                    return "TO_UTC_TIMESTAMP(FROM_UTC_TIMESTAMP( " + toSQLNoBrackets(args[0]) + ", " + toSQLNoBrackets(args[1]) + "), " + toSQLNoBrackets(args[2]) + ")";
                }
                
                // With a single usable zone, the value is read as local time in that zone and
                // converted to UTC.
                if (args.length > 1 && args[1] != null) {
                    return "TO_UTC_TIMESTAMP( " + toSQLNoBrackets(args[0]) + ", " + toSQLNoBrackets(args[1]) + ")";
                }
                
                // Without a zone argument, the input comes back unchanged apart from brackets.
                return toSQLWithBrackets(args[0]);
            }
        });

        addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                String input = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);
                // The input comes first and the pattern second, both passed through as SQL
                // expressions.
                return "REGEXP_LIKE(" + input + ", " + regex + ")";
            }
        });

        addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                // Argument layout: input expression, target type, then for temporal types the Joda
                // format at index 2 and an optional zone id at index 4. Non-temporal targets throw
                // below.
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = "UTC";
                    // The zone defaults to UTC and is read only when at least five arguments are
                    // present.
                    if (args.length > 4) {
                        timezoneId = getParamAs(args[4], String.class);
                    }
                    // DATEONLY and DATETIMENOTZ parse with the converted format and ignore the
                    // zone. DATEONLY additionally wraps the result in DATE() to drop the time.
                    if (requestedType == Type.DATEONLY) {
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        return "DATE(TIMESTAMP_FORMAT("+input+",'" + sqlFormat + "'))";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        return "TIMESTAMP_FORMAT("+input+",'" + sqlFormat + "')";
                    } else {
                        String converted;
                        // An ISO-8601 pattern is not converted part by part. Example:
                        // '2020-01-01T10:00:00Z' becomes '2020-01-01 10:00:00', which matches the
                        // fixed 'YYYY-MM-DD HH24:MI:SS.FF' format.
                        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
                            converted = "TIMESTAMP_FORMAT(REPLACE(REPLACE(" + input + ", 'T', ' '), 'Z', '') ,'YYYY-MM-DD HH24:MI:SS.FF')";
                        } else {
                            String sqlFormat = toDateFormat(jodaFormat, true);
                            converted = "TIMESTAMP_FORMAT("+input+",'" + sqlFormat + "')";
                        }
                        // Both branches end in FROM_UTC_TIMESTAMP(..., 'UTC'). For another zone,
                        // TO_UTC_TIMESTAMP first reads the parsed wall-clock time as local to that
                        // zone and converts it to UTC.
                        if (StringUtils.equals("UTC", timezoneId)) {
                            converted = "FROM_UTC_TIMESTAMP(" + converted + ", 'UTC')";
                        } else {
                            // The zone id is a literal from the parameters, so it goes through
                            // `quoteString` before being inlined.
                            converted = "FROM_UTC_TIMESTAMP(TO_UTC_TIMESTAMP(" + converted + ", " + quoteString(timezoneId) + "), 'UTC')";
                        }
                        return converted;
                    }
                } else {
                    // Only temporal targets are parsed by this dialect.
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);
                // Same argument layout as PARSE. The format is converted with the formatting flag
                // (false) rather than the parsing one, so parts that are rejected for parsing can
                // still appear here.
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = "UTC";
                    if (args.length > 4) {
                        timezoneId = getParamAs(args[4], String.class);
                    }
                    String sqlFormat = toDateFormat(jodaFormat, false);
                    // Convert from the user-supplied timezoneId to UTC when formatting a timezoned type
                    if (requestedType.isTimestamp() && StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
                        input = "FROM_UTC_TIMESTAMP(TO_UTC_TIMESTAMP(" + input + ", " + quoteString(timezoneId) + "), 'UTC')";
                    }
                    // The converted format is inlined between single quotes. `toDateFormatPart`
                    // doubles quotes in literal text so this stays one valid string literal.
                    return "VARCHAR_FORMAT("+input+",'" + sqlFormat + "')";
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        // STRING_TO_TIMESTAMPTZ and STRING_TO_TIMESTAMP emit the same TO_TIMESTAMP call with a
        // seconds-precision pattern, so the source string must match 'YYYY-MM-DD HH24:MI:SS'.
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMPTZ,
                "TO_TIMESTAMP(", ", 'YYYY-MM-DD HH24:MI:SS')"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE,
                "CAST(", " AS DATE)"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP,
                "TO_TIMESTAMP(", ", 'YYYY-MM-DD HH24:MI:SS')"));

        addOperator(new Function(this, OperatorType.DATE_ADD, Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String datetimeNoTz = toSQLNoBrackets(args[0]);
                String addIntLong = toSQLNoBrackets(args[1]);
                // The unit is upper-cased before matching, so 'day' and 'DAY' behave alike.
                String unit = getParamAs(args[2], String.class).toUpperCase();
                if ("YEAR".equals(unit)) {
                    return "ADD_YEARS(" + datetimeNoTz + ", " + addIntLong + ")";
                } else if ("MONTH".equals(unit)) {
                    return "ADD_MONTHS(" + datetimeNoTz + ", " + addIntLong + ")";
                } else if ("WEEK".equals(unit)) {
                    // The amount is bracketed before multiplying. Example: an amount "n + 1"
                    // becomes ADD_DAYS(d, 7 * (n + 1)) rather than 7 * n + 1.
                    return "ADD_DAYS(" + datetimeNoTz + ", 7 * (" + addIntLong + "))";
                } else if ("DAY".equals(unit)) {
                    return "ADD_DAYS(" + datetimeNoTz + ", " + addIntLong + ")";
                } else if ("HOUR".equals(unit)) {
                    return "ADD_HOURS(" + datetimeNoTz + ", " + addIntLong + ")";
                } else if ("MINUTE".equals(unit)) {
                    return "ADD_MINUTES(" + datetimeNoTz + ", " + addIntLong + ")";
                } else if ("SECOND".equals(unit)) {
                    return "ADD_SECONDS(" + datetimeNoTz + ", " + addIntLong + ")";
                } else if ("MILLISECOND".equals(unit)) {
                    // Milliseconds become fractional seconds. Example: 1500 gives ADD_SECONDS(d,
                    // (1500) / 1000.0), which adds 1.5 seconds; the 1000.0 keeps the division from
                    // truncating to an integer.
                    return "ADD_SECONDS(" + datetimeNoTz + ", (" + addIntLong + ") / 1000.0)";
                } else {
                    // Unknown units fail while the SQL is built.
                    throw new IllegalArgumentException("Date addition for " + unit + " cannot be used for increment");
                }
            }
        });

        addOperator(new Function(this, OperatorType.TRANSLATE, Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String input = toSQLNoBrackets(args[0]);
                String from = getParamAs(args[1], String.class);
                String to = getParamAs(args[2], String.class);
                // DB2's TRANSLATE takes the replacement characters before the characters to
                // replace, hence `to` precedes `from`. Example: from 'ab' to 'xy' gives
                // TRANSLATE(VARGRAPHIC(col), 'xy', 'ab'), turning a into x and b into y.
                return String.format("TRANSLATE(VARGRAPHIC(%s), %s, %s)", input, quoteString(to), quoteString(from));
            }
        });
    }

    @Override
    public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        // Only millisecond, timezone and literal-text parts are DB2-specific; every other part
        // type uses the parent's mapping.
        switch (part.type) {
            case MILLISECOND:
                return "FF";
            case TIMEZONE:
                // A numeric offset maps to TZH:TZM, i.e. +HH:MM. Named zones have no DB2 format
                // element, so they fail here.
                if (part.numeric) {
                    return "TZH:TZM";
                } else {
                    throw new IllegalArgumentException("No timezone in db2 formats (only +/-HH:mm timezones)");
                }
            case TEXT:
                // Literal text is placed inside a single-quoted SQL string by PARSE and FORMAT, so
                // each quote is doubled. Example: "o'clock" becomes "o''clock".
                return part.text.replace("'", "''");
            default:
                return super.toDateFormatPart(part, forParsing, hasIsoDatePart);
        }
    }

    @Override
    public SQLCapability canFormatDatePart(FormatPatternPart part, boolean forParsing) {
        // Timezone parts are refused only for parsing; formatting a numeric offset is allowed.
        if (part.type == FormatPatternPartType.TIMEZONE && forParsing) {
            return SQLCapability.nok("Cannot parse timezones");
        } else if (part.type == FormatPatternPartType.CLOCKHOUR || part.type == FormatPatternPartType.CLOCKHOUROFHALFDAY) {
            return SQLCapability.nok("Cannot handle clock hour");
        } else if (part.type == DKUDateUtils.FormatPatternPartType.WEEK || part.type == DKUDateUtils.FormatPatternPartType.WEEKYEAR) {
            if (forParsing) {
                return SQLCapability.nok("Cannot parse week/year pairs");
            }
        } else if (part.type == DKUDateUtils.FormatPatternPartType.TEXT) {
            // Literal text may contain only these separator characters. The check is per
            // character, so any text made solely of them is accepted.
            Set<Character> separators = Sets.newHashSet('-', '.', '/', ',', '\'', ';', ':', ' ');
            char[] chars = part.text.toCharArray();
            for (char c : chars) {
                if (! separators.contains(c)) {
                    // The first disallowed character decides the message. Example: text "T" gives
                    // "Cannot use 'T' as separator".
                    return SQLCapability.nok("Cannot use '" + c + "' as separator");
                }
            }
        }
        return SQLCapability.ok();
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        // The MEDIAN entry in the map from the parent dialect is overwritten with DB2's ability
        // flags, and the same map is returned.
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        abilities.put(SQLAggregateType.MEDIAN,new SQLAggregateAbility(false, false, true, false));
        return abilities;
    }

    @Override
    public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
            // ISO-8601 patterns are accepted without a part-by-part check, since PARSE handles
            // them through a dedicated fixed-format branch.
            if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
                return SQLCapability.ok();
            }
            return super.canFormatDate(jodaFormat, forParsing);
    }

    @Override
    public boolean supportsTransactionalDdl() {
        return true;
    }

    @Override
    public String getId() {
        return "DB2";
    }

    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        // '@' is declared as the LIKE escape, so '@_' matches a literal underscore instead of any
        // single character. Example: DSSVIEW_ABC matches, DSSVIEWXABC does not. The schema
        // condition is appended from `getSchemaConditionForListingViews`, with an extra clause
        // excluding schemas whose names start with SYS.
        return "SELECT viewschema, viewname FROM syscat.views WHERE viewname LIKE 'DSSVIEW@_%' ESCAPE '@'" + getSchemaConditionForListingViews(schema, "viewschema", " AND viewschema NOT LIKE 'SYS%'");
    }

    @Override
    public boolean supportGroupByIndex() {
        // GROUP BY is never written with column positions for this dialect.
        return false;
    }

    @Override
    public String getLogClause(double base, String argument) {
        // Logarithms are written through the shared helper for databases with a single-argument
        // LOG function, with the base handled in the expression it builds.
        return getLogClauseForSingleArgumentLog(base, argument);
    }
}
