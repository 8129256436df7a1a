package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class ImageLabelingTask extends LabelingTask {
    // 0.7 is an IOU of 2 bounding boxes that are similar but not nearly the exact same
    public double objectDetectionIOUConflictThreshold = 0.7;

    /**
     * Image tasks have no data column, so callers must accept null here.
     */
    @Override
    public @Nullable String dataColumn() {
        // unused for image labeling tasks
        return null;
    }
}
