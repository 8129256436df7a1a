/*
 * Groups named entities from all answers into regions of overlapping spans, then splits off the
 * groups that enough answers agree on. buildRegions sorts the elements by start offset and sweeps
 * them, tracking the furthest end offset seen in the current region.
 * extractNonConflictingElementsToNewRegions then moves each group of identical entities that has
 * at least one member per answer into its own region. computeConflict marks a region as
 * conflicting unless it holds one identical entity per answer.
 */
package com.daltetra.dip.labeling.entityextraction;

import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.LabelingRegionDispatcher;
import com.daltetra.dip.labeling.region.RegionElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class SimpleEntityExtractionRegionDispatcher extends LabelingRegionDispatcher<NamedEntity> {

    @Override
    protected List<LabelingRegion<NamedEntity>> buildRegions(List<? extends BaseLabelingAnswer> answers) {
        List<RegionElement<NamedEntity>> regionElements = flattenedRegionElementsFromAnswers(answers);
        
        // Sort by beginningIndex in ascending order
        regionElements = regionElements.stream()
                .sorted((re1, re2) -> (int) (re1.annotation.beginningIndex - re2.annotation.beginningIndex))
                .collect(Collectors.toList());

        // Dispatch labels by region
        // Annotations that overlap are put in the same region
        List<LabelingRegion<NamedEntity>> regions = new ArrayList<>();
        LabelingRegion<NamedEntity> currentRegion = null;
        Long lastAnnotationIdxInCurrentRegion = null;
        // A span that starts at or before the furthest end so far joins the current region, so
        // touching spans count: [0,5] and [5,9] share a region, while a later [10,12] starts a new
        // one.
        for (RegionElement<NamedEntity> currentRegionElement: regionElements) {
            if (lastAnnotationIdxInCurrentRegion == null) {
                // First element
                currentRegion = new LabelingRegion<>(currentRegionElement);
                lastAnnotationIdxInCurrentRegion = currentRegionElement.annotation.endIndex;
            } else if (currentRegionElement.annotation.beginningIndex <= lastAnnotationIdxInCurrentRegion){
                // Add elements that overlap
                currentRegion.elements.add(currentRegionElement);
                // Keeping the maximum matters when a long span covers later short ones: after
                // [0,20] and [2,4], the region still extends to 20.
                lastAnnotationIdxInCurrentRegion = Math.max(currentRegionElement.annotation.endIndex, lastAnnotationIdxInCurrentRegion);
            } else {
                // Create new region
                if(currentRegion.elements.size() > 0){
                    regions.add(currentRegion);
                }
                currentRegion = new LabelingRegion<>(currentRegionElement);
                lastAnnotationIdxInCurrentRegion = currentRegionElement.annotation.endIndex;
            }
        }

        if(currentRegion != null && currentRegion.elements.size() > 0){
            regions.add(currentRegion);
        }

        // The copy holds the same region objects, so the elements trimmed from them in the loop
        // below are also trimmed in the returned list, and the extracted regions are appended
        // after them.
        List<LabelingRegion<NamedEntity>> regionsListAfterExtractions = new ArrayList<>(regions);

        for(LabelingRegion<NamedEntity> region: regions){
            List<LabelingRegion<NamedEntity>> newRegions = extractNonConflictingElementsToNewRegions(region, answers.size());
            regionsListAfterExtractions.addAll(newRegions);
        }

        return regionsListAfterExtractions;
    }

    private List<LabelingRegion<NamedEntity>> extractNonConflictingElementsToNewRegions(LabelingRegion<NamedEntity> region, int totalNbAnswers){
        List<List<RegionElement<NamedEntity>>> notConflictingElements = listNonConflictingElementsInRegion(region, totalNbAnswers);

        // If every element belongs to a non-conflicting group, the first group stays in the original region
        int notConflictingElementsCount = notConflictingElements.stream().mapToInt(List::size).sum();
        // When the groups cover every element, keeping one group here stops the original region
        // from being left empty; if some elements are outside any group, all groups move out and
        // those leftovers stay.
        if(notConflictingElementsCount == region.elements.size()){
            notConflictingElements.remove(0);
        }

        // Remove the non-conflicting annotations from the current region
        // They will be moved to their own regions
        List<String> elementIdsToRemove = notConflictingElements.stream().flatMap(es -> es.stream()).map(e -> e.id).collect(Collectors.toList());
        // Removal matches on element id rather than on annotation equality.
        region.elements = region.elements.stream().filter(re -> !elementIdsToRemove.contains(re.id)).collect(Collectors.toList());

        return notConflictingElements.stream().map(es -> new LabelingRegion<>(es)).collect(Collectors.toList());
    }

    /**
     * With 3 answers, a region with three equal entities does not conflict, while two equal
     * entities, or three with differing indices, do.
     */
    @Override
    protected boolean computeConflict(LabelingRegion<NamedEntity> labelingRegion, int totalNbAnswers) {
        // Every answer must contain an identical entity to not conflict
        return labelingRegion.elements.size() < totalNbAnswers
                || !labelingRegion.elements.stream().allMatch(
                    entity -> entity.annotation.equals(
                            labelingRegion.elements.get(0).annotation));
    }

    private List<List<RegionElement<NamedEntity>>> listNonConflictingElementsInRegion(LabelingRegion<NamedEntity> region, int totalNbAnswers){
        Collection<List<RegionElement<NamedEntity>>> sameAnnotationsList = region.elements.stream()
            .collect(Collectors.groupingBy(r -> r.annotation)) // Group by annotation equality
            .values();

        // Grouping relies on NamedEntity equals and hashCode; with 2 answers, a group needs at
        // least two identical entities to be extracted.
        return sameAnnotationsList.stream()
            .filter(sameAnnotations -> sameAnnotations.size() >= totalNbAnswers)
            .collect(Collectors.toList());
    }
}
