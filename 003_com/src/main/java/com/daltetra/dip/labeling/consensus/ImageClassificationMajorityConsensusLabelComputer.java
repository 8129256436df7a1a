/*
 * Builds an image classification label holding one annotation whose category is the most frequent
 * category among the first region's elements; any other regions are ignored.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.classification.ClassificationAnnotation;
import com.daltetra.dip.labeling.region.LabelingRegion;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ImageClassificationMajorityConsensusLabelComputer implements ConsensusLabelComputer<ClassificationAnnotation> {


    /**
     * Counts annotations per category and keeps the highest count; on a tie, the first such entry
     * the grouping map yields wins, and an empty list gives a null category.
     */
    private static String getMajorityClass(List<ClassificationAnnotation> annotations) {
        return annotations.stream()
                .collect(Collectors.groupingBy(e -> e.category, Collectors.counting()))
                .entrySet().stream()
                .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
    }

    @Override
    public Label.ImageClassificationLabel compute(List<LabelingRegion<ClassificationAnnotation>> regions) {
        final Label.ImageClassificationLabel label = new Label.ImageClassificationLabel();
        label.annotations.add(new ClassificationAnnotation(getMajorityClass(regions.get(0).elements.stream()
                .map(e -> e.annotation)
                .collect(Collectors.toList()))));
        return label;
    }

}
