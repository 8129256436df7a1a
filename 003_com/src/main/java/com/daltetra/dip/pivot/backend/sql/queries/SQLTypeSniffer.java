/*
 * Derives, for each column of a table's JDBC result metadata, an expression type and the value
 * rewrites needed to read that column. buildQuery produces a one-row probe of the table through
 * SelectQueryBuilder. buildMapper walks a ResultSetMetaData column by column and chooses a
 * nullable or non-null STRING, NUMBER, DATE or UNKNOWN type from the JDBC type code, type name,
 * precision, dialect and the table's temporal read modes. It registers each column in a
 * ColumnMapper, then attaches ValueComputer instances that rewrite the column expression:
 * boolean-to-string, date casts and time zone shifts.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.BaseType;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ExprType;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.TypedExpr;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper.ValueComputer;
import com.daltetra.dip.sql.PostgreSQLDialect;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.RedshiftSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SnowflakeSQLDialect;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.InlineExpr;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.utils.DKULogger;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class SQLTypeSniffer {
    
	/**
	 * Supplies the dialect, the table reference, the date and datetime read modes, and the time
	 * zone assumed for values stored without one.
	 */
	private final InputTable table;
	
	public SQLTypeSniffer(InputTable table) {
		this.table = table;
	}

	/**
	 * No select items are added, so the builder emits "*" and every column appears; limit(1) keeps
	 * the probe to a single row.
	 */
	public String buildQuery() {
		SelectQueryBuilder query = new SelectQueryBuilder(table.dialect);
		query.fromTable(table.table);
		query.limit(1L);
		return query.toSQL();
	}

	private static class BoolToVarcharConverter implements ValueComputer {
		// Turns a boolean expression into the strings 'true' / 'false', keeping nulls
		@Override
		public TypedExpr compute(TypedExpr tv) {
			// The outer null test is needed because a bare CASE WHEN on a null condition takes the
			// else branch, which would turn null into 'false'.
			return new TypedExpr("case when (" + tv.expr + ") is null then null else "
				+ "case when (" + tv.expr + ") then 'true' else 'false' end end", ExprType.STRING);
		}
	}
	
	/**
	 * Wraps the expression in the dialect's FROM_TIMEZONE operator, with the assumed database time
	 * zone id as a constant argument, and leaves the expression type unchanged.
	 */
	private static class TimezoneShifter implements ValueComputer {
		protected final String dbTimezoneId;
		protected final SQLDialect dialect;

		public TimezoneShifter(SQLDialect dialect, String dbTimezoneId) {
			this.dialect = dialect;
			this.dbTimezoneId = dbTimezoneId;
		}
		
		@Override
		public TypedExpr compute(TypedExpr tv) {
			return new TypedExpr(dialect.applyOperator(OperatorType.FROM_TIMEZONE, new InlineExpr(tv.expr), new ConstExpr(dbTimezoneId)), tv.type);
		}	
	}
	
	/**
	 * Uses FROM_TIMEZONE_NTZ instead; buildMapper picks this class when the dialect reports
	 * supportsFromTimezoneNtzOperator.
	 */
	private static class TimezoneShifterNTZ extends TimezoneShifter {
		public TimezoneShifterNTZ(SQLDialect dialect, String dbTimezoneId) {
			super(dialect,dbTimezoneId);
		}

		@Override
		public TypedExpr compute(TypedExpr tv) {
			return new TypedExpr(dialect.applyOperator(OperatorType.FROM_TIMEZONE_NTZ, new InlineExpr(tv.expr), new ConstExpr(dbTimezoneId)), tv.type);
		}
	}
	
	/**
	 * Emits a dialect CAST of the expression, tagged as DATEONLY, to Type.DATE, and keeps the
	 * incoming expression type.
	 */
	public static class DateToTimestamp implements ValueComputer {
		private final SQLDialect dialect;
		public DateToTimestamp(SQLDialect dialect) {
			this.dialect = dialect;
		}
		
		@Override
		public TypedExpr compute(TypedExpr tv) {
			return new TypedExpr(dialect.applyOperator(OperatorType.CAST, 
					new InlineExpr(tv.expr).withExprType(Type.DATEONLY), new ConstExpr(Type.DATE)), tv.type);
		}		
	}	
	
	/**
	 * Like DateToTimestamp, but the source is tagged DATETIMENOTZ, so the dialect casts a datetime
	 * without zone to Type.DATE.
	 */
	public static class DatetimeToTimestamp implements ValueComputer {
		private final SQLDialect dialect;
		public DatetimeToTimestamp(SQLDialect dialect) {
			this.dialect = dialect;
		}
		
		@Override
		public TypedExpr compute(TypedExpr tv) {
			return new TypedExpr(dialect.applyOperator(OperatorType.CAST,
					new InlineExpr(tv.expr).withExprType(Type.DATETIMENOTZ), new ConstExpr(Type.DATE)), tv.type);
		}	
	}
	
	public ColumnMapper buildMapper(ResultSetMetaData rsmd) throws SQLException {
		final SQLDialect dialect = table.dialect;
		ColumnMapper colMapping = new ColumnMapper(dialect);

		for (int i = 1 ; i <= rsmd.getColumnCount(); i++) {
			String columnName = rsmd.getColumnName(i);
			// Both columnNullable and columnNullableUnknown count as nullable; only a declared
			// columnNoNulls yields the NON_NULL_ variants.
			boolean isNullable = rsmd.isNullable(i) != ResultSetMetaData.columnNoNulls;
			
			int sqlType  = rsmd.getColumnType(i);
			String sqlTypeName = rsmd.getColumnTypeName(i);
			int sqlPrecision = rsmd.getPrecision(i);
			
			ExprType exprType;

			TimezoneShifter timezoneShift = null;
			DatetimeToTimestamp datetimeToTimestamp = null;

			switch (sqlType) {
			case -155:
			case -102:
			case -101: // vendor-specific timestamp types
				exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
				break;

			// On Presto a time-zoned timestamp is reported as VARCHAR, so it is recognised by its
			// type name; any other VARCHAR falls through to the string case.
			case Types.VARCHAR:
				if (dialect instanceof PrestoSQLDialect &&
						"timestamp with time zone".equalsIgnoreCase(sqlTypeName)) {
					exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
					break;
				}
				// fall through
			case Types.LONGNVARCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.CHAR:
				exprType = isNullable ? ExprType.STRING : ExprType.NON_NULL_STRING; 
				break; 
				
			case Types.TINYINT: 
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT: 
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
			case 100: // Oracle BINARY_FLOAT
			case 101: // Oracle BINARY_DOUBLE
				exprType = isNullable ? ExprType.NUMBER : ExprType.NON_NULL_NUMBER;
				break; 

			// dateonlyReadMode AS_STRING keeps a string, and AS_DATE adds a shift from the assumed
			// database zone. Any other mode keeps DATE with no shift, so only the DateToTimestamp
			// cast below applies.
			case Types.DATE:
				if (table.dateonlyReadMode == ReadTemporalMode.AS_STRING) {
					exprType = isNullable ? ExprType.STRING : ExprType.NON_NULL_STRING;
					break;
				}
				if (table.dateonlyReadMode == ReadTemporalMode.AS_DATE) {
					exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
					if (dialect.supportsFromTimezoneNtzOperator()) {
						timezoneShift = new TimezoneShifterNTZ(dialect, table.assumedDBTzForUnknownTz);
					} else {
						timezoneShift = new TimezoneShifter(dialect, table.assumedDBTzForUnknownTz);
					}
					break;
				}
				exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
				break;

			// A timestamp named "date" follows the DATE rules. A timestamp the dialect says lacks
			// zone information, on a dialect not treating timestamps as dates, follows
			// datetimenotzReadMode: AS_DATE shifts, AS_STRING reads a string, and any other mode
			// adds a DatetimeToTimestamp cast. Any other timestamp becomes a plain DATE.
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				// Some db call dateonly timestamp, others call it date
				if ("date".equalsIgnoreCase(sqlTypeName)) {
					if (table.dateonlyReadMode == ReadTemporalMode.AS_STRING) {
						exprType = isNullable ? ExprType.STRING : ExprType.NON_NULL_STRING;
						break;
					}
					if (table.dateonlyReadMode == ReadTemporalMode.AS_DATE) {
						exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
						if (dialect.supportsFromTimezoneNtzOperator()) {
							timezoneShift = new TimezoneShifterNTZ(dialect, table.assumedDBTzForUnknownTz);
						} else {
							timezoneShift = new TimezoneShifter(dialect, table.assumedDBTzForUnknownTz);
						}
						break;
					}
					exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
					break;
				}
				if (table.dialect.lacksTimezoneInfo(sqlTypeName, sqlPrecision)
						&& !dialect.considerTypeTimestampAsDate()) {
					if (table.datetimenotzReadMode == ReadTemporalMode.AS_DATE) {
						exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
						if (dialect.supportsFromTimezoneNtzOperator()) {
							timezoneShift = new TimezoneShifterNTZ(dialect, table.assumedDBTzForUnknownTz);
						} else {
							timezoneShift = new TimezoneShifter(dialect, table.assumedDBTzForUnknownTz);
						}
						break;
					}
					if (table.datetimenotzReadMode == ReadTemporalMode.AS_STRING) {
						exprType = isNullable ? ExprType.STRING : ExprType.NON_NULL_STRING;
						break;
					}
					exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
					datetimeToTimestamp = new DatetimeToTimestamp(dialect);
					break;
				}
				exprType = isNullable ? ExprType.DATE : ExprType.NON_NULL_DATE;
				break;

			// BIT and BOOLEAN are not listed, so they land here as UNKNOWN and are logged, even
			// when a string converter is attached below.
			default:
				exprType = isNullable ? ExprType.UNKNOWN : ExprType.NON_NULL_UNKNOWN;
				break;
			}

			if (exprType == ExprType.UNKNOWN || exprType == ExprType.NON_NULL_UNKNOWN) {
				logger.info("Unknown SQL type: " + exprType +  " sqlType=" + sqlType + " sqlTypeName=" + sqlTypeName);
			}
			// Computers are attached after the column is registered, in this order: boolean
			// converter, date cast, datetime cast, then time zone shift.
			colMapping.addColumn(columnName, exprType);

			// Booleans are exposed as strings on these databases
			if ((sqlType == Types.BIT || sqlType == Types.BOOLEAN) && 
					(dialect instanceof PostgreSQLDialect || dialect instanceof RedshiftSQLDialect || dialect instanceof SnowflakeSQLDialect))
				colMapping.map(columnName, new BoolToVarcharConverter());

			// Example: a DATE column read AS_DATE on a dialect with the NTZ operator gets only the
			// NTZ shift. Without that operator, it gets the DateToTimestamp cast, then a
			// FROM_TIMEZONE shift. A string-mode column is skipped because its base type is not
			// DATE.
			if ((sqlType == 91 || "date".equalsIgnoreCase(sqlTypeName)) && exprType.type == BaseType.DATE) {
				if (timezoneShift == null || !(timezoneShift instanceof TimezoneShifterNTZ)) {
					// only convert to timestamp when no NTZ timezone shift applies
					colMapping.map(columnName, new DateToTimestamp(dialect));
				}
			}

			if (datetimeToTimestamp != null)
				colMapping.map(columnName, datetimeToTimestamp);

			if (timezoneShift != null)
				colMapping.map(columnName, timezoneShift);
		}
		return colMapping;
	}
	
	/**
	 * buildMapper writes one info line through this logger for each column whose type falls to
	 * UNKNOWN.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.charts.sql.sniffer");
}
