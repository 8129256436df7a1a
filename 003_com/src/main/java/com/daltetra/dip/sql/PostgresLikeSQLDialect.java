/*
 * Generates PostgreSQL-flavoured SQL text for a query builder by overriding the dialect hooks of
 * GenericSQLDialect: date part extraction, truncation, literal quoting, date differences,
 * formatting and parsing, and the rendering of each operator. Most temporal helpers first turn
 * timezone-aware values into UTC wall-clock time with AT TIME ZONE 'UTC', so results do not depend
 * on the session time zone. initOperators calls the inherited registration first and then
 * registers anonymous Operator and Function classes whose apply methods turn already-built
 * argument expressions into SQL strings. The remaining overrides report capabilities such as
 * identifier length, aggregation abilities, transactional DDL, and which quoted regions must be
 * skipped when splitting scripts on semicolons.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Base class for database which are similar to PostgreSQL (dialect, timezone
 * handling, etc)
 *
 */
public abstract class PostgresLikeSQLDialect extends GenericSQLDialect {
    /**
     * The pattern accepts an optional leading minus, then digits with an optional fractional part
     * or a fraction that starts with a dot, then an optional exponent: "-3", "2.", ".5" and "1e10"
     * match, while "+3", "1.2.3" and "abc" do not.
     */
    protected final String numericRegex = "^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$";

    @Override
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

