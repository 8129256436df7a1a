/*
 * Pairs a labeler's named-entity annotations with those of a verified answer so the inherited
 * scoring can count them. Both answers are turned into region elements, grouped by exact
 * (beginningIndex, endIndex) span, and compared span by span. Spans only in the labeler's answer
 * give pairs with a null verified category. Spans in both are matched first by equal category and
 * then by position for the leftovers. Spans only in the verified answer give pairs with a null
 * annotation index, and getPairsFromVerifiedLabel reads the finished list back out of the label.
 */
package com.daltetra.dip.labeling.entityextraction;

import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.VerifiedLabel;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.labeling.region.RegionElement;
import com.daltetra.dip.labeling.score.LabelingClassicalScoreComputer;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.tuple.ImmutablePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SimpleNamedEntityExtractionScoreComputer
        extends LabelingClassicalScoreComputer<VerifiedLabel.AnnotationPair> {

    @Override
    public VerifiedLabel.NamedEntityExtractionVerifiedLabel computeVerifiedLabel(LabelingAnswer answer, VerifiedLabelingAnswer verifiedAnswer) {
        SimpleEntityExtractionRegionDispatcher dispatcher = new SimpleEntityExtractionRegionDispatcher();
        List<VerifiedLabel.AnnotationPair> entityPairs = new ArrayList<>();

        // Spans are keyed by exact begin and end offsets, so two entities that overlap but differ
        // by one character land under different keys and are never compared with each other.
        Map<ImmutablePair<Long, Long>, List<RegionElement<NamedEntity>>> annotationsFromAnswer = groupAnnotationsByCoordinates(dispatcher.regionElementsFromAnswers(answer, 0));
        Map<ImmutablePair<Long, Long>, List<RegionElement<NamedEntity>>> annotationsFromVerifiedAnswer = groupAnnotationsByCoordinates(dispatcher.regionElementsFromAnswers(verifiedAnswer, 0));

        // Copying first matters because keySet is a live view: calling retainAll on it directly
        // would delete entries from annotationsFromAnswer.
        HashSet<ImmutablePair<Long, Long>> intersectionKeys = new HashSet<>(annotationsFromAnswer.keySet());
        intersectionKeys.retainAll(annotationsFromVerifiedAnswer.keySet());

        for (ImmutablePair<Long, Long> key : annotationsFromAnswer.keySet()) {
            if (!intersectionKeys.contains(key)) {
                // this case is for false positives
                for (RegionElement<NamedEntity> element : annotationsFromAnswer.get(key)) {
                    entityPairs.add(new VerifiedLabel.AnnotationPair(null, element.annotationIdx));
                }
            } else {
                // we can start to compare and to do matching among different categories on same labeled text
                Map<String, RegionElement<NamedEntity>> verifiedCategoryToElement = annotationsFromVerifiedAnswer.get(key).stream()
                        .collect(Collectors.toMap(re -> re.annotation.category, Function.identity()));
                Map<String, RegionElement<NamedEntity>> labeledCategoryToElement = annotationsFromAnswer.get(key).stream()
                        .collect(Collectors.toMap(re -> re.annotation.category, Function.identity()));

                // Example: labeler has PER and ORG on span (3,7), verified has PER and LOC there;
                // PER yields (PER, PER's index) and is removed from both maps, leaving ORG and LOC
                // for the loop below.
                for (RegionElement<NamedEntity> re : annotationsFromAnswer.get(key)) {
                    if (verifiedCategoryToElement.containsKey(re.annotation.category)) {
                        // true positive or negative since both answers have the same category
                        entityPairs.add(new VerifiedLabel.AnnotationPair(re.annotation.category, re.annotationIdx));

                        // we remove the entity from both maps so we're left with remaining wrong annotations
                        verifiedCategoryToElement.remove(re.annotation.category);
                        labeledCategoryToElement.remove(re.annotation.category);
                    }
                }

                // now in remaining categories map we have only elements from which we can still do comparison, regardless of category
                List<RegionElement<NamedEntity>> remainingCorrectCategoriesList = new ArrayList<>(verifiedCategoryToElement.values());
                List<RegionElement<NamedEntity>> remainingLabeledCategoriesList = new ArrayList<>(labeledCategoryToElement.values());

                // we take the longest list
                for (int i = 0; i < Math.max(remainingLabeledCategoriesList.size(), remainingCorrectCategoriesList.size()); i++) {
                    Integer annotationIdx = remainingLabeledCategoriesList.size() > i ? remainingLabeledCategoriesList.get(i).annotationIdx : null;
                    String verifiedCategory = remainingCorrectCategoriesList.size() > i ? remainingCorrectCategoriesList.get(i).annotation.category : null;
                    entityPairs.add(new VerifiedLabel.AnnotationPair(verifiedCategory, annotationIdx));
                }
            }
        }

        // have to check regions of verified labeling answer in case we missed some entities from both maps
        for (ImmutablePair<Long, Long> key : annotationsFromVerifiedAnswer.keySet()) {
            // Shared spans already emitted their verified leftovers in the loop above, so only
            // spans absent from the labeler's answer are added here, and nothing is counted twice.
            if (!intersectionKeys.contains(key)) {
                for (RegionElement<NamedEntity> re : annotationsFromVerifiedAnswer.get(key)) {
                    entityPairs.add(new VerifiedLabel.AnnotationPair(re.annotation.category, null));
                }
            }
        }
        return new VerifiedLabel.NamedEntityExtractionVerifiedLabel(entityPairs);
    }

    private Map<ImmutablePair<Long, Long>, List<RegionElement<NamedEntity>>> groupAnnotationsByCoordinates(List<RegionElement<NamedEntity>> regionElements) {
        return regionElements.stream().collect(
                Collectors.toMap(
                        a -> new ImmutablePair<>(a.annotation.beginningIndex, a.annotation.endIndex),
                        a -> new ArrayList<>(Collections.singletonList(a)),
                        (l1, l2) -> {
                            // merging lists
                            l1.addAll(l2);
                            return l1;
                        })
        );
    }

    @Override
    public List<VerifiedLabel.AnnotationPair> getPairsFromVerifiedLabel(VerifiedLabel verifiedLabel) {
        // The cast throws ClassCastException for any label other than a
        // NamedEntityExtractionVerifiedLabel.
        return ((VerifiedLabel.NamedEntityExtractionVerifiedLabel) verifiedLabel).entityPairs;
    }

}
