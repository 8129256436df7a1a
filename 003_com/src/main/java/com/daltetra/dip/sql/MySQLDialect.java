/*
 * Adapts the generic SQL dialect to MySQL. It chooses column types and lengths when tables are
 * created, and builds MySQL SQL for date parts, truncation, casts and the operators registered in
 * initOperators. It converts values when reading JDBC result sets and when binding statements, and
 * it writes upserts, unique indexes and table or column comments. Timestamp literals are treated
 * as GMT text and converted with CONVERT_TZ to the session time zone. String lengths assume
 * utf8mb4 at four bytes per character. Column comments are written by reading SHOW CREATE TABLE
 * once, then re-issuing each column's own definition with a new COMMENT in a single batch.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLCodes;
import com.daltetra.dip.datasets.sql.mysql.MySQLDatasetConfig;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.SQLCommentService;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.InlineExpr;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUDateUtils.FormatPattern;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Its only instance state is the time zone flag. The anonymous operators built in initOperators
 * call back into the dialect's own helpers, such as cast, quoteString and toDateFormat, through
 * MySQLDialect.this.
 */
public class MySQLDialect extends GenericSQLDialect {
	/**
	 * Default declaration for DATE columns unless the dataset asks for datetime. cast() also
	 * compares against it, so a cast to this type becomes TIMESTAMP(expr) instead of a CAST.
	 */
	private static final String TIMESTAMP_DECL_FOR_TABLES = "timestamp null";
	private static final DKULogger logger = DKULogger.getLogger("dku.sql.mysql");
	/**
	 * Number test used inside the JSON sum and count SQL. The backslashes are doubled because the
	 * text lands in a single-quoted MySQL literal, whose unescaping leaves \. for the regex
	 * engine. It has no braces or single quotes, so MessageFormat passes it through unchanged.
	 */
	private final String numericRegex = "^-?([0-9]+(\\\\.[0-9]*)?|\\\\.[0-9]+)([eE][-+]?[0-9]+)?$";
	/**
	 * When true, lacksTimezoneInfo reports every column as lacking time zone information without
	 * looking at its type. The no-argument constructor leaves it false.
	 */
	private final boolean noDetectTimeZone;

	public MySQLDialect() {
		this.noDetectTimeZone = false;
	}

	public MySQLDialect(boolean noDetectTimeZone) {
		this.noDetectTimeZone = noDetectTimeZone;
	}

	@Override
	protected boolean shouldTurnUnlimitedStringSizeToMaxSize() {
		return false;
	}

	@Override
	protected boolean canWriteInfinityOrNaN() {
		return false;
	}

	@Override
	public boolean supportsCaseInsensitivityRegExp() {
		return true;
	}

	@Override
	public boolean needSubQueryForConstantInWhereClause() {
		return true;
	}

	@Override
	public String generateTableStatementSQL(AbstractSQLConnection connection, Dataset dataset,
			InfoMessage.InfoMessages messages, boolean ifNotExist) {
		// Starts from the generic CREATE TABLE text and appends MySQL table options after it. The
		// optional COMMENT comes first, then the character set and collation clause, which is
		// added every time.
		final String defaultQuery = super.generateTableStatementSQL(connection, dataset, messages, ifNotExist);
		StringBuilder sb = new StringBuilder(defaultQuery);

		final AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset
				.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());

