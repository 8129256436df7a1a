/*
 * Holds a labelled rectangle, stored as a corner (x0, y0) plus width and height, on top of a
 * classification category. validate() runs the parent checks first and then rejects negative or
 * zero sides. The nested BoxCoordinates type does the geometry used elsewhere:
 * intersection-over-union between two rectangles, and a component-wise mean of the rectangles in a
 * region.
 */
package com.daltetra.dip.labeling.objectdetection;

import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.classification.ClassificationAnnotation;
import com.daltetra.dip.labeling.region.LabelingRegion;
import com.daltetra.dip.labeling.region.RegionElement;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class BoundingBox extends ClassificationAnnotation {
    public BoxCoordinates bbox;

    public BoundingBox(String category, double x0, double y0, double width, double height) {
        super(category);
        this.bbox = new BoxCoordinates(x0, y0, width, height);
    }

    @Override
    public void validate(LabelingTask task) {
        super.validate(task);
        // Negative sides are tested before zero sides, so a negative size gets the sign message
        // rather than the area message.
        if (bbox.width < 0.0 || bbox.height < 0.0) {
            throw ErrorContext.iae("Bounding box height's and width's should be positive");
        }
        // Either size being zero fails here, so a box with one zero side and one positive side
        // is rejected.
        if (bbox.width == 0.0 || bbox.height == 0.0) {
            throw ErrorContext.iae("Bounding box area should be positive");
        }
    }

    public static class BoxCoordinates {
        public double x0;
        public double y0;
        public double width;
        public double height;

        public BoxCoordinates(double x0, double y0, double width, double height) {
            this.x0 = x0;
            this.y0 = y0;
            this.width = width;
            this.height = height;
        }

        /**
         * Intersects the [x0, x0+width] and [y0, y0+height] intervals on both axes, then divides
         * the overlap area by the union area. Example: (0,0,2,2) and (1,1,2,2) overlap on 1..2 in
         * both axes, so intersection is 1 and union is 4+4-1=7, giving about 0.143.
         */
        public double computeIoUWith(BoxCoordinates bbox) {
            double interX0 = Math.max(this.x0, bbox.x0);
            double interY0 = Math.max(this.y0, bbox.y0);
            double interX1 = Math.min(this.x0 + this.width, bbox.x0 + bbox.width);
            double interY1 = Math.min(this.y0 + this.height, bbox.y0 + bbox.height);
            // Using <= makes boxes that only share an edge or a corner return 0, like boxes that
            // do not meet at all.
            if (interX1 <= interX0 || interY1 <= interY0) {
                return 0.0;
            }

            double intersection_area = (interX1 - interX0) * (interY1 - interY0);
            double bb1_area = this.width * this.height;
            double bb2_area = bbox.width * bbox.height;
            return intersection_area / (bb1_area + bb2_area - intersection_area);
        }

        /**
         * Averages corner and size separately over every element of the region. Example: (0,0,2,2)
         * and (2,2,4,4) give (1,1,3,3).
         */
        public static BoxCoordinates averageBox(LabelingRegion<BoundingBox> region) {
            double x0 = 0.0;
            double y0 = 0.0;
            double width = 0.0;
            double height = 0.0;
            for (RegionElement<BoundingBox> element : region.elements) {
                x0 += element.annotation.bbox.x0;
                y0 += element.annotation.bbox.y0;
                width += element.annotation.bbox.width;
                height += element.annotation.bbox.height;
            }

            // With one element the sums already equal that box. With no elements the guard keeps
            // the result all zeros instead of dividing by zero.
            if (region.elements.size() > 1) {
                x0 /= region.elements.size();
                y0 /= region.elements.size();
                width /= region.elements.size();
                height /= region.elements.size();
            }
            return new BoxCoordinates(x0, y0, width, height);
        }
    }
}
