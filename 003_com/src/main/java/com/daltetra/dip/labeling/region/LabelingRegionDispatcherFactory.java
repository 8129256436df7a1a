/*
 * Maps a task's type to the dispatcher that groups its answers into regions. The three
 * classification types share one dispatcher, object detection takes its IoU conflict threshold
 * from the task, and any other type throws IllegalArgumentException.
 */
package com.daltetra.dip.labeling.region;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.ImageLabelingTask;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.classification.SimpleClassificationAnnotationRegionDispatcher;
import com.daltetra.dip.labeling.entityextraction.SimpleEntityExtractionRegionDispatcher;
import com.daltetra.dip.labeling.freetext.FreeTextAnnotationRegionDispatcher;
import com.daltetra.dip.labeling.objectdetection.SimpleObjectDetectionRegionDispatcher;

public class LabelingRegionDispatcherFactory {
    public static LabelingRegionDispatcher<? extends Annotation> getDispatcher(LabelingTask task) {
        switch (task.type) {
            case OBJECT_DETECTION:
                // The cast requires object detection tasks to be ImageLabelingTask instances,
                // otherwise it throws ClassCastException. The threshold comes from the task, so
                // each task sets its own conflict tolerance.
                return new SimpleObjectDetectionRegionDispatcher(((ImageLabelingTask)task).objectDetectionIOUConflictThreshold);
            case NAMED_ENTITY_EXTRACTION:
                return new SimpleEntityExtractionRegionDispatcher();
            case RECORD_CLASSIFICATION:
            case IMAGE_CLASSIFICATION:
            case TEXT_CLASSIFICATION:
                return new SimpleClassificationAnnotationRegionDispatcher();
            case RECORD_FREETEXT:
                return new FreeTextAnnotationRegionDispatcher();
            default:
                throw new IllegalArgumentException("Cannot list regions for labeling task with type: " + task.type);
        }
    }
}
