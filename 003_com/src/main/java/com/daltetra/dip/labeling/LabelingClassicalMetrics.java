/*
 * Labeling metrics subtype with nullable recall, precision and F1 score values.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class LabelingClassicalMetrics extends LabelingMetrics {
    public Double recall;
    public Double precision;
    public Double f1Score;
}
