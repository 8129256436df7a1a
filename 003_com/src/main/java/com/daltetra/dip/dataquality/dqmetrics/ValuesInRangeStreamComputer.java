/*
 * Counts range violations row by row on the in-process engine. start copies each metric's bounds
 * and resolved column into its own per-metric session with zeroed counters. accumulate feeds every
 * row through every per-metric session, and getAggregates emits a hard/soft JSON count per metric,
 * with the same keys as the SQL computers. canComputeWith accepts a shared pass only when every
 * other computation uses this same computer class.
 */
package com.daltetra.dip.dataquality.dqmetrics;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.dataquality.rules.AbstractColumnsInRangeRule;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.engines.DSSMetricsEngine;
import com.daltetra.dip.metrics.engines.MetricsEngineRun;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ValuesInRangeStreamComputer extends DSSMetricsEngine.DSSMetricsEngineComputer {

	/**
	 * Snapshot of one metric's bounds, plus the two running counters that accumulate updates.
	 */
	public static class ValuesInRangeStreamComputerSingleSession implements DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession{
		public MetricComputation computation;
		public Column column;
		public double minimum;
		public double maximum;
		public boolean minimumEnabled;
		public boolean maximumEnabled;
		public double softMinimum;
		public double softMaximum;
		public boolean softMinimumEnabled; 
		public boolean softMaximumEnabled;
		public long hardOutlierCount;
		public long softOutlierCount;
	}
	
	/**
	 * Holds one entry per computation passed to start.
	 */
	public static class ValuesInRangeStreamComputerSession implements DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession{
		public List<ValuesInRangeStreamComputerSingleSession> columnSessions = new ArrayList<>();
	}

	@Override
	public String getProbeType() {
		return "temporary_metrics_probe";
	}

	@Override
	public MetricsEngineRun handles(AuthCtx authCtx, Probe probe, Metric metric, Object target, MetricTargetType targetType, Partition partition) {
		// Accepts every target without checking the column type, since values are parsed one row
		// at a time and failures are counted rather than rejected.
		return new DSSMetricsEngine.DSSMetricsEngineRun().with(new MetricComputation(probe, this, metric, 10.0));
	}


	@Override
	public DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession start(DSSMetricsEngine.DSSMetricsEngineCallbacks engine, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
		ValuesInRangeStreamComputerSession session = new ValuesInRangeStreamComputerSession();
		for (MetricComputation computation : computations) {
			ValuesInRangeStreamComputerSingleSession columnSession = new ValuesInRangeStreamComputerSingleSession();
			ValuesInRangeMetric metric = (ValuesInRangeMetric) computation.metric;
			columnSession.computation = computation;
			// Resolves the column once through the engine's factory, so each row lookup reuses the
			// handle.
			columnSession.column = engine.getColumnFactory().column(metric.getColumn());
			columnSession.minimum = metric.minimum;
			columnSession.maximum = metric.maximum;
			columnSession.minimumEnabled = metric.minimumEnabled;
			columnSession.maximumEnabled = metric.maximumEnabled;
			columnSession.softMinimum = metric.softMinimum;
			columnSession.softMaximum = metric.softMaximum;
			columnSession.softMinimumEnabled = metric.softMinimumEnabled;
			columnSession.softMaximumEnabled = metric.softMaximumEnabled;
			columnSession.hardOutlierCount = 0l;
			columnSession.softOutlierCount = 0l;
			session.columnSessions.add(columnSession);
		}
		return session;
	}

	@Override
	public boolean accumulate(Row row, DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession rawSession) throws Exception {
		ValuesInRangeStreamComputerSession session = (ValuesInRangeStreamComputerSession) rawSession;
		for (ValuesInRangeStreamComputerSingleSession columnSession : session.columnSessions) {
			processRowForSession(row,columnSession);			
		}		
		// Returns true for every row, whatever the counts.
		return true;
	}
	
	private void processRowForSession(Row row, ValuesInRangeStreamComputerSingleSession columnSession) {
		boolean hardEnabled = columnSession.minimumEnabled || columnSession.maximumEnabled;
		// softEnabled gates only the early return and the invalid-number path. updateOutlierCounts
		// still tests the soft range for parsed values.
		boolean softEnabled = columnSession.softMinimumEnabled || columnSession.softMaximumEnabled;
		// With no bound enabled at either level, the row is skipped before the value is even read.
		if(!hardEnabled && !softEnabled) return;
		String dataValue = row.get(columnSession.column);
		// Null, empty and whitespace-only values count toward neither level.
		if (StringUtils.isBlank(dataValue)) return;
		try {
			double numericValue = Double.parseDouble(dataValue);
			updateOutlierCounts(columnSession, numericValue);
		} catch (NumberFormatException e) {
			handleInvalidNumber(columnSession, hardEnabled, softEnabled);
		}
	}
	
	private void updateOutlierCounts(ValuesInRangeStreamComputerSingleSession columnSession, double numericValue) {
		// Each parsed value lands in at most one counter, hard taking precedence. With hard
		// [0,100] and soft [10,90]: 150 counts hard, 95 counts soft, and 50 counts neither.
		if (AbstractColumnsInRangeRule.isRangeViolation(numericValue, columnSession.minimumEnabled, columnSession.minimum, columnSession.maximumEnabled, columnSession.maximum)) {
            columnSession.hardOutlierCount++;
        } else if (AbstractColumnsInRangeRule.isRangeViolation(numericValue, columnSession.softMinimumEnabled, columnSession.softMinimum, columnSession.softMaximumEnabled, columnSession.softMaximum)) {
            columnSession.softOutlierCount++;
        }
	}
	
	private void handleInvalidNumber(ValuesInRangeStreamComputerSingleSession columnSession, boolean hardEnabled, boolean softEnabled) {
        // Unlike a parsed value, unparseable text such as "abc" increments both counters when both
        // levels are enabled.
        if (hardEnabled) {
            columnSession.hardOutlierCount++;
        }
        if (softEnabled) {
            columnSession.softOutlierCount++;
        }
	}

	@Override
	public Map<Metric, String> getAggregates(DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession rawSession) throws Exception {
		ValuesInRangeStreamComputerSession session = (ValuesInRangeStreamComputerSession) rawSession;
		Map<Metric, String> aggregates = new HashMap<>();
		for (ValuesInRangeStreamComputerSingleSession columnSession : session.columnSessions) {
		    Map<String, Long> counts =  Map.of(
	        	        "hard", columnSession.hardOutlierCount, 
	        	        "soft", columnSession.softOutlierCount
	        	    );
	        // Keyed by the computation's metric object, one entry per per-metric session.
	        aggregates.put(columnSession.computation.metric, JSON.json(counts));	
		}			
	    return aggregates;
	}

	@Override
	public boolean canComputeWith(List<MetricComputation> handledComputations, List<MetricComputation> otherComputations) {
		// Only the other computations are checked; the ones this computer already handles are not
		// inspected.
		return otherComputations.stream().allMatch(c -> (c.computer instanceof ValuesInRangeStreamComputer));
	}


	/**
	 * Nothing to release: the sessions hold only counters, bounds and a column handle.
	 */
	@Override
	public void cleanup(DSSMetricsEngine.DSSMetricsEngineComputer.DSSComputerSession dssComputerSession) throws Exception {
		
	}


	@Override
	public JsonObject writeJson(JsonSerializationContext ctx) {
		// The computer has no fields, so an empty object is written and readJson has nothing to
		// restore.
		return new JsonObject();
	}


	@Override
	public void readJson(JsonObject jsonObj, JsonDeserializationContext ctx) {
		
	}

}
