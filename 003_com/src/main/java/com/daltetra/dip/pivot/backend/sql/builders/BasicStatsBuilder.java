/*
 * Turns the rows of a basic-stats SQL query into per-column min/max figures and row totals before
 * and after filtering. parseResponse reads the column positions from the plan built by
 * BasicStatsToSQL and rejects the result if any column ends without finite bounds.
 */
package com.daltetra.dip.pivot.backend.sql.builders;

import com.daltetra.dip.pivot.backend.common.ResponseValidator;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.sql.queries.BasicStatsToSQL;
import com.daltetra.dip.utils.ErrorContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class BasicStatsBuilder {
	public static class ColStats {
		public double minValue;
		public double maxValue;
		public int approxCount;
		public AxisDef.Type type;
	}
	
	public static class BasicStats {
		public Map<String, ColStats> columnStats;
		public long totalBeforeFiltering;
		public long totalAfterFiltering;
	}
	
	/**
	 * Each row carries a count and, when the plan has a filter predicate, a boolean saying whether
	 * that row passes the filter; rows that fail it only add to totalBeforeFiltering.
	 */
	public BasicStats parseResponse(BasicStatsToSQL.BasicStatsQueryContext plan, ResultSet rs) throws SQLException {
		BasicStats stats = new BasicStats();
		stats.columnStats = new HashMap<>();

		for (String col : plan.fields.keySet()) {
			ColStats colStat = new ColStats();
			// NaN marks "no value seen yet": if no row passes the filter, the bounds stay NaN and
			// the check after the loop throws.
			colStat.minValue = Double.NaN;
			colStat.maxValue = Double.NaN;
			colStat.type = plan.fields.get(col).type;
			stats.columnStats.put(col, colStat);
		}
		
		while (rs.next()) {
			long cnt = rs.getLong(plan.countRef.index);
			if (plan.filterPredRef == null || rs.getBoolean(plan.filterPredRef.index)) {
				stats.totalAfterFiltering += cnt;
				for (Map.Entry<String, BasicStatsToSQL.FieldStatMapping> entry : plan.fields.entrySet()) {
					ColStats colStat = stats.columnStats.get(entry.getKey());
					// The bounds are overwritten, not compared, so they come from the latest row
					// that passes the filter.
					colStat.minValue = rs.getDouble(entry.getValue().min.index);
					colStat.maxValue = rs.getDouble(entry.getValue().max.index);
					colStat.approxCount += cnt;
				}
			}
			stats.totalBeforeFiltering += cnt;
		}
		// The totals must pass the record-count validation before the column bounds are checked.
		ResponseValidator.validateRecordsCount(stats.totalBeforeFiltering, stats.totalAfterFiltering);
		for (Map.Entry<String, ColStats> entry : stats.columnStats.entrySet()) {
			ColStats cs = entry.getValue();
			if (Double.isInfinite(cs.maxValue) || Double.isNaN(cs.maxValue) || Double.isInfinite(cs.minValue) || Double.isNaN(cs.minValue)) {
				throw ErrorContext.iae("Unable to build a chart: The min/max values of the column " + entry.getKey() + " are invalid.");
			}
		}

		return stats;
	}
}
