/*
 * Rebuilds a column card so its sub-cards follow a fixed list of (default sub-card, fixer) pairs.
 * Where it can, it reuses an existing sub-card of a matching class, and it runs each pair's fixer
 * on the card it chose.
 */
package com.daltetra.dip.eda.worksheets.cards.common.fixers;

import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.common.ColumnCard;
import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class ColumnCardFixer extends Fixer {

    private final List<Pair<Card, Fixer>> fixers = new ArrayList<>();

    private final ColumnCard defaultCard;

    public void addStat(Card defaultSubCard, Fixer fixer) {
        fixers.add(new Pair<>(defaultSubCard, fixer));
    }

    public ColumnCardFixer(ColumnCard defaultCard) {
        this.defaultCard = defaultCard;
    }

    @Override
    public Card fix(Card input) {
        ColumnCard columnCard = null;
        // TODO: try with ensureCardType(...) ?
        if (input instanceof ColumnCard) {
            columnCard = (ColumnCard) input;
        }
        // This also covers a null input, since instanceof is false for null.
        if (columnCard == null) {
            columnCard = defaultCard;
        }
        List<Card> remainingCards = new ArrayList<>(columnCard.cards);
        List<Card> newCards = new ArrayList<>();

        for (Pair<Card, Fixer> fixer : fixers) {
            Card reusedCard = null;
            // try to find a matching subcard
            for (int i = 0; i < remainingCards.size(); ++i) {
                Card existingCard = remainingCards.get(i);
                // isInstance also accepts subclasses of the default's class, and removing the
                // match stops a later pair of the same class from reusing it. Example: pairs [A,
                // B] on existing [B1, A1] give [fixA(A1), fixB(B1)].
                if (fixer.first.getClass().isInstance(existingCard)) {
                    reusedCard = existingCard;
                    remainingCards.remove(i);
                    break;
                }
            }
            if (reusedCard == null) {
                reusedCard = fixer.first;
            }
            newCards.add(fixer.second.fix(reusedCard));
        }
        // Existing sub-cards that no pair matched are not carried over.
        return columnCard.withCards(newCards);
    }

    @Override
    public Fixer thenRecursive(Fixer otherFixer) {
        ColumnCardFixer copy = new ColumnCardFixer(defaultCard);
        for (Pair<Card, Fixer> fixer : fixers) {
            copy.addStat(fixer.first, fixer.second.thenRecursive(otherFixer));
        }
        return copy.then(otherFixer);
    }
}
