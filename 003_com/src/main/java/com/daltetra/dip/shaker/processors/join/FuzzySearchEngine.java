/*
 * Base for dictionary lookups over normalized text: subclasses receive entries through populate,
 * finish with endPopulating, then answer search calls. It takes the edit-distance threshold from
 * the join parameters and supplies the shared simplify step so that entries and queries are
 * normalized the same way.
 */
package com.daltetra.dip.shaker.processors.join;

import com.daltetra.dip.shaker.processors.expr.TextSimplifier;
import com.daltetra.dip.shaker.processors.expr.TokenizedText;

import org.apache.log4j.Logger;

public abstract class FuzzySearchEngine {
    /**
     * Package-private so subclasses and join code in this package can read the maximum edit
     * distance.
     */
    int threshold;
    private TextSimplifier textSimplifier;

    /**
     * The simplifier changes the tokenized text in place, and the tokens are then rejoined with
     * single spaces.
     */
    protected String simplify(String w) {
        TokenizedText tokenized = new TokenizedText(w);
        textSimplifier.simplify(tokenized);
        return tokenized.toString(" ");
    }

    public abstract void populate(String w);

    public abstract void endPopulating();

    protected FuzzySearchEngine(MemoryEquiJoiner.Parameter params) {
        this.threshold = params.maxLevenshtein;
        // A failure here is logged and rethrown, so no engine exists without a simplifier.
        try {
            this.textSimplifier = new TextSimplifier(params);
        } catch (Exception e) {
            logger.error("Could not build text simplifier with these parameters");
            throw new IllegalArgumentException("Could not build text simplifier with these parameters", e);
        }
    }

    public abstract String search(String text) throws InterruptedException;

    private static Logger logger = Logger.getLogger("dku.shaker.fuzzy_join");
}
