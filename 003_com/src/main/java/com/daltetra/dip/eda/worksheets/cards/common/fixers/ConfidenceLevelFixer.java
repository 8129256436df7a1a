/*
 * Applies one fixed confidence level to any card that supports it and passes other cards through
 * as given.
 */
package com.daltetra.dip.eda.worksheets.cards.common.fixers;

import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.utils.JSON;

public class ConfidenceLevelFixer extends Fixer {
    private final double confidenceLevel;

    public ConfidenceLevelFixer(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    @Override
    public Card fix(Card card) {
        if (card instanceof CardWithConfidenceLevel) {
            // The level is written to the value from JSON.deepCopy rather than to the input
            // reference.
            Card copy = JSON.deepCopy(card);
            ((CardWithConfidenceLevel) copy).setConfidenceLevel(confidenceLevel);
            return copy;
        } else {
            return card;
        }
    }
}
