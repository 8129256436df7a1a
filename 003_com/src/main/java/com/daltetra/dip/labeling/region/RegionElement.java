/*
 * Records one annotation together with its answer index, its annotation index and its annotator,
 * under an id built from both indices.
 */
package com.daltetra.dip.labeling.region;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class RegionElement<T extends Annotation> {

    public final String id;
    public final T annotation;
    public final int answerIdx;
    public final String annotator;

    public final int annotationIdx;

    public RegionElement(BaseLabelingAnswer answer, int answerIdx, int annotationIdx, T annotation) {
        // Example: answerIdx 3 and annotationIdx 0 give "3_0".
        this.id = answerIdx + "_" + annotationIdx;
        this.annotation = annotation;
        this.answerIdx = answerIdx;
        this.annotationIdx = annotationIdx;
        // Only a LabelingAnswer supplies an annotator id; any other answer type leaves annotator
        // null.
        if (answer instanceof LabelingAnswer) {
            this.annotator = ((LabelingAnswer)answer).annotatorId;
        } else {
            this.annotator = null;
        }
    }
}
