/*
 * Base SQL dialect that other dialects extend and adjust by overriding. It maps DSS column types
 * to JDBC/SQL types and back. It binds DSS string values into prepared statements and reads
 * result-set values back as DSS strings. It builds SQL text: quoted names, CREATE/INSERT/DROP
 * statements, LIMIT clauses and comment statements. Before a write it prepares the target table
 * under a per-dataset named lock, by checking the schema and then truncating, deleting a
 * partition's rows, dropping and recreating, or creating the table. It also keeps a per-instance
 * operator table, filled by the constructor, that turns query AST expressions into SQL strings.
 */
package com.daltetra.dip.sql;

import static com.daltetra.dip.coremodel.InfoMessage.warning;
import static com.daltetra.dip.datasets.sql.SQLCodes.ERR_SQL_CANNOT_SYNC_COLUMN_DESC;
import static com.daltetra.dip.datasets.sql.SQLCodes.ERR_SQL_CANNOT_SYNC_TABLE_DESC;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.classpathfix.DKUDoubles;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils.SQLConnectionType;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionData;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.debugging.SlowFailHang;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.SchemaMismatchException;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.SQLCommentService;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.SchemaReader.SchemaWithInfo;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.daltetra.dip.sql.queries.QueryAst.SampleClause;
import com.daltetra.dip.sql.queries.QueryAst.Window;
import com.daltetra.dip.sql.queries.QuerySQLWriter;
import com.daltetra.dip.sql.queries.QueryUtils.AbstractOperator;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.Operator;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorPosition;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.QueryOperator;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.sql.regex.RegexDatabaseSupport;
import com.daltetra.dip.sql.regex.RegexDatabaseSupport.RegexSupportStatus;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUDateUtils.FormatPattern;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class GenericSQLDialect implements SQLDialect {

	/**
	 * Lower-case tokens read as boolean true; the next field joins them into one regex
	 * alternation, "(true|t|yes|y|o|1)", built once per instance with no anchors, so callers add
	 * their own anchoring and case handling.
	 */
	protected final List<String> booleanTrueValues = Lists.newArrayList("true", "t", "yes", "y", "o", "1");
	protected final String booleanTrueValuesRegex = "(" + Joiner.on("|").join(booleanTrueValues) + ")";
	/**
	 * Identifier rule: the first character is a letter or underscore, and the rest are letters,
	 * combining marks, underscores, digits or '$'. "_col$1" matches, while "1col", "a-b" and "a b"
	 * do not; subclasses can swap the pattern through getValidIdentifierPattern.
	 */
	private static final Pattern validIdentifierPattern = Pattern.compile("^[\\p{L}_][\\p{L}\\p{M}_0-9$]*$");

	/**
	 * Prints DATETIMENOTZ values in getValueAsDSSString; it is pinned to UTC because those values
	 * are both written and read with the UTC calendar, so the wall-clock digits come back
	 * unchanged.
	 */
	protected final DateTimeFormatter datetimenotzFormatter = DKUtils.getDateFormatter("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();

	/**
	 * Calendar instances are mutable and JDBC calls that take a calendar use it while converting,
	 * so each thread gets its own copy. They start empty: every method that calls get() must first
	 * call ensureThreadLocalsAreHere, or it receives null.
	 */
	protected final ThreadLocal<Calendar> utcCalendar = new ThreadLocal<>();
	protected final ThreadLocal<Calendar> localCalendar = new ThreadLocal<>();
	protected final ThreadLocal<DateTimeZone> localTz = new ThreadLocal<>();

	/**
	 * Lazily fills the three per-thread values; the local calendar and zone take the JVM default
	 * zone at the first call on each thread, so a later change of default zone is not seen by a
	 * thread that already initialised them.
	 */
	protected void ensureThreadLocalsAreHere() {
		if (utcCalendar.get() == null)
			utcCalendar.set(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		if (localCalendar.get() == null)
			localCalendar.set(Calendar.getInstance(TimeZone.getDefault()));
		if (localTz.get() == null)
			localTz.set(DateTimeZone.getDefault());
	}

	/**
	 * Fills the operator map in a fixed order: primitives first, then derived operators that are
	 * only added when their building blocks exist. Both calls run inside this superclass
	 * constructor, before any subclass field initializers, so subclass overrides of initOperators
	 * or canSQL99 must not read subclass instance fields.
	 */
	public GenericSQLDialect() {
		initOperators();
		addDerivedOperators();
	}

	/**
	 * Wraps a bare type and length in a throwaway column named after the expression, so the main
	 * mapping can be reused for casts; no dataset is passed, so error messages carry no dataset
	 * name. Example: (STRING, 50, "x") resolves to varchar(50).
	 */
	protected DSSTypeSQLMapping getSQLType(Type type, int stringMaxLength, String expressionToCast) {
		SchemaColumn sc = new SchemaColumn(expressionToCast, type);
		sc.maxLength = stringMaxLength;
		return getSQLType(sc, null);
	}
	
	/**
	 * Maps each DSS type to a main JDBC code and a DDL declaration; the trailing JDBC codes list
	 * other column types accepted as compatible. Scalar types return at once; MAP, ARRAY,
	 * GEOMETRY, GEOPOINT and OBJECT fall into a helper that always throws.
	 */
	@Override
	public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {

		switch (schemaColumn.getType()) {
		case TINYINT:
			return new DSSTypeSQLMapping(Type.TINYINT, Types.TINYINT, "tinyint");
		case SMALLINT:
			return new DSSTypeSQLMapping(Type.SMALLINT, Types.SMALLINT, "smallint");
		case INT:
			return new DSSTypeSQLMapping(Type.INT, Types.INTEGER, "integer");
		case BIGINT:
			return new DSSTypeSQLMapping(Type.BIGINT, Types.BIGINT, "bigint");
		case FLOAT:
			return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "float", Types.REAL, Types.NUMERIC);
		case DOUBLE:
			return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "double", Types.REAL, Types.NUMERIC, Types.DECIMAL);
		case STRING:
			// -1 marks an unlimited string length, which this base dialect rejects; any other
			// length is written verbatim, so a length of 255 gives "varchar(255)" and 0 gives
			// "varchar(0)".
			if (schemaColumn.getMaxLength() == -1) {
				throwUnsupportedUnlimitedStringLength(schemaColumn.getName(), dataset);
			}
			return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, "varchar(" + schemaColumn.getMaxLength() + ")",
					Types.ARRAY, Types.CHAR, Types.OTHER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NVARCHAR, Types.TIME);
		case BOOLEAN:
			return new DSSTypeSQLMapping(Type.BOOLEAN, Types.BOOLEAN, "boolean", Types.BIT);
		case DATE:
			return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamp", Types.DATE);
		case DATEONLY:
			return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP);
		case DATETIMENOTZ:
			return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestamp", Types.DATE);
		case MAP:
		case ARRAY:
		case GEOMETRY:
		case GEOPOINT:
		case OBJECT:
			throwUnhandledColumnType(schemaColumn, dataset);
		}

		// Reachable only for a Type constant missing from the switch, because both helpers called
		// above always throw before control gets here.
		throw new Error("unreachable");

	}

	/**
	 * Builds a message such as "'x' database does not support unlimited string length columns: see
	 * column 'c'" and throws through the shared helper.
	 */
	protected void throwUnsupportedUnlimitedStringLength(String columnName, Dataset dataset) {
		throwErrorWithColumnInfo(String.format("'%s' database does not support unlimited string length columns", getId()), columnName, dataset);
	}

	protected void throwUnhandledColumnType(SchemaColumn schemaColumn, Dataset dataset) {
		throwErrorWithColumnInfo(String.format("Can't handle column type '%s' in '%s'", schemaColumn.getType(), getId()),
				schemaColumn.getName(), dataset);
	}

	/**
	 * Appends the column and, when a dataset is known, its full name, so the message ends like
	 * "see column 'c' from dataset 'P.d'."; with a null dataset the suffix is omitted. It never
	 * returns normally.
	 */
	private void throwErrorWithColumnInfo(String errorMessage, String columnName, @Nullable Dataset dataset) {
		StringBuilder result = new StringBuilder(errorMessage).append(": see column '").append(columnName).append("'");
		if (dataset != null) {
			result.append(" from dataset '").append(dataset.getFullName() ).append("'.");
		}
		throw ErrorContext.iae(result.toString());
	}

	/**
	 * Reverse mapping from a JDBC column description to a DSS column; any code not listed,
	 * including LOBs and binary types, becomes STRING. Temporal columns depend on the two read
	 * modes, which let callers receive zone-less values as DATE, STRING or the native DSS type.
	 */
	@Override
	public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale,
			ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode) {
		switch (sqlType) {
		case Types.TINYINT:
			return new SchemaColumn(name, Type.TINYINT);
		case Types.SMALLINT:
			return new SchemaColumn(name, Type.SMALLINT);
		case Types.INTEGER:
			return new SchemaColumn(name, Type.INT);
		case Types.BIGINT:
			return new SchemaColumn(name, Type.BIGINT);
		case Types.FLOAT:
		case Types.REAL:
			return new SchemaColumn(name, Type.FLOAT);
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return new SchemaColumn(name, Type.DOUBLE);
		case Types.BOOLEAN:
		case Types.BIT:
			return new SchemaColumn(name, Type.BOOLEAN);
		case Types.TIMESTAMP:
			// lacksTimezoneInfo returns false in this class, so a TIMESTAMP column becomes DATE
			// here and the read-mode branches only apply when a subclass reports a zone-less
			// timestamp.
			if (lacksTimezoneInfo(sqlTypeName, sqlPrecision)) {
				if (datetimenotzReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE) {
					// AS_DATE keeps a DATE column but flags it through withTimestampNoTzAsDate,
					// while AS_STRING gives up on temporal typing altogether.
					return new SchemaColumn(name, Type.DATE).withTimestampNoTzAsDate(true);
				} else if (datetimenotzReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING) {
					return new SchemaColumn(name, Type.STRING);
				} else {
					return new SchemaColumn(name, Type.DATETIMENOTZ);
				}
			} else {
				return new SchemaColumn(name, Type.DATE);
			}
		case Types.TIMESTAMP_WITH_TIMEZONE:
		case -155: // vendor-specific timestamp type codes
		case -102:
		case -101:
			return new SchemaColumn(name, Type.DATE);

		case 100: // vendor-specific binary float
			return new SchemaColumn(name, Type.FLOAT);
		case 101: // vendor-specific binary double
			return new SchemaColumn(name, Type.DOUBLE);
			
		case Types.CHAR:
		case Types.NCHAR:
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
			SchemaColumn ret = new SchemaColumn(name, Type.STRING);
			// A precision of 0 or less, or Integer.MAX_VALUE, is treated as unknown and leaves the
			// default maxLength; a VARCHAR(64) column gets maxLength 64.
			if (sqlPrecision > 0 && sqlPrecision < Integer.MAX_VALUE)
				ret.maxLength = sqlPrecision;
			return ret;

		case Types.DATALINK:
		case Types.CLOB:
		case Types.BLOB:
		case Types.NCLOB:
		default:
			// binary, etc
			return new SchemaColumn(name, Type.STRING);
		case Types.DATE:
			// SQL DATE follows the same three-way read-mode choice as zone-less timestamps, with
			// DATEONLY as the default.
			if (dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_DATE) {
				return new SchemaColumn(name, Type.DATE).withTimestampNoTzAsDate(true);
			} else if (dateonlyReadMode == AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING) {
				return new SchemaColumn(name, Type.STRING);
			} else {
				return new SchemaColumn(name, Type.DATEONLY);
			}
		case Types.TIME:
		case Types.ROWID:
			return new SchemaColumn(name, Type.STRING);

		case Types.NULL:
			return new SchemaColumn(name, Type.STRING);
		}
	}

	@Override
	public boolean supportsCommitAndRollback() {
		return true;
	}

	@Override
	public boolean supportsTransactionalDdl() {
		return false;
	}

	/**
	 * Quotes each non-blank part and turns null or blank parts into null before joining them.
	 * Example: catalog null, schema "s", table "t" gives "s"."t" with each name in double quotes;
	 * a catalog with a blank schema throws.
	 */
	@Override
	public String getQuotedTableFullName(String catalog, String schema, String table) {
		return getTableFullName(
				Optional.ofNullable(catalog).filter(StringUtils::isNotBlank).map(this::quoteIdentifier).orElse(null),
				Optional.ofNullable(schema).filter(StringUtils::isNotBlank).map(this::quoteIdentifier).orElse(null),
				Optional.ofNullable(table).filter(StringUtils::isNotBlank).map(this::quoteIdentifier).orElse(null));
	}

	@Override
	public String getQuotedColumnFullName(String catalog, String schema, String table, String columnName) {
		return getQuotedTableFullName(catalog, schema, table) + "." + quoteIdentifier(columnName);
	}

	/**
	 * Joins unquoted or already quoted parts: table alone, schema.table, or catalog.schema.table.
	 * A catalog without a schema is rejected because a two-part name would then be read as
	 * schema.table.
	 */
	protected String getTableFullName(String catalog, String schema, String table) {
		if (StringUtils.isBlank(catalog)) {
			if (StringUtils.isBlank(schema)) {
				return table;
			}
			return schema + "." + table;
		} else {
			if (StringUtils.isBlank(schema)) {
				throw new IllegalArgumentException("schema cannot be empty when catalog is present");
			}
			return catalog + "." + schema + "." + table;
		}
	}

	@Override
	public String getQuotedTableFullName(SQLTable table) {
		// Uses getSchemaNullIfBlank so a blank schema in the table descriptor drops out of the
		// name instead of producing an empty quoted segment.
		return getQuotedTableFullName(table.getCatalog(), table.getSchemaNullIfBlank(), table.getTable());
	}

	@Override
	public String getInsertIntoInstruction(String catalog, String schema, String tableName, Schema tableSchema) {
		// Returns only the statement prefix with the target table; the column list and values are
		// appended by the caller, and tableSchema is not read here.
		return "INSERT INTO  " + getQuotedTableFullName(catalog, schema, tableName);
	}

	@Override
	public String getCreateViewInstruction(String catalog, String schema, String tableName) {
		return "CREATE VIEW " + getQuotedTableFullName(catalog, schema, tableName) + " AS ";
	}

	@Override
	public String getDropViewInstruction(String catalog, String schema, String tableName) {
		return "DROP VIEW " + getQuotedTableFullName(catalog, schema, tableName);
	}

	@Override
	public boolean supportsDirectSchemaRetrieval() {
		return false;
	}

	@Override
	public boolean requireDirectSchemaRetrieval(ResultSetMetaData resultSetMetaData) throws SQLException {
		return false;
	}

	@Override
	public Schema directRetrieveSchema(ResultSetMetaData resultSetMetaData, SchemaOptions options) throws IOException {
		return null;
	}

	@Override
	public Schema directRetrieveSchema(AuthCtx authCtx, AbstractSQLConnection conn, String catalog, String schema, String table,
			SchemaOptions options) throws IOException, DKUSecurityException, SQLException {
		throw new UnsupportedOperationException("Direct schema retrieval is not available for this database");
	}

	@Override
	public Schema directRetrieveSchema(AuthCtx authCtx, AbstractSQLConnection conn, String query, SchemaOptions options)
			throws IOException, DKUSecurityException, SQLException {
		throw new UnsupportedOperationException("Direct schema retrieval is not available for this database");
	}

	/**
	 * Returns nullCondition verbatim for a blank schema; otherwise it returns " AND <column> =
	 * '<schema>'", with the schema escaped by quoteString and the column inserted as given.
	 */
	String getSchemaConditionForListingViews(String schema, String schemaColumn, String nullCondition) {
		return StringUtils.isBlank(schema) ?
				nullCondition :
				String.format(" AND %s = %s", schemaColumn, quoteString(schema));
	}

	@Override
	public String getLeftoverPipelineViewsQuery(String schema) {
		throw new UnsupportedOperationException("SQL pipelines are not implemented for this dialect");
	}

	/**
	 * Resolves the catalog and schema through project-level expansion first, so the metadata
	 * lookup checks the same location that writes target; the SlowFailHang call is a named hook
	 * that runs before the lookup.
	 */
	@Override
	public boolean tableExists(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn, String catalog, String schema,
			String table, String projectKey) throws Exception {
		SlowFailHang.run("GenericSQLDialect.tableExists");
		SQLTable tableConf = SQLUtils.resolveAndExpandSQLCatalogAndSchema(connData, projectKey, catalog, schema);
		return SQLUtils.checkTableExistenceWithMetadata(connData, conn, this, tableConf.getCatalog(), tableConf.getSchemaNullIfBlank(), table);
	}

	/**
	 * Table-type overrides come from connection properties: the reason-specific key
	 * "dku.connection.tableTypes.<reason>" wins, then the generic key, and otherwise the dialect
	 * defaults apply. Each value is a JSON array of strings such as ["TABLE","VIEW"]; a null
	 * connData skips the lookup. The method is final, so subclasses change the defaults through
	 * getTableTypesWithoutOverrides.
	 */
	@Override
	public final List<String> getTableTypes(SQLConnectionData connData, GetTableTypesReason reason) {
		if (connData != null) {
			Params p = connData.getConnection().getDkuPropertiesAsParams();
			String overriden = p.getParam("dku.connection.tableTypes." + reason.toString(), p.getParam("dku.connection.tableTypes", null));
			if (overriden != null) {
				JsonArray arr = JSON.parse(overriden, JsonArray.class);
				List<String> ret = new ArrayList<>();
				for (int i = 0; i < arr.size(); i++) {
					ret.add(arr.get(i).getAsString());
				}
				return ret;
			}
		}

		return getTableTypesWithoutOverrides(reason);
	}

	protected List<String> getTableTypesWithoutOverrides(GetTableTypesReason reason) {
		return Lists.newArrayList("TABLE", "VIEW", "CALC VIEW");
	}

	/**
	 * Shared type helpers used to parse DSS strings; the callers treat a result of Long.MAX_VALUE
	 * as a parse failure and turn it into an IllegalArgumentException.
	 */
	protected Date typeDate = new Date();
	protected DateOnly typeDateOnly = new DateOnly();
	protected DatetimeNoTz typeDatetimeNoTz = new DatetimeNoTz();
	protected com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();

	/**
	 * select '+infinity'::float; <-- works in psql
	 * select 'nan'::float; <-- works in psql
	 */
	protected boolean canWriteInfinityOrNaN() {
		return true;
	}
	
	/**
	 * Parses the DSS string form of a value for its type and binds it at the 1-based colIdx.
	 * Malformed or out-of-range numbers propagate the JDK parse exception, for example "300" as
	 * TINYINT or "" as INT; null values are bound separately through fillWithEmpty. Non-scalar
	 * types are refused.
	 */
	@Override
	public void fill(PreparedStatement ps, Type dssType,
			int colIdx, String dssStrVal) throws SQLException {
		switch (dssType) {
		case BOOLEAN:
			ps.setBoolean(colIdx, booleanMeaning.parse(dssStrVal));
			break;
		case TINYINT:
			ps.setByte(colIdx, Byte.parseByte(dssStrVal));
			break;
		case SMALLINT:
			ps.setShort(colIdx, Short.parseShort(dssStrVal));
			break;
		case INT:
			ps.setInt(colIdx, Integer.parseInt(dssStrVal));
			break;
		case BIGINT:
			ps.setLong(colIdx, Long.parseLong(dssStrVal));
			break;
		case FLOAT:
			// Float.parseFloat accepts "NaN" and "Infinity", so for a dialect whose
			// canWriteInfinityOrNaN returns false those values are stored as NULL instead of being
			// rejected by the database.
			Float f = Float.parseFloat(dssStrVal);
			if ((f == null || f.isInfinite() || f.isNaN()) && !canWriteInfinityOrNaN()) {
				fillWithEmpty(ps, null, dssType, colIdx);
			} else {
				ps.setFloat(colIdx, f);
			}
			break;
		case DOUBLE:
			Double d = Double.parseDouble(dssStrVal);
			if ((d == null || d.isInfinite() || d.isNaN()) && !canWriteInfinityOrNaN()) {
				fillWithEmpty(ps, null, dssType, colIdx);
			} else {
				ps.setDouble(colIdx, d);
			}
			break;
		case STRING:
			ps.setString(colIdx, dssStrVal);
			break;
		case DATE: {
			// The DATE string is parsed to epoch milliseconds and bound with the UTC calendar, so
			// the driver does not shift it by the JVM default zone; ensureThreadLocalsAreHere must
			// run before utcCalendar.get().
			long timestamp = dateToTimeStamp(dssStrVal);

			ensureThreadLocalsAreHere();
			ps.setTimestamp(colIdx, new Timestamp(timestamp), utcCalendar.get());
			break;
		}
		case DATEONLY: {
			// DATEONLY is parsed to midnight epoch milliseconds and bound as a java.sql.Date with
			// the UTC calendar, keeping the calendar day unchanged regardless of the server zone.
			long timestamp = typeDateOnly.msSinceEpoch(dssStrVal);
			if (timestamp == Long.MAX_VALUE)
				throw new IllegalArgumentException("Invalid date: " + dssStrVal);
			ensureThreadLocalsAreHere();
			ps.setDate(colIdx, new java.sql.Date(timestamp), utcCalendar.get());
			break;
		}
		case DATETIMENOTZ: {
			// DATETIMENOTZ is also bound with the UTC calendar; the matching read path prints with
			// a UTC formatter, so the wall-clock fields round-trip unchanged.
			long timestamp = typeDatetimeNoTz.msSinceEpoch(dssStrVal);
			if (timestamp == Long.MAX_VALUE)
				throw new IllegalArgumentException("Invalid date: " + dssStrVal);
			ensureThreadLocalsAreHere();
			ps.setTimestamp(colIdx, new Timestamp(timestamp), utcCalendar.get());
			break;
		}
		case GEOMETRY:
		case GEOPOINT:
		case MAP:
		case ARRAY:
		case OBJECT:
			throw new IllegalArgumentException("Cannot handle this type in SQL: " + dssType);
		}
	}

	/**
	 * Binds SQL NULL using the main JDBC type of the DSS type. maxLength is set to 0 so that a
	 * STRING column does not trip the unlimited-length check, since only mainSQLType is used;
	 * non-scalar types still throw from getSQLType.
	 */
	@Override
	public void fillWithEmpty(PreparedStatement ps, Dataset dataset, Type dssType,
			int colIdx) throws SQLException {
		SchemaColumn sc = new SchemaColumn("", dssType);
		sc.maxLength = 0;
		ps.setNull(colIdx, getSQLType(sc, dataset).mainSQLType);
	}

	/**
	 * Converts one result-set cell to the DSS string form, choosing the path by the JDBC column
	 * type and then the declared DSS type. Numbers are read through getString so no binary float
	 * rounding is added, and NULL cells come back as Java null on every path.
	 */
	@Override
	public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx,
			SchemaColumn schemaColumn, boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz)
					throws SQLException {
		Type dssType = schemaColumn.getType();
		switch (sqlType) {
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.REAL: {
			String v = rs.getString(colIdx);
			// Normalization re-prints through Double: "100" becomes "100.0" and "1.50" becomes
			// "1.5". It only runs when the caller asks, the dialect agrees and the DSS column is
			// DOUBLE or FLOAT, so INT columns stored as NUMERIC keep their digits.
			if (StringUtils.isNotEmpty(v) && normalizeDoubles && needsDoubleNormalization() && (dssType == Type.DOUBLE || dssType == Type.FLOAT)) {
				return Double.valueOf(v).toString();
			}
			return v;
		}
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			if (dssType == Type.DATEONLY) {
				String dt = rs.getString(colIdx);
				// Keeps the first 10 characters of the driver's text, which is the date part of a
				// yyyy-MM-dd HH:mm:ss rendering; a blank or shorter value becomes null.
				return StringUtils.isNotBlank(dt) && dt.length() >= 10 ? dt.substring(0, 10) : null;
			} else if (dssType == Type.DATE) {
				ensureThreadLocalsAreHere();
				// When zone-less timestamps are read as DATE, the stored wall clock is read in the
				// caller's assumed zone, or in the JVM local zone if none is given; otherwise the
				// value is read as UTC. Both paths then print ISO text.
				if (timestampNoTzAsDate) {
					Timestamp ts = rs.getTimestamp(colIdx,
							assumedTz != null ? Calendar.getInstance(assumedTz.toTimeZone()) : localCalendar.get());
					if (ts == null)
						return null;
					return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
				} else {
					Timestamp ts = rs.getTimestamp(colIdx, utcCalendar.get());
					if (ts == null)
						return null;
					return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
				}
			} else if (dssType == Type.DATETIMENOTZ) {
				ensureThreadLocalsAreHere();
				// Uses the same UTC calendar and UTC formatter as the write path, so a stored
				// value with the digits 10:00 is printed with 10:00 and no zone shift.
				Timestamp ts = rs.getTimestamp(colIdx, utcCalendar.get());
				if (ts == null)
					return null;
				return datetimenotzFormatter.print(ts.getTime());
			} else {
				return rs.getString(colIdx);
			}
		case Types.DATE:
			if (dssType == Type.DATE) {
				ensureThreadLocalsAreHere();
				// For SQL DATE read as DATE, the fallback calendar is UTC, not local as in the
				// timestamp branch, so midnight of the stored day maps to midnight UTC unless an
				// assumed zone is supplied.
				java.sql.Date dt = rs.getDate(colIdx,
						assumedTz != null ? Calendar.getInstance(assumedTz.toTimeZone()) : utcCalendar.get());
				if (dt == null)
					return null;
				return DKUtils.isoFormatReadableByDateFormat(dt.getTime());
			} else {
				return rs.getString(colIdx);
			}
		case Types.BIT:
		case Types.BOOLEAN: {
			// getBoolean returns false for SQL NULL, so wasNull is the only way to tell NULL apart
			// from a stored false.
			boolean b = rs.getBoolean(colIdx);
			if (rs.wasNull())
				return null;
			return b ? "true" : "false";
		}
		case Types.BLOB:
		case Types.CLOB:
		case Types.NCLOB:
			return null;
		default:
			return rs.getString(colIdx);
		}
	}

	/**
	 * Produces SQL-ready literal text without quoting: booleans go through parseBoolean, so only a
	 * case-insensitive "true" stays "true" and "yes" becomes "false"; dates are reparsed and
	 * reprinted in ISO form, and an invalid date throws.
	 */
	@Override
	public String getValueAsSQLString(Type type, String value) {
		if (type.equals(Type.BOOLEAN)) value = (Boolean.parseBoolean(value) ? "true" : "false");
		if (type.equals(Type.DATE)) value = DKUtils.isoFormatReadableByDateFormat(dateToTimeStamp(value));
		// Everything else can be used directly
		return value;
	}

	@Override
	public long dateToTimeStamp(String date) {
		// Long.MAX_VALUE is the parse-failure sentinel of the DSS date type and becomes an
		// IllegalArgumentException naming the input.
		long timestamp = typeDate.msSinceEpoch(date);
		if (timestamp == Long.MAX_VALUE)
			throw new IllegalArgumentException("Invalid date: " + date);
		return timestamp;
	}

	@Override
	public InsertIntoCaster getInsertIntoCaster(Dataset dataset) {
		// Default caster leaves INSERT ... SELECT expressions untouched; dialects that need
		// explicit casts per output column override this.
		return new InsertIntoCaster() {

			@Override
			public ExpressionBuilder castIfNeeded(ExpressionBuilder value, SchemaColumn output) {
				return value;
			}
		};
	}

	@Override
	public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
		return false;
	}

	@Override
	public boolean needsDoubleNormalization() {
		return true;
	}

	@Override
	public boolean considerTypeTimestampAsDate() {
		return false;
	}

	/**
	 * Builds a parameterized INSERT whose placeholders follow the column order, so fill's colIdx
	 * must use the same 1-based positions. Example: columns a and b into s.t give INSERT INTO
	 * "s"."t"("a","b") VALUES (?,?).
	 */
	@Override
	public String getInsertStatementSQL( String catalog, String schema, String table, List<SchemaColumn> columns) throws SQLException {
		int i = 0;

		StringBuilder sb1 = new StringBuilder();
		StringBuilder sb2 = new StringBuilder();
		for (SchemaColumn sc : columns) {
			if (i++ != 0) {
				sb1.append(',');
				sb2.append(',');
			}

			sb1.append(quoteIdentifier(sc.getName()));
			sb2.append('?');
		}

		StringBuilder generatedSqlStatement = new StringBuilder();

		generatedSqlStatement.append("INSERT INTO ")
			.append(getQuotedTableFullName(catalog, schema, table))
			.append("(").append(sb1.toString()).append(") VALUES (")
			.append(sb2.toString()).append(")");

		return generatedSqlStatement.toString();
	}

	/**
	 * Emits one tab-indented line per column, "<quoted name> <type decl>", with a comma on every
	 * line but the last. An inline COMMENT is added only when the dataset enables column
	 * descriptions, the dialect accepts comments in CREATE TABLE and the comment is not blank; the
	 * comment is truncated to the column limit first.
	 */
	protected String getCreateTableFieldsSQL(AbstractSQLConnection connection, Dataset dataset) {
		AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (SchemaColumn col : dataset.getSchema().getColumns()) {
			sb.append("\t").append(quoteIdentifier(col.getName()))
					.append(" ").append(getSQLType(col, dataset).sqlDecl);
			if (config.hasWriteColumnDescriptionsAsSQLCommentEnabled(connection) && supportsCommentsInCreateTableStatement() && StringUtils.isNotBlank(col.comment)) {
				sb.append(" COMMENT ").append(quoteDescriptionOrEmpty(truncateDescription(col.comment, col.getName(), false)));
			}
			if (i < dataset.getSchema().getColumns().size() - 1)
				sb.append(",");
			sb.append("\n");
			i++;
		}
		return sb.toString();
	}

	/**
	 * In "custom" creation mode the user's statement is returned with $DKU_CREATE_TABLE_FIELDS
	 * replaced by the generated column list; a statement without the placeholder is returned
	 * unchanged, and ifNotExist has no effect on this path.
	 */
	@Override
	public String getCreateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset,
			InfoMessages messages, boolean ifNotExist) {
		AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
		if ("custom".equals(config.tableCreationMode)) {
			String statement = config.customCreateStatement;
			return statement.replace("$DKU_CREATE_TABLE_FIELDS", getCreateTableFieldsSQL(connection, dataset));
		} else {
			return generateTableStatementSQL(connection, dataset, messages, ifNotExist);
		}
	}

	/**
	 * Example output: CREATE TABLE IF NOT EXISTS "s"."t" ( followed by the column lines and a
	 * closing parenthesis; the IF NOT EXISTS part appears only when ifNotExist is true.
	 */
	@Override
	public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset,
			InfoMessages messages, boolean ifNotExist) {
		AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
		StringBuilder sb = new StringBuilder();
		logger.info("Generate Table statement SQL" + getQuotedTableFullName(config.catalog, config.schema, config.table));
		sb.append("CREATE TABLE " + (ifNotExist ? "IF NOT EXISTS " : "") + getQuotedTableFullName(config.catalog, config.schema, config.table) + " (\n");
		sb.append(getCreateTableFieldsSQL(connection, dataset));
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * The failure is logged and swallowed, and in transactional dialects the connection is rolled
	 * back so the next statement does not run inside a failed transaction; an exception thrown by
	 * the rollback itself still propagates.
	 */
	public void tryDeleteTable(SQLConnectionWrapper conn, String catalog, String schema, String table) throws SQLException {
		try {
			// may fail if table did not exist previously. this is normal case.
			SQLUtils.safeExec(conn, "DROP TABLE " + getQuotedTableFullName(catalog, schema, table));
		} catch (SQLException e) {
			logger.info("Drop table failed, table probably did not exist: " + ExceptionUtils.getMessageWithCauses(e));
			if (supportsCommitAndRollback())
				conn.rollback();
		}
	}

	/**
	 * Writes the dataset description as a table comment and never throws for SQL failures: they
	 * trigger a rollback and become a warning in messages. The base statement builder throws
	 * UnsupportedOperationException, which is only logged, and because supportsWriteSQLComment is
	 * false here the base class returns before trying.
	 */
	@Override
	public void tryAddCommentToTable(SQLConnectionWrapper conn, DatabaseObjectKey tableKey, String description,
			InfoMessages messages) {
		if (!supportsWriteSQLComment()) {
			logger.warn("The " + conn.getConnectionData().getType() + "connection does not support the synchronization of the dataset description into the database.");
			return;
		}

		try {
			SQLUtils.safeExec(conn, generateTableCommentStatementQuery(tableKey, description), true);
			logger.infoV("Successfully added COMMENT SQL to table %s: ", tableKey.name);
			if (supportsCommitAndRollback()) {
				conn.commit();
			}
		} catch (UnsupportedOperationException e) {
			logger.warn("Adding comments to table not supported for this database", e);

		} catch (SQLException e) {
			logger.info("Add COMMENT SQL statement failed", e);
			if (supportsCommitAndRollback()) {
				try {
					conn.rollback();
				} catch (Exception e2) {
					logger.warn("Error during rollback", e2);
				}
			}
			messages.addMessage(warning(ERR_SQL_CANNOT_SYNC_TABLE_DESC,
					"Cannot synchronize dataset description to SQL database. " + ExceptionUtils.getMessageWithCauses(e)));
		}

	}

	protected List<SchemaColumn> removeColumnsWithBlankComments(List<SchemaColumn> schemaColumns) {
		return schemaColumns.stream().filter(column -> StringUtils.isNotBlank(column.comment)).collect(Collectors.toList());
	}

	/**
	 * Syncs column descriptions as SQL comments. Blank ones can be dropped first; with more than
	 * two columns left, the current comments are read back and only edited ones are kept; the
	 * remaining statements run as one batch when the driver supports it, otherwise one at a time.
	 * authCtx may be null, since updateTableStructure passes null.
	 */
	@Override
	public void tryWriteColumnComments(AuthCtx authCtx, SQLConnectionWrapper conn, DatabaseObjectKey tableKey,
			List<SchemaColumn> columns, String projectKey, boolean skipEmptyComments, InfoMessages messages) {
		if (!supportsWriteSQLComment()) {
			logger.warnV("%s does not support the synchronization of column descriptions into the database.", getClass().getSimpleName());
			return;
		}
		if (skipEmptyComments) {
			columns = removeColumnsWithBlankComments(columns);
			logger.info("tryWriteColumnComments: Skipping blank comments to speed up comments synchronization");
		}

		// With one or two columns the schema read costs more than it saves, so they are always
		// written; if the read fails, the unfiltered list is kept and every column is rewritten.
		if (columns.size() > 2) {
			// retrieve the schema to detect individual modifications of the comments
			try {
				SchemaWithInfo schemaWithInfo =
						SchemaReader.getTableSchemaWithInfoAndComments(authCtx, conn, conn.getMetaData(), tableKey.getCatalog(),
								tableKey.getSchema(), tableKey.getName(), ReadTemporalMode.AS_IS, ReadTemporalMode.AS_IS, null);

				columns = SQLCommentService.getColumnsWithEditedComments(schemaWithInfo.schema.getColumns(), columns);
				logger.infoV("tryWriteColumnComments: Optimizing query by only updating %d edited columns", columns.size());
			} catch (Exception e) {
				logger.warnV(e, "tryWriteColumnComments: Error while retrieving schema");
			}
		}

		// After filtering, nothing to write means no statement and no commit.
		if (columns.isEmpty()) {
			return;
		}

		boolean supportsBatchUpdates = false;
		try {
			supportsBatchUpdates = conn.getMetaData().supportsBatchUpdates();
		} catch (SQLException e) {
			logger.warnV("tryWriteColumnComments: Error while retrieving batch update support: %s", ExceptionUtils.getMessageWithCauses(e));
		}
		
		if (supportsBatchUpdates) {
			logger.info("tryWriteColumnComments: Executing queries in a batch");
			executeAddCommentsToColumnsQueryInBatch(conn, tableKey, columns,  messages);
		} else {
			// The one-by-one path commits after each statement, so a failure on one column leaves
			// earlier columns updated and the loop continues with the rest.
			int queryCount = 0;
			logger.info("tryWriteColumnComments: Executing queries one by one");
			for (SchemaColumn column : columns) {
				executeAddCommentsToColumnsQuery(conn, generateColumnCommentStatementQuery(tableKey, column), messages);
				queryCount++;
			}
			logger.infoV("tryWriteColumnComments: Updated %d columns", queryCount);
		}
	}
	
	/**
	 * Runs one comment statement and commits in transactional dialects; SQL errors roll back and
	 * become an ERR_SQL_CANNOT_SYNC_COLUMN_DESC warning instead of an exception, so the caller's
	 * loop keeps going.
	 */
	protected void executeAddCommentsToColumnsQuery(SQLConnectionWrapper conn, String query, InfoMessages messages) {
		try {
			SQLUtils.safeExec(conn, query, true);
			if (supportsCommitAndRollback()) {
				conn.commit();
			}
		} catch (UnsupportedOperationException e) {
			logger.warn("Adding comments to column not supported for this database", e);
		} catch (SQLException e) {
			logger.warn("Add SQL comment statement failed", e);
			if (supportsCommitAndRollback()) {
				try {
					conn.rollback();
				} catch (Exception rollbackException) {
					logger.warn("Error during rollback", rollbackException);
				}
			}
			messages.addMessage(warning(ERR_SQL_CANNOT_SYNC_COLUMN_DESC, ExceptionUtils.getMessageWithCauses(e)));
			
		}
	}

	/**
	 * Sends all column comment statements in one batch with a single commit. BatchUpdateException
	 * must be caught before SQLException because it is a subclass; the Statement is closed by
	 * try-with-resources on every path.
	 */
	private void executeAddCommentsToColumnsQueryInBatch(SQLConnectionWrapper conn, DatabaseObjectKey tableKey,
			List<SchemaColumn> columns, InfoMessages messages) {
		try (Statement statement = conn.createStatement()) {
			String sql;
			int queryCount = 0;
			for (SchemaColumn column : columns) {
				sql = generateColumnCommentStatementQuery(tableKey, column);
				logger.infoV("Batching query: %s", sql);
				statement.addBatch(sql);
				queryCount++;
			}
			statement.executeBatch();
			if (supportsCommitAndRollback()) {
				conn.commit();
			}
			logger.infoV("tryWriteColumnComments: batch executed with success, columns updated: %d", queryCount);
		} catch (BatchUpdateException be) {
			// Every chained exception becomes a separate warning. Successes are counted from
			// getUpdateCounts, skipping EXECUTE_FAILED; drivers may return fewer counts than
			// statements, so the logged number can be lower than the number of columns that were
			// attempted. No rollback is issued on this path.
			int successCount = 0;
			SQLException batchUpdateException = be;
			while (batchUpdateException != null) {
				messages.addMessage(warning(ERR_SQL_CANNOT_SYNC_COLUMN_DESC, batchUpdateException.getMessage()));
				batchUpdateException = batchUpdateException.getNextException();
			}
			for (int count : be.getUpdateCounts()) {
				if (count != Statement.EXECUTE_FAILED) {
					successCount++;
				}
			}
			logger.errorV("tryWriteColumnComments: batch failed, columns updated: %d", successCount);
		} catch (SQLException e) {
			logger.warn("Add SQL comment statement failed", e);
			if (supportsCommitAndRollback()) {
				try {
					conn.rollback();
				} catch (Exception rollbackException) {
					logger.warn("Error during rollback", rollbackException);
				}
			}
			messages.addMessage(warning(ERR_SQL_CANNOT_SYNC_COLUMN_DESC, ExceptionUtils.getMessageWithCauses(e)));

		}
	}

	/**
	 * Off by default; a subclass that returns true must also override
	 * getCreateOrReplaceTableStatementSQL, which otherwise throws.
	 */
	protected boolean supportsCreateOrReplace() {
		return false;
	}

	/**
	 * Custom CREATE statements are used verbatim, so they cannot be rewritten into a CREATE OR
	 * REPLACE form and always take the drop-then-create path.
	 */
	protected boolean canReplaceTable(AbstractSQLConfig config) {
		return supportsCreateOrReplace() && ! "custom".equals(config.tableCreationMode);
	}

	public String getCreateOrReplaceTableStatementSQL(AbstractSQLConnection connection, Dataset dataset) {
		throw new IllegalStateException("You should override this method if your dialect supports CREATE OR REPLACE");
	}

	/**
	 * Rebuilds the table from the dataset schema, either with one CREATE OR REPLACE or with a
	 * tolerant DROP followed by CREATE, each split into statements by safeSplitAndExec.
	 * Descriptions are written separately only when the dialect cannot put them in CREATE TABLE.
	 * Nothing is committed here; callers commit at the end.
	 */
	protected void updateTableStructure(SQLConnectionWrapper conn, SQLConnectionData connData,
			AbstractSQLConfig config, Dataset dataset, InfoMessages messages) throws SQLException {
		if (canReplaceTable(config)) {
			logger.info("Replacing table...");
			// will work whether target table exists or not
			SlowFailHang.run("GenericSQLDialect.updateTableStructure.replaceTable");
			SQLUtils.safeSplitAndExec(this, conn, getCreateOrReplaceTableStatementSQL(connData.getConnection(), dataset), messages);
		} else {
			logger.info("Dropping table...");
			// may fail if table did not exist previously. this is normal case.
			SlowFailHang.run("GenericSQLDialect.updateTableStructure.dropTable");
			tryDeleteTable(conn, config.catalog, config.schema, config.table);
			logger.info("Creating table...");
			SlowFailHang.run("GenericSQLDialect.updateTableStructure.createTable");
			SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, messages, false), messages);
		}
		if (!supportsCommentsInCreateTableStatement()) {
			if (config.hasWriteDatasetDescriptionAsSQLCommentEnabled(connData.getConnection())
					&& StringUtils.isNotEmpty(dataset.getModel().description)) {
				SlowFailHang.run("GenericSQLDialect.updateTableStructure.addTableComment");
				tryAddCommentToTable(conn, new DatabaseObjectKey(config), dataset.getModel().description, messages);
			}
			if (config.hasWriteColumnDescriptionsAsSQLCommentEnabled(connData.getConnection())) {
				SlowFailHang.run("GenericSQLDialect.updateTableStructure.addColumnComments");
				tryWriteColumnComments(null, conn, new DatabaseObjectKey(config), dataset.getSchema().getColumns(), dataset.getProjectKey(), true, messages);
			}
		}
	}

	/**
	 * Handles an existing table whose schema does not match the dataset: if the dataset forbids
	 * dropping, the mismatch is rethrown as an SQLException; otherwise checkClearIsNotDangerous
	 * may still refuse, and only then is the table rebuilt.
	 */
	protected void dropOnMismatch(AuthCtx authCtx, SQLConnectionWrapper conn, SQLConnectionData connData,
			AbstractSQLConfig config, Dataset dataset, Exception e, InfoMessages messages)
					throws SQLException {
		logger.info("Table already exists but with an incompatible schema: " + ExceptionUtils.getMessageWithCauses(e));
		if (!config.noDropOnSchemaMismatch) {
			AbstractSQLTableDatasetHandler.checkClearIsNotDangerous(authCtx, dataset, false);
			updateTableStructure(conn, connData, config, dataset, messages);
		} else {
			throw new SQLException("Cannot write to table, table already exists but with an incompatible schema: " + e.getMessage(), e);
		}
	}

	protected boolean shouldUseTruncate(SQLConnectionData connData) {
		return connData.getConnection().shouldPreferTruncateTable();
	}

	/**
	 * Hook for dialects that can tell a partition is already empty; the base always answers true,
	 * so a partitioned overwrite always issues a DELETE.
	 */
	protected boolean reallyNeedsDeleteBeforePartitionedWrite(SQLConnectionWrapper conn, String tableFullName, Dataset dataset,
			Partition partition) throws SQLException {
		return true;
	}

	/**
	 * Overwrite clears and rebuilds as needed; any other mode only makes sure a compatible table
	 * exists.
	 */
	@Override
	public void dropIfNeededAndCreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn,
			Dataset dataset, Partition partition, WriteMode mode, boolean dropPartitionedTableOnSchemaMismatch,
			InfoMessages messages) throws Exception {
		if (mode == WriteMode.OVERWRITE) {
			dropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, partition, dropPartitionedTableOnSchemaMismatch, messages);
		} else {
			createTableIfNeeded(authCtx, connData, conn, dataset, dropPartitionedTableOnSchemaMismatch, messages);
		}
	}

	/**
	 * Creates with ifNotExist false, so a table created by someone else after the existence check
	 * makes this fail; callers run it while holding the dataset's named lock. Comments are then
	 * written separately when the dialect cannot inline them.
	 */
	private void createTable(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn, Dataset dataset,
			AbstractSQLConfig config, InfoMessages messages) throws SQLException {
		// At this point, we maybe need to create the table
		logger.info("Creating table");
		SQLUtils.safeSplitAndExec(this, conn, getCreateTableStatementSQL(connData.getConnection(), dataset, messages, false), messages);
		if (! supportsCommentsInCreateTableStatement()) {
			if (config.hasWriteDatasetDescriptionAsSQLCommentEnabled(connData.getConnection()) && StringUtils.isNotEmpty(dataset.getModel().description)) {
				tryAddCommentToTable(conn, new DatabaseObjectKey(config), dataset.getModel().description, messages);
			}
			if (config.hasWriteColumnDescriptionsAsSQLCommentEnabled(connData.getConnection())) {
				tryWriteColumnComments(authCtx, conn, new DatabaseObjectKey(config), dataset.getSchema().getColumns(), dataset.getProjectKey(), true, messages);
			}
		}
	}

	/**
	 * Deletes only the rows of the target partition: DELETE FROM <table> WHERE <partition filter>,
	 * with the filter built from the dataset's partitioning schema, for example a condition on the
	 * partition column matching the partition id.
	 */
	private void clearPartitionRecords(String partitionId, SQLConnectionWrapper conn, Dataset dataset, Partition partition,
			AbstractSQLConfig config, InfoMessages messages) throws SQLException {
		logger.info("Deleting records for " + partitionId + " of " + dataset.getName());
		String tableFullName = getQuotedTableFullName(config.catalog, config.schema, config.table);
		if (reallyNeedsDeleteBeforePartitionedWrite(conn, tableFullName, dataset, partition)) {
			ExpressionBuilder clause = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partition, this);
			String deleteSQL = "DELETE FROM " + tableFullName
					+ " WHERE " + clause.toSQL(this);
			SQLUtils.safeExec(conn, deleteSQL, true, messages);
		}
	}

	/**
	 * Partitioned writes keep other partitions by deleting only matching rows; non-partitioned
	 * writes empty the whole table with TRUNCATE.
	 */
	private void clearPartitionsOrTruncate(boolean partitioned, String partitionId, SQLConnectionWrapper conn, Dataset dataset,
			Partition partition, AbstractSQLConfig config, InfoMessages messages) throws SQLException {
		logger.info("Table exists with compatible schema, clearing data of " + dataset.getName());
		if (partitioned) {
			clearPartitionRecords(partitionId, conn, dataset, partition, config, messages);
		} else {
			String truncateSQL = "TRUNCATE TABLE " + getQuotedTableFullName(config.catalog, config.schema, config.table);
			SQLUtils.safeExec(conn, truncateSQL, true, messages);
		}
	}

	/**
	 * One lock name per project and dataset, such as "GenericSQLDialect.datasetLock.PROJ.ds"; both
	 * table-preparation entry points use it, so they run one at a time for the same dataset in
	 * this process.
	 */
	private static String getDatasetNamedLockName( Dataset dataset) {	
		return "GenericSQLDialect.datasetLock." + dataset.getProjectKey() + "." + dataset.getName();
	}
	
	/**
	 * Prepares a table for an overwrite. A partitioned dataset in a CDE process first asks JEK to
	 * prepare. Danger is checked before taking the lock. Under the lock, a specific partition or a
	 * truncate preference leads to an existence and schema check, then a clear or truncate, a
	 * rebuild, or a create; every other case rebuilds the table outright. The work is committed
	 * before the lock is released.
	 */
	@Override
	public void dropAndRecreateTableOrPartition(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn,
			Dataset dataset, Partition partition, boolean dropPartitionedTableOnSchemaMismatch, InfoMessages messages) throws Exception {
		if (shouldDelegatePrepareSqlWriteToJEK(dataset)) {
			delegatePrepareSqlWriteToJEK(dataset, WriteMode.OVERWRITE, partition, messages);
		}
		AbstractSQLTableDatasetHandler.checkClearIsNotDangerous(authCtx, dataset, false);
		SlowFailHang.run("GenericSQLDialect.dropAndRecreateTableOrPartition.synchronized");
		try (AutoCloseableLock namedLock = NamedLock.acquireInterruptiblyWithWarningIfSlow(getDatasetNamedLockName(dataset), 20000L)) {
			String partitionId = (partition != null) ? partition.id() : null;
			AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
			boolean useTruncate = shouldUseTruncate(connData);
			// Only a concrete partition counts: with a partitioned schema but a null, ALL or NP
			// partition, the write covers the whole table and takes the non-partitioned path.
			boolean partitioned = dataset.getPartitioningSchema().isPartitioned() && partition != null && !partition.isAll()
					&& !partition.isNP();
			boolean checkSchemaCompatibility = partitioned || useTruncate;
			if (checkSchemaCompatibility) {
				logger.info("Checking schema compatibility of " + dataset.getName());
				if (tableExists(authCtx, connData, conn, config.catalog, config.schema, config.table, dataset.getProjectKey())) {
					try {
						SchemaReader.isManagedSchemaCompatible(dataset.getSchema(), dataset, conn, config.catalog, config.schema,config.table, connData);
						clearPartitionsOrTruncate(partitioned, partitionId, conn, dataset, partition, config, messages);
						// The table description is refreshed only for whole-table writes, so
						// writing one partition does not touch table-level metadata.
						if (config.hasWriteDatasetDescriptionAsSQLCommentEnabled(connData.getConnection()) && !partitioned) {
							tryAddCommentToTable(conn, new DatabaseObjectKey(config), dataset.getModel().description, messages);
						}
					} catch (SchemaMismatchException e) {
						// Mismatch outcomes: partitioned with the caller allowing a drop but the
						// dataset forbidding it throws; partitioned with the caller not allowing a
						// drop throws; a non-partitioned truncate, or a partitioned write where
						// both allow it, rebuilds the table, which removes the rows of every
						// partition.
						if (partitioned && dropPartitionedTableOnSchemaMismatch && config.noDropOnSchemaMismatch) {
							throw new SQLException("Cannot write to partition " + partitionId
									+ ". Table already exists with an incompatible schema, but the dataset forbids dropping and recreating the table: "
									+ e.getMessage(), e);
						} else if (partitioned && !dropPartitionedTableOnSchemaMismatch) {
							throw new SQLException("Cannot write to partition " + partitionId
									+ ", table already exists but with an incompatible schema: " + e.getMessage(), e);
						} else {
							updateTableStructure(conn, connData, config, dataset, messages);
						}
					}
				} else {
					createTable(authCtx, connData, conn, dataset, config, messages);
				}
			} else {
				updateTableStructure(conn, connData, config, dataset, messages);
			}
			if (supportsCommitAndRollback()) {
				conn.commit();
			}
		}
	}

	/**
	 * Posts a form to the intercom endpoint with the project, write mode and dataset name, plus
	 * the partition id only when one is given, and merges the returned messages into the caller's
	 * list; the client is closed by try-with-resources. Local preparation continues afterwards in
	 * the callers.
	 */
	protected void delegatePrepareSqlWriteToJEK(Dataset dataset, WriteMode writeMode, Partition partition, InfoMessages messages) throws IOException {
		logger.info("Calling JEK to prepare sql table for write");
		try (TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
			InfoMessages jekMessages;
			if (partition != null) {
				jekMessages = apiClient.postFormToJSON("/tintercom/datasets/prepare-sql-table-for-write", InfoMessages.class,
						"projectKey", dataset.getProjectKey(),
						"writeMode", writeMode,
						"partition", partition.id(),
						"datasetName", dataset.getName());
			} else {
				jekMessages = apiClient.postFormToJSON("/tintercom/datasets/prepare-sql-table-for-write", InfoMessages.class,
						"projectKey", dataset.getProjectKey(),
						"writeMode", writeMode,
						"datasetName", dataset.getName());
			}
			messages.mergeFrom(jekMessages);
		}
	}

	/**
	 * Delegation applies only in a CDE process and only for partitioned datasets; in every other
	 * case the dialect prepares the table itself.
	 */
	protected boolean shouldDelegatePrepareSqlWriteToJEK(Dataset dataset) {
		boolean partitioned = dataset.getPartitioningSchema().isPartitioned();
		return DKUApp.getProcessType() == ProcessType.CDE && partitioned;
	}

	/**
	 * Unlike tryDeleteTable, a failed DROP is not tolerated: the connection is rolled back, with
	 * rollback errors only logged, and the original SQLException is rethrown.
	 */
	@Override
	public void dropTable(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn, SQLTable table) throws Exception {
		try {
			SQLUtils.safeExec(conn, "DROP TABLE " + getQuotedTableFullName(table));
			if (supportsCommitAndRollback())
				conn.commit();
		} catch (SQLException e) {
			if (supportsCommitAndRollback())
				try {
					conn.rollback();
				} catch (Exception e2) {
					logger.warn("Error during rollback", e2);
				}
			throw e;
		}
	}

	/**
	 * Prepares a table for a non-overwrite write: a missing table is created, a compatible one is
	 * kept with its descriptions refreshed for non-partitioned datasets, and a mismatch either
	 * throws or rebuilds. Partition data is never cleared here. Everything runs under the dataset
	 * lock and is committed before the lock is released.
	 */
	@Override
	public void createTableIfNeeded(AuthCtx authCtx, SQLConnectionData connData, SQLConnectionWrapper conn,
			Dataset dataset, boolean dropPartitionedTableOnSchemaMismatch, InfoMessages messages) throws Exception {
		if (shouldDelegatePrepareSqlWriteToJEK(dataset)) {
			delegatePrepareSqlWriteToJEK(dataset, WriteMode.APPEND, null, messages);
		}
		boolean partitioned = dataset.getPartitioningSchema().isPartitioned();
		SlowFailHang.run("GenericSQLDialect.createTableIfNeeded.synchronized");
		try (AutoCloseableLock namedLock = NamedLock.acquireInterruptiblyWithWarningIfSlow(getDatasetNamedLockName(dataset), 20000L)) {
			AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
			if (tableExists(authCtx, connData, conn, config.catalog, config.schema, config.table, dataset.getProjectKey())) {
				// Check its structure
				try {
					SchemaReader.isManagedSchemaCompatible(dataset.getSchema(), dataset, conn, config.catalog, config.schema,
							config.table, connData);
					if (!partitioned) {
						if (config.hasWriteDatasetDescriptionAsSQLCommentEnabled(connData.getConnection())) {
							tryAddCommentToTable(conn, new DatabaseObjectKey(config), dataset.getModel().description, messages);
						}
						// Column comment sync on an existing table is skipped for the one
						// connection type excluded by this check, while the table description is
						// still written.
						if (config.hasWriteColumnDescriptionsAsSQLCommentEnabled(connData.getConnection()) && connData.getType() != SQLConnectionType.DATABRICKS) {
							tryWriteColumnComments(authCtx, conn, new DatabaseObjectKey(config), dataset.getSchema().getColumns(), dataset.getProjectKey(), true, messages);
						}
					}
				} catch (SchemaMismatchException e) {
					// The nested tests reduce to one rule: a partitioned dataset whose caller does
					// not allow a drop throws; every other mismatch goes to dropOnMismatch, where
					// the dataset's own no-drop setting can still refuse.
					if (!dropPartitionedTableOnSchemaMismatch || !partitioned) {
						if (partitioned) {
							throw new SQLException("Cannot write table" + config.table
									+ ", table already exists but with an incompatible schema: " + e.getMessage(), e);
						} else {
							dropOnMismatch(authCtx, conn, connData, config, dataset, e, messages);
						}
					} else {
						dropOnMismatch(authCtx, conn, connData, config, dataset, e, messages);
					}
				}
			} else {
				createTable(authCtx, connData, conn, dataset, config, messages);
			}
			if (supportsCommitAndRollback()) {
				conn.commit();
			}
		}
	} 	
	
	@Override
	public void prepareTableForWriting(AuthCtx authCtx, SQLConnectionData connectionData, SQLConnectionWrapper connection,
			WriteMode writeMode, Dataset dataset, Partition partition, boolean dropPartitionedTableOnSchemaMismatch,
			InfoMessages messages) throws Exception {
		if (writeMode == WriteMode.OVERWRITE) {
			dropAndRecreateTableOrPartition(authCtx, connectionData, connection, dataset, partition, dropPartitionedTableOnSchemaMismatch, messages);
		} else {
			createTableIfNeeded(authCtx, connectionData, connection, dataset, dropPartitionedTableOnSchemaMismatch, messages);
		}

	}
	
	@Override
	public String getLimitedQuery(String query, long size) {
		return query;
	}

	@Override
	public String getLimitedQuery(String query, long size, long offset) {
		return query;
	}

	protected String getLimitedQueryUsingLimit(String query, long size) {
		return getLimitedQueryUsingLimitFromLimitString(query, String.valueOf(size));
	}

	/**
	 * Builds the "offset,size" form of LIMIT: size 10 with offset 20 gives "LIMIT 20,10".
	 */
	protected String getLimitedQueryUsingLimit(String query, long size, long offset) {
		return getLimitedQueryUsingLimitFromLimitString(query, offset + "," + size);
	}

	protected String getLimitedQueryUsingLimitFromLimitString(String query, String limitString) {
		// Leaves the query alone when it already appears to have a limit: the check lowercases,
		// turns other symbols into spaces and looks for "limit" followed by whitespace and a digit
		// anywhere in the text. Otherwise LIMIT goes on a new line, but only for queries starting
		// with "select" once whole-line -- comments are removed. Example: "SELECT a FROM t;" with
		// size 100 gives "SELECT a FROM t\nLIMIT 100"; a query starting with WITH is returned
		// trimmed.
		String trimmedQuery = query.trim();
		// don't do anything if we already have a limit clause.
		if (Pattern.compile("limit\\s+[0-9]").matcher(trimmedQuery.toLowerCase(Locale.ROOT).replaceAll("[^A-z0-9-_.]", " ")).find()) {
			return trimmedQuery;
		}

		if (sqlWithoutComment(trimmedQuery.toLowerCase(Locale.ROOT)).startsWith("select")) {
			if (trimmedQuery.endsWith(";")) {
				// The trailing semicolon is dropped first, because LIMIT after the terminator
				// would fall outside the statement.
				return trimmedQuery.substring(0, trimmedQuery.length() - 1) + "\nLIMIT " + limitString;
			} else {
				return trimmedQuery + "\nLIMIT " + limitString;
			}
		}
		return trimmedQuery;
	}

	@Override
	public LimitMethod getLimitMethod() {
		return LimitMethod.LIMIT;
	}

	@Override
	public String limitQueryUsingWhere(long size) {
		throw new IllegalArgumentException("SQL dialect does not support limit in WHERE clause");
	}

	@Override
	public String getRandomSampleClause(SampleClause sample) {
		throw new UnsupportedOperationException("Table sampling is not available for this database");
	}

	@Override
	public boolean supportsResultSetMetadataOnPreparedStatement(String sql) {
		return true;
	}

	@Override
	public String alterQueryForResultSetMetadataOnPreparedStatement(String sql) {
		return sql;
	}

	@Override
	public ResultSetMetaData getResultSetMetadataOnPreparedStatement(PreparedStatement pstmt) throws Exception {
		return pstmt.getMetaData();
	}

	@Override
	public String extractStatistics(ResultSet resultSet) {
		return null;
	}

	@Override
	public boolean supportsCTEs() {
		return true;
	}

	@Override
	public boolean requiresColumnNamesInCTEs() {
		return true;
	}

	@Override
	public boolean requiresStrictTypeComparison() {
		return false;
	}

	@Override
	public boolean supportsWindowUnboundedFrame() {
		return true;
	}

	@Override
	public boolean supportsWindowCurrentRowFrame() {
		return true;
	}

	@Override
	public boolean supportsWindowTimeRangeFrame() {
		return true;
	}

	@Override
	public boolean supportsWindowNormalRangeFrame() {
		return true;
	}

	@Override
	public boolean supportsNullsOrdering() {
		return true;
	}

	@Override
	public void checkWindowForAnalyticFunction(OperatorType opType, Window window) {
	}

	@Override
	public String datePartExpression(String inputDateExpression, DatePart part) {
		throw new NotImplementedException(); // TO IMPLEMENT IN ALL GENERIC DIALECTS
	}

	@Override
	public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
		throw new NotImplementedException(); // TO IMPLEMENT IN ALL GENERIC DIALECTS
	}

	@Override
	public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
		throw new NotImplementedException(); // TO IMPLEMENT IN ALL GENERIC DIALECTS
	}

	@Override
	public String booleanRepr(Boolean b) {
		return b != null ? b.toString() : "NULL";
	}

	@Override
	public String timeRange(String value, String unit) {
		throw new NotImplementedException("Time interval not implemented for this database");
	}

	@Override
	public String dateTrunc(String inputDateExpression, DateRounding rounding) {
		throw new NotImplementedException(); // TO IMPLEMENT IN ALL GENERIC DIALECTS
	}

	@Override
	public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
		throw new NotImplementedException(); // TO IMPLEMENT IN ALL GENERIC DIALECTS
	}

	@Override
	public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
		throw new NotImplementedException(); // TO IMPLEMENT IN ALL GENERIC DIALECTS
	}

	@Override
	public boolean canExtractMilliseconds() {
		return true;
	}
	
	
	@Override
	@Deprecated // use getOperator(OperatorType.CAST)
	public String convertToVarchar(String inputExpr, int len) {
		return "CAST((" + inputExpr + ") AS VARCHAR(" + len + "))";
	}

	@Override
	@Deprecated // use getOperator(OperatorType.CAST)
	public String convertStringToNumber(String inputExpr) {
		return "CAST((" + inputExpr + ") AS FLOAT)";
	}
	
	/**
	 * Renders a CAST with the dialect's DDL type for the requested type: (x, DOUBLE, -1, true)
	 * gives "CAST(x AS DOUBLE)" and (x, STRING, 50, true) gives "CAST(x AS VARCHAR(50))". STRING
	 * with -1 throws in this base class because unlimited length is rejected.
	 */
	protected String cast(String expr, Type requestedType, int maxLength, boolean upperCaseType) {
		String sqlType = getSQLType(requestedType, maxLength, expr).sqlDecl;
		if (upperCaseType) {
			sqlType = sqlType.toUpperCase();
		}
		return "CAST(" + expr + " AS " + sqlType + ")";
	}
	
	protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
		// The source type is not consulted here, so every cast is emitted with an upper-cased type
		// name; subclasses can use exprType to pick a conversion function.
		return cast(expr, requestedType, maxLength, true);
	}
	
	@Override
	public String getIdentifierQuoteChar() {
		return "\"";
	}

	@Override
	public String getStringQuoteChar() {
		return "'";
	}

	/**
	 * escapeSql doubles single quotes, so it's becomes 'it''s'; dialects that treat backslash as
	 * an escape also double backslashes, so a\b becomes 'a\\b'.
	 */
	@Override
	public String quoteString(String str) {
		String sep = getStringQuoteChar();
		str = StringEscapeUtils.escapeSql(str);
		if (needsBackslashDoubling()) {
			str = str.replace("\\", "\\\\");
		}
		return sep + str + sep;
	}

	@Override
	public String quoteDate(String str) {
		return quoteString(str);
	}

	@Override
	public String quoteDateOnly(String str) {
		return quoteString(str);
	}

	@Override
	public String quoteDatetimeNoTz(String str) {
		return quoteString(str);
	}

	@Override
	public boolean needsBackslashDoubling() {
		return false;
	}

	@Override
	public String captureGroup(int group) {
		return "$" + group;
	}

	@Override
	public String quoteIdentifier(String str) {
		// Any embedded quote character is doubled: a"b becomes "a""b" wrapped in double quotes,
		// which keeps the identifier to one token.
		String sep = getIdentifierQuoteChar();
		return sep + StringUtils.replace(str, sep, sep + sep) + sep;
	}

	@Override
	public String getSafeRandomTemporaryTableName(String prefix) {
		return com.daltetra.dip.pivot.backend.sql.utils.QueryUtils.safeRandomIdentifier(prefix);
	}

	@Override
	public String createTemporaryTable(SQLTable table, String columnListExpr) {
		return "CREATE TEMPORARY TABLE " + getQuotedTableFullName(table) + "(" + columnListExpr + ")";
	}

	@Override
	public String[] createTemporaryTableAs(SQLTable table, String selectExpr) {
		return new String[] { "CREATE TEMPORARY TABLE " + getQuotedTableFullName(table) + " AS " + selectExpr };
	}

	@Override
	public String dropTemporaryTable(SQLTable table) {
		return "DROP TABLE " + getQuotedTableFullName(table);
	}

	@Override
	public boolean needsTruncateBeforeDropTemporaryTable() {
		return false;
	}

	@Override
	public boolean supportsIndexing() {
		return true;
	}

	@Override
	public boolean supportsIndexingOnTemporaryTables() {
		return supportsIndexing();
	}

	@Override
	public String useUTCTimezone() {
		return "";
	}

	@Override
	public boolean hasCaseInsensitiveComparisons() {
		return false;
	}
	
	@Override
	public String cleanupColumnName(String columnName) {
		return SchemaUtils.cleanupColumnName(columnName);
	}
	@Override
	public boolean hasCaseInsensitiveColumns() {
		return false;
	}
	
	@Override
	public void failIfInvalidColumnIdentifier(String identifier) {
		if (StringUtils.isBlank(identifier)) {
			throw new IllegalArgumentException("Column name cannot be empty");
		}
	}
	
	@Override
	public boolean isCatalogAware() {
		return false;
	}
	
	@Override
	public boolean isSchemaAware() {
		return true;
	}
	
	@Override
	public void executePostConnectTasks(SQLConnectionData connData, SQLConnectionWrapper conn) throws SQLException {
	}
	
	@Override
	public DefaultUnquotedCase getDefaultUnquotedCaseForTables() {
		return DefaultUnquotedCase.LOWER;
	}

	/**
	 * Gives every STRING column with maxLength -1 the dialect default, which here is the maximum
	 * possible varchar length; the schema is changed in place, so later getSQLType calls see a
	 * concrete length and no longer throw.
	 */
	@Override
	public void setDefaultLengthForSchemaColumn(AbstractSQLConnection connection, Dataset dataset, Schema schema, List<SchemaColumn> keyColumns,
			InfoMessages messages) {
		for (SchemaColumn column : schema.getColumns()) {
			if (column.getType() == Type.STRING && column.maxLength == -1)
				column.maxLength = getDefaultVarcharLen();
		}
	}

	@Override
	public void fixupExistingStringColumnsMaxLengths(AbstractSQLConnection connection, Dataset dataset,
			Schema schema) {
		fixupExistingStringColumnsMaxLengths(connection, dataset, schema, getMaxPossibleVarcharLen());
	}

	protected boolean shouldTurnUnlimitedStringSizeToMaxSize() {
		return true;
	}
	/**
	 * Normalises lengths in place: -2 becomes -1 when shouldTurnUnlimitedStringSizeToMaxSize
	 * allows it, and any STRING length above maxSize is reset to -1 so that the dialect default
	 * applies later. Example: with maxSize 4000, a 5000-length column becomes -1; a maxSize of 0
	 * or less disables the size check.
	 */
	protected void fixupExistingStringColumnsMaxLengths(AbstractSQLConnection connection, Dataset dataset, Schema schema, int maxSize) {
		for (SchemaColumn column : schema.getColumns()) {
			if (column.maxLength == -2 && shouldTurnUnlimitedStringSizeToMaxSize()) {
				logger.infoV("Changing String column '%s' fromm unlimited length to max length", column.getName());
				column.withMaxLength(-1);
			}
			if (column.getType() == Type.STRING && maxSize > 0)  {
				if (column.maxLength > maxSize) {
					logger.infoV("String column '%s' maxLength (%d) is too large for %s's max varchar length (%d), setting to the default length for dialect", column.getName(), column.maxLength, getId(), maxSize);
					column.withMaxLength(-1);
				}
			}
		}
	}

	@Override
	public int getDefaultVarcharLen() {
		return getMaxPossibleVarcharLen();
	}
	
	@Override
	public boolean canSQL99() {
		return true;
	}
	
	@Override
	public boolean canStddevAsAnalyticalFunctions() {
		return true;
	}
	
	@Override
	public boolean supportsNamedWindows() {
		return false;
	}

	@Override
	public boolean supportsGreatest() {
		return true;
	}
	
	@Override
	public NaturalJoinSupport getNaturalJoinSupport() {
		// default, most generic
		return NaturalJoinSupport.ALL;
	}
	
	@Override
	public boolean isNaturalJoinImplicitlyInner() {
		return false;
	}
	
	/**
	 * BEWARE: Operators are per instance !!!
	 */
	protected Map<OperatorType, AbstractOperator> operators = new EnumMap<OperatorType, AbstractOperator>(OperatorType.class);

	/**
	 * Operators live in the per-instance EnumMap declared above, keyed by type, so adding an
	 * operator replaces any earlier one of the same type. The map is a field initializer, so it
	 * already exists when the constructor runs initOperators.
	 */
	protected void addOperator(AbstractOperator op) {
		operators.put(op.type, op);
	}

	protected void removeOperator(OperatorType opType) {
		operators.remove(opType);
	}

	protected void removeOperator(AbstractOperator op) {
		removeOperator(op.type);
	}

	@Override
	public AbstractOperator getOperator(OperatorType opType) {
		return operators.get(opType);
	}

	/**
	 * Registration helpers wrap a name, arity and priority into an Operator, QueryOperator or
	 * Function bound to this dialect and store it under its type.
	 */
	protected void addGenericOperator(OperatorType type, String name, Arity arity, int priority) {
		Operator op = new Operator(this, type, name, arity, priority);
		addOperator(op);
	}

	protected void addGenericOperator(OperatorType type, String name, Arity arity, int priority, boolean associative) {
		Operator op = new Operator(this, type, name, arity, priority, associative);
		addOperator(op);
	}

	protected void addGenericOperator(OperatorType type, String name, Arity arity, int priority, OperatorPosition position) {
		Operator op = new Operator(this, type, name, arity, priority, position);
		addOperator(op);
	}

	protected void addQueryOperator(OperatorType type, String name, Arity arity, int priority) {
		QueryOperator op = new QueryOperator(this, type, name, arity, priority);
		addOperator(op);
	}

	protected void addGenericFunction(OperatorType type, String name, Arity arity) {
		Function f = new Function(this, type, name, arity);
		addOperator(f);
	}

	/**
	 * A divisor that parses as a non-zero number is emitted as plain division; anything else is
	 * wrapped in NULLIF so that division by zero yields NULL. Examples: ("a","2") gives "a / 2",
	 * ("a","b") gives "a / NULLIF(b, 0)", and ("a","0") gives "a / NULLIF(0, 0)".
	 */
	@Override
	public String getDivisionClause(String numerator, String denominator) {
		final Double denominatorN = DKUDoubles.tryParse(denominator);
		if (denominatorN == null || denominatorN == 0.0) {
			return numerator + " / NULLIF(" + denominator + ", 0)";
		}
		return numerator + " / " + denominator;
	}

	@Override
	public String getLogClause(double base, String argument) {
		return "LOG(" + base + ", " + argument + ")";
	}
	
	/**
	 * For engines whose LOG takes one argument, uses the change of base LOG(x)/LOG(b); "LOG(2.0)"
	 * does not parse as a number, so the divisor is wrapped: LOG(x) / NULLIF(LOG(2.0), 0).
	 */
	protected String getLogClauseForSingleArgumentLog(double base, String argument) {
		return getDivisionClause("LOG(" + argument + ")", "LOG(" + base + ")");
	}

	private static String sqlWithoutComment(String sql) {
		return Arrays.stream(sql.split("\n"))
				.filter(line -> !line.trim().startsWith("--"))
				.collect(Collectors.joining("\n"));
	}
	
	/**
	 * Priority numbers handed to operators and bracket decisions, where smaller values go to
	 * tighter-binding constructs: multiplication 2, addition and concatenation 3, comparisons 4,
	 * NOT 5, AND 6, and OR, DISTINCT, EXISTS and UNION 7.
	 */
	protected enum SQLPriority {
		PARENTHESES(1), TIMES(2), MOD(2), PLUS(3), CONCAT(3), EQ(4), LIKE(4), ISNULL(4), NOT(5), AND(6), OR(7), DISTINCT(7), EXISTS(
				7), UNION(7);

		int priority;

		private SQLPriority(int p) {
			priority = p;
		}
	}

	/**
	 * Builds STARTS_WITH, ENDS_WITH and CONTAINS as LIKE against a pattern that concatenates the
	 * escaped needle with % wildcards. With forceBoolean the output contains AND, so the operator
	 * takes AND's priority and callers bracket it to match.
	 */
	protected class LikeEscapeOperator extends Operator {

		final ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
		final boolean forceBoolean;
		final boolean specifyEscape;
		final String escapeChar;

		LikeEscapeOperator(OperatorType type, boolean forceBoolean, boolean specifyEscape) {
			this(type, forceBoolean, specifyEscape, "\\");
		}
		LikeEscapeOperator(OperatorType type, boolean forceBoolean, boolean specifyEscape, String escapeChar) {
			super(GenericSQLDialect.this, type, type.name(), Arity.BINARY, forceBoolean ? SQLPriority.AND.priority : SQLPriority.LIKE.priority, false);
			this.forceBoolean = forceBoolean;
			this.specifyEscape = specifyEscape;
			this.escapeChar = escapeChar;
		}

		/**
		 * Builds SQL REPLACE calls around the expression rather than editing a literal. The escape
		 * character is doubled first, so the escapes inserted next are not doubled again: with a
		 * backslash, 50%_ becomes 50\%\_.
		 */
		Expr escapeLikeExpr(Expr expr) {
			return ebf.expr(expr)
					.replace(escapeChar, escapeChar + escapeChar)
					.replace("%", escapeChar + "%")
					.replace("_", escapeChar + "_")
					.expr;
		}

		@Override
		public String apply(Expr[] args) {
			validateNumberOfParameters(args);
			Expr[] exprs = switch (type) {
			case STARTS_WITH:
				yield new Expr[]{escapeLikeExpr(args[1]), new ConstExpr("%")};
			case ENDS_WITH:
				yield new Expr[]{new ConstExpr("%"), escapeLikeExpr(args[1])};
			case CONTAINS:
				yield new Expr[]{new ConstExpr("%"), escapeLikeExpr(args[1]), new ConstExpr("%")};
			default:
				throw new UnsupportedOperationException("Unsupported operator implementation: " + type);
			};
			// The concatenation is delegated to the CONCAT operator so that dialects with another
			// concatenation syntax still get a valid pattern; for CONTAINS the pattern reads
			// CONCAT('%', <escaped needle>, '%').
			String sql = toSQLWithBracketsIfNeeded(args[0], SQLPriority.LIKE.priority) + " LIKE " +
					getOperator(OperatorType.CONCAT).apply(exprs);
			if (specifyEscape) {
				// Certain databases default to backslash, others default to no escaping char and
				// therefore dont process `\`, so specify explicitely everywhere
				sql += " ESCAPE " + quoteString(escapeChar);
			}
			// The added IS NOT NULL tests turn a NULL LIKE result into FALSE: if either side is
			// NULL, one conjunct is FALSE, so the whole expression is TRUE or FALSE, never NULL.
			if (forceBoolean) {
				sql += " AND " + toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority) + " IS NOT NULL" +
						" AND (" + toSQLNoBrackets(args[1]) + ") IS NOT NULL";
			}
			return sql;
		}
	}

	/**
	 * Adds operators that can be built from others when the dialect lacks them. Each block checks
	 * that its building blocks are present, and the order matters: REGEX_LIKE comes before
	 * TRY_PARSE, which needs it, and IS_BLANK comes before IS_NON_BLANK. A subclass that registers
	 * one of these types in initOperators keeps its own version.
	 */
	protected void addDerivedOperators() {
		// REGEX_LIKE is emulated by removing every match and checking whether the string got
		// shorter: 'abc' with pattern 'b' becomes 'ac', and 2 < 3 gives true. A pattern that only
		// matches empty text removes nothing and is reported as no match.
		if (getOperator(OperatorType.REGEX_LIKE) == null && getOperator(OperatorType.REGEXP_REPLACE) != null) {
			addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					ExpressionBuilder col = new ExpressionBuilderFactory().expr(args[0]);
					ExpressionBuilder colReplaced = col.regexpReplace(args[1], "");
					return toSQLNoBrackets(colReplaced.length().lt(col.length()).expr);
				}
			});
		}

		// TRY_PARSE handles temporal targets only: the value, cast to a 100-character string and
		// lowercased, is tested against an approximate regex derived from the Joda format and
		// locale (US by default). A match gives PARSE with the same arguments, otherwise a typed
		// NULL; other target types throw.
		if (getOperator(OperatorType.TRY_PARSE) == null && getOperator(OperatorType.PARSE) != null && getOperator(OperatorType.REGEX_LIKE) != null) {
			addOperator(new Function(this, OperatorType.TRY_PARSE, Arity.NARY) {
				@Override
				public String apply(Expr[] args) {
					validateMinNumberOfParameters(args, 2);
					Type requestedType = getParamAs(args[1], Type.class);
					if (requestedType.isTemporal()) {
						validateMinNumberOfParameters(args, 3);
						String jodaFormat = getParamAs(args[2], String.class);
						Locale locale = args.length > 3 ? getParamAs(args[3], Locale.class) : Locale.US;
						String regex = DKUDateUtils.parsePattern(jodaFormat, true).toApproximateRegex(locale);
						ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
						return toSQLNoBrackets(ebf.caseWhen(
							ebf.expr(args[0]).castToString(100)
							.lower()
							.rlike(ebf.cst(regex)),
							ebf.expr().parse(args),
							ebf.nullValue(requestedType,-1)
						).expr);
					}
					// No other cases handled yet
					throw new NotImplementedException("try_parse as not date");
				}
			});
		}

		// LAST_INDEX_OF is derived from INDEX_OF on reversed strings, with -1 when the needle is
		// absent. Example: 'abcabc' and 'bc' give a length of 6; 'bc' reversed is 'cb', which sits
		// at index 0 in 'cbacba', so the result is 6 - 0 - 2 = 4, the last 0-based position of
		// 'bc'.
		if (getOperator(OperatorType.LAST_INDEX_OF) == null && getOperator(OperatorType.INDEX_OF) != null &&
				// REVERSE_STR to be implemented in SQL dialects override if not supported
				getOperator(OperatorType.REVERSE_STR) != null) {
			addOperator(new Function(this, OperatorType.LAST_INDEX_OF, Arity.BINARY) {
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
					ExpressionBuilder str = ebf.expr(args[0]);
					ExpressionBuilder sub = ebf.expr(args[1]);
					return toSQLNoBrackets(ebf.caseWhen(str.indexOf(sub).lt(ebf.cst(0)),
						ebf.cst(-1),
						str.length().minus(str.reverse().indexOf(sub.reverse()))
						.minus(sub.length().coalesce(ebf.cst(0)))
					).expr);
				}
			});
		}

		// COMBIN is n! / (p! * (n-p)!) cast to BIGINT: (5, 2) gives 120 / (2 * 6) = 10.
		if (getOperator(OperatorType.COMBIN) == null && getOperator(OperatorType.FACT) != null) {
			addOperator(new Function(this, OperatorType.COMBIN, Arity.BINARY) {
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
					ExpressionBuilder n = ebf.expr(args[0]);
					ExpressionBuilder p = ebf.expr(args[1]);
					ExpressionBuilder combin = n.fact().div(p.fact().time(n.minus(p).fact()));
					return toSQLNoBrackets(combin.castToBigint().expr);
				}
			});
		}

		// A value is blank when it is NULL or has length 0; non-strings are first cast to a
		// 100-character string. Whitespace is not trimmed, so '  ' has length 2 and is not blank.
		// The non-null-safe equality keeps the output a plain "= 0" comparison.
		if (getOperator(OperatorType.IS_BLANK) == null) {
			addOperator(new Function(this, OperatorType.IS_BLANK, Arity.UNARY) {
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
					ExpressionBuilder col = ebf.expr(args[0]);
					if (args[0].outputType.dssType == Type.STRING) {
						return toSQLWithBrackets(col.isnull().or(col.length().nullUnsafeEq(ebf.cst(0))).expr);
					} else {
						return toSQLWithBrackets(col.isnull().or(col.castToString(100).length().nullUnsafeEq(ebf.cst(0))).expr);
					}
				}
			});
		}
		
		// IS_BLANK never yields NULL, because a NULL input is caught by the IS NULL branch, so
		// wrapping it in NOT gives a strict TRUE or FALSE.
		if (getOperator(OperatorType.IS_NON_BLANK) == null && getOperator(OperatorType.IS_BLANK) != null) {
			addOperator(new Function(this, OperatorType.IS_NON_BLANK, Arity.UNARY) {
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
					ExpressionBuilder col = ebf.expr(args[0]);
					return "(NOT " + toSQLNoBrackets(col.isBlank().expr) + ")" ;
				}
			});
		}

		if (getOperator(OperatorType.DEGREES) == null) {
			addOperator(new Function(this, OperatorType.DEGREES, Arity.UNARY) {
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
					ExpressionBuilder col = ebf.expr(args[0]);
					// The factor 180/π is computed in Java and emitted as a numeric literal, so
					// the SQL is a single multiplication; RADIANS below uses π/180 the same way.
					return toSQLWithBrackets(col.time(ebf.cst(180 / Math.PI)).expr);
				}
			});
		}

		if (getOperator(OperatorType.RADIANS) == null) {
			addOperator(new Function(this, OperatorType.RADIANS, Arity.UNARY) {
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
					ExpressionBuilder col = ebf.expr(args[0]);
					return toSQLWithBrackets(col.time(ebf.cst(Math.PI / 180)).expr);
				}
			});
		}
	}

	/**
	 * Registers the base operator set. Subclasses override this to call super and then add,
	 * replace or remove entries; whatever is present afterwards decides which derived operators
	 * addDerivedOperators builds.
	 */
	protected void initOperators() {
		addGenericOperator(OperatorType.TIMES, "*", Arity.NARY, SQLPriority.TIMES.priority, true);
		addGenericOperator(OperatorType.MOD, "%", Arity.BINARY, SQLPriority.MOD.priority);
		addGenericOperator(OperatorType.PLUS, "+", Arity.NARY, SQLPriority.PLUS.priority, true);
		addGenericOperator(OperatorType.MINUS, "-", Arity.NARY, SQLPriority.PLUS.priority);

		/**
		 * WARNING: the following "operator" always outputs a boolean but may come with subqueries That's why the priority is the same as OR.
		 * THEREFORE, IT CANNOT BE USED AS IS FOR CONJUNCTIONS WITH the ParenthesisVisitor class ('foo <> bar AND baz' will be false if baz NULL !!!)
		 * However, it can be used withing or-clause because of SqlQueryFormatter.applyRecursivePriorityParenthesis
		 */
		addOperator(new Operator(this, OperatorType.NE, null, Arity.BINARY, SQLPriority.OR.priority, false) {
			@Override
			public String apply(Expr[] args) {
				// Null-aware inequality: true when the values differ or exactly one side is NULL.
				// Example: a = 1 and b = NULL gives NULL OR FALSE OR TRUE, which is TRUE; with
				// both NULL every branch is NULL or FALSE, so the result is NULL and a filter
				// drops the row.
				validateMinNumberOfParameters(args, 2);
				String a1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
				String b1 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
				return a1 + " != " + b1 + " OR " + a2 + " IS NULL AND " + b2 + " IS NOT NULL OR " + a2 + " IS NOT NULL AND " + b2 + " IS NULL";
			}
		});
		addGenericOperator(OperatorType.GT, ">", Arity.BINARY, SQLPriority.EQ.priority);
		addGenericOperator(OperatorType.LT, "<", Arity.BINARY, SQLPriority.EQ.priority);
		/**
		 * WARNING: the following "operator" always outputs a boolean but may come with subqueries That's why the priority is the same as OR.
		 * THEREFORE, IT CANNOT BE USED AS IS FOR CONJUNCTIONS WITH the ParenthesisVisitor class ('foo = bar AND baz' will be true if baz NULL !!!)
		 * However, it can be used withing or-clause because of SqlQueryFormatter.applyRecursivePriorityParenthesis
		 */
		addOperator(new Operator(this, OperatorType.EQ, "=", Arity.BINARY, SQLPriority.OR.priority, false) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 2);
				String a = toSQLWithBracketsIfNeeded(args[0], SQLPriority.EQ.priority);
				String b = toSQLWithBracketsIfNeeded(args[1], SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], SQLPriority.ISNULL.priority);
				// A constant cannot be NULL here, so plain = is enough; between two expressions
				// the extra clause makes NULL = NULL true. AND binds tighter than OR in SQL, so
				// the emitted text needs no inner brackets.
				if (args[0] instanceof ConstExpr || args[1] instanceof ConstExpr) {
					return a + " = " + b;
				} else {
					return a + " = " + b + " OR " + a2 + " IS NULL AND " + b2 + " IS NULL";
				}
			}
		});
		addOperator(new Operator(this, OperatorType.NULL_SAFE_EQ, null, Arity.BINARY, SQLPriority.OR.priority, false) {
			@Override
			public String apply(Expr[] args) {
				// Delegates through applyOperator, so a dialect that replaces EQ changes
				// NULL_SAFE_EQ as well.
				return applyOperator(OperatorType.EQ, args);
			}
		});
		addGenericOperator(OperatorType.GE, ">=", Arity.BINARY, SQLPriority.EQ.priority);
		addGenericOperator(OperatorType.LE, "<=", Arity.BINARY, SQLPriority.EQ.priority);
		addGenericOperator(OperatorType.NULL_UNSAFE_EQ, "=", Arity.BINARY, SQLPriority.EQ.priority);
		// Null-aware NOT: a NULL input gives NOT NULL OR TRUE, which is TRUE, so negating an
		// unknown condition keeps the row.
		addOperator(new Operator(this, OperatorType.NOT, "NOT", Arity.UNARY, SQLPriority.OR.priority, false) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				// This is a booleaning operator as if EQ (see above)
				String arg1 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.NOT.priority);
				String arg2 = toSQLWithBracketsIfNeeded(args[0], SQLPriority.ISNULL.priority);
				return "NOT " + arg1 + " OR (" + arg2 + " IS NULL)";
			}
		});
		addGenericOperator(OperatorType.AND, "AND", Arity.NARY, SQLPriority.AND.priority, true);
		addGenericOperator(OperatorType.ALL, "ALL", Arity.BINARY, SQLPriority.OR.priority);
		addGenericOperator(OperatorType.LIKE, "LIKE", Arity.BINARY, SQLPriority.OR.priority);
		addGenericOperator(OperatorType.OR, "OR", Arity.NARY, SQLPriority.OR.priority, true);
		addGenericOperator(OperatorType.IN, "IN", Arity.BINARY, SQLPriority.OR.priority); // arguments MUST
		// NOT be
		// doubly parenthesized
		// !!!
		addGenericOperator(OperatorType.ANY, "ANY", Arity.BINARY, SQLPriority.OR.priority);
		addGenericOperator(OperatorType.DISTINCT, "DISTINCT", Arity.UNARY, SQLPriority.DISTINCT.priority, OperatorPosition.BEFORE);

		addGenericOperator(OperatorType.ISNULL, "IS NULL", Arity.UNARY, SQLPriority.ISNULL.priority, OperatorPosition.AFTER);
		addGenericOperator(OperatorType.ISNOTNULL, "IS NOT NULL", Arity.UNARY, SQLPriority.ISNULL.priority, OperatorPosition.AFTER);

		addGenericOperator(OperatorType.EXISTS, "EXISTS", Arity.UNARY, SQLPriority.EXISTS.priority, OperatorPosition.BEFORE);

		addQueryOperator(OperatorType.UNION, "UNION", Arity.NARY, SQLPriority.UNION.priority);
		addQueryOperator(OperatorType.UNION_ALL, "UNION ALL", Arity.NARY, SQLPriority.UNION.priority);
		addQueryOperator(OperatorType.INTER, "INTER", Arity.NARY, SQLPriority.UNION.priority);

		addOperator(new Operator(this, OperatorType.DIV, "/", Arity.BINARY, SQLPriority.TIMES.priority, false) {
			@Override
			public String apply(Expr[] args) {
				// Routed through getDivisionClause, so a literal non-zero divisor stays plain and
				// any other divisor is protected by NULLIF.
				validateNumberOfParameters(args);
				return getDivisionClause(toSQLWithBracketsIfNeeded(args[0], SQLPriority.TIMES.priority), toSQLNoBrackets(args[1]));
			}
		});

		// TODO - there might be some performance issue on queries with more than ONE agg div
		addOperator(new Operator(this, OperatorType.AVG_DIV, "/", Arity.BINARY, SQLPriority.TIMES.priority, false) {
			// A zero or NULL denominator becomes 1 through COALESCE(NULLIF(d, 0), 1): numerator 5
			// with denominator 0 gives 5, while with denominator 4 it gives 5 / 4. Unlike DIV, a
			// zero denominator never makes the result NULL here.
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				// Give a default value of 1, so that average of numerator is 0 when the denominator is NULL
				// This is just to allow average of sums without introducing a filter in the having clause

				return toSQLWithBracketsIfNeeded(args[0], SQLPriority.TIMES.priority)

						// Here we replace the 0 value to 1 as any non 0 GROUP_SUM will result in a 0 / something situation - the limit being numbers comprised in
						// ]-0.5;+0.5[
						+ " / COALESCE(NULLIF(" + toSQLWithBracketsIfNeeded(args[1], SQLPriority.TIMES.priority) + ", 0) , 1)";
			}
		});

		addOperator(new Operator(this, OperatorType.FLOAT_DIV, "/", Arity.BINARY, SQLPriority.TIMES.priority, false) {
			@Override
			public String apply(Expr[] args) {
				// The numerator is cast to DOUBLE before dividing, so an engine that truncates
				// integer division still returns 3.5 for 7 / 2 instead of 3.
				validateNumberOfParameters(args);
				Expr castedArg = new ExpressionBuilderFactory().expr(args[0]).cast(Type.DOUBLE).expr;
				return getDivisionClause(toSQLWithBracketsIfNeeded(castedArg, SQLPriority.TIMES.priority), toSQLNoBrackets(args[1]));
			}
		});

		// mathematical functions
		addGenericFunction(OperatorType.ABS, "ABS", Arity.UNARY);
		addGenericFunction(OperatorType.SIGN, "SIGN", Arity.UNARY);
		addGenericFunction(OperatorType.FLOOR, "FLOOR", Arity.UNARY);
		addGenericFunction(OperatorType.CEIL, "CEIL", Arity.UNARY);
		addGenericFunction(OperatorType.TRUNC, "TRUNC", Arity.UNARY);
		addGenericFunction(OperatorType.SQRT, "SQRT", Arity.UNARY);
		addGenericFunction(OperatorType.MD5, "MD5", Arity.UNARY);
		addGenericFunction(OperatorType.EXP, "EXP", Arity.UNARY);
		addGenericFunction(OperatorType.LN, "LN", Arity.UNARY);
		addGenericFunction(OperatorType.POW, "POWER", Arity.BINARY);
		addOperator(new Function(this, OperatorType.ROUND, "ROUND", Arity.NARY) {

			@Override
			protected boolean checkNumberOfParameters(int nArgs) {
				return nArgs == 1 || nArgs == 2;
			}

			@Override
			public String apply(Expr[] args) {
				// add default value of 0 in case it is missing
				Expr[] args2 = args;
				// A one-argument ROUND gets an explicit 0 scale before generic rendering: ROUND(x)
				// is emitted as ROUND(x, 0).
				if (args.length == 1) {
					args2 = new Expr[] { args[0], new ConstExpr(0) };
				}
				return super.apply(args2);
			}

		});
		addOperator(new Function(this, OperatorType.LOG, Arity.NARY) {

			@Override
			protected boolean checkNumberOfParameters(int nArgs) {
				return nArgs == 1 || nArgs == 2;
			}

			@Override
			public String apply(Expr[] args) {
				// The base defaults to 10 and must be a constant, since getParamAs reads its
				// value; the text comes from getLogClause, which single-argument dialects
				// override.
				validateNumberOfParameters(args);
				double base = 10;
				String arg = toSQLNoBrackets(args[0]);
				if (args.length > 1) {
					base = getParamAs(args[1], Double.class);
				}
				return getLogClause(base, arg);
			}

		});

		addOperator(new Function(this, OperatorType.NULL, Arity.NARY) {
			@Override
			public boolean checkNumberOfParameters(int nArgs) {
				// Accepts zero to two arguments and ignores them; the output is always the bare
				// NULL literal.
				return nArgs >= 0 && nArgs < 3;
			}

			@Override
			public String apply(Expr[] args) {
				return "NULL";
			}
		});

		addOperator(new Function(this, OperatorType.NULL_WHEN, Arity.NARY) {
			@Override
			public boolean checkNumberOfParameters(int nArgs) {
				return nArgs == 4;
			}

			@Override
			public String apply(Expr[] args) {
				// Expects four arguments: value, condition, output type and output max length. It
				// emits CASE WHEN condition THEN a NULL of that type ELSE value END.
				validateNumberOfParameters(args);
				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
				ExpressionBuilder col = ebf.expr(args[0]);
				ExpressionBuilder cond = ebf.expr(args[1]);
				Type outputType = getParamAs(args[2], Type.class);
				Integer outputMaxLength= getParamAs(args[3], Integer.class);
				return ebf.caseWhen(cond, ebf.nullValue(outputType, outputMaxLength), col).toSQL(dialect);
			}
		});

		// Aggregation functions
		addGenericFunction(OperatorType.COUNT, "COUNT", Arity.UNARY);
		addGenericFunction(OperatorType.AVG, "AVG", Arity.UNARY);
		addGenericFunction(OperatorType.MIN, "MIN", Arity.UNARY);
		addGenericFunction(OperatorType.MAX, "MAX", Arity.UNARY);
		addGenericFunction(OperatorType.SUM, "SUM", Arity.UNARY);
		addGenericFunction(OperatorType.STDDEV_SAMP, "STDDEV", Arity.UNARY);
		addGenericFunction(OperatorType.STDDEV_POP, "STDDEV_POP", Arity.UNARY);
		addGenericFunction(OperatorType.VARIANCE_SAMP, "VAR_SAMP", Arity.UNARY);
		addGenericFunction(OperatorType.VARIANCE_POP, "VAR_POP", Arity.UNARY);

		// trigonometry
		addGenericFunction(OperatorType.COS, "COS", Arity.UNARY);
		addGenericFunction(OperatorType.SIN, "SIN", Arity.UNARY);
		addGenericFunction(OperatorType.TAN, "TAN", Arity.UNARY);
		addGenericFunction(OperatorType.ACOS, "ACOS", Arity.UNARY);
		addGenericFunction(OperatorType.ASIN, "ASIN", Arity.UNARY);
		addGenericFunction(OperatorType.ATAN, "ATAN", Arity.UNARY);

		addOperator(new Function(this, OperatorType.COSH, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				// cosh is built with negative exponents only: (1 + e^-2x) / (2·e^-x), which equals
				// (e^x + e^-x) / 2. At x = 0 this gives (1 + 1) / (2·1) = 1; the division goes
				// through DIV, so its divisor is wrapped in NULLIF.
				validateNumberOfParameters(args);
				OperatorExpr expMinuxX = new OperatorExpr(OperatorType.EXP, new OperatorExpr(OperatorType.TIMES, new ConstExpr(-1), args[0]));
				OperatorExpr expMinux2X = new OperatorExpr(OperatorType.EXP, new OperatorExpr(OperatorType.TIMES, new ConstExpr(-2), args[0]));
				OperatorExpr cosh = new OperatorExpr(OperatorType.DIV, new OperatorExpr(OperatorType.PLUS, new ConstExpr(1), expMinux2X),
						new OperatorExpr(OperatorType.TIMES, new ConstExpr(2), expMinuxX));
				return toSQLWithBrackets(cosh);
			}
		});

		addOperator(new Function(this, OperatorType.SINH, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				// sinh as (1 - e^-2x) / (2·e^-x), which equals (e^x - e^-x) / 2; at x = 0 the
				// numerator is 0, so the result is 0.
				validateNumberOfParameters(args);
				OperatorExpr expMinuxX = new OperatorExpr(OperatorType.EXP, new OperatorExpr(OperatorType.TIMES, new ConstExpr(-1), args[0]));
				OperatorExpr expMinux2X = new OperatorExpr(OperatorType.EXP, new OperatorExpr(OperatorType.TIMES, new ConstExpr(-2), args[0]));
				OperatorExpr sinh = new OperatorExpr(OperatorType.DIV, new OperatorExpr(OperatorType.MINUS, new ConstExpr(1), expMinux2X),
						new OperatorExpr(OperatorType.TIMES, new ConstExpr(2), expMinuxX));
				return toSQLWithBrackets(sinh);
			}
		});

		addOperator(new Function(this, OperatorType.TANH, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				// tanh as (e^x - e^-x) / (e^x + e^-x); at x = 0 this is 0 / 2 = 0.
				validateNumberOfParameters(args);
				OperatorExpr expX = new OperatorExpr(OperatorType.EXP, args[0]);
				OperatorExpr expMinuxX = new OperatorExpr(OperatorType.EXP, new OperatorExpr(OperatorType.TIMES, new ConstExpr(-1), args[0]));
				OperatorExpr tanh = new OperatorExpr(OperatorType.DIV, new OperatorExpr(OperatorType.MINUS, expX, expMinuxX),
						new OperatorExpr(OperatorType.PLUS, expX, expMinuxX));
				return toSQLWithBrackets(tanh);
			}
		});

		// string functions
		addGenericFunction(OperatorType.LENGTH, "LENGTH", Arity.UNARY);
		addGenericFunction(OperatorType.UPPER, "UPPER", Arity.UNARY);
		addGenericFunction(OperatorType.LOWER, "LOWER", Arity.UNARY);
		addGenericFunction(OperatorType.TRIM, "TRIM", Arity.NARY);
		addGenericFunction(OperatorType.CONCAT, "CONCAT", Arity.NARY);
		addGenericFunction(OperatorType.COALESCE, "COALESCE", Arity.NARY);

		addGenericFunction(OperatorType.GREATEST, "GREATEST", Arity.NARY);
		addGenericFunction(OperatorType.LEAST, "LEAST", Arity.NARY);

		addOperator(new Function(this, OperatorType.REPLACE, Arity.TERNARY){
			@Override
			public String apply(Expr[] args) {
				// Picks one of three renderings: a constant Pattern search becomes a regex
				// replace; an empty constant search string becomes a regex replace on empty
				// matches when the dialect has regex support; every other case becomes plain
				// REPLACE.
				validateNumberOfParameters(args);

				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();

				if (args[1] instanceof ConstExpr && ((ConstExpr) args[1]).value instanceof Pattern) {
					String pattern = ((Pattern) ((ConstExpr) args[1]).value).pattern();
					Expr replacement = args[2];
					// When the dialect's group references use backslashes, $n references in a
					// constant replacement are rewritten to backslash form, as two backslash
					// characters followed by n, before the replacement is quoted.
					if (replacement instanceof ConstExpr && ((ConstExpr) replacement).value instanceof String && "\\0".equals(captureGroup(0))) {
						replacement = ebf.cst(((String) ((ConstExpr) replacement).value).replaceAll("\\$(\\d+)", "\\\\\\\\$1")).expr;
					}
					return toSQLNoBrackets(ebf.expr(args[0]).regexpReplace(ebf.cst(pattern), replacement).expr);

				} else if (args[1] instanceof ConstExpr && ((ConstExpr) args[1]).value instanceof String) {
					String value = (String) ((ConstExpr) args[1]).value;
					// An empty search string only gets the regex route when regexSupport is not
					// NONE; otherwise plain REPLACE is emitted with the empty search string as
					// given.
					if (StringUtils.isEmpty(value)) {
						if (regexSupport() == RegexSupport.NONE) {
							return makeSimpleReplace(this, args);
						} else {
							return makeReplaceWhereEmpty(this, ebf, args);
						}
					} else {
						return makeSimpleReplace(this, args);
					}
				} else {
					return makeSimpleReplace(this, args);
				}
			}
		});
		addGenericFunction(OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", Arity.NARY);
		addGenericFunction(OperatorType.REGEXP_SUBSTR, "REGEXP_SUBSTR", Arity.NARY);
		addGenericFunction(OperatorType.TRANSLATE, "TRANSLATE", Arity.TERNARY);
		addOperator(new Function(this, OperatorType.SUBSTR, "SUBSTR", Arity.NARY) {
			// SUBSTR accepts a start with or without a length, so two or three arguments pass
			// validation.
			@Override
			protected boolean checkNumberOfParameters(int nArgs) {
				return nArgs == 2 || nArgs == 3;
			}
		});
		addGenericFunction(OperatorType.ORD, "ASCII", Arity.UNARY);

		// window functions
		if (canSQL99()) {
			// Window functions are registered only when canSQL99 is true; that override runs
			// during construction, so it must not rely on subclass fields.
			addGenericFunction(OperatorType.RANK, "RANK", Arity.NO_ARG);
			addGenericFunction(OperatorType.DENSE_RANK, "DENSE_RANK", Arity.NO_ARG);
			addGenericFunction(OperatorType.ROW_NUMBER, "ROW_NUMBER", Arity.NO_ARG);
			addGenericFunction(OperatorType.CUME_DIST, "CUME_DIST", Arity.NO_ARG);
			addGenericFunction(OperatorType.NTILE, "NTILE", Arity.UNARY);

			addOperator(new Function(this, OperatorType.UNIQUE_ID, "UNIQUE_ID", Arity.NO_ARG) {
				@Override
				public String apply(Expr[] vargs) {
					return "ROW_NUMBER() OVER (ORDER BY 1)";
				}
			});

			addOperator(new Function(this, OperatorType.LAG, "LAG", Arity.NARY) {
				@Override
				public String apply(Expr[] vargs) {
					// The offset is coerced to an integer literal in place in the caller's array,
					// so 2.0 is rendered as 2; the argument must be a constant number for
					// getParamAs to read it.
					if (vargs.length > 1) {
						long round = getParamAs(vargs[1], Number.class).longValue();
						vargs[1] = new ConstExpr(round);
					}
					return super.apply(vargs);
				};
			});

			addOperator(new Function(this, OperatorType.LEAD, "LEAD", Arity.NARY) {
				@Override
				public String apply(Expr[] vargs) {
					if (vargs.length > 1) {
						long round = getParamAs(vargs[1], Number.class).longValue();
						vargs[1] = new ConstExpr(round);
					}
					return super.apply(vargs);
				};
			});

			addOperator(new Function(this, OperatorType.FIRST_VALUE, "FIRST_VALUE", Arity.BINARY){
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					String column = toSQLNoBrackets(args[0]);
					// The second argument must be a boolean constant: null counts as false, true
					// adds IGNORE NULLS inside the call, and a non-constant expression fails the
					// cast.
					ConstExpr ignoreNullsExpr = (ConstExpr) args[1];
					boolean ignoreNulls = ignoreNullsExpr.value == null ? false : (Boolean) ignoreNullsExpr.value;
					if (ignoreNulls) {
						return "FIRST_VALUE("+column+" IGNORE NULLS)";
					} else {
						return "FIRST_VALUE("+column+")";
					}
				}
			});

			addOperator(new Function(this, OperatorType.LAST_VALUE, "LAST_VALUE", Arity.BINARY){
				@Override
				public String apply(Expr[] args) {
					validateNumberOfParameters(args);
					String column = toSQLNoBrackets(args[0]);
					ConstExpr ignoreNullsExpr = (ConstExpr) args[1];
					boolean ignoreNulls = ignoreNullsExpr.value == null ? false : (Boolean) ignoreNullsExpr.value;
					if (ignoreNulls) {
						return "LAST_VALUE("+column+" IGNORE NULLS)";
					} else {
						return "LAST_VALUE("+column+")";
					}
				}
			});
		}

		// Shaker functions
		addOperator(new Function(this, OperatorType.CAST, "CAST", Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				// Arguments: value, target type, optional max length, and an optional raw SQL type
				// string that overrides everything else. Constants with no declared type get one
				// inferred from their Java class; strings shaped like dates stay untyped, so they
				// are always cast. The cast is skipped when the inferred and requested types are
				// equal: INT constant 5 to INT gives "5", while an INT column to DOUBLE gives
				// "CAST(col AS DOUBLE)".
				validateNumberOfParameters(args);
				Type currentType = (args[0].outputType != null) ? args[0].outputType.dssType : null;
				if (currentType == null && args[0] instanceof ConstExpr) {
					Object cst = ((ConstExpr) args[0]).value;
					if(cst instanceof String)	{
						if(!QuerySQLWriter.isoFormatScreener.matcher((String)cst).matches() && !QuerySQLWriter.sqlFormatScreener.matcher((String)cst).matches()) {
							currentType = Type.STRING;
						}
					} else if (cst instanceof Double) {
						currentType = Type.DOUBLE;
					} else if (cst instanceof Float) {
						currentType = Type.FLOAT;
					} else if (cst instanceof Integer) {
						currentType = Type.INT;
					} else if (cst instanceof Long) {
						currentType = Type.BIGINT;
					}
				}
				// A raw type string is inserted verbatim, so dialect-specific types not covered by
				// getSQLType can be requested: "CAST( col AS NUMBER(10,2))".
				if (args.length > 3 && args[3] != null) {
					String requestedType = getParamAs(args[3], String.class);
					return String.format("CAST( %s AS %s)", toSQLNoBrackets(args[0]), requestedType);
				}
				if (args.length != 1 && args[1] != null) {
					Type requestedType = getCastTargetType(args[1]);
					String ret = toSQLNoBrackets(args[0]);
					if (currentType == null || currentType != requestedType) {
						int maxLength = -1;
						if (args.length > 2) {
							maxLength = getParamAs(args[2], Integer.class);
						}
						ret = cast(ret, currentType, requestedType, maxLength);
					}
					return ret;
				} else {
					throw new SQLGenerationException("No type specified for cast.");
				}
			}
		});

		addOperator(new Function(this, OperatorType.CAST_BOOL_TO_COLUMN, "CAST", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				// The base dialect treats a boolean expression as already usable as a column value
				// and only brackets it.
				return toSQLWithBrackets(args[0]);
			}
		});

		// The base forms use neither forceBoolean nor an explicit ESCAPE clause; dialects whose
		// LIKE needs either register their own instances.
		addOperator(new LikeEscapeOperator(OperatorType.CONTAINS, false, false));
		addOperator(new LikeEscapeOperator(OperatorType.STARTS_WITH, false, false));
		addOperator(new LikeEscapeOperator(OperatorType.ENDS_WITH, false, false));

		addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 1);
				// The zone argument is ignored here and the value passes through bracketed; only
				// dialects that handle zones change this.
				return toSQLWithBrackets(args[0]);
			}
		});

		addOperator(new Operator(this, OperatorType.DATEDIFF, null, Arity.NARY, SQLPriority.PLUS.priority) {
			@Override
			public String apply(Expr[] args) {
				// Plain subtraction of start from end, bracketed as a whole; the unit and type of
				// the result depend on how the engine subtracts the two types.
				validateMinNumberOfParameters(args, 2);
				String end = toSQLWithBracketsIfNeeded(args[0], SQLPriority.PLUS.priority);
				String start = toSQLWithBracketsIfNeeded(args[1], SQLPriority.PLUS.priority);
				return "(" + end + " - " + start + ")";
			}
		});

		addOperator(new Function(this, OperatorType.DATETRUNC, "DATETRUNC", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				// Dispatches on the first argument's DSS type to the matching trunc builder, so
				// outputType must be set on that expression. The unit is upper-cased and mapped by
				// dateRoundingFromString, and an unknown unit throws.
				validateNumberOfParameters(args);

				String dt = toSQLNoBrackets(args[0]);
				String unit = getParamAs(args[1], String.class).toUpperCase();

				Type dtType = args[0].outputType.dssType;
				if (dtType == Type.DATEONLY) {
					return dateonlyTrunc(dt, dateRoundingFromString(unit));
				} else if (dtType == Type.DATETIMENOTZ) {
					return datetimenotzTrunc(dt, dateRoundingFromString(unit));
				} else {
					return dateTrunc(dt, dateRoundingFromString(unit));
				}
			}
		});

		addOperator(new Function(this, OperatorType.DATEONLYTRUNC, "DATEONLYTRUNC", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);

				String dt = toSQLNoBrackets(args[0]);
				String unit = getParamAs(args[1], String.class).toUpperCase();

				return dateonlyTrunc(dt, dateRoundingFromString(unit));
			}
		});

		addOperator(new Function(this, OperatorType.DATETIMENOTZTRUNC, "DATETIMENOTZTRUNC", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);

				String dt = toSQLNoBrackets(args[0]);
				String unit = getParamAs(args[1], String.class).toUpperCase();

				return datetimenotzTrunc(dt, dateRoundingFromString(unit));
			}
		});

		addOperator(new Function(this, OperatorType.DATEPART, "DATEPART", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String dt = toSQLNoBrackets(args[0]);
				String unit = getParamAs(args[1], String.class).toUpperCase();
				DatePart part;
				try {
					// The unit must equal a DatePart constant name after upper-casing; anything
					// else is rethrown as an IllegalArgumentException naming the unit.
					part = DatePart.valueOf(unit);
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid date part: " + unit, e);
				}
				return datePartExpression(dt, part);
			}
		});

		addOperator(new Function(this, OperatorType.DATEONLYPART, "DATEPART", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String dt = toSQLNoBrackets(args[0]);
				String unit = getParamAs(args[1], String.class).toUpperCase();
				DatePart part;
				try {
					part = DatePart.valueOf(unit);
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid date part: " + unit, e);
				}
				return dateonlyPartExpression(dt, part);
			}
		});

		addOperator(new Function(this, OperatorType.DATETIMENOTZPART, "DATEPART", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String dt = toSQLNoBrackets(args[0]);
				String unit = getParamAs(args[1], String.class).toUpperCase();
				DatePart part;
				try {
					part = DatePart.valueOf(unit);
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid date part: " + unit, e);
				}
				return datetimenotzPartExpression(dt, part);
			}
		});

		addOperator(new Function(this, OperatorType.MSS_TO_EPOCH, "MSS_TO_EPOCH", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				// Epoch milliseconds come from the dialect's seconds-since-epoch part times 1000,
				// so precision finer than a second depends on what that part expression returns.
				return "((" + datePartExpression(toSQLNoBrackets(args[0]), DatePart.SECOND_FROM_EPOCH) + ") * 1000)";
			}
		});

		addOperator(new Function(this, OperatorType.MSS_TO_DATEONLY_EPOCH, "MSS_TO_EPOCH", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				return "((" + dateonlyPartExpression(toSQLNoBrackets(args[0]), DatePart.SECOND_FROM_EPOCH) + ") * 1000)";
			}
		});

		addOperator(new Function(this, OperatorType.MSS_TO_DATETIMENOTZ_EPOCH, "MSS_TO_EPOCH", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				return "((" + datetimenotzPartExpression(toSQLNoBrackets(args[0]), DatePart.SECOND_FROM_EPOCH) + ") * 1000)";
			}
		});

		addOperator(new Function(this, OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String ret = toSQLNoBrackets(args[0]);
				// Uses the DATE mapping, so in the base dialect the value is cast to TIMESTAMP.
				return cast(ret, Type.STRING, Type.DATE, -1);
			}
		});

		addOperator(new Function(this, OperatorType.ISTRUE, "isTrue", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				// ISTRUE passes the boolean through bracketed, while ISFALSE below wraps it in
				// NOT, where a NULL input stays NULL.
				return toSQLWithBrackets(args[0]);
			}
		});

		addOperator(new Operator(this, OperatorType.ISFALSE, "isFalse", Arity.UNARY, SQLPriority.NOT.priority) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String x = toSQLWithBracketsIfNeeded(args[0], SQLPriority.NOT.priority);
				return "(NOT " + x + ")";
			}
		});

		addOperator(new Function(this, OperatorType.SET_CASE_SENSITIVITY, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				// The second argument is ignored; only the first is emitted, bracketed.
				validateMinNumberOfParameters(args, 1);
				return toSQLWithBrackets(args[0]);
			}
		});

		addOperator(new Function(this, OperatorType.CASE_WHEN, Arity.TERNARY) {
			@Override
			public String apply(Expr[] args) {
				// Arguments pair up as condition and result, and an odd count adds a final ELSE:
				// (a, b, c, d, e) gives CASE WHEN a THEN b WHEN c THEN d ELSE e END.
				validateMinNumberOfParameters(args, 2);
				List<String> whenThens = Lists.newArrayList();

				for (int i = 0; i + 1 < args.length; i = i + 2) {
					whenThens.add("WHEN " + toSQLNoBrackets(args[i]) + " THEN " + toSQLNoBrackets(args[i + 1]));
				}
				String whenThensPart = "CASE " + Joiner.on(" ").join(whenThens);
				// if 'ELSE param' was found
				if (args.length % 2 == 1) {
					return whenThensPart + " ELSE " + toSQLNoBrackets(args[args.length - 1]) + " END";
				} else {
					return whenThensPart + " END";
				}

			}
		});

		addOperator(new Function(this, OperatorType.SWITCH_WHEN, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				// "CASE c WHEN val THEN res [...] ELSE default END"
				validateMinNumberOfParameters(args, 3);
				int numberOfParameters = args.length;

				// The first argument is the subject, followed by value and result pairs, with a
				// final default when the total count is even. If the subject renders as the
				// literal 'true' or 'false', the subject and every compared value are wrapped in
				// CAST(... AS BOOLEAN) so that string and boolean literals compare as booleans.
				Object expressionToMatch = toSQLNoBrackets(args[0]);
				String parameterFormat = "%s";

				if (expressionToMatch.toString().equalsIgnoreCase("'true'") || expressionToMatch.toString().equalsIgnoreCase("'false'")) {
					parameterFormat = "CAST(%s AS BOOLEAN)";
				}
				StringBuilder caseWhenThen = new StringBuilder();

				caseWhenThen.append("CASE ").append(String.format(parameterFormat, expressionToMatch));

				for (int parameterIndex = 1; parameterIndex < numberOfParameters - 1; parameterIndex += 2) {
					caseWhenThen.append(" WHEN ").append(String.format(parameterFormat, toSQLNoBrackets(args[parameterIndex])))
							.append(" THEN ").append(toSQLNoBrackets(args[parameterIndex + 1]));
				}
				// Example: (x, 1, 'one', 2, 'two', 'other') has six arguments, so two pairs are
				// emitted and the sixth becomes ELSE: CASE x WHEN 1 THEN 'one' WHEN 2 THEN 'two'
				// ELSE 'other' END.
				if (numberOfParameters % 2 == 0) {
					caseWhenThen
							.append(" ELSE ")
							.append(toSQLNoBrackets(args[numberOfParameters - 1]));
				}

				return caseWhenThen.append(" END").toString();
			}
		});

		addOperator(new Function(this, OperatorType.ISNULLOREMPTY, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
				ExpressionBuilder eb = ebf.or(ebf.op(OperatorType.ISNULL, args[0]), ebf.op(OperatorType.EQ, args[0], ebf.cst("")));
				// We surround with parenthesis because the caller may send a complex expression, and he is not aware of
				// priority
				// example : ISEMPTYORNULL(a OR b) should be (a OR b IS NULL OR b = '') but with no parenthesis, this
				// would resolve to (a OR b) IS NULL OR a = ''...
				return "(" + eb.toSQL(dialect) + ")";
			}
		});

		addOperator(new Function(this, OperatorType.DEFAULT_IF_NULL_OR_EMPTY, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
				ExpressionBuilder eb = ebf.caseWhen(ebf.op(OperatorType.ISNULLOREMPTY, args[0]), args[1], args[0]);
				// No parenthesis have to be added here because ISNULLOREMPTY adds them on its own
				return eb.toSQL(dialect);
			}
		});

		addOperator(new Function(this, OperatorType.EVEN, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
				// EVEN rounds away from zero to the next even number with ceil(x / 2) * 2: 3 gives
				// ceil(1.5) * 2 = 4, and 4 stays 4. The 2d constant forces non-integer division,
				// and integer inputs are cast back to BIGINT.
				ExpressionBuilder even = ebf.expr(args[0]).div(ebf.cst(2d)).ceil().time(ebf.cst(2));
				if (args[0].outputType.dssType != null && args[0].outputType.dssType.isInteger()) {
					even = even.castToBigint();
				}
				return toSQLWithBrackets(even.expr);
			}
		});

		addOperator(new Function(this, OperatorType.ODD, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);

				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();
				ExpressionBuilder col = ebf.expr(args[0]);
				ExpressionBuilder even = col.div(ebf.cst(2d)).ceil().time(ebf.cst(2));
				// ODD starts from the EVEN result and adds 1 when ceil(x) is even, otherwise
				// subtracts 1. Examples: x = 3 gives 4 - 1 = 3, x = 4 gives 4 + 1 = 5, and x = 2.5
				// gives 4 - 1 = 3 because ceil(2.5) = 3 is odd.
				ExpressionBuilder delta = ebf.caseWhen(
						col.ceil().castToBigint().mod(ebf.cst(2)).eq(ebf.cst(0)),
						ebf.cst(1),
						ebf.cst(-1));
				ExpressionBuilder odd = even.plus(delta);
				if (args[0].outputType.dssType != null && args[0].outputType.dssType.isInteger()) {
					return toSQLNoBrackets(odd.castToBigint().expr);
				}
				return toSQLWithBrackets(odd.expr);
			}
		});

		addOperator(new Function(this, OperatorType.QUOTIENT, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);

				ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();

				ExpressionBuilder num = ebf.expr(args[0]) ;
				ExpressionBuilder den = ebf.expr(args[1]) ;
				// Integer quotient as floor(num / den) cast to BIGINT: (7, 2) gives floor(3.5) =
				// 3.
				return toSQLNoBrackets(num.div(den).floor().castToBigint().expr);
			}
		});
	}

	/**
	 * Helper for subclasses: REGEXP_REPLACE with the extra arguments shown and a trailing 'i' when
	 * the optional fourth argument is true, otherwise 'c'.
	 */
	protected String generateRegExpReplace(Function f, Expr[] args) {
		f.validateNumberOfParameters(args);
		String column = f.toSQLNoBrackets(args[0]);
		String pattern = f.toSQLNoBrackets(args[1]);
		String replacement = f.toSQLNoBrackets(args[2]);
		char caseSensitive = 'c';
		if (args.length > 3){
			caseSensitive = f.getParamAs(args[3], Boolean.class) ? 'i' : 'c';
		}
		return String.format("REGEXP_REPLACE(%s, %s, %s, 1, 0, '%c')", column, pattern, replacement, caseSensitive);
	}

	protected String generateRegExpSubstr(Function f, Expr[] args) {
		return generateRegExpSubstr(f, args, "REGEXP_SUBSTR");
	}

	/**
	 * Same pattern for substring extraction; the optional third argument selects 'i' or 'c', and a
	 * blank function name falls back to REGEXP_SUBSTR.
	 */
	protected String generateRegExpSubstr(Function f, Expr[] args, String opName) {
		f.validateNumberOfParameters(args);
		String column = f.toSQLNoBrackets(args[0]);
		String pattern = f.toSQLNoBrackets(args[1]);
		char caseSensitive = 'c';
		if (args.length > 2){
			caseSensitive = f.getParamAs(args[2], Boolean.class) ? 'i' : 'c';
		}
		return String.format("%s(%s, %s, 1, 1, '%c')", StringUtils.defaultIfBlank(opName, "REGEXP_SUBSTR"), column, pattern, caseSensitive);
	}

	/**
	 * Accepts only the eight upper-case unit names; callers upper-case first, and anything else,
	 * such as "MILLISECOND", throws NotImplementedException.
	 */
	private DateRounding dateRoundingFromString(String unit) {
		switch (unit) {
		case "YEAR":
			return DateRounding.YEAR;
		case "QUARTER":
			return DateRounding.QUARTER;
		case "MONTH":
			return DateRounding.MONTH;
		case "WEEK":
			return DateRounding.WEEK;
		case "DAY":
			return DateRounding.DAY;
		case "HOUR":
			return DateRounding.HOUR;
		case "MINUTE":
			return DateRounding.MINUTE;
		case "SECOND":
			return DateRounding.SECOND;
		default:
			throw new NotImplementedException("Unit " + unit + " is not handled by the conversion to sql");
		}
	}

	/**
	 * Positional format indexes keep the argument order explicit: REPLACE(a, b, c).
	 */
	protected String makeSimpleReplace(AbstractOperator op, Expr[] args) {
		return String.format("REPLACE(%1$s, %2$s, %3$s)", op.toSQLNoBrackets(args[0]), op.toSQLNoBrackets(args[1]),
				op.toSQLNoBrackets(args[2]));
	}

	/**
	 * Empty-search replacement is done as a regex replace on ".{0}", a pattern that only matches
	 * empty text, with the third argument as the replacement.
	 */
	protected String makeReplaceWhereEmpty(AbstractOperator op, ExpressionBuilderFactory ebf, Expr[] args) {
		return op.toSQLNoBrackets(ebf.expr(args[0]).regexpReplace(ebf.cst(".{0}"), args[2]).expr);
	}

	@Override
	public String applyOperator(OperatorType opType, Expr... vargs) {
		// Looks up the operator registered for the type; a missing one raises
		// SQLGenerationException naming the type, which is how unsupported or removed operators
		// reach callers, including operators built from others.
		AbstractOperator operator = operators.get(opType);
		if (operator == null) {
			throw new SQLGenerationException("SQL database does not support \"" + opType + "\".");
		}
		return operator.apply(vargs);
	}

	@Override
	public boolean supportsFromTimezoneNtzOperator() {
		return false;
	}

	@Override
	public Splitter getSplitter() {
		// A new Splitter is built on each call, using this dialect's exclusion finders so that
		// semicolons inside the excluded portions do not split statements.
		return new Splitter(getSemicolonExclusionPortionFinders());
	}

	@Override
	public String getColumnExpressionForBoolean(String booleanExpression) {
		return booleanExpression;
	}

	@Override
	public boolean needsToHaveTrailingSemicolonsRemoved() {
		return true;
	}
	
	@Override
	public String getCreateIndexStatement(String indexName, SQLTable table, String quotedFieldsList) {
		return "CREATE INDEX " + quoteIdentifier(indexName) + " ON " + getQuotedTableFullName(table) + " (" + quotedFieldsList + ")";
	}
 
	@Override
	public String getPartitionFilterClause(Dataset dataset, Partition partition) {
		ExpressionBuilder clause = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, partition, this);
		return clause.toSQL(this);
	}

	@Override
	public String emptyFromClause() {
		return "";
	}

	/**
	 * Builds a new map on each call, so callers may change it. SUM, AVG and STDDEV differ from the
	 * others in their first two flags; STDDEV's window support follows
	 * canStddevAsAnalyticalFunctions, MODE never windows, and the ordered-retrieval kinds
	 * (RETRIEVE, FIRST, LAST, LAG, LEAD and the diffs) appear only when canSQL99 is true.
	 */
	@Override
	public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
		Map<SQLAggregateType, SQLAggregateAbility> abilities = Maps.newHashMap();
		abilities.put(SQLAggregateType.MIN, new SQLAggregateAbility(true, true, true, true));
		abilities.put(SQLAggregateType.MAX, new SQLAggregateAbility(true, true, true, true));
		abilities.put(SQLAggregateType.COUNT, new SQLAggregateAbility(true, true, true, true));
		abilities.put(SQLAggregateType.DISTINCT, new SQLAggregateAbility(true, true, true, true));
		abilities.put(SQLAggregateType.SUM, new SQLAggregateAbility(false, false, true, true));
		abilities.put(SQLAggregateType.AVG, new SQLAggregateAbility(false, false, true, true));
		abilities.put(SQLAggregateType.STDDEV, new SQLAggregateAbility(false, false, true, true).canWindow(canStddevAsAnalyticalFunctions()));
		abilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true,true,true,true).canWindow(false));
		if (canSQL99()) {
			abilities.put(SQLAggregateType.RETRIEVE, new SQLAggregateAbility(true, true, true, true));
			abilities.put(SQLAggregateType.FIRST, new SQLAggregateAbility(true, true, true, true));
			abilities.put(SQLAggregateType.LAST, new SQLAggregateAbility(true, true, true, true));
			abilities.put(SQLAggregateType.LAG, new SQLAggregateAbility(true, true, true, true));
			abilities.put(SQLAggregateType.LEAD, new SQLAggregateAbility(true, true, true, true));
			abilities.put(SQLAggregateType.LAG_DIFF, new SQLAggregateAbility(false, true, true, true));

			abilities.put(SQLAggregateType.LEAD_DIFF, new SQLAggregateAbility(false, true, true, true));
		}
		return abilities;
	}


	/**
	 * Maps one parsed Joda pattern part to a token in the style of SQL to_char patterns: a year
	 * gives YYYY or YY, a numeric month gives MM, the hour of day gives HH24. Literal TEXT parts
	 * are wrapped in double quotes, with each inner double quote preceded by two backslashes;
	 * unlisted types pass their text through. forParsing is not used in this base mapping.
	 */
	public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
		switch (part.type) {
			case YEAR:
			case YEAROFERA:
				return part.shortened ? "YY" : "YYYY";
			case WEEKYEAR:
				return part.shortened ? "IY" : "IYYY";
			case MONTH:
				if (part.numeric) {
					return "MM";
				} else {
					return part.shortened ? "Mon" : "Month";
				}
			case DAY:
				return "DD";
			case DAYOFYEAR:
				return "DDD";
			case DAYOFWEEK:
				if (part.numeric) {
					// With a week or week-year part anywhere in the pattern, a numeric day of week
					// uses the ISO token ID instead of D, so the three fields are read in the same
					// week system.
					return hasIsoDatePart ? "ID" : "D";
				} else {
					return part.shortened ? "Dy" : "Day";
				}
			case WEEK:
				return "IW";
			case HOUR:
				return "HH24";
			case HALFDAY:
				return "AM";
			case HOUROFHALFDAY:
				return "HH12";
			case MINUTE:
				return "MI";
			case SECOND:
				return "SS";
			case MILLISECOND:
				return "MS";
			case TIMEZONE:
				return "TZ";
			case TEXT:
				return "\"" + part.text.replace("\"", "\\\\\"") + "\"";
			default:
				return part.text;
		}
	}

	/**
	 * Two passes: the first only detects whether a WEEK or WEEKYEAR part exists, because that
	 * choice changes the token for a numeric day of week even when that part comes earlier in the
	 * pattern; the second emits the tokens in order.
	 */
	public String toDateFormat(String jodaFormat, boolean forParsing) {
		FormatPattern jodaPattern = DKUDateUtils.parsePattern(jodaFormat, forParsing);
		StringBuilder sb = new StringBuilder();

		boolean hasIsoDatePart = false;
		for(FormatPatternPart pp : jodaPattern) {
			hasIsoDatePart |= (pp.type == FormatPatternPartType.WEEK);
			hasIsoDatePart |= (pp.type == FormatPatternPartType.WEEKYEAR);
		}

		for (FormatPatternPart pp : jodaPattern) {
			sb.append(toDateFormatPart(pp, forParsing, hasIsoDatePart));
		}
		return sb.toString();
	}

	@Override
	public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
		// Returns the capability of the first part that cannot be formatted, with its reason; in
		// the base class every part is accepted, so the result is always ok.
		FormatPattern jodaPattern = DKUDateUtils.parsePattern(jodaFormat, forParsing);
		for (FormatPatternPart pp : jodaPattern) {
			SQLCapability capability = canFormatDatePart(pp, forParsing);
			if (!capability.capable) {
				return capability;
			}
		}
		return SQLCapability.ok();
	}

	@Override
	public SQLCapability canFormatDatePart(FormatPatternPart part, boolean forParsing) {
		return SQLCapability.ok();
	}
	
	@Override
	public RegexSupport regexSupport() {
		return RegexSupport.POSIX;
	}

	@Override
	public RegexSupportStatus supportsRegExpReplaceExpressions(String pattern, String replacement) {
		// Regex support is looked up by the lower-cased dialect id, so it follows getId rather
		// than any flag in this class.
		return new RegexDatabaseSupport().isSupported(pattern, getId().toLowerCase());
	}

	@Override
	public boolean supportsNonCapturingGroups() {
		return true;
	}

	@Override
	public boolean supportsLookAroundExpressions() {
		return true;
	}

	protected Pattern getValidIdentifierPattern() {
		return validIdentifierPattern;
	}

	@Override
	public boolean isValidIdentifier(String name) {
		return getValidIdentifierPattern().matcher(name).matches();
	}

	/**
	 * A Function that generates a call to an SQL function assuming that the SQL function has exactly one mandatory parameter with the same type.
	 * <br>
	 * FIXME: Add some pre condition on the type of the parameter of the function
	 */

	public class SimpleUnaryFunction extends Function {
		/**
		 * Renders expressionStart + argument + expressionEnd: with ("LOWER") the output is
		 * LOWER(x). Extra arguments are accepted and ignored, because only a minimum of one is
		 * checked.
		 */
		private final String expressionStart;
		private final String expressionEnd;

		public SimpleUnaryFunction(OperatorType operatorType, String expressionStart) {
			this(operatorType, expressionStart + "(", ")");
		}

		public SimpleUnaryFunction(OperatorType operatorType, String expressionStart, String expressionEnd) {
			super(GenericSQLDialect.this, operatorType, Arity.NARY /* FIXME to make the function work whatever the number of params*/);
			this.expressionStart = expressionStart;
			this.expressionEnd = expressionEnd;
		}

		@Override
		public String apply(Expr[] args) {
			validateMinNumberOfParameters(args, 1);
			String column = toSQLNoBrackets(args[0]);
			return expressionStart + column + expressionEnd;
		}
	}

	/**
	 * Two-argument template with a separator between the arguments. With ("F", false) the output
	 * is F(a, b), and with reverseOrder true it is F(b, a); the four-argument constructor allows
	 * forms such as POSITION(b IN a).
	 */
	public class SimpleBinaryFunction extends Function {
		private final String expressionStart;
		private final String expressionEnd;
		private final String expressionMiddle;
		private final boolean reverseOrder;

		public SimpleBinaryFunction(OperatorType operatorType, String expressionStart, boolean reverseOrder) {
			this(operatorType, expressionStart + "(", ", ", ")", reverseOrder);
		}

		public SimpleBinaryFunction(OperatorType operatorType, String expressionStart, String expressionEnd, boolean reverseOrder) {
			this(operatorType, expressionStart, ", ", expressionEnd, reverseOrder);
		}

		public SimpleBinaryFunction(OperatorType operatorType, String expressionStart, String expressionMiddle, String expressionEnd, boolean reverseOrder) {
			super(GenericSQLDialect.this, operatorType, Arity.NARY /* FIXME to make the function work whatever the number of params*/);
			this.expressionStart = expressionStart;
			this.expressionMiddle = expressionMiddle;
			this.expressionEnd = expressionEnd;
			this.reverseOrder = reverseOrder;
		}

		@Override
		public String apply(Expr[] args) {
			validateMinNumberOfParameters(args, 2);
			String param0 = toSQLNoBrackets(args[0]);
			String param1 = toSQLNoBrackets(args[1]);
			String params = reverseOrder ? param1 + expressionMiddle + param0 : param0 + expressionMiddle + param1;
			return expressionStart + params + expressionEnd;
		}
	}

	/**
	 * Three-argument template; reverseOrder reverses all three arguments, so (a, b, c) becomes c,
	 * b, a inside the given start and end.
	 */
	public class SimpleTernaryFunction extends Function {
		private final String expressionStart;
		private final String expressionEnd;

		private final boolean reverseOrder;

		public SimpleTernaryFunction(OperatorType operatorType, String expressionStart, String expressionEnd, boolean reverseOrder) {
			super(GenericSQLDialect.this, operatorType, Arity.NARY /* FIXME to make the function work whatever the number of params */);
			this.expressionStart = expressionStart;
			this.expressionEnd = expressionEnd;
			this.reverseOrder = reverseOrder;
		}

		@Override
		public String apply(Expr[] args) {
			validateMinNumberOfParameters(args, 3);
			String param0 = toSQLNoBrackets(args[0]);
			String param1 = toSQLNoBrackets(args[1]);
			String param2 = toSQLNoBrackets(args[2]);
			String params = reverseOrder ? param2 + ", " + param1 + ", " + param0 : param0 + ", " + param1 + ", " + param2;
			return expressionStart + params + expressionEnd;
		}

	}

	/**
	 * One variant of a ParameterSwitchedFunction. It requires an argument at paramIdx; with no
	 * valueClazz that is the whole test, which is how arg-count and otherwise-value variants
	 * match. With a class the argument must be a constant of that class whose value is null on
	 * both sides, equal, or within precision.
	 */
	private static class ParametrizedFunctionSwitch {
		public int paramIdx;
		public Object value;
		public Class<?> valueClazz;
		public Double precision;
		public Boolean otherValue;
		public Function function;

		public boolean applies(Expr[] args) {
			if (args.length <= paramIdx) {
				return false;
			}
			if (valueClazz != null) {
				Expr arg = args[paramIdx];
				if (!(arg instanceof ConstExpr)) {
					return false;
				}
				Object value;
				ConstExpr ce = (ConstExpr) arg;
				if (ce.value == null) {
					value = null;
				} else {
					if (!valueClazz.isAssignableFrom(ce.value.getClass())) {
						return false;
					}
					value = ce.value;
				}
				if (value == null && this.value == null) {
					return true;
				}
				if (value != null && value.equals(this.value)) {
					return true;
				}
				// Closeness test: with value 2.0 and precision 0.01, a constant 2.005 matches
				// since |2.005 - 2.0| < 0.01; an Integer 2 is rejected earlier because Double is
				// not assignable from Integer.
				if (value != null && this.value != null && precision != null && Math.abs(((Number) value).doubleValue() - ((Number) this.value).doubleValue()) < precision) {
					return true;
				}
				if (value != null && otherValue != null && otherValue) {
					return true;
				}
				return false;
			}
			return true;
		}

	}

	/**
	 * A Function that picks its implementation from the arguments: variants are tried in sorted
	 * order, the first match renders, and otherwise the default is used; with no default, an
	 * IllegalArgumentException reports the argument count.
	 */
	public class ParameterSwitchedFunction extends Function {

		private final List<ParametrizedFunctionSwitch> variants = Lists.newArrayList();
		private Function defaultFunction;

		public ParameterSwitchedFunction(OperatorType operatorType) {
			super(GenericSQLDialect.this, operatorType, Arity.NARY);
		}

		/**
		 * An arg-count variant matches whenever at least count arguments exist; since higher
		 * indexes sort first, whenArgCount(3, f3).whenArgCount(2, f2) sends three arguments to f3,
		 * two to f2, and one to the default.
		 */
		public ParameterSwitchedFunction whenArgCount(int count, Function function) {
			ParametrizedFunctionSwitch variant = new ParametrizedFunctionSwitch();
			variant.paramIdx = count - 1;
			variant.function = function;
			variants.add(variant);
			keepVariantsSorted();
			return this;
		}

		public ParameterSwitchedFunction whenValueAt(int paramIdx, Object value, Class<?> valueClazz, Function function) {
			ParametrizedFunctionSwitch variant = new ParametrizedFunctionSwitch();
			variant.paramIdx = paramIdx;
			variant.value = value;
			variant.valueClazz = valueClazz;
			variant.function = function;
			variants.add(variant);
			keepVariantsSorted();
			return this;
		}

		public ParameterSwitchedFunction whenOtherValueAt(int paramIdx,Function function) {
			ParametrizedFunctionSwitch variant = new ParametrizedFunctionSwitch();
			variant.paramIdx = paramIdx;
			variant.otherValue = true;
			variant.function = function;
			variants.add(variant);
			keepVariantsSorted();
			return this;
		}

		public ParameterSwitchedFunction whenValueAtCloseTo(int paramIdx, double value, double precision, Function function) {
			ParametrizedFunctionSwitch variant = new ParametrizedFunctionSwitch();
			variant.paramIdx = paramIdx;
			variant.value = value;
			variant.valueClazz = Double.class;
			variant.precision = precision;
			variant.function = function;
			variants.add(variant);
			keepVariantsSorted();
			return this;
		}

		public ParameterSwitchedFunction otherwise(Function function) {
			this.defaultFunction = function;
			return this;
		}

		/**
		 * Sorting runs after each add: by parameter index descending, then value-constrained
		 * variants before unconstrained ones at the same index; Collections.sort is stable, so
		 * ties keep insertion order.
		 */
		private void keepVariantsSorted() {
			Collections.sort(variants, new Comparator<ParametrizedFunctionSwitch>() {
				@Override
				public int compare(ParametrizedFunctionSwitch a, ParametrizedFunctionSwitch b) {
					int paramIdxCmp = a.paramIdx - b.paramIdx;
					if (paramIdxCmp != 0) {
						return -paramIdxCmp;
					}
					if (a.valueClazz != null && b.valueClazz == null) {
						return -1;
					}
					if (a.valueClazz == null && b.valueClazz != null) {
						return 1;
					}
					return 0;
				}
			});
		}

		@Override
		public String apply(Expr[] args) {
			for (ParametrizedFunctionSwitch variant : variants) {
				if (variant.applies(args)) {
					return applySubFunction(variant.function, args);
				}
			}
			return applySubFunction(defaultFunction, args);
		}

		private String applySubFunction(Function function, Expr[] args) {
			if (function != null) {
				return function.apply(args);
			}
			throw new IllegalArgumentException("No variant for " + args.length + " arguments");
		}
	}
	 
	/**
	 * True when the expression has a fixed STRING type or is a string constant, so lone string
	 * literals count as strings even without a declared output type.
	 */
	protected boolean isStringType(Expr expression) {
		// Isolated const string should be considered safe
		if (getExpressionTypeIfFixed(expression) == Type.STRING) {
			return true;
		} else if (expression instanceof ConstExpr && ((ConstExpr) expression).value instanceof String) {
			return true;
		} 
		return false;
	}

	/**
	 * Prefers the declared output type; otherwise a CAST node whose second argument is a Type
	 * constant yields that target type, and anything else yields null.
	 */
	protected Type getExpressionTypeIfFixed(Expr expression) {
		if (expression.outputType.dssType != null) {
			return expression.outputType.dssType;
		} else if (expression instanceof OperatorExpr && ((OperatorExpr) expression).op == OperatorType.CAST) {
			Expr type = ((OperatorExpr) expression).args.get(1);
			if (type instanceof ConstExpr && ((ConstExpr) type).value instanceof Type) {
				Type castedType = (Type) ((ConstExpr) type).value;
				return castedType;
			}
		}
		return null;
	}

	@Override
	public UpsertWriter getUpsertWriter() {
		return null;
	}

	@Override
	public UpdateSelectWriter getUpdateSelectWriter() {
		return null;
	}
	
	@Override
	public UniqueConstraintWriter getUniqueConstraintWriter() {
		return null;
	}

	@Override
	public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
		// Temporary materialization falls back to a regular table built from the schema, created
		// through this dialect.
		return new SQLUtils.RegularTableFromSchemaMaterializedTemporaryTableWriter(this);
	}
	
	@Override 
	public boolean canInsertAndSelectConcurrently() {
		return true;
	}

	@Override
	public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
		throw new UnsupportedOperationException("Adding comments to table not supported for this database");
	}

	@Override
	public String generateColumnCommentStatementQuery(DatabaseObjectKey tableKey, SchemaColumn column) {
		throw new UnsupportedOperationException("Adding comments to column not supported for this database");
	}

	/**
	 * Blank descriptions become the empty literal '', so a COMMENT clause always receives a valid
	 * quoted string.
	 */
	protected String quoteDescriptionOrEmpty(String description) {
		return quoteString(StringUtils.defaultIfBlank(description, ""));
	}

	@Override
	public int getMaxTableCommentLengthInChars() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getMaxColumnCommentLengthInChars() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Blank text becomes "", and text within the table or column limit is kept; longer text keeps
	 * maxLength - 3 characters plus "...". Example: a limit of 10 and a 15-character description
	 * give its first 7 characters followed by "...", 10 in all. The base limits are
	 * Integer.MAX_VALUE, so nothing is truncated here.
	 */
	@Override
	public String truncateDescription(String description, String tableOrColumnName, boolean isTable) {
		int maxLength = isTable ? getMaxTableCommentLengthInChars() : getMaxColumnCommentLengthInChars();
		if (StringUtils.isBlank(description)) {
			return "";
		} else if (description.length() <= maxLength) {
			return description;
		} else {
			logger.info("truncateDescription: description of " + (isTable ? "table " : "column ") + tableOrColumnName +
					" has been truncated from " + description.length() + " to " + maxLength + " characters");
			return description.substring(0, maxLength - 3) + "...";
		}
	}

	@Override
	public boolean supportsWriteSQLComment() {
		return false;
	}

	@Override
	public boolean supportsCommentsInCreateTableStatement() {
		return false;
	}

	/**
	 * Static, so it is set when the class initialises, before any constructor or operator code
	 * that logs through it runs.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.sql.generic");
}
