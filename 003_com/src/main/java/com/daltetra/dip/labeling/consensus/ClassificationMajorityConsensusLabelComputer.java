/*
 * Builds a classification consensus label by majority vote: the category chosen most often among
 * the elements of the first region becomes the single annotation of the new label.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.classification.ClassificationAnnotation;
import com.daltetra.dip.labeling.region.LabelingRegion;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ClassificationMajorityConsensusLabelComputer implements ConsensusLabelComputer<ClassificationAnnotation> {

    /**
     * Groups annotations by category and counts them, then takes the entry with the highest count;
     * e.g. cat, dog, cat gives cat=2, dog=1 and returns cat. Among tied counts, the winner depends
     * on the grouping map's iteration order. An empty list returns null.
     */
    private static String getMajorityClass(List<ClassificationAnnotation> annotations) {
        return annotations.stream()
                .collect(Collectors.groupingBy(e -> e.category, Collectors.counting()))
                .entrySet()
                .stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    @Override
    public Label.ClassificationLabel compute(List<LabelingRegion<ClassificationAnnotation>> regions) {
        Label.ClassificationLabel label = new Label.ClassificationLabel();
        // Reads only the first region, so at least one region is expected; get(0) throws on an
        // empty list.
        label.annotations.add(new ClassificationAnnotation(getMajorityClass(regions.get(0).elements.stream().map(e -> (ClassificationAnnotation) e.annotation).collect(Collectors.toList()))));
        return label;
    }
}
