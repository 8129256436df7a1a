/*
 * Copies JDBC result rows into column-wise memory: one list per axis, with long, double or string
 * storage chosen by BinnerBuilder, plus counts, aggregate tensors and a row count. The
 * unaggregated path reads axes from columns 1..n and can also collect per-row scatter bucket
 * counts. The aggregated path reads a count column and aggregate columns through a SelectMapping,
 * converting dates per SQL dialect, and checks an estimated heap footprint every 5000 rows. The
 * copying constructor builds new lists for every axis.
 */
package com.daltetra.dip.pivot.backend.sql.builders;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.sql.binners.BinnerBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.pivot.backend.sql.queries.SQLTypeSniffer;
import com.daltetra.dip.pivot.backend.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.SimpleAxisToSQL;
import com.daltetra.dip.pivot.backend.sql.utils.NullableDoubleArrayList;
import com.daltetra.dip.pivot.backend.sql.utils.NullableLongArrayList;
import com.daltetra.dip.sql.ClickHouseSQLDialect;
import com.daltetra.dip.sql.DB2SQLDialect;
import com.daltetra.dip.sql.DatabricksSQLDialect;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.sql.TrinoSQLDialect;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import gnu.trove.list.array.TLongArrayList;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class InMemoryResultSet {
	/**
	 * Pairs a parsed result with the sum of all non-null bucket counts across rows.
	 */
	public static class ScatterBucketCountParseResult {
		public final InMemoryResultSet resultSet;
		public final long rawPointCount;

		public ScatterBucketCountParseResult(InMemoryResultSet resultSet, long rawPointCount) {
			this.resultSet = resultSet;
			this.rawPointCount = rawPointCount;
		}
	}
	
	/**
	 * Meaning depends on the path: the unaggregated path stores one non-null value count per axis,
	 * while the aggregated path stores one count per result row.
	 */
	public TLongArrayList counts;
	/**
	 * Filled only when a bucket-count column index is given; one entry per row, with 0 for a null
	 * bucket count.
	 */
	public int[] scatterPointCounts;
	/**
	 * One tensor per aggregate column that is not flagged countOfPrevious; null when the mapping
	 * has at most one aggregate reference.
	 */
	public List<DataTensor<Object>> aggregations;
	/**
	 * Each entry is a NullableLongArrayList, NullableDoubleArrayList or ArrayList<String>, one per
	 * axis, holding one value per row in row order.
	 */
	public Object[] axes;
	public long count;
	
	/**
	 * Passing a null bucket column leaves scatterPointCounts null, and the raw point count is
	 * dropped.
	 */
	public static InMemoryResultSet parseResultSet(final ResultSet rs, final List<AxisDef> axisDefs) throws SQLException {
		return parseUnaggregatedResultSet(rs, axisDefs, null).resultSet;
	}

	public static ScatterBucketCountParseResult parseScatterClusteredResultSetWithBucketCounts(final ResultSet rs, final List<AxisDef> axisDefs, final int bucketCountColumnIdx) throws SQLException {
		return parseUnaggregatedResultSet(rs, axisDefs, bucketCountColumnIdx);
	}

	private static ScatterBucketCountParseResult parseUnaggregatedResultSet(final ResultSet rs, final List<AxisDef> axisDefs, final Integer bucketCountColumnIdx) throws SQLException {
		final InMemoryResultSet imrs = new InMemoryResultSet();
		final int nbAxes = axisDefs.size();
		
		imrs.axes = new Object[nbAxes];
		imrs.counts = new TLongArrayList(axisDefs.size());
		
		for (int i = 0; i < nbAxes; i++) {
			imrs.counts.add(0);
			Class<?> storageType = BinnerBuilder.getStorageType(axisDefs.get(i));
			if (storageType == Long.class) {
				imrs.axes[i] = new NullableLongArrayList();
			} else if (storageType == Double.class) {
				imrs.axes[i] = new NullableDoubleArrayList();
			} else if (storageType == String.class) {
				imrs.axes[i] = new ArrayList<String>();
			} else {
				throw new UnsupportedOperation("Unsupported storage type");
			}
		}

		long rawPointCount = 0;
		List<Integer> bucketCounts = new ArrayList<>();
		while (rs.next()) {
			for (int i = 0; i < nbAxes; i++) {
				int rawValueIdx = i + 1;
				if (imrs.axes[i] instanceof NullableLongArrayList) {
					Long lv = rs.getLong(rawValueIdx);
					if (rs.wasNull()) {
						lv = null;
					} else {
						// Only non-null values are counted, so 3 rows with one null on axis 0 give
						// counts[0] = 2 while the axis list still holds 3 entries.
						imrs.counts.set(i, imrs.counts.get(i) + 1);	
					}
					((NullableLongArrayList) imrs.axes[i]).addNullable(lv);
				} else if (imrs.axes[i] instanceof NullableDoubleArrayList) {
					Double dv = rs.getDouble(rawValueIdx);
					if (rs.wasNull()) {
						dv = null;
					} else {
						imrs.counts.set(i, imrs.counts.get(i) + 1);	
					}
					((NullableDoubleArrayList) imrs.axes[i]).addNullable(dv);
				} else if (imrs.axes[i] instanceof ArrayList<?>) {
					String string = rs.getString(rawValueIdx);
					if (!rs.wasNull()) {
						imrs.counts.set(i, imrs.counts.get(i) + 1);	
					}
					((ArrayList<String>) imrs.axes[i]).add(string);
				}
			}

			if (bucketCountColumnIdx != null) {
				long bucketCount = rs.getLong(bucketCountColumnIdx);
				if (!rs.wasNull()) {
					rawPointCount += bucketCount;
					// Math.toIntExact throws ArithmeticException when a bucket count exceeds the
					// int range, even though rawPointCount itself is a long.
					bucketCounts.add(Math.toIntExact(bucketCount));
				} else {
					bucketCounts.add(0);
				}
			}
			imrs.count++;
		}

		if (bucketCountColumnIdx != null) {
			imrs.scatterPointCounts = bucketCounts.stream().mapToInt(Integer::intValue).toArray();
		}

		return new ScatterBucketCountParseResult(imrs, rawPointCount);
	}

	/**
	 * Reads Teradata timestamps rendered as ISO strings with six fractional digits and a zone
	 * offset, parsed in UTC.
	 */
	private static DateTimeFormatter TERADATA_TIMESTAMP_PARSER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ").withZone(DateTimeZone.UTC);
	
	// Max allowed footprint size on heap, expressed in bytes. When the limit is passed, a MemoryLimitExceededException is thrown.
	private static long MAX_TENSOR_BYTES = DKUApp.getParams().getLongParam("dku.charts.maxTensorBytes", 200000000L);
	
	/**
	 * Column 0 of mapping.aggrRefs is the row count; references after it are aggregate values, and
	 * axis values come from mapping.axisRefs, all addressed by result-set column index.
	 */
	public static InMemoryResultSet parseResultSet(final ResultSet rs, final AxisDef[] axisDefs, final SimpleAxisToSQL.SelectMapping mapping, final InputTable inputTable, final SQLDialect dialect) throws SQLException, BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
		Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int nbAggregations = mapping.aggrRefs.size();
		int nbAxes = axisDefs == null ? 0 : axisDefs.length;
		InMemoryResultSet imrs = new InMemoryResultSet();
		imrs.axes = new Object[nbAxes];
		
		for (int i = 0; i < nbAxes; i++) {
			Class<?> storageType = BinnerBuilder.getStorageType(axisDefs[i]);
			if (storageType == Long.class) {
				imrs.axes[i] = new NullableLongArrayList();
			} else if (storageType == Double.class) {
				imrs.axes[i] = new NullableDoubleArrayList();
			} else if (storageType == String.class) {
				imrs.axes[i] = new ArrayList<String>();
			} else {
				throw new UnsupportedOperation("Unsupported storage type");
			}
		}

		if (nbAggregations > 0) {
			if (nbAggregations > 1) {
				imrs.aggregations = new ArrayList<>();
				for (int i = 1; i < nbAggregations; i++) {
					// A countOfPrevious reference gets no tensor of its own; its value is added as
					// a non-null count to the tensor of the reference before it, so it must come
					// after at least one ordinary aggregate reference.
					if (!mapping.aggrRefs.get(i).countOfPrevious) {
						imrs.aggregations.add(new GenericDataTensor.Builder().clazz(Object.class).build());	
					}
				}
			}
			imrs.counts = new TLongArrayList();	
		}
		
		SQLTypeSniffer sniffer = new SQLTypeSniffer(inputTable);
		
		ResultSetMetaData rsMetaData = rs.getMetaData();
		ColumnMapper rsMapping = sniffer.buildMapper(rsMetaData);
		
		// Column types and timestamp-conversion flags are resolved once from the result metadata
		// by column name, so the row loop only does map lookups per cell.
		Map<Integer, ColumnMapper.ExprType> typeMapping = new HashMap<>();
		Set<Integer> hasDateToTimestamp = new HashSet<>();
		Set<Integer> hasDatetimeToTimestamp = new HashSet<>();
		for (int i = 1; i < nbAggregations; i++) {		
			int idx = mapping.aggrRefs.get(i).index;
			String name = rsMetaData.getColumnName(idx);
			ColumnMapper.TypedExpr typedExpr = rsMapping.get(name);
			typeMapping.put(idx, typedExpr.type);
			if (rsMapping.hasComputer(name, SQLTypeSniffer.DateToTimestamp.class)) {
				hasDateToTimestamp.add(idx);
			}
			if (rsMapping.hasComputer(name, SQLTypeSniffer.DatetimeToTimestamp.class)) {
				hasDatetimeToTimestamp.add(idx);
			}
		}
		
		while (rs.next()) {
			
			if (nbAggregations > 0) {
				int currentAggregation = 0;
				// Each row's count is appended, so counts ends with one entry per row.
				long cnt = rs.getLong(mapping.aggrRefs.get(0).index);		
				imrs.counts.add(cnt);
				for (int i = 1; i < mapping.aggrRefs.size(); i++) {
					SelectQueryBuilder.SelectRef currentRef = mapping.aggrRefs.get(i);
					int rsColumn = currentRef.index;
					Object v;
					ColumnMapper.ExprType rsType = typeMapping.get(rsColumn);
					if (rsType == ColumnMapper.ExprType.STRING || rsType == ColumnMapper.ExprType.NON_NULL_STRING) {
						v = rs.getString(rsColumn);
					} else if (rsType == ColumnMapper.ExprType.DATE || rsType == ColumnMapper.ExprType.NON_NULL_DATE) {
						// Teradata is detected from the input table's dialect rather than the
						// dialect argument, and its dates are parsed back from a UTC ISO string.
						if (inputTable.dialect instanceof TeradataSQLDialect) {
							String s = DKUtils.isoFormatReadableByDateFormatFromTimestampWithCorrectToString(rs.getTimestamp(rsColumn, utcCalendar));
							v = TERADATA_TIMESTAMP_PARSER.parseDateTime(s);	
						} else if (hasDateToTimestamp.contains(rsColumn) || hasDatetimeToTimestamp.contains(rsColumn)) {
							// Presto dialects are kept out of the Hive branch even when they are
							// Hive instances; Hive and Impala are read without a calendar, in the
							// JVM default zone.
							if ((dialect instanceof HiveSQLDialect && !(dialect instanceof PrestoSQLDialect)) || (dialect instanceof ImpalaSQLDialect)) {
								if (hasDateToTimestamp.contains(rsColumn)) {
									v = new DateTime(rs.getDate(rsColumn));
								} else {
									v = new DateTime(rs.getTimestamp(rsColumn));
								}
							} else if (dialect instanceof TrinoSQLDialect) {
								if (hasDateToTimestamp.contains(rsColumn)) {
									v = new DateTime(rs.getDate(rsColumn, utcCalendar));
								} else if (hasDatetimeToTimestamp.contains(rsColumn)) {
									v = new DateTime(rs.getTimestamp(rsColumn, utcCalendar));	
								} else {
									v = new DateTime(rs.getTimestamp(rsColumn));
								}
							} else if (dialect instanceof ClickHouseSQLDialect) {
								if (hasDateToTimestamp.contains(rsColumn)) {
									v = new DateTime(rs.getDate(rsColumn, utcCalendar));
								} else {
									v = new DateTime(rs.getTimestamp(rsColumn, utcCalendar));
								}
							} else {
								// NOTE: Precise timestamps would require knowing
								// the real timezone of the database server.
								// Let's assume that it's UTC

								v = new DateTime(rs.getTimestamp(rsColumn, utcCalendar));
							}
						} else {
							// Presto may return these values as VARCHAR, which are parsed as
							// timestamp-with-time-zone strings; a null string stays null.
							if (dialect instanceof PrestoSQLDialect prestoSQLDialect && rsMetaData.getColumnType(rsColumn) == Types.VARCHAR) {
								String val = rs.getString(rsColumn);
								if (val == null) {
									v = null;
								} else {
									v = prestoSQLDialect.readTimestampWithTimeZoneStringAsDateTime(val);
								}
							} else if (dialect instanceof DB2SQLDialect || dialect instanceof DatabricksSQLDialect ||  dialect instanceof ClickHouseSQLDialect) {
								v = new DateTime(rs.getTimestamp(rsColumn, utcCalendar));
							} else {
								// Without a calendar, JDBC interprets the timestamp in the JVM
								// default time zone.
								v = new DateTime(rs.getTimestamp(rsColumn));
							}
						}
					} else {
						v = rs.getDouble(rsColumn);
					}

					// wasNull refers to the last getter called for this cell, so a null column
					// never keeps a DateTime or 0.0 built from it.
					if (rs.wasNull()) {
						v = null;
					}
					if (currentRef.countOfPrevious) {
						imrs.aggregations.get(currentAggregation-1).addNonNullCount(rs.getLong(rsColumn));
					} else {
						// Ordinary aggregate values fill the tensors in reference order;
						// currentAggregation advances only here, which is what lets
						// countOfPrevious address the previous tensor.
						imrs.aggregations.get(currentAggregation++).add(v, true);
					}
				}
			}
			
			for (int i = 0; i < nbAxes; i++) {	
				// Unlike the unaggregated path, axis values are not counted here, because counts
				// already holds the per-row counts.
				int rawValueIdx = mapping.axisRefs.get(i).index;
				if (imrs.axes[i] instanceof NullableLongArrayList) {
					Long lv = rs.getLong(rawValueIdx);
					if (rs.wasNull()) {
						lv = null;
					}
					((NullableLongArrayList) imrs.axes[i]).addNullable(lv);
				} else if (imrs.axes[i] instanceof NullableDoubleArrayList) {
					Double dv = rs.getDouble(rawValueIdx);
					if (rs.wasNull()) {
						dv = null;
					}
					((NullableDoubleArrayList) imrs.axes[i]).addNullable(dv);
				} else if (imrs.axes[i] instanceof ArrayList<?>) {
					((ArrayList<String>) imrs.axes[i]).add(rs.getString(rawValueIdx));
				}
			}
			imrs.count++;
			
			// The footprint check runs only every 5000 rows, so up to 4999 rows can be read past
			// the limit before it throws.
			if (imrs.count % 5000 == 0) {
				imrs.checkMemoryUsage();
			}
		}

		return imrs;
	}

	/**
	 * The estimate is 8 bytes per numeric axis entry, 8 plus 2 per character per string, and 32
	 * per tensor cell; for example, 5000 rows on two long axes give 80000 bytes.
	 */
	private void checkMemoryUsage() throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
		long footprint = 0;
		if (axes != null) {
			for (Object axis : axes) {
				if (axis instanceof NullableLongArrayList) {
					footprint += 8 * ((NullableLongArrayList) axis).size();
				} else if (axis instanceof NullableDoubleArrayList) {
					footprint += 8 * ((NullableDoubleArrayList) axis).size();
				} else if (axis instanceof ArrayList<?>) {
					for (Object v : (ArrayList<?>) axis) {
						if (v instanceof String) {
							footprint += 8 + 2 * ((String) v).length();
						}
					}
				}
			}
		}

		if (aggregations != null) {
			for (DataTensor<Object> aggregation : aggregations) {
				footprint += 32 * aggregation.tensorSize;
			}
		}
		
		if (footprint > MAX_TENSOR_BYTES) {
			throw new BinsAndTensorsSafetyChecks.MemoryLimitExceededException("Chart computation memory limit reached: " + footprint + " > " +MAX_TENSOR_BYTES);
		}
	}

	public InMemoryResultSet() {
		
	}
	
	public InMemoryResultSet(InMemoryResultSet imrs) {
		// The new list holds the same tensor objects, so tensors are shared between the copy and
		// the source.
		if (imrs.aggregations != null) {
			this.aggregations = new ArrayList<>();
			this.aggregations.addAll(imrs.aggregations);
		}
		this.count = imrs.count;
		
		if (imrs.counts != null) {
			this.counts = new TLongArrayList(imrs.counts);
		}
		
		// scatterPointCounts is not carried over and stays null in the copy; axes must be non-null
		// in the source.
		this.axes = new Object[imrs.axes.length];
		for (int i = 0; i < this.axes.length; i++) {
			Object axis = imrs.axes[i];
			if (axis instanceof NullableDoubleArrayList) {
				this.axes[i] = new NullableDoubleArrayList((NullableDoubleArrayList) axis);
			} else if (axis instanceof NullableLongArrayList) {
				this.axes[i] = new NullableLongArrayList((NullableLongArrayList) axis);	
			} else if (axis instanceof ArrayList) {
				@SuppressWarnings("unchecked")
				ArrayList<String> strings = (ArrayList<String>) axis;
				this.axes[i] = new ArrayList<String>((ArrayList<String>) strings);
			} else {
				// Only the three storage types created by the parsers are expected here.
				throw new RuntimeException("Unreachable");
			}
		}
	}
}
