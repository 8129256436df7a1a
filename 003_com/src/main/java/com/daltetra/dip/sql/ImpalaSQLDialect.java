/*
 * Generates Impala-specific SQL on top of the Hive-like dialect by overriding operators, date
 * parsing and formatting, truncation, month differences and capability flags. initOperators first
 * builds the parent's operator table, then removes two operators and registers replacements whose
 * apply methods turn argument expressions into SQL text; the comparison replacements spell out how
 * NULL is handled. Date patterns are handled in two layers: canFormatDate and canFormatDatePart
 * report whether a pattern can be expressed, while toDateFormatPart maps each part to an Impala
 * pattern token and throws for parts it cannot map. Result-set metadata is read by executing a
 * LIMIT 0 wrapped query under an abort hook. A materialized writer builds the create,
 * overwrite-copy and drop statements that stage data through a temporary table.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.DKUDateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;

/**
 * Each override below adjusts generation inherited from the Hive-like dialect, and all operator
 * changes are made in initOperators.
 */
public class ImpalaSQLDialect extends HiveLikeSQLDialect {

	/**
	 * Returns true for every query, because the metadata is read by actually executing the
	 * statement in getResultSetMetadataOnPreparedStatement.
	 */
	@Override
	public boolean supportsResultSetMetadataOnPreparedStatement(String query) {
		return true;
	}

	/**
	 * Wraps the query as a subquery with LIMIT 0, so running it yields the column layout and no
	 * rows. For example, SELECT a FROM t becomes SELECT * FROM (\nSELECT a FROM t\n) _subquery_
	 * LIMIT 0. The newlines stop a trailing line comment in the query from swallowing the closing
	 * bracket.
	 */
	@Override
	public String alterQueryForResultSetMetadataOnPreparedStatement(String query) {
		return "SELECT * FROM (\n" + query + "\n) _subquery_ LIMIT 0";
	}

