/*
 * Maps free text to dictionary entries: each entry is simplified and recorded against its
 * original, and after population the simplified forms are compiled into a compact word graph. A
 * search first tries an exact match on the simplified query, then an automaton search within the
 * edit-distance threshold, returning the original of the closest hit. All populate calls must come
 * before endPopulating, which discards the word list, and search relies on the graph that
 * endPopulating builds.
 */
package com.daltetra.dip.shaker.processors.join;

import com.BoxOfC.LevenshteinAutomaton.LevenshteinAutomaton;
import com.BoxOfC.MDAG.MDAG;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Works on simplified dictionary entries and looks them up with a Levenshtein automaton
 * built over an MDAG of the simplified entries.
 */
public class AutomatonSearchEngine extends FuzzySearchEngine {

    /**
     * Counts searches answered from the cache; it is only ever incremented here.
     */
    private int cacheHitCount = 0;

    private List<String> fuzzyWords = new ArrayList<String>();
    private MDAG fuzzyMDAG;

    /**
     * If two entries simplify to the same string, the later entry's original replaces the earlier
     * one.
     */
    private Map<String, String> simplificationDict = new HashMap<String, String>();

    /**
     * Holds at most 1000 query-to-result pairs, and soft values may be dropped under memory
     * pressure, so a miss simply repeats the automaton search.
     */
    private Cache<String, String> cache = CacheBuilder.newBuilder().maximumSize(1000).softValues().build();

    public AutomatonSearchEngine(MemoryEquiJoiner.Parameter params) {
        super(params);
    }

    @Override
    public void populate(String w) {
        String simplified = simplify(w);
        fuzzyWords.add(simplified);
        simplificationDict.put(simplified, w);
    }

    @Override
    public void endPopulating() {
        // An empty dictionary leaves fuzzyMDAG null, which makes search return null for every
        // non-exact query.
        if (fuzzyWords.size() == 0) {
            logger.warn("Empty fuzzy dictionary: no fuzzy search");
            fuzzyWords = null;
            return;
        }

        logger.info("Fuzzy join : building automaton");
        fuzzyMDAG = new MDAG(fuzzyWords);
        fuzzyMDAG.simplify();
        fuzzyWords = null;
        logger.info("Fuzzy join : automaton built");
    }

    /**
     * Starting minD at threshold + 1 rejects any result whose distance exceeds the threshold; with
     * threshold 2 and distances 2 then 1, the second wins, and an exact match returns at once.
     * Ties keep the earlier result.
     */
    private String getClosest(List<String> results, String query, int threshold) {
        int minD = threshold + 1;
        String res = null;
        for (String s : results) {
            int d = LevenshteinAutomaton.computeEditDistance(query, s);
            if (d == 0) {
                return s;
            }
            if (d < minD) {
                minD = d;
                res = s;
            }
        }
        return res;
    }

    @Override
    public String search(String text) {
        text = simplify(text);

        // Exact matches on the simplified form skip both the cache and the automaton.
        String unsimplified = simplificationDict.get(text);
        if (unsimplified != null) {
            return unsimplified;
        }

        if (fuzzyMDAG == null) {
            return null;
        }

        String cacheMatch = cache.getIfPresent(text);
        if (cacheMatch != null) {
            cacheHitCount++;
            return cacheMatch;
        }

        // Only queries needing the automaton reach the cache, so it never stores exact matches.
        List<String> res = LevenshteinAutomaton.tableFuzzySearch(threshold, text, fuzzyMDAG);
        if (res.size() == 0) {
            return null;
        }
        String fuzzyMatch = getClosest(res, text, threshold);
        String originalResult = simplificationDict.get(fuzzyMatch);
        cache.put(text, originalResult);
        return originalResult;
    }

    private static Logger logger = Logger.getLogger("dku.shaker.fuzzy_join");
}
