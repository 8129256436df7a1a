/*
 * Lets the UI model toggle whether a card displays its confidence interval.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public interface CardWithConfidenceInterval {
    void setShowConfidenceInterval(boolean showConfidenceInterval);
}
