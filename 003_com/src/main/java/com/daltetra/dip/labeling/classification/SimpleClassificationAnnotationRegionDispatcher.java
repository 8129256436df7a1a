/*
 * Puts every classification annotation from all answers into one region, and flags it as
 * conflicting unless every answer contributed and all categories agree.
 */
package com.daltetra.dip.labeling.classification;

import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.LabelingRegionDispatcher;
import com.daltetra.dip.labeling.region.RegionElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleClassificationAnnotationRegionDispatcher extends LabelingRegionDispatcher<ClassificationAnnotation> {

    @Override
    protected List<LabelingRegion<ClassificationAnnotation>> buildRegions(List<? extends BaseLabelingAnswer> answers) {
        List<RegionElement<ClassificationAnnotation>> regionElements = flattenedRegionElementsFromAnswers(answers);
        LabelingRegion<ClassificationAnnotation> region = new LabelingRegion<>(regionElements);
        // Wrapped in an ArrayList so the caller gets a mutable list rather than the fixed-size
        // singleton.
        return new ArrayList<>(Collections.singletonList(region));
    }

    @Override
    protected boolean computeConflict(LabelingRegion<ClassificationAnnotation> region, int totalNbAnswers) {
        // Conflict if some answer gave no element, or any category is null or differs from the
        // first: 3 answers with cat, cat, dog conflict. An empty region with zero answers does not
        // conflict, since allMatch on an empty stream is true and get(0) is never reached.
        return region.elements.size() < totalNbAnswers
                || !region.elements.stream()
                .map(e -> e.annotation.category)
                .allMatch(category -> category != null && category.equals(region.elements.get(0).annotation.category));
    }

}
