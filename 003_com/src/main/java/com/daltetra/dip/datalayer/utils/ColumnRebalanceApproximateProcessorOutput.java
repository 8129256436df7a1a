/*
 * Drops rows at random so that each value of one column ends up with roughly the same expected
 * count. The constructor turns per-value counts from a CountMap into a keep probability per value,
 * from either an absolute target or a ratio of the total count. emitRow then reads the row's
 * value, looks up its probability and keeps the row when a uniform draw falls below it. A seed
 * makes the draws repeatable.
 */
package com.daltetra.dip.datalayer.utils;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableInt;

public class ColumnRebalanceApproximateProcessorOutput extends FilteringProcessorOutput {

	private final Map<String,Double> probasMap = new HashMap<String, Double>();
	private final String column;
	private final ColumnFactory cf;
	private Random rnd = new Random();
	private Column cd;

	public ColumnRebalanceApproximateProcessorOutput(ProcessorOutput downstream, ColumnFactory cf, String column, long targetRecords, CountMap<String> map, Long seed) {
		super(downstream);
		this.cf = cf;
		this.column = column;
		setProbasMap(targetRecords, map);
		if (seed != null) {
			rnd = new Random(seed);
		}
	}

	public ColumnRebalanceApproximateProcessorOutput(ProcessorOutput downstream, ColumnFactory cf, String column, double targetRatio, CountMap<String> map, Long seed) {
		super(downstream);
		this.cf = cf;
		this.column = column;
		// For example, a total count of 2000 with ratio 0.1 gives a target of 200 records.
		double targetRecords = map.getTotalCount() * targetRatio;
		setProbasMap(targetRecords, map);
		if (seed != null) {
			rnd = new Random(seed);
		}
	}

	/**
	 * Example: target 300 over A=1000, B=50, C=500 gives 100 per value. B is short by 50, so those
	 * 50 are spread over the 2 large classes, giving 125. The probabilities are A 0.125, B 2.5 and
	 * C 0.25, which gives expected counts of 125, 50 and 125, summing to 300.
	 */
	private void setProbasMap(double targetRecords, CountMap<String> map) {
		double targetCountPerModality = targetRecords / map.size();
		long missingRecordsInSmallClasses = 0;
		long largeClasses = 0;
		for (Map.Entry<String, MutableInt> c : map) {
			if (c.getValue().longValue() < targetCountPerModality) {
				// The target is truncated to a whole number before subtracting, so a target of
				// 100.7 counts as 100 here.
				missingRecordsInSmallClasses += ((long) targetCountPerModality - c.getValue().longValue());
			} else {
				largeClasses += 1;
			}
		}
		logger.infoV("Column rebalance targetRecords=%f targetCountPerModality=%f missing=%d largeClasses=%d", targetRecords, targetCountPerModality, missingRecordsInSmallClasses, largeClasses);
		// Spread the records that small classes cannot provide over the large classes
		if (missingRecordsInSmallClasses > 0 && missingRecordsInSmallClasses < targetRecords && largeClasses > 0) {
			targetCountPerModality += ((double) missingRecordsInSmallClasses / largeClasses);
		}
		logger.infoV("Column rebalance fixed targetCountPerModality=%fd", targetCountPerModality);
		
		for (Map.Entry<String,MutableInt> e : map) {
			// A probability above 1 keeps every row of that value, since nextDouble is always
			// below 1.
			double proba = targetCountPerModality / e.getValue().longValue();
			logger.infoV(" value=%s totalCount=%d proba=%f",e.getKey(), e.getValue().longValue(),proba);
			probasMap.put(e.getKey(), proba);
		}
	}

	@Override
	public void emitRow(Row row) throws Exception {
		if (this.cd == null) {
			// The column is resolved once and cached; while it stays unresolved, the lookup is
			// retried on every row and each row is dropped.
			this.cd = cf.getColumn(column);
		}

		if (cd == null) {
			logger.warn("Column " + column + " not found, not emitting");
			return;
		}
		String v = row.get(cd);
		if (StringUtils.isBlank(v)) {
			// Blank values are looked up under this marker key, so their probability must be
			// stored under the same key.
			v = "__dku_no_value__";
		}

		Double proba = probasMap.get(v);
		// Values absent from the count map get no probability, and their rows are dropped.
		if (proba == null) {
			logger.warn("Unknown value: " + v);
			return;
		}

		double r = rnd.nextDouble();
		if (r < proba) {
			downstream.emitRow(row);
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.sampling.rebalance");
}
