/*
 * Groups strings whose word sets are similar by Jaccard index. populate turns each normalized
 * string into a bag of tokens, records which original strings gave each bag, notes bags seen more
 * than once, and indexes every bag under each of its tokens. endPopulate must run before
 * getClusters to drop bags that only one distinct string produced. getClusters seeds clusters with
 * the strings of identical bags, then runs BlockEvaluator tasks over slices of the token index
 * under a time limit. It expands their bag pairs back to the original strings and returns the
 * clusters ordered by SizeComparator.
 */
package com.daltetra.dip.shaker.text;

import com.daltetra.dip.shaker.processors.expr.WordType;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SetBasedClusterer extends Clusterer {

	/**
	 * Bags serve as hash keys here and in blocks and clusterMap, so a bag must not change once
	 * populate stores it.
	 */
	Map<Set<WordType>, Set<String> > originalStrings = new HashMap<Set<WordType>, Set<String>>();	
	Map<String, Set<Set<WordType>> > blocks = new HashMap<String, Set<Set<WordType>> >();
	/**
	 * Bags seen more than once; this may include bags whose only repeat was the same string, which
	 * endPopulate removes.
	 */
	Set<Set<WordType>> identicalBags = new HashSet<Set<WordType>>();
	boolean multithreaded;
	
	/**
	 * Returns shared elements over union size, with the union computed as |a|+|b|-shared; e.g.
	 * {x,y} and {y,z} share 1, giving 1/(2+2-1) = 0.333. Two empty bags give 0/0, which is NaN in
	 * float and fails any radius comparison.
	 */
	public float jaccard(Set<WordType> a, Set<WordType> b) {
		float commonElements = 0;
		for (WordType t : a) {
			if (b.contains(t)) commonElements++;
		}
		return commonElements/(a.size()+b.size()-commonElements);
	}

	public SetBasedClusterer(boolean multithreaded) {
		this.multithreaded = multithreaded;
	}

	@Override
	public void populate(String s) {
		Set<WordType> bag = new HashSet<WordType>();
		WordType.tokenize(StringNormalizer.normalize(s).toUpperCase().toLowerCase(), bag);
		Set<String> correspondingStrings = originalStrings.get(bag);
		if (correspondingStrings == null) {
			correspondingStrings = new HashSet<String>();
			correspondingStrings.add(s);
			originalStrings.put(bag, correspondingStrings);
		} else {
			correspondingStrings.add(s);
			// Reaching here means an earlier string gave an equal bag; if that was the same
			// string, the set above stays at size one.
			identicalBags.add(bag);
		}
		
		for(WordType wt : bag) {
			String ss = wt.toString();
			Set<Set<WordType> > l = blocks.get(ss);
			if (l == null) {
				l = new HashSet<Set<WordType> >();
				blocks.put(ss, l);
			}
			l.add(bag);
		}
	}
	
	@Override
	public void endPopulate() {
		Iterator<Set<WordType>> i = identicalBags.iterator();
		while(i.hasNext()) {
			Set<String> from = originalStrings.get(i.next());
			// Example: populating "abc" twice marks its bag as identical, but the string set holds
			// only "abc", so the bag is dropped here.
			if (from.size() == 1 ) i.remove();
		}
	}
	
	public class BlockEvaluator implements Callable<Map<Set<WordType>, Set<Set<WordType>> > > {
		/**
		 * maxSize caps the keys in clusterMap and is checked before each block, so a block in
		 * progress can push the map past it.
		 */
		int start, stop, maxSize;
		float radius;
		List<Set<Set<WordType> > > blocks;
		Map<Set<WordType>, Set<Set<WordType>> > clusterMap;	
		
		public BlockEvaluator(List<Set<Set<WordType>> > blocks, float radius, int start, int stop, int maxSize) {
			clusterMap = new HashMap<Set<WordType>, Set<Set<WordType>> >();
			this.blocks = blocks;
			this.start = start;
			this.stop = stop;
			this.radius = radius;
			this.maxSize = maxSize;
		}
		public Map<Set<WordType>, Set<Set<WordType> >> getResults() {
			synchronized (clusterMap) {
				Map<Set<WordType>, Set<Set<WordType>> > copy = new HashMap<Set<WordType>, Set<Set<WordType>> >();
				for (Map.Entry<Set<WordType>, Set<Set<WordType>> > e : clusterMap.entrySet()) {
					copy.put(e.getKey(), new HashSet<Set<WordType>>(e.getValue()));
				}
				return copy;
			}
		}
		
		@Override
		public Map<Set<WordType>, Set<Set<WordType>>> call() {		
			Thread.currentThread().setName("dss-clusterer");
			
			for(int i= start; i<stop && clusterMap.size() <= maxSize; ++i) {
				Set<Set<WordType> > set = blocks.get(i);
				if (set.size() >= 2) {
					Iterator<Set<WordType> > iter = set.iterator();
					// timedOut is read before each bag a, which lets a task stop partway through a
					// block.
					while(iter.hasNext() && !timedOut) {
						Set<WordType> a = iter.next();
						for(Set<WordType> b : set) {
							// a==b is enough to catch the self-pair because a block's set holds
							// distinct bags only; the other tests skip pairs already recorded in
							// either direction.
							if (a==b || (clusterMap.containsKey(a) && clusterMap.get(a).contains(b)) || (clusterMap.containsKey(b) && clusterMap.get(b).contains(a))) continue;
							float d = jaccard(a, b);
							// Here radius is a minimum similarity in [0,1], not a distance: pairs
							// at or above it are linked.
							if (d >= radius) {
								synchronized (clusterMap) {
									// add the couple / add nothing has been added already (illogical to add b if a has been filtered)
									Set<Set<WordType>> l = null;
									if (!clusterMap.containsKey(a)) {
										l = new HashSet<Set<WordType>>();
										l.add(a);
										clusterMap.put(a, l);
									} else {
										l = clusterMap.get(a);
									}
									l.add(b);
								}
							}
						}
					}
				}
			}
			if (timedOut) {
				logger.debug("Ended and timed out : cluster size "+clusterMap.size());
			} else {
				logger.debug("Ended naturally : cluster size "+clusterMap.size());
			}
			
			return clusterMap;
			}
	}

	@Override
	public List<Set<String> > getClusters(float radius, int timeOut) {
		
		ExecutorService executor = null;
		if (radius < 0) { logger.error("Error: radius < 0"); return null; }
		
		Set<Set<String> > clusters = new HashSet<Set<String>>();
	
		// Bags produced by two or more distinct strings become clusters without any comparison.
		for(Set<WordType> bag : identicalBags) {
			Set<String> finalCluster = new HashSet<String>();
			finalCluster.addAll(originalStrings.get(bag));
			clusters.add(finalCluster);
		}
		
		List<Map<Set<WordType>, Set<Set<WordType>> > > clusterMaps;
		List<BlockEvaluator> evaluators;
		
		if (multithreaded) {
			int cores = Runtime.getRuntime().availableProcessors();
			// The overall cap of 1000, less the seeded clusters, is split evenly; e.g. 40 seeded
			// clusters on 4 cores leaves 240 keys per task.
			int threadSizeLimit = (1000-clusters.size()) / cores;
			executor = Executors.newFixedThreadPool(cores, new ThreadFactoryBuilder().setNameFormat("SetBasedCluster-%d").build());
		
			int size = blocks.size();
			// Range rounds up so every block falls in one slice; slices past the end are empty.
			int range = size / cores + 1;
		
			clusterMaps = new ArrayList<Map<Set<WordType>, Set<Set<WordType> > > >(cores);

			evaluators = new ArrayList<BlockEvaluator>(cores);
			for(int i = 0; i < cores; i++) {
				int rangeStart = range * i;
				int rangeEnd = range * (i + 1);
				if (rangeEnd > size) { rangeEnd = size; }
				evaluators.add(new BlockEvaluator(new ArrayList<Set<Set<WordType>> >(blocks.values()), radius, rangeStart, rangeEnd, threadSizeLimit));
			}
		
		} else {
			executor =  Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("SetBasedCluster-%d").build());
			clusterMaps = new ArrayList<Map<Set<WordType>, Set<Set<WordType>> > >(1);
			evaluators = new ArrayList<BlockEvaluator>(1);
			evaluators.add(
					new BlockEvaluator(
							new ArrayList<Set<Set<WordType> > >(blocks.values()),
							radius,
							0,
							blocks.size(),
							1000-clusters.size()));
		}
		
		try {
			List<Future<Map<Set<WordType>, Set<Set<WordType> > > >> futures = executor.invokeAll(evaluators, timeOut, TimeUnit.SECONDS);

			int i=0;
			for (final Future<Map<Set<WordType>, Set<Set<WordType> > > > future : futures) {
				// A cancelled task exceeded timeOut; its partial map is still read through the
				// locked copy.
				if (future.isCancelled()) {
					clusterMaps.add(evaluators.get(i).getResults());
					timedOut = true;
				} else {
					try {
						clusterMaps.add(future.get());
					} catch (Exception e) {
						timedOut = true;
					}
				}
				i++;
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; clusters then holds the seeds plus whatever maps were
			// gathered.
			Thread.currentThread().interrupt();
			logger.error("clusterer has been interrupted", e);
		}	
		
		executor.shutdown();
		for(Map <Set<WordType>, Set<Set<WordType> > > cluster_map : clusterMaps) {
			// Each value holds its key bag plus at least one distinct matched bag, and distinct
			// bags come from distinct strings, so every cluster here has two or more strings.
			for (Set<Set<WordType>> cluster : cluster_map.values()) {
				Set<String> finalCluster = new HashSet<String>();
				for (Set<WordType> bag : cluster) {
					finalCluster.addAll(originalStrings.get(bag));
				}
				// Adding to a set merges clusters with identical contents, including any equal to
				// a seed.
				clusters.add(finalCluster);
			}
		}
		List<Set<String> > sortedClusters = new ArrayList<Set<String> >(clusters);
		Collections.sort(sortedClusters, new SizeComparator());
		return sortedClusters;
	}

	private static DKULogger logger = DKULogger.getLogger("dip.shaker.analysis.clusterer");
}