	/**
	 * Executes the statement and returns its result-set metadata, or null when execute reports
	 * that there is no result set.
	 */
	@Override
	public ResultSetMetaData getResultSetMetadataOnPreparedStatement(final PreparedStatement stmt) throws Exception {
		// An abort hook is pushed for as long as the statement runs, so aborting the surrounding
		// future cancels the statement. Try-with-resources closes the hook on every exit path,
		// including exceptions.
		try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
			@Override
			public void run() {
				try {
					// A SQLException from cancel is ignored so that the abort callback does not
					// throw it.
					stmt.cancel();
				} catch (SQLException e) {
				}
			}
		})) {
			// Under JDBC, execute returns false when the first result is an update count or there
			// is no result at all. In that case there is no metadata to read.
			if (!stmt.execute()) {
				return null;
			}
			return stmt.getResultSet().getMetaData();
		}
	}

	/**
	 * Turns a date string into a timestamp literal: 2021-03-04 becomes CAST(<quoted '2021-03-04'>
	 * AS TIMESTAMP). Escaping is left to quoteString.
	 */
	@Override
	public String quoteDate(String str) {
		return "CAST(" + quoteString(str) + " AS TIMESTAMP)";
	}

	@Override
	public void initOperators() {
		// The parent's operator table is built first, so every removal and registration below
		// adjusts it instead of being replaced by it.
		super.initOperators();

		// MD5 and REGEXP_SUBSTR are taken out of the inherited set, so expressions that use them
		// get no translation from this dialect.
		removeOperator(QueryUtils.OperatorType.MD5);
		removeOperator(QueryUtils.OperatorType.REGEXP_SUBSTR);

		// Every non-string argument is wrapped in CAST(... AS STRING) before concatenation. For
		// example, the arguments name and 3 give CONCAT (name,  CAST( 3 AS STRING)).
		addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.CONCAT, "CONCAT", QueryUtils.Arity.NARY) {
			@Override
			public String apply(QueryAst.Expr[] args) {
				validateNumberOfParameters(args);
				StringBuilder sb = new StringBuilder("CONCAT (");
				for (int i = 0; i < args.length; i++) {
					if (i > 0) {
						sb.append(", ");
					}

					String value = toSQLNoBrackets(args[i]);
					// isStringType is checked for each argument, and string arguments pass through
					// unchanged.
					if (isStringType(args[i])) {
						sb.append(value);
					} else {
						sb.append(" CAST( ").append(value).append(" AS STRING)");
					}

				}
				return sb.append(")").toString();
			}
		});

		// The operator is declared ternary, but only two arguments are required and the third is
		// not read. The second argument must be a constant expression holding the separator; any
		// other expression makes the cast below throw ClassCastException.
		addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.AGG_CONCAT, "group_concat",
				QueryUtils.Arity.TERNARY) {
			@Override
			public String apply(QueryAst.Expr[] args) {
				validateMinNumberOfParameters(args, 2);
				String column = toSQLNoBrackets(args[0]);
				QueryAst.ConstExpr separatorExpr = (QueryAst.ConstExpr) args[1];

				// A constant whose value is not a String also makes this cast throw.
				String separator = (String) separatorExpr.value;

				if (separator == null) {
					// if separator==null, return string of a concatenation of
					// the values into a single string of variable length
					// with no separator between elements
					return "group_concat(CAST(" + column + " AS string), '')";
				} else {
					// The separator is rendered from the constant expression itself, so its
					// quoting comes from the dialect's constant rendering. For example, ',' gives
					// group_concat(CAST(col AS string), <rendered ','>).
					return "group_concat(CAST(" + column + " AS string), " + toSQLNoBrackets(separatorExpr) + ")";
				}
			}
		});

		addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PERCENTILE_APPROX_AGG,
				QueryUtils.Arity.BINARY) {
			@Override
			public String apply(QueryAst.Expr[] args) {
				validateNumberOfParameters(args);
				String column = toSQLNoBrackets(args[0]);
				// The percentile is read from a parameter expression as a Double, and the
				// comparison with 0.5 below is exact. So 0.5 gives appx_median(col), while 0.9
				// gives percentile_approx(col,0.9).
				double percentile = getParamAs(args[1], Double.class);

				// Impala implements approximate calculation of median with a
				// different function than percentile_approx.
				if (percentile == 0.5) {
					return "appx_median(" + column + ")";
				} else {
					return "percentile_approx(" + column + "," + percentile + ")";
				}
			}
		});

		// Emitted as REGEXP_LIKE(input, regex). Both arguments are rendered without extra brackets
		// because they sit inside the function's own parentheses.
		addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEX_LIKE, QueryUtils.Arity.BINARY) {
			@Override
			public String apply(QueryAst.Expr[] args) {
				validateNumberOfParameters(args);
				String input = toSQLNoBrackets(args[0]);
				String regex = toSQLNoBrackets(args[1]);
				return "REGEXP_LIKE(" + input + ", " + regex + ")";
			}
		});

		// Parses a string into a date or timestamp. The arguments are read as follows: 0 is the
		// input, 1 the target Type, 2 the Joda-style pattern, and 4 an optional timezone id that
		// defaults to UTC.
		addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.PARSE, QueryUtils.Arity.NARY) {
			@Override
			public String apply(QueryAst.Expr[] args) {
				validateMinNumberOfParameters(args, 2);
				String input = toSQLNoBrackets(args[0]);
				// An input whose known type is not STRING is cast to STRING first. When outputType
				// is null, the input is passed through as it is.
				if (args[0].outputType != null && args[0].outputType.dssType != Type.STRING) {
					input = "CAST(" + input + " AS STRING)";
				}
				Type requestedType = getParamAs(args[1], Type.class);
				if (requestedType.isTemporal()) {
					// Temporal targets also need the pattern argument, so at least three arguments
					// are required.
					validateMinNumberOfParameters(args, 3);

					String jodaFormat = getParamAs(args[2], String.class);
                    String timezoneId = args.length > 4 ? getParamAs(args[4], String.class) : "UTC";
                    // Passing true selects the parsing variant of the pattern conversion, which
                    // accepts full month names that formatting rejects.
                    String sqlFormat = toDateFormat(jodaFormat, true);

                    // DATEONLY casts the parsed timestamp to DATE, and DATETIMENOTZ keeps it
                    // unchanged; both ignore the timezone argument.
                    if (requestedType == Type.DATEONLY) {
						return "CAST(TO_TIMESTAMP(" + input + "," + ImpalaSQLDialect.this.quoteString(sqlFormat) + ") AS DATE)";
					} else if (requestedType == Type.DATETIMENOTZ) {
						return "TO_TIMESTAMP(" + input + "," + ImpalaSQLDialect.this.quoteString(sqlFormat) + ")";
					} else {
                        // Interpret the parsed value in the given timezone and convert it to UTC
                        String converted = "TO_TIMESTAMP(" + input + "," + ImpalaSQLDialect.this.quoteString(sqlFormat) + ")";
                        // Other temporal types treat the parsed wall-clock value as local to
                        // timezoneId. With 'Europe/Paris' the result is
                        // TO_UTC_TIMESTAMP(TO_TIMESTAMP(x,<pattern>), <quoted 'Europe/Paris'>),
                        // while UTC returns the parsed value with no conversion.
                        if (StringUtils.equals("UTC", timezoneId)) {
                            return converted;
                        }
						return "TO_UTC_TIMESTAMP(" + converted + ", " + ImpalaSQLDialect.this.quoteString(timezoneId) + ")";
					}
                }
				// Non-temporal target types end here with NotImplementedException.
				throw new NotImplementedException("parse as not date");
			}
		});

		// Only temporal targets are handled. They produce exactly the SQL of the registered PARSE
		// operator, looked up when apply runs, so a failed parse behaves however PARSE's SQL does.
		addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.TRY_PARSE, QueryUtils.Arity.NARY) {
			@Override
			public String apply(QueryAst.Expr[] args) {
				validateMinNumberOfParameters(args, 2);
				Type requestedType = getParamAs(args[1], Type.class);
				if (requestedType.isTemporal()) {
					return getOperator(QueryUtils.OperatorType.PARSE).apply(args);
				}
				throw new NotImplementedException("parse as not date");
			}
		});

		// Formats a date value as a string, using the same argument layout as PARSE: 0 is the
		// input, 1 the Type, 2 the pattern, and 4 an optional timezone that defaults to UTC.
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
					// Passing false selects the formatting variant of the pattern conversion,
					// under which a full month name makes toDateFormatPart throw
					// IllegalArgumentException.
					String sqlFormat = toDateFormat(jodaFormat, false);

					if (requestedType.isTimestamp()) {
						// Timestamp inputs are shifted from UTC into the requested zone before
						// formatting, and a blank or UTC zone leaves the input untouched. For
						// example, 'America/New_York' gives FROM_TIMESTAMP(FROM_UTC_TIMESTAMP(x,
						// <quoted zone>),<pattern>).
						if (StringUtils.isNotBlank(timezoneId) && !StringUtils.equals("UTC", timezoneId)) {
							input = "FROM_UTC_TIMESTAMP(" + input + ", " + ImpalaSQLDialect.this.quoteString(timezoneId) + ")";
						}
					}
					return "FROM_TIMESTAMP(" + input + "," + ImpalaSQLDialect.this.quoteString(sqlFormat) + ")";
				}
				throw new NotImplementedException("parse as not date");
			}
		});

		// Comparisons explicitly handle the cases where one or both operands
		// are NULL
		addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.NE, null, QueryUtils.Arity.BINARY,
				GenericSQLDialect.SQLPriority.OR.priority) {
			// NE treats NULL as a comparable value. Two columns give a != b AND a IS NOT NULL AND
			// b IS NOT NULL OR a IS NULL AND b IS NOT NULL OR a IS NOT NULL AND b IS NULL, so
			// exactly one NULL counts as different. A column against a constant gives x != 3 AND x
			// IS NOT NULL OR x IS NULL, and two constants give the bare comparison.
			@Override
			public String apply(QueryAst.Expr[] args) {
				boolean aIsConst = args[0] instanceof QueryAst.ConstExpr;
				boolean bIsConst = args[1] instanceof QueryAst.ConstExpr;
				// Each operand is rendered twice, bracketed once for the comparison's precedence
				// and once for IS NULL's, because it appears in both positions.
				String a1 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.EQ.priority);
				String b1 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.ISNULL.priority);
				String baseComparison = a1 + " != " + b1;
				String ret = baseComparison;
				String bothNotNull = null;
				// Which null checks are added depends on which sides are constants; a ConstExpr
				// side is never null-checked.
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
					// The result's top-level connective is OR, which matches the OR priority this
					// operator is registered with, so enclosing expressions can bracket it
					// correctly.
					ret += " OR " + oneIsNull;
				}
				return ret;
			}
		});

		addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.GT, null, QueryUtils.Arity.BINARY,
				GenericSQLDialect.SQLPriority.AND.priority) {
			// GT, LT, GE and LE add only the not-null guard, so a NULL column operand makes the
			// result false instead of NULL. For example, x > 3 becomes x > 3 AND x IS NOT NULL.
			// Their output is an AND chain, which is why they are registered at AND priority.
			@Override
			public String apply(QueryAst.Expr[] args) {
				boolean aIsConst = args[0] instanceof QueryAst.ConstExpr;
				boolean bIsConst = args[1] instanceof QueryAst.ConstExpr;
				String a1 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.EQ.priority);
				String b1 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.ISNULL.priority);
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

		addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.LT, null, QueryUtils.Arity.BINARY,
				GenericSQLDialect.SQLPriority.AND.priority) {
			// Built the same way as GT, but with <.
			@Override
			public String apply(QueryAst.Expr[] args) {
				boolean aIsConst = args[0] instanceof QueryAst.ConstExpr;
				boolean bIsConst = args[1] instanceof QueryAst.ConstExpr;
				String a1 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.EQ.priority);
				String b1 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.ISNULL.priority);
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

		addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.GE, null, QueryUtils.Arity.BINARY,
				GenericSQLDialect.SQLPriority.AND.priority) {
			// Built the same way as GT, but with >=.
			@Override
			public String apply(QueryAst.Expr[] args) {
				boolean aIsConst = args[0] instanceof QueryAst.ConstExpr;
				boolean bIsConst = args[1] instanceof QueryAst.ConstExpr;
				String a1 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.EQ.priority);
				String b1 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.ISNULL.priority);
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

		addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.LE, null, QueryUtils.Arity.BINARY,
				GenericSQLDialect.SQLPriority.AND.priority) {
			// Built the same way as GT, but with <=.
			@Override
			public String apply(QueryAst.Expr[] args) {
				boolean aIsConst = args[0] instanceof QueryAst.ConstExpr;
				boolean bIsConst = args[1] instanceof QueryAst.ConstExpr;
				String a1 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.EQ.priority);
				String b1 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.ISNULL.priority);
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

		addOperator(new QueryUtils.Operator(this, QueryUtils.OperatorType.EQ, "=", QueryUtils.Arity.BINARY,
				GenericSQLDialect.SQLPriority.OR.priority) {
			// EQ matches NULL to NULL when both sides are columns: a = b AND a IS NOT NULL AND b
			// IS NOT NULL OR a IS NULL AND b IS NULL. With a constant side only the not-null guard
			// is added, so x = 3 is false when x is NULL.
			@Override
			public String apply(QueryAst.Expr[] args) {
				boolean aIsConst = args[0] instanceof QueryAst.ConstExpr;
				boolean bIsConst = args[1] instanceof QueryAst.ConstExpr;
				String a1 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.EQ.priority);
				String b1 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.EQ.priority);
				String a2 = toSQLWithBracketsIfNeeded(args[0], GenericSQLDialect.SQLPriority.ISNULL.priority);
				String b2 = toSQLWithBracketsIfNeeded(args[1], GenericSQLDialect.SQLPriority.ISNULL.priority);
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
				// The both-null branch exists only for two non-constant operands; in every other
				// case the result has no top-level OR.
				if (!aIsConst && !bIsConst) {
					bothNull = a2 + " IS NULL AND " + b2 + " IS NULL";
				}
				if (bothNull != null) {
					ret += " OR " + bothNull;
				}
				return ret;
			}

		});

		// These map directly onto functions of the same name, each taking one argument except
		// ATAN2, which takes two.
		addGenericFunction(QueryUtils.OperatorType.COSH, "COSH", QueryUtils.Arity.UNARY);
		addGenericFunction(QueryUtils.OperatorType.SINH, "SINH", QueryUtils.Arity.UNARY);
		addGenericFunction(QueryUtils.OperatorType.TANH, "TANH", QueryUtils.Arity.UNARY);

		addGenericFunction(QueryUtils.OperatorType.DEGREES, "DEGREES", QueryUtils.Arity.UNARY);
		addGenericFunction(QueryUtils.OperatorType.RADIANS, "RADIANS", QueryUtils.Arity.UNARY);
		addGenericFunction(QueryUtils.OperatorType.ATAN2, "ATAN2", QueryUtils.Arity.BINARY);
	}

	@Override
	public int getIdentifiersMaxLength() {
		// Identifiers in this dialect are capped at 128 characters.
		return 128;
	}

	@Override
    public boolean supportsInDatabaseCharts() {
		return true;
	}

	@Override
	public boolean supportsNullsOrdering() {
		return true;
	}

	/**
	 * Standard deviation is not offered as an analytical (window) function in this dialect.
	 */
	@Override
    public boolean canStddevAsAnalyticalFunctions() {
		return false;
	}

	/**
	 * Starts from the parent's map and overrides CONCAT and MODE so that both are marked as unable
	 * to run as window functions.
	 */
	@Override
	public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
		Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
		abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
		abilities.put(SQLAggregateType.MODE, new SQLAggregateAbility(true, true, true, true).canWindow(false));
		return abilities;
	}

	/**
	 * Capture groups are referenced in backslash form, so group 2 becomes \2.
	 */
	@Override
	public String captureGroup(int group) {
		return "\\" + group;
	}

	/**
	 * Counts whole months between two dates. It starts from the calendar-month difference built
	 * from the year and month-of-year parts, then corrects it by one when the later date has not
	 * yet reached the earlier date's day and time within the month.
	 */
	@Override
	protected String monthDiffExpression(String start, String end) {
		String yyyyMMDiff = datePartDiffExpression(start, end, DatePart.YEAR) + " * 12 + "
				+ datePartDiffExpression(start, end, DatePart.MONTH_OF_YEAR);
		// Clipping keeps only the day of month and the time, pinned to January 2000, so the two
		// strings compare as text by day and then by time. A start on the 31st at 10:00:00 and an
		// end on the 1st at 09:00:00 give '2000-01-01 09:00:00' < '2000-01-31 10:00:00'.
		String clippedStart = "concat('2000-01-', from_unixtime("
				+ datePartExpression(start, DatePart.SECOND_FROM_EPOCH) + ", 'dd HH:mm:ss'))";
		String clippedEnd = "concat('2000-01-', from_unixtime(" + datePartExpression(end, DatePart.SECOND_FROM_EPOCH)
				+ ", 'dd HH:mm:ss'))";
		// When end is after start and its clipped part is smaller, -1 is added because the last
		// month is incomplete. When end is before start, the mirrored check adds 1, and equal
		// clipped parts add 0.
		return "(" + yyyyMMDiff + ") + (CASE WHEN " + end + " > " + start + " THEN CASE WHEN " + clippedEnd + " < "
				+ clippedStart + " THEN -1 ELSE 0 END ELSE CASE WHEN " + clippedEnd + " > " + clippedStart
				+ " THEN 1 ELSE 0 END END)";
	}

	/**
	 * Truncates a date expression to the requested unit. Most units map onto DATE_TRUNC with the
	 * enum name as the unit, so MONTH gives DATE_TRUNC('MONTH', d).
	 */
	@Override
	protected String temporalTrunc(String inputDateExpression, DateRounding rounding, boolean isDateOnly) {
		temporalPartExpression(inputDateExpression, DatePart.SECOND_FROM_EPOCH);
		switch (rounding) {
		case YEAR:
		case MONTH:
		case DAY:
		case HOUR:
		case MINUTE:
		case SECOND:
		case WEEK:
			return "DATE_TRUNC('" + rounding.name() + "', " + inputDateExpression + ")";
		case QUARTER:
            // A quarter start is built as a string: the year, the zero-padded first month of the
            // quarter, then day 01 at midnight UTC. That string is parsed back with TO_TIMESTAMP.
            String yearPartStr = "CAST(" + temporalPartExpression(inputDateExpression, DatePart.YEAR) + " AS " + typeNameForCastAsString() + ")";
            // For month 5, CEIL(5/3) is 2, and (2-1)*3+1 gives 4. Months 1 to 3 give 1, and months
            // 10 to 12 give 10.
            String truncatedMonthNumber = "(CEIL(" + temporalPartExpression(inputDateExpression, DatePart.MONTH_OF_YEAR) + "/3)-1)*3+1";
            // Months below 10 get a '0' prefix so the string matches MM in the pattern, as in
            // 2021-04-01 00:00:00 Z.
            String monthZeroPrefix = "CASE WHEN (" + truncatedMonthNumber + " < 10) THEN '0' ELSE '' END";
            String truncatedMonthStr = "CAST(" + truncatedMonthNumber + " AS " + typeNameForCastAsString() + ")";
            String concatenated = "CONCAT(" + yearPartStr + ",'-'," + monthZeroPrefix + "," + truncatedMonthStr + ",'-01 00:00:00 Z')";
            return "TO_TIMESTAMP(" + concatenated + ", 'yyyy-MM-dd HH:mm:ss Z')";
		default:
			// Every other rounding value raises UnsupportedOperation.
			throw new UnsupportedOperation("Date truncation is not implemented for '" + rounding + "'");
		}
	}

    /**
     * Converts one parsed Joda pattern part into an Impala pattern token. Parts with no Impala
     * token throw IllegalArgumentException; canFormatDatePart reports the same cases ahead of time
     * as capability failures.
     */
    @Override
    public String toDateFormatPart(DKUDateUtils.FormatPatternPart part, boolean forParsing, boolean hasIsoDatePart) {
        switch (part.type) {
            case YEAR:
            // Years keep only two widths: yy when shortened, otherwise yyyy, whatever the original
            // letter count.
            case YEAROFERA: return part.shortened ? "yy" : "yyyy";
            case WEEK:
            case WEEKYEAR:
                throw new IllegalArgumentException("Formatting to week is not available");
            case MONTH:
                // Month width follows the source: numeric M stays M, numeric MM stays MM, and a
                // shortened text month becomes MMM. A full month name becomes MMMM only when
                // parsing.
                if (part.numeric && part.text.length() == 1) {
                    return "M";
                } else if (part.numeric && part.text.length() == 2) {
                    return "MM";
                } else if (part.shortened) {
                    return "MMM";
                } else {
                    if(forParsing) {
                    	return "MMMM";
                    } else {
                    	throw new IllegalArgumentException("Formatting to full month name is not available");
                    }
                }
            case DAY:
            	// Day, hour, minute and second keep one letter only when the source token has a
            	// single letter; any longer width collapses to two letters, so ddd becomes dd.
            	if(part.text.length() == 1) return "d";
                return "dd";
            case DAYOFYEAR:
                throw new IllegalArgumentException("Formatting to day of year is not available");
            case DAYOFWEEK:
                throw new IllegalArgumentException("Formatting to day of week is not available");
            case HOUR:
            	if(part.text.length()==1) {
                    return "H";
                } else {
                	return "HH";
                }
            case HALFDAY:
            case HOUROFHALFDAY:
                throw new IllegalArgumentException("Formatting to halfday hour is not available");
            case MINUTE:
            	if(part.text.length()==1) {
            		return "m";
            	} else {
            		return "mm";
            	}
            case SECOND:
            	if(part.text.length()==1) {
                    return "s";
                } else {
                	return "ss";
                }
            // Milliseconds always become SSS, whatever the source width.
            case MILLISECOND: return "SSS";
            case TIMEZONE: throw new IllegalArgumentException("No timezone in impala formats");
            // Literal text passes through unchanged, and so does any part type not listed above.
            case TEXT: return part.text;
            default:
                return part.text;
        }
    }

	/**
	 * Reports each part that Impala patterns cannot express as a capability result instead of
	 * throwing. The first matching check decides the message.
	 */
	@Override
    public SQLCapability canFormatDatePart(DKUDateUtils.FormatPatternPart part, boolean forParsing) {
	    if (part.type == DKUDateUtils.FormatPatternPartType.TIMEZONE) return SQLCapability.nok("Impala date formatting does not support timezones");
	    if (part.type == DKUDateUtils.FormatPatternPartType.HALFDAY) return SQLCapability.nok("Impala date formatting does not support AM/PM");
	    if (part.type == DKUDateUtils.FormatPatternPartType.HOUROFHALFDAY) return SQLCapability.nok("Impala date formatting does not support AM/PM hour");
	    if (part.type == DKUDateUtils.FormatPatternPartType.CLOCKHOUR || part.type == DKUDateUtils.FormatPatternPartType.CLOCKHOUROFHALFDAY) return SQLCapability.nok("Impala date formatting does not support clock hour");
	    if (part.type == DKUDateUtils.FormatPatternPartType.DAYOFYEAR) return SQLCapability.nok("Impala date formatting does not support day of year");
	    if (part.type == DKUDateUtils.FormatPatternPartType.DAYOFWEEK) return SQLCapability.nok("Impala date formatting does not support day of week");
	    if (part.type == DKUDateUtils.FormatPatternPartType.WEEK || part.type == DKUDateUtils.FormatPatternPartType.WEEKYEAR) return SQLCapability.nok("Impala date formatting does not support week and week-year");
		// Full month names are rejected only for formatting; parsing accepts them, which matches
		// toDateFormatPart's MMMM branch.
		if (!forParsing && part.type == DKUDateUtils.FormatPatternPartType.MONTH && !part.numeric && !part.shortened) return SQLCapability.nok("Impala cannot format to full month name");
        return SQLCapability.ok();
    }

    /**
     * Checks a whole pattern. The first part that fails canFormatDatePart is returned as it is,
     * and when parsing, the parts must also pin down a single day.
     */
    @Override
    public SQLCapability canFormatDate(String jodaFormat, boolean forParsing) {
        final DKUDateUtils.FormatPattern jodaPattern = DKUDateUtils.parsePattern(jodaFormat, forParsing);
        for (final DKUDateUtils.FormatPatternPart part : jodaPattern) {
            final SQLCapability capability = canFormatDatePart(part, forParsing);
            if (!capability.capable) return capability;
        }
        // So far so easy, we now have to check that the format contains enough part to define the day unambiguously
        if (forParsing) {
            // Having the day of week, week and week-year allows to define a day
            if (jodaPattern.hasAll(new DKUDateUtils.FormatPatternPartType[]{DKUDateUtils.FormatPatternPartType.WEEK,
                    DKUDateUtils.FormatPatternPartType.DAYOFWEEK, DKUDateUtils.FormatPatternPartType.WEEKYEAR})) return SQLCapability.ok();
            // doy, and day,month,year also allow to define a day
            if (jodaPattern.hasAll(new DKUDateUtils.FormatPatternPartType[]{DKUDateUtils.FormatPatternPartType.DAY,
                    DKUDateUtils.FormatPatternPartType.MONTH})
                    && jodaPattern.hasAny(new DKUDateUtils.FormatPatternPartType[]{DKUDateUtils.FormatPatternPartType.YEAR,
                    DKUDateUtils.FormatPatternPartType.YEAROFERA})) return SQLCapability.ok();
            // A day of year together with a year also identifies a day. For example, yyyy-MM-dd
            // already passed the day, month and year check above, while MM-dd fails every check
            // and gets the nok message.
            if (jodaPattern.hasAll(new DKUDateUtils.FormatPatternPartType[]{DKUDateUtils.FormatPatternPartType.DAYOFYEAR})
                    && jodaPattern.hasAny(new DKUDateUtils.FormatPatternPartType[]{DKUDateUtils.FormatPatternPartType.YEAR,
                    DKUDateUtils.FormatPatternPartType.YEAROFERA})) return SQLCapability.ok();
            // No combination matched, the format does not uniquely define the day
            return SQLCapability.nok("Format doesn't define the day unambiguously. One of {dayOfWeek, week, weekYear}, {day, month, year} or {dayOfYear, year} is needed");
        } else {
            // Formatting needs no completeness check, because any combination of accepted parts
            // can be rendered.
            return SQLCapability.ok();
        }
    }

	/**
	 * Casts the parent's truncation result from DOUBLE to BIGINT, so truncated values come back as
	 * integers.
	 */
	@Override
	protected String trunc(String x) {
		return cast(super.trunc(x), Type.DOUBLE, Type.BIGINT, -1);
	}
	
	@Override
	public String getId() {
		// Identifier string for this dialect.
		return "Impala";
	}

    /**
     * Supplies the statements that stage rows in a temporary table and copy them into the target:
     * create the empty temp table, copy with INSERT OVERWRITE, then drop the temp table.
     */
    @Override
    public MaterializedTemporaryTableWriter getMaterializedTemporaryTableWriter() {
		return new MaterializedTemporaryTableWriter() {

			@Override
			public String generateCreateTemp(UpsertSpec spec) {
				// Partition dimension columns are left out of the temp table. For example, target
				// columns a, b and day, partitioned by day, give SELECT with a and b in quoted
				// form.
				List<String> cols = new ArrayList<>();
				List<String> partitioningCols = new ArrayList<>();
		        PartitioningScheme scheme = spec.targetDataset.getPartitioningSchema();
		        if (scheme != null)
		        	partitioningCols.addAll(scheme.getDimensionNames());

	            for (SchemaColumn sc : spec.targetDataset.getSchema().getColumns()) {
		        	if(!partitioningCols.contains(sc.getName())) {
		        		cols.add(sc.getName());
		        	}
		        }

				// CREATE TABLE AS SELECT with LIMIT 0 copies the selected columns' names and types
				// from the target without copying any rows.
				return String.format("CREATE TABLE %s AS SELECT %s FROM %s LIMIT 0",
						getQuotedTableFullName(spec.temp),
						cols.stream().map(c -> quoteIdentifier(c)).collect(Collectors.joining(", ")),
						getQuotedTableFullName(spec.target));
			}

			// Produces no truncate statement; the copy's INSERT OVERWRITE replaces the target's
			// contents, or the named partition's, by itself.
			@Override
			public String generateTruncateReal(UpsertSpec spec, PartitioningScheme scheme) {
				return null;
			}

			@Override
			public String generateCopy(UpsertSpec spec) {
		        PartitioningScheme scheme = spec.targetDataset.getPartitioningSchema();
		        // Unpartitioned targets, with no scheme or a scheme that reports not partitioned,
		        // copy every temp column by position with SELECT *.
		        if (scheme == null || !scheme.isPartitioned()) {
		            return String.format("INSERT OVERWRITE %s SELECT * FROM %s",
		            		getQuotedTableFullName(spec.target),
		                    getQuotedTableFullName(spec.temp));
		        } else {
					List<String> cols = new ArrayList<>();
					List<String> partitionClauses = new ArrayList<>();

					// Each dimension becomes a static partition clause whose value is the literal
					// '$DKU_DST_' followed by the raw dimension name. For example, day gives
					// <quoted day>='$DKU_DST_day'.
					for (String c : scheme.getDimensionNames()) {
						partitionClauses.add(String.format("%s='$DKU_DST_%s'", quoteIdentifier(c), c));
					}
		            // Non-dimension columns are listed in target schema order, the same order
		            // generateCreateTemp used, so they line up with the temp table's columns.
		            for (SchemaColumn sc : spec.targetDataset.getSchema().getColumns()) {
			        	if(!scheme.getDimensionNames().contains(sc.getName())) {
			        		cols.add(quoteIdentifier(sc.getName()));
			        	}
			        }
					return String.format("INSERT OVERWRITE %s PARTITION (%s) SELECT %s FROM %s",
							getQuotedTableFullName(spec.target),
							partitionClauses.stream().collect(Collectors.joining(", ")),
							cols.stream().collect(Collectors.joining(", ")),
		                    getQuotedTableFullName(spec.temp));
		        }
			}

			@Override
			public String generateDropTemp(UpsertSpec spec) {
				// IF EXISTS keeps the drop from failing when the temp table is absent.
				return String.format("DROP TABLE IF EXISTS %s", getQuotedTableFullName(spec.temp));
			}

		};
    }

}
