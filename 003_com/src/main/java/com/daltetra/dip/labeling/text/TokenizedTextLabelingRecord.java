/*
 * A text record that also holds its tokens; tokens stays null until setTokens is called, since the
 * constructor sets only the id and text.
 */
package com.daltetra.dip.labeling.text;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
public class TokenizedTextLabelingRecord extends TextLabelingRecord {
    public List<Token> tokens;

    public TokenizedTextLabelingRecord(String id, String text) {
        super(id, text);
    }

    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }
}
