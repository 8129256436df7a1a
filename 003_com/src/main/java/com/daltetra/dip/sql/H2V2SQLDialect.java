/*
 * Adapts the inherited H2 dialect to the platform's types and expressions. It maps schema columns
 * to JDBC and H2 types, binds values into prepared statements, reads result-set values back as
 * platform strings, and builds SQL text for casts, functions, date truncation and date-part
 * extraction. initOperators registers Function objects whose apply methods assemble SQL strings
 * from already-rendered argument expressions. Time-zone-aware values are pinned to UTC, often by a
 * FORMATDATETIME/PARSEDATETIME round trip. Every case not handled here is delegated to the
 * superclass.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.H2Connection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.sql.GenericSQLDialect.SimpleUnaryFunction;
import com.daltetra.dip.sql.SQLDialect.NaturalJoinSupport;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryUtils.Arity;
import com.daltetra.dip.sql.queries.QueryUtils.Function;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.DoubleQuotedNoEscapeFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.MultiLineCommentFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.SingleLineCommentFinder;
import com.daltetra.dip.sql.queries.QuotedPortionFinders.SingleQuotedNoEscapeFinder;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPart;
import com.daltetra.dip.utils.DKUDateUtils.FormatPatternPartType;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class H2V2SQLDialect extends H2SQLDialect {

	/**
	 * The identifier this dialect is registered under; getId returns the same literal.
	 */
	public static final String DIALECT_ID = "H2V2";

	// This will match positive and negative floats, integers, and scientific notation
	// It is **not** robust to differences in localized float parsing
	private static final String NUMERIC_REGEX = "'^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$'";
	
	public H2V2SQLDialect() {
	}

	/* ********* Type mappings ********* */

	@Override
	public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
		// DATE columns are stored time-zone aware. The trailing Types.TIMESTAMP and Types.DATE
		// entries list the other JDBC types accepted for this mapping.
		if (schemaColumn.getType() == Type.DATE) {
			// always use timestamp type. 2014 = Types.TIMESTAMP_WITH_TIMEZONE
			return new DSSTypeSQLMapping(Type.DATE, 2014, "timestamp with time zone", new Integer[] { Types.TIMESTAMP, Types.DATE });
		} else if (schemaColumn.getType() == Type.ARRAY) {
			String sqlDecl = "varchar";
			// The element declaration comes from a recursive call on the element column. A column
			// whose element maps to X is declared "X ARRAY"; with no element type it becomes
			// "varchar ARRAY".
			if (schemaColumn.arrayContent != null) {
				DSSTypeSQLMapping itemSQLType = getSQLType(schemaColumn.arrayContent, dataset);
				sqlDecl = itemSQLType.sqlDecl;
			}

			return new DSSTypeSQLMapping(Type.ARRAY, Types.ARRAY, String.format("%s ARRAY", sqlDecl), new Integer[0]);
		} else if (schemaColumn.getType() == Type.MAP) {
			// Maps are stored as H2 JSON and bound as Types.OTHER.
			return new DSSTypeSQLMapping(Type.MAP, Types.OTHER, "JSON", new Integer[0]);
		}
		return super.getSQLType(schemaColumn, dataset);
	}

	@SuppressWarnings("deprecation")
	@Override
	public SchemaColumn fromSQLType(String name, int sqlType, String sqlTypeName, int sqlPrecision, int sqlScale,
			ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode) {
		switch (sqlType) {
		// A JDBC TIMESTAMP carries no zone, so it becomes DATETIMENOTZ by default. The read mode
		// can instead turn it into DATE, flagged so reads keep the local wall-clock value, or into
		// plain STRING.
		case Types.TIMESTAMP:
			SchemaColumn col = new SchemaColumn(name, Type.DATETIMENOTZ);
			if (datetimenotzReadMode == ReadTemporalMode.AS_DATE) {
				col.setType(Type.DATE);
				col.withTimestampNoTzAsDate(true);
			} else if (datetimenotzReadMode == ReadTemporalMode.AS_STRING) {
				col.setType(Type.STRING);
			}
			return col;
		default:
			return super.fromSQLType(name, sqlType, sqlTypeName, sqlPrecision, sqlScale, datetimenotzReadMode,
					dateonlyReadMode);
		}
	}

	@Override
	public boolean lacksTimezoneInfo(String sqlTypeName, int sqlPrecision) {
		// Only the exact type name "timestamp", compared case-insensitively, counts as zone-less.
		// "timestamp with time zone" returns false.
		return "timestamp".equalsIgnoreCase(sqlTypeName);
	}

	/* ********* For writing to DB ********* */

	/**
	 * Fills a value in a prepared statement
	 */
	@Override
	public void fill(PreparedStatement ps, Type dssType, int colIdx, String dssStrVal) throws SQLException {
		switch (dssType) {
			case DATE:
				// msSinceEpoch signals an unparsable value with Long.MAX_VALUE, which is rejected
				// here instead of being bound as a far-future timestamp.
				long timestamp = typeDate.msSinceEpoch(dssStrVal);
				if (timestamp == Long.MAX_VALUE) {
					throw new IllegalArgumentException("Invalid date: " + dssStrVal);
				}
				ps.setTimestamp(colIdx, new Timestamp(timestamp));
				break;
			default:
				super.fill(ps, dssType, colIdx, dssStrVal);
		}
	}

	/* ********* For reading from DB ********* */

	@Override
	public String getValueAsDSSString(ResultSet rs, int sqlType, int colIdx, SchemaColumn schemaColumn,
			boolean normalizeDoubles, boolean timestampNoTzAsDate, DateTimeZone assumedTz) throws SQLException {
		Type dssType = schemaColumn.getType();
		switch (sqlType) {
			case Types.TIMESTAMP:
				if (dssType == Type.DATE) {
					// This must run before localCalendar or utcCalendar are read, because both are
					// thread-locals that may not yet be set up on this thread.
					ensureThreadLocalsAreHere();
					if (timestampNoTzAsDate) {
						// we want to keep in the same timezone for timestamps without TZ info, so we use localCalendar
						// or assumed TZ if set.
						Timestamp ts = rs.getTimestamp(colIdx, assumedTz != null ? Calendar.getInstance(assumedTz.toTimeZone()) : localCalendar.get());
						if (ts == null) {
							return null;
						}
						return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
					} else {
						// Without the flag, the stored timestamp is read as UTC wall-clock time.
						Timestamp ts = rs.getTimestamp(colIdx, utcCalendar.get());
						if (ts == null) {
							return null;
						}
						return DKUtils.isoFormatReadableByDateFormat(ts.getTime());
					}
				} else {
					// just use strings for datetime
					return rs.getString(colIdx);
				}
			default:
				return super.getValueAsDSSString(rs, sqlType, colIdx, schemaColumn, normalizeDoubles,
						timestampNoTzAsDate, assumedTz);
		}
	}

	/* ********* Feature support ********* */

	@Override
	public boolean canSQL99() {
		return true;
	}

	@Override
	public NaturalJoinSupport getNaturalJoinSupport() {
		return NaturalJoinSupport.INNER_ONLY;
	}

	@Override
	public boolean isNaturalJoinImplicitlyInner() {
		return true;
	}
	
	@Override
	public int getMaxPossibleVarcharLen() {
		// 1024 * 1024 * 1024 = 1073741824, which still fits in an int.
		return 1024 * 1024 * 1024;
	}

	/* ********* Queries ********* */

	@Override
	public String createCreateTableFromCsvStatementSQL(Dataset dataset, List<SchemaColumn> columns, String fileName,
			CSVFormatConfig csvConfig, String csvOpts) {
		// Two lists are needed: quoted names for the SELECT list, and raw names for the header
		// string passed to CSVREAD.
		List<String> columnNames = columns.stream().map(SchemaColumn::getName).collect(Collectors.toList());
		List<String> columnNamesQuoted = columnNames.stream().map(this::quoteIdentifier).collect(Collectors.toList());

		// Builds CREATE TABLE ... AS SELECT over CSVREAD. The header argument joins the raw names
		// with the CSV separator, so columns a and b with ';' give 'a;b'. A fresh H2Connection and
		// InfoMessages are passed only to reuse the create-table generator.
		return getCreateTableStatementSQL(new H2Connection(), dataset, new InfoMessages(), false)
				+ " AS SELECT " + StringUtils.join(columnNamesQuoted, ',')
				+ " FROM CSVREAD('"
				+ fileName
				+ "', '"
				+ StringUtils.join(columnNames, csvConfig.getSeparatorStr())
				+ "', '"
				+ csvOpts
				+ "')";
	}

	@Override
	protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
		if (requestedType == Type.DATE) {
			// A DATEONLY value is formatted to yyyy-MM-dd and parsed back in UTC, giving midnight
			// UTC of that day.
			if (exprType == Type.DATEONLY) {
				return "CAST(PARSEDATETIME(FORMATDATETIME("+ expr +", 'yyyy-MM-dd'), 'yyyy-MM-dd', 'en', 'UTC' ) AS TIMESTAMP WITH TIME ZONE)";
			} else if (exprType == Type.DATETIMENOTZ) {
				// A DATETIMENOTZ value keeps its wall-clock time to the second and reads it as
				// UTC. Sub-second digits are dropped by the format.
				return "CAST(PARSEDATETIME(FORMATDATETIME("+ expr +", 'yyyy-MM-dd HH:mm:ss'), 'yyyy-MM-dd HH:mm:ss', 'en', 'UTC' ) AS TIMESTAMP WITH TIME ZONE)";
			} else {
				// Any other source type is cast to a zone-less TIMESTAMP and then placed in UTC.
				return "(CAST(" + expr + " AS TIMESTAMP) AT TIME ZONE 'UTC')";
			}
		}
		return super.cast(expr, exprType, requestedType, maxLength);
	}

	@Override
	protected void initOperators() {
		super.initOperators();

		addGenericFunction(OperatorType.STDDEV_SAMP, "STDDEV_SAMP", Arity.UNARY);

		addOperator(new Function(this, OperatorType.TRANSLATE, Arity.NARY) {

			/**
			 * Emulates translate with successive replaces.
			 */
			private String replace(String str, String x, String y) {
				// Each character of the FROM set is quoted as its own string literal and wrapped
				// in one more REPLACE around the previous result.
				return "REPLACE(" + str + ", " + H2V2SQLDialect.this.quoteString(x) + ", " + H2V2SQLDialect.this.quoteString(y) + ")";
			}

			@Override
			public boolean checkNumberOfParameters(int nArgs) {
				return nArgs == 3;
			}

			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 3);
				String ret = toSQLNoBrackets(args[0]);
				String from = getParamAs(args[1], String.class);
				String to = getParamAs(args[2], String.class);
				// Only pairs up to the shorter of the two sets are used. From "abc" and to "xy",
				// only a->x and b->y are emitted.
				for (int i = 0; i < from.length() && i < to.length(); i++) {
					ret = replace(ret, from.substring(i, i + 1), to.substring(i, i + 1));
				}
				return ret;
			}
		});

		addOperator(new Function(this, OperatorType.DATEDIFF, Arity.NARY) {

			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 3);
				String end = toSQLNoBrackets(args[0]);
				String start = toSQLNoBrackets(args[1]);
				String unit = getParamAs(args[2], String.class);

				// If the first argument's output type is unknown, it is handled as a
				// time-zone-aware DATE.
				Type type = Type.DATE;
				if (args[0].outputType != null && args[0].outputType.dssType != null) {
					type = args[0].outputType.dssType;
				}

				switch (unit) {
				case "YEAR":
				case "MONTH":
				case "WEEK":
				case "DAY":
				case "HOUR":
				case "MINUTE":
				case "SECOND":
					// DATEONLY operands use DATEDIFF, everything else uses TIMESTAMPDIFF. For
					// DATE, both operands are moved to UTC first so that unit boundaries are
					// counted in UTC.
					String diffFunc = type == Type.DATEONLY ? "DATEDIFF" : "TIMESTAMPDIFF";
					if (type == Type.DATE) {
						return diffFunc + "(" + unit + ",(" + start + ") AT TIME ZONE 'UTC', (" + end + ") AT TIME ZONE 'UTC')";
					}
					return diffFunc + "(" + unit + "," + start + ", " + end + ")";
				default:
					// Only the seven listed units are accepted, and they must be uppercase.
					throw new SQLGenerationException("Unknown datepart: '" + unit + "'");
				}
			}
		});

		addGenericFunction(OperatorType.SUBSTR, "SUBSTRING", Arity.NARY);// variable number of params: 2 or 3
		addOperator(new Function(this, OperatorType.LOG, Arity.NARY) {

			@Override
			public boolean checkNumberOfParameters(int nArgs) {
				// BASE IS OPTIONAL => NBARG 1 OR 2
				return nArgs == 1 || nArgs == 2;
			}

			@Override
			public String apply(Expr[] args) {

				validateNumberOfParameters(args);
				// The base defaults to 10, so log(x) becomes "LN(x) / LN(10.0)", since the double
				// is concatenated as 10.0.
				double base = 10;
				String arg = toSQLNoBrackets(args[0]);
				if (args.length > 1) {
					base = getParamAs(args[1], Double.class);
				}
				// Only a base exactly equal to Math.E gets the shorter LN form; every other base
				// uses the ratio of natural logarithms.
				if (base == Math.E) { // natural logarithm
					return "LN(" + arg + ")";
				}
				return "LN(" + arg + ") / LN(" + base + ")"; // Compute with euler's base
			}
		});

		addOperator(new Function(this, OperatorType.STRING_TO_TIMESTAMPTZ, "STRING_TO_TIMESTAMPTZ", Arity.UNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String ret = toSQLNoBrackets(args[0]);
				return H2V2SQLDialect.this.doQuoteDate(ret);
			}
		});

		// SimpleUnaryFunction wraps the single argument between the prefix and suffix, so x
		// becomes "CAST(x AS DATE)".
		addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_DATE, "CAST(", " AS DATE)"));
		addOperator(new SimpleUnaryFunction(OperatorType.STRING_TO_TIMESTAMP, "CAST(", " AS TIMESTAMP)"));
		
		addOperator(new Function(this, OperatorType.FROM_TIMEZONE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 1);
				// Three arguments: the timestamp is formatted in the zone given by the second
				// argument and re-parsed in the zone given by the third. Two arguments: a
				// zone-less value is formatted as UTC and re-parsed in the given zone. Otherwise
				// the value is returned as it is, in brackets.
				if (args.length > 2) { // TIMESTAMP
					return "CAST(PARSEDATETIME(FORMATDATETIME("+ toSQLNoBrackets(args[0]) + ", 'yyyy-MM-dd HH:mm:ss', 'en', "+ toSQLNoBrackets(args[1])+ "), 'yyyy-MM-dd HH:mm:ss', 'en', "+ toSQLNoBrackets(args[2]) +") AS TIMESTAMP WITH TIME ZONE)";
				} else if (args.length > 1 && args[1] != null) { // TIMESTAMP NO TZ
					return "CAST(PARSEDATETIME(FORMATDATETIME("+ toSQLNoBrackets(args[0]) + ", 'yyyy-MM-dd HH:mm:ss', 'en', 'UTC'), 'yyyy-MM-dd HH:mm:ss', 'en', "+ toSQLNoBrackets(args[1]) +") AS TIMESTAMP WITH TIME ZONE)";
				} else { // DATE
					return toSQLWithBrackets(args[0]);
				}
			}
		});
		addOperator(new Function(this, OperatorType.DATE_ADD, Arity.TERNARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String datetimeNoTz = toSQLNoBrackets(args[0]);
				String addIntLong = toSQLNoBrackets(args[1]);
				String unit = getParamAs(args[2], String.class);
				// The unit is spliced into DATEADD unquoted, so only letters and underscores are
				// allowed; null is rejected the same way.
				if (unit == null || !Pattern.matches("[A-Za-z_]+", unit)) {
					throw new SQLGenerationException("Unknown datepart: '" + unit + "'");
				}
				return "DATEADD(" + unit + ", " + addIntLong + ", " + datetimeNoTz + ")";
			}}
		);
		
		addOperator(new Function(this, OperatorType.PARSE, Arity.NARY) {
			@Override
			public String apply(Expr[] args) {
				validateMinNumberOfParameters(args, 2);

				String input = toSQLNoBrackets(args[0]);
				Type requestedType = getParamAs(args[1], Type.class);
				// Only temporal targets are supported, and they need a format as the third
				// argument. The locale defaults to US and the zone to UTC.
				if (requestedType.isTemporal()) {
					validateMinNumberOfParameters(args, 3);
					String jodaFormat = getParamAs(args[2], String.class);
					Locale locale = args.length > 3 ? getParamAs(args[3], Locale.class) : Locale.US;
					String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";

					// The Joda pattern is translated for parsing, which triggers the parsing
					// branch of toDateFormatPart, and then quoted.
					String sqlFormat = H2V2SQLDialect.this.quoteString(H2V2SQLDialect.this.toDateFormat(jodaFormat, true));

					// DATEONLY and DATETIMENOTZ results are parsed in UTC and then cast to
					// zone-less types, so the timezone argument is ignored for them.
					if (requestedType == Type.DATEONLY) {
						return "CAST(PARSEDATETIME(" + input + "," + sqlFormat + ", '" + locale.toString()
								+ "', '" + "UTC" + "') AS DATE)";
					} else if (requestedType == Type.DATETIMENOTZ) {
						return "CAST(PARSEDATETIME(" + input + "," + sqlFormat + ", '" + locale.toString()
								+ "', '" + "UTC" + "') AS TIMESTAMP)";
					} else { // normal date
						return "PARSEDATETIME(" + input + "," + sqlFormat + ", '" + locale.toString() + "', "
								+ H2V2SQLDialect.this.quoteString(timezoneId) + ")";

					}
				}

				throw new NotImplementedException("parse as not date");
			}
		});
		

		addOperator(new Function(this, OperatorType.FORMAT, Arity.NARY) {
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
					// A zone argument that is present but blank also falls back to UTC.
					timezoneId = StringUtils.defaultIfBlank(timezoneId, "UTC");
					// The pattern is translated for output, which triggers the formatting branch
					// of toDateFormatPart.
					String sqlFormat = H2V2SQLDialect.this.toDateFormat(jodaFormat, false);
					return "FORMATDATETIME(" + input + "," + H2V2SQLDialect.this.quoteString(sqlFormat) + ", '" + locale.toString()+"', " + H2V2SQLDialect.this.quoteString(timezoneId) + ")";
				}

				throw new NotImplementedException("parse as not date");
			}
		});

		addOperator(new Function(this, OperatorType.REGEX_LIKE, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String input = toSQLNoBrackets(args[0]);
				// The pattern is passed as a rendered SQL expression, not quoted, so it may be a
				// column or any expression.
				String regex = toSQLNoBrackets(args[1]);
				return "REGEXP_LIKE(" + input + ", " + regex + ")";
			}
		});

		addOperator(new Function(this, OperatorType.JSON_ARRAY_SUM, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String input = toSQLNoBrackets(args[0]);
				// Each value is tested as text against NUMERIC_REGEX. Numeric values contribute
				// their DOUBLE value and everything else contributes 0, so "3.5" adds 3.5 and
				// "abc" adds 0.
				return "CASE WHEN REGEXP_LIKE(CAST(" + input + " AS VARCHAR), " + NUMERIC_REGEX + ")"
						+ " THEN CAST(" + input + " AS DOUBLE) ELSE 0 END";
			}
		});

		addOperator(new Function(this, OperatorType.JSON_ARRAY_COUNT, Arity.BINARY) {
			@Override
			public String apply(Expr[] args) {
				validateNumberOfParameters(args);
				String input = toSQLNoBrackets(args[0]);
				// Same numeric test as the sum, but each numeric value contributes 1, so the sum
				// of this expression counts the numeric values.
				return "CASE WHEN REGEXP_LIKE(CAST(" + input + " AS VARCHAR), " + NUMERIC_REGEX + ")"
						+ " THEN 1 ELSE 0 END";
			}
		});
	}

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

	private String temporalTrunc(String inputDateExpression, DateRounding rounding, boolean isDateOnly) {
		switch (rounding) {
		case DAY:
			// Each unit formats the input in UTC down to the kept precision, appends the zeroed
			// remainder, and parses the result back. For HOUR, the text 'yyyy-MM-dd HH' plus
			// ':00:00' gives the start of the hour.
			return "PARSEDATETIME(CONCAT(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd','en','UTC'), ' 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
		case HOUR:
			return "PARSEDATETIME(CONCAT(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd HH','en','UTC'), ':00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
		case MONTH:
			return "PARSEDATETIME(CONCAT(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM','en','UTC'), '-01 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
		case YEAR:
			return "PARSEDATETIME(CONCAT(FORMATDATETIME(" + inputDateExpression + ", 'yyyy','en','UTC'), '-01-01 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
		case MINUTE:
			return "PARSEDATETIME(CONCAT(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd HH:mm','en','UTC'), ':00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
		case SECOND:
			return "PARSEDATETIME(FORMATDATETIME(" + inputDateExpression + ", 'yyyy-MM-dd HH:mm:ss','en','UTC'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
		case WEEK:
			// Truncation by weeks is emulated with ISO_DAY_OF_WEEK
			// (ISO_DAY_OF_WEEK returns a number from 1 (monday) to 7 (sunday))

			// (DATEADD is used for DATEONLY values since TIMESTAMPADD does not handle them)
			String firstDayOfWeek = (isDateOnly ? "DATEADD" : "TIMESTAMPADD") + "(DAY, 1 - ISO_DAY_OF_WEEK(" + inputDateExpression + "), " + inputDateExpression + ")";
			return temporalTrunc(firstDayOfWeek, DateRounding.DAY, isDateOnly); // Truncate to first day
		case QUARTER:
			// DECODE maps each month to the first month of its quarter, so '05' becomes '04' and
			// '12' becomes '10'. That month string is rebuilt into the first day of the quarter at
			// midnight UTC.
			return "PARSEDATETIME(CONCAT(FORMATDATETIME(" + inputDateExpression + ", 'yyyy','en','UTC'), '-', DECODE(FORMATDATETIME("+ inputDateExpression + ", 'MM','en','UTC'),'01','01','02','01','03','01','04','04','05','04','06','04','07','07','08','07','09','07','10','10','11','10','12','10'), '-01 00:00:00'), 'yyyy-MM-dd HH:mm:ss','en','UTC')";
		default:
			// WEEK recursion ends here only if a rounding mode is missing from the cases above.
			throw new SQLGenerationException("Rounding mode not implemented for H2:" + rounding);
		}
	}
	
	
	@Override
	public String datePartExpression(String inputDateExpression, DatePart part) {
		// Only DATE values are time-zone aware, so only this entry point converts the input to UTC
		// before extracting a field.
		return temporalPartExpression(inputDateExpression, part, true);
	}
	
	@Override
	public String dateonlyPartExpression(String inputDateExpression, DatePart part) {
		return temporalPartExpression(inputDateExpression, part, false);
	}
	
	@Override
	public String datetimenotzPartExpression(String inputDateExpression, DatePart part) {
		return temporalPartExpression(inputDateExpression, part, false);
	}

	private String temporalPartExpression(String inputDateExpression, DatePart part, boolean isTzAware) {
		// Converting to UTC first makes fields such as HOUR and DAY_OF_MONTH read as UTC
		// wall-clock values.
		String inputDateExpressionAtUTCIfNeeded = isTzAware ? "(" + inputDateExpression + ") AT TIME ZONE 'UTC'" : inputDateExpression;	
		switch (part) {
		case DAY_OF_MONTH:
			return "DAY_OF_MONTH(" + inputDateExpressionAtUTCIfNeeded + ")";
		case HOUR_OF_DAY:
			return "HOUR(" + inputDateExpressionAtUTCIfNeeded + ")";
		case MINUTE_OF_HOUR:
			return "MINUTE(" + inputDateExpressionAtUTCIfNeeded + ")";
		case SECOND_OF_MINUTE:
			return "SECOND(" + inputDateExpressionAtUTCIfNeeded + ")";
		case MILLISECOND_OF_SECOND:
			return "EXTRACT(MILLISECOND FROM " + inputDateExpressionAtUTCIfNeeded + ")";
		case MONTH_OF_YEAR:
			return "MONTH(" + inputDateExpressionAtUTCIfNeeded + ")";
		case WEEK_OF_YEAR:
			return "ISO_WEEK(" + inputDateExpressionAtUTCIfNeeded + ")";
		case QUARTER_OF_YEAR:
			return "QUARTER(" + inputDateExpressionAtUTCIfNeeded + ")";
		case YEAR:
			return "YEAR(" + inputDateExpressionAtUTCIfNeeded + ")";
		case DAY_OF_WEEK:
			// ISO numbering is used, so Monday is 1 and Sunday is 7. WEEK_OF_YEAR above uses ISO
			// weeks to match.
			return "ISO_DAY_OF_WEEK(" + inputDateExpressionAtUTCIfNeeded + ")";
		case SECOND_FROM_EPOCH:
			// Epoch seconds are taken from the unconverted expression, because an instant's offset
			// from the epoch does not depend on the zone.
			return "EXTRACT(EPOCH FROM " + inputDateExpression + ")";
		case MILLIS_FROM_EPOCH:
			/*
			 * H2 : can't directly extract this value but let's leave it to the user to
			 * cast to double/bigint
			 */
			return "(" + datePartExpression(inputDateExpression, DatePart.SECOND_FROM_EPOCH) + " * 1000 + "
					+ datePartExpression(inputDateExpression, DatePart.MILLISECOND_OF_SECOND) + ")";
		default:
			throw new NotImplementedException(String.format("Date part '%s' is not supported on H2", part));
		}
	}
	
	@Override
	public String quoteDate(String str) {
		return super.quoteDate(str);
	}

	@Override
	public String quoteDateOnly(String str) {
		// The literal is quoted as a string and cast, so abc becomes CAST('abc' AS DATE).
		return "CAST(" + quoteString(str) + " AS DATE)";
	}
	
	@Override
	public String quoteDatetimeNoTz(String str) {
		return "CAST(" + quoteString(str) + " AS TIMESTAMP)";
	}	
	
	@Override
	public QuotedPortionFinderFactory[] getSemicolonExclusionPortionFinders() {
		// These finders mark comments and quoted regions so that semicolons inside them are not
		// taken as statement separators. The "NoEscape" quoted finders treat a doubled quote
		// rather than a backslash as the escape.
		return new QuotedPortionFinderFactory[] { SingleLineCommentFinder.META, MultiLineCommentFinder.META,
				SingleQuotedNoEscapeFinder.META, DoubleQuotedNoEscapeFinder.META };
	}

	@Override
	public int getIdentifiersMaxLength() {
		return -1;
	}

	@Override
	public boolean supportsInDatabaseCharts() {
		return true;
	}
	
	@Override
	public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
		Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
		// CONCAT and CONCAT_DISTINCT entries are added or replaced in the map returned by the
		// superclass, and that same map is returned.
		abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true));
		abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true));
		return abilities;
	}

	@Override
	public String toDateFormatPart(FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
		if (forParsing) {
			// Parsing patterns: the week-year letter x becomes Y, so "xxxx" gives "YYYY", and a
			// numeric day-of-week becomes F. Other parts pass through unchanged.
			if (part.type == FormatPatternPartType.WEEKYEAR) {
				return part.text.replace('x', 'Y');
			} else if (part.type == FormatPatternPartType.DAYOFWEEK && part.numeric) {
				return "F";
			} else {
				return part.text;
			}
		} else {
			if (part.type == FormatPatternPartType.TEXT) {
				// matches() requires the whole text to be exactly one letter, digit or double
				// quote. Such a text part, for example "T", is wrapped as 'T' so it is output
				// literally, while longer or other text, such as "-", is kept as it is.
				Pattern toEscape = Pattern.compile("[a-zA-Z0-9\"]");
				if (toEscape.matcher(part.text).matches()) {
					return "'" + part.text.replace("'", "''") + "'";
				} else {
					return part.text;
				}
			} else {
				return part.text;
			}
		}
	}
	
	@Override
	public String getId() {
		return "H2V2";
	}
}
