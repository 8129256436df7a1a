/*
 * Adapts the generic SQL dialect to SQL Server. It maps DSS column types to SQL Server column
 * types and back, reads datetimeoffset values, and supplies SQL Server forms for row limits,
 * temporary tables, date parts, truncation, upserts and identifier limits. initOperators first
 * runs the parent's registration, then adds SQL Server entries and finally removes REGEXP_REPLACE;
 * each entry's apply method turns already-parsed argument expressions into a T-SQL fragment. Two
 * static tables are filled once at class load and only read afterwards. The
 * Joda-pattern-to-CONVERT-style map backs toDateFormat and canFormatDate, and the datepart
 * whitelist guards DATEDIFF and DATEADD.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SQLServerSQLDialect extends GenericSQLDialect {
    /**
     * Maps a Joda date pattern to the numeric style code passed as the third argument of CONVERT.
     * Lookups are exact string matches, so "MM/dd/yyyy" resolves to "101", while a variant such as
     * "M/d/yyyy" is absent and is rejected by toDateFormat. Most pairs differ only in year width:
     * the two-digit-year pattern gets the small code and the four-digit one the same code plus
     * 100, as with "MM/dd/yy" to "1".
     */
    private static final Map<String, String> dateStyles = Maps.newHashMap();
    /**
     * Lower-case datepart names accepted as the unit argument of the DATEDIFF and DATEADD
     * operators. Callers compare unit.toLowerCase() against this set, so "Day" is accepted too,
     * and the original spelling is what ends up in the SQL.
     */
    private static final Set<String> UNITS; 
    /**
     * Equal to Long.MAX_VALUE, the upper bound of SQL Server bigint.
     */
    public static final long BIG_INT_MAX_VALUE = 9223372036854775807L;
    /**
     * Receives the daylight-saving warnings that the timezone-converting operators emit each time
     * they render SQL.
     */
    private static final Logger logger = Logger.getLogger("dku.sql.sqlserver");
    static {
        // Style codes must stay strings because they are concatenated straight into CONVERT(...)
        // calls by the PARSE, TRY_PARSE and FORMAT operators.
        dateStyles.put("MMMM dd yy KK:mma", "0");
        dateStyles.put("MMMM dd yyyy KK:mma", "100");
        dateStyles.put("MM/dd/yy", "1");
        dateStyles.put("MM/dd/yyyy", "101");
        dateStyles.put("yy.MM.dd", "2");
        dateStyles.put("yyyy.MM.dd", "102");
        dateStyles.put("dd/MM/yy", "3");
        dateStyles.put("dd/MM/yyyy", "103");
        dateStyles.put("dd.MM.yy", "4");
        dateStyles.put("dd.MM.yyyy", "104");
        dateStyles.put("dd-MM-yy", "5");
        dateStyles.put("dd-MM-yyyy", "105");
        dateStyles.put("dd MMM yy", "6");
        dateStyles.put("dd MMM yyyy", "106");
        dateStyles.put("MMM dd, yy", "7");
        dateStyles.put("MMM dd, yyyy", "107");
        dateStyles.put("HH:mm:ss", "8");
        dateStyles.put("MMMM dd yy KK:mm:ss:SSSa", "9");
        dateStyles.put("MMMM dd yyyy KK:mm:ss:SSSa", "109");
        dateStyles.put("MM-dd-yy", "10");
        dateStyles.put("MM-dd-yyyy", "110");
        dateStyles.put("yy/MM/dd", "11");
        dateStyles.put("yyyy/MM/dd", "111");
        dateStyles.put("yyMMdd", "12");
        dateStyles.put("yyyyMMdd", "112");
        dateStyles.put("dd MMM yy HH:mm:ss:SSS", "13");
        dateStyles.put("dd MMM yyyy HH:mm:ss:SSS", "113");
        dateStyles.put("HH:mm:ss:SSS", "14");
        dateStyles.put("yy-MM-dd HH:mm:ss", "20");
        dateStyles.put("yyyy-MM-dd HH:mm:ss", "120");
        dateStyles.put("yy-MM-dd HH:mm:ss.SSS", "21");
        dateStyles.put("yyyy-MM-dd HH:mm:ss.SSS", "121");
        dateStyles.put("yyyy-MM-dd'T'HH:mm:ss.SSS", "126");
        dateStyles.put("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "127");
        dateStyles.put("dd MMMM yyyy KK:mm:ss:SSSa", "130");
        dateStyles.put("dd/MM/yyyy KK:mm:ss:SSSa", "131");
    }
    static {
        // Plain HashSet filled in a static block. It is never modified afterwards, so concurrent
        // reads during query building see a stable set.
        UNITS = new HashSet<String>();
    	UNITS.add("year");
    	UNITS.add("quarter");
    	UNITS.add("month");
    	UNITS.add("dayofyear");
    	UNITS.add("week");
    	UNITS.add("day");
    	UNITS.add("hour");
    	UNITS.add("minute");
    	UNITS.add("second");
    	UNITS.add("millisecond");
    	UNITS.add("microsecond");
    	UNITS.add("nanosecond");
    }

    /**
     * Returns false, so infinite and NaN doubles are not written as such to SQL Server columns.
     */
    @Override
    protected boolean canWriteInfinityOrNaN() {
        return false;
    }

    @Override
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

    @Override
    public boolean integerAggregateCanOverflow() {
        return true;
    }
    
    @Override
    public String cleanupColumnName(String columnName) {
        return columnName; // no need to mangle the column name for sql server
    }
    
    /**
     * Builds the column definition used when DSS writes a table. Each mapping holds the DSS type,
     * the JDBC type code and the SQL type text, followed by further JDBC type codes. STRING length
     * is chosen in two steps: a max length from 1 to 4000 is used as is, so 255 gives
     * "nvarchar(255)". Anything else, such as 0 or 5000, falls back to getMaxPossibleVarcharLen();
     * that returns -1 here, which yields "nvarchar(max)".
     */
    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        switch (schemaColumn.getType()) {
        // SQL Server tinyint is unsigned (0 to 255), so a signed tinyint is stored as smallint to
        // keep negative values.
        case TINYINT:
            return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint");
        case SMALLINT:
            return new DSSTypeSQLMapping(Type.SMALLINT, Types.SMALLINT, "smallint");
        case INT:
            return new DSSTypeSQLMapping(Type.INT, Types.INTEGER, "int");
        case BIGINT:
            return new DSSTypeSQLMapping(Type.BIGINT, Types.BIGINT, "bigint", Types.NUMERIC);
        case FLOAT:
            // In SQL Server "real" is the 4-byte float, while "float" (used for DOUBLE below) is
            // the 8-byte one.
            return new DSSTypeSQLMapping(Type.FLOAT, Types.REAL, "real", Types.FLOAT);
        case DOUBLE:
            return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "float", Types.REAL, Types.NUMERIC, Types.DECIMAL);
        case STRING:
            return new DSSTypeSQLMapping(Type.STRING, Types.NVARCHAR, "nvarchar(" + ((1 <= schemaColumn.getMaxLength() && schemaColumn.getMaxLength() <= 4000) ? schemaColumn.getMaxLength() : (getMaxPossibleVarcharLen() < 0) ? "max" : getMaxPossibleVarcharLen()) + ")", Types.ARRAY, Types.OTHER, Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.DATE, Types.TIMESTAMP, Types.TIME);
        case BOOLEAN:
            return new DSSTypeSQLMapping(Type.BOOLEAN, Types.BIT, "bit", Types.BOOLEAN);
        case DATE:
            // DATE carries a timezone, so it is stored as datetimeoffset; DATETIMENOTZ uses
            // datetime2 and DATEONLY uses date.
            return new DSSTypeSQLMapping(Type.DATE, microsoft.sql.Types.DATETIMEOFFSET, "datetimeoffset", Types.DATE, Types.TIMESTAMP);
        case DATEONLY:
            return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP, microsoft.sql.Types.DATETIMEOFFSET);
        case DATETIMENOTZ:
            return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "datetime2", Types.DATE, microsoft.sql.Types.DATETIMEOFFSET);
        // These types have no SQL Server column form, and the handler is expected to throw with
        // the column and dataset in the message.
        case GEOMETRY:
        case GEOPOINT:
        case MAP:
        case ARRAY:
        case OBJECT:
            throwUnhandledColumnType(schemaColumn, dataset);
        }
        // Reached only if a type falls through the switch without returning. It also gives the
        // method the terminating statement that the Java compiler requires after the switch.
        throw new Error("unreachable");
    }
    
    /**
     * NUMERIC and DECIMAL columns are typed by scale alone. Scale 0 (for example decimal(18,0))
     * reads as BIGINT, and any other scale (for example decimal(10,2)) reads as DOUBLE. Every
     * other JDBC type is resolved by the parent dialect.
     */
    @Override
    public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale, AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode, AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
        if (sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
            return new SchemaColumn(name, (sqlScale == 0) ? Type.BIGINT : Type.DOUBLE);
        } else {
            return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
        }
    }
    
    /**
     * SQL Server has no boolean literal, so booleans are written as bit values 1 and 0, and null
     * becomes the NULL keyword.
     */
    @Override
    public String booleanRepr(Boolean b) {
        if (b == null) return "NULL";
        return b ? "1" : "0";
    }

    /**
     * Date literals are produced by casting the quoted string through this dialect's cast. The
     * STRING-to-temporal conversion is therefore chosen in one place for all three temporal kinds.
     */
    @Override
    public String quoteDate(String str) {
        return cast(quoteString(str), Type.STRING, Type.DATE, -1);
    }
    
    @Override
    public String quoteDateOnly(String str) {
        return cast(quoteString(str), Type.STRING, Type.DATEONLY, -1);
    }
    
    @Override
    public String quoteDatetimeNoTz(String str) {
        return cast(quoteString(str), Type.STRING, Type.DATETIMENOTZ, -1);
    }

    @Override
    public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
        switch (dssType) {
        default: 
            super.fill(ps, dssType, colIdx, dssStrVal);
            break;
        }
    }

    /**
     * SQL Server's datetimeoffset has a driver-specific type code, so it is read here instead of
     * by the parent. The timestamp is fetched against a UTC calendar and rendered as an ISO
     * string; a SQL NULL yields a Java null.
     */
    @Override
    public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
        switch (sqlType) {
        case microsoft.sql.Types.DATETIMEOFFSET: 
            // Must run before utcCalendar.get() so that the thread-local calendar exists for the
            // current thread.
            ensureThreadLocalsAreHere();
            Timestamp ts = rs.getTimestamp(colIdx, utcCalendar.get());
            return (ts == null) ? null : DKUtils.isoFormatReadableByDateFormat(ts.getTime());
        default: 
            return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate, assumedTz);
        }
    }
    
    @Override
    public boolean isCatalogAware() {
        return true;
    }

    @Override
    public boolean needsDoubleNormalization() {
        return false;
    }

    @Override
    public boolean hasCaseInsensitiveComparisons() {
        return true;
    }
    
    /**
     * With ifNotExist set, the parent's CREATE statement is prefixed with an OBJECT_ID check ('U'
     * selects user tables), so the table is created only when absent. The parent is always called
     * with false so that it does not add its own existence guard on top.
     */
    @Override
    public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessage.InfoMessages messages, boolean ifNotExist) {
        if (ifNotExist) {
            // The resolved config supplies catalog, schema and table with project variables
            // substituted, which is needed before the name is placed inside the N'...' literal.
            AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey()); // So that $projectKey is replaced by its actual value.
            String query = "IF OBJECT_ID(N'" + getQuotedTableFullName(config.catalog, config.schema, config.table) + "', N'U') IS NULL\n";
            return query + super.generateTableStatementSQL(connection, dataset, messages, false);
        } else
            return super.generateTableStatementSQL(connection, dataset, messages, false);
    }
    
    /**
     * Adds TOP(size) right after a leading SELECT unless the query already has ALL, DISTINCT or
     * TOP after SELECT. For "SELECT a FROM t" with size 10 the result is "select top(10)  a FROM
     * t" (the original space after SELECT is kept). Queries that do not start with select, such as
     * WITH ... SELECT, are returned trimmed but otherwise unchanged.
     */
    @Override
    public String getLimitedQuery(String query, long size) {
        query = query.trim();
        // The check runs on a lower-cased copy in which characters outside the class become
        // spaces. "SELECT\nTOP 5 x" thus turns into "select top 5 x" and matches, so line breaks
        // and tabs between keywords are still detected.
        if (Pattern.compile("select +(all|distinct|top) ").matcher(query.toLowerCase().replaceAll("[^A-z0-9-_\\.]", " ")).find()) {
            return query; // We got a top already. don't add anything!
        } if (query.toLowerCase().startsWith("select"))
            return "select top(" + size + ") " + query.substring("select".length());
        else
            return query;
    }
    
    @Override
    public LimitMethod getLimitMethod() {
        return LimitMethod.TOP;
    }
    
    @Override
    public String limitQueryUsingWhere(long size) {
        throw new IllegalArgumentException("SQL dialect doe not support limits in WHERE clause");
    }

    /**
     * SQL Server treats a table name beginning with "#" as a session-local temporary table, so the
     * prefix is applied before the random suffix is generated.
     */
    @Override
    public String getSafeRandomTemporaryTableName(String prefix) {
        return com.daltetra.dip.pivot.backend.sql.utils.QueryUtils.safeRandomIdentifier("#" + prefix);
    }

    /**
     * Precondition, checked only when assertions are enabled: the name carries the "#" prefix.
     * That prefix is what makes a plain CREATE TABLE temporary on SQL Server.
     */
    @Override
    public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
        assert table.getTable().startsWith("#");
        return "CREATE TABLE " + getQuotedTableFullName(table) + " (" + columnListExpr + ")";
        // NOT SUPPORTED: TEMPORARY TABLE
    }
    
    /**
     * SQL Server has no CREATE TABLE AS, so SELECT ... INTO is used, which creates the "#" table
     * from the subquery's columns. The derived table needs the alias "tmp" because SQL Server
     * rejects an unaliased subquery in FROM.
     */
    @Override
    public String[] createTemporaryTableAs(SQLUtils.SQLTable table, String selectExpr) {
        assert table.getTable().startsWith("#");
        return new String[] { "SELECT * INTO " + getQuotedTableFullName(table) + " FROM (" + selectExpr + ") tmp" };
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false; // Not in SQL server
    }

    /**
     * Lets the LIKE-based operators append an ESCAPE clause; the CONTAINS, STARTS_WITH and
     * ENDS_WITH registrations read this value when they are built.
     */
    protected boolean supportEscapeKeywordAfterLikeOperator() {
        return true;
    }
    
    /**
     * If a field is bigger than supported (4000 for SQL server) then it's easy to map it to varchar(max)
     */
    @Override
    public int getMaxPossibleVarcharLen() {
        // The -1 is what getSQLType tests for to emit nvarchar(max) for long or unbounded strings.
        return -1;
    }
    
    /**
     * Runs the parent's registration first, then adds SQL Server entries on top of it. Each apply
     * method receives argument expressions and renders them with toSQLNoBrackets or
     * toSQLWithBracketsIfNeeded. Unit and format arguments are read with getParamAs as Java values
     * and are not rendered as SQL.
     */
    @Override
    protected void initOperators() {
        super.initOperators();
        // COUNT_BIG returns bigint, whereas COUNT returns int and can overflow on large tables.
        addGenericFunction(QueryUtils.OperatorType.COUNT, "COUNT_BIG", Arity.UNARY);
        // A predicate cannot be selected as a column in SQL Server, so it is wrapped in CASE and
        // converted to BIT. "a > 1" becomes CONVERT(BIT, CASE WHEN a > 1 THEN 1 ELSE 0 END).
        addOperator(new Function(this, QueryUtils.OperatorType.CAST_BOOL_TO_COLUMN, "CAST", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                final String ret = toSQLNoBrackets(args[0]);
                
                return String.format("CONVERT(BIT, CASE WHEN %s THEN 1 ELSE 0 END)", ret);
            }
        });
        
        // Each hash is rendered as lower-case hex text through HASHBYTES; see hashingOperator for
        // the string built.
        addOperator(hashingOperator(QueryUtils.OperatorType.SHA256, "SHA2_256"));
        addOperator(hashingOperator(QueryUtils.OperatorType.SHA512, "SHA2_512"));
        addOperator(hashingOperator(QueryUtils.OperatorType.MD5, "MD5"));
        
        
        // SQL Server names the sample and population statistics STDEV/STDEVP and VAR/VARP.
        addGenericFunction(QueryUtils.OperatorType.STDDEV_SAMP, "STDEV", Arity.UNARY);
        addGenericFunction(QueryUtils.OperatorType.STDDEV_POP, "STDEVP", Arity.UNARY);
        addGenericFunction(QueryUtils.OperatorType.VARIANCE_SAMP, "VAR", Arity.UNARY);
        addGenericFunction(QueryUtils.OperatorType.VARIANCE_POP, "VARP", Arity.UNARY);
        
        addGenericFunction(QueryUtils.OperatorType.CEIL, "CEILING", Arity.UNARY);
        addGenericFunction(QueryUtils.OperatorType.LN, "LOG", Arity.UNARY); // Yes, logarithm base e is called LOG in SQL server
        addGenericFunction(QueryUtils.OperatorType.LENGTH, "LEN", Arity.UNARY);
        
        // ROW_NUMBER requires an ORDER BY, and ordering by the constant subquery (SELECT 1)
        // satisfies that without imposing a real order. The numbers are therefore unique within
        // the result but not tied to any column.
        addOperator(new Function(this, QueryUtils.OperatorType.UNIQUE_ID, Arity.NO_ARG) {
            @Override
            public String apply(Expr[] args) {
                // Sql Server doesn't support unique id over (but it knows about it in the case
                // of insertion if the table has an id column...
                return "ROW_NUMBER() OVER (ORDER BY (SELECT 1))";
            }
        });
        
        // Trims both ends by nesting LTRIM and RTRIM.
        addOperator(new Function(this, QueryUtils.OperatorType.TRIM, Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                return "LTRIM(RTRIM(" + toSQLNoBrackets(args[0]) + "))";
            }
        });
        
        // Emulated with one nested REPLACE per character pair, applied left to right. For from
        // "ab" and to "xy" the result is REPLACE(REPLACE(col, 'a', 'x'), 'b', 'y'). Pairs run only
        // up to the shorter string, so from "abc" with to "x" replaces only 'a'.
        addOperator(new Function(this, QueryUtils.OperatorType.TRANSLATE, Arity.NARY) {
            private String replace(String str, String x, String y) {
                return "REPLACE(" + str +  ", " + quoteString(x) + ", " + quoteString(y) + ")";
            }
            
            // Only the exact three-argument form (input, from, to) is accepted.
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs == 3;
            }
            
            @Override
            public String apply(Expr[] args) {
                String ret = toSQLNoBrackets(args[0]);
                final String from = getParamAs(args[1], String.class);
                final String to = getParamAs(args[2], String.class);
                // Because each REPLACE works on the output of the previous one, a character
                // produced by an earlier pair can be replaced again by a later pair.
                for (int i = 0; i < from.length() && i < to.length(); i++) {
                    ret = replace(ret, from.substring(i, i + 1), to.substring(i, i + 1));
                }
                return ret;
            }
        });
        
        // SYSDATETIMEOFFSET returns the current time with its offset, matching the datetimeoffset
        // storage used for DATE.
        addGenericFunction(QueryUtils.OperatorType.NOW, "SYSDATETIMEOFFSET", Arity.NO_ARG);
        
        // Custom datekey semantics on sqlserver: client has to provide unit
        addOperator(new Function(this, QueryUtils.OperatorType.DATEDIFF, Arity.NARY) {
            // Arguments arrive as (end, start, unit) and are emitted as DATEDIFF(unit, start,
            // end), so the result is end minus start counted in the given unit.
            @Override
            public String apply(Expr[] args) {
                final String end = toSQLNoBrackets(args[0]);
                final String start = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                // The unit is spliced into the SQL unquoted, so only names in UNITS pass. Anything
                // else, for example "days", throws IllegalArgumentException before any SQL is
                // produced.
                if (!(UNITS.contains(unit.toLowerCase()))) {
                    throw new IllegalArgumentException(String.format("Unknown datepart: '%s' for DATEDIFF", unit));
                }
                return String.format("DATEDIFF(%s, %s, %s)", unit, start, end);
            }
        });
        
        // Arguments are (value, amount, unit) and are reordered to DATEADD(unit, amount, value);
        // the unit goes through the same UNITS check as DATEDIFF.
        addOperator(new Function(this, QueryUtils.OperatorType.DATE_ADD, Arity.TERNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                final String datetimeNoTz = toSQLNoBrackets(args[0]);
                final String addIntLong = toSQLNoBrackets(args[1]);
                String unit = getParamAs(args[2], String.class);
                if (!(UNITS.contains(unit.toLowerCase()))) {
                    throw new IllegalArgumentException(String.format("Unknown datepart: '%s' for DATEADD", unit));
                }
                return String.format("DATEADD(%s, %s, %s)", unit, addIntLong, datetimeNoTz);
            }
        });
        
        // Converts a value given in one or two named zones to UTC using fixed minute offsets. With
        // two zone ids the value is first switched to zone 1's offset, then re-labelled with zone
        // 2's offset, and finally switched to offset 0. With one id it is labelled with that
        // zone's offset and switched to offset 0. Without a zone the bracketed input is returned
        // unchanged. Zone ids must be constant expressions, because they are cast to ConstExpr.
        addOperator(new Function(this, QueryUtils.OperatorType.FROM_TIMEZONE, Arity.BINARY) {
        	
        	@Override
        	public String apply(Expr[] args) {
        		
        		// A third argument is read when the array holds one and it is non-null, and that
        		// selects the two-zone form.
        		if (args.length > 2 && args[2] != null) {
        			String timezone1Id = (String)((ConstExpr)args[1]).value;
        			String timezone2Id = (String)((ConstExpr)args[2]).value;
        			
        			DateTimeZone timezone1 = timezone1Id != null && timezone1Id.length() > 0 ? DateTimeZone.forID(timezone1Id) : DateTimeZone.getDefault();
        			// The standard offset at instant 0 is converted from milliseconds to minutes.
        			// A zone whose standard offset there is +05:30 gives 19800000 / 1000 / 60 =
        			// 330. An empty or null id falls back to the JVM default zone.
        			int offset1 = timezone1.getStandardOffset(0) / 1000 / 60;
        			
        			DateTimeZone timezone2 = timezone2Id != null && timezone2Id.length() > 0 ? DateTimeZone.forID(timezone2Id) : DateTimeZone.getDefault();
        			int offset2 = timezone2.getStandardOffset(0) / 1000 / 60;
        			
        			// This warning is logged every time the SQL is rendered, because the fixed
        			// offset ignores daylight saving.
        			logger.warn("Daylight savings are not handled in SQL Server time zone conversions. Conversion of " + toSQLNoBrackets(args[0]) + " may contain values off by 1 hour.");
        			return String.format("SWITCHOFFSET(TODATETIMEOFFSET( SWITCHOFFSET( %s , %d), %d ), 0)", toSQLNoBrackets(args[0]), offset1, offset2);        			
        		} else if (args[1] != null) {
        			String timezoneId = (String)((ConstExpr)args[1]).value;
        			
        			DateTimeZone timezone = timezoneId != null && timezoneId.length() > 0 ?  DateTimeZone.forID(timezoneId) : DateTimeZone.getDefault();
        			int offset = timezone.getStandardOffset(0) / 1000 / 60;
        			
        			logger.warn("Daylight savings are not handled in SQL Server time zone conversions. Conversion of " + toSQLNoBrackets(args[0]) + " may contain values off by 1 hour.");
        			return String.format("SWITCHOFFSET(TODATETIMEOFFSET( %s , %d), 0) ", toSQLNoBrackets(args[0]), offset);
        		} else {
        			// With no zone the bracketed input is returned unchanged.
        			return toSQLWithBrackets(args[0]);
        		}
        	}        	
        });
        	        
        // SQL Server has no LEAST in this dialect (supportsGreatest is false), so the two-argument
        // form becomes CASE WHEN a > b THEN b ELSE a END. If either side is NULL the comparison is
        // not true, so the first argument is returned.
        addOperator(new Function(this, QueryUtils.OperatorType.LEAST, Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs == 2;
            }
            @Override
            public String apply(Expr[] args) {
                return "(CASE WHEN " + toSQLNoBrackets(args[0]) + " > " + toSQLNoBrackets(args[1]) + " then " + toSQLNoBrackets(args[1]) + " else " + toSQLNoBrackets(args[0]) + " end)"; 
            }
        });
        
        // Mirror of LEAST: CASE WHEN a <= b THEN b ELSE a END. With a NULL side the comparison is
        // unknown, so the first argument is returned.
        addOperator(new Function(this, QueryUtils.OperatorType.GREATEST, Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
                return nArgs == 2;
            }
            @Override
            public String apply(Expr[] args) {
                return "(CASE WHEN " + toSQLNoBrackets(args[0]) + " <= " + toSQLNoBrackets(args[1]) + " then " + toSQLNoBrackets(args[1]) + " else " + toSQLNoBrackets(args[0]) + " end)";
            }
        });
        
        // Boolean handling (we only have bit)
        addOperator(new Operator(this, QueryUtils.OperatorType.ISTRUE, null, Arity.UNARY, SQLPriority.AND.priority) {
            // SQL Server stores booleans as bit, so truth is tested as "x != 0 AND x IS NOT NULL".
            // The same input is rendered twice, with brackets chosen for the precedence of != and
            // of IS NULL respectively. The operator is registered at AND priority because its
            // output is an AND.
            public String apply(Expr[] args) {
                String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String x2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                
                return x + " != 0 AND " + x2 + " IS NOT NULL";
            }
        });
        // The false test is "x = 0 AND x IS NOT NULL", so a NULL input is neither true nor false.
        addOperator(new Operator(this, QueryUtils.OperatorType.ISFALSE, null, Arity.UNARY, SQLPriority.AND.priority) {
            public String apply(Expr[] args) {
                String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String x2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                
                return x + " = 0 AND " + x2 + " IS NOT NULL";
            }
        });

        // Exact replacements
        addOperator(new Operator(this, QueryUtils.OperatorType.NOT, null, Arity.UNARY, SQLPriority.NOT.priority, false) {
            @Override
            public String apply(Expr[] args) {
                // The operand is bracketed when its own precedence is lower than NOT. NOT a AND b
                // therefore becomes NOT (a AND b) when the AND is the argument.
                String arg1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.NOT.priority);
                return "NOT " + arg1;
            }
        });
        
        // Null aware comparison operators
        addOperator(new Operator(this, QueryUtils.OperatorType.NE, null, Arity.BINARY, SQLPriority.OR.priority) {
            // Builds a null-aware inequality in which NULL differs from any non-null value. Two
            // columns a and b give "a != b AND a IS NOT NULL AND b IS NOT NULL OR a IS NULL AND b
            // IS NOT NULL OR a IS NOT NULL AND b IS NULL". Column a with constant 5 gives "a != 5
            // AND a IS NOT NULL OR a IS NULL". Two constants give just "5 != 6". The output
            // contains a top-level OR, which is why the operator is registered at OR priority.
            @Override
            public String apply(Expr[] args) {
                // Constants are treated as non-null, so IS NULL tests are generated only for
                // non-constant sides.
                boolean aIsConst = args[0] instanceof ConstExpr;
                boolean bIsConst = args[1] instanceof ConstExpr;

                // Each side is rendered twice: once bracketed for the comparison's precedence and
                // once for IS NULL's, because the two uses bind differently.
                String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
                String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);

                String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
                String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
                
                String baseComparison = a1 + " != " + b1;
                String ret = baseComparison;
                
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst){
                    bothNotNull = b2 + " IS NOT NULL";
                }
                
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull; 
                }
                
                String oneIsNull = null;
                if (!aIsConst && !bIsConst) {
                    oneIsNull = a2 + " IS NULL AND " + b2 + " IS NOT NULL OR " + a2 + " IS NOT NULL AND " + b2 + " IS NULL";
                } else if (!aIsConst) {
                    oneIsNull = a2 + " IS NULL";
                } else if (!bIsConst){
                    oneIsNull = b2 + " IS NULL";
                }
                
                if (oneIsNull != null) {
                    ret += " OR " + oneIsNull;
                }
                
                return ret;
            }
        });
        
        // Ordering comparisons only add IS NOT NULL guards for non-constant sides, so a NULL never
        // satisfies them. Column a against constant 3 gives "a > 3 AND a IS NOT NULL". There is no
        // OR branch, so AND priority suffices. LT, GE and LE below follow the same pattern with
        // their own symbol.
        addOperator(new Operator(this, QueryUtils.OperatorType.GT, null, Arity.BINARY, SQLPriority.AND.priority) {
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
                } else if (!bIsConst){
                    bothNotNull = b2 + " IS NOT NULL";
                }
                
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull; 
                }
                
                return ret;
            }
        });
        
        // Same construction as GT, with "<".
        addOperator(new Operator(this, QueryUtils.OperatorType.LT, null, Arity.BINARY, SQLPriority.AND.priority) {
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
                } else if (!bIsConst){
                    bothNotNull = b2 + " IS NOT NULL";
                }
                
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull; 
                }
                
                return ret;
            }
        });
        
        // Same construction as GT, with ">=".
        addOperator(new Operator(this, QueryUtils.OperatorType.GE, null, Arity.BINARY, SQLPriority.AND.priority) {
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
                } else if (!bIsConst){
                    bothNotNull = b2 + " IS NOT NULL";
                }
                
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull; 
                }
                
                return ret;
            }
        });
        
        // Same construction as GT, with "<=".
        addOperator(new Operator(this, QueryUtils.OperatorType.LE, null, Arity.BINARY, SQLPriority.AND.priority) {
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
                } else if (!bIsConst){
                    bothNotNull = b2 + " IS NOT NULL";
                }
                
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull; 
                }
                
                return ret;
            }
        });
        
        // Null-aware equality that also treats two NULL columns as equal. Columns a and b give "a
        // = b AND a IS NOT NULL AND b IS NOT NULL OR a IS NULL AND b IS NULL". Column a against
        // constant 5 gives "a = 5 AND a IS NOT NULL", and two constants give "5 = 5".
        addOperator(new Operator(this, QueryUtils.OperatorType.EQ, "=", Arity.BINARY, SQLPriority.OR.priority) {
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
                
                String bothNotNull = null;
                if (!aIsConst && !bIsConst) {
                    bothNotNull = a2 + " IS NOT NULL AND " + b2 + " IS NOT NULL";
                } else if (!aIsConst) {
                    bothNotNull = a2 + " IS NOT NULL";
                } else if (!bIsConst){
                    bothNotNull = b2 + " IS NOT NULL";
                }
                
                if (bothNotNull != null) {
                    ret += " AND " + bothNotNull; 
                }
                
                // The both-null branch is added only when both sides are non-constant, since a
                // constant is taken to be non-null.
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

        // Handling escaping of LIKE for CONTAINS, STARTS_WITH, ENDS_WITH
        addOperator(new LikeEscapeOperator(QueryUtils.OperatorType.CONTAINS, true, supportEscapeKeywordAfterLikeOperator()) {
            @Override
            Expr escapeLikeExpr(Expr expr) {
                // Escapes the search text so LIKE matches it literally; SQL Server LIKE also
                // treats [ and ] as a character class, so they are escaped too. The backslash must
                // be escaped first: doing it later would double the backslashes just added.
                // "50%_a" becomes "50\%\_a".
                return ebf.expr(expr)
                .replace("\\", "\\\\") 
                .replace("%", "\\%") 
                .replace("_", "\\_") 
                .replace("[", "\\[") 
                .replace("]", "\\]")
                .expr;
            }
        });
        
        // Same escaping as CONTAINS, applied to the prefix being matched.
        addOperator(new LikeEscapeOperator(QueryUtils.OperatorType.STARTS_WITH, true, supportEscapeKeywordAfterLikeOperator()) {
            @Override
            Expr escapeLikeExpr(Expr expr) {
                return ebf.expr(expr)
                .replace("\\", "\\\\") 
                .replace("%", "\\%") 
                .replace("_", "\\_") 
                .replace("[", "\\[") 
                .replace("]", "\\]")
                .expr;
            }
        });
        
        // Same escaping as CONTAINS, applied to the suffix being matched.
        addOperator(new LikeEscapeOperator(QueryUtils.OperatorType.ENDS_WITH, true, supportEscapeKeywordAfterLikeOperator()) {
            @Override
            Expr escapeLikeExpr(Expr expr) {
                return ebf.expr(expr)
                .replace("\\", "\\\\") 
                .replace("%", "\\%") 
                .replace("_", "\\_") 
                .replace("[", "\\[") 
                .replace("]", "\\]")
                .expr;
            }
        });

        // Registered as NARY so that both the two- and three-argument forms pass through to
        // SUBSTRING.
        addGenericFunction(QueryUtils.OperatorType.SUBSTR, "SUBSTRING", Arity.NARY);

        // Gem specifics
        addOperator(new Function(this, QueryUtils.OperatorType.PERCENTILE_APPROX_WIN, Arity.BINARY) {        
            @Override
            public String apply(Expr[] args) {
                final String column = toSQLNoBrackets(args[0]);
                // The percentile is read as a Java Double and written as a literal. 0.5 gives
                // "percentile_disc(0.5) WITHIN GROUP (ORDER BY col) over()", a window over the
                // whole result set.
                double percentile = getParamAs(args[1], Double.class);
                
                return "percentile_disc(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ") over()";
            }
        });

        // Case sensitivity is obtained by applying a case sensitive collation
        addOperator(new Function(this, QueryUtils.OperatorType.SET_CASE_SENSITIVITY, Arity.BINARY) {        
            @Override
            public String apply(Expr[] args) {
                // When the flag is true the value gets a case-sensitive, accent-sensitive
                // collation, so later comparisons on it respect case. When it is false the input
                // is returned only bracketed and keeps the column's own collation.
                if (getParamAs(args[1], Boolean.class)) {
                    return "(" + toSQLNoBrackets(args[0]) + " COLLATE Latin1_General_CS_AS)";
                } else {
                    return toSQLWithBrackets(args[0]);
                }
            }
        });
        
        // Simplify dates
        addOperator(new Function(this, QueryUtils.OperatorType.PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                // Needs at least input and target type. For DATE it also needs the Joda pattern at
                // index 2, and it reads an optional zone id at index 4; index 3 is not read.
                validateMinNumberOfParameters(args, 2);
                final String input = toSQLNoBrackets(args[0]);
                final Type requestedType = getParamAs(args[1], Type.class);
                
                if (requestedType == Type.DATE) {
                    validateMinNumberOfParameters(args, 3);                    
                    final String jodaFormat = getParamAs(args[2], String.class);
                    // A missing zone argument defaults to "UTC", which skips the offset shift
                    // below.
                    final String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    // Throws IllegalArgumentException for any pattern not in dateStyles.
                    // "yyyyMMdd" becomes style 112, giving CONVERT(datetimeoffset, input, 112).
                    final String sqlFormat = toDateFormat(jodaFormat, true);
                    
                    String converted = "CONVERT(datetimeoffset, " + input + ", " + sqlFormat + ")";
                    
                    if (StringUtils.equals("UTC", timezoneId)) {
                        return converted;
                    }
                    
                    DateTimeZone timezone = timezoneId != null && timezoneId.length() > 0 ? DateTimeZone.forID(timezoneId) : DateTimeZone.getDefault();
                    // The same fixed standard offset in minutes as FROM_TIMEZONE. The parsed value
                    // is labelled with that offset and then switched to UTC.
                    int offset = timezone.getStandardOffset(0) / 1000 / 60;
                    
                    logger.warn("Daylight savings are not handled in SQL Server time zone conversions. Conversion of " + toSQLNoBrackets(args[0]) + " may contain values off by 1 hour.");
                    return "SWITCHOFFSET(TODATETIMEOFFSET( " + converted + " , " + offset + "), 0)";
                } else {
                    // Only DATE targets are supported; every other type throws
                    // NotImplementedException.
                    throw new NotImplementedException("parse as not date");
                }
            }
        });
        
        addOperator(new Function(this, QueryUtils.OperatorType.TRY_PARSE, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                final String input = toSQLNoBrackets(args[0]);
                final Type requestedType = getParamAs(args[1], Type.class);
                
                // Any temporal target is accepted, and TRY_CONVERT yields NULL instead of an error
                // for unparsable text. DATEONLY converts to date and DATETIMENOTZ to datetime,
                // neither of which applies a zone. Other temporal types go through datetimeoffset
                // with the same UTC-offset shift as PARSE.
                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3);
                    final String jodaFormat = getParamAs(args[2], String.class); 
                    final String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    final String sqlFormat = toDateFormat(jodaFormat, true);
                    
                    if (requestedType == Type.DATEONLY) {
                        return "TRY_CONVERT(date, " + input + ", " + sqlFormat + ")";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        return "TRY_CONVERT(datetime, " + input + ", " + sqlFormat + ")";
                    } else {
                        String converted = "TRY_CONVERT(datetimeoffset, " + input + ", " + sqlFormat + ")";
                        if (StringUtils.equals("UTC", timezoneId)) {
                            return converted;
                        }
                        
                        DateTimeZone timezone = timezoneId != null && timezoneId.length() > 0 ? DateTimeZone.forID(timezoneId) : DateTimeZone.getDefault();                    
                        int offset = timezone.getStandardOffset(0) / 1000 / 60;
                        
                        logger.warn("Daylight savings are not handled in SQL Server time zone conversions. Conversion of " + toSQLNoBrackets(args[0]) + " may contain values off by 1 hour.");
                        return "SWITCHOFFSET(TODATETIMEOFFSET( " + converted + " , " + offset + "), 0)";
                    }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });
        
        // Renders a temporal value as varchar using a CONVERT style from dateStyles; the lookup is
        // called with forParsing false. DATEONLY and DATETIMENOTZ are converted directly. For DATE
        // the value is first shifted to the requested zone's fixed offset, unless the zone is
        // blank or "UTC".
        addOperator(new Function(this, QueryUtils.OperatorType.FORMAT, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 2);
                String input = toSQLNoBrackets(args[0]);
                final Type requestedType = getParamAs(args[1], Type.class);

                if (requestedType.isTemporal()) {
                    validateMinNumberOfParameters(args, 3); 
                    final String jodaFormat = getParamAs(args[2], String.class);
                    final String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    final String sqlFormat = toDateFormat(jodaFormat, false);
                    
                    if (requestedType == Type.DATEONLY) {
                        return "CONVERT(varchar, " + input + ", " + sqlFormat + ")";
                    } else if (requestedType == Type.DATETIMENOTZ) {
                        return "CONVERT(varchar, " + input + ", " + sqlFormat + ")";
                    } else { 
                        if (StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
                            DateTimeZone timezone = timezoneId != null && timezoneId.length() > 0 ? DateTimeZone.forID(timezoneId) : DateTimeZone.getDefault();                    
                            int offset = timezone.getStandardOffset(0) / 1000 / 60;
                            
                            logger.warn("Daylight savings are not handled in SQL Server time zone conversions. Conversion of " + toSQLNoBrackets(args[0]) + " may contain values off by 1 hour.");
                            // The shift casts the input to DATETIME and then applies SWITCHOFFSET
                            // with the zone's standard offset in minutes.
                            input = "SWITCHOFFSET(CAST( " + input + " AS DATETIME), " + offset + ")";
                        }
                        
                        if ("127".equals(sqlFormat)) {
                            // ISO style 127 keeps the offset, so the value is converted as is
                            return "CONVERT(varchar, " + input + ", " + sqlFormat + ")";
                        } else {
                            return "CONVERT(varchar, CAST(" + input + " AS DATETIME), " + sqlFormat + ")"; // cast as DATETIME to drop the offset before formatting
                            }
                        }
                } else {
                    throw new NotImplementedException("parse as not date");
                }
            }
        });
        
        // ATN2 is SQL Server's name for the two-argument arctangent.
        addGenericFunction(QueryUtils.OperatorType.ATAN2, "ATN2", Arity.BINARY);
        addGenericFunction(QueryUtils.OperatorType.RAND, "RAND", Arity.NO_ARG);
        addGenericFunction(QueryUtils.OperatorType.DEC2HEX, "TO_HEX", Arity.UNARY);
        
        // CHARINDEX is 1-based and returns 0 when the text is absent, so subtracting 1 gives a
        // 0-based index with -1 for not found. The collation in the suffix makes the search
        // case-sensitive.
        addOperator(new SimpleBinaryFunction(QueryUtils.OperatorType.INDEX_OF, "(CHARINDEX(", " COLLATE Latin1_General_CS_AS) - 1)", true));
        addGenericFunction(QueryUtils.OperatorType.REVERSE_STR, "REVERSE", Arity.UNARY);

        // FORMAT with the 'x' format string renders an integer as lower-case hexadecimal, so 255
        // gives "ff".
        addOperator(new SimpleUnaryFunction(QueryUtils.OperatorType.DEC2HEX, "FORMAT(", ", 'x')"));
        // Arguments are (expr, when1, then1, when2, then2, ..., [else]). With 4 arguments the loop
        // emits one WHEN/THEN pair from indexes 1 and 2, and index 3 becomes the ELSE. With 5
        // arguments there are two pairs and no ELSE.
        addOperator(new Function(this, QueryUtils.OperatorType.SWITCH_WHEN, Arity.NARY) {
            @Override
            public String apply(Expr[] args) {
                validateMinNumberOfParameters(args, 3);
                final int numberOfParameters = args.length;
                final String expressionToMatch = toSQLNoBrackets(args[0]);
                String castParameter;
                String parameterFormat;

                // A literal 'true' or 'false' to match switches to a search-like form. For 'true'
                // it becomes CASE 1 WHEN (CASE WHEN(cond) THEN 1 END) THEN ..., so a branch is
                // taken when its condition holds. The 'false' form matches 0 against CASE WHEN
                // NOT(cond) THEN 0 END. The comparison with the rendered text ignores case.
                if (expressionToMatch.equalsIgnoreCase("'true'")) {
                    castParameter = "1";
                    parameterFormat = "(CASE WHEN(%s) THEN 1 END) ";
                } else if (expressionToMatch.equalsIgnoreCase("'false'")) {
                    castParameter = "0";
                    parameterFormat = "(CASE WHEN NOT(%s) THEN 0 END) ";
                } else {
                    castParameter = expressionToMatch;
                    parameterFormat = "%s";
                }

                final StringBuilder caseWhenThen = new StringBuilder();
                caseWhenThen.append("CASE ").append(castParameter);
                // If given an even number of parameters other than 0, last one will be ELSE
                int parameterIndex = 1;
                // Stops before the last index so that a pair never reads past the array; an odd
                // trailing argument is left for the ELSE check below.
                while (parameterIndex < (numberOfParameters - 1)) {
                    caseWhenThen.append(" WHEN ").
                               append(String.format(parameterFormat, toSQLNoBrackets(args[parameterIndex]))).
                               append(" THEN ").append(toSQLNoBrackets(args[parameterIndex + 1]));
                    parameterIndex += 2;
                }
                if (numberOfParameters % 2 == 0) {
                    caseWhenThen.append(" ELSE ").append(toSQLNoBrackets(args[numberOfParameters - 1]));
                }
                return caseWhenThen.append(" END").toString();
            }
        });
        
        addOperator(new Function(this, QueryUtils.OperatorType.IS_BLANK, Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                
                ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
                ExpressionBuilder col = ebf.expr(args[0]);
                
                // A string is blank when it is NULL or equals '' through LIKE. Any other type is
                // cast to a 100-character string and is blank when NULL or of length 0. The
                // factory here is local, so the expression is built independently of the dialect's
                // own factory.
                if (args[0].outputType.dssType == Type.STRING) {
                    return toSQLWithBrackets(col.isnull().or(col.like(ebf.cst(""))).expr);
                } else {
                    return toSQLWithBrackets(col.isnull().or(col.castToString(100).length().nullUnsafeEq(ebf.cst(0))).expr);
                }
            }
        });
        addGenericFunction(QueryUtils.OperatorType.CHAR, "CHAR", Arity.UNARY);
        
        // Casting through this dialect's cast applies the same STRING-to-DATE conversion as
        // quoteDate, only to an expression instead of a literal.
        addOperator(new Function(this, QueryUtils.OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String ret = toSQLNoBrackets(args[0]);
                return cast(ret, com.daltetra.dip.datasets.Type.STRING, com.daltetra.dip.datasets.Type.DATE, -1);
            }
        });
        
        addOperator(new Function(this, QueryUtils.OperatorType.STRING_TO_DATE, "STRING_TO_DATE", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String ret = toSQLNoBrackets(args[0]);
                return cast(ret, com.daltetra.dip.datasets.Type.STRING, com.daltetra.dip.datasets.Type.DATEONLY, -1);
            }
        });
        
        addOperator(new Function(this, QueryUtils.OperatorType.STRING_TO_TIMESTAMP, "STRING_TO_TIMESTAMP", Arity.UNARY) {
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                String ret = toSQLNoBrackets(args[0]);
                return cast(ret, com.daltetra.dip.datasets.Type.STRING, com.daltetra.dip.datasets.Type.DATETIMENOTZ, -1);
            }
        });
        
        // Sums the numbers in a JSON array, falling back to the value itself as a float and then
        // to 0. For input '[1,2,"x"]' the entries are TRY_CAST to FLOAT, "x" becomes NULL, SUM
        // ignores it and the result is 3. When hasMultipleArgument(args) is true, the JSON
        // subquery is left out and only the scalar cast and 0 remain.
        addOperator(new Function(this, QueryUtils.OperatorType.JSON_ARRAY_SUM, Arity.BINARY) {
        	@Override
        	public String apply(Expr[] args) {
        		validateNumberOfParameters(args);
        		final String input = toSQLNoBrackets(args[0]);
        		String query = "COALESCE(\n";
        		if (!hasMultipleArgument(args)) {
        			query += "(SELECT SUM(TRY_CAST([value] AS FLOAT)) FROM OPENJSON({0}) WHERE ISJSON(TRY_CAST({0} AS VARCHAR(MAX))) = 1), \n";
        		}
        		query += "        TRY_CAST({0} AS FLOAT),\n" +
        					"        0\n" +
        					"    )";
        		// MessageFormat substitutes the rendered input for every {0}, so the same
        		// expression appears up to three times in the output.
        		return MessageFormat.format(query, input);
    		}
    	});
    	
    	// Counts the entries of a JSON array that cast to FLOAT, with the same COALESCE fallback
    	// chain as the sum. '[1,2,"x"]' gives 2; a scalar that casts to a number counts as 1,
    	// otherwise the result is 0.
    	addOperator(new Function(this, QueryUtils.OperatorType.JSON_ARRAY_COUNT, Arity.BINARY) {
    		@Override
    		public String apply(Expr[] args) {
    			validateNumberOfParameters(args);
    			final String input = toSQLNoBrackets(args[0]);
    			String query = "COALESCE(\n";
        		if (!hasMultipleArgument(args)) {
        			query += "(SELECT SUM(IIF(TRY_CAST([value] AS FLOAT) IS NULL, 0, 1)) FROM OPENJSON({0}) WHERE ISJSON(TRY_CAST({0} AS VARCHAR(MAX))) = 1), \n";
        		}
        		query += "        IIF(TRY_CAST({0} AS FLOAT) IS NULL, 0, 1),\n" +
        					"        0\n" +
        					"    )";
        		return MessageFormat.format(query, input);
    		}
    	});
    	
        removeOperator(QueryUtils.OperatorType.REGEXP_REPLACE);
    }

    /**
     * STRING-to-BOOLEAN is special-cased because SQL Server has no boolean type. Empty or NULL
     * text becomes NULL. The lower-cased text is compared with each entry of booleanTrueValues: if
     * those were 'true' and 'yes', the clause is LOWER(e) = 'true' OR LOWER(e) = 'yes', giving 1
     * on a match and 0 otherwise. Other casts go to the parent.
     */
    @Override
    protected String cast(final String expr, final Type exprType, final Type requestedType, int maxlen) {
        if (requestedType == Type.BOOLEAN && (exprType == Type.STRING)) {
            List<String> clauses = Lists.newArrayList();
            for (String booleanTrueValue : booleanTrueValues) {
                clauses.add("LOWER(" + expr + ") = '" + booleanTrueValue +"'");
            }
            return "CONVERT(BIT, CASE WHEN ("+ expr +") IS NULL OR LEN("+ expr +") = 0 THEN NULL WHEN "+ Joiner.on(" OR ").join(clauses) +" THEN 1 ELSE 0 END)";
        } else {
            return super.cast(expr, exprType, requestedType, maxlen);
        }
    }
    
    /*
     * SQLServer has 3 Literal types:
     * - String literal 'literal'
     * - Quoted identifiers "object name"
     * - [Object name]
     * 
     * Note that though (") and (') are two different literal types, references such as
     * "''', """", etc. are illegal: they result in an unterminated string error.
     */
    @Override
    public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
        // One finder per literal kind listed in the comment above, plus single-line comments and
        // nested multi-line comments.
        return new QuotedPortionFinderFactory[] {
                QuotedPortionFinders.SingleLineCommentFinder.META,
                QuotedPortionFinders.NestedMultiLineCommentFinder.META, 
                QuotedPortionFinders.SingleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.DoubleQuotedNoEscapeFinder.META,
                QuotedPortionFinders.BracketedNoEscapeFinder.META,
        };
    }

    /**
     * Maps each DatePart to a DATEPART call. The results for DAY_OF_WEEK follow the server's
     * DATEFIRST setting, and WEEK_OF_YEAR uses ISO week numbers. Parts not listed throw
     * NotImplementedException.
     */
    @Override
    public String datePartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
            case DAY_OF_MONTH:
                return "DATEPART(day," + inputDateExpression + ")";
            case HOUR_OF_DAY:
                return "DATEPART(hh, " + inputDateExpression + ")";
            case MINUTE_OF_HOUR:
                return "DATEPART(mi, " + inputDateExpression + ")";
            case SECOND_OF_MINUTE:
                return "DATEPART(ss, " + inputDateExpression + ")";
            case MILLISECOND_OF_SECOND:
                return "DATEPART(ms, " + inputDateExpression + ")";
            case MONTH_OF_YEAR:
                return "DATEPART(m, " + inputDateExpression + ")";
            case WEEK_OF_YEAR:
                return "DATEPART(iso_week, " + inputDateExpression + ")";
            case QUARTER_OF_YEAR:
                return "DATEPART(quarter, " + inputDateExpression + ")";
            case YEAR:
                return "DATEPART(year, " + inputDateExpression + ")";
            case DAY_OF_WEEK:
                return "DATEPART(dw, " + inputDateExpression + ")";
            case SECOND_FROM_EPOCH:
                // Seconds since the epoch fit DATEDIFF's int result for dates near the epoch, and
                // the value is cast to bigint afterwards for the column type.
                return "cast(DATEDIFF(s, '1970-01-01 00:00:00.000', " + inputDateExpression + " ) as bigint)";
            case MILLIS_FROM_EPOCH:
                // DATEDIFF_BIG is needed for milliseconds because an int holds only about 24.8
                // days of milliseconds (2147483647 ms).
                return "DATEDIFF_BIG(ms, '1970-01-01 00:00:00.000', " + inputDateExpression + " )";
            default:
                throw new NotImplementedException(String.format("Date part '%s' is not supported on SQL Server", part));
        }
    }

    @Override
    public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
        // Values without a zone use the same DATEPART forms as zoned ones.
        return datePartExpression(inputDateExpression, part);
    }
    /**
     * Same mapping as datePartExpression, except that time-of-day parts throw
     * UnsupportedOperationException because a date column has no time.
     */
    @Override
    public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
        switch (part) {
            case DAY_OF_MONTH:
                return "DATEPART(day," + inputDateExpression + ")";
            case HOUR_OF_DAY:
            case MINUTE_OF_HOUR:
            case SECOND_OF_MINUTE:
            case MILLISECOND_OF_SECOND:
                throw new UnsupportedOperationException("No time part on date columns");
            case MONTH_OF_YEAR:
                return "DATEPART(m, " + inputDateExpression + ")";
            case WEEK_OF_YEAR:
                return "DATEPART(iso_week, " + inputDateExpression + ")";
            case QUARTER_OF_YEAR:
                return "DATEPART(quarter, " + inputDateExpression + ")";
            case YEAR:
                return "DATEPART(year, " + inputDateExpression + ")";
            case DAY_OF_WEEK:
                return "DATEPART(dw, " + inputDateExpression + ")";
            case SECOND_FROM_EPOCH:
                return "cast(DATEDIFF(s, '1970-01-01 00:00:00.000', " + inputDateExpression + " ) as bigint)";
            case MILLIS_FROM_EPOCH:
                return "DATEDIFF_BIG(ms, '1970-01-01 00:00:00.000', " + inputDateExpression + " )";
            default:
                throw new NotImplementedException(String.format("Date part '%s' is not supported on SQL Server", part));
        }
    }
    
    /**
     * Truncation results are converted back to DATETIMEOFFSET so that the column keeps its type;
     * dateonlyTrunc and datetimenotzTrunc pass DATE and DATETIME2 instead.
     */
    @Override
    public String dateTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, "DATETIMEOFFSET");
    }
    @Override
    public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
        return temporalTrunc(inputDateExpression, rounding, "DATE");
    }
    @Override
    public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
    return temporalTrunc(inputDateExpression, rounding, "DATETIME2");
    }

    /**
     * Most roundings work through ISO style 127 text, whose prefix reads YYYY-MM-DDThh:mm:ss.
     * Cutting it to 4, 7, 13, 16 or 19 characters keeps year, month, hour, minute or second, and
     * the missing parts are appended as "-01-01", "-01", ":00:00" or ":00". The result is then
     * converted to convertTo. DAY goes through CONVERT(DATE), while WEEK and QUARTER use
     * DATETRUNC.
     */
    private String temporalTrunc(String inputDateExpression, DateRounding rounding, String convertTo) {
        String dateAtGmt = inputDateExpression;

        switch (rounding) {
            case DAY:
                return "CONVERT(" + convertTo + ", CONVERT(DATE, " + dateAtGmt + "))" ;
            case WEEK:
                return "DATETRUNC(week, " + dateAtGmt + ")";
            case MONTH:
                return "CONVERT(" + convertTo + ", CONVERT(VARCHAR(7), " + dateAtGmt + ", 127) + '-01')" ;
            case YEAR:
                return "CONVERT(" + convertTo + ", CONVERT(VARCHAR(4), " + dateAtGmt + ", 127) + '-01-01')" ;
            case QUARTER:
                return "DATETRUNC(quarter, " + dateAtGmt + ")";
            case HOUR:
                // Time roundings only make sense for types with a time part, so a DATE target
                // throws UnsupportedOperationException.
                if ("date".equalsIgnoreCase(convertTo)) {
                    throw new UnsupportedOperationException("time truncation not relevant for date");
                }
                return "CONVERT(" + convertTo + ", CONVERT(VARCHAR(13), " + dateAtGmt + ", 127) + ':00:00')" ;
            case MINUTE:
                if ("date".equalsIgnoreCase(convertTo)) {
                    throw new UnsupportedOperationException("time truncation not relevant for date");
                }
                return "CONVERT(" + convertTo + ", CONVERT(VARCHAR(16), " + dateAtGmt + ", 127) + ':00')" ;
            case SECOND:
                if ("date".equalsIgnoreCase(convertTo)) {
                    throw new UnsupportedOperationException("time truncation not relevant for date");
                }
                return "CONVERT(" + convertTo + ", CONVERT(VARCHAR(19), " + dateAtGmt + ", 127))" ;
        }

        // Reached only if a DateRounding constant is not handled by the switch; it also satisfies
        // the compiler's need for a terminating statement.
        throw new Error("unreachable");
    }

    @Override
    public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
        return true;
    }

    @Override
    public String getColumnExpressionForBoolean(String booleanExpression) {
        // Used where a predicate must become a column value, since SQL Server cannot select a
        // boolean expression directly.
        return "CASE WHEN " + booleanExpression + " THEN 1 ELSE 0 END";
    }

    @Override
    public int getIdentifiersMaxLength() {
        // SQL Server limits identifiers to 128 characters.
        return 128; 
    }

    @Override
    public boolean supportsGreatest() {
        return false;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    }

    @Override
    public NaturalJoinSupport getNaturalJoinSupport() {
        return NaturalJoinSupport.NONE;
    }

    @Override
    public boolean supportsInDatabaseCharts() {
        return true;
    }

    /**
     * toDateFormat and canFormatDate read the same map, so a pattern accepted by canFormatDate
     * never makes toDateFormat throw. forParsing is not read by either.
     */
    @Override
    public String toDateFormat(String jodaFormat, boolean forParsing) {
        if (dateStyles.containsKey(jodaFormat)) {
            return dateStyles.get(jodaFormat);
        } else {
            throw new IllegalArgumentException("Format is not one of the accepted styles : " + jodaFormat);
        }
    }

    @Override
    public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
        if (dateStyles.containsKey(jodaFormat)) {
            return SQLCapability.ok();
        } else {
            return SQLCapability.nok("Format is not one of SQLServer's styles");
        }
    }

    @Override
    public String getId() {
        return "SQLServer";
    }

    @Override
    public RegexSupport regexSupport() {
        return RegexSupport.NONE;
    }

    @Override
    public boolean supportsLookAroundExpressions() {
        return false;
    }
    
    /**
     * Hashes the value converted to VARCHAR(max) with HASHBYTES. CONVERT style 2 turns the binary
     * digest into hex text without the "0x" prefix, and LOWER makes it lower-case. The target
     * VARCHAR length matches the hex length from hashLength.
     */
    private Function hashingOperator(final QueryUtils.OperatorType hashingAlgo, final String functionName) {
        return new Function(this, hashingAlgo, Arity.UNARY) {        
            @Override
            public String apply(Expr[] args) {
                validateNumberOfParameters(args);
                final String column = toSQLNoBrackets(args[0]);
                return "LOWER(CONVERT(VARCHAR("+ hashLength(hashingAlgo) +"), HASHBYTES('"+ functionName + "', CONVERT(VARCHAR(max), " + column + ")), 2))";
            }
        };
    }
    
    /**
     * Returns twice the digest size in bytes, because each byte becomes two hex characters:
     * 16-byte MD5 gives 32, SHA-256 gives 64 and SHA-512 gives 128. Other algorithms throw
     * IllegalArgumentException.
     */
    private int hashLength(OperatorType hashingAlgo) {
        switch (hashingAlgo) {
            case MD5:
                return 0x20;
            case SHA256:
                return 0x40;
            case SHA512:
                return 0x80;
            default : throw new IllegalArgumentException("Unknown hashing algorithm "+hashingAlgo);
        }
    }
    
    /**
     * Scans left to right with three flags and returns true as soon as a '?' appears inside a
     * double-quoted or bracketed identifier. "SELECT [a?b] FROM t" gives true; "SELECT '?' FROM t"
     * gives false, because brackets and double quotes are ignored while inside a single-quoted
     * literal.
     */
    private boolean hasQuestionMarkInIdentifier(String sql) {
        boolean inQuote = false, inBracket = false, inLiteral = false;
        for (int i = 0; i < sql.length(); ++i) {
            switch (sql.charAt(i)) {
            case '[':
                if (!inLiteral) inBracket = true;
                break;
            case '\"':
                if (!inLiteral) inQuote = !inQuote;
                break;
            // A doubled quote such as '' flips the literal flag twice, leaving it as it was, so
            // escaped quotes inside a literal do not end it.
            case '\'':
                inLiteral = !inLiteral;
                break;
            case '?':
                if (inQuote || inBracket) return true;
                break;
            case ']':
                if (!inLiteral) inBracket = false;
                break;
            }
        }
        return false;
    }
    
    /**
     * Returns true when there is no '?' at all. If comments are present it returns false.
     * Otherwise it returns true only when no '?' sits inside an identifier.
     */
    @Override
    public boolean supportsResultSetMetadataOnPreparedStatement(String sql) {
        if (sql.contains("?")) {
            /* getMetadata() fails if there is a question mark within an identifier: e.g. SELECT [some ? column] FROM ...
             * Note: both comments and identifiers can be arbitrarily nested
             */
            if (sql.contains("/*") || sql.contains("--")) return false; // too complicated to check that identifiers do not contain question marks
            return !hasQuestionMarkInIdentifier(sql);
        } else {
            return true;
        }
    }

    @Override
    public boolean supportsTransactionalDdl() {
        return true;
    }

    @Override
    public String getLeftoverPipelineViewsQuery(String schema) {
        // ESCAPE '@' makes the underscore literal, so only view names starting with "DSSVIEW_"
        // match and not "DSSVIEW" followed by any character.
        return "SELECT schema_name(schema_id), name FROM sys.views WHERE name LIKE 'DSSVIEW@_%' ESCAPE '@'"
                + getSchemaConditionForListingViews(schema, "schema_name(schema_id)", "");    
    }

    /**
     * SQL Server's two-argument LOG takes the value first and the base second, so base 2.0 gives
     * "LOG(x, 2.0)".
     */
    @Override
    public String getLogClause(double base, String argument) {
        return "LOG(" + argument + ", " + base + ")";
    }

    @Override
    public boolean canCastDSSFormatToTemporal() {
        return true;
    }

    @Override
    public boolean shouldForceFormatForDateComparison() {
        return true;
    }

    @Override
    public UpsertWriter getUpsertWriter() {
        // The MERGE-based writer is returned with concurrent upserts disabled.
        return new SQLUtils.MergeIntoUpsertWriter(this, false, false, false, false) {
            @Override
            public boolean canUpsertConcurrently() {
                return false;
            }
        };
    }
    
    @Override
    public UpdateSelectWriter getUpdateSelectWriter() {
        return new SQLUtils.UpdateFromJoinUpdateSelectWriter(this);
    }

    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
        return new SQLUtils.RegularTableMaterializedTemporaryTableWriter(this, true) {
            @Override
            protected String generateCTASTemp(String tempFullName, String targetFullName, String fieldsDef) {
                // SELECT TOP 0 ... INTO creates an empty table with the target's columns, so the
                // temporary copy's layout comes from the target table.
                return String.format("SELECT TOP 0 * INTO %s FROM %s", tempFullName, targetFullName);
            }
        };
    }

    @Override
    public boolean supportGroupByIndex() {
        return false;
    }

    
}
