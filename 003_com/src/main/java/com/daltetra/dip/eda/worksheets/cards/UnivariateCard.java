package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.worksheets.models.Variable;

/* Base class for cards working on a single column. */
public abstract class UnivariateCard extends Card {
    /**
     * The single column the card analyses; subclasses build their computations from its name.
     */
    public Variable column;
}
