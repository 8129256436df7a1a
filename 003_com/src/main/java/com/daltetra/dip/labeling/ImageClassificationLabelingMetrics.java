/*
 * Labeling metrics subtype that carries one nullable accuracy value.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class ImageClassificationLabelingMetrics extends LabelingMetrics {
    public Double accuracy;
}
