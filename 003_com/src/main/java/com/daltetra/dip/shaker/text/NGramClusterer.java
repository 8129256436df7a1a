/*
 * Groups strings that lie within a given edit distance of each other. populate splits each
 * normalized string into blocks and indexes the original string under every block it yields, so
 * only strings that share a block are ever compared. getClusters hands slices of that index to
 * BlockEvaluator tasks, which run Levenshtein comparisons on an executor under a time limit. It
 * then merges their pair maps into clusters of two or more strings, ordered by SizeComparator.
 * populate must be called for every input before getClusters.
 */
package com.daltetra.dip.shaker.text;

import com.daltetra.dip.shaker.processors.expr.WordType;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class NGramClusterer extends Clusterer {
	
	int blockSize;
	boolean multithreaded;
	
	/**
	 * Maps each block's text to the original, unnormalized strings that produced it; a string
	 * appears once under each distinct block it yields.
	 */
	Map<String, Set<String> > blocks = new HashMap<String, Set<String> >();

	public NGramClusterer(boolean multithreaded, int blockSize) {
		this.multithreaded = multithreaded;
		this.blockSize = blockSize;
	}
	
	@Override
	public void populate(String s) {
		List<WordType> tokens = new ArrayList<WordType>();
		// Normalization and lowercasing only feed tokenization; the raw s is what gets stored, so
		// clusters report the strings as they were given.
		String preprocessed = StringNormalizer.normalize(s).toUpperCase().toLowerCase();
		preprocessed = StringNormalizer.removePunct(preprocessed); // TODO: is this line useful ?
		
		WordType.blockTokenize(preprocessed, tokens, blockSize);
		for(WordType wt : tokens) {
			String ss = wt.toString();
			Set<String> l = null;
			if (!blocks.containsKey(ss)) {
				l = new HashSet<String>();
				blocks.put(ss, l);
			} else {
				l = blocks.get(ss);
			}
			l.add(s);
		}
	}
	
	public class BlockEvaluator implements Callable<Map<String, Set<String>>> {
		/**
		 * Half-open index range [start, stop) into the block list that this task scans.
		 */
		int start, stop;
		float radius;
		/**
		 * Soft cap on the number of keys in cluster_map, checked before each new string a is
		 * taken.
		 */
		int maxSize;
		List<Set<String>> blocks;
		Map<String, Set<String>> cluster_map;
		
		public BlockEvaluator(List<Set<String>> blocks, float radius, int start, int stop, int maxSize) {
			cluster_map = new HashMap<String, Set<String> >();
			this.blocks = blocks;
			this.start = start;
			this.stop = stop;
			this.radius = radius;
			this.maxSize = maxSize;
		}
		/**
		 * Copies under the same lock the writer holds, so the caller can read partial results of a
		 * task that invokeAll cancelled while it may still be running.
		 */
		public Map<String, Set<String> > getResults() {
			synchronized (cluster_map) {
				Map<String, Set<String> > copy = new HashMap<String, Set<String> >();
				for (Map.Entry<String, Set<String> > e : cluster_map.entrySet()) {
					copy.put(e.getKey(), new HashSet<String>(e.getValue()));
				}
				return copy;
			}
		}
		
		@Override
		public Map<String, Set<String>> call() {					
			Thread.currentThread().setName("dss-clusterer");
				
		    for(int i= start; i<stop; ++i) {
				Set<String> set = blocks.get(i);
				if (set.size() >= 2) {
					// compute all distances and populate the map
					for(String a : set) {
						// This break only leaves the current block; each later block re-tests and
						// leaves at its first string, so no further pairs are added once the cap
						// is passed.
						if (timedOut || cluster_map.size() > maxSize) break;
						for(String b : set) {
							// Skips self-pairs and pairs already recorded in either direction, so
							// each unordered pair costs at most one distance computation per task.
							if (a==b || (cluster_map.containsKey(a) && cluster_map.get(a).contains(b)) || (cluster_map.containsKey(b) && cluster_map.get(b).contains(a))) continue;
							int alength = a.length();
							int blength = b.length();
							// Edit distance is at least the length difference, so such pairs
							// cannot fall within radius; e.g. with radius 1, "abc" and "a" differ
							// in length by 2 and are skipped without computing Levenshtein.
							if (alength - blength > radius) continue;
							if (alength - blength < -radius) continue;
							int d = WordType.levenshtein(a, b);
							if (d <= radius) {
								// add the couple / add nothing has been added already (illogical to add b if a has been filtered)
								synchronized (cluster_map) {
									Set<String> l = null;
									// Each key's set holds the key itself plus every string
									// matched to it, so each value is already a candidate cluster.
									if (!cluster_map.containsKey(a)) {
										l = new HashSet<String>();
										l.add(a);
										cluster_map.put(a, l);
									} else {
										l = cluster_map.get(a);
									}
									l.add(b);
								}
							}
						}
					}
				}
			}
			if (timedOut) {
				logger.debug("Ended and timed out : cluster size "+cluster_map.size());
			} else {
				logger.debug("Ended naturally : cluster size "+cluster_map.size());
			}
			
			return cluster_map;
		}
	}

	@Override
	public List<Set<String> > getClusters(float radius, int timeOut) {
		
		ExecutorService executor = null;
		if (radius < 0) { logger.error("Error: radius < 0"); return null; }
		
		List<Map<String, Set<String> > > cluster_maps;
		List<BlockEvaluator> evaluators;
		
		if(multithreaded) {
			int cores = Runtime.getRuntime().availableProcessors();
			executor = Executors.newFixedThreadPool(cores, new ThreadFactoryBuilder().setNameFormat("NGramCluster-%d").build());
		
			int size = blocks.size();
			// Rounding up by one puts every block inside some range; e.g. 10 blocks on 4 cores
			// gives range 3 and slices [0,3), [3,6), [6,9), [9,10). A range past the end gets a
			// start above its clipped stop and does nothing.
			int range = size / cores + 1;
		
			cluster_maps = new ArrayList<Map<String, Set<String> > >(cores);

			evaluators = new ArrayList<BlockEvaluator>(cores);
			for(int i = 0; i < cores; i++) {
				int rangeStart = range * i;
				int rangeEnd = range * (i+1);
				if (rangeEnd > size) { rangeEnd = size; }
				// Each task gets its own list copy; all copies come from the same unchanged map,
				// so they share one order and the slices do not overlap.
				evaluators.add(new BlockEvaluator(new ArrayList<Set<String> >(blocks.values()), radius, rangeStart, rangeEnd, 1000/cores));
			}
		} else {
			executor =  Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("NGramCluster-%d").build());
			cluster_maps = new ArrayList<Map<String, Set<String> > >(1);
			evaluators = new ArrayList<BlockEvaluator>(1);
			evaluators.add(new BlockEvaluator(new ArrayList<Set<String>>(blocks.values()), radius, 0, blocks.size(), 1000));
		}
		
		try {
			List<Future<Map<String, Set<String> > > > futures = executor.invokeAll(evaluators,  timeOut, TimeUnit.SECONDS);
			int i=0;
			for (final Future<Map<String, Set<String> > > future : futures) {
				// A cancelled task ran past timeOut; its partial map is still collected through
				// getResults.
				if (future.isCancelled()) {
					cluster_maps.add(evaluators.get(i).getResults());
					timedOut = true;
				} else {
					try {
						cluster_maps.add(future.get());
					} catch (Exception e) {
						timedOut = true;
					}
				}
				i++;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; cluster_maps then holds whatever was gathered before
			// the interruption, possibly nothing.
			Thread.currentThread().interrupt();
			logger.error("clusterer has been interrupted");
		}	
		
		executor.shutdown();
		// A set of sets drops clusters that several tasks found with identical contents.
		Set<Set<String>> clusters = new HashSet<Set<String>>();
		for(Map<String, Set<String> > cluster_map : cluster_maps) {
			for (Set<String> v : cluster_map.values()) {
				if (v.size() > 1) clusters.add(v);
			}
		}
		List<Set<String> > sorted_clusters = new ArrayList<Set<String> >(clusters);
		Collections.sort(sorted_clusters, new SizeComparator());
		return sorted_clusters;
	}
	
	private static DKULogger logger = DKULogger.getLogger("dip.shaker.analysis.clusterer");

}
