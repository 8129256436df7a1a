/*
 * Extends the shared labeling metrics with an optional accuracy value.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class FreeTextLabelingMetrics extends LabelingMetrics {
    public Double accuracy;
}
