/*
 * Top-level container for a worksheet's cards, holding settings that apply to the whole worksheet:
 * confidence level, whether confidence intervals are shown, and a highlight filter. getFixer
 * gathers each child's fixer under a root fixer and then pushes these settings down recursively.
 * The container result sums the computation counters of its children.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCardContainer;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceInterval;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.ConfidenceIntervalFixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.ConfidenceLevelFixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.Fixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.HighlightingFixer;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.WorksheetRootCardFixer;
import com.google.common.collect.Lists;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class WorksheetRootCard extends AbstractCardContainer
        implements CardWithHighlight, CardWithConfidenceLevel, CardWithConfidenceInterval {

    public static final String TYPE = "worksheet_root";

    public double confidenceLevel;
    public boolean showConfidenceInterval;
    public @Nullable Filter highlightFilter;

    public WorksheetRootCard(Card ... cards) {
        this.cards = Lists.newArrayList(cards);
        // Both constructors default the confidence level to 0.95; showConfidenceInterval starts
        // false and highlightFilter starts null.
        this.confidenceLevel = 0.95;
    }

    private WorksheetRootCard() {
        this.confidenceLevel = 0.95;
    }

    @Override
    public Fixer getFixer() {
        WorksheetRootCardFixer rootFixer = new WorksheetRootCardFixer();
        for (Card card: cards) {
            rootFixer.addCard(card.getFixer());
        }
        // Child fixers are added first. Then confidence level, confidence interval and
        // highlighting are applied recursively in that order, using the root's values at the
        // moment getFixer is called.
        return rootFixer
                .thenRecursive(
                        new ConfidenceLevelFixer(confidenceLevel)
                        .then(new ConfidenceIntervalFixer(showConfidenceInterval))
                        .then(new HighlightingFixer(highlightFilter))
                );
    }

    @Override
    protected AbstractCardContainerResult buildContainerResult(List<CardResult> results) {
        return new WorksheetRootCardResult(results);
    }

    @Override
    public void setHighlightFilter(Filter filter) {
        this.highlightFilter = filter;
    }

    @Override
    public void setShowConfidenceInterval(boolean showConfidenceInterval) {
        this.showConfidenceInterval = showConfidenceInterval;
    }

    @Override
    public void setConfidenceLevel(double confidenceLevel) {
        this.confidenceLevel = confidenceLevel;
    }

    public static class WorksheetRootCardResult extends AbstractCardContainerResult {
        public WorksheetRootCardResult(List<CardResult> results) {
            this.results = results;

            // Each total is the sum over the direct child results, so children with 3 and 2
            // computations give 5; an empty list leaves all three totals at zero.
            this.computationCount = 0;
            this.failedComputationsCount = 0;
            this.notComputedCount = 0;
            for (CardResult cr : results) {
                this.computationCount += cr.computationCount;
                this.failedComputationsCount += cr.failedComputationsCount;
                this.notComputedCount += cr.notComputedCount;
            }
        }

        private WorksheetRootCardResult() {}
    }
}
