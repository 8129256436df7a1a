/*
 * Holds the ordered tokens of a candidate pattern, with helpers to extend it, total its complexity
 * and test its last token.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation;

import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.Anything;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token.Token;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class TokenPattern {
    final List<? extends Token> tokens;

    public TokenPattern() {
        tokens = Collections.emptyList();
    }

    public TokenPattern(Token token) {
        tokens = Collections.singletonList(token);
    }

    /**
     * The list passed in is kept as given, not copied.
     */
    public TokenPattern(List<? extends Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * Copies before appending, so the receiver stays unchanged and patterns extended from a shared
     * prefix stay independent.
     */
    TokenPattern join(Token newToken) {
        List<Token> newTokenList = new ArrayList<>(tokens);
        newTokenList.add(newToken);
        return new TokenPattern(newTokenList);
    }

    /**
     * Sum of every token's complexity; an empty pattern gives 0.
     */
    int getComplexity() {
        int complexity = 0;
        for (Token token : tokens) {
            complexity += token.complexity;
        }
        return complexity;
    }

    /**
     * An empty pattern returns false instead of reading index -1.
     */
    boolean endsWithAnything() {
        if (tokens.size() == 0)
            return false;
        return tokens.get(tokens.size() - 1) instanceof Anything;
    }

    private static Logger logger = DKULogger.getLogger("dku.shaker.idp.token_pattern");
}
