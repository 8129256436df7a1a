/*
 * Contract for turning text into tokens, either plainly or with a split mechanism inferred from
 * labeling answers. It also has a factory that maps a TokenizationParam's engine to an
 * implementation, SimpleTokenizer for SIMPLE.
 */
package com.daltetra.dip.labeling.text;

import com.daltetra.dip.labeling.BaseLabelingAnswer;

import java.util.List;

public interface Tokenizer {
    List<Token> tokenize(String text);
    List<Token> tokenizeWithInferredMechanism(String text, List<? extends BaseLabelingAnswer> answers);

    static Tokenizer getTokenizer(TokenizationParam param) {
        switch (param.engine) {
            case SIMPLE:
                return new SimpleTokenizer(param.splitMechanism);
            default:
                throw new IllegalArgumentException("Unknown tokenizer method: " + param.engine);
        }
    }
}
