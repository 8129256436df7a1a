/*
 * Rebuilds a header card so it holds one column card per registered variable, in registration
 * order. For each variable it looks for an existing column card with an equal column and runs that
 * variable's fixer on it. When none matches, it runs the fixer on a fresh ColumnCard for the
 * variable instead. thenRecursive carries the same composition into the child fixers.
 */
package com.daltetra.dip.eda.worksheets.cards.common.fixers;

import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.common.ColumnCard;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HeaderCardFixer extends Fixer {

    public HeaderCardFixer() {}

    private final List<ColumnWithFixer> fixers = new ArrayList<>();

    public void addColumn(Variable column, Fixer fixer) {
        fixers.add(new ColumnWithFixer(column, fixer));
    }

    @Override
    public AbstractHeaderCard fix(Card card) {
        // TODO: try to call ensureCardType(...) ?
        AbstractHeaderCard headerCard = (AbstractHeaderCard) card;

        List<Card> newColumnCards = new ArrayList<>();

        // try to reuse cards if they match
        for (ColumnWithFixer columnFixer : fixers) {
            ColumnCard fixedColumnCard = null;
            if (headerCard.cards != null) {
                // The loop does not stop at a match, so if several cards share the column, the
                // fixed result of the last one is kept.
                for (Card existingColumnCard: headerCard.cards) {
                    if (existingColumnCard instanceof ColumnCard) {
                        ColumnCard castedColumnCard = existingColumnCard.as(ColumnCard.class);
                        // Objects.equals also treats two null columns as equal.
                        if (Objects.equals(castedColumnCard.column, columnFixer.column)) {
                            fixedColumnCard = (ColumnCard) columnFixer.fixer.fix(castedColumnCard);

                        }
                    }
                }
            }
            if (fixedColumnCard == null) {
                // we didn't find a suitable column card
                // => go and get a brand new default card
                fixedColumnCard = (ColumnCard) columnFixer.fixer.fix(new ColumnCard(columnFixer.column));
            }
            newColumnCards.add(fixedColumnCard);
        }


        // Cards in the header that are not column cards, or whose column is not registered, are
        // not kept.
        return (AbstractHeaderCard) headerCard.withCards(newColumnCards);
    }

    @Override
    public Fixer thenRecursive(Fixer otherFixer) {
        HeaderCardFixer copy = new HeaderCardFixer();
        for (ColumnWithFixer fixer : fixers) {
            copy.addColumn(fixer.column, fixer.fixer.thenRecursive(otherFixer));
        }
        return copy.then(otherFixer);
    }

    public static class ColumnWithFixer {
        public final Variable column;
        public final Fixer fixer;

        public ColumnWithFixer(Variable column, Fixer fixer) {
            this.column = column;
            this.fixer = fixer;
        }
    }
}
