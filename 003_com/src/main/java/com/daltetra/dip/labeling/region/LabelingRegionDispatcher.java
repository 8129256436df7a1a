/*
 * Turns a list of answers into labeling regions. dispatch asks the subclass to build the regions,
 * then sets each region's conflicting flag through computeConflict. The helper methods flatten
 * answers into region elements, indexing each element by its answer's position in the list and its
 * position within that answer's annotations.
 */
package com.daltetra.dip.labeling.region;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.BaseLabelingAnswer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class LabelingRegionDispatcher<T extends Annotation> {

    protected abstract List<LabelingRegion<T>> buildRegions(List<? extends BaseLabelingAnswer> answers);

    protected abstract boolean computeConflict(LabelingRegion<T> region, int nAnnotators);

    public List<LabelingRegion<T>> dispatch(List<? extends BaseLabelingAnswer> answers) {
        List<LabelingRegion<T>> regions = buildRegions(answers);
        for (LabelingRegion<T> region : regions) {
            // The annotator count passed in is the answer list size, so two answers from one
            // annotator count as two.
            region.conflicting = computeConflict(region, answers.size());
        }
        return regions;
    }

    public List<RegionElement<T>> regionElementsFromAnswers(BaseLabelingAnswer answer, int answerIdx) {
        // An answer with annotations [a, b] at answerIdx 2 yields elements with ids 2_0 and 2_1.
        return IntStream.range(0, answer.label.annotations.size())
                .mapToObj(i -> new RegionElement<>(answer, answerIdx, i, (T)answer.label.annotations.get(i)))
                .collect(Collectors.toList());
    }

    public List<RegionElement<T>> flattenedRegionElementsFromAnswers(List<? extends BaseLabelingAnswer> answers) {
        return IntStream.range(0, answers.size())
                .mapToObj(i -> regionElementsFromAnswers(answers.get(i), i))
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }
}
