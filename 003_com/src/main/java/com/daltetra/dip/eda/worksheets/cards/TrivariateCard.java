/*
 * Base for cards that analyse three variables, held as x, y and z columns.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.worksheets.models.Variable;

public abstract class TrivariateCard extends Card {

    public Variable xColumn;
    public Variable yColumn;
    public Variable zColumn;
    
}
