/*
 * Sets the show-confidence-interval flag on cards that support it and returns every other card
 * unchanged.
 */
package com.daltetra.dip.eda.worksheets.cards.common.fixers;

import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceInterval;
import com.daltetra.dip.utils.JSON;

public class ConfidenceIntervalFixer extends Fixer {
    private final boolean showConfidenceInterval;

    public ConfidenceIntervalFixer(boolean showConfidenceInterval) {
        this.showConfidenceInterval = showConfidenceInterval;
    }

    @Override
    public Card fix(Card card) {
        if (card instanceof CardWithConfidenceInterval) {
            // The flag is set on the value returned by JSON.deepCopy, not on the input reference.
            Card copy = JSON.deepCopy(card);
            ((CardWithConfidenceInterval) copy).setShowConfidenceInterval(showConfidenceInterval);
            return copy;
        } else {
            return card;
        }
    }
}
