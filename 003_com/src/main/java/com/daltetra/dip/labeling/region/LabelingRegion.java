/*
 * Holds a group of region elements, each an annotation tagged with the answer it came from, plus a
 * conflicting flag. The constructors copy the given elements into the region's own list, and
 * hasElementFrom checks whether an answer index is present.
 */
package com.daltetra.dip.labeling.region;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@UIModel
public class LabelingRegion<T extends Annotation> {
    public List<RegionElement<T>> elements  = new ArrayList<>();
    /**
     * Set only by LabelingRegionDispatcher.dispatch; a region built elsewhere stays false.
     */
    public boolean conflicting = false;

    public LabelingRegion() {}

    public LabelingRegion(RegionElement<T> element) {
        elements.add(element);
    }
    public LabelingRegion(RegionElement<T> element1, RegionElement<T> element2) {
        Collections.addAll(elements, element1, element2);
    }

    public LabelingRegion(List<RegionElement<T>> elements) {
        this.elements.addAll(elements);
    }

    /**
     * Returns false for an empty region.
     */
    public boolean hasElementFrom(int answerIdx) {
        return elements.stream()
                .anyMatch(e -> e.answerIdx == answerIdx);
    }
}
