/*
 * Builds an approximate string lookup: populated strings are indexed by the fixed-size blocks of
 * their simplified form, and each search returns the closest populated original within the
 * inherited threshold. Callers feed strings through populate, then call endPopulating once to pick
 * a block size from the mean key length and build the block index; search relies on both. Search
 * gathers candidates that share at least one block with the simplified query, skips those whose
 * length gap exceeds the threshold, and keeps the one with the smallest Levenshtein distance.
 * Atomic counters gather statistics across calls for periodic logging.
 */
package com.daltetra.dip.shaker.processors.join;

import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.shaker.processors.expr.WordType;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class BlockSearchEngine extends FuzzySearchEngine {

    /**
     * Stays -1 until endPopulating sets it; both index building and search pass it to
     * blockTokenize.
     */
    private int blockSize = -1;
    /**
     * Keys are simplified forms and values are the original last populated for that form, so two
     * originals that simplify alike keep only the later one.
     */
    private final Map<String, String> originalMapping = new HashMap<String, String>();
    /**
     * Maps each block's text to the simplified keys containing it; a key sits in one set per
     * distinct block it yields.
     */
    private final Map<String, Set<String>> blocks = new HashMap<String, Set<String>>();

    public BlockSearchEngine(MemoryEquiJoiner.Parameter params) {
        super(params);
    }

    @Override
    public void populate(String s) {
        String simplified = simplify(s);
        originalMapping.put(simplified, s);
    }

    @Override
    public void endPopulating() {
        int estimationSampleSize = 500;
        int sum = 0;
        int count = 0;
        for (String s : originalMapping.keySet()) {
            sum += s.length();
            count++;
            // The check runs after counting, so up to 501 keys are sampled. With no populated
            // entries count stays 0 and the mean length is taken as 0.
            if (count > estimationSampleSize)
                break;
        }
        int meanLength = count == 0 ? 0 : sum / count;
        // Example: a mean of 12 gives 4, while a mean of 40 gives ceil(sqrt(40)) = ceil(6.32) = 7;
        // 26 gives 6, just above the fixed tier of 5.
        if (meanLength <= 10) {
            blockSize = 3;
        } else if (meanLength <= 16) {
            blockSize = 4;
        } else if (meanLength <= 25) {
            blockSize = 5;
        } else {
            blockSize = (int) Math.ceil(Math.sqrt(meanLength));
        }

        logger.infoV("Finalizing BlockSearchEngine mappingSize=%d meanLength=%d blockSize=%d", originalMapping.size(), meanLength, blockSize);

        int processedEntries = 0;
        for (String simplified : originalMapping.keySet()) {
            List<WordType> tokens = new ArrayList<WordType>();
            WordType.blockTokenize(simplified, tokens, blockSize);
            for (WordType wt : tokens) {
                String ss = wt.toString();
                Set<String> l;
                if (!blocks.containsKey(ss)) {
                    l = new HashSet<String>();
                    blocks.put(ss, l);
                } else {
                    l = blocks.get(ss);
                }
                l.add(simplified);
            }
            // The post-increment tests the old value, so the first entry logs (reporting 1), then
            // entries reporting 1001, 2001 and so on.
            if (processedEntries++ % 1000 == 0) {
                logger.infoV("Processed %d mapping entries - nbBlocks=%d", processedEntries, blocks.size());
            }
        }
        logger.infoV("BlockEngine built nbBlocks=%d", blocks.size());

    }

    /**
     * Shared by concurrent search calls, hence atomic; they only feed the log lines below.
     */
    private final AtomicInteger totalProcessedRows = new AtomicInteger(0);
    private final AtomicInteger totalProcessedInputChars = new AtomicInteger(0);
    private final AtomicInteger totalProcessedInputBlocks = new AtomicInteger(0);
    private final AtomicInteger totalProcessedCandidateWords = new AtomicInteger(0);
    private final AtomicInteger totalComputedDistances = new AtomicInteger(0);
    private final AtomicInteger totalAvoidedDistancesOnLength = new AtomicInteger(0);
    private final AtomicInteger totalProcessedInThreshold = new AtomicInteger(0);
    private final AtomicInteger totalMatches = new AtomicInteger(0);

    @Override
    public String search(String search) throws InterruptedException {
        int processedRows = totalProcessedRows.incrementAndGet();

        // The set removes repeated blocks, but a candidate found under several shared blocks is
        // still compared once per block.
        Set<String> blocksToSearch = new HashSet<String>();
        List<WordType> tokens = new ArrayList<WordType>();
        String preprocessed = simplify(search);
        int processedInputChars = totalProcessedInputChars.addAndGet(preprocessed.length());

        WordType.blockTokenize(preprocessed, tokens, blockSize);
        int processedInputBlocks = totalProcessedInputBlocks.addAndGet(tokens.size());

        for (WordType wt : tokens)
            blocksToSearch.add(wt.toString());

        // Starting one above the threshold means only distances up to the threshold can set res.
        // With threshold 2, minD starts at 3: distance 2 is accepted, 3 never is, and no candidate
        // leaves null.
        int minD = this.threshold + 1;
        String res = null;
        int processedCandidateWords = 0;
        int avoidedDistancesOnLength = 0;
        int computedDistances = 0;
        int processedInThreshold = 0;

        for (String blockName : blocksToSearch) {
            Set<String> block = blocks.get(blockName);
            if (block == null)
                continue;
            processedCandidateWords += block.size();

            for (String s : block) {
                int slength = s.length();
                int searchlength = preprocessed.length();

                // The length difference alone already exceeds the threshold
                if (slength - searchlength > this.threshold || slength - searchlength < -this.threshold) {
                    avoidedDistancesOnLength++;
                    continue;
                }

                computedDistances++;
                int d = WordType.levenshtein(s, preprocessed);
                // The strict comparison keeps the first candidate among equal distances, and that
                // order follows HashSet iteration.
                if (d < minD) {
                    minD = d;
                    res = originalMapping.get(s);
                    processedInThreshold++;
                }
                // An exact match returns at once, skipping the counter updates, the interrupt
                // check and the report for this row.
                if (minD == 0) {
                    return res;
                }
            }
        }

        int totalProcessedCandidateWordsLoc = totalProcessedCandidateWords.addAndGet(processedCandidateWords);
        int totalAvoidedDistancesOnLengthLoc = totalAvoidedDistancesOnLength.addAndGet(avoidedDistancesOnLength);
        int totalComputedDistancesLoc = totalComputedDistances.addAndGet(computedDistances);
        int totalProcessedInThresholdLoc = totalProcessedInThreshold.addAndGet(processedInThreshold);
        // The match total grows only when this call found a result; otherwise it is just read for
        // the report.
        int totalMatchesLoc = res != null ? totalMatches.incrementAndGet() : totalMatches.get();

        // The row number comes from the shared counter, so with concurrent callers one call sees
        // each multiple of 100; a row that returned early on an exact match skips the check even
        // on a multiple.
        if (processedRows % 100 == 0)
            FutureProgressState.checkInterrupt();
        if (processedRows % 50 == 0) {
            // Every figure logged is a running total across all calls, not just this row.
            logger.infoV("Fuzzy report rows=%d inputChars=%d inputBlocks=%d candidateWords=%d computedDistances=%d avoidedDistances=%d inThreshold=%d match=%d", processedRows,
                    processedInputChars, processedInputBlocks, totalProcessedCandidateWordsLoc, totalComputedDistancesLoc, totalAvoidedDistancesOnLengthLoc, totalProcessedInThresholdLoc,
                    totalMatchesLoc);
        }

        return res;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.fuzzy_join");
}
