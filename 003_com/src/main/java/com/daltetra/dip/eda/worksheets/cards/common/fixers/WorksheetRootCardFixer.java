/*
 * Fixes a worksheet root card position by position: the i-th registered fixer is applied to the
 * i-th card. The results then replace the cards list on the value from JSON.deepCopy.
 */
package com.daltetra.dip.eda.worksheets.cards.common.fixers;

import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.WorksheetRootCard;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

public class WorksheetRootCardFixer extends Fixer {

    private final List<Fixer> fixers = new ArrayList<>();

    public void addCard(Fixer fixer) {
        fixers.add(fixer);
    }

    @Override
    public WorksheetRootCard fix(Card card) {
        WorksheetRootCard rootCard = card.as(WorksheetRootCard.class);
        List<Card> fixedCards = new ArrayList<>();
        for (int i = 0; i < fixers.size(); ++i) {
            // There must be at least as many cards as fixers, or get(i) throws, and cards past the
            // last fixer are not kept.
            fixedCards.add(fixers.get(i).fix(rootCard.cards.get(i)));
        }
        WorksheetRootCard copy = JSON.deepCopy(rootCard);
        copy.cards = fixedCards;
        return copy;
    }

    @Override
    public Fixer thenRecursive(Fixer otherFixer) {
        WorksheetRootCardFixer copy = new WorksheetRootCardFixer();
        for (Fixer fixer : fixers) {
            copy.addCard(fixer.thenRecursive(otherFixer));
        }
        // otherFixer is passed into every child's thenRecursive and also to then on the rebuilt
        // fixer.
        return copy.then(otherFixer);
    }
}
