package com.daltetra.dip.labeling.text;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * A token is defined by its text with indication of separator with the next token
 */
@UIModel
public class Token {
    /**
     * Character offsets into the source text. endIndex is exclusive, as Matcher.end() returns it.
     */
    public int beginningIndex;
    public int endIndex;

    public String text;
    public String delimiter;

    public Token(int beginningIndex, int endIndex, String text) {
        this.beginningIndex = beginningIndex;
        this.endIndex = endIndex;
        this.text = text;
    }
}
