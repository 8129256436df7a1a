/*
 * Generates Presto SQL by overriding the Hive dialect. It covers identifier and literal quoting,
 * the mapping between engine column types and Presto types, casts, date part and truncation
 * expressions, and the operator table used when query ASTs are rendered to SQL.
 * Timestamp-with-time-zone values are handled both ways: castAsDate and getSQLType produce them
 * when queries are written, while fromSQLType, getValueAsDSSString and
 * readTimestampWithTimeZoneStringAsDateTime turn them back into ISO strings when results are read.
 * initOperators first runs the parent's registration, then adds entries and removes others.
 * Several operators call back into quoteString, castAsDate and toDateFormat, and toDateFormat
 * relies on toDateFormatPart to build the patterns.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.input.formats.csv.CSVDeserializer;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableList;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class PrestoSQLDialect extends HiveSQLDialect {
    // Splits "<date> <time> <zone>" into the date-time part and the zone id
    private final Pattern timestampWithTimeZonePattern = Pattern.compile("([^ ]+ [^ ]+) (.*)");

    @Override
    public String getIdentifierQuoteChar() {
        return "\"";
    }

    @Override
    public boolean supportsTopLevelUnion() {
        return true;
    }

    @Override
    public boolean supportsUnion() {
        return true;
    }

    @Override
    public boolean isCatalogAware() {
        return true;
    }

    @Override
    public String escapeSchemaOrTableNameForJDBCMetadataQuerying(String identifier) {
        if(identifier == null) return null;
        // JDBC metadata calls treat '_' as a one-character wildcard, so it is escaped to match
        // only a literal underscore. The name is also lowercased first, so "My_Table" becomes
        // "my\_table". Null passes through as null.
        return identifier.toLowerCase().replace("_", "\\_");
    }

    @Override
    public List<String> getTableTypesWithoutOverrides(SQLDialect.GetTableTypesReason reason) {
        // The list returned by the parent is appended to in place, so that list must be mutable.
        List<String> tableTypes = super.getTableTypesWithoutOverrides(reason);
        tableTypes.add("EXTERNAL_TABLE");
        tableTypes.add("VIRTUAL_VIEW");
        return tableTypes;
    }

    @Override
    public String quoteString(String str) {
        String sep = getStringQuoteChar();
        // commons-lang escapeSql doubles each single quote, so "it's" becomes 'it''s' once the
        // quote characters are added.
        str = StringEscapeUtils.escapeSql(str);
        return sep + str + sep;
    }

    @Override
    public String quoteDate(String str) {
        // The text handed to castAsDate is the quoted literal, quotes included, and not the bare
        // value.
        return castAsDate(quoteString(str), null);
    }

    /**
     * Picks the SQL function at query-build time from the expression text alone.
     * FROM_ISO8601_TIMESTAMP is used when Date.msSinceEpoch does not return Long.MAX_VALUE for
     * that text; otherwise the text is cast to TIMESTAMP WITH TIME ZONE. The type argument plays
     * no part in the choice.
     */
    protected String castAsDate(String str, Type type) {
        final Date dateMeaning = new Date();

        if(dateMeaning.msSinceEpoch(str) != Long.MAX_VALUE) {
            return "FROM_ISO8601_TIMESTAMP(" + str + ")";
        } else {
            return "CAST(" + str + " AS TIMESTAMP WITH TIME ZONE)";
        }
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
    public DSSTypeSQLMapping getSQLType(SchemaColumn col, Dataset dataset){
        switch (col.getType()) {
            case STRING:
                // A maximum length of zero or below means no bound, which gives plain "varchar". A
                // length of 50 gives "varchar(50)".
                if (col.getMaxLength() <= 0)
                    return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar", 1);
                else
                    return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(" + col.getMaxLength() + ")", 1);
            case INT:
                return new DSSTypeSQLMapping(Type.INT, Types.INTEGER, "integer");
            case FLOAT:
            // FLOAT shares the DOUBLE mapping, so single-precision columns are written as Presto
            // double.
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double", 7, 2 ,3);
            case DATE:
                // Engine DATE values are zoned instants, so they map to "timestamp with time zone"
                // and not to a plain timestamp.
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamp with time zone", Types.DATE, 2014);
            default:
                return super.getSQLType(col, dataset);
        }
    }

    @Override
    public SchemaColumn fromSQLType(String columnName, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
        // The test is case-insensitive and checks both ends of the name, so a name with a
        // precision such as "timestamp(3) with time zone" is also read as an engine DATE column.
        // Any other name, or null, goes to the parent.
        if(sqlTypeName != null && sqlTypeName.toLowerCase().startsWith("timestamp") && sqlTypeName.toLowerCase().endsWith("with time zone")) {
            return new SchemaColumn(columnName, Type.DATE).withOriginalType(sqlTypeName).withOriginalSQLType(sqlTypeName);
        }

        return super.fromSQLType(columnName, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
    }

    @Override
    public boolean requiresStrictTypeComparison() {
        return true;
    }

    @Override
    public String getId() {
        return "Presto";
    }

    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        // Presto cannot create an empty table to be filled later here. Callers must use
        // createTemporaryTableAs, which creates and fills the table in one statement.
        throw new IllegalStateException("Cannot create temporary table to be filled later");
    }

    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        return new String[] {"CREATE TABLE " + getQuotedTableFullName(table) + " AS " + selectExpr};
    }

    @Override
    public String dropTemporaryTable(SQLUtils.SQLTable table) {
        // The name is built from the catalog, the schema (null when blank) and the table, through
        // getTableFullName rather than the quoted form used when creating.
        return "DROP TABLE " + getTableFullName(table.getCatalog(), table.getSchemaNullIfBlank() , table.getTable());
    }

    @Override
    protected String typeNameForCastAsString() {
        return "VARCHAR";
    }

    @Override
    public String convertToVarchar(String inputExpr, int len) {
        // The cast carries no length, so the result is always an unbounded VARCHAR whatever len is
        // passed.
        return "CAST((" + inputExpr + ") AS " + typeNameForCastAsString() + ")";
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // Only the exact name "timestamp", in any case, counts as lacking zone information.
        // "timestamp with time zone" does not, and the precision is ignored.
        return "timestamp".equalsIgnoreCase(sqlTypeName);
    }

    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength){
        // For string-to-boolean, null and the empty string both give NULL. Any other value is
        // lowercased and matched against the inherited true-values pattern, anchored at both ends,
        // so a value that does not match becomes false rather than NULL.
        if (requestedType == Type.BOOLEAN && exprType == Type.STRING){
            return "CASE WHEN (" + expr + ") IS NULL OR CAST(" + expr + " AS VARCHAR) = '' " +
                        "THEN NULL " +
                        "when regexp_like(lower(CAST(" + expr + " AS VARCHAR)), " +
                            "'^" + booleanTrueValuesRegex + "$') then true else false END";
        }

        String sqlType = getSQLType(requestedType, maxLength, expr).sqlDecl.toUpperCase();
        // Decimal text such as '3.7' passes through double before reaching the integer type, so
        // the string is read as a number first.
        if (requestedType.isNumeric() && requestedType.isInteger() && exprType == Type.STRING){
            // Parse the string as a double first, then cast it to the integer type
            return "cast(cast(" + expr + " as double) as " + sqlType + ")";
        }

        // DATE targets take the same path as quoted date literals, so the castAsDate choice
        // applies here too.
        if(requestedType == Type.DATE) {
            return castAsDate(expr, exprType);
        }

        // Any sized string type such as VARCHAR(50) is reduced to bare VARCHAR, so casts to string
        // never truncate.
        if (sqlType.startsWith("VARCHAR")) {
            sqlType = typeNameForCastAsString();
        }

        return "CAST( (" + expr + ") AS " + sqlType + ")";
    }

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles,
                                      boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        Type dssType = schemaColumn.getType();
        switch (sqlType){
            case Types.VARCHAR:
                // Presto may return a zoned timestamp as text of the form "<date> <time> <zone>".
                // When that text parses, it is reprinted in ISO form; when it does not, the raw
                // text is returned as is.
                if(dssType == Type.DATE) {
                    final String val = rs.getString(colIdx);
                    if(val == null) return null;

                    final DateTime ts = readTimestampWithTimeZoneStringAsDateTime(val);
                    if(ts != null) {
                        return CSVDeserializer.isoFormatter.print(ts);
                    } else {
                        return val;
                    }
                } else {
                    return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
                }
            case Types.DATE:
                if(dssType == Type.DATE) {
                    // The thread-local calendars used below are inherited and must be set up for
                    // this thread before utcCalendar or localCalendar is read.
                    ensureThreadLocalsAreHere();
                    // A given assumed zone wins; without one, the date is read in UTC.
                    final java.sql.Date dt = rs.getDate(colIdx, assumedTz != null ? Calendar.getInstance(assumedTz.toTimeZone()) : utcCalendar.get());
                    if(dt == null) return null;
                    return DKUtils.isoFormatReadableByDateFormat(dt.getTime());
                } else {
                    return rs.getString(colIdx);
                }
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                if(dssType == Type.DATE) {
                    ensureThreadLocalsAreHere();
                    // When timestamps without a zone count as dates, they are read in the assumed
                    // zone, or else in the JVM's local calendar. Otherwise the value is read as
                    // UTC.
                    if(timestampNoTzAsDate) {
                        final Timestamp ts = rs.getTimestamp(colIdx, assumedTz != null ? Calendar.getInstance(assumedTz.toTimeZone()) : localCalendar.get());
                        if(ts == null) return null;
                        return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
                    } else {
                        final Timestamp ts = rs.getTimestamp(colIdx, utcCalendar.get());
                        if(ts == null) return null;
                        return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
                    }
                } else {
                    // When the schema column is not an engine DATE, the driver's own text form is
                    // returned unchanged.
                    return rs.getString(colIdx);
                }
            default:
                return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }

    /**
     * Splits the text at its second space: "<date> <time> Europe/Paris" gives the date-time
     * "<date> <time>" and the zone id "Europe/Paris". Text with fewer than two spaces does not
     * match and yields null.
     */
    public DateTime readTimestampWithTimeZoneStringAsDateTime(String val) {
        final Matcher m = timestampWithTimeZonePattern.matcher(val);
        if(m.matches()) {
            DateTime ts = CSVDeserializer.hiveDateParser.parseDateTime(m.group(1));
            // Joda's forID throws IllegalArgumentException for an id it does not know, so unknown
            // zone text fails here instead of returning null.
            DateTimeZone tz = DateTimeZone.forID(m.group(2));
            if(!tz.equals(DateTimeZone.UTC)) {
                // withZoneRetainFields keeps the wall-clock fields and reinterprets them in the
                // given zone, so the instant moves by that zone's offset. UTC skips this step.
                ts = ts.withZoneRetainFields(tz);
            }
            return ts;
        } else {
            return null;
        }
    }

    @Override
    protected String dateDiff(String end, String start, String unit, Type type) {
        // Presto's date_diff takes the start before the end, so the result is positive when end is
        // later. Only these upper-case unit names are accepted; anything else throws.
        switch (unit) {
            case "YEAR":
                return "date_diff('year', " + start + ", " + end + ")";
            case "MONTH":
                return "date_diff('month', " + start + ", " + end + ")";
            case "WEEK":
                return "date_diff('week', " + start + ", " + end + ")";
            case "DAY":
                return "date_diff('day', " + start + ", " + end + ")";
            case "HOUR":
                return "date_diff('hour', " + start + ", " + end + ")";
            case "MINUTE":
                return "date_diff('minute', " + start + ", " + end + ")";
            case "SECOND":
                return "date_diff('second', " + start + ", " + end + ")";
            default:
                throw new IllegalArgumentException("Unknown datepart: '" + unit + "'");
        }
    }

    @Override
    public String dateonlyPartExpression(String expr, DatePart part) {
        return temporalPartExpression(expr, part);
    }

    @Override
    public String datetimenotzPartExpression(String expr, DatePart part) {
        return temporalPartExpression(expr, part);
    }

    @Override
    public String datePartExpression(String expr, DatePart part){
        // Zoned engine dates are first shifted to UTC, so extracted parts reflect the UTC wall
        // clock. Date-only and no-zone values go straight to temporalPartExpression.
        return temporalPartExpression("(" + expr + ") AT TIME ZONE 'UTC'", part);
    }

    @Override
    public String temporalPartExpression(String expr, DatePart part) {
        switch(part) {
            case DAY_OF_WEEK:
                return "day_of_week(" + expr + ")";
            case DAY_OF_MONTH:
                return "day_of_month(" + expr + ")";
            case WEEK_OF_YEAR:
                return "week_of_year(" + expr + ")";
            case QUARTER_OF_YEAR:
                return "quarter(" + expr + ")";
            case SECOND_FROM_EPOCH:
                // to_unixtime returns seconds as a double, and the cast to bigint drops the
                // fraction.
                return "cast(to_unixtime(" + expr + ") as bigint)";
            case MILLIS_FROM_EPOCH:
                // The multiply comes before the cast, so fractional seconds survive: 1.5 seconds
                // gives 1500, whereas casting first would give 1000.
                return "cast((1000 * to_unixtime(" + expr + ")) as bigint)";
            case MILLISECOND_OF_SECOND:
                return "millisecond(" + expr + ")";
            default:
                // Parts not listed here use the parent's rendering.
                return super.temporalPartExpression(expr, part);
        }
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // Zoned dates are truncated on their UTC wall clock, in the same way as
        // datePartExpression.
        return temporalTrunc("(" + inputDateExpression + ") AT TIME ZONE 'UTC'", rounding, false);
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding){
        return temporalTrunc(inputDateExpression, rounding, true);
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding){
        return temporalTrunc(inputDateExpression, rounding, false);
    }

    @Override
    protected String temporalTrunc(String inputDateExpression, DateRounding rounding, boolean isDateOnly) {
        // A date-only value has no time of day, so truncating it to hour, minute or second is
        // refused before any SQL is built.
        if (isDateOnly && ImmutableList.of(DateRounding.HOUR, DateRounding.MINUTE, DateRounding.SECOND).contains(rounding)) {
            throw new UnsupportedOperation("Date truncation with unit '" + rounding + "' is not supported for date only columns");
        }
        // The rounding's toString text is used as the unit name inside the quotes.
        return "date_trunc('" + rounding.toString() + "', " + inputDateExpression + ")";
    }

    @Override
    public boolean canExtractMilliseconds() {
        return true;
    }

    @Override
    public void initOperators(){
        // The parent's operators are registered first, so the additions below can override them
        // and the removals at the end can find them.
        super.initOperators();
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.DATE_ADD, QueryUtils.Arity.TERNARY) {
            @Override
            public String apply(QueryAst.Expr[] args){
                validateNumberOfParameters(args);
                String datetimeNoTz = toSQLNoBrackets(args[0]);
                String addIntLong = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                // The operator's arguments come in the order date, amount, unit, while Presto's
                // date_add wants unit, amount, date. The unit is quoted as a string literal.
                return "date_add(" + quoteString(unit) + ", " + addIntLong + ", " + datetimeNoTz + ")";
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.MD5, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                // to_utf8 turns the text into bytes for hashing, and to_hex output is lowered so
                // digests always come out in lowercase hex. The two SHA operators below follow the
                // same pattern.
                return "lower(to_hex(MD5(to_utf8(" + column + "))))";
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.SHA256, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                return "lower(to_hex(sha256(to_utf8(" + column + "))))";
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.SHA512, QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                return "lower(to_hex(sha512(to_utf8(" + column + "))))";
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.FROM_TIMEZONE, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 1);
                // Printing the timestamp to milliseconds drops any zone, leaving a bare wall-clock
                // text that can have a zone name appended.
                String formattedToStringExpr = "format_datetime(cast(" + toSQLNoBrackets(args[0]) + " as timestamp), 'yyyy-MM-dd HH:mm:ss.SSS')";
                // With a third argument, the wall clock is first read in the zone given by
                // args[2], then converted to the zone in args[1]. The result is printed again and
                // cast back to a zoned timestamp.
                if (args.length > 2 && args[2] != null) {
                    String translatedExpr = "cast(concat(" + formattedToStringExpr + ", ' ', " + toSQLNoBrackets(args[2]) + ") as TIMESTAMP WITH TIME ZONE)";
                    return "CAST(format_datetime(" + translatedExpr + " AT TIME ZONE " + toSQLNoBrackets(args[1]) + ", 'yyyy-MM-dd HH:mm:ss.SSS') AS TIMESTAMP WITH TIME ZONE)";
                } else if (args.length > 1 && args[1] != null) {
                    // With two arguments, the wall clock of args[0] is reinterpreted as local time
                    // in the zone given by args[1].
                    return "cast(concat(" + formattedToStringExpr + ", ' ', " + toSQLNoBrackets(args[1]) + ") as TIMESTAMP WITH TIME ZONE)";
                } else {
                    // With only the value, it is returned unchanged apart from brackets.
                    return toSQLWithBrackets(args[0]);
                }
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PARSE, QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                // Non-string input is cast to VARCHAR, because PARSE_DATETIME and
                // FROM_ISO8601_TIMESTAMP read text.
                if (args[0].outputType != null && args[0].outputType.dssType != Type.STRING) {
                    input = "CAST(" + input + " AS VARCHAR)";
                }
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    // The zone comes from the fifth argument and defaults to UTC when fewer than
                    // five arguments are given.
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";

                    if (requestedType == Type.DATEONLY) {
                        String sqlFormat = PrestoSQLDialect.this.toDateFormat(jodaFormat, true);
                        return "CAST(PARSE_DATETIME(" + input + ",'" + sqlFormat + "') AS DATE)";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        String sqlFormat = PrestoSQLDialect.this.toDateFormat(jodaFormat, true);
                        return "CAST(PARSE_DATETIME(" + input + ",'" + sqlFormat + "') AS TIMESTAMP)";
                    } else { // requestedType == Type.DATE
                        String converted;
                        // An ISO 8601 format goes to Presto's own ISO parser. Any other format is
                        // converted to a pattern, with parsing enabled, and passed to
                        // PARSE_DATETIME.
                        if (DKUDateUtils.isISO8601FormatString(jodaFormat)) {
                            converted = "FROM_ISO8601_TIMESTAMP(" + input + ")";
                        } else {
                            String sqlFormat = PrestoSQLDialect.this.toDateFormat(jodaFormat, true);
                            converted = "PARSE_DATETIME(" + input + ",'" + sqlFormat + "')";
                        }

                        if (StringUtils.equals(timezoneId, "UTC")) {
                            return converted;
                        } else {
                            // For a non-UTC zone, the parsed fields are printed without a zone and
                            // re-read with the zone name appended. The same digits then stand for
                            // local time in that zone.
                            String formattedToStringExpr = "FORMAT_DATETIME(" + converted + ", 'yyyy-MM-dd HH:mm:ss.SSS')";
                            return "CAST(CONCAT(" + formattedToStringExpr + ", ' ', " + quoteString(timezoneId) + ") as TIMESTAMP WITH TIME ZONE)";
                        }
                    }
                } else {
                    // PARSE supports only temporal target types here; any other type throws.
                    throw new NotImplementedException("parse as not date");
                }
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.CONCAT, "CONCAT", QueryUtils.Arity.NARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                // The first argument is written before the loop, so a comma goes only between
                // items. For two arguments a and b, the output is CONCAT(COALESCE(CAST(a AS
                // VARCHAR), ''), COALESCE(CAST(b AS VARCHAR), '')).
                StringBuilder sb = new StringBuilder("CONCAT(").append(castToString(args[0]));
                for (int i = 1; i < args.length; i++) {
                    sb.append(", ").append(castToString(args[i]));
                }
                return sb.append(")").toString();
            }

            private String castToString(QueryAst.Expr arg) {
                // Null values are concatenated as empty strings
                return "COALESCE(CAST(" + toSQLNoBrackets(arg) + " AS VARCHAR), '')";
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
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    // A missing or blank zone argument falls back to UTC.
                    timezoneId = StringUtils.defaultIfBlank(timezoneId, "UTC");

                    // For timestamp types in a non-UTC zone, the value is shifted to that zone
                    // before printing, so the formatted digits show that zone's wall clock.
                    if (requestedType.isTimestamp() && StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
                        input = "cast(" + input + " as timestamp) at time zone " + quoteString(timezoneId);
                    }

                    // The pattern is built with parsing disabled, unlike in PARSE.
                    String sqlFormat = PrestoSQLDialect.this.toDateFormat(jodaFormat, false);
                    return "format_datetime(" + input + ",'" + sqlFormat + "')";
                } else {
                    throw new NotImplementedException("format as not date");
                }
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PERCENTILE_APPROX_AGG, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                // The percentile goes in through Java's double-to-text form, so 0.5 renders as
                // approx_percentile(col,0.5). The window variant below emits exactly the same
                // text.
                double percentile = getParamAs(args[1], Double.class);
                return "approx_percentile(" + column + "," + percentile + ")";
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PERCENTILE_APPROX_WIN, QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                return "approx_percentile(" + column + "," + percentile + ")";
            }
        });
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", QueryUtils.Arity.UNARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String ret = toSQLNoBrackets(args[0]);
                // castAsDate picks its branch from this expression's text when the query is built,
                // not from each row's value.
                return PrestoSQLDialect.this.castAsDate(ret, Type.STRING);
            }
        });

        // These two wrap the argument in a plain CAST to DATE or TIMESTAMP, with no format
        // handling.
        addOperator(new GenericSQLDialect.SimpleUnaryFunction(QueryUtils.OperatorType.STRING_TO_DATE, "CAST(", " AS DATE)"));
        addOperator(new GenericSQLDialect.SimpleUnaryFunction(QueryUtils.OperatorType.STRING_TO_TIMESTAMP, "CAST(", " AS TIMESTAMP)"));

        addGenericFunction(QueryUtils.OperatorType.NOW, "NOW", QueryUtils.Arity.NO_ARG);
        // MOD is rendered as the infix % operator, using the parent's MOD precedence for
        // bracketing.
        addGenericOperator(QueryUtils.OperatorType.MOD, "%", QueryUtils.Arity.BINARY, GenericSQLDialect.SQLPriority.MOD.priority);

        // These operators are removed from the table, so queries that use them cannot be rendered
        // in this dialect.
        removeOperator(QueryUtils.OperatorType.TRY_PARSE);
        removeOperator(QueryUtils.OperatorType.FACT);
        removeOperator(QueryUtils.OperatorType.DEC2HEX);
    }

    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // These finders mark regions where a semicolon does not end a statement: single-line
        // comments, double-quoted and backticked text without escapes, and single- or
        // double-quoted strings with backslash escapes.
        return new QuotedPortionFinderFactory[] {
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.BackTickedNoEscapeFinder.META,
                QuotedPortionFinders.BackslashEscapedSingleQuotedFinder.META,
                QuotedPortionFinders.BackslashEscapedDoubleQuotedFinder.META
        };
    }

    @Override
    public SQLCapability canFormatDatePart(DKUDateUtils.FormatPatternPart part, boolean forParsing) {
        // Every format pattern part is reported as supported, for both parsing and formatting.
        return SQLCapability.ok();
    }

    @Override
    public String toDateFormatPart(DKUDateUtils.FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        switch (part.type) {
            case ERA:
                return "GG";
            case YEAR:
            case YEAROFERA:
                return  super.toDateFormatPart(part, forParsing, hasIsoDatePart);
            case WEEK:
                return "ww";
            case WEEKYEAR:
                // The shortened week-year gives the two-letter form, and the full week-year gives
                // four letters.
                return part.shortened ? "xx" : "xxxx";

            case MONTH:
                if (part.numeric) {
                    return "MM";
                } else if (part.shortened) {
                    return "MMM";
                } else {
                    return "MMMM";
                }
            case DAY:
                return "dd";
            case DAYOFYEAR:
                return "DD";
            case DAYOFWEEK:
                // A numeric day of week maps to "e" and a textual one to "EEE" or "EEEE". Month
                // uses the same three-way choice with "MM", "MMM" and "MMMM".
                if (part.numeric) {
                    return "e";
                } else if (part.shortened) {
                    return "EEE";
                } else {
                    return "EEEE";
                }
            case HOUR:
                return "HH";
            case HALFDAY: // am / pm
                return "a";
            case HOUROFHALFDAY:
                return "KK";
            case CLOCKHOUR:
                return "kk";
            case CLOCKHOUROFHALFDAY:
                return "hh";
            case MINUTE:
                return "mm";
            case SECOND:
                return "ss";
            case MILLISECOND:
                return "SSS";

            case TIMEZONE:
                if (part.numeric) {
                    return "Z";
                } else {
                    return "z";
                }

            case TEXT:
                // The pattern matches only one letter, digit or quote character, so only
                // single-character text is wrapped; longer text is returned as is. The result is
                // placed inside a single-quoted SQL literal, so every quote is doubled.
                Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"']");
                if(toEscape.matcher(part.text).matches()) {
                    // For the text "T", the output is ''T'', which the SQL literal reads as 'T', a
                    // quoted literal T in the pattern. A lone quote becomes eight quotes, which
                    // the SQL literal reduces to four, and which the pattern then reads as one
                    // literal quote.
                    return "''" + part.text.replace("'", "''''") + "''";
                } else {
                    return part.text;
                }


            default:
                // Other part types pass their text through unchanged.
                return part.text;
        }
    }
}
