/*
 * Composable card transformer. then returns a fixer that runs this one and passes its output card
 * to the other, and noop returns the card unchanged.
 */
package com.daltetra.dip.eda.worksheets.cards.common.fixers;

import com.daltetra.dip.eda.worksheets.cards.Card;

public abstract class Fixer {

    public abstract Card fix(Card card);

    public Fixer then(final Fixer otherFixer) {
        return new Fixer() {
            @Override
            public Card fix(Card card) {
                return otherFixer.fix(Fixer.this.fix(card));
            }
        };
    }

    /**
     * Delegates straight to then, so it chains in exactly the same way.
     */
    public Fixer thenRecursive(final Fixer otherFixer) {
        return then(otherFixer);
    }

    public static Fixer noop() {
        return new Fixer() {
            @Override
            public Card fix(Card card) {
                return card;
            }
        };
    }
}
