/*
 * Produces the Hive flavour of the SQL dialect. It renders query AST operators, date parsing and
 * formatting, date truncation and date parts as Hive SQL text, and it reports which aggregations
 * and date patterns the database can handle. initOperators first registers the parent's operators,
 * then adds or overrides Hive-specific renderers, each of which turns an array of argument
 * expressions into a SQL string. Date patterns in Joda syntax are translated part by part through
 * toDateFormatPart, and canFormatDatePart/canFormatDate let callers check support first. The
 * materialized temp-table writer emits create, copy and drop statements around a temporary table
 * that mirrors the target.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.DKUDateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class HiveSQLDialect extends HiveLikeSQLDialect {

    // Hive release version number
    int version = 12;

    public boolean supportsTopLevelUnion() {
        return version >= 13;
    }

    public boolean supportsUnion() {
        return version >= 102;
    }

    @Override
    public int getIdentifiersMaxLength() {
        // Longest identifier length reported for this dialect: 128 characters.
        return  128;
    }

    @Override
    public void initOperators() {
        // The parent's operators are registered first, so the removal and additions below are
        // applied on top of the inherited set.
        super.initOperators();

        removeOperator(QueryUtils.OperatorType.REGEXP_SUBSTR);

        addGenericFunction(QueryUtils.OperatorType.STDDEV_SAMP, "STDDEV_SAMP", QueryUtils.Arity.UNARY);
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PERCENTILE_APPROX_AGG, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                // The percentile must be a constant readable as a Double and is written with
                // Java's double formatting, e.g. column c and 0.5 give percentile_approx(c,0.5).
                double percentile = getParamAs(args[1], Double.class);

                return "percentile_approx(" + column + "," + percentile + ")";
            }
        });

        addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.DIV, "/", QueryUtils.Arity.BINARY, SQLPriority.TIMES.priority, false) { // false means the operator is not associative
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                // The left side is bracketed only if it binds looser than multiplication. The
                // right side is bracketed at equality priority because getDivisionClause embeds it
                // in a "= 0" comparison inside a CASE.
                return getDivisionClause(
                        toSQLWithBracketsIfNeeded(args[0], SQLPriority.TIMES.priority),
                        toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority));
            }
        });

        addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.FLOAT_DIV, "/", QueryUtils.Arity.BINARY, SQLPriority.TIMES.priority, false) { // false means the operator is not associative
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                // The dividend is cast to DOUBLE before the division so the operation runs on a
                // floating-point value; the divisor is left as is.
                QueryAst.Expr castedArg = new ExpressionBuilder.ExpressionBuilderFactory().expr(args[0]).cast(Type.DOUBLE).expr;
                return getDivisionClause(
                        toSQLWithBracketsIfNeeded(castedArg, SQLPriority.TIMES.priority),
                        toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority));
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.AGG_CONCAT, "concat_ws", QueryUtils.Arity.TERNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                // Declared ternary, but only the column is required; the separator and distinct
                // flag are optional. When given, they must be constant expressions, because they
                // are cast to ConstExpr.
                validateMinNumberOfParameters(args, 1);

                String column = toSQLNoBrackets(args[0]);
                String separator = null;
                boolean distinct = false;

                if (args.length > 1) {
                    QueryAst.ConstExpr separatorExpr = (QueryAst.ConstExpr) args[1];
                    separator = separatorExpr == null ? null : toSQLNoBrackets(separatorExpr);
                }

                if (args.length > 2) {
                    QueryAst.ConstExpr distinctExpr = (QueryAst.ConstExpr) args[2];
                    distinct = distinctExpr == null ? false : ((Boolean) distinctExpr.value).booleanValue();
                }

                // A missing separator becomes the empty string. distinct picks collect_set
                // (deduplicated) over collect_list. Values are cast to the string type because
                // concat_ws joins strings, e.g. c with ',' and distinct gives concat_ws(',',
                // collect_set(CAST(c AS <string type>))).
                if (separator == null) {
                    return "concat_ws('', "+ (distinct ? "collect_set" : "collect_list") +"(CAST("+ column +" AS "+ typeNameForCastAsString() +")))";
                }
                return "concat_ws("+ separator +", "+ (distinct ? "collect_set" : "collect_list") +"(CAST("+ column +" AS "+ typeNameForCastAsString() +")))";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.COLLECT_STRING_LIST, "collect_list", QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                return "collect_list(CAST("+ column +" AS "+ typeNameForCastAsString() +"))";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.COLLECT_STRING_SET, "collect_set", QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                return "collect_set(CAST("+ column +" AS "+ typeNameForCastAsString() +"))";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.ARRAY_TO_STRING, "concat_ws", QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String array = toSQLNoBrackets(args[0]);

                // The separator must be a constant; a null constant value joins the elements with
                // an empty string instead.
                QueryAst.ConstExpr separatorExpr = (QueryAst.ConstExpr) args[1];
                String separator = (String) separatorExpr.value;

                if (separator == null) {
                    return "concat_ws('', "+ array + ")";
                }

                return "concat_ws("+ toSQLNoBrackets(separatorExpr) +", "+ array + ")";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.FIRST_VALUE, "FIRST_VALUE", QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                QueryAst.ConstExpr ignoreNullsExpr = (QueryAst.ConstExpr) args[1];
                // A null flag value counts as false. When true, Hive's second FIRST_VALUE argument
                // is set so nulls are skipped.
                boolean ignoreNulls = ignoreNullsExpr.value == null ? false : ((Boolean)ignoreNullsExpr.value).booleanValue();

                if (ignoreNulls) {
                    return "FIRST_VALUE("+ column +", true)";
                }
                return "FIRST_VALUE("+ column +")";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.LAST_VALUE, "LAST_VALUE", QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String column = toSQLNoBrackets(args[0]);
                QueryAst.ConstExpr ignoreNullsExpr = (QueryAst.ConstExpr) args[1];
                // Same null handling as FIRST_VALUE: a null or false flag gives the one-argument
                // form.
                boolean ignoreNulls = ignoreNullsExpr.value == null ? false : ((Boolean)ignoreNullsExpr.value).booleanValue();

                if (ignoreNulls) {
                    return "LAST_VALUE("+ column +", true)";
                }
                return "LAST_VALUE("+ column +")";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEX_LIKE, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);

                String input = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);
                return "REGEXP_LIKE("+input+", "+regex+")";
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PARSE, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);
                // INPUT has not been casted in a string yet and can't be
                // -> needs to be casted
                if (args[0].outputType != null && args[0].outputType.dssType != Type.STRING) {
                    input = "CAST(" + input + " AS STRING)";
                }
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    // The time zone is read from the fifth argument only; with four or fewer
                    // arguments it is UTC.
                    String timezoneId = (args.length > 4) ? getParamAs(args[4], String.class) : "UTC";

                    // UNIX_TIMESTAMP returns seconds, converted back to millis before TO_UTC_TIMESTAMP
                    if (requestedType == Type.DATEONLY) {
                        // UNIX_TIMESTAMP yields seconds, so the value is multiplied by 1000 before
                        // TO_UTC_TIMESTAMP, and the result is cast to DATE to keep only the day.
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        String converted = "UNIX_TIMESTAMP(" + input + ",'" + sqlFormat +  "')";
                        // Truncate after operation, as the input might have a timezone
                        return "CAST(TO_UTC_TIMESTAMP(" + converted + " * 1000, 'UTC') AS DATE)";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        // Zone-less datetimes are interpreted in UTC whatever time zone argument
                        // is passed.
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        String converted = "UNIX_TIMESTAMP(" + input + ",'" + sqlFormat +  "')";
                        return "TO_UTC_TIMESTAMP(" + converted + " * 1000, 'UTC')";
                    } else {
                        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
                            // ISO 8601 input bypasses the pattern: the T separator becomes a space
                            // and a Z is removed, so the text casts directly to TIMESTAMP, e.g.
                            // "...T10:00:00Z" becomes "... 10:00:00".
                            String converted  = "CAST(TRANSLATE(TRANSLATE("+ input +", 'T', ' '), 'Z', '') AS TIMESTAMP)";
                            // The zone shift is added only when the zone differs from UTC, since a
                            // UTC shift would not change the value.
                            return StringUtils.equals(timezoneId, "UTC") ? converted : "TO_UTC_TIMESTAMP("+converted+", "+quoteString(timezoneId)+")";
                        } else {
                            String sqlFormat = toDateFormat(jodaFormat, true);
                            String converted = "UNIX_TIMESTAMP(" + input + ",'" + sqlFormat +  "')";
                            return "TO_UTC_TIMESTAMP(" + converted + " * 1000, " + quoteString(timezoneId) + ")";
                        }
                    }
                } else {
                    // Only temporal target types are handled; any other type fails here.
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.TRY_PARSE, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    // Temporal types are rendered by looking up the PARSE operator at call time,
                    // so TRY_PARSE produces exactly the same SQL as PARSE.
                    return getOperator(QueryUtils.OperatorType.PARSE).apply(args);
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.FORMAT, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {

                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = (args.length > 4) ?
                            getParamAs(args[4], String.class) : "UTC";
                    // A blank time zone argument falls back to UTC, the same as a missing one.
                    timezoneId = StringUtils.defaultIfBlank(timezoneId, "UTC");

                    // Only timestamps are shifted: the stored UTC value is moved into the
                    // requested zone before formatting, so the printed digits are local time.
                    // Dates and UTC timestamps are formatted unchanged.
                    if (requestedType.isTimestamp() && StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
                        input = "from_utc_timestamp(" + input + ", " + quoteString(timezoneId) + ")";
                    }

                    // false marks formatting, so time zone parts are allowed here, unlike in
                    // parsing.
                    String sqlFormat = toDateFormat(jodaFormat, false);
                    return "DATE_FORMAT(" + input  + ",'" + sqlFormat +  "')";
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });
    }

    @Override
    public String getDivisionClause(String left, String right) {
        // A zero divisor becomes NULL, so the quotient is NULL rather than an error, e.g. a and b
        // give "a / (CASE WHEN b = 0 THEN NULL ELSE b END)". The right expression appears twice in
        // the output.
        return left + " / " + "(CASE WHEN " + right + " = 0 THEN NULL ELSE " + right + " END)";
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return true;
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        // Takes the parent's map and adds or overwrites five aggregation entries before returning
        // it.
        Map<SQLAggregateType, SQLAggregateAbility> aggs = super.getAggregationAbilities();
        aggs.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true));
        aggs.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true));
        aggs.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false)); // Mode over windows does not work
        aggs.put(SQLAggregateType.FIRST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        aggs.put(SQLAggregateType.LAST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        return aggs;
    }

    @Override
    protected String dayOfWeekExpression(String dateExpr) {
        if (HadoopFlavorUtils.isCDH7AtLeast(new int[]{7, 1, 9})) {
            // When the Hadoop flavor check against 7.1.9 passes, 'e' is used and shifted so that
            // Monday is 0. If 'e' gives 1 for Sunday, then Sunday gives (1+5)%7=6 and Monday
            // (2+5)%7=0.
            return "(cast(date_format("+dateExpr+", 'e') as int) + 5) % 7";
        } else {
            // 'u' numbers Monday 1 through Sunday 7, so subtracting 1 gives Monday 0 through
            // Sunday 6.
            return "cast(date_format("+dateExpr+", 'u') as int) - 1";
        }
    }

    @Override
    public String datePartExpression(String dateExpr, DatePart datePart) {
        switch(datePart) {
            case SECOND_FROM_EPOCH:
                return "unix_timestamp(" + dateExpr + ")";
            case MILLIS_FROM_EPOCH:
                // The result is always a multiple of 1000, because sub-second precision is lost.
                return "(unix_timestamp(" + dateExpr + ") * 1000)"; // unix_timestamp is second-based only
            default:
                return super.datePartExpression(dateExpr, datePart);
        }
    }

    @Override
    public String dateTrunc(String dateExpr, DateRounding rounding) {
        switch(rounding) {
            case DAY:
                // Each rounding reformats the value with the lower fields fixed at zero or one,
                // then casts it back. For example, HOUR turns 13:45:12 into 13:00:00, and MONTH
                // sets the day to 01. Other roundings use the parent's expression.
                return "cast(date_format(" + dateExpr + ", 'yyyy-MM-dd 00:00:00') as timestamp)";
            case HOUR:
                return "cast(date_format(" + dateExpr + ", 'yyyy-MM-dd HH:00:00') as timestamp)";
            case MINUTE:
                return "cast(date_format(" + dateExpr + ", 'yyyy-MM-dd HH:mm:00') as timestamp)";
            case SECOND:
                return "cast(date_format(" + dateExpr + ", 'yyyy-MM-dd HH:mm:ss') as timestamp)";
            case MONTH:
                return "cast(date_format(" + dateExpr + ", 'yyyy-MM-01') as timestamp)";
            case YEAR:
                return "cast(date_format(" + dateExpr + ", 'yyyy-01-01') as timestamp)";
            default:
                return super.dateTrunc(dateExpr, rounding);
        }
    }

    @Override
    public String toDateFormatPart(DKUDateUtils.FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        switch (part.type) {
            case ERA:
                return "GG";
            case YEAR:
            case YEAROFERA:
                return part.shortened ? "yy" : "yyyy";
            case WEEK:
                return "ww";
            case WEEKYEAR:
                return part.shortened ? "YY" : "YYYY";
            case MONTH:
                if (part.numeric) {
                    if (part.length == 1)
                        return "M";
                    else
                        return "MM";
                }
                return part.shortened ? "MMM" : "MMMM";
            case DAY:
                return part.length == 1 ? "d" : "dd";
            case DAYOFYEAR:
                return "DD";
            case DAYOFWEEK:
                if (part.numeric) return "u";
                return part.shortened ? "EEE" : "EEEE";
            case HOUR:
                return part.length == 1?"H":"HH";
            case HALFDAY:
                return "a";
            case HOUROFHALFDAY:
                return part.length == 1?"K":"KK";
            case CLOCKHOUR:
                return part.length == 1?"k":"kk";
            case CLOCKHOUROFHALFDAY:
                return part.length == 1?"h":"hh";
            case MINUTE:
                return part.length == 1?"m":"mm";
            case SECOND:
                return part.length == 1?"s":"ss";
            case MILLISECOND:
                return "SSS";
            case TIMEZONE:
                // Time zones can be formatted but not parsed; canFormatDatePart reports the same
                // limit so callers can check before calling.
                if (forParsing) throw new IllegalArgumentException("Parsing with timezone format is not supported");
                return part.numeric ? "X" : "z";
            case TEXT:
                // Literal text is quoted if it contains a letter, digit, quote, square or curly
                // bracket, or '#', because those would otherwise be read as pattern syntax.
                Pattern toEscape =  Pattern.compile("[a-zA-Z0-9\"'\\[\\]\\{\\}#]");
                if (toEscape.matcher(part.text).find()) { // contains one of the chars that have to be escaped
                    // Quotes are backslash-escaped because the pattern ends up inside a
                    // single-quoted SQL literal. Inner quotes are doubled, e.g. at becomes \'at\'.
                    return "\\'" + part.text.replace("'", "\\'\\'") + "\\'";
                }
                return part.text;
            default:
                return part.text;
        }
    }

    @Override
    public SQLCapability canFormatDatePart(DKUDateUtils.FormatPatternPart part, boolean forParsing) {
        // Both time zone and millisecond parts are refused for parsing but accepted for
        // formatting.
        if (part.type == DKUDateUtils.FormatPatternPartType.TIMEZONE && forParsing) {
            return SQLCapability.nok("Cannot parse timezones");
        }
        if (part.type == DKUDateUtils.FormatPatternPartType.MILLISECOND && forParsing) {
            return SQLCapability.nok("Cannot parse milliseconds");
        }
        return SQLCapability.ok();
    }

    @Override
    public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
        // ISO 8601 patterns are always accepted, because PARSE converts them with TRANSLATE and a
        // cast rather than through a pattern.
        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) return SQLCapability.ok();
        return super.canFormatDate(jodaFormat, forParsing);
    }

    @Override
    public String getId() {
        return "Hive";
    }

    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        // The statements work in sequence: the copy reads from the temporary table, so it must
        // come after the create and before the drop. The create and copy both take the target's
        // column list from the target dataset's schema.
        return new MaterializedTemporaryTableWriter() {
            @Override
            public String generateCreateTemp(UpsertSpec upsertSpec) {
                List<String> columns = new ArrayList<>();
                List<String> partitioningColumns = new ArrayList<>();
                // Partition dimension columns are excluded whenever a scheme is present, so the
                // temporary table holds only the data columns.
                PartitioningScheme scheme = upsertSpec.targetDataset.getPartitioningSchema();
                if (scheme != null) {
                    partitioningColumns.addAll(scheme.getDimensionNames());
                }
                for (SchemaColumn sc: upsertSpec.targetDataset.getSchema().getColumns()) {
                    if (!partitioningColumns.contains(sc.getName())) {
                        columns.add(sc.getName());
                    }
                }
                // LIMIT 0 copies the selected columns' definitions from the target without copying
                // any rows.
                return String.format("CREATE TABLE %s AS SELECT %s FROM %s LIMIT 0",
                        getQuotedTableFullName(upsertSpec.temp),
                        columns.stream()
                                .map(c -> quoteIdentifier(c))
                                .collect(Collectors.joining(", ")),
                        getQuotedTableFullName(upsertSpec.target));
            }

            @Override
            public String generateTruncateReal(UpsertSpec upsertSpec, PartitioningScheme partitioning) {
                // not supported
                return null;
            }

            @Override
            public String generateCopy(UpsertSpec upsertSpec) {
                PartitioningScheme scheme = upsertSpec.targetDataset.getPartitioningSchema();
                // A dataset counts as partitioned only if it has a scheme and that scheme reports
                // partitioning.
                if (scheme != null && scheme.isPartitioned()) {
                    // case of partitioned
                    List<String> columns = new ArrayList<>();
                    List<String> partitionClauses = new ArrayList<>();
                    for (String column: scheme.getDimensionNames()) {
                        // Each dimension gets a static partition value made of the text $DKU_DST_
                        // followed by the raw dimension name, e.g. a dimension day gives the
                        // quoted identifier for day ='$DKU_DST_day'.
                        partitionClauses.add(String.format("%s='$DKU_DST_%s'", quoteIdentifier(column), column));
                    }
                    for (SchemaColumn sc: upsertSpec.targetDataset.getSchema().getColumns()) {
                        // Data columns are selected in schema order, with dimensions left out
                        // because the PARTITION clause supplies them.
                        if (!scheme.getDimensionNames().contains(sc.getName())) {
                            columns.add(quoteIdentifier(sc.getName()));
                        }
                    }
                    return String.format("INSERT OVERWRITE TABLE %s PARTITION (%s) SELECT %s FROM %s",
                            getQuotedTableFullName(upsertSpec.target),
                            partitionClauses.stream().collect(Collectors.joining(", ")),
                            columns.stream().collect(Collectors.joining(", ")),
                            getQuotedTableFullName(upsertSpec.temp));
                } else {
                    // non-partitioned
                    return String.format("INSERT OVERWRITE TABLE %s SELECT * FROM %s",
                            getQuotedTableFullName(upsertSpec.target),
                            getQuotedTableFullName(upsertSpec.temp));
                }
            }

            @Override
            public String generateDropTemp(UpsertSpec upsertSpec) {
                // IF EXISTS means the drop does not fail when the temporary table was never
                // created.
                return String.format("DROP TABLE IF EXISTS %s", getQuotedTableFullName(upsertSpec.temp));
            }
        };
    }
}
