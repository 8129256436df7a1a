/*
 * Adapts the Spark SQL dialect to Databricks by turning already-rendered SQL fragments into
 * Databricks SQL text for operators, date truncation, sampling, table DDL and comment statements.
 * It also decides how identifiers are passed to JDBC metadata lookups, where temporary tables are
 * placed, and how timestamp_ntz values are typed, read and bound. initOperators calls the parent
 * first and then registers this dialect's own operators. Date patterns are translated part by part
 * in toDateFormatPart, while canFormatDatePart and canFormatDate reject parts that the translation
 * cannot handle. Create-table SQL combines the parent's DDL with TBLPROPERTIES and the optional
 * COMMENT clause from getTableCommentClause.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DatabricksConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.sql.GenericSQLDialect.SimpleUnaryFunction;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.gson.reflect.TypeToken;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

public class DatabricksSQLDialect extends AbstractSparkSQLDialect {

    private static final DKULogger logger = DKULogger.getLogger("dku.sql.databricks");

    @Override
    public String escapeSchemaOrTableNameForJDBCMetadataQuerying(String identifier) {
        if(identifier == null) {
            return null;
        }

        return identifier.toLowerCase();
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        return new QuotedPortionFinderFactory[]{
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.NestedMultiLineCommentFinder.META,
                QuotedPortionFinders.BackTickedNoEscapeFinder.META,
                QuotedPortionFinders.BackslashEscapedSingleQuotedFinder.META,
                QuotedPortionFinders.BackslashEscapedDoubleQuotedFinder.META
        };
    }

    @Override
    public SQLUtils.SQLTable getSafeRandomTemporaryTableName(InputTable input, String catalog, String schema, String prefix, String suffix){
        DatabricksConnection databricksConnection = (DatabricksConnection) input.connection.getConnection();

        // The property defaults to false, so the parent's placement is used only when a connection
        // explicitly turns it on.
        if (databricksConnection.getDkuPropertiesAsParams().getBoolParam("dku.databricks.temporaryTableCatalog.backward-compatibility", false)) {
            return super.getSafeRandomTemporaryTableName(input, catalog, schema, prefix, suffix);
        }

        // Schema order is: the caller's value, the connection's temporarySchema, the input table's
        // schema, then the connection's defaultSchema. A whitespace-only temporarySchema passes
        // isNotEmpty but is still blank, so the lookup goes on to the next source.
        if (StringUtils.isBlank(schema)) {
            if (StringUtils.isNotEmpty(databricksConnection.params.temporarySchema)) {
                schema = databricksConnection.params.temporarySchema;
            }

            if (StringUtils.isBlank(schema)) {
                schema = input.table.getSchemaNullIfBlank();
            }

            if (StringUtils.isBlank(schema)) {
                schema = databricksConnection.params.defaultSchema;
            }
        }


        // The catalog follows the same order: the caller's value, temporaryCatalog, the input
        // table's catalog, then defaultCatalog. For example, with no catalog given and
        // temporaryCatalog "tmp", the table goes to "tmp" whatever the input table uses.
        if (StringUtils.isBlank(catalog)) {
            if (StringUtils.isNotEmpty(databricksConnection.params.temporaryCatalog)) {
                catalog = databricksConnection.params.temporaryCatalog;
            }

            if (StringUtils.isBlank(catalog)) {
                catalog = input.table.getCatalog();
            }

            if (StringUtils.isBlank(catalog)) {
                catalog = databricksConnection.params.defaultCatalog;
            }
        }

        // The table name is the random name generated from the prefix, with the suffix appended
        // unchanged.
        return new SQLUtils.SQLTable(catalog, schema, getSafeRandomTemporaryTableName(prefix) + suffix);
    }

    @Override
    public String alterQueryForResultSetMetadataOnPreparedStatement(String sql) {
        // LIMIT 0 lets the statement expose its column metadata without returning rows. The
        // newlines around the wrapped query stop a trailing single-line comment in sql from
        // swallowing the closing parenthesis.
        return "SELECT * FROM (\n" + sql + "\n) _subquery_ LIMIT 0";
    }

    @Override
    public boolean isCatalogAware() {
        return true;
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // Only the timestamp_ntz type name, in any letter case, is reported as lacking timezone
        // information; the precision is not consulted.
        return "timestamp_ntz".equalsIgnoreCase(sqlTypeName);
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        // timestamp_ntz values are read from their string form to keep the wall-clock value
        if(sqlType == Types.TIMESTAMP && schemaColumn.getType() == Type.DATETIMENOTZ) {
            // Runs before the thread-local date formatter is used. The string is parsed with the
            // Hive date parser and reprinted in the DATETIMENOTZ format, and a SQL NULL gives
            // null.
            ensureThreadLocalsAreHere();
            String dateStr = rs.getString(colIdx);
            DateTime dateTime = (dateStr != null) ? CSVDeserializer.hiveDateParser.parseDateTime(dateStr) : null;
            return (dateTime != null) ? datetimenotzFormatter.print(dateTime.getMillis()) : null;
        }
        return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn,Dataset dataset) {
        // DATETIMENOTZ columns are declared as timestamp_ntz with JDBC type TIMESTAMP; every other
        // type is mapped by the parent.
        if (schemaColumn.getType() == Type.DATETIMENOTZ) {
            return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestamp_ntz", new Integer[]{java.sql.Types.DATE, 2014});
        }
        return super.getSQLType(schemaColumn, dataset);
    }

    @Override
    public void initOperators() {
        // The parent's operators are set up first, then this dialect's own operators are added.
        super.initOperators();

        // Renders a pattern match as REGEXP_LIKE(input, regex); exactly two arguments are
        // required.
        this.addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String input = toSQLNoBrackets(args[0]);
                String regex = toSQLNoBrackets(args[1]);
                return "REGEXP_LIKE(" + input + ", " + regex + ")";
            }
        });


        // Each hash wraps its single argument between the prefix and suffix, e.g. a column c
        // becomes SHA2(c, 256) or SHA2(c, 512).
        this.addOperator(new SimpleUnaryFunction(OperatorType.SHA256,"SHA2(", ", 256)"));
        this.addOperator(new SimpleUnaryFunction(OperatorType.SHA512,"SHA2(", ", 512)"));
        this.addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMPTZ,"TO_TIMESTAMP(", ")"));
        this.addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE,"TO_DATE(", ")"));
        this.addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP,"TO_TIMESTAMP(", ")"));


        // Parses a value into a temporal type. It takes the input, the target Type, the Joda
        // pattern and, from the fifth argument only, a timezone id; the fourth argument is never
        // read here, and a missing timezone means UTC.
        this.addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);
                // Inputs whose known output type is not STRING are cast to STRING first, so that
                // the parsing functions receive text; an unknown output type is left as is.
                if(args[0].outputType != null && args[0].outputType.dssType != Type.STRING){
                    input = "CAST(" + input + " AS STRING)";
                }
                
                Type requestedType = getParamAs(args[1], Type.class);

                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);

                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";

                    // Date-only and no-timezone targets are parsed directly with the translated
                    // pattern (toDateFormat in parsing mode), and no timezone shift is applied.
                    if (requestedType == Type.DATEONLY) {
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        return "TO_DATE(" + input + ",'" + sqlFormat + "')";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        String sqlFormat = toDateFormat(jodaFormat, true);
                        return "TO_TIMESTAMP(" + input + ",'" + sqlFormat + "')";
                    } else {
                        // ISO 8601 input skips pattern translation: TRANSLATE turns the 'T'
                        // separator into a space and strips 'Z', and the result is cast to
                        // TIMESTAMP. TO_UTC_TIMESTAMP is added only when the timezone is not UTC.
                        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
                            String converted = "CAST(TRANSLATE(TRANSLATE(" + input +", 'T', ' '), 'Z', '') AS TIMESTAMP)";
                            return StringUtils.equals(timezoneId, "UTC") ?
                                    converted :
                                    "TO_UTC_TIMESTAMP("+ converted + ", " + quoteString(timezoneId) + ")";
                        } else {
                            // Non-ISO patterns are always wrapped in TO_UTC_TIMESTAMP, even for
                            // "UTC", because the equality check is made only in the ISO branch.
                            String sqlFormat = toDateFormat(jodaFormat, true);
                            String converted = "TO_TIMESTAMP(" + input + ",'" + sqlFormat + "')";
                            return "TO_UTC_TIMESTAMP("+ converted + ", " + quoteString(timezoneId) + ")";
                        }
                    }
                } else {
                    // Only temporal targets are supported; any other requested type throws.
                    throw new NotImplementedException("parse as not date");
                }
            }
        });


        // Sums a value that may hold a JSON array. MessageFormat fills {0} and turns each doubled
        // quote into one, so any literal quote added to this template must be doubled and any
        // other brace must be quoted.
        this.addOperator(new Function(this, OperatorType.JSON_ARRAY_SUM, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String input = toSQLNoBrackets(args[0]);
                String query = "";
                // Without multiple arguments, a string whose trimmed form looks like [ ... ] is
                // read as array<string>, and its elements are cast to double and summed, with
                // non-numeric elements counting 0. For example, [1,"x",2] gives 3.0.
                if (!hasMultipleArgument(args)) {
                    query += "CASE\n" +
                            "        WHEN typeof({0}) = ''string'' AND trim({0}) LIKE ''[%]'' THEN\n" +
                            "            COALESCE(aggregate(from_json(CAST({0} AS STRING) ,''array<string>''), CAST(0 as double), (acc, x) -> acc + coalesce(cast(x as double),0)),0)\n" +
                            "        ELSE\n";
                }
                // A scalar, or every value when there are multiple arguments, is cast to double,
                // and 0 is used when the cast gives NULL; "abc" therefore sums to 0.
                query +=   "          COALESCE(CAST({0} as DOUBLE),0)\n";
                if (!hasMultipleArgument(args)) {
                    query += "    END";
                }
                return MessageFormat.format(query, input);
            }
        });

        // Follows the same template as the sum, but adds 1 for each element that casts to a
        // double. [1,"x",2] counts 2, a scalar "5" counts 1 and "abc" counts 0.
        this.addOperator(new Function(this, OperatorType.JSON_ARRAY_COUNT, "COUNT", QueryUtils.Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String input = toSQLNoBrackets(args[0]);
                String query = "";
                if (!hasMultipleArgument(args)) {
                    query += "CASE\n" +
                            "        WHEN typeof({0}) = ''string'' AND trim({0}) LIKE ''[%]'' THEN\n" +
                            "            COALESCE(aggregate(from_json(CAST({0} AS STRING) ,''array<string>''), CAST(0 as double), (acc, x) -> acc + if(cast(x as double) IS NULL,0, 1)),0)\n" +
                            "        ELSE\n";
                }
                query +=   "          IF(CAST({0} as DOUBLE) IS NULL, 0, 1)\n";
                if (!hasMultipleArgument(args)) {
                    query += "    END";
                }
                return MessageFormat.format(query, input);
            }
        });

        // Formats a temporal value as text with DATE_FORMAT, using the pattern translated in
        // formatting mode; the timezone again comes only from the fifth argument.
        this.addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);

                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);

                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args,3);

                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    // A missing or blank timezone becomes UTC, so only a real non-UTC zone
                    // triggers the conversion below, and only for timestamp types.
                    timezoneId = StringUtils.defaultIfBlank(timezoneId, "UTC");

                    if (requestedType.isTimestamp() && StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
                        // Convert from UTC to the requested timezone before formatting
                        input = "FROM_UTC_TIMESTAMP(" + input + ", " + quoteString(timezoneId) + ")";
                    }
                    String sqlFormat = toDateFormat(jodaFormat, false);
                    return "DATE_FORMAT(" + input + ",'" + sqlFormat + "')";
                } else {
                    // Formatting a non-temporal type is not supported and throws.
                    throw new NotImplementedException("parse as not date");
                }
            }
        });


        // Adds a number of units to a date through make_interval, whose seven positions are years,
        // months, weeks, days, hours, minutes and seconds; the unit chooses the position that
        // receives the amount.
        this.addOperator(new Function(this, OperatorType.DATE_ADD, QueryUtils.Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                this.validateNumberOfParameters(args);
                String datetimeNoTz = this.toSQLNoBrackets(args[0]);
                String addIntLong = this.toSQLNoBrackets(args[1]);
                String unit = (String)this.getParamAs(args[2], String.class);
                String intervalValue = addIntLong;

                String validUnit;

                // Milliseconds have no make_interval slot, so they become fractional seconds: 1500
                // ms is rendered as (1500)/1000 in the seconds position, i.e. 1.5 seconds.
                if (!"MILLISECOND".equals(unit)) {
                    validUnit = unit;
                } else {
                    validUnit = "SECOND";
                    intervalValue = "(" + addIntLong + ")/1000";
                }

                String interval;
                if ("YEAR".equals(validUnit)) {
                    interval = "make_interval(" + intervalValue + ", 0, 0, 0, 0, 0, 0)";
                } else if ("MONTH".equals(validUnit)) {
                    interval = "make_interval(0, " + intervalValue + ", 0, 0, 0, 0, 0)";
                } else if ("WEEK".equals(validUnit)) {
                    interval = "make_interval(0, 0, " + intervalValue + ", 0, 0, 0, 0)";
                } else if ("DAY".equals(validUnit)) {
                    interval = "make_interval(0, 0, 0, " + intervalValue + ", 0, 0, 0)";
                } else if ("HOUR".equals(validUnit)) {
                    interval = "make_interval(0, 0, 0, 0, " + intervalValue + ", 0, 0)";
                } else if ("MINUTE".equals(validUnit)) {
                    interval = "make_interval(0, 0, 0, 0, 0, " + intervalValue + ", 0)";
                } else {
                    // Any unit outside YEAR to SECOND (QUARTER, for example) is rejected here
                    // rather than producing SQL.
                    if (!"SECOND".equals(validUnit)) {
                        throw new IllegalArgumentException("Datepart " + validUnit + " cannot be used for increment");
                    }

                    interval = "make_interval(0, 0, 0, 0, 0, 0, " + intervalValue + ")";
                }

                // Parentheses keep the addition together when the result is embedded in a larger
                // expression.
                return "(" + datetimeNoTz + " + " + interval + ")";
            }
        });

        // The percentile is concatenated as a Java double, so 0.5 gives PERCENTILE_CONT(0.5)
        // WITHIN GROUP (ORDER BY col).
        this.addOperator(new Function(this, OperatorType.PERCENTILE_CONT, Arity.BINARY) {
            public String apply(Expr[] args) {
            String column = toSQLNoBrackets(args[0]);
            double percentile = (double)getParamAs(args[1], Double.class);
            return "PERCENTILE_CONT(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
        }
        });

        // MEDIAN is registered as a plain one-argument function call.
        this.addGenericFunction(OperatorType.MEDIAN, "MEDIAN", Arity.UNARY);
    }

    @Override
    public String datePartExpression(String expr, DatePart part) {
    	switch (part) {
    		// UNIX_TIMESTAMP yields whole seconds, so the millisecond form is always a multiple of
    		// 1000; other date parts come from the parent.
    		case SECOND_FROM_EPOCH : return "UNIX_TIMESTAMP(" + expr + ")";
    		case MILLIS_FROM_EPOCH : return "(UNIX_TIMESTAMP(" + expr + ") * 1000)";
    		default : return super.datePartExpression(expr, part);
    	}
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        switch(rounding) {
            // Each unit is truncated by printing the date with the smaller fields fixed (time
            // 00:00:00, month 01, day 01) and casting the text back to TIMESTAMP.
            case DAY: return "CAST(DATE_FORMAT("+inputDateExpression+", 'yyyy-MM-dd 00:00:00') AS TIMESTAMP)";
            case HOUR: return "CAST(DATE_FORMAT("+inputDateExpression+", 'yyyy-MM-dd HH:00:00') AS TIMESTAMP)";
            case MINUTE: return "CAST(DATE_FORMAT("+inputDateExpression+", 'yyyy-MM-dd HH:mm:00') AS TIMESTAMP)";
            case SECOND: return "CAST(DATE_FORMAT("+inputDateExpression+", 'yyyy-MM-dd HH:mm:ss') AS TIMESTAMP)";
            case MONTH: return "CAST(DATE_FORMAT("+inputDateExpression+", 'yyyy-MM-01') AS TIMESTAMP)";
            case YEAR: return "CAST(DATE_FORMAT("+inputDateExpression+", 'yyyy-01-01') AS TIMESTAMP)";
            // For a week, the day-of-week expression is subtracted in days, the result is turned
            // back into a timestamp, and a DAY truncation then clears the time of day.
            case WEEK: return dateTrunc("CAST(UNIX_TIMESTAMP(DATE_SUB("+inputDateExpression+","+ dayOfWeekExpression(inputDateExpression) +")) as timestamp)", DateRounding.DAY);
            default: return super.dateTrunc(inputDateExpression, rounding);
        }
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        switch(rounding) {
            // DATE_TRUNC returns a timestamp, so the result is cast back to DATE to keep the
            // date-only type. HOUR and smaller units have no case here and throw, with the dialect
            // id in the message.
            case DAY: return "CAST(DATE_TRUNC('DAY'," +inputDateExpression +") AS DATE)";
            case MONTH: return "CAST(DATE_TRUNC('MONTH'," +inputDateExpression +") AS DATE)";
            case YEAR: return "CAST(DATE_TRUNC('YEAR'," +inputDateExpression +") AS DATE)";
            case WEEK: return "CAST(DATE_TRUNC('WEEK'," +inputDateExpression +") AS DATE)";
            case QUARTER: return "CAST(DATE_TRUNC('QUARTER'," +inputDateExpression +") AS DATE)";
            default: throw new QueryUtils.SQLGenerationException("Local date trunc with unit '" + rounding + "' not implemented for " + this.getId());
        }
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        // Returns the DATE_TRUNC timestamp unchanged, since no-timezone datetimes stay timestamps;
        // units not listed throw.
        switch(rounding) {
            case DAY: return "DATE_TRUNC('DAY'," +inputDateExpression +")";
            case HOUR: return "DATE_TRUNC('HOUR'," +inputDateExpression +")";
            case MINUTE: return "DATE_TRUNC('MINUTE'," +inputDateExpression +")";
            case SECOND: return "DATE_TRUNC('SECOND'," +inputDateExpression +")";
            case MONTH: return "DATE_TRUNC('MONTH'," +inputDateExpression +")";
            case YEAR: return "DATE_TRUNC('YEAR'," +inputDateExpression +")";
            case WEEK: return "DATE_TRUNC('WEEK'," +inputDateExpression +")";
            case QUARTER: return "DATE_TRUNC('QUARTER'," +inputDateExpression +")";
            default: throw new QueryUtils.SQLGenerationException("Local date time trunc with unit '" + rounding + "' not implemented for " + this.getId());
        }
    }


    @Override
    public String toDateFormatPart(DKUDateUtils.FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        switch(part.type) {
            case ERA: return "GG";
            case YEAR:
            // Year parts use two letters when shortened and four otherwise; YEAR and YEAROFERA
            // share this mapping.
            case YEAROFERA: return part.shortened ? "yy":"yyyy";
            case MONTH:
                // Numeric months use M or MM depending on the part's length, and textual months
                // use MMM when shortened and MMMM otherwise.
                if (part.numeric) {
                    if(part.length == 1) {
                        return "M";
                    } else {
                        return "MM";
                    }
                } else if (part.shortened) {
                    return "MMM";
                } else {
                    return "MMMM";
                }
            case DAY: return (part.length == 1) ? "d":"dd";
            case DAYOFYEAR: return "DD";
            case DAYOFWEEK:
                if (part.numeric) {
                    // A numeric day of week maps to F; canFormatDatePart rejects day-of-week parts
                    // when parsing, so this mapping is only reached when formatting.
                    return "F";
                } else if (part.shortened) {
                    return "EEE";
                } else {
                    return "EEEE";
                }
            case HOUR: return (part.length == 1) ? "H":"HH";
            case HALFDAY: return "a";
            case HOUROFHALFDAY: return (part.length == 1) ? "K":"KK";
            case CLOCKHOUR: return (part.length == 1) ? "k":"kk";
            case CLOCKHOUROFHALFDAY: return (part.length == 1) ? "h":"hh";
            case MINUTE: return (part.length == 1) ? "m":"mm";
            case SECOND: return (part.length == 1) ? "s":"ss";
            // Milliseconds always use three digits, whatever the source length.
            case MILLISECOND: return "SSS";
            case TIMEZONE: return part.numeric ? "X" : "Z";
            case TEXT: {
                // Literal text is quoted only when it is exactly one letter, digit or quote
                // character. A "T" becomes \'T\', with the quotes backslash-escaped because the
                // pattern sits inside a single-quoted SQL string; longer text is returned
                // unchanged.
                Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"\']");
                if (toEscape.matcher(part.text).matches()) {
                    return "\\\'" + part.text.replace("\'", "\\\'\\\'") + "\\\'";
                }
                return part.text;
            }
            default: return part.text;
        }
    }

    @Override
    public SQLCapability canFormatDatePart(DKUDateUtils.FormatPatternPart p, boolean forParsing) {
        // Milliseconds can be formatted but not parsed, week and week-year parts are never
        // accepted, and day-of-week parts are accepted only for formatting.
        if(p.type == DKUDateUtils.FormatPatternPartType.MILLISECOND && forParsing) {
            return SQLCapability.nok("Cannot parse milliseconds");
        } else if(p.type == DKUDateUtils.FormatPatternPartType.WEEK || p.type == DKUDateUtils.FormatPatternPartType.WEEKYEAR) {
            return SQLCapability.nok("Cannot use week parts in patterns");
        } else if(p.type == DKUDateUtils.FormatPatternPartType.DAYOFWEEK && forParsing) {
            return SQLCapability.nok("Cannot parse day of week parts");
        } else {
            return SQLCapability.ok();
        }

    }

    @Override
    public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
        // ISO 8601 patterns are accepted outright, because the timestamp branch of PARSE handles
        // them without translating the pattern; other patterns are checked by the parent.
        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
            return SQLCapability.ok();
        } else return super.canFormatDate(jodaFormat, forParsing);
    }

    // Shifts the timestamp by the local calendar's offset before binding it with that calendar
    private void setTimestamp(PreparedStatement ps, int colIdx, long timestamp) throws SQLException {
        // The thread-local calendar is read just after this call, so it must be present first.
        // Subtracting the calendar zone's offset before binding with that calendar makes the
        // driver see the original wall-clock value. For a +2h zone, 12:00 UTC becomes 10:00 UTC,
        // which reads 12:00 in that calendar.
        ensureThreadLocalsAreHere();
        long offset = localCalendar.get().getTimeZone().getOffset(timestamp);
        ps.setTimestamp(colIdx, new Timestamp(timestamp - offset), localCalendar.get());
    }

    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
        // DATETIMENOTZ and DATE strings are converted to epoch milliseconds and bound through
        // setTimestamp. Long.MAX_VALUE signals a string that could not be parsed and is reported
        // as an invalid date; other types are filled by the parent.
        final long timestamp;
        if (dssType == Type.DATETIMENOTZ){
            timestamp = typeDatetimeNoTz.msSinceEpoch(dssStrVal);
            if (timestamp == Long.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid date: "+dssStrVal);
            }
            setTimestamp(ps,colIdx,timestamp);
        } else if (dssType == Type.DATE){
            timestamp = typeDate.msSinceEpoch(dssStrVal);
            if (timestamp == Long.MAX_VALUE) {
                throw new IllegalArgumentException("Invalid date: "+dssStrVal);
            }
            setTimestamp(ps,colIdx,timestamp);
        } else {
            super.fill(ps, dssType, colIdx, dssStrVal);
        }
    }

    @Override
    public String getId() {
        // This id appears in the SQL generation errors raised by the truncation methods.
        return "Databricks";
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    protected boolean supportsCreateOrReplace() {
        return true;
    }

    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection,Dataset dataset, InfoMessage.InfoMessages messages,boolean ifNotExist) {
        // Appends the dataset's COMMENT clause, when there is one, to the parent's CREATE TABLE
        // statement.
        String defaultQuery = super.generateTableStatementSQL(connection, dataset, messages, ifNotExist);
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

        String tableCommentClause = getTableCommentClause(connection, config, dataset);
        if(tableCommentClause != null) {
            return defaultQuery + tableCommentClause;
        } else {
            return defaultQuery;
        }
    }

    @Override
    public String getCreateOrReplaceTableStatementSQL(AbstractSQLConnection connection,Dataset dataset) {
        // Builds CREATE OR REPLACE TABLE with the fields, then table properties, then the optional
        // comment clause, in that order.
        AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE OR REPLACE TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.table) + " (\n");
        sb.append(getCreateTableFieldsSQL(connection,dataset));
        sb.append("\n)");

        // Dataset properties override connection properties. With no connection, the dataset's
        // value or null is used, and a blank result falls back to the default property below.
        String tblPropertiesStr = null;
        if (connection != null) {
            tblPropertiesStr = connection.getDkuPropertiesAsParams().getParam("create.tblProperties", "");
        }
        tblPropertiesStr = dataset.getDkuPropertiesAsParams().getParam("create.tblProperties", tblPropertiesStr);
        if (StringUtils.isNotBlank(tblPropertiesStr)) {
            // Each key and value passes through quoteString, so [{"key":"a","value":"b"}] adds
            // TBLPROPERTIES with a = b quoted. A parsed empty list adds no TBLPROPERTIES at all,
            // not even the default.
            List<SimpleKeyValue> props = JSON.parse(tblPropertiesStr, new TypeToken<List<SimpleKeyValue>>() {});
            if (props != null && !props.isEmpty()) {
                String propsRepr = props.stream().map(kv -> String.format("%s = %s", quoteString(kv.key), quoteString(kv.value))).collect(Collectors.joining(", "));
                sb.append("\nTBLPROPERTIES (" + propsRepr + ")");
            }
        } else {
            // without explicit properties, enable timestamp_ntz support by default
            sb.append("\nTBLPROPERTIES ('delta.feature.timestampNtz' = 'supported')");
        }

        String tableCommentClause = getTableCommentClause(connection, config, dataset);
        if(tableCommentClause != null) {
            sb.append(tableCommentClause);
        }

        return sb.toString();
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        // Databricks always creates real tables
        return new String[]{"CREATE TABLE " + getQuotedTableFullName(table) + " " + selectExpr};
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        // The column list is wrapped in parentheses, and a trailing space is left after it.
        return "CREATE TABLE " + getQuotedTableFullName(table) + " (" + columnListExpr + ") ";
    }

    @Override
    public void tryDeleteTable(SQLConnectionProvider.SQLConnectionWrapper conn, String catalog, String schema, String table) throws SQLException {
        // Failure to drop is logged and swallowed. A rollback follows only when the dialect
        // supports transactions, and that rollback is the only source of the declared
        // SQLException.
        try {
            SQLUtils.safeExec(conn, "DROP TABLE IF EXISTS " + getQuotedTableFullName(catalog, schema, table));
        } catch (SQLException e) {
            logger.info("Drop table failed, table probably did not exist: " + ExceptionUtils.getMessageWithCauses(e));
            if(supportsCommitAndRollback()) {
                conn.rollback();
            }
        }
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        // Starts from the parent's abilities and overrides MEDIAN, CONCAT and CONCAT_DISTINCT.
        // Both concatenations are marked as not usable in window functions.
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        abilities.put(SQLAggregateType.MEDIAN, new SQLAggregateAbility(false, false, true, false));
        abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        return abilities;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return true;
    }

    @Override
    public SQLDialect.UpsertWriter getUpsertWriter() {
        // Upserts use MERGE INTO and are reported as unable to run concurrently.
        return new SQLUtils.MergeIntoUpsertWriter(this, true, false, false, false){
            @Override
            public boolean canUpsertConcurrently() {
                return false;
            }
        };
    }

    @Override
    public SQLDialect.UpdateSelectWriter getUpdateSelectWriter() {
        return new SQLUtils.MergeIntoBasedUpdateSelectWriter(this, true, false, false, false);
    }

    @Override
    public SQLDialect.MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        return new SQLUtils.RegularTableLikeMaterializedTemporaryTableWriter(this, true, false);
    }

    @Override
    public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
        return "COMMENT ON TABLE " + getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name)
            + " IS " + quoteDescriptionOrEmpty(truncateDescription(description, tableKey.name, true));
    }

    @Override
    public String generateColumnCommentStatementQuery(DatabaseObjectKey config, SchemaColumn column) {
        return "ALTER TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.name)
            + " ALTER COLUMN " + quoteIdentifier(column.getName())
            + " COMMENT " + quoteDescriptionOrEmpty(truncateDescription(column.comment, column.getName(), false)) + ";";
    }

    @Override
    public boolean supportsWriteSQLComment() {
        return true;
    }

    @Override
    public boolean supportsCommentsInCreateTableStatement() {
        return true;
    }

    @Override
    public SQLDialect.RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingParam.SamplingMethod samplingMethod,Long seed) {
        if (samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO){
            return SQLDialect.RandomSampleClauseLocation.FROM;
        } else if (samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_NB_EXACT || samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_NB ){
            return SQLDialect.RandomSampleClauseLocation.ORDER_BY_AND_LIMIT;
        } else {
            return SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED;
        }
    }

    @Override
    public String getRandomSampleClause(QueryAst.SampleClause sample) {
        StringBuilder sb = new StringBuilder();

        // Fixed-count sampling returns RAND() or RAND(seed) for ordering. A fixed ratio becomes a
        // percentage, e.g. ratio 0.25 with seed 42 gives TABLESAMPLE (25.0 PERCENT) REPEATABLE
        // (42).
        switch(sample.samplingMethod) {
            case RANDOM_FIXED_NB_EXACT:
            case RANDOM_FIXED_NB:
            {
                sb.append("RAND(");
                if (sample.seed != null) sb.append(sample.seed);
                sb.append(")");
                break;
            }

            case RANDOM_FIXED_RATIO:
            {
                sb.append("TABLESAMPLE (").append(sample.ratio.doubleValue()*100).append(" PERCENT)");
                if (sample.seed != null) sb.append(" REPEATABLE (").append(sample.seed).append(")");
                break;
            }
            default:
                throw new UnsupportedOperationException(sample.samplingMethod+" sampling is not available for Databricks");
        }
        return sb.toString();
    }

    /**
     * Returns null unless writing descriptions as comments is enabled for the connection and the
     * dataset model has a non-empty description. Otherwise it returns a newline-indented COMMENT
     * clause with the truncated, quoted description.
     */
    private String getTableCommentClause(AbstractSQLConnection connection,AbstractSQLDatasetHandler.AbstractSQLConfig config,Dataset dataset) {
        if(config.hasWriteDatasetDescriptionAsSQLCommentEnabled(connection) && dataset.getModel() != null && !StringUtils.isEmpty(dataset.getModel().description)) {
            return String.format("\n  COMMENT %s", quoteString(truncateDescription(dataset.getModel().description, dataset.getName(), true)));
        } else {
            return null;
        }
    }

    @Override
    public int getMaxTableCommentLengthInChars() {
        return 32766;
    }

    @Override
    public int getMaxColumnCommentLengthInChars() {
        return 32766;
    }
}
