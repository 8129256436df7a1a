/*
 * Maps internal column types to Oracle column types and back, binds and reads JDBC values, and
 * turns the expression operators into Oracle SQL text. Two fields, the identifier length limit and
 * the optional DATE-as-dateonly preference, are fixed when an instance is built; every other
 * method builds its result from its arguments alone. initOperators first calls the generic
 * registration and then adds Oracle renderings for many operator types. Temporal text passes
 * through castToDate, quoteDate, date, dateOnly and datetimeNoTz, which call
 * alreadyCastedToTemporal and isCast so that an expression already converted to a date is cast
 * rather than parsed a second time.
 */
package com.daltetra.dip.sql;

import static com.daltetra.dip.sql.queries.QueryUtils.OperatorType.*;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.OracleConnection;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset.TypeSystemVersion;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLUtils.MergeIntoBasedUpdateSelectWriter;
import com.daltetra.dip.sql.SQLUtils.MergeIntoUpsertWriter;
import com.daltetra.dip.sql.SQLUtils.RegularTableMaterializedTemporaryTableWriter;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.daltetra.dip.sql.queries.QueryUtils.AbstractOperator;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.DoubleQuotedNoEscapeFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.MultiLineCommentFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.OracleQuotedStringLiteralFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.SingleLineCommentFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.SingleQuotedNoEscapeFinder;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class OracleSQLDialect extends GenericSQLDialect {

    /**
     * Oracle format mask, with its single quotes, spliced straight into generated SQL. It reads
     * ISO text with a literal T separator, fractional seconds and a time zone region. quoteDate
     * and date use it when the value contains 'T'.
     */
    private final String FORMAT_TZ = "'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZR'";
    /**
     * Mask for text without a T or a zone; callers wrap the parsed value in FROM_TZ(..., 'UTC') so
     * it is read as UTC.
     */
    private final String FORMAT_NTZ = "'YYYY-MM-DD HH24:MI:SS.FF'";

	/**
	 * Upper bound on identifier length, 30 unless a constructor sets it. It is checked by
	 * failIfInvalidColumnIdentifier and used for truncation by makeCompliantIdentifier.
	 */
	private int maxIdentifierLength = 30;
	/**
	 * Tri-state preference: null means no explicit choice, and adjustDateonlyReadMode then starts
	 * from false before the dataset property is consulted.
	 */
	private Boolean sqlDateAsDateonly = null;

	/**
	 * Defaults to a 30-character identifier limit and no DATE-as-dateonly preference.
	 */
	public OracleSQLDialect() {
		this(30, null);
	}

	public OracleSQLDialect(int maxIdentifierLength, Boolean sqlDateAsDateonly) {
		this.maxIdentifierLength = maxIdentifierLength;
		this.sqlDateAsDateonly = sqlDateAsDateonly;
	}

	/**
	 * Takes the identifier limit from the dataset's Oracle connection and leaves sqlDateAsDateonly
	 * null. Any failure keeps the default of 30 and is only logged: a missing connection, a
	 * dataset whose params are not SQL config, or a connection that is not an OracleConnection
	 * (ClassCastException).
	 */
	public OracleSQLDialect(AuthCtx auth, Dataset ds) {
		String connectionName = ((AbstractSQLConfig) ds.getParams()).connection;
		try {
			AbstractSQLConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(auth, connectionName, AbstractSQLConnection.class);
			maxIdentifierLength = ((OracleConnection) connection).params.maxIdentifierSize;
		} catch (Exception e) {
			logger.error("Unable to get connection for building Oracle dialect, max identifier size defaulted to " + maxIdentifierLength);
		}
	}

	/**
	 * Returns false, so unlimited strings are not widened to a maximum size; getSQLType maps
	 * lengths -1 and -2 to nclob.
	 */
	@Override
	protected boolean shouldTurnUnlimitedStringSizeToMaxSize() {
		return false;
	}

	@Override
	protected boolean canWriteInfinityOrNaN() {
		return false;
	}

    @Override
    public boolean needSubQueryForConstantInWhereClause() {
        return true;
    }

	/**
	 * Chooses the DDL type for a column. Each mapping lists the internal type, the main JDBC type
	 * code and the DDL text, followed by the other JDBC type codes the mapping accepts alongside
	 * it.
	 */
	@Override
	public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
		switch (schemaColumn.getType()) {
		// All integer widths share the Oracle "integer" DDL; INT and BIGINT both map to Type.INT.
		case TINYINT:
			return new DSSTypeSQLMapping(Type.TINYINT, Types.NUMERIC, "integer");
		case SMALLINT:
			return new DSSTypeSQLMapping(Type.SMALLINT, Types.NUMERIC, "integer");
		case INT:
		case BIGINT:
			return new DSSTypeSQLMapping(Type.INT, Types.NUMERIC, "integer");
		case FLOAT:
			return new DSSTypeSQLMapping(Type.FLOAT, 100 /* BINARY_FLOAT */, "binary_float", Types.NUMERIC, Types.DOUBLE, Types.FLOAT);
		case DOUBLE:
			return new DSSTypeSQLMapping(Type.DOUBLE, 101 /* BINARY_DOUBLE */, "binary_double", Types.NUMERIC, Types.DOUBLE);
		case STRING:
			// The limit is getDefaultVarcharLen (2000). A max length of 2000 gives
			// nvarchar2(2000), while 2001 or the unbounded markers -1 and -2 give nclob.
			if (schemaColumn.getMaxLength() == -1 || schemaColumn.getMaxLength() == -2 || schemaColumn.getMaxLength() > getDefaultVarcharLen()) {
				// nclob cannot take a size limit
				return new DSSTypeSQLMapping(Type.STRING, Types.NCLOB, "nclob", Types.ARRAY, Types.OTHER, Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.NVARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB);
			} else {
				return new DSSTypeSQLMapping(Type.STRING, Types.NVARCHAR, "nvarchar2(" + schemaColumn.getMaxLength() + ")", Types.ARRAY, Types.OTHER, Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.NVARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB, Types.DATE, Types.TIMESTAMP, Types.TIME);
			}
		// Booleans are stored as integers 0 and 1. CAST_BOOL_TO_COLUMN, CAST to BOOLEAN, ISTRUE
		// and ISFALSE in initOperators produce or test exactly these values.
		case BOOLEAN:
			return new DSSTypeSQLMapping(Type.BOOLEAN, Types.NUMERIC, "integer");
		// Zoned instants use timestamp with local time zone and also accept TIMESTAMPTZ columns.
		case DATE:
			return new DSSTypeSQLMapping(Type.DATE, -102 /* TIMESTAMPLTZ */, "timestamp with local time zone", -101 /* TIMESTAMPTZ */);

		case DATEONLY:
			return new DSSTypeSQLMapping(Type.DATEONLY, Types.TIMESTAMP, "date", Types.DATE);

		case DATETIMENOTZ:
			return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestamp", Types.DATE);

		// Complex types are rejected through throwUnhandledColumnType. The Error below is reached
		// only if that call returns or the type is not listed in the switch.
		case GEOMETRY:
		case GEOPOINT:
		case MAP:
		case ARRAY:
		case OBJECT:
			throwUnhandledColumnType(schemaColumn, dataset);
		}
		throw new Error("unreachable");
	}

	/**
	 * Picks the read mode for Oracle DATE columns. Only an OracleSQLDialect reading a managed
	 * dataset on type system V1 can switch to datetimenotzReadMode; every other case returns
	 * dateonlyReadMode unchanged.
	 */
	public static ReadTemporalMode adjustDateonlyReadMode(
			ReadTemporalMode dateonlyReadMode,
			ReadTemporalMode datetimenotzReadMode,
			SQLDialect dialect,
			Dataset dataset) {
		if (dialect instanceof OracleSQLDialect) {
			OracleSQLDialect oracleSQLDialect = (OracleSQLDialect) dialect;
			if (dataset != null && dataset.isManaged()) {
				if (dataset.getTypeSystemVersion() == TypeSystemVersion.V1) {
					// Precedence runs from false, to the dialect flag when it is non-null, to the
					// dataset property "sqlDate.as.dssDateonly", which wins when set. For example,
					// a flag of null with the property unset gives datetimenotzReadMode, and a
					// flag of false with the property set to true gives dateonlyReadMode.
					boolean useNewStyle = false;
					useNewStyle = oracleSQLDialect.sqlDateAsDateonly != null
							? oracleSQLDialect.sqlDateAsDateonly.booleanValue()
							: useNewStyle;
					useNewStyle = dataset.getDkuPropertiesAsParams().getBoolParam("sqlDate.as.dssDateonly", useNewStyle);
					return useNewStyle ? dateonlyReadMode : datetimenotzReadMode;
				}
			}
		}
		return dateonlyReadMode;
	}

	@Override
	public SchemaColumn fromSQLType(
			String name,
			int sqlType,
			String sqlTypeName,
			int sqlPrecision,
			int sqlScale,
			ReadTemporalMode datetimenotzReadMode,
			ReadTemporalMode dateonlyReadMode) {
		// NUMERIC or DECIMAL with precision and scale both 0 (no declared bounds) is read as
		// DOUBLE. Otherwise scale 0 means an integer column: NUMBER(10) becomes BIGINT and
		// NUMBER(10,2) becomes DOUBLE.
		if (sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC) {
			if (sqlScale == 0 && sqlPrecision == 0) {
				return new SchemaColumn(name, Type.DOUBLE);
			} else {
				return new SchemaColumn(name, sqlScale == 0 ? Type.BIGINT : Type.DOUBLE);
			}
		} else if (sqlType == java.sql.Types.TIMESTAMP && (sqlScale == 0 && sqlPrecision == 0 || "date".equalsIgnoreCase(sqlTypeName))) {
			// Oracle DATE columns are reported as TIMESTAMP
			if (dateonlyReadMode == ReadTemporalMode.AS_DATE) {
				// Reached for TIMESTAMP columns reported with zero precision and scale or with
				// type name "date". AS_DATE also sets the timestamp-no-tz-as-date flag, AS_STRING
				// keeps the driver's text, and any other mode gives DATEONLY.
				return new SchemaColumn(name, Type.DATE).withTimestampNoTzAsDate(true);
			} else if (dateonlyReadMode == ReadTemporalMode.AS_STRING) {
				return new SchemaColumn(name, Type.STRING);
			} else {
				return new SchemaColumn(name, Type.DATEONLY);
			}
		} else {
			return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode, dateonlyReadMode);
		}
	}

	@Override
	public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
		switch (dssType) {
		case DATE:
			// msSinceEpoch signals unparsable text with Long.MAX_VALUE. That sentinel is rejected
			// with IllegalArgumentException rather than bound as a far-future timestamp.
			long timestamp = typeDate.msSinceEpoch(dssStrVal);
			if (timestamp == Long.MAX_VALUE) {
				throw new IllegalArgumentException("Invalid date: " + dssStrVal);
			} else {
				ps.setTimestamp(colIdx, new Timestamp(timestamp));
			}
			break;
		default:
			super.fill(ps, dssType, colIdx, dssStrVal);
		}
	}

	@Override
	public String getCreateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset, InfoMessages messages,
			boolean ifNotExist) {
		// Callers must pass ifNotExist false. With assertions enabled, true fails here; otherwise
		// the flag is passed on to the generic builder.
		assert !ifNotExist;
		return super.getCreateTableStatementSQL(connection, dataset, messages, ifNotExist);
	}

	/**
	 * Column names are kept exactly as given, with no character cleanup.
	 */
	@Override
	public String cleanupColumnName(String columnName) {
		return columnName;
	}

	@Override
	public String getValueAsDSSString(final ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn,
			boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
		Type dssType = schemaColumn.getType();
		// Oracle-specific type codes are handled first, and anything unmatched falls through to
		// the generic reader.
		switch (sqlType) {
		// BFILE contents are never read; the value is always null.
		case -13: // BFILE
			return null;

		case 100: // BINARY_FLOAT
		case 101: // BINARY_DOUBLE
			// Do not normalize floats and doubles, returns the value exactly as is.
			return rs.getString(colIdx);

		case java.sql.Types.TIMESTAMP:
			// Pairs with fromSQLType's AS_STRING mode: a DATE column typed as STRING returns the
			// driver's own text instead of a formatted timestamp.
			if (dssType == Type.STRING && "date".equalsIgnoreCase(rs.getMetaData().getColumnTypeName(colIdx))) {
				return rs.getString(colIdx);
			} else {
				return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate,
						assumedTz);
			}
		case -102: // TIMESTAMPLTZ
		case -101: // TIMESTAMPTZ
			// Zoned values become epoch milliseconds and are then printed in the shared ISO
			// format; SQL NULL stays null.
			Timestamp ts = rs.getTimestamp(colIdx);
			if(ts == null) {
				return null;
			}
			return DKUtils.isoFormatReadableByDateFormat(ts.getTime());

		// CLOB and NCLOB values are read whole as Java strings.
		case java.sql.Types.CLOB:
		case java.sql.Types.NCLOB:
			return rs.getString(colIdx);
		default:
			return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate,
					assumedTz);
		}
	}

	/**
	 * Emulate "DROP TABLE IF EXISTS": Oracle does not support "IF EXISTS"
	 * for drop table
	 */
	@Override
	public void tryDeleteTable(SQLConnectionWrapper conn, String catalog, String schema, String table) throws SQLException {
		try {
            // A successful DROP returns normally. Error 942 means the table was absent: the
            // transaction is rolled back and the error swallowed, so the call acts as "drop if
            // exists". Any other error is logged and rethrown.
            SQLUtils.safeExec(conn, "DROP TABLE " + getQuotedTableFullName(catalog, schema, table));
		} catch (SQLException e) {
			if (e.getErrorCode() == 942) { // 942 ORA-00942: table or view does not
											// exist
				logger.info("Table did not exist");
				conn.rollback();
			} else {
				logger.error("Error dropping table " + getQuotedTableFullName(catalog, schema, table) + " : " + e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * ON COMMIT PRESERVE ROWS keeps the session's rows across commits until the table is truncated
	 * or the session ends.
	 */
	@Override
	public String createTemporaryTable(SQLTable table, String columnListExpr) {
		return "CREATE GLOBAL TEMPORARY TABLE " + getQuotedTableFullName(table) + " (" + columnListExpr + ") ON COMMIT PRESERVE ROWS";
	}

	@Override
	public String[] createTemporaryTableAs(SQLTable table, String selectExpr) {
		return new String[] { "CREATE GLOBAL TEMPORARY TABLE " + getQuotedTableFullName(table) + " ON COMMIT PRESERVE ROWS AS " + selectExpr};
	}

	/**
	 * Works with the ON COMMIT PRESERVE ROWS tables above, whose session rows remain until they
	 * are truncated.
	 */
	@Override
	public boolean needsTruncateBeforeDropTemporaryTable() {
		return true;
	}

	@Override
	public boolean supportsIndexing() {
		return false;
	}

	/**
	 * Unquoted table identifiers are treated as folded to upper case.
	 */
	@Override
	public DefaultUnquotedCase getDefaultUnquotedCaseForTables() {
		return DefaultUnquotedCase.UPPER;
	}

	/**
	 * Default size for varchar2 columns in database
	 */
	@Override
	public int getDefaultVarcharLen() {
		// Serves as the nvarchar2/nclob threshold in getSQLType and as the table and column
		// comment length limit below.
		return 2000; /* maximum size of varchar2 by default in DB is 4000 per column */
	}

	@Override
	public int getMaxPossibleVarcharLen() {
		return 4000;
	}

	@Override
	public String getLimitedQuery(String query, long size) {
		// Trimming first lets the "select" prefix test and the trailing-semicolon test work on
		// padded input.
		query = query.trim();
		// Any occurrence of "rownum", in any case, is taken to mean the query already limits
		// itself, and it is returned untouched.
		if (query.toLowerCase().contains("rownum")) {
			return query;
		}
		if (query.toLowerCase().startsWith("select")) {
			// removes last ";" if any
			if (query.endsWith(";")) {
				// A semicolon cannot sit inside the subquery, so a single trailing one is dropped.
				query = query.substring(0, query.length() - 1);
			}
			// Example: "select a from t;" with size 10 gives "SELECT * FROM (\nselect a from t\n)
			// WHERE rownum <= 10". Statements not starting with select, such as WITH queries, are
			// returned unchanged.
			return "SELECT * FROM (\n" + query + "\n) WHERE rownum <= " + size;
		} else {
			return query;
		}
	}

	@Override
	public LimitMethod getLimitMethod() {
		return LimitMethod.WRAP_QUERY;
	}

	/**
	 * The same rownum predicate for callers that append it to an existing WHERE clause.
	 */
	@Override
	public String limitQueryUsingWhere(long size) {
		return "rownum <= " + size;
	}

	/**
	 * Regex back-references are written as \1, \2, and so on.
	 */
	@Override
	public String captureGroup(int group) {
		return "\\" + group;
	}

	@Override
	public boolean supportsNonCapturingGroups() {
		return false;
	}

	@Override
	public boolean supportsLookAroundExpressions() {
		return false;
	}

	@Override
	public void failIfInvalidColumnIdentifier(String identifier) {
		super.failIfInvalidColumnIdentifier(identifier);
		// The generic checks run first, then the length limit. With the default of 30, a
		// 31-character name throws.
		if (identifier.length() > maxIdentifierLength) {
			throw new IllegalArgumentException(
					"Oracle identifiers in this connection cannot have more than " + maxIdentifierLength + " characters");
		}
	}

	@Override
	public String quoteDateOnly(String str) {
		// The text is quoted first, so dateOnly sees a string starting with a quote, which
		// alreadyCastedToTemporal rejects. "2020-01-31" therefore becomes TO_DATE('2020-01-31',
		// 'YYYY-MM-DD').
		return dateOnly(quoteString(str));
	}

	private String dateOnly(String str) {
		// An expression that is already a date or timestamp only needs a type change; anything
		// else is parsed as yyyy-MM-dd text.
		if (alreadyCastedToTemporal(str)) {
			return "CAST(" + str + " AS DATE)";
		} else {
			return "TO_DATE(" + str + ", 'YYYY-MM-DD')";
		}
	}

	@Override
	public String quoteDatetimeNoTz(String str) {
		return datetimeNoTz(quoteString(str));
	}

	private String datetimeNoTz(String str) {
		// Same split as dateOnly, but targets TIMESTAMP and parses text with fractional seconds.
		if (alreadyCastedToTemporal(str)) {
			return "CAST(" + str + " AS TIMESTAMP)";
		} else {
			return "TO_TIMESTAMP(" + str + ", 'YYYY-MM-DD HH24:MI:SS.FF')";
		}
	}

	private String removeIdentifiers(String str) {
		// Lazy match from one double quote to the next. Each quoted identifier, quotes included,
		// is removed; the whitespace runs this leaves are then collapsed and the result trimmed.
		// For example, CAST("a b" AS DATE) becomes CAST( AS DATE).
		String regex = "([\"]).*?\\1";
		return str
				// Get rid of identifiers '"'
				.replaceAll(regex, "")
				// Get rid of duplicated spaces (introduced by removing identifiers)
				.replaceAll("\\s{2,}", " ")
				.trim();
	}

	/**
	 * Tells whether an expression is a CAST whose outermost target type starts with castType. The
	 * text must begin with uppercase "CAST", and only an uppercase AS with a space on each side is
	 * recognised; a lowercase "as" makes the method return false.
	 */
	private boolean isCast(String str, String castType) {
		// Example: CAST ( "___[ m?e[ \"s\" ,,,,, ( m -)  as decimal(4,5)) as timestamp "
		// We try to get rid of literal content because literal can contain either keywords or parenthesis that brings confusion
		// We also beware of what is between identifier ('"') because it can contain same things
		if(!str.startsWith("CAST")) {
			return false;
		}

		// Comments and string literals are emptied with the same finders used for statement
		// splitting. Their contents cannot then add parentheses or AS keywords to the scan.
		Splitter splitter = new Splitter(getSemicolonExclusionPortionFinders());
		// String literals removal needs an irreversible strip. We create a first representation where literals have no content
		str = splitter.stripCommentsAndStrings(str);
		// Strips identifier if they contains parenthesis or AS
		str = removeIdentifiers(str);

		// The scan starts just after the first opening parenthesis, and every AS candidate is
		// measured from that point.
		int fromIndex = str.indexOf('(') + 1;
		int startIndex = fromIndex;
		int index = 0;
		while(true) {
			if ((index = str.indexOf(" AS ", fromIndex)) <= 0) {
				// No more "AS"
				return false;
			}

			// Check that the parenthesis before this "AS" are balanced
			String before = str.substring(startIndex, index);
			// Example: for CAST(CAST(x AS FLOAT) AS DATE), the first AS has "CAST(x" before it,
			// which is unbalanced, so the scan moves on. The second AS has "CAST(x AS FLOAT)"
			// before it, which is balanced, and "DATE)" starts with DATE.
			if (StringUtils.countMatches(before, "(") != StringUtils.countMatches(before, ")")) {
				// This method is to ensure that an expression like CAST( rand() AS float) as timestamp
				// is 'recognized' as cast to timestamp and not cast to float.
				// We continue to search 'AS' keywords until it is outside parenthesis
				fromIndex = index + 4;
				continue;
			}

			// We keep only characters after the keyword 'AS', meaning the type we want to cast to
			str = str.substring(index + 4);

			// This is a prefix test, so a target of "TIMESTAMP WITH TIME ZONE" also counts as
			// TIMESTAMP.
			return str.startsWith(castType);
		}
	}

	/**
	 * Case-sensitive prefix test against the functions that this class's own temporal helpers
	 * emit. Their output is therefore recognised and cast rather than wrapped in a second parse.
	 */
	public boolean alreadyCastedToTemporal(String str){
		return
			str.startsWith("FROM_TZ") ||
			str.startsWith("TO_TIMESTAMP_TZ") ||
			str.startsWith("TO_DATE") ||
			str.startsWith("TO_TIMESTAMP") ||
			str.startsWith("SYS_EXTRACT_UTC") ||
			isCast(str, "TIMESTAMP") ||
			isCast(str, "DATE");
	}

	@Override
	public String quoteDate(String str) {
		// checking for the 'T' character allows backward compatibility
		if (alreadyCastedToTemporal(str)){
			// Expects the raw, unquoted literal. An expression that is already temporal is cast
			// and tagged UTC. "2020-01-31T10:00:00Z" contains T and is parsed with FORMAT_TZ.
			// "2020-01-31 10:00:00" is parsed with FORMAT_NTZ and tagged UTC.
			return "FROM_TZ(CAST(" + str + " AS TIMESTAMP ), 'UTC')";
		} else if (str.contains("T")) {
			return "TO_TIMESTAMP_TZ('" + str + "', "+FORMAT_TZ+")";
		} else {
			return "FROM_TZ(TO_TIMESTAMP('" + str + "', " + FORMAT_NTZ + "), 'UTC')";
		}
	}

	private String date(String str) {
		// Used for columns and sub-expressions. A quoted identifier or an already temporal
		// expression is cast to TIMESTAMP and tagged UTC.
		if(str.startsWith("\"") || alreadyCastedToTemporal(str)){
			return "FROM_TZ(CAST(" + str + " AS TIMESTAMP), 'UTC')";
		} else {
			// The expression is taken to be string-valued, so a CASE picks the format per row at
			// run time, depending on whether that row's text contains T.
			return "(CASE WHEN " + str + " LIKE '%T%' THEN TO_TIMESTAMP_TZ(" + str + ", "+FORMAT_TZ+") ELSE FROM_TZ(TO_TIMESTAMP(" + str + ", " + FORMAT_NTZ + "), 'UTC') END)";
		}
	}

	public String castToDate(Type requestedType, String value) {
		// If the value starts with a digit, it is a raw literal that has been parsed by DSS and
		// it is replaced with a TO_TIMESTAMP(.....)
		// otherwise it is a column, or a sub expression that must be considered to be ALREADY in the internal
		// DEFAULT datetime format as yyyy-MM-dd HH:mm:ss or yyyy-MM-dd for date only.
		boolean isRawLiteral = StringUtils.isNotEmpty(value) && Character.isDigit(value.charAt(0));
		// isRawLiteral holds when the text starts with a digit. Example: "2020-01-31" as DATEONLY
		// goes to quoteDateOnly, while a column "\"d\"" goes to dateOnly and becomes TO_DATE("d",
		// 'YYYY-MM-DD'). Empty text takes the non-literal path, and non-temporal types throw.
		switch (requestedType) {
			case DATE:
				return isRawLiteral ? quoteDate(value) : date(value);
			case DATEONLY:
				return isRawLiteral ? quoteDateOnly(value) : dateOnly(value);
			case DATETIMENOTZ:
				return isRawLiteral ? quoteDatetimeNoTz(value) : datetimeNoTz(value);
			default:
				throw new IllegalArgumentException("castToDate call but not a date, type=" + requestedType);
		}
	}

    /**
     * Oracle SQL has no % operator, so modulo is written with MOD. The method is protected, so the
     * MOD operator below renders through any override.
     */
    protected String modExpression(String op1Expr, String op2Expr) {
        return "MOD(" + op1Expr + "," + op2Expr + ")";
    }

	@Override
	protected void initOperators() {
		// The generic operators are registered first; the entries below are registered after them
		// for the same operator types.
		super.initOperators();

		addOperator(new SimpleUnaryFunction(STRING_TO_TIMESTAMPTZ, "TO_TIMESTAMP_TZ(", ", 'YYYY-MM-DD HH24:MI:SS.FF TZR') AS TIMESTAMP WITH  TIME ZONE)"));
		// Parses yyyy-MM-dd text into an Oracle DATE.
		addOperator(new SimpleUnaryFunction(STRING_TO_DATE, "TO_DATE(", ", 'YYYY-MM-DD')"));
		// Parses yyyy-MM-dd HH24:MI:SS.FF text into a TIMESTAMP.
		addOperator(new SimpleUnaryFunction(STRING_TO_TIMESTAMP, "TO_TIMESTAMP(", ", 'YYYY-MM-DD HH24:MI:SS.FF')"));

		/* Boolean outputs are directly stored in the formula table as either true or false
		 * But this is not compatible with Oracle (we need boolean to be an int = 0 or 1)
		 * So when receiving a boolean, we prefer to store with CAST instead */
		addOperator(new Function(this, CAST_BOOL_TO_COLUMN, "CAST", Arity.UNARY) {
			// The predicate is wrapped in a CASE so that the stored value is the integer 1 or 0
			// that getSQLType uses for booleans.
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String ret = toSQLNoBrackets(args[0]);
					return String.format("CAST(CASE WHEN %s THEN 1 ELSE 0 END AS INTEGER)", ret);
			}
		});

		// Each digest is built by hashingOperator.
		addOperator(hashingOperator(MD5, "MD5"));
		addOperator(hashingOperator(SHA256, "SHA256"));
		addOperator(hashingOperator(SHA512, "SHA512"));

		addGenericFunction(STDDEV_SAMP, "STDDEV_SAMP", Arity.UNARY);
		addGenericFunction(MEDIAN, "MEDIAN", Arity.UNARY);
		// The statistical mode maps to Oracle's STATS_MODE.
		addGenericFunction(MODE, "STATS_MODE", Arity.UNARY);

        addOperator(new Operator(this, MOD, "%", Arity.BINARY, 2) {
            @Override
            public String apply(Expr[] args) {
                String op1Expr = toSQLNoBrackets(args[0]);
                String op2Expr = toSQLNoBrackets(args[1]);
                // Example: a % b renders as MOD(a,b).
                return modExpression(op1Expr, op2Expr);
            }
        });

        // Oracle CONCAT only takes 2 arguments, so more arguments are nested
		addOperator(new Function(this, CONCAT, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				String first = toSQLNoBrackets(args[0]);
				String second;
				if (args.length == 2) {
					second = toSQLNoBrackets(args[1]);
				} else if (args.length > 2) {
					// The tail is rendered recursively, so (a, b, c) becomes CONCAT(a, CONCAT(b,
					// c)). A single argument throws, and the recursive call always receives at
					// least two.
					second = apply(Arrays.copyOfRange(args, 1, args.length));
				} else {
					throw new SQLGenerationException(
							"CONCAT requires at least two arguments");
				}
				return "CONCAT(" + first + ", " + second + ")";
			}
		});

		addOperator(new Function(this, AGG_CONCAT, "LISTAGG", Arity.TERNARY)  {
			@Override
			public String apply(Expr[] args) {
				String column = toSQLNoBrackets(args[0]);
				// The separator argument must be a constant holding a String or null; any other
				// value type fails the casts.
				ConstExpr separatorExpr = (ConstExpr) args[1];
				String separator = (String) separatorExpr.value;

				/*
				 * NOTE: ORDER_BY is mandatory
				 */
				if (separator == null) {
					// NOTE: internal char limit in Oracle is 4000
					// for ListAgg, the separator is still used between null values.
					// Thus in order to be aligned with the other BDD, we force the empty
					// separator to  ''
					return "LISTAGG(CAST(" + column + " as VARCHAR2(4000))" + ", '') WITHIN GROUP (ORDER BY 0)";
				} else {

					// The column is cast to VARCHAR2(4000) before aggregation. ORDER BY 0 sorts by
					// a constant: it fills the required WITHIN GROUP clause without fixing any
					// order among the values.
					return "LISTAGG(CAST(" + column + " as VARCHAR2(4000))" + ", "
							+ toSQLNoBrackets(separatorExpr) + ") WITHIN GROUP (ORDER BY 0)";
				}
			}
		});

		addOperator(new Operator(this, NOT, null, Arity.UNARY, SQLPriority.NOT.priority, false) {
			@Override
			public String apply(Expr[] args) {
				// The operand is bracketed only when its own priority is lower than NOT's.
				String arg1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.NOT.priority);
				return "NOT " + arg1;
			}
		});

		addOperator(new Operator(this, NE, null, Arity.BINARY, SQLPriority.OR.priority) {
			@Override
			public String apply(Expr[] args) {
				// The null handling below is added only for operands that are not constants.
				boolean aIsConst = args[0] instanceof ConstExpr;
				boolean bIsConst = args[1] instanceof ConstExpr;

				// Oracle treats the empty string as null, so comparing to the empty string
				// is done on the length of the other operand

				if (bIsConst && "".equals(((ConstExpr) args[1]).value)) {

					// LENGTH of NULL is NULL, so rows where the other side is null or empty do not
					// satisfy this test.
					return "(LENGTH(" + toSQLNoBrackets(args[0]) + ") > 0)";

				} else if (aIsConst && "".equals(((ConstExpr) args[0]).value)) {

					return "(LENGTH(" + toSQLNoBrackets(args[1]) + ") > 0)";

				} else {

					String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
					String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
					String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
					String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
					String baseComparison = a1 + " != " + b1;
					// Built without outer brackets and registered with OR priority, matching its
					// top-level OR. Two columns give "a != b AND a IS NOT NULL AND b IS NOT NULL
					// OR a IS NULL AND b IS NOT NULL OR a IS NOT NULL AND b IS NULL". A column
					// against the constant 5 gives "a != 5 AND a IS NOT NULL OR a IS NULL". Two
					// constants give just "a != b".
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
					if (!aIsConst && !bIsConst) {
						oneIsNull = a2 + " IS NULL AND " + b2 + " IS NOT NULL OR " + a2 + " IS NOT NULL AND " + b2
								+ " IS NULL";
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
			}
		});

		// Strict comparison that excludes nulls explicitly. a > 3 renders as "a > 3 AND a IS NOT
		// NULL", and two columns require both to be non-null. LT, GE and LE below follow the same
		// pattern with their own symbol.
		addOperator(new Operator(this, GT, null, Arity.BINARY, SQLPriority.AND.priority) {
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

		addOperator(new Operator(this, LT, null, Arity.BINARY, SQLPriority.AND.priority) {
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


		addOperator(new Operator(this, GE, null, Arity.BINARY, SQLPriority.AND.priority) {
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


		addOperator(new Operator(this, LE, null, Arity.BINARY, SQLPriority.AND.priority) {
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

		addOperator(new Operator(this, EQ, "=", Arity.BINARY, SQLPriority.OR.priority) {
			@Override
			public String apply(Expr[] args) {
				boolean aIsConst = args[0] instanceof ConstExpr;
				boolean bIsConst = args[1] instanceof ConstExpr;

				// Oracle treats the empty string as null, so comparing to the empty string
				// is done on the length of the other operand

				if (bIsConst && "".equals(((ConstExpr) args[1]).value)) {
					// Comparison with the empty string is made through LENGTH of the other
					// operand, for the same reason as NE above.
					return "(LENGTH(" + toSQLNoBrackets(args[0]) + ") = 0)";

				} else if (aIsConst && "".equals(((ConstExpr) args[0]).value)) {

					return "(LENGTH(" + toSQLNoBrackets(args[1]) + ") = 0)";

				} else {
					// Two columns compare equal when their values match or both are null, giving
					// "a = b AND a IS NOT NULL AND b IS NOT NULL OR a IS NULL AND b IS NULL". A
					// column against a constant only adds the column's IS NOT NULL.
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
					} else if (!bIsConst) {
						bothNotNull = b2 + " IS NOT NULL";
					}
					if (bothNotNull != null) {
						ret += " AND " + bothNotNull;
					}
					String bothNull = null;
					if (!aIsConst && !bIsConst) {
						bothNull = a2 + " IS NULL AND " + b2 + " IS NULL";
					}
					if (bothNull != null) {
						ret += " OR " + bothNull;
					}
					return ret;

				}

			}
		});

		addOperator(new LikeEscapeOperator(CONTAINS, true, true));
		addOperator(new LikeEscapeOperator(STARTS_WITH, true, true));
		addOperator(new LikeEscapeOperator(ENDS_WITH, true, true));

		addOperator(new Operator(this, CAST, null, Arity.NARY, SQLPriority.EQ.priority) {
			@Override
			public String apply(Expr[] args) {
				// args[1] names the target type and optional args[2] a maximum length. currentType
				// can be null when the input's type is unknown.
				Type currentType = args[0].outputType.dssType;
				Type requestedType = getParamAs(args[1], Type.class);
				String x1 = toSQLNoBrackets(args[0]);

				if (requestedType == Type.BOOLEAN) {
					if (currentType == Type.STRING) {
						// Text is matched case-insensitively against booleanTrueValuesRegex
						// anchored at both ends, giving 1 on a match, 0 otherwise, and NULL for
						// null input.
						return "cast(case when ("+ x1 + ") is null then null when regexp_like("+ x1 + ", '^" + booleanTrueValuesRegex + "$', 'i') then 1 else 0 end as integer)";
					} else {
						// DECODE maps 0 to 0, NULL to NULL and every other value to 1.
						return "DECODE(CAST(" + x1 + " AS INTEGER),0, 0, NULL, NULL, 1)";
					}
				}
				if (requestedType.isTemporal()) {
					// Case where we just want to check the type
					// CAST_DATE( ... ) -> CAST_DATE
					if (args[0] instanceof OperatorExpr &&
							((OperatorExpr) args[0]).op == OperatorType.CAST) {
						// A nested CAST already produces the temporal value, so it is returned
						// without a second conversion.
						return x1;
					}
					// Temporal targets go through castToDate, which chooses parsing or casting
					// from the first character of the rendered text.
					return castToDate(requestedType, x1);
				} else {
					if (requestedType == Type.STRING && currentType != null && currentType.isNumeric()) {
						return "TO_NCHAR(" + x1 + ")";
					} else if (requestedType == Type.STRING) {
						return "TO_NCHAR(" + x1 + ")";
					} else if (currentType != null && currentType == requestedType) {
						// Same source and target type: only brackets are added.
						return "(" + x1 + ")";
					} else {
						// -1 is passed to the generic cast when no length argument is given.
						int maxLength = -1;
						if (args.length > 2) {
							maxLength = getParamAs(args[2], Integer.class);
						}
						return cast(x1, currentType, requestedType, maxLength);
					}
				}
			}
		});

		// Arguments are end, start and unit, and the result counts whole units from start to end.
		addOperator(new Function(this, DATEDIFF, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				String end = toSQLNoBrackets(args[0]);
				String start = toSQLNoBrackets(args[1]);
				String unit = getParamAs(args[2], String.class);

				// Zoned DATE operands are converted to UTC timestamps first, so both sides are
				// compared on the same clock.
				if (args[0].outputType != null && args[0].outputType.dssType == Type.DATE) {
					end = "SYS_EXTRACT_UTC(" + end + ")";
				}
				if (args[1].outputType != null && args[1].outputType.dssType == Type.DATE) {
					start = "SYS_EXTRACT_UTC(" + start + ")";
				}

				// Subtracting Oracle DATEs yields days as a fraction, so one hour is 1/24.
				String diff = "CAST(" + end + " AS DATE) - CAST(" + start + " AS DATE)";
				String endDayPart = "(CAST(" + end + " AS DATE) - TRUNC(CAST(" + end + " AS DATE)))";
				String startDayPart = "(CAST(" + start + " AS DATE) - TRUNC(CAST(" + start + " AS DATE)))";

				switch (unit) {
					case "YEAR":
						// YEAR applies the MONTH rule below and then divides by 12 before
						// truncating.
						return "TRUNC((MONTHS_BETWEEN(" + end + ", " + start + ") + SIGN(" + endDayPart + " - " + startDayPart + ") / 31)/12)";
					case "MONTH":
						// SIGN of the time-of-day difference, divided by 31, shifts MONTHS_BETWEEN
						// slightly. Example: end 2020-03-15 08:00 and start 2020-01-15 10:00 give
						// 2 months. The end time of day is earlier, so 2 - 1/31 ≈ 1.97, which
						// truncates to 1 because the second month is incomplete.
						return "TRUNC(MONTHS_BETWEEN(" + end + ", " + start + ") + SIGN(" + endDayPart + " - " + startDayPart + ") / 31)";
					case "WEEK":
						// Whole weeks are whole days divided by 7, truncated.
						return "TRUNC((" + diff + ")/7)";
					case "DAY":
						return "TRUNC(" + diff + ")";
					case "HOUR":
						// The extra digits in the multiplier make an exact hour such as 1/24 of a
						// day, held with finite precision, multiply back to at least 1 rather than
						// 0.999… before TRUNC. MINUTE and SECOND use the same device.
						return "TRUNC((" + diff + ")*24.0000000001)";
					case "MINUTE":
						return "TRUNC((" + diff + ")*24*60.000000001)";
					case "SECOND":
						return "TRUNC((" + diff + ")*24*3600.0000000001)";
					default:
						throw new SQLGenerationException("Unknown datepart: '" + unit + "'");
				}
			}
		});

		addOperator(new Function(this, FROM_TIMEZONE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				// Although declared binary, the operator also accepts a third argument. With
				// three, the first value is cast to TIMESTAMP, tagged UTC and converted to the
				// zone given by args[1].
				if(args.length > 2 && args[2] != null) {
					return "(FROM_TZ(CAST( " + toSQLNoBrackets(args[0]) + " AS TIMESTAMP), 'UTC') AT TIME ZONE " + toSQLNoBrackets(args[1]) + ")";
				} else if(args.length > 1 && args[1] != null) {
					// With two, the first value is read as local time in the zone args[1],
					// converted to UTC and returned at time zone UTC.
					return "(SYS_EXTRACT_UTC(FROM_TZ(CAST(" + toSQLNoBrackets(args[0]) + " AS TIMESTAMP), " + toSQLNoBrackets(args[1]) + ")) AT TIME ZONE 'UTC')";
				} else {
					// With one argument or a null zone, the value passes through in brackets.
					return toSQLWithBrackets(args[0]);
				}
			}
		});

		addOperator(new Function(this, PERCENTILE_APPROX_AGG, Arity.BINARY) {
		    @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                // The percentile is inlined using Java's double text, so 0.5 gives
                // percentile_disc(0.5), which returns an actual value from the group.
                // PERCENTILE_CONT below interpolates with percentile_cont instead.
                return "percentile_disc(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
		});
		addOperator(new Function(this, PERCENTILE_CONT, Arity.BINARY) {
		    @Override
            public String apply(Expr[] args) {
                String column = toSQLNoBrackets(args[0]);
                double percentile = getParamAs(args[1], Double.class);
                return "percentile_cont(" + percentile + ") WITHIN GROUP (ORDER BY " + column + ")";
            }
		});

		// Booleans are integers here, so true means non-zero and not null. ISFALSE below tests for
		// 0 and not null, so NULL is neither true nor false.
		addOperator(new Operator(this, ISTRUE, null, Arity.UNARY, SQLPriority.AND.priority) {
			@Override
			public String apply(Expr[] args) {
				String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
				String x2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
				return x + " != 0 AND " + x2 + " IS NOT NULL";
			}
		});
		addOperator(new Operator(this, ISFALSE, null, Arity.UNARY, SQLPriority.AND.priority) {
			@Override
			public String apply(Expr[] args) {
				String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
				String x2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
				return x + " = 0 AND " + x2 + " IS NOT NULL";
			}
		});


		addOperator(new Function(this, STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				String ret = toSQLNoBrackets(args[0]);

				// " UTC" is appended before parsing, so the TZR element reads every value as UTC.
				// For example, '2020-01-31 10:00:00.000' parses as that instant in UTC.
				ret = "CAST( TO_TIMESTAMP_TZ(" + ret + " || ' UTC', 'YYYY-MM-DD HH24:MI:SS.FF TZR') AS TIMESTAMP WITH TIME ZONE)" ;
				return ret;
			}

		});


		// Passes the pattern to regexp_like unchanged.
		addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				String input = toSQLNoBrackets(args[0]);
				String regex = toSQLNoBrackets(args[1]);
				return "regexp_like(" + input + ", " + regex + ")";
			}

		});
		// Parses text into a temporal value from a pattern given in Joda syntax. Non-temporal
		// targets throw NotImplementedException.
		addOperator(new Function(this, PARSE, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {

				validateMinNumberOfParameters(args, 2);

				String input = toSQLNoBrackets(args[0]);
				// Non-string input is turned into text first: TO_CHAR for numbers and TO_NCHAR for
				// other types. When the input type is unknown, it is left as is.
				if (args[0].outputType != null && args[0].outputType.dssType != Type.STRING) {
					if (args[0].outputType.dssType != null && args[0].outputType.dssType.isNumeric()) {
						input = "TO_CHAR(" + input + ")";
					} else {
						input = "TO_NCHAR(" + input + ")";
					}
				}
				Type requestedType = getParamAs(args[1], Type.class);
				if (requestedType.isTemporal()) {
					validateMinNumberOfParameters(args, 3);
					String jodaFormat = getParamAs(args[2], String.class);
					// The locale defaults to US and the zone to UTC when those arguments are
					// absent.
					Locale locale = args.length > 3 ? getParamAs(args[3], Locale.class) : Locale.US;
					String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
					// The pattern is converted part by part through toDateFormatPart in parsing
					// mode, which rejects clock hours and ISO week fields.
					String sqlFormat = toDateFormat(jodaFormat, true);
					String nlsparam = "NLS_DATE_LANGUAGE=American";
					// Only the fr and fr_FR locales give French month and day names; every other
					// locale parses with American names.
					if (StringUtils.equals("fr_FR", locale.toString()) || StringUtils.equals("fr", locale.toString())) {
						nlsparam = "NLS_DATE_LANGUAGE=French";
					}
					if (requestedType == Type.DATEONLY) {
						return "TO_DATE(" + input + "," + quoteString(sqlFormat) + ", '" + nlsparam + "')";
					} else if (requestedType == Type.DATETIMENOTZ) {
						return "TO_TIMESTAMP(" + input + "," + quoteString(sqlFormat) + ", '" + nlsparam + "')";
					} else {
						boolean expectsTz = false;
						// The pattern is scanned for a time zone part, which decides between
						// TO_TIMESTAMP_TZ and TO_TIMESTAMP; the result is then placed in the
						// requested zone.
						for (FormatPatternPart part : DKUDateUtils.parsePattern(jodaFormat, true)) {
							if (part.type == FormatPatternPartType.TIMEZONE) expectsTz = true;
						}
						if (expectsTz) {
							return "(TO_TIMESTAMP_TZ(" + input + "," + quoteString(sqlFormat) + ", '" + nlsparam + "') AT TIME ZONE " + quoteString(timezoneId) + ")";
						} else {
							return "(TO_TIMESTAMP(" + input + "," + quoteString(sqlFormat) + ", '" + nlsparam + "') AT TIME ZONE " + quoteString(timezoneId) + ")";
						}
					}
				}
				throw new NotImplementedException("parse as not date");

			}

		});

		addOperator(new Function(this, FORMAT, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {

				validateMinNumberOfParameters(args, 2);

				String input = toSQLNoBrackets(args[0]);
				Type requestedType = getParamAs(args[1], Type.class);
				if (requestedType.isTemporal()) {
					validateMinNumberOfParameters(args, 3);
					String jodaFormat = getParamAs(args[2], String.class);
					Locale locale = args.length > 3 ? getParamAs(args[3], Locale.class) : Locale.US;
					String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
					// The same conversion as PARSE, in formatting mode, so ISO week fields are
					// allowed here.
					String sqlFormat = toDateFormat(jodaFormat, false);
					boolean hasMonthOrDayName = false;
					for (FormatPatternPart part : DKUDateUtils.parsePattern(jodaFormat, false)) {
						if (!part.numeric) {
							if (part.type == FormatPatternPartType.MONTH || part.type == FormatPatternPartType.DAYOFWEEK) hasMonthOrDayName = true;
						}
					}
					// FM removes the blank padding Oracle adds to month and day names, so that
					// "May" is not printed as "May      ".
					if (hasMonthOrDayName) {
						// We need to add FM at the beginning to remove the padding
						sqlFormat = "FM" + sqlFormat;
					}
					String nlsparam = "NLS_DATE_LANGUAGE=American";
					if (StringUtils.equals("fr_FR", locale.toString()) || StringUtils.equals("fr", locale.toString())) {
						nlsparam = "NLS_DATE_LANGUAGE=French";
					}

					if (requestedType.isTimestamp()) {
						// For types where isTimestamp() holds, a zone other than UTC is applied
						// first and the result cast back to a plain TIMESTAMP.
						if (timezoneId != null && !StringUtils.equals("UTC", timezoneId)) {
							input = "CAST((" + input + " AT TIME ZONE " + quoteString(timezoneId) + ") AS TIMESTAMP)";
						}
					}
					// Date-only and no-zone values are formatted as they are; other types are
					// first moved to UTC.
					if (requestedType == Type.DATEONLY || requestedType == Type.DATETIMENOTZ) {
						return "to_char(" + input + "," + quoteString(sqlFormat) + ", '" + nlsparam + "')";
					} else {
						return "to_char(" + input + " at time zone 'UTC'," + quoteString(sqlFormat) + ", '" + nlsparam + "')";
					}
				}
				throw new NotImplementedException("parse as not date");

			}

		});

		addOperator(new Function(this, ISNULLOREMPTY, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
				// Null, or a LENGTH of 0, is built as an expression tree and rendered through this
				// dialect's own operators, then bracketed.
				ExpressionBuilder eb = ebf.or(ebf.op(ISNULL, args[0]), ebf.op(LENGTH, args[0]).nullUnsafeEq(ebf.cst(0)));
				return toSQLWithBrackets(eb.expr);
			}

		});

		addOperator(new Function(this, DEFAULT_IF_NULL_OR_EMPTY, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {

				String input = toSQLNoBrackets(args[0]);
				String regex = toSQLNoBrackets(args[1]);
				// NVL alone covers empty text, because Oracle stores the empty string as NULL.
				return "nvl(" + input + ", " + regex + ")";
			}

		});

		addOperator(new Function(this, NULL_WHEN, Arity.NARY) {
			@Override
			public boolean checkNumberOfParameters(int nArgs) {
				// Exactly four arguments are required: value, condition, output type and maximum
				// length.
				return nArgs == 4;
			}

			@Override
			public String apply(Expr[] args) {
				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
				ExpressionBuilder col = ebf.expr(args[0]);
				ExpressionBuilder cond = ebf.expr(args[1]);
				Type outputType = getParamAs(args[2], Type.class);
				Integer outputMaxLength = getParamAs(args[3], Integer.class);
				// Renders CASE WHEN condition THEN NULL ELSE value END, cast to the output type so
				// that both branches share it.
				return ebf.caseWhen(cond, ebf.op(NULL), col).cast(outputType, outputMaxLength).toSQL(dialect);
			}
		});

		addOperator(new Function(this, CASE_WHEN, Arity.TERNARY) {
			@Override
			public String apply(Expr[] args) {

				validateMinNumberOfParameters(args, 2);

				List<String> whenThens = Lists.newArrayList();
				// Arguments come in WHEN/THEN pairs, and an odd count adds a final ELSE. If any
				// result value is a string, all of them are wrapped in TO_NCHAR so the branches
				// share one character type.
				boolean needCast = false;
				for(int i = 0; i + 1 < args.length ; i+= 2) {
					needCast |= needCastToNChar(args[i + 1]);
				}
				if(args.length % 2 == 1) {
					needCast |= needCastToNChar(args[args.length - 1]);
				}
				for(int i = 0; i + 1 < args.length ; i+= 2) {
					whenThens.add("WHEN " + toSQLNoBrackets(args[i]) + " THEN " + (needCast ? castToNChar(this, args[i+1]) : toSQLNoBrackets(args[i+1])));
				}

				// Example: (c1, 'a', c2, n, 'z') has five arguments, giving two pairs and ELSE
				// 'z'. Because 'a' is a string, 'a', n and 'z' are all wrapped in TO_NCHAR.
				String whenThensPart = "CASE " + Joiner.on(" ").join(whenThens);
				if (args.length % 2 == 1) {
					return whenThensPart + " ELSE " + (needCast ? castToNChar(this, args[args.length -1]) : toSQLNoBrackets(args[args.length -1])) + " END";
				} else {
					return whenThensPart + " END";
				}

			}
		});

		addOperator(new Function(this, SWITCH_WHEN, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {

				validateMinNumberOfParameters(args, 3);

				// args[0] is the subject, followed by candidate/result pairs; an even total count
				// leaves a last argument that becomes the ELSE.
				int numberOfParameters = args.length;
				String expressionToMatch = toSQLNoBrackets(args[0]);

				String parameterFormat;
				String castParameter;
				// When the subject's SQL text is the literal 'true' or 'false', each candidate is
				// treated as a condition. The CASE then compares 1, or 0, with that condition's
				// CASE result.
				if (expressionToMatch.equalsIgnoreCase("'true'")) {
					castParameter = "1";
					parameterFormat = "(CASE WHEN(%s) THEN 1 END) ";
				} else if (expressionToMatch.equalsIgnoreCase("'false'")) {
					castParameter = "0";
					parameterFormat = "(CASE WHEN NOT(%s) THEN 0 END) ";
				} else {
					// Otherwise the subject and every candidate are compared as TO_CHAR text. For
					// example, (x, 1, 'one', 'other') gives CASE TO_CHAR(x) WHEN TO_CHAR(1) THEN
					// TO_NCHAR('one') ELSE TO_NCHAR('other') END.
					castParameter = "TO_CHAR(" + expressionToMatch + ")";
					parameterFormat = "TO_CHAR(%s)";
				}
				StringBuilder caseWhenThen = new StringBuilder();
				caseWhenThen.append("CASE ").append(castParameter);

				// Result values get the same shared TO_NCHAR treatment as in CASE_WHEN.
				boolean needCast = false;
				for(int parameterIndex = 1; parameterIndex < numberOfParameters -1; parameterIndex += 2) {
					needCast |= needCastToNChar(args[parameterIndex + 1]);
				}
				if(numberOfParameters % 2 == 0) {
					needCast |= needCastToNChar(args[numberOfParameters - 1]);
				}

				for(int parameterIndex = 1; parameterIndex < numberOfParameters -1; parameterIndex += 2) {
					caseWhenThen.append(" WHEN ").append(String.format(parameterFormat, toSQLNoBrackets(args[parameterIndex]))).append(
							" THEN ").append(needCast ? castToNChar(this, args[parameterIndex+1]) : toSQLNoBrackets(args[parameterIndex+1]));
				}
				if(numberOfParameters % 2 == 0) {
					caseWhenThen.append(" ELSE ").append(needCast ? castToNChar(this, args[numberOfParameters - 1]) : toSQLNoBrackets(args[numberOfParameters - 1]));
				}
				caseWhenThen.append(" END");
				return caseWhenThen.toString();
			}
		});

		addGenericFunction(ATAN2, "ATAN2", Arity.BINARY);

		// INSTR is 1-based and returns 0 when there is no match, so subtracting 1 gives a 0-based
		// index, or -1 when nothing is found. INSTR('abc','b') is 2, which gives 1. A null needle
		// is replaced by TO_NCHAR('').
		addOperator(new SimpleBinaryFunction(INDEX_OF, "(INSTR(",
                ", COALESCE(", ", TO_NCHAR(''))) - 1)", false));
		// A start position of -1 makes INSTR search backwards from the end, giving the last
		// occurrence.
		addOperator(new SimpleBinaryFunction(LAST_INDEX_OF, "(INSTR(",
				", COALESCE(", ", TO_NCHAR('')), -1) - 1)", false));

		// The mask of sixteen x's prints up to 16 lowercase hex digits with leading blanks, which
		// LTRIM removes; 255 gives 'ff'.
		addOperator(new SimpleUnaryFunction(DEC2HEX, "LTRIM(TO_CHAR(", ", 'xxxxxxxxxxxxxxxx'))"));
		addOperator(new SimpleUnaryFunction(REVERSE_STR, "REVERSE(TO_CHAR(", "))"));

		addOperator(new Function(this, COALESCE, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 2);

				// If any argument is string-like, every argument is wrapped in TO_NCHAR so that
				// COALESCE sees one character type.
				boolean needCast = Lists.newArrayList(args).stream().anyMatch(a -> needCastToNChar(a));
				String argsJoined = Lists.newArrayList(args).stream().map(a -> needCast ? castToNChar(this, a) : toSQLNoBrackets(a)).collect(Collectors.joining(", "));
				return "COALESCE(" + argsJoined + ")";
			}
		});

		addGenericFunction(CHAR, "CHR", Arity.UNARY);
		
		addOperator(new Function(this, RAND, "RAND", Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nArgs) {
				// Accepts zero or two arguments only.
				return nArgs == 0 || nArgs == 2;
			}

            @Override
            public String apply(Expr[] args) throws SQLGenerationException {
				validateNumberOfParameters(args);
                if(args == null || args.length == 0) {
                	// With no bounds, a value is drawn from [0, 1).
                	return "DBMS_RANDOM.VALUE";
                } else if (args.length == 2) {
                	String min = "CAST(" + toSQLNoBrackets(args[0]) + " AS NUMBER(19))";
					String max = "CAST(" + toSQLNoBrackets(args[1]) + " AS NUMBER(19))";
                	// FLOOR of a value drawn from [min, max) gives integers from min to max-1 for
                	// integer bounds, so (1, 7) yields 1 to 6.
                	return String.format("CAST(FLOOR(DBMS_RANDOM.VALUE(%1$s, %2$s)) AS NUMBER(19))", min, max);
                } else {
                	return super.apply(args);
                }
            }
        });
	}

	/**
	 * True for string constants and for expressions typed STRING. A non-constant expression must
	 * carry a non-null outputType.
	 */
	private boolean needCastToNChar(Expr expr) {
		return (expr instanceof ConstExpr && ((ConstExpr) expr).value instanceof String) || expr.outputType.dssType == Type.STRING;
	}

	private String castToNChar(AbstractOperator op, Expr expr) {
		return "TO_NCHAR(" + op.toSQLNoBrackets(expr) + ")";
	}

	@Override
    public String useUTCTimezone() {
		// Sets the session to a zero offset, so session-relative conversions work in UTC.
		return "ALTER SESSION SET TIME_ZONE = '0:0'";
	}

	@Override
	public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
		// The input is cast to TIMESTAMP, which lets EXTRACT take hour, minute and second fields.
		// Date-only input uses the same path.
		inputDateExpression = "CAST(" + inputDateExpression + " AS TIMESTAMP)";
		return temporalPartExpression(inputDateExpression, part, false);
	}

	@Override
	public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
		return datetimenotzPartExpression(inputDateExpression, part);
	}

	@Override
	public String datePartExpression(String inputDateExpression, DatePart part) {
		// The input is cast to a zoned timestamp and moved to UTC, so every part is read on the
		// UTC clock.
		inputDateExpression = "CAST(" + inputDateExpression + " AS TIMESTAMP WITH TIME ZONE) AT TIME ZONE 'UTC'";
		return temporalPartExpression(inputDateExpression, part, true);
	}

	private String temporalPartExpression(String inputDateExpression, DatePart part, boolean hasTimezone) {

		String epochStr = "timestamp '1970-01-01 00:00:00'";
		// For zoned input, the epoch is also placed at UTC so the subtraction pairs two zoned
		// values.
		if(hasTimezone) {
			epochStr = "(" + epochStr + " AT TIME ZONE 'UTC')";
		}

		switch (part) {
		case DAY_OF_MONTH:
			return "EXTRACT(DAY FROM (" + inputDateExpression + ") )";
		case HOUR_OF_DAY:
			return "EXTRACT(HOUR FROM (" + inputDateExpression + ") )";
		case MINUTE_OF_HOUR:
			return "EXTRACT(MINUTE FROM (" + inputDateExpression + ") )";
		case SECOND_OF_MINUTE:
			return "EXTRACT(SECOND FROM (" + inputDateExpression + ") )";
		case MILLISECOND_OF_SECOND:
			// Seconds carry their fraction, so 12.345 s × 1000 = 12345, and MOD 1000 gives 345 ms.
			return "FLOOR(MOD(EXTRACT(SECOND FROM (" + inputDateExpression + ") ) * 1000, 1000))";
		case MONTH_OF_YEAR:
			return "EXTRACT(MONTH FROM (" + inputDateExpression + ") )";
		case WEEK_OF_YEAR:
			// Returns the ISO week number as two-character text, such as '05', not as a number.
			return "TO_CHAR((" + inputDateExpression + ") , 'IW')";
		case QUARTER_OF_YEAR:
			// Month 8 gives 1 + TRUNC(7/3) = 3, and months 1 to 3 give 1.
			return "(1 + TRUNC((EXTRACT(MONTH FROM (" + inputDateExpression + ") ) - 1) / 3))";
		case YEAR:
			return "EXTRACT(YEAR FROM (" + inputDateExpression + ") )";
		case DAY_OF_WEEK:
			// Counts days since the Monday of the ISO week, plus 1, so Monday is 1 and Sunday is
			// 7.
			return "(1 + TRUNC (" + inputDateExpression + " ) - TRUNC (" + inputDateExpression + ", 'IW'))";
		case SECOND_FROM_EPOCH:
			// The subtraction yields an interval, and its day, hour, minute and second fields are
			// weighted into a single count of seconds. MILLIS_FROM_EPOCH does the same with
			// weights in milliseconds.
			return "extract(day from (" + inputDateExpression + ") - " + epochStr + ") * 86400 + " +
			       "extract(hour from (" + inputDateExpression + ") - " + epochStr + ") * 3600 + " +
			       "extract(minute from (" + inputDateExpression + ") - " + epochStr + ") * 60 + " +
			       "extract(second from (" + inputDateExpression + ") - " + epochStr + ") ";
		case MILLIS_FROM_EPOCH:
			return "extract(day from (" + inputDateExpression + ") - " + epochStr + ") * 86400000 + " +
			       "extract(hour from (" + inputDateExpression + ") - " + epochStr + ") * 3600000 + " +
			       "extract(minute from (" + inputDateExpression + ") - " + epochStr + ") * 60000 + " +
			       "extract(second from (" + inputDateExpression + ") - " + epochStr + ") * 1000";
		default:
			throw new NotImplementedException(String.format("Date part '%s' is not supported on Oracle", part));
		}
	}

	@Override
	public String timeRange(String value, String unit)	{
		// Intervals are expressed as fractions of a day for Oracle date arithmetic, so 3 hours
		// becomes 3/24. Months and years have no fixed length in days and are rejected.
		switch (unit) {
		case "YEAR":
			throw new SQLGenerationException("Time interval not implemented with unit 'YEAR' for Oracle");
		case "MONTH":
			throw new SQLGenerationException("Time interval not implemented with unit 'MONTH' for Oracle");
		case "WEEK":
			return value + "*7";
		case "DAY":
			return value;
		case "HOUR":
			return value + "/24";
		case "MINUTE":
			return value + "/24/60";
		case "SECOND":
			return value + "/24/3600";
		default:
			throw new SQLGenerationException("Unknown datepart: '" + unit + "'");
		}
	}

	@Override
	public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
		// Date-only values take no time units, so HOUR, MINUTE and SECOND throw.
		return temporalTrunc(inputDateExpression, rounding, false);
	}

	@Override
	public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
		String exp = "CAST(" + inputDateExpression + " AS TIMESTAMP)";
		String truncate = temporalTrunc(exp, rounding, true);
		// TRUNC returns a DATE, so the result is cast back to keep the TIMESTAMP type.
		return "CAST(" + truncate + " AS TIMESTAMP)";
	}

	@Override
	public String dateTrunc(String inputDateExpression, DateRounding rounding) {
		// Truncates on the UTC clock, then casts back and reattaches UTC so the result is zoned
		// again.
		String exp = "CAST(" + inputDateExpression + " AS TIMESTAMP WITH TIME ZONE) AT TIME ZONE 'UTC'";
		String truncate = temporalTrunc(exp, rounding, true);
		return "CAST(" + truncate + " AS TIMESTAMP)"  + " AT TIME ZONE 'UTC'";
	}

	private String temporalTrunc(String exp, DateRounding rounding, boolean canTime) {
		switch (rounding) {
		case DAY:
			// Each rounding maps to a TRUNC format: DD day, IW Monday of the ISO week, MM month,
			// YYYY year, Q first day of the quarter.
			return "TRUNC(" + exp + ", 'DD')";
		case WEEK:
			return "TRUNC(" + exp + ", 'IW')";
		case MONTH:
			return "TRUNC(" + exp + ", 'MM')";
		case YEAR:
			return "TRUNC(" + exp + ", 'YYYY')";
		case QUARTER:
			return "TRUNC(" + exp + ", 'Q')";
		case HOUR:
			if (canTime) {
				return "TRUNC(" + exp + ", 'HH24')";
			} else {
				throw new NotImplementedException("Rounding mode not implemented for Oracle date:" + rounding);
			}
		case MINUTE:
			if (canTime) {
				return "TRUNC(" + exp + ", 'MI')";
			} else {
				throw new NotImplementedException("Rounding mode not implemented for Oracle date:" + rounding);
			}
		case SECOND:
			if (canTime) {
				// A DATE holds whole seconds, so casting to DATE drops the fractional part.
				return "CAST(" + exp + " AS DATE)";
			} else {
				throw new NotImplementedException("Rounding mode not implemented for Oracle date:" + rounding);
			}
		default:
			throw new NotImplementedException("Rounding mode not implemented for Oracle:" + rounding);
		}
	}


	@Override
	public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
		// Marks the regions where a semicolon does not end a statement: comments, single and
		// double quoted text, and Oracle alternative-quote literals. isCast also uses these
		// finders to empty literals before scanning.
		return new QuotedPortionFinderFactory[] {
				SingleLineCommentFinder.META,
				MultiLineCommentFinder.META,
				SingleQuotedNoEscapeFinder.META,
				DoubleQuotedNoEscapeFinder.META,
				OracleQuotedStringLiteralFinder.META,
		};
	}

	@Override
	public String getColumnExpressionForBoolean(String booleanExpression) {
		// Turns a predicate into the 1/0 integer form used for boolean columns.
		return "CASE WHEN " + booleanExpression  + " THEN 1 ELSE 0 END";
	}

	public String makeCompliantIdentifier(String base, int hashLength) {
		return makeCompliantIdentifier(base, hashLength, "");
	}

	public String makeCompliantIdentifier(String base, int hashLength, String separator) {
		// A name that already fits is returned unchanged, and no hash is computed.
		if (base.length() <= maxIdentifierLength)
			return base;
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(base.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new Error("The impossible happened", e);
		}
	    byte[] byteData = md.digest();
	    StringBuilder sb = new StringBuilder();
		// Reads the first ceil(hashLength/2) bytes of the 16-byte MD5 digest. Adding 0x100 and
		// dropping the first character gives two lowercase hex digits per byte, so 0x0a becomes
		// "0a". hashLength must stay at or below 32, or the substring below overruns.
		for (int i = 0; i < byteData.length && i < (hashLength + 1) / 2; i++) {
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
		}
		// Example: limit 30, a 40-character base, hashLength 5 and separator "_". Three bytes give
		// 6 hex digits, 5 are kept, and the 6-character suffix follows the base's first 24
		// characters, for 30 in all.
		return makeCompliantIdentifier(base, separator + sb.toString().substring(0, hashLength));
	}

	public String makeCompliantIdentifier(String base, String suffix) {
		// A suffix longer than the limit on its own cannot be made to fit, so it throws.
		if (suffix.length() > maxIdentifierLength)
			throw new IllegalArgumentException("Suffix itself is too long");
		if (base.length() + suffix.length() <= maxIdentifierLength)
			return base + suffix;
		// The base is cut so that base plus suffix is exactly maxIdentifierLength.
		return base.substring(0, maxIdentifierLength - suffix.length()) + suffix;
	}

	/**
	 * Every column type is reported as lacking time zone information, whatever its name or
	 * precision.
	 */
	@Override
	public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
		return true;
	}

	@Override
	public int getIdentifiersMaxLength() {
		return maxIdentifierLength;
	}

	@Override
	public boolean supportsInDatabaseCharts() {
		return true;
	}

	/**
	 * Oracle needs a FROM clause, so queries without a table select from DUAL.
	 */
	@Override
	public String emptyFromClause() {
		return "FROM DUAL";
	}

	@Override
	public Map<SQLAggregateType,SQLAggregateAbility> getAggregationAbilities() {
		// Starts from the generic map and overrides five aggregate types; MODE is also marked as
		// not usable as a window function.
		Map<SQLAggregateType,SQLAggregateAbility> abilities = super.getAggregationAbilities();
		abilities.put(SQLAggregateType.CONCAT,          new SQLAggregateAbility(true, true, true, true));

		abilities.put(SQLAggregateType.MODE,            new SQLAggregateAbility(true, true, true, true).canWindow(false));

        abilities.put(SQLAggregateType.FIRST_NOTNULL,   new SQLAggregateAbility(true, true, true, true));
        abilities.put(SQLAggregateType.LAST_NOTNULL,    new SQLAggregateAbility(true, true, true, true));

        abilities.put(SQLAggregateType.MEDIAN,          new SQLAggregateAbility(false, false, true, false));

		return abilities;
	}

	@Override
	public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
		// A numeric zone prints as an offset (TZH:TZM), and a named zone as a region (TZR).
		if (part.type == FormatPatternPartType.TIMEZONE) {
			if (part.numeric)
				return "TZH:TZM";
			else
				return "TZR";
		} else if (part.type == FormatPatternPartType.TEXT) {
			// find() checks for a letter, digit, double quote or parenthesis anywhere in the text.
			// Such text is double-quoted so Oracle reads it literally and not as mask elements:
			// "at" becomes "\"at\"", while "-" or ":" stay bare.
			Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"()].*");
			if (toEscape.matcher(part.text).find()) {
				return "\"" + part.text.replace("\"", "\\\\\"") + "\"";
			} else {
				return part.text;
			}
		} else if (part.type == FormatPatternPartType.MILLISECOND) {
			// Milliseconds map to Oracle's fractional-seconds element.
			return "FF";
		} else if ((part.type == FormatPatternPartType.CLOCKHOUR || part.type == FormatPatternPartType.CLOCKHOUROFHALFDAY)) {
			throw new IllegalArgumentException("Clock-hour is not supported by oracle");
		} else if (forParsing && (part.type == FormatPatternPartType.WEEK || part.type == FormatPatternPartType.WEEKYEAR)) {
			throw new IllegalArgumentException("ISO week parsing not supported by oracle");
		}
		// Any remaining parts use the generic mapping.
		return super.toDateFormatPart(part, forParsing, hasIsoDatePart);
	}

	@Override
	public SQLCapability canFormatDatePart(FormatPatternPart part, boolean forParsing) {
		// Mirrors the rejections in toDateFormatPart, reported as a capability instead of an
		// exception.
		if (forParsing && (part.type == FormatPatternPartType.WEEK || part.type == FormatPatternPartType.WEEKYEAR)) {
			return SQLCapability.nok("Oracle cannot parse week/year pairs");
		} else if (part.type == FormatPatternPartType.CLOCKHOUR || part.type == FormatPatternPartType.CLOCKHOUROFHALFDAY) {
			return SQLCapability.nok("Oracle cannot format to clock hours");
		}
		return SQLCapability.ok();
	}

	@Override
	public String getId() {
		return "Oracle";
	}

	/**
	 * Builds a hashing operator returning the lowercase hex digest as NCHAR
	 *
	 * @param functionName must be "MD5"/"SHA256"/"SHA512"
	 * @return hashing operator
	 */
	private Function hashingOperator(OperatorType operatorType, final String functionName) {
		return new Function(this, operatorType, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String column = toSQLNoBrackets(args[0]);
				// The input goes through TO_CHAR before hashing, so numbers and dates are hashed
				// as their text rendering. LOWER turns the raw digest into lowercase hex.
				return "TO_NCHAR(LOWER(STANDARD_HASH(TO_CHAR(" + column + "), '" + functionName + "')))";
			}
		};
	}

	@Override
	public void fillWithEmpty(PreparedStatement ps, Dataset dataset, Type dssType, int colIdx) throws SQLException {
		// Nulls are bound with a type matching the column kind: DATE and DATETIMENOTZ as
		// TIMESTAMP, DATEONLY as DATE.
		switch (dssType) {
		case FLOAT:
			ps.setNull(colIdx, Types.FLOAT);
			break;
		case DOUBLE:
			ps.setNull(colIdx, Types.DOUBLE);
			break;
		case STRING:
			ps.setNull(colIdx, Types.VARCHAR);
			break;
		case DATE:
		case DATETIMENOTZ:
			ps.setNull(colIdx, Types.TIMESTAMP);
			break;
		case DATEONLY:
			ps.setNull(colIdx, Types.DATE);
			break;
		default:
			super.fillWithEmpty(ps, dataset, dssType, colIdx);
		}
	}

	@Override
	public String getLeftoverPipelineViewsQuery(String schema) {
		// @ is the LIKE escape, so the underscore after DSSVIEW matches literally and not as a
		// one-character wildcard. The schema condition comes from
		// getSchemaConditionForListingViews, which receives the SYS exclusion as an argument.
		return "SELECT owner, view_name FROM sys.all_views WHERE view_name LIKE 'DSSVIEW@_%' ESCAPE '@'" + getSchemaConditionForListingViews(schema, "owner", " AND owner != 'SYS'");
	}

	@Override
	public boolean canCastDSSFormatToTemporal() {
		return true;
	}

	@Override
	public boolean shouldForceFormatForDateOnlyComparison() {
		return true;
	}

	@Override
	public UpsertWriter getUpsertWriter() {
		return new MergeIntoUpsertWriter(this, false, true, true, false);
	}

	@Override
	public UpdateSelectWriter getUpdateSelectWriter() {
		return new MergeIntoBasedUpdateSelectWriter(this, false, true, true, false);
	}

	@Override
	public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
		return new RegularTableMaterializedTemporaryTableWriter(this, false) {
			@Override
			protected String generateCTASTemp(String tempFullName, String targetFullName, String fieldsDef) {
				// rownum <= 0 matches no rows, so the new table gets the target's columns and no
				// data.
				return String.format("CREATE TABLE %s AS SELECT * FROM %s WHERE rownum <= 0", tempFullName, targetFullName);
			}
		};
	}

	@Override
	public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
		// The description is truncated to getMaxTableCommentLengthInChars before quoting.
		return "COMMENT ON TABLE "
				+ getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name)
				+ " IS "
				+ quoteDescriptionOrEmpty(truncateDescription(description, tableKey.name, true));
	}

	@Override
	public String generateColumnCommentStatementQuery(DatabaseObjectKey tableKey, SchemaColumn column) {
		// The column comment is truncated to the column comment limit and attached with COMMENT ON
		// COLUMN.
		return "COMMENT ON COLUMN "
				+ getQuotedColumnFullName(tableKey.catalog, tableKey.schema, tableKey.name, column.getName())
				+ " IS "
				+ quoteDescriptionOrEmpty(truncateDescription(column.comment, column.getName(), false));
	}

	@Override
	public boolean supportsWriteSQLComment() {
		return true;
	}

	@Override
	public boolean supportGroupByIndex() {
		return false;
	}

	@Override
	public int getMaxTableCommentLengthInChars() {
		// Both comment limits follow getDefaultVarcharLen, which is 2000.
		return getDefaultVarcharLen();
	}

	@Override
	public int getMaxColumnCommentLengthInChars() {
		return getDefaultVarcharLen();
	}

	/**
	 * Static logger shared by the connection-reading constructor and tryDeleteTable.
	 */
	private static Logger logger = Logger.getLogger("dku.sql.oracle");
}
