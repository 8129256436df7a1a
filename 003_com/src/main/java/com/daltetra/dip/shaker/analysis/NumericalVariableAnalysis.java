/*
 * Holds summary statistics, histograms and cyclical-period results for one numeric column as
 * public mutable fields, with no logic beyond an emptiness check.
 */
package com.daltetra.dip.shaker.analysis;

import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder;

import java.util.Map;
import java.util.Set;

public class NumericalVariableAnalysis {

	public long nbValues;
	public long cardinality;
	public double min;
	public double max;
	public double sum;
	public double mean;
	public double median;
	public double mode;
	/**
	 * Three slots are allocated up front, unlike the other arrays, which stay null until assigned.
	 */
	public double[] quartiles = new double[3];
	public double iqr;
	public double lowWhisker;
	public double highWhisker;
	public int topOutliers;
	public int bottomOutliers;
	public double[] outlierExamples;
	public double missing;
	public double bad;
	public double stddev;

	public Set<DatetimeCyclicalEncoder.Period> relevantPeriods;
	public Set<DatetimeCyclicalEncoder.Period> irrelevantPeriods;
	public Map<DatetimeCyclicalEncoder.Period, int[]> periodHistograms;
	
	public int[] histogram;
	public double[] histogramLowerBounds;
	public double[] histogramUpperBounds;
	public double[][] chistogram;
	public int longestHistogramBar;

	/**
	 * Relies on min exceeding max to mark that no values were seen; with all fields at their zero
	 * defaults this returns false.
	 */
	public boolean isEmpty() {
		return min > max;
	}

}
