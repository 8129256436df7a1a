/*
 * Matches text exactly after simplification, with no edit-distance tolerance, so the inherited
 * threshold plays no part here.
 */
package com.daltetra.dip.shaker.processors.join;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BasicSimplifySearchEngine extends FuzzySearchEngine {

    private Map<String, String> dictionary = new HashMap<String, String>();

    public BasicSimplifySearchEngine(MemoryEquiJoiner.Parameter params) {
        super(params);
    }

    @Override
    public void populate(String w) {
        String simplified = simplify(w);
        // Entries that simplify alike overwrite each other; the last one populated wins.
        dictionary.put(simplified, w);
    }

    @Override
    public void endPopulating() {
        // An empty dictionary only produces a warning, and every later search returns null.
        if (dictionary.size() == 0) {
            logger.warn("Empty fuzzy dictionary");
        }
    }

    @Override
    public String search(String text) {
        text = simplify(text);
        return dictionary.get(text);
    }

    private static Logger logger = Logger.getLogger("dku.shaker.fuzzy_join");
}
