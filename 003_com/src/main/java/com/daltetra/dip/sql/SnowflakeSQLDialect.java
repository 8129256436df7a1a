/*
 * Adapts a generic SQL dialect to Snowflake: it maps DSS column types to Snowflake declarations
 * and back, converts values read from and bound into JDBC statements, and generates Snowflake SQL
 * text for casts, date parts, truncation, parsing, formatting, sampling, DDL and comments.
 * Expressions are turned into SQL through the operator table that initOperators fills on top of
 * the inherited one, and nested function classes handle date differences. Time-zone-aware
 * timestamps are moved to UTC with CONVERT_TIMEZONE before they are split or truncated, while
 * date-only and no-time-zone values are used as they are. The only per-instance state is a
 * per-thread date formatter, which ensureThreadLocalsAreHere must create before any code reads it.
 * Table metadata such as row counts and last-altered times comes from INFORMATION_SCHEMA.TABLES
 * through one shared prepared-statement builder.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils.MergeIntoUpsertWriter;
import com.daltetra.dip.sql.SQLUtils.RegularTableLikeMaterializedTemporaryTableWriter;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SQLUtils.UpdateFromUpdateSelectWriter;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.SampleClause;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class SnowflakeSQLDialect extends GenericSQLDialect {
    /**
     * Holds one day-only formatter per thread, because SimpleDateFormat keeps mutable state and
     * cannot be shared between threads. The value stays null until ensureThreadLocalsAreHere runs
     * on that thread, so every reader must call that method first.
     */
    protected final ThreadLocal<SimpleDateFormat> dateOnlyParser = new ThreadLocal<>();

    /**
     * Creates the per-thread formatters lazily: the parent's formatters come first, then the
     * day-only formatter if this thread has none yet. Repeated calls are cheap and leave the
     * existing instance in place.
     */
    @Override
    protected void ensureThreadLocalsAreHere() {
        super.ensureThreadLocalsAreHere();

        if (dateOnlyParser.get() == null) {
            dateOnlyParser.set(new SimpleDateFormat("yyyy-MM-dd"));
        }
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        // Every integer width is widened to bigint, and both float widths to double. The trailing
        // JDBC type codes in each mapping are the other codes listed alongside the declared one,
        // such as NUMERIC and DECIMAL for integers.
        switch (schemaColumn.getType()) {

            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                return new DSSTypeSQLMapping(schemaColumn.getType(), Types.BIGINT, "bigint", Types.NUMERIC, Types.DECIMAL);

            case FLOAT:
            case DOUBLE:
                return new DSSTypeSQLMapping(schemaColumn.getType(), Types.DOUBLE, "double", Types.REAL);
            case DATE:
                // A DSS DATE is an instant, so it is declared as timestamptz. DATEONLY and
                // DATETIMENOTZ use plain date and timestampntz, which carry no zone.
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", Types.DATE, Types.TIMESTAMP);
            case DATEONLY:
                return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE);
            case DATETIMENOTZ:
                return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestampntz", Types.DATE, Types.TIMESTAMP_WITH_TIMEZONE);
            case STRING:
                // The varchar length comes from the column's own maximum length, so a column with
                // max length 200 is declared varchar(200).
                return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(" + schemaColumn.getMaxLength() + ")", Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR);

            case GEOMETRY:
            case GEOPOINT:
                // Both geometry kinds are declared as Snowflake geography and are exchanged as
                // VARCHAR text.
                return new DSSTypeSQLMapping(Type.GEOPOINT, Types.VARCHAR, "geography", Types.VARCHAR, Types.LONGVARCHAR, Types.NVARCHAR);
            default:
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode) {
        // Snowflake reports integer and fractional numbers under DECIMAL or NUMERIC, so the scale
        // decides the type: scale 0, as in NUMBER(38,0), reads as BIGINT, and any other scale, as
        // in NUMBER(10,2), reads as DOUBLE. This test runs before the GEOGRAPHY name check and the
        // time-zone check.
        if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
            return new SchemaColumn(name, sqlScale == 0 ? Type.BIGINT : Type.DOUBLE);
        } else if ("GEOGRAPHY".equals(sqlTypeName)) {
            return new SchemaColumn(name, Type.GEOMETRY);
        } else if (sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
            return new SchemaColumn(name, Type.DATE);
        } else {
            return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
        }
    }

    ///////////////////// Reading

    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        // Only a SQL DATE read into a DSS DATE column is reworked here. The day is printed as
        // yyyy-MM-dd, set to midnight in assumedTz, and printed as a UTC ISO instant ending in Z.
        // For example, with a zone two hours ahead of UTC, midnight of day D comes out as
        // 22:00:00.000Z on the day before D. A SQL DATE read into any other DSS type is returned
        // as the driver's string.
        if (sqlType == Types.DATE) {
            if (schemaColumn.getType() == Type.DATE) {
                Date dt = rs.getDate(colIdx);
                if (dt == null) return null;
                // This must run before dateOnlyParser.get(), which would otherwise return null on
                // a thread that has not used the dialect yet.
                ensureThreadLocalsAreHere();
                String s = dateOnlyParser.get().format(dt) + " 00:00:00.000" ;
                // The digits in this Joda pattern are literal text, so it matches exactly the
                // midnight suffix appended on the line above.
                DateTimeFormatter sdf = DateTimeFormat.forPattern("yyyy-MM-dd 00:00:00.000").withZone(assumedTz);
                return ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.UTC).print(sdf.parseDateTime(s))+"Z";
            } else {
                return rs.getString(colIdx);
            }
        }
        return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
    }


    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        logger.trace(() -> "Casting " + expr + " from " + exprType + " to " + requestedType);
        // Converts a string to boolean with both NULL and the empty string giving NULL, so a blank
        // cell never reaches the BOOLEAN cast. The input is cast to VARCHAR(100) only for the
        // emptiness test.
        if (requestedType == Type.BOOLEAN && exprType == Type.STRING) {
            return "CASE WHEN (" + expr + ") IS NULL OR CAST(" + expr + " AS VARCHAR(100))"
                +" = '' THEN NULL ELSE CAST(" + expr + " AS BOOLEAN) END";
        } else if (requestedType == Type.GEOPOINT || requestedType == Type.GEOMETRY) {
            return "TO_GEOGRAPHY(" + expr + ")";
        } else if ((exprType == Type.GEOPOINT || exprType == Type.GEOMETRY) && requestedType == Type.STRING) {
            return "ST_ASTEXT(" + expr + ")";
        } else if (requestedType == Type.DATE) {
        	// A quoted literal without a trailing Z is read as a UTC wall-clock time: it is cast
        	// to TIMESTAMP_NTZ, suffixed with +00:00 and converted to UTC. A literal ending in Z,
        	// or any non-literal expression, is cast to TIMESTAMP_TZ directly.
        	if(expr != null && expr.startsWith("'")&& !expr.endsWith("Z'")){
        		return "CONVERT_TIMEZONE('UTC', CONCAT(CAST(" + expr +" AS TIMESTAMP_NTZ), '+00:00'))";
        	} else{
        		return "CAST(" + expr + " AS TIMESTAMP_TZ)";
        	}
        } else if (requestedType == Type.DATEONLY && exprType == Type.DATE) {
            // Taking the date of a DATE value first moves it to UTC, so the resulting day is the
            // UTC calendar day and not the day in the session or stored offset.
            return "CAST(CONVERT_TIMEZONE('UTC', CAST(" + expr + " AS TIMESTAMP_TZ)) AS DATE)";
        }
        final String sqlType;
        // Strings are cast to unbounded VARCHAR and ignore maxLength. Other types use the
        // upper-cased declaration from getSQLType, so a bigint target becomes CAST(x AS BIGINT).
        if (requestedType == Type.STRING) {
            sqlType = "VARCHAR";
        } else {
            sqlType = getSQLType(requestedType, maxLength, expr).sqlDecl.toUpperCase(Locale.ENGLISH);
        }
        return "CAST(" + expr + " AS " + sqlType + ")";
    }

    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
        // Binds one DSS string value into a prepared statement, handling only the types that need
        // Snowflake-specific binding and passing the rest to the parent.
        switch (dssType) {
            case TINYINT:
                ps.setShort(colIdx, Short.parseShort(dssStrVal));
                break;
            case DATETIMENOTZ:
                // msSinceEpoch signals an unparsable value with Long.MAX_VALUE, which is turned
                // into an IllegalArgumentException here so that it is never bound as a timestamp.
                long timestamp = typeDatetimeNoTz.msSinceEpoch(dssStrVal);
                if (timestamp == Long.MAX_VALUE) throw new IllegalArgumentException("Invalid date: " + dssStrVal);
                ensureThreadLocalsAreHere();
                // Driver-specific SQL type code for TIMESTAMP_NTZ
                ps.setObject(colIdx, new java.sql.Timestamp(timestamp), 50002);
                break;
            case GEOMETRY:
            case GEOPOINT:
                // Geometry values are bound as their text form and left for Snowflake to convert.
                ps.setString(colIdx, dssStrVal);
                break;
            default:
                super.fill(ps, dssType, colIdx, dssStrVal);
        }
    }

    /**
     * The regex capability flags below, false for non-capturing groups and look-arounds, tell
     * shared code which constructs it may put into Snowflake regular expressions.
     */
    @Override
    public boolean supportsNonCapturingGroups() {
        return false;
    }

    @Override
    public boolean supportsLookAroundExpressions() {
        return false;
    }

    @Override
    public String captureGroup(int group) {
        // Back-references are written as a backslash plus the group number, so group 2 becomes \2
        // in the replacement string.
        return "\\" + group;
    }

    @Override
    public boolean supportsNamedWindows() {
        return false;
    }

    @Override
    public String cleanupColumnName(String columnName) {
        // Column names are returned exactly as given, with no character rewriting.
        return columnName;
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        // This value is also returned as the maximum table and column comment length below.
        return 16777216;
    }

    @Override
    public String useUTCTimezone() {
        // Returns a statement that sets the session zone for the connection it runs on. It does
        // not run the statement itself.
        return "ALTER SESSION SET TIMEZONE = 'UTC'";
    }

    @Override
    public String escapeSchemaOrTableNameForJDBCMetadataQuerying(String identifier) {
        // A null identifier passes through unchanged, and an identifier such as MY_TABLE becomes
        // MY\_TABLE.
        if (identifier == null) return null;
        // Underscores are wildcards in JDBC metadata patterns
        return identifier.replace("_", "\\_");
    }

    @Override
    public boolean isCatalogAware() {
        return true;
    }

    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        // Each part is extracted after converting the input to UTC, so hours, days and weeks are
        // UTC values whatever zone the stored timestamp carries. WEEKISO and DAYOFWEEKISO follow
        // ISO numbering, with weeks starting on Monday and Monday as day 1.
        switch (part) {
        case DAY_OF_MONTH:
            return "EXTRACT(DAY FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case HOUR_OF_DAY:
            return "EXTRACT(HOUR FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case MINUTE_OF_HOUR:
            return "EXTRACT(MINUTE FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case SECOND_OF_MINUTE:
            return "EXTRACT(SECOND FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case MILLISECOND_OF_SECOND:
            // Milliseconds come from the nanosecond field divided by one million and floored, so
            // 123456789 ns gives 123.
            return "FLOOR(EXTRACT(NANOSECOND FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))/1000000)";
        case MONTH_OF_YEAR:
            return "EXTRACT(MONTH FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case WEEK_OF_YEAR:
            return "EXTRACT(WEEKISO FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case QUARTER_OF_YEAR:
            return "EXTRACT(QUARTER FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case YEAR:
            return "EXTRACT(YEAR FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case DAY_OF_WEEK:
            return "EXTRACT(DAYOFWEEKISO FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case SECOND_FROM_EPOCH:
            return "EXTRACT(EPOCH FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        case MILLIS_FROM_EPOCH:
            return "EXTRACT(EPOCH_MILLISECOND FROM (CONVERT_TIMEZONE('UTC', " + inputDateExpression + ")))";
        default:
            throw new NotImplementedException(String.format("Date part '%s' is not supported on Snowflake", part));
        }
    }

    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        // Date-only values have no zone and no time of day, so they are used unconverted. Parts
        // below a day, such as hour or minute, fall through to the NotImplementedException.
        switch (part) {
        case DAY_OF_MONTH:
            return "EXTRACT(DAY FROM " + inputDateExpression + ")";
        case MONTH_OF_YEAR:
            return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
        case WEEK_OF_YEAR:
            return "EXTRACT(WEEKISO FROM " + inputDateExpression + ")";
        case QUARTER_OF_YEAR:
            return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
        case YEAR:
            return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
        case DAY_OF_WEEK:
            return "EXTRACT(DAYOFWEEKISO FROM " + inputDateExpression + ")";
        case SECOND_FROM_EPOCH:
            return "EXTRACT(EPOCH FROM " + inputDateExpression + ")";
        case MILLIS_FROM_EPOCH:
            // Epoch milliseconds are the epoch seconds times 1000. For a date this is always a
            // whole number of days at midnight.
            return "(EXTRACT(EPOCH FROM " + inputDateExpression + ") * 1000)";
        default:
            throw new NotImplementedException(String.format("Date part '%s' is not supported on Snowflake", part));
        }
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        // No-time-zone timestamps are extracted exactly as stored, without any UTC conversion,
        // unlike datePartExpression.
        switch (part) {
        case DAY_OF_MONTH:
            return "EXTRACT(DAY FROM " + inputDateExpression + ")";
        case HOUR_OF_DAY:
            return "EXTRACT(HOUR FROM " + inputDateExpression + ")";
        case MINUTE_OF_HOUR:
            return "EXTRACT(MINUTE FROM " + inputDateExpression + ")";
        case SECOND_OF_MINUTE:
            return "EXTRACT(SECOND FROM " + inputDateExpression + ")";
        case MILLISECOND_OF_SECOND:
            return "FLOOR(EXTRACT(NANOSECOND FROM " + inputDateExpression + ")/1000000)";
        case MONTH_OF_YEAR:
            return "EXTRACT(MONTH FROM " + inputDateExpression + ")";
        case WEEK_OF_YEAR:
            return "EXTRACT(WEEKISO FROM " + inputDateExpression + ")";
        case QUARTER_OF_YEAR:
            return "EXTRACT(QUARTER FROM " + inputDateExpression + ")";
        case YEAR:
            return "EXTRACT(YEAR FROM " + inputDateExpression + ")";
        case DAY_OF_WEEK:
            return "EXTRACT(DAYOFWEEKISO FROM " + inputDateExpression + ")";
        case SECOND_FROM_EPOCH:
            return "EXTRACT(EPOCH FROM " + inputDateExpression + ")";
        case MILLIS_FROM_EPOCH:
            return "EXTRACT(EPOCH_MILLISECOND FROM " + inputDateExpression + ")";
        default:
            throw new NotImplementedException(String.format("Date part '%s' is not supported on Snowflake", part));
        }
    }


    
    /**
     * Wraps an expression in the two-argument CONVERT_TIMEZONE, which moves a time-zone-aware
     * value to UTC. dateTrunc and MonthsDiffFunction rely on it so they work on UTC wall time.
     */
    private String atGmtTimezone(String dateExpression){
    	return "CONVERT_TIMEZONE('UTC'," + dateExpression + ")";
    }

    @Override
    public String quoteDate(String str) {
        // Appending +00 makes the quoted text read as a UTC instant, so a literal without an
        // offset is never taken in the session zone.
        return "TO_TIMESTAMP_TZ(CONCAT(" + quoteString(str) + ", '+00'))";
    }

    @Override
    public String quoteDateOnly(String str) {
        return "TO_DATE(" + quoteString(str) + ")";
    }

    @Override
    public String quoteDatetimeNoTz(String str) {
        return "TO_TIMESTAMP(" + quoteString(str) + ")";
    }

    @Override
    public boolean needsBackslashDoubling() {
        // Reports that backslashes in generated string literals must be doubled for Snowflake.
        return true;
    }

    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        // Truncation runs on the UTC form of the value, so a DAY bucket starts at UTC midnight.
        String dateAtGmt = atGmtTimezone(inputDateExpression);

        switch (rounding) {
            case DAY:
                return "date_trunc('DAY'," + dateAtGmt + ")";
            case HOUR:
                return "date_trunc('HOUR'," + dateAtGmt + ")";
            case WEEK:
                return "date_trunc('WEEK'," + dateAtGmt + ")";
            case MONTH:
                return "date_trunc('MONTH'," + dateAtGmt + ")";
            case YEAR:
                return "date_trunc('YEAR'," + dateAtGmt + ")";
            case QUARTER:
                return "date_trunc('QUARTER'," + dateAtGmt + ")";
            case MINUTE:
                return "date_trunc('MINUTE'," + dateAtGmt + ")";
            case SECOND:
                return "date_trunc('SECOND'," + dateAtGmt + ")";
            default:
                throw new SQLGenerationException("Datetime with tz trunc with unit '" + rounding + "' not implemented for Snowflake");
        }
    }

    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        // Only day and coarser units are accepted for dates. HOUR, MINUTE and SECOND reach the
        // default and throw.
        switch (rounding) {
            case DAY:
                return "date_trunc('DAY'," + inputDateExpression + ")" ;
            case WEEK:
                return "date_trunc('WEEK'," + inputDateExpression + ")" ;
            case MONTH:
                return "date_trunc('MONTH'," + inputDateExpression + ")" ;
            case YEAR:
                return "date_trunc('YEAR'," + inputDateExpression + ")" ;
            case QUARTER:
                return "date_trunc('QUARTER'," + inputDateExpression + ")" ;
            default:
                throw new SQLGenerationException("Date only trunc with unit '"+ rounding.toString() + "' not implemented for " + getId());
        }
    }

    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
        // The value is truncated as stored, with no zone conversion, despite the local variable's
        // name.
        String dateAtGmt = (inputDateExpression);
        
        switch (rounding) {
            case DAY:
                return "date_trunc('DAY'," + dateAtGmt + ")";
            case HOUR:
                return "date_trunc('HOUR'," + dateAtGmt + ")";
            case WEEK:
                return "date_trunc('WEEK'," + dateAtGmt + ")";
            case MONTH:
                return "date_trunc('MONTH'," + dateAtGmt + ")";
            case YEAR:
                return "date_trunc('YEAR'," + dateAtGmt + ")";
            case QUARTER:
                return "date_trunc('QUARTER'," + dateAtGmt + ")";
            case MINUTE:
                return "date_trunc('MINUTE'," + dateAtGmt + ")";
            case SECOND:
                return "date_trunc('SECOND'," + dateAtGmt + ")";
            default:
                throw new SQLGenerationException("Datetime no tz trunc with unit '" + rounding.toString() + "' not implemented for " + getId());
        }
    }


    /*************** DBalizer methods ********************/

    @Override
    public boolean supportsFromTimezoneNtzOperator() {
        // This flag is paired with the FROM_TIMEZONE_NTZ operator registered in initOperators.
        return true;
    }

    @Override
    public boolean supportsCaseInsensitivityRegExp() {
        return true;
    }

    @Override
    protected void initOperators() {
        // The parent registers its operators first, and the entries below are added after it.
        super.initOperators();

        /********** Generic functions **********/
        addOperator(new SimpleUnaryFunction(OperatorType.SHA256, "SHA2(", ", 256)"));
        addOperator(new SimpleUnaryFunction(OperatorType.SHA512, "SHA2(", ", 512)"));

        // The DATEDIFF unit is read from argument index 2 as a string. Month-based units count
        // calendar months and divide by 12 or 3, while week and smaller units count seconds and
        // divide by the unit's length in seconds. Unknown units map to null, and a two-argument
        // call counts plain seconds.
        addOperator(new ParameterSwitchedFunction(OperatorType.DATEDIFF)
                .whenValueAt(2, "YEAR", String.class, new MonthsDiffFunction(12))
                .whenValueAt(2, "QUARTER", String.class, new MonthsDiffFunction(3))
                .whenValueAt(2, "MONTH", String.class, new MonthsDiffFunction(0))
                .whenValueAt(2, "WEEK", String.class, new SecondsDiffFunction(60*60*24*7))
                .whenValueAt(2, "DAY", String.class, new SecondsDiffFunction(60*60*24))
                .whenValueAt(2, "HOUR", String.class, new SecondsDiffFunction(60*60))
                .whenValueAt(2, "MINUTE", String.class, new SecondsDiffFunction(60))
                .whenValueAt(2, "SECOND", String.class, new SecondsDiffFunction(0))
                .whenOtherValueAt(2, null)
                .whenArgCount(2, new SecondsDiffFunction(0)));

        // As in quoteDate, appending +00 makes a zone-less string parse as a UTC instant.
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMPTZ, "TO_TIMESTAMP_TZ(CONCAT(", ", '+00'))"));
        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE, "TO_DATE(", ")"));

        addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP, "TO_TIMESTAMP(", ")"));

        addOperator(new Function(this, OperatorType.CONCAT, "CONCAT", Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                // Builds CONCAT(a, b, ...) with every argument made non-null. In SQL a single NULL
                // operand nulls the whole CONCAT, so a NULL column becomes an empty string
                // instead: CONCAT(col, 'x') with col NULL yields 'x'.
                StringBuilder sb = new StringBuilder("CONCAT(").append(printArg(args[0]));
                for (int i=1; i<args.length; i++) {
                    sb.append(", ").append(printArg(args[i]));
                }
                return sb.append(")").toString();
            }

            private String printArg(Expr arg) {
                if (arg instanceof ConstExpr) {
                    // A constant whose value is null is printed as '' directly, while non-null
                    // constants are printed as they are, without the IFNULL wrapper.
                    return ((ConstExpr) arg).value == null ? "''" : toSQLNoBrackets(arg);
                } else {
                    return "IFNULL(TO_VARCHAR(" + toSQLNoBrackets(arg) + "), '')";
                }
            }
        });



        // A percentile within 0.00001 of 0.5 is generated as MEDIAN. Any other percentile uses
        // APPROX_PERCENTILE(x, p).
        addOperator(new ParameterSwitchedFunction(OperatorType.PERCENTILE_APPROX_AGG)
                .whenValueAtCloseTo(1, 0.5, 0.00001, new SimpleUnaryFunction(OperatorType.PERCENTILE_APPROX_AGG, "MEDIAN(", ")"))
                .otherwise(new SimpleBinaryFunction(OperatorType.PERCENTILE_APPROX_AGG, "APPROX_PERCENTILE(", ")", false)));
        
        addOperator(new Function(this, OperatorType.FROM_TIMEZONE_NTZ, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                // Argument 0 is a no-time-zone value and argument 1 its source zone. An optional
                // argument 2 is the target zone, and the two-argument form targets UTC. The
                // converted wall time gets a literal Z and is cast to timestamp_tz, so it is read
                // as a UTC instant. With one argument the value is returned unchanged.
                validateMinMaxNumberOfParameters(args, 1, 3);
                if (args.length == 3) {
                    return String.format("(CONVERT_TIMEZONE(%s, %s, %s)||'Z')::timestamp_tz", toSQLNoBrackets(args[1]), toSQLNoBrackets(args[2]), toSQLNoBrackets(args[0]));
                } else if (args.length == 2) {
                    return String.format("(CONVERT_TIMEZONE(%s, 'UTC', %s)||'Z')::timestamp_tz", toSQLNoBrackets(args[1]), toSQLNoBrackets(args[0]));
                } else {
                    assert (args.length == 1);
                    return toSQLWithBrackets(args[0]);
                }
            }
        });

        addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                // With three arguments the value is first moved to UTC and stripped of its zone,
                // then converted from the zone in argument 2 to the zone in argument 1, suffixed
                // with Z and read back as timestamp_tz. With two arguments it uses the
                // two-argument CONVERT_TIMEZONE, putting argument 0 into the zone given by
                // argument 1.
                validateMinMaxNumberOfParameters(args, 1, 3);
                if (args.length == 3) {
                    return String.format("(CONVERT_TIMEZONE(%s, %s, CONVERT_TIMEZONE('UTC', %s)::timestamp_ntz)||'Z')::timestamp_tz",
                            toSQLNoBrackets(args[2]), toSQLNoBrackets(args[1]), toSQLNoBrackets(args[0]));
                } else if (args.length == 2) {
                    return String.format("CONVERT_TIMEZONE(%s, %s)", toSQLNoBrackets(args[1]), toSQLNoBrackets(args[0]));
                } else {
                    assert (args.length == 1);
                    return toSQLWithBrackets(args[0]);
                }
            }
        });

        addOperator(new SimpleBinaryFunction(OperatorType.SPLIT, "SPLIT(", ")", false));

        addOperator(new SimpleBinaryFunction(OperatorType.GET, "GET(", ")", false));
        addOperator(new SimpleBinaryFunction(OperatorType.REGEX_LIKE, "REGEXP_LIKE(", ")", false));

        addOperator(new Function(this, OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                // Regex replacement and substring building are delegated to shared generators,
                // which receive this function object.
                return generateRegExpReplace(this, args);
            }
        });

        addOperator(new Function(this, OperatorType.REGEXP_SUBSTR, "REGEXP_SUBSTR", Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                return generateRegExpSubstr(this, args);
            }
        });

        addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                // A non-string input with a known type is cast to VARCHAR first, since the TO_DATE
                // and TO_TIMESTAMP parsers below take text.
                if (args[0].outputType != null && args[0].outputType.dssType != Type.STRING) {
                    input = "CAST(" + input + " AS VARCHAR)";
                }
                Type requestedType = getParamAs(args[1], Type.class);
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    // The optional zone is read from argument index 4, and argument 3 is not read
                    // here. Without it, UTC is used.
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    String sqlFormat = toDateFormat(jodaFormat, true);
                    boolean specifiesTimezone = false;
                    // Scans the Joda pattern for a time-zone part. If one is present, the parsed
                    // text carries its own offset and can go straight to TO_TIMESTAMP_TZ.
                    for (FormatPatternPart part : DKUDateUtils.parsePattern(jodaFormat, true)) {
                        specifiesTimezone |= part.type == FormatPatternPartType.TIMEZONE;
                    }

                    if (requestedType == Type.DATEONLY) {
                        return "TO_DATE(" + input + ",'" + sqlFormat + "')";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        return "TO_TIMESTAMP_NTZ(" + input + ",'" + sqlFormat + "')";
                    } else {
                        String converted;
                        if(specifiesTimezone) {
                            converted = "TO_TIMESTAMP_TZ(" + input +",'"+sqlFormat+"')";
                        }else{
                            // Without a zone in the pattern, the text is parsed as a wall time and
                            // labelled +00:00, so it is taken as UTC.
                            converted = "TO_TIMESTAMP_TZ(TO_TIMESTAMP_NTZ(" + input +",'"+sqlFormat+"') || ' +00:00')";
                        }
                        if (StringUtils.equals("UTC", timezoneId)) {
                            return converted;
                        } else {
                            // For a non-UTC zone, the parsed wall time is reinterpreted as time in
                            // that zone and moved to UTC. In a zone two hours ahead of UTC, text
                            // reading 10:00 gives 08:00 +00:00.
                            return "TO_TIMESTAMP_TZ(CONVERT_TIMEZONE("+quoteString(timezoneId)+", 'UTC', "+converted+"::timestamp_ntz) || ' +00:00')";
                        }
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        addOperator(new Function(this, OperatorType.JSON_ARRAY_SUM, Arity.BINARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String input = toSQLNoBrackets(args[0]);
                String query = "";
                // When hasMultipleArgument is false, a value that parses as a JSON array is
                // reduced to the sum of its numeric elements, with non-numeric elements counting
                // 0. Otherwise, or for a non-array value, the whole value is taken as one number
                // or 0. For example, [1,"a",2.5] sums to 3.5.
                if (!hasMultipleArgument(args)){
                    query = query + "CASE \n"
                    + "        WHEN IS_ARRAY(TRY_PARSE_JSON({0})) THEN\n"
                    + "            COALESCE(REDUCE(TRY_PARSE_JSON({0}), 0, (acc, val) -> acc + COALESCE(TRY_TO_DOUBLE(TO_VARCHAR(val)),0)),0)\n"
                    + "        ELSE\n";
                }
                query = query + "            COALESCE(TRY_TO_DOUBLE(TO_VARCHAR({0})),0)\n";
                if (!hasMultipleArgument(args)){
                    query = query + "    END";
                }

                // MessageFormat fills {0} with the input SQL. The template itself must stay free
                // of single quotes and other braces, because MessageFormat would treat them as
                // syntax, while quotes inside the substituted input are copied verbatim.
                return MessageFormat.format(query,
                    input);
            }
        });

        addOperator(new Function(this, OperatorType.JSON_ARRAY_COUNT, Arity.BINARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);

                String input = toSQLNoBrackets(args[0]);
                String query = "";
                // Works like JSON_ARRAY_SUM but counts elements that parse as numbers: [1,"a",2.5]
                // gives 2, a scalar 7 gives 1 and a non-numeric scalar gives 0.
                if (!hasMultipleArgument(args)){
                    query = query + "CASE \n"
                    + "        WHEN IS_ARRAY(TRY_PARSE_JSON({0})) THEN\n"
                    + "            COALESCE(REDUCE(TRY_PARSE_JSON({0}), 0, (acc, val) -> acc + IFF(TRY_TO_DOUBLE(TO_VARCHAR(val)) IS NULL,0, 1)),0)\n"
                    + "        ELSE\n";
                }
                query = query + "            IFF(TRY_TO_DOUBLE(TO_VARCHAR({0})) IS NULL,0, 1)\n";
                if (!hasMultipleArgument(args)){
                    query = query + "    END";
                }

                return MessageFormat.format(query,
                    input);
            }
        });

        addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                Type requestedType = getParamAs(args[1], Type.class);
                // Date-only and no-time-zone values are formatted as stored. A time-zone-aware
                // value is first moved to UTC, and if argument 4 names a non-blank zone other than
                // UTC, its wall clock is shifted to that zone before TO_CHAR.
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    // The false argument asks toDateFormat for a formatting pattern, so
                    // toDateFormatPart rejects long month names here but accepts them for PARSE.
                    String sqlFormat = toDateFormat(jodaFormat, false);
                    if (requestedType == Type.DATEONLY || requestedType == Type.DATETIMENOTZ) {
                        return "TO_CHAR(" + input + ", '" + sqlFormat + "')";
                    } else {
                        if(StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId) ) {
                            return "TO_CHAR(CONVERT_TIMEZONE('UTC', "+quoteString(timezoneId)+", CONVERT_TIMEZONE('UTC', " + input + ")::timestamp_ntz), '" + sqlFormat + "')";
                        } else {
                            return "TO_CHAR(CONVERT_TIMEZONE('UTC', " + input + "), '" + sqlFormat + "')";
                        }
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });

        // A true value at argument 1 adds IGNORE NULLS, so the first or last non-null value in the
        // window is returned.
        addOperator(new ParameterSwitchedFunction(OperatorType.FIRST_VALUE)
                .whenValueAt(1, true, Boolean.class, new SimpleUnaryFunction(OperatorType.FIRST_VALUE, "FIRST_VALUE(", ") IGNORE NULLS"))
                .otherwise(new SimpleUnaryFunction(OperatorType.FIRST_VALUE, "FIRST_VALUE(", ")")));

        addOperator(new ParameterSwitchedFunction(OperatorType.LAST_VALUE)
                .whenValueAt(1, true, Boolean.class, new SimpleUnaryFunction(OperatorType.LAST_VALUE, "LAST_VALUE(", ") IGNORE NULLS"))
                .otherwise(new SimpleUnaryFunction(OperatorType.LAST_VALUE, "LAST_VALUE(", ")")));

        // A true value at argument 2 selects LISTAGG DISTINCT. Two arguments give a list with a
        // separator, and one argument gives LISTAGG with no separator. Values are cast to string
        // first so non-text columns can be aggregated.
        addOperator(new ParameterSwitchedFunction(OperatorType.AGG_CONCAT)
                .whenValueAt(2, true, Boolean.class, new SimpleBinaryFunction(OperatorType.AGG_CONCAT, "LISTAGG(DISTINCT CAST(", " AS string), ", ")", false))
                .whenArgCount(2, new SimpleBinaryFunction(OperatorType.AGG_CONCAT, "LISTAGG(CAST(", " AS string), ", ")", false))
                .otherwise(new SimpleUnaryFunction(OperatorType.AGG_CONCAT, "LISTAGG(CAST(", " AS string))")));

        addOperator(new Function(this, OperatorType.DATE_ADD, Arity.TERNARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String datetimeNoTz = toSQLNoBrackets(args[0]);
                String addIntLong = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                // The unit is placed unquoted into the DATEADD text, so only letters and
                // underscores are accepted. DAY passes, while null or text such as DAY) throws
                // before any SQL is produced.
                if (unit == null || !Pattern.matches("[A-Za-z_]+", unit)) {
                    throw new SQLGenerationException("Unknown datepart: '" + unit + "'");
                }
                return "DATEADD("+unit+"," +addIntLong+"," + datetimeNoTz + ")";
            };
        });

        addGenericFunction(OperatorType.ATAN2, "ATAN2", Arity.BINARY);
        addGenericFunction(OperatorType.COSH, "COSH", Arity.UNARY);
        addGenericFunction(OperatorType.SINH, "SINH", Arity.UNARY);
        addGenericFunction(OperatorType.TANH, "TANH", Arity.UNARY);
        addGenericFunction(OperatorType.DEGREES, "DEGREES", Arity.UNARY);
        addGenericFunction(OperatorType.RADIANS, "RADIANS", Arity.UNARY);
        addGenericFunction(OperatorType.FACT, "FACTORIAL", Arity.UNARY);
        addGenericFunction(OperatorType.MEDIAN, "MEDIAN", Arity.UNARY);
        addGenericFunction(OperatorType.MODE, "MODE", Arity.UNARY);

        addOperator(new Function(this, OperatorType.DEC2HEX, Arity.UNARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String input = toSQLNoBrackets(args[0]);
                // The value is cast to integer and printed with 16 hex digit positions, enough for
                // any 64-bit value. TRIM strips the padding left by the fixed-width format.
                return "TRIM(TO_CHAR(("+input+")::integer, 'xxxxxxxxxxxxxxxx'))";
            }
        });

        addOperator(new Function(this, OperatorType.RAND, Arity.ANY) {
            @Override
            protected boolean checkNumberOfParameters(int nArgs) {
                // RAND accepts either no arguments or a min and a max, and any other count fails
                // validation.
                return nArgs == 0 || nArgs == 2;
            }

            @Override
            public String apply(Expr[] args) throws SQLGenerationException {
                validateNumberOfParameters(args);
                if (args == null || args.length == 0) {
                    // With no arguments it draws from 0 to 1, and the 1::float bound makes UNIFORM
                    // return a float instead of an integer.
                    return "UNIFORM(0, 1::float, RANDOM())";
                } else if (args.length == 2) {
                    String min = toSQLNoBrackets(args[0]);
                    String max = toSQLWithBrackets(args[1]);
                    // UNIFORM's bounds are both inclusive, so subtracting one from max makes it
                    // exclusive. RAND(1, 10) generates UNIFORM(1, (10) - 1, RANDOM()), which draws
                    // integers from 1 to 9.
                    return String.format("UNIFORM(%1$s, %2$s - 1, RANDOM())", min, max);
                } else {
                    return super.apply(args);
                }
            }
        });

        addOperator(new Function(this, OperatorType.IS_BLANK, Arity.UNARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                // The expression is printed twice. TO_CHAR lets non-string values be compared with
                // the empty string, so both NULL and '' count as blank.
                return String.format("(%1$s IS NULL OR TO_CHAR(%1$s)='')", toSQLNoBrackets(args[0]));
            }
        });

        addOperator(new Function(this, OperatorType.IS_NON_BLANK, Arity.UNARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                return String.format("(NOT (%1$s IS NULL OR TO_CHAR(%1$s)=''))", toSQLNoBrackets(args[0]));
            }
        });

        addOperator(new SimpleBinaryFunction(OperatorType.STARTS_WITH, "STARTSWITH", false));
        addOperator(new SimpleBinaryFunction(OperatorType.ENDS_WITH, "ENDSWITH", false));
        addGenericFunction(OperatorType.NOW, "CURRENT_TIMESTAMP", Arity.NO_ARG);

        // CHARINDEX is 1-based and returns 0 when nothing is found, so subtracting one gives a
        // 0-based position and -1 for a miss. Finding b in abc gives 2 - 1 = 1. The first
        // CHARINDEX operand is coalesced to '' so a NULL there does not null the search.
        addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(CHARINDEX(COALESCE(", ", ''), ", ") - 1)", true));

        addOperator(new Function(this, OperatorType.ST_SIMPLIFY, Arity.BINARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String geometry = toSQLNoBrackets(args[0]);
                String toleranceDistance = toSQLNoBrackets(args[1]);
                // The input is converted to geography and simplified with the given tolerance, and
                // the result is returned as well-known text, not as a geography value.
                return String.format("ST_ASTEXT(ST_SIMPLIFY(TO_GEOGRAPHY(%s),%s))", geometry, toleranceDistance);
            }

        });

        addGenericFunction(OperatorType.REVERSE_STR, "REVERSE", Arity.UNARY);
        addOperator(new LikeEscapeOperator(OperatorType.CONTAINS, false, true));


        addOperator(new Function(this, OperatorType.ST_AREA, Arity.UNARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String geometry = toSQLNoBrackets(args[0]);
                return String.format("ST_AREA(TO_GEOGRAPHY(%s))", geometry);
            }

        });

        addOperator(new Function(this, OperatorType.ST_CENTROID, Arity.UNARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String geometry = toSQLNoBrackets(args[0]);
                return String.format("ST_CENTROID(TO_GEOGRAPHY(%s))", geometry);
            }
        });

        addOperator(new Function(this, OperatorType.ST_DISTANCE, Arity.BINARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String geometry1 = toSQLNoBrackets(args[0]);
                String geometry2 = toSQLNoBrackets(args[1]);
                return String.format("ST_DISTANCE(TO_GEOGRAPHY(%s), TO_GEOGRAPHY(%s))", geometry1, geometry2);
            }
        });

        addOperator(new Function(this, OperatorType.ST_LENGTH, Arity.UNARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String geometry = toSQLNoBrackets(args[0]);
                // Polygons and multipolygons, detected from the 7- or 12-character prefix of their
                // well-known text, measure their perimeter, while other shapes use ST_LENGTH. %<s
                // reuses the single geometry argument each time.
                return String.format("CASE WHEN (SUBSTRING(ST_ASTEXT(TO_GEOGRAPHY(%s)),1,12)='MULTIPOLYGON' "
                        + "OR SUBSTRING(ST_ASTEXT(TO_GEOGRAPHY(%<s)),1,7)='POLYGON') "
                        + "THEN ST_PERIMETER(TO_GEOGRAPHY(%<s)) ELSE ST_LENGTH(TO_GEOGRAPHY(%<s)) END",geometry);
            }
        });

        // Distance tests take two geometries and a distance. ST_BEYOND is the negation, written as
        // NOT ST_DWITHIN(a, b, d).
        addDistanceBasedOperator(OperatorType.ST_DWITHIN, "ST_DWITHIN");
        addDistanceBasedOperator(OperatorType.ST_BEYOND, "NOT ST_DWITHIN");

        addOperator(new Function(this, OperatorType.ST_EQUALS, Arity.BINARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                // Equality compares WKB bytes, and two NULLs count as equal. The whole is
                // bracketed, and AND binds tighter than OR, so this reads as equal-WKB OR (both
                // NULL).
                return MessageFormat.format("(ST_ASWKB({0}) = ST_ASWKB({1}) OR {0} IS NULL AND {1} IS NULL)",
                    toSQLNoBrackets(args[0]), toSQLNoBrackets(args[1]));
            }

        });

        // Each binary spatial predicate converts both operands with to_geography before calling
        // the Snowflake function.
        addGeometryBinaryOperator(OperatorType.ST_CONTAINS, "ST_CONTAINS");
        addGeometryBinaryOperator(OperatorType.ST_WITHIN, "ST_WITHIN");
        addGeometryBinaryOperator(OperatorType.ST_CROSSES, "ST_CROSSES");
        addGeometryBinaryOperator(OperatorType.ST_TOUCHES, "ST_TOUCHES");
        addGeometryBinaryOperator(OperatorType.ST_DISJOINT, "ST_DISJOINT");
        addGeometryBinaryOperator(OperatorType.ST_OVERLAPS, "ST_OVERLAPS");
        addGeometryBinaryOperator(OperatorType.ST_INTERSECTS, "ST_INTERSECTS");

        addOperator(new Function(this, OperatorType.PERCENTILE_CONT, Arity.BINARY) {
            @Override
            public String apply(Expr[] args) {
                // The percentile must be a constant that reads as a Double, since it is printed
                // into the SQL text: 0.9 gives PERCENTILE_CONT(0.9) WITHIN GROUP (ORDER BY col).
                final String column = toSQLNoBrackets(args[0]);
                final double percentile = getParamAs(args[1], Double.class);
                return "PERCENTILE_CONT(" + percentile + ") WITHIN GROUP (ORDER BY " + column +")";
            }
        });

        // CHAR maps to Snowflake's CHR.
        addGenericFunction(OperatorType.CHAR, "CHR", Arity.UNARY);
    }

    /**
     * Registers a three-argument operator that prints sqlFunction(a, b, d) with the operands as
     * given, without any to_geography conversion.
     */
    private void addDistanceBasedOperator(final OperatorType operator, final String sqlFunction){
        addOperator(new Function(this, operator, Arity.NARY){
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                return String.format("%s(%s, %s, %s)", sqlFunction, toSQLNoBrackets(args[0]), toSQLNoBrackets(args[1]), toSQLNoBrackets(args[2]));
            }
        });
    }
    /**
     * Registers a two-operand spatial predicate whose operands are each wrapped in to_geography.
     */
    private void addGeometryBinaryOperator(final OperatorType operator, final String sqlFunction) {
        addOperator(new Function(this, operator, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                return String.format("%s(to_geography(%s), to_geography(%s))", sqlFunction,  toSQLNoBrackets(args[0]), toSQLNoBrackets(args[1]));
            }
        });
    }

    /**
     * Counts whole seconds between two timestamps with DATEDIFF and divides by the unit's size in
     * seconds, truncating toward zero. Argument 0 is the end and argument 1 the start.
     */
    public class SecondsDiffFunction extends Function {
        private final int truncateBy;

        public SecondsDiffFunction(int truncateBy) {
            super(SnowflakeSQLDialect.this, OperatorType.DATEDIFF, Arity.NARY);
            this.truncateBy = truncateBy;
        }

        @Override
        public String apply(Expr[] args) {
            String end = toSQLNoBrackets(args[0]);
            String start = toSQLNoBrackets(args[1]);
            String secondsDiff = "DATEDIFF(SECOND, " + start + ", " + end + ")";
            // A divisor of 0 or less returns raw seconds. For DAY (86400), 90000 seconds gives
            // TRUNC(90000/86400) = 1, and for WEEK (604800), 1000000 seconds gives 1.
            if (truncateBy <= 0) return secondsDiff;
            else return "TRUNC(" + secondsDiff + "/" + truncateBy + ")";
        }
    }

    /**
     * Counts complete calendar months between two timestamps in UTC, optionally divided and
     * truncated into quarters (3) or years (12). A divisor of 0 returns the month count itself.
     */
    public class MonthsDiffFunction extends Function {
        private final int truncateBy;

        public MonthsDiffFunction(int truncateBy) {
            super(SnowflakeSQLDialect.this, OperatorType.DATEDIFF, Arity.NARY);
            this.truncateBy = truncateBy;
        }

        @Override
        public String apply(Expr[] args) {
            String end = toSQLNoBrackets(args[0]);
            String start = toSQLNoBrackets(args[1]);
            String monthDiff = generateMonthDiffStatement(start, end);
            // For YEAR, 25 complete months give TRUNC(25/12) = 2.
            if (truncateBy <= 0) return monthDiff;
            else return "TRUNC((" + monthDiff + ")/" + truncateBy + ")";
        }

        private String generateMonthDiffStatement(String start, String end) {

            String utcStart = atGmtTimezone(start);
            String utcEnd = atGmtTimezone(end);

            // DATEDIFF(MONTH) only counts month boundaries, so one month is taken off when the end
            // has not reached the start's day of month, or has reached the same day but an earlier
            // time of day. The check multiplies by the month count so it also works for negative
            // spans.
            String secondDiff = "DATEDIFF(SECOND, TO_TIME(" + utcStart + "), TO_TIME(" + utcEnd + "))";
            String dayDiff = datePartExpression(end, DatePart.DAY_OF_MONTH) + "-" + datePartExpression(start, DatePart.DAY_OF_MONTH);
            String monthDiff = "DATEDIFF(MONTH, " + utcStart + ", " + utcEnd + ")";

            // From the 31st of one month to the 1st of the next, the raw month count is 1 and the
            // day difference is -30. The product is below zero, so SIGN(1) is subtracted and the
            // result is 0. The same day one hour earlier gives a time difference of -3600 seconds
            // and also gives 0.
            return monthDiff + " - (CASE WHEN " +
                    "(" + dayDiff + ")*" + monthDiff + " < 0 OR " +
                    "(" + dayDiff + ") = 0 AND (" + secondDiff + ")*" + monthDiff + " < 0 " +
                    "THEN SIGN(" + monthDiff + ") " +
                    "ELSE 0 END)";
        }
    }

    /************** Extra *****************/

    @Override
    public String getLimitedQuery(String query, long size) {
        // Snowflake limits rows with a trailing LIMIT clause.
        return getLimitedQueryUsingLimit(query, size);
    }
    
    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // Lists the constructs in which a semicolon is not taken as a statement separator: line
        // comments, nested block comments, single-quoted and escaped string literals,
        // double-quoted identifiers and dollar-quoted literals.
        return new QuotedPortionFinderFactory[]{
            QuotedPortionFinders.SingleLineCommentFinder.META,
            QuotedPortionFinders.NestedMultiLineCommentFinder.META,
            QuotedPortionFinders.PostgresStringLiteralFinder.META,
            QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
            QuotedPortionFinders.EscapedStringLiteralFinder.META,
            QuotedPortionFinders.PostgresDollarQuotedLiteralFinder.META,
        };
    }

    @Override
    public boolean supportRetrieveTableRowCount() {
        return true;
    }

    @Override
    public DatasetRecordCount retrieveTableRowCount(SQLConnectionData connectionData, SQLConnectionWrapper conn,
            SQLTable sqlTable) throws SQLException {
        // Returns an exact count from the table's ROW_COUNT metadata without scanning it. Null is
        // returned when the query yields no result set or no row, for example for a view or a
        // missing table.
        try (PreparedStatement statement = prepareMetadataQuery(conn, sqlTable, "ROW_COUNT")) {
            if (statement.execute()) {

                try (ResultSet rs = statement.getResultSet()) {
                    if (rs.next()) {
                        return DatasetRecordCount.exact(rs.getLong(1));
                    }
                }
            }
        }
        return null;
    }

    @Override
    public @NonNull Timestamp retrieveLastModifiedTime(AuthCtx authCtx, SQLConnectionData connectionData,
                                                SQLConnectionWrapper conn, SQLTable sqlTable)
            throws LastModifiedTimeRetrievalException {
        // Every failure is turned into a LastModifiedTimeRetrievalException: an empty result, a
        // null timestamp, a query without a result set and any SQLException. So the method never
        // returns null.
        try {
            try (PreparedStatement statement = prepareMetadataQuery(conn, sqlTable, "LAST_ALTERED")) {
                if (statement.execute()) {
                    try (ResultSet rs = statement.getResultSet()) {
                        if (!rs.next()) {
                            throw new LastModifiedTimeRetrievalException("result set is empty");
                        }
                        Timestamp timestamp = rs.getTimestamp(1);
                        if (timestamp != null) {
                            return timestamp;
                        }
                        throw new LastModifiedTimeRetrievalException("timestamp is null");
                    }
                } else {
                    throw new LastModifiedTimeRetrievalException("execution returned false");
                }
            }
        } catch (SQLException e) {
            throw new LastModifiedTimeRetrievalException("unexpected SQL error", e);
        }
    }

    /**
     * Builds and returns an open statement that the caller must close. Both callers do so with
     * try-with-resources. metadataName is placed into the SQL text as is and is only passed
     * constant column names.
     */
    private PreparedStatement prepareMetadataQuery(
            SQLConnectionWrapper conn,
            SQLTable sqlTable,
            String metadataName) throws SQLException {
        boolean hasCatalogArg = StringUtils.isNotBlank(sqlTable.getCatalog());
        boolean hasSchemaArg = StringUtils.isNotBlank(sqlTable.getSchemaNullIfBlank());
        // When a catalog is given, the connection's current database is switched first. This
        // change stays on the connection after the method returns.
        if (hasCatalogArg) {
            try (Statement statement = conn.createStatement()) {
                statement.execute("USE DATABASE " + quoteIdentifier(sqlTable.getCatalog()));
            }
        }
        // Blank catalog or schema parts fall back to the session's current_database() and
        // current_schema(). Only given parts become placeholders.
        String query = String.format("SELECT %s FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE'"
                        + " AND TABLE_CATALOG=%s AND TABLE_SCHEMA=%s AND TABLE_NAME=?;",
                metadataName,
                hasCatalogArg ? "?" : "current_database()",
                hasSchemaArg ? "?" : "current_schema()");
        PreparedStatement statement = conn.prepareStatement(query);
        // Placeholders are numbered in the order they appear, so with no catalog but a schema, the
        // schema binds at 1 and the table at 2.
        int argIndex = 1;
        if (hasCatalogArg) {
            statement.setString(argIndex++, sqlTable.getCatalog());
        }
        if (hasSchemaArg) {
            statement.setString(argIndex++, sqlTable.getSchemaNullIfBlank());
        }
        statement.setString(argIndex, sqlTable.getTable());
        return statement;
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        // Only the timestamp and timestampntz type names count as zone-less, and the precision is
        // not used.
        return sqlTypeName.equalsIgnoreCase("timestamp")
                || sqlTypeName.equalsIgnoreCase("timestampntz");
    }

    /************** FOR IN DSS USE ****************/

    @Override
    public int getIdentifiersMaxLength() {
        return 255;
    }

    @Override
    public boolean supportsIndexing() {
        return false;
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    @Override
    public String getQuotedTableFullName(String catalog, String schema, String table) {
        // Blank parts are left out: a table alone gives "T" and a schema gives "S"."T". With a
        // catalog but a blank schema, the schema slot stays empty and gives "C".."T".
        if (StringUtils.isBlank(catalog)) {
            if (StringUtils.isBlank(schema)) {
                return quoteIdentifier(table);
            }
            return quoteIdentifier(schema) + "." + quoteIdentifier(table);
        }
        String quotedSchema = StringUtils.isBlank(schema) ? "" : quoteIdentifier(schema);
        return quoteIdentifier(catalog) + "." + quotedSchema + "." + quoteIdentifier(table);
    }

    @Override
    public String getId() {
        return "Snowflake";
    }

    @Override
    protected boolean supportsCreateOrReplace() {
        return true;
    }

    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset,
                                            InfoMessages messages, boolean ifNotExist) {
        // Adds a table COMMENT clause to the parent's CREATE statement when getTableCommentClause
        // returns one.
        String defaultQuery = super.generateTableStatementSQL(connection, dataset, messages, ifNotExist);
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        String tableCommentClause = getTableCommentClause(connection, config, dataset);
        if (tableCommentClause != null) {
            return defaultQuery + tableCommentClause;
        }
        return defaultQuery;
    }

    @Override
    public String getCreateOrReplaceTableStatementSQL(AbstractSQLConnection connection, Dataset dataset) {
        AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE OR REPLACE TABLE "
                + getQuotedTableFullName(config.catalog, config.schema, config.table) + " (\n");
        sb.append(getCreateTableFieldsSQL(connection, dataset));

        // COPY GRANTS keeps the access grants of the table being replaced on the new table.
        sb.append("\n) COPY GRANTS");

        String tableCommentClause = getTableCommentClause(connection, config, dataset);
        if (tableCommentClause != null) {
            sb.append(tableCommentClause);
        }

        return sb.toString();
    }

    @VisibleForTesting
    String getCreateFieldsForTemporaryTableSQL(Dataset dataset,
            Schema temporaryTableSchema, boolean changeDate) {
        Preconditions.checkNotNull(dataset, "dataset");

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Columns are joined by commas, each on its own tab-indented line. Timestamp columns whose
        // originalType is date_day become date, date_milli and date_micro become timestampntz, and
        // with changeDate any other timestamp becomes varchar(32). Everything else uses the normal
        // mapping.
        for (SchemaColumn col : temporaryTableSchema.getColumns()) {
            if (!first)
                sb.append(",");

            if (col.getType().isTimestamp() && "date_day".equals(col.originalType)) {
                sb.append("\t" + quoteIdentifier(col.getName()) + " date");
            } else if (col.getType().isTimestamp() && "date_milli".equals(col.originalType)) {
                sb.append("\t" + quoteIdentifier(col.getName()) + " timestampntz");
            } else if (col.getType().isTimestamp() && "date_micro".equals(col.originalType)) {
                sb.append("\t" + quoteIdentifier(col.getName()) + " timestampntz");
            } else if (changeDate && col.getType().isTimestamp()) {
                sb.append("\t" + quoteIdentifier(col.getName()) + " varchar(32)");
            } else {
                sb.append("\t" + quoteIdentifier(col.getName()) + " " + getSQLType(col, dataset).sqlDecl);
            }
            sb.append("\n");
            first = false;
        }
        return sb.toString();
    }

    public String generateTempTableStatementSQL(String tempTableName, Dataset outputDataset, Schema temporaryTableSchema,
                                                boolean changeDate) {
        AbstractSQLConfig config = outputDataset.getParamsAs(AbstractSQLConfig.class).getResolved(outputDataset.getProjectKey());
        // The temporary table is created in the output dataset's catalog and schema, under the
        // given name.
        return "CREATE TEMPORARY TABLE " + getQuotedTableFullName(config.catalog, config.schema, tempTableName) + " (\n"
                + getCreateFieldsForTemporaryTableSQL(outputDataset, temporaryTableSchema, changeDate) + ")";
    }

    @Override
    public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        switch (part.type) {
        case WEEK:
        case WEEKYEAR:
            throw new IllegalArgumentException("Formatting to week is not available");
        case DAYOFYEAR:
            throw new IllegalArgumentException("Formatting to day of year is not available");
        case DAYOFWEEK:
            // Only the short textual day name is available, as DY. Numeric or full day names
            // throw.
            if (!part.numeric && part.shortened) {
                return "DY";
            } else {
                throw new IllegalArgumentException("Formatting to day of week is not available");
            }
        case MILLISECOND:
            return "FF";
        case TIMEZONE:
            // Only numeric offsets can be expressed, as TZH:TZM. Named zones throw.
            if (part.numeric) {
                return "TZH:TZM";
            } else {
                throw new IllegalArgumentException("No timezone in snowflake formats (only +/-HH:mm timezones)");
            }
        case MONTH:
            // Numeric months become MM. Textual months become MON, except that formatting a full
            // month name throws, since only parsing accepts it.
            if (part.numeric) {
                return "MM";
            } else if (!forParsing && !part.shortened) {
                throw new IllegalArgumentException("Cannot format long month names");
            } else {
                return "MON";
            }
        case TEXT:
            // matches() needs the whole text to be a single letter, digit or double quote, so a
            // lone T becomes "T" and stays literal. Longer text, such as a separator run, is
            // passed through unchanged.
            final Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"]");
            if (toEscape.matcher(part.text).matches()) {
                return "\"" + part.text.replace("\"", "\\\\\"") + "\"";
            } else {
                return part.text;
            }
        default:
            return super.toDateFormatPart(part, forParsing, hasIsoDatePart);
        }
    }

    @Override
    public SQLCapability canFormatDatePart(FormatPatternPart part, boolean forParsing) {
        // Reports the date pattern parts that Snowflake cannot handle before any conversion is
        // tried. This covers most cases in which toDateFormatPart throws, plus clock hours.
        if (part.type == FormatPatternPartType.TIMEZONE && !part.numeric) {
            return SQLCapability.nok("Cannot handle textual timezones");
        } else if (part.type == FormatPatternPartType.CLOCKHOUR || part.type == FormatPatternPartType.CLOCKHOUROFHALFDAY) {
            return SQLCapability.nok("Cannot handle clock hour");
        } else if (part.type == FormatPatternPartType.DAYOFYEAR) {
            return SQLCapability.nok("Cannot handle day of year");
        } else if (part.type == FormatPatternPartType.DAYOFWEEK && (part.numeric || !part.shortened)) {
            return SQLCapability.nok("Cannot handle numeric or abbreviated day of week");
        } else if (part.type == FormatPatternPartType.MONTH && !forParsing && !part.numeric && !part.shortened) {
            return SQLCapability.nok("Cannot format to full month name");
        } else if (part.type == FormatPatternPartType.WEEK || part.type == FormatPatternPartType.WEEKYEAR) {
            return SQLCapability.nok("Cannot handle week/year pairs");
        } else {
            return SQLCapability.ok();
        }
    }
    
    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        // The @ escape makes the underscore literal, so only views whose names start with DSSVIEW_
        // match, optionally limited to one schema.
        return "SELECT table_schema, table_name, table_catalog FROM INFORMATION_SCHEMA.VIEWS WHERE table_name LIKE 'DSSVIEW@_%' ESCAPE '@'"+
                   getSchemaConditionForListingViews(schema, "table_schema", "");
    }

    @Override
    public DefaultUnquotedCase getDefaultUnquotedCaseForTables() {
        // Unquoted table names are folded to upper case.
        return DefaultUnquotedCase.UPPER;
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        // Starts from the parent's abilities and overrides a few entries. Concatenation, distinct
        // concatenation and mode are marked as not usable as window functions.
        abilities.put(SQLAggregateType.MEDIAN, new SQLAggregateAbility(false, false, true, false));
        abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.FIRST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        abilities.put(SQLAggregateType.LAST_NOTNULL, new SQLAggregateAbility(true, true, true, true));
        return abilities;
    }

    @Override
    public boolean canCastDSSFormatToTemporal() {
        return true;
    }

    //////////////////////////////////////////////////
    /// Sample
    //////////////////////////////////////////////////

    @Override
    public RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingMethod samplingMethod, Long seed) {
        // Ratio sampling, and fixed-count sampling without a seed, go into the FROM clause as
        // SAMPLE. A seeded fixed count is placed in ORDER BY with a LIMIT instead, matching the
        // RANDOM(seed) text produced by getRandomSampleClause.
        if (samplingMethod == SamplingMethod.RANDOM_FIXED_RATIO) {
            return RandomSampleClauseLocation.FROM;
        } else if (samplingMethod == SamplingMethod.RANDOM_FIXED_NB_EXACT || samplingMethod == SamplingMethod.RANDOM_FIXED_NB) {
            return seed == null ? RandomSampleClauseLocation.FROM : RandomSampleClauseLocation.ORDER_BY_AND_LIMIT;
        } else {
            return RandomSampleClauseLocation.NOT_SUPPORTED;
        }
    };

    @Override
    public String getRandomSampleClause(SampleClause sample) {
        final StringBuilder sb = new StringBuilder();
        switch (sample.samplingMethod) {
            case RANDOM_FIXED_NB_EXACT:
            case RANDOM_FIXED_NB:
                if (sample.seed == null) {
                    // Without a seed a fixed count becomes SAMPLE (n ROWS). With a seed the clause
                    // is only the ordering key RANDOM(seed), and the row limit comes from the
                    // LIMIT at the ORDER_BY_AND_LIMIT location.
                    sb.append("SAMPLE (").append(sample.rows).append(" ROWS)");
                } else {
                    sb.append("RANDOM(").append(sample.seed).append(")");
                }
                break;
            case RANDOM_FIXED_RATIO:
                // The ratio is turned into a percentage: 0.1 gives SAMPLE (10.0), and with seed 42
                // it gives SAMPLE (10.0) SEED (42).
                sb.append("SAMPLE (").append(sample.ratio.doubleValue() * 100).append(")");
                if (sample.seed != null) {
                    sb.append(" SEED (").append(sample.seed).append(")");
                }
                break;
            default:
                throw new UnsupportedOperationException(sample.samplingMethod + " sampling is not available for Snowflake");
        }
        return sb.toString();
    }

    @Override
    public UpsertWriter getUpsertWriter() {
        return new MergeIntoUpsertWriter(this, false, false, false, false);
    }

    @Override
    public UpdateSelectWriter getUpdateSelectWriter() {
        return new UpdateFromUpdateSelectWriter(this, false, false);
    }

    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        return new RegularTableLikeMaterializedTemporaryTableWriter(this, true, false);
    }

    @Override
    public SQLTable getSafeRandomTemporaryTableName(InputTable input, String catalog, String schema, String prefix, String suffix) {
        // The input table is not used. The name is a random name built from the prefix, followed
        // by the suffix, in the given catalog and schema.
        return new SQLTable(catalog, schema, getSafeRandomTemporaryTableName(prefix) + suffix);
    }

    @Override
    public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
        // IF EXISTS lets the comment statement run even when the table is missing. The description
        // is truncated to the table comment limit before quoting.
        return "COMMENT IF EXISTS ON TABLE "
                + getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name)
                + " IS "
                + quoteDescriptionOrEmpty(truncateDescription(description, tableKey.name, true));
    }

    @Override
    public String generateColumnCommentStatementQuery(DatabaseObjectKey tableKey, SchemaColumn column) {
        // The column's own comment is truncated to the column comment limit, and the statement
        // ends with a semicolon.
        return  "COMMENT IF EXISTS ON COLUMN "
                + getQuotedColumnFullName(tableKey.catalog, tableKey.schema, tableKey.name, column.getName())
                + " IS "
                + quoteDescriptionOrEmpty(truncateDescription(column.comment, column.getName(), false))
                + ";";
    }

    @Override
    public boolean supportsWriteSQLComment() {
        return true;
    }

    @Override
    public boolean supportsCommentsInCreateTableStatement() {
        return true;
    }

    private String getTableCommentClause(AbstractSQLConnection connection, AbstractSQLConfig config, Dataset dataset) {
        // Returns a COMMENT= clause only when writing descriptions is enabled for the connection
        // and the dataset has a non-empty description. Otherwise it returns null, and both callers
        // then skip the clause.
        if (config.hasWriteDatasetDescriptionAsSQLCommentEnabled(connection)
                && dataset.getModel() != null
                && !StringUtils.isEmpty(dataset.getModel().description)) {
            return String.format("\n  COMMENT=%s",
                    quoteString(truncateDescription(dataset.getModel().description, dataset.getName(), true)));
        }
        return null;
    }

    @Override
    public int getMaxTableCommentLengthInChars() {
        // Both comment limits reuse the maximum varchar length.
        return getMaxPossibleVarcharLen();
    }

    @Override
    public int getMaxColumnCommentLengthInChars() {
        return getMaxPossibleVarcharLen();
    }

    /**
     * Used by cast to trace each conversion it generates.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.dialect.snowflake");
}
