/*
 * Computes the bins of a numeric histogram. getHistogramParams picks the range and step,
 * optionally rounded by computeNiceBounds. buildLowerBounds and buildUpperBounds turn these into
 * per-bin edges, buildHistogram sums the counts of sorted values into those bins, and
 * buildCompactHistogram packs edges and counts into rows. All arrays are indexed by bin and must
 * share the same nbBins.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DoubleList;
import com.daltetra.dip.utils.LongList;

public class BinUtils {
    public static class NiceBounds {
	    public double minValue;
	    public double maxValue;
	    public double step;
    }
    
    /**
     * Widens [min, max] to multiples of a round step (1, 2, 5 or 10 times a power of ten).
     * Example: nbBins 10, min 3, max 97 gives a raw width of 9.4 and a power of ten of 1. errSig
     * is then 10/94 ≈ 0.106, so the step becomes 10, fixedMin 0, fixedMax 100, and the final step
     * is 10.
     */
    public static NiceBounds computeNiceBounds(int nbBins, double min, double max) {
        double span0 = (double)(max - min);
        double span;
        int minBins;
        double stepOrig;
        double errSig;
        double step;
        double fixedMin;
        double fixedMax;

        // A zero or denormal span would send the logarithm toward minus infinity, so it is treated
        // as a span of 1 in a single bin.
        if (span0 < Double.MIN_NORMAL) {
            span = 1.0;
            minBins = 1;
        } else {
            span = span0;
            minBins = nbBins;
        }   

        // 2.30258509299 is ln(10), so this gives the power of ten at or just below the raw bin
        // width span/minBins.
        step = stepOrig = Math.pow(10.0, Math.floor(Math.log(span / minBins) / 2.30258509299));
        // errSig is that power of ten divided by the raw width, which lies in (0.1, 1]; the
        // smaller it is, the larger the round multiple needed to reach the raw width.
        errSig = minBins / span * step;
        if (errSig <= 0.15)
            step *= 10.0;
        else if (errSig <= 0.35)
            step *= 5.0;
        else if (errSig <= 0.75)
            step *= 2.0;
        
        fixedMin = Math.floor(min/step)*step;
        fixedMax = Math.ceil(max/step)*step;
        // The step is recomputed from the widened range so that exactly minBins bins cover it;
        // this step need not be round.
        step = (fixedMax - fixedMin) / minBins;
        
        NiceBounds nb = new NiceBounds();
        
        if(Double.isNaN(fixedMin)) fixedMin = min;
        if(Double.isNaN(fixedMax)) fixedMax = max;
        

        // min/max ensure the returned range always contains the input range, including after the
        // NaN fallbacks above.
        nb.minValue = Math.min(min, fixedMin);
        nb.maxValue = Math.max(max, fixedMax);
        nb.step = step;
        
        logger.infoV("min=%f max=%f span=%f bins=%d stepOrig=%f step=%f err=%f fixedMin=%f fixedMax=%f", 
        		nb.minValue, nb.maxValue,
        		span, minBins, stepOrig, step, errSig, fixedMin, fixedMax);
        
        return nb;
    }
    
    /**
     * Each row is {lower, upper, count} for one bin, with the count widened to double.
     */
    public static double[][] buildCompactHistogram(int[] histogram, double[] histogramLowerBounds, double[] histogramUpperBounds, int nbBins) {
		double[][] chistogram = new double[nbBins][];
		for (int i = 0; i < nbBins; i++) {
			chistogram[i] = new double[] { histogramLowerBounds[i], histogramUpperBounds[i], histogram[i] };
		}
		return chistogram;
	}
    
    /**
     * Expects histogramValues sorted ascending, with histogramBars holding the count of each
     * value. A single pass puts each value in the first bin whose upper bound is at or above it,
     * and values above the last bound are not counted. Example: values 1, 2, 5 with counts 3, 1, 4
     * and upper bounds 2, 6 give [4, 4].
     */
    public static int[] buildHistogram(DoubleList histogramValues, LongList histogramBars, double[] histogramUpperBounds, int nbBins) {
    	int[] histogram = new int[nbBins];
	    int nextValueIdx = 0;
    	for (int i = 0; i < nbBins; i++) {
    		int count = 0;
    		// Written as !(v > bound), so a NaN value is counted in the current bin rather than
    		// ending the scan.
    		while (nextValueIdx < histogramValues.size() && !(histogramValues.get(nextValueIdx) > histogramUpperBounds[i])) {
    			count += histogramBars.get(nextValueIdx);
    			nextValueIdx++;
    		}
    		histogram[i] = count;
    	}
    	return histogram;
    }
    
    public static double[] buildLowerBounds(int nbBins, double min, double step) {
    	double[] histogramLowerBounds = new double[nbBins];
        for (int i = 0; i < nbBins; i++) {
            histogramLowerBounds[i] = min + step * (double) i;
        }
        return histogramLowerBounds;
    }
    
    public static double[] buildUpperBounds(int nbBins, double min, double max, double step) {
    	double[] histogramUpperBounds = new double[nbBins];
    	 for (int i = 0; i < nbBins; i++) {
             double thisBarMax = min + step * (double) (i + 1);
             if (i == nbBins - 1) {
                 // Raising the last bound to max stops rounding in min + step*nbBins from leaving
                 // the largest values outside every bin.
                 thisBarMax = Math.max(thisBarMax, max);
             }
             histogramUpperBounds[i] = thisBarMax;
         }
    	 return histogramUpperBounds;
    }
    
    public static class HistogramParams {
    	public double fixedMin;
    	public double fixedMax;
    	public double step;
    	public int nbBins;
    }
    
    /**
     * A range narrower than Double.MIN_NORMAL forces one bin. Without nice bounds the step is
     * plain (max - min) / nbBins, e.g. min 0, max 10 and 4 bins give a step of 2.5.
     */
    public static HistogramParams getHistogramParams(boolean niceBounds, int nbBins, double min, double max) {
    	HistogramParams params = new HistogramParams();
    	params.nbBins = nbBins;
        
        if (max - min < Double.MIN_NORMAL) {
        	//  Special case all values in the same bin
        	params.nbBins = 1;
        }
        
        if (niceBounds) {
            NiceBounds nb = computeNiceBounds(params.nbBins, min, max);
            params.fixedMin = nb.minValue;
            params.fixedMax = nb.maxValue;
            params.step = nb.step;
        } else {
        	params.fixedMin = min;
        	params.fixedMax = max;
        	params.step = (max - min) / params.nbBins;
        }
        return params;
    }

	private static final DKULogger logger = DKULogger.getLogger("dku.analysis.binning");
}
