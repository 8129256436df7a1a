/*
 * Builds a free-text consensus label holding the text of the first element of the first region. If
 * that region has no elements, the label holds an empty string instead.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.freetext.FreeTextAnnotation;
import com.daltetra.dip.labeling.region.LabelingRegion;

import java.util.List;

public class FreeTextConsensusLabelComputer implements ConsensusLabelComputer<FreeTextAnnotation> {
    @Override
    public Label.FreeTextLabel compute(List<LabelingRegion<FreeTextAnnotation>> regions) {
        Label.FreeTextLabel label = new Label.FreeTextLabel();
        label.annotations.add(new FreeTextAnnotation(regions.get(0).elements.stream().map(e -> ((FreeTextAnnotation) e.annotation).text).findFirst().orElse("")));
        return label;
    }
}
