/*
 * Sets one highlight filter on cards that can show highlights and leaves other cards as passed in.
 */
package com.daltetra.dip.eda.worksheets.cards.common.fixers;

import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.utils.JSON;

public class HighlightingFixer extends Fixer {

    public HighlightingFixer(Filter highlightFilter) {
        this.highlightFilter = highlightFilter;
    }

    Filter highlightFilter;

    @Override
    public Card fix(Card card) {
        if (card instanceof CardWithHighlight) {
            // The filter, null or not, is set on the value from JSON.deepCopy rather than on the
            // input reference.
            Card copy = JSON.deepCopy(card);
            ((CardWithHighlight) copy).setHighlightFilter(highlightFilter);
            return copy;
        }
        else {
            return card;
        }
    }
}
