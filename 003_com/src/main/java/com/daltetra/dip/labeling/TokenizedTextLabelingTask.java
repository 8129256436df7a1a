/*
 * A text labeling task that also carries tokenization settings and a language direction. They
 * default to a new TokenizationParam and LTR, so neither is null unless reassigned.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.labeling.text.LanguageDirection;
import com.daltetra.dip.labeling.text.TokenizationParam;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * A {@link TextLabelingTask} implementation applied to tokenized textual labeling.
 */
@UIModel
public class TokenizedTextLabelingTask extends TextLabelingTask {
    public TokenizationParam tokenizationParam = new TokenizationParam();
    public LanguageDirection languageDirection = LanguageDirection.LTR;
}
