/*
 * Generates Hive-style SQL and reads Hive JDBC values. It quotes identifiers with backticks and
 * escapes strings with backslashes, creates Parquet-backed tables, and converts DATE and TIMESTAMP
 * result-set columns into ISO strings. Date handling is layered: temporalPartExpression builds
 * field extractors, temporalTrunc and temporalTruncFromSeconds compose them into truncations, and
 * monthDiffExpression and dateDiff build differences on top of both. initOperators adds
 * Hive-specific operators after the superclass set; CONTAINS and STARTS_WITH reuse the registered
 * CONCAT operator together with getEscapeForUnderscoreAndPercent. A per-thread date parser is
 * created lazily and must be installed before it is read.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.InlineExpr;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public abstract class HiveLikeSQLDialect extends GenericSQLDialect {

    /**
     * Identifiers must start with an ASCII letter followed by letters, digits or underscores, so
     * "a_1" matches while "_a" and "1a" do not; getValidIdentifierPattern returns this shared
     * compiled instance.
     */
    private static Pattern validIdentifierPattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own parser; the slot stays
     * empty until ensureHiveThreadLocalsAreHere fills it, and getValueAsDSSString changes the
     * parser's time zone on every use.
     */
    protected final ThreadLocal<SimpleDateFormat> localParser = new ThreadLocal<SimpleDateFormat>();

    /**
     * Installs a yyyy-MM-dd parser for the calling thread on first use only; it must run before
     * localParser.get() is read, or the caller gets null.
     */
    protected void ensureHiveThreadLocalsAreHere() {
        if (localParser.get() == null) {
            localParser.set(new SimpleDateFormat("yyyy-MM-dd"));
        }
    }

    /**
     * Asks callers to wrap constants used in WHERE clauses in a subquery rather than placing them
     * inline.
     */
    @Override
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

    @Override
    public String getIdentifierQuoteChar() {
        return "`";
    }

    @Override
    public String quoteString(String str) {
        String sep = getStringQuoteChar();
        // The zero-width lookahead puts a backslash before every single quote and backslash, so
        // it's becomes it\'s and a\b becomes a\\b. A null str renders as the text null between the
        // quote characters, because string concatenation prints null that way.
        return sep + (str == null ? null : str.replaceAll("(?=['\\\\])", "\\\\")) + sep;
    }

    @Override
    public String quoteDate(String str) {
        // Appends an explicit ' +00:00' offset to the text before the cast, so '2020-01-02
        // 03:04:05' is cast as '2020-01-02 03:04:05 +00:00'.
        return "CAST(CONCAT(" + quoteString(str) + ", ' +00:00') AS TIMESTAMP)";
    }

    @Override
    public String quoteDateOnly(String str) {
        return "TO_DATE(" + quoteString(str) + ")";
    }

    @Override
    public String quoteDatetimeNoTz(String str) {
        return "CAST(" + quoteString(str) + " AS TIMESTAMP)";
    }

    @Override
    public boolean needsBackslashDoubling() {
        return true;
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        // Returns a one-statement array that materializes the SELECT result as a Parquet table in
        // a single CREATE TABLE ... AS.
        return new String[] {
            "CREATE TABLE " + getQuotedTableFullName(table) + " STORED AS PARQUET AS "
            + selectExpr};
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        return "CREATE TABLE " + getQuotedTableFullName(table) + " ("
                + columnListExpr
                + ") STORED AS PARQUET ";
    }

    /**
     * Only DATE and TIMESTAMP SQL columns whose schema type is DATE are reparsed into ISO text.
     * Other columns of those SQL types come back as raw strings, and every other SQL type goes to
     * the superclass.
     */
    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn,
                                      boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        Type dssType = schemaColumn.getType();
        switch (sqlType) {
            case Types.DATE:
                if (dssType == Type.DATE) {
                    ensureThreadLocalsAreHere();
                    // The superclass helper runs first, then the Hive one, which guarantees that
                    // localParser.get() below is non-null.
                    ensureHiveThreadLocalsAreHere();

                    SimpleDateFormat dateParser = localParser.get();

                    String dateStr = rs.getString(colIdx);
                    // A null or blank cell becomes a null value instead of reaching the parser.
                    if (StringUtils.isBlank(dateStr)) return null;

                    // result set contains DATE, read in DATE; without an assumed timezone, UTC is used
                    TimeZone tz = assumedTz != null ? assumedTz.toTimeZone() : TimeZone.getTimeZone("UTC");
                    // The time zone is reset on every call because the same per-thread parser
                    // serves calls with different assumedTz values.
                    dateParser.setTimeZone(tz);
                    Date dt;
                    try {
                        // Unparseable text is turned into a null value rather than an error.
                        dt = dateParser.parse(dateStr);
                    } catch (ParseException e) {
                        dt = null;
                    }
                    if (dt == null) {
                        return null;
                    }
                    // The parsed instant is carried as epoch milliseconds and formatted by
                    // DKUtils.
                    return DKUtils.isoFormatReadableByDateFormat(dt.getTime());
                } else {
                    return rs.getString(colIdx);
                }
            case Types.TIMESTAMP:
                if (dssType == Type.DATE) {
                    ensureThreadLocalsAreHere();

                    String tsStr = rs.getString(colIdx);
                    if (StringUtils.isBlank(tsStr)) return null;

                    // Timestamps use CSVDeserializer.hiveDateParser instead of the thread-local
                    // parser; assumedTz is not applied, and exceptions from the parser propagate
                    // to the caller.
                    DateTime ts = CSVDeserializer.hiveDateParser.parseDateTime(tsStr);

                    return DKUtils.isoFormatReadableByDateFormat(ts.getMillis());
                } else {
                    return rs.getString(colIdx);
                }
            default:
                return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }

    /**
     * Hive capability flags: no indexes, no result-set metadata from prepared statements, and no
     * NULLS FIRST/LAST ordering.
     */
    @Override
    public boolean supportsIndexing() {
        return false;
    }

    @Override
    public boolean supportsResultSetMetadataOnPreparedStatement(String label) {
        return false;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    };

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Only STRING and INT are mapped here, to Hive's string and int; every other type uses the
        // superclass mapping.
        switch(schemaColumn.getType()) {
            case STRING: return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "string");
            case INT: return new DSSTypeSQLMapping(Type.INT, Types.INTEGER, "int");
            default: return super.getSQLType(schemaColumn, dataset);
        }
    }

    public long getDefaultLimit() {
        // Default row limit of one hundred million.
        return 100000000;
    }

    protected String dayOfWeekExpression(String expr) {
        // Renumbers weekdays with PMOD. Under Hive's dayofweek numbering (Sunday is 1, Monday is
        // 2), Monday gives (2+5) mod 7 = 0 and Sunday gives (1+5) mod 7 = 6. After the +1 in
        // temporalPartExpression, Monday becomes 1 and Sunday 7.
        return modExpression("dayofweek(" + expr + ") + 5", "7");
    };

    @Override
    public String dateonlyPartExpression(String expr, DatePart part) {
        return temporalPartExpression(expr, part);
    }

    @Override
    public String datetimenotzPartExpression(String expr, DatePart part) {
        return temporalPartExpression(expr, part);
    }

    @Override
    public String datePartExpression(String expr, DatePart part) {
        return temporalPartExpression(expr, part);
    }

    /**
     * Shared by the date, date-only and no-timezone variants, so all three kinds produce the same
     * Hive function for each part. Milliseconds and unlisted parts throw.
     */
    protected String temporalPartExpression(String expr, DatePart part) {
        switch (part) {
            case DAY_OF_MONTH: return "DAYOFMONTH(" + expr + ")";
            case DAY_OF_WEEK: return "(1 + " + dayOfWeekExpression(expr) + ")";
            case HOUR_OF_DAY: return "HOUR(" + expr + ")";
            case MINUTE_OF_HOUR: return "MINUTE(" + expr + ")";
            case SECOND_OF_MINUTE: return "SECOND(" + expr + ")";
            // Matches canExtractMilliseconds returning false.
            case MILLISECOND_OF_SECOND: throw new NotImplementedException("Extracting milliseconds of a timestamp is not supported in Hive");
            case MONTH_OF_YEAR: return "MONTH(" + expr + ")";
            case SECOND_FROM_EPOCH: return "UNIX_TIMESTAMP(" + expr + ")";
            // UNIX_TIMESTAMP has second precision, so the result is always a whole number of
            // seconds times 1000.
            case MILLIS_FROM_EPOCH: return "(UNIX_TIMESTAMP(" + expr + ") * 1000)";
            case WEEK_OF_YEAR: return "WEEKOFYEAR(" + expr + ")";
            // Months 1 to 3 give FLOOR(0/3)+1 = 1, month 5 gives FLOOR(4/3)+1 = 2, and month 12
            // gives FLOOR(11/3)+1 = 4.
            case QUARTER_OF_YEAR: return "(FLOOR((MONTH(" + expr + ") - 1)/3)+1)";
            case YEAR: return "YEAR(" + expr + ")";
            default: throw new NotImplementedException(String.format("Date part '%s' is not supported on Hive", part));
        }
    }

    /**
     * Truncates a timestamp to the given granularity.
     */
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, false);
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, true);
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, false);
    }

    /**
     * YEAR through SECOND are built by formatting the seconds-from-epoch value, while WEEK and
     * QUARTER are built directly from the input expression. The isDateOnly flag only affects the
     * seconds-based path.
     */
    protected String temporalTrunc(String inputDateExpression, DateRounding rounding, boolean isDateOnly) {
        String secondFromEpoch = temporalPartExpression(inputDateExpression, DatePart.SECOND_FROM_EPOCH);

        switch(rounding) {
            case YEAR:
            case MONTH:
            case DAY:
            case HOUR:
            case MINUTE:
            case SECOND:
                return temporalTruncFromSeconds(secondFromEpoch, rounding, isDateOnly);
            case WEEK:
                // Subtracting 7 from NEXT_DAY's Monday gives the Monday on or before the input,
                // because NEXT_DAY returns the first Monday strictly after it. A Wednesday gives
                // the Monday two days earlier, and a Monday maps to itself.
                return "DATE_SUB(NEXT_DAY(" + inputDateExpression + ", 'mo'), 7)";
            case QUARTER: {
                String yearPartStr = "CAST(" + temporalPartExpression(inputDateExpression, DatePart.YEAR) + " AS " + typeNameForCastAsString() + ")";
                // Gives the first month of the quarter: month 5 gives CEIL(5/3) = 2, then
                // (2-1)*3+1 = 4, and month 3 gives 1. Possible results are therefore 1, 4, 7 and
                // 10.
                String truncatedMonthNumber = "(CEIL(" + temporalPartExpression(inputDateExpression, DatePart.MONTH_OF_YEAR) + "/3)-1)*3+1";
                // Pads single-digit months so that 4 becomes '04' and the concatenated text is a
                // well-formed date.
                String monthZeroPrefix = "CASE WHEN (" + truncatedMonthNumber + "<10) THEN '0' ELSE '' END";
                String truncatedMonthStr = "CAST(" + truncatedMonthNumber + " AS " + typeNameForCastAsString() + ")";
                // Produces text of the form YYYY-MM-01 00:00:00 +00:00, where MM is the quarter's
                // first month, and then casts it to TIMESTAMP.
                String concatenated = "CONCAT(" + yearPartStr + ",'-'," + monthZeroPrefix + "," + truncatedMonthStr + ",'-01 00:00:00 +00:00')";
                return "CAST(" + concatenated + " AS TIMESTAMP)";
            }
            default:
                throw new UnsupportedOperation("Date truncation is not implemented for '" + rounding + "'");
        }
    }

    /**
     * Picks a FROM_UNIXTIME pattern that keeps the fields down to the rounding unit. It then
     * appends the rest of a fixed template, so finer fields come out as constant values.
     */
    protected String temporalTruncFromSeconds(String secondFromEpoch, DateRounding rounding, boolean isDateOnly) {
        String format;
        switch (rounding) {
            case YEAR: format = "yyyy"; break;
            case MONTH: format = "yyyy-MM"; break;
            case DAY: format = "yyyy-MM-dd"; break;
            case HOUR: format = "yyyy-MM-dd HH"; break;
            case MINUTE: format = "yyyy-MM-dd HH:mm"; break;
            case SECOND: format = "yyyy-MM-dd HH:mm:ss"; break;
            default:
                throw new UnsupportedOperation("Date truncation is not implemented for '" + rounding + "'");
        }

        if (isDateOnly) {
            // Truncate the format to the day at most, then fill in the missing date fields
            if (format.length() > 10) format = format.substring(0, 10);
            // The appended text is the tail of the template beyond the kept pattern length. MONTH
            // ("yyyy-MM", 7 characters) gets "-01", YEAR gets "-01-01", and DAY gets nothing.
            String fixedPart = "0001-01-01".substring(format.length());
            String asTruncatedFormattedDate = "FROM_UNIXTIME(" + secondFromEpoch + ", '"
                + format
                + fixedPart
                + "')";
            return "CAST(" + asTruncatedFormattedDate + " AS DATE)";
        } else {
            // Same slicing on the longer template: MONTH gets "-01 00:00:00 Z", HOUR (13
            // characters) gets ":00:00 Z", and SECOND (19 characters) gets " Z".
            String fixedPart = "0001-01-01 00:00:00 Z".substring(format.length());
            String asTruncatedFormattedDate = "FROM_UNIXTIME(" + secondFromEpoch + ", '"
                + format
                + fixedPart
                + "')";
            return "CAST(" + asTruncatedFormattedDate + " AS TIMESTAMP)";
        }
    }

    @Override
    public boolean canExtractMilliseconds() {
        return false;
    }

    @Override
    public boolean supportsCommitAndRollback() {
        return false;
    }

    /**
     * PMOD is Hive's positive modulus, so PMOD(-1, 7) is 6. This is what keeps the weekday
     * arithmetic and the MOD operator non-negative for positive divisors.
     */
    protected String modExpression(String op1Expr, String op2Expr) {
        return "PMOD(" + op1Expr + "," + op2Expr + ")";
    }

    protected String trunc(String x) {
        // Truncates toward zero: 2.5 gives 2 and -2.5 gives -2.
        return "IF(" + x + " < 0, CEIL(" + x + "), FLOOR(" + x + "))";
    }

    protected String datePartDiffExpression(String start, String end, DatePart part) {
        // Compares calendar fields only. For YEAR, two values eleven months apart across a year
        // boundary still give 1.
        return "(" + datePartExpression(end, part) + " - " + datePartExpression(start, part) + ")";
    }

    protected String monthDiffExpression(String start, String end) {
        String yyyyMMDiff = datePartDiffExpression(start, end, DatePart.YEAR) + " * 12 + "
             + datePartDiffExpression(start, end, DatePart.MONTH_OF_YEAR);
        // Day and time parts are projected into a fixed month so that they can be compared to adjust the month difference
        String clippedStart = "from_unixtime(" + datePartExpression(start, DatePart.SECOND_FROM_EPOCH) + ", '2000-01-dd HH:mm:ss')";
        String clippedEnd = "from_unixtime(" + datePartExpression(end, DatePart.SECOND_FROM_EPOCH) + ", '2000-01-dd HH:mm:ss')";
        // The raw year-and-month difference is corrected by comparing the day and time, which are
        // both projected into the same month. Start on day 20 and end on day 10 two months later:
        // the raw difference is 2, end is after start, and clipped end is before clipped start, so
        // the result is 2 - 1 = 1. When end precedes start, the correction is +1 instead.
        return "(" + yyyyMMDiff + ") + (CASE WHEN " + end + " > " + start + " THEN CASE WHEN " + clippedEnd + " < " + clippedStart + " THEN -1 ELSE 0 END"
                + " ELSE CASE WHEN " + clippedEnd + " > " + clippedStart + " THEN 1 ELSE 0 END END)";
    }

    /**
     * YEAR and MONTH use calendar months. The other units divide a plain seconds difference and
     * truncate toward zero, so 47 hours gives DAY 1 and -47 hours gives -1.
     */
    protected String dateDiff(String end, String start, String unit, Type type) {
        String diffSeconds = "(UNIX_TIMESTAMP(cast(" + end + " as timestamp)) - UNIX_TIMESTAMP(cast(" + start + " as timestamp)))";
        switch(unit) {
            // Whole years are whole months divided by 12 and truncated: 14 months gives 1, and -14
            // gives -1.
            case "YEAR": return trunc("(" + monthDiffExpression(start, end) + ") / 12");
            case "MONTH": return monthDiffExpression(start, end);
            case "WEEK": return trunc("(" + diffSeconds + ")/3600/24/7");
            case "DAY": return trunc("(" + diffSeconds + ")/3600/24");
            case "HOUR": return trunc("(" + diffSeconds + ")/3600");
            case "MINUTE": return trunc("(" + diffSeconds + ")/60");
            case "SECOND": return diffSeconds;
            default: throw new IllegalArgumentException("Unknown datepart: '" + unit + "'");
        }
    }


    @Override
    protected void initOperators() {
        super.initOperators();

        // MOD is emitted as PMOD, so its result follows PMOD's sign rule rather than that of a
        // plain % operator.
        addOperator(new Operator(this, OperatorType.MOD, "%", Arity.BINARY, 2) {
            @Override
            public String apply(Expr[] args) {
                String op1Expr = toSQLNoBrackets(args[0]);
                String op2Expr = toSQLNoBrackets(args[1]);
                return modExpression(op1Expr, op2Expr);
            }
        });

        addOperator(new Operator(this, OperatorType.TRUNC, null, Arity.UNARY, SQLPriority.PARENTHESES.priority) {

            @Override
            public String apply(Expr[] args) {
                // The operand appears twice: bracketed where it meets the < comparison, and
                // unbracketed inside the CEIL and FLOOR calls, whose parentheses already group it.
                String x1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String x2 = toSQLNoBrackets(args[0]);
                return "IF(" + x1 + " < 0, CEIL(" + x2 + "), FLOOR(" + x2 + "))";
            }

        });

        addOperator(new Function(this, OperatorType.DATEDIFF, Arity.NARY) {

            @Override
            public String apply(Expr[] args) {
                // Needs at least end, start and unit, in that order. The unit is read as a
                // constant string parameter, and the output type of the first argument falls back
                // to DATE when it is unknown.
                validateMinNumberOfParameters(args, 3);
                String end = toSQLNoBrackets(args[0]);
                String start = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);

                Type type = Type.DATE;
                if (args[0].outputType != null && args[0].outputType.dssType != null) {
                    type = args[0].outputType.dssType;
                }
                return dateDiff(end, start, unit, type);
            }

        });

        // Escapes % and _ in the searched-for value so they match literally, then surrounds it
        // with % using the dialect's CONCAT. A needle of "50%" therefore matches only the literal
        // text 50%.
        addOperator(new Operator(this, OperatorType.CONTAINS, "CONTAINS", Arity.BINARY, SQLPriority.LIKE.priority) {

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String haystack = toSQLWithBracketsIfNeeded(args[0], SQLPriority.LIKE.priority);
                Expr [] concatArgs = new Expr[] {
                        new ConstExpr("%"),
                        getEscapeForUnderscoreAndPercent(toSQLNoBrackets(args[1])),
                        new ConstExpr("%")
                };
                String needle = getOperator(OperatorType.CONCAT).apply(concatArgs);
                return haystack + " LIKE " + needle;
            }

        });


        // Same escaping as CONTAINS, but only a trailing % is added, so the match is anchored at
        // the start.
        addOperator(new Operator(this, OperatorType.STARTS_WITH, "STARTS_WITH", Arity.BINARY, SQLPriority.LIKE.priority) {

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String haystack = toSQLWithBracketsIfNeeded(args[0], SQLPriority.LIKE.priority);
                Expr [] concatArgs = new Expr[] {
                        getEscapeForUnderscoreAndPercent(toSQLNoBrackets(args[1])),
                        new ConstExpr("%")
                };
                String needle = getOperator(OperatorType.CONCAT).apply(concatArgs);
                return haystack + " LIKE " + needle;
            }

        });

        addGenericFunction(OperatorType.RAND, "RAND", Arity.UNARY);

        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {

            @Override
            public String apply(Expr[] args) {
                // With a third zone argument, the value is read in the first zone and converted to
                // the second. With only one zone, it is converted to UTC. If the zone is absent or
                // null, the expression is returned unchanged in brackets.
                validateMinNumberOfParameters(args, 1);
                if (args.length > 2 && args[2] != null) {
                    return "to_utc_timestamp(from_utc_timestamp(" + toSQLNoBrackets(args[0]) + ", " + toSQLNoBrackets(args[1]) + "), " + toSQLNoBrackets(args[2])+ ")";
                } else if (args.length > 1 && args[1] != null) {
                    return "to_utc_timestamp(" + toSQLNoBrackets(args[0]) + ", " + toSQLNoBrackets(args[1]) + ")";
                } else {
                    return toSQLWithBrackets(args[0]);
                }
            }

        });

        addOperator(new Function(this, OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", Arity.UNARY) {

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String ret;
                // A constant string argument is re-quoted with this dialect's escaping before the
                // ' +00:00' offset is appended, as quoteDate does; any other argument is embedded
                // as its SQL.
                if (args[0] instanceof ConstExpr && ((ConstExpr) args[0]).value instanceof String) {
                    ret = quoteString((String) ((ConstExpr) args[0]).value);
                } else {
                    ret = toSQLNoBrackets(args[0]);
                }
                return "CAST(CONCAT(" + ret + ", ' +00:00') AS TIMESTAMP)";
            }

        });

        addGenericFunction(OperatorType.DEC2HEX, "HEX", Arity.UNARY);
        // The hexadecimal output is lowercased, so 255 gives ff.
        addOperator(new SimpleUnaryFunction(OperatorType.DEC2HEX, "LOWER(HEX(", "))"));
        addOperator(new SimpleUnaryFunction(OperatorType.FACT, "FACTORIAL(CAST(", " AS INTEGER))"));
        // INSTR is 1-based and returns 0 when the substring is absent, so subtracting 1 gives a
        // 0-based index and -1 for no match. COALESCE replaces a null needle with an empty string.
        addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(INSTR(", ", COALESCE(", ", '')) - 1)", false));
        addGenericFunction(OperatorType.REVERSE_STR, "REVERSE", Arity.UNARY);
        addGenericFunction(OperatorType.DEGREES, "DEGREES", Arity.UNARY);
        addGenericFunction(OperatorType.RADIANS, "RADIANS", Arity.UNARY);
    }

    /**
     * Wraps expr in a REGEXP_REPLACE that puts a backslash before each % or _. The back-reference
     * text comes from captureGroup(1) and is Java-escaped for embedding in the SQL literal.
     */
    protected InlineExpr getEscapeForUnderscoreAndPercent(String expr) {
        String escapedCaptureGroup = StringEscapeUtils.escapeJava(captureGroup(1));
        // Backslashes are doubled twice: once for the Hive regex replacement, once for the Java string literal
        return new InlineExpr("REGEXP_REPLACE(" + expr + ", '([%_])', '\\\\\\\\" + escapedCaptureGroup + "')");
    }

    /**
     * The single string type name used by the QUARTER truncation, convertToVarchar and cast, so
     * overriding it changes all three.
     */
    protected String typeNameForCastAsString() {
        return "STRING";
    }

    @Override
    public String convertToVarchar(String inputExpr, int len) {
        return "CAST((" + inputExpr + ") AS " + typeNameForCastAsString() + ")";
    }

    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        // Handle boolean value defined in the DSS way
        if (requestedType == Type.BOOLEAN && exprType == Type.STRING) {
            // Null or empty input gives NULL. Otherwise the lowercased text must match
            // booleanTrueValuesRegex in full to give true, and anything else gives false.
            return "CASE WHEN (" + expr + ") IS NULL OR "
                + "CAST(" + expr + " AS STRING) = '' THEN NULL when lower(CAST(" + expr + " AS STRING)) rlike '^"
                + booleanTrueValuesRegex + "$' then true else false END";
        } else {
            // The declaration is uppercased so that the VARCHAR prefix test below works whatever
            // case the mapping used.
            String sqlType = getSQLType(requestedType, maxLength, expr).sqlDecl.toUpperCase();
            if (sqlType.startsWith("VARCHAR")) {
                // VARCHAR casts use the dialect's string type instead
                sqlType = typeNameForCastAsString();
            }
            return "CAST( (" + expr + ") AS " + sqlType + ")";
        }
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return 65500;
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Regions where a semicolon is not treated as a statement separator: single-line comments,
        // backticked sections, and backslash-escaped single- and double-quoted strings.
        return new QuotedPortionFinderFactory[] {
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.BackTickedNoEscapeFinder.META,
                QuotedPortionFinders.BackslashEscapedSingleQuotedFinder.META,
                QuotedPortionFinders.BackslashEscapedDoubleQuotedFinder.META,
        };
    };

    @Override
    public SQLDialect.NaturalJoinSupport getNaturalJoinSupport() {
        // Natural joins are reported as unsupported, so they are never generated for this dialect.
        return SQLDialect.NaturalJoinSupport.NONE;
    }

    @Override
    public String getLimitedQuery(String query, long size) {
        // Row limits are applied with a LIMIT clause.
        return getLimitedQueryUsingLimit(query, size);
    }

    @Override
    protected Pattern getValidIdentifierPattern() {
        return validIdentifierPattern;
    }

    @Override
    public boolean canCastDSSFormatToTemporal() {
        // Reports that values in DSS's own format can be cast directly to temporal types.
        return true;
    }

}