    @Override
    public String useUTCTimezone() {
        // Returns a session statement, not an expression; it makes timestamptz values render and
        // compare in UTC on the connection that runs it.
        return "SET TIMEZONE TO 'UTC'";
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        // Timezone-aware input is first converted to a UTC wall-clock timestamp, so parts such as
        // HOUR or DAY_OF_MONTH are read in UTC rather than in the session zone; the parentheses
        // make the AT TIME ZONE suffix apply to the whole input expression.
        return datePartExpression_internal("(" + inputDateExpression + ") AT TIME ZONE 'UTC'", part);
    }

    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        // Dates carry no zone, so they reach the shared switch unchanged apart from the
        // parentheses.
        return datePartExpression_internal("(" + inputDateExpression + ")", part);
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        return datePartExpression_internal("(" + inputDateExpression + ")", part);
    }

    /**
     * Shared mapping from DatePart to a PostgreSQL EXTRACT expression; the public callers decide
     * beforehand whether the input needs a UTC conversion. Any DatePart without a case falls out
     * of the switch and raises NotImplementedException.
     */
    private String datePartExpression_internal(String inputDateExpression, DatePart part) {
        switch (part) {
            case DAY_OF_MONTH: return "EXTRACT(DAY FROM " + inputDateExpression + ")";
            case HOUR_OF_DAY: return "EXTRACT(HOUR FROM " + inputDateExpression + ")";
            case MINUTE_OF_HOUR: return "EXTRACT(MINUTE FROM " + inputDateExpression + ")";
            // EXTRACT(SECOND) includes fractional seconds, so FLOOR keeps only the whole second:
            // 12.345 becomes 12.
            case SECOND_OF_MINUTE: return "FLOOR(EXTRACT(SECOND FROM " + inputDateExpression + "))";
            // EXTRACT(MILLISECOND) counts the whole seconds field in milliseconds, so at 12.345
            // seconds it yields 12345; casting to int and taking modulo 1000 keeps only 345.
            case MILLISECOND_OF_SECOND: return "EXTRACT(MILLISECOND FROM " + inputDateExpression + ")::int % 1000";
            case MONTH_OF_YEAR: return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
            case WEEK_OF_YEAR: return "EXTRACT(WEEK FROM " + inputDateExpression + ")";
            case QUARTER_OF_YEAR: return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
            case YEAR: return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
            // ISODOW numbers Monday as 1 through Sunday as 7.
            case DAY_OF_WEEK: return "EXTRACT(ISODOW FROM " + inputDateExpression + ")";
            case SECOND_FROM_EPOCH: return "EXTRACT(EPOCH FROM " + inputDateExpression + ")";
            // The epoch in seconds can be fractional, so the product keeps sub-second precision
            // instead of being rounded.
            case MILLIS_FROM_EPOCH: return "(EXTRACT(EPOCH FROM " + inputDateExpression + ") * 1000)";
        }
        throw new NotImplementedException(String.format("Date part '%s' is not supported on PostgreSQL", part));
    }

    /**
     * Appends the suffix without adding parentheses, so callers must pass an expression that binds
     * as a single unit.
     */
    private String atGmtTimezone(String dateExpression) {
        return dateExpression + " AT TIME ZONE 'UTC'";
    }

    @Override
    public String quoteDate(String str) {
        // Appending "+00" makes PostgreSQL read the literal with a zero UTC offset, so a
        // wall-clock string ending in 10:00:00 becomes one ending in 10:00:00+00 and means 10:00
        // UTC whatever the session zone.
        return "CAST(" + quoteString(str + "+00") + " AS TIMESTAMPTZ)";
    }

    @Override
    public String quoteDateOnly(String str) {
        return "CAST(" + quoteString(str) + " AS DATE)";
    }


    @Override
    public String quoteDatetimeNoTz(String str) {
        return "CAST(" + quoteString(str) + " AS TIMESTAMP)";
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // Truncation happens in three steps: the timestamptz becomes a UTC wall-clock timestamp,
        // date_trunc rounds that wall-clock value, and the outer AT TIME ZONE 'UTC' turns the
        // zone-less result back into a timestamptz. Without the outer conversion the result would
        // have no zone; without the inner one the rounding boundaries would follow the session
        // zone.
        String dateAtGmt = atGmtTimezone(inputDateExpression);
        switch (rounding) {
            case DAY: return atGmtTimezone("date_trunc('DAY'," + dateAtGmt + ")");
            case HOUR: return atGmtTimezone("date_trunc('HOUR'," + dateAtGmt + ")");
            // WEEK truncation in PostgreSQL goes back to the Monday that starts the ISO week.
            case WEEK: return atGmtTimezone("date_trunc('WEEK'," + dateAtGmt + ")");
            case MONTH: return atGmtTimezone("date_trunc('MONTH'," + dateAtGmt + ")");
            case YEAR: return atGmtTimezone("date_trunc('YEAR'," + dateAtGmt + ")");
            case QUARTER: return atGmtTimezone("date_trunc('QUARTER'," + dateAtGmt + ")");
            case MINUTE: return atGmtTimezone("date_trunc('MINUTE'," + dateAtGmt + ")");
            case SECOND: return atGmtTimezone("date_trunc('SECOND'," + dateAtGmt + ")");
        }

        // Any DateRounding without a case above ends here, and the message names this dialect's
        // id.
        throw new SQLGenerationException("Datetime with tz trunc with unit '" + rounding.toString() + "' not implemented for " + this.getId());
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        // date_trunc does not return a DATE, so each case casts back to keep the date type;
        // sub-day units such as HOUR, MINUTE and SECOND have no case and reach the exception.
        switch (rounding) {
            case DAY: return "cast(date_trunc('DAY'," + inputDateExpression + ") as DATE)";
            case WEEK: return "cast(date_trunc('WEEK'," + inputDateExpression + ") as DATE)";
            case MONTH: return "cast(date_trunc('MONTH'," + inputDateExpression + ") as DATE)";
            case YEAR: return "cast(date_trunc('YEAR'," + inputDateExpression + ") as DATE)";
            case QUARTER: return "cast(date_trunc('QUARTER'," + inputDateExpression + ") as DATE)";
        }
        throw new SQLGenerationException("Date only trunc with unit '" + rounding.toString() + "' not implemented for " + this.getId());
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        // Timestamps without zone are truncated on their own wall-clock value, with no UTC round
        // trip.
        switch (rounding) {
            case DAY: return "date_trunc('DAY'," + inputDateExpression + ")";
            case HOUR: return "date_trunc('HOUR'," + inputDateExpression + ")";
            case WEEK: return "date_trunc('WEEK'," + inputDateExpression + ")";
            case MONTH: return "date_trunc('MONTH'," + inputDateExpression + ")";
            case YEAR: return "date_trunc('YEAR'," + inputDateExpression + ")";
            case QUARTER: return "date_trunc('QUARTER'," + inputDateExpression + ")";
            case MINUTE: return "date_trunc('MINUTE'," + inputDateExpression + ")";
            case SECOND: return "date_trunc('SECOND'," + inputDateExpression + ")";
        }
        throw new SQLGenerationException("Datetime no tz trunc with unit '" + rounding.toString() + "' not implemented for " + this.getId());
    }

    /**
     * Builds the seconds since midnight of a value's UTC wall-clock time, for example 02:03:04.5
     * gives 2*3600 + 3*60 + 4.5 = 7384.5; the input text is repeated three times in the output.
     */
    private String toSeconds(String date) {
        return "(DATE_PART('hour', " + date + " AT TIME ZONE 'UTC') * 3600  "
            + "+ DATE_PART('minute', " + date + " AT TIME ZONE 'UTC') * 60 "
            + "+ DATE_PART('second', " + date + " AT TIME ZONE 'UTC'))";
    }

    /**
     * Difference of one calendar field, end minus start, ignoring all larger fields: going from
     * day 31 to day 15 it yields -16 whatever the months are.
     */
    private String dateDiff(String part, String start, String end) {
        return "(DATE_PART('" + part + "', " + end + ") - DATE_PART('" + part + "', " + start + "))";
    }

    /**
     * Normalizes an endpoint to a UTC wall-clock timestamp so the two endpoints can be compared
     * chronologically in the month correction below.
     */
    private String castAsTimeStampUTC(String date) {
        return "(CAST(" + date + " AS TIMESTAMPTZ) AT TIME ZONE 'UTC')";
    }


    /**
     * Counts whole months from start to end: 12 times the year difference plus the month
     * difference, then -1 when the end's day of month is earlier than the start's although end is
     * later (the last month is incomplete), +1 for the mirror case when end is earlier, and the
     * same test on seconds since midnight when the days are equal. Example: day 31 of month 1 to
     * day 15 of month 3 of one year gives 0*12 + 2 - 1 = 1.
     */
    protected String dateDiffMonth(String start, String end) {
        return dateDiff("year", start, end) + " * 12"
            + " + " + dateDiff("month", start, end)
            + " + (CASE WHEN CAST (" + dateDiff("day", start, end) + " as INT) < 0 AND " + castAsTimeStampUTC(end) + " > " + castAsTimeStampUTC(start) + " THEN  -1 "
            + " ELSE  (CASE WHEN CAST (" + dateDiff("day", start, end) + " as INT) > 0 AND " + castAsTimeStampUTC(end) + " < " + castAsTimeStampUTC(start) + " THEN  1"
            + " ELSE    (CASE WHEN CAST (" + dateDiff("day", start, end) + " as INT) = 0"
            + "    THEN      (CASE WHEN CAST ((" +  toSeconds(end) + " - " + toSeconds(start) + ") as INT) < 0 "
            + " AND " + castAsTimeStampUTC(end) + " > " + castAsTimeStampUTC(start) + "     THEN -1"
            + " ELSE        (CASE WHEN CAST ((" +  toSeconds(end) + " - " + toSeconds(start) + ") as INT) > 0 "
            + " AND " + castAsTimeStampUTC(end) + " < " + castAsTimeStampUTC(start) + "          THEN 1"
            + " ELSE 0 END)"
            + "      END)    ELSE 0 END)"
            + "    END) END)";
    }

    @Override
    protected void initOperators() {
        super.initOperators();

        // PostgreSQL's % operator is defined for integer and numeric types but not for double
        // precision, so the left operand is cast to NUMERIC; the right operand is bracketed only
        // when needed relative to MOD's priority.
        addOperator(new Operator(this, OperatorType.MOD, null, Arity.BINARY, SQLPriority.MOD.priority) {
            @Override
            public String apply(Expr[] args) {
                String op1Expr = toSQLNoBrackets(args[0]);
                String op2Expr = toSQLWithBracketsIfNeeded(args[1], SQLPriority.MOD.priority);
                return "CAST(" + op1Expr + " AS NUMERIC) % " + op2Expr;
            }
        });

        // ROUND accepts one or two arguments; the one-argument form keeps the inherited rendering
        // for the "ROUND" function.
        addOperator(new Function(this, OperatorType.ROUND, "ROUND", Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs == 1 || nArgs == 2;
            }
            @Override
            public String apply(Expr[] args) {
                if (args.length == 2) {
                    String arg1String = toSQLNoBrackets(args[0]);
                    String arg2String = toSQLNoBrackets(args[1]);
                    // cast first argument to numeric, as "ROUND(DOUBLE PRECISION, INT)" does not exist in PostgreSQL
                    return "ROUND(CAST(" + arg1String + " AS NUMERIC), " + arg2String + ")";
                }
                return super.apply(args);
            }
        });

        // DATEDIFF takes the end first, the start second and a unit name third, as in
        // DATEDIFF(end, start, 'DAY'); both endpoints are bracketed against PLUS priority because
        // they are embedded in subtractions.
        addOperator(new Operator(this, OperatorType.DATEDIFF, null, Arity.NARY, SQLPriority.PARENTHESES.priority) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 3);
                String end = toSQLWithBracketsIfNeeded(args[0], SQLPriority.PLUS.priority);
                String start = toSQLWithBracketsIfNeeded(args[1], SQLPriority.PLUS.priority);

                // Subtraction behaves differently by type: DATE minus DATE is an integer count of
                // days, while timestamps subtract to an interval. The type is read from the first
                // argument only and defaults to DATE when unknown.
                Type type = Type.DATE;
                if (args[0].outputType != null && args[0].outputType.dssType != null) {
                    type = args[0].outputType.dssType;
                }
                String unit = getParamAs(args[2], String.class);

                // The unit is compared case-sensitively, so only upper-case names such as 'DAY'
                // match; any other name reaches the exception after the switch.
                switch (unit) {
                    case "YEAR":
                        // AGE returns a symbolic interval in years, months and days, so extracting
                        // YEAR gives the number of completed years.
                        return "EXTRACT(YEAR FROM AGE(" + end + "," + start + "))";
                    case "MONTH":
                        return dateDiffMonth(start, end);
                    case "WEEK":
                        // For DATEONLY inputs the difference is already an integer number of days,
                        // so dividing by 7 and truncating gives full weeks: 20 days gives 2.
                        if (type == Type.DATEONLY) {
                            return "TRUNC((" + end + " - " + start + ")/7)";
                        } else {
                            // For timestamps DATE_PART('day') reads only the day field of the
                            // interval, so leftover hours are dropped before dividing by 7.
                            return "TRUNC(DATE_PART('day', " + end + " - " + start + ")/7)";
                        }
                    case "DAY":
                        if (type == Type.DATEONLY) {
                            return "(" + end + " - " + start + ")";
                        } else {
                            return "DATE_PART('day', " + end + " - " + start + ")";
                        }
                    case "HOUR":
                        // EPOCH of the interval is its total seconds; 5400 seconds becomes 1.5
                        // hours and TRUNC makes it 1, truncating toward zero for negative
                        // differences too.
                        return "TRUNC(EXTRACT(EPOCH FROM (" + end + " - " + start + "))/3600)";
                    case "MINUTE":
                        return "TRUNC(EXTRACT(EPOCH FROM (" + end + " - " + start + "))/60)";
                    case "SECOND":
                        // Seconds are returned without truncation, so fractional seconds remain.
                        return "EXTRACT(EPOCH FROM (" + end + " - " + start + "))";
                }
                throw new SQLGenerationException("Date difference with unit '" + unit + "' not implemented for " + PostgresLikeSQLDialect.this.getId());
            }
        });

        // Handles three shapes: with three arguments the value is first read in the zone given by
        // the second argument, cast to a zone-less timestamp and then placed in the zone given by
        // the third; with a non-null second argument the value is cast to a zone-less timestamp
        // and interpreted as wall-clock time in that zone; otherwise the bracketed input is
        // returned unchanged.
        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 1);
                if(args.length > 2) {
                    return "CAST((" + toSQLNoBrackets(args[0]) + " AT TIME ZONE " + toSQLNoBrackets(args[1]) + ")  AS TIMESTAMP) AT TIME ZONE " + toSQLNoBrackets(args[2]);
                } else if(args.length > 1 && args[1] != null) {
                    return "CAST(" + toSQLNoBrackets(args[0]) + " AS TIMESTAMP) AT TIME ZONE " + toSQLNoBrackets(args[1]);
                } else {
                    return toSQLWithBrackets(args[0]);
                }
            }
        });

        addGenericFunction(OperatorType.MEDIAN, "MEDIAN", Arity.UNARY);

        // Rewrites MEDIAN(x) as the continuous 50th percentile by copying the arguments, appending
        // a constant 0.5 and handing them to the operator registered for PERCENTILE_CONT, which is
        // looked up each time apply runs.
        addOperator(new Function(this, OperatorType.MEDIAN, Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                Expr[] newExprs = new Expr[args.length + 1];
                System.arraycopy(args, 0, newExprs, 0, args.length);
                newExprs[args.length] = new QueryAst.ConstExpr(0.5);
                return PostgresLikeSQLDialect.this.getOperator(OperatorType.PERCENTILE_CONT).apply(newExprs);
            }
        });

        // The approximate percentile is rendered with percentile_disc, which returns an actual
        // value from the ordered group rather than an interpolated one; the percentile is written
        // with Java's double-to-text conversion, so 0.9 prints as 0.9.
        addOperator(new Function(this, OperatorType.PERCENTILE_APPROX_AGG, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);

                return "percentile_disc(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });

        // PERCENTILE_CONT interpolates between the two nearest ordered values: with 0.5 over the
        // values 1, 2, 3 and 4 it returns 2.5.
        addOperator(new Function(this, OperatorType.PERCENTILE_CONT, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {

                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);

                return "PERCENTILE_CONT(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
        });

        // Arguments are the column, an optional separator and an optional DISTINCT flag; the
        // second and third are cast to ConstExpr, so a non-constant expression in either place
        // raises ClassCastException. The column is cast to TEXT so non-text columns can be
        // aggregated.
        addOperator(new Function(this, OperatorType.AGG_CONCAT, "string_agg", Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 1);

                String column = toSQLNoBrackets(args[0]);
                String separator = null;
                boolean distinct = false;

                if (args.length > 1) {
                    QueryAst.ConstExpr separatorExpr = (QueryAst.ConstExpr) args[1];
                    separator = separatorExpr == null ? null : toSQLNoBrackets(separatorExpr);
                }

                if (args.length > 2) {
                    // third param: boolean for unique agg
                    QueryAst.ConstExpr distinctExpr = (QueryAst.ConstExpr) args[2];
                    distinct = distinctExpr == null ? false : (boolean) distinctExpr.value;
                }

                // A missing separator is rendered as the SQL literal null.
                if (separator == null)
                    return "string_agg(" + (distinct ? "DISTINCT " : "") + " CAST(" + column + " AS TEXT), null)";
                else
                    return "string_agg(" + (distinct ? "DISTINCT " : "") + " CAST(" + column + " AS TEXT), " + separator + ")";
            }
        });

        // A constant string gets the "+00" suffix at generation time inside the quoted literal,
        // while any other expression is concatenated with '+00' in SQL; either way the text is
        // read as UTC, matching quoteDate.
        addOperator(new Function(this, OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                if (args[0] instanceof QueryAst.ConstExpr && ((QueryAst.ConstExpr) args[0]).value instanceof String) {
                    String value = (String) ((QueryAst.ConstExpr) args[0]).value;
                    return "CAST(" + quoteString(value + "+00") + " AS TIMESTAMPTZ)";
                } else {
                    String ret = toSQLNoBrackets(args[0]);
                    return "CAST((" + ret + " || '+00') AS TIMESTAMPTZ)";
                }
            }
        });

        // Same split between constant and computed input as the timezone-aware variant, but
        // without the offset suffix, producing a timestamp without zone.
        addOperator(new Function(this, OperatorType.STRING_TO_TIMESTAMP, "STRING_TO_TIMESTAMP", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                // We could check if the string is castable here. Enabling it here
                // will save some information, but will load cpu for any execution.
                // Postgres will do this check automatically.

                if (args[0] instanceof QueryAst.ConstExpr && ((QueryAst.ConstExpr) args[0]).value instanceof String) {
                    String value = (String) ((QueryAst.ConstExpr) args[0]).value;
                    return "CAST(" + quoteString(value) + " AS TIMESTAMP)";
                } else {
                    String ret = toSQLNoBrackets(args[0]);
                    return "CAST((" + ret + ") AS TIMESTAMP)";
                }
            }
        });

        // Same pattern producing a DATE; a constant gives the same SQL as quoteDateOnly.
        addOperator(new Function(this, OperatorType.STRING_TO_DATE, "STRING_TO_DATE", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                // We could check if the string is castable here. Enabling it here
                // will save some information, but will load cpu for any execution.
                // Postgres will do this check automatically.

                if (args[0] instanceof QueryAst.ConstExpr && ((QueryAst.ConstExpr) args[0]).value instanceof String) {
                    String value = (String) ((QueryAst.ConstExpr) args[0]).value;
                    return "CAST(" + quoteString(value) + " AS DATE)";
                } else {
                    String ret = toSQLNoBrackets(args[0]);
                    return "CAST((" + ret + ") AS DATE)";
                }
            }
        });


        // The unit name is upper-cased before DateRounding.valueOf, so 'hour' and 'HOUR' both
        // work, and an unknown name becomes an IllegalArgumentException that carries the original
        // error.
        addOperator(new Function(this, OperatorType.EXTRACT_FROM_INTERVAL, "EXTRACT_FROM_INTERVAL", Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String date = toSQLNoBrackets(args[0]);
                String unit = getParamAs(args[1], String.class).toUpperCase();

                DateRounding part;
                try {
                    part = DateRounding.valueOf(unit);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Invalid date part: " + unit, e);
                }

                // Every case except SECOND extracts one field of the interval, whereas SECOND uses
                // EPOCH and returns total seconds: for an interval of 1 day 2 hours, HOUR gives 2
                // but SECOND gives 93600. DateRounding constants without a case reach the default
                // branch.
                switch (part) {
                    case DAY:
                        return "EXTRACT(DAY FROM " + date + ")";
                    case HOUR:
                        return "EXTRACT(HOUR FROM " + date + ")";
                    case WEEK:
                        return "EXTRACT(WEEK FROM " + date + ")";
                    case MONTH:
                        return "EXTRACT(MONTH FROM " + date + ")";
                    case YEAR:
                        return "EXTRACT(YEAR FROM " + date + ")";
                    case QUARTER:
                        return "EXTRACT(QUARTER FROM " + date + ")";
                    case MINUTE:
                        return "EXTRACT(MINUTE FROM " + date + ")";
                    case SECOND:
                        return "EXTRACT(EPOCH FROM " + date + ")";
                    default:
                        throw new SQLGenerationException("Unreachable");
                }
            }
        });

        // The ~ operator is PostgreSQL's case-sensitive POSIX regular-expression match and
        // succeeds when the pattern matches anywhere in the input, unless the pattern itself is
        // anchored.
        addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String input = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);

                return "(" + input + " ~ " + regex + ")";
            }
        });


        // Expected arguments are the input, the target Type and, for temporal targets, a
        // Joda-style format; a timezone id is read from the fifth argument only when more than
        // four are given, the fourth is not read here, and UTC is used otherwise. Non-temporal
        // targets raise NotImplementedException.
        addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);

                //value should be converted to string to call TO_xx fn. on them
                if (args[0].outputType != null && args[0].outputType.dssType != Type.STRING)
                    input = "CAST(" + input + " AS TEXT)";

                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);

                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    String sqlFormat = toDateFormat(jodaFormat, true);

                    if (requestedType == Type.DATEONLY) {
                        return "TO_DATE(" + input + ",'" + sqlFormat + "')";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        return "TO_TIMESTAMP(" + input + ",'" + sqlFormat + "')::TIMESTAMP";
                    } else {
                        // For timezone-aware output the parsed value is cast to a zone-less
                        // timestamp and then interpreted as wall-clock time in the requested zone,
                        // which yields a timestamptz.
                        return "(TO_TIMESTAMP(" + input + ",'"  + sqlFormat + "')::TIMESTAMP" + " AT TIME ZONE " + quoteString(timezoneId) + ")";
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        // Mirrors PARSE but renders TO_CHAR; the input is not cast to text because TO_CHAR formats
        // the temporal value itself.
        addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);

                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);

                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    String sqlFormat = toDateFormat(jodaFormat, false);

                    if (requestedType == Type.DATEONLY || requestedType == Type.DATETIMENOTZ) {
                        return "TO_CHAR(" + input + ",'" + sqlFormat + "')";
                    } else {
                        // A timezone-aware value is first converted to wall-clock time in the
                        // target zone, so the text shows local time there; a blank zone id falls
                        // back to UTC.
                        return "TO_CHAR((" + input + ") at time zone " + quoteString(StringUtils.defaultIfBlank(timezoneId, "UTC")) + ",'" + sqlFormat + "')";
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }

            }
        });

        // The 'g' flag makes REGEXP_REPLACE replace every match; without it PostgreSQL replaces
        // only the first.
        addOperator(new Function(this, OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);
                String replacement = toSQLNoBrackets(args[2]);

                return "REGEXP_REPLACE(" + column + ", " + regex + ", " + replacement + ", 'g')";
            }
        });

        // PostgreSQL's LEAST skips NULL arguments and returns NULL only when all are NULL, so the
        // call is wrapped to return NULL as soon as any argument is NULL. Non-null constants are
        // left out of the test since they cannot be NULL: LEAST(a, 3) becomes CASE WHEN (a) IS
        // NULL THEN NULL ELSE LEAST(a, 3) END.
        addOperator(new Function(this, OperatorType.LEAST, "LEAST", Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs > 0;
            }

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                List<String> funcArgs = Lists.newArrayList(args).stream().map(a -> toSQLNoBrackets(a)).collect(Collectors.toList());

                String least = "LEAST(" + funcArgs.stream().collect(Collectors.joining(", ")) + ")";

                List<Expr> nullableArgs = Lists.newArrayList(args).stream()
                    .filter(a -> !(a instanceof QueryAst.ConstExpr) || ((QueryAst.ConstExpr) a).value == null)
                    .collect(Collectors.toList());

                // When every argument is a non-null constant no NULL test is needed, and the bare
                // call is returned.
                if (nullableArgs.isEmpty()) {
                    return least;
                }
                return "CASE WHEN " + nullableArgs.stream().map(a -> "(" + toSQLNoBrackets(a) + ") IS NULL").collect(Collectors.joining(" OR ")) + " THEN NULL ELSE " + least + " END";
            }
        });

        // Same NULL handling as LEAST: GREATEST(a, b) with b NULL returns NULL here instead of the
        // value of a.
        addOperator(new Function(this, OperatorType.GREATEST, "GREATEST", Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs > 0;
            }

            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                List<String> funcArgs = Lists.newArrayList(args).stream().map(a -> toSQLNoBrackets(a)).collect(Collectors.toList());

                String greatest = "GREATEST(" + funcArgs.stream().collect(Collectors.joining(", ")) + ")";

                List<Expr> nullableArgs = Lists.newArrayList(args).stream()
                    .filter(a -> !(a instanceof QueryAst.ConstExpr) || ((QueryAst.ConstExpr) a).value == null)
                    .collect(Collectors.toList());

                if (nullableArgs.isEmpty()) {
                    return greatest;
                }
                return "CASE WHEN " + nullableArgs.stream().map(a -> "(" + toSQLNoBrackets(a) + ") IS NULL").collect(Collectors.joining(" OR ")) + " THEN NULL ELSE " + greatest + " END";
            }
        });

        // The input is cast to INTEGER before FACTORIAL and the result is cast back to INTEGER, so
        // inputs above 12 fail in the database: 13! is 6227020800, beyond the INTEGER maximum of
        // 2147483647.
        addOperator(new Function(this, OperatorType.FACT, "FACTORIAL", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                return "CAST(FACTORIAL(CAST(" + toSQLNoBrackets(args[0]) + " AS INTEGER)) AS INTEGER)";
            }
        });

        // Builds a CASE over the column's text form: a numeric scalar is cast to DOUBLE PRECISION,
        // a JSON array (considered only when hasMultipleArgument(args) is false) gives the sum of
        // its numeric elements with other elements counted as 0, and anything else gives 0.
        // Example: '[1,"x",2.5]' gives 3.5.
        addOperator(new Function(this, OperatorType.JSON_ARRAY_SUM, "SUM", Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);

                // The template goes through MessageFormat, where {0} stands for the column and a
                // doubled single quote becomes one quote in the output; a single quote written
                // once would be consumed as a MessageFormat escape and break the SQL literals.
                String query = "CASE \n"
                    + "        WHEN {0}::text ~ ''^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$'' THEN\n"
                    + "            COALESCE(CAST({0} AS DOUBLE PRECISION), 0)\n";

                if (!hasMultipleArgument(args)) {
                    query += ""
                        + "        WHEN {0}::text IS JSON AND jsonb_typeof({0}::text::jsonb) = ''array'' THEN\n"
                        + "            (\n"
                        + "                SELECT COALESCE(SUM(\n"
                        + "                    CASE \n"
                        + "                        WHEN value ~ ''^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$'' THEN value::numeric \n"
                        + "                        ELSE 0 \n"
                        + "                    END\n"
                        + "                ), 0)\n"
                        + "                FROM json_array_elements_text({0}::text::json) AS value\n"
                        + "            )\n";
                }

                query += "        ELSE 0\n"
                    + "    END";

                return MessageFormat.format(query, column);
            }
        });

        // Same CASE structure as JSON_ARRAY_SUM but counting: a numeric scalar counts 1, a JSON
        // array counts its numeric elements, so '[1,"x",2.5]' gives 2, and other values give 0.
        addOperator(new Function(this, OperatorType.JSON_ARRAY_COUNT, "COUNT", Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);

                String query = "CASE \n"
                    + "        WHEN {0}::text ~ ''^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$'' THEN\n"
                    + "            1\n";

                if (!hasMultipleArgument(args)) {
                    query += ""
                        + "        WHEN {0}::text IS JSON AND jsonb_typeof({0}::text::jsonb) = ''array'' THEN\n"
                        + "            (\n"
                        + "                SELECT COALESCE(SUM(\n"
                        + "                    CASE \n"
                        + "                        WHEN value ~ ''^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$'' THEN 1 \n"
                        + "                        ELSE 0 \n"
                        + "                    END\n"
                        + "                ), 0)\n"
                        + "                FROM json_array_elements_text({0}::text::json) AS value\n"
                        + "            )\n";
                }

                query += "        ELSE 0\n"
                    + "    END";

                return MessageFormat.format(query, column);
            }
        });

        addGenericFunction(OperatorType.DEGREES, "DEGREES", Arity.UNARY);
        addGenericFunction(OperatorType.RADIANS, "RADIANS", Arity.UNARY);
        addGenericFunction(OperatorType.ATAN2, "ATAN2", Arity.BINARY);
        // BTRIM with one argument strips spaces from both ends of the string.
        addGenericFunction(OperatorType.TRIM, "BTRIM", Arity.UNARY);
        // The fragments assemble STRPOS(x, COALESCE(y, '')) - 1, turning PostgreSQL's 1-based
        // position into a 0-based index; a missing substring makes STRPOS return 0 and so gives
        // -1, and a NULL or empty needle gives 0.
        addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(STRPOS(",  ", COALESCE(", ", '')) - 1)", false));

        addGenericFunction(OperatorType.DEC2HEX, "TO_HEX", Arity.UNARY );
    }

    @Override
    public String getLimitedQuery(String query, long size) {
        // Row limiting is expressed with a LIMIT clause through the inherited helper.
        return getLimitedQueryUsingLimit(query, size);
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Lists the regions in which a semicolon must not split statements: line comments, block
        // comments that may nest, standard and escape string literals, double-quoted identifiers
        // and dollar-quoted bodies.
        return new QuotedPortionFinderFactory[]{
            QuotedPortionFinders.SingleLineCommentFinder.META,
            QuotedPortionFinders.NestedMultiLineCommentFinder.META,
            QuotedPortionFinders.PostgresStringLiteralFinder.META,
            QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
            QuotedPortionFinders.EscapedStringLiteralFinder.META,
            QuotedPortionFinders.PostgresDollarQuotedLiteralFinder.META,
        };
    }

    /**
     * The precision argument is not used; type names such as timestamptz return false.
     */
    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // On PostgreSQL, no TZ info means "timestamp", return false for "timestamp with TZ"
        return "timestamp".equalsIgnoreCase(sqlTypeName);
    }

    @Override
    public int getIdentifiersMaxLength() {
        // PostgreSQL truncates identifiers longer than 63 bytes by default.
        return 63;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        // Starts from the inherited map and changes it in place, so entries not listed keep their
        // inherited abilities; MODE gets the same flags as the concat entries but with windowing
        // turned off, and MEDIAN gets a different flag set.
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true));
        abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true));
        // mode cannot be windowed
        abilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.MEDIAN, new SQLAggregateAbility(false, false, true, false));
        return abilities;
    }

    @Override
    public String toDateFormatPart(DKUDateUtils.FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        // Timezone parts can be formatted but not parsed; parsing one raises
        // IllegalArgumentException, in line with canFormatDatePart refusing it for parsing.
        if (part.type == DKUDateUtils.FormatPatternPartType.TIMEZONE && forParsing) {
            throw new IllegalArgumentException("Parsing timezone not implemented in db");
        }
        if (part.type == DKUDateUtils.FormatPatternPartType.TEXT) {
            // The pattern is a single character class and matches() needs the whole text to match,
            // so only single-character texts that are a letter, digit or double quote get wrapped
            // in double quotes for TO_CHAR to print literally: T becomes "T", while a space or a
            // longer text such as at passes through unchanged.
            Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"]");
            if (toEscape.matcher(part.text).matches()) {
                return "\"" + part.text.replace("\"", "\\\\\"") + "\"";
            } else {
                return part.text;
            }
        } else if (part.type == DKUDateUtils.FormatPatternPartType.MONTH) {
            if (part.numeric) {
                // MM gives the zero-padded month number and Mon the abbreviated name, and the FM
                // prefix on Month drops the blank padding PostgreSQL adds to full names.
                return "MM";
            } else if(part.shortened) {
                return "Mon";
            } else {
                return "FMMonth";
            }
        } else if (part.type == DKUDateUtils.FormatPatternPartType.DAYOFWEEK) {
            if (part.numeric) {
                // ID numbers days ISO-style from Monday 1 to Sunday 7, while D counts from Sunday
                // 1 to Saturday 7; the ISO form is used when the pattern has an ISO date part.
                return hasIsoDatePart ? "ID" : "D";
            } else if(part.shortened) {
                return "Dy";
            } else {
                return "FMDay";
            }
        } else {
            // All other part types keep the inherited mapping.
            return super.toDateFormatPart(part, forParsing, hasIsoDatePart);
        }
    }

    @Override
    public SQLCapability canFormatDatePart(DKUDateUtils.FormatPatternPart part, boolean forParsing) {
        // Timezone parts are refused only for parsing, clock-hour parts are refused for both
        // parsing and formatting, and all other parts are accepted.
        if (forParsing && forParsing && part.type == DKUDateUtils.FormatPatternPartType.TIMEZONE) {
            return SQLCapability.nok("Cannot parse with timezone");
        }
        if (part.type == DKUDateUtils.FormatPatternPartType.CLOCKHOUR || part.type == DKUDateUtils.FormatPatternPartType.CLOCKHOUROFHALFDAY) {
            return SQLCapability.nok("Cannot format to clock hours");
        }
        return SQLCapability.ok();
    }

    @Override
    public String getLogClause(double base, String argument) {
        // Uses the inherited form meant for databases whose log function takes one argument.
        return getLogClauseForSingleArgumentLog(base, argument);
    }

    @Override
    public boolean supportsTransactionalDdl() {
        // PostgreSQL runs CREATE, ALTER and DROP inside transactions, so they can be rolled back
        // together with other statements.
        return true;
    }

    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        // Finds views whose names start with DSSVIEW_; ESCAPE '@' makes '@_' a literal underscore,
        // because a bare _ in LIKE matches any single character. The helper receives the schema,
        // the schema column name and a clause that excludes pg_catalog and information_schema.
        return "SELECT " + "schemaname, viewname"
            + " FROM pg_views WHERE viewname LIKE 'DSSVIEW@_%' ESCAPE '@'"
            + getSchemaConditionForListingViews(schema, "schemaname", " AND schemaname NOT IN ('pg_catalog', 'information_schema')");
    }

    @Override
    public boolean canCastDSSFormatToTemporal() {
        return true;
    }
}