		// The comment is written only when the resolved config enables it for this connection and
		// the dataset has a description. truncateDescription is passed true here and false for
		// column comments.
		if (config.hasWriteDatasetDescriptionAsSQLCommentEnabled(connection)) {
			if (dataset.getModel().description != null) {
				sb.append(String.format("%n  COMMENT=%s",
						quoteString(truncateDescription(dataset.getModel().description, dataset.getName(), true))));
			}
		}
		sb.append(getTableCharsetAndCollationClause());
		return sb.toString();
	}

	@Override
	public String createTemporaryTable(SQLUtils.SQLTable table, String columnListExpr) {
		// Temporary tables get the same utf8mb4 character set and collation clause as the tables
		// built by generateTableStatementSQL.
		return "CREATE TEMPORARY TABLE " + getQuotedTableFullName(table) + "(" + columnListExpr + ")"
				+ getTableCharsetAndCollationClause();
	}

	private String getTableCharsetAndCollationClause() {
		// utf8mb4 stores up to four bytes per character, the same factor used by the row and index
		// size limits in setDefaultLengthForSchemaColumn and computeMaxColumnLength.
		return " CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci";
	}

	@Override
	public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale,
			AbstractSQLDatasetHandler.ReadTemporalMode datetimenotzReadMode,
			AbstractSQLDatasetHandler.ReadTemporalMode dateonlyReadMode) {
		switch (sqlType) {
		case Types.LONGNVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			// Character columns map to STRING. maxLength is copied only for precisions from 1 to
			// Integer.MAX_VALUE - 1; any other value leaves SchemaColumn's default in place.
			SchemaColumn ret = new SchemaColumn(name, Type.STRING);
			if (sqlPrecision > 0 && sqlPrecision < Integer.MAX_VALUE) {
				// keep the declared length only when it is a real, bounded length
				ret.maxLength = sqlPrecision;
			}
			return ret;
		// -1 is the JDBC code of LONGVARCHAR. It becomes a STRING whose length is not taken from
		// the precision.
		case -1: // LONGVARCHAR
			return new SchemaColumn(name, Type.STRING);
		default:
			return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode,
					dateonlyReadMode);
		}
	}

	protected String getTextType(SchemaColumn column, Dataset dataset) {
		// maxLength uses sentinels. -1 means unlimited and is handed to
		// throwUnsupportedUnlimitedStringLength, -2 selects longtext, and any other value becomes
		// varchar(n); for example, 255 gives varchar(255).
		if (column.maxLength == -1) {// UNLIMITED SIZE
			throwUnsupportedUnlimitedStringLength(column.getName(), dataset);
		}
		if (column.maxLength == -2) {
			return "longtext";
		}
		return "varchar(" + column.maxLength + ")";
	}

	@Override
	public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
		Type type = schemaColumn.getType();
		switch (type) {
		case DATE:
			// DATE defaults to "timestamp null". When a dataset is given, its params must be a
			// MySQLDatasetConfig, and useDatetimeForDates switches the declaration to datetime.
			// With a null dataset the default is used without any check.
			String dateOutputType = TIMESTAMP_DECL_FOR_TABLES;
			if (dataset != null) {
				if (!(dataset.getParams() instanceof MySQLDatasetConfig mySQLDatasetConfig)) {
					throw new IllegalStateException("MySQL dataset config expected");
				}
				if (mySQLDatasetConfig.useDatetimeForDates) {
					dateOutputType = "datetime";
				}
			}
			return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, dateOutputType, new Integer[] { Types.DATE });
		case DATETIMENOTZ:
			return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "datetime", new Integer[] { Types.DATE });
		case STRING:
			// Strings take their declaration from getTextType, so the length sentinels handled
			// there decide between varchar and longtext.
			return new DSSTypeSQLMapping(Type.STRING, Types.VARCHAR, getTextType(schemaColumn, dataset), new Integer[] {
					Types.ARRAY, Types.CHAR, Types.OTHER,
					Types.LONGNVARCHAR,
					-1, // LONGVARCHAR
					Types.NVARCHAR,
					Types.TIME
			});
		default:
			return super.getSQLType(schemaColumn, dataset);
		}
	}

	@Override
	public String getIdentifierQuoteChar() {
		return "`";
	}

	@Override
	public String quoteDate(String str) {
		// converting GMT (which we assume) to in-table timezone
		return "CONVERT_TZ(" + quoteString(str) + ",'GMT',@@session.time_zone)";
	}

	@Override
	public String quoteDateOnly(String str) {
		// Date-only and no-time-zone literals are plain casts with no time zone conversion, unlike
		// quoteDate.
		return "CAST(" + quoteString(str) + " AS DATE)";
	}

	@Override
	public String quoteDatetimeNoTz(String str) {
		return "CAST(" + quoteString(str) + " AS DATETIME)";
	}

	@Override
	public boolean needsBackslashDoubling() {
		// MySQL reads backslash as an escape character inside string literals, so backslashes in
		// literals must be doubled.
		return true;
	}

	@Override
	public String captureGroup(int group) {
		// MySQL's REGEXP_REPLACE refers to capture groups as $1, $2 and so on in the replacement
		// text.
		return "$" + group;
	}

	@Override
	public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
		// All three temporal kinds share datePartExpression, and no time zone conversion is
		// applied before extraction.
		return datePartExpression(inputDateExpression, part);
	}

	@Override
	public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
		return datePartExpression(inputDateExpression, part);
	}

	@Override
	public String datePartExpression(String inputDateExpression, DatePart part) {
		switch (part) {
		case DAY_OF_MONTH:
			return "DAY(" + inputDateExpression + ")";
		case HOUR_OF_DAY:
			return "HOUR(" + inputDateExpression + ")";
		case MINUTE_OF_HOUR:
			return "MINUTE(" + inputDateExpression + ")";
		case SECOND_OF_MINUTE:
			return "SECOND(" + inputDateExpression + ")";

		// Example: MICROSECOND returns 0 to 999999, so 123456 becomes 123.456 after dividing by
		// 1000 and is floored to 123 ms.
		case MILLISECOND_OF_SECOND:
			return "FLOOR(MICROSECOND(" + inputDateExpression + ")/1000)"; // This is a way to rebuild the timestamp
																					// fraction (if there is any) up to
																					// 3 digits (= millisecond)

		case MONTH_OF_YEAR:
			return "MONTH(" + inputDateExpression + ")";
		case WEEK_OF_YEAR:
			// Mode 3 numbers weeks from 1 to 53 with weeks starting on Monday, the same numbering
			// as the %v specifier used in toDateFormatPart.
			return "WEEK(" + inputDateExpression + ",3)";
		case QUARTER_OF_YEAR:
			return "QUARTER(" + inputDateExpression + ")";
		case YEAR:
			return "CAST(YEAR(" + inputDateExpression + ") AS SIGNED INTEGER)"; // UNSIGNED prevents use of negative
																							// numbers
		case DAY_OF_WEEK:
			// DAYOFWEEK() returns 1 (sunday) to 7 (saturday), shifted to 1 (monday) to 7 (sunday)
			return "((DAYOFWEEK(" + inputDateExpression + ")+5)%7+1)";

		case SECOND_FROM_EPOCH:
			return "UNIX_TIMESTAMP(" + inputDateExpression + ")";
		case MILLIS_FROM_EPOCH:
			return "(UNIX_TIMESTAMP(" + inputDateExpression + ") * 1000)";
		}
		// Parts without a case fall out of the switch and are rejected here rather than producing
		// SQL.
		throw new NotImplementedException(String.format("Date part '%s' is not supported on MySQL", part));
	}

	@Override
	public String dateonlyTrunc(String inputDateExpression, DateRounding rounding) {
		// The truncated value is built as formatted text by dateTruncInternal. The outer CAST
		// turns it back into a DATE or DATETIME, whereas dateTrunc converts it from GMT to the
		// session time zone instead.
		return "CAST(" + dateTruncInternal(inputDateExpression, rounding) + " AS DATE)";
	}

	@Override
	public String datetimenotzTrunc(String inputDateExpression, DateRounding rounding) {
		return "CAST(" + dateTruncInternal(inputDateExpression, rounding) + " AS DATETIME)";
	}

	@Override
	public String dateTrunc(String inputDateExpression, DateRounding rounding) {
		// converting GMT (which we assume) to in-table timezone
		return "CONVERT_TZ(" + dateTruncInternal(inputDateExpression, rounding) + ",'GMT',@@session.time_zone)";
	}

	/**
	 * Each truncation is a DATE_FORMAT string with the lower fields fixed; for example, HOUR on
	 * 14:37:05 yields '...-dd 14:00:00'. Callers wrap the string in a cast or CONVERT_TZ. %k
	 * writes the hour without zero padding, so early hours appear as one digit.
	 */
	public String dateTruncInternal(String inputDateExpression, DateRounding rounding) {
		return switch (rounding) {
		case DAY -> "DATE_FORMAT(" + inputDateExpression + ", '%Y-%m-%d 00:00:00')";
		case HOUR -> "DATE_FORMAT(" + inputDateExpression + ", '%Y-%m-%d %k:00:00')";
		case MINUTE -> "DATE_FORMAT(" + inputDateExpression + ", '%Y-%m-%d %k:%i:00')";
		case SECOND -> "DATE_FORMAT(" + inputDateExpression + ", '%Y-%m-%d %k:%i:%s')";
		case MONTH -> "DATE_FORMAT(" + inputDateExpression + ", '%Y-%m-01 00:00:00')";
		// WEEK first steps back to Monday, then truncates to the day. (DAYOFWEEK+5)%7 is the
		// number of days subtracted: 0 for Monday (2+5=7) and 6 for Sunday (1+5=6).
		case WEEK -> dateTruncInternal(
				"DATE_SUB(" + inputDateExpression + ", INTERVAL ((DAYOFWEEK(" + inputDateExpression + ")+5)%7) DAY)",
				DateRounding.DAY);
		case YEAR -> "DATE_FORMAT(" + inputDateExpression + ", '%Y-01-01 00:00:00')";
		// QUARTER builds the first month of the quarter from the year and month. For month 5,
		// CEIL(5/3)=2 and (2-1)*3+1=4, so the text is year-4-01 00:00:00, with the month not
		// zero-padded.
		case QUARTER -> "CONCAT(" + datePartExpression(inputDateExpression, DatePart.YEAR) + ",'-',(CEIL("
				+ datePartExpression(inputDateExpression, DatePart.MONTH_OF_YEAR) + "/3)-1)*3+1,'-01 00:00:00')";
		default -> throw new UnsupportedOperation(
				"Date truncation " + rounding + " is not implemented for MySQL");
		};
	}

	@Override
	public String useUTCTimezone() {
		return "SET TIME_ZONE = '+00:00'";
	}

	@Override
	public boolean hasCaseInsensitiveColumns() {
		return true;
	}

	@Override
	public boolean isSchemaAware() {
		return false;
	}

	@Override
	public boolean canSQL99() {
		return false;
	}

	@Override
	public boolean supportsCTEs() {
		return false;
	}

	@Override
	public String convertStringToNumber(String inputExpr) {
		// Adding 0.0 makes MySQL coerce the expression, numeric strings included, to a number.
		// cast() uses the same form for FLOAT and DOUBLE.
		return "(0.0 + (" + inputExpr + "))";
	}

	@Override
	@Deprecated
	public String convertToVarchar(String inputExpr, int len) {
		// MySQL CAST accepts CHAR(n) but not VARCHAR(n), so the length is applied through CHAR.
		return "CAST((" + inputExpr + ") AS CHAR(" + len + "))";
	}

	@Override
	protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
		String ret = expr;
		// Starts from the declaration getSQLType would emit for a column of the requested type,
		// then rewrites it into a target that CAST accepts. The checks run in this order, so any
		// declaration containing INT becomes SIGNED INTEGER before the type-specific branches are
		// tried.
		String sqlType = getSQLType(requestedType, maxLength, ret).sqlDecl.toUpperCase();

		// transform TEXT into some chars associated with max length
		if (sqlType.contains("TEXT")) {
			// TEXT types are not CAST targets, so they become CHAR of the largest varchar length,
			// 16000.
			sqlType = "CHAR(" + getMaxPossibleVarcharLen() + ")";
		}
		// all integer types are cast to a signed integer
		if (sqlType.contains("INT")) {
			sqlType = "SIGNED INTEGER";
		} else if (requestedType == Type.FLOAT || requestedType == Type.DOUBLE) {
			// FLOAT and DOUBLE return at once with arithmetic coercion instead of a CAST.
			return "(0.0 + (" + expr + "))"; // Use math to apply the cast
		} else if (requestedType == Type.DATE && (exprType == null || exprType == Type.STRING)) {
			// Strings become timestamps by removing Z characters from ISO text, then passing the
			// result through UNIX_TIMESTAMP and FROM_UNIXTIME, both of which interpret the value
			// in the session time zone.
			return "FROM_UNIXTIME(UNIX_TIMESTAMP(REPLACE(CAST((" + expr + ") AS CHAR(100)), 'Z', '')))";
		}

		else if (requestedType == Type.BOOLEAN) {
			// A string input gives NULL when it is null or empty. Otherwise it is true only if its
			// lower-case text matches booleanTrueValuesRegex in full. Other types are true when
			// non-zero; for example, 2 gives (2 != 0), which is 1.
			if (exprType == Type.STRING) {
				return "CASE WHEN (" + expr + ") IS NULL OR CAST(" + expr + " AS CHAR(100)) = '' THEN NULL ELSE LOWER(CAST("
						+ expr + " AS CHAR(100))) RLIKE '^" + booleanTrueValuesRegex + "$' END";
			}
			return "(" + expr + " != 0)";
		} else if (sqlType.startsWith("VARCHAR")) {
			// CAST uses CHAR instead of VARCHAR
			sqlType = sqlType.replace("VARCHAR", "CHAR");
		} else if (TIMESTAMP_DECL_FOR_TABLES.equalsIgnoreCase(sqlType)
				|| "timestamp".equalsIgnoreCase(sqlType)) {
			// A cast to the timestamp declaration uses the TIMESTAMP() function, because
			// "timestamp null" is a column declaration and not a CAST type.
			return "TIMESTAMP(" + expr + ")";
		}

		// Every remaining case, including CHAR(n) rewritten from VARCHAR and SIGNED INTEGER, ends
		// as a plain CAST.
		ret = "CAST(" + ret + " AS " + sqlType + ")";
		return ret;
	}

	@VisibleForTesting
	static int computeMaxColumnLength(String column, List<SchemaColumn> indexColumns, int currentSize) {
		boolean currentColumnIsStringAndPartOfIndex = false;
		int numberOfStringColumnsInIndex = 0;

		for (SchemaColumn indexColumn : indexColumns) {
			if (indexColumn.getType() == Type.STRING) {
				numberOfStringColumnsInIndex++;
				if (column.equalsIgnoreCase(indexColumn.getName())) {
					currentColumnIsStringAndPartOfIndex = true;
				}
			}
		}

		// The index key is limited to 3072 bytes: non-string columns are counted as 8 bytes,
		// the rest is shared between string columns at 4 bytes per character (utf8mb4)
		int maxIndexSize = 3072;
		// With no string column in the index, the division is skipped and currentSize is used, so
		// there is no division by zero.
		int sizeOfStringColumnInIndex = (numberOfStringColumnsInIndex == 0
				? currentSize
				: (maxIndexSize - (indexColumns.size() - numberOfStringColumnsInIndex) * 8)
						/ (4 * numberOfStringColumnsInIndex));
		return currentColumnIsStringAndPartOfIndex ? Math.min(currentSize, sizeOfStringColumnInIndex) : currentSize;
	}

	@Override
	public void setDefaultLengthForSchemaColumn(AbstractSQLConnection connection, Dataset dataset, Schema schema,
			List<SchemaColumn> keyColumns, InfoMessage.InfoMessages messages) {
		// Rows are limited to 65000 bytes at up to four bytes per character. The anonymous
		// subclass replaces the limiter's per-column rule with the index-key rule above and
		// ignores defaultMaxVarLength.
		RowSizeLimiter limiter = new RowSizeLimiter("MySQL", DatasetCodes.WARN_DATASET_MYSQL_SCHEMA_TOO_LARGE, // warn code
				65000, // max row size
				4, // multi-byte sizes of char
				false) {
			@Override
			protected int computeMaxColumnLength(String columnName, List<SchemaColumn> indexColumns, int sizePerField,
					Integer defaultMaxVarLength) {
				return MySQLDialect.computeMaxColumnLength(columnName, indexColumns, sizePerField);
			}
		};
		limiter.setDefaultLengthForSchemaColumn(schema, keyColumns, messages);
	}

	@Override
	public int getMaxPossibleVarcharLen() {
		// cast() uses this as the CHAR length that replaces TEXT targets.
		return 16000;
	}

	@Override
	public String getLimitedQuery(String query, long size) {
		// Both overloads add a LIMIT clause through the generic helpers; the second also adds an
		// offset.
		return getLimitedQueryUsingLimit(query, size);
	}

	@Override
	public String getLimitedQuery(String query, long size, long offset) {
		return getLimitedQueryUsingLimit(query, size, offset);
	}

	@Override
	protected void initOperators() {
		// The generic operators are registered first. The MySQL entries below are added after
		// them, and the two removals act on what the generic set registered.
		super.initOperators();
		addGenericFunction(OperatorType.STDDEV_SAMP, "STDDEV_SAMP", Arity.UNARY);
		// CHAR_LENGTH counts characters, whereas MySQL's LENGTH counts bytes; the two differ for
		// multi-byte utf8mb4 text.
		addGenericFunction(OperatorType.LENGTH, "CHAR_LENGTH", Arity.UNARY);

		addOperator(new Function(this, OperatorType.SHA256, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				// SHA2 takes the digest size as its second argument; 256 and 512 give hex strings
				// of 64 and 128 characters.
				validateNumberOfParameters(args);
				String column = toSQLNoBrackets(args[0]);
				return "SHA2(" + column + ", 256)";
			}
		});
		addOperator(new Function(this, OperatorType.SHA512, Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String column = toSQLNoBrackets(args[0]);
				return "SHA2(" + column + ", 512)";
			}
		});
		addOperator(new Function(this, OperatorType.RAND, "RAND", Arity.NARY) {

			@Override
			public boolean checkNumberOfParameters(int nArgs) {
				// Only zero arguments or a min and max pair are accepted, so a single argument
				// fails validation.
				return nArgs == 0 || nArgs == 2;
			}

			@Override
			public String apply(Expr[] args) throws SQLGenerationException {
				validateNumberOfParameters(args);

				if (args == null || args.length == 0) {
					return "RAND()";
				}
				if (args.length == 2) {
					// random integer between arg0 and arg1
					String min = "CAST(" + toSQLNoBrackets(args[0]) + " AS SIGNED)";
					String max = "CAST(" + toSQLNoBrackets(args[1]) + " AS SIGNED)";

					// FLOOR(RAND() * (max - min)) ranges from 0 to max - min - 1, so with min 1
					// and max 5 the result is 1, 2, 3 or 4. Both bounds are cast to SIGNED first.
					return min + " + CAST(FLOOR(RAND() * (" + max + " - " + min + ")) AS SIGNED)";
				}

				return super.apply(args);
			}
		});
		addOperator(new Function(this, OperatorType.DATEDIFF, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				// Arguments are end, start and unit, and the unit must be a literal string. The
				// branches count whole units, so a partial last unit is not counted.
				validateMinNumberOfParameters(args, 3);
				String end = toSQLNoBrackets(args[0]);
				String start = toSQLNoBrackets(args[1]);
				String unit = getParamAs(args[2], String.class);

				switch (unit) {
				case "YEAR":
					// YEAR takes the difference of the years and subtracts 1 when the end is later
					// but its month-day falls before the start's; MySQL comparisons yield 1 or 0.
					// Example: end 0301 and start 0510, one year apart, give 1 - 1 = 0. The else
					// branch adds 1 in the mirrored case for negative spans.
					return "(CAST(YEAR(" + end + ") AS SIGNED INTEGER) - CAST(YEAR(" + start
							+ ") AS SIGNED INTEGER) - case when " + end + ">" + start + " then (DATE_FORMAT(" + end
							+ ", '%m%d') < DATE_FORMAT(" + start + ", '%m%d')) else -(DATE_FORMAT(" + end
							+ ", '%m%d') > DATE_FORMAT(" + start + ", '%m%d')) end)";
				// MONTH applies the same correction using day and time of day, so a start on the
				// 31st and an end on the 30th of the next month counts 0 months.
				case "MONTH":
					// PERIOD_DIFF() only handles YYYYMM dates
					return "(PERIOD_DIFF(DATE_FORMAT(" + end + ", '%Y%m'), DATE_FORMAT(" + start + ", '%Y%m')) - case when "
							+ end + ">" + start + " then (DATE_FORMAT(" + end + ", '%d%H%i%s') < DATE_FORMAT(" + start
							+ ", '%d%H%i%s')) else -(DATE_FORMAT(" + end + ", '%d%H%i%s') > DATE_FORMAT(" + start
							+ ", '%d%H%i%s')) end)";
				case "WEEK":
					// Day difference, corrected for an incomplete last day, divided by 7 and
					// truncated towards zero
					return "TRUNCATE((DATEDIFF(" + end + ", " + start + ") - case when " + end + ">" + start
							+ " then (DATE_FORMAT(" + end + ", '%H%i%s') < DATE_FORMAT(" + start
							+ ", '%H%i%s')) else -(DATE_FORMAT(" + end + ", '%H%i%s') > DATE_FORMAT(" + start
							+ ", '%H%i%s')) end)/7,0)";
				// DAY corrects DATEDIFF, which compares calendar dates only. From 23:00 to 01:00
				// the next day, DATEDIFF is 1, but '010000' < '230000' subtracts 1, giving 0.
				case "DAY":
					return "TRUNCATE(DATEDIFF(" + end + ", " + start + ") - case when " + end + ">" + start
							+ " then (DATE_FORMAT(" + end + ", '%H%i%s') < DATE_FORMAT(" + start + ", '%H%i%s')) else -(DATE_FORMAT("
							+ end + ", '%H%i%s') > DATE_FORMAT(" + start + ", '%H%i%s')) end"
							+ ",0)";
				case "HOUR":
					// TIMESTAMPDIFF takes start before end, the reverse of this operator's
					// argument order.
					return "TIMESTAMPDIFF(HOUR," + start + ", " + end + ")";
				case "MINUTE":
					return "TIMESTAMPDIFF(MINUTE," + start + ", " + end + ")";
				case "SECOND":
					return "TIMESTAMPDIFF(SECOND," + start + ", " + end + ")";
				}

				// Any other unit is rejected, including lower-case names, because the switch
				// compares exact strings.
				throw new IllegalArgumentException("Unknown datepart: '" + unit + "'");
			}
		});

		// CONVERT_TZ(expr, from_tz, to_tz)
		addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				// With three arguments the value is converted from args[2] to args[1]. With two,
				// it is converted from args[1] to the session time zone. With one, it is returned
				// unchanged in brackets.
				validateMinNumberOfParameters(args, 1);

				if (args.length > 2 && args[2] != null) {
					return "CONVERT_TZ( " + toSQLNoBrackets(args[0]) + ", " + toSQLNoBrackets(args[2]) + ", "
							+ toSQLNoBrackets(args[1]) + ")";
				}
				if (args.length > 1 && args[1] != null) {
					return "CONVERT_TZ( " + toSQLNoBrackets(args[0]) + ", " + toSQLNoBrackets(args[1]) + ", @@session.time_zone)";
				}

				return toSQLWithBrackets(args[0]);
			}
		});

		addOperator(new Function(this, OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);

				// Convert from GMT to the session time zone
				String ret = toSQLNoBrackets(args[0]);

				return "CONVERT_TZ(" + ret + ",'GMT',@@session.time_zone)";
			}
		});

		// Date-only and no-time-zone parsing from strings are plain casts, with no time zone
		// conversion.
		addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE, "CAST(", " AS DATE)"));
		addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP, "CAST(", " AS DATETIME)"));

		// group_concat([DISTINCT] expr [,expr ...]
		// [ORDER BY {unsigned_integer | col_name | expr}
		// [ASC | DESC] [,col_name ...]]
		// [SEPARATOR str_val])
		addOperator(new Function(this, OperatorType.AGG_CONCAT, "group_concat", Arity.TERNARY) {
			@Override
			public String apply(Expr[] args) {
				// The separator and DISTINCT flag are optional constants. A missing or null
				// separator becomes the empty string, since group_concat would otherwise join with
				// commas. Casting to CHAR makes numbers and dates concatenate as text.
				validateMinNumberOfParameters(args, 1);
				String column = toSQLNoBrackets(args[0]);
				String separator = null;
				boolean distinct = false;
				if (args.length > 1) {
					ConstExpr separatorExpr = (ConstExpr) args[1];
					separator = (separatorExpr == null) ? null : toSQLNoBrackets(separatorExpr);
				}
				if (args.length > 2) {
					ConstExpr distinctExpr = (ConstExpr) args[2];
					// The DISTINCT flag is read as a Boolean constant; a null expression means no
					// DISTINCT.
					distinct = (distinctExpr != null) ? (Boolean) distinctExpr.value : false;
				}

				if (separator == null) {
					return "group_concat(" + (distinct ? "DISTINCT " : "") + " CAST(" + column + " AS CHAR) separator '')";
				}
				return "group_concat(" + (distinct ? "DISTINCT " : "") + " CAST(" + column + " AS CHAR) separator "
						+ separator + ")";
			}
		});

		addOperator(new LikeEscapeOperator(OperatorType.CONTAINS, false, true, "|"));
		addOperator(new LikeEscapeOperator(OperatorType.STARTS_WITH, false, true, "|"));
		addOperator(new LikeEscapeOperator(OperatorType.ENDS_WITH, false, true, "|"));

		// The approximate percentile operators are removed from this dialect's operator set.
		removeOperator(OperatorType.PERCENTILE_APPROX_AGG);
		removeOperator(OperatorType.PERCENTILE_APPROX_WIN);

		addOperator(new Function(this, OperatorType.DATE_ADD, Arity.TERNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);

				String datetimeNoTz = toSQLNoBrackets(args[0]);
				String addIntLong = toSQLNoBrackets(args[1]);
				String unit = getParamAs(args[2], String.class);
				// The unit is pasted into the SQL after INTERVAL, so only letters and underscores
				// are allowed; for example, DAY gives (d + INTERVAL n DAY).
				if (unit == null || !Pattern.matches("[A-Za-z_]+", unit)) {
					throw new SQLGenerationException("Unknown datepart: '" + unit + "'");
				}

				String intervalValue = addIntLong;
				String validUnit = unit;
				// MySQL has no MILLISECOND interval unit, so milliseconds become fractional
				// seconds: 1500 gives INTERVAL (1500)/1000 SECOND, which is 1.5 seconds.
				if ("MILLISECOND".equals(unit)) {
					validUnit = "SECOND";
					intervalValue = "(" + addIntLong + ")/1000";
				}
				return "(" + datetimeNoTz + " + INTERVAL " + intervalValue + " " + validUnit + ")";
			}
		});

		addOperator(new Function(this, OperatorType.SWITCH_WHEN, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				// Arguments are the value, then WHEN/THEN pairs, then an optional default. With
				// six arguments the loop visits indexes 1 and 3, and the even count adds args[5]
				// as ELSE. A literal 'true' or 'false' subject becomes 1 or 0, and each WHEN value
				// is cast to UNSIGNED so the comparison is numeric.
				validateMinNumberOfParameters(args, 3);

				int numberOfParameters = args.length;

				String expressionToMatch = toSQLNoBrackets(args[0]);
				String parameterFormat;
				String parameterCase;

				if (expressionToMatch.equalsIgnoreCase("'true'")) {
					parameterFormat = "CAST(%s AS UNSIGNED)";
					parameterCase = "1";
				} else if (expressionToMatch.equalsIgnoreCase("'false'")) {
					parameterFormat = "CAST(%s AS UNSIGNED)";
					parameterCase = "0";
				} else {
					parameterFormat = "%s";
					parameterCase = expressionToMatch;
				}

				StringBuilder caseWhenThen = new StringBuilder();
				caseWhenThen.append("CASE ").append(parameterCase);

				for (int parameterIndex = 1; parameterIndex < numberOfParameters - 1; parameterIndex += 2) {
					caseWhenThen.append(" WHEN ")
							.append(String.format(parameterFormat, toSQLNoBrackets(args[parameterIndex])))
							.append(" THEN ")
							.append(toSQLNoBrackets(args[parameterIndex + 1]));
				}
				if (numberOfParameters % 2 == 0) {
					caseWhenThen.append(" ELSE ").append(toSQLNoBrackets(args[numberOfParameters - 1]));
				}
				return caseWhenThen.append(" END").toString();
			}
		});

		addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				final String input = toSQLNoBrackets(args[0]);
				final String regex = toSQLNoBrackets(args[1]);

				return "(" + input + ") RLIKE (" + regex + ")";
			}
		});

		addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 2);

				final String input = toSQLNoBrackets(args[0]);
				// PARSE accepts only temporal targets. args[2] holds a Joda pattern converted by
				// toDateFormat for parsing, and args[4], when present, names the source zone,
				// which defaults to UTC.
				final Type requestedType = getParamAs(args[1], Type.class);

				if (requestedType.isTemporal()) {
					validateMinNumberOfParameters(args, 3);

					final String jodaFormat = getParamAs(args[2], String.class);

					final String timezoneId;
					if (args.length > 4) {
						timezoneId = getParamAs(args[4], String.class);
					} else {
						timezoneId = "UTC";
					}

					String sqlFormat = MySQLDialect.this.toDateFormat(jodaFormat, true);
					String converted = "STR_TO_DATE(" + input + "," + MySQLDialect.this.quoteString(sqlFormat) + ")";

					// DATEONLY keeps STR_TO_DATE's result and DATETIMENOTZ casts it to DATETIME. A
					// UTC timestamp is wrapped in TIMESTAMP(), and any other zone is converted
					// from that zone to UTC with CONVERT_TZ.
					if (requestedType == Type.DATEONLY) {
						return converted;
					}
					if (requestedType == Type.DATETIMENOTZ) {
						return "CAST(" + converted + " AS DATETIME)";
					}
					if (StringUtils.equals("UTC", timezoneId)) {
						return "TIMESTAMP(" + converted + ")";
					}
					return "CONVERT_TZ(" + converted + ", " + MySQLDialect.this.quoteString(timezoneId) + ", 'UTC')";
				} else {
					throw new NotImplementedException("parse as not date");
				}

			}
		});

		addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 2);

				String input = toSQLNoBrackets(args[0]);
				final Type requestedType = getParamAs(args[1], Type.class);

				if (requestedType.isTemporal()) {
					validateMinNumberOfParameters(args, 3);

					final String jodaFormat = getParamAs(args[2], String.class);

					final String timezoneId;
					if (args.length > 4) {
						timezoneId = getParamAs(args[4], String.class);
					} else {
						timezoneId = "UTC";
					}

					// FORMAT follows the reverse path: the Joda pattern goes through toDateFormat
					// for output. For timestamps, a non-blank zone other than UTC first converts
					// the value from UTC into that zone before DATE_FORMAT.
					String sqlFormat = MySQLDialect.this.toDateFormat(jodaFormat, false);
					if (requestedType.isTimestamp() && StringUtils.isNotBlank(timezoneId)
							&& !StringUtils.equals("UTC", timezoneId)) {
						input = "CONVERT_TZ(" + input + ", 'UTC', " + MySQLDialect.this.quoteString(timezoneId) + ")";
					}
					return "DATE_FORMAT(" + input + ", " + MySQLDialect.this.quoteString(sqlFormat) + ")";
				} else {
					throw new NotImplementedException("parse as not date");
				}
			}
		});

		addOperator(new Function(this, OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				return MySQLDialect.this.generateRegExpReplace(this, args);
			}
		});

		addOperator(new Function(this, OperatorType.REGEXP_SUBSTR, "REGEXP_SUBSTR", Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				return MySQLDialect.this.generateRegExpSubstr(this, args);
			}
		});

		addOperator(new Function(this, OperatorType.CAST, "CAST", Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 2);

				// The current type is known only when the expression's type is fixed. A null
				// current type leads to the cast path, and equal types return the SQL unchanged.
				Type currentType = MySQLDialect.this.getExpressionTypeIfFixed(args[0]);

				// Retrieve requested cast type
				if (args.length == 1 || args[1] == null) {
					throw new SQLGenerationException("No type specified for cast.");
				}
				Type requestedType = getCastTargetType(args[1]);

				String ret = toSQLNoBrackets(args[0]);

				if (currentType == null || currentType != requestedType) {
					int maxLength = -1;
					if (args.length > 2) {
						// optional target length of the cast
						maxLength = getParamAs(args[2], Integer.class);
					}
					// a literal string shorter than the target length does not need to be cast
					if (!doesNotNeedCast(args[0], requestedType, maxLength)) {
						ret = MySQLDialect.this.cast(ret, currentType, requestedType, maxLength);
					}
				}

				return ret;
			}

			// Only string literals skip the cast. 'abc' with maxLength 10, or with no length (-1),
			// is kept as is, while maxLength 3 casts because the length must be strictly less.
			private boolean doesNotNeedCast(Expr expression, Type requestedType, int maxLength) {
				if (requestedType == Type.STRING && expression instanceof ConstExpr constExpr
						&& constExpr.value instanceof String string) {
					return string.length() < maxLength || maxLength < 0;
				}
				return false;
			}
		});

		// Sums the numeric values of a JSON array, or the value itself if it is a number
		addOperator(new Function(this, OperatorType.JSON_ARRAY_SUM, "SUM", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String column = toSQLNoBrackets(args[0]);

				boolean isMultipleArgument = false;
				// A second argument that is inline text parsing as true drops the JSON-array
				// branch, so only a single numeric value is summed; any other value keeps the
				// branch.
				if (args.length > 1 && args[1] instanceof InlineExpr inlineExpr) {
					String value = inlineExpr.expr;
					isMultipleArgument = Boolean.parseBoolean(value);
				}

				// The template goes through MessageFormat, where {0} is the column SQL and doubled
				// single quotes yield one quote in the output. JSON arrays are expanded with
				// JSON_TABLE, non-numeric elements are filtered out by numericRegex, and a value
				// that is not a number counts as 0.
				String query = "CASE\n";

				if (!isMultipleArgument) {
					query += "    WHEN JSON_VALID({0}) AND JSON_TYPE(CAST({0} AS JSON)) = ''ARRAY'' THEN (\n"
							+ "      SELECT COALESCE(SUM(COALESCE(CAST(array_values.value AS DOUBLE),0)),0)\n"
							+ "      FROM JSON_TABLE(CAST({0} AS JSON), \"$[*]\" COLUMNS(value VARCHAR(32) PATH \"$\")) AS array_values\n"
							+ "      WHERE array_values.value REGEXP ''" + numericRegex + "''\n"
							+ "    )\n";
				}
				query += "    WHEN {0} REGEXP ''" + numericRegex + "'' THEN\n"
						+ "      COALESCE(CAST({0} AS DOUBLE),0)\n"
						+ "    ELSE 0\n"
						+ "  END";

				return MessageFormat.format(query, column);
			}
		});

		addOperator(new Function(this, OperatorType.JSON_ARRAY_COUNT, "COUNT", Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String column = toSQLNoBrackets(args[0]);

				String query = "CASE\n";

				// The array branch is included when hasMultipleArgument is false. It counts
				// numeric elements of a JSON array; otherwise a lone numeric value counts 1 and
				// anything else 0.
				if (!hasMultipleArgument(args)) {
					query += "    WHEN JSON_VALID({0}) AND JSON_TYPE(CAST({0} AS JSON)) = ''ARRAY'' THEN (\n"
							+ "      SELECT COALESCE(SUM(IF(CAST(array_values.value AS DOUBLE) IS NULL, 0, 1)),0)\n"
							+ "      FROM JSON_TABLE(CAST({0} AS JSON), \"$[*]\" COLUMNS(value VARCHAR(32) PATH \"$\")) AS array_values\n"
							+ "      WHERE array_values.value REGEXP ''" + numericRegex + "''\n"
							+ "    )\n";
				}
				query += "    WHEN {0} REGEXP ''" + numericRegex + "'' THEN\n"
						+ "      1\n"
						+ "    ELSE 0\n"
						+ "  END";

				return MessageFormat.format(query, column);
			}

		});

		addGenericFunction(OperatorType.DEGREES, "DEGREES", Arity.UNARY);
		addGenericFunction(OperatorType.RADIANS, "RADIANS", Arity.UNARY);
		addGenericFunction(OperatorType.ATAN2, "ATAN2", Arity.BINARY);

		// HEX gives upper-case digits and LOWER turns them lower-case; for example, 255 gives ff.
		addOperator(new SimpleUnaryFunction(OperatorType.DEC2HEX, "LOWER(HEX(", "))"));

		// Use binary to enforce case sensitivity; INSTR is 1-based and returns 0 when not found
		addOperator(new SimpleBinaryFunction(OperatorType.INDEX_OF, "(INSTR(binary ", ", COALESCE(", ", '')) - 1)",
				false));

		addGenericFunction(OperatorType.REVERSE_STR, "REVERSE", Arity.UNARY);

		addGenericFunction(OperatorType.CHAR, "CHAR", Arity.UNARY);

		// translate("12345", "143", "ax") => 'a23x5'
		addOperator(new Function(this, OperatorType.TRANSLATE, Arity.TERNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);

				// Each from/to character pair becomes one REPLACE wrapped around the previous
				// result, so the REPLACE calls nest. The loop stops at the shorter string, so in
				// the example above '3' has no partner and is left in place.
				String ret = toSQLNoBrackets(args[0]);
				String from = getParamAs(args[1], String.class);
				String to = getParamAs(args[2], String.class);

				for (int i = 0; (i < from.length() && i < to.length()); i++) {
					Expr[] operatorArgs = new Expr[] {
							new InlineExpr(ret),
							new ConstExpr(from.substring(i, i + 1)),
							new ConstExpr(to.substring(i, i + 1))
					};
					ret = MySQLDialect.this.getOperator(OperatorType.REPLACE).apply(operatorArgs);
				}
				return ret;
			}
		});

		addOperator(new Function(this, OperatorType.UNIQUE_ID, Arity.NO_ARG) {
			@Override
			public String apply(Expr[] args) {
				// Numbers rows over a constant ordering, so ids are distinct within one result but
				// their order is unspecified.
				return "ROW_NUMBER() OVER (ORDER BY (SELECT 1))";
			}
		});
	}

	@Override
	public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn,
			boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
		final Type dssType = schemaColumn.getType();

		// LONGVARBINARY values are not read and come back as null.
		switch (sqlType) {
		case Types.LONGVARBINARY:
			return null;

		case Types.TIMESTAMP:
			// DATE columns stored as TIMESTAMP are returned as ISO text. With timestampNoTzAsDate,
			// the stored value is read in assumedTz, or in the thread's local calendar when none
			// is given; otherwise JDBC's default reading is used. ensureThreadLocalsAreHere runs
			// before localCalendar is read.
			if (dssType == Type.DATE) {
				ensureThreadLocalsAreHere();
				if (timestampNoTzAsDate) {
					Timestamp ts = rs.getTimestamp(colIdx, (assumedTz != null) ?
							Calendar.getInstance(assumedTz.toTimeZone()) : localCalendar.get());
					if (ts == null) {
						return null;
					}
					return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
				}
				java.sql.Timestamp ts = rs.getTimestamp(colIdx);
				if (ts == null) {
					return null;
				}
				long tsTime = ts.getTime();
				return DKUtils.isoFormatReadableByDateFormat(tsTime);

			}
			return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate,
					assumedTz);
		default:
			return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles, timestampNoTzAsDate,
					assumedTz);
		}
	}

	@Override
	public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
		long timestamp;
		switch (dssType) {
		case DATE:
			// A Long.MAX_VALUE result from msSinceEpoch is treated as unparseable text and turned
			// into an error instead of being bound as a timestamp.
			timestamp = typeDate.msSinceEpoch(dssStrVal);
			if (timestamp == Long.MAX_VALUE) {
				throw new IllegalArgumentException("Invalid date: " + dssStrVal);
			}
			ps.setTimestamp(colIdx, new Timestamp(timestamp));
			break;
		case DATETIMENOTZ:
			timestamp = typeDatetimeNoTz.msSinceEpoch(dssStrVal);
			if (timestamp == Long.MAX_VALUE) {
				throw new IllegalArgumentException("Invalid date: " + dssStrVal);
			}
			ps.setTimestamp(colIdx, new Timestamp(timestamp));
			break;
		case DATEONLY:
			timestamp = typeDateOnly.msSinceEpoch(dssStrVal);
			if (timestamp == Long.MAX_VALUE) {
				throw new IllegalArgumentException("Invalid date: " + dssStrVal);
			}
			// Date-only values are bound with setDate rather than setTimestamp.
			ps.setDate(colIdx, new java.sql.Date(timestamp));
			break;
		default:
			super.fill(ps, dssType, colIdx, dssStrVal);
			break;
		}
	}

	@Override
	public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
		return new QuotedPortionFinderFactory[] {
				QuotedPortionFinders.SingleLineCommentFinder.META,
				QuotedPortionFinders.SharpSingleLineCommentFinder.META,
				QuotedPortionFinders.MultiLineCommentFinder.META,
				QuotedPortionFinders.BackslashEscapedSingleQuotedFinder.META,
				QuotedPortionFinders.BackslashEscapedDoubleQuotedFinder.META,
				QuotedPortionFinders.BackTickedNoEscapeFinder.META
		};
	}

	@Override
	public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
		// The flag overrides detection. Otherwise only datetime columns count as lacking a time
		// zone, and a reported precision of exactly 26 is the one datetime case that does not.
		if (noDetectTimeZone) {
			return true;
		}

		return sqlTypeName.equalsIgnoreCase("datetime") && sqlPrecision != 26;
	}

	@Override
	public int getIdentifiersMaxLength() {
		return 63;
	}

	@Override
	public boolean isNaturalJoinImplicitlyInner() {
		return true;
	}

	@Override
	public boolean supportsInDatabaseCharts() {
		return true;
	}

	@Override
	public boolean supportsNullsOrdering() {
		return false;
	}

	@Override
	public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
		Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
		// Group concatenation, its distinct form and mode stay usable in aggregations but not as
		// window functions.
		abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
		abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
		abilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false));
		return abilities;
	}

	/**
	 * Maps one Joda pattern part to a MySQL DATE_FORMAT or STR_TO_DATE specifier; for example, a
	 * two-digit numeric month maps to %m and a one-digit day to %e. Literal text has % doubled so
	 * it is not read as a specifier, and part types without a case return their text unchanged.
	 */
	@Override
	public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
		switch (part.type) {
		case YEAR:
		case YEAROFERA:
			return part.shortened ? "%y" : "%Y";
		case WEEKYEAR:
			// starts from Sunday
			return "%x";
		case MONTH:
			if (part.numeric && part.text.length() == 1) {
				return "%c"; // 1-12
			} else if (part.numeric && part.text.length() == 2) {
				return "%m"; // 01-12
			}
			if (part.shortened) {
				return "%b"; // shortened, localized
			}
			return "%M"; // complete, localized

		case DAY:
			if (part.text.length() == 1) {
				return "%e"; // 1-31
			}
			return "%d"; // 01-31

		case DAYOFYEAR:
			return "%j";
		case DAYOFWEEK:
			// numeric day of week is not supported
			if (part.numeric) {
				throw new IllegalArgumentException("Cannot return monday-based day of week number");
			}

			if (part.shortened) {
				return "%a"; // shortened, localized
			}
			return "%W"; // complete, localized

		case WEEK:
			return "%v"; // week starting Monday, from 1 to 53

		case HOUR:
			if (part.text.length() == 1) {
				return "%k"; // 0-23
			}
			return "%H"; // 00-23

		case HALFDAY:
			return "%p"; // AM PM

		case HOUROFHALFDAY:
			if (part.text.length() == 1) {
				return "%l"; // 1-12
			}
			return "%h"; // 01-12

		case MINUTE:
			return "%i"; // 00-59
		case SECOND:
			return "%s"; // 00-59
		case MILLISECOND:
			// %f stands for microseconds in MySQL, so a millisecond part is rendered with six
			// digits.
			return "%f"; // microsecond
		case TIMEZONE:
			throw new IllegalArgumentException("No timezone in Mysql formats");
		case TEXT:
			return part.text.replace("%", "%%");

		}
		return part.text;
	}

	@Override
	public SQLCapability canFormatDatePart(FormatPatternPart part, boolean forParsing) {
		// These rejections cover the parts that toDateFormatPart throws on, plus two-digit week
		// years, which it would render as the four-digit %x.
		if (part.type == FormatPatternPartType.TIMEZONE) {
			return SQLCapability.nok("Mysql doesn't have timezone formatting");
		}
		if (part.type == FormatPatternPartType.DAYOFWEEK && part.numeric) {
			return SQLCapability.nok("Mysql doesn't format to monday-based day of week");
		}
		if (part.type == FormatPatternPartType.WEEKYEAR && part.shortened) {
			return SQLCapability.nok("Mysql doesn't support Week Year with 2 digits");
		}
		return SQLCapability.ok();
	}

	@Override
	public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
		// Every part must be formattable. When parsing, the pattern must also fix a day; for
		// example, dd/MM/yyyy parses, but MM/yyyy is refused.
		FormatPattern jodaPattern = DKUDateUtils.parsePattern(jodaFormat, forParsing);

		for (FormatPatternPart part : jodaPattern) {
			SQLCapability capability = canFormatDatePart(part, forParsing);
			if (!capability.capable) {
				return capability;
			}
		}

		// When parsing, the format must define the day unambiguously
		if (forParsing) {
			if (jodaPattern.hasAll(FormatPatternPartType.WEEK, FormatPatternPartType.DAYOFWEEK,
					FormatPatternPartType.WEEKYEAR)) {
				return SQLCapability.ok();
			}
			if (jodaPattern.hasAll(FormatPatternPartType.DAY, FormatPatternPartType.MONTH)
					&& jodaPattern.hasAny(FormatPatternPartType.YEAR, FormatPatternPartType.YEAROFERA)) {
				return SQLCapability.ok();
			}
			if (jodaPattern.hasAll(FormatPatternPartType.DAYOFYEAR)
					&& jodaPattern.hasAny(FormatPatternPartType.YEAR, FormatPatternPartType.YEAROFERA)) {
				return SQLCapability.ok();
			}
			return SQLCapability
					.nok("Format doesn't define the day unambiguously. One of {dayOfWeek, week, weekYear}, {day, month, year} or {dayOfYear, year} is needed");
		}
		return SQLCapability.ok();
	}

	@Override
	public String getId() {
		return "MySQL";
	}

	@Override
	public String getLeftoverPipelineViewsQuery(String schema) {
		// The @ escape makes the underscore literal, so only views whose names begin with DSSVIEW_
		// match.
		return "SELECT table_schema, table_name FROM information_schema.VIEWS WHERE table_name LIKE 'DSSVIEW@_%' ESCAPE '@'"
				+ getSchemaConditionForListingViews(schema, "table_schema",
						" AND table_schema not in ('sys', 'information_schema', 'mysql', 'performance_schema')");
	}

	@Override
	public boolean canCastDSSFormatToTemporal() {
		return true;
	}

	@Override
	public UpsertWriter getUpsertWriter() {
		return new UpsertWriter() {
			@Override
			public String generate(UpsertSpec spec) {
				List<String> upsertKeys = new ArrayList<>(spec.keys);
				if (spec.scheme != null && spec.scheme.isPartitioned()) {
					upsertKeys.addAll(spec.scheme.getDimensionNames());
				}

				// Builds INSERT ... SELECT ... ON DUPLICATE KEY UPDATE, so rows that hit a unique
				// key update every listed column from the src alias instead of failing. Shape:
				// INSERT INTO t (`a`, `b`), the source select followed by `src`, then ON DUPLICATE
				// KEY UPDATE `a` = `src`.`a`, `b` = `src`.`b`.
				final String sourceAlias = quoteIdentifier("src");
				final List<String> targetFields = spec.columns.stream().map((c) -> quoteIdentifier(c)).toList();
				// update set clause goes like
				// [col1 = src.col1, col2 = src.col2, ...]
				List<String> setCommands = new ArrayList<>();
				for (String c : spec.columns) {
					setCommands.add(
							String.format("%s = %s.%s", quoteIdentifier(c), sourceAlias, quoteIdentifier(c)));
				}

				// A source that does not start with SELECT is taken as a table name and wrapped in
				// a select of the target columns. This writes back into spec.sourceSelect, and the
				// prefix check is case-sensitive.
				if (!spec.sourceSelect.startsWith("SELECT")) {
					// wrap a plain table source into an explicit select of the target columns
					spec.sourceSelect = String.format("SELECT %s FROM %s", String.join(", ", targetFields),
							spec.sourceSelect);
				}

				return String.format("INSERT INTO %s (%s)%n%s %s%nON DUPLICATE KEY UPDATE %s",
						getQuotedTableFullName(spec.target), String.join(", ", targetFields), spec.sourceSelect, sourceAlias,
						String.join(", ", setCommands));
			}

			@Override
			public boolean usesIndex() {
				// ON DUPLICATE KEY UPDATE only fires on a unique or primary key, so this writer
				// reports that it relies on an index.
				return true;
			}

			@Override
			public boolean canUpsertConcurrently() {
				return false;
			}
		};
	}

	@Override
	public UpdateSelectWriter getUpdateSelectWriter() {
		return new SQLUtils.UpdateJoinUpdateSelectWriter(this, true);
	}

	@Override
	public UniqueConstraintWriter getUniqueConstraintWriter() {
		return new UniqueConstraintWriter() {
			@Override
			public String generateCreate(UpsertSpec spec) {
				// The unique index covers the upsert keys plus the partition dimensions of a
				// partitioned target, each quoted as an identifier.
				List<String> upsertKeys = new ArrayList<>(spec.keys.stream().toList());
				if (spec.scheme != null && spec.scheme.isPartitioned()) {
					upsertKeys.addAll(spec.scheme.getDimensionNames());
				}
				List<String> targetKeys = upsertKeys.stream().map((k) -> String.format("%s", quoteIdentifier(k)))
						.toList();
				return String.format("CREATE UNIQUE INDEX %s ON %s (%s)",
						getQuotedTableFullName(spec.index), getQuotedTableFullName(spec.target),
						String.join(", ", targetKeys));
			}

			@Override
			public String generateDrop(UpsertSpec spec) {
				// MySQL drops an index through the table it belongs to, hence the ON clause.
				return String.format("DROP INDEX %s ON %s", getQuotedTableFullName(spec.index),
						getQuotedTableFullName(spec.target));
			}
		};
	}

	@Override
	public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
		return new SQLUtils.RegularTableLikeMaterializedTemporaryTableWriter(this, true, false);
	}

	@Override
	public boolean canInsertAndSelectConcurrently() {
		return false;
	}

	@Override
	public String generateTableCommentStatementQuery(DatabaseObjectKey tableKey, String description) {
		// Sets the table comment to the truncated description; quoteDescriptionOrEmpty builds the
		// literal, also for an empty description.
		return "ALTER TABLE " + getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name) + " COMMENT = "
				+ quoteDescriptionOrEmpty(truncateDescription(description, tableKey.name, true));
	}

	@Override
	public boolean supportsWriteSQLComment() {
		return true;
	}

	@Override
	public boolean supportsCommentsInCreateTableStatement() {
		return true;
	}

	private static String getCreateTableSqlStatement(SQLConnectionProvider.SQLConnectionWrapper conn,
			String quotedTableFullName) {
		// Reads the table's DDL; try-with-resources closes both the statement and the result set.
		// A failure or a missing row is logged and yields null, which tryWriteColumnComments
		// reports as a fatal message.
		try (Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery("SHOW CREATE TABLE " + quotedTableFullName)) {
			if (rs.next()) {
				return rs.getString("Create Table"); // Column "Create Table"
			}
			logger.warn("Unable to retrieve create table statement for table" + quotedTableFullName);
		} catch (SQLException e) {
			logger.warn("Unable to retrieve create table statement for table" + quotedTableFullName);
		}
		return null;
	}

	@VisibleForTesting
	static String getColumnDefinition(String createTableSql, String columnName) {
		if (createTableSql == null || StringUtils.isBlank(columnName)) {
			return null;
		}

		Pattern pattern = Pattern.compile("\\((.*)\\)", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(createTableSql);

		if (matcher.find()) {
			String columnSection = matcher.group(1).trim();
			String[] definitions = columnSection.split(",\\n");

			for (String columnDefinition : definitions) {
				columnDefinition = columnDefinition.trim();
				String lowercaseColDef = columnDefinition.toLowerCase();

				// Match the column name allowing optional backticks or double quotes
				String regex = "^[`\"]?" + Pattern.quote(columnName.toLowerCase()) + "[`\"]?\\s+.*";
				if (lowercaseColDef.matches(regex)) {
					return columnDefinition;
				}
			}
		}
		return null;
	}

	@Override
	public void tryWriteColumnComments(AuthCtx authCtx, SQLConnectionProvider.SQLConnectionWrapper conn,
			DatabaseObjectKey tableKey, List<SchemaColumn> columns, String projectKey, boolean skipEmptyComments,
			InfoMessage.InfoMessages messages) {
		// When requested, columns with blank comments are dropped first, which may leave nothing
		// to write.
		if (skipEmptyComments) {
			columns = removeColumnsWithBlankComments(columns);
		}

		// with more than 2 columns, only keep the ones whose comment was edited
		if (columns.size() > 2) {
			try {
				// Compares against the comments currently in the table and keeps the columns
				// SQLCommentService.getColumnsWithEditedComments returns. If reading fails, the
				// full list is kept and the error is only logged.
				SchemaReader.SchemaWithInfo schemaWithInfo = SchemaReader.getTableSchemaWithInfoAndComments(authCtx, conn,
						conn.getMetaData(), tableKey.getCatalog(), tableKey.getSchema(), tableKey.getName(),
						AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS,
						AbstractSQLDatasetHandler.ReadTemporalMode.AS_IS, null);
				columns = SQLCommentService.getColumnsWithEditedComments(schemaWithInfo.schema.getColumns(), columns);

				logger.infoV("tryWriteColumnComments: Optimizing query by only updating %d edited columns",
						columns.size());
			} catch (Exception e) {
				logger.warnV(e, "tryWriteColumnComments: Error while retrieving schema");
			}
		}

		if (columns.isEmpty()) {
			return;
		}
		// MODIFY COLUMN must restate the whole column definition, so the current DDL is fetched
		// once and reused for every column; without it, no comment is written.
		String createTableSQLStatement = getCreateTableSqlStatement(conn,
				getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name));
		if (createTableSQLStatement == null) {
			messages.addMessage(InfoMessage.fatal(SQLCodes.ERR_SQL_CANNOT_SYNC_COLUMN_DESC,
					"Unable to retrieve create table statement for table " + tableKey.name));
			return;
		}

		logger.info("tryWriteColumnComments: Executing queries in a batch");
		executeAddCommentsToColumnsQueryInBatch(conn, tableKey, createTableSQLStatement, columns, messages);
	}

	private void executeAddCommentsToColumnsQueryInBatch(SQLConnectionProvider.SQLConnectionWrapper conn,
			DatabaseObjectKey tableKey, String createTableSQLStatement, List<SchemaColumn> columns,
			InfoMessage.InfoMessages messages) {
		// All ALTER statements go into one batch, and a column whose definition is not found in
		// the DDL is left out of it. Each statement reuses the column's existing definition and
		// appends the new COMMENT, so the type and options from SHOW CREATE TABLE stay as they
		// were.
		try (final Statement statement = conn.createStatement()) {
			int queryCount = 0;
			for (final SchemaColumn column : columns) {

				String columnDefinition = getColumnDefinition(createTableSQLStatement, column.getName());
				if (columnDefinition != null) {
					String sql = "ALTER TABLE " + getQuotedTableFullName(tableKey.catalog, tableKey.schema, tableKey.name)
							+ " MODIFY COLUMN " + columnDefinition + " COMMENT "
							+ quoteDescriptionOrEmpty(truncateDescription(column.comment, column.getName(), false));
					statement.addBatch(sql);
				}
				queryCount++;
			}
			statement.executeBatch();
			if (this.supportsCommitAndRollback()) {
				conn.commit();
			}
			logger.infoV("tryWriteColumnComments: batch executed with success, columns updated: %d", queryCount);
		} catch (SQLException e) {
			logger.warn("Add SQL comment statement failed", e);
			if (this.supportsCommitAndRollback()) {
				try {
					conn.rollback();
				} catch (Exception rollbackException) {
					logger.warn("Error during rollback", rollbackException);
				}
			}
			// A failed batch can chain several SQLExceptions through getNextException, and each
			// one is added as its own fatal message.
			SQLException cur = e;
			while (cur != null) {
				messages.addMessage(InfoMessage.fatal(SQLCodes.ERR_SQL_CANNOT_SYNC_COLUMN_DESC,
						ExceptionUtils.getMessageWithCauses(cur)));
				cur = cur.getNextException();
			}
		}
	}

	@Override
	public boolean hasAccessToAliasInOrderByCaseStatement() {
		return true;
	}

	@Override
	protected List<String> getTableTypesWithoutOverrides(GetTableTypesReason reason) {
		return Lists.newArrayList("TABLE", "VIEW", "SYSTEM TABLE");
	}

	@Override
	public int getMaxTableCommentLengthInChars() {
		return 2048;
	}

	@Override
	public int getMaxColumnCommentLengthInChars() {
		return 1024;
	}
}
