/*
 * Tallies classification categories across answers fed in one at a time and ignores other
 * annotation kinds; for example, answers labeled tiger, tiger and cat give tiger=2, cat=1.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.labeling.classification.ClassificationAnnotation;

import java.util.HashMap;
import java.util.Map;

public class ClassCountBuilder {
    private final Map<String, Long> perClassCount = new HashMap<>();

    public void fillWithAnswer(LabelingAnswer answer) {
        for (Annotation annotation : answer.label.annotations) {
            if (annotation instanceof ClassificationAnnotation) {
                long currentCount = perClassCount.getOrDefault(((ClassificationAnnotation) annotation).getCategory(), 0L);
                perClassCount.put(((ClassificationAnnotation) annotation).getCategory(), currentCount + 1);
            }
        }
    }

    /**
     * Returns the live map, so later fillWithAnswer calls change what the caller holds.
     */
    public Map<String, Long> getPerClassCount() {
        return perClassCount;
    }

}
