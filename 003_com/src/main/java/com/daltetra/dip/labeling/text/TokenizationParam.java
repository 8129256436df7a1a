/*
 * Tokenization settings pairing an engine with a split mechanism. The no-argument constructor
 * leaves the defaults, the SIMPLE engine splitting by WHITESPACE, and Tokenizer.getTokenizer reads
 * both fields to build a tokenizer.
 */
package com.daltetra.dip.labeling.text;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class TokenizationParam {
    public TokenizationEngine engine = TokenizationEngine.SIMPLE;
    public TokenizationSplitMechanism splitMechanism = TokenizationSplitMechanism.WHITESPACE;

    public TokenizationParam() {
    }

    public TokenizationParam(TokenizationEngine engine, TokenizationSplitMechanism mechanism) {
        this.engine = engine;
        this.splitMechanism = mechanism;
    }

    public enum TokenizationSplitMechanism {
        WHITESPACE,
        CHARACTER,
    }

    public enum TokenizationEngine {
        SIMPLE,
    }
}
