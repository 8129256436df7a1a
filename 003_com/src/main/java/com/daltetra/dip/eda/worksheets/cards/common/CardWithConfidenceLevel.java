/*
 * Lets the UI model set a card's confidence level through one setter.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public interface CardWithConfidenceLevel {
    void setConfidenceLevel(double confidenceLevel);
}
