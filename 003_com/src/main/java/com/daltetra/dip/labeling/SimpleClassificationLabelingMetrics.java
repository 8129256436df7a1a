/*
 * Holds classification accuracy, which stays null when nothing was scored.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class SimpleClassificationLabelingMetrics extends LabelingMetrics {
    public Double accuracy;
}
