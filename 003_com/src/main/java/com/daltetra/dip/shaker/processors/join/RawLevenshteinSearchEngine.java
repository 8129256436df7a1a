/*
 * Fuzzy matcher: populate stores each simplified string with its original, and search compares a
 * simplified query against every stored key by Levenshtein distance. It returns the original of
 * the closest key within the threshold, or null. The atomic counters are shared by all search
 * calls and reported every 50 rows.
 */
package com.daltetra.dip.shaker.processors.join;

import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.shaker.processors.expr.WordType;
import com.daltetra.dip.utils.DKULogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Basic simple search engine that doesn't use precomputation
 * */
public class RawLevenshteinSearchEngine extends FuzzySearchEngine {

	/**
	 * Keys are simplified strings; if two inputs simplify to the same key, the later original
	 * replaces the earlier one.
	 */
	private final Map<String,String> originalMapping = new HashMap<>();
	public RawLevenshteinSearchEngine(MemoryEquiJoiner.Parameter params) {
		super(params);
	}

	@Override
	public void populate(String s) {
		String simplified = simplify(s);
		originalMapping.put(simplified, s);
	}

	@Override
	public void endPopulating() {

		logger.infoV("RawLevensthein engine built mappingSize=%d", originalMapping.size());
	}
	private final AtomicInteger totalProcessedRows  = new AtomicInteger(0);
	private final AtomicInteger totalProcessedInputChars= new AtomicInteger(0);
	private final AtomicInteger totalAvoidedDistances = new AtomicInteger(0);
	private final AtomicInteger totalComputedDistances =new AtomicInteger(0);
	private final AtomicInteger totalProcessedInThreshold= new AtomicInteger(0);
	private final AtomicInteger totalMatches= new AtomicInteger(0);
	

	@Override
	public String search(String search) throws InterruptedException {
		int processedRows = totalProcessedRows.incrementAndGet();

		String preprocessed = simplify(search);
		int processedInputChars = totalProcessedInputChars.addAndGet(preprocessed.length());
		// Starting at threshold+1 means only distances up to the threshold can set res.
		int minD = threshold+1;
		String res = null;

		int avoidedDistances=0,computedDistances=0,processedInThreshold=0;
		for (String s : originalMapping.keySet()) {
			int slength = s.length();
			int searchlength = preprocessed.length();
			// The length gap is a lower bound on edit distance: with lengths 5 and 9 and threshold
			// 3, the distance is at least 4, so it is skipped.
			if (slength - searchlength > threshold || slength - searchlength < -threshold) {
				avoidedDistances++;
				continue;
			}
			computedDistances++;
			int d = WordType.levenshtein(s, preprocessed);
			// Strict less-than keeps the first key reached at the smallest distance, so HashMap
			// iteration order breaks ties.
			if (d < minD) {
				minD = d;
				res = originalMapping.get(s);
				processedInThreshold++;
			}
			// An exact match returns at once and skips the counter updates, interrupt check and
			// logging below.
			if (minD == 0) {
				return res;
			}
		}
		
		int totalAvoidedDistancesLoc = totalAvoidedDistances.addAndGet(avoidedDistances);
		int totalComputedDistancesLoc = totalComputedDistances.addAndGet(computedDistances);
		int totalProcessedInThresholdLoc = totalProcessedInThreshold.addAndGet(processedInThreshold);
		int totalMatchesLoc = res != null ? totalMatches.incrementAndGet():totalMatches.get();

		// processedRows counts calls from all threads, so the check runs on every hundredth search
		// overall.
		if(processedRows % 100==0){
			FutureProgressState.checkInterrupt();
		}
		if(processedRows % 50==0){
			logger.infoV("Raw Fuzzy report rows=%d inputChars=%d computedLD=%d avoidedLD=%d inThreshold=%d match=%d",
					processedRows,
					processedInputChars,
					totalComputedDistancesLoc,
					totalAvoidedDistancesLoc,
					totalProcessedInThresholdLoc,
					totalMatchesLoc
			);
		}
		
		return res;
		
	}
	
	
	private static final DKULogger logger = DKULogger.getLogger("dku.shaker.fuzzy_join");	

}
