/*
 * Builds a named-entity label with one entity per region, in region order, each being the entity
 * that occurs most often among that region's elements.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.entityextraction.NamedEntity;
import com.daltetra.dip.labeling.region.LabelingRegion;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NamedEntityExtractionMajorityConsensusLabelComputer implements ConsensusLabelComputer<NamedEntity> {

    @Override
    public Label<NamedEntity> compute(List<LabelingRegion<NamedEntity>> regions) {
        Label.NamedEntityExtractionLabel label = new Label.NamedEntityExtractionLabel();
        for (LabelingRegion<NamedEntity> region : regions) {
            label.annotations.add(getMajorityNamedEntity(region));
        }
        return label;
    }

    private NamedEntity getMajorityNamedEntity(LabelingRegion<NamedEntity> region) {
        final Map<NamedEntity, Long> countSameAnnotation = region.elements.stream()
                .collect(Collectors.groupingBy(r -> r.annotation, Collectors.counting()));
        // Equal entities are counted together; on a tie, the first maximal entry in map iteration
        // order wins, and an empty region makes Collections.max throw NoSuchElementException.
        return Collections.max(countSameAnnotation.entrySet(), Comparator.comparingInt(entry -> entry.getValue().intValue())).getKey();
    }

}
