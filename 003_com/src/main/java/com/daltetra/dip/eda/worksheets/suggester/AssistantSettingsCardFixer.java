/*
 * Builds a chain from the settings object: confidence level, then confidence-interval display,
 * then highlight filter. It runs that chain after the card's own fixer and returns the fixed card.
 */
package com.daltetra.dip.eda.worksheets.suggester;

import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.ConfidenceIntervalFixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.ConfidenceLevelFixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.Fixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.HighlightingFixer;
import com.daltetra.dip.eda.worksheets.queries.SuggestCards;

import java.util.Objects;

/**
 * Applies the assistant settings on cards after they've been suggested
 */
public class AssistantSettingsCardFixer extends Fixer {
    private final SuggestCards.AssistantSettings assistantSettings;

    public AssistantSettingsCardFixer(SuggestCards.AssistantSettings assistantSettings) {
        // A missing settings object fails here with a NullPointerException at construction, not
        // later inside fix.
        this.assistantSettings = Objects.requireNonNull(assistantSettings);
    }

    @Override
    public Card fix(Card card) {
        // The chain is rebuilt on each call, so the settings are read afresh every time, and the
        // three fixers apply in this order.
        Fixer fixerChain = new ConfidenceLevelFixer(assistantSettings.confidenceLevel)
                .then(new ConfidenceIntervalFixer(assistantSettings.showConfidenceInterval))
                .then(new HighlightingFixer(assistantSettings.highlightFilter));
        // The card's own fixer comes first and the settings chain is attached after it; the value
        // returned by fix is the result, so callers should use it rather than the card they passed
        // in.
        return card.getFixer()
                .thenRecursive(fixerChain)
                .fix(card);
    }
}
