/*
 * Abstract Card subtype that holds two public, mutable Variable references, an x column and a y
 * column.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.worksheets.models.Variable;

public abstract class BivariateCard extends Card {
  public Variable xColumn;
  public Variable yColumn;
}
