/*
 * Puts every free-text annotation from all answers into one region and reports a conflict unless
 * each answer gave the same text.
 */
package com.daltetra.dip.labeling.freetext;

import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.LabelingRegionDispatcher;
import com.daltetra.dip.labeling.region.RegionElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FreeTextAnnotationRegionDispatcher extends LabelingRegionDispatcher<FreeTextAnnotation> {

    @Override
    protected List<LabelingRegion<FreeTextAnnotation>> buildRegions(List<? extends BaseLabelingAnswer> answers) {
        // A single region is built regardless of how many answers there are.
        List<RegionElement<FreeTextAnnotation>> regionElements = flattenedRegionElementsFromAnswers(answers);
        // For free text there is only one region per input so we don't bother dispatching
        LabelingRegion<FreeTextAnnotation> region = new LabelingRegion<>(regionElements);
        return new ArrayList<>(Collections.singletonList(region));
    }

    /**
     * With 3 answers, the texts "cat", "cat", "cat" agree; fewer than 3 elements, any differing
     * text, or any null text is a conflict, even when every text is null.
     */
    @Override
    protected boolean computeConflict(LabelingRegion<FreeTextAnnotation> labelingRegion, int totalNbAnswers) {
        // All labels must have the same text to not conflict
        return labelingRegion.elements.size() < totalNbAnswers
                || !labelingRegion.elements.stream().map(e -> e.annotation.text)
                    .allMatch(t -> t != null
                            && t.equals(labelingRegion.elements.get(0).annotation.text));
    }
}
