/*
 * Accumulates the numeric cells of one table column and summarises them into a
 * NumericalVariableAnalysis: counts, mean, median and quartiles, sample standard deviation, mode,
 * cardinality, whisker-based outliers, optional per-period time histograms and a binned histogram.
 * Callers feed values through analyse or append, which update running counters and the observation
 * list. They then call compute to fill the result, which getOut returns. Cells are parsed either
 * by a meaning detector or as plain doubles; blank cells count as missing and unparsable ones as
 * bad.
 */
package com.daltetra.dip.shaker.analysis;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.meanings.NoopBasicMeaningsService;
import com.daltetra.dip.pivot.backend.sql.utils.BinUtils;
import com.daltetra.dip.shaker.types.FreeText;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DoubleList;
import com.daltetra.dip.utils.LongList;
import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NumericalVariableAnalyzer {
	
    private static final int OUTLIER_EXAMPLES = 6;

    private NumericalVariableAnalysis out = new NumericalVariableAnalysis();
	public boolean enableTimePeriodAnalysis;
	private int histogramNbBins;
	public boolean niceBounds = true;


	public NumericalVariableAnalyzer(int histogramNbBins) {
		this.histogramNbBins = histogramNbBins;
		this.meaningsService = new NoopBasicMeaningsService();
		this.observations = new TDoubleArrayList();
		// Max starts at negative infinity and min at the largest double, so the first appended
		// value replaces both.
		out.max = Double.NEGATIVE_INFINITY;
		out.min = Double.MAX_VALUE;
	}

	/**
	 * When filters is given, it is indexed by position among non-deleted rows, because i only
	 * advances after deleted rows are skipped. Counters accumulate across calls.
	 */
	public void analyse(MemTable table, String colName, boolean[] filters){
		MemColumn col = table.column(colName);
		int i = 0;

		if(col.selectedType != null && col.selectedType.type.isDouble()) {
			// We have discovered a meaning in a previous step
			MeaningDetector detector;
			// If the detector for the column's meaning cannot be built, cells are parsed with a
			// FreeText detector instead.
			try{
				detector = this.meaningsService.buildSingleDetector(col.selectedType.type.getMeaningId());
			}catch(IOException e){
				detector = new FreeText();
			}
			
			for(MemRow row : table.rows) {
				if(row.isDeleted()) continue;
				if((filters != null) && !filters[i++]) continue;
				
				String cellStr = row.get(col);
				double val = detector.doubleValue(cellStr);
				
				// NaN or infinite results are not kept; a blank cell counts as missing and any
				// other cell as bad.
				if(!Double.isNaN(val) && !Double.isInfinite(val)) {
					append(val);
				} else {
					if(StringUtils.isBlank(cellStr)) {
						missing++;
					} else {
						bad++;						
					}
				}
			}
		} else {
			com.daltetra.dip.shaker.types.DoubleMeaning numberType = new com.daltetra.dip.shaker.types.DoubleMeaning();
				
			for(MemRow elt : table.rows) {
				if(elt.isDeleted()) continue;
				if(filters!= null && !filters[i++]) continue;

				String str = elt.get(col);
				
				if(numberType.validates(str)) {
					append(Double.parseDouble(str));
				} else {
					if(StringUtils.isBlank(str)) {
						missing++;
					} else {
						bad++;
					}
				}
			}
		}

	}

	/**
	 * Keeps the running count, sum, min and max in step with the stored observations, which
	 * compute later sorts.
	 */
	public void append(double v) {
		added++;
		observations.add(v);
		out.max = Math.max(v, out.max);
		out.min = Math.min(v, out.min);
		sum += v;
	}


	/**
	 * Median of the nb sorted values beginning at start: for nb=4 it averages x[start+1] and
	 * x[start+2], and for nb=3 it returns x[start+1]. With nb=0 it returns x[start], which compute
	 * relies on when only one value was seen.
	 */
	public static double median(double[] x, int start, int nb) {
		if (nb == 0) return x[start];

		if (nb % 2 == 0) {
			return (x[start + nb/2 - 1] + x[start + nb/2]) / 2.0;
		} else {
			return x[start + nb/2];
		}

	}

	public void compute() {
		logger.info("Computing numerical analysis on " + added + " values");

		// With no values the result keeps its initial fields, including the sentinel min and max.
		if (added == 0) return;
		
		// Widened to long so that adding the three int counters cannot overflow; bad and missing
		// become ratios of all counted cells.
		long totalCount = (long)this.added + bad + missing;
		
		out.sum = sum;
		
		out.mean = sum / this.added;
		
		out.bad = bad /((double) totalCount);
		out.missing = missing / ((double) totalCount);
		
		double[] obs = observations.toArray();
		Arrays.sort(obs);

		// Quartiles are the medians of the lower and upper halves, leaving out the middle value
		// when the count is odd. For sorted [1,2,3,4,5], q1 is the median of [1,2]=1.5, the median
		// is 3, and q3 is the median of [4,5]=4.5. Math.max keeps the q3 start in range when added
		// is 1, so all three then equal the single value.
		out.quartiles[0] = median(obs, 0, added/2);
		out.quartiles[1] = out.median = median(obs, 0, added);
		out.quartiles[2] = median(obs, added - Math.max(1, added/2), added/2);

		// Sample standard deviation with an n-1 denominator, left unset below two values.
		if (added >= 2) {
			double ssq = 0;
			for (double v: obs) {
				ssq += Math.pow(v-out.mean, 2);
			}
			out.stddev =  Math.sqrt(ssq / (added - 1));
		}
		
		double mode = Double.NaN;
		int bestCount = 0;

		double curVal = Double.NaN;
		int curCount = 0;
		int uniqueness = 0;
		
		// One pass over the sorted values groups runs of equal values. Each run gives a distinct
		// value and its count for the histogram, the number of runs gives the cardinality, and the
		// longest run gives the mode. The smallest value wins ties, since only a strictly longer
		// run replaces the mode. NaN in curVal means no run has started.
		for(double v: obs) {
			if(Double.isNaN(curVal)) {
				curVal = v;
				curCount = 1;
				uniqueness = 1;
			} else {
				if(v == curVal) {
					curCount++;
				} else {
					if(curCount > bestCount) {
						bestCount = curCount;
						mode = curVal;
					}
					
					histogramValues.add(curVal);
					histogramBars.add(curCount);
					
					curVal = v;
					curCount = 1;
					uniqueness ++;
				}
			}
		}

		// The last run is closed here, because the loop only closes a run when a new value
		// appears.
		if(curCount > bestCount) {
			mode = curVal;
		}
		
		histogramValues.add(curVal);
		histogramBars.add(curCount);

		
		out.mode = mode;
		out.cardinality = uniqueness;
		out.nbValues = this.added;
				
		// Whiskers sit 1.5 IQR beyond the quartiles, clamped to the data range. In the example
		// above, iqr=3 gives a low whisker of max(1,-3)=1 and a high whisker of min(5,9)=5, so
		// there are no outliers.
		double iqr = out.quartiles[2] - out.quartiles[0];
		out.lowWhisker = Math.max(out.min, out.quartiles[0] - iqr * 1.5);
		out.highWhisker = Math.min(out.max, out.quartiles[2] + iqr * 1.5);
		out.iqr = iqr;
		
		
		
        // Counts every value outside the whiskers and keeps up to six distinct examples, scanned
        // in ascending order so low outliers come first.
        List<Double> outlierList = new ArrayList<>(OUTLIER_EXAMPLES);
        for(int i = 0; i < this.added; i++) {
        	if(obs[i] < out.lowWhisker) {
        		++out.bottomOutliers;
        		if (outlierList.size() < OUTLIER_EXAMPLES && !outlierList.contains(obs[i])) {
                    outlierList.add(obs[i]);
                }
        	} else if(obs[i] > out.highWhisker) {
        		++out.topOutliers;
        		if (outlierList.size() < OUTLIER_EXAMPLES && !outlierList.contains(obs[i])) {
                    outlierList.add(obs[i]);
                }
        	}
        }
        
		out.outlierExamples = new double[outlierList.size()];
		for(int i = 0; i < outlierList.size(); i++) {
			out.outlierExamples[i] = outlierList.get(i);
		}
		
		
		double span = out.max - out.min;

		out.relevantPeriods = new HashSet<>();
		out.irrelevantPeriods = new HashSet<>();

		// Values are read as milliseconds after 1900-01-01 midnight. For each period, a value's
		// offset in seconds from its datetime truncated to that period picks one of
		// histogramNbBins equal bins. For example, a 3600 s period with 10 bins has 360 s bins, so
		// an offset of 1000 s lands in bin 2. A period is relevant when there are at least three
		// distinct offsets and the span covers a full period. It is irrelevant with fewer offsets
		// or with a span of at most half a period, and neither in between.
		if (enableTimePeriodAnalysis) {
			double spanInSeconds = span / 1000;
			LocalDateTime origin = LocalDateTime.of(1900, 1, 1, 0, 0, 0);
			out.periodHistograms = new HashMap<>();
			for (DatetimeCyclicalEncoder.Period p: DatetimeCyclicalEncoder.Period.values()) {
				out.periodHistograms.put(p, new int[histogramNbBins]); 
				double binDuration = (double)p.durationInSeconds / histogramNbBins;
				Set<Long> distinctValues = new HashSet<>();
				for (double v: obs) {
					LocalDateTime dateTime = origin.plus(Duration.of((long)v, ChronoUnit.MILLIS));
					long remainderWithinThePeriod = ChronoUnit.SECONDS.between(DatetimeCyclicalEncoder.getTruncatedDateTime(p, dateTime), dateTime);
					out.periodHistograms.get(p)[(int)(remainderWithinThePeriod / binDuration)]++;
					distinctValues.add(remainderWithinThePeriod);
				}
				
				if (distinctValues.size() >= MIN_SUB_PERIOD_DISTINCT_VALUES) {
					if (spanInSeconds >= p.durationInSeconds) {
						out.relevantPeriods.add(p);
					} else if (spanInSeconds <= p.durationInSeconds * 0.5) {
						out.irrelevantPeriods.add(p);
					}
				} else {
					out.irrelevantPeriods.add(p);
				}
			}
		}
		
		
	
		// The period histograms above use the bin count given to the constructor; from here on,
		// histogramNbBins holds the count BinUtils chooses. The histogram is built from the
		// distinct values and their counts rather than from the raw observations.
		BinUtils.HistogramParams histogramParams = BinUtils.getHistogramParams(niceBounds, histogramNbBins, out.min, out.max);
		
		histogramNbBins = histogramParams.nbBins;

		out.histogramLowerBounds = BinUtils.buildLowerBounds(histogramNbBins, histogramParams.fixedMin, histogramParams.step);
		out.histogramUpperBounds = BinUtils.buildUpperBounds(histogramNbBins, histogramParams.fixedMin, out.max, histogramParams.step);
		out.histogram = BinUtils.buildHistogram(histogramValues, histogramBars, out.histogramUpperBounds, histogramNbBins);
		out.chistogram = BinUtils.buildCompactHistogram(out.histogram, out.histogramLowerBounds, out.histogramUpperBounds, histogramNbBins);
		
        // Tallest bin count across the histogram.
        for(int nb : out.histogram) {
				out.longestHistogramBar = Math.max(nb, out.longestHistogramBar);
		}
        
        

	}

	/**
	 * Returns null instead of the result when the result reports itself empty.
	 */
	public NumericalVariableAnalysis getOut() {
		if(out.isEmpty()) return null;
		return out;
	}
	
	public void setOut(NumericalVariableAnalysis nva) {
		this.out = nva;
	}

	private IBasicMeaningsService meaningsService;
	/**
	 * Running totals that append updates and compute reads; observations holds every appended
	 * value.
	 */
	int added;
	double sum;
	int missing;
	int bad;
	TDoubleArrayList observations;
	
	/**
	 * Filled by compute with each distinct sorted value and its number of occurrences.
	 */
	LongList histogramBars = new LongList();
	DoubleList histogramValues = new DoubleList();

	private static final DKULogger logger = DKULogger.getLogger("dku.analysis");
	private static final int MIN_SUB_PERIOD_DISTINCT_VALUES = 3;
	
}
