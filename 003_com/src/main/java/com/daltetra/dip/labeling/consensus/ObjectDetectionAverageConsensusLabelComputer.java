/*
 * Builds an object-detection label with one bounding box per region, in region order, whose
 * coordinates come from averageBox over that region.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.Label;
import com.daltetra.dip.labeling.objectdetection.BoundingBox;
import com.daltetra.dip.labeling.region.LabelingRegion;

import java.util.List;

public class ObjectDetectionAverageConsensusLabelComputer implements ConsensusLabelComputer<BoundingBox> {
    @Override
    public Label.ObjectDetectionLabel compute(List<LabelingRegion<BoundingBox>> regions) {
        final Label.ObjectDetectionLabel label = new Label.ObjectDetectionLabel();
        for (LabelingRegion<BoundingBox> region : regions) {
            final BoundingBox.BoxCoordinates coordinates = BoundingBox.BoxCoordinates.averageBox(region);
            // The box takes the category of the region's first element, so the region must not be
            // empty; the other elements' categories are not consulted.
            label.annotations.add(new BoundingBox(
                    region.elements.get(0).annotation.category,
                    coordinates.x0, coordinates.y0, coordinates.width, coordinates.height));
        }
        return label;
    }

}
