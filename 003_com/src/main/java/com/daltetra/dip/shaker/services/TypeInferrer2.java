/*
 * Infers a meaning type and a display width for each column of an in-memory table, running one
 * column task per column on a fixed pool of worker threads. Each public process method picks, per
 * column, either a task that checks a meaning already given by a schema or analysis data, or a
 * task that probes every detectable meaning and keeps the best-scoring candidate. Inference tasks
 * sample the non-empty values, hash the sample, and reuse per-column results from a shared cache
 * when the hash matches. The cache is emptied whenever meaning events arrive on the pub-sub
 * channel. When requested, a task also derives the output schema column from the storage types
 * that every sampled value still fits.
 */
package com.daltetra.dip.shaker.services;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.ColumnStorageTypeInferer;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.meanings.AbstractBasicMeaningsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.types.DataTypeMatch;
import com.daltetra.dip.shaker.types.LongMeaning;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.shaker.types.Text;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import gnu.trove.list.array.TIntArrayList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class TypeInferrer2 {

    @Autowired
    private AbstractBasicMeaningsService basicMeaningsService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private TranslationService translationService;
	
	/**
	 * Autowiring must run first, since the two subscriptions below use the injected pubSub; the
	 * cache field is already built by its initializer, so a listener can fire at any time after
	 * this.
	 */
	public TypeInferrer2() {
		SpringUtils.getInstance().autowire(this);
		pubSub.subscribe("meanings-folder-change", new DSSEventListener<DSSEvent>() {
			@Override
			public void on(DSSEvent evt) {
				// Any change to meanings can change detection results, so every cached column is
				// dropped rather than only the affected ones.
				columnsCache.invalidateAll();	
			}
		});
		pubSub.subscribe("meaning-change", new DSSEventListener<DSSEvent>() {
			@Override
			public void on(DSSEvent evt) {
				columnsCache.invalidateAll();	
			}
		});
	}
	
	/**
	 * Holds one column's cached inference: the hash of the sample it was computed from, the
	 * matches found, and the storage types its cleanup rules rejected.
	 */
	static class ColumnCacheEntry {
		String recordedHash;
		List<DataTypeMatch> recordedMatches = new ArrayList<DataTypeMatch>();
		/**
		 * Stored so that a cache hit can replay the rejections on a fresh storage type inferer,
		 * because a hit skips the cleanup rules that produced them.
		 */
		EnumSet<Type> rejectedStorageTypesForAutodetection = EnumSet.noneOf(Type.class);
	}
	
	// Meaning has changed ? -> invalidateAll
	Cache<String, ColumnCacheEntry> columnsCache = CacheBuilder.newBuilder()
			.expireAfterAccess(10000l,TimeUnit.SECONDS)
			.softValues()
  			.maximumSize(2000)
	        .build();
	
	
	/**
	 * Per-column state shared by the task kinds; handleNbChars must run first, since it fills the
	 * counts and notEmptyList that the later steps read.
	 */
	private static class ColumnHandlerBase {
		protected MemTable table;
		protected MemColumn cd;
		protected int nbEmpty;
		protected int nbNotEmpty;
		/**
		 * The fixed seed makes the shuffle of notEmptyList repeat for the same table, so the
		 * sampled rows, and hence the cache hash, stay the same from run to run.
		 */
		protected Random r = new Random(42);
		/**
		 * Indexes of the non-deleted rows whose cell is non-empty, in table order until the caller
		 * shuffles it.
		 */
		protected TIntArrayList notEmptyList;
		protected int nbNotDeletedRows;
		protected InferenceContext icontext;

		/**
		 * When false, computeOutputSchema does nothing and storage types are not tracked during
		 * the scans.
		 */
		boolean computeoutputSchemaCol;
		DataService.ShakerRecipeSchemaColumn currentSchemaCol;

		/**
		 * Counts empty and non-empty cells among non-deleted rows and sets the column's display
		 * width; with text detection it also builds a Text candidate that parses every non-empty
		 * value.
		 */
		protected void handleNbChars(boolean withTextDetect) {
			DataTypeMatch gtm = null;
			int nbRows = table.rows.size();
			if (withTextDetect) {
				gtm = new DataTypeMatch();
				gtm.type = new Text();
				gtm.rowStatus = new byte[table.rows.size()];
			}
			
			long totalChars = 0l;
			long maxChars = 0l;
			int colIndex = cd.index;
			notEmptyList = new TIntArrayList(nbRows);
			for (int rowIdx = 0; rowIdx < nbRows; rowIdx++) {
				MemRow mr = table.rows.get(rowIdx);
				// A row with fewer cells than this column's index counts as an empty cell of
				// length 0.
				int len = colIndex >= mr.cellOffsets.length ? 0 : mr.cellLengths[colIndex];
				if (len > maxChars) {
					maxChars = len;
				}
				totalChars += len;
				// Deleted rows still count toward the width totals above but not toward the empty
				// or non-empty counts, and their rowStatus stays 0.
				if (!mr.isDeleted()) {
					nbNotDeletedRows++;
					if (len > 0) {
						nbNotEmpty++;
						notEmptyList.add(rowIdx);
						
						if (withTextDetect) {
							assert gtm != null;
							gtm.nbParses ++;
							// rowStatus codes used throughout: 1 parsed, 2 failed, 3 empty; 0
							// means the row was not examined.
							gtm.rowStatus[rowIdx] = 1;
							gtm.totalDetectionScore += 0.01;
						}
					} else {
						nbEmpty++;
						if (withTextDetect) {
							assert gtm != null;
							gtm.nbEmpty++;
							gtm.rowStatus[rowIdx] = 3;
						}
					}
				}
			}
			
			if (withTextDetect) {
				cd.candidateTypes.add(gtm);
			}
			
			// The header name plus 5 is counted as one more cell, which is why the average divides
			// by row count plus one.
			totalChars += cd.getName().length() + 5;
			maxChars = Math.max(cd.getName().length() + 5, maxChars);
			// Example: cells of lengths 2, 4 and 6 with a 2-letter name give total 12 + 7 = 19,
			// average ceil(19 / 4) = 5, max max(7, 6) = 7.
			long avgChars = (long)Math.ceil(((double)totalChars) / (table.rows.size() + 1));
			maxChars = Math.min(maxChars, 45); // no more than 45
			assert avgChars > 0;
			// With max 7 and average 5 the ratio is 1.4, so the width is 7; with max 45 and
			// average 10 the ratio is 4.5, so the width is (45 + 10) / 2 = 27.
			if (((double)maxChars) / avgChars > 2) {
				// more than twice bigger than avg, human choice... 
				cd.ncharsToShow = (int)(((double)maxChars+avgChars)/2); // average of max and avg
			} else {
				cd.ncharsToShow = (int)(maxChars); // max
			}
		}

		/**
		 * Each handler owns its inferer; the scans feed it every sampled value, and
		 * computeOutputSchema reads which storage types are still possible.
		 */
		ColumnStorageTypeInferer storageTypeInferer = new ColumnStorageTypeInferer();
		
		/**
		 * Reuses the schema column passed by the caller or creates one, then picks a storage type
		 * unless the column is marked persistent, and always refills storableAs and the deleted
		 * flag.
		 */
		protected void computeOutputSchema() {
			// Schema needed ?
			if (computeoutputSchemaCol) {
				EnumSet<Type> storableAndDetectable = storageTypeInferer.getStillStorableAndDetectable();
				EnumSet<Type> storable = storageTypeInferer.getStillStorable();
				logger.trace(
						() -> "Computing output schema column for " + cd.getName() + " storable " + storable + " detectable " + storableAndDetectable);
				if (currentSchemaCol == null) {
					cd.recipeSchemaColumn = new DataService.ShakerRecipeSchemaColumn();
					cd.recipeSchemaColumn.column = new SchemaColumn(cd.getName(), null);
				} else {
					cd.recipeSchemaColumn = currentSchemaCol;
				}
				assert cd.recipeSchemaColumn.column != null;
				if (!cd.recipeSchemaColumn.persistent) {
					Type[] fromBestToWorst = ColumnStorageTypeInferer.getFromBestToWorst();
					// A column with no non-empty value gets STRING, as no sampled value narrows
					// the storage type.
					if (nbNotEmpty == 0) {
						cd.recipeSchemaColumn.column.setType(Type.STRING);
					} else {
						// ARRAY is kept only for a JSON array meaning, and MAP and OBJECT only for
						// a JSON object meaning; this reads selectedType, so a type must have been
						// selected when any value is non-empty.
						if (!"JSONArrayMeaning".equals(cd.selectedType.type.getMeaningId())) {
							storable.remove(Type.ARRAY);
							storableAndDetectable.remove(Type.ARRAY);
						}
						if (!"JSONObjectMeaning".equals(cd.selectedType.type.getMeaningId())) {
							storable.remove(Type.MAP);
							storableAndDetectable.remove(Type.MAP);
							storable.remove(Type.OBJECT);
							storableAndDetectable.remove(Type.OBJECT);
						}
						// A Text meaning chosen by the user forces STRING even when the values
						// would fit a narrower type.
						if (cd.meaningOrigin == MemColumn.MeaningOrigin.USER && cd.selectedType != null && "Text".equals(cd.selectedType.type.getMeaningId())) {
							cd.recipeSchemaColumn.column.setType(Type.STRING);
						} else {
							// Takes the first type, in best-to-worst order, that every sampled
							// value still fits and that autodetection has not rejected.
							for (Type t : fromBestToWorst) {
								if (storableAndDetectable.contains(t)) {
									cd.recipeSchemaColumn.column.setType(t);
									break;
								}
							}
						}
					}
				}

				// Fill storableAs
				cd.recipeSchemaColumn.storableAs = new HashMap<String, Boolean>();
				// storableAs lists every type the sampled values fit, ignoring autodetection
				// rejections; an empty column lists only STRING.
				if (nbNotEmpty == 0) {
					cd.recipeSchemaColumn.storableAs.put(Type.STRING.getName(), true);
				} else {
					for (Type t : storable) {
						if (storable.contains(t)) {
							cd.recipeSchemaColumn.storableAs.put(t.getName(), true);
						}
					}
				}

				// Marks the schema column deleted when the table has no non-deleted column of that
				// name.
				cd.recipeSchemaColumn.deleted = !table.hasNonDeletedColumn(cd.getName());
			}
		}
	}
	
	/**
	 * Computes only the column width and cell counts, with no meaning detection, schema or cache
	 * use.
	 */
	public static class NbCharESSearchColumnHandler extends ColumnHandlerBase implements Callable<Void> {
		
		public NbCharESSearchColumnHandler(MemTable table, MemColumn cd) {
			this.table = table;
			this.cd = cd;
		}
		
		@Override
		public Void call() throws Exception {
			
			handleNbChars(false);
			return null;
		}
	}
	
	
	/**
	 * Full inference for one column: counts and shuffles, hashes a sample, then reuses cached
	 * matches or probes and scores detectors, applies cleanup rules, selects a type and computes
	 * the schema.
	 */
	class InferColumnHandler extends ColumnHandlerBase implements Callable<Void> {
		String tableCacheKey;
		public static final int PROBE_NB_ROWS = 100;
		public static final double PROBE_MIN_OK_RATIO = 0.2;
		int pCacheHit;
		int pCacheMiss;
	
		InferColumnHandler(InferenceContext icontext, String cacheKey, MemTable table, MemColumn cd, boolean computeoutputSchemaCol, DataService.ShakerRecipeSchemaColumn currentSchemaCol) {
			this.icontext = icontext;
			// The schema flag is part of the key, so results computed with and without storage
			// type tracking are cached apart; the column name is appended in call.
			this.tableCacheKey = cacheKey + "_" + computeoutputSchemaCol;
			this.table = table;
			this.cd = cd;
			this.computeoutputSchemaCol = computeoutputSchemaCol;
			this.currentSchemaCol = currentSchemaCol;
		}



		/**
		 * Creates one match per detector, in the same order as types, so index i in matches
		 * matches detector i; each starts with the column's empty count.
		 */
		private void fillLists(List<MeaningDetector> types, List<DataTypeMatch> matches) {
			// init lists
			for (int i = 0; i < types.size(); i++) {
				// match on all column
				DataTypeMatch dtm = new DataTypeMatch();
				dtm.type = types.get(i);
				dtm.rowStatus = new byte[table.rows.size()];
				dtm.nbEmpty = nbEmpty;
				matches.add(dtm);
			}
		}

		/**
		 * A positive score counts as a parse and anything else as a fail; the score is summed
		 * either way.
		 */
		private void normalSetData(List<DataTypeMatch> matches, double score, int rowIdx, int i) {

			if (score > 0) {
				matches.get(i).rowStatus[rowIdx] = 1;
				matches.get(i).nbParses++;
			} else {
				matches.get(i).rowStatus[rowIdx] = 2;
				matches.get(i).nbFails++;
			}
			matches.get(i).totalDetectionScore += score;

		}
		
		// Return the detectors matching enough of the probed values
		private List<MeaningDetector> probe() throws Exception {
			List<MeaningDetector> allTypes = basicMeaningsService.buildDetectableDetectors();
			
			int [] nbOK = new int[allTypes.size()];
			
			// Probes at most the first 100 entries of notEmptyList, which call has already
			// shuffled, so the probe is a random sample.
			int nbProbe = nbNotEmpty > PROBE_NB_ROWS ? PROBE_NB_ROWS : nbNotEmpty;
			// A detector is kept only with strictly more hits than this: 100 probed values need 21
			// hits, while 3 values give 0 and need only one; an empty column keeps none.
			int probeMinOK = (int)(nbProbe * PROBE_MIN_OK_RATIO);
			
			assert nbProbe <= notEmptyList.size();
			for (int i = 0; i < nbProbe; i++) {
				
				MemRow row = table.rows.get(notEmptyList.get(i));
				String value = row.get(cd);
				// notEmptyList holds only cells of non-zero length, so a null value here means the
				// row data and the counts disagree.
				if (value == null) throw new Error("col=" + cd.getName() + " row=" + (notEmptyList.get(i)) + " EMPTY ? ");

				for (int t = 0; t < allTypes.size(); t++) {
					MeaningDetector meaningDetector = allTypes.get(t);
					try {
						double score = meaningDetector.detects(value);
						// A hit needs a score above 0.01, stricter than the positive score that
						// counts as a parse in the full scan.
						if (score > 0.01) {
							// Got one
							nbOK[t]++;
						}
					} catch(RuntimeException e) {
						// A detector that throws on a value just gets no hit for it, so one
						// failing detector does not stop the column.
						logger.warn(String.format("Unable to detect value '%s' for meaning type %s", value, meaningDetector.getClass().getSimpleName()), e);
					}
				}
			}
			List<MeaningDetector> selected = new ArrayList<MeaningDetector>();
			for (int t = 0; t < allTypes.size(); t++) {
				if (nbOK[t] > probeMinOK) {
					selected.add(allTypes.get(t));
				}

			}
			return selected;
		}
		
		/**
		 * Returns the position of the first match with this meaning id, or null; positions shift
		 * after any removal, so callers look an index up again each time.
		 */
		private Integer getMeaningDetectorIdx(List<DataTypeMatch> list, String meaningId) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).type.getMeaningId().equals(meaningId)) {
					return i;
				}
			}
			return null;
		}
		
		private void removeMatch(List<DataTypeMatch> matches, String meaningId) {
			Integer idx = getMeaningDetectorIdx(matches, meaningId);
			if (idx != null) {
				matches.remove(idx.intValue());
			}
		}
		
		@Override
		public Void call() throws Exception {
			long colStart = System.currentTimeMillis();
			handleNbChars(true);
			long countDone = System.currentTimeMillis();
			// The shuffle must follow handleNbChars, which builds notEmptyList, and precede both
			// the probe and the sample, which take its first entries.
			notEmptyList.shuffle(r);
			long shuffleDone = System.currentTimeMillis();
			ColumnCacheEntry cacheEntry = null;
			ColumnCacheEntry replacedEntry = null;
			String colCacheKey = null;
			if (tableCacheKey != null) {
				colCacheKey = tableCacheKey + "--" + cd.getName();
				// The cache is read and written under its own lock; a column seen for the first
				// time gets an empty entry at once, whose null hash cannot match.
				synchronized(columnsCache) {
					cacheEntry = columnsCache.getIfPresent(colCacheKey);
				}
				if (cacheEntry == null) {
					cacheEntry = new ColumnCacheEntry();
					synchronized(columnsCache) {
						columnsCache.put(colCacheKey, cacheEntry);
					}
				}
			} else {
				cacheEntry = new ColumnCacheEntry();
			}

			int lookupOn = 0;
			double lookupRatio = 0;
			// Up to 1999 non-empty values are all scanned; beyond that, 2000 plus 20% of the rest,
			// e.g. 12000 values give 2000 + 10000 × 0.2 = 4000 and a ratio of 1/3.
			if (nbNotEmpty < 2000) {
				lookupOn = nbNotEmpty;
				lookupRatio = 1;
			} else {
				// 20 % to base's detection on ...
				lookupOn = (int)(2000 + (nbNotEmpty - 2000) * 0.2);
				lookupRatio = ((double)lookupOn) / nbNotEmpty;
			}
			
			// Compute hash and check columns cache
			Hasher hasher = Hashing.goodFastHash(32).newHasher();
			// The hash covers each sampled value, its deleted flag and its row index, so a cached
			// result is reused only for the same values in the same rows.
			for (int li = 0; li < lookupOn; li ++) {
				int rowIdx = notEmptyList.get(li);
				MemRow row = table.rows.get(rowIdx);
				String value = row.get(cd);
				hasher.putString(value, StandardCharsets.UTF_8);
				hasher.putString(row.isDeleted() ? "1" : "0", StandardCharsets.UTF_8);
				hasher.putString(String.valueOf(rowIdx), StandardCharsets.UTF_8);
			}
			// The totals are hashed too, so a change outside the sample that alters the counts
			// still forces a new analysis.
			hasher.putString(String.valueOf(notEmptyList.size()), StandardCharsets.UTF_8);
			hasher.putString(String.valueOf(nbNotDeletedRows), StandardCharsets.UTF_8);
			String hash = hasher.hash().toString();
			long hashDone = System.currentTimeMillis();
			
			List<DataTypeMatch> matches = new ArrayList<DataTypeMatch>();
			List<MeaningDetector> probedTypes = null;
			
			// A forced type ignores the cache entirely: cacheEntry becomes null, which forces the
			// miss path and skips storing the result.
			if (cd.forcedType != null) {
				cd.meaningOrigin = MemColumn.MeaningOrigin.PROCESSOR;
				// Bypass cache
				cacheEntry = null;
			} else {
				cd.meaningOrigin = MemColumn.MeaningOrigin.INFERENCE;
			}

			// A hit needs the stored hash to equal this sample's hash; the hit and miss counters
			// are shared by all tasks of one call, hence the lock.
			if (hash != null && cacheEntry != null && hash.equals(cacheEntry.recordedHash)) {
				// Do nothing, hit !
				synchronized (icontext) {
					icontext.columnCacheHits++;
				}
			} else {
				synchronized (icontext) {
					icontext.columnCacheMiss++;
				}
				// The cached entry is kept aside so the finished result can take its place, and
				// analysis writes into a new entry instead of the shared one.
				if (cacheEntry != null && colCacheKey != null) {
					// A miss fills a fresh entry, published below once it is complete.
					replacedEntry = cacheEntry;
					cacheEntry = new ColumnCacheEntry();
				}
				
				if (cd.forcedType != null) {
					// Clearing drops the Text candidate added by handleNbChars, leaving only the
					// forced type's match once analysis has run.
					cd.candidateTypes.clear();
					probedTypes = Lists.newArrayList(cd.forcedType);
				} else {
					probedTypes = probe();
				}
				synchronized (icontext) {
					icontext.totalProbedTypes += probedTypes.size();
				}
				
				fillLists(probedTypes, matches);
			}
			
			long probeDone = System.currentTimeMillis();

			// This repeats the hit test: on the miss path cacheEntry is either a new entry with no
			// hash or null.
			if (hash != null && cacheEntry != null && hash.equals(cacheEntry.recordedHash)) {
				// Copy from cache
				cd.candidateTypes.addAll(cacheEntry.recordedMatches);
				
				// Updating storageTypeInferer for schemas
				if (computeoutputSchemaCol) {
					// A hit still feeds every sampled value to the storage inferer, since the
					// cache holds matches and not storage types.
					for (int li = 0; li <  lookupOn; li++) {
						
						int rowIdx = notEmptyList.get(li);
						MemRow row = table.rows.get(rowIdx);
						String value = row.get(cd);
						assert value != null;
						storageTypeInferer.invalidateStorageTypes(value);
					}
					for (Type t : cacheEntry.rejectedStorageTypesForAutodetection) {
						storageTypeInferer.rejectAutoDetection(t);
					}				
				}
			} else {
				analyse: {
					assert probedTypes != null;
					for (int li = 0; li <  lookupOn; li++) {
						// Checks for interruption every 128 values, so the pool shutdown from the
						// abort hook stops a long scan.
						if ((li & 0b1111111) == 0) {
							if (Thread.interrupted()) {
								throw new InterruptedException();
							}
						}
						int rowIdx = notEmptyList.get(li);
						MemRow row = table.rows.get(rowIdx);
						String value = row.get(cd);
						assert value != null;
							
						for (int i = 0; i < probedTypes.size(); i++) {
							double score;
							try {
								score = probedTypes.get(i).detects(value);
							} catch(RuntimeException e) {
								logger.warn(String.format("Unable to detect value '%s' for meaning type %s", value, probedTypes.get(i).getClass().getSimpleName()), e);
								score = 0;
							}
							// Every sampled value is scored by every probed detector; rows outside
							// the sample keep rowStatus 0.
							normalSetData(matches, score, rowIdx, i);
						}
						if (computeoutputSchemaCol) {
							storageTypeInferer.invalidateStorageTypes(value);
						}
					}
					
					// Dividing by the ratio scales the sample counts up to the whole column: with
					// a ratio of 1/3, 100 fails count as 300.
					for (DataTypeMatch dtm : matches) {
						dtm.nbFails /= lookupRatio;
						dtm.nbParses /= lookupRatio;
						dtm.totalDetectionScore /= lookupRatio;
					}
					
					// Cleanup rules

					{
						// Long and double
						Integer integerIdx = getMeaningDetectorIdx(matches, "LongMeaning");
						Integer decimalIdx = getMeaningDetectorIdx(matches, "DoubleMeaning");
						if (integerIdx != null && decimalIdx != null) {
							DataTypeMatch integerDtm = matches.get(integerIdx);
							DataTypeMatch decimalDtm = matches.get(decimalIdx);
							assert integerDtm.type.getMeaningId().equals("LongMeaning");
							assert decimalDtm.type.getMeaningId().equals("DoubleMeaning");

							// Some fails and some positive, but decimal has 0 fail -> just decimal
							if (integerDtm.nbParses > 0 && integerDtm.nbFails > 0 && decimalDtm.nbParses > 0 && decimalDtm.nbFails == 0) {
								// Example: values "1" and "2.5" give Long one parse and one fail
								// and Double two parses and no fail, so Long is removed.
								logger.info("col=" + cd.getName() + " Rejecting integer because decimal has 0 fail");
								matches.remove(integerIdx.intValue());
							}
						}
					}
					
					{
						// integers with leading zeros are not kept as numbers
						Integer integerIdx = getMeaningDetectorIdx(matches, "LongMeaning");
						// Only applies when Long parsed every sampled value; the leading-zero
						// state is read from the detector after the scan.
						if (integerIdx != null) {
							DataTypeMatch integerDtm = matches.get(integerIdx);
							if (integerDtm.nbParses > 0 && integerDtm.nbFails == 0) {
								LongMeaning lm = (LongMeaning)integerDtm.type;
								// Values such as "007" would lose their zeros as numbers, so Long,
								// Double and FrenchDouble are all dropped.
								if (lm.hasZeroLeadingIntegers()) {
									matches.remove(integerIdx.intValue());
									removeMatch(matches, "DoubleMeaning");
									removeMatch(matches, "FrenchDoubleMeaning");
									if (computeoutputSchemaCol) {
										// Numeric storage types are rejected for autodetection
										// too, so the schema does not pick a number type either;
										// the rejections go into the entry for later hits.
										storageTypeInferer.rejectAutoDetection(Type.TINYINT, Type.SMALLINT, Type.INT, Type.BIGINT, Type.FLOAT, Type.DOUBLE);
										if (cacheEntry != null) { // null when the type is forced
											cacheEntry.rejectedStorageTypesForAutodetection.addAll(storageTypeInferer.getRejectedForAutodetection());
										}
									}
								}
							}
						}
					}
					
					{
						// boolean
						Integer idx = getMeaningDetectorIdx(matches, "Boolean");
						if (idx != null) {
							DataTypeMatch boolDtm = matches.get(idx);
							if (boolDtm.nbParses > 0 && boolDtm.nbFails == 0) {
								com.daltetra.dip.shaker.types.Boolean lm = (com.daltetra.dip.shaker.types.Boolean)boolDtm.type;
								// A column of all true-like values such as "yes" is dropped as
								// boolean, while literal "true" or "false" values alone are kept.
								if (!lm.hasBothPositiveAndNegative() && lm.hasNonLiteralTrueOrFalseValues()) {
									logger.info("col=" + cd.getName() + " Rejecting boolean because it has either only positive or only negative values that aren't only literal 'true' or 'false' values");
									matches.remove(idx.intValue());
									if (computeoutputSchemaCol) {
										storageTypeInferer.rejectAutoDetection(Type.BOOLEAN);
										if (cacheEntry != null) { // null when the type is forced
											cacheEntry.rejectedStorageTypesForAutodetection.addAll(storageTypeInferer.getRejectedForAutodetection());
										}
									}
								}
							}
						}
					}
					
					// The matches join the Text candidate already in candidateTypes before
					// selection.
					cd.candidateTypes.addAll(matches);
					
					// The entry receives its hash only now, after its matches are complete; the
					// shared cache still holds the old entry until the replace below.
					if (cacheEntry != null) {
						cacheEntry.recordedHash = hash;
						cacheEntry.recordedMatches = matches;
					}
					if (replacedEntry != null) {
						// Only replaces the entry read above, so an invalidation in between is kept.
						synchronized(columnsCache) {
							// The map replace succeeds only while the key still maps to the entry
							// read earlier, so an invalidation or another task's result in between
							// is not overwritten.
							columnsCache.asMap().replace(colCacheKey, replacedEntry, cacheEntry);
						}
					}
				}
			}
			long mainDone = System.currentTimeMillis();

			// take the first sorted candidate that is empty or parses well enough
			if (cd.forcedType == null) {
				select: {
					// Candidates are sorted with the ordering DataTypeMatch defines, and the first
					// that passes is selected.
					Collections.sort(cd.candidateTypes);
					for (DataTypeMatch candidate : cd.candidateTypes) {
						// A candidate with no parses and no fails covers a column with no sampled
						// values, and is accepted as is.
						if (candidate.nbParses == 0 && candidate.nbFails == 0) {
							cd.selectedType = candidate;
							break select;
						} else {
							// Example: 10 parses and 40 fails give 10 / 41 ≈ 0.24 and pass; 10
							// parses and 60 fails give about 0.16 and do not.
							if ((double) candidate.nbParses / (candidate.nbFails + 1) > 0.2) { // more than 0.2 parse per fail
								cd.selectedType = candidate;
								break select;
							}
						}
					}
				}// select done
			} else {
				logger.info("Forced on " + cd);
				// The clear on the miss path leaves only the forced type's match, which is
				// selected without any score test.
				assert (cd.candidateTypes.size() == 1);
				cd.selectedType = cd.candidateTypes.get(0);
			}
			long selectDone = System.currentTimeMillis();

			// Runs after selection because the schema step reads selectedType.
			computeOutputSchema();
			long schemaDone = System.currentTimeMillis();

			// Timings are summed over every column task of one call, so totals exceed wall time
			// when tasks run in parallel.
			synchronized (icontext) {
				icontext.totalTime += schemaDone - colStart;
				icontext.detectTime += schemaDone - hashDone;
				icontext.hashTime += hashDone - colStart;
				icontext.probeTime += probeDone - hashDone;
			}
			
			if (logger.isDebugEnabled()) {
				logger.infoV("DONE: column=%s lookup=%d empty=%d notEmpty=%d pcacheHit=%d pcacheMiss=%d count=%d shuf=%d hash=%d probe=%d main=%d select=%d schema=%d",
						cd.getName(), lookupOn, nbEmpty, nbNotEmpty, pCacheHit, pCacheMiss, countDone - colStart, shuffleDone - countDone, hashDone - shuffleDone, probeDone - hashDone, mainDone - hashDone, selectDone - mainDone, schemaDone - selectDone);
			}
			return null;
		}

	}
	
	/**
	 * Checks a meaning already given for the column: scores the sample with that one detector and
	 * selects it whatever the scores, without cache or probing.
	 */
	private class VerifyOnlyColumnHandler extends ColumnHandlerBase implements Callable<Void> {
		String forcedMeaning;
	
		
		VerifyOnlyColumnHandler(InferenceContext icontext, MemTable table, MemColumn cd, String forcedMeaning, boolean computeOutputSchemaCol, DataService.ShakerRecipeSchemaColumn currentSchemaCol) {
			this.icontext = icontext;
			this.table = table;
			this.cd = cd;
			this.forcedMeaning = forcedMeaning;
			this.computeoutputSchemaCol = computeOutputSchemaCol;
			this.currentSchemaCol = currentSchemaCol;
		}
		
		@Override
		public Void call() throws InterruptedException, IOException {
			
			long colStart = System.currentTimeMillis();
			handleNbChars(false);
			long nbCharsDone = System.currentTimeMillis();
			notEmptyList.shuffle(r);
			long shuffleDone = System.currentTimeMillis();
			
			int lookupOn = 0;
			double lookupRatio = 0;
			if (nbNotEmpty < 2000) {
				lookupOn = nbNotEmpty;
				lookupRatio = 1;
			} else {
				// 20% to base's detection on ...
				lookupOn = (int)(2000 + (nbNotEmpty - 2000) * 0.2);
				lookupRatio = ((double)lookupOn) / nbNotEmpty;
			}
			
			// The meaning comes from the caller's schema or column data, so it is recorded as a
			// user choice.
			cd.meaningOrigin = MemColumn.MeaningOrigin.USER;
			MeaningDetector type = basicMeaningsService.buildSingleDetector(forcedMeaning);

			DataTypeMatch match = new DataTypeMatch();
			match.rowStatus = new byte[table.rows.size()];
			match.type = type;
			match.nbEmpty = nbEmpty;
			// Same sample size and scaling as inference, so counts from both task kinds are
			// comparable.
			for (int li = 0; li <  lookupOn; li ++) {
				int rowIdx = notEmptyList.get(li);
				MemRow row = table.rows.get(rowIdx);
				String value = row.get(cd);
				assert (value != null);
				double score = type.detects(value);
				match.totalDetectionScore += score;

				if (score > 0) {
					match.rowStatus[rowIdx] = 1;
					match.nbParses++;
				} else {
					match.rowStatus[rowIdx] = 2;
					match.nbFails++;
				}
				if (computeoutputSchemaCol) {
					storageTypeInferer.invalidateStorageTypes(value);
				}
			}
			match.nbFails /= lookupRatio;
			match.nbParses /= lookupRatio;
			match.totalDetectionScore /= lookupRatio;

			cd.candidateTypes.add(match);

			// Selected unconditionally; a low parse count only shows in the match's counts and
			// rowStatus.
			cd.selectedType = match;
			long mainDone = System.currentTimeMillis();

			computeOutputSchema();
			long schemaDone = System.currentTimeMillis();

			if (logger.isInfoEnabled()) {
				logger.infoV("DONE: VERIF column=%s notEmpty=%d shuf=%d main=%d schema=%d", cd.getName(), nbCharsDone - colStart, shuffleDone - nbCharsDone, mainDone - shuffleDone, schemaDone - mainDone);
			}
			return null;
		}
		
	}
	
	/**
	 * Each process call builds its own pool of NB_THREADS threads, named after the mode.
	 */
	private ExecutorService newExecutorService(String name) {
		return Executors.newFixedThreadPool(NB_THREADS, new ThreadFactoryBuilder().setNameFormat(name + "-%d").build());
	}
	
	/**
	 * The pushed hook shuts the pool down when the surrounding future is aborted; shutdownNow
	 * interrupts the workers, which the scan loop checks.
	 */
	private FutureAborter.AutoCloseableAbortHook pushHook(final ExecutorService execService) {
		return FutureAborter.pushAutoCloseableHook(new Runnable() {

			@Override
			public void run() {
				logger.info("Aborting inferrence threads");
				execService.shutdownNow();
			}
		});
	}
	
	/**
	 * Only logs; inference still runs when a transaction is attached.
	 */
	private void warnIfTransaction() {
		if (TransactionContext.hasAttachedTransaction()) {
			logger.warn("Type inference with attached transaction");
		}
	}

	/**
	 * Counters and timings shared by all column tasks of one process call; tasks update them while
	 * holding a lock on the context.
	 */
	public static class InferenceContext {
		public int verifyJobs;
		public int inferJobs;
		public int totalProbedTypes;
		public int columnCacheHits;
		public int columnCacheMiss;
		public long hashTime;
		public long probeTime;
		public long detectTime;
		public long totalTime;
	}
	
	/**
	 * Columns whose dataset schema gives a meaning are verified and all others inferred, with no
	 * output schema; a null schema means every column is inferred.
	 */
	public void processForExplore(String cacheKey, final MemTable table, Schema schema) throws Exception {
		warnIfTransaction();
		logger.info("Starting EXPLORE type inference on  " + table.nrows() + " rows");
		long before = System.currentTimeMillis();
		InferenceContext icontext = new InferenceContext();

		ExecutorService execService = newExecutorService("explore-typeinfer");
		try (FutureAborter.AutoCloseableAbortHook aborting = pushHook(execService);
				FutureProgress.AutocloseableFutureProgressState detectionState = FutureProgress.pushAutoCloseableState(translationService.translate("TYPE_INFERRER.LABELS.DETECTING_COLUMN_TYPE", "Detecting column type"),
						table.columnsList.size(),
						FutureProgressState.StateUnit.NONE)) {
			List<Future<?>> futures = new ArrayList<Future<?>>();
			
			int autoDetect = 0;
			int verifyOnly = 0;
			for (MemColumn cd : table.columnsList) {
				SchemaColumn schemaColumn = schema == null ? null : schema.getColumn(cd.getName());
				cd.datasetSchemaColumn = schemaColumn;
				// A blank meaning counts as none, so the column is inferred.
				if (schemaColumn != null && StringUtils.isNotBlank(schemaColumn.getMeaning())) {
					verifyOnly++;
					futures.add(execService.submit(new VerifyOnlyColumnHandler(icontext, table, cd, schemaColumn.getMeaning(), false, null))); // never output schema for preview
				} else {
					autoDetect++;
					futures.add(execService.submit(new InferColumnHandler(icontext, cacheKey, table, cd, false, null)));
				}
			}
			
			// Waits in submission order; get rethrows a task failure wrapped in
			// ExecutionException, ending the call, and the finally block stops the other tasks.
			for (Future<?> future : futures) {
				future.get();
				detectionState.increment(1.0);
			}
			logger.infoV("Type inference time=" + (System.currentTimeMillis() - before) + " autoDetect=%d verify=%d cacheSize=%d cacheHitRate=%.2f",
					autoDetect, verifyOnly, columnsCache.size(), columnsCache.stats().hitRate());
		} finally {
			execService.shutdownNow();
		}
		
	}

	/**
	 * Like the explore mode, but the meanings to verify come from the analysis column data keyed
	 * by column name.
	 */
	public void processForAnalysis(String cacheKey, final MemTable table, Map<String, SerializedShakerScript.AnalysisColumnData> columnData) throws Exception {
		warnIfTransaction();
		logger.info("Starting ANALYSIS type inference on  " + table.nrows() + " rows");
		long before = System.currentTimeMillis();
		InferenceContext icontext = new InferenceContext();

		ExecutorService execService = newExecutorService("analysis-typeinfer");
		try (FutureAborter.AutoCloseableAbortHook aborting = pushHook(execService);
				FutureProgress.AutocloseableFutureProgressState detectionState = FutureProgress.pushAutoCloseableState("Detecting column type", table.columnsList.size(), FutureProgressState.StateUnit.NONE)) {
			List<Future<?>> futures = new ArrayList<Future<?>>();
			int autoDetect = 0;
			int verifyOnly = 0;
			for (MemColumn cd : table.columnsList) {
				SerializedShakerScript.AnalysisColumnData acd = columnData.get(cd.getName());
				if (acd != null && StringUtils.isNotBlank(acd.meaning)) {
					verifyOnly++;
					futures.add(execService.submit(new VerifyOnlyColumnHandler(icontext, table, cd, acd.meaning, false, null))); // never compute output schema for analysis
				} else {
					autoDetect++;
					futures.add(execService.submit(new InferColumnHandler(icontext, cacheKey, table, cd, false, null))); // never compute output schema for analysis
				}
			}

			for (Future<?> future : futures) {
				future.get();
				detectionState.increment(1.0);
			}
			logger.infoV("Type inference elapsed=%d detect=%d verify=%d colCacheHit=%d colCacheMiss=%d ht=%d pt=%d dt=%d",
					System.currentTimeMillis() - before, autoDetect, verifyOnly, icontext.columnCacheHits, icontext.columnCacheMiss,
					icontext.hashTime, icontext.probeTime, icontext.detectTime);
		} finally {
			execService.shutdownNow();
		}
	}

	/**
	 * The only mode that computes output schema columns, passing the current recipe schema column
	 * to each task so its persistent flag and existing type are respected.
	 */
	public void processForRecipe(String cacheKey, final MemTable table, DataService.ShakerRecipeSchema currentSchema) throws Exception {
		warnIfTransaction();
		logger.info("Starting RECIPE type inference on  " + table.nrows() + " rows");
		long before = System.currentTimeMillis();
		InferenceContext icontext = new InferenceContext();

		ExecutorService execService = newExecutorService("analysis-typeinfer");
		try (FutureAborter.AutoCloseableAbortHook aborting = pushHook(execService)) {
			List<Future<?>> futures = new ArrayList<Future<?>>();
			int autoDetect = 0;
			int verifyOnly = 0;
			for (MemColumn cd : table.columnsList) {
				// currentSchema and its columns map must be non-null; a column absent from it is
				// inferred and gets a new schema column.
				DataService.ShakerRecipeSchemaColumn rSchemaCol = currentSchema.columns.get(cd.getName());
				if (rSchemaCol != null && StringUtils.isNotBlank(rSchemaCol.column.getMeaning())) {
					verifyOnly++;
					futures.add(execService.submit(new VerifyOnlyColumnHandler(icontext, table, cd, rSchemaCol.column.getMeaning(), true, rSchemaCol))); // always compute output schema for recipe
				} else {
					autoDetect++;
					futures.add(execService.submit(new InferColumnHandler(icontext, cacheKey, table, cd, true, rSchemaCol))); // always compute output schema for recipe
				}
			}

			// Unlike the other modes this one reports no progress state, so it only waits for
			// every column.
			for (Future<?> future : futures) {
				future.get();
			}
			logger.infoV("Type inference time=" + (System.currentTimeMillis() - before) + " autoDetect=%d verify=%d cacheSize=%d cacheHitRate=%.2f", autoDetect, verifyOnly, columnsCache.size(), columnsCache.stats().hitRate());
		} finally {
			execService.shutdownNow();
		}
	}



	/**
	 * Infers every column with no verification and no output schema.
	 */
	public void processFullAuto(String cacheKey, final MemTable table) throws Exception {
		warnIfTransaction();
		logger.info("Starting AUTO type inference on  " + table.nrows() + " rows");
		long before = System.currentTimeMillis();
		InferenceContext icontext = new InferenceContext();
		
		ExecutorService execService = newExecutorService("analysis-typeinfer");
		try (FutureAborter.AutoCloseableAbortHook aborting = pushHook(execService);
				FutureProgress.AutocloseableFutureProgressState detectionState = FutureProgress.pushAutoCloseableState("Detecting column type", table.columnsList.size(), FutureProgressState.StateUnit.NONE)) {
			List<Future<?>> futures = new ArrayList<Future<?>>();
			for (MemColumn cd : table.columnsList) {
				futures.add(execService.submit(new InferColumnHandler(icontext, cacheKey, table, cd, false, null))); // never compute output schema
			}

			for (Future<?> future : futures) {
				future.get();
				detectionState.increment(1.0);
			}
			logger.infoV("Type inference time=" + (System.currentTimeMillis() - before) + " cacheSize=%d cacheHitRate=%.2f",
					columnsCache.size(), columnsCache.stats().hitRate());
		} finally {
			execService.shutdownNow();
		}
	}

	/**
	 * Threads per process call, not shared between calls.
	 */
	public static final int NB_THREADS = 4;
	
	private static DKULogger logger =DKULogger.getLogger("dku.shaker.types.inferrer");
}
