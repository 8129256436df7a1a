/*
 * Holds evaluation forecasts per timeseries key as parallel lists, where index i of each list
 * describes the same point. It can reduce the data to one series, and it can derive each fold's
 * forecast date span from the foldId list aligned with forecastTime.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TimeseriesEvaluationForecasts {
	
	public static class Quantile {
		public double quantile;
		public List<Double> forecast;
		public List<Double> futureForecast;
	}
	
	public static class TimeseriesScenariosForecasts {
		public static class ScenarioForecasts {
			public List<String> groundTruthTime;
			public List<String> groundTruth;
			public List<String> forecastTime;
			public List<Double> forecast;
			public List<Quantile> quantiles;
		}
		public Map<String, ScenarioForecasts> perScenarios = new HashMap<>();
	}
	
	public static class EvaluationForecasts {
		public List<String> groundTruthTime;
		public List<String> forecastTime;
		
		public List<Double> groundTruth;
		public List<Double> forecast;
		
		public List<Integer> foldId;
		public List<Integer> horizonStep;
		
		public List<Quantile> quantiles;

		public List<String> futureTime;
		public List<Double> futureForecast;
		public List<String> futureForecastContextTime;
		public List<Double> futureForecastContext;
	}
	
	public Map<String, EvaluationForecasts> perTimeseries = new HashMap<>();

	/**
	 * Returns the same object when there are no series. Otherwise it returns a new holder sharing,
	 * not copying, one EvaluationForecasts.
	 */
	public static TimeseriesEvaluationForecasts keepFirstTimeseries(TimeseriesEvaluationForecasts fullForecasts) {
        if (fullForecasts.perTimeseries.isEmpty()) {
            return fullForecasts;
        }

        // The kept series is whichever key the HashMap iterator returns first, which need not be
        // the first one inserted.
        String firstKey = fullForecasts.perTimeseries.keySet().iterator().next();
        TimeseriesEvaluationForecasts oneForecast = new TimeseriesEvaluationForecasts();
        oneForecast.perTimeseries.put(firstKey, fullForecasts.perTimeseries.get(firstKey));
        return oneForecast;
	}

	public static class FoldDateRange {
		public String foldId;
		public String startDate;
		public String endDate;
	}

	/**
	 * Keys come back sorted because the result is a TreeMap. Example: with foldId [0,0,1,1,1] and
	 * forecastTime [a,b,c,d,e], fold 1 gives id "2", start c and end e.
	 */
	public Map<String, List<FoldDateRange>> getTimeseriesFoldsDateRange() {
		Map<String, List<FoldDateRange>> perForecastRanges = new TreeMap<>();

		for (String key: perTimeseries.keySet()) {
			List<FoldDateRange> foldDateRanges = new ArrayList<>();
			EvaluationForecasts forecasts = perTimeseries.get(key);
			// Deduplicates the fold ids; the order of ranges in each list follows this set's
			// iteration.
			Set<Integer> folds =  new HashSet<>(forecasts.foldId);
			for (Integer fold: folds) {
				FoldDateRange range = new FoldDateRange();
				// Shifts the 0-based fold id to a 1-based label, so fold 0 becomes "1".
				range.foldId = ((Integer)(fold + 1)).toString();
				// Assumes each fold's points are contiguous and foldId is index-aligned with
				// forecastTime. Only the first and last occurrence are read.
				int firstIndex = forecasts.foldId.indexOf(fold);
				int lastIndex = forecasts.foldId.lastIndexOf(fold);
				range.startDate = forecasts.forecastTime.get(firstIndex);
				range.endDate = forecasts.forecastTime.get(lastIndex);
				foldDateRanges.add(range);
			}
			perForecastRanges.put(key, foldDateRanges);
		}

		return perForecastRanges;
	}
}
